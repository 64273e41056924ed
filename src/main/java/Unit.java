/*
 * Models one combatant or map actor: a packed state byte array, a stats array and per-animation
 * frame data that every method reads and writes by fixed index. configure fills a unit from the
 * unit, equipment and skill tables, and recalcStats rebuilds its derived stats from equipment.
 * updateAi runs once per tick: it advances the animation, counts down timers, fills the action
 * gauge and chooses enemy actions. In battle (gameState 2) it drives updatePhase, which moves the
 * actor, applies hits through attackNearby and resolveAttack, and ends in finishTurn. Outside
 * battle it walks the unit along its path or toward a target cell. readState and writeState must
 * keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Methods that read equipment slots cast a unit to UnitBuilder, so those paths need that subclass:
 * recalcStats always does, configure does for jobs 1 and 2, and resolveAttack does for any unit
 * whose stats[13] is 3 or more. stats[13] is the battle slot: slots 0 to 2 are indexed into
 * battle.enemies and form team 1 in getTeam, while slots 3 and up belong with battle.heroes.
 */
public class Unit {

    // Default behaviour script for units without their own script
    static int[] defaultScript = {273678753, 689963808, -1991245422};
    protected final byte tileSize;
    /**
     * Shared numeric state. [0],[1] screen position; [3] current health (dealDamage subtracts from
     * it, and zero or below counts as dead); [4] the pool startSkill charges; [5],[6] the maxima
     * recalcStats rebuilds; [7]–[10] working stats, reset from the growth stats [18]–[21]; [11]
     * damage of the pending hit; [13] battle slot; [14] gauge, which fills toward the threshold
     * [15] at rate [16]; [24],[25] flat bonuses.
     */
    protected short[] stats;
    /**
     * [0] is the experience gathered so far and [1] the amount that triggers the next level.
     * configure sets [1] to 0 at level 99.
     */
    protected int[] expCounters;
    protected boolean alive;
    protected boolean paused;
    protected boolean isSkillEffect;
    protected boolean attacking;
    /**
     * -1 until resolveAttack has judged this unit for the current turn, then 0 for a miss or 1 for
     * a hit. finishTurn puts it back to -1, so each unit is rolled at most once per attack.
     */
    protected byte actionResult;
    /**
     * Number of chained hits still to take. startSkill sets it to the chain count or -1,
     * attackNearby decrements it once per attacker frame, and when it reaches 0 no more damage
     * lands.
     */
    protected byte waitTurns;
    /**
     * Holds the attacker's frame index plus one at the last counted hit, so attackNearby counts
     * each frame only once. 0 means no frame has been recorded.
     */
    protected byte lastFrame;
    protected byte pendingAction;
    protected boolean visible;
    protected byte[][] dropTable;
    protected byte spawnState;
    protected byte targetDirection;
    protected byte skillIndex;
    /**
     * The start phase chooseStartPhase picked. Phases 1 and 3 return through phase 10 (swap and
     * leap back) and the others through phase 11 (snap home).
     */
    protected byte previousPhase;
    /**
     * 0 before the skill's strike animation has played and 1 after it. This tells phase 5 and
     * stepReturn whether to start the strike or to end the turn.
     */
    protected byte phaseRepeat;
    /**
     * Current state of updatePhase. finishTurn sets it to -1, and startSkill sets it to 0 to begin
     * a new action.
     */
    protected byte phase;
    protected byte moveMode;
    /**
     * homeX/homeY and targetX/targetY are the two ends that stepMove and stepReturn interpolate
     * between. Phase 10 swaps them to travel back.
     */
    protected short homeX;
    protected short homeY;
    protected short targetX;
    protected short targetY;
    /**
     * Height of the leap arc. stepMove raises the drawn y by it, and paint draws frames[11] at y
     * plus bounce while it is positive.
     */
    protected byte bounce;
    /**
     * Number of ticks phases 12 and 14 wait on battle.animFrame before moving on.
     */
    protected short deathDelay;
    /**
     * Packed state. [0],[1] grid cell; [2],[3] spawn cell; [4] map cooldown; [5] level 1–99; [6]
     * frame within the animation; [7] animation index, -1 when hidden; [8] script index; [9] move
     * direction; [10] action type; [11] facing; [20] job; [22] step size; [23] AI mode; [27],[28]
     * target cell; [41] slot of the attacker targeting this unit; [42] skill count; [46] popup
     * timer; [51],[52] last animation and frame that hit it; [53]–[55] status kind, turns and
     * strength; [56],[57] stealable items; [58],[59] health-percent trigger and script.
     */
    protected byte[] stateBytes;
    /**
     * Set by resolveAttack on a miss and cleared in updateAi when the popup timer stateBytes[46]
     * runs out. While it is set, paint draws the miss marker.
     */
    protected boolean showMiss;
    protected byte prevFrame;
    protected byte direction;
    protected byte rankIndex;
    protected byte subtype;
    protected byte animTick;
    protected BattleScreen battle;
    protected ScriptInterpreter ai;
    protected boolean wasInside;
    /**
     * Frame codes indexed by animation and then by frame. When it is null the unit has no sprite:
     * setAction keeps it hidden, overlapsRect uses a box sized from the view, isInArea tests grid
     * cells instead, and walkers in updateAi pass through it.
     */
    protected short[][] frames;
    /**
     * When it is longer than the current animation, updateAi counts frames up to its length
     * instead. paint and isInArea then clamp the drawn frame to the animation's last one.
     */
    protected short[] frameLimits;
    /**
     * Bits 0–3 set the tick delay between frames, and bits 4–9 hold a state value: 1 marks the
     * steered map actor, values above 1 run scripted wandering, and 50 or more freezes the unit.
     * Bits 16–23 and 24–31 are passed to battle.findTarget.
     */
    protected int statusBits;
    /**
     * One 20-byte row per skill: [0] id, [1] level (0 or less marks a free row), [2] use count,
     * [3],[4] cost bases, [5] kind (above 1 hits a whole side), [6] damage base, [7] status
     * effect, [8] growth, [9] motion code. From [10] on come three-byte groups: [10] is the lead
     * frames, [11] the strike action, [13] the strike style, and a value of 3 in [13] or [16]
     * marks a chain.
     */
    protected byte[][] skills;
    /**
     * Skill slots used in order by AI mode 1. A value of 9 sends the sequence back to its first
     * entry.
     */
    protected byte[] attackPattern;
    protected byte patternIndex;
    /**
     * Each entry is a short[5]: the amount, the ticks left, a constant 2, a horizontal jitter from
     * randomBelow(5), and the starting tick count. paint lifts the text by the starting count
     * minus the ticks left.
     */
    protected Vector damageNumbers;
    protected byte[] damageTotals;
    /**
     * Grid nodes as byte[2] that updateAi walks in order while the action type is 1. A node is
     * dropped once the unit is within one step of it on both axes.
     */
    protected Vector pathQueue;
    protected byte moveSpeed;
    /**
     * Hit box offsets from the unit's position, filled by loadFrameFlags kind 1 on hit frames.
     * updatePhase turns them into the rectangle it passes to attackNearby.
     */
    protected byte[] moveDelta;
    /**
     * Body box offsets filled by loadFrameFlags kind 2. overlapsRect uses them, and they keep
     * their old value when a frame carries no box.
     */
    protected byte[] attackDelta;
    protected short spriteHeight;
    protected short spriteWidth;
    protected boolean hasMoved;
    protected boolean wasCasting;
    protected boolean hasAoe;
    /**
     * -1 unless spawnAt receives a frame set; it is saved and restored with the unit.
     */
    protected int seed;
    /**
     * True when initArrays built the full layout. writeState stores it first so readState can size
     * the arrays before reading.
     */
    protected boolean isLarge;
    protected boolean animFinished;
    protected byte healCount;
    private static final String nameKey = null;
    /**
     * Horizontal gap, in screen units, between a spawn point and the spot where startSkill parks
     * the attacker.
     */
    public static byte spawnOffset = 30;

    /**
     * Only the sentinels and the small delta arrays are set up here. stats and stateBytes stay
     * null until initArrays or readState runs, so those must come before any other method.
     */
    public Unit(BattleScreen battle) {
        tileSize = 10;
        actionResult = -1;
        waitTurns = -1;
        lastFrame = 0;
        pendingAction = 0;
        dropTable = new byte[5][3];
        spawnState = 0;
        targetDirection = -1;
        skillIndex = -1;
        previousPhase = 0;
        phaseRepeat = 0;
        phase = 0;
        moveMode = 0;
        homeX = 0;
        homeY = 0;
        targetX = 0;
        targetY = 0;
        bounce = 0;
        deathDelay = 0;
        showMiss = false;
        prevFrame = 0;
        direction = 0;
        rankIndex = 0;
        subtype = 0;
        patternIndex = 0;
        this.battle = battle;
        ai = battle.script;
        pathQueue = new Vector();
        moveDelta = new byte[4];
        attackDelta = new byte[4];
        moveSpeed = 1;
    }

    /**
     * The full layout (26 stats, 60 state bytes, skills, a pattern and damage numbers) serves
     * battle units, while the compact one holds only 3 stats and 14 bytes. Later code checks
     * stats.length > 5 or stateBytes.length > 14 before touching the extra indices, because the
     * compact arrays would overflow.
     */
    void initArrays(boolean checkStatus) {
        if (checkStatus) {
            attackPattern = new byte[6];
            skills = new byte[12][20];
            stats = new short[26];
            stateBytes = new byte[60];
            damageNumbers = new Vector();
            isLarge = true;
        }
        else {
            isLarge = false;
            stats = new short[3];
            stateBytes = new byte[14];
        }
        expCounters = new int[2];
        // Animation -1 leaves the unit hidden and inactive until spawnAt and setAction or
        // setAnimationFrame give it a frame.
        stateBytes[7] = -1;
    }

    /**
     * Returns true when the unit has no animation, when it is in battle (gameState 2) with health
     * at zero or below, or, when checkStatus is set, when its state value is 50 or more. Example:
     * statusBits 800 gives (800 >> 4) & 0x3f = 50, which is inactive only with checkStatus. The
     * health test reads stats[3], so battle units need the full layout.
     */
    boolean isInactive(boolean checkStatus) {
        if (stateBytes[7] < 0) {
            return true;
        }
        if (battle.gameState == 2 && stats[3] <= 0) {
            return true;
        }
        if (checkStatus && ((statusBits >> 4 & 0x3f) >= 50)) {
            return true;
        }
        return false;
    }

    boolean isDead() {
        if (stats[3] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the unit's box around its converted position and tests it against rect. A unit
     * without frames gets a box of half the view size plus 2 on each side: with viewParams[10] =
     * 20 the box spans -12 to 12 horizontally. A framed but inactive unit never overlaps.
     */
    boolean overlapsRect(short[] rect) {
        int left = attackDelta[0];
        int top = attackDelta[1];
        int right = attackDelta[2];
        int bottom = attackDelta[3];
        if (frames == null) {
            left = -((battle.viewParams[10] >> 1) + 2);
            top = -((battle.viewParams[11] >> 1) + 2);
            right = (battle.viewParams[10] >> 1) + 2;
            bottom = (battle.viewParams[11] >> 1) + 2;
        }
        else if (isInactive(false)) {
            return false;
        }
        short[] center = battle.screenToGrid(stats[0], stats[1], null, false);
        return GameCanvas2.overlaps(rect, new short[]{(short)(center[0] + left), (short)(center[1] + top), (short)(center[0] + right), (short)(center[1] + bottom)});
    }

    /**
     * Outside battle this does nothing. In battle the action type itself becomes the animation
     * index, except that idle (type 0) while the status kind is above 4 uses animation 12:
     * stateBytes[53] = 5 with type 0 gives 12. A unit out of health also has its gauge and status
     * cleared so it stops taking turns.
     */
    void setAction(int dir, int facing, int actionType) {
        if (battle.gameState < 2) {
            return;
        }
        stateBytes[9] = (byte)dir;
        stateBytes[10] = (byte)actionType;
        stateBytes[11] = (byte)facing;
        moveSpeed = 1;
        if (frames == null) {
            stateBytes[7] = -1;
        }
        else {
            stateBytes[6] = 0;
            if (stateBytes[53] > 4 && actionType == 0) {
                stateBytes[7] = 12;
            }
            else {
                stateBytes[7] = (byte)actionType;
            }
        }
        if (stats[3] <= 0) {
            stats[14] = 0;
            stateBytes[53] = 0;
            stateBytes[54] = 0;
            stateBytes[55] = 0;
        }
    }

    /**
     * Map-side animation choice. For walking (type 1) the index is facing + 4 × type, so facing 2
     * gives 6. For idle (type 0) it is the facing, and the sub-step [12] is cleared. For type 3 it
     * is 12 + facing + 4 × [12], or 20 + facing + 4 × [12] while [13] is 1, which also marks the
     * hero busy. Other types leave the animation unchanged.
     */
    void setAnimationFrame(int dir, int facing, int actionType) {
        stateBytes[9] = (byte)dir;
        stateBytes[10] = (byte)actionType;
        stateBytes[11] = (byte)facing;
        if (stateBytes.length > 14) {
            // Index 41 exists only in the full layout, so compact units skip this reset.
            stateBytes[41] = -1;
        }
        moveSpeed = 1;
        if (frames == null) {
            stateBytes[7] = -1;
        }
        else {
            switch (stateBytes[10]) {
                default:
                    break;

                case 1:
                    stateBytes[6] = 0;
                    stateBytes[7] = (byte)(facing + stateBytes[10] * 4);
                    break;

                case 0:
                    stateBytes[12] = 0;
                    stateBytes[6] = 0;
                    stateBytes[7] = (byte)facing;
                    break;

                case 3:
                    stateBytes[6] = 0;
                    if (stateBytes[13] == 1) {
                        battle.hero.busy = true;
                        stateBytes[7] = (byte)(facing + 20 + stateBytes[12] * 4);
                    }
                    else {
                        stateBytes[7] = (byte)(facing + 12 + stateBytes[12] * 4);
                    }
                    break;
            }
        }
    }

    /**
     * With reset it applies pending level-ups from experience. Without reset it builds the unit
     * from its job's row in the unit table. A frozen unit (state value exactly 50) is left
     * untouched in both modes.
     */
    void configure(int level, int job, int slot, boolean reset) {
        if ((statusBits >> 4 & 0x3f) == 50) {
            return;
        }
        if (reset) {
            if (stateBytes[5] >= 99) {
                stateBytes[5] = 99;
                return;
            }
            // May raise several levels in one call, carrying the surplus each time. Example: 250
            // experience against a threshold of 100 gains a level and leaves 150, then compares
            // that against the new threshold from calcExperience.
            while (expCounters[0] >= expCounters[1] && stateBytes[5] < 99) {
                stateBytes[5]++;
                // Growth ranges come from row job - 1 and from a tier chosen by the new level: 0
                // for levels 1–30, 1 for 31–60 and 2 for 61–99. Each of the four growth stats
                // gains a randomRange value between a pair of table entries.
                int tableRow = stateBytes[20] - 1;
                int tier;
                if (stateBytes[5] <= 30) {
                    tier = 0;
                }
                else if (stateBytes[5] <= 60) {
                    tier = 1;
                }
                else {
                    tier = 2;
                }
                for (int k = 0; k < 4; k++) {
                    int gain = battle.randomRange(battle.statGrowthTable[tableRow][tier][2 * k], battle.statGrowthTable[tableRow][tier][2 * k + 1]);
                    stats[18 + k] += (short)gain;
                }
                recalcStats(this);
                expCounters[0] = expCounters[0] - expCounters[1];
                // At 99 the threshold drops to 0. The loop still ends because it also requires the
                // level to be below 99.
                if (stateBytes[5] == 99) {
                    expCounters[1] = 0;
                }
                else {
                    expCounters[1] = battle.calcExperience(stateBytes[5]);
                }
                // Keeps eventCounts[3] at the highest level of any living hero.
                for (int k = 0; k < battle.heroes.length; k++) {
                    if (battle.heroes[k].alive && battle.heroes[k].stateBytes[5] > battle.eventCounts[3]) {
                        battle.eventCounts[3] = battle.heroes[k].stateBytes[5];
                    }
                }
            }
        }
        else {
            stateBytes[5] = (byte)level;
            // A level of zero or less means the level is taken from the hero's, offset by
            // randomBelow(5) - 1 and clamped to 1–99.
            if (stateBytes[5] <= 0) {
                stateBytes[5] = battle.hero.stateBytes[5];
                stateBytes[5] += battle.randomBelow(5) - 1;
                if (stateBytes[5] < 1) {
                    stateBytes[5] = 1;
                }
                else if (stateBytes[5] > 99) {
                    stateBytes[5] = 99;
                }
            }
            stateBytes[20] = (byte)job;
            // Copies single table columns into the state bytes. Column 19 becomes the step size
            // [22], also saved in [32]; column 1 becomes the AI mode [23]; columns 13–16 become
            // the equipment ids [14]–[17].
            stateBytes[22] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 19, 0, null, false);
            stateBytes[32] = stateBytes[22];
            stateBytes[24] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 20, 0, null, false);
            stateBytes[23] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 1, 0, null, false);
            stateBytes[25] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 12, 0, null, false);
            stateBytes[26] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 18, 0, null, false);
            stateBytes[36] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 2, 0, null, false);
            stateBytes[56] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 21, 0, null, false);
            stateBytes[57] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 22, 0, null, false);
            for (int k = 0; k < 4; k++) {
                stateBytes[k + 14] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 13 + k, 0, null, false);
            }
            // lookup writes a text column into element 0 of the array passed in. An empty string
            // means the column is blank.
            String[] skillFields = {
            ""
            };
            battle.canvas.lookup(battle.canvas.unitTable, job, 9, 0, skillFields, false);
            if (!skillFields[0].equals("")) {
                // The format is id%level entries separated by '/'. For example "12%3/7" adds skill
                // 12 at level 3 and skill 7 at level 0, which addSkill raises to 1. The entry
                // count goes to [42] for random picks.
                String[] skillEntries = GameCanvas2.splitText(skillFields[0], '/');
                stateBytes[42] = (byte)skillEntries.length;
                for (int k = 0; k < skillEntries.length; k++) {
                    String[] skillParts = GameCanvas2.splitText(skillEntries[k], '%');
                    byte skillId = (byte)Integer.parseInt(skillParts[0]);
                    byte skillLevel;
                    if (skillParts.length > 1) {
                        skillLevel = (byte)Integer.parseInt(skillParts[1]);
                    }
                    else {
                        skillLevel = 0;
                    }
                    addSkill(skillId, skillLevel);
                }

            }
            String[] patternFields = {
            ""
            };
            battle.canvas.lookup(battle.canvas.unitTable, job, 10, 0, patternFields, false);
            if (!patternFields[0].equals("")) {
                // Slash-separated skill slots for AI mode 1. attackPattern has six entries, so the
                // column may hold at most six.
                String[] patternParts = GameCanvas2.splitText(patternFields[0], '/');
                for (int k = 0; k < patternParts.length; k++) {
                    attackPattern[k] = (byte)Integer.parseInt(patternParts[k]);
                }

            }
            String[] effectFields = {
            ""
            };
            battle.canvas.lookup(battle.canvas.unitTable, job, 11, 0, effectFields, false);
            if (!effectFields[0].equals("")) {
                // Each '/' entry must have three '%' parts and becomes one row of dropTable. There
                // are five rows, so at most five entries fit.
                String[] effectEntries = GameCanvas2.splitText(effectFields[0], '/');
                for (int k = 0; k < effectEntries.length; k++) {
                    String[] effectParts = GameCanvas2.splitText(effectEntries[k], '%');
                    dropTable[k][0] = (byte)Integer.parseInt(effectParts[0]);
                    dropTable[k][1] = (byte)Integer.parseInt(effectParts[1]);
                    dropTable[k][2] = (byte)Integer.parseInt(effectParts[2]);
                }

            }
            byte growth = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 17, 0, null, false);
            for (int k = 0; k < 4; k++) {
                // Base stats come from columns 5–8, and the copy in [18]–[21] is what recalcStats
                // and level-ups start from.
                stats[7 + k] = (short)battle.canvas.lookup(battle.canvas.unitTable, job, 5 + k, 0, null, false);
                stats[18 + k] = stats[7 + k];
            }
            // Jobs above 2 scale three stats by level and growth. Example at level 11, growth 2,
            // stats[8] = 40: (−10 × 2 × 40) / 148 truncates to −5, giving 35. Below level 21 that
            // term shrinks stats[8], while stats[7] and stats[10] grow from level 2 on.
            if (stateBytes[20] > 2) {
                stats[8] = (short)((stateBytes[5] - 21) * growth * stats[8] / 148 + stats[8]);
                stats[7] = (short)((stateBytes[5] - 1) * growth * stats[7] / 50 + stats[7]);
                stats[10] = (short)((stateBytes[5] - 1) * growth * stats[10] / 92 + stats[10]);
            }
            stats[22] = battle.calcMaxHp(stats[7], stateBytes[5]);
            stats[23] = battle.calcMaxMp(stats[9], stateBytes[5]);
            expCounters[0] = 0;
            expCounters[1] = battle.calcExperience(stateBytes[5]);
            // Every unit's gauge threshold is 1000, and updateAi fills stats[14] toward it.
            stats[15] = 1000;
            // Jobs 1 and 2 copy each nonzero equipment id into a UnitBuilder slot: [0] is the id,
            // [1] and [3] are table columns, [2] = 1 marks it equipped, and each effect named by
            // column 10 gets kind 1 at [5 + 2e]. recalcStats then folds the equipment in.
            if (stateBytes[20] >= 1 && stateBytes[20] <= 2) {
                UnitBuilder builder = (UnitBuilder)this;
                for (int k = 0; k < builder.slots.length; k++) {
                    if (builder.stateBytes[k + 14] != 0) {
                        builder.slots[k][0] = builder.stateBytes[k + 14];
                        builder.slots[k][1] = (byte)battle.canvas.lookup(battle.canvas.equipTable, builder.stateBytes[k + 14], 1, 0, null, false);
                        builder.slots[k][2] = 1;
                        builder.slots[k][3] = (byte)battle.canvas.lookup(battle.canvas.equipTable, builder.stateBytes[k + 14], 2, 0, null, false);
                        int effectCount = battle.canvas.lookup(battle.canvas.equipTable, builder.stateBytes[k + 14], 10, 0, null, false);
                        if (effectCount > 0) {
                            for (int e = 0; e < effectCount; e++) {
                                builder.slots[k][5 + e * 2] = 1;
                            }

                        }
                    }
                }

                recalcStats(this);
            }
            else {
                // Other jobs may carry a low-health trigger: when column 14 is positive, [58]
                // holds the health percent and [59] the script that updateAi and finishTurn run.
                byte itemId = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 14, 0, null, false);
                if (itemId > 0) {
                    stateBytes[58] = (byte)battle.canvas.lookup(battle.canvas.unitTable, job, 13, 0, null, false);
                    stateBytes[59] = itemId;
                }
            }
            // Jobs 4 and up set their maximum health directly. Example: level 10, growth 2, base
            // 100 gives (9 × 2 × 100) / 71 = 25, plus 100, plus ((10 − 17) × 10) / 2 = −35, for
            // 90. The second pool is fixed at 300, and both current values start full.
            if (stateBytes[20] >= 4) {
                stats[3] = (short)battle.canvas.lookup(battle.canvas.unitTable, job, 3, 0, null, false);
                stats[4] = (short)battle.canvas.lookup(battle.canvas.unitTable, job, 4, 0, null, false);
                stats[18] = (short)growth;
                // Gauge rate: (300 + (2 × stats[10] + level) / 3) / 14. With stats[10] = 30 at
                // level 10 that is (300 + 23) / 14 = 23 per tick.
                stats[16] = (short)((300 + (2 * stats[10] + stateBytes[5]) / 3) / 14);
                stats[5] = (short)((stateBytes[5] - 1) * growth * stats[3] / 71 + stats[3] + ((stateBytes[5] - 17) * stateBytes[5]) / 2);
                stats[6] = 300;
                stats[3] = stats[5];
                stats[4] = stats[6];
            }
        }
    }

    /**
     * Rebuilds the working stats from growth stats plus equipment and refills both current pools
     * to their maxima. The argument is cast to UnitBuilder for its slots, but the results are
     * written into this unit's stats.
     */
    void recalcStats(Unit unit) {
        int attackBonus = 0;
        int defenseBonus = 0;
        UnitBuilder builder = (UnitBuilder)unit;
        for (int k = 0; k < 4; k++) {
            stats[7 + k] = stats[18 + k];
        }

        stats[16] = 0;
        for (int k = 0; k < 4; k++) {
            // A slot whose [2] is 0 is empty and adds nothing.
            if (builder.slots[k][2] == 0) {
                continue;
            }
            for (int j = 0; j < 6; j++) {
                // Equipment columns 4–9 in order: the first adds a flat bonus to stats[5], the
                // second to stats[6], and the other four go to stats[7] through stats[10].
                short value = (short)battle.canvas.lookup(battle.canvas.equipTable, builder.slots[k][0], 4 + j, 0, null, false);
                if (j == 0) {
                    attackBonus += value;
                }
                else if (j == 1) {
                    defenseBonus += value;
                }
                else {
                    stats[5 + j] += value;
                }
            }

            if (k == 3) {
                short magic = (byte)battle.canvas.lookup(battle.canvas.equipTable, builder.slots[k][0], 16, 0, null, false);
                stats[16] += magic;
            }
        }

        int skillPercent = 0;
        int magicPercent = 0;
        int speedPercent = 0;
        for (int k = 0; k < 4; k++) {
            if (builder.slots[k][2] == 0) {
                continue;
            }
            // Each slot holds three effect pairs at [5..10], a kind followed by a percent. Kind 9
            // raises the gauge rate, kind 4 raises stats[5] and kind 5 raises stats[6], each by
            // the summed percent.
            for (int j = 0; j < 3; j++) {
                if (builder.slots[k][5 + j * 2] == 9) {
                    skillPercent += builder.slots[k][5 + j * 2 + 1];
                }
                else if (builder.slots[k][5 + j * 2] == 4) {
                    magicPercent += builder.slots[k][5 + j * 2 + 1];
                }
                else if (builder.slots[k][5 + j * 2] == 5) {
                    speedPercent += builder.slots[k][5 + j * 2 + 1];
                }
            }

        }

        // Order matters: base from the calc helper, plus the flat equipment bonus, then the
        // percent, then stats[24]/[25], then the cap at 9999. Example: a base of 200 with a flat
        // 20 and 10 percent gives 220 × 110 / 100 = 242 before stats[24].
        stats[5] = (short)(battle.calcMaxHp(stats[7], stateBytes[5]) + attackBonus);
        stats[6] = (short)(battle.calcMaxMp(stats[9], stateBytes[5]) + defenseBonus);
        stats[5] = (short)((stats[5] * (100 + magicPercent)) / 100);
        stats[6] = (short)((stats[6] * (100 + speedPercent)) / 100);
        stats[5] = (short)(stats[5] + stats[24]);
        stats[6] = (short)(stats[6] + stats[25]);
        if (stats[5] > 9999) {
            stats[5] = 9999;
        }
        if (stats[6] > 9999) {
            stats[6] = 9999;
        }
        // Same rate formula as configure, scaled by the kind-9 percent: a base rate of 23 with 20
        // percent gives 23 × 120 / 100 = 27.
        stats[16] = (short)(((300 + (2 * stats[10] + stateBytes[5]) / 3) / 14 * (100 + skillPercent)) / 100);
        stats[3] = stats[5];
        stats[4] = stats[6];
    }

    /**
     * Places the unit on a grid cell, recording it as both current and spawn cell, and hides it
     * (animation -1). Before battle the screen position is derived from the cell, unless a map
     * cursor is active; in that case the map position wins and the cursor flag is consumed.
     */
    void spawnAt(int x, int y, short[][] frameSet, int statusValue, int spawnType, int seedValue) {
        stateBytes[0] = stateBytes[2] = (byte)x;
        stateBytes[1] = stateBytes[3] = (byte)y;
        if (stateBytes.length > 14) {
            stateBytes[27] = -1;
            stateBytes[28] = -1;
            isLarge = true;
        }
        else {
            isLarge = false;
        }
        wasInside = false;
        frameLimits = null;
        if (battle.gameState < 2) {
            battle.gridToScreen(stateBytes[2], stateBytes[3], stats);
            if (battle.canvas.cursorActive) {
                stats[0] = battle.mapX;
                stats[1] = battle.mapY;
                battle.canvas.cursorActive = false;
            }
        }
        stateBytes[8] = (byte)spawnType;
        stateBytes[7] = -1;
        seed = -1;
        if (frameSet != null) {
            statusBits = statusValue;
            frames = frameSet;
            seed = seedValue;
            // Loads the body box of the first frame so overlapsRect works before any animation
            // runs. Sprite size comes from the bounds of that same frame.
            loadFrameFlags(0, 0, 2);
            short[] bounds = {
                0, 0, 0, 0
            };
            short[] firstFrame = frames[0];
            battle.canvas.ui.unionFrameBounds(x, y, firstFrame[0], bounds, -1);
            spriteWidth = (short)(bounds[2] - bounds[0]);
            spriteHeight = (short)(bounds[3] - bounds[1]);
        }
        stats[2] = 0;
        hasMoved = false;
        wasCasting = false;
        hasAoe = false;
    }

    /**
     * Sort key. Below level 2 it is the screen y; otherwise it is row × 100 + 100 − column, so
     * cell (3, 5) gives 597.
     */
    int getPriority(int level) {
        return level < 2 ? (int)stats[1] : stateBytes[1] * 100 + 100 - stateBytes[0];
    }

    /**
     * Visibility test that also records changes. A unit without frames counts as inside when its
     * cell lies within the view cell range widened by one; others compare the current frame's
     * bounds with area. A change in the result sets dirtyFlags bit 2.
     */
    boolean isInArea(short[] area) {
        boolean inside = stateBytes[7] >= 0 || frames == null;
        if (inside) {
            if (frames == null) {
                inside = stateBytes[0] >= battle.viewRect[2] - 1 && stateBytes[0] < battle.viewRect[4] + 1 && stateBytes[1] >= battle.viewRect[3] - 1 && stateBytes[1] < battle.viewRect[5] + 1;
            }
            else {
                short[] bounds = {
                    0, 0, 0, 0
                };
                int baseX = stats[0] + battle.viewRect[6];
                int baseY = stats[1] + battle.viewRect[7];
                short[] frame = frames[stateBytes[7]];
                // The frame index may pass the animation's end when frameLimits extends the count,
                // so it is clamped to the last frame.
                int min = Math.min(stateBytes[6], frame.length - 1);
                battle.canvas.ui.unionFrameBounds(baseX, baseY, frame[min], bounds, -1);
                inside = GameCanvas2.overlaps(area, bounds);
            }
        }
        if (wasInside != inside) {
            battle.dirtyFlags |= 2;
            wasInside = inside;
        }
        return inside;
    }

    /**
     * Draws in layers: the shadow while leaping, the body frame, the status digit, up to two
     * effect sequences, rising damage numbers, the [47] and [48] effects, and the status and miss
     * popups. A battle unit with no health and no numbers left shows only a fixed sprite.
     */
    void paint(Graphics graphics, short[] clip) {
        int x = stats[0] + battle.viewRect[6];
        int y = stats[1] + battle.viewRect[7];
        if (battle.gameState == 2 && stats.length > 5 && stats[3] <= 0 && damageNumbers.size() == 0) {
            battle.canvas.drawSprite(graphics, battle.canvas.unitSpawnPos[battle.spawnTable[1][11]][0], x, y, 0, -1, clip);
            return;
        }
        if (stateBytes[7] < 0) {
            return;
        }
        // While [13] is 1 and BattleScreen.lastMode is 1, the unit is not drawn outside battle.
        if (stateBytes[13] == 1 && BattleScreen.lastMode == 1 && battle.gameState != 2) {
            return;
        }
        if (bounce > 0) {
            battle.canvas.drawSprite(graphics, frames[11], x, y + bounce, 0, -1, null);
        }
        battle.canvas.drawSprite(graphics, frames[stateBytes[7]], x, y, Math.min(stateBytes[6], frames[stateBytes[7]].length - 1), -1, clip);
        if (stateBytes.length > 14) {
            if (stateBytes[53] > 0) {
                // The status digit bobs with the frame index modulo 3 and sits left of units in
                // slot 3 or higher and right of the others.
                battle.canvas.drawSprite(graphics, battle.canvas.digitSprites, x + (stats[13] >= 3 ? -10 : 8), y - (spriteHeight * 3) / 4 + stateBytes[6] % 3, 2, stateBytes[53] - 1, null);
            }
            // Each effect pair is a countdown ([43] or [49]) plus a kind ([45] or [50]); kinds 0
            // and 1 select sequence 7 with frame set 0 or 1. The frame drawn is the sequence
            // length minus the countdown, so it plays forward as the count drops: a length of 4
            // with count 4 draws frame 0.
            if (stateBytes[43] > 0 || stateBytes[49] > 0) {
                int spriteIndex = 0;
                byte spriteFrame = stateBytes[45];
                if (stateBytes[45] == 0) {
                    spriteIndex = 7;
                    spriteFrame = 0;
                }
                else if (stateBytes[45] == 1) {
                    spriteIndex = 7;
                    spriteFrame = 1;
                }
                if (stateBytes[43] > 0) {
                    battle.canvas.drawSprite(graphics, battle.canvas.unitSpawnPos[battle.spawnTable[1][spriteIndex]][spriteFrame], x, y - 20, battle.canvas.unitSpawnPos[battle.spawnTable[1][spriteIndex]][spriteFrame].length - stateBytes[43], -1, clip);
                }
                if (stateBytes[50] == 0) {
                    spriteIndex = 7;
                    spriteFrame = 0;
                }
                else if (stateBytes[50] == 1) {
                    spriteIndex = 7;
                    spriteFrame = 1;
                }
                if (stateBytes[49] > 0) {
                    battle.canvas.drawSprite(graphics, battle.canvas.unitSpawnPos[battle.spawnTable[1][spriteIndex]][spriteFrame], x - 5, y - 12, battle.canvas.unitSpawnPos[battle.spawnTable[1][spriteIndex]][spriteFrame].length - stateBytes[49], -1, clip);
                }
            }
            if (damageNumbers != null) {
                // Each paint moves a number up by one tick and removes it at zero. k-- keeps the
                // loop on the element that slid into the freed index.
                for (int k = 0; k < damageNumbers.size(); k++) {
                    short[] number = (short[])((short[])damageNumbers.elementAt(k));
                    // Numbers for slots 3 and 5 are shifted 20 further left.
                    battle.canvas.ui.drawSpriteText(graphics, battle.canvas.glyphs, x - 10 + number[3] - (stats[13] != 3 && stats[13] != 5 ? 0 : 20), y - spriteHeight, number[4] - number[1], (new StringBuffer()).append(number[0]).append("").toString(), clip);
                    if (number[1] > 0) {
                        number[1]--;
                    }
                    if (number[1] <= 0) {
                        damageNumbers.removeElementAt(k--);
                    }
                }

            }
            if (stateBytes[47] > 0) {
                battle.canvas.drawSprite(graphics, battle.canvas.unitSpawnPos[battle.spawnTable[0][1]][2], x, y, 9 - stateBytes[47], -1, clip);
            }
            if (stateBytes[48] > 0) {
                battle.canvas.drawSprite(graphics, battle.canvas.unitSpawnPos[battle.spawnTable[1][8]][0], x, y - 20, battle.canvas.unitSpawnPos[battle.spawnTable[1][8]][0].length - stateBytes[48], -1, clip);
            }
            // Both popups rise 3 pixels for every tick [46] has counted down from 7.
            if (stateBytes[46] > 0 && stateBytes[53] > 0) {
                battle.canvas.drawSprite(graphics, battle.canvas.digitSprites, x + (stats[13] >= 3 ? -16 : 15), (y - (spriteHeight * 3) / 5) - (7 - stateBytes[46]) * 3, 3, stateBytes[53] - 1, clip);
            }
            if (stateBytes[46] > 0 && showMiss) {
                battle.canvas.drawSprite(graphics, battle.canvas.digitSprites, battle.unitSpawnPos[stats[13]][0] + battle.viewRect[6], (y - spriteHeight) - (7 - stateBytes[46]) * 3, 3, 8, clip);
            }
        }
    }

    /**
     * Empty hook that updateAi calls each tick for a state-1 unit while no dialog is shown.
     * Subclasses can override it.
     */
    void onStep(int step, boolean reset) {
    }

    /**
     * Reads in exactly the order writeState writes. initArrays runs first so stateBytes has the
     * length the saved layout expects, and the alive flag and skills appear only for the full
     * layout.
     */
    void readState(DataInputStream stream) throws IOException {
        isLarge = stream.readBoolean();
        initArrays(isLarge);
        if (isLarge) {
            alive = stream.readBoolean();
        }
        stats = (short[])battle.canvas.readArray(stream, 0, 2);
        frameLimits = (short[])battle.canvas.readArray(stream, 0, 2);
        expCounters = (int[])battle.canvas.readArray(stream, 0, 1);
        stream.read(stateBytes);
        stream.read(moveDelta);
        stream.read(attackDelta);
        subtype = stream.readByte();
        spriteHeight = stream.readShort();
        spriteWidth = stream.readShort();
        seed = stream.readInt();
        statusBits = stream.readInt();
        if (stateBytes.length > 14) {
            int count = stream.readInt();
            skills = new byte[count][20];
            for (int k = 0; k < count; k++) {
                stream.read(skills[k]);
            }

        }
    }

    /**
     * The layout flag leads the record because readState uses it to size stateBytes before reading
     * the rest.
     */
    void writeState(DataOutputStream stream) throws IOException {
        stream.writeBoolean(isLarge);
        if (isLarge) {
            stream.writeBoolean(alive);
        }
        battle.canvas.writeArray(stream, stats, 2);
        battle.canvas.writeArray(stream, frameLimits, 2);
        battle.canvas.writeArray(stream, expCounters, 1);
        stream.write(stateBytes);
        stream.write(moveDelta);
        stream.write(attackDelta);
        stream.writeByte(subtype);
        stream.writeShort(spriteHeight);
        stream.writeShort(spriteWidth);
        stream.writeInt(seed);
        stream.writeInt(statusBits);
        if (stateBytes.length > 14) {
            stream.writeInt(skills.length);
            for (int k = 0; k < skills.length; k++) {
                stream.write(skills[k]);
            }

        }
    }

    /**
     * Fills dirs with a preference order of four directions: [0] and [4] the main direction, [1]
     * and [2] the sideways choices with the one toward the target first, and [3] the reverse.
     * Codes: 0 for a positive y offset, 2 for negative, 1 for positive x, 3 for negative. Example:
     * dx = 3, dy = −1 gives {1, 2, 0, 3, 1}.
     */
    void getDirectionTo(byte[] dirs, int x, int y) {
        // Pushes the target ten times farther from the unit along the same line before converting
        // it to a cell: a target 2 units right becomes 20 units right.
        int tx = (x - stats[0]) * 10 + stats[0];
        int ty = (y - stats[1]) * 10 + stats[1];
        short[] screen = battle.screenToGrid(tx, ty, null, true);
        int dx = screen[0] - stateBytes[0];
        int dy = screen[1] - stateBytes[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[4] = 0;
                dirs[3] = 2;
            }
            else {
                dirs[0] = 2;
                dirs[4] = 2;
                dirs[3] = 0;
            }
            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
            }
            else {
                dirs[1] = 3;
                dirs[2] = 1;
            }
        }
        else {
            if (dx > 0) {
                dirs[0] = 1;
                dirs[4] = 1;
                dirs[3] = 3;
            }
            else {
                dirs[0] = 3;
                dirs[4] = 3;
                dirs[3] = 1;
            }
            if (dy > 0) {
                dirs[1] = 0;
                dirs[2] = 2;
            }
            else {
                dirs[1] = 2;
                dirs[2] = 0;
            }
        }
    }

    int getTeam() {
        if (stats[13] >= 0 && stats[13] < 3) {
            return 1;
        }
        return 0;
    }

    /**
     * With mode 0 or above it runs the unit's script and returns its result. With a negative mode
     * it does the per-tick work: animation, timers, the gauge, enemy choices, and then either
     * battle movement with updatePhase or map walking. That path returns true only when a state-1
     * walker bumps into a unit that handles the contact.
     */
    boolean updateAi(int mode, int stepArg) {
        int skillState = statusBits >> 4 & 0x3f;
        int skillTick = statusBits & 0xf;
        // While an encounter delay runs on the map, or a state-1 unit is in battle, nothing
        // happens this tick.
        if (BattleScreen.encounterDelay > 0 && battle.gameState == 1) {
            return false;
        }
        if (battle.gameState == 2 && skillState == 1) {
            return false;
        }
        if (mode >= 0) {
            // A unit with frames but a state value of zero or below has no script to run.
            if (skillState <= 0 && frames != null) {
                return false;
            }
            if (stateBytes[8] > 0) {
                return battle.script.executeCommands(battle.scriptTable[stateBytes[8]], mode, battle.getTurnByte(-1, stateBytes[8], 0, false), battle.getTurnByte(-1, 0, 0, false), battle.messageTable[stateBytes[8]], this);
            }
            return battle.script.executeCommands(defaultScript, mode, 1, battle.getTurnByte(-1, 0, 0, false), battle.messageTable[0], this);
        }
        boolean moved = false;
        int stepDir = 0;
        int stepFlag = 0;
        // Every tick ages the [43] effect. Frame steps, and the other countdowns, happen only
        // every skillTick ticks. Example with skillTick 3: animTick goes 1, 2, 3, the frame
        // advances, and animTick resets to 0.
        if (stateBytes[7] >= 0 && frames != null) {
            animTick++;
            animTick %= 126;
            if (skillState != 50 && !paused && stateBytes[43] > 0) {
                stateBytes[43]--;
                // Effect kind 4 triggers a screen flash when its countdown reaches 3.
                if (stateBytes[45] == 4 && stateBytes[43] == 3) {
                    battle.overlay.flashTimer = 3;
                    battle.overlay.shakeMask = 0;
                }
            }
            if (skillTick < 2 || animTick % skillTick == 0) {
                if (skillState != 50 && !paused) {
                    if (stateBytes[49] > 0) {
                        stateBytes[49]--;
                    }
                    if (stateBytes[47] > 0) {
                        stateBytes[47]--;
                    }
                    if (stateBytes[48] > 0) {
                        stateBytes[48]--;
                    }
                    if (stateBytes[46] > 0) {
                        stateBytes[46]--;
                        if (stateBytes[46] == 0) {
                            showMiss = false;
                        }
                    }
                }
                // Removes numbers whose ticks ran out. k-- keeps the index right after each
                // removal.
                if (damageNumbers != null && damageNumbers.size() != 0) {
                    for (int k = 0; k < damageNumbers.size(); k++) {
                        if (((short[])damageNumbers.elementAt(k))[1] <= 0) {
                            damageNumbers.removeElementAt(k--);
                        }
                    }

                }
                int frameStep = 1;
                animTick = 0;
                int length = frames[stateBytes[7]].length;
                if (frameLimits != null && length < frameLimits.length) {
                    length = frameLimits.length;
                }
                // Past the last frame it wraps to 0, sets stepDir to signal a completed cycle and
                // sets animFinished. A paused unit is hidden at that point instead of looping.
                if (stateBytes[6] + 1 < length) {
                    prevFrame = stateBytes[6];
                    stateBytes[6]++;
                    if (frameLimits != null && stateBytes[6] == (frameLimits.length * 2) / 3) {
                        int midFrame = 1;
                    }
                }
                else {
                    stateBytes[6] = 0;
                    stepDir = 1;
                    animFinished = true;
                    if (paused) {
                        stateBytes[7] = -1;
                        return false;
                    }
                }
                // Reloads moveSpeed from the new frame's code.
                loadFrameFlags(stateBytes[7], stateBytes[6], 0);
                battle.dirtyFlags |= 1;
                moved = true;
            }
        }
        if (paused) {
            return false;
        }
        if (stats.length > 5) {
            // The gauge fills only in battle, while no unit is selected, at battle.phase 0 and
            // with health left. Status kind 1 adds [55] percent: a rate of 25 with [55] = 20 adds
            // 30 per tick, reaching 1000 in 34 ticks.
            if (battle.gameState == 2 && battle.selectedUnit < 0 && stats[3] > 0 && battle.phase == 0) {
                short bonus = 100;
                if (stateBytes[53] == 1) {
                    bonus = (short)(bonus + stateBytes[55]);
                }
                stats[14] += (bonus * stats[16]) / 100;
                // A full gauge spends one status turn. Kind 7 costs 5 percent of maximum health.
                // Kind 8 empties the gauge and forfeits the turn. resetStatus clears the status
                // only once its turns reach zero.
                if (stats[14] >= stats[15]) {
                    if (stateBytes[53] > 0) {
                        stateBytes[54]--;
                        if (stateBytes[53] == 7) {
                            short damageBase = stats[5];
                            dealDamage(this, (damageBase * 5) / 100);
                        }
                        else if (stateBytes[53] == 8) {
                            resetStatus();
                            stats[14] = 0;
                            return false;
                        }
                        resetStatus();
                    }
                    stats[14] = stats[15];
                    // The unit claims the turn only if the battle is idle (selectedUnit −2, set by
                    // finishTurn); otherwise it keeps a full gauge and waits. Slots 3 and up also
                    // record their rank as turnPhase.
                    if (battle.selectedUnit == -2) {
                        battle.lastSelected = (byte)stats[13];
                        if (battle.lastSelected >= 3) {
                            battle.turnPhase = rankIndex;
                        }
                        battle.selectedUnit = -1;
                    }
                }
            }
            // An enemy-side unit acts when its own slot has been selected and no skill is running.
            if (battle.selectedUnit < 3 && battle.selectedUnit >= 0 && stats[3] > 0 && battle.selectedUnit == stats[13] && skillIndex == -1) {
                int idx = 0;
                // First runs, with mode 13, the script of the enemy in this slot whose health has
                // fallen to its [58] percent of maximum, if one has such a trigger: with a maximum
                // of 200 and [58] = 30 it fires at 60 or less. Only one trigger runs.
                while (idx < battle.enemies.length) {
                    if (battle.enemies[idx] == null || stats[13] != battle.enemies[idx].stats[13] || battle.enemies[idx].stateBytes[58] <= 0 || battle.enemies[idx].stateBytes[59] <= 0 || battle.enemies[idx].stats[3] > (battle.enemies[idx].stats[5] * battle.enemies[idx].stateBytes[58]) / 100) {
                        idx++;
                        continue;
                    }
                    battle.script.executeCommands(battle.scriptTable[battle.enemies[idx].stateBytes[59]], 13, battle.getTurnByte(-1, battle.enemies[idx].stateBytes[59], 0, false), battle.getTurnByte(-1, 0, 0, false), battle.messageTable[battle.enemies[idx].stateBytes[59]], this);
                    break;
                }
                byte firstSkill = 0;
                // While the battle is paused for the job in battle.scriptedJob, the unit uses the
                // first skill whose kind is above 1, falling back to slot 0.
                if (battle.paused && battle.scriptedJob == stateBytes[20]) {
                    for (int k = 0; k < skills.length; k++) {
                        if (skills[k][5] <= 1) {
                            continue;
                        }
                        firstSkill = (byte)k;
                        break;
                    }

                    attackWith(firstSkill);
                    return false;
                }
                // AI mode 0 picks a random skill slot among the [42] loaded ones.
                if (stateBytes[23] == 0) {
                    byte pick;
                    if (stateBytes[42] > 1) {
                        pick = (byte)battle.randomRange(0, stateBytes[42] - 1);
                    }
                    else {
                        pick = 0;
                    }
                    attackWith(pick);
                }
                else if (stateBytes[23] == 1) {
                    // Mode 1 walks attackPattern. Example {2, 0, 1, 9}: it uses 2, 0 and 1; at the
                    // 9 it uses entry 0 again and the next index becomes 1.
                    byte pick = attackPattern[patternIndex];
                    if (pick == 9) {
                        pick = attackPattern[0];
                        patternIndex = 0;
                    }
                    patternIndex++;
                    if (patternIndex >= attackPattern.length) {
                        patternIndex = 0;
                    }
                    attackWith(pick);
                }
                else if (stateBytes[23] == 2 || stateBytes[23] == 3) {
                    // Modes 2 and 3 try a charge, a status skill, then a targeted attack, stopping
                    // at the first that returns true. tryTargetPlayer returns false even when it
                    // starts a skill.
                    if (tryCharge() || tryRangedAttack() || tryTargetPlayer()) {
                    }
                    // Afterwards, if still no skill has started and slot 0 hits a whole side, it
                    // is used on the whole opposing side. Kind 3 also requests a cutscene.
                    if (skillIndex == -1 && isAreaSkill(skills[firstSkill][5])) {
                        startSkill(firstSkill, (byte)-1);
                        if (skills[firstSkill][5] == 3) {
                            battle.cutscenePending = true;
                        }
                    }
                }
            }
        }
        if (battle.gameState == 2) {
            // A skill-effect unit only travels along its direction while attacking; updatePhase
            // still runs afterwards.
            if (isSkillEffect) {
                if (attacking) {
                    moveStep(stateBytes[22], stateBytes[9], false, 0);
                }
            }
            else {
                // stageNumber is the acting unit's slot. In phaseCounter 1, the units that are not
                // acting slide along their direction; the ones on the side opposite the actor stop
                // at a bound computed from the screen width and their spawn x.
                if (battle.phaseCounter == 1) {
                    if (battle.stageNumber != stats[13] && battle.stageNumber < 3) {
                        if (stats[13] < 3) {
                            moveStep(stateBytes[22], direction, false, 0);
                        }
                        else {
                            int center = BattleScreen.screenCenterX;
                            int target = (center + GameCanvas2.screenWidth) - battle.unitSpawnPos[4][0];
                            moveStep(stateBytes[22], direction, true, (target + battle.unitSpawnPos[stats[13]][0]));
                        }
                    }
                    else if (battle.stageNumber != stats[13] && battle.stageNumber >= 3) {
                        if (stats[13] < 3) {
                            int center = BattleScreen.screenCenterX;
                            int target = (center - GameCanvas2.screenWidth) - battle.unitSpawnPos[1][0];
                            moveStep(stateBytes[22], direction, true, (target + battle.unitSpawnPos[stats[13]][0]));
                        }
                        else {
                            moveStep(stateBytes[22], direction, false, 0);
                        }
                    }
                }
                else if (battle.phaseCounter == 3) {
                    if (battle.stageNumber < 3 && stats[13] >= 3) {
                        if (moveStep(stateBytes[22] * 2, direction, true, battle.unitSpawnPos[stats[13]][0])) {
                            battle.nextStep = 4;
                        }
                    }
                    else if (battle.stageNumber >= 3 && stats[13] < 3 && moveStep(stateBytes[22] * 2, direction, true, battle.unitSpawnPos[stats[13]][0])) {
                        battle.nextStep = 4;
                    }
                }
                if (battle.gameState == 2) {
                    // An inactive unit that has reached the last frame of its hit reaction (type
                    // 9) switches to type 10, then skips the phase machine.
                    if (!isSkillEffect && isInactive(false)) {
                        if (stateBytes[10] == 9 && stateBytes[6] == frames[stateBytes[7]].length - 1) {
                            setAction(0, 0, 10);
                        }
                        return false;
                    }
                    int frameCount = frames[stateBytes[7]].length;
                    // Hit reactions 8 and 9 end when their animation completes a cycle. The unit
                    // goes back to idle, or to type 10 at or below 10 percent health: a maximum of
                    // 200 with 20 left gives type 10.
                    switch (stateBytes[10]) {
                        case 8:
                            if (stepDir != 0) {
                                setAction(0, 0, 0);
                                if (stats[3] <= (stats[5] * 10) / 100) {
                                    setAction(0, 0, 10);
                                }
                            }
                            break;

                        case 9:
                            if (stepDir != 0) {
                                setAction(0, 0, 0);
                                if (stats[3] <= (stats[5] * 10) / 100) {
                                    setAction(0, 0, 10);
                                }
                            }
                            break;
                    }
                }
            }
            updatePhase();
            return false;
        }
        if (stateBytes[7] == -1 && battle.gameState != 2) {
            return false;
        }
        int lastFrameIndex = frames[stateBytes[7]].length - 1;
        switch (stateBytes[10]) {
            default:
                break;

            // Map idle: [4] counts down each tick, and once it is 0 and an animation cycle has
            // ended, the script of a unit with a state above 1 is updated, unless a dialog is
            // open.
            case 0:
                if (stateBytes[4] > 0) {
                    stateBytes[4]--;
                }
                if (stateBytes[4] == 0) {
                    int cooled = 1;
                }
                if (stepDir != 0 && skillState > 1 && battle.gameState < 2 && stateBytes[4] == 0 && !battle.hasDialog) {
                    battle.script.updateMonster(this, 0, 0, skillState);
                }
                break;

            case 1:
                if (frames != null) {
                    int moveDir = 0;
                    byte[] dirs = {
                        0, 0, 0, 0, 0
                    };
                    short[] target = new short[2];
                    // Following a path: the unit steers toward the first node until it is within
                    // one step of it on both axes, then drops it. When the queue empties, music is
                    // flagged off, [40] is cleared and a state-1 unit goes idle.
                    if (pathQueue != null && pathQueue.size() > 0) {
                        byte[] node = (byte[])(byte[])pathQueue.firstElement();
                        battle.gridToScreen(node[0], node[1], target);
                        if (Math.abs(stats[0] - target[0]) <= stateBytes[22] && Math.abs(stats[1] - target[1]) <= stateBytes[22]) {
                            pathQueue.removeElement(node);
                        }
                        else {
                            getDirectionTo(dirs, target[0], target[1]);
                            stateBytes[9] = dirs[0];
                            stateBytes[7] = (byte)(dirs[4] + 4);
                            stateBytes[11] = (byte)(stateBytes[7] % 4);
                            battle.script.checkStuck(this);
                        }
                        if (pathQueue.size() == 0) {
                            battle.musicPlaying = false;
                            if (skillState == 1) {
                                setAnimationFrame(stateBytes[9] % 4, stateBytes[9] % 4, 0);
                            }
                            byte flag = (byte)(moveDir | 1);
                            stateBytes[40] = 0;
                        }
                    }
                    else if (skillState > 1) {
                        if (stateBytes[27] == -1 || stateBytes[28] == -1 || battle.hasDialog) {
                            byte flag = (byte)(moveDir | 1);
                            setAnimationFrame(stateBytes[9] % 4, stateBytes[9] % 4, 0);
                            battle.script.updateMonster(this, 1, flag, skillState);
                            battle.dirtyFlags |= 2;
                            return false;
                        }
                        battle.gridToScreen(stateBytes[27], stateBytes[28], target);
                        if (Math.abs(stats[0] - target[0]) <= stateBytes[22] && Math.abs(stats[1] - target[1]) <= stateBytes[22]) {
                            if (skillState > 1) {
                                stateBytes[27] = -1;
                                stateBytes[28] = -1;
                                byte flag = (byte)(moveDir | 1);
                                stateBytes[40] = 0;
                            }
                        }
                        else if (battle.rollChance(15)) {
                            getDirectionTo(dirs, target[0], target[1]);
                            stateBytes[9] = dirs[0];
                            stateBytes[7] = (byte)(dirs[4] + 4);
                            stateBytes[11] = (byte)(stateBytes[7] % 4);
                            battle.script.checkStuck(this);
                        }
                    }
                    short[] dest = battle.offsetPoint(stats[0], stats[1], stateBytes[22], stateBytes[9]);
                    short destX = dest[0];
                    short destY = dest[1];
                    if (BattleScreen.encounterDelay > 0 && skillState == 1) {
                        destX = 0;
                        destY = 0;
                    }
                    // A state-1 actor on the map spends one encounter step per tick unless a
                    // dialog is open or messageIndex is 1. When the steps run out, it sets a delay
                    // of 5 and does not move this tick.
                    if (skillState == 1 && battle.gameState == 1) {
                        if (BattleScreen.messageIndex != 1 && !battle.hasDialog) {
                            BattleScreen.encounterSteps--;
                            if (BattleScreen.encounterSteps <= 0) {
                                BattleScreen.encounterDelay = 5;
                                break;
                            }
                        }
                    }
                    // Looks for a unit at the next position. The two high bytes of statusBits are
                    // passed along as findTarget's filter arguments.
                    Unit hit = battle.findTarget(destX, destY, statusBits >> 16 & 0xff, statusBits >> 24 & 0xff, this, true, null, 3);
                    if (hit != null && hit != this) {
                        // When a state-1 actor bumps into another unit it loses its path and
                        // returns true: at once if the unit has no frames, or if that unit's
                        // script handles contact mode 4. During a dialog the contact is ignored
                        // and the move goes ahead.
                        if (skillState == 1) {
                            if (!battle.hasDialog) {
                                pathQueue.removeAllElements();
                                if (hit.frames == null) {
                                    return true;
                                }
                                if (hit.updateAi(4, 0)) {
                                    return true;
                                }
                            }
                            else {
                                hit = null;
                            }
                        }
                        else if (hit.frames != null) {
                            if (!battle.hasDialog) {
                                setAnimationFrame(stateBytes[9] % 4, stateBytes[9] % 4, 0);
                            }
                            else {
                                hit = null;
                            }
                        }
                        // Units without frames never block, so walkers pass through them.
                        if (hit != null && hit.frames == null) {
                            hit = null;
                        }
                    }
                    else if (hit != null) {
                        if (skillState > 1) {
                            setAnimationFrame(stateBytes[9] % 4, stateBytes[9] % 4, 0);
                        }
                        else if (battle.hero.targetDirection >= 0) {
                            jumpToTile(stateBytes[22] / 2, battle.hero.targetDirection);
                            battle.hero.targetDirection = -1;
                        }
                    }
                    // With no blocker it commits the step, sets the walk animation from the
                    // direction unless idle, and updates the grid cell.
                    if (hit == null) {
                        if (stateBytes[10] != 0) {
                            stateBytes[7] = (byte)(stateBytes[9] + 4);
                        }
                        stats[0] = destX;
                        stats[1] = destY;
                        short[] cell = battle.screenToGrid(stats[0], stats[1], null, true);
                        stateBytes[0] = (byte)cell[0];
                        stateBytes[1] = (byte)cell[1];
                        battle.dirtyFlags |= 2;
                    }
                    // While the battle paint is locked, a casting wanderer is followed by the
                    // overlay.
                    if (skillState > 1 && wasCasting && battle.paintLocked) {
                        battle.overlay.followTarget(this);
                    }
                }
                break;
        }
        if ((statusBits >> 4 & 0x3f) == 1 && !battle.hasDialog) {
            onStep(stepArg, moved);
        }
        return false;
    }

    /**
     * Chooses a random skill. A skill that hits a whole side goes through attackWith. Otherwise
     * rollChance with bonusTable row (mode − 2), column 3 decides: a failed roll attacks a random
     * hero, and a passed roll targets the living, active hero with the least health (hero 0 if
     * none qualifies).
     */
    private boolean tryTargetPlayer() {
        int pick = 0;
        byte idx;
        if (stateBytes[42] > 1) {
            idx = (byte)battle.randomRange(0, stateBytes[42] - 1);
        }
        else {
            idx = 0;
        }
        if (isAreaSkill(skills[idx][5])) {
            attackWith(idx);
        }
        else {
            if (!battle.rollChance((int)battle.bonusTable[stateBytes[23] - 2][3])) {
                attackWith(idx);
                return true;
            }
            int bestHp = 60000;
            int bestIndex = 0;
            for (int k = 0; k < battle.heroes.length; k++) {
                if (battle.heroes[k].alive && !battle.heroes[k].isInactive(false) && battle.heroes[k].stats[3] < bestHp) {
                    bestIndex = k;
                    bestHp = battle.heroes[k].stats[3];
                }
            }

            battle.targetHero = (byte)bestIndex;
            startSkill(idx, (byte)battle.heroes[bestIndex].stats[13]);
        }
        return false;
    }

    /**
     * Collects the skills that carry a status effect ([7] > 0), scanning until the first row with
     * level 0. Then rollChance on bonusTable column 2 decides whether to use one at random.
     */
    private boolean tryRangedAttack() {
        int[] candidates = {
            -1, -1, -1, -1
        };
        int count = 0;
        for (int k = 0; k < skills.length && skills[k][1] != 0; k++) {
            if (skills[k][7] > 0) {
                candidates[count] = k;
                count++;
            }
        }

        if (count == 0) {
            return false;
        }
        if (battle.rollChance((int)battle.bonusTable[stateBytes[23] - 2][2])) {
            attackWith((byte)candidates[battle.randomRange(0, count - 1)]);
            return true;
        }
        return false;
    }

    /**
     * Only under status kind 7. rollChance on bonusTable column 1 decides whether to use item 3 on
     * the unit's own slot.
     */
    private boolean tryCharge() {
        if (stateBytes[53] != 7) {
            return false;
        }
        if (battle.rollChance((int)battle.bonusTable[stateBytes[23] - 2][1])) {
            battle.useItem((byte)3, (byte)stats[13], false, (byte)0);
            return true;
        }
        return false;
    }

    /**
     * Queues a number record whose tick count equals the length of glyph entry 1, then subtracts
     * the damage. eventCounts[4] keeps the largest hit taken by slots 0–2. At zero health the
     * status is cleared, health is pinned at 0 and action 10 is set.
     */
    private void dealDamage(Unit target, int amount) {
        short[] record = {
            (short)amount, (short)((short[])battle.canvas.glyphs.elementAt(1)).length, 2, (short)battle.randomBelow(5), (short)((short[])battle.canvas.glyphs.elementAt(1)).length
        };
        target.damageNumbers.addElement(record);
        target.stats[3] -= amount;
        if (target.stats[13] < 3 && amount > battle.eventCounts[4]) {
            battle.eventCounts[4] = amount;
        }
        if (target.stats[3] <= 0) {
            target.stateBytes[53] = 0;
            target.stateBytes[54] = 0;
            target.stats[3] = 0;
            target.setAction(0, 0, 10);
        }
    }

    /**
     * Clears the status only after its turn count has reached zero.
     */
    private void resetStatus() {
        if (stateBytes[54] == 0) {
            stateBytes[53] = 0;
            stateBytes[54] = 0;
            stateBytes[55] = 0;
        }
    }

    /**
     * A single-target skill picks a random hero index from 0 to 2 and steps downward, wrapping
     * from 0 to 2, until it finds a living, active hero. It expects at least one such hero among
     * the first three. Skills that hit a whole side target -1, and kind 3 also requests a
     * cutscene.
     */
    private void attackWith(byte slot) {
        int idx;
        if (!isAreaSkill(skills[slot][5])) {
            idx = battle.randomRange(0, 3 - 1);
            while (!battle.heroes[idx].alive || battle.heroes[idx].isInactive(false)) {
                if ((--idx) < 0) {
                    idx = 3 - 1;
                }
            }
            battle.targetHero = (byte)idx;
            startSkill(slot, (byte)battle.heroes[idx].stats[13]);
            return;
        }
        startSkill(slot, (byte)-1);
        if (skills[slot][5] == 3) {
            battle.cutscenePending = true;
        }
    }

    /**
     * Kinds 2 and above hit every unit on a side; kinds 0 and 1 hit one target.
     */
    private boolean isAreaSkill(byte kind) {
        if (kind > 1) {
            return true;
        }
        return false;
    }

    /**
     * Applies one hit frame to every opposing unit that this slot has marked as its target ([41])
     * and whose box meets rect. The [51]/[52] pair stops the same animation frame from hitting a
     * unit twice.
     */
    void attackNearby(short[] rect, int mode) {
        for (int k = 0; k < battle.activeList.size(); k++) {
            Unit other = (Unit)battle.activeList.elementAt(k);
            if (other.isInactive(true) || getTeam() == other.getTeam() || other.stateBytes[41] != (byte)stats[13] || !other.overlapsRect(rect) || other.stateBytes[51] == stateBytes[7] && other.stateBytes[52] == stateBytes[6]) {
                continue;
            }
            other.stateBytes[51] = stateBytes[7];
            other.stateBytes[52] = stateBytes[6];
            // The hit roll happens once per turn. A skill-effect unit rolls with the actor's
            // stats: the selected enemy, or the hero at turnPhase.
            if (other.actionResult == -1) {
                if (!isSkillEffect) {
                    other.actionResult = resolveAttack(other, this);
                }
                else {
                    if (battle.selectedUnit < 3) {
                        other.actionResult = resolveAttack(other, battle.enemies[battle.selectedUnit]);
                    }
                    else {
                        other.actionResult = resolveAttack(other, battle.heroes[battle.turnPhase]);
                    }
                }
            }
            // In mode 3 a miss plays reaction 8 and deals nothing.
            if (mode == 3 && other.actionResult == 0) {
                if (other.stateBytes[7] != 8) {
                    other.setAction(0, 0, 8);
                }
                continue;
            }
            // For chained hits, each distinct attacker frame takes one from the target's count.
            // lastFrame stores the frame plus one so the same frame does not count twice, and once
            // the count is 0 the target takes no more damage.
            if (other.waitTurns > 0) {
                if (other.lastFrame != 0) {
                    if (other.lastFrame != stateBytes[6] + 1) {
                        other.lastFrame = 0;
                    }
                    continue;
                }
                other.waitTurns--;
                other.lastFrame = (byte)(stateBytes[6] + 1);
            }
            if (other.waitTurns == 0) {
                continue;
            }
            // Without a chain or battle.waiting, only the first target reached in each attacker
            // frame takes damage; the attacker's own lastFrame records that frame.
            if (!battle.waiting && waitTurns < 0) {
                if (lastFrame == stateBytes[6] + 1) {
                    continue;
                }
                lastFrame = (byte)(stateBytes[6] + 1);
            }
            if (other.stateBytes[7] != 9) {
                other.setAction(0, 0, 9);
            }
            // The hit effect goes into the first free effect pair with a count of 4: the [43]/[45]
            // pair with kind 0, or the [49]/[50] pair with kind 1.
            if (other.stateBytes[43] <= 0) {
                other.stateBytes[43] = 4;
                other.stateBytes[45] = 0;
            }
            else if (other.stateBytes[49] <= 0) {
                other.stateBytes[49] = 4;
                other.stateBytes[50] = 1;
            }
            dealDamage(other, other.stats[11]);
        }

    }

    /**
     * Works out the damage into target.stats[11] and returns 1 for a hit or 0 for a miss. Skill
     * table column 3 chooses between two power sources; hero attackers use calcMagicPower or
     * calcAttack, and others use this unit's stats[7].
     */
    private byte resolveAttack(Unit target, Unit attacker) {
        int hitRoll;
        if (battle.canvas.lookup(battle.canvas.skillTable, attacker.skills[attacker.skillIndex][0], 3, 0, null, false) > 0) {
            hitRoll = 0;
        }
        else {
            hitRoll = 1;
        }
        UnitBuilder targetBuilder = null;
        if (target.stats[13] >= 3) {
            targetBuilder = (UnitBuilder)target;
        }
        UnitBuilder attackerBuilder = null;
        if (attacker.stats[13] >= 3) {
            attackerBuilder = (UnitBuilder)attacker;
        }
        int attackPower;
        // Hero targets resist with calcDefense, lowered by status 6 or raised by status 4 by [55]
        // percent. Enemy targets at level 20 or below resist with 0, and higher ones with this
        // unit's stats[8].
        if (target.stats[13] >= 3) {
            attackPower = calcDefense(targetBuilder);
            if (targetBuilder.stateBytes[53] == 6) {
                attackPower -= (attackPower * targetBuilder.stateBytes[55]) / 100;
            }
            else if (targetBuilder.stateBytes[53] == 4) {
                attackPower += (attackPower * targetBuilder.stateBytes[55]) / 100;
            }
        }
        else {
            if (target.stateBytes[5] <= 20) {
                attackPower = 0;
            }
            else {
                attackPower = stats[8];
            }
        }

        int hitBonus = 0;
        int critBase = 80;
        // While the battle is paused the bonus uses fixed values and the hit later becomes a sure
        // 9999.
        if (battle.paused) {
            hitBonus = 20;
        }
        if (hitRoll == 0) {
            int power;
            if (attacker.stats[13] >= 3) {
                power = calcMagicPower(attackerBuilder);
            }
            else {
                power = stats[7];
            }
            int bonus;
            if (hitBonus > 0) {
                bonus = calcDamageBonus((byte)hitBonus, (byte)critBase, attacker.skills[attacker.skillIndex][6]);
            }
            else {
                bonus = calcDamageBonus(attacker.skills[attacker.skillIndex][1], attacker.skills[attacker.skillIndex][8], attacker.skills[attacker.skillIndex][6]);
            }
            // Damage = (power + bonus) × (power + bonus − resist + randomBelow(15)) / 100.
            // Example: 60 against 20 with a roll of 5 gives 60 × 45 / 100 = 27.
            int damage = (power + bonus) * ((power + bonus) - attackPower + battle.randomBelow(15)) / 100;
            target.stats[11] = (short)damage;
        }
        else {
            int magicBase;
            if (attacker.stats[13] >= 3) {
                magicBase = calcAttack(attackerBuilder);
            }
            else {
                magicBase = stats[7];
            }
            int magic = calcDamageBonus(attacker.skills[attacker.skillIndex][1], attacker.skills[attacker.skillIndex][8], attacker.skills[attacker.skillIndex][6]);
            int damage = (magicBase + magic) * ((magicBase + magic) - attackPower + battle.randomBelow(15)) / 100;
            target.stats[11] = (short)damage;
        }
        // Critical chance grows as the attacker's health falls: 50 at 5 percent or less, 40 at 10,
        // 30 at 25, otherwise 10. A maximum of 200 with 40 left (20 percent) gives 30. A critical
        // doubles the damage before the cap.
        int critChance = 10;
        if (attacker.stats[3] <= (attacker.stats[5] * 5) / 100) {
            critChance = 50;
        }
        else if (attacker.stats[3] <= (attacker.stats[5] * 10) / 100) {
            critChance = 40;
        }
        else if (attacker.stats[3] <= (attacker.stats[5] * 25) / 100) {
            critChance = 30;
        }
        else if (attacker.stats[3] <= (attacker.stats[5] * 50) / 100) {
            critChance = 10;
        }
        if (battle.randomRange(1, 100) <= critChance) {
            target.stats[11] *= 2;
        }
        if (target.stats[11] > 9999) {
            target.stats[11] = 9999;
        }
        // Zero or negative damage becomes randomRange(1, 10), so a landed hit always does
        // something.
        if (target.stats[11] <= 0) {
            target.stats[11] = (short)battle.randomRange(1, 10);
        }
        int hitResult;
        // Kind 3 always hits. Otherwise the chance is 90 + (attacker stats[10] − target stats[10])
        // / 4, at least 30, with 100 or more a sure hit: 40 against 80 gives 80.
        if (attacker.skills[attacker.skillIndex][5] == 3) {
            hitResult = 1;
        }
        else {
            int hitChance = ((attacker.stats[10] - target.stats[10]) / 4) + 90;
            if (hitChance < 30) {
                hitChance = 30;
            }
            if (hitChance >= 100) {
                hitResult = 1;
            }
            else if (battle.rollChance(hitChance)) {
                hitResult = 1;
            }
            else {
                hitResult = 0;
            }
        }
        if (hitBonus > 0) {
            hitResult = 1;
            target.stats[11] = 9999;
        }
        // A miss shows the miss popup for 6 ticks.
        if (hitResult == 0) {
            target.showMiss = true;
            target.stateBytes[46] = 6;
        }
        // lastBattle[1] is set when an enemy-side attacker lands a hit, and lastBattle[0] adds up
        // the damage landed by heroes.
        if (hitResult == 1 && attacker.stats[13] < 3) {
            battle.lastBattle[1] = 1;
        }
        if (hitResult == 1 && attacker.stats[13] >= 3) {
            battle.lastBattle[0] += target.stats[11];
        }
        // Each hit flashes the screen and may apply a status.
        if (hitResult > 0) {
            battle.overlay.flashTimer = 6;
            battle.overlay.shakeMask = 0;
            applyStatusFromSkill(target, attacker);
        }
        return (byte)hitResult;
    }

    /**
     * Sums equipment column 15 plus 5 per upgrade step ([4]) for slots 1–3, takes a quarter of
     * that plus half of stats[8], then adds the kind-7 effect percents on those slots. Example:
     * items 10, 8, 6 with one upgrade give 29, then 7 + 20 = 27, and with 10 percent the result is
     * 29.
     */
    int calcDefense(UnitBuilder builder) {
        int bonusPercent = 0;
        int attackBase = 0;
        int skillSum = 0;
        for (int k = 1; k < 4; k++) {
            int itemValue = battle.canvas.lookup(battle.canvas.equipTable, builder.slots[k][0], 15, 0, null, false);
            attackBase += itemValue + 5 * builder.slots[k][4];
        }

        int baseValue = attackBase / 4 + builder.stats[8] / 2;
        for (int k = 1; k < 4; k++) {
            for (int j = 0; j < 3; j++) {
                if (builder.slots[k][5 + j * 2] == 7) {
                    skillSum += builder.slots[k][5 + j * 2 + 1];
                }
            }

        }

        return (baseValue * (skillSum + 100)) / 100;
    }

    /**
     * Uses slot 0's column 13 plus 10 per upgrade, takes a third plus half of stats[7], then adds
     * the kind-6 percents on slots 0 and 3 and, under status 2, [55] percent.
     */
    int calcAttack(UnitBuilder builder) {
        int base = 0;
        int bonusSum = 0;
        if (builder.slots[0][2] > 0) {
            int itemValue = battle.canvas.lookup(battle.canvas.equipTable, builder.slots[0][0], 13, 0, null, false);
            base = itemValue + 10 * builder.slots[0][4];
        }
        int baseValue = base / 3 + builder.stats[7] / 2;
        for (int j = 0; j < 3; j++) {
            if (builder.slots[0][5 + j * 2] == 6) {
                bonusSum += builder.slots[0][5 + j * 2 + 1];
            }
        }

        for (int j = 0; j < 3; j++) {
            if (builder.slots[3][5 + j * 2] == 6) {
                bonusSum += builder.slots[3][5 + j * 2 + 1];
            }
        }

        if (builder.stateBytes[53] == 2) {
            bonusSum += builder.stateBytes[55];
        }
        return (baseValue * (bonusSum + 100)) / 100;
    }

    /**
     * Same shape as calcAttack but with column 14, stats[9], effect kind 7 on slots 0 and 3, and
     * status 3.
     */
    int calcMagicPower(UnitBuilder builder) {
        int base = 0;
        int bonusSum = 0;
        if (builder.slots[0][2] > 0) {
            int itemValue = battle.canvas.lookup(battle.canvas.equipTable, builder.slots[0][0], 14, 0, null, false);
            base = itemValue + 10 * builder.slots[0][4];
        }
        int baseValue = base / 3 + builder.stats[9] / 2;
        for (int j = 0; j < 3; j++) {
            if (builder.slots[0][5 + j * 2] == 7) {
                bonusSum += builder.slots[0][5 + j * 2 + 1];
            }
        }

        for (int j = 0; j < 3; j++) {
            if (builder.slots[3][5 + j * 2] == 7) {
                bonusSum += builder.slots[3][5 + j * 2 + 1];
            }
        }

        if (builder.stateBytes[53] == 3) {
            bonusSum += builder.stateBytes[55];
        }
        return (baseValue * (bonusSum + 100)) / 100;
    }

    /**
     * Hero attackers first roll slot 0's effects of kind 2 or 3, each at its own percent. The
     * first success applies status kind + 5 (7 or 8) for 126 or 3 turns. Only when none succeeds
     * does the skill's own effect get a chance.
     */
    private void applyStatusFromSkill(Unit target, Unit source) {
        if (source.stats[13] >= 3) {
            UnitBuilder builder = (UnitBuilder)source;
            int i = 0;
            while (i < 3) {
                if ((builder.slots[0][5 + 2 * i] != 2 && builder.slots[0][5 + 2 * i] != 3) || battle.randomRange(1, 100) > builder.slots[0][5 + 2 * i + 1]) {
                    i++;
                    continue;
                }
                target.stateBytes[46] = 7;
                target.stateBytes[53] = (byte)(builder.slots[0][5 + 2 * i] + 5);
                if (builder.slots[0][5 + 2 * i] == 2) {
                    target.stateBytes[54] = 126;
                }
                else {
                    target.stateBytes[54] = 3;
                }
                return;
            }

            rollSpecialStatus(target, source);
        }
        else {
            rollSpecialStatus(target, source);
        }
    }

    /**
     * Skill effects 1–8 apply that status with the chance from skill table column 8, lasting 126
     * turns for kind 7 and 3 otherwise. Effect 9 attempts a steal.
     */
    private void rollSpecialStatus(Unit target, Unit source) {
        if (source.skills[source.skillIndex][7] > 0 && source.skills[source.skillIndex][7] < 9) {
            if (battle.randomRange(1, 100) <= battle.canvas.lookup(battle.canvas.skillTable, source.skills[source.skillIndex][0], 8, 0, null, false)) {
                target.stateBytes[46] = 7;
                target.stateBytes[53] = source.skills[source.skillIndex][7];
                if (source.skills[source.skillIndex][7] == 7) {
                    target.stateBytes[54] = 126;
                }
                else {
                    target.stateBytes[54] = 3;
                }
            }
        }
        else if (source.skills[source.skillIndex][7] == 9) {
            trySteal(source.skillIndex, target);
        }
    }

    /**
     * Decodes one frame's code into the data chosen by flagKind: kind 0 reads the speed from bits
     * 26–29, kind 1 the hit box from bits 13–25, kind 2 the body box from bits 0–12. It returns 1,
     * 2 or 4 for the part found, or 0.
     */
    int loadFrameFlags(int frameIndex, int frameStep, int flagKind) {
        // The hit box and speed are reset first, so a frame without a hit box leaves no stale hit
        // area.
        moveDelta[3] = 0;
        moveDelta[2] = 0;
        moveDelta[1] = 0;
        moveDelta[0] = 0;
        moveSpeed = 1;
        int frameCode = battle.canvas.decodeFrame(frames[frameIndex][frameStep]);
        if (frameCode == -1) {
            return 0;
        }
        byte result = 0;
        switch (flagKind) {
            default:
                break;

            case 0:
                moveSpeed = (byte)(frameCode >> 26 & 0xf);
                result = 1;
                break;

            case 1:
                int c = battle.canvas.boxCode(frameCode >> 13 & 0x1fff);
                if (c != 0) {
                    // Each box byte is stored with a bias of 128, so a stored 112 becomes −16 and
                    // a stored 144 becomes 16.
                    moveDelta[0] = (byte)((byte)(c >> 24 & 0xff) - 128);
                    moveDelta[1] = (byte)((byte)(c >> 16 & 0xff) - 128);
                    moveDelta[2] = (byte)((byte)(c >> 8 & 0xff) - 128);
                    moveDelta[3] = (byte)((byte)(c & 0xff) - 128);
                    result |= 2;
                }
                break;

            case 2:
                int d = battle.canvas.boxCode(frameCode & 0x1fff);
                if (d != 0) {
                    attackDelta[0] = (byte)((byte)(d >> 24 & 0xff) - 128);
                    attackDelta[1] = (byte)((byte)(d >> 16 & 0xff) - 128);
                    attackDelta[2] = (byte)((byte)(d >> 8 & 0xff) - 128);
                    attackDelta[3] = (byte)((byte)(d & 0xff) - 128);
                    result |= 4;
                }
                break;
        }
        return result;
    }

    /**
     * Hops distance in the direction given by the second argument, but only when no unit occupies
     * the landing point. The animation becomes that direction + 4 × the action type.
     */
    void jumpToTile(int distance, int skillIdx) {
        short[] dest = battle.offsetPoint(stats[0], stats[1], distance, skillIdx);
        short destX = dest[0];
        short destY = dest[1];
        if (battle.findTarget(destX, destY, statusBits >> 16 & 0xff, statusBits >> 24 & 0xff, this, true, null, 3) == null) {
            stateBytes[7] = (byte)(skillIdx + (stateBytes[10] * 4));
            stats[0] = destX;
            stats[1] = destY;
            short[] cell = battle.screenToGrid(stats[0], stats[1], null, true);
            stateBytes[0] = (byte)cell[0];
            stateBytes[1] = (byte)cell[1];
        }
    }

    /**
     * Direction 0 means no move. With reverse set, direction 1 stops at limit from below and
     * direction 3 from above. Example: x 95 plus a step of 10 against a limit of 100 ends at 100
     * and returns true.
     */
    boolean moveStep(int steps, int dir, boolean reverse, int limit) {
        if (dir == 0) {
            return false;
        }
        short[] dest = battle.offsetPoint(stats[0], stats[1], steps, dir);
        boolean clamped = false;
        short newX = dest[0];
        short newY = dest[1];
        stats[0] = newX;
        stats[1] = newY;
        if (reverse) {
            if (dir == 1) {
                if (stats[0] > limit) {
                    stats[0] = (short)limit;
                    clamped = true;
                }
            }
            else if (dir == 3 && stats[0] < limit) {
                stats[0] = (short)limit;
                clamped = true;
            }
        }
        short[] cell = battle.screenToGrid(stats[0], stats[1], null, true);
        stateBytes[0] = (byte)cell[0];
        stateBytes[1] = (byte)cell[1];
        return clamped;
    }

    /**
     * Fills the first row with no level. The first argument is stored as the skill id and used for
     * the table lookups, and the second as its level, raised to 1 if it is zero or less. When
     * every row is taken, nothing is added.
     */
    public void addSkill(byte level, byte cost) {
        if (cost <= 0) {
            cost = 1;
        }
        int i = 0;
        while (i < skills.length) {
            if (skills[i][1] > 0) {
                i++;
                continue;
            }
            skills[i][0] = level;
            skills[i][1] = cost;
            skills[i][3] = (byte)battle.canvas.lookup(battle.canvas.skillTable, level, 3, 0, null, false);
            skills[i][4] = (byte)battle.canvas.lookup(battle.canvas.skillTable, level, 4, 0, null, false);
            skills[i][5] = (byte)battle.canvas.lookup(battle.canvas.skillTable, level, 1, 0, null, false);
            skills[i][6] = (byte)battle.canvas.lookup(battle.canvas.skillTable, level, 2, 0, null, false);
            skills[i][7] = (byte)battle.canvas.lookup(battle.canvas.skillTable, level, 5, 0, null, false);
            skills[i][8] = (byte)battle.canvas.lookup(battle.canvas.skillTable, level, 7, 0, null, false);
            // A growth value of 90 or more sets battle.finished, which finishTurn checks when
            // every hero is down.
            if (skills[i][8] >= 90) {
                battle.finished = true;
            }
            String[] skillText = {
            ""
            };
            battle.canvas.lookup(battle.canvas.skillTable, level, 6, 0, skillText, false);
            // The text is motion code, then '/'-separated a%b%c groups stored from index 10 on.
            // Each group takes three bytes, so only three groups fit in a 20-byte row.
            if (!skillText[0].equals("")) {
                String[] parts = GameCanvas2.splitText(skillText[0], '/');
                skills[i][9] = (byte)Integer.parseInt(parts[0]);
                int slot = 0;
                for (int j = 1; j < parts.length; j++) {
                    String[] sub = GameCanvas2.splitText(parts[j], '%');
                    skills[i][10 + slot * 3] = (byte)Integer.parseInt(sub[0]);
                    skills[i][10 + slot * 3 + 1] = (byte)Integer.parseInt(sub[1]);
                    skills[i][10 + slot * 3 + 2] = (byte)Integer.parseInt(sub[2]);
                    slot++;
                }

            }
            break;
        }
    }

    /**
     * Starts skill row skill against slot, where -1 means the whole opposing side. It charges the
     * cost and counts skill use, marks the targets, computes the destination, resets the phase
     * machine and rebuilds the active list.
     */
    protected void startSkill(byte skill, byte slot) {
        skillIndex = skill;
        if (stats[13] >= 3) {
            int cost = calcMpCost(skills[skillIndex][1], skills[skillIndex][8], skills[skillIndex][3]);
            stats[4] -= cost;
        }
        if (stats[13] >= 3) {
            String[] textOut = {
            ""
            };
            battle.canvas.lookup(battle.canvas.skillTable, skills[skill][0], 0, 0, textOut, false);
            ((ManagementScreen)battle.dialogs.elementAt(0)).message = textOut[0];
            // Hero skills level up after 20 + 10 × (level − 1) uses, up to level 10, so level 2
            // needs 30. The new level is noted as skill + 1 in the first free statusTable entry
            // for turnPhase.
            skills[skill][2]++;
            if (skills[skill][2] >= 20 + (skills[skill][1] - 1) * 10 && skills[skill][1] < 10) {
                skills[skill][2] = 0;
                skills[skill][1]++;
                for (int k = 0; k < battle.statusTable[battle.turnPhase].length; k++) {
                    if (battle.statusTable[battle.turnPhase][k] == 0) {
                        battle.statusTable[battle.turnPhase][k] = (byte)(skill + 1);
                        break;
                    }
                }

            }
        }
        // Acting also uses up one turn of the actor's current status.
        if (stateBytes[54] > 0) {
            stateBytes[54]--;
            if (stateBytes[54] == 0) {
                stateBytes[53] = 0;
            }
        }
        battle.stageNumber = (byte)stats[13];
        // A strike style of 3 in the first or second group makes a chain. Targets then take value
        // + 1 chained hits, and battle.waiting is set.
        byte chained = -1;
        boolean chainFlag = false;
        if (skills[skillIndex][13] == 3) {
            chained = (byte)(skills[skillIndex][14] + 1);
            chainFlag = true;
        }
        else if (skills[skillIndex][16] == 3) {
            chained = (byte)(skills[skillIndex][17] + 1);
            chainFlag = true;
        }
        battle.waiting = chainFlag;
        battle.lastTarget = slot;
        homeX = battle.unitSpawnPos[stats[13]][0];
        homeY = battle.unitSpawnPos[stats[13]][1];
        // The gauge keeps (100 − cost) percent of the threshold, so a cost of 40 leaves 600 of
        // 1000, and a cost of 100 or more empties it.
        int minPct = Math.min(calcGaugeCost(skills[skillIndex][1], skills[skillIndex][8], skills[skillIndex][4]), 100);
        stats[14] = (short)((stats[15] * (100 - minPct)) / 100);
        // Marks each target with this slot and the chain count. With no slot, an enemy actor marks
        // every living, active hero and a hero actor marks every enemy.
        if (slot > -1 && slot < 3) {
            battle.enemies[slot].stateBytes[41] = (byte)stats[13];
            battle.enemies[slot].waitTurns = chained;
        }
        else if (slot >= 3) {
            battle.heroes[battle.targetHero].stateBytes[41] = (byte)stats[13];
            battle.heroes[battle.targetHero].waitTurns = chained;
        }
        else if (stats[13] < 3) {
            for (int k = 0; k < battle.heroes.length; k++) {
                if (battle.heroes[k].alive && !battle.heroes[k].isInactive(false)) {
                    battle.heroes[k].stateBytes[41] = (byte)stats[13];
                    battle.heroes[k].waitTurns = chained;
                }
            }

        }
        else {
            for (int k = 0; k < battle.enemies.length; k++) {
                if (battle.enemies[k] != null) {
                    battle.enemies[k].stateBytes[41] = (byte)stats[13];
                    battle.enemies[k].waitTurns = chained;
                }
            }

        }
        // Motion codes 81 and 82 use an 8-frame leap to a point spawnOffset from the target's own
        // spawn. Other motions use 4 frames and a point offset from the spawn three slots across.
        // With no single target, spawn 4 or 1 is used.
        if (skills[skillIndex][9] == 81 || skills[skillIndex][9] == 82) {
            battle.leapFrames = 8;
            battle.leapFrame = 0;
            if (slot > -1 && slot < 3) {
                targetX = (short)(battle.unitSpawnPos[slot][0] + spawnOffset);
                targetY = battle.unitSpawnPos[slot][1];
            }
            else if (slot >= 3) {
                targetX = (short)(battle.unitSpawnPos[slot][0] - spawnOffset);
                targetY = battle.unitSpawnPos[slot][1];
            }
            else if (stats[13] < 3) {
                targetX = (short)(battle.unitSpawnPos[4][0] - spawnOffset);
                targetY = battle.unitSpawnPos[4][1];
            }
            else {
                targetX = (short)(battle.unitSpawnPos[1][0] + spawnOffset);
                targetY = battle.unitSpawnPos[1][1];
            }
        }
        else {
            battle.leapFrames = 4;
            battle.leapFrame = 0;
            if (slot > -1 && slot < 3) {
                targetX = (short)(battle.unitSpawnPos[3 + slot][0] - spawnOffset);
                targetY = battle.unitSpawnPos[3 + slot][1];
            }
            else if (slot >= 3) {
                targetX = (short)(battle.unitSpawnPos[slot - 3][0] + spawnOffset);
                targetY = battle.unitSpawnPos[slot - 3][1];
            }
            else if (stats[13] < 3) {
                targetX = (short)(battle.unitSpawnPos[1][0] + spawnOffset);
                targetY = battle.unitSpawnPos[1][1];
            }
            else {
                targetX = (short)(battle.unitSpawnPos[4][0] - spawnOffset);
                targetY = battle.unitSpawnPos[4][1];
            }
        }
        // A kind-3 skill starts phaseCounter 1, which makes the other units slide in updateAi.
        if (skills[skillIndex][5] == 3) {
            battle.phaseCounter = 1;
        }
        phase = 0;
        bounce = 0;
        // The active list is rebuilt in an order that depends on which side acts, and attackNearby
        // walks it in that order.
        battle.activeList.removeAllElements();
        if (stats[13] < 3) {
            battle.appendHeroesByPosition();
            battle.insertAllUnitsByRow();
        }
        else {
            battle.appendAllUnits();
            battle.insertHeroesByRow();
        }
        battle.canvas.refresh();
    }

    /**
     * Percent of the gauge an action costs: base + (level − 1) × (101 − base) / (40 − growth).
     * Base 30, level 3, growth 5 gives 30 + 142 / 35 = 34. Growth must not be 40, since that
     * divides by zero. A base of 0 means no cost.
     */
    private int calcGaugeCost(byte level, byte growth, byte baseValue) {
        if (baseValue == 0) {
            return 0;
        }
        return baseValue + (level - 1) * (101 - baseValue) / (40 - growth);
    }

    /**
     * growth × (level − 1) × 2 + base: growth 2 at level 3 with base 5 costs 13.
     */
    public int calcMpCost(byte level, byte growth, byte baseValue) {
        if (baseValue == 0) {
            return 0;
        }
        return growth * (level - 1) * 2 + baseValue;
    }

    /**
     * growth × (level − 1) + base: growth 3 at level 4 with base 10 gives 19.
     */
    private int calcDamageBonus(byte level, byte growth, byte baseValue) {
        if (baseValue == 0) {
            return 0;
        }
        return growth * (level - 1) + baseValue;
    }

    /**
     * Skill state machine, run once per battle tick while a skill is set. 0 picks the start; 1 and
     * 2 wait for a lead animation; 3 walks; 4 leaps; 5 lands; 6 to 8 strike; 10 and 11 set up the
     * return; 12 to 14 wait before finishTurn.
     */
    public void updatePhase() {
        if (skillIndex == -1) {
            return;
        }
        // This local hides the lastFrame field inside this method.
        int lastFrame = frames[stateBytes[7]].length - 1;
        switch (phase) {
            case 0:
                chooseStartPhase();
                break;

            case 1:
                if (stateBytes[6] == lastFrame) {
                    setAction(0, 0, 6);
                    phase = 4;
                }
                break;

            case 2:
                if (stateBytes[6] == lastFrame) {
                    setAction(0, 0, 3);
                    stats[0] = targetX;
                    stats[1] = targetY;
                    phase = 5;
                }
                break;

            case 3:
                stepReturn();
                break;

            case 4:
                stepMove();
                break;

            // The first arrival plays the strike action from [11], and the style in [13] selects
            // phase 6 (frame hits), 7 (timed release) or 8 (both). The second arrival, after the
            // return, ends the turn.
            case 5:
                battle.dirtyFlags = 2;
                if (stateBytes[6] == lastFrame) {
                    if (phaseRepeat == 0) {
                        setAction(0, 0, skills[skillIndex][11]);
                        if (skills[skillIndex][13] == 0) {
                            phase = 6;
                        }
                        else if (skills[skillIndex][13] == 1) {
                            phase = 7;
                        }
                        else if (skills[skillIndex][13] == 2) {
                            phase = 8;
                        }
                        phaseRepeat = 1;
                    }
                    else {
                        setAction(0, 0, 0);
                        if (stats[3] <= (stats[5] * 10) / 100) {
                            setAction(0, 0, 10);
                        }
                        finishTurn();
                    }
                }
                break;

            case 6:
                if (stateBytes[6] != 0) {
                    // Frame 0 never hits. On frames carrying a hit box the box is placed around
                    // the unit and applied through attackNearby.
                    if (((loadFrameFlags(stateBytes[7], stateBytes[6], 1) >> 1) & 1) == 1) {
                        short[] hitArea = {
                            0, 0, 0, 0
                        };
                        hitArea[0] = (short)(moveDelta[0] + stats[0]);
                        hitArea[1] = (short)(moveDelta[1] + stats[1]);
                        hitArea[2] = (short)(moveDelta[2] + stats[0]);
                        hitArea[3] = (short)(moveDelta[3] + stats[1]);
                        attackNearby(hitArea, 3);
                    }
                }
                // A skill-effect unit keeps striking and never moves on from this phase itself.
                if (isSkillEffect) {
                    break;
                }
                if (stateBytes[6] == lastFrame) {
                    setAction(0, 0, 0);
                    if (stats[3] <= (stats[5] * 10) / 100) {
                        setAction(0, 0, 10);
                    }
                    if (previousPhase == 1 || previousPhase == 3) {
                        phase = 10;
                    }
                    else {
                        phase = 11;
                    }
                }
                break;

            case 7:
                // Fires once when the animation reaches [10] frames before its end: 10 frames with
                // [10] = 3 fire on frame 6.
                if (stateBytes[6] == lastFrame - skills[skillIndex][10]) {
                    battle.prepareAttacker(this, true);
                    if (battle.phaseCounter == 1) {
                        battle.nextStep = 2;
                    }
                }
                if (stateBytes[6] == lastFrame) {
                    setAction(0, 0, 0);
                    if (stats[3] <= (stats[5] * 10) / 100) {
                        setAction(0, 0, 10);
                    }
                    battle.animFrame = 0;
                    if (skills[skillIndex][5] == 3) {
                        // The wait before the return depends only on GameCanvas2.screenWidth.
                        if (GameCanvas2.screenWidth == 320) {
                            deathDelay = 28;
                        }
                        else if (GameCanvas2.screenWidth == 240) {
                            deathDelay = 28;
                        }
                        else if (GameCanvas2.screenWidth == 208) {
                            deathDelay = 23;
                        }
                        else if (GameCanvas2.screenWidth == 176) {
                            deathDelay = 21;
                        }
                        else {
                            deathDelay = 18;
                        }
                    }
                    phase = 12;
                }
                break;

            case 8:
                if (stateBytes[6] != 0) {
                    if (((loadFrameFlags(stateBytes[7], stateBytes[6], 1) >> 1) & 1) == 1) {
                        short[] hitArea = {
                            0, 0, 0, 0
                        };
                        hitArea[0] = (short)(moveDelta[0] + stats[0]);
                        hitArea[1] = (short)(moveDelta[1] + stats[1]);
                        hitArea[2] = (short)(moveDelta[2] + stats[0]);
                        hitArea[3] = (short)(moveDelta[3] + stats[1]);
                        attackNearby(hitArea, 3);
                    }
                }
                if (stateBytes[6] == lastFrame - skills[skillIndex][10]) {
                    battle.prepareAttacker(this, false);
                    if (battle.phaseCounter == 1) {
                        battle.nextStep = 2;
                    }
                }
                if (stateBytes[6] == lastFrame) {
                    setAction(0, 0, 0);
                    if (stats[3] <= (stats[5] * 10) / 100) {
                        setAction(0, 0, 10);
                    }
                    battle.animFrame = 0;
                    deathDelay = 25;
                    phase = 12;
                }
                break;

            case 10:
                ((ManagementScreen)battle.dialogs.elementAt(0)).message = "";
                // Swapping the ends lets the leap in phase 4 travel back home. phaseRepeat = 1
                // makes the next arrival end the turn.
                short swapX = targetX;
                targetX = homeX;
                homeX = swapX;
                short swapY = targetY;
                targetY = homeY;
                homeY = swapY;
                setAction(0, 0, 5);
                phase = 1;
                phaseRepeat = 1;
                battle.overlay.flashing = false;
                break;

            case 11:
                ((ManagementScreen)battle.dialogs.elementAt(0)).message = "";
                // Phase 2 snaps the unit to targetX/targetY once its animation ends, so setting
                // them to home sends it straight back.
                targetX = homeX;
                targetY = homeY;
                phaseRepeat = 1;
                setAction(0, 0, 2);
                phase = 2;
                battle.overlay.flashing = false;
                break;

            case 12:
                battle.animFrame++;
                // When the wait ends the preview unit is cleared. If phaseCounter is 2, the turn
                // waits in phase 13 until the battle reaches phaseCounter 5.
                if (battle.animFrame > deathDelay) {
                    battle.previewUnit.alive = false;
                    if (previousPhase == 1 || previousPhase == 3) {
                        phase = 10;
                    }
                    else {
                        phase = 11;
                    }
                    battle.animFrame = 0;
                    if (battle.phaseCounter == 2) {
                        battle.nextStep = 3;
                        phase = 13;
                    }
                }
                break;

            case 13:
                if (battle.phaseCounter != 5) {
                    break;
                }
                setAction(0, 0, 0);
                if (stats[3] <= (stats[5] * 10) / 100) {
                    setAction(0, 0, 10);
                }
                finishTurn();
                break;

            case 14:
                battle.animFrame++;
                if (battle.animFrame > deathDelay) {
                    setAction(0, 0, 0);
                    if (stats[3] <= (stats[5] * 10) / 100) {
                        setAction(0, 0, 10);
                    }
                    finishTurn();
                }
                break;
        }
    }

    // Jumping approach: moves along the line from home to target with a vertical arc
    private void stepMove() {
        // On the last frame it snaps to the target, sets action 7 and lands in phase 5.
        battle.dirtyFlags = 2;
        battle.leapFrame++;
        if (battle.leapFrame >= battle.leapFrames) {
            setAction(0, 0, 7);
            stats[0] = targetX;
            stats[1] = targetY;
            short[] cell = new short[2];
            battle.screenToGrid(stats[0], stats[1], cell, true);
            stateBytes[0] = (byte)cell[0];
            stateBytes[1] = (byte)cell[1];
            phase = 5;
            battle.leapFrame = 0;
            bounce = 0;
            return;
        }
        // Let S = GameCanvas2.swayScale / 15. With 8 frames the arc rises by S−2, S−4, S−6 and S−8
        // over frames 1–4, then falls by S−6, S−4 and S−2. The landing frame resets it to 0.
        if (battle.leapFrame <= battle.leapFrames / 2) {
            byte bounceValue = bounce;
            bounce = (byte)(bounceValue + ((GameCanvas2.swayScale / 15 - battle.leapFrame * 2)));
        }
        else {
            byte bounceValue = bounce;
            bounce = (byte)(bounceValue - ((GameCanvas2.swayScale / 15 - (battle.leapFrames - battle.leapFrame) * 2)));
        }
        // Straight-line interpolation: from 100 to 180 over 8 frames, frame 2 is at 120. The arc
        // height is then subtracted from y.
        stats[0] = (short)(homeX + ((targetX - homeX) * battle.leapFrame) / battle.leapFrames);
        stats[1] = (short)(homeY + ((targetY - homeY) * battle.leapFrame) / battle.leapFrames);
        stats[1] = (short)(stats[1] - bounce);
    }

    /**
     * Same straight-line move without an arc. At the end it makes the same strike or finish
     * decision as phase 5.
     */
    private void stepReturn() {
        battle.dirtyFlags = 2;
        if (battle.leapFrame >= battle.leapFrames) {
            battle.leapFrame = 0;
            if (phaseRepeat == 0) {
                setAction(0, 0, skills[skillIndex][11]);
                if (skills[skillIndex][13] == 0) {
                    phase = 6;
                }
                else if (skills[skillIndex][13] == 1) {
                    phase = 7;
                }
                else if (skills[skillIndex][13] == 2) {
                    phase = 8;
                }
                phaseRepeat = 1;
            }
            else {
                setAction(0, 0, 0);
                if (stats[3] <= (stats[5] * 10) / 100) {
                    setAction(0, 0, 10);
                }
                finishTurn();
            }
        }
        else {
            battle.leapFrame++;
            stats[0] = (short)(homeX + ((targetX - homeX) * battle.leapFrame) / battle.leapFrames);
            stats[1] = (short)(homeY + ((targetY - homeY) * battle.leapFrame) / battle.leapFrames);
        }
    }

    /**
     * Motion 81 leaps (phase 1), 82 and 84 snap (phase 2). An actor attacking the slot exactly
     * three across walks there in two frames (phase 3) once targetHero is set. Everything else
     * leaps.
     */
    private void chooseStartPhase() {
        if (skills[skillIndex][9] == 81) {
            setAction(0, 0, 5);
            phase = 1;
        }
        else if (skills[skillIndex][9] == 82 || skills[skillIndex][9] == 84) {
            setAction(0, 0, 2);
            phase = 2;
        }
        else if (Math.abs(battle.lastTarget - stats[13]) == 3 && battle.targetHero != -1) {
            setAction(0, 0, 4);
            phase = 3;
            battle.leapFrames = 2;
        }
        else {
            setAction(0, 0, 5);
            phase = 1;
        }
        previousPhase = phase;
    }

    /**
     * Clears every unit's turn markers and reopens the battle for the next full gauge
     * (selectedUnit −2). Then it checks for victory, when no enemy remains active, and for defeat,
     * when no living hero has health.
     */
    protected void finishTurn() {
        ((ManagementScreen)battle.dialogs.elementAt(0)).message = "";
        phaseRepeat = 0;
        battle.selectedUnit = -2;
        battle.lastSelected = -1;
        battle.phaseCounter = 0;
        skillIndex = -1;
        phase = -1;
        for (int k = 0; k < battle.heroes.length; k++) {
            battle.heroes[k].stateBytes[41] = -1;
            battle.heroes[k].actionResult = -1;
            battle.heroes[k].waitTurns = -1;
            battle.heroes[k].lastFrame = 0;
            battle.heroes[k].skillIndex = -1;
            battle.heroes[k].stateBytes[51] = -1;
            battle.heroes[k].stateBytes[52] = -1;
        }

        for (int k = 0; k < battle.enemies.length; k++) {
            if (battle.enemies[k] != null) {
                battle.enemies[k].stateBytes[41] = -1;
                battle.enemies[k].actionResult = -1;
                battle.enemies[k].waitTurns = -1;
                battle.enemies[k].lastFrame = 0;
                battle.enemies[k].skillIndex = -1;
                battle.enemies[k].stateBytes[51] = -1;
                battle.enemies[k].stateBytes[52] = -1;
            }
        }

        battle.previewUnit.actionResult = -1;
        battle.previewUnit.waitTurns = -1;
        battle.previewUnit.attacking = false;
        battle.previewUnit.lastFrame = 0;
        int allEnemiesDead = 1;
        for (int k = 0; k < battle.enemies.length; k++) {
            if (battle.enemies[k] == null || battle.enemies[k].isInactive(false)) {
                continue;
            }
            allEnemiesDead = 0;
            break;
        }

        // On victory the first enemy with a [59] script runs it in mode 14 before battle.victory
        // is set.
        if (allEnemiesDead != 0) {
            int k = 0;
            while (k < battle.enemies.length) {
                if (battle.enemies[k] == null || battle.enemies[k].stateBytes[59] <= 0) {
                    k++;
                    continue;
                }
                battle.script.executeCommands(battle.scriptTable[battle.enemies[k].stateBytes[59]], 14, battle.getTurnByte(-1, battle.enemies[k].stateBytes[59], 0, false), battle.getTurnByte(-1, 0, 0, false), battle.messageTable[battle.enemies[k].stateBytes[59]], this);
                break;
            }
            battle.victory = true;
            battle.phase = 0;
            return;
        }
        int allHeroesDone = 1;
        for (int k = 0; k < battle.heroes.length; k++) {
            if (battle.heroes[k].alive && !battle.heroes[k].isDead()) {
                allHeroesDone = 0;
                break;
            }
        }

        // On defeat the battle ends; when battle.finished is set the enemy script runs in mode 6
        // instead of game over.
        if (allHeroesDone != 0) {
            battle.canvas.endBattle();
            if (battle.finished) {
                int k = 0;
                while (k < battle.enemies.length) {
                    if (battle.enemies[k] == null || battle.enemies[k].stateBytes[59] <= 0) {
                        k++;
                        continue;
                    }
                    battle.script.executeCommands(battle.scriptTable[battle.enemies[k].stateBytes[59]], 6, battle.getTurnByte(-1, battle.enemies[k].stateBytes[59], 0, false), battle.getTurnByte(-1, 0, 0, false), battle.messageTable[battle.enemies[k].stateBytes[59]], this);
                    break;
                }
                battle.dirty = true;
            }
            else if (battle.paused && battle.musicOn) {
                battle.paused = false;
                battle.canvas.gameOver();
            }
            else {
                battle.canvas.gameOver();
            }
        }
    }

    /**
     * Success chance = (skill level − 1) × growth + skill table column 8: level 3, growth 5, base
     * 20 gives 30. On success either stealable item is taken with equal chance and given to the
     * hero. An empty slot still reports failure, although the success is counted in
     * eventCounts[7].
     */
    boolean trySteal(byte itemSlot, Unit victim) {
        int itemBase = battle.canvas.lookup(battle.canvas.skillTable, skills[itemSlot][0], 8, 0, null, false);
        int chance = (skills[itemSlot][1] - 1) * skills[itemSlot][8] + itemBase;
        ManagementScreen message = (ManagementScreen)battle.dialogs.elementAt(0);
        if (battle.rollChance(chance)) {
            battle.eventCounts[7]++;
            byte itemId;
            if (battle.rollChance(50)) {
                battle.hero.applyAction(victim.stateBytes[56], 4, 1);
                itemId = victim.stateBytes[56];
                victim.stateBytes[56] = 0;
            }
            else {
                battle.hero.applyAction(victim.stateBytes[57], 4, 1);
                itemId = victim.stateBytes[57];
                victim.stateBytes[57] = 0;
            }
            if (itemId != 0) {
                String[] itemText = {
                ""
                };
                battle.canvas.lookup(battle.canvas.itemTable, itemId, 0, 0, itemText, false);
                message.title = (new StringBuffer()).append(battle.stringTable[111]).append(itemText[0]).toString();
                message.textWidth = (short)(byte)(battle.canvas.font.stringWidth(message.title) + 22);
                message.showHeader = true;
                message.headerFrames = 0;
                return true;
            }
        }
        message.title = battle.stringTable[110];
        message.textWidth = (short)(byte)(battle.canvas.font.stringWidth(message.title) + 22);
        message.showHeader = true;
        message.headerFrames = 0;
        return false;
    }

}
