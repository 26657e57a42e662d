/*
 * Drives the running MIDlet through the phone helper and checks which tunes play, by the players'
 * state and loop counts. It covers leaving a game, clearing a round, and pausing and resuming the
 * MIDlet. The pause test also paints over the emulator's screen image and reads one pixel, to
 * prove that the game redraws everything on resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The music, pause and resume, and leaving a game.
 */
public class MusicTest extends PhoneTest {

    /**
     * The loop count the tune was started with; -1 is endless. The phone keeps it to itself.
     */
    private static int loops(String tune) throws Exception {
        // The field name belongs to the emulator's player class, so a change there makes this
        // throw NoSuchFieldException.
        Player player = GameCanvas.sound.player(Phone.number(tune));
        Field field = player.getClass().getDeclaredField("iLoopCount");
        field.setAccessible(true);
        return field.getInt(player);
    }

    /**
     * The screen at a place of plain board, left of the bubbles.
     */
    private static int pixel(MutableImage screen) {
        int[] pixel = new int[1];
        // One pixel at x 20, y 300, read as ARGB into the one-element array.
        screen.getRGB(pixel, 0, 1, 20, 300, 1, 1);
        return pixel[0];
    }

    /**
     * The soft key leaves the game for the main menu, and the music stops.
     */
    @Test
    public void boardStartPlaysTheThemeLoopingAndLeavingTheGameStopsIt() throws Exception {
        Phone.choose(1);
        Phone.waitFor("the theme", () -> Phone.playing("themeSoundId"));
        assertEquals(-1, loops("themeSoundId"));
        Phone.press(Phone.SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.screen == GameCanvas.MENU);
        // Leaving through the soft key must stop the theme, not only the board.
        assertFalse(Phone.playing("themeSoundId"));
    }

    @Test
    public void clearedRoundPlaysTheJingleOnceThenTheNextRoundTheTheme() throws Exception {
        Phone.startRounds();
        Phone.waitFor("the theme", () -> Phone.playing("themeSoundId"));
        Phone.type("23669");
        Phone.waitFor("the jingle", () -> Phone.playing("levelDoneSoundId"));
        // The jingle plays exactly once, unlike the theme's endless -1.
        assertEquals(1, loops("levelDoneSoundId"));
        assertFalse(Phone.playing("themeSoundId"));
        // The count-up is over when bonusBlock reaches 0, and fire is pressed only then.
        Phone.waitFor("the count-up", () -> Phone.number("bonusBlock") == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("round 2's intro", () -> Phone.number("roundIntro") == 1);
        assertFalse(Phone.playing("levelDoneSoundId"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the theme again", () -> Phone.playing("themeSoundId"));
    }

    /**
     * While the phone has the MIDlet paused the game stands still and the music stops; when it
     * starts it again the whole screen is drawn again, even what something else drew over it,
     * and the music plays. The round intro, silent, stays silent after a pause.
     */
    @Test
    public void pauseStandsStillAndResumeBringsBackTheScreenAndTheMusic() throws Exception {
        Phone.roundIntro();
        Phone.change(() -> Phone.set("tick", new Integer(-1000)));
        MIDletBridge.getMIDletAccess().pauseApp();
        // stopped is a private static flag of GameCanvas, read by reflection. The round intro must
        // stay silent across this pause and resume.
        Phone.waitFor("the game to stand still", () -> (Boolean) Phone.field(GameCanvas.class, "stopped", null));
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the game to go on", () -> !(Boolean) Phone.field(GameCanvas.class, "stopped", null));
        assertFalse(Phone.playing("themeSoundId"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board", () -> Phone.number("roundIntro") == 0);
        Phone.waitFor("the theme", () -> Phone.playing("themeSoundId"));
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the music to stop", () -> !Phone.playing("themeSoundId"));
        // The frame counter must not move during 300 ms of pause, and after resume it must have
        // moved past this value.
        int frame = Phone.number("tick");
        Phone.sleep(300);
        assertEquals(frame, Phone.number("tick"));

        // The emulator's own screen image. Filling it magenta stands for another screen drawn over
        // the game, so the board pixel can come back only through a full repaint.
        MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int board = pixel(screen);
        Graphics graphics = screen.getGraphics();
        graphics.setColor(0xff00ff);
        graphics.fillRect(0, 0, 360, 640);
        assertTrue(pixel(screen) != board);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the music", () -> Phone.playing("themeSoundId"));
        Phone.waitFor("the screen", () -> pixel(screen) == board);
        assertTrue(Phone.number("tick") > frame);
    }
}
