/*
 * Checks the game the headless launch started: its state after loading, its screen size and
 * version, and how the host's pause and start reach it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest extends GameTestBase {
    @Test
    public void firstStartLeavesLoadingForTheLanguageScreen() {
        assertEquals(2, launchedState);
        assertEquals(176, launched.width);
        assertEquals(220, launched.height);
        assertEquals("1.0.0", launched.versionText);
    }

    @Test
    public void hostPauseAndResumeReachTheGame() throws Exception {
        launched.keyPressed(RIGHT_SOFT);
        access.pauseApp();
        // The host's pause must clear the flag set by the right soft key.
        assertFalse(launched.menuPressed);
        access.startApp();
        assertSame(launched, field(DiceMIDlet.class, "game").get(midlet));
    }
}
