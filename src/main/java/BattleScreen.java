/*
 * Runs a tile-map and side-view battle screen and holds the state that both share: the map hero
 * and three-member party, enemy slots, the tile grid, a view rectangle, status words packed into
 * ints, and per-turn byte buffers. rollOrNext is the per-tick step. It reads the current state
 * from byte 0 of statusWords[1], runs scripts, unit AI or a ManagementScreen for that state, and
 * when bit 2 of dirtyFlags is set it rebuilds activeList before asking the canvas to refresh.
 * paint then draws the map or battle background, the units through the overlay, and any open
 * dialog, and clears dirtyFlags. Other members convert between grid and pixel coordinates, test
 * moves against units and tile quadrant masks, apply item and healing effects, lay out the six
 * battle slots, and write the sound flag, slot labels and date fields to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are package-visible or protected because ManagementScreen, ScriptInterpreter, Unit
 * and UnitBuilder all receive this instance and read or write its state directly.
 */
public class BattleScreen
{

    /**
     * Source of the text resources, sprite and frame tables, key input and refresh and pause calls
     * that every screen method depends on.
     */
    protected GameCanvas2 canvas;
    public boolean musicOn = true;
    public byte difficulty = 2;
    public byte goldDivisor = 1;
    public boolean paused = false;
    public byte mode = 0;
    protected boolean gameOver = false;
    protected int score = 0;
    protected int tickCount = 0;
    protected boolean waiting;
    protected boolean finished;
    protected boolean dirty;
    boolean running;
    protected boolean active;
    protected byte phase;
    /**
     * Per-hero values that useItem records instead of changing stats when gameState is not 2:
     * column 0 takes HP amounts, column 1 MP amounts, and columns 2 and 3 the max-HP and max-MP
     * raises. The array is never allocated in the shown code, so it must be set before useItem
     * runs outside battle.
     */
    int[][] heroStats;
    protected final byte panelX = 23;
    protected final byte panelY = 24;
    protected final byte panelPad = 20;
    /**
     * The marker characters below are appended into message strings built by useItem and
     * unlockAvailableSkills, for example refMark, a digit, the text and then boldMark.
     */
    protected char tagOpen;
    protected char tagClose;
    protected char refMark;
    protected char boldMark;
    protected char lineBreak;
    protected char plusMark;
    protected char percentMark;
    protected byte bonusLevel;
    protected int unitPrice;
    protected boolean selecting;
    protected byte facedScript;
    /**
     * Per-achievement state indexed like canvas.achievementTable: 0 means still locked,
     * unlockAvailableSkills sets 1 when a condition is met, and countReadyHeroes in mode 0 turns
     * every positive entry into 2.
     */
    protected byte[] flags;
    protected byte subIndex;
    protected byte[] itemCounts;
    protected final byte maxItems;
    protected byte stepCounter;
    protected byte[][] statusTable;
    /**
     * Progress counters indexed by achievement condition type minus one; startNewGame bumps index
     * 8 and useItem bumps index 9 whenever a timed status effect is applied.
     */
    protected int[] eventCounts;
    /**
     * Three ints that saveGame writes and loadGame reads back in this order, right after the four
     * save-slot labels.
     */
    protected int[] dateFields;
    protected int[] unitIds;
    protected boolean needsRefresh;
    protected byte menuCursor;
    /**
     * Four groups of three rows of eight bytes each.
     */
    protected final byte[][][] statGrowthTable = {
        {
            {
                1, 2, 2, 3, 1, 3, 1, 2
            }, {
                2, 3, 2, 3, 1, 3, 1, 2
            }, {
                2, 3, 2, 3, 1, 3, 1, 2
            }
        }, {
            {
                1, 2, 2, 3, 1, 3, 1, 2
            }, {
                1, 2, 2, 3, 1, 3, 2, 3
            }, {
                1, 2, 2, 3, 1, 3, 2, 3
            }
        }, {
            {
                1, 2, 2, 3, 1, 3, 1, 2
            }, {
                1, 2, 2, 3, 1, 3, 1, 2
            }, {
                1, 2, 2, 3, 1, 3, 1, 2
            }
        }, {
            {
                1, 2, 2, 3, 1, 3, 1, 2
            }, {
                1, 2, 2, 3, 1, 3, 1, 2
            }, {
                1, 2, 2, 3, 1, 3, 1, 2
            }
        }
    };
    /**
     * Two rows of four bytes.
     */
    protected final byte[][] bonusTable = {
        {
            30, 30, 30, 30
        }, {
            50, 50, 50, 50
        }
    };
    protected final byte maxCols = 10;
    protected final byte cellSize = 5;
    protected final byte spacingX = 5;
    protected final byte modeBattle = 1;
    protected final byte modeMenu = 2;
    protected final byte modeShop = 3;
    protected final byte modeItem = 4;
    protected final byte modeMap = 5;
    protected final byte modeSave = 6;
    protected final byte modeLoad = 7;
    protected final byte modeQuit = 8;
    static byte bottomBarHeight = 0;
    static byte topBarHeight = 0;
    protected final byte maxSelect = 3;
    /**
     * Steps until the next encounter, rerolled by rollEncounterSteps from the current level's
     * range or from rollRange.
     */
    protected static byte encounterSteps = 50;
    /**
     * Countdown that rollOrNext decrements each tick in state 4; the tick it reaches zero, the
     * current gameState is saved in stateBeforeBattle and gameState switches to 2.
     */
    protected static byte encounterDelay = 0;
    /**
     * Default inclusive [min, max] range for encounterSteps, used whenever the current level's row
     * in levelRanges has no positive minimum.
     */
    static byte rollRange[] = {
        50, 90
    };
    /**
     * Per-level [min, max] encounter ranges filled in the constructor from canvas.texts[12]; rows
     * whose line is "0" or that fail to parse stay zero.
     */
    static byte levelRanges[][];
    protected static byte messageIndex = 0;
    protected static byte pageIndex = 0;
    protected static byte savedMode;
    protected static byte lastMode;
    protected short animFrame;
    protected byte unitData[];
    /**
     * Starts at -2. In battle, -1 is replaced by lastSelected on the next state-4 tick, and the
     * draw order rebuilt in rollOrNext depends on whether this is below 3.
     */
    protected byte selectedUnit;
    protected byte lastSelected;
    protected byte turnPhase;
    protected byte targetHero;
    /**
     * Slot index into unitSpawnPos that prepareAttacker uses to place the effect sprite; a
     * negative value places it in front of the opposite side's middle slot instead.
     */
    protected byte lastTarget;
    /**
     * Values below 3 make playCutscene run its first layout; other values run the mirrored one.
     */
    protected byte stageNumber;
    protected boolean savedFlag;
    protected byte screenState;
    protected static int screenCenterX = 0;
    protected static int screenCenterY = 0;
    /**
     * Six [x, y] battle positions built by layoutBattleSlots: slots 0 to 2 form one side and 3 to
     * 5 the other. Units index it with stats[13].
     */
    protected short unitSpawnPos[][];
    /**
     * Compared throughout: values below 2 use the scrolling tile map and priority-sorted drawing,
     * 1 alone enables encounter rolls, and 2 is the battle screen.
     */
    protected byte gameState;
    protected byte prevState;
    protected byte returnLevel;
    protected short unitStats[];
    protected short secondaryStat;
    protected byte stateBeforeBattle;
    protected byte battleRound;
    protected byte battleStage;
    protected boolean cutscenePending;
    /**
     * Step counter that playCutscene waits on, busy-looping until it reaches 2 and then 3;
     * nextStep carries a value to copy into it on the next tick.
     */
    protected byte phaseCounter;
    protected byte moveSpeed;
    protected byte nextStep;
    /**
     * Draw list of units inside viewBounds, rebuilt from scratch whenever bit 2 of dirtyFlags is
     * set.
     */
    protected Vector activeList;
    protected String helpText;
    /**
     * View parameters: index 0 picks the layout (5 adds a half-tile x shift, values below 2 clip
     * the visible tile range), index 1 is the bit shift that extracts the tile number from
     * mapTiles, 6 to 9 are the projection coefficients, and 10 and 11 are the pixel step per tile
     * column and row.
     */
    protected byte viewParams[];
    /**
     * Collision tile size in pixels; findTarget and layoutBattleSlots use it, while drawing uses
     * viewParams[10] and viewParams[11].
     */
    protected byte tileSizeXY[];
    /**
     * Element 0 masks the tile number after mapTiles words are shifted right by viewParams[1].
     */
    protected int tileMasks[];
    /**
     * Collision flags read at index 2*tile-1: the low 4 bits mark blocked quadrants (15 blocks the
     * whole tile), and bits 4 to 9 and 10 to 15 hold direction offsets stored with a bias of 31.
     */
    protected short tileFlags[];
    protected short spawnTable[][];
    protected String messageTable[][];
    protected int scriptTable[][];
    protected int mapTiles[][];
    /**
     * Shared scratch and view state: [0,1] receive converted points, [2..5] the first and end
     * visible column and row, [6,7] the scroll offset, [8,9] the map size in pixels, and [10,11]
     * the map size in tiles.
     */
    protected short viewRect[];
    /**
     * Bit 1 asks for a repaint of the map or battle layer and bit 2 for a rebuild of activeList;
     * 127 sets every bit. paint resets it to 0 after drawing.
     */
    protected byte dirtyFlags;
    /**
     * Viewport rectangle as [left, top, right, bottom], initially the whole screen; used for
     * clamping the scroll and for culling units.
     */
    protected short viewBounds[];
    public boolean idle;
    public boolean autoPlay;
    /**
     * One byte array per turn, with the count fixed by the constructor argument; getTurnByte reads
     * and writes it and startNewGame clears every entry to null.
     */
    protected byte turnBuffers[][];
    /**
     * Element 0 counts rollOrNext ticks, element 1 packs four byte fields and element 2 packs two
     * 16-bit fields, all accessed through statusField.
     */
    protected int statusWords[];
    /**
     * Open ManagementScreen instances; only element 0 is ever painted or sent input.
     */
    Vector dialogs;
    /**
     * Unit walking on the map, and in battle the three party members; startNewGame recreates all
     * four and leaves only heroes[0] alive.
     */
    protected UnitBuilder hero;
    protected UnitBuilder heroes[];
    /**
     * Three enemy slots, each null when empty; every loop over it skips nulls.
     */
    protected Unit enemies[];
    /**
     * Sprite reused for skill effects: prepareAttacker positions it and rollOrNext hides it once
     * its animation reaches the last frame.
     */
    protected Unit previewUnit;
    protected MapRenderer overlay;
    protected ScriptInterpreter script;
    protected Vector itemTargets;
    protected Vector units;
    public Random random;
    public boolean loading;
    /**
     * Unit step per direction index 0 to 3 as (dx, dy); offsetPoint scales it by a distance.
     */
    static byte directionDeltas[][] = {
        {
            0, 1
        }, {
            1, 0
        }, {
            0, -1
        }, {
            -1, 0
        }
    };
    public short targetX;
    public short targetY;
    /**
     * Lines of canvas.texts[8], split once in the constructor and referred to by fixed indices in
     * messages, save labels and settings.
     */
    public String stringTable[];
    public String infoLines[];
    protected byte levelIndex;
    protected byte mapOffset;
    protected byte shopIndex;
    protected long startTime;
    protected boolean hasDialog;
    protected boolean pendingConfirm;
    protected boolean paintLocked;
    protected byte textIndex;
    protected byte charIndex;
    protected byte lineIndex;
    protected boolean textShown;
    protected static byte soundTick = 0;
    protected Unit focusUnit;
    byte moveRange;
    int cellWidth;
    int labelOffset;
    int rowHeight;
    /**
     * Name of the record store that holds settings and slot labels, separate from the slot saves
     * that canvas.ui.loadGame reads.
     */
    protected String recordStoreName;
    /**
     * Four labels: 0 and 1 are headings rebuilt from stringTable, and 2 and 3 describe the two
     * save slots or hold stringTable[16] when a slot is empty.
     */
    protected static String saveSlots[] = new String[4];
    protected byte loopIndex;
    protected byte lineSpacing;
    boolean shopOpen;
    boolean musicPlaying;
    boolean allowInput = true;
    boolean menuLocked;
    boolean victory;
    int[] lastBattle = new int[2];
    short mapX;
    short mapY;
    byte rollBonus;
    byte scriptedJob;
    byte leapFrames;
    byte leapFrame;

    /**
     * Returns a value in the inclusive range [min, max]. The unsigned shift clears the sign bit,
     * so the remainder is never negative; for example, min 50 and max 90 give a remainder 0 to 40
     * plus 50. It requires max >= min, because max == min - 1 makes the divisor zero.
     */
    public int randomRange(int min, int max)
    {
        return ((random.nextInt() >>> 1) % (max - min + 1)) + min;
    }

    /**
     * Reads all settings from the canvas text resources, so canvas.texts[8], [9] and [12] must
     * already be loaded. The fields not set in their declarations are initialised here before
     * anything else uses them.
     */
    public BattleScreen(GameCanvas2 gameCanvas, int bufferCount)
    {
        running = true;
        active = true;
        phase = 0;
        tagOpen = '[';
        tagClose = ']';
        refMark = '&';
        boldMark = '*';
        lineBreak = '\n';
        plusMark = '+';
        percentMark = '%';
        bonusLevel = 0;
        unitPrice = 0;
        selecting = false;
        facedScript = 0;
        flags = new byte[50];
        subIndex = 0;
        itemCounts = new byte[10];
        maxItems = 20;
        stepCounter = 0;
        statusTable = new byte[3][10];
        eventCounts = new int[10];
        dateFields = (new int[] {
            1999, 1, 1
        });
        unitIds = new int[5];
        needsRefresh = false;
        menuCursor = 0;
        animFrame = 0;
        selectedUnit = -2;
        lastSelected = -1;
        turnPhase = 0;
        targetHero = 0;
        lastTarget = 0;
        stageNumber = 0;
        screenState = -1;
        gameState = 0;
        prevState = 0;
        returnLevel = 0;
        unitStats = null;
        secondaryStat = 0;
        stateBeforeBattle = 0;
        battleRound = 0;
        battleStage = 0;
        cutscenePending = false;
        phaseCounter = 0;
        moveSpeed = 0;
        nextStep = -1;
        tileSizeXY = (new byte[] {
            24, 24
        });
        dirtyFlags = 127;
        idle = true;
        autoPlay = false;
        statusWords = new int[3];
        dialogs = new Vector();
        random = new Random();
        loading = false;
        levelIndex = -1;
        textIndex = 0;
        charIndex = 0;
        lineIndex = 0;
        textShown = false;
        moveRange = 4;
        // Battle slot spacing derived from the screen: a 240-pixel-wide screen gives a horizontal
        // step of 48 and a 320-pixel-high one a row height of 45.
        cellWidth = GameCanvas2.screenWidth / 5;
        labelOffset = 20;
        rowHeight = GameCanvas2.screenHeight / 7;
        recordStoreName = "gamesd";
        shopOpen = false;
        canvas = gameCanvas;
        viewRect = new short[12];
        spawnTable = new short[2][];
        viewBounds = new short[4];
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        viewBounds[2] = GameCanvas2.screenWidth;
        viewBounds[3] = GameCanvas2.screenHeight;
        screenCenterX = 372;
        screenCenterY = viewBounds[3] / 2;
        turnBuffers = new byte[bufferCount][];
        units = new Vector();
        itemTargets = new Vector();
        activeList = new Vector();
        // stringTable keeps every line, so texts[8] is set to null a few steps later without
        // losing data.
        stringTable = GameCanvas2.splitText(canvas.texts[8], '\n');
        String info = canvas.texts[9];
        infoLines = canvas.wrapText(info, GameCanvas2.screenWidth - 20, true, 0, true);
        // These settings come from the first two characters of fixed lines, so each of those lines
        // must start with a two-digit number or parseInt throws, which the constructor does not
        // catch.
        canvas.baseOffset = (byte) Integer.parseInt(stringTable[75].substring(0, 2));
        canvas.stride = (byte) Integer.parseInt(stringTable[76].substring(0, 2));
        canvas.texts[8] = null;
        difficulty = (byte) Integer.parseInt(stringTable[86].substring(0, 2));
        goldDivisor = (byte) Integer.parseInt(stringTable[87].substring(0, 2));
        difficulty = 5;
        // 35 rows are allocated but the loop fills only the first 33, so rows 33 and 34, the
        // levels that paint and rollOrNext treat as the intro sequence, keep [0, 0].
        levelRanges = new byte[35][2];
        try
        {
            String lines[] = GameCanvas2.splitText(canvas.texts[12], '\n');
            // Characters 0 and 1 give the minimum and characters 3 to 5 the maximum, with
            // character 2 skipped; a line starting "15" whose characters 3 to 5 are "060" yields
            // [15, 60].
            for (int j = 0; j < 33; j++)
            {
                if (!lines[j].equals("0"))
                {
                    levelRanges[j][0] = (byte) Integer.parseInt(lines[j].substring(0, 2));
                    levelRanges[j][1] = (byte) Integer.parseInt(lines[j].substring(3, 6));
                }
            }

        }
        catch (Exception exception)
        {
        }
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Puts a unit into battle slot k: it sets the slot, sets stateBytes[13] to moveRange + k,
     * finds the sprite set whose id matches the unit's stateBytes[24], and spawns the unit on the
     * grid cell under its pixel position. If no id matches, sprite set 0 is used.
     */
    protected void placeUnit(Unit unit, int i, int j, int k)
    {
        unit.stats[13] = (short) k;
        unit.stateBytes[13] = (byte) (moveRange + k);
        unit.configure(j, i, 0, false);
        int l = 0;
        for (int i1 = 0; i1 < canvas.unitIds.length; i1++)
        {
            // Sprite ids sit in bits 4 to 9 of each unitIds word; for example, 419 (0x1A3) shifted
            // right by 4 and masked with 0x3f gives 26.
            if (unit.stateBytes[24] != (canvas.unitIds[i1] >> 4 & 0x3f))
            {
                continue;
            }
            l = i1;
            break;
        }

        setBattleSlot(unit, k);
        short grid[] = new short[2];
        screenToGrid(unit.stats[0], unit.stats[1], grid, true);
        unit.spawnAt(grid[0], grid[1], canvas.unitSpawnPos[l], canvas.unitIds[l], k + 1, j);
        unit.setAnimationFrame(0, 0, 0);
    }

    /**
     * For every module of every frame the unit references, this increments the counter picked by
     * the top byte of that module's moduleData word. counts must therefore be long enough for
     * every value found there, up to 256 entries. Bits 20 to 30 of a frameTable entry give the
     * module number, and it is doubled because moduleData holds two ints per module.
     */
    protected void countTeamSlots(Unit ll, short counts[])
    {
        int i = 0;
        for (int j = 0; j < ll.frames.length; j++)
        {
            for (int k = 0; k < ll.frames[j].length; k++)
            {
                for (int l = 0; l < canvas.frameTable[ll.frames[j][k]].length; l++)
                {
                    int i1 = (canvas.frameTable[ll.frames[j][k]][l] >> 20 & 0x7ff) << 1;
                    counts[canvas.moduleData[i1] >> 24 & 0xff]++;
                }

            }

        }

    }

    /**
     * Probes whether the box around point (i, j) is free. It returns the probing unit itself when
     * the box leaves the map or hits a blocked tile quadrant, another unit when bodies overlap,
     * and null when the way is clear. Bit 1 of checkMask enables the unit checks and bit 2 the
     * tile checks. A non-null other shrinks the box to the bare point.
     */
    Unit findTarget(int i, int j, int k, int l, Unit unit, boolean flag, Unit other, int checkMask)
    {
        short left;
        short top;
        short right;
        short bottom;
        if (other != null)
        {
            left = top = right = bottom = 0;
        }
        else
        {
            left = (short) unit.attackDelta[0];
            top = (short) unit.attackDelta[1];
            right = (short) unit.attackDelta[2];
            bottom = (short) unit.attackDelta[3];
        }
        short box[] = {
            (short) (i + left), (short) (j + top), (short) (i + right), (short) (j + bottom)
        };
        // Column and row of the tile that contains the probe point itself, not the box.
        int l1 = i / tileSizeXY[0];
        int i2 = j / tileSizeXY[1];
        // viewRect[10] and [11] give the map size in tiles, so this compares the box against the
        // map's pixel extent.
        if (box[0] < 0 || box[1] < 0 || box[2] > viewRect[10] * tileSizeXY[0] || box[3] > viewRect[11] * tileSizeXY[1])
        {
            return unit;
        }
        if ((checkMask & 1) != 0)
        {
            // Any unit other than the hero collides with the hero first. Other units are only
            // tested while the prober has no queued path and flag is set, and only units with
            // wasInside and frames count.
            if (unit != hero && hero.overlapsRect(box))
            {
                return hero;
            }
            if (unit != hero && unit.pathQueue.size() == 0)
            {
                for (int j2 = 0; j2 < units.size(); j2++)
                {
                    Unit candidate = (Unit) units.elementAt(j2);
                    if (candidate.wasInside && candidate != hero && candidate != unit && flag && candidate.overlapsRect(box) && candidate.frames != null)
                    {
                        return candidate;
                    }
                }

            }
            // When the hero bumps a unit, selecting and facedScript are set from that unit's
            // stateBytes[8] whenever flag is off or the unit has frames. A frame-less unit blocks
            // only when the hero's stateBytes[10] is 2 or more or its updateAi(4, 0) returns true;
            // otherwise the scan continues.
            if (unit == hero)
            {
                for (int k2 = 0; k2 < units.size(); k2++)
                {
                    Unit candidate = (Unit) units.elementAt(k2);
                    if (candidate.wasInside && candidate != hero && candidate.overlapsRect(box))
                    {
                        if (!flag || candidate.frames != null)
                        {
                            selecting = true;
                            facedScript = candidate.stateBytes[8];
                            return candidate;
                        }
                        if (unit.stateBytes[10] >= 2)
                        {
                            return candidate;
                        }
                        if (candidate.updateAi(4, 0))
                        {
                            return candidate;
                        }
                    }
                }

            }
        }
        if ((checkMask & 2) != 0)
        {
            // Chooses the 2 by 2 block of tiles nearest the point. With 24-pixel tiles, x = 30
            // lies left of the centre of tile 1 (36), so columns 0 and 1 are checked from x 0; x =
            // 40 lies right of it, so columns 1 and 2 are checked from x 24.
            byte halfWidth = (byte) (tileSizeXY[0] >> 1);
            byte halfHeight = (byte) (tileSizeXY[1] >> 1);
            int j1 = i - ((l1 * tileSizeXY[0]) + halfWidth);
            int l2 = j - ((i2 * tileSizeXY[1]) + halfHeight);
            int j3 = -1;
            int k3 = -1;
            int l3 = (l1 - 1) * tileSizeXY[0];
            int i4 = (i2 - 1) * tileSizeXY[1];
            if (j1 > 0)
            {
                j3++;
                l3 += tileSizeXY[0];
            }
            if (l2 > 0)
            {
                k3++;
                i4 += tileSizeXY[1];
            }
            // Quadrant origins in the order top-left, top-right, bottom-right, bottom-left,
            // matching flag bits 0 to 3.
            byte corners[][] = {
                {
                    0, 0
                }, {
                    halfWidth, 0
                }, {
                    halfWidth, halfHeight
                }, {
                    0, halfHeight
                }
            };
            for (int k4 = 0; k4 < 2; k4++)
            {
                for (int i5 = 0; i5 < 2; i5++)
                {
                    int j5 = (l1 + j3) + i5;
                    // Neighbours outside the map are skipped here, since the edge test above
                    // already rejects boxes that leave the map.
                    if (j5 < 0 || j5 >= viewRect[10])
                    {
                        continue;
                    }
                    int i3 = (i2 + k3) + k4;
                    if (i3 < 0 || i3 >= viewRect[11])
                    {
                        continue;
                    }
                    short cell[] = {
                        (short) (l3 + (i5 * tileSizeXY[0])), (short) i4, 0, 0
                    };
                    cell[2] = (short) (cell[0] + tileSizeXY[0]);
                    cell[3] = (short) (cell[1] + tileSizeXY[1]);
                    if (GameCanvas2.overlaps(box, cell))
                    {
                        // Tile number from the packed map word, doubled so that index j4-1 picks
                        // the flag entry. Tile number 0 gives j4 0 and counts as solid.
                        int j4 = (mapTiles[i3][j5] >> viewParams[1] & tileMasks[0]) << 1;
                        if (j4 < 2)
                        {
                            return unit;
                        }
                        if ((tileFlags[j4 - 1] & 0xf) == 15)
                        {
                            return unit;
                        }
                        if ((tileFlags[j4 - 1] & 0xf) != 0)
                        {
                            // Each set low bit marks one solid quadrant. Its rectangle is shrunk
                            // by 2 pixels on every side, so with 24-pixel tiles a 12 by 12
                            // quadrant tests as an 8 by 8 square starting 2 pixels in.
                            for (int k5 = 0; k5 < 4; k5++)
                            {
                                if ((tileFlags[j4 - 1] >> k5 & 1) == 0)
                                {
                                    continue;
                                }
                                short corner[] = {
                                    (short) ((l3 + (i5 * tileSizeXY[0]) + corners[k5][0]) + 2), (short) (i4 + corners[k5][1] + 2), 0, 0
                                };
                                corner[2] = (short) ((corner[0] + halfWidth) - 4);
                                corner[3] = (short) ((corner[1] + halfHeight) - 4);
                                if (GameCanvas2.overlaps(box, corner))
                                {
                                    // When a unit whose stateBytes[13] is 1 hits a quadrant and no
                                    // other unit is given, the tile turns the hero: an even facing
                                    // adds the first biased offset, an odd facing the second. A
                                    // facing of 0 with offset -1 gives -1 % 4 = -1, which is then
                                    // set to 3.
                                    if (unit.stateBytes[13] == 1 && other == null)
                                    {
                                        int l4 = ((tileFlags[j4 - 1] >> 4 & 0x3f) - 31);
                                        int i6 = ((tileFlags[j4 - 1] >> 10 & 0x3f) - 31);
                                        if (l4 != 0 || i6 != 0)
                                        {
                                            if (unit.stateBytes[9] % 2 == 0)
                                            {
                                                hero.targetDirection = (byte) ((unit.stateBytes[9] + l4) % 4);
                                            }
                                            else
                                            {
                                                hero.targetDirection = (byte) ((unit.stateBytes[9] + i6) % 4);
                                            }
                                            if (hero.targetDirection < 0)
                                            {
                                                hero.targetDirection = 3;
                                            }
                                        }
                                    }
                                    return unit;
                                }
                            }

                        }
                    }
                }

                // The row origin moves down one tile after both columns of a row are checked,
                // while the column origin stays at l3 and is offset by i5.
                i4 += tileSizeXY[1];
            }

        }
        return null;
    }

    /**
     * Moves point (i, j) k steps in direction l through the projection coefficients and divides by
     * the tile height in viewParams[11]. The result is written into the shared viewRect[0..1] and
     * that array is returned, so callers must read it before the next conversion.
     */
    short[] offsetPoint(int i, int j, int k, int l)
    {
        int i1 = k * directionDeltas[l][0];
        int j1 = k * directionDeltas[l][1];
        int k1 = ((i1 * viewParams[6]) / viewParams[11]) + ((j1 * viewParams[9]) / viewParams[11]);
        int l1 = ((j1 * viewParams[8]) / viewParams[11]) + ((-i1 * viewParams[7]) / viewParams[11]);
        viewRect[0] = (short) (i + k1);
        viewRect[1] = (short) (j + l1);
        return viewRect;
    }

    /**
     * Converts grid column i and row j to the pixel centre of that cell. The y term counts columns
     * from the right edge, (viewRect[10] - i - 1). With coefficients 6 and 8 set to 24, 7 and 9
     * set to 0 and 24-pixel tiles, cell (2, 3) maps to (60, 84). A null point writes into
     * viewRect.
     */
    short[] gridToScreen(int i, int j, short point[])
    {
        if (point == null)
        {
            point = viewRect;
        }
        // When viewParams[0] is 5, half a tile width is added here on top of the half-tile
        // centring added for every layout below.
        point[0] = (short) ((viewParams[6] * i) + (viewParams[9] * j));
        point[1] = (short) ((viewParams[8] * j) + (viewParams[7] * ((viewRect[10] - i) - 1)));
        if (viewParams[0] == 5)
        {
            if (j % 2 == 0)
            {
            }
            point[0] += viewParams[10] >> 1;
        }
        point[0] += viewParams[10] >> 1;
        point[1] += viewParams[11] >> 1;
        return point;
    }

    /**
     * Inverts gridToScreen by solving the two projection equations with integer division, which
     * truncates toward zero. With the example coefficients, (60, 84) gives row 2016/576 = 3 and
     * column 1440/576 = 2. With flag set, negative results become -1; with flag clear, the
     * numerators are scaled by the tile size and no -1 is substituted.
     */
    short[] screenToGrid(int i, int j, short point[], boolean flag)
    {
        if (point == null)
        {
            point = viewRect;
        }
        int k = (viewParams[7] * i) + (viewParams[6] * j) - ((viewRect[10] * viewParams[7]) * viewParams[6]);
        if (!flag)
        {
            k *= tileSizeXY[1];
        }
        if (k < 0 && flag)
        {
            point[1] = -1;
        }
        else
        {
            point[1] = (short) (k / ((viewParams[7] * viewParams[9]) + (viewParams[6] * viewParams[8])));
        }
        if (viewParams[0] == 5)
        {
            if (point[1] % 2 == 0)
            {
            }
            // Removes the extra half-tile shift that gridToScreen adds for layout 5 before solving
            // for the column.
            i -= viewParams[10] >> 1;
        }
        int l = ((viewParams[8] * i) - (viewParams[9] * j)) + (viewParams[9] * viewParams[7] * viewRect[10]);
        if (!flag)
        {
            l *= tileSizeXY[0];
        }
        if (l < 0 && flag)
        {
            point[0] = -1;
        }
        else
        {
            point[0] = (short) (l / (viewParams[6] * viewParams[8] + viewParams[9] * viewParams[7]));
        }
        return point;
    }

    /**
     * Scrolls so that (i, j), in grid cells when flag is set and pixels otherwise, lands at the
     * viewport centre, clamped so no map edge shows. The x clamp applies only when gameState is
     * below 2. It returns false and does nothing more when the offset is unchanged and force is
     * false; otherwise it recomputes the visible tile range and sets dirty bit 1.
     */
    boolean centerView(int i, int j, boolean flag, boolean force)
    {
        if (flag)
        {
            gridToScreen(i, j, viewRect);
            i = viewRect[0];
            j = viewRect[1];
        }
        short oldX = viewRect[6];
        short oldY = viewRect[7];
        // With a viewport 0 to 240 and a 480-pixel map, x = 50 gives 70, clamped to 0; x = 400
        // gives -280, clamped to 240 - 480 = -240 so the right edge stays on screen.
        viewRect[6] = (short) (((viewBounds[2] + viewBounds[0]) >> 1) - i);
        if (gameState < 2)
        {
            if (viewRect[6] > viewBounds[0])
            {
                viewRect[6] = viewBounds[0];
            }
            if (viewBounds[2] - viewRect[6] > viewRect[8])
            {
                viewRect[6] = (short) (viewBounds[2] - viewRect[8]);
            }
        }
        viewRect[7] = (short) (((viewBounds[3] + viewBounds[1]) >> 1) - j);
        if (viewRect[7] > viewBounds[1])
        {
            viewRect[7] = viewBounds[1];
        }
        if (viewBounds[3] - viewRect[7] > viewRect[9])
        {
            viewRect[7] = (short) (viewBounds[3] - viewRect[9]);
        }
        if (!force && oldX == viewRect[6] && oldY == viewRect[7])
        {
            return false;
        }
        if (viewParams[0] < 2)
        {
            // The start index rounds down and the end index rounds up: an offset of -240 with
            // 24-pixel tiles gives columns 10 up to 20. Both are then limited to the map size.
            viewRect[2] = (short) ((viewBounds[0] - viewRect[6]) / viewParams[10]);
            viewRect[4] = (short) ((((viewBounds[2] - viewRect[6]) + viewParams[10]) - 1) / viewParams[10]);
            viewRect[3] = (short) ((viewBounds[1] - viewRect[7]) / viewParams[11]);
            viewRect[5] = (short) ((((viewBounds[3] - viewRect[7]) + viewParams[11]) - 1) / viewParams[11]);
            if (viewRect[2] < 0)
            {
                viewRect[2] = 0;
            }
            if (viewRect[3] < 0)
            {
                viewRect[3] = 0;
            }
            if (viewRect[5] > viewRect[11])
            {
                viewRect[5] = viewRect[11];
            }
            if (viewRect[4] > viewRect[10])
            {
                viewRect[4] = viewRect[10];
            }
        }
        else
        {
            // Other layouts always treat the whole map as visible.
            viewRect[3] = 0;
            viewRect[2] = 0;
            viewRect[4] = viewRect[10];
            viewRect[5] = viewRect[11];
        }
        dirtyFlags |= 1;
        return true;
    }

    /**
     * Inserts the unit into activeList in ascending getPriority order, but only if it lies inside
     * viewBounds and has frames; otherwise it returns false. Units with the same priority as the
     * first element go in front of it, and units at or above the last priority go at the end.
     */
    public boolean insertUnitSorted(Unit ll)
    {
        if (!ll.isInArea(viewBounds) || ll.frames == null)
        {
            return false;
        }
        if (activeList.size() == 0)
        {
            activeList.addElement(ll);
        }
        else
        {
            int i = ll.getPriority(viewParams[0]);
            int j = 0;
            int l = activeList.size() - 1;
            int k = (j + l) / 2;
            if (i <= ((Unit) activeList.elementAt(j)).getPriority(viewParams[0]))
            {
                activeList.insertElementAt(ll, j);
            }
            else if (i < ((Unit) activeList.elementAt(l)).getPriority(viewParams[0]))
            {
                // binary search for the insertion point
                while (l - j > 1)
                {
                    int j1 = ((Unit) activeList.elementAt(k)).getPriority(viewParams[0]);
                    if (i == j1)
                    {
                        j = k;
                        break;
                    }
                    if (i > j1)
                    {
                        j = k;
                    }
                    else
                    {
                        l = k;
                    }
                    k = (j + l) / 2;
                }
                activeList.insertElementAt(ll, j + 1);
                return true;
            }
            else
            {
                activeList.insertElementAt(ll, l + 1);
            }
        }
        return true;
    }

    /**
     * Applies the same visibility filter as insertUnitSorted but keeps call order; inserting at
     * size() is the same as appending.
     */
    public boolean appendUnit(Unit ll)
    {
        if (!ll.isInArea(viewBounds) || ll.frames == null)
        {
            return false;
        }
        int i = activeList.size() - 1;
        if (activeList.size() == 0)
        {
            activeList.addElement(ll);
        }
        else
        {
            activeList.insertElementAt(ll, i + 1);
        }
        return true;
    }

    /**
     * Scans from the end for the last unit whose y is not above this unit's y plus bounce and
     * inserts after it, or at the front if none qualifies. Units with ys [10, 30] take a new unit
     * with y 20 between them, and equal ys keep insertion order.
     */
    public boolean insertUnitByRow(Unit ll)
    {
        if (!ll.isInArea(viewBounds) || ll.frames == null)
        {
            return false;
        }
        int i = ll.stats[1] + ll.bounce;
        boolean flag = false;
        int j = 0;
        boolean inserted = false;
        for (int i1 = activeList.size() - 1; i1 >= 0; i1--)
        {
            if (i < ((Unit) activeList.elementAt(i1)).stats[1])
            {
                continue;
            }
            activeList.insertElementAt(ll, i1 + 1);
            inserted = true;
            break;
        }

        if (!inserted)
        {
            activeList.insertElementAt(ll, 0);
        }
        return true;
    }

    /**
     * Hands (i, j) to each unit's updateAi in list order and stops at the first unit that returns
     * true; units without frames never receive it.
     */
    public void selectUnitAt(int i, int j)
    {
        for (int k = 0; k < units.size(); k++)
        {
            if (((Unit) units.elementAt(k)).frames != null && ((Unit) units.elementAt(k)).updateAi(i, j))
            {
                return;
            }
        }

    }

    /**
     * focusUnit must be set before this runs; updateAi(-1, 0) is called only when stateBytes[7] is
     * not -1.
     */
    public void resetFocus()
    {
        if (focusUnit.stateBytes[7] != -1)
        {
            focusUnit.updateAi(-1, 0);
        }
    }

    /**
     * Finds the first entry of spawnTable[1] whose sprite id equals l, falling back to entry 0,
     * and respawns focusUnit at grid (i, j) with that sprite set, then sets animation frame k.
     */
    protected void layoutGrid2(int i, int j, int k, int l, int i1, Unit ll)
    {
        int j1 = 0;
        for (int k1 = 0; k1 < spawnTable[1].length; k1++)
        {
            short spriteIndex = spawnTable[1][k1];
            if ((canvas.unitIds[spriteIndex] >> 4 & 0x3f) != l)
            {
                continue;
            }
            j1 = k1;
            break;
        }

        short frames[][] = null;
        short spriteIndex = spawnTable[1][j1];
        frames = canvas.unitSpawnPos[spriteIndex];
        int l1 = canvas.unitIds[spriteIndex];
        focusUnit.spawnAt(i, j, frames, l1, 0, 0);
        focusUnit.setAnimationFrame(0, k, 0);
    }

    /**
     * Runs one tick and returns true only when idle is already set on entry; every other path
     * returns false. The state comes from byte 0 of statusWords[1], and only some paths reach the
     * repaint block at the end.
     */
    boolean rollOrNext(int i)
    {
        if (idle)
        {
            return true;
        }

        statusWords[0]++;
        int state = statusField(0, 0, false);
        // A stage load requested through loading is finished on the first tick after it was set,
        // before any state is processed.
        if (loading)
        {
            canvas.loadStage(1);
            loading = false;
            canvas.clearSelection();
        }
        switch (state)
        {
            // States 1, 2 and 3 share a fall-through chain: 2 runs event script 0 and the work of
            // state 1, 1 runs event script 1 and marks both dirty bits, and all three end by
            // setting the state to 12 for the next tick.
            case 2:
                script.runEventScript(0, true);
                selectUnitAt(0, 0);
                // fall through

            case 1:
                script.runEventScript(1, true);
                selectUnitAt(1, 0);
                dirtyFlags |= 3;
                // fall through

            case 3:
                statusField(0, 12, true);
                break;

            // State 4 is normal play. If the hero's updateAi returns true, the tick ends without
            // repainting; otherwise the party, other units, the effect sprite, encounter timing
            // and the camera are advanced.
            case 4:
                if (overlay != null && overlay.curtainHeight == 0 && gameState < 2)
                {
                    canvas.layoutMode = 4;
                }
                if (!hero.updateAi(-1, i))
                {
                    setHeroActive2((byte) -1, i);
                    selectUnitAt(-1, i);
                    // updateAi calls may set idle, in which case the tick stops before cutscenes
                    // and repainting.
                    if (idle)
                    {
                        return false;
                    }
                    if (cutscenePending)
                    {
                        playCutscene();
                        cutscenePending = false;
                    }
                    // The effect sprite ends once it is not attacking and shows the last frame of
                    // its current animation.
                    if (gameState == 2 && previewUnit.alive)
                    {
                        previewUnit.updateAi(-1, i);
                        if (!previewUnit.attacking && previewUnit.stateBytes[6] == previewUnit.frames[previewUnit.stateBytes[7]].length - 1)
                        {
                            previewUnit.alive = false;
                            animFrame = 500;
                        }
                    }
                    if (encounterDelay > 0)
                    {
                        encounterDelay--;
                        canvas.clearSelection();
                        if (encounterDelay <= 0)
                        {
                            stateBeforeBattle = gameState;
                            gameState = 2;
                            script.loadMap(0, screenCenterX, screenCenterY, 0);
                        }
                    }
                    // A positive nextStep becomes phaseCounter one tick later. When phaseCounter
                    // reaches 4, 5 is queued, so the tick after that phaseCounter becomes 5.
                    if (nextStep > 0)
                    {
                        phaseCounter = nextStep;
                        nextStep = -1;
                    }
                    if (phaseCounter == 4)
                    {
                        nextStep = 5;
                    }
                    if (gameState == 2 && selectedUnit == -1)
                    {
                        selectedUnit = lastSelected;
                        if (selectedUnit > 2)
                        {
                            screenState = 0;
                        }
                    }
                    resetFocus();
                    if (!paintLocked)
                    {
                        overlay.followTarget(hero);
                    }
                    // Battle input reaches the first dialog only while no management screen type
                    // is active.
                    if (gameState == 2 && ManagementScreen.currentType == -1 && dialogs != null && dialogs.size() != 0)
                    {
                        ((ManagementScreen) dialogs.elementAt(0)).handleSelection(i, state);
                    }
                    break;
                }
                return false;

            case 5:
                return false;

            // States 6, 7 and 11 lazily open a ManagementScreen in modes 2, 4 and 1 respectively
            // and forward this tick's input to it.
            case 6:
                if (dialogs.size() == 0)
                {
                    ManagementScreen screen = new ManagementScreen(this);
                    screen.open(2);
                    dialogs.addElement(screen);
                }
                ((ManagementScreen) dialogs.elementAt(0)).handleSelection(i, state);
                break;

            case 7:
                if (dialogs.size() == 0)
                {
                    ManagementScreen screen = new ManagementScreen(this);
                    screen.open(4);
                    dialogs.addElement(screen);
                }
                ((ManagementScreen) dialogs.elementAt(0)).handleSelection(i, state);
                break;

            case 11:
                if (dialogs.size() == 0)
                {
                    ManagementScreen screen = new ManagementScreen(this);
                    screen.open(1);
                    dialogs.addElement(screen);
                }
                ((ManagementScreen) dialogs.elementAt(0)).handleSelection(i, state);
                break;

            // Outside levels 33 and 34, state 12 switches to state 4 and runs script table 1 once
            // with the current turn's bytes 1 and 0; a failing script is printed and ignored.
            case 12:
                if (levelIndex != 33 && levelIndex != 34)
                {
                    statusField(0, 4, true);
                    try
                    {
                        script.executeCommands(scriptTable[1], 12, getTurnByte(-1, 1, 0, false), getTurnByte(-1, 0, 0, false), messageTable[1], null);
                        break;
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                        break;
                    }
                }
                // Levels 33 and 34 play the sprite sequences of set spawnTable[0][0]: textIndex
                // selects the sequence and charIndex the frame. Script table 1 runs once at the
                // start, guarded by textShown.
                if (textIndex < canvas.unitSpawnPos[spawnTable[0][0]].length)
                {
                    if (textIndex == 0 && !textShown)
                    {
                        script.executeCommands(scriptTable[1], 12, getTurnByte(-1, 1, 0, false), getTurnByte(-1, 0, 0, false), messageTable[1], null);
                        textShown = true;
                    }
                    if (charIndex < canvas.unitSpawnPos[spawnTable[0][0]][textIndex].length - 1)
                    {
                        charIndex++;
                    }
                    else
                    if (textIndex < messageTable[0].length)
                    {
                        // At the last frame of a sequence, the lines of its message are shown one
                        // per tick. A single-line message is skipped and the next sequence starts
                        // at once.
                        String lines[] = GameCanvas2.splitText(messageTable[0][textIndex], '\n');
                        if (lines.length > 1 && lines != null && lineIndex < lines.length)
                        {
                            MessageDialog.getInstance(this).show(lines[lineIndex], null, 5);
                            lineIndex++;
                        }
                        else
                        {
                            lineIndex = 0;
                            textIndex++;
                            charIndex = 0;
                        }
                    }
                    else
                    {
                        textIndex++;
                        charIndex = 0;
                    }
                }
                // Continues each tick with a 100 ms pause until the sequences run out or pollKey
                // returns 35. The counters are then reset, script table 2 runs, and the tick ends
                // without the repaint below.
                if (textIndex < canvas.unitSpawnPos[spawnTable[0][0]].length && canvas.pollKey() != 35)
                {
                    dirtyFlags |= 1;
                    canvas.pause(100);
                    break;
                }
                textIndex = 0;
                charIndex = 0;
                lineIndex = 0;
                textShown = false;
                script.executeCommands(scriptTable[2], 12, getTurnByte(-1, 1, 0, false), getTurnByte(-1, 0, 0, false), messageTable[2], null);
                return false;

            default:
                break;
        }
        // A rebuild of the draw list picks the order by mode: on the map, the hero and every unit
        // are priority-sorted. In battle, a selectedUnit below 3 puts heroes first in slot order 3
        // to 5 and then units by row; otherwise units go first in list order and then heroes by
        // row.
        if (dirtyFlags != 0)
        {
            if ((dirtyFlags & 2) != 0)
            {
                activeList.removeAllElements();
                if (gameState < 2)
                {
                    insertUnitSorted(hero);
                    sortAllUnits();
                }
                else
                if (selectedUnit < 3)
                {
                    appendHeroesByPosition();
                    insertAllUnitsByRow();
                }
                else
                {
                    appendAllUnits();
                    insertHeroesByRow();
                }
            }
            canvas.refresh();
        }
        return false;
    }

    protected void sortAllUnits()
    {
        for (int i = 0; i < units.size(); i++)
        {
            insertUnitSorted((Unit) units.elementAt(i));
        }

    }

    protected void appendAllUnits()
    {
        for (int i = 0; i < units.size(); i++)
        {
            appendUnit((Unit) units.elementAt(i));
        }

    }

    protected void insertAllUnitsByRow()
    {
        for (int i = 0; i < units.size(); i++)
        {
            insertUnitByRow((Unit) units.elementAt(i));
        }

    }

    /**
     * Walks slots 3, 4 and 5 in order and appends the first alive hero in each slot, so heroes in
     * slots 0 to 2 are not added here.
     */
    protected void appendHeroesByPosition()
    {
        for (int i = 3; i < 6; i++)
        {
            for (int j = 0; j < heroes.length; j++)
            {
                if (heroes[j].alive && heroes[j].stats[13] == i)
                {
                    appendUnit(heroes[j]);
                    break;
                }
            }

        }

    }

    protected void insertHeroesByRow()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            if (heroes[i].alive)
            {
                insertUnitByRow(heroes[i]);
            }
        }

    }

    /**
     * In battle only, hands the action to each alive hero in turn until one reports that it
     * consumed it.
     */
    protected void setHeroActive2(byte action, int tick)
    {
        if (gameState < 2)
        {
            return;
        }
        for (int i = 0; i < heroes.length; i++)
        {
            if (heroes[i].alive && heroes[i].updateAi(action, tick))
            {
                return;
            }
        }

    }

    /**
     * True whenever free movement should pause: any state other than 4, battle, an open popup or
     * menu, a running transition, an active management screen, an input lock of 1, or an open
     * dialog. paintBattle hides the hint bar while this holds.
     */
    protected boolean isBusy()
    {
        int state = statusField(0, 0, false);
        return state != 4 || gameState == 2 || canvas.popupIndex > -1 || canvas.menuIndex > -1 || canvas.transitionTimer > 0 || ManagementScreen.currentType > -1 || canvas.inputLock == 1 || hasDialog;
    }

    /**
     * Resets the run: counters, achievement flags, turn buffers and status words are cleared, the
     * state is set to 12, a new script interpreter starts, and data tables are loaded only if
     * still empty. It then builds the hero and three party members, with only heroes[0] alive, and
     * runs event script 0. It always returns true.
     */
    boolean startNewGame()
    {
        eventCounts = null;
        eventCounts = new int[10];
        itemCounts = null;
        itemCounts = new byte[10];
        flags = null;
        flags = new byte[50];
        eventCounts[8]++;
        System.out.println((new StringBuilder()).append("AllCounter[8]:").append(eventCounts[8]).toString());
        canvas.playerName = "";
        gameState = 0;
        levelIndex = -1;
        messageIndex = 0;
        for (int i = 0; i < turnBuffers.length; i++)
        {
            turnBuffers[i] = null;
        }

        // The status words must be zeroed before the state is written, or the state 12 stored next
        // would be wiped.
        for (int j = 0; j < statusWords.length; j++)
        {
            statusWords[j] = 0;
        }

        idle = false;
        statusField(0, 12, true);
        // resetScript replaces script, so it has to run before the runEventScript call at the end.
        resetScript();
        if (canvas.unitTable.size() == 0)
        {
            canvas.loadVector(0, canvas.unitTable);
        }
        if (canvas.skillTable.size() == 0)
        {
            canvas.loadVector(1, canvas.skillTable);
        }
        if (canvas.equipTable.size() == 0)
        {
            canvas.loadVector(2, canvas.equipTable);
        }
        if (canvas.itemTable.size() == 0)
        {
            canvas.loadVector(4, canvas.itemTable);
        }
        if (canvas.achievementTable.size() == 0)
        {
            canvas.loadVector(5, canvas.achievementTable);
        }
        hero = null;
        heroes = null;
        hero = new UnitBuilder(this);
        heroes = new UnitBuilder[3];
        // Party member k gets rank k, mode k + 1 and a fresh configure; only member 0 starts
        // alive.
        for (int k = 0; k < heroes.length; k++)
        {
            heroes[k] = new UnitBuilder(this);
            heroes[k].rankIndex = (byte) k;
            heroes[k].changeMode(k + 1);
            if (k == 0)
            {
                heroes[k].alive = true;
            }
            heroes[k].configure(0, 0, 0, true);
        }

        hero.changeMode(1);
        hero.stateBytes[30] = 1;
        hero.stateBytes[22] = 8;
        hero.applyAction(1, 4, 5);
        hero.applyAction(6, 4, 5);
        // The effect sprite and the three empty enemy slots are recreated so nothing from an
        // earlier run survives.
        previewUnit = new Unit(this);
        previewUnit.initArrays(true);
        previewUnit.isSkillEffect = true;
        enemies = new Unit[3];
        script.runEventScript(0, false);
        return true;
    }

    /**
     * Uses the same sprite-id lookup as placeUnit, with set 0 as the fallback, and passes spriteId
     * as both trailing spawn arguments.
     */
    protected void placeHero(UnitBuilder lg, byte spriteId)
    {
        int i = 0;
        for (int j = 0; j < canvas.unitIds.length; j++)
        {
            if (spriteId != (canvas.unitIds[j] >> 4 & 0x3f))
            {
                continue;
            }
            i = j;
            break;
        }

        short frames[][] = null;
        int k = canvas.unitIds[i];
        frames = canvas.unitSpawnPos[i];
        short grid[] = new short[2];
        screenToGrid(lg.stats[0], lg.stats[1], grid, true);
        lg.spawnAt(grid[0], grid[1], frames, k, spriteId, spriteId);
    }

    /**
     * A new interpreter drops all running script state; text cursors and open dialogs are reset
     * with it so that state 12 starts clean.
     */
    void resetScript()
    {
        script = new ScriptInterpreter(this);
        textIndex = 0;
        lineIndex = 0;
        charIndex = 0;
        dialogs.removeAllElements();
        ManagementScreen.currentType = -1;
    }

    /**
     * Also clears paintLocked and hasDialog, so camera following and free movement resume after
     * dialogs close.
     */
    void clearDialogs()
    {
        if (dialogs != null)
        {
            dialogs.removeAllElements();
        }
        ManagementScreen.currentType = -1;
        paintLocked = false;
        hasDialog = false;
    }

    /**
     * After this overlay is null; paint checks for that before calling paintBattle.
     */
    boolean closeBattle()
    {
        canvas.ui.clearLists();
        overlay.clearBuffer();
        overlay = null;
        canvas.ui.releaseState(this);
        return true;
    }

    /**
     * Returns a value in [0, i) for positive i; for i of zero or below, the absolute random value
     * is returned without reduction.
     */
    protected int randomBelow(int i)
    {
        int j = Math.abs(random.nextInt());
        if (i > 0)
        {
            j %= i;
        }
        return j;
    }

    /**
     * Does nothing while loading. Levels 33 and 34 draw only the intro sequence. Otherwise the
     * battle layer is drawn when dirty bit 1 or 2 is set, then any management screen, and
     * dirtyFlags is cleared only when no management screen is active.
     */
    void paint(Graphics g)
    {
        if (loading)
        {
            return;
        }
        if (levelIndex == 33 || levelIndex == 34)
        {
            canvas.layoutMode = 43;
            if (textIndex < canvas.unitSpawnPos[spawnTable[0][0]].length)
            {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                if (textIndex >= 0)
                {
                    // Black bars cover everything but a 90-pixel band in the middle: a
                    // 320-pixel-high screen gets 115-pixel bars at the top and bottom.
                    int i = (GameCanvas2.screenHeight - 90) / 2;
                    canvas.drawSprite(g, canvas.unitSpawnPos[spawnTable[0][0]][textIndex], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, charIndex, -1, null);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas2.screenWidth, i);
                    g.fillRect(0, GameCanvas2.screenHeight - i, GameCanvas2.screenWidth, i);
                } else
                {
                    // A negative textIndex fills the screen white instead of drawing a frame.
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                }
            }
            return;
        }
        // Screens wider than 176 pixels redraw the battle layer even under a management screen;
        // narrower ones skip it while one is open.
        if (GameCanvas2.screenWidth > 176)
        {
            if ((dirtyFlags & 3) != 0 && overlay != null)
            {
                paintBattle(g);
            }
        } else
        if ((dirtyFlags & 3) != 0 && ManagementScreen.currentType == -1 && overlay != null)
        {
            paintBattle(g);
        }
        // Only types 2, 7 and 3 are painted. The return skips clearing dirtyFlags, so the layer
        // below keeps being redrawn while the screen is open.
        if (ManagementScreen.currentType != -1)
        {
            if (dialogs != null && dialogs.size() != 0)
            {
                switch (ManagementScreen.currentType)
                {
                case 2:
                    ((ManagementScreen)dialogs.elementAt(0)).paint(g, ManagementScreen.currentType);
                    break;

                case 7:
                    ((ManagementScreen)dialogs.elementAt(0)).paint(g, ManagementScreen.currentType);
                    break;

                case 3:
                    ((ManagementScreen)dialogs.elementAt(0)).paint(g, ManagementScreen.currentType);
                    break;

                default:
                    break;
                }
            }
            return;
        }
        // On level 0 with no menu open, a type-3 management screen is created on first paint and
        // drawn every frame after that.
        if (levelIndex == 0 && canvas.menuIndex == -1)
        {
            if (dialogs.size() == 0 && ManagementScreen.currentType == -1)
            {
                ManagementScreen screen = new ManagementScreen(this);
                screen.open(3);
                dialogs.addElement(screen);
            }
            if (dialogs != null && dialogs.size() != 0)
            {
                ((ManagementScreen)dialogs.elementAt(0)).paint(g, ManagementScreen.currentType);
            }
        }
        dirtyFlags = 0;
    }

    /**
     * Draws one battle or map frame in layers: shake, then blink or blackout, either of which ends
     * the frame early, then the background, units, particles, hint bar, flash and curtain.
     */
    void paintBattle(Graphics g)
    {
        overlay.applyShake(g);
        if (overlay.drawBlink(g))
        {
            return;
        }
        if (overlay.drawBlackout(g))
        {
            return;
        }
        if (gameState < 2)
        {
            overlay.render(g);
        } else
        {
            // The battle background is placed from screenCenterX minus half the screen width plus
            // the horizontal scroll.
            int i = screenCenterX - GameCanvas2.screenWidth / 2 + viewRect[6];
            int j = topBarHeight - 2;
            paintMapView(g, i, j);
        }
        overlay.drawEntities(g);
        overlay.drawParticles(g);
        if (!isBusy() && overlay.curtainHeight == 0)
        {
            canvas.drawSprite(g, canvas.hintBar, 0, GameCanvas2.screenHeight, 4, 0, null);
        }
        // flashTimer is decremented before it is tested, so the inverse translate by the shake
        // offsets happens only while frames of the flash remain.
        if (overlay.flashTimer > 0)
        {
            overlay.flashTimer--;
        }
        if (overlay.flashTimer > 0)
        {
            g.translate(-overlay.shakeOffsetX, -overlay.shakeOffsetY);
        }
        if (overlay.drawFlash(g))
        {
        }
        overlay.drawCurtain(g);
    }

    protected void paintMapView(Graphics g, int i, int k)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        canvas.drawSprite(g, canvas.backgroundAnim, i, k, 0, -1, null);
    }

    /**
     * Reads or writes one byte of a turn buffer; a negative turn means the turn stored in byte 2
     * of statusWords[1]. A missing buffer or an index out of range returns 7, and a write returns
     * 0.
     */
    byte getTurnByte(int turn, int index, int value, boolean write)
    {
        if (turn < 0)
        {
            turn = statusField(2, 0, false);
        }
        byte buffer[] = turnBuffers[turn];
        if (buffer == null)
        {
            return 7;
        }
        if (index < 0 || index >= buffer.length)
        {
            return 7;
        }
        if (buffer == null)
        {
            return (byte)0;
        }
        if (write)
        {
            buffer[index] = (byte)value;
            return (byte)0;
        } else
        {
            return buffer[index];
        }
    }

    /**
     * Field indices 0 to 3 are bytes of statusWords[1]. Index 4 and up select 16-bit halves of
     * statusWords[2]; because Java masks int shift distances to 5 bits, index 4 shifts by 64 mod
     * 32 = 0 (low half) and index 5 by 80 mod 32 = 16 (high half).
     */
    int statusField(int index, int value, boolean write)
    {
        int result = 0;
        if (write)
        {
            if (index < 4)
            {
                int shift = index * 8;
                statusWords[1] &= ~(255 << shift);
                // value is ORed in unmasked, so callers must pass values that fit the field.
                // Writing 0x2A to field 1 clears bits 8 to 15 and sets them to 0x2A.
                statusWords[1] |= value << shift;
            } else
            {
                int shift = index * 16;
                statusWords[2] &= ~(65535 << shift);
                statusWords[2] |= value << shift;
            }
        } else
        if (index < 4)
        {
            // The mask after the shift also removes the sign bits that the arithmetic shift copies
            // in for field 3.
            result = statusWords[1] >> index * 8 & 0xff;
        } else
        {
            result = statusWords[2] >> index * 16 & 0xffff;
        }
        return result;
    }

    /**
     * With fromInventory, returns entry[2] of the first hero.queue entry whose first byte is i, or
     * 0 if none matches, plus one when countEquipped is set and i fills any of the four equip
     * bytes stateBytes[14] to [17]. Otherwise it returns hero.counts[i][2].
     */
    byte getHeroValue(int i, boolean fromInventory, boolean countEquipped)
    {
        byte value = 0;
        if (fromInventory)
        {
            for (int j1 = 0; j1 < hero.queue.size(); j1++)
            {
                byte entry[] = (byte[])hero.queue.elementAt(j1);
                if (i == entry[0])
                {
                    value = entry[2];
                    break;
                }
            }

            if (countEquipped)
            {
                for (int k1 = 0; k1 < 4; k1++)
                {
                    if (i == hero.stateBytes[14 + k1])
                    {
                        return (byte)(value + 1);
                    }
                }

                return value;
            }
            return value;
        }
        value = hero.counts[i][2];
        return value;
    }

    protected void setBattleSlot(Unit ll, int i)
    {
        ll.stats[13] = (short) i;
    }

    /**
     * Builds the six battle slots around the map's horizontal centre plus 8. Side 0 puts slot 1 at
     * the centre minus cellWidth and slots 0 and 2 another labelOffset to the left; side 1 mirrors
     * this. Slot 0 or 3 sits 80% of rowHeight above the row and slot 2 or 5 one rowHeight below
     * it.
     */
    protected void layoutBattleSlots(byte offsetY, byte slot)
    {
        int i = mapTiles[0].length * tileSizeXY[0] / 2 + 8;
        int row = offsetY + mapTiles.length * tileSizeXY[0] / 2 - 5;
        unitSpawnPos = null;
        unitSpawnPos = new short[6][2];
        int l = cellWidth;
        int i1 = labelOffset;
        int k1 = 0;
        for (int j1 = 0; j1 < 2; j1++)
        {
            // With a 20-column map of 24-pixel tiles, the centre is 248; cellWidth 48 and
            // labelOffset 20 give x = 200 for slot 1 and 180 for slots 0 and 2, and x = 296 for
            // slot 4 and 316 for slots 3 and 5.
            if (j1 == 1)
            {
                k1 = 3;
                l = -cellWidth;
                i1 = -labelOffset;
            }
            unitSpawnPos[1 + k1][0] = (short)(i - l);
            unitSpawnPos[1 + k1][1] = (short)row;
            unitSpawnPos[0 + k1][0] = (short)(unitSpawnPos[1 + k1][0] - i1);
            unitSpawnPos[0 + k1][1] = (short)(row - (rowHeight * 8) / 10);
            unitSpawnPos[2 + k1][0] = (short)(unitSpawnPos[1 + k1][0] - i1);
            unitSpawnPos[2 + k1][1] = (short)(row + rowHeight);
        }

    }

    /**
     * Changes HP (stats[3]) and MP (stats[4]) by l percent of their maxima (stats[5], stats[6]); k
     * == 1 turns the change negative. i == 2 targets only the first alive hero whose
     * stateBytes[20] equals j, and any other i targets all alive heroes.
     */
    protected void applyHealing(int i, int j, int k, int l)
    {
        if (k == 1)
        {
            l = -l;
        }
        if (i == 2)
        {
            int j1 = 0;
            while (j1 < heroes.length)
            {
                if (!heroes[j1].alive)
                {
                    j1++;
                    continue;
                }
                if (heroes[j1].stateBytes[20] == j)
                {
                    // Results are capped at the maximum and floored at 1, so this never kills: 30%
                    // of a 200 max adds 60, and with k == 1 a hero at 50 HP drops to -10 and is
                    // set to 1.
                    int k1 = (l * heroes[j1].stats[5]) / 100;
                    int l1 = (l * heroes[j1].stats[6]) / 100;
                    heroes[j1].stats[3] += k1;
                    heroes[j1].stats[4] += l1;
                    if (heroes[j1].stats[3] > heroes[j1].stats[5])
                    {
                        heroes[j1].stats[3] = heroes[j1].stats[5];
                    } else
                    if (heroes[j1].stats[3] <= 0)
                    {
                        heroes[j1].stats[3] = 1;
                    }
                    if (heroes[j1].stats[4] > heroes[j1].stats[6])
                    {
                        heroes[j1].stats[4] = heroes[j1].stats[6];
                    } else
                    if (heroes[j1].stats[4] <= 0)
                    {
                        heroes[j1].stats[4] = 1;
                    }
                    return;
                }
                j1++;
            }
        } else
        {
            for (int i1 = 0; i1 < heroes.length; i1++)
            {
                if (heroes[i1].alive)
                {
                    int i2 = (l * heroes[i1].stats[5]) / 100;
                    int j2 = (l * heroes[i1].stats[6]) / 100;
                    heroes[i1].stats[3] += i2;
                    heroes[i1].stats[4] += j2;
                    if (heroes[i1].stats[3] > heroes[i1].stats[5])
                    {
                        heroes[i1].stats[3] = heroes[i1].stats[5];
                    } else
                    if (heroes[i1].stats[3] <= 0)
                    {
                        heroes[i1].stats[3] = 1;
                    }
                    if (heroes[i1].stats[4] > heroes[i1].stats[6])
                    {
                        heroes[i1].stats[4] = heroes[i1].stats[6];
                    } else
                    if (heroes[i1].stats[4] <= 0)
                    {
                        heroes[i1].stats[4] = 1;
                    }
                }
            }

        }
    }

    /**
     * Sets alive for the first hero whose stateBytes[20] equals i, with state 0 meaning alive. A
     * positive level repeatedly fills the experience counter and reconfigures until stateBytes[5]
     * reaches level, so each configure call must raise that byte for the loop to end.
     */
    protected void setHeroActive(int i, int state, int level)
    {
        for (int j = 0; j < heroes.length; j++)
        {
            if (heroes[j].stateBytes[20] != i)
            {
                continue;
            }
            if (state == 0)
            {
                heroes[j].alive = true;
            } else
            {
                heroes[j].alive = false;
            }
            if (level > 0)
            {
                while (heroes[j].stateBytes[5] < level)
                {
                    heroes[j].expCounters[0] = heroes[j].expCounters[1];
                    heroes[j].configure(0, 0, 0, true);
                }
            }
            return;
        }

    }

    /**
     * Adds skill j to the first alive hero whose stateBytes[20] equals i; dead or unmatched heroes
     * are skipped.
     */
    protected void teachSkill(int i, int j)
    {
        for (int k = 0; k < heroes.length; k++)
        {
            if (!heroes[k].alive || heroes[k].stateBytes[20] != i)
            {
                continue;
            }
            heroes[k].addSkill((byte)j, (byte)0);
            return;
        }

    }

    /**
     * Only gameState 1 rolls. The current level's range is used when its minimum is positive, else
     * rollRange, so by default encounters come after 50 to 90 steps. The bounds must stay within
     * byte range because the result is cast to byte.
     */
    protected void rollEncounterSteps()
    {
        if (gameState == 1)
        {
            if (levelRanges[levelIndex][0] > 0)
            {
                encounterSteps = (byte)randomRange(levelRanges[levelIndex][0], levelRanges[levelIndex][1]);
            } else
            {
                encounterSteps = (byte)randomRange(rollRange[0], rollRange[1]);
            }
        }
    }

    /**
     * Snaps every alive hero and every present enemy to the pixel position of the battle slot
     * stored in its stats[13].
     */
    public void syncUnitPositions()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            if (heroes[i].alive)
            {
                heroes[i].stats[0] = unitSpawnPos[heroes[i].stats[13]][0];
                heroes[i].stats[1] = unitSpawnPos[heroes[i].stats[13]][1];
            }
        }

        for (int j = 0; j < enemies.length; j++)
        {
            if (enemies[j] != null)
            {
                enemies[j].stats[0] = unitSpawnPos[enemies[j].stats[13]][0];
                enemies[j].stats[1] = unitSpawnPos[enemies[j].stats[13]][1];
            }
        }

    }

    /**
     * Applies an item whose kind, effect, amount, duration and name come from itemTable columns 2,
     * 3, 4, 5 and 0. Player use changes heroes[target] by kind; in battle, restores are capped by
     * the maximum, while outside battle the amount is only recorded in heroStats. Enemy use heals
     * or clears status. A player item is consumed with applyAction(itemId, 4, -1) unless its
     * effect is 11.
     */
    public void useItem(byte itemId, byte target, boolean fromPlayer, byte user)
    {
        int allHeroes = 0;
        int kind = canvas.lookup(canvas.itemTable, itemId, 2, 0, null, false);
        int effect = canvas.lookup(canvas.itemTable, itemId, 3, 0, null, false);
        int amount = canvas.lookup(canvas.itemTable, itemId, 4, 0, null, false);
        int duration = canvas.lookup(canvas.itemTable, itemId, 5, 0, null, false);
        String name[] = {
            ""
        };
        canvas.lookup(canvas.itemTable, itemId, 0, 0, name, false);
        if (gameState == 2 && fromPlayer)
        {
            ((ManagementScreen)dialogs.elementAt(0)).message = (new StringBuilder()).append(stringTable[145]).append(refMark).append(2).append(name[0]).append(boldMark).toString();
        }
        if (fromPlayer)
        {
            switch (kind)
            {
            case 0:
                // Effects below 10 do nothing to a dead target; effect 10 works only in battle on
                // a hero at exactly 0 HP, refilling HP and MP and resetting the action.
                if (effect < 10 && heroes[target].isDead())
                {
                    break;
                }
                switch (effect)
                {
                case 0:
                    if (gameState == 2)
                    {
                        heroes[target].stats[3] += amount;
                        if (heroes[target].stats[3] > heroes[target].stats[5])
                        {
                            heroes[target].stats[3] = heroes[target].stats[5];
                        }
                    } else
                    {
                        heroStats[target][0] = amount;
                    }
                    break;

                case 1:
                    if (gameState == 2)
                    {
                        heroes[target].stats[4] += amount;
                        if (heroes[target].stats[4] > heroes[target].stats[6])
                        {
                            heroes[target].stats[4] = heroes[target].stats[6];
                        }
                    } else
                    {
                        heroStats[target][1] = amount;
                    }
                    break;

                case 2:
                    if (gameState == 2)
                    {
                        heroes[target].stats[3] += amount;
                        if (heroes[target].stats[3] > heroes[target].stats[5])
                        {
                            heroes[target].stats[3] = heroes[target].stats[5];
                        }
                        heroes[target].stats[4] += amount;
                        if (heroes[target].stats[4] > heroes[target].stats[6])
                        {
                            heroes[target].stats[4] = heroes[target].stats[6];
                        }
                    } else
                    {
                        heroStats[target][0] = amount;
                        heroStats[target][1] = amount;
                    }
                    break;

                case 10:
                    if (gameState == 2)
                    {
                        if (heroes[target].stats[3] == 0)
                        {
                            heroes[target].stats[3] = heroes[target].stats[5];
                            heroes[target].stats[4] = heroes[target].stats[6];
                            heroes[target].setAction(0, 0, 0);
                        }
                    } else
                    {
                        heroStats[target][0] = heroes[target].stats[5];
                        heroStats[target][1] = heroes[target].stats[6];
                    }
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                    // Effects 3 to 6 store status 1 to 4 in stateBytes[53], with duration and
                    // strength in bytes 54 and 55, and count the use in eventCounts[9].
                    heroes[target].stateBytes[53] = (byte)(effect - 2);
                    heroes[target].stateBytes[54] = (byte)duration;
                    heroes[target].stateBytes[55] = (byte)amount;
                    heroes[target].stateBytes[46] = 7;
                    eventCounts[9]++;
                    break;

                case 7:
                    // Effects 7 and 8 clear only a matching status 7 or 8, while effect 9 clears
                    // any status.
                    if (heroes[target].stateBytes[53] == 7)
                    {
                        heroes[target].stateBytes[53] = 0;
                        heroes[target].stateBytes[54] = 0;
                        heroes[target].stateBytes[55] = 0;
                        heroes[target].setAction(0, 0, 0);
                    }
                    break;

                case 8:
                    if (heroes[target].stateBytes[53] == 8)
                    {
                        heroes[target].stateBytes[53] = 0;
                        heroes[target].stateBytes[54] = 0;
                        heroes[target].stateBytes[55] = 0;
                        heroes[target].setAction(0, 0, 0);
                    }
                    break;

                case 9:
                    heroes[target].stateBytes[53] = 0;
                    heroes[target].stateBytes[54] = 0;
                    heroes[target].stateBytes[55] = 0;
                    heroes[target].setAction(0, 0, 0);
                    break;

                case 11:
                    // random reward draw
                    int rewards[][] = new int[8][3];
                    if (MessageDialog.getInstance(this).showConfirm(stringTable[77], 2))
                    {
                        // The draw picks tier 4 for rolls 1 to 50, tier 3 for 51 to 75, tier 2 for
                        // 76 to 90, tier 1 for 91 to 98 and tier 0 for 99 or 100: chances of 50,
                        // 25, 15, 8 and 2 percent.
                        int roll = randomRange(1, 100);
                        int tier;
                        if (roll <= 50)
                        {
                            tier = 4;
                        } else
                        if (roll > 50 && roll <= 75)
                        {
                            tier = 3;
                        } else
                        if (roll > 75 && roll <= 90)
                        {
                            tier = 2;
                        } else
                        if (roll > 90 && roll <= 98)
                        {
                            tier = 1;
                        } else
                        {
                            tier = 0;
                        }
                        // Each tier line of texts[10] lists up to eight rewards separated by '/',
                        // each made of up to three '%'-separated ints: a category, an id and a
                        // count. More entries or fields than that overflow the 8 by 3 array.
                        String tiers[] = GameCanvas2.splitText(canvas.texts[10], '\n');
                        String entries[] = GameCanvas2.splitText(tiers[tier], '/');
                        for (int k3 = 0; k3 < entries.length; k3++)
                        {
                            String parts[] = GameCanvas2.splitText(entries[k3], '%');
                            for (int l3 = 0; l3 < parts.length; l3++)
                            {
                                rewards[k3][l3] = Integer.parseInt(parts[l3]);
                            }

                        }

                        int pick = randomBelow(entries.length);
                        if (script.canChangeStat(rewards[pick][1], rewards[pick][0], rewards[pick][2], true))
                        {
                            hero.applyAction(rewards[pick][1], rewards[pick][0], rewards[pick][2]);
                        }
                        if (rewards[pick][0] == 9)
                        {
                            MessageDialog.getInstance(this).show((new StringBuilder()).append(stringTable[111]).append(rewards[pick][1]).append(stringTable[126]).toString(), null, 2);
                        } else
                        {
                            // The message shows a count of 0 as 1; categories 4 and above take
                            // their names from itemTable and lower ones from equipTable, while
                            // category 9 shows the id itself as a number.
                            int count = rewards[pick][2];
                            if (count == 0)
                            {
                                count = 1;
                            }
                            String rewardName[] = {
                                ""
                            };
                            if (rewards[pick][0] >= 4)
                            {
                                canvas.lookup(canvas.itemTable, rewards[pick][1], 0, 0, rewardName, false);
                            } else
                            {
                                canvas.lookup(canvas.equipTable, rewards[pick][1], 0, 0, rewardName, false);
                            }
                            MessageDialog.getInstance(this).show((new StringBuilder()).append(stringTable[112]).append(refMark).append(2).append(rewardName[0]).append(boldMark).append(" X").append(count).toString(), null, 2);
                        }
                        // The draw item is consumed and the game saved only after the player
                        // confirms; declining leaves it in the inventory.
                        hero.applyAction(itemId, 4, -1);
                        canvas.saveGame(false);
                    }
                    break;

                default:
                    break;
                }
                break;

            case 1:
                // Kind 1 refills HP, MP or both to full, or records the full values outside
                // battle; inactive targets are skipped.
                if (heroes[target].isInactive(false))
                {
                    break;
                }
                switch (effect)
                {
                case 0:
                    if (gameState == 2)
                    {
                        heroes[target].stats[3] = heroes[target].stats[5];
                    } else
                    {
                        heroStats[target][0] = heroes[target].stats[5];
                    }
                    break;

                case 1:
                    if (gameState == 2)
                    {
                        heroes[target].stats[4] = heroes[target].stats[6];
                    } else
                    {
                        heroStats[target][1] = heroes[target].stats[6];
                    }
                    break;

                case 2:
                    if (gameState == 2)
                    {
                        heroes[target].stats[3] = heroes[target].stats[5];
                        heroes[target].stats[4] = heroes[target].stats[6];
                    } else
                    {
                        heroStats[target][0] = heroes[target].stats[5];
                        heroStats[target][1] = heroes[target].stats[6];
                    }
                    break;

                default:
                    break;
                }
                break;

            case 2:
                // Kind 2 raises the maxima stats[5] or [6] only in battle, while stats[24] or [25]
                // are raised in both modes; outside battle the raise is also recorded in heroStats
                // columns 2 and 3.
                if (gameState == 2)
                {
                    if (heroes[target].isInactive(false))
                    {
                        break;
                    }
                    switch (effect)
                    {
                        case 0:
                            heroes[target].stats[5] += amount;
                            heroes[target].stats[24] += amount;
                            break;

                        case 1:
                            heroes[target].stats[6] += amount;
                            heroes[target].stats[25] += amount;
                            break;

                        default:
                            break;
                    }
                    break;
                }
                switch (effect)
                {
                case 0:
                    heroStats[target][2] = amount;
                    heroes[target].stats[24] += amount;
                    break;

                case 1:
                    heroStats[target][3] = amount;
                    heroes[target].stats[25] += amount;
                    break;

                default:
                    break;
                }
                break;

            case 3:
                // Kind 3 changes no stats here and only makes the battle cost below mark every
                // alive hero instead of just the target.
                allHeroes = 1;
                break;

            default:
                break;
            }
            if (effect != 11)
            {
                hero.applyAction(itemId, 4, -1);
            }
        } else
        {
            switch (kind)
            {
            case 0:
            case 1:
            case 2:
                // Each enemy may heal at most four times (healCount 0 to 3). Kinds 0, 1 and 2
                // restore 30, 60 and 90 percent of max HP; a 500 max with kind 1 restores 300,
                // capped at the maximum.
                if (enemies[target].healCount > 3)
                {
                    return;
                }
                enemies[target].stats[3] += enemies[target].stats[5] * (30 + kind * 30) / 100;
                if (enemies[target].stats[3] > enemies[target].stats[5])
                {
                    enemies[target].stats[3] = enemies[target].stats[5];
                }
                enemies[target].healCount++;
                break;

            case 3:
                enemies[target].stateBytes[53] = 0;
                enemies[target].stateBytes[54] = 0;
                enemies[target].stateBytes[55] = 0;
                enemies[target].setAction(0, 0, 0);
                break;

            default:
                break;
            }
        }
        if (gameState == 2 && fromPlayer)
        {
            // In battle, the user's stats[14] shrinks by the item's cost percentage from column 9:
            // 80 with a 25% cost becomes 60.
            int cost = canvas.lookup(canvas.itemTable, itemId, 9, 0, null, false);
            heroes[user].stats[14] = (short)((heroes[user].stats[14] * (100 - cost)) / 100);
            if (allHeroes != 0)
            {
                for (int j1 = 0; j1 < heroes.length; j1++)
                {
                    if (heroes[j1].alive)
                    {
                        heroes[j1].stateBytes[48] = 4;
                    }
                }

            } else
            {
                heroes[target].stateBytes[48] = 4;
            }
        }
    }

    /**
     * Sets up the effect sprite for the unit's current skill: skill byte 14 picks the sprite set,
     * bits 10 to 15 of that set's id word set its speed, and skill byte 15 its action. With flag
     * it starts on the attacker and is marked attacking; otherwise it starts at lastTarget's slot,
     * or in front of the opposite side's middle slot, raised 5 pixels.
     */
    public void prepareAttacker(Unit ll, boolean flag)
    {
        previewUnit.stats[13] = ll.stats[13];
        previewUnit.stats[7] = ll.stats[7];
        previewUnit.stats[3] = 10;
        previewUnit.alive = true;
        previewUnit.phase = 6;
        previewUnit.skillIndex = 0;
        int i = 0;
        byte spriteId = ll.skills[ll.skillIndex][14];
        for (int j = 0; j < canvas.unitIds.length; j++)
        {
            if (spriteId != (canvas.unitIds[j] >> 4 & 0x3f))
            {
                continue;
            }
            i = j;
            break;
        }

        short frames[][] = null;
        int k = canvas.unitIds[i];
        frames = canvas.unitSpawnPos[i];
        short grid[] = new short[2];
        screenToGrid(ll.stats[0], ll.stats[1], grid, true);
        previewUnit.spawnAt(grid[0], grid[1], frames, k, spriteId, spriteId);
        previewUnit.stateBytes[22] = (byte)(canvas.unitIds[i] >> 10 & 0x3f);
        moveSpeed = previewUnit.stateBytes[22];
        if (flag)
        {
            previewUnit.stats[0] = ll.stats[0];
            previewUnit.stats[1] = ll.stats[1];
            previewUnit.attacking = true;
        } else
        {
            if (lastTarget < 0)
            {
                if (previewUnit.stats[13] >= 3)
                {
                    previewUnit.stats[0] = (short)(unitSpawnPos[1][0] - labelOffset);
                    previewUnit.stats[1] = unitSpawnPos[1][1];
                    previewUnit.stats[1] -= 5;
                } else
                {
                    previewUnit.stats[0] = (short)(unitSpawnPos[4][0] + labelOffset);
                    previewUnit.stats[1] = unitSpawnPos[4][1];
                    previewUnit.stats[1] -= 5;
                }
            } else
            {
                previewUnit.stats[0] = unitSpawnPos[lastTarget][0];
                previewUnit.stats[1] = unitSpawnPos[lastTarget][1];
                previewUnit.stats[1] -= 5;
            }
            previewUnit.attacking = false;
        }
        previewUnit.setAction(0, 0, ll.skills[ll.skillIndex][15]);
        // Effects for slots 0 to 2 get facing 1, and effects for slots 3 to 5 get facing 3.
        if (previewUnit.stats[13] < 3)
        {
            previewUnit.stateBytes[9] = 1;
        } else
        {
            previewUnit.stateBytes[9] = 3;
        }
    }

    /**
     * Runs the battle entry pan synchronously by spinning advanceFrame until phaseCounter reaches
     * 2 and then 3, so the script must advance phaseCounter or this never returns. It pans toward
     * one front slot and then off screen, moves one side into its slots and parks the other off
     * screen, then pans back to screenCenterX.
     */
    public void playCutscene()
    {
        int targetPos = 0;
        int side = 0;
        if (stageNumber < 3)
        {
            targetPos = unitSpawnPos[1][0] + Unit.spawnOffset;
            side = 1;
        } else
        {
            targetPos = unitSpawnPos[4][0] - Unit.spawnOffset;
            side = 4;
        }
        for (int k = 0; k < heroes.length; k++)
        {
            if (heroes[k].alive)
            {
                heroes[k].direction = 1;
            }
        }

        for (int l = 0; l < enemies.length; l++)
        {
            if (enemies[l] != null)
            {
                enemies[l].direction = 3;
            }
        }

        phaseCounter = 1;
        overlay.curtainHeight = 0;
        moveSpeed = 8;
        script.moveTowards(targetX, targetY, (short)targetPos, targetY, moveSpeed);
        while (phaseCounter < 2)
        {
            script.advanceFrame(true);
        }
        if (side == 1)
        {
            script.moveTowards(targetX, targetY, (short)(screenCenterX + GameCanvas2.screenWidth), targetY, moveSpeed);
        } else
        {
            script.moveTowards(targetX, targetY, (short)(screenCenterX - GameCanvas2.screenWidth), targetY, moveSpeed);
        }
        while (phaseCounter < 3)
        {
            script.advanceFrame(true);
        }
        overlay.dirty = false;
        if (stageNumber < 3)
        {
            for (int i1 = 0; i1 < enemies.length; i1++)
            {
                if (enemies[i1] != null)
                {
                    enemies[i1].stats[0] = unitSpawnPos[i1][0];
                    enemies[i1].stats[1] = unitSpawnPos[i1][1];
                }
            }

            for (int j1 = 0; j1 < heroes.length; j1++)
            {
                if (heroes[j1].alive)
                {
                    // The party is parked at x 1000, off the right edge, while the enemies take
                    // slots 0 to 2; the other branch parks the enemies at -1000 instead.
                    heroes[j1].stats[0] = 1000;
                    heroes[j1].direction = 3;
                }
            }

        } else
        {
            for (int k1 = 0; k1 < heroes.length; k1++)
            {
                if (heroes[k1].alive)
                {
                    heroes[k1].stats[0] = unitSpawnPos[heroes[k1].stats[13]][0];
                    heroes[k1].stats[1] = unitSpawnPos[heroes[k1].stats[13]][1];
                }
            }

            for (int l1 = 0; l1 < enemies.length; l1++)
            {
                if (enemies[l1] != null)
                {
                    enemies[l1].stats[0] = -1000;
                    enemies[l1].direction = 1;
                }
            }

        }
        // The final pan moves a sixth of the screen width per step, 40 pixels on a 240-pixel
        // screen.
        moveSpeed = (byte)(GameCanvas2.screenWidth / 6);
        script.moveTowards(targetX, targetY, (short)screenCenterX, targetY, moveSpeed);
        if (stageNumber < 3)
        {
            // The parked side is then shifted so that slot 4 lines up with the right edge, leaving
            // the camera to bring it into view; only units with HP above 0 get their action reset.
            int shift = GameCanvas2.screenWidth - unitSpawnPos[4][0];
            for (int i2 = 0; i2 < heroes.length; i2++)
            {
                if (heroes[i2].alive)
                {
                    heroes[i2].stats[0] = (short)(unitSpawnPos[heroes[i2].stats[13]][0] + shift);
                    heroes[i2].stats[1] = unitSpawnPos[heroes[i2].stats[13]][1];
                    if (heroes[i2].stats[3] > 0)
                    {
                        heroes[i2].setAction(0, 0, 0);
                    }
                }
            }

        } else
        {
            short base = unitSpawnPos[1][0];
            for (int j2 = 0; j2 < enemies.length; j2++)
            {
                if (enemies[j2] != null)
                {
                    enemies[j2].stats[0] = (short)(unitSpawnPos[j2][0] - base);
                    enemies[j2].stats[1] = unitSpawnPos[j2][1];
                    if (enemies[j2].stats[3] > 0)
                    {
                        enemies[j2].setAction(0, 0, 0);
                    }
                }
            }

        }
    }

    /**
     * Experience needed for a level is 30 + 5*L*(L-1): level 1 needs 30 and level 4 needs 90.
     */
    int calcExperience(byte level)
    {
        int i = 0;
        i = 30;
        i += 5 * level * (level - 1);
        return i;
    }

    /**
     * Integer formula whose middle term adds 25*level percent of 4*(j/3). For j = 30 at level 8:
     * 300 + 80 + 90 + 8 = 478.
     */
    short calcMaxHp(int j, byte level)
    {
        return (short)(300 + 4 * (j / 3) * (level * 100 / 4) / 100 + 3 * j + level);
    }

    /**
     * Same shape as calcMaxHp with a base of 200 and half the weights: j = 30 at level 8 gives 200
     * + 40 + 30 + 8 = 278.
     */
    short calcMaxMp(int j, byte level)
    {
        return (short)(200 + 2 * (j / 3) * (level * 100 / 4) / 100 + j + level);
    }

    /**
     * True with a j percent chance: j of 100 or more always succeeds and j of 0 or less never
     * does.
     */
    boolean rollChance(int j)
    {
        boolean flag = false;
        if (randomRange(1, 100) <= j)
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Counts achievement flags above zero; mode 0 also sets each counted flag to 2.
     */
    byte countReadyHeroes(int mode)
    {
        byte count = 0;
        for (int i = 0; i < flags.length; i++)
        {
            if (flags[i] <= 0)
            {
                continue;
            }
            count++;
            if (mode == 0)
            {
                flags[i] = 2;
            }
        }

        return count;
    }

    /**
     * Checks every still-locked flag against its achievementTable row: column 0 is the condition
     * type and column 1 the threshold compared with eventCounts[type - 1]. A type-0 row ends the
     * scan at once. Met conditions set the flag to 1 and, in battle, post a message; the result
     * says whether anything unlocked in this call.
     */
    boolean unlockAvailableSkills()
    {
        boolean flag = false;
        for (int i = 0; i < flags.length && i <= canvas.achievementTable.size(); i++)
        {
            if (flags[i] == 0)
            {
                int j = canvas.lookup(canvas.achievementTable, i, 0, 0, null, false);
                int k = canvas.lookup(canvas.achievementTable, i, 1, 0, null, false);
                switch (j)
                {
                case 0:
                    return flag;

                default:
                    if (eventCounts[j - 1] >= k)
                    {
                        flags[i] = 1;
                        int l = 3;
                        String s = describeSkill(i);
                        if (gameState == 2)
                        {
                            ((ManagementScreen)dialogs.elementAt(0)).appendMessage((new StringBuilder()).append(stringTable[151]).append(refMark).append(l).append(tagOpen).append(s).append(tagClose).append(boldMark).append(stringTable[152]).toString());
                            ((ManagementScreen)dialogs.elementAt(0)).appendMessage("    ");
                        }
                        flag = true;
                    }
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Builds a description for condition types 1 to 10 by placing the threshold k between fixed
     * stringTable pieces; any other type returns an empty string.
     */
    String describeSkill(int i)
    {
        String s = "";
        int j = canvas.lookup(canvas.achievementTable, i, 0, 0, null, false);
        int k = canvas.lookup(canvas.achievementTable, i, 1, 0, null, false);
        switch (j)
        {
        case 1:
            s = (new StringBuilder()).append(stringTable[131]).append(k).append(stringTable[132]).toString();
            break;

        case 2:
            s = (new StringBuilder()).append(stringTable[133]).append(k).append(stringTable[134]).toString();
            break;

        case 3:
            s = (new StringBuilder()).append(stringTable[135]).append(k).append(stringTable[136]).toString();
            break;

        case 4:
            s = (new StringBuilder()).append(stringTable[137]).append(k).append(stringTable[138]).toString();
            break;

        case 5:
            s = (new StringBuilder()).append(stringTable[139]).append(k).toString();
            break;

        case 6:
            s = (new StringBuilder()).append(k).append(stringTable[140]).toString();
            break;

        case 7:
            s = (new StringBuilder()).append(stringTable[141]).append(k).toString();
            break;

        case 8:
            s = (new StringBuilder()).append(stringTable[142]).append(k).append(stringTable[136]).toString();
            break;

        case 9:
            s = (new StringBuilder()).append(stringTable[143]).append(k).append(stringTable[144]).toString();
            break;

        case 10:
            s = (new StringBuilder()).append(stringTable[145]).append(k).append(stringTable[136]).append(stringTable[146]).toString();
            break;

        default:
            break;
        }
        return s;
    }

    /**
     * Steps backward through heroes 0 to 2 with wrap-around, skipping dead ones, and returns i
     * itself when it is the only hero alive. At least one hero must be alive or the loop never
     * ends.
     */
    public byte previousActiveHero(byte i)
    {
        byte j = (byte)(i - 1);
        if (j < 0)
        {
            j = 2;
        }
        while (!heroes[j].alive)
        {
            j--;
            if (j < 0)
            {
                j = 2;
            }
        }

        return j;
    }

    /**
     * Forward version of previousActiveHero: from 2 with hero 0 dead and hero 1 alive, it wraps to
     * 0, skips it and returns 1.
     */
    public byte nextActiveHero(byte i)
    {
        byte j = (byte)(i + 1);
        if (j > 2)
        {
            j = 0;
        }
        while (!heroes[j].alive)
        {
            j++;
            if (j > 2)
            {
                j = 0;
            }
        }

        return j;
    }

    /**
     * Headings 0 and 1 are always rebuilt, while slot labels 2 and 3 get the empty label only if
     * still null, so labels already loaded are kept.
     */
    protected void buildSaveSlotNames()
    {
        saveSlots[0] = (new StringBuilder()).append(stringTable[7]).append(stringTable[8]).toString();
        saveSlots[1] = (new StringBuilder()).append(stringTable[7]).append(stringTable[9]).toString();
        if (saveSlots[2] == null)
        {
            saveSlots[2] = stringTable[16];
        }
        if (saveSlots[3] == null)
        {
            saveSlots[3] = stringTable[16];
        }
    }

    /**
     * Writes the sound flag, four slot labels and three date ints into one record and replaces the
     * whole record store with it. It returns true only when the new record is stored.
     */
    boolean saveGame()
    {
        boolean flag = false;
        byte data[] = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            try
            {
                dataStream.writeBoolean(canvas.soundEnabled);
                for (int j = 0; j < saveSlots.length; j++)
                {
                    dataStream.writeUTF(saveSlots[j]);
                }

                for (int k = 0; k < dateFields.length; k++)
                {
                    dataStream.writeInt(dateFields[k]);
                }

                // Deleting first leaves exactly one record for loadGame to read. When no store
                // exists yet the delete throws, and the inner catch lets the write continue.
                RecordStore.deleteRecordStore(recordStoreName);
            }
            catch (Exception exception) { }
            dataStream.close();
            data = byteStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            try
            {
                recordStore.addRecord(data, 0, data.length);
            }
            finally
            {
                // The store is closed even when addRecord fails; the outer catch then leaves the
                // result false.
                recordStore.closeRecordStore();
            }
            flag = true;
        }
        catch (Exception exception) { }
        return flag;
    }

    /**
     * Reads every non-empty record in id order into the same fields, so the last one wins. A short
     * or malformed record leaves the remaining fields unchanged and reading moves on to the next
     * record.
     */
    void loadGame()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            for (int i = 1; i < recordStore.getNextRecordID(); i++)
            {
                if (recordStore.getRecordSize(i) <= 0)
                {
                    continue;
                }
                byte data[] = recordStore.getRecord(i);
                if (data == null)
                {
                    continue;
                }
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream dataStream = new DataInputStream(byteStream);
                try
                {
                    canvas.soundEnabled = dataStream.readBoolean();
                    for (int j = 0; j < saveSlots.length; j++)
                    {
                        saveSlots[j] = dataStream.readUTF();
                    }
                    for (int j = 0; j < dateFields.length; j++)
                    {
                        dateFields[j] = dataStream.readInt();
                    }

                }
                catch (Exception exception) { }
                dataStream.close();
            }

            recordStore.closeRecordStore();
        }
        catch (Exception exception) { }
    }

    /**
     * Blocking loop for the two-slot save menu, polling keys and refreshing every 50 ms. With flag
     * set it picks a slot to save into and returns 2; otherwise it loads a slot and returns 1, or
     * 2 when loading fails from mode 100. Cancelling returns 0 and restores the canvas state.
     */
    byte runMenuLoop(boolean flag)
    {
        byte previousMode = canvas.state;
        if (canvas.state != 101)
        {
            canvas.state = 5;
        }
        int step = 2;
        boolean keepRunning = true;
        canvas.clearSelection();
        while (keepRunning)
        {
            int key = canvas.pollKey();
            canvas.layoutMode = 8;
            switch (key)
            {
            default:
                break;

            case -7:
                canvas.selectedSlot = 0;
                canvas.state = previousMode;
                canvas.clearSelection();
                dirtyFlags = 127;
                return 0;

            case -6:
            case -5:
            case 53:
                boolean confirmed = false;
                // A label longer than 3 characters marks a used slot. Overwriting it needs
                // confirmation, after which the label is reset to the empty label and the settings
                // record is rewritten before returning.
                if (flag)
                {
                    if (saveSlots[canvas.selectedSlot + 2].length() > 3)
                    {
                        MessageDialog dialog = MessageDialog.getInstance(this);
                        if (dialog.showConfirm(canvas.getText(4, 6), 2))
                        {
                            confirmed = true;
                            saveSlots[canvas.selectedSlot + 2] = stringTable[16];
                            saveGame();
                        }
                    } else
                    {
                        confirmed = true;
                    }
                    if (confirmed)
                    {
                        GameCanvas2.currentSlot = canvas.selectedSlot;
                        canvas.state = previousMode;
                        canvas.clearSelection();
                        dirtyFlags = 127;
                        canvas.selectedSlot = 0;
                        return 2;
                    }
                    break;
                }
                GameCanvas2.currentSlot = canvas.selectedSlot;
                if (saveSlots[canvas.selectedSlot + 2].length() > 3)
                {
                    MessageDialog dialog = MessageDialog.getInstance(this);
                    if (dialog.showConfirm(canvas.getText(4, 8), 2))
                    {
                        canvas.loadingSave = true;
                        byte result;
                        // Slot n is loaded as save n + 1. On success the effect sprite and enemy
                        // slots are rebuilt and the state is set to 4; on failure outside mode 100
                        // the game goes idle.
                        if (!canvas.ui.loadGame(canvas.selectedSlot + 1))
                        {
                            if (previousMode == 100)
                            {
                                MessageDialog errorDialog = MessageDialog.getInstance(this);
                                errorDialog.show(canvas.getLine(canvas.texts[4], 2), null, 2);
                                result = 2;
                                canvas.state = previousMode;
                            } else
                            {
                                idle = true;
                                return 1;
                            }
                        } else
                        {
                            result = 1;
                            previewUnit = new Unit(this);
                            previewUnit.initArrays(true);
                            previewUnit.isSkillEffect = true;
                            enemies = new Unit[3];
                            canvas.state = 101;
                            statusField(0, 4, true);
                        }
                        canvas.loadingSave = false;
                        canvas.clearSelection();
                        dirtyFlags = 127;
                        canvas.selectedSlot = 0;
                        return result;
                    }
                    break;
                }
                // Choosing an empty slot in load mode only shows a notice and keeps the loop
                // running.
                MessageDialog emptyDialog = MessageDialog.getInstance(this);
                emptyDialog.show(canvas.getLine(canvas.texts[4], 10), null, 2);
                break;

            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // Cursor keys move selectedSlot by step 2 through moveCursor, then six refreshes
                // 30 ms apart show the move before input resumes.
                canvas.selectedSlot = (byte)GameCanvas2.moveCursor(canvas.selectedSlot, step, key, 7);
                loopIndex = 0;
                while (loopIndex < 6)
                {
                    canvas.refresh();
                    canvas.pause(30);
                    loopIndex++;
                }
                loopIndex = 0;
                canvas.clearSelection();
                break;
            }
            canvas.refresh();
            canvas.pause(50);
        }
        return 0;
    }

    /**
     * Draws the save menu: a title box, two stacked slot boxes with label strips, slot
     * descriptions or the empty label, and an animated cursor. It skips drawing while a save is
     * loading. animFrame cycles 0 to 125.
     */
    protected void paintSaveMenu(Graphics g, int x, int y, int width, int height)
    {
        if (canvas.loadingSave)
        {
            return;
        }
        animFrame++;
        animFrame %= 126;
        int left = x + 6;
        int innerWidth = width - 12;
        int boxHeight = canvas.lineHeight * 3 + 4;
        int gap = 5;
        // The two boxes are centred vertically: with a line height of 14 each box is 46 pixels
        // high, so a 200-pixel panel starts them at y + (200 - 97) / 2 = y + 51.
        int top = y + (height - (boxHeight * 2 + gap)) / 2;
        int labelWidth = canvas.font.stringWidth(saveSlots[0]) + 6;
        int labelHeight = canvas.lineHeight + 2;
        canvas.drawFrame(g, 0, 0, x, y, width, height, null);
        String title = "";
        if (canvas.titleIndex > 0)
        {
            if (canvas.titleIndex > 2)
            {
                title = canvas.getLine(canvas.texts[1], 0);
            } else
            {
                title = canvas.getLine(canvas.texts[0], canvas.titleIndex - 1);
            }
        }
        int titleWidth = canvas.font.stringWidth(title) + 10;
        int titleHeight = canvas.lineHeight + 1;
        int titleY = y + 6;
        canvas.ui.drawBevelBox(g, x + width / 2 - titleWidth / 2, titleY, titleWidth, titleHeight, null);
        if (canvas.titleIndex > 0)
        {
            g.setColor(16770230);
            g.drawString(title, x + width / 2, titleY + 1, 17);
        }
        for (int k3 = 0; k3 < 2; k3++)
        {
            canvas.drawFrame(g, 0, 1, left, top + (boxHeight + gap) * k3, innerWidth, boxHeight, null);
            canvas.ui.fillClippedRect(g, left + 5, top + (boxHeight + gap) * k3 + 4, labelWidth, labelHeight, 16770230, null);
        }

        for (int l3 = 0; l3 < saveSlots.length; l3++)
        {
            if (l3 < 2)
            {
                g.setColor(6175525);
                g.drawString(saveSlots[l3], left + 5 + 3, top + (boxHeight + gap) * l3 + 4 + 2, 20);
                continue;
            }
            // Empty slots draw their label anchored bottom-right (anchor 40 is BOTTOM|RIGHT); used
            // slots draw their label wrapped to the box width below the label strip.
            if (saveSlots[l3].equals(stringTable[16]))
            {
                g.setColor(6175525);
                g.drawString(saveSlots[l3], (left + innerWidth) - canvas.lineHeight, (top + (boxHeight + gap) * (l3 - 2) + boxHeight) - canvas.lineHeight, 40);
                continue;
            }
            String lines[] = canvas.wrapText(saveSlots[l3], innerWidth - 20, true, 0, true);
            MessageDialog.getInstance(this).drawLines(g, lines, left + 5, top + (boxHeight + gap) * (l3 - 2) + 4 + 1 + labelHeight, false, false);
        }

        canvas.drawSprite(g, canvas.cursorAnim, left + 5, top + (boxHeight + gap) * canvas.selectedSlot + labelHeight / 2, animFrame, -1, null);
        canvas.drawBorder(g, 1, 1, x, y, width, height);
        canvas.drawBorder(g, 0, 0, x, y, width, height);
    }

    /**
     * Draws two horizontal lines from x i to k around the text row at y j, one above and one below
     * its middle, each pulled inward by lineSpacing. A line height of 14 with spacing 2 puts them
     * 5 pixels above and below the middle.
     */
    void paintSeparator(Graphics g, int i, int j, int k)
    {
        int l = j + canvas.font.getHeight() / 2;
        g.setColor(13948116);
        g.drawLine(i, l - canvas.lineHeight / 2 + lineSpacing, k, l - canvas.lineHeight / 2 + lineSpacing);
        g.drawLine(i, l + canvas.lineHeight / 2 - lineSpacing, k, l + canvas.lineHeight / 2 - lineSpacing);
    }

}
