/*
 * Plays round 1 and the codes through the phone helper. Shots of chosen colours check sticking,
 * matches and scoring. Repaint listeners sample or change state at every frame, and BubbleGame's
 * fields are edited between frames to force drops, waits and game over. Cells are numbered row by
 * row, with eight in even rows and seven in odd ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.impl.DeviceImpl;

/**
 * The rounds game and the codes.
 */
public class RoundsTest extends PhoneTest {

    /**
     * Round 1 straight up: the shot sticks in row 3 under columns 3 and 4 of row 2, whose columns 2
     * and 3 are colour 2, so a shot of colour 2 makes three. Row 2 starts at cell 15, row 3 at 23.
     */
    @Test
    public void throwSticksAndAMatchOfThreePopsForTwentyPointsEach() {
        Phone.startRounds();
        assertEquals(0, Phone.number("round"));
        short[] grid = (short[]) Phone.get("gridIndex");
        int filled = Phone.number("bubbleCount");
        Phone.shoot(7);
        // Colour 7 matches nothing, so the shot only sticks and scores nothing.
        assertTrue("the shot sticks below row 2", grid[23 + 3] != -1);
        assertEquals(filled + 1, Phone.number("bubbleCount"));
        assertEquals(0, Phone.number("score"));
        Sprite next = (Sprite) Phone.get("activeBubble");
        // The next bubble is centred on the shooter, so its corner lies half a bubble (14) to the
        // left and above.
        Phone.waitFor("the next bubble on the shooter", () -> next.x == Phone.number("shooterX") - 14 && next.y == Phone.number("shooterY") - 14);

        Phone.toMenu();
        // A fresh start resets the board, so the second shot faces round 1's original bubbles.
        Phone.startRounds();
        Phone.shoot(2);
        // Three bubbles of colour 2 at 20 each give 60, and all three cells are left empty.
        assertEquals(60, Phone.number("score"));
        assertEquals(-1, grid[15 + 2]);
        assertEquals(-1, grid[15 + 3]);
        assertEquals(-1, grid[23 + 3]);
    }

    /**
     * A held key turns the aim 1, then 4, then 9 entries a tick, up to 7 short of the table's end;
     * the other key turns it back through the centre to the other side; up centres it. The aim is
     * read at each frame's paint, while the game thread waits for it.
     */
    @Test
    public void aimTurnsFasterWhileHeldAndUpCentresIt() {
        Phone.startRounds();
        int last = ((byte[]) Phone.get("gradientX")).length - 7;
        StringBuffer seen = new StringBuffer(" 0 ");
        // Runs on every screen repaint and appends slopeIndex when it has changed, giving the
        // sequence of slopes seen frame by frame.
        DisplayRepaintListener record = image -> {
            String slope = Phone.number("slopeIndex") + " ";
            if (!seen.toString().endsWith(" " + slope)) seen.append(slope);
        };
        DisplayComponent screen = DeviceImpl.getEmulatorContext().getDisplayComponent();
        screen.addDisplayRepaintListener(record);
        turn(Phone.RIGHT, 1, last);
        screen.removeDisplayRepaintListener(record);
        // Steps of 1, 4, 9, 9 and 9 reach 32, and the last step is cut to 7 at the limit, 39.
        assertEquals(" 0 1 5 14 23 32 39 ", seen.toString());
        turn(Phone.LEFT, 0, last);
        turn(Phone.UP, 0, 0);
    }

    /**
     * Holds the key until the aim faces that way at that slope.
     */
    private static void turn(int key, int facing, int slope) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Phone.waitFor("the aim to turn", () -> Phone.number("facing") == facing && Phone.number("slopeIndex") == slope);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Bubbles cut off by a match wait a tick each before they fall, and meanwhile the next shots
     * may reach them. Round 1 is recoloured so that a straight shot of colour 3 pops 18 and leaves
     * row 2's columns 4 and 5 (colour 1) hanging; their wait is stretched. Straight shots then
     * stick on and below them. Three of colour 1: the waiting ones match none, and the third pops
     * only itself and the two above it, then finds them still loose without counting them again.
     * One more of colour 1 on them and three of colour 2 below it: the pop cuts that one loose,
     * and only it is new. The drop can come (markedCount 0) once they have fallen.
     */
    @Test
    public void bubblesWaitingToFallAreNeitherMatchedNorCountedAgain() {
        Phone.startRounds();
        Phone.set("dropTimer", new Short((short) 20));
        short[] grid = (short[]) Phone.get("gridIndex");
        Sprite[] bubbles = (Sprite[]) Phone.get("bubbles");
        // Cells 0-22 are rows 0 to 2. Their 17 bubbles of colour 3 plus the shot make 18 pops, and
        // cells 19 and 20 hold the two colour-1 bubbles left hanging.
        String colors = "00333333" + "0333333" + "03331133";
        for (int cell = 0; cell < colors.length(); cell++) {
            bubbles[grid[cell]].color = (byte) (colors.charAt(cell) - '0');
        }
        DisplayComponent screen = DeviceImpl.getEmulatorContext().getDisplayComponent();
        // At every repaint the waiting bubbles' counters are reset to 30000, so they cannot fall
        // while the test watches them.
        DisplayRepaintListener stretch = image -> setWait(bubbles, 30000);
        screen.addDisplayRepaintListener(stretch);
        Phone.fire(3);
        Phone.waitFor("the cut-off bubbles to wait", () -> waiting(bubbles) == 2);
        screen.removeDisplayRepaintListener(stretch);
        assertEquals(18 * 20 + 40, Phone.number("score"));
        String shots = "1111222";
        for (int shot = 0; shot < shots.length(); shot++) {
            Phone.fire(shots.charAt(shot) - '0');
            // markedCount must always equal the number of bubbles actually flagged 0x40, so none
            // is counted twice.
            Phone.waitFor("the count of the bubbles waiting", () -> Phone.number("markedCount") == waiting(bubbles));
        }
        // Adds 60 for the colour-1 triple, 60 for the colour-2 triple and 20 for the one bubble it
        // cuts loose.
        assertEquals(18 * 20 + 40 + 60 + 60 + 20, Phone.number("score"));
        assertEquals(4, Phone.number("bubbleCount"));
        // A wait of 1 lets the flagged bubbles fall on the next tick, after which markedCount
        // returns to 0.
        Phone.change(() -> setWait(bubbles, 1));
        Phone.waitFor("the board to settle", () -> Phone.number("markedCount") == 0 && Phone.number("fallingCount") == 0);
    }

    /**
     * The ticks that each bubble waiting to fall (0x40) still waits.
     */
    private static void setWait(Sprite[] bubbles, int ticks) {
        for (int i = 0; i < bubbles.length; i++) {
            // Bit 0x40 of state flags a bubble waiting to fall. counter is a short, so 30000 still
            // fits.
            if ((bubbles[i].state & 0x40) != 0) bubbles[i].counter = (short) ticks;
        }
    }

    private static int waiting(Sprite[] bubbles) {
        int count = 0;
        for (int i = 0; i < bubbles.length; i++) {
            if ((bubbles[i].state & 0x40) != 0) count++;
        }
        return count;
    }

    @Test
    public void ceilingComesDownWhenTheDropTimerRunsOut() {
        Phone.startRounds();
        int top = Phone.number("gridTop");
        // A drop timer of 1 runs out with the next shot. The ceiling then lowers by one row, 24
        // pixels, and maxRow becomes 10.
        Phone.set("dropTimer", new Short((short) 1));
        Phone.shoot(7);
        Phone.waitFor("the ceiling to come down", () -> Phone.number("gridTop") == top + 24);
        assertEquals(10, Phone.number("maxRow"));
    }

    @Test
    public void bubblesReachingTheBottomEndTheGameAndFireEndsIt() {
        Phone.startRounds();
        Phone.waitFor("the theme", () -> Phone.playing("themeSoundId"));
        Phone.loseGame();
        Phone.waitFor("the game-over tune", () -> Phone.playing("gameOverSoundId"));
        assertFalse(Phone.playing("themeSoundId"));
        // A lowestRow below 0 marks the grey-out as done, and only then is fire pressed.
        Phone.waitFor("the grey-out", () -> Phone.number("lowestRow") < 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game to end", () -> GameCanvas.screen == GameCanvas.SCORES);
        assertFalse(Phone.playing("gameOverSoundId"));
    }

    /**
     * The first code clears the board as won: the bonus counts up into the score, fire goes on to
     * round 2, and the game's final score is 0, so even a high score does not enter the table.
     */
    @Test
    public void firstCodeClearsTheBoardAndTheFinalScoreBecomesZero() {
        Phone.startRounds();
        Phone.type("23669");
        Phone.waitFor("the bonus", () -> Phone.number("roundCleared") == 1);
        Phone.waitFor("the count-up", () -> Phone.number("bonusBlock") == 0 && Phone.number("bonusPoints") == 0);
        assertTrue(Phone.number("score") > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("round 2", () -> Phone.number("round") == 1 && Phone.number("roundIntro") == 1);
        Phone.press(Phone.FIRE);
        // Even a million points set here does not make the table ask for a name, since the code
        // left the final score at 0.
        Phone.set("score", new Integer(1000000));
        Phone.loseGame();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the table", () -> GameCanvas.screen == GameCanvas.SCORES);
        Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // The game canvas is still shown, so no other screen asked for a name.
        assertTrue("no name is asked", current instanceof GameCanvas);
    }

    @Test
    public void secondCodeMakesAllThirtyRoundsSelectable() {
        Phone.startRounds();
        Phone.type("9372377837");
        // bestRound is 0-based, so 29 is round 30.
        assertEquals(29, Phone.number("bestRound"));
        Phone.toMenu();
        Phone.openPicker();
        // From round 1, UP wraps to 30.
        Phone.pick(1, Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(30, Phone.number("pickCursor"));
    }
}
