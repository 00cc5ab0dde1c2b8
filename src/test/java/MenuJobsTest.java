/*
 * Drives the game's menu state machine through its test harness, from first start to exit, and
 * checks the resulting states, cursor positions, fields and saved data. Each test reaches a screen
 * by pressing keys and ticking until a state number appears, then backs out with the right soft
 * key. Saved data persists across start calls, so several tests write values, restart with
 * start(false) and read them back to check what was stored.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuJobsTest extends GameTestBase {
    @Test
    public void languageChoiceIsSavedAndSkipsTheScreenLater() throws Exception {
        start(true);
        assertEquals(2, game.state);
        // On the first start the language cycles and wraps, going 2, then 0, then back to 2 with
        // LEFT.
        pressAction(Canvas.RIGHT);
        assertEquals(2, getInt("language"));
        pressAction(Canvas.RIGHT);
        assertEquals(0, getInt("language"));
        pressAction(Canvas.LEFT);
        assertEquals(2, getInt("language"));
        // Confirming with the left soft key applies the chosen language at once, so text entry 1
        // already reads in that language.
        press(LEFT_SOFT);
        assertEquals("Ja", text(1));
        tickUntil(3);

        // A second start without a fresh setup lands straight in state 3, which shows the language
        // choice was stored.
        start(false);
        assertEquals(3, game.state);
        assertEquals("Ja", text(1));
    }

    @Test
    public void introRunsFromDisclaimerToTheMainMenu() throws Exception {
        start(true);
        press(LEFT_SOFT);
        tickUntil(3);
        tickUntil(6);
        press(LEFT_SOFT);
        // The soft key pressed on this intro screen leaves sound switched on.
        assertTrue(getBool("soundEnabled"));
        tickUntil(5);
        fire();
        assertEquals(8, game.state);
        render();
    }

    @Test
    public void mainMenuEntriesOpenTheirScreens() throws Exception {
        startAtMenu();
        pressAction(Canvas.DOWN);
        // With no progress the cursor jumps from the first entry over Continue to entry 2.
        assertEquals("no progress: Continue is skipped", 2, getInt("cursor"));
        // Each menu entry pairs with the state it opens, so entry 2 opens state 16 and entry 6
        // opens state 14.
        int[] entries = {2, 4, 5, 6};
        int[] screens = {16, 10, 15, 14};
        for (int i = 0; i < entries.length; i++) {
            choose(entries[i]);
            tickUntil(screens[i]);
            render();
            press(RIGHT_SOFT);
            tickUntil(8);
        }
        set("levelCount", Integer.valueOf(1));
        pressAction(Canvas.DOWN);
        assertEquals(1, getInt("cursor"));
        fire();
        tickUntil(27);
    }

    @Test
    public void newGameAsksFirstWhenThereIsProgress() throws Exception {
        startAtMenu();
        fire();
        tickUntil(25);
        fire();
        assertEquals(27, game.state);

        // Storing 2 in gameData[4] and restarting makes levelCount read 2, so this slot holds the
        // saved progress.
        game.gameData[4] = 2;
        game.saveData();
        start(false);
        toMenu();
        fire();
        assertEquals(9, game.state);
        // With progress present, New Game first asks in state 9; the right soft key backs out and
        // keeps levelCount at 2.
        press(RIGHT_SOFT);
        assertEquals(8, game.state);
        assertEquals(2, getInt("levelCount"));
        fire();
        press(LEFT_SOFT);
        assertEquals(25, game.state);
        // Confirming with the left soft key clears the progress, and the cleared value is already
        // saved by the next start.
        assertEquals(0, getInt("levelCount"));
        start(false);
        assertEquals(0, game.gameData[4]);
    }

    @Test
    public void galleryBrowsesTheUnlockedPictures() throws Exception {
        startAtMenu();
        choose(2);
        tickUntil(16);
        assertTrue(((String[]) get("menuLines")).length > 0);
        render();
        press(RIGHT_SOFT);
        tickUntil(8);

        set("levelCount", Integer.valueOf(3));
        choose(2);
        tickUntil(16);
        // The same pixel is sampled for each picture to show that browsing changes what is drawn.
        int colour = pixel(render(), 88, 110);
        pressAction(Canvas.RIGHT);
        tickUntil(16);
        assertEquals(1, getInt("levelIndex"));
        assertTrue(colour != pixel(render(), 88, 110));
        pressAction(Canvas.LEFT);
        tickUntil(16);
        // From index 1, two LEFT presses go to 0 and then wrap to the last picture, index 2 of 3.
        pressAction(Canvas.LEFT);
        tickUntil(16);
        assertEquals(2, getInt("levelIndex"));
    }

    @Test
    public void optionsToggleSoundAndChangeLanguage() throws Exception {
        startAtMenu();
        choose(4);
        tickUntil(10);
        fire();
        assertTrue(getBool("soundEnabled"));
        fire();
        assertFalse(getBool("soundEnabled"));

        pressAction(Canvas.DOWN);
        fire();
        assertEquals(2, game.state);
        pressAction(Canvas.RIGHT);
        // Leaving the language screen with the right soft key cancels, so the language stays 0.
        press(RIGHT_SOFT);
        assertEquals(10, game.state);
        assertEquals(0, getInt("language"));

        pressAction(Canvas.DOWN);
        fire();
        pressAction(Canvas.RIGHT);
        // The left soft key applies the new language, which changes text entry 15 to "Ton".
        press(LEFT_SOFT);
        assertEquals(10, game.state);
        assertEquals("Ton", text(15));
        render();
        press(RIGHT_SOFT);
        tickUntil(8);
        // On leaving the options, the chosen language is saved into gameData[2].
        assertEquals(2, game.gameData[2]);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        startAtMenu();
        choose(5);
        tickUntil(15);
        assertTrue(((String[]) get("menuLines")).length > 3);
        press(RIGHT_SOFT);
        tickUntil(8);
        choose(6);
        tickUntil(14);
        StringBuffer about = new StringBuffer();
        String[] lines = (String[]) get("menuLines");
        for (int i = 0; i < lines.length; i++) about.append(lines[i]).append('|');
        assertTrue(about.toString(), about.toString().indexOf("Version 1.0.0|") >= 0);
        render();
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        startAtMenu();
        // Progress set just before Exit must survive the restart, which shows that exiting saves.
        game.gameData[4] = 3;
        choose(7);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        start(false);
        assertEquals(3, getInt("levelCount"));
    }
}
