/*
 * Checks how TextBox lays text out: wrapping to the box width, counting only whole lines as
 * visible, and treating line breaks and bold marks as taking no room. The layout test then paints
 * the box onto a blank image and reads the pixels back to find the extent of the drawn text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The TextBox layout that the round intro, the picker and the credits rest on.
 */
public class TextTest extends PhoneTest {

    /**
     * Wrapped lines fit the box, breaks and bold marks take no room, and the box's height gives
     * the lines that show.
     */
    @Test
    public void layoutWrapsIntoLinesThatFitAndCountsTheVisibleOnes() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int lineHeight = font.getHeight();
        TextBox box = new TextBox();
        box.setText("one two three four five six seven eight nine ten eleven twelve thirteen");
        // The bottom is set three and a half lines below the top, so only three whole lines fit.
        box.layout(10, 20, 110, 20 + 3 * lineHeight + lineHeight / 2, Font.SIZE_LARGE);
        assertEquals(lineHeight, box.lineHeight);
        assertEquals(3, box.visibleLines);
        assertTrue(box.lineCount > 3);
        assertEquals(0, box.firstLine);

        Image screen = Image.createImage(200, 200);
        Graphics graphics = screen.getGraphics();
        graphics.setColor(0);
        box.paint(graphics, false, false);
        int[] pixels = new int[200 * 200];
        screen.getRGB(pixels, 0, 200, 0, 0, 200, 200);
        int right = 0;
        int bottom = 0;
        // Scans every pixel that is not white to find the rightmost and lowest ones drawn.
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                right = Math.max(right, i % 200);
                bottom = Math.max(bottom, i / 200);
            }
        }
        assertTrue("drawn", right > 50);
        // The drawing stays left of 110, the right edge given to layout.
        assertTrue("inside the width: " + right, right < 110);
        // Nothing is drawn past the third line, although the text wraps to more.
        assertTrue("three lines: " + bottom, bottom < 20 + 3 * lineHeight);

        box.clear();
        box.setText("%bRound%b 1\n\nGet ready!");
        box.layout(0, 0, 360, 100, Font.SIZE_LARGE);
        // The %b marks vanish and the blank line between the two breaks counts, giving Round 1, an
        // empty line and Get ready!
        assertEquals(3, box.lineCount);
    }
}
