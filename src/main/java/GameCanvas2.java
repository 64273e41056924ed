/*
 * Runs the game behind the MIDP canvas. The first resume() reads the screen size and starts a
 * thread. That thread's run() loads every resource once, then steps the title or the game about
 * every 60 ms, while the canvas thread delivers keys and calls paint. Keys pass between the two
 * threads through pressedKey, keyDown and keyPolledAt, which pollKey turns into one key per frame.
 * Resources are text files on the class path: numbered text sections, key=value settings,
 * semicolon tables and a sprite script packed into int arrays that drawParts unpacks. Reference
 * counts kept by fillList and applyArray decide when a generated image leaves the cache.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The engine: loads the texts, tables, sprites and images, runs the main loop on its own
 * thread (title 100, game 101, paused 102, slot list from the title 5) and hands the
 * keys and the painting on to BattleScreen, ManagementScreen and MessageDialog.
 */
public class GameCanvas2 implements Runnable {
    /**
     * Default size, used only until the first resume() reads the real canvas size.
     */
    static short screenWidth = 176;
    static short screenHeight = 208;
    /**
     * Set to the screen width by the first resume().
     */
    static int swayScale = 176;
    /**
     * -1 means no save slot is in use: saveGame(false) then does nothing, and otherwise slot
     * currentSlot + 1 is written.
     */
    static byte currentSlot = -1;
    /**
     * Static so that the static pause(int) can see a pause; 0 is the value before load, and paint
     * draws the title for it.
     */
    static byte state = 0;

    Canvas display;
    Thread thread;
    /**
     * The state that resume() restores, and the one paint draws under the paused banner.
     */
    byte pausedState;
    BattleScreen battle;
    LevelManager ui;
    Font font;
    int lineHeight;
    int charWidth;
    int buttonWidth;
    int frameCount;
    String url;
    int versionA;
    int versionB;
    int versionC;

    String[] texts;
    int[] globalScript;
    /**
     * Only index 5 is sized here, from the "maps" setting; its length is passed to BattleScreen.
     */
    int[][] mapEntries = new int[6][];
    Vector unitTable = new Vector();
    Vector skillTable = new Vector();
    Vector equipTable = new Vector();
    Vector itemTable = new Vector();
    Vector achievementTable = new Vector();
    Vector animList = new Vector();

    short[][][] unitSpawnPos;
    int[] unitIds;
    int[][] frameTable;
    int[] moduleData;
    int[] boxCodes;
    int[] frameCodes;
    /**
     * imageCache, imageSpecs and imageRefs are parallel arrays indexed by image id, which is the
     * order of the "img" lines.
     */
    Image[] imageCache;
    int[][] imageSpecs;
    int[] imageRefs;
    /**
     * 32 slots indexed by the number in a "ui n" line; any slot without such a line stays null.
     */
    short[][] uiLists;
    short[] backgroundAnim;
    short[] cursorAnim;
    Vector typeList = new Vector(), nameList = new Vector(), costList = new Vector(), rangeList = new Vector();
    Vector colorList = new Vector(), shapeList = new Vector(), iconList = new Vector(), glyphList = new Vector();
    Vector pageList = new Vector(), tileList = new Vector(), spriteList = new Vector(), effectList = new Vector();
    Vector itemGroups = new Vector(), spriteSheet = new Vector(), arrowImage = new Vector(), hintBar = new Vector();
    Vector glyphs = new Vector(), digitSprites = new Vector();
    Vector unitRecords = new Vector(), gridCache = new Vector(), colorCache = new Vector(), tileCache = new Vector();

    /**
     * Negative means no load is in progress; paintLoading draws a full bar for it.
     */
    int progress = -1;
    int tipIndex;
    /**
     * 0 makes paint show the loading screen instead of the battle.
     */
    int loadStep = 1;
    int pendingLevel = -1;
    Object levelData;
    boolean stateChanged;
    int transitionTimer;
    int menuIndex = -1;
    int popupIndex = -1;
    int inputLock;
    int pendingDisplay;
    String playerName = "";
    boolean soundEnabled = true;
    int baseOffset;
    int stride = 1;
    byte returnMode = 4;
    byte musicTrack = -1;
    byte musicLoops = -1;
    Player player;
    byte layoutMode;
    boolean fixedLayout;
    int scrollPos;
    int scrollRange;
    int itemScroll;
    int optionCount;
    String[] messageTable;
    String[] helpLines;
    int textOffset;
    int choiceIndex;
    int pauseCounter;
    String speaker;
    boolean faceOnLeft;
    boolean cursorActive;
    boolean loadingSave;
    byte selectedSlot;
    byte titleIndex;
    /**
     * Written by the canvas thread in keyPressed and read by the loop thread in pollKey.
     */
    volatile int pressedKey;
    volatile boolean keyDown;
    /**
     * 0 means pollKey has not yet seen the current press; otherwise it is the time of the first
     * poll that saw it.
     */
    long keyPolledAt;

    /**
     * The first call does the one-time setup and starts the loop thread. Later calls only undo a
     * pause, so a show without an earlier hide changes nothing.
     */
    public void resume() {
        if (display == null) {
            display = CatMID.instance.canvas;
            screenWidth = (short) display.getWidth();
            screenHeight = (short) display.getHeight();
            swayScale = screenWidth;
            thread = new Thread(this);
            thread.start();
        } else if (state == 102) {
            state = pausedState;
            popupIndex = -1;
            if (battle != null) {
                // Sets each of the low seven bits of the battle's dirty flags before the repaint.
                battle.dirtyFlags = 127;
            }
            refresh();
        }
    }

    /**
     * The guard keeps a second hide from overwriting pausedState with 102, which would leave
     * resume() nothing to return to.
     */
    public void pause() {
        if (state != 102) {
            pausedState = state;
            state = 102;
            popupIndex = 0;
            refresh();
        }
    }

    /**
     * The loop ends only when CatMID.instance becomes null; state 102 stalls it inside pause(int),
     * so neither step runs while paused.
     */
    public void run() {
        load();
        state = 100;
        menuIndex = 0;
        while (CatMID.instance != null) {
            long start = System.currentTimeMillis();
            if (state == 100) {
                titleStep();
            } else if (state == 101) {
                gameStep();
            }
            frameCount++;
            // Each frame aims for 60 ms and sleeps at least 10: a step of 25 ms sleeps 35, and a
            // step of 55 ms or more sleeps 10.
            pause((int) Math.max(10, 60 - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * The order matters here: loadSprites must fill uiLists, frameTable and imageCache before any
     * fillList call, and mapEntries[5] must be sized before BattleScreen is built from its length.
     */
    void load() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        charWidth = font.charWidth('W');
        buttonWidth = font.stringWidth("00") + 12;
        texts = readSections("/texts.txt");
        String[] settings = splitText(readText("/settings.txt"), '\n');
        url = setting(settings, "url");
        // settings.txt must give three space-separated numbers here; a missing key yields "",
        // which parseInt rejects with an exception that ends load.
        String[] version = splitText(setting(settings, "version"), ' ');
        versionA = Integer.parseInt(version[0]);
        versionB = Integer.parseInt(version[1]);
        versionC = Integer.parseInt(version[2]);
        mapEntries[5] = new int[Integer.parseInt(setting(settings, "maps"))];
        String[] script = splitText(setting(settings, "script"), ' ');
        globalScript = new int[script.length];
        for (int i = 0; i < script.length; i++) {
            // Parsing as a long and then narrowing lets eight-digit hex words above 7fffffff
            // through: "ffffffff" becomes -1, where Integer.parseInt would throw.
            globalScript[i] = (int) Long.parseLong(script[i], 16);
        }
        loadSprites();
        fillList(0, spriteSheet, false);
        fillList(1, glyphs, false);
        fillList(2, digitSprites, false);
        fillList(11, arrowImage, false);
        fillList(13, spriteList, false);
        fillList(18, hintBar, false);
        cursorAnim = uiLists[19];
        backgroundAnim = uiLists[21];
        battle = new BattleScreen(this, mapEntries[5].length);
        ui = new LevelManager(this, battle);
        battle.loadGame();
        battle.buildSaveSlotNames();
    }

    /**
     * Returns the trimmed value of the first line that starts with key followed by "=". With key
     * "maps", the line "maps=12" gives "12" and "mapsize=3" does not match. Gives "" when no line
     * matches.
     */
    static String setting(String[] lines, String key) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(key + "=")) {
                return lines[i].substring(key.length() + 1).trim();
            }
        }
        return "";
    }

    void titleStep() {
        // Menu items are the lines of text section 0; the count that moveCursor wraps over comes
        // from them.
        String[] items = splitText(texts[0], '\n');
        int key = pollKey();
        if (key == -1 || key == -2 || key == 50 || key == 56) {
            // Flags 3 give wrapping vertical movement, so Up on the first item selects the last.
            menuIndex = moveCursor(menuIndex, items.length, key, 3);
            // Consumes the key so the next frame does not move again until the canvas reports a
            // new press or a repeat.
            clearSelection();
        } else if (key == -5 || key == 53) {
            clearSelection();
            switch (menuIndex) {
                case 0:
                    // -1 leaves no title item highlighted once play starts.
                    menuIndex = -1;
                    state = 101;
                    battle.startNewGame();
                    return;
                case 1:
                    titleIndex = 2;
                    // titleIndex 2 picks the slot list's mode for the title. If a slot is loaded
                    // there, state becomes 101 and the title step stops at once.
                    battle.runMenuLoop(false);
                    if (state == 101) {
                        menuIndex = -1;
                        return;
                    }
                    break;
                case 2:
                    // Runs the platform request on its own thread so the loop is not held while it
                    // works.
                    new Thread(new PlatformRequestTask(this)).start();
                    break;
                default:
                    // Any index from 3 up exits the MIDlet.
                    CatMID.exit();
                    return;
            }
        }
        refresh();
    }

    void gameStep() {
        if (transitionTimer > 0) {
            // Counts down once a frame and stops at 0.
            transitionTimer--;
        }
        int key = pollKey();
        // Key -6 opens the menu only when a game is running and the battle is not busy. The old
        // value of status field 0 is kept in returnMode, and the key is zeroed so rollOrNext does
        // not handle it again.
        if (key == -6 && !battle.idle && !battle.isBusy()) {
            returnMode = (byte) battle.statusField(0, 0, false);
            battle.statusField(0, 6, true);
            clearSelection();
            key = 0;
        }
        if (battle.victory) {
            // the battle is won: the gauges stop (phase 3) and the result screens open
            battle.victory = false;
            // Rewards are computed only if screenState is below 10 and a dialog is open; the first
            // dialog is assumed to be a ManagementScreen.
            if (battle.screenState < 10 && battle.dialogs.size() > 0) {
                battle.phase = 3;
                ((ManagementScreen) battle.dialogs.elementAt(0)).computeRewards();
            }
        }
        // Every frame of play ends here, with the key or with 0 when the menu took it.
        battle.rollOrNext(key);
    }

    /** Quit from the main menu: back to the title. */
    void quitGame() {
        // A negative track closes the player but keeps musicTrack and musicLoops as they were.
        playMusic(-1, -1);
        if (battle.overlay != null) {
            // closeBattle runs only while a battle overlay exists.
            battle.closeBattle();
        }
        battle.clearDialogs();
        // idle makes saveGame and the menu key do nothing until a new game starts.
        battle.idle = true;
        battle.gameState = 0;
        menuIndex = 0;
        state = 100;
        clearSelection();
    }

    /** The whole party fell outside a story battle: the game is over, back to the title. */
    void gameOver() {
        quitGame();
    }

    /** A battle ended (won, escaped or lost): its hit records start again and the next battle may be escaped. */
    void endBattle() {
        // Clears both entries of the last-battle record.
        battle.lastBattle[0] = 0;
        battle.lastBattle[1] = 0;
        ManagementScreen.escapeAllowed = true;
    }

    void loadStage(int step) {
        // Setting the step also clears stateChanged, so a change flagged before this step is not
        // seen after it.
        loadStep = step;
        stateChanged = false;
    }

    /** Fire was handled on the map: the key and the person faced are used up. */
    void advance() {
        // Ends map selection and consumes the key in the same call, so the fire press does not act
        // twice.
        battle.selecting = false;
        clearSelection();
    }

    /** A script's setup command 5 ends the scripted scene: the hero shows again and input is free. */
    void endScript() {
        // Resets the static mode in BattleScreen and both dialog flags, then consumes the key that
        // ended the scene.
        BattleScreen.lastMode = 0;
        battle.hasDialog = false;
        battle.pendingConfirm = false;
        clearSelection();
    }

    /**
     * Saves the game. Interactive: the slot list in save mode, then the chosen slot is written
     * and the player is told whether it worked. Otherwise the slot in use is written again.
     */
    void saveGame(boolean interactive) {
        // Nothing is saved while no game is running.
        if (battle.idle) {
            return;
        }
        if (interactive) {
            titleIndex = 3;
            battle.menuLocked = true;
            // menuLocked stays set for the whole blocking slot list, which makes paint draw the
            // list over the battle; only result 2 goes on to write.
            byte result = battle.runMenuLoop(true);
            battle.menuLocked = false;
            if (result != 2) {
                return;
            }
        } else if (currentSlot < 0) {
            return;
        }
        // The && means battle.saveGame runs only if the level data saved first, and saved is true
        // only if both succeed. The slot number is one above currentSlot.
        boolean saved = ui.saveGame(currentSlot + 1) && battle.saveGame();
        if (interactive) {
            MessageDialog.getInstance(battle).show(getText(4, saved ? 3 : 4), null, 2);
        }
    }

    // ---- keys ----

    void keyPressed(int keyCode) {
        // The new code replaces any unread one; keyPolledAt is zeroed so pollKey stamps this press
        // afresh.
        pressedKey = keyCode;
        keyDown = true;
        keyPolledAt = 0;
    }

    void keyReleased(int keyCode) {
        // Only lowers keyDown. pollKey clears the code later, so a press released before any poll
        // is still seen.
        keyDown = false;
    }

    /**
     * Returns the last pressed code and holds it while the key is down. After release, it is
     * cleared only once 40 ms have passed since the first poll that saw it. Example: press, then
     * release before any poll; the next poll stamps and returns it, and a poll 60 ms later returns
     * 0.
     */
    int pollKey() {
        long now = System.currentTimeMillis();
        if (!keyDown && keyPolledAt > 0 && now - keyPolledAt >= 40) {
            pressedKey = 0;
        }
        if (pressedKey != 0 && keyPolledAt == 0) {
            keyPolledAt = now;
        }
        return pressedKey;
    }

    void clearSelection() {
        pressedKey = 0;
    }

    /**
     * Flags bit 1 wraps, bit 2 allows up and down (-1 or 50, -2 or 56) and bit 4 allows left and
     * right (-3 or 52, -4 or 54). Example: cursor 0 of 4 with Up gives 3 under flags 3, and 0
     * under flags 2.
     */
    static int moveCursor(int cursor, int count, int key, int flags) {
        int step = 0;
        if ((flags & 2) != 0 && (key == -1 || key == 50)) {
            step = -1;
        } else if ((flags & 2) != 0 && (key == -2 || key == 56)) {
            step = 1;
        } else if ((flags & 4) != 0 && (key == -3 || key == 52)) {
            step = -1;
        } else if ((flags & 4) != 0 && (key == -4 || key == 54)) {
            step = 1;
        }
        cursor += step;
        if (cursor < 0) {
            cursor = (flags & 1) != 0 ? count - 1 : 0;
        } else if (cursor >= count) {
            cursor = (flags & 1) != 0 ? 0 : count - 1;
        }
        // With count 0, the clamps above can leave -1, so the result is never below 0.
        return cursor < 0 ? 0 : cursor;
    }

    // ---- painting ----

    void refresh() {
        if (display != null) {
            // serviceRepaints blocks until the pending paint has run, so callers on the loop
            // thread draw one frame per step.
            display.repaint();
            display.serviceRepaints();
        }
    }

    /**
     * Sleeps ms once, then in 100 ms steps for as long as the state is 102. An interrupt returns
     * at once, even if still paused.
     */
    static void pause(int ms) {
        do {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            ms = 100;
        } while (state == 102);
    }

    void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // A paused screen shows what was under the pause, with the banner on top.
        byte shown = state == 102 ? pausedState : state;
        // The title is also drawn while battle is still null, that is while load runs.
        if (battle == null || shown == 100 || shown == 0) {
            paintTitle(g);
        } else if (shown == 5) {
            paintTitle(g);
            battle.paintSaveMenu(g, 4, 4, screenWidth - 8, screenHeight - 8);
        } else if (progress >= 0 || loadStep == 0) {
            paintLoading(g);
        } else {
            battle.paint(g);
            if (battle.menuLocked) {
                battle.paintSaveMenu(g, 4, 4, screenWidth - 8, screenHeight - 8);
            }
        }
        // The message dialog is drawn over every screen except the pause banner.
        if (MessageDialog.lines != null && battle != null) {
            MessageDialog.getInstance(battle).paint(g);
        }
        if (state == 102) {
            g.setColor(0);
            g.fillRect(0, screenHeight / 2 - lineHeight, screenWidth, lineHeight * 2);
            g.setColor(0xffffff);
            g.drawString(getText(4, 0), screenWidth / 2, screenHeight / 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void paintTitle(Graphics g) {
        g.setColor(0x203060);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Only the background is drawn until load has read the texts.
        if (texts == null) {
            return;
        }
        g.setColor(0xffe080);
        g.drawString(getText(1, 1), screenWidth / 2, screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
        String[] items = splitText(texts[0], '\n');
        int y = screenHeight / 2;
        for (int i = 0; i < items.length; i++) {
            // Each item is centred by its font width; the selected one is yellow and gets a ">" 10
            // pixels to its left.
            drawTextLine(items[i], (screenWidth - font.stringWidth(items[i])) / 2, y, g, i == menuIndex ? 0xffff00 : 0xc0c0c0, 0);
            if (i == menuIndex) {
                g.drawString(">", (screenWidth - font.stringWidth(items[i])) / 2 - 10, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight + 4;
        }
    }

    void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // A tip is shown only for an index above 0, and only once the battle's string table
        // exists.
        if (tipIndex > 0 && battle.stringTable != null) {
            String[] tip = wrapText(battle.stringTable[tipIndex], screenWidth - 20, true, 0, true);
            for (int i = 0; i < tip.length; i++) {
                drawTextLine(tip[i], 10, screenHeight / 3 + i * lineHeight, g, 0xffffff, 0);
            }
        }
        int p = progress < 0 ? 100 : progress;
        g.setColor(0x808080);
        g.drawRect(20, screenHeight * 3 / 4, screenWidth - 41, 6);
        g.setColor(0xffffff);
        // For a width of 176 the outline is 135 pixels wide and the fill spans 134 * p / 100, so p
        // = 50 fills 67 pixels.
        g.fillRect(21, screenHeight * 3 / 4 + 1, (screenWidth - 42) * p / 100, 5);
    }

    /**
     * A shadow of 0 means no shadow, so black cannot be used as a shadow colour.
     */
    static void drawTextLine(String text, int x, int y, Graphics g, int color, int shadow) {
        if (shadow != 0) {
            g.setColor(shadow);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The colour of a fade step: level 0 is the base colour, 255 (or -255) its opposite. */
    void setFadeColor(Graphics g, int base, int level) {
        // The sign of level is ignored and values above 255 count as 255.
        int a = Math.min(255, Math.abs(level));
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = base >> shift & 0xff;
            // Each channel c moves toward 255 - c by a/255: for c = 32 and a = 255 the result is
            // 223, and a = 0 keeps 32. Only the three low bytes are set.
            color |= (c + ((255 - c) - c) * a / 255) << shift;
        }
        g.setColor(color);
    }

    void drawFrame(Graphics g, int style, int variant, int x, int y, int w, int h, short[] clip) {
        // style and variant are passed through to LevelManager's framed sprite.
        ui.drawFramedSprite(g, x, y, w, h, 0xfff0c8, 8, 8, style, 0, variant, clip);
    }

    void drawBorder(Graphics g, int color, int inset, int x, int y, int w, int h) {
        g.setColor(color == 1 ? 0x402010 : 0xc89850);
        // Colour 1 draws the dark border and any other value the light one, inset on each side.
        g.drawRect(x + inset, y + inset, w - 1 - 2 * inset, h - 1 - 2 * inset);
    }

    /**
     * Width without markup: '&' drops itself and the next character, and '*' is dropped. Example:
     * "&3Hi*" measures as "Hi".
     */
    int measureText(String text) {
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                i++;
            } else if (c != '*') {
                plain.append(c);
            }
        }
        return font.stringWidth(plain.toString());
    }

    // ---- texts ----

    static String[] splitText(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static boolean overlaps(short[] a, short[] b) {
        // Rectangles given as left, top, right, bottom; sharing only an edge does not count as
        // overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static String getLine(String text, int line) {
        String[] lines = splitText(text, '\n');
        // A line out of range gives "", not an exception.
        return line >= 0 && line < lines.length ? lines[line] : "";
    }

    String getText(int text, int line) {
        return getLine(texts[text], line);
    }

    /**
     * Only a single digit follows %: "%1 won" with args {"A","B"} gives "B won". A missing
     * argument adds nothing, and a % without a digit after it is copied as is.
     */
    static String formatMessage(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '%' && i + 1 < template.length() && Character.isDigit(template.charAt(i + 1))) {
                int n = template.charAt(++i) - '0';
                out.append(n < args.length ? args[n] : "");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Wraps a text to a width; markup (&n colours, * reset) takes no room when markup is set. */
    String[] wrapText(String text, int width, boolean markup, int indent, boolean newlines) {
        Vector out = new Vector();
        String[] paragraphs = newlines ? splitText(text, '\n') : new String[] { text };
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            if (p > 0 && p == paragraphs.length - 1 && rest.length() == 0) {
                break; // a trailing line break ends its line and adds no empty one
            }
            do {
                // The indent narrows only the first line of the whole result, not the first line
                // of each paragraph.
                int room = width - (out.size() == 0 ? indent : 0);
                int cut = rest.length();
                // The cut shrinks one character at a time until the piece fits, but never below 1,
                // so even a too-narrow width still advances.
                while (cut > 1 && (markup ? measureText(rest.substring(0, cut)) : font.stringWidth(rest.substring(0, cut))) > room) {
                    cut--;
                }
                if (cut < rest.length()) {
                    // The line breaks after the last space at or before the cut, keeping that
                    // space at its end. A space at index 0 is not used, so a long word is split
                    // mid-word.
                    int space = rest.lastIndexOf(' ', cut);
                    if (space > 0) {
                        cut = space + 1;
                    }
                }
                // An empty paragraph still passes once and adds one empty line.
                out.addElement(rest.substring(0, cut));
                rest = rest.substring(cut);
            } while (rest.length() > 0);
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    // ---- resources ----

    String readText(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** A text file in sections: a line "=== n" starts section n. */
    String[] readSections(String name) {
        // Lines before the first header are dropped. A header such as "=== 3" seen first also
        // creates empty sections 0 to 2.
        String[] lines = splitText(readText(name), '\n');
        Vector sections = new Vector();
        StringBuffer current = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("=== ")) {
                int n = Integer.parseInt(lines[i].substring(4).trim());
                while (sections.size() <= n) {
                    sections.addElement(new StringBuffer());
                }
                current = (StringBuffer) sections.elementAt(n);
            } else if (current != null) {
                // Lines are joined by '\n', so only a trailing empty line leaves a final '\n', and
                // that one is removed below.
                if (current.length() > 0) {
                    current.append('\n');
                }
                current.append(lines[i]);
            }
        }
        String[] result = new String[sections.size()];
        for (int i = 0; i < result.length; i++) {
            String s = sections.elementAt(i).toString();
            result[i] = s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
        }
        return result;
    }

    /** Data set k: one row a line, columns split by ';'. Row n is id n. */
    void loadVector(int set, Vector table) {
        table.removeAllElements();
        String[] rows = splitText(readText("/table" + set + ".txt"), '\n');
        for (int i = 0; i < rows.length; i++) {
            // An empty last row, such as the one a final newline makes, is skipped; empty rows
            // elsewhere are kept so row numbers stay equal to ids.
            if (rows[i].length() > 0 || i < rows.length - 1) {
                table.addElement(splitText(rows[i], ';'));
            }
        }
    }

    /** A cell of a table: the string into out[0], or else its number; missing cells give the fallback. */
    static int lookup(Vector table, int row, int column, int fallback, String[] out, boolean hex) {
        // Rows out of range, columns past the end and blank cells all give the fallback.
        if (row < 0 || row >= table.size()) {
            return fallback;
        }
        String[] cells = (String[]) table.elementAt(row);
        if (column >= cells.length || cells[column].trim().length() == 0) {
            return fallback;
        }
        if (out != null) {
            // With out given, the raw cell text is returned through out[0] and the return value is
            // still the fallback.
            out[0] = cells[column];
            return fallback;
        }
        // A cell that is not a number throws NumberFormatException; hex cells are read without a
        // prefix.
        return Integer.parseInt(cells[column].trim(), hex ? 16 : 10);
    }

    /**
     * Length 0 means a short length prefix comes first, and a negative prefix means null. The
     * prefix writeArray writes is read back this way.
     */
    static Object readArray(DataInputStream in, int length, int type) throws IOException {
        if (length == 0) {
            length = in.readShort();
            if (length < 0) {
                return null;
            }
        }
        // Type 0 reads UTF strings, 1 ints, 2 shorts, and any other value bytes, the same codes
        // writeArray uses.
        switch (type) {
            case 0: {
                String[] a = new String[length];
                for (int i = 0; i < length; i++) {
                    a[i] = in.readUTF();
                }
                return a;
            }
            case 1: {
                int[] a = new int[length];
                for (int i = 0; i < length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case 2: {
                short[] a = new short[length];
                for (int i = 0; i < length; i++) {
                    a[i] = in.readShort();
                }
                return a;
            }
            default: {
                byte[] a = new byte[length];
                in.readFully(a);
                return a;
            }
        }
    }

    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        if (array == null) {
            // Null is written as length -1, which readArray turns back into null.
            out.writeShort(-1);
            return;
        }
        switch (type) {
            case 0: {
                String[] a = (String[]) array;
                out.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    out.writeUTF(a[i]);
                }
                break;
            }
            case 1: {
                int[] a = (int[]) array;
                out.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    out.writeInt(a[i]);
                }
                break;
            }
            case 2: {
                short[] a = (short[]) array;
                out.writeShort(a.length);
                for (int i = 0; i < a.length; i++) {
                    out.writeShort(a[i]);
                }
                break;
            }
            default: {
                byte[] a = (byte[]) array;
                // Byte arrays are written as a length and the raw bytes, with no per-item framing.
                out.writeShort(a.length);
                out.write(a);
            }
        }
    }

    /**
     * The sprite tables, from text: "img w h colour", "mod image w h", "box l t r b",
     * "frm module,dx,dy ... [! speed hit body]" (the code after ! is the frame's, not a part),
     * "grp category tick speed : frames | frames",
     * "ui n : frames". Each kind is numbered in its order from 0 (boxes from 1).
     */
    void loadSprites() {
        String[] lines = splitText(readText("/sprites.txt"), '\n');
        Vector images = new Vector(), modules = new Vector(), boxes = new Vector(), frames = new Vector();
        Vector groups = new Vector(), flags = new Vector(), codes = new Vector();
        uiLists = new short[32][];
        // A 0 placeholder takes index 0, so "box" lines are numbered from 1 and boxCode can use 0
        // for "no box".
        boxes.addElement(new Integer(0));
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Blank lines and lines starting with '#' are skipped.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // Words are split on single spaces, so a double space gives an empty word that
            // parseInt rejects.
            String[] w = splitText(line, ' ');
            if (w[0].equals("img")) {
                images.addElement(new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3], 16) });
            } else if (w[0].equals("mod")) {
                // First int: the image id in the top byte. Second int: width << 12 | height, each
                // read back as 12 bits.
                modules.addElement(new int[] { Integer.parseInt(w[1]) << 24, Integer.parseInt(w[2]) << 12 | Integer.parseInt(w[3]) });
            } else if (w[0].equals("box")) {
                int code = 0;
                for (int k = 1; k <= 4; k++) {
                    // Each of the four values is offset by 128 into one byte, left in the top
                    // byte: "box -3 -3 3 3" packs to 0x7d7d8383.
                    code = code << 8 | (Integer.parseInt(w[k]) + 128 & 0xff);
                }
                boxes.addElement(new Integer(code));
            } else if (w[0].equals("frm")) {
                Vector parts = new Vector();
                int code = -1;
                for (int k = 1; k < w.length; k++) {
                    if (w[k].equals("!")) {
                        // The code starts from 0x80000000, with the speed shifted to bit 26, the
                        // hit box to bit 13 and the body box at bit 0; a frame without "!" keeps
                        // -1.
                        code = 0x80000000 | Integer.parseInt(w[k + 1]) << 26 | Integer.parseInt(w[k + 2]) << 13 | Integer.parseInt(w[k + 3]);
                        break;
                    }
                    String[] p = splitText(w[k], ',');
                    int dx = p.length > 1 ? Integer.parseInt(p[1]) : 0;
                    int dy = p.length > 2 ? Integer.parseInt(p[2]) : 0;
                    // A part packs module << 20 | (dx + 512) << 10 | (dy + 512). Example: "5,2,-3"
                    // stores 5, 514 and 509; offsets fit -512 to 511.
                    parts.addElement(new Integer(Integer.parseInt(p[0]) << 20 | (dx + 512) << 10 | (dy + 512)));
                }
                int[] f = new int[parts.size()];
                for (int k = 0; k < f.length; k++) {
                    f[k] = ((Integer) parts.elementAt(k)).intValue();
                }
                frames.addElement(f);
                codes.addElement(new Integer(code));
            } else if (w[0].equals("grp")) {
                // Tick sits in the low 4 bits, category from bit 4 and speed from bit 10, stored
                // in unitIds; the frame lists go to unitSpawnPos in the same order.
                flags.addElement(new Integer(Integer.parseInt(w[2]) | Integer.parseInt(w[1]) << 4 | Integer.parseInt(w[3]) << 10));
                String[] anims = splitText(line.substring(line.indexOf(':') + 1), '|');
                short[][] group = new short[anims.length][];
                for (int k = 0; k < anims.length; k++) {
                    group[k] = frameList(anims[k]);
                }
                groups.addElement(group);
            } else if (w[0].equals("ui")) {
                // The text after ':' becomes the ui list numbered by the second word.
                uiLists[Integer.parseInt(w[1])] = frameList(line.substring(line.indexOf(':') + 1));
            }
        }
        imageSpecs = new int[images.size()][];
        images.copyInto(imageSpecs);
        imageCache = new Image[imageSpecs.length];
        imageRefs = new int[imageSpecs.length];
        // Two ints per module, so module m sits at index 2m; drawParts and fillList look it up
        // that way.
        moduleData = new int[modules.size() * 2];
        for (int k = 0; k < modules.size(); k++) {
            int[] m = (int[]) modules.elementAt(k);
            moduleData[2 * k] = m[0];
            moduleData[2 * k + 1] = m[1];
        }
        boxCodes = new int[boxes.size()];
        for (int k = 0; k < boxCodes.length; k++) {
            boxCodes[k] = ((Integer) boxes.elementAt(k)).intValue();
        }
        frameTable = new int[frames.size()][];
        frames.copyInto(frameTable);
        frameCodes = new int[frameTable.length];
        for (int k = 0; k < frameCodes.length; k++) {
            frameCodes[k] = ((Integer) codes.elementAt(k)).intValue();
        }
        unitSpawnPos = new short[groups.size()][][];
        groups.copyInto(unitSpawnPos);
        unitIds = new int[flags.size()];
        for (int k = 0; k < unitIds.length; k++) {
            unitIds[k] = ((Integer) flags.elementAt(k)).intValue();
        }
    }

    /** "3,4,5" or a range "3-5" of frame ids. */
    static short[] frameList(String text) {
        // Items are joined in order: "3-5,8" gives 3, 4, 5, 8. Searching for '-' from index 1 lets
        // a leading minus stay a sign.
        Vector ids = new Vector();
        String[] items = splitText(text.trim(), ',');
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.length() == 0) {
                continue;
            }
            int dash = item.indexOf('-', 1);
            int from = Integer.parseInt(dash > 0 ? item.substring(0, dash) : item);
            int to = dash > 0 ? Integer.parseInt(item.substring(dash + 1)) : from;
            for (int k = from; k <= to; k++) {
                ids.addElement(new Integer(k));
            }
        }
        short[] list = new short[ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = (short) ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }

    /** UI sprite list k: element 0 the images its frames use, element 1 its frames. */
    void fillList(int k, Vector list, boolean keep) {
        // With keep set, a list that is already filled is left as it is.
        if (keep && list.size() > 0) {
            return;
        }
        // Releases the images the list held before, then rebuilds it from ui list k.
        applyArray(list, 0);
        short[] frames = uiLists[k];
        boolean[] used = new boolean[imageCache.length];
        int count = 0;
        for (int i = 0; i < frames.length; i++) {
            int[] parts = frameTable[frames[i]];
            for (int j = 0; j < parts.length; j++) {
                // The image id of the part's module, as drawParts reads it.
                int image = moduleData[(parts[j] >> 20 & 2047) << 1] >> 24 & 0xff;
                if (!used[image]) {
                    used[image] = true;
                    count++;
                }
            }
        }
        // Distinct image ids in ascending order; element 0 of the list, which a later release
        // reads.
        short[] images = new short[count];
        for (int i = 0, n = 0; i < used.length; i++) {
            if (used[i]) {
                images[n++] = (short) i;
            }
        }
        list.addElement(images);
        list.addElement(frames);
        applyArray(images, 1);
    }

    /** Image reference counts: odd modes take the images, even modes let them go. */
    void applyArray(short[] images, int mode) {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            int id = images[i];
            if (id < 0 || id >= imageRefs.length) {
                continue;
            }
            if (mode % 2 == 1) {
                imageRefs[id]++;
                image(id);
            } else if (imageRefs[id] > 0 && --imageRefs[id] == 0) {
                imageCache[id] = null;
            }
        }
    }

    void applyArray(Vector list, int mode) {
        if (list.size() > 0) {
            applyArray((short[]) list.elementAt(0), mode);
            // A release also empties the list, so releasing it again changes no counts.
            if (mode % 2 == 0) {
                list.removeAllElements();
            }
        }
    }

    /** An image: the art is missing, so each is a plain rectangle of its colour. */
    Image image(int id) {
        if (imageCache[id] == null) {
            int[] spec = imageSpecs[id];
            Image img = Image.createImage(spec[0], spec[1]);
            Graphics g = img.getGraphics();
            g.setColor(spec[2]);
            g.fillRect(0, 0, spec[0], spec[1]);
            // Shifting right and masking halves each channel for the outline: 0xff8040 becomes
            // 0x7f4020.
            g.setColor(spec[2] >> 1 & 0x7f7f7f);
            g.drawRect(0, 0, spec[0] - 1, spec[1] - 1);
            imageCache[id] = img;
        }
        return imageCache[id];
    }

    /** A frame's code: step speed (bits 26-29), hit box (13-25) and body box (0-12); -1 when it has none. */
    int decodeFrame(int frame) {
        return frameCodes[frame];
    }

    int boxCode(int index) {
        // Index 0 and any index out of range give 0.
        return index > 0 && index < boxCodes.length ? boxCodes[index] : 0;
    }

    void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int part, short[] clip) {
        if (anim != null && anim.length > 0) {
            // The frame wraps through the list: with 4 frames, frame 6 or -6 both draw entry 2.
            drawParts(g, anim[Math.abs(frame) % anim.length], x, y, part, clip);
        }
    }

    void drawSprite(Graphics g, Vector list, int x, int y, int index, int part, short[] clip) {
        if (list.size() > 1) {
            short[] frames = (short[]) list.elementAt(1);
            drawParts(g, frames[Math.abs(index) % frames.length], x, y, part, clip);
        }
    }

    void drawImage(Graphics g, int frame, int x, int y, short[] clip, int part, int width, int height) {
        // The clip set here stays in force after the call, since drawParts restores the clip it
        // found.
        g.setClip(0, 0, width, height);
        drawParts(g, frame, x, y, part, clip);
    }

    /** Draws the parts of a frame, each module centred on its offset from (x, y). */
    void drawParts(Graphics g, int frame, int x, int y, int part, short[] clip) {
        // The caller's clip is saved and restored at the end, so the clip rectangle (left, top,
        // right, bottom) applies only to this frame.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        int[] parts = frameTable[frame];
        for (int i = 0; i < parts.length; i++) {
            // A part of 0 or above draws only that part; -1 draws all of them.
            if (part >= 0 && i != part) {
                continue;
            }
            int module = (parts[i] >> 20 & 2047) << 1;
            int w = moduleData[module + 1] >> 12 & 0xfff;
            int h = moduleData[module + 1] & 0xfff;
            Image img = image(moduleData[module] >> 24 & 0xff);
            // Offsets lose their 512 bias and the module is centred: dx stored as 514 with width
            // 20 gives x + 2 - 10.
            int px = x + (parts[i] >> 10 & 1023) - 512 - w / 2;
            int py = y + (parts[i] & 1023) - 512 - h / 2;
            // The region is trimmed to the image size, so a module larger than its image draws
            // only what exists.
            g.drawRegion(img, 0, 0, Math.min(w, img.getWidth()), Math.min(h, img.getHeight()), 0, px, py, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- music ----

    /** Plays a track (loops -1 or 0: for ever) through the phone's player; a negative track stops it. */
    void playMusic(int track, int loops) {
        // The track is stored even with sound off; a negative track leaves the stored track
        // untouched.
        if (track >= 0) {
            musicTrack = (byte) track;
            musicLoops = (byte) loops;
        }
        if (!soundEnabled) {
            return;
        }
        if (player != null) {
            player.close();
            player = null;
        }
        if (track < 0) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music" + track + ".wav"), "audio/x-wav");
            // Any loop count of 0 or less becomes -1, which the player treats as endless.
            player.setLoopCount(loops > 0 ? loops : -1);
            player.start();
        } catch (Exception e) {
            // Any failure leaves no player, and the game goes on silent.
            player = null;
        }
    }
}
