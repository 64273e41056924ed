import java.lang.reflect.Field;

/** Starts CatMID in MicroEmulator without a display and drives it with keys, as the phone would. */
public class Phone {
    static GameCanvas2 engine;

    static GameCanvas2 start() throws Exception {
        if (engine == null) {
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "CatMID" });
                }
            }).start();
            waitFor(new Check() { public boolean ok() { return CatMID.instance != null && GameCanvas2.state == 100; } });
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
        if (!check.ok()) {
            throw new AssertionError("the game did not get there");
        }
    }

    /** A key pressed and released. */
    static void key(int code) throws InterruptedException {
        engine.keyPressed(code);
        Thread.sleep(40);
        engine.keyReleased(code);
        Thread.sleep(160);
    }

    /** Holds a direction key until the hero has walked the given number of cells, or stopped. */
    static void walk(int code, int cells) throws InterruptedException {
        Unit hero = engine.battle.hero;
        int x = hero.stateBytes[0], y = hero.stateBytes[1], still = 0, last = hero.stats[0] + hero.stats[1];
        engine.keyPressed(code);
        while (Math.abs(hero.stateBytes[0] - x) + Math.abs(hero.stateBytes[1] - y) < cells && still < 15) {
            Thread.sleep(20);
            still = hero.stats[0] + hero.stats[1] == last ? still + 1 : 0;
            last = hero.stats[0] + hero.stats[1];
        }
        engine.keyReleased(code);
        Thread.sleep(200);
    }
}
