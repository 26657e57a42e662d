/*
 * Static helpers that read jar resources through Resources.class. Each failure turns into null or
 * a count instead of an exception, except loadRecolored, which works on the image loadImage
 * returns.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loaders for the files in the jar: data, images and recoloured images.
 */
public final class Resources {

    /**
     * The whole resource, or null when it is missing.
     */
    public static byte[] loadBytes(String name) {
        try {
            // A missing resource gives a null stream; its read throws, and the catch returns null.
            InputStream in = Resources.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The image, or null when it is missing or cannot be read.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * How many of prefix + first + suffix, prefix + (first + 1) + suffix ... exist, counting up
     * to the first one that does not.
     */
    public static int countImages(String prefix, int first, String suffix) {
        int count = 0;
        while (true) {
            // With prefix "/b", first 1 and suffix ".png", if /b1.png and /b2.png exist but
            // /b3.png does not, the count is 2; a gap ends the count even if later numbers exist.
            InputStream in = Resources.class.getResourceAsStream(new StringBuffer().append(prefix).append(first + count).append(suffix).toString());
            if (in == null) return count;
            try { in.close(); } catch (Exception ignored) { }
            count++;
        }
    }

    /**
     * The image with its colours swapped. The palette holds pairs of RGB triples: every pixel of
     * the first colour of a pair gets the second, and keeps its alpha.
     */
    public static Image loadRecolored(String name, short[] palette) {
        Image image = loadImage(name);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            for (int p = 0; p < palette.length; p += 6) {
                // Only the RGB part is compared: the pair 255, 0, 255, 0, 0, 0 turns each 0xff00ff
                // pixel into 0x000000 whatever its alpha.
                if ((pixels[i] & 0xffffff) == (palette[p] << 16 | palette[p + 1] << 8 | palette[p + 2])) {
                    pixels[i] = pixels[i] & 0xff000000 | palette[p + 3] << 16 | palette[p + 4] << 8 | palette[p + 5];
                    // The first matching pair wins, so a pixel already recoloured is not matched
                    // again by a later pair.
                    break;
                }
            }
        }
        // true keeps the alpha of each pixel in the new image.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Fills the rectangle in the current colour, where no picture covers the screen.
     */
    public static void fillBackground(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
}
