import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionTest {
    /** Records the handlers Session dispatches; GameLoop's need a display and resources. */
    static class Loop extends Session {
        final StringBuffer log = new StringBuffer();
        void enterLoading() { log.append("enterLoading "); forceUpdate = true; }
        void updateLoading() { log.append("updateLoading "); leaveState(); }
        void showSoundQuestion() { log.append("showSoundQuestion "); }
        void handleSoundQuestion() { log.append("handleSoundQuestion "); }
        void showStartMenu() { log.append("showStartMenu "); }
        void showWelcome() { log.append("showWelcome "); } void exitWelcome() { log.append("exitWelcome "); }
        void showDialog() { log.append("showDialog "); } void exitDialog() { log.append("exitDialog "); }

        /** One frame of GameLoop.run from the update on (its resource calls are no-ops here). */
        void frame() {
            if (EventDispatcher.hasAnyBit() || forceUpdate) {
                if (!EventDispatcher.isBitSet(6)) updateState();
                if (EventDispatcher.isBitSet(6)) {
                    if (exitOnSwitch) exitState();
                    EventDispatcher.cancelEvent(6);
                    if (transition != 1) { returnState = queuedState; queuedState = transition; forceUpdate = true; }
                    if (state != 3) previousState = state;
                    state = queuedState;
                    if (loadOnSwitch) initState();
                }
                EventDispatcher.clearQueue();
            }
        }
    }

    @Test
    public void loadingScreenThenPlainTransitionReachTheirTargets() {
        EventDispatcher.clearQueue();
        Loop loop = new Loop();
        loop.changeState((short) 8, (short) 2); // as GameLoop's constructor does
        loop.frame();
        assertEquals(2, loop.getState());
        assertEquals(8, loop.returnState);
        loop.frame(); // updateLoading leaves state 2, the switch enters 8
        assertEquals(8, loop.getState());
        assertEquals(2, loop.previousState);
        loop.changeState((short) 11, (short) 3);
        loop.frame(); // into state 3, which Session drives itself
        assertEquals(3, loop.getState());
        loop.frame(); // nothing left to load: leave to 11 in the same frame
        assertEquals(11, loop.getState());
        assertEquals(8, loop.previousState);
        assertEquals("enterLoading updateLoading showSoundQuestion showStartMenu ", loop.log.toString());
    }

    @Test
    public void dialogOverlayReturnsWithoutReenteringItsOwner() {
        EventDispatcher.clearQueue();
        Loop loop = new Loop();
        loop.changeState((short) 17, (short) 1);
        loop.frame();
        loop.changeState((short) 4, (short) 1);
        loop.exitOnSwitch = false; // as pushDialog does when opening a dialog
        loop.frame();
        loop.goTo((short) 17);
        loop.frame();
        assertEquals(17, loop.getState());
        assertEquals("showWelcome showDialog exitDialog ", loop.log.toString());
    }
}
