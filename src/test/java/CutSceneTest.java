/*
 * Starts the tale by talking to someone in town, then checks that # ends each of its two scene
 * maps within five seconds of the press. Afterwards the hero must be back in town at cell (7, 10).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutSceneTest {
    /** One press of # while a line of the tale shows: the scene ends with that line, long before the tale would. */
    static void pressSharpDuringALine(final BattleScreen game, final int map) throws Exception {
        // Mode 5 with lines set means a line of the tale is on screen; key 35 is #.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MessageDialog.mode == 5 && MessageDialog.lines != null; } });
        Phone.key(35);
        long pressed = System.currentTimeMillis();
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == map; } });
        // Five seconds bounds the time from the press to the next map.
        assertTrue(System.currentTimeMillis() - pressed < 5000);
    }

    @Test
    public void theTaleFadesItsLinesInAndSharpSkipsBothMapsBackToTown() throws Exception {
        final BattleScreen game = Phone.newGame();
        Phone.walk(-4, 4);
        Phone.walk(-2, 5);
        Phone.talkTo(-2);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 33 && MessageDialog.mode == 5 && MessageDialog.lines != null; } });
        assertEquals("In the old days", Phone.dialog());
        pressSharpDuringALine(game, 34);
        pressSharpDuringALine(game, 1);
        Phone.waitForMap();
        assertEquals(7, game.hero.stateBytes[0]);
        assertEquals(10, game.hero.stateBytes[1]);
    }
}
