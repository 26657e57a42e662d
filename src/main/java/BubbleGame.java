/*
 * Runs a bubble-shooting game on a grid of up to 12 rows that alternate between 8 cells and 7
 * half-offset cells, keeping all state in static fields. The host canvas calls loadLevelAssets
 * once, startLevel to begin a game, then alternates paint and tick; handleKey takes key presses
 * and resumeGame restores the screen after a menu. tick moves the shot, pops, falls, ceiling drops
 * and character animations, and records what must be repainted in each sprite's dirty bits and in
 * the aim-arrow redraw rectangle. paint erases old rectangles (dirty bit 2), draws marked sprites
 * (bit 1) in layer order, then sets framePainted so the next tick may run. gridIndex maps each
 * cell to a slot in the bubbles pool, two rows per 15 cells.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleGame {
    /**
     * High-score table taken from GameCanvas; initHighScores fills it with seeded entries and
     * saves it.
     */
    private static HighScores records;
    private static Texts texts;
    private static TextBox dialogBox;
    /**
     * One generator serves bubble colours, idle animations, blinks, creature launch angles and
     * seeded scores.
     */
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int gridRows = 70;
    /**
     * Top-left corner of the background image, centred on the screen by setupLevel; every board
     * coordinate below is an offset from boardX and boardY.
     */
    private static short boardX;
    private static short boardY;
    /**
     * Limits the shot reflects off; setupLevel sets them equal to gridLeft and gridRight, so the
     * shot bounces at the grid's own edges.
     */
    private static short wallLeft;
    private static short wallRight;
    /**
     * gridLeft is the x of column 0 in an 8-cell row, and the grid is 224 px wide. Row r is drawn
     * at y = gridTop + 24 * r - 4, and gridTop grows by 24 each time the ceiling drops in level
     * mode.
     */
    private static short gridLeft;
    private static short gridRight;
    private static short gridTop;
    private static Image background;
    private static Image creditsImage;
    /**
     * bgIndex picks the "/bw" and "/wall" images; -1 until the first setupLevel, so that call
     * always loads them.
     */
    private static int bgIndex;
    private static int bgCount;
    private static Image menuTop;
    private static Image menuBottom;
    private static Image ballSprites;
    private static Image explosionSprites;
    private static Image creatureSprites;
    private static Image bubSprites;
    private static Image bobSprites;
    /**
     * When true, the next paint redraws the whole screen instead of only dirty rectangles.
     */
    private static boolean needsRedraw;
    /**
     * Paired tables loaded from data files: entry i of gradientX and gradientY gives the x and y
     * components of aim direction i. The aim, the shot path, the arrow head and the flying
     * creatures all index them.
     */
    private static byte[] gradientX;
    private static byte[] gradientY;
    /**
     * 1 when the aim points toward larger x, 0 toward smaller x; slopeIndex is the position within
     * that side, and 0 is the middle aim shared by both.
     */
    private static int facing;
    private static short slopeIndex;
    /**
     * Bounding box of the aim arrow from the last computeTrajectory. intersectsClip and
     * intersectsOld test sprites against it, and updateDirty clips redraw areas to it.
     */
    private static short dirtyX;
    private static short dirtyY;
    private static short dirtyW;
    private static short dirtyH;
    /**
     * Box of the previous arrow, copied before the arrow moves; paint fills it with background
     * when redrawFlags bit 2 is set.
     */
    private static short savedX;
    private static short savedY;
    private static short savedW;
    private static short savedH;
    /**
     * End points of the arrow lines: B is the tip, C the tail behind the shooter, D and E the two
     * head strokes from B.
     */
    private static short ptBx;
    private static short ptBy;
    private static short ptCx;
    private static short ptCy;
    private static short ptDx;
    private static short ptDy;
    private static short ptEx;
    private static short ptEy;
    /**
     * Part of the arrow box into which the arrow lines are redrawn next paint, grown by
     * updateDirty when sprites paint over the arrow.
     */
    private static short redrawX;
    private static short redrawY;
    private static short redrawW;
    private static short redrawH;
    /**
     * Pivot of the aim arrow; the loaded shot sits centred on it (top-left at shooterX - 14,
     * shooterY - 14).
     */
    private static short shooterX;
    private static short shooterY;
    /**
     * Bit 1 draws the arrow lines clipped to the redraw rectangle; bit 2 erases the saved old
     * arrow box.
     */
    private static byte redrawFlags;
    /**
     * Which aim key was held on the previous tick: 1 for key-state bit 8, 2 for bit 4, 0 for
     * neither. slopeSteps counts repeats so a held key speeds up.
     */
    private static byte slopeDir;
    private static byte slopeSteps;
    /**
     * Sprite pool. Slot 0 starts as the loaded shot and slot 1 as the next bubble. The rest serve
     * grid bubbles and their pop, fall and creature animations. State 2 marks a free slot, and
     * free slots are found later by scanning for it. Random rows can fill rows 0-10 (83 cells)
     * before a new row of up to 8 comes in, beside the shot, the next bubble and the bubbles
     * still falling or flying off, so the pool is larger than the 90 cells.
     */
    private static Sprite[] bubbles = new Sprite[100];
    /**
     * Pool slot of the bubble in each cell, or -1. Cells run row by row; with rowParity 1, cells
     * 0-7 are row 0, 8-14 row 1, 15-22 row 2, and so on, so 90 cells cover rows 0-11.
     */
    private static short[] gridIndex = new short[90];
    /**
     * Scratch marks for markCluster, floodGroup and floodMark; each caller clears the cells in use
     * before a fill.
     */
    private static byte[] gridMark = new byte[90];
    /**
     * Cells overlapped by a sprite, written by collectGridIndices from index 0 up; its return
     * value is the last index used.
     */
    private static short[] clusterIndex;
    /**
     * 1 when even rows hold 8 full-width cells and odd rows 7 half-offset cells, 0 for the
     * opposite. Each random row pushed in at the top flips it, since the new row has the other
     * width.
     */
    private static int rowParity;
    /**
     * Highest usable row index: 11 at the start, lowered by each ceiling drop in level mode. A
     * bubble reaching row maxRow ends the game.
     */
    private static short maxRow;
    /**
     * Lowest row holding a standing bubble, or -1 when none remain.
     */
    private static short lowestRow;
    /**
     * Pool sprite loaded in the shooter or in flight; after a shot lands it is replaced by
     * bobBubble.
     */
    private static Sprite activeBubble;
    /**
     * 1 from the launch frame of the firing animation until placeBubble fixes the shot in a cell.
     */
    private static int shooting;
    /**
     * Aim index and x direction frozen at launch; bounceDir flips at each wall hit, while
     * slopeIndex may keep changing for the next shot.
     */
    private static short launchSlope;
    private static int bounceDir;
    /**
     * The next bubble, held beside the shooter until it becomes the shot; a fresh one is taken
     * from a free pool slot after each landing.
     */
    private static Sprite bobBubble;
    /**
     * Two waypoints, relative to the board, for the next bubble while bubBubble carries it to the
     * shooter; index is bubBubble's frame minus 9.
     */
    private static short[] bobBubbleX = { 68, 100 };
    private static short[] bobBubbleY = { 364, 355 };
    /**
     * 1 while the next bubble slides in from the left 2 px per tick; its clip rectangle then
     * reveals only the part right of boardX + 62.
     */
    private static int bobMoving;
    /**
     * markedCount counts bubbles waiting (state bit 0x40) to start falling; fallingCount counts
     * pool sprites in a pop or fall animation not yet freed. tick's animation loop stops after
     * visiting that many.
     */
    private static short markedCount;
    private static short fallingCount;
    /**
     * Up to six blinking sprites, listed by pool slot with -1 for a free entry; blinkCount is the
     * number of used entries.
     */
    private static short blinkCount;
    private static short[] blinkSlots = new short[6];
    /**
     * Pool sprites that may blink: grid bubbles plus the shot and the next bubble, which is why
     * setupLevel starts it at bubbleCount + 2.
     */
    private static short activeCount;
    /**
     * Four-frame animation drawn over a bubble that stuck without making a match; index holds that
     * bubble's cell, overlayActive is 1 while it plays.
     */
    private static Sprite stuckOverlay;
    private static int overlayActive;
    /**
     * Set by floodGroup when the group it filled touches row 0.
     */
    private static int reachedTop;
    /**
     * Number of same-colour bubbles floodMark found around the landed shot.
     */
    private static short matchCount;
    /**
     * Set when dropTimer runs out; tick performs the drop only once markedCount is 0, so no bubble
     * is still waiting to fall from its cell.
     */
    private static int dropping;
    /**
     * Shots left before the ceiling drops or a new row comes in. At 2 the grid shakes every other
     * tick, at 1 every tick.
     */
    private static short dropTimer;
    /**
     * Current shake offset of all grid sprites, between -1 and 1. Positions placed from cells add
     * it and collision tests subtract it, so the shake never changes which cell is hit.
     */
    private static short shiftX;
    private static short shiftCycle;
    private static int shiftDir;
    /**
     * colorMask has one bit per colour (8 colours). It is scratch: setupLevel first collects the
     * colours placed, then markCluster collects the colours the shot can reach; colorCount is the
     * number of bits set.
     */
    private static short colorCount;
    private static byte colorMask;
    /**
     * Standing grid bubbles not yet marked to fall; in level mode the round is cleared when it
     * reaches 0.
     */
    private static short bubbleCount;
    /**
     * 1 plays the numbered rounds from levelData with a lowering ceiling; any other value plays
     * random boards that gain a row at the top at each drop.
     */
    private static int levelMode;
    /**
     * Character and decoration sprites outside the pool: bubBubble loads and fires, effectBubble
     * shows beside the shooter, bobPlayer reacts to aiming, and bubbleStar steps around
     * starOffsetX/Y as the aim turns.
     */
    private static Sprite bubBubble;
    private static Sprite effectBubble;
    private static Sprite bobPlayer;
    private static Sprite bubbleStar;
    private static short[] starOffsetX = { 231, 234, 228, 221, 218, 223 };
    private static short[] starOffsetY = { 356, 366, 372, 370, 363, 355 };
    /**
     * Wall strips shown above the grid as the ceiling lowers in level mode. State 4 is shown and 2
     * is unused; shown pieces are always a prefix of the array, so loops stop at the first piece
     * with state 2.
     */
    private static Sprite[] ceilingPieces = new Sprite[11];
    private static Image wallImage;
    /**
     * Bit 1 draws the score digits; bit 2 first erases the digit area with background.
     */
    private static int score;
    private static byte scoreRedrawFlags;
    private static Image numbersImage;
    private static Image pickNumbers;
    /**
     * Colour list handed to Resources.loadRecolored to build the highlighted digit strip used for
     * the picker's cursor.
     */
    private static final short[] numberPalette = { 255, 255, 255, 15, 118, 184, 181, 181, 181, 0, 87, 187, 225, 225, 225, 58, 112, 216, 0, 17, 53, 255, 255, 255, };
    private static int gameOver;
    private static int roundCleared;
    private static int creditsMode;
    private static byte creditsPhase;
    private static int creditsScroll;
    private static int fontHeight;
    /**
     * While 1, handleKey ignores the fire key: during the bonus tally and the first 70 paints of
     * the credits.
     */
    private static int bonusBlock;
    /**
     * Zero-based round number; screens show round + 1.
     */
    private static short round;
    /**
     * 61 bytes per round: byte 0 is the set of colours allowed for random cells, bytes 1-60 are
     * cells 0-59 of the grid (rows 0-7), -1 for empty and 8 for a random colour.
     */
    private static byte[] levelData;
    /**
     * Highest round reached and round last started; saveState and loadState persist both, and the
     * round picker offers rounds 1 to bestRound + 1.
     */
    private static short bestRound = 0;
    private static short lastRound = 0;
    /**
     * Round-picker state: pickCursor is the highlighted round (1-based), pickMin to pickMax the
     * rounds in view, pickVisible how many fit on screen.
     */
    private static int numberPickMode;
    private static byte pickRedrawFlags;
    private static short pickMin;
    private static short pickMax;
    private static short pickCursor;
    private static short pickVisible;
    /**
     * 1 while the "round N" screen is shown; tick ends it after 40 paints, a key ends it at once.
     */
    private static int roundIntro;
    /**
     * Counts paints of a level-mode round before it is cleared (capped at 910) and sets the bonus;
     * after a clear it is reset and paces the bonus display, and it also times the intro and
     * credits.
     */
    private static int tick;
    /**
     * Bonus after clearing a round: bonusTier is tick / 14, bonusPoints the points still to add,
     * bonusRoll 1 when there are points to tally.
     */
    private static short bonusTier;
    private static int bonusPoints;
    private static int bonusRoll;
    /**
     * Redraw flags for the tier label, the points and the no-bonus icon: bit 1 draws, bit 2 erases
     * with background.
     */
    private static byte tierFlags;
    private static byte pointsFlags;
    private static byte iconFlags;
    /**
     * paint sets it and tick clears it, so at most one game step runs per painted frame.
     */
    private static int framePainted;
    private static int themeSoundId;
    private static int levelDoneSoundId;
    private static int gameOverSoundId;
    private static int creditsSoundId;
    /**
     * Names for the seeded high-score table.
     */
    private static final String[] playerNames = { "Ada", "Tim", "Lou", "Ivy", "Ron", "Eve", "Gil", "Kay", "Ned", "Zed" };
    /**
     * Key sequences that checkCheatCode compares with the most recent keys; entry 0 clears the
     * current round, entry 1 unlocks all rounds in the picker.
     */
    private static final byte[][] cheatCodes = {
            { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM9 },
            { Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM7,
                    Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM7 }
    };
    /**
     * The last 11 key codes, oldest first; checkCheatCode shifts it left and appends each new key.
     */
    private static byte[] cheatBuffer = new byte[11];
    /**
     * Set when a cheat clears a round; endGame then reports a score of 0.
     */
    private static int cheatUsed;

    /**
     * Called after dropping or before loading images so the heap can be collected before the next
     * allocation; the 50 ms sleep gives the collector time to run.
     */
    private static void pauseAndCollect() {
        System.gc();
        try { Thread.sleep(50L); } catch (Exception ignored) { }
    }

    /**
     * setupLevel centres the board with these values, so they must be set before any level starts.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Seeds the table with one entry per name and saves it.
     */
    public static void initHighScores() {
        records = GameCanvas.highScores;
        for (int i = 0; i < playerNames.length; i++) {
            // The remainder lies in -7499..7499; abs then dividing and multiplying by 100 rounds
            // it down to 0..7400 in steps of 100, so 4321 becomes 4300.
            records.add(playerNames[i], Math.abs(random.nextInt() % 7500) / 100 * 100);
        }
        records.save();
    }

    /**
     * Loads the level data, gradient tables, sprite sheets and sounds, builds the sprite pool, and
     * reports progress from 70 to 90 percent. It must run before startLevel, which reuses these
     * sprites and only reloads the sheets the credits freed.
     */
    public static void loadLevelAssets() {
        records = GameCanvas.highScores;
        texts = GameCanvas.texts;
        dialogBox = GameCanvas.textBox;
        GameCanvas.setProgress(70);
        levelData = Resources.loadBytes("/levels.dat");
        gradientX = Resources.loadBytes("/gradientsX.dat");
        gradientY = Resources.loadBytes("/gradientsY.dat");
        // Sized for the largest pool sprite, the 70 x 66 explosion: 70 / 28 + 1 = 3 columns plus 1
        // for the remainder 14 gives 4, and 66 / 24 + 1 = 3 rows plus 1 for the remainder 18 gives
        // 4, so clusterIndex has 16 entries.
        int maxWidth = Math.max(Math.max(28, 70), 30);
        int maxHeight = Math.max(Math.max(28, 66), 30);
        int cols = maxWidth / 28 + 1;
        if (maxWidth % 28 != 0) cols++;
        int rows = maxHeight / 24 + 1;
        if (maxHeight % 24 != 0) rows++;
        clusterIndex = new short[cols * rows];
        // Pool sprites reuse their frame storage for balls (4 frames), explosions (3) and
        // creatures (4), so each gets the largest count, 4.
        byte frameCount = (byte) Math.max(Math.max(4, 3), 4);
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] = new Sprite(frameCount);
        }
        ballSprites = Resources.loadImage("/ballsas");
        GameCanvas.setProgress(75);
        stuckOverlay = new Sprite((byte) 4);
        // Four 28 x 28 frames at (140, 84) in the ball sheet; dirty 0 keeps it out of painting
        // until a bubble sticks without a match.
        stuckOverlay.setImage(ballSprites, 140, 84, (short) 28, (short) 28, (byte) 4);
        stuckOverlay.dirty = 0;
        explosionSprites = Resources.loadImage("/explosions");
        creatureSprites = Resources.loadImage("/creatures");
        GameCanvas.setProgress(80);
        for (int i = 0; i < ceilingPieces.length; i++) {
            ceilingPieces[i] = new Sprite((byte) 1);
        }
        bubSprites = Resources.loadImage("/bub");
        bubBubble = new Sprite((byte) 15);
        bubBubble.setImage(bubSprites, 0, 0, (short) 64, (short) 60, (byte) 15);
        effectBubble = new Sprite((byte) 2);
        effectBubble.setImage(bubSprites, 192, 120, (short) 34, (short) 26, (byte) 2);
        bobSprites = Resources.loadImage("/bob");
        bobPlayer = new Sprite((byte) 16);
        bobPlayer.setImage(bobSprites, 0, 0, (short) 72, (short) 64, (byte) 16);
        bubbleStar = new Sprite((byte) 1);
        bubbleStar.setImage(bubSprites, 260, 120, (short) 10, (short) 10, (byte) 1);
        GameCanvas.setProgress(85);
        numbersImage = Resources.loadImage("/numbers.png");
        // Counts the "/bw" background images; setupLevel picks one per round or at random with
        // this count.
        bgCount = Resources.countImages("/bw", 0, "");
        // No background can match -1, so the first setupLevel always loads its images.
        bgIndex = -1;
        GameCanvas.setProgress(90);
        themeSoundId = GameCanvas.sound.load("/spbThemeSound.mid");
        levelDoneSoundId = GameCanvas.sound.load("/levelCompletedSound.mid");
        gameOverSoundId = GameCanvas.sound.load("/gameOverSound.mid");
        creditsSoundId = GameCanvas.sound.load("/creditsSound.mid");
        creditsMode = 0;
        // Height of the large system font, used to lay out the text screens.
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        pauseAndCollect();
    }

    /**
     * Resets score and round, frees the menu and credits images, reloads the character sheets if
     * the credits freed them, then either opens the round picker or starts play at once.
     */
    public static void startLevel(int mode) {
        cheatUsed = 0;
        levelMode = mode;
        round = 0;
        score = 0;
        menuTop = null;
        menuBottom = null;
        creditsImage = null;
        pauseAndCollect();
        if (bubSprites == null) {
            bubSprites = Resources.loadImage("/bub");
            bubBubble.setImage(bubSprites, 0, 0, (short) 64, (short) 60, (byte) 15);
            effectBubble.setImage(bubSprites, 192, 120, (short) 34, (short) 26, (byte) 2);
            bubbleStar.setImage(bubSprites, 260, 120, (short) 10, (short) 10, (byte) 1);
        }
        if (bobSprites == null) {
            bobSprites = Resources.loadImage("/bob");
            bobPlayer.setImage(bobSprites, 0, 0, (short) 72, (short) 64, (byte) 16);
        }
        bonusBlock = 0;
        creditsMode = 0;
        gameOver = 0;
        // The picker appears only in level mode once some round has been reached; otherwise play
        // starts from round 0.
        if (levelMode == 1 && bestRound > 0) {
            numberPickMode = 1;
            pickNumbers = Resources.loadRecolored("/numbers.png", numberPalette);
            // Each picker entry takes 39 px (a 26 px digit row and a 13 px gap) below the title
            // and above the arrows. With a 320 px screen and a 20 px font, (320 - 20 - 52) / 39 =
            // 6 rounds fit.
            pickVisible = (short) ((screenHeight - fontHeight - 52) / 39);
            // The cursor starts on the round last played (shown 1-based), with the round before it
            // as the first in view.
            pickCursor = (short) (lastRound + 1);
            pickMin = lastRound;
            if (pickMin <= 0) pickMin = 1;
            pickMax = (short) (pickMin + pickVisible - 1);
            // Keeps the window from running past bestRound + 1. With bestRound 10, lastRound 8 and
            // 6 visible: cursor 9, window 8-13 exceeds 11, so it becomes 10 - 6 + 2 = 6 to 11.
            if (pickMax > bestRound + 1) {
                pickMin = (short) (bestRound - pickVisible + 2);
                if (pickMin <= 0) pickMin = 1;
                pickMax = (short) (bestRound + 1);
            }
            GameCanvas.setMenuMode(1);
            return;
        }
        numberPickMode = 0;
        pickNumbers = null;
        setupLevel();
        GameCanvas.setMenuMode(0);
    }

    /**
     * Stops the sound; -1 is this game's no-op result for the caller.
     */
    public static int noAction() {
        GameCanvas.stopSound();
        return -1;
    }

    /**
     * Rebuilds the screen after a menu covered it: reloads the picker digits, or resumes the
     * credits music, or reloads the background and marks every shown sprite and text for
     * repainting, then restarts the matching sound.
     */
    public static void resumeGame() {
        menuTop = null;
        menuBottom = null;
        pauseAndCollect();
        if (numberPickMode == 1) {
            pickNumbers = Resources.loadRecolored("/numbers.png", numberPalette);
            GameCanvas.setMenuMode(1);
            return;
        }
        if (creditsMode == 1) {
            bubBubble.dirty = 1;
            bobPlayer.dirty = 1;
            GameCanvas.playSound(creditsSoundId, 0);
            return;
        }
        framePainted = 0;
        background = Resources.loadImage(new StringBuffer().append("/bw").append(bgIndex).toString());
        // Sets the redraw rectangle to the whole arrow box, so the arrow is redrawn in full.
        saveRedraw();
        redrawFlags = 1;
        scoreRedrawFlags = 1;
        bubBubble.resetClip();
        bubBubble.dirty = 1;
        effectBubble.resetClip();
        effectBubble.dirty = 1;
        bobPlayer.resetClip();
        bobPlayer.dirty = 1;
        bubbleStar.resetClip();
        bubbleStar.dirty = 1;
        // resetClip below would undo the sliding next bubble's partial reveal, so its clip is
        // saved here and put back after the loop.
        short clipX = 0;
        short clipW = 0;
        if (bobMoving == 1) {
            clipX = bobBubble.clipX;
            clipW = bobBubble.clipW;
        }
        for (int i = 0; i < bubbles.length; i++) {
            // States 2 and 1 are free slots. Explosions (32) and flying creatures (512) keep their
            // clip, which trims them at the board edges.
            if (bubbles[i].state != 2 && bubbles[i].state != 1) {
                if (bubbles[i].state != 512 && bubbles[i].state != 32) bubbles[i].resetClip();
                bubbles[i].dirty = 1;
            }
        }
        if (bobMoving == 1) {
            bobBubble.clipX = clipX;
            bobBubble.clipW = clipW;
        }
        // Shown ceiling pieces come first in the array, so the loop ends at the first unused
        // piece.
        if (levelMode == 1) {
            for (int i = 0; i < ceilingPieces.length && ceilingPieces[i].state == 4; i++) {
                ceilingPieces[i].resetClip();
                ceilingPieces[i].dirty = 1;
            }
        }
        // Puts back the bonus text that was visible at this point of the tally: the tier from tick
        // 0, the points from tick 9, both until tick 27; without a bonus the icon is on for ticks
        // 0-6 of each 10 up to 37.
        if (roundCleared == 1 && fallingCount <= 0) {
            if (bonusRoll == 1) {
                if (tick < 27) {
                    tierFlags = 1;
                    if (tick >= 9) pointsFlags = 1;
                }
            } else if (tick < 37 && tick % 10 < 7) {
                iconFlags = 1;
            }
        }
        // Clears held keys so a key pressed for the menu does not move the aim.
        Input.keyState = 0;
        if (gameOver == 1) {
            GameCanvas.playSound(gameOverSoundId, 0);
            return;
        }
        // The round intro stays silent; endIntro starts the theme when play starts.
        if (roundCleared == 0 && roundIntro == 0) GameCanvas.playSound(themeSoundId, 0);
    }

    /**
     * Places the bubbles of the current round or a random board, resets the pool, counters and
     * characters, picks the shot and next colours from those the shot can reach, and draws the
     * first aim arrow. rowParity is reset to 1, so every path here assumes even rows are full.
     */
    private static void setupLevel() {
        int previousBg = bgIndex;
        // Rounds share backgrounds in equal blocks: with 5 images, 30 / 5 = 6 rounds each, so
        // round 13 uses image 2. Random mode picks any image.
        if (levelMode == 1) bgIndex = round / (30 / bgCount);
        else bgIndex = Math.abs(random.nextInt() % bgCount);
        // Images are dropped only when the background changes; otherwise the loaded ones are kept.
        if (previousBg != bgIndex) {
            background = null;
            wallImage = null;
        }
        pauseAndCollect();
        if (background == null) background = Resources.loadImage(new StringBuffer().append("/bw").append(bgIndex).toString());
        if (wallImage == null) {
            wallImage = Resources.loadImage(new StringBuffer().append("/wall").append(bgIndex).toString());
            ceilingPieces[0].setImage(wallImage, 0, 0, (short) 224, (short) 24, (byte) 1);
            for (int i = 1; i < ceilingPieces.length; i++) {
                ceilingPieces[i].setImage(wallImage, 0, 24, (short) 224, (short) 24, (byte) 1);
            }
        }
        // Centres the background on the screen; the shooter, grid and character positions below
        // are fixed offsets from it.
        boardX = (short) ((screenWidth - background.getWidth()) / 2);
        boardY = (short) ((screenHeight - background.getHeight()) / 2);
        shooterX = (short) (boardX + 176);
        shooterY = (short) (boardY + 349);
        gridLeft = (short) (boardX + 64);
        gridRight = (short) (gridLeft + 224 - 1);
        wallLeft = gridLeft;
        wallRight = gridRight;
        // Row 0 is drawn at gridTop - 4, that is boardY + 52.
        gridTop = (short) (boardY + 52 + 4);
        for (int i = 0; i < blinkSlots.length; i++) {
            blinkSlots[i] = -1;
        }
        blinkCount = 0;
        // Every pool slot is freed (state 2) and stops painting before new bubbles are assigned.
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i].state = 2;
            bubbles[i].dirty = 0;
        }
        if (levelMode == 1) {
            for (int i = 0; i < ceilingPieces.length; i++) {
                ceilingPieces[i].state = 2;
                ceilingPieces[i].dirty = 0;
            }
        }
        for (int i = 0; i < gridIndex.length; i++) {
            gridIndex[i] = -1;
        }
        rowParity = 1;
        colorMask = 0;
        if (levelMode == 1) {
            GameCanvas.stopSound();
            if (round > bestRound) bestRound = round;
            lastRound = round;
            // Saves bestRound and lastRound at the start of every numbered round, so the picker
            // remembers progress even if the round is not finished.
            GameCanvas.saveSettings();
            roundIntro = 1;
            tick = 0;
            // Byte 0 of the round's record holds its colour set; bytes 1-60 hold the cells.
            int levelStart = round * 61;
            bubbleCount = 0;
            for (int cell = 1; cell < 61; cell++) {
                if (levelData[levelStart + cell] != -1) {
                    bubbleCount++;
                    // Data byte k fills grid cell k - 1 with pool slot k + 1, leaving slots 0 and
                    // 1 for the shot and the next bubble.
                    Sprite bubble = bubbles[cell + 1];
                    gridIndex[cell - 1] = (short) (cell + 1);
                    bubble.state = 4;
                    // Value 8 asks for a random colour; the loop retries until it picks one whose
                    // bit is set in byte 0.
                    if (levelData[levelStart + cell] == 8) {
                        // random color among those allowed by the level's color mask
                        do {
                            bubble.color = (byte) (Math.abs(random.nextInt()) % 8);
                        } while ((1 << bubble.color & levelData[levelStart]) == 0);
                    } else {
                        bubble.color = levelData[levelStart + cell];
                    }
                    // Records the colours placed; colorCount below counts them for the drop timer.
                    colorMask |= 1 << bubble.color;
                    short srcX = 0;
                    short srcY = 0;
                    if (bubble.color != 0) {
                        // Each colour has a 112 px strip of four 28 px frames, wrapping onto the
                        // next 28 px line of the sheet. If the sheet were 224 px wide, colour 3
                        // would start at x 336 % 224 = 112, y 336 / 224 * 28 = 28.
                        srcX = (short) (112 * bubble.color % ballSprites.getWidth());
                        srcY = (short) (112 * bubble.color / ballSprites.getWidth() * 28);
                    }
                    bubble.setImage(ballSprites, srcX, srcY, (short) 28, (short) 28, (byte) 4);
                    // Splits the cell into row and column: 15 cells make a full row of 8 and a
                    // short row of 7. Grid cell 9 gives col 9, which is at least 8, so row 1, col
                    // 1 in a short row, drawn at gridLeft + 14 + 28 = gridLeft + 42, y gridTop +
                    // 20.
                    short row = (short) ((cell - 1) / 15 * 2);
                    short col = (short) ((cell - 1) % 15);
                    int fullRow = 1;
                    if (rowParity == 1) {
                        if (col >= 8) {
                            row++;
                            col -= 8;
                            fullRow = 0;
                        }
                    } else if (col >= 7) {
                        row++;
                        col -= 7;
                    } else {
                        fullRow = 0;
                    }
                    // Full rows start at gridLeft, short rows 14 px (half a cell) to the right.
                    if (fullRow == 1) bubble.setPosition((short) (gridLeft + col * 28), (short) (gridTop + row * 24 - 4));
                    else bubble.setPosition((short) (gridLeft + 14 + col * 28), (short) (gridTop + row * 24 - 4));
                    bubble.dirty = 1;
                }
            }
        } else {
            GameCanvas.playSound(themeSoundId, 0);
            roundIntro = 0;
            // Random boards fill cells 0-37: two row pairs (30 cells) plus the full row 4 (8
            // cells), five rows in all.
            bubbleCount = 38;
            for (int cell = 0; cell < 38; cell++) {
                Sprite bubble = bubbles[cell + 2];
                gridIndex[cell] = (short) (cell + 2);
                bubble.state = 4;
                bubble.color = (byte) (Math.abs(random.nextInt()) % 8);
                colorMask |= 1 << bubble.color;
                short srcX = 0;
                short srcY = 0;
                if (bubble.color != 0) {
                    srcX = (short) (112 * bubble.color % ballSprites.getWidth());
                    srcY = (short) (112 * bubble.color / ballSprites.getWidth() * 28);
                }
                bubble.setImage(ballSprites, srcX, srcY, (short) 28, (short) 28, (byte) 4);
                short row = (short) (cell / 15 * 2);
                short col = (short) (cell % 15);
                int fullRow = 1;
                if (rowParity == 1) {
                    if (col >= 8) {
                        row++;
                        col -= 8;
                        fullRow = 0;
                    }
                } else if (col >= 7) {
                    row++;
                    col -= 7;
                } else {
                    fullRow = 0;
                }
                if (fullRow == 1) bubble.setPosition((short) (gridLeft + col * 28), (short) (gridTop + row * 24 - 4));
                else bubble.setPosition((short) (gridLeft + 14 + col * 28), (short) (gridTop + row * 24 - 4));
                bubble.dirty = 1;
            }
        }
        colorCount = 0;
        for (int i = 0; i < 8; i++) {
            if ((colorMask & 1 << i) != 0) colorCount++;
        }
        activeCount = (short) (bubbleCount + 2);
        // More colours give more shots before the first drop: 5 colours allow 9 shots.
        dropTimer = (short) (colorCount + 4);
        dropping = 0;
        maxRow = 11;
        // Scans from the last cell for the lowest occupied one; cell % 15 at or beyond the row-0
        // width means the second row of the pair.
        int cell = gridIndex.length - 1;
        while (cell >= 0) {
            if (gridIndex[cell] == -1) {
                cell--;
                continue;
            }
            lowestRow = (short) (cell / 15 * 2);
            if (cell % 15 >= 8 - (rowParity ^ 1)) lowestRow++;
            break;
        }
        // Cells in rows 0 to maxRow: with maxRow 11 and rowParity 1, 8 * 12 - 6 = 90.
        short cellCount;
        if (rowParity == 1) cellCount = (short) (8 * (maxRow + 1) - (maxRow + 1) / 2);
        else cellCount = (short) (7 * (maxRow + 1) + (maxRow + 1) / 2);
        for (int i = 0; i < cellCount; i++) {
            gridMark[i] = 0;
        }
        // markCluster refills colorMask with only the colours of bubbles reachable from the
        // bottom, starting at cell 89, the last cell (col 6) of the short row 11.
        colorMask = 0;
        short lastCell = (short) (cellCount - 1);
        short lastCol = (short) (lastCell % 15);
        int fullRow = 1;
        if (lastCol >= 8) {
            lastCol -= 8;
            fullRow = 0;
        }
        markCluster(lastCell, fullRow, maxRow, lastCol);
        // Slot 0 becomes the loaded shot (state 0x800) and slot 1 the next bubble (state 0x400);
        // the colour loops accept only colours in colorMask.
        activeBubble = bubbles[0];
        activeBubble.index = 0;
        activeBubble.state = 2048;
        do {
            activeBubble.color = (byte) (Math.abs(random.nextInt()) % 8);
        } while ((1 << activeBubble.color & colorMask) == 0);
        short activeSrcX = 0;
        short activeSrcY = 0;
        if (activeBubble.color != 0) {
            activeSrcX = (short) (112 * activeBubble.color % ballSprites.getWidth());
            activeSrcY = (short) (112 * activeBubble.color / ballSprites.getWidth() * 28);
        }
        activeBubble.setImage(ballSprites, activeSrcX, activeSrcY, (short) 28, (short) 28, (byte) 4);
        activeBubble.setPosition((short) (shooterX - 14), (short) (shooterY - 14));
        activeBubble.dirty = 1;
        shooting = 0;
        bobBubble = bubbles[1];
        bobBubble.index = 1;
        bobBubble.state = 1024;
        do {
            bobBubble.color = (byte) (Math.abs(random.nextInt()) % 8);
        } while ((1 << bobBubble.color & colorMask) == 0);
        short nextSrcX = 0;
        short nextSrcY = 0;
        if (bobBubble.color != 0) {
            nextSrcX = (short) (112 * bobBubble.color % ballSprites.getWidth());
            nextSrcY = (short) (112 * bobBubble.color / ballSprites.getWidth() * 28);
        }
        bobBubble.setImage(ballSprites, nextSrcX, nextSrcY, (short) 28, (short) 28, (byte) 4);
        // Starts 27 px left of boardX + 62 with a 1 px wide clip, so only its right edge shows;
        // tick slides it right and widens the clip.
        bobBubble.setPosition((short) (boardX + 62 - 28 + 1), (short) (boardY + 368));
        bobBubble.oldY = bobBubble.y;
        bobBubble.clipX = (short) (boardX + 62);
        bobBubble.clipW = 1;
        bobMoving = 1;
        bobBubble.dirty = 1;
        overlayActive = 0;
        shiftX = 0;
        shiftCycle = 1;
        shiftDir = 1;
        markedCount = 0;
        fallingCount = 0;
        facing = 1;
        slopeIndex = 0;
        slopeDir = 0;
        slopeSteps = 0;
        redrawFlags = 1;
        // Draws the first arrow for slopeIndex 0 and marks the sprites under it for repainting.
        computeTrajectory();
        // oldX and oldY equal the new position so the first erase in paint covers the sprite's own
        // area.
        bubBubble.setPosition((short) (boardX + 88), (short) (boardY + 336));
        bubBubble.oldX = bubBubble.x;
        bubBubble.oldY = bubBubble.y;
        bubBubble.frame = 0;
        bubBubble.state = 1;
        bubBubble.dirty = 1;
        effectBubble.setPosition((short) (boardX + 154), (short) (boardY + 361));
        effectBubble.oldX = effectBubble.x;
        effectBubble.oldY = effectBubble.y;
        effectBubble.dirty = 1;
        bobPlayer.setPosition((short) (boardX + 226), (short) (boardY + 332));
        bobPlayer.oldX = bobPlayer.x;
        bobPlayer.oldY = bobPlayer.y;
        bobPlayer.frame = 0;
        bobPlayer.state = 1;
        bobPlayer.dirty = 1;
        bubbleStar.index = 0;
        bubbleStar.setPosition((short) (boardX + starOffsetX[0]), (short) (boardY + starOffsetY[0]));
        bubbleStar.dirty = 1;
        roundCleared = 0;
        scoreRedrawFlags = 1;
        tierFlags = 0;
        pointsFlags = 0;
        iconFlags = 0;
        Input.keyState = 0;
        bonusBlock = 0;
        needsRedraw = true;
        framePainted = 0;
    }

    /**
     * Shifts the new key into the end of cheatBuffer, then compares the buffer's tail with each
     * code. A match on code 0 clears the current round as if the last bubble had popped; code 1
     * sets bestRound to 29 outside the picker, so rounds 1-30 become selectable.
     */
    private static void checkCheatCode(int key) {
        int last;
        for (last = 0; last < cheatBuffer.length - 1; last++) {
            cheatBuffer[last] = cheatBuffer[last + 1];
        }
        cheatBuffer[last] = (byte) key;
        for (int code = 0; code < cheatCodes.length; code++) {
            int matched;
            for (matched = 0; matched < cheatCodes[code].length; matched++) {
                // A code of length n is compared with the last n buffered keys; a shorter code
                // skips the oldest entries.
                if (cheatCodes[code][matched] != cheatBuffer[cheatBuffer.length - cheatCodes[code].length + matched]) break;
            }
            if (matched == cheatCodes[code].length) {
                switch (code) {
                    case 0:
                        // Only during play of a numbered round: not in the intro, not after a
                        // clear or game over.
                        if (levelMode == 1 && roundCleared == 0 && roundIntro == 0 && gameOver == 0) {
                            roundCleared = 1;
                            bonusTier = (short) (tick / 14);
                            // Same bonus rule as placeBubble: each 14 ticks is one tier and each
                            // tier over 5 costs 840. Tier 20 gives 50000 - 15 * 840 = 37400; tiers
                            // up to 5 give 50000; tier 65 gives a negative value, which becomes 0.
                            bonusPoints = 50000 - (bonusTier - 5) * 840;
                            if (bonusPoints > 50000) bonusPoints = 50000;
                            if (bonusPoints > 0) {
                                bonusRoll = 1;
                                bonusBlock = 1;
                            } else {
                                bonusPoints = 0;
                                bonusRoll = 0;
                            }
                            tick = 0;
                            short delay = 1;
                            markedCount = 0;
                            // A shot in flight also falls, first, and takes the last cell as its
                            // index; tick clears that cell when its wait ends, which is harmless
                            // as no bubble stands there.
                            if (shooting == 1) {
                                activeBubble.state |= 0x40;
                                activeBubble.counter = 1;
                                delay = 2;
                                markedCount++;
                                activeBubble.index = (short) (gridIndex.length - 1);
                            }
                            // Marks every grid bubble to fall, from the last cell upward, one tick
                            // apart by the rising counter.
                            for (short cell = (short) (gridIndex.length - 1); cell >= 0; cell--) {
                                if (gridIndex[cell] != -1) {
                                    bubbles[gridIndex[cell]].state |= 0x40;
                                    bubbles[gridIndex[cell]].counter = delay;
                                    delay++;
                                    markedCount++;
                                    bubbles[gridIndex[cell]].index = cell;
                                }
                            }
                            // Removes the stuck-bubble overlay and repaints the bubble under it.
                            if (overlayActive == 1) {
                                bubbles[stuckOverlay.index].resetClip();
                                bubbles[stuckOverlay.index].dirty |= 1;
                                overlayActive = 0;
                            }
                            bubBubble.frame = 12;
                            bubBubble.resetClip();
                            bubBubble.dirty = 3;
                            bobPlayer.frame = 4;
                            bobPlayer.resetClip();
                            bobPlayer.oldX = bobPlayer.x;
                            bobPlayer.oldY = bobPlayer.y;
                            bobPlayer.dirty = 3;
                            bobPlayer.index = 0;
                            if (intersectsClip(bobPlayer)) {
                                updateDirty(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                                redrawFlags |= 1;
                            }
                            if (bubbleStar.intersects(bobPlayer)) {
                                bubbleStar.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                                bubbleStar.dirty |= 1;
                            }
                            // The second argument to playSound is 1 here and for the other
                            // round-clear sound, and 0 for the looping music calls.
                            GameCanvas.playSound(levelDoneSoundId, 1);
                            cheatUsed = 1;
                        }
                        break;
                    case 1:
                        if (numberPickMode == 0) {
                            bestRound = 29;
                            GameCanvas.saveSettings();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Feeds every key to the cheat matcher first. In the picker, fire starts the chosen round and
     * up/down move the cursor with wrap-around; otherwise a key skips the intro, and fire leaves
     * the credits or a game over, advances after a cleared round, or asks bubBubble to fire.
     */
    public static void handleKey(int key) {
        checkCheatCode(key);
        if (numberPickMode == 1) {
            if (Input.isFire(key)) {
                numberPickMode = 0;
                pickNumbers = null;
                // pickCursor is 1-based and round is 0-based.
                round = (short) (pickCursor - 1);
                dialogBox.clear();
                GameCanvas.setMenuMode(0);
                setupLevel();
                return;
            }
            if (Input.isUp(key)) {
                // Moving above the first round in view scrolls the window up, or from round 1
                // wraps to the last selectable round, bestRound + 1. With bestRound 10 and 6
                // visible, the window becomes 6-11 with the cursor on 11.
                pickCursor--;
                if (pickCursor < pickMin) {
                    if (pickMin <= 1) {
                        pickCursor = (short) (bestRound + 1);
                        pickMax = pickCursor;
                        pickMin = (short) (pickMax - pickVisible + 1);
                        if (pickMin < 1) pickMin = 1;
                    } else {
                        pickMin--;
                        pickMax--;
                    }
                }
                pickRedrawFlags = 3;
                return;
            }
            if (Input.isDown(key)) {
                pickCursor++;
                if (pickCursor > pickMax) {
                    // Moving below the window scrolls it down, or from the last selectable round
                    // wraps to round 1 with the window 1 to pickVisible, capped at bestRound + 1.
                    if (pickMax > bestRound) {
                        pickCursor = 1;
                        pickMin = 1;
                        pickMax = (short) (pickMin + pickVisible - 1);
                        if (pickMax > bestRound + 1) pickMax = (short) (bestRound + 1);
                    } else {
                        pickMin++;
                        pickMax++;
                    }
                }
                pickRedrawFlags = 3;
                return;
            }
        } else {
            if (roundIntro == 1) {
                endIntro();
                return;
            }
            if (bonusBlock == 0 && Input.isFire(key)) {
                if (creditsMode == 1) {
                    creditsMode = 0;
                    dialogBox.clear();
                    creditsImage = null;
                    endGame();
                    return;
                }
                if (gameOver == 1) {
                    endGame();
                    return;
                }
                if (roundCleared == 1) {
                    // The bonus still untallied is added at once, then the next round starts;
                    // after round index 29 the credits screen takes over.
                    score += bonusPoints;
                    round++;
                    if (round >= 30) {
                        creditsMode = 1;
                        // Frees the board and character sheets to make room for the credits image;
                        // startLevel reloads the sheets for the next game.
                        background = null;
                        bubSprites = null;
                        bobSprites = null;
                        pauseAndCollect();
                        if (creditsImage == null) creditsImage = Resources.loadImage("/creditsbubbob");
                        bubBubble.setImage(creditsImage, 0, 0, (short) 64, (short) 82, (byte) 3);
                        bobPlayer.setImage(creditsImage, 0, 82, (short) 64, (short) 63, (byte) 3);
                        bobPlayer.setPosition((short) (screenWidth - 26 - 64), (short) 162);
                        bobPlayer.index = 0;
                        bubBubble.setPosition((short) 26, (short) 145);
                        bubBubble.frame = 0;
                        bubBubble.index = 0;
                        bonusBlock = 1;
                        tick = 0;
                        roundCleared = 0;
                        needsRedraw = true;
                        creditsPhase = 0;
                        // Starts the text one screen below the top so it scrolls in from the
                        // bottom.
                        creditsScroll = screenHeight;
                        GameCanvas.playSound(creditsSoundId, 0);
                    } else {
                        setupLevel();
                    }
                    GameCanvas.setMenuMode(0);
                    return;
                }
                // Fire is taken only when no shot is moving and no drop is pending; state 6 starts
                // the firing animation on the next tick.
                if (shooting == 0 && dropping == 0) {
                    bubBubble.state = 6;
                }
            }
        }
    }

    /**
     * Called for a sprite that has moved or changed frame: every grid cell, character, loaded
     * shot, next bubble and ceiling piece it overlaps is marked to repaint clipped to its
     * rectangle, and the arrow and score are redrawn where it covers them.
     */
    private static void markOverlaps(Sprite sprite) {
        int last = collectGridIndices(sprite);
        for (int i = 0; i <= last; i++) {
            if (gridIndex[clusterIndex[i]] != -1) {
                bubbles[gridIndex[clusterIndex[i]]].clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
                bubbles[gridIndex[clusterIndex[i]]].dirty |= 1;
            }
        }
        if (shooting == 0 && activeBubble.intersects(sprite)) {
            activeBubble.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            activeBubble.dirty |= 1;
        }
        if (bobMoving == 0 && bubBubble.state != 9 && bobBubble.intersects(sprite)) {
            bobBubble.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            bobBubble.dirty |= 1;
        }
        if (intersectsClip(sprite)) {
            updateDirty(sprite.x, sprite.y, sprite.width, sprite.height);
            redrawFlags |= 1;
        }
        if (bubBubble.intersects(sprite)) {
            bubBubble.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            bubBubble.dirty |= 1;
        }
        if (effectBubble.intersects(sprite)) {
            effectBubble.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            effectBubble.dirty |= 1;
        }
        if (bobPlayer.intersects(sprite)) {
            bobPlayer.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            bobPlayer.dirty |= 1;
        }
        if (bubbleStar.intersects(sprite)) {
            bubbleStar.clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
            bubbleStar.dirty |= 1;
        }
        if (levelMode == 1 && sprite.y < gridTop - 4) {
            for (int i = 0; i < ceilingPieces.length; i++) {
                if (ceilingPieces[i].state == 2) break;
                if (ceilingPieces[i].intersects(sprite)) {
                    ceilingPieces[i].clipTo(sprite.x, sprite.y, sprite.width, sprite.height);
                    ceilingPieces[i].dirty |= 1;
                }
            }
        }
        // The score sits right-aligned at boardX + 341, boardY + 8, 13 px per digit and at least 2
        // digits; with score 1250 its area starts at boardX + 341 - 52.
        if (sprite.y < boardY + 8 + 26) {
            int digits = 0;
            for (int divisor = 1; score / divisor != 0; divisor *= 10) {
                digits++;
            }
            if (digits < 2) digits = 2;
            if (sprite.x + sprite.width >= boardX + 341 - digits * 13) scoreRedrawFlags = 1;
        }
    }

    /**
     * Frees the blink slot holding id and lowers blinkCount. Call it only for sprites with state
     * bit 8, which are always in the list.
     */
    private static void removeBlink(short id) {
        for (int i = 0; i < blinkSlots.length; i++) {
            if (blinkSlots[i] == id) {
                blinkSlots[i] = -1;
                break;
            }
        }
        blinkCount--;
    }

    /**
     * Drops the intro's tile image, clears the text, starts the theme and forces a full repaint of
     * the board.
     */
    private static void endIntro() {
        GameCanvas.tileImage = null;
        dialogBox.clear();
        pauseAndCollect();
        GameCanvas.setMenuMode(0);
        roundIntro = 0;
        GameCanvas.playSound(themeSoundId, 0);
        needsRedraw = true;
    }

    /**
     * Advances the game one step. The board part runs only after paint has set framePainted.
     */
    public static void tick() {
        // The picker has no animation; it only changes on key presses.
        if (numberPickMode == 1) {
            return;
        }
        // Credits: bubBubble jumps in place and bobPlayer cycles its frames every 3 ticks. The
        // fire key is accepted once paint has counted 70 frames.
        if (creditsMode == 1) {
            if (tick == 70) bonusBlock = 0;
            switch (bubBubble.frame) {
                case 0:
                    // Waits 5 ticks on the ground, then jumps with velocity -17, gaining 2 per
                    // tick. The rises -17, -15 ... -1 sum to -81 and the falls 1 ... 17 to +81, so
                    // it lands exactly at y 145 again.
                    if (++bubBubble.index >= 5) {
                        bubBubble.frame = 2;
                        bubBubble.counter = -17;
                        bubBubble.y += bubBubble.counter;
                        bubBubble.clipY = bubBubble.y;
                    }
                    break;
                case 1:
                    bubBubble.counter += 2;
                    bubBubble.y += bubBubble.counter;
                    bubBubble.clipY = bubBubble.y;
                    if (bubBubble.y == 145) {
                        bubBubble.frame = 0;
                        bubBubble.index = 0;
                    }
                    break;
                case 2:
                    bubBubble.counter += 2;
                    bubBubble.y += bubBubble.counter;
                    bubBubble.clipY = bubBubble.y;
                    if (bubBubble.counter > 0) bubBubble.frame = 1;
                    break;
                default:
                    break;
            }
            if (++bobPlayer.index >= 3) {
                bobPlayer.index = 0;
                bobPlayer.nextFrame();
            }
            return;
        }
        if (roundIntro == 1) {
            if (tick >= 40) endIntro();
            return;
        }
        // The board step waits for a completed paint, so it never runs twice between frames.
        if (framePainted == 0) return;
        framePainted = 0;
        // Slides 2 px per tick from boardX + 35 until it reaches boardX + 62 after 14 ticks. The
        // clip shows only what lies right of boardX + 62: at x = boardX + 37 the visible width is
        // 37 + 28 - 62 = 3 px.
        if (bobMoving == 1) {
            bobBubble.oldX = bobBubble.x;
            bobBubble.x += 2;
            if (bobBubble.x >= boardX + 62) {
                bobBubble.x = (short) (boardX + 62);
                bobMoving = 0;
            }
            bobBubble.clipX = (short) Math.max(boardX + 62, bobBubble.x);
            bobBubble.clipW = (short) Math.min(28, bobBubble.x + 28 - (boardX + 62));
            bobBubble.dirty = 3;
        }
        // Game over: bubBubble loops frames 5-6 and bobPlayer frames 8-9, bubbles of row maxRow
        // over them are repainted, and one row per tick, from lowestRow upward, switches to the
        // second frame pair.
        if (gameOver == 1) {
            bubBubble.frame++;
            if (bubBubble.frame > 6) bubBubble.frame = 5;
            bubBubble.resetClip();
            bubBubble.dirty = 3;
            if (intersectsClip(bubBubble)) {
                updateDirty(bubBubble.x, bubBubble.y, bubBubble.width, bubBubble.height);
                redrawFlags |= 1;
            }
            if (bobMoving == 0 && bobBubble.intersects(bubBubble)) {
                bobBubble.clipTo(bubBubble.x, bubBubble.y, bubBubble.width, bubBubble.height);
                bobBubble.dirty |= 1;
            }
            bobPlayer.frame++;
            if (bobPlayer.frame > 9) bobPlayer.frame = 8;
            bobPlayer.resetClip();
            bobPlayer.dirty = 3;
            if (bubbleStar.intersects(bobPlayer)) {
                bubbleStar.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                bubbleStar.dirty |= 1;
            }
            if (intersectsClip(bobPlayer)) {
                updateDirty(bobPlayer.x, bobPlayer.y, bobPlayer.width, bobPlayer.height);
                redrawFlags |= 1;
            }
            // bottomEnd is the last cell of row maxRow; bottomStart lies 8 cells before it for a
            // full row and 7 for a short one, so the loop covers exactly that row.
            int bottomEnd;
            if (rowParity == 1) {
                bottomEnd = 8 * (maxRow + 1) - (maxRow + 1) / 2 - 1;
            } else {
                bottomEnd = 7 * (maxRow + 1) + (maxRow + 1) / 2 - 1;
            }
            short bottomStart;
            if (maxRow % 2 == 0 && rowParity == 1 || maxRow % 2 == 1 && rowParity == 0) bottomStart = (short) (bottomEnd - 8);
            else bottomStart = (short) (bottomEnd - 7);
            for (int cell = bottomEnd; cell > bottomStart; cell--) {
                if (gridIndex[cell] != -1) {
                    Sprite bubble = bubbles[gridIndex[cell]];
                    if (bubble.intersects(bubBubble)) {
                        bubble.clipTo(bubBubble.x, bubBubble.y, bubBubble.width, bubBubble.height);
                        bubble.dirty |= 1;
                    } else if (bubble.intersects(bobPlayer)) {
                        bubble.clipTo(bobPlayer.x, bobPlayer.y, bobPlayer.width, bobPlayer.height);
                        bubble.dirty |= 1;
                    }
                }
            }
            // Each tick greys the row at lowestRow and moves up one row; it stops once lowestRow
            // goes below 0.
            if (lowestRow >= 0) {
                int rowEnd;
                if (rowParity == 1) {
                    rowEnd = 8 * (lowestRow + 1) - (lowestRow + 1) / 2 - 1;
                } else {
                    rowEnd = 7 * (lowestRow + 1) + (lowestRow + 1) / 2 - 1;
                }
                short rowStart;
                if (lowestRow % 2 == 0 && rowParity == 1 || lowestRow % 2 == 1 && rowParity == 0) rowStart = (short) (rowEnd - 8);
                else rowStart = (short) (rowEnd - 7);
                for (int cell = rowEnd; cell > rowStart; cell--) {
                    if (gridIndex[cell] != -1) {
                        Sprite bubble = bubbles[gridIndex[cell]];
                        bubble.resetClip();
                        // Frames 2 and 3 are the second look of a ball; bit 0x1000 makes the blink
                        // use 2-3 instead of 0-1.
                        bubble.frame += 2;
                        bubble.state |= 0x1000;
                        bubble.dirty = 1;
                        if (intersectsClip(bubble)) {
                            updateDirty(bubble.x, bubble.y, bubble.width, bubble.height);
                            redrawFlags |= 1;
                        }
                        if (activeBubble.intersects(bubble)) {
                            activeBubble.clipTo(bubble.x, bubble.y, bubble.width, bubble.height);
                            activeBubble.dirty |= 1;
                        }
                    }
                }
                lowestRow--;
            }
        } else {
            // Idle animation of bubBubble driven by chance: state 1 rests, 2 plays frames 1-3, 3
            // plays frames 3-4 and starts only when the lowest row is within 4 rows of maxRow, one
            // try in 10 per tick.
            if (bubBubble.state == 1) {
                if (maxRow - lowestRow < 4 && random.nextInt() % 10 == 0) {
                    bubBubble.frame = (short) (3 + Math.abs(random.nextInt() % 2));
                    bubBubble.state = 3;
                    bubBubble.resetClip();
                    bubBubble.dirty = 3;
                } else if (random.nextInt() % 20 == 0) {
                    bubBubble.frame = (short) (1 + Math.abs(random.nextInt() % 3));
                    bubBubble.state = 2;
                    bubBubble.resetClip();
                    bubBubble.dirty = 3;
                }
            } else if (bubBubble.state == 2 && random.nextInt() % 3 == 0) {
                bubBubble.frame = 0;
                bubBubble.state = 1;
                bubBubble.resetClip();
                bubBubble.dirty = 3;
            } else if (bubBubble.state == 3 && random.nextInt() % 4 == 0) {
                if (random.nextInt() % 2 == 0) {
                    bubBubble.frame++;
                    if (bubBubble.frame > 4) bubBubble.frame = 3;
                } else {
                    bubBubble.frame = 0;
                    bubBubble.state = 1;
                }
                bubBubble.resetClip();
                bubBubble.dirty = 3;
            } else {
                bubBubble.resetClip();
                bubBubble.dirty = 3;
                if (bubBubble.state != 4) {
                    // Firing sequence: state 6 shows frame 7, state 7 launches the shot at frame 8
                    // and ends after it, state 8 picks up the next bubble, and state 9 carries it
                    // through two waypoints into the shooter.
                    if (bubBubble.state == 6) {
                        bubBubble.frame = 7;
                        bubBubble.state = 7;
                    } else if (bubBubble.state == 7) {
                        bubBubble.frame++;
                        if (bubBubble.frame == 8) {
                            // launch the loaded bubble along the current aim
                            shooting = 1;
                            launchSlope = slopeIndex;
                            bounceDir = facing;
                            effectBubble.frame = 1;
                            effectBubble.resetClip();
                            effectBubble.dirty = 3;
                            updateDirty(effectBubble.x, effectBubble.y, (short) 34, (short) 26);
                            redrawFlags |= 1;
                        } else if (bubBubble.frame > 8) {
                            bubBubble.frame = 0;
                            bubBubble.state = 8;
                            // If the next bubble was still sliding in, it is snapped into place
                            // before being carried off.
                            if (bobMoving == 1) {
                                bobBubble.x = (short) (boardX + 62);
                                bobBubble.clipX = bobBubble.x;
                                bobBubble.clipW = 28;
                                bobMoving = 0;
                            }
                            effectBubble.frame = 0;
                            effectBubble.resetClip();
                            effectBubble.dirty = 3;
                            updateDirty(effectBubble.x, effectBubble.y, (short) 34, (short) 26);
                            redrawFlags |= 1;
                        }
                    } else if (bubBubble.state == 8) {
                        bobBubble.oldX = bobBubble.x;
                        bobBubble.oldY = bobBubble.y;
                        bobBubble.setPosition((short) (boardX + bobBubbleX[0]), (short) (boardY + bobBubbleY[0]));
                        bobBubble.dirty = 3;
                        bubBubble.frame = 9;
                        bubBubble.state = 9;
                    } else if (bubBubble.state == 9) {
                        bubBubble.frame++;
                        bobBubble.oldX = bobBubble.x;
                        bobBubble.oldY = bobBubble.y;
                        bobBubble.dirty = 3;
                        if (intersectsClip(bobBubble)) {
                            updateDirty(bobBubble.x, bobBubble.y, bobBubble.width, bobBubble.height);
                            redrawFlags |= 1;
                        }
                        // After frame 10 the next bubble sits in the shooter, where the shot
                        // waits, and bubBubble returns to rest.
                        if (bubBubble.frame > 10) {
                            bobBubble.setPosition((short) (shooterX - 14), (short) (shooterY - 14));
                            effectBubble.clipTo(bobBubble.x, bobBubble.y, (short) 28, (short) 28);
                            effectBubble.dirty |= 1;
                            bubBubble.frame = 0;
                            bubBubble.state = 1;
                        } else {
                            bobBubble.setPosition((short) (boardX + bobBubbleX[bubBubble.frame - 9]), (short) (boardY + bobBubbleY[bubBubble.frame - 9]));
                        }
                    }
                }
            }
            // When bubBubble moved or changed frame, the arrow is redrawn where its old rectangle
            // covered it, and the resting next bubble where it overlaps.
            if ((bubBubble.dirty & 2) != 0) {
                if (intersectsOld(bubBubble)) {
                    updateDirty(bubBubble.oldX, bubBubble.oldY, (short) 64, (short) 60);
                    redrawFlags |= 1;
                }
                if (bobMoving == 0 && bubBubble.state != 9 && bobBubble.intersects(bubBubble)) {
                    bobBubble.clipTo(bubBubble.x, bubBubble.y, bubBubble.width, bubBubble.height);
                    bobBubble.dirty |= 1;
                }
            }
        }
        // Start blinks at random, each try with a 1-in-20 chance. A success does not use up a try,
        // but the limit 6 - blinkCount keeps at most one blink per blinkSlots slot.
        for (short tries = 0; blinkCount < activeCount && tries < 6 - blinkCount; tries++) {
            if (random.nextInt() % 20 == 0) {
                // Chooses the pick-th eligible non-blinking sprite, 1-based, by scanning the pool;
                // with activeCount 40 and blinkCount 2, pick lies in 1..38. Eligible states have a
                // bit of 0xcc4: grid, waiting, falling, next or shot.
                short pick = (short) (Math.abs(random.nextInt()) % (activeCount - blinkCount) + 1);
                int found = 0;
                int id = -1;
                do {
                    id++;
                    if ((bubbles[id].state & 8) == 0 && (bubbles[id].state & 0xcc4) != 0) {
                        found++;
                    }
                } while (found < pick);
                bubbles[id].state |= 8;
                if ((bubbles[id].state & 0x1000) != 0) {
                    bubbles[id].frame = 2;
                } else {
                    bubbles[id].frame = 0;
                }
                for (int slot = 0; slot < blinkSlots.length; slot++) {
                    if (blinkSlots[slot] == -1) {
                        blinkSlots[slot] = (short) id;
                        break;
                    }
                }
                blinkCount++;
                tries--;
            }
        }
        // A blink lasts two ticks: frame 0 (or 2) steps to 1 (or 3), then the slot is freed and
        // the frame stepped back.
        if (blinkCount > 0) {
            int remaining = blinkCount;
            for (int slot = 0; slot < blinkSlots.length && remaining > 0; slot++) {
                if (blinkSlots[slot] != -1) {
                    Sprite bubble = bubbles[blinkSlots[slot]];
                    if (bubble.frame != 1 && bubble.frame != 3) {
                        bubble.nextFrame();
                    } else {
                        blinkSlots[slot] = -1;
                        bubble.state ^= 8;
                        bubble.frame--;
                        blinkCount--;
                    }
                    // Grid bubbles under the arrow get the arrow redrawn over them; the shot and
                    // next bubble get effectBubble repainted over them.
                    if ((bubble.state & 4) != 0 && intersectsClip(bubble)) {
                        updateDirty(bubble.x, bubble.y, (short) 28, (short) 28);
                        redrawFlags |= 1;
                    }
                    if ((bubble == activeBubble || bubble == bobBubble) && bubble.intersects(effectBubble)) {
                        effectBubble.clipTo(bubble.x, bubble.y, (short) 28, (short) 28);
                        effectBubble.dirty |= 1;
                    }
                    // The sliding next bubble keeps its partial-reveal clip.
                    if (bubble != bobBubble || bobMoving != 1) bubble.resetClip();
                    bubble.dirty |= 1;
                    remaining--;
                }
            }
        }
        // Visits the pool until it has handled as many sprites as are waiting or animating, so
        // idle grid bubbles at the end of the pool are not scanned.
        short animating = (short) (markedCount + fallingCount);
        int handled = 0;
        for (int id = 0; id < bubbles.length && handled < animating; id++) {
            Sprite bubble = bubbles[id];
            // State 1 means the sprite left the board on the previous tick; it is freed now so
            // paint could erase it first.
            if (bubble.state == 1) {
                bubble.state = 2;
                fallingCount--;
            } else {
                // The countdown set when the bubble was marked: it stays in its cell until the
                // counter reaches 0. Counters 1, 2, 3 ... start falls one tick apart.
                if ((bubble.state & 0x40) != 0) {
                    if (--bubble.counter != 0) {
                        handled++;
                        continue;
                    }
                    bubble.state ^= 0x40;
                    bubble.state |= 0x80;
                    // Starts falling: its cell is freed now and counter -1 becomes the velocity,
                    // growing by 2 per tick, so it moves down 1, 3, 5, 7 px, in all 1, 4, 9, 16 px
                    // after four ticks.
                    bubble.counter = -1;
                    gridIndex[bubble.index] = -1;
                    markedCount--;
                    fallingCount++;
                }
                if ((bubble.state & 0x80) != 0) {
                    markOverlaps(bubble);
                    bubble.counter += 2;
                    bubble.move((short) 0, bubble.counter);
                    bubble.dirty = 2;
                    int bottom = boardY + background.getHeight();
                    // Once past the bottom of the background it leaves the blink list and the
                    // blink count, and becomes free on the next tick.
                    if (bubble.y >= bottom) {
                        if ((bubble.state & 8) != 0) removeBlink((short) id);
                        activeCount--;
                        bubble.state = 1;
                    } else {
                        // Near the bottom the clip cuts the part below the board.
                        if (bubble.y + 28 > bottom) bubble.clipH = (short) (bottom - bubble.y);
                        bubble.dirty |= 1;
                    }
                    handled++;
                    continue;
                }
                if (bubble.state == 32) {
                    // First explosion tick: sizes become 70 x 66 and the current position becomes
                    // the old one, so the later erase covers the whole explosion.
                    if (bubble.width != 70 && bubble.height != 66) {
                        bubble.width = 70;
                        bubble.height = 66;
                        bubble.oldX = bubble.x;
                        bubble.oldY = bubble.y;
                    }
                    handled++;
                    bubble.dirty = 1;
                    bubble.frame++;
                    // After the third explosion frame it turns into a creature. The 30 x 30
                    // creature is moved by (20, 18) to centre it in the 70 x 66 rectangle: (70 -
                    // 30) / 2 = 20, (66 - 30) / 2 = 18.
                    if (bubble.frame >= 3) {
                        bubble.state = 256;
                        short srcX = 0;
                        short srcY = 0;
                        if (bubble.color != 0) {
                            // Creature strips are 4 frames of 30 px (120 px) per colour, wrapping
                            // onto 30 px lines, like the ball strips.
                            srcX = (short) (120 * bubble.color % creatureSprites.getWidth());
                            srcY = (short) (120 * bubble.color / creatureSprites.getWidth() * 30);
                        }
                        bubble.setImage(creatureSprites, srcX, srcY, (short) 30, (short) 30, (byte) 4);
                        bubble.move((short) 20, (short) 18);
                        continue;
                    }
                    markOverlaps(bubble);
                    // Parts above the top of the board are clipped away.
                    if (bubble.y < boardY) {
                        bubble.clipY = boardY;
                        bubble.clipH = (short) (66 - (boardY - bubble.y));
                    }
                    bubble.dirty |= 2;
                    continue;
                }
                // Flying creature: the y velocity grows by 2 per tick, and x moves by |velocity|
                // times the ratio of a gradient pair, to the left for a negative index, animating
                // its frames the matching way.
                if (bubble.state == 512) {
                    if (bubble.width != 30 && bubble.height != 30) {
                        bubble.width = 30;
                        bubble.height = 30;
                        bubble.resetSize();
                    }
                    markOverlaps(bubble);
                    bubble.counter += 2;
                    bubble.dirty = 2;
                    if (bubble.index < 0) {
                        bubble.previousFrame();
                        bubble.move((short) (-Math.abs(bubble.counter) * gradientX[-bubble.index] / gradientY[-bubble.index]), bubble.counter);
                    } else {
                        bubble.nextFrame();
                        bubble.move((short) (Math.abs(bubble.counter) * gradientX[bubble.index] / gradientY[bubble.index]), bubble.counter);
                    }
                    int bottom = boardY + background.getHeight();
                    // Freed on the next tick once it falls below the board; while flying it is
                    // clipped to the board on all four sides.
                    if (bubble.y >= bottom) {
                        bubble.state = 1;
                    } else {
                        if (bubble.x < boardX) {
                            bubble.clipX = boardX;
                            bubble.clipW = (short) (30 - (boardX - bubble.x));
                        } else if (bubble.x + 30 > boardX + background.getWidth()) {
                            bubble.clipW = (short) (boardX + background.getWidth() - bubble.x);
                        }
                        if (bubble.y < boardY) {
                            bubble.clipY = boardY;
                            bubble.clipH = (short) (30 - (boardY - bubble.y));
                        } else if (bubble.y + 30 > bottom) {
                            bubble.clipH = (short) (bottom - bubble.y);
                        }
                        bubble.dirty |= 1;
                    }
                    handled++;
                    continue;
                }
                // Launch of the creature: the explosion rectangle is erased, then it gets a random
                // direction index and an upward speed and makes its first move.
                if (bubble.state == 256) {
                    bubble.width = 70;
                    bubble.height = 66;
                    bubble.resetSize();
                    short startX = bubble.x;
                    short startY = bubble.y;
                    // Put back the saved explosion rectangle so markOverlaps repaints everything
                    // it covered.
                    bubble.x = bubble.oldX;
                    bubble.y = bubble.oldY;
                    markOverlaps(bubble);
                    // Java's remainder keeps the sign, so the index lies in -4..4, negative
                    // meaning to the left. The speed is -1, -3, -5, -7 or -9.
                    bubble.index = (short) (random.nextInt() % 5);
                    bubble.counter = (short) -(Math.abs(random.nextInt()) % 5 * 2 + 1);
                    if (bubble.index < 0) {
                        bubble.previousFrame();
                        // Subtracting a negative velocity: x moves left by |velocity| * gradientX
                        // / gradientY from the creature's position.
                        bubble.setPosition((short) (startX - -bubble.counter * gradientX[-bubble.index] / gradientY[-bubble.index]), (short) (startY + bubble.counter));
                        if (bubble.x < boardX) {
                            bubble.clipX = boardX;
                            bubble.clipW = (short) (30 - (boardX - bubble.x));
                        } else {
                            bubble.clipW = 30;
                        }
                    } else {
                        bubble.nextFrame();
                        bubble.setPosition((short) (startX + -bubble.counter * gradientX[bubble.index] / gradientY[bubble.index]), (short) (startY + bubble.counter));
                        if (bubble.x + 30 > boardX + background.getWidth()) {
                            bubble.clipW = (short) (boardX + background.getWidth() - bubble.x);
                        } else {
                            bubble.clipW = 30;
                        }
                    }
                    if (bubble.y < boardY) {
                        bubble.clipY = boardY;
                        bubble.clipH = (short) (30 - (boardY - bubble.y));
                    } else {
                        bubble.clipH = 30;
                    }
                    bubble.dirty = 3;
                    bubble.state = 512;
                } else {
                    // Only state 16, a bubble just popped, remains; any other state, like a
                    // standing grid bubble, is skipped.
                    if (bubble.state != 16) {
                        continue;
                    }
                    markOverlaps(bubble);
                    short srcX = 0;
                    short srcY = 0;
                    if (bubble.color != 0) {
                        // Explosion strips are 3 frames of 70 px (210 px) per colour, wrapping
                        // onto 66 px lines.
                        srcX = (short) (210 * bubble.color % explosionSprites.getWidth());
                        srcY = (short) (210 * bubble.color / explosionSprites.getWidth() * 66);
                    }
                    bubble.setImage(explosionSprites, srcX, srcY, (short) 70, (short) 66, (byte) 3);
                    // Moves the 70 x 66 explosion so it centres on the 28 x 28 ball: (28 - 70) / 2
                    // = -21 and (28 - 66) / 2 = -19.
                    bubble.move((short) -21, (short) -19);
                    // The sizes stay 28 for now, so the state-32 step on the next tick finds them
                    // differing from 70 x 66 and records that position as the old rectangle.
                    bubble.width = 28;
                    bubble.height = 28;
                    bubble.dirty = 3;
                    bubble.state = 32;
                    if (bubble.y < boardY) {
                        bubble.clipY = boardY;
                        bubble.clipH = (short) (66 - (boardY - bubble.y));
                    }
                }
            }
            handled++;
        }
        // Steps the stuck-bubble overlay through its four frames, repainting the bubble under it
        // each tick.
        if (overlayActive == 1) {
            Sprite bubble = bubbles[stuckOverlay.index];
            bubble.resetClip();
            bubble.dirty |= 1;
            stuckOverlay.frame++;
            if (intersectsClip(bubble)) {
                updateDirty(bubble.x, bubble.y, bubble.width, bubble.height);
                redrawFlags |= 1;
            }
            if (stuckOverlay.frame > 3) {
                overlayActive = 0;
            }
        }
        // Shake: dropTimer 2 moves the grid every second tick, dropTimer 1 every tick.
        switch (dropTimer) {
            case 2:
                shiftCycle--;
                if (shiftCycle > 0) {
                    break;
                }
                shiftCycle = 2;
                // falls through: shake the grid
            case 1:
                for (int cell = 0; cell < gridIndex.length; cell++) {
                    if (gridIndex[cell] != -1) {
                        Sprite bubble = bubbles[gridIndex[cell]];
                        bubble.move((short) (-1 + 2 * shiftDir), (short) 0);
                        bubble.dirty = 3;
                        if (intersectsClip(bubble)) {
                            updateDirty(bubble.x, bubble.y, (short) 28, (short) 28);
                            redrawFlags |= 1;
                        }
                    }
                }
                if (overlayActive == 1) {
                    stuckOverlay.move((short) (-1 + 2 * shiftDir), (short) 0);
                    if (intersectsClip(stuckOverlay)) {
                        updateDirty(stuckOverlay.x, stuckOverlay.y, (short) 28, (short) 28);
                        redrawFlags |= 1;
                    }
                }
                // shiftX goes 0, 1, 0, -1, 0 ..., so the grid rocks one pixel either side of its
                // place.
                if (shiftDir == 1) {
                    shiftX++;
                    if (shiftX >= 1) shiftDir = 0;
                } else {
                    shiftX--;
                    if (shiftX <= -1) shiftDir = 1;
                }
                break;
            default:
                break;
        }
        // Round cleared: bubBubble alternates frames 11 and 12, bobPlayer walks 3 px per tick
        // between boardX + 212 and boardX + 275, and the bonus is shown once every falling bubble
        // has gone.
        if (roundCleared == 1) {
            if (bubBubble.frame == 12) {
                bubBubble.frame = 11;
            } else {
                bubBubble.frame = 12;
            }
            bubBubble.resetClip();
            bubBubble.dirty = 3;
            if (intersectsClip(bubBubble)) {
                updateDirty(bubBubble.x, bubBubble.y, bubBubble.width, bubBubble.height);
                redrawFlags |= 1;
            }
            if (bobMoving == 0 && bobBubble.intersects(bubBubble)) {
                bobBubble.clipTo(bubBubble.x, bubBubble.y, bubBubble.width, bubBubble.height);
                bobBubble.dirty |= 1;
            }
            if (intersectsClip(bobPlayer)) {
                updateDirty(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                redrawFlags |= 1;
            }
            if (bubbleStar.intersects(bobPlayer)) {
                bubbleStar.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                bubbleStar.dirty |= 1;
            }
            if (bobBubble.intersects(bobPlayer)) {
                bobBubble.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                bobBubble.dirty |= 1;
            }
            if (activeBubble.intersects(bobPlayer)) {
                activeBubble.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                activeBubble.dirty |= 1;
            }
            // index 0 walks right with frames 4-5, index 1 walks left with frames 6-7.
            if (bobPlayer.index == 0) {
                if (bobPlayer.x >= boardX + 275) {
                    bobPlayer.resetClip();
                    bobPlayer.frame = 6;
                    bobPlayer.index = 1;
                } else {
                    bobPlayer.move((short) 3, (short) 0);
                    if (bobPlayer.frame == 4) bobPlayer.frame = 5;
                    else bobPlayer.frame = 4;
                }
            } else if (bobPlayer.x <= boardX + 212) {
                bobPlayer.resetClip();
                bobPlayer.frame = 4;
                bobPlayer.index = 0;
            } else {
                bobPlayer.move((short) -3, (short) 0);
                if (bobPlayer.frame == 6) bobPlayer.frame = 7;
                else bobPlayer.frame = 6;
            }
            bobPlayer.dirty = 3;
            if (fallingCount <= 0) {
                // Bonus tally: tick 0 shows the tier, 9 the points, 18 moves points into the
                // score, 27 erases both. tick stays at 18 while points remain, since the decrement
                // below cancels the increment.
                if (bonusRoll == 1) {
                    if (tick == 0) {
                        tierFlags = 1;
                    } else if (tick == 9) {
                        pointsFlags = 1;
                    } else if (tick == 18) {
                        if (bonusPoints > 0) {
                            int digits = 0;
                            for (int divisor = 1; bonusPoints / divisor != 0; divisor *= 10) {
                                digits++;
                            }
                            if (digits < 1) digits = 1;
                            // The points are centred in the 224 px grid, each digit 12 px plus a 1
                            // px gap; ceiling pieces over that area are redrawn after paint erases
                            // it.
                            short areaX = (short) (gridLeft + (224 - digits * 12 - (digits - 1) * 1) / 2);
                            short areaY = (short) (boardY + 100 + 26 + 26);
                            short areaW = (short) (digits * 12 + (digits - 1) * 1);
                            for (int i = 0; i < ceilingPieces.length && ceilingPieces[i].state != 2; i++) {
                                if (ceilingPieces[i].y + ceilingPieces[i].height >= areaY && ceilingPieces[i].y < areaY + 26
                                        && ceilingPieces[i].x + ceilingPieces[i].width >= areaX && ceilingPieces[i].x < areaX + areaW) {
                                    ceilingPieces[i].clipTo(areaX, areaY, areaW, (short) 26);
                                    ceilingPieces[i].dirty |= 1;
                                }
                            }
                            // The part below 1000 moves first, then 1000 per tick: 37400 takes one
                            // tick for 400 and 37 more for the thousands.
                            if (bonusPoints % 1000 != 0) {
                                score += bonusPoints % 1000;
                                bonusPoints -= bonusPoints % 1000;
                            } else {
                                bonusPoints -= 1000;
                                score += 1000;
                            }
                            scoreRedrawFlags = 3;
                            pointsFlags = 3;
                            tick--;
                        }
                        // The fire key works again from the tick the tally ends, or at once if the
                        // bonus was already 0.
                        bonusBlock = 0;
                    } else if (tick == 27) {
                        tierFlags = 2;
                        pointsFlags = 2;
                        int digits = 0;
                        for (int divisor = 1; bonusTier / divisor != 0; divisor *= 10) {
                            digits++;
                        }
                        if (digits < 1) digits = 1;
                        // The tier text is a 26 px label and its digits, centred within 198 px;
                        // the area erased is 78 px tall, covering the tier and points rows.
                        short areaX = (short) (gridLeft + (198 - (digits + 1) * 12 - (digits - 1) * 1) / 2);
                        short areaY = (short) (boardY + 100);
                        short areaW = (short) (26 + (digits + 1) * 12 + (digits - 1) * 1);
                        for (int i = 0; i < ceilingPieces.length && ceilingPieces[i].state != 2; i++) {
                            if (ceilingPieces[i].y + ceilingPieces[i].height >= areaY && ceilingPieces[i].y < areaY + 78
                                    && ceilingPieces[i].x + ceilingPieces[i].width >= areaX && ceilingPieces[i].x < areaX + areaW) {
                                ceilingPieces[i].clipTo(areaX, areaY, areaW, (short) 78);
                                ceilingPieces[i].dirty |= 1;
                            }
                        }
                    }
                    if (tick <= 27) {
                        tick++;
                        return;
                    }
                } else {
                    // With no bonus the icon blinks: on at ticks 0, 10, 20, 30, off 7 ticks later,
                    // and it stays on after tick 37.
                    if (tick % 10 == 0) {
                        iconFlags = 1;
                    } else if ((tick + 3) % 10 == 0) {
                        short areaX = (short) (gridLeft + 99);
                        short areaY = (short) (boardY + 100);
                        for (int i = 0; i < ceilingPieces.length && ceilingPieces[i].state != 2; i++) {
                            if (ceilingPieces[i].y + ceilingPieces[i].height >= areaY && ceilingPieces[i].y < areaY + 26
                                    && ceilingPieces[i].x + ceilingPieces[i].width >= areaX && ceilingPieces[i].x < areaX + 26) {
                                ceilingPieces[i].clipTo(areaX, areaY, (short) 26, (short) 26);
                                ceilingPieces[i].dirty |= 1;
                            }
                        }
                        iconFlags = 2;
                    }
                    if (tick <= 37) tick++;
                }
            }
            return;
        }
        // Drop, once no bubble is still waiting in its cell. The shake offset is removed and every
        // bubble moves down 24 px.
        if (dropping == 1 && markedCount == 0) {
            short lastCell;
            // lastCell is the last cell of row maxRow - 1; row maxRow holds no bubble, or the game
            // would have ended.
            if (rowParity == 1) lastCell = (short) (8 * maxRow - maxRow / 2 - 1);
            else lastCell = (short) (7 * maxRow + maxRow / 2 - 1);
            for (int cell = 0; cell <= lastCell; cell++) {
                if (gridIndex[cell] != -1) {
                    bubbles[gridIndex[cell]].move((short) -shiftX, (short) 24);
                    bubbles[gridIndex[cell]].dirty = 3;
                }
            }
            // Level mode keeps every cell index: gridTop moves down 24 px and maxRow shrinks, so
            // each row keeps its cells while the playable depth shortens.
            if (levelMode == 1) {
                // lower the ceiling by one row
                if (ceilingPieces[0].state == 4) {
                    for (int i = 0; i < ceilingPieces.length; i++) {
                        if (ceilingPieces[i].state == 2) {
                            ceilingPieces[i].state = 4;
                            ceilingPieces[i].setPosition(ceilingPieces[0].x, ceilingPieces[0].y);
                            ceilingPieces[i].dirty = 1;
                            break;
                        }
                    }
                } else {
                    ceilingPieces[0].state = 4;
                }
                ceilingPieces[0].setPosition(gridLeft, (short) (gridTop - 4));
                ceilingPieces[0].dirty = 1;
                gridTop += 24;
                maxRow--;
            } else {
                // push a new random row in at the top
                byte colors = 0;
                // Random mode pushes a new row at the top. It must have the other width than row
                // 0: with rowParity 1 row 0 has 8 cells, so the new row has 7 and rowParity flips
                // to 0.
                short rowSize = (short) (8 - rowParity);
                bubbleCount += rowSize;
                // Copies from the last cell down so no entry is overwritten before it has moved.
                for (int cell = lastCell; cell >= 0; cell--) {
                    gridIndex[cell + rowSize] = gridIndex[cell];
                    if (gridIndex[cell] != -1) {
                        colors |= 1 << bubbles[gridIndex[cell]].color;
                    }
                }
                rowParity ^= 1;
                for (int col = 0; col < rowSize; col++) {
                    int id;
                    // Takes the first free pool slot for each new bubble.
                    for (id = 0; id < bubbles.length && bubbles[id].state != 2; id++) {
                    }
                    Sprite bubble = bubbles[id];
                    gridIndex[col] = (short) id;
                    bubble.state = 4;
                    bubble.color = (byte) (Math.abs(random.nextInt()) % 8);
                    colors |= 1 << bubble.color;
                    short srcX = 0;
                    short srcY = 0;
                    if (bubble.color != 0) {
                        srcX = (short) (112 * bubble.color % ballSprites.getWidth());
                        srcY = (short) (112 * bubble.color / ballSprites.getWidth() * 28);
                    }
                    bubble.setImage(ballSprites, srcX, srcY, (short) 28, (short) 28, (byte) 4);
                    // After the flip, rowParity 0 means the new row is short, so it starts 14 px
                    // right.
                    bubble.setPosition((short) (gridLeft + (rowParity ^ 1) * 14 + col * 28), (short) (gridTop - 4));
                    bubble.dirty = 1;
                }
                activeCount += rowSize;
                lowestRow++;
                // colorCount is rebuilt from all colours now in the grid; it sets the next drop
                // timer.
                colorCount = 0;
                for (int i = 0; i < 8; i++) {
                    if ((colors & 1 << i) != 0) colorCount++;
                }
            }
            if (overlayActive == 1) stuckOverlay.move((short) -shiftX, (short) 24);
            shiftX = 0;
            dropping = 0;
            // The drop pushed a bubble into row maxRow: game over. The shot and next bubble switch
            // to their second frame pair, and the characters to their game-over frames.
            if (lowestRow >= maxRow) {
                gameOver = 1;
                GameCanvas.playSound(gameOverSoundId, 0);
                activeBubble.frame += 2;
                activeBubble.state |= 0x1000;
                activeBubble.resetClip();
                activeBubble.dirty = 1;
                if (effectBubble.intersects(activeBubble)) {
                    effectBubble.clipTo(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                    effectBubble.dirty |= 1;
                }
                bobBubble.frame += 2;
                bobBubble.state |= 0x1000;
                if (bobMoving == 0) bobBubble.resetClip();
                bobBubble.dirty |= 1;
                bubBubble.frame = 5;
                bubBubble.resetClip();
                bubBubble.dirty = 3;
                bobPlayer.frame = 8;
                bobPlayer.resetClip();
                bobPlayer.oldX = bobPlayer.x;
                bobPlayer.oldY = bobPlayer.y;
                bobPlayer.dirty = 3;
                if (bubbleStar.intersects(bobPlayer)) {
                    bubbleStar.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                    bubbleStar.dirty |= 1;
                }
                return;
            }
            dropTimer = (short) (colorCount + 4);
            shiftCycle = 1;
        }
        // Moves the shot along its path: the area it leaves is repainted, then it advances pixel
        // by pixel until it touches a bubble or the top, or uses up this tick's steps.
        if (shooting == 1) {
            if (intersectsClip(activeBubble)) {
                updateDirty(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                redrawFlags |= 1;
            }
            int last = collectGridIndices(activeBubble);
            for (int i = 0; i <= last; i++) {
                if (gridIndex[clusterIndex[i]] != -1) {
                    bubbles[gridIndex[clusterIndex[i]]].clipTo(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                    bubbles[gridIndex[clusterIndex[i]]].dirty |= 1;
                }
            }
            if (bubBubble.intersects(activeBubble)) {
                bubBubble.clipTo(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                bubBubble.dirty |= 1;
            }
            if (effectBubble.intersects(activeBubble)) {
                effectBubble.clipTo(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                effectBubble.dirty |= 1;
            }
            if (bobBubble.intersects(activeBubble)) {
                bobBubble.clipTo(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                bobBubble.dirty |= 1;
            }
            if (bobPlayer.intersects(activeBubble)) {
                bobPlayer.clipTo(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                bobPlayer.dirty |= 1;
            }
            if (bubbleStar.intersects(activeBubble)) {
                bubbleStar.clipTo(activeBubble.x, activeBubble.y, (short) 28, (short) 28);
                bubbleStar.dirty |= 1;
            }
            activeBubble.oldX = activeBubble.x;
            activeBubble.oldY = activeBubble.y;
            activeBubble.dirty = 3;
            short stepCount;
            // Steps follow the larger component of the direction: if it were 32, the shot would
            // move 32 * 22 / 32 = 22 px along that axis this tick, the other axis in proportion.
            if (gradientY[launchSlope] >= gradientX[launchSlope]) stepCount = (short) (gradientY[launchSlope] * 22 / 32);
            else stepCount = (short) (gradientX[launchSlope] * 22 / 32);
            int bounced = 0;
            int step = 1;
            // move the shot pixel by pixel until it sticks to the grid or the ceiling
            steps:
            while (step <= stepCount) {
                // Positions are computed from oldX as if no wall existed and mirrored whenever
                // they cross one, so after a reflection the flag restores the direction the
                // formula needs. The last reflection leaves bounceDir right for the next tick,
                // which starts from the mirrored position.
                if (bounced == 1) {
                    bounceDir ^= 1;
                    bounced = 0;
                }
                if (gradientY[launchSlope] >= gradientX[launchSlope]) {
                    activeBubble.x = (short) (activeBubble.oldX + (2 * bounceDir - 1) * (step * gradientX[launchSlope] * 22 / 32) / stepCount);
                    activeBubble.y = (short) (activeBubble.oldY - step);
                } else {
                    activeBubble.x = (short) (activeBubble.oldX + (2 * bounceDir - 1) * step);
                    activeBubble.y = (short) (activeBubble.oldY - step * gradientY[launchSlope] * 22 / 32 / stepCount);
                }
                if (bounceDir == 1) {
                    if (activeBubble.x + 28 > wallRight) {
                        bounceDir = 0;
                        // Mirrors the right edge about the wall: if x + 28 is 5 px beyond
                        // wallRight, the new x + 28 lies 5 px inside it.
                        activeBubble.x = (short) (2 * wallRight - activeBubble.x - 56);
                        activeBubble.clipX = activeBubble.x;
                        bounced = 1;
                    }
                } else if (activeBubble.x < wallLeft) {
                    bounceDir = 1;
                    activeBubble.x = (short) (2 * wallLeft - activeBubble.x);
                    activeBubble.clipX = activeBubble.x;
                    bounced = 1;
                }
                // Checks each cell the shot overlaps, last first; a standing bubble there may make
                // the shot stick in a free neighbour.
                int candidate = collectGridIndices(activeBubble);
                while (true) {
                    hit: {
                        if (candidate >= 0) {
                            skip: {
                                if (gridIndex[clusterIndex[candidate]] != -1) {
                                    Sprite target = bubbles[gridIndex[clusterIndex[candidate]]];
                                    // Slope 0: a shot level with the target, after removing the
                                    // shake, tries lower-right then lower-left; one to the right
                                    // tries lower-right, one to the left lower-left.
                                    if (launchSlope == 0) {
                                        if (activeBubble.x == target.x - shiftX ? tryStep(clusterIndex[candidate], (byte) 3) == 1 || tryStep(clusterIndex[candidate], (byte) 2) == 1
                                                : activeBubble.x > target.x - shiftX ? tryStep(clusterIndex[candidate], (byte) 3) == 1
                                                : tryStep(clusterIndex[candidate], (byte) 2) == 1) {
                                            break hit;
                                        }
                                    } else if (activeBubble.y + 28 > target.y + 7) {
                                        int third = -1;
                                        int first;
                                        int second;
                                        if (bounceDir == 1) {
                                            if (activeBubble.x < target.x - shiftX) {
                                                if (activeBubble.y < target.y) {
                                                    if (activeBubble.x + (activeBubble.y - (target.y - 28)) * gradientX[launchSlope] / gradientY[launchSlope]
                                                            <= target.x - shiftX - 14) {
                                                        // Leaving skip ignores this target: the path passes
                                                        // it without contact on this step.
                                                        break skip;
                                                    }
                                                    first = 1;
                                                    second = 2;
                                                } else if (activeBubble.y < target.y + 14) {
                                                    if (activeBubble.y - (target.x - shiftX - activeBubble.x) * gradientY[launchSlope] / gradientX[launchSlope] >= target.y) {
                                                        first = 2;
                                                        second = 1;
                                                    } else {
                                                        first = 1;
                                                        second = 2;
                                                    }
                                                } else {
                                                    if (activeBubble.y - (target.x - shiftX + 28 - activeBubble.x) * gradientY[launchSlope] / gradientX[launchSlope]
                                                            >= target.y + 28 - 7) {
                                                        break skip;
                                                    }
                                                    if (activeBubble.x < target.x - shiftX + 14 + 1) {
                                                        if (activeBubble.x + 28 <= target.x + 7 && activeBubble.x
                                                                + (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope] <= target.x - shiftX - 14) {
                                                            first = 1;
                                                            second = 2;
                                                            third = 3;
                                                        } else {
                                                            first = 2;
                                                            if (activeBubble.x + (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope]
                                                                    <= target.x - shiftX) {
                                                                second = 1;
                                                                third = 3;
                                                            } else {
                                                                second = 3;
                                                                third = 1;
                                                            }
                                                        }
                                                    } else if (activeBubble.x + (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope]
                                                            <= target.x - shiftX + 14) {
                                                        first = 2;
                                                        second = 3;
                                                    } else {
                                                        first = 3;
                                                        second = 2;
                                                    }
                                                }
                                            } else if (activeBubble.x < target.x - shiftX + 14) {
                                                if (activeBubble.y - (target.x - shiftX + 28 - activeBubble.x) * gradientY[launchSlope] / gradientX[launchSlope] >= target.y) {
                                                    break skip;
                                                }
                                                first = 3;
                                                second = 2;
                                            } else {
                                                if (activeBubble.x + (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope] > target.x - shiftX + 14 + 7) {
                                                    break skip;
                                                }
                                                first = 4;
                                                second = 3;
                                                third = 2;
                                            }
                                        } else if (activeBubble.x > target.x - shiftX) {
                                            if (activeBubble.y < target.y) {
                                                if (activeBubble.x - (activeBubble.y - (target.y - 28)) * gradientX[launchSlope] / gradientY[launchSlope]
                                                        >= target.x - shiftX + 14) {
                                                    break skip;
                                                }
                                                first = 4;
                                                second = 3;
                                            } else if (activeBubble.y < target.y + 14) {
                                                if (activeBubble.y - (activeBubble.x - (target.x - shiftX)) * gradientY[launchSlope] / gradientX[launchSlope] >= target.y) {
                                                    first = 3;
                                                    second = 4;
                                                } else {
                                                    first = 4;
                                                    second = 3;
                                                }
                                            } else {
                                                if (activeBubble.y - (activeBubble.x - (target.x - shiftX - 28)) * gradientY[launchSlope] / gradientX[launchSlope]
                                                        >= target.y + 28 - 7) {
                                                    break skip;
                                                }
                                                if (activeBubble.x >= target.x - shiftX + 14 - 1) {
                                                    if (activeBubble.x >= target.x + 28 - 7 && activeBubble.x
                                                            - (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope] >= target.x - shiftX + 14) {
                                                        first = 4;
                                                        second = 3;
                                                        third = 2;
                                                    } else {
                                                        first = 3;
                                                        if (activeBubble.x - (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope] >= target.x - shiftX) {
                                                            second = 4;
                                                            third = 2;
                                                        } else {
                                                            second = 2;
                                                            third = 4;
                                                        }
                                                    }
                                                } else if (activeBubble.x - (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope]
                                                        >= target.x - shiftX - 14) {
                                                    first = 3;
                                                    second = 2;
                                                } else {
                                                    first = 2;
                                                    second = 3;
                                                }
                                            }
                                        } else if (activeBubble.x > target.x - shiftX - 14) {
                                            if (activeBubble.y - (activeBubble.x - (target.x - shiftX - 28)) * gradientY[launchSlope] / gradientX[launchSlope] >= target.y) {
                                                break skip;
                                            }
                                            first = 2;
                                            second = 3;
                                        } else {
                                            if (activeBubble.x - (activeBubble.y - target.y) * gradientX[launchSlope] / gradientY[launchSlope] < target.x - shiftX - 14 - 7) {
                                                break skip;
                                            }
                                            first = 1;
                                            second = 2;
                                            third = 3;
                                        }
                                        // Tries the neighbours in order; a third of -1 means none,
                                        // and tryStep returns 0 for it.
                                        if (tryStep(clusterIndex[candidate], (byte) first) == 1 || tryStep(clusterIndex[candidate], (byte) second) == 1
                                                || tryStep(clusterIndex[candidate], (byte) third) == 1) {
                                            break hit;
                                        }
                                    }
                                }
                            }
                            // No contact with this cell: continue with the previous candidate.
                            candidate--;
                            continue;
                        }
                    }
                    // A candidate left here means a neighbour took the shot, so the search ends.
                    if (candidate >= 0) {
                        break;
                    }
                    // Above row 0 the shot sticks to the top row: the column comes from its x,
                    // rounding up when more than half a cell past a column, but only for early
                    // steps of the tick.
                    if (activeBubble.y < gridTop - 4) {
                        short column;
                        if (rowParity == 1) {
                            column = (short) ((activeBubble.x - gridLeft) / 28);
                            if ((activeBubble.x - gridLeft) % 28 > 14 && step < 7) {
                                column++;
                            }
                        } else {
                            column = (short) ((activeBubble.x - gridLeft - 14) / 28);
                            if ((activeBubble.x - gridLeft - 14) % 28 > 14 && step < 6) {
                                column++;
                            }
                        }
                        if (gridIndex[column] != -1) {
                            int dirA;
                            int dirB;
                            int dirC;
                            int dirD;
                            // If that top cell is taken, neighbours nearer the shot's side are
                            // tried first.
                            if (activeBubble.x < bubbles[gridIndex[column]].x - shiftX) {
                                dirA = 1;
                                dirB = 2;
                                dirC = 3;
                                dirD = 4;
                            } else {
                                dirA = 4;
                                dirB = 3;
                                dirC = 2;
                                dirD = 1;
                            }
                            if (tryStep(column, (byte) dirA) != 1 && tryStep(column, (byte) dirB) != 1 && tryStep(column, (byte) dirC) != 1) {
                                tryStep(column, (byte) dirD);
                            }
                            break;
                        }
                        // Direction 5 places the shot in the column cell itself.
                        tryStep(column, (byte) 5);
                        break;
                    }
                    // No contact: the next pixel step.
                    step++;
                    continue steps;
                }
                break;
            }
            // Not stuck this tick, so its clip is reset for the next paint.
            if (step > stepCount) activeBubble.resetClip();
        }
        // Aiming is frozen after a game over or a cleared round.
        if (gameOver != 1 && roundCleared != 1) {
            int aimChanged = 0;
            // Key-state bit 1 returns the aim to the middle.
            if ((Input.keyState & 1) != 0) {
                if (slopeIndex != 0) {
                    slopeIndex = 0;
                    aimChanged = 1;
                    slopeSteps = 0;
                    slopeDir = 0;
                }
            } else if ((Input.keyState & 8) != 0) {
                // Holding a key moves the aim by 1, then 4, then 9 per tick: from 0 it goes 1, 5,
                // 14, 23, capped at the table length minus 7.
                if (slopeIndex == 0) facing = 1;
                if (facing == 1) {
                    if (slopeIndex < gradientX.length - 7) {
                        if (slopeDir == 1) {
                            if (slopeSteps >= 2) {
                                slopeIndex += 9;
                            } else {
                                slopeIndex += 4;
                                slopeSteps++;
                            }
                            if (slopeIndex > gradientX.length - 7) slopeIndex = (short) (gradientX.length - 7);
                        } else {
                            slopeIndex++;
                            slopeDir = 1;
                            slopeSteps = 1;
                        }
                        aimChanged = 1;
                    }
                } else {
                    if (slopeDir == 1) {
                        if (slopeSteps >= 2) {
                            slopeIndex -= 9;
                        } else {
                            slopeIndex -= 4;
                            slopeSteps++;
                        }
                        // Turning past the middle flips to the other side and mirrors the index,
                        // so -3 becomes 3 facing the other way.
                        if (slopeIndex < 0) {
                            facing = 1;
                            slopeIndex = (short) -slopeIndex;
                        }
                    } else {
                        slopeIndex--;
                        slopeDir = 1;
                        slopeSteps = 1;
                    }
                    aimChanged = 1;
                }
            } else if ((Input.keyState & 4) != 0) {
                if (slopeIndex == 0) facing = 0;
                if (facing == 1) {
                    if (slopeDir == 2) {
                        if (slopeSteps >= 2) {
                            slopeIndex -= 9;
                        } else {
                            slopeIndex -= 4;
                            slopeSteps++;
                        }
                        if (slopeIndex < 0) {
                            facing = 0;
                            slopeIndex = (short) -slopeIndex;
                        }
                    } else {
                        slopeIndex--;
                        slopeDir = 2;
                        slopeSteps = 1;
                    }
                    aimChanged = 1;
                } else if (slopeIndex < gradientX.length - 7) {
                    if (slopeDir == 2) {
                        if (slopeSteps >= 2) {
                            slopeIndex += 9;
                        } else {
                            slopeIndex += 4;
                            slopeSteps++;
                        }
                        if (slopeIndex > gradientX.length - 7) slopeIndex = (short) (gradientX.length - 7);
                    } else {
                        slopeIndex++;
                        slopeDir = 2;
                        slopeSteps = 1;
                    }
                    aimChanged = 1;
                }
            } else {
                slopeSteps = 0;
                slopeDir = 0;
            }
            // After an aim change the old arrow box is erased (bit 2) and the new arrow drawn (bit
            // 1). Everything under the old box is repainted over the background: effectBubble, the
            // shot or next bubble, grid rows, bubBubble.
            if (aimChanged == 1) {
                redrawFlags = 3;
                effectBubble.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
                effectBubble.dirty |= 1;
                if (shooting == 0) {
                    activeBubble.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
                    activeBubble.dirty |= 1;
                } else if (intersectsClip(bobBubble)) {
                    bobBubble.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
                    bobBubble.dirty |= 1;
                }
                // First cell of row maxRow - 2, in either row layout; only rows maxRow - 2 and
                // maxRow - 1 are checked against the arrow box. When that is negative, the box may
                // reach the ceiling pieces instead.
                int cell = (8 - (rowParity ^ 1)) * (maxRow - 2) + (-2 * rowParity + 1) * ((maxRow - 2) / 2);
                if (cell < 0) {
                    if (levelMode == 1 && dirtyY < gridTop - 4) {
                        for (int i = 0; i < ceilingPieces.length && ceilingPieces[i].state != 2; i++) {
                            if (intersectsClip(ceilingPieces[i])) {
                                ceilingPieces[i].clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
                                ceilingPieces[i].dirty |= 1;
                            }
                        }
                    }
                    cell = 0;
                }
                short cellEnd = (short) ((8 - (rowParity ^ 1)) * maxRow + (-2 * rowParity + 1) * (maxRow / 2));
                for (; cell < cellEnd; cell++) {
                    if (gridIndex[cell] == -1) continue;
                    Sprite bubble = bubbles[gridIndex[cell]];
                    if (intersectsClip(bubble)) {
                        bubble.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
                        bubble.dirty |= 1;
                    }
                }
                if (intersectsClip(bubBubble)) {
                    bubBubble.clipTo(dirtyX, dirtyY, dirtyW, dirtyH);
                    bubBubble.dirty |= 1;
                }
                // New arrow points and box; the old box is saved for the erase.
                computeTrajectory();
                // The star steps forward or back through its six spots with the direction of the
                // turn, wrapping from 5 to 0 and back.
                if (slopeDir == 1) {
                    bubbleStar.index++;
                } else if (slopeDir == 2) {
                    bubbleStar.index--;
                } else {
                    bubbleStar.index = 0;
                }
                if (bubbleStar.index >= 6) {
                    bubbleStar.index = 0;
                } else if (bubbleStar.index < 0) {
                    bubbleStar.index = 5;
                }
                bubbleStar.oldX = bubbleStar.x;
                bubbleStar.oldY = bubbleStar.y;
                bubbleStar.setPosition((short) (boardX + starOffsetX[bubbleStar.index]), (short) (boardY + starOffsetY[bubbleStar.index]));
                bubbleStar.dirty = 3;
                bobPlayer.oldX = bobPlayer.x;
                bobPlayer.oldY = bobPlayer.y;
                // While aiming, bobPlayer stands 8 px left and shows frame 10 plus the star's
                // spot.
                if (bobPlayer.state != 4) {
                    bobPlayer.state = 4;
                    bobPlayer.setPosition((short) (boardX + 218), (short) (boardY + 332));
                } else {
                    bobPlayer.resetClip();
                }
                bobPlayer.frame = (short) (10 + bubbleStar.index);
                bobPlayer.dirty = 3;
            } else if (bobPlayer.state == 4) {
                bobPlayer.state = 1;
                bobPlayer.frame = 0;
                bobPlayer.oldX = bobPlayer.x;
                bobPlayer.oldY = bobPlayer.y;
                bobPlayer.setPosition((short) (boardX + 226), (short) (boardY + 332));
                bobPlayer.dirty = 3;
            } else if (bobPlayer.state == 1) {
                if (random.nextInt() % 17 == 0) {
                    if (random.nextInt() % 3 == 0) {
                        bobPlayer.frame = (short) (2 + Math.abs(random.nextInt() % 2));
                        bobPlayer.state = 3;
                    } else {
                        bobPlayer.frame = 1;
                        bobPlayer.state = 2;
                    }
                    bobPlayer.oldX = bobPlayer.x;
                    bobPlayer.oldY = bobPlayer.y;
                    bobPlayer.resetClip();
                    bobPlayer.dirty = 3;
                }
            } else if (bobPlayer.state == 3) {
                if (random.nextInt() % 18 == 0) {
                    bobPlayer.frame = 0;
                    bobPlayer.state = 1;
                    bobPlayer.resetClip();
                    bobPlayer.dirty = 3;
                } else if (random.nextInt() % 5 == 0) {
                    bobPlayer.frame++;
                    if (bobPlayer.frame > 3) bobPlayer.frame = 2;
                    bobPlayer.resetClip();
                    bobPlayer.dirty = 3;
                }
            } else if (bobPlayer.state == 2 && random.nextInt() % 4 == 0) {
                bobPlayer.frame = 0;
                bobPlayer.state = 1;
                bobPlayer.resetClip();
                bobPlayer.dirty = 3;
            }
            // If bobPlayer moved or changed frame, the arrow under its old rectangle is redrawn,
            // and so is the star if the old rectangle covered it.
            if ((bobPlayer.dirty & 2) != 0) {
                if (intersectsOld(bobPlayer)) {
                    updateDirty(bobPlayer.oldX, bobPlayer.oldY, (short) 72, (short) 64);
                    redrawFlags |= 1;
                }
                if (bobPlayer.oldY + 64 >= bubbleStar.y && bobPlayer.oldY < bubbleStar.y + 10 && bobPlayer.oldX + 72 >= bubbleStar.x && bobPlayer.oldX < bubbleStar.x + 10) {
                    bubbleStar.clipTo(bobPlayer.oldX, bobPlayer.oldY, (short) 72, (short) 64);
                    bubbleStar.dirty |= 1;
                }
            }
        }
    }

    /**
     * Fixes the shot in the given cell and resolves it: three or more of its colour pop, groups
     * cut off from row 0 are marked to fall, and the round, game-over and drop checks run. Then
     * the next bubble becomes the shot and a new next bubble starts sliding in.
     */
    private static void placeBubble(int fullRow, short row, short col, short cell) {
        shooting = 0;
        // shiftX is added so the shot lines up with the shaken grid.
        if (fullRow == 1) activeBubble.setPosition((short) (shiftX + gridLeft + col * 28), (short) (gridTop + row * 24 - 4));
        else activeBubble.setPosition((short) (shiftX + gridLeft + 14 + col * 28), (short) (gridTop + row * 24 - 4));
        if (intersectsClip(activeBubble)) {
            updateDirty(activeBubble.x, activeBubble.y, activeBubble.width, activeBubble.height);
            redrawFlags |= 1;
        }
        if (bubBubble.intersects(activeBubble)) {
            bubBubble.clipTo(activeBubble.x, activeBubble.y, activeBubble.width, activeBubble.height);
            bubBubble.dirty |= 1;
        }
        if (bobPlayer.intersects(activeBubble)) {
            bobPlayer.clipTo(activeBubble.x, activeBubble.y, activeBubble.width, activeBubble.height);
            bobPlayer.dirty |= 1;
        }
        if (row > lowestRow) lowestRow = row;
        gridIndex[cell] = activeBubble.index;
        bubbleCount++;
        short cellCount;
        if (rowParity == 1) cellCount = (short) (8 * (maxRow + 1) - (maxRow + 1) / 2);
        else cellCount = (short) (7 * (maxRow + 1) + (maxRow + 1) / 2);
        // The flood fill below relies on all marks in rows 0 to maxRow being 0.
        for (short i = 0; i < cellCount; i++) {
            gridMark[i] = 0;
        }
        matchCount = 0;
        floodMark(cell, activeBubble.color, fullRow, row, col);
        // Each popped bubble scores 20, so 4 give 80. The landed shot is part of the group, since
        // floodMark starts from it.
        if (matchCount >= 3) {
            score += 20 * matchCount;
            bubbleCount -= matchCount;
            // Popped bubbles become state 16 (explosion on the next tick) and leave the blink
            // list, the active count and their cells; every mark is cleared.
            for (short i = (short) (cellCount - 1); i >= 0; i--) {
                if ((gridMark[i] & 2) != 0) {
                    if ((bubbles[gridIndex[i]].state & 8) != 0) removeBlink(gridIndex[i]);
                    activeCount--;
                    bubbles[gridIndex[i]].state = 16;
                    fallingCount++;
                    gridIndex[i] = -1;
                }
                gridMark[i] = 0;
            }
            short usedCells;
            // Cells in rows 0 to maxRow - 1. The scan below stops before row 0, whose bubbles
            // always hang from the top.
            if (rowParity == 1) usedCells = (short) (8 * maxRow - maxRow / 2);
            else usedCells = (short) (7 * maxRow + maxRow / 2);
            int anyLoose = 0;
            // find groups no longer connected to the top row; bubbles already marked to fall by an
            // earlier shot are still in gridIndex, but they start no group
            for (short start = (short) (usedCells - 1); start >= 8 - (rowParity ^ 1); start--) {
                if (gridMark[start] == 0 && gridIndex[start] != -1 && (bubbles[gridIndex[start]].state & 0x40) == 0) {
                    short startRow = (short) (start / 15 * 2);
                    short startCol = (short) (start % 15);
                    int startFull = 1;
                    if (rowParity == 1) {
                        if (startCol >= 8) {
                            startRow++;
                            startCol -= 8;
                            startFull = 0;
                        }
                    } else if (startCol >= 7) {
                        startRow++;
                        startCol -= 7;
                    } else {
                        startFull = 0;
                    }
                    // Fills the start's group of any colour, then relabels its marks 4 if it
                    // touches row 0 and 8 if it hangs free.
                    reachedTop = 0;
                    floodGroup(start, startFull, startRow, startCol);
                    int mark;
                    if (reachedTop == 1) {
                        mark = 4;
                    } else {
                        mark = 8;
                        anyLoose = 1;
                    }
                    for (short i = (short) (8 - (rowParity ^ 1)); i < usedCells; i++) {
                        if (gridMark[i] == 1) {
                            gridMark[i] = (byte) mark;
                        }
                    }
                }
            }
            // Loose bubbles are marked to fall with counters 1, 2, 3 ... from the last cell up,
            // leave bubbleCount, and keep their cell in index.
            if (anyLoose == 1) {
                short delay = 1;
                // Loose bubbles fall bottom cell first, one tick apart. Those already marked keep
                // their place in the count.
                for (short i = (short) (usedCells - 1); i >= (short) (8 - (rowParity ^ 1)); i--) {
                    if (gridMark[i] == 8 && (bubbles[gridIndex[i]].state & 0x40) == 0) {
                        bubbles[gridIndex[i]].state |= 0x40;
                        bubbles[gridIndex[i]].counter = delay;
                        delay++;
                        markedCount++;
                        bubbles[gridIndex[i]].index = i;
                        bubbleCount--;
                    }
                }
                // Scores 10 * 2^n for n newly loose bubbles, n capped at 17: 1 gives 20, 3 give
                // 80.
                short shift = (short) (delay - 1);
                if (shift > 17) shift = 17;
                score += 10 * (1 << shift);
            }
            scoreRedrawFlags = 3;
            // The last standing bubble gone in level mode clears the round: the bonus is set as in
            // checkCheatCode and the clear animation starts.
            if (levelMode == 1 && bubbleCount <= 0) {
                roundCleared = 1;
                bonusTier = (short) (tick / 14);
                bonusPoints = 50000 - (bonusTier - 5) * 840;
                if (bonusPoints > 50000) bonusPoints = 50000;
                if (bonusPoints > 0) {
                    bonusRoll = 1;
                    bonusBlock = 1;
                } else {
                    bonusPoints = 0;
                    bonusRoll = 0;
                }
                tick = 0;
                activeBubble = bobBubble;
                bubBubble.frame = 12;
                bubBubble.resetClip();
                bubBubble.dirty = 3;
                bobPlayer.frame = 4;
                bobPlayer.resetClip();
                bobPlayer.oldX = bobPlayer.x;
                bobPlayer.oldY = bobPlayer.y;
                bobPlayer.dirty = 3;
                bobPlayer.index = 0;
                if (intersectsClip(bobPlayer)) {
                    updateDirty(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                    redrawFlags |= 1;
                }
                if (bubbleStar.intersects(bobPlayer)) {
                    bubbleStar.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                    bubbleStar.dirty |= 1;
                }
                GameCanvas.playSound(levelDoneSoundId, 1);
                return;
            }
            // Colours of the bubbles still standing; a drop in their count brings the next drop
            // closer.
            colorMask = 0;
            short gridCells;
            if (rowParity == 1) gridCells = (short) (8 * (maxRow + 1) - (maxRow + 1) / 2);
            else gridCells = (short) (7 * (maxRow + 1) + (maxRow + 1) / 2);
            for (short i = 0; i < gridCells; i++) {
                if (gridIndex[i] != -1 && (bubbles[gridIndex[i]].state & 0x40) == 0) {
                    colorMask |= 1 << bubbles[gridIndex[i]].color;
                }
            }
            short previousColors = colorCount;
            colorCount = 0;
            for (short i = 0; i < 8; i++) {
                if ((1 << i & colorMask) != 0) colorCount++;
            }
            // Losing colours removes that many shots from the timer, never below 2, and only while
            // it is above 2: timer 6 with colours going from 5 to 3 becomes 4.
            if (dropTimer > 2 && previousColors != colorCount) {
                dropTimer -= previousColors - colorCount;
                if (dropTimer < 2) dropTimer = 2;
            }
            // Start at the last cell of the old lowestRow and scan upward for the lowest remaining
            // bubble. lowestRow is -1 if none remain, so the row that comes in next is row 0.
            short scan = (short) ((8 - (rowParity ^ 1)) * (lowestRow + 1) + (-2 * rowParity + 1) * ((lowestRow + 1) / 2) - 1);
            lowestRow = -1;
            for (; scan >= 0; scan--) {
                if (gridIndex[scan] != -1 && (bubbles[gridIndex[scan]].state & 0x40) == 0) {
                    lowestRow = (short) (scan / 15 * 2);
                    if (scan % 15 >= 8 - (rowParity ^ 1)) lowestRow++;
                    break;
                }
            }
        } else {
            // No match: the shot stays as a grid bubble (state 4 instead of 0x800) and the overlay
            // animation plays on it.
            stuckOverlay.frame = 0;
            stuckOverlay.setPosition(activeBubble.x, activeBubble.y);
            stuckOverlay.index = activeBubble.index;
            overlayActive = 1;
            activeBubble.state ^= 0x800;
            activeBubble.state |= 4;
        }
        // A bubble in row maxRow ends the game; the next bubble is snapped into the shooter if
        // bubBubble was carrying it, and all switch to their game-over frames.
        if (lowestRow >= maxRow) {
            gameOver = 1;
            GameCanvas.playSound(gameOverSoundId, 0);
            bobBubble.frame += 2;
            bobBubble.state |= 0x1000;
            bobBubble.dirty |= 1;
            if (bubBubble.state == 9) {
                bobBubble.setPosition((short) (shooterX - 14), (short) (shooterY - 14));
                bobBubble.dirty |= 2;
                if (intersectsOld(bobBubble)) {
                    updateDirty(bobBubble.oldX, bobBubble.oldY, (short) 28, (short) 28);
                    redrawFlags |= 1;
                }
            } else if (bobMoving == 0) {
                bobBubble.resetClip();
            }
            if (effectBubble.intersects(bobBubble)) {
                effectBubble.clipTo(bobBubble.x, bobBubble.y, bobBubble.width, bobBubble.height);
                effectBubble.dirty |= 1;
            }
            activeBubble = bobBubble;
            bubBubble.frame = 5;
            bubBubble.resetClip();
            bubBubble.dirty = 3;
            bobPlayer.frame = 8;
            bobPlayer.resetClip();
            bobPlayer.oldX = bobPlayer.x;
            bobPlayer.oldY = bobPlayer.y;
            bobPlayer.dirty = 3;
            if (bubbleStar.intersects(bobPlayer)) {
                bubbleStar.clipTo(bobPlayer.x, bobPlayer.y, (short) 72, (short) 64);
                bubbleStar.dirty |= 1;
            }
            return;
        }
        // The drop starts when the timer runs out, or at once in random mode when the board is
        // empty, so a new row comes in.
        if (--dropTimer <= 0 || levelMode == 0 && bubbleCount <= 0) {
            dropping = 1;
        }
        short nextCount;
        if (rowParity == 1) nextCount = (short) (8 * (maxRow + 1) - (maxRow + 1) / 2);
        else nextCount = (short) (7 * (maxRow + 1) + (maxRow + 1) / 2);
        for (short i = 0; i < nextCount; i++) {
            gridMark[i] = 0;
        }
        colorMask = 0;
        // Finds the last cell of row maxRow in either row layout and collects the reachable
        // colours from there.
        short lastCell = (short) (nextCount - 1);
        short lastCol = (short) (lastCell % 15);
        int lastFull = 1;
        if (rowParity == 1) {
            if (lastCol >= 8) {
                lastCol -= 8;
                lastFull = 0;
            }
        } else if (lastCol >= 7) {
            lastCol -= 7;
        } else {
            lastFull = 0;
        }
        markCluster(lastCell, lastFull, maxRow, lastCol);
        // If the shot landed while bubBubble was still loading, the load is finished at once: the
        // next bubble goes to the shooter and the characters return to rest.
        if (bubBubble.state == 9 || bubBubble.state == 8 || bubBubble.state == 7) {
            bobBubble.setPosition((short) (shooterX - 14), (short) (shooterY - 14));
            bobBubble.dirty = 3;
            if (intersectsOld(bobBubble)) {
                updateDirty(bobBubble.oldX, bobBubble.oldY, (short) 28, (short) 28);
                redrawFlags |= 1;
            }
            effectBubble.frame = 0;
            effectBubble.resetClip();
            effectBubble.dirty = 3;
            updateDirty(effectBubble.x, effectBubble.y, (short) 34, (short) 26);
            redrawFlags |= 1;
            bubBubble.frame = 0;
            bubBubble.state = 1;
            bubBubble.resetClip();
            bubBubble.dirty = 3;
        }
        // The next bubble becomes the shot by swapping state 0x400 for 0x800; the first free pool
        // slot becomes the new next bubble.
        activeBubble = bobBubble;
        activeBubble.state ^= 0x400;
        activeBubble.state |= 0x800;
        for (short id = 0; id < bubbles.length; id++) {
            if (bubbles[id].state == 2) {
                bobBubble = bubbles[id];
                bobBubble.index = id;
                break;
            }
        }
        // colorMask was just filled by markCluster. It is 0 only when random rows were emptied;
        // any colour may come then, as the new row may bring any, and the loop ends.
        if (colorMask == 0) colorMask = -1;
        do {
            bobBubble.color = (byte) (Math.abs(random.nextInt()) % 8);
        } while ((1 << bobBubble.color & colorMask) == 0);
        short srcX = 0;
        short srcY = 0;
        if (bobBubble.color != 0) {
            srcX = (short) (112 * bobBubble.color % ballSprites.getWidth());
            srcY = (short) (112 * bobBubble.color / ballSprites.getWidth() * 28);
        }
        bobBubble.setImage(ballSprites, srcX, srcY, (short) 28, (short) 28, (byte) 4);
        bobBubble.setPosition((short) (boardX + 62 - 28 + 1), (short) (boardY + 368));
        bobBubble.clipX = (short) (boardX + 62);
        bobBubble.clipW = 1;
        bobMoving = 1;
        bobBubble.oldX = bobBubble.x;
        bobBubble.oldY = bobBubble.y;
        bobBubble.dirty = 1;
        // activeCount gains the new next bubble, which may now blink.
        bobBubble.state = 1024;
        activeCount++;
    }

    /**
     * Walks through empty cells, and cells of bubbles waiting to fall, reachable from the starting
     * cell, and adds the colour of each standing bubble it meets to colorMask without passing it.
     * Started at the last cell of row maxRow, it yields the colours the shot can reach.
     */
    private static void markCluster(short cell, int fullRow, short row, short col) {
        gridMark[cell] = 1;
        if (gridIndex[cell] != -1 && (bubbles[gridIndex[cell]].state & 0x40) == 0) {
            colorMask |= 1 << bubbles[gridIndex[cell]].color;
            return;
        }
        if (row > 0) {
            // A full row's end cell has no diagonal neighbour on the wall side, so the walk jumps
            // to the same end cell two rows away (cell minus or plus 15).
            if (fullRow == 1 && col == 0) {
                if (row > 1 && gridMark[cell - 15] == 0) markCluster((short) (cell - 15), fullRow, (short) (row - 2), (short) 0);
            } else if (gridMark[cell - 8] == 0) {
                markCluster((short) (cell - 8), fullRow ^ 1, (short) (row - 1), (short) (col - fullRow));
            }
            if (fullRow == 1 && col == 7) {
                if (row > 1 && gridMark[cell - 15] == 0) markCluster((short) (cell - 15), fullRow, (short) (row - 2), col);
            } else if (gridMark[cell - 8 + 1] == 0) {
                markCluster((short) (cell - 8 + 1), fullRow ^ 1, (short) (row - 1), (short) (col + (fullRow ^ 1)));
            }
        }
        if (col > 0 && gridMark[cell - 1] == 0) {
            markCluster((short) (cell - 1), fullRow, row, (short) (col - 1));
        }
        if (col < 7 - (fullRow ^ 1) && gridMark[cell + 1] == 0) {
            markCluster((short) (cell + 1), fullRow, row, (short) (col + 1));
        }
        if (row < maxRow) {
            if (fullRow == 1 && col == 0) {
                if (row < maxRow - 1 && gridMark[cell + 15] == 0) markCluster((short) (cell + 15), fullRow, (short) (row + 2), (short) 0);
            } else if (gridMark[cell + 8 - 1] == 0) {
                markCluster((short) (cell + 8 - 1), fullRow ^ 1, (short) (row + 1), (short) (col - fullRow));
            }
            if (fullRow == 1 && col == 7) {
                if (row < maxRow - 1 && gridMark[cell + 15] == 0) {
                    markCluster((short) (cell + 15), fullRow, (short) (row + 2), col);
                    return;
                }
            } else if (gridMark[cell + 8] == 0) {
                markCluster((short) (cell + 8), fullRow ^ 1, (short) (row + 1), (short) (col + (fullRow ^ 1)));
            }
        }
    }

    /**
     * Marks every occupied cell joined to the start through occupied neighbours, regardless of
     * colour, and sets reachedTop if any lies in row 0. It goes down only to row maxRow - 1.
     */
    private static void floodGroup(short cell, int fullRow, short row, short col) {
        gridMark[cell] = 1;
        if (row == 0) reachedTop = 1;
        if (row > 0) {
            if ((fullRow != 1 || col != 0) && gridIndex[cell - 8] != -1 && gridMark[cell - 8] == 0) {
                floodGroup((short) (cell - 8), fullRow ^ 1, (short) (row - 1), (short) (col - fullRow));
            }
            if ((fullRow != 1 || col != 7) && gridIndex[cell - 8 + 1] != -1 && gridMark[cell - 8 + 1] == 0) {
                floodGroup((short) (cell - 8 + 1), fullRow ^ 1, (short) (row - 1), (short) (col + (fullRow ^ 1)));
            }
        }
        if (col > 0 && gridIndex[cell - 1] != -1 && gridMark[cell - 1] == 0) {
            floodGroup((short) (cell - 1), fullRow, row, (short) (col - 1));
        }
        if (col < 7 - (fullRow ^ 1) && gridIndex[cell + 1] != -1 && gridMark[cell + 1] == 0) {
            floodGroup((short) (cell + 1), fullRow, row, (short) (col + 1));
        }
        if (row < maxRow - 1) {
            if ((fullRow != 1 || col != 0) && gridIndex[cell + 8 - 1] != -1 && gridMark[cell + 8 - 1] == 0) {
                floodGroup((short) (cell + 8 - 1), fullRow ^ 1, (short) (row + 1), (short) (col - fullRow));
            }
            if ((fullRow != 1 || col != 7) && gridIndex[cell + 8] != -1 && gridMark[cell + 8] == 0) {
                floodGroup((short) (cell + 8), fullRow ^ 1, (short) (row + 1), (short) (col + (fullRow ^ 1)));
            }
        }
    }

    /**
     * Marks (bit 1) each occupied cell it visits, and flags (bit 2) and counts those of the given
     * colour. Only same-colour cells spread the search, so other colours are visited but not
     * crossed; nor are bubbles already marked to fall (0x40), which are counted elsewhere.
     */
    private static void floodMark(short cell, byte color, int fullRow, short row, short col) {
        gridMark[cell] |= 1;
        if (bubbles[gridIndex[cell]].color == color && (bubbles[gridIndex[cell]].state & 0x40) == 0) {
            gridMark[cell] |= 2;
            matchCount++;
            if (row > 0) {
                if ((fullRow != 1 || col != 0) && gridIndex[cell - 8] != -1 && (gridMark[cell - 8] & 1) == 0) {
                    floodMark((short) (cell - 8), color, fullRow ^ 1, (short) (row - 1), (short) (col - fullRow));
                }
                if ((fullRow != 1 || col != 7) && gridIndex[cell - 8 + 1] != -1 && (gridMark[cell - 8 + 1] & 1) == 0) {
                    floodMark((short) (cell - 8 + 1), color, fullRow ^ 1, (short) (row - 1), (short) (col + (fullRow ^ 1)));
                }
            }
            if (col > 0 && gridIndex[cell - 1] != -1 && (gridMark[cell - 1] & 1) == 0) {
                floodMark((short) (cell - 1), color, fullRow, row, (short) (col - 1));
            }
            if (col < 7 - (fullRow ^ 1) && gridIndex[cell + 1] != -1 && (gridMark[cell + 1] & 1) == 0) {
                floodMark((short) (cell + 1), color, fullRow, row, (short) (col + 1));
            }
            if (row < maxRow - 1) {
                if ((fullRow != 1 || col != 0) && gridIndex[cell + 8 - 1] != -1 && (gridMark[cell + 8 - 1] & 1) == 0) {
                    floodMark((short) (cell + 8 - 1), color, fullRow ^ 1, (short) (row + 1), (short) (col - fullRow));
                }
                if ((fullRow != 1 || col != 7) && gridIndex[cell + 8] != -1 && (gridMark[cell + 8] & 1) == 0) {
                    floodMark((short) (cell + 8), color, fullRow ^ 1, (short) (row + 1), (short) (col + (fullRow ^ 1)));
                }
            }
        }
    }

    /**
     * Finds the neighbour of a cell in a direction (1 left, 2 lower-left, 3 lower-right, 4 right,
     * 5 the cell itself) and places the shot there if it exists and is empty, returning 1;
     * otherwise 0.
     */
    private static int tryStep(short cell, byte direction) {
        short row = (short) (cell / 15 * 2);
        short col = (short) (cell % 15);
        int fullRow = 1;
        if (rowParity == 1) {
            if (col >= 8) {
                row++;
                col -= 8;
                fullRow = 0;
            }
        } else if (col >= 7) {
            row++;
            col -= 7;
        } else {
            fullRow = 0;
        }
        switch (direction) {
            case 1:
                if (col == 0) return 0;
                cell--;
                col--;
                break;
            case 2:
                // From a full row col c the lower-left is col c - 1 of the short row, 7 cells on;
                // from a short row col k it is col k of the full row, also 7 on.
                if (fullRow == 1) {
                    if (col == 0) return 0;
                    col--;
                    fullRow = 0;
                } else {
                    fullRow = 1;
                }
                cell += 7;
                row++;
                break;
            case 3:
                // Lower-right is 8 cells on: col c of the short row below a full row, or col k + 1
                // of the full row below a short one.
                if (fullRow == 1) {
                    if (col == 7) return 0;
                    fullRow = 0;
                } else {
                    col++;
                    fullRow = 1;
                }
                cell += 8;
                row++;
                break;
            case 4:
                if (fullRow == 1 && col == 7 || fullRow == 0 && col == 6) return 0;
                cell++;
                col++;
                break;
            case 5:
                break;
            default:
                return 0;
        }
        if (gridIndex[cell] != -1) return 0;
        placeBubble(fullRow, row, col, cell);
        return 1;
    }

    /**
     * Lists in clusterIndex the cells whose slots overlap the sprite's rectangle, at most cellsY
     * rows of cellsX cells and no row beyond maxRow, and returns the last index used, or -1 when
     * the sprite lies beyond the grid.
     */
    private static int collectGridIndices(Sprite sprite) {
        int last = -1;
        for (int i = 0; i < clusterIndex.length; i++) {
            clusterIndex[i] = -1;
        }
        // A sprite 30 px below gridTop starts at row 1; one just above row 0 still counts as row 0
        // unless it clears gridTop - 4 entirely.
        short row = (short) ((sprite.y - gridTop) / 24);
        if (row < 0) {
            if (sprite.y + sprite.height < gridTop - 4) return -1;
            row = 0;
        }
        if (row > maxRow) return -1;
        short col = (short) ((sprite.x - gridLeft) / 28);
        if (col < 0) {
            if (sprite.x + sprite.width <= gridLeft) return -1;
            col = 0;
        }
        if (col >= 8) return -1;
        short shiftedCol = (short) ((sprite.x - gridLeft - 14) / 28);
        if (shiftedCol < 0) shiftedCol = 0;
        int fullRow;
        // Decides from the row's parity whether it is full; later rows alternate.
        if (row % 2 == 0 && rowParity == 1 || row % 2 == 1 && rowParity == 0) fullRow = 1;
        else fullRow = 0;
        for (int r = row; r * 24 - 4 + gridTop < sprite.y + sprite.height && r < row + sprite.cellsY && r <= maxRow; r++) {
            if (fullRow == 1) {
                for (int c = col; sprite.x + sprite.width > c * 28 + gridLeft && c < col + sprite.cellsX && c < 8; c++) {
                    last++;
                    // Start of row r in each layout: with rowParity 1, 8r - r/2 gives 0, 8, 15,
                    // 23; with 0, 7r + r/2 gives 0, 7, 15, 22.
                    if (rowParity == 1) clusterIndex[last] = (short) (8 * r - r / 2 + c);
                    else clusterIndex[last] = (short) (7 * r + r / 2 + c);
                }
            } else {
                for (int c = shiftedCol; sprite.x + sprite.width > c * 28 + gridLeft + 14 && c < shiftedCol + sprite.cellsX && c < 7; c++) {
                    last++;
                    if (rowParity == 1) clusterIndex[last] = (short) (8 * r - r / 2 + c);
                    else clusterIndex[last] = (short) (7 * r + r / 2 + c);
                }
            }
            fullRow ^= 1;
        }
        return last;
    }

    /**
     * Draws the picker, credits or intro screen when one is active, otherwise the board: a full
     * repaint, or an erase pass over bit-2 rectangles followed by drawing every bit-1 item in
     * layer order. Returns true only for the board and then allows the next tick.
     */
    public static boolean paint(Graphics graphics, boolean fullRepaint) {
        if (numberPickMode == 1) {
            if (!fullRepaint && !needsRedraw) {
                if ((pickRedrawFlags & 2) != 0) {
                    if (GameCanvas.tileImage == null) GameCanvas.tileImage = Resources.loadImage("/tile");
                    // Erases the column of round numbers with the tiled background: 26 px per
                    // number plus 13 px between numbers.
                    graphics.setClip((screenWidth - 24) / 2, 26 + fontHeight, 25, 26 * (pickMax - pickMin + 1) + 13 * (pickMax - pickMin));
                    GameCanvas.drawTiled(graphics, GameCanvas.tileImage, 0, 0, 1, 1);
                    pickRedrawFlags ^= 2;
                }
            } else {
                if (GameCanvas.tileImage == null) GameCanvas.tileImage = Resources.loadImage("/tile");
                graphics.setClip(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                GameCanvas.drawTiled(graphics, GameCanvas.tileImage, 0, 0, 1, 1);
                dialogBox.clear();
                // The title is drawn twice, once shifted by 1 px in the shadow colour and once in
                // place.
                dialogBox.setText(new StringBuffer().append("%b").append(Texts.get("gselr")).append("%b").toString());
                dialogBox.layout(0, 0, screenWidth, 26 + fontHeight, Font.SIZE_LARGE);
                graphics.setColor(0xffffff);
                dialogBox.offsetY = 1;
                dialogBox.offsetX = 1;
                dialogBox.paint(graphics, true, false);
                graphics.setColor(0x087cc2);
                dialogBox.offsetY = 0;
                dialogBox.offsetX = 0;
                dialogBox.paint(graphics, true, false);
                pickRedrawFlags = 1;
                // up and down arrows below the round list
                short upX = (short) ((screenWidth - 52 - 12 - 1) / 2);
                // The arrows sit below the last number in view; each is a darker 12-line triangle
                // with an 11-line lighter inner triangle.
                short upY = (short) (26 + fontHeight + (pickMax - pickMin + 1) * 39);
                graphics.setColor(0xaba000);
                graphics.drawLine(upX, upY, upX + 26 - 1, upY);
                short upTop = (short) (upY + 1);
                for (int i = 0; i < 12; i++) {
                    graphics.drawLine(upX + i, upTop + i, upX + 26 - 1 - i, upTop + i);
                }
                graphics.setColor(0xffff00);
                short upInnerX = (short) (upX + 2);
                int line;
                for (line = 0; line < 11; line++) {
                    graphics.drawLine(upInnerX + line, upTop + line, upInnerX + 26 - 5 - line, upTop + line);
                }
                short downX = (short) (upInnerX + 37);
                short downY = (short) (upTop + line);
                graphics.setColor(0xaba000);
                graphics.drawLine(downX, downY, downX + 26 - 1, downY);
                short downBottom = (short) (downY - 1);
                for (int i = 0; i < 12; i++) {
                    graphics.drawLine(downX + i, downBottom - i, downX + 26 - 1 - i, downBottom - i);
                }
                graphics.setColor(0xffff00);
                short downInnerX = (short) (downX + 2);
                for (int i = 0; i < 11; i++) {
                    graphics.drawLine(downInnerX + i, downBottom - i, downInnerX + 26 - 5 - i, downBottom - i);
                }
            }
            // Each number is two 12 px digit cells. Shifting the strip by 12 px per digit value
            // puts that glyph under the clip: for 17 the tens cell shows the strip shifted 12 px,
            // the units cell 84 px.
            if ((pickRedrawFlags & 1) != 0) {
                short numberX = (short) ((screenWidth - 24) / 2);
                short numberY = (short) (26 + fontHeight);
                for (int i = 0; i <= pickMax - pickMin; i++) {
                    int value = pickMin + i;
                    if (value == pickCursor) {
                        graphics.setClip(numberX, numberY, 12, 26);
                        graphics.drawImage(pickNumbers, numberX - 12 * (value / 10), numberY, 0);
                        graphics.setClip(numberX + 12 + 1, numberY, 12, 26);
                        graphics.drawImage(pickNumbers, numberX + 12 + 1 - 12 * (value % 10), numberY, 0);
                    } else {
                        graphics.setClip(numberX, numberY, 12, 26);
                        graphics.drawImage(numbersImage, numberX - 12 * (value / 10), numberY, 0);
                        graphics.setClip(numberX + 12 + 1, numberY, 12, 26);
                        graphics.drawImage(numbersImage, numberX + 12 + 1 - 12 * (value % 10), numberY, 0);
                    }
                    numberY += 39;
                }
                pickRedrawFlags ^= 1;
            }
            return false;
        }
        // Counts paints during a numbered round before it is cleared, capped at 910; the intro and
        // credits also advance it, which times them.
        if (levelMode == 1 && roundCleared == 0 && tick < 910) tick++;
        if (creditsMode == 1) {
            if (fullRepaint || needsRedraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                dialogBox.clear();
                dialogBox.setText(Texts.get("end"));
                if (screenHeight > 100 && screenWidth > 100) {
                    if (screenHeight > 120 && screenWidth > 120) {
                        if (screenHeight > 230 && screenWidth > 230) dialogBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_LARGE);
                        else dialogBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_MEDIUM);
                    } else dialogBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
                } else dialogBox.layout(8, 0, screenWidth - 8, screenHeight + fontHeight, Font.SIZE_SMALL);
            }
            // The text first scrolls in line by line until the last page is in view, then slides
            // fully off the top and starts over from the bottom.
            if (creditsPhase == 0) {
                if (--creditsScroll <= -dialogBox.lineHeight) {
                    creditsScroll = 0;
                    dialogBox.scroll(1);
                    if (dialogBox.firstLine == dialogBox.lineCount - dialogBox.visibleLines) creditsPhase++;
                }
            } else if (--creditsScroll <= -dialogBox.visibleLines * dialogBox.lineHeight) {
                creditsPhase = 0;
                creditsScroll = screenHeight;
                dialogBox.resetScroll();
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            bubBubble.paint(graphics);
            bobPlayer.paint(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x087cc2);
            dialogBox.offsetY = creditsScroll + 1;
            dialogBox.offsetX = 1;
            dialogBox.paint(graphics, true, false);
            dialogBox.offsetX = 0;
            dialogBox.offsetY = creditsScroll;
            graphics.setColor(0xffffff);
            dialogBox.paint(graphics, true, false);
            return false;
        }
        if (roundIntro == 1) {
            if (fullRepaint || needsRedraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                dialogBox.clear();
                dialogBox.setText(new StringBuffer().append(Texts.get("ground")).append(" ").append(round + 1).append("\n\n")
                        .append(Texts.get("gre")).toString());
                dialogBox.layout(0, (screenHeight - fontHeight * 3) / 2, screenWidth, (screenHeight - fontHeight * 3) / 2 + fontHeight * 3, Font.SIZE_SMALL);
                graphics.setColor(0xffffff);
                dialogBox.paint(graphics, true, false);
            }
            return false;
        }
        // Erase pass: each rectangle with bit 2 set is refilled with the background, clipped to
        // its old position and size, before anything is drawn.
        if (!fullRepaint && !needsRedraw) {
            // erase old positions by redrawing the background under them
            if ((redrawFlags & 2) != 0) {
                graphics.setClip(savedX, savedY, savedW, savedH);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                redrawFlags ^= 2;
            }
            if ((bubBubble.dirty & 2) != 0) {
                graphics.setClip(bubBubble.oldX, bubBubble.oldY, 64, 60);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bubBubble.dirty ^= 2;
            }
            if ((effectBubble.dirty & 2) != 0) {
                graphics.setClip(effectBubble.oldX, effectBubble.oldY, 34, 26);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                effectBubble.dirty ^= 2;
            }
            if ((bobPlayer.dirty & 2) != 0) {
                graphics.setClip(bobPlayer.oldX, bobPlayer.oldY, 72, 64);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bobPlayer.dirty ^= 2;
            }
            if ((bubbleStar.dirty & 2) != 0) {
                graphics.setClip(bubbleStar.oldX, bubbleStar.oldY, 10, 10);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bubbleStar.dirty ^= 2;
            }
            if ((bobBubble.dirty & 2) != 0) {
                // While sliding, only the revealed part of the next bubble was drawn, so only that
                // part is erased.
                if (bobMoving == 1) {
                    int visibleW = Math.min(28, bobBubble.oldX + 28 - (boardX + 62));
                    graphics.setClip(Math.max(boardX + 62, bobBubble.oldX), bobBubble.oldY, visibleW, 28);
                } else {
                    graphics.setClip(bobBubble.oldX, bobBubble.oldY, 28, 28);
                }
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                bobBubble.dirty ^= 2;
            }
            for (int i = 0; i < bubbles.length; i++) {
                if ((bubbles[i].dirty & 2) != 0) {
                    graphics.setClip(bubbles[i].oldX, bubbles[i].oldY, bubbles[i].width, bubbles[i].height);
                    graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                    bubbles[i].dirty ^= 2;
                }
            }
            if ((scoreRedrawFlags & 2) != 0) {
                int digits = 0;
                for (int divisor = 1; score / divisor != 0; divisor *= 10) {
                    digits++;
                }
                if (digits < 2) digits = 2;
                graphics.setClip(boardX + 341 - digits * 13, boardY + 8, digits * 13 - 1, 26);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                scoreRedrawFlags ^= 2;
            }
            // Points are erased after each step of the tally, which lowers them by up to 1000;
            // sizing with bonusPoints + 1000 covers the digits shown before the step, as 1000
            // going to 0 still erases 4 digits.
            if ((pointsFlags & 2) != 0) {
                int digits = 0;
                for (int divisor = 1; (bonusPoints + 1000) / divisor != 0; divisor *= 10) {
                    digits++;
                }
                graphics.setClip(gridLeft + (224 - digits * 12 - (digits - 1) * 1) / 2, boardY + 100 + 26 + 26,
                        digits * 12 + (digits - 1) * 1, 26);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                pointsFlags ^= 2;
            }
            if ((tierFlags & 2) != 0) {
                int digits = 0;
                for (int divisor = 1; bonusTier / divisor != 0; divisor *= 10) {
                    digits++;
                }
                if (digits < 1) digits = 1;
                graphics.setClip(gridLeft + (198 - (digits + 1) * 12 - (digits - 1) * 1) / 2, boardY + 100,
                        26 + (digits + 1) * 12 + (digits - 1) * 1, 26);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                tierFlags ^= 2;
            }
            if ((iconFlags & 2) != 0) {
                graphics.setClip(gridLeft + 99, boardY + 100, 26, 26);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                iconFlags ^= 2;
            }
        } else {
            // Full repaint: the board is drawn whole, so pending erases are dropped and every draw
            // flag set elsewhere is honoured below.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            redrawFlags &= ~2;
            bubBubble.dirty &= ~2;
            effectBubble.dirty &= ~2;
            bobPlayer.dirty &= ~2;
            bubbleStar.dirty &= ~2;
            for (int i = 0; i < bubbles.length; i++) {
                bubbles[i].dirty &= ~2;
            }
            scoreRedrawFlags &= ~2;
            pointsFlags &= ~2;
            tierFlags &= ~2;
            iconFlags &= ~2;
        }
        // Layer order: ceiling, star, grid bubbles, overlay, arrow lines, characters, shot, next
        // bubble, effect, score, animating pool sprites, bonus text.
        if (levelMode == 1) {
            for (int i = 0; i < ceilingPieces.length && ceilingPieces[i].state != 2; i++) {
                if ((ceilingPieces[i].dirty & 1) != 0) {
                    ceilingPieces[i].paint(graphics);
                    ceilingPieces[i].dirty ^= 1;
                }
            }
        }
        if ((bubbleStar.dirty & 1) != 0) {
            bubbleStar.paint(graphics);
            bubbleStar.dirty ^= 1;
        }
        for (int cell = 0; cell < gridIndex.length; cell++) {
            if (gridIndex[cell] != -1 && (bubbles[gridIndex[cell]].dirty & 1) != 0) {
                bubbles[gridIndex[cell]].paint(graphics);
                bubbles[gridIndex[cell]].dirty ^= 1;
            }
        }
        if (overlayActive == 1) {
            stuckOverlay.paint(graphics);
        }
        if ((redrawFlags & 1) != 0) {
            graphics.setColor(0xffff53);
            graphics.setClip(redrawX, redrawY, redrawW, redrawH);
            graphics.drawLine(shooterX, shooterY, ptBx, ptBy);
            graphics.drawLine(shooterX, shooterY, ptCx, ptCy);
            graphics.drawLine(ptBx, ptBy, ptDx, ptDy);
            graphics.drawLine(ptBx, ptBy, ptEx, ptEy);
            redrawFlags ^= 1;
        }
        if ((bubBubble.dirty & 1) != 0) {
            bubBubble.paint(graphics);
            bubBubble.dirty ^= 1;
        }
        if ((bobPlayer.dirty & 1) != 0) {
            bobPlayer.paint(graphics);
            bobPlayer.dirty ^= 1;
        }
        if ((activeBubble.dirty & 1) != 0) {
            activeBubble.paint(graphics);
            activeBubble.dirty ^= 1;
        }
        if ((bobBubble.dirty & 1) != 0) {
            bobBubble.paint(graphics);
            bobBubble.dirty ^= 1;
            // While the next bubble slides in, a 4 x 5 px patch of background is redrawn at the
            // edge of its slot after it is drawn, so the bubble stays hidden there.
            int coverW = Math.min(4, boardX + 62 + 4 - bobBubble.x);
            if (bobMoving == 1 && coverW > 0) {
                graphics.setClip(Math.max(boardX + 62, bobBubble.x), boardY + 368, coverW, 5);
                graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if ((effectBubble.dirty & 1) != 0) {
            effectBubble.paint(graphics);
            effectBubble.dirty ^= 1;
        }
        // Draws digits right to left from boardX + 341, 13 px apart, at least two: 1250 draws 0,
        // 5, 2, 1 at offsets -13, -26, -39, -52.
        if ((scoreRedrawFlags & 1) != 0) {
            int digits = 0;
            for (int divisor = 1; score / divisor != 0; divisor *= 10) {
                digits++;
            }
            if (digits < 2) digits = 2;
            short digitX = (short) (boardX + 341);
            short digitY = (short) (boardY + 8);
            int divisor = 1;
            while (digits > 0) {
                digitX -= 13;
                graphics.setClip(digitX, digitY, 12, 26);
                graphics.drawImage(numbersImage, digitX - 12 * (score / divisor % 10), digitY, 0);
                digits--;
                divisor *= 10;
            }
            scoreRedrawFlags ^= 1;
        }
        for (int i = 0; i < bubbles.length; i++) {
            if ((bubbles[i].dirty & 1) != 0) {
                bubbles[i].paint(graphics);
                bubbles[i].dirty ^= 1;
            }
        }
        // The tier label is the glyph 120 px into the digit strip; its digits start 38 px to the
        // right. For tier 0 the divisor is set to 10, so a single 0 is drawn.
        if ((tierFlags & 1) != 0) {
            int divisor = 1;
            int digits = 0;
            for (; bonusTier / divisor != 0; divisor *= 10) {
                digits++;
            }
            if (digits < 1) {
                digits = 1;
                divisor = 10;
            }
            short labelX = (short) (gridLeft + (198 - (digits + 1) * 12 - (digits - 1) * 1) / 2);
            graphics.setClip(labelX, boardY + 100, 26, 26);
            graphics.drawImage(numbersImage, labelX - 120, boardY + 100, Graphics.TOP | Graphics.LEFT);
            short digitX = (short) (labelX + 38);
            short digitY = (short) (boardY + 100);
            for (int d = divisor / 10; d >= 1; d /= 10) {
                graphics.setClip(digitX, digitY, 12, 26);
                graphics.drawImage(numbersImage, digitX - 12 * (bonusTier / d % 10), digitY, 0);
                digitX += 13;
            }
            tierFlags ^= 1;
        }
        if ((pointsFlags & 1) != 0) {
            int divisor = 1;
            int digits = 0;
            for (; bonusPoints / divisor != 0; divisor *= 10) {
                digits++;
            }
            if (digits < 1) {
                digits = 1;
                divisor = 10;
            }
            short digitX = (short) (gridLeft + (224 - digits * 12 - (digits - 1) * 1) / 2);
            short digitY = (short) (boardY + 100 + 26 + 26);
            for (int d = divisor / 10; d >= 1; d /= 10) {
                graphics.setClip(digitX, digitY, 12, 26);
                graphics.drawImage(numbersImage, digitX - 12 * (bonusPoints / d % 10), digitY, 0);
                digitX += 13;
            }
            pointsFlags ^= 1;
        }
        if ((iconFlags & 1) != 0) {
            short iconX = (short) (gridLeft + 99);
            graphics.setClip(iconX, boardY + 100, 26, 26);
            // The no-bonus icon is the glyph 156 px into the digit strip.
            graphics.drawImage(numbersImage, iconX - 156, boardY + 100, Graphics.TOP | Graphics.LEFT);
            iconFlags ^= 1;
        }
        framePainted = 1;
        return true;
    }

    /**
     * True when the sprite's current rectangle meets the arrow box; touching edges count.
     */
    private static boolean intersectsClip(Sprite sprite) {
        return sprite.y + sprite.height >= dirtyY && sprite.y < dirtyY + dirtyH && sprite.x + sprite.width >= dirtyX && sprite.x < dirtyX + dirtyW;
    }

    private static boolean intersectsRedraw(Sprite sprite) {
        return sprite.y + sprite.height >= redrawY && sprite.y < redrawY + redrawH && sprite.x + sprite.width >= redrawX && sprite.x < redrawX + redrawW;
    }

    /**
     * Same test with the sprite's previous position.
     */
    private static boolean intersectsOld(Sprite sprite) {
        return sprite.oldY + sprite.height >= dirtyY && sprite.oldY < dirtyY + dirtyH && sprite.oldX + sprite.width >= dirtyX && sprite.oldX < dirtyX + dirtyW;
    }

    /**
     * Makes the whole arrow box the area to redraw the arrow lines into.
     */
    private static void saveRedraw() {
        redrawX = dirtyX;
        redrawY = dirtyY;
        redrawW = dirtyW;
        redrawH = dirtyH;
    }

    /**
     * Repaints the shot waiting in the shooter (or else the next bubble), the characters, star and
     * effect, clipped to the arrow's redraw area, so they are not overwritten where the arrow
     * passes.
     */
    private static void redrawRegion() {
        if (shooting == 0 && intersectsRedraw(activeBubble)) {
            activeBubble.clipTo(redrawX, redrawY, redrawW, redrawH);
            activeBubble.dirty |= 1;
        } else if (intersectsRedraw(bobBubble)) {
            bobBubble.clipTo(redrawX, redrawY, redrawW, redrawH);
            bobBubble.dirty |= 1;
        }
        if (intersectsRedraw(bubBubble)) {
            bubBubble.clipTo(redrawX, redrawY, redrawW, redrawH);
            bubBubble.dirty |= 1;
        }
        if (intersectsRedraw(bobPlayer)) {
            bobPlayer.clipTo(redrawX, redrawY, redrawW, redrawH);
            bobPlayer.dirty |= 1;
        }
        if (intersectsRedraw(bubbleStar)) {
            bubbleStar.clipTo(redrawX, redrawY, redrawW, redrawH);
            bubbleStar.dirty |= 1;
        }
        if (intersectsRedraw(effectBubble)) {
            effectBubble.clipTo(redrawX, redrawY, redrawW, redrawH);
            effectBubble.dirty |= 1;
        }
    }

    /**
     * Adds the part of the given rectangle inside the arrow box to the area where the arrow lines
     * are redrawn. With the box at x 100, width 100, a 28 px sprite at x 180 gives redrawX 180,
     * width min(28, 100 - 80) = 20.
     */
    private static void updateDirty(short x, short y, short width, short height) {
        if ((redrawFlags & 1) != 0) {
            // When a redraw is already pending and the area is not yet the full box, the area
            // grows to include the new part, and the sprites inside it are re-marked.
            if (redrawW != dirtyW || redrawH != dirtyH) {
                if (redrawX <= x) {
                    redrawW = (short) Math.max(redrawW, Math.min(dirtyX + dirtyW, x + width) - redrawX);
                } else {
                    short right = (short) (redrawX + redrawW);
                    redrawX = (short) Math.max(dirtyX, x);
                    redrawW = (short) (Math.max(Math.min(dirtyX + dirtyW, x + width), right) - redrawX);
                }
                if (redrawY <= y) {
                    redrawH = (short) Math.max(redrawH, Math.min(dirtyY + dirtyH, y + height) - redrawY);
                } else {
                    short bottom = (short) (redrawY + redrawH);
                    redrawY = (short) Math.max(dirtyY, y);
                    redrawH = (short) (Math.max(Math.min(dirtyY + dirtyH, y + height), bottom) - redrawY);
                }
                redrawRegion();
                return;
            }
        } else {
            if (dirtyX > x) {
                redrawX = dirtyX;
                redrawW = (short) Math.min(dirtyW, width - (dirtyX - x));
            } else {
                redrawX = x;
                redrawW = (short) Math.min(width, dirtyW - (x - dirtyX));
            }
            if (dirtyY > y) {
                redrawY = dirtyY;
                redrawH = (short) Math.min(dirtyH, height - (dirtyY - y));
                return;
            }
            redrawY = y;
            redrawH = (short) Math.min(height, dirtyH - (y - dirtyY));
        }
    }

    /**
     * Saves the old arrow box for erasing, then computes the arrow for the current aim. B lies 1.5
     * direction vectors from the shooter and C 11/16 of one behind; D and E are three-quarter
     * vectors from B along the directions 14 entries either side. An index past either end of the
     * table is mirrored back and its sign flipped.
     */
    private static void computeTrajectory() {
        savedX = dirtyX;
        savedY = dirtyY;
        savedW = dirtyW;
        savedH = dirtyH;
        short aimX = (short) gradientX[slopeIndex];
        int signDy = 1;
        int signEy = 1;
        short leftIndex;
        short rightIndex;
        int signDx;
        int signEx;
        if (slopeIndex == 0) {
            leftIndex = 14;
            rightIndex = 14;
            signDx = -1;
            signEx = 1;
        } else if (facing == 1) {
            leftIndex = (short) (slopeIndex + 14);
            signDx = -1;
            rightIndex = (short) (slopeIndex - 14);
            signEx = -1;
            if (leftIndex >= gradientX.length) {
                leftIndex = (short) (2 * (gradientX.length - 1) - leftIndex);
                signDy = -1;
            } else if (rightIndex < 0) {
                rightIndex = (short) -rightIndex;
                signEx = 1;
            }
        } else {
            aimX = (short) -aimX;
            leftIndex = (short) (slopeIndex - 14);
            signDx = 1;
            rightIndex = (short) (slopeIndex + 14);
            signEx = 1;
            if (rightIndex >= gradientX.length) {
                rightIndex = (short) (2 * (gradientX.length - 1) - rightIndex);
                signEy = -1;
            } else if (leftIndex < 0) {
                leftIndex = (short) -leftIndex;
                signDx = -1;
            }
        }
        // The arrow box is the bounding box of B, C, D and E, one pixel wider and taller to
        // include the end points.
        ptBx = (short) (shooterX + aimX * 6 / 4);
        ptBy = (short) (shooterY - gradientY[slopeIndex] * 6 / 4);
        ptCx = (short) (shooterX - aimX * 11 / 16);
        ptCy = (short) (shooterY + gradientY[slopeIndex] * 11 / 16);
        ptDx = (short) (ptBx + signDx * gradientX[leftIndex] * 6 / 8);
        ptDy = (short) (ptBy + signDy * gradientY[leftIndex] * 6 / 8);
        ptEx = (short) (ptBx + signEx * gradientX[rightIndex] * 6 / 8);
        ptEy = (short) (ptBy + signEy * gradientY[rightIndex] * 6 / 8);
        dirtyX = (short) Math.min(Math.min(Math.min(ptBx, ptCx), ptDx), ptEx);
        dirtyY = (short) Math.min(Math.min(Math.min(ptBy, ptCy), ptDy), ptEy);
        dirtyW = (short) (Math.max(Math.max(Math.max(ptBx, ptCx), ptDx), ptEx) - dirtyX + 1);
        dirtyH = (short) (Math.max(Math.max(Math.max(ptBy, ptCy), ptDy), ptEy) - dirtyY + 1);
        saveRedraw();
        redrawRegion();
    }

    /**
     * Ends the game through GameCanvas with the score, or 0 if a cheat cleared any round.
     */
    private static void endGame() {
        GameCanvas.stopSound();
        if (cheatUsed == 1) {
            GameCanvas.gameOver(true, 0);
            return;
        }
        GameCanvas.gameOver(true, score);
    }

    /**
     * Reads the two shorts in the order saveState writes them; a read error leaves whatever was
     * not yet read unchanged.
     */
    public static final void loadState(DataInputStream stream) {
        try {
            bestRound = stream.readShort();
            lastRound = stream.readShort();
        } catch (Exception ignored) {
        }
    }

    public static final void saveState(DataOutputStream stream) {
        try {
            stream.writeShort(bestRound);
            stream.writeShort(lastRound);
        } catch (Exception ignored) {
        }
    }

    /**
     * Repaints the given screen area with the fill, the board and bobPlayer if it overlaps, as
     * when something covering part of the screen is removed.
     */
    public static void paintRegion(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        Resources.fillBackground(graphics, x, y, width, height);
        graphics.drawImage(background, boardX, boardY, Graphics.TOP | Graphics.LEFT);
        if (bobPlayer.y + bobPlayer.height < y || bobPlayer.y >= y + height) return;
        if (bobPlayer.x + bobPlayer.width < x || bobPlayer.x >= x + width) return;
        bobPlayer.clipTo((short) x, (short) y, (short) width, (short) height);
        bobPlayer.paint(graphics);
    }

    public static int identity(int value) {
        return value;
    }

    public static int getNoKey() {
        return -1;
    }

    public static boolean isPaused() {
        return false;
    }

    public static String getTag() {
        return "G";
    }

    /**
     * Frees the picker digits and the board background, loads the two menu images if needed and,
     * on a full repaint, stacks them with three equal gaps: height 300 with images 100 and 80 px
     * tall gives gaps of 40, placing them at y 40 and 180.
     */
    public static int paintLoading(Graphics graphics, boolean fullRepaint, int height) {
        if (fullRepaint) {
            if (pickNumbers != null) {
                pickNumbers = null;
                pauseAndCollect();
            }
            if (background != null) {
                background = null;
                pauseAndCollect();
            }
            if (menuTop == null) {
                menuTop = Resources.loadImage("/mspb");
            }
            if (menuBottom == null) {
                menuBottom = Resources.loadImage("/mtaito");
            }
            int gap = (height - menuBottom.getHeight() - menuTop.getHeight()) / 3;
            graphics.drawImage(menuTop, (screenWidth - menuTop.getWidth()) / 2, gap, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(menuBottom, (screenWidth - menuBottom.getWidth()) / 2, 2 * gap + menuTop.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }
}
