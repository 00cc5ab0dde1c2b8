/*
 * Checks DiceGame's hand ranking and showdown through reflection. `classify` calls its private
 * `classifyHand` on cards built by `cards`. `showdown` plants both hands, stacks and bets, then
 * runs a single update that must settle them. The expected categories run from 0 for a high card
 * to 9 for a royal flush.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HandRulesTest extends GameTestBase {
    int classify(String hand) {
        return ((Integer) call("classifyHand", (Object) cards(hand))).intValue();
    }

    /**
     * Settles a showdown at 100 chips each with bets of 10: 1 the player wins, 2 the computer
     * wins, 3 a split.
     */
    int showdown(String player, String cpu) {
        set("playerCards", cards(player));
        set("cpuCards", cards(cpu));
        set("playerChips", Integer.valueOf(100));
        set("cpuChips", Integer.valueOf(100));
        set("playerBet", Integer.valueOf(10));
        set("cpuBet", Integer.valueOf(10));
        // State 29 with `tick` at 269 is the point where one `update` settles the hand, and this
        // helper depends on that single step moving the pot.
        game.state = 29;
        set("tick", Integer.valueOf(269));
        game.update();
        int chips = getInt("playerChips");
        // The pot only moves between the two stacks, so their sum stays 200.
        assertEquals(200, chips + getInt("cpuChips"));
        // With 10 bet each, a win leaves the player 100 + 10 = 110, a loss 90 and a split 100. Any
        // other count maps to -1, which fails the caller's assertion.
        int result = chips == 110 ? 1 : chips == 90 ? 2 : chips == 100 ? 3 : -1;
        // Each outcome must also show its own prompt: 55 after a player win, 54 after a computer
        // win and 56 after a split.
        assertEquals(result == 1 ? 55 : result == 2 ? 54 : 56, getInt("promptKey"));
        return result;
    }

    @Test
    public void ranksEveryCategory() {
        assertEquals(0, classify("2s 5h 7d 9c Ks"));
        // Two to five with a king stays a high card; the wheel below shows that an ace in the
        // king's place makes it a straight.
        assertEquals(0, classify("2s 3h 4d 5c Ks"));
        assertEquals(1, classify("2s 7h 7d 9c Ks"));
        assertEquals(2, classify("2s 7h 7d Kc Ks"));
        assertEquals(3, classify("2s 7h 7d 7c Ks"));
        assertEquals(3, classify("7s 7h 7d 9c Ks"));
        assertEquals(4, classify("5s 6h 7d 8c 9s"));
        assertEquals(4, classify("2s 3h 4d 5c As"));
        assertEquals(5, classify("2s 5s 7s 9s Ks"));
        assertEquals(6, classify("7s 7h 7d Kc Ks"));
        assertEquals(6, classify("2s 2h Kd Kc Ks"));
        assertEquals(7, classify("7s 7h 7d 7c Ks"));
        assertEquals(7, classify("2s Kh Kd Kc Ks"));
        assertEquals(8, classify("5s 6s 7s 8s 9s"));
        // The wheel in one suit is a straight flush, not the top category, which needs ten to ace.
        assertEquals(8, classify("2s 3s 4s 5s As"));
        assertEquals(9, classify("Ts Js Qs Ks As"));
    }

    @Test
    public void showdownBreaksTiesAndMovesThePot() throws Exception {
        start(true);
        assertEquals("category", 1, showdown("2s 7h 7d 9c Ks", "3s 5d 8h 9h Ad"));
        assertEquals("high card, lowest card", 2, showdown("2s 5h 7d 9c Ks", "3s 5d 7h 9h Kd"));
        assertEquals("pair rank", 1, showdown("8s 8h 2d 3c 4s", "7s 7h Ad Kc Qs"));
        assertEquals("pair, lowest kicker", 2, showdown("2s 7h 7d 9c Ks", "3s 7s 7c 9h Kd"));
        assertEquals("pair, lowest kicker", 1, showdown("3s 7s 7c 9h Kd", "2s 7h 7d 9c Ks"));
        assertEquals("middle pair, lowest kicker", 2, showdown("2s 5h 9d 9c Ks", "3s 5d 9s 9h Kd"));
        assertEquals("top pair, lowest kicker", 2, showdown("2s 3h 9d Kc Ks", "2h 4h 9s Kd Kh"));
        assertEquals("two pairs, higher pair", 1, showdown("2s 2h 9d 9c Ks", "3s 3h 8d 8c As"));
        assertEquals("two pairs, lower pair", 2, showdown("2s 2h 9d 9c Ks", "3s 3h 9s 9h Kd"));
        assertEquals("two pairs, odd card on top", 1, showdown("2s 2h 9d 9c Ks", "2d 2c 9s 9h Qs"));
        assertEquals("two pairs, odd card between", 2, showdown("2s 2h 5d 9c 9s", "2d 2c 6d 9d 9h"));
        assertEquals("two pairs, odd card below", 2, showdown("3s 5h 5d 9c 9s", "4s 5s 5c 9d 9h"));
        assertEquals("trips", 2, showdown("2s 7h 7d 7c Ks", "3s 8h 8d 8c 4s"));
        assertEquals("2-6 beats the wheel", 1, showdown("2s 3h 4d 5c 6s", "2h 3d 4c 5s Ah"));
        assertEquals("wheel splits", 3, showdown("2s 3h 4d 5c As", "2h 3d 4c 5s Ah"));
        assertEquals("10-A beats the wheel", 2, showdown("2s 3h 4d 5c As", "Th Jd Qc Ks Ah"));
        assertEquals("straight top card", 2, showdown("9s Th Jd Qc Ks", "Th Jd Qc Ks Ah"));
        assertEquals("wheel straight flush", 2, showdown("2s 3s 4s 5s As", "2h 3h 4h 5h 6h"));
        assertEquals("flush top card", 1, showdown("2h 5h 7h 9h Ah", "3s 6s 8s Ts Ks"));
        // With equal top cards the spades flush beats the hearts one even though every other
        // hearts card is higher, and swapping the hands swaps the winner.
        assertEquals("flush suit order", 1, showdown("2s 5s 7s 9s Ks", "3h 6h 8h Th Kh"));
        assertEquals("flush suit order", 2, showdown("3h 6h 8h Th Kh", "2s 5s 7s 9s Ks"));
        assertEquals("full house", 1, showdown("2c 2s 7s 7h 7d", "6s 6h 6d Ac As"));
        assertEquals("full house", 2, showdown("Kc Ks 3s 3h 3d", "2s 2h 4d 4c 4s"));
        assertEquals("four of a kind", 1, showdown("9s 9h 9d 9c 2s", "8s 8h 8d 8c As"));
        assertEquals("royal flushes split", 3, showdown("Ts Js Qs Ks As", "Th Jh Qh Kh Ah"));
    }
}
