/*
 * Holds one text and turns it into lines with layout, which must run again after setText or a
 * change of box or font size. paint draws the window of lines from firstLine that fits the box,
 * and scroll and resetScroll move that window. width and draw share one routine that walks a
 * line's %b marks, with or without a Graphics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text laid out in a box: wrapped into lines of one Font size, drawn from firstLine on and
 * shifted by offsetX, offsetY. In the text, %b switches bold on and off and \n breaks a line.
 */
public final class TextBox {
    public int offsetX;
    public int offsetY;
    public int lineHeight;
    public int lineCount;
    public int visibleLines;
    public int firstLine;
    private String text = "";
    /**
     * The wrapped lines, each with its %b marks. A line that starts in bold begins with %b, so
     * every line starts plain.
     */
    private Vector lines = new Vector();
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int fontSize;

    public void clear() {
        text = "";
        lines.removeAllElements();
        lineCount = 0;
        firstLine = 0;
        offsetX = 0;
        offsetY = 0;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Wraps the text into lines no wider than right - left, breaking at spaces; a word wider than
     * the box stands alone on its line. fontSize is a Font size: 0 medium, 8 small, 16 large.
     */
    public void layout(int left, int top, int right, int bottom, int fontSize) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.fontSize = fontSize;
        lines.removeAllElements();
        boolean bold = false;
        int start = 0;
        // Using <= makes a trailing newline give a final empty line and an empty text give one
        // empty line: "a\n" gives "a" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            // The bold state carries across line breaks, so a line continued in bold gets a
            // leading %b.
            StringBuffer line = new StringBuffer(bold ? "%b" : "");
            int words = 0;
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = text.indexOf(' ', wordStart);
                // Each word ends at the next space or at the line's end; two spaces in a row give
                // an empty word.
                if (wordEnd < 0 || wordEnd > end) wordEnd = end;
                String word = text.substring(wordStart, wordEnd);
                // The first word of a line is always taken, however wide; only later words can
                // move to a new line.
                if (words > 0 && width(line.toString() + " " + word) > right - left) {
                    lines.addElement(line.toString());
                    line = new StringBuffer(bold ? "%b" : "");
                    words = 0;
                }
                if (words > 0) line.append(' ');
                line.append(word);
                words++;
                // Every %b in a word flips the state, so a word with two marks leaves it as it
                // was.
                for (int mark = word.indexOf("%b"); mark >= 0; mark = word.indexOf("%b", mark + 2)) {
                    bold = !bold;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line.toString());
            start = end + 1;
        }
        // The line height comes from the plain font of this size.
        lineHeight = font(false).getHeight();
        lineCount = lines.size();
        // Whole lines only: a box 50 px high with 16 px lines shows 3.
        visibleLines = (bottom - top) / lineHeight;
        firstLine = 0;
    }

    /**
     * Draws the visible lines in the current colour, centred in the box or from its left edge;
     * with clip, nothing is drawn outside the box.
     */
    public void paint(Graphics graphics, boolean centred, boolean clip) {
        if (clip) graphics.clipRect(left, top, right - left, bottom - top);
        // Stops at the box's line count or at the text's end, whichever comes first.
        for (int i = 0; i < visibleLines && firstLine + i < lineCount; i++) {
            String line = (String) lines.elementAt(firstLine + i);
            int x = left + offsetX;
            // Centring uses the measured width with its bold parts: a 100 px line in a box from 20
            // to 220 starts at 70.
            if (centred) x = (left + right - width(line)) / 2 + offsetX;
            draw(graphics, line, x, top + offsetY + i * lineHeight);
        }
    }

    public void scroll(int lines) {
        firstLine += lines;
    }

    public void resetScroll() {
        firstLine = 0;
    }

    private Font font(boolean bold) {
        return Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
    }

    /**
     * Width of a line with its %b marks, each part in its own style.
     */
    private int width(String line) {
        return draw(null, line, 0, 0);
    }

    /**
     * Draws a line with its %b marks from (x, y), each part in its own style, and returns its
     * width; with no graphics it only measures.
     */
    private int draw(Graphics graphics, String line, int x, int y) {
        int width = 0;
        boolean bold = false;
        int start = 0;
        // Using <= draws the final part even when it is empty, so the loop always ends one step
        // past the last mark.
        while (start <= line.length()) {
            int end = line.indexOf("%b", start);
            if (end < 0) end = line.length();
            Font font = font(bold);
            if (graphics != null) {
                graphics.setFont(font);
                graphics.drawSubstring(line, start, end - start, x + width, y, Graphics.TOP | Graphics.LEFT);
            }
            width += font.substringWidth(line, start, end - start);
            // Parts alternate plain and bold, starting plain: "a %bb%b c" draws "a " plain, "b"
            // bold and " c" plain.
            bold = !bold;
            // Skips the two characters of the mark.
            start = end + 2;
        }
        return width;
    }
}
