/*
 * MIDlet entry point that builds the game and its canvas, shows the canvas, and publishes itself
 * in a static field; lifecycle calls resume or pause the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    public static CatMID instance;

    private GameCanvas2 game;
    GameCanvas canvas;

    public CatMID() {
        this.game = new GameCanvas2();
        // Set before the canvas is built, so code reading CatMID.instance finds it.
        instance = this;
        canvas = new GameCanvas(this, game);
        Display.getDisplay(this).setCurrent(canvas);
    }

    @Override
    public void startApp() {
        if (this.game == null) {
            this.game = new GameCanvas2();
        }

        if (this.game != null) {
            this.game.resume();
        }

    }

    @Override
    public void pauseApp() {
        if (this.game != null && this.game.state != 102) {
            this.game.pause();
        }

    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared after teardown, so a second exit() call would throw NullPointerException.
        instance = null;
    }
}
