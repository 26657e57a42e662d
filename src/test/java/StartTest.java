/*
 * Checks what the MIDlet has loaded once it has started and how the main menu behaves: moving the
 * choice with wrap and starting each of its modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The start and the main menu.
 */
public class StartTest extends PhoneTest {

    @Test
    public void startLoadsTheBoardAssetsThenShowsTheMainMenu() {
        // The level data holds 30 * 61 bytes.
        assertEquals(30 * 61, ((byte[]) Phone.get("levelData")).length);
        assertEquals(46, ((byte[]) Phone.get("gradientX")).length);
        assertNotNull(Phone.get("ballSprites"));
        assertNotNull(Phone.get("numbersImage"));
        assertEquals(5, Phone.number("bgCount"));
        assertEquals(10, GameCanvas.highScores.count);
        assertEquals("Rounds", Texts.get("mrounds"));
    }

    @Test
    public void menuMovesWrapsAndStartsEachMode() {
        int first = GameCanvas.menuChoice;
        Phone.press(Phone.UP);
        // UP from the first choice wraps across four entries, so 0 becomes 3.
        assertEquals((first + 3) % 4, GameCanvas.menuChoice);
        Phone.press(Phone.DOWN);
        assertEquals(first, GameCanvas.menuChoice);

        Phone.choose(0);
        Phone.waitFor("a rounds game", () -> GameCanvas.screen == GameCanvas.PLAY && Phone.number("levelMode") == 1);
        // Each mode is left with toMenu before the next choice is made.
        Phone.toMenu();
        Phone.choose(1);
        Phone.waitFor("a random rows game", () -> GameCanvas.screen == GameCanvas.PLAY && Phone.number("levelMode") == 0);
        // A random rows game starts with 38 bubbles.
        assertEquals(38, Phone.number("bubbleCount"));
        Phone.toMenu();
        Phone.choose(2);
        Phone.waitFor("the high scores", () -> GameCanvas.screen == GameCanvas.SCORES);
    }
}
