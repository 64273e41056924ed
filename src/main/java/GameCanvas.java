import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The MIDP Canvas that CatMID puts on the display: it hands paint, keys and show/hide to the engine. */
public class GameCanvas extends Canvas {
    private final GameCanvas2 engine;

    GameCanvas(CatMID midlet, GameCanvas2 engine) {
        this.engine = engine;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        engine.paint(g);
    }

    protected void keyPressed(int keyCode) {
        engine.keyPressed(keyCode);
    }

    /** A held key comes again as a repeat, and so does a press whose last release went to another window: each is a press. */
    protected void keyRepeated(int keyCode) {
        engine.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        engine.keyReleased(keyCode);
    }

    protected void showNotify() {
        engine.resume();
    }

    protected void hideNotify() {
        engine.pause();
    }
}
