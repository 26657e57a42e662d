/*
 * Uses the codes and BubbleGame's fields to reach late rounds quickly. It then checks the picker's
 * cursor, its wrapping and scrolling window, the background switch, a save and load of the round
 * settings, and the credits. The credits test freezes the game and calls paint itself, one scroll
 * frame per call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The round picker, the credits and the saved settings.
 */
public class PickerTest extends PhoneTest {

    /**
     * Clears the current round with the first code and goes on with fire after the count-up.
     */
    private static void clearRound() {
        Phone.type("23669");
        // The count-up is over when roundCleared is set and both bonusBlock and bonusPoints are
        // back at 0; only then is fire pressed.
        Phone.waitFor("the count-up", () -> Phone.number("roundCleared") == 1 && Phone.number("bonusBlock") == 0 && Phone.number("bonusPoints") == 0);
        Phone.press(Phone.FIRE);
    }

    /**
     * With every round open, picks the given round and leaves its intro.
     */
    private static void pickRound(int round) {
        Phone.startRounds();
        // The second code sets bestRound to 29, so the picker offers rounds 1 to 30.
        Phone.type("9372377837");
        Phone.toMenu();
        Phone.openPicker();
        // UP lowers the cursor and wraps from 1 to the last round. round - 1 in the wait is the
        // 0-based round index.
        Phone.pick(round, Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the round intro", () -> Phone.number("roundIntro") == 1 && Phone.number("round") == round - 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board", () -> Phone.number("roundIntro") == 0);
    }

    @Test
    public void pickerOffersTheRoundsReachedAndStartsTheChosenOne() {
        // bestRound 0 means no later round was reached, so choose goes straight to round 1's
        // intro.
        Phone.set("bestRound", new Short((short) 0));
        Phone.choose(0);
        Phone.waitFor("round 1 with no picker", () -> Phone.number("roundIntro") == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board", () -> Phone.number("roundIntro") == 0);
        clearRound();
        Phone.waitFor("round 2", () -> Phone.number("round") == 1);
        Phone.toMenu();

        Phone.openPicker();
        // After round 1 is cleared, the picker opens on round 2, the last one reached, with the
        // range 1 to 2.
        assertEquals(2, Phone.number("pickCursor"));
        assertEquals(1, Phone.number("pickMin"));
        assertEquals(2, Phone.number("pickMax"));
        Phone.press(Phone.DOWN);
        assertEquals("down wraps to round 1", 1, Phone.number("pickCursor"));
        Phone.press(Phone.UP);
        assertEquals("up wraps to the last round reached", 2, Phone.number("pickCursor"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("round 1", () -> Phone.number("numberPickMode") == 0 && Phone.number("round") == 0 && Phone.number("roundIntro") == 1);
    }

    @Test
    public void pickerScrollsAndTheBackgroundChangesFromRound6To7() {
        pickRound(6);
        // Fewer than 30 rows fit, so the picker shows a window of pickVisible rounds that moves
        // with the cursor.
        int visible = Phone.number("pickVisible");
        assertTrue(visible < 30);
        assertEquals(0, Phone.number("bgIndex"));
        clearRound();
        Phone.waitFor("round 7", () -> Phone.number("round") == 6);
        assertEquals(1, Phone.number("bgIndex"));
        Phone.toMenu();

        Phone.openPicker();
        // With the cursor on 1 the window starts at 1. UP wraps to 30 and the window jumps to end
        // there; with 8 visible, for example, it starts at 23.
        Phone.pick(1, Phone.UP);
        assertEquals(1, Phone.number("pickMin"));
        Phone.press(Phone.UP);
        assertEquals(30, Phone.number("pickCursor"));
        assertEquals(30 - visible + 1, Phone.number("pickMin"));
        Phone.press(Phone.SOFT);
    }

    @Test
    public void settingsComeBackAfterASaveAndANewLoad() {
        // Saving to the in-memory record store and loading back must restore both values that were
        // zeroed in between.
        Phone.set("bestRound", new Short((short) 12));
        Phone.set("lastRound", new Short((short) 7));
        GameCanvas.saveSettings();
        Phone.set("bestRound", new Short((short) 0));
        Phone.set("lastRound", new Short((short) 0));
        GameCanvas.loadSettings();
        assertEquals(12, Phone.number("bestRound"));
        assertEquals(7, Phone.number("lastRound"));
    }

    /**
     * After round 30's bonus, fire starts the credits: the characters hop, the text scrolls a line
     * at a time to its last page and starts over, and fire ends the game once it is allowed.
     */
    @Test
    public void creditsFollowRound30AndFireEndsTheGame() {
        pickRound(30);
        clearRound();
        Phone.waitFor("the credits", () -> Phone.number("creditsMode") == 1);
        Phone.waitFor("the credits tune", () -> Phone.playing("creditsSoundId"));
        Sprite bub = (Sprite) Phone.get("bubBubble");
        Phone.waitFor("Bub to hop", () -> bub.y < 145);
        Phone.press(Phone.FIRE);
        // Fire during the count-up is ignored, and credits mode stays on.
        assertEquals("fire is not yet allowed", 1, Phone.number("creditsMode"));
        Phone.waitFor("fire to be allowed", () -> Phone.number("bonusBlock") == 0);

        // The scroll runs a pixel a frame; the game stands still while paint is driven here.
        GameCanvas.paused = true;
        Phone.waitFor("the game to stand still", () -> !Phone.playing("creditsSoundId"));
        Graphics graphics = Image.createImage(360, 640).getGraphics();
        TextBox box = GameCanvas.textBox;
        int frames = 0;
        while (Phone.number("creditsPhase") == 0) {
            BubbleGame.paint(graphics, false);
            assertTrue(++frames < 10000);
        }
        assertTrue(box.lineCount > box.visibleLines);
        // Phase 0 ends with the last page shown, that is, firstLine at lineCount minus
        // visibleLines.
        assertEquals(box.lineCount - box.visibleLines, box.firstLine);
        while (Phone.number("creditsPhase") == 1) {
            BubbleGame.paint(graphics, false);
        }
        // Phase 1 starts the text over: firstLine is back at 0 and creditsScroll is at 640, the
        // screen's height.
        assertEquals(0, box.firstLine);
        assertEquals(640, Phone.number("creditsScroll"));
        GameCanvas.paused = false;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game to end", () -> GameCanvas.screen == GameCanvas.SCORES);
        assertFalse(Phone.playing("creditsSoundId"));
    }
}
