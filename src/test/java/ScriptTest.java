/*
 * Drives one new game through a fixed walk across the town and out onto the meadow, pressing keys
 * through Phone and checking gold, item counts, flags and unit state after each script runs.
 * NAME_ASCENDING runs a_ to f_ in sequence on the static game that only a_ creates, so each test
 * starts where the previous one left the hero, and running one alone or out of order breaks its
 * walks and expected figures.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map scripts, met in the order a player walks through Catmid and out to the meadow. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static BattleScreen game;

    /** Talks to whoever the hero bumped: the first speech box, closed. */
    static String talk() throws Exception {
        // Fire on the bumped unit opens its speech; the result joins caption and text with a
        // colon, as in "Elder:Welcome, young cat!", and the box is closed so a following line can
        // appear.
        Phone.key(-5);
        Phone.waitForDialog();
        String said = MessageDialog.getInstance(game).caption + ":" + Phone.dialog();
        Phone.closeDialog();
        return said;
    }

    /**
     * Returns the first unit whose stateBytes[8] equals slot, or null when none does.
     */
    static Unit unit(int slot) {
        for (int i = 0; i < game.units.size(); i++) {
            if (((Unit) game.units.elementAt(i)).stateBytes[8] == slot) {
                return (Unit) game.units.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void a_talkingShowsTheSpeechBoxAndTheGiftComesOnce() throws Exception {
        game = Phone.newGame();
        Phone.walk(-3, 1);
        Phone.bump(-1);
        assertEquals("Elder:Welcome, young cat!", talk());
        assertEquals(1, MessageDialog.mode);
        Phone.waitForDialog();
        assertEquals("Take these 100 gold for the road.", Phone.dialog());
        Phone.closeDialog();
        Phone.waitForMap();
        assertEquals(1988, game.hero.gold);
        assertEquals(7, game.hero.counts[1][2]);
        assertEquals(2, game.getTurnByte(-1, 0, 0, false));
        // A second talk must give the help line instead, and gold staying at 1988 shows the gift
        // was not paid twice.
        Phone.bump(-1);
        assertEquals("Elder:Press 0 to read the help of a place.", talk());
        Phone.waitForMap();
        assertEquals(1988, game.hero.gold);
    }

    @Test
    public void b_theGuideSceneUsesSetupActorCameraEffectAndLetterbox() throws Exception {
        Phone.walk(-4, 1);
        Phone.walk(-2, 4);
        Phone.bump(-3);
        Unit guide = unit(11);
        assertEquals(5, guide.stateBytes[13]);
        assertEquals(1, guide.stateBytes[30]);
        Phone.key(-5);
        boolean letterbox = false, effect = false, walked = false, flash = false;
        // Polls for up to 150 rounds and stops only after the tenth, once no dialog lines, no
        // dialog and no curtain remain; the i > 10 guard keeps the loop from ending before the
        // scene has begun, and the flags are ORed so a state seen for one round still counts.
        for (int i = 0; i < 150 && !(i > 10 && MessageDialog.lines == null && !game.hasDialog && !game.overlay.curtainDown && game.overlay.curtainHeight == 0); i++) {
            letterbox |= game.overlay.curtainDown;
            effect |= game.focusUnit.stateBytes[7] >= 0;
            walked |= guide.pathQueue.size() > 0;
            flash |= game.overlay.flashing;
            if (MessageDialog.lines != null) {
                Thread.sleep(300);
                Phone.key(-5);
            }
            Thread.sleep(40);
        }
        assertTrue(letterbox && effect && walked && flash);
        // Waits for the map before running a start-script word by hand; the word packs 12, 5, 5
        // and 1 at bits 28, 20, 15 and 8, and 12 << 28 sets the sign bit, so the int is
        // -1068334848.
        Phone.waitForMap();
        // a map's start script (kind 12, no unit) that sets up an actor
        game.script.executeCommands(new int[] { 12 << 28 | 5 << 20 | 5 << 15 | 1 << 8 }, 12, 0, 0, null, null);
    }

    @Test
    public void c_theSagesMilestoneGiftIsGivenOnce() throws Exception {
        Phone.walk(-1, 2);
        Phone.walk(-4, 8);
        // Flags 0 to 4 are all set to 1 before the bump, the state under which the gift line is
        // expected.
        for (int i = 0; i < 5; i++) {
            game.flags[i] = 1;
        }
        Phone.bump(-1);
        Phone.waitForDialog();
        assertEquals("A gift for your deeds: a Gift Box.", Phone.dialog());
        Phone.closeDialog();
        Phone.waitForDialog();
        assertEquals(game.stringTable[129], Phone.dialog());
        Phone.closeDialog();
        Phone.waitForMap();
        assertEquals(1, game.hero.counts[8][2]);
        assertEquals(1, game.itemCounts[0]);
        Phone.walk(-2, 1);
        Phone.bump(-1);
        Phone.waitForDialog();
        assertEquals(game.stringTable[129], Phone.dialog());
        Phone.closeDialog();
        Phone.waitForMap();
        assertEquals(1, game.hero.counts[8][2]);
    }

    @Test
    public void d_theSaveStoneAsksToSave() throws Exception {
        Phone.walk(-3, 6);
        Phone.bump(-2);
        assertEquals("Stone:A glowing stone hums softly.", talk());
        Phone.waitForDialog();
        assertEquals(game.canvas.getText(4, 9), Phone.dialog());
        // No save outcome is checked; only the map coming back after key -7 is awaited.
        Phone.key(-7);
        Phone.waitForMap();
    }

    @Test
    public void e_leavingRunsKindThreeAndTheMeadowTurnsEncountersOn() throws Exception {
        Phone.bump(-2);
        Phone.walk(-4, 1);
        Phone.walk(-2, 5);
        Phone.walk(-3, 3);
        Phone.walk(-2, 2);
        // The move to level index 2 is awaited before the map, and only then are turnBuffers,
        // gameState and the encounter counter read.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 2; } });
        Phone.waitForMap();
        assertEquals(3, game.turnBuffers[1][1]);
        assertEquals(1, game.gameState);
        assertTrue(BattleScreen.encounterSteps >= 6 && BattleScreen.encounterSteps <= 12);
    }

    @Test
    public void f_theHermitHealsMimiJoinsTheExperienceLevelsTomAndHeLeaves() throws Exception {
        // Set to 100, far above the 6 to 12 range the previous test saw, before any walking on the
        // meadow.
        BattleScreen.encounterSteps = 100;
        // fire on the meadow after the town's stone (slot 10) was bumped and not talked to
        Phone.key(-5);
        Phone.walk(-2, 3);
        Phone.bump(-2);
        Unit hermit = unit(5);
        Phone.key(-5);
        String seen = "";
        for (int i = 0; i < 100 && !(i > 10 && MessageDialog.lines == null && !game.hasDialog); i++) {
            if (MessageDialog.lines != null) {
                Thread.sleep(300);
                // Each line is appended with a | separator so a failed assertion prints the whole
                // conversation.
                seen += Phone.dialog() + "|";
                Phone.key(-5);
            }
            Thread.sleep(50);
        }
        Phone.waitForMap();
        assertTrue(seen, seen.indexOf("Tom* reached level 2!") >= 0);
        assertTrue(game.heroes[1].alive);
        assertEquals(2, game.heroes[1].stateBytes[5]);
        assertEquals(2, game.heroes[0].stateBytes[5]);
        assertEquals(-1, hermit.stateBytes[7]);
    }
}
