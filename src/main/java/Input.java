/*
 * Maps key codes to the phone's game actions through GameCanvas.canvas. GameCanvas updates
 * keyState from bit on press and release, and uses isUp, isDown and isFire in its menu.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The keys as the game reads them: keyState holds the keys held down, and the tests read a key
 * code's game action, so that the phone's own key layout decides what is fire, up and down.
 */
public final class Input {
    /**
     * Bits of the game keys held: 1 up, 4 left, 8 right. GameCanvas sets them on press and clears
     * them on release; BubbleGame turns the aim from them every tick.
     */
    public static int keyState;

    /**
     * The game action of a key code, 0 when it has none.
     */
    static int action(int key) {
        try {
            // getGameAction throws for a code that is not a valid key; such a code reads as no
            // action.
            return GameCanvas.canvas.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The keyState bit of a key code, 0 for keys the aim does not read.
     */
    static int bit(int key) {
        // Only up, left and right hold a bit; fire and down return 0 and leave keyState unchanged.
        switch (action(key)) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            default:
                return 0;
        }
    }

    public static boolean isFire(int key) {
        return action(key) == Canvas.FIRE;
    }

    public static boolean isUp(int key) {
        return action(key) == Canvas.UP;
    }

    public static boolean isDown(int key) {
        return action(key) == Canvas.DOWN;
    }
}
