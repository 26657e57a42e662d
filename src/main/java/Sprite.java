/*
 * Holds a sprite's position, size and clip as short fields that BubbleGame reads and writes
 * directly. setImage fixes the sheet and frame size, setPosition and move place the sprite and
 * reset the clip, clipTo narrows the clip, and paint draws the current frame through it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated picture cut from a sheet. BubbleGame keeps every bubble, character and ceiling
 * piece as a Sprite and works its fields directly: position, the clip it is drawn in, the frame,
 * and the state and dirty bits that BubbleGame gives their meaning.
 */
public final class Sprite {
    public short x;
    public short y;
    /**
     * Position before the last move; BubbleGame erases the sprite there.
     */
    public short oldX;
    public short oldY;
    public short width;
    public short height;
    /**
     * The part of the screen the sprite is drawn in. It is the whole sprite after setPosition,
     * move and resetClip; clipTo narrows it to the area that needs drawing again.
     */
    public short clipX;
    public short clipY;
    public short clipW;
    public short clipH;
    /**
     * Index of the current frame, 0 to frames - 1; nextFrame and previousFrame wrap it.
     */
    public short frame;
    public short index;
    public short counter;
    public int state;
    public byte color;
    public byte dirty;
    /**
     * Grid columns and rows of 28 x 24 px that the sprite can cover, as loadLevelAssets sizes
     * clusterIndex.
     */
    public short cellsX;
    public short cellsY;
    /**
     * How many frames the sheet holds; the wrap in nextFrame and previousFrame depends on it.
     */
    private byte frames;
    /**
     * Size of a frame in the sheet. BubbleGame changes width and height for a tick or two, as when
     * a creature repaints the explosion it came from, while the frames stay this size.
     */
    private short frameWidth;
    private short frameHeight;
    private Image image;
    private int srcX;
    private int srcY;

    public Sprite(byte frames) {
        this.frames = frames;
    }

    /**
     * Frames of width x height lie left to right from (srcX, srcY) and go on at the start of the
     * next row of the sheet when they reach its right edge: the 15 frames of /bub are 8 then 7 in
     * a 512 px sheet.
     */
    public void setImage(Image image, int srcX, int srcY, short width, short height, byte frames) {
        this.image = image;
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        frameWidth = width;
        frameHeight = height;
        this.frames = frames;
        frame = 0;
        // cellsX, cellsY and the clip follow the new size.
        resetSize();
    }

    public void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
        // The clip covers the whole sprite at its new place.
        resetClip();
    }

    /**
     * Moves by (dx, dy) and keeps the position it left in oldX, oldY, where a moving sprite is
     * erased.
     */
    public void move(short dx, short dy) {
        oldX = x;
        oldY = y;
        x += dx;
        y += dy;
        resetClip();
    }

    public void resetClip() {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    /**
     * Sizes cellsX and cellsY for the current width and height: 28 px gives 2 columns and 70 px
     * gives 4, as a sprite that is not aligned to the grid touches one cell more.
     */
    public void resetSize() {
        cellsX = (short) (width / 28 + 1);
        if (width % 28 != 0) cellsX++;
        // Heights work the same way on 24 px rows: 24 gives 2 rows and 30 gives 1 + 1 + 1 = 3.
        cellsY = (short) (height / 24 + 1);
        if (height % 24 != 0) cellsY++;
        resetClip();
    }

    /**
     * The clip becomes the part of the sprite inside the rectangle. When the sprite is already
     * marked for drawing (dirty bit 1), the clip grows to cover that part as well, as
     * BubbleGame.updateDirty grows the redraw area.
     */
    public void clipTo(short x, short y, short width, short height) {
        int left = Math.max(this.x, x);
        int top = Math.max(this.y, y);
        // Taking the maximum with left keeps the width from going negative: a sprite over 10 to 30
        // clipped to 25 to 35 gets 25 to 30, and one with no overlap gets a clip 0 wide.
        int right = Math.max(left, Math.min(this.x + this.width, x + width));
        int bottom = Math.max(top, Math.min(this.y + this.height, y + height));
        // Merging with the old clip keeps the area already marked for drawing from being dropped.
        if ((dirty & 1) != 0) {
            right = Math.max(right, clipX + clipW);
            bottom = Math.max(bottom, clipY + clipH);
            left = Math.min(left, clipX);
            top = Math.min(top, clipY);
        }
        clipX = (short) left;
        clipY = (short) top;
        clipW = (short) (right - left);
        clipH = (short) (bottom - top);
    }

    /**
     * True when the rectangles overlap. The bottom and right edges are inclusive, as in
     * BubbleGame.intersectsClip, so touching counts.
     */
    public boolean intersects(Sprite other) {
        return y + height >= other.y && y < other.y + other.height && x + width >= other.x && x < other.x + other.width;
    }

    public void nextFrame() {
        // From the last frame back to 0.
        if (++frame >= frames) frame = 0;
    }

    public void previousFrame() {
        // From 0 back to the last frame.
        if (--frame < 0) frame = (short) (frames - 1);
    }

    /**
     * Draws the current frame inside the clip: the whole sheet is drawn shifted so that the frame
     * lands on (x, y), as BubbleGame draws its digits.
     */
    public void paint(Graphics graphics) {
        // The frame's offset in a strip running from srcX: in a 512 px sheet with 64 px frames,
        // frame 10 from srcX 0 gives 640, column 640 % 512 = 128 and row 640 / 512 = 1, so the
        // sheet is drawn at x - 128 and y - (srcY + frameHeight).
        int offset = srcX + frame * frameWidth;
        int sheetWidth = image.getWidth();
        graphics.setClip(clipX, clipY, clipW, clipH);
        // The clip set just above cuts everything but the current frame from the shifted sheet.
        graphics.drawImage(image, x - offset % sheetWidth, y - (srcY + offset / sheetWidth * frameHeight), Graphics.TOP | Graphics.LEFT);
    }
}
