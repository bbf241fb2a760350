/*
 * A minigame screen in which a key-driven cursor moves inside a play area, picks up one of five
 * animated sprites, catches the matching piece, and charges and throws it toward the target tile
 * of its type, counting hits up to a per-round goal. onEnter builds all per-sprite and per-piece
 * arrays, and onBeginPlay registers for event types 0, 2 and 16, starts the timers and enters
 * state 0. After that, computeBounds is the per-frame update: it moves pieces, tests catches and
 * hits, animates sprites and moves the cursor. paint draws the flying pieces and the charge gauge,
 * onCommand turns key, slot and timer events into state changes, and onReset undoes onBeginPlay.
 * Values shifted by 10 bits are fixed point with 1024 to a pixel.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends Screen {

	/**
	 * Screen state: -1 before play, 0 free cursor, 1 waiting for a pickup animation, 2 holding a
	 * piece, 3 charging a throw.
	 */
	private int state;
	private int timerHandle = -1, scale, step;

	public final void onEnter() {
		int[] entry;
		int slot;
		// margin is the summed height of panels 0 and 1 of the slot holding id 12, so 302 - margin
		// is the height the throw must cover.
		margin = ElementRegistry.getPanel(slot = SlotManager.findSlot(
				(byte) 12), 0).bounds.height + ElementRegistry.getPanel(
				slot, 1).bounds.height;
		// fixed-point (x1024) square root of 2 * (302 - margin), by Newton's method
		int fixedPoint = ((302 - this.margin) << 1) << 10;
		// The first guess is 1 + value/4 in fixed point. For margin 102, fixedPoint is 409600 (400
		// x 1024), the guess starts at 103424 and converges near 20480, the square root of 400 in
		// fixed point.
		int x = (1024 + (fixedPoint >> 2));
		int r;
		do
			r = x;
		while ((x = ((((fixedPoint / x) << 10) + x) / 2)) >> 10 != r >> 10);
		// With gravity at 1024 per frame (1 px/frame²), an upward speed of sqrt(2h) reaches
		// roughly height h, so scale is the largest charge a throw can carry.
		scale = x;
		// Charging subtracts step per frame while the result stays within scale. With scale 20480,
		// step is 1706: twelve frames give -20472, and a thirteenth (-22178) would exceed scale,
		// so a full charge takes 12 frames.
		step = scale / 12;
		AudioPlayer.preload(11, (byte) 0);
		// Slot 89 holds the game layout. Its tiles 0..4 are the sprites, tiles 5..9 are the piece
		// images at rest, and panel 1 gives the play area.
		int gameSlot = SlotManager.add((byte) 89);
		// playArea holds x, y, width and height of the area the cursor is clamped to. It is copied
		// from the panel rect after that rect's bottom is moved.
		this.playArea = new int[4];
		Rect rect = ElementRegistry.getPanel(gameSlot, 1).bounds;
		// The play area's bottom is set 18 px above the screen height before the rect is copied.
		rect.setBottom(ElementRegistry.getScreenHeight() - 18);
		this.playArea[0] = rect.x;
		this.playArea[1] = rect.y;
		this.playArea[2] = rect.width;
		this.playArea[3] = rect.height;
		this.currentPiece = -1;
		selectedPiece = -1;
		// playerRect is the cursor rectangle (x, y, w, h). It starts horizontally centred on this
		// screen and at the top of playArea.
		playerRect = new int[4];
		this.playerRect[0] = this.bounds.x
				+ (this.bounds.width >> 1);
		this.playerRect[1] = this.playArea[1];
		// The cursor size comes from elements 3 and 4 of the decoded entry for 96, the same id
		// that is later sent as the empty-handed cursor command.
		entry = Cleanup.decodeEntry(96, 0, 1);
		this.playerRect[2] = entry[3];
		this.playerRect[3] = entry[4];
		this.velX = 0;
		this.velY = 0;
		this.mode = 0;
		this.gaugeRect = new int[4];
		// gaugeRect is the outline that paint fills while a throw is charging.
		entry = Cleanup.decodeEntry(91, 0, 0);
		this.gaugeRect[0] = entry[1];
		this.gaugeRect[1] = entry[2];
		this.gaugeRect[2] = entry[3];
		this.gaugeRect[3] = entry[4];
		this.finished = new boolean[5];
		this.sprites = new Tile[5];
		this.frameCounters = new int[5];
		this.delays = new int[5];
		this.hitAreas = new int[5][4];
		this.finished[0] = this.finished[1] = this.finished[2] = this.finished[3] =
				this.finished[4] = false;
		sprites[0] = ElementRegistry.getTile(gameSlot, 0);
		this.sprites[1] = ElementRegistry.getTile(gameSlot, 1);
		this.sprites[2] = ElementRegistry.getTile(gameSlot, 2);
		this.sprites[3] = ElementRegistry.getTile(gameSlot, 3);
		this.sprites[4] = ElementRegistry.getTile(gameSlot, 4);
		// Each sprite waits a random delay from delayChoices, counted in two-frame ticks, before
		// its idle animation plays.
		this.delays[0] = delayChoices[RandomUtil.nextInt(5)];
		this.delays[1] = delayChoices[RandomUtil.nextInt(5)];
		this.delays[2] = delayChoices[RandomUtil.nextInt(5)];
		this.delays[3] = delayChoices[RandomUtil.nextInt(5)];
		this.delays[4] = delayChoices[RandomUtil.nextInt(5)];
		// j stays 0 through the sprite setup, so each assignment to tick here just resets the
		// two-frame counter.
		int j = 0;
		// Each hit area is captured from the sprite's bounds after it is set to frame 0. Hit areas
		// are not updated by later frame changes.
		this.sprites[0].setTileFrame(this.sprites[0].index, 0, 12);
		int width0 = this.sprites[0].bounds.width;
		int height0 = this.sprites[0].bounds.height;
		this.hitAreas[0][2] = width0;
		this.hitAreas[0][3] = height0;
		this.hitAreas[0][0] = this.sprites[0].bounds.x;
		this.hitAreas[0][1] = this.sprites[0].bounds.y;
		tick = j;
		this.sprites[1].setTileFrame(this.sprites[1].index, 0, 12);
		int width1 = this.sprites[1].bounds.width;
		int height1 = this.sprites[1].bounds.height;
		this.hitAreas[1][2] = width1;
		this.hitAreas[1][3] = height1;
		this.hitAreas[1][0] = this.sprites[1].bounds.x;
		this.hitAreas[1][1] = this.sprites[1].bounds.y;
		tick = j;
		this.sprites[2].setTileFrame(this.sprites[2].index, 0, 12);
		int width2 = this.sprites[2].bounds.width;
		int height2 = this.sprites[2].bounds.height;
		this.hitAreas[2][2] = width2;
		this.hitAreas[2][3] = height2;
		this.hitAreas[2][0] = this.sprites[2].bounds.x;
		this.hitAreas[2][1] = this.sprites[2].bounds.y;
		tick = j;
		this.sprites[3].setTileFrame(this.sprites[3].index, 0, 12);
		int width3 = this.sprites[3].bounds.width;
		int height3 = this.sprites[3].bounds.height;
		this.hitAreas[3][2] = width3;
		this.hitAreas[3][3] = height3;
		this.hitAreas[3][0] = this.sprites[3].bounds.x;
		this.hitAreas[3][1] = this.sprites[3].bounds.y;
		tick = j;
		this.sprites[4].setTileFrame(this.sprites[4].index, 0, 12);
		int width4 = this.sprites[4].bounds.width;
		int height4 = this.sprites[4].bounds.height;
		this.hitAreas[4][2] = width4;
		this.hitAreas[4][3] = height4;
		this.hitAreas[4][0] = this.sprites[4].bounds.x;
		this.hitAreas[4][1] = this.sprites[4].bounds.y;
		this.tick = j;
		// Piece i belongs to sprite i and is shown at rest by tile 5 + i. pieceStates holds 0 at
		// rest, 1 held by the cursor, or 2 in flight.
		this.positions = new int[5][4];
		this.startPositions = new int[5][4];
		this.spriteTypes = new int[5];
		this.altSpriteTypes = new int[5];
		this.pieceStates = new int[5];
		this.pieceStates[0] = j;
		randomizePiece(j);
		Tile sprite0 = ElementRegistry.getTile(gameSlot, 0 + 5);
		sprite0.setTileIndex(frameIds[this.spriteTypes[j]], false);
		// startPositions keeps the resting rect so that resetPiece can return a piece there.
		this.startPositions[0][0] = sprite0.bounds.x;
		this.startPositions[0][1] = sprite0.bounds.y;
		this.positions[0][0] = sprite0.bounds.x;
		this.positions[0][1] = sprite0.bounds.y;
		this.startPositions[0][2] = sprite0.bounds.width;
		this.positions[0][2] = sprite0.bounds.width;
		this.startPositions[0][3] = sprite0.bounds.height;
		this.positions[0][3] = sprite0.bounds.height;
		this.pieceStates[1] = j;
		randomizePiece((j = 1));
		Tile sprite1 = ElementRegistry.getTile(gameSlot, 1 + 5);
		sprite1.setTileIndex(frameIds[this.spriteTypes[j]], false);
		this.startPositions[1][0] = sprite1.bounds.x;
		this.startPositions[1][1] = sprite1.bounds.y;
		this.positions[1][0] = sprite1.bounds.x;
		this.positions[1][1] = sprite1.bounds.y;
		this.startPositions[1][2] = sprite1.bounds.width;
		this.positions[1][2] = sprite1.bounds.width;
		this.startPositions[1][3] = sprite1.bounds.height;
		this.positions[1][3] = sprite1.bounds.height;
		this.pieceStates[2] = 0;
		randomizePiece((j = 2));
		Tile sprite2 = ElementRegistry.getTile(gameSlot, 2 + 5);
		sprite2.setTileIndex(frameIds[this.spriteTypes[j]], false);
		this.startPositions[2][0] = sprite2.bounds.x;
		this.startPositions[2][1] = sprite2.bounds.y;
		this.positions[2][0] = sprite2.bounds.x;
		this.positions[2][1] = sprite2.bounds.y;
		this.startPositions[2][2] = sprite2.bounds.width;
		this.positions[2][2] = sprite2.bounds.width;
		this.startPositions[2][3] = sprite2.bounds.height;
		this.positions[2][3] = sprite2.bounds.height;
		this.pieceStates[3] = 0;
		randomizePiece((j = 3));
		Tile sprite3 = ElementRegistry.getTile(gameSlot, 3 + 5);
		sprite3.setTileIndex(frameIds[this.spriteTypes[j]], false);
		this.startPositions[3][0] = sprite3.bounds.x;
		this.startPositions[3][1] = sprite3.bounds.y;
		this.positions[3][0] = sprite3.bounds.x;
		this.positions[3][1] = sprite3.bounds.y;
		this.startPositions[3][2] = sprite3.bounds.width;
		this.positions[3][2] = sprite3.bounds.width;
		this.startPositions[3][3] = sprite3.bounds.height;
		this.positions[3][3] = sprite3.bounds.height;
		this.pieceStates[4] = 0;
		randomizePiece((j = 4));
		Tile sprite4 = ElementRegistry.getTile(gameSlot, 4 + 5);
		sprite4.setTileIndex(frameIds[this.spriteTypes[j]], false);
		this.startPositions[4][0] = sprite4.bounds.x;
		this.startPositions[4][1] = sprite4.bounds.y;
		this.positions[4][0] = sprite4.bounds.x;
		this.positions[4][1] = sprite4.bounds.y;
		this.startPositions[4][2] = sprite4.bounds.width;
		this.positions[4][2] = sprite4.bounds.width;
		this.startPositions[4][3] = sprite4.bounds.height;
		this.positions[4][3] = sprite4.bounds.height;
		this.pieceSpeeds = new int[5];
		this.pieceOffsets = new int[5];
		ElementRegistry.addObject(gameSlot, this, true);
		this.lastCommand = -1;
		this.justDropped = false;
		// Shows the empty-handed cursor for mode 0 and records 96 as lastCommand.
		sendCommand((byte) 96);
		showCursor();
		this.score = 0;
		showStatus();
		// State -1 ignores key presses and skips movement in computeBounds() until onBeginPlay() switches
		// to state 0.
		setState(-1);
	}

	/**
	 * Both tables are indexed by a piece type 0..4. frameIds gives the image drawn for a piece,
	 * and targetIds the tile a piece of that type must land in.
	 */
	private final static int[] frameIds = { 65689, 131225, 196761, 262297,
			327833 }, targetIds = { 65690, 131226, 196762, 262298, 327834 };

	/**
	 * The idle animation steps through this table, one entry per tick. An entry of -1 keeps the
	 * current frame. The counter is incremented before lookup, and when it reaches the last index
	 * (28) it returns to 0 with a fresh delay.
	 */
	private final static int[] frameSequence = { 1, 0, 1, 0, 1, 0, -1, -1, -1,
			-1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, 0 };

	private final static int[] delayChoices = new int[] { 30, 35, 40, 50, 60 };

	/**
	 * targetScores is indexed by super.roundIndex, so level must stay in 0..2. Reaching this score ends
	 * the level through deactivate().
	 */
	private int targetScores[] = new int[] { 6, 8, 10 }, score, margin;

	/**
	 * The 10 s repeat timer delivers type 39 event 0, which advances the phase. The 7 s timer
	 * delivers event 1, which replays sound 11.
	 */
	public final void onBeginPlay(int level) {
		addToList(0);
		addToList(2);
		addToList(16);
		restartRepeatTimer();
		strikes = 0;
		phase = 0;
		timerHandle = Timer.scheduleFull(7000, 39, 1, true);
		Timer.resume(timerHandle);
		AudioPlayer.play(11, (byte) 0, 100, 1);
		setState(0);
	}

	/**
	 * Any held movement keys are cleared, and 25 energy is awarded for each second left.
	 */
	public final void deactivate() {
		super.deactivate();
		moveLeft = false;
		moveRight = false;
		moveUp = false;
		moveDown = false;
		addEnergy(25 * Config3.secondsLeft);
	}

	/**
	 * Only states 0 and 2 change the soft keys. States -1, 1 and 3 just record the value.
	 */
	private final void setState(int stateToSet) {
		state = stateToSet;
		switch (stateToSet) {
		case -1:
			return;
		case 0:
			ElementRegistry.setSoftKeys(-1, 12);
			return;
		case 1:
			return;
		case 2:
			ElementRegistry.setSoftKeys(25, 12);
			break;
		}
	}

	private boolean moveLeft, moveRight, moveUp, moveDown;
	private int[] playArea;

	/**
	 * type 0 is a key press, 2 a release, 16 a slot event and 39 a timer event. Presses are
	 * ignored in states -1, 1 and 3, so the cursor can't be steered while waiting or charging.
	 */
	public final void onCommand(int type, int event) {
		if (type == 0 && state != -1 && state != 1 && state != 3)
			switch (event) {
			case -1:
				moveUp = true;
				break;
			case -2:
				moveDown = true;
				break;
			case -3:
				// Left selects mode 0 and right selects mode 4. The mode decides which cursor
				// image is shown and which side getTargetArea uses.
				setMode(0);
				moveLeft = true;
				break;
			case -4:
				setMode(4);
				moveRight = true;
				break;
			case -5:
				// Fire while holding stops the cursor dead and starts charging.
				if (state == 2) {
					velX = 0;
					velY = 0;
					moveLeft = false;
					moveRight = false;
					moveUp = false;
					moveDown = false;
					setState(3);
					// Offsets are never positive here, so the charge always restarts from zero.
					if (pieceOffsets[currentPiece] < scale)
						pieceOffsets[currentPiece] = 0;
				}
				break;
			case -6:
				if (state == 2) {
					velX = 0;
					velY = 0;
					moveLeft = false;
					moveRight = false;
					moveUp = false;
					moveDown = false;
					setState(3);
					if (pieceOffsets[currentPiece] < scale)
						pieceOffsets[currentPiece] = 0;
				}
				break;
			}
		else if (type == 2) {
			switch (event) {
			case -1:
				moveUp = false;
				break;
			case -2:
				moveDown = false;
				break;
			case -3:
				moveLeft = false;
				break;
			case -4:
				moveRight = false;
				break;
			// Releasing fire while charging throws the piece. It starts falling from the cursor
			// slot's position, with the charge applied as an impulse in computeBounds().
			case -5:
				// Case -5 has no break and falls into -6, but setState(0) makes the second state
				// test fail, so the throw happens once.
				if (state == 3) {
					setState(0);
					Rect r = ElementRegistry.getTile(
							SlotManager.findSlot(lastCommand), 1).bounds;
					positions[currentPiece][0] = r.x;
					positions[currentPiece][1] = r.y;
					// The piece keeps its negative offset, which computeBounds adds to its speed
					// on the next frame as an upward impulse.
					pieceStates[currentPiece] = 2;
					currentPiece = -1;
					sendCommand((byte) (mode == 0 ? 96 : 97));
					showCursor();
					// justDropped stops the still cursor from grabbing a sprite until it moves.
					justDropped = true;
				}
			case -6:
				if (state == 3) {
					setState(0);
					Rect r = ElementRegistry.getTile(
							SlotManager.findSlot(lastCommand), 1).bounds;
					positions[currentPiece][0] = r.x;
					positions[currentPiece][1] = r.y;
					pieceStates[currentPiece] = 2;
					currentPiece = -1;
					sendCommand((byte) (mode == 0 ? 96 : 97));
					showCursor();
					justDropped = true;
				}
			}
		} else if (type == 16)
			switch (event) {
			// Slot 90 is added at each target hit. When its event arrives the slot is removed, and
			// reaching the round's target score ends the level.
			case 90:
				SlotManager.removeSlot((byte) event);
				if (score == targetScores[super.roundIndex])
					deactivate();
				break;
			// Slot 92 is added by advancePhase. Its event sets the pieces back to their primary
			// images, restarts the repeat timer and returns to phase 0.
			case 92:
				restoreSprites(false);
				restartRepeatTimer();
				phase = 0;
				SlotManager.removeSlot((byte) event);
				return;
			// Slot 95 is the pickup started in computeBounds. Its event completes the pickup.
			case 95:
				selectPiece(selectedPiece);
				return;
			}
		else if (type == 39) {
			if (event == 0) {
				advancePhase();
				return;
			} else if (event == 1)
				AudioPlayer.play(11, (byte) 0, 100, 1);
		}
	}

	/**
	 * Clears movement. If a charge is in progress, posts a fire release so the piece is thrown
	 * instead of staying charged.
	 */
	public final void releaseKeys() {
		moveDown = false;
		moveUp = false;
		moveRight = false;
		moveLeft = false;
		if (state == 3)
			EventDispatcher.postDelayed(2, -5);
	}

	/**
	 * Every sprite except one mid-pickup is set to frame 3 and its idle animation is stopped
	 * (delay -1).
	 */
	public final void start() {
		super.start();
		int i = 0;
		for (; i < 5; i++) {
			if (state == 1 && i == selectedPiece)
				continue;
			sprites[i].setTileFrame(sprites[i].index, 3, 12);
			delays[i] = -1;
		}
		EventDispatcher.postEventWithArg(43,
				Config3.secondsLeft - 10);
	}

	/**
	 * Sprites return to frame 0. Sprites not yet used get a new idle delay, and used ones stay
	 * still.
	 */
	public final void stop() {
		super.stop();
		int i = 0;
		for (; i < 5; i++) {
			sprites[i].setTileFrame(sprites[i].index, 0, 12);
			frameCounters[i] = 0;
			if (!finished[i])
				delays[i] = delayChoices[RandomUtil.nextInt(5)];
			else
				delays[i] = -1;
		}
	}

	private int velX = 0, velY = 0, mode = 0;
	private int[] playerRect;

	/**
	 * Per frame, in this order: flying pieces move, charging deepens, descending pieces are tested
	 * for a catch or a target hit, sprites animate, the cursor moves, and finally a still cursor
	 * may pick up a sprite.
	 */
	public final Rect computeBounds() {
		int i = 0;
		int[] rect;
		for (; i < 5; i++) {
			if (pieceStates[i] == 2) {
				if (pieceOffsets[i] != 0) {
					// The charge is applied only once. A full charge of -20480 plus gravity gives
					// -19456, so the piece rises 19 px on its first frame.
					pieceSpeeds[i] += pieceOffsets[i];
					this.pieceOffsets[i] = 0;
				}
				// Gravity adds one pixel per frame per frame. The 5 px/frame cap applies only once
				// the piece is falling at or below the top of playArea.
				pieceSpeeds[i] += 1024;
				if (positions[i][1] >= playArea[1] && pieceSpeeds[i] > 0) {
					if (pieceSpeeds[i] > 5120)
						pieceSpeeds[i] = 5120;
				}
				positions[i][1] += pieceSpeeds[i] >> 10;
			} else if (state == 3) {
				if (pieceStates[i] == 1) {
					if (RandomUtil.abs(pieceOffsets[i] - step) <= scale)
						pieceOffsets[i] -= step;
				}
			}
		}
		for (i = 0; i < 5; i++) {
			// Only descending pieces (speed > 0) can be caught, scored or reset. A rising throw
			// passes through everything.
			if (pieceStates[i] == 2 && pieceSpeeds[i] > 0) {
				if (positions[i][1] >= this.bounds.bottom())
					resetPiece(i);
				else {
					// Only a free cursor (state 0) can catch. A caught piece is held with zero
					// speed and charge, and the cursor switches to its holding image.
					if (state == 0) {
						rect = getTargetArea();
						if (Collision.intersect(positions[i],
								rect) != null) {
							currentPiece = i;
							pieceStates[i] = 1;
							pieceSpeeds[i] = 0;
							pieceOffsets[i] = 0;
							setState(2);
							sendCommand((byte) (mode == 0 ? 93 : 94));
							showCursor();
							continue;
						}
					}
					Rect targetRect = ElementRegistry.findTile(
							SlotManager.findSlot((byte) 89),
							targetIds[spriteTypes[i]]).bounds;
					rect = new int[] { targetRect.x, targetRect.y,
							targetRect.width, targetRect.height };
					if (Collision.intersect(positions[i],
							rect) != null) {
						// A hit needs the piece to lie horizontally within the target and to have
						// its top at or above the target's top, so pieces entering from the side
						// don't score.
						if (positions[i][0] >= rect[0]
								&& positions[i][1] <= rect[1]
								&& positions[i][0] + positions[i][2] <= rect[0]
										+ rect[2]) {
							score++;
							showStatus();
							// In phase 0, two hits trigger advancePhase. The repeat timer triggers
							// it too.
							if (phase == 0) {
								strikes++;
								if (strikes == 2)
									advancePhase();
							}
							SlotManager.add((byte) 90);
							SlotManager.moveSlot((byte) 90,
									targetRect.x, targetRect.y, false);
							resetPiece(i);
							continue;
						}
					}
				}
			}
		}
		m: {
			tick++;
			// Sprite animation runs on every second call.
			if (tick == 2) {
				tick = 0;
				i = 0;
				for (; i < 5; i++) {
					if (this.delays[i] == -1)
						continue;
					if (this.delays[i] > 0)
						delays[i]--;
					if (delays[i] == 0) {
						frameCounters[i]++;
						if (frameSequence[this.frameCounters[i]] != -1)
							sprites[i].setTileFrame(sprites[i].index,
									frameSequence[this.frameCounters[i]], 12);
						if (frameCounters[i] == frameSequence.length - 1) {
							this.frameCounters[i] = 0;
							delays[i] = delayChoices[RandomUtil.nextInt(5)];
						}
					}
				}
			}
			if (state == -1 || state == 1)
				break m;
			int dx;
			int dy;
			dx = dy = 0;
			// Each held key adds 1536 (1.5 px/frame²) on its axis.
			if (moveLeft)
				dx -= 1536;
			if (moveUp)
				dy -= 1536;
			if (moveRight)
				dx += 1536;
			if (moveDown)
				dy += 1536;
			// sign is the direction of the drag opposing the current velocity
			int sign = 0;
			int accel;
			// Horizontal drag of 512 opposes any motion of 512 or more, even while a key is held,
			// so a held right key nets 1024 per frame once moving. Slower motion snaps to zero.
			if (velX != 0) {
				int speed = RandomUtil.abs(velX);
				if (speed >= 512)
					sign = speed / velX;
				else
					velX = 0;
			}
			accel = dx - (sign << 9);
			sign = 0;
			// Vertically, a held key sets sign from the key itself. That also trims the push to
			// 1024, and drag applies only when no vertical key is held.
			if (dy != 0)
				sign = RandomUtil.abs(dy) / dy;
			else if (velY != 0) {
				int speed = RandomUtil.abs(velY);
				if (speed >= 512)
					sign = speed / velY;
				else
					velY = 0;
			}
			sign = dy - (sign << 9);
			velX += accel;
			velY += sign;
			accel = RandomUtil.abs(velX);
			sign = velX;
			// velX / |velX| is ±1, so speed is capped at 5120 (5 px/frame) in either direction.
			velX = accel > 5120 ? 5120 * (sign / accel) : velX;
			accel = RandomUtil.abs(velY);
			sign = velY;
			velY = RandomUtil.abs(velY) > 5120 ? 5120 * (sign / accel) : velY;
			if (this.justDropped && (velX != 0 || velY != 0))
				this.justDropped = false;
			// The arithmetic shift rounds down. A velocity of -600 moves 1 px left per frame,
			// while +600 moves nothing.
			playerRect[0] += velX >> 10;
			playerRect[1] += velY >> 10;
			// Hitting any edge of playArea clamps the cursor to it and zeroes the velocity on that
			// axis.
			if (playerRect[0] <= playArea[0]) {
				playerRect[0] = playArea[0];
				velX = 0;
			}
			if (playerRect[0] + playerRect[2] >= playArea[0] + playArea[2]) {
				playerRect[0] = (playArea[0] + playArea[2] - playerRect[2]);
				velX = 0;
			}
			if (playerRect[1] <= playArea[1]) {
				playerRect[1] = playArea[1];
				velY = 0;
			}
			if (playerRect[1] + playerRect[3] >= playArea[1] + playArea[3]) {
				playerRect[1] = (playArea[1] + playArea[3] - playerRect[3]);
				velY = 0;
			}
			if (state == 0 || state == 2)
				showCursor();
		}
		int[] targetArea;
		// A sprite can only be picked up while the cursor is free and fully stopped, and not just
		// after a throw.
		if (state == 0 && velX == 0 && velY == 0) {
			if (!justDropped) {
				targetArea = getTargetArea();
				for (i = 0; i < 5; i++) {
					if (!this.finished[i]) {
						if (Collision.intersect(
								targetArea, hitAreas[i]) != null) {
							// Variant 2 starts the pickup animation: slot 95 is placed at the
							// sprite, which is hidden, and state 1 freezes the cursor until event
							// 95. Variant 3 takes the piece at once.
							if (sprites[i].variant == 2) {
								selectedPiece = i;
								setState(1);
								sprites[i].setVisible(false);
								delays[i] = -1;
								short sv = sprites[i].variant;
								// The frame is switched to 0 so that slot 95 is placed at the
								// frame-0 bounds, and then the saved frame is restored.
								sprites[i].setTileFrame(sprites[i].index, 0, 12);
								sendCommand((byte) 95);
								SlotManager.moveSlot(lastCommand, this.sprites[i].bounds.x,
										this.sprites[i].bounds.y, true);
								sprites[i].setTileFrame(sprites[i].index, sv, 12);
								return this.bounds;
							}
							if (sprites[i].variant == 3) {
								selectPiece(i);
								return this.bounds;
							}
						}
					}
				}
			} else
				return this.bounds;
		}

		return this.bounds;
	}

	private void showCursor() {
		SlotManager.moveSlot(lastCommand, playerRect[0], playerRect[1],
				true);
	}

	/**
	 * Shows the status as score, a slash and the round's target, for example 3/8.
	 */
	private void showStatus() {
		sendBytes(ByteArrays.concatBytes(ByteArrays.concatBytes(ByteArrays.toDecimalBytes(score, 0), ByteArrays.charToBytes('/')),
				ByteArrays.toDecimalBytes(targetScores[super.roundIndex], 0)));
	}

	private int strikes, repeatTimer;

	private byte lastCommand;

	/**
	 * Cancels the previous repeat timer and schedules a 10 s event (39, 0), which calls
	 * advancePhase.
	 */
	private void restartRepeatTimer() {
		if (repeatTimer >= 0)
			Timer.cancel(repeatTimer);
		repeatTimer = Timer.scheduleFull(10000, 39, 0, false);
		Timer.resume(repeatTimer);
	}

	private void cancelRepeatTimer() {
		Timer.cancel(repeatTimer);
		repeatTimer = -1;
	}

	/**
	 * The mode only changes in states 0 and 2, so turning during a pickup or charge is ignored.
	 */
	private void setMode(int mode) {
		if (mode == this.mode)
			return;
		if (state == 0) {
			this.mode = mode;
			sendCommand((byte) (mode == 0 ? 96 : 97));
			showCursor();
			return;
		}
		if (state == 2) {
			this.mode = mode;
			sendCommand((byte) (mode == 0 ? 93 : 94));
			showCursor();
			return;
		}
	}

	/**
	 * Nothing happens if the id is already present. Otherwise the id is added, passing lastCommand
	 * along when it differs and is present, and lastCommand is updated. Cursor ids are 96 and 97
	 * empty-handed, 93 and 94 holding, and 95 for a pickup.
	 */
	private void sendCommand(byte commandToSend) {
		if (!SlotManager.containsId(commandToSend)) {
			if (commandToSend == 95) {
				if (commandToSend != lastCommand
						&& SlotManager.containsId(lastCommand))
					SlotManager.add(lastCommand, commandToSend);
				else
					SlotManager.add(commandToSend);
			} else if (commandToSend != lastCommand
					&& SlotManager.containsId(lastCommand))
				SlotManager.add(lastCommand, commandToSend, 0,
						0);
			else
				SlotManager.add(commandToSend, 0, 0);
			lastCommand = commandToSend;
		}
	}

	private int[][] hitAreas, startPositions, positions;
	private int[] delays;
	public int[] spriteTypes, altSpriteTypes;
	private int[] pieceStates, pieceSpeeds, pieceOffsets, frameCounters;

	private void randomizePiece(int index) {
		spriteTypes[index] = (RandomUtil.nextInt(5));
		int altType;
		// Equal draws are bumped by one, so the alternate type always differs: for type 1, a draw
		// of 1 gives 2.
		if ((altType = RandomUtil.nextInt(4)) == spriteTypes[index])
			altType++;
		altSpriteTypes[index] = altType;
	}

	private final int[] getTargetArea() {
		// The target area is a quarter of the cursor wide and half its height, inset a quarter
		// from the left.
		int[] rect = new int[] { playerRect[0] + (playerRect[2] >> 2),
				playerRect[1] + (playerRect[3] >> 2), playerRect[2] >> 2,
				playerRect[3] >> 1 };
		if (mode == 4)
			rect[0] = (2 * playerRect[0] - rect[0] + playerRect[2] - rect[2]);
		return rect;
	}

	public int currentPiece = -1;
	private int selectedPiece = -1;
	private boolean[] finished;
	private int tick;
	private Tile[] sprites;
	private int[] gaugeRect;
	private boolean justDropped = false;

	public int phase;

	/**
	 * The sprite is marked finished so it can't be picked again until its piece resets. The
	 * resting tile is hidden, since paint draws the piece only while it flies.
	 */
	private void selectPiece(int which) {
		currentPiece = which;
		setState(2);
		finished[which] = true;
		pieceStates[which] = 1;
		selectedPiece = -1;
		if (this.active)
			this.sprites[which].setTileFrame(this.sprites[which].index, 3, 12);
		else
			this.sprites[which]
					.setTileFrame(this.sprites[which].index, 0, 12);
		this.sprites[which].setVisible(true);
		ElementRegistry.getTile(SlotManager.findSlot((byte) 89),
				which + 5).setVisible(false);
		sendCommand(mode == 0 ? (byte) 93 : (byte) 94);
		showCursor();
	}

	/**
	 * Only acts in phase 0. It stops the repeat timer, shows slot 92 and switches every resting
	 * piece to its alternate image.
	 */
	private void advancePhase() {
		if (phase == 0) {
			strikes = 0;
			cancelRepeatTimer();
			SlotManager.add((byte) 92);
			phase = 1;
			restoreSprites(true);
		}
	}

	private void restoreSprites(boolean asAlternate) {
		int i = 0;
		Tile sprite;
		for (; i < 5; i++) {
			sprite = ElementRegistry.getTile(
					SlotManager.findSlot((byte) 89), 5 + i);
			sprite.setTileAt(sprite.index,
					asAlternate ? altSpriteTypes[i] : spriteTypes[i]);
		}
	}

	/**
	 * Returns a scored or lost piece to rest with a new type and charge zero, and makes its sprite
	 * available for pickup again.
	 */
	private void resetPiece(int which) {
		finished[which] = false;
		frameCounters[which] = 0;
		delays[which] = delayChoices[RandomUtil.nextInt(5)];
		randomizePiece(which);
		pieceSpeeds[which] = 0;
		pieceOffsets[which] = 0;
		pieceStates[which] = 0;
		positions[which][0] = startPositions[which][0];
		positions[which][1] = startPositions[which][1];
		ElementRegistry.getTile(SlotManager.findSlot((byte) 89),
				which + 5).setVisible(true);
	}

	public final void paint(Graphics g) {
		int i = 0;
		int num;
		for (; i < 5; i++) {
			if (pieceStates[i] != 2)
				continue;
			// In phase 1, a falling piece switches to its alternate image once its bottom passes
			// the top of playArea.
			if (phase == 1 && positions[i][1] + positions[i][3] > playArea[1])
				num = altSpriteTypes[i];
			else
				num = spriteTypes[i];
			Cleanup.drawImage(g, frameIds[num],
					positions[i][0], positions[i][1]);
		}
		if (state == 3) {
			g.setColor(16711680);
			num = -(gaugeRect[3] * pieceOffsets[currentPiece] / scale);
			g.fillRect(gaugeRect[0], gaugeRect[1] + gaugeRect[3] - num,
					gaugeRect[2], num);
			g.setColor(0);
			g.drawRect(gaugeRect[0], gaugeRect[1], gaugeRect[2],
					gaugeRect[3]);
		}
	}

	/**
	 * Undoes onBeginPlay: clears keys, cancels both timers, unregisters the three event types and
	 * unloads sound 11.
	 */
	public final void onReset() {
		moveRight = false;
		moveLeft = false;
		moveUp = false;
		moveDown = false;
		cancelRepeatTimer();
		Timer.cancel(timerHandle);
		timerHandle = -1;
		removeFromList(0);
		removeFromList(2);
		removeFromList(16);
		AudioPlayer.unload(11);
	}

}
