/*
 * Drives battles on the meadow through the emulator, one test at a time in name order. All tests
 * share one static game, so each test starts in the battle or on the map that the test before it
 * left. A battle is started by encounter, which sets the formation and a short step count and then
 * walks. The command helper moves the cursor to a battle command and opens it. To force hits,
 * misses and escapes, the random is swapped for Phone.fixed and then put back. Tests a to d run
 * one battle to victory, e, ea and f share a second, and g, h, i and j each start their own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles on the meadow, each started by walking, fought through the battle menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Set only by newGameOnTheMeadow, in a and h; every other test reuses the game that the test
     * before it left.
     */
    static BattleScreen game;


    /** Walks the meadow with the given formation until a battle starts. */
    static void encounter(int formation) throws Exception {
        // savedMode picks the formation. An encounterSteps of 3 lets the battle come within the
        // ten steps of the loop below; j sets it to 100 to walk without a battle.
        BattleScreen.savedMode = (byte) formation;
        BattleScreen.encounterSteps = 3;
        // Alternates -2 and -1, which MapTest uses as opposite directions, so the hero steps back
        // and forth on the meadow. The loop stops early once gameState is 2.
        for (int i = 0; i < 10 && game.gameState != 2; i++) {
            Phone.walk(i % 2 == 0 ? -2 : -1, 1);
        }
        // The battle runs with levelIndex 0, so both conditions must hold before a command is
        // sent.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 0 && game.gameState == 2; } });
    }

    /** Waits for Tom's turn and opens one of the five commands. */
    static void command(int icon) throws Exception {
        // Tom's turn shows as screenState 2 with the sliding menu at rest, and the sleep gives the
        // menu time before the first key.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.screenState == 2 && Phone.screen().slideOffset == 0; } });
        Thread.sleep(200);
        // Each -4 moves the cursor one command on and starts a slide. Waiting for slideFrames to
        // reach 0 keeps the next press from landing mid-slide, and the loop only ends when
        // menuCursor reaches icon.
        while (game.menuCursor != icon) {
            Phone.key(-4);
            Phone.waitFor(new Phone.Check() { public boolean ok() { return Phone.screen().slideFrames == 0; } });
            Thread.sleep(150);
        }
        Phone.key(-5);
        // Fire opens the command. It counts as done once the menu leaves screenState 2 or a
        // dialog, such as a refusal, appears.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.screenState != 2 || MessageDialog.lines != null; } });
        Thread.sleep(200);
    }

    /** Tom casts the third skill, a spell on all enemies, with every hit landing (the random stays fixed). */
    static void castOnAllEnemies() throws Exception {
        // Opens the skill list, moves two down to the third skill and fires. The random is fixed
        // to 98 only after that, and the last fire confirms the all-enemies target; callers put a
        // new Random back.
        command(1);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        game.random = Phone.fixed(98);
        Phone.key(-5);
    }

    /** A new game, walked from the town down to the meadow. */
    static void newGameOnTheMeadow() throws Exception {
        // Walking -2 for 8 cells leads from the town, level 1, through the door to the meadow,
        // levelIndex 2.
        game = Phone.newGame();
        Phone.walk(-2, 8);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 2; } });
        Phone.waitForMap();
    }

    /**
     * The victory screen is screenState 10, and waiting for slideOffset 0 lets its reward fields
     * be read.
     */
    static void won() throws Exception {
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.screenState == 10 && Phone.screen().slideOffset == 0; } });
    }

    @Test
    public void a_walkingTheMeadowStartsARandomBattle() throws Exception {
        newGameOnTheMeadow();
        encounter(0);
        // Formation 0 brings one enemy, whose stateBytes[20] is 4, and that enemy heads
        // activeList.
        assertEquals(4, game.enemies[0].stateBytes[20]);
        assertEquals(null, game.enemies[1]);
        assertEquals(game.enemies[0], game.activeList.elementAt(0));
    }

    @Test
    public void b_anAttackLowersTheEnemysHpByTheDamageRule() throws Exception {
        // slime keeps the reference, so its stats can be read after the hit; hp is taken before
        // it.
        Unit slime = game.enemies[0];
        int hp = slime.stats[3];
        command(0);
        // 98 is fixed between choosing the attack and choosing its target, so the hit lands and
        // the term 98 % 15 is 8.
        game.random = Phone.fixed(98);
        Phone.key(-5);
        // Waits for the HP to read under 32 before the Random is put back.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.enemies[0].stats[3] < 32; } });
        game.random = new Random();
        int power = game.heroes[0].calcAttack(game.heroes[0]) + 20;
        // Expected damage is power * (power + 8) / 100 in integer math; with a power of 30 that is
        // 30 * 38 / 100 = 11.
        assertEquals(hp - power * (power - 0 + 98 % 15) / 100, slime.stats[3]);
    }

    @Test
    public void ba_aMissLeavesTheHpAndTheGaugeFillsBySpeed() throws Exception {
        int hp = game.enemies[0].stats[3];
        command(0);
        // 198 makes the attack miss, so the HP must stay the same.
        game.random = Phone.fixed(198);
        Phone.key(-5);
        final UnitBuilder tom = game.heroes[0];
        // The turn is over once Tom's skillIndex is back to -1 and selectedUnit is no longer 4.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return tom.skillIndex == -1 && game.selectedUnit != 4; } });
        game.random = new Random();
        assertEquals(hp, game.enemies[0].stats[3]);
        // Waits for the gauge to start filling, then for a later value that is neither 0 nor
        // stats[15]. The growth must be positive and a whole number of stats[16] steps.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return tom.stats[14] > 0; } });
        int gauge = tom.stats[14];
        Phone.waitFor(new Phone.Check() { public boolean ok() { return tom.stats[14] != 0 && tom.stats[14] != game.heroes[0].stats[15]; } });
        Thread.sleep(100);
        assertEquals(0, (tom.stats[14] - gauge) % tom.stats[16]);
        assertTrue(tom.stats[14] > gauge);
    }

    @Test
    public void c_aSkillCostsMpAndTooLittleMpIsRefused() throws Exception {
        UnitBuilder tom = game.heroes[0];
        // 5 MP is short of the second skill's cost, which is 12 by the last assertion, so choosing
        // that skill brings the refusal stringTable[107].
        tom.stats[4] = 5;
        command(1);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitForDialog();
        assertEquals(game.stringTable[107], Phone.dialog());
        Phone.closeDialog();
        // With 100 MP the list is still open on the same skill: one fire picks it, the next picks
        // the target, and 12 MP are taken.
        tom.stats[4] = 100;
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.heroes[0].stats[4] < 100; } });
        assertEquals(100 - 12, tom.stats[4]);
    }

    @Test
    public void d_victoryGivesExperienceGoldAndALevelUp() throws Exception {
        // The slime's first drop entry is set to 100 so that a Potion shows among the reward lines
        // checked below.
        game.enemies[0].dropTable[0][2] = 100;
        // Attacks whenever Tom's menu is at rest, for up to 300 rounds of 50 ms, until the victory
        // screen appears.
        for (int i = 0; i < 300 && game.screenState != 10; i++) {
            if (game.screenState == 2 && Phone.screen().slideOffset == 0) {
                command(0);
                Phone.key(-5);
            }
            Thread.sleep(50);
        }
        won();
        assertEquals(48, Phone.screen().rewardExp);
        assertEquals(36, Phone.screen().rewardGold);
        // A new game starts with 1888 gold, so the total is that plus the 36 just won.
        assertEquals(1888 + 36, game.hero.gold);
        assertEquals(game.stringTable[112], Phone.screen().wrappedLines.elementAt(0));
        assertTrue(((String) Phone.screen().wrappedLines.elementAt(1)).indexOf("Potion") > 0);
        Phone.key(-5);
        // Fire leaves the rewards for screenState 11, where Tom is at level 2, with 18 in
        // expCounters[0] and calcExperience of level 2 in expCounters[1].
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.screenState == 11; } });
        assertEquals(2, game.heroes[0].stateBytes[5]);
        assertEquals(18, game.heroes[0].expCounters[0]);
        assertEquals(game.calcExperience((byte) 2), game.heroes[0].expCounters[1]);
        Phone.key(-5);
        Phone.waitForMap();
        assertEquals(2, game.levelIndex);
    }

    @Test
    public void e_aPotionHealsInBattle() throws Exception {
        // Formation 1 starts a second battle with three enemies, which ea reuses.
        encounter(1);
        game.heroes[0].stats[3] = 50;
        command(2);
        Phone.key(-5);
        Phone.key(-5);
        // Opens the item command, picks the first item and targets Tom; the heal must bring his HP
        // from 50 to at least 150.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.heroes[0].stats[3] >= 150; } });
    }

    @Test
    public void ea_aSpellOnAllEnemiesLowersTheHpOfEveryLivingEnemy() throws Exception {
        // hp is final so the anonymous Check can read it.
        final int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            hp[i] = game.enemies[i].stats[3];
        }
        castOnAllEnemies();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.enemies[0].stats[3] < hp[0] && game.enemies[1].stats[3] < hp[1] && game.enemies[2].stats[3] < hp[2];
            }
        });
        game.random = new Random();
    }

    @Test
    public void f_escapeFailsOrSucceedsByChance() throws Exception {
        // HP is set to stats[5] so Tom lives through the enemy turns that follow the failed
        // escape.
        game.heroes[0].stats[3] = game.heroes[0].stats[5];
        // 198 makes the escape fail, with stringTable[109] as the title. Later, 0 makes it
        // succeed, which is counted in eventCounts[2] and ends back on the meadow.
        game.random = Phone.fixed(198);
        command(4);
        assertEquals(game.stringTable[109], Phone.screen().title);
        game.random = new Random();
        int escapes = game.eventCounts[2];
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.screenState == 2; } });
        game.random = Phone.fixed(0);
        command(4);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 2; } });
        Phone.waitForMap();
        game.random = new Random();
        assertEquals(escapes + 1, game.eventCounts[2]);
        assertEquals(2, game.levelIndex);
    }

    @Test
    public void g_defeatEndsTheGameAtTheTitle() throws Exception {
        encounter(1);
        // With escapeAllowed false every escape is refused, so the repeated command 4 below only
        // hands turns to the enemies until the party falls.
        ManagementScreen.escapeAllowed = false;
        for (int i = 0; i < 3; i++) {
            // Living heroes get 1 HP and fallen ones 0, so one hit each ends them.
            game.heroes[i].stats[3] = (short) (game.heroes[i].alive ? 1 : 0);
        }
        for (int i = 0; i < 300 && GameCanvas2.state != 100; i++) {
            if (game.screenState == 2 && Phone.screen().slideOffset == 0) {
                command(4);
            }
            Thread.sleep(50);
        }
        // GameCanvas2.state 100 is the title, and the game must be idle.
        assertEquals(100, GameCanvas2.state);
        assertTrue(game.idle);
    }

    @Test
    public void h_afterALostStoryBattleTheNextBattleCanBeEscaped() throws Exception {
        newGameOnTheMeadow();
        // 100 steps keep random battles away on the walk to the story battle, which a dialog
        // opens.
        BattleScreen.encounterSteps = 100;
        Phone.walk(-4, 8);
        Phone.walk(-2, 6);
        Phone.waitForDialog();
        Phone.closeDialog();
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 0 && game.gameState == 2; } });
        game.heroes[0].stats[3] = 1;
        // Closes each dialog, or else tries to escape, until the battle leaves levelIndex 0; with
        // Tom at 1 HP the story battle is lost.
        for (int i = 0; i < 300 && game.levelIndex == 0; i++) {
            if (MessageDialog.lines != null) {
                Phone.closeDialog();
            } else if (game.screenState == 2 && Phone.screen().slideOffset == 0) {
                command(4);
            }
            Thread.sleep(50);
        }
        Phone.waitForMap();
        assertEquals(2, game.levelIndex);
        // After that loss, a random battle on the meadow must still let a fixed 0 escape.
        encounter(0);
        game.random = Phone.fixed(0);
        command(4);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 2; } });
        game.random = new Random();
    }

    /** Three enemies dropping the same Potion: one line, Potion x3, and three Potions. */
    @Test
    public void i_threeEnemiesDroppingThePotionGiveThree() throws Exception {
        // Starts from the meadow that h ended on.
        Phone.waitForMap();
        encounter(1);
        int potions = game.hero.counts[1][2];
        for (int i = 0; i < 3; i++) {
            // Each of the three enemies gets the same first drop entry and 1 HP, so one
            // all-enemies cast ends the battle with three drops.
            game.enemies[i].dropTable[0] = new byte[] { 4, 1, 100 };
            game.enemies[i].stats[3] = 1;
        }
        game.heroes[0].stats[4] = 100;
        castOnAllEnemies();
        won();
        game.random = new Random();
        assertEquals(potions + 3, game.hero.counts[1][2]);
        String rows = Phone.screen().wrappedLines.toString();
        // Potion appears only once in the reward lines, as the merged entry Potion* x3.
        assertEquals(rows.indexOf("Potion"), rows.lastIndexOf("Potion"));
        assertTrue(rows, rows.indexOf("Potion* x3") > 0);
        // Fires through the reward screen and any level-up screen, up to 40 presses, until the
        // hero is back on map 2.
        for (int i = 0; i < 40 && game.levelIndex != 2; i++) {
            Phone.key(-5);
        }
        Phone.waitForMap();
    }

    /** The Cat Knight's Dark Cat (AI 3) with Roar, an all-heroes skill, first: the Bite its AI picks is the one it uses. */
    @Test
    public void j_anEnemyKeepsTheSkillItsAiPicked() throws Exception {
        // The step count is reset to 100 before the walks and again after three long walks, so no
        // random battle starts on the way to the Cat Knight.
        BattleScreen.encounterSteps = 100;
        Phone.walk(-3, 20);
        Phone.walk(-1, 20);
        Phone.walk(-3, 20);
        BattleScreen.encounterSteps = 100;
        Phone.walk(-2, 2);
        Phone.walk(-4, 20);
        Phone.talkTo(-4);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return game.levelIndex == 0 && game.gameState == 2; } });
        final Unit cat = game.enemies[1];
        // The second enemy, with stateBytes[20] 7, is the Dark Cat.
        assertEquals(7, cat.stateBytes[20]);
        // Swaps the cat's first two skills so Roar is first and Bite sits at index 1.
        byte[] roar = cat.skills[1];
        cat.skills[1] = cat.skills[0];
        cat.skills[0] = roar;
        // Tom's gauge is emptied and the cat's is set to stats[15], so the cat acts next with
        // every draw at 198.
        game.heroes[0].stats[14] = 0;
        cat.stats[14] = cat.stats[15];
        game.random = Phone.fixed(198);
        Phone.waitFor(new Phone.Check() { public boolean ok() { return cat.skillIndex != -1; } });
        game.random = new Random();
        // The skill the cat uses must still be index 1, Bite, not Roar.
        assertEquals(1, cat.skillIndex);
    }
}
