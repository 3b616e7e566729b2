package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The profile and world data of one game: money, the game clock, the six motives (0 hunger,
 * 1 energy, 2 bladder, 3 hygiene, 4 social, 5 fun), the characters (unit 0 is the player) with their
 * looks, items and relations, achievements, track levels, statistics, and the action definitions
 * that MapUnit runs step by step.
 *
 * Resource 51 (simsdata.bin) holds, in this order (counts read as s8 allow at most 127 entries):
 *   s8 O, O x s32                    options: tuning values, see the OPT_ indices (getOption)
 *   s16 A, s16 N                     actions have ids 0..A-1, N of them are defined:
 *     N x { s16 id, s32 flags, s8 default anim, s16 price, s8 relation needed,
 *           s8 n, n x s8 step }
 *   s8 R, R x { s16 action or event, s8 least relation, s16 reaction (-1 none), s16 flags,
 *               s16 marker anim (-1 none), s8 relation change }
 *   s8 U, U x { s16 name, s8 home level (-1 none), s8 flags, s8 city groups, s8 partner (-1 none),
 *               s8 perks, s8 relation, s8 image bank, s16 wake-up minute, s8 mark x, s8 mark y,
 *               s8 mark flags, 10 x s8 look, 6 x s8 item (-1 empty) }
 *   s8 C, C x { s16 label, s8 city code where it shows }          achievement bits 0..C-1
 *   s8 L, L x { s16 title, s8 object kind showing it, s8 stat (0 items, 1 photos),
 *               s8 n, n x { s16 label, s8 object kind that collects it } }
 *   5 x s16                          place names, in Engine.cityRow order
 *   5 x s16                          track names, tracks 0..4 (0 the computer, 1..3 the
 *                                    games, 4 the trips)
 * Action flags: 1 partner action (the characters are linked and the target reacts), 2 may be
 * interrupted, 0x80000 a cancel leaves the partner alone, 0x100000 bystanders hear of it (event
 * 20). Reaction flags: low 4 bits the emote (GameProgress.iconAt), 0x20 unlink, 0x40 the
 * target's partner hears of it (event 23), 0x2000 aim at the subject. Relations run from -100 to
 * 100 and are kept toward the player only.
 */
public final class ScoreTable {
    // ms of play for one game minute
    private static final int OPT_MINUTE = 0;
    // game minute a new game starts at
    private static final int OPT_START_TIME = 1;
    /**
     * Money of a new game.
     */
    private static final int OPT_START_MONEY = 2;
    // 3..8: game minutes motive 0..5 takes to fall from 100 to 0
    private static final int OPT_FALL = 3;
    // 9..14: motive 0..5 of a new game, in percent
    private static final int OPT_START_MOTIVE = 9;
    // social percent gained for each action step taken beside another character
    private static final int OPT_CONTACT = 15;
    // level of every track in a new game
    private static final int OPT_START_LEVEL = 16;
    // motive value of 100 percent, 16.16
    private static final int FULL = 100 << 16;

    public int totalDays;
    public int gamesPlayed;
    public int gamesWon;
    public int itemsCollected;
    public int photosTaken;
    public int moneyEarned;
    public int objectsUsed;
    public int pageFourCount;
    public int pageFiveCount;
    public int pageSixCount;
    public int pageSevenCount;
    // the next paid trip costs half; a track reaching level 5 grants it, a paid trip uses it
    public boolean discount;
    public boolean tipShown;
    // -1 while no quest runs
    public int questId;
    // a game has been started or loaded; a fresh or wiped profile has none
    public boolean active;

    private int[] options;
    private int[] actionFlags;
    private byte[] actionAnim;
    private short[] actionPrice;
    private byte[] actionNeed;
    private byte[][] actionSteps;
    private short[] reactionKey;
    private byte[] reactionMin;
    private short[] reactionId;
    private short[] reactionFlags;
    private short[] reactionMarker;
    private byte[] reactionChange;
    private short[] unitName;
    private byte[] unitHome;
    private byte[] unitFlags;
    private byte[] unitGroups;
    private byte[] unitPartner;
    private byte[] unitPerks;
    private byte[] unitRelation;
    private byte[] unitBank;
    private short[] unitWake;
    private byte[] markX;
    private byte[] markY;
    private byte[] markFlags;
    private byte[][] unitLook;
    private byte[][] unitItems;
    private short[] achievementLabel;
    private byte[] achievementPlace;
    private short[] listTitle;
    private byte[] listKind;
    private byte[] listStat;
    // per list and row; an entry number is list << 7 | row
    private short[][] entryLabel;
    private byte[][] entryKind;
    private short[] placeText;
    private short[] trackText;

    private int money;
    // game minutes since the start of day 0
    private int time;
    /**
     * Milliseconds of play not yet making up a whole game minute.
     */
    private int clockMillis;
    private boolean clockHeld;
    private boolean busy;
    // 16.16 percent
    private int[] motives = new int[6];
    // 16.16 percent gained per game minute
    private int[] rates = new int[6];
    private int currentCity;
    // bit per city code visited
    private int visited;
    private int[] levels = new int[5];
    private boolean tutorialPending;
    /**
     * Cached by countFriends, which must run again after bit 32 changes on any character.
     */
    private int friends;
    private int[] status;
    /**
     * Relation of each character toward the player, -100..100; the player's own entry is not used
     * as a relation.
     */
    private int[] relation;
    private byte[][] look;
    private byte[][] items;
    // flag bits per level (room)
    private int[] roomFlags = new int[32];
    // per RouteMap item, 0 until it is bought
    private byte[] itemStates;
    // per list and row, 1 once collected
    private byte[][] collected;
    // stored object state by level << 16 | slot
    private Hashtable objectFlags = new Hashtable();

    public ScoreTable() {
        // Selects resource 51; every read below takes the next field, so the reads must follow the
        // file layout exactly.
        GameController.hasAsset(51);
        this.options = new int[GameController.readByte()];
        for (int i = 0; i < this.options.length; ++i) {
            this.options[i] = GameController.readInt();
        }
        int size = GameController.readShort();
        this.actionFlags = new int[size];
        this.actionAnim = new byte[size];
        this.actionPrice = new short[size];
        this.actionNeed = new byte[size];
        this.actionSteps = new byte[size][];
        // Ids that are not listed keep a null step array, and isDefined and every action getter
        // treat them as undefined.
        for (int n = GameController.readShort(); n > 0; --n) {
            int id = GameController.readShort();
            this.actionFlags[id] = GameController.readInt();
            this.actionAnim[id] = GameController.readByte();
            this.actionPrice[id] = GameController.readShort();
            this.actionNeed[id] = GameController.readByte();
            this.actionSteps[id] = readBytes(GameController.readByte());
        }
        int count = GameController.readByte();
        this.reactionKey = new short[count];
        this.reactionMin = new byte[count];
        this.reactionId = new short[count];
        this.reactionFlags = new short[count];
        this.reactionMarker = new short[count];
        this.reactionChange = new byte[count];
        for (int i = 0; i < count; ++i) {
            this.reactionKey[i] = GameController.readShort();
            this.reactionMin[i] = GameController.readByte();
            this.reactionId[i] = GameController.readShort();
            this.reactionFlags[i] = GameController.readShort();
            this.reactionMarker[i] = GameController.readShort();
            this.reactionChange[i] = GameController.readByte();
        }
        count = GameController.readByte();
        this.unitName = new short[count];
        this.unitHome = new byte[count];
        this.unitFlags = new byte[count];
        this.unitGroups = new byte[count];
        this.unitPartner = new byte[count];
        this.unitPerks = new byte[count];
        this.unitRelation = new byte[count];
        this.unitBank = new byte[count];
        this.unitWake = new short[count];
        this.markX = new byte[count];
        this.markY = new byte[count];
        this.markFlags = new byte[count];
        this.unitLook = new byte[count][];
        this.unitItems = new byte[count][];
        for (int i = 0; i < count; ++i) {
            this.unitName[i] = GameController.readShort();
            this.unitHome[i] = GameController.readByte();
            this.unitFlags[i] = GameController.readByte();
            this.unitGroups[i] = GameController.readByte();
            this.unitPartner[i] = GameController.readByte();
            this.unitPerks[i] = GameController.readByte();
            this.unitRelation[i] = GameController.readByte();
            this.unitBank[i] = GameController.readByte();
            this.unitWake[i] = GameController.readShort();
            this.markX[i] = GameController.readByte();
            this.markY[i] = GameController.readByte();
            this.markFlags[i] = GameController.readByte();
            this.unitLook[i] = readBytes(10);
            this.unitItems[i] = readBytes(6);
        }
        count = GameController.readByte();
        this.achievementLabel = new short[count];
        this.achievementPlace = new byte[count];
        for (int i = 0; i < count; ++i) {
            this.achievementLabel[i] = GameController.readShort();
            this.achievementPlace[i] = GameController.readByte();
        }
        count = GameController.readByte();
        this.listTitle = new short[count];
        this.listKind = new byte[count];
        this.listStat = new byte[count];
        this.entryLabel = new short[count][];
        this.entryKind = new byte[count][];
        this.collected = new byte[count][];
        for (int i = 0; i < count; ++i) {
            this.listTitle[i] = GameController.readShort();
            this.listKind[i] = GameController.readByte();
            this.listStat[i] = GameController.readByte();
            int length = GameController.readByte();
            this.entryLabel[i] = new short[length];
            this.entryKind[i] = new byte[length];
            // The save writes these rows at the sizes the data gives, so changing a list's length
            // breaks older saves.
            this.collected[i] = new byte[length];
            for (int j = 0; j < length; ++j) {
                this.entryLabel[i][j] = GameController.readShort();
                this.entryKind[i][j] = GameController.readByte();
            }
        }
        this.placeText = new short[5];
        for (int i = 0; i < 5; ++i) {
            this.placeText[i] = GameController.readShort();
        }
        this.trackText = new short[5];
        for (int i = 0; i < 5; ++i) {
            this.trackText[i] = GameController.readShort();
        }
        // The per-character state is sized from the data's character count, and read and write
        // depend on it.
        count = this.unitName.length;
        this.status = new int[count];
        this.relation = new int[count];
        this.look = new byte[count][10];
        this.items = new byte[count][6];
        // The item state table is sized by the route map, so GameProgress.routeState must exist
        // before this runs.
        this.itemStates = new byte[GameProgress.routeState.getItemCount()];
        reset();
    }

    private static byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            bytes[i] = GameController.readByte();
        }
        return bytes;
    }

    /**
     * Puts everything back to a new game as the data describes it; no game is active then.
     */
    public final void reset() {
        this.active = false;
        this.money = this.options[OPT_START_MONEY];
        this.time = this.options[OPT_START_TIME];
        this.clockMillis = 0;
        this.clockHeld = false;
        this.busy = false;
        for (int i = 0; i < 6; ++i) {
            // Percent to 16.16, e.g. 80 becomes 80 << 16 = 5242880.
            this.motives[i] = this.options[OPT_START_MOTIVE + i] << 16;
            this.rates[i] = 0;
        }
        this.currentCity = 0;
        this.visited = 0;
        for (int i = 0; i < 5; ++i) {
            this.levels[i] = this.options[OPT_START_LEVEL];
        }
        this.discount = false;
        this.tutorialPending = true;
        this.tipShown = false;
        this.questId = -1;
        this.gamesPlayed = 0;
        this.gamesWon = 0;
        this.itemsCollected = 0;
        this.photosTaken = 0;
        this.moneyEarned = 0;
        this.objectsUsed = 0;
        this.pageFourCount = 0;
        this.pageFiveCount = 0;
        this.pageSixCount = 0;
        this.pageSevenCount = 0;
        for (int u = 0; u < this.status.length; ++u) {
            // Play only adds bits to these data flags; a reset drops every bit gained.
            this.status[u] = this.unitFlags[u];
            this.relation[u] = this.unitRelation[u];
            System.arraycopy(this.unitLook[u], 0, this.look[u], 0, 10);
            System.arraycopy(this.unitItems[u], 0, this.items[u], 0, 6);
        }
        for (int i = 0; i < this.roomFlags.length; ++i) {
            this.roomFlags[i] = 0;
        }
        for (int i = 0; i < this.itemStates.length; ++i) {
            this.itemStates[i] = 0;
        }
        for (int i = 0; i < this.collected.length; ++i) {
            for (int j = 0; j < this.collected[i].length; ++j) {
                this.collected[i][j] = 0;
            }
        }
        this.objectFlags.clear();
        // Days count from 1: minutes 0..1439 are day 1, and minute 2000 gives 2000 / 1440 + 1 = 2.
        this.totalDays = this.time / 1440 + 1;
        // The status flags were just replaced, so the cached friend count must follow.
        countFriends();
    }

    /**
     * Starts a new game: the defaults, with the game marked active.
     */
    public final void startNew() {
        reset();
        // The flag is set after reset, because reset clears it.
        this.active = true;
    }

    /**
     * Reads exactly what write wrote; the table sizes come from the data, so both must match.
     */
    public final void read(DataInputStream in) throws IOException {
        this.active = in.readBoolean();
        this.money = in.readInt();
        this.time = in.readInt();
        for (int i = 0; i < 6; ++i) {
            this.motives[i] = in.readInt();
            // Rates are not saved; the next activity sets them again.
            this.rates[i] = 0;
        }
        this.currentCity = in.readByte();
        this.visited = in.readInt();
        for (int i = 0; i < 5; ++i) {
            this.levels[i] = in.readByte();
        }
        this.discount = in.readBoolean();
        this.tutorialPending = in.readBoolean();
        this.tipShown = in.readBoolean();
        this.questId = in.readShort();
        this.gamesPlayed = in.readInt();
        this.gamesWon = in.readInt();
        this.itemsCollected = in.readInt();
        this.photosTaken = in.readInt();
        this.moneyEarned = in.readInt();
        this.objectsUsed = in.readInt();
        this.pageFourCount = in.readInt();
        this.pageFiveCount = in.readInt();
        this.pageSixCount = in.readInt();
        this.pageSevenCount = in.readInt();
        // One byte per relation is enough for -100..100.
        for (int u = 0; u < this.status.length; ++u) {
            this.status[u] = in.readInt();
            this.relation[u] = in.readByte();
            in.readFully(this.look[u]);
            in.readFully(this.items[u]);
        }
        for (int i = 0; i < this.roomFlags.length; ++i) {
            this.roomFlags[i] = in.readInt();
        }
        in.readFully(this.itemStates);
        for (int i = 0; i < this.collected.length; ++i) {
            in.readFully(this.collected[i]);
        }
        this.objectFlags.clear();
        // The count is read as a short, matching write's writeShort.
        for (int n = in.readShort(); n > 0; --n) {
            int key = in.readInt();
            this.objectFlags.put(new Integer(key), new Integer(in.readInt()));
        }
        // The clock remainder, the hold and the busy flag are not saved and start cleared.
        this.clockMillis = 0;
        this.clockHeld = false;
        this.busy = false;
        this.totalDays = this.time / 1440 + 1;
        countFriends();
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeBoolean(this.active);
        out.writeInt(this.money);
        out.writeInt(this.time);
        for (int i = 0; i < 6; ++i) {
            out.writeInt(this.motives[i]);
        }
        out.writeByte(this.currentCity);
        out.writeInt(this.visited);
        for (int i = 0; i < 5; ++i) {
            out.writeByte(this.levels[i]);
        }
        out.writeBoolean(this.discount);
        out.writeBoolean(this.tutorialPending);
        out.writeBoolean(this.tipShown);
        out.writeShort(this.questId);
        out.writeInt(this.gamesPlayed);
        out.writeInt(this.gamesWon);
        out.writeInt(this.itemsCollected);
        out.writeInt(this.photosTaken);
        out.writeInt(this.moneyEarned);
        out.writeInt(this.objectsUsed);
        out.writeInt(this.pageFourCount);
        out.writeInt(this.pageFiveCount);
        out.writeInt(this.pageSixCount);
        out.writeInt(this.pageSevenCount);
        for (int u = 0; u < this.status.length; ++u) {
            out.writeInt(this.status[u]);
            out.writeByte(this.relation[u]);
            out.write(this.look[u]);
            out.write(this.items[u]);
        }
        for (int i = 0; i < this.roomFlags.length; ++i) {
            out.writeInt(this.roomFlags[i]);
        }
        out.write(this.itemStates);
        for (int i = 0; i < this.collected.length; ++i) {
            out.write(this.collected[i]);
        }
        out.writeShort(this.objectFlags.size());
        // Hashtable gives no fixed key order; read puts each pair back by its key, so the order
        // does not matter.
        for (Enumeration keys = this.objectFlags.keys(); keys.hasMoreElements();) {
            Integer key = (Integer)keys.nextElement();
            out.writeInt(key.intValue());
            out.writeInt(((Integer)this.objectFlags.get(key)).intValue());
        }
    }

    public final int getOption(int i) {
        return this.options[i];
    }

    public final int getTime() {
        return this.time;
    }

    /**
     * Holds the clock and the motives, for a transition or a trip result; the next update in free
     * play (GameScreen mode 5) lets them run again.
     */
    public final void pauseClock() {
        this.clockHeld = true;
    }

    /**
     * Advances the clock by dt ms of play and every motive by its rate, less its fall unless the
     * player is busy with an activity.
     */
    public final void update(int dt) {
        // The held time is dropped rather than added later: while held, dt never reaches
        // clockMillis.
        if (this.clockHeld) {
            if (GameScreen.mode != 5) {
                return;
            }
            this.clockHeld = false;
        }
        this.clockMillis += dt;
        // Only whole minutes count and the rest carries over, e.g. a 1000 ms minute and 2500 ms
        // stored give 2 minutes with 500 left. OPT_MINUTE must not be 0.
        int minutes = this.clockMillis / this.options[OPT_MINUTE];
        if (minutes == 0) {
            return;
        }
        this.clockMillis -= minutes * this.options[OPT_MINUTE];
        this.time += minutes;
        this.totalDays = this.time / 1440 + 1;
        for (int i = 0; i < 6; ++i) {
            int change = this.rates[i];
            if (!this.busy) {
                // Per-minute fall in 16.16, e.g. a fall time of 1440 minutes gives 6553600 / 1440
                // = 4551. No OPT_FALL value may be 0.
                change -= FULL / this.options[OPT_FALL + i];
            }
            // Several minutes apply in one step and are clamped only once, at 0..100 percent.
            setValue(i, this.motives[i] + change * minutes);
        }
    }

    /**
     * The game minute a sleeping character wakes at: its wake-up time of day, today or else tomorrow.
     */
    public final int getWakeTime(int unit) {
        // Start of today plus the wake-up minute. For example, at minute 2000 with wake-up 420
        // this gives 1440 + 420 = 1860, which has passed, so 3300.
        int wake = this.time - this.time % 1440 + this.unitWake[unit];
        if (wake <= this.time) {
            wake += 1440;
        }
        return wake;
    }

    /**
     * While busy the motives do not fall; the activity's own rates still apply.
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final void setMotiveRate(int motive, int rate) {
        this.rates[motive] = rate;
    }

    public final void addMotive(int motive, int delta) {
        setValue(motive, this.motives[motive] + delta);
    }

    public final int getMotive(int motive) {
        // Whole percent, dropping the fraction.
        return this.motives[motive] >> 16;
    }

    public final void setMotive(int motive, int percent) {
        setValue(motive, percent << 16);
    }

    private void setValue(int motive, int value) {
        // Every change goes through here, keeping each motive within 0..100 percent.
        this.motives[motive] = Math.max(0, Math.min(FULL, value));
    }

    /**
     * Twice the average motive less 100, 16.16: -100 with every motive empty, 100 with all full.
     */
    public final int getMoodValue() {
        int sum = 0;
        for (int i = 0; i < 6; ++i) {
            sum += this.motives[i];
        }
        // Sum / 3 is twice the average. All at 50 percent gives 300 << 16 / 3 - FULL = 0. Six full
        // motives still fit an int.
        return sum / 3 - FULL;
    }

    public final int getMoney() {
        return this.money;
    }

    /**
     * Gains count as money earned; a paid trip uses up the discount.
     */
    public final void addMoney(int delta, boolean trip) {
        // Spending passes a negative delta; money has no floor here.
        this.money += delta;
        if (delta > 0) {
            this.moneyEarned += delta;
        }
        if (trip) {
            // The discount goes on any trip call, whatever the amount.
            this.discount = false;
        }
    }

    public final int getCurrentCity() {
        return this.currentCity;
    }

    /**
     * Called on every scene load with the city code (0 at home). A scene change ends every
     * activity, so the motive rates stop; the achievements of that place show in the list.
     */
    public final void setCurrentCity(int code) {
        this.currentCity = code;
        // Home (code 0) never counts as visited. A code must be below 32 to have its own bit.
        if (code != 0) {
            this.visited |= 1 << code;
        }
        for (int i = 0; i < 6; ++i) {
            // Rates are zeroed even when the code is unchanged.
            this.rates[i] = 0;
        }
        for (int bit = 0; bit < this.achievementPlace.length; ++bit) {
            if (this.achievementPlace[bit] == code) {
                GameProgress.markUnlocked(bit);
            }
        }
    }

    public final int getCitiesVisited() {
        int count = 0;
        // The unsigned shift lets the loop end even with bit 31 set.
        for (int bits = this.visited; bits != 0; bits >>>= 1) {
            count += bits & 1;
        }
        return count;
    }

    public final int getLocationText(int city) {
        return this.placeText[Engine.cityRow(city)];
    }

    public final int getTrackLevel(int track) {
        return this.levels[track];
    }

    /**
     * Tracks 0..4 rise one level at a time up to 5; reaching 5 grants a half-price trip.
     */
    public final void raiseTrackLevel(int track) {
        // Only the step that reaches 5 grants the discount; a level already at 5 or more stays and
        // grants nothing.
        if (this.levels[track] < 5 && ++this.levels[track] == 5) {
            this.discount = true;
        }
    }

    public final int getTrackText(int track) {
        return this.trackText[track];
    }

    /**
     * The track levels; the statistics screen shows the first four as the skills.
     */
    public final int[] getSkillLevels() {
        return this.levels;
    }

    /**
     * True once per game, with hints on: that call takes the pending tutorial.
     */
    public final boolean hasPendingTutorial() {
        // With hints off the pending flag is kept, so turning hints on later still gives the
        // tutorial once.
        if (!GameProgress.isHintsEnabled()) {
            return false;
        }
        boolean pending = this.tutorialPending;
        // The first call with hints on takes the flag, so later calls return false.
        this.tutorialPending = false;
        return pending;
    }

    private boolean isDefined(int action) {
        // Covers negative ids, ids past the table and ids the data does not list.
        return action >= 0 && action < this.actionSteps.length && this.actionSteps[action] != null;
    }

    public final int getActionFlags(int action) {
        return isDefined(action) ? this.actionFlags[action] : 0;
    }

    public final int getStepCount(int action) {
        return isDefined(action) ? this.actionSteps[action].length : 0;
    }

    /**
     * Step i of the action; an undefined action, or one past its last step, idles (step 0).
     */
    public final int getStep(int action, int i) {
        if (i < getStepCount(action)) {
            return this.actionSteps[action][i];
        }
        return 0;
    }

    /**
     * The pose a timed step plays when it names none; -2..-4 pick one of a few at random.
     */
    public final int getDefaultAnim(int action) {
        return isDefined(action) ? this.actionAnim[action] : 0;
    }

    public final int getPrice(int action) {
        return isDefined(action) ? this.actionPrice[action] : 0;
    }

    /**
     * Whether the two characters like each other enough for the action.
     */
    public final boolean checkRelation(int unit, int other, int action) {
        // An undefined action needs 0. Between two non-player characters the relation is 0, so any
        // action needing more fails.
        return relationOf(unit, other) >= (isDefined(action) ? this.actionNeed[action] : 0);
    }

    /**
     * The first reaction row for the action or event whose least relation is met gives out[0]
     * flags, out[1] the reaction (-1 none) and out[2] the marker anim (-1 none); its relation
     * change applies when the player is one of the two. No row gives 0, -1, -1.
     */
    public final void lookupReaction(int[] out, int sourceUnit, int unit, int action) {
        out[0] = 0;
        out[1] = -1;
        out[2] = -1;
        int rel = relationOf(sourceUnit, unit);
        // The first matching row wins, so the rows for one action are tried in data order, and the
        // stricter least relations must come first.
        for (int i = 0; i < this.reactionKey.length; ++i) {
            if (this.reactionKey[i] == action && rel >= this.reactionMin[i]) {
                out[0] = this.reactionFlags[i];
                out[1] = this.reactionId[i];
                out[2] = this.reactionMarker[i];
                // Relations are kept toward the player only, so a reaction between two others
                // changes nothing.
                if (sourceUnit == 0) {
                    changeRelation(unit, this.reactionChange[i]);
                } else if (unit == 0) {
                    changeRelation(sourceUnit, this.reactionChange[i]);
                }
                return;
            }
        }
    }

    private int relationOf(int unit, int other) {
        // The relation is the same in either direction when the player is one side.
        if (unit == 0) {
            return this.relation[other];
        }
        if (other == 0) {
            return this.relation[unit];
        }
        return 0;
    }

    private void changeRelation(int unit, int delta) {
        // Clamped, e.g. 95 + 10 gives 100.
        this.relation[unit] = Math.max(-100, Math.min(100, this.relation[unit] + delta));
    }

    public final int getCharacterCount() {
        return this.unitName.length;
    }

    public final int getNameId(int unit) {
        return this.unitName[unit];
    }

    public final int getHomeLevel(int unit) {
        return this.unitHome[unit];
    }

    public final boolean isInGroup(int unit, int group) {
        return (this.unitGroups[unit] & group) != 0;
    }

    public final int getPartner(int unit) {
        return this.unitPartner[unit];
    }

    /**
     * The player's housemate (-1 none), who is put back on the home lot.
     */
    public final int getPlayerPartner() {
        return this.unitPartner[0];
    }

    /**
     * The player has a housemate, so is never alone and sees no guest leave.
     */
    public final boolean hasPlayerPartner() {
        return this.unitPartner[0] != -1;
    }

    /**
     * The i-th character living on the player's lot; the player is the first.
     */
    public final int getResidentAt(int i) {
        for (int u = 0; u < this.unitHome.length; ++u) {
            // The index drops only on a match, after the test. The player matches first at u = 0;
            // characters sharing the player's home value, even -1, count as residents.
            if (this.unitHome[u] == this.unitHome[0] && i-- == 0) {
                return u;
            }
        }
        return -1;
    }

    /**
     * The world map marker kind of the character's home lot.
     */
    public final int getHomeMarker(int unit) {
        return GameProgress.routeState.getMarkerKind(this.unitHome[unit]);
    }

    public final int getImageBank(int unit) {
        return this.unitBank[unit];
    }

    /**
     * Flags from the data (1 walks in without the door, 8 at home when its lot loads, 16 may
     * start in bed) plus those play adds (32 friend, 256 sweetheart).
     */
    public final int getStatus(int unit) {
        return this.status[unit];
    }

    public final boolean hasStatus(int unit, int flag) {
        return (this.status[unit] & flag) != 0;
    }

    public final void addStatus(int unit, int flag) {
        this.status[unit] |= flag;
    }

    /**
     * Counts the friends again after a flag change.
     */
    public final void countFriends() {
        this.friends = 0;
        // Unit 0, the player, is never counted as a friend.
        for (int u = 1; u < this.status.length; ++u) {
            if ((this.status[u] & 32) != 0) {
                ++this.friends;
            }
        }
    }

    public final int getFriendCount() {
        return this.friends;
    }

    public final boolean hasPerk(int unit, int perk) {
        return (this.unitPerks[unit] & perk) != 0;
    }

    /**
     * Every action step taken beside another character feeds the player's social motive.
     */
    public final void noteContact(int partner) {
        // Percent to 16.16; addMotive clamps at 100.
        addMotive(4, this.options[OPT_CONTACT] << 16);
    }

    /**
     * Look values: 0 sex, 1 base colour, 2 head variant, 3..9 colour choices (hair, skin, shirt,
     * trousers, shoes, gloves, extra), each an index into a RouteMap palette data table.
     */
    public final int getAttribute(int unit, int idx) {
        return this.look[unit][idx];
    }

    public final void setAttribute(int unit, int idx, int value) {
        // Stored as a byte, so the value must lie within -128..127.
        this.look[unit][idx] = (byte)value;
    }

    public final int getMarkX(int unit) {
        return this.markX[unit];
    }

    public final int getMarkY(int unit) {
        return this.markY[unit];
    }

    /**
     * Flags of the mark some character has at cell x, y (1 lets its owner use the fast roads), 0 if none.
     */
    public final int getMarkFlags(int x, int y) {
        // The first character whose mark is on the cell wins.
        for (int u = 0; u < this.markX.length; ++u) {
            if (this.markX[u] == x && this.markY[u] == y) {
                return this.markFlags[u];
            }
        }
        return 0;
    }

    /**
     * The slot holding the item, or -1.
     */
    public final int findItemSlot(int unit, int item) {
        // Searching for -1 finds the first empty slot.
        for (int slot = 0; slot < 6; ++slot) {
            if (this.items[unit][slot] == item) {
                return slot;
            }
        }
        return -1;
    }

    public final int findItem(int item) {
        return findItemSlot(0, item);
    }

    public final boolean hasItem(int item) {
        return findItem(item) != -1;
    }

    public final void consumeItem(int unit, int item) {
        int slot = findItemSlot(unit, item);
        if (slot != -1) {
            // -1 marks the slot empty; an item that is not held leaves everything unchanged.
            this.items[unit][slot] = -1;
        }
    }

    public final void setEquipped(int unit, int worn, int held) {
        // Slot 0 holds the worn item and slot 1 the held one.
        this.items[unit][0] = (byte)worn;
        this.items[unit][1] = (byte)held;
    }

    /**
     * The player's item in slot i (-1 none); MapUnit applies its effect.
     */
    public final int getUpgrade(int i) {
        return this.items[0][i];
    }

    public final void addRoomFlag(int room, int flag) {
        this.roomFlags[room] |= flag;
    }

    /**
     * Whether the room (level) has the flag; on the home lot, 1 keeps the others from reacting
     * when the player opens the door.
     */
    public final boolean hasRoomFlag(int room, int flag) {
        return (this.roomFlags[room] & flag) != 0;
    }

    /**
     * The state an object stored for its slot on a level, 0 if none.
     */
    public final int getObjectState(int level, int slot) {
        // Key level << 16 | slot, e.g. level 3 slot 7 gives 196615. The slot must stay below 65536
        // so keys of different levels stay apart.
        Integer value = (Integer)this.objectFlags.get(new Integer(level << 16 | slot));
        return value == null ? 0 : value.intValue();
    }

    public final void setObjectState(int level, int slot, int value) {
        this.objectFlags.put(new Integer(level << 16 | slot), new Integer(value));
    }

    /**
     * Forgets the state stored for a slot, when its object is cleared away.
     */
    public final void clearObjectState(int level, int slot) {
        this.objectFlags.remove(new Integer(level << 16 | slot));
    }

    public final int getItemState(int item) {
        return this.itemStates[item];
    }

    public final void setItemState(int item, int value) {
        // Truncated to a byte, as the save stores it.
        this.itemStates[item] = (byte)value;
    }

    public final void unlockAchievement(int id) {
        GameProgress.markCompleted(id);
    }

    public final int getAchievementCount() {
        return this.achievementLabel.length;
    }

    /**
     * The achievement's label; no achievement (-1) gives the locked label 479.
     */
    public final int getAchievementLabel(int bit) {
        // Any index outside the table, not only -1, gives 479.
        if (bit < 0 || bit >= this.achievementLabel.length) {
            return 479;
        }
        return this.achievementLabel[bit];
    }

    /**
     * The index-th completed achievement, or -1.
     */
    public final int findCompleted(int index) {
        for (int bit = 0; bit < this.achievementLabel.length; ++bit) {
            // The index drops only for completed bits, so index 0 is the first completed one.
            if (GameProgress.isMarkedCompleted(bit) && index-- == 0) {
                return bit;
            }
        }
        return -1;
    }

    /**
     * The index-th achievement grouped by the place it belongs to, home first, or -1.
     */
    public final int achievementByPlace(int index) {
        // Only places 0..15 are listed; an achievement with any other place is never reached.
        for (int place = 0; place < 16; ++place) {
            for (int bit = 0; bit < this.achievementPlace.length; ++bit) {
                if (this.achievementPlace[bit] == place && index-- == 0) {
                    return bit;
                }
            }
        }
        return -1;
    }

    public final boolean isCompletedByPlace(int index) {
        int bit = achievementByPlace(index);
        return bit != -1 && GameProgress.isMarkedCompleted(bit);
    }

    /**
     * The list the object shows, the first list if it shows none of its own.
     */
    public final int getListOf(GameObject object) {
        for (int slot = 0; slot < this.listKind.length; ++slot) {
            // The first list whose kind matches wins; list 0 is the default.
            if (this.listKind[slot] == object.getKind()) {
                return slot;
            }
        }
        return 0;
    }

    /**
     * The list's title text.
     */
    public final int getListTitle(int list) {
        return this.listTitle[list];
    }

    public final int rowCount(int list) {
        return this.entryLabel[list].length;
    }

    /**
     * The entry on the row, or -1 past the end of the list.
     */
    public final int entryAt(int list, int row) {
        if (row < this.entryLabel[list].length) {
            // Rows must stay below 128 to fit the 7-bit field, e.g. list 2 row 5 gives 261.
            return list << 7 | row;
        }
        return -1;
    }

    public final boolean isCollected(int list, int entry) {
        // Only the row is taken from the entry; the list comes from the argument.
        return this.collected[list][entry & 127] != 0;
    }

    public final int getEntryLabel(int entry) {
        // list = entry >> 7, row = entry & 127.
        return this.entryLabel[entry >> 7][entry & 127];
    }

    /**
     * The player finished an action on an object of this kind: it counts as used, and collects
     * the list entries of that kind not yet collected.
     */
    public final void recordUse(int kind) {
        // Every call counts as a use, even when nothing new is collected.
        ++this.objectsUsed;
        for (int slot = 0; slot < this.entryKind.length; ++slot) {
            for (int row = 0; row < this.entryKind[slot].length; ++row) {
                // A row already collected is skipped, so no statistic counts it twice.
                if (this.entryKind[slot][row] == kind && this.collected[slot][row] == 0) {
                    this.collected[slot][row] = 1;
                    // Stat 1 counts photos; any other value counts items.
                    if (this.listStat[slot] == 1) {
                        ++this.photosTaken;
                    } else {
                        ++this.itemsCollected;
                    }
                }
            }
        }
    }
}
