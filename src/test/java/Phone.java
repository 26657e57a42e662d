import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator runs the MIDlet Init in this JVM, without a window and
 * with record stores in memory, as the player's phone runs it. Keys go to the canvas as the phone
 * sends them; the game's state is read where the screen alone would not tell.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT = -7;
    static GameCanvas canvas;

    /**
     * Starts the MIDlet once and waits for the main menu.
     */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory", "--appclassloader", "system", "Init" });
            waitFor("the canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            waitFor("the main menu", () -> GameCanvas.screen == GameCanvas.MENU);
        }
        return canvas;
    }

    /**
     * A short press, as a thumb gives it: held for a few frames.
     */
    static void press(int key) {
        hold(key, 120);
    }

    static void hold(int key, int millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(60);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /**
     * From the main menu, the entry at this place (0 rounds, 1 random rows, 2 high scores, 3 exit).
     */
    static void choose(int entry) {
        waitFor("the main menu", () -> GameCanvas.screen == GameCanvas.MENU);
        while (GameCanvas.menuChoice != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Back to the main menu from wherever a test left the game.
     */
    static void toMenu() {
        if (GameCanvas.screen == GameCanvas.PLAY) press(SOFT);
        if (GameCanvas.screen == GameCanvas.SCORES) press(FIRE);
        waitFor("the main menu", () -> GameCanvas.screen == GameCanvas.MENU);
    }

    /**
     * From the main menu to the board of round 1, past the round picker once later rounds were
     * reached, and past the round intro.
     */
    static void startRounds() {
        choose(0);
        waitFor("the round intro or picker", () -> number("groundMode") == 1 || number("numberPickMode") == 1);
        if (number("numberPickMode") == 1) {
            pick(1, DOWN);
            press(FIRE);
        }
        waitFor("round 1", () -> number("groundMode") == 1 && number("round") == 0);
        press(FIRE);
        waitFor("the board", () -> number("groundMode") == 0);
    }

    /**
     * From the main menu to the round picker, which shows once a later round was reached.
     */
    static void openPicker() {
        choose(0);
        waitFor("the round picker", () -> number("numberPickMode") == 1);
    }

    /**
     * Moves the picker's cursor with the key until it is on the round.
     */
    static void pick(int round, int key) {
        while (number("pickCursor") != round) {
            press(key);
        }
    }

    /**
     * Fires the shot in the given colour and waits until it has stuck and what it set off has
     * settled.
     */
    static void shoot(int color) {
        waitFor("a loaded shot", () -> number("shooting") == 0 && ((Sprite) get("bubBubble")).state < 6);
        Sprite shot = (Sprite) get("activeBubble");
        shot.color = (byte) color;
        press(FIRE);
        waitFor("the shot to stick", () -> get("activeBubble") != shot);
        waitFor("the board to settle", () -> number("fallingCount") == 0 && number("markedCount") == 0);
    }

    /**
     * Ends the game the way bubbles reaching the bottom end it: the ceiling is brought down to just
     * below the lowest row, and a shot that matches nothing sticks there.
     */
    static void loseGame() {
        set("maxRow", new Short((short) (number("lowestRow") + 1)));
        shoot(7);
        waitFor("the game over", () -> number("levelClear") == 1);
    }

    /**
     * The commands the screen offers, which the phone maps to its soft keys.
     */
    static Command[] commands(Displayable displayable) {
        try {
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            Vector commands = (Vector) method.invoke(displayable);
            Command[] array = new Command[commands.size()];
            commands.copyInto(array);
            return array;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True while the tune whose id BubbleGame keeps in this field plays.
     */
    static boolean playing(String tune) {
        return GameCanvas.sound.player(number(tune)).getState() == javax.microedition.media.Player.STARTED;
    }

    static Object get(String field) {
        try {
            Field f = BubbleGame.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int number(String field) {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) {
        try {
            Field f = BubbleGame.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
