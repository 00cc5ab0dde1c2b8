/*
 * Plays matches from the main menu through the key handlers and `update`, planting hands and
 * stacks only to force an outcome. One test drives a whole hand by answering each state in turn.
 * The others follow a bet, a win, a later win and a loss to their screens and saved data, and
 * check pause and quitting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MatchJobsTest extends GameTestBase {
    /**
     * From the main menu through the story into a match, dealt and at the player's turn.
     */
    void startMatch() throws Exception {
        startAtMenu();
        fire();
        tickUntil(25);
        fire();
        fire();
        tickUntil(13);
    }

    /**
     * Stakes both whole stacks and jumps to the step where the next update settles the hand, so
     * the winner takes all of it; for example, 300 and 100 become 400 and 0.
     */
    void settle(String player, String cpu, int playerChips, int cpuChips) {
        set("playerCards", cards(player));
        set("cpuCards", cards(cpu));
        set("playerChips", Integer.valueOf(playerChips));
        set("cpuChips", Integer.valueOf(cpuChips));
        set("playerBet", Integer.valueOf(playerChips));
        set("cpuBet", Integer.valueOf(cpuChips));
        game.state = 29;
        set("tick", Integer.valueOf(269));
    }

    @Test
    public void handsAreDealtBetDrawnAndShownDown() throws Exception {
        startMatch();
        boolean bet = false;
        boolean drew = false;
        boolean named = false;
        boolean settled = false;
        // Each pass answers the current state with one key press or one tick, until a settled hand
        // has gone on to state 27.
        for (int step = 0; step < 20 * WAIT_STEPS && !(settled && game.state == 27); step++) {
            // Chips total 400 on every step, so no bet leaves a stack before the settlement moves
            // it.
            assertEquals(400, getInt("playerChips") + getInt("cpuChips"));
            int prompt = getInt("promptKey");
            named |= prompt == 52 || prompt == 53;
            if (game.state == 29 && prompt >= 54 && prompt <= 56) {
                settled = true;
                assertEquals(0, getInt("playerBet") + getInt("cpuBet"));
            }
            if (game.state == 27 && getInt("tick") < 4) {
                fire();
            } else if (game.state == 13 && getBool("inDrawPhase")) {
                boolean[] marked = (boolean[]) get("playerRedrawFlags");
                if (getInt("cursor") == -5 && !marked[0]) {
                    fire();
                } else if (getInt("cursor") != 0) {
                    pressAction(Canvas.UP);
                } else {
                    fire();
                    drew = true;
                }
            } else if (game.state == 13 && getBool("inBetting")) {
                fire();
                bet = true;
            } else if (game.state == 13 && !bet && getInt("cursor") == 1) {
                fire();
            } else if (game.state == 13 && getInt("cursor") != 2) {
                pressAction(Canvas.RIGHT);
            } else if (game.state == 13) {
                fire();
            } else {
                game.update();
            }
            if (step % 50 == 0) render();
        }
        assertTrue(bet);
        assertTrue(drew);
        assertTrue(named);
        assertTrue(settled);
        assertEquals(27, game.state);
    }

    @Test
    public void theFirePressThatBetsLeavesTheBetOnScreen() throws Exception {
        startMatch();
        while (getInt("cursor") > 1) pressAction(Canvas.LEFT);
        fire();
        assertTrue(getBool("inBetting"));
        fire();
        // Two more ticks must leave the game in state 26, so it is not left at once.
        assertEquals(26, game.state);
        tick(2);
        assertEquals(26, game.state);
    }

    @Test
    public void winningUnlocksAndSavesTheNextPictureAndLosingEnds() throws Exception {
        startMatch();
        settle("Ts Js Qs Ks As", "2h 5h 7d 9c Kd", 300, 100);
        tickUntil(19);
        assertEquals(400, getInt("playerChips"));
        fire();
        tickUntil(21);
        // The win raises `levelCount` to 1, and the reload below shows it saved in `gameData[4]`.
        assertEquals(1, getInt("levelCount"));
        fire();
        tickUntil(27);
        assertEquals(1, getInt("levelIndex"));
        start(false);
        assertEquals(1, game.gameData[4]);

        // From saved level 5, a win lands on state 22 instead of 21, with level 6 and
        // `gameData[8]` set to 1; both values are still there after a reload.
        game.gameData[4] = 5;
        game.saveData();
        start(false);
        toMenu();
        choose(1);
        tickUntil(27);
        settle("Ts Js Qs Ks As", "2h 5h 7d 9c Kd", 300, 100);
        tickUntil(19);
        fire();
        tickUntil(22);
        assertEquals(6, getInt("levelCount"));
        assertEquals(1, game.gameData[8]);
        assertTrue(((String[]) get("menuLines")).length > 0);
        render();
        fire();
        tickUntil(8);
        start(false);
        assertEquals(6, game.gameData[4]);
        assertEquals(1, game.gameData[8]);

        startMatch();
        settle("2h 5h 7d 9c Kd", "Ts Js Qs Ks As", 100, 300);
        tickUntil(20);
        fire();
        tickUntil(8);
    }

    @Test
    public void pauseQuitsOrResumesAndHoldingLeftShowsThePicture() throws Exception {
        startMatch();
        press(RIGHT_SOFT);
        assertTrue(getBool("paused"));
        render();
        press(RIGHT_SOFT);
        assertFalse(getBool("paused"));

        // This pixel shows 0x783c3c only while the left soft key is held down, and shows its table
        // colour again once the key is released.
        int table = pixel(render(), 2, 182);
        game.keyPressed(LEFT_SOFT);
        game.update();
        assertEquals(0x783c3c, pixel(render(), 2, 182));
        game.keyReleased(LEFT_SOFT);
        game.update();
        assertEquals(table, pixel(render(), 2, 182));
        assertTrue(table != 0x783c3c);

        // While paused, the left soft key quits to the main menu.
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        assertEquals(8, game.state);
    }
}
