/*
 * Shows modal text dialogs over the battle screen. run picks a width and height for the mode and
 * word-wraps the message into the shared lines array. It then plays an opening animation for that
 * mode and blocks in a key-polling loop that refreshes the canvas every 50 ms, until a key or a
 * timeout sets a nonzero result. paint draws whatever state run and pageLines leave in the fields,
 * so they must agree on mode, width, top, heights, progress and the wrapped lines. Text may carry
 * inline colour codes, '&' plus one digit to switch colour and '*' to switch back, and pageLines,
 * drawText and drawLines parse them the same way.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance is shared through getInstance. lines, mode, keyAction, cursorBase and animOffset
 * are static, so any dialog opened while another runs overwrites its text and mode.
 */
public class MessageDialog {
    protected GameCanvas2 canvas;
    protected BattleScreen screen;
    /**
     * Wrapped message lines of the running dialog. run fills them and clears them again before it
     * returns, so paint only finds them while run is active.
     */
    public static String[] lines;
    /**
     * Dialog mode of the last run call. It selects the layout, the opening animation, the key
     * handling (6 and above means two-digit number entry) and the drawing branch in paint and
     * drawText.
     */
    public static byte mode;
    /**
     * Kind of the last accepted key: 1 for the confirm keys and 2 for the cancel keys.
     */
    public static byte keyAction;
    /**
     * Number currently entered in number-entry mode, recomputed as tens * 10 + units at the start
     * of every paint.
     */
    protected static int cursorBase;
    /**
     * Which digit the up/down keys change in number entry: 0 for tens, any other value for units.
     * run starts it at 1.
     */
    protected byte digitIndex;
    protected byte tens;
    protected byte units;
    protected byte extra;
    /**
     * Canvas layout mode chosen by show or showConfirm. paint writes it back into the canvas on
     * every frame.
     */
    protected byte savedState;
    /**
     * When true, modes 1 to 9 draw two full-screen borders over the frame and mode 1 hides its
     * prompt sprite. show clears it and showConfirm sets it for mode 1.
     */
    protected boolean overlay;
    private String[] options;
    private short width;
    private short contentHeight;
    private short frameHeight;
    private short top;
    /**
     * Bit flags for the accepted keys. With 0x1 confirm returns 1, with 0x2 cancel returns 2, and
     * with 0x4 either key returns 4 and the timeout may fire. With none of the low three bits set,
     * both keys return 4. With 0x8, run finishes with a full redraw on the battle state.
     */
    private byte buttonFlags;
    private byte selectedOption;
    /**
     * Sprite data rather than codes. paint and drawList hand it to drawSprite as a face or icon
     * next to the text.
     */
    private short[] optionCodes;
    public static int animOffset;
    public String caption;
    private int currentLine;
    public short charCount;
    private short lineIndex;
    private String[] wrappedLines;
    public byte progress;
    private static MessageDialog instance;
    byte pendingAction;
    
    /**
     * Private so that only getInstance can build the shared instance. The canvas is taken from the
     * battle screen once and kept.
     */
    private MessageDialog(BattleScreen battleScreen) {
        this.options = null;
        this.optionCodes = null;
        this.caption = "";
        this.currentLine = 0;
        this.wrappedLines = null;
        this.digitIndex = 0;
        this.tens = 0;
        this.units = 0;
        this.extra = 0;
        this.pendingAction = -1;
        this.screen = battleScreen;
        this.canvas = battleScreen.canvas;
        this.overlay = false;
    }
    
    /**
     * The battleScreen argument is only used on the first call. Later calls return the existing
     * instance even when a different screen is passed.
     */
    public static MessageDialog getInstance(final BattleScreen battleScreen) {
        if (MessageDialog.instance == null) {
            MessageDialog.instance = new MessageDialog(battleScreen);
        }
        return MessageDialog.instance;
    }
    
    public void reset() {
        this.optionCodes = null;
        this.options = null;
        MessageDialog.lines = null;
        this.wrappedLines = null;
    }
    
    /**
     * Shows a message and waits for it to be dismissed. With buttonFlags 8 and no timeout, both
     * the confirm and the cancel keys end it with result 4.
     */
    void show(final String s, final short[] array, final int n) {
        this.overlay = false;
        // Unless the canvas keeps a fixed layout, modes below 6 use layout 5 and the others use
        // 27. savedState records the result so paint can restore it every frame.
        if (!this.canvas.fixedLayout) {
            if (n < 6) {
                this.canvas.layoutMode = 5;
            }
            else {
                this.canvas.layoutMode = 27;
            }
        }
        this.savedState = this.canvas.layoutMode;
        this.run(s, 8, 0, null, array, n);
        // Outside level 33 in canvas state 101, this marks the screen dirty and redraws once more
        // after the dialog closes.
        if (this.canvas.state == 101 && this.screen.levelIndex != 33) {
            final BattleScreen screen = this.screen;
            screen.dirtyFlags |= 0x1;
            this.canvas.refresh();
        }
    }
    
    /**
     * Yes/no prompt using buttonFlags 11 (bits 0x1, 0x2 and 0x8). Confirm returns 1, so this is
     * true, and cancel returns 2, so this is false.
     */
    boolean showConfirm(final String s, final int n) {
        if (n == 1) {
            this.overlay = true;
        }
        if (!this.canvas.fixedLayout) {
            this.canvas.layoutMode = 6;
        }
        this.savedState = this.canvas.layoutMode;
        return this.run(s, 11, 0, null, null, n) == 1;
    }
    
    /**
     * Blocks until the dialog closes and returns the result code: 1 confirm, 2 cancel, 4 dismiss.
     * When options are given, the selected option index is placed above bit 8, so option 2
     * confirmed gives 1 | 2 << 8 = 513. n is a timeout in loop ticks of about 50 ms plus drawing
     * time, and 0 disables it.
     */
    int run(final String text, final int buttonFlags, final int n, final String[] options, final short[] optionCodes, final int mode) {
        MessageDialog.mode = (byte)mode;
        // Number entry always starts at 01 with the units digit selected.
        this.tens = 0;
        this.units = 1;
        this.digitIndex = 1;
        this.width = (short)(GameCanvas2.screenWidth - 16);
        this.optionCodes = optionCodes;
        this.buttonFlags = (byte)buttonFlags;
        switch (mode) {
            case 0:
            case 5: {
                this.width = (short)(GameCanvas2.screenWidth - 36);
                // In modes 0 and 5, frameHeight is not set here, so the max uses the value an
                // earlier run left, or 0 on the first call.
                MessageDialog.lines = this.canvas.wrapText(text, this.width, true, 0, true);
                this.contentHeight = (short)Math.max(MessageDialog.lines.length * this.canvas.lineHeight, (int)this.frameHeight);
                break;
            }
            case 1:
            case 6:
            case 7:
            case 8:
            case 9: {
                // The box height is three text lines plus 10 pixels of padding. The content is
                // never shorter than that, and taller text raises contentHeight.
                this.frameHeight = (short)(this.canvas.lineHeight * 3 + 10);
                this.width = (short)(GameCanvas2.screenWidth * 8 / 10);
                MessageDialog.lines = this.canvas.wrapText(text, this.width - 15, true, 0, true);
                this.contentHeight = (short)Math.max(MessageDialog.lines.length * this.canvas.lineHeight + 8, (int)this.frameHeight);
                break;
            }
            case 2: {
                // Mode 2 caps the box at three lines plus 8 pixels and then fits the frame to the
                // content. For example, with lineHeight 14 the cap is 50: two lines give 38, and
                // five lines give 80, which is clamped to 50. An extra caption line is counted
                // only while the screen is active and a caption is set.
                this.frameHeight = (short)(this.canvas.lineHeight * 3 + 8);
                this.width = (short)(GameCanvas2.screenWidth * 8 / 10);
                MessageDialog.lines = this.canvas.wrapText(text, this.width - 20, true, 0, true);
                if (this.screen.active) {
                    if (this.caption.equals("")) {
                        this.contentHeight = (short)(MessageDialog.lines.length * this.canvas.lineHeight + 10);
                    }
                    else {
                        this.contentHeight = (short)(MessageDialog.lines.length * this.canvas.lineHeight + 10 + this.canvas.lineHeight);
                    }
                }
                else {
                    this.contentHeight = (short)(MessageDialog.lines.length * this.canvas.lineHeight + 10);
                }
                if (this.contentHeight > this.frameHeight) {
                    this.contentHeight = this.frameHeight;
                }
                this.frameHeight = this.contentHeight;
                break;
            }
            case 3: {
                this.width = (short)(GameCanvas2.screenWidth - 16);
                MessageDialog.lines = this.canvas.wrapText(text, this.width, true, 0, true);
                this.contentHeight = (short)(MessageDialog.lines.length * this.canvas.lineHeight);
                break;
            }
            case 4: {
                this.width = (short)(GameCanvas2.screenWidth - 6);
                MessageDialog.lines = this.canvas.wrapText(text, this.width, true, 0, true);
                this.contentHeight = (short)(MessageDialog.lines.length * this.canvas.lineHeight);
                break;
            }
        }
        // Any button flag reserves half a line below the text.
        if ((this.buttonFlags & 0x7) != 0x0) {
            this.contentHeight += this.canvas.lineHeight / 2;
        }
        if (options != null) {
            this.options = options;
            this.contentHeight += options.length * this.canvas.lineHeight;
            this.frameHeight += options.length * this.canvas.lineHeight;
        }
        // Content taller than two thirds of the screen is clamped, and the overflow becomes scroll
        // steps. For example, with screenHeight 320 the limit is 213, so contentHeight 260 with
        // lineHeight 15 gives (260 - 213) / 15 = 3 steps, plus 2 when buttons are shown.
        if (this.contentHeight > GameCanvas2.screenHeight * 2 / 3) {
            this.canvas.scrollRange = (this.contentHeight - GameCanvas2.screenHeight * 2 / 3) / this.canvas.lineHeight;
            this.contentHeight = (short)(GameCanvas2.screenHeight * 2 / 3);
            if ((this.buttonFlags & 0x7) != 0x0) {
                final GameCanvas2 canvas = this.canvas;
                canvas.scrollRange += 2;
            }
        }
        else {
            this.canvas.scrollRange = 0;
        }
        int i = 0;
        this.canvas.scrollPos = 0;
        this.selectedOption = 0;
        final int margin = 4;
        // Default placement is 4 pixels above the bottom edge. The mode switch below overrides it
        // for modes 1 to 4 and 6 to 9.
        this.top = (short)(GameCanvas2.screenHeight - this.contentHeight - margin);
        switch (mode) {
            case 1: {
                this.top = (short)(GameCanvas2.screenHeight - this.frameHeight);
                // progress steps through 60, 80 and 100, with a redraw after each step. paint
                // scales the frame by it, so the box grows over three frames before the text is
                // paged in.
                this.progress = 40;
                while (this.progress < 100) {
                    this.progress += 20;
                    this.canvas.refresh();
                    this.canvas.pause(10);
                }
                this.pageLines(MessageDialog.lines, this.frameHeight, false, this.width, this.top, mode);
                break;
            }
            case 2:
            case 6:
            case 7:
            case 8:
            case 9: {
                this.top = (short)(GameCanvas2.screenHeight / 2 - this.contentHeight / 2);
                this.progress = 40;
                while (this.progress < 100) {
                    this.progress += 20;
                    this.canvas.refresh();
                    this.canvas.pause(10);
                }
                this.pageLines(MessageDialog.lines, this.contentHeight, false, this.width, this.top, mode);
                break;
            }
            case 3: {
                this.top = (short)(GameCanvas2.screenHeight - GameCanvas2.screenHeight / 4);
                // The mode 3 banner widens lineSpacing up to half a line and back to 0. paint
                // draws the text only once it is back at 0.
                while (this.screen.lineSpacing < this.canvas.lineHeight / 2) {
                    final BattleScreen screen = this.screen;
                    ++screen.lineSpacing;
                    this.canvas.refresh();
                    this.canvas.pause(10);
                }
                while (this.screen.lineSpacing > 0) {
                    final BattleScreen screen2 = this.screen;
                    --screen2.lineSpacing;
                    this.canvas.refresh();
                    this.canvas.pause(10);
                }
                this.screen.lineSpacing = 0;
                break;
            }
            case 4: {
                this.top = (short)(this.contentHeight / 2);
                // fade the lines in one after another
                for (int n3 = 0; n3 < MessageDialog.lines.length; ++n3) {
                    // For each line, animOffset runs from 250 down to 0 in steps of 10, which is
                    // 25 frames of 20 ms. paint fades the line at lineIndex by it and draws the
                    // earlier lines solid. i = 1 afterwards skips the key loop, so mode 4 always
                    // returns 1.
                    MessageDialog.animOffset = 250;
                    this.lineIndex = (byte)n3;
                    while (MessageDialog.animOffset > 0) {
                        MessageDialog.animOffset -= 10;
                        this.canvas.refresh();
                        this.canvas.pause(20);
                    }
                }
                MessageDialog.animOffset = 0;
                this.canvas.pause(300);
                i = 1;
                break;
            }
            case 5: {
                MessageDialog.animOffset = 0;
                // Mode 5 is timed rather than key-driven. updateAnimation derives the fade from
                // the elapsed time for 3000 ms, and then the dialog returns 1.
                this.screen.startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - this.screen.startTime < 3000L) {
                    this.updateAnimation();
                    this.canvas.refresh();
                    this.canvas.pause(20);
                }
                i = 1;
                MessageDialog.animOffset = 0;
                break;
            }
        }
        int n2 = 0;
        if (mode != 5) {
            // Clears selection state before the key loop starts.
            this.canvas.clearSelection();
        }
        while (i == 0) {
            final int pollKey = this.canvas.pollKey();
            if (pollKey != 0) {
                if (options != null) {
                    // With options, up/down move the selection. When more options remain below the
                    // selection than scroll steps remain, the view scrolls down one step so the
                    // selection stays visible.
                    this.selectedOption = (byte)GameCanvas2.moveCursor(this.selectedOption, options.length, pollKey, 6);
                    if (this.canvas.scrollRange > 0 && options.length - this.selectedOption > this.canvas.scrollRange - this.canvas.scrollPos) {
                        final GameCanvas2 canvas2 = this.canvas;
                        ++canvas2.scrollPos;
                    }
                }
                else if (this.canvas.scrollRange > 0) {
                    // Without options, the keys scroll the text within 0 to scrollRange.
                    this.canvas.scrollPos = GameCanvas2.moveCursor(this.canvas.scrollPos, this.canvas.scrollRange, pollKey, 2);
                }
                // In modes below 6, each key's result depends on buttonFlags. For confirm, bit 0x4
                // is checked last and so wins over 0x1. For cancel, 0x2 is checked before 0x4.
                if (mode < 6) {
                    switch (pollKey) {
                        case -5:
                        case -6:
                        case 42:
                        case 53: {
                            MessageDialog.keyAction = 1;
                            if ((this.buttonFlags & 0x7) == 0x0) {
                                i = 4;
                            }
                            if ((this.buttonFlags & 0x1) == 0x1) {
                                i = 1;
                            }
                            if ((this.buttonFlags & 0x4) != 0x4) {
                                break;
                            }
                            i = 4;
                            break;
                        }
                        case -8:
                        case -7: {
                            MessageDialog.keyAction = 2;
                            if ((this.buttonFlags & 0x7) == 0x0) {
                                i = 4;
                            }
                            if ((this.buttonFlags & 0x2) == 0x2) {
                                i = 2;
                                break;
                            }
                            if ((this.buttonFlags & 0x4) == 0x4) {
                                i = 4;
                                break;
                            }
                            break;
                        }
                    }
                }
                else {
                    switch (pollKey) {
                        case -5:
                        case -6:
                        case 53: {
                            // In number entry, confirm always returns 1 and cancel always returns
                            // 2, whatever buttonFlags holds.
                            MessageDialog.keyAction = (byte)(i = 1);
                            break;
                        }
                        case -7:
                        case -8: {
                            MessageDialog.keyAction = (byte)(i = 2);
                            break;
                        }
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case 50:
                        case 52:
                        case 54:
                        case 56: {
                            // two-digit number entry: left/right switches the digit, up/down changes it
                            if (pollKey != -2 && pollKey != 56) {
                                // Up raises the selected digit. Units wrap from 9 to 0 and carry
                                // into tens. Anything above bonusLevel resets to 01, so with
                                // bonusLevel 25, 19 goes to 20 but 25 goes to 01.
                                if (pollKey == -1 || pollKey == 50) {
                                    if (this.digitIndex == 0) {
                                        ++this.tens;
                                    }
                                    else {
                                        ++this.units;
                                        if (this.units > 9) {
                                            this.units = 0;
                                            ++this.tens;
                                        }
                                    }
                                    if (this.tens * 10 + this.units > this.screen.bonusLevel) {
                                        this.tens = 0;
                                        this.units = 1;
                                    }
                                }
                                else {
                                    // Left and right toggle between the tens and units digits.
                                    this.digitIndex = (byte)((this.digitIndex == 0) ? 1 : 0);
                                }
                            }
                            else if (this.digitIndex == 0) {
                                // Tens below 0 wrap to the highest allowed tens. Units are lowered
                                // as well if the result would exceed bonusLevel.
                                --this.tens;
                                if (this.tens < 0) {
                                    this.tens = (byte)(this.screen.bonusLevel / 10);
                                    if (this.tens * 10 + this.units > this.screen.bonusLevel) {
                                        this.units = (byte)(this.screen.bonusLevel % 10);
                                    }
                                }
                            }
                            else {
                                // Units reaching 0 while tens is 0 wrap to bonusLevel itself.
                                // Going below 0 with tens set borrows nothing and shows 9, capped
                                // by bonusLevel. So with bonusLevel 25, 01 goes to 25 and 10 goes
                                // to 19.
                                --this.units;
                                if (this.units <= 0) {
                                    if (this.tens == 0) {
                                        this.tens = (byte)(this.screen.bonusLevel / 10);
                                        this.units = (byte)(this.screen.bonusLevel % 10);
                                    }
                                    else if (this.units < 0) {
                                        this.units = 9;
                                        if (this.tens * 10 + this.units > this.screen.bonusLevel) {
                                            this.units = (byte)(this.screen.bonusLevel % 10);
                                        }
                                    }
                                }
                            }
                            // 00 is never left standing; it becomes 01.
                            if (this.tens * 10 + this.units == 0) {
                                this.tens = 0;
                                this.units = 1;
                                break;
                            }
                            break;
                        }
                    }
                    this.canvas.clearSelection();
                }
            }
            // Every tick, whether or not a key came, marks the screen dirty, advances
            // statusWords[0] and redraws, so animations keep running while the dialog waits.
            final BattleScreen screen3 = this.screen;
            screen3.dirtyFlags |= 0x1;
            final BattleScreen screen4 = this.screen;
            ++screen4.statusWords[0];
            this.canvas.refresh();
            this.canvas.pause(50);
            // Number-entry modes skip the tick counter, so they never time out.
            if (mode >= 6) {
                continue;
            }
            ++n2;
            final GameCanvas2 canvas3 = this.canvas;
            ++canvas3.frameCount;
            // The timeout only fires when 0x4 is set or no flags are set, and it ends the dialog
            // as if confirmed.
            if (n > 0 && n2 > n && ((this.buttonFlags & 0x4) == 0x4 || this.buttonFlags == 0)) {
                i = 1;
            }
        }
        if (mode != 5) {
            this.canvas.clearSelection();
        }
        this.optionCodes = null;
        if (this.options != null) {
            // The option index is packed into the result before options is cleared a few lines
            // below.
            i |= this.selectedOption << 8;
        }
        // Clears the shared text so paint stops drawing it, and resets the caption for the next
        // dialog.
        MessageDialog.lines = null;
        this.wrappedLines = null;
        this.caption = "";
        this.options = null;
        MessageDialog.animOffset = 0;
        // Uses the buttonFlags argument, which equals the field set at the start. dirtyFlags 127
        // sets the low seven bits for a full redraw.
        if ((buttonFlags & 0x8) != 0x0 && this.canvas.state == 101 && this.screen.levelIndex != 33) {
            this.screen.dirtyFlags = 127;
            this.canvas.refresh();
        }
        return i;
    }
    
    void pageLines(final String[] array, final int contentHeight, final boolean b, final int n, final int top, final int n2) {
        this.resetLayout();
        this.canvas.clearSelection();
        this.contentHeight = (short)contentHeight;
        this.width = (short)n;
        this.top = (short)top;
        this.wrappedLines = new String[array.length];
        this.wrappedLines[0] = "";
        for (int i = 0; i < array.length; ++i) {
            this.wrappedLines[i] = array[i];
        }
        // carry a colour code that is still open at the end of a line over to the next line
        for (int j = 0; j < array.length; ++j) {
            boolean b2 = false;
            int n3 = 0;
            for (int k = 0; k < this.wrappedLines[j].length(); ++k) {
                if (this.wrappedLines[j].charAt(k) == '&') {
                    b2 = true;
                    n3 = k + 1;
                }
                if (b2 && this.wrappedLines[j].charAt(k) == '*') {
                    b2 = false;
                }
            }
            if (b2 && j + 1 < array.length) {
                this.wrappedLines[j + 1] = "&" + this.wrappedLines[j].charAt(n3) + this.wrappedLines[j + 1];
            }
        }
        for (int l = 0; l < array.length; ++l) {
            this.lineIndex = 1;
            int frameCount = 0;
            // Before each even line after the first, this waits here for any key while the frame
            // keeps animating.
            if (l % 2 == 0 && l > 0) {
                while (this.canvas.pollKey() == 0) {
                    final GameCanvas2 canvas = this.canvas;
                    ++canvas.frameCount;
                    final BattleScreen screen = this.screen;
                    ++screen.statusWords[0];
                    final BattleScreen screen2 = this.screen;
                    screen2.dirtyFlags |= 0x1;
                    this.canvas.refresh();
                    this.canvas.pause(50);
                }
                this.canvas.clearSelection();
            }
            // drawText shows the lines ending at currentLine, so advancing it reveals the next
            // line.
            this.currentLine = l;
            switch (n2) {
                case 1:
                case 2:
                case 6:
                case 7:
                case 8: {
                    frameCount = this.canvas.frameCount;
                    this.canvas.frameCount = frameCount + 1;
                    // charCount counts the characters revealed so far plus one per line break. It
                    // is only accumulated in modes 1, 2, 6, 7 and 8.
                    this.charCount += (short)(this.wrappedLines[l].length() + 1);
                    break;
                }
            }
        }
        this.canvas.clearSelection();
    }
    
    public void resetLayout() {
        this.lineIndex = (short)(this.currentLine = 0);
        this.charCount = 0;
        this.wrappedLines = null;
    }
    
    void drawText(final Graphics graphics, final int n, int n2, final short[] array, int maxLines, final int n3) {
        graphics.setFont(this.canvas.font);
        int y = n2 + 4;
        switch (MessageDialog.mode) {
            case 1: {
                // Mode 1 puts the caption with a trailing colon at the left. Mode 2 centres it,
                // but only while the screen is active, matching the extra line run reserved for
                // it.
                if (!this.caption.equals("")) {
                    graphics.setColor(5069823);
                    graphics.drawString(this.caption + ":", 14, y + 2, 0);
                    y += this.canvas.lineHeight + 1;
                    break;
                }
                break;
            }
            case 2: {
                if (!this.caption.equals("") && this.screen.active) {
                    graphics.setColor(9129459);
                    graphics.drawString(this.caption, GameCanvas2.screenWidth / 2 - this.canvas.font.stringWidth(this.caption) / 2, y, 0);
                    y += this.canvas.lineHeight;
                    break;
                }
                break;
            }
        }
        // The clip keeps the text inside the content box's height.
        graphics.setClip(n, n2, GameCanvas2.screenWidth, this.contentHeight);
        graphics.setFont(this.canvas.font);
        int n4 = this.wrappedLines.length;
        if (n4 > maxLines) {
            n4 = maxLines;
        }
        int currentLine = this.currentLine - n4 + 1;
        if (currentLine < 0) {
            currentLine = 0;
        }
        byte b = 0;
        for (int i = 0; i < n4; ++i) {
            // The modulo keeps the index inside the array. Because start is clamped at 0 and n4 is
            // at most the line count, it never actually wraps.
            final int n5 = (i + currentLine) % this.wrappedLines.length;
            if (this.wrappedLines[n5] == null) {
                break;
            }
            int n6 = 0;
            // "&n" switches to colour n, '*' switches back to the default colour
            for (int j = 0; j < this.wrappedLines[n5].length(); ++j) {
                if (this.wrappedLines[n5].charAt(j) == '&') {
                    // The code must be a single decimal digit. The next iteration skips that digit
                    // because the character before it is '&'.
                    b = (byte)Integer.parseInt(this.wrappedLines[n5].substring(j + 1, j + 2));
                }
                else if (this.wrappedLines[n5].charAt(j) == '*') {
                    b = 0;
                }
                else if (j <= 0 || this.wrappedLines[n5].charAt(j - 1) != '&') {
                    this.applyTextColor(graphics, b, true);
                    // These modes centre each line using the measured width of the whole line,
                    // colour codes included.
                    if (MessageDialog.mode == 2 || MessageDialog.mode == 6 || MessageDialog.mode == 7 || MessageDialog.mode == 8) {
                        graphics.drawString(String.valueOf(this.wrappedLines[n5].charAt(j)), n + 1 + n6 + this.width / 2 - this.canvas.measureText(this.wrappedLines[n5]) / 2, y, 0);
                    }
                    else {
                        graphics.drawString(String.valueOf(this.wrappedLines[n5].charAt(j)), n + 1 + n6, y, 0);
                    }
                    n6 += this.canvas.font.stringWidth("" + this.wrappedLines[n5].charAt(j));
                }
            }
            y += this.canvas.lineHeight;
        }
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    }
    
    /**
     * Draws coloured lines at n, n2 with the same '&' and '*' codes as drawText. When b is true, x
     * is never reset and y never advances, so all lines run on as one row. b2 picks which default
     * colour code 0 uses.
     */
    void drawLines(final Graphics graphics, final String[] array, final int n, int n2, final boolean b, final boolean b2) {
        byte b3 = 0;
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (!b) {
                n3 = 0;
            }
            for (int j = 0; j < array[i].length(); ++j) {
                if (array[i].charAt(j) == '&') {
                    b3 = (byte)Integer.parseInt(array[i].substring(j + 1, j + 2));
                }
                else if (array[i].charAt(j) == '*') {
                    b3 = 0;
                }
                else if (j <= 0 || array[i].charAt(j - 1) != '&') {
                    this.applyTextColor(graphics, b3, b2);
                    graphics.drawString(String.valueOf(array[i].charAt(j)), n + 1 + n3, n2 + n4, 0);
                    n3 += this.canvas.font.stringWidth("" + array[i].charAt(j));
                }
            }
            if (!b) {
                n4 += this.canvas.lineHeight;
            }
        }
    }
    
    /**
     * Codes 1 to 5 each map to a fixed colour. Code 0, and any other value, falls back to one of
     * two defaults chosen by b2.
     */
    private void applyTextColor(final Graphics graphics, final byte b, final boolean b2) {
        switch (b) {
            case 2: {
                graphics.setColor(2983680);
                break;
            }
            case 1: {
                graphics.setColor(5069823);
                break;
            }
            case 4: {
                graphics.setColor(9196371);
                break;
            }
            case 3: {
                graphics.setColor(16739110);
                break;
            }
            case 5: {
                graphics.setColor(12139008);
                break;
            }
            default: {
                if (b2) {
                    graphics.setColor(6897999);
                    break;
                }
                graphics.setColor(6175525);
                break;
            }
        }
    }
    
    /**
     * Draws a scrollable list in a box at n, n2 of size n3 by n4, starting at row n5. When sprite
     * data is given, the sprite is drawn at the box's top-left and the text is shifted right by
     * the sprite's frame width.
     */
    void drawList(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final String[] array, final int n5, final short[] array2) {
        int n6 = 0;
        if (array2 != null) {
            final short[] array3 = { 0, 0, 0, 0 };
            // array3 starts at zero and receives the frame bounds, left and top in slots 0 and 1
            // and right in slot 2. The sprite is offset by left and top so its frame lines up with
            // the box corner.
            this.canvas.ui.unionFrameBounds(0, 0, array2[0], array3, -1);
            this.canvas.drawSprite(graphics, array2, n - array3[0], n2 - array3[1], this.canvas.frameCount, -1, null);
            n6 += array3[2] - array3[0];
        }
        graphics.setClip(n, n2, n3, n4);
        int n7 = n2 + 1;
        final int n8 = n4 / this.canvas.lineHeight;
        for (int i = 0; i < n8; ++i) {
            final int n9 = i + n5;
            if (n9 >= array.length) {
                break;
            }
            // Rows that would extend past the bottom of the box are not drawn, even when n8 allows
            // them, because headings take two extra pixels each.
            if (n7 + this.canvas.lineHeight > n2 + n4) {
                break;
            }
            // lines starting with '#' are headings
            if (array[n9].length() > 0 && array[n9].charAt(0) == '#') {
                ++n7;
                final String substring = array[n9].substring(1);
                GameCanvas2.drawTextLine(substring, n + n6 + 1, n7, graphics, 16739110, 12887695);
                ++n7;
            }
            else {
                final String s = array[n9];
                GameCanvas2.drawTextLine(s, n6 + n + 1, n7, graphics, 6897999, 12887695);
            }
            n7 += this.canvas.lineHeight;
        }
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        // The up arrow appears once the list has scrolled. The down arrow appears while scrollPos
        // + 1 is still below scrollRange.
        if (this.canvas.scrollPos > 0) {
            this.canvas.drawSprite(graphics, this.canvas.arrowImage, GameCanvas2.screenWidth / 2 - 5, n2 + n4, 3, 2, null);
        }
        if (this.canvas.scrollPos + 1 < this.canvas.scrollRange) {
            this.canvas.drawSprite(graphics, this.canvas.arrowImage, GameCanvas2.screenWidth / 2 + 5, n2 + n4, 3, 3, null);
        }
    }
    
    /**
     * Draws the dialog from the fields run and pageLines leave behind. n is the left edge that
     * centres the box, and n2 is the bottom limit for the options list.
     */
    void paint(final Graphics graphics) {
        MessageDialog.cursorBase = this.tens * 10 + this.units;
        final int n = (GameCanvas2.screenWidth - this.width) / 2;
        int n2 = this.top + this.contentHeight;
        int rightEdge = GameCanvas2.screenWidth - 2;
        int screenWidth = GameCanvas2.screenWidth;
        int n3 = 0;
        // These modes draw the frame only as wide as the dialog instead of the full screen.
        if (MessageDialog.mode == 2 || MessageDialog.mode == 6 || MessageDialog.mode == 7 || MessageDialog.mode == 8) {
            screenWidth = this.width;
            n3 = (GameCanvas2.screenWidth - screenWidth) / 2;
            rightEdge = n + screenWidth - 2;
        }
        this.canvas.layoutMode = this.savedState;
        switch (MessageDialog.mode) {
            case 0: {
                this.canvas.ui.drawFramedSprite(graphics, n, this.top, this.width, this.frameHeight, 1248525, 17, 16, 1, 6, 2, null);
                this.drawList(graphics, n + 4, this.top + 2, this.width, this.contentHeight, MessageDialog.lines, this.canvas.scrollPos, this.optionCodes);
                break;
            }
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9: {
                final int n4 = (screenWidth - 10) / 2;
                // The frame grows from its centre with progress. For example, with progress 60,
                // frame width 192 and frameHeight 50, it is 115 by 30 and drawn 25 - 15 = 10
                // pixels below top.
                this.canvas.drawFrame(graphics, 0, (MessageDialog.mode == 1) ? 0 : 2, GameCanvas2.screenWidth / 2 - screenWidth * this.progress / 100 / 2, this.top + (this.frameHeight / 2 - this.frameHeight / 2 * this.progress / 100), screenWidth * this.progress / 100, this.frameHeight * this.progress / 100, null);
                // Text appears only after the box is fully open and pageLines has built
                // wrappedLines.
                if (this.progress >= 100 && this.wrappedLines != null) {
                    if (MessageDialog.mode == 2) {
                        int length = MessageDialog.lines.length;
                        if (length > 2) {
                            length = 2;
                        }
                        this.drawText(graphics, n, this.top + 1, this.optionCodes, length, 6897999);
                    }
                    else {
                        if (this.optionCodes != null) {
                            // The sprite is anchored at the left or right screen edge according to
                            // faceOnLeft and animates with frameCount / 3.
                            this.canvas.drawSprite(graphics, this.optionCodes, this.canvas.faceOnLeft ? 0 : GameCanvas2.screenWidth, this.top, this.canvas.frameCount / 3, -1, null);
                        }
                        this.drawText(graphics, n + 8, this.top + 2, this.optionCodes, 2, 6897999);
                    }
                }
                if (this.overlay) {
                    this.canvas.drawBorder(graphics, 1, 1, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    this.canvas.drawBorder(graphics, 0, 0, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                }
                // Number-entry layout: a label, the price unitPrice * cursorBase, two boxes
                // holding the tens and units digits, and arrow sprites above and below the
                // selected digit.
                if (MessageDialog.mode >= 6 && this.progress >= 100) {
                    final int n5 = GameCanvas2.screenWidth / 2 - 1 - this.canvas.buttonWidth;
                    final int n6 = GameCanvas2.screenWidth / 2 + 1;
                    graphics.setColor(6897999);
                    graphics.drawString(this.screen.stringTable[128], n5 - 2, this.top + 2 + this.canvas.lineHeight + 6, 24);
                    this.canvas.ui.drawNumber(graphics, this.canvas.spriteList, 0, ManagementScreen.digitSpacing, this.screen.unitPrice * MessageDialog.cursorBase, GameCanvas2.screenWidth / 2 + screenWidth / 2 - 20, this.top + 2 + this.canvas.lineHeight + 6, 4, 1, 0, null);
                    this.canvas.drawSprite(graphics, this.canvas.spriteList, GameCanvas2.screenWidth / 2 + screenWidth / 2 - 19, this.top + 2 + this.canvas.lineHeight + 6 - 2, 5, 2, null);
                    this.canvas.ui.fillClippedRect(graphics, n5, this.top + 2 + this.canvas.lineHeight + 6, this.canvas.buttonWidth, this.canvas.lineHeight, 14595212, null);
                    this.canvas.ui.fillClippedRect(graphics, n6, this.top + 2 + this.canvas.lineHeight + 6, this.canvas.buttonWidth, this.canvas.lineHeight, 14595212, null);
                    graphics.setColor(16711680);
                    graphics.drawString("" + this.tens, n5 + this.canvas.buttonWidth / 4, this.top + 2 + this.canvas.lineHeight + 6, 20);
                    graphics.drawString("" + this.units, n6 + this.canvas.buttonWidth / 4, this.top + 2 + this.canvas.lineHeight + 6, 20);
                    this.canvas.drawSprite(graphics, this.canvas.spriteList, ((this.digitIndex == 0) ? n5 : n6) + (this.canvas.buttonWidth - 7) / 2, this.top + 2 + this.canvas.lineHeight + 6 - 7, 5, 6, null);
                    this.canvas.drawSprite(graphics, this.canvas.spriteList, ((this.digitIndex == 0) ? n5 : n6) + (this.canvas.buttonWidth - 7) / 2, this.top + 2 + this.canvas.lineHeight + 6 + this.canvas.lineHeight + 2, 5, 10, null);
                }
                else if (MessageDialog.mode == 9 && this.progress >= 100) {}
                rightEdge -= 5;
                n2 += 2;
                break;
            }
            case 3: {
                // The separator spans the first line's width plus 8 pixels on each side. The text
                // appears only once run's spacing animation has returned to 0.
                this.screen.paintSeparator(graphics, GameCanvas2.screenWidth / 2 - this.canvas.font.stringWidth(MessageDialog.lines[0]) / 2 - 8, GameCanvas2.screenHeight - GameCanvas2.screenHeight / 4, GameCanvas2.screenWidth / 2 + this.canvas.font.stringWidth(MessageDialog.lines[0]) / 2 + 8);
                if (this.screen.lineSpacing == 0) {
                    graphics.setColor(13948116);
                    graphics.drawString(MessageDialog.lines[0], GameCanvas2.screenWidth / 2 - this.canvas.font.stringWidth(MessageDialog.lines[0]) / 2, GameCanvas2.screenHeight - GameCanvas2.screenHeight / 4, 0);
                    break;
                }
                break;
            }
            case 4: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // When the overlay curtain is down, black bars cover the top and bottom. From
                // gameState 2 onward they also cover the top and bottom bar heights.
                if (this.screen.overlay != null && this.screen.overlay.curtainDown) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas2.screenWidth, this.screen.overlay.curtainHeight + ((this.screen.gameState < 2) ? 0 : BattleScreen.topBarHeight));
                    graphics.fillRect(0, GameCanvas2.screenHeight - this.screen.overlay.curtainHeight - ((this.screen.gameState < 2) ? 0 : BattleScreen.bottomBarHeight), GameCanvas2.screenWidth, this.screen.overlay.curtainHeight);
                }
                // Lines before lineIndex are drawn solid and the line at lineIndex is faded by
                // animOffset. This is how run's mode 4 loop reveals them one after another.
                for (int i = 0; i < this.lineIndex + 1; ++i) {
                    int n7 = 0;
                    if (this.lineIndex == i) {
                        this.canvas.setFadeColor(graphics, 0, MessageDialog.animOffset);
                    }
                    else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(MessageDialog.lines[i], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 - this.top + i * this.canvas.lineHeight, 17);
                }
                break;
            }
            case 5: {
                // A negative animOffset, the fade-out phase of updateAnimation, fades against the
                // other base colour.
                if (MessageDialog.animOffset < 0) {
                    this.canvas.setFadeColor(graphics, 16777215, MessageDialog.animOffset);
                }
                else {
                    this.canvas.setFadeColor(graphics, 0, MessageDialog.animOffset);
                }
                final int n8 = 10;
                for (int j = 0; j < MessageDialog.lines.length; ++j) {
                    // Lines are spaced 20 pixels apart and placed from a y derived from the screen
                    // height.
                    graphics.drawString(MessageDialog.lines[j], GameCanvas2.screenWidth / 2 - this.canvas.font.stringWidth(MessageDialog.lines[j]) / 2, GameCanvas2.screenHeight - (GameCanvas2.screenHeight - 90) / 4 - MessageDialog.lines.length * n8 + j * 2 * n8, 0);
                }
                // With n2 at -20, the options loop below stops at once, so mode 5 never shows
                // options.
                n2 = -20;
                break;
            }
        }
        graphics.setClip(n, this.top, this.width, this.contentHeight);
        if (this.options != null) {
            // Options are centred under the message lines and stop at n2. The selected one gets
            // its own colour and a sprite on each side.
            int n9 = this.top + (MessageDialog.lines.length * this.canvas.lineHeight + 2);
            final int n10 = n + this.width / 2;
            for (int k = 0; k < this.options.length; ++k) {
                if (n9 >= n2) {
                    break;
                }
                final int n11 = this.canvas.font.stringWidth(this.options[k]) / 2;
                GameCanvas2.drawTextLine(this.options[k], n10 - n11, n9, graphics, (k == this.selectedOption) ? 9568433 : 7340168, 13619151);
                if (k == this.selectedOption) {
                    this.canvas.drawSprite(graphics, this.canvas.spriteList, n10 - n11 - 2, n9 + this.canvas.lineHeight / 2, 2, 0, null);
                    this.canvas.drawSprite(graphics, this.canvas.spriteList, n10 + n11 + 2, n9 + this.canvas.lineHeight / 2, 2, 1, null);
                }
                n9 += this.canvas.lineHeight;
            }
        }
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        if (MessageDialog.mode == 1 && this.progress >= 100 && !this.overlay) {
            // The bobbing prompt uses frameCount / 2 % 3, moving 0, 1 or 2 pixels.
            this.canvas.drawSprite(graphics, this.canvas.spriteList, GameCanvas2.screenWidth - 22, GameCanvas2.screenHeight - 12 + this.canvas.frameCount / 2 % 3, 5, 10, null);
        }
    }
    
    /**
     * Computes the mode 5 fade from the time since startTime. From 0 to 1000 ms animOffset rises
     * linearly to 255, for example 127 at 500 ms. Between 1000 and 2000 ms it keeps its last
     * value. After 2000 ms it falls below 0, reaching -127 at 2500 ms and -255 at 3000 ms.
     */
    void updateAnimation() {
        // fade in during the first second, fade out after the second second
        if (System.currentTimeMillis() - this.screen.startTime < 1000L) {
            MessageDialog.animOffset = (int)(255L * (System.currentTimeMillis() - this.screen.startTime) / 1000L);
        }
        else if (System.currentTimeMillis() - this.screen.startTime > 2000L) {
            MessageDialog.animOffset = -(int)(255L * (System.currentTimeMillis() - this.screen.startTime - 2000L) / 1000L);
        }
    }

    static {
        // Start values for the shared statics before any dialog has run.
        MessageDialog.lines = null;
        MessageDialog.mode = 0;
        MessageDialog.keyAction = 0;
        MessageDialog.cursorBase = 0;
        MessageDialog.animOffset = 0;
    }
}
