/*
 * Runs one character on the map as a state machine driven by tick, and carries out actions that
 * scoreTable describes as lists of step ids. orderFull stores an action, its destination and two
 * arguments, and startStep runs the first step. A step either ends at once through endStep or puts
 * the unit in a state that tick advances until it calls endStep or fail. endStep undoes the step,
 * then starts the next one or calls finishAction, which applies the action's results, tells the
 * partner or destination, and runs any queued order. The unit holds at most one reserved use cell
 * through reserveTarget and at most one partner through linkedId; render and drawOverlay draw it
 * from the pose that setState chooses.
 */
package unnamed;

public final class MapUnit extends GameObject {
    /**
     * States 2 and 5 to 9 are used by number only: 2 steps between phases, 5 waits for the partner
     * unit to become interruptible, 6 retries the reservation, 7 waits while the partner is busy,
     * 8 hides the unit and may count a timeout, and 9 calls release on entry.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_MOVING = 3;
    private static final int STATE_TIMED_WAIT = 4;

    /**
     * The mode picks the animation set used by getPoseAnim and the palette used in drawFrameAt.
     * Mode 3 has no name here; the moving state sets it on the world map for fast movement over
     * cells flagged 0x20.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_WALK = 1;
    private static final int MODE_WORLD_MAP = 2;

    /**
     * Starts as -1 in init, so the first setMode always counts as a change and loads an animation.
     */
    private int mode;
    /**
     * Holds the pose as returned by RouteMap.resolvePose; -1 makes the next setPose reload the
     * animation even for the same pose.
     */
    private int pose;
    /**
     * init leaves it -1 off the world map, and render skips the unit entirely while it is -1.
     */
    public int imageBank;
    private int state;
    /**
     * Time since the last setState; tick stops adding once it reaches 3000000, so it cannot wrap
     * around.
     */
    private int stateTicks;
    /**
     * Posture phase from 0 to 7. State 2 moves phase one transition at a time toward nextPhase,
     * and the phase also picks the idle pose in setState.
     */
    private int phase;
    private int nextPhase;
    /**
     * The object the unit sits at or uses while in a non-zero phase; addUser is called when it is
     * set, and removeUser when state 2 is left with the unit back in phase 0.
     */
    private GameObject target;
    /**
     * Id of the running action; scoreTable gives its flags, price and step list.
     */
    public int action;
    /**
     * Position of currentStep in the action's step list. moveTo and step 0 lower it by one before
     * a phase change, so that the advance in endStep lands on the same step again.
     */
    private int stepIndex;
    /**
     * Step id being run; orderFull ends it as cancelled when it is not 0.
     */
    private int currentStep;
    /**
     * Object the action is aimed at; getDestUnit reads it as a partner unit when its active flag
     * is clear.
     */
    public GameObject destination;
    /**
     * Free arguments of the action: step 1 reads them as a point to walk to when there is no
     * destination, steps 2 and 3 as a point to face, steps 5 to 7 read argA as an icon index, step
     * 16 as an item, step 19 as a roster index, and onAction passes reaction flags in argA.
     */
    private int argA;
    private int argB;
    /**
     * One stored order. orderAction fills it when the unit cannot take an order, and moveTo when
     * it detours through action 114; -1 means none, and finishAction runs it later.
     */
    private int queuedAction;
    private GameObject queuedDestination;
    private int queuedArgA;
    private int queuedArgB;
    /**
     * Behaviour bits: 0x20 is set when a link forms and cleared by unlink, and idle partner search
     * needs it; 0x101 sends the unit away at the next idle check; 0x200 marks a visit to the
     * group-10 object; 0x5e are the bits idle seeking looks for.
     */
    public int flags;
    /**
     * Counts up only in the idle state; a new idle choice is made once it passes 2500, and it is
     * then reset.
     */
    private int idleCheckTimer;
    /**
     * Object and use-cell index held by reserveTarget; reservedCell is -1 whenever nothing is
     * held.
     */
    GameObject reservedObject;
    private int reservedCell;
    /**
     * Waypoint the moving state walks to along one axis at a time.
     */
    private int goalX;
    private int goalY;
    /**
     * Path points stored as x,y pairs, at most 128 in 256 ints; pathLength counts ints, so 2 is a
     * single point and -1 means no path.
     */
    private int[] pathBuffer;
    private int pathLength;
    private int pathIndex;
    /**
     * Position of the destination when the path was planned; a different position at a waypoint
     * causes a new plan.
     */
    private int lastDestX;
    private int lastDestY;
    /**
     * Slot of the linked partner, or -1 when unlinked.
     */
    public int linkedId;
    /**
     * Time spent linked so far; tick unlinks once it passes 20000.
     */
    private int linkTimer;
    /**
     * -1 when the unit may look for a partner; unlink sets it to 0 and tick counts it up.
     */
    private int partnerCooldown;
    /**
     * Pose for the timed wait; -1 asks scoreTable for the action's default pose when the wait
     * starts.
     */
    private int waitPose;
    /**
     * Animation for layer 2 during the timed wait, or -1 to stop that layer.
     */
    private int effectAnimId;

    /**
     * Animation drawn at the effect's attach point during step 5; setState sets it to 77 when step
     * 5 starts a wait with an effect.
     */
    private int animCode;

    /**
     * With hasTimeout false the timed wait lasts as long as the main animation; absoluteTimeout
     * makes timeout a game time rather than a countdown.
     */
    private boolean hasTimeout;
    private boolean absoluteTimeout;
    /**
     * End of the timed wait, as ticks or game time; state 8 reads it too, and render draws the
     * effect only while it is above 0.
     */
    public int timeout;

    /**
     * When set, render moves the effect vertically by a smoothStep of timeout between 1000 and
     * 2000 instead of a fixed offset.
     */
    private boolean slowMove;

    /**
     * Sound ids that step 5 picks from at random for slot 0: targets when attribute 0 is 1,
     * altTargets otherwise; an empty array plays nothing.
     */
    private int[] altTargets = new int[0];

    private int[] targets = new int[0];

    /**
     * Facing kept for a slot-0 unit idle in phase 2; leaving the moving state resets it to -551.
     */
    private int savedFacing = -551;

    /**
     * Order in which idle seeking tries flag bits; it starts at a random index, or at bit 4 when
     * that bit is set, and wraps around.
     */
    private int[] seekFlags = {4, 2, 8, 16, 64};

    public MapUnit() {
        active = false;
    }

    /**
     * Resets all order, path, link and timeout state for a reused unit, chooses the mode from the
     * world map or the slot's attribute 0, and ends in the idle state with phase 0, so pose 0 is
     * loaded.
     */
    public final void init(int kind, int x, int y, int facing, int slot) {
        super.init(kind, x, y, facing, slot);
        state = 0;
        phase = 0;
        nextPhase = 0;
        target = null;
        action = 0;
        currentStep = 0;
        destination = null;
        queuedAction = -1;
        queuedDestination = null;
        reservedObject = null;
        reservedCell = -1;
        // The goal starts at the unit's own position, so a moving tick before any path is planned
        // leaves it in place.
        goalX = getPosX();
        goalY = getPosY();
        pathBuffer = new int[256];
        linkedId = -1;
        partnerCooldown = -1;
        waitPose = -1;
        hasTimeout = true;
        slowMove = false;
        animCode = -1;
        // Layer 2 is the effect layer used by the timed wait and drawn in render, so it must exist
        // before any wait starts.
        ensureAnim(2);
        ensureAnim(1);
        mode = -1;
        pose = 0;
        // On the world map the image bank comes from the slot and the mode is world map; elsewhere
        // attribute 0 picks normal (0) or walk, and the bank is -1.
        if (GameScreen.isWorldMap()) {
            imageBank = GameProgress.scoreTable.getImageBank(slot);
            setMode(MODE_WORLD_MAP);
        } else {
            if (GameProgress.scoreTable.getAttribute(slot, 0) == 0) {
                setMode(MODE_NORMAL);
            } else {
                setMode(MODE_WALK);
            }
            imageBank = -1;
        }
        // Only slot 0 restores upgrades, reading six entries and skipping those that are -1.
        if (slot == 0) {
            for (int i = 0; i < 6; i++) {
                if (GameProgress.scoreTable.getUpgrade(i) != -1)
                    applyUpgrade(GameProgress.scoreTable.getUpgrade(i));
            }
        }
        setState(STATE_IDLE);
    }

    /**
     * Advances the state timer and the link timers, then runs the current state. Each case returns
     * or breaks, and the animating cases call super.tick so the frame they inspect is current.
     */
    public final void tick(int elapsed) {
        if (stateTicks < 3000000) {
            stateTicks += elapsed;
        }
        // A linked pair breaks up on its own after 20000 ticks. Once unlinked, partnerCooldown counts a
        // second 20000-tick cooldown and then goes back to -1; only at -1 does the idle code look
        // for a new partner.
        if (linkedId != -1) {
            linkTimer += elapsed;
            if (linkTimer > 20000) {
                unlink();
            }
        } else if (partnerCooldown >= 0) {
            partnerCooldown += elapsed;
            if (partnerCooldown > 20000) {
                partnerCooldown = -1;
            }
        }
        switch (state) {
            case STATE_IDLE: {
                super.tick(elapsed);
                this.idleCheckTimer += elapsed;
                // A kind-0 unit first checks for orders it must take: after 3000 ticks with item 9
                // present it runs action 3; after 3500 in phase 0 a mood above 4915200 (75.0) runs
                // action 5 and one below -3276800 (-50.0) runs action 6.
                if (getKind() == 0) {
                    if (this.stateTicks > 3000 && GameProgress.scoreTable.findItem(9) != -1) {
                        order(3, null);
                        return;
                    }
                    if (this.stateTicks > 3500 && this.phase == 0) {
                        int mood;
                        // 16.16 fixed-point thresholds
                        if ((mood = GameProgress.scoreTable.getMoodValue()) > 4915200) {
                            order(5, null);
                            return;
                        }
                        if (mood < -3276800) {
                            order(6, null);
                            return;
                        }
                    }
                }
                GameObject alarm;
                // A unit in phase 1 at a group-9 target leaves after 1000 ticks once a group-21
                // object has state 64: action 16, or action 15 when that object also has state
                // 32768.
                if (this.phase == 1 && this.target.getGroup() == 9 && (alarm = GameScreen.findObjectByGroup(21)) != null && alarm.hasState(64) && this.stateTicks > 1000) {
                    int next = 16;
                    if (alarm.hasState(32768))
                        next = 15;
                    order(next, null);
                    return;
                }
                // The rest runs at most once per 2500 ticks and only in view; flagBits is read
                // once here and used by the seek further down.
                if (this.idleCheckTimer > 2500 && isInView()) {
                    this.idleCheckTimer = 0;
                    int flagBits;
                    // Either bit of 0x101 orders action 128 toward a type-4 object, or a type-17
                    // one when there is no type 4; found may be null.
                    if (((flagBits = this.flags) & 0x101) != 0) {
                        GameObject found;
                        if ((found = GameScreen.findObjectByType(4)) == null) {
                            found = GameScreen.findObjectByType(17);
                        }
                        order(128, found);
                        return;
                    }
                    // Nothing more is chosen while this unit is selected, and a kind-0 unit waits
                    // while anything at all is selected.
                    if (GameScreen.getSelectedObject() != null && (GameScreen.getSelectedObject().equals(this) || getKind() == 0)) {
                        return;
                    }
                    // Partner search needs no cooldown and bit 0x20 set; slot 0 also needs sound
                    // enabled and a long idle, while other slots need bit 4 clear.
                    if (this.partnerCooldown == -1 && (this.flags & 0x20) != 0
                            && (getSlot() != 0 || GameProgress.isSfxEnabled() && GameScreen.isIdleTooLong())
                            && (getSlot() == 0 || (this.flags & 4) == 0)) {
                        MapUnit partner = null;
                        // A still-linked partner is kept in preference to a random one as long as
                        // canPartnerWith accepts it.
                        if (this.linkedId != -1) {
                            partner = GameScreen.findCharacterById(this.linkedId);
                            if (!canPartnerWith(partner)) {
                                partner = null;
                            }
                        }
                        int slot = getSlot();
                        boolean handled;
                        chooseTarget: {
                            // Away from its home level, outside levels where isDirectionOrFire
                            // holds and without status 1, the unit goes once to the group-10
                            // object; slot 0 does so only with sound enabled.
                            if (GameProgress.scoreTable.getHomeLevel(slot) != GameProgress.routeState.getLevel()
                                    && !GameProgress.isDirectionOrFire(GameProgress.routeState.getLevel())
                                    && !GameProgress.scoreTable.hasStatus(slot, 1)
                                    && (slot != 0 || GameProgress.isSfxEnabled())) {
                                // Bit 0x200 marks that this unit already went to the group-10
                                // object. A non-zero slot waiting there more than 30000 ticks gets
                                // 0x100, which sends it away on the next idle check; slot 0 just
                                // drops the mark.
                                if ((this.flags & 0x200) != 0) {
                                    if (slot != 0) {
                                        if (this.stateTicks > 30000) {
                                            this.flags |= 0x100;
                                        }
                                    } else {
                                        this.flags &= ~0x200;
                                    }
                                    handled = true;
                                    break chooseTarget;
                                }
                                GameObject found;
                                // First visit: action 113 toward the group-10 object, remembered
                                // with bit 0x200.
                                if ((found = GameScreen.findObjectByGroup(10)) != null) {
                                    order(113, found);
                                    this.flags |= 0x200;
                                    handled = true;
                                    break chooseTarget;
                                }
                            } else {
                                // Back home the visit mark is dropped, so the next trip away
                                // visits again.
                                this.flags &= ~0x200;
                            }
                            // Start at a random character and wrap around, so each character is tried
                            // once and no index is always favoured.
                            if (partner == null) {
                                MapUnit[] units;
                                int count = (units = GameScreen.getCharacters()).length;
                                int index = GameProgress.randomInRange(0, count - 1);
                                for (int i = 0; i < count; i++) {
                                    MapUnit other = units[index];
                                    index = (index + 1) % units.length;
                                    if (canPartnerWith(other)) {
                                        partner = other;
                                        break;
                                    }
                                }
                            }
                            // With a partner the action is chosen by a roll: below 30 gives action
                            // 31, below 70 action 59, otherwise action 45.
                            if (partner != null) {
                                int roll;
                                if ((roll = GameProgress.randomPercent()) < 30) {
                                    order(31, partner);
                                } else if (roll < 70) {
                                    order(59, partner);
                                } else {
                                    order(45, partner);
                                }
                                handled = true;
                            } else {
                                handled = false;
                            }
                        }
                        // When nothing was chosen the unit falls through to the flag seek below.
                        if (handled) {
                            return;
                        }
                    }
                    // 0x5e is the union of the bits listed in seekFlags (2, 4, 8, 16, 64).
                    if ((flagBits & 0x5e) != 0) {
                        // Example: random index 3 with bit 4 clear tries 16, 64, 4, 2 and 8 in
                        // turn, skipping bits not set in flagBits; with bit 4 set it starts at
                        // index 0, where 4 sits.
                        int index = GameProgress.randomInRange(0, this.seekFlags.length - 1);
                        if ((flagBits & 4) != 0) {
                            index = GameController.indexOf(4, this.seekFlags);
                        }
                        for (int i = 0; i < this.seekFlags.length; i++) {
                            int bit = this.seekFlags[index];
                            GameObject found;
                            if ((flagBits & bit) != 0 && (found = GameScreen.findObjectWithFlags(bit)) != null) {
                                RouteMap routeState = GameProgress.routeState;
                                int foundKind = found.getKind();
                                // The found object's kind gives both the first action and the bits
                                // to clear, so the same need is not sought again at the next
                                // check.
                                order(routeState.getFirstAction(foundKind), found);
                                int handledBits = routeState.getHandledBits(foundKind);
                                this.flags &= ~handledBits;
                                return;
                            }
                            index = (index + 1) % this.seekFlags.length;
                        }
                    }
                }
                return;
            }
            // State 2 waits for the base animation to end before applying the transition's result.
            case 2: {
                super.tick(elapsed);
                if (!isBaseAnimating()) {
                    // Standing up from a group-6 target moves the unit back and to one side. stepX
                    // and stepY form the unit vector of the facing: 0 is +x, 1 is +y, 2 is -x, 3
                    // is -y.
                    if (this.phase == 0 && this.target != null && this.target.getGroup() == 6) {
                        int back = 65536;
                        int stepX = 0;
                        int stepY = 0;
                        switch (getFacing()) {
                            case 1:
                                stepY = 1;
                                break;
                            case 2:
                                stepX = -1;
                                break;
                            case 3:
                                stepY = -1;
                                break;
                            default:
                                stepX = 1;
                                break;
                        }
                        GameObject seat;
                        // A seat that setState pushed in (state 131072) is moved back out by 98304
                        // along the facing; otherwise the unit steps 98304 further back itself.
                        if ((seat = this.target).hasState(131072)) {
                            seat.removeState(131072);
                            seat.setPosition(seat.getPosX() + stepX * 98304, seat.getPosY() + stepY * 98304);
                        } else {
                            back += 98304;
                        }
                        // Example at facing 0 with the seat not pushed: back is 163840, so the
                        // left spot is (x - 163840, y + 262144) and the right spot is (x - 163840,
                        // y - 262144).
                        int side = 262144;
                        int leftX = getPosX() + stepY * side + stepX * -back;
                        int leftY = getPosY() + stepX * side + stepY * -back;
                        boolean leftFree = GameProgress.routeState.isWalkable(leftX, leftY);
                        int rightX = getPosX() + stepY * -side + stepX * -back;
                        int rightY = getPosY() + stepX * -side + stepY * -back;
                        boolean rightFree = GameProgress.routeState.isWalkable(rightX, rightY);
                        boolean rightOccupied = GameScreen.hasObjectAt(0, rightX, rightY);
                        // Left is used only when it is walkable and right is either not walkable
                        // or holds an object found by hasObjectAt(0, …); otherwise right is used
                        // even when it is not walkable.
                        if (leftFree && (rightOccupied || !rightFree)) {
                            setPosition(leftX, leftY);
                        } else {
                            setPosition(rightX, rightY);
                        }
                    }
                    // A phase change may need several transitions, for example 4 to 0 goes 4 to 1,
                    // then 1 to 0, so state 2 enters itself again until phase equals nextPhase.
                    if (this.phase == this.nextPhase) {
                        endStep(false);
                        return;
                    }
                    setState(2);
                }
                return;
            }
            // Moves toward goalX, goalY one axis at a time: x first, and y only once x matches,
            // since dy is forced to 0 whenever dx is not 0.
            case STATE_MOVING: {
                int x = getPosX();
                int y = getPosY();
                int targetX = this.goalX;
                int targetY = this.goalY;
                int cellX = RouteMap.fixedToCell(x);
                int cellY = RouteMap.fixedToCellY(y);
                int startFlags = GameProgress.routeState.getCellFlags(cellX, cellY);
                int dx;
                int dy = (dx = GameController.sign(targetX - x)) != 0 ? 0 : GameController.sign(targetY - y);
                // speed is distance per unit of elapsed, and state 4096 from upgrades 4 to 6
                // lowers it. Example: 2048 with elapsed 16 moves 32768.
                int speed = 2048;
                int worldMapSpeed = 1310;
                if (hasState(4096)) {
                    speed = 1638;
                    worldMapSpeed = 983;
                }
                if (GameScreen.isWorldMap()) {
                    speed = worldMapSpeed;
                    // On the world map a unit with access moves at 3276 in mode 3 on cells with
                    // 0x20, and goes back to world-map mode elsewhere.
                    if (hasAccess()) {
                        boolean onSpecialTile = (GameProgress.routeState.getCellFlags(cellX, cellY) & 0x20) != 0;
                        if (onSpecialTile) {
                            // Past the centre of its cell in the direction of travel the unit
                            // checks the cell ahead, otherwise the cell behind, so fast mode holds
                            // only while that neighbour also has 0x20.
                            int neighbourFlags;
                            if (dy == 0) {
                                int centerX = RouteMap.cellToFixed(cellX);
                                if (dx < 0 && x <= centerX || dx > 0 && x >= centerX) {
                                    neighbourFlags = GameProgress.routeState.getCellFlags(cellX + dx, cellY);
                                } else {
                                    neighbourFlags = GameProgress.routeState.getCellFlags(cellX - dx, cellY);
                                }
                            } else {
                                int centerY = RouteMap.cellToFixedY(cellY);
                                if (dy < 0 && y <= centerY || dy > 0 && y >= centerY) {
                                    neighbourFlags = GameProgress.routeState.getCellFlags(cellX, cellY + dy);
                                } else {
                                    neighbourFlags = GameProgress.routeState.getCellFlags(cellX, cellY - dy);
                                }
                            }
                            onSpecialTile = (neighbourFlags & 0x20) != 0;
                        }
                        if (onSpecialTile) {
                            speed = 3276;
                            setMode(3);
                        } else {
                            setMode(MODE_WORLD_MAP);
                        }
                    }
                }
                int distance = speed * elapsed;
                int newX = x + dx * distance;
                int newY = y + dy * distance;
                // The step is clamped to the waypoint, so the unit stops exactly on it and the
                // arrival test below can match.
                if (dx > 0 && newX > targetX || dx < 0 && newX < targetX) {
                    newX = targetX;
                }
                if (dy > 0 && newY > targetY || dy < 0 && newY < targetY) {
                    newY = targetY;
                }
                faceTowards(dx, dy);
                setPosition(newX, newY);
                if (!GameScreen.isWorldMap()) {
                    int newCellX = RouteMap.fixedToCell(newX);
                    int newCellY = RouteMap.fixedToCellY(newY);
                    int newFlags = GameProgress.routeState.getCellFlags(newCellX, newCellY);
                    GameObject watcher;
                    // The group-10 watcher is told once, when the unit crosses from a cell without
                    // 0x20 into one with it, and only while that watcher lacks flag 64.
                    if ((startFlags & 0x20) == 0 && (newFlags & 0x20) != 0 && (watcher = GameScreen.findObjectByGroup(10)) != null && !watcher.hasState(64)) {
                        watcher.onAction(111, this);
                    }
                }
                super.tick(elapsed);
                // On reaching the waypoint, a destination that has moved since planning
                // (lastDestX, lastDestY) is planned for again from here.
                if (newX == targetX && newY == targetY) {
                    if (!isInView() && getKind() != 0) {
                        fail(true);
                        return;
                    }
                    if (this.destination != null && (this.destination.getPosX() != this.lastDestX || this.destination.getPosY() != this.lastDestY)) {
                        moveTo(this.destination, 0, 0);
                        return;
                    }
                    // reserveTarget returns true at once when the destination is already held, and
                    // also for a null destination.
                    boolean unreserved = !reserveTarget(this.destination);
                    // remaining counts points left after pathIndex; example: pathLength 10 is 5
                    // points, so at pathIndex 2 there are 3 left.
                    int remaining = this.pathLength != -1 ? (this.pathLength >> 1) - this.pathIndex : -1;
                    // With no reserved slot the unit stops one waypoint earlier than with one, and
                    // then falls through to step 9 instead of finishing.
                    if (remaining > (unreserved ? 2 : 1)) {
                        // With a destination, the path is planned again when remaining is a
                        // multiple of 4 or below 4. A held cell is released and taken again first,
                        // so the nearest cell is chosen from the current position. Example:
                        // remaining 8 or 3 plans again, remaining 6 moves to the next waypoint.
                        if (this.destination != null && ((remaining & 3) == 0 || remaining < 4)) {
                            if (!unreserved) {
                                reserveTarget(null);
                                reserveTarget(this.destination);
                            }
                            moveTo(this.destination, 0, 0);
                            return;
                        }
                        this.pathIndex++;
                        this.goalX = this.pathBuffer[this.pathIndex << 1];
                        this.goalY = this.pathBuffer[(this.pathIndex << 1) + 1];
                        return;
                    }
                    this.pathLength = -1;
                    if (unreserved) {
                        startStep(9);
                        return;
                    }
                    // The player arriving at a kind 11, 9 or 12 destination sees a dialog: on
                    // level 8 until the tip has been shown, or on level 6 while a quest is set.
                    if (getSlot() == 0 && this.destination != null
                            && (this.destination.getKind() == 11 || this.destination.getKind() == 9 || this.destination.getKind() == 12)) {
                        if (!GameProgress.scoreTable.tipShown && GameProgress.routeState.getLevel() == 8) {
                            GameScreen.openDialog(754, 752);
                        } else if (GameProgress.scoreTable.questId != -1 && GameProgress.routeState.getLevel() == 6) {
                            GameScreen.openDialog(758, 757);
                        }
                    }
                    endStep(false);
                }
                return;
            }
            // frameBefore and frameAfter bracket super.tick, so the one-off effects below fire
            // once, on the tick the main animation enters frame 1.
            case STATE_TIMED_WAIT: {
                int frameBefore = getAnim(0).frame;
                super.tick(elapsed);
                int frameAfter = getAnim(0).frame;
                AnimState mainAnim = getAnim(0);
                if (frameBefore != frameAfter) {
                    if (this.action == 62 && frameAfter == 1 && (getSlot() == 0 || getDestUnit() != null && getDestUnit().getSlot() == 0)) {
                        GameController.vibrate(195);
                    }
                    if (this.action == 52 && this.pose == 36 && frameAfter == 1) {
                        // Pose 36 is set for actions 51 and 52 only when checkRelation succeeds on
                        // entry, so this transition starts only after that outcome.
                        GameController.startTransition(2, 634, this.destination.getSlot());
                    }
                    if (this.action == 4 && frameAfter == 1 && GameProgress.randomPercent() < 5) {
                        GameScreen.showHint(647);
                    }
                }
                // Layer 2, the effect, is advanced here separately from super.tick.
                getAnim(2).advance(elapsed);
                boolean done;
                // Three ways to end: an absolute game time when absoluteTimeout is set, a countdown that
                // pauses during a transition, or, with no timeout, the end of the main animation.
                if (this.hasTimeout) {
                    if (this.absoluteTimeout) {
                        done = this.timeout <= GameProgress.scoreTable.getTime();
                    } else {
                        if (!GameController.isTransitionActive()) {
                            this.timeout -= elapsed;
                        }
                        done = this.timeout <= 0;
                    }
                } else {
                    done = !mainAnim.isAnimating();
                }
                // Clears the wait fields and puts hasTimeout back to true before the next step
                // starts.
                if (done) {
                    this.waitPose = -1;
                    this.timeout = -1;
                    this.hasTimeout = true;
                    endStep(false);
                    return;
                }
                // A slot-0 unit in step 23 switches on fast-forward once it has been waiting more
                // than 4000 ticks in view, with more than 60 game-time units still left.
                if (getSlot() == 0 && this.currentStep == 23 && this.stateTicks > 4000 && this.absoluteTimeout
                        && this.timeout - GameProgress.scoreTable.getTime() > 60 && isInView() && !GameScreen.isFastForward()) {
                    GameScreen.startFastForward();
                }
                return;
            }
            // State 5 gives up after 4000 ticks or, except for action 63, when the partner is more
            // than 262144 away in x plus y. Once the partner is interruptible it gets action 2
            // toward this unit, and this step ends.
            case 5: {
                super.tick(elapsed);
                MapUnit partner = getDestUnit();
                if (this.action != 63) {
                    int distX = partner.getPosX() - getPosX();
                    int distY = partner.getPosY() - getPosY();
                    if (Math.abs(distX) + Math.abs(distY) > 262144) {
                        fail(false);
                        return;
                    }
                }
                if (this.stateTicks > 4000) {
                    fail(false);
                    return;
                }
                if (partner.isInterruptible()) {
                    partner.order(2, this);
                    endStep(false);
                }
                return;
            }
            // Retries the reservation every tick for up to 4000 ticks; on success the walk runs
            // again as step 1 while stepIndex still points at the walk in the list.
            case 6: {
                super.tick(elapsed);
                if (this.stateTicks > 4000) {
                    fail(false);
                    return;
                }
                if (reserveTarget(this.destination)) {
                    startStep(1);
                }
                return;
            }
            // Waits while the partner unit is busy; once it is interruptible or gone, the step
            // ends.
            case 7: {
                super.tick(elapsed);
                MapUnit partner;
                if ((partner = getDestUnit()) != null && !partner.isInterruptible()) {
                    // A partner with state 1024 needs item 12: one is used up and state 262144
                    // marks that, so only one is spent per order, since orderFull clears the mark.
                    // Without item 12 the partner is cancelled, the link dropped and this unit
                    // runs action 14 toward it, passing flags 34 when item 13 could be used up.
                    if (partner != null && partner.hasState(1024)) {
                        if (GameProgress.scoreTable.findItemSlot(getSlot(), 12) != -1) {
                            if (!hasState(262144)) {
                                GameProgress.scoreTable.consumeItem(getSlot(), 12);
                                addState(262144);
                                return;
                            }
                        } else {
                            partner.cancel();
                            unlink();
                            int reactionFlags = 0;
                            if (GameProgress.scoreTable.findItemSlot(getSlot(), 13) != -1) {
                                reactionFlags = 34;
                                GameProgress.scoreTable.consumeItem(getSlot(), 13);
                                GameProgress.scoreTable.setEquipped(getSlot(), -1, -1);
                            }
                            orderFull(14, partner, reactionFlags, 0);
                        }
                    }
                    return;
                }
                endStep(false);
                return;
            }
            // State 8 does not animate. Action 128 stays here until another order; other actions
            // end when timeout passes, as a game time or as a countdown that only runs while above
            // 0.
            case 8: {
                if (this.action != 128) {
                    if (this.absoluteTimeout) {
                        if (this.timeout <= GameProgress.scoreTable.getTime()) {
                            endStep(false);
                            return;
                        }
                        break;
                    }
                    if (this.timeout > 0) {
                        this.timeout -= elapsed;
                        if (this.timeout <= 0) {
                            endStep(false);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the body, the partner's overlay and the effect at the screen point given by
     * routeState's centre plus the map position.
     */
    public final void render() {
        // State 8 hides the unit, and imageBank -1 means there is no image bank to draw with.
        if (state != 8 && imageBank != -1) {
            RouteMap routeState;
            int scrollX = (routeState = GameProgress.routeState).getCenterX();
            int scrollY = routeState.getCenterY();
            int screenX = scrollX + routeState.toColumn(getPosX(), getPosY());
            int screenY = scrollY + routeState.toRow(getPosX(), getPosY());
            // Pose 45 hides the body, but the effect below is still drawn.
            if (this.pose != 45) {
                // Frame 0 of anim 39 is drawn under the body off the world map and outside result
                // mode, while nextPhase is 0 or 6.
                if (!GameScreen.isWorldMap() && !GameController.isResultMode() && (this.nextPhase == 0 || this.nextPhase == 6)) {
                    AnimData.drawFrame(39, 0, screenX, screenY);
                }
                // Body frames come from imageBank; bank 0 is restored afterwards so other drawing
                // is unaffected.
                AnimData.setBank(imageBank);
                AnimState mainAnim = getAnim(0);
                if (!GameScreen.isWorldMap()) {
                    drawFrameAt(mainAnim.animId, mainAnim.frame, screenX, screenY);
                } else {
                    mainAnim.draw(screenX, screenY);
                    if (getSlot() == 0)
                        GameScreen.setHeadPosition(screenX, screenY - 8);
                }
                // A destination unit with no target gets its overlay drawn after this body, so it
                // is layered on top of it.
                if (getDestUnit() != null && getDestUnit().target == null) {
                    getDestUnit().drawOverlay();
                }
                AnimData.setBank(0);
            }
            AnimState effectAnim = getAnim(2);
            if (this.timeout > 0 && effectAnim.isAnimating()) {
                int[] scratch = GameObject.scratchCoords;
                // smoothStep output is 16.16; <<3>>16 turns 65536 into 8 pixels, so the effect
                // sits 8 pixels lower at full value, then 38 pixels are taken off.
                int effectY = screenY + ((slowMove ? GameController.smoothStep(1000, 2000, this.timeout) : 65536) << 3 >> 16) - 30 - 8;
                AnimData.drawAnimState(effectAnim, screenX, effectY);
                // In step 5 the animCode frame is drawn at the effect's attach point, which
                // getAttachPoint writes into scratchCoords.
                if (this.currentStep == 5) {
                    effectAnim.getAttachPoint(scratch, 0);
                    AnimData.drawFrame(animCode, 0, screenX + scratch[0], effectY + scratch[1]);
                }
            }
            return;
        }
    }

    /**
     * Draws the overlay variant (getPoseAnim with true) of the current pose for the current
     * facing, using the main animation's frame; nothing is drawn when the pose has no overlay (0)
     * or getFacingAnim returns 77.
     */
    public final void drawOverlay() {
        int animId;
        int overlayAnim;
        if ((animId = GameProgress.routeState.getPoseAnim(mode, pose, true)) != 0
                && (overlayAnim = GameProgress.routeState.getFacingAnim(animId, getFacing())) != 77) {
            int scrollX = GameProgress.routeState.getCenterX();
            int scrollY = GameProgress.routeState.getCenterY();
            int screenX = scrollX + GameProgress.routeState.toColumn(getPosX(), getPosY());
            int screenY = scrollY + GameProgress.routeState.toRow(getPosX(), getPosY());
            int frame = getAnim(0).frame;
            AnimData.setBank(imageBank);
            drawFrameAt(overlayAnim, frame, screenX, screenY);
            AnimData.setBank(0);
        }
    }

    public final void drawFrameAt(int anim, int frame, int screenX, int screenY) {
        // Normal mode uses 0xA2 and every other mode 0x91; the variant is the slot's attribute 2
        // plus 1.
        int paletteId = mode == MODE_NORMAL ? 0xA2 : 0x91;
        int variant = GameProgress.scoreTable.getAttribute(getSlot(), 2) + 1;
        int[] linkPoint = null;
        boolean isPlayer;
        // Only slot 0 asks for the link point, and the camera follows it when the frame reports
        // one.
        if (isPlayer = getSlot() == 0) {
            linkPoint = GameObject.scratchCoords;
        }
        boolean linked = AnimData.drawFrameLinked(anim, frame, screenX, screenY, paletteId, variant, linkPoint);
        if (isPlayer && linked) {
            GameScreen.setHeadPosition(linkPoint[0], linkPoint[1]);
        }
    }

    public final int getCharacterNameId() {
        return GameProgress.scoreTable.getNameId(getSlot());
    }

    /**
     * Changing mode reloads the current pose's animation from the new set; setting the same mode
     * does nothing.
     */
    private final void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            int oldPose = this.pose;
            // Setting -1 first forces setPose to reload the animation for the new mode even
            // when the pose stays the same.
            this.pose = -1;
            setPose(oldPose);
        }
    }

    /**
     * resolvePose is told whether the facing is 0 or 1; the animation is set only when the
     * resolved pose differs, so repeated calls with the same pose keep the running animation.
     */
    private void setPose(int pose) {
        int resolved = RouteMap.resolvePose(pose, getFacing() == 0 || getFacing() == 1);
        if (this.pose != resolved) {
            this.pose = resolved;
            setAnimIndex(GameProgress.routeState.getPoseAnim(mode, resolved, false));
        }
    }

    /**
     * Leaves the old state, stores newState with stateTicks 0 and enters it. State 128 is added
     * first, and the entries for state 2 and for untimed waits remove it again.
     */
    private final void setState(int newState) {
        // -551 means no facing was saved; a slot-0 unit leaving a phase-2 wait gets back the
        // facing it had on arrival.
        if (newState == STATE_IDLE && this.state == STATE_TIMED_WAIT && this.phase == 2 && getSlot() == 0 && savedFacing != -551) {
            setFacing(savedFacing);
        }
        // Leaving state 2 back in phase 0 lets go of the target; leaving the moving state clears
        // savedFacing and, on the world map, returns to world-map mode and takes the camera off
        // this unit.
        switch (this.state) {
            case 2:
                if (this.target != null && this.phase == 0) {
                    this.target.removeUser(this);
                    this.target = null;
                }
                break;
            case STATE_MOVING:
                savedFacing = -551;
                if (newState != STATE_MOVING && GameScreen.isWorldMap()) {
                    setMode(MODE_WORLD_MAP);
                    if (GameScreen.getCurrentView() != null && GameScreen.getCurrentView().equals(this))
                        GameScreen.setCurrentView(null);
                }
                break;
            default:
                break;
        }
        addState(128);
        int previousState = this.state;
        this.state = newState;
        stateTicks = 0;
        int anim = -1;
        switch (newState) {
            case STATE_IDLE:
                // Idle pose by phase: 4 gives 15, 5 gives 49, 1 and 2 give 19, 3 gives 23, 6 gives
                // 38, 7 gives 31, and 0 gives 0.
                setPose(this.phase == 4 ? 15
                        : this.phase == 5 ? 49
                        : this.phase == 1 ? 19
                        : this.phase == 2 ? 19 : this.phase == 3 ? 23 : this.phase == 6 ? 38 : this.phase == 7 ? 31 : 0);
                break;
            // Each entry to state 2 takes one transition from phase toward nextPhase and plays its
            // animation. From phase 0, targets 1, 4 and 5 all pass through phase 1, which takes
            // destination as target.
            case 2: {
                int newPhase = this.phase;
                GameObject dest = this.destination;
                switch (this.phase) {
                    case 1:
                        if (nextPhase == 0) {
                            anim = 18;
                            newPhase = 0;
                            break;
                        }
                        if (nextPhase == 4) {
                            anim = 17;
                            newPhase = 4;
                            break;
                        }
                        if (nextPhase == 5) {
                            anim = 48;
                            newPhase = 5;
                        }
                        break;
                    case 2:
                        anim = 18;
                        newPhase = 0;
                        break;
                    case 3:
                        anim = 25;
                        newPhase = 0;
                        break;
                    case 4:
                        anim = 16;
                        newPhase = 1;
                        break;
                    case 5:
                        anim = 50;
                        newPhase = 1;
                        break;
                    case 6:
                        anim = 37;
                        newPhase = 0;
                        break;
                    case 7:
                        anim = 30;
                        newPhase = 0;
                        // Leaving phase 7 calls setIdleAction on the target, the reverse of the
                        // setRunning made when phase 7 was entered.
                        this.target.setIdleAction();
                        break;
                    default:
                        if (nextPhase == 7) {
                            anim = 29;
                            newPhase = 7;
                            this.target = dest;
                            dest.setRunning();
                            break;
                        }
                        if (nextPhase == 3) {
                            anim = 22;
                            newPhase = 3;
                            break;
                        }
                        // The branch below covers a target of phase 2: the unit moves onto the
                        // destination, takes its facing and may push it.
                        if (nextPhase != 1 && nextPhase != 4 && nextPhase != 5) {
                            if (nextPhase == 6) {
                                anim = 39;
                                newPhase = 6;
                                break;
                            }
                            dest.addUser(this);
                            this.target = dest;
                            // The offset starts as one 262144 step along the unit's current
                            // facing.
                            int offsetX = 0;
                            int offsetY = 0;
                            switch (getFacing()) {
                                case 1:
                                    offsetY = 262144;
                                    break;
                                case 2:
                                    offsetX = -262144;
                                    break;
                                case 3:
                                    offsetY = -262144;
                                    break;
                                default:
                                    offsetX = 262144;
                                    break;
                            }
                            int targetFacing = dest.getFacing();
                            setFacing(targetFacing);
                            int shiftX = 0;
                            int shiftY = 0;
                            // After taking the destination's facing, shift is 98304 against that
                            // facing and the offset gains 65536 along it.
                            switch (targetFacing) {
                                case 1:
                                    shiftY = -98304;
                                    offsetY += 65536;
                                    break;
                                case 2:
                                    shiftX = 98304;
                                    offsetX -= 65536;
                                    break;
                                case 3:
                                    shiftY = 98304;
                                    offsetY -= 65536;
                                    break;
                                default:
                                    shiftX = -98304;
                                    offsetX += 65536;
                                    break;
                            }
                            // A blocked destination is pushed by shift and marked 131072, so state
                            // 2 moves it back later; otherwise the unit moves the extra 98304
                            // itself. Example: both facings 0 and not blocked gives offsetX 262144
                            // + 65536 + 98304 = 425984.
                            if (dest.isBlocked()) {
                                dest.setPosition(dest.getPosX() + shiftX, dest.getPosY() + shiftY);
                                dest.addState(131072);
                            } else {
                                offsetX -= shiftX;
                                offsetY -= shiftY;
                            }
                            setPosition(getPosX() + offsetX, getPosY() + offsetY);
                            anim = 20;
                            newPhase = 2;
                            break;
                        }
                        this.target = dest;
                        dest.addUser(this);
                        anim = 20;
                        newPhase = 1;
                        break;
                }
                this.phase = newPhase;
                // State 2 runs with 128 cleared.
                removeState(128);
                setPose(anim);
                break;
            }
            // Entering the move uses pose 1; on the world map slot 0 takes the camera the first
            // time it starts moving.
            case STATE_MOVING:
                setPose(1);
                if (getSlot() == 0 && GameScreen.isWorldMap()) {
                    if (!isRemoved() && previousState != STATE_MOVING) {
                        GameScreen.setCurrentView(this);
                    }
                    GameScreen.recentreView();
                }
                break;
            case STATE_TIMED_WAIT: {
                // Layer 2 plays effectAnimId or is stopped; in step 5 animCode becomes 77 for the
                // attach-point frame in render.
                if (effectAnimId != -1) {
                    getAnim(2).setAnimation(effectAnimId, 20);
                    if (currentStep == 5) {
                        animCode = 77;
                    }
                } else {
                    getAnim(2).stop();
                }
                if (waitPose == -1) {
                    waitPose = GameProgress.scoreTable.getDefaultAnim(action);
                }
                MapUnit partner = getDestUnit();
                // For actions 51 and 52 checkRelation picks both poses: success gives the partner
                // 33 and this unit 36, failure gives 35 and 34. Action 62 sets the partner's pose
                // to 27, and action 53 starts transition 3 on success.
                if (action != 51 && action != 52) {
                    if (action == 62) {
                        partner.removeState(128);
                        partner.setPose(27);
                    } else if (action == 53) {
                        int partnerSlot = partner.getSlot();
                        if (GameProgress.scoreTable.checkRelation(getSlot(), partnerSlot, action)) {
                            GameController.startTransition(3, -1, partnerSlot);
                        }
                    }
                } else if (GameProgress.scoreTable.checkRelation(getSlot(), partner.getSlot(), action)) {
                    partner.removeState(128);
                    partner.setPose(33);
                    waitPose = 36;
                } else {
                    partner.removeState(128);
                    partner.setPose(35);
                    waitPose = 34;
                }
                // A wait that ends with its animation runs with 128 cleared.
                if (!hasTimeout) {
                    removeState(128);
                }
                setPose(waitPose);
                break;
            }
            case 5:
            case 6:
                setPose(0);
                break;
            case 7: {
                // State 7 faces the destination; pose 0 replaces pose 7 while the partner runs
                // action 51 or 52.
                alignTo(this.destination);
                int waitAnim = 7;
                if (getDestUnit() != null && (getDestUnit().action == 51 || getDestUnit().action == 52)) {
                    waitAnim = 0;
                }
                setPose(waitAnim);
                break;
            }
            case 9:
                release();
                break;
            default:
                break;
        }
        // Taken after entering, so the stored facing is the one the phase-2 transition left the
        // unit with.
        if (this.state == STATE_IDLE && this.phase == 2 && getSlot() == 0) {
            savedFacing = getFacing();
        }
    }

    /**
     * A negative duration means no timeout, so the wait lasts as long as the main animation.
     */
    private final void startTimedWait(int anim, int duration, int effectAnim, boolean slowMove, boolean absoluteTimeout) {
        this.waitPose = anim;
        this.hasTimeout = duration >= 0;
        this.timeout = duration;
        this.effectAnimId = effectAnim;
        this.slowMove = slowMove;
        this.absoluteTimeout = absoluteTimeout;
        setState(STATE_TIMED_WAIT);
    }

    /**
     * Plans a walk to a point, or to a use cell of dest when one is given, and starts the moving
     * state. It may instead end the step, fail, wait in step 9, change phase first, or detour
     * through action 114.
     */
    private final void moveTo(GameObject dest, int x, int y) {
        boolean unreserved = false;
        if (dest != null) {
            unreserved = !reserveTarget(dest);
            int slot;
            // Uses the held cell when there is one, else the nearest use cell of dest; with
            // neither the step fails.
            if ((slot = this.reservedCell) == -1)
                slot = dest.findNearestUseCell(getPosX(), getPosY(), false, null);
            if (slot == -1) {
                fail(false);
                return;
            }
            int[] scratch = GameObject.scratchCoords;
            dest.computeUseCell(scratch, slot);
            x = scratch[0];
            y = scratch[1];
            this.lastDestX = dest.getPosX();
            this.lastDestY = dest.getPosY();
        }
        // The point is snapped to its cell's centre through fixedToCell and cellToFixed.
        int targetX = RouteMap.cellToFixed(RouteMap.fixedToCell(x));
        int targetY = RouteMap.cellToFixedY(RouteMap.fixedToCellY(y));
        // Only a unit in phase 0, or one already at the target, plans a walk; any other unit first
        // changes to phase 0 through the branch at the end.
        if (targetX == getPosX() && targetY == getPosY() || phase == 0) {
            // The detour applies only to slot 0 on a lot, outside levels 0 and 4 to 8, when not
            // already running 114 or just back from it (state 32), and without status 1.
            if (GameScreen.isOnLot() && getSlot() == 0 && GameProgress.routeState.getLevel() != 0
                    && GameProgress.routeState.getLevel() != 8 && GameProgress.routeState.getLevel() != 7
                    && GameProgress.routeState.getLevel() != 6 && GameProgress.routeState.getLevel() != 4
                    && GameProgress.routeState.getLevel() != 5 && action != 114 && !hasState(32)
                    && !GameProgress.scoreTable.hasStatus(0, 1)) {
                int cellX = RouteMap.fixedToCell(getPosX());
                int cellY = RouteMap.fixedToCellY(getPosY());
                int targetCellX = RouteMap.fixedToCell(targetX);
                int targetCellY = RouteMap.fixedToCellY(targetY);
                // Stepping from a cell without 0x10 into one with it first runs action 114 toward
                // the group-10 object; the current order is stored in the queued* fields and run
                // again once 114 ends.
                if ((GameProgress.routeState.getCellFlags(cellX, cellY) & 0x10) == 0
                        && (GameProgress.routeState.getCellFlags(targetCellX, targetCellY) & 0x10) != 0) {
                    this.queuedAction = action;
                    this.queuedDestination = destination;
                    this.queuedArgA = argA;
                    this.queuedArgB = argB;
                    addState(16);
                    order(114, GameScreen.findObjectByGroup(10));
                    return;
                }
            }
            // State 32 covers a single planning after a finished 114, so the replayed order does
            // not detour again.
            removeState(32);
            int searchMode;
            // Search mode 2 or 4 on the world map depending on hasAccess, 8 elsewhere, and 9 when
            // other characters are marked as blockers.
            if (GameScreen.isWorldMap()) {
                if (hasAccess()) {
                    searchMode = 2;
                } else {
                    searchMode = 4;
                }
            } else {
                searchMode = 8;
                MapUnit[] units;
                // With more than one character, the cells of all other characters become blockers and
                // search mode 9 is used.
                if ((units = GameScreen.getCharacters()).length > 1) {
                    GameProgress.routeState.clearPathMarkers();
                    for (int i = 0; i < units.length; i++) {
                        GameObject other;
                        if ((other = units[i]) != null && !other.equals(this)) {
                            int cellX = RouteMap.fixedToCell(other.getPosX());
                            int cellY = RouteMap.fixedToCellY(other.getPosY());
                            GameProgress.routeState.addPathMarker(cellX, cellY);
                        }
                    }
                    searchMode = 9;
                }
            }
            int startX = getPosX();
            int startY = getPosY();
            this.pathLength = GameProgress.routeState.findPath(startX, startY, targetX, targetY, searchMode, this.pathBuffer);
            // A path of one point with no reserved slot means the unit is already where it can
            // get; it waits in step 9 instead.
            if (unreserved && this.pathLength == 2) {
                startStep(9);
                return;
            }
            // With at least one point the unit heads for the first one.
            if (this.pathLength >= 2) {
                this.pathIndex = 0;
                this.goalX = this.pathBuffer[this.pathIndex << 1];
                this.goalY = this.pathBuffer[(this.pathIndex << 1) + 1];
                setState(STATE_MOVING);
                return;
            }
            // Without a path, a target within 262144 in x plus y is walked to in a straight line,
            // and a distance of 0 ends the step; anything farther fails.
            int distance = Math.abs(startX - targetX) + Math.abs(startY - targetY);
            if (distance <= 262144) {
                if (distance != 0) {
                    this.pathIndex = 0;
                    this.goalX = targetX;
                    this.goalY = targetY;
                    setState(STATE_MOVING);
                    return;
                }
                endStep(false);
                return;
            }
            fail(false);
            return;
        }
        // Not in phase 0: stepIndex drops by one and step 32 asks for phase 0; when that ends,
        // endStep raises stepIndex back to this walk and runs it again.
        stepIndex--;
        startStep(32);
    }

    public final int getAction() {
        return this.action;
    }

    public final GameObject getDestination() {
        return this.destination;
    }

    public final MapUnit getDestUnit() {
        // Assumes the destination is a MapUnit whenever its active flag is clear.
        if (destination != null && !destination.active)
            return (MapUnit) this.destination;
        return null;
    }

    /**
     * True when the running action's flags carry bit 2.
     */
    public final boolean isInterruptible() {
        if ((GameProgress.scoreTable.getActionFlags(this.action) & 2) != 0)
            return true;
        return false;
    }

    /**
     * Steps 1, 8 and 9 accept orders even inside an action that is not interruptible.
     */
    public final boolean canTakeOrder() {
        if (!isInterruptible() && this.currentStep != 8 && this.currentStep != 9 && this.currentStep != 1)
            return false;
        return true;
    }

    public final boolean isWaiting() {
        // True during step 28 (0x1C).
        if (this.currentStep == 0x1C)
            return true;
        return false;
    }

    /**
     * True for actions 89 and 90 in phase 4, the state attachTo leaves a unit in.
     */
    public final boolean isLoading() {
        if (this.action != 0x5A && this.action != 0x59 || this.phase != 4)
            return false;
        return true;
    }

    /**
     * True while the unit is in view (RouteMap sets this each frame). Only then does an idle unit
     * choose a new action, and a non-player unit out of view gives up its walk at the next
     * waypoint.
     */
    private final boolean isInView() {
        return isVisible();
    }

    /**
     * The flag the GameObject constructor sets and the MapUnit constructor clears, so for a unit
     * it reads false.
     */
    private final boolean isRemoved() {
        return active;
    }

    /**
     * Drops any running or stored order, the held slot and the link to a partner, so the unit
     * starts idle on a newly built map.
     */
    public final void resetState() {
        queuedAction = -1;
        queuedDestination = null;
        if (linkedId != -1)
            unlink();
        reserveTarget(null);
        order(0, null);
    }

    /**
     * When the unit cannot take the order it is stored instead, replacing any stored one, and
     * finishAction runs it later.
     */
    public final void orderAction(int actionId, GameObject dest) {
        if (canTakeOrder()) {
            orderFull(actionId, dest, 0, 0);
            return;
        }
        this.queuedAction = actionId;
        this.queuedDestination = dest;
        this.queuedArgA = 0;
        this.queuedArgB = 0;
    }

    /**
     * Always starts the action, without the canTakeOrder check that orderAction makes.
     */
    public final void order(int actionId, GameObject dest) {
        orderFull(actionId, dest, 0, 0);
    }

    /**
     * Starts an action: ends the current step as cancelled, which runs its cleanup without
     * advancing, then stores the order and starts entry 0 of its step list.
     */
    public final void orderFull(int action, GameObject destination, int argA, int argB) {
        if (currentStep != 0) {
            endStep(true);
        }
        // Clears states 262144 and 2, the cancel mark, together; 262146 is their sum.
        removeState(262146);
        // Action 0x57 (87) in normal mode becomes 88 half the time.
        if (action == 0x57 && mode == MODE_NORMAL && GameProgress.randomPercent() < 50) {
            action = 88;
        }
        this.action = action;
        this.destination = destination;
        this.argA = argA;
        this.argB = argB;
        // A null destination releases any held cell only for action 76; other orders without a
        // destination keep it.
        if (destination != null || action == 76)
            reserveTarget(destination);
        MapUnit partner;
        // An action with flag 1 toward a unit links both sides: each stores the other's slot,
        // loses its cooldown and gets bit 0x20.
        if ((partner = getDestUnit()) != null && (GameProgress.scoreTable.getActionFlags(action) & 1) != 0) {
            linkedId = partner.getSlot();
            this.partnerCooldown = -1;
            addFlags(32);
            partner.linkedId = getSlot();
            partner.partnerCooldown = -1;
            partner.addFlags(32);
        }
        // endStep reads the later steps of the list by stepIndex through the same getStep call.
        int firstStep = GameProgress.scoreTable.getStep(action, 0);
        this.stepIndex = 0;
        startStep(firstStep);
    }

    /**
     * The same object returns true and keeps its cell; a different one releases the old cell
     * first, so a failed call leaves nothing held. null only releases and returns true.
     */
    public final boolean reserveTarget(GameObject obj) {
        if (obj != null && obj.equals(this.reservedObject)) {
            return true;
        }
        if (this.reservedObject != null) {
            this.reservedObject.releaseUseCell(this.reservedCell);
            this.reservedObject = null;
            this.reservedCell = -1;
        }
        if (obj == null)
            return true;
        if (obj.hasFreeUseCell()) {
            int slot;
            // For group 10 the slot depends on the unit's own cell: 0 inside a 0x10 cell, 1 outside
            // it.
            if (obj.getGroup() == 10) {
                int cellX = RouteMap.fixedToCell(getPosX());
                int cellY = RouteMap.fixedToCellY(getPosY());
                if ((GameProgress.routeState.getCellFlags(cellX, cellY) & 0x10) != 0) {
                    slot = 0;
                } else {
                    slot = 1;
                }
            } else {
                // Other groups give the nearest free use cell for this unit; reserveUseCell may
                // still refuse it.
                slot = obj.findNearestUseCell(getPosX(), getPosY(), true, this);
            }
            if (slot != -1 && obj.reserveUseCell(slot)) {
                this.reservedObject = obj;
                this.reservedCell = slot;
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the last step ends or a step fails; state 4, read here as failed, skips every
     * result except the 114 and queued-order handling.
     */
    private final void finishAction() {
        boolean failed = hasState(4);
        removeState(12);
        int finishedAction = this.action;
        GameObject dest = this.destination;
        MapUnit partner = getDestUnit();
        boolean isPlayer = getSlot() == 0;
        // order(0, null) resets to the idle action, so action, destination and partner are read
        // before it.
        order(0, null);
        int actionFlags = GameProgress.scoreTable.getActionFlags(finishedAction);
        // A successful linked action releases both cells and lets the partner react; a true answer
        // ends the link.
        if (!failed && partner != null && (actionFlags & 1) != 0) {
            reserveTarget(null);
            partner.reserveTarget(null);
            if (partner.onAction(finishedAction, this)) {
                unlink();
            }
            if (isPlayer) {
                int partnerSlot = partner.getSlot();
                if (finishedAction == 62) {
                    GameProgress.scoreTable.addStatus(partnerSlot, 32);
                    GameProgress.scoreTable.countFriends();
                } else if (finishedAction == 74) {
                    GameProgress.scoreTable.addStatus(partnerSlot, 256);
                }
            }
        } else if (!failed) {
            switch (finishedAction) {
                // Action 4 lowers motive 3 for the player and places a kind-7 object where no
                // kind-1 object stands; on level 0 it is also recorded as a home spawn.
                case 4:
                    if (isPlayer) {
                        GameProgress.scoreTable.addMotive(3, -6553600);
                    }
                    if (!GameScreen.hasObjectAt(1, getPosX(), getPosY())) {
                        int placed = -1;
                        if (GameProgress.routeState.getLevel() == 0)
                            placed = GameProgress.routeState.addHomeSpawn(7, getPosX(), getPosY(), getFacing());
                        GameScreen.createObject(7, getPosX(), getPosY(), getFacing(), placed);
                    }
                    break;
                case 77:
                    GameScreen.reopenObjectMenu();
                    break;
                case 89:
                case 90:
                    flags &= ~4;
                    break;
                case 107:
                    GameScreen.openConfirm();
                    break;
                case 113:
                    if (!isPlayer) {
                        stateTicks = 0;
                        GameScreen.showDoorMessage(getSlot());
                    }
                    break;
                // Action 116 maps focus 4, 5, 6 and 7 to sub-focus 47, 48, 45 and 44 and counts
                // each page; action 117 maps them back.
                case 116:
                    switch (GameProgress.getFocus()) {
                        case 4:
                            GameProgress.setSubFocus(47);
                            GameProgress.scoreTable.pageFourCount++;
                            break;
                        case 5:
                            GameProgress.setSubFocus(48);
                            GameProgress.scoreTable.pageFiveCount++;
                            break;
                        case 6:
                            GameProgress.setSubFocus(45);
                            GameProgress.scoreTable.pageSixCount++;
                            break;
                        case 7:
                            GameProgress.setSubFocus(44);
                            GameProgress.scoreTable.pageSevenCount++;
                            break;
                        default:
                            break;
                    }
                    GameProgress.setMapTarget(null);
                    GameScreen.goToState(0, 100);
                    break;
                case 117:
                    switch (GameProgress.getSubFocus()) {
                        case 44:
                            GameProgress.setFocus(7);
                            break;
                        case 45:
                            GameProgress.setFocus(6);
                            break;
                        case 47:
                            GameProgress.setFocus(4);
                            break;
                        case 48:
                            GameProgress.setFocus(5);
                            break;
                        default:
                            break;
                    }
                    GameScreen.goToState(0, 5);
                    break;
                case 118:
                case 119:
                case 129:
                    GameScreen.showObject(dest);
                    break;
                case 121:
                    GameProgress.scoreTable.addMotive(0, 2621440);
                    break;
                case 130:
                    // Action 130 pauses the screen; without a quest it resets the focus, with one
                    // it opens a dialog through openDialogThenAct.
                    GameScreen.paused = true;
                    if (GameProgress.scoreTable.questId == -1) {
                        GameProgress.setFocus(0);
                        GameScreen.setPendingAction(-1);
                        break;
                    }
                    GameScreen.openDialogThenAct(762, 761, 8);
                    break;
                default:
                    break;
            }
        }
        // A finished 114 sets state 32 so the stored order skips the detour once; a failed one
        // drops the stored order.
        if (finishedAction == 114) {
            removeState(16);
            if (failed) {
                this.queuedAction = -1;
                this.queuedDestination = null;
            } else {
                addState(32);
            }
        }
        // Without a partner the destination hears of the success, and the player's use of its kind
        // is recorded.
        if (dest != null && partner == null && !failed) {
            dest.onAction(finishedAction, this);
            if (isPlayer) {
                GameProgress.scoreTable.recordUse(dest.getKind());
            }
        }
        // Run an order stored by orderAction or moveTo once the unit is free again. It is cleared
        // before it runs, so an order that it stores in turn is kept.
        if (this.queuedAction != -1 && isInterruptible()) {
            int storedAction = this.queuedAction;
            GameObject storedDestination = this.queuedDestination;
            this.queuedAction = -1;
            this.queuedDestination = null;
            orderFull(storedAction, storedDestination, this.queuedArgA, this.queuedArgB);
        }
    }

    /**
     * Reacts to actionId done by source: lookupReaction writes flags, a follow-up action and a
     * marker into scratchCoords[0..2].
     */
    public final boolean onAction(int actionId, MapUnit source) {
        int sourceSlot = source.getSlot();
        int slot = getSlot();
        int[] scratch = GameObject.scratchCoords;
        GameProgress.scoreTable.lookupReaction(scratch, sourceSlot, slot, actionId);
        int reactionFlags = scratch[0];
        int reaction = scratch[1];
        int marker = scratch[2];
        // Flag 0x40 also sends event 23 to the characters.
        if ((reactionFlags & 0x40) != 0) {
            GameScreen.dispatchToCharacters(23, source, this);
        }
        // Actions 72 and 67 instead reset this unit and set flag 256, which the next idle check
        // turns into leaving.
        if (actionId != 72 && actionId != 67) {
            if (reaction != -1) {
                // A reaction that does not link (flag 1 clear) runs without a destination, except
                // action 0x4C (76).
                if ((GameProgress.scoreTable.getActionFlags(reaction) & 1) == 0 && reaction != 0x4C)
                    source = null;
                if (sourceSlot == 0 && reaction == 0xD && GameProgress.scoreTable.hasPerk(slot, 8)) {
                    GameProgress.scoreTable.unlockAchievement(0xB);
                }
                // The reaction flags go in as argA, which steps 5 to 7 read as an icon index.
                orderFull(reaction, source, reactionFlags, 0);
                if (marker != -1) {
                    GameScreen.spawnMarker(getPosX(), getPosY(), marker, 0);
                }
            }
        } else {
            order(0, null);
            addFlags(256);
        }
        // Flag 0x20 tells the caller to unlink.
        if ((reactionFlags & 0x20) != 0)
            return true;
        return false;
    }

    /**
     * Handles an event raised by another unit and returns whether a reaction was started.
     */
    public final boolean respond(int eventId, MapUnit source, GameObject subject) {
        GameObject orderTarget = source;
        if (isLoading()) {
            return false;
        }
        // Event 23 reaches only the unit whose partner slot is the subject's slot.
        if (eventId == 23 && GameProgress.scoreTable.getPartner(getSlot()) != subject.getSlot()) {
            return false;
        }
        int[] scratch = GameObject.scratchCoords;
        GameProgress.scoreTable.lookupReaction(scratch, orderTarget.getSlot(), getSlot(), eventId);
        int reaction;
        if ((reaction = scratch[1]) != -1) {
            if ((scratch[0] & 0x2000) != 0)
                orderTarget = subject;
            // The current action is cancelled and the reaction goes through orderAction; state 8
            // marks the unit as responding, and canPartnerWith refuses such units.
            cancel();
            orderAction(reaction, orderTarget);
            addState(8);
            return true;
        }
        return false;
    }

    /**
     * Runs one step of the current action. Steps that finish at once call endStep, which starts
     * the next; the others enter a state or a timed wait that ends later. A player with a partner
     * unit notes the contact on every step.
     */
    private final void startStep(int step) {
        this.currentStep = step;
        int currentAction = this.action;
        GameObject dest = this.destination;
        GameObject partner = getDestUnit();
        int paramA = this.argA;
        int paramB = this.argB;
        boolean isPlayer;
        if ((isPlayer = getSlot() == 0) && partner != null) {
            GameProgress.scoreTable.noteContact(partner.getSlot());
        }
        boolean notify = false;
        switch (step) {
            case 0:
                // Phases 6 and 7 cannot idle in place: the unit first returns to phase 0 by the
                // same step-back trick as moveTo.
                if (phase != 7 && phase != 6) {
                    setState(STATE_IDLE);
                    break;
                }
                stepIndex--;
                startStep(32);
                break;
            case 1:
                moveTo(dest, paramA, paramB);
                break;
            case 2:
            // Step 2 faces the destination or the point argA, argB; step 3 then turns round, so
            // facing 3 becomes 1.
            case 3:
                if (dest != null) {
                    alignTo(dest);
                } else {
                    faceTowards(paramA - getPosX(), paramB - getPosY());
                }
                if (step == 3) {
                    setFacing(getFacing() + 2 & 3);
                }
                endStep(false);
                break;
            case 4:
                setFacing(dest.getFacing());
                endStep(false);
                break;
            case 5:
            case 6:
            case 7: {
                GameObject watcher;
                // Action 0x71 (113) skips its wait once the group-10 object has state 64.
                if (currentAction == 0x71 && (watcher = GameScreen.findObjectByGroup(10)) != null && watcher.hasState(64)) {
                    endStep(false);
                } else {
                    int effect = -1;
                    // Slot 0 in step 5 gets effect 260 when facing 1 or 2, 259 otherwise, plus a
                    // random sound.
                    if (step == 5 && getSlot() == 0) {
                        effect = getFacing() != 3 && getFacing() != 0 ? 260 : 259;
                        if (GameProgress.scoreTable.getAttribute(getSlot(), 0) == 1) {
                            if (this.targets != null && this.targets.length > 0) {
                                AudioManager.play(this.targets[GameProgress.randomInRange(0, this.targets.length - 1)], 1);
                            }
                        } else if (this.altTargets != null && this.altTargets.length > 0) {
                            AudioManager.play(this.altTargets[GameProgress.randomInRange(0, this.altTargets.length - 1)], 1);
                        }
                    }
                    boolean paletteEffect = false;
                    // A non-zero argA replaces the effect with an icon and turns slowMove on,
                    // except for actions 0x67 and 0x68.
                    if (currentAction != 0x67 && currentAction != 0x68 && this.argA != 0) {
                        effect = GameProgress.iconAt(this.argA);
                        paletteEffect = true;
                    }
                    // Step 7 waits for the animation, the others for 2000 ticks, and action 17 for
                    // 5000.
                    int duration = step == 7 ? -1 : 2000;
                    if (currentAction == 17) {
                        duration = 5000;
                    }
                    startTimedWait(-1, duration, effect, paletteEffect, false);
                    // Slot 0 sets motive 5's rate for actions 15, 16 and 17; endStep puts it back
                    // to 0.
                    if (getSlot() == 0) {
                        if (currentAction != 15 && currentAction != 16) {
                            if (currentAction == 17) {
                                GameProgress.scoreTable.setMotiveRate(5, 196608);
                            }
                        } else {
                            GameProgress.scoreTable.setMotiveRate(5, 196608);
                        }
                    }
                }
                notify = true;
                break;
            }
            // Steps 8, 9 and 11 enter states 5, 6 and 7, whose ticks end the step.
            case 8:
                setState(5);
                break;
            case 9:
                setState(6);
                break;
            case 10:
                getDestUnit().cancel();
                endStep(false);
                break;
            case 11:
                setState(7);
                break;
            // Steps 12, 13 and 15 start a result only while routeState is enabled, otherwise they
            // show a dialog and end; step 14 always starts one and enables routeState.
            case 12:
                if (GameProgress.routeState.enabled) {
                    GameController.startResult(1, dest);
                    break;
                }
                GameScreen.openDialog(611, 431);
                endStep(false);
                break;
            case 13:
                if (GameProgress.routeState.enabled) {
                    GameController.startResult(0, dest);
                    break;
                }
                GameScreen.openDialog(610, 424);
                endStep(false);
                break;
            case 14:
                if (currentAction == 80) {
                    GameController.startResult(3, dest);
                } else {
                    GameController.startResult(4, dest);
                }
                GameProgress.routeState.enabled = true;
                break;
            case 15:
                if (GameProgress.routeState.enabled) {
                    GameController.startResult(2, dest);
                    break;
                }
                GameScreen.openDialog(612, 438);
                endStep(false);
                break;
            // Step 16 needs the player, item argA and a group-18 destination; endStep undoes
            // selectMode and advances the city.
            case 16:
                if (isPlayer && GameProgress.scoreTable.hasItem(paramA) && dest.getGroup() == 18) {
                    dest.selectMode();
                    startTimedWait(4, 7500, -1, false, false);
                    GameProgress.scoreTable.setBusy(true);
                    break;
                }
                fail(false);
                break;
            // Steps 17, 18 and 48 are plain 7500-tick waits with the busy flag set.
            case 17:
                startTimedWait(4, 7500, -1, false, false);
                GameProgress.scoreTable.setBusy(true);
                break;
            case 18:
                startTimedWait(4, 7500, -1, false, false);
                GameProgress.scoreTable.setBusy(true);
                break;
            // Step 19 waits 5000 ticks, or 7000 at a group-13 destination; the player's motive 0
            // rate is 458752 or, for action 94, the roster seed of argA. Pose 55 is used in phases
            // 1 and 2, pose 4 otherwise.
            case 19: {
                int duration = 5000;
                if (isPlayer) {
                    int rate = 458752;
                    if (currentAction == 94) {
                        rate = GameProgress.routeState.getRosterSeed(paramA);
                    }
                    GameProgress.scoreTable.setMotiveRate(0, rate);
                    GameProgress.scoreTable.setBusy(true);
                }
                if (dest.getGroup() == 13) {
                    dest.startWait();
                    duration = 7000;
                }
                int anim = 4;
                if (phase == 2 || phase == 1) {
                    anim = 55;
                }
                startTimedWait(anim, duration, -1, false, false);
                notify = true;
                break;
            }
            // At a group-16 destination the unit is hidden in state 8 for a 15000-tick countdown;
            // at group 2 it is an 8000-tick wait.
            case 20: {
                int kind;
                if ((kind = dest.getGroup()) == 16) {
                    if (isPlayer) {
                        GameProgress.scoreTable.setMotiveRate(3, 0xA0000);
                        GameProgress.scoreTable.setBusy(true);
                    }
                    dest.selectOnTap();
                    this.timeout = 15000;
                    this.absoluteTimeout = false;
                    setState(8);
                    notify = true;
                    break;
                }
                if (kind == 2) {
                    if (isPlayer && !hasState(1024)) {
                        GameProgress.scoreTable.setMotiveRate(3, 0xA0000);
                        GameProgress.scoreTable.setBusy(true);
                    }
                    dest.selectTarget();
                    startTimedWait(4, 8000, -1, false, false);
                }
                break;
            }
            // Step 21 is a 2000-tick wait with pose 23 for action 87 and 24 otherwise.
            case 21:
                if (isPlayer) {
                    GameProgress.scoreTable.setMotiveRate(2, 0x320000);
                    GameProgress.scoreTable.setBusy(true);
                }
                startTimedWait(currentAction == 87 ? 23 : 24, 2000, -1, false, false);
                break;
            case 22:
            case 23: {
                // Steps 22 and 23 end at the slot's wake time, step 22 at most 120 after now.
                // Example: now 100 and wake time 500 give 220 for step 22 and 500 for step 23.
                int now = GameProgress.scoreTable.getTime();
                int endTime = GameProgress.scoreTable.getWakeTime(getSlot());
                if (step == 22) {
                    endTime = Math.min(endTime, now + 120);
                }
                if (getSlot() == 0) {
                    GameProgress.scoreTable.setBusy(true);
                    GameProgress.scoreTable.setMotiveRate(1, 0x10000);
                }
                stopOverlay();
                setMarkerAnim(getFacing() == 0 ? 41 : 40);
                // The end is an absolute game time, since absoluteTimeout is true.
                startTimedWait(15, endTime, -1, false, true);
                notify = true;
                break;
            }
            // Steps 24 and 25 act on the destination and end at once.
            case 24:
                dest.setWaitingSelect();
                endStep(false);
                notify = true;
                break;
            case 25:
                dest.stopAndRest();
                endStep(false);
                notify = true;
                break;
            // Step 26 replaces the order: action 0x6C toward the group-9 object when it lies in
            // the same area (low 4 flag bits) and faces differently from dest, otherwise action 76
            // toward dest.
            case 26: {
                GameObject other;
                if ((other = GameScreen.findObjectByGroup(9)) != null) {
                    int destCellX = RouteMap.fixedToCell(dest.getPosX());
                    int destCellY = RouteMap.fixedToCellY(dest.getPosY());
                    int otherCellX = RouteMap.fixedToCell(other.getPosX());
                    int otherCellY = RouteMap.fixedToCellY(other.getPosY());
                    int destArea = GameProgress.routeState.getCellFlags(destCellX, destCellY) & 0xF;
                    int otherArea = GameProgress.routeState.getCellFlags(otherCellX, otherCellY) & 0xF;
                    int facingDiff = Math.abs(other.getFacing() - dest.getFacing());
                    if (destArea == otherArea && facingDiff != 0) {
                        orderFull(0x6C, other, 0, 0);
                    } else {
                        orderFull(76, dest, 0, 0);
                    }
                } else {
                    orderFull(76, dest, 0, 0);
                }
                notify = true;
                break;
            }
            // Step 27 replaces the destination with an object carrying flag 128, and fails when
            // there is none.
            case 27: {
                GameObject found;
                if ((found = GameScreen.findObjectWithFlags(128)) != null) {
                    this.destination = found;
                    endStep(false);
                    break;
                }
                fail(false);
                break;
            }
            // Step 28 hides the player in state 8 with fast-forward; other units may show a
            // message and enter state 9.
            case 28:
                if (isPlayer) {
                    setState(8);
                    GameScreen.startFastForward();
                    break;
                }
                if (GameScreen.getCharacters().length == 2 && GameProgress.routeState.getLevel() == GameProgress.scoreTable.getHomeLevel(getSlot())
                        && !GameProgress.scoreTable.hasPlayerPartner()) {
                    GameScreen.showMessage(625, GameProgress.scoreTable.getNameId(getSlot()));
                }
                setState(9);
                break;
            // Steps 29 and 30 open screens and end at once.
            case 29:
                GameScreen.showStatistics(currentAction, paramA);
                endStep(false);
                break;
            case 30: {
                int slot = GameProgress.scoreTable.getListOf(dest);
                GameScreen.selectSlot(slot, GameProgress.scoreTable.getListTitle(slot), true);
                endStep(false);
                break;
            }
            // Step 31 only may show a message before ending.
            case 31:
                if (GameScreen.isOnLot() && GameProgress.getFocus() == GameProgress.scoreTable.getHomeLevel(getSlot())
                        && GameProgress.routeState.getLevel() != 0) {
                    GameScreen.showMessage(624, 623);
                }
                endStep(false);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40: {
                int kind = step;
                if (kind == 33) {
                    if (this.destination.getGroup() == 6) {
                        kind = 35;
                    } else {
                        setFacing(getFacing() + 2 & 3);
                        kind = 34;
                    }
                }
                // Steps 32-40 ask for a phase: 32 is 0, 34 is 1, 35 is 2, 36 is 3, 37 is 4, 38 is
                // 5, 39 is 6, 40 is 7; 33 becomes 35 for group 6, otherwise turns round and becomes
                // 34.
                int wantedPhase = kind == 32 ? 0
                        : kind == 34 ? 1
                        : kind == 35 ? 2 : kind == 36 ? 3 : kind == 39 ? 6 : kind == 37 ? 4 : kind == 38 ? 5 : 7;
                if (this.phase == wantedPhase) {
                    endStep(false);
                    break;
                }
                this.nextPhase = wantedPhase;
                setState(2);
                break;
            }
            // Step 41 charges the player the action's price and fails when money is short; other
            // units pass.
            case 41:
                if (isPlayer) {
                    int price = GameProgress.scoreTable.getPrice(this.action);
                    if (GameProgress.scoreTable.getMoney() >= price) {
                        GameProgress.scoreTable.addMoney(-price, false);
                        GameScreen.spawnAmount(getPosX(), getPosY(), price);
                        endStep(false);
                        break;
                    }
                    fail(false);
                    break;
                }
                endStep(false);
                break;
            // Step 42 fails for a player with no other character on screen and no partner.
            case 42:
                if (isPlayer) {
                    boolean alone = true;
                    if (GameScreen.getCharacters().length > 1) {
                        alone = false;
                    } else if (GameProgress.scoreTable.hasPlayerPartner()) {
                        alone = false;
                    }
                    if (alone) {
                        fail(false);
                        break;
                    }
                    endStep(false);
                    break;
                }
                endStep(false);
                break;
            // Step 43 passes for a player holding neither item 11 nor 10; holding one, it replaces
            // the action with 7 or 14 at even odds.
            case 43:
                if (isPlayer) {
                    if (GameProgress.scoreTable.findItem(11) == -1 && GameProgress.scoreTable.findItem(10) == -1) {
                        endStep(false);
                        break;
                    }
                    int next = 7;
                    if (GameProgress.randomPercent() < 50) {
                        next = 14;
                    }
                    order(next, this.destination);
                    break;
                }
                endStep(false);
                break;
            case 44:
                GameScreen.selectObject(dest);
                endStep(false);
                break;
            // Step 46 waits by destination kind: 49 and 50 for 3700, 48 for 7800, 0x2C for 1700,
            // 0x38 for 2270, 0x29 for 3000, 0x33 and 0x34 for 1120, and 0x35 and 0x36 for 1520.
            case 46:
                if (dest.getKind() != 50 && dest.getKind() != 49) {
                    if (dest.getKind() == 48) {
                        startTimedWait(12, 7800, -1, false, false);
                    } else if (dest.getKind() == 0x2C) {
                        startTimedWait(0x23, 1700, -1, false, false);
                    } else if (dest.getKind() == 0x38) {
                        startTimedWait(-4, 2270, -1, false, false);
                    } else if (dest.getKind() == 0x29) {
                        startTimedWait(0x34, 3000, -1, false, false);
                    } else if (dest.getKind() != 0x33 && dest.getKind() != 0x34) {
                        if (dest.getKind() == 0x35 || dest.getKind() == 0x36) {
                            startTimedWait(5, 1520, -1, false, false);
                        }
                    } else {
                        startTimedWait(5, 1120, -1, false, false);
                    }
                } else {
                    startTimedWait(12, 3700, -1, false, false);
                }
                dest.chooseAttackAnim();
                break;
            // Step 47: no price shows one dialog, enough money opens mode 21, too little shows
            // another; the dialog cases finish the action directly.
            case 47: {
                int housePrice;
                if ((housePrice = GameProgress.routeState.getHomePrice()) < 0) {
                    GameScreen.openDialog(829, 825);
                    finishAction();
                    break;
                }
                if (GameProgress.scoreTable.getMoney() > housePrice) {
                    GameScreen.setMode(21);
                    break;
                }
                GameScreen.openDialog(827, 825);
                finishAction();
                break;
            }
            case 48:
                startTimedWait(4, 7500, -1, false, false);
                GameProgress.scoreTable.setBusy(true);
                break;
            // Step 49 shows the tip once and does not end the step itself.
            case 49:
                if (!GameProgress.scoreTable.tipShown) {
                    GameProgress.scoreTable.tipShown = true;
                    GameScreen.openDialogThenAct(756, 755, 5);
                }
                break;
            default:
                break;
        }
        // Steps that set notify broadcast event 20 for player actions with flag 0x100000.
        if (isPlayer && notify && (GameProgress.scoreTable.getActionFlags(currentAction) & 0x100000) != 0) {
            GameScreen.dispatchToCharacters(20, this, this.destination);
        }
        // A cancel mark (state 2) set while the step was starting fails it silently.
        if (hasState(2)) {
            fail(true);
        }
    }

    /**
     * Cleans up after currentStep, then, unless cancelled, starts the next step in the list or
     * finishes the action. Example: in a 3-step action, ending the step at index 2 calls
     * finishAction.
     */
    public final void endStep(boolean cancelled) {
        int room = GameProgress.routeState.getLevel();
        int stepCount = GameProgress.scoreTable.getStepCount(this.action);
        boolean isPlayer = getSlot() == 0;
        GameObject dest = this.destination;
        switch (this.currentStep) {
            case 5:
            case 6:
            case 7: {
                // Leaves hasTimeout false and absoluteTimeout true; startTimedWait sets every wait
                // field again before the next wait.
                this.waitPose = -1;
                this.hasTimeout = false;
                this.timeout = -1;
                this.effectAnimId = -1;
                this.slowMove = false;
                this.absoluteTimeout = true;
                if (isPlayer && (this.action == 0x0F || this.action == 0x10 || this.action == 0x11)) {
                    GameProgress.scoreTable.setMotiveRate(5, 0);
                }
                break;
            }
            // Step 16's city advance and achievement happen only when it ends normally.
            case 16:
                if (!cancelled && dest.getGroup() == 18) {
                    dest.deselectMode();
                    GameController.advanceCity(0);
                    GameProgress.scoreTable.setBusy(false);
                    if (argA == 8)
                        GameProgress.scoreTable.unlockAchievement(28);
                }
                break;
            case 17:
                dest.endAttack();
                GameProgress.scoreTable.setBusy(false);
                break;
            case 18:
                dest.endMove();
                GameProgress.scoreTable.setBusy(false);
                break;
            case 19:
                if (isPlayer) {
                    GameProgress.scoreTable.setMotiveRate(0, 0);
                    GameProgress.scoreTable.setBusy(false);
                }
                if (dest != null && dest.getGroup() == 13) {
                    dest.stopWait();
                }
                break;
            case 20:
                if (isPlayer) {
                    GameProgress.scoreTable.setMotiveRate(3, 0);
                    GameProgress.scoreTable.setBusy(false);
                }
                if (dest != null) {
                    int kind;
                    if ((kind = dest.getGroup()) == 16) {
                        dest.stopAtCell();
                        if (isPlayer && room != 0) {
                            GameProgress.scoreTable.addRoomFlag(room, 8);
                        }
                        break;
                    }
                    if (kind == 2) {
                        dest.clearTarget();
                    }
                }
                break;
            case 21:
                if (isPlayer) {
                    GameProgress.scoreTable.setMotiveRate(2, 0);
                    if (GameProgress.isDirectionOrFire(room))
                        GameProgress.scoreTable.unlockAchievement(10);
                    GameProgress.scoreTable.setBusy(false);
                }
                break;
            // Step 23 adds a room flag from the destination's findRivalDistance; step 22 may give
            // achievement 8 or 9 depending on the map and focus.
            case 22:
            case 23: {
                if (isPlayer) {
                    GameProgress.scoreTable.setMotiveRate(1, 0);
                    GameProgress.scoreTable.setBusy(false);
                    if (this.currentStep == 23 && room != 0)
                        GameProgress.scoreTable.addRoomFlag(room, dest.findRivalDistance());
                    if (this.currentStep == 22) {
                        if (GameScreen.isStreetMap() && GameProgress.getSubFocus() == 45) {
                            GameProgress.scoreTable.unlockAchievement(8);
                        } else if (GameScreen.isOnLot() && GameProgress.isDirectionOrFire(GameProgress.getFocus())) {
                            GameProgress.scoreTable.unlockAchievement(9);
                        }
                    }
                }
                setMarkerAnim(-1);
                // A unit with upgrade 8 (state 1024) gets its marker back after startStep stopped
                // the overlay.
                if (hasState(1024)) {
                    applyUpgrade(8);
                }
                break;
            }
            // Step 46 sets motive 5's rate for the player, gives an achievement by destination
            // kind and calls setGuardAction.
            case 46:
                if (isPlayer) {
                    GameProgress.scoreTable.setMotiveRate(5, 0x140000);
                }
                if (dest.getKind() != 50 && dest.getKind() != 49) {
                    if (dest.getKind() == 44) {
                        GameProgress.scoreTable.unlockAchievement(18);
                    } else if (dest.getKind() == 56) {
                        GameProgress.scoreTable.unlockAchievement(19);
                    } else if (dest.getKind() == 41) {
                        GameProgress.scoreTable.unlockAchievement(21);
                    } else if (dest.getKind() == 0x33 || dest.getKind() == 0x34
                            || dest.getKind() == 0x35 || dest.getKind() == 0x36) {
                        GameProgress.scoreTable.unlockAchievement(20);
                    }
                } else {
                    GameProgress.scoreTable.unlockAchievement(17);
                }
                dest.setGuardAction();
                break;
            // Step 48 completes a pending purchase and clears the pending mark.
            case 48:
                if (GameScreen.purchasePending) {
                    GameProgress.scoreTable.setBusy(false);
                    GameScreen.openDialog(828, 825);
                    GameProgress.routeState.resetHomeSpawns();
                    GameController.advanceCity(0);
                    GameProgress.scoreTable.unlockAchievement(12);
                    GameScreen.purchasePending = false;
                }
                break;
            default:
                break;
        }
        // cancelled stops the list here; orderFull and fail use it to end a step without moving
        // on.
        if (!cancelled) {
            if (this.stepIndex < stepCount - 1) {
                this.stepIndex++;
                startStep(GameProgress.scoreTable.getStep(this.action, this.stepIndex));
                return;
            }
            finishAction();
        }
    }

    public final void cancel() {
        int actionFlags;
        // A linked partner of another slot is cancelled too, unless the action carries flag
        // 0x80000.
        if (((actionFlags = GameProgress.scoreTable.getActionFlags(this.action)) & 1) != 0 && (actionFlags & 0x80000) == 0
                && this.getDestUnit() != null && this.getDestUnit().getSlot() != this.getSlot()) {
            this.getDestUnit().cancel();
        }
        // State 2 makes startStep fail a step that is just starting; fail then ends the current
        // step silently.
        this.addState(2);
        this.fail(true);
    }

    /**
     * Marks the action failed (state 4) and ends it by step: waits end cancelled and finish, steps
     * 20 to 23 end normally so the list goes on, and message steps finish after their message;
     * other steps only get the mark.
     */
    private final void fail(boolean silent) {
        GameProgress.scoreTable.setBusy(false);
        this.addState(4);
        int messageId = -1;
        int titleId = 194;
        switch (this.currentStep) {
            case 1:
                messageId = 199;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 19:
            case 24:
            case 25:
            case 26:
            case 30:
                endStep(true);
                finishAction();
                break;
            case 16:
                messageId = 629;
                // Step 16's message names the item given by argA.
                titleId = GameProgress.routeState.getItemNameId(argA);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                endStep(false);
                break;
            case 27:
                messageId = 221;
                break;
            case 41:
            case 45:
                messageId = 219;
                break;
            case 42:
                messageId = 242;
                break;
            case 43:
                messageId = 727;
                break;
            default:
                break;
        }
        // Steps with a message end the action here; the message is shown only to slot 0 and not
        // when silent.
        if (messageId != -1) {
            if (!silent && getSlot() == 0) {
                GameScreen.openDialog(messageId, titleId);
            }
            finishAction();
        }
    }

    /**
     * Refuses null, itself, the selected object, slot 0 while anything is selected, a loading
     * unit, one linked to another slot, and one responding (state 8).
     */
    private final boolean canPartnerWith(MapUnit other) {
        if (other != null && other.equals(this) || other == null) {
            return false;
        }
        GameObject selected = GameScreen.getSelectedObject();
        if (other != null && other.equals(selected)) {
            return false;
        }
        if (other.getSlot() == 0 && selected != null) {
            return false;
        }
        if (other.isLoading())
            return false;
        if (other.linkedId != -1 && other.linkedId != getSlot()) {
            return false;
        }
        if (other.hasState(8))
            return false;
        // Flag 1024 targets need this character to own item 12.
        if (other.hasState(1024) && GameProgress.scoreTable.findItemSlot(getSlot(), 12) == -1)
            return false;
        return true;
    }

    public final void addFlags(int bits) {
        this.flags |= bits;
    }

    /**
     * Upgrades 4, 5 and 6 slow movement through state 4096; upgrade 8 sets state 1024 and, off the
     * world map, a marker and an overlay; other values do nothing. removeUpgrade undoes the same.
     */
    public final void applyUpgrade(int upgrade) {
        switch (upgrade) {
            case 0x04:
            case 0x05:
            case 0x06:
                addState(4096);
                break;
            case 0x08:
                addState(1024);
                if (!GameScreen.isWorldMap()) {
                    setMarkerAnim(48);
                    playOverlay(45);
                    return;
                }
                break;
            default:
                return;
        }
    }

    public final void removeUpgrade(int upgrade) {
        switch (upgrade) {
            case 0x04:
            case 0x05:
            case 0x06:
                removeState(4096);
                break;
            case 0x08:
                removeState(1024);
                if (!GameScreen.isWorldMap()) {
                    setMarkerAnim(-1);
                    stopOverlay();
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Clears both sides and starts both cooldowns at 0, so neither looks for a partner for the
     * next 20000 ticks.
     */
    public final void unlink() {
        MapUnit partner;
        if ((partner = GameScreen.findCharacterById(this.linkedId)) != null) {
            partner.flags &= ~0x20;
            partner.linkedId = -1;
            partner.linkTimer = 0;
            partner.partnerCooldown = 0;
        }
        this.flags &= ~0x20;
        this.linkedId = -1;
        this.linkTimer = 0;
        this.partnerCooldown = 0;
    }

    /**
     * Access comes from a mark whose flags have bit 1, from option 24 for kind 0, or from perk 1.
     */
    private final boolean hasAccess() {
        int markX;
        if ((markX = GameProgress.scoreTable.getMarkX(this.getSlot())) != -1) {
            int markY = GameProgress.scoreTable.getMarkY(this.getSlot());
            if ((GameProgress.scoreTable.getMarkFlags(markX, markY) & 1) != 0) {
                return true;
            }
        }
        if (this.getKind() == 0 && GameProgress.scoreTable.getOption(24) != 0) {
            return true;
        }
        return GameProgress.scoreTable.hasPerk(this.getSlot(), 1);
    }

    /**
     * Places the unit on its reserved cell of seat facing away, sets phase 4 directly without
     * state 2, and runs action 90, so isLoading is true afterwards.
     */
    public final void attachTo(GameObject seat) {
        reserveTarget(seat);
        int[] scratch = GameObject.scratchCoords;
        seat.computeUseCell(scratch, this.reservedCell);
        setPosition(scratch[0], scratch[1]);
        alignTo(seat);
        setFacing((getFacing() + 2) % 4);
        this.phase = 4;
        this.nextPhase = 4;
        this.target = seat;
        seat.addUser(this);
        if (getSlot() == 0) {
            GameScreen.selectObject(seat);
        }
        order(90, seat);
    }
}
