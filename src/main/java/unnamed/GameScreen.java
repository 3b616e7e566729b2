package unnamed;

/**
 * The play state (state 0): the world's objects and characters, the scene (a lot, a city street map or
 * the world map), the modes of play (5 play, 16 result, 19 transition, 21 purchase), the
 * interaction and pause menus, dialogs and hints, and the HUD. All of it is static.
 *
 * The object list and the character list are exact-length arrays without nulls. They are replaced on
 * every add and remove, so a loop over one of them may add or remove objects as it goes, and
 * RouteMap's in-place sort of the object list lasts from frame to frame.
 */
public final class GameScreen {
    // scene: 0 a lot, 1 a city street map, 2 the world map
    public static byte scene;
    /**
     * The scene before the last setScene call.
     */
    public static byte previousScene;
    // state and parameter the loading screen switches to
    public static int nextState;
    public static int nextParam;
    public static boolean paused;
    public static boolean purchasePending;
    // the HUD's money text; a new game clears it and the HUD builds it again
    public static CompactText hudMoneyText;
    // top of the HUD strip under the map
    public static int labelTop;
    /**
     * Scratch for computeScreenPos, overwritten by each call.
     */
    public static final int[] tempPosition = new int[2];
    public static int timer;
    public static int mode;
    public static boolean dialogOpen;
    public static MapUnit playerSim;
    public static int viewWidth;
    public static int viewHeight;
    // set in a purchase (mode 21), when the cursor shows the money instead of a label
    public static boolean placementMode;
    // true while the player carries out an order
    public static boolean actionPending;
    public static boolean travelling;
    public static boolean arrived;
    public static final AnimState vehicleAnim = new AnimState();
    public static int menuSelection;

    /**
     * The player counts among them.
     */
    private static final int MAX_CHARACTERS = 6;
    /**
     * In ms of real time: 20 s without input.
     */
    private static final int IDLE_LIMIT = 20000;
    /**
     * In ms of timer; past it the walk of a trip counts as arrived.
     */
    private static final int TRAVEL_LIMIT = 20000;
    /**
     * The view's height: the map fills y 0 to 270, the HUD strip 270 to 300.
     */
    private static final int HUD_TOP = 270;
    // image group of the play state's sprites
    private static final int PLAY_IMAGES = 2;
    private static final int MENU_NONE = 0;
    private static final int MENU_OBJECT = 1;
    private static final int MENU_SELF = 2;
    private static final int MENU_PAUSE = 3;
    private static final int MENU_SLOT = 4;
    // layout tables (GameProgress.getLayoutTable) of the object menu, the player's menu, the pause
    // menu and the slot list
    private static final int LAYOUT_OBJECT = 20;
    private static final int LAYOUT_SELF = 21;
    private static final int LAYOUT_PAUSE = 22;
    private static final int LAYOUT_SLOT = 23;
    // the label of action a in the interaction menus is text ACTION_TEXT + a
    private static final int ACTION_TEXT = 900;
    private static final int PAUSE_TITLE = 870;
    // resume, save, quit
    private static final short[] PAUSE_LABELS = {871, 872, 873};
    private static final int DOOR_TEXT = 874;
    private static final int SAVE_QUESTION = 875;
    // the lots of the cities 8, 9, 11 and 12 (10 is none)
    private static final byte[] CITY_LOTS = {7, 6, 0, 4, 5};

    private static GameObject[] objects = new GameObject[0];
    private static MapUnit[] characters = new MapUnit[0];
    private static GameObject selectedObject;
    private static MapUnit currentView;
    private static GameObject menuTarget;
    /**
     * Room for the actions copyActions copies.
     */
    private static final short[] menuActions = new short[127];
    private static int menu;
    private static int menuCount;
    private static int selectedSlot;
    private static int pendingAction = -1;
    private static boolean tutorial;
    private static boolean confirming;
    private static boolean fastForward;
    private static int fastAction;
    private static int idleTime;
    private static int notice;
    private static int headX;
    private static int headY;
    private static int frameDelta;
    private static long lastTime;
    private static int hudMoney;
    private static int destination;
    private static final int[] cell = new int[2];

    /**
     * Builds the scene of param: 98 and 99 the world map (99 with the player back inside the
     * building it was in), 100 the street map GameProgress.getSubFocus() (none yet: the home
     * street, 49), anything else the lot GameProgress.getFocus() (none: the home lot). Then play
     * starts, or the walk of a trip when one is under way.
     */
    public static void enter(int param) {
        // A lot is the default; params 98, 99 and 100 then change the scene.
        setScene(0);
        if (param == 98 || param == 99) {
            setScene(2);
        } else if (param == 100) {
            setScene(1);
        }
        RouteMap map = GameProgress.routeState;
        viewWidth = 240;
        viewHeight = HUD_TOP;
        map.setViewport(0, 0, viewWidth, viewHeight);
        // A fresh cursor animation for every scene.
        GameController.cursorAnim = new AnimState();
        selectedObject = null;
        currentView = null;
        menuTarget = null;
        menu = MENU_NONE;
        paused = false;
        // the level message of a trip's departure stays on show over the world map
        dialogOpen = dialogOpen && travelling;
        tutorial = false;
        confirming = false;
        fastForward = false;
        pendingAction = -1;
        notice = 0;
        idleTime = 0;
        if (scene == 0 && GameProgress.getFocus() < 0) {
            // back from the home street, which chose no lot: the home lot
            GameProgress.setFocus(0);
        }
        int level = GameProgress.getFocus();
        if (scene == 1) {
            int mapId = GameProgress.getSubFocus();
            // City streets are 44, 45, 47 and 48 (city code + 36); below 44 means none, which
            // falls back to the home street.
            if (mapId < 44) {
                mapId = 49;
            }
            map.loadStreetMap(mapId);
            // Gives the city code back: street 44 sets city 8; the home street sets 0.
            GameProgress.scoreTable.setCurrentCity(mapId == 49 ? 0 : mapId - 36);
        } else if (scene == 2) {
            map.buildWorldMap(param == 99);
        } else {
            map.loadLevel(level);
            // levels 4 to 7 are the lots of the cities
            if (!GameProgress.isCityLot(level)) {
                GameProgress.scoreTable.setCurrentCity(0);
            }
        }
        // The cursor jumps to its target, so it does not glide over from the last scene.
        GameController.setSelected(playerSim);
        GameController.posX = GameController.targetX;
        GameController.posY = GameController.targetY;
        // Without this the first frame's delta would include the loading time.
        lastTime = GameController.currentTime();
        if (travelling) {
            startTravel();
        } else if (scene == 0 && level == 0) {
            // home: the welcome panel (transition 3), the first time followed by the tutorial
            GameController.startTransition(3, -1, 0);
        } else {
            setMode(5);
        }
    }

    /**
     * One frame: the mode's update, input and drawing, then GameController.waitForFrame().
     */
    public static void update() {
        long now = GameController.currentTime();
        // At most 100 ms per frame, so a stall does not make the world leap; a clock that runs
        // back gives 0.
        int dt = Math.max(0, Math.min((int) (now - lastTime), 100));
        lastTime = now;
        frameDelta = dt;
        Cursor.frameTime = dt;
        timer += dt;
        GameProgress.advanceSlides(dt);
        MenuRenderer.updateSoftKeys(dt);
        GameController.updateScrollSlots(dt);
        if (mode == 19) {
            GameController.updateTransition(dt);
            // the tutorial shows over the welcome panel, and the key that goes on closes it
            if (dialogOpen && GameController.isKeyPressed(1)) {
                closeDialog();
            }
            GameController.handleTransitionInput();
            GameController.drawTransition();
            if (dialogOpen) {
                Dialogs.draw();
            }
        } else if (mode == 16) {
            GameController.updateResult(dt);
            if (paused) {
                handlePause();
            } else {
                GameController.handleResultInput();
            }
            followView();
            drawWorld();
            GameController.drawResult();
        } else {
            play(dt);
            followView();
            drawWorld();
            // The pause menu is drawn later by drawPauseMenu, over any dialog.
            if (menu != MENU_NONE && menu != MENU_PAUSE) {
                MenuRenderer.drawLayout(menu == MENU_OBJECT ? LAYOUT_OBJECT : menu == MENU_SELF ? LAYOUT_SELF : LAYOUT_SLOT,
                        0, 8, 240, viewHeight - 16);
            }
            if (dialogOpen) {
                Dialogs.draw();
            }
            if (paused) {
                drawPauseMenu();
            }
            drawHud();
        }
        // Read after the frame, so it reflects the orders given in it.
        actionPending = playerSim.getAction() != 0;
        GameController.waitForFrame();
    }

    /**
     * Saves the progress, frees the map layers and empties the world.
     */
    public static void exit() {
        // Saved before the world is emptied.
        GameProgress.saveProgress();
        GameProgress.routeState.releaseLayers();
        GameController.resetScrollSlots();
        objects = new GameObject[0];
        characters = new MapUnit[0];
    }

    private static void setScene(int newScene) {
        previousScene = scene;
        scene = (byte) newScene;
    }

    // modes 5 and 21: the pause menu, the purchase question, a dialog, a menu, or free play
    private static void play(int dt) {
        if (paused) {
            handlePause();
        } else if (mode == 21) {
            // Yes: the purchase goes ahead and the player's step ends; no cancels it.
            if (GameController.isKeyPressed(1) || GameProgress.isLeftSoftKeyPressed(256)) {
                purchasePending = true;
                setMode(5);
                playerSim.endStep(false);
            } else if (GameProgress.isRightSoftKeyPressed(512) || GameController.isKeyPressed(4)) {
                setMode(5);
                playerSim.cancel();
            }
        } else if (dialogOpen) {
            // Any of these four keys closes a dialog; closeDialog alone decides whether a save
            // question was answered yes.
            if (GameController.isKeyPressed(1 | 4 | 2048 | 4096)) {
                closeDialog();
            }
        } else if (menu != MENU_NONE) {
            handleMenu();
        } else {
            // Fast-forward lasts only while the player's action is the one it started with.
            if (fastForward && playerSim.getAction() != fastAction) {
                fastForward = false;
            }
            // fast-forward runs the world eight times as fast
            int worldDt = fastForward ? dt << 3 : dt;
            tick(worldDt);
            updateNeeds(worldDt, mode);
            // Real time, so fast-forward does not hasten the idle limit.
            idleTime += dt;
            GameController.readKeys();
            GameController.updateCursor(dt);
            // Key 1 acts under the cursor; the right soft key or key 4 pauses.
            if (GameController.isKeyPressed(1) || Engine.isTouchReleased()) {
                GameController.handleCursorAction();
            } else if (GameProgress.isRightSoftKeyPressed(1) || GameController.isKeyPressed(4)) {
                openPauseMenu();
            }
        }
    }

    private static void tick(int dt) {
        // Read once: objects added during the ticks wait for the next frame, and objects removed
        // still tick this frame.
        GameObject[] list = objects;
        for (int i = 0; i < list.length; i++) {
            list[i].tick(dt);
        }
    }

    /**
     * Advances the game clock and the needs (playMode 5: play).
     */
    public static void updateNeeds(int dt, int playMode) {
        if (playMode == 5) {
            GameProgress.scoreTable.update(dt);
        }
    }

    /**
     * Sets the mode and enters its interface: 5 play, 16 result, 19 transition, 21 the question
     * whether to buy (text 826, title 825). A dialog of a result or a purchase closes with it.
     */
    public static void setMode(int newMode) {
        // Leaving a result or a purchase closes its dialog, whatever mode comes next.
        if (mode == 16 || mode == 21) {
            dialogOpen = false;
            tutorial = false;
        }
        mode = newMode;
        placementMode = newMode == 21;
        if (newMode == 5) {
            GameController.resetTargetFlag();
        } else if (newMode == 21) {
            // the purchase question of step 47 names the home and its price
            Engine.tutorialStep = 47;
            tutorial = true;
            dialogOpen = true;
            Dialogs.showDialog(826, 825, true);
        }
        setSoftKeys();
    }

    private static void setSoftKeys() {
        if (mode == 5) {
            GameProgress.setSoftKeys(1, 0);
        } else if (mode == 21) {
            GameProgress.setSoftKeys(512, 256);
        }
    }

    // ---- the world's objects and characters

    /**
     * Creates an object of kind at x, y (cell fixed point) and adds it to the world; kinds 0 (the
     * player) and 1 are characters, whose slot is their unit id. Returns null when no character slot is free.
     */
    public static GameObject createObject(int kind, int x, int y, int facing, int slot) {
        boolean character = kind == 0 || kind == 1;
        // Checked before the object is made, so a refused character runs no init.
        if (character && characters.length >= MAX_CHARACTERS) {
            return null;
        }
        GameObject object = character ? new MapUnit() : new GameObject();
        // init may create further objects, so the list is read after it
        object.init(kind, x, y, facing, slot);
        // Objects that init creates are added first and so lie before this one.
        GameObject[] grown = new GameObject[objects.length + 1];
        System.arraycopy(objects, 0, grown, 0, objects.length);
        grown[objects.length] = object;
        objects = grown;
        if (character) {
            MapUnit[] units = new MapUnit[characters.length + 1];
            System.arraycopy(characters, 0, units, 0, characters.length);
            units[characters.length] = (MapUnit) object;
            // the characters of a lot or a street map draw from their image bank as on the world map
            ((MapUnit) object).imageBank = GameProgress.scoreTable.getImageBank(slot);
            characters = units;
            // A second kind 0 would take over as the player.
            if (kind == 0) {
                playerSim = (MapUnit) object;
            }
        }
        return object;
    }

    /**
     * Creates an object in the middle of a cell.
     */
    public static GameObject createObjectAt(int kind, int cellX, int cellY, int facing, int slot) {
        return createObject(kind, RouteMap.cellToFixed(cellX), RouteMap.cellToFixedY(cellY), facing, slot);
    }

    /**
     * Creates an object on the anchor's nearest free use cell (on the anchor when it has none),
     * facing the anchor. Returns null without an anchor.
     */
    public static GameObject createObjectNear(int kind, GameObject anchor, int slot) {
        if (anchor == null) {
            return null;
        }
        int x = anchor.getPosX();
        int y = anchor.getPosY();
        // -1 when the anchor has no free use cell; the object then stands on the anchor.
        int path = anchor.findNearestUseCell(x, y, true, null);
        if (path != -1) {
            anchor.computeUseCell(cell, path);
            x = cell[0];
            y = cell[1];
        }
        // Facing 0 only for a start; alignTo then turns it to the anchor.
        GameObject object = createObject(kind, x, y, 0, slot);
        if (object != null) {
            object.alignTo(anchor);
        }
        return object;
    }

    /**
     * Takes an object out of the world and drops the references held on it.
     */
    public static void removeObject(GameObject object) {
        // An object not in the world is ignored, so removing it twice does nothing more.
        int index = GameController.indexOf(object, objects);
        if (index == -1) {
            return;
        }
        // Copies the objects before and after index, leaving it out.
        GameObject[] rest = new GameObject[objects.length - 1];
        System.arraycopy(objects, 0, rest, 0, index);
        System.arraycopy(objects, index + 1, rest, index, rest.length - index);
        objects = rest;
        // A character is in both lists.
        index = GameController.indexOf(object, characters);
        if (index != -1) {
            MapUnit[] units = new MapUnit[characters.length - 1];
            System.arraycopy(characters, 0, units, 0, index);
            System.arraycopy(characters, index + 1, units, index, units.length - index);
            characters = units;
        }
        // The references go too, so nothing keeps acting on a removed object.
        if (object == selectedObject) {
            selectedObject = null;
        }
        if (object == currentView) {
            currentView = null;
        }
        if (object == GameController.selected) {
            GameController.setSelected(null);
        }
    }

    public static GameObject[] getObjects() {
        return objects;
    }

    /**
     * The characters on the map, the player included.
     */
    public static MapUnit[] getCharacters() {
        return characters;
    }

    /**
     * The next free character slot, or -1 when the map holds as many characters as it can.
     */
    public static int findFreeSlot() {
        // The slot is the count: with 3 characters the next is slot 3.
        return characters.length < MAX_CHARACTERS ? characters.length : -1;
    }

    public static MapUnit findCharacterById(int unitId) {
        for (int i = 0; i < characters.length; i++) {
            if (characters[i].getSlot() == unitId) {
                return characters[i];
            }
        }
        return null;
    }

    /**
     * The first object of the catalogue kind, or null.
     */
    public static GameObject findObjectByType(int kind) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].getKind() == kind) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * The first object of the object class (GameObject.getGroup), or null.
     */
    public static GameObject findObjectByGroup(int group) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].getGroup() == group) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * The first object with any of the flags that still has a free use slot, else the first one
     * with the flags, or null.
     */
    public static GameObject findObjectWithFlags(int mask) {
        GameObject found = null;
        for (int i = 0; i < objects.length; i++) {
            GameObject object = objects[i];
            if (object.hasFlag(mask)) {
                if (object.hasFreeUseCell()) {
                    return object;
                }
                if (found == null) {
                    found = object;
                }
            }
        }
        return found;
    }

    /**
     * A random object, not a character, with a free use cell; the player when there is none.
     */
    public static GameObject pickFreeObject() {
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            if (isFree(objects[i])) {
                count++;
            }
        }
        if (count == 0) {
            return playerSim;
        }
        // pick counts among the free objects only; the second loop returns the pick-th of them,
        // from 0.
        int pick = GameProgress.randomInRange(0, count - 1);
        for (int i = 0; i < objects.length; i++) {
            if (isFree(objects[i]) && pick-- == 0) {
                return objects[i];
            }
        }
        // Reached only if pick falls outside the count.
        return playerSim;
    }

    private static boolean isFree(GameObject object) {
        // Kinds 0 and 1 are characters; the kind must also have use cells on this map.
        return object.getKind() > 1 && GameProgress.routeState.getUseCellCount(object.getKind()) > 0 && object.hasFreeUseCell();
    }

    /**
     * True when a character (which 0) or an object that is not a character (which 1) stands in the cell of x, y.
     */
    public static boolean hasObjectAt(int which, int x, int y) {
        GameObject[] list = which == 0 ? characters : objects;
        for (int i = 0; i < list.length; i++) {
            GameObject object = list[i];
            // Positions are shifted down 18 bits to their cell; equal results mean the same cell.
            if ((which == 0 || object.getKind() > 1) && object.getPosX() >> 18 == x >> 18
                    && object.getPosY() >> 18 == y >> 18) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets every character other than source and subject respond to the event.
     */
    public static void dispatchToCharacters(int event, MapUnit source, GameObject subject) {
        // Read once, so a response that adds or removes characters does not disturb the loop.
        MapUnit[] units = characters;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != source && units[i] != subject) {
                units[i].respond(event, source, subject);
            }
        }
    }

    /**
     * An object of kind 5 that plays anim once at x, y and goes; depth offsets its sort.
     */
    public static void spawnMarker(int x, int y, int anim, int depth) {
        // Kind 5 is never a character, so createObject cannot return null here.
        createObject(5, x, y, 0, -1).startMarker(anim, depth);
    }

    /**
     * A rising number (kind 6) showing the amount just paid as a loss.
     */
    public static void spawnAmount(int x, int y, int amount) {
        // Negated so the number rises as a loss.
        createObject(6, x, y, 0, -1).showAmount(-amount);
    }

    /**
     * Starts the character already in a free bed (an object for the tired need, flag 4), if there is one.
     */
    public static void assignTargetObject(MapUnit unit) {
        GameObject bed = findObjectWithFlags(4);
        // findObjectWithFlags may return a bed with no free use cell; isFree rules that one out.
        if (bed != null && isFree(bed)) {
            unit.attachTo(bed);
        }
    }

    // ---- scene, time and autonomy

    /**
     * True on the world map.
     */
    public static boolean isWorldMap() {
        return scene == 2;
    }

    /**
     * True on a city street map.
     */
    public static boolean isStreetMap() {
        return scene == 1;
    }

    /**
     * True on a lot.
     */
    public static boolean isOnLot() {
        return scene == 0;
    }

    /**
     * The real length of this frame, also during fast-forward.
     */
    public static int getFrameDelta() {
        return frameDelta;
    }

    /**
     * True while time runs fast for a long activity of the player.
     */
    public static boolean isFastForward() {
        return fastForward;
    }

    /**
     * True once the user has given no input for a while.
     */
    public static boolean isIdleTooLong() {
        return idleTime > IDLE_LIMIT;
    }

    /**
     * True while a menu, a dialog, a result or a transition holds the keys, so the cursor stays.
     */
    public static boolean isBusy() {
        // Any mode but play counts as busy.
        return menu != MENU_NONE || dialogOpen || mode != 5;
    }

    /**
     * The user acted: the idle time starts again and the notice goes.
     */
    public static void cancelHint() {
        idleTime = 0;
        notice = 0;
    }

    /**
     * With hints on, an object's event (9 its 0x100 state, 10 its 0x200 state) is noticed over the
     * player's head.
     */
    public static void setNotice(byte notice) {
        if (GameProgress.isHintsEnabled()) {
            // Qualified because the parameter hides the field.
            GameScreen.notice = notice;
        }
    }

    // ---- the player, the selection and the view

    public static MapUnit getPlayer() {
        return playerSim;
    }

    /**
     * The object the player is with (a bed, a companion); characters leave it alone.
     */
    public static GameObject getSelectedObject() {
        return selectedObject;
    }

    public static void selectObject(GameObject object) {
        selectedObject = object;
    }

    /**
     * The character the view follows on the world map.
     */
    public static MapUnit getCurrentView() {
        return currentView;
    }

    public static void setCurrentView(MapUnit unit) {
        currentView = unit;
    }

    /**
     * Centres the view again at once.
     */
    public static void recentreView() {
        followView();
    }

    /**
     * Where the player's head was drawn, in screen pixels.
     */
    public static void setHeadPosition(int x, int y) {
        headX = x;
        headY = y;
    }

    // centres the view on the followed character, else on the cursor, kept inside the map
    private static void followView() {
        int x = GameController.posX;
        int y = GameController.posY;
        if (currentView != null) {
            currentView.computeScreenPos(tempPosition);
            x = tempPosition[0];
            y = tempPosition[1];
        }
        RouteMap map = GameProgress.routeState;
        TileLayer layer = map.getMainLayer();
        map.setScrollX(clampView(x, layer.cellWidth << 3, viewWidth));
        map.setScrollY(clampView(y, layer.cellHeight << 2, viewHeight));
    }

    // a centre in 16.16 pixels that keeps a view of the given size inside a map of the given size
    private static int clampView(int centre, int size, int view) {
        // A map no larger than the view is centred: size << 15 is half the size in 16.16.
        if (size <= view) {
            return size << 15;
        }
        // Keeps the centre between view / 2 and size - view / 2: a 480-wide map in a 240-wide view
        // ranges 120 to 360.
        return GameController.clamp(centre, view << 15, size - (view >> 1) << 16);
    }

    // ---- orders, messages, scene changes

    /**
     * The player carries out action on target; a and b are the action's arguments (the cell of a
     * walk, action 76).
     */
    public static void performAction(int action, GameObject target, int a, int b) {
        // Any open menu closes first, so an order given from a menu leaves none open.
        closeMenus();
        playerSim.orderFull(action, target, a, b);
    }

    /**
     * Goes to state with param through the loading screen.
     */
    public static void goToState(int state, int param) {
        nextState = state;
        nextParam = param;
        // The loading screen (state 3) runs first and then goes to nextState with nextParam.
        GameController.setNextState(3, 1);
    }

    public static void openDialog(int messageId, int titleId) {
        showDialog(messageId, titleId);
    }

    /**
     * A message after which the player carries out action next.
     */
    public static void openDialogThenAct(int messageId, int titleId, int next) {
        showDialog(messageId, titleId);
        // Set after showDialog; closeDialog carries it out and clears it.
        pendingAction = next;
    }

    /**
     * The action the player carries out when the message on show is closed; -1 for none.
     */
    public static void setPendingAction(int next) {
        pendingAction = next;
    }

    /**
     * A message made of text messageId followed by text argTextId.
     */
    public static void showMessage(int messageId, int argTextId) {
        // Text -3 is built from the two texts and then shown like any other id.
        GameController.composeWithId(-3, messageId, argTextId);
        showDialog(-3, -1);
    }

    public static void showTutorial(int textId) {
        Engine.tutorialStep = textId;
        tutorial = true;
        showDialog(textId, -1);
    }

    /**
     * A hint, shown when hints are on.
     */
    public static void showHint(int textId) {
        if (GameProgress.isHintsEnabled()) {
            showDialog(textId, -1);
        }
    }

    /**
     * Tells the player who has come to the door.
     */
    public static void showDoorMessage(int unitId) {
        showMessage(DOOR_TEXT, GameProgress.scoreTable.getNameId(unitId));
    }

    /**
     * Asks whether to save the game; yes saves it.
     */
    public static void openConfirm() {
        confirming = true;
        // The save label serves as the title.
        showDialog(SAVE_QUESTION, PAUSE_LABELS[1]);
        // Must follow showDialog, which sets soft keys 0 and 8; in the other order the yes and no
        // keys would be lost.
        GameProgress.setSoftKeys(512, 256);
    }

    private static void showDialog(int bodyId, int titleId) {
        dialogOpen = true;
        Dialogs.showDialog(bodyId, titleId, true);
        GameProgress.setSoftKeys(0, 8);
    }

    private static void closeDialog() {
        // Only a yes (key 1 or the left soft key 256) saves; any other closing key just closes the
        // question.
        if (confirming && (GameController.isKeyPressed(1) || GameProgress.isLeftSoftKeyPressed(256))) {
            GameProgress.saveProgress();
        }
        confirming = false;
        dialogOpen = false;
        tutorial = false;
        setSoftKeys();
        if (pendingAction != -1) {
            // Cleared before the action runs, so the action may set a new pending one without
            // losing it, and the old one never runs twice.
            int next = pendingAction;
            pendingAction = -1;
            performAction(next, null, 0, 0);
        }
    }

    /**
     * True while a tutorial message (or the purchase question) is on show.
     */
    public static boolean isTutorial() {
        return tutorial && dialogOpen;
    }

    /**
     * True from a trip's payment on, so its texts name the city and the cost: the payment
     * question is prepared before the result mode (16) starts.
     */
    public static boolean isTravelMode() {
        return GameController.resultMode == 3;
    }

    /**
     * Time runs fast until the player's long activity (sleep, a stay inside) changes.
     */
    public static void startFastForward() {
        fastForward = true;
        fastAction = playerSim.getAction();
    }

    /**
     * Opens the interaction menu of the object the action ended at.
     */
    public static void showObject(GameObject dest) {
        if (dest != null) {
            openObjectMenu(dest);
        }
    }

    /**
     * Opens the interaction menu of the last object again.
     */
    public static void reopenObjectMenu() {
        if (menuTarget != null) {
            openObjectMenu(menuTarget);
        }
    }

    /**
     * Shows the statistics screen (transition 8).
     */
    public static void showStatistics(int action, int arg) {
        GameController.startTransition(8, -1, -1);
    }

    /**
     * Shows the entries of a slot (layout entry 36) when open is set.
     */
    public static void selectSlot(int slot, int data, boolean open) {
        selectedSlot = slot;
        if (open) {
            openMenu(MENU_SLOT, 0);
        }
    }

    public static int getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * Loads the play state's images when play comes next.
     */
    public static void loadPlayImages() {
        if (nextState == 0) {
            GameProgress.loadAllImages(PLAY_IMAGES);
        }
    }

    /**
     * Step 0 leaves for the trip just paid for (to GameController.resultTarget's kind: a city 8,
     * 9, 11 or 12, or home) over the world map; step 1, when the trip's transition ends, enters the
     * city's street map or the home lot.
     */
    public static void changeScene(int step) {
        if (step == 0) {
            // Without a target the trip goes to city 8.
            destination = GameController.resultTarget != null ? GameController.resultTarget.getKind() : 8;
            // 98: the world map with the player outside.
            goToState(0, 98);
            return;
        }
        // travelling ends before the next scene loads, so that scene starts play and not another
        // walk.
        travelling = false;
        if (isCity(destination)) {
            // the way home starts where the player leaves the world map
            GameProgress.setMapTarget(null);
            // The street map id: city 8 gives 44, which enter maps back to city 8.
            GameProgress.setSubFocus(destination + 36);
            goToState(0, 100);
        } else {
            GameProgress.setFocus(0);
            // 5 is none of 98, 99 or 100, so enter loads the lot of focus 0, the home.
            goToState(0, 5);
        }
    }

    // on the world map: the player walks from the marker of the place left to the destination's
    private static void startTravel() {
        GameObject from = findMarker(GameProgress.scoreTable.getCurrentCity());
        GameObject to = findMarker(destination);
        // coming from a lot the map has put the player at its house already
        if (GameProgress.getFocus() == -1 && from != null) {
            playerSim.setPosition(from.getPosX(), from.getPosY());
        }
        if (to != null) {
            // Action 76 is the walk; its arguments are the marker's position.
            performAction(76, null, to.getPosX(), to.getPosY());
        }
        // The transition names the destination; home shows location text 0.
        GameController.startTransition(0, GameProgress.scoreTable.getLocationText(isCity(destination) ? destination : 0), -1);
    }

    // a place's marker on the world map has its lot's marker kind (RouteMap.getMarkerKind): home is
    // lot 0, a city the lot that action 117 enters from the city's street map
    private static GameObject findMarker(int city) {
        return findObjectByType(GameProgress.routeState.getMarkerKind(isCity(city) ? CITY_LOTS[city - 8] : 0));
    }

    private static boolean isCity(int code) {
        return code == 8 || code == 9 || code == 11 || code == 12;
    }

    /**
     * Transition state 1: the world goes on until the player stops walking.
     */
    public static void updateTravel(int dt) {
        tick(dt);
        followView();
        // Also true once timer passes TRAVEL_LIMIT, so a walk that never ends still finishes the
        // trip.
        arrived = playerSim.getAction() != 76 || timer > TRAVEL_LIMIT;
    }

    // ---- menus

    /**
     * The actions of the object (RouteMap.copyActions of its kind): a single one is carried out
     * at once, several open the menu.
     */
    public static void openObjectMenu(GameObject target) {
        int kind = target.getKind();
        int count = GameProgress.routeState.copyActions(kind, menuActions);
        // A kind with no actions opens nothing.
        if (count == 1) {
            performAction(GameProgress.routeState.getFirstAction(kind), target, 0, 0);
        } else if (count > 1) {
            menuTarget = target;
            // Slot 0 is the menu's title: the object's name.
            MenuRenderer.setLabelSlot(0, target.getNameId());
            openMenu(MENU_OBJECT, count);
        }
    }

    /**
     * The player's menu: its name, what it is doing, its needs and its own actions.
     */
    public static void openSelfMenu() {
        // Text -4 holds the text buffer and titles the menu.
        GameController.setCustomText(-4, GameProgress.getTextBuffer());
        MenuRenderer.setLabelSlot(0, -4);
        openMenu(MENU_SELF, GameProgress.routeState.copyActions(playerSim.getKind(), menuActions));
    }

    /**
     * Freezes play under the pause menu: resume, save, quit to the main menu.
     */
    public static void openPauseMenu() {
        paused = true;
        // Cleared so the key that paused does not also pick an entry.
        GameController.clearKeys();
        GameProgress.scoreTable.pauseClock();
        openMenu(MENU_PAUSE, PAUSE_LABELS.length);
    }

    /**
     * The title is set on every draw, because slot 0 also holds the object menu's title.
     */
    public static void drawPauseMenu() {
        MenuRenderer.setLabelSlot(0, PAUSE_TITLE);
        MenuRenderer.drawLayout(LAYOUT_PAUSE, 0, 8, 240, viewHeight - 16);
    }

    /**
     * Closes the interaction, slot and pause menus.
     */
    public static void closeMenus() {
        menu = MENU_NONE;
        paused = false;
        setSoftKeys();
    }

    /**
     * The selection restarts at the first entry.
     */
    private static void openMenu(int kind, int count) {
        menu = kind;
        menuCount = count;
        menuSelection = 0;
        // Rows are itemHeight high, as drawRows draws them.
        MenuRenderer.configureList(count, MenuRenderer.itemHeight, 0);
        GameController.clearKeys();
        GameProgress.setSoftKeys(4, 8);
    }

    // the world may freeze itself (paused set from outside); the pause menu then opens
    private static void handlePause() {
        // When paused is set from outside, the menu opens on the first frame that sees it.
        if (menu != MENU_PAUSE) {
            openPauseMenu();
        }
        handleMenu();
    }

    private static void handleMenu() {
        MenuRenderer.moveSelection();
        menuSelection = MenuRenderer.getSelectedIndex();
        if (GameController.isKeyPressed(1) || GameProgress.isLeftSoftKeyPressed(8)) {
            choose(menuSelection);
        } else if (GameProgress.isRightSoftKeyPressed()) {
            closeMenus();
        }
    }

    private static void choose(int index) {
        // An index past the actions does nothing but close the menu.
        if ((menu == MENU_OBJECT || menu == MENU_SELF) && index < menuCount) {
            performAction(menuActions[index], menu == MENU_OBJECT ? menuTarget : null, 0, 0);
        } else if (menu == MENU_PAUSE && index == 2) {
            // Quit, the pause menu's third entry.
            GameController.setNextState(1, 7);
        } else {
            // Save (index 1) saves and then closes; resume (0) just closes.
            if (menu == MENU_PAUSE && index == 1) {
                GameProgress.saveProgress();
            }
            closeMenus();
        }
    }

    // ---- drawing

    /**
     * The map and its objects, then the cursor.
     */
    public static void drawWorld() {
        GameProgress.routeState.refreshView();
        GameController.drawCursor();
    }

    /**
     * The strip under the map (clock, need bars, money), the notice over the player's head and the
     * soft keys.
     */
    public static void drawHud() {
        labelTop = viewHeight;
        AnimData.setPaletteColor(76);
        // A 30-pixel strip from y 270 to the bottom.
        GameController.fillRect(0, labelTop, 240, 300 - labelTop);
        AnimData.setPaletteColor(77);
        GameController.fillRect(0, labelTop, 240, 1);
        GameController.drawText(Engine.getClockText(), 0, 4, labelTop + 2, 20);
        GameController.drawText(moneyText(), 0, 236, labelTop + 2, 24);
        for (int i = 0; i < 6; i++) {
            // Six bars 14 wide at x 72, 88 and so on up to 152.
            drawBar(72 + i * 16, labelTop + 5, 14, 5, GameProgress.scoreTable.getMotive(i));
        }
        if (notice != 0) {
            // Notice 9 draws frame 37, notice 10 frame 46.
            AnimData.drawFrame(notice == 9 ? 37 : 46, 0, headX, headY);
        }
        GameProgress.drawSoftKeys();
    }

    /**
     * Builds the HUD's money text again.
     */
    public static void refreshHud() {
        hudMoney = GameProgress.scoreTable.getMoney();
        CompactText text = GameController.nextScratch();
        GameController.appendAmount(hudMoney);
        // Copied because the scratch text is reused after 25 more scratch calls.
        hudMoneyText = text.copy();
    }

    private static CompactText moneyText() {
        // Rebuilt only when the money changes.
        if (hudMoneyText == null || hudMoney != GameProgress.scoreTable.getMoney()) {
            refreshHud();
        }
        return hudMoneyText;
    }

    private static void drawBar(int x, int y, int width, int height, int percent) {
        AnimData.setPaletteColor(77);
        GameController.drawRect(x, y, width, height);
        AnimData.setPaletteColor(63);
        // Example: width 14 at 50 percent fills 13 * 50 / 100 = 6 pixels.
        GameController.fillRect(x + 1, y + 1, (width - 1) * percent / 100, height - 1);
    }

    /**
     * In a purchase the cursor carries the player's money.
     */
    public static void drawPlacement(int x, int y) {
        AnimData.drawAnimState(GameController.cursorAnim, x, y);
        GameController.drawText(moneyText(), 0, x, y + 4, 17);
    }

    /**
     * List kind 3: the characters on the map, by name.
     */
    public static void drawCharacterNames(int x, int y, int width, int height) {
        drawRows(3, x, y, width, height);
    }

    /**
     * List kinds 5, 6 and 9: the entries of the open menu (an object's or the player's actions,
     * or the pause menu).
     */
    public static void drawMenuEntries(int x, int y, int width, int height, int listKind) {
        drawRows(listKind, x, y, width, height);
    }

    /**
     * List kind 7: the objects on the map, by name.
     */
    public static void drawObjectNames(int x, int y, int width, int height) {
        drawRows(7, x, y, width, height);
    }

    // rows from MenuRenderer's scroll top, as high as configureList was told, the selected one marked
    private static void drawRows(int listKind, int x, int y, int width, int height) {
        // Matches the row height openMenu gives configureList.
        int rowHeight = MenuRenderer.itemHeight;
        int bottom = y + height;
        int selected = MenuRenderer.getSelectedIndex();
        for (int i = MenuRenderer.getScrollTop(); i < MenuRenderer.getItemCount() && y < bottom; i++) {
            if (i == selected) {
                MenuRenderer.drawRowBackground(x, y, width, rowHeight, bottom, 63, i);
            }
            int label = rowLabel(listKind, i);
            // A row with no label (-1) stays empty but still takes its height.
            if (label != -1) {
                GameController.drawClippedTextId(label, x + 2, y + 1, width - 4);
            }
            y += rowHeight;
            MenuRenderer.drawSeparator(x, y, width);
        }
    }

    private static int rowLabel(int listKind, int index) {
        if (listKind == 3) {
            return index < characters.length ? characters[index].getCharacterNameId() : -1;
        }
        if (listKind == 7) {
            return index < objects.length ? objects[index].getNameId() : -1;
        }
        if (index >= menuCount) {
            return -1;
        }
        // Action a has label 900 + a: the walk, 76, reads text 976.
        return menu == MENU_PAUSE ? PAUSE_LABELS[index] : ACTION_TEXT + menuActions[index];
    }

    /**
     * Layout entry 32: clock and money, then the place; MenuRenderer steps 41 pixels past it.
     */
    public static int drawRecordPanel(boolean measure, int x, int y, int width) {
        if (!measure) {
            MenuRenderer.drawBorder(x, y, width, 40);
            GameController.drawText(Engine.getClockText(), 0, x + 4, y + 3, 20);
            GameController.drawText(moneyText(), 0, x + width - 4, y + 3, 24);
            GameController.drawString(GameProgress.scoreTable.getLocationText(GameProgress.scoreTable.getCurrentCity()), 0,
                    x + 4, y + 3 + GameController.getFontHeight(), 20);
        }
        // One pixel below the 40-pixel box.
        return 41;
    }

    /**
     * Layout entry 34: param need bars, one a row; returns their height.
     */
    public static int drawNeedBars(boolean measure, int x, int y, int width, int param) {
        if (!measure) {
            for (int i = 0; i < param; i++) {
                drawBar(x + 4, y + 2 + i * 8, width - 8, 5, GameProgress.scoreTable.getMotive(i));
            }
        }
        // Six bars take 6 * 8 + 2 = 50 pixels.
        return param * 8 + 2;
    }

    /**
     * Layout entry 35: what the player is doing and with what.
     */
    public static int drawDetailPanel(boolean measure, int x, int y, int width) {
        if (!measure) {
            MenuRenderer.drawBorder(x, y, width, 38);
            int action = playerSim.getAction();
            if (action != 0) {
                GameController.drawClippedTextId(ACTION_TEXT + action, x + 4, y + 3, width - 8);
            }
            GameObject dest = playerSim.getDestination();
            if (dest != null) {
                GameController.drawClippedTextId(dest.getNameId(), x + 4, y + 3 + GameController.getFontHeight(), width - 8);
            }
        }
        return 40;
    }

    /**
     * Layout entry 38: the money, and the price of the action picked in the menu.
     */
    public static int drawPricePanel(boolean measure, int x, int y, int width) {
        if (!measure) {
            GameController.drawText(moneyText(), 0, x + 4, y + 2, 20);
            int index = MenuRenderer.getSelectedIndex();
            int price;
            if ((menu == MENU_OBJECT || menu == MENU_SELF) && index >= 0 && index < menuCount
                    && (price = GameProgress.scoreTable.getPrice(menuActions[index])) > 0) {
                CompactText text = GameController.nextScratch();
                // Negative so it shows as a cost.
                GameController.appendAmount(-price);
                GameController.drawText(text, 0, x + width - 4, y + 2, 24);
            }
        }
        return 18;
    }
}
