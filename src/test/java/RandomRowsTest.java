import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 5: the random rows game.
 */
public class RandomRowsTest extends PhoneTest {

    /**
     * A random board of rows 0-4; when the drop timer runs out a new row of 7 comes in at the top,
     * offset as row 0 was full, and every bubble moves down a row.
     */
    @Test
    public void newRowComesInAtTheTopWhenTheDropTimerRunsOut() {
        Phone.choose(1);
        Phone.waitFor("the board", () -> Phone.number("frameDirty") == 1);
        assertEquals(38, Phone.number("bubbleCount"));
        assertEquals(4, Phone.number("lowestRow"));
        short[] grid = (short[]) Phone.get("gridIndex");
        Sprite[] bubbles = (Sprite[]) Phone.get("bubbles");
        Sprite corner = bubbles[grid[0]];
        int cornerY = corner.y;
        Phone.set("dropTimer", new Short((short) 1));
        Phone.shoot(7);
        Phone.waitFor("the new row", () -> Phone.number("rowParity") == 0);
        for (int cell = 0; cell < 7; cell++) {
            assertEquals(Phone.number("gridTop") - 4, bubbles[grid[cell]].y);
        }
        assertEquals(cornerY + 24, corner.y);
    }

    /**
     * A match that empties the board: a next bubble still comes, and the row that comes in at
     * once is the only one, row 0.
     */
    @Test
    public void emptiedBoardBringsANewRowAtOnce() {
        Phone.choose(1);
        Phone.waitFor("the board", () -> Phone.number("frameDirty") == 1);
        short[] grid = (short[]) Phone.get("gridIndex");
        Sprite[] bubbles = (Sprite[]) Phone.get("bubbles");
        for (int cell = 0; cell < 38; cell++) {
            bubbles[grid[cell]].color = 3;
        }
        Phone.shoot(3);
        Phone.waitFor("the new row", () -> Phone.number("bubbleCount") == 7);
        assertEquals(0, Phone.number("lowestRow"));
    }
}
