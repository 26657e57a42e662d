/*
 * Checks the Sprite rules the board relies on: cutting and drawing frames from a sheet, stepping
 * frames with wrap, how clipTo narrows or grows the clip, edge contact in intersects, and what
 * move and resetSize record. Each test builds its own sprites through the sprite helper and reads
 * the fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules of Sprite that the board rests on.
 */
public class SpriteTest extends PhoneTest {

    private static Sprite sprite(int x, int y, int width, int height) {
        Sprite sprite = new Sprite((byte) 1);
        sprite.width = (short) width;
        sprite.height = (short) height;
        sprite.setPosition((short) x, (short) y);
        return sprite;
    }

    /**
     * A 512 px sheet of 64 x 60 frames, each a colour of its own: frame 9 is the second of the
     * second row, and the frame is drawn at the sprite's place, inside its clip only. Frames keep
     * their size while BubbleGame widens the sprite, as a creature does over its explosion.
     */
    @Test
    public void framesAreCutFromTheSheetAndWrapAtItsRightEdge() {
        int[] sheet = new int[512 * 120];
        for (int i = 0; i < sheet.length; i++) {
            // Each pixel's colour is its frame row times 8 plus its frame column plus 1, with 60
            // px rows and 64 px columns; frame 9 is row 1 column 1, so colour 1 * 8 + 1 + 1 = 10.
            sheet[i] = 0xff000000 | (i / 512 / 60 * 8 + i % 512 / 64 + 1);
        }
        Sprite sprite = new Sprite((byte) 15);
        sprite.setImage(Image.createRGBImage(sheet, 512, 120, true), 0, 0, (short) 64, (short) 60, (byte) 15);
        sprite.setPosition((short) 10, (short) 20);
        sprite.width = 70;
        sprite.frame = 9;
        sprite.clipTo((short) 0, (short) 0, (short) 40, (short) 100);
        Image screen = Image.createImage(100, 100);
        sprite.paint(screen.getGraphics());
        int[] pixels = new int[100 * 100];
        screen.getRGB(pixels, 0, 100, 0, 0, 100, 100);
        // Pixel (20, 30) lies inside the sprite placed at (10, 20) and inside the 40 px wide clip,
        // so it holds frame 9's colour.
        assertEquals(10, pixels[30 * 100 + 20] & 0xffffff);
        assertEquals("outside the clip", 0xffffff, pixels[30 * 100 + 45] & 0xffffff);
        assertEquals("left of the sprite", 0xffffff, pixels[30 * 100 + 5] & 0xffffff);

        sprite.frame = 14;
        sprite.nextFrame();
        // With the count of 15 passed in, frames run 0 to 14: stepping past 14 gives 0 and
        // stepping back from 0 gives 14.
        assertEquals(0, sprite.frame);
        sprite.previousFrame();
        assertEquals(14, sprite.frame);
    }

    @Test
    public void clipToNarrowsThenGrowsWhileMarkedForDrawing() {
        Sprite sprite = sprite(100, 100, 28, 28);
        sprite.clipTo((short) 90, (short) 110, (short) 20, (short) 30);
        // The asked rect 90..110 by 110..140 cut to the sprite's 100..128 square gives x 100 width
        // 10 and y 110 height 18.
        assertEquals("100 110 10 18", clip(sprite));
        sprite.clipTo((short) 120, (short) 90, (short) 20, (short) 15);
        // Unmarked, the new clip is cut against the sprite's bounds, not the previous clip:
        // 120..128 and 100..105 give 8 by 5.
        assertEquals("not marked: narrowed again", "120 100 8 5", clip(sprite));
        sprite.dirty = 1;
        sprite.clipTo((short) 90, (short) 110, (short) 20, (short) 30);
        // Marked, the result is the union of the old clip 120 100 8 5 and the new cut 100 110 10
        // 18, which spans the whole 28 px square.
        assertEquals("marked: grown to cover both", "100 100 28 28", clip(sprite));
        sprite.resetClip();
        assertEquals("100 100 28 28", clip(sprite));
    }

    private static String clip(Sprite sprite) {
        return sprite.clipX + " " + sprite.clipY + " " + sprite.clipW + " " + sprite.clipH;
    }

    @Test
    public void intersectsCountsTouchingBottomAndRightEdges() {
        Sprite sprite = sprite(0, 0, 28, 28);
        // Edges meeting at 28 on this sprite's right or bottom count as touching.
        assertTrue(sprite.intersects(sprite(28, 0, 28, 28)));
        assertTrue(sprite.intersects(sprite(0, 28, 28, 28)));
        assertFalse(sprite.intersects(sprite(29, 0, 28, 28)));
        // A sprite ending at x 0 from the left, or at y 0 from above, does not count.
        assertFalse(sprite.intersects(sprite(-28, 0, 28, 28)));
        assertFalse(sprite.intersects(sprite(0, -28, 28, 28)));
    }

    @Test
    public void moveKeepsWhereTheSpriteWasAndSizeGivesTheGridCells() {
        Sprite sprite = sprite(10, 20, 70, 66);
        sprite.resetSize();
        // A 70 by 66 sprite covers 4 grid cells each way.
        assertEquals(4, sprite.cellsX);
        assertEquals(4, sprite.cellsY);
        sprite.move((short) 3, (short) -5);
        assertEquals(10, sprite.oldX);
        assertEquals(20, sprite.oldY);
        // After move the clip follows the new place at full size, while oldX and oldY keep the
        // place before it.
        assertEquals("13 15 70 66", clip(sprite));
    }
}
