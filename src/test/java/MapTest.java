/*
 * Runs a new game through its first map in name order on one shared static game. It covers
 * arrival, the help shown by key 0, a step and a wall, and the door to map 2 and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, walking, walls, the door and the help key, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static BattleScreen game;

    @Test
    public void a_newGameReachesTheFirstMapWithTheHeroDrawnAndInView() throws Exception {
        game = Phone.newGame();
        assertEquals(1, game.levelIndex);
        assertNotNull(game.hero.frames);
        assertTrue(game.activeList.contains(game.hero));
        // The screen position is the hero's stats[0] and stats[1] plus the view offset in
        // viewRect[6] and viewRect[7], and it must fall inside the screen.
        int x = game.hero.stats[0] + game.viewRect[6];
        int y = game.hero.stats[1] + game.viewRect[7];
        assertTrue(x > 0 && x < GameCanvas2.screenWidth && y > 0 && y < GameCanvas2.screenHeight);
    }

    @Test
    public void b_keyZeroShowsTheHelpOfTheMap() throws Exception {
        // Key 48 is 0, which opens the map's help dialog with the caption Help.
        Phone.key(48);
        Phone.waitForDialog();
        assertTrue(Phone.dialog().startsWith("Catmid Town. Walk with"));
        assertEquals("Help", MessageDialog.getInstance(game).caption);
        Phone.closeDialog();
        Phone.waitForMap();
    }

    @Test
    public void c_aStepMovesTheHeroWhoFacesHisWayAndAWallStopsHim() throws Exception {
        int x = game.hero.stats[0];
        Phone.walk(-4, 1);
        assertTrue(game.hero.stats[0] > x);
        // stateBytes[9] holds the facing: 1 after a step with -4, and 3 after walking -3 into the
        // wall at cell x 1.
        assertEquals(1, game.hero.stateBytes[9]);
        Phone.walk(-3, 20);
        assertEquals(1, game.hero.stateBytes[0]);
        assertEquals(3, game.hero.stateBytes[9]);
    }

    @Test
    public void d_theDoorLeadsToTheOtherMapAndBack() throws Exception {
        // Two cells of -4 and nine of -2 lead through the door to levelIndex 2, arriving at cell
        // (3, 1). Walking -1 goes back, arriving at row 10.
        Phone.walk(-4, 2);
        Phone.walk(-2, 9);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 2; } });
        Phone.waitForMap();
        assertEquals(3, game.hero.stateBytes[0]);
        assertEquals(1, game.hero.stateBytes[1]);
        Phone.walk(-1, 2);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 1; } });
        Phone.waitForMap();
        assertEquals(10, game.hero.stateBytes[1]);
    }
}
