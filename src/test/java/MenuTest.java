/*
 * Walks the map's main menu in name order on one shared game, and each test leaves the menu where
 * the next one starts. It covers opening and closing the menu, using a Potion, equipping, the
 * sound setting and quitting to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu from the map: each entry a test, left open where the next one starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static BattleScreen game;

    /** From the entry list: down to an entry and into it. */
    static void enter(int entry) throws Exception {
        // Presses down (entry - menuSelection + 8) % 8 times, treating the list as eight wrapping
        // entries; going from entry 6 to entry 1 takes 3 presses.
        for (int i = (entry - Phone.screen().menuSelection + 8) % 8; i > 0; i--) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    @Test
    public void a_theLeftSoftKeyOpensTheMenuAndTheRightClosesItOnTheMap() throws Exception {
        game = Phone.newGame();
        Phone.key(-6);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return ManagementScreen.currentType == 2; } });
        // statusField(0, 0, false) reads 6 with the menu open, and 4 on the map, as
        // Phone.waitForMap expects.
        assertEquals(6, game.statusField(0, 0, false));
        Phone.key(-7);
        Phone.waitForMap();
        assertEquals(-1, ManagementScreen.currentType);
        assertEquals(1, game.levelIndex);
    }

    @Test
    public void b_aPotionHealsTheChosenHero() throws Exception {
        game.heroes[0].stats[3] = 100;
        Phone.key(-6);
        enter(1);
        // Fire on the first item, then fire on the first hero: HP goes from 100 to 200 and 4
        // Potions remain.
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen().useStage == 0; } });
        assertEquals(200, game.heroes[0].stats[3]);
        assertEquals(4, game.hero.counts[1][2]);
        Phone.key(-7);
    }

    @Test
    public void c_equippingAPieceChangesTheStatsAndTooHighALevelIsRefused() throws Exception {
        // Two applyAction calls prepare the inventory before entry 2 is entered.
        game.hero.applyAction(6, 2, 1);
        game.hero.applyAction(4, 0, 1);
        short hp = game.heroes[0].stats[5];
        enter(2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitForDialog();
        assertEquals(game.stringTable[206], Phone.dialog());
        Phone.closeDialog();
        // The accepted piece shows stringTable[206], raises stats[5] by 10 and puts 6 in
        // slots[2][0]. The piece two rows up gives stringTable[205], and slots[0][0] stays 1.
        assertEquals(hp + 10, game.heroes[0].stats[5]);
        assertEquals(6, game.heroes[0].slots[2][0]);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitForDialog();
        assertEquals(game.stringTable[205], Phone.dialog());
        Phone.closeDialog();
        assertEquals(1, game.heroes[0].slots[0][0]);
        Phone.key(-7);
        Phone.key(-7);
    }

    @Test
    public void d_soundOffStopsTheMusicAndIsKept() throws Exception {
        assertTrue(game.canvas.soundEnabled);
        enter(5);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-4);
        assertFalse(game.canvas.soundEnabled);
        // Turning sound off also drops the player and sets musicTrack to 0.
        assertNull(game.canvas.player);
        assertEquals(0, game.canvas.musicTrack);
        // soundEnabled is set to true only in memory, so loadGame reading false back shows the
        // setting was stored.
        game.canvas.soundEnabled = true;
        game.loadGame();
        assertFalse(game.canvas.soundEnabled);
        Phone.key(-5);
        Phone.key(-7);
    }

    @Test
    public void e_quitReturnsToTheTitleAfterTheQuestion() throws Exception {
        enter(7);
        Phone.waitForDialog();
        // Quit asks the question stringTable[208] first; fire confirms it and the state goes to
        // 100.
        assertEquals(game.stringTable[208], Phone.dialog());
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GameCanvas2.state == 100; } });
    }
}
