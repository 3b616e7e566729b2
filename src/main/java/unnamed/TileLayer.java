/*
 * Renders a tile map into an off-screen cache used as a ring buffer. The map is a grid of byte
 * tile indices, read by load from a GameController stream or set to zeros by the three-argument
 * constructor. Each index picks an 8-by-4 pixel tile from the surface image, which is addressed as
 * eight tiles per row. setOrigin and prepare size and create the cache, and drawBlock copies any
 * rectangle of map pixels into it. wrapX and wrapY redraw only the strip a scroll exposes, write
 * across the cache seams shiftX and shiftY, and return the new seam.
 */
package unnamed;

public final class TileLayer {
    /**
     * Row-major tile indices, cellWidth per row; 255 marks a cell that drawBlock leaves undrawn.
     */
    byte[] cells;
    /**
     * Triples of shorts from load, or null when the resource lists none. The first short of each
     * triple is already mapped through GameController.resourceOrder.
     */
    short[] sprites;
    /**
     * Triples like sprites, with the first short mapped through GameController.preloadIds.
     */
    short[] props;
    int originX;
    int originY;
    int width;
    int height;
    int topLeftX;
    int topLeftY;
    private BitmapImage surface;
    private boolean loaded;
    /**
     * Map width and height in cells, not pixels; cells holds cellWidth times cellHeight entries.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Image of width by height pixels, made by prepare and replaced by setOrigin when the size
     * changes.
     */
    BitmapImage cache;
    boolean cached;
    /**
     * Set to true whenever a new cache image is made, since its pixels have not been drawn yet.
     */
    boolean dirty;
    int cacheLeft;
    int cacheTop;
    /**
     * Seam positions inside the cache; wrapX and wrapY take the current value and return the next
     * one.
     */
    int shiftX;
    int shiftY;
    TileLayer overlay;

    public TileLayer()
    {
        sprites = null;
        surface = null;
        loaded = false;
        originX = 0;
        originY = 0;
        width = 0;
        height = 0;
        topLeftX = 0;
        topLeftY = 0;
    }

    /**
     * The map is loaded first, and surface is assigned afterwards, only when it is not null.
     */
    public TileLayer(int resourceId, BitmapImage surface)
    {
        sprites = null;
        this.surface = null;
        loaded = false;
        originX = 0;
        originY = 0;
        width = 0;
        height = 0;
        topLeftX = 0;
        topLeftY = 0;
        load(resourceId);
        if(surface != null)
        {
            this.surface = surface;
        }
    }

    /**
     * Builds a blank 64-by-64 map in which every cell is tile 0. Marking it loaded makes load
     * refuse to overwrite it.
     */
    public TileLayer(int w, int h, BitmapImage surface) {
        this.surface = surface;
        this.cellWidth = 64;
        this.cellHeight = 64;
        byte[] buffer = new byte[4096];
        for(int k = 0; k < 4096; k++) buffer[k] = 0;
        this.cells = buffer;
        this.sprites = null;
        this.loaded = true;
    }

    // set origin and size, recreate the cache if the size changed
    public final void setOrigin(int originX, int originY, int width, int height)
    {
        // Only an existing cache is resized. Before prepare runs, the new size is just stored, and
        // prepare then uses it.
        if(cached && (this.width != width || this.height != height))
        {
            // Dropping the old image first lets it be reclaimed before the new one is allocated.
            cache = null;
            cache = Platform.createImage(width, height);
            dirty = true;
        }
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the map from the stream GameController positions for resourceId. Returns false without
     * reading when a map is already loaded.
     */
    private boolean load(int resourceId)
    {
        System.gc();
        if(loaded)
            return false;
        int i1;
        GameController.hasAsset(resourceId);
        System.gc();
        // Header: one skipped byte, the map width and height in cells, then two more skipped
        // bytes.
        GameController.readUnsignedByte();
        int cellW = GameController.readUnsignedByte();
        int cellH = GameController.readUnsignedByte();
        GameController.readUnsignedByte();
        GameController.readUnsignedByte();
        cellWidth = cellW;
        cellHeight = cellH;
        System.gc();
        // One byte per cell, row by row; a 64-by-32 map reads 2048 bytes.
        byte[] pix = new byte[cellW * cellH];
        for(i1 = 0; i1 < cellW * cellH; i1++)
            pix[i1] = GameController.readByte();
        cells = pix;
        // A count byte gives the number of triples, so a count of 2 reads 6 shorts. A count of
        // zero leaves sprites as it was.
        if((i1 = GameController.readUnsignedByte()) > 0)
        {
            short[] arr = new short[i1 * 3];
            int length = arr.length;
            for(i1 = 0; i1 < length; i1++)
            {
                short v = GameController.readShort();
                // Only the first short of each triple is remapped, using it as an index into
                // resourceOrder.
                if(i1 % 3 == 0)
                    arr[i1] = GameController.resourceOrder[v];
                else
                    arr[i1] = v;
            }
            sprites = arr;
        }
        // The same layout follows for props.
        if((i1 = GameController.readUnsignedByte()) > 0)
        {
            short[] arr = new short[i1 * 3];
            int length = arr.length;
            for(i1 = 0; i1 < length; i1++)
            {
                short v = GameController.readShort();
                if(i1 % 3 == 0)
                    arr[i1] = GameController.preloadIds[v];
                else
                    arr[i1] = v;
            }
            props = arr;
        }
        System.gc();
        loaded = true;
        return true;
    }

    /**
     * Creates the cache once and stores the whole-pixel part of the 16.16 topLeftX and topLeftY in
     * cacheLeft and cacheTop. A zero size leaves the cache null.
     */
    public final void prepare()
    {
        // Later size changes go through setOrigin, which recreates the cache while cached is set.
        if(cached)
            return;
        if(width > 0 && height > 0)
            cache = Platform.createImage(width, height);
        dirty = true;
        cacheLeft = topLeftX >> 16;
        cacheTop = topLeftY >> 16;
        // The ring buffer starts with its seams at the cache edges.
        shiftX = 0;
        shiftY = 0;
        cached = true;
    }

    /**
     * Copies the rw-by-rh map pixel rectangle at (x, y) to (dstX, dstY), into the cache when
     * useCache is set. The rectangle is split into a partial head column and row that reach the
     * next 8-pixel and 4-pixel tile edge, then whole tiles, then a partial tail. Each piece is
     * drawn by clipping to its destination box and drawing the whole surface shifted so the wanted
     * tile lands inside it.
     */
    final void drawBlock(boolean useCache, int x, int y, int dstX, int dstY, int rw, int rh) {
        if (useCache) {
            GameController.setRenderTarget(cache);
        }

        int fullCols = 0, tailCols = 0;
        int fullRows = 0, tailRows = 0;

        // Example: x = 13 and rw = 30 give offX 5, headW 3, fullCols 3 and tailCols 3, so 3 + 24 +
        // 3 = 30 pixels.
        int offX = x & 7;
        int offY = y & 3;
        int headW = (offX > 0) ? (8 - offX) : 0;
        int headH = (offY > 0) ? (4 - offY) : 0;

        // When the rectangle ends inside the first tile, the head covers all of it, and no full or
        // tail tiles follow.
        if (headW > rw) {
            headW = rw;
        } else {
            int rest = rw - headW;
            fullCols = rest >> 3;
            tailCols = rest & 7;
        }

        if (headH > rh) {
            headH = rh;
        } else {
            int rest = rh - headH;
            fullRows = rest >> 2;
            tailRows = rest & 3;
        }

        // Index of the first tile and destination position
        int rowStart = (y >> 2) * cellWidth + (x >> 3);
        int idx = rowStart;
        int curX = dstX;
        int curY = dstY;

        int maxIdx = cells.length - 1;
        byte[] px = cells;
        BitmapImage surf = surface;

        int v, sx, sy;

        // Head segment
        if (headH > 0) {
            // Top-left corner
            if (headW > 0) {
                // A negative index is skipped without advancing idx, which skips the rest of that
                // row too. An index past the end restarts at cell 0.
                if (idx >= 0) {
                    if (idx > maxIdx) idx = 0;
                    if ((v = px[idx++] & 0xFF) != 255) {
                        // Tile v sits in the surface at column v & 7 and row v >> 3, so v = 10
                        // gives sx 16 and sy 4.
                        sx = (v & 7) << 3;
                        sy = (v >> 3) << 2;
                        GameController.setClip(dstX, dstY, headW, headH);
                        // Subtracting offX and offY as well makes a partial tile start at its
                        // inner pixel rather than at the tile edge.
                        GameController.drawImage(surf, dstX - sx - offX, dstY - sy - offY);
                    }
                }
                curX = dstX + headW;
            }

            // Top segment
            for (int col = 0; col < fullCols; col++) {
                if (idx >= 0) {
                    if (idx > maxIdx) idx = 0;
                    if ((v = px[idx++] & 0xFF) != 255) {
                        sx = (v & 7) << 3;
                        sy = (v >> 3) << 2;
                        GameController.setClip(curX, dstY, 8, headH);
                        GameController.drawImage(surf, curX - sx, dstY - sy - offY);
                    }
                }
                curX += 8;
            }

            // Top-right corner
            if (tailCols > 0 && idx >= 0) {
                // The tail tile is the last in its row, so idx is read without being advanced; the
                // next row restarts from rowStart.
                if (idx > maxIdx) idx = 0;
                if ((v = px[idx] & 0xFF) != 255) {
                    sx = (v & 7) << 3;
                    sy = (v >> 3) << 2;
                    GameController.setClip(curX, dstY, tailCols, headH);
                    GameController.drawImage(surf, curX - sx, dstY - sy - offY);
                }
            }

            // Move to next row
            curY = dstY + headH;
            // The next map row is always cellWidth cells on, however much of this row was drawn.
            idx = rowStart += cellWidth;
        }

        // Middle full rows
        for (int row = 0; row < fullRows; row++) {
            curX = dstX;

            // Left corner
            if (headW > 0) {
                if (idx >= 0) {
                    if (idx > maxIdx) idx = 0;
                    if ((v = px[idx++] & 0xFF) != 255) {
                        sx = (v & 7) << 3;
                        sy = (v >> 3) << 2;
                        GameController.setClip(dstX, curY, headW, 4);
                        GameController.drawImage(surf, dstX - sx - offX, curY - sy);
                    }
                }
                curX = dstX + headW;
            }

            // Middle row columns
            for (int col = 0; col < fullCols; col++) {
                if (idx >= 0) {
                    if (idx > maxIdx) idx = 0;
                    if ((v = px[idx++] & 0xFF) != 255) {
                        sx = (v & 7) << 3;
                        sy = (v >> 3) << 2;
                        GameController.setClip(curX, curY, 8, 4);
                        GameController.drawImage(surf, curX - sx, curY - sy);
                    }
                }
                curX += 8;
            }

            // Right corner
            if (tailCols > 0 && idx >= 0) {
                if (idx > maxIdx) idx = 0;
                if ((v = px[idx] & 0xFF) != 255) {
                    sx = (v & 7) << 3;
                    sy = (v >> 3) << 2;
                    GameController.setClip(curX, curY, tailCols, 4);
                    GameController.drawImage(surf, curX - sx, curY - sy);
                }
            }

            // Full rows are one tile, 4 pixels, tall.
            curY += 4;
            idx = rowStart += cellWidth;
        }

        // Tail rows
        if (tailRows > 0) {
            curX = dstX;

            // Left corner
            if (headW > 0) {
                if (idx >= 0) {
                    if (idx > maxIdx) idx = 0;
                    if ((v = px[idx++] & 0xFF) != 255) {
                        sx = (v & 7) << 3;
                        sy = (v >> 3) << 2;
                        // The clip height is tailRows, the pixels left below the last full row.
                        GameController.setClip(dstX, curY, headW, tailRows);
                        GameController.drawImage(surf, dstX - sx - offX, curY - sy);
                    }
                }
                curX = dstX + headW;
            }

            // Tail row columns
            for (int col = 0; col < fullCols; col++) {
                if (idx >= 0) {
                    if (idx > maxIdx) idx = 0;
                    if ((v = px[idx++] & 0xFF) != 255) {
                        sx = (v & 7) << 3;
                        sy = (v >> 3) << 2;
                        GameController.setClip(curX, curY, 8, tailRows);
                        GameController.drawImage(surf, curX - sx, curY - sy);
                    }
                }
                curX += 8;
            }

            // Tail right corner
            if (tailCols > 0 && idx >= 0) {
                if (idx > maxIdx) idx = 0;
                if ((v = px[idx] & 0xFF) != 255) {
                    sx = (v & 7) << 3;
                    sy = (v >> 3) << 2;
                    GameController.setClip(curX, curY, tailCols, tailRows);
                    GameController.drawImage(surf, curX - sx, curY - sy);
                }
            }
        }

        if (useCache) {
            // Switches drawing off the cache again.
            GameController.setRenderTarget(null);
        }
    }

    // wrap-draw for horizontal scrolling
    final int wrapX(int left, int shiftX, int shiftY, int deltaX, int oldLeft, int oldTop) {
        // Draws the strip of abs(deltaX) columns that a scroll exposes into cache columns at the
        // seam shiftX, and returns the new seam. A deltaX of 0 draws nothing and returns shiftX.
        // Map rows are read from oldTop with the unchanged shiftY.
        int w = width;
        int h = height;
        int end = shiftX + deltaX;

        if (deltaX > 0) {
            // Scroll right: wrap from right edge
            int x2 = left + w - deltaX;
            // Example: width 64, shiftX 60, deltaX 8 gives end 68. Four columns go to cache x 60
            // from x2 and four to cache x 0 from x2 + 4, and 4 is returned.
            if (end > w) {
                // Wraps around: draw in 2 parts
                drawBlock(true, x2, oldTop, shiftX, shiftY, w - shiftX, h - shiftY);
                drawBlock(true, x2, oldTop + h - shiftY, shiftX, 0, w - shiftX, shiftY);
                int x3 = x2 + (w - shiftX);
                drawBlock(true, x3, oldTop, 0, shiftY, end - w, h - shiftY);
                drawBlock(true, x3, oldTop + h - shiftY, 0, 0, end - w, shiftY);
                end -= w;
            } else {
                // No wrap
                drawBlock(true, x2, oldTop, shiftX, shiftY, deltaX, h - shiftY);
                drawBlock(true, x2, oldTop + h - shiftY, shiftX, 0, deltaX, shiftY);
            }
        } else if (deltaX < 0) {
            // Scroll left: wrap from left edge
            if (end < 0) {
                // Example: width 64, shiftX 3, deltaX -5 gives end -2. Three columns from oldLeft
                // - 3 go to cache x 0 and two from oldLeft - 5 go to cache x 62, and 62 is
                // returned.
                int x2 = oldLeft - shiftX;
                drawBlock(true, x2, oldTop, 0, shiftY, shiftX, h - shiftY);
                drawBlock(true, x2, oldTop + h - shiftY, 0, 0, shiftX, shiftY);
                int x3 = x2 + end;  // end is negative
                drawBlock(true, x3, oldTop, w + end, shiftY, -end, h - shiftY);
                drawBlock(true, x3, oldTop + h - shiftY, w + end, 0, -end, shiftY);
                end = w + end;
            } else {
                // No wrap
                drawBlock(true, left, oldTop, end, shiftY, -deltaX, h - shiftY);
                drawBlock(true, left, oldTop + h - shiftY, end, 0, -deltaX, shiftY);
            }
        }

        // end is brought back into range by adding or subtracting the width once, so a result
        // within 0 to width needs abs(deltaX) no greater than width.
        return end;
    }

    // wrap-draw for vertical scrolling
    final int wrapY(int top, int shiftY, int deltaY, int oldTop, int left, int shiftX) {
        // Does for rows what wrapX does for columns. The strip of abs(deltaY) rows goes to cache
        // rows at the seam shiftY. Each piece is split at the shiftX seam: map columns from left
        // go to cache x shiftX, and those from left + w - shiftX go to cache x 0.
        int w = width;
        int h = height;
        int end = shiftY + deltaY;

        if (deltaY > 0) {
            // Scroll down: wrap from bottom edge
            int y2 = top + h - deltaY;
            // Example: height 48, shiftY 44, deltaY 8 gives end 52. Four rows go to cache y 44
            // from y2 and four to cache y 0 from y2 + 4, and 4 is returned.
            if (end > h) {
                // Wraps around: draw in 2 parts
                drawBlock(true, left, y2, shiftX, shiftY, w - shiftX, h - shiftY);
                drawBlock(true, left + w - shiftX, y2, 0, shiftY, shiftX, h - shiftY);
                int y3 = y2 + (h - shiftY);
                drawBlock(true, left, y3, shiftX, 0, w - shiftX, end - h);
                drawBlock(true, left + w - shiftX, y3, 0, 0, shiftX, end - h);
                end -= h;
            } else {
                // No wrap
                drawBlock(true, left, y2, shiftX, shiftY, w - shiftX, deltaY);
                drawBlock(true, left + w - shiftX, y2, 0, shiftY, shiftX, deltaY);
            }
        } else if (deltaY < 0) {
            // Scroll up: wrap from top edge
            if (end < 0) {
                // Example: height 48, shiftY 3, deltaY -5 gives end -2. Three rows from oldTop - 3
                // go to cache y 0 and two from oldTop - 5 go to cache y 46, and 46 is returned.
                int y2 = oldTop - shiftY;
                drawBlock(true, left, y2, shiftX, 0, w - shiftX, shiftY);
                drawBlock(true, left + w - shiftX, y2, 0, 0, shiftX, shiftY);
                int y3 = y2 + end;  // end is negative
                drawBlock(true, left, y3, shiftX, h + end, w - shiftX, -end);
                drawBlock(true, left + w - shiftX, y3, 0, h + end, shiftX, -end);
                end = h + end;
            } else {
                // No wrap
                drawBlock(true, left, top, shiftX, end, w - shiftX, -deltaY);
                drawBlock(true, left + w - shiftX, top, 0, end, shiftX, -deltaY);
            }
        }

        // As in wrapX, the result stays within 0 to height only when abs(deltaY) is at most
        // height.
        return end;
    }
}
