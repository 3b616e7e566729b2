package unnamed;

/**
 * State 1: the title page and the main menu with its pages. Cursor.menuPage holds the page on show:
 * 5 title, 7 main menu, 8 options, 10 help and about, 11 achievements, 12 name entry and 9 the
 * look of the new character. Pages 10, 12 and 9 are drawn from simsui layout tables 4, 5 and 6, the
 * achievements from table 3.
 */
public final class MainMenu {
    // list table in GameProgress's layout: [0] count, [1] title, [2] cursor, [3] scroll, [4]
    // visible rows, [5..] label ids
    public static short[] items = new short[16];
    // scratch for the title's attach points
    public static int[] markerBuffer = new int[2];
    private static long lastTime;
    // ms spent in the current intro phase of the main menu
    private static int timer;
    // the new character's preview, its image recoloured with the chosen palettes
    private static BitmapImage preview;
    private static int[] sourceColors = new int[256];
    private static int[] targetColors = new int[256];

    /**
     * Entered with 5 after boot and with 7 when coming back from play or from more games, whose
     * data is released then. A pause during boot turns the title page off.
     */
    public static void enter(int menuId) {
        // Starting the clock here keeps time spent in the previous state out of the first frame's
        // dt.
        lastTime = GameController.currentTime();
        // State 2 is more games, whose data is released when leaving it.
        if (GameController.prevState == 2) {
            GameController.releaseMoreGames();
        }
        // Without the intro the title page is skipped and the main menu is shown directly.
        if (menuId == 5 && !GameController.showIntro) {
            menuId = 7;
        }
        goTo(menuId);
    }

    public static void exit() {
        GameController.releaseSplash();
        preview = null;
    }

    /**
     * Shows page menuId: builds its entries and sets its soft keys (right 4 is back, left 8 is
     * ok). The main menu starts its intro at phase 14; more games is offered only when its data
     * has content.
     */
    public static void goTo(final int menuId) {
        Cursor.menuPage = menuId;
        // Every page starts with timer at 0, which the main menu's intro phases count from.
        timer = 0;
        switch (menuId) {
            case 5: {
                GameController.initSplash();
                GameProgress.setSoftKeys(0, 0);
                break;
            }
            case 7: {
                GameProgress.initTable(items, -1);
                // Continue is offered only with a saved game, so it is row 0 only then.
                if (GameProgress.hasSavedGame()) {
                    GameProgress.appendRow(items, 40);
                }
                GameProgress.appendRow(items, 41);
                GameProgress.appendRow(items, 42);
                GameProgress.appendRow(items, 43);
                GameProgress.appendRow(items, 45);
                // initMoreGames must run before its row is added, since its result decides whether
                // the row appears.
                if (GameController.initMoreGames()) {
                    GameProgress.appendRow(items, 44);
                }
                GameProgress.appendRow(items, 46);
                GameProgress.setSoftKeys(0, 8);
                GameController.phase = 14;
                break;
            }
            case 8: {
                GameProgress.initTable(items, 42);
                for (int option = 61; option <= 65; ++option) {
                    GameProgress.appendRow(items, option);
                }
                GameProgress.setSoftKeys(4, 8);
                break;
            }
            case 10: {
                // wraps text 71 (it ends with the MIDlet version) and titles the page 43
                MenuRenderer.drawHighlight(71, 43, true);
                GameProgress.setSoftKeys(4, 0);
                break;
            }
            case 11: {
                MenuRenderer.resetList();
                MenuRenderer.setLabelSlot(0, 45);
                GameProgress.setSoftKeys(4, 0);
                break;
            }
            case 12: {
                // Editing resumes on the last letter of the current name.
                Cursor.column = GameProgress.getNameLength() - 1;
                MenuRenderer.setLabelSlot(0, 47);
                GameProgress.setSoftKeys(4, 8);
                break;
            }
            case 9: {
                GameProgress.initTable(items, 49);
                for (int row = 0; row < Cursor.lookAttributes.length; ++row) {
                    GameProgress.appendRow(items, 50 + row);
                }
                // Cursor draws the rows at this height
                MenuRenderer.configureList(items[0], MenuRenderer.itemHeight + 4, 0);
                MenuRenderer.setLabelSlot(0, 49);
                recolor();
                GameProgress.setSoftKeys(4, 8);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * One frame: timers, the input of the page on show, then the page the input left on show.
     */
    public static void update() {
        final long now = GameController.currentTime();
        // dt is the time between frames in ms. It feeds every timer below and the intro timing
        // through timer.
        final int dt = (int)(now - lastTime);
        lastTime = now;
        Cursor.frameTime = dt;
        timer += dt;
        GameProgress.advanceSlides(dt);
        GameController.updateScrollSlots(dt);
        GameController.updateTicker(dt);
        MenuRenderer.updateSoftKeys(dt);
        switch (Cursor.menuPage) {
            case 5: {
                GameController.updateSplash(dt);
                GameController.handleSplashInput();
                break;
            }
            case 7: {
                GameController.updateSplash(dt);
                updateMain();
                break;
            }
            case 8: {
                GameProgress.moveCursorVertical(items);
                if (isConfirmPressed()) {
                    // items[2] is the cursor row and label ids start at [5], so cursor row 2 reads
                    // items[7], the label id of that row.
                    toggleOption(items[items[2] + 5]);
                }
                else if (GameProgress.isRightSoftKeyPressed()) {
                    goTo(7);
                }
                break;
            }
            case 10: {
                MenuRenderer.updateLineScroll();
                if (GameProgress.isRightSoftKeyPressed()) {
                    goTo(7);
                }
                break;
            }
            case 11: {
                MenuRenderer.moveSelection();
                if (GameProgress.isRightSoftKeyPressed()) {
                    goTo(7);
                }
                break;
            }
            case 12: {
                updateName();
                break;
            }
            case 9: {
                updateLook();
                break;
            }
            default: {
                break;
            }
        }
        // Drawing after input means a page chosen by goTo this frame is drawn in the same frame.
        draw();
        GameController.waitForFrame();
    }

    private static boolean isConfirmPressed() {
        return GameController.isKeyPressed(1) || GameProgress.isLeftSoftKeyPressed(8);
    }

    /**
     * Times the intro phases that drawMenuIntro draws: 14 the frame, 15 the banner, 16 a button
     * each 200 ms, 17 the soft keys; input is taken once the buttons show.
     */
    private static void updateMain() {
        final int phase = GameController.phase;
        // Phase 14 lasts 200 ms and phase 17 lasts 400 ms.
        if (phase == 14 && timer >= 200 || phase == 17 && timer >= 400) {
            nextPhase();
        }
        else if (phase == 15 && timer >= 300) {
            // the buttons are timed by the splash clock, which initSplash restarts
            GameController.initSplash();
            // Phase is set back to 15 after initSplash so that nextPhase always lands on 16.
            GameController.phase = 15;
            nextPhase();
        }
        else if (phase == 16 && timer >= items[0] * 200) {
            nextPhase();
        }
        // This tests the phase read at the top of the method, so input is taken only from the
        // frame after phase 16 is reached.
        if (phase < 16) {
            return;
        }
        GameProgress.moveCursorVertical(items);
        if (!isConfirmPressed()) {
            return;
        }
        switch (items[items[2] + 5]) {
            case 40: {
                GameProgress.reloadProgress();
                enterPlay();
                break;
            }
            case 41: {
                GameProgress.startNewGame();
                // A new game starts the name as one letter with letter index 0.
                GameProgress.setNameLength(1);
                GameProgress.setLetterAt(0, 0);
                goTo(12);
                break;
            }
            case 42: {
                goTo(8);
                break;
            }
            case 43: {
                goTo(10);
                break;
            }
            case 45: {
                goTo(11);
                break;
            }
            case 44: {
                GameController.setNextState(2, 0);
                break;
            }
            case 46: {
                GameController.setNextState(-1, 0);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void nextPhase() {
        ++GameController.phase;
        timer = 0;
    }

    /**
     * Flips option 61 to 65 (sound, vibration, music, sound effects, hints), applies it at once
     * and saves the settings record.
     */
    private static void toggleOption(final int option) {
        switch (option) {
            case 61: {
                AudioManager.soundEnabled = !AudioManager.soundEnabled;
                AudioManager.updateSound();
                break;
            }
            case 62: {
                GameController.vibrationEnabled = !GameController.vibrationEnabled;
                break;
            }
            case 63: {
                GameProgress.musicEnabled = !GameProgress.musicEnabled;
                if (!GameProgress.musicEnabled) {
                    AudioManager.stopMusic();
                }
                break;
            }
            case 64: {
                GameProgress.sfxEnabled = !GameProgress.sfxEnabled;
                break;
            }
            case 65: {
                GameProgress.hintsEnabled = !GameProgress.hintsEnabled;
                break;
            }
            default: {
                break;
            }
        }
        // Every toggle saves the settings record, even for an id outside 61 to 65.
        GameProgress.saveSettings();
    }

    /**
     * Name entry: up and down change the letter being edited, left and right move along the name
     * (up to 8 letters), clear drops the last letter. Ok keeps the name in the settings record and
     * goes on to the look page.
     */
    private static void updateName() {
        // Column is read once, so both the right and the left tests check the column the frame
        // started on.
        final int column = Cursor.column;
        if (GameController.isKeyPressed(32)) {
            GameProgress.setLetterAt(column, GameProgress.findLetterIndex(column) + 1);
        }
        if (GameController.isKeyPressed(64)) {
            GameProgress.setLetterAt(column, GameProgress.findLetterIndex(column) - 1);
        }
        // Column 7 is the last one, so the name holds at most 8 letters. Moving past the current
        // end writes letter 0 at the new column.
        if (GameController.isKeyPressed(16) && column < 7) {
            if (++Cursor.column >= GameProgress.getNameLength()) {
                GameProgress.setLetterAt(Cursor.column, 0);
            }
        }
        if (GameController.isKeyPressed(8) && column > 0) {
            --Cursor.column;
        }
        // The name never drops below one letter. The column is pulled back if it was on the letter
        // just removed.
        if (GameController.isKeyPressed(4) && GameProgress.getNameLength() > 1) {
            GameProgress.setNameLength(GameProgress.getNameLength() - 1);
            Cursor.column = Math.min(Cursor.column, GameProgress.getNameLength() - 1);
        }
        if (isConfirmPressed()) {
            final CompactText name = GameProgress.getTextBuffer();
            final int length = GameProgress.getNameLength();
            // This copies the first length chars of Cursor.nameText, so nameText must hold at
            // least that many.
            name.setLength(length);
            for (int i = 0; i < length; ++i) {
                name.setChar(i, Cursor.nameText.charAt(i));
            }
            GameProgress.saveSettings();
            goTo(9);
        }
        else if (GameProgress.isRightSoftKeyPressed(4)) {
            goTo(7);
        }
    }

    /**
     * Look page: up and down pick a row, left and right step its value through its choices, with
     * wrap-around. Ok saves the new game (the look is part of the progress record) and enters the
     * home lot.
     */
    private static void updateLook() {
        MenuRenderer.moveSelection();
        final int row = MenuRenderer.getSelectedIndex();
        int step = 0;
        if (GameController.isKeyPressed(8)) {
            step = -1;
        }
        if (GameController.isKeyPressed(16)) {
            step = 1;
        }
        if (step != 0) {
            final int attribute = Cursor.lookAttributes[row];
            final int count = lookCount(attribute);
            // Adding count before the remainder keeps the value non-negative when stepping back
            // from 0. For example, with count 4, value 0 and step -1 this gives 0 - 1 + 4 = 3, and
            // 3 % 4 = 3; value 3 with step +1 gives 8 % 4 = 0.
            final int value = GameProgress.scoreTable.getAttribute(0, attribute) + step + count;
            GameProgress.scoreTable.setAttribute(0, attribute, value % count);
            recolor();
        }
        if (isConfirmPressed()) {
            GameProgress.saveProgress();
            // The preview is not needed in play, so its reference goes before the images of play
            // are loaded.
            preview = null;
            enterPlay();
        }
        else if (GameProgress.isRightSoftKeyPressed()) {
            goTo(12);
        }
    }

    /**
     * Number of choices of a look value: two sexes, four head variants (the hair images of each
     * sex), and for a colour the entries of its palette data table (value 1 uses table 0, values
     * 3 to 9 tables 1 to 7, as RouteMap.buildPalette reads them).
     */
    private static int lookCount(final int attribute) {
        if (attribute == 0) {
            return 2;
        }
        if (attribute == 2) {
            return 4;
        }
        // Value 1 reads palette table 0 and values 3 to 9 read tables 1 to 7, so value 5 uses
        // table 3.
        return GameProgress.routeState.getPaletteBytes(attribute == 1 ? 0 : attribute - 2).length;
    }

    /**
     * Builds the player's palettes from the chosen look and recolours the create-a-character picture of
     * the chosen sex with them (image 13 for sex 0, 21 for sex 1).
     */
    private static void recolor() {
        // The old picture is dropped before the new one is loaded, so both are not referenced at
        // once.
        preview = null;
        GameProgress.routeState.buildPalette(0, sourceColors, targetColors);
        // The preview follows the sex value, so changing it swaps the picture and not just its
        // colours.
        final int image = GameProgress.scoreTable.getAttribute(0, 0) == 0 ? 13 : 21;
        preview = GameController.loadRecoloredImage(image, sourceColors, targetColors);
    }

    /**
     * Play starts on the home lot (focus 0) through the loading screen. The player's images
     * (image group 4 for sex 0, 8 for sex 1) are first cached again in its bank, recoloured with
     * its look.
     */
    private static void enterPlay() {
        final int bank = GameProgress.scoreTable.getImageBank(0);
        // The palettes are built from the current look before the images are loaded with them.
        GameProgress.routeState.buildPalette(0, sourceColors, targetColors);
        GameProgress.releaseImages(12, bank);
        GameProgress.loadAllImagesWith(GameProgress.scoreTable.getAttribute(0, 0) == 0 ? 4 : 8, sourceColors, targetColors, bank);
        GameProgress.setFocus(0);
        GameScreen.nextState = 0;
        GameScreen.nextParam = 5;
        // Entering play only records the next state here; the switch happens later through the
        // loading screen.
        GameController.setNextState(3, 1);
    }

    private static void draw() {
        switch (Cursor.menuPage) {
            case 5: {
                GameController.drawSplash();
                break;
            }
            case 7: {
                // The title's own art and texts are not drawn behind the menu: its fonts are
                // freed at phase 15 and the splash clock restarts at phase 16.
                GameController.fillScreen(77);
                GameController.drawLogo();
                GameController.drawMenuIntro();
                break;
            }
            case 8: {
                GameController.drawBackdrop(false);
                MenuRenderer.drawList(items, 1);
                GameProgress.drawSoftKeys();
                break;
            }
            case 10: {
                GameController.drawBackdrop(false);
                MenuRenderer.drawFrame(4);
                GameProgress.drawSoftKeys();
                break;
            }
            case 11: {
                GameController.drawBackdrop(false);
                MenuRenderer.drawSoftKeyHints(0);
                GameProgress.drawSoftKeys();
                break;
            }
            case 12: {
                GameController.drawBackdrop(false);
                MenuRenderer.drawFrame(5);
                GameProgress.drawSoftKeys();
                break;
            }
            case 9: {
                GameController.drawBackdrop(false);
                MenuRenderer.drawFrame(6);
                // the picture is centred in the upper part of the page, above the look rows
                if (preview != null) {
                    // The picture is centred on point (120, 84). For example, a 60 by 40 image is
                    // drawn at (90, 64).
                    GameController.drawImage(preview, 120 - (preview.getWidth() >> 1), 84 - (preview.getHeight() >> 1));
                }
                GameProgress.drawSoftKeys();
                break;
            }
            default: {
                break;
            }
        }
    }
}
