/*
 * Loads fixed game tables from three assets when the object is built: object kinds with their
 * animations, use cells and actions, tile code tables, items, rosters, level layouts and colour
 * palettes. Index-based getters then serve those tables. The loaders turn a lot level, a street
 * map or the world map into a 64x64 grid of cell flags plus one or two tile layers, and create the
 * map's objects and characters through GameScreen. refreshView scrolls and draws the main layer,
 * then sorts, culls and renders objects using the same fixed-point conversions the loaders use,
 * and findPath runs an A* search over the cell flags. resetHomeSpawns must run before loadLevel(0)
 * or readHomeSpawns, and setViewport before a layer is built, because setOrigin reads the view
 * fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RouteMap {
   /**
    * From kindGroup to animSlots, each array has one entry per object kind and is sized by the
    * count read at the start of loadKindTables.
    */
   private byte[] kindGroup;
   private short[] kindNameId;
   private short[] unitHeight;
   private int[] kindFlags;
   /**
    * A -1 in the asset is stored here as 0, so callers always get a usable bit set.
    */
   private short[] handledBits;
   private short[] unitAttack;
   private short[] unitDefense;
   private byte[] footprintWidth;
   private byte[] footprintHeight;
   private short[] initialAnim;
   /**
    * One list per kind, of varying length; getAnimSlot returns 0 for an index past the end of a
    * kind's list.
    */
   private short[][] animSlots;
   /**
    * Five bytes per kind, laid out as described in loadKindTables.
    */
   private byte[] useCellX;
   /**
    * Same layout as useCellX, and slot kind * 5 holds the same count in both arrays.
    */
   private byte[] useCellY;
   /**
    * Action lists of all kinds stored back to back, with room for count * 5 entries in total;
    * actionStart gives each kind's range.
    */
   private short[] actions;
   /**
    * count + 1 running offsets, so actionStart[kind + 1] - actionStart[kind] is that kind's action
    * count.
    */
   private short[] actionStart;
   /**
    * Four entries per animation, one per facing 0 to 3, read through getFacingAnim.
    */
   private short[] facingAnims;
   /**
    * One row per mode; pose p uses entry 2p for the base animation and 2p + 1 for the overlay.
    */
   private short[][] poseAnims;
   /**
    * Rows of tile codes; the map builders use fixed row numbers and either index a row directly or
    * search it with findTileCode, so rows with the same entry order are read as parallel tables.
    */
   private byte[][] tileCodeTables;
   /**
    * The six item arrays share one index and are sized by the item count in asset 54.
    */
   private short[] itemNameId;
   private short[] itemSlot;
   private int[] itemFlags;
   private short[] itemPrice;
   private short[] itemValueB;
   private byte[] itemLevel;
   /**
    * The roster arrays share one index: rosterItems holds an item index, rosterSeed a byte that
    * getRosterSeed scales, and rosterTable a list of byte values widened to short.
    */
   private byte[] rosterItems;
   private byte[] rosterSeed;
   private short[][] rosterTable;
   /**
    * One marker object type per level, read in loadLevelTables; findMarkerLevel maps a type back
    * to its level.
    */
   private short[] markerKinds;
   /**
    * Level layout arrays are indexed [level][entry]. Blocks are rectangles in cell units, doors
    * are runs of cells, and spawns are records of cell, object kind and facing.
    */
   private byte[][] blockX;
   private byte[][] blockY;
   private byte[][] blockWidth;
   private byte[][] blockHeight;
   private byte[][] blockFloor;
   private byte[][] blockWall;
   private byte[][] doorX;
   private byte[][] doorY;
   /**
    * loadLevel makes a door's length negative when the door runs along y; the magnitude is always
    * the cell count.
    */
   private byte[][] doorLength;
   private byte[][] spawnX;
   private byte[][] spawnY;
   private short[][] spawnKind;
   private byte[][] spawnFacing;
   /**
    * Public 5x5 table; rows and columns 0 to 3 are symmetric with a zero diagonal, while column 4
    * is all zero and row 4 is not.
    */
   public static final int[][] tripPrices = new int[][]{{0, 225, 250, 310, 0}, {225, 0, 200, 320, 0}, {250, 200, 0, 325, 0}, {310, 320, 325, 0, 0}, {340, 315, 280, 250, 0}};
   /**
    * Each row lists the spawn object types loadStreetMap chooses from, indexed by
    * GameProgress.cityIndexOfMap.
    */
   private static int[][] streetSpawnKinds = new int[][]{{3, 17, 39}, {42, 45, 3}, {3, 55, 57}, {50, 49, 3}};
   /**
    * Set by loadLevel; level 0 spawns from the home spawn slots rather than the static table.
    */
   private int currentLevel;
   /**
    * Length 1; only the city lot branch of loadLevel writes and reads it.
    */
   private int[] visitorIds;
   public boolean dirty;
   public boolean enabled = true;
   /**
    * 200 spawn slots. homeSpawnX and homeSpawnY hold cell x and y, homeSpawnKind holds the object
    * kind with -1 meaning free, and homeSpawnFacing holds the direction.
    */
   private byte[] homeSpawnX;
   private byte[] homeSpawnY;
   private short[] homeSpawnKind;
   private byte[] homeSpawnFacing;
   /**
    * View rectangle in screen pixels; refreshView clips to it and places scrollX and scrollY at
    * its centre.
    */
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;
   /**
    * loadLevel sets it to the player's partner on level 0 and to -1 on every other level.
    */
   public int selectedUnit = -1;
   /**
    * colBase and rowBase are pixel offsets added by toColumn and toRow; xOffset and yOffset hold
    * the same offsets in 16.16 fixed point for toScreenX, toScreenY and their inverses.
    * resetLayers sets all four.
    */
   private int colBase;
   private int rowBase;
   private int xOffset;
   private int yOffset;
   /**
    * The grid is 64x64 once resetLayers runs, and the half sizes centre it so cell coordinates run
    * from -32 to 31 on each axis.
    */
   private int gridWidth;
   private int gridHeight;
   private int halfGridWidth;
   private int halfGridHeight;
   /**
    * One byte per cell of the 64x64 grid. Bit 128 blocks movement, and bit 64 marks block walls
    * for isBesideWall. Bits 32 and 16 change path step costs. In loadLevel the low four bits hold
    * the block index + 1.
    */
   private byte[] cellFlags;
   /**
    * loadLevel builds these only when they are missing and reuses them afterwards, while
    * loadStreetMap and buildWorldMap replace mainLayer on every call; releaseLayers drops both.
    */
   private TileLayer mainLayer;
   private TileLayer overlayLayer;
   /**
    * Screen position of the view centre in 16.16 fixed point.
    */
   private int scrollX;
   private int scrollY;
   /**
    * Read from asset 50; colorPalettes holds lists of int colours and paletteData holds byte lists
    * whose values buildPalette uses as palette indexes.
    */
   private int[][] colorPalettes;
   private byte[][] paletteData;
   /**
    * Cells of the current findPath request, in world cell coordinates.
    */
   private int startX;
   private int startY;
   private int targetX;
   private int targetY;
   /**
    * Up to 10 cell pairs; with pathFlags bit 1, findPath adds a penalty to any cell listed here.
    */
   private int[] markers;
   private int markerCount;
   /**
    * World cell that local cell (0, 0) of the 32x32 search window stands for.
    */
   private int originCellX;
   private int originCellY;
   /**
    * Packed local cells with x in the low byte and y in the next byte; 1024 slots cover every cell
    * of the 32x32 window, so the list cannot overflow.
    */
   private short[] openList;
   private int openCount;
   /**
    * One long per local column; bit y is set once that cell has been closed.
    */
   private long[] closedBits;
   /**
    * The search arrays are indexed [x][y] in local window cells, and parents use the same packing
    * as openList.
    */
   private short[][] parentLinks;
   private int[][] scoreTotal;
   private int[][] scoreCost;
   private int[][] scoreHeuristic;
   /**
    * Holds up to 256 packed cells while findPath walks back from the target to the start.
    */
   private short[] pathTrace;
   /**
    * Bit 1 enables marker penalties, bits 2 and 4 enable flag-based step costs (bit 2 also makes
    * bit-32 cells cheap), and bit 8 adds turn penalties.
    */
   private int pathFlags;

   public RouteMap() {
      this.visitorIds = new int[1];
      // Each loader opens its own asset and consumes it through GameController's read calls; the
      // buffers below are sized for findPath's 32x32 window.
      this.loadKindTables();
      this.loadLevelTables();
      this.loadColorTables();
      this.openList = new short[1024];
      this.openCount = 0;
      this.closedBits = new long[32];
      this.parentLinks = new short[32][32];
      this.scoreCost = new int[32][32];
      this.scoreTotal = new int[32][32];
      this.scoreHeuristic = new int[32][32];
      this.pathTrace = new short[256];
      this.markerCount = 0;
      this.markers = new int[20];
   }

   /**
    * Reads asset 54 field by field in a fixed order, so any change to the asset layout needs the
    * same change to these reads. Per-kind records come first, then the facing and pose animation
    * tables, the tile code tables, items and rosters.
    */
   private void loadKindTables() {
      GameController.hasAsset(54);
      short count = GameController.readShort();
      this.kindGroup = new byte[count];
      this.kindNameId = new short[count];
      this.unitHeight = new short[count];
      this.kindFlags = new int[count];
      this.handledBits = new short[count];
      this.unitAttack = new short[count];
      this.unitDefense = new short[count];
      this.footprintWidth = new byte[count];
      this.footprintHeight = new byte[count];
      this.initialAnim = new short[count];
      this.animSlots = new short[count][];
      this.actions = new short[count * 5];
      this.actionStart = new short[count + 1];
      this.useCellX = new byte[count * 5];
      this.useCellY = new byte[count * 5];

      for(int kind = 0; kind < count; ++kind) {
         this.kindGroup[kind] = GameController.readByte();
         this.kindNameId[kind] = GameProgress.readObjectId();
         this.unitHeight[kind] = GameProgress.readObjectId();
         this.kindFlags[kind] = GameController.readInt();
         this.handledBits[kind] = GameProgress.readObjectId();
         if(this.handledBits[kind] == -1) {
            this.handledBits[kind] = 0;
         }

         this.unitAttack[kind] = GameController.readShort();
         this.unitDefense[kind] = GameController.readShort();
         this.footprintWidth[kind] = GameController.readByte();
         this.footprintHeight[kind] = GameController.readByte();
         this.initialAnim[kind] = GameProgress.readObjectId();
         byte animCount = GameController.readByte();
         this.animSlots[kind] = new short[animCount];

         for(int i = 0; i < animCount; ++i) {
            this.animSlots[kind][i] = GameController.readShort();
         }

         byte frameCount = GameController.readByte();
         // Slot base holds the use-cell count and slots base + 1 to base + 4 hold the offsets, so
         // a kind can have at most four use cells. Example: kind 3 with two cells uses slots 15 to
         // 17.
         int base = kind * 5;
         this.useCellX[base] = frameCount;
         this.useCellY[base] = frameCount;

         for(int i = 1; i <= frameCount; ++i) {
            this.useCellX[base + i] = GameController.readByte();
            this.useCellY[base + i] = GameController.readByte();
         }

         byte actionCount = GameController.readByte();
         // actionStart is a running offset, and kind u owns actions[actionStart[u] ..
         // actionStart[u + 1]). Example: counts 2, 0, 3 give starts 0, 2, 2, 5. The total must
         // fit in count * 5.
         short start = this.actionStart[kind];
         this.actionStart[kind + 1] = (short)(start + actionCount);

         for(int i = 0; i < actionCount; ++i) {
            this.actions[start + i] = GameProgress.readObjectId();
         }
      }

      this.animSlots = GameController.same(this.animSlots);
      // Four slots per animation, matching getFacingAnim's (anim << 2) + facing.
      int slotCount = GameController.readShort() << 2;
      this.facingAnims = new short[slotCount];

      for(int i = 0; i < slotCount; ++i) {
         this.facingAnims[i] = GameProgress.readObjectId();
      }

      byte pairCount = GameController.readByte();
      this.poseAnims = new short[pairCount][];

      for(int i = 0; i < pairCount; ++i) {
         // The stored length counts pairs, and getPoseAnim reads pose << 1 and the entry
         // after it.
         int length = GameController.readByte() << 1;
         this.poseAnims[i] = new short[length];

         for(int j = 0; j < length; ++j) {
            this.poseAnims[i][j] = GameController.readShort();
         }
      }

      this.poseAnims = GameController.same(this.poseAnims);
      GameController.readByte();
      GameController.readByte();
      byte tableCount = GameController.readByte();
      this.tileCodeTables = new byte[tableCount][];

      for(int i = 0; i < tableCount; ++i) {
         byte length = GameController.readByte();
         this.tileCodeTables[i] = new byte[length];

         for(int j = 0; j < length; ++j) {
            this.tileCodeTables[i][j] = GameController.readByte();
         }
      }

      this.tileCodeTables = GameController.same(this.tileCodeTables);
      // Counts read with readByte are signed, so each of these lists can hold at most 127 entries
      // before the count turns negative.
      byte itemCount = GameController.readByte();
      this.itemNameId = new short[itemCount];
      this.itemSlot = new short[itemCount];
      this.itemFlags = new int[itemCount];
      this.itemPrice = new short[itemCount];
      this.itemValueB = new short[itemCount];
      this.itemLevel = new byte[itemCount];

      for(int i = 0; i < itemCount; ++i) {
         this.itemNameId[i] = GameProgress.readObjectId();
         this.itemSlot[i] = GameProgress.readObjectId();
         this.itemFlags[i] = GameController.readInt();
         this.itemPrice[i] = GameController.readShort();
         this.itemValueB[i] = GameController.readShort();
         this.itemLevel[i] = GameController.readByte();
      }

      byte rosterCount = GameController.readByte();
      this.rosterItems = new byte[rosterCount];
      this.rosterSeed = new byte[rosterCount];
      this.rosterTable = new short[rosterCount][];

      for(int i = 0; i < rosterCount; ++i) {
         this.rosterItems[i] = GameController.readByte();
         this.rosterSeed[i] = GameController.readByte();
         byte length = GameController.readByte();
         this.rosterTable[i] = new short[length];

         for(int j = 0; j < length; ++j) {
            this.rosterTable[i][j] = GameController.readByte();
         }
      }

      this.rosterTable = GameController.same(this.rosterTable);
   }

   /**
    * Reads asset 52: for each level a marker type, then the block, door and spawn records, each
    * list prefixed by its count. Spawn counts are read as shorts, block and door counts as bytes.
    */
   private void loadLevelTables() {
      GameController.hasAsset(52);
      byte count = GameController.readByte();
      this.markerKinds = new short[count];
      this.blockX = new byte[count][];
      this.blockY = new byte[count][];
      this.blockWidth = new byte[count][];
      this.blockHeight = new byte[count][];
      this.blockFloor = new byte[count][];
      this.blockWall = new byte[count][];
      this.doorX = new byte[count][];
      this.doorY = new byte[count][];
      this.doorLength = new byte[count][];
      this.spawnX = new byte[count][];
      this.spawnY = new byte[count][];
      this.spawnKind = new short[count][];
      this.spawnFacing = new byte[count][];

      for(int level = 0; level < count; ++level) {
         this.markerKinds[level] = GameProgress.readFrameId();
         byte blockCount = GameController.readByte();
         this.blockX[level] = new byte[blockCount];
         this.blockY[level] = new byte[blockCount];
         this.blockWidth[level] = new byte[blockCount];
         this.blockHeight[level] = new byte[blockCount];
         this.blockFloor[level] = new byte[blockCount];
         this.blockWall[level] = new byte[blockCount];

         for(int i = 0; i < blockCount; ++i) {
            this.blockX[level][i] = GameController.readByte();
            this.blockY[level][i] = GameController.readByte();
            this.blockWidth[level][i] = GameController.readByte();
            this.blockHeight[level][i] = GameController.readByte();
            this.blockFloor[level][i] = (byte)GameProgress.readFrameId();
            this.blockWall[level][i] = (byte)GameProgress.readFrameId();
         }

         byte doorCount = GameController.readByte();
         this.doorX[level] = new byte[doorCount];
         this.doorY[level] = new byte[doorCount];
         this.doorLength[level] = new byte[doorCount];

         for(int i = 0; i < doorCount; ++i) {
            this.doorX[level][i] = GameController.readByte();
            this.doorY[level][i] = GameController.readByte();
            this.doorLength[level][i] = GameController.readByte();
         }

         short spawnCount = GameController.readShort();
         this.spawnX[level] = new byte[spawnCount];
         this.spawnY[level] = new byte[spawnCount];
         this.spawnKind[level] = new short[spawnCount];
         this.spawnFacing[level] = new byte[spawnCount];

         for(int i = 0; i < spawnCount; ++i) {
            this.spawnX[level][i] = GameController.readByte();
            this.spawnY[level][i] = GameController.readByte();
            this.spawnKind[level][i] = GameProgress.readFrameId();
            this.spawnFacing[level][i] = (byte)GameProgress.readFrameId();
         }
      }

      this.blockX = GameController.same(this.blockX);
      this.blockY = GameController.same(this.blockY);
      this.blockWidth = GameController.same(this.blockWidth);
      this.blockHeight = GameController.same(this.blockHeight);
      this.blockFloor = GameController.same(this.blockFloor);
      this.blockWall = GameController.same(this.blockWall);
      this.doorX = GameController.same(this.doorX);
      this.doorY = GameController.same(this.doorY);
      this.doorLength = GameController.same(this.doorLength);
      this.spawnX = GameController.same(this.spawnX);
      this.spawnY = GameController.same(this.spawnY);
      this.spawnKind = GameController.same(this.spawnKind);
      this.spawnFacing = GameController.same(this.spawnFacing);
   }

   public final int getLevel() {
      return this.currentLevel;
   }

   public final int getMarkerKind(int level) {
      return this.markerKinds[level];
   }

   /**
    * Searches markerKinds for the type and returns its level index, or -1 when no level uses that
    * type.
    */
   public final int findMarkerLevel(int kind) {
      return GameController.indexOf(kind, this.markerKinds);
   }

   /**
    * Takes the first slot with kind -1, sets the kind to 7 and stores the cells of x and y (fixed point >>
    * 18). Both cells must fit in a signed byte.
    */
   public final int addHomeSpawn(int kind, int x, int y, int direction) {
      // When all 200 slots are taken the index is -1 and the array store on the next line throws.
      int slot = GameController.indexOf(-1, this.homeSpawnKind);
      this.homeSpawnKind[slot] = 7;
      this.homeSpawnX[slot] = (byte)(x >> 18);
      this.homeSpawnY[slot] = (byte)(y >> 18);
      this.homeSpawnFacing[slot] = (byte)direction;
      return slot;
   }

   public final void clearHomeSpawn(int slot) {
      // Kind -1 marks the slot free for addHomeSpawn and for the spawn loop in loadLevel.
      this.homeSpawnKind[slot] = -1;
      this.homeSpawnX[slot] = 0;
      this.homeSpawnY[slot] = 0;
      this.homeSpawnFacing[slot] = -1;
      // Also asks the score table to reset what it keeps for this slot, so a later addHomeSpawn
      // reusing the slot starts from a clean record.
      GameProgress.scoreTable.clearObjectState(0, slot);
   }

   /**
    * Allocates the 200 slots on first use, marks every slot free, then copies level 0's spawn
    * records into the first slots; level 0 must have at most 200 spawns. Slots past the copied
    * records get kind -1, but their x, y and facing keep older values, which the spawn loop
    * ignores because it skips kind -1.
    */
   public final void resetHomeSpawns() {
      if(this.homeSpawnX == null) {
         this.homeSpawnX = new byte[200];
         this.homeSpawnY = new byte[200];
         this.homeSpawnKind = new short[200];
         this.homeSpawnFacing = new byte[200];
      }

      GameController.fill(this.homeSpawnKind, -1);
      byte[] xs = this.spawnX[0];
      byte[] ys = this.spawnY[0];
      short[] kinds = this.spawnKind[0];
      byte[] facings = this.spawnFacing[0];
      System.arraycopy(xs, 0, this.homeSpawnX, 0, xs.length);
      System.arraycopy(ys, 0, this.homeSpawnY, 0, ys.length);
      System.arraycopy(kinds, 0, this.homeSpawnKind, 0, kinds.length);
      System.arraycopy(facings, 0, this.homeSpawnFacing, 0, facings.length);
   }

   /**
    * Five bytes per slot in kind, x, y, facing order, the same as writeHomeSpawns; 200 slots make
    * 1000 bytes. resetHomeSpawns must have allocated the arrays first.
    */
   public final void readHomeSpawns(DataInputStream stream) throws IOException {
      for(int i = 0; i < this.homeSpawnKind.length; ++i) {
         this.homeSpawnKind[i] = stream.readShort();
         this.homeSpawnX[i] = stream.readByte();
         this.homeSpawnY[i] = stream.readByte();
         this.homeSpawnFacing[i] = stream.readByte();
      }

   }

   /**
    * Must write fields in the same order readHomeSpawns reads them, or saved slots load into the
    * wrong arrays.
    */
   public final void writeHomeSpawns(DataOutputStream stream) throws IOException {
      for(int i = 0; i < this.homeSpawnKind.length; ++i) {
         stream.writeShort(this.homeSpawnKind[i]);
         stream.writeByte(this.homeSpawnX[i]);
         stream.writeByte(this.homeSpawnY[i]);
         stream.writeByte(this.homeSpawnFacing[i]);
      }

   }

   public final void setViewport(int x, int y, int width, int height) {
      this.viewX = 0;
      this.viewY = 0;
      this.viewWidth = width;
      this.viewHeight = height;
   }

   public final int getViewX() {
      return this.viewX;
   }

   public final int getViewWidth() {
      return this.viewWidth;
   }

   public final int getViewHeight() {
      return this.viewHeight;
   }

   /**
    * Sets the 64x64 grid and the screen offsets that every coordinate conversion uses, then clears
    * all cell flags. Example: cell (0, 0) sits at grid index 32 + 32 * 64 = 2080.
    */
   private void resetLayers() {
      this.gridWidth = 64;
      this.gridHeight = 64;
      this.halfGridWidth = this.gridWidth >> 1;
      this.halfGridHeight = this.gridHeight >> 1;
      this.colBase = 256;
      this.xOffset = this.colBase << 16;
      this.rowBase = 132;
      this.yOffset = this.rowBase << 16;
      if(this.cellFlags == null) {
         this.cellFlags = new byte[this.gridWidth * this.gridHeight];
      }

      GameController.fill(this.cellFlags, 0);
   }

   /**
    * This rebuilds the cell grid and both tile layers for a level, then creates the level's
    * objects. The layers are created once and reused, and the overlay becomes the main layer's
    * overlay so it scrolls and redraws along with it.
    */
   public final void loadLevel(int level) {
      this.dirty = true;
      this.currentLevel = level;
      this.resetLayers();
      if(this.mainLayer == null) {
         BitmapImage image = GameController.loadImage(36);
         TileLayer layer = new TileLayer(64, 64, image);
         layer.setOrigin(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         layer.prepare();
         this.mainLayer = layer;
      }

      if(this.overlayLayer == null) {
         BitmapImage image = GameController.loadImage(37);
         TileLayer layer = new TileLayer(64, 64, image);
         this.overlayLayer = layer;
         layer.setOrigin(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         this.mainLayer.overlay = layer;
      }

      byte[] blockX = this.blockX[level];
      byte[] blockY = this.blockY[level];
      byte[] blockWidth = this.blockWidth[level];
      byte[] blockHeight = this.blockHeight[level];
      byte[] blockFloor = this.blockFloor[level];
      byte[] blockWall = this.blockWall[level];
      byte[] doorX = this.doorX[level];
      byte[] doorY = this.doorY[level];
      byte[] doorLength = this.doorLength[level];
      int blockCount = blockX.length;
      int doorCount = doorX.length;

      // Mark block interiors with their index and surround them with walls
      for(int i = 0; i < blockCount; ++i) {
         byte left = blockX[i];
         byte top = blockY[i];
         byte width = blockWidth[i];
         byte height = blockHeight[i];
         // Interior cells get the block index + 1 together with bit 16, and the ring one cell
         // outside gets bit 128. The top and bottom rows are widened by one cell on each side so
         // the corners are included. Example: block 0 at (2, 3) of size 4x2 sets cells x 2 to 5, y
         // 3 to 4 to 17, rings rows y 2 and y 5 from x 1 to 6, and rings columns x 1 and x 6 for y
         // 3 to 4.
         this.fillCellFlags(left, top, width, height, 255, i + 1 | 16);
         this.fillCellFlags(left - 1, top - 1, width + 2, 1, 255, 128);
         this.fillCellFlags(left - 1, top + height, width + 2, 1, 255, 128);
         this.fillCellFlags(left - 1, top, 1, height, 255, 128);
         this.fillCellFlags(left + width, top, 1, height, 255, 128);
      }

      // Open doorways through the walls; the sign of the length stores the orientation
      for(int i = 0; i < doorCount; ++i) {
         byte left = doorX[i];
         byte top = doorY[i];
         int length = Math.abs(doorLength[i]);
         // The cell left of the door's first cell decides the axis: a wall there means the door
         // runs along x, otherwise along y. Math.abs lets a reload of the level read the already
         // negated length and produce the same result, and keepMask -129 clears only bit 128.
         if((this.getCellFlags(left - 1, top) & 128) != 0) {
            this.fillCellFlags(left, top, length, 1, -129, 0);
         } else {
            this.fillCellFlags(left, top, 1, length, -129, 0);
            doorLength[i] = (byte)(-length);
         }
      }

      // The ground starts as one tile code everywhere, with a different code when
      // GameProgress.getFocus() is 6, and the overlay starts empty with -1 in every cell.
      if(GameProgress.getFocus() == 6) {
         GameController.fill(this.mainLayer.cells, 107);
      } else {
         GameController.fill(this.mainLayer.cells, 16);
      }

      GameController.fill(this.overlayLayer.cells, -1);
      // The block and door passes work in tile coordinates: with column = 32 + cell x, a cell row
      // maps to tile x = column - row and tile y = column + row. The border pass further down maps
      // tiles back to cells through toIsoX and toIsoY.
      int centerColumn = this.halfGridWidth;

      for(int i = 0; i < blockCount; ++i) {
         int column = centerColumn + blockX[i];
         int row = blockY[i];
         byte width = blockWidth[i];
         byte height = blockHeight[i];
         byte floor = blockFloor[i];
         byte wall = blockWall[i];
         TileLayer layer = this.mainLayer;
         byte[] ground = layer.cells;
         byte[] overlay = this.overlayLayer.cells;
         int stride = layer.cellWidth;
         // A block covers width + height tile columns, starting height columns left of its corner
         // column. The back edge rises for the first height columns and falls after them, and the
         // front edge falls for the first width columns and rises after them.
         int span = width + height;
         byte floorTile = this.getTileCode(5, floor);
         byte lowWallTile = this.getTileCode(12, wall);
         byte highWallTile = this.getTileCode(18, wall);
         byte lowEdgeTile = this.getTileCode(8, wall);
         byte highEdgeTile = this.getTileCode(14, wall);
         int x = column - row - height;
         int backY = column + row + height;
         int frontY = backY + 1;

         for(int step = 0; step < span; ++step) {
            boolean alongHeight = step < height;
            boolean alongWidth = step < width;
            // Example with width 2 and height 1: relative to the first backY, the back edge is at
            // 0, 0, +1 and the front edge at +1, +2, +2 across the three columns.
            overlay[x + backY * stride] = alongHeight ? lowWallTile : highWallTile;
            overlay[x + (backY - 1) * stride] = alongHeight ? lowEdgeTile : highEdgeTile;
            overlay[x + frontY * stride] = alongWidth ? (byte)56 : (byte)48;
            // The ground fill runs from row backY to row frontY + 1 of the current column.
            int depth = frontY - backY + 2;

            for(int k = 0; k < depth; ++k) {
               ground[x + (backY + k) * stride] = floorTile;
            }

            // The first and last columns also get end pieces from tables 20 and 21 just outside
            // the back edge.
            if(step == 0) {
               overlay[x - 1 + backY * stride] = this.getTileCode(20, wall);
            } else if(step == span - 1) {
               overlay[x + 1 + backY * stride] = this.getTileCode(21, wall);
            }

            ++x;
            if(step != width - 1) {
               frontY += alongWidth ? 1 : -1;
            }

            if(step != height - 1) {
               backY += alongHeight ? -1 : 1;
            }
         }
      }

      // The door tile pass reads the cells on either side of each door: above and below for a door
      // along x, left and right for a door along y.
      for(int i = 0; i < doorCount; ++i) {
         byte left = doorX[i];
         byte top = doorY[i];
         byte length = doorLength[i];
         int before;
         int after;
         if(length > 0) {
            before = this.getCellFlags(left, top - 1);
            after = this.getCellFlags(left, top + 1);
         } else {
            before = this.getCellFlags(left - 1, top);
            after = this.getCellFlags(left + 1, top);
         }

         // The low four bits hold block index + 1, so a cell outside every block gives -1 here,
         // and the defaults 3 and 0 are then used as table indexes.
         int beforeBlock = (before & 15) - 1;
         int afterBlock = (after & 15) - 1;
         byte beforeFloor = beforeBlock == -1 ? (byte)3 : blockFloor[beforeBlock];
         byte afterWall = afterBlock == -1 ? (byte)0 : blockWall[afterBlock];
         int size = Math.abs(length);
         int direction = length < 0 ? 2 : 1;
         int column = centerColumn + left;
         int stride = this.mainLayer.cellWidth;
         byte[] overlay = this.overlayLayer.cells;
         int x = column - top;
         int y = column + top;
         // Direction 1, a door along x, walks down-right: upper, middle and base frame tiles
         // first, then size cleared columns with a base tile under each, then code 52 at the far
         // end. Direction 2 walks up-right and draws the same parts in reverse order.
         if((direction & 1) != 0) {
            --x;
            byte upperTile = this.getTileCode(24, afterWall);
            byte middleTile = this.getTileCode(25, afterWall);
            byte baseTile = this.getTileCode(7, beforeFloor);
            int index = x + y * stride;
            overlay[index] = upperTile;
            index += stride;
            overlay[index] = middleTile;
            overlay[index + stride] = baseTile;

            for(int k = 0; k < size; ++k) {
               ++x;
               ++y;
               index = x + y * stride;
               overlay[index] = -1;
               index += stride;
               overlay[index] = -1;
               overlay[index + stride] = baseTile;
            }

            ++x;
            ++y;
            index = x + y * stride;
            overlay[index] = 52;
            index += stride;
            // Wall pieces below the frame end are added only when that cell is still empty, so an
            // existing wall piece there is kept.
            if(overlay[index] == -1) {
               overlay[index] = this.getTileCode(14, afterWall);
               overlay[index + stride] = this.getTileCode(18, afterWall);
            }
         } else {
            x -= 2;
            y += 2;
            byte upperTile = this.getTileCode(22, afterWall);
            byte middleTile = this.getTileCode(23, afterWall);
            byte baseTile = this.getTileCode(6, beforeFloor);
            int index = x + y * stride;
            overlay[index] = 52;
            index += stride;
            if(overlay[index] == -1) {
               overlay[index] = this.getTileCode(8, afterWall);
               overlay[index + stride] = this.getTileCode(12, afterWall);
            }

            for(int k = 0; k < size; ++k) {
               ++x;
               --y;
               index = x + y * stride;
               overlay[index] = -1;
               index += stride;
               overlay[index] = -1;
               overlay[index + stride] = baseTile;
            }

            ++x;
            --y;
            index = x + y * stride;
            overlay[index] = upperTile;
            index += stride;
            overlay[index] = middleTile;
            overlay[index + stride] = baseTile;
         }
      }

      byte[] overlay = this.overlayLayer.cells;
      byte[] ground = this.mainLayer.cells;
      int mapWidth = this.mainLayer.cellWidth;
      int mapHeight = this.mainLayer.cellHeight;
      byte[] floorTiles;
      if(GameProgress.getFocus() == 6) {
         floorTiles = this.tileCodeTables[4];
      } else {
         floorTiles = this.tileCodeTables[3];
      }

      byte[] groundTiles = this.tileCodeTables[5];
      byte[] leftEndTiles = this.tileCodeTables[26];
      byte[] leftWallTiles = this.tileCodeTables[8];
      byte[] rightWallTiles = this.tileCodeTables[14];
      byte[] leftCornerTiles = this.tileCodeTables[20];
      byte[] rightCornerTiles = this.tileCodeTables[21];

      // Join neighbouring wall pieces and place at most one doorway per column
      for(int x = 1; x < mapWidth - 1; ++x) {
         boolean doorPlaced = false;

         for(int y = 0; y < mapHeight - 1; ++y) {
            int index = x + y * mapWidth;
            int below = index + mapWidth;
            byte floor = ground[index];
            byte floorBelow = ground[below];
            byte top = overlay[index];
            byte bottom = overlay[below];
            // Codes 56 and 48 are the front-edge codes the block pass wrote; an empty cell below
            // them gets the first right or left wall code.
            if(top == 56 && bottom == -1) {
               bottom = rightWallTiles[0];
            }

            if(top == 48 && bottom == -1) {
               bottom = leftWallTiles[0];
            }

            if((this.findTileCode(top, 27) != -1 || GameController.indexOf(top, leftCornerTiles) != -1) && bottom == -1) {
               bottom = rightWallTiles[0];
               int next = index + mapWidth;
               if(overlay[next] == -1) {
                  overlay[next] = this.getTileCode(18, 0);
               }
            }

            if((GameController.indexOf(top, leftEndTiles) != -1 || GameController.indexOf(top, rightCornerTiles) != -1) && bottom == -1) {
               bottom = leftWallTiles[0];
               int next = index + mapWidth;
               if(overlay[next] == -1) {
                  overlay[next] = this.getTileCode(12, 0);
               }
            }

            // Wall and corner tables are parallel, with entry i of one matching entry i of the
            // others. A right wall piece with a left piece or corner below turns into right corner
            // i; otherwise, over a ground tile, an empty cell below gets entry i of table 18.
            int rightIndex = GameController.indexOf(top, rightWallTiles);
            if(rightIndex != -1) {
               if(GameController.indexOf(bottom, leftWallTiles) == -1 && GameController.indexOf(bottom, leftCornerTiles) == -1) {
                  if(GameController.indexOf(floorBelow, groundTiles) != -1 && bottom == -1) {
                     bottom = this.getTileCode(18, rightIndex);
                  }
               } else {
                  top = rightCornerTiles[rightIndex];
               }
            }

            int leftIndex = GameController.indexOf(top, leftWallTiles);
            if(leftIndex != -1) {
               if(GameController.indexOf(bottom, rightWallTiles) == -1 && GameController.indexOf(bottom, rightCornerTiles) == -1) {
                  if(GameController.indexOf(floorBelow, groundTiles) != -1 && bottom == -1) {
                     bottom = this.getTileCode(12, leftIndex);
                  }
               } else {
                  top = leftCornerTiles[leftIndex];
               }
            }

            // Only cells whose floor code is in table 5 go further. If the cell below holds no
            // wall or corner, the floor may be varied and doorway pieces are drawn next to
            // corners. A left or right wall below instead draws a doorway column, at most once per
            // column scan.
            int groundIndex = GameController.indexOf(floor, groundTiles);
            if(groundIndex != -1) {
               int leftMatch = GameController.indexOf(bottom, leftWallTiles);
               if(leftMatch == -1) {
                  leftMatch = GameController.indexOf(bottom, leftCornerTiles);
               }

               if(leftMatch == -1) {
                  int rightMatch = GameController.indexOf(bottom, rightWallTiles);
                  if(rightMatch == -1) {
                     rightMatch = GameController.indexOf(bottom, rightCornerTiles);
                  }

                  if(rightMatch == -1) {
                     byte[] capTiles = this.tileCodeTables[24];
                     // Entries 3 and 4 of table 5 are replaced by a random entry of the floor
                     // table picked by focus above, so open floor varies from cell to cell.
                     if(groundIndex == 3 || groundIndex == 4) {
                        floor = floorTiles[GameProgress.randomInRange(0, floorTiles.length - 1)];
                     }

                     // A left corner in the right neighbour draws a five-row post above this cell,
                     // with table 30 on the topmost row and table 22 one row higher. Later rows of
                     // the same column only fill an empty top or bottom.
                     if(GameController.indexOf(overlay[x + 1 + y * mapWidth], leftCornerTiles) != -1) {
                        if(!doorPlaced) {
                           byte endTile = this.getTileCode(30, 0);
                           byte postTile = this.getTileCode(29, 0);

                           for(int k = 0; k < 5; ++k) {
                              overlay[x + (y - k - 1) * mapWidth] = k == 4 ? endTile : postTile;
                           }

                           top = this.getTileCode(28, 0);
                           overlay[x + (y - 1 - 5) * mapWidth] = this.getTileCode(22, 0);
                           doorPlaced = true;
                        } else if(top == -1) {
                           top = this.getTileCode(22, 0);
                        }

                        if(bottom == -1) {
                           bottom = this.getTileCode(23, 0);
                        }
                     }

                     // A right corner in the left neighbour fills an empty top from table 24,
                     // choosing the entry that matches the left wall piece under the neighbour;
                     // that wall must be found, because its index is used directly.
                     byte leftNeighbor = overlay[x - 1 + y * mapWidth];
                     if(GameController.indexOf(leftNeighbor, rightCornerTiles) != -1) {
                        if(top == -1) {
                           int wallIndex = GameController.indexOf(overlay[x - 1 + (y + 1) * mapWidth], leftWallTiles);
                           top = capTiles[wallIndex];
                           bottom = this.getTileCode(25, wallIndex);
                        }
                     } else {
                        // A piece from table 26 in the left neighbour draws the first doorway of
                        // the column with tables 31 to 33 and cap entry 0. A code 52 diagonally up
                        // and left of the cap is changed to 56.
                        int capIndex = GameController.indexOf(leftNeighbor, leftEndTiles);
                        if(capIndex != -1) {
                           if(!doorPlaced) {
                              capIndex = 0;
                              byte endTile = this.getTileCode(33, 0);
                              byte postTile = this.getTileCode(32, 0);

                              for(int k = 0; k < 5; ++k) {
                                 overlay[x + (y - k - 1) * mapWidth] = k == 4 ? endTile : postTile;
                              }

                              top = this.getTileCode(31, 0);
                              int capTop = x + (y - 1 - 5) * mapWidth;
                              overlay[capTop] = capTiles[0];
                              doorPlaced = true;
                              int corner = capTop - (mapWidth + 1);
                              if(overlay[corner] == 52) {
                                 overlay[corner] = 56;
                              }
                           } else if(top == -1) {
                              top = capTiles[capIndex];
                           }

                           if(bottom == -1) {
                              bottom = this.getTileCode(25, capIndex);
                           }
                        }
                     }
                  } else if(!doorPlaced) {
                     // A right wall below draws posts on rows y - 1 to y - 5, with table 16 on row
                     // y - 4 and table 15 on row y - 5. The lintel on row y - 6 becomes 56 when
                     // its left neighbour is table 15 or 52, and 52 otherwise.
                     byte endTile = this.getTileCode(16, rightMatch);
                     byte postTile = this.getTileCode(17, rightMatch);

                     for(int k = 0; k < 5; ++k) {
                        overlay[x + (y - k - 1) * mapWidth] = k == 3 ? endTile : postTile;
                     }

                     top = postTile;
                     int lintel = x + (y - 5 - 1) * mapWidth;
                     byte lintelLeft = overlay[lintel - 1];
                     if(this.findTileCode(lintelLeft, 15) == -1 && lintelLeft != 52) {
                        overlay[lintel] = 52;
                     } else {
                        overlay[lintel] = 56;
                     }

                     overlay[x + (y - 5) * mapWidth] = this.getTileCode(15, rightMatch);
                     --lintel;
                     if(overlay[lintel] == 52) {
                        overlay[lintel] = 48;
                     }

                     // The wall or corner below turns into the matching entry of table 19 or table
                     // 26.
                     int wallIndex = GameController.indexOf(bottom, rightWallTiles);
                     if(wallIndex != -1) {
                        bottom = this.getTileCode(19, wallIndex);
                     } else {
                        int cornerIndex = GameController.indexOf(bottom, rightCornerTiles);
                        if(cornerIndex != -1) {
                           bottom = leftEndTiles[cornerIndex];
                        }
                     }

                     doorPlaced = true;
                  } else if(top == -1) {
                     // Once the column has its doorway, an empty top over a right wall takes code
                     // 56, and over a left wall code 48 further down.
                     top = 56;
                  }
               } else if(!doorPlaced) {
                  // A left wall below draws posts on rows y to y - 4 with table 10 on the topmost
                  // row, code 52 on row y - 6 and table 9 on row y - 5. The left wall or corner
                  // below becomes the matching entry of table 13 or table 27. These doorways reach
                  // six rows above y, so y must be at least 6 when this runs.
                  byte endTile = this.getTileCode(10, leftMatch);
                  byte postTile = this.getTileCode(11, leftMatch);

                  for(int k = 0; k < 5; ++k) {
                     overlay[x + (y - k) * mapWidth] = k == 4 ? endTile : postTile;
                  }

                  top = postTile;
                  overlay[x + (y - 5 - 1) * mapWidth] = 52;
                  int lintel = x + (y - 5) * mapWidth;
                  overlay[lintel] = this.getTileCode(9, leftMatch);
                  --lintel;
                  if(overlay[lintel] == 52) {
                     overlay[lintel] = 48;
                  }

                  int wallIndex = GameController.indexOf(bottom, leftWallTiles);
                  if(wallIndex != -1) {
                     bottom = this.getTileCode(13, wallIndex);
                  } else {
                     int cornerIndex = GameController.indexOf(bottom, leftCornerTiles);
                     if(cornerIndex != -1) {
                        bottom = this.getTileCode(27, cornerIndex);
                     }
                  }

                  doorPlaced = true;
               } else if(top == -1) {
                  top = 48;
               }
            }

            ground[index] = floor;
            ground[below] = floorBelow;
            overlay[index] = top;
            overlay[below] = bottom;
         }
      }

      TileLayer wallLayer = this.overlayLayer;
      byte[] wallPixels = wallLayer.cells;
      int wallWidth = wallLayer.cellWidth;
      int wallHeight = wallLayer.cellHeight;
      byte[] flags = this.cellFlags;

      // Bit 64 copies bit 128 for the cells walled so far, meaning block rings minus doors. The
      // border and wall-tile pass below sets only 128, so isBesideWall sees block walls but not
      // those cells.
      for(int i = 0; i < this.cellFlags.length; ++i) {
         if((flags[i] & 128) != 0) {
            flags[i] = (byte)(flags[i] | 64);
         }
      }

      // Border cells and wall tiles block movement
      for(int x = 0; x < wallWidth; ++x) {
         for(int y = 0; y < wallHeight; ++y) {
            byte tile = wallPixels[x + y * wallWidth];
            if(x == 0 || x == wallWidth - 1 || y == 0 || y == wallHeight - 1 || this.findTileCode(tile, 11) != -1 || this.findTileCode(tile, 17) != -1 || this.findTileCode(tile, 31) != -1 || this.findTileCode(tile, 32) != -1 || this.findTileCode(tile, 33) != -1 || this.findTileCode(tile, 8) != -1 || this.findTileCode(tile, 10) != -1 || this.findTileCode(tile, 9) != -1 || this.findTileCode(tile, 14) != -1 || this.findTileCode(tile, 16) != -1 || this.findTileCode(tile, 15) != -1) {
               // A tile column counts as 8 screen pixels and a row as 4, matching toColumn and
               // toRow. Example: tile (32, 33) gives exactly xOffset and yOffset, so toIsoX and
               // toIsoY both return 0 and the tile marks cell (0, 0).
               int fixedX = x << 19;
               int fixedY = y << 18;
               this.setCellFlags(this.toIsoX(fixedX, fixedY) >> 18, this.toIsoY(fixedX, fixedY) >> 18, 255, 128);
            }
         }
      }

      // Makes the next refreshView redraw the whole cache instead of scrolling it.
      this.mainLayer.dirty = true;
      byte[] spawnX = this.spawnX[level];
      byte[] spawnY = this.spawnY[level];
      short[] spawnKind = this.spawnKind[level];
      byte[] spawnDir = this.spawnFacing[level];
      // Level 0 spawns from the live cell table, so cells added, cleared or restored by readHomeSpawns
      // are what appear.
      if(this.currentLevel == 0) {
         spawnX = this.homeSpawnX;
         spawnY = this.homeSpawnY;
         spawnKind = this.homeSpawnKind;
         spawnDir = this.homeSpawnFacing;
      }

      // Each object receives its record index i as the last argument; on level 0 that is the slot
      // number addHomeSpawn returns and clearHomeSpawn takes.
      for(int i = 0; i < spawnKind.length; ++i) {
         if(spawnKind[i] != -1) {
            GameScreen.createObjectAt(spawnKind[i], spawnX[i], spawnY[i], spawnDir[i], i);
         }
      }

      // The player starts on the first spawn of kind 3 when entering a non-zero level from a
      // scene other than a lot, and on kind 2 otherwise. The table must contain that kind, because the
      // index is used directly.
      int entryKind = this.currentLevel != 0 && GameScreen.previousScene != 0 ? 3 : 2;
      int entry = GameController.indexOf(entryKind, spawnKind);
      // The player is created as kind 0 on the entry spawn, and every character whose kind is not
      // 0 then has its state reset.
      GameScreen.createObjectAt(0, spawnX[entry], spawnY[entry], spawnDir[entry], 0);
      MapUnit[] characters = GameScreen.getCharacters();

      for(int i = 0; i < characters.length; ++i) {
         if(characters[i].getKind() != 0) {
            characters[i].resetState();
         }
      }

      // Residents start searching after the entry spawn when entering on kind 2, and from index 0
      // otherwise. When a search misses, nextSpawn becomes -1 and the next search restarts at
      // index 0. Example: kind 3 spawns at indexes 4 and 6 with entry 1 give residents spawns 4,
      // 6, none, 4.
      int nextSpawn = entryKind == 2 ? entry : -1;
      int characterCount = GameProgress.scoreTable.getCharacterCount();
      if(GameProgress.isCityLot(this.currentLevel)) {
         if(GameScreen.previousScene == 0) {
            int remaining = 1;

            // Makes up to characterCount - 1 random draws while a slot is free, skipping ids
            // already on the map. After one visitor is chosen, the next draw that is not on the
            // map ends the loop.
            for(int attempt = 1; attempt < characterCount && GameScreen.findFreeSlot() != -1; ++attempt) {
               int characterId = GameProgress.randomInRange(1, characterCount - 1);
               boolean spawn = false;
               if(!isCharacterOnMap(characterId)) {
                  if(!GameProgress.scoreTable.isInGroup(characterId, GameProgress.cityGroupOfLot(this.currentLevel)) && remaining > 0) {
                     --remaining;
                     // remaining starts at 1, so exactly one unit is picked and its id goes into
                     // visitorIds[0]. The branch below re-creates that unit when previousScene is
                     // non-zero.
                     this.visitorIds[remaining] = characterId;
                     spawn = true;
                  } else if(remaining == 0) {
                     break;
                  }

                  if(spawn) {
                     int pick = GameController.findWrapped(2, spawnKind, GameProgress.randomInRange(0, spawnKind.length - 1));
                     MapUnit character = (MapUnit)GameScreen.createObjectAt(1, spawnX[pick], spawnY[pick], spawnDir[pick], characterId);
                     GameObject target;
                     // A new character that can move gets order 76 toward the object from
                     // pickFreeObject, but only when findNearestUseCell on that object returns a
                     // cell for the character's position.
                     if(character != null && character.canMove() && (target = GameScreen.pickFreeObject()).findNearestUseCell(character.getPosX(), character.getPosY(), false, null) != -1) {
                        character.order(76, target);
                     }
                  }
               }
            }
         } else {
            // Entering the lot from another scene re-creates the visitor stored in visitorIds[0]
            // instead of drawing a new one.
            for(int i = 0; i < 1 && GameScreen.findFreeSlot() != -1; ++i) {
               int pick = GameController.findWrapped(2, spawnKind, GameProgress.randomInRange(0, spawnKind.length - 1));
               MapUnit character = (MapUnit)GameScreen.createObjectAt(1, spawnX[pick], spawnY[pick], spawnDir[pick], this.visitorIds[i]);
               GameObject target;
               if(character != null && character.canMove() && (target = GameScreen.pickFreeObject()).findNearestUseCell(character.getPosX(), character.getPosY(), false, null) != -1) {
                  character.order(76, target);
               }
            }
         }
      } else if(this.currentLevel == 8) {
         // Level 8 draws random characters the same way and spawns the first one that has a home
         // level.
         int remaining = 1;

         for(int attempt = 1; attempt < characterCount && GameScreen.findFreeSlot() != -1; ++attempt) {
            int characterId = GameProgress.randomInRange(1, characterCount - 1);
            boolean spawn = false;
            if(!isCharacterOnMap(characterId)) {
               if(GameProgress.scoreTable.getHomeLevel(characterId) != -1 && remaining > 0) {
                  --remaining;
                  spawn = true;
               } else if(remaining == 0) {
                  break;
               }

               if(spawn) {
                  int pick = GameController.findWrapped(2, spawnKind, GameProgress.randomInRange(0, spawnKind.length - 1));
                  MapUnit character = (MapUnit)GameScreen.createObjectAt(1, spawnX[pick], spawnY[pick], spawnDir[pick], characterId);
                  GameObject target;
                  if(character != null && character.canMove() && (target = GameScreen.pickFreeObject()).findNearestUseCell(character.getPosX(), character.getPosY(), false, null) != -1) {
                     character.order(76, target);
                  }
               }
            }
         }
      } else {
         // Residents of this level whose status has bit 8 appear on successive spawns of the kind
         // opposite to the entry kind. Those with bit 16 also get a target object with a 30
         // percent chance, and the loop ends when no object slot is free.
         for(int characterId = 1; characterId < characterCount; ++characterId) {
            int characterFlags;
            if(GameProgress.scoreTable.getHomeLevel(characterId) == level && ((characterFlags = GameProgress.scoreTable.getStatus(characterId)) & 8) != 0) {
               if(GameScreen.findFreeSlot() == -1) {
                  break;
               }

               if(entryKind == 2) {
                  nextSpawn = GameController.indexOf(3, spawnKind, nextSpawn + 1);
               } else {
                  nextSpawn = GameController.indexOf(2, spawnKind, nextSpawn + 1);
               }

               if(nextSpawn >= 0) {
                  MapUnit character = (MapUnit)GameScreen.createObjectAt(1, spawnX[nextSpawn], spawnY[nextSpawn], spawnDir[nextSpawn], characterId);
                  if((characterFlags & 16) != 0 && GameProgress.randomPercent() < 30) {
                     GameScreen.assignTargetObject(character);
                  }
               }
            }
         }
      }

      if(level == 0) {
         this.selectedUnit = GameProgress.scoreTable.getPlayerPartner();
      } else {
         this.selectedUnit = -1;
      }
   }

   /**
    * Returns true when a character already carries this id, so the spawn loops skip ids that are
    * already on the map.
    */
   private static boolean isCharacterOnMap(int characterId) {
      MapUnit[] characters = GameScreen.getCharacters();

      for(int i = 0; i < characters.length; ++i) {
         if(characters[i].getSlot() == characterId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks bit 64 of the single cell behind the given facing: facing 0 reads x - 1, facing 2
    * reads x + 1, facing 1 reads y - 1 and facing 3 reads y + 1. Any other facing returns true.
    * Each loop runs once, so i * step is always 0. Example: facing 3 at (4, 7) reads cell (4, 8).
    */
   public final boolean isBesideWall(int x, int y, int unusedA, int unusedB, int facing) {
      boolean wall = true;
      if(facing != 0 && facing != 2) {
         if(facing == 1 || facing == 3) {
            int step = 1;
            if(facing == 3) {
               step = -1;
            }

            int row = y - step;

            for(int i = 0; i < 1 && wall; ++i) {
               wall = (this.getCellFlags(x - i * step, row) & 64) != 0;
            }
         }
      } else {
         int step = 1;
         if(facing == 2) {
            step = -1;
         }

         int column = x - step;

         for(int i = 0; i < 1 && wall; ++i) {
            wall = (this.getCellFlags(column, y - i * step) & 64) != 0;
         }
      }

      return wall;
   }

   /**
    * Builds a street map from scratch: a new main layer without an overlay, blocked border and
    * solid-tile cells, sprites snapped to cell centres, the player on the type 3 object facing 3,
    * then either the follower or random characters from the map's group.
    */
   public final void loadStreetMap(int mapId) {
      this.resetLayers();
      int imageId;
      // Map ids without a case use image 0 here and solid table 35 below.
      switch(mapId) {
      case 44:
         imageId = 31;
         break;
      case 45:
         imageId = 32;
         break;
      case 47:
         imageId = 34;
         break;
      case 48:
         imageId = 35;
         break;
      case 49:
         imageId = 36;
         break;
      default:
         imageId = 0;
      }

      BitmapImage image = GameController.loadImage(imageId);
      TileLayer layer = new TileLayer(mapId, image);
      layer.setOrigin(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      layer.prepare();
      this.mainLayer = layer;
      byte[] solidTiles;
      switch(mapId) {
      case 44:
         solidTiles = this.tileCodeTables[36];
         break;
      case 45:
         solidTiles = this.tileCodeTables[37];
         break;
      case 47:
         solidTiles = this.tileCodeTables[38];
         break;
      case 48:
         solidTiles = this.tileCodeTables[39];
         break;
      default:
         solidTiles = this.tileCodeTables[35];
      }

      byte[] pixels = this.mainLayer.cells;
      int width = this.mainLayer.cellWidth;
      int height = this.mainLayer.cellHeight;

      for(int x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            boolean solid = GameController.indexOf(pixels[x + y * width], solidTiles) != -1;
            if(x == 0 || x == width - 1 || y == 0 || y == height - 1 || solid) {
               int column = x;
               // A non-solid cell on the right border is mapped from one tile column further right
               // before conversion, while solid cells keep their own column.
               if(!solid && column == width - 1) {
                  ++column;
               }

               int fixedX = column << 19;
               int fixedY = y << 18;
               this.setCellFlags(this.toIsoX(fixedX, fixedY) >> 18, this.toIsoY(fixedX, fixedY) >> 18, 255, 128);
            }
         }
      }

      this.placeSprites(true);
      GameObject entrance = GameScreen.findObjectByType(3);
      int entranceX = entrance.getPosX() >> 18;
      int entranceY = entrance.getPosY() >> 18;
      GameScreen.createObjectAt(0, entranceX, entranceY, 3, 0);
      MapUnit[] characters = GameScreen.getCharacters();

      for(int i = 0; i < characters.length; ++i) {
         if(characters[i].getKind() != 0) {
            characters[i].resetState();
         }
      }

      int followerSlot = GameProgress.getUnitSlot();
      // With a follower present, it is placed one cell above the player and selected, and the
      // method returns before any random street characters are created.
      if(followerSlot != -1) {
         GameObject follower = GameScreen.createObjectAt(1, entranceX, entranceY - 1, 1, followerSlot);
         GameController.setSelected(follower);
         GameScreen.selectObject(follower);
         return;
      }

      int spawnType = 3;
      int[] choices = streetSpawnKinds[GameProgress.cityIndexOfMap(mapId)];
      int group = GameProgress.cityGroupOfMap(mapId);
      if(group > 0) {
         // The percent roll is split into equal bands, one per spawn kind. Example: three kinds
         // give a step of 33, so rolls 0 to 32 choose kind 0, 33 to 65 kind 1 and 66 to 98 kind 2.
         // A roll of 99 matches no band and spawnType keeps its previous value, 3 for the first
         // character.
         int step = 100 / choices.length;

         for(int attempt = 1; attempt < GameProgress.scoreTable.getCharacterCount() && GameScreen.findFreeSlot() != -1; ++attempt) {
            int characterId = GameProgress.randomInRange(1, GameProgress.scoreTable.getCharacterCount() - 1);
            if(GameProgress.scoreTable.isInGroup(characterId, group)) {
               int roll = GameProgress.randomPercent();
               int choice = 0;

               // Pick one of the map's spawn points with equal chance
               for(int threshold = step; threshold < 100; ++choice) {
                  if(roll < threshold) {
                     spawnType = choices[choice];
                     break;
                  }

                  threshold += step;
               }

               MapUnit character;
               GameObject target;
               if((character = (MapUnit)GameScreen.createObjectNear(1, GameScreen.findObjectByType(spawnType), characterId)) != null && character.canMove() && (target = GameScreen.pickFreeObject()).findNearestUseCell(character.getPosX(), character.getPosY(), false, null) != -1) {
                  character.order(76, target);
               }
            }
         }
      }

      GameController.setSelected(GameScreen.getPlayer());
   }

   public final void buildWorldMap(boolean fromSave) {
      this.resetLayers();
      BitmapImage image = GameController.loadImage(33);
      TileLayer layer = new TileLayer(46, image);
      layer.setOrigin(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      layer.prepare();
      this.mainLayer = layer;
      byte[] pixels = this.mainLayer.cells;
      int width = this.mainLayer.cellWidth;
      int height = this.mainLayer.cellHeight;
      byte[] walkTiles = this.tileCodeTables[34];
      // Every cell starts blocked, and only walk-tile cells and their four neighbours are opened
      // below.
      GameController.fill(this.cellFlags, 128);

      for(int x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            if(GameController.indexOf(pixels[x + y * width], walkTiles) != -1) {
               int fixedX = x << 19;
               int fixedY = y << 18;
               int isoX = this.toIsoX(fixedX, fixedY);
               int isoY = this.toIsoY(fixedX, fixedY);
               int cellX = isoX >> 18;
               int cellY = isoY >> 18;
               // The walk cell loses bit 128 and gains 32; each neighbour keeps its bits and gains
               // 16, and stays blocked until the pass below.
               this.setCellFlags(cellX, cellY, -129, 32);
               this.setCellFlags(cellX + 1, cellY, 255, 16);
               this.setCellFlags(cellX - 1, cellY, 255, 16);
               this.setCellFlags(cellX, cellY + 1, 255, 16);
               this.setCellFlags(cellX, cellY - 1, 255, 16);
            }
         }
      }

      byte[] flags = this.cellFlags;

      // Bit 32 clears bit 16, and bit 16 clears bit 128. Example: a walk cell next to another walk
      // cell holds 32 | 16 and ends with 32 alone, while a neighbour-only cell holds 128 | 16 and
      // ends with 16. With path flag 2 or 4, findPath charges 5 or 50 for bit-32 cells and 10 for
      // bit-16 cells.
      for(int i = 0; i < flags.length; ++i) {
         byte value = flags[i];
         int mask = 255;
         if((value & 32) != 0) {
            mask = 239;
         }

         if((value & 16) != 0) {
            mask &= ~128;
         }

         flags[i] = (byte)(value & mask);
      }

      this.placeSprites(false);
      // Spawn priority is the saved position first, then the object whose type is
      // markerKinds[lot], then the coordinates from GameProgress.
      if(fromSave) {
         // The player appears next to the object whose type is the home marker of resident 0, and
         // that object then gets action 128.
         GameObject spot = GameScreen.findObjectByType(GameProgress.scoreTable.getHomeMarker(GameProgress.scoreTable.getResidentAt(0)));
         GameScreen.createObjectNear(0, spot, 0);
         GameScreen.performAction(128, spot, 0, 0);
         return;
      }

      int lot = GameProgress.getFocus();
      if(lot != -1) {
         GameScreen.createObjectNear(0, GameScreen.findObjectByType(this.markerKinds[lot]), 0);
         return;
      }

      GameScreen.createObject(0, GameProgress.getPlayerX(), GameProgress.getPlayerY(), 0, 0);
      int followerSlot = GameProgress.getUnitSlot();
      if(followerSlot != -1) {
         GameScreen.createObject(1, GameProgress.getUnitX(), GameProgress.getUnitY(), 0, followerSlot);
      }

      GameProgress.setMapTarget(null);
   }

   /**
    * Creates one object per triple in the main layer's sprites and props arrays (type or variant,
    * then x and y in screen pixels), turning each point back into world fixed point with toIsoX
    * and toIsoY. With snapToCell each point moves to its cell centre, since 131072 is half of a 1
    * << 18 cell. Props all become type 33 objects using the variant as animation index, and null
    * arrays create nothing.
    */
   private void placeSprites(boolean snapToCell) {
      short[] sprites = this.mainLayer.sprites;
      int spriteCount = sprites != null ? sprites.length / 3 : 0;

      for(int i = 0; i < spriteCount; ++i) {
         int base = i * 3;
         short kind = sprites[base];
         int fixedX = sprites[base + 1] << 16;
         int fixedY = sprites[base + 2] << 16;
         int x = this.toIsoX(fixedX, fixedY);
         int y = this.toIsoY(fixedX, fixedY);
         if(snapToCell) {
            x = (x >> 18 << 18) + 131072;
            y = (y >> 18 << 18) + 131072;
         }

         GameScreen.createObject(kind, x, y, 0, -1);
      }

      short[] props = this.mainLayer.props;
      int propCount = props != null ? props.length / 3 : 0;

      for(int i = 0; i < propCount; ++i) {
         int base = i * 3;
         short variant = props[base];
         int fixedX = props[base + 1] << 16;
         int fixedY = props[base + 2] << 16;
         int x = this.toIsoX(fixedX, fixedY);
         int y = this.toIsoY(fixedX, fixedY);
         if(snapToCell) {
            x = (x >> 18 << 18) + 131072;
            y = (y >> 18 << 18) + 131072;
         }

         GameScreen.createObject(33, x, y, 0, -1).setAnimByIndex(variant);
      }

   }

   /**
    * Drops both layer references before GameController frees memory; the next loadLevel builds new
    * ones.
    */
   public final void releaseLayers() {
      this.mainLayer = null;
      this.overlayLayer = null;
      GameController.freeMemory();
   }

   /**
    * Saves the caller's clip, clips to the view, draws the main layer and its overlay with scrollX
    * and scrollY at the view centre, then sorts, culls and renders objects before restoring the
    * saved clip.
    */
   public final void refreshView() {
      TileLayer layer = this.mainLayer;
      int clipX = GameController.getClipX();
      int clipY = GameController.getClipY();
      int clipWidth = GameController.getClipWidth();
      int clipHeight = GameController.getClipHeight();
      GameController.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      // Example: a view 240 pixels wide with scrollX at 100 pixels gives topLeftX at -20 pixels.
      layer.topLeftX = this.scrollX - (this.viewWidth >> 1 << 16);
      layer.topLeftY = this.scrollY - (this.viewHeight >> 1 << 16);
      int innerClipX = GameController.getClipX();
      int innerClipY = GameController.getClipY();
      int innerClipWidth = GameController.getClipWidth();
      int innerClipHeight = GameController.getClipHeight();
      int left = layer.topLeftX >> 16;
      int top = layer.topLeftY >> 16;
      if(layer.cached) {
         int deltaX = left - layer.cacheLeft;
         int deltaY = top - layer.cacheTop;
         int width = layer.width;
         int height = layer.height;
         // A dirty layer, or a move larger than the cache in either direction, redraws the whole
         // cache and resets both wrap offsets to 0.
         if(!layer.dirty && Math.abs(deltaX) <= width && Math.abs(deltaY) <= height) {
            // Scroll the cached image and draw it wrapped around in four pieces
            int shiftX = layer.shiftX;
            int shiftY = layer.shiftY;
            int newShiftX = layer.wrapX(left, shiftX, shiftY, deltaX, layer.cacheLeft, layer.cacheTop);
            if(layer.overlay != null) {
               layer.overlay.wrapX(left, shiftX, shiftY, deltaX, layer.cacheLeft, layer.cacheTop);
            }

            // shiftX is updated only after the overlay has scrolled with the old offsets, so both
            // layers shift by the same amount. Rows work the same way.
            layer.shiftX = newShiftX;
            int newShiftY = layer.wrapY(top, shiftY, deltaY, layer.cacheTop, left, newShiftX);
            if(layer.overlay != null) {
               layer.overlay.wrapY(top, shiftY, deltaY, layer.cacheTop, left, newShiftX);
            }

            layer.shiftY = newShiftY;
            // restX and restY split the cache at the wrap point into four pieces, each drawn under
            // its own clip. Example: width 176 with shiftX 40 gives restX 136, so cache columns 40
            // to 175 fill the first 136 screen columns and cache columns 0 to 39 fill the last 40.
            int restX = width - layer.shiftX;
            int restY = height - layer.shiftY;
            GameController.setClip(layer.originX, layer.originY, restX, restY);
            GameController.drawImage(layer.cache, layer.originX - layer.shiftX, layer.originY - layer.shiftY);
            GameController.setClip(layer.originX + restX, layer.originY, layer.shiftX, restY);
            GameController.drawImage(layer.cache, restX + layer.originX, layer.originY - layer.shiftY);
            GameController.setClip(layer.originX, restY + layer.originY, restX, layer.shiftY);
            GameController.drawImage(layer.cache, layer.originX - layer.shiftX, restY + layer.originY);
            GameController.setClip(layer.originX + restX, restY + layer.originY, layer.shiftX, layer.shiftY);
            GameController.drawImage(layer.cache, restX + layer.originX, restY + layer.originY);
         } else {
            layer.dirty = false;
            layer.drawBlock(true, left, top, 0, 0, width, height);
            if(layer.overlay != null) {
               // The overlay draws into the main layer's cache, so both layers end up in one image
               // that the wrap path later scrolls.
               layer.overlay.cache = layer.cache;
               layer.overlay.drawBlock(true, left, top, 0, 0, width, height);
            }

            layer.shiftX = 0;
            layer.shiftY = 0;
         }

         layer.cacheLeft = left;
         layer.cacheTop = top;
      } else {
         // Without a cache both layers draw straight to the screen, using the view clip narrowed
         // to the layer's own rectangle.
         int drawX = innerClipX;
         int drawY = innerClipY;
         int drawWidth = innerClipWidth;
         int drawHeight = innerClipHeight;
         if(innerClipX < layer.originX) {
            drawX = layer.originX;
         }

         if(innerClipY < layer.originY) {
            drawY = layer.originY;
         }

         if(drawX + innerClipWidth > layer.originX + layer.width) {
            drawWidth = innerClipWidth - (drawX + innerClipWidth - (layer.originX + layer.width));
         }

         if(drawY + innerClipHeight > layer.originY + layer.height) {
            drawHeight = innerClipHeight - (drawY + innerClipHeight - (layer.originY + layer.height));
         }

         layer.drawBlock(false, left, top, drawX, drawY, drawWidth, drawHeight);
         if(layer.overlay != null) {
            layer.overlay.drawBlock(false, left, top, drawX, drawY, drawWidth, drawHeight);
         }
      }

      GameController.setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
      GameObject[] objects = GameScreen.getObjects();
      boolean swapped = false;

      // Bubble sort objects into drawing order
      for(int pass = 0; pass < objects.length; ++pass) {
         for(int i = 1; i < objects.length; ++i) {
            GameObject current = objects[i];
            GameObject previous = objects[i - 1];
            // Compares sort depths crosswise, choosing which pairing to test by which object sits
            // further left on screen; the passes stop as soon as one pass makes no swap.
            if(this.toColumn(current.getPosX(), current.getPosY()) < this.toColumn(previous.getPosX(), previous.getPosY())) {
               if(current.getSortDepthY() < previous.getSortDepthX()) {
                  objects[i - 1] = current;
                  objects[i] = previous;
                  swapped = true;
               }
            } else if(current.getSortDepthX() < previous.getSortDepthY()) {
               objects[i - 1] = current;
               objects[i] = previous;
               swapped = true;
            }
         }

         if(!swapped) {
            break;
         }

         swapped = false;
      }

      GameObject[] candidates = GameScreen.getObjects();
      // Objects count as visible within 50 pixels left and right of the view, 20 above and 60
      // below. Kinds with kindFlags bit 128 are always visible, and getKind must be a valid kind
      // index.
      int visibleLeft = this.viewX - 50;
      int visibleTop = this.viewY - 20;
      int visibleRight = this.viewX + this.viewWidth + 50;
      int visibleBottom = this.viewY + this.viewHeight + 60;
      int centerX = this.getCenterX();
      int centerY = this.getCenterY();

      for(int i = 0; i < candidates.length; ++i) {
         GameObject object = candidates[i];
         // Screen positions come from the view centre plus toColumn and toRow, the same mapping
         // refreshView uses for the layer.
         int screenX = centerX + this.toColumn(object.getPosX(), object.getPosY());
         int screenY = centerY + this.toRow(object.getPosX(), object.getPosY());
         int kind = candidates[i].getKind();
         boolean visible;
         if((this.kindFlags[kind] & 128) > 0) {
            visible = true;
         } else {
            visible = screenX >= visibleLeft && screenX <= visibleRight && screenY >= visibleTop && screenY <= visibleBottom;
         }

         object.setVisible(visible);
      }

      GameObject[] drawList = GameScreen.getObjects();
      int count = drawList.length;

      // Drawing stops at the first null entry, and objects that are hidden or have state bit 8192
      // set are skipped.
      for(int i = 0; i < count; ++i) {
         GameObject object = drawList[i];
         if(object == null) {
            break;
         }

         if(object.isVisible() && !object.hasState(8192)) {
            object.render();
         }
      }

      GameController.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Screen pixel where world point (0, 0) minus the colBase and rowBase offsets lands: the view
    * centre minus the scroll in whole pixels. refreshView adds toColumn and toRow to these values.
    */
   public final int getCenterX() {
      return this.viewX + (this.viewWidth >> 1) - (this.scrollX >> 16);
   }

   public final int getCenterY() {
      return this.viewY + (this.viewHeight >> 1) - (this.scrollY >> 16);
   }

   /**
    * Maps world fixed point to screen fixed point in a 2:1 isometric layout. Example: one cell
    * along x (1 << 18) moves 8 pixels right and 4 pixels down.
    */
   public final int toScreenX(int x, int y) {
      return (x - y << 1) + this.xOffset;
   }

   public final int toScreenY(int x, int y) {
      return x + y + this.yOffset;
   }

   /**
    * Gives the same positions as toScreenX and toScreenY in whole pixels; the shift by 15 instead
    * of 16 folds in the doubling.
    */
   public final int toColumn(int x, int y) {
      return (x - y >> 15) + this.colBase;
   }

   public final int toRow(int x, int y) {
      return (x + y >> 16) + this.rowBase;
   }

   /**
    * Inverse of toScreenX and toScreenY: with u = x - xOffset and v = y - yOffset, world x is (u /
    * 2 + v) / 2 and world y is (v - u / 2) / 2, since + binds before the last shift. Example: u =
    * 8 << 16 and v = 4 << 16 give world (1 << 18, 0), one cell along x.
    */
   public final int toIsoX(int x, int y) {
      return (x - this.xOffset >> 1) + (y - this.yOffset) >> 1;
   }

   public final int toIsoY(int x, int y) {
      return (-(x - this.xOffset) >> 1) + (y - this.yOffset) >> 1;
   }

   // Cells are 1 << 18 fixed-point units wide; these return the cell centre
   public static int cellToFixed(int cell) {
      return (cell << 18) + 131072;
   }

   public static int cellToFixedY(int cell) {
      return (cell << 18) + 131072;
   }

   /**
    * The arithmetic shift rounds toward negative infinity, so fixed value -1 lies in cell -1, not
    * cell 0.
    */
   public static int fixedToCell(int value) {
      return value >> 18;
   }

   public static int fixedToCellY(int value) {
      return value >> 18;
   }

   /**
    * Takes world fixed point; cells outside the grid are never walkable, because getCellFlags
    * reports them as blocked.
    */
   public final boolean isWalkable(int x, int y) {
      return this.isCellOpen(x >> 18, y >> 18);
   }

   private boolean isCellOpen(int cellX, int cellY) {
      return (this.getCellFlags(cellX, cellY) & 128) == 0;
   }

   /**
    * Cells are centred, so cell (-32, -32) is index 0 and cell (31, 31) is the last one. The byte
    * is sign-extended, which makes the result negative whenever bit 128 is set, so callers test
    * bits with masks.
    */
   public final int getCellFlags(int cellX, int cellY) {
      int column = cellX + this.halfGridWidth;
      int row = cellY + this.halfGridHeight;
      if(column >= 0 && column < this.gridWidth && row >= 0 && row < this.gridHeight) {
         int index = column + row * this.gridWidth;
         return this.cellFlags[index];
      } else {
         return 128;
      }
   }

   /**
    * keepMask selects the bits to keep and setBits adds new ones, and cells outside the grid are
    * ignored. Example: keepMask -129 with setBits 32 clears bit 128 and sets bit 32.
    */
   private void setCellFlags(int cellX, int cellY, int keepMask, int setBits) {
      int column = cellX + this.halfGridWidth;
      int row = cellY + this.halfGridHeight;
      if(column >= 0 && column < this.gridWidth && row >= 0 && row < this.gridHeight) {
         byte[] flags = this.cellFlags;
         int index = column + row * this.gridWidth;
         flags[index] = (byte)(flags[index] & keepMask | setBits);
      }
   }

   /**
    * Applies the same update to a width by height rectangle without the grid check, so the
    * rectangle must stay within -32 to 31 on both axes. A zero or negative width or height changes
    * nothing.
    */
   public final void fillCellFlags(int cellX, int cellY, int width, int height, int keepMask, int setBits) {
      for(int column = this.halfGridWidth + cellX; column < this.halfGridWidth + cellX + width; ++column) {
         for(int row = this.halfGridHeight + cellY; row < this.halfGridHeight + cellY + height; ++row) {
            int index = column + row * this.gridWidth;
            int kept = this.cellFlags[index] & keepMask;
            this.cellFlags[index] = (byte)(kept | setBits);
         }
      }

   }

   public final TileLayer getMainLayer() {
      return this.mainLayer;
   }

   public final void setScrollX(int scrollX) {
      this.scrollX = scrollX;
   }

   public final void setScrollY(int scrollY) {
      this.scrollY = scrollY;
   }

   public final int getScrollX() {
      return this.scrollX;
   }

   public final int getScrollY() {
      return this.scrollY;
   }

   public final int getKindCount() {
      return this.kindNameId.length;
   }

   public final int getKindGroup(int kind) {
      return this.kindGroup[kind];
   }

   public final int getKindNameId(int kind) {
      return this.kindNameId[kind];
   }

   public final int getUnitHeight(int kind) {
      return this.unitHeight[kind];
   }

   public final int getKindFlags(int kind) {
      return this.kindFlags[kind];
   }

   public final int getHandledBits(int kind) {
      return this.handledBits[kind];
   }

   public final int getFootprintWidth(int kind) {
      return this.footprintWidth[kind];
   }

   public final int getFootprintHeight(int kind) {
      return this.footprintHeight[kind];
   }

   public final int getInitialAnim(int kind) {
      return this.initialAnim[kind];
   }

   public final int getAnimSlot(int kind, int index) {
      // An index past the end of the kind's list gives 0 instead of throwing.
      if(index < this.animSlots[kind].length) {
         return this.animSlots[kind][index];
      }

      return 0;
   }

   /**
    * Reads the count stored in the kind's first slot, which is at most 4.
    */
   public final int getUseCellCount(int kind) {
      return this.useCellX[kind * 5];
   }

   /**
    * Facing 0 returns the stored x offset and facing 1 the stored y offset. Facings 2 and 3 mirror
    * around the kind's footprint, and Math.max keeps its size at least 1. Example: x offset 2 with
    * footprintHeight 4 in facing 2 gives 1 - 2 - 4 = -5.
    */
   public final int getUseCellX(int kind, int index, int facing) {
      int offsetX = this.useCellX[kind * 5 + index + 1];
      byte offsetY = this.useCellY[kind * 5 + index + 1];
      switch(facing) {
      case 1:
         offsetX = offsetY;
         break;
      case 2:
         offsetX = 1 - offsetX - Math.max(this.footprintHeight[kind], 1);
         break;
      case 3:
         offsetX = 1 - Math.max(this.footprintWidth[kind], 1) - offsetY;
         break;
      default:
         break;
      }

      return offsetX;
   }

   /**
    * Mirrors getUseCellX: facing 1 returns the stored x offset, and facings 2 and 3 reflect around
    * the footprint. Example: x offset 1 with footprintHeight 0 in facing 3 gives 1 - 1 - 1 = -1,
    * since Math.max lifts the 0 to 1.
    */
   public final int getUseCellY(int kind, int index, int facing) {
      byte offsetX = this.useCellX[kind * 5 + index + 1];
      int offsetY = this.useCellY[kind * 5 + index + 1];
      switch(facing) {
      case 1:
         offsetY = offsetX;
         break;
      case 2:
         offsetY = 1 - offsetY - Math.max(this.footprintWidth[kind], 1);
         break;
      case 3:
         offsetY = 1 - Math.max(this.footprintHeight[kind], 1) - offsetX;
         break;
      default:
         break;
      }

      return offsetY;
   }

   /**
    * Returns the kind's first action, not its offset. For a kind with no actions, this is the
    * next kind's first action.
    */
   public final int getFirstAction(int kind) {
      return this.actions[this.actionStart[kind]];
   }

   /**
    * target must hold at least the kind's action count, and that count is returned.
    */
   public final int copyActions(int kind, short[] target) {
      short start = this.actionStart[kind];
      int count = this.actionStart[kind + 1] - start;

      for(int i = 0; i < count; ++i) {
         target[i] = this.actions[start + i];
      }

      return count;
   }

   /**
    * Returns the kind's rank among kinds with flag 32. Example: flag 32 on kinds 2, 5 and 7 gives
    * 1 for kind 5. Kinds without the flag give -1.
    */
   public final int getPathIndex(int kind) {
      int[] flags = this.kindFlags;
      if((flags[kind] & 32) == 0) {
         return -1;
      } else {
         int index = 0;

         for(int i = 0; i < flags.length; ++i) {
            if((flags[i] & 32) != 0) {
               if(i == kind) {
                  return index;
               }

               ++index;
            }
         }

         return -1;
      }
   }

   /**
    * facing must be 0 to 3, and anim must be below the animation count read in loadKindTables.
    */
   public final int getFacingAnim(int anim, int facing) {
      return this.facingAnims[(anim << 2) + facing];
   }

   /**
    * Poses 0 and above come back unchanged. Pose -2 becomes 6 to 9 in equal quarters, but without
    * fullRange the roll is scaled into 0 to 74, so only 6 to 8 can come out: a roll of 99 becomes
    * 74 and gives 8. Pose -3 gives 10 or 11 and -4 gives 13 or 14, each half the time, and any
    * other negative pose is returned as it is.
    */
   public static int resolvePose(int pose, boolean fullRange) {
      if(pose < 0) {
         int roll = GameProgress.randomPercent();
         if(pose == -2) {
            if(!fullRange) {
               roll = roll * 75 / 100;
            }

            pose = roll < 25 ? 6 : (roll < 50 ? 7 : (roll < 75 ? 8 : 9));
         } else {
            if(pose == -3) {
               return roll < 50 ? 10 : 11;
            }

            if(pose != -4) {
               return pose;
            }

            pose = roll < 50 ? 13 : 14;
         }
      }

      return pose;
   }

   /**
    * A pose past the end of the mode's row gives 0 for the overlay and the row's first base entry
    * otherwise.
    */
   public final int getPoseAnim(int mode, int pose, boolean overlay) {
      short[] entries = this.poseAnims[mode];
      int position = pose << 1;
      if(overlay) {
         ++position;
      }

      if(position < entries.length) {
         return entries[position];
      }

      if(overlay) {
         return 0;
      }

      return entries[0];
   }

   private final byte getTileCode(int table, int index) {
      return this.tileCodeTables[table][index];
   }

   /**
    * Returns the position of the code in the table, or -1 when it is absent; byte codes are
    * widened to int before the compare.
    */
   private final int findTileCode(int tile, int table) {
      return GameController.indexOf(tile, this.tileCodeTables[table]);
   }

   public final int getItemCount() {
      return this.itemNameId.length;
   }

   public final int getItemNameId(int item) {
      return this.itemNameId[item];
   }

   public final int getItemSlot(int item) {
      return this.itemSlot[item];
   }

   public final int getItemFlags(int item) {
      return this.itemFlags[item];
   }

   public final int getItemPrice(int item) {
      return this.itemPrice[item];
   }

   public final int getItemValueB(int item) {
      return this.itemValueB[item];
   }

   public final int getItemLevel(int item) {
      return this.itemLevel[item];
   }

   /**
    * Maps an item type to the single flag bit countItemsWithFlag and findItemWithFlag test for,
    * and 0 for any type not listed.
    */
   private static int itemFlagBit(int type) {
      switch(type) {
      case 40:
         return 16384;
      case 43:
         return 32768;
      case 46:
         return 131072;
      case 55:
         return 65536;
      case 57:
         return 262144;
      case 61:
         return 8192;
      case 62:
         return 4096;
      default:
         return 0;
      }
   }

   public final int countItemsWithFlag(int type) {
      return GameController.countMasked(itemFlagBit(type), this.itemFlags);
   }

   public final int findItemWithFlag(int type, int occurrence) {
      return GameController.findNthMasked(occurrence, this.itemFlags, itemFlagBit(type));
   }

   /**
    * Moves the seed byte into 16.16 fixed point and passes it to GameController.mul with the
    * constant 22937.
    */
   public final int getRosterSeed(int index) {
      return GameController.mul(this.rosterSeed[index] << 16, 22937);
   }

   public final int getRosterItem(int index) {
      return this.rosterItems[index];
   }

   public final int getRosterLength(int index) {
      return this.rosterTable[index].length;
   }

   public final int getRosterEntry(int index, int entry) {
      return this.rosterTable[index][entry];
   }

   public final int findRosterIndex(int item) {
      return GameController.indexOf(item, this.rosterItems);
   }

   /**
    * Follows the roster's item index into itemNameId, so a roster is identified by its item's name
    * id.
    */
   public final int getRosterKind(int index) {
      return this.itemNameId[this.rosterItems[index]];
   }

   /**
    * Returns the first roster whose item has this name id, or -1 when none does.
    */
   public final int findRosterOf(int kind) {
      for(int i = 0; i < this.rosterItems.length; ++i) {
         if(this.getRosterKind(i) == kind) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Picks the first item whose flags equal exactly 2048, not merely contain it, and whose
    * score-table state is 0. The name is read from GameProgress.routeState's table rather than
    * from this instance.
    */
   public final CompactText getHomeName() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getItemState(i) == 0) {
            return GameController.getText(GameProgress.routeState.itemNameId[i]);
         }
      }

      return GameController.text("ERROR");
   }

   /**
    * Returns -1 when no unbought item with flags 2048 is left.
    */
   public final int getHomePrice() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getItemState(i) == 0) {
            return this.itemPrice[i];
         }
      }

      return -1;
   }

   /**
    * Tests the same bits itemFlagBit gives for types 57 and 61, counting only items whose state is
    * still 0.
    */
   public final boolean hasFlaggedItem() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(((this.itemFlags[i] & 262144) > 0 || (this.itemFlags[i] & 8192) > 0) && GameProgress.scoreTable.getItemState(i) == 0) {
            return true;
         }
      }

      return false;
   }

   public final CompactText getHomePriceText() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getItemState(i) == 0) {
            return GameController.numberText(GameProgress.routeState.itemPrice[i]);
         }
      }

      return GameController.text("ERROR");
   }

   /**
    * Sets state 1 on the first matching item only, so the next call to any of the home getters
    * moves on to the next unbought item.
    */
   public final void markHomeBought() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getItemState(i) == 0) {
            GameProgress.scoreTable.setItemState(i, 1);
            return;
         }
      }

   }

   /**
    * Reads asset 50: a count of int palettes, then a count of byte lists, each list prefixed by
    * its own byte length.
    */
   private void loadColorTables() {
      GameController.hasAsset(50);
      byte paletteCount = GameController.readByte();
      this.colorPalettes = new int[paletteCount][];

      for(int i = 0; i < paletteCount; ++i) {
         byte length = GameController.readByte();
         this.colorPalettes[i] = new int[length];

         for(int j = 0; j < length; ++j) {
            this.colorPalettes[i][j] = GameController.readInt();
         }
      }

      byte dataCount = GameController.readByte();
      this.paletteData = new byte[dataCount][];

      for(int i = 0; i < dataCount; ++i) {
         byte length = GameController.readByte();
         this.paletteData[i] = new byte[length];

         for(int j = 0; j < length; ++j) {
            this.paletteData[i][j] = GameController.readByte();
         }
      }

   }

   /**
    * Copies palette first into source and palette second into target at the same offset, the first
    * source entry that still holds the fill value. Entries of the two arrays therefore line up
    * pair by pair. A negative index on either side skips the pair entirely.
    */
   private void copyPalettes(int[] source, int[] target, int first, int second) {
      if(first >= 0 && second >= 0) {
         int[] firstPalette = this.colorPalettes[first];
         int[] secondPalette = this.colorPalettes[second];
         int start = -1;

         // Append after the first unused (magenta) entry
         for(int i = 0; i < source.length; ++i) {
            if(source[i] == 16711935) {
               start = i;
               break;
            }
         }

         System.arraycopy(firstPalette, 0, source, start, firstPalette.length);
         System.arraycopy(secondPalette, 0, target, start, secondPalette.length);
      }
   }

   public final int[] getPalette(int index) {
      return this.colorPalettes[index];
   }

   public final byte[] getPaletteBytes(int index) {
      return this.paletteData[index];
   }

   /**
    * Fills both arrays with the fill value, then appends eight pairs: a fixed palette from
    * colorPalettes into source and the character's chosen palette into target. Each pair starts
    * where the previous source palette ended. Attributes 1 and 3 to 9 index the paletteData rows,
    * whose bytes are palette indexes. Example: if palette 11 has 4 entries, none equal to the fill
    * value, the next pair starts at offset 4; if the hair byte is negative, that pair is skipped
    * and the next starts at 0.
    */
   public final void buildPalette(int characterId, int[] source, int[] target) {
      byte hair = this.paletteData[1][GameProgress.scoreTable.getAttribute(characterId, 3)];
      byte skin = this.paletteData[2][GameProgress.scoreTable.getAttribute(characterId, 4)];
      byte shirt = this.paletteData[3][GameProgress.scoreTable.getAttribute(characterId, 5)];
      byte trousers = this.paletteData[4][GameProgress.scoreTable.getAttribute(characterId, 6)];
      byte shoes = this.paletteData[5][GameProgress.scoreTable.getAttribute(characterId, 7)];
      byte gloves = this.paletteData[6][GameProgress.scoreTable.getAttribute(characterId, 8)];
      byte extra = this.paletteData[7][GameProgress.scoreTable.getAttribute(characterId, 9)];
      byte base = this.paletteData[0][GameProgress.scoreTable.getAttribute(characterId, 1)];

      for(int i = 0; i < source.length; ++i) {
         source[i] = 16711935;
         target[i] = 16711935;
      }

      this.copyPalettes(source, target, 11, hair);
      this.copyPalettes(source, target, 34, skin);
      this.copyPalettes(source, target, 20, shirt);
      this.copyPalettes(source, target, 30, trousers);
      this.copyPalettes(source, target, 31, shoes);
      this.copyPalettes(source, target, 32, gloves);
      this.copyPalettes(source, target, 33, extra);
      this.copyPalettes(source, target, 5, base);
   }

   public final void clearPathMarkers() {
      this.markerCount = 0;
   }

   /**
    * Only the first 10 markers are kept, stored as x, y pairs. Later calls are ignored until
    * clearPathMarkers.
    */
   public final void addPathMarker(int cellX, int cellY) {
      if(this.markerCount < 10) {
         int index = this.markerCount << 1;
         this.markers[index] = cellX;
         this.markers[index + 1] = cellY;
         ++this.markerCount;
      }

   }

   // A* search in a 32x32 window centred between start and target
   public final int findPath(int fromX, int fromY, int toX, int toY, int flags, int[] path) {
      // Returns how many ints were written to path, two per step (x then y, as cell-centre fixed
      // point), leaving out the start cell and ending on the target; path must hold that many. It
      // returns 0 when the target is blocked, when either end falls outside the window, when no
      // route exists, or when start and target are the same cell.
      this.openCount = 0;

      for(int i = 0; i < 32; ++i) {
         for(int j = 0; j < 32; ++j) {
            this.parentLinks[i][j] = 0;
            this.scoreCost[i][j] = 0;
            this.scoreTotal[i][j] = 0;
            this.scoreHeuristic[i][j] = 0;
         }

         this.closedBits[i] = 0L;
      }

      this.pathFlags = flags;
      this.startX = fromX >> 18;
      this.startY = fromY >> 18;
      this.targetX = toX >> 18;
      this.targetY = toY >> 18;
      if(!this.isCellOpen(this.targetX, this.targetY)) {
         return 0;
      }

      // The window's origin is the midpoint of the two cells minus 16. Example: start x 0 and
      // target x 10 give origin -11, so local start is 11 and local target 21; cells about 32 or
      // more apart on an axis cannot both fit.
      this.originCellX = this.startX + this.targetX - 32 >> 1;
      this.originCellY = this.startY + this.targetY - 32 >> 1;
      int localStartX = this.startX - this.originCellX;
      int localStartY = this.startY - this.originCellY;
      if(localStartX >= 0 && localStartY >= 0 && localStartX < 32 && localStartY < 32) {
         int localTargetX = this.targetX - this.originCellX;
         int localTargetY = this.targetY - this.originCellY;
         if(localTargetX >= 0 && localTargetY >= 0 && localTargetX < 32 && localTargetY < 32) {
            this.addOpenCell(this.startX - this.originCellX, this.startY - this.originCellY);
            boolean found = false;

            while(!found) {
               int best = -1;
               int bestScore = Integer.MAX_VALUE;

               // A linear scan takes the lowest total score, and ties keep the earliest entry.
               for(int i = 0; i < this.openCount; ++i) {
                  int cellX = this.openList[i] & 255;
                  int cellY = this.openList[i] >> 8 & 255;
                  if(bestScore > this.scoreTotal[cellX][cellY]) {
                     bestScore = this.scoreTotal[cellX][cellY];
                     best = i;
                  }
               }

               if(best == -1) {
                  return 0;
               }

               int cellX = this.openList[best] & 255;
               int cellY = this.openList[best] >> 8 & 255;

               for(int direction = 0; direction < 4; ++direction) {
                  int nextX = cellX + (direction == 0 ? -1 : (direction == 1 ? 1 : 0));
                  int nextY = cellY + (direction == 2 ? -1 : (direction == 3 ? 1 : 0));
                  boolean blocked;
                  if(nextX >= 0 && nextY >= 0 && nextX < 32 && nextY < 32) {
                     // Neighbours outside the window count as blocked, so a route can never leave
                     // the 32x32 area.
                     blocked = !this.isCellOpen(nextX + this.originCellX, nextY + this.originCellY) || (this.closedBits[nextX] & (1L << nextY)) > 0L;
                  } else {
                     blocked = true;
                  }

                  if(!blocked) {
                     if(this.addOpenCell(nextX, nextY)) {
                        this.setParent(nextX, nextY, cellX, cellY);
                        this.updateCost(nextX, nextY);
                        int distanceX = this.targetX - this.originCellX - nextX;
                        int distanceY = this.targetY - this.originCellY - nextY;
                        if(distanceX < 0) {
                           distanceX = -distanceX;
                        }

                        if(distanceY < 0) {
                           distanceY = -distanceY;
                        }

                        int penalty = 0;
                        if((this.pathFlags & 1) != 0) {
                           for(int i = 0; i < this.markerCount; ++i) {
                              int index = i << 1;
                              if(nextX + this.originCellX == this.markers[index] && nextY + this.originCellY == this.markers[index + 1]) {
                                 penalty = 250;
                                 break;
                              }
                           }
                        }

                        // The estimate is 24 per cell of Manhattan distance plus 250 on a marker
                        // cell. Plain steps cost 15, so the estimate can exceed the real remaining
                        // cost, and the search favours heading straight for the target over
                        // finding the cheapest route.
                        this.scoreHeuristic[nextX][nextY] = distanceX * 24 + distanceY * 24 + penalty;
                        this.updateScore(nextX, nextY);
                     } else {
                        // A cell already open is re-parented only when the route through the
                        // current cell costs less. Its heuristic stays as it was first computed.
                        int knownCost = this.scoreCost[nextX][nextY];
                        if(this.scoreCost[cellX][cellY] + this.stepCost(nextX, nextY) < knownCost) {
                           this.setParent(nextX, nextY, cellX, cellY);
                           this.updateCost(nextX, nextY);
                           this.updateScore(nextX, nextY);
                        }
                     }
                  }
               }

               // Closing moves the last open entry into the freed slot, so the open list has no
               // particular order.
               int closedX = this.openList[best] & 255;
               int closedY = this.openList[best] >> 8 & 255;
               this.closedBits[closedX] |= 1L << closedY;
               this.openList[best] = this.openList[this.openCount - 1];
               --this.openCount;
               // The search ends when the target itself is closed, not when it is first reached.
               if(cellX == this.targetX - this.originCellX && cellY == this.targetY - this.originCellY) {
                  found = true;
               }
            }

            int previousX = Integer.MAX_VALUE;
            int previousY = Integer.MAX_VALUE;
            int traceX = this.targetX - this.originCellX;
            int traceY = this.targetY - this.originCellY;
            int homeX = this.startX - this.originCellX;
            int homeY = this.startY - this.originCellY;
            int length = 0;

            short parent;
            // Walks parents back from the target and stops at the start, at the window edge, or
            // when a cell is its own parent. Example: start (0, 0) and target (2, 0) with nothing
            // in the way record (2, 0) and (1, 0), and findPath returns 4.
            while(traceX >= 0 && traceY >= 0 && traceX < 32 && traceY < 32 && (traceX != homeX || traceY != homeY) && (previousX != traceX || previousY != traceY) && (parent = this.parentLinks[traceX][traceY]) != -1) {
               this.pathTrace[length] = (short)(traceX | traceY << 8);
               ++length;
               previousX = traceX;
               previousY = traceY;
               traceX = parent & 255;
               traceY = parent >> 8 & 255;
            }

            // The trace runs from target to start, so it is read backwards to give steps in
            // walking order.
            for(int i = 0; i < length; ++i) {
               int index = length - i - 1;
               int pathX = (this.pathTrace[index] & 255) + this.originCellX;
               int pathY = (this.pathTrace[index] >> 8 & 255) + this.originCellY;
               path[i << 1] = (pathX << 18) + 131072;
               path[(i << 1) + 1] = (pathY << 18) + 131072;
            }

            return length << 1;
         }

         return 0;
      }

      return 0;
   }

   /**
    * Returns false without adding when the cell is already open; the caller has already filtered
    * out closed cells.
    */
   private boolean addOpenCell(int cellX, int cellY) {
      short packed = (short)(cellX | cellY << 8);

      for(int i = 0; i < this.openCount; ++i) {
         if(this.openList[i] == packed) {
            return false;
         }
      }

      this.openList[this.openCount] = packed;
      ++this.openCount;
      return true;
   }

   private void setParent(int cellX, int cellY, int parentX, int parentY) {
      this.parentLinks[cellX][cellY] = (short)(parentX | parentY << 8);
   }

   /**
    * Cost of entering the cell. Without path bits 2 or 4 every step costs 15. With them, bit-32
    * cells cost 5 under bit 2 and 50 otherwise, bit-16 cells cost 10, and the rest 15.
    */
   private int stepCost(int cellX, int cellY) {
      if((this.pathFlags & 6) != 0) {
         int flags = this.getCellFlags(cellX + this.originCellX, cellY + this.originCellY);
         if((flags & 32) != 0) {
            if((this.pathFlags & 2) != 0) {
               return 5;
            }

            return 50;
         }

         if((flags & 16) != 0) {
            return 10;
         }

         return 15;
      }

      return 15;
   }

   /**
    * With path flag 8, 20 is added when grandparent, parent and cell do not share a row or a
    * column. Example: (0, 0), (1, 0), (1, 1) is a turn and costs 20 extra. The start cell's link
    * keeps the 0 from the reset, so it reads as local cell (0, 0).
    */
   private void updateCost(int cellX, int cellY) {
      int parentX = this.parentLinks[cellX][cellY] & 255;
      int parentY = this.parentLinks[cellX][cellY] >> 8 & 255;
      int parentCost = this.scoreCost[parentX][parentY];
      int turnPenalty = 0;
      if((this.pathFlags & 8) != 0) {
         int grandX = this.parentLinks[parentX][parentY] & 255;
         int grandY = this.parentLinks[parentX][parentY] >> 8 & 255;
         if((grandX != parentX || parentX != cellX) && (grandY != parentY || parentY != cellY)) {
            turnPenalty = 20;
         }
      }

      this.scoreCost[cellX][cellY] = parentCost + this.stepCost(cellX, cellY) + turnPenalty;
   }

   /**
    * The total is the stored heuristic plus the current cost; updateCost must run before this so
    * the cost is current.
    */
   private void updateScore(int cellX, int cellY) {
      this.scoreTotal[cellX][cellY] = this.scoreHeuristic[cellX][cellY] + this.scoreCost[cellX][cellY];
   }
}
