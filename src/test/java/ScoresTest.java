/*
 * Checks the high score table three ways: the seeded table a new HighScores holds, the ordering
 * and dropping rules of add and enters on a table emptied by hand, and a whole game whose score is
 * asked a name, saved and shown. The last test drives the running MIDlet through Phone, so its
 * steps must go in the order the screens appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The high score table, seeded on a fresh install, filled by games and kept.
 */
public class ScoresTest extends PhoneTest {

    @Test
    public void freshInstallHoldsTenSeededEntriesHighestFirst() {
        HighScores stored = new HighScores();
        assertEquals(10, stored.count);
        for (int i = 0; i < 10; i++) {
            // Seeds are whole hundreds no higher than 7400, which is why the game test below uses
            // 7500 to beat them all.
            assertEquals(0, stored.scores[i] % 100);
            assertTrue(stored.scores[i] <= 7400);
            if (i > 0) assertTrue(stored.scores[i - 1] >= stored.scores[i]);
        }
    }

    @Test
    public void addKeepsTheTableOrderedAtTenAndDropsTheLowest() {
        HighScores table = new HighScores();
        // Setting count to zero empties the table for add without clearing the arrays.
        table.count = 0;
        table.add("a", 300);
        table.add("b", 100);
        table.add("c", 200);
        table.add("d", 200);
        // c and d both have 200; d was added later and lands below c, so an equal score goes under
        // the earlier entries.
        assertEquals("a c d b", names(table, 4));
        for (int i = 0; i < 6; i++) {
            table.add("x", 50);
        }
        assertEquals(10, table.count);
        // The table is full and its lowest is 50, so a score equal to the lowest does not enter.
        assertFalse(table.enters(50));
        table.add("e", 50);
        // e with 50 was refused, so the tenth name is still an x.
        assertEquals("x", table.names[9]);
        table.add("f", 150);
        assertEquals(10, table.count);
        // f with 150 goes between d and b, and one 50 falls off the end to keep ten entries.
        assertEquals("a c d f b", names(table, 5));
        assertEquals(50, table.scores[9]);
    }

    private static String names(HighScores table, int count) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < count; i++) {
            names.append(i > 0 ? " " : "").append(table.names[i]);
        }
        return names.toString();
    }

    /**
     * A game that ends with a score above every seed asks the name, puts it at the top of the
     * table, saves it and shows the table; the main menu shows the same table.
     */
    @Test
    public void aGamesScoreGoesIntoTheTableWithTheNameGiven() throws Exception {
        Phone.startRounds();
        Phone.set("score", new Integer(7500));
        Phone.loseGame();
        Phone.press(Phone.FIRE);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Phone.waitFor("the name entry", () -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox nameBox = (javax.microedition.lcdui.TextBox) display.getCurrent();
        // A pause and resume, as a call brings, leaves the name entry where it was.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        boolean[] shown = new boolean[1];
        // callSerially runs once the display has handled the resume, so the check below sees the
        // screen shown after it.
        display.getDisplay().callSerially(() -> shown[0] = true);
        Phone.waitFor("the screen shown again", () -> shown[0]);
        assertTrue(display.getCurrent() == nameBox);
        nameBox.setString("Tester");
        display.commandAction(Phone.command(nameBox), nameBox);
        Phone.waitFor("the table", () -> display.getCurrent() instanceof GameCanvas && GameCanvas.screen == GameCanvas.SCORES);
        assertEquals("Tester", GameCanvas.highScores.names[0]);
        assertEquals(7500, GameCanvas.highScores.scores[0]);
        // A new HighScores reads the stored table, proving the name was saved and not only kept in
        // memory.
        assertEquals("Tester", new HighScores().names[0]);
        Phone.press(Phone.FIRE);
        // Menu entry 2 opens the high scores.
        Phone.choose(2);
        Phone.waitFor("the table from the menu", () -> GameCanvas.screen == GameCanvas.SCORES);
    }
}
