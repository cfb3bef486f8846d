/*
 * Draws single frames cut from a sheet image laid out as columns by rows. The image is loaded on
 * demand and again after unload(). load() sets the frame size that every draw method uses for its
 * clip and offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int imageWidth;
    public int imageHeight;
    public int frameWidth;
    public int frameHeight;
    public boolean active;
    public int screenHeight;
    public int screenWidth;
    public Image image;
    private int frame;
    private String path;
    private boolean loaded;
    public int columns;
    public int rows;

    public Sprite(String path, int columns, int rows, boolean keepInMemory) {
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.frameWidth = 1;
        this.frameHeight = 1;
        this.frame = 0;
        this.active = false;
        this.screenHeight = 320;
        this.screenWidth = 240;
        this.path = path;
        this.columns = columns;
        this.rows = rows;
        this.image = null;
        this.loaded = false;
        if (keepInMemory) {
            load();
        }
    }

    /**
     * Frame size is the image size divided by columns and rows; for example, a 128 by 80 sheet
     * with 4 columns and 2 rows gives 32 by 40 frames. Any failure leaves loaded false, so the
     * next draw tries again.
     */
    public boolean load() {
        try {
            this.image = Image.createImage(this.path);
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
            this.frameWidth = this.imageWidth / this.columns;
            this.frameHeight = this.imageHeight / this.rows;
            this.loaded = true;
        } catch (Exception e) {
            this.loaded = false;
        }
        return this.loaded;
    }

    public void drawAligned(Graphics g, int x, int y, int anchor) {
        if (!this.loaded) {
            load();
        }
        if (this.loaded) {
            int offsetY = 0;
            int offsetX = 0;
            // The anchor bits place the frame against the screen edges. Centring is checked last,
            // so it wins over RIGHT or BOTTOM.
            if ((anchor & Graphics.BOTTOM) != 0) {
                offsetY = this.screenHeight - this.frameHeight;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                offsetX = this.screenWidth - this.frameWidth;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                // With frameWidth 40 and HCENTER, offsetX is (240 - 40) / 2 = 100.
                offsetX = (this.screenWidth - this.frameWidth) / 2;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                offsetY = (this.screenHeight - this.frameHeight) / 2;
            }
            drawFrame(g, x + offsetX, y + offsetY);
        }
    }

    /**
     * Draws the frame held in frame, which this class only ever sets to 0.
     */
    public void drawFrame(Graphics g, int x, int y) {
        if (!this.loaded) {
            load();
        }
        if (this.loaded) {
            int frameIndex = this.frame;
            // The clip shows one frame while the whole sheet is shifted so that frame lands at x,
            // y.
            g.setClip(x, y, this.frameWidth, this.frameHeight);
            int col = frameIndex % this.columns;
            // A negative index would give a negative remainder, so it is made positive.
            if (col < 0) {
                col = -col;
            }
            g.drawImage(this.image, x - (this.frameWidth * col), y - (this.frameHeight * (frameIndex / this.columns)), 0);
        }
    }

    void drawCentered(Graphics g, int x, int y, int frameIndex) {
        drawFrameLow(g, x - (this.frameWidth >> 1), y - (this.frameHeight >> 1), frameIndex);
    }

    /**
     * Works like drawFrame but takes the index as an argument and draws 56 pixels lower; with 4
     * columns and 32 by 40 frames, index 6 is column 2, row 1, so the sheet is drawn at x - 64, y
     * - 40 + 56.
     */
    public void drawFrameLow(Graphics g, int x, int y, int frameIndex) {
        if (!this.loaded) {
            load();
        }
        if (this.loaded) {
            g.setClip(x, y + 56, this.frameWidth, this.frameHeight);
            int col = frameIndex % this.columns;
            if (col < 0) {
                col = -col;
            }
            g.drawImage(this.image, x - (this.frameWidth * col), (y - (this.frameHeight * (frameIndex / this.columns))) + 56, 0);
        }
    }

    public void unload() {
        this.image = null;
        this.loaded = false;
    }
}
