import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CutSceneTest {
    static void holdSharpUntilMap(final BattleScreen game, final int map) throws Exception {
        Phone.engine.keyPressed(35);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == map; } });
        Phone.engine.keyReleased(35);
    }

    @Test
    public void theTaleFadesItsLinesInAndSharpSkipsBothMapsBackToTown() throws Exception {
        final BattleScreen game = Phone.newGame();
        Phone.walk(-4, 4);
        Phone.walk(-2, 5);
        Phone.bump(-2);
        Phone.key(-5);
        Phone.waitForDialog();
        Phone.closeDialog();
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 33 && MessageDialog.mode == 5 && MessageDialog.lines != null; } });
        assertEquals("In the old days", Phone.dialog());
        holdSharpUntilMap(game, 34);
        holdSharpUntilMap(game, 1);
        Phone.waitForMap();
        assertEquals(7, game.hero.stateBytes[0]);
        assertEquals(10, game.hero.stateBytes[1]);
    }
}
