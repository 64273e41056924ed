import java.util.Vector;

public class UnitBuilder extends Unit {

    private GameCanvas2 player;

    protected boolean busy;
    protected Vector queue = new Vector();
    protected byte[][] slots = new byte[4][14];
    protected byte pendingId = 0;
    protected byte selected = -1;
    protected byte[][] counts = new byte[60][3];
    protected int maxTurns = 9999;
    protected byte maxCount = 99;
    protected byte maxLevel = 99;
    protected int timer = 0;
    protected Vector history = new Vector();
    protected int gold = 1888;
    protected byte lastChoice = -1;

    public UnitBuilder(BattleScreen model1) {
        super(model1);
        player = model1.canvas;
        initArrays(true);
    }

    void advanceUnits(int amount) {
        for (int i = 0; i < model.heroes.length; i++) {
            if (!model.heroes[i].alive || model.heroes[i].isDead() || model.heroes[i].stateBytes[5] >= model.hero.maxLevel) {
                continue;
            }

            model.heroes[i].expCounters[0] = model.heroes[i].expCounters[0] + amount;

            boolean leveled = false;
            while (model.heroes[i].expCounters[0] > model.heroes[i].expCounters[1]){
                model.heroes[i].configure(0, 0, 0, true);
                leveled = true;
            }

            if (leveled) {
                MessageDialog.getInstance(model).show("" + model.refMark + "1" + model.stringTable[101 + model.heroes[i].stateBytes[20]] + model.boldMark + model.stringTable[117] + model.heroes[i].stateBytes[5] + model.stringTable[118], null, 2);
            }
        }
    }

    void changeMode(int i) {
        stateBytes[13] = (byte) i;
        configure(1, i, 0, false);
        spawnState = (byte) i;
        timer = 0;
    }

    boolean applyAction(int index, int action, int value) {
        String icon[] = {""};

        if (action == 4 || action == 5 || action== 6 || action == 7) {
            if (counts[index][2] + value > maxCount) {
                return false;
            }
            if (!model.battle.canChangeStat(index, action, value, true)) {
                return false;
            }

            int type = model.canvas.getTableValue(model.canvas.itemData, index, 1, 0, null, false);
            counts[index][0] = (byte) index;
            counts[index][1] = (byte) type;
            counts[index][2] += value;
        } else if (action == 8) {
            advanceUnits(value * 10);
        } else if (action == 9) {
            gold += index;
        } else {
            if (!model.battle.canChangeStat(index, action, 1, true)) {
                return false;
            }

            int type = model.canvas.getTableValue(model.canvas.unitData, index, 1, 0, null, false);
            if (value < 0) {
                queue.removeElementAt(0 - value - 1);
            } else {
                byte[] spawn = new byte[14];
                spawn[0] = (byte) index;
                spawn[1] = (byte) type;
                spawn[2] = (byte) 1;
                spawn[3] = (byte) player.getTableValue(player.unitData, index, 2, 0, null, false);

                int count = player.getTableValue(player.unitData, index, 10, 0, null, false);
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        spawn[5 + i * 2] = (byte) 1;
                    }
                }

                for (int i = 0; i < value; i++) queue.addElement(spawn);
            }
        }
        return true;
    }

    boolean checkRequirement(int stat, int target, int reqValue) {
        if (stat == 0) {
            if (model.hero.gold >= reqValue * 100) return true;
        } else if (stat == 1) {
            if (model.getHeroValue(target, true, true) >= reqValue) return true;
        } else if (stat == 2) {
            if (model.getHeroValue(target, false, false) >= reqValue) return true;
        } else if (model.getHeroValue(target, false, false) >= reqValue) return true;

        return false;
    }

    @Override
    void onStep(int action, boolean chooseTarget) {
         int attackMode = -1;
        if (player.activeMenu >= 0) return;

        if (model.gameState == 2) return;
        if (model.hasDialog) return;
        if (player.transitionTimer > 0) return;

        if (model.overlay != null && model.overlay.curtainHeight != 0) {
            model.dirtyFlags |= 1;
            return;
        }

        if (action == 0) {
            model.dirtyFlags |= 1;
            if (chooseTarget && stateBytes[10] != 0 && pathQueue.size() == 0) {
                setAnimationFrame(stateBytes[9], stateBytes[11], 0);
            }
        } else {
            switch (action) {
                case -4: //right
                case 54:
                    if (attackWith(stateBytes[10])) {
                        attackMode = 1;
                    }
                    break;
                case -5: //fire
                case 53:
                    if (model.selecting) {
                        model.battle.executeCommands(model.scriptTable[model.currentHero], 5,
                                model.getTurnByte(-1, 0, 0, false),
                                model.getTurnByte(-1, 0, 0, false),
                                model.messageTable[model.currentHero], null);
                    }

                    player.advance();
                    break;
                case -1: //up
                case 50:
                    if (attackWith(stateBytes[10])) {
                        attackMode = 2;
                    }
                    break;
                case -2: //down
                case 56:
                    if (attackWith(stateBytes[10])) {
                        attackMode = 0;
                    }
                    break;

                case -3: //left
                case 52:
                    if (attackWith(stateBytes[10])) {
                        attackMode = 3;
                    }
                    break;
                case 48: //0
                    if (!player.helpText.equals("")) {
                        MessageDialog.getInstance(model).caption = model.stringTable[103];
                        MessageDialog.getInstance(model).show(player.helpText, null, 2);

                    }
                    break;
                default:
                    break;
            }

            //change direction if pointing wrong way
            if (attackMode >= 0) {
                hasAoe = false;
                if (stateBytes[9] != attackMode) {
                    setAnimationFrame(attackMode, attackMode, stateBytes[10]);
                } else if (stateBytes[10] != 1) {
                    setAnimationFrame(attackMode, attackMode, 1);
                    model.dirtyFlags |= 1;
                }
            }


        }
    }

    boolean attackWith(byte weaponIndex) {
        return weaponIndex == 0 || weaponIndex == 1;
    }


}
