/*
 * Drives the title menu after Phone.start: Continue on an empty slot, the web link entry, and New
 * Game followed by a pause and resume. Each test sets menuIndex to 0, moves with key presses, and
 * waits on GameCanvas2.state values such as 5, 100, 101 and 102.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void continueOpensTheSlotListAndAnEmptySlotSaysSo() throws Exception {
        final GameCanvas2 engine = Phone.start();
        engine.menuIndex = 0;
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GameCanvas2.state == 5; } });
        assertEquals("Continue", GameCanvas2.getLine(engine.texts[0], engine.titleIndex - 1));
        Phone.key(-5);
        Phone.waitForDialog();
        assertEquals(engine.getText(4, 10), Phone.dialog());
        Phone.key(-5);
        Phone.key(-7);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GameCanvas2.state == 100; } });
    }

    @Test
    public void theWebLinkAsksThePhoneToOpenTheUrlSetting() throws Exception {
        final GameCanvas2 engine = Phone.start();
        // A one-element final array lets the anonymous listener hand back the message text it
        // receives.
        final String[] asked = {null};
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                asked[0] = text;
            }
        });
        engine.menuIndex = 0;
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return asked[0] != null; } });
        assertTrue(asked[0], asked[0].endsWith("http://localhost:8080/catmid"));
        assertEquals(100, GameCanvas2.state);
    }

    @Test
    public void newGameStartsTheGameAndPauseThenResumeReturnsToIt() throws Exception {
        Phone.start().menuIndex = 0;
        BattleScreen game = Phone.newGame();
        assertEquals(101, GameCanvas2.state);
        assertEquals(1, game.levelIndex);
        // statusWords[0] is read as a frame counter: it must not move during 500 ms of pause and
        // must grow after resume.
        int frames = game.statusWords[0];
        CatMID.instance.pauseApp();
        assertEquals(102, GameCanvas2.state);
        Thread.sleep(500);
        assertEquals(frames, game.statusWords[0]);
        CatMID.instance.startApp();
        Phone.waitForMap();
        Thread.sleep(300);
        assertTrue(game.statusWords[0] > frames);
    }
}
