/*
 * Tests the match rules by calling DiceGame's private methods and setting its fields through
 * reflection, starting from a hand dealt at 200 chips each. Fixed or seeded random sources make
 * each deal and each computer choice repeatable. The tests cover bet sizes, calls, raises, folds,
 * the deal and draw, the computer's redraws, and the stakes set by the levels reached.
 */
import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MatchRulesTest extends GameTestBase {
    /**
     * A random source that always gives its highest value (`high`) or 0.
     */
    static Random fixed(final boolean high) {
        // Only `nextInt(int)` is overridden, which is what `randomInt` calls, so every choice made
        // through it is the highest allowed value or 0.
        return new Random() {
            public int nextInt(int n) {
                return high ? n - 1 : 0;
            }
        };
    }

    /**
     * A first hand, dealt, with the player to act.
     */
    void startMatch(Random random) throws Exception {
        start(true);
        // The source is swapped after `start`, so loading still ran on seed 7 and only the match
        // uses this one.
        field(GameScreen.class, "random").set(game, random);
        set("startChipsA", Integer.valueOf(200));
        set("startChipsB", Integer.valueOf(200));
        set("scaleFactor", Integer.valueOf(200));
        call("changeState", Integer.valueOf(13));
        fire();
        fire();
        tickUntil(13);
    }

    void chips(int player, int cpu) {
        set("playerChips", Integer.valueOf(player));
        set("cpuChips", Integer.valueOf(cpu));
    }

    @Test
    public void betSizesAndCallsFollowTheStacks() throws Exception {
        startMatch(new Random(3));
        chips(35, 200);
        fire();
        assertTrue(getBool("inBetting"));
        for (int i = 0; i < 3; i++) pressAction(Canvas.RIGHT);
        // Three RIGHT presses leave the size at index 1 while the player has 35 chips. With the
        // computer at 25, one more press gives index 0, so each stack caps the sizes offered.
        assertEquals("two sizes while the player has 25 free", 1, getInt("betIndex"));
        chips(200, 25);
        pressAction(Canvas.RIGHT);
        assertEquals("one size while the computer has 15 free", 0, getInt("betIndex"));
        chips(200, 200);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.RIGHT);
        fire();
        assertEquals(26, game.state);
        assertEquals(40, getInt("playerBet"));

        startMatch(new Random(3));
        chips(40, 200);
        set("roundWager", Integer.valueOf(50));
        pressAction(Canvas.RIGHT);
        fire();
        // Facing a round wager of 50 with 40 chips, the call puts in the whole stack and no more.
        assertEquals("a call is capped at the stack", 40, getInt("playerBet"));
    }

    /**
     * The computer, always raising where it may, answers a pending bet with `cpuChips` left.
     */
    void computerAnswers(int cpuChips, int pendingBet) throws Exception {
        startMatch(fixed(true));
        chips(200, cpuChips);
        set("pendingBet", Integer.valueOf(pendingBet));
        call("applyChoice", Integer.valueOf(2));
    }

    @Test
    public void computerCallsAndRaisesWithinItsStack() throws Exception {
        computerAnswers(25, 20);
        // Facing 20 with 25 chips, the computer puts in all 25 and raises nothing.
        assertEquals("call capped, all in", 25, getInt("cpuBet"));
        assertEquals(0, getInt("roundWager"));

        computerAnswers(35, 10);
        // Facing 10 with 35 chips, the raise is lowered to 10, its bet reaches 30, and prompt 97
        // shows.
        assertEquals("raise lowered to what is left", 10, getInt("roundWager"));
        assertEquals(30, getInt("cpuBet"));
        assertEquals(97, getInt("promptKey"));
    }

    @Test
    public void foldsMoveTheBet() throws Exception {
        startMatch(new Random(3));
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.RIGHT);
        // From the start, two RIGHT presses and fire fold the player, moving 10 chips so the
        // stacks go from 200 each to 190 and 210, in state 28.
        fire();
        assertEquals(28, game.state);
        assertEquals(190, getInt("playerChips"));
        assertEquals(210, getInt("cpuChips"));

        startMatch(fixed(false));
        set("cpuCards", cards("2s 5h 7d 9c Ks"));
        // With a high-card hand and every pick at 0, the computer folds instead, and the 10 chips
        // go the other way.
        call("applyChoice", Integer.valueOf(2));
        assertEquals(28, game.state);
        assertEquals(210, getInt("playerChips"));
        assertEquals(190, getInt("cpuChips"));
    }

    @Test
    public void dealAndDrawUseEachCardOnce() throws Exception {
        startMatch(new Random(5));
        // Cloned so the dealt hand can still be compared after the draw, which may change the same
        // array.
        int[] player = (int[]) ((int[]) get("playerCards")).clone();
        int[] cpu = (int[]) get("cpuCards");
        boolean[] used = (boolean[]) get("deckUsed");
        boolean[] seen = new boolean[52];
        int count = 0;
        for (int i = 0; i < 5; i++) {
            assertFalse(seen[player[i]] || seen[cpu[i]] || player[i] == cpu[i]);
            seen[player[i]] = true;
            seen[cpu[i]] = true;
            // Each hand is dealt in ascending card order, and `deckUsed` must mark exactly the ten
            // cards dealt.
            if (i > 0) assertTrue(player[i - 1] < player[i] && cpu[i - 1] < cpu[i]);
        }
        for (int i = 0; i < 52; i++) {
            assertEquals(seen[i], used[i]);
        }

        set("inDrawPhase", Boolean.TRUE);
        game.update();
        // The presses mark cards 1 and 3, while the two fires on card 2 leave it unmarked; UP,
        // then fire, draws.
        pressAction(Canvas.RIGHT);
        fire();
        pressAction(Canvas.RIGHT);
        fire();
        fire();
        pressAction(Canvas.RIGHT);
        fire();
        pressAction(Canvas.UP);
        fire();
        assertFalse(getBool("inDrawPhase"));
        int[] drawn = (int[]) get("playerCards");
        for (int i = 0; i < 5; i++) {
            if (i == 1 || i == 3) {
                assertFalse("card " + i + " replaced by an unused card", seen[drawn[i]]);
            } else {
                assertEquals(player[i], drawn[i]);
            }
            count += used[drawn[i]] ? 1 : 0;
        }
        assertEquals(5, count);
        assertTrue(drawn[1] != drawn[3]);
    }

    String redraws(String hand) {
        set("cpuCards", cards(hand));
        set("cpuRedrawFlags", new boolean[5]);
        // The returned count must equal the flags set, and the marked positions come back as
        // digits, for example "03" for cards 0 and 3.
        int count = ((Integer) call("chooseCpuRedraws")).intValue();
        boolean[] flags = (boolean[]) get("cpuRedrawFlags");
        StringBuffer marked = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            if (flags[i]) {
                marked.append(i);
                count--;
            }
        }
        assertEquals(0, count);
        return marked.toString();
    }

    @Test
    public void computerRedrawsByItsHand() throws Exception {
        startMatch(fixed(true));
        assertEquals("high card: the low cards", "0123", redraws("2s 5h 7d 9c Ks"));
        assertEquals("one pair: the low others", "03", redraws("2s 7h 7d 9c Ks"));
        assertEquals("top pair", "01", redraws("2s 5h 9d Kc Ks"));
        assertEquals("two pairs: the odd card", "4", redraws("2s 2h 9d 9c Ks"));
        assertEquals("two pairs: the odd card", "2", redraws("2s 2h 5d 9c 9s"));
        assertEquals("trips: a low other", "0", redraws("2s 7h 7d 7c Ks"));
        assertEquals("trips on the bottom", "4", redraws("7s 7h 7d 9c Ks"));
        assertEquals("straight", "", redraws("5s 6h 7d 8c 9s"));
        assertEquals("flush", "", redraws("2s 5s 7s 9s Ks"));
        assertEquals("full house", "", redraws("7s 7h 7d Kc Ks"));
        assertEquals("four of a kind", "0", redraws("2s Kh Kd Kc Ks"));
        assertEquals("four of a kind", "4", redraws("7s 7h 7d 7c Ks"));
        field(GameScreen.class, "random").set(game, fixed(false));
        // With every pick at 0, two pairs keep all five cards, so the random source decides
        // whether the odd card is thrown.
        assertEquals("two pairs may stand pat", "", redraws("2s 2h 9d 9c Ks"));
    }

    @Test
    public void stakesFollowTheLevelsReached() throws Exception {
        start(true);
        int[] levels = {0, 1, 2, 4, 5};
        int[] stakes = {200, 200, 400, 400, 600};
        // After a win, both the start stack and `scaleFactor` follow the level count: levels 0 and
        // 1 give 200, levels 2 and 4 give 400, and level 5 gives 600.
        for (int i = 0; i < levels.length; i++) {
            set("levelCount", Integer.valueOf(levels[i]));
            call("endGame", Boolean.TRUE);
            assertEquals(stakes[i], getInt("startChipsA"));
            assertEquals(stakes[i], getInt("scaleFactor"));
        }
        set("levelCount", Integer.valueOf(0));
        call("endGame", Boolean.FALSE);
        assertEquals("a loss at level 0 leaves nothing to continue", 0, getInt("startChipsA"));

        game.gameData[4] = 3;
        game.saveData();
        start(false);
        // Saved level 3 gives both stacks 400 when the game is made again.
        assertEquals(400, getInt("startChipsA"));
        assertEquals(400, getInt("startChipsB"));
    }
}
