/*
 * Runs the game's frame loop on its own thread and drives a numbered screen-state machine. Each
 * frame it checks the canvas size, fires delayed events and timers, and turns soft-key, star and
 * pound presses into events or menu requests. It then runs the current state's update and, when
 * event 6 is set, completes the queued switch by exiting or repainting, resolving any intermediate
 * state and entering the new one, before repainting and pacing to about 20 ms. Overlays (dialogs,
 * pause and options menus, the resize notice) save and restore soft keys, input, layer masks and
 * timers through pushContext and popContext in strict nesting order. Dialogs live on a three-entry
 * stack of packed ints. advanceCursor and retreatCursor walk a slot's item sequence and keep
 * itemIndex and pageIndex paired.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Single game-state controller that runs the frame loop on its own thread and holds one
 * enter/update/exit handler per screen state. The base class keeps state, queuedState,
 * returnState, previousState, transition, and the exit and load flags.
 */
public final class GameLoop extends Session implements Runnable {

	/**
	 * The MIDlet's main canvas, captured by the constructor and used for the size checks, repaints
	 * and full-screen rectangles.
	 */
	private static ElementRegistry canvas = null;
	private static GameLoop instance = null;
	/**
	 * Time taken at the start of each frame body; the pacing loop at the end of run measures the
	 * 20 ms frame against it.
	 */
	private static long frameStart;
	/**
	 * Current step inside multi-step screens. It is set by selectSubState for every state except
	 * 5, which keeps its step in Config.pauseOption instead.
	 */
	private static byte subState = -1;

	public static int lockTimer = -1;

	/**
	 * Set once the loading state has called ScrollingMenu.removeMenuEntry after loading finished,
	 * so that call runs only once; nothing in this class sets it back to false.
	 */
	private static boolean menuPrepared;
	/**
	 * False while enterLoading's resources are still streaming in. updateLoading sets it when
	 * Cleanup.nextLoaded returns false, which pins the bar at 100% and starts the closing timer.
	 */
	private static boolean loadDone;

	// per-context copies of the layer, timer and soft key state, see pushContext/popContext
	private static int[] savedLockedMasks;
	/**
	 * Each saved-state array gets three entries in pushContext and is indexed by contextDepth, so
	 * at most three contexts can be nested.
	 */
	private static int[] savedPendingMasks;
	private static int[] savedAnimMasks;
	/**
	 * Per depth, whether the locked, pending and animation masks were replaced; popContext
	 * restores them only when this is true.
	 */
	private static boolean[] masksSaved;
	private static int[] savedTimers;
	private static int[] savedHiddenMasks;
	/**
	 * SlotManager.orderFloor as it was before each push; the push clears it and the pop puts it
	 * back.
	 */
	private static int[] savedFloors;
	private static int contextDepth;
	/**
	 * Context depth at which the shared backdrop layer 120 was added, or -1 when none is shown;
	 * only one backdrop exists at a time.
	 */
	private static int overlayDepth = -1;

	/**
	 * Up to three nested dialog entries, packed as described at pushDialog. stackDepth is the index
	 * of the open one, or -1 when no dialog is open.
	 */
	private int[][] dialogStack = new int[3][];
	private byte stackDepth = -1;

	/**
	 * Lazily created singleton. The constructor reads CMIDlet.mainCanvas, so that must be set before
	 * the first call.
	 */
	public static GameLoop getInstance() {
		// The first call builds the instance, and the constructor already queues the first state
		// switch, so the loop has work on its first frame.
		if (instance == null) {
			instance = new GameLoop();
		}
		return instance;
	}

	private GameLoop() {
		canvas = CMIDlet.mainCanvas;
		// Queues state 8 with transition 2. When the switch runs, transition 2 is not 1, so
		// returnState becomes 8 and state 2 is entered first, keeping 8 as the state to reach
		// afterwards.
		changeState((short) 8, (short) 2);
	}

	/**
	 * Each pass is one frame. When ElementRegistry.paused is set the body is skipped and the
	 * thread only yields, so no timers, input or painting advance.
	 */
	public final void run() {
		// The loop runs until appState becomes 2, set by the quit paths. Only then is the MIDlet
		// destroyed from this thread.
		while (CMIDlet.appState != 2) {
			Thread.yield();
			// Both the width and the height must differ from 240x320. For example 320x240 opens
			// the notice, while 240x300 does not, because the width still matches.
			if (!ElementRegistry.paused && canvas.getWidth() != 240 && canvas.getHeight() != 320 && getState() != 14
					&& getState() != 0 && getState() != 2) {
				// Stores the state to come back to, which handleResizeNotice passes to goTo.
				Config.resizeReturnState = state;
				changeState((short) 14, (short) 1);
				// With exitOnSwitch false, the switch below repaints instead of running the old
				// state's exit, so the screen under the notice stays built.
				exitOnSwitch = false;
			} else if (!ElementRegistry.paused && canvas.getWidth() == 240 && canvas.getHeight() == 320
					&& getState() == 14) {
				// Back at 240x320 while on the resize screen: event 22 is consumed by
				// handleResizeNotice, which returns to Config.resizeReturnState.
				EventDispatcher.postEvent(22);
			}
			frameStart = System.currentTimeMillis();
			if (!ElementRegistry.paused) {
				// Delayed events fire before Timer.tick, so timer events posted this frame and
				// delayed ones are both visible to the update below.
				if (EventDispatcher.hasDelayed()) {
					EventDispatcher.dispatchDelayed();
				}
				Timer.tick();
				// exitDialog sets dialogClosed. Event 29 is posted here each frame until the block
				// after updateState clears the flag, so the owner handler sees bit 29 on its next
				// update.
				if (Config.dialogClosed) {
					EventDispatcher.postEvent(29);
				}
				// The pause menu's option 2 sets Config3.paused; it is turned into a single event
				// 40 here and cleared at once.
				if (Config3.paused) {
					EventDispatcher.postEvent(40);
					Config3.paused = false;
				}
				if (EventDispatcher.isBitSet(0)) {
					if (ElementRegistry.root != null) {
						Container bar = ElementRegistry.root;
						// Key codes -6, -7 and -5 fire the root bar's left, right and center
						// commands. A command of -1 means that key has no action, as set by
						// setSoftKeys(…, -1).
						if (EventDispatcher.isQueued(0, -6) && bar.leftCommand != -1) {
							EventDispatcher.postEvent(bar.leftCommand);
						}
						if (EventDispatcher.isQueued(0, -7) && bar.rightCommand != -1) {
							EventDispatcher.postEvent(bar.rightCommand);
						}
						if (EventDispatcher.isQueued(0, -5) && bar.centerCommand != -1) {
							EventDispatcher.postEvent(bar.centerCommand);
						}
					}
					if (EventDispatcher.isQueued(0, Canvas.KEY_POUND)) {
						EventDispatcher.postEvent(23);
					}
					if (EventDispatcher.isQueued(0, Canvas.KEY_STAR)) {
						// The star press is consumed before the check, so it does not stay queued
						// for the state's own handler.
						EventDispatcher.cancelPendingZero(0, Canvas.KEY_STAR);
						// This key opens the pause menu only in gameplay-type states, where
						// getMenuKind returns 0. It is ignored in menu states and in states where
						// getMenuKind returns -1.
						if (getMenuKind() == 0) {
							Config.menuRequested = true;
							Config.menuKind = 0;
						}
					}
				}
				// Event 21 asks for whatever menu the current state supports. getMenuKind decides,
				// and -1 falls through to the default case below and drops the request.
				if (EventDispatcher.isBitSet(21)) {
					EventDispatcher.cancelEvent(21);
					Config.menuRequested = true;
					Config.menuKind = getMenuKind();
					ElementRegistry.setClipToScreen();
				}
				// Requests wait while in state 3, in the resize state 14 or while a switch is
				// pending. menuRequested stays true, so the menu opens on a later frame.
				if (Config.menuRequested && state != 3 && state != 14 && !EventDispatcher.isBitSet(6)) {
					Config.menuRequested = false;
					switch (Config.menuKind) {
					case 0:
						// Progress is written to the record store before the pause menu opens, so
						// quitting from it keeps the slot data.
						saveRecord(state);
						Config.pauseReturnState = state;
						changeState((short) 5, (short) 1);
						exitOnSwitch = false;
						break;
					case 1:
						Config.optionsReturnState = state;
						changeState((short) 6, (short) 1);
						exitOnSwitch = false;
						break;
					default:
						break;
					}
				}
				AudioPlayer.update();
				// Updates and switches run only when some event bit is set or forceUpdate is on.
				// forceUpdate lets a state run with no input; playLevel turns it off once its
				// first dialog is open.
				if (EventDispatcher.hasAnyBit() || forceUpdate) {
					if (!EventDispatcher.isBitSet(6)) {
						if (SlotManager.animMask != 0) {
							SlotManager.updateAnimations();
						}
						if (EventDispatcher.hasQueued()) {
							EventDispatcher.dispatchQueued();
						}
						// Runs the update for the current state. Handlers queue switches through
						// changeState or goTo, which set event 6; the switch itself happens
						// further down in this frame.
						updateState();
						// After a dialog closed, the root is repainted unless another switch is
						// already pending. Clearing event 29 here limits its delivery to this one
						// update.
						if (Config.dialogClosed) {
							if (!EventDispatcher.isBitSet(6)) {
								ElementRegistry.root.requestRepaint();
							}
							Config.dialogClosed = false;
							EventDispatcher.cancelEvent(29);
						}
					}
					// event 6 carries a pending state switch
					if (EventDispatcher.isBitSet(6)) {
						// exitOnSwitch picks between running the old state's exit and just
						// painting it once, the latter used when an overlay opens over a screen
						// that must stay built.
						if (exitOnSwitch) {
							exitState();
						} else if (!ElementRegistry.hidden) {
							canvas.repaint();
							canvas.serviceRepaints();
						}
						// Cancelled before the state changes so the switch is not run again on the
						// next frame.
						EventDispatcher.cancelEvent(6);
						// A transition other than 1 names an intermediate state. For
						// changeState(13, 3), prepareLoad(13, 3) is asked. On true, returnState
						// becomes 13 and state 3 is entered first; on false, transition drops to 1
						// and 13 is entered directly. Target 7 always goes through the
						// intermediate state.
						if (transition != 1) {
							boolean allowed = true;
							if (transition == 3) {
								allowed = Cleanup.prepareLoad(queuedState, (short) 3);
							}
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
						// State 3 is never recorded as previousState, so entry handlers that test
						// previousState see the real screen left, not the intermediate one.
						if (state != 3) {
							previousState = state;
						}
						state = queuedState;
						Thread.yield();
						// Entry flags are applied for the real target: returnState when an
						// intermediate state is used, otherwise the new state itself, whose entry
						// is also released before initState builds it.
						if (loadOnSwitch) {
							if (transition != 1) {
								Cleanup.applyEntryFlags(returnState);
							} else {
								Cleanup.applyEntryFlags(state);
								Cleanup.releaseEntry(state);
							}
							initState();
						}
					}
					// The queue is cleared once per updating frame, so an event is handled at most
					// in the frame it arrived.
					EventDispatcher.clearQueue();
				}
				if (!ElementRegistry.hidden) {
					// The paint is expected to set paintDone back to true. When the canvas is not
					// shown, paintDone must already be true or the wait below never ends.
					ElementRegistry.paintDone = false;
					canvas.repaint();
					canvas.serviceRepaints();
				}
				while (!ElementRegistry.paintDone) {
					Thread.yield();
				}
				// Below 50000 free bytes a collection is forced, with a 30 ms sleep to let it run.
				if (Runtime.getRuntime().freeMemory() < 50000L) {
					System.gc();
					try {
						Thread.sleep(30L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Pads the frame to 20 ms: a body that took 8 ms yields for about 12 ms more,
				// while one that took 25 ms does not wait. The >= 0 test ends the wait if the
				// clock steps backwards.
				long frameTime = 20L;
				while (System.currentTimeMillis() - frameStart >= 0L && System.currentTimeMillis() - frameStart < frameTime) {
					Thread.yield();
				}
			}
		}
		// Reached only after appState becomes 2, so the MIDlet is destroyed from this thread once
		// the loop has left.
		CMIDlet.instance.destroyApp(false);
	}

	/**
	 * Applies one step of a multi-step screen for the current state. The caller sets the
	 * state-specific meaning of option, and the matching update handler reads subState to know
	 * which step is showing.
	 */
	private void selectSubState(byte option) {
		// The pause menu swaps between its item list (option 0) and a text box whose text depends
		// on the option.
		if (state == 5) {
			Config.pauseOption = option;
			switch (option) {
			case 0: {
				ItemListView list = (ItemListView) ElementRegistry.getObject(SlotManager.findSlot((byte) 24), 7);
				list.setActive(true);
				list.setVisible(true);
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 24), 0).setVisible(false);
				ElementRegistry.setSoftKeys(22, 12);
				return;
			}
			case 1:
			case 2:
			case 3: {
				ItemListView list = (ItemListView) ElementRegistry.getObject(SlotManager.findSlot((byte) 24), 7);
				list.setActive(false);
				list.setVisible(false);
				ScrollText text = ElementRegistry.getTextBox(SlotManager.findSlot((byte) 24), 0);
				text.setVisible(true);
				if (option == 1) {
					// The sound text shows 2 when sound is off and 3 when on. handlePauseMenu
					// reads the id back: confirming 2 sets mode 1, confirming 3 sets mode 0.
					text.setTextId(AudioPlayer.mode == 0 ? 2 : 3);
					ElementRegistry.setSoftKeys(26, 19);
					return;
				}
				if (option == 2) {
					text.setText(Config3.getText(Config3.getCodeTop(Config3.gameMode)));
					ElementRegistry.setSoftKeys(18, -1);
					return;
				}
				if (option == 3) {
					text.setTextId(52);
					ElementRegistry.setSoftKeys(26, 19);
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
		// Slot menu modes match Config.levelMenuMode. 0 enables only empty slots for a new game; 1
		// and 2 enable only saved slots, and 2 also starts on entry 1.
		case 12:
			switch (option) {
			case 0:
				for (int i = 0; i < Config3.slotCount; i++) {
					ScrollingMenu.setItemEnabled(i, !Config3.isSlotSaved(i));
				}
				ScrollingMenu.setChoice(0);
				return;
			case 1:
				for (int i = 0; i < Config3.slotCount; i++) {
					ScrollingMenu.setItemEnabled(i, Config3.isSlotSaved(i));
				}
				ScrollingMenu.setChoice(0);
				return;
			case 2:
				for (int i = 0; i < Config3.slotCount; i++) {
					ScrollingMenu.setItemEnabled(i, Config3.isSlotSaved(i));
				}
				ScrollingMenu.setChoice(1);
				break;
			default:
				break;
			}
			return;
		// Cell-game steps. 0 shows the intro entry, 4 shows the grid with focus on focusedIndex,
		// and 6 shows the tile and text of the focused cell; the other steps only reset the root.
		case 21:
			switch (option) {
			case 0:
				Config3.showFirstOption(61);
				ElementRegistry.setSoftKeys(18, 12);
				Config3.showEntry(1, 61);
				return;
			case 1:
			case 2:
			case 3:
				ElementRegistry.resetRoot();
				return;
			case 4:
				ElementRegistry.setSoftKeys(22, 12);
				Config3.showGridA();
				Config3.focusGridA(Config3.focusedIndex);
				return;
			case 5:
				ElementRegistry.resetRoot();
				return;
			case 6:
				ElementRegistry.setSoftKeys(22, 12);
				Config3.showFirstOption(Config3.gridTileId(Config3.focusedIndex));
				Config3.showEntry(1, Config3.gridTextId(Config3.focusedIndex));
				break;
			default:
				break;
			}
			return;
		// The two steps swap layers 30 and 28. Each removes the other's layer first, so only one
		// of them is present at a time.
		case 32:
			switch (option) {
			case 0: {
				if (SlotManager.containsId(28)) {
					SlotManager.removeSlot((byte) 28);
				}
				Config3.showEntry(0, 81);
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 36), 0).setScrollEnabled(true);
				SlotManager.add((byte) 30, 0, 0);
				ElementRegistry.setSoftKeys(18, 12);
				return;
			}
			case 1: {
				if (SlotManager.containsId(30)) {
					SlotManager.removeSlot((byte) 30);
				}
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 36), 0).setScrollEnabled(false);
				int slot;
				// Layer 28 shows the stored name from Config3.pendingData in its text box 2.
				ElementRegistry.getTextBox(slot = SlotManager.add((byte) 28), 0).setTextId(88);
				ElementRegistry.getTextBox(slot, 2).setText(Config3.pendingData);
				ElementRegistry.getTextBox(slot, 1).setText(Config3.getText(89));
				ElementRegistry.setSoftKeys(26, 12);
				break;
			}
			default:
				break;
			}
			return;
		case 33:
			switch (option) {
			case 0:
				Config3.showEntry(0, 82);
				Config3.showBanner(3);
				Config3.showIndicator(1);
				// The value from estimateTotal is turned into decimal digit bytes for text box 0
				// of layer 8; step 1 does the same with remainingValue.
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 8), 0).setText(ByteArrays.toDecimalBytes(Config3.estimateTotal(), 0));
				return;
			case 1:
				Config3.showEntry(0, 83);
				Config3.showBanner(4);
				Config3.showIndicator(2);
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 8), 0).setText(ByteArrays.toDecimalBytes(Config3.remainingValue(), 0));
				break;
			default:
				break;
			}
			return;
		// Each step shows its own entry text and sets a level. Steps 0 and 4 both set level 3.
		case 34:
			switch (option) {
			case 0:
				Config3.showOption2();
				Config3.showEntry(2, 135);
				Config3.setLevel(3);
				return;
			case 1:
				Config3.showOption2();
				Config3.showEntry(2, 136);
				Config3.setLevel(1);
				return;
			case 2:
				Config3.showOption2();
				Config3.showEntry(2, 137);
				Config3.setLevel(2);
				return;
			case 3:
				Config3.showOption2();
				Config3.showEntry(2, 138);
				Config3.setLevel(0);
				return;
			case 4:
				Config3.showOption2();
				Config3.showEntry(2, 139);
				Config3.setLevel(3);
				break;
			default:
				break;
			}
			return;
		case 35:
			switch (option) {
			case 0:
				Config3.showEntry(0, 140);
				SlotManager.add((byte) 17);
				return;
			case 1:
				Config3.showEntry(1, 141);
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 36), 0).setText(Config3.getText(141));
				break;
			default:
				break;
			}
			return;
		// Each option shows one text id: 354 to 357 here, and 358 to 363 for state 68.
		case 65:
			switch (option) {
			case 0:
				Config3.showOption4();
				Config3.showEntry(1, 354);
				return;
			case 1:
				Config3.showOption4();
				Config3.showEntry(1, 355);
				return;
			case 2:
				Config3.showOption4();
				Config3.showEntry(1, 356);
				return;
			case 3:
				Config3.showOption4();
				Config3.showEntry(1, 357);
				break;
			default:
				break;
			}
			return;
		case 68:
			switch (option) {
			case 0:
				Config3.showOption4();
				Config3.showEntry(1, 358);
				return;
			case 1:
				Config3.showOption4();
				Config3.showEntry(1, 359);
				return;
			case 2:
				Config3.showOption4();
				Config3.showEntry(1, 360);
				return;
			case 3:
				Config3.showOption4();
				Config3.showEntry(1, 361);
				return;
			case 4:
				Config3.showOption4();
				Config3.showEntry(1, 362);
				return;
			case 5:
				Config3.showOption4();
				Config3.showEntry(1, 363);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Steps forward through the slot's item sequence. Config3.nextItem gives the next state id, or
	 * a negative value at the end of the sequence.
	 */
	private void advanceCursor() {
		short next;
		if ((next = Config3.nextItem()) >= 0) {
			// With a queued stage list, reaching item 74 at stage 10 of group 2 skips to the next
			// queued stage through state 13 instead of entering 74.
			if (Config3.stageQueue != null && Config3.currentGroup() == 2 && Config3.currentStage() == 10 && next == 74) {
				Config3.overrideStage = Config3.stageQueue[Config3.queueIndex++];
				saveRecord(state);
				changeState((short) 13, (short) 3);
				return;
			}
			// itemIndex and pageIndex mirror each step taken. retreatCursor undoes both, so the
			// two must stay paired.
			Config3.itemIndex++;
			// pageIndex counts only items whose weight is positive, while itemIndex counts every
			// step.
			if (Config3.getItemWeight(next) > 0) {
				Config3.pageIndex++;
			}
			changeState(next, (short) 3);
			Config3.preloadChosenTile();
			return;
		}
		// At the end of a sequence with a queue, the next queued stage becomes the override, or
		// the queue is dropped once queueIndex reaches its length.
		if (Config3.stageQueue != null) {
			if (Config3.queueIndex == Config3.stageQueue.length) {
				Config3.stageQueue = null;
				Config3.overrideStage = -1;
			} else {
				Config3.overrideStage = Config3.stageQueue[Config3.queueIndex++];
			}
		} else if (Config3.currentStage() == Config3.getStageCount(Config3.currentGroup()) - 1) {
			Config3.slotStats[Config3.currentSlot][0]++;
			Config3.slotStats[Config3.currentSlot][1] = 0;
			if (Config3.currentGroup() == 1) {
				Config3.saveSlot();
			}
			// A completed slot ends at state 45 without writing the record here.
			if (Config3.isSlotComplete(Config3.currentSlot)) {
				changeState((short) 45, (short) 3);
				return;
			}
		} else {
			Config3.slotStats[Config3.currentSlot][1]++;
		}
		saveRecord(state);
		changeState((short) 13, (short) 3);
	}

	private void retreatCursor() {
		short previous;
		if ((previous = Config3.previousItem()) >= 0) {
			Config3.itemIndex--;
			// Uses the weight of the state being left. advanceCursor checked the same item's
			// weight when entering it, so going A to weighted B and back returns pageIndex to its
			// old value.
			if (Config3.getItemWeight(state) > 0) {
				Config3.pageIndex--;
			}
			changeState(previous, (short) 3);
			Config3.preloadChosenTile();
			return;
		}
		// Before the first item, backing out returns to state 13.
		changeState((short) 13, (short) 3);
	}

	/**
	 * Forward (17) is checked before back (18). The return value tells callers such as
	 * handleNameEntry that the frame's input was used, so they skip their button refresh.
	 */
	private boolean handleNavigation() {
		if (EventDispatcher.isBitSet(17)) {
			advanceCursor();
			return true;
		}
		if (EventDispatcher.isBitSet(18)) {
			retreatCursor();
			return true;
		}
		return false;
	}

	/**
	 * Hides the left soft key, stops music and starts the level in step 0. forceUpdate makes
	 * playLevel run on the next frame without any input.
	 */
	private void openLevel(int level) {
		ElementRegistry.setSoftKeys(-1, 12);
		AudioPlayer.stopPlayer();
		Config3.setGameMode(level);
		Config3.startLevel();
		selectSubState((byte) 0);
		forceUpdate = true;
	}

	private void playLevel() {
		// Back leaves the level at any step, returning to the stage menu (46) when it opened the
		// level, otherwise to the previous item.
		if (EventDispatcher.isBitSet(18)) {
			Config3.releaseGame();
			AudioPlayer.playDefault();
			if (Config.stageMenuOpen) {
				changeState((short) 46, (short) 3);
				return;
			}
			retreatCursor();
			return;
		}
		switch (subState) {
		// On its first run, step 0 turns forceUpdate off and opens the intro dialog. When that
		// dialog closes, event 29 leads either to the round dialog (more than one round) or
		// straight into play.
		case 0:
			if (EventDispatcher.isBitSet(29)) {
				if (Config3.currentLevel.roundCount > 1) {
					selectSubState((byte) 1);
					openDialog((byte) 2, 45);
					return;
				}
				selectSubState((byte) 2);
				Config3.beginPlay();
				return;
			}
			forceUpdate = false;
			openDialog((byte) 1, Config3.getCodeHigh(Config3.gameMode));
			return;
		case 1:
			if (EventDispatcher.isBitSet(29)) {
				selectSubState((byte) 2);
				Config3.beginPlay();
				return;
			}
			break;
		case 2:
			// handleInput returning false ends the round. The score is saved first, and the last
			// round goes on to the totals and state 51.
			if (!Config3.handleInput()) {
				Config3.playing = false;
				Config3.saveLevelScore();
				if (Config3.currentLevel.roundIndex == Config3.currentLevel.roundCount - 1) {
					Config3.updateTotalScore();
					Config3.releaseGame();
					AudioPlayer.playDefault();
					changeState((short) 51, (short) 3);
					return;
				}
				// Mode 6 chains rounds. After roundIndex is incremented to 2, scores 0 and 1 are
				// summed and passed to sendRowsB before the next round dialog.
				if (Config3.gameMode == 6) {
					Config3.stopGame();
					Config3.currentLevel.roundIndex++;
					Config3.startLevel();
					int total = 0;
					for (int i = 0; i < Config3.currentLevel.roundIndex; i++) {
						total += Config3.levelScores[i];
					}
					Config3.currentLevel.sendRowsB(total);
					selectSubState((byte) 1);
					openDialog((byte) 2, 45);
					return;
				}
				selectSubState((byte) 3);
				// Round-end dialog for other modes: timed, mode 1, returning to this state, where
				// step 3 waits for it to close.
				pushDialog((byte) 3, 45, state, true, 1);
				return;
			}
			break;
		case 3:
			// Once the round dialog closes, the next round starts the same way as in mode 6 but
			// without the score sum.
			if (EventDispatcher.isBitSet(29)) {
				Config3.stopGame();
				Config3.currentLevel.roundIndex++;
				Config3.startLevel();
				selectSubState((byte) 1);
				openDialog((byte) 2, 45);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Layer 1 holds a yes/no value. Key code -3 sets 0 and -4 sets 1; forward advances when it is
	 * 1 and returns to state 13 when it is 0.
	 */
	private void handleOptions() {
		if (EventDispatcher.isBitSet(17)) {
			if (SlotManager.values[SlotManager.findSlot((byte) 1)] == 1) {
				advanceCursor();
				return;
			}
			changeState((short) 13, (short) 3);
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			retreatCursor();
			return;
		}
		if (EventDispatcher.isQueued(0, -3)) {
			if (SlotManager.values[SlotManager.findSlot((byte) 1)] == 1) {
				SlotManager.setSlotValue((byte) 1, 0);
				return;
			}
		} else if (EventDispatcher.isQueued(0, -4) && SlotManager.values[SlotManager.findSlot((byte) 1)] == 0) {
			SlotManager.setSlotValue((byte) 1, 1);
		}
	}

	/**
	 * Chooses the soft keys of the text-entry screens from field 0 of layer 29. The left key
	 * (label 18, command 17) appears only for non-empty valid input. The right key is label 14
	 * with command 11 while the caret is past 0, otherwise label 12 with command 18.
	 */
	private static void layoutButtons() {
		T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
		int leftLabel = 18;
		int leftCommand = 17;
		if (field.size == 0 || !field.isValid()) {
			leftLabel = -1;
			leftCommand = -1;
		}
		int rightLabel = 12;
		int rightCommand = 18;
		if (field.caret > 0) {
			rightLabel = 14;
			rightCommand = 11;
		}
		// The root is updated only when a label differs, so calling this every frame causes no
		// extra repaints.
		if (ElementRegistry.root.leftTextId != leftLabel || ElementRegistry.root.rightTextId != rightLabel) {
			ElementRegistry.setRootSoftKeys(leftLabel, leftCommand, rightLabel, rightCommand);
		}
	}

	private static void updateScreenSize() {
		// Runs only while screenHeight is still negative, and the height is recorded only when the
		// width is 240. A height of 300 moves the root by -20 so it sits at the bottom edge.
		if (ElementRegistry.screenHeight < 0 && canvas.getWidth() == 240 && (ElementRegistry.screenHeight = canvas.getHeight()) < 320) {
			ElementRegistry.root.moveBy(0, ElementRegistry.screenHeight - 320);
		}
	}

	public final void resume() {
		Config.active = true;
		ElementRegistry.hidden = false;
		Cleanup.openStream(2);
	}

	public final void pause() {
		// Does its work only when Cleanup.nextLoaded returns false, the same result updateLoading
		// treats as loading finished.
		if (!Cleanup.nextLoaded()) {
			leaveState();
			Cleanup.unloadPending();
			Config.active = false;
			// With resources pending, memory is collected and given 30 ms before stream 2 closes;
			// resume reopens it.
			if (Cleanup.totalPending > 0) {
				System.gc();
				try {
					Thread.sleep(30L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Cleanup.closeStream(2);
			}
		}
	}

	/**
	 * Opens the resize notice over the current screen as a nested context, with sound paused until
	 * exitResizeNotice pops it.
	 */
	public final void showResizeNotice() {
		// Flag 4 makes input modal while layers and timers are frozen, and no backdrop is added.
		pushContext(4);
		AudioPlayer.pause();
		// The notice layer starts on its last frame (frame count minus one).
		int slot = SlotManager.add((byte) 19, Cleanup.getFrameCount(19) - 1);
		ElementRegistry.resetRoot();
		ElementRegistry.getTextBox(slot, 0).setTextId(56);
		Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		Sprite backdrop = new PaintedRect(screen.x, screen.y, screen.width, screen.height, 0);
		int count;
		for (count = 0; count < ElementRegistry.layers[slot].length && ElementRegistry.layers[slot][count] != null; count++) {
			// Centers the 240x320 layout on the real screen: at 320x240 every element moves by
			// (40, -40).
			ElementRegistry.layers[slot][count].bounds.translate(screen.width - 240 >> 1, screen.height - 320 >> 1);
		}
		// The full-screen backdrop is given the first index after the existing elements.
		backdrop.state = (byte) count;
		ElementRegistry.addObject(slot, backdrop);
		backdrop.requestRepaint();
	}

	public final void handleResizeNotice() {
		// Event 22 is posted by run once the canvas is back at 240x320.
		if (EventDispatcher.isBitSet(22)) {
			goTo(Config.resizeReturnState);
			updateScreenSize();
		}
	}

	/**
	 * Closes the notice opened by showResizeNotice. It drops the top layer and restores the saved context
	 * before sound resumes.
	 */
	public final void exitResizeNotice() {
		SlotManager.trim(1);
		popContext();
		ElementRegistry.setClipToScreen();
		AudioPlayer.resume();
	}

	public final void enterLoading() {
		// Records the real screen height once, before the first screen is built.
		updateScreenSize();
		ElementRegistry.root.setEnabled(false);
		SlotManager.initialize();
		Cleanup.load();
		try {
			// A new store gets one 183-byte record from serialize, which saveRecord later
			// overwrites as record 1.
			if ((RecordStoreHolder.store = RecordStore.openRecordStore("AMA_ACSS", true)).getNumRecords() < 1) {
				byte[] data;
				RecordStoreHolder.serialize(data = new byte[183]);
				RecordStoreHolder.store.addRecord(data, 0, 183);
			} else {
				try {
					// three slots of 61 bytes: name (8), progress (9 bytes, 2 shorts), 10 scores
					byte[] record = RecordStoreHolder.store.getRecord(1);
					int offset = 0;
					for (int slot = 0; slot < Config3.slotCount; slot++) {
						// A slot whose first byte is 0 is empty and is skipped whole.
						if (record[offset] == 0) {
							offset += 61;
						} else {
							byte[] name = new byte[8];
							int length = 0;
							// The name ends at its first zero byte or after 8 bytes. A 5-byte name
							// advances the offset by 5 here and by 3 more below, so the next field
							// always starts 8 bytes in.
							while (length < 8 && record[offset] != 0) {
								name[length++] = record[offset++];
							}
							Config3.slotData[slot] = new byte[length];
							System.arraycopy(name, 0, Config3.slotData[slot], 0, length);
							offset += 8 - length;
							int[] progress = Config3.slotStats[slot];
							// These nine values are read as signed bytes, so each holds -128 to
							// 127.
							progress[0] = record[offset++];
							progress[1] = record[offset++];
							progress[2] = record[offset++];
							progress[3] = record[offset++];
							progress[4] = record[offset++];
							progress[5] = record[offset++];
							progress[6] = record[offset++];
							progress[7] = record[offset++];
							progress[8] = record[offset++];
							progress[9] = BitUtil.readShortBE(record, offset);
							offset += 2;
							progress[10] = BitUtil.readShortBE(record, offset);
							offset += 2;
							int[] scores = Config3.slotScores[slot];
							// The ten scores take 40 bytes, giving 8 + 9 + 4 + 40 = 61 bytes per
							// slot.
							for (int i = 0; i < 10; i++) {
								scores[i] = BitUtil.readInt(record, offset, true);
								offset += 4;
							}
						}
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		Cleanup.openStream(2);
		// Prepares loading of the target kept in returnState, the state to enter after this one.
		Cleanup.prepareLoad(returnState, (short) 2);
		SlotManager.add((byte) 10);
		SlotManager.markPending((byte) 10);
		// The progress layer is locked so it shows the chosen frame rather than animating.
		SlotManager.setLocked(SlotManager.findSlot((byte) 10), true);
		// A repeating 100 ms timer posts event 27, which gates how fast the progress bar moves.
		Timer.resume(Config.timerId = Timer.schedule(100, 27, true));
		loadDone = false;
		forceUpdate = true;
	}

	public final void updateLoading() {
		boolean ticked = false;
		if (EventDispatcher.isBitSet(27)) {
			ticked = true;
		}
		if (!menuPrepared && loadDone) {
			ScrollingMenu.removeMenuEntry();
			menuPrepared = true;
		}
		// Event 37 comes from the one-shot timer started when loading finished and ends this
		// state.
		if (EventDispatcher.isBitSet(37)) {
			Timer.cancel(Config.timerId);
			Config.timerId = -1;
			leaveState();
			Cleanup.unloadPending();
			return;
		}
		short frame = SlotManager.getSlotValue((byte) 10);
		// Integer percentage: 7 of 20 loaded gives 35. With 21 bar frames the target frame is 35 *
		// 20 / 100 = 7.
		int percent = Cleanup.loadedCount * 100 / Cleanup.totalPending;
		if (loadDone) {
			percent = 100;
		}
		int target;
		if ((target = percent * (Cleanup.getFrameCount(10) - 1) / 100) != frame) {
			// While the bar lags behind and no tick has arrived, the method returns before
			// nextLoaded, so loading pauses until the bar catches up on a 100 ms tick.
			if (!ticked) {
				Thread.yield();
				return;
			}
			SlotManager.setSlotValue((byte) 10, target);
		}
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 10), 0).setText((percent + " %").getBytes());
		// When nextLoaded reports nothing left, the stream closes, audio 0 is preloaded and the
		// repeating timer is replaced by a one-shot 1000 ms timer posting 37.
		if (!loadDone && !Cleanup.nextLoaded()) {
			loadDone = true;
			Cleanup.closeStream(2);
			AudioPlayer.preload(0, (byte) 1);
			Timer.cancel(Config.timerId);
			Timer.resume(Config.timerId = Timer.schedule(1000, 37, false));
		}
	}

	public final void showSoundQuestion() {
		SlotManager.add((byte) 31);
		ElementRegistry.setSoftKeys(26, 19);
		ElementRegistry.root.setEnabled(true);
	}

	public final void handleSoundQuestion() {
		// Forward turns sound on (mode 1) and back turns it off; both then go to state 9.
		if (EventDispatcher.isBitSet(17) || EventDispatcher.isBitSet(18)) {
			if (EventDispatcher.isBitSet(17)) {
				AudioPlayer.mode = 1;
			} else {
				AudioPlayer.mode = 0;
			}
			ElementRegistry.root.setEnabled(false);
			changeState((short) 9, (short) 3);
		}
	}

	public final void showLogo() {
		int slot = SlotManager.add((byte) 38);
		ElementRegistry.resetRoot();
		// The logo stays for the duration of its layer's animation, then event 37 leads to state
		// 10.
		Timer.resume(Config.timerId = Timer.schedule(SlotManager.duration(slot, 0), 37, false));
	}

	public final void handleLogo() {
		if (EventDispatcher.isBitSet(37)) {
			Timer.cancel(Config.timerId);
			Config.timerId = -1;
			changeState((short) 10, (short) 3);
		}
	}

	public final void showSplashTimer() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		SlotManager.add((byte) 32);
		AudioPlayer.playDefault();
		// The splash ends after 7000 ms or on any key press (event bit 0).
		Timer.resume(Config.timerId = Timer.schedule(7000, 37, false));
	}

	public final void handleSplashEnd() {
		if (EventDispatcher.isBitSet(37) || EventDispatcher.isBitSet(0)) {
			Timer.cancel(Config.timerId);
			Config.timerId = -1;
			ElementRegistry.root.setEnabled(true);
			int start = Cleanup.getTileId(80);
			int end = Cleanup.getFrameIndex(80);
			// Marks every variant of frame group 80 before the start menu opens.
			for (int i = 0; i < Cleanup.getVariantCount(80); i++) {
				Cleanup.markFrame(Cleanup.packId(start, end, i));
			}
			changeState((short) 11, (short) 3);
		}
	}

	public final void showStartMenu() {
		if (!ElementRegistry.root.labelsVisible) {
			ElementRegistry.root.setEnabled(true);
		}
		SlotManager.add((byte) 18);
		ScrollingMenu.setMode(0);
		// While the menu's fade runs, the soft keys stay cleared; handleStartMenu sets them once
		// an event 46 step finishes the animation.
		if (!ScrollingMenu.animating) {
			ElementRegistry.setSoftKeys(22, -1);
			return;
		}
		ElementRegistry.resetRoot();
	}

	public final void handleStartMenu() {
		if (EventDispatcher.isBitSet(46)) {
			ScrollingMenu.fadeStep();
			if (!ScrollingMenu.animating) {
				ElementRegistry.setSoftKeys(22, -1);
			}
		}
		if (EventDispatcher.isQueued(0, -1)) {
			ScrollingMenu.selectPrevious();
			return;
		}
		if (EventDispatcher.isQueued(0, -2)) {
			ScrollingMenu.selectNext();
			return;
		}
		if (EventDispatcher.isBitSet(17) && !ScrollingMenu.animating) {
			// Chooses by the text id of the selected entry rather than its index, so the order of
			// entries does not matter here.
			switch (ElementRegistry.getTextBox(SlotManager.findSlot((byte) 11), ScrollingMenu.selectedIndex).textId) {
			case 4:
				// New game with a saved slot goes to the new/continue menu (15); otherwise slot 0
				// is reset and play starts at state 13.
				if (Config3.hasSavedSlot()) {
					changeState((short) 15, (short) 3);
					return;
				}
				Config3.resetSlot(0);
				changeState((short) 13, (short) 3);
				return;
			case 5:
				AudioPlayer.stopPlayer();
				changeState((short) 7, (short) 3);
				return;
			case 6:
				// Asks question 2 when sound is off and 3 when on; the answer is handled in the
				// dialog block below.
				openQuestion(AudioPlayer.mode == 0 ? 2 : 3);
				setDefaultButtons();
				return;
			case 7:
				changeState((short) 62, (short) 3);
				return;
			case 8:
				changeState((short) 63, (short) 3);
				return;
			case 9:
				openQuestion(10);
				setDefaultButtons();
				break;
			default:
				break;
			}
			return;
		}
		// After a question closes with the left key (17): dialog 10 quits by setting appState to
		// 2, and 2 and 3 turn sound on or off.
		if (EventDispatcher.isBitSet(29) && Config.dialogKey == 17) {
			if (Config.dialogId == 10) {
				CMIDlet.appState = 2;
				return;
			}
			if (Config.dialogId == 2) {
				AudioPlayer.mode = 1;
				AudioPlayer.playDefault();
				return;
			}
			if (Config.dialogId == 3) {
				AudioPlayer.mode = 0;
				AudioPlayer.stopPlayer();
			}
		}
	}

	public final void showHelp() {
		SlotManager.add((byte) 18);
		int slot;
		ElementRegistry.getTextBox(slot = SlotManager.add((byte) 37), 0).setTextId(54);
		ElementRegistry.getTextBox(slot, 1).setTextId(7);
		ElementRegistry.setSoftKeys(-1, 12);
	}

	public final void handleHelp() {
		if (EventDispatcher.isBitSet(18)) {
			changeState((short) 11, (short) 3);
		}
	}

	public final void showAbout() {
		SlotManager.add((byte) 18);
		int slot;
		ElementRegistry.getTextBox(slot = SlotManager.add((byte) 37), 0).setTextId(55);
		ElementRegistry.getTextBox(slot, 1).setTextId(8);
		ElementRegistry.setSoftKeys(-1, 12);
	}

	public final void handleAbout() {
		if (EventDispatcher.isBitSet(18)) {
			changeState((short) 11, (short) 3);
		}
	}

	public final void showNewGameMenu() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		ScrollingMenu.setMode(1);
		// Entry 1 (continue) is greyed out when no slot has been saved.
		if (!Config3.hasSavedSlot()) {
			ScrollingMenu.setItemEnabled(1, false);
		}
		ElementRegistry.setSoftKeys(22, 12);
	}

	public final void handleNewGameMenu() {
		if (EventDispatcher.isQueued(0, -1)) {
			ScrollingMenu.selectPrevious();
			return;
		}
		if (EventDispatcher.isQueued(0, -2)) {
			ScrollingMenu.selectNext();
			return;
		}
		if (EventDispatcher.isBitSet(17)) {
			switch (ScrollingMenu.selectedIndex) {
			case 0:
				// Mode 0 lists free slots for a new game. With none free, mode 2 is used; mode 1
				// lists saved slots to continue.
				if (Config3.hasFreeSlot()) {
					Config.levelMenuMode = 0;
					break;
				}
				// Mode 2 makes the level menu open a dialog at once instead of waiting for a
				// selection; see showSlotMenu.
				Config.levelMenuMode = 2;
				break;
			case 1:
				Config.levelMenuMode = 1;
				break;
			default:
				break;
			}
			changeState((short) 12, (short) 3);
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			// Backing out forgets this menu's remembered position.
			ScrollingMenu.lastSelected[ScrollingMenu.currentMode] = 0;
			changeState((short) 11, (short) 3);
		}
	}

	public final void showSlotMenu() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		ScrollingMenu.setMode(2);
		// A negative mode falls back to listing saved slots.
		if (Config.levelMenuMode < 0) {
			Config.levelMenuMode = 1;
		}
		selectSubState(Config.levelMenuMode);
		// If the remembered entry is disabled in this mode, the first enabled entry is selected
		// instead.
		if (!ScrollingMenu.isItemEnabled(ScrollingMenu.lastSelected[ScrollingMenu.currentMode])) {
			ScrollingMenu.selectFirstEnabled();
		}
		if (Config.levelMenuMode == 2) {
			// A 1 ms timer makes handleSlotMenu open dialog 27 on the next tick, after the menu
			// has been drawn.
			Timer.resume(Config.timerId = Timer.schedule(1, 37, false));
			ElementRegistry.resetRoot();
			return;
		}
		ElementRegistry.setSoftKeys(22, 12);
	}

	public final void handleSlotMenu() {
		// The 1 ms timer from showSlotMenu lands here and opens dialog 27 with style 0.
		if (EventDispatcher.isBitSet(37)) {
			Timer.cancel(Config.timerId);
			Config.timerId = -1;
			openDialog((byte) 0, 27);
			return;
		}
		if (EventDispatcher.isQueued(0, -1)) {
			ScrollingMenu.selectPrevious();
		} else if (EventDispatcher.isQueued(0, -2)) {
			ScrollingMenu.selectNext();
		} else if (EventDispatcher.isBitSet(17)) {
			// Steps match levelMenuMode. 0 resets the chosen slot and starts at 13; 1 selects it
			// and opens the continue menu with stage select reset to entry 0; 2 asks question 28
			// before overwriting.
			switch (subState) {
			case 0:
				Config3.resetSlot(ScrollingMenu.selectedIndex);
				changeState((short) 13, (short) 3);
				break;
			case 1:
				Config3.selectSlot(ScrollingMenu.selectedIndex);
				ScrollingMenu.lastSelected[3] = 0;
				changeState((short) 45, (short) 3);
				break;
			case 2:
				openQuestion(28);
				// Must follow openQuestion, because pushDialog resets both dialog keys to -1.
				setDefaultButtons();
				break;
			default:
				break;
			}
		} else if (EventDispatcher.isBitSet(18)) {
			changeState((short) 15, (short) 3);
		}
		// Runs in the same frame as the key handling above. Confirming 28 clears and resets the
		// slot; any other closed dialog puts the menu's soft keys back.
		if (EventDispatcher.isBitSet(29)) {
			if (Config.dialogId == 28) {
				if (Config.dialogKey == 17) {
					Config3.clearSlot(ScrollingMenu.selectedIndex);
					Config3.resetSlot(ScrollingMenu.selectedIndex);
					changeState((short) 13, (short) 3);
					return;
				}
			} else {
				ElementRegistry.setSoftKeys(22, 12);
			}
		}
	}

	public final void showContinueMenu() {
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		ScrollingMenu.setMode(3);
		// A completed slot cannot be continued, so focus moves to entry 1; a slot without scores
		// disables entry 1 and focuses entry 0.
		if (Config3.isSlotComplete(Config3.currentSlot)) {
			ScrollingMenu.setItemEnabled(0, false);
			ScrollingMenu.selectItem(1);
		}
		if (!Config3.hasSlotScore(Config3.currentSlot)) {
			ScrollingMenu.setItemEnabled(1, false);
			ScrollingMenu.selectItem(0);
		}
		ElementRegistry.setSoftKeys(22, 12);
	}

	public final void handleContinueMenu() {
		if (EventDispatcher.isQueued(0, -1)) {
			ScrollingMenu.selectPrevious();
			return;
		}
		if (EventDispatcher.isQueued(0, -2)) {
			ScrollingMenu.selectNext();
			return;
		}
		if (EventDispatcher.isBitSet(17)) {
			switch (ScrollingMenu.selectedIndex) {
			case 0:
				changeState((short) 13, (short) 3);
				return;
			case 1:
				ScrollingMenu.lastSelected[4] = 0;
				changeState((short) 46, (short) 3);
				break;
			default:
				break;
			}
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			// Back returns to the slot menu in continue mode (1) if the current slot is saved,
			// otherwise new-game mode (0), with the current slot selected.
			if (Config3.hasSavedSlot()) {
				if (Config3.isSlotSaved(Config3.currentSlot)) {
					Config.levelMenuMode = 1;
				} else {
					Config.levelMenuMode = 0;
				}
				ScrollingMenu.lastSelected[2] = Config3.currentSlot;
				changeState((short) 12, (short) 3);
				return;
			}
			changeState((short) 11, (short) 3);
		}
	}

	public final void showStageSelect() {
		// Marks that levels are reached from the stage list, so playLevel and handleProgress
		// return to state 46 instead of moving on.
		Config.stageMenuOpen = true;
		SlotManager.add((byte) 18);
		ScrollingMenu.setMode(4);
		// The list has ten entries, one per score index; entries with no score for the slot are
		// disabled.
		for (int i = 0; i < 10; i++) {
			if (!Config3.hasScoreAt(Config3.currentSlot, i)) {
				ScrollingMenu.setItemEnabled(i, false);
			}
		}
		if (!ScrollingMenu.isItemEnabled(ScrollingMenu.lastSelected[ScrollingMenu.currentMode])) {
			ScrollingMenu.selectFirstEnabled();
		}
		ElementRegistry.setSoftKeys(22, 12);
	}

	public final void handleStageSelect() {
		if (EventDispatcher.isQueued(0, -1)) {
			ScrollingMenu.selectPrevious();
			return;
		}
		if (EventDispatcher.isQueued(0, -2)) {
			ScrollingMenu.selectNext();
			return;
		}
		if (EventDispatcher.isBitSet(17)) {
			// Config3.getGameState maps the list index to the state of that level.
			changeState(Config3.getGameState(ScrollingMenu.selectedIndex), (short) 3);
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			ScrollingMenu.lastSelected[ScrollingMenu.currentMode] = 0;
			changeState((short) 45, (short) 3);
		}
	}

	public final void showStoryHub() {
		// Leaving through the hub turns the stage-list return path off again.
		Config.stageMenuOpen = false;
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 15);
		ScrollingMenu.setMode(5);
		ElementRegistry.resetRoot();
	}

	public final void handleStoryHub() {
		// Event 45 with value 0 advances the hint, and value 1 starts the slot's sequence from
		// item and page 0.
		if (EventDispatcher.isQueued(45, 0)) {
			ScrollingMenu.advanceHint();
			return;
		}
		if (EventDispatcher.isQueued(45, 1)) {
			Config3.itemIndex = 0;
			Config3.pageIndex = 0;
			ElementRegistry.resetState();
			Timer.cancelAll();
			// A completed slot goes back to state 45 instead of replaying.
			if (Config3.isSlotComplete(Config3.currentSlot)) {
				changeState((short) 45, (short) 3);
				return;
			}
			short next;
			if ((next = Config3.firstItem()) >= 0) {
				changeState(next, (short) 3);
			}
			Config3.preloadChosenTile();
		}
	}

	public final void showWelcome() {
		// Layer 18 is added only when absent, because it can remain from the screen before.
		if (!SlotManager.containsId(18)) {
			SlotManager.add((byte) 18);
		}
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showFirstOption(61);
		Config3.showEntry(0, 58);
		Config3.showIndicator(0);
	}

	public final void handleWelcome() {
		handleNavigation();
	}

	public final void exitWelcome() {
		Config3.hideIndicator();
	}

	public final void showNewLevel() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showPlainOption(0, -1);
		Config3.showEntryPanel(1, 1, 70);
	}

	public final void handleNewLevelBack() {
		handleNavigation();
	}

	public final void showRetry() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showFirstOption(61);
		Config3.showEntry(1, 59);
	}

	public final void handleRetryBack() {
		handleNavigation();
	}

	public final void exitRetry() {
		Config3.hideIndicator();
	}

	public final void showWin() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showFirstOption(61);
		Config3.showEntry(0, 60);
		SlotManager.add((byte) 2, 0, 0);
	}

	public final void handleWinBack() {
		handleNavigation();
	}

	public final void exitWin() {
		SlotManager.removeSlot((byte) 2);
	}

	public final void showCellGame() {
		// Returning from state 22 resumes at the cell-reveal step 6 instead of the intro.
		if (previousState == 22) {
			selectSubState((byte) 6);
			return;
		}
		selectSubState((byte) 0);
	}

	public final void handleCellGame() {
		// Steps: 0 intro, 1 waits 500 ms, 2 waits for layer 3's animation, 3 reveals cells, 4 lets
		// the player move over the grid, 5 waits for event 16, 6 confirms the cell.
		switch (subState) {
		case 0:
			if (EventDispatcher.isBitSet(17)) {
				selectSubState((byte) 1);
				Config3.showEntry(1, 62);
				Timer.resume(Config.timerId = Timer.schedule(500, 37, false));
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				retreatCursor();
				return;
			}
			break;
		case 1:
			if (EventDispatcher.isBitSet(37)) {
				Timer.cancel(Config.timerId);
				Config.timerId = -1;
				Config3.hideEntry();
				SlotManager.add((byte) 3);
				selectSubState((byte) 2);
				return;
			}
			break;
		case 2:
			// Queue value 3 under event 16 marks layer 3's animation end.
			if (EventDispatcher.isQueued(16, 3)) {
				Config3.hideOption();
				selectSubState((byte) 3);
				Config3.showGridA();
				// All six cells start hidden; step 3 shows one per 100 ms tick.
				for (int i = 0; i < 6; i++) {
					ElementRegistry.getSlotObject((byte) 3, i).setVisible(false);
				}
				Timer.resume(Config.timerId = Timer.schedule(100, 37, false));
				Config3.focusedIndex = 0;
				return;
			}
			break;
		case 3:
			if (EventDispatcher.isBitSet(37)) {
				// focusedIndex counts the revealed cells. At 6 all are shown, so it is reset to 0
				// for the selection step.
				if (Config3.focusedIndex == 6) {
					Config3.focusedIndex = 0;
					selectSubState((byte) 4);
					return;
				}
				Timer.resume(Config.timerId = Timer.schedule(100, 37, false));
				ElementRegistry.getSlotObject((byte) 3, Config3.focusedIndex).setVisible(true);
				Config3.focusedIndex++;
				return;
			}
			break;
		case 4:
			if (EventDispatcher.isBitSet(17)) {
				selectSubState((byte) 5);
				// Unlocking layer 4 lets it animate; its end is awaited through event 16 in step
				// 5.
				SlotManager.setLocked(SlotManager.findSlot((byte) 4), false);
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				Config3.hideGridA();
				selectSubState((byte) 0);
				return;
			}
			if (EventDispatcher.isQueued(0, -3)) {
				// Grid moves use index arithmetic. With 3 columns and 2 rows, index 4 moves left
				// to 3 (4 % 3 = 1), right from 5 is blocked (5 % 3 = 2), up goes 4 to 1, and down
				// goes 1 to 4 (1 / 3 = 0 < 1). A blocked move breaks, so later keys are not tried
				// that frame.
				if (Config3.focusedIndex % Config3.gridColumns > 0) {
					Config3.focusGridA(Config3.focusedIndex - 1);
					return;
				}
				break;
			}
			if (EventDispatcher.isQueued(0, -4)) {
				if (Config3.focusedIndex % Config3.gridColumns < Config3.gridColumns - 1) {
					Config3.focusGridA(Config3.focusedIndex + 1);
					return;
				}
				break;
			}
			if (EventDispatcher.isQueued(0, -1)) {
				if (Config3.focusedIndex >= Config3.gridColumns) {
					Config3.focusGridA(Config3.focusedIndex - Config3.gridColumns);
					return;
				}
				break;
			}
			if (EventDispatcher.isQueued(0, -2) && Config3.focusedIndex / Config3.gridColumns < Config3.gridRows - 1) {
				Config3.focusGridA(Config3.focusedIndex + Config3.gridColumns);
				return;
			}
			break;
		case 5:
			if (EventDispatcher.isBitSet(16)) {
				Config3.hideGridA();
				selectSubState((byte) 6);
				return;
			}
			break;
		case 6:
			if (EventDispatcher.isBitSet(17)) {
				// The chosen cell index is kept in currentStats[2] before moving on.
				Config3.currentStats[2] = Config3.focusedIndex;
				advanceCursor();
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				Config3.hideOption();
				Config3.hideEntry();
				selectSubState((byte) 4);
			}
			break;
		default:
			break;
		}
	}

	public final void showCellResult() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showFirstOption(Config3.chosenTileId());
		Config3.showEntry(1, 63);
	}

	public final void handleCellResult() {
		handleNavigation();
	}

	public final void showNameEntry() {
		if (!SlotManager.containsId(18)) {
			SlotManager.add((byte) 18);
		}
		Config3.showOption1();
		Config3.showEntry(0, 71);
		Config3.showBanner(1);
		Config3.buildPanelByType(0);
		// Restores a name typed earlier, so going back and forth keeps the input.
		if (Config3.pendingData != null) {
			((T9TextField) ElementRegistry.getSlotObject((byte) 29, 0)).setContent(Config3.pendingData);
		}
		layoutButtons();
	}

	public final void handleNameEntry() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (EventDispatcher.isBitSet(17)) {
			// Read after handleNavigation has only queued the switch; the field is still present
			// because the exit runs later in run's switch block.
			Config3.pendingData = ByteArrays.trimSpaces(((T9TextField) ElementRegistry.getSlotObject((byte) 29, 0)).getContent());
		}
	}

	public final void showAge() {
		Config3.showOption1();
		Config3.showEntry(0, 72);
		Config3.showBanner(0);
		Config3.buildPanelByType(1);
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 29), 0).setTextId(85);
		T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
		// This field accepts values from 16 to 99.
		field.minValue = 16;
		field.maxValue = 99;
		// A zero age is treated as not entered and leaves the field empty.
		if (Config3.currentStats[3] != 0) {
			field.setContent(ByteArrays.toDecimalBytes(Config3.currentStats[3], 0));
		}
		layoutButtons();
	}

	public final void handleAge() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (EventDispatcher.isBitSet(17)) {
			T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
			Config3.currentStats[3] = field.getValue();
		}
	}

	public final void showMonth() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption1();
		Config3.showEntry(0, 73);
		Config3.showBanner(0);
		Config3.buildPanelByType(2);
		// The month text comes from currentStats[4]; the left and right keys step it through
		// previousMonth and nextMonth.
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 29), 0).setTextId(Config3.monthTextId(Config3.currentStats[4]));
	}

	public final void handleMonth() {
		if (!handleNavigation()) {
			if (EventDispatcher.isQueued(0, -3)) {
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 29), 0).setTextId(Config3.monthTextId(Config3.previousMonth()));
				return;
			}
			if (EventDispatcher.isQueued(0, -4)) {
				ElementRegistry.getTextBox(SlotManager.findSlot((byte) 29), 0).setTextId(Config3.monthTextId(Config3.nextMonth()));
			}
		}
	}

	private static ItemListView buildItemList(int[] items) {
		int slot;
		// The list takes the bounds of panel 0 in layer 36.
		Rect bounds = ElementRegistry.getPanel(slot = SlotManager.findSlot((byte) 36), 0).bounds;
		ItemListView list = new ItemListView(bounds, items, (byte) 3, 1, true);
		list.focusColor = 0xff00ff;
		int prevIcon = Cleanup.packId(76, 0, 0);
		int nextIcon = Cleanup.packId(76, 1, 0);
		list.itemImage = prevIcon;
		list.selectedImage = nextIcon;
		list.spacing = 9;
		// The text inset grows by the wider of the two item icons, so the text clears whichever
		// icon is drawn.
		list.textInset += Math.max(Cleanup.getImageWidth(prevIcon), Cleanup.getImageWidth(nextIcon));
		list.blinkImage = Cleanup.packId(76, 2, 0);
		// These tile ids are the ones showRows uses for its up and down arrows.
		Tile up = ElementRegistry.findTile(slot, 196642);
		Tile down = ElementRegistry.findTile(slot, 262178);
		list.upArrow = up;
		list.downArrow = down;
		list.layout();
		return list;
	}

	public final void showItemPick() {
		ElementRegistry.setSoftKeys(22, 12);
		Config3.hideInputPanel();
		Config3.showOption1();
		Config3.showEntry(3, 74);
		// The list is added to layer 36 and removed by exitItemPick.
		ElementRegistry.addObject(SlotManager.findSlot((byte) 36), buildItemList(Config3.buildRange90()), true);
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 36), 0).setScrollMode((byte) 1);
		Config3.showBanner(1);
	}

	public final void handleItemPick() {
		handleNavigation();
	}

	public final void exitItemPick() {
		ItemListView list = (ItemListView) ElementRegistry.getObject(SlotManager.findSlot((byte) 36), 7);
		// The selected index is stored in currentStats[5], and the list's area is repainted before
		// the list is removed and disposed.
		Config3.currentStats[5] = list.selected;
		list.repaintRegion(list.bounds);
		ElementRegistry.removeObject(list);
		list.dispose();
	}

	public final void showItemPickB() {
		Config3.hideInputPanel();
		ElementRegistry.setSoftKeys(22, 12);
		Config3.showOption1();
		Config3.showEntry(3, 75);
		ElementRegistry.addObject(SlotManager.findSlot((byte) 36), buildItemList(Config3.buildRange96()), true);
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 36), 0).setScrollMode((byte) 1);
		Config3.showBanner(0);
	}

	public final void handleItemPickB() {
		handleNavigation();
	}

	public final void exitItemPickB() {
		ItemListView list = (ItemListView) ElementRegistry.getObject(SlotManager.findSlot((byte) 36), 7);
		// Same as exitItemPick, but the choice goes into currentStats[6].
		Config3.currentStats[6] = list.selected;
		list.repaintRegion(list.bounds);
		ElementRegistry.removeObject(list);
		list.dispose();
	}

	public final void showFriendName() {
		Config3.showOption1();
		Config3.showEntry(0, 76);
		Config3.showBanner(1);
		Config3.buildPanelByType(0);
		// Restores earlier input from pendingExtra, as showNameEntry does with pendingData.
		if (Config3.pendingExtra != null) {
			((T9TextField) ElementRegistry.getSlotObject((byte) 29, 0)).setContent(Config3.pendingExtra);
		}
		layoutButtons();
	}

	public final void handleFriendName() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (EventDispatcher.isBitSet(17)) {
			Config3.pendingExtra = ByteArrays.trimSpaces(((T9TextField) ElementRegistry.getSlotObject((byte) 29, 0)).getContent());
		}
	}

	public final void showGridPick() {
		Config3.hideInputPanel();
		ElementRegistry.setSoftKeys(22, 12);
		Config3.showOption1();
		Config3.showEntry(0, 77);
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 36), 0).setScrollMode((byte) 1);
		Config3.showBanner(1);
		Config3.showGridB();
		// Focus starts on cell 0; handleGridPick uses the same index arithmetic as the cell game.
		Config3.focusGridB(0);
	}

	public final void handleGridPick() {
		if (!handleNavigation()) {
			if (EventDispatcher.isQueued(0, -3)) {
				if (Config3.focusedIndex % Config3.gridColumns > 0) {
					Config3.focusGridB(Config3.focusedIndex - 1);
					return;
				}
			} else if (EventDispatcher.isQueued(0, -4)) {
				if (Config3.focusedIndex % Config3.gridColumns < Config3.gridColumns - 1) {
					Config3.focusGridB(Config3.focusedIndex + 1);
					return;
				}
			} else if (EventDispatcher.isQueued(0, -1)) {
				if (Config3.focusedIndex >= Config3.gridColumns) {
					Config3.focusGridB(Config3.focusedIndex - Config3.gridColumns);
					return;
				}
			} else if (EventDispatcher.isQueued(0, -2) && Config3.focusedIndex / Config3.gridColumns < Config3.gridRows - 1) {
				Config3.focusGridB(Config3.focusedIndex + Config3.gridColumns);
			}
		}
	}

	public final void exitGridPick() {
		Config3.hideGridB();
	}

	public final void showTimesPerDay() {
		Config3.showOption1();
		Config3.showEntry(0, 78);
		Config3.showBanner(0);
		Config3.buildPanelByType(1);
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 29), 0).setTextId(86);
		T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
		field.minValue = 1;
		field.maxValue = 99;
		// Only a positive stored count is shown again; the field accepts 1 to 99.
		if (Config3.currentStats[8] > 0) {
			field.setContent(ByteArrays.toDecimalBytes(Config3.currentStats[8], 0));
		}
		layoutButtons();
	}

	public final void handleTimesPerDay() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (EventDispatcher.isBitSet(17)) {
			T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
			Config3.currentStats[8] = field.getValue();
		}
	}

	public final void showAmountPerDay() {
		Config3.showOption1();
		Config3.showEntry(0, 79);
		Config3.showBanner(0);
		Config3.buildPanelByType(3);
		T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
		field.minValue = 25;
		field.maxValue = 2500;
		if (Config3.currentStats[9] > 0) {
			// The amount, 25 to 2500, is formatted to the field's capacity.
			field.setContent(ByteArrays.toDecimalBytes(Config3.currentStats[9], field.getCapacity()));
		}
		layoutButtons();
	}

	public final void handleAmountPerDay() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (EventDispatcher.isBitSet(17)) {
			T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
			Config3.currentStats[9] = field.getValue();
		}
	}

	public final void showYears() {
		Config3.showOption1();
		Config3.showEntry(0, 80);
		Config3.showBanner(2);
		Config3.buildPanelByType(1);
		ElementRegistry.getTextBox(SlotManager.findSlot((byte) 29), 0).setTextId(87);
		T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
		field.minValue = 1;
		// The limit of this count is the age from the age screen (Config3.currentStats[3]).
		field.maxValue = Config3.currentStats[3];
		if (Config3.currentStats[10] > 0) {
			// The stored value goes through yearsSince both when shown here and when stored by
			// handleYears.
			field.setContent(ByteArrays.toDecimalBytes(Config3.yearsSince(Config3.currentStats[10]), 0));
		}
		layoutButtons();
	}

	public final void handleYears() {
		if (!handleNavigation()) {
			layoutButtons();
		}
		if (EventDispatcher.isBitSet(17)) {
			T9TextField field = (T9TextField) ElementRegistry.getSlotObject((byte) 29, 0);
			Config3.currentStats[10] = Config3.yearsSince(field.getValue());
		}
	}

	public final void showEnd() {
		Config3.hideInputPanel();
		Config3.hideBanner();
		Config3.hideIndicator();
		Config3.showOption1();
		// Returning from state 33 resumes at step 1.
		if (previousState == 33) {
			selectSubState((byte) 1);
			return;
		}
		selectSubState((byte) 0);
	}

	/**
	 * Two steps: forward moves from step 0 to 1 and then leaves; back from step 1 returns to step
	 * 0 and from step 0 leaves backwards.
	 */
	public final void handleEndSelect() {
		switch (subState) {
		case 0:
			if (EventDispatcher.isBitSet(17)) {
				selectSubState((byte) 1);
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				retreatCursor();
				return;
			}
			break;
		case 1:
			if (EventDispatcher.isBitSet(17)) {
				advanceCursor();
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				selectSubState((byte) 0);
			}
			break;
		default:
			break;
		}
	}

	public final void clearOverlays() {
		// Removes layers 30 and 28, the two panels that state 32's steps swap between.
		if (SlotManager.containsId(30)) {
			SlotManager.removeSlot((byte) 30);
		}
		if (SlotManager.containsId(28)) {
			SlotManager.removeSlot((byte) 28);
		}
	}

	public final void showRemainder() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption1();
		// Returning from state 57 resumes at step 1.
		if (previousState == 57) {
			selectSubState((byte) 1);
			return;
		}
		selectSubState((byte) 0);
	}

	public final void handleRemainder() {
		switch (subState) {
		case 0:
			if (EventDispatcher.isBitSet(17)) {
				selectSubState((byte) 1);
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				retreatCursor();
				return;
			}
			break;
		case 1:
			if (EventDispatcher.isBitSet(17)) {
				// The banner is hidden before leaving forward.
				Config3.hideBanner();
				advanceCursor();
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				selectSubState((byte) 0);
			}
			break;
		default:
			break;
		}
	}

	public final void showCountBack() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.hideBanner();
		Config3.showOption1();
		Config3.showEntry(1, 84);
	}

	public final void handleCountBack() {
		handleNavigation();
	}

	public final void showProgress() {
		SlotManager.add((byte) 18);
		int frames = Config3.countBetterSlots();
		// Layer 7 starts and ends on frame count * 2: 2 better slots give frame 4.
		SlotManager.add((byte) 7, frames << 1, frames << 1);
		ElementRegistry.resetRoot();
		Timer.resume(Config.timerId = Timer.schedule(500, 37, false));
	}

	public final void handleProgress() {
		if (EventDispatcher.isBitSet(37)) {
			Timer.cancel(Config.timerId);
			Config.timerId = -1;
			// After 500 ms, dialog 47 with style 4 shows the score labels; when it closes the
			// screen goes on.
			openDialog((byte) 4, 47);
		}
		if (EventDispatcher.isBitSet(29)) {
			if (Config.stageMenuOpen) {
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
		ElementRegistry.setSoftKeys(18, 12);
		// Entered from state 13 it starts on page 0; entered backwards it starts on the last page,
		// 4.
		if (previousState == 13) {
			selectSubState((byte) 0);
			return;
		}
		selectSubState((byte) 4);
	}

	public final void handleEnter() {
		// Event 37 lets Config3.stepLevel run its own timed step.
		if (EventDispatcher.isBitSet(37)) {
			Config3.stepLevel();
			return;
		}
		if (EventDispatcher.isBitSet(17)) {
			if (subState == 4) {
				advanceCursor();
				return;
			}
			// Each page turn changes pageIndex by one, matching the step so back and forward stay
			// aligned.
			Config3.pageIndex++;
			selectSubState((byte) (subState + 1));
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			if (subState == 0) {
				retreatCursor();
				return;
			}
			Config3.pageIndex--;
			selectSubState((byte) (subState - 1));
		}
	}

	public final void exitEnter() {
		SlotManager.removeSlot((byte) 16);
	}

	public final void showScore() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption2();
		selectSubState((byte) 0);
	}

	public final void handleScore() {
		if (EventDispatcher.isBitSet(17)) {
			switch (subState) {
			case 0:
				// Leaving step 0 removes layer 17, which state 35's step 0 adds; exitScore removes
				// it if still there.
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
		if (EventDispatcher.isBitSet(18)) {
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
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption2();
		Config3.showEntry(1, 146);
	}

	public final void handleStage() {
		// The reset clears the event queue, so it runs before the switch that forward queues.
		if (EventDispatcher.isBitSet(17)) {
			ElementRegistry.resetState();
			advanceCursor();
			return;
		}
		handleNavigation();
	}

	public final void showCharge() {
		ElementRegistry.setSoftKeys(18, 12);
		SlotManager.add((byte) 18);
		Config3.showOption2();
		Config3.showEntry(1, Config3.getSpecialCodeA());
	}

	public final void handleCharge() {
		handleNavigation();
	}

	public final void showDone() {
		ElementRegistry.setSoftKeys(18, 12);
		Config3.selectGameMode();
		SlotManager.add((byte) 18);
		Config3.showOption2();
		Config3.showEntry(1, Config3.getCodeMid(Config3.gameMode));
	}

	public final void handleDone() {
		handleNavigation();
	}

	public final void showSummary() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption2();
		Config3.showEntry(1, Config3.getSpecialCodeB());
	}

	public final void handleSummary() {
		handleNavigation();
	}

	public final void showOperator() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(22, 12);
		Config3.showOption2();
		Config3.showEntry(0, Config3.getSpecialCodeD());
		SlotManager.add((byte) 1, 1);
	}

	public final void handleOperator() {
		handleOptions();
	}

	public final void startGameZero() {
		// Each start handler opens one level number, and its play handler always runs playLevel.
		openLevel(0);
	}

	public final void playGameZero() {
		playLevel();
	}

	public final void startGameOne() {
		openLevel(1);
	}

	public final void playGameOne() {
		playLevel();
	}

	public final void startGameTwo() {
		openLevel(2);
	}

	public final void playGameTwo() {
		playLevel();
	}

	public final void showBriefing() {
		SlotManager.add((byte) 18);
		Config3.showOption3();
		Config3.showEntry(1, 43);
		ElementRegistry.setSoftKeys(18, 12);
	}

	public final void handleBriefing() {
		handleNavigation();
	}

	public final void showBriefingHint() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption3();
		Config3.showEntry(1, Config3.getSpecialCodeA());
	}

	public final void handleBriefingHint() {
		handleNavigation();
	}

	public final void showBriefingStats() {
		Config3.selectGameMode();
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption3();
		Config3.showEntry(1, Config3.getCodeMid(Config3.gameMode));
	}

	public final void handleBriefingStats() {
		handleNavigation();
	}

	public final void showBriefingSummary() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption3();
		Config3.showEntry(1, Config3.getSpecialCodeB());
	}

	public final void handleBriefingSummary() {
		handleNavigation();
	}

	public final void showBriefingExtra() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption3();
		Config3.showEntry(1, Config3.getSpecialCodeC());
	}

	public final void handleBriefingExtra() {
		handleNavigation();
	}

	public final void showBriefingOperator() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(22, 12);
		Config3.showOption3();
		Config3.showEntry(0, Config3.getSpecialCodeD());
		SlotManager.add((byte) 1, 1);
	}

	public final void handleBriefingOperator() {
		handleOptions();
	}

	public final void startGameThree() {
		openLevel(3);
	}

	public final void playGameThree() {
		playLevel();
	}

	public final void showFirstBanner() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showPlainOption(3, 208);
		Config3.showEntry(1, 44);
	}

	public final void handleFirstBanner() {
		handleNavigation();
	}

	public final void startGameSix() {
		openLevel(6);
	}

	public final void playGameSix() {
		playLevel();
	}

	public final void showSecondBanner() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showPlainOption(3, 207);
		Config3.showEntry(1, 235);
	}

	public final void handleSecondBanner() {
		handleNavigation();
	}

	public final void showThirdBanner() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showPlainOption(3, 206);
		Config3.showEntry(1, 344);
	}

	public final void handleThirdBanner() {
		handleNavigation();
	}

	public final void startGameNine() {
		openLevel(9);
	}

	public final void playGameNine() {
		playLevel();
	}

	public final void startGameFour() {
		openLevel(4);
	}

	public final void playGameFour() {
		playLevel();
	}

	public final void startGameFive() {
		openLevel(5);
	}

	public final void playGameFive() {
		playLevel();
	}

	public final void startGameEight() {
		openLevel(8);
	}

	public final void playGameEight() {
		playLevel();
	}

	public final void showFourthBanner() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showPlainOption(3, 205);
		Config3.showEntry(1, 243);
	}

	public final void handleFourthBanner() {
		handleNavigation();
	}

	public final void startGameSeven() {
		openLevel(7);
	}

	public final void playGameSeven() {
		playLevel();
	}

	public final void showClosing() {
		SlotManager.add((byte) 18);
		ElementRegistry.setSoftKeys(18, 12);
		Config3.showOption3();
		Config3.showEntry(1, 346);
	}

	public final void handleClosing() {
		handleNavigation();
	}

	public final void showPlay() {
		ElementRegistry.setSoftKeys(-1, -1);
		SlotManager.add((byte) 117);
		SlotManager.add((byte) 18);
		SlotManager.add((byte) 114);
		SlotManager.add((byte) 116);
		// Layer 116 moves to a board position for the current stage. With boardBase 10, stride 3
		// and stage 2, that is 10 + 6 + 1 = 17.
		SlotManager.moveSlot((byte) 116, Config.boardBase + Config3.currentStage() * Config.boardStride + 1, 0, true);
	}

	public final void handlePlay() {
		// When layer 116 finishes, a stage before the last waits a 1000 ms timer (event 27) before
		// moving on. The last stage replaces the top layer with 115, whose end moves on.
		if (EventDispatcher.isQueued(16, 116)) {
			if (Config3.currentStage() < Config3.getStageCount(2) - 1) {
				Timer.resume(Config.timerId = Timer.schedule(1000, 27, false));
			} else {
				SlotManager.trim(1);
				SlotManager.add((byte) 115);
			}
		}
		if (EventDispatcher.isQueued(16, 115)) {
			advanceCursor();
		}
		if (EventDispatcher.isBitSet(27)) {
			advanceCursor();
		}
	}

	public final void showBoard() {
		AudioPlayer.stopPlayer();
		Config.cursor = 0;
		Config.topRow = 0;
		// Every row starts unchecked and the cursor starts on row 0 at the top.
		for (int i = 0; i < Config.skipped.length; i++) {
			Config.skipped[i] = false;
		}
		ElementRegistry.setSoftKeys(18, 12);
		SlotManager.add((byte) 118, 0, 13);
		int slot = SlotManager.add((byte) 119);
		// The cursor starts on the upper row, so only its highlight stays.
		ElementRegistry.findTile(slot, 131150, 1).setVisible(false);
		ElementRegistry.findTile(slot, 16842786, 1).setVisible(false);
		ElementRegistry.findTile(slot, 16908322, 1).setVisible(false);
		showRows(slot);
	}

	/**
	 * Checklist of Config.skipped rows, shown two at a time. topRow is the upper visible row and
	 * cursor is always topRow or topRow + 1.
	 */
	public final void handleBoard() {
		int slot = SlotManager.findSlot((byte) 119);
		if (EventDispatcher.isBitSet(18)) {
			AudioPlayer.playDefault();
			retreatCursor();
			return;
		}
		// Forward queues the indexes of rows whose skipped flag is false. With four rows and rows
		// 1 and 3 set, the queue is [0, 2]. With no such rows the queue is dropped, and
		// advanceCursor then follows its normal path.
		if (EventDispatcher.isBitSet(17)) {
			// The temporary array has room for 11 rows.
			int[] unchecked = new int[11];
			int count = 0;
			for (int i = 0; i < Config.skipped.length; i++) {
				if (!Config.skipped[i]) {
					unchecked[count++] = i;
				}
			}
			AudioPlayer.playDefault();
			if (count == 0) {
				Config3.stageQueue = null;
				advanceCursor();
				return;
			}
			Config3.stageQueue = new int[count];
			System.arraycopy(unchecked, 0, Config3.stageQueue, 0, count);
			Config3.queueIndex = 0;
			advanceCursor();
			return;
		}
		boolean changed = false;
		// Moving up from the lower visible row only moves the highlight. From the upper row,
		// topRow scrolls up with the cursor: topRow 3 and cursor 3 become 2 and 2.
		if (EventDispatcher.isQueued(0, -1) && Config.cursor > 0) {
			if (Config.cursor != Config.topRow) {
				ElementRegistry.findTile(slot, 131150, 0).setVisible(true);
				ElementRegistry.findTile(slot, 131150, 1).setVisible(false);
				ElementRegistry.findTile(slot, 16842786, 0).setVisible(true);
				ElementRegistry.findTile(slot, 16908322, 0).setVisible(true);
				ElementRegistry.findTile(slot, 16842786, 1).setVisible(false);
				ElementRegistry.findTile(slot, 16908322, 1).setVisible(false);
			} else {
				Config.topRow--;
			}
			Config.cursor--;
			changed = true;
		}
		// Moving down from the upper row moves the highlight down. From the lower row, the view
		// scrolls by increasing topRow.
		if (EventDispatcher.isQueued(0, -2) && Config.cursor < Config.skipped.length - 1) {
			if (Config.cursor == Config.topRow) {
				ElementRegistry.findTile(slot, 131150, 0).setVisible(false);
				ElementRegistry.findTile(slot, 131150, 1).setVisible(true);
				ElementRegistry.findTile(slot, 16842786, 0).setVisible(false);
				ElementRegistry.findTile(slot, 16908322, 0).setVisible(false);
				ElementRegistry.findTile(slot, 16842786, 1).setVisible(true);
				ElementRegistry.findTile(slot, 16908322, 1).setVisible(true);
			} else {
				Config.topRow++;
			}
			Config.cursor++;
			changed = true;
		}
		if (changed) {
			showRows(slot);
		}
		// Layer 118 is treated as idle once its value reaches 13. A pending animation then starts,
		// with a sound when it is animation 4.
		if (SlotManager.getSlotValue((byte) 118) >= 13 && Config.pendingAnimation != -1) {
			SlotManager.add((byte) 118, (byte) 118, Config.pendingAnimation, 13);
			if (Config.pendingAnimation == 4) {
				AudioPlayer.play(1, (byte) 0, 100, 1);
			}
			Config.pendingAnimation = -1;
		}
		if (EventDispatcher.isQueued(0, -3) || EventDispatcher.isQueued(0, -4)) {
			// Key code -3 or -4 toggles the cursor row. cursor - topRow picks the visible row (0
			// or 1) whose tile and tick are updated, and the animation to play is queued for the
			// check above.
			Config.skipped[Config.cursor] = !Config.skipped[Config.cursor];
			((Tile) ElementRegistry.getSlotObject((byte) 119, Config.cursor - Config.topRow)).setTileIndex(Config.skipped[Config.cursor] ? 65746 : 16842962, false);
			ElementRegistry.findTile(slot, 65747, Config.cursor - Config.topRow).setVisible(Config.skipped[Config.cursor]);
			Config.pendingAnimation = Config.skipped[Config.cursor] ? 4 : 0;
		}
	}

	/** Shows the arrows, the two visible rows with their ticks and the note of the cursor row. */
	private void showRows(int slot) {
		// The up arrow shows unless the cursor is on the first row, and the down arrow unless it
		// is on the last.
		if (Config.cursor > 0) {
			ElementRegistry.findTile(slot, 196642, 0).setVisible(true);
		} else {
			ElementRegistry.findTile(slot, 196642, 0).setVisible(false);
		}
		if (Config.cursor < Config.skipped.length - 1) {
			ElementRegistry.findTile(slot, 262178, 0).setVisible(true);
		} else {
			ElementRegistry.findTile(slot, 262178, 0).setVisible(false);
		}
		// Rows topRow and topRow + 1 are both read, so Config.skipped needs at least two entries;
		// box 2 scrolls the title of the cursor row.
		ElementRegistry.getTextBox(slot, 0).setTextId(Config.rowLabels[Config.topRow]);
		ElementRegistry.getTextBox(slot, 0).setScrollMode((byte) 0);
		ElementRegistry.getTextBox(slot, 1).setTextId(Config.rowLabels[Config.topRow + 1]);
		ElementRegistry.getTextBox(slot, 1).setScrollMode((byte) 0);
		ElementRegistry.getTextBox(slot, 2).setTextId(Config.rowTitles[Config.cursor]);
		ElementRegistry.getTextBox(slot, 2).setScrollMode((byte) 1);
		((Tile) ElementRegistry.getSlotObject((byte) 119, 0)).setTileIndex(Config.skipped[Config.topRow] ? 65746 : 16842962, false);
		((Tile) ElementRegistry.getSlotObject((byte) 119, 1)).setTileIndex(Config.skipped[Config.topRow + 1] ? 65746 : 16842962, false);
		ElementRegistry.findTile(slot, 65747, 0).setVisible(Config.skipped[Config.topRow]);
		ElementRegistry.findTile(slot, 65747, 1).setVisible(Config.skipped[Config.topRow + 1]);
	}

	public final void showBoardMove() {
		ElementRegistry.setSoftKeys(18, 12);
		SlotManager.add((byte) 18);
		// Entered from state 13 it starts on page 0, otherwise on its last page, 3.
		if (previousState == 13) {
			selectSubState((byte) 0);
			return;
		}
		selectSubState((byte) 3);
	}

	public final void handleBoardMove() {
		if (EventDispatcher.isBitSet(17)) {
			if (subState == 3) {
				advanceCursor();
				return;
			}
			Config3.pageIndex++;
			selectSubState((byte) (subState + 1));
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			if (subState == 0) {
				retreatCursor();
				return;
			}
			Config3.pageIndex--;
			selectSubState((byte) (subState - 1));
		}
	}

	public final void showSound() {
		SlotManager.add((byte) 18);
		// Layer 9 stays locked until forward unlocks it; the end of its animation, queued under
		// event 16 with value 9, moves on.
		SlotManager.setLocked(SlotManager.add((byte) 9), true);
		ElementRegistry.setSoftKeys(22, 12);
	}

	public final void handleSound() {
		if (EventDispatcher.isBitSet(17)) {
			SlotManager.setLocked(SlotManager.findSlot((byte) 9), false);
			SlotManager.markPending((byte) 9);
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			retreatCursor();
			return;
		}
		if (EventDispatcher.isQueued(16, 9)) {
			advanceCursor();
		}
	}

	public final void showSoundB() {
		ElementRegistry.resetRoot();
		SlotManager.add((byte) 6);
	}

	public final void handleSoundB() {
		// The screen moves on by itself when layer 6's animation ends.
		if (EventDispatcher.isQueued(16, 6)) {
			advanceCursor();
		}
	}

	public final void showSoundC() {
		ElementRegistry.setSoftKeys(18, 12);
		SlotManager.add((byte) 18);
		// Entered from state 13 it starts on page 0, otherwise on its last page, 5.
		if (previousState == 13) {
			selectSubState((byte) 0);
			return;
		}
		selectSubState((byte) 5);
	}

	public final void handleSoundC() {
		if (EventDispatcher.isBitSet(17)) {
			if (subState == 5) {
				advanceCursor();
				return;
			}
			Config3.pageIndex++;
			selectSubState((byte) (subState + 1));
			return;
		}
		if (EventDispatcher.isBitSet(18)) {
			if (subState == 0) {
				retreatCursor();
				return;
			}
			Config3.pageIndex--;
			selectSubState((byte) (subState - 1));
		}
	}

	public final void showOptionsOverlay() {
		// Flags 5 add the backdrop and make input modal while layers and timers are frozen.
		pushContext(5);
		AudioPlayer.pause();
		int slot;
		ElementRegistry.getPanel(slot = SlotManager.add((byte) 24), 2).setVisible(false);
		ElementRegistry.getTextBox(slot, 0).setTextId(53);
		ElementRegistry.setSoftKeys(21, -1);
		// Remembers whether the soft-key labels were on, so exitOptionsOverlay can turn them off
		// again.
		Config.softKeysWereEnabled = ElementRegistry.root.labelsVisible;
		ElementRegistry.root.setEnabled(true);
	}

	public final void handleOptionsOverlay() {
		if (EventDispatcher.isBitSet(17)) {
			goTo(Config.optionsReturnState);
		}
	}

	public final void exitOptionsOverlay() {
		SlotManager.trim(1);
		popContext();
		AudioPlayer.resume();
		if (!Config.softKeysWereEnabled) {
			ElementRegistry.root.setEnabled(false);
		}
	}

	public final void showPauseMenu() {
		pushContext(5);
		AudioPlayer.pause();
		int slot = SlotManager.add((byte) 24);
		Sprite area = ElementRegistry.getPanel(slot, 2);
		int[] items;
		// While playing, the menu lists three entries; otherwise the first is left out and
		// handlePauseMenu shifts the index by one.
		if (Config3.playing) {
			items = new int[]{50, 6, 51};
		} else {
			items = new int[]{6, 51};
		}
		ElementRegistry.replaceObject(area, new ItemListView(area.bounds, items), true);
		if (items.length <= 1 && !Config3.isGameState(resolveState(Config.pauseReturnState))) {
			selectSubState((byte) 3);
			return;
		}
		selectSubState((byte) 0);
	}

	public final void handlePauseMenu() {
		switch (Config.pauseOption) {
		case 0:
			if (EventDispatcher.isBitSet(17)) {
				ItemListView list = (ItemListView) ElementRegistry.getObject(SlotManager.findSlot((byte) 24), 7);
				int choice = list.selected;
				// Not playing, list index 1 becomes choice 2, which opens the quit confirmation
				// (step 3).
				if (!Config3.playing) {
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
			if (EventDispatcher.isBitSet(18)) {
				// Returning to a game state releases the level's held keys first.
				if (Config3.isGameState(resolveState(Config.pauseReturnState)) && Config3.currentLevel != null) {
					Config3.currentLevel.releaseKeys();
				}
				goTo(Config.pauseReturnState);
				return;
			}
			return;
		case 1:
			if (EventDispatcher.isBitSet(17)) {
				int textId;
				// The sound step reads back the text id selectSubState chose: 2 turns sound on, 3
				// turns it off.
				if ((textId = ElementRegistry.getTextBox(SlotManager.findSlot((byte) 24), 0).textId) == 2) {
					AudioPlayer.mode = 1;
				} else if (textId == 3) {
					AudioPlayer.mode = 0;
				}
				selectSubState((byte) 0);
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				selectSubState((byte) 0);
				return;
			}
			return;
		case 2:
			if (EventDispatcher.isBitSet(17)) {
				if (Config3.currentLevel != null) {
					Config3.currentLevel.releaseKeys();
				}
				// Config3.paused is turned into event 40 by run on the next frame, and the break
				// returns to the paused state.
				Config3.paused = true;
				break;
			}
			return;
		case 3:
			if (EventDispatcher.isBitSet(17)) {
				// Quitting sets closeAll so exitPauseMenu unwinds every nested context. A queued
				// stage list is dropped, and the slot hub (45) becomes the return state.
				Config.closeAll = true;
				if (Config3.isGameState(resolveState(Config.pauseReturnState))) {
					Config3.releaseGame();
				}
				if (Config3.stageQueue != null) {
					Config3.stageQueue = null;
					Config3.overrideStage = -1;
				}
				ElementRegistry.resetState();
				Config.pauseReturnState = 45;
				changeState((short) 45, (short) 3);
				return;
			}
			if (EventDispatcher.isBitSet(18)) {
				if (((ItemListView) ElementRegistry.getObject(SlotManager.findSlot((byte) 24), 7)).items.length <= 1
						&& !Config3.isGameState(resolveState(Config.pauseReturnState))) {
					if (Config3.isGameState(resolveState(Config.pauseReturnState)) && Config3.currentLevel != null) {
						Config3.currentLevel.releaseKeys();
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
		goTo(Config.pauseReturnState);
	}

	public final void exitPauseMenu() {
		SlotManager.trim(1);
		popContext();
		// With closeAll set, every remaining context is popped and the dialog stack is emptied.
		while (Config.closeAll && contextDepth > 0) {
			popContext();
			stackDepth = -1;
		}
		if (Config.closeAll) {
			SlotManager.clearFloor();
			// The popped contexts brought back the listeners of the screen that was quit.
			EventDispatcher.clearListeners();
		}
		Config.closeAll = false;
		short target;
		// Music plays again only with sound on and a return state that is neither a game state nor
		// 49. Music 0, if still loaded, resumes; otherwise the default track restarts; everything
		// else stops the player.
		if (AudioPlayer.mode != 0 && !Config3.isGameState(target = resolveState(Config.pauseReturnState)) && target != 49) {
			if (AudioPlayer.player != null && AudioPlayer.currentId == 0) {
				AudioPlayer.resume();
				return;
			}
			AudioPlayer.playDefault();
			return;
		}
		AudioPlayer.stopPlayer();
	}

	/**
	 * Opens the dialog on top of the stack. Mode 2 pushes a context with a backdrop, mode 1 a
	 * plain context, and other modes a context that keeps layers running.
	 */
	public final void showDialog() {
		// Incremented before loadDialogState, because pushDialog wrote the new entry at stackDepth
		// + 1.
		stackDepth++;
		Config.dialogKey = -1;
		loadDialogState();
		if (Config.dialogMode == 2) {
			pushContext(1);
		} else if (Config.dialogMode == 1) {
			pushContext(0);
		} else {
			pushContext(2);
		}
		// Styles 0 to 4 map to layers 19, 21, 22, 23 and 20; any other style keeps the current
		// dialogLayer.
		switch (Config.dialogStyle) {
		case 0:
			Config.dialogLayer = 19;
			break;
		case 1:
			Config.dialogLayer = 21;
			break;
		case 2:
			Config.dialogLayer = 22;
			break;
		case 3:
			Config.dialogLayer = 23;
			break;
		case 4:
			Config.dialogLayer = 20;
			break;
		default:
			break;
		}
		if (Config.dialogLayer >= 0) {
			int slot = SlotManager.add(Config.dialogLayer);
			SlotManager.markPending(Config.dialogLayer);
			// Dialogs 45 and 47 fill three text boxes with score labels, and 45 passes true.
			if (Config.dialogId == 45 || Config.dialogId == 47) {
				Config3.showScoreLabels(ElementRegistry.getTextBox(slot, 0), ElementRegistry.getTextBox(slot, 1),
						ElementRegistry.getTextBox(slot, 2), Config.dialogId == 45);
			} else {
				ElementRegistry.getTextBox(slot, 0).setTextId(Config.dialogId);
			}
		}
		ElementRegistry.setSoftKeys(Config.dialogLeftKey, Config.dialogRightKey);
		if (Config.dialogTimed) {
			// A timed dialog closes by itself through event 20 after 3000 ms.
			Timer.resume(Config.dialogTimer = Timer.schedule(3000, 20, false));
		}
	}

	public final void handleDialog() {
		// Timeout or a key rewinds and unlocks the dialog layer so its closing animation plays.
		// The key is kept in dialogKey for the owner to read after event 29.
		if (EventDispatcher.isBitSet(20)) {
			if (Config.dialogTimer != -1) {
				Timer.cancel(Config.dialogTimer);
				Config.dialogTimer = -1;
			}
			SlotManager.rewind(SlotManager.findSlot(Config.dialogLayer));
			SlotManager.setLocked(SlotManager.findSlot(Config.dialogLayer), false);
			return;
		}
		if (!EventDispatcher.isBitSet(17) && !EventDispatcher.isBitSet(18)) {
			// Once the layer reports event 16 and no longer animates, the dialog leaves for its
			// next state.
			if (EventDispatcher.isBitSet(16) && !SlotManager.isAnimating(Config.dialogLayer)) {
				goTo(Config.dialogNextState);
			}
			return;
		}
		if (EventDispatcher.isBitSet(17)) {
			Config.dialogKey = 17;
		} else {
			Config.dialogKey = 18;
		}
		SlotManager.rewind(SlotManager.findSlot(Config.dialogLayer));
		SlotManager.setLocked(SlotManager.findSlot(Config.dialogLayer), false);
	}

	public final void exitDialog() {
		if (Config.dialogLayer >= 0) {
			SlotManager.removeSlot(Config.dialogLayer);
			Config.dialogLayer = -1;
		}
		// Layer removal and the pop happen before the stack changes, so the context of the dialog
		// below is the one restored.
		popContext();
		if (Config.closeAll) {
			stackDepth = -1;
		} else {
			// After closing entry 1, entry 0 becomes current and its values are reloaded; a later
			// entry 2, if present, is copied down into entry 1.
			stackDepth--;
			if (stackDepth >= 0) {
				loadDialogState();
			}
			for (int i = stackDepth + 1; i < 2 && dialogStack[i + 1] != null; i++) {
				for (int j = 0; j < 3; j++) {
					dialogStack[i][j] = dialogStack[i + 1][j];
				}
			}
		}
		while (Config.closeAll && contextDepth > 0) {
			popContext();
		}
		Config.closeAll = false;
		// Makes run post event 29, the signal owner handlers use to react to the closed dialog.
		Config.dialogClosed = true;
	}

	public final void showCatalog() {
		int slot = SlotManager.add((byte) 0);
		// Layer 0 hosts the catalog screen, the same variant destroyApp reads the link from.
		Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		// Uses the Preferences view when its properties load, otherwise the Config2 view if that
		// one loads.
		if (Preferences.loadProperties()) {
			ElementRegistry.addObject(slot, new Preferences(screen), true);
		} else if (Config2.ensureLoaded()) {
			ElementRegistry.addObject(slot, new Config2(screen), true);
		}
		// Commands 17 and 18 are bound with no labels, and the bar is disabled while the catalog
		// shows.
		ElementRegistry.setRootSoftKeys(-1, 17, -1, 18);
		ElementRegistry.root.setEnabled(false);
	}

	public final void handleCatalog() {
		// Event 31 returns to the start menu with music and an enabled bar; event 30 quits.
		if (EventDispatcher.isBitSet(31)) {
			ElementRegistry.resetState();
			ElementRegistry.root.setEnabled(true);
			AudioPlayer.playDefault();
			changeState((short) 11, (short) 3);
			return;
		}
		if (EventDispatcher.isBitSet(30)) {
			CMIDlet.appState = 2;
		}
	}

	// saves soft keys, input, layer masks and timers before an overlay; bit 0 adds a backdrop, bit 1 keeps layers and timers live, bit 2 makes input modal
	private static void pushContext(int flags) {
		// The save arrays are made on first use, three entries each, which limits nesting to three
		// contexts.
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
		Container bar = ElementRegistry.root;
		if (bar.savedStates == null) {
			bar.savedStates = new int[3][];
			bar.savedCount = 0;
		}
		// The soft-key state is saved only while fewer than three are stored; popContext restores
		// the newest.
		if (bar.savedCount < 3) {
			bar.savedStates[bar.savedCount] = new int[6];
			bar.savedStates[bar.savedCount][0] = bar.leftTextId;
			bar.savedStates[bar.savedCount][1] = bar.leftCommand;
			bar.savedStates[bar.savedCount][2] = bar.pendingIndex;
			bar.savedStates[bar.savedCount][3] = bar.centerCommand;
			bar.savedStates[bar.savedCount][4] = bar.rightTextId;
			bar.savedStates[bar.savedCount][5] = bar.rightCommand;
			bar.savedCount++;
		}
		if ((flags & 4) != 0) {
			EventDispatcher.pushState(true);
		} else {
			EventDispatcher.pushState(false);
		}
		EventDispatcher.clearListeners();
		EventDispatcher.clearQueue();
		// The hidden mask is saved for every context, whatever the flags.
		savedHiddenMasks[contextDepth] = SlotManager.hiddenMask;
		if ((flags & 2) == 0) {
			masksSaved[contextDepth] = true;
			savedLockedMasks[contextDepth] = SlotManager.lockedMask;
			// Frozen contexts lock every slot: with 5 slots the mask becomes (1 << 5) - 1 = 31.
			// Animation and pending masks are cleared as well.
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
		// The backdrop is added only when none is shown, and overlayDepth records the depth so the
		// matching pop removes it.
		if ((flags & 1) != 0 && overlayDepth < 0) {
			PaintedRect backdrop = new PaintedRect(0, 0, 240, 320, 0);
			backdrop.setStyle((byte) 4);
			Sprite[] elements = new Sprite[]{backdrop};
			if (elements.length > 0) {
				int slot = SlotManager.add((byte) 120);
				for (int i = 0; i < elements.length; i++) {
					elements[i].state = (byte) i;
					ElementRegistry.addObject(slot, elements[i]);
				}
				overlayDepth = contextDepth;
			}
		}
		// The timer state is saved first. Frozen contexts then pause every timer (-1000 = all), while
		// live ones pause all but type-12 timers; popContext only unpauses what was running.
		savedTimers[contextDepth] = Timer.pausedMask();
		if ((flags & 2) == 0) {
			Timer.pause(-1000);
		} else {
			Timer.pauseExceptAnimation();
		}
		// Incremented last, so every save above used the depth from before this push.
		contextDepth++;
	}

	private static void popContext() {
		// Does nothing when no context is saved.
		if (contextDepth <= 0) {
			return;
		}
		// The backdrop goes away only when the pop returns to the depth where it was added.
		if (--contextDepth == overlayDepth) {
			SlotManager.removeSlot((byte) 120);
			overlayDepth = -1;
			System.gc();
		}
		EventDispatcher.clearListeners();
		EventDispatcher.clearQueue();
		EventDispatcher.popState();
		// Restores the timer pause mask saved before the push, so only timers running then run
		// again.
		Timer.setPausedMask(savedTimers[contextDepth]);
		SlotManager.hiddenMask = (short) savedHiddenMasks[contextDepth];
		SlotManager.orderFloor = savedFloors[contextDepth];
		if (masksSaved[contextDepth]) {
			SlotManager.lockedMask = savedLockedMasks[contextDepth];
			SlotManager.animMask = savedAnimMasks[contextDepth];
			SlotManager.pendingMask = savedPendingMasks[contextDepth];
		}
		Container bar = ElementRegistry.root;
		if (bar.savedStates != null && bar.savedCount - 1 >= 0) {
			bar.savedCount--;
			bar.leftTextId = bar.savedStates[bar.savedCount][0];
			bar.leftCommand = bar.savedStates[bar.savedCount][1];
			bar.pendingIndex = bar.savedStates[bar.savedCount][2];
			bar.centerCommand = bar.savedStates[bar.savedCount][3];
			bar.rightTextId = bar.savedStates[bar.savedCount][4];
			bar.rightCommand = bar.savedStates[bar.savedCount][5];
			bar.savedStates[bar.savedCount] = null;
			bar.requestRepaint();
		}
	}

	/**
	 * Questions are not timed and use mode 0, whose context keeps layers and timers live.
	 */
	private void openQuestion(int dialogId) {
		pushDialog((byte) 0, dialogId, state, false, 0);
	}

	private void openDialog(byte style, int dialogId) {
		pushDialog(style, dialogId, state, true, 0);
	}

	// each entry: [0] dialog id, [1] owner state << 16 | next state, [2] style << 8 | timed << 7 | mode
	private void pushDialog(byte style, int dialogId, short nextState, boolean timed, int mode) {
		// With a dialog already open, its current Config values are written back into its entry
		// first, so it can be restored once the new one closes.
		if (stackDepth >= 0) {
			dialogStack[stackDepth] = new int[3];
			dialogStack[stackDepth][0] = Config.dialogId;
			dialogStack[stackDepth][1] = (Config.dialogOwner & 0xffff) << 16 | Config.dialogNextState & 0xffff;
			dialogStack[stackDepth][2] = 0xff00 & Config.dialogStyle << 8 | (Config.dialogTimed ? 1 : 0) << 7 | 0x3f & Config.dialogMode;
		}
		dialogStack[stackDepth + 1] = new int[3];
		dialogStack[stackDepth + 1][0] = dialogId;
		dialogStack[stackDepth + 1][1] = (state & 0xffff) << 16 | nextState & 0xffff;
		// Packing example: style 3, timed, mode 1 gives 0x300 | 0x80 | 1 = 0x381. Owner 21 with
		// next state 21 gives 21 << 16 | 21 = 1376277.
		dialogStack[stackDepth + 1][2] = 0xff00 & style << 8 | (timed ? 1 : 0) << 7 | 0x3f & mode;
		Config.dialogLeftKey = -1;
		Config.dialogRightKey = -1;
		// Switches to the dialog state 4 directly; the dialog is loaded from the stack when state
		// 4 is entered.
		changeState((short) 4, (short) 1);
		// The switch to state 4 is queued. The exit flag is cleared only when not already in
		// state 4.
		if (state != 4) {
			exitOnSwitch = false;
		}
	}

	private static void setDefaultButtons() {
		// Must be called after pushDialog, since pushDialog resets both keys to -1.
		Config.dialogLeftKey = 26;
		Config.dialogRightKey = 19;
	}

	private void loadDialogState() {
		Config.dialogId = dialogStack[stackDepth][0];
		int states;
		// Unpacks the entry written by pushDialog; the owner comes from the high 16 bits and the
		// next state from the low 16 bits.
		Config.dialogOwner = (short) ((states = dialogStack[stackDepth][1]) >> 16);
		Config.dialogNextState = (short) states;
		int options;
		Config.dialogStyle = (byte) ((options = dialogStack[stackDepth][2]) >> 8);
		Config.dialogTimed = (options >> 7 & 1) == 1;
		Config.dialogMode = options & 0x3f;
	}

	/**
	 * Finds the screen a state really stands for: a pending switch's target (unless it is the
	 * dialog), then the returnState behind the intermediate state 3, then the owner behind a
	 * dialog. Example: in a dialog owned by 21, 4 resolves to 21.
	 */
	public final short resolveState(short target) {
		if (EventDispatcher.isBitSet(6) && queuedState != 4) {
			target = queuedState;
		}
		if (target == 3) {
			target = returnState;
		}
		if (target == 4) {
			target = Config.dialogOwner;
		}
		return target;
	}

	private int getMenuKind() {
		short resolved;
		// -1 for the pause, options, loading and resize states; 1 for menu screens, where only the
		// options menu opens; 0 for every other state, where the star key opens the pause menu.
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
	 * Serializes all slot data into the 183-byte record 1 opened by enterLoading. Any failure,
	 * including a store that was never opened, is caught and the write is skipped.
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
	 * In the listed states, digitsAsArrows returns false.
	 */
	public final boolean digitsAsArrows() {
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
	 * Asks the platform to open the URL; a missing handler or any other error is ignored.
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
