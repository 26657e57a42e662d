/*
 * Test harness around MicroEmulator's headless runner. start launches the MIDlet once; the key
 * helpers feed key codes through the display and wait until the game has consumed them; the
 * navigation helpers chain these into menu and round routes. Game state is reached by reflection
 * on static fields of BubbleGame and GameCanvas. Every wait polls settled, which reads a condition
 * only while the game thread sleeps inside GameCanvas.run, and checks through the thread's
 * unchanged CPU time that no frame ran meanwhile.
 */
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator runs the MIDlet Init in this JVM, without a window and
 * with record stores in memory, as the player's phone runs it. Keys go to the canvas as the phone
 * sends them; the game's state is read where the screen alone would not tell, and only between
 * two frames, as the game thread sets it a step at a time.
 */
final class Phone {
    /**
     * Key codes sent to the canvas. Digit keys are sent as their characters, whose codes 48-57 are
     * MIDP's KEY_NUM0 to KEY_NUM9.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT = -7;
    /**
     * Set once by start and kept for the rest of the JVM, so every test class shares one running
     * MIDlet.
     */
    static GameCanvas canvas;
    /**
     * The game loop's thread, found once by its stack and then cached.
     */
    private static Thread game;

    /**
     * Starts the MIDlet once and waits for the main menu.
     */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            // A 360x640 resizable device, record stores in memory, and classes from the system
            // class loader, so the tests reach the same game statics the MIDlet uses.
            Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory", "--appclassloader", "system", "Init" });
            waitFor("the canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            waitFor("the main menu", () -> GameCanvas.screen == GameCanvas.MENU);
        }
        return canvas;
    }

    /**
     * A short press, as a thumb gives it: held for a few frames. It returns once the game has
     * taken the key and finished that step.
     */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The phone hands keys to the canvas in order on its own thread: once a call queued after
        // the key has run, the key waits in the canvas for the game thread.
        boolean[] handed = new boolean[1];
        display.getDisplay().callSerially(() -> handed[0] = true);
        sleep(120);
        display.keyReleased(key);
        // Done once the key has been handed over and the canvas's key queue is empty, or at once
        // if the game has stopped, as after exit.
        waitFor("the key to be taken", () -> !GameCanvas.running || handed[0] && ((Vector) field(GameCanvas.class, "keys", null)).isEmpty());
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
        // Each DOWN is a full press, so menuChoice is read only after the game has moved the
        // cursor.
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
        roundIntro();
        press(FIRE);
        waitFor("the board", () -> number("roundIntro") == 0);
    }

    /**
     * From the main menu to the intro of round 1, past the round picker.
     */
    static void roundIntro() {
        choose(0);
        // The picker shows only once a later round has been reached, so either screen may come
        // first.
        waitFor("the round intro or picker", () -> number("roundIntro") == 1 || number("numberPickMode") == 1);
        if (number("numberPickMode") == 1) {
            pick(1, DOWN);
            press(FIRE);
        }
        waitFor("round 1", () -> number("roundIntro") == 1 && number("round") == 0);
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
        fire(color);
        waitFor("the board to settle", () -> number("fallingCount") == 0 && number("markedCount") == 0);
    }

    /**
     * Fires the shot in the given colour and waits until it has stuck.
     */
    static void fire(int color) {
        // Waits until no shot is in flight and bubBubble's state is below 6, which these helpers
        // take as ready to fire.
        waitFor("a loaded shot", () -> number("shooting") == 0 && ((Sprite) get("bubBubble")).state < 6);
        Sprite shot = (Sprite) get("activeBubble");
        // The loaded shot is recoloured just before fire, so the test decides what it matches.
        shot.color = (byte) color;
        press(FIRE);
        // A new active bubble appears once the shot sticks, so a different object marks the stick.
        waitFor("the shot to stick", () -> get("activeBubble") != shot);
    }

    /**
     * Ends the game the way bubbles reaching the bottom end it: the ceiling is brought down to just
     * below the lowest row, and a shot that matches nothing sticks there.
     */
    static void loseGame() {
        set("maxRow", new Short((short) (number("lowestRow") + 1)));
        // With the ceiling just below the lowest row, this stuck shot is what ends the game.
        shoot(7);
        waitFor("the game over", () -> number("gameOver") == 1);
    }

    /**
     * The screen's first command, which the phone puts on a soft key.
     */
    static Command command(Displayable displayable) throws Exception {
        // Displayable keeps its commands in a private Vector reached through getCommands.
        // firstElement throws NoSuchElementException when the screen has no command.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Command) ((Vector) method.invoke(displayable)).firstElement();
    }

    /**
     * True while the tune whose id BubbleGame keeps in this field plays.
     */
    static boolean playing(String tune) {
        // The tune id is read from the named BubbleGame field, and its player is asked whether it
        // is STARTED; a stopped or paused player counts as not playing.
        return GameCanvas.sound.player(number(tune)).getState() == javax.microedition.media.Player.STARTED;
    }

    static Object get(String field) {
        return field(BubbleGame.class, field, null);
    }

    static int number(String field) {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) {
        field(BubbleGame.class, field, value);
    }

    /**
     * The static field's value, after the value given, if any, was written to it.
     */
    static Object field(Class type, String name, Object value) {
        try {
            // Static fields only, since the instance argument is null for both set and get. A null
            // value means read only, so this cannot write null into a field.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            if (value != null) f.set(null, value);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes the change between two frames, so that no step sees it half done. It may run more
     * than once, so it sets values and adds nothing twice.
     */
    static void change(Runnable change) {
        // The change runs inside the condition. settled may evaluate it and then reject it because
        // the game thread ran meanwhile, and the wait then retries, running the change again.
        waitFor("the end of a frame", () -> {
            change.run();
            return true;
        });
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Waits until the condition holds between two frames, so that no step is seen half done.
     */
    static void waitFor(String what, Condition condition) {
        // Polls every 20 ms for up to 20 s. A condition that never holds fails with the
        // description given.
        long end = System.currentTimeMillis() + 20000;
        while (!settled(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    /**
     * The condition, read while the game thread sleeps in its loop and does not run (its CPU time
     * stays the same), or once the game has ended.
     */
    private static boolean settled(Condition condition) {
        if (game == null) {
            // The game thread is recognised by GameCanvas.run in its stack. Once found it is kept,
            // even after that thread ends.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (Arrays.asList(thread.getValue()).toString().contains("GameCanvas.run(")) game = thread.getKey();
            }
        }
        // With no running loop there is no frame to wait between, so the condition is read
        // directly.
        if (game == null || !GameCanvas.running) return condition.holds();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long time = threads.getThreadCpuTime(game.getId());
        StackTraceElement[] stack = game.getStackTrace();
        // Skips the Thread frames at the top, such as sleep and its helpers, to reach the caller.
        // frame > 0 requires the thread to be inside Thread at all.
        int frame = 0;
        while (frame < stack.length && stack[frame].getClassName().equals("java.lang.Thread")) frame++;
        // In Thread.sleep, called by GameCanvas.run itself.
        return frame > 0 && frame < stack.length && stack[frame].toString().contains("GameCanvas.run(") && condition.holds() && threads.getThreadCpuTime(game.getId()) == time;
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
