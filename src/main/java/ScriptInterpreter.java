/**
 * Decodes packed 32-bit script commands and runs them against the battle screen and its canvas.
 * Each int carries an event kind, a map filter and a 4-bit opcode, and executeCommands dispatches
 * on the opcode to helpers for text, scene effects, unit setup and movement, map loading and stat
 * changes. Several helpers block by calling advanceFrame in a loop until a condition holds, such
 * as emptied path queues, a finished animation or a curtain height; advanceFrame steps the hero
 * and preview unit, moves the camera, repaints and pauses. The game's hasDialog, pendingConfirm
 * and paintLocked flags are raised around those loops and lowered afterwards, and executeCommands
 * refuses to run while pendingConfirm is set. The remaining methods drive unit wandering, walking
 * toward tiles and capacity checks on the hero's counts and bagUsed/bagCapacity counters.
 */
public class ScriptInterpreter
{
    protected GameCanvas2 screen;
    protected BattleScreen game;
    /**
     * Last tile coordinates from an opcode 3 command with a nonzero x. These are separate from
     * game.targetX/targetY, which moveTowards, loadMap and advanceFrame use as the camera target.
     */
    int targetX = 0;
    int targetY = 0;
    /**
     * Result of the most recent opcode 6 stat change. Opcode 10 sub-mode 5 reads it after each
     * nested run; it keeps its old value when a nested run executes no opcode 6.
     */
    boolean actionSucceeded = false;
    /**
     * Slot cursor for the opcode 10 sub-mode 5 chain. It persists across calls, is reset to 2 only
     * for event kind 4, rises by one per nested run and ends the chain once it passes 11.
     */
    int slotCounter = 0;
    int pendingTicks = 0;

    /**
     * Keeps both the game and its canvas so the helpers can reach either one. A null game throws
     * here, because game.canvas is read at once.
     */
    public ScriptInterpreter(BattleScreen game)
    {
        this.game = game;
        this.screen = game.canvas;
    }

    /**
     * Walks the whole command array in order and runs each command whose kind matches. It returns
     * true when a kind-4 event ran an opcode other than 3, 8 or 14, or when an opcode stops the
     * scan early with true (1, 14 mode 1, several 10/5 exits). A refused opcode 6 returns false.
     * Example: 0x41000000 has kind 4, filter 1, bit 27 clear and opcode 0, so it shows text only
     * when mapX is 1.
     */
    boolean executeCommands(int[] commands, int eventKind, int mapX, int mapY, String[] texts, Unit unit)
    {
        // A mapX of 7 ends the call before any command is looked at, just like a null array.
        if ((commands == null) || (mapX == 7))
        {
            return false;
        }
        // pendingConfirm is set during the waits in moveFocusUnit and actorCommand's path wait, so
        // any script run started in that time does nothing.
        if (this.game.pendingConfirm)
        {
            return false;
        }
        boolean result = false;
        int i = 0;
        for (i = 0; i < commands.length; i++) {
            // bits 28-31: event kind, bits 24-26: map filter, bit 27: filter is matched against mapY instead of mapX
            if ((commands[i] >> 28 & 0xF) == eventKind)
            {
                int mapFilter = commands[i] >> 24 & 0x7;
                // Filter 0 matches every map. Example: filter 3 with bit 27 clear runs only when
                // mapX is 3; with bit 27 set it runs only when mapY is 3.
                if ((mapFilter == 0) || (((commands[i] >> 27 & 0x1) != 0 ? 1 : 0) == 0 ? mapFilter == mapX : mapFilter == mapY))
                {
                    // Text scroll and choice cursor are reset before every matched command,
                    // whatever its opcode.
                    this.screen.textOffset = 0;
                    this.screen.choiceIndex = 0;
                    // Outside a dialog, any matched command cancels the hero's queued path.
                    if ((this.game != null) && (this.game.hero != null) && (!this.game.hasDialog))
                    {
                        this.game.hero.pathQueue.removeAllElements();
                        this.game.musicPlaying = false;
                    }
                    // bits 20-23: command opcode
                    int n = commands[i] >> 20 & 0xF;
                    // For kind-4 events, this block runs only for opcodes other than 14, 3 and 8.
                    // It puts an idle hero back in its resting frame, clears the selection and
                    // makes the call report true.
                    if ((eventKind == 4) && (n != 14) && (n != 3) && (n != 8))
                    {
                        if (this.game.hero.pathQueue.size() == 0) {
                            this.game.hero.setAnimationFrame(this.game.hero.stateBytes[9], this.game.hero.stateBytes[11], 0);
                        }
                        this.screen.clearSelection();
                        result = true;
                    }
                    switch (n)
                    {
                        case 8:
                        {
                            // Opcode 8 fields: argc (bits 10-19) picks a turn buffer or a text,
                            // value (bits 5-9) and slot (bits 0-4). A value of 8 sets the speaker
                            // from texts[argc] instead of touching a buffer.
                            int unitId = this.game.statusField(2, 0, false);
                            int argc = commands[i] >> 10 & 0x3FF;
                            int value = commands[i] >> 5 & 0x1F;
                            int slot = commands[i] & 0x1F;
                            if (value == 8)
                            {
                                this.screen.speaker = texts[argc];
                            }
                            else if (this.game.turnBuffers[argc] != null)
                            {
                                // A value of 0 leaves the buffer byte unchanged, but the unit
                                // clearing below still happens.
                                if (value > 0)
                                {
                                    this.game.turnBuffers[argc][slot] = ((byte)value);
                                }
                                // Only when argc equals the id from statusField(2, 0, false): each
                                // unit whose stateBytes[8] equals slot gets stateBytes[7] set to
                                // -1.
                                if (argc == unitId) {
                                    for (int j = 0; j < this.game.units.size(); j++)
                                    {
                                        Unit u = (Unit)this.game.units.elementAt(j);
                                        if (u.stateBytes[8] == slot)
                                        {
                                            u.stateBytes[7] = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 3:
                        {
                            // Opcode 3 fields: x in bits 12-19, y in bits 4-11, facing in bits
                            // 0-3. An x of 0 keeps the stored target, but getTurnByte is still
                            // called with it.
                            int x = commands[i] >> 12 & 0xFF;
                            int y = commands[i] >> 4 & 0xFF;
                            int facing = commands[i] & 0xF;
                            if (x > 0)
                            {
                                this.targetX = x;
                                this.targetY = y;
                            }
                            this.game.getTurnByte(x, y, facing, true);
                            break;
                        }
                        case 14:
                        {
                            // Opcode 14 fields: page in bits 14-19, target state in bits 12-13,
                            // dialog mode in bits 10-11, index in bits 0-9.
                            int page = commands[i] >> 14 & 0x3F;
                            int targetState = commands[i] >> 12 & 0x3;
                            int dialogMode = commands[i] >> 10 & 0x3;
                            int index = commands[i] & 0x3FF;
                            // Mode 1 saves the current state, switches to state 2, stores page and
                            // index and blocks escape. It then loads a map at the screen centre
                            // and returns true, so later commands in the array are skipped.
                            if (dialogMode == 1)
                            {
                                this.game.stateBeforeBattle = this.game.gameState;
                                this.game.gameState = 2;
                                this.game.prevState = ((byte)page);
                                BattleScreen.savedMode = ((byte)index);
                                ManagementScreen.escapeAllowed = false;
                                loadMap(0, BattleScreen.screenCenterX, BattleScreen.screenCenterY, 0);
                                return true;
                            }
                            // Mode 0 makes the same state switch to targetState without loading a
                            // map. Mode 2 only sets messageIndex and rerolls encounter steps. Mode
                            // 3 does nothing.
                            if (dialogMode == 0)
                            {
                                this.game.stateBeforeBattle = this.game.gameState;
                                this.game.gameState = ((byte)targetState);
                                this.game.prevState = ((byte)page);
                                BattleScreen.savedMode = ((byte)index);
                            }
                            else if (dialogMode == 2)
                            {
                                BattleScreen.messageIndex = ((byte)page);
                                this.game.rollEncounterSteps();
                            }
                            break;
                        }
                        case 13:
                        {
                            // Opcode 13 fields: the 6-bit unit id is passed as unitCommand's type
                            // and the 2-bit mode as its target, with two 6-bit parameters.
                            int modeId = commands[i] >> 18 & 0x3;
                            int unitId = commands[i] >> 12 & 0x3F;
                            int paramA = commands[i] >> 6 & 0x3F;
                            int paramB = commands[i] & 0x3F;
                            unitCommand(unitId, modeId, (byte)paramA, (byte)paramB);
                            break;
                        }
                        case 2:
                            // The whole command word goes in as the second argument, which is
                            // where moveFocusUnit decodes its fields.
                            moveFocusUnit(n, commands[i]);
                            break;
                        case 9:
                        {
                            // Opcode 9 fields: bits 17-19 choose actorCommand's sub-command (its
                            // target) and bits 12-16 the unit tag (its type); the two 6-bit values
                            // follow.
                            int targetSlot = commands[i] >> 17 & 0x7;
                            int delta = commands[i] >> 12 & 0x1F;
                            byte amplitude = (byte)(commands[i] >> 6 & 0x3F);
                            byte intensity = (byte)(commands[i] & 0x3F);
                            actorCommand(delta, targetSlot, amplitude, intensity);
                            break;
                        }
                        case 10:
                        {
                            // Opcode 10 fields: sub-mode in bits 16-19, target in bits 11-15, item
                            // in bits 3-10, colour in bits 0-2. Only sub-modes 5 and 6 do
                            // anything.
                            int subMode = commands[i] >> 16 & 0xF;
                            int targetIndex = commands[i] >> 11 & 0x1F;
                            int itemIndex = commands[i] >> 3 & 0xFF;
                            int colorValue = commands[i] & 0x7;
                            switch (subMode)
                            {
                                // Sub-mode 6 marks itemCounts[itemIndex] as 1; an index past the
                                // array throws.
                                case 6:
                                    this.game.itemCounts[itemIndex] = 1;
                                    break;
                                case 5:
                                    // For kind 4 the chain restarts at slot 2 with subIndex set to
                                    // twice countReadyHeroes(1). For any other kind, slotCounter
                                    // and subIndex carry over from the previous call.
                                    if (eventKind == 4)
                                    {
                                        this.slotCounter = 2;
                                        this.game.subIndex = ((byte)(this.game.countReadyHeroes(1) * 2));
                                    }
                                    // itemCounts[9] equal to 1 blocks the whole chain with string
                                    // 130.
                                    if (this.game.itemCounts[9] == 1)
                                    {
                                        MessageDialog.getInstance(this.game).show(this.game.stringTable[130], null, 1);
                                        return true;
                                    }
                                    // Each pass requires subIndex >= (baseIndex+1)*10 and
                                    // itemCounts[baseIndex] == 0; otherwise it shows string 129
                                    // and stops. Example: subIndex 24 passes baseIndex 0 (needs
                                    // 10) and 1 (needs 20), then fails at 2 (needs 30).
                                    for (int baseIndex = 0; baseIndex < 10; baseIndex++) {
                                        // Slots below 7 rerun this same command array as event
                                        // kind 9, with the slot as both filters. From slot 7 on,
                                        // the script after facedScript is used with slot minus 5,
                                        // so slot 7 matches filter 2.
                                        if (this.slotCounter < 7)
                                        {
                                            if ((this.game.subIndex < (baseIndex + 1) * 10) || (this.game.itemCounts[baseIndex] != 0))
                                            {
                                                MessageDialog.getInstance(this.game).show(this.game.stringTable[129], null, 1);
                                                return true;
                                            }
                                            executeCommands(commands, 9, this.slotCounter, this.slotCounter, texts, unit);
                                            this.slotCounter += 1;
                                            // Stops the chain when the nested run's stat change
                                            // was refused.
                                            if (!this.actionSucceeded)
                                            {
                                                return true;
                                            }
                                        }
                                        else
                                        {
                                            if ((this.game.subIndex < (baseIndex + 1) * 10) || (this.game.itemCounts[baseIndex] != 0))
                                            {
                                                MessageDialog.getInstance(this.game).show(this.game.stringTable[129], null, 1);
                                                return true;
                                            }
                                            // This branch reads scriptTable and messageTable at
                                            // facedScript + 1, so both tables must reach that
                                            // index.
                                            executeCommands(this.game.scriptTable[(this.game.facedScript + 1)], 9, this.slotCounter - 5, this.slotCounter - 5, this.game.messageTable[(this.game.facedScript + 1)], unit);
                                            this.slotCounter += 1;
                                            if (!this.actionSucceeded)
                                            {
                                                return true;
                                            }
                                        }
                                        // A pass that leaves slotCounter at 12 or more ends the
                                        // chain with string 130.
                                        if (this.slotCounter > 11)
                                        {
                                            MessageDialog.getInstance(this.game).show(this.game.stringTable[130], null, 1);
                                            return true;
                                        }
                                    }
                                    break;
                            }
                            continue;
                        }
                        case 0:
                            showText(unit, commands[i], texts);
                            break;
                        case 4:
                            runSceneCommand(commands[i], unit, texts);
                            break;
                        case 5:
                            setupUnit(eventKind, commands[i], unit);
                            continue;
                        case 1:
                        {
                            // Opcode 1 fields: flags in bits 14-19, x in bits 8-13, y in bits 2-7,
                            // facing in bits 0-1. The scan returns right after the map load, so no
                            // later command runs on the replaced level.
                            int colorCode = commands[i] >> 14 & 0x3F;
                            int offset = commands[i] >> 8 & 0x3F;
                            int mask = commands[i] >> 2 & 0x3F;
                            int toggle = commands[i] & 0x3;
                            loadMap(colorCode, offset, mask, toggle);
                            return true;
                        }
                        case 7:
                        {
                            // Opcode 7 fields: mode in bits 14-15, index in bits 9-13, flags in
                            // bits 7-8, delay in bits 0-6. Modes 2 and 3 both reach applyHealing,
                            // which receives the mode itself.
                            int mode = commands[i] >> 14 & 0x3;
                            int index = commands[i] >> 9 & 0x1F;
                            int flags = commands[i] >> 7 & 0x3;
                            int delay = commands[i] & 0x7F;
                            switch (mode)
                            {
                                case 3:
                                case 2:
                                    this.game.applyHealing(mode, index, flags, delay);
                                    break;
                                case 1:
                                    this.game.teachSkill(index, delay);
                                    break;
                                case 0:
                                    this.game.setHeroActive(index, flags, delay);
                                    break;
                            }
                            continue;
                        }
                        case 6:
                        {
                            // Opcode 6 stores the payload biased by 100 in 8 bits, so the delta
                            // ranges from -100 to 155. Example: stored 105 gives +5 and stored 97
                            // gives -3.
                            int key = commands[i] >> 12 & 0xFF;
                            int payload = (commands[i] >> 4 & 0xFF) - 100;
                            // For modes 8 and 9 the key is replaced by payload*10; canChangeStat
                            // accepts these modes unconditionally.
                            int mode = commands[i] & 0xF; if ((mode == 8) || (mode == 9)) {
                                key = payload * 10;
                            }
                            // The check runs with apply set, so it updates bagUsed itself, and the
                            // capacity test inside it is skipped.
                            if (canChangeStat(key, mode, payload, true))
                            {
                                this.actionSucceeded = true;
                                this.game.hero.applyAction(key, mode, payload);
                            }
                            else
                            {
                                // A refused change aborts the scan, so later commands in the array
                                // do not run.
                                this.actionSucceeded = false;
                                return false;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     * Shows texts[p0] line by line through MessageDialog in style p1. Style 3 shows each line with
     * style 4; styles 1 and 2 parse line prefixes first; any other style shows nothing but still
     * resets and repaints. hasDialog stays set for the whole call.
     */
    private void showText(Unit unit, int command, String[] texts) {
        this.screen.pauseCounter = 0;
        this.game.hasDialog = true;
        // Fields: text index in bits 14-19, style in bits 10-13, a 6-bit value in bits 4-9, and p3
        // in bits 0-3.
        int p0 = command >> 14 & 0x3F;

        int p1 = command >> 10 & 0xF;
        int p2 = command >> 4 & 0x3F;
        int p3 = command & 0xF;

        int i = 0;
        // Applies only when p3 is 0, a unit is given and the game is not in state 2.
        if ((p3 == 0) && (unit != null) && (this.game.gameState != 2))
        {
            // turn the speaking unit to face the hero
            byte heroDir = this.game.hero.stateBytes[9];
            // Directions two apart are taken as opposite. Example: hero direction 3 gives 1, and
            // hero direction 0 gives 2.
            byte type = (byte)(heroDir >= 2 ? heroDir - 2 : heroDir + 2);
            unit.setAnimationFrame(type, type, unit.stateBytes[10]);
        }
        // texts[p0] must exist and be non-null.
        String[] lines = GameCanvas2.splitText(texts[p0], '\n');

        switch (p1)
        {
            case 3:
                for (i = 0; i < lines.length; i++) {
                    MessageDialog.getInstance(this.game).show(lines[i], null, 4);
                }
                break;
            case 1:
            case 2:
                for (i = 0; i < lines.length; i++)
            {
                int faceId = 0;
                short[] face = null;
                // Every line must be non-empty, since its first character is read unguarded.
                char c0 = lines[i].charAt(0);
                int unitIndex = 0;
                // '@' prefix: two-digit unit index and two-digit face id; '$' prefix: unit to scroll to
                if ((c0 == '@') || (c0 == '^'))
                {
                    // For '@' the line must continue with a two-digit unit index and a two-digit
                    // face id, such as "@0102"; '^' only drops the marker.
                    lines[i] = lines[i].substring(1);
                    if (c0 == '@')
                    {
                        unitIndex = Integer.parseInt(lines[i].substring(0, 2));
                        lines[i] = lines[i].substring(2);
                        faceId = Integer.parseInt(lines[i].substring(0, 2));
                        lines[i] = lines[i].substring(2);
                        // A face id of 0 means no portrait.
                        if (faceId > 0)
                        {
                            // Uses the first spawnTable[1] entry whose unitIds bits 4-9 equal 51,
                            // falling back to entry 0, and takes its image faceId-1.
                            int idx = 0;
                            for (int f = 0; f < this.game.spawnTable[1].length; f++) {
                                short mask = this.game.spawnTable[1][f];
                                if (((this.screen.unitIds[mask] >> 4) & 0x3F) == 51) {
                                    idx = f;
                                    break;
                                }
                            }
                            face = this.screen.unitSpawnPos[this.game.spawnTable[1][idx]][(faceId - 1)];
                            // Face ids 1-3 put the portrait on the left and 4 or more on the
                            // right.
                            if (faceId < 4) {
                                this.screen.faceOnLeft = true;
                            } else
                                this.screen.faceOnLeft = false;
                        }
                    }
                }
                // A '$' after any '@' or '^' part pans the camera before the line is shown.
                if (lines[i].charAt(0) == '$')
                {
                    lines[i] = lines[i].substring(1);
                    String unitStr = lines[i].substring(0, 2);
                    byte parsed = 0;
                    byte targetId = 0;
                    // Two digits are tried first; if that parse fails, one digit is used. Example:
                    // "$3x..." fails on "3x", so it reads 3 and keeps "x...".
                    try {
                        parsed = (byte)Integer.parseInt(unitStr);
                        lines[i] = lines[i].substring(2);
                        targetId = parsed;
                    } catch (Exception e) {
                        parsed = (byte)Integer.parseInt(lines[i].substring(0, 1));
                        lines[i] = lines[i].substring(1);
                        targetId = parsed;
                    }
                    // Pans in steps of 8 to the first unit whose tag (stateBytes[13]) equals the
                    // id. An id of 0 matches nothing.
                    for (int u = 0; u < this.game.units.size(); u++)
                    {
                        Unit target = (Unit)this.game.units.elementAt(u);
                        boolean found = targetId != 0;
                        if (found)
                        {
                            found = target.stateBytes[13] == targetId;
                        }
                        if (found)
                        {
                            moveTowards(this.game.targetX, this.game.targetY, target.stats[0], target.stats[1], 8);
                            break;
                        }
                    }
                    // Id 1 also pans to the hero, after any unit with tag 1 has been visited.
                    if (targetId == 1)
                    {
                        moveTowards(this.game.targetX, this.game.targetY, this.game.hero.stats[0], this.game.hero.stats[1], 8);
                    }
                }
                // Text before the first ':' becomes the caption. Example: "Guard:Halt" shows
                // "Halt" with caption "Guard".
                for (int pos = 0; pos < lines[i].length(); pos++)
                {
                    if (lines[i].charAt(pos) == ':')
                    {
                        MessageDialog.getInstance(this.game).caption = lines[i].substring(0, pos);
                        lines[i] = lines[i].substring(pos + 1);
                        break;
                    }
                }
                MessageDialog.getInstance(this.game).show(lines[i], face, p1);
            }
                break;
        }

        // Level 33 skips the dirty bit and the repaint that other levels get after the dialog.
        MessageDialog.getInstance(this.game).reset();
        if (this.game.levelIndex != 33)
        {
            this.game.dirtyFlags |= 0x1;
            this.screen.refresh();
        }
        this.game.hasDialog = false;
    }
    /**
     * Does nothing unless a unit is given or the event kind is 12 or 4. Fields: tag in bits 15-19,
     * index in bits 8-14, a 5-bit value in bits 3-7, and turn in bits 0-2.
     */
    private void setupUnit(int eventKind, int command, Unit unit) {
        if ((unit != null) || (eventKind == 12) || (eventKind == 4))
        {
            int unitTag = command >> 15 & 0x1F;
            int index = command >> 8 & 0x7F;
            int step = command >> 3 & 0x1F;
            int turn = command & 0x7;
            // Turn values 0-3 serve as both the facing and the trigger for tagging and configuring
            // the unit. With kinds 12 or 4 and no unit, turns below 4 do nothing.
            if ((turn < 4) && (unit != null))
            {
                unit.stateBytes[13] = ((byte)unitTag);
                unit.configure(index, 0, 0, false);
                // Only units whose state arrays are longer than 15 get the index at slot 30; index
                // 0 also sets slot 22 to 2.
                if (unit.stateBytes.length > 15)
                {
                    unit.stateBytes[30] = ((byte)index);
                    if (index == 0)
                    {
                        unit.stateBytes[22] = 2;
                    }
                }
                unit.setAnimationFrame(turn, turn, 0);
            }
            else if (turn == 4)
            {
                // Turn 4 stores the tag in lastMode, turn 5 ends the canvas script, and turns 6
                // and 7 do nothing.
                BattleScreen.lastMode = ((byte)unitTag);
            }
            else if (turn == 5)
            {
                this.screen.endScript();
            }
        }
    }

    /**
     * Handles a scene command with the sub-command in bits 17-19, p2 in bits 12-16, p3 in bits
     * 6-11 and p4 in bits 0-5.
     */
    private void runSceneCommand(int command, Unit unit, String[] texts) {
        int param = command >> 17 & 0x7;
        int p2 = command >> 12 & 0x1F;
        int p3 = command >> 6 & 0x3F;
        int p4 = command & 0x3F;
        switch (param)
        {
            // Pans from the current camera target to the pixel centre of tile (p3, p4), moving p2
            // pixels per axis per frame. hasDialog is raised for the pan, and updateMonster
            // returns early while it is set.
            case 5:
            {
                short[] pos = new short[2];
                this.game.gridToScreen(p3, p4, pos);
                this.game.hasDialog = true;
                moveTowards(this.game.targetX, this.game.targetY, pos[0], pos[1], p2);
                this.game.hasDialog = false;
                break;
            }
            // texts[p2] holds one integer per line, parsed into a fresh damageTotals array; a unit
            // must be given. Values wrap to byte range, so 200 becomes -56, and a non-number line
            // throws.
            case 0:
            {
                String[] lines = GameCanvas2.splitText(texts[p2], '\n');
                unit.damageTotals = new byte[lines.length];
                for (int i = 0; i < unit.damageTotals.length; i++) {
                    unit.damageTotals[i] = ((byte)Integer.parseInt(lines[i]));
                }
                unit.stateBytes[29] = 1;
                break;
            }
            // p2 below 4 uses status value 11 and also stores p3 as shopIndex; otherwise it uses
            // status value 7. In both cases p2 is kept in mapOffset.
            case 1:
                this.screen.pauseCounter = 0;
                if (p2 < 4)
                {
                    this.game.statusField(0, 11, true);
                    this.game.mapOffset = ((byte)p2);
                    this.game.shopIndex = ((byte)p3);
                }
                else
                {
                    this.game.statusField(0, 7, true);
                    this.game.mapOffset = ((byte)p2);
                }
                // Pending dialogs are dropped before returnMode is switched to 4.
                this.game.dialogs.removeAllElements();
                this.game.dialogs.trimToSize();
                this.screen.returnMode = 4;
                break;
            case 6:
                // p2 selects the effect: 0 lowers the curtain, 1 raises it, 2 waits, 3 flashes and
                // 4 activates the overlay.
                if (p2 == 0)
                {
                    this.screen.pauseCounter = 0;
                    this.game.overlay.curtainDown = true;
                    this.game.overlay.curtainHeight = 0;
                    if (p3 != 0)
                    {
                        // A nonzero p3 blocks until the curtain reaches screenHeight/6 in states
                        // below 2, or screenHeight/8 otherwise. Example: a height of 320 gives 53
                        // or 40.
                        while (this.game.overlay.curtainHeight < (this.game.gameState < 2 ? GameCanvas2.screenHeight / 6 : GameCanvas2.screenHeight / 8)) {
                            advanceFrame(true);
                        }
                    }
                }
                else if (p2 == 3)
                {
                    this.game.overlay.startFlash((byte)p3, (byte)p4);
                }
                else if (p2 == 4)
                {
                    this.game.overlay.setActive(p3);
                }
                else if (p2 == 2)
                {
                    this.screen.pauseCounter = 0;
                    this.game.hasDialog = true;
		   // Waits p3*10 frames, each ending in pause(70). Example: p3 of 3 gives 30 frames.
		   for(int sd=0;sd < p3*10;sd ++) 
                    {
						this.advanceFrame(true);
					} 
                    this.game.hasDialog = false;
                }
                else if (p2 == 1)
                {
                    this.screen.pauseCounter = 0;
                    // With a nonzero p3 this waits until the curtain height has dropped back to 0.
                    this.game.overlay.curtainDown = false;
                    if (p3 != 0)
                    {
                        while (this.game.overlay.curtainHeight > 0) {
                            advanceFrame(true);
                        }
                    }
                }
                break;
            case 7:
            {
                // Saves only when the confirm dialog built from canvas text (4, 9) is accepted.
                MessageDialog lc = MessageDialog.getInstance(this.game);
                if (lc.showConfirm(this.screen.getText(4, 9), 1)) {
                    this.screen.saveGame(true);
                }
                break;
            }
            case 2:
                // Sets the same two overlay fields as actorCommand's sub-command 5.
                this.game.overlay.flashTimer = ((byte)p3);
                this.game.overlay.shakeMask = ((byte)p4);
                break;
        }
    }

    /**
     * Decodes from its second parameter: unit index in bits 14-19, action in bits 12-13, x in bits
     * 6-11, y in bits 0-5. It then runs frames while the focus unit is busy.
     */
    private void moveFocusUnit(int command, int condition) {
        int unitIndex = condition >> 14 & 0x3F;
        int action = condition >> 12 & 0x3;
        int targetX = condition >> 6 & 0x3F;
        int targetY = condition & 0x3F;

        // Setting -1 first means the wait below ends at once unless layoutGrid2 gives
        // stateBytes[7] another value; frames then run until it returns to -1.
        this.game.focusUnit.stateBytes[7] = -1;
        this.game.layoutGrid2(targetX, targetY, action, unitIndex, 80, null);
        // Both flags are raised for the wait, so executeCommands calls made meanwhile return
        // false.
        this.game.hasDialog = true;
        this.game.pendingConfirm = true;
        while (this.game.focusUnit.stateBytes[7] != -1)
        {
            advanceFrame(true);
        }
        this.game.pendingConfirm = false;
        this.game.hasDialog = false;
    }

    /**
     * With first set, runs level script 0 using getTurnByte(-1, 0, 0, false) as mapX and the
     * status value as mapY. Otherwise it runs the canvas's global script with the status value as
     * both filters.
     */
    public void runEventScript(int mode, boolean first)
    {
        // Read before either branch, so both paths use the same value.
        int y = this.game.statusField(1, 0, false);
        if (first)
        {
            if (this.game.scriptTable != null) {
                executeCommands(this.game.scriptTable[0], mode, this.game.getTurnByte(-1, 0, 0, false), y, this.game.messageTable[0], null);
            }
        }
        else
        {
            executeCommands(this.screen.globalScript, mode, y, y, this.screen.texts, null);
        }
    }

    /**
     * Switches to a new level. The kind-3 commands of the current scriptTable run before
     * ui.enterLevel is called, and the hero's old pixel position is saved when flags is 0.
     */
    void loadMap(int flags, int x, int y, int facing)
    {
        this.game.stepCounter = 0;
        // In canvas state 101 a progress frame is painted and a tip index between 55 and 72 is
        // chosen before loading.
        if (this.screen.state == 101)
        {
            this.screen.progress = 1;
            this.screen.refresh();
            this.screen.tipIndex = this.game.randomRange(55, 72);
        }
        // The level being left is recorded before enterLevel changes levelIndex.
        this.game.returnLevel = this.game.levelIndex;
        if (flags == 0)
        {
            this.game.mapX = this.game.hero.stats[0];
            this.game.mapY = this.game.hero.stats[1];
        }
        // This nested run can itself reach opcode 1 or 14 and call loadMap again.
        runEventScript(3, true);
        this.game.selectUnitAt(3, 0);
        this.game.loading = true;
        this.game.activeList.removeAllElements();
        // Any unit handling below this line sees the new level's data.
        this.screen.ui.enterLevel(flags, x, y, facing, false);
        if (this.screen.state == 101) {
            this.screen.pressedKey = 0;
        }
        short[] tmp_pos = new short[2];
        // Level 0 centres on tile (15, 8) instead of the given x, y.
        if (this.game.levelIndex != 0) {
            this.game.gridToScreen(x, y, tmp_pos);
        } else {
            this.game.gridToScreen(15, 8, tmp_pos);
        }
        this.game.targetX = tmp_pos[0];
        this.game.targetY = tmp_pos[1];
        this.game.centerView(this.game.targetX, this.game.targetY, false, true);
        // The hero is left out of the draw list when the new level equals modeShop.
        if (this.game.levelIndex != this.game.modeShop) {
            this.game.insertUnitSorted(this.game.hero);
        }
        // 127 sets the seven low dirty bits, so the whole view is redrawn.
        this.game.dirtyFlags = 127;
    }

    /**
     * Advances the world by one frame and then repaints and pauses. With force set the camera
     * snaps to game.targetX/targetY; otherwise it follows the hero unless paintLocked is set.
     */
    void advanceFrame(boolean force)
    {
        // States below 2 run the hero's AI step; other states call setHeroActive2 instead.
        if (this.game.gameState < 2) {
            this.game.hero.updateAi(-1, 0);
        } else
            this.game.setHeroActive2((byte)-1, 0);
        this.game.selectUnitAt(-1, 0);
        this.game.resetFocus();

        // Once the preview unit is not attacking and its frame index reaches the last frame of its
        // current sequence, it is killed and animFrame is set to 500.
        if (this.game.previewUnit.alive) {
            this.game.previewUnit.updateAi(-1, 0);
            if (!this.game.previewUnit.attacking)
            {
                if (this.game.previewUnit.stateBytes[6] == this.game.previewUnit.frames[this.game.previewUnit.stateBytes[7]].length - 1)
                {
                    this.game.previewUnit.alive = false;
                    this.game.animFrame = 500;
                }
            }
        }
        // A positive nextStep is moved into phaseCounter once, and nextStep is then set to -1.
        if (this.game.nextStep > 0)
        {
            this.game.phaseCounter = this.game.nextStep;
            this.game.nextStep = -1;
        }
        if (force)
        {
            this.game.centerView(this.game.targetX, this.game.targetY, false, false);
        }
        else if (!this.game.paintLocked)
        {
            this.game.overlay.followTarget(this.game.hero);
        }
        // In states below 2 the draw list is rebuilt each frame with the hero and then sorted.
        if (this.game.gameState < 2)
        {
            this.game.activeList.removeAllElements();
            this.game.insertUnitSorted(this.game.hero);
            this.game.sortAllUnits();
        }
        // Frame tick counter; actorCommand's path wait also increments it on each pass.
        this.game.statusWords[0] += 1;
        this.screen.refresh();
        this.screen.pause(70);
    }

    /**
     * Moves the camera target from (tx, ty) to (dstX, dstY) by dx pixels per axis per frame,
     * rendering each step. Each axis stops on its own when it reaches its destination, and a dx of
     * 0 renders no frames.
     */
    void moveTowards(short tx, short ty, short dstX, short dstY, int dx)
    {
        int xMove = 0;
        // Gives the sign of the distance times dx, or 0 when the axis is already in place.
        if (Math.abs(dstX - tx) > 0) {
            xMove = (dstX - tx) / Math.abs(dstX - tx) * dx;
        }
        int yMove = 0;
        if (Math.abs(dstY - ty) > 0) {
            yMove = (dstY - ty) / Math.abs(dstY - ty) * dx;
        }
        int n = 1;
        boolean m = true;
        // Example: tx 0, dstX 20, dx 8 goes 8, 16 and then clamps to 20, which takes three frames.
        while (((n != 0) && (xMove != 0)) || ((m) && (yMove != 0)))
        {
            // The last step is clamped so it never overshoots the destination.
            if (Math.abs(tx - dstX) >= Math.abs(xMove)) {
                tx = (short)(tx + xMove);
            } else
                tx = dstX;
            if (Math.abs(ty - dstY) >= Math.abs(yMove)) {
                ty = (short)(ty + yMove);
            } else
                ty = dstY;
            if (xMove > 0)
            {
                if (tx >= dstX)
                {
                    tx = dstX;
                    n = 0;
                }
            }
            else if (tx <= dstX)
            {
                tx = dstX;
                n = 0;
            }
            if (yMove > 0)
            {
                if (ty >= dstY)
                {
                    ty = dstY;
                    m = false;
                }
            }
            else if (ty <= dstY)
            {
                ty = dstY;
                m = false;
            }
            // Publishes the step as the camera target, which advanceFrame(true) centres on.
            this.game.targetX = tx;
            this.game.targetY = ty;
            advanceFrame(true);
        }
        this.screen.refresh();
    }

    /**
     * Per-frame behaviour for a unit. It does nothing for units without frames, for phase 50, or
     * when stateBytes[7] is negative. Phase 0 resets the unit to its idle frame; other phases
     * freeze, count down or wander.
     */
    public void updateMonster(Unit hero, int p1, int p2, int phase)
    {
        if ((hero.frames == null) || (phase == 50) || (hero.stateBytes[7] < 0)) {
            return;
        }
        byte[] movePattern = {0, 0, 0, 0, 0 };
        switch (phase)
        {
            // Phase 0 resets the unit to its idle frame.
            case 0:
                hero.setAnimationFrame(hero.stateBytes[9], hero.stateBytes[11], 0); break;
            default:
                // While a dialog runs the unit stays put; bit 0 of p2 also clears its destination
                // and path.
                if (this.game.hasDialog)
                {
                    if ((p2 >> 0 & 0x1) != 0)
                    {
                        hero.stateBytes[27] = -1; hero.stateBytes[28] = -1;
                        hero.pathQueue.removeAllElements();
                        hero.setAnimationFrame(hero.stateBytes[9], hero.stateBytes[11], 0);
                    }
                    return;
                }
                int i;
                // A positive stateBytes[38] is a countdown. Each call decrements it, then either
                // idles or, when stateBytes[20]+1 exceeds 50, calls pursueTarget.
                if (hero.stateBytes[38] > 0)
                {
                    hero.stateBytes[38] -= 1;
                    // A randomBelow(10) result of 6 or more keeps the unit idle for this call.
                    if (this.game.randomBelow(10) >= 6)
                    {
                        hero.setAnimationFrame(hero.stateBytes[9], hero.stateBytes[9], 0);
                    }
                    else
                    {
                        i = 50;
                        if (i < hero.stateBytes[20] + 1) {
                            pursueTarget(hero, i, 0);
                        }
                    }
                    return;
                }
                // With timer stateBytes[4] below 1 and stateBytes[30] zero, a new tile near home
                // (stateBytes[2], stateBytes[3]) is picked.
                if ((hero.stateBytes[4] < 1) && (hero.stateBytes[30] == 0))
                {
                    // pick a random nearby tile to wander to
                    int range = 2;
                    // The offset is randomBelow(4) - 2 per axis. Example: home (5, 5) with draws 0
                    // and 3 gives (3, 6).
                    hero.stateBytes[27] = ((byte)(this.game.randomBelow(range * 2) + hero.stateBytes[2] - range));
                    hero.stateBytes[28] = ((byte)(this.game.randomBelow(range * 2) + hero.stateBytes[3] - range));
                    // Tiles off the map, or on its last row or column, are rejected; the unit
                    // idles but the timer is still reset to randomBelow(60) + 40.
                    if ((hero.stateBytes[27] < 0) || (hero.stateBytes[27] >= this.game.mapTiles[0].length - 1) || (hero.stateBytes[28] < 0) || (hero.stateBytes[28] >= this.game.mapTiles.length - 1))
                    {
                        hero.stateBytes[4] = ((byte)(this.game.randomBelow(60) + 40));
                        hero.setAnimationFrame(hero.stateBytes[9], hero.stateBytes[9], 0);
                    }
                    else
                    {
                        hero.stateBytes[4] = ((byte)(this.game.randomBelow(60) + 40));
                        walkTo(hero, hero.stateBytes[27], hero.stateBytes[28]);
                    }
                }
                else
                {
                    // Otherwise bits 0-1 of p2 cancel the destination and restart the timer.
                    if ((p2 >> 0 & 0x3) != 0)
                    {
                        hero.stateBytes[27] = -1; hero.stateBytes[28] = -1;
                        hero.stateBytes[4] = ((byte)(this.game.randomBelow(60) + 40));
                        hero.setAnimationFrame(hero.stateBytes[9], hero.stateBytes[9], 0);
                    }
                    return;
                }
        }
    }

    void pursueTarget(Unit hero, int p1, int p2) {
        byte[] movePattern = { 0, 0, 0, 0, 0 };
        if (hero.stateBytes[23] == 4) {
            return;
        }
    }

    /**
     * Returns a unit to rest by clearing its countdown, path and destination and restoring
     * stateBytes[39] from stateBytes[24].
     */
    void resetMovement(Unit hero) {
        hero.stateBytes[38] = 0;
        hero.pathQueue.removeAllElements();
        hero.stateBytes[27] = -1; hero.stateBytes[28] = -1;
        hero.stateBytes[39] = hero.stateBytes[24];
        hero.stateBytes[40] = 0;
        // Units holding damageTotals keep stateBytes[29] at 1, matching the flag set in
        // runSceneCommand when that array is loaded.
        if (hero.damageTotals != null) {
            hero.stateBytes[29] = 1;
        }
        else
            hero.stateBytes[29] = 0;
        // Facing is taken modulo 4, so a direction of 6 becomes 2.
        hero.setAnimationFrame(hero.stateBytes[9] % 4, hero.stateBytes[9] % 4, 0);
    }

    /**
     * Counts consecutive calls in which the unit's tile (stateBytes[0], stateBytes[1]) matches the
     * one recorded on the previous call.
     */
    void checkStuck(Unit hero) {
        if ((hero.stateBytes[34] == hero.stateBytes[0]) && (hero.stateBytes[35] == hero.stateBytes[1]))
        {
            hero.stateBytes[33] += 1;
        }
        else {
            hero.stateBytes[33] = 0;
        }
        // After ten such calls in a row the unit's movement is reset and the counter starts again.
        if (hero.stateBytes[33] >= 10) {
            resetMovement(hero);
            hero.stateBytes[40] = 0;
            hero.stateBytes[33] = 0;
        }
        // The current tile is recorded after the comparison, for the next call.
        hero.stateBytes[34] = hero.stateBytes[0];
        hero.stateBytes[35] = hero.stateBytes[1];
    }

    /**
     * Aims a unit at tile (x1, y1) by filling a direction pattern from its pixel centre. Units
     * with stateBytes[23] equal to 4 are left alone.
     */
    void walkTo(Unit hero, byte x1, byte y1) {
        if (hero.stateBytes[23] == 4) {
            return;
        }
        byte[] movePattern = {0, 0, 0, 0, 0};
        short[] pos = new short[2];
        this.game.gridToScreen(x1, y1, pos);
        hero.getDirectionTo(movePattern, pos[0], pos[1]);

        hero.setAnimationFrame(movePattern[0], movePattern[4], 1);
        // The sequence index is the pattern's slot-4 value plus 4.
        hero.stateBytes[7] = ((byte)(movePattern[4] + 4));
    }

    /**
     * Appends tile (x1, y1) to the unit's path and makes the unit visible; the unit must be
     * non-null.
     */
    void queueMove(Unit hero, byte x1, byte y1) {
        this.game.musicPlaying = true;
        hero.visible = true;

        byte[] path = { x1, y1 };
        hero.pathQueue.addElement(path);
        // The queue is never empty right after addElement, so this always walks toward the head of
        // the queue, which may be an older entry than the one just added.
        if (hero.pathQueue.size() != 0)
        {
            walkTo(hero, ((byte[])hero.pathQueue.firstElement())[0], ((byte[])hero.pathQueue.firstElement())[1]);
        }
        else
        {
            hero.setAnimationFrame(hero.stateBytes[9], hero.stateBytes[9], 0);
        }
    }

    /**
     * Checks whether a count change fits the hero's limits. With apply set it also moves bagUsed
     * up or down; the capacity test at the end runs only when apply is false.
     */
    boolean canChangeStat(int value, int statIndex, int delta, boolean apply)
    {
        // Modes 8 and 9 are always accepted and leave bagUsed unchanged.
        if ((statIndex == 8) || (statIndex == 9))
        {
            return true;
        }
        int newEntry = 0;
        // Modes 4-7 work per entry: a positive delta on an entry at 0 or below takes a new slot,
        // and a change that empties an entry frees one.
        if ((statIndex == 4) || (statIndex == 5) || (statIndex == 6) || (statIndex == 7))
        {
            if (delta > 0)
            {
                if (this.game.hero.counts[value][2] <= 0)
                {
                    if (apply) {
                        this.game.hero.bagUsed += 1;
                    }
                    newEntry = 1;
                } else {
                    // Example: a count of 8 plus a delta of 3 against a maxCount of 9 gives 11, so
                    // the change is refused.
                    if (this.game.hero.counts[value][2] + delta > this.game.hero.maxCount)
                    {
                        // In state 2 the refusal is silent; otherwise string 122 is shown.
                        if (this.game.gameState == 2) {
                            return false;
                        }
                        MessageDialog.getInstance(this.game).show(this.game.stringTable[122], null, 2);
                        return false;
                    }
                }
            }
            else if ((delta < 0) && (this.game.hero.counts[value][2] + delta <= 0) && (apply))
            {
                this.game.hero.bagUsed -= 1;
            }
        }
        else
        {
            if (delta > 0)
            {
                if (apply) {
                    this.game.hero.bagUsed += 1;
                }
                newEntry = 1;
            }
            else if (apply)
            {
                this.game.hero.bagUsed -= 1;
            }
        }
        // Without apply, a new entry that would push bagUsed past capacity fails, and bagUsed is
        // clamped to the capacity.
        if ((!apply) && (this.game.hero.bagUsed + newEntry > this.game.hero.bagCapacity))
        {
            this.game.hero.bagUsed = this.game.hero.bagCapacity;
            return false;
        }
        return true;
    }

    /**
     * Picks a unit by type: the first unit with frames whose tag matches when type is above 1, the
     * hero for 1, and none for 0. Target then chooses what to do with it; every target except 1
     * needs a unit to have been found.
     */
    void unitCommand(int type, int target, byte actors, byte p4)
    {
        Unit hero = null;
        if (type > 1) {
            for (int i = 0; i < this.game.units.size(); i++) {
                if ((((Unit)this.game.units.elementAt(i)).frames != null) &&
                        (((Unit)this.game.units.elementAt(i)).stateBytes[13] == type))
                {
                    hero = (Unit)this.game.units.elementAt(i);
                    break;
                }
            }
        } else if (type == 1) {
            hero = this.game.hero;
        }
        switch (target)
        {case 0:
                    if (type == 1) {
                        // For the hero, both the tile and the pixel position in stats are set.
                        this.game.hero.stateBytes[0] = actors;
                        this.game.hero.stateBytes[1] = p4;
                        this.game.gridToScreen(actors, p4, this.game.hero.stats);
                    } else if (hero.stateBytes.length > 15) {
                        hero.stateBytes[30] = actors;
                        if (p4 == 0) {
                            hero.stateBytes[22] = 2;
                        }
                    }
                    else {
                        hero.stateBytes[22] = p4;
                    }
                    break;
            // Spawns a new unit from spawnTable[1][type] and appends it to units, tagging it with
            // actors at slots 8 and 13.
            case 1:
            {
                Unit tmpHero = new Unit(this.game);
                short[][] tmpImg = (short[][])null;
                int itemFlags = 0;
                short itemId = this.game.spawnTable[1][type];
                itemFlags = this.screen.unitIds[itemId];
                tmpImg = this.screen.unitSpawnPos[itemId];
                // The array size passed to initArrays depends on whether an image exists and on
                // unitIds bits 4-9 not being 50.
                if ((tmpImg != null) && (((itemFlags >> 4) & 0x3F) != 50))
                    tmpHero.initArrays(true);
                else {
                    tmpHero.initArrays(false);
                }
                tmpHero.spawnAt(0, 0, tmpImg, itemFlags, 0, itemId);
                this.game.units.addElement(tmpHero);
                tmpHero.stateBytes[8] = actors;
                tmpHero.stateBytes[13] = actors;
                break;
            }
            // Sets the current tile and the home tile together, then the matching pixel position.
            case 2:
                hero.stateBytes[2] = (hero.stateBytes[0] = actors);
                hero.stateBytes[3] = (hero.stateBytes[1] = p4);
                this.game.gridToScreen(actors, p4, hero.stats);
                break;
            // Reconfigures the unit, rebuilds the draw list and forces a full redraw.
            case 3:
                hero.configure(0, 0, 0, false);
                hero.setAnimationFrame(0, 0, 0);
                this.game.activeList.removeAllElements();
                this.game.insertUnitSorted(this.game.hero);
                this.game.sortAllUnits();
                this.game.dirtyFlags = 127;
                this.screen.refresh();
                break;
        }
    }

    /**
     * Picks a unit the same way unitCommand does, then runs a movement, animation or overlay
     * sub-command on it. Sub-command 0 needs a unit; the others check for null or ignore the unit.
     */
    void actorCommand(int type, int target, byte args1, byte args2)
    {
        Unit hero = null;
        if (type > 1) {
            for (int i = 0; i < this.game.units.size(); i++) {
                if ((((Unit)this.game.units.elementAt(i)).frames != null) &&
                        (((Unit)this.game.units.elementAt(i)).stateBytes[13] == type))
                {
                    hero = (Unit)this.game.units.elementAt(i);
                    break;
                }
            }
        } else if (type == 1) {
            hero = this.game.hero;
        }
        switch (target)
        {case 0:
                    this.game.hasDialog = true;
                    this.screen.clearSelection();
                    // Only queues the move. hasDialog is left set here and is cleared when a
                    // sub-command 1 wait finishes.
                    this.game.script.queueMove(hero, args1, args2);
                    break;
            // Blocks until every unit with frames, and the hero, has an empty path queue.
            case 1:
                this.game.hasDialog = true;
                this.screen.clearSelection();
                this.game.pendingConfirm = true;
                // For a tagged unit, paintLocked stops advanceFrame(false) from following the
                // hero, and the unit is marked as casting.
                if (type > 1) {
                    this.game.paintLocked = true;
                    if (hero != null) {
                        hero.wasCasting = true;
                    }
                }
                // run frames until every unit has finished its queued path
                for (;;)
                {
                    // Incremented here and again inside advanceFrame, so it rises by 2 for each
                    // frame rendered while waiting.
                    this.game.statusWords[0] += 1;
                    boolean compare = false;
                    for (int i = 0; i < this.game.units.size(); i++) {
                        if ((((Unit)this.game.units.elementAt(i)).frames != null) &&
                                (((Unit)this.game.units.elementAt(i)).pathQueue.size() != 0))
                        {
                            compare = true;
                            break;
                        }
                    }
                    if (this.game.hero.pathQueue.size() != 0) {
                        compare = true;
                    }
                    // The loop ends only when no queued path remains.
                    if (!compare) break;
                    this.game.script.advanceFrame(false);
                }
                // Casting marks are cleared on all units with frames and on the hero before the
                // flags are lowered.
                for (int i = 0; i < this.game.units.size(); i++) {
                    if ((((Unit)this.game.units.elementAt(i)).frames != null)) {
                        ((Unit)this.game.units.elementAt(i)).wasCasting = false;
                    }
                }
                this.game.hero.wasCasting = false;
                this.game.dirtyFlags |= 2;
                this.screen.pause(50);
                this.screen.refresh();
                this.game.paintLocked = false;
                this.game.pendingConfirm = false;
                this.game.hasDialog = false;
                return;
            // Plays animation args1 at level args2 and waits until it finishes or the level
            // changes, then restores the unit's previous kind and level.
            case 2:
                if (hero != null) {
                    byte orikind = hero.stateBytes[9];
                    byte orilevel = hero.stateBytes[10];
                    this.game.hasDialog = true;
                    hero.animFinished = false;
                    hero.setAnimationFrame(args1, args1, args2);
                    while ((hero.stateBytes[10] == args2) && (!hero.animFinished)) {
                        this.game.script.advanceFrame(true);
                    }
                    this.game.hasDialog = false;
                    hero.animFinished = false;
                    // Both arguments of the restored frame use the saved kind, so the earlier
                    // stateBytes[11] value is not brought back.
                    hero.setAnimationFrame(orikind, orikind, orilevel);
                    this.screen.pause(20);
                    this.screen.refresh();
                }
                break;
            // Sets the same animation without waiting for it.
            case 4:
                if (hero != null) {
                    hero.setAnimationFrame(args1, args1, args2);
                    hero.animFinished = false;
                }
                break;
            // Sets the overlay's flash timer and shake mask directly.
            case 5:
                this.game.overlay.flashTimer = args1;
                this.game.overlay.shakeMask = args2;
                break;
            // Sets the curtain state without waiting: args2 of 1 lowers it, and any other value
            // raises it.
            case 6:
                if (args2 == 1) {
                    this.game.overlay.curtainDown = true;
                }
                else {
                    this.game.overlay.curtainDown = false;
                }
                break;
            // Both values are passed minus 1, so an argument of 0 becomes -1.
            case 7:
                this.screen.playMusic(args1 - 1, args2 - 1);
                break;
        }
    }
}
