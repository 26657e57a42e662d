/*
 * Runs the game as a small state machine keyed by screen. The constructor shows the canvas and
 * starts a thread whose run loads everything and then repeats a 50 ms frame. Key codes arrive in
 * keyPressed on the system's event thread, which sets Input.keyState at once and queues the code.
 * Each frame, step drains that queue through press, advances BubbleGame while playing, and forces
 * paint through repaint and serviceRepaints. All state is static, so BubbleGame and the other
 * classes call playSound, setMenuMode, gameOver and the record store helpers without holding the
 * instance, and fullRepaint tells paint whether to draw the whole screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the game thread: loading, the main menu, play through BubbleGame,
 * the high score table, and the phone's pause and resume. All game work, key presses
 * included, runs on the game thread, one step a frame.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Read by run every frame: while true the game stands still and the tune is stopped.
     */
    public static boolean paused;
    /**
     * The frame loop in run goes on while this is true; the menu's exit entry clears it.
     */
    public static boolean running;
    public static HighScores highScores;
    public static Texts texts;
    public static TextBox textBox;
    /**
     * The round picker's tiled background; BubbleGame loads and frees it.
     */
    public static Image tileImage;
    public static Sound sound;
    /**
     * The one instance, set by the constructor before the thread starts, because run, setProgress
     * and Input.action all reach the canvas through it.
     */
    static GameCanvas canvas;
    /**
     * The starting screen, as a static byte's default is 0, so load draws the loading bar without
     * setting screen.
     */
    static final byte LOADING = 0;
    static final byte MENU = 1;
    static final byte PLAY = 2;
    static final byte SCORES = 3;
    /**
     * What the canvas shows. In PLAY, BubbleGame draws the round picker, the round intro, the
     * board or the credits.
     */
    static byte screen;
    /**
     * 1 while the round picker shows, 0 when play takes over.
     */
    static int menuMode;
    /**
     * Index into MENU_TEXTS, 0 to 3; up and down wrap around.
     */
    static int menuChoice;
    /**
     * Percent of the loading bar that is filled, 0 to 100.
     */
    private static int progress;
    /**
     * Set when the screen changed or came back, so that the next paint draws it whole.
     */
    private static boolean fullRepaint = true;
    /**
     * Set while the game stands still for a pause or a hidden canvas, until it goes on.
     */
    private static boolean stopped;
    /**
     * Key presses waiting for the game thread, oldest first.
     */
    private static Vector keys = new Vector();
    /**
     * Id of the tune started last, -1 when none plays; stopSound stops only this one.
     */
    private static int playing = -1;
    private static MIDlet midlet;
    private static Display display;
    private static javax.microedition.lcdui.TextBox nameBox;
    /**
     * Kept while the name box shows, until commandAction adds it to the table.
     */
    private static int newScore;
    /**
     * The right soft key, which leaves a game for the main menu: -7 on MicroEmulator, as on most
     * phones. A full-screen canvas shows no commands, so the canvas draws the key's label itself.
     */
    private static final int SOFT_KEY = -7;
    /**
     * Target frame time; run sleeps whatever the step left of it, giving about 20 frames a second.
     */
    private static final int FRAME_MS = 50;
    /**
     * The settings store's name is this followed by BubbleGame.getTag, so each tag has a store of
     * its own.
     */
    private static final String SETTINGS = "settings";
    /**
     * Texts keys in menu order; press's switch relies on it: 0 starts with mode 1, 1 with mode 0,
     * 2 shows the scores, 3 exits.
     */
    private static final String[] MENU_TEXTS = { "mrounds", "mrandom", "mscores", "mexit" };

    public GameCanvas(MIDlet midlet, Display display) {
        // Must come before the thread starts, since run and setProgress use canvas at once.
        canvas = this;
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
        setFullScreenMode(true);
        paused = false;
        running = true;
        display.setCurrent(this);
        new Thread(this).start();
    }

    public void run() {
        BubbleGame.setScreenSize(getWidth(), getHeight());
        // Loading runs on this thread, and setProgress paints between its steps.
        load();
        while (running) {
            long start = System.currentTimeMillis();
            // isShown, not hideNotify and showNotify: the phone sends those two in either order
            // when Init.startApp shows the canvas that was already current.
            if (paused || !isShown() || BubbleGame.isPaused()) {
                // The tune is stopped once, when the pause begins, not on every idle frame.
                if (!stopped) {
                    stopped = true;
                    stopSound();
                }
            } else {
                // A covered canvas may have lost its picture, so the first frame back is drawn
                // whole and a game in play resumes.
                if (stopped) {
                    stopped = false;
                    fullRepaint = true;
                    if (screen == PLAY) BubbleGame.resumeGame();
                }
                step();
            }
            // A step of 30 ms leaves 20 ms of sleep; a step of 70 ms still sleeps 1 ms, so the
            // thread always yields.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try { Thread.sleep(wait > 0 ? wait : 1); } catch (InterruptedException ignored) { }
        }
    }

    /**
     * Loads what the game needs while the bar fills under the title images, then shows the main
     * menu. The first start seeds the empty high score table.
     */
    private static void load() {
        setProgress(0);
        texts = new Texts();
        textBox = new TextBox();
        setProgress(15);
        highScores = new HighScores();
        if (highScores.count == 0) BubbleGame.initHighScores();
        setProgress(30);
        sound = new Sound();
        loadSettings();
        setProgress(50);
        BubbleGame.loadLevelAssets();
        setProgress(100);
        showMenu();
    }

    /**
     * One frame: the waiting key presses, a game step while playing, then the paint.
     */
    private static void step() {
        // Every press queued since the last frame is handled, oldest first, before the tick.
        // Vector's methods are synchronized, so keyPressed can add on the event thread while this
        // removes.
        while (!keys.isEmpty()) {
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            press(key);
        }
        if (screen == PLAY) BubbleGame.tick();
        // serviceRepaints makes paint run before step returns, so each frame is drawn within its
        // own time.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private static void press(int key) {
        if (screen == MENU) {
            if (Input.isUp(key)) {
                // Adding the length before subtracting keeps the operand non-negative, since
                // Java's % keeps a negative sign: from 0, (0 + 4 - 1) % 4 = 3, the exit entry.
                menuChoice = (menuChoice + MENU_TEXTS.length - 1) % MENU_TEXTS.length;
            } else if (Input.isDown(key)) {
                menuChoice = (menuChoice + 1) % MENU_TEXTS.length;
            } else if (Input.isFire(key)) {
                switch (menuChoice) {
                    case 0:
                        startGame(1);
                        break;
                    case 1:
                        startGame(0);
                        break;
                    case 2:
                        screen = SCORES;
                        fullRepaint = true;
                        break;
                    default:
                        // The loop ends after this frame. The MIDlet given to the constructor must
                        // be an Init, or the cast throws.
                        running = false;
                        ((Init) midlet).destroyApp(true);
                        break;
                }
            }
        } else if (screen == PLAY) {
            // The soft key is tested by its raw code before any game action, so it always leaves
            // the game.
            if (key == SOFT_KEY) {
                BubbleGame.noAction();
                showMenu();
            } else {
                BubbleGame.handleKey(BubbleGame.identity(key));
            }
        } else if (screen == SCORES) {
            // Any key leaves the high score table.
            showMenu();
        }
    }

    private static void startGame(int mode) {
        screen = PLAY;
        fullRepaint = true;
        BubbleGame.startLevel(mode);
    }

    private static void showMenu() {
        screen = MENU;
        fullRepaint = true;
    }

    /**
     * Runs on the event thread. The held bit is set at once, so BubbleGame.tick sees the key held
     * even before step handles the queued press.
     */
    protected void keyPressed(int keyCode) {
        Input.keyState |= Input.bit(keyCode);
        keys.addElement(new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Releases only clear the held bit; nothing is queued.
        Input.keyState &= ~Input.bit(keyCode);
    }

    protected void paint(Graphics graphics) {
        // The flag is read and cleared together, so a screen change made after this point is drawn
        // whole on the next paint.
        boolean full = fullRepaint;
        fullRepaint = false;
        int width = getWidth();
        int height = getHeight();
        // In play BubbleGame draws every screen whole by itself.
        if (full && screen != PLAY) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        if (screen == LOADING) {
            BubbleGame.paintLoading(graphics, full, height - 40);
            graphics.setColor(0xffffff);
            // The bar spans the middle three quarters: on a 240 px screen it starts at 30 and is
            // 180 wide, and 50 percent fills 240 * 3 / 4 * 50 / 100 = 90 px, multiplying before
            // dividing.
            graphics.drawRect(width / 8, height - 30, width * 3 / 4, 10);
            graphics.fillRect(width / 8, height - 30, width * 3 / 4 * progress / 100, 10);
        } else if (screen == MENU) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            int lineHeight = font.getHeight() + 8;
            // Room for the four entries plus one more line: with a font 22 px high, lineHeight is
            // 30 and top is height - 150.
            int top = height - lineHeight * (MENU_TEXTS.length + 1);
            BubbleGame.paintLoading(graphics, full, top);
            graphics.setColor(0);
            // The title pictures stay above top, while the strip below is cleared every frame so a
            // changed highlight leaves no trace.
            graphics.fillRect(0, top, width, height - top);
            graphics.setFont(font);
            for (int i = 0; i < MENU_TEXTS.length; i++) {
                graphics.setColor(i == menuChoice ? 0xffff00 : 0xffffff);
                graphics.drawString(Texts.get(MENU_TEXTS[i]), width / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screen == PLAY) {
            // The soft key's label is drawn only when BubbleGame.paint returns true.
            if (BubbleGame.paint(graphics, full)) paintSoftKey(graphics, width, height);
        } else if (full) {
            paintScores(graphics, width);
        }
    }

    /**
     * The soft key's label in the bottom right corner, on a clean piece of the board.
     */
    private static void paintSoftKey(Graphics graphics, int width, int height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String label = Texts.get("menu");
        // Two pixels of margin on each side, matching the drawString anchored 2 px in from the
        // right edge.
        int labelWidth = font.stringWidth(label) + 4;
        BubbleGame.paintRegion(graphics, width - labelWidth, height - font.getHeight(), labelWidth, font.getHeight());
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        graphics.drawString(label, width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void paintScores(Graphics graphics, int width) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setColor(0xffff00);
        graphics.setFont(font);
        graphics.drawString(Texts.get("hstitle"), width / 2, 20, Graphics.TOP | Graphics.HCENTER);
        // Rows start below the title and are spaced by the bold font's height plus 8, even though
        // they are drawn in the plain font.
        int y = 40 + font.getHeight();
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        for (int i = 0; i < highScores.count; i++) {
            // Rank right-aligned at a sixth of the width, the name 10 px to its right, the score
            // right-aligned at five sixths.
            graphics.drawString(new StringBuffer().append(i + 1).append('.').toString(), width / 6, y, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(highScores.names[i], width / 6 + 10, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(highScores.scores[i]), width * 5 / 6, y, Graphics.TOP | Graphics.RIGHT);
            y += font.getHeight() + 8;
        }
    }

    /**
     * Shows the loading progress at once.
     */
    public static void setProgress(int percent) {
        progress = percent;
        // repaint only asks for a paint; serviceRepaints draws it now, or the bar would not move
        // until load had finished.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void setMenuMode(int mode) {
        // A change of mode repaints the whole screen; setting the same mode again does not.
        if (mode != menuMode) fullRepaint = true;
        menuMode = mode;
    }

    /**
     * Plays one tune at a time, from its start: loops 0 is endless, 1 plays it once. A phone that
     * cannot play it goes on silently.
     */
    public static void playSound(int id, int loops) {
        // Stopping first keeps a single tune playing.
        stopSound();
        try {
            Player player = sound.player(id);
            // For a Player, a loop count of -1 repeats without end and 0 is not accepted, which is
            // why loops 0 is turned into -1.
            player.setLoopCount(loops == 0 ? -1 : loops);
            // A stopped player starts again from where it stopped unless it is rewound.
            player.setMediaTime(0);
            player.start();
            // Set only after start succeeded. A null player throws, which is caught and leaves
            // playing at -1.
            playing = id;
        } catch (Exception ignored) {
        }
    }

    public static void stopSound() {
        if (playing < 0) return;
        try {
            sound.player(playing).stop();
        } catch (Exception ignored) {
        }
        playing = -1;
    }

    /**
     * Fills the clip area with copies of the image laid from (x, y), spanX image widths and spanY
     * image heights apart.
     */
    public static void drawTiled(Graphics graphics, Image image, int x, int y, int spanX, int spanY) {
        int stepX = image.getWidth() * spanX;
        int stepY = image.getHeight() * spanY;
        int right = graphics.getClipX() + graphics.getClipWidth();
        int bottom = graphics.getClipY() + graphics.getClipHeight();
        // The first tile sits on the grid at or before the clip's edge: with x 0, a 16 px image
        // and spanX 2 the step is 32, and a clip starting at 70 begins at 70 / 32 * 32 = 64, so
        // tiles left of the clip are skipped.
        for (int tileY = y + (graphics.getClipY() - y) / stepY * stepY; tileY < bottom; tileY += stepY) {
            for (int tileX = x + (graphics.getClipX() - x) / stepX * stepX; tileX < right; tileX += stepX) {
                graphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The game ended with this score. A score that gets a place in the table asks the player's
     * name first; then the table shows, or the main menu when showTable is false.
     */
    public static void gameOver(boolean showTable, int score) {
        // The screen is chosen before the name box takes the display, so the canvas shows the
        // table or the menu when it comes back.
        screen = showTable ? SCORES : MENU;
        fullRepaint = true;
        if (highScores.enters(score)) {
            newScore = score;
            // At most 10 characters, typed in a system text box that replaces the canvas.
            nameBox = new javax.microedition.lcdui.TextBox(Texts.get("hsname"), "", 10, TextField.ANY);
            nameBox.addCommand(new Command(Texts.get("ok"), Command.OK, 1));
            nameBox.setCommandListener(canvas);
            display.setCurrent(nameBox);
        }
    }

    /**
     * The name is given: the score goes into the table, which is saved.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The box has only its OK command, so any command here means the name is given. While the
        // box showed, isShown was false, so run held the game; the resume branch repaints the
        // canvas whole when it is current again.
        highScores.add(nameBox.getString(), newScore);
        highScores.save();
        nameBox = null;
        display.setCurrent(this);
    }

    public static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BubbleGame.saveState(new DataOutputStream(bytes));
        writeRecord(SETTINGS + BubbleGame.getTag(), bytes.toByteArray());
    }

    static void loadSettings() {
        byte[] data = readRecord(SETTINGS + BubbleGame.getTag());
        // Without a record, BubbleGame keeps the state it has.
        if (data != null) BubbleGame.loadState(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * The first record of the store, or null when there is none.
     */
    static byte[] readRecord(String name) {
        try {
            // Opening with false throws when the store does not exist, which ends in null. Record
            // ids start at 1, so record 1 is the first record added.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                // The store is closed even when getRecord throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the store's first record.
     */
    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1 and later writes replace it, so the store only ever
            // holds one record. Any failure leaves the store as it was, without a report.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
