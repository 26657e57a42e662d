/*
 * Tests random rows mode, reached with the second menu entry. Each test edits the board through
 * BubbleGame's fields and then shoots, to trigger a row drop, a full board reaching the bottom, or
 * an emptied board.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The random rows game.
 */
public class RandomRowsTest extends PhoneTest {

    /**
     * A random board of rows 0-4; when the drop timer runs out a new row of 7 comes in at the top,
     * offset as row 0 was full, and every bubble moves down a row.
     */
    @Test
    public void newRowComesInAtTheTopWhenTheDropTimerRunsOut() {
        Phone.choose(1);
        Phone.waitFor("the board", () -> Phone.number("framePainted") == 1);
        // Rows 0 to 4 alternate 8 and 7 cells: 8+7+8+7+8 = 38 bubbles.
        assertEquals(38, Phone.number("bubbleCount"));
        assertEquals(4, Phone.number("lowestRow"));
        short[] grid = (short[]) Phone.get("gridIndex");
        Sprite[] bubbles = (Sprite[]) Phone.get("bubbles");
        Sprite corner = bubbles[grid[0]];
        int cornerY = corner.y;
        // A drop timer of 1 runs out with the next shot.
        Phone.set("dropTimer", new Short((short) 1));
        Phone.shoot(7);
        Phone.waitFor("the new row", () -> Phone.number("rowParity") == 0);
        for (int cell = 0; cell < 7; cell++) {
            // Each new row-0 bubble sits at gridTop - 4, the offset every row uses, and the old
            // corner bubble is one row, 24 pixels, lower.
            assertEquals(Phone.number("gridTop") - 4, bubbles[grid[cell]].y);
        }
        assertEquals(cornerY + 24, corner.y);
    }

    /**
     * Rows 0-9 full and two bubbles in row 10 (77 bubbles, put in between two frames) when the
     * drop timer runs out: a shot that matches nothing sticks in row 10, the new row pushes the
     * board to the bottom and the game ends.
     */
    @Test
    public void fullBoardReachingTheBottomEndsTheGame() {
        Phone.choose(1);
        Phone.change(() -> {
            short[] grid = (short[]) Phone.get("gridIndex");
            Sprite[] bubbles = (Sprite[]) Phone.get("bubbles");
            // Free sprites, those in state 2, are taken from id 2 upward for the cells the random
            // board left empty.
            int id = 2;
            for (int cell = 38; cell < 77; cell++) {
                if (grid[cell] == -1) {
                    while (bubbles[id].state != 2) id++;
                    grid[cell] = (short) id;
                }
                Sprite bubble = bubbles[grid[cell]];
                bubble.state = 4;
                // From cell 38 on, the cells get colours 1 and 2 in turn, never the shot's colour
                // 3.
                bubble.color = (byte) (1 + cell % 2);
                bubble.setImage((Image) Phone.get("ballSprites"), 0, 0, (short) 28, (short) 28, (byte) 4);
                // Each 15 cells hold two rows, 8 then 7. Cell 38 is 38/15 = 2 remainder 8, so row
                // 5, column 0; cell 76 is row 10, column 1, the last of the two in row 10.
                int row = cell / 15 * 2 + (cell % 15 < 8 ? 0 : 1);
                int col = cell % 15 < 8 ? cell % 15 : cell % 15 - 8;
                // Odd rows shift right by half a bubble (14), rows are 24 pixels apart, and
                // columns are 28 apart.
                bubble.setPosition((short) (Phone.number("gridLeft") + row % 2 * 14 + col * 28), (short) (Phone.number("gridTop") + row * 24 - 4));
            }
            Phone.set("bubbleCount", new Short((short) 77));
            Phone.set("activeCount", new Short((short) 79));
            Phone.set("lowestRow", new Short((short) 10));
            Phone.set("dropTimer", new Short((short) 1));
        });
        Phone.fire(3);
        Phone.waitFor("the game over", () -> Phone.number("gameOver") == 1);
        // The incoming row pushed the lowest row from 10 to 11.
        assertEquals(11, Phone.number("lowestRow"));
    }

    /**
     * A match that empties the board: a next bubble still comes, and the row that comes in at
     * once is the only one, row 0.
     */
    @Test
    public void emptiedBoardBringsANewRowAtOnce() {
        Phone.choose(1);
        Phone.waitFor("the board", () -> Phone.number("framePainted") == 1);
        short[] grid = (short[]) Phone.get("gridIndex");
        Sprite[] bubbles = (Sprite[]) Phone.get("bubbles");
        for (int cell = 0; cell < 38; cell++) {
            // All 38 bubbles are recoloured to 3, so the shot's match takes the whole board.
            bubbles[grid[cell]].color = 3;
        }
        Phone.shoot(3);
        Phone.waitFor("the new row", () -> Phone.number("bubbleCount") == 7);
        assertEquals(0, Phone.number("lowestRow"));
    }
}
