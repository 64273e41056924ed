/*
 * Buys and sells in the three town shops of one new game, checking gold and stock after each trade
 * as well as the refusals for short gold and a full stack. Tests run in name order on a static
 * game created by the first, and each one's gold starts where the last ended, so the figures
 * chain: 1850, then 1742, then 1737.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three shops of Catmid, each opened by its shopkeeper's script. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static BattleScreen game;


    /** Fire on the cursor's row, then the amount picker: up adds one, fire takes it. */
    static void trade(int more) throws Exception {
        Phone.key(-5);
        Phone.waitForDialog();
        for (int i = 0; i < more; i++) {
            Phone.key(-1);
        }
        Phone.key(-5);
        Thread.sleep(300);
    }

    /**
     * Expects the refusal text stringTable[string] and closes it; callers then check that gold and
     * stock did not change.
     */
    static void refused(int string) throws Exception {
        Phone.waitForDialog();
        assertEquals(game.stringTable[string], Phone.dialog());
        Phone.closeDialog();
    }

    @Test
    public void a_theItemShopSellsAndBuysAndRefusesShortGoldAndFullStacks() throws Exception {
        game = Phone.newGame();
        Phone.walk(-4, 2);
        Phone.openScreen(-1);
        trade(1);
        assertEquals(1848, game.hero.gold);
        assertEquals(7, game.hero.counts[1][2]);
        game.hero.gold = 10;
        trade(0);
        refused(85);
        assertEquals(10, game.hero.gold);
        game.hero.gold = 1848;
        game.hero.counts[1][2] = 99;
        trade(0);
        refused(122);
        game.hero.counts[1][2] = 7;
        // After key -4 one sale raises gold from 1848 to 1850, 2 a piece, which is why selling 12
        // below adds 12 * 2.
        Phone.key(-4);
        trade(0);
        assertEquals(1850, game.hero.gold);
        assertEquals(6, game.hero.counts[1][2]);
        // selling 12: units up to 5, the tens below 0 wrap to 1, and 15 is more than he has
        game.hero.counts[1][2] = 12;
        Phone.key(-5);
        Phone.waitForDialog();
        for (int i = 0; i < 4; i++) {
            Phone.key(-1);
        }
        Phone.key(-3);
        Phone.key(-2);
        Phone.key(-5);
        Thread.sleep(300);
        assertEquals(1850 + 12 * 2, game.hero.gold);
        assertEquals(0, game.hero.counts[1][2]);
        // Gold is put back to 1850 because the armourer test computes every expected amount from
        // that figure.
        game.hero.gold = 1850;
        Phone.key(-7);
        Phone.waitForMap();
    }

    @Test
    public void b_theArmourerSellsAPieceAndBuysItBackForATenth() throws Exception {
        Phone.walk(-4, 3);
        Phone.openScreen(-1);
        int pieces = game.hero.queue.size();
        trade(0);
        assertEquals(1850 - 120, game.hero.gold);
        assertEquals(pieces + 1, game.hero.queue.size());
        Phone.key(-4);
        trade(0);
        assertEquals(1850 - 120 + 12, game.hero.gold);
        assertEquals(pieces, game.hero.queue.size());
        // a piece priced 5 is bought with a full stack of Potions: its kind, not its price, is checked
        ((String[]) game.canvas.equipTable.elementAt(1))[11] = "5";
        game.hero.counts[1][2] = 99;
        Phone.key(-3);
        trade(0);
        // 1742 is 1850 - 120 + 12 from the buy and sell above; the piece priced 5 then leaves
        // 1737, where the jeweller test starts.
        assertEquals(1742 - 5, game.hero.gold);
        assertEquals(pieces + 1, game.hero.queue.size());
        Phone.key(-7);
        Phone.waitForMap();
    }

    @Test
    public void c_theJewellerSellsGemsAndNeverBuysKeyItems() throws Exception {
        game.hero.applyAction(20, 7, 1);
        Phone.walk(-4, 3);
        Phone.openScreen(-1);
        trade(0);
        assertEquals(1737 - 150, game.hero.gold);
        assertEquals(1, game.hero.counts[10][2]);
        Phone.key(-4);
        ManagementScreen shop = (ManagementScreen) game.dialogs.elementAt(0);
        // The sell list holds a single entry, item 10 just bought, even after the applyAction call
        // at the start of this test.
        assertEquals(1, shop.entries.size());
        assertEquals(10, ((byte[]) shop.entries.elementAt(0))[0]);
        Phone.key(-7);
        Phone.waitForMap();
    }
}
