import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cup game and the dice, each opened by its table's script. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GambleTest {
    static BattleScreen game;


    /** Stakes 100 on three cups, watches the shuffle and picks a cup: the prize's or another. */
    static void playCups(boolean pickThePrize) throws Exception {
        Phone.key(-5);
        Phone.waitForDialog();
        Phone.key(-5);
        Thread.sleep(300);
        Phone.key(-5);
        // busyState 2 means the shuffle is over and a cup can be picked.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen().busyState == 2; } });
        int prize = 0;
        for (int i = 0; i < 3; i++) {
            // The cup with [3] == 1 holds the prize, and [6] is its place, 0 to 2.
            if (Phone.screen().slotPositions[i][3] == 1) {
                prize = Phone.screen().slotPositions[i][6];
            }
        }
        // Key 49 is '1', so keys 1 to 3 pick a place. (prize + 1) % 3 is always another cup.
        Phone.key(49 + (pickThePrize ? prize : (prize + 1) % 3));
        Phone.waitForDialog();
        // The right soft key closes the result and returns to the table.
        Phone.key(-7);
        Thread.sleep(300);
    }

    @Test
    public void a_theCupGamePaysAFifthMoreOnAWinAndTakesTheStakeOnALoss() throws Exception {
        game = Phone.newGame();
        Phone.walk(-4, 2);
        Phone.openScreen(-2);
        playCups(true);
        // A win on a stake of 100 pays 20.
        assertEquals(1888 + 20, game.hero.gold);
        playCups(false);
        assertEquals(1888 + 20 - 100, game.hero.gold);
        Phone.key(-7);
        Phone.waitForMap();
    }

    /** Bets 1 on the given digit (0100: digit 1) on big with the dice fixed (the number BattleScreen's random gives). */
    static void playDice(final int fixed, int digit) throws Exception {
        Phone.openScreen(-2);
        // Each right press moves one digit to the right: digit 0 bets 1000 and digit 1 bets 100.
        for (int i = 0; i < digit; i++) {
            Phone.key(-4);
        }
        Phone.key(-2);
        Phone.key(-5);
        // A draw of 10 gives big and 0 gives small. The random is fixed only for the roll.
        game.random = Phone.fixed(fixed);
        Phone.key(-5);
        Phone.waitForDialog();
        game.random = new Random();
        Phone.key(-7);
        Phone.waitForMap();
    }

    @Test
    public void b_theDiceDoubleTheBetOnBigAndTakeItOnSmallAndPlayABetOfMoreThanHalfTheGold() throws Exception {
        Phone.walk(-4, 3);
        // The cup game left 1888 + 20 - 100 = 1808 gold.
        playDice(10, 1);
        assertEquals(1808 + 100, game.hero.gold);
        playDice(0, 1);
        assertEquals(1808, game.hero.gold);
        // A bet of 1000 is more than half of 1808 and is still played.
        playDice(10, 0);
        assertEquals(1808 + 1000, game.hero.gold);
    }
}
