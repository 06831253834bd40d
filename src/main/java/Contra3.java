/*
 * Runs a vertically scrolling shooting game as a MIDlet: a thread keeps repainting one full-screen
 * canvas, and each paint call advances one frame of a screen state machine, paced to 70 ms.
 * Positions use units twice the pixel size, drawn halved into a centred 120x120 area over tile
 * maps 15 cells wide that mapStartPosY scrolls. Enemies, bullets, items and effects share a
 * 60-slot linked pool that is drawn and then moved each frame, while the player's shots use a
 * separate 15-slot array. Key callbacks set bits and latches that the next frame reads, and the
 * high score persists in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Lifecycle shell: all game state lives in the inner canvas, which this class creates, shows and
 * hands to a thread. pauseApp and destroyApp reach into that canvas to stop sound, and pauseApp
 * also asks the running stage to pause.
 */
public class Contra3 extends MIDlet {

    /**
     * Static, so startApp, pauseApp and destroyApp reach the same display, canvas and thread that
     * the constructor made.
     */
    public static Display display;
    public static GameScreen screen;
    /**
     * True until the first startApp. It guards gameThread.start(), because starting the same
     * Thread a second time throws IllegalThreadStateException when the platform resumes the
     * MIDlet.
     */
    public static boolean firstStart = true;
    public static Thread gameThread;

    /**
     * Builds the canvas and shows it before startApp. The thread is created here but not started,
     * so no frame runs until startApp.
     */
    public Contra3() {
        display = Display.getDisplay(this);
        screen = new GameScreen(this);
        display.setCurrent(screen);
        // The canvas itself is the Runnable: its run loop drives repaint, and paint does all the
        // frame work.
        gameThread = new Thread(screen);
    }

    public void startApp() {
        if (firstStart) {
            firstStart = false;
            gameThread.start();
        } else {
            // Resume path after pauseApp: the thread is still running, so the canvas is only shown
            // again. A pending pause request makes the stage switch to the pause screen on its
            // next frame.
            display.setCurrent(screen);
        }
    }

    /**
     * Platform pause. It takes the same steps as the canvas's hideNotify, so either event leaves
     * the game in the same state.
     */
    public void pauseApp() {
        screen.stopSoundIfActive();

        screen.startReady = true;
        // Asks for the pause screen only in the stage state (7), and only while the player has
        // lives left or is not yet in the hit or dead states (6 and up), and not during the
        // stage-clear sequence. The stage frame turns pauseGame into the pause state.
        if (screen.mainState == 7 && (screen.lifeRemain > 0 || screen.playerState < 6) && !screen.stageClear) {
            screen.pauseGame = true;
        }
        // Clears every held key bit, so a key held down when the app lost the screen does not stay
        // pressed if its release event is never delivered.
        screen.heldKeys = 0;
    }

    /**
     * Only stops sound. The game thread is not signalled here; its loop exits only through
     * mainThreadExit.
     */
    public void destroyApp(boolean unconditional) {
        screen.stopSoundIfActive();
    }

    /**
     * Canvas that owns all game state. run keeps asking for repaints, paint advances one frame of
     * the current screen, and the key callbacks set bits and latches that paint reads on its next
     * call.
     */
    private class GameScreen extends FullCanvas implements Runnable {

        private Contra3 midlet;
        /**
         * Frame pacing pair: limitTimeStart marks the end of the last frame, and paint busy-waits
         * on limitTimeEnd until 70 ms have passed since then.
         */
        private long limitTimeEnd;
        private long limitTimeStart;
        /**
         * Set until the first paint, which stores its Graphics in g and runs mainInit.
         */
        private boolean firstRefresh;
        /**
         * Graphics kept from the first paint call. Every drawing helper draws through it, so they
         * are meant to run from within paint.
         */
        private Graphics g;
        private int deviceScreenWidth;
        private int deviceScreenHeight;
        /**
         * Left edge of the 120-pixel-wide play area, which centres it on wider screens; 0 on
         * narrower ones. Example: a 176-pixel-wide screen gives (176 - 120) / 2 = 28.
         */
        private int screenOffsetX;
        private int screenOffsetY;
        /**
         * True while the pause screen is up. paint then skips clearing the screen, so the last
         * stage frame stays behind the pause image.
         */
        private boolean pauseShown;
        /**
         * Set by the title's quit choice; run then calls notifyDestroyed and returns.
         */
        private boolean mainThreadExit;
        /**
         * 31 sprite sheets indexed by number and loaded on demand by loadSprite. Screens free and
         * reload different index ranges to save memory; the loading screen borrows 27..29 before
         * the stage reuses those slots.
         */
        private Image[] sprImage;
        /**
         * Map tile images: entry i draws background tile code i (0..182). All are unpacked from
         * one resource by loadBattleImage.
         */
        private Image[] battleImage;
        /**
         * Water tiles: four kinds times three animation frames, indexed as kind + 4 * frame.
         */
        private Image[] waterImage;
        private Font baseFont;
        private Random r;
        private int mainScore;
        private int mainHighScore;
        /**
         * Current screen (see paint). Volatile because the run thread reads it to decide whether
         * to wait for each repaint, while paint and the key callbacks change it.
         */
        private volatile int mainState;
        private int titleSelectIndex;
        /**
         * Set with each change of mainState. The target screen runs its one-time setup on its
         * first frame and then clears the flag; several key handlers ignore input while it is set.
         */
        private boolean stateSetupPending;
        /**
         * Per-screen counter: the loading step on the loading screen, the frame count on the ready
         * screen, and the vertical image offset (0 down to -120) on the rules screen.
         */
        private int screenTimer;
        private int setupSoundNo;
        /**
         * Animation frame counter. It wraps at a different modulus per screen: 3 while loading, 8
         * on the title and game over screens, 24 in the stage.
         */
        private int animCount;
        private boolean stageClear;
        private int stageClearTimer;
        /**
         * Set when a stage is cleared. The next playerRespawn keeps the weapon instead of
         * resetting it, then clears the flag.
         */
        private boolean continueStage;
        /**
         * -1 before the boss area, 0 while the view scrolls into it, 1 once the boss room is shown
         * and the boss core has been spawned.
         */
        private int bossScrollState;
        /**
         * Sine table of 16 directions scaled by 256, 22.5 degrees per step. Code reads sin[(4 + d)
         * % 16] as the x factor (cosine) and sin[(8 + d) % 16] as the y factor (minus sine, since
         * screen y grows downward). So d = 0 moves right, 4 up, 8 left and 12 down.
         */
        private short[] sin;
        /**
         * Pairs of (vertical, horizontal) launch factors scaled by 100000, picked by a grenade's
         * field 3.
         */
        private int[] grenadeAngleTable;
        /**
         * Signs that set the boss arms' swing direction, one entry per 8 frames of the 64-frame
         * swing clock.
         */
        private int[] armSwingSigns;
        /**
         * One flag per boss arm, set by the arm's tip after 10 hits. Every segment of that arm
         * then removes itself on its next move.
         */
        private boolean[] bossArmDestroyed;
        /**
         * One-shot latch set by the key callbacks (FIRE, and 5 on some screens) and cleared by the
         * screen that reads it. In the stage it triggers a jump or a drop-through.
         */
        private boolean confirmPressed;
        private boolean pauseGame;
        /**
         * Latch set by key 0 in the stage; it makes a standing player drop through the floor on
         * the next frame.
         */
        private boolean dropRequested;
        /**
         * Bit set of the keys currently down. Number keys 1..9 use bits 1 << n (2..512); the game
         * actions UP, LEFT, RIGHT, DOWN and FIRE use 0x1000, 0x2000, 0x4000, 0x8000 and 0x10000.
         */
        private int heldKeys;
        /**
         * Movement bits for the stage frame, rebuilt from heldKeys each frame.
         */
        private int mainKeyPress;
        private int mainKeyCode;
        /**
         * Stage maps of 2040 cells each: 136 rows of 15 columns, each read whole from a resource.
         * BG holds tile codes, nonzero Wall codes are drawn with waterImage, and Col holds the
         * codes that checkTileCollision tests.
         */
        private byte[] mapPiecesDataBG;
        private byte[] mapPiecesDataWall;
        private byte[] mapColData;
        /**
         * Index of the next stageDataEnemy entry not yet spawned.
         */
        private int stageDataEnemySP;
        /**
         * Scripted spawns, four ints per entry; see the constructor and spawnStageEnemies.
         */
        private int[] stageDataEnemy;
        /**
         * Horizontal step each lift took this frame (+4 or -4). The lift entity writes it, and it
         * is added to the player's x while the player stands on that lift.
         */
        private int[] liftMove;
        private int[] liftPosX;
        /**
         * World y of each lift. A lift entity finds its own entry by exact y match, and the
         * player's floor test compares against these values.
         */
        private int[] liftPosY;
        /**
         * 1-based index of the lift the player stands on, 0 when none. It is cleared on jumping,
         * falling, dropping or being hit.
         */
        private int playerOnLift;
        /**
         * Sprite-sheet coordinate pairs in world units, halved when drawn, for the frames of types
         * 5, 7 and 11.
         */
        private int[] wallLineAnmData;
        private int[] keyholeAnmData;
        private int[] itemAnmData;
        /**
         * Player frame tables: (x, y) sheet offsets and (w, h) sizes per frame, in world units.
         * Frames 0..19 are used facing right and 20..39 facing left.
         */
        private int[] playerAnmPos;
        private int[] playerAnmSize;
        /**
         * Player position in view-relative units: x runs 0..240 and y is measured from the top of
         * the view. Scrolling changes mapStartPosY, not playerPosY.
         */
        private int playerPosX;
        private int playerPosY;
        /**
         * States 5 and up stop firing and make hitPlayer return false; the stage code lists the
         * values.
         */
        private int playerState;
        /**
         * Facing: 0 right, 1 left.
         */
        private int playerShotLorR;
        /**
         * Aim in eighth turns counterclockwise from right: 0 right, 2 up, 4 left, 6 down, odd
         * values diagonal. Shots use playerAimDir * 2 in the 16-step sin table.
         */
        private int playerAimDir;
        /**
         * Frame counter of the current state; 0 means the player can start a jump or a drop. It is
         * reset to 0 each frame outside states 3, 6 and 7.
         */
        private int playerStateTimer;
        private int playerWeaponType;
        /**
         * Counts up by one per frame to 30. The player can be killed only at exactly 30, and
         * blinks below it. Respawn sets 0 and the invincibility item sets -90, giving 30 and 120
         * protected frames.
         */
        private int invincibleTimer;
        /**
         * Cleared once the player has jumped off the screen after a stage clear.
         */
        private boolean playerVisible;
        /**
         * True from respawn until landing. It lets the jump code drop 16 per frame to
         * playerFloorPosY, and it enables floor tests at half-tile y.
         */
        private boolean playerFalling;
        private int playerFloorPosY;
        /**
         * Lives left. Stage setup and each death go through playerRespawn, which takes one; going
         * below 0 means game over.
         */
        private int lifeRemain;
        /**
         * World y of the view top, in units. It starts at 1920, the lowest view over the 136-row
         * map (1920 / 16 = 120 rows, plus 16 view rows = 136), and decreases as the player jumps
         * upward. Screen y = world y - mapStartPosY - 16.
         */
        private int mapStartPosY;
        /**
         * 1 for sound on, 0 for off; it also picks the option screen's on/off image.
         */
        private int soundOnFlag;
        /**
         * Player shots: 15 slots of 5 shorts each, holding the active flag, x, world y, type
         * (playerWeaponType at firing) and direction 0..15.
         */
        private short[] shot;
        /**
         * Count of active shot slots, kept in step by pShotAdd and deleteShot.
         */
        private int shotNum;
        /**
         * Entity pool of 60 slots of 8 ints each; the slot layout is noted at pADD.
         */
        private int[] pEntities;
        /**
         * Links of the slot pDEL most recently freed. A walk over the list reads lastDeletedNext
         * when its current slot has just been freed.
         */
        private int lastDeletedPrev;
        private int lastDeletedNext;
        private int pEntitiesNum;
        /**
         * First and last slots of the entity list, or -1 right after the pool is reset.
         */
        private int pEntity_start;
        private int pEntity_end;
        /**
         * 8x8 lookup used by angleBetween, with row |dy| and column |dx|. It gives 16 along the x
         * axis and 0 along the y axis.
         */
        private int[] angleTable;
        /**
         * Frame counter modulo enemySpawnInterval; pEnemyAdd may spawn only when it is 0.
         */
        private int enemySpawnCounter;
        private int enemySpawnInterval;
        /**
         * Allows a group of three soldiers. A group clears it and a single spawn sets it again, so
         * groups never come back to back.
         */
        private boolean groupSpawnAllowed;
        /**
         * Number of stages cleared in this run; it shortens the random spawn interval.
         */
        private int difficultyLevel;
        /**
         * Five tone sounds built during loading. soundHandle is the index being played or -1;
         * requestedSound is the index waiting for the next frame or -1.
         */
        private Sound[] sound;
        private byte[] soundBuffer;
        private int soundHandle;
        private int requestedSound;
        /**
         * Lets the title start a game at once and the game over screen return at once. The
         * lifecycle callbacks and the sound toggle set it.
         */
        private boolean startReady;

        /**
         * Draws a non-negative score of up to six digits, right-aligned with its ones digit at x +
         * 35, using the 7x7 digit strip in sprImage[19]. Leading zeros are skipped, but the ones
         * digit is drawn even for 0.
         */
        private void drawScore(int score, int x, int y) {
            // Powers of ten by position. Entry 0 is never used as a divisor, because the ones
            // digit takes score % 10 directly.
            int[] digitBase = {0, 10, 100, 1000, 10000, 100000, 1000000};
            int started = 0;
            for (int digit = 5; digit >= 0; digit--) {
                // Digit d is score % 10^(d+1) / 10^d. Example for 20000: position 4 gives 20000 %
                // 100000 / 10000 = 2, and position 5 gives 0 and is skipped.
                int value = digit == 0 ? score % 10 : score % digitBase[digit + 1] / digitBase[digit];
                // started switches on at the first nonzero digit, so the inner zeros of a value
                // such as 20000 are still drawn.
                if (value != 0 || digit == 0 || started == 1) {
                    // An exception while drawing one digit, such as a missing digit strip, is
                    // swallowed, so the remaining digits still draw.
                    try {
                        // The clip shows one 7-pixel cell, and shifting the strip left by 7 *
                        // value brings glyph value into that cell. Each higher position sits 7
                        // pixels further left.
                        g.setClip(screenOffsetX + (x + 35) - 7 * digit, screenOffsetY + y, 7, 7);
                        g.drawImage(sprImage[19], screenOffsetX + (x + 35) - 7 * digit - 7 * value, screenOffsetY + y, Graphics.LEFT | Graphics.TOP);
                        started = 1;
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Reads (read == true) or writes a 16-bit value in the given record store.
        public int dataIO(boolean read, String name, int value) {
            // Stores only the low 16 bits, so callers pass the score divided by 100. Any read
            // failure, including a missing record, returns value unchanged, so the caller's
            // argument acts as the default.
            try {
                if (read) {
                    // dumpRMS returns null when the record cannot be read; data[0] then throws and
                    // the catch keeps value.
                    byte[] data = dumpRMS(name);
                    // Little-endian, low byte first. The masks undo byte sign extension; for
                    // example, stored bytes (-56, 0) read as 200.
                    value = data[0] & 0xff | data[1] << 8 & 0xff00;
                } else {
                    byte[] data = new byte[2];
                    data[0] = (byte) (value & 0xff);
                    data[1] = (byte) (value >> 8 & 0xff);
                    // registRMS reports failure by returning false, and that result is not checked
                    // here.
                    registRMS(name, data, 2);
                }
            } catch (Exception e) {
            }
            // On a write, the argument is returned as given.
            return value;
        }

        /**
         * Loads sprite sheet no into sprImage unless the slot is already filled. Failures are
         * swallowed and leave the slot null.
         */
        public void loadSprite(int no) {
            try {
                if (sprImage[no] == null) {
                    // Resource names use two digits: 7 becomes "/p07" and 23 becomes "/p23".
                    String fileName = no < 10 ? "/p0" + no : "/p" + no;
                    sprImage[no] = Image.createImage(fileName);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Unpacks a resource of length-prefixed encoded images into battleImage (type 0) or
         * waterImage (type 1), one record per array entry in order. The array length sets how many
         * records are read.
         */
        public void loadBattleImage(String fileName, int type) {
            try {
                DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
                switch (type) {
                    case 0:
                        for (int d = 0; d < battleImage.length; d++) {
                            // Two-byte big-endian length; for example, bytes 0x01 0x2C give 300.
                            // At end of stream read() returns -1, making size -1, so the array
                            // allocation throws and ends the load.
                            int size = is.read() << 8 | is.read();
                            byte[] imgDat = new byte[size];
                            // readFully fills exactly size bytes or throws, so a truncated record
                            // stops the load and keeps the entries read so far.
                            is.readFully(imgDat);
                            battleImage[d] = Image.createImage(imgDat, 0, size);
                        }
                        break;
                    case 1:
                        for (int d = 0; d < waterImage.length; d++) {
                            int size = is.read() << 8 | is.read();
                            byte[] imgDat = new byte[size];
                            is.readFully(imgDat);
                            waterImage[d] = Image.createImage(imgDat, 0, size);
                        }
                        break;
                    default:
                        break;
                }
                is.close();
                is = null;
                // Requests a collection so the temporary record buffers can be reclaimed before
                // the next large load.
                System.gc();
            } catch (Exception e) {
            }
        }

        /**
         * Fills a preallocated array from a resource. Modes 0..2 load the three stage maps, and
         * mode 3 loads soundBuffer, which the caller sizes first. The array length decides how
         * many bytes are read.
         */
        public void loadData(String fileName, int binMode) {
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
                switch (binMode) {
                    case 0:
                        dis.readFully(mapPiecesDataBG);
                        break;
                    case 1:
                        dis.readFully(mapPiecesDataWall);
                        break;
                    case 2:
                        dis.readFully(mapColData);
                        break;
                    case 3:
                        // readFully needs the resource to hold at least soundBuffer.length bytes.
                        // A shorter one throws EOFException, which is caught below.
                        dis.readFully(soundBuffer);
                        break;
                    default:
                        break;
                }
                dis.close();
                dis = null;
                System.gc();
            } catch (Throwable t) {
            }
        }

        /**
         * Places the player at the top of the view for a new life. State 3 with timer 8, plus
         * playerFalling, makes the jump code skip the rise and drop 16 per frame to the floor that
         * getFloorPosition finds. Stage setup uses this too.
         */
        public void playerRespawn() {
            playerPosY = 0;
            playerState = 3;
            playerShotLorR = 0;
            // Timer 8 is past the rise (1..6) and hang (7..8) steps, so the next frame's increment
            // to 9 starts the descent.
            playerStateTimer = 8;
            invincibleTimer = 0;
            playerOnLift = 0;
            // The weapon survives only the respawn right after a stage clear, when continueStage
            // is set; the flag is then cleared.
            if (!continueStage) {
                playerWeaponType = 0;
            }
            continueStage = false;
            // Stage setup also calls this, so the three starting lives show as two spare ones once
            // play begins.
            lifeRemain--;
            playerFalling = true;
            // Sets playerPosX and playerFloorPosY for the current scroll position.
            getFloorPosition();
            // Example: dying with lifeRemain 0 brings it to -1 here and switches to the game over
            // screen.
            if (lifeRemain < 0) {
                mainState = 5;
                stateSetupPending = true;
            }
        }

        /**
         * Starts at x 16 and steps one 16-unit column right until getGroundFlag finds ground. The
         * player thus appears over the leftmost column with ground in the lower half of the view,
         * at x = column * 16.
         */
        public void getFloorPosition() {
            playerPosX = 16;
            while (!getGroundFlag(playerPosX / 16)) {
                playerPosX += 16;
            }
        }

        /**
         * True when a lower-half view row (8..15) has collision code 1 in both this column and the
         * one to its left, which is under both halves of a player at x = column * 16. It sets
         * playerFloorPosY to the screen y of the top of the first such row.
         */
        public boolean getGroundFlag(int column) {
            for (int row = 8; row <= 15; row++) {
                // Map row = view top row (mapStartPosY / 16) plus row, and each row has 15 cells,
                // hence * 15. Column 0 would read the last cell of the previous row, but
                // getFloorPosition starts at column 1.
                if (mapColData[(mapStartPosY / 16 + row) * 15 + column] == 1 && mapColData[(mapStartPosY / 16 + row) * 15 + column - 1] == 1) {
                    // Matches the drawing offset, where view row r is drawn at (r - 1) * 16 -
                    // mapStartPosY % 16. Example: mapStartPosY 1920 and row 10 give a floor y of
                    // 144.
                    playerFloorPosY = (row - 1) * 16 - mapStartPosY % 16;
                    return true;
                }
            }
            return false;
        }

        // mode 0: wall check, mode 1: floor check (target 0 is the player, who can also stand on lifts)
        public int checkTileCollision(int x, int y, int mode, int target) {
            // Wall mode tests the cell that holds (x, y). It returns 100 when that cell's code is
            // not 1; otherwise 10 when x is inside the cell and 0 when x lies on its left edge.
            // Player and soldiers treat any result >= 0 as free to move, and 100 as ground ending,
            // which starts a fall or a jump.
            if (mode == 0) {
                if (x % 16 != 0) {
                    if (mapColData[x / 16 + y / 16 * 15] != 1) {
                        return 100;
                    }
                    return 10;
                }
                if (mapColData[x / 16 + y / 16 * 15] != 1) {
                    return 100;
                }
                return 0;
            }
            // Floor mode returns 0 when (x, y) is standing ground, and a negative value to keep
            // falling. Only y on a tile boundary, or on a half tile while playerFalling is set, is
            // tested.
            if (mode == 1) {
                // Target 0 (the player) first checks the three lifts. An exact y match with x
                // inside the lift's 32-unit span lands on the lift and records it in playerOnLift.
                if (target == 0) {
                    for (int n = 0; n < 3; n++) {
                        if (y == liftPosY[n] && x >= liftPosX[n] && x <= liftPosX[n] + 32) {
                            playerOnLift = n + 1;
                            return 0;
                        }
                    }
                }
                if (y % 16 == 0) {
                    // Side effect for every target: the respawn drop ends here once the player has
                    // reached playerFloorPosY, whichever entity is being tested.
                    if (playerFalling && playerPosY == playerFloorPosY) {
                        playerFalling = false;
                    }
                    // Any nonzero collision code counts as floor here, while wall mode wants
                    // exactly 1. An x inside a cell needs that one cell; an x on a cell edge needs
                    // both neighbouring cells, as in getGroundFlag.
                    if (x % 16 != 0 && mapColData[x / 16 + y / 16 * 15] != 0) {
                        return 0;
                    }
                    if (x % 16 == 0 && mapColData[x / 16 + y / 16 * 15] != 0 && mapColData[x / 16 - 1 + y / 16 * 15] != 0) {
                        return 0;
                    }
                    // y 240 gives -2 instead of -1. Callers shown here only test >= 0, so both
                    // mean no floor.
                    if (y == 240) {
                        return -2;
                    }
                    return -1;
                }
                if (y % 16 == 8 && playerFalling) {
                    if (playerPosY == playerFloorPosY) {
                        playerFalling = false;
                    }
                    if (x % 16 != 0 && mapColData[x / 16 + y / 16 * 15] != 0) {
                        return 0;
                    }
                    if (x % 16 == 0 && mapColData[x / 16 + y / 16 * 15] != 0 && mapColData[x / 16 - 1 + y / 16 * 15] != 0) {
                        return 0;
                    }
                    if (y == 240) {
                        return -2;
                    }
                    return -1;
                }
                // Other y values, such as 4 past a boundary, return -1, and the mover keeps
                // falling.
                return -1;
            }
            // Any other mode reports 0.
            return 0;
        }

        public void shotMove() {
            int checked = 0;
            // The scan ends early once no active shots remain.
            for (int n = 0; n < 15 && checked < shotNum; n++) {
                if (shot[n * 5] == 1) {
                    int sx = shot[n * 5 + 1];
                    // Screen y of the shot, computed from its stored world y.
                    int sy = shot[n * 5 + 2] - mapStartPosY - 16;
                    // A type whose ones digit is 3 orbits its stored point. The offset cycles
                    // through four points 16 units away (right, down, left, up), a quarter turn
                    // each frame, staggered by slot index; hitByShots applies the same offset.
                    if (shot[n * 5 + 3] % 10 == 3) {
                        sx += 16 * sin[(4 + (24 - animCount + n) * 4) % 16] / 256;
                        sy += 16 * sin[(8 + (24 - animCount + n) * 4) % 16] / 256;
                    }
                    // All four shot looks come from sprImage[26], and the sheet offset picks the
                    // cell. Kind 2 steps through four cells chosen by (dir / 2) % 4.
                    switch (shot[n * 5 + 3] % 10) {
                        case 0:
                            g.setClip((sx - 4) / 2 + screenOffsetX, (sy - 4) / 2 + screenOffsetY, 8, 8);
                            g.drawImage(sprImage[26], (sx - 4) / 2 + screenOffsetX - 16, (sy - 4) / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 1:
                        case 4:
                            g.setClip((sx - 4) / 2 + screenOffsetX, (sy - 4) / 2 + screenOffsetY, 8, 8);
                            g.drawImage(sprImage[26], (sx - 4) / 2 + screenOffsetX - 24, (sy - 4) / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 2:
                            g.setClip((sx - 4) / 2 + screenOffsetX, (sy - 4) / 2 + screenOffsetY, 8, 8);
                            g.drawImage(sprImage[26], (sx - 4) / 2 + screenOffsetX - (16 + (3 + shot[n * 5 + 4] / 2 % 4) * 8),
                                    (sy - 4) / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                            g.setClip((sx - 4) / 2 + screenOffsetX, (sy - 4) / 2 + screenOffsetY, 8, 8);
                            g.drawImage(sprImage[26], (sx - 4) / 2 + screenOffsetX - 32, (sy - 4) / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                            break;
                        default:
                            break;
                    }
                    // Speed per frame is 12, plus 4 when the type's tens digit is set (the speed
                    // item), minus 4 for kind 3. Example: direction 2 at speed 12 moves x by 12 *
                    // 181 / 256 = 8 and y by 12 * -181 / 256 = -8.
                    int speed = 12;
                    if (shot[n * 5 + 3] >= 10) {
                        speed += 4;
                    }
                    if (shot[n * 5 + 3] % 10 == 3) {
                        speed -= 4;
                    }
                    shot[n * 5 + 1] += speed * sin[(4 + shot[n * 5 + 4]) % 16] / 256;
                    shot[n * 5 + 2] += speed * sin[(8 + shot[n * 5 + 4]) % 16] / 256;
                    short px = shot[n * 5 + 1];
                    int py = shot[n * 5 + 2] - mapStartPosY - 16;
                    // Culled in screen units once a shot is 10 past the 240-unit view on any side.
                    if (px < -10 || px >= 250 || py < -10 || py >= 250) {
                        shot[n * 5] = 0;
                        shotNum--;
                    }
                }
            }
            // Fires on frames where animCount is a multiple of 3, which is 8 of every 24. No key
            // is tested, so firing is automatic while the limits below allow it.
            int fireInterval = 3;
            if (animCount % fireInterval == 0) {
                // Shot cap by weapon kind: 4 by default, 6 for kind 1, 1 for kind 2, 3 for kind 3.
                int maxShots = 4;
                if (playerWeaponType % 10 == 1) {
                    maxShots = 6;
                } else if (playerWeaponType % 10 == 2) {
                    maxShots = 1;
                } else if (playerWeaponType % 10 == 3) {
                    maxShots = 3;
                }
                int activeShots = shotNum;
                // Kind 4 fires 5-shot volleys, so its cap of 4 counts volleys as shotNum / 5.
                if (playerWeaponType % 10 == 4) {
                    activeShots = shotNum / 5;
                }
                // No firing once the player is hit (state 5 and up) or after a stage clear.
                if (activeShots < maxShots && playerState < 5 && !stageClear) {
                    int weapon = playerWeaponType % 10;
                    // The muzzle starts at the body centre, 22 above the player's y; jumping keeps
                    // it there.
                    int muzzleX = playerPosX;
                    int muzzleY = playerPosY - 22;
                    // Ducking (state 1) fires level from near the ground on the facing side.
                    // Standing and falling (states 0 and 2) use the aim direction.
                    if (playerState != 0 && playerState != 2) {
                        if (playerState == 1) {
                            if (playerShotLorR == 0) {
                                muzzleX = playerPosX + 22;
                                muzzleY = playerPosY - 4;
                            } else {
                                muzzleX = playerPosX - 22;
                                muzzleY = playerPosY - 4;
                            }
                        }
                    } else if (playerAimDir == 4) {
                        muzzleX = playerPosX - 17;
                        muzzleY = playerPosY - 18;
                    } else if (playerAimDir == 0) {
                        muzzleX = playerPosX + 17;
                        muzzleY = playerPosY - 18;
                    } else if (playerAimDir == 2) {
                        if (playerShotLorR == 0) {
                            muzzleX = playerPosX + 4;
                            muzzleY = playerPosY - 40;
                        } else {
                            muzzleX = playerPosX - 11;
                            muzzleY = playerPosY - 40;
                        }
                    } else if (playerAimDir == 1) {
                        muzzleX = playerPosX + 18;
                        muzzleY = playerPosY - 34;
                    } else if (playerAimDir == 3) {
                        muzzleX = playerPosX - 23;
                        muzzleY = playerPosY - 34;
                    } else if (playerAimDir == 5) {
                        muzzleX = playerPosX - 24;
                        muzzleY = playerPosY - 7;
                    } else if (playerAimDir == 7) {
                        muzzleX = playerPosX + 17;
                        muzzleY = playerPosY - 5;
                    }
                    // Back to world y, the inverse of the screen conversion used when drawing.
                    int worldMuzzleY = muzzleY + (mapStartPosY + 16);
                    if (weapon != 0 && weapon != 1) {
                        if (weapon == 4) {
                            // Spread: the centre shot plus pairs one and two steps (22.5 and 45
                            // degrees) to each side; + 15 and + 14 modulo 16 step backwards.
                            pShotAdd(muzzleX, worldMuzzleY, playerAimDir * 2, playerWeaponType);
                            // Each pair of side shots needs two free slots, and shotNum < 14
                            // leaves room for both in the 15-slot array.
                            if (shotNum < 14) {
                                pShotAdd(muzzleX, worldMuzzleY, (playerAimDir * 2 + 1) % 16, playerWeaponType);
                                pShotAdd(muzzleX, worldMuzzleY, (playerAimDir * 2 + 15) % 16, playerWeaponType);
                            }
                            if (shotNum < 14) {
                                pShotAdd(muzzleX, worldMuzzleY, (playerAimDir * 2 + 2) % 16, playerWeaponType);
                                pShotAdd(muzzleX, worldMuzzleY, (playerAimDir * 2 + 14) % 16, playerWeaponType);
                            }
                        } else if (weapon == 2) {
                            // Three shots on one line: 8 units ahead of and behind the muzzle
                            // along the firing direction, so they travel as a chain.
                            pShotAdd(muzzleX + 8 * sin[(4 + playerAimDir * 2) % 16] / 256, worldMuzzleY + 8 * sin[(8 + playerAimDir * 2) % 16] / 256, playerAimDir * 2, playerWeaponType);
                            pShotAdd(muzzleX, worldMuzzleY, playerAimDir * 2, playerWeaponType);
                            pShotAdd(muzzleX - 8 * sin[(4 + playerAimDir * 2) % 16] / 256, worldMuzzleY - 8 * sin[(8 + playerAimDir * 2) % 16] / 256, playerAimDir * 2, playerWeaponType);
                        } else if (weapon == 3) {
                            pShotAdd(muzzleX, worldMuzzleY, playerAimDir * 2, playerWeaponType);
                        }
                    } else {
                        // Kinds 0 and 1 fire one shot per volley and differ only in their caps.
                        pShotAdd(muzzleX, worldMuzzleY, playerAimDir * 2, playerWeaponType);
                    }
                }
            }
        }

        /**
         * Puts a shot in the first free slot. When all 15 slots are used, the shot is dropped.
         */
        public void pShotAdd(int x, int y, int dir, int type) {
            if (shotNum < 15) {
                for (int n = 0; n < 15; n++) {
                    if (shot[n * 5] == 0) {
                        shot[n * 5] = 1;
                        shot[n * 5 + 1] = (short) x;
                        shot[n * 5 + 2] = (short) y;
                        shot[n * 5 + 4] = (short) dir;
                        shot[n * 5 + 3] = (short) type;
                        shotNum++;
                        return;
                    }
                }
            }
        }

        // Spawns the stage's enemies whose position has scrolled into view.
        public void spawnStageEnemies() {
            // Entries are stored by descending world y. The cursor spawns each one once the view
            // top reaches its y and stops at the first entry still above the view, so an entry out
            // of order would hold back all later ones until reached.
            while (stageDataEnemySP < stageDataEnemy.length / 4 && stageDataEnemy[stageDataEnemySP * 4 + 1] >= mapStartPosY) {
                // Types 18 and 19 shuttle sideways, so they also get their starting x in field 4
                // as the home end of their run; field 3 carries the other end.
                if (stageDataEnemy[stageDataEnemySP * 4 + 2] != 19 && stageDataEnemy[stageDataEnemySP * 4 + 2] != 18) {
                    pADD(stageDataEnemy[stageDataEnemySP * 4 + 2], stageDataEnemy[stageDataEnemySP * 4], stageDataEnemy[stageDataEnemySP * 4 + 1], stageDataEnemy[stageDataEnemySP * 4 + 3], 0, 0);
                } else {
                    pADD(stageDataEnemy[stageDataEnemySP * 4 + 2], stageDataEnemy[stageDataEnemySP * 4], stageDataEnemy[stageDataEnemySP * 4 + 1], stageDataEnemy[stageDataEnemySP * 4 + 3], stageDataEnemy[stageDataEnemySP * 4], 0);
                }
                // Advancing the cursor keeps each entry from spawning twice.
                stageDataEnemySP++;
            }
        }

        // Adds the boss's two arms (five linked segments each) into ten consecutive free entity slots.
        public void addBossArms() {
            try {
                int freeRun = 0;
                int freeIndex = 0;
                // Scans for the first run of 10 free slots. freeIndex holds the run's last slot,
                // and subtracting 9 gives its first.
                for (int n = 0; n < 60; n++) {
                    if (pEntities[n * 8 + 6] == -1) {
                        freeIndex = n;
                        freeRun++;
                    } else {
                        freeRun = 0;
                    }
                    if (freeRun == 10) {
                        freeIndex -= 9;
                        break;
                    }
                }
                // The segments are appended in order, so each segment's next link is the following
                // segment of the same arm, ending at the base. Type 23 places each segment
                // relative to that successor.
                for (int arm = 0; arm < 2; arm++) {
                    for (int part = 0; part < 5; part++) {
                        int sp = freeIndex + part + arm * 5;
                        pEntities[sp * 8 + 0] = 23;
                        // Arm 0 starts at x 56 and arm 1 at x 168, both at y 111.
                        pEntities[sp * 8 + 1] = arm == 0 ? 56 : 168;
                        pEntities[sp * 8 + 2] = 111;
                        // Field 3 is segment + 10·arm: 10..14 for arm 1 and 20..24 for arm 2.
                        // Segment 0 is the tip, which fires and takes hits. The tens digit (read
                        // as %100/10) picks the bossArmDestroyed entry, and hits are added in
                        // hundreds.
                        pEntities[sp * 8 + 3] = part + (arm + 1) * 10;
                        // Initial direction in the 16-step table: 6 (up-left) for arm 0 and 2
                        // (up-right) for arm 1, used while the arms extend.
                        pEntities[sp * 8 + 4] = arm == 0 ? 6 : 2;
                        // -8 is an extension countdown. A segment moves only while this is at
                        // least -2 * (4 - segment), so the tip moves 8 frames, the next segments
                        // 6, 4 and 2, and the base none, which spreads the chain out.
                        pEntities[sp * 8 + 5] = -8;
                        // Same list append as pADD.
                        if (pEntitiesNum == 0) {
                            pEntity_start = sp;
                            pEntity_end = sp;
                            pEntities[sp * 8 + 6] = -2;
                            pEntities[sp * 8 + 7] = -2;
                        } else {
                            pEntities[pEntity_end * 8 + 7] = sp;
                            pEntities[sp * 8 + 6] = pEntity_end;
                            pEntities[sp * 8 + 7] = -2;
                            pEntity_end = sp;
                        }
                        pEntitiesNum++;
                    }
                }
            } catch (Exception e) {
            }
        }

        // Entity slot layout: 0 type, 1 x, 2 y, 3..5 parameters, 6 previous, 7 next (-1 free, -2 list end).
        public int pADD(int type, int x, int y, int param0, int param1, int param2) {
            // Returns the slot used, or -1 when all 60 slots are in use. New entities go to the
            // tail of the list.
            try {
                int sp = 0;
                int found = 0;
                // A slot is free when its previous link is -1. List ends use -2, so the two values
                // never mix.
                for (int n = 0; n < 60; n++) {
                    if (pEntities[n * 8 + 6] == -1) {
                        sp = n;
                        found = 1;
                        break;
                    }
                }
                if (found != 0) {
                    pEntities[sp * 8 + 0] = type;
                    pEntities[sp * 8 + 1] = x;
                    pEntities[sp * 8 + 2] = y;
                    pEntities[sp * 8 + 3] = param0;
                    pEntities[sp * 8 + 4] = param1;
                    pEntities[sp * 8 + 5] = param2;
                    // First entity: both links are -2, and it becomes both head and tail.
                    if (pEntitiesNum == 0) {
                        pEntity_start = sp;
                        pEntity_end = sp;
                        pEntities[sp * 8 + 6] = -2;
                        pEntities[sp * 8 + 7] = -2;
                    } else {
                        // Otherwise the old tail points forward to the new slot, and the new slot
                        // points back to the old tail.
                        pEntities[pEntity_end * 8 + 7] = sp;
                        pEntities[sp * 8 + 6] = pEntity_end;
                        pEntities[sp * 8 + 7] = -2;
                        pEntity_end = sp;
                    }
                    pEntitiesNum++;
                    return sp;
                }
                return -1;
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Unlinks a slot and marks it free. Calling it on a slot that is already free does
         * nothing, so an entity may call pDEL on itself more than once in one move.
         */
        public void pDEL(int point) {
            try {
                if (pEntities[point * 8 + 6] != -1) {
                    // Head and tail become -2 when the last entity goes; pADD resets them once
                    // pEntitiesNum is 0.
                    if (pEntity_start == point) {
                        pEntity_start = pEntities[point * 8 + 7];
                    }
                    if (pEntity_end == point) {
                        pEntity_end = pEntities[point * 8 + 6];
                    }
                    if (pEntities[point * 8 + 6] >= 0) {
                        pEntities[pEntities[point * 8 + 6] * 8 + 7] = pEntities[point * 8 + 7];
                    }
                    if (pEntities[point * 8 + 7] >= 0) {
                        pEntities[pEntities[point * 8 + 7] * 8 + 6] = pEntities[point * 8 + 6];
                    }
                    // Saved for pMOV and clearEntitiesForStageClear, which continue from the
                    // successor after this slot's own links are wiped below.
                    lastDeletedPrev = pEntities[point * 8 + 6];
                    lastDeletedNext = pEntities[point * 8 + 7];
                    pEntities[point * 8 + 6] = -1;
                    pEntities[point * 8 + 7] = -1;
                    pEntitiesNum--;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Draws and then moves each entity once, in list order. The count is taken first and moves
         * only delete their own slot, so entities added during the walk are not visited until the
         * next frame.
         */
        public void pMOV() {
            int point = pEntity_start;
            int count = pEntitiesNum;
            for (int n = 0; n < count; n++) {
                // Drawing comes first, so each entity appears at its position from before this
                // frame's move.
                drawEntity(point);
                moveEntity(point);
                // A slot freed during its own move has next -1, so the walk resumes from the
                // successor that pDEL saved.
                point = pEntities[8 * point + 7];
                if (point == -1) {
                    point = lastDeletedNext;
                }
            }
        }

        /**
         * Hit test that leaves no spark.
         */
        public int hitByShots(int x, int y, int w, int h) {
            return hitByShots(x, y, w, h, false);
        }

        // Removes the player's shots inside the rectangle; returns the number of hits minus one.
        public int hitByShots(int x, int y, int w, int h, boolean explode) {
            // Starts at -1, so callers test >= 0 for any hit. One call removes every overlapping
            // shot, but callers count it as a single hit.
            int hits = -1;
            for (int n = 0; n < 15; n++) {
                if (shot[n * 5 + 0] == 1) {
                    int sx = shot[n * 5 + 1];
                    int sy = shot[n * 5 + 2];
                    int grow = 0;
                    // Orbiting shots (kind 3) are tested at their displayed point, using the same
                    // offset as shotMove, with a box 1 unit wider.
                    if (shot[n * 5 + 3] % 10 == 3) {
                        sx += 16 * sin[(4 + (24 - animCount + n) * 4) % 16] / 256;
                        sy += 16 * sin[(8 + (24 - animCount + n) * 4) % 16] / 256;
                        grow = 1;
                    }
                    // Box test in world coordinates, with inclusive edges.
                    if (sx >= x - grow && sx <= x + w + grow && sy >= y - grow && sy <= y + h + grow) {
                        if (explode) {
                            // Spark (type 12) at the shot's position, offset by 3 and 4 units.
                            pADD(12, sx + 3, sy + 4, 0, 0, 0);
                        }
                        deleteShot(n);
                        hits++;
                    }
                }
            }
            // Examples: with no overlapping shot it returns -1; with two overlapping shots it
            // returns 1.
            return hits;
        }

        /**
         * Frees slot n without checking that it was active, so callers pass only active slots.
         */
        public void deleteShot(int n) {
            shot[n * 5 + 0] = 0;
            shotNum--;
        }

        /**
         * Contact test that cannot kill, used for item pickups.
         */
        public boolean hitPlayer(int x, int y, int w, int h) {
            return hitPlayer(x, y, w, h, false);
        }

        // Checks the rectangle against the player's body; a lethal hit starts the death sequence.
        public boolean hitPlayer(int x, int y, int w, int h, boolean lethal) {
            // Player box in screen units, 16 wide and centred on playerPosX. Its top and height
            // depend on the pose.
            int playerW = 16;
            int playerH = 0;
            int playerX = playerPosX - 8;
            int playerY = playerPosY;
            if (playerState != 0 && playerState != 2) {
                if (playerState == 1) {
                    playerH = 16;
                    playerY = playerPosY - 16 + 8;
                } else if (playerState == 3) {
                    playerH = 16;
                    playerY = playerPosY - 32 + 8 + 8;
                } else if (playerState == 4) {
                    playerH = 16;
                    playerY = playerPosY - 16 + 8;
                }
            } else {
                // Standing and falling use posY - 24 to posY + 8. Ducking and state 4 use posY - 8
                // to posY + 8, and jumping uses posY - 16 to posY.
                playerH = 32;
                playerY = playerPosY - 32 + 8;
            }
            // Lethal tests need full vulnerability (invincibleTimer exactly 30); non-lethal ones
            // work through invincibility. Nothing hits once the player is in state 5 or later or
            // the stage is cleared.
            if (playerState < 5 && (invincibleTimer == 30 || !lethal) && !stageClear) {
                boolean hit;
                // rectHit only detects edges of its second rectangle inside the first, so the
                // wider rectangle goes first. Otherwise a box wider than the other could straddle
                // it with neither edge inside and be missed.
                if (w >= playerW) {
                    hit = rectHit(x, y, w, h, playerX, playerY, playerW, playerH);
                } else {
                    hit = rectHit(playerX, playerY, playerW, playerH, x, y, w, h);
                }
                // A lethal hit starts the hit sequence (state 6) and detaches the player from any
                // lift.
                if (hit && lethal) {
                    playerState = 6;
                    playerStateTimer = 1;
                    playerOnLift = 0;
                }
                return hit;
            }
            return false;
        }

        /**
         * True when a vertical edge of rectangle 2 lies in rectangle 1's x span, and either a
         * horizontal edge of rectangle 2 lies in its y span or rectangle 2 covers that span from
         * top to bottom. Example: (0, 0, 16, 32) against (4, -10, 8, 60) passes the second test.
         */
        public boolean rectHit(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
            if ((x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1)
                    && (y2 >= y1 && y2 <= y1 + h1 || y2 + h2 >= y1 && y2 + h2 <= y1 + h1)) {
                return true;
            }
            if ((x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1) && y2 <= y1 && y2 + h2 >= y1 + h1) {
                return true;
            }
            return false;
        }

        /**
         * Direction from (x, y) toward the player's chest, 12 above playerPosY. Callers pass
         * screen y.
         */
        public int angle(int x, int y) {
            return angleBetween(x, y, playerPosX, playerPosY - 12);
        }

        // Direction from point 1 to point 2 in 64 steps, looked up in the 8x8 angle table.
        public int angleBetween(int x1, int y1, int x2, int y2) {
            // Returns 0..63, with 0 straight down, 16 right, 32 up and 48 left. Callers add 48
            // modulo 64 to get 0 right and 16 up, which is four times the sin table's direction
            // index.
            int dx = x2 - x1;
            int dy = y2 - y1;
            // Halves both deltas together until they fit the table's 0..7 range, roughly keeping
            // their ratio. Division truncates toward zero, so small deltas can collapse; for
            // example, (1, -9) becomes (0, -4).
            while (dy >= 8 || dy <= -8) {
                dx /= 2;
                dy /= 2;
            }
            if (0 <= dx) {
                while (8 <= dx) {
                    dx /= 2;
                    dy /= 2;
                }
                if (0 <= dy) {
                    return angleTable[dx + dy * 8];
                }
                // Up-right quadrant. Example: delta (20, -20) halves to (5, -5), angleTable[5 + 5
                // * 8] is 8, so the result is 32 - 8 = 24, and (24 + 48) % 64 = 8 is up-right.
                return 32 - angleTable[dx - dy * 8];
            }
            while (-8 >= dx) {
                dx /= 2;
                dy /= 2;
            }
            if (0 <= dy) {
                // Down-left quadrant. Straight down gives 64 here, which the callers' modulo 64
                // turns into 0.
                return 64 - angleTable[-dx + dy * 8];
            }
            // Up-left quadrant: 32 plus the table value, from 32 straight up to 48 straight left.
            return 32 + angleTable[-dx - dy * 8];
        }

        // Shortest signed step from one direction to another on a ring of the given size.
        public int computeTrace(int from, int to, int range) {
            // Signed shortest step from one index to another on a ring of range positions.
            // Examples with range 12: 11 to 1 gives 2, and 1 to 11 gives -2. A half turn gives +6
            // in either direction.
            if (from == to) {
                return 0;
            }
            if (to - from > 0 && to - from <= range / 2) {
                return to - from;
            }
            if (to - from > range / 2) {
                return to - from - range;
            }
            if (to - from < 0 && to - from > -range / 2) {
                return to - from;
            }
            if (to - from <= -range / 2) {
                return to - from + range;
            }
            return 0;
        }

        /**
         * Removes every entity except the short-lived effects (types 12, 13 and 14). The boss core
         * (22) and arm segments (23) leave an explosion behind. The list is walked as in pMOV.
         */
        public void clearEntitiesForStageClear() {
            int point = pEntity_start;
            int count = pEntitiesNum;
            for (int n = 0; n < count; n++) {
                int x = pEntities[point * 8 + 1];
                int worldY = pEntities[point * 8 + 2];
                if (pEntities[point * 8 + 0] != 12 && pEntities[point * 8 + 0] != 13 && pEntities[point * 8 + 0] != 14) {
                    if (pEntities[point * 8 + 0] == 22) {
                        pADD(14, x + 16, worldY + 8 + 16, 0, 0, 0);
                        pDEL(point);
                    } else if (pEntities[point * 8 + 0] == 23) {
                        pADD(14, x - 8, worldY - 8 + 16, 0, 0, 0);
                        pDEL(point);
                    } else {
                        pDEL(point);
                    }
                }
                // Each deleted slot has next -1, so the walk continues from lastDeletedNext.
                point = pEntities[8 * point + 7];
                if (point == -1) {
                    point = lastDeletedNext;
                }
            }
        }

        // Spawns soldiers from the left or right edge on rows where there is ground.
        public void pEnemyAdd() {
            // Spawns only while the view top is strictly between 160 and 1920 and the spawn
            // counter has wrapped to 0.
            if (mapStartPosY > 160 && mapStartPosY < 1920 && enemySpawnCounter == 0) {
                short[] rows = new short[15];
                short[] sides = new short[15];
                int count = 0;
                // Collects view rows 1..15 with ground code 1 at the left edge (spawn at x -12
                // walking right, side 1), or else at the right edge (spawn at 252 walking left,
                // side 0). At most 15 rows fit the arrays.
                for (short row = 1; row < 16; row++) {
                    if (mapColData[(mapStartPosY / 16 + row) * 15 + 0] == 1) {
                        sides[count] = 1;
                        rows[count++] = row;
                    } else if (mapColData[(mapStartPosY / 16 + row) * 15 + 14] == 1) {
                        sides[count] = 0;
                        rows[count++] = row;
                    }
                }
                if (count > 0) {
                    // About one spawn in six is a group of three, when a group is allowed.
                    if (Math.abs(r.nextInt()) % 6 == 0 && groupSpawnAllowed) {
                        int pick = Math.abs(r.nextInt()) % count;
                        int startX = sides[pick] == 0 ? 252 : -12;
                        // Skips the spawn when the point is both within 16 units of the player's
                        // height and within 80 of the player's x.
                        if (Math.abs(rows[pick] * 16 - playerPosY) > 16 || Math.abs(startX - playerPosX) > 80) {
                            // World y of the row top: the view top rounded down to a tile, plus
                            // row * 16. Example: mapStartPosY 1000 and row 5 give 992 + 80 = 1072.
                            pADD(0, startX, mapStartPosY - mapStartPosY % 16 + rows[pick] * 16, 0, sides[pick], 0);
                            // The other two soldiers stand 24 and 48 units further in from the
                            // edge: toward larger x for side 1, smaller x for side 0.
                            pADD(0, startX + (sides[pick] * 2 - 1) * 24, mapStartPosY - mapStartPosY % 16 + rows[pick] * 16, 0, sides[pick], 0);
                            pADD(0, startX + (sides[pick] * 2 - 1) * 48, mapStartPosY - mapStartPosY % 16 + rows[pick] * 16, 0, sides[pick], 0);
                            groupSpawnAllowed = false;
                        }
                    } else {
                        int pick = Math.abs(r.nextInt()) % count;
                        int startX = sides[pick] == 0 ? 252 : -12;
                        if (Math.abs(rows[pick] * 16 - playerPosY) > 16 || Math.abs(startX - playerPosX) > 80) {
                            pADD(0, startX, mapStartPosY - mapStartPosY % 16 + rows[pick] * 16, 0, sides[pick], 0);
                            // A single spawn re-enables groups, even when no group was just made.
                            groupSpawnAllowed = true;
                        }
                    }
                }
            }
        }

        /**
         * Draws one entity from its slot. World x and y become screen units by subtracting the
         * view, then are halved into pixels with the play-area offset. Each case clips one sheet
         * cell and shifts the sheet so that cell lands in the clip.
         */
        public void drawEntity(int point) {
            int x = pEntities[point * 8 + 1];
            int y = pEntities[point * 8 + 2] - mapStartPosY - 16;
            switch (pEntities[point * 8 + 0]) {
                case 0:
                    if (pEntities[point * 8 + 3] == 0) {
                        g.setClip((x - 12) / 2 + screenOffsetX, (y - 32) / 2 + screenOffsetY, 12, 20);
                        // Running soldier: cell = 12 + walk frame + 6 * direction, in a 6-column
                        // sheet of 12x20 cells. Example: animCount 4 and direction 1 give 12 + 2 +
                        // 6 = 20, which is column 20 % 6 = 2 (x 24) and row 20 / 6 = 3 (y 60).
                        g.drawImage(sprImage[24], (x - 12) / 2 + screenOffsetX - (12 + animCount / 2 % 3 + pEntities[point * 8 + 4] * 6) % 6 * 12,
                                (y - 32) / 2 + screenOffsetY - (12 + animCount / 2 % 3 + pEntities[point * 8 + 4] * 6) / 6 * 20, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    if (pEntities[point * 8 + 3] == 1) {
                        g.setClip((x - 12) / 2 + screenOffsetX, (y - 32) / 2 + screenOffsetY, 12, 20);
                        g.drawImage(sprImage[24], (x - 12) / 2 + screenOffsetX - (15 + pEntities[point * 8 + 4] * 6) % 6 * 12,
                                (y - 32) / 2 + screenOffsetY - (15 + pEntities[point * 8 + 4] * 6) / 6 * 20, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    if (pEntities[point * 8 + 3] == 2) {
                        g.setClip((x - 12) / 2 + screenOffsetX, (y - 32) / 2 + screenOffsetY, 12, 20);
                        g.drawImage(sprImage[24], (x - 12) / 2 + screenOffsetX - (16 + pEntities[point * 8 + 4] * 6) % 6 * 12,
                                (y - 32) / 2 + screenOffsetY - (16 + pEntities[point * 8 + 4] * 6) / 6 * 20, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    if (pEntities[point * 8 + 3] == 4) {
                        g.setClip((x - 12) / 2 + screenOffsetX, (y - 32) / 2 + screenOffsetY, 12, 20);
                        g.drawImage(sprImage[24], (x - 12) / 2 + screenOffsetX - (17 + pEntities[point * 8 + 4] * 6) % 6 * 12,
                                (y - 32) / 2 + screenOffsetY - (17 + pEntities[point * 8 + 4] * 6) / 6 * 20, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 1:
                    if (pEntities[point * 8 + 3] == 1) {
                        // The sniper shows its shooting cell (pose + 6) on the three firing frames
                        // of its 40-frame cycle.
                        if (pEntities[point * 8 + 5] != 20 && pEntities[point * 8 + 5] != 25 && pEntities[point * 8 + 5] != 30) {
                            g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 12, 20);
                            g.drawImage(sprImage[24], x / 2 + screenOffsetX - (0 + pEntities[point * 8 + 4]) % 6 * 12,
                                    y / 2 + screenOffsetY - (0 + pEntities[point * 8 + 4]) / 6 * 20, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 12, 20);
                        g.drawImage(sprImage[24], x / 2 + screenOffsetX - (0 + pEntities[point * 8 + 4] + 6) % 6 * 12,
                                y / 2 + screenOffsetY - (0 + pEntities[point * 8 + 4] + 6) / 6 * 20, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    if (pEntities[point * 8 + 3] == 2) {
                        g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 12, 20);
                        g.drawImage(sprImage[24], x / 2 + screenOffsetX - 24, y / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    if (pEntities[point * 8 + 3] == 3) {
                        g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 12, 20);
                        g.drawImage(sprImage[24], x / 2 + screenOffsetX - 12, y / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 2:
                    // Type 2 states 0 (waiting) and 99 (frozen) use the closed cell. States 1..20
                    // open and close through cells (n - 1) / 4.
                    if (pEntities[point * 8 + 4] != 0 && pEntities[point * 8 + 4] != 99) {
                        if (pEntities[point * 8 + 4] > 0 && pEntities[point * 8 + 4] < 21) {
                            g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 16);
                            g.drawImage(sprImage[25], x / 2 + screenOffsetX - (0 + (pEntities[point * 8 + 4] - 1) / 4) * 16, y / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 16);
                    g.drawImage(sprImage[25], x / 2 + screenOffsetX - 0, y / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                    break;
                case 3:
                    if (pEntities[point * 8 + 4] > 0) {
                        // Triangle wave from the 32-step sway counter: 0..7 rises to 7, 8..23
                        // falls from 8 to -7, and 24..31 climbs from -8 to -1. It is multiplied by
                        // 4 units of x, and the move code uses the same sway for hits.
                        int sway = 0;
                        if (pEntities[point * 8 + 5] < 8) {
                            sway = pEntities[point * 8 + 5];
                        } else if (pEntities[point * 8 + 5] < 24) {
                            sway = 16 - pEntities[point * 8 + 5];
                        } else if (pEntities[point * 8 + 5] < 32) {
                            sway = pEntities[point * 8 + 5] - 32;
                        }
                        g.setClip((x + sway * 4) / 2 + screenOffsetX, y / 2 + screenOffsetY, 12, 8);
                        g.drawImage(sprImage[26], (x + sway * 4) / 2 + screenOffsetX - 104, y / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 5:
                    if (pEntities[point * 8 + 4] != 0 && pEntities[point * 8 + 4] != 99) {
                        // Ones digit 1 or 2 shows the opening cell, and 3 shows one of 12 facing
                        // cells chosen by field 3. States 0 and 99 show a 3-frame idle animation.
                        if (pEntities[point * 8 + 4] % 10 < 3) {
                            g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 16);
                            g.drawImage(sprImage[25], x / 2 + screenOffsetX - wallLineAnmData[6] / 2, y / 2 + screenOffsetY - wallLineAnmData[7] / 2, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        if (pEntities[point * 8 + 4] % 10 == 3) {
                            g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 16);
                            g.drawImage(sprImage[25], x / 2 + screenOffsetX - wallLineAnmData[(4 + pEntities[point * 8 + 3]) * 2] / 2,
                                    y / 2 + screenOffsetY - wallLineAnmData[(4 + pEntities[point * 8 + 3]) * 2 + 1] / 2, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 16);
                    g.drawImage(sprImage[25], x / 2 + screenOffsetX - wallLineAnmData[(0 + animCount / 4 % 3) * 2] / 2,
                            y / 2 + screenOffsetY - wallLineAnmData[(0 + animCount / 4 % 3) * 2 + 1] / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                // Drawn only in the active state (ones digit 1): three animation frames times
                // three facings from field 3.
                case 7:
                    if (pEntities[point * 8 + 4] % 10 == 1) {
                        g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 16);
                        g.drawImage(sprImage[25], x / 2 + screenOffsetX - keyholeAnmData[(0 + animCount / 4 % 3 * 3 + pEntities[point * 8 + 3]) * 2] / 2,
                                y / 2 + screenOffsetY - keyholeAnmData[(0 + animCount / 4 % 3 * 3 + pEntities[point * 8 + 3]) * 2 + 1] / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                // Items 20 and 10 have their own cells; other kinds use cell 1 + kind. Each is
                // drawn 12 left of and 24 above the item's point.
                case 11:
                    if (pEntities[point * 8 + 3] == 20) {
                        g.setClip((x - 12) / 2 + screenOffsetX, (y - 16 - 8) / 2 + screenOffsetY, 12, 8);
                        g.drawImage(sprImage[26], (x - 12) / 2 + screenOffsetX - itemAnmData[0] / 2, (y - 16 - 8) / 2 + screenOffsetY - itemAnmData[1] / 2, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    if (pEntities[point * 8 + 3] == 10) {
                        g.setClip((x - 12) / 2 + screenOffsetX, (y - 16 - 8) / 2 + screenOffsetY, 12, 8);
                        g.drawImage(sprImage[26], (x - 12) / 2 + screenOffsetX - itemAnmData[2] / 2, (y - 16 - 8) / 2 + screenOffsetY - itemAnmData[3] / 2, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    g.setClip((x - 12) / 2 + screenOffsetX, (y - 16 - 8) / 2 + screenOffsetY, 12, 8);
                    g.drawImage(sprImage[26], (x - 12) / 2 + screenOffsetX - itemAnmData[(1 + pEntities[point * 8 + 3]) * 2] / 2,
                            (y - 16 - 8) / 2 + screenOffsetY - itemAnmData[(1 + pEntities[point * 8 + 3]) * 2 + 1] / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                // Effects: field 3 is the age, stepping through 3 spark cells, 3 explosion cells
                // (two frames each) or 2 big-explosion cells.
                case 12:
                    g.setClip((x - 8) / 2 + screenOffsetX, (y - 8) / 2 + screenOffsetY, 8, 8);
                    g.drawImage(sprImage[26], (x - 8) / 2 + screenOffsetX - (80 + (0 + pEntities[point * 8 + 3]) * 8), (y - 8) / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                    break;
                case 13:
                    g.setClip((x - 16) / 2 + screenOffsetX, (y - 16) / 2 + screenOffsetY, 16, 16);
                    g.drawImage(sprImage[26], (x - 16) / 2 + screenOffsetX - (0 + pEntities[point * 8 + 3] / 2) * 16, (y - 16) / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                    break;
                case 14:
                    g.setClip((x - 16) / 2 + screenOffsetX, (y - 16) / 2 + screenOffsetY, 16, 16);
                    g.drawImage(sprImage[26], (x - 16) / 2 + screenOffsetX - (48 + (0 + pEntities[point * 8 + 3] / 2) * 16),
                            (y - 16) / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                    break;
                case 15:
                    g.setClip((x - 4) / 2 + screenOffsetX, (y - 4) / 2 + screenOffsetY, 8, 8);
                    g.drawImage(sprImage[26], (x - 4) / 2 + screenOffsetX - 0, (y - 4) / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                    break;
                case 17:
                    // During its 10-frame wait it jitters 1 unit left and right each frame;
                    // afterwards it cycles through four cells.
                    if (pEntities[point * 8 + 3] < 10) {
                        g.setClip((x + (animCount % 2 * 2 - 1)) / 2 + screenOffsetX, y / 2 + screenOffsetY, 12, 16);
                        g.drawImage(sprImage[22], (x + (animCount % 2 * 2 - 1)) / 2 + screenOffsetX - 16, y / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 12, 16);
                    g.drawImage(sprImage[22], x / 2 + screenOffsetX - (16 + (0 + animCount % 4) * 12), y / 2 + screenOffsetY - 0, Graphics.LEFT | Graphics.TOP);
                    break;
                case 18:
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 8, 8);
                    g.drawImage(sprImage[26], x / 2 + screenOffsetX - 116, y / 2 + screenOffsetY - animCount / 3 % 2 * 8, Graphics.LEFT | Graphics.TOP);
                    break;
                case 19:
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 16);
                    g.drawImage(sprImage[22], x / 2 + screenOffsetX, y / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                case 20:
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 8, 16);
                    g.drawImage(sprImage[24], x / 2 + screenOffsetX - 72, y / 2 + screenOffsetY - pEntities[point * 8 + 3] * 16, Graphics.LEFT | Graphics.TOP);
                    break;
                case 21:
                    g.setClip((x - 4) / 2 + screenOffsetX, (y - 4) / 2 + screenOffsetY, 8, 8);
                    g.drawImage(sprImage[26], (x - 4) / 2 + screenOffsetX - 24, (y - 4) / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                    break;
                case 22:
                    if (pEntities[point * 8 + 3] != 40 && pEntities[point * 8 + 3] != 79) {
                        if (pEntities[point * 8 + 3] > 40 && pEntities[point * 8 + 3] < 79) {
                            g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 24);
                            g.drawImage(sprImage[28], x / 2 + screenOffsetX - 32, y / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 16, 20);
                    g.drawImage(sprImage[28], x / 2 + screenOffsetX, y / 2 + screenOffsetY - 32, Graphics.LEFT | Graphics.TOP);
                    break;
                case 23:
                    // A segment stays hidden until the extension countdown reaches its threshold,
                    // so the tip shows first and the base last.
                    if (pEntities[point * 8 + 5] >= -2 * (4 - pEntities[point * 8 + 3] % 10)) {
                        if (pEntities[point * 8 + 3] % 10 == 0) {
                            g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 8, 8);
                            g.drawImage(sprImage[27], x / 2 + screenOffsetX - 0, y / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 8, 8);
                        g.drawImage(sprImage[27], x / 2 + screenOffsetX - 8, y / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                // Boss bullet: a four-frame spin.
                case 24:
                    g.setClip(x / 2 + screenOffsetX, y / 2 + screenOffsetY, 8, 8);
                    g.drawImage(sprImage[27], x / 2 + screenOffsetX - (16 + animCount % 4 * 8), y / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    break;
            }
        }

        /**
         * Moves one entity according to its type and applies its hits: hitByShots takes world
         * coordinates, and hitPlayer takes screen coordinates. Fields 3..5 mean different things
         * per type and are noted at each case.
         */
        public void moveEntity(int point) {
            int x = pEntities[point * 8 + 1];
            // Screen y is world y minus the view top minus 16, because map row mapStartPosY/16 is
            // drawn one row above the field. hitByShots and the tile checks take world y (worldY);
            // hitPlayer takes screen y.
            int y = pEntities[point * 8 + 2] - mapStartPosY - 16;
            int worldY = pEntities[point * 8 + 2];
            switch (pEntities[point * 8 + 0]) {
                // Soldier: field 3 is the state (0 run, 1 jump, 2 dying, 4 shooting), field 4 the
                // direction (0 left, 1 right), field 5 a state timer.
                case 0:
                    if (pEntities[point * 8 + 3] == 0) {
                        if (pEntities[point * 8 + 4] == 0) {
                            if (x > 0) {
                                // Probes 16 units ahead when walking left, at x when walking
                                // right. Result 0 means it may stop to shoot; result 100 (no
                                // ground code 1), or being below y 240, means it jumps.
                                int hit = checkTileCollision(x - 16, worldY, 0, 1);
                                if (hit >= 0) {
                                    if (hit == 0) {
                                        if (Math.abs(r.nextInt()) % 50 == 0) {
                                            pEntities[point * 8 + 3] = 4;
                                            pEntities[point * 8 + 5] = 0;
                                        }
                                    } else if (hit == 100 && pEntities[point * 8 + 3] == 0 || y >= 240) {
                                        pEntities[point * 8 + 3] = 1;
                                        pEntities[point * 8 + 5] = 0;
                                    }
                                }
                            }
                            // Both probes use the x read before this step, so the second repeats
                            // the first test. On this branch that gives a 1-in-50 chance and then
                            // a 1-in-30 chance to start shooting.
                            pEntities[point * 8 + 1] -= 4;
                            if (x > 0) {
                                int hit = checkTileCollision(x - 16, worldY, 0, 1);
                                if (hit >= 0) {
                                    if (hit == 0) {
                                        if (Math.abs(r.nextInt()) % 30 == 0) {
                                            pEntities[point * 8 + 3] = 4;
                                            pEntities[point * 8 + 5] = 0;
                                        }
                                    } else if (hit == 100 && pEntities[point * 8 + 3] == 0 || y >= 240) {
                                        pEntities[point * 8 + 3] = 1;
                                        pEntities[point * 8 + 5] = 0;
                                    }
                                }
                            }
                        } else if (pEntities[point * 8 + 4] == 1) {
                            if (x > 0) {
                                int hit = checkTileCollision(x, worldY, 0, 1);
                                if (hit >= 0) {
                                    if (hit == 0) {
                                        if (Math.abs(r.nextInt()) % 30 == 0) {
                                            pEntities[point * 8 + 3] = 4;
                                            pEntities[point * 8 + 5] = 0;
                                        }
                                    } else if (hit == 100 && pEntities[point * 8 + 3] == 0 || y >= 240) {
                                        pEntities[point * 8 + 3] = 1;
                                        pEntities[point * 8 + 5] = 0;
                                    }
                                }
                            }
                            pEntities[point * 8 + 1] += 4;
                            if (x > 0) {
                                int hit = checkTileCollision(x, worldY, 0, 1);
                                if (hit >= 0) {
                                    if (hit == 0) {
                                        if (Math.abs(r.nextInt()) % 30 == 0) {
                                            pEntities[point * 8 + 3] = 4;
                                            pEntities[point * 8 + 5] = 0;
                                        }
                                    } else if (hit == 100 && pEntities[point * 8 + 3] == 0 || y >= 240) {
                                        pEntities[point * 8 + 3] = 1;
                                        pEntities[point * 8 + 5] = 0;
                                    }
                                }
                            }
                        }
                        // Any shot in the 16x32 body box starts the dying state, and the break
                        // skips the player contact test for that frame.
                        if (hitByShots(x - 8, worldY - 24, 16, 32, true) >= 0) {
                            pEntities[point * 8 + 3] = 2;
                            pEntities[point * 8 + 5] = 0;
                            break;
                        }
                        // Contact kills the player, not the soldier.
                        hitPlayer(x - 4, y - 8, 8, 12, true);
                    } else if (pEntities[point * 8 + 3] == 1) {
                        // Jump: rises 8 per frame for the first 3 frames and holds for 2. It then
                        // falls 8 per frame until floor mode finds ground (target 1, so lifts do
                        // not count) and returns to running.
                        if (pEntities[point * 8 + 5] <= 4) {
                            if (pEntities[point * 8 + 5] < 3) {
                                pEntities[point * 8 + 2] -= 8;
                            }
                            pEntities[point * 8 + 5]++;
                        } else if (x > 0) {
                            int hit = checkTileCollision(x, worldY, 1, 1);
                            if (hit >= 0 && y < 240) {
                                if (hit == 0) {
                                    pEntities[point * 8 + 3] = 0;
                                }
                            } else {
                                // Falling to y 272 or lower removes it.
                                pEntities[point * 8 + 2] += 8;
                                if (y >= 272) {
                                    pDEL(point);
                                }
                            }
                        }
                        // Keeps walking sideways through the whole jump.
                        if (pEntities[point * 8 + 4] == 0) {
                            pEntities[point * 8 + 1] -= 4;
                        } else if (pEntities[point * 8 + 4] == 1) {
                            pEntities[point * 8 + 1] += 4;
                        }
                        if (hitByShots(x - 8, worldY - 24, 16, 24, true) >= 0) {
                            pEntities[point * 8 + 3] = 2;
                            pEntities[point * 8 + 5] = 0;
                            break;
                        }
                        hitPlayer(x - 4, y - 16, 8, 12, true);
                    } else if (pEntities[point * 8 + 3] == 2) {
                        // Dying: thrown back against its direction and up by 4 per frame. After 4
                        // frames it leaves an explosion and gives 100 points.
                        pEntities[point * 8 + 5]++;
                        if (pEntities[point * 8 + 4] == 0) {
                            pEntities[point * 8 + 1] += 4;
                        } else if (pEntities[point * 8 + 4] == 1) {
                            pEntities[point * 8 + 1] -= 4;
                        }
                        pEntities[point * 8 + 2] -= 4;
                        if (pEntities[point * 8 + 5] > 3) {
                            pADD(13, x, worldY - 12, 0, 0, 0);
                            mainScore += 100;
                            pDEL(point);
                        }
                    } else if (pEntities[point * 8 + 3] == 4) {
                        // Shooting: one bullet (type 15) on the first frame, direction 8 (left) or
                        // 0 (right), from hand height. At timer 4 it resumes running.
                        if (pEntities[point * 8 + 5] == 0) {
                            if (pEntities[point * 8 + 4] == 0) {
                                pADD(15, x - 12, worldY - 18, 8, 0, 0);
                            } else if (pEntities[point * 8 + 4] == 1) {
                                pADD(15, x + 12, worldY - 18, 0, 0, 0);
                            }
                        } else if (pEntities[point * 8 + 5] == 4) {
                            pEntities[point * 8 + 3] = 0;
                        }
                        pEntities[point * 8 + 5]++;
                        if (hitByShots(x - 8, worldY - 24, 16, 32, true) >= 0) {
                            pEntities[point * 8 + 3] = 2;
                            pEntities[point * 8 + 5] = 0;
                            break;
                        }
                        hitPlayer(x - 4, y - 8, 8, 12, true);
                    }
                    // Kept while above the bottom and not past the side it walks toward. A soldier
                    // walking left is removed at x < 0, one walking right at x > 256.
                    if (y < 272 && (x >= 0 || pEntities[point * 8 + 4] != 0) && (x <= 256 || pEntities[point * 8 + 4] != 1)) {
                        break;
                    }
                    pDEL(point);
                    break;
                case 1:
                    // Sniper: field 3 is 0 to initialise, 1 when active, and 2 or 3 for the two
                    // falling-away deaths. Field 4 is the pose 0..5 used for drawing, and field 5
                    // a 40-frame cycle.
                    if (pEntities[point * 8 + 3] == 0) {
                        pEntities[point * 8 + 4] = 3;
                        pEntities[point * 8 + 3] = 1;
                    } else if (pEntities[point * 8 + 3] == 1) {
                        pEntities[point * 8 + 5] = (pEntities[point * 8 + 5] + 1) % 40;
                        // Fires a three-shot burst at cycle frames 20, 25 and 30, only while the
                        // player is alive and vulnerable.
                        if (playerState < 6 && invincibleTimer == 30 && (pEntities[point * 8 + 5] == 20 || pEntities[point * 8 + 5] == 25 || pEntities[point * 8 + 5] == 30)) {
                            // Player direction in 64 steps with 0 right and 16 up. It is bucketed
                            // into the 16 bullet directions, roughly dir / 4, with a matching pose
                            // and muzzle point. Example: dir 24 falls in 22..26, giving bullet
                            // direction 6 (up-left) and pose 2.
                            int dir = (angle(x + 12, y + 20) + 48) % 64;
                            if (dir >= 2 && dir < 6) {
                                pADD(15, x + 18, worldY - 2, 1, 0, 0);
                                pEntities[point * 8 + 4] = 1;
                            } else if (dir >= 6 && dir < 10) {
                                pADD(15, x + 18, worldY - 2, 2, 0, 0);
                                pEntities[point * 8 + 4] = 1;
                            } else if (dir >= 10 && dir < 14) {
                                pADD(15, x + 18, worldY - 2, 3, 0, 0);
                                pEntities[point * 8 + 4] = 1;
                            } else if (dir >= 14 && dir < 16) {
                                pADD(15, x + 18, worldY - 2, 4, 0, 0);
                                pEntities[point * 8 + 4] = 1;
                            } else if (dir >= 16 && dir < 18) {
                                pADD(15, x + 4, worldY - 1, 4, 0, 0);
                                pEntities[point * 8 + 4] = 2;
                            } else if (dir >= 18 && dir < 22) {
                                pADD(15, x + 4, worldY - 1, 5, 0, 0);
                                pEntities[point * 8 + 4] = 2;
                            } else if (dir >= 22 && dir < 26) {
                                pADD(15, x + 4, worldY - 1, 6, 0, 0);
                                pEntities[point * 8 + 4] = 2;
                            } else if (dir >= 26 && dir < 30) {
                                pADD(15, x + 4, worldY - 1, 7, 0, 0);
                                pEntities[point * 8 + 4] = 2;
                            } else if (dir >= 30 && dir < 34) {
                                pADD(15, x + 3, worldY + 8, 8, 0, 0);
                                pEntities[point * 8 + 4] = 3;
                            } else if (dir >= 34 && dir < 38) {
                                pADD(15, x - 3, worldY + 24, 9, 0, 0);
                                pEntities[point * 8 + 4] = 4;
                            } else if (dir >= 38 && dir < 42) {
                                pADD(15, x - 3, worldY + 24, 10, 0, 0);
                                pEntities[point * 8 + 4] = 4;
                            } else if (dir >= 42 && dir < 46) {
                                pADD(15, x - 3, worldY + 24, 11, 0, 0);
                                pEntities[point * 8 + 4] = 4;
                            } else if (dir >= 46 && dir <= 48) {
                                pADD(15, x - 3, worldY + 24, 12, 0, 0);
                                pEntities[point * 8 + 4] = 4;
                            } else if (dir > 48 && dir < 50) {
                                pADD(15, x + 22, worldY + 26, 12, 0, 0);
                                pEntities[point * 8 + 4] = 5;
                            } else if (dir >= 50 && dir < 54) {
                                pADD(15, x + 22, worldY + 26, 13, 0, 0);
                                pEntities[point * 8 + 4] = 5;
                            } else if (dir >= 54 && dir < 58) {
                                pADD(15, x + 22, worldY + 26, 14, 0, 0);
                                pEntities[point * 8 + 4] = 5;
                            } else if (dir >= 58 && dir < 62) {
                                pADD(15, x + 22, worldY + 26, 15, 0, 0);
                                pEntities[point * 8 + 4] = 5;
                            } else if (dir >= 62 || dir < 2) {
                                pADD(15, x + 20, worldY + 9, 0, 0, 0);
                                pEntities[point * 8 + 4] = 0;
                            }
                        }
                        // A hit kills it for 500 points. Poses 2..4 fall away to the right, the
                        // others to the left.
                        if (hitByShots(x, worldY + 8, 24, 32) >= 0) {
                            if (pEntities[point * 8 + 4] >= 2 && pEntities[point * 8 + 4] < 5) {
                                pEntities[point * 8 + 3] = 2;
                            } else {
                                pEntities[point * 8 + 3] = 3;
                            }
                            pEntities[point * 8 + 4] = 0;
                            mainScore += 500;
                            break;
                        }
                        // Touching it is lethal to the player.
                        hitPlayer(x + 8, y + 16, 8, 24, true);
                    } else if (pEntities[point * 8 + 3] == 2) {
                        // Death: flies 8 up and 8 sideways per frame for three frames, then
                        // explodes.
                        pEntities[point * 8 + 4]++;
                        pEntities[point * 8 + 1] += 8;
                        pEntities[point * 8 + 2] -= 8;
                        if (pEntities[point * 8 + 4] >= 3) {
                            pADD(13, x + 12, worldY + 20, 0, 0, 0);
                            pDEL(point);
                        }
                    } else if (pEntities[point * 8 + 3] == 3) {
                        pEntities[point * 8 + 4]++;
                        pEntities[point * 8 + 1] -= 8;
                        pEntities[point * 8 + 2] -= 8;
                        if (pEntities[point * 8 + 4] >= 3) {
                            pADD(13, x + 12, worldY + 20, 0, 0, 0);
                            pDEL(point);
                        }
                    }
                    // Removed once below the view.
                    if (y > 240) {
                        pDEL(point);
                    }
                    break;
                case 2:
                    // Type 2: field 3 is the item it drops. Field 4 is its state: 0 waits until 24
                    // units into the view, 1..20 loop its open/close cycle, and 99 freezes it near
                    // the bottom.
                    if (pEntities[point * 8 + 4] == 0) {
                        if (y > 24) {
                            pEntities[point * 8 + 4] = 1;
                        }
                    } else if (pEntities[point * 8 + 4] > 0 && pEntities[point * 8 + 4] < 21) {
                        // Cycles 1..20, since n % 20 + 1 sends 20 back to 1. Shots count only from
                        // state 5, when the open cells show.
                        pEntities[point * 8 + 4] = pEntities[point * 8 + 4] % 20 + 1;
                        if (y >= 208) {
                            pEntities[point * 8 + 4] = 99;
                        }
                    }
                    // hitByShots runs before the state test, so shots touching the carrier are used
                    // up even during frames 1..4, when it cannot be destroyed.
                    if (hitByShots(x + 8, worldY + 8, 16, 16, true) >= 0 && pEntities[point * 8 + 4] > 4) {
                        pADD(14, x + 16, worldY + 16, 0, 0, 0);
                        // Item 1 drifts right (field 5 = 0); the others drift left (field 5 = 1).
                        if (pEntities[point * 8 + 3] == 1) {
                            pADD(11, x + 16, worldY + 16, pEntities[point * 8 + 3], 0, 0);
                        } else {
                            pADD(11, x + 16, worldY + 16, pEntities[point * 8 + 3], 0, 1);
                        }
                        mainScore += 500;
                        pDEL(point);
                    }
                    // Removed once below the view.
                    if (y > 240) {
                        pDEL(point);
                    }
                    break;
                case 3: {
                    // Type 3: on its first frame it moves 240 units down from its scripted y, to
                    // the bottom of the view, then rises 6 per frame while swaying. Field 3 is the
                    // item it drops.
                    if (pEntities[point * 8 + 4] == 0) {
                        pEntities[point * 8 + 2] += 240;
                        pEntities[point * 8 + 4] = 1;
                        break;
                    }
                    int sway = 0;
                    if (pEntities[point * 8 + 5] < 8) {
                        sway = pEntities[point * 8 + 5];
                    } else if (pEntities[point * 8 + 5] < 24) {
                        sway = 16 - pEntities[point * 8 + 5];
                    } else if (pEntities[point * 8 + 5] < 32) {
                        sway = pEntities[point * 8 + 5] - 32;
                    }
                    pEntities[point * 8 + 2] -= 6;
                    pEntities[point * 8 + 5] = (pEntities[point * 8 + 5] + 1) % 32;
                    // The hit box follows the drawn sway offset; any shot destroys it and releases
                    // its item.
                    if (hitByShots(x + sway * 4, worldY, 24, 16) >= 0) {
                        pADD(14, x + 12 + sway * 4, worldY + 8, 0, 0, 0);
                        pADD(11, x + 12 + sway * 4, worldY + 8, pEntities[point * 8 + 3], 0, 0);
                        pDEL(point);
                    }
                    // Removed once 16 units above the view.
                    if (y < -16) {
                        pDEL(point);
                    }
                    break;
                }
                case 5:
                    // Wall turret: the ones digit of field 4 is the phase (0 waiting, 1..2
                    // opening, 3 active, 9 frozen at 99) and the tens digit its health. Field 3 is
                    // one of 12 facings, and field 5 a 20-frame clock.
                    if (pEntities[point * 8 + 4] % 10 == 0) {
                        if (y > 24) {
                            // Activation gives 81: phase 1, health 8.
                            pEntities[point * 8 + 4] = 1;
                            pEntities[point * 8 + 4] += 80;
                            pEntities[point * 8 + 3] = 6;
                        }
                    } else if (pEntities[point * 8 + 4] % 10 < 3) {
                        pEntities[point * 8 + 4]++;
                    } else if (pEntities[point * 8 + 4] % 10 == 3) {
                        if (y >= 208) {
                            pEntities[point * 8 + 4] = 99;
                        }
                        // On clock frame 14 it aims. The player's direction picks a target facing,
                        // computeTrace gives the turn needed, and it fires only when within one
                        // step.
                        pEntities[point * 8 + 5] = (pEntities[point * 8 + 5] + 1) % 20;
                        if (playerState < 6 && invincibleTimer == 30 && pEntities[point * 8 + 5] == 14) {
                            int dir = (angle(x + 16, y + 16) + 48) % 64;
                            int turn = 0;
                            if (dir >= 3 && dir < 8) {
                                turn = computeTrace(pEntities[point * 8 + 3], 1, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 24, worldY + 5, 1, 0, 0);
                                }
                            } else if (dir >= 8 && dir < 13) {
                                turn = computeTrace(pEntities[point * 8 + 3], 2, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 19, worldY, 3, 0, 0);
                                }
                            } else if (dir >= 13 && dir <= 19) {
                                turn = computeTrace(pEntities[point * 8 + 3], 3, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 12, worldY, 4, 0, 0);
                                }
                            } else if (dir > 19 && dir < 24) {
                                turn = computeTrace(pEntities[point * 8 + 3], 4, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 7, worldY + 1, 5, 0, 0);
                                }
                            } else if (dir >= 24 && dir < 29) {
                                turn = computeTrace(pEntities[point * 8 + 3], 5, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 2, worldY + 6, 7, 0, 0);
                                }
                            } else if (dir >= 29 && dir <= 35) {
                                turn = computeTrace(pEntities[point * 8 + 3], 6, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 1, worldY + 11, 8, 0, 0);
                                }
                            } else if (dir > 35 && dir < 40) {
                                turn = computeTrace(pEntities[point * 8 + 3], 7, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x, worldY + 19, 9, 0, 0);
                                }
                            } else if (dir >= 40 && dir < 45) {
                                turn = computeTrace(pEntities[point * 8 + 3], 8, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 5, worldY + 24, 11, 0, 0);
                                }
                            } else if (dir >= 45 && dir <= 51) {
                                turn = computeTrace(pEntities[point * 8 + 3], 9, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 12, worldY + 26, 12, 0, 0);
                                }
                            } else if (dir > 51 && dir < 56) {
                                turn = computeTrace(pEntities[point * 8 + 3], 10, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 22, worldY + 26, 13, 0, 0);
                                }
                            } else if (dir >= 56 && dir < 61) {
                                turn = computeTrace(pEntities[point * 8 + 3], 11, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 27, worldY + 20, 15, 0, 0);
                                }
                            } else if (dir >= 61 || dir <= 3) {
                                turn = computeTrace(pEntities[point * 8 + 3], 0, 12);
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 28, worldY + 11, 0, 0, 0);
                                }
                            }
                            // When a turn of two or more steps was needed, the clock jumps 10, so
                            // it tries again after 10 frames instead of 20.
                            if (turn <= -2 || turn >= 2) {
                                pEntities[point * 8 + 5] = (pEntities[point * 8 + 5] + 10) % 20;
                            }
                            // Then it rotates one step toward the target, also after firing at a
                            // one-step difference.
                            if (turn > 0) {
                                pEntities[point * 8 + 3] = (pEntities[point * 8 + 3] + 1) % 12;
                            } else if (turn < 0) {
                                pEntities[point * 8 + 3] = (pEntities[point * 8 + 3] + 11) % 12;
                            }
                        }
                        // Each hit takes 10: 83 drops to 3 after 8 hits, and below 10 it explodes
                        // for 300 points.
                        if (hitByShots(x + 4, worldY + 4, 24, 24, true) >= 0) {
                            pEntities[point * 8 + 4] -= 10;
                            if (pEntities[point * 8 + 4] < 10) {
                                pADD(14, x + 16, worldY + 16, 0, 0, 0);
                                pDEL(point);
                                mainScore += 300;
                            }
                        }
                    }
                    if (y > 240) {
                        pDEL(point);
                    }
                    break;
                case 7:
                    // Type 7: the same phases as the wall turret (ones digit 1 active, tens digit
                    // health 8 after activation), but with only three facings 0..2, starting at 2.
                    if (pEntities[point * 8 + 4] % 10 == 0) {
                        if (y > 24) {
                            pEntities[point * 8 + 4] = 1;
                            pEntities[point * 8 + 3] = 2;
                            pEntities[point * 8 + 4] += 80;
                        }
                    } else if (pEntities[point * 8 + 4] % 10 == 1) {
                        // Fires on frames 20, 25 and 30 of a 40-frame cycle when the player's
                        // direction is in 16..44, from straight up round through left. Outside
                        // that range turn stays 0, and it neither fires nor turns.
                        pEntities[point * 8 + 5] = (pEntities[point * 8 + 5] + 1) % 40;
                        if (playerState < 6 && invincibleTimer == 30 && (pEntities[point * 8 + 5] == 20 || pEntities[point * 8 + 5] == 25 || pEntities[point * 8 + 5] == 30)) {
                            int dir = (angle(x + 16, y + 16) + 48) % 64;
                            int turn = 0;
                            if (dir >= 16 && dir < 24) {
                                turn = 0 - pEntities[point * 8 + 3];
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x + 6, worldY + 1, 5, 0, 0);
                                }
                            } else if (dir >= 24 && dir < 30) {
                                turn = 1 - pEntities[point * 8 + 3];
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x - 1, worldY + 4, 7, 0, 0);
                                }
                            } else if (dir >= 30 && dir < 45) {
                                turn = 2 - pEntities[point * 8 + 3];
                                if (turn > -2 && turn < 2) {
                                    pADD(15, x, worldY + 11, 8, 0, 0);
                                }
                            }
                            // Turns one facing toward the target. The facing is not wrapped, and
                            // it stays within 0..2 because the targets are 0..2.
                            if (turn > 0) {
                                pEntities[point * 8 + 3] = pEntities[point * 8 + 3] + 1;
                            } else if (turn < 0) {
                                pEntities[point * 8 + 3] = pEntities[point * 8 + 3] - 1;
                            }
                        }
                        if (y >= 208) {
                            pEntities[point * 8 + 4] = 99;
                        }
                        // Eight hits destroy it for 500 points: 81 drops to 1.
                        if (hitByShots(x, worldY, 32, 32, true) >= 0) {
                            pEntities[point * 8 + 4] -= 10;
                            if (pEntities[point * 8 + 4] < 10) {
                                pADD(14, x + 16, worldY + 16, 0, 0, 0);
                                mainScore += 500;
                                pDEL(point);
                            }
                        }
                    }
                    if (y > 240) {
                        pDEL(point);
                    }
                    break;
                case 11:
                    // Item: field 3 is the kind, field 4 the phase (0..8 rising, 9 falling, 11
                    // resting), field 5 the drift direction (0 right, 1 left).
                    if (pEntities[point * 8 + 4] == 9) {
                        pEntities[point * 8 + 2] += 8;
                        // Lands when floor mode finds ground at a y inside the view; outside the
                        // view it keeps falling.
                        if (y > 0 && y < 240 && checkTileCollision(x + 4, worldY, 1, 1) >= 0) {
                            pEntities[point * 8 + 4] = 11;
                        }
                    } else if (pEntities[point * 8 + 4] < 9) {
                        pEntities[point * 8 + 4]++;
                        // Kind 1 rises one frame less.
                        if (pEntities[point * 8 + 3] == 1 && pEntities[point * 8 + 4] == 8) {
                            pEntities[point * 8 + 4] = 9;
                        }
                        // Rising first snaps y to a multiple of 8, then climbs 8 per frame, so the
                        // later falling steps land on tile and half-tile rows.
                        if (pEntities[point * 8 + 2] % 8 != 0) {
                            pEntities[point * 8 + 2] -= pEntities[point * 8 + 2] % 8;
                        } else {
                            pEntities[point * 8 + 2] -= 8;
                        }
                    }
                    if (pEntities[point * 8 + 4] <= 9) {
                        if (pEntities[point * 8 + 5] == 0) {
                            pEntities[point * 8 + 1] += 4;
                        } else {
                            pEntities[point * 8 + 1] -= 4;
                        }
                        // Bounces off the right side (past 228) and then drifts left; no test
                        // turns it back at the left.
                        if (x > 228) {
                            pEntities[point * 8 + 5] = 1;
                        }
                    }
                    // Picked up by touch even while invincible, for 1000 points.
                    if (hitPlayer(x - 12, y - 16 - 8, 24, 16)) {
                        if (pEntities[point * 8 + 3] == 20) {
                            // Invincibility item: -90 counts up to 30 over 120 frames.
                            invincibleTimer = -90;
                        } else if (pEntities[point * 8 + 3] == 10) {
                            // Item 10 sets the speed digit (tens) and keeps the weapon kind.
                            playerWeaponType = playerWeaponType % 10 + 10;
                        } else {
                            // Other items set the weapon kind and keep the speed digit. Example:
                            // weapon 12 picking up kind 3 becomes 13.
                            playerWeaponType = pEntities[point * 8 + 3] + playerWeaponType / 10 * 10;
                        }
                        mainScore += 1000;
                        pDEL(point);
                    }
                    // Removed once it leaves -32..248 horizontally or falls below 260.
                    if (x >= -32 && x <= 248 && y <= 260) {
                        break;
                    }
                    pDEL(point);
                    break;
                // Spark: gone after 3 frames.
                case 12:
                    pEntities[point * 8 + 3]++;
                    if (pEntities[point * 8 + 3] == 3) {
                        pDEL(point);
                    }
                    break;
                case 13:
                    pEntities[point * 8 + 3]++;
                    if (pEntities[point * 8 + 3] == 6) {
                        pDEL(point);
                    }
                    break;
                case 14:
                    pEntities[point * 8 + 3]++;
                    if (pEntities[point * 8 + 3] == 4) {
                        pDEL(point);
                    }
                    break;
                // Enemy bullet: moves 6 units per frame along its 16-step direction in field 3. It
                // is removed when off the view or on touching the player, whom it kills.
                case 15:
                    pEntities[point * 8 + 1] += 6 * sin[(4 + pEntities[point * 8 + 3]) % 16] / 256;
                    pEntities[point * 8 + 2] += 6 * sin[(8 + pEntities[point * 8 + 3]) % 16] / 256;
                    // Uses the position from before this frame's step.
                    if (x < 0 || x > 240 || y < 0 || y > 240) {
                        pDEL(point);
                    }
                    if (hitPlayer(x - 1, y - 1, 2, 2, true)) {
                        pDEL(point);
                    }
                    break;
                case 17:
                    // Type 17: field 5 remembers the spawn y, so a replacement can appear there.
                    // Field 4 is its vertical speed; the low byte of field 3 is a phase counter
                    // and the high byte counts hits.
                    if (pEntities[point * 8 + 3] == 0) {
                        pEntities[point * 8 + 5] = pEntities[point * 8 + 2];
                        pEntities[point * 8 + 4] = 0;
                        pEntities[point * 8 + 3]++;
                    } else if (pEntities[point * 8 + 3] < 10) {
                        pEntities[point * 8 + 3]++;
                    } else if ((pEntities[point * 8 + 3] & 0xff) % 10 == 0) {
                        // At each bounce point (phase ending in 0) it bounces up at speed -2 when
                        // floor is under it, and otherwise keeps falling at 4. From y 208 downward
                        // it skips the floor test, advances the phase and falls.
                        if (y < 208) {
                            if (checkTileCollision(x + 12, worldY + 16, 1, 1) >= 0) {
                                pEntities[point * 8 + 4] = -2;
                                pEntities[point * 8 + 3]++;
                            } else {
                                pEntities[point * 8 + 4] = 4;
                            }
                        } else {
                            pEntities[point * 8 + 3]++;
                            pEntities[point * 8 + 4] = 4;
                        }
                    } else if ((pEntities[point * 8 + 3] & 0xff) % 10 == 5) {
                        pEntities[point * 8 + 4] = 4;
                    } else if ((pEntities[point * 8 + 3] & 0xff) % 10 == 7) {
                        // Phase 7 skips to the next multiple of 10, so each bounce takes one
                        // decade of the counter: it rises at 2 after x0, falls at 4 from x5, and
                        // tests again at the next x0.
                        pEntities[point * 8 + 3] += 3;
                        pEntities[point * 8 + 4] = 4;
                    }
                    if (pEntities[point * 8 + 3] > 10 && (pEntities[point * 8 + 3] & 0xff) % 10 != 0) {
                        pEntities[point * 8 + 3]++;
                    }
                    // Vertical speed applied after the phase logic: -2 while rising after a
                    // bounce, 4 while falling.
                    pEntities[point * 8 + 2] += pEntities[point * 8 + 4];
                    if (pEntities[point * 8 + 3] > 10) {
                        // the upper byte counts the hits taken
                        if (hitByShots(x + 6, worldY + 10, 12, 12, true) >= 0) {
                            pEntities[point * 8 + 3] += 256;
                        }
                        // More than 5 hits destroy it for 500 points. A replacement appears at the
                        // spawn point if that point is still above screen y 208 and the phase has
                        // not passed 32, since at phase 32 one was already spawned.
                        if ((pEntities[point * 8 + 3] >> 8 & 0xff) > 5) {
                            pADD(14, x + 16, worldY + 16, 0, 0, 0);
                            if (pEntities[point * 8 + 5] - mapStartPosY - 16 < 208 && (pEntities[point * 8 + 3] & 0xff) <= 32) {
                                pADD(17, pEntities[point * 8 + 1], pEntities[point * 8 + 5], 0, 0, 0);
                            }
                            pDEL(point);
                            mainScore += 500;
                        } else if ((pEntities[point * 8 + 3] & 0xff) == 32 && pEntities[point * 8 + 5] - mapStartPosY - 16 < 208) {
                            pADD(17, pEntities[point * 8 + 1], pEntities[point * 8 + 5], 0, 0, 0);
                        }
                        // Touching it kills the player.
                        hitPlayer(x + 8, y + 12, 8, 8, true);
                    }
                    // Removed below the view only after its replacement point (phase 32) has
                    // passed.
                    if (y > 240 && (pEntities[point * 8 + 3] & 0xff) > 32) {
                        pDEL(point);
                    }
                    break;
                case 18: {
                    // Type 18: shuttles at 2 per frame between field 4 (its start x, 56 or 168)
                    // and field 3. Field 5 is the leg, 0 outward and 1 back, and the start value
                    // picks the direction of travel.
                    if (pEntities[point * 8 + 5] == 0) {
                        if (pEntities[point * 8 + 4] == 56) {
                            pEntities[point * 8 + 1] += 2;
                            if (pEntities[point * 8 + 1] >= pEntities[point * 8 + 3]) {
                                pEntities[point * 8 + 1] = pEntities[point * 8 + 3];
                                pEntities[point * 8 + 5] = 1;
                            }
                        } else if (pEntities[point * 8 + 4] == 168) {
                            pEntities[point * 8 + 1] -= 2;
                            if (pEntities[point * 8 + 1] <= pEntities[point * 8 + 3]) {
                                pEntities[point * 8 + 1] = pEntities[point * 8 + 3];
                                pEntities[point * 8 + 5] = 1;
                            }
                        }
                    } else if (pEntities[point * 8 + 5] == 1) {
                        if (pEntities[point * 8 + 4] == 56) {
                            pEntities[point * 8 + 1] -= 2;
                            if (pEntities[point * 8 + 1] <= pEntities[point * 8 + 4]) {
                                pEntities[point * 8 + 1] = pEntities[point * 8 + 4];
                                pEntities[point * 8 + 5] = 0;
                            }
                        } else if (pEntities[point * 8 + 4] == 168) {
                            pEntities[point * 8 + 1] += 2;
                            if (pEntities[point * 8 + 1] >= pEntities[point * 8 + 4]) {
                                pEntities[point * 8 + 1] = pEntities[point * 8 + 4];
                                pEntities[point * 8 + 5] = 0;
                            }
                        }
                    }
                    // Touching it kills the player.
                    hitPlayer(x + 3, y + 3, 10, 10, true);
                    if (y > 240) {
                        pDEL(point);
                    }
                    break;
                }
                case 19:
                    // moving lift: also moves the player standing on it
                    if (pEntities[point * 8 + 5] == 0) {
                        // Leg 0 moves right, so the stage parameter in field 3 is the right end of
                        // the lift's run.
                        pEntities[point * 8 + 1] += 4;
                        // Publishes this frame's step to the matching liftMove entry, which paint
                        // adds to the player's x while the player rides.
                        for (int n = 0; n < 3; n++) {
                            if (liftPosY[n] == worldY) {
                                liftMove[n] = 4;
                                break;
                            }
                        }
                        // It travels 4 a frame between field 4, the stage x passed in by
                        // spawnStageEnemies, and field 3, the stage parameter.
                        if (pEntities[point * 8 + 1] >= pEntities[point * 8 + 3]) {
                            pEntities[point * 8 + 1] = pEntities[point * 8 + 3];
                            pEntities[point * 8 + 5] = 1;
                        }
                    } else if (pEntities[point * 8 + 5] == 1) {
                        pEntities[point * 8 + 1] -= 4;
                        for (int n = 0; n < 3; n++) {
                            if (liftPosY[n] == worldY) {
                                liftMove[n] = -4;
                                break;
                            }
                        }
                        if (pEntities[point * 8 + 1] <= pEntities[point * 8 + 4]) {
                            pEntities[point * 8 + 1] = pEntities[point * 8 + 4];
                            pEntities[point * 8 + 5] = 0;
                        }
                    }
                    // Keeps liftPosX in step, so the player's floor test can land on the lift.
                    for (int n = 0; n < 3; n++) {
                        if (liftPosY[n] == worldY) {
                            liftPosX[n] = pEntities[point * 8 + 1];
                            break;
                        }
                    }
                    if (y > 240) {
                        pDEL(point);
                    }
                    break;
                case 20:
                    // Type 20: once the entity is at screen y 144 or lower, field 4 counts 1..35
                    // through one cycle. Field 3 is 1 while hidden and 0 while exposed.
                    if (pEntities[point * 8 + 4] % 100 == 0) {
                        pEntities[point * 8 + 3] = 1;
                        if (y >= 144) {
                            pEntities[point * 8 + 4] = 1;
                        }
                    } else if (pEntities[point * 8 + 4] % 100 == 10) {
                        // At count 10 it throws a grenade (type 21) with pair 0, speed 1 and
                        // launch value -12.
                        pEntities[point * 8 + 3] = 0;
                        pADD(21, x + 8, worldY - 5, 0, 1, -12);
                    } else if (pEntities[point * 8 + 4] % 100 == 18) {
                        pEntities[point * 8 + 3] = 1;
                    } else if (pEntities[point * 8 + 4] % 100 == 35) {
                        // At 35 the count jumps to 100, whose % 100 is 0, which restarts the cycle
                        // from the waiting check.
                        pEntities[point * 8 + 4] += 65;
                    }
                    // Can be shot only while exposed (counts 10..17), for 500 points.
                    if (pEntities[point * 8 + 3] == 0 && hitByShots(x, worldY + 16, 16, 16, true) >= 0) {
                        pADD(13, x - 8, worldY, 0, 0, 0);
                        mainScore += 500;
                        pDEL(point);
                    }
                    if (pEntities[point * 8 + 4] % 100 > 0) {
                        pEntities[point * 8 + 4]++;
                    }
                    if (y >= 224) {
                        pDEL(point);
                    }
                    break;
                case 21: {
                    // Field 3 picks a grenadeAngleTable pair, field 5 is the launch value and the
                    // low byte of field 4 is the speed s. For pair 0 with field 5 = -12, the
                    // vertical step is (-12 + 3s)·s: -9, -12 and -9 for s = 1..3, then 0 at s = 4.
                    int fallY = (grenadeAngleTable[pEntities[point * 8 + 3] * 2] * pEntities[point * 8 + 5] + 3 * (pEntities[point * 8 + 4] & 0xff) * 100000) / 100000;
                    // Horizontal step = horizontal factor * launch value * speed / 100000. Pair 0
                    // has factor 0 and moves straight up and down.
                    pEntities[point * 8 + 1] += grenadeAngleTable[pEntities[point * 8 + 3] * 2 + 1] * pEntities[point * 8 + 5] * (pEntities[point * 8 + 4] & 0xff) / 100000;
                    pEntities[point * 8 + 2] += fallY * (pEntities[point * 8 + 4] & 0xff);
                    // Pair 0 splits when its vertical step reaches 0: it becomes a -7 launch at
                    // speed 1 and adds two fragments on pairs 1 and 2 at -6. With -7 the step (-7
                    // + 3s) never returns to 0, so it splits once.
                    if (pEntities[point * 8 + 3] == 0 && fallY == 0) {
                        pEntities[point * 8 + 4] = 1;
                        pEntities[point * 8 + 5] = -7;
                        pADD(14, x + 4, worldY + 6, 0, 0, 0);
                        // Fragment x step at speed 1 is 30902 * -6 / 100000 = -1 for pair 1 and +1
                        // for pair 2, so the fragments drift apart.
                        pADD(21, x, worldY, 1, 1, -6);
                        pADD(21, x, worldY, 2, 1, -6);
                    }
                    // The high byte counts frames, and every fourth frame the speed in the low
                    // byte goes up by 1.
                    pEntities[point * 8 + 4] += 256;
                    if ((pEntities[point * 8 + 4] >> 8) % 4 == 0) {
                        pEntities[point * 8 + 4]++;
                    }
                    // Explodes on the player, or on ground within 32 of the player's height;
                    // ground elsewhere is passed through.
                    if (hitPlayer(x + 6, y + 6, 5, 5, true)) {
                        pADD(13, x + 4, worldY + 4, 0, 0, 0);
                        pDEL(point);
                    } else if (checkTileCollision(x + 6, worldY + 6, 1, 1) >= 0 && Math.abs(y - playerPosY) < 32) {
                        pADD(13, x + 4, worldY + 4, 0, 0, 0);
                        pDEL(point);
                    }
                    if (y > 240) {
                        pDEL(point);
                    }
                    break;
                }
                case 22:
                    // Boss core: field 5 counts frames up to 120, with the arms appearing at 10
                    // and attacks starting at 60. Field 3 runs an 80-frame cycle, and field 4
                    // counts hits.
                    if (pEntities[point * 8 + 5] == 10) {
                        addBossArms();
                    }
                    if (pEntities[point * 8 + 5] >= 60) {
                        // At the start of the open half it fires three bullets in directions 11,
                        // 12 and 13: straight down and to either side.
                        if (pEntities[point * 8 + 3] == 40) {
                            pADD(24, x + 8, worldY + 4 + 16, 11, 0, 0);
                            pADD(24, x + 8, worldY + 4 + 16, 12, 0, 0);
                            pADD(24, x + 8, worldY + 4 + 16, 13, 0, 0);
                        }
                        // Open for cycle frames 40..79, when shots count; the draw code shows the
                        // open cell there.
                        pEntities[point * 8 + 3] = (pEntities[point * 8 + 3] + 1) % 80;
                        if (pEntities[point * 8 + 3] >= 40 && pEntities[point * 8 + 3] < 80) {
                            if (hitByShots(x, worldY + 14, 32, 20, true) >= 0) {
                                pEntities[point * 8 + 4]++;
                            }
                            // 32 hits clear the stage for 10000 points; paint's stage-clear step
                            // removes the core on the next frame.
                            if (pEntities[point * 8 + 4] >= 32) {
                                mainScore += 10000;
                                stageClear = true;
                                stageClearTimer = 0;
                            }
                        }
                    }
                    if (pEntities[point * 8 + 5] < 120) {
                        pEntities[point * 8 + 5]++;
                    }
                    break;
                case 23:
                    // Arm segment phases: extension while field 5 is negative, swing while its
                    // high byte is 0, and aim while the high byte is set. The base segment (ones
                    // digit 4) stays where it was placed and anchors the chain.
                    if (pEntities[point * 8 + 5] >= -2 * (4 - pEntities[point * 8 + 3] % 10) && pEntities[point * 8 + 5] < 0) {
                        pEntities[point * 8 + 1] += 9 * sin[(4 + pEntities[point * 8 + 4]) % 16] / 256;
                        pEntities[point * 8 + 2] += 7 * sin[(8 + pEntities[point * 8 + 4]) % 16] / 256;
                    } else if (pEntities[point * 8 + 5] >= 0 && pEntities[point * 8 + 5] >> 8 == 0 && pEntities[point * 8 + 3] % 10 != 4) {
                        // Swing: a segment sits 15 units from its list successor, at direction 20
                        // + sign * clock * k, where k is 1 for arm 1 and -1 for arm 2, which
                        // mirrors the arms. Example: arm 1, sign 1, clock 5 gives 25, used modulo
                        // 16 as 9.
                        int dir = 20 + pEntities[point * 8 + 4] * pEntities[point * 8 + 5] * (3 - pEntities[point * 8 + 3] % 100 / 10 * 2);
                        // Adding 48, a multiple of 16, keeps the direction modulo 16 unchanged.
                        if (dir < 0) {
                            dir += 48;
                        }
                        pEntities[point * 8 + 1] = pEntities[pEntities[point * 8 + 7] * 8 + 1] + 15 * sin[(4 + dir) % 16] / 256;
                        pEntities[point * 8 + 2] = pEntities[pEntities[point * 8 + 7] * 8 + 2] + 15 * sin[(8 + dir) % 16] / 256;
                    } else if (pEntities[point * 8 + 5] >> 8 > 0 && pEntities[point * 8 + 3] % 10 != 4) {
                        // Aim: the direction is taken from a fixed point per arm, (64, 103) for
                        // arm 1 and (176, 103) for arm 2, toward the player. It is bucketed into
                        // the lower half of the 16 directions, 8 left through 12 down to 0 right;
                        // upward directions fall back to 0.
                        int aim = (angle((pEntities[point * 8 + 3] % 100 / 10 - 1) * 112 + 56 + 8, 103) + 48) % 64;
                        int dir = 0;
                        if (aim >= 30 && aim < 34) {
                            dir = 8;
                        } else if (aim >= 34 && aim < 38) {
                            dir = 9;
                        } else if (aim >= 38 && aim < 42) {
                            dir = 10;
                        } else if (aim >= 42 && aim < 46) {
                            dir = 11;
                        } else if (aim >= 46 && aim < 50) {
                            dir = 12;
                        } else if (aim >= 50 && aim < 54) {
                            dir = 13;
                        } else if (aim >= 54 && aim < 58) {
                            dir = 14;
                        } else if (aim >= 58 && aim < 62) {
                            dir = 15;
                        } else if (aim >= 62 || aim < 2) {
                            dir = 0;
                        }
                        pEntities[point * 8 + 1] = pEntities[pEntities[point * 8 + 7] * 8 + 1] + 15 * sin[(4 + dir) % 16] / 256;
                        pEntities[point * 8 + 2] = pEntities[pEntities[point * 8 + 7] * 8 + 2] + 15 * sin[(8 + dir) % 16] / 256;
                    }
                    // Field 5 packs two clocks. The low byte is the swing clock 0..63. A non-zero
                    // high byte, set when the swing clock reaches 45, is the aiming clock. The
                    // sign in field 4 is reloaded from armSwingSigns every 8 swing frames.
                    if (pEntities[point * 8 + 5] >= 0 && pEntities[point * 8 + 5] >> 8 == 0) {
                        // The swing clock steps through 0..63; reaching 45 starts the aiming clock
                        // in the high byte.
                        pEntities[point * 8 + 5] = (pEntities[point * 8 + 5] + 1) % 64;
                        if (pEntities[point * 8 + 5] % 64 == 45) {
                            pEntities[point * 8 + 5] += 256;
                        }
                        if (pEntities[point * 8 + 5] % 8 == 0) {
                            pEntities[point * 8 + 4] = armSwingSigns[(pEntities[point * 8 + 5] & 0xff) / 8 % 8];
                        }
                    } else if (pEntities[point * 8 + 5] >> 8 > 0) {
                        // Aiming lasts until the high byte reaches 64. The swing then resumes from
                        // the kept low byte with a fresh sign.
                        pEntities[point * 8 + 5] += 256;
                        if (pEntities[point * 8 + 5] >> 8 >= 64) {
                            pEntities[point * 8 + 5] &= 0xff;
                            pEntities[point * 8 + 4] = armSwingSigns[(pEntities[point * 8 + 5] & 0xff) / 8 % 8];
                        }
                    } else if (pEntities[point * 8 + 5] < 0) {
                        // Extension countdown; at 0 the swing starts with sign 1.
                        pEntities[point * 8 + 5]++;
                        if (pEntities[point * 8 + 5] == 0) {
                            pEntities[point * 8 + 4] = 1;
                        }
                    }
                    // Arm index from the tens digit is 1 or 2, giving entries 0 and 1.
                    if (bossArmDestroyed[pEntities[point * 8 + 3] % 100 / 10 - 1]) {
                        pADD(14, x, worldY - 8 + 16, 0, 0, 0);
                        pDEL(point);
                        break;
                    }
                    // Only the tip (ones digit 0) can be hit, shoot or harm the player, and only
                    // after extension.
                    if (pEntities[point * 8 + 3] % 10 == 0 && pEntities[point * 8 + 5] >= 0) {
                        // the hundreds count the hits taken by the arm's tip
                        if (hitByShots(x, worldY, 16, 16, true) >= 0) {
                            pEntities[point * 8 + 3] += 100;
                        }
                        if (pEntities[point * 8 + 3] / 100 >= 10) {
                            mainScore += 2000;
                            bossArmDestroyed[pEntities[point * 8 + 3] % 100 / 10 - 1] = true;
                        }
                        // Contact with the tip kills the player.
                        hitPlayer(x + 4, y + 4, 8, 8, true);
                        // Fires when the swing clock is 0 or 32, or when the aiming clock is a
                        // positive multiple of 32, and the player is vulnerable. Otherwise the
                        // break ends the move.
                        if ((pEntities[point * 8 + 5] & 0xff) % 32 != 0
                                && ((pEntities[point * 8 + 5] >> 8) % 32 != 0 || pEntities[point * 8 + 5] >> 8 <= 0) || invincibleTimer != 30) {
                            break;
                        }
                        // Player direction in 64 steps (0 right, 16 up), bucketed into the 16
                        // bullet directions as for the sniper, firing type 24 bullets.
                        int dir = (angle(x + 8, y + 8) + 48) % 64;
                        if (dir >= 2 && dir < 6) {
                            pADD(24, x, worldY + 16, 1, 0, 0);
                            break;
                        }
                        if (dir >= 6 && dir < 10) {
                            pADD(24, x, worldY + 16, 2, 0, 0);
                            break;
                        }
                        if (dir >= 10 && dir < 14) {
                            pADD(24, x, worldY + 16, 3, 0, 0);
                            break;
                        }
                        if (dir >= 14 && dir < 16) {
                            pADD(24, x, worldY + 16, 4, 0, 0);
                            break;
                        }
                        if (dir >= 16 && dir < 18) {
                            pADD(24, x, worldY + 16, 4, 0, 0);
                            break;
                        }
                        if (dir >= 18 && dir < 22) {
                            pADD(24, x, worldY + 16, 5, 0, 0);
                            break;
                        }
                        if (dir >= 22 && dir < 26) {
                            pADD(24, x, worldY + 16, 6, 0, 0);
                            break;
                        }
                        if (dir >= 26 && dir < 30) {
                            pADD(24, x, worldY + 16, 7, 0, 0);
                            break;
                        }
                        if (dir >= 30 && dir < 34) {
                            pADD(24, x, worldY + 16, 8, 0, 0);
                            break;
                        }
                        if (dir >= 34 && dir < 38) {
                            pADD(24, x, worldY + 16, 9, 0, 0);
                            break;
                        }
                        if (dir >= 38 && dir < 42) {
                            pADD(24, x, worldY + 16, 10, 0, 0);
                            break;
                        }
                        if (dir >= 42 && dir < 46) {
                            pADD(24, x, worldY + 16, 11, 0, 0);
                            break;
                        }
                        if (dir >= 46 && dir <= 48) {
                            pADD(24, x, worldY + 16, 12, 0, 0);
                            break;
                        }
                        if (dir > 48 && dir < 50) {
                            pADD(24, x, worldY + 16, 12, 0, 0);
                            break;
                        }
                        if (dir >= 50 && dir < 54) {
                            pADD(24, x, worldY + 16, 13, 0, 0);
                            break;
                        }
                        if (dir >= 54 && dir < 58) {
                            pADD(24, x, worldY + 16, 14, 0, 0);
                            break;
                        }
                        if (dir >= 58 && dir < 62) {
                            pADD(24, x, worldY + 16, 15, 0, 0);
                            break;
                        }
                        if (dir < 62 && dir >= 2) {
                            break;
                        }
                        // Directions 62..63 and 0..1 fire straight right (direction 0).
                        pADD(24, x, worldY + 16, 0, 0, 0);
                    }
                    break;
                case 24:
                    // Boss bullet: moves 8 units per frame in x and 6 in y along its direction. It
                    // is removed when off the view or when it kills the player.
                    pEntities[point * 8 + 1] += 8 * sin[(4 + pEntities[point * 8 + 3]) % 16] / 256;
                    pEntities[point * 8 + 2] += 6 * sin[(8 + pEntities[point * 8 + 3]) % 16] / 256;
                    if (x < 0 || x > 240 || y < 0 || y > 240) {
                        pDEL(point);
                    }
                    if (hitPlayer(x + 4, y + 4, 8, 8, true)) {
                        pDEL(point);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Queues a sound. paint stops the current one and plays this at the start of the next
         * frame, so only the last request made in a frame plays.
         */
        public void requestSound(int no) {
            requestedSound = no;
        }

        /**
         * soundHandle is -1 when nothing is playing.
         */
        public void stopSoundIfActive() {
            if (soundHandle >= 0) {
                stopSound();
            }
        }

        public void stopSound() {
            try {
                if (soundHandle >= 0) {
                    sound[soundHandle].stop();
                }
                soundHandle = -1;
            } catch (Exception e) {
            }
        }

        /**
         * Plays nothing when sound is off, and the request is then dropped rather than kept. Sound
         * 4 uses a play count of 0, the others 1.
         */
        public void playSound(int no) {
            try {
                if (soundOnFlag > 0) {
                    if (no == 4) {
                        sound[no].play(0);
                    } else {
                        sound[no].play(1);
                    }
                    // Records the played sound so stopSound can stop it later; paint passes
                    // requestedSound itself as no.
                    soundHandle = requestedSound;
                }
                requestedSound = -1;
            } catch (Exception e) {
            }
        }

        /**
         * Builds the fixed tables and the initial state. The Graphics is known only at the first
         * paint, so drawing setup waits for mainInit.
         */
        public GameScreen(Contra3 midlet) {
            limitTimeStart = 0L;
            firstRefresh = true;
            pauseShown = false;
            mainThreadExit = false;
            // Array sizes match the indexes used: sprites 0..30, tile codes 0..182, and 12 water
            // tiles.
            sprImage = new Image[31];
            battleImage = new Image[183];
            waterImage = new Image[12];
            baseFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            mainScore = 0;
            mainState = 0;
            titleSelectIndex = 0;
            setupSoundNo = 0;
            animCount = 0;
            stageClear = false;
            stageClearTimer = 0;
            continueStage = false;
            bossScrollState = -1;
            // Entry k is 256 * sin(k * 22.5 degrees).
            sin = new short[]{0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
            // Pair 0 has horizontal factor 0, so it moves purely vertically. Pairs 1 and 2 share
            // their vertical factor and have opposite horizontal factors.
            grenadeAngleTable = new int[]{100000, 0, 95106, 30902, 95106, -30902};
            // Read every 8 frames of the 64-frame swing as entry (clock / 8) % 8.
            armSwingSigns = new int[]{1, -1, 1, -1, -1, -1, -1, 1};
            bossArmDestroyed = new boolean[]{false, false};
            confirmPressed = false;
            pauseGame = false;
            dropRequested = false;
            heldKeys = 0;
            mainKeyPress = 0;
            mainKeyCode = 0;
            // 136 rows of 15 cells; loadData fills each array whole.
            mapPiecesDataBG = new byte[2040];
            mapPiecesDataWall = new byte[2040];
            mapColData = new byte[2040];
            // entries of x, y, enemy type, parameter
            stageDataEnemy = new int[]{28, 1904, 17, 0, 120, 1872, 2, 3, 188, 1840, 17, 0, 156, 1808, 17, 0, 60, 1776, 17, 0, 120,
                    1744, 2, 2, 124, 1712, 17, 0, 200, 1632, 1, 0, 144, 1591, 20, 1, 208, 1392, 5, 0, 56, 1351, 18, 168,
                    168, 1351, 18, 56, 60, 1264, 3, 20, 188, 1264, 3, 10, 0, 1232, 5, 0, 64, 1200, 19, 152, 88, 1088,
                    19, 168, 0, 1024, 5, 0, 64, 999, 20, 1, 208, 887, 20, 1, 152, 880, 2, 4, 208, 816, 5, 0, 0, 752, 5,
                    0, 0, 704, 2, 1, 200, 688, 7, 0, 32, 672, 5, 0, 88, 616, 19, 168, 16, 368, 1, 0};
            liftMove = new int[3];
            liftPosX = new int[3];
            // The three lift entries in stageDataEnemy sit at these same world y values, which is
            // how each lift finds its slot.
            liftPosY = new int[]{1200, 1088, 616};
            playerOnLift = 0;
            // Pairs 0..2 are the wall turret's idle frames, pair 3 its opening frame, and pairs
            // 4..15 its twelve facings.
            wallLineAnmData = new int[]{0, 32, 32, 32, 64, 32, 96, 32, 0, 128, 128, 64, 96, 64, 64, 64, 32, 64, 0, 64, 128, 32, 128,
                    96, 96, 96, 64, 96, 32, 96, 0, 96};
            // Type 7 frames: pair index frame * 3 + facing, three frames of three facings.
            keyholeAnmData = new int[]{96, 160, 128, 160, 64, 160, 0, 160, 32, 160, 128, 128, 64, 128, 96, 128, 32, 128};
            // Item cells: pair 0 for kind 20, pair 1 for kind 10, and pair 1 + kind for the rest.
            itemAnmData = new int[]{208, 32, 184, 16, 160, 16, 208, 16, 160, 32, 184, 32};
            // Frame f uses entries 2f and 2f + 1 of both tables.
            playerAnmPos = new int[]{0, 0, 32, 0, 64, 0, 192, 0, 224, 0, 0, 40, 128, 40, 160, 40, 192, 40, 0, 168, 0, 120, 64, 128,
                    96, 128, 128, 128, 160, 128, 64, 80, 96, 80, 128, 80, 160, 80, 192, 80, 96, 0, 128, 0, 160, 0, 32,
                    40, 64, 40, 96, 40, 224, 40, 0, 80, 32, 80, 32, 168, 32, 120, 64, 152, 96, 152, 128, 152, 160, 152,
                    64, 104, 96, 104, 128, 104, 160, 104, 192, 104};
            playerAnmSize = new int[]{32, 40, 32, 40, 32, 40, 32, 40, 32, 40, 32, 40, 32, 40, 32, 40, 32, 40, 32, 16, 32, 48, 32,
                    24, 32, 24, 32, 24, 32, 24, 32, 24, 32, 24, 32, 24, 32, 24, 32, 24, 32, 40, 32, 40, 32, 40, 32, 40,
                    32, 40, 32, 40, 32, 40, 32, 40, 32, 40, 32, 16, 32, 48, 32, 24, 32, 24, 32, 24, 32, 24, 32, 24, 32,
                    24, 32, 24, 32, 24, 32, 24};
            playerPosX = 40;
            playerPosY = 0;
            playerState = 3;
            playerShotLorR = 0;
            playerAimDir = 0;
            playerStateTimer = 8;
            playerWeaponType = 0;
            // 0 gives 30 protected frames at the start.
            invincibleTimer = 0;
            playerVisible = true;
            playerFalling = true;
            playerFloorPosY = 0;
            // Reset again on the title screen.
            lifeRemain = 3;
            mapStartPosY = 0;
            soundOnFlag = 1;
            // 15 slots * 5 shorts.
            shot = new short[75];
            // 60 slots * 8 ints; stage setup marks them all free.
            pEntities = new int[480];
            lastDeletedPrev = 0;
            lastDeletedNext = 0;
            angleTable = new int[]{0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 11, 12, 12, 13, 0,
                    3, 5, 8, 9, 10, 11, 11, 0, 2, 4, 6, 8, 9, 10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 0,
                    1, 2, 4, 5, 6, 7, 8};
            enemySpawnCounter = 0;
            enemySpawnInterval = 48;
            groupSpawnAllowed = false;
            difficultyLevel = 0;
            sound = new Sound[5];
            startReady = true;
            this.midlet = midlet;
            deviceScreenWidth = getWidth();
            deviceScreenHeight = getHeight();
            if (deviceScreenWidth >= 120) {
                screenOffsetX = (deviceScreenWidth - 120) / 2;
            } else {
                screenOffsetX = 0;
            }
            if (deviceScreenHeight >= 120) {
                screenOffsetY = (deviceScreenHeight - 120) / 2;
            } else {
                screenOffsetY = 0;
            }
            firstRefresh = true;
            r = new Random(System.currentTimeMillis());
        }

        private void mainInit() {
            limitTimeStart = System.currentTimeMillis();
            mainState = 0;
            screenTimer = 0;
            setupSoundNo = 0;
            soundHandle = -1;
            requestedSound = -1;
            g.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
        }

        public void run() {
            while (true) {
                if (mainThreadExit) {
                    midlet.notifyDestroyed();
                    return;
                }
                repaint();
                if (mainState != 0) {
                    serviceRepaints();
                }
            }
        }

        public void showNotify() {
        }

        public void hideNotify() {
            stopSoundIfActive();

            startReady = true;
            if (mainState == 7 && (lifeRemain > 0 || playerState < 6) && !stageClear) {
                pauseGame = true;
            }
            heldKeys = 0;
        }

        protected void keyPressed(int key) {
            if (key == KEY_NUM1) {
                heldKeys |= 2;
            }
            if (key == KEY_NUM2) {
                heldKeys |= 4;
            }
            if (key == KEY_NUM3) {
                heldKeys |= 8;
            }
            if (key == KEY_NUM4) {
                heldKeys |= 16;
            }
            if (key == KEY_NUM5) {
                heldKeys |= 32;
            }
            if (key == KEY_NUM6) {
                heldKeys |= 64;
            }
            if (key == KEY_NUM7) {
                heldKeys |= 128;
            }
            if (key == KEY_NUM8) {
                heldKeys |= 256;
            }
            if (key == KEY_NUM9) {
                heldKeys |= 512;
            }
            if (getGameAction(key) == UP) {
                heldKeys |= 4096;
            }
            if (getGameAction(key) == LEFT) {
                heldKeys |= 8192;
            }

            if (getGameAction(key) == DOWN) {
                heldKeys |= 32768;
            }
            if (getGameAction(key) == RIGHT) {
                heldKeys |= 16384;
            }
            if (getGameAction(key) == FIRE) {
                heldKeys |= 65536;
            }

            // confirmPressed is a one-shot latch set by FIRE (or 5) and used up by the screen
            // that reads it. On the title, the cursor stops moving once a choice is latched.
            if (mainState == 1 && !stateSetupPending) {
                if (getGameAction(key) == FIRE) {
                    confirmPressed = true;
                } else if (!confirmPressed) {
                    if (key == KEY_NUM2 || getGameAction(key) == UP) {
                        titleSelectIndex = (titleSelectIndex + 4 - 1) % 4;
                    } else if (key == KEY_NUM8 || getGameAction(key) == DOWN) {
                        titleSelectIndex = (titleSelectIndex + 1) % 4;
                    }
                }
            } else if (mainState == 3) {
                if (getGameAction(key) == FIRE) {
                    confirmPressed = true;
                }
            } else if (mainState == 7 && !stateSetupPending) {
                if (getGameAction(key) == FIRE || key == KEY_NUM5) {
                    confirmPressed = true;
                } else if (key == KEY_NUM0) {
                    dropRequested = true;
                }
                // The first soft key pauses a running stage, and on the pause screen resumes it;
                // the second quits from the pause screen to the title.
                if (key == KEY_SOFTKEY1 && (lifeRemain > 0 || playerState < 6) && !stageClear) {
                    pauseGame = true;
                }
            } else if (mainState == 6 && !stateSetupPending) {
                if (key == KEY_SOFTKEY1) {
                    pauseGame = true;
                } else if (key == KEY_SOFTKEY2) {
                    pauseShown = false;
                    mainState = 1;
                    stateSetupPending = true;
                }
            } else if (mainState == 2 && !stateSetupPending) {
                if (getGameAction(key) == FIRE || key == KEY_NUM5) {
                    confirmPressed = true;
                } else if (key == KEY_NUM2 || getGameAction(key) == UP) {
                    titleSelectIndex = (titleSelectIndex + 1) % 2;
                } else if (key == KEY_NUM8 || getGameAction(key) == DOWN) {
                    titleSelectIndex = (titleSelectIndex + 1) % 2;
                }
            } else if (mainState == 5 && !stateSetupPending && (getGameAction(key) == FIRE || key == KEY_NUM5)) {
                confirmPressed = true;
            }
        }

        protected void keyReleased(int key) {
            if (key == KEY_NUM1) {
                heldKeys &= ~2;
            }
            if (key == KEY_NUM2) {
                heldKeys &= ~4;
            }
            if (key == KEY_NUM3) {
                heldKeys &= ~8;
            }
            if (key == KEY_NUM4) {
                heldKeys &= ~16;
            }
            if (key == KEY_NUM5) {
                heldKeys &= ~32;
            }
            if (key == KEY_NUM6) {
                heldKeys &= ~64;
            }
            if (key == KEY_NUM7) {
                heldKeys &= ~128;
            }
            if (key == KEY_NUM8) {
                heldKeys &= ~256;
            }
            if (key == KEY_NUM9) {
                heldKeys &= ~512;
            }
            if (getGameAction(key) == UP) {
                heldKeys &= ~4096;
            }
            if (getGameAction(key) == LEFT) {
                heldKeys &= ~8192;
            }

            if (getGameAction(key) == DOWN) {
                heldKeys &= ~32768;
            }
            if (getGameAction(key) == RIGHT) {
                heldKeys &= ~16384;
            }
            if (getGameAction(key) == FIRE) {
                heldKeys &= ~65536;
            }
        }

        private final boolean registRMS(String RMSName, byte[] data, int dataLength) {
            RecordStore recordStore = null;
            boolean registResult = false;
            try {
                RecordStore.listRecordStores();
                recordStore = RecordStore.openRecordStore(RMSName, true);
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, dataLength);
                } else {
                    recordStore.setRecord(1, data, 0, dataLength);
                }
                registResult = true;
            } catch (Exception e) {
                registResult = false;
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception e) {
                    registResult = false;
                }
            }
            return registResult;
        }

        private final byte[] dumpRMS(String RMSName) {
            RecordStore recordStore = null;
            byte data[] = null;
            try {
                recordStore = RecordStore.openRecordStore(RMSName, true);
                data = recordStore.getRecord(1);
            } catch (Exception e) {
                data = null;
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
            return data;
        }

        /**
         * One frame of the state machine: 0 loading, 1 title, 2 options, 3 rules, 4 ready, 5 game
         * over, 6 pause, 7 stage. When a transition sets stateSetupPending, the new state runs its
         * setup on its first frame.
         */
        public synchronized void paint(Graphics graphics) {
            try {
                if (firstRefresh) {
                    this.g = graphics;
                    firstRefresh = false;
                    mainInit();
                    g.setFont(baseFont);
                }
                if (requestedSound >= 0) {
                    stopSoundIfActive();
                    playSound(requestedSound);
                }
                // In pause (pauseShown) the screen is not cleared, so the frozen stage stays under
                // the pause overlay.
                if (!pauseShown) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight);
                    g.setColor(255, 255, 255);
                }
                switch (mainState) {
                    case 0: // setup
                        try {
                            if (sprImage[27] == null) {
                                sprImage[27] = Image.createImage("/load00");
                            }
                            if (sprImage[28] == null) {
                                sprImage[28] = Image.createImage("/load01");
                            }
                            if (sprImage[29] == null) {
                                sprImage[29] = Image.createImage("/load02");
                            }
                            g.drawImage(sprImage[27 + animCount], screenOffsetX + 0, screenOffsetY + 81, Graphics.LEFT | Graphics.TOP);
                            animCount = (animCount + 1) % 3;
                            if (screenTimer == 0) {
                                for (int i = 0; i <= 13; i++) {
                                    loadSprite(i);
                                }
                                screenTimer++;
                            } else if (screenTimer == 1) {
                                loadData("/st3bg.bin", 0);
                                screenTimer++;
                            } else if (screenTimer == 2) {
                                loadData("/st3wa.bin", 1);
                                screenTimer++;
                            } else if (screenTimer == 3) {
                                loadData("/st3pz.bin", 2);
                                screenTimer++;
                            } else if (screenTimer == 4) {
                                try {
                                    int len[] = {23, 38, 42, 98, 135};
                                    if (setupSoundNo < 5) {
                                        soundBuffer = new byte[len[setupSoundNo]];
                                        loadData("/s" + setupSoundNo, 3);
                                        sound[setupSoundNo] = new Sound(soundBuffer, Sound.FORMAT_TONE);
                                        soundBuffer = null;
                                    }
                                    setupSoundNo++;
                                    if (setupSoundNo == 5) {
                                        screenTimer++;
                                    }
                                } catch (Exception e) {
                                }
                            } else if (screenTimer == 5) {
                                mainHighScore = 0;
                                mainHighScore = dataIO(true, "CONTRA3", 0);
                                mainHighScore *= 100;
                                if (mainHighScore < 20000) {
                                    mainHighScore = 20000;
                                }
                                mainState = 1;
                                stateSetupPending = false;
                                sprImage[27] = null;
                                sprImage[28] = null;
                                sprImage[29] = null;
                                requestSound(0);
                                screenTimer++;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 1: // title
                        if (stateSetupPending) {
                            for (int i = 14; i < 31; i++) {
                                sprImage[i] = null;
                            }
                            for (int i = 0; i < 183; i++) {
                                battleImage[i] = null;
                            }
                            for (int i = 0; i < 12; i++) {
                                waterImage[i] = null;
                            }
                            System.gc();
                            for (int i = 0; i <= 13; i++) {
                                loadSprite(i);
                            }
                            titleSelectIndex = 0;
                            difficultyLevel = 0;
                            lifeRemain = 3;
                            mainScore = 0;
                            continueStage = false;
                            mainHighScore /= 100;
                            dataIO(false, "CONTRA3", mainHighScore);
                            mainHighScore *= 100;
                            animCount = 0;
                            screenTimer = 0;
                            requestSound(0);
                            confirmPressed = false;
                            stateSetupPending = false;
                        }
                        g.drawImage(sprImage[0], screenOffsetX + 25, screenOffsetY + 16, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[1], screenOffsetX + 61, screenOffsetY + 57, Graphics.LEFT | Graphics.TOP);
                        if (!confirmPressed || animCount / 2 % 2 == 0) {
                            g.drawImage(sprImage[10], screenOffsetX + 25, screenOffsetY + 54, Graphics.LEFT | Graphics.TOP);
                        }
                        g.drawImage(sprImage[11], screenOffsetX + 25, screenOffsetY + 66, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[12], screenOffsetX + 25, screenOffsetY + 78, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[13], screenOffsetX + 25, screenOffsetY + 90, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[3], screenOffsetX + 13, screenOffsetY + (57 + 12 * titleSelectIndex), Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[2], screenOffsetX + 21, screenOffsetY + 110, Graphics.LEFT | Graphics.TOP);
                        if (confirmPressed) {
                            if (titleSelectIndex == 0 && (startReady || screenTimer > 100)) {
                                for (int i = 0; i <= 13; i++) {
                                    sprImage[i] = null;
                                }
                                System.gc();
                                for (int i = 14; i <= 20; i++) {
                                    loadSprite(i);
                                }
                                loadBattleImage("/wa.bin", 1);
                                mainState = 4;
                                stateSetupPending = true;
                                confirmPressed = false;
                            } else if (titleSelectIndex == 1) {
                                mainState = 2;
                                stateSetupPending = true;
                                confirmPressed = false;
                            } else if (titleSelectIndex == 2) {
                                mainState = 3;
                                stateSetupPending = true;
                                confirmPressed = false;
                            } else if (titleSelectIndex == 3) {
                                stopSoundIfActive();
                                mainThreadExit = true;
                                confirmPressed = false;
                            }
                            screenTimer++;
                        }
                        animCount = (animCount + 1) % 8;
                        break;
                    case 2: // option
                        if (stateSetupPending) {
                            titleSelectIndex = 0;
                            stateSetupPending = false;
                        }
                        g.drawImage(sprImage[5], screenOffsetX + 46, screenOffsetY + 16, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[6], screenOffsetX + 22, screenOffsetY + 49, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[8 - soundOnFlag], screenOffsetX + 81, screenOffsetY + 49, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[9], screenOffsetX + 22, screenOffsetY + 89, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[3], screenOffsetX + 10, screenOffsetY + (52 + 40 * titleSelectIndex), Graphics.LEFT | Graphics.TOP);
                        if (confirmPressed) {
                            if (titleSelectIndex == 0) {
                                soundOnFlag = (soundOnFlag + 1) % 2;
                                if (soundOnFlag == 0) {
                                    stopSoundIfActive();
                                    startReady = true;
                                }
                            } else {
                                mainState = 1;
                                stateSetupPending = true;
                            }
                            confirmPressed = false;
                        }
                        break;
                    case 3: // rule
                        if (stateSetupPending) {
                            screenTimer = 0;
                            stateSetupPending = false;
                        }
                        mainKeyCode = heldKeys;
                        if ((mainKeyCode & 0x1000) != 0 && (mainKeyCode & 0x8000) == 0) {
                            if (screenTimer < 0) {
                                screenTimer += 2;
                            }
                        } else if ((mainKeyCode & 0x1000) == 0 && (mainKeyCode & 0x8000) != 0 && screenTimer > -120) {
                            screenTimer -= 2;
                        }
                        if (confirmPressed) {
                            mainState = 1;
                            stateSetupPending = true;
                            confirmPressed = false;
                        }
                        g.drawImage(sprImage[4], screenOffsetX + 0, screenOffsetY + screenTimer, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 4: // ready
                        if (stateSetupPending) {
                            screenTimer = 0;
                            stateSetupPending = false;
                        }
                        screenTimer++;
                        if (screenTimer >= 32) {
                            mainState = 7;
                            stateSetupPending = true;
                        }
                        g.drawImage(sprImage[14], screenOffsetX + 13, screenOffsetY + 19, Graphics.LEFT | Graphics.TOP);
                        for (int i = 0; i < lifeRemain; i++) {
                            g.drawImage(sprImage[20], screenOffsetX + (13 + 16 * i), screenOffsetY + 32, Graphics.LEFT | Graphics.TOP);
                        }
                        g.drawImage(sprImage[15], screenOffsetX + 13, screenOffsetY + 51, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[16], screenOffsetX + 13, screenOffsetY + 66, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[17], screenOffsetX + 13, screenOffsetY + 82, Graphics.LEFT | Graphics.TOP);
                        if (screenTimer / 4 % 2 == 0) {
                            drawScore(mainScore, 62, 20);
                            drawScore(mainHighScore, 62, 52);
                        }
                        break;
                    case 5: // game over
                        if (stateSetupPending) {
                            animCount = 0;
                            for (int i = 21; i < 31; i++) {
                                sprImage[i] = null;
                            }
                            for (int i = 0; i < 183; i++) {
                                battleImage[i] = null;
                            }
                            for (int i = 0; i < 12; i++) {
                                waterImage[i] = null;
                            }
                            System.gc();
                            for (int i = 14; i <= 20; i++) {
                                loadSprite(i);
                            }
                            requestSound(1);
                            screenTimer = 0;
                            confirmPressed = false;
                            stateSetupPending = false;
                        }
                        g.drawImage(sprImage[14], screenOffsetX + 13, screenOffsetY + 19, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[15], screenOffsetX + 13, screenOffsetY + 51, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[18], screenOffsetX + 13, screenOffsetY + 82, Graphics.LEFT | Graphics.TOP);
                        if (animCount / 4 % 2 == 0) {
                            drawScore(mainScore, 62, 20);
                            drawScore(mainHighScore, 62, 52);
                        }
                        if (confirmPressed) {
                            if (startReady || screenTimer > 100) {
                                mainState = 1;
                                stateSetupPending = true;
                                confirmPressed = false;
                            }
                            screenTimer++;
                        }
                        animCount = (animCount + 1) % 8;
                        break;
                    case 6: // pause
                        g.drawImage(sprImage[21], screenOffsetX + 47, screenOffsetY + 55, Graphics.LEFT | Graphics.TOP);
                        loadSprite(13);
                        g.drawImage(sprImage[30], screenOffsetX + 2, screenOffsetY + 110, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprImage[13], screenOffsetX + 91, screenOffsetY + 110, Graphics.LEFT | Graphics.TOP);
                        if (pauseGame) {
                            requestSound(4);
                            mainState = 7;
                            pauseShown = false;
                            pauseGame = false;
                        }
                        break;
                    case 7: { // game
                        if (stateSetupPending) {
                            try {
                                for (int i = 0; i <= 19; i++) {
                                    sprImage[i] = null;
                                }
                                System.gc();
                                for (int i = 20; i < 31; i++) {
                                    loadSprite(i);
                                }
                                loadBattleImage("/bg.bin", 0);
                            } catch (Exception e) {
                            }
                            playerPosX = 40;
                            playerShotLorR = 0;
                            playerAimDir = 0;
                            playerVisible = true;
                            mapStartPosY = 1920;
                            stageDataEnemySP = 0;
                            bossArmDestroyed[0] = false;
                            bossArmDestroyed[1] = false;
                            playerRespawn();
                            bossScrollState = -1;
                            shotNum = 0;
                            for (int i = 0; i < 15; i++) {
                                shot[i * 5] = 0;
                            }
                            for (int i = 0; i < 60; i++) {
                                pEntities[i * 8 + 6] = -1;
                            }
                            pEntitiesNum = 0;
                            pEntity_start = -1;
                            pEntity_end = -1;
                            enemySpawnCounter = 0;
                            enemySpawnInterval = 48 - 8 * difficultyLevel;
                            if (enemySpawnInterval < 24) {
                                enemySpawnInterval = 24;
                            }
                            groupSpawnAllowed = false;
                            stageClear = false;
                            stageClearTimer = 0;
                            requestSound(4);
                            animCount = 0;
                            confirmPressed = false;
                            pauseGame = false;
                            stateSetupPending = false;
                            dropRequested = false;
                            pauseShown = false;
                        }
                        // movement bits: 1 = left, 2 = up, 4 = right, 8 = down, 0x10 = fire
                        mainKeyPress = 0;
                        mainKeyCode = heldKeys;
                        if ((mainKeyCode & 4) != 0 || (mainKeyCode & 0x1000) != 0) {
                            mainKeyPress |= 2;
                        }
                        if ((mainKeyCode & 0x10) != 0 || (mainKeyCode & 0x2000) != 0) {
                            mainKeyPress |= 1;
                        }
                        if ((mainKeyCode & 0x40) != 0 || (mainKeyCode & 0x4000) != 0) {
                            mainKeyPress |= 4;
                        }
                        if ((mainKeyCode & 0x100) != 0 || (mainKeyCode & 0x8000) != 0) {
                            mainKeyPress |= 8;
                        }
                        if ((mainKeyCode & 2) != 0) {
                            mainKeyPress |= 2;
                            mainKeyPress |= 1;
                        }
                        if ((mainKeyCode & 8) != 0) {
                            mainKeyPress |= 2;
                            mainKeyPress |= 4;
                        }
                        if ((mainKeyCode & 0x80) != 0) {
                            mainKeyPress |= 8;
                            mainKeyPress |= 1;
                        }
                        if ((mainKeyCode & 0x200) != 0) {
                            mainKeyPress |= 8;
                            mainKeyPress |= 4;
                        }
                        if ((mainKeyCode & 0x20) != 0 || (mainKeyCode & 0x10000) != 0) {
                            mainKeyPress |= 0x10;
                        }
                        if ((mainKeyPress & 2) != 0 && (mainKeyPress & 8) != 0) {
                            mainKeyPress &= ~2;
                            mainKeyPress &= ~8;
                        }
                        if ((mainKeyPress & 1) != 0 && (mainKeyPress & 4) != 0) {
                            mainKeyPress &= ~1;
                            mainKeyPress &= ~4;
                        }
                        // player states: 0 stand, 1 duck, 2 fall, 3 jump, 6 hit, 7 dead
                        if (playerState == 2) {
                            int hit;
                            if (15 + (mapStartPosY + playerPosY) / 16 * 15 < 2040) {
                                if (bossScrollState > 0 && mapStartPosY == 0) {
                                    hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY, 1, 0);
                                } else {
                                    hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY + 16, 1, 0);
                                }
                            } else {
                                hit = -1;
                            }
                            if (hit >= 0) {
                                if (hit == 0) {
                                    playerState = 0;
                                }
                            } else {
                                playerPosY += 8;
                                if (playerPosY > 240) {
                                    playerState = 6;
                                    playerStateTimer = 1;
                                }
                            }
                        } else if (playerState == 3) {
                            if (playerStateTimer <= 8) {
                                if (playerStateTimer < 7) {
                                    if (playerPosY < 120 && playerStateTimer < 6 && bossScrollState < 0) {
                                        mapStartPosY -= 8;
                                        if (mapStartPosY <= 0) {
                                            mapStartPosY = 0;
                                        }
                                    } else {
                                        playerPosY -= 8;
                                    }
                                }
                                playerStateTimer++;
                            } else if (playerPosY < playerFloorPosY && playerFalling) {
                                playerPosY += 16;
                                if (playerPosY >= playerFloorPosY) {
                                    playerPosY = playerFloorPosY;
                                }
                            } else {
                                int hit;
                                if (15 + (mapStartPosY + playerPosY) / 16 * 15 < 2040) {
                                    if (playerFalling && mapStartPosY % 16 == 8) {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + 8 + playerPosY + 16, 1, 0);
                                    } else if (bossScrollState > 0 && mapStartPosY == 0) {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY, 1, 0);
                                    } else {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY + 16, 1, 0);
                                    }
                                } else {
                                    hit = -1;
                                }
                                if (hit >= 0) {
                                    if (hit == 0) {
                                        playerState = 0;
                                    }
                                } else {
                                    playerPosY += 8;
                                    if (playerPosY > 240) {
                                        playerState = 6;
                                        playerStateTimer = 1;
                                    }
                                }
                            }
                        } else if (playerState == 6) {
                            if (playerShotLorR == 0) {
                                if (playerPosX > 24) {
                                    playerPosX -= 8;
                                }
                            } else if (playerPosX < 240) {
                                playerPosX += 8;
                            }
                            if (playerStateTimer == 1 && lifeRemain == 0) {
                                pauseGame = false;
                            }
                            if (playerStateTimer <= 4) {
                                if (playerStateTimer < 3) {
                                    playerPosY -= 8;
                                }
                                playerStateTimer++;
                            } else {
                                int hit;
                                if (15 + (mapStartPosY + playerPosY) / 16 * 15 < 2040) {
                                    if (bossScrollState > 0 && mapStartPosY == 0) {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY, 1, 0);
                                    } else {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY + 16, 1, 0);
                                    }
                                } else {
                                    hit = -1;
                                }
                                if (hit >= 0) {
                                    playerState = 7;
                                    playerStateTimer = 0;
                                } else {
                                    playerPosY += 8;
                                    if (playerPosY > 280) {
                                        playerRespawn();
                                    }
                                }
                            }
                        } else if (playerState == 7) {
                            playerStateTimer++;
                            if (playerStateTimer > 20) {
                                playerRespawn();
                            }
                        }
                        if (playerOnLift > 0) {
                            playerPosX += liftMove[playerOnLift - 1];
                        }
                        int moving = 0;
                        playerAimDir = playerShotLorR * 4;
                        if (playerState != 6 && playerState != 7 && !stageClear) {
                            int neutralAim = 1;
                            if (confirmPressed && playerStateTimer == 0) {
                                if (playerState == 0) {
                                    playerState = 3;
                                    playerStateTimer = 1;
                                    playerOnLift = 0;
                                } else if (playerState == 1) {
                                    playerState = 2;
                                    playerPosY += 8;
                                    playerOnLift = 0;
                                }
                            }
                            if (dropRequested && playerStateTimer == 0 && playerState == 0) {
                                playerState = 2;
                                playerPosY += 8;
                                playerOnLift = 0;
                            }
                            confirmPressed = false;
                            dropRequested = false;
                            if (playerState == 1) {
                                playerState = 0;
                            }
                            if ((mainKeyPress & 1) != 0) {
                                playerShotLorR = 1;
                                moving = 1;
                                if ((mainKeyPress & 8) == 0 || playerState != 4) {
                                    int hit;
                                    if (bossScrollState > 0 && mapStartPosY == 0) {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY, 0, 0);
                                    } else {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY + 16, 0, 0);
                                    }
                                    if (hit == 100 && playerState == 0) {
                                        playerState = 2;
                                        playerOnLift = 0;
                                    }
                                    if (hit >= 0 && playerPosX > 8) {
                                        playerPosX -= 4;
                                    }
                                    playerAimDir = 4;
                                    if ((mainKeyPress & 2) != 0) {
                                        playerAimDir = 3;
                                        neutralAim = 0;
                                    } else if ((mainKeyPress & 8) != 0 && playerState != 4) {
                                        playerAimDir = 5;
                                        neutralAim = 0;
                                    }
                                }
                            } else if ((mainKeyPress & 4) != 0) {
                                playerShotLorR = 0;
                                moving = 1;
                                if ((mainKeyPress & 8) == 0 || playerState != 4) {
                                    int hit;
                                    if (bossScrollState > 0 && mapStartPosY == 0) {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY, 0, 0);
                                    } else {
                                        hit = checkTileCollision(playerPosX, mapStartPosY + playerPosY + 16, 0, 0);
                                    }
                                    if (hit == 100 && playerState == 0) {
                                        playerState = 2;
                                        playerOnLift = 0;
                                    }
                                    if (hit >= 0 && playerPosX < 224) {
                                        playerPosX += 4;
                                    }
                                    playerAimDir = 0;
                                    if ((mainKeyPress & 2) != 0) {
                                        playerAimDir = 1;
                                        neutralAim = 0;
                                    } else if ((mainKeyPress & 8) != 0 && playerState != 4) {
                                        playerAimDir = 7;
                                        neutralAim = 0;
                                    }
                                }
                            }
                            if ((mainKeyPress & 8) != 0 && neutralAim != 0) {
                                if (playerState == 0) {
                                    playerState = 1;
                                } else if (playerState == 3) {
                                    playerAimDir = 6;
                                }
                            } else if ((mainKeyPress & 2) != 0 && neutralAim != 0) {
                                playerAimDir = 2;
                            }
                        }
                        g.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
                        if (bossScrollState > 0 && mapStartPosY == 0) {
                            for (int row = 0; row < 15; row++) {
                                for (int col = 0; col < 15; col++) {
                                    g.drawImage(battleImage[mapPiecesDataBG[row * 15 + col + mapStartPosY / 16 * 15] & 0xff], col * 16 / 2 + screenOffsetX,
                                            row * 16 / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        } else if (mapStartPosY < 0) {
                            for (int row = 0; row < 16; row++) {
                                for (int col = 0; col < 15; col++) {
                                    if (row * 15 + col >= 210 && (mapPiecesDataBG[row * 15 + col] & 0xff) != 0
                                            && (mapPiecesDataBG[row * 15 + col] & 0xff) != 11) {
                                        g.drawImage(battleImage[mapPiecesDataBG[row * 15 + col] & 0xff], col * 16 / 2 + screenOffsetX,
                                                ((row - 1) * 16 - mapStartPosY % 16) / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            }
                        } else {
                            for (int row = 0; row < 16; row++) {
                                for (int col = 0; col < 15; col++) {
                                    if (mapPiecesDataWall[row * 15 + col + mapStartPosY / 16 * 15] != 0) {
                                        g.drawImage(waterImage[mapPiecesDataWall[row * 15 + col + mapStartPosY / 16 * 15] % 5 - 1
                                                + animCount / 2 % 3 * 4], col * 16 / 2 + screenOffsetX,
                                                ((row - 1) * 16 - mapStartPosY % 16) / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                                    }
                                    if (row * 15 + col + mapStartPosY / 16 * 15 >= 210
                                            && (mapPiecesDataBG[row * 15 + col + mapStartPosY / 16 * 15] & 0xff) != 0
                                            && (mapPiecesDataBG[row * 15 + col + mapStartPosY / 16 * 15] & 0xff) != 11) {
                                        g.drawImage(battleImage[mapPiecesDataBG[row * 15 + col + mapStartPosY / 16 * 15] & 0xff], col * 16 / 2 + screenOffsetX,
                                                ((row - 1) * 16 - mapStartPosY % 16) / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            }
                        }
                        if (mapStartPosY % 16 != 0 && mapStartPosY < 1920) {
                            int row = 16;
                            for (int col = 0; col < 15; col++) {
                                if (mapPiecesDataWall[row * 15 + col + mapStartPosY / 16 * 15] != 0) {
                                    g.drawImage(waterImage[mapPiecesDataWall[row * 15 + col + mapStartPosY / 16 * 15] % 5 - 1 + animCount / 2 % 3 * 4],
                                            col * 16 / 2 + screenOffsetX, ((row - 1) * 16 - mapStartPosY % 16) / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                                }
                                g.drawImage(battleImage[mapPiecesDataBG[row * 15 + col + mapStartPosY / 16 * 15] & 0xff], col * 16 / 2 + screenOffsetX,
                                        ((row - 1) * 16 - mapStartPosY % 16) / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        // boss body
                        if (bossScrollState > 0 && mapStartPosY == 0 && (!stageClear || stageClearTimer < 1)) {
                            g.setClip(48 + screenOffsetX, (128 + mapStartPosY) / 2 + screenOffsetY, 24, 36);
                            g.drawImage(sprImage[29], 48 + screenOffsetX, (128 + mapStartPosY) / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                            g.setClip(36 + screenOffsetX, (32 + mapStartPosY) / 2 + screenOffsetY, 48, 16);
                            g.drawImage(sprImage[28], 36 + screenOffsetX, (32 + mapStartPosY) / 2 + screenOffsetY, Graphics.LEFT | Graphics.TOP);
                            g.setClip(44 + screenOffsetX, (64 + mapStartPosY) / 2 + screenOffsetY, 32, 16);
                            g.drawImage(sprImage[28], 44 + screenOffsetX, (64 + mapStartPosY) / 2 + screenOffsetY - 16, Graphics.LEFT | Graphics.TOP);
                            g.setClip(48 + screenOffsetX, (48 + mapStartPosY) / 2 + screenOffsetY, 4, 8);
                            g.drawImage(sprImage[28], 48 + screenOffsetX - (16 + animCount % 3 * 4), (48 + mapStartPosY) / 2 + screenOffsetY - 32, Graphics.LEFT | Graphics.TOP);
                            g.setClip(68 + screenOffsetX, (48 + mapStartPosY) / 2 + screenOffsetY, 4, 8);
                            g.drawImage(sprImage[28], 68 + screenOffsetX - (16 + animCount % 3 * 4), (48 + mapStartPosY) / 2 + screenOffsetY - 40, Graphics.LEFT | Graphics.TOP);
                        }
                        if (stageClear) {
                            if (stageClearTimer == 0) {
                                pauseGame = false;
                                requestSound(3);
                                clearEntitiesForStageClear();
                                stageClearTimer++;
                            } else if (stageClearTimer > 0 && stageClearTimer <= 24) {
                                if (stageClearTimer == 1) {
                                    for (int i = 0; i < 4; i++) {
                                        pADD(14, 56 + i * 32 + 16, 48, 0, 0, 0);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        for (int n = 0; n < 2; n++) {
                                            pADD(14, 88 + n * 32 + 16, 64 + i * 32 + 16, 0, 0, 0);
                                        }
                                    }
                                } else if (stageClearTimer == 10) {
                                    for (int i = 0; i < 4; i++) {
                                        pADD(14, 56 + i * 32 + 16, 48, 0, 0, 0);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        for (int n = 0; n < 2; n++) {
                                            pADD(14, 88 + n * 32 + 16, 64 + i * 32 + 16, 0, 0, 0);
                                        }
                                    }
                                } else if (stageClearTimer == 24) {
                                    playerState = 0;
                                    requestSound(2);
                                }
                                stageClearTimer++;
                            }
                            if (stageClearTimer > 24) {
                                // walk to the centre and jump out of the screen
                                if (playerPosX <= 104) {
                                    playerShotLorR = 0;
                                    playerAimDir = 0;
                                } else {
                                    playerShotLorR = 1;
                                    playerAimDir = 4;
                                }
                                moving = 1;
                                if (playerPosX != 104) {
                                    playerPosX += 4 * (1 - playerShotLorR * 2);
                                } else if (playerPosX == 104 && playerState == 0) {
                                    playerState = 3;
                                    playerStateTimer = 1;
                                }
                                if (playerPosY >= 172 && playerStateTimer > 8) {
                                    playerVisible = false;
                                }
                                if (!playerVisible && stageClearTimer > 120) {
                                    for (int i = 14; i <= 20; i++) {
                                        loadSprite(i);
                                    }
                                    mainState = 4;
                                    continueStage = true;
                                    stateSetupPending = true;
                                    lifeRemain++;
                                    difficultyLevel++;
                                }
                                stageClearTimer++;
                            }
                        }
                        spawnStageEnemies();
                        pEnemyAdd();
                        pMOV();
                        shotMove();
                        int frame = 0;
                        int offsetY = 0;
                        int offsetX = 0;
                        if (playerState == 0 || playerState == 2) {
                            if (playerShotLorR == 0) {
                                offsetX = 4;
                            } else if (playerShotLorR == 1) {
                                offsetX = -4;
                            }
                        }
                        if (playerState == 0) {
                            frame = 0;
                            if (playerAimDir != 5 && playerAimDir != 7) {
                                if (playerAimDir != 1 && playerAimDir != 3) {
                                    if (playerAimDir == 2) {
                                        frame += 10;
                                        offsetY = -8;
                                    }
                                } else {
                                    frame += 3;
                                }
                            } else {
                                frame += 6;
                            }
                            if (moving != 0) {
                                frame += animCount % 3;
                            }
                        } else if (playerState == 1) {
                            frame = 9;
                            offsetY = 24;
                        } else if (playerState == 2) {
                            frame = 1;
                        } else if (playerState == 3) {
                            frame = 11 + animCount % 4;
                            offsetY = 8;
                        } else if (playerState == 6) {
                            frame = 15 + animCount / 2 % 4;
                            offsetY = 8;
                        } else if (playerState == 7) {
                            frame = 19;
                            offsetY = 16;
                        }
                        if (playerShotLorR == 1) {
                            frame += 20;
                        }
                        // blinks while invincible
                        if ((invincibleTimer == 30 || animCount / 2 % 2 == 0) && playerVisible) {
                            g.setClip((playerPosX - 16 + offsetX) / 2 + screenOffsetX, (playerPosY - 40 + 8 + offsetY) / 2 + screenOffsetY, playerAnmSize[frame * 2] / 2,
                                    playerAnmSize[frame * 2 + 1] / 2);
                            g.drawImage(sprImage[23], (playerPosX - 16 + offsetX) / 2 + screenOffsetX - playerAnmPos[frame * 2] / 2,
                                    (playerPosY - 40 + 8 + offsetY) / 2 + screenOffsetY - playerAnmPos[frame * 2 + 1] / 2, Graphics.LEFT | Graphics.TOP);
                        }
                        if (playerState != 3 && playerStateTimer != 0 && playerState != 6 && playerState != 7) {
                            playerStateTimer = 0;
                        }
                        int lifeIcons = 4;
                        if (lifeRemain < 4) {
                            lifeIcons = lifeRemain;
                        }
                        g.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
                        for (int i = 0; i < lifeIcons; i++) {
                            g.drawImage(sprImage[20], screenOffsetX + (16 + i * 16), screenOffsetY + 6, Graphics.LEFT | Graphics.TOP);
                        }
                        if (invincibleTimer < 30) {
                            invincibleTimer++;
                        }
                        if (mainScore > mainHighScore) {
                            mainHighScore = mainScore;
                        }
                        if (mapStartPosY == 96) {
                            bossScrollState = 0;
                        }
                        // final scroll into the boss room, then the boss appears
                        if (bossScrollState == 0 && playerState == 0) {
                            mapStartPosY -= 8;
                            playerPosY += 8;
                            if (mapStartPosY <= -16) {
                                mapStartPosY = 0;
                                bossScrollState = 1;
                                pADD(22, 104, 80, 0, 0, 0);
                            }
                        }
                        enemySpawnCounter = (enemySpawnCounter + 1) % enemySpawnInterval;
                        animCount = (animCount + 1) % 24;
                        if (mainScore > 999900) {
                            mainScore = 999900;
                        }
                        // Pausing stops the sound and keeps the last frame behind the pause screen
                        // (pauseShown).
                        if (pauseGame) {
                            stopSoundIfActive();
                            mainState = 6;
                            pauseShown = true;
                            pauseGame = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                g.setColor(0, 0, 0);
                g.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
                g.fillRect(0, 0, screenOffsetX, deviceScreenHeight + 1);
                g.fillRect(screenOffsetX + 120, 0, screenOffsetX, deviceScreenHeight + 1);
                g.fillRect(0, 0, deviceScreenWidth, screenOffsetY);
                g.fillRect(0, screenOffsetY + 120, deviceScreenWidth, screenOffsetY + 1);

                // wait until 70 ms have passed since the previous frame
                do {
                    limitTimeEnd = System.currentTimeMillis();
                } while (limitTimeEnd < limitTimeStart + 70L && limitTimeEnd >= limitTimeStart);
                limitTimeStart = System.currentTimeMillis();
            } catch (Exception e) {
            }
        }
    }
}
