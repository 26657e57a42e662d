/*
 * Starts the phone itself, picks the fourth menu entry (exit), and checks that the game loop has
 * stopped and that the display no longer shows the game canvas.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu ends the MIDlet, and the phone takes over.
 */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        Phone.start();
        Phone.choose(3);
        Phone.waitFor("the phone's own screen", () -> !(MIDletBridge.getMIDletAccess().midlet instanceof Init));
        assertFalse(GameCanvas.running);
        assertTrue(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != Phone.canvas);
    }
}
