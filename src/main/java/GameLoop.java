import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

/**
 * Single game-state controller that runs the frame loop on its own thread and holds one
 * enter/update/exit handler per screen state. The base class keeps state, queuedState,
 * returnState, previousState, transition, and the redraw and load flags.
 */
public final class GameLoop extends Session implements Runnable {

	private static GameCanvas canvas = null;
	private static GameLoop instance = null;
	private static long frameStart;
	/**
	 * Current step inside multi-step screens. It is set by selectSubState for every state except
	 * 5, which keeps its step in Globals.pauseOption instead.
	 */
	private static byte subState = -1;

	public static int requestedScreen = -1;

	private static boolean menuPrepared;
	private static boolean loadDone;

	// per-context copies of the layer, timer and soft key state, see pushContext/popContext
	private static int[] savedLockedMasks;
	private static int[] savedPendingMasks;
	private static int[] savedAnimMasks;
	private static boolean[] masksSaved;
	private static int[] savedTimers;
	private static int[] savedHiddenMasks;
	private static int[] savedFloors;
	/**
	 * Number of pushContext calls not yet matched by popContext. Indexes the saved* arrays, so it
	 * stays within 0..3.
	 */
	private static int contextDepth;
	/**
	 * Context depth that owns the shared backdrop layer 120, or -1 when none is loaded. There is
	 * only ever one, so nested overlays reuse it.
	 */
	private static int overlayDepth = -1;

	/**
	 * Up to three nested dialog entries, packed as described at pushEntry. stackDepth is the index
	 * of the open one, or -1 when no dialog is open.
	 */
	private int[][] stateStack = new int[3][];
	private byte stackDepth = -1;

	/**
	 * Lazily created singleton. The constructor reads CMIDlet.canvas, so that must be set before
	 * the first call.
	 */
	public static GameLoop getInstance() {
		if (instance == null) {
			instance = new GameLoop();
		}
		return instance;
	}

	private GameLoop() {
		canvas = CMIDlet.canvas;
		// Queues state 8 with transition 2 as the first state the loop will enter.
		changeState((short) 8, (short) 2);
	}

	public final void run() {
		// The loop runs until runState becomes 2, set by the quit paths. Only then is the MIDlet
		// destroyed from this thread.
		while (CMIDlet.runState != 2) {
			Thread.yield();
			// Both width and height must differ from 240x320 to divert to state 14, remembering
			// where to return. States 14, 0 and 2 are excluded so the resize screen is not
			// re-entered over itself or over those states.
			if (!GameCanvas.paused && canvas.getWidth() != 240 && canvas.getHeight() != 320 && getState() != 14
					&& getState() != 0 && getState() != 2) {
				Globals.resizeReturnState = state;
				changeState((short) 14, (short) 1);
				redrawOnEnter = false;
			} else if (!GameCanvas.paused && canvas.getWidth() == 240 && canvas.getHeight() == 320
					&& getState() == 14) {
				// Back at 240x320 while on the resize screen: event 22 is consumed by
				// handleLoaded, which returns to Globals.resizeReturnState.
				Events.post(22);
			}
			frameStart = System.currentTimeMillis();
			if (!GameCanvas.paused) {
				if (Events.hasQueued()) {
					Events.dispatchQueued();
				}
				Timers.tick();
				if (Globals.dialogClosed) {
					Events.post(29);
				}
				if (Game.restartRequested) {
					Events.post(40);
					Game.restartRequested = false;
				}
				// Event 0 carries raw key presses. Soft keys become the commands the bar currently
				// assigns, and a command of -1 means that key is unassigned.
				if (Events.has(0)) {
					if (GameCanvas.softKeys != null) {
						SoftKeyBar bar = GameCanvas.softKeys;
						if (Events.hasKey(0, -6) && bar.leftCommand != -1) {
							Events.post(bar.leftCommand);
						}
						if (Events.hasKey(0, -7) && bar.rightCommand != -1) {
							Events.post(bar.rightCommand);
						}
						if (Events.hasKey(0, -5) && bar.centerCommand != -1) {
							Events.post(bar.centerCommand);
						}
					}
					if (Events.hasKey(0, 35)) {
						Events.post(23);
					}
					if (Events.hasKey(0, 42)) {
						Events.consumeKey(0, 42);
						// This key opens the pause menu only in gameplay-type states, where
						// computeMode returns 0. It is ignored in menu states and in states where
						// computeMode returns -1.
						if (computeMode() == 0) {
							Globals.menuRequested = true;
							Globals.menuKind = 0;
						}
					}
				}
				if (Events.has(21)) {
					Events.consume(21);
					Globals.menuRequested = true;
					// Event 21 picks the menu kind from the current state. Kind 0 opens pause
					// (state 5), kind 1 opens options (state 6), and -1 opens nothing.
					Globals.menuKind = computeMode();
					GameCanvas.relayout();
				}
				// The request stays pending while in state 3 or 14, or while a switch (event 6) is
				// queued, and fires on a later frame once none of those hold.
				if (Globals.menuRequested && state != 3 && state != 14 && !Events.has(6)) {
					Globals.menuRequested = false;
					switch (Globals.menuKind) {
					case 0:
						// Progress is written to the record store before pausing so it survives a
						// quit from the pause menu.
						saveRecord(state);
						Globals.pauseReturnState = state;
						changeState((short) 5, (short) 1);
						redrawOnEnter = false;
						break;
					case 1:
						Globals.optionsReturnState = state;
						changeState((short) 6, (short) 1);
						redrawOnEnter = false;
						break;
					default:
						break;
					}
				}
				Sound.update();
				// States are only updated when some event is pending or forceUpdate is set;
				// otherwise the frame just repaints.
				if (Events.pending() || forceUpdate) {
					if (!Events.has(6)) {
						if (SlotManager.animMask != 0) {
							SlotManager.updateAnimations();
						}
						if (Events.hasDeferred()) {
							Events.flushDeferred();
						}
						updateState();
						if (Globals.dialogClosed) {
							if (!Events.has(6)) {
								GameCanvas.softKeys.refresh();
							}
							Globals.dialogClosed = false;
							Events.consume(29);
						}
					}
					// event 6 carries a pending state switch
					if (Events.has(6)) {
						if (redrawOnEnter) {
							enterState();
						} else if (GameCanvas.shown) {
							canvas.repaint();
							canvas.serviceRepaints();
						}
						Events.consume(6);
						// Transition 1 switches straight to queuedState. Any other transition goes
						// first to the transition state, and the real target is parked in
						// returnState, which resolveState maps state 3 back to.
						if (transition != 1) {
							boolean allowed = true;
							if (transition == 3) {
								// For transition 3 the target's resources are prepared first. If
								// that fails, the switch falls back to a direct one.
								allowed = Resources.prepare(queuedState, (short) 3);
							}
							// State 7 is always allowed through the transition, even if preparing
							// it failed.
							if (queuedState == 7) {
								allowed = true;
							}
							if (allowed) {
								returnState = queuedState;
								queuedState = transition;
								forceUpdate = true;
							} else {
								transition = 1;
							}
						}
						// previousState skips the intermediate state 3, so entered screens see the
						// screen the player actually came from.
						if (state != 3) {
							previousState = state;
						}
						state = queuedState;
						Thread.yield();
						// After a transition the target's resources are loaded. After a direct
						// switch everything not used by the new state is also released.
						if (loadOnSwitch) {
							if (transition != 1) {
								Resources.loadFor(returnState);
							} else {
								Resources.loadFor(state);
								Resources.releaseExcept(state);
							}
							initState();
						}
					}
					// All events left over from this frame are dropped, so an unhandled event
					// never leaks into the next frame.
					Events.clear();
				}
				if (GameCanvas.shown) {
					// The paint is expected to set frameDone back to true. When the canvas is not
					// shown, frameDone must already be true or the wait below never ends.
					GameCanvas.frameDone = false;
					canvas.repaint();
					canvas.serviceRepaints();
				}
				while (!GameCanvas.frameDone) {
					Thread.yield();
				}
				// Below 50000 free bytes, a collection is forced and given 30 ms before the frame
				// continues.
				if (Runtime.getRuntime().freeMemory() < 50000L) {
					System.gc();
					try {
						Thread.sleep(30L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				long frameTime = 20L;
				// Frames take at least 20 ms. The >= 0 test ends the wait if the clock steps
				// backwards, instead of spinning until it catches up.
				while (System.currentTimeMillis() - frameStart >= 0L && System.currentTimeMillis() - frameStart < frameTime) {
					Thread.yield();
				}
			}
		}
		CMIDlet.instance.destroyApp(false);
	}

	/**
	 * Switches the sub-step of the current screen and sets up its texts, soft keys and menu
	 * entries. In state 5 the option selects the pause page; elsewhere it is stored in subState.
	 */
	private void selectSubState(byte option) {
		if (state == 5) {
			Globals.pauseOption = option;
			switch (option) {
			case 0: {
				// Page 0 is the pause list. The other pages hide the list and show a single text
				// block in the same layer instead.
				ListElement list = (ListElement) GameCanvas.getObject(SlotManager.findSlot((byte) 24), 7);
				list.setActive(true);
				list.setVisible(true);
				GameCanvas.getText(SlotManager.findSlot((byte) 24), 0).setVisible(false);
				GameCanvas.setSoftKeys(22, 12);
				return;
			}
			case 1:
			case 2:
			case 3: {
				ListElement list = (ListElement) GameCanvas.getObject(SlotManager.findSlot((byte) 24), 7);
				list.setActive(false);
				list.setVisible(false);
				TextElement text = GameCanvas.getText(SlotManager.findSlot((byte) 24), 0);
				text.setVisible(true);
				if (option == 1) {
					// The prompt offers the opposite of the current setting: text 2 when sound is
					// off, 3 when it is on. handlePauseMenu reads this text id back.
					text.setText(Sound.enabled == 0 ? 2 : 3);
					GameCanvas.setSoftKeys(26, 19);
					return;
				}
				if (option == 2) {
					text.setText(Game.loadText(Game.titleOf(Game.gameType)));
					GameCanvas.setSoftKeys(18, -1);
					return;
				}
				if (option == 3) {
					text.setText(52);
					GameCanvas.setSoftKeys(26, 19);
				}
				break;
			}
			default:
				break;
			}
			return;
		}

		subState = option;
		switch (state) {
		case 12:
			switch (option) {
			case 0:
				// Option 0 enables only empty save slots, for starting a new game. Options 1 and 2
				// enable only used slots.
				for (int i = 0; i < 3; i++) {
					Menu.setEnabled(i, !Game.isSlotUsed(i));
				}
				Menu.setSelection(0);
				return;
			case 1:
				for (int i = 0; i < 3; i++) {
					Menu.setEnabled(i, Game.isSlotUsed(i));
				}
				Menu.setSelection(0);
				return;
			case 2:
				for (int i = 0; i < 3; i++) {
					Menu.setEnabled(i, Game.isSlotUsed(i));
				}
				Menu.setSelection(1);
				break;
			default:
				break;
			}
			return;
		case 21:
			switch (option) {
			case 0:
				Game.setTitle(61);
				GameCanvas.setSoftKeys(18, 12);
				Game.showMessage(1, 61);
				return;
			case 1:
			case 2:
			case 3:
				GameCanvas.clearSoftKeys();
				return;
			case 4:
				GameCanvas.setSoftKeys(22, 12);
				Game.resetGrid();
				Game.selectCell(Game.cell);
				return;
			case 5:
				GameCanvas.clearSoftKeys();
				return;
			case 6:
				GameCanvas.setSoftKeys(22, 12);
				Game.setTitle(Game.cellTitle(Game.cell));
				Game.showMessage(1, Game.cellMessage(Game.cell));
				break;
			default:
				break;
			}
			return;
		case 32:
			switch (option) {
			case 0: {
				if (SlotManager.containsId(28)) {
					SlotManager.removeSlot((byte) 28);
				}
				Game.showMessage(0, 81);
				GameCanvas.getText(SlotManager.findSlot((byte) 36), 0).setHighlighted(true);
				SlotManager.add((byte) 30, 0, 0);
				GameCanvas.setSoftKeys(18, 12);
				return;
			}
			case 1: {
				if (SlotManager.containsId(30)) {
					SlotManager.removeSlot((byte) 30);
				}
				GameCanvas.getText(SlotManager.findSlot((byte) 36), 0).setHighlighted(false);
				int slot;
				// slot is the index returned by loading layer 28, and the next lines fill that
				// same layer instance.
				GameCanvas.getText(slot = SlotManager.add((byte) 28), 0).setText(88);
				GameCanvas.getText(slot, 2).setText(Game.playerName);
				GameCanvas.getText(slot, 1).setText(Game.loadText(89));
				GameCanvas.setSoftKeys(26, 12);
				break;
			}
			default:
				break;
			}
			return;
		case 33:
			switch (option) {
			case 0:
				Game.showMessage(0, 82);
				Game.setInputMode(3);
				Game.setUnit(1);
				GameCanvas.getText(SlotManager.findSlot((byte) 8), 0).setText(TextUtil.format(Game.primaryValue(), 0));
				return;
			case 1:
				Game.showMessage(0, 83);
				Game.setInputMode(4);
				Game.setUnit(2);
				GameCanvas.getText(SlotManager.findSlot((byte) 8), 0).setText(TextUtil.format(Game.secondaryValue(), 0));
				break;
			default:
				break;
			}
			return;
		case 34:
			switch (option) {
			case 0:
				Game.prepareResults();
				Game.showMessage(2, 135);
				Game.setIcon(3);
				return;
			case 1:
				Game.prepareResults();
				Game.showMessage(2, 136);
				Game.setIcon(1);
				return;
			case 2:
				Game.prepareResults();
				Game.showMessage(2, 137);
				Game.setIcon(2);
				return;
			case 3:
				Game.prepareResults();
				Game.showMessage(2, 138);
				Game.setIcon(0);
				return;
			case 4:
				Game.prepareResults();
				Game.showMessage(2, 139);
				Game.setIcon(3);
				break;
			default:
				break;
			}
			return;
		case 35:
			switch (option) {
			case 0:
				Game.showMessage(0, 140);
				SlotManager.add((byte) 17);
				return;
			case 1:
				Game.showMessage(1, 141);
				GameCanvas.getText(SlotManager.findSlot((byte) 36), 0).setText(Game.loadText(141));
				break;
			default:
				break;
			}
			return;
		case 65:
			switch (option) {
			case 0:
				Game.clearPanel();
				Game.showMessage(1, 354);
				return;
			case 1:
				Game.clearPanel();
				Game.showMessage(1, 355);
				return;
			case 2:
				Game.clearPanel();
				Game.showMessage(1, 356);
				return;
			case 3:
				Game.clearPanel();
				Game.showMessage(1, 357);
				break;
			default:
				break;
			}
			return;
		case 68:
			switch (option) {
			case 0:
				Game.clearPanel();
				Game.showMessage(1, 358);
				return;
			case 1:
				Game.clearPanel();
				Game.showMessage(1, 359);
				return;
			case 2:
				Game.clearPanel();
				Game.showMessage(1, 360);
				return;
			case 3:
				Game.clearPanel();
				Game.showMessage(1, 361);
				return;
			case 4:
				Game.clearPanel();
				Game.showMessage(1, 362);
				return;
			case 5:
				Game.clearPanel();
				Game.showMessage(1, 363);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Moves to the next step of the script and persists it. When the script has no next state, it
	 * instead advances through the queue or the saved progress, saves the record and returns to
	 * state 13.
	 */
	private void advanceCursor() {
		short next;
		if ((next = Game.nextState()) >= 0) {
			// While a queue of entries is being replayed, reaching state 74 at step 10 of phase 2
			// takes the next queued entry and returns to state 13, instead of entering 74.
			if (Game.queue != null && Game.phase() == 2 && Game.step() == 10 && next == 74) {
				Game.currentEntry = Game.queue[Game.queueIndex++];
				saveRecord(state);
				changeState((short) 13, (short) 3);
				return;
			}
			// moveCount and scoredSteps mirror each step taken. retreatCursor undoes both, so the
			// two must stay paired.
			Game.moveCount++;
			if (Game.stepWeight(next) > 0) {
				Game.scoredSteps++;
			}
			changeState(next, (short) 3);
			Game.commit();
			return;
		}
		if (Game.queue != null) {
			// When the queue is exhausted it is dropped. Otherwise the next queued entry becomes
			// current. Queued replays never touch the saved progress.
			if (Game.queueIndex == Game.queue.length) {
				Game.queue = null;
				Game.currentEntry = -1;
			} else {
				Game.currentEntry = Game.queue[Game.queueIndex++];
			}
		} else if (Game.step() == Game.stepsIn(Game.phase()) - 1) {
			Game.progress[Game.slot][0]++;
			Game.progress[Game.slot][1] = 0;
			if (Game.phase() == 1) {
				Game.unlockNext();
			}
			if (Game.isFinished(Game.slot)) {
				// A finished slot goes to state 45 without saving here.
				changeState((short) 45, (short) 3);
				return;
			}
		} else {
			Game.progress[Game.slot][1]++;
		}
		saveRecord(state);
		changeState((short) 13, (short) 3);
	}

	/**
	 * Mirror of advanceCursor. It uses the weight of the state being left, matching the weight
	 * counted when it was entered.
	 */
	private void retreatCursor() {
		short previous;
		if ((previous = Game.priorState()) >= 0) {
			Game.moveCount--;
			if (Game.stepWeight(state) > 0) {
				Game.scoredSteps--;
			}
			changeState(previous, (short) 3);
			Game.commit();
			return;
		}
		changeState((short) 13, (short) 3);
	}

	/**
	 * Handles the shared forward (17) and back (18) commands. Returns true when either was
	 * handled, so callers skip their own button layout that frame.
	 */
	private boolean handleNavigation() {
		if (Events.has(17)) {
			advanceCursor();
			return true;
		}
		if (Events.has(18)) {
			retreatCursor();
			return true;
		}
		return false;
	}

	/**
	 * Common entry for the mini-game states. Sub-step 0 opens the intro dialog on the next update,
	 * because forceUpdate is set.
	 */
	private void openLevel(int level) {
		GameCanvas.setSoftKeys(-1, 12);
		Sound.stop();
		Game.loadLevel(level);
		Game.resetRound();
		selectSubState((byte) 0);
		forceUpdate = true;
	}

	private void handleSelect() {
		// Back leaves the game. It returns to the stage menu (46) when the game was started from
		// there.
		if (Events.has(18)) {
			Game.stopRound();
			Sound.playMusic();
			if (Globals.stageMenuOpen) {
				changeState((short) 46, (short) 3);
				return;
			}
			retreatCursor();
			return;
		}
		switch (subState) {
		case 0:
			if (Events.has(29)) {
				// With more than one stage, a dialog is shown before play starts. A single-stage
				// game starts straight away.
				if (Game.round.stageCount > 1) {
					selectSubState((byte) 1);
					openDialog((byte) 2, 45);
					return;
				}
				selectSubState((byte) 2);
				Game.startRound();
				return;
			}
			// forceUpdate is cleared so the intro dialog is opened once, not again on every frame.
			forceUpdate = false;
			openDialog((byte) 1, Game.introDialog(Game.gameType));
			return;
		case 1:
			if (Events.has(29)) {
				selectSubState((byte) 2);
				Game.startRound();
				return;
			}
			break;
		case 2:
			if (!Game.isRunning()) {
				Game.extraOption = false;
				Game.endRound();
				// After the last stage the game is finished and the flow moves to state 51.
				if (((StagedRound) Game.round).stage == Game.round.stageCount - 1) {
					Game.finishGame();
					Game.stopRound();
					Sound.playMusic();
					changeState((short) 51, (short) 3);
					return;
				}
				if (Game.gameType == 6) {
					Game.nextStage();
					((StagedRound) Game.round).stage++;
					Game.resetRound();
					// For game type 6, the progress display starts at the sum of the values of the
					// stages already played. For example, after stages with values 3 and 5 the new
					// stage starts at 8.
					int total = 0;
					for (int i = 0; i < ((StagedRound) Game.round).stage; i++) {
						total += Game.stageValues[i];
					}
					Game.round.setProgress(total);
					selectSubState((byte) 1);
					openDialog((byte) 2, 45);
					return;
				}
				selectSubState((byte) 3);
				// Other games show a timed dialog between stages. Sub-step 3 waits for it to close
				// (event 29) before starting the next stage.
				pushEntry((byte) 3, 45, state, true, 1);
				return;
			}
			break;
		case 3:
			if (Events.has(29)) {
				Game.nextStage();
				((StagedRound) Game.round).stage++;
				Game.resetRound();
				selectSubState((byte) 1);
				openDialog((byte) 2, 45);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Two-choice screen kept in layer 1's value. Forward advances only when the value is 1 and
	 * otherwise returns to state 13, while the left and right keys toggle the value.
	 */
	private void handleOptions() {
		if (Events.has(17)) {
			if (SlotManager.values[SlotManager.findSlot((byte) 1)] == 1) {
				advanceCursor();
				return;
			}
			changeState((short) 13, (short) 3);
			return;
		}
		if (Events.has(18)) {
			retreatCursor();
			return;
		}
		if (Events.hasKey(0, -3)) {
			if (SlotManager.values[SlotManager.findSlot((byte) 1)] == 1) {
				SlotManager.setSlotValue((byte) 1, 0);
				return;
			}
		} else if (Events.hasKey(0, -4) && SlotManager.values[SlotManager.findSlot((byte) 1)] == 0) {
			SlotManager.setSlotValue((byte) 1, 1);
		}
	}

	/**
	 * Soft keys for the text input field. Confirm is hidden while the field is empty or invalid,
	 * and the right key becomes a delete command while the caret is past the start.
	 */
	private static void layoutButtons() {
		NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
		int leftLabel = 18;
		int leftCommand = 17;
		if (field.length == 0 || !field.isValid()) {
			leftLabel = -1;
			leftCommand = -1;
		}
		int rightLabel = 12;
		int rightCommand = 18;
		if (field.caret > 0) {
			rightLabel = 14;
			rightCommand = 11;
		}
		// Keys are only reassigned when a label changes, since this runs on every update of the
		// input screens.
		if (GameCanvas.softKeys.leftLabel != leftLabel || GameCanvas.softKeys.rightLabel != rightLabel) {
			GameCanvas.assignSoftKeys(leftLabel, leftCommand, rightLabel, rightCommand);
		}
	}

	private static void updateScreenSize() {
		// Runs its body only once, while screenHeight is still negative. On a 240-wide screen
		// shorter than 320 the soft key bar is moved up by the shortfall; for example, a height of
		// 300 moves it by -20.
		if (GameCanvas.screenHeight < 0 && canvas.getWidth() == 240 && (GameCanvas.screenHeight = canvas.getHeight()) < 320) {
			GameCanvas.softKeys.moveBy(0, GameCanvas.screenHeight - 320);
		}
	}

	/**
	 * Called when the application is shown again. Requests resource group 2 to be reloaded.
	 */
	public final void resume() {
		Globals.active = true;
		GameCanvas.shown = true;
		Resources.request(2);
	}

	public final void pause() {
		// Releasing resources in the middle of a load is skipped. In that case the pause leaves
		// the state and the resources as they are.
		if (!Resources.isLoading()) {
			leaveState();
			Resources.releaseAll();
			Globals.active = false;
			if (Resources.total > 0) {
				System.gc();
				try {
					Thread.sleep(30L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Resources.load(2);
			}
		}
	}

	/**
	 * Opens the in-game menu over the current screen as a nested context, with sound paused until
	 * handleLoadedSafe pops it.
	 */
	public final void enterMenu() {
		pushContext(4);
		Sound.pause();
		int slot = SlotManager.add((byte) 19, Resources.frameCount(19) - 1);
		GameCanvas.clearSoftKeys();
		GameCanvas.getText(slot, 0).setText(56);
		Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		Element backdrop = new PaintedRect(screen.x, screen.y, screen.width, screen.height, 0);
		int count;
		// Layer elements are designed for 240x320 and are centred on the real screen. For example,
		// a 320-wide screen shifts them right by 40.
		for (count = 0; count < GameCanvas.layers[slot].length && GameCanvas.layers[slot][count] != null; count++) {
			((Element) GameCanvas.layers[slot][count]).bounds.translate(screen.width - 240 >> 1, screen.height - 320 >> 1);
		}
		// The full-screen backdrop is placed after the existing elements in z order.
		backdrop.zOrder = (byte) count;
		GameCanvas.addElement(slot, backdrop);
		backdrop.activate();
	}

	public final void handleLoaded() {
		if (Events.has(22)) {
			goTo(Globals.resizeReturnState);
			updateScreenSize();
		}
	}

	/**
	 * Closes the menu opened by enterMenu. It drops the top layer and restores the saved context
	 * before sound resumes.
	 */
	public final void handleLoadedSafe() {
		SlotManager.trim(1);
		popContext();
		GameCanvas.relayout();
		Sound.resume();
	}

	public final void enterLoading() {
		updateScreenSize();
		GameCanvas.softKeys.setEnabled(false);
		SlotManager.initialize();
		Resources.init();
		try {
			// The record store holds a single record of 183 bytes. A new store is given a blank
			// serialized record so that record 1 exists for saveRecord.
			if ((RecordStoreHolder.store = RecordStore.openRecordStore("AMA_ACSS", true)).getNumRecords() < 1) {
				byte[] data;
				RecordStoreHolder.serialize(data = new byte[183]);
				RecordStoreHolder.store.addRecord(data, 0, 183);
			} else {
				try {
					// three slots of 61 bytes: name (8), progress (9 bytes, 2 shorts), 10 scores
					byte[] record = RecordStoreHolder.store.getRecord(1);
					int offset = 0;
					for (int slot = 0; slot < 3; slot++) {
						// A zero first byte marks an empty slot, which is skipped whole.
						if (record[offset] == 0) {
							offset += 61;
						} else {
							byte[] name = new byte[8];
							int length = 0;
							// Names are up to 8 bytes and end at the first zero byte. The padding
							// is skipped afterwards, so each slot still spans exactly 61 bytes.
							while (length < 8 && record[offset] != 0) {
								name[length++] = record[offset++];
							}
							Game.playerNames[slot] = new byte[length];
							System.arraycopy(name, 0, Game.playerNames[slot], 0, length);
							offset += 8 - length;
							int[] progress = Game.progress[slot];
							progress[0] = record[offset++];
							progress[1] = record[offset++];
							progress[2] = record[offset++];
							progress[3] = record[offset++];
							progress[4] = record[offset++];
							progress[5] = record[offset++];
							progress[6] = record[offset++];
							progress[7] = record[offset++];
							progress[8] = record[offset++];
							progress[9] = Bytes.readShort(record, offset);
							offset += 2;
							progress[10] = Bytes.readShort(record, offset);
							offset += 2;
							int[] scores = Game.scores[slot];
							for (int i = 0; i < 10; i++) {
								scores[i] = Bytes.readInt(record, offset, true);
								offset += 4;
							}
						}
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		Resources.request(2);
		Resources.prepare(returnState, (short) 2);
		SlotManager.add((byte) 10);
		SlotManager.markPending((byte) 10);
		SlotManager.setLocked(SlotManager.findSlot((byte) 10), true);
		// This timer posts event 27 every 100 ms. It paces the progress bar animation in
		// updateLoading.
		Timers.start(Globals.timerId = Timers.create(100, 27, true));
		loadDone = false;
		forceUpdate = true;
	}

	/**
	 * Drives the loading bar. The bar's frame only moves on a timer tick, so it advances at most
	 * one step every 100 ms.
	 */
	public final void updateLoading() {
		boolean ticked = false;
		if (Events.has(27)) {
			ticked = true;
		}
		if (!menuPrepared && loadDone) {
			Menu.prepare();
			menuPrepared = true;
		}
		if (Events.has(37)) {
			Timers.cancel(Globals.timerId);
			Globals.timerId = -1;
			leaveState();
			Resources.releaseAll();
			return;
		}
		short frame = SlotManager.getSlotValue((byte) 10);
		// For example, with 30 of 120 resources loaded the percentage is 25, and a bar with 11
		// frames shows frame 25 * 10 / 100 = 2.
		int percent = Resources.loaded * 100 / Resources.total;
		if (loadDone) {
			percent = 100;
		}
		int target;
		if ((target = percent * (Resources.frameCount(10) - 1) / 100) != frame) {
			if (!ticked) {
				Thread.yield();
				return;
			}
			SlotManager.setSlotValue((byte) 10, target);
		}
		GameCanvas.getText(SlotManager.findSlot((byte) 10), 0).setText(new StringBuffer().append(percent).append(" %").toString().getBytes());
		// Runs once when loading ends. The bar is pinned at 100 %, the repeating timer is replaced
		// by a one-shot 1000 ms timer, and event 37 then leaves the state.
		if (!loadDone && !Resources.isLoading()) {
			loadDone = true;
			Resources.load(2);
			Sound.play(0, (byte) 1);
			Timers.cancel(Globals.timerId);
			Timers.start(Globals.timerId = Timers.create(1000, 37, false));
		}
	}

	public final void openSettings() {
		SlotManager.add((byte) 31);
		GameCanvas.setSoftKeys(26, 19);
		GameCanvas.softKeys.setEnabled(true);
	}

	/**
	 * Forward turns sound on and back turns it off before continuing to state 9.
	 */
	public final void handleTimerTick() {
		if (Events.has(17) || Events.has(18)) {
			if (Events.has(17)) {
				Sound.enabled = 1;
			} else {
				Sound.enabled = 0;
			}
			GameCanvas.softKeys.setEnabled(false);
			changeState((short) 9, (short) 3);
		}
	}

	public final void showPause() {
		int slot = SlotManager.add((byte) 38);
		GameCanvas.clearSoftKeys();
		Timers.start(Globals.timerId = Timers.create(SlotManager.duration(slot, 0), 37, false));
	}

	public final void handlePauseKey() {
		if (Events.has(37)) {
			Timers.cancel(Globals.timerId);
			Globals.timerId = -1;
			changeState((short) 10, (short) 3);
		}
	}

	public final void showSplashTimer() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		SlotManager.add((byte) 32);
		Sound.playMusic();
		Timers.start(Globals.timerId = Timers.create(7000, 37, false));
	}

	public final void handleSplashEnd() {
		if (Events.has(37) || Events.has(0)) {
			Timers.cancel(Globals.timerId);
			Globals.timerId = -1;
			GameCanvas.softKeys.setEnabled(true);
			int start = Resources.groupStart(80);
			int end = Resources.groupEnd(80);
			// Entries of resource group 80 are preloaded while leaving the splash screen, whether
			// it was left by the timer or by a key.
			for (int i = 0; i < Resources.groupSize(80); i++) {
				Resources.preload(Resources.entry(start, end, i));
			}
			changeState((short) 11, (short) 3);
		}
	}

	public final void showStartMenu() {
		if (!GameCanvas.softKeys.enabled) {
			GameCanvas.softKeys.setEnabled(true);
		}
		SlotManager.add((byte) 18);
		Menu.build(0);
		// Soft keys are shown only once the menu's animation is over. handleStartMenu sets them
		// when event 46 ends it.
		if (!Menu.animating) {
			GameCanvas.setSoftKeys(22, -1);
			return;
		}
		GameCanvas.clearSoftKeys();
	}

	public final void handleStartMenu() {
		if (Events.has(46)) {
			Menu.animate();
			if (!Menu.animating) {
				GameCanvas.setSoftKeys(22, -1);
			}
		}
		if (Events.hasKey(0, -1)) {
			Menu.previous();
			return;
		}
		if (Events.hasKey(0, -2)) {
			Menu.next();
			return;
		}
		if (Events.has(17) && !Menu.animating) {
			switch (GameCanvas.getText(SlotManager.findSlot((byte) 11), Menu.selected).textId) {
			case 4:
				if (Game.hasSaves()) {
					changeState((short) 15, (short) 3);
					return;
				}
				Game.startSlot(0);
				changeState((short) 13, (short) 3);
				return;
			case 5:
				Sound.stop();
				changeState((short) 7, (short) 3);
				return;
			case 6:
				openMenu(Sound.enabled == 0 ? 2 : 3);
				setDefaultButtons();
				return;
			case 7:
				changeState((short) 62, (short) 3);
				return;
			case 8:
				changeState((short) 63, (short) 3);
				return;
			case 9:
				openMenu(10);
				setDefaultButtons();
				break;
			default:
				break;
			}
			return;
		}
		// Dialog results arrive as event 29, with the pressed command in dialogKey. Only
		// confirmation (17) acts: dialog 10 quits, and dialogs 2 and 3 switch sound on or off.
		if (Events.has(29) && Globals.dialogKey == 17) {
			if (Globals.dialogId == 10) {
				CMIDlet.runState = 2;
				return;
			}
			if (Globals.dialogId == 2) {
				Sound.enabled = 1;
				Sound.playMusic();
				return;
			}
			if (Globals.dialogId == 3) {
				Sound.enabled = 0;
				Sound.stop();
			}
		}
	}

	public final void showAccount() {
		SlotManager.add((byte) 18);
		int slot;
		GameCanvas.getText(slot = SlotManager.add((byte) 37), 0).setText(54);
		GameCanvas.getText(slot, 1).setText(7);
		GameCanvas.setSoftKeys(-1, 12);
	}

	public final void handleAccount() {
		if (Events.has(18)) {
			changeState((short) 11, (short) 3);
		}
	}

	public final void showAccountB() {
		SlotManager.add((byte) 18);
		int slot;
		GameCanvas.getText(slot = SlotManager.add((byte) 37), 0).setText(55);
		GameCanvas.getText(slot, 1).setText(8);
		GameCanvas.setSoftKeys(-1, 12);
	}

	public final void handleAccountB() {
		if (Events.has(18)) {
			changeState((short) 11, (short) 3);
		}
	}

	public final void showOptionsMenu() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		Menu.build(1);
		if (!Game.hasSaves()) {
			Menu.setEnabled(1, false);
		}
		GameCanvas.setSoftKeys(22, 12);
	}

	public final void handleOptionsMenu() {
		if (Events.hasKey(0, -1)) {
			Menu.previous();
			return;
		}
		if (Events.hasKey(0, -2)) {
			Menu.next();
			return;
		}
		if (Events.has(17)) {
			switch (Menu.selected) {
			case 0:
				if (Game.canChoose()) {
					Globals.levelMenuMode = 0;
					break;
				}
				// Mode 2 makes the level menu open a dialog at once instead of waiting for a
				// selection; see showMainMenu.
				Globals.levelMenuMode = 2;
				break;
			case 1:
				Globals.levelMenuMode = 1;
				break;
			default:
				break;
			}
			changeState((short) 12, (short) 3);
			return;
		}
		if (Events.has(18)) {
			Menu.positions[Menu.current] = 0;
			changeState((short) 11, (short) 3);
		}
	}

	public final void showMainMenu() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		Menu.build(2);
		if (Globals.levelMenuMode < 0) {
			Globals.levelMenuMode = 1;
		}
		selectSubState(Globals.levelMenuMode);
		if (!Menu.isEnabled(Menu.positions[Menu.current])) {
			Menu.selectFirstEnabled();
		}
		if (Globals.levelMenuMode == 2) {
			// A 1 ms timer makes handleMainMenu open dialog 27 on the next tick, after the menu
			// has been drawn.
			Timers.start(Globals.timerId = Timers.create(1, 37, false));
			GameCanvas.clearSoftKeys();
			return;
		}
		GameCanvas.setSoftKeys(22, 12);
	}

	public final void handleMainMenu() {
		if (Events.has(37)) {
			Timers.cancel(Globals.timerId);
			Globals.timerId = -1;
			openDialog((byte) 0, 27);
			return;
		}
		if (Events.hasKey(0, -1)) {
			Menu.previous();
		} else if (Events.hasKey(0, -2)) {
			Menu.next();
		} else if (Events.has(17)) {
			switch (subState) {
			case 0:
				Game.startSlot(Menu.selected);
				changeState((short) 13, (short) 3);
				break;
			case 1:
				Game.resetSlot(Menu.selected);
				Menu.positions[3] = 0;
				changeState((short) 45, (short) 3);
				break;
			case 2:
				openMenu(28);
				setDefaultButtons();
				break;
			default:
				break;
			}
		} else if (Events.has(18)) {
			changeState((short) 15, (short) 3);
		}
		// Dialog 28 confirmed: the chosen slot is cleared and restarted. Any other closed dialog
		// only restores this menu's soft keys.
		if (Events.has(29)) {
			if (Globals.dialogId == 28) {
				if (Globals.dialogKey == 17) {
					Game.clearSlot(Menu.selected);
					Game.startSlot(Menu.selected);
					changeState((short) 13, (short) 3);
					return;
				}
			} else {
				GameCanvas.setSoftKeys(22, 12);
			}
		}
	}

	public final void showDifficulty() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		Menu.build(3);
		if (Game.isFinished(Game.slot)) {
			Menu.setEnabled(0, false);
			Menu.focus(1);
		}
		if (!Game.canContinue(Game.slot)) {
			Menu.setEnabled(1, false);
			Menu.focus(0);
		}
		GameCanvas.setSoftKeys(22, 12);
	}

	public final void handleDifficulty() {
		if (Events.hasKey(0, -1)) {
			Menu.previous();
			return;
		}
		if (Events.hasKey(0, -2)) {
			Menu.next();
			return;
		}
		if (Events.has(17)) {
			switch (Menu.selected) {
			case 0:
				changeState((short) 13, (short) 3);
				return;
			case 1:
				Menu.positions[4] = 0;
				changeState((short) 46, (short) 3);
				break;
			default:
				break;
			}
			return;
		}
		if (Events.has(18)) {
			if (Game.hasSaves()) {
				// Going back reopens the slot menu in a mode that matches whether this slot is
				// used, with the cursor on it.
				if (Game.isSlotUsed(Game.slot)) {
					Globals.levelMenuMode = 1;
				} else {
					Globals.levelMenuMode = 0;
				}
				Menu.positions[2] = Game.slot;
				changeState((short) 12, (short) 3);
				return;
			}
			changeState((short) 11, (short) 3);
		}
	}

	public final void showGridSetup() {
		Globals.stageMenuOpen = true;
		SlotManager.add((byte) 18);
		Menu.build(4);
		for (int i = 0; i < 10; i++) {
			if (!Game.isStageUnlocked(Game.slot, i)) {
				Menu.setEnabled(i, false);
			}
		}
		// If the remembered position points at a locked stage, the cursor moves to the first
		// unlocked one.
		if (!Menu.isEnabled(Menu.positions[Menu.current])) {
			Menu.selectFirstEnabled();
		}
		GameCanvas.setSoftKeys(22, 12);
	}

	public final void handleGridSetup() {
		if (Events.hasKey(0, -1)) {
			Menu.previous();
			return;
		}
		if (Events.hasKey(0, -2)) {
			Menu.next();
			return;
		}
		if (Events.has(17)) {
			changeState(Game.stateForStage(Menu.selected), (short) 3);
			return;
		}
		if (Events.has(18)) {
			Menu.positions[Menu.current] = 0;
			changeState((short) 45, (short) 3);
		}
	}

	public final void exitGridSetup() {
		Globals.stageMenuOpen = false;
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		Menu.build(5);
		GameCanvas.clearSoftKeys();
	}

	public final void handleExitGrid() {
		// Key event 45 with code 0 scrolls the hint text, and with code 1 leaves the screen.
		// Leaving resets counters, input and all timers before picking where to go.
		if (Events.hasKey(45, 0)) {
			Menu.scrollHint();
			return;
		}
		if (Events.hasKey(45, 1)) {
			Game.moveCount = 0;
			Game.scoredSteps = 0;
			GameCanvas.resetInput();
			Timers.cancelAll();
			if (Game.isFinished(Game.slot)) {
				changeState((short) 45, (short) 3);
				return;
			}
			short next;
			if ((next = Game.restartState()) >= 0) {
				changeState(next, (short) 3);
			}
			Game.commit();
		}
	}

	public final void resetSession() {
		if (!SlotManager.containsId(18)) {
			SlotManager.add((byte) 18);
		}
		GameCanvas.setSoftKeys(18, 12);
		Game.setTitle(61);
		Game.showMessage(0, 58);
		Game.setUnit(0);
	}

	public final void handleResetBack() {
		handleNavigation();
	}

	public final void showResetHint() {
		Game.clearInput();
	}

	public final void showNewLevel() {
		GameCanvas.setSoftKeys(18, 12);
		Game.setBanner(0, -1);
		Game.showPanel(1, 1, 70);
	}

	public final void handleNewLevelBack() {
		handleNavigation();
	}

	public final void showRetry() {
		GameCanvas.setSoftKeys(18, 12);
		Game.setTitle(61);
		Game.showMessage(1, 59);
	}

	public final void handleRetryBack() {
		handleNavigation();
	}

	public final void exitRetry() {
		Game.clearInput();
	}

	public final void showWin() {
		GameCanvas.setSoftKeys(18, 12);
		Game.setTitle(61);
		Game.showMessage(0, 60);
		SlotManager.add((byte) 2, 0, 0);
	}

	public final void handleWinBack() {
		handleNavigation();
	}

	public final void handleWinUpdate() {
		SlotManager.removeSlot((byte) 2);
	}

	public final void handleBackKey() {
		// Coming back from state 22 resumes at sub-step 6. Any other entry starts over at sub-step
		// 0.
		if (previousState == 22) {
			selectSubState((byte) 6);
			return;
		}
		selectSubState((byte) 0);
	}

	/**
	 * Sequence of the cell-choosing game: prompt, a 500 ms reveal, shuffle, then cells shown one
	 * per 100 ms tick, then free cursor movement over a columns x rows grid, confirmation, and
	 * finally the answer.
	 */
	public final void handleLevelSelect() {
		switch (subState) {
		case 0:
			if (Events.has(17)) {
				selectSubState((byte) 1);
				Game.showMessage(1, 62);
				Timers.start(Globals.timerId = Timers.create(500, 37, false));
				return;
			}
			if (Events.has(18)) {
				retreatCursor();
				return;
			}
			break;
		case 1:
			if (Events.has(37)) {
				Timers.cancel(Globals.timerId);
				Globals.timerId = -1;
				Game.revealBoard();
				SlotManager.add((byte) 3);
				selectSubState((byte) 2);
				return;
			}
			break;
		case 2:
			if (Events.has(37)) {
				Game.shuffleBoard();
				selectSubState((byte) 3);
				Game.resetGrid();
				for (int i = 0; i < 6; i++) {
					GameCanvas.findObject((byte) 3, i).setVisible(false);
				}
				Timers.start(Globals.timerId = Timers.create(100, 37, false));
				Game.cell = 0;
				return;
			}
			break;
		case 3:
			if (Events.has(37)) {
				// All six cells are shown once cell reaches 6, which hands control to the cursor
				// step.
				if (Game.cell == 6) {
					Game.cell = 0;
					selectSubState((byte) 4);
					return;
				}
				Timers.start(Globals.timerId = Timers.create(100, 37, false));
				GameCanvas.findObject((byte) 3, Game.cell).setVisible(true);
				Game.cell++;
				return;
			}
			break;
		case 4:
			if (Events.has(17)) {
				selectSubState((byte) 5);
				SlotManager.setLocked(SlotManager.findSlot((byte) 4), false);
				return;
			}
			if (Events.has(18)) {
				Game.resetCells();
				selectSubState((byte) 0);
				return;
			}
			if (Events.hasKey(0, -3)) {
				// Moves within the grid without wrapping. For example, with 3 columns cell 3 is in
				// column 0, so left does nothing there.
				if (Game.cell % Game.columns > 0) {
					Game.selectCell(Game.cell - 1);
					return;
				}
				break;
			}
			if (Events.hasKey(0, -4)) {
				if (Game.cell % Game.columns < Game.columns - 1) {
					Game.selectCell(Game.cell + 1);
					return;
				}
				break;
			}
			if (Events.hasKey(0, -1)) {
				if (Game.cell >= Game.columns) {
					Game.selectCell(Game.cell - Game.columns);
					return;
				}
				break;
			}
			if (Events.hasKey(0, -2) && Game.cell / Game.columns < Game.rows - 1) {
				Game.selectCell(Game.cell + Game.columns);
				return;
			}
			break;
		case 5:
			if (Events.has(16)) {
				Game.resetCells();
				selectSubState((byte) 6);
				return;
			}
			break;
		case 6:
			if (Events.has(17)) {
				Game.answers[2] = Game.cell;
				advanceCursor();
				return;
			}
			if (Events.has(18)) {
				Game.shuffleBoard();
				Game.revealBoard();
				selectSubState((byte) 4);
			}
			break;
		default:
			break;
		}
	}

	public final void handleLevelSelectB() {
		GameCanvas.setSoftKeys(18, 12);
		Game.setTitle(Game.levelTitle());
		Game.showMessage(1, 63);
	}

	public final void handleLevelSelectBack() {
		handleNavigation();
	}

	public final void showOptionsB() {
		if (!SlotManager.containsId(18)) {
			SlotManager.add((byte) 18);
		}
		Game.resetFields();
		Game.showMessage(0, 71);
		Game.setInputMode(1);
		Game.setInputType(0);
		if (Game.playerName != null) {
			((NumberField) GameCanvas.findObject((byte) 29, 0)).setBytes(Game.playerName);
		}
		layoutButtons();
	}

	/**
	 * The name is copied only on forward. Back, or leaving any other way, keeps the previously
	 * stored name.
	 */
	public final void handleOptionsB() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (Events.has(17)) {
			Game.playerName = TextUtil.copy(((NumberField) GameCanvas.findObject((byte) 29, 0)).getBytes());
		}
	}

	public final void showNumbers() {
		Game.resetFields();
		Game.showMessage(0, 72);
		Game.setInputMode(0);
		Game.setInputType(1);
		GameCanvas.getText(SlotManager.findSlot((byte) 29), 0).setText(85);
		NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
		// This field accepts up to 16 characters, with a value limit of 99.
		field.maxLength = 16;
		field.maxValue = 99;
		if (Game.answers[3] != 0) {
			field.setBytes(TextUtil.format(Game.answers[3], 0));
		}
		layoutButtons();
	}

	public final void handleNumbers() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (Events.has(17)) {
			NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
			Game.answers[3] = field.getValue();
		}
	}

	public final void showNumbersB() {
		GameCanvas.setSoftKeys(18, 12);
		Game.resetFields();
		Game.showMessage(0, 73);
		Game.setInputMode(0);
		Game.setInputType(2);
		GameCanvas.getText(SlotManager.findSlot((byte) 29), 0).setText(Game.describeChoice(Game.answers[4]));
	}

	public final void handleNumbersB() {
		if (!handleNavigation()) {
			if (Events.hasKey(0, -3)) {
				GameCanvas.getText(SlotManager.findSlot((byte) 29), 0).setText(Game.describeChoice(Game.previousChoice()));
				return;
			}
			if (Events.hasKey(0, -4)) {
				GameCanvas.getText(SlotManager.findSlot((byte) 29), 0).setText(Game.describeChoice(Game.nextChoice()));
			}
		}
	}

	private static ListElement buildButton(int[] items) {
		int slot;
		Rect bounds = GameCanvas.getElement(slot = SlotManager.findSlot((byte) 36), 0).bounds;
		ListElement list = new ListElement(bounds, items, (byte) 3, 1, true);
		list.highlightColor = 0xff00ff;
		int prevIcon = Resources.entry(76, 0, 0);
		int nextIcon = Resources.entry(76, 1, 0);
		list.prevIcon = prevIcon;
		list.nextIcon = nextIcon;
		list.spacing = 9;
		// Padding grows by the wider of the two arrow icons so that list text never runs under
		// them.
		list.padding += Math.max(Resources.textWidth(prevIcon), Resources.textWidth(nextIcon));
		list.marker = Resources.entry(76, 2, 0);
		Tile up = GameCanvas.getSprite(slot, 196642);
		Tile down = GameCanvas.getSprite(slot, 262178);
		list.upArrow = up;
		list.downArrow = down;
		list.layout();
		return list;
	}

	public final void showItemPick() {
		GameCanvas.setSoftKeys(22, 12);
		Game.resetList();
		Game.resetFields();
		Game.showMessage(3, 74);
		GameCanvas.insertElement(SlotManager.findSlot((byte) 36), buildButton(Game.listItems()), true);
		GameCanvas.getText(SlotManager.findSlot((byte) 36), 0).setAlign((byte) 1);
		Game.setInputMode(1);
	}

	public final void handleItemPick() {
		handleNavigation();
	}

	public final void exitItemPick() {
		ListElement list = (ListElement) GameCanvas.getObject(SlotManager.findSlot((byte) 36), 7);
		Game.answers[5] = list.selection;
		// The list is taken out of layer 36 and disposed on exit; showItemPick builds a new one
		// each time the screen is entered.
		list.setBounds(list.bounds);
		GameCanvas.releaseElement(list);
		list.dispose();
	}

	public final void showItemPickB() {
		Game.resetList();
		GameCanvas.setSoftKeys(22, 12);
		Game.resetFields();
		Game.showMessage(3, 75);
		GameCanvas.insertElement(SlotManager.findSlot((byte) 36), buildButton(Game.otherListItems()), true);
		GameCanvas.getText(SlotManager.findSlot((byte) 36), 0).setAlign((byte) 1);
		Game.setInputMode(0);
	}

	public final void handleItemPickB() {
		handleNavigation();
	}

	public final void exitItemPickB() {
		ListElement list = (ListElement) GameCanvas.getObject(SlotManager.findSlot((byte) 36), 7);
		Game.answers[6] = list.selection;
		list.setBounds(list.bounds);
		GameCanvas.releaseElement(list);
		list.dispose();
	}

	public final void showItemPickC() {
		Game.resetFields();
		Game.showMessage(0, 76);
		Game.setInputMode(1);
		Game.setInputType(0);
		if (Game.secondName != null) {
			((NumberField) GameCanvas.findObject((byte) 29, 0)).setBytes(Game.secondName);
		}
		layoutButtons();
	}

	public final void handleItemPickC() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (Events.has(17)) {
			Game.secondName = TextUtil.copy(((NumberField) GameCanvas.findObject((byte) 29, 0)).getBytes());
		}
	}

	public final void showGridPick() {
		Game.resetList();
		GameCanvas.setSoftKeys(22, 12);
		Game.resetFields();
		Game.showMessage(0, 77);
		GameCanvas.getText(SlotManager.findSlot((byte) 36), 0).setAlign((byte) 1);
		Game.setInputMode(1);
		Game.prepareGrid();
		Game.moveCell(0);
	}

	public final void handleGridPick() {
		if (!handleNavigation()) {
			if (Events.hasKey(0, -3)) {
				if (Game.cell % Game.columns > 0) {
					Game.moveCell(Game.cell - 1);
					return;
				}
			} else if (Events.hasKey(0, -4)) {
				if (Game.cell % Game.columns < Game.columns - 1) {
					Game.moveCell(Game.cell + 1);
					return;
				}
			} else if (Events.hasKey(0, -1)) {
				if (Game.cell >= Game.columns) {
					Game.moveCell(Game.cell - Game.columns);
					return;
				}
			} else if (Events.hasKey(0, -2) && Game.cell / Game.columns < Game.rows - 1) {
				Game.moveCell(Game.cell + Game.columns);
			}
		}
	}

	public final void exitGridPick() {
		Game.releaseGrid();
	}

	public final void showHint() {
		Game.resetFields();
		Game.showMessage(0, 78);
		Game.setInputMode(0);
		Game.setInputType(1);
		GameCanvas.getText(SlotManager.findSlot((byte) 29), 0).setText(86);
		NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
		field.maxLength = 1;
		field.maxValue = 99;
		if (Game.answers[8] > 0) {
			field.setBytes(TextUtil.format(Game.answers[8], 0));
		}
		layoutButtons();
	}

	public final void handleHint() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (Events.has(17)) {
			NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
			Game.answers[8] = field.getValue();
		}
	}

	public final void showTimer() {
		Game.resetFields();
		Game.showMessage(0, 79);
		Game.setInputMode(0);
		Game.setInputType(3);
		NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
		field.maxLength = 25;
		field.maxValue = 2500;
		if (Game.answers[9] > 0) {
			field.setBytes(TextUtil.format(Game.answers[9], field.getMax()));
		}
		layoutButtons();
	}

	public final void handleTimer() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (Events.has(17)) {
			NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
			Game.answers[9] = field.getValue();
		}
	}

	public final void showBoardSize() {
		Game.resetFields();
		Game.showMessage(0, 80);
		Game.setInputMode(2);
		Game.setInputType(1);
		GameCanvas.getText(SlotManager.findSlot((byte) 29), 0).setText(87);
		NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
		field.maxLength = 1;
		// The limit of this count is the answer given on the earlier numbers screen (answers[3]).
		field.maxValue = Game.answers[3];
		if (Game.answers[10] > 0) {
			field.setBytes(TextUtil.format(Game.convertCount(Game.answers[10]), 0));
		}
		layoutButtons();
	}

	public final void handleBoardSize() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (Events.has(17)) {
			NumberField field = (NumberField) GameCanvas.findObject((byte) 29, 0);
			Game.answers[10] = Game.convertCount(field.getValue());
		}
	}

	public final void showEnd() {
		Game.resetList();
		Game.resetTotals();
		Game.clearInput();
		Game.resetFields();
		if (previousState == 33) {
			selectSubState((byte) 1);
			return;
		}
		selectSubState((byte) 0);
	}

	public final void handleEndSelect() {
		switch (subState) {
		case 0:
			if (Events.has(17)) {
				selectSubState((byte) 1);
				return;
			}
			if (Events.has(18)) {
				retreatCursor();
				return;
			}
			break;
		case 1:
			if (Events.has(17)) {
				advanceCursor();
				return;
			}
			if (Events.has(18)) {
				selectSubState((byte) 0);
			}
			break;
		default:
			break;
		}
	}

	public final void clearOverlays() {
		if (SlotManager.containsId(30)) {
			SlotManager.removeSlot((byte) 30);
		}
		if (SlotManager.containsId(28)) {
			SlotManager.removeSlot((byte) 28);
		}
	}

	public final void showRemainder() {
		GameCanvas.setSoftKeys(18, 12);
		Game.resetFields();
		if (previousState == 57) {
			selectSubState((byte) 1);
			return;
		}
		selectSubState((byte) 0);
	}

	public final void handleRemainder() {
		switch (subState) {
		case 0:
			if (Events.has(17)) {
				selectSubState((byte) 1);
				return;
			}
			if (Events.has(18)) {
				retreatCursor();
				return;
			}
			break;
		case 1:
			if (Events.has(17)) {
				Game.resetTotals();
				advanceCursor();
				return;
			}
			if (Events.has(18)) {
				selectSubState((byte) 0);
			}
			break;
		default:
			break;
		}
	}

	public final void showCountBack() {
		GameCanvas.setSoftKeys(18, 12);
		Game.resetTotals();
		Game.resetFields();
		Game.showMessage(1, 84);
	}

	public final void handleCountBack() {
		handleNavigation();
	}

	public final void showProgress() {
		SlotManager.add((byte) 18);
		int frames = Game.progressFrames();
		SlotManager.add((byte) 7, frames << 1, frames << 1);
		GameCanvas.clearSoftKeys();
		Timers.start(Globals.timerId = Timers.create(500, 37, false));
	}

	public final void handleProgress() {
		if (Events.has(37)) {
			Timers.cancel(Globals.timerId);
			Globals.timerId = -1;
			openDialog((byte) 4, 47);
		}
		if (Events.has(29)) {
			if (Globals.stageMenuOpen) {
				changeState((short) 46, (short) 3);
				return;
			}
			advanceCursor();
		}
	}

	public final void showEnter() {
		if (!SlotManager.containsId(18)) {
			SlotManager.add((byte) 18);
		}
		GameCanvas.setSoftKeys(18, 12);
		if (previousState == 13) {
			selectSubState((byte) 0);
			return;
		}
		selectSubState((byte) 4);
	}

	public final void handleEnter() {
		if (Events.has(37)) {
			Game.advanceAnimation();
			return;
		}
		if (Events.has(17)) {
			if (subState == 4) {
				advanceCursor();
				return;
			}
			Game.scoredSteps++;
			selectSubState((byte) (subState + 1));
			return;
		}
		if (Events.has(18)) {
			if (subState == 0) {
				retreatCursor();
				return;
			}
			Game.scoredSteps--;
			selectSubState((byte) (subState - 1));
		}
	}

	public final void exitEnter() {
		SlotManager.removeSlot((byte) 16);
	}

	public final void showScore() {
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareResults();
		selectSubState((byte) 0);
	}

	public final void handleScore() {
		if (Events.has(17)) {
			switch (subState) {
			case 0:
				SlotManager.removeSlot((byte) 17);
				selectSubState((byte) 1);
				return;
			case 1:
				advanceCursor();
				break;
			default:
				break;
			}
			return;
		}
		if (Events.has(18)) {
			switch (subState) {
			case 0:
				retreatCursor();
				return;
			case 1:
				selectSubState((byte) 0);
				break;
			default:
				break;
			}
		}
	}

	public final void exitScore() {
		if (SlotManager.containsId(17)) {
			SlotManager.removeSlot((byte) 17);
		}
	}

	public final void showStage() {
		if (!SlotManager.containsId(18)) {
			SlotManager.add((byte) 18);
		}
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareResults();
		Game.showMessage(1, 146);
	}

	public final void handleStage() {
		handleNavigation();
		if (Events.has(17)) {
			GameCanvas.resetInput();
		}
	}

	public final void showCharge() {
		GameCanvas.setSoftKeys(18, 12);
		SlotManager.add((byte) 18);
		Game.prepareResults();
		Game.showMessage(1, Game.hintText());
	}

	public final void handleCharge() {
		handleNavigation();
	}

	public final void showDone() {
		GameCanvas.setSoftKeys(18, 12);
		Game.loadStats();
		SlotManager.add((byte) 18);
		Game.prepareResults();
		Game.showMessage(1, Game.summaryText(Game.gameType));
	}

	public final void handleDone() {
		handleNavigation();
	}

	public final void showSummary() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareResults();
		Game.showMessage(1, Game.summaryMessage());
	}

	public final void handleSummary() {
		handleNavigation();
	}

	public final void showOperator() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(22, 12);
		Game.prepareResults();
		Game.showMessage(0, Game.operatorMessage());
		SlotManager.add((byte) 1, 1);
	}

	public final void handleOperator() {
		handleOptions();
	}

	public final void startGameZero() {
		openLevel(0);
	}

	public final void playGameZero() {
		handleSelect();
	}

	public final void startGameOne() {
		openLevel(1);
	}

	public final void playGameOne() {
		handleSelect();
	}

	public final void startGameTwo() {
		openLevel(2);
	}

	public final void playGameTwo() {
		handleSelect();
	}

	public final void showBriefing() {
		SlotManager.add((byte) 18);
		Game.prepareBriefing();
		Game.showMessage(1, 43);
		GameCanvas.setSoftKeys(18, 12);
	}

	public final void handleBriefing() {
		handleNavigation();
	}

	public final void showBriefingHint() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareBriefing();
		Game.showMessage(1, Game.hintText());
	}

	public final void handleBriefingHint() {
		handleNavigation();
	}

	public final void showBriefingStats() {
		Game.loadStats();
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareBriefing();
		Game.showMessage(1, Game.summaryText(Game.gameType));
	}

	public final void handleBriefingStats() {
		handleNavigation();
	}

	public final void showBriefingSummary() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareBriefing();
		Game.showMessage(1, Game.summaryMessage());
	}

	public final void handleBriefingSummary() {
		handleNavigation();
	}

	public final void showBriefingExtra() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareBriefing();
		Game.showMessage(1, Game.extraMessage());
	}

	public final void handleBriefingExtra() {
		handleNavigation();
	}

	public final void showBriefingOperator() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(22, 12);
		Game.prepareBriefing();
		Game.showMessage(0, Game.operatorMessage());
		SlotManager.add((byte) 1, 1);
	}

	public final void handleBriefingOperator() {
		handleOptions();
	}

	public final void startGameThree() {
		openLevel(3);
	}

	public final void playGameThree() {
		handleSelect();
	}

	public final void showFirstBanner() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.setBanner(3, 208);
		Game.showMessage(1, 44);
	}

	public final void handleFirstBanner() {
		handleNavigation();
	}

	public final void startGameSix() {
		openLevel(6);
	}

	public final void playGameSix() {
		handleSelect();
	}

	public final void showSecondBanner() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.setBanner(3, 207);
		Game.showMessage(1, 235);
	}

	public final void handleSecondBanner() {
		handleNavigation();
	}

	public final void showThirdBanner() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.setBanner(3, 206);
		Game.showMessage(1, 344);
	}

	public final void handleThirdBanner() {
		handleNavigation();
	}

	public final void startGameNine() {
		openLevel(9);
	}

	public final void playGameNine() {
		handleSelect();
	}

	public final void startGameFour() {
		openLevel(4);
	}

	public final void playGameFour() {
		handleSelect();
	}

	public final void startGameFive() {
		openLevel(5);
	}

	public final void playGameFive() {
		handleSelect();
	}

	public final void startGameEight() {
		openLevel(8);
	}

	public final void playGameEight() {
		handleSelect();
	}

	public final void showFourthBanner() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.setBanner(3, 205);
		Game.showMessage(1, 243);
	}

	public final void handleFourthBanner() {
		handleNavigation();
	}

	public final void startGameSeven() {
		openLevel(7);
	}

	public final void playGameSeven() {
		handleSelect();
	}

	public final void showClosing() {
		SlotManager.add((byte) 18);
		GameCanvas.setSoftKeys(18, 12);
		Game.prepareBriefing();
		Game.showMessage(1, 346);
	}

	public final void handleClosing() {
		handleNavigation();
	}

	public final void showPlay() {
		GameCanvas.setSoftKeys(-1, -1);
		SlotManager.add((byte) 117);
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 114);
		SlotManager.add((byte) 116);
		// The board frame shown depends on the current step: boardBase + step * boardStride + 1.
		SlotManager.moveSlot((byte) 116, Globals.boardBase + Game.step() * Globals.boardStride + 1, 0, true);
	}

	public final void handlePlay() {
		// At the end of the board animation, a 1000 ms timer posts event 27 to advance on steps
		// before the last one. On the last step, layer 115 plays first and its end (key event
		// 16/115) advances instead.
		if (Events.hasKey(16, 116)) {
			if (Game.step() < Game.stepsIn(2) - 1) {
				Timers.start(Globals.timerId = Timers.create(1000, 27, false));
			} else {
				SlotManager.trim(1);
				SlotManager.add((byte) 115);
			}
		}
		if (Events.hasKey(16, 115)) {
			advanceCursor();
		}
		if (Events.has(27)) {
			advanceCursor();
		}
	}

	public final void showBoard() {
		Sound.stop();
		Globals.cursor = 0;
		Globals.topRow = 0;
		for (int i = 0; i < Globals.skipped.length; i++) {
			Globals.skipped[i] = false;
		}
		GameCanvas.setSoftKeys(18, 12);
		SlotManager.add((byte) 118, 0, 13);
		SlotManager.add((byte) 119);
	}

	/**
	 * Checklist of Globals.skipped rows, shown two at a time. topRow is the upper visible row and
	 * cursor is always topRow or topRow + 1.
	 */
	public final void handleBoard() {
		int slot = SlotManager.findSlot((byte) 119);
		if (Events.has(18)) {
			Sound.playMusic();
			retreatCursor();
			return;
		}
		if (Events.has(17)) {
			// The size of 11 must be at least skipped.length. The indices of rows left unchecked
			// become the queue that advanceCursor replays.
			int[] unchecked = new int[11];
			int count = 0;
			for (int i = 0; i < Globals.skipped.length; i++) {
				if (!Globals.skipped[i]) {
					unchecked[count++] = i;
				}
			}
			Sound.playMusic();
			if (count == 0) {
				Game.queue = null;
				advanceCursor();
				return;
			}
			Game.queue = new int[count];
			System.arraycopy(unchecked, 0, Game.queue, 0, count);
			Game.queueIndex = 0;
			advanceCursor();
			return;
		}
		boolean changed = false;
		if (Events.hasKey(0, -1) && Globals.cursor > 0) {
			// Moving up within the window only swaps the highlight to the upper row. At the top of
			// the window the window scrolls instead.
			if (Globals.cursor != Globals.topRow) {
				GameCanvas.getTagged(slot, 131150, 0).setVisible(true);
				GameCanvas.getTagged(slot, 131150, 1).setVisible(false);
				GameCanvas.getTagged(slot, 16842786, 0).setVisible(true);
				GameCanvas.getTagged(slot, 16908322, 0).setVisible(true);
				GameCanvas.getTagged(slot, 16842786, 1).setVisible(false);
				GameCanvas.getTagged(slot, 16908322, 1).setVisible(false);
			} else {
				Globals.topRow--;
			}
			Globals.cursor--;
			changed = true;
		}
		if (Events.hasKey(0, -2) && Globals.cursor < Globals.skipped.length - 1) {
			if (Globals.cursor == Globals.topRow) {
				GameCanvas.getTagged(slot, 131150, 0).setVisible(false);
				GameCanvas.getTagged(slot, 131150, 1).setVisible(true);
				GameCanvas.getTagged(slot, 16842786, 0).setVisible(false);
				GameCanvas.getTagged(slot, 16908322, 0).setVisible(false);
				GameCanvas.getTagged(slot, 16842786, 1).setVisible(true);
				GameCanvas.getTagged(slot, 16908322, 1).setVisible(true);
			} else {
				Globals.topRow++;
			}
			Globals.cursor++;
			changed = true;
		}
		if (changed) {
			if (Globals.cursor > 0) {
				GameCanvas.getTagged(slot, 196642, 0).setVisible(true);
			} else {
				GameCanvas.getTagged(slot, 196642, 0).setVisible(false);
			}
			if (Globals.cursor < Globals.skipped.length - 1) {
				GameCanvas.getTagged(slot, 262178, 0).setVisible(true);
			} else {
				GameCanvas.getTagged(slot, 262178, 0).setVisible(false);
			}
			GameCanvas.getText(slot, 0).setText(Globals.rowLabels[Globals.topRow]);
			GameCanvas.getText(slot, 0).setAlign((byte) 0);
			GameCanvas.getText(slot, 1).setText(Globals.rowLabels[Globals.topRow + 1]);
			GameCanvas.getText(slot, 1).setAlign((byte) 0);
			GameCanvas.getText(slot, 2).setText(Globals.rowTitles[Globals.cursor]);
			GameCanvas.getText(slot, 2).setAlign((byte) 1);
			((Tile) GameCanvas.findObject((byte) 119, 0)).setTileIndex(Globals.skipped[Globals.topRow] ? 65746 : 16842962, false);
			((Tile) GameCanvas.findObject((byte) 119, 1)).setTileIndex(Globals.skipped[Globals.topRow + 1] ? 65746 : 16842962, false);
			GameCanvas.getTagged(slot, 65747, 0).setVisible(Globals.skipped[Globals.topRow]);
			GameCanvas.getTagged(slot, 65747, 1).setVisible(Globals.skipped[Globals.topRow + 1]);
		}
		// Layer 118's check or uncheck animation starts only once the previous run has reached
		// frame 13. A toggle made earlier waits in pendingAnimation.
		if (SlotManager.getSlotValue((byte) 118) >= 13 && Globals.pendingAnimation != -1) {
			SlotManager.add((byte) 118, (byte) 118, Globals.pendingAnimation, 13);
			if (Globals.pendingAnimation == 4) {
				Sound.playEffect(1, (byte) 0, 100, 1);
			}
			Globals.pendingAnimation = -1;
		}
		if (Events.hasKey(0, -3) || Events.hasKey(0, -4)) {
			// Left or right toggles the row under the cursor. cursor - topRow is 0 or 1, the
			// visible row to update.
			Globals.skipped[Globals.cursor] = !Globals.skipped[Globals.cursor];
			((Tile) GameCanvas.findObject((byte) 119, Globals.cursor - Globals.topRow)).setTileIndex(Globals.skipped[Globals.cursor] ? 65746 : 16842962, false);
			GameCanvas.getTagged(slot, 65747, Globals.cursor - Globals.topRow).setVisible(Globals.skipped[Globals.cursor]);
			Globals.pendingAnimation = Globals.skipped[Globals.cursor] ? 4 : 0;
		}
	}

	public final void handleBoardBack() {
		GameCanvas.setSoftKeys(18, 12);
		SlotManager.add((byte) 18);
		if (previousState == 13) {
			selectSubState((byte) 0);
			return;
		}
		selectSubState((byte) 3);
	}

	public final void handleBoardMove() {
		if (Events.has(17)) {
			// Sub-steps 0 to 3 each count as one scored step. Leaving from the last sub-step
			// advances, and going back from the first retreats.
			if (subState == 3) {
				advanceCursor();
				return;
			}
			Game.scoredSteps++;
			selectSubState((byte) (subState + 1));
			return;
		}
		if (Events.has(18)) {
			if (subState == 0) {
				retreatCursor();
				return;
			}
			Game.scoredSteps--;
			selectSubState((byte) (subState - 1));
		}
	}

	public final void showSound() {
		SlotManager.add((byte) 18);
		SlotManager.setLocked(SlotManager.add((byte) 9), true);
		GameCanvas.setSoftKeys(22, 12);
	}

	public final void handleSound() {
		if (Events.has(17)) {
			SlotManager.setLocked(SlotManager.findSlot((byte) 9), false);
			SlotManager.markPending((byte) 9);
			return;
		}
		if (Events.has(18)) {
			retreatCursor();
			return;
		}
		if (Events.hasKey(16, 9)) {
			advanceCursor();
		}
	}

	public final void showSoundB() {
		GameCanvas.clearSoftKeys();
		SlotManager.add((byte) 6);
	}

	public final void handleSoundB() {
		if (Events.hasKey(16, 6)) {
			advanceCursor();
		}
	}

	public final void showSoundC() {
		GameCanvas.setSoftKeys(18, 12);
		SlotManager.add((byte) 18);
		if (previousState == 13) {
			selectSubState((byte) 0);
			return;
		}
		selectSubState((byte) 5);
	}

	public final void handleSoundC() {
		if (Events.has(17)) {
			if (subState == 5) {
				advanceCursor();
				return;
			}
			Game.scoredSteps++;
			selectSubState((byte) (subState + 1));
			return;
		}
		if (Events.has(18)) {
			if (subState == 0) {
				retreatCursor();
				return;
			}
			Game.scoredSteps--;
			selectSubState((byte) (subState - 1));
		}
	}

	public final void showOptionsOverlay() {
		pushContext(5);
		Sound.pause();
		int slot;
		GameCanvas.getElement(slot = SlotManager.add((byte) 24), 2).setVisible(false);
		GameCanvas.getText(slot, 0).setText(53);
		GameCanvas.setSoftKeys(21, -1);
		// The soft key bar is forced on for this overlay. Its previous enabled state is put back
		// in exitOptionsOverlay.
		Globals.softKeysWereEnabled = GameCanvas.softKeys.enabled;
		GameCanvas.softKeys.setEnabled(true);
	}

	public final void handleOptionsOverlay() {
		if (Events.has(17)) {
			goTo(Globals.optionsReturnState);
		}
	}

	public final void exitOptionsOverlay() {
		SlotManager.trim(1);
		popContext();
		Sound.resume();
		if (!Globals.softKeysWereEnabled) {
			GameCanvas.softKeys.setEnabled(false);
		}
	}

	public final void showPauseMenu() {
		pushContext(5);
		Sound.pause();
		int slot = SlotManager.add((byte) 24);
		Element area = GameCanvas.getElement(slot, 2);
		int[] items;
		if (Game.extraOption) {
			// Without the extra option the list loses its first entry. handlePauseMenu adds 1 to
			// the selection so choices keep the same numbers; for example, selection 0 of {6, 51}
			// is choice 1.
			items = new int[]{50, 6, 51};
		} else {
			items = new int[]{6, 51};
		}
		GameCanvas.replaceElement(area, new ListElement(area.bounds, items), true);
		if (items.length <= 1 && !Game.isGameState(resolveState(Globals.pauseReturnState))) {
			selectSubState((byte) 3);
			return;
		}
		selectSubState((byte) 0);
	}

	public final void handlePauseMenu() {
		switch (Globals.pauseOption) {
		case 0:
			if (Events.has(17)) {
				ListElement list = (ListElement) GameCanvas.getObject(SlotManager.findSlot((byte) 24), 7);
				int choice = list.selection;
				if (!Game.extraOption) {
					choice++;
				}
				switch (choice) {
				case 0:
					selectSubState((byte) 2);
					return;
				case 1:
					selectSubState((byte) 1);
					return;
				case 2:
					selectSubState((byte) 3);
					break;
				default:
					break;
				}
				return;
			}
			if (Events.has(18)) {
				if (Game.isGameState(resolveState(Globals.pauseReturnState)) && Game.round != null) {
					Game.round.abort();
				}
				goTo(Globals.pauseReturnState);
				return;
			}
			return;
		case 1:
			if (Events.has(17)) {
				int textId;
				if ((textId = GameCanvas.getText(SlotManager.findSlot((byte) 24), 0).textId) == 2) {
					Sound.enabled = 1;
				} else if (textId == 3) {
					Sound.enabled = 0;
				}
				selectSubState((byte) 0);
				return;
			}
			if (Events.has(18)) {
				selectSubState((byte) 0);
				return;
			}
			return;
		case 2:
			if (Events.has(17)) {
				if (Game.round != null) {
					Game.round.abort();
				}
				// A restart is handled by the frame loop, which posts event 40 on the next frame
				// after the pause is closed.
				Game.restartRequested = true;
				break;
			}
			return;
		case 3:
			if (Events.has(17)) {
				// closeAll makes the exit handlers unwind every nested context and dialog on the
				// way to state 45.
				Globals.closeAll = true;
				if (Game.isGameState(resolveState(Globals.pauseReturnState))) {
					Game.stopRound();
				}
				if (Game.queue != null) {
					Game.queue = null;
					Game.currentEntry = -1;
				}
				GameCanvas.resetInput();
				Globals.pauseReturnState = 45;
				changeState((short) 45, (short) 3);
				return;
			}
			if (Events.has(18)) {
				if (((ListElement) GameCanvas.getObject(SlotManager.findSlot((byte) 24), 7)).items.length <= 1
						&& !Game.isGameState(resolveState(Globals.pauseReturnState))) {
					if (Game.isGameState(resolveState(Globals.pauseReturnState)) && Game.round != null) {
						Game.round.abort();
					}
					break;
				}
				selectSubState((byte) 0);
				return;
			}
			return;
		default:
			return;
		}
		goTo(Globals.pauseReturnState);
	}

	public final void exitPauseMenu() {
		SlotManager.trim(1);
		popContext();
		// With closeAll set, all remaining contexts are popped and the dialog stack is emptied
		// together with them.
		while (Globals.closeAll && contextDepth > 0) {
			popContext();
			stackDepth = -1;
		}
		if (Globals.closeAll) {
			SlotManager.clearFloor();
		}
		Globals.closeAll = false;
		short target;
		// Menu music resumes only outside game states and state 49. A paused player is resumed
		// rather than restarted.
		if (Sound.enabled != 0 && !Game.isGameState(target = resolveState(Globals.pauseReturnState)) && target != 49) {
			if (Sound.player != null && Sound.state == 0) {
				Sound.resume();
				return;
			}
			Sound.playMusic();
			return;
		}
		Sound.stop();
	}

	/**
	 * Opens the dialog on top of the stack. Mode 2 pushes a context with a backdrop, mode 1 a
	 * plain context, and other modes a context that keeps layers and timers running.
	 */
	public final void showDialog() {
		stackDepth++;
		Globals.dialogKey = -1;
		loadDialogState();
		if (Globals.dialogMode == 2) {
			pushContext(1);
		} else if (Globals.dialogMode == 1) {
			pushContext(0);
		} else {
			pushContext(2);
		}
		switch (Globals.dialogStyle) {
		case 0:
			Globals.dialogLayer = 19;
			break;
		case 1:
			Globals.dialogLayer = 21;
			break;
		case 2:
			Globals.dialogLayer = 22;
			break;
		case 3:
			Globals.dialogLayer = 23;
			break;
		case 4:
			Globals.dialogLayer = 20;
			break;
		default:
			break;
		}
		if (Globals.dialogLayer >= 0) {
			SlotManager.add(Globals.dialogLayer);
			SlotManager.markPending(Globals.dialogLayer);
		}
		GameCanvas.setSoftKeys(Globals.dialogLeftKey, Globals.dialogRightKey);
		if (Globals.dialogTimed) {
			// Timed dialogs end after 3000 ms with event 20, which plays the layer's closing
			// animation just like a key press does.
			Timers.start(Globals.dialogTimer = Timers.create(3000, 20, false));
		}
	}

	public final void handleDialog() {
		if (Events.has(20)) {
			if (Globals.dialogTimer != -1) {
				Timers.cancel(Globals.dialogTimer);
				Globals.dialogTimer = -1;
			}
			SlotManager.rewind(SlotManager.findSlot(Globals.dialogLayer));
			SlotManager.setLocked(SlotManager.findSlot(Globals.dialogLayer), false);
			return;
		}
		// With no key pressed, the dialog leaves once its layer signals the end (event 16) and its
		// animation has finished.
		if (!Events.has(17) && !Events.has(18)) {
			if (Events.has(16) && !SlotManager.isAnimating(Globals.dialogLayer)) {
				goTo(Globals.dialogNextState);
			}
			return;
		}
		if (Events.has(17)) {
			Globals.dialogKey = 17;
		} else {
			Globals.dialogKey = 18;
		}
		// A key press records the command and starts the closing animation. The state switch
		// happens when event 16 follows.
		SlotManager.rewind(SlotManager.findSlot(Globals.dialogLayer));
		SlotManager.setLocked(SlotManager.findSlot(Globals.dialogLayer), false);
	}

	public final void exitDialog() {
		if (Globals.dialogLayer >= 0) {
			SlotManager.removeSlot(Globals.dialogLayer);
			Globals.dialogLayer = -1;
		}
		popContext();
		if (Globals.closeAll) {
			stackDepth = -1;
		} else {
			stackDepth--;
			if (stackDepth >= 0) {
				loadDialogState();
			}
			// After a pop, entries above the new top are moved down one place, so the stack stays
			// packed from index 0.
			for (int i = stackDepth + 1; i < 2 && stateStack[i + 1] != null; i++) {
				for (int j = 0; j < 3; j++) {
					stateStack[i][j] = stateStack[i + 1][j];
				}
			}
		}
		while (Globals.closeAll && contextDepth > 0) {
			popContext();
		}
		Globals.closeAll = false;
		// dialogClosed makes the frame loop post event 29, through which the owning state reads
		// dialogId and dialogKey.
		Globals.dialogClosed = true;
	}

	public final void showQuitPrompt() {
		SlotManager.add((byte) 0);
		GameCanvas.assignSoftKeys(-1, 17, -1, 18);
		GameCanvas.softKeys.setEnabled(false);
	}

	public final void handleQuitPrompt() {
		if (Events.has(31)) {
			GameCanvas.resetInput();
			GameCanvas.softKeys.setEnabled(true);
			Sound.playMusic();
			changeState((short) 11, (short) 3);
			return;
		}
		if (Events.has(30)) {
			CMIDlet.runState = 2;
		}
	}

	// saves soft keys, input, layer masks and timers before an overlay; bit 0 adds a backdrop, bit 1 keeps layers and timers live, bit 2 makes input modal
	private static void pushContext(int flags) {
		// All arrays hold three levels, so at most three contexts may be pushed at once.
		if (savedLockedMasks == null) {
			savedLockedMasks = new int[3];
			masksSaved = new boolean[3];
			savedPendingMasks = new int[3];
			savedAnimMasks = new int[3];
			savedTimers = new int[3];
			savedHiddenMasks = new int[3];
			savedFloors = new int[3];
			contextDepth = 0;
		}
		SoftKeyBar bar = GameCanvas.softKeys;
		if (bar.savedStates == null) {
			bar.savedStates = new int[3][];
			bar.savedCount = 0;
		}
		// Only the first three pushes save soft keys. A deeper push saves nothing, and its pop
		// restores the keys of the level below.
		if (bar.savedCount < 3) {
			bar.savedStates[bar.savedCount] = new int[6];
			bar.savedStates[bar.savedCount][0] = bar.leftLabel;
			bar.savedStates[bar.savedCount][1] = bar.leftCommand;
			bar.savedStates[bar.savedCount][2] = bar.centerLabel;
			bar.savedStates[bar.savedCount][3] = bar.centerCommand;
			bar.savedStates[bar.savedCount][4] = bar.rightLabel;
			bar.savedStates[bar.savedCount][5] = bar.rightCommand;
			bar.savedCount++;
		}
		if ((flags & 4) != 0) {
			Events.setModal(true);
		} else {
			Events.setModal(false);
		}
		Events.reset();
		Events.clear();
		savedHiddenMasks[contextDepth] = SlotManager.hiddenMask;
		// Without bit 1 every layer is locked (for example, with 5 layers lockedMask becomes 31)
		// and animations and pending updates stop until popContext restores them.
		if ((flags & 2) == 0) {
			masksSaved[contextDepth] = true;
			savedLockedMasks[contextDepth] = SlotManager.lockedMask;
			SlotManager.lockedMask = (1 << SlotManager.size) - 1;
			savedAnimMasks[contextDepth] = SlotManager.animMask;
			SlotManager.animMask = 0;
			savedPendingMasks[contextDepth] = SlotManager.pendingMask;
			SlotManager.pendingMask = 0;
			SlotManager.updatePending();
		} else {
			masksSaved[contextDepth] = false;
		}
		savedFloors[contextDepth] = SlotManager.orderFloor;
		SlotManager.clearFloor();
		// The backdrop is created only if no context already owns one. It belongs to this depth,
		// and popContext unloads it when unwinding back to it.
		if ((flags & 1) != 0 && overlayDepth < 0) {
			PaintedRect backdrop = new PaintedRect(0, 0, 240, 320, 0);
			backdrop.setStyle((byte) 4);
			Element[] elements = new Element[]{backdrop};
			if (elements.length > 0) {
				int slot = SlotManager.add((byte) 120);
				for (int i = 0; i < elements.length; i++) {
					elements[i].zOrder = (byte) i;
					GameCanvas.addElement(slot, elements[i]);
				}
				overlayDepth = contextDepth;
			}
		}
		// The timer state is saved first. Frozen contexts then shift timers by -1000, while live
		// ones resume them.
		savedTimers[contextDepth] = Timers.save();
		if ((flags & 2) == 0) {
			Timers.shift(-1000);
		} else {
			Timers.resume();
		}
		contextDepth++;
	}

	/**
	 * Undoes the matching pushContext in reverse order. Extra calls at depth 0 are ignored.
	 */
	private static void popContext() {
		if (contextDepth <= 0) {
			return;
		}
		// The backdrop is unloaded only when leaving the depth that loaded it.
		if (--contextDepth == overlayDepth) {
			SlotManager.removeSlot((byte) 120);
			overlayDepth = -1;
			System.gc();
		}
		Events.reset();
		Events.clear();
		Events.resetKeys();
		Timers.restore(savedTimers[contextDepth]);
		SlotManager.hiddenMask = (short) savedHiddenMasks[contextDepth];
		SlotManager.orderFloor = savedFloors[contextDepth];
		if (masksSaved[contextDepth]) {
			SlotManager.lockedMask = savedLockedMasks[contextDepth];
			SlotManager.animMask = savedAnimMasks[contextDepth];
			SlotManager.pendingMask = savedPendingMasks[contextDepth];
		}
		SoftKeyBar bar = GameCanvas.softKeys;
		if (bar.savedStates != null && bar.savedCount - 1 >= 0) {
			bar.savedCount--;
			bar.leftLabel = bar.savedStates[bar.savedCount][0];
			bar.leftCommand = bar.savedStates[bar.savedCount][1];
			bar.centerLabel = bar.savedStates[bar.savedCount][2];
			bar.centerCommand = bar.savedStates[bar.savedCount][3];
			bar.rightLabel = bar.savedStates[bar.savedCount][4];
			bar.rightCommand = bar.savedStates[bar.savedCount][5];
			bar.savedStates[bar.savedCount] = null;
			bar.refresh();
		}
	}

	private void openMenu(int dialogId) {
		pushEntry((byte) 0, dialogId, state, false, 0);
	}

	private void openDialog(byte style, int dialogId) {
		pushEntry(style, dialogId, state, true, 0);
	}

	// each entry: [0] dialog id, [1] owner state << 16 | next state, [2] style << 8 | timed << 7 | mode
	private void pushEntry(byte style, int dialogId, short nextState, boolean timed, int mode) {
		if (stackDepth >= 0) {
			stateStack[stackDepth] = new int[3];
			stateStack[stackDepth][0] = Globals.dialogId;
			int states = 0 | (Globals.dialogOwner & 0xffff) << 16 | Globals.dialogNextState & 0xffff;
			stateStack[stackDepth][1] = states;
			// For example, style 2, timed and mode 0 pack to 2 << 8 | 1 << 7 = 640. The mode keeps
			// only its low 6 bits.
			int options = 0 | 0xff00 & Globals.dialogStyle << 8 | (Globals.dialogTimed ? 1 : 0) << 7 | 0x3f & Globals.dialogMode;
			stateStack[stackDepth][2] = options;
		}
		stateStack[stackDepth + 1] = new int[3];
		stateStack[stackDepth + 1][0] = dialogId;
		int states = 0 | (state & 0xffff) << 16 | nextState & 0xffff;
		stateStack[stackDepth + 1][1] = states;
		stateStack[stackDepth + 1][2] = 0 | 0xff00 & style << 8 | (timed ? 1 : 0) << 7 | 0x3f & mode;
		Globals.dialogLeftKey = -1;
		Globals.dialogRightKey = -1;
		changeState((short) 4, (short) 1);
		// The switch to state 4 is queued. The redraw flag is cleared only when not already in
		// state 4.
		if (state != 4) {
			redrawOnEnter = false;
		}
	}

	private static void setDefaultButtons() {
		Globals.dialogLeftKey = 26;
		Globals.dialogRightKey = 19;
	}

	private void loadDialogState() {
		Globals.dialogId = stateStack[stackDepth][0];
		int states;
		// Owner and next state are unpacked from the high and low 16 bits, and the casts restore
		// values that were sign-extended when packed.
		Globals.dialogOwner = (short) ((states = stateStack[stackDepth][1]) >> 16);
		Globals.dialogNextState = (short) states;
		int options;
		Globals.dialogStyle = (byte) ((options = stateStack[stackDepth][2]) >> 8);
		Globals.dialogTimed = (options >> 7 & 1) == 1;
		Globals.dialogMode = options & 0x3f;
	}

	/**
	 * Finds the state a pending or intermediate state stands for: a queued switch wins, 3 maps to
	 * the parked target, and 4 (a dialog) maps to the state that opened it.
	 */
	public final short resolveState(short target) {
		if (Events.has(6) && queuedState != 4) {
			target = queuedState;
		}
		if (target == 3) {
			target = returnState;
		}
		if (target == 4) {
			target = Globals.dialogOwner;
		}
		return target;
	}

	/**
	 * Returns -1 where no menu may open (pause, options, state 2 and resize), 1 in menu-type
	 * states, and 0 in gameplay states.
	 */
	private int computeMode() {
		short resolved;
		if ((resolved = resolveState(state)) != 5 && resolved != 6 && resolved != 2 && resolved != 14) {
			switch (resolved) {
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 45:
			case 46:
			case 62:
			case 63:
				return 1;
			default:
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Writes all slots into record 1. Any failure is swallowed, and the save is lost without
	 * notice.
	 */
	public static void saveRecord(short currentState) {
		try {
			byte[] data;
			RecordStoreHolder.serialize(data = new byte[183]);
			RecordStoreHolder.store.setRecord(1, data, 0, 183);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * In the listed states, allowsBack returns false.
	 */
	public final boolean allowsBack() {
		switch (state) {
		case 18:
		case 23:
		case 27:
		case 29:
		case 30:
		case 31:
		case 40:
		case 43:
		case 47:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Failures of the platform request are swallowed and the call returns normally.
	 */
	public static void launchUrl(String url) {
		try {
			CMIDlet.instance.platformRequest(url);
			return;
		} catch (ConnectionNotFoundException e) {
			return;
		} catch (Throwable e) {
			return;
		}
	}
}
