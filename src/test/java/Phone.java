import java.lang.reflect.Field;

/** Starts CatMID in MicroEmulator without a display and drives it with keys, as the phone would. */
public class Phone {
    /**
     * One emulator for the whole JVM. Every test class reuses it.
     */
    static GameCanvas2 engine;

    static GameCanvas2 start() throws Exception {
        if (engine == null) {
            // The emulator runs on its own thread so the test thread can go on and poll.
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "CatMID" });
                }
            }).start();
            // State 100 is the title.
            waitFor(new Check() { public boolean ok() { return CatMID.instance != null && GameCanvas2.state == 100; } });
            // The game field is private, so it is read by reflection.
            Field f = CatMID.class.getDeclaredField("game");
            f.setAccessible(true);
            engine = (GameCanvas2) f.get(CatMID.instance);
        }
        return engine;
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        // Checked once more after the last poll, so a late success still passes.
        if (!check.ok()) {
            throw new AssertionError("the game did not get there");
        }
    }

    /** A key pressed and released. */
    static void key(int code) throws InterruptedException {
        engine.keyPressed(code);
        // The key is held for a while so the game loop sees it down before the release.
        Thread.sleep(40);
        engine.keyReleased(code);
        Thread.sleep(160);
    }

    /** Holds a direction key until the hero has walked the given number of cells, stopped or left the map. */
    static void walk(int code, int cells) throws InterruptedException {
        Unit hero = engine.battle.hero;
        // The x + y pixel sum is a cheap test for movement. Fifteen 20 ms ticks without change
        // count as stopped.
        int x = hero.stateBytes[0], y = hero.stateBytes[1], still = 0, last = hero.stats[0] + hero.stats[1];
        int map = engine.battle.levelIndex;
        engine.keyPressed(code);
        while (Math.abs(hero.stateBytes[0] - x) + Math.abs(hero.stateBytes[1] - y) < cells && still < 15 && engine.battle.levelIndex == map) {
            Thread.sleep(20);
            still = hero.stats[0] + hero.stats[1] == last ? still + 1 : 0;
            last = hero.stats[0] + hero.stats[1];
        }
        engine.keyReleased(code);
        Thread.sleep(200);
    }

    /** New game from the title: the first map with the welcome popup closed. */
    static BattleScreen newGame() throws Exception {
        start();
        key(-5);
        // Mode 2 is the welcome popup.
        waitFor(new Check() { public boolean ok() { return MessageDialog.lines != null && MessageDialog.mode == 2; } });
        Thread.sleep(300);
        key(-5);
        waitForMap();
        return engine.battle;
    }

    /** Waits until the map goes on with no dialog open. */
    static void waitForMap() throws InterruptedException {
        waitFor(new Check() {
            public boolean ok() {
                // State 101 is the map. Status 4, no dialog, no loading and no transition must all
                // hold at once.
                return GameCanvas2.state == 101 && engine.battle.statusField(0, 0, false) == 4 && MessageDialog.lines == null
                    && !engine.battle.loading && engine.transitionTimer == 0;
            }
        });
        Thread.sleep(150);
    }

    static void waitForDialog() throws InterruptedException {
        waitFor(new Check() { public boolean ok() { return MessageDialog.lines != null; } });
        Thread.sleep(300);
    }

    /** The text of the dialog on the screen, its lines joined. */
    static String dialog() {
        String[] lines = MessageDialog.lines;
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Fire, page after page, until this dialog is gone (a next one may follow). */
    static void closeDialog() throws InterruptedException {
        String[] shown = MessageDialog.lines;
        // Stops once the lines array changes, so a dialog that follows is left open. Gives up
        // after 20 presses.
        for (int i = 0; i < 20 && shown != null && MessageDialog.lines == shown; i++) {
            key(-5);
            Thread.sleep(200);
        }
    }

    /** Walks into whoever stands next to the hero, until he stands still against him or a script answers. */
    static void bump(int code) throws InterruptedException {
        Unit hero = engine.battle.hero;
        engine.keyPressed(code);
        int still = 0, last = -1;
        // Pushes for at least 15 ticks, then stops after 5 still ticks, on any dialog, or after 75
        // ticks. last starts at -1 so the first tick never counts as still.
        for (int t = 0; t < 75 && MessageDialog.lines == null && (t < 15 || still < 5); t++) {
            Thread.sleep(20);
            still = hero.stats[0] + hero.stats[1] == last ? still + 1 : 0;
            last = hero.stats[0] + hero.stats[1];
        }
        engine.keyReleased(code);
        Thread.sleep(200);
    }

    /** A Random whose every draw is the given number: BattleScreen.randomRange and rollChance then give fixed results. */
    static java.util.Random fixed(final int value) {
        return new java.util.Random() {
            // Only nextInt() is fixed. Random's bounded and other draws do not go through this
            // method.
            public int nextInt() {
                return value;
            }
        };
    }

    /** Bumps the person in that direction, talks and reads his first dialog to its end. */
    static void talkTo(int direction) throws Exception {
        bump(direction);
        key(-5);
        waitForDialog();
        closeDialog();
    }

    /** Bumps the person in that direction, talks and waits for the screen his script opens. */
    static void openScreen(int direction) throws Exception {
        talkTo(direction);
        waitFor(new Check() { public boolean ok() { return ManagementScreen.currentType != -1 && MessageDialog.lines == null; } });
        Thread.sleep(200);
    }

    /** The open menu screen: shop, game table or battle menu. */
    static ManagementScreen screen() {
        // The cast fails unless the first dialog is a ManagementScreen.
        return (ManagementScreen) engine.battle.dialogs.elementAt(0);
    }
}
