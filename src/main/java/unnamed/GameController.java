/*
 * Serves as a static hub that the rest of the game calls each frame: it moves and draws the map
 * cursor, runs the staged transition panels and the trip-payment result screen, and draws the
 * splash and menu intro. It also supplies 16.16 fixed-point maths and text lookup, composition,
 * wrapping, caching and marquee scrolling on top of Toolkit. It loads resources from packed bank
 * files indexed by a CRC-16 hash of the name. updateStates drives a small state machine whose
 * enter, update and exit steps go to GameScreen, MainMenu, StateController or the more-games menu.
 * Key events latch bits that pollKeys turns into per-frame held, pressed and released tests, and
 * the rectangle, clip and image wrappers draw through the graphics field, which setRenderTarget
 * can point at an image.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Holds no instance state: every member is static, so all callers share one cursor, one
 * transition, one result screen and one resource stream.
 */
public final class GameController {
    /**
     * Object the cursor is locked onto, or null while the cursor moves freely; setSelected keeps
     * targetX, targetY and autoScroll consistent with it, so assignments should go through that
     * method.
     */
    public static GameObject selected;
    /**
     * Cursor position in 16.16 fixed point; drawCursor drops the fraction and adds the route map's
     * centre to get screen pixels.
     */
    public static int posX;
    public static int posY;
    /**
     * Point that a glide moves posX and posY toward; when the position reaches it, atTarget
     * becomes true.
     */
    public static int targetX;
    public static int targetY;
    /**
     * True once the cursor rests on its target; it gates opening object menus and showing the
     * hover label.
     */
    private static boolean atTarget;
    /**
     * Milliseconds spent at rest; the hover label is drawn only while this stays under 1000.
     */
    private static int idleTime;
    public static AnimState cursorAnim;
    /**
     * Milliseconds after a snap during which the arrow keys do not move the cursor freely; it
     * counts down only while something is selected.
     */
    private static int cooldown;
    private static int screenX;
    private static int screenY;
    /**
     * Flag an object must carry to be a snap target; resetTargetFlag puts it back to 1.
     */
    public static int targetFlag;
    public static boolean autoScroll;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyDown;
    public static boolean keyUp;
    /**
     * Transition stage: 0 before any transition, 1 travelling on the world view, 2 a 500 ms pause,
     * 3 the panel waiting for a key, 4 a 1000 ms pause, 5 finished.
     */
    public static int transitionState;
    /**
     * Panel type chosen by startTransition, 0 to 8; it decides the texts, Engine flag, artwork and
     * what happens at stage 5.
     */
    private static int transitionType;
    private static int topTextId;
    private static int bottomTextId;
    /**
     * Index passed to scoreTable.getNameId for the panel subtitle; -1 means no subtitle.
     */
    public static int mapIndex;
    private static int elapsed;
    public static GameObject savedTarget;
    /**
     * Page of the type 8 summary, 0 to 3; key bit 1 moves to the next page.
     */
    private static int stage;
    /**
     * Effect animation 214 created by each startTransition, advanced by updateTransition and
     * dropped at stage 5.
     */
    private static AnimState fxLayer;
    private static CompactText pageTitle = new CompactText();
    private static CompactText pageText = new CompactText();
    private static short[] pageLines;
    /**
     * 1-based index of the first wrapped line shown on a summary page, since element 0 of
     * pageLines holds the line count.
     */
    private static int firstVisibleLine;
    /**
     * Number of wrapped lines that fit in the summary box under the title, header art and footer
     * art.
     */
    private static int visibleLineCount;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static AnimState scrollUpIcon;
    private static AnimState scrollDownIcon;
    private static int headerHeight;
    private static int footerHeight;
    private static CompactText[] summaryValues;
    private static CompactText[] activityValues;
    private static CompactText[] skillValues;
    /**
     * Box of frame 53 from AnimData.findBox: elements 0 to 3 are used as x, y, width and height,
     * and startTransition adds the right and bottom edges in 4 and 5.
     */
    private static int[] layoutBox = new int[6];
    /**
     * Intro animation phase shared with the menu code; values 8 to 17 reveal splash and menu parts
     * step by step, and initSplash sets 13.
     */
    public static int phase;
    private static int splashTime;
    private static CompactText pressKeyText;
    private static short[] pressKeyLines;
    /**
     * Text scrolled along the bottom of the backdrop; -1 means it has left the screen and the next
     * updateTicker restarts it.
     */
    private static int tickerTextId = 7;
    /**
     * Ticker x position in 16.16 fixed point.
     */
    private static int tickerX;
    private static int tickerWidth;
    private static int barX = 0;
    private static int barY = 0;
    private static int barWidth = 0;
    private static int barHeight = 0;
    private static int barColor = 0;
    private static int barState = 0;
    private static int barStepWidth = 0;
    private static int barSteps = 0;
    /**
     * Completed steps of the loading bar; drawLoadingBar raises it by one per call and stops
     * drawing once it passes 11.
     */
    public static int barProgress = 0;
    private static int barPadding = 0;
    /**
     * Part of the next bar step to fill, in 32nds of a step.
     */
    public static int barFraction = 0;
    // acos values for inputs just above -1.0 and just below 1.0 (16.16 fixed point)
    private static final int[] acosNearMinusOne = {205525, 205375, 205260, 205163, 205077};
    /**
     * Indexed by 65535 minus the input, so entry 0 answers an input of 65535, one unit below 1.0.
     */
    private static final int[] acosNearOne = {362, 512, 627, 724, 809};
    /**
     * Square roots of the raw 16.16 values 0 to 47, themselves in 16.16: entry 4 is 512 because
     * the root of 4/65536 is 2/256, which is 512/65536.
     */
    private static final int[] sqrtTable = {0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923,
            958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425,
            1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755};
    private static final int sqrtTableLength = sqrtTable.length;
    /**
     * 1755, the largest table root; sqrt uses it as the lower bound of its search and as the
     * threshold below which it scales inputs up by 4.
     */
    private static final int sqrtTableMax = sqrtTable[sqrtTableLength - 1];
    /**
     * Filled by initCrc32; loadRecoloredImage reads it to recompute a chunk checksum.
     */
    private static int[] crc32Table;
    private static String[] fontDataFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
    private static String[] fontImageFiles = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
    private static Object[] fonts;
    private static BitmapImage[] fontImages;
    private static int headerInfo;
    private static byte[] fontBaselines;
    private static byte[] fontHeights;
    /**
     * Next slot in the ten-buffer ring that getText fills, so a returned text is overwritten by
     * the tenth getText call after it.
     */
    private static int textBufferIndex;
    public static CompactText[] textBuffers;
    /**
     * Texts built by the compose methods; getText maps ids -3 to -12 onto indices 9 down to 0, and
     * the slot + 12 stores make slot -11 land at index 1, where getText(-11) finds it.
     */
    private static CompactText[] composedTexts = new CompactText[10];
    private static CompactText[] pairBuffer = new CompactText[2];
    private static CompactText[] tripleBuffer = new CompactText[3];
    private static CompactText appendTarget;
    /**
     * Ring of 25 editable texts handed out by nextScratch; the append methods write into whichever
     * one nextScratch returned last.
     */
    public static CompactText[] scratchBuffers;
    private static int scratchIndex;
    /**
     * Line breaks of the text prepared by prepareText; element 0 holds the line count.
     */
    private static short[] wrapLines;
    private static CompactText wrappedText;
    /**
     * Per-slot wrap results for drawCachedText, 20 slots, each rewrapped only when its text id or
     * width changes.
     */
    private static short[][] cachedLines;
    private static CompactText[] cachedTexts;
    private static short[] cachedTextIds;
    private static short[] cachedWidths;
    /**
     * Marquee state for 22 slots: the id or label shown, its pixel width, milliseconds since it
     * was set and its current scroll offset in pixels.
     */
    private static int[] slotIds = new int[22];
    private static CompactText[] slotLabels = new CompactText[22];
    private static int[] slotWidths = new int[22];
    private static int[] slotTimers = new int[22];
    private static int[] slotOffsets = new int[22];
    /**
     * More-games screen built by initMoreGames and driven by state 2 of dispatchState; null until
     * then and after releaseMoreGames.
     */
    private static FrameBuffer menu = null;
    private static Object[] moreGamesFonts = new Object[5];
    /**
     * True when the next initMoreGames call must build the menu; releaseMoreGames sets it back.
     */
    private static boolean moreGamesInit = true;
    private static boolean moreGamesReady = false;
    private static boolean unusedFlag = false;
    public static boolean unlockedFinal;
    public static boolean gameWon;
    /**
     * Destination object of the result screen; when it is null the destination lookups use kind 8.
     */
    public static GameObject resultTarget;
    /**
     * Modes 0, 1 and 2 finish straight away; 3 is a paid trip, and startResult turns mode 4 into 3
     * with bonus and free set.
     */
    public static int resultMode;
    public static boolean resultShown;
    /**
     * Result step: 0 idle, 1 finished, 3 set by the left soft key, 4 payment dialog, 5 outcome
     * dialog.
     */
    public static int resultStep;
    private static int resultCity;
    /**
     * Set once an outcome is rolled; updateResult then counts timeLeft down and enters step 5 when
     * it goes negative.
     */
    private static boolean timerActive;
    private static int timeLeft;
    private static boolean pauseMenuRequested;
    /**
     * Draw from randomInRange(0, 65536) that rollOutcome splits into three bands.
     */
    private static int randomRoll;
    public static boolean roundStarted;
    /**
     * Price of the current trip; prepareText also writes it into texts 733 and 734.
     */
    public static int entryCost;
    private static boolean isBonus;
    private static boolean isFree;
    private static int paymentBodyId;
    private static int paymentTitleId;
    private static int outcomeBodyId;
    private static int outcomeTitleId;
    public static final short[] resourceOrder;
    public static final short[] preloadIds;
    public static final String[] assetFiles;
    public static final short[] textIdTable;
    public static final short[] frameIdTable;
    public static final short[] actionIdTable;
    public static final short[] objectIdTable;
    /**
     * 48-bit state of nextRandom.
     */
    private static long randomState;
    /**
     * When true, the next updateStates call leaves currentState and enters nextStateId instead of
     * updating; it starts true so the first frame enters a state.
     */
    private static boolean statePending;
    public static int prevState;
    /**
     * Active state: 0 game screen, 1 main menu, 2 more-games menu, 3 StateController; -1 shuts the
     * app down, and the start value -2 is ignored by dispatchState.
     */
    public static int currentState;
    public static int nextStateId;
    /**
     * Argument given to the enter step of the next state.
     */
    private static int stateParam;
    public static boolean appPaused;
    public static boolean showIntro = true;
    /**
     * Time at the end of the last waitForFrame, from GameCanvas.elapsedMillis.
     */
    private static long lastFrameTime;
    private static long frameTime;
    public static boolean vibrationEnabled;
    public static Canvas canvas;
    /**
     * Single input stream shared by all resource reads, whether index file, bank file or loose
     * file; resourceBank and resourcePosition describe where it stands.
     */
    private static DataInputStream resourceStream;
    /**
     * Size of the resource last found by seekResource; loadByKey allocates exactly this many
     * bytes.
     */
    private static int resourceSize;
    /**
     * Byte offset of resourceStream within the current bank, kept in step by every read and skip
     * so seekResource can skip forward instead of reopening.
     */
    private static int resourcePosition;
    /**
     * Number of the bank file resourceStream is reading, or -1 when the stream holds something
     * else.
     */
    private static int resourceBank;
    /**
     * Parallel arrays from the index: CRC-16 name key, flag byte, byte offset, bank number and
     * size for each packed resource.
     */
    private static short[] resourceKeys;
    private static byte[] resourceFlags;
    private static int[] resourceOffsets;
    private static byte[] resourceBanks;
    private static int[] resourceSizes;
    private static int resourceCount;
    /**
     * Generator for the MSB-first CRC-16 table built in openResourceIndex.
     */
    private static int crcPolynomial;
    /**
     * Allocated here but filled only by openResourceIndex, so hashName produces index keys only
     * after that call.
     */
    private static int[] crc16Table;
    /**
     * Key bits: keysLatched collects presses from key events, keysReleased collects releases, and
     * pollKeys turns them into keysHeld for this frame and keysPrevious for the last.
     */
    private static int keysHeld;
    private static int keysPrevious;
    public static int keysLatched;
    private static int keysReleased;
    /**
     * Each row lists key codes that share one bit; keyBit returns 1 shifted left by the row index,
     * so the 13 rows give bits 0 to 12.
     */
    private static int[][] keyGroups;
    /**
     * Painter restored by setRenderTarget(null); graphics is where the wrapper methods draw.
     */
    public static Painter defaultGraphics;
    public static Painter graphics;

    static {
        int[] easing = {49152, 55705, 55705, 55705, 55705};
        randomRoll = 0;
        resourceOrder = new short[]{39, 40, 17, 3, 41, 70, 66, 71, 58, 59, 43, 45, 42, 44, 65, 68, 35, 36, 37, 34, 63,
                60, 61, 38, 62, 64, 55, 57, 56, 51, 52, 53, 54, 69, 46, 50, 49, 48, 47, 2, 4};
        preloadIds = new short[]{31, 32, 132, 133, 135, 138};
        assetFiles = new String[]{"airport.png", "effects_ui.png", "furniture_simsville.png",
                "hud_icons_action_queue.png", "hud_icons_small.png", "inventory_misc_icons.png", "macromap_sims.png",
                "objects_beijing.png", "objects_cairo.png", "objects_paris.png", "objects_sanfran.png",
                "objects_tourists.png", "object_doors.png", "sims_f_1_1_cas.png", "sims_f_1_1_nw.png",
                "sims_f_1_1_portrait.png", "sims_f_1_1_sw.png", "sims_f_hair01.png", "sims_f_hair02.png",
                "sims_f_hair03.png", "sims_f_hair04.png", "sims_m_1_1_cas.png", "sims_m_1_1_nw.png",
                "sims_m_1_1_portrait.png", "sims_m_1_1_sw.png", "sims_m_hair01.png", "sims_m_hair02.png",
                "sims_m_hair03.png", "sims_m_hair04.png", "splash_ea.png", "splash_sims3.png", "tileset_beijing.png",
                "tileset_cairo.png", "tileset_macromap.png", "tileset_paris.png", "tileset_sanfran.png",
                "tileset_streetside.png", "tileset_wall_styles.png", "title_sims3.png", "ui_cas.png",
                "ui_elements.png", "animdata.bin", "color.bin", "image.bin", "map_beijing.bin", "map_cairo.bin",
                "map_macromap.bin", "map_paris.bin", "map_sanfran.bin", "map_streetside.bin", "simscolors.bin",
                "simsdata.bin", "simshouses.bin", "simsui.bin", "simsworld.bin"};
        textIdTable = new short[]{597, 466, 77, 592, 461, 593, 462, 594, 463, 595, 464, 596, 465, 386, 387, 388, 389,
                390, 391, 392, 393, 394, 395, 61, -1, 524, 2, 0, 525, 526, 527, 528, 523, 652, 653, 529, 62, 531, 5, 4,
                532, 533, 534, 535, 530, 650, 651, 536, 60, 538, 539, 540, 541, 542, 537, 654, 655, 543, 63, 545, 1,
                546, 547, 548, 549, 544, 656, 657, 550, 64, 552, 3, 553, 554, 555, 556, 551, 658, 659, 557, 334, 335,
                336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 455,
                239, 246, 456, 241, 248, 457, 236, 243, 458, 240, 247, 459, 242, 249, 460, 238, 245, 357, 356, 358, 359,
                372, 44, 373, 374, 375, 376, 377, 360, 42, 361, 362, 363, 364, 365, 366, 43, 367, 368, 369, 371, 370,
                379, 378, 381, 380, 382, 383, 384, 385, 417, 420, 421, 418, 419, 422, 423, 424, 427, 428, 425, 426, 429,
                430, 431, 434, 435, 432, 433, 436, 437, 438, 441, 442, 439, 440, 443, 444, 445, 448, 449, 446, 447, 450,
                451, 766, 767, 765, 768, 773, 772, 774, 775, 771, 776, 770, 769, 778, 779, 782, 781, 780, 784, 785, 786,
                787, 857, 858, 859, 860, 861, 862, 788, 789, 790, 791, 807, 806, 802, 803, 800, 801, 799, 798, 797, 796,
                794, 793, 792, 4, 0, 197, -2, 40, 41, 2, 3, 51, 52, -3, 12, -4, 28, 46, 47, 54, 256, 186, 5, 257, 258,
                6, 302, 303, 270, 271, 262, 188, 304, 268, 280, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 264,
                189, 265, 266, 298, 267, 192, 273, 299, 300, 301, 274, 275, 296, 191, 297, 272, 263, 190, 293, 11, 295,
                294, 26, 269, 193, 276, 277, 278, 279, 281, 282, 259, 187, 260, 261, 305, 306, 307, 198, 247, 200, 201,
                725, 726, 814, 816, 203, 212, 213, 214, 215, 216, 217, 218, 220, 223, 32, 224, 225, 226, 227, 228, 31,
                229, 231, 249, 232, 237, 42, 238, 239, 240, 43, 241, 715, 763, 764, 250, 251, 252, 253, 850, 851, 852,
                853, 854, 855, 246, 248, 749, 819, 0, 396, 397, 398, 399, 400, 401, 402, 403, 404, 3, 405, 406, 1, 407,
                408, 2, 409, 410, 411, 412, 413, 414, 415, 416, 320, 0, 321, 322, 323, 1, 2, 3, 324, 325, 327, 328, 329,
                330, 331, 332};
        frameIdTable = new short[]{34, 0, 2, 2, 3, 1, 19, 31, 28, 18, 27, 4, 22, 25, 26, 30, 29, 20, 3, 21, 32, 1, 2, 3,
                2, 0, 0, 1, 35, 36, 37, 5, 10, 8, 11, 15, 13, 12, 14, 16, 17, 24, 9, 38};
        actionIdTable = new short[]{40, 4, 39, 29, 30, 38, 21, 13, 1, 5, 11, 2, 0, 12, 16, 14, 17, 18, 19, 20, 24, 22,
                25, 26, 27, 28, 6, 7, 8, 9, 10, 3, 14, 0, 10, 13, -13, 4, 4, 40, 2, 3, -14, -15, 105, 522, 7, 1, 507,
                -20, 516, -21, 518, -22, 501, 502, -16, 504, -17, 505, -18, 506, -19, 9, 103, 5, 452, -5, 3, 453, 454,
                102, 472, 8, 473, 77, 2, 106, 5, 168, 6, 100, 7, -10, 104, 4, 101, 3, 0, 1, 2, 3, 4, 0, 598, 1, 9, 564,
                565, 568, 569, 567, 230, 10, 469, 468};
        objectIdTable = new short[]{77, 4, -1, 3, 118, 250, 110, 77, 38, 109, 0, 110, 717, 75, 80, 81, 718, 719, 130,
                716, 720, 721, 21, 87, 724, 18, 86, 722, 12, 93, 2, 723, 11, 108, 92, 90, 128, 748, 116, 117, 116, 16,
                117, 8, 89, 91, 4, 118, 10, 109, 119, 120, 111, 112, 113, 114, 121, 122, 123, 13, 125, 15, 103, 104,
                105, 126, 17, 85, 127, 1, 94, 115, 128, 20, 129, 8, 131, 22, 95, 96, 99, 100, 97, 98, 64, 64, 129, 119,
                728, 30, 815, 83, 25, 820, 121, 120, 848, 125, 33, 124, 9, 34, 711, 712, 122, 227, 714, 2, 115, 131,
                809, 140, 863, 82, 846, 126, 810, 127, 849, 124, 127, 818, 847, 123, 128, 817, 131, 23, 24, 137, 128,
                106, 107, 135, 136, 138, 139, 179, 180, 181, 182, 183, 184, 185, 186, 153, 61, 158, 151, 157, 150, 156,
                149, 154, 152, 148, 155, 159, 160, 161, 162, 163, 164, 165, 166, 147, 146, 143, 145, 144, 167, 62, 169,
                63, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 163, 16548, 16547,
                164, 177, 16562, 16561, 178, 169, 16554, 16553, 170, 166, 16552, 16550, 168, 172, 16558, 16556, 174,
                173, 16557, 16559, 175, 171, 16555, 176, 16560, 146, 16531, 16530, 147, 160, 16545, 16544, 161, 152,
                16537, 16536, 153, 148, 16534, 16532, 150, 149, 16535, 16533, 151, 156, 16542, 16540, 158, 157, 16541,
                16543, 159, 154, 16538, 70, 71, 69, 72, 74, 75, 73, 76, 66, 67, 65, 68, 16467, 83, 16466, 82, 16472,
                88, 16471, 87, 16473, 89, 16474, 90, 91, 16477, 16475, 93, 92, 16476, 16478, 94, 16484, 100, 16485,
                101, 16488, 104, 16486, 102, 16487, 103, 16490, 106, 16489, 105, 16491, 107, 16493, 109, 16492, 108,
                16495, 111, 16494, 110, 16497, 113, 16496, 112, 16500, 116, 118, 16502, 117, 16501, 16480, 96, 16481,
                97, 16483, 99, 16479, 95, 16482, 98, 16469, 85, 16464, 80, 16468, 84, 16470, 86, 16465, 81, 141, 142,
                143, 144, 129, 130, 36, 35, 125, 126, 26, 27, 28, 29, 119, 120, 121, 122, 123, 124};
        statePending = true;
        currentState = -2;
        vibrationEnabled = true;
        resourceStream = null;
        resourcePosition = -1;
        resourceBank = -1;
        crcPolynomial = 4129;
        crc16Table = new int[256];
        keysHeld = 0;
        keysPrevious = 0;
        keysLatched = 0;
        keysReleased = 0;
        keyGroups = new int[][]{{4096, 16}, {128}, {524288}, {2048, 4}, {8192, 8}, {512, 1}, {32768, 2}, {256},
                {1024}, {16384}, {65536}, {32}, {64}};
    }

    private static void fill(CompactText[] array, CompactText value) {
        int length = array.length;
        while (--length >= 0) {
            array[length] = null;
        }
    }

    public static final void fill(GameObject[] array, GameObject value) {
        int length = array.length;
        while (--length >= 0) {
            array[length] = null;
        }
    }

    public static final void fill(byte[] array, int value) {
        int length = array.length;
        while (--length >= 0) {
            array[length] = (byte) value;
        }
    }

    public static final void fill(short[] array, int value) {
        int length = array.length;
        while (--length >= 0) {
            array[length] = -1;
        }
    }

    public static final void fill(int[] array, int value) {
        int length = array.length;
        while (--length >= 0) {
            array[length] = value;
        }
    }

    public static final int indexOf(int value, int[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOf(int value, short[] array) {
        return indexOf(value, array, 0);
    }

    public static final int indexOf(int value, byte[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips null slots and compares the rest with equals rather than identity.
     */
    public static final int indexOf(GameObject object, GameObject[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i] != null && array[i].equals(object)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search from start; a start at or past the end returns -1.
     */
    public static final int indexOf(int value, short[] array, int start) {
        int length = array.length;
        for (; start < length; start++) {
            if (array[start] == value) {
                return start;
            }
        }
        return -1;
    }

    public static final int findWrapped(int value, short[] array, int start) {
        int length = array.length;
        for (int i = start; i < length + start; i++) {
            int index = i % array.length;
            if (array[index] == 2) {
                return index;
            }
        }
        return -1;
    }

    public static final int findFlag(int flag, short[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if ((array[i] & 2) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the n-th non-zero byte counting from 0, e.g. n = 1 in {0, 5, 0, 7}
     * gives 3; found only grows on non-zero entries because && stops before found++ otherwise.
     */
    public static final int findNthNonZero(int n, byte[] array, int unused) {
        int found = 0;
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i] != 0 && found++ == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same counting as findNthNonZero, but an entry counts when it shares a bit with mask.
     */
    public static final int findNthMasked(int n, short[] array, int mask) {
        int found = 0;
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if ((array[i] & mask) != 0 && found++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int findNthMasked(int n, int[] array, int mask) {
        int found = 0;
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if ((array[i] & mask) != 0 && found++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int count(int value, byte[] array) {
        int count = 0;
        for (byte item : array) {
            if (item == value) {
                count++;
            }
        }
        return count;
    }

    public static final int countMasked(int mask, int[] array) {
        int count = 0;
        for (int item : array) {
            if ((item & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    public static final int countMasked(int mask, short[] array) {
        int count = 0;
        for (short item : array) {
            if ((item & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    public static byte[][] same(byte[][] array) {
        return array;
    }

    public static short[][] same(short[][] array) {
        return array;
    }

    public static int[][] same(int[][] array) {
        return array;
    }

    public static byte[][][] same(byte[][][] array) {
        return array;
    }

    /**
     * Clears only the direction flags that readKeys sets; the key bit state is untouched.
     */
    public static void clearKeys() {
        keyLeft = false;
        keyRight = false;
        keyDown = false;
        keyUp = false;
    }

    /**
     * Samples held directions from key bits; each mask joins several keyGroups bits, e.g. 648 =
     * 8|128|512 covers groups 3, 7 and 9. Groups 7 to 10 each appear in two masks (group 7 in left
     * and up), so one such key sets two directions at once.
     */
    public static void readKeys() {
        keyLeft = isKeyDown(648);
        keyRight = isKeyDown(1296);
        keyUp = isKeyDown(416);
        keyDown = isKeyDown(1600);
        // Any held direction cancels the pending hint.
        if ((!isKeyDown(648) && !isKeyDown(1296) && !isKeyDown(416) && !isKeyDown(1600) ? 0 : 1) != 0) {
            GameScreen.cancelHint();
        }
    }

    /**
     * Acts on a fire press: a cursor resting on a selection opens the self menu for the player sim
     * or the object menu otherwise; failing that, in mode 5 at rest it converts the cursor to tile
     * coordinates and requests action 76 when that tile is walkable.
     */
    public static void handleCursorAction() {
        GameScreen.cancelHint();
        if (selected != null && atTarget) {
            if (selected.equals(GameScreen.playerSim)) {
                GameScreen.openSelfMenu();
                return;
            }
            GameScreen.openObjectMenu(selected);
            return;
        }
        if (GameScreen.mode == 5 && atTarget) {
            int tileX = GameProgress.routeState.toIsoX(posX, posY);
            int tileY = GameProgress.routeState.toIsoY(posX, posY);
            if (GameProgress.routeState.isWalkable(tileX, tileY)) {
                GameScreen.performAction(76, null, tileX, tileY);
            }
        }
    }

    /**
     * Draws the cursor, or the placement preview in placement mode, plus a hover label box above
     * and left of it; nothing is drawn during the travelling stage of a transition.
     */
    public static void drawCursor() {
        if (transitionState == 1) {
            return;
        }
        screenX = posX;
        screenY = posY;
        // In placement mode the preview sits on the target object rather than on the gliding
        // cursor.
        if (GameScreen.placementMode && selected != null) {
            screenX = targetX;
            screenY = targetY;
        }
        screenX = (screenX >> 16) + GameProgress.routeState.getCenterX();
        screenY = (screenY >> 16) + GameProgress.routeState.getCenterY();
        if (GameScreen.placementMode) {
            GameScreen.drawPlacement(screenX, screenY);
            return;
        }
        AnimData.drawAnimState(cursorAnim, screenX, screenY);
        int labelId;
        // The label needs the cursor at rest on a selection, under 1000 ms of idle time, and a
        // label id other than 4.
        if (atTarget && selected != null && idleTime < 1000 && (labelId = selected.getCursorLabel()) != 4) {
            int labelWidth = textWidth(labelId, 0);
            int lineHeight = fontHeights[0] - 2;
            // The box is the text width plus 3 px each side and the line height plus 2 px each
            // side; e.g. a 40 px label with a 12 px font gives a 46 by 14 box placed 5 px up and
            // left of the cursor, pushed right to x 0 if it would leave the screen.
            int boxWidth = labelWidth + 3 + 3;
            int boxHeight = lineHeight + 2 + 2;
            int boxX = Math.max(0, screenX - 5 - boxWidth);
            int boxY = screenY - 5 - boxHeight;
            AnimData.setPaletteColor(77);
            drawRect(boxX, boxY, boxWidth, boxHeight);
            AnimData.setPaletteColor(76);
            // The fill starts one pixel inside the outline so the colour 77 outline stays visible
            // as a border.
            fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
            // Anchor 17 centres the text horizontally on the label's middle, top-aligned 2 px
            // inside the box.
            drawString(labelId, 0, boxX + 3 + (labelWidth >> 1), boxY + 2, 17);
        }
    }

    /**
     * Moves the cursor by dt milliseconds per frame: arrow presses first try to snap onto an
     * object, then the cursor either glides toward its target or moves freely. Nothing happens
     * while GameScreen is busy, and while paused only the cooldown and cursor animation advance.
     */
    public static void updateCursor(int dt) {
        if (GameScreen.isBusy()) {
            return;
        }
        if (!GameScreen.paused) {
            if (!autoScroll) {
                // Unit steps in 16.16 with y growing downward, used only to get the pressed angle.
                int dirX = (keyRight ? 65536 : 0) + (keyLeft ? -65536 : 0);
                int dirY = (keyDown ? 65536 : 0) + (keyUp ? -65536 : 0);
                if (dirX != 0 || dirY != 0) {
                    // Jump to the nearest object lying roughly in the pressed direction
                    int direction = atan2(dirY, dirX);
                    // Candidates must lie within one view width and one view height of the cursor
                    // on each axis.
                    int rangeX = GameScreen.viewWidth << 16;
                    int rangeY = GameScreen.viewHeight << 16;
                    GameObject nearest = null;
                    // Offsets below are shifted right 8 bits, so 5632 stands for 22 px; only
                    // objects nearer than that can be chosen.
                    long bestDistance = 5632 * 5632;
                    int cursorX = posX;
                    int cursorY = posY;
                    int wrappedDirection = wrapAngle(direction);
                    GameObject[] objects;
                    int count = (objects = GameScreen.getObjects()).length;
                    for (int i = 0; i < count; i++) {
                        GameObject object;
                        (object = objects[i]).computeScreenPos(GameScreen.tempPosition);
                        int objectX = GameScreen.tempPosition[0];
                        int objectY = GameScreen.tempPosition[1];
                        // The current selection is skipped, so a press moves on to a different
                        // object.
                        if ((object == null || !object.equals(selected)) && object.hasFlag(targetFlag)) {
                            int distX = Math.abs(cursorX - objectX);
                            int distY = Math.abs(cursorY - objectY);
                            // The object's bearing must be within 51472, a quarter of the 205887
                            // pi that wrapAngle uses, of the pressed direction, giving a 90 degree
                            // cone; the zero-distance test excludes an object exactly under the
                            // cursor.
                            if (distX <= rangeX && distY <= rangeY && (distX != 0 || distY != 0)
                                    && Math.abs(wrapAngle(wrappedDirection
                                            - atan2(objectY - cursorY, objectX - cursorX))) < 51472) {
                                // Shifting by 8 before squaring keeps the products small and sets
                                // the unit that bestDistance is measured in.
                                long offsetX = cursorX - objectX >> 8;
                                long offsetY = cursorY - objectY >> 8;
                                long distance;
                                if ((distance = offsetX * offsetX + offsetY * offsetY) < bestDistance) {
                                    nearest = object;
                                    bestDistance = distance;
                                }
                            }
                        }
                    }
                    if (nearest != null) {
                        setSelected(nearest);
                        // A snap blocks free movement for 200 ms; the free-movement branch below
                        // runs only when cooldown is zero or less.
                        cooldown = 200;
                    }
                }
            }
            // While gliding, the target follows a moving selection each frame.
            if (autoScroll) {
                if (selected != null) {
                    selected.computeScreenPos(GameScreen.tempPosition);
                    targetX = GameScreen.tempPosition[0];
                    targetY = GameScreen.tempPosition[1];
                }
                // Glide speed is 9830/65536 px per ms, about 150 px per second; at dt = 40 the
                // step is 393200, about 6 px.
                int step = dt * 9830;
                // Deltas are scaled down by 256 so hypot's squares stay in range; mul(delta,
                // div(step, distance)) then cancels the scale, since both delta and distance carry
                // it and step does not.
                int deltaX = targetX - posX >> 8;
                int deltaY = targetY - posY >> 8;
                int distance = hypot(deltaX, deltaY);
                // Lands exactly on the target when it is within one step, which avoids overshoot
                // and a zero divisor.
                if (step >= distance << 8) {
                    posX = targetX;
                    posY = targetY;
                } else {
                    int ratio = div(step, distance);
                    posX += mul(deltaX, ratio);
                    posY += mul(deltaY, ratio);
                }
                atTarget = posX == targetX && posY == targetY;
                // Gliding stops on arrival, handing control back to the keys.
                autoScroll = autoScroll && !atTarget;
            } else if (cooldown <= 0) {
                // Free movement is 6553/65536 px per ms, about 100 px per second on each pressed
                // axis, so diagonals add both axes.
                int moveX = dt * ((keyRight ? 6553 : 0) + (keyLeft ? -6553 : 0));
                int moveY = dt * ((keyDown ? 6553 : 0) + (keyUp ? -6553 : 0));
                posX += moveX;
                posY += moveY;
                // With no key held, the cursor re-locks onto a selection it rests on and follows
                // it if it moves.
                if (moveX == 0 && moveY == 0) {
                    if (selected != null && atTarget) {
                        selected.computeScreenPos(GameScreen.tempPosition);
                        targetX = GameScreen.tempPosition[0];
                        targetY = GameScreen.tempPosition[1];
                        posX = GameScreen.tempPosition[0];
                        posY = GameScreen.tempPosition[1];
                    }
                } else {
                    // Moving by hand drops the selection and clamps to the map: 983040 is a 15 px
                    // margin, and the right and bottom limits are cellWidth × 8 and cellHeight × 4
                    // pixels less that margin, e.g. 40 cells wide gives 305 px.
                    selected = null;
                    cooldown = 0;
                    TileLayer map;
                    int maxX = ((map = GameProgress.routeState.getMainLayer()).cellWidth << 3 << 16) - 983040;
                    int maxY = (map.cellHeight << 2 << 16) - 983040;
                    posX = clamp(posX, 983040, maxX);
                    posY = clamp(posY, 983040, maxY);
                    targetX = posX;
                    targetY = posY;
                    atTarget = true;
                    idleTime = 0;
                }
            }
            // idleTime counts time at rest; any frame spent gliding resets it.
            if (atTarget) {
                idleTime += dt;
            } else {
                idleTime = 0;
            }
        }
        if (selected != null && cooldown > 0) {
            cooldown -= dt;
        }
        // Animation 195 while resting on a selection or while an action is pending, 194 otherwise.
        int animation = atTarget && selected != null || GameScreen.actionPending ? 195 : 194;
        cursorAnim.setAnimation(animation, 4);
        cursorAnim.advance(dt);
    }

    /**
     * Locks the cursor onto an object and starts gliding to its screen position, or with null
     * frees the cursor where it stands; idleTime restarts only when an object is given.
     */
    public static void setSelected(GameObject object) {
        selected = object;
        if (object != null) {
            object.computeScreenPos(GameScreen.tempPosition);
            targetX = GameScreen.tempPosition[0];
            targetY = GameScreen.tempPosition[1];
            autoScroll = true;
            idleTime = 0;
            return;
        }
        targetX = posX;
        targetY = posY;
        autoScroll = false;
    }

    /**
     * Restores snap flag 1 and drops a selection that does not carry it.
     */
    public static void resetTargetFlag() {
        targetFlag = 1;
        if (selected == null || !selected.hasFlag(1)) {
            setSelected(null);
        }
    }

    /**
     * True for stages 2, 3 and 4 and any value other than 0, 1 and 5, so it covers the full-screen
     * panel but not travel or the end.
     */
    public static boolean isTransitionActive() {
        if (transitionState != 0 && transitionState != 1 && transitionState != 5) {
            return true;
        }
        return false;
    }

    /**
     * Starts a transition: pauses the score clock, vibrates for 945 ms, switches GameScreen to
     * mode 19 and enters stage 1, then picks panel texts and an Engine flag by type. textId is the
     * top text for type 0 and the bottom text for types 4 to 6; mapId picks the subtitle.
     */
    public static void startTransition(int type, int textId, int mapId) {
        GameProgress.scoreTable.pauseClock();
        vibrate(945);
        transitionType = type;
        GameScreen.setMode(19);
        // Stage 1 stores the current selection and locks the cursor onto the player; stage 5 hands
        // the stored selection back.
        setTransitionState(1);
        int flags = 0;
        int topText = -1;
        int bottomText = -1;
        switch (type) {
            case 0:
                topText = textId;
                // Each type raises one flag bit through Engine.showFlags; types 5 and 6 share
                // 8388608, and type 8 raises none.
                flags = 262144;
                break;
            case 1:
                topText = 635;
                flags = 524288;
                break;
            case 2:
                topText = 634;
                flags = 1048576;
                break;
            case 3:
                topText = 636;
                flags = 2097152;
                break;
            case 4:
                topText = 637;
                bottomText = textId;
                flags = 4194304;
                break;
            case 5:
                topText = 639;
                bottomText = textId;
                flags = 8388608;
                break;
            case 6:
                topText = 641;
                bottomText = textId;
                flags = 8388608;
                break;
            case 7:
                // Type 7 shows the current city's location text at the top and text 643 below.
                topText = GameProgress.scoreTable.getLocationText(GameProgress.scoreTable.getCurrentCity());
                bottomText = 643;
                flags = 16777216;
                break;
            // Type 8 is the four-page summary: it builds the scroll icons, measures the layout,
            // formats the statistics as text once, and adds 2000 through addMoney(2000, false).
            case 8:
                {
                    if (scrollUpIcon == null) {
                        (scrollUpIcon = new AnimState()).setAnimation(52, 4);
                    }
                    if (scrollDownIcon == null) {
                        (scrollDownIcon = new AnimState()).setAnimation(51, 4);
                    }
                    AnimData.findBox(layoutBox, 53, 0, 0);
                    // Adds the right and bottom edges after the box's x, y, width and height.
                    layoutBox[4] = layoutBox[0] + layoutBox[2];
                    layoutBox[5] = layoutBox[1] + layoutBox[3];
                    Toolkit.setFont(fonts[0]);
                    int titleHeight = Toolkit.getLineHeight();
                    Toolkit.setFont(fonts[0]);
                    int lineHeight = Toolkit.getLineHeight();
                    headerHeight = AnimData.getFrameHeight(52, 0);
                    footerHeight = AnimData.getFrameHeight(51, 0);
                    // Lines that fit below the title, header art and footer art; e.g. a 160 px box
                    // with a 14 px title, 12 px header, 12 px footer and 14 px lines gives (160 −
                    // 38) / 14 = 8.
                    visibleLineCount = (layoutBox[3] - titleHeight - headerHeight - footerHeight) / lineHeight;
                    stage = 0;
                    firstVisibleLine = 1;
                    (summaryValues = new CompactText[3])[0] = numberText(GameProgress.scoreTable.totalDays);
                    summaryValues[1] = numberText(GameProgress.scoreTable.getFriendCount());
                    summaryValues[2] = numberText(GameProgress.scoreTable.getCitiesVisited());
                    (activityValues = new CompactText[7])[0] = numberText(GameProgress.scoreTable.gamesPlayed);
                    activityValues[1] = numberText(GameProgress.scoreTable.gamesWon);
                    // Games lost is derived as played minus won.
                    activityValues[2] = numberText(GameProgress.scoreTable.gamesPlayed - GameProgress.scoreTable.gamesWon);
                    activityValues[3] = numberText(GameProgress.scoreTable.itemsCollected);
                    activityValues[4] = numberText(GameProgress.scoreTable.photosTaken);
                    activityValues[5] = numberText(GameProgress.scoreTable.moneyEarned);
                    activityValues[6] = numberText(GameProgress.scoreTable.objectsUsed);
                    skillValues = new CompactText[4];
                    int[] skills = GameProgress.scoreTable.getSkillLevels();
                    for (int i = 0; i < skillValues.length; i++) {
                        skillValues[i] = numberText(skills[i]);
                    }
                    GameProgress.scoreTable.addMoney(2000, false);
                    break;
                }
            default:
                break;
        }
        // flags stays 0 for type 8 and for any unknown type.
        Engine.showFlags(flags);
        (fxLayer = new AnimState()).setAnimation(214, 4);
        topTextId = topText;
        bottomTextId = bottomText;
        mapIndex = mapId;
    }

    /**
     * Enters a stage and restarts GameScreen.timer, which stages 2 and 4 use as their delay clock;
     * the HUD is refreshed after every change.
     */
    private static void setTransitionState(int newState) {
        transitionState = newState;
        GameScreen.timer = 0;
        switch (newState) {
            case 1:
                savedTarget = selected;
                setSelected(GameScreen.getPlayer());
                break;
            case 5:
                // Stage 5 restores the saved selection and clears every transition flag: 33292288
                // is the sum of the seven values startTransition uses, 262144 through 16777216.
                setSelected(savedTarget);
                savedTarget = null;
                Engine.updateFlags(33292288, -1);
                switch (transitionType) {
                    // Type 0 changes scene instead of returning to mode 5.
                    case 0:
                        GameScreen.changeScene(1);
                        break;
                    case 3:
                        // With a tutorial pending, type 3 shows it and sends the sequence back to
                        // stage 2 so the panel runs again; the cleanup below still runs after that
                        // call.
                        if (GameProgress.scoreTable.hasPendingTutorial()) {
                            GameScreen.showTutorial(648);
                            setTransitionState(2);
                            break;
                        }
                        GameScreen.setMode(5);
                        break;
                    default:
                        GameScreen.setMode(5);
                        break;
                }
                // Drops everything the panel and summary pages allocated; a later type 8 start
                // rebuilds it.
                fxLayer = null;
                scrollUpIcon = null;
                scrollDownIcon = null;
                summaryValues = null;
                activityValues = null;
                skillValues = null;
                canScrollUp = false;
                canScrollDown = false;
                firstVisibleLine = 1;
                pageTitle = null;
                pageText = null;
                pageLines = null;
                break;
            default:
                break;
        }
        GameScreen.refreshHud();
    }

    /**
     * Advances the animations and the stage machine: stage 1 runs until GameScreen reports
     * arrival, stage 2 lasts 500 ms, stage 3 waits for input, stage 4 lasts 1000 ms; other stages
     * only advance the animations.
     */
    public static void updateTransition(int dt) {
        elapsed += dt;
        if (fxLayer != null) {
            fxLayer.advance(dt);
        }
        if (scrollUpIcon != null) {
            scrollUpIcon.advance(dt);
        }
        if (scrollDownIcon != null) {
            scrollDownIcon.advance(dt);
        }
        switch (transitionState) {
            case 1:
                GameScreen.updateTravel(dt);
                if (GameScreen.arrived) {
                    setSelected(null);
                    setTransitionState(2);
                    return;
                }
                break;
            case 2:
                if (GameScreen.timer > 500) {
                    setTransitionState(3);
                    return;
                }
                break;
            case 3:
                {
                    if (transitionType == 8 && pageLines != null && pageLines[0] > visibleLineCount) {
                        if (firstVisibleLine > 1) {
                            canScrollUp = true;
                        } else {
                            canScrollUp = false;
                        }
                        if (firstVisibleLine < pageLines[0] - visibleLineCount + 1) {
                            canScrollDown = true;
                        } else {
                            canScrollDown = false;
                        }
                    }
                    GameScreen.vehicleAnim.advance(dt);
                    break;
                }
            case 4:
                if (GameScreen.timer > 1000) {
                    setTransitionState(5);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Only stage 3 takes input: key bit 1 or a touch release ends the panel, or for type 8 turns
     * to the next of four pages and ends after the last; key bits 32 and 64 scroll a long page one
     * line.
     */
    public static void handleTransitionInput() {
        switch (transitionState) {
            case 3:
                if (isKeyPressed(1) || Engine.isTouchReleased()) {
                    if (transitionType == 8) {
                        canScrollUp = false;
                        canScrollDown = false;
                        firstVisibleLine = 1;
                        pageTitle = null;
                        pageText = null;
                        pageLines = null;
                        // The page text is dropped so drawTransition rewraps the next page; stage
                        // is held at 3 once the fourth page has been passed.
                        if (++stage > 3) {
                            stage = 3;
                            setTransitionState(4);
                        }
                    } else {
                        setTransitionState(4);
                    }
                }
                if (pageLines != null && pageLines[0] > visibleLineCount) {
                    if (isKeyPressed(32)) {
                        firstVisibleLine = Math.max(1, firstVisibleLine - 1);
                    }
                    if (isKeyPressed(64)) {
                        // Keeps the last wrapped line at the bottom of the box: with 12 lines and
                        // 8 visible, firstVisibleLine stops at 5.
                        firstVisibleLine = Math.min(pageLines[0] - visibleLineCount + 1, firstVisibleLine + 1);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the world during travel, or for stages 2 to 4 the backdrop frame 50 and a panel chosen
     * by type, with type 8 laying out a summary page inside frame 53 under a clip. The HUD follows
     * in stages 1 to 4 and is skipped otherwise.
     */
    public static void drawTransition() {
        drawing: {
            switch (transitionState) {
                case 1:
                    GameScreen.drawWorld();
                    break;
                case 2:
                case 3:
                case 4:
                    {
                        AnimData.drawFrame(50, 0, 120, 142);
                        CompactText mapTitle = null;
                        // mapIndex -1 leaves the subtitle null, which drawTransitionPanel skips.
                        if (mapIndex != -1) {
                            mapTitle = getText(GameProgress.scoreTable.getNameId(mapIndex));
                        }
                        switch (transitionType) {
                            case 0:
                                drawTransitionPanel(54, Engine.getClockText(), getText(644));
                                break;
                            case 1:
                                drawTransitionPanel(58, Engine.getClockText(), mapTitle);
                                break;
                            case 2:
                                drawTransitionPanel(57, Engine.getClockText(), mapTitle);
                                break;
                            case 3:
                                drawTransitionPanel(60, Engine.getClockText(), mapTitle);
                                break;
                            case 4:
                                drawTransitionPanel(59, null, null);
                                break;
                            case 5:
                                drawTransitionPanel(55, null, null);
                                break;
                            case 6:
                                drawTransitionPanel(56, null, null);
                                break;
                            case 7:
                                drawTransitionPanel(59, null, null);
                                break;
                            case 8:
                                {
                                    AnimData.drawFrame(53, 0, 120, 142);
                                    Toolkit.setFont(fonts[0]);
                                    // Text starts one line below the top of the layout box,
                                    // measured from the frame's drawing origin at (120, 142).
                                    int textTop = 142 + layoutBox[1] + Toolkit.getLineHeight();
                                    // The clip is saved and restored so lines scrolled outside the
                                    // box are cut off without affecting later drawing.
                                    int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                                            graphics.getClipHeight()};
                                    setClip(120 + layoutBox[0], 142 + layoutBox[1], layoutBox[2], layoutBox[3]);
                                    int titleId = 0;
                                    // Each page reloads its text and, for stages 1 to 3, expands
                                    // it with the statistics formatted in startTransition.
                                    switch (stage) {
                                        case 0:
                                            titleId = 838;
                                            pageText = Toolkit.loadString(839, null);
                                            break;
                                        case 1:
                                            titleId = 840;
                                            pageText = Toolkit.loadString(841, null)
                                                    .expand(summaryValues);
                                            break;
                                        case 2:
                                            titleId = 842;
                                            pageText = Toolkit.loadString(843, null)
                                                    .expand(activityValues);
                                            break;
                                        case 3:
                                            titleId = 844;
                                            pageText = Toolkit.loadString(845, null)
                                                    .expand(skillValues);
                                            break;
                                        default:
                                            break;
                                    }
                                    pageTitle = Toolkit.loadString(titleId, null);
                                    Toolkit.setFont(fonts[0]);
                                    Toolkit.drawString(pageTitle, 120, textTop, 33);
                                    Toolkit.setFont(fonts[0]);
                                    // Rewrapped every frame into the same array, so pageLines[0]
                                    // is the current line count that updateTransition and the
                                    // input handler read.
                                    pageLines = wrapText(pageText, pageLines, layoutBox[2]);
                                    drawLines(pageText, pageLines, firstVisibleLine,
                                            Math.min(visibleLineCount, pageLines[0] - firstVisibleLine + 1), 120,
                                            textTop + headerHeight, 17);
                                    setClip(clip[0], clip[1], clip[2], clip[3]);
                                    if (canScrollUp) {
                                        scrollUpIcon.draw(120, textTop + headerHeight);
                                    }
                                    if (canScrollDown) {
                                        scrollDownIcon.draw(120, 142 + layoutBox[1] + layoutBox[3] - footerHeight);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                default:
                    break drawing;
            }
            GameScreen.drawHud();
        }
    }

    /**
     * Draws one transition panel: a filled screen, the panel frame centred at x 120, the two given
     * texts, the player pose and vehicle at the frame's attach points 0 to 3, and in stage 3 the
     * top and bottom captions.
     */
    private static void drawTransitionPanel(int frame, CompactText first, CompactText second) {
        int offsetY = 0;
        // Types 4 and 7 raise the panel by 30 px, centring it at y 120 instead of 150.
        if (transitionType == 4 || transitionType == 7) {
            offsetY -= 30;
        }
        AnimData.setPaletteColor(77);
        fillRect(0, 0, 240, 300);
        int panelY = offsetY + 150;
        AnimData.drawFrame(frame, 0, 120, panelY);
        if (first != null) {
            AnimData.findAttachPoint(GameScreen.tempPosition, frame, 0, 0);
            drawText(first, 0, 120 + GameScreen.tempPosition[0], panelY + 1 + GameScreen.tempPosition[1], 17);
        }
        if (second != null) {
            AnimData.findAttachPoint(GameScreen.tempPosition, frame, 0, 1);
            drawText(second, 0, 120 + GameScreen.tempPosition[0], panelY + 1 + GameScreen.tempPosition[1], 17);
        }
        AnimData.findAttachPoint(GameScreen.tempPosition, frame, 0, 2);
        AnimState pose = GameScreen.playerSim.getAnim(0);
        GameScreen.playerSim.drawFrameAt(pose.animId, pose.frame, 120 + GameScreen.tempPosition[0],
                panelY + GameScreen.tempPosition[1]);
        AnimData.findAttachPoint(GameScreen.tempPosition, frame, 0, 3);
        GameScreen.vehicleAnim.draw(120 + GameScreen.tempPosition[0], panelY + GameScreen.tempPosition[1]);
        if (transitionState == 3) {
            if (topTextId != -1) {
                // The top caption sits halfway between the screen top and the top of the panel
                // frame: with panelY 150 and a 100 px frame it is at (150 − 50) / 2 = 50.
                int textY = panelY - (AnimData.getFrameHeight(frame, 0) >> 1) >> 1;
                if (transitionType != 0) {
                    offsetY = 0;
                }
                // Types 3 and 6 get the animated wave caption; the others use the wrapped, cached
                // text in cache slot 0.
                if (transitionType != 3 && transitionType != 6) {
                    drawCachedText(0, topTextId, 0, MenuRenderer.menuWidth, 120, textY + offsetY, 3);
                } else {
                    // Letters passing through a moving window are lifted along a cosine curve
                    if (slotIds[0] != topTextId) {
                        // Scroll slot 0 times the wave; setting its timer to 1500 skips the hold
                        // so the offset starts growing at once.
                        setScrollSlot(0, 0, Toolkit.loadString(topTextId, null));
                        slotIds[0] = topTextId;
                        slotTimers[0] = 1500;
                    }
                    CompactText title;
                    int titleWidth = textWidth(title = slotLabels[0], 0);
                    int startX = 120 - (titleWidth >> 1);
                    CompactText glyph;
                    (glyph = nextScratch()).setLength(1);
                    int length = title.length();
                    int wavePos;
                    // The wave position moves at twice slot 0's scroll offset and restarts from
                    // the left once it passes the title width plus 20 px.
                    if ((wavePos = slotOffsets[0] << 1) > titleWidth + 20) {
                        slotTimers[0] = 1500;
                        slotOffsets[0] = 0;
                        wavePos = 0;
                    }
                    int waveStart;
                    // The lifting window is 20 px wide and trails wavePos by 10 to 30 px.
                    int waveEnd = (waveStart = wavePos - 10 - 20) + 20;
                    int charX = 0;
                    for (int i = 0; i < length; i++) {
                        glyph.setChar(0, title.charAt(i));
                        if (charX >= waveStart && charX <= waveEnd) {
                            int angle;
                            int reduced;
                            // Maps the letter's place in the window to an angle from -pi to pi,
                            // then turns its size into quarter turns (20861 is 65536 / pi, so the
                            // doubled product is 2|angle| / pi) and keeps two bits as the
                            // quadrant.
                            int quadrant = (reduced = mul(((angle = mul(411775,
                                    div(charX - waveStart << 16, 1310720)) - 205887) >= 0 ? 1 : -1) * angle << 1,
                                    20861) & 0x3ffff) >> 16 & 3;
                            int fraction = reduced & 0xffff;
                            int sign = 1;
                            // Odd quadrants mirror the fraction and quadrants 1 and 2 end up
                            // negative, so the cosine below is only ever evaluated between 0 and
                            // pi/2.
                            if ((quadrant & 1) != 0) {
                                sign = -1;
                                fraction = 65536 - fraction;
                            }
                            if ((quadrant & 2) != 0) {
                                sign = -sign;
                            }
                            // Taylor series for cos of fraction × pi/2 at four times scale (one is
                            // 1 << 18); 5461, 2185 and 1170 divide by 12, 30 and 56, building
                            // x^4/24, x^6/720 and x^8/40320 after the final shift by 2.
                            int half = mul(fraction, 205887) >> 1;
                            int one = 1 << 18;
                            int squared;
                            int doubled = (squared = mul(half, half)) << 1;
                            int secondTerm = one - doubled;
                            int thirdTerm = mul(mul(squared, doubled), 5461);
                            int sum = secondTerm + thirdTerm;
                            int fourthTerm = mul(mul(squared, thirdTerm), 2185);
                            // The lift is 6 × cos + 6 px: a letter in the window's middle is at
                            // angle 0 and rises 12 px, while one at either edge is at pi and rises
                            // 0, matching the letters outside.
                            drawText(glyph, 0, startX + charX, textY - (((sum - fourthTerm
                                    + mul(mul(squared, fourthTerm), 1170)) * sign >> 2) * 6 >> 16) - 6, 6);
                        } else {
                            drawText(glyph, 0, startX + charX, textY, 6);
                        }
                        // Letters go through a one-character scratch text so each one can get its
                        // own height.
                        charX += textWidth(glyph, 0);
                    }
                }
            }
            if (bottomTextId != -1) {
                // The bottom caption sits halfway between the panel's lower edge and y 285; type 4
                // lifts it by one line.
                int textY = 285 - (285 - (panelY + (AnimData.getFrameHeight(frame, 0) >> 1)) >> 1);
                if (transitionType == 4) {
                    textY -= fontHeights[0];
                }
                drawCachedText(0, bottomTextId, 0, MenuRenderer.menuWidth, 120, textY, 3);
            }
        }
    }

    /**
     * Puts the intro at phase 13 and wraps the press-key prompt, text 15, to 224 px for
     * drawSplash.
     */
    public static void initSplash() {
        phase = 13;
        splashTime = 0;
        Toolkit.setFont(fonts[0]);
        pressKeyLines = wrapText(pressKeyText = Toolkit.loadString(15, null), null, 224);
    }

    public static void releaseSplash() {
        pressKeyText = null;
        pressKeyLines = null;
    }

    public static void updateSplash(int dt) {
        splashTime += dt;
    }

    public static void handleSplashInput() {
        // Input is ignored during the first 2000 ms, while the opening frame is shown.
        if (isKeyPressed(1) && splashTime > 2000) {
            MainMenu.goTo(7);
        }
    }

    /**
     * Shows frame 78 on colour 60 for the first 2000 ms, then the title built from layers of frame
     * 79, each added once phase reaches its value; at phase 13 the prompt blinks, visible 375 ms
     * of every 750 ms.
     */
    public static void drawSplash() {
        if (splashTime < 2000) {
            fillScreen(60);
            AnimData.drawFrame(78, 0, 120, 150);
            return;
        }
        fillScreen(77);
        drawLogo();
        if (phase >= 12) {
            AnimData.drawFrame(79, 8, 120, 150);
        }
        if (phase >= 11) {
            AnimData.drawFrame(79, 6, 120, 150);
        }
        AnimData.drawFrame(79, 0, 120, 150);
        int slideX = 120;
        if (phase == 10) {
            slideX = lerp(240, 120, 0);
        }
        int shift = Math.min(0, slideX - 120);
        if (phase >= 8) {
            int startY = -AnimData.getFrameHeight(79, 1);
            int bannerY = 150;
            if (phase == 8) {
                bannerY = lerp(startY, 150, 0);
            }
            if (bannerY >= 150) {
                AnimData.drawFrame(79, 2, 120, 150);
            }
            AnimData.drawFrame(79, 1, shift + 120, bannerY);
            AnimData.findAttachPoint(MainMenu.markerBuffer, 79, 9, 1);
            int textX = shift + 120 + MainMenu.markerBuffer[0];
            int textY = bannerY + MainMenu.markerBuffer[1];
            // Fonts 3 here and 2 below are the ones drawMenuIntro sets to null from phase 15 on.
            drawText(getText(6), 3, textX, textY, 3);
        }
        if (phase >= 9) {
            int baseX = 120;
            if (phase == 9) {
                baseX = lerp(0, 120, 0);
            }
            AnimData.findAttachPoint(MainMenu.markerBuffer, 79, 3, 0);
            int textX = baseX + shift + MainMenu.markerBuffer[0];
            int textY = 150 + MainMenu.markerBuffer[1];
            drawText(getText(5), 2, textX, textY, 3);
        }
        if (phase >= 10) {
            AnimData.drawFrame(79, 4, slideX, 150);
            if (slideX <= 120) {
                AnimData.drawFrame(79, 5, slideX, 150);
            }
        }
        if (phase == 13 && splashTime % 750 < 375) {
            AnimData.findAttachPoint(MainMenu.markerBuffer, 79, 7, 0);
            Toolkit.setFont(fonts[0]);
            drawLines(pressKeyText, pressKeyLines, 1, pressKeyLines[0], 120 + MainMenu.markerBuffer[0],
                    150 + MainMenu.markerBuffer[1], 17);
        }
    }

    /**
     * Fills the 240 by 300 screen with a palette colour.
     */
    public static void fillScreen(int color) {
        AnimData.setPaletteColor(color);
        fillRect(0, 0, 240, 300);
    }

    public static void drawLogo() {
        AnimData.drawFrame(79, 8, 120, 150);
    }

    /**
     * Animates the main menu in by phase: 14 grows the panel, 15 adds layer 9 of frame 79 and
     * releases fonts 2 and 3, 16 drops the items in one every 200 ms, 17 slides the soft keys in;
     * later phases draw everything at rest.
     */
    public static void drawMenuIntro() {
        short itemCount = MainMenu.items[0];
        short selectedItem = MainMenu.items[2];
        // Items are 20 px tall on a 22 px pitch inside 4 px padding: 5 items give 5 × 22 − 2 + 8 =
        // 116 px, centred in 285 px at y 84.
        int panelHeight = itemCount * 22 - 2 + 8;
        int panelY = 285 - panelHeight >> 1;
        int progress = 0;
        int frameY = panelY;
        int frameHeight = panelHeight;
        if (phase == 14) {
            frameHeight = lerp(0, panelHeight, 0);
            frameY = (300 - frameHeight >> 1) + 2;
        }
        MenuRenderer.drawPanel(25, frameY, 190, frameHeight, -1, 39);
        if (phase >= 15) {
            // Frees fonts 2 and 3 and their images; this repeats on every draw from phase 15 on.
            for (int i = 2; i < 4; i++) {
                fontImages[i] = null;
                fonts[i] = null;
            }
            AnimData.drawFrame(79, 9, 120, panelY);
        }
        if (phase >= 16) {
            int visible = itemCount;
            if (phase == 16) {
                // During phase 16, splashTime / 200 is the number of items already in place and
                // the remainder is the next item's progress, e.g. at 450 ms two items are placed
                // and the third is a quarter of the way.
                visible = splashTime / 200;
                progress = div(splashTime % 200, 200);
            }
            int itemY = panelY + 4;
            for (int i = 0; i < itemCount; i++) {
                short textId = MainMenu.items[i + 5];
                int y = itemY;
                if (i == visible) {
                    // The item being revealed slides down from 3 px above its place; items after
                    // it are not drawn yet.
                    y = itemY + lerp(-3, 0, progress);
                } else if (i > visible) {
                    break;
                }
                MenuRenderer.drawDialog(29, y, 182, 20, i == selectedItem, textId);
                itemY += 22;
            }
        }
        if (phase >= 17) {
            int offset = 0;
            if (phase == 17) {
                offset = 15 - lerp(0, 15, progress);
            }
            GameProgress.drawSoftKeys(offset);
        }
    }

    public static void drawPlainBackground() {
        drawBackdrop(true);
    }

    /**
     * Scrolls text 7 leftward across the backdrop at 9830/65536 px per ms, about 150 px per
     * second; once it has fully left the screen the id goes to -1, and the next call measures it
     * again and restarts it at x 240 (15728640 is 240 << 16).
     */
    public static void updateTicker(int dt) {
        if (tickerTextId == -1) {
            tickerTextId = 7;
            tickerWidth = textWidth(7, 0);
            tickerX = 15728640;
            return;
        }
        if ((tickerX -= dt * 9830) < -(tickerWidth << 16)) {
            tickerTextId = -1;
        }
    }

    /**
     * plain draws only the fill; otherwise the menu layout covers the top 260 px and the ticker
     * runs along y 260.
     */
    public static void drawBackdrop(boolean plain) {
        if (plain) {
            AnimData.setPaletteColor(77);
            fillRect(0, 0, 240, 300);
            return;
        }
        AnimData.setPaletteColor(77);
        fillRect(0, 0, 240, 300);
        MenuRenderer.drawLayout(0, 0, 0, 240, 260);
        if (tickerTextId != -1) {
            drawString(tickerTextId, 0, tickerX >> 16, 260, 20);
        }
    }

    /**
     * Sets up an 11-step, 120 by 20 px bar at (60, 140), framed 3 px wide in the given colour,
     * with 10 px per step.
     */
    public static void initLoadingBar(int color) {
        barSteps = 11;
        barX = 60;
        barY = 140;
        barWidth = 120;
        barHeight = 20;
        barStepWidth = 10;
        barProgress = 0;
        barPadding = 3;
        barColor = color;
        barState = 0;
        barFraction = 0;
    }

    public static void drawLoadingBar(boolean unused) {
        // Draws only while barProgress is 11 or less; each call repaints the whole screen and
        // advances one step.
        if (barProgress <= barSteps) {
            clearLoadingScreen();
            graphics.setColor(barColor);
            fillRect(barX - barPadding, barY - barPadding, barWidth + (barPadding << 1), barHeight + (barPadding << 1));
            graphics.setColor(0);
            // Fill width is whole steps plus barFraction 32nds of a step: progress 3 with fraction
            // 16 gives 30 + 5 = 35 px.
            int filled = barProgress * barStepWidth + barStepWidth * barFraction / 32;
            fillRect(barX, barY, filled, barHeight);
            barProgress++;
        }
    }

    public static void clearLoadingScreen() {
        graphics.setColor(8428412);
        fillRect(0, 0, 240, 300);
    }

    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Bounds value to min..max; if min exceeds max the result is min.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // 16.16 fixed point multiplication
    public static int mul(int a, int b) {
        // e.g. mul(98304, 131072) is 1.5 × 2.0 = 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    // 16.16 fixed point division
    public static int div(int a, int b) {
        // A zero b throws ArithmeticException; e.g. div(65536, 131072) is 1/2 = 32768.
        return (int) (((long) a << 16) / b);
    }

    /**
     * Both inputs are squared in 64 bits and shifted back to 16.16 before the root; the shifted sum
     * must still fit an int, so components up to about 181.0 do not overflow.
     */
    private static int hypot(int x, int y) {
        long lx = x;
        long ly = y;
        return sqrt((int) (lx * lx + ly * ly >> 16));
    }

    // Brings an angle into the range -pi..pi
    private static int wrapAngle(int angle) {
        // Removes or adds whole turns of 411775 (2 pi); e.g. 300000 becomes 300000 − 411775 =
        // −111775.
        if (angle > 205887) {
            angle -= Math.max(1, angle / 411775) * 411775;
        } else if (angle < -205887) {
            angle += Math.max(1, -angle / 411775) * 411775;
        }
        return angle;
    }

    /**
     * Returns acos in 16.16 radians, 0 to 205887: inputs at or beyond ±1.0 and the five steps
     * nearest them come from limits and tables, inputs larger in size than about 0.712 use acos(x)
     * = pi/2 − acos(sqrt(1 − x²)) (mirrored for negatives), and the rest use pi/2 minus an asin
     * series.
     */
    private static int acos(int value) {
        if (value <= -65536) {
            return 205887;
        }
        // value + 65535 is 0 to 4 for inputs -65535 to -65531, indexing the table near -1.
        if (value + 65535 < acosNearMinusOne.length) {
            return acosNearMinusOne[value + 65535];
        }
        if (value >= 65536) {
            return 0;
        }
        if (65535 - value < acosNearOne.length) {
            return acosNearOne[65535 - value];
        }
        long squared = (long) value * value;
        long one = 4294967296L;
        // 46661 is about 0.712, just above 46341 (1/sqrt 2), so the recursive call's argument
        // sqrt(1 − x²) falls below the limit and takes the series branch.
        int limit = 46661;
        long half = 32768L;
        if (value > limit) {
            return 102944 - acos(sqrt((int) (one - squared + half >> 16)));
        }
        if (value < -limit) {
            return 102944 + acos(sqrt((int) (one - squared + half >> 16)));
        }
        // pi/2 - asin(x), with asin from its power series
        int square = (int) (squared + half >> 16);
        int negated = -value;
        int cube = mul(value, square);
        // 10923, 4915 and 2926 are 1/6, 3/40 and 5/112 of 65536, the x^3, x^5 and x^7 asin
        // coefficients; an input of 0 returns just 102944, pi/2.
        int series = negated - mul(10923, cube);
        int fifth = mul(cube, square);
        return series - mul(4915, fifth) - mul(2926, mul(fifth, square)) + 102944;
    }

    /**
     * Angle of (x, y) in 16.16 radians from -pi to pi: axis cases return constants, otherwise
     * acos(|x| / length) gives 0 to pi/2 and the signs of x and y move it into the right quadrant;
     * with screen y growing downward, a positive y points below the origin.
     */
    private static int atan2(int y, int x) {
        if (y == 0) {
            if (x < 0) {
                return 205887;
            }
            return 0;
        }
        if (x == 0) {
            if (y < 0) {
                return -102944;
            }
            return 102944;
        }
        int length = hypot(y, x);
        int absX = x < 0 ? -x : x;
        int angle = acos(length > 0 ? div(absX, length) : absX);
        if (y < 0 && x < 0) {
            // e.g. x = y = -1.0: acos(0.707) is pi/4, and pi/4 − pi gives −3 pi/4.
            angle -= 205887;
        } else if (y < 0 && x > 0) {
            angle = -angle;
        } else if (y > 0 && x < 0) {
            angle = 205887 - angle;
        }
        return angle;
    }

    /**
     * Square root of a 16.16 value: the first 48 raw values come from sqrtTable, inputs near 1.0
     * use the line (x + 1) / 2, and the rest a 13-step bisection between 1755 and min(x/8 + 2.0,
     * 128.0). Inputs below 1755 are multiplied by 4 and inputs above 64.0 divided by 4 first, and
     * the root is halved or doubled to match; negatives give 0.
     */
    private static int sqrt(int value) {
        if (value < 0) {
            return 0;
        }
        if (value < sqrtTableLength) {
            return sqrtTable[value];
        }
        int scaled = value;
        if (value < sqrtTableMax) {
            scaled = value << 2;
        } else if (value > 4194304) {
            scaled = value >> 2;
        }
        int root;
        if (scaled > 65200 && scaled < 65800) {
            root = scaled + 65536 >> 1;
        } else {
            // binary search for the root
            int high;
            if ((high = (scaled >> 3) + 131072) > 8388608) {
                high = 8388608;
            }
            int low = sqrtTableMax;
            root = high + low >> 1;
            // 13 halvings narrow a range of up to 128.0 to about 1024 units, roughly 0.016.
            for (int i = 0; i < 13; i++) {
                if (mul(root, root) > scaled) {
                    high = root;
                } else {
                    low = root;
                }
                root = high + low >> 1;
            }
        }
        if (value < sqrtTableMax) {
            root >>= 1;
        } else if (value > 4194304) {
            root <<= 1;
        }
        return root;
    }

    /**
     * Hermite ease 3t² − 2t³ of value's position between start and end, in 16.16: 0 before start,
     * 65536 from end on, and 32768 at the midpoint.
     */
    public static int smoothStep(int start, int end, int value) {
        if (value < start) {
            return 0;
        }
        if (value >= end) {
            return 65536;
        }
        int t = div(value - start, end - start);
        int tSquared = mul(t, t);
        return -2 * mul(tSquared, t) + tSquared * 3;
    }

    /**
     * from plus t × (to − from) for a 16.16 t; with to not below from, the step is clamped to
     * 0..range, e.g. lerp(-3, 0, 32768) is −3 + 1 = −2.
     */
    private static int lerp(int from, int to, int t) {
        int range = to - from;
        return from + clamp(mul(t, range), 0, range);
    }

    /**
     * Builds the reflected CRC-32 table for polynomial 0xedb88320, the checksum PNG chunks carry;
     * it must run before loadRecoloredImage.
     */
    public static void initCrc32() {
        crc32Table = new int[256];
        for (int n = 0; n <= 255; n++) {
            int crc = n;
            for (int bit = 8; bit > 0; bit--) {
                if ((crc & 1) != 0) {
                    crc = crc >>> 1 ^ 0xedb88320;
                } else {
                    crc >>>= 1;
                }
            }
            crc32Table[n] = crc;
        }
    }

    /**
     * Decodes a packed asset by index; any Throwable while loading yields null.
     */
    public static BitmapImage loadImage(int index) {
        try {
            return decodeImage(assetFiles[index], "");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Finds the asset's packed entry or loose file; as a side effect resourceStream is left
     * positioned at it.
     */
    public static boolean hasAsset(int index) {
        return openResource(assetFiles[index]);
    }

    // Loads an indexed PNG and swaps palette colours before decoding it
    public static BitmapImage loadRecoloredImage(int index, int[] sourceColors, int[] targetColors) {
        // loadResource takes the packed copy first and falls back to a loose file of the same
        // name.
        byte[] data = loadResource(assetFiles[index]);
        // Checks the 8-byte PNG signature; anything else returns null.
        if ((0xff & data[0]) == 137 && (0xff & data[1]) == 80 && (0xff & data[2]) == 78 && (0xff & data[3]) == 71
                && (0xff & data[4]) == 13 && (0xff & data[5]) == 10 && (0xff & data[6]) == 26
                && (0xff & data[7]) == 10) {
            // The first chunk's big-endian length and type follow the signature; bytes 24 and 25
            // are read as bit depth and colour type only when that type matches the expected
            // header code.
            int firstLength = (data[8] & 0xff) << 24 | (data[9] & 0xff) << 16 | (data[10] & 0xff) << 8
                    | data[11] & 0xff;
            int firstType = (data[12] & 0xff) << 24 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 8
                    | data[15] & 0xff;
            byte bitDepth = 0;
            byte colorType = 0;
            if (firstLength > 0 && firstType == 1229472850) {
                bitDepth = data[24];
                colorType = data[25];
            }
            // Only 4- or 8-bit palette images (colour type 3) are recoloured; others return null.
            if (bitDepth != 4 && bitDepth != 8 || colorType != 3) {
                return null;
            }
            int paletteOffset = 0;
            int paletteLength = 0;
            int offset = 8;
            int length = data.length;
            int chunkLength;
            // Walks chunks from offset 8; each is length, type, data and a 4-byte CRC, so the next
            // starts chunkLength + 12 bytes on, and the walk stops at the first chunk whose type
            // matches the tested code.
            do {
                chunkLength = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                        | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
                if (((data[offset + 4] & 0xff) << 24 | (data[offset + 5] & 0xff) << 16
                        | (data[offset + 6] & 0xff) << 8 | data[offset + 7] & 0xff) == 1347179589) {
                    paletteOffset = offset;
                    paletteLength = chunkLength;
                    break;
                }
            } while ((offset += chunkLength + 12) < length);
            // Each source colour other than 16711935 is compared with every palette entry, and
            // every equal entry is overwritten with the target colour at the same index.
            int colorCount = sourceColors.length;
            int entries = paletteLength / 3;
            int paletteStart = paletteOffset + 8;
            for (int i = 0; i < colorCount; i++) {
                if (sourceColors[i] != 16711935) {
                    int color;
                    int red = (color = sourceColors[i]) >> 16 & 0xff;
                    int green = color >> 8 & 0xff;
                    int blue = color & 0xff;
                    int position = paletteStart;
                    for (int entry = 0; entry < entries; entry++) {
                        int entryRed = data[position] & 0xff;
                        int entryGreen = data[position + 1] & 0xff;
                        int entryBlue = data[position + 2] & 0xff;
                        if (entryRed == red && entryGreen == green && entryBlue == blue) {
                            data[position] = (byte) (targetColors[i] >> 16 & 0xff);
                            data[position + 1] = (byte) (targetColors[i] >> 8 & 0xff);
                            data[position + 2] = (byte) (targetColors[i] & 0xff);
                        }
                        position += 3;
                    }
                }
            }
            // paletteOffset stays 0 when no matching chunk was found, so no checksum is written
            // then.
            if (paletteOffset > 0) {
                // the palette changed, so its chunk CRC has to be rewritten
                int crcLength = paletteLength + 4;
                int crcStart = paletteOffset + 4;
                int crc = -1;
                for (int i = crcStart; i < crcStart + crcLength; i++) {
                    // Needs initCrc32 to have run first, because crc32Table is null until then.
                    crc = crc >>> 8 ^ crc32Table[0xff & data[i] ^ crc & 0xff];
                }
                // Final complement, as the CRC-32 standard requires.
                int checksum = ~crc;
                int crcOffset = paletteOffset + paletteLength + 8;
                data[crcOffset] = (byte) (checksum >> 24);
                data[crcOffset + 1] = (byte) (checksum >>> 16);
                data[crcOffset + 2] = (byte) (checksum >>> 8);
                data[crcOffset + 3] = (byte) checksum;
            }
            try {
                return Toolkit.createImage(data, 0, length);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static CompactText numberText(int value) {
        return new CompactText(Integer.toString(value));
    }

    /**
     * Element 0 of the returned array is the line count, and callers in this class number lines
     * from 1.
     */
    public static short[] wrapText(CompactText text, short[] lines, int width) {
        return Toolkit.wrapText(text, lines, width, (short) 124);
    }

    private static void drawLines(CompactText text, short[] lines, int first, int count, int x, int y, int anchor) {
        Toolkit.drawLines(text, lines, first, count, x, y, anchor);
    }

    public static CompactText text(String value) {
        return new CompactText(value);
    }

    /**
     * Parses the hdr resource, loads fonts 0, 2 and 3 (font 1 is loaded by initMoreGames), applies
     * the language, and records baseline and line height for each loaded font. A negative
     * Engine.language is applied as 0 but written back unchanged afterwards.
     */
    public static void loadFonts() {
        headerInfo = Toolkit.parseHeader(loadResource("hdr"));
        int language;
        int savedLanguage = language = Engine.language;
        if (language < 0) {
            language = 0;
        }
        fonts = new Object[4];
        fontImages = new BitmapImage[4];
        for (int i = 0; i < 4; i++) {
            if (i != 1) {
                fontImages[i] = decodeImage(fontImageFiles[i], "");
            }
        }
        for (int i = 0; i < 4; i++) {
            if (i != 1) {
                fonts[i] = Toolkit.createFont(fontImages[i], loadResource(fontDataFiles[i]));
            }
        }
        // Runs before setLanguage, which fills the text cache arrays, so initTextCache must
        // already have been called.
        freeMemory();
        setLanguage(language);
        Engine.language = savedLanguage;
        fontBaselines = new byte[4];
        fontHeights = new byte[4];
        int index = 4;
        while (--index >= 0) {
            if (fonts[index] != null) {
                Toolkit.setFont(fonts[index]);
                fontBaselines[index] = (byte) Toolkit.getBaseline();
                fontHeights[index] = (byte) Toolkit.getLineHeight();
            }
        }
    }

    public static int getHeaderInfo() {
        return headerInfo;
    }

    /**
     * Switches Toolkit's language and invalidates every cache keyed by text id: cached wraps, the
     * prepared text and the scroll slots.
     */
    public static void setLanguage(int language) {
        Engine.language = language;
        Toolkit.setLanguage(language);
        Toolkit.setTextMode(1);
        fill(cachedTextIds, -1);
        fill(cachedWidths, -1);
        fill(cachedTexts, null);
        wrappedText = null;
        fill(slotIds, -1);
        fill(slotLabels, null);
    }

    public static void drawString(int textId, int font, int x, int y, int anchor) {
        if (textId != -1) {
            CompactText text = getText(textId);
            Toolkit.setFont(fonts[font]);
            drawText(text, font, x, y, anchor);
        }
    }

    /**
     * Draws with the given font; anchor bit 2 becomes a top anchor (bit 16) after y is raised by
     * half of line height minus descent, which centres the text on y. Null text draws nothing.
     */
    public static void drawText(CompactText text, int font, int x, int y, int anchor) {
        if (text != null) {
            Toolkit.setFont(fonts[font]);
            if ((anchor & 2) != 0) {
                y -= Toolkit.getLineHeight() - Toolkit.getDescent() >> 1;
                anchor = anchor ^ 2 | 0x10;
            }
            Toolkit.drawString(text, x, y, anchor);
        }
    }

    public static int getBaseline() {
        return fontBaselines[0];
    }

    public static int getFontHeight() {
        return fontHeights[0];
    }

    public static CompactText getText(int id) {
        // ids below -2 select one of the composed texts
        if (id < -2) {
            // ids -3..-12 map to composedTexts slots 9..0.
            return composedTexts[id + 12];
        }
        // Other ids load into the next of ten ring buffers, so the result is overwritten ten
        // getText calls later; ids -2 to 3 come from the system string table.
        CompactText buffer = textBuffers[textBufferIndex];
        textBufferIndex = (textBufferIndex + 1) % 10;
        if (id <= 3) {
            Toolkit.loadSystemString(Toolkit.getSystemStrings(), id, buffer);
            return buffer;
        }
        Toolkit.loadString(id, buffer);
        return buffer;
    }

    /**
     * Measures through getText, so it also uses up one ring buffer.
     */
    public static int textWidth(int textId, int font) {
        Toolkit.setFont(fonts[font]);
        return Toolkit.getTextWidth(getText(textId));
    }

    public static int textWidth(CompactText text, int font) {
        Toolkit.setFont(fonts[font]);
        return Toolkit.getTextWidth(text);
    }

    /**
     * Expands text textId with text argumentId and stores it for getText(slot); e.g. slot -11 is
     * stored at index 1 and read back by getText(-11).
     */
    public static void composeWithId(int slot, int textId, int argumentId) {
        CompactText format = getText(textId);
        composedTexts[slot + 12] = format.expand(getText(argumentId));
    }

    public static void composePairIds(int slot, int textId, int firstId, int secondId) {
        CompactText format = getText(333);
        pairBuffer[0] = getText(firstId);
        pairBuffer[1] = getText(secondId);
        composedTexts[0] = format.expand(pairBuffer);
    }

    public static void composeWithText(int slot, int textId, CompactText argument) {
        CompactText format = getText(textId);
        composedTexts[slot + 12] = format.expand(argument);
    }

    public static void composePair(int slot, int textId, CompactText first, CompactText second) {
        CompactText format = getText(134);
        pairBuffer[0] = first;
        pairBuffer[1] = second;
        composedTexts[2] = format.expand(pairBuffer);
    }

    public static void composeTriple(int slot, int textId, CompactText first, CompactText second,
            CompactText third) {
        CompactText format = getText(textId);
        tripleBuffer[0] = first;
        tripleBuffer[1] = second;
        tripleBuffer[2] = third;
        composedTexts[1] = format.expand(tripleBuffer);
    }

    /**
     * Stores text so that getText(slot) returns it; slot must be -3 to -12 to stay inside
     * composedTexts.
     */
    public static void setCustomText(int slot, CompactText text) {
        composedTexts[slot + 12] = text;
    }

    /**
     * Hands out the next of 25 scratch texts, cleared, and makes it the append target; the same
     * text is handed out again 25 calls later.
     */
    public static CompactText nextScratch() {
        if (++scratchIndex >= 25) {
            scratchIndex = 0;
        }
        (appendTarget = scratchBuffers[scratchIndex]).setLength(0);
        return appendTarget;
    }

    public static void appendTextId(int textId) {
        appendTarget.append(getText(textId));
    }

    public static void appendText(CompactText text) {
        appendTarget.append(text);
    }

    /**
     * Appends decimal digits without leading zeros by dividing by powers of ten from 10^9 down; 0
     * is written directly and a negative value gets a '-' first, e.g. -305 gives "-305".
     */
    public static void appendNumber(int value) {
        int length = appendTarget.length();
        if (value == 0) {
            appendTarget.setLength(length + 1);
            appendTarget.setChar(length, '0');
            return;
        }
        if (value < 0) {
            appendTarget.setLength(length + 1);
            appendTarget.setChar(length++, '-');
            value = -value;
        }
        boolean started = false;
        for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
            int digit;
            // started keeps inner zeros once the first digit is out: 305 yields 3, then 0, then 5.
            if ((digit = value / divisor) != 0 || started) {
                started = true;
                appendTarget.setLength(length + 1);
                appendTarget.setChar(length++, (char) (digit + 48));
            }
            value -= digit * divisor;
        }
    }

    // Appends a money amount with group separators to the current scratch text
    public static void appendAmount(int value) {
        // The digits go into a fresh scratch text, are wrapped by format text 11 and appended to
        // the caller's target; restoring scratchIndex hands that scratch slot back so the caller's
        // next nextScratch follows its own sequence.
        int savedIndex = scratchIndex;
        CompactText target = appendTarget;
        CompactText digits = nextScratch();
        int remaining = Math.abs(value);
        int length = appendTarget.length();
        if (remaining == 0) {
            appendTarget.setLength(length + 1);
            appendTarget.setChar(length, '0');
        } else {
            if (remaining < 0) {
                appendTarget.setLength(length + 1);
                appendTarget.setChar(length++, '-');
                remaining = -remaining;
            }
            boolean started = false;
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if ((digit = remaining / divisor) != 0 || started) {
                    started = true;
                    appendTarget.setLength(length + 1);
                    appendTarget.setChar(length++, (char) (digit + 48));
                    // A separator, text 12, follows the digit in the billions, millions and
                    // thousands place, e.g. 1234567 becomes 1, separator, 234, separator, 567.
                    if (divisor == 1000000000 || divisor == 1000000 || divisor == 1000) {
                        appendTarget.append(getText(12));
                        length = appendTarget.length();
                    }
                }
                remaining -= digit * divisor;
            }
        }
        CompactText format = getText(11);
        CompactText amount = format.expand(digits);
        // The sign goes in front of the formatted amount rather than among the digits.
        if (value < 0) {
            target.append(text("-"));
        }
        target.append(amount);
        appendTarget = target;
        scratchIndex = savedIndex;
    }

    /**
     * Appends seconds as mm:ss with two digits each, e.g. 125 gives 02:05; the fields stay numeric
     * only below 100 minutes.
     */
    public static void appendTime(int seconds) {
        int minutes = seconds / 60;
        int rest = seconds % 60;
        int length = appendTarget.length();
        appendTarget.setLength(length + 5);
        appendTarget.setChar(length, (char) (48 + minutes / 10));
        appendTarget.setChar(length + 1, (char) (48 + minutes % 10));
        appendTarget.setChar(length + 2, ':');
        appendTarget.setChar(length + 3, (char) (48 + rest / 10));
        appendTarget.setChar(length + 4, (char) (48 + rest % 10));
    }

    /**
     * Allocates the wrap arrays (255 entries for prepareText, 20 slots of 10 for drawCachedText)
     * and the cache keys; needed before setLanguage and any cached text drawing.
     */
    public static void initTextCache() {
        (wrapLines = new short[255])[0] = 0;
        cachedLines = new short[20][10];
        for (int i = 0; i < 20; i++) {
            cachedLines[i][0] = 0;
        }
        cachedTexts = new CompactText[20];
        cachedTextIds = new short[20];
        cachedWidths = new short[20];
    }

    /**
     * Copies text textId, fills in runtime values for a few ids, wraps it to width and returns the
     * line count; getLineCount and the drawPrepared methods read the result. Id -1 returns 0 and
     * leaves the previous text in place.
     */
    public static int prepareText(int textId, int unused, int width) {
        Toolkit.setFont(fonts[0]);
        if (textId == -1) {
            return 0;
        }
        // Copied so that expanding and wrapping do not depend on the ring buffer surviving.
        wrappedText = getText(textId).copy();
        if (textId == 71) {
            // Text 71 gets the MIDlet-Version application property.
            wrappedText = wrappedText.expand(SDKMIDlet.appProperty("MIDlet-Version"));
        }
        // Substitutions apply only in state 0, the game screen: home details during tutorial step
        // 47, and destination names and entry cost while travelling.
        if (currentState == 0) {
            if (GameScreen.isTutorial() && Engine.tutorialStep == 47) {
                if (textId == 826) {
                    CompactText[] arguments;
                    (arguments = new CompactText[2])[0] = GameProgress.routeState.getHomeName();
                    arguments[1] = GameProgress.routeState.getHomePriceText();
                    wrappedText = wrappedText.expand(arguments);
                } else if (textId == 827) {
                    wrappedText = wrappedText.expand(GameProgress.routeState.getHomeName());
                } else if (textId == 828) {
                    wrappedText = wrappedText.expand(GameProgress.routeState.getHomePriceText());
                }
            }
            if (GameScreen.isTravelMode()) {
                int destination;
                // No destination object counts as kind 8; kinds 8, 9, 11 and 12 name texts 822,
                // 823, 821 and 824.
                if (resultTarget != null) {
                    destination = resultTarget.getKind();
                } else {
                    destination = 8;
                }
                if (textId != 733 && textId != 734) {
                    if (textId == 738 || textId == 739 || textId == 740 || textId == 741 || textId == 742
                            || textId == 743) {
                        switch (destination) {
                            case 8:
                                wrappedText = wrappedText.expand(getText(822));
                                break;
                            case 9:
                                wrappedText = wrappedText.expand(getText(823));
                                break;
                            case 11:
                                wrappedText = wrappedText.expand(getText(821));
                                break;
                            case 12:
                                wrappedText = wrappedText.expand(getText(824));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Texts 733 and 734 take two arguments: the destination name first, then
                    // entryCost.
                    CompactText[] arguments;
                    (arguments = new CompactText[2])[1] = numberText(entryCost);
                    switch (destination) {
                        case 8:
                            arguments[0] = getText(822);
                            wrappedText = wrappedText.expand(arguments);
                            break;
                        case 9:
                            arguments[0] = getText(823);
                            wrappedText = wrappedText.expand(arguments);
                            break;
                        case 11:
                            arguments[0] = getText(821);
                            wrappedText = wrappedText.expand(arguments);
                            break;
                        case 12:
                            arguments[0] = getText(824);
                            wrappedText = wrappedText.expand(arguments);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return (wrapLines = wrapText(wrappedText, wrapLines, width))[0];
    }

    public static int getLineCount() {
        return wrapLines[0];
    }

    /**
     * Centres the prepared block on centerY, e.g. 3 lines of 14 px start 21 px above it.
     */
    public static void drawPreparedCentered(int unused, int x, int centerY) {
        int y = centerY - (Toolkit.getLineHeight() * wrapLines[0] >> 1);
        Toolkit.setFont(fonts[0]);
        drawLines(wrappedText, wrapLines, 1, wrapLines[0], x, y, 17);
    }

    public static void drawPreparedLines(int unused, int x, int y, int firstLine, int maxLines) {
        Toolkit.setFont(fonts[0]);
        int count = Math.min(wrapLines[0] - firstLine, maxLines);
        drawLines(wrappedText, wrapLines, firstLine + 1, count, x, y, 20);
    }

    /**
     * Draws text textId wrapped to width from cache slot slot (0 to 19), rewrapping only when the
     * id or width differs from the last call; anchor bit 2 centres the whole block vertically on
     * y.
     */
    public static void drawCachedText(int slot, int textId, int unused, int width, int x, int y, int anchor) {
        if (textId != cachedTextIds[slot] || width != cachedWidths[slot]) {
            Toolkit.setFont(fonts[0]);
            cachedTextIds[slot] = (short) textId;
            cachedWidths[slot] = (short) width;
            if (textId != -1) {
                cachedTexts[slot] = getText(textId).copy();
                cachedLines[slot] = wrapText(cachedTexts[slot], cachedLines[slot], width);
            }
        }
        if ((anchor & 2) > 0) {
            y -= Toolkit.getLineHeight() * cachedLines[slot][0] >> 1;
            anchor = anchor ^ 2 | 0x10;
        }
        Toolkit.setFont(fonts[0]);
        drawLines(cachedTexts[slot], cachedLines[slot], 1, cachedLines[slot][0], x, y, anchor);
    }

    public static void drawClippedTextId(int textId, int x, int y, int width) {
        drawClippedText(getText(textId), 0, x, y, width, 17);
    }

    /**
     * Centres text in width if it fits; otherwise draws it left-aligned, clipped short of the
     * right edge by the width of text 7, and draws text 7 right-anchored at that edge, then
     * restores the previous clip.
     */
    public static void drawClippedText(CompactText text, int unused, int x, int y, int width, int unusedAnchor) {
        if (textWidth(text, 0) <= width) {
            drawText(text, 0, x + (width >> 1), y, 17);
            return;
        }
        // too wide: clip the text and put text 7 at the right edge
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setClip(x, clipY, width - textWidth(7, 0), clipHeight);
        drawText(text, 0, x, y, 20);
        setClip(clipX, clipY, clipWidth, clipHeight);
        drawString(7, 0, x + width, y, 24);
    }

    /**
     * Frees all 22 marquee slots; updateScrollSlots skips slots with id -1 and no label.
     */
    public static void resetScrollSlots() {
        for (int i = 0; i < 22; i++) {
            slotIds[i] = -1;
            slotLabels[i] = null;
        }
    }

    /**
     * Restarts a slot with a text label; its id becomes -1, so the id-based draw call resets the
     * slot if it is used with an id later. Slots 22 and up are ignored.
     */
    private static void setScrollSlot(int slot, int unused, CompactText text) {
        if (slot < 22) {
            slotTimers[slot] = 0;
            slotIds[slot] = -1;
            slotLabels[slot] = text;
            if (text != null) {
                slotWidths[slot] = textWidth(text, 0);
                slotOffsets[slot] = 0;
            }
        }
    }

    /**
     * Advances each used slot's clock; after a 1500 ms hold the offset grows 20 px per 1024 ms,
     * and on reaching width + 20 it wraps back by that loop and rewinds the clock to match, e.g.
     * width 80 loops every 100 px, 5120 ms.
     */
    public static void updateScrollSlots(int dt) {
        for (int i = 0; i < 22; i++) {
            if (slotIds[i] != -1 || slotLabels[i] != null) {
                slotTimers[i] += dt;
                if (slotTimers[i] > 1500) {
                    long scrolled = slotTimers[i] - 1500;
                    slotOffsets[i] = (int) (scrolled * 20L >> 10);
                    int loop = slotWidths[i] + 20;
                    if (slotOffsets[i] >= loop) {
                        slotOffsets[i] -= loop;
                        slotTimers[i] -= (loop << 10) / 20;
                    }
                }
            }
        }
    }

    /**
     * Draws text textId in a box of width: a fitting text is aligned inside the box by anchor bits
     * 1 (centre) and 8 (right), a longer one scrolls in the given slot, drawn twice 20 px apart
     * inside a clip so the loop looks continuous. A change of id or measured width restarts the
     * slot.
     */
    public static void drawScrollingTextId(int slot, int textId, int unused, int x, int y, int width, int anchor) {
        if ((slotIds[slot] != textId || slotWidths[slot] != textWidth(textId, 0)) && slot < 22) {
            slotTimers[slot] = 0;
            slotIds[slot] = textId;
            slotLabels[slot] = null;
            if (textId != -1) {
                slotWidths[slot] = textWidth(textId, 0);
                slotOffsets[slot] = 0;
            }
        }
        if (slotWidths[slot] <= width) {
            if ((anchor & 1) != 0) {
                x += width >> 1;
            } else if ((anchor & 8) != 0) {
                x += width;
            }
            drawString(textId, 0, x, y, anchor);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setClip(x, clipY, width, clipHeight);
        // Bits 1 and 8 are swapped for left (4), since the scrolled copies are placed by their
        // left edge.
        int leftAnchor = anchor & ~9 | 4;
        drawString(textId, 0, x - slotOffsets[slot], y, leftAnchor);
        drawString(textId, 0, x - slotOffsets[slot] + slotWidths[slot] + 20, y, leftAnchor);
        setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Label-based twin of drawScrollingTextId: the slot restarts when its label differs by equals
     * or its width changes, and a fitting text is always centred.
     */
    public static void drawScrollingText(int slot, CompactText text, int unused, int x, int y, int width,
            int unusedAnchor) {
        if (slotLabels[slot] != null && (!slotLabels[slot].equals(text) || slotWidths[slot] != textWidth(text, 0))) {
            setScrollSlot(slot, 0, text);
        }
        if (slotLabels[slot] == null || slotWidths[slot] != textWidth(text, 0)) {
            setScrollSlot(slot, 0, text);
        }
        if (slotWidths[slot] <= width) {
            drawText(text, 0, x + (width >> 1), y, 17);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setClip(x, clipY, width, clipHeight);
        drawText(text, 0, x - slotOffsets[slot], y, 20);
        drawText(text, 0, x - slotOffsets[slot] + slotWidths[slot] + 20, y, 20);
        setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds the more-games menu once: loads font 1 only here, gives the menu font 0 in every font
     * slot except slot 2, feeds it the moregames resource and caches whether it has content; later
     * calls return that answer until releaseMoreGames.
     */
    public static boolean initMoreGames() {
        if (moreGamesInit) {
            moreGamesInit = false;
            menu = new MainScreen();
            if (fonts[1] == null) {
                fontImages[1] = decodeImage(fontImageFiles[1], "");
                fonts[1] = Toolkit.createFont(fontImages[1], loadResource(fontDataFiles[1]));
            }
            for (int i = 0; i < 5; i++) {
                moreGamesFonts[i] = fonts[0];
            }
            moreGamesFonts[2] = fonts[1];
            menu.setFonts(moreGamesFonts);
            menu.setData(loadResource("moregames"));
            moreGamesReady = menu.hasContent();
        }
        return moreGamesReady;
    }

    /**
     * Drops the menu and font 1 and rearms initMoreGames.
     */
    public static void releaseMoreGames() {
        fonts[1] = null;
        fontImages[1] = null;
        moreGamesInit = true;
        moreGamesReady = false;
        menu = null;
        freeMemory();
    }

    /**
     * Mode 16 is the result screen that startResult switches to.
     */
    public static boolean isResultMode() {
        if (GameScreen.mode == 16) {
            return true;
        }
        return false;
    }

    /**
     * Opens the result screen in GameScreen mode 16. Modes 0, 1 and 2 finish at once through step
     * 1 and raise city tracks 1, 2 and 3; modes 3 and 4 start a paid trip, 4 becoming mode 3 with
     * bonus and free set. A trip with a destination waits at step 4 for the payment choice.
     */
    public static void startResult(int mode, GameObject target) {
        GameScreen.closeMenus();
        GameProgress.scoreTable.pauseClock();
        resultTarget = target;
        resultMode = mode;
        // The timer stays off until an outcome is rolled; startPayment sets timeLeft to 0.
        timeLeft = 4000;
        timerActive = false;
        boolean finishNow = false;
        switch (mode) {
            case 0:
                resultCity = 1;
                finishNow = true;
                break;
            case 1:
                resultCity = 2;
                finishNow = true;
                break;
            case 2:
                resultCity = 3;
                finishNow = true;
                break;
            case 3:
                startPayment(false, false);
                break;
            case 4:
                resultMode = 3;
                startPayment(true, true);
                break;
            default:
                break;
        }
        pauseMenuRequested = false;
        GameScreen.menuSelection = 0;
        GameScreen.setMode(16);
        if (resultMode == 3 && resultTarget != null) {
            setResultStep(4);
        } else {
            setResultStep(0);
        }
        if (finishNow) {
            setResultStep(1);
        }
    }

    /**
     * Enters a result step and sets the matching soft keys. Step 1 reselects the destination,
     * returns to mode 5 and raises the city track, then either starts the trip (mode 3:
     * travelling, music by destination, scene 0) or unlocks two achievements for modes 0 to 2.
     * Step 4 sets soft keys (512, 256) when money exceeds entryCost, otherwise (0, 8).
     */
    private static void setResultStep(int step) {
        resultStep = step;
        switch (step) {
            case 0:
                switch (resultMode) {
                    case 3:
                        if (resultTarget == null) {
                            GameProgress.setSoftKeys(0, 8);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                if (resultTarget != null) {
                    setSelected(resultTarget);
                }
                GameScreen.setMode(5);
                if (resultTarget != null) {
                    // resultCity comes from startResult for modes 0 to 2 and from startPayment (4)
                    // for trips.
                    advanceCity(resultCity);
                }
                if (resultMode == 3) {
                    int destination;
                    if (resultTarget != null) {
                        destination = resultTarget.getKind();
                    } else {
                        destination = 8;
                    }
                    GameScreen.travelling = true;
                    switch (destination) {
                        case 8:
                            Engine.playMusic(6);
                            break;
                        case 9:
                            Engine.playMusic(4);
                            break;
                        case 11:
                            Engine.playMusic(7);
                            break;
                        case 12:
                            Engine.playMusic(5);
                            break;
                        default:
                            break;
                    }
                    GameScreen.changeScene(0);
                } else if (resultMode == 1) {
                    GameProgress.scoreTable.unlockAchievement(29);
                    GameProgress.scoreTable.unlockAchievement(14);
                } else if (resultMode == 2) {
                    GameProgress.scoreTable.unlockAchievement(30);
                    GameProgress.scoreTable.unlockAchievement(15);
                } else if (resultMode == 0) {
                    GameProgress.scoreTable.unlockAchievement(27);
                    GameProgress.scoreTable.unlockAchievement(16);
                }
                GameScreen.playerSim.endStep(false);
                return;
            case 4:
                GameScreen.timer = 0;
                if (GameProgress.scoreTable.getMoney() > entryCost) {
                    GameProgress.setSoftKeys(512, 256);
                    return;
                }
                break;
            case 5:
                return;
            default:
                return;
        }
        GameProgress.setSoftKeys(0, 8);
    }

    /**
     * Raises city's track level and reports it: text 615 when unchanged, 616 on a rise, 617 on
     * reaching 5. Reaching 5 unlocks one achievement per city; cities 1 to 3 then play transition
     * type 4 with the text composed in slot -11, and city 4 sets unlockedFinal without a message.
     */
    public static void advanceCity(int city) {
        int levelBefore = GameProgress.scoreTable.getTrackLevel(city);
        GameProgress.scoreTable.raiseTrackLevel(city);
        int levelAfter = GameProgress.scoreTable.getTrackLevel(city);
        int messageId = 615;
        if (levelBefore != levelAfter) {
            messageId = levelAfter == 5 ? 617 : 616;
            if (levelAfter == 5) {
                switch (city) {
                    case 1:
                        GameProgress.scoreTable.unlockAchievement(31);
                        break;
                    case 2:
                        GameProgress.scoreTable.unlockAchievement(40);
                        break;
                    case 3:
                        GameProgress.scoreTable.unlockAchievement(37);
                        break;
                    case 4:
                        GameProgress.scoreTable.unlockAchievement(34);
                        unlockedFinal = true;
                        break;
                    default:
                        break;
                }
            }
            if (city == 2 || city == 1 || city == 3) {
                // A new level in cities 1 to 3 turns routeState off.
                GameProgress.routeState.enabled = false;
            }
        }
        // A level already at 5 that did not change shows nothing; e.g. 3 to 4 shows 616, while 4
        // to 5 in city 2 starts the transition.
        if (levelBefore != levelAfter && levelAfter == 5) {
            if (city != 4) {
                composeWithId(-11, 638, GameProgress.scoreTable.getTrackText(city));
                startTransition(4, -11, city);
                return;
            }
        } else if (levelBefore != 5) {
            GameScreen.showMessage(messageId, GameProgress.scoreTable.getTrackText(city));
        }
    }

    /**
     * Draws the paid-trip dialogs: the payment dialog at step 4, and at step 5 the outcome dialog
     * over a cleared 240 by 285 area unless the trip is a bonus; dialogs are re-shown each frame
     * unless paused. Any open dialog, the pause menu and the HUD follow.
     */
    public static void drawResult() {
        switch (resultMode) {
            case 3:
                if (resultStep == 4) {
                    resultShown = true;
                    if (!GameScreen.paused) {
                        Dialogs.showDialog(paymentBodyId, paymentTitleId, false);
                    }
                    Dialogs.draw();
                    break;
                }
                if (roundStarted && !isBonus && resultStep == 5) {
                    if (!GameScreen.paused) {
                        Dialogs.showDialog(outcomeBodyId, outcomeTitleId, false);
                    }
                    AnimData.setPaletteColor(77);
                    fillRect(0, 0, 240, 285);
                    Dialogs.draw();
                }
                break;
            default:
                break;
        }
        if (GameScreen.dialogOpen) {
            Dialogs.draw();
        }
        if (GameScreen.paused) {
            GameScreen.drawPauseMenu();
        }
        GameScreen.drawHud();
    }

    /**
     * Right soft key 1, key bit 4 or a pending pause request opens the pause menu; left soft key
     * 64 sets step 3; otherwise a paid trip handles its payment and outcome keys.
     */
    public static void handleResultInput() {
        if (!GameProgress.isRightSoftKeyPressed(1) && !isKeyPressed(4) && !pauseMenuRequested) {
            if (GameProgress.isLeftSoftKeyPressed(64)) {
                setResultStep(3);
                return;
            }
            switch (resultMode) {
                case 3:
                    if (resultStep == 4) {
                        // Money must be strictly more than the price, so holding exactly entryCost
                        // is not enough.
                        boolean canPay = GameProgress.scoreTable.getMoney() > entryCost;
                        // Cancel on left soft key 8, right soft key 512, or key bit 1 when payment
                        // is impossible: the player returns to mode 5 with the destination
                        // selected.
                        if (!GameProgress.isLeftSoftKeyPressed(8) && !GameProgress.isRightSoftKeyPressed(512) && (canPay || !isKeyPressed(1))) {
                            // Paying deducts the price and counts a game; a bonus trip wins at
                            // once and finishes, a free one returns to step 0, and a normal one
                            // rolls an outcome and shows it at step 5.
                            if (canPay && (GameProgress.isLeftSoftKeyPressed(256) || isKeyPressed(1))) {
                                GameProgress.scoreTable.addMoney(-entryCost, true);
                                roundStarted = true;
                                GameProgress.scoreTable.gamesPlayed++;
                                if (isBonus) {
                                    gameWon = true;
                                    setResultStep(1);
                                    GameProgress.scoreTable.gamesWon++;
                                    return;
                                }
                                if (isFree) {
                                    setResultStep(0);
                                    return;
                                }
                                randomRoll = GameProgress.randomInRange(0, 65536);
                                rollOutcome();
                                setResultStep(5);
                            }
                            return;
                        }
                        setSelected(resultTarget);
                        GameScreen.playerSim.endStep(false);
                        GameScreen.setMode(5);
                        return;
                    }
                    if (resultStep == 5 && (isKeyPressed(1) || Engine.isTouchReleased())) {
                        setResultStep(1);
                    }
                    return;
                default:
                    return;
            }
        }
        pauseMenuRequested = false;
        GameScreen.openPauseMenu();
    }

    /**
     * Ticks the player, the destination and needs while no pause or dialog is up; after a roll,
     * timeLeft counts down and step 5 begins once it is negative, so with timeLeft 0 it is the
     * next update with a positive dt.
     */
    public static void updateResult(int dt) {
        if (!GameScreen.paused && !GameScreen.dialogOpen) {
            GameScreen.getPlayer().tick(dt);
            if (resultTarget != null) {
                resultTarget.tick(dt);
            }
            GameScreen.updateNeeds(dt, 5);
            switch (resultMode) {
                case 3:
                    if (timerActive) {
                        if ((timeLeft -= dt) < 0) {
                            setResultStep(5);
                            GameProgress.setSoftKeys(0, 8);
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Defers the pause menu to the next handleResultInput; ignored at steps 4 and 5 or when
     * already paused.
     */
    public static void requestPauseMenu() {
        if (resultStep != 4 && resultStep != 5 && !GameScreen.paused) {
            pauseMenuRequested = true;
        }
    }

    /**
     * Prices a trip from RouteMap.tripPrices by current-city row and destination column, adds 40%
     * for a bonus and halves it with a discount, both in integer steps, e.g. 250 → 350 → 175. With
     * enough money it shows body 734 for a bonus or 733, otherwise 744; without a destination it
     * counts a game and rolls an outcome at once.
     */
    private static void startPayment(boolean bonus, boolean free) {
        resultCity = 4;
        isFree = free;
        isBonus = bonus;
        roundStarted = true;
        if (resultTarget != null) {
            int row = Engine.cityRow(GameProgress.scoreTable.getCurrentCity());
            int column = Engine.destinationColumn(resultTarget.getKind());
            entryCost = RouteMap.tripPrices[row][column];
            if (isBonus) {
                entryCost = entryCost * 14 / 10;
            }
            if (GameProgress.scoreTable.discount) {
                entryCost /= 2;
            }
            if (GameProgress.scoreTable.getMoney() > entryCost) {
                paymentBodyId = isBonus ? 734 : 733;
                paymentTitleId = 735;
                GameProgress.setSoftKeys(512, 256);
            } else {
                paymentBodyId = 744;
                paymentTitleId = 745;
                GameProgress.setSoftKeys(0, 8);
            }
            Dialogs.showDialog(paymentBodyId, paymentTitleId, true);
        } else {
            GameProgress.scoreTable.gamesPlayed++;
        }
        if (resultTarget == null) {
            randomRoll = GameProgress.randomInRange(0, 65536);
            rollOutcome();
            setResultStep(5);
        }
        timeLeft = 0;
    }

    private static void rollOutcome() {
        // Splits randomRoll into three bands of about a third each (21823 and 43712 out of 65536):
        // the lowest changes no motives, the middle sets motives 2, 1 and 5 to 80 and the top sets
        // them to 66; each band picks one of two texts by randomPercent() > 50. The dialog then
        // opens and the result timer starts.
        if (randomRoll >= 0 && randomRoll < 21823) {
            outcomeBodyId = GameProgress.randomPercent() > 50 ? 742 : 743;
            outcomeTitleId = 737;
        } else if (randomRoll >= 21823 && randomRoll < 43712) {
            outcomeBodyId = GameProgress.randomPercent() > 50 ? 740 : 741;
            outcomeTitleId = 736;
            GameProgress.scoreTable.setMotive(2, 80);
            GameProgress.scoreTable.setMotive(1, 80);
            GameProgress.scoreTable.setMotive(5, 80);
            timeLeft = 0;
        } else if (randomRoll >= 43712) {
            outcomeBodyId = GameProgress.randomPercent() > 50 ? 738 : 739;
            outcomeTitleId = 736;
            GameProgress.scoreTable.setMotive(2, 66);
            GameProgress.scoreTable.setMotive(1, 66);
            GameProgress.scoreTable.setMotive(5, 66);
            timeLeft = 0;
        }
        Dialogs.showDialog(outcomeBodyId, outcomeTitleId, true);
        timerActive = true;
    }

    public static final void resetRandom() {
        randomState = 0L;
    }

    // 48-bit linear congruential generator
    public static final int nextRandom() {
        // Keeps 48 bits of state and returns the top 16 of them, so results are 0..65535; resetRandom
        // makes the sequence repeat.
        return (int) ((randomState = randomState * 25214903917L + 11L & 0xffffffffffffL) >>> 32);
    }

    /**
     * One-time start on the first frame: runs boot stage 0 of GameProgress.loadNextStep.
     */
    public static void startGame() {
        GameProgress.loadNextStep();
    }

    /**
     * Runs once per frame: while the app is paused it paints the pause screen and resumes on
     * release of key bit 1 or 2048; otherwise a pending change exits the old state, enters
     * nextStateId and clears keys, and without one the current state updates. State -1 shuts the
     * app down after the step that set it.
     */
    public static void updateStates() {
        if (appPaused) {
            GameProgress.paintPaused();
            pollKeys();
            if (isKeyReleased(1) || isKeyReleased(2048)) {
                resetKeys();
                appPaused = false;
            }
        } else if (statePending) {
            dispatchState(currentState, 2);
            prevState = currentState;
            statePending = false;
            dispatchState(currentState = nextStateId, 0);
            // Clears keys so the press that caused the change does not count again in the new
            // state.
            resetKeys();
        } else {
            dispatchState(currentState, 1);
        }
        if (currentState == -1) {
            GameCanvas.shutdown();
            GameCanvas.flushGraphics();
            SDKMIDlet.stopRunning();
            return;
        }
    }

    public static void resumeGame() {
        Engine.resume();
        appPaused = false;
    }

    /**
     * Only records the request; the switch happens at the next updateStates call, after the
     * current step has finished.
     */
    public static void setNextState(int stateId, int param) {
        nextStateId = stateId;
        stateParam = param;
        statePending = true;
    }

    // step 0 enters a state, 1 updates it, 2 leaves it
    private static void dispatchState(int stateId, int step) {
        // Negative ids, such as the -2 start value and -1 shutdown, have no handlers.
        if (stateId < 0) {
            return;
        }
        switch (stateId) {
            case 0:
                switch (step) {
                    case 0:
                        GameScreen.enter(stateParam);
                        return;
                    case 1:
                        GameScreen.update();
                        return;
                    case 2:
                        GameScreen.exit();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (step) {
                    case 0:
                        MainMenu.enter(stateParam);
                        return;
                    case 1:
                        MainMenu.update();
                        return;
                    case 2:
                        MainMenu.exit();
                        break;
                    default:
                        break;
                }
                return;
            // State 2 is the more-games menu: it falls back to the main menu with parameter 7 when
            // there is no content or the menu closes, and paces its own frames with waitForFrame.
            case 2:
                switch (step) {
                    case 0:
                        {
                            Toolkit.setTextMode(2);
                            if (!menu.hasContent()) {
                                setNextState(1, 7);
                                return;
                            }
                            menu.open("MAIN_MENU");
                            return;
                        }
                    case 1:
                        menu.update();
                        if (menu.isOpen()) {
                            menu.paint(graphics);
                        }
                        if (!menu.isOpen()) {
                            setNextState(1, 7);
                        }
                        waitForFrame();
                        return;
                    case 2:
                        Toolkit.resetTextMode();
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (step) {
                    case 0:
                        StateController.setState(stateParam);
                        return;
                    case 1:
                        StateController.update();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Keeps frames at least 42 ms apart
    public static void waitForFrame() {
        GameCanvas.flushGraphics();
        pollKeys();
        // 42 ms per frame is about 24 frames per second; e.g. 30 ms after the last frame it sleeps
        // 12 ms.
        if ((frameTime = GameCanvas.elapsedMillis()) - lastFrameTime < 42L) {
            long delay = 42L - (frameTime - lastFrameTime);
            try {
                Thread.sleep(delay);
            } catch (Exception e) {}
        }
        lastFrameTime = GameCanvas.elapsedMillis();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Requests garbage collection, then yields up to ten times, stopping early once the free
     * memory reading falls below the value taken before the request.
     */
    public static void freeMemory() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                return;
            }
        }
    }

    public static long currentTime() {
        return GameCanvas.elapsedMillis();
    }

    /**
     * Does nothing when vibrationEnabled is false.
     */
    public static void vibrate(int millis) {
        if (!vibrationEnabled) {
            return;
        }
        SoundPlayer.getInstance().vibrate(millis);
    }

    // Builds the CRC-16 table and reads the packed resource index
    public static void openResourceIndex() {
        resourceBank = -1;
        resourcePosition = 0;
        // MSB-first table: for each byte, 8 steps shift left and xor crcPolynomial when the top
        // bit of crc xor data is set, masking to 16 bits.
        for (int i = 0; i < 256; i++) {
            int crc = 0;
            int data = i << 8;
            for (int bit = 0; bit < 8; bit++) {
                int next;
                if (((crc ^ data) & 0x8000) != 0) {
                    next = crc << 1 ^ crcPolynomial;
                } else {
                    next = crc << 1;
                }
                data <<= 1;
                crc = next & 0xffff;
            }
            crc16Table[i] = crc;
        }
        try {
            // Index format: an unsigned 16-bit count, then 12 bytes per entry (16-bit key, flag
            // byte, 24-bit offset, bank byte, 24-bit size), all big-endian; any read error ends
            // the load quietly.
            String path = "/head.bfc";
            int count;
            resourceCount = count = (resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path)))
                    .readUnsignedShort();
            resourceKeys = new short[count];
            resourceFlags = new byte[count];
            resourceOffsets = new int[count];
            resourceBanks = new byte[count];
            resourceSizes = new int[count];
            for (int i = 0; i < count; i++) {
                resourceKeys[i] = (short) resourceStream.readUnsignedShort();
                resourceFlags[i] = resourceStream.readByte();
                resourceOffsets[i] = resourceStream.readUnsignedByte() << 16 | resourceStream.readUnsignedByte() << 8
                        | resourceStream.readUnsignedByte();
                resourceBanks[i] = (byte) resourceStream.readUnsignedByte();
                resourceSizes[i] = resourceSize = resourceStream.readUnsignedByte() << 16
                        | resourceStream.readUnsignedByte() << 8 | resourceStream.readUnsignedByte();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * CRC-16 of the name's UTF-16 code units, high byte then low byte, starting from 65535; the
     * result keys packed resources and record stores.
     */
    private static short hashName(String name) {
        int crc = 65535;
        for (int i = 0; i < name.length(); i++) {
            char ch;
            byte high = (byte) ((ch = name.charAt(i)) >> 8);
            int partial = (crc16Table[(high ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
            crc = (crc16Table[((byte) ch ^ partial >> 8) & 0xff] ^ partial << 8) & 0xffff;
        }
        return (short) crc;
    }

    /**
     * Reads a loose file into at most 2048 bytes: a shorter file ends with readByte's EOFException
     * and is copied to an exact-size array, and a longer one is cut at 2048.
     */
    private static byte[] readLooseFile(String name) {
        if (!openResource(name)) {
            return null;
        }
        byte[] buffer = new byte[2048];
        int count = 0;
        byte[] result;
        try {
            for (count = 0; count < 2048; count++) {
                buffer[count] = resourceStream.readByte();
            }
            result = buffer;
        } catch (Exception e) {
            result = new byte[count];
            for (int i = 0; i < count; i++) {
                result[i] = buffer[i];
            }
        }
        return result;
    }

    /**
     * Packed entry first, then the loose file of the same name.
     */
    public static byte[] loadResource(String name) {
        byte[] data;
        if ((data = loadByKey(hashName(name))) == null) {
            return readLooseFile(name);
        }
        return data;
    }

    /**
     * Finds the entry, allocates resourceSize bytes and reads them from the positioned stream;
     * null when the key is not in the index.
     */
    private static byte[] loadByKey(short key) {
        if (!seekResource(key)) {
            return null;
        }
        byte[] data;
        readFully(data = new byte[resourceSize], 0, resourceSize);
        return data;
    }

    /**
     * Packed only, with no loose-file fallback.
     */
    public static byte[] loadPacked(String name) {
        return loadByKey(hashName(name));
    }

    /**
     * Prefers the packed entry; otherwise opens /name from the application resources as the shared
     * stream, closing the previous one.
     */
    private static boolean openResource(String name) {
        if (seekResource(hashName(name))) {
            return true;
        }
        try {
            InputStream stream;
            if ((stream = name.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString())) == null) {
                return false;
            }
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception e) {}
            }
            // The loose file takes the stream, so the bank is forgotten and a later packed
            // resource reopens it.
            resourceBank = -1;
            resourceStream = new DataInputStream(stream);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Positions the stream at a packed resource, reusing the open bank when it can skip forward
    private static boolean seekResource(short key) {
        int index = -1;
        for (int i = 0; i < resourceCount; i++) {
            if (resourceKeys[i] == key) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            resourceSize = resourceSizes[index];
            // Reuse needs the same bank and a target at or after the current position, since the
            // stream only moves forward; e.g. at 1000 in bank 2, an entry at 1500 in bank 2 skips
            // 500 bytes.
            if (resourceBank == resourceBanks[index] && resourcePosition <= resourceOffsets[index]) {
                int skip = resourceOffsets[index] - resourcePosition;
                resourcePosition += skip;
                try {
                    for (; skip > 0; skip = (int) (skip - resourceStream.skip(skip))) {}
                } catch (Exception e) {}
                return true;
            }
            // Otherwise the old stream is closed and /<bank>.bfc is opened afresh and skipped to
            // the entry's offset.
            try {
                if (resourceStream != null) {
                    try {
                        resourceStream.close();
                        resourceBank = -1;
                    } catch (Exception e) {}
                    resourceStream = null;
                }
                // skipBytes repeats the skip until the offset is reached, as one skip may fall short.
                (resourceStream = new DataInputStream(canvas.getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(resourceBanks[index]).append(".bfc").toString())))
                        .skipBytes(resourceOffsets[index]);
                resourceBank = resourceBanks[index];
                resourcePosition = resourceOffsets[index];
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Loops because read may return fewer bytes than asked; resourcePosition is advanced up front,
     * and an error returns null.
     */
    private static byte[] readFully(byte[] buffer, int offset, int length) {
        resourcePosition += length;
        try {
            while (length > 0) {
                int read = resourceStream.read(buffer, offset, length);
                length -= read;
                offset += read;
            }
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Big-endian 16-bit read; on error it returns -1, which is also a valid value, and the
     * position counter moves either way.
     */
    public static short readShort() {
        resourcePosition += 2;
        try {
            return resourceStream.readShort();
        } catch (Exception e) {
            return -1;
        }
    }

    public static int readUnsignedByte() {
        resourcePosition++;
        try {
            return resourceStream.readUnsignedByte();
        } catch (Exception e) {
            return -1;
        }
    }

    public static byte readByte() {
        resourcePosition++;
        try {
            return resourceStream.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    public static int readInt() {
        resourcePosition += 4;
        try {
            return resourceStream.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The record id is the absolute value of the name hash, so it lies in 0 to 32768.
     */
    public static void saveRecord(byte[] data, String name) {
        Toolkit.saveRecord(Math.abs(hashName(name)), data);
    }

    public static byte[] loadRecord(String name) {
        return Toolkit.loadRecord(Math.abs(hashName(name)));
    }

    /**
     * Called once per frame: the last held bits become the previous ones, latched presses become
     * held, and released keys leave the latch after being held for this frame, so a key pressed
     * and released between two polls is still seen held for one frame.
     */
    public static void pollKeys() {
        try {
            Thread.sleep(5L);
        } catch (Exception e) {}
        keysPrevious = keysHeld;
        keysHeld = keysLatched;
        keysLatched &= ~keysReleased;
        keysReleased = 0;
    }

    /**
     * Maps a key code to its group bit; codes in no group map to 1048576, bit 20, outside bits 0
     * to 12.
     */
    private static int keyBit(int keyCode) {
        for (int group = 0; group < keyGroups.length; group++) {
            for (int i = 0; i < keyGroups[group].length; i++) {
                if (keyCode == keyGroups[group][i]) {
                    return 1 << group;
                }
            }
        }
        return 1048576;
    }

    /**
     * Event callback: forwards the key to the more-games menu while it is the active, unpaused
     * state, refreshing moreGamesReady when the menu returns 1, then latches the key's bit.
     */
    public static void keyPressed(int keyCode) {
        if (currentState == 2 && !appPaused && menu.handleKey(keyCode) == 1) {
            moreGamesReady = menu.hasContent();
        }
        keysLatched |= keyBit(keyCode);
    }

    public static void keyReleased(int keyCode) {
        keysReleased |= keyBit(keyCode);
    }

    /**
     * True if any bit of mask is held this frame.
     */
    public static boolean isKeyDown(int mask) {
        if ((keysHeld & mask) > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame a bit of mask goes from up to down.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keysHeld & mask) > 0 && (keysPrevious & mask) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the first frame after a bit of mask goes up.
     */
    public static boolean isKeyReleased(int mask) {
        if ((keysPrevious & mask) > 0 && (keysHeld & mask) == 0) {
            return true;
        }
        return false;
    }

    public static void resetKeys() {
        keysHeld = 0;
        keysPrevious = 0;
        keysLatched = 0;
        keysReleased = 0;
    }

    /**
     * Points the drawing wrappers at image, or back at defaultGraphics for null.
     */
    public static void setRenderTarget(BitmapImage image) {
        if (image == null) {
            graphics = defaultGraphics;
            return;
        }
        graphics = image.getGraphics();
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    public static void setColor(int red, int green, int blue) {
        // Packs the components as 0xRRGGBB, keeping the low 8 bits of each.
        graphics.setColor((red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff);
    }

    public static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static void drawImage(BitmapImage image, int x, int y) {
        graphics.drawImage(image, x, y, 0);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * A full 360 degree arc inside the given box.
     */
    public static void drawEllipse(int x, int y, int width, int height) {
        graphics.drawArc(x, y, width, height, 0, 360);
    }

    public static void fillEllipse(int x, int y, int width, int height) {
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    public static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static int getClipX() {
        return graphics.getClipX();
    }

    public static int getClipY() {
        return graphics.getClipY();
    }

    public static int getClipWidth() {
        return graphics.getClipWidth();
    }

    public static int getClipHeight() {
        return graphics.getClipHeight();
    }

    public static void drawRegion(BitmapImage image, int sourceX, int sourceY, int width, int height, int transform,
            int x, int y) {
        // Uses anchor 20, top-left, for every region.
        graphics.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, 20);
    }

    /**
     * Reads image bytes from the packed index only, decodes them, then collects garbage and sleeps
     * 10 ms; returns null when the name is not packed.
     */
    private static BitmapImage decodeImage(String name, String unused) {
        short key = hashName(name);
        byte[] data;
        if ((data = loadByKey(key)) == null) {
            return null;
        }
        BitmapImage image = Toolkit.createImage(data, 0, data.length);
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {}
        return image;
    }
}
