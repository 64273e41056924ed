/*
 * Extends Unit with the party's stores and key handling: item counts, a queue of equipment
 * records, gold, and experience for every hero in battle.heroes. applyAction is the single place
 * here that changes these stores, and it asks battle.script.canChangeStat first for item and
 * equipment changes. checkRequirement tests gold or a hero value against a required amount. onStep
 * turns key codes into facing changes, script activation and help display, and does nothing while
 * a menu, dialog, transition or curtain is active.
 */
import java.util.Vector;

public class UnitBuilder extends Unit {

    private GameCanvas2 player;

    protected boolean busy;
    /**
     * Equipment entries, each a 14-byte record built in applyAction.
     */
    protected Vector queue = new Vector();
    protected byte[][] slots = new byte[4][14];
    protected byte pendingId = 0;
    protected byte selected = -1;
    /**
     * One row per item index: [0] the index, [1] its type from itemTable, [2] the quantity, which
     * applyAction keeps at or below maxCount.
     */
    protected byte[][] counts = new byte[60][3];
    protected int bagCapacity = 9999;
    protected byte maxCount = 99;
    protected byte maxLevel = 99;
    protected int bagUsed = 0;
    protected Vector history = new Vector();
    protected int gold = 1888;
    protected byte lastChoice = -1;
    protected byte effectTimer = 0;

    public UnitBuilder(BattleScreen model1) {
        super(model1);
        player = model1.canvas;
        initArrays(true);
    }

    /**
     * Adds the amount to each living hero below battle.hero.maxLevel and levels it up while its
     * experience exceeds the threshold in expCounters[1]. configure(0, 0, 0, true) must raise that
     * threshold, or the loop does not end. Each hero that leveled gets one message showing its
     * level after all level-ups.
     */
    void gainExperience(int amount) {
        for (int i = 0; i < battle.heroes.length; i++) {
            if (!battle.heroes[i].alive || battle.heroes[i].isDead() || battle.heroes[i].stateBytes[5] >= battle.hero.maxLevel) {
                continue;
            }

            battle.heroes[i].expCounters[0] = battle.heroes[i].expCounters[0] + amount;

            boolean leveled = false;
            while (battle.heroes[i].expCounters[0] > battle.heroes[i].expCounters[1]){
                battle.heroes[i].configure(0, 0, 0, true);
                leveled = true;
            }

            if (leveled) {
                MessageDialog.getInstance(battle).show("" + battle.refMark + "1" + battle.stringTable[113 + battle.heroes[i].stateBytes[20] - 1] + battle.boldMark + battle.stringTable[117] + battle.heroes[i].stateBytes[5] + battle.stringTable[118], null, 2);
            }
        }
    }

    /**
     * Stores the mode in stateBytes[13] and spawnState, reconfigures the unit for it and resets
     * the bag usage count.
     */
    void changeMode(int i) {
        stateBytes[13] = (byte) i;
        configure(1, i, 0, false);
        spawnState = (byte) i;
        bagUsed = 0;
    }

    /**
     * Returns false when a cap or the script refuses, and true otherwise, including for a zero
     * quantity. Actions 4 to 7 add value to the item at index, 8 grants value * 10 experience, 9
     * adds index to gold, and any other action adds or removes equipment.
     */
    boolean applyAction(int index, int action, int value) {
        String icon[] = {""};

        if (action == 4 || action == 5 || action== 6 || action == 7) {
            // Example: holding 95 and adding 5 gives 100, which is over the default cap of 99, so
            // nothing changes.
            if (counts[index][2] + value > maxCount) {
                return false;
            }
            if (!battle.script.canChangeStat(index, action, value, true)) {
                return false;
            }

            int type = battle.canvas.lookup(battle.canvas.itemTable, index, 1, 0, null, false);
            counts[index][0] = (byte) index;
            counts[index][1] = (byte) type;
            counts[index][2] += value;
        } else if (action == 8) {
            gainExperience(value * 10);
        } else if (action == 9) {
            gold += index;
        } else {
            if (!battle.script.canChangeStat(index, action, 1, true)) {
                return false;
            }

            int type = battle.canvas.lookup(battle.canvas.equipTable, index, 1, 0, null, false);
            // A negative value removes a queued entry by position: -1 is the first entry, -3 the
            // third.
            if (value < 0) {
                queue.removeElementAt(0 - value - 1);
            } else {
                // Record layout: the index, its type from equipTable column 1, a 1, the column 2
                // value, then a 1 at bytes 5, 7, 9 and onward, one for each unit of the column 10
                // count. A count of 3 sets bytes 5, 7 and 9, and counts up to 5 stay within the 14
                // bytes.
                byte[] spawn = new byte[14];
                spawn[0] = (byte) index;
                spawn[1] = (byte) type;
                spawn[2] = (byte) 1;
                spawn[3] = (byte) player.lookup(player.equipTable, index, 2, 0, null, false);

                int count = player.lookup(player.equipTable, index, 10, 0, null, false);
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        spawn[5 + i * 2] = (byte) 1;
                    }
                }

                // The same array object is appended value times, so all those entries share their
                // bytes.
                for (int i = 0; i < value; i++) queue.addElement(spawn);
            }
        }
        return true;
    }

    /**
     * Stat 0 compares the hero's gold with reqValue * 100, so a requirement of 5 needs 500 gold.
     * Stat 1 uses getHeroValue(target, true, true), and stat 2 and every other code use
     * getHeroValue(target, false, false).
     */
    boolean checkRequirement(int stat, int target, int reqValue) {
        if (stat == 0) {
            if (battle.hero.gold >= reqValue * 100) return true;
        } else if (stat == 1) {
            if (battle.getHeroValue(target, true, true) >= reqValue) return true;
        } else if (stat == 2) {
            if (battle.getHeroValue(target, false, false) >= reqValue) return true;
        } else if (battle.getHeroValue(target, false, false) >= reqValue) return true;

        return false;
    }

    @Override
    void onStep(int action, boolean chooseTarget) {
         int attackMode = -1;
        if (player.menuIndex >= 0) return;

        if (battle.gameState == 2) return;
        if (battle.hasDialog) return;
        if (player.transitionTimer > 0) return;

        // A curtain still on screen blocks input but still requests a redraw.
        if (battle.overlay != null && battle.overlay.curtainHeight != 0) {
            battle.dirtyFlags |= 1;
            return;
        }

        if (action == 0) {
            battle.dirtyFlags |= 1;
            if (chooseTarget && stateBytes[10] != 0 && pathQueue.size() == 0) {
                setAnimationFrame(stateBytes[9], stateBytes[11], 0);
            }
        } else {
            switch (action) {
                // Each direction accepts both a negative key code and a keypad digit code; the
                // direction numbers 0 down, 1 right, 2 up and 3 left are compared with the facing
                // held in stateBytes[9].
                case -4: //right
                case 54:
                    if (canTurn(stateBytes[10])) {
                        attackMode = 1;
                    }
                    break;
                case -5: //fire
                case 53:
                    // Fire runs the faced script's event 5 only while selecting, but it advances
                    // the canvas in every case.
                    if (battle.selecting) {
                        battle.script.executeCommands(battle.scriptTable[battle.facedScript], 5,
                                battle.getTurnByte(-1, 0, 0, false),
                                battle.getTurnByte(-1, 0, 0, false),
                                battle.messageTable[battle.facedScript], null);
                    }

                    player.advance();
                    break;
                case -1: //up
                case 50:
                    if (canTurn(stateBytes[10])) {
                        attackMode = 2;
                    }
                    break;
                case -2: //down
                case 56:
                    if (canTurn(stateBytes[10])) {
                        attackMode = 0;
                    }
                    break;

                case -3: //left
                case 52:
                    if (canTurn(stateBytes[10])) {
                        attackMode = 3;
                    }
                    break;
                case 48: //0
                    // Key 0 shows the help text under caption stringTable[103] when the text is
                    // not empty.
                    if (!battle.helpText.equals("")) {
                        MessageDialog.getInstance(battle).caption = battle.stringTable[103];
                        MessageDialog.getInstance(battle).show(battle.helpText, null, 2);

                    }
                    break;
                default:
                    break;
            }

            //change direction if pointing wrong way
            if (attackMode >= 0) {
                hasAoe = false;
                // Turning first faces the new direction and keeps the current state; pressing the
                // direction already faced switches stateBytes[10] to 1 and requests a redraw.
                if (stateBytes[9] != attackMode) {
                    setAnimationFrame(attackMode, attackMode, stateBytes[10]);
                } else if (stateBytes[10] != 1) {
                    setAnimationFrame(attackMode, attackMode, 1);
                    battle.dirtyFlags |= 1;
                }
            }


        }
    }

    /**
     * Turning is allowed only when stateBytes[10] is 0 or 1.
     */
    boolean canTurn(byte action) {
        return action == 0 || action == 1;
    }


}
