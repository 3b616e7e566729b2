package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Play on the home lot of a new game (simshouses.bin level 0): the cursor and walking, the
 * interaction menus of the objects and of the character and the actions they start (needs, money,
 * object states, messages), the statistics, the needs falling with the clock, the tutorial, the
 * pause menu, and the application's own pause.
 */
public class PlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Starts a new game and loads the lot through the loader as the game does after character creation. */
    private void load(int lot) throws Exception {
        Phone.wipeRecords();
        phone = Phone.start();
        phone.call("GameProgress", "startNewGame");
        phone.call("GameProgress", "setFocus", lot);
        // When the loader, state 3, ends, the game goes to nextState 0 (play) with nextParam 5,
        // the lot in focus.
        phone.set("GameScreen", "nextState", 0);
        phone.set("GameScreen", "nextParam", 5);
        phone.call("GameController", "setNextState", 3, 1);
    }

    /**
     * Enters the home lot of a new game, then goes past the welcome panel and the tutorial with
     * the fire key.
     */
    private void enterPlay() throws Exception {
        load(0);
        phone.waitFor("play on the lot", () -> phone.state() == 0);
        // the welcome panel, then the tutorial over it, each waiting for a key
        for (int i = 0; i < 2; i++) {
            // Transition state 3 is the panel waiting for a key.
            phone.waitFor("the welcome panel waits for a key", () -> (Integer) phone.get("GameController", "transitionState") == 3);
            phone.press(Phone.FIRE);
            // It must leave 3 before the next pass, or one fire would count for both panels.
            phone.waitFor("the panel goes", () -> (Integer) phone.get("GameController", "transitionState") != 3);
        }
        // Mode 5 is free play.
        phone.waitFor("free play", () -> (Integer) phone.get("GameScreen", "mode") == 5);
        assertFalse((Boolean) phone.get("GameScreen", "dialogOpen"));
    }

    /** Holds a key down for n frames, as a thumb on the keypad does. */
    private void hold(int keyCode, int n) throws Exception {
        // Pressed without a release, so the key stays down for all n frames. The two frames after
        // the release let the game see it.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(keyCode);
        phone.frames(n);
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(keyCode);
        phone.frames(2);
    }

    private Object player() throws Exception {
        return phone.get("GameScreen", "playerSim");
    }

    /** The cell of a position in cell fixed point (RouteMap.fixedToCell). */
    private static int cell(Object position) {
        // A cell is 1 << 18 = 262144 units, so 524288 gives cell 2. The shift rounds down, so -1
        // gives cell -1.
        return (Integer) position >> 18;
    }

    private int motive(int i) throws Exception {
        // Motives are kept in 16.16 fixed point, so 6553600 >> 16 gives 100.
        return ((int[]) Phone.fieldOf(phone.get("GameProgress", "scoreTable"), "motives"))[i] >> 16;
    }

    private int money() throws Exception {
        return (Integer) Phone.fieldOf(phone.get("GameProgress", "scoreTable"), "money");
    }

    private int clock() throws Exception {
        return (Integer) Phone.fieldOf(phone.get("GameProgress", "scoreTable"), "time");
    }

    @Test
    public void walkToMovesTheCharacterToTheCell() throws Exception {
        enterPlay();
        Object routeState = phone.get("GameProgress", "routeState");
        int startY = (Integer) phone.get("GameController", "posY");
        // straight down from the character no object lies near enough for the cursor to stop on
        hold(Phone.DOWN, 15);
        // Fifteen frames of down must move the cursor without it stopping on an object, hence the
        // null selection.
        int cursorX = (Integer) phone.get("GameController", "posX");
        int cursorY = (Integer) phone.get("GameController", "posY");
        assertTrue(cursorY > startY);
        assertEquals(null, phone.get("GameController", "selected"));
        // the cell under the cursor, as GameController.handleCursorAction takes it
        int xOffset = (Integer) Phone.fieldOf(routeState, "xOffset");
        int yOffset = (Integer) Phone.fieldOf(routeState, "yOffset");
        // "-" binds tighter than ">>", so each line is ((dx >> 1) ± dy) >> 1, then >> 18. With dx
        // 0 and dy 1048576, both cells are 2.
        int cellX = ((cursorX - xOffset >> 1) + (cursorY - yOffset) >> 1) >> 18;
        int cellY = ((-(cursorX - xOffset) >> 1) + (cursorY - yOffset) >> 1) >> 18;
        // The target cell must differ from the character's, so the walk really moves.
        assertNotEquals(cellX, cell(Phone.fieldOf(player(), "posX")));
        phone.press(Phone.FIRE);
        // Action 76 is walking.
        phone.waitFor("the walk", () -> (Integer) Phone.fieldOf(player(), "action") == 76);
        phone.waitFor("the character stands in the cell",
                () -> (Integer) Phone.fieldOf(player(), "action") == 0 && cell(Phone.fieldOf(player(), "posX")) == cellX
                        && cell(Phone.fieldOf(player(), "posY")) == cellY);
        // across the map the view scrolls with the cursor, kept centred on it
        int scroll = (Integer) Phone.fieldOf(routeState, "scrollX");
        hold(Phone.RIGHT, 15);
        assertTrue((Integer) phone.get("GameController", "posX") > cursorX);
        assertNotEquals(scroll, (int) (Integer) Phone.fieldOf(routeState, "scrollX"));
        // Centred means scrollX equals the cursor's posX.
        assertEquals(phone.get("GameController", "posX"), Phone.fieldOf(routeState, "scrollX"));
        // the cursor finds objects by their angle (atan2, through acos): acos(x) and acos(-x) make pi,
        // also just inside the ends of -1.0..1.0
        assertEquals(205887 - (Integer) phone.call("GameController", "acos", -65535),
                (int) (Integer) phone.call("GameController", "acos", 65535));
    }

    @Test
    public void anActionOnAnObjectRefillsItsNeedAndCostsItsPrice() throws Exception {
        enterPlay();
        // the snack machine (kind 26): action 121 costs 10 and feeds hunger 40 percent
        Object machine = phone.call("GameScreen", "findObjectByType", 26);
        phone.call("GameController", "setSelected", machine);
        // autoScroll turns false once the view has reached the selection.
        phone.waitFor("the cursor on the machine", () -> !(Boolean) phone.get("GameController", "autoScroll"));
        int before = money();
        int hunger = motive(0);
        phone.press(Phone.FIRE);
        phone.waitFor("the character buys a snack", () -> (Integer) Phone.fieldOf(player(), "action") == 121);
        phone.waitFor("the price paid", () -> money() == before - 10);
        // the amount rises over the character's head
        Object[] objects = (Object[]) phone.call("GameScreen", "getObjects");
        boolean shown = false;
        for (Object o : objects) {
            // Kind 6 objects carry the floating amount, here the price as -10.
            shown |= (Integer) Phone.fieldOf(o, "kind") == 6 && (Integer) Phone.fieldOf(o, "amount") == -10;
        }
        assertTrue(shown);
        // the HUD's money follows
        phone.waitFor("the HUD's money", () -> (Integer) phone.get("GameScreen", "hudMoney") == before - 10);
        phone.waitFor("the snack eaten", () -> (Integer) Phone.fieldOf(player(), "action") != 121);
        // The 1 of slack covers fixed-point rounding, and the need cannot pass 100. From hunger 70
        // it must reach 99.
        assertTrue(motive(0) >= Math.min(100, hunger + 40) - 1);
    }

    /** Points the cursor at the first object of the kind, as the arrow keys do when it is near. */
    private Object aim(int kind) throws Exception {
        Object object = phone.call("GameScreen", "findObjectByType", kind);
        phone.call("GameController", "setSelected", object);
        // The view has reached the object once autoScroll is off.
        phone.waitFor("the cursor on the object", () -> !(Boolean) phone.get("GameController", "autoScroll"));
        return object;
    }

    @Test
    public void fireOnAnObjectOpensItsMenuAndTheChosenActionIsCarriedOut() throws Exception {
        enterPlay();
        // the bed (kind 13) offers sleep (89) and nap (91); the second is picked
        Object bed = aim(13);
        phone.press(Phone.FIRE);
        phone.waitFor("the bed's menu", () -> (Integer) phone.get("GameScreen", "menu") == 1);
        short[] actions = (short[]) phone.get("GameScreen", "menuActions");
        // Only the first menuCount entries of menuActions belong to this menu.
        assertEquals(2, (int) (Integer) phone.get("GameScreen", "menuCount"));
        assertEquals(89, actions[0]);
        assertEquals(91, actions[1]);
        // Down moves from the first entry, sleep, to the second, nap.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("the nap", () -> (Integer) Phone.fieldOf(player(), "action") == 91);
        // The nap must be aimed at this same bed object.
        assertTrue(Phone.fieldOf(player(), "destination") == bed);
        // the bed has one place, and it is taken
        assertFalse((Boolean) bed.getClass().getMethod("hasFreeUseCell").invoke(bed));
        // walk, sit, lie down, then the energy rises while the clock runs
        phone.waitFor("lying in the bed", () -> (Integer) Phone.fieldOf(player(), "currentStep") == 22);
        // Energy is taken once the character lies down, so the walk there does not count.
        int energy = motive(1);
        phone.waitFor("rested", () -> motive(1) > energy);

        // the door (kind 27): open (114) takes the character to it and opens it, close (112) shuts it
        Object door = aim(27);
        Object routeState = phone.get("GameProgress", "routeState");
        int doorX = cell(Phone.fieldOf(door, "posX"));
        int doorY = cell(Phone.fieldOf(door, "posY"));
        phone.press(Phone.FIRE);
        phone.waitFor("the door's menu", () -> (Integer) phone.get("GameScreen", "menu") == 1);
        // The first entry of a closed door's menu is open.
        phone.press(Phone.FIRE);
        phone.waitFor("the door opens", () -> (Integer) Phone.fieldOf(door, "action") == 1);
        // its cell no longer carries the closed-door bit 32 (RouteMap.getCellFlags; the grid is 64 wide, centred)
        byte[] cells = (byte[]) Phone.fieldOf(routeState, "cellFlags");
        // Cell (x, y) is at x + 32 + (y + 32) * 64, so a door at (-2, 3) is at 30 + 35 * 64 =
        // 2270. The array is read once, so the flags must change in place.
        assertEquals(0, cells[doorX + 32 + (doorY + 32) * 64] & 32);
        phone.press(Phone.FIRE);
        phone.waitFor("the door's menu", () -> (Integer) phone.get("GameScreen", "menu") == 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("the door shuts", () -> (Integer) Phone.fieldOf(door, "action") == 0);
        assertEquals(32, cells[doorX + 32 + (doorY + 32) * 64] & 32);
    }

    @Test
    public void fireOnTheCharacterOpensItsMenuAndTheStatisticsShowTheirPages() throws Exception {
        enterPlay();
        Object self = player();
        phone.call("GameController", "setSelected", self);
        phone.waitFor("the cursor on the character", () -> !(Boolean) phone.get("GameController", "autoScroll"));
        phone.press(Phone.FIRE);
        // Menu 2 is the character's menu; an object's is menu 1.
        phone.waitFor("the character's menu", () -> (Integer) phone.get("GameScreen", "menu") == 2);
        // think it over (125) is the first of the character's own actions: the statistics
        assertEquals(125, ((short[]) phone.get("GameScreen", "menuActions"))[0]);
        int before = money();
        phone.press(Phone.FIRE);
        phone.waitFor("the statistics", () -> (Integer) phone.get("GameController", "transitionType") == 8
                && (Integer) phone.get("GameScreen", "mode") == 19);
        for (int page = 0; page < 4; page++) {
            int shown = page;
            // Each page waits in transition state 3 with stage counting up 0..3, and one fire
            // moves on.
            phone.waitFor("page " + page, () -> (Integer) phone.get("GameController", "transitionState") == 3
                    && (Integer) phone.get("GameController", "stage") == shown);
            phone.press(Phone.FIRE);
        }
        phone.waitFor("back to play", () -> (Integer) phone.get("GameScreen", "mode") == 5);
        // opening the statistics grants 2000 (GameController.startTransition 8)
        assertEquals(before + 2000, money());
    }

    @Test
    public void aNeighboursLotEnteredAtItsArrivalHasEachResidentOnASpawnOfItsOwn() throws Exception {
        // lot 1, the home of characters 1 and 2 (simsdata.bin); a load from the menu enters it at
        // its arrival (kind 2), so they stand on its kind 3 spawns (simshouses.bin)
        load(1);
        // Only mode 5 is waited for here, since no welcome loop is run.
        phone.waitFor("play on the lot", () -> phone.state() == 0 && (Integer) phone.get("GameScreen", "mode") == 5);
        String[] cells = new String[3];
        for (Object unit : (Object[]) phone.call("GameScreen", "getCharacters")) {
            cells[(Integer) Phone.fieldOf(unit, "slot")] = cell(Phone.fieldOf(unit, "posX")) + "," + cell(Phone.fieldOf(unit, "posY"));
        }
        assertEquals("0,0", cells[0]);
        assertEquals("1,0", cells[1]);
        assertEquals("2,0", cells[2]);
    }

    @Test
    public void withHintsOffTheLotOpensWithoutTheTutorial() throws Exception {
        Phone.wipeRecords();
        phone = Phone.start();
        // Set before startNewGame, so the new game starts with hints off.
        phone.set("GameProgress", "hintsEnabled", false);
        phone.call("GameProgress", "startNewGame");
        phone.call("GameProgress", "setFocus", 0);
        phone.set("GameScreen", "nextState", 0);
        phone.set("GameScreen", "nextParam", 5);
        phone.call("GameController", "setNextState", 3, 1);
        // Only one panel is passed, because no tutorial follows it.
        phone.waitFor("the welcome panel waits for a key", () -> phone.state() == 0 && (Integer) phone.get("GameController", "transitionState") == 3);
        phone.press(Phone.FIRE);
        phone.waitFor("free play", () -> (Integer) phone.get("GameScreen", "mode") == 5);
        assertFalse((Boolean) phone.get("GameScreen", "dialogOpen"));
        // the tutorial waits for a game with hints on
        assertTrue((Boolean) Phone.fieldOf(phone.get("GameProgress", "scoreTable"), "tutorialPending"));
    }

    @Test
    public void aPurchaseWithoutTheMoneyFailsWithItsMessage() throws Exception {
        enterPlay();
        Object scoreTable = phone.get("GameProgress", "scoreTable");
        // getDeclaredField needs money declared on the table's own class, unlike fieldOf, which
        // also looks in superclasses.
        Field money = scoreTable.getClass().getDeclaredField("money");
        money.setAccessible(true);
        money.set(scoreTable, 5);
        int hunger = motive(0);
        aim(26);
        phone.press(Phone.FIRE);
        // step 41 finds too little money: the action ends with message 219 and nothing is paid
        phone.waitFor("the message", () -> (Boolean) phone.get("GameScreen", "dialogOpen"));
        assertEquals(219, (int) (Integer) phone.get("Dialogs", "bodyId"));
        assertEquals(0, (int) (Integer) Phone.fieldOf(player(), "action"));
        assertEquals(5, money());
        // Nothing was eaten, so hunger can only have fallen with the clock.
        assertTrue(motive(0) <= hunger);
        phone.press(Phone.FIRE);
        phone.waitFor("the message closes", () -> !(Boolean) phone.get("GameScreen", "dialogOpen"));
    }

    @Test
    public void theComputerRaisesItsTrackAndTellsOfIt() throws Exception {
        enterPlay();
        // The array is kept and read again after the action, so levels must change in place.
        int[] levels = (int[]) Phone.fieldOf(phone.get("GameProgress", "scoreTable"), "levels");
        int level = levels[0];
        aim(19);
        phone.press(Phone.FIRE);
        phone.waitFor("at the computer", () -> (Integer) Phone.fieldOf(player(), "currentStep") == 16);
        phone.waitFor("done at the computer", () -> (Integer) Phone.fieldOf(player(), "action") == 0);
        // track 0 (GameController.advanceCity(0)) rises a level, and a message tells of it
        assertEquals(level + 1, levels[0]);
        // The message must be open once the action is done.
        assertTrue((Boolean) phone.get("GameScreen", "dialogOpen"));
    }

    @Test
    public void needsFallAsTimePasses() throws Exception {
        enterPlay();
        int start = clock();
        int bladder = motive(2);
        // bladder falls from 100 to 0 in 480 game minutes, a game minute being a second of play
        phone.waitFor("three game minutes", () -> clock() >= start + 3);
        // After three minutes, 3 * 100 / 480 is 0 in integer division, so the bound is bladder -
        // 1. At ten minutes it would be bladder - 3.
        assertTrue(motive(2) < bladder);
        assertTrue(motive(2) >= bladder - 1 - (clock() - start) * 100 / 480);
    }

    @Test
    public void thePauseMenusQuitReachesTheMainMenu() throws Exception {
        enterPlay();
        // The right soft key opens the pause menu.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> (Boolean) phone.get("GameScreen", "paused"));
        int time = clock();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // The clock must stand while the pause menu is open.
        assertEquals(time, clock());
        phone.press(Phone.FIRE);
        // Two downs reach quit, and menu page 7 is the main menu.
        phone.waitFor("the main menu", () -> phone.state() == 1 && (Integer) phone.get("Cursor", "menuPage") == 7);
    }

    @Test
    public void anAppPauseAndAKeyResumePlay() throws Exception {
        enterPlay();
        phone.pauseApp();
        phone.resumeApp();
        phone.waitFor("the paused screen", () -> (Boolean) phone.get("GameProgress", "pausePainted"));
        assertTrue((Boolean) phone.get("GameController", "appPaused"));
        int time = clock();
        // the paused screen is painted on, a second and more, while the game clock stands
        long painted = (Long) phone.get("GameProgress", "lastFrameTime");
        // This is GameProgress's own long lastFrameTime, not the GameController field that
        // Phone.frames watches.
        phone.waitFor("a second of the paused screen", () -> (Long) phone.get("GameProgress", "lastFrameTime") > painted + 1500);
        assertEquals(time, clock());
        phone.press(Phone.FIRE);
        phone.waitFor("play goes on", () -> !(Boolean) phone.get("GameController", "appPaused"));
        // Play resumes in state 0, not the main menu.
        assertEquals(0, phone.state());
        phone.waitFor("the clock runs again", () -> clock() > time);
    }
}
