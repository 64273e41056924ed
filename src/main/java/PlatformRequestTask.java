/**
 * Runnable that asks the running MIDlet to open the game's url as a platform request, silently
 * ignoring any exception.
 */
class PlatformRequestTask implements Runnable {
    private final GameCanvas2 game;

    PlatformRequestTask(GameCanvas2 game) {
        this.game = game;
    }

    public void run() {
        try {
            CatMID.instance.platformRequest(this.game.url);
        } catch (Exception e) {
        }

    }
}
