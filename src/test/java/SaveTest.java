/*
 * Runs in name order on one shared game. It saves at the stone, changes the game and then
 * continues from the title, tries to load an empty slot, and checks that loadGame reads the slot
 * labels back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving at the stone, loading from the title, and the settings record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static BattleScreen game;

    @Test
    public void a_theSaveStoneWritesTheGameToTheChosenSlotAndLabelsIt() throws Exception {
        game = Phone.newGame();
        Phone.walk(-2, 2);
        Phone.walk(-4, 2);
        Phone.talkTo(-2);
        Phone.waitForDialog();
        // Talking to the stone shows text (4, 9). Fire opens the slot choice, shown by menuLocked,
        // and the next fire saves to slot 0, shown by text (4, 3).
        assertEquals(game.canvas.getText(4, 9), Phone.dialog());
        // Gold 1234 and 9 Potions are set just before saving, so b can tell the saved values from
        // later ones.
        game.hero.gold = 1234;
        game.hero.counts[1][2] = 9;
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.menuLocked; } });
        Phone.key(-5);
        Phone.waitForDialog();
        assertEquals(game.canvas.getText(4, 3), Phone.dialog());
        Phone.closeDialog();
        Phone.waitForMap();
        assertEquals(0, GameCanvas2.currentSlot);
        // saveSlots[2] holds the label, and it must include "Tom Lv".
        assertTrue(BattleScreen.saveSlots[2], BattleScreen.saveSlots[2].indexOf("Tom Lv") >= 0);
    }

    @Test
    public void b_continueFromTheTitleRestoresMapPlaceGoldItemsAndVariables() throws Exception {
        final int x = game.hero.stateBytes[0], y = game.hero.stateBytes[1];
        Phone.walk(-1, 2);
        // These values change after the save and the load must undo them; turnBuffers[1][0] must
        // come back as 1.
        game.hero.gold = 5;
        game.hero.counts[1][2] = 1;
        game.turnBuffers[1][0] = 6;
        Phone.key(-6);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return ManagementScreen.currentType == 2; } });
        // Up from the first entry, then fire, reaches the quit question; fire confirms it and the
        // title, state 100, opens.
        Phone.key(-1);
        Phone.key(-5);
        Phone.waitForDialog();
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GameCanvas2.state == 100; } });
        // menuIndex is set straight to 1 on the title. Fire then reaches state 5, and fire on the
        // slot loads it, shown by text (4, 8).
        Phone.engine.menuIndex = 1;
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GameCanvas2.state == 5; } });
        Phone.key(-5);
        Phone.waitForDialog();
        assertEquals(game.canvas.getText(4, 8), Phone.dialog());
        Phone.key(-5);
        Phone.waitForMap();
        assertEquals(1, game.levelIndex);
        assertEquals(x, game.hero.stateBytes[0]);
        assertEquals(y, game.hero.stateBytes[1]);
        assertEquals(1234, game.hero.gold);
        assertEquals(9, game.hero.counts[1][2]);
        assertEquals(1, game.turnBuffers[1][0]);
    }

    @Test
    public void c_anEmptySlotIsRefusedAndTheLabelsSurviveARestart() throws Exception {
        Phone.key(-6);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return ManagementScreen.currentType == 2; } });
        // Five downs and two fires reach the slot list, shown by menuLocked. One down then moves
        // to a slot that was never saved, which is refused with text (4, 10).
        for (int i = 0; i < 5; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.menuLocked; } });
        Phone.key(-2);
        Thread.sleep(300);
        Phone.key(-5);
        Phone.waitForDialog();
        assertEquals(game.canvas.getText(4, 10), Phone.dialog());
        Phone.closeDialog();
        Phone.key(-7);
        String label = BattleScreen.saveSlots[2];
        // The label is cleared in memory, and loadGame must read it back from storage.
        BattleScreen.saveSlots[2] = null;
        game.loadGame();
        assertEquals(label, BattleScreen.saveSlots[2]);
    }
}
