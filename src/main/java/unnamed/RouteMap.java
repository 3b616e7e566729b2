package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RouteMap {
   private byte[] unitKind;
   private short[] unitWidth;
   private short[] unitHeight;
   private int[] unitFlags;
   private short[] unitMoveCost;
   private short[] unitAttack;
   private short[] unitDefense;
   private byte[] unitRange;
   private byte[] unitMaxHp;
   private short[] unitCost;
   private short[][] unitNeighbors;
   /**
    * Five bytes per unit, laid out as described in loadUnitTables.
    */
   private byte[] neighborFrames;
   private byte[] neighborValues;
   private short[] neighborData;
   private short[] neighborStart;
   private short[] slots;
   private short[][] pairTable;
   private byte[][] symbolTables;
   private short[] itemKind;
   private short[] itemSlot;
   private int[] itemFlags;
   private short[] itemValueA;
   private short[] itemValueB;
   private byte[] itemLevel;
   private byte[] roster;
   private byte[] rosterSeed;
   private short[][] rosterTable;
   private short[] tileImage;
   private byte[][] tileLayerA;
   private byte[][] tileLayerB;
   private byte[][] tileLayerC;
   private byte[][] tileLayerD;
   private byte[][] tileLayerE;
   private byte[][] tileLayerF;
   private byte[][] tileLayerG;
   private byte[][] tileLayerH;
   private byte[][] tileLayerI;
   private byte[][] tileFlagsA;
   private byte[][] tileFlagsB;
   private short[][] tileShorts;
   private byte[][] tileFlagsC;
   public static final int[][] moveCostTable = new int[][]{{0, 225, 250, 310, 0}, {225, 0, 200, 320, 0}, {250, 200, 0, 325, 0}, {310, 320, 325, 0, 0}, {340, 315, 280, 250, 0}};
   /**
    * Each row lists the spawn object types loadSpecialMap chooses from, indexed by
    * GameProgress.keyCodeIndex.
    */
   private static int[][] terrainChoices = new int[][]{{3, 17, 39}, {42, 45, 3}, {3, 55, 57}, {50, 49, 3}};
   private int currentLevel;
   private int[] pathSteps;
   public boolean dirty;
   public boolean enabled = true;
   /**
    * 200 spawn slots. cellKind and cellOwner hold cell x and y, cellHp holds the object kind with
    * -1 meaning free, and cellFlag holds the direction.
    */
   private byte[] cellKind;
   private byte[] cellOwner;
   private short[] cellHp;
   private byte[] cellFlag;
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;
   public int selectedUnit = -1;
   private int colBase;
   private int rowBase;
   private int xOffset;
   private int yOffset;
   private int gridWidth;
   private int gridHeight;
   private int halfGridWidth;
   private int halfGridHeight;
   /**
    * One byte per cell of the 64x64 grid. Bit 128 blocks movement, and bit 64 marks block walls
    * for isLineClear. Bits 32 and 16 change path step costs. In loadLevel the low four bits hold
    * the block index + 1.
    */
   private byte[] cellFlags;
   private TileLayer mainLayer;
   private TileLayer overlayLayer;
   private int scrollX;
   private int scrollY;
   private int[][] colorPalettes;
   private byte[][] paletteData;
   private int startX;
   private int startY;
   private int targetX;
   private int targetY;
   private int[] markers;
   private int markerCount;
   private int originCellX;
   private int originCellY;
   /**
    * Entries are search-window cells packed as x | y << 8.
    */
   private short[] openList;
   private int openCount;
   /**
    * There is one long per window column, and bit y is set once that cell is closed.
    */
   private long[] closedBits;
   private short[][] parentLinks;
   private int[][] scoreTotal;
   private int[][] scoreCost;
   private int[][] scoreHeuristic;
   private short[] pathTrace;
   private int pathFlags;

   static {
      int[] sizes = new int[]{256, 512, 1024, 2048};
   }

   public RouteMap() {
      // Holds a single unit id from one loadLevel call to the next.
      this.pathSteps = new int[1];
      this.loadUnitTables();
      this.loadTileTables();
      this.loadColorTables();
      // 32 * 32 entries, one for each search-window cell.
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
    * Reads resource 54 in a fixed field order, and every read must match the resource layout.
    * Counts read as bytes are signed, so those lists hold at most 127 entries.
    */
   private void loadUnitTables() {
      GameController.hasAsset(54);
      short count = GameController.readShort();
      this.unitKind = new byte[count];
      this.unitWidth = new short[count];
      this.unitHeight = new short[count];
      this.unitFlags = new int[count];
      this.unitMoveCost = new short[count];
      this.unitAttack = new short[count];
      this.unitDefense = new short[count];
      this.unitRange = new byte[count];
      this.unitMaxHp = new byte[count];
      this.unitCost = new short[count];
      this.unitNeighbors = new short[count][];
      this.neighborData = new short[count * 5];
      this.neighborStart = new short[count + 1];
      this.neighborFrames = new byte[count * 5];
      this.neighborValues = new byte[count * 5];

      for(int unit = 0; unit < count; ++unit) {
         this.unitKind[unit] = GameController.readByte();
         this.unitWidth[unit] = GameProgress.readAnimIndex();
         this.unitHeight[unit] = GameProgress.readAnimIndex();
         this.unitFlags[unit] = GameController.readInt();
         this.unitMoveCost[unit] = GameProgress.readAnimIndex();
         // -1 in the table is stored as 0.
         if(this.unitMoveCost[unit] == -1) {
            this.unitMoveCost[unit] = 0;
         }

         this.unitAttack[unit] = GameController.readShort();
         this.unitDefense[unit] = GameController.readShort();
         this.unitRange[unit] = GameController.readByte();
         this.unitMaxHp[unit] = GameController.readByte();
         this.unitCost[unit] = GameProgress.readAnimIndex();
         byte neighborCount = GameController.readByte();
         this.unitNeighbors[unit] = new short[neighborCount];

         for(int i = 0; i < neighborCount; ++i) {
            this.unitNeighbors[unit][i] = GameController.readShort();
         }

         // Five bytes per unit: slot 0 holds the frame count, followed by up to four frame/value
         // pairs. frameCount must therefore be at most 4.
         byte frameCount = GameController.readByte();
         int base = unit * 5;
         this.neighborFrames[base] = (byte)frameCount;
         this.neighborValues[base] = (byte)frameCount;

         for(int i = 1; i <= frameCount; ++i) {
            this.neighborFrames[base + i] = GameController.readByte();
            this.neighborValues[base + i] = GameController.readByte();
         }

         byte dataCount = GameController.readByte();
         // neighborStart is a running offset, and unit u owns neighborData[neighborStart[u] ..
         // neighborStart[u + 1]). Example: counts 2, 0, 3 give starts 0, 2, 2, 5. The total must
         // fit in count * 5.
         short start = this.neighborStart[unit];
         this.neighborStart[unit + 1] = (short)(start + dataCount);

         for(int i = 0; i < dataCount; ++i) {
            this.neighborData[start + i] = GameProgress.readAnimIndex();
         }
      }

      this.unitNeighbors = GameController.same(this.unitNeighbors);
      // Four slots per unit, matching getSlot's (unit << 2) + index.
      int slotCount = GameController.readShort() << 2;
      this.slots = new short[slotCount];

      for(int i = 0; i < slotCount; ++i) {
         this.slots[i] = GameProgress.readAnimIndex();
      }

      byte pairCount = GameController.readByte();
      this.pairTable = new short[pairCount][];

      for(int i = 0; i < pairCount; ++i) {
         // The stored length counts pairs, and getPaletteEntry reads index << 1 and the entry
         // after it.
         int length = GameController.readByte() << 1;
         this.pairTable[i] = new short[length];

         for(int j = 0; j < length; ++j) {
            this.pairTable[i][j] = GameController.readShort();
         }
      }

      this.pairTable = GameController.same(this.pairTable);
      // These two bytes are read and dropped to keep the stream aligned with the next table.
      GameController.readByte();
      GameController.readByte();
      byte tableCount = GameController.readByte();
      this.symbolTables = new byte[tableCount][];

      for(int i = 0; i < tableCount; ++i) {
         byte length = GameController.readByte();
         this.symbolTables[i] = new byte[length];

         for(int j = 0; j < length; ++j) {
            this.symbolTables[i][j] = GameController.readByte();
         }
      }

      this.symbolTables = GameController.same(this.symbolTables);
      byte itemCount = GameController.readByte();
      this.itemKind = new short[itemCount];
      this.itemSlot = new short[itemCount];
      this.itemFlags = new int[itemCount];
      this.itemValueA = new short[itemCount];
      this.itemValueB = new short[itemCount];
      this.itemLevel = new byte[itemCount];

      for(int i = 0; i < itemCount; ++i) {
         this.itemKind[i] = GameProgress.readAnimIndex();
         this.itemSlot[i] = GameProgress.readAnimIndex();
         this.itemFlags[i] = GameController.readInt();
         this.itemValueA[i] = GameController.readShort();
         this.itemValueB[i] = GameController.readShort();
         this.itemLevel[i] = GameController.readByte();
      }

      byte rosterCount = GameController.readByte();
      this.roster = new byte[rosterCount];
      this.rosterSeed = new byte[rosterCount];
      this.rosterTable = new short[rosterCount][];

      for(int i = 0; i < rosterCount; ++i) {
         this.roster[i] = GameController.readByte();
         this.rosterSeed[i] = GameController.readByte();
         byte length = GameController.readByte();
         this.rosterTable[i] = new short[length];

         for(int j = 0; j < length; ++j) {
            this.rosterTable[i][j] = (short)GameController.readByte();
         }
      }

      this.rosterTable = GameController.same(this.rosterTable);
   }

   /**
    * Resource 52 holds, per level, an image id, then blocks (x, y, width, height, floor, wall),
    * then doors (x, y, length), then spawns (x, y, kind, direction). The spawn count is a short,
    * and the other counts are bytes.
    */
   private void loadTileTables() {
      GameController.hasAsset(52);
      byte count = GameController.readByte();
      this.tileImage = new short[count];
      this.tileLayerA = new byte[count][];
      this.tileLayerB = new byte[count][];
      this.tileLayerC = new byte[count][];
      this.tileLayerD = new byte[count][];
      this.tileLayerE = new byte[count][];
      this.tileLayerF = new byte[count][];
      this.tileLayerG = new byte[count][];
      this.tileLayerH = new byte[count][];
      this.tileLayerI = new byte[count][];
      this.tileFlagsA = new byte[count][];
      this.tileFlagsB = new byte[count][];
      this.tileShorts = new short[count][];
      this.tileFlagsC = new byte[count][];

      for(int level = 0; level < count; ++level) {
         this.tileImage[level] = GameProgress.readFrameId();
         byte blockCount = GameController.readByte();
         this.tileLayerA[level] = new byte[blockCount];
         this.tileLayerB[level] = new byte[blockCount];
         this.tileLayerC[level] = new byte[blockCount];
         this.tileLayerD[level] = new byte[blockCount];
         this.tileLayerE[level] = new byte[blockCount];
         this.tileLayerF[level] = new byte[blockCount];

         for(int i = 0; i < blockCount; ++i) {
            this.tileLayerA[level][i] = GameController.readByte();
            this.tileLayerB[level][i] = GameController.readByte();
            this.tileLayerC[level][i] = GameController.readByte();
            this.tileLayerD[level][i] = GameController.readByte();
            this.tileLayerE[level][i] = (byte)GameProgress.readFrameId();
            this.tileLayerF[level][i] = (byte)GameProgress.readFrameId();
         }

         byte doorCount = GameController.readByte();
         this.tileLayerG[level] = new byte[doorCount];
         this.tileLayerH[level] = new byte[doorCount];
         this.tileLayerI[level] = new byte[doorCount];

         for(int i = 0; i < doorCount; ++i) {
            this.tileLayerG[level][i] = GameController.readByte();
            this.tileLayerH[level][i] = GameController.readByte();
            this.tileLayerI[level][i] = GameController.readByte();
         }

         short spawnCount = GameController.readShort();
         this.tileFlagsA[level] = new byte[spawnCount];
         this.tileFlagsB[level] = new byte[spawnCount];
         this.tileShorts[level] = new short[spawnCount];
         this.tileFlagsC[level] = new byte[spawnCount];

         for(int i = 0; i < spawnCount; ++i) {
            this.tileFlagsA[level][i] = GameController.readByte();
            this.tileFlagsB[level][i] = GameController.readByte();
            this.tileShorts[level][i] = GameProgress.readFrameId();
            this.tileFlagsC[level][i] = (byte)GameProgress.readFrameId();
         }
      }

      this.tileLayerA = GameController.same(this.tileLayerA);
      this.tileLayerB = GameController.same(this.tileLayerB);
      this.tileLayerC = GameController.same(this.tileLayerC);
      this.tileLayerD = GameController.same(this.tileLayerD);
      this.tileLayerE = GameController.same(this.tileLayerE);
      this.tileLayerF = GameController.same(this.tileLayerF);
      this.tileLayerG = GameController.same(this.tileLayerG);
      this.tileLayerH = GameController.same(this.tileLayerH);
      this.tileLayerI = GameController.same(this.tileLayerI);
      this.tileFlagsA = GameController.same(this.tileFlagsA);
      this.tileFlagsB = GameController.same(this.tileFlagsB);
      this.tileShorts = GameController.same(this.tileShorts);
      this.tileFlagsC = GameController.same(this.tileFlagsC);
   }

   public final int getLevel() {
      return this.currentLevel;
   }

   public final int getTileImage(int level) {
      return this.tileImage[level];
   }

   public final int findTileIndex(int image) {
      return GameController.indexOf(image, this.tileImage);
   }

   /**
    * Takes the first slot with hp -1, sets hp to 7 and stores the cells of x and y (fixed point >>
    * 18). Both cells must fit in a signed byte.
    */
   public final int addCell(int kind, int x, int y, int direction) {
      int slot = GameController.indexOf(-1, this.cellHp);
      this.cellHp[slot] = 7;
      this.cellKind[slot] = (byte)(x >> 18);
      this.cellOwner[slot] = (byte)(y >> 18);
      this.cellFlag[slot] = (byte)direction;
      return slot;
   }

   public final void clearCell(int slot) {
      // hp -1 marks the slot free for addCell and for the spawn loop in loadLevel.
      this.cellHp[slot] = -1;
      this.cellKind[slot] = 0;
      this.cellOwner[slot] = 0;
      this.cellFlag[slot] = -1;
      GameProgress.scoreTable.setCellState(0, slot);
   }

   /**
    * The arrays are created once with 200 slots. All slots are freed, then level 0's spawn table
    * is copied in, so that table must hold at most 200 entries.
    */
   public final void resetCells() {
      if(this.cellKind == null) {
         this.cellKind = new byte[200];
         this.cellOwner = new byte[200];
         this.cellHp = new short[200];
         this.cellFlag = new byte[200];
      }

      GameController.fill(this.cellHp, -1);
      byte[] kinds = this.tileFlagsA[0];
      byte[] owners = this.tileFlagsB[0];
      short[] hps = this.tileShorts[0];
      byte[] flags = this.tileFlagsC[0];
      System.arraycopy(kinds, 0, this.cellKind, 0, kinds.length);
      System.arraycopy(owners, 0, this.cellOwner, 0, owners.length);
      System.arraycopy(hps, 0, this.cellHp, 0, hps.length);
      System.arraycopy(flags, 0, this.cellFlag, 0, flags.length);
   }

   /**
    * Five bytes per slot in hp, x, y, flag order, the same as writeCells; 200 slots make 1000
    * bytes. resetCells must have allocated the arrays first.
    */
   public final void readCells(DataInputStream stream) throws IOException {
      for(int i = 0; i < this.cellHp.length; ++i) {
         this.cellHp[i] = stream.readShort();
         this.cellKind[i] = stream.readByte();
         this.cellOwner[i] = stream.readByte();
         this.cellFlag[i] = stream.readByte();
      }

   }

   public final void writeCells(DataOutputStream stream) throws IOException {
      for(int i = 0; i < this.cellHp.length; ++i) {
         stream.writeShort(this.cellHp[i]);
         stream.writeByte(this.cellKind[i]);
         stream.writeByte(this.cellOwner[i]);
         stream.writeByte(this.cellFlag[i]);
      }

   }

   /**
    * Only width and height are stored; the view origin stays at 0, 0.
    */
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
    * The grid is 64x64 cells with its origin at the centre. colBase and rowBase give the screen
    * pixel position of cell (0, 0), and xOffset and yOffset hold the same values in 16.16.
    * cellFlags is allocated once and cleared on every map build.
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
    * parent so it scrolls and redraws along with it.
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
         this.mainLayer.parent = layer;
      }

      byte[] blockX = this.tileLayerA[level];
      byte[] blockY = this.tileLayerB[level];
      byte[] blockWidth = this.tileLayerC[level];
      byte[] blockHeight = this.tileLayerD[level];
      byte[] blockFloor = this.tileLayerE[level];
      byte[] blockWall = this.tileLayerF[level];
      byte[] doorX = this.tileLayerG[level];
      byte[] doorY = this.tileLayerH[level];
      byte[] doorLength = this.tileLayerI[level];
      int blockCount = blockX.length;
      int doorCount = doorX.length;

      // Mark block interiors with their index and surround them with walls
      for(int i = 0; i < blockCount; ++i) {
         byte left = blockX[i];
         byte top = blockY[i];
         byte width = blockWidth[i];
         byte height = blockHeight[i];
         // Interiors keep their other bits and gain bit 16 plus block index + 1 in the low four
         // bits. A level can therefore hold at most 15 blocks before the index reaches bit 16. The
         // four calls below add a one-cell wall ring with bit 128, corners included.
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
         // If the cell left of the door start is a wall, the door runs along x. Otherwise it runs
         // along y and its length is stored negated for the drawing pass. Math.abs keeps this
         // correct when the same level is loaded again.
         if((this.getCellFlags(left - 1, top) & 128) != 0) {
            // keepMask -129 clears only bit 128, so door cells keep any block index.
            this.fillCellFlags(left, top, length, 1, -129, 0);
         } else {
            this.fillCellFlags(left, top, 1, length, -129, 0);
            doorLength[i] = (byte)(-length);
         }
      }

      if(GameProgress.getFocus() == 6) {
         GameController.fill(this.mainLayer.pixels, 107);
      } else {
         GameController.fill(this.mainLayer.pixels, 16);
      }

      // -1 in the overlay means empty, and the later passes fill or test for that value.
      GameController.fill(this.overlayLayer.pixels, -1);
      // Block columns are shifted by half the grid width so that negative cell x lands inside the
      // layer. Rows get no shift.
      int centerColumn = this.halfGridWidth;

      for(int i = 0; i < blockCount; ++i) {
         int column = centerColumn + blockX[i];
         int row = 0 + blockY[i];
         byte width = blockWidth[i];
         byte height = blockHeight[i];
         byte floor = blockFloor[i];
         byte wall = blockWall[i];
         TileLayer layer = this.mainLayer;
         byte[] ground = layer.pixels;
         byte[] overlay = this.overlayLayer.pixels;
         int stride = layer.cellWidth;
         int span = width + height;
         byte floorTile = this.getCellByte(5, floor);
         byte lowWallTile = this.getCellByte(12, wall);
         byte highWallTile = this.getCellByte(18, wall);
         byte lowEdgeTile = this.getCellByte(8, wall);
         byte highEdgeTile = this.getCellByte(14, wall);
         // Walls are traced diagonally, one tile column per step. The back row rises while step <
         // height and falls after that, and the front row falls while step < width and rises after
         // that. Neither changes on its corner step. Example: width 2 and height 1 give back rows
         // B, B, B + 1 and front rows B + 1, B + 2, B + 2.
         int x = column - row - height;
         int backY = column + row + height;
         int frontY = backY + 1;

         for(int step = 0; step < span; ++step) {
            boolean alongHeight = step < height;
            boolean alongWidth = step < width;
            overlay[x + backY * stride] = alongHeight ? lowWallTile : highWallTile;
            overlay[x + (backY - 1) * stride] = alongHeight ? lowEdgeTile : highEdgeTile;
            overlay[x + frontY * stride] = alongWidth ? (byte)56 : (byte)48;
            // The floor runs from the back row down to one row below the front row.
            int depth = frontY - backY + 2;

            for(int k = 0; k < depth; ++k) {
               ground[x + (backY + k) * stride] = floorTile;
            }

            // End caps sit one column outside the run: left of the first step and right of the
            // last.
            if(step == 0) {
               overlay[x - 1 + backY * stride] = this.getCellByte(20, wall);
            } else if(step == span - 1) {
               overlay[x + 1 + backY * stride] = this.getCellByte(21, wall);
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

         // The low four bits hold block index + 1. When they are 0 the result is -1, which falls
         // back to floor entry 3 and wall entry 0.
         int beforeBlock = (before & 15) - 1;
         int afterBlock = (after & 15) - 1;
         byte beforeFloor = beforeBlock == -1 ? (byte)3 : blockFloor[beforeBlock];
         byte afterWall = afterBlock == -1 ? (byte)0 : blockWall[afterBlock];
         int size = Math.abs(length);
         int direction = length < 0 ? 2 : 1;
         int column = centerColumn + left;
         int stride = this.mainLayer.cellWidth;
         byte[] overlay = this.overlayLayer.pixels;
         int x = column - top;
         int y = column + top;
         if((direction & 1) != 0) {
            --x;
            byte upperTile = this.getCellByte(24, afterWall);
            byte middleTile = this.getCellByte(25, afterWall);
            byte baseTile = this.getCellByte(7, beforeFloor);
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
            // The extra wall pieces go only where the overlay is still empty (-1), so existing
            // wall tiles are kept.
            if(overlay[index] == -1) {
               overlay[index] = this.getCellByte(14, afterWall);
               overlay[index + stride] = this.getCellByte(18, afterWall);
            }
         } else {
            x -= 2;
            y += 2;
            byte upperTile = this.getCellByte(22, afterWall);
            byte middleTile = this.getCellByte(23, afterWall);
            byte baseTile = this.getCellByte(6, beforeFloor);
            int index = x + y * stride;
            overlay[index] = 52;
            index += stride;
            if(overlay[index] == -1) {
               overlay[index] = this.getCellByte(8, afterWall);
               overlay[index + stride] = this.getCellByte(12, afterWall);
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

      byte[] overlay = this.overlayLayer.pixels;
      byte[] ground = this.mainLayer.pixels;
      int mapWidth = this.mainLayer.cellWidth;
      int mapHeight = this.mainLayer.cellHeight;
      byte[] floorTiles;
      if(GameProgress.getFocus() == 6) {
         floorTiles = this.symbolTables[4];
      } else {
         floorTiles = this.symbolTables[3];
      }

      byte[] groundTiles = this.symbolTables[5];
      byte[] leftEndTiles = this.symbolTables[26];
      byte[] leftWallTiles = this.symbolTables[8];
      byte[] rightWallTiles = this.symbolTables[14];
      byte[] leftCornerTiles = this.symbolTables[20];
      byte[] rightCornerTiles = this.symbolTables[21];

      // Join neighbouring wall pieces and place at most one doorway per column
      for(int x = 1; x < mapWidth - 1; ++x) {
         boolean doorPlaced = false;

         for(int y = 0; y < mapHeight - 1; ++y) {
            // x stays off the outer columns so that x - 1 and x + 1 exist, and y stops one row
            // short so that the row below exists. Results are written back at the end of each
            // step, and the next row reads the updated lower tile as its top, so changes carry
            // down the column.
            int index = x + y * mapWidth;
            int below = index + mapWidth;
            byte floor = ground[index];
            byte floorBelow = ground[below];
            byte top = overlay[index];
            byte bottom = overlay[below];
            if(top == 56 && bottom == -1) {
               bottom = rightWallTiles[0];
            }

            if(top == 48 && bottom == -1) {
               bottom = leftWallTiles[0];
            }

            if((this.findSymbol(top, 27) != -1 || GameController.indexOf(top, leftCornerTiles) != -1) && bottom == -1) {
               bottom = rightWallTiles[0];
               int next = index + mapWidth;
               if(overlay[next] == -1) {
                  overlay[next] = this.getCellByte(18, 0);
               }
            }

            if((GameController.indexOf(top, leftEndTiles) != -1 || GameController.indexOf(top, rightCornerTiles) != -1) && bottom == -1) {
               bottom = leftWallTiles[0];
               int next = index + mapWidth;
               if(overlay[next] == -1) {
                  overlay[next] = this.getCellByte(12, 0);
               }
            }

            int rightIndex = GameController.indexOf(top, rightWallTiles);
            if(rightIndex != -1) {
               if(GameController.indexOf(bottom, leftWallTiles) == -1 && GameController.indexOf(bottom, leftCornerTiles) == -1) {
                  if(GameController.indexOf(floorBelow, groundTiles) != -1 && bottom == -1) {
                     bottom = this.getCellByte(18, rightIndex);
                  }
               } else {
                  top = rightCornerTiles[rightIndex];
               }
            }

            int leftIndex = GameController.indexOf(top, leftWallTiles);
            if(leftIndex != -1) {
               if(GameController.indexOf(bottom, rightWallTiles) == -1 && GameController.indexOf(bottom, rightCornerTiles) == -1) {
                  if(GameController.indexOf(floorBelow, groundTiles) != -1 && bottom == -1) {
                     bottom = this.getCellByte(12, leftIndex);
                  }
               } else {
                  top = leftCornerTiles[leftIndex];
               }
            }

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
                     byte[] capTiles = this.symbolTables[24];
                     // Ground entries 3 and 4 are replaced with a random floor variant from the
                     // page's floor table.
                     if(groundIndex == 3 || groundIndex == 4) {
                        floor = floorTiles[GameProgress.randomInRange(0, floorTiles.length - 1)];
                     }

                     // doorPlaced allows one doorway per column. Later matches in the same column
                     // only fill tiles that are still empty.
                     if(GameController.indexOf(overlay[x + 1 + y * mapWidth], leftCornerTiles) != -1) {
                        if(!doorPlaced) {
                           byte endTile = this.getCellByte(30, 0);
                           byte postTile = this.getCellByte(29, 0);

                           // Doorway pieces are written up to six rows above y, and the corner
                           // check reaches seven, so these branches need y large enough for those
                           // rows to exist.
                           for(int k = 0; k < 5; ++k) {
                              overlay[x + (y - k - 1) * mapWidth] = k == 4 ? endTile : postTile;
                           }

                           top = this.getCellByte(28, 0);
                           overlay[x + (y - 1 - 5) * mapWidth] = this.getCellByte(22, 0);
                           doorPlaced = true;
                        } else if(top == -1) {
                           top = this.getCellByte(22, 0);
                        }

                        if(bottom == -1) {
                           bottom = this.getCellByte(23, 0);
                        }
                     }

                     byte leftNeighbor = overlay[x - 1 + y * mapWidth];
                     if(GameController.indexOf(leftNeighbor, rightCornerTiles) != -1) {
                        if(top == -1) {
                           int wallIndex = GameController.indexOf(overlay[x - 1 + (y + 1) * mapWidth], leftWallTiles);
                           top = capTiles[wallIndex];
                           bottom = this.getCellByte(25, wallIndex);
                        }
                     } else {
                        int capIndex = GameController.indexOf(leftNeighbor, leftEndTiles);
                        if(capIndex != -1) {
                           if(!doorPlaced) {
                              capIndex = 0;
                              byte endTile = this.getCellByte(33, 0);
                              byte postTile = this.getCellByte(32, 0);

                              for(int k = 0; k < 5; ++k) {
                                 overlay[x + (y - k - 1) * mapWidth] = k == 4 ? endTile : postTile;
                              }

                              top = this.getCellByte(31, 0);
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
                              bottom = this.getCellByte(25, capIndex);
                           }
                        }
                     }
                  } else if(!doorPlaced) {
                     byte endTile = this.getCellByte(16, rightMatch);
                     byte postTile = this.getCellByte(17, rightMatch);

                     for(int k = 0; k < 5; ++k) {
                        overlay[x + (y - k - 1) * mapWidth] = k == 3 ? endTile : postTile;
                     }

                     top = postTile;
                     int lintel = x + (y - 5 - 1) * mapWidth;
                     byte lintelLeft = overlay[lintel - 1];
                     if(this.findSymbol(lintelLeft, 15) == -1 && lintelLeft != 52) {
                        overlay[lintel] = 52;
                     } else {
                        overlay[lintel] = 56;
                     }

                     overlay[x + (y - 5) * mapWidth] = this.getCellByte(15, rightMatch);
                     --lintel;
                     if(overlay[lintel] == 52) {
                        overlay[lintel] = 48;
                     }

                     int wallIndex = GameController.indexOf(bottom, rightWallTiles);
                     if(wallIndex != -1) {
                        bottom = this.getCellByte(19, wallIndex);
                     } else {
                        int cornerIndex = GameController.indexOf(bottom, rightCornerTiles);
                        if(cornerIndex != -1) {
                           bottom = leftEndTiles[cornerIndex];
                        }
                     }

                     doorPlaced = true;
                  } else if(top == -1) {
                     top = 56;
                  }
               } else if(!doorPlaced) {
                  byte endTile = this.getCellByte(10, leftMatch);
                  byte postTile = this.getCellByte(11, leftMatch);

                  for(int k = 0; k < 5; ++k) {
                     overlay[x + (y - k) * mapWidth] = k == 4 ? endTile : postTile;
                  }

                  top = postTile;
                  overlay[x + (y - 5 - 1) * mapWidth] = 52;
                  int lintel = x + (y - 5) * mapWidth;
                  overlay[lintel] = this.getCellByte(9, leftMatch);
                  --lintel;
                  if(overlay[lintel] == 52) {
                     overlay[lintel] = 48;
                  }

                  int wallIndex = GameController.indexOf(bottom, leftWallTiles);
                  if(wallIndex != -1) {
                     bottom = this.getCellByte(13, wallIndex);
                  } else {
                     int cornerIndex = GameController.indexOf(bottom, leftCornerTiles);
                     if(cornerIndex != -1) {
                        bottom = this.getCellByte(27, cornerIndex);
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
      byte[] wallPixels = wallLayer.pixels;
      int wallWidth = wallLayer.cellWidth;
      int wallHeight = wallLayer.cellHeight;
      byte[] flags = this.cellFlags;

      // Bit 64 copies bit 128 for the cells walled so far, meaning block rings minus doors. The
      // border and wall-tile pass below sets only 128, so isLineClear sees block walls but not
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
            if(x == 0 || x == wallWidth - 1 || y == 0 || y == wallHeight - 1 || this.findSymbol(tile, 11) != -1 || this.findSymbol(tile, 17) != -1 || this.findSymbol(tile, 31) != -1 || this.findSymbol(tile, 32) != -1 || this.findSymbol(tile, 33) != -1 || this.findSymbol(tile, 8) != -1 || this.findSymbol(tile, 10) != -1 || this.findSymbol(tile, 9) != -1 || this.findSymbol(tile, 14) != -1 || this.findSymbol(tile, 16) != -1 || this.findSymbol(tile, 15) != -1) {
               // A tile column spans 8 screen pixels and a row spans 4, in 16.16. toIsoX and
               // toIsoY turn this into cell fixed point, and >> 18 gives the cell.
               int fixedX = x << 19;
               int fixedY = y << 18;
               this.setCellFlags(this.toIsoX(fixedX, fixedY) >> 18, this.toIsoY(fixedX, fixedY) >> 18, 255, 128);
            }
         }
      }

      this.mainLayer.dirty = true;
      byte[] spawnX = this.tileFlagsA[level];
      byte[] spawnY = this.tileFlagsB[level];
      short[] spawnKind = this.tileShorts[level];
      byte[] spawnDir = this.tileFlagsC[level];
      // Level 0 spawns from the live cell table, so cells added, cleared or restored by readCells
      // are what appear.
      if(this.currentLevel == 0) {
         spawnX = this.cellKind;
         spawnY = this.cellOwner;
         spawnKind = this.cellHp;
         spawnDir = this.cellFlag;
      }

      for(int i = 0; i < spawnKind.length; ++i) {
         if(spawnKind[i] != -1) {
            GameScreen.createObjectAt(spawnKind[i], spawnX[i], spawnY[i], spawnDir[i], i);
         }
      }

      // The player starts on the first spawn of kind 3 when entering a non-zero level after a
      // previous phase, and on kind 2 otherwise. The table must contain that kind, because the
      // index is used directly.
      int entryKind = this.currentLevel != 0 && GameScreen.previousPhase != 0 ? 3 : 2;
      int entry = GameController.indexOf(entryKind, spawnKind);
      GameScreen.createObjectAt(0, spawnX[entry], spawnY[entry], spawnDir[entry], 0);
      MapUnit[] units = GameScreen.getTurrets();

      for(int i = 0; i < units.length; ++i) {
         if(units[i].getKind() != 0) {
            units[i].resetState();
         }
      }

      int nextSpawn = entryKind == 2 ? entry : -1;
      int unitCount = GameProgress.scoreTable.getCount();
      if(GameProgress.isDirection(this.currentLevel)) {
         if(GameScreen.previousPhase == 0) {
            int remaining = 1;

            // At most unitCount - 1 random ids are drawn. The loop also stops when no object slot
            // is free.
            for(int attempt = 1; attempt < unitCount && GameScreen.findFreeSlot() != -1; ++attempt) {
               int unitId = GameProgress.randomInRange(1, unitCount - 1);
               boolean spawn = false;
               if(!isCellQueued(unitId)) {
                  if(!GameProgress.scoreTable.isInGroup(unitId, GameProgress.directionKey(this.currentLevel)) && remaining > 0) {
                     --remaining;
                     // remaining starts at 1, so exactly one unit is picked and its id goes into
                     // pathSteps[0]. The branch below re-creates that unit when previousPhase is
                     // non-zero.
                     this.pathSteps[remaining] = unitId;
                     spawn = true;
                  } else if(remaining == 0) {
                     break;
                  }

                  if(spawn) {
                     int pick = GameController.findWrapped(2, spawnKind, GameProgress.randomInRange(0, spawnKind.length - 1));
                     MapUnit unit = (MapUnit)GameScreen.createObjectAt(1, spawnX[pick], spawnY[pick], spawnDir[pick], unitId);
                     GameObject target;
                     if(unit != null && unit.canMove() && (target = GameScreen.findUnlockedObject()).findNearestPath(unit.getPosX(), unit.getPosY(), false, null) != -1) {
                        unit.order(76, target);
                     }
                  }
               }
            }
         } else {
            for(int i = 0; i < 1 && GameScreen.findFreeSlot() != -1; ++i) {
               int pick = GameController.findWrapped(2, spawnKind, GameProgress.randomInRange(0, spawnKind.length - 1));
               MapUnit unit = (MapUnit)GameScreen.createObjectAt(1, spawnX[pick], spawnY[pick], spawnDir[pick], this.pathSteps[i]);
               GameObject target;
               if(unit != null && unit.canMove() && (target = GameScreen.findUnlockedObject()).findNearestPath(unit.getPosX(), unit.getPosY(), false, null) != -1) {
                  unit.order(76, target);
               }
            }
         }
      } else if(this.currentLevel == 8) {
         int remaining = 1;

         for(int attempt = 1; attempt < unitCount && GameScreen.findFreeSlot() != -1; ++attempt) {
            int unitId = GameProgress.randomInRange(1, unitCount - 1);
            boolean spawn = false;
            if(!isCellQueued(unitId)) {
               if(GameProgress.scoreTable.getLevelOf(unitId) != -1 && remaining > 0) {
                  --remaining;
                  spawn = true;
               } else if(remaining == 0) {
                  break;
               }

               if(spawn) {
                  int pick = GameController.findWrapped(2, spawnKind, GameProgress.randomInRange(0, spawnKind.length - 1));
                  MapUnit unit = (MapUnit)GameScreen.createObjectAt(1, spawnX[pick], spawnY[pick], spawnDir[pick], unitId);
                  GameObject target;
                  if(unit != null && unit.canMove() && (target = GameScreen.findUnlockedObject()).findNearestPath(unit.getPosX(), unit.getPosY(), false, null) != -1) {
                     unit.order(76, target);
                  }
               }
            }
         }
      } else {
         for(int unitId = 1; unitId < unitCount; ++unitId) {
            int unitFlagsValue;
            if(GameProgress.scoreTable.getLevelOf(unitId) == level && ((unitFlagsValue = GameProgress.scoreTable.getFlags(unitId)) & 8) != 0) {
               if(GameScreen.findFreeSlot() == -1) {
                  break;
               }

               if(entryKind == 2) {
                  nextSpawn = GameController.indexOf(3, spawnKind, nextSpawn + 1);
               } else {
                  nextSpawn = GameController.indexOf(2, spawnKind, nextSpawn + 1);
               }

               // A negative nextSpawn skips this unit but does not stop the loop.
               if(nextSpawn >= 0) {
                  MapUnit unit = (MapUnit)GameScreen.createObjectAt(1, spawnX[nextSpawn], spawnY[nextSpawn], spawnDir[nextSpawn], unitId);
                  // Units with flag 16 get a target object when randomPercent() is below 30.
                  if((unitFlagsValue & 16) != 0 && GameProgress.randomPercent() < 30) {
                     GameScreen.assignTargetObject(unit);
                  }
               }
            }
         }
      }

      // Only level 0 restores the selected unit; every other level clears the selection.
      if(level == 0) {
         this.selectedUnit = GameProgress.scoreTable.getSelected();
      } else {
         this.selectedUnit = -1;
      }
   }

   /**
    * Returns true when a turret already carries this unit id, so the spawn loops skip ids that are
    * already on the map.
    */
   private static boolean isCellQueued(int unitId) {
      MapUnit[] units = GameScreen.getTurrets();

      for(int i = 0; i < units.length; ++i) {
         if(units[i].getSlot() == unitId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Looks at one neighbouring cell: direction 0 checks x - 1, 2 checks x + 1, 1 checks y - 1 and
    * 3 checks y + 1. The result is true when that cell has bit 64, and also for any other
    * direction value.
    */
   public final boolean isLineClear(int x, int y, int unusedA, int unusedB, int direction) {
      boolean clear = true;
      if(direction != 0 && direction != 2) {
         if(direction == 1 || direction == 3) {
            int step = 1;
            if(direction == 3) {
               step = -1;
            }

            int row = y - step;

            for(int i = 0; i < 1 && clear; ++i) {
               clear = (this.getCellFlags(x - i * step, row) & 64) != 0;
            }
         }
      } else {
         int step = 1;
         if(direction == 2) {
            step = -1;
         }

         int column = x - step;

         for(int i = 0; i < 1 && clear; ++i) {
            clear = (this.getCellFlags(column, y - i * step) & 64) != 0;
         }
      }

      return clear;
   }

   /**
    * Builds a single-layer map from a fixed image chosen by mapId. Ids without a case use image 0
    * and symbol table 35, and map 49 has its own image but the default table.
    */
   public final void loadSpecialMap(int mapId) {
      this.resetLayers();
      int imageId;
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
         solidTiles = this.symbolTables[36];
         break;
      case 45:
         solidTiles = this.symbolTables[37];
         break;
      case 47:
         solidTiles = this.symbolTables[38];
         break;
      case 48:
         solidTiles = this.symbolTables[39];
         break;
      default:
         solidTiles = this.symbolTables[35];
      }

      byte[] pixels = this.mainLayer.pixels;
      int width = this.mainLayer.cellWidth;
      int height = this.mainLayer.cellHeight;

      for(int x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            boolean solid = GameController.indexOf(pixels[x + y * width], solidTiles) != -1;
            if(x == 0 || x == width - 1 || y == 0 || y == height - 1 || solid) {
               int column = x;
               // Non-solid border cells on the right edge are shifted one column further before
               // they are blocked.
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
      // An object of type 3 must exist, because its cell becomes the player's start.
      GameObject entrance = GameScreen.findObjectByType(3);
      int entranceX = entrance.getPosX() >> 18;
      int entranceY = entrance.getPosY() >> 18;
      GameScreen.createObjectAt(0, entranceX, entranceY, 3, 0);
      MapUnit[] units = GameScreen.getTurrets();

      for(int i = 0; i < units.length; ++i) {
         if(units[i].getKind() != 0) {
            units[i].resetState();
         }
      }

      int targetKind = GameProgress.getUnitKind();
      // A pending target kind spawns a follower one cell above the entrance and takes focus, then
      // returns before the random spawns.
      if(targetKind != -1) {
         GameObject follower = GameScreen.createObjectAt(1, entranceX, entranceY - 1, 1, targetKind);
         GameController.setSelected(follower);
         GameScreen.selectObject(follower);
         return;
      }

      int spawnType = 3;
      int[] choices = terrainChoices[GameProgress.keyCodeIndex(mapId)];
      int group = GameProgress.keyCodeMask(mapId);
      if(group > 0) {
         // With three choices step is 33. Rolls 0-32 pick choices[0], 33-65 pick choices[1] and
         // 66-98 pick choices[2]. A roll of 99 or more keeps the previous spawnType, which is 3
         // for the first unit.
         int step = 100 / choices.length;

         for(int attempt = 1; attempt < GameProgress.scoreTable.getCount() && GameScreen.findFreeSlot() != -1; ++attempt) {
            int unitId = GameProgress.randomInRange(1, GameProgress.scoreTable.getCount() - 1);
            if(GameProgress.scoreTable.isInGroup(unitId, group)) {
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

               MapUnit unit;
               GameObject target;
               if((unit = (MapUnit)GameScreen.createObjectNear(1, GameScreen.findObjectByType(spawnType), unitId)) != null && unit.canMove() && (target = GameScreen.findUnlockedObject()).findNearestPath(unit.getPosX(), unit.getPosY(), false, null) != -1) {
                  unit.order(76, target);
               }
            }
         }
      }

      GameController.setSelected(GameScreen.getPlayer());
   }

   public final void buildTurnMap(boolean fromSave) {
      this.resetLayers();
      BitmapImage image = GameController.loadImage(33);
      TileLayer layer = new TileLayer(46, image);
      layer.setOrigin(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      layer.prepare();
      this.mainLayer = layer;
      byte[] pixels = this.mainLayer.pixels;
      int width = this.mainLayer.cellWidth;
      int height = this.mainLayer.cellHeight;
      byte[] walkTiles = this.symbolTables[34];
      // Every cell starts blocked. Only cells under walk tiles and their four neighbours are
      // opened below.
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
               // The walk tile's own cell loses bit 128 and gains 32. Its neighbours gain 16 but
               // stay blocked until the next pass.
               this.setCellFlags(cellX, cellY, -129, 32);
               this.setCellFlags(cellX + 1, cellY, 255, 16);
               this.setCellFlags(cellX - 1, cellY, 255, 16);
               this.setCellFlags(cellX, cellY + 1, 255, 16);
               this.setCellFlags(cellX, cellY - 1, 255, 16);
            }
         }
      }

      byte[] flags = this.cellFlags;

      // Bit 32 clears 16 (mask 239), and bit 16 clears 128. Afterwards walk cells carry 32, cells
      // beside them are open with 16, and everything else stays blocked.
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
      // tileImage[pageIndex], then the coordinates from GameProgress.
      if(fromSave) {
         GameObject spot = GameScreen.findObjectByType(GameProgress.scoreTable.getPositionOf(GameProgress.scoreTable.getMemberAt(0)));
         GameScreen.createObjectNear(0, spot, 0);
         GameScreen.performAction(128, spot, 0, 0);
         return;
      }

      int pageIndex = GameProgress.getFocus();
      if(pageIndex != -1) {
         GameScreen.createObjectNear(0, GameScreen.findObjectByType(this.tileImage[pageIndex]), 0);
         return;
      }

      GameScreen.createObject(0, GameProgress.getHomeX(), GameProgress.getHomeY(), 0, 0);
      int targetKind = GameProgress.getUnitKind();
      if(targetKind != -1) {
         GameScreen.createObject(1, GameProgress.getUnitX(), GameProgress.getUnitY(), 0, targetKind);
      }

      GameProgress.setMapTarget((MapUnit)null);
   }

   /**
    * Sprite and prop arrays hold (kind, x, y) triples in whole pixels; << 16 makes them 16.16, and
    * toIsoX and toIsoY convert them to cell fixed point. Snapping keeps the cell and adds 131072,
    * half a cell, so any x inside cell 5 becomes 1441792.
    */
   private void placeSprites(boolean snapToCell) {
      TileLayer layer = this.mainLayer;
      int spriteCount = layer.sprites != null ? layer.sprites.length / 3 : 0;
      short[] sprites = this.mainLayer.sprites;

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

      TileLayer propLayer = this.mainLayer;
      int propCount = propLayer.palette != null ? propLayer.palette.length / 3 : 0;
      short[] props = this.mainLayer.palette;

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

         // Props are always created as object type 33 with the stored variant.
         GameScreen.createObject(33, x, y, 0, -1).setAnimByIndex(variant);
      }

   }

   public final void releaseLayers() {
      this.mainLayer = null;
      this.overlayLayer = null;
      GameController.freeMemory();
   }

   /**
    * Draws the layers, sorts and culls objects, then renders them. The caller's clip is saved at
    * the start and restored at the end.
    */
   public final void refreshView() {
      TileLayer layer = this.mainLayer;
      int clipX = GameController.getClipX();
      int clipY = GameController.getClipY();
      int clipWidth = GameController.getClipWidth();
      int clipHeight = GameController.getClipHeight();
      GameController.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      // scrollX and scrollY hold the view centre in 16.16, and subtracting half the view size
      // gives the top-left.
      layer.pitchX = this.scrollX - (this.viewWidth >> 1 << 16);
      layer.pitchY = this.scrollY - (this.viewHeight >> 1 << 16);
      int innerClipX = GameController.getClipX();
      int innerClipY = GameController.getClipY();
      int innerClipWidth = GameController.getClipWidth();
      int innerClipHeight = GameController.getClipHeight();
      int left = layer.pitchX >> 16;
      int top = layer.pitchY >> 16;
      if(layer.cached) {
         int deltaX = left - layer.offsetX;
         int deltaY = top - layer.offsetY;
         int width = layer.width;
         int height = layer.height;
         // The cached image is reused when the layer is not dirty and the move is at most one
         // layer width and one layer height. Otherwise the whole block is redrawn and the wrap
         // offsets reset.
         if(!layer.dirty && Math.abs(deltaX) <= width && Math.abs(deltaY) <= height) {
            // Scroll the cached image and draw it wrapped around in four pieces
            int shiftX = layer.scrollX;
            int shiftY = layer.scrollY;
            int newShiftX = layer.wrapX(left, shiftX, shiftY, deltaX, layer.offsetX, layer.offsetY);
            if(layer.parent != null) {
               layer.parent.wrapX(left, shiftX, shiftY, deltaX, layer.offsetX, layer.offsetY);
            }

            // scrollX is updated only after the parent has scrolled with the old offsets, so both
            // layers shift by the same amount. Rows work the same way.
            layer.scrollX = newShiftX;
            int newShiftY = layer.wrapY(top, shiftY, deltaY, layer.offsetY, left, newShiftX);
            if(layer.parent != null) {
               layer.parent.wrapY(top, shiftY, deltaY, layer.offsetY, left, newShiftX);
            }

            layer.scrollY = newShiftY;
            // The cache is a wrap-around buffer, and it is drawn in up to four pieces. Example:
            // width 240 and scrollX 40 give a 200-pixel piece drawn 40 pixels to the left, plus a
            // 40-pixel piece at originX + 200.
            int restX = width - layer.scrollX;
            int restY = height - layer.scrollY;
            GameController.setClip(layer.originX, layer.originY, restX, restY);
            GameController.drawImage(layer.cache, layer.originX - layer.scrollX, layer.originY - layer.scrollY);
            GameController.setClip(layer.originX + restX, layer.originY, layer.scrollX, restY);
            GameController.drawImage(layer.cache, restX + layer.originX, layer.originY - layer.scrollY);
            GameController.setClip(layer.originX, restY + layer.originY, restX, layer.scrollY);
            GameController.drawImage(layer.cache, layer.originX - layer.scrollX, restY + layer.originY);
            GameController.setClip(layer.originX + restX, restY + layer.originY, layer.scrollX, layer.scrollY);
            GameController.drawImage(layer.cache, restX + layer.originX, restY + layer.originY);
         } else {
            layer.dirty = false;
            layer.drawBlock(true, left, top, 0, 0, width, height);
            if(layer.parent != null) {
               // The overlay shares the main layer's cache, so both draw into one image.
               layer.parent.cache = layer.cache;
               layer.parent.drawBlock(true, left, top, 0, 0, width, height);
            }

            layer.scrollX = 0;
            layer.scrollY = 0;
         }

         layer.offsetX = left;
         layer.offsetY = top;
      } else {
         int drawX = innerClipX;
         int drawY = innerClipY;
         int drawWidth = innerClipWidth;
         int drawHeight = innerClipHeight;
         // Without a cache, drawing is limited to the part of the clip that overlaps the layer.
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
         if(layer.parent != null) {
            layer.parent.drawBlock(false, left, top, drawX, drawY, drawWidth, drawHeight);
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
            if(this.toColumn(current.getPosX(), current.getPosY()) < this.toColumn(previous.getPosX(), previous.getPosY())) {
               if(current.getDrawY() < previous.getDrawX()) {
                  objects[i - 1] = current;
                  objects[i] = previous;
                  swapped = true;
               }
            } else if(current.getDrawX() < previous.getDrawY()) {
               objects[i - 1] = current;
               objects[i] = previous;
               swapped = true;
            }
         }

         // The sort stops after the first pass with no swap; the worst case is objects.length
         // passes.
         if(!swapped) {
            break;
         }

         swapped = false;
      }

      GameObject[] candidates = GameScreen.getObjects();
      // Objects count as visible within 50 pixels left and right of the view, 20 above and 60
      // below. Kinds with unitFlags bit 128 are always visible, and getKind must be a valid unit
      // index.
      int visibleLeft = this.viewX - 50;
      int visibleTop = this.viewY - 20;
      int visibleRight = this.viewX + this.viewWidth + 50;
      int visibleBottom = this.viewY + this.viewHeight + 60;
      int centerX = this.getCenterX();
      int centerY = this.getCenterY();

      for(int i = 0; i < candidates.length; ++i) {
         GameObject object = candidates[i];
         int screenX = centerX + this.toColumn(object.getPosX(), object.getPosY());
         int screenY = centerY + this.toRow(object.getPosX(), object.getPosY());
         int kind = candidates[i].getKind();
         boolean visible;
         if((this.unitFlags[kind] & 128) > 0) {
            visible = true;
         } else {
            visible = screenX >= visibleLeft && screenX <= visibleRight && screenY >= visibleTop && screenY <= visibleBottom;
         }

         object.setAlive(visible);
      }

      GameObject[] drawList = GameScreen.getObjects();
      int count = drawList.length;

      for(int i = 0; i < count; ++i) {
         GameObject object = drawList[i];
         // Rendering stops at the first null entry.
         if(object == null) {
            break;
         }

         if(object.isAlive() && !object.hasState(8192)) {
            object.render();
         }
      }

      GameController.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final int getCenterX() {
      return this.viewX + (this.viewWidth >> 1) - (this.scrollX >> 16);
   }

   public final int getCenterY() {
      return this.viewY + (this.viewHeight >> 1) - (this.scrollY >> 16);
   }

   /**
    * This converts cell fixed point to 16.16 screen coordinates: x doubles the difference, y sums.
    * Example: cell (1, 0) = (262144, 0) gives x 524288 + xOffset, 8 pixels right, and y 262144 +
    * yOffset, 4 pixels down.
    */
   public final int toScreenX(int x, int y) {
      return (x - y << 1) + this.xOffset;
   }

   public final int toScreenY(int x, int y) {
      return x + y + this.yOffset;
   }

   /**
    * Shifting by 15 doubles the value and drops the 16 fraction bits in one step, giving a pixel
    * column; colBase is then added.
    */
   public final int toColumn(int x, int y) {
      return (x - y >> 15) + this.colBase;
   }

   public final int toRow(int x, int y) {
      return (x + y >> 16) + this.rowBase;
   }

   /**
    * toIsoX and toIsoY invert toScreenX and toScreenY. Example: a screen offset of (524288,
    * 262144) gives ((262144 + 262144) >> 1, (-262144 + 262144) >> 1) = (262144, 0), which is cell
    * (1, 0).
    */
   public final int toIsoX(int x, int y) {
      return (x - this.xOffset >> 1) + (y - this.yOffset) >> 1;
   }

   public final int toIsoY(int x, int y) {
      return (-(x - this.xOffset) >> 1) + (y - this.yOffset) >> 1;
   }

   // Cells are 1 << 18 fixed-point units wide; these return the cell centre
   public static int cellToFixed(int cell) {
      // Example: cell 3 gives 786432 + 131072 = 917504, and cell -1 gives -131072.
      return (cell << 18) + 131072;
   }

   public static int cellToFixedOffset(int cell) {
      return (cell << 18) + 131072;
   }

   public static int fixedToCell(int value) {
      // The arithmetic shift floors, so a value just below 0 maps to cell -1.
      return value >> 18;
   }

   public static int fixedToCellY(int value) {
      return value >> 18;
   }

   public final boolean isCellVisible(int x, int y) {
      return this.isCellOpen(x >> 18, y >> 18);
   }

   private boolean isCellOpen(int cellX, int cellY) {
      return (this.getCellFlags(cellX, cellY) & 128) == 0;
   }

   /**
    * The grid covers cells -32..31 on both axes, and anything outside it reads as 128, i.e.
    * blocked. Inside the grid the byte is sign-extended, so a cell with bit 128 returns a negative
    * int. Test bits with a mask, not with > 0.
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
    * Writes outside the grid are dropped. keepMask selects the bits kept before setBits is OR-ed
    * in: -129 clears only bit 128, and 255 keeps everything.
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
    * There is no bounds check here. The rectangle must lie inside -32..31 on both axes, otherwise
    * the write lands in a neighbouring row or throws. A width or height of zero or less writes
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

   public final int getUnitCount() {
      return this.unitWidth.length;
   }

   public final int getUnitKind(int unit) {
      return this.unitKind[unit];
   }

   public final int getUnitWidth(int unit) {
      return this.unitWidth[unit];
   }

   public final int getUnitHeight(int unit) {
      return this.unitHeight[unit];
   }

   public final int getUnitFlags(int unit) {
      return this.unitFlags[unit];
   }

   public final int getUnitMoveCost(int unit) {
      return this.unitMoveCost[unit];
   }

   public final int getUnitAttack(int unit) {
      return this.unitRange[unit];
   }

   public final int getUnitDefense(int unit) {
      return this.unitMaxHp[unit];
   }

   public final int getUnitRange(int unit) {
      return this.unitCost[unit];
   }

   public final int getUnitNeighbor(int unit, int index) {
      if(index < this.unitNeighbors[unit].length) {
         return this.unitNeighbors[unit][index];
      }

      return 0;
   }

   public final int getTileBase(int unit) {
      return this.neighborFrames[unit * 5];
   }

   /**
    * Mode 0 returns the frame and mode 1 returns the value. Modes 2 and 3 mirror around the unit's
    * size, and Math.max keeps that size at least 1. Example: frame 2 with unitMaxHp 4 in mode 2
    * gives 1 - 2 - 4 = -5.
    */
   public final int getTileFrame(int unit, int index, int mode) {
      int frame = this.neighborFrames[unit * 5 + index + 1];
      byte value = this.neighborValues[unit * 5 + index + 1];
      switch(mode) {
      case 1:
         frame = value;
         break;
      case 2:
         frame = 1 - frame - Math.max(this.unitMaxHp[unit], 1);
         break;
      case 3:
         frame = 1 - Math.max(this.unitRange[unit], 1) - value;
         break;
      default:
         break;
      }

      return frame;
   }

   public final int getTileFrameAlt(int unit, int index, int mode) {
      byte frame = this.neighborFrames[unit * 5 + index + 1];
      int value = this.neighborValues[unit * 5 + index + 1];
      switch(mode) {
      case 1:
         value = frame;
         break;
      case 2:
         value = 1 - value - Math.max(this.unitRange[unit], 1);
         break;
      case 3:
         value = 1 - Math.max(this.unitMaxHp[unit], 1) - frame;
         break;
      default:
         break;
      }

      return value;
   }

   /**
    * Returns the unit's first data entry, not its offset. For a unit with no entries, this is the
    * next unit's first entry.
    */
   public final int getNeighborStart(int unit) {
      return this.neighborData[this.neighborStart[unit]];
   }

   /**
    * target must hold at least the unit's entry count, and that count is returned.
    */
   public final int copyNeighbors(int unit, short[] target) {
      short start = this.neighborStart[unit];
      int count = this.neighborStart[unit + 1] - start;

      for(int i = 0; i < count; ++i) {
         target[i] = this.neighborData[start + i];
      }

      return count;
   }

   /**
    * Returns the unit's rank among units with flag 32. Example: flag 32 on units 2, 5 and 7 gives
    * 1 for unit 5. Units without the flag give -1.
    */
   public final int getPathIndex(int unit) {
      int[] flags = this.unitFlags;
      if((flags[unit] & 32) == 0) {
         return -1;
      } else {
         int index = 0;

         for(int i = 0; i < flags.length; ++i) {
            if((flags[i] & 32) != 0) {
               if(i == unit) {
                  return index;
               }

               ++index;
            }
         }

         return -1;
      }
   }

   public final int getSlot(int unit, int index) {
      return this.slots[(unit << 2) + index];
   }

   /**
    * Negative ids pick a level at random. -2 gives 6..9 by quarter, -3 gives 10 or 11, and -4
    * gives 13 or 14; any other value is returned unchanged. Without fullRange the roll is scaled
    * by 75/100, so a roll of 99 becomes 74 and gives 8.
    */
   public static int resolveLevelId(int levelId, boolean fullRange) {
      if(levelId < 0) {
         int roll = GameProgress.randomPercent();
         if(levelId == -2) {
            if(!fullRange) {
               roll = roll * 75 / 100;
            }

            levelId = roll < 25 ? 6 : (roll < 50 ? 7 : (roll < 75 ? 8 : 9));
         } else {
            if(levelId == -3) {
               return roll < 50 ? 10 : 11;
            }

            if(levelId != -4) {
               return levelId;
            }

            levelId = roll < 50 ? 13 : 14;
         }
      }

      return levelId;
   }

   /**
    * Past the end of the table, the first entry falls back to entries[0] and the second to 0.
    */
   public final int getPaletteEntry(int table, int index, boolean second) {
      short[] entries = this.pairTable[table];
      int position = index << 1;
      if(second) {
         ++position;
      }

      if(position < entries.length) {
         return entries[position];
      }

      if(second) {
         return 0;
      }

      return entries[0];
   }

   private final byte getCellByte(int table, int index) {
      return this.symbolTables[table][index];
   }

   private final int findSymbol(int symbol, int table) {
      return GameController.indexOf(symbol, this.symbolTables[table]);
   }

   public final int getItemCount() {
      return this.itemKind.length;
   }

   public final int getItemKind(int item) {
      return this.itemKind[item];
   }

   public final int getItemSlot(int item) {
      return this.itemSlot[item];
   }

   public final int getItemFlags(int item) {
      return this.itemFlags[item];
   }

   public final int getItemValueA(int item) {
      return this.itemValueA[item];
   }

   public final int getItemValueB(int item) {
      return this.itemValueB[item];
   }

   public final int getItemLevel(int item) {
      return this.itemLevel[item];
   }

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

   public final int getRosterSeed(int index) {
      return GameController.mul(this.rosterSeed[index] << 16, 22937);
   }

   public final int getRosterFlags(int index) {
      return this.roster[index];
   }

   public final int getRosterLength(int index) {
      return this.rosterTable[index].length;
   }

   public final int getRosterEntry(int index, int entry) {
      return this.rosterTable[index][entry];
   }

   public final int findRosterIndex(int item) {
      return GameController.indexOf(item, this.roster);
   }

   public final int getRosterKind(int index) {
      return this.itemKind[this.roster[index]];
   }

   public final int findRosterOf(int kind) {
      for(int i = 0; i < this.roster.length; ++i) {
         if(this.getRosterKind(i) == kind) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Matches itemFlags equal to exactly 2048 with scoreTable state 0. The label comes from
    * GameProgress.routeState's tables rather than this instance's.
    */
   public final CompactText findHomeLabel() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getState(i) == 0) {
            return GameController.getText(GameProgress.routeState.itemKind[i]);
         }
      }

      return GameController.text("ERROR");
   }

   public final int getHomeSlot() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getState(i) == 0) {
            return this.itemValueA[i];
         }
      }

      return -1;
   }

   public final boolean hasFlaggedItem() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(((this.itemFlags[i] & 262144) > 0 || (this.itemFlags[i] & 8192) > 0) && GameProgress.scoreTable.getState(i) == 0) {
            return true;
         }
      }

      return false;
   }

   public final CompactText getHomeMessage() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getState(i) == 0) {
            return GameController.numberText(GameProgress.routeState.itemValueA[i]);
         }
      }

      return GameController.text("ERROR");
   }

   public final void markFirstTarget() {
      for(int i = 0; i < this.itemFlags.length; ++i) {
         if(this.itemFlags[i] == 2048 && GameProgress.scoreTable.getState(i) == 0) {
            GameProgress.scoreTable.setState(i, 1);
            return;
         }
      }

   }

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
    * Writes first's palette into source and second's into target, both starting at the first
    * 16711935 entry in source. A negative index on either side skips the group. source must still
    * contain a 16711935 entry.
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
    * Both arrays are reset to 16711935, then the groups are appended in this order, so changing
    * the order changes where each group lands. A negative byte in paletteData skips that group.
    */
   public final void buildPalette(int unitId, int[] source, int[] target) {
      byte hair = this.paletteData[1][GameProgress.scoreTable.getAttribute(unitId, 3)];
      byte skin = this.paletteData[2][GameProgress.scoreTable.getAttribute(unitId, 4)];
      byte shirt = this.paletteData[3][GameProgress.scoreTable.getAttribute(unitId, 5)];
      byte trousers = this.paletteData[4][GameProgress.scoreTable.getAttribute(unitId, 6)];
      byte shoes = this.paletteData[5][GameProgress.scoreTable.getAttribute(unitId, 7)];
      byte gloves = this.paletteData[6][GameProgress.scoreTable.getAttribute(unitId, 8)];
      byte extra = this.paletteData[7][GameProgress.scoreTable.getAttribute(unitId, 9)];
      byte base = this.paletteData[0][GameProgress.scoreTable.getAttribute(unitId, 1)];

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

   public final void resetPathCount() {
      this.markerCount = 0;
   }

   /**
    * Only the first 10 markers are kept, stored as x, y pairs. Later calls are ignored until
    * resetPathCount.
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
      // Scores, parents and closed bits are cleared on every call, so only the markers carry over
      // from one search to the next.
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
      // A blocked target returns 0 before any search. The result is also 0 when the start or
      // target falls outside the window, or when the open list runs dry.
      if(!this.isCellOpen(this.targetX, this.targetY)) {
         return 0;
      }

      // The window origin puts the midpoint of start and target near the window centre. Example:
      // start 10 and target 20 give (10 + 20 - 32) >> 1 = -1, so the start lands at local 11 and
      // the target at local 21. If the endpoints are more than 30 cells apart on an axis, both
      // cannot fit and the search returns 0.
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

               // This is a linear scan for the lowest total score, and on ties the earliest open
               // entry wins. The open list never exceeds 32 * 32 = 1024 entries, which is its full
               // capacity.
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
                     // Neighbours outside the window, blocked cells and closed cells are skipped.
                     // Cells off the grid read as blocked.
                     blocked = !this.isCellOpen(nextX + this.originCellX, nextY + this.originCellY) || (this.closedBits[nextX] & (1L << nextY)) > 0L;
                  } else {
                     blocked = true;
                  }

                  if(!blocked) {
                     // addOpenCell returns false for a cell that is already open. Such a cell goes
                     // to the cheaper-parent check below instead.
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

                        // The estimate is 24 per cell of Manhattan distance to the target. When
                        // pathFlags bit 1 is set and the cell is a marker, 250 is added. Example:
                        // 3 columns and 4 rows away gives 7 * 24 = 168.
                        this.scoreHeuristic[nextX][nextY] = distanceX * 24 + distanceY * 24 + penalty;
                        this.updateScore(nextX, nextY);
                     } else {
                        int knownCost = this.scoreCost[nextX][nextY];
                        // The neighbour is reparented when this cell's cost plus the step cost
                        // into the neighbour beats the neighbour's known cost.
                        if(this.scoreCost[cellX][cellY] + this.heuristic(nextX, nextY) < knownCost) {
                           this.setParent(nextX, nextY, cellX, cellY);
                           this.updateCost(nextX, nextY);
                           this.updateScore(nextX, nextY);
                        }
                     }
                  }
               }

               int closedX = this.openList[best] & 255;
               int closedY = this.openList[best] >> 8 & 255;
               // The expanded cell is closed and removed by moving the last open entry into its
               // place, so open-list order is not kept.
               this.closedBits[closedX] |= 1L << closedY;
               this.openList[best] = this.openList[this.openCount - 1];
               --this.openCount;
               // The loop ends only after the target has been expanded and closed, not when it is
               // first opened.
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
            // This walks parent links back from the target. It stops on reaching the start,
            // leaving the window, repeating the previous cell or meeting a parent of -1. The start
            // cell itself is never recorded.
            while(traceX >= 0 && traceY >= 0 && traceX < 32 && traceY < 32 && (traceX != homeX || traceY != homeY) && (previousX != traceX || previousY != traceY) && (parent = this.parentLinks[traceX][traceY]) != -1) {
               this.pathTrace[length] = (short)(traceX | traceY << 8);
               ++length;
               previousX = traceX;
               previousY = traceY;
               traceX = parent & 255;
               traceY = parent >> 8 & 255;
            }

            // The trace is reversed so the path runs from the first step after the start to the
            // target, each cell given as its centre in fixed point. path needs two ints per cell,
            // and the return value is that int count, not the cell count.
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
    * Cells are packed with x in the low byte and y in the next byte. Both stay below 32, so the
    * short is never negative.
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
    * This is the step cost of entering a cell, used as the path cost rather than the distance
    * estimate. The default is 15. With pathFlags bit 2 or 4, bit-32 cells cost 5 under bit 2 and
    * 50 otherwise, and bit-16 cells cost 10.
    */
   private int heuristic(int cellX, int cellY) {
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

   private void updateCost(int cellX, int cellY) {
      int parentX = this.parentLinks[cellX][cellY] & 255;
      int parentY = this.parentLinks[cellX][cellY] >> 8 & 255;
      int parentCost = this.scoreCost[parentX][parentY];
      int turnPenalty = 0;
      if((this.pathFlags & 8) != 0) {
         int grandX = this.parentLinks[parentX][parentY] & 255;
         int grandY = this.parentLinks[parentX][parentY] >> 8 & 255;
         // With pathFlags bit 8, a step costs 20 more unless grandparent, parent and cell all
         // share a column or all share a row. In other words, every turn is penalised.
         if((grandX != parentX || parentX != cellX) && (grandY != parentY || parentY != cellY)) {
            turnPenalty = 20;
         }
      }

      this.scoreCost[cellX][cellY] = parentCost + this.heuristic(cellX, cellY) + turnPenalty;
   }

   private void updateScore(int cellX, int cellY) {
      this.scoreTotal[cellX][cellY] = this.scoreHeuristic[cellX][cellY] + this.scoreCost[cellX][cellY];
   }
}
