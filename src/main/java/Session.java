// Base class of GameLoop: the screen states 0-74, their queued switch and the handler dispatch.
public abstract class Session {

	/**
	 * Current state, 0 until the first switch. run() sets it from queuedState when it handles
	 * event 6.
	 */
	short state;
	/**
	 * Target of the pending switch. run() replaces it with the transition state (2 or 3) and parks
	 * the target in returnState.
	 */
	short queuedState;
	short returnState;
	// last state other than 3
	short previousState;
	// 1 switches directly, 2 goes through the loading screen, 3 through the plain transition state
	short transition;
	// run() calls enterState (the exit handler of the state left) before a switch only when set
	boolean redrawOnEnter;
	// run() loads the new state's resources and calls initState (its enter handler) only when set
	boolean loadOnSwitch;
	// updateState runs every frame, not only on events, while set; each changeState clears it
	boolean forceUpdate;

	/**
	 * Queues a switch to next, carried by event 6. The state left runs its exit handler and next
	 * runs its enter handler.
	 */
	public final void changeState(short next, short how) {
		queuedState = next;
		transition = how;
		redrawOnEnter = true;
		loadOnSwitch = true;
		forceUpdate = false;
		EventDispatcher.postEvent(6);
	}

	/**
	 * Returns from an overlay (dialog, pause, options, resize) to the state under it. The overlay
	 * runs its exit handler, but back is not entered again.
	 */
	public final void goTo(short back) {
		queuedState = back;
		transition = 1;
		redrawOnEnter = true;
		loadOnSwitch = false;
		EventDispatcher.postEvent(6);
	}

	public final short getState() {
		return state;
	}

	// Ends the loading or transition state: switches directly to the target parked in returnState.
	final void leaveState() {
		changeState(returnState, (short) 1);
	}

	// Runs the exit handler of the state being left; run() calls it before the switch.
	final void enterState() {
		switch (state) {
		case 4: exitDialog(); break;
		case 5: exitPauseMenu(); break;
		case 6: exitOptionsOverlay(); break;
		case 14: handleLoadedSafe(); break;
		case 17: showResetHint(); break;
		case 19: exitRetry(); break;
		case 20: handleWinUpdate(); break;
		case 25: exitItemPick(); break;
		case 26: exitItemPickB(); break;
		case 28: exitGridPick(); break;
		case 32: clearOverlays(); break;
		case 34: exitEnter(); break;
		case 35: exitScore(); break;
		default: break;
		}
	}

	// Runs the enter handler of the state just switched to.
	final void initState() {
		switch (state) {
		case 2: enterLoading(); break;
		case 4: showDialog(); break;
		case 5: showPauseMenu(); break;
		case 6: showOptionsOverlay(); break;
		case 7: showQuitPrompt(); break;
		case 8: openSettings(); break;
		case 9: showPause(); break;
		case 10: showSplashTimer(); break;
		case 11: showStartMenu(); break;
		case 12: showMainMenu(); break;
		case 13: exitGridSetup(); break;
		case 14: enterMenu(); break;
		case 15: showOptionsMenu(); break;
		case 16: startGameZero(); break;
		case 17: resetSession(); break;
		case 18: showOptionsB(); break;
		case 19: showRetry(); break;
		case 20: showWin(); break;
		case 21: handleBackKey(); break;
		case 22: handleLevelSelectB(); break;
		case 23: showNumbers(); break;
		case 24: showNumbersB(); break;
		case 25: showItemPick(); break;
		case 26: showItemPickB(); break;
		case 27: showItemPickC(); break;
		case 28: showGridPick(); break;
		case 29: showHint(); break;
		case 30: showTimer(); break;
		case 31: showBoardSize(); break;
		case 32: showEnd(); break;
		case 33: showRemainder(); break;
		case 34: showEnter(); break;
		case 35: showScore(); break;
		case 36: startGameOne(); break;
		case 37: showStage(); break;
		case 38: startGameThree(); break;
		case 39: startGameFive(); break;
		case 40: startGameSix(); break;
		case 41: startGameTwo(); break;
		case 42: startGameNine(); break;
		case 43: startGameFour(); break;
		case 44: startGameEight(); break;
		case 45: showDifficulty(); break;
		case 46: showGridSetup(); break;
		case 47: startGameSeven(); break;
		case 48: showPlay(); break;
		case 49: showBoard(); break;
		case 51: showProgress(); break;
		case 52: showCharge(); break;
		case 53: showDone(); break;
		case 54: showSummary(); break;
		case 55: showOperator(); break;
		case 56: showNewLevel(); break;
		case 57: showCountBack(); break;
		case 58: showBriefingHint(); break;
		case 59: showBriefingStats(); break;
		case 60: showBriefingSummary(); break;
		case 61: showBriefingOperator(); break;
		case 62: showAccount(); break;
		case 63: showAccountB(); break;
		case 64: showClosing(); break;
		case 65: handleBoardBack(); break;
		case 66: showSound(); break;
		case 67: showSoundB(); break;
		case 68: showSoundC(); break;
		case 69: showFirstBanner(); break;
		case 70: showSecondBanner(); break;
		case 71: showThirdBanner(); break;
		case 72: showFourthBanner(); break;
		case 73: showBriefing(); break;
		case 74: showBriefingExtra(); break;
		default: break;
		}
	}

	// Runs the update handler of the current state.
	final void updateState() {
		switch (state) {
		case 2: updateLoading(); break;
		case 3:
			// The plain transition state has no handler: it loads one pending image per frame and
			// then switches to the parked target.
			if (!Cleanup.nextLoaded()) {
				leaveState();
				Cleanup.unloadPending();
			}
			break;
		case 4: handleDialog(); break;
		case 5: handlePauseMenu(); break;
		case 6: handleOptionsOverlay(); break;
		case 7: handleQuitPrompt(); break;
		case 8: handleTimerTick(); break;
		case 9: handlePauseKey(); break;
		case 10: handleSplashEnd(); break;
		case 11: handleStartMenu(); break;
		case 12: handleMainMenu(); break;
		case 13: handleExitGrid(); break;
		case 14: handleLoaded(); break;
		case 15: handleOptionsMenu(); break;
		case 16: playGameZero(); break;
		case 17: handleResetBack(); break;
		case 18: handleOptionsB(); break;
		case 19: handleRetryBack(); break;
		case 20: handleWinBack(); break;
		case 21: handleLevelSelect(); break;
		case 22: handleLevelSelectBack(); break;
		case 23: handleNumbers(); break;
		case 24: handleNumbersB(); break;
		case 25: handleItemPick(); break;
		case 26: handleItemPickB(); break;
		case 27: handleItemPickC(); break;
		case 28: handleGridPick(); break;
		case 29: handleHint(); break;
		case 30: handleTimer(); break;
		case 31: handleBoardSize(); break;
		case 32: handleEndSelect(); break;
		case 33: handleRemainder(); break;
		case 34: handleEnter(); break;
		case 35: handleScore(); break;
		case 36: playGameOne(); break;
		case 37: handleStage(); break;
		case 38: playGameThree(); break;
		case 39: playGameFive(); break;
		case 40: playGameSix(); break;
		case 41: playGameTwo(); break;
		case 42: playGameNine(); break;
		case 43: playGameFour(); break;
		case 44: playGameEight(); break;
		case 45: handleDifficulty(); break;
		case 46: handleGridSetup(); break;
		case 47: playGameSeven(); break;
		case 48: handlePlay(); break;
		case 49: handleBoard(); break;
		case 51: handleProgress(); break;
		case 52: handleCharge(); break;
		case 53: handleDone(); break;
		case 54: handleSummary(); break;
		case 55: handleOperator(); break;
		case 56: handleNewLevelBack(); break;
		case 57: handleCountBack(); break;
		case 58: handleBriefingHint(); break;
		case 59: handleBriefingStats(); break;
		case 60: handleBriefingSummary(); break;
		case 61: handleBriefingOperator(); break;
		case 62: handleAccount(); break;
		case 63: handleAccountB(); break;
		case 64: handleClosing(); break;
		case 65: handleBoardMove(); break;
		case 66: handleSound(); break;
		case 67: handleSoundB(); break;
		case 68: handleSoundC(); break;
		case 69: handleFirstBanner(); break;
		case 70: handleSecondBanner(); break;
		case 71: handleThirdBanner(); break;
		case 72: handleFourthBanner(); break;
		case 73: handleBriefing(); break;
		case 74: handleBriefingExtra(); break;
		default: break;
		}
	}

	// State handlers, overridden by GameLoop; a state without a handler does nothing.
	void enterLoading() {}
	void updateLoading() {}
	void showDialog() {}
	void handleDialog() {}
	void exitDialog() {}
	void showPauseMenu() {}
	void handlePauseMenu() {}
	void exitPauseMenu() {}
	void showOptionsOverlay() {}
	void handleOptionsOverlay() {}
	void exitOptionsOverlay() {}
	void showQuitPrompt() {}
	void handleQuitPrompt() {}
	void openSettings() {}
	void handleTimerTick() {}
	void showPause() {}
	void handlePauseKey() {}
	void showSplashTimer() {}
	void handleSplashEnd() {}
	void showStartMenu() {}
	void handleStartMenu() {}
	void showMainMenu() {}
	void handleMainMenu() {}
	void exitGridSetup() {}
	void handleExitGrid() {}
	void enterMenu() {}
	void handleLoaded() {}
	void handleLoadedSafe() {}
	void showOptionsMenu() {}
	void handleOptionsMenu() {}
	void startGameZero() {}
	void playGameZero() {}
	void resetSession() {}
	void handleResetBack() {}
	void showResetHint() {}
	void showOptionsB() {}
	void handleOptionsB() {}
	void showRetry() {}
	void handleRetryBack() {}
	void exitRetry() {}
	void showWin() {}
	void handleWinBack() {}
	void handleWinUpdate() {}
	void handleBackKey() {}
	void handleLevelSelect() {}
	void handleLevelSelectB() {}
	void handleLevelSelectBack() {}
	void showNumbers() {}
	void handleNumbers() {}
	void showNumbersB() {}
	void handleNumbersB() {}
	void showItemPick() {}
	void handleItemPick() {}
	void exitItemPick() {}
	void showItemPickB() {}
	void handleItemPickB() {}
	void exitItemPickB() {}
	void showItemPickC() {}
	void handleItemPickC() {}
	void showGridPick() {}
	void handleGridPick() {}
	void exitGridPick() {}
	void showHint() {}
	void handleHint() {}
	void showTimer() {}
	void handleTimer() {}
	void showBoardSize() {}
	void handleBoardSize() {}
	void showEnd() {}
	void handleEndSelect() {}
	void clearOverlays() {}
	void showRemainder() {}
	void handleRemainder() {}
	void showEnter() {}
	void handleEnter() {}
	void exitEnter() {}
	void showScore() {}
	void handleScore() {}
	void exitScore() {}
	void startGameOne() {}
	void playGameOne() {}
	void showStage() {}
	void handleStage() {}
	void startGameThree() {}
	void playGameThree() {}
	void startGameFive() {}
	void playGameFive() {}
	void startGameSix() {}
	void playGameSix() {}
	void startGameTwo() {}
	void playGameTwo() {}
	void startGameNine() {}
	void playGameNine() {}
	void startGameFour() {}
	void playGameFour() {}
	void startGameEight() {}
	void playGameEight() {}
	void showDifficulty() {}
	void handleDifficulty() {}
	void showGridSetup() {}
	void handleGridSetup() {}
	void startGameSeven() {}
	void playGameSeven() {}
	void showPlay() {}
	void handlePlay() {}
	void showBoard() {}
	void handleBoard() {}
	void showProgress() {}
	void handleProgress() {}
	void showCharge() {}
	void handleCharge() {}
	void showDone() {}
	void handleDone() {}
	void showSummary() {}
	void handleSummary() {}
	void showOperator() {}
	void handleOperator() {}
	void showNewLevel() {}
	void handleNewLevelBack() {}
	void showCountBack() {}
	void handleCountBack() {}
	void showBriefingHint() {}
	void handleBriefingHint() {}
	void showBriefingStats() {}
	void handleBriefingStats() {}
	void showBriefingSummary() {}
	void handleBriefingSummary() {}
	void showBriefingOperator() {}
	void handleBriefingOperator() {}
	void showAccount() {}
	void handleAccount() {}
	void showAccountB() {}
	void handleAccountB() {}
	void showClosing() {}
	void handleClosing() {}
	void handleBoardBack() {}
	void handleBoardMove() {}
	void showSound() {}
	void handleSound() {}
	void showSoundB() {}
	void handleSoundB() {}
	void showSoundC() {}
	void handleSoundC() {}
	void showFirstBanner() {}
	void handleFirstBanner() {}
	void showSecondBanner() {}
	void handleSecondBanner() {}
	void showThirdBanner() {}
	void handleThirdBanner() {}
	void showFourthBanner() {}
	void handleFourthBanner() {}
	void showBriefing() {}
	void handleBriefing() {}
	void showBriefingExtra() {}
	void handleBriefingExtra() {}
}
