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
	// run() calls exitState (the exit handler of the state left) before a switch only when set
	boolean exitOnSwitch;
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
		exitOnSwitch = true;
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
		exitOnSwitch = true;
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
	final void exitState() {
		switch (state) {
		case 4: exitDialog(); break;
		case 5: exitPauseMenu(); break;
		case 6: exitOptionsOverlay(); break;
		case 14: exitResizeNotice(); break;
		case 17: exitWelcome(); break;
		case 19: exitRetry(); break;
		case 20: exitWin(); break;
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
		case 7: showCatalog(); break;
		case 8: showSoundQuestion(); break;
		case 9: showLogo(); break;
		case 10: showSplashTimer(); break;
		case 11: showStartMenu(); break;
		case 12: showSlotMenu(); break;
		case 13: showStoryHub(); break;
		case 14: showResizeNotice(); break;
		case 15: showNewGameMenu(); break;
		case 16: startGameZero(); break;
		case 17: showWelcome(); break;
		case 18: showNameEntry(); break;
		case 19: showRetry(); break;
		case 20: showWin(); break;
		case 21: showCellGame(); break;
		case 22: showCellResult(); break;
		case 23: showAge(); break;
		case 24: showMonth(); break;
		case 25: showItemPick(); break;
		case 26: showItemPickB(); break;
		case 27: showFriendName(); break;
		case 28: showGridPick(); break;
		case 29: showTimesPerDay(); break;
		case 30: showAmountPerDay(); break;
		case 31: showYears(); break;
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
		case 45: showContinueMenu(); break;
		case 46: showStageSelect(); break;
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
		case 62: showHelp(); break;
		case 63: showAbout(); break;
		case 64: showClosing(); break;
		case 65: showBoardMove(); break;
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
		case 7: handleCatalog(); break;
		case 8: handleSoundQuestion(); break;
		case 9: handleLogo(); break;
		case 10: handleSplashEnd(); break;
		case 11: handleStartMenu(); break;
		case 12: handleSlotMenu(); break;
		case 13: handleStoryHub(); break;
		case 14: handleResizeNotice(); break;
		case 15: handleNewGameMenu(); break;
		case 16: playGameZero(); break;
		case 17: handleWelcome(); break;
		case 18: handleNameEntry(); break;
		case 19: handleRetryBack(); break;
		case 20: handleWinBack(); break;
		case 21: handleCellGame(); break;
		case 22: handleCellResult(); break;
		case 23: handleAge(); break;
		case 24: handleMonth(); break;
		case 25: handleItemPick(); break;
		case 26: handleItemPickB(); break;
		case 27: handleFriendName(); break;
		case 28: handleGridPick(); break;
		case 29: handleTimesPerDay(); break;
		case 30: handleAmountPerDay(); break;
		case 31: handleYears(); break;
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
		case 45: handleContinueMenu(); break;
		case 46: handleStageSelect(); break;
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
		case 62: handleHelp(); break;
		case 63: handleAbout(); break;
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
	void showCatalog() {}
	void handleCatalog() {}
	void showSoundQuestion() {}
	void handleSoundQuestion() {}
	void showLogo() {}
	void handleLogo() {}
	void showSplashTimer() {}
	void handleSplashEnd() {}
	void showStartMenu() {}
	void handleStartMenu() {}
	void showSlotMenu() {}
	void handleSlotMenu() {}
	void showStoryHub() {}
	void handleStoryHub() {}
	void showResizeNotice() {}
	void handleResizeNotice() {}
	void exitResizeNotice() {}
	void showNewGameMenu() {}
	void handleNewGameMenu() {}
	void startGameZero() {}
	void playGameZero() {}
	void showWelcome() {}
	void handleWelcome() {}
	void exitWelcome() {}
	void showNameEntry() {}
	void handleNameEntry() {}
	void showRetry() {}
	void handleRetryBack() {}
	void exitRetry() {}
	void showWin() {}
	void handleWinBack() {}
	void exitWin() {}
	void showCellGame() {}
	void handleCellGame() {}
	void showCellResult() {}
	void handleCellResult() {}
	void showAge() {}
	void handleAge() {}
	void showMonth() {}
	void handleMonth() {}
	void showItemPick() {}
	void handleItemPick() {}
	void exitItemPick() {}
	void showItemPickB() {}
	void handleItemPickB() {}
	void exitItemPickB() {}
	void showFriendName() {}
	void handleFriendName() {}
	void showGridPick() {}
	void handleGridPick() {}
	void exitGridPick() {}
	void showTimesPerDay() {}
	void handleTimesPerDay() {}
	void showAmountPerDay() {}
	void handleAmountPerDay() {}
	void showYears() {}
	void handleYears() {}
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
	void showContinueMenu() {}
	void handleContinueMenu() {}
	void showStageSelect() {}
	void handleStageSelect() {}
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
	void showHelp() {}
	void handleHelp() {}
	void showAbout() {}
	void handleAbout() {}
	void showClosing() {}
	void handleClosing() {}
	void showBoardMove() {}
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
