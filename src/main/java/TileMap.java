/*
 * Keeps a horizontal band of a level's tile map as one-tile-wide column images and scrolls it by
 * redrawing one column whenever the view crosses a tile edge. The constructor loads or shares the
 * tile sheet and map data, then renderAll() fills every cached column. scroll() advances the draw
 * position and refills the column that left the view, and drawLayer() draws the cached columns in
 * ring order. Several maps can share one sheet, one set of map data and one cache through
 * sharedSource and sharedCache.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    private int width;
    private int height;
    int cols;
    int rows;
    int firstRow;
    int tileWidth;
    int tileHeight;
    int tileSheetCols;
    int tileSheetRows;
    Image[] cache;
    Image tileSheet;
    /**
     * Next map column to render into the cache.
     */
    int cacheIndex;
    private int drawPos;
    private int cacheOffset;
    byte[] data;
    byte[] metadata;
    int maxCols;
    int mapWidth;
    int mapHeight;

    public void releaseResources() {
        this.cache = null;
        this.tileSheet = null;
        this.data = null;
        this.metadata = null;
        System.gc();
    }

    public TileMap(int width, int height, int firstRow, int level, int tileWidth, int tileHeight, TileMap sharedSource, Image[] sharedCache) {
        this.width = width * tileWidth;
        this.height = height * tileHeight;
        this.cache = sharedCache;
        // One more column than the visible width, so a partly scrolled view is still covered.
        width++;
        this.cols = width;
        this.rows = height;
        this.firstRow = firstRow;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        if (sharedSource == null) {
            try {
                int sheet = level;
                // Level 9 reuses sheet 6.
                if (level == 9) {
                    sheet = 6;
                }
                this.tileSheet = Image.createImage("/gfx/tile_0" + sheet + ".png");
            } catch (IOException e) {
            }
        } else {
            this.tileSheet = sharedSource.tileSheet;
        }
        this.tileSheetCols = this.tileSheet.getWidth() / tileWidth;
        this.tileSheetRows = this.tileSheet.getHeight() / tileHeight;
        if (sharedSource == null) {
            loadLevel("/level/level_0" + level + ".lyr");
        } else {
            this.data = sharedSource.data;
            this.mapWidth = sharedSource.mapWidth;
            this.mapHeight = sharedSource.mapHeight;
            this.maxCols = sharedSource.maxCols;
            this.metadata = sharedSource.metadata;
        }
        renderAll();
    }

    /**
     * Tiles are drawn at a fixed 36 pixels with 8 tiles per sheet row; id 10 is sheet column 2,
     * row 1, so the sheet is shifted left 72 and up 36.
     */
    void drawTile(Graphics g, int col, int row, int tileId) {
        int x = col * 36;
        int y = row * 36;
        g.setClip(x, y, 36, 36);
        g.drawImage(this.tileSheet, x - (36 * (tileId % 8)), y - (36 * (tileId / 8)), 0);
    }

    void renderAll() {
        for (int i = 0; i < this.cols; i++) {
            Graphics g = this.cache[i].getGraphics();
            for (int j = 0; j < this.rows; j++) {
                // firstRow is the first map row of this band, and stored ids are one-based. With
                // maxCols 100 and firstRow 2, row 0 column 3 reads index 203.
                drawTile(g, 0, j, this.data[(this.maxCols * (j + this.firstRow)) + i] - 1);
            }
        }
        this.cacheIndex = this.cols;
    }

    void renderColumn(int screenCol, int mapCol) {
        Graphics g = this.cache[screenCol].getGraphics();
        for (int j = 0; j < this.rows; j++) {
            drawTile(g, 0, j, this.data[(this.maxCols * (j + this.firstRow)) + mapCol] - 1);
        }
    }

    /**
     * When the new position falls in another tile column, the cache slot that just scrolled out is
     * refilled with map column cacheIndex, which wraps to 0 after the last map column; for
     * example, with 36-pixel tiles, drawPos 30 plus 10 moves from slot 0 to slot 1 and refills
     * slot 0.
     */
    public void scroll(int amount) {
        int wasAtStart = this.drawPos / this.tileWidth;
        if (wasAtStart != (this.drawPos + amount) / this.tileWidth) {
            renderColumn(wasAtStart, this.cacheIndex);
            this.cacheIndex++;
            if (this.cacheIndex >= this.mapWidth) {
                this.cacheIndex = 0;
            }
        }
        this.drawPos += amount;
        if (this.drawPos > this.cols * this.tileWidth) {
            this.drawPos %= this.cols * this.tileWidth;
        }
    }

    public void addSubOffset(int amount) {
        this.cacheOffset += amount;
    }

    public void drawLayer(Graphics g, int screenX, int screenY) {
        g.setClip(screenX, screenY, this.width, this.height);
        // With drawPos 40 and 36-pixel tiles, the first column starts 4 pixels left of screenX and
        // comes from slot 1; slots wrap after 9.
        int xOffset = (-this.drawPos) % this.tileWidth;
        int startCol = (this.drawPos / this.tileWidth) % 9;
        int x = screenX;
        for (int i = 0; i < this.cols; i++) {
            g.drawImage(this.cache[startCol], x + xOffset, screenY, 0);
            startCol = (startCol + 1) % 9;
            x += this.tileWidth;
        }
    }

    /**
     * Maps a byte to 0..255; for example, -1 becomes 255.
     */
    int unsigned(byte b) {
        int value = b;
        if (b < 0) {
            value += 256;
        }
        return value;
    }

    void reset() {
        this.cacheIndex = this.cols;
        this.drawPos = 0;
        this.cacheOffset = 0;
        renderAll();
    }

    /**
     * The file holds a big-endian 16-bit width and height, then width times height one-byte tile
     * ids in rows, a 16-bit record count, and finally 3-byte records of column, unused byte and
     * value.
     */
    void loadLevel(String resourcePath) {
        this.cacheIndex = this.cols;
        this.drawPos = 0;
        this.cacheOffset = 0;
        this.data = null;
        this.metadata = null;
        System.gc();
        byte[] buffer = new byte[8];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        try {
            stream.readFully(buffer, 0, 4);
            this.mapWidth = unsigned(buffer[1]) + (unsigned(buffer[0]) << 8);
            this.mapHeight = unsigned(buffer[3]) + (unsigned(buffer[2]) << 8);
            this.maxCols = this.mapWidth;
            this.data = new byte[(this.mapWidth * this.mapHeight)];
            this.metadata = new byte[this.mapWidth];
            stream.readFully(this.data, 0, this.mapWidth * this.mapHeight);
            stream.readFully(buffer, 0, 2);
            int metadataCount = unsigned(buffer[1]) + (unsigned(buffer[0]) << 8);
            for (int i = 0; i < this.mapWidth; i++) {
                this.metadata[i] = 0;
            }
            for (int j = 0; j < metadataCount; j++) {
                // A column's first record stores value minus 80, and a later one adds it shifted
                // left by 4; raw 83 then raw 85 store 3 and then 83. A first raw value of exactly
                // 80 stores 0, so the next record counts as first again.
                stream.readFully(buffer, 0, 3);
                if (this.metadata[unsigned(buffer[0])] == 0) {
                    this.metadata[unsigned(buffer[0])] = (byte) (buffer[2] - 80);
                } else {
                    this.metadata[unsigned(buffer[0])] += (buffer[2] - 80) << 4;
                }
            }
        } catch (Exception e) {
        }
        // Read errors are swallowed, so a file cut short after the header leaves the rest of data
        // and metadata at zero.
        try {
            stream.close();
        } catch (Exception e) {
        }
        buffer = null;
        System.gc();
    }
}
