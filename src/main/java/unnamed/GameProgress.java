/*
 * Keeps the game's shared static state and persistence, and drives startup loading. loadNextStep
 * runs one loading stage per call, redrawing the loading bar each time; stage 7 builds the image
 * table, layout tables, scoreTable and routeState, which later methods rely on. The settings
 * record ("sims3wtset") and the progress record ("sims3wtdat") are read during loading and
 * rewritten with defaults when missing or malformed. Unlock and completion flags are the OR of a
 * saved bitset and a session bitset, and saveProgress folds the session bits into the saved ones
 * before writing. Soft-key labels slide in over 400 ms, and sprite images are streamed in small
 * chunks that are picked by a group mask.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameProgress {
    /**
     * Becomes true only in loading stage 10; onPause uses it to turn the intro off when the game
     * is paused before loading finished.
     */
    private static boolean initialized = false;
    /**
     * Index of the next loading stage. Stages 0 to 9 increment it, but stage 10 does not, so a
     * further call runs stage 10 again.
     */
    private static int loadStage = 0;
    /**
     * Reset by onPause so that the next paintPaused does its one-time work exactly once per pause.
     */
    public static boolean pausePainted;
    /**
     * Time of the last pause or busy paint; the gap to the current time is passed to
     * updateScrollSlots as elapsed milliseconds.
     */
    private static long lastFrameTime;
    /**
     * Soft key bit currently labelled on the right; 0 means no label, because labelForKey(0)
     * returns -1.
     */
    public static int rightSoftKey;
    private static int leftSoftKey;
    /**
     * Milliseconds since the left label changed. setSoftKeys resets it to 0, and advanceSlides
     * stops adding once it reaches 400.
     */
    private static long leftSlideTime;
    private static long rightSlideTime;
    /**
     * Created in loading stage 7; only the left label draws these cap animations, and only while
     * leftCapAnim is animating.
     */
    private static AnimState leftCapAnim;
    private static AnimState rightCapAnim;
    // pairs of (image id, group mask)
    private static int[] imageTable;
    /**
     * Pair index, not int index, where the next loadImagesChunk call resumes; resetImageCursor
     * must zero it before a new pass.
     */
    private static int imageCursor;
    /**
     * Persisted in the settings record and reset to true by resetSaveDefaults.
     */
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    public static boolean hintsEnabled;
    /**
     * Stored as a single byte, so values outside -128..127 do not survive a save and load; the
     * default is -1.
     */
    public static int lastSavedSlot;
    /**
     * One-element array; every method here reads and writes only index 0.
     */
    public static CompactText[] textBuffers = new CompactText[1];
    private static boolean[] gameSaved = new boolean[1];
    /**
     * Bitmask with bit n set when level n is unlocked; persisted in the progress record right
     * after the magic value.
     */
    private static int unlockedLevels;
    /**
     * Saved flags come from the settings record; session flags collect new marks and are ORed into
     * these by saveProgress.
     */
    private static long savedUnlocked;
    private static long savedCompleted;
    private static long sessionUnlocked;
    private static long sessionCompleted;
    public static ScoreTable scoreTable;
    public static RouteMap routeState;
    /**
     * Set to 0 on load and reset, and to -1 by setMapTarget; setFocus also clears subFocusIndex to
     * -1.
     */
    private static int focusIndex;
    public static int subFocusIndex;
    private static short[][] layoutTables;
    /**
     * Snapshot of player and unit positions taken by setMapTarget; unitSlot is -1 when no unit was
     * given.
     */
    private static int playerX;
    private static int playerY;
    private static int unitX;
    private static int unitY;
    private static int unitSlot;
    /**
     * Read by iconAt, which masks the index to its low four bits.
     */
    private static short[] iconIds = {200, 199, 198, 77, 201, 202, 203};

    /**
     * Does nothing when sound is disabled; otherwise it stops the music and then lets AudioManager
     * refresh its sound state.
     */
    public static void stopAudio() {
        if (!AudioManager.soundEnabled) {
            return;
        }
        AudioManager.stopMusic();
        AudioManager.updateSound();
    }

    public static void loadNextStep() {
        // Each call performs one stage and returns, so the caller can repaint between stages.
        // Stages 4 and 5 repeat until their loader reports completion.
        switch (loadStage) {
            case 0: {
                GameController.setNextState(3, 0);
                GameController.clearLoadingScreen();
                GameController.initLoadingBar(0xcccccc);
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 1: {
                GameController.resetRandom();
                GameController.openResourceIndex();
                ScreenFactory.initFont(GameController.canvas);
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 2: {
                GameController.collectGarbage();
                GameController.initCrc32();
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 3: {
                AudioManager.init();
                AudioManager.registerResource(0, "ui_toggle");
                AudioManager.registerResource(5, "amb_birds_chirping_1");
                AudioManager.registerResource(3, "beijing3");
                AudioManager.registerResource(1, "cairo1");
                AudioManager.registerResource(4, "paris3");
                AudioManager.registerResource(2, "sanfran2");
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 4: {
                // A false result means the frame table is not finished yet. barProgress is stepped
                // back and barFraction forward before the bar is drawn, and barFraction returns to
                // 0 once the table completes.
                if (AnimData.loadFrameTable()) {
                    ++loadStage;
                    GameController.barFraction = 0;
                }
                else {
                    --GameController.barProgress;
                    ++GameController.barFraction;
                }
                GameController.drawLoadingBar(true);
                return;
            }
            case 5: {
                // Repeats the same way as stage 4, but barFraction is not zeroed when the parts
                // finish.
                if (AnimData.loadParts()) {
                    ++loadStage;
                }
                else {
                    --GameController.barProgress;
                    ++GameController.barFraction;
                }
                GameController.drawLoadingBar(true);
                return;
            }
            case 6: {
                AnimData.loadPalette();
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 7: {
                // Both cap animations must exist before drawSoftKeyLabels runs, because it calls
                // leftCapAnim.isAnimating unconditionally.
                leftCapAnim = new AnimState();
                rightCapAnim = new AnimState();
                GameController.hasAsset(53);
                // Layout tables are read as a count, then per table an entry count whose pairs are
                // (byte value, image id looked up through actionIdTable); each table array is twice the
                // entry count, e.g. 3 entries give 6 shorts.
                final short[][] tables = new short[GameController.readByte()][];
                for (int t = 0; t < tables.length; ++t) {
                    final short[] table = new short[GameController.readByte() << 1];
                    int pos = 0;
                    for (int entry = 0; entry < table.length / 2; ++entry) {
                        table[pos] = GameController.readByte();
                        // The stored short is an index into actionIdTable, not an image id itself.
                        table[pos + 1] = GameController.actionIdTable[GameController.readShort()];
                        pos += 2;
                    }
                    tables[t] = table;
                }
                // Image table pairs are (image id, group mask); loadImagesChunk and
                // releaseImages index them as [i*2] and [i*2+1], so the array length must stay
                // even.
                final int[] images = new int[GameController.readByte() << 1];
                int pos = 0;
                for (int entry = 0; entry < images.length / 2; ++entry) {
                    // The image id goes through actionIdTable just like the layout tables; the
                    // group mask is read as a raw int.
                    images[pos] = GameController.actionIdTable[GameController.readShort()];
                    images[pos + 1] = GameController.readInt();
                    pos += 2;
                }
                imageTable = images;
                layoutTables = GameController.same(tables);
                routeState = new RouteMap();
                scoreTable = new ScoreTable();
                // Fresh focus state: focusIndex 0 selects the first entry, and -1 for sub focus
                // and unit slot means none.
                focusIndex = 0;
                subFocusIndex = -1;
                unitSlot = -1;
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 8: {
                // Runs once with slot 0; the body always addresses buffer 0.
                for (int slot = 0; slot < 1; ++slot) {
                    textBuffers[0] = new CompactText(8);
                    initName(0);
                }
                (Cursor.nameText = new CompactText(8)).setLength(1);
                Cursor.nameText.setChar(0, Cursor.charset[0]);
                ByteArrayInputStream byteStream = null;
                DataInputStream dataStream = null;
                final byte[] stored;
                // Settings record layout: int 100, int 1, five booleans, two longs, one byte slot,
                // then 8 chars plus a dirty flag per text buffer; saveSettings writes exactly this
                // order, so both must change together.
                if ((stored = GameController.loadRecord("sims3wtset")) != null) {
                    try {
                        byteStream = new ByteArrayInputStream(stored);
                        dataStream = new DataInputStream(byteStream);
                        // A record is accepted only when the magic is 100 and the version is 1.
                        // Anything else is replaced by defaults and written back at once.
                        final int magic = dataStream.readInt();
                        final int version = dataStream.readInt();
                        if (magic == 100 && version == 1) {
                            GameController.vibrationEnabled = dataStream.readBoolean();
                            musicEnabled = dataStream.readBoolean();
                            sfxEnabled = dataStream.readBoolean();
                            hintsEnabled = dataStream.readBoolean();
                            AudioManager.soundEnabled = dataStream.readBoolean();
                            savedUnlocked = dataStream.readLong();
                            savedCompleted = dataStream.readLong();
                            // readByte sign-extends, so the default -1 written by writeByte(-1)
                            // reads back as -1.
                            lastSavedSlot = dataStream.readByte();
                            // Each text buffer is stored as exactly 8 chars followed by its
                            // saved-game flag, 17 bytes per buffer.
                            for (int slot = 0; slot != 1; ++slot) {
                                boolean ended = false;
                                final CompactText text = textBuffers[0];
                                for (int index = 0; index < 8; ++index) {
                                    final char readChar = dataStream.readChar();
                                    // a space marks the end of the stored text
                                    if (readChar == ' ') {
                                        ended = true;
                                    }
                                    else if (!ended) {
                                        text.setLength(index + 1);
                                        text.setChar(index, readChar);
                                    }
                                }
                                // No space among the 8 chars means the text filled the whole
                                // field, so the length is 8.
                                if (!ended) {
                                    text.setLength(8);
                                }
                                gameSaved[0] = dataStream.readBoolean();
                            }
                        }
                        else {
                            resetSaveDefaults();
                            saveSettings();
                        }
                    }
                    catch (Exception ex) {
                        resetSaveDefaults();
                        saveSettings();
                    }
                    // Close failures are ignored; both streams wrap an in-memory array.
                    try {
                        dataStream.close();
                        byteStream.close();
                    }
                    catch (Exception ex) {}
                }
                else {
                    resetSaveDefaults();
                    saveSettings();
                }
                // Runs after soundEnabled may have changed from the record, so the audio state
                // follows the loaded setting.
                AudioManager.updateSound();
                GameController.initTextCache();
                GameController.loadFonts();
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 9: {
                // The ten general text buffers are created only on the first pass, while the 25
                // scratch buffers, each holding up to 100 characters, are recreated every time.
                if (GameController.textBuffers == null) {
                    GameController.textBuffers = new CompactText[10];
                    for (int index = 0; index < 10; ++index) {
                        GameController.textBuffers[index] = new CompactText();
                    }
                }
                GameController.scratchBuffers = new CompactText[25];
                for (int index = 0; index < 25; ++index) {
                    GameController.scratchBuffers[index] = new CompactText(100);
                }
                // Loads synchronously every image whose group mask has bit 1 set. This needs the
                // imageTable from stage 7.
                loadAllImagesWith(1, null, null, 0);
                // Progress is reset first so a missing or corrupt progress record still leaves
                // scoreTable and routeState in a known state.
                resetProgress();
                // Must come after stage 7, because it reads into the scoreTable and routeState
                // objects created there.
                loadProgress();
                GameController.drawLoadingBar(true);
                ++loadStage;
                return;
            }
            case 10: {
                // Final stage; loading ends by requesting game state 1 with argument 5.
                Cursor.init();
                initialized = true;
                GameController.setNextState(1, 5);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Pausing clears the scroll slots, stops audio and stamps lastFrameTime, so the first paused
     * frame sees a small elapsed time.
     */
    public static void onPause() {
        if (!initialized) {
            GameController.showIntro = false;
        }
        GameController.resetScrollSlots();
        pausePainted = false;
        stopAudio();
        lastFrameTime = GameController.currentTime();
    }

    /**
     * The first paint after a pause stops the menu key repeat and requests a skip; later paints
     * only redraw.
     */
    public static void paintPaused() {
        if (!pausePainted) {
            MenuRenderer.holdTimer = -1;
            GameController.requestPauseMenu();
        }
        pausePainted = true;
        // Advances the scroll slots by the milliseconds since the last paint, then stamps the time
        // again at the end.
        GameController.updateScrollSlots((int)(GameController.currentTime() - lastFrameTime));
        AnimData.setPaletteColor(77);
        // Clears the 240x300 area above the soft-key strip, which starts at y = 300.
        GameController.fillRect(0, 0, 240, 300);
        final int stripWidth = AnimData.getFrameWidth(269, 0);
        // Tiles frame 269 across the 240 px width, so the last tile may extend past the right
        // edge. The frame width must be positive or this loop never ends.
        for (int x = 0; x < 240; x += stripWidth) {
            AnimData.drawFrame(269, 0, x, 300);
        }
        // Six shorts hold the five header slots plus one row.
        final short[] table = new short[6];
        // Visible rows of -1 make clampTableCursor leave the scroll alone.
        initTableWithRows(table, 48, -1);
        appendRow(table, 15);
        MenuRenderer.drawList(table, 1);
        // The soft keys are temporarily set to (right 0, left 8) with slides finished so the
        // labels appear at rest, then the previous keys are restored; setSoftKeys resets slide
        // time only when a key actually changes, so restoring identical keys leaves animation
        // state as before.
        final int savedLeft = leftSoftKey;
        final int savedRight = rightSoftKey;
        setSoftKeys(0, 8);
        // Setting both times to 400 puts the labels at rest, with slideOffset returning 0.
        rightSlideTime = 400L;
        leftSlideTime = 400L;
        drawSoftKeyLabels(0);
        setSoftKeys(savedRight, savedLeft);
        lastFrameTime = GameController.currentTime();
    }

    /**
     * Same backdrop and single-row list as paintPaused, but with row 14, no one-time pause work
     * and no soft-key labels.
     */
    public static void paintBusy() {
        GameController.updateScrollSlots((int)(GameController.currentTime() - lastFrameTime));
        AnimData.setPaletteColor(77);
        GameController.fillRect(0, 0, 240, 300);
        final int stripWidth = AnimData.getFrameWidth(269, 0);
        for (int x = 0; x < 240; x += stripWidth) {
            AnimData.drawFrame(269, 0, x, 300);
        }
        final short[] table = new short[6];
        initTableWithRows(table, 48, -1);
        appendRow(table, 14);
        MenuRenderer.drawList(table, 1);
        lastFrameTime = GameController.currentTime();
    }

    /**
     * Key bit 2048 counts as a left soft-key press only while a left label is set.
     */
    public static boolean isLeftSoftKeyPressed() {
        if (GameController.isKeyPressed(2048) && leftSoftKey != 0) {
            return true;
        }
        return false;
    }

    public static boolean isLeftSoftKeyPressed(final int key) {
        if (GameController.isKeyPressed(2048) && leftSoftKey == key) {
            return true;
        }
        return false;
    }

    public static boolean isRightSoftKeyPressed() {
        // Key bit 4 counts as a right soft-key press even when no right label is set.
        if ((GameController.isKeyPressed(4096) && rightSoftKey != 0) || GameController.isKeyPressed(4)) {
            return true;
        }
        return false;
    }

    /**
     * Matches only bit 4096 with the given label; key bit 4 is not accepted here.
     */
    public static boolean isRightSoftKeyPressed(final int key) {
        if (GameController.isKeyPressed(4096) && rightSoftKey == key) {
            return true;
        }
        return false;
    }

    /**
     * The right key comes first in the argument order. A slide restarts only for a side whose key
     * actually changes.
     */
    public static void setSoftKeys(final int right, final int left) {
        if (right != rightSoftKey) {
            rightSoftKey = right;
            rightSlideTime = 0L;
        }
        if (left != leftSoftKey) {
            leftSoftKey = left;
            leftSlideTime = 0L;
        }
    }

    // maps a soft key bit to its label index
    private static int labelForKey(final int key) {
        // For example, key 8 gives label 19 and 1024 gives 16. Zero and any unlisted value give
        // -1, which drawSoftKeyLabels treats as no label.
        if (key == 0) {
            return -1;
        }
        if (key == 1) {
            return 26;
        }
        if (key == 2) {
            return 17;
        }
        if (key == 4) {
            return 18;
        }
        if (key == 8) {
            return 19;
        }
        if (key == 16) {
            return 20;
        }
        if (key == 32) {
            return 21;
        }
        if (key == 64) {
            return 22;
        }
        if (key == 128) {
            return 30;
        }
        if (key == 256) {
            return 24;
        }
        if (key == 512) {
            return 25;
        }
        if (key == 1024) {
            return 16;
        }
        if (key == 2048) {
            return 27;
        }
        if (key == 4096) {
            return 28;
        }
        if (key == 8192) {
            return 29;
        }
        if (key == 16384) {
            return 1;
        }
        if (key == 32768) {
            return 2;
        }
        return -1;
    }

    /**
     * Inclusive on both ends, for example (0, 99) gives 0 to 99. max must be at least min, and
     * nextRandom must be non-negative for the result to stay in range.
     */
    public static int randomInRange(final int min, final int max) {
        return min + GameController.nextRandom() % (max - min + 1);
    }

    public static int randomPercent() {
        return randomInRange(0, 99);
    }

    // vertical offset of a sliding soft key, from 15 down to 0
    private static int slideOffset(final long elapsed, final long duration) {
        if (elapsed >= duration) {
            return 0;
        }
        if (elapsed < 0L) {
            return 15;
        }
        // Linear slide with integer division. For example, elapsed 200 and duration 400 give 15 +
        // (-3000 / 400) = 15 - 7 = 8.
        return (int)(15L + elapsed * -15L / duration);
    }

    /**
     * Adds only while a time is below 400, so it can overshoot, for example 390 + 50 = 440;
     * slideOffset still returns 0 for that.
     */
    public static void advanceSlides(final int delta) {
        if (leftSlideTime < 400L) {
            leftSlideTime += delta;
        }
        if (rightSlideTime < 400L) {
            rightSlideTime += delta;
        }
    }

    public static void drawSoftKeys() {
        drawSoftKeys(0);
    }

    /**
     * offsetY moves both the strip and the labels down by the same amount.
     */
    public static void drawSoftKeys(final int offsetY) {
        final int stripWidth = AnimData.getFrameWidth(269, 0);
        for (int x = 0; x < 240; x += stripWidth) {
            AnimData.drawFrame(269, 0, x, offsetY + 300);
        }
        drawSoftKeyLabels(offsetY);
    }

    private static void drawSoftKeyLabels(final int offsetY) {
        final int leftLabel = labelForKey(leftSoftKey);
        final int rightLabel = labelForKey(rightSoftKey);
        if (leftLabel >= 0) {
            final CompactText label = GameController.getText(leftLabel);
            final int y = slideOffset(leftSlideTime, 400L) + 300 + offsetY;
            final int textY = y - 7;
            // Label widths below 25 are treated as 25. For a 40 px label, barEnd = 40 + 11 - 4 =
            // 47 and textX = (47 + 11) >> 1 = 29, because + binds tighter than >>.
            final int barEnd = Math.max(25, GameController.textWidth(label, 0)) + 11 - 4;
            final int textX = barEnd + 11 >> 1;
            if (leftCapAnim.isAnimating()) {
                AnimData.drawAnimState(leftCapAnim, 11, y);
                AnimData.drawAnimState(rightCapAnim, barEnd, y);
                // The bar starts at 13 and ends 4 px before barEnd, for example 32 px wide for a
                // 40 px label.
                drawKeyBar(13, y, barEnd - 11 - 4, true);
                GameController.drawText(label, 0, textX, textY, 3);
            }
            else {
                AnimData.drawFrame(272, 0, barEnd, y);
                AnimData.drawFrame(270, 0, 11, y);
                drawKeyBar(13, y, barEnd - 11 - 4, false);
                GameController.drawText(label, 0, textX, textY, 3);
            }
        }
        if (rightLabel >= 0) {
            final CompactText label = GameController.getText(rightLabel);
            final int y = slideOffset(rightSlideTime, 400L) + 300 + offsetY;
            final int textY = y - 7;
            // Mirror of the left layout against x = 229. For a 40 px label, barStart = 229 - 40 +
            // 4 = 193, the text centre is (193 + 229) >> 1 = 211, and the bar spans 195 to 227.
            final int barStart = 229 - Math.max(25, GameController.textWidth(label, 0)) + 4;
            final int textX = barStart + 229 >> 1;
            AnimData.drawFrame(272, 0, 229, y);
            AnimData.drawFrame(270, 0, barStart, y);
            drawKeyBar(barStart + 2, y, 229 - barStart - 4, false);
            GameController.drawText(label, 0, textX, textY, 3);
        }
    }

    /**
     * Narrows only the horizontal clip to the bar's width, so frame 271 (frame 1 when animated) is
     * cut to size. The old clip is restored afterwards so later drawing is not cut off.
     */
    private static void drawKeyBar(final int x, final int y, final int width, final boolean animated) {
        final int frame = (animated ? 1 : 0);
        final int clipX = GameController.getClipX();
        final int clipY = GameController.getClipY();
        final int clipWidth = GameController.getClipWidth();
        final int clipHeight = GameController.getClipHeight();
        GameController.setClip(x, clipY, width, clipHeight);
        AnimData.drawFrame(271, frame, x, y);
        GameController.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Must be called before a new pass of loadImagesStep over the table; loadAllImagesWith calls
     * it itself.
     */
    public static void resetImageCursor() {
        imageCursor = 0;
    }

    public static boolean loadImagesStep(final int groups) {
        return loadImagesChunk(groups, null, null, 0);
    }

    // loads up to two images of the given groups; returns true when all are done
    public static boolean loadImagesChunk(final int groups, final int[] sourceColors, final int[] targetColors, final int bank) {
        // Pairs whose mask does not match groups are skipped without counting, so one call can
        // pass over many entries but caches at most two.
        final int length = imageTable.length;
        int loaded = 0;
        int cursor;
        for (cursor = imageCursor; cursor << 1 < length && loaded < 2; ++cursor) {
            if ((imageTable[(cursor << 1) + 1] & groups) != 0) {
                int attempts = 1;
                boolean cached;
                // At most two cache attempts, with freeMemory between them.
                while (!(cached = AnimData.cacheSprite(imageTable[cursor << 1], sourceColors, targetColors, bank)) && attempts < 2) {
                    ++attempts;
                    GameController.freeMemory();
                }
                if (!cached) {
                    // A second failure also returns true, but without storing the cursor, so a
                    // loop like loadAllImagesWith stops rather than spinning.
                    return true;
                }
                ++loaded;
            }
        }
        // The cursor is stored so the next call continues after the last scanned pair; true once
        // it reaches the end of the table.
        imageCursor = cursor;
        if ((cursor << 1) == length) {
            return true;
        }
        return false;
    }

    public static void loadAllImages(final int groups) {
        loadAllImagesWith(groups, null, null, 0);
    }

    /**
     * Loads every matching image in one go; it stops early only when a sprite cannot be cached.
     */
    public static void loadAllImagesWith(final int groups, final int[] sourceColors, final int[] targetColors, final int bank) {
        resetImageCursor();
        while (!loadImagesChunk(groups, sourceColors, targetColors, bank)) {}
    }

    public static void releaseImages(final int groups, final int bank) {
        final int[] images = imageTable;
        final int length = images.length;
        // Walks every pair and releases the images whose mask matches groups, then frees memory
        // once at the end.
        for (int index = 0; index << 1 < length; ++index) {
            if ((images[(index << 1) + 1] & groups) != 0) {
                final int imageId = images[index << 1];
                if (bank == -1) {
                    // Bank -1 means release from both banks: the pre-decrement loop visits bank 1,
                    // then bank 0.
                    int eachBank = 2;
                    while (--eachBank >= 0) {
                        AnimData.releaseSprite(imageId, eachBank);
                    }
                }
                else {
                    AnimData.releaseSprite(imageId, bank);
                }
            }
        }
        GameController.freeMemory();
    }

    public static void initTable(final short[] table, final int id) {
        initTableWithRows(table, id, -1);
    }

    // table layout: [0] row count, [1] id, [2] cursor, [3] scroll, [4] visible rows, [5..] rows
    public static void initTableWithRows(final short[] table, final int id, final int visibleRows) {
        table[1] = (short)id;
        table[2] = 0;
        table[3] = 0;
        table[4] = (short)visibleRows;
        table[0] = 0;
    }

    /**
     * There is no bounds check: the array must already have room at index count + 5, so a
     * six-short table holds one row.
     */
    public static void appendRow(final short[] table, final int row) {
        final short count = table[0];
        table[count + 5] = (short)row;
        table[0] = (short)(count + 1);
    }

    /**
     * Searches only the live rows, from index 5 up to 5 plus the row count.
     */
    public static boolean tableContains(final short[] table, final int row) {
        final int end = table[0] + 5;
        for (int index = 5; index < end; ++index) {
            if (row == table[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies only the header and live rows; the target must be at least that long.
     */
    public static void copyTable(final short[] target, final short[] source) {
        System.arraycopy(source, 0, target, 0, 5 + source[0]);
    }

    /**
     * Moves the scroll window so the cursor stays visible. For example, with 4 visible rows,
     * scroll 0 and cursor 5, the scroll becomes 2; with scroll 3 and cursor 1, it becomes 1.
     */
    public static void clampTableCursor(final short[] table) {
        final short visible = table[4];
        if (visible <= 0) {
            return;
        }
        final short cursor;
        final int scroll = (((cursor = table[2]) < table[3]) ? cursor : ((cursor >= table[3] + visible) ? Math.max(0, cursor - visible + 1) : table[3]));
        table[3] = (short)scroll;
    }

    /**
     * Up (32) and down (64) wrap around. For example, count 3 and cursor 0 go up to 2. The row
     * count must be positive when a key is pressed, and pressing both keys cancels out.
     */
    public static boolean moveCursorVertical(final short[] table) {
        final short count = table[0];
        final short cursor = table[2];
        if (GameController.isKeyPressed(32)) {
            table[2] = (short)((cursor + count - 1) % count);
        }
        if (GameController.isKeyPressed(64)) {
            table[2] = (short)((cursor + 1) % count);
        }
        if (table[2] != cursor) {
            clampTableCursor(table);
            return true;
        }
        return false;
    }

    /**
     * Same wrapping with left (8) and right (16); a change also resets the scroll slots.
     */
    public static boolean moveCursorHorizontal(final short[] table) {
        final short count = table[0];
        final short cursor = table[2];
        if (GameController.isKeyPressed(8)) {
            table[2] = (short)((cursor + count - 1) % count);
        }
        if (GameController.isKeyPressed(16)) {
            table[2] = (short)((cursor + 1) % count);
        }
        if (table[2] != cursor) {
            clampTableCursor(table);
            GameController.resetScrollSlots();
            return true;
        }
        return false;
    }

    public static int getNameLength() {
        return Cursor.nameText.length();
    }

    public static void setNameLength(final int length) {
        Cursor.nameText.setLength(length);
    }

    /**
     * The slot argument is not read; buffer 0 is reset to the first charset character.
     */
    private static void initName(final int slot) {
        textBuffers[0].setLength(1);
        textBuffers[0].setChar(0, Cursor.charset[0]);
    }

    /**
     * Returns -1 when the character is not in the charset; the position must already be inside
     * nameText.
     */
    public static int findLetterIndex(final int position) {
        final int length = Cursor.charset.length;
        for (int index = 0; index < length; ++index) {
            if (Cursor.nameText.charAt(position) == Cursor.charset[index]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Wraps the letter index both ways. For example, with a 27-character charset, -1 % 27 = -1,
     * and adding 27 gives 26. A position past the end grows the text to include it.
     */
    public static void setLetterAt(final int position, final int letterIndex) {
        int index;
        if ((index = letterIndex % Cursor.charset.length) < 0) {
            index += Cursor.charset.length;
        }
        if (position >= Cursor.nameText.length()) {
            Cursor.nameText.setLength(position + 1);
        }
        Cursor.nameText.setChar(position, Cursor.charset[index]);
    }

    public static boolean isSfxEnabled() {
        return sfxEnabled;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static boolean isHintsEnabled() {
        return hintsEnabled;
    }

    public static int getLastSavedSlot() {
        return lastSavedSlot;
    }

    /**
     * Turns every toggle on, clears the saved flags, sets the slot to -1 and resets the name and
     * saved-game flag; it does not write anything.
     */
    private static void resetSaveDefaults() {
        GameController.vibrationEnabled = true;
        musicEnabled = true;
        sfxEnabled = true;
        hintsEnabled = true;
        AudioManager.soundEnabled = true;
        savedUnlocked = 0L;
        savedCompleted = 0L;
        lastSavedSlot = -1;
        resetTextBuffers();
    }

    /**
     * Rebuilds the whole settings record and returns false if writing or closing throws. Unused
     * name chars are written as spaces, which the reader treats as the end marker.
     */
    public static boolean saveSettings() {
        boolean failed = false;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            dataOutputStream.writeInt(100);
            dataOutputStream.writeInt(1);
            dataOutputStream.writeBoolean(GameController.vibrationEnabled);
            dataOutputStream.writeBoolean(musicEnabled);
            dataOutputStream.writeBoolean(sfxEnabled);
            dataOutputStream.writeBoolean(hintsEnabled);
            dataOutputStream.writeBoolean(AudioManager.soundEnabled);
            dataOutputStream.writeLong(savedUnlocked);
            dataOutputStream.writeLong(savedCompleted);
            dataOutputStream.writeByte(lastSavedSlot);
            for (int slot = 0; slot != 1; ++slot) {
                final CompactText text = textBuffers[0];
                for (int index = 0; index != 8; ++index) {
                    char c = ' ';
                    if (index < text.length()) {
                        c = text.charAt(index);
                    }
                    dataOutputStream.writeChar(c);
                }
                dataOutputStream.writeBoolean(gameSaved[0]);
            }
            GameController.saveRecord(out.toByteArray(), "sims3wtset");
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            dataOutputStream.close();
            out.close();
        }
        catch (Exception ex) {
            failed = true;
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    /**
     * Clears level unlocks and session flags, then resets the score table and home spawns; saved
     * flags are untouched. It needs the objects from stage 7.
     */
    public static void resetProgress() {
        unlockedLevels = 0;
        clearSessionFlags();
        scoreTable.reset();
        routeState.resetHomeSpawns();
    }

    /**
     * Progress record layout: int 100, int unlockedLevels, then scoreTable and routeState data; any
     * mismatch or read error resets and rewrites it.
     */
    private static void loadProgress() {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        final byte[] stored;
        if ((stored = GameController.loadRecord("sims3wtdat")) != null) {
            try {
                byteStream = new ByteArrayInputStream(stored);
                dataStream = new DataInputStream(byteStream);
                // Unlike the settings record there is no version field; only the magic value 100
                // is checked.
                if (dataStream.readInt() == 100) {
                    unlockedLevels = dataStream.readInt();
                    scoreTable.read(dataStream);
                    routeState.readHomeSpawns(dataStream);
                    focusIndex = 0;
                }
                else {
                    resetProgress();
                    saveProgress();
                }
            }
            catch (Exception ex) {
                // A read that fails partway may leave the score table or spawns half-loaded, so
                // everything is reset and rewritten.
                resetProgress();
                saveProgress();
            }
            try {
                dataStream.close();
                byteStream.close();
            }
            catch (Exception ex) {}
        }
        else {
            resetProgress();
            saveProgress();
        }
    }

    /**
     * Session bits are ORed into the saved bits before saveSettings, so they land in the settings
     * record; repeating this is harmless. The return value reflects only the progress record.
     */
    public static boolean saveProgress() {
        savedUnlocked |= sessionUnlocked;
        savedCompleted |= sessionCompleted;
        saveSettings();
        boolean failed = false;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            dataOutputStream.writeInt(100);
            dataOutputStream.writeInt(unlockedLevels);
            scoreTable.write(dataOutputStream);
            routeState.writeHomeSpawns(dataOutputStream);
            GameController.saveRecord(out.toByteArray(), "sims3wtdat");
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            dataOutputStream.close();
            out.close();
        }
        catch (Exception ex) {
            failed = true;
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    /**
     * Option codes 61 to 65 map to sound, vibration, music, sfx and hints. The result is 69 when
     * the setting is on and 70 when it is off; any other code gives -1.
     */
    public static int getStatusIconState(final int option) {
        if (option == 61) {
            if (AudioManager.soundEnabled) {
                return 69;
            }
            return 70;
        }
        else if (option == 62) {
            if (GameController.vibrationEnabled) {
                return 69;
            }
            return 70;
        }
        else if (option == 63) {
            if (musicEnabled) {
                return 69;
            }
            return 70;
        }
        else if (option == 64) {
            if (sfxEnabled) {
                return 69;
            }
            return 70;
        }
        else {
            if (option != 65) {
                return -1;
            }
            if (hintsEnabled) {
                return 69;
            }
            return 70;
        }
    }

    public static CompactText getTextBuffer() {
        return textBuffers[0];
    }

    public static boolean hasSavedGame() {
        return gameSaved[0];
    }

    /**
     * Resets the one buffer's name to its default and clears its saved-game flag.
     */
    public static void resetTextBuffers() {
        for (int slot = 0; slot < 1; ++slot) {
            initName(0);
            gameSaved[0] = false;
        }
    }

    /**
     * Marks a saved game and clears level unlocks before resetting the score table. saveProgress
     * then writes both records, so settings are written twice. Clearing hudMoneyText leaves it
     * null.
     */
    public static void startNewGame() {
        gameSaved[0] = true;
        unlockedLevels = 0;
        saveSettings();
        scoreTable.startNew();
        saveProgress();
        GameScreen.hudMoneyText = null;
    }

    /**
     * Focus is set to 0 even when the load failed and was replaced by defaults.
     */
    public static void reloadProgress() {
        loadProgress();
        focusIndex = 0;
    }

    public static boolean isLevelUnlocked(final int level) {
        // level should be 0 to 31; Java masks int shift counts to five bits, so 32 would test bit
        // 0.
        if ((1 << level & unlockedLevels) != 0) {
            return true;
        }
        return false;
    }

    public static void unlock(final int level) {
        unlockedLevels |= 1 << level;
    }

    /**
     * Clears only the saved bits and deactivates the score table; session bits survive.
     */
    public static void resetSession() {
        scoreTable.active = false;
        savedUnlocked = 0L;
        savedCompleted = 0L;
    }

    public static void clearSessionFlags() {
        sessionUnlocked = 0L;
        sessionCompleted = 0L;
    }

    public static boolean isMarkedUnlocked(final int bit) {
        // The bit should be 0 to 63; the long shift masks the count to six bits.
        if (((savedUnlocked | sessionUnlocked) & 1L << bit) != 0L) {
            return true;
        }
        return false;
    }

    public static void markUnlocked(final int bit) {
        sessionUnlocked |= 1L << bit;
    }

    /**
     * Counts the set bits of the combined flags one at a time.
     */
    public static int countUnlocked() {
        final long flags = savedUnlocked | sessionUnlocked;
        int count = 0;
        for (int bit = 0; bit < 64; ++bit) {
            count = (int)(count + (flags >> bit & 1L));
        }
        return count;
    }

    public static boolean isMarkedCompleted(final int bit) {
        if (((savedCompleted | sessionCompleted) & 1L << bit) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Completing a bit also unlocks it, so every completed bit reads as unlocked.
     */
    public static void markCompleted(final int bit) {
        markUnlocked(bit);
        sessionCompleted |= 1L << bit;
    }

    public static int countCompleted() {
        final long flags = savedCompleted | sessionCompleted;
        int count = 0;
        for (int bit = 0; bit < 64; ++bit) {
            count = (int)(count + (flags >> bit & 1L));
        }
        return count;
    }

    public static void setFocus(final int focus) {
        GameProgress.focusIndex = focus;
        subFocusIndex = -1;
    }

    public static int getFocus() {
        return focusIndex;
    }

    public static void setSubFocus(final int subFocus) {
        GameProgress.subFocusIndex = subFocus;
    }

    public static int getSubFocus() {
        return subFocusIndex;
    }

    /**
     * Records the player position and the selected unit; a null unit sets kind to -1. Focus
     * becomes -1 so no list entry is focused.
     */
    public static void setMapTarget(final MapUnit mapUnit) {
        final GameObject player = GameScreen.getPlayer();
        playerX = player.getPosX();
        playerY = player.getPosY();
        if (mapUnit != null) {
            unitX = mapUnit.getPosX();
            unitY = mapUnit.getPosY();
            unitSlot = mapUnit.getSlot();
        }
        else {
            unitSlot = -1;
        }
        focusIndex = -1;
    }

    public static int getPlayerX() {
        return playerX;
    }

    public static int getPlayerY() {
        return playerY;
    }

    public static int getUnitX() {
        return unitX;
    }

    public static int getUnitY() {
        return unitY;
    }

    public static int getUnitSlot() {
        return unitSlot;
    }

    public static short[] getLayoutTable(final int index) {
        return layoutTables[index];
    }

    /**
     * True for lots 4 to 7 and for key 8.
     */
    public static boolean isDirectionOrFire(final int key) {
        if (!isCityLot(key) && key != 8) {
            return false;
        }
        return true;
    }

    public static boolean isCityLot(final int lot) {
        if (lot != 7 && lot != 6 && lot != 4 && lot != 5) {
            return false;
        }
        return true;
    }

    public static final short readFrameId() {
        // The stream holds an index into frameIdTable, and the frame id is looked up from it.
        final short index = GameController.readShort();
        return GameController.frameIdTable[index];
    }

    public static final short readTextId() {
        return GameController.textIdTable[GameController.readShort()];
    }

    public static final short readObjectId() {
        return GameController.objectIdTable[GameController.readShort()];
    }

    public static int iconAt(final int index) {
        // Masks to the low four bits, for example index 17 gives 1, which is icon 199.
        return iconIds[index & 0xF];
    }

    /**
     * Unknown key codes map to index 0, the same as code 44, whereas cityGroupOfMap gives them 0.
     */
    public static int cityIndexOfMap(final int mapId) {
        // Maps 44, 45, 47 and 48 to 0, 1, 2 and 3; 46 is not listed.
        switch (mapId) {
            case 44: {
                return 0;
            }
            case 45: {
                return 1;
            }
            case 47: {
                return 2;
            }
            case 48: {
                return 3;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The same four codes map to 8, 16, 32 and 64, and any other code gives 0.
     */
    public static int cityGroupOfMap(final int mapId) {
        switch (mapId) {
            case 44: {
                return 8;
            }
            case 45: {
                return 16;
            }
            case 47: {
                return 32;
            }
            case 48: {
                return 64;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Lots map to the same values as the map codes: 7 to 8, 6 to 16, 4 to 32 and 5 to 64; other
     * lots give -1.
     */
    public static int cityGroupOfLot(final int lot) {
        switch (lot) {
            case 4: {
                return 32;
            }
            case 5: {
                return 64;
            }
            case 6: {
                return 16;
            }
            case 7: {
                return 8;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Directions 7, 6, 4 and 5 give 0 to 3, and 8 gives 4; everything else gives -1.
     */
    public static int directionIndex(final int direction) {
        switch (direction) {
            case 4: {
                return 2;
            }
            case 5: {
                return 3;
            }
            case 6: {
                return 1;
            }
            case 7: {
                return 0;
            }
            case 8: {
                return 4;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Actions 11, 8, 9 and 12 give 0 to 3; 10 and all other values give -1.
     */
    public static int actionIndex(final int action) {
        switch (action) {
            case 8: {
                return 1;
            }
            case 9: {
                return 2;
            }
            case 11: {
                return 0;
            }
            case 12: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }
}
