/*
 * Reads resource files directly through Resources and compares them with the running game. Round
 * 1's board is checked against levels.dat, and a small palette image is recoloured with the round
 * picker's palette.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The data the board is built from and the recoloured digits of the round picker.
 */
public class ResourcesTest extends PhoneTest {

    /**
     * Round 1's board holds a bubble in each cell whose byte is not -1, in the byte's colour, or
     * for 8 in a colour of the round's mask.
     */
    @Test
    public void levelsDatGivesRound1ItsBubblesAndColours() {
        Phone.startRounds();
        byte[] levels = Resources.loadBytes("/levels.dat");
        short[] grid = (short[]) Phone.get("gridIndex");
        Sprite[] bubbles = (Sprite[]) Phone.get("bubbles");
        int count = 0;
        for (int cell = 0; cell < 60; cell++) {
            // Byte 0 is the round's colour mask, and the 60 cells follow from byte 1.
            byte value = levels[1 + cell];
            if (value == -1) {
                assertEquals(-1, grid[cell]);
                continue;
            }
            count++;
            int color = bubbles[grid[cell]].color;
            // For 8, the chosen colour's bit must be set in the mask; colour 2, for example, needs
            // 1 << 2 = 4.
            if (value == 8) assertTrue((levels[0] & 1 << color) != 0);
            else assertEquals(value, color);
        }
        assertEquals(count, Phone.number("bubbleCount"));
    }

    /**
     * The palette swaps white, two greys and a dark blue, each by the pair's second colour, and
     * leaves other colours and the alpha as they are.
     */
    @Test
    public void loadRecoloredSwapsExactlyThePalettesColours() {
        Image image = Resources.loadRecolored("/palette.png", (short[]) Phone.get("numberPalette"));
        int[] pixels = new int[5];
        image.getRGB(pixels, 0, 5, 0, 0, 5, 1);
        // The first four pixels are checked in full ARGB and the fifth only for alpha 0, so
        // transparency is kept.
        assertEquals(0xff0f76b8, pixels[0]);
        assertEquals(0xff0057bb, pixels[1]);
        assertEquals(0xffffffff, pixels[2]);
        assertEquals(0xffff0000, pixels[3]);
        assertEquals(0, pixels[4] >>> 24);
    }
}
