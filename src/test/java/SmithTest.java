/*
 * Runs the smith screen on one new game: an enhancement that succeeds, one forced to fail, opening
 * a socket and then setting a gem in it, reading each result from its message, Tom's slots[0] row,
 * item counts and gold.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class SmithTest {
    static void says(BattleScreen game, int string) throws Exception {
        Phone.waitForDialog();
        assertEquals(game.stringTable[string], Phone.dialog());
        Phone.closeDialog();
    }

    @Test
    public void enhancingSucceedsOrFailsAndSocketsOpenAndTakeGems() throws Exception {
        BattleScreen game = Phone.newGame();
        UnitBuilder tom = game.heroes[0];
        game.hero.applyAction(24, 5, 1);
        game.hero.applyAction(23, 5, 1);
        game.hero.applyAction(10, 6, 1);
        Phone.walk(-3, 1);
        Phone.openScreen(-2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        says(game, 190);
        assertEquals(1, tom.slots[0][4]);
        assertEquals(0, game.hero.counts[24][2]);
        // A Random from Phone.fixed(198) fixes the next roll, so the second attempt gives message
        // 189 and slots[0][4] drops back from 1 to 0; a fresh Random is restored right after.
        game.random = Phone.fixed(198);
        Phone.key(-1);
        Phone.key(-5);
        says(game, 189);
        assertEquals(0, tom.slots[0][4]);
        assertEquals(0, game.hero.counts[23][2]);
        game.random = new Random();
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        Phone.waitForDialog();
        Phone.key(-5);
        says(game, 197);
        assertEquals(1, tom.slots[0][9]);
        assertEquals(1788, game.hero.gold);
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitForDialog();
        Phone.key(-5);
        Thread.sleep(300);
        assertEquals(6, tom.slots[0][5]);
        assertEquals(10, tom.slots[0][6]);
        assertEquals(10, tom.slots[0][11]);
        assertEquals(0, game.hero.counts[10][2]);
        // Setting the gem costs 100, taking gold from 1788 to 1688.
        assertEquals(1688, game.hero.gold);
    }
}
