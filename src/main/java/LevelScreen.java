/*
 * Runs one playable level and the screens around it as a state machine: update() advances
 * whichever branch the int state selects, paint() draws the matching screen, and the key and
 * pointer callbacks only set flags that the next update consumes and clearKeys() wipes. Loading
 * builds two TileMaps, then links Frame.frames nodes into the checkpoint path, the kart tracks and
 * pairs of type-8 objects. From there control passes through story text, loading, a camera preview
 * of the path, a ready screen, play or the scripted tutorial, a result, the score tally and, after
 * the last stage, ending text and credits. levelIndex, replayMode and currentMusic are static and
 * outlive any one instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen implements Stage {
    /**
     * Public flag read only by updateGame in state 3: when true, play ends at once with resultType
     * 0 and the flag is cleared.
     */
    public boolean isPlaying;
    /**
     * Public flag; in state 3 it ends play like isPlaying, and when that result is confirmed it
     * sets levelIndex to Stage.stageCount - 1, so outside replay the tally calls finishGame rather
     * than setNextStage.
     */
    public boolean restartRequested;
    private GameCanvas canvas;
    /**
     * Selects the branch taken by update, onKey, onPointer and paint: 0 pick story, tutorial or
     * load; 5 and 6 story text; 10 and 11 loading; 1 and 2 camera preview of the path; 15 ready
     * screen; 3 play; 4 scripted tutorial play; 7 result; 8 tutorial checkpoint reached; 9 score
     * tally; 12 ending text; 13 credits; 14 released. It is -1 only until the constructor runs.
     */
    private int state = -1;
    /**
     * Outcome shown in state 7: 0 when the last checkpoint was reached and the player finished, or
     * a public flag ended play, and it leads to the score tally; 1 when the player's front passed
     * the playfield bottom or time ran out, and it offers restart or exit.
     */
    private int resultType = -1;
    /**
     * Input flags set by onKey or onPointer and consumed by the next update call; clearKeys()
     * resets both.
     */
    private boolean selectPressed;
    private boolean pausePressed;
    /**
     * Loading bar value from 0 to 100; paint scales the bar fill by it.
     */
    private int progress;
    /**
     * Added to the player's Y wherever the camera or preview cursor is aimed at the player.
     */
    private int cameraOffsetY = 0;
    /**
     * Counts ticks of play; every power-up deadline is a clockTicks value, and time pickups never
     * shift it.
     */
    private int clockTicks;
    /**
     * Counts ticks of play like clockTicks, but time pickups subtract from or add to it, and
     * timeLeft is derived from it at 18 ticks per second.
     */
    private int elapsedTicks;
    /**
     * Seconds shown on the HUD clock; set to the stage limit or 60 on entry and recomputed from
     * elapsedTicks on each tick of play.
     */
    private int timeLeft;
    private TileMap camera; // Follows player
    /**
     * Background map; updateCamera() maps the playfield camera onto it at a reduced rate.
     */
    private TileMap viewport;
    /**
     * Toggled only in state 3 on levels other than 0, cleared by resetState and on failure; while
     * set, the clock, player updates, pickups and kart updates stop, so no power-up deadline can
     * pass.
     */
    private boolean paused;
    /**
     * Set by raw key 2 in state 3; updateGame turns it into a toggle of paused.
     */
    private boolean toggleRequested;
    /**
     * Replay of a single stage: state 0 skips story and tutorial, and the tally skips progression
     * and returns to the main menu.
     */
    private static boolean replayMode;
    /**
     * Current stage, static so it survives across instances; it indexes Stage.timeLimits, is
     * searched for in levelIds and stageIds, and picks the map to load.
     */
    private static int levelIndex;
    private Bounds player;
    /**
     * Karts in file order after a Kart(-1, -1) in slot 0; drawn by paintWorld and searched by
     * onPointer.
     */
    private Kart[] sprites;
    /**
     * Entities of types 1 and 8 to 21 from readLevel, in file order.
     */
    private Entity[] objects;
    /**
     * Each element is the type 1 or 11 Entity lying on a node, or a Point for a bare node, in
     * order from the node after the player's base to the chain end.
     */
    private Object[] path; // Path of waypoints to follow
    private int killCount;
    private int totalKills;
    private int secondsLeft;
    private String killScoreText;
    private String timeScoreText;
    private String totalText;
    private String runningTotalText;
    private String bonusText;
    /**
     * Type-8 object in frame 2 that the player touched; while it is set, updateGame runs only the
     * pull-and-pan sequence and returns early.
     */
    private Entity targetEntity;
    /**
     * The type-8 frame-1 partner linked to targetEntity through userData at load time.
     */
    private Entity dragEntity;
    /**
     * dragEntity position raised by half its bounds height; the player is moved here once the
     * camera pan ends.
     */
    private Point dragStart;
    /**
     * Copy of dragStart after scale(682L); the pan cursor heads for its clamped coordinates.
     */
    private Point dragTarget;
    /**
     * paintWorld and updateGame cast path[currentPathIndex] to Entity, so it has to index an
     * Entity element.
     */
    private int currentPathIndex; // Next checkpoint in path
    /**
     * Path element the preview cursor is heading for; -1 means back to the player, -2 means the
     * preview was skipped and the cursor returns to the player at the faster speed.
     */
    private int pathIndex;
    /**
     * False until the first preview step places the cursor on the player.
     */
    private boolean pathStarted;
    /**
     * Preview and pan cursor; x and y hold pixel values scaled by 1024, as the << 10 stores show.
     */
    private Point cursorPos = new Point();
    /**
     * Start of the current cursor leg; moveTowards keeps the direction from here to the goal for
     * the whole leg.
     */
    private Point cursorFrom = new Point();
    /**
     * Scratch vector reused by moveTowards.
     */
    private Point cursorDelta = new Point();
    /**
     * End of the current cursor leg.
     */
    private Point cursorGoal = new Point();
    /**
     * Ticks the preview has waited at the current node; the cursor moves on once the count reaches
     * 18, and Integer.MAX_VALUE after a skip removes the wait.
     */
    private int waitTicks;
    /**
     * -1 while the preview runs; set to 0 in state 1 when the cursor reaches the player, which
     * makes the next update switch to state 15.
     */
    private int exitReady;
    /**
     * Set when the player touches the current checkpoint and it is the last path element; play
     * then ends in success once player.isFinished().
     */
    private boolean levelComplete;
    /**
     * Whether the preview has run since startLevel last cleared it; back on the ready screen
     * replays the preview only while this is false, and paint shows image 10 there only then.
     */
    private boolean introShown;
    /**
     * Blink counter for the ready screen text; cycles 0 to 8 and shows the text while it is 4 or
     * more.
     */
    private int blinkTicks;
    /**
     * Power-up deadlines as clockTicks values; 0 means the effect is off. updateGame clears each
     * one on the first tick clockTicks passes it, and while paused the tick block pushes each
     * active one back a tick.
     */
    private int greyscaleTimer;
    private int freezeTimer;
    private int inputLockTimer;
    private int magneticTimer;
    private int speedTimer;
    private int stunTimer;
    private int jumpTimer;
    private int raceStartedTimer;
    /**
     * Ticks still to be taken off elapsedTicks, moved at most 18 per tick (9 in state 4).
     */
    private int timeGainTicks;
    /**
     * Ticks still to be added to elapsedTicks, at the same rate as timeGainTicks.
     */
    private int timeLossTicks;
    /**
     * Off-screen pointer toward the current checkpoint; its frame is the direction code worked out
     * in paintWorld.
     */
    private Sprite cursorSprite;
    /**
     * One sprite per story character 0 to 2, loaded by tryStartStory and freed by unloadLevel.
     */
    private Sprite[] characterSprites = new Sprite[3];
    /**
     * Tap and marker icon for the tutorial overlay, drawn with frame 0 or 1.
     */
    private Sprite smallIcon;
    /**
     * Time row icon on the score tally.
     */
    private Sprite bigIcon;
    /**
     * Collected and uncollected kill icons on the tally, frames 1 and 2; its box height also
     * offsets the kill popup.
     */
    private Sprite killIcon;
    /**
     * Pending toggle requests per kart group 0 to 4 from keys, HUD taps, world taps and tutorial
     * scripts; updateGame consumes only those whose group is available.
     */
    private boolean[] arrowKeys = new boolean[5];
    /**
     * Current on or off state of each group, passed to Kart.updateAll, player.update and kart
     * drawing; reset to true on every load and restart.
     */
    private boolean[] arrowEnabled = new boolean[5];
    /**
     * Whether the level has karts of that group; groups without karts draw as unavailable and
     * ignore toggles. Cleared on load before the maps are built.
     */
    private boolean[] arrowAvailable = new boolean[5];
    /**
     * Back and next requests from the story screen, consumed by the next update.
     */
    private boolean pendingBack;
    private boolean pendingNext;
    private Menu storyMenu;
    /**
     * Step within the current story sequence, indexing stageSteps[storyIndex].
     */
    private int storyStep;
    /**
     * Row of levelIds and stageSteps for the story being shown.
     */
    private int storyIndex;
    /**
     * Row of stageIds and scripts for the tutorial; the tutorial map is number Stage.stageCount +
     * tutorialIndex.
     */
    private int tutorialIndex;
    /**
     * Read position in scripts[tutorialIndex].
     */
    private int scriptPos;
    /**
     * Ticks left before the script reads on, counted down on each tick of state 4 outside a script
     * pause.
     */
    private int waitCount;
    /**
     * Ticks left of a script pause, during which the clock, player.update and the karts hold
     * still.
     */
    private int pauseCount;
    /**
     * Blink counter for the HUD image in preview and tutorial states, with the same 0 to 8 cycle
     * as blinkTicks.
     */
    private int hudBlink;
    private int tapCount;     // demo tap count
    /**
     * Two slots only, so a script adds at most two U or D taps between H commands; values are
     * script coordinates times 1.5.
     */
    private int tapX[] = new int[2];       // demo tap X positions
    private int tapY[] = new int[2];       // demo tap Y positions
    private boolean tapDown[] = new boolean[2]; // demo tap down/up states
    private int markerCount;  // key marker count
    /**
     * Values 0 to 4 put the marker above that HUD button and -1 above the clock; there are five
     * slots, so a script may add at most five between H commands.
     */
    private int markers[] = new int[5];    // key marker positions
    /**
     * Reused by paintWorld to build the m:ss clock text each frame.
     */
    private StringBuffer timeBuffer = new StringBuffer();
    /**
     * Scrolling credits built in state 12.
     */
    private Menu creditsMenu;
    /**
     * While a select or scroll key is held in state 13, the credits scroll three times as fast.
     */
    private boolean fastForward;
    /**
     * elapsedTicks value at the last credits scroll step; 0 means scrolling has not begun.
     */
    private int lastScrollTick;
    /**
     * Ticks until the tally popup restarts after it stops.
     */
    private int sleepTicks;
    /**
     * Levels that show a story before they start; the final -1 is searched by tryStartStory(true)
     * for the ending. A position here selects the same row of stageSteps, and the summed lengths
     * of earlier rows give the first text in GameCanvas.menuTexts.
     */
    private static int[] levelIds = { 0, 1, 2, 3, 5, 11, 14, 16, 17, 19, 21, 22, 23, 25, 26, 27, 29, -1 };
    /**
     * Per story sequence, the character shown at each step, 0 to 2; characters 0 and 2 stand on
     * the right, 1 on the left. Example: level 5 is entry 4 of levelIds, so its story has two
     * steps showing characters 0 then 2.
     */
    private static int[][] stageSteps = new int[][] { { 0, 2, 1, 0, 2, 1 }, { 0, 1, 2 }, { 2, 1, 2 }, { 1, 2, 1 },
            { 0, 2 }, { 0 }, { 0, 1, 2 }, { 2, 1 }, { 2, 2, 1 }, { 2, 1, 2, 1 }, { 1, 2 }, { 1, 2 }, { 2, 1, 2, 1 },
            { 2, 1, 2, 1, 2, 2, 2 }, { 2 }, { 2, 1, 2, 1, 2, 2 }, { 2 }, { 2, 1, 2, 1, 2, 0, 0, 2, 1 } };
    /**
     * Levels with a tutorial; the position of levelIndex here becomes tutorialIndex and selects
     * the script and the map Stage.stageCount + position. Example: level 9 is entry 4.
     */
    private static int[] stageIds = { 0, 1, 3, 5, 9, 11, 14, 15, 16, 17, 18, 19, 21, 22, 23, 25, 26, 27 };
    /**
     * Tutorial scripts, read in updateGame from scriptPos. Commands end with '-': F n waits n
     * ticks and P n pauses n milliseconds, both ending the current batch; C k requests a toggle of
     * group k - 1; B k adds a marker over button k - 1; T adds a marker over the clock; U x,y and
     * D x,y add an up or down tap icon at the coordinates times 1.5; H clears taps and markers. An
     * empty string runs nothing.
     */
    private static String[] scripts = new String[] {
            "F43-B1-U290,187-P1000-C1-P1000-H-F22-C1-B1-F25-H-F2-B2-U204,262-P2000-C2-P1000-H-",
            "F12-C1-D96,168-P1000-H-F10-C1-F21-C1-D168,240-P1000-H-F10-C1-F27-C1-F7-C1-",
            "F11-C1-F56-C1-F55-B3-U324,252-P1000-C3-P1000-H-F11-C1-F10-C1-", "",
            "F16-C1-F10-U168,240-P1000-H-F3-T-P1000-H-C1-", "F8-B1-U108,180-D156,252-P1000-C1-P1000-H-F53-C1-",
            "F10-C1-F24-C1-F33-B4-U204,252-P1000-C4-P1000-H-", "", "", "", "",
            "F16-C1-F10-U168,240-P1000-H-F3-T-P1000-H-C1-", "",
            "F16-B5-U204,252-P1000-C50-P1000-H-F60-B5-U372,252-F10-C5-F10-H-", "", "",
            "F16-D168,192-B1-B2-B3-B4-B5-P1000-H-B1-B2-B3-B4-B5-F10-P1000-H-", "" };

    private static int currentMusic = -1; // Last requested music id

    /**
     * Loads the four HUD sprites, which only release() frees, and starts in state 0 so the first
     * update picks story, tutorial or loading.
     */
    public LevelScreen(GameCanvas canvas) {
        this.cameraOffsetY = 15 * this.cameraOffsetY / 10;
        this.canvas = canvas;
        this.cursorSprite = new Sprite(22, (char) 0);
        this.smallIcon = new Sprite(4, (char) 0);
        this.smallIcon.setFrame(0);
        this.bigIcon = new Sprite(15, (char) 0);
        this.bigIcon.setFrame(1);
        this.killIcon = new Sprite(20, (char) 0);
        this.state = 0;
    }

    /**
     * True in the preview states 1 and 2, play 3, tutorial play 4 and state 8; false on the ready
     * screen 15 and the result screen 7.
     */
    public final boolean isRacing() {
        return this.state == 3 || this.state == 4 || this.state == 1 || this.state == 2
                || this.state == 8;
    }

    /**
     * Only a changed value asks for a repaint, so repeated calls with the same percent do nothing.
     */
    private void setProgress(int progress) {
        if (progress == this.progress) {
            return;
        } else {
            this.progress = progress;
        }
        GameCanvas.requestRepaint();
    }

    /**
     * Reads count records of eight bytes each: type, dir, x and y as shorts, flags and param.
     * Types 1 and 8 to 21 become Entities, types 2 to 7 become Karts, type 0 sets up the player
     * and other types are skipped. Afterwards it fills sprites, objects, Kart.karts and
     * Kart.playerKarts.
     */
    public final void readLevel(DataInputStream is) throws IOException {
        int count = is.readUnsignedByte();
        Vector karts = new Vector();
        Vector entities = new Vector();
        // pc counts karts of types 4 to 7 and ac those with dir 3; they size Kart.playerKarts and
        // Kart.karts.
        int pc = 0;
        int ac = 0;

        // Slot 0 of sprites is this Kart(-1, -1), added before any record.
        karts.addElement(new Kart(-1, -1));
        for (int n = 0; n < count; n++) {
            byte type = is.readByte();
            byte dir = is.readByte();
            short x = is.readShort();
            short y = is.readShort();
            byte flags = is.readByte();
            byte param = is.readByte();
            // Type 0 sets up the player, passing flags equal to 4 as the boolean; the next branch
            // takes every other type except 1 and 8 to 21, and only 2 to 7 make a kart there.
            if (type == 0) {
                this.player = new Bounds();
                this.player.setup(x, y, flags == 4);
            } else if (type != 1 && (type < 8 || type > 12) && (type < 13 || type > 21)) {
                // Types 4 to 7 form group 4, with param choosing a row and column count from the
                // tables below.
                if (type == 4 || type == 5 || type == 6 || type == 7) {
                    Kart kart = new Kart(4, param);
                    kart.setPosition(x, y);
                    // Types 5 and 7 lay the kart out horizontally, mirrored when flags is 2 and
                    // flipped for type 7; param indexes three pairs, so param 2 gives
                    // placeOnRow(3, 4).
                    if (type != 4 && type != 6) {
                        kart.horizontal = true;
                        kart.mirrored = flags == 2;
                        kart.flipped = type == 7;
                        int[] rows = new int[] { 2, 2, 3 };
                        int[] cols = new int[] { 3, 4, 4 };
                        kart.placeOnRow(rows[param], cols[param]);
                    } else {
                        // Types 4 and 6 are mirrored when flags is 4 and flipped for type 6; param
                        // 0 to 5 picks from six pairs, so param 3 gives placeOnRow(3, 4).
                        kart.mirrored = flags == 4;
                        kart.flipped = type == 6;
                        int[] rows = new int[] { 2, 2, 2, 3, 3, 4 };
                        int[] cols = new int[] { 3, 4, 5, 4, 5, 5 };
                        kart.placeOnRow(rows[param], cols[param]);
                    }

                    karts.addElement(kart);
                    // Any group-4 kart makes the fifth HUD button usable.
                    this.arrowAvailable[4] = true;
                    ++pc;
                } else if (type == 2 || type == 3) {
                    // dir picks the arrow group: 0 gives 3, 1 gives 0, 2 gives 2 and 3 gives 1;
                    // dir 3 karts are the ones counted in ac.
                    int key = -1;
                    switch (dir) {
                        case 0:
                            key = 3;
                            break;
                        case 1:
                            key = 0;
                            break;
                        case 2:
                            key = 2;
                            break;
                        case 3:
                            key = 1;
                            ++ac;
                            break;
                        default:
                            break;
                    }

                    // Type 3 sets flipped and type 2 leaves it false; the kart's group is marked
                    // as available.
                    Kart kart;
                    (kart = new Kart(key, param)).flipped = type == 3;
                    kart.setPosition(x, y);
                    karts.addElement(kart);
                    this.arrowAvailable[key] = true;
                }
            } else {
                // Type 11 always gets param 2 whatever the file holds; each type 20 adds one to
                // totalKills for the tally.
                if (type == 11) {
                    param = 2;
                } else if (type == 20) {
                    ++this.totalKills;
                }

                entities.addElement(new Entity(type, x, y, flags, param));
            }
        }

        this.sprites = new Kart[karts.size()];
        karts.copyInto(this.sprites);
        this.objects = new Entity[entities.size()];
        entities.copyInto(this.objects);
        // Karts whose getFrameIndex() is 1 go to Kart.karts and those with 4 to Kart.playerKarts;
        // walking sprites from the end fills both arrays in reverse file order.
        Kart.karts = new Kart[ac];
        Kart.playerKarts = new Kart[pc];
        int ki = 0;
        int pi = 0;

        for (int i = this.sprites.length - 1; i >= 0; i--) {
            int kind = this.sprites[i].getFrameIndex();
            if (kind == 1) {
                Kart.karts[ki++] = this.sprites[i];
            } else if (kind == 4) {
                Kart.playerKarts[pi++] = this.sprites[i];
            }
        }
    }

    /**
     * Clears per-attempt play state for both a fresh load and a restart; totalKills, the arrow
     * arrays and object visibility are left to the callers.
     */
    private void resetState() {
        Sound.reset();
        this.paused = false;
        this.pathIndex = 0;
        this.pathStarted = false;
        this.elapsedTicks = 0;
        this.clockTicks = 0;
        this.greyscaleTimer = 0;
        this.freezeTimer = 0;
        Kart.raceStarted = false;
        Kart.greyscale = false;
        VectorSprite.selectPalette(false);
        this.targetEntity = null;
        this.dragEntity = null;
        this.inputLockTimer = 0;
        this.magneticTimer = 0;
        this.stunTimer = 0;
        this.speedTimer = 0;
        this.jumpTimer = 0;
        this.raceStartedTimer = 0;
        this.timeGainTicks = 0;
        this.timeLossTicks = 0;
        this.scriptPos = 0;
        this.waitCount = 0;
        this.pauseCount = 0;
        this.secondsLeft = 0;
        this.killCount = 0;
        this.tapCount = 0;
        this.markerCount = 0;
        this.levelComplete = false;
    }

    /**
     * Maps the playfield camera target onto the background map so the background scrolls slower.
     * Within originX of either edge positions move one to one; the middle range is scaled by
     * (background width - 2*originX) / (playfield width - 2*originX) in 1024ths, capped at 682. Y
     * is handled the same way with originY and heights.
     */
    private void updateCamera() {
        int camX = this.camera.clampX(this.camera.targetX);
        int originX = TileMap.viewOriginX;
        long scaleX;
        // A playfield no wider than two margins has no middle range, so the scale stays 1024, one
        // to one. Example otherwise: originX 180, playfield 1800 and background 900 wide give (540
        // << 10) / 1440 = 384; a ratio above 682 is cut to 682.
        if (this.camera.getPixelWidth() - (originX << 1) <= 0) {
            scaleX = 1024L;
        } else if ((scaleX = (this.viewport.getPixelWidth() - 2L * originX << 10)
                / (this.camera.getPixelWidth() - 2L * originX)) > 682L) {
            scaleX = 682L;
        }

        // Below originX camX is kept as is; past the right margin it keeps its distance from the
        // right edge, measured from the end of the scaled middle.
        if (camX >= originX) {
            if (camX >= this.camera.getPixelWidth() - originX) {
                camX = Point.toPixels((this.camera.getPixelWidth() - (originX << 1)) * scaleX)
                        + (originX << 1) - (this.camera.getPixelWidth() - camX);
            } else {
                // Example with scale 384 and originX 180: camX 1000 gives 820 * 384, which
                // toPixels brings back out of 1024ths as 307, plus 180, so 487.
                camX = Point.toPixels((camX - originX) * scaleX) + originX;
            }
        }

        int camY = this.camera.clampY(this.camera.targetY);
        int originY = TileMap.viewOriginY;
        long scaleY;
        if (this.camera.getPixelHeight() - (originY << 1) <= 0) {
            scaleY = 1024L;
        } else if ((scaleY = (this.viewport.getPixelHeight() - 2L * originY << 10)
                / (this.camera.getPixelHeight() - 2L * originY)) > 682L) {
            scaleY = 682L;
        }

        if (camY >= originY) {
            if (camY >= this.camera.getPixelHeight() - originY) {
                camY = Point.toPixels((this.camera.getPixelHeight() - (originY << 1)) * scaleY)
                        + (originY << 1) - (this.camera.getPixelHeight() - camY);
            } else {
                camY = Point.toPixels((camY - originY) * scaleY) + originY;
            }
        }

        this.viewport.setTarget(camX, camY);
        this.viewport.updateCamera(true);
    }

    /**
     * Final teardown: state 14, and the HUD sprites, the shared TileMap buffer and all level data
     * are released.
     */
    public final void release() {
        this.state = 14;
        this.cursorSprite.release();
        this.smallIcon.release();
        this.bigIcon.release();
        this.killIcon.release();
        TileMap.buffer = null;
        this.unloadLevel();
    }

    /**
     * Drops what one level or story holds: kart tables, story sprites, both maps and their tile
     * images, the player, karts and entity sprites. Each part is checked for null first, so it may
     * run with nothing loaded, as tryStartStory and loading both call it first.
     */
    private void unloadLevel() {
        int i;
        Kart.karts = null;
        Kart.playerKarts = null;
        for (i = 0; i < this.characterSprites.length; ++i) {
            if (this.characterSprites[i] != null) {
                this.characterSprites[i].release();
                this.characterSprites[i] = null;
            }
        }

        if (this.camera != null) {
            TileMap.clearTileImages();
            TileMap.clearTileImages();
            this.camera = null;
            this.viewport = null;
        }

        if (this.player != null) {
            this.player.release();
            this.player = null;
            // sprites is dropped together with the player, inside the player check.
            this.sprites = null;
        }

        if (this.objects != null) {
            for (i = 0; i < this.objects.length; ++i) {
                this.objects[i].sprite.release();
            }

            this.objects = null;
        }

        // After the releases, Effects, VectorSprite and Sound drop unused data and a garbage
        // collection is requested.
        Effects.refresh();
        VectorSprite.unloadUnused();
        Sound.reset();
        System.gc();
    }

    /**
     * Only records the choice; the next update in state 0 picks story, tutorial or loading for it.
     */
    public final void setLevel(int levelIndex, boolean replay) {
        LevelScreen.levelIndex = levelIndex;
        replayMode = replay;
        this.state = 0;
    }

    /**
     * Restarts the loaded level without reading it again: arrows, timers, objects, checkpoint
     * highlight, karts and the player are reset, then the ready screen is shown with the full
     * stage time.
     */
    public final void startLevel() {
        int i;
        for (i = 0; i < this.arrowEnabled.length; ++i) {
            this.arrowKeys[i] = false;
            this.arrowEnabled[i] = true;
        }

        this.resetState();

        // All objects come back, and every type 11 is set to frame 2 before the first path entity
        // below gets frame 1 as the current checkpoint.
        for (i = 0; i < this.objects.length; ++i) {
            this.objects[i].show();
            if (this.objects[i].getType() == 11) {
                this.objects[i].sprite.setFrame(2);
            }
        }

        this.currentPathIndex = -1;

        // Only the first Entity on the path is used; the loop breaks right after it.
        for (i = 0; i < this.path.length; ++i) {
            if (this.path[i] instanceof Entity) {
                Entity entity = (Entity) this.path[i];
                if (this.currentPathIndex == -1) {
                    this.currentPathIndex = i;
                }

                if (entity.getType() == 11) {
                    entity.sprite.setFrame(1);
                }
                break;
            }
        }

        // Karts whose getFrameIndex() is 1 get normalizeVelocity and those with 4 get resetRow.
        for (i = 0; i < this.sprites.length; ++i) {
            int kind = this.sprites[i].getFrameIndex();
            if (kind == 1) {
                this.sprites[i].normalizeVelocity();
            } else if (kind == 4) {
                this.sprites[i].resetRow();
            }
        }

        if (this.player != null) {
            this.player.release();
        }

        this.player = new Bounds();
        this.player.reset();
        this.player.prepare();
        // The camera is aimed at the player plus cameraOffsetY, then the background follows and is
        // centred.
        this.camera.setTarget(this.player.getPosition().getX(), this.player.getPosition().getY() + this.cameraOffsetY);
        this.camera.updateCamera(false);
        this.updateCamera();
        this.viewport.centerCamera();

        // player.update runs with tick 0 until player.finished, settling it before the first
        // frame.
        while (!this.player.finished) {
            this.player.update(0, this.sprites, this.arrowEnabled);
        }

        this.player.advance(0);
        this.clearKeys();
        // The only call in this class comes from state 7, so the ready screen 15 with
        // Stage.timeLimits[levelIndex] seconds is the usual route; from states 4 and 2 the
        // tutorial preview restarts with 60 seconds.
        if (this.state != 4 && this.state != 2) {
            this.introShown = false;
            this.state = 15;
            this.timeLeft = Stage.timeLimits[levelIndex];
        } else {
            this.state = 2;
            this.timeLeft = 60;
        }

        // currentMusic is cleared first so setMusic with loop -1 does not skip the request as a
        // repeat.
        currentMusic = -1;
        setMusic(GameCanvas.randomInt(32) < 0 ? 1 : 2, -1);
        this.exitReady = -1;
    }

    /**
     * The story text index flattens stageSteps. For example, storyIndex 2 with step 1 gives 6 +
     * 3 + 1 = 10.
     */
    private Menu buildStoryMenu() {
        boolean landscape = GameCanvas.screenWidth > GameCanvas.screenHeight;
        int textIndex = this.storyStep;
        for (int i = 0; i < this.storyIndex; i++) {
            textIndex += stageSteps[i].length;
        }

        int leftMargin;
        int rightMargin;
        // In landscape the text box keeps away from the character: margins 24 and 240 when it
        // stands right, 210 and 24 when it stands left.
        if (landscape) {
            int character = stageSteps[this.storyIndex][this.storyStep];
            // Steps 0 and 2 show their character on the right side
            boolean characterOnRight = character == 0 || character == 2;
            leftMargin = characterOnRight ? 24 : 210;
            rightMargin = characterOnRight ? 240 : 24;
        } else {
            leftMargin = 24;
            rightMargin = 24;
        }

        // Example: portrait width 360 gives 360 - 24 - 24 - 24 = 288 pixels for wrapping.
        int textWidth = GameCanvas.screenWidth - leftMargin - rightMargin - 24;
        // Starts from eight lines at lineHeight(2) in landscape and five in portrait, before the
        // screen-height adjustment.
        int menuHeight = (landscape ? 8 : 5) * ClipUtil.lineHeight(2);
        String[] lines = ClipUtil.wrapText(GameCanvas.menuTexts[textIndex], textWidth - 1, 2);
        Menu menu = new Menu(leftMargin + 12, 0, rightMargin + 12, 340, -1, false);
        if (!landscape) {
            // Portrait: height past 480 + 37 goes to the text, but once more than 30 pixels are
            // spare, 30 widen the bottom margin instead. Example: 640 high gives 123, so
            // bottomMargin grows by 30 and the text by 93; 500 high gives -17, plus 30, so 13.
            int extra = GameCanvas.screenHeight - 480;
            extra -= 37;
            if (extra > 30) {
                extra -= 30;
                menu.bottomMargin += 30;
            } else if (extra < 0) {
                extra += 30;
            }

            menuHeight += extra;
        } else if (GameCanvas.screenHeight < 360) {
            // Landscape screens under 360 high shrink the text area: 320 high gives -40 - 37 =
            // -77.
            int extra = GameCanvas.screenHeight - 360;
            extra -= 37;
            menuHeight += extra;
        }

        for (int i = 0; i < lines.length; ++i) {
            menu.addTyped((byte) 1, lines[i]);
        }

        menu.type = 2;
        menu.wrap = false;
        menu.reset();
        // The box never grows past the wrapped text.
        menuHeight = Math.min(menuHeight, menu.contentHeight);
        // Landscape centres the box in the height above a 124-pixel bottom area; portrait rests it
        // on bottomMargin.
        if (landscape) {
            menu.y = (GameCanvas.screenHeight - 124 - menuHeight) / 2;
            menu.bottomMargin = GameCanvas.screenHeight - (menu.y + menuHeight);
        } else {
            menu.y = GameCanvas.screenHeight - menu.bottomMargin - menuHeight;
        }

        return menu;
    }

    /**
     * Looks up the story for the current level, or the ending when justFinished; if found it
     * unloads the level, loads the characters the sequence uses and enters state 5, or 6 for the
     * ending. Returns false with nothing changed when levelIds has no entry.
     */
    private boolean tryStartStory(boolean justFinished) {
        // The ending sequence is the -1 entry at the end of levelIds.
        int targetLevel = justFinished ? -1 : levelIndex;

        int nextIndex;
        for (nextIndex = 0; nextIndex < levelIds.length
                && levelIds[nextIndex] != targetLevel; nextIndex++) {
        }

        if (nextIndex == levelIds.length) {
            return false;
        }

        this.storyIndex = nextIndex;
        this.storyStep = 0;
        this.storyMenu = this.buildStoryMenu();
        this.unloadLevel();
        // The character sprites for every step of this sequence are loaded up front. characterSprites
        // has 3 slots, so step values must be 0 to 2.
        for (int i = 0; i < stageSteps[this.storyIndex].length; i++) {
            int character = stageSteps[this.storyIndex][i];
            if (this.characterSprites[character] == null) {
                this.characterSprites[character] = new Sprite(character + 5, (char) 0);
                this.characterSprites[character].setFrame(0);
            }
        }
        Effects.refresh();
        // setBusy(false) comes before the state change and setBusy(true) after, except that from
        // state 0 only setBusy(true) is called; the other state changes here follow the same
        // pattern.
        if (this.state != 0) {
            GameCanvas.setBusy(false);
        }
        this.state = justFinished ? 6 : 5;
        GameCanvas.setBusy(true);
        return true;
    }

    /**
     * This looks up the tutorial map slot for the current level. A match moves to loading state 10.
     */
    private boolean tryStartTutorial() {
        for (int i = 0; i < stageIds.length; i++) {
            if (stageIds[i] == levelIndex) {
                this.tutorialIndex = i;
                if (this.state != 0) {
                    GameCanvas.setBusy(false);
                }
                this.progress = 0;
                this.state = 10;
                GameCanvas.setBusy(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Enters state 11, which loads levelIndex's own map on the next update.
     */
    private void startLoading() {
        if (this.state != 0) {
            GameCanvas.setBusy(false);
        }
        this.progress = 0;
        this.state = 11;
        GameCanvas.setBusy(true);
    }

    /**
     * Runs one tick of the current state; state changes take effect on the next call, so most
     * branches return right after switching.
     */
    public final void update() {
        // State 0: replay goes straight to loading; otherwise story first, then tutorial, then
        // loading.
        if (this.state == 0) {
            if (replayMode) {
                this.startLoading();
                return;
            }
            if (this.tryStartStory(false) || this.tryStartTutorial()) {
                return;
            }
            this.startLoading();
        } else if (this.state == 5 || this.state == 6) {
            // Story screens: back skips the rest of the sequence and next shows the following
            // step; once a sequence runs out, state 5 goes on to tutorial or loading while state
            // 6, the ending, goes to state 12.
            if (this.pendingBack) {
                this.pendingBack = false;
                if (this.state == 6) {
                    GameCanvas.setBusy(false);
                    this.state = 12;
                    GameCanvas.setBusy(true);
                    return;
                }
                if (!this.tryStartTutorial()) {
                    this.startLoading();
                }
            } else if (this.pendingNext) {
                this.pendingNext = false;
                if (this.storyStep + 1 < stageSteps[this.storyIndex].length) {
                    this.storyStep += 1;
                    this.storyMenu = this.buildStoryMenu();
                } else if (this.state == 6) {
                    GameCanvas.setBusy(false);
                    this.state = 12;
                    GameCanvas.setBusy(true);
                } else if (!this.tryStartTutorial()) {
                    this.startLoading();
                }
            } else {
                // Without a request, the canvas and the story text keep animating.
                this.canvas.tickCanvas();
                this.storyMenu.animate();
            }
        } else if (this.state == 11 || this.state == 10) {
            // Loading runs in full within this one update, stepping progress from 0 to 100, and
            // ends in the preview state 2 for a tutorial or 1 for a stage.
            try {
                this.setProgress(0);
                this.unloadLevel();
                this.setProgress(10);
                TileMap.initBuffer(360, 557);
                this.setProgress(20);
                this.resetState();
                // totalKills is zeroed before the maps are built and readLevel counts into it;
                // resetState leaves it, so a restart keeps the count.
                this.totalKills = 0;

                int i;
                // arrowAvailable is cleared here so that only this level's karts mark groups as
                // available.
                for (i = 0; i < this.arrowEnabled.length; ++i) {
                    this.arrowKeys[i] = false;
                    this.arrowEnabled[i] = true;
                    this.arrowAvailable[i] = false;
                }

                if (this.state == 10) {
                    // Tutorial maps follow the Stage.stageCount stage maps.
                    this.camera = new TileMap(this, Stage.stageCount + this.tutorialIndex, false, true);
                } else {
                    this.camera = new TileMap(this, levelIndex, false, true);
                }

                this.setProgress(30);
                // The background map is one of three picked at random, placed after the stage maps
                // and the tutorial maps.
                this.viewport = new TileMap(this, Stage.stageCount + stageIds.length + GameCanvas.randomIndex(3), true, false);
                this.setProgress(40);
                // Below, Frame.frames serves as a node graph: a frame's width and height are a
                // node's x and y, and its pixels bytes are the indexes of linked nodes.
                Frame[] frames = Frame.frames;

                // Each kart whose getFrameIndex() is 1 finds the node at its position and passes
                // the coordinates of that node's two linked nodes to initPath.
                for (i = 0; i < this.sprites.length; ++i) {
                    if (this.sprites[i].getFrameIndex() == 1) {
                        Point position = this.sprites[i].getPosition();
                        int posX = position.getX();
                        int posY = position.getY();

                        for (int n = 0; n < frames.length; ++n) {
                            if (frames[n].width == posX && frames[n].height == posY) {
                                byte[] pixels = frames[n].pixels;
                                this.sprites[i].initPath(frames[pixels[0]].width, frames[pixels[0]].height,
                                        frames[pixels[1]].width, frames[pixels[1]].height);
                                break;
                            }
                        }
                    }
                }

                // The path is built from the chain that starts at the node on the player's base.
                Point base = this.player.getBase();
                int baseX = base.getX();
                int baseY = base.getY();

                for (i = 0; i < frames.length; ++i) {
                    if (frames[i].width == baseX && frames[i].height == baseY) {
                        // Count the nodes from the start node to the end of the chain
                        int node = i;
                        int nodeCount = 0;
                        byte next;
                        // Each step follows the link that is not the node just left; the walk
                        // stops at a node with one link, except at the start. Example: chain S, A,
                        // B, E with E one-linked gives nodeCount 3.
                        for (int prev = -1; prev == -1 || frames[node].pixels.length > 1; prev = node, node = next) {
                            nodeCount++;
                            if ((next = frames[node].pixels[0]) == prev) {
                                next = frames[node].pixels[1];
                            }
                        }

                        this.path = new Object[nodeCount];
                        int cur = i;
                        int prev = -1;
                        this.currentPathIndex = -1;

                        // The second walk repeats the same moves and stores the node reached, so
                        // the start is left out: S, A, B, E becomes path A, B, E.
                        for (int k = 0; k < nodeCount; ++k) {
                            byte following;
                            if ((following = frames[cur].pixels[0]) == prev) {
                                following = frames[cur].pixels[1];
                            }
                            prev = cur;
                            cur = following;
                            short nodeX = frames[cur].width;
                            short nodeY = frames[cur].height;

                            // A type 1 or 11 object on the node stands for it in the path; only
                            // the first match is used.
                            for (int m = 0; m < this.objects.length; ++m) {
                                if (this.objects[m].getType() == 1 || this.objects[m].getType() == 11) {
                                    int objX = this.objects[m].getX();
                                    int objY = this.objects[m].getY();
                                    if (objX == nodeX && objY == nodeY) {
                                        this.path[k] = this.objects[m];
                                        break;
                                    }
                                }
                            }

                            // The first object in path order becomes the current checkpoint, lit
                            // with frame 1 if it is type 11.
                            if (this.path[k] == null) {
                                this.path[k] = new Point(nodeX, nodeY);
                                ((Point) this.path[k]).scale(682L);
                            } else if (this.currentPathIndex == -1) {
                                this.currentPathIndex = k;
                                Entity checkpoint;
                                if ((checkpoint = (Entity) this.path[k]).getType() == 11) {
                                    checkpoint.sprite.setFrame(1);
                                }
                            }
                        }
                        break;
                    }
                }

                // Each type-8 object in frame 2 is paired with the type-8 object in frame 1 on the
                // node its own node links to first; the partner is stored in userData and later
                // becomes dragEntity.
                for (i = 0; i < this.objects.length; ++i) {
                    if (this.objects[i].getType() == 8 && this.objects[i].sprite.frameIndex == 2) {
                        int objX = this.objects[i].getX();
                        int objY = this.objects[i].getY();

                        for (int n = 0; n < frames.length; ++n) {
                            if (frames[n].width == objX && frames[n].height == objY) {
                                Frame linked = frames[frames[n].pixels[0]];

                                for (int m = 0; m < this.objects.length; ++m) {
                                    if (this.objects[m].getType() == 8
                                            && this.objects[m].sprite.frameIndex == 1
                                            && this.objects[m].getX() == linked.width
                                            && this.objects[m].getY() == linked.height) {
                                        this.objects[i].userData = this.objects[m];
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                this.setProgress(50);
                // Gives TrackData the playfield size before the camera is first placed.
                TrackData.setRect(0, this.camera.getPixelWidth(), this.camera.getPixelHeight());
                this.camera.setTarget(this.player.getPosition().getX(), this.player.getPosition().getY() + this.cameraOffsetY);
                this.camera.updateCamera(false);
                this.updateCamera();
                this.viewport.centerCamera();
                this.setProgress(60);
                Effects.refresh();
                this.setProgress(80);
                VectorSprite.unloadUnused();
                this.setProgress(90);

                for (i = 0; i < this.objects.length; ++i) {
                    this.objects[i].updateBounds();
                }

                // The player is reset and updated with tick 0 until finished, as in startLevel.
                this.player.reset();

                while (!this.player.finished) {
                    this.player.update(0, this.sprites, this.arrowEnabled);
                }

                this.player.advance(0);
                this.setProgress(100);
            } catch (Exception e) {
            }

            // After loading, input is cleared and background music is requested fresh.
            this.clearKeys();
            GameCanvas.setBusy(false);
            currentMusic = -1;
            setMusic(GameCanvas.randomInt(32) < 0 ? 1 : 2, -1);
            this.exitReady = -1;
            // The tutorial gets a fixed 60 seconds; a stage gets its entry in Stage.timeLimits.
            if (this.state == 10) {
                this.state = 2;
                this.timeLeft = 60;
            } else {
                this.state = 1;
                this.timeLeft = Stage.timeLimits[levelIndex];
            }

            GameCanvas.setBusy(true);
        } else if (this.state == 15) {
            // Ready screen: select starts play; back replays the preview only while introShown is
            // false.
            this.updateObjects();
            this.player.advance(0);
            if (this.selectPressed) {
                this.clearKeys();
                this.state = 3;
            } else if (this.pausePressed) {
                this.clearKeys();
                if (!this.introShown) {
                    this.exitReady = -1;
                    this.introShown = true;
                    this.state = 1;
                }
            }
        } else if (this.state == 3 || this.state == 4) {
            this.updateGame();
        } else if (this.state == 1 || this.state == 2) {
            // Preview states: the cursor visits each path element in turn, waiting 18 ticks at
            // each, then returns to the player; state 1 then shows the ready screen and state 2
            // starts tutorial play in state 4.
            this.updateObjects();
            this.player.advance(0);
            if (this.exitReady != -1) {
                this.introShown = true;
                this.state = 15;
                return;
            }

            // Select in the tutorial preview leaves the tutorial and loads the stage itself; in
            // the stage preview it sends the cursor straight back to the player with no waiting.
            if (this.selectPressed) {
                this.clearKeys();
                if (this.state == 2) {
                    GameCanvas.setBusy(false);
                    this.progress = 0;
                    this.state = 11;
                    GameCanvas.setBusy(true);
                    return;
                }

                this.pathIndex = -2;
                this.waitTicks = Integer.MAX_VALUE;
                this.cursorFrom.set(this.camera.targetX, this.camera.targetY);
            }

            // Each node costs 18 ticks of waiting before the cursor leaves it.
            if (this.waitTicks < 18) {
                ++this.waitTicks;
                return;
            }

            // The first leg starts at the player, clamped to the camera range, in 1024ths.
            if (!this.pathStarted) {
                this.pathStarted = true;
                this.cursorFrom.x = this.camera.clampX(this.player.getPosition().getX()) << 10;
                this.cursorFrom.y = this.camera.clampY(this.player.getPosition().getY() + this.cameraOffsetY) << 10;
                this.cursorPos.copy(this.cursorFrom);
            }

            // Goals are clamped, so the cursor only asks the camera for targets it can reach.
            if (this.pathIndex < 0) {
                this.cursorGoal.x = this.camera.clampX(this.player.getPosition().getX()) << 10;
                this.cursorGoal.y = this.camera.clampY(this.player.getPosition().getY() + this.cameraOffsetY) << 10;
            } else if (this.path[this.pathIndex] instanceof Entity) {
                Entity entity = (Entity) this.path[this.pathIndex];
                this.cursorGoal.set(this.camera.clampX(entity.getPaintX()), this.camera.clampY(entity.getPaintY()));
            } else {
                Point point = (Point) this.path[this.pathIndex];
                this.cursorGoal.set(this.camera.clampX(point.getX()), this.camera.clampY(point.getY()));
            }

            // A skipped preview moves 36 pixels per tick and a normal one 15, after the 1.5
            // scaling.
            int speed = this.pathIndex == -2 ? 24 : 10;
            speed = speed * 15 / 10;
            this.moveTowards(this.cursorPos, this.cursorFrom, this.cursorGoal, speed);
            // On arrival the cursor waits again and starts the next leg from the goal; after the
            // last element pathIndex becomes -1 to return to the player.
            if (this.cursorPos.equals(this.cursorGoal)) {
                this.clearKeys();
                if (this.pathIndex < 0) {
                    if (this.state == 2) {
                        this.state = 4;
                    } else {
                        this.exitReady = 0;
                    }
                } else {
                    this.waitTicks = 0;
                    this.cursorFrom.copy(this.cursorGoal);
                    this.pathIndex += 1;
                    if (this.pathIndex >= this.path.length) {
                        this.pathIndex = -1;
                    }
                }
            }

            this.scrollTo(this.cursorPos.getX(), this.cursorPos.getY());
        } else if (this.state == 7 || this.state == 8) {
            // Result screens: a failure offers restart with select or the main menu with back; a
            // success waits for select to build the tally. State 8 goes on to load the stage.
            this.updateObjects();
            if (this.state == 7 && this.resultType == 1) {
                if (this.selectPressed) {
                    this.clearKeys();
                    GameCanvas.setBusy(false);
                    this.startLevel();
                    GameCanvas.setBusy(true);
                    return;
                } else if (this.pausePressed) {
                    this.clearKeys();
                    GameCanvas.setBusy(false);
                    this.canvas.showMain();
                    GameCanvas.setBusy(true);
                    return;
                }
                return;
            }

            if (this.state == 7 && this.selectPressed) {
                this.clearKeys();
                if (this.restartRequested) {
                    this.restartRequested = false;
                    levelIndex = Stage.stageCount - 1;
                }

                // Score: 1000 per remaining second, 1000 per kill and 10000 when every kill was
                // collected. Example: 42 seconds and 3 of 3 kills give 42000 + 3000 + 10000 =
                // 55000, shown as 55.000.
                this.secondsLeft = this.timeLeft;
                int timeScore = this.secondsLeft * 1000;
                int killScore = this.killCount * 1000;
                int bonus = this.killCount == this.totalKills ? 10000 : 0;
                int total = timeScore + killScore + bonus;
                this.timeScoreText = formatScore(timeScore);
                this.killScoreText = formatScore(killScore);
                this.bonusText = bonus > 0 ? formatScore(10000) : null;
                this.totalText = formatScore(total);
                // checkRecord's answer decides saving; outside replay the running total is
                // recordBase plus this score, a following stage is recorded with setNextStage and
                // always saved, and the last stage calls finishGame.
                boolean save = this.canvas.checkRecord(levelIndex, total);
                if (!replayMode) {
                    int sum = GameCanvas.recordBase + total;
                    this.runningTotalText = formatScore(sum);
                    if (levelIndex + 1 < Stage.stageCount) {
                        this.canvas.setNextStage(levelIndex + 1, sum);
                        save = true;
                    } else {
                        this.canvas.finishGame(false, Stage.stageCount);
                    }
                } else {
                    this.runningTotalText = null;
                }

                if (save) {
                    GameCanvas.saveProgress();
                }

                this.sleepTicks = 0;
                Sound.reset();
                GameCanvas.setBusy(false);
                this.state = 9;
                GameCanvas.setBusy(true);
                setMusic(0, -1);
            }

            // State 8 is set in tutorial play when the current checkpoint is touched; it moves on
            // to loading the stage.
            if (this.state == 8) {
                this.startLoading();
                return;
            }
            // Runs on every state-7 tick, including the one that just moved to the tally.
            this.player.advance(11);
        } else if (this.state == 12) {
            // Waits 7000 ms through GameCanvas.delay, then builds the credits from
            // GameCanvas.titleText; scrollY starts at the available height plus 10 and falls as
            // they scroll.
            GameCanvas.delay(7000L);
            Menu menu = new Menu(28, 28, 28, 109, -1);
            menu.addTyped((byte) 2, ClipUtil.wrapText(GameCanvas.titleText, menu.getInnerWidth(), 2));
            menu.type = 2;
            menu.wrap = false;
            menu.reset();
            menu.update();
            menu.hidden = true;
            menu.scrollY = menu.getAvailableHeight() + 10;
            this.creditsMenu = menu;
            this.fastForward = false;
            this.lastScrollTick = 0;
            this.elapsedTicks = 0;
            GameCanvas.setBusy(false);
            this.state = 13;
            GameCanvas.setBusy(true);
        } else if (this.state == 13) {
            // Credits scroll 32 pixels per second of ticks at 18 ticks per second, with at most
            // 2000 ms made up at once and triple speed while fastForward is held.
            ++this.elapsedTicks;
            if (this.lastScrollTick == 0) {
                GameCanvas.delay(250L);
                this.lastScrollTick = this.elapsedTicks;
            } else {
                long scrollMillis = Math.min((this.elapsedTicks - this.lastScrollTick) * 1000L / 18L, 2000L);
                if (this.fastForward) {
                    scrollMillis *= 3L;
                }

                // Rounded to the nearest pixel: one tick is 1000 / 18 = 55 ms, giving (1760 + 500)
                // / 1000 = 2 pixels, or 5 with fast forward. A result of 0 leaves lastScrollTick
                // alone so the time adds up.
                int scrollPx = (int) ((32L * scrollMillis + 500L) / 1000L);
                if (scrollPx > 0) {
                    this.lastScrollTick = this.elapsedTicks;
                    this.creditsMenu.scrollY -= scrollPx;
                    // Once scrollY falls below minus the content height, the last line has passed
                    // and the main menu is shown.
                    if (this.creditsMenu.scrollY < -this.creditsMenu.contentHeight) {
                        GameCanvas.delay(500L);
                        GameCanvas.setBusy(false);
                        this.canvas.showMain();
                        GameCanvas.setBusy(true);
                    }
                }
            }
        } else if (this.state == 9) {
            // Score tally: the popup animation loops until select moves on.
            this.canvas.tickCanvas();
            // Each time dialog 7 has finished, it starts again at a random position 11 ticks on.
            if (!Sound.dialogs[7].isRunning()) {
                if (this.sleepTicks == 0) {
                    int popupX = GameCanvas.randomRange(16, 344);
                    int popupY = GameCanvas.randomRange(16, 553);
                    Sound.dialogs[7].setPosition(popupX, popupY);
                    Sound.dialogs[7].start();
                    this.sleepTicks = 10;
                } else {
                    --this.sleepTicks;
                }
            }

            Sound.update();
            // Select: replay returns to the menu; otherwise the next stage starts with its story,
            // tutorial or loading, and after the last stage the ending story runs.
            if (this.selectPressed) {
                this.clearKeys();
                Sound.dialogs[7].stop();
                if (replayMode) {
                    GameCanvas.setBusy(false);
                    this.canvas.showMain();
                    GameCanvas.setBusy(true);
                } else if (levelIndex + 1 < Stage.stageCount) {
                    this.clearKeys();
                    levelIndex += 1;
                    if (!this.tryStartStory(false) && !this.tryStartTutorial()) {
                        this.startLoading();
                    }
                } else {
                    this.tryStartStory(true);
                }
            }
        }
    }

    /**
     * One tick of play in state 3 or the scripted tutorial in state 4: time keeping, power-up
     * expiry, the script, arrow toggles, pause, the pull-and-pan sequence, movement and pickups,
     * then the end checks and camera.
     */
    private void updateGame() {
        this.updateObjects();
        if (this.state == 3 && (this.isPlaying || this.restartRequested)) {
            this.resultType = 0;
            this.state = 7;
            this.isPlaying = false;
        }

        // Pending time moves 18 ticks per call, halved in state 4. Example: a pickup's 360 ticks
        // take 20 calls in state 3 and 40 in state 4, shifting the clock 20 seconds.
        if (this.timeGainTicks != 0) {
            int delta = Math.min(this.timeGainTicks, 18);
            if (this.state == 4 && delta > 1) {
                delta /= 2;
            }

            this.elapsedTicks -= delta;
            this.timeGainTicks -= delta;
        }

        if (this.timeLossTicks != 0) {
            int delta = Math.min(this.timeLossTicks, 18);
            if (this.state == 4 && delta > 1) {
                delta /= 2;
            }

            this.elapsedTicks += delta;
            this.timeLossTicks -= delta;
        }

        // In state 4 a script pause holds the clock and skips the waitCount countdown; in other
        // states pause skips the whole block, so clockTicks stops and no deadline can pass.
        tick: {
            if (this.state == 4) {
                if (this.pauseCount > 0) {
                    --this.pauseCount;
                    this.timeLeft = 60 - this.elapsedTicks / 18;
                    break tick;
                }
                --this.waitCount;
            } else if (this.paused) {
                break tick;
            }

            ++this.elapsedTicks;
            ++this.clockTicks;
            // Example: a 90-second limit after 400 ticks gives 90 - 22 = 68 seconds; it bottoms
            // out at 0.
            if (this.state == 3) {
                this.timeLeft = Stage.timeLimits[levelIndex] - this.elapsedTicks / 18;
            } else {
                this.timeLeft = 60 - this.elapsedTicks / 18;
            }
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
            }

            if (this.paused) {
                // Power-up timers are pushed back while paused
                if (this.greyscaleTimer != 0) {
                    ++this.greyscaleTimer;
                }

                if (this.freezeTimer != 0) {
                    ++this.freezeTimer;
                }

                if (this.inputLockTimer != 0) {
                    ++this.inputLockTimer;
                }

                if (this.stunTimer != 0) {
                    ++this.stunTimer;
                }

                if (this.jumpTimer != 0) {
                    ++this.jumpTimer;
                }

                if (this.speedTimer != 0) {
                    ++this.speedTimer;
                }

                if (this.magneticTimer != 0) {
                    ++this.magneticTimer;
                }

                if (this.raceStartedTimer != 0) {
                    ++this.raceStartedTimer;
                }
            } else {
                // Each deadline expires on the first tick clockTicks passes it, undoing its effect
                // and returning the timer to 0.
                if (this.greyscaleTimer != 0 && this.clockTicks > this.greyscaleTimer) {
                    Kart.greyscale = false;
                    VectorSprite.selectPalette(false);
                    this.greyscaleTimer = 0;
                }

                if (this.freezeTimer != 0 && this.clockTicks > this.freezeTimer) {
                    this.player.frozen = false;
                    this.freezeTimer = 0;
                }

                if (this.inputLockTimer != 0 && this.clockTicks > this.inputLockTimer) {
                    this.inputLockTimer = 0;
                }

                if (this.stunTimer != 0 && this.clockTicks > this.stunTimer) {
                    this.player.stunned = false;
                    this.stunTimer = 0;
                }

                if (this.jumpTimer != 0 && this.clockTicks > this.jumpTimer) {
                    this.player.leaping = false;
                    this.jumpTimer = 0;
                }

                if (this.speedTimer != 0 && this.clockTicks > this.speedTimer) {
                    this.player.fast = false;
                    this.speedTimer = 0;
                }

                if (this.magneticTimer != 0 && this.clockTicks > this.magneticTimer) {
                    this.player.magnetic = false;
                    this.magneticTimer = 0;
                }

                if (this.raceStartedTimer != 0 && this.clockTicks > this.raceStartedTimer) {
                    Kart.raceStarted = false;
                    this.raceStartedTimer = 0;
                }
            }
        }

        // The script runs only when no pause or wait is pending, reading commands until an F or P
        // or the end of the string.
        if (this.state == 4) {
            String script = scripts[this.tutorialIndex];
            if (this.pauseCount <= 0 && this.waitCount <= 0 && this.scriptPos < script.length()) {
                boolean done = false;

                while (!done) {
                    char cmd = script.charAt(this.scriptPos++);
                    if (cmd != 'P' && cmd != 'F') {
                        if (cmd == 'H') {
                            this.tapCount = 0;
                            this.markerCount = 0;
                            // skip the separator
                            script.charAt(this.scriptPos++);
                        } else if (cmd == 'C') {
                            // Digits map to groups by subtracting '1': "C4-" requests group 3.
                            int key = script.charAt(this.scriptPos++) - 49;
                            this.arrowKeys[key] = true;
                            script.charAt(this.scriptPos++);
                        } else if (cmd == 'B') {
                            int key = script.charAt(this.scriptPos++) - 49;
                            this.markers[this.markerCount] = key;
                            ++this.markerCount;
                            script.charAt(this.scriptPos++);
                        } else if (cmd == 'T') {
                            this.markers[this.markerCount] = -1;
                            ++this.markerCount;
                            script.charAt(this.scriptPos++);
                        } else if (cmd == 'U' || cmd == 'D') {
                            // Both numbers are read digit by digit, and the first non-digit after
                            // each, the comma or the trailing '-', is consumed with it.
                            int tx = 0;
                            for (char c = script.charAt(this.scriptPos++); c >= '0' && c <= '9';
                                    c = script.charAt(this.scriptPos++)) {
                                tx = tx * 10 + (c - 48);
                            }

                            int ty = 0;
                            for (char c = script.charAt(this.scriptPos++); c >= '0' && c <= '9';
                                    c = script.charAt(this.scriptPos++)) {
                                ty = ty * 10 + (c - 48);
                            }

                            // Script coordinates are scaled by 1.5: "U290,187-" puts an up tap at
                            // 435, 280.
                            this.tapX[this.tapCount] = tx * 15 / 10;
                            this.tapY[this.tapCount] = ty * 15 / 10;
                            this.tapDown[this.tapCount] = cmd == 'D';
                            this.tapCount += 1;
                        }
                    } else {
                        // F and P carry one number; reading stops after the '-'.
                        int value = 0;
                        for (char c = script.charAt(this.scriptPos++); c >= '0' && c <= '9';
                                c = script.charAt(this.scriptPos++)) {
                            value = value * 10 + (c - 48);
                        }

                        if (cmd == 'P') {
                            // P is in milliseconds converted to ticks, so 1000 gives 18 and 2000
                            // gives 36; F is already in ticks.
                            this.pauseCount = value * 18 / 1000;
                        } else {
                            this.waitCount = value;
                        }

                        done = true;
                    }

                    if (this.scriptPos >= script.length()) {
                        done = true;
                    }
                }
            }
        }

        // Requests for groups without karts stay set but change nothing; an available one flips
        // arrowEnabled and is consumed.
        boolean toggled = false;

        for (int i = 0; i < this.arrowEnabled.length; ++i) {
            if (this.arrowKeys[i] && this.arrowAvailable[i]) {
                this.arrowKeys[i] = false;
                this.arrowEnabled[i] = !this.arrowEnabled[i];
                toggled = true;
            }
        }

        if (toggled) {
            setMusic(7, 1);
        }

        // Pause toggles only in play state 3 and never on level 0.
        if (this.toggleRequested && this.state == 3 && levelIndex != 0) {
            this.toggleRequested = false;
            this.paused = !this.paused;
        }

        // Pull-and-pan sequence begun by touching a type-8 object in frame 2: the player aims,
        // waits one tick for frame 7, then its target moves 6 pixels per axis per tick to the
        // object. Next the camera pans to the linked partner, the player is placed there, and
        // control returns once the partner's animation reaches subFrame 8 of frame 0.
        if (this.targetEntity != null) {
            if (this.dragEntity == null) {
                this.player.aim();
                if (this.player.sprite.frameIndex != 7) {
                    this.player.sprite.setFrame(7);
                    return;
                }

                // The goal is the object's position raised by half its bounds height.
                int goalX = this.targetEntity.getX();
                int goalY = this.targetEntity.getY() - this.targetEntity.boundsHeight / 2;
                int curX = this.player.getTarget().getX();
                int curY = this.player.getTarget().getY();
                // While paused the sequence waits here without moving.
                if (goalX == curX && goalY == curY || this.paused) {
                    if (!this.paused) {
                        this.dragEntity = (Entity) this.targetEntity.userData;
                        this.player.controllable = false;
                        this.cursorPos.set(this.camera.targetX, this.camera.targetY);
                        this.cursorFrom.copy(this.cursorPos);
                        this.dragStart = new Point(this.dragEntity.getX(),
                                this.dragEntity.getY() - this.dragEntity.boundsHeight / 2);
                        this.dragTarget = new Point(this.dragStart);
                        this.dragTarget.scale(682L);
                        setMusic(9, 1);
                    }
                    return;
                }

                // Per-axis step of 6 that stops on the goal: goal 100 and current 97 gives 103,
                // clamped to 100.
                if (goalX < curX) {
                    curX -= 6;
                    if (goalX >= curX) {
                        curX = goalX;
                    }
                } else if (goalX > curX) {
                    curX += 6;
                    if (goalX < curX) {
                        curX = goalX;
                    }
                }

                if (goalY < curY) {
                    curY -= 6;
                    if (goalY >= curY) {
                        curY = goalY;
                    }
                } else if (goalY > curY) {
                    curY += 6;
                    if (goalY < curY) {
                        curY = goalY;
                    }
                }

                this.player.moveTo(curX, curY);
                this.scrollTo(this.player.getPosition().getX(), this.player.getPosition().getY() + this.cameraOffsetY);
                return;
            }

            // Second half: the cursor pans toward the partner at 36; no other part of play runs
            // until the player regains control.
            this.cursorGoal.set(this.camera.clampX(this.dragTarget.getX()),
                    this.camera.clampY(this.dragTarget.getY()));
            if (this.cursorPos.equals(this.cursorGoal)) {
                this.player.moveTo(this.dragStart.getX(), this.dragStart.getY());
                // While the partner's sprite is pending it is put on frame 0 first; control comes
                // back when its subFrame reaches 8.
                if (this.dragEntity.sprite.pending) {
                    if (this.dragEntity.sprite.frameIndex != 0) {
                        this.dragEntity.sprite.setFrame(0);
                        return;
                    }

                    if (this.dragEntity.sprite.subFrame == 8) {
                        this.player.controllable = true;
                        this.targetEntity = null;
                        this.dragEntity = null;
                        return;
                    }
                }
            } else if (!this.paused) {
                this.moveTowards(this.cursorPos, this.cursorFrom, this.cursorGoal, 36);
                this.scrollTo(this.cursorPos.getX(), this.cursorPos.getY());
            }
            return;
        }

        // Unpaused play: the player is updated (except during a script pause), moved, then tested
        // against each visible object along with its base from before the move.
        if (!this.paused) {
            if (this.pauseCount == 0) {
                this.player.update(this.clockTicks, this.sprites, this.arrowEnabled);
            }

            int baseX = this.player.getBase().getX();
            int baseY = this.player.getBase().getY();
            this.player.move();

            for (int i = 0; i < this.objects.length; ++i) {
                if (this.objects[i].visible && this.objects[i].collidesWith(this.player, baseX, baseY)) {
                    // The switch uses the object's sprite index; cases 1, 8, 9, 10 and 11 leave
                    // the object visible, the rest hide it.
                    switch (this.objects[i].sprite.index) {
                        case 1:
                            // Only the current checkpoint counts; in tutorial play it ends the
                            // tutorial, otherwise the last path element completes the level.
                            if (this.objects[i] == this.path[this.currentPathIndex]) {
                                if (this.state == 4) {
                                    this.state = 8;
                                    break;
                                }
                                if (this.currentPathIndex == this.path.length - 1) {
                                    this.levelComplete = true;
                                }
                            }
                            break;
                        case 8:
                            if (this.objects[i].sprite.frameIndex == 2) {
                                this.targetEntity = this.objects[i];
                            }
                            break;
                        case 9:
                            this.player.attach(this.objects[i]);
                            break;
                        case 10:
                            // Greyscale starts only when it is not already running, so a second
                            // touch does not extend it; the other timed pickups reset their
                            // deadline on each touch.
                            if (this.greyscaleTimer == 0) {
                                Kart.greyscale = true;
                                VectorSprite.selectPalette(true);
                                // Deadlines convert clockTicks to milliseconds, add the duration
                                // and convert back. Example: clockTicks 90 is 5000 ms; 5000 + 8000
                                // = 13000 ms is tick 234, 144 ticks or 8 seconds later.
                                this.greyscaleTimer = (this.clockTicks * 1000 / 18 + 8000) * 18 / 1000;
                                setMusic(8, 1);
                            }
                            break;
                        case 11:
                            // The touched checkpoint goes to frame 0 and the current index skips
                            // Points to the next Entity, which lights up if it is type 11.
                            if (this.objects[i] == this.path[this.currentPathIndex]) {
                                this.objects[i].sprite.setFrame(0);
                                this.currentPathIndex += 1;

                                while (this.path[this.currentPathIndex] instanceof Point) {
                                    this.currentPathIndex += 1;
                                }

                                Entity nextCheckpoint;
                                if ((nextCheckpoint = (Entity) this.path[this.currentPathIndex]).getType() == 11) {
                                    nextCheckpoint.sprite.setFrame(1);
                                }
                            }
                            break;
                        case 12:
                            this.objects[i].visible = false;
                            this.player.frozen = true;
                            this.freezeTimer = (this.clockTicks * 1000 / 18 + 8000) * 18 / 1000;
                            break;
                        case 13:
                            Kart.raceStarted = true;
                            this.objects[i].visible = false;
                            this.raceStartedTimer = (this.clockTicks * 1000 / 18 + 10000) * 18 / 1000;
                            break;
                        case 14:
                            this.objects[i].visible = false;
                            this.player.magnetic = true;
                            this.magneticTimer = (this.clockTicks * 1000 / 18 + 10000) * 18 / 1000;
                            break;
                        case 15:
                            this.objects[i].visible = false;
                            // 360 ticks is 20 seconds, given back gradually by the time gain step
                            // above.
                            this.timeGainTicks = 360;
                            break;
                        case 16:
                            this.objects[i].visible = false;
                            this.player.leaping = true;
                            this.jumpTimer = (this.clockTicks * 1000 / 18 + 10000) * 18 / 1000;
                            break;
                        case 17:
                            this.objects[i].visible = false;
                            this.inputLockTimer = (this.clockTicks * 1000 / 18 + 10000) * 18 / 1000;
                            break;
                        case 18:
                            this.objects[i].visible = false;
                            this.player.stunned = true;
                            this.stunTimer = (this.clockTicks * 1000 / 18 + 5000) * 18 / 1000;
                            break;
                        case 19:
                            this.objects[i].visible = false;
                            // This works like the time gain but adds elapsedTicks, so it eats
                            // into timeLeft by up to 18 ticks (one second) per tick.
                            this.timeLossTicks = 360;
                            break;
                        case 20: {
                            // The popup starts at the object, raised by half the kill icon's box
                            // height.
                            Dialog popup;
                            (popup = Sound.dialogs[0]).setPosition(this.objects[i].getPaintX(),
                                    this.objects[i].getPaintY() - this.killIcon.boxHeight(0, 0) / 2);
                            popup.start();
                            this.objects[i].visible = false;
                            ++this.killCount;
                            setMusic(6, 1);
                            break;
                        }
                        case 21:
                            this.objects[i].visible = false;
                            this.player.fast = true;
                            this.speedTimer = (this.clockTicks * 1000 / 18 + 10000) * 18 / 1000;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Play fails when the player's front reaches the bottom of the playfield or
            // elapsedTicks passes the stage limit in ticks.
            if (this.player.getFront().getY() >= this.camera.getPixelHeight()
                    || this.elapsedTicks > Stage.timeLimits[levelIndex] * 18) {
                this.paused = false;
                this.resultType = 1;
                this.state = 7;
                setMusic(3, 1);
            }
        }

        // Success needs both the last checkpoint and player.isFinished(), and is checked even
        // while paused.
        if (this.levelComplete && this.player.isFinished()) {
            this.resultType = 0;
            this.state = 7;
            setMusic(10, 1);
        }

        // The camera follows the player after all movement.
        this.scrollTo(this.player.getPosition().getX(), this.player.getPosition().getY() + this.cameraOffsetY);
        // In tutorial play the tap icon animates, and select leaves the tutorial to load the
        // stage.
        if (this.state == 4) {
            this.smallIcon.commit();
            if (this.selectPressed) {
                this.clearKeys();
                this.tapCount = 0;
                this.markerCount = 0;
                GameCanvas.setBusy(false);
                this.progress = 0;
                this.state = 11;
                GameCanvas.setBusy(true);
            }
        }
    }

    /**
     * Animates each visible object and puts sprites with index 8 that are not pending back on
     * frame 1, advances karts and updates Sound; karts hold still during a script pause, while
     * paused, and in states 2 and 7.
     */
    private void updateObjects() {
        for (int i = 0; i < this.objects.length; ++i) {
            if (this.objects[i].visible) {
                Sprite sprite;
                (sprite = this.objects[i].sprite).commit();
                if (!sprite.pending && sprite.index == 8) {
                    sprite.setFrame(1);
                }
            }
        }

        if (this.pauseCount == 0 && !this.paused && this.state != 2 && this.state != 7) {
            Kart.updateAll(this.arrowEnabled);
        }

        Sound.update();
    }

    /**
     * Moves from toward end along the direction from start to end by step pixels per call, in
     * 1024ths, snapping to end once the whole leg is shorter than one step.
     */
    private void moveTowards(Point from, Point start, Point end, int step) {
        this.cursorDelta.setDifference(end, start);
        long dist;
        if ((dist = this.cursorDelta.length()) < step << 10) {
            from.copy(end);
        } else {
            // The direction is a unit vector scaled to 1024, times step: a leg of 30 by 40 pixels
            // with step 15 moves about 9 and 12 pixels.
            from.translate(
                    (int) (((long) this.cursorDelta.x << 10) / dist) * step,
                    (int) (((long) this.cursorDelta.y << 10) / dist) * step);
            // Each axis is clamped so a step cannot pass the goal.
            if (this.cursorDelta.x > 0 && from.x > end.x || this.cursorDelta.x < 0 && from.x < end.x) {
                from.x = end.x;
            }

            if (this.cursorDelta.y > 0 && from.y > end.y || this.cursorDelta.y < 0 && from.y < end.y) {
                from.y = end.y;
            }

        }
    }

    /**
     * Brings the camera target to the clamped goal within this one call, in steps of at most 36
     * pixels per axis, updating the camera and background at each step. Example: from 0 to 100 the
     * steps are 36, 72, then 100.
     */
    private void scrollTo(int goalX, int goalY) {
        goalX = this.camera.clampX(goalX);
        goalY = this.camera.clampY(goalY);

        while (this.camera.targetX != goalX || this.camera.targetY != goalY) {
            int dx = goalX - this.camera.targetX; // Pixel dist to goalX
            int dy = goalY - this.camera.targetY; // Pixel dist to goalY
            int nextX;

            if (Math.abs(dx) >= 36) {
                nextX = dx > 0 ? this.camera.targetX + 36 : this.camera.targetX - 36;
            } else {
                nextX = goalX;
            }

            int nextY;
            if (Math.abs(dy) >= 36) {
                nextY = dy > 0 ? this.camera.targetY + 36 : this.camera.targetY - 36;
            } else {
                nextY = goalY;
            }

            this.camera.setTarget(nextX, nextY);
            this.camera.updateCamera(false);
            this.updateCamera();
        }

    }

    /**
     * Turns keys into flags for the current state; code is the mapped key and rawCode the device
     * key. Code 16 drives selectPressed or pendingNext, 1024 back or pausePressed, and 1 and 2 the
     * story scroll.
     */
    private void onKey(int code, int rawCode, boolean pressed) {
        if (GameCanvas.inputBlocked) {
            return;
        }
        if (this.state == 11 || this.state == 10) {
            return; // Loading screen, ignore input
        }

        // Credits: holding any of these keys speeds up scrolling, releasing it slows it again.
        if (this.state == 13) {
            if (code == 16 || code == 1 || code == 2) {
                this.fastForward = pressed;
            }
            return;
        }

        if (this.state == 9) {
            if (code == 16 && pressed) {
                this.selectPressed = true;
            }
            return;
        }

        if (this.state == 5 || this.state == 6) {
            if (code == 16 && pressed) {
                this.pendingNext = true;
            } else if (code == 1024 && pressed) {
                this.pendingBack = true;
            } else if (code == 1) {
                this.storyMenu.pendingForward = pressed;
            } else if (code == 2) {
                this.storyMenu.pendingBack = pressed;
            }
            return;
        }

        // Ready screen: back (1024) sets pausePressed, any other press starts play.
        if (this.state == 15) {
            if (code == 1024 && pressed) {
                this.pausePressed = true;
            } else if (pressed) {
                this.selectPressed = true;
            }
            return;
        }

        if (this.state == 7 && this.resultType == 1) {
            if (code == 16 && pressed) {
                this.selectPressed = true;
            } else if (code == 1024 && pressed) {
                this.pausePressed = true;
            }
            return;
        }

        if (this.state == 7 && this.resultType == 0) {
            if (code == 16 && pressed) {
                this.selectPressed = true;
            }
            return;
        }

        if (this.state == 4 || this.state == 2) {
            if (code == 16 && pressed) {
                this.selectPressed = true;
            }
            return;
        }

        if (this.state == 1) {
            if (code == 16 && pressed) {
                this.selectPressed = true;
            }
            return;
        }

        if (this.state != 3) {
            return;
        }

        // In play, raw key 2 also toggles pause, apart from the arrow keys below.
        if (rawCode == 2 && pressed) {
            this.toggleRequested = true;
        }

        // Action keys are ignored while the input lock runs. Only presses of the five raw codes
        // 512 to 8192 map to arrows 0 to 4.
        if (this.inputLockTimer != 0 || !pressed || rawCode < 512 || rawCode > 8192) {
            return;
        }

        int actionIdx;
        switch (rawCode) {
            case 512:
                actionIdx = 0;
                break;
            case 1024:
                actionIdx = 1;
                break;
            case 2048:
                actionIdx = 2;
                break;
            case 4096:
                actionIdx = 3;
                break;
            case 8192:
                actionIdx = 4;
                break;
            default:
                return;
        }

        this.arrowKeys[actionIdx] = true;
    }

    /**
     * Both key callbacks pass the mapped code and the raw code to onKey.
     */
    public final void keyPressed(int rawCode, int gameAction) {
        this.onKey(LevelScreen.mapKey(rawCode, gameAction), rawCode, true);
    }

    public final void keyReleased(int rawCode, int gameAction) {
        this.onKey(LevelScreen.mapKey(rawCode, gameAction), rawCode, false);
    }

    public final void clearKeys() {
        this.toggleRequested = false;
        this.selectPressed = false;
        this.pausePressed = false;
        this.fastForward = false;
        if (this.storyMenu != null) {
            this.storyMenu.pendingBack = false;
            this.storyMenu.pendingForward = false;
        }
    }

    /**
     * Maps device key codes to the codes onKey tests; unknown codes fall back to gameAction, and
     * anything else gives 0, which no branch handles. Raw 2 and 8192 both become 16.
     */
    private static int mapKey(int rawCode, int gameAction) {
        switch (rawCode) {
            case 2:
                rawCode = 16;
                break;
            case 4:
                rawCode = 1024;
                break;
            case 256:
                rawCode = 32;
                break;
            case 512:
                rawCode = 64;
                break;
            case 1024:
                rawCode = 1;
                break;
            case 2048:
                rawCode = 128;
                break;
            case 4096:
                rawCode = 4;
                break;
            case 8192:
                rawCode = 16;
                break;
            case 16384:
                rawCode = 8;
                break;
            case 32768:
                rawCode = 256;
                break;
            case 65536:
                rawCode = 2;
                break;
            case 131072:
                rawCode = 512;
                break;
            default:
                switch (gameAction) {
                    case 8:
                        rawCode = 16;
                        break;
                    case 16:
                        rawCode = 1;
                        break;
                    case 32:
                        rawCode = 2;
                        break;
                    case 64:
                        rawCode = 4;
                        break;
                    case 128:
                        rawCode = 8;
                        break;
                    default:
                        rawCode = 0;
                }
        }

        return rawCode;
    }

    /**
     * Pointer press: the story screen takes it as a menu press; ready, preview and tutorial
     * screens treat a tap above the bottom 39 pixels as select; in play, taps on the button row
     * toggle a group and other taps pick a kart.
     */
    public final void onPointer(int pointerX, int pointerY, int screenW, int screenH) {
        if (this.state == 5) {
            this.storyMenu.handlePointerPressed(pointerX, pointerY);
        } else if (this.state == 15) {
            if (pointerY < screenH - 39) {
                this.selectPressed = true;
            }
        } else if (this.state != 4 && this.state != 2 && this.state != 1) {
            if (!GameCanvas.inputBlocked && this.state == 3 && this.inputLockTimer == 0) {
                // The button row sits above the bottom 42 pixels, as tall as the HUD panel frame.
                int panelHeight = this.canvas.hudPanel.boxHeight(0, 0);
                int buttonX = 0;
                if (pointerY >= screenH - 42 - panelHeight && pointerY < screenH - 42) {
                    // Five buttons 72 wide spread across the width: at 480 wide the gap is 30, so
                    // buttons start at 0, 102, 204, 306 and 408. Taps in a gap hit nothing.
                    for (int action_id = 0; action_id < 5; ++action_id) {
                        if (pointerX >= buttonX && pointerX < buttonX + 72) {
                            this.arrowKeys[action_id] = true;
                            return;
                        }

                        buttonX += 72 + (screenW - 360) / 4;
                    }

                } else {
                    // World taps become playfield coordinates; a kart with sampleTrack 0 wins at
                    // once, otherwise the smallest positive value, and its getFrameIndex() is
                    // requested as the group.
                    pointerX += this.camera.cameraX;
                    pointerY += this.camera.cameraY;
                    Kart nearest = null;
                    long bestDist = Long.MAX_VALUE;

                    for (int i = 0; i < this.sprites.length; ++i) {
                        long dist;
                        if ((dist = this.sprites[i].sampleTrack(pointerX, pointerY)) == 0L) {
                            nearest = this.sprites[i];
                            break;
                        }

                        if (dist > 0L && dist < bestDist) {
                            nearest = this.sprites[i];
                            bestDist = dist;
                        }
                    }

                    if (nearest != null) {
                        this.arrowKeys[nearest.getFrameIndex()] = true;
                    }

                }
            }
        } else if (pointerY < screenH - 39) {
            this.selectPressed = true;
        }
    }

    /**
     * Pointer release, passed to the story menu only.
     */
    public final void hideOverlay() {
        if (this.state == 5) {
            this.storyMenu.handlePointerReleased();
        }
    }

    /**
     * Pointer drag, passed to the story menu only.
     */
    public final void pointerMoved(int pointerX, int pointerY) {
        if (this.state == 5) {
            this.storyMenu.handlePointerDragged(pointerX, pointerY);
        }
    }

    /**
     * Draws the screen for the current state, then the corner images chosen for it. Screens
     * without the world get the canvas frame and overlay, plus the menu arrows on story screens.
     */
    public final void paint(Graphics graphics, int screenW, int screenH) {
        Image leftCornerImg = null;
        Image rightCornerImg = null;
        boolean worldDrawn = false;
        if (this.state == 3 || this.state == 1) {
            this.paintWorld(graphics, screenW, screenH);
            worldDrawn = true;
            if (this.state == 1) {
                leftCornerImg = GameCanvas.images[4];
            } else if (levelIndex != 0) {
                leftCornerImg = GameCanvas.images[this.paused ? 8 : 9];
            }

            rightCornerImg = GameCanvas.images[6];
        } else if (this.state != 2 && this.state != 4 && this.state != 8) {
            if (this.state == 15) {
                this.paintWorld(graphics, screenW, screenH);
                worldDrawn = true;
                leftCornerImg = GameCanvas.images[8];
                if (!this.introShown) {
                    rightCornerImg = GameCanvas.images[10];
                }
            } else if (this.state == 7 && this.resultType == 0) {
                this.paintWorld(graphics, screenW, screenH);
                worldDrawn = true;
                leftCornerImg = GameCanvas.images[3];
            } else if (this.state == 7 && this.resultType == 1) {
                this.paintWorld(graphics, screenW, screenH);
                worldDrawn = true;
                leftCornerImg = GameCanvas.images[3];
                rightCornerImg = GameCanvas.images[4];
            } else if (this.state == 9) {
                this.canvas.paintBackground(graphics);
                Sound.paint(graphics, 0, 0, false);
                boolean landscape = screenW > screenH;
                // Tally layout: spare is the height above 535 pixels, split in ninths as the gap
                // between rows. Example: 640 high gives 105 spare, gap 11, and a portrait title at
                // 35.
                int spare = screenH - 480 - 55;
                int gap;
                int top;
                if (!landscape) {
                    gap = spare / 9;
                    int titleY = gap + 24;
                    ClipUtil.drawText(0, GameCanvas.texts[48], screenW / 2, titleY, 17);
                    top = titleY + (ClipUtil.fontHeight(0) + 1);
                } else {
                    spare += ClipUtil.fontHeight(0) + 1;
                    gap = spare / 9;
                    top = gap + 24;
                }

                // The box is framed by four corner images and white 3-pixel edges; its height
                // grows by six gaps.
                int dialog_h = 247 + gap * 6;
                int dialog_w = screenW - 60;
                int corner_w = GameCanvas.images[21].getWidth();
                int corner_h = GameCanvas.images[21].getHeight();
                dialog_w += 30;
                graphics.setColor(16777215);
                graphics.fillRect(corner_w + 30, top, dialog_w - 30 - (corner_w << 1), 3);
                graphics.fillRect(corner_w + 30, top + dialog_h - 3, dialog_w - 30 - (corner_w << 1), 3);
                graphics.fillRect(30, top + corner_h, 3, dialog_h - 2 * corner_h);
                graphics.fillRect(dialog_w - 3, top + corner_h, 3, dialog_h - 2 * corner_h);
                int corner_x = dialog_w - corner_w;
                graphics.drawImage(GameCanvas.images[21], 30, top, 20);
                graphics.drawImage(GameCanvas.images[22], corner_x, top, 20);
                graphics.drawImage(GameCanvas.images[24], 30, top + dialog_h - corner_h, 20);
                graphics.drawImage(GameCanvas.images[23], corner_x, top + dialog_h - corner_h, 20);
                int rowY = top + (gap + 5);
                int iconX = 67;
                int iconStep = this.killIcon.boxWidth(1, 0);
                this.killIcon.setFrame(1);

                // Collected kills use frame 1 and missing ones frame 2, each icon placed boxWidth
                // - 21 pixels after the previous.
                for (int n = 0; n < this.killCount; ++n) {
                    this.killIcon.paint(graphics, iconX, rowY + 7 - this.killIcon.currentBoxY());
                    iconX += iconStep - 21;
                }

                this.killIcon.setFrame(2);

                for (int n = this.killCount; n < this.totalKills; ++n) {
                    this.killIcon.paint(graphics, iconX, rowY + 7 - this.killIcon.currentBoxY());
                    iconX += iconStep - 21;
                }

                ClipUtil.drawText(1, this.killScoreText, screenW - 54, rowY + 22, 24);
                // Rows follow for time, the bonus when every kill was collected, and the total,
                // each 60 pixels plus gaps apart.
                rowY += gap + 60;
                this.bigIcon.paint(graphics, 67, rowY + 7 - this.bigIcon.currentBoxY());
                ClipUtil.drawText(1, this.timeScoreText, screenW - 54, rowY + 22, 24);
                rowY += 60 + (gap << 1);
                if (this.bonusText != null) {
                    ClipUtil.drawText(0, GameCanvas.texts[49], 54, rowY + 22, 20);
                    ClipUtil.drawText(1, this.bonusText, screenW - 54, rowY + 22, 24);
                }

                rowY += 60 + (gap << 1);
                ClipUtil.drawText(0, GameCanvas.texts[35], 54, rowY + 22, 20);
                ClipUtil.drawText(0, this.totalText, screenW - 54, rowY + 22, 24);
                rowY += gap + 60 + 15;
                // What is left of spare after nine gaps goes before the running total: 105 - 99 =
                // 6.
                if (spare > 0) {
                    rowY += spare - gap * 9;
                }

                if (this.runningTotalText != null) {
                    ClipUtil.drawText(0, GameCanvas.texts[37], screenW / 2, rowY, 17);
                    rowY += ClipUtil.fontHeight(0) + 4 + gap;
                    ClipUtil.drawText(4, this.runningTotalText, screenW / 2, rowY, 17);
                }

                leftCornerImg = GameCanvas.images[7];
            } else if (this.state != 5 && this.state != 6) {
                if (this.state != 11 && this.state != 10 && this.state != 16) {
                    if (this.state == 12) {
                        this.canvas.paintBackground(graphics);
                        String msg = GameCanvas.texts[40];
                        // The ending text is tried in font 32; if its lines would be taller than
                        // screenH - 154, it is wrapped again 36 pixels narrower in font 2 on a
                        // panel.
                        int avail_h = screenH - 154;
                        int text_w = screenW - 48;
                        int font = 32;
                        String[] text_lines = ClipUtil.wrapText(msg, text_w, 32);
                        int line_h = ClipUtil.lineHeight(32);
                        if (text_lines.length * line_h > avail_h) {
                            text_w -= 36;
                            font = 2;
                            text_lines = ClipUtil.wrapText(msg, text_w, 2);
                            line_h = ClipUtil.lineHeight(2);
                        }

                        int cx = screenW / 2;
                        int fy = (24 + (screenH - 130) - text_lines.length * line_h) / 2;
                        if (font == 2) {
                            paintPanel(graphics, 42, fy, text_w, text_lines.length * line_h, -1);
                        }

                        for (int y = 0; y < text_lines.length; ++y) {
                            ClipUtil.drawText(font, text_lines[y], cx, fy, 17);
                            fy += line_h;
                        }
                    } else if (this.state == 13) {
                        this.canvas.paintBackground(graphics);
                        paintPanel(graphics, this.creditsMenu.x, this.creditsMenu.y, this.creditsMenu.getInnerWidth(),
                                this.creditsMenu.getAvailableHeight(), -1);
                        this.creditsMenu.paint(graphics);
                    }
                } else {
                    this.canvas.paintBackground(graphics);
                    // Loading bar half the screen wide and centred; the white fill is progress
                    // percent of the inner width. Example: 360 wide gives left 90, right 269, and
                    // 50 percent fills 88 pixels.
                    int bar_y = (screenH - 87 + 16) / 2;
                    ClipUtil.drawText(0, GameCanvas.texts[33], screenW / 2, bar_y, 33);
                    int bar_w = screenW / 2;
                    int bar_left = (screenW - bar_w) / 2;
                    int bar_right = bar_left + bar_w - 1;
                    int bar_bottom = bar_y + 7 - 1;
                    int fill = this.progress * (bar_right - bar_left - 2) / 100;
                    if (fill > 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(bar_left + 1, bar_y + 1, fill, 4);
                    }

                    graphics.setColor(6789545);
                    graphics.drawLine(bar_left, bar_y, bar_right, bar_y);
                    graphics.drawLine(bar_left, bar_bottom, bar_right, bar_bottom);
                    graphics.setColor(0);
                    graphics.drawLine(bar_left + 1, bar_y, bar_right - 1, bar_y);
                    graphics.drawLine(bar_left + 1, bar_bottom, bar_right - 1, bar_bottom);
                    graphics.drawLine(bar_left + 1, bar_bottom - 1, bar_right - 1, bar_bottom - 1);
                    graphics.drawLine(bar_left, bar_y + 1, bar_left, bar_bottom - 1);
                    graphics.drawLine(bar_right, bar_y + 1, bar_right, bar_bottom - 1);
                    if (this.progress > 0 && this.progress < 100) {
                        graphics.drawLine(bar_left + 1 + fill, bar_y + 1, bar_left + 1 + fill, bar_bottom - 2);
                    }
                }

            } else {
                this.canvas.paintBackground(graphics);
                // Character 1 stands at the left, 0 and 2 at the right, above a 123-pixel bottom
                // area; in portrait the panel's pointer is drawn at the character's x.
                int step = stageSteps[this.storyIndex][this.storyStep];
                int arrowX;
                if (step != 0 && step != 2) {
                    Sprite character = this.characterSprites[step];
                    int spriteX = 10 - character.currentBoxX();
                    int spriteY = screenH - 123 - character.currentBoxHeight() - character.currentBoxY();
                    arrowX = spriteX;
                    character.paint(graphics, spriteX, spriteY);
                } else {
                    Sprite character = this.characterSprites[step];
                    int spriteX = screenW - 15 - character.currentBoxWidth() - character.currentBoxX();
                    int spriteY = screenH - 123 - character.currentBoxHeight() - character.currentBoxY();
                    arrowX = spriteX;
                    character.paint(graphics, spriteX, spriteY);
                }

                if (screenW <= screenH) {
                    paintPanel(graphics, this.storyMenu.x, this.storyMenu.y, this.storyMenu.getInnerWidth(),
                            this.storyMenu.getAvailableHeight(), arrowX);
                } else {
                    paintPanel(graphics, this.storyMenu.x, this.storyMenu.y, this.storyMenu.getInnerWidth(),
                            this.storyMenu.getAvailableHeight(), -1);
                }

                this.storyMenu.paint(graphics);
                leftCornerImg = GameCanvas.images[7];
                rightCornerImg = GameCanvas.images[4];
            }
        } else {
            this.paintWorld(graphics, screenW, screenH);
            worldDrawn = true;
            rightCornerImg = GameCanvas.images[6];
            leftCornerImg = GameCanvas.images[4];
        }

        if (!worldDrawn) {
            GameCanvas.drawFrame(graphics);
            this.canvas.paintOverlay(graphics);
            if (this.state == 5 || this.state == 6) {
                this.storyMenu.paintArrows(graphics);
            }
        }

        // Anchor 20 is TOP|LEFT; the images are centred vertically in the bottom 39 pixels.
        if (leftCornerImg != null) {
            graphics.drawImage(leftCornerImg, 3, screenH - (39 + leftCornerImg.getHeight()) / 2, 20);
        }

        if (rightCornerImg != null) {
            graphics.drawImage(rightCornerImg, screenW - 3 - rightCornerImg.getWidth(),
                    screenH - (39 + rightCornerImg.getHeight()) / 2, 20);
        }

    }

    /**
     * Groups digits in threes with dots: 1234567 gives "1.234.567", 0 gives "0". A negative value
     * skips the loop and gives an empty string.
     */
    private static final String formatScore(int value) {
        if (value == 0) {
            return "0";
        }
        StringBuffer buf = new StringBuffer();
        int groupDigits = 0;

        for (; value > 0; value /= 10) {
            int digit = value % 10;
            if (groupDigits == 3) {
                buf.insert(0, '.');
                groupDigits = 1;
            } else {
                ++groupDigits;
            }

            buf.insert(0, digit);
        }

        return buf.toString();
    }

    /**
     * Draws a framed white panel 12 pixels larger than the given content on each side, from corner
     * images 12, 13, 15 and 14, the tiled edge image 17 and the side image 16. If arrowX is not
     * -1, image 18 is drawn under the bottom edge near arrowX, clamped to stay within the panel.
     */
    public static void paintPanel(Graphics g, int menu_x, int menu_y, int menu_width, int menu_height, int arrowX) {
        g.setColor(16777215);
        int left_x = menu_x;
        menu_y -= 12;
        menu_height += 24;
        menu_x -= 12;
        menu_width += 24;
        Image img_top_left = GameCanvas.images[12];
        Image img_top = GameCanvas.images[17];
        Image img_top_right = GameCanvas.images[13];
        Image img_right_left = GameCanvas.images[16];
        int right_x = menu_x + menu_width - 12;
        int side_x = menu_x + menu_width - 3;
        int img_top_width = img_top.getWidth();
        int img_right_height = img_right_left.getHeight();
        g.drawImage(img_top_left, menu_x, menu_y, 20);
        GameCanvas.saveClip(g);
        int inner_x = menu_x + 3 + 9;
        int inner_w = right_x - inner_x;
        // The top edge tiles are clipped to the space between the corners.
        g.setClip(inner_x, 0, inner_w, g.getClipHeight());
        g.fillRect(inner_x, menu_y + img_top.getHeight(), inner_w, img_top_left.getHeight() - img_top.getHeight());

        for (int x = menu_x + img_top_left.getWidth(); x < right_x; x += img_top_width) {
            g.drawImage(img_top, x, menu_y, 20);
        }

        GameCanvas.restoreClip(g);
        g.drawImage(img_top_right, right_x, menu_y, 20);
        int body_top = menu_y + img_top_left.getHeight();
        GameCanvas.saveClip(g);
        // Body: white fill and side images tiled down both edges, clipped to the body height.
        g.setClip(menu_x, body_top, menu_width, menu_height - 24);
        g.fillRect(menu_x, body_top, menu_width, menu_height - 24);
        int body_bottom = body_top + menu_height - 24;

        for (int y = body_top; y < body_bottom; y += img_right_height) {
            g.drawImage(img_right_left, menu_x, y, 20);
            g.drawImage(img_right_left, side_x, y, 20);
        }

        GameCanvas.restoreClip(g);
        Image img_bottom_left = GameCanvas.images[15];
        Image img_bottom_right = GameCanvas.images[14];
        GameCanvas.saveClip(g);
        g.drawImage(img_bottom_left, menu_x, body_bottom, 20);
        // The bottom edge reuses the top edge tile, 9 pixels below the body.
        int bottom_edge = body_bottom + 9;
        g.setClip(inner_x, 0, inner_w, g.getClipHeight());
        g.fillRect(inner_x, body_bottom, inner_w, bottom_edge - body_bottom);

        for (int x = menu_x; x < right_x; x += img_top_width) {
            g.drawImage(img_top, x, bottom_edge, 20);
        }

        GameCanvas.restoreClip(g);
        g.drawImage(img_bottom_right, right_x, body_bottom, 20);
        if (arrowX != -1) {
            int max_x = menu_x + menu_width - 24;
            Image img_arrow = GameCanvas.images[18];
            int arrow_left;
            if ((arrow_left = arrowX - img_arrow.getWidth() / 2) < left_x) {
                arrow_left = left_x;
            } else if (arrow_left + img_arrow.getWidth() / 2 > max_x) {
                arrow_left = max_x - img_arrow.getWidth() / 2;
            }

            g.drawImage(img_arrow, arrow_left, bottom_edge, 20);
        }

    }

    /**
     * Draws the background, then karts, visible objects, the player and Sound overlays offset by
     * the camera, then result or ready text, the HUD, tutorial overlays, the five group buttons,
     * the clock, the checkpoint pointer and the blinking image.
     */
    private void paintWorld(Graphics graphics, int screenW, int screenH) {
        this.viewport.paint(graphics);
        int pos_x = -this.camera.cameraX;
        int pos_y = -this.camera.cameraY;
        int clip_x1 = -pos_x;
        int clip_y1 = -pos_y;
        int clip_x2 = clip_x1 + screenW;
        // Karts are culled to the screen minus the 124-pixel HUD area.
        int clip_y2 = clip_y1 + screenH - 124;

        int i;
        for (i = 0; i < this.sprites.length; ++i) {
            this.sprites[i].draw(graphics, pos_x, pos_y, this.arrowEnabled, clip_x1, clip_y1, clip_x2, clip_y2);
        }

        for (i = 0; i < this.objects.length; ++i) {
            if (this.objects[i].visible) {
                this.objects[i].paint(graphics, pos_x, pos_y);
            }
        }

        this.player.paint(graphics, pos_x, pos_y);
        Sound.paint(graphics, pos_x, pos_y, false);
        if (this.state == 7) {
            if (this.resultType == 0) {
                String[] lines = ClipUtil.wrapText(GameCanvas.texts[36], screenW - 24 - 24, 0);
                int textY = 75;

                for (int n = 0; n < lines.length; ++n) {
                    ClipUtil.drawText(0, lines[n], screenW / 2, textY, 17);
                    textY += ClipUtil.fontHeight(0);
                }
            } else {
                String[] firstLines = ClipUtil.wrapText(GameCanvas.texts[41], screenW - 24 - 24, 0);
                String[] secondLines = ClipUtil.wrapText(GameCanvas.texts[42], screenW - 24 - 24, 0);
                int textY = (screenH + 16 - 87 - (firstLines.length + secondLines.length) * ClipUtil.fontHeight(0)) / 2;

                for (int n = 0; n < firstLines.length; ++n) {
                    ClipUtil.drawText(0, firstLines[n], screenW / 2, textY, 17);
                    textY += ClipUtil.fontHeight(0);
                }

                for (int n = 0; n < secondLines.length; ++n) {
                    ClipUtil.drawText(0, secondLines[n], screenW / 2, textY, 17);
                    textY += ClipUtil.fontHeight(0);
                }
            }
        } else if (this.state == 15) {
            if (this.blinkTicks < 8) {
                ++this.blinkTicks;
            } else {
                this.blinkTicks = 0;
            }

            if (this.blinkTicks >= 4) {
                String[] lines = ClipUtil.wrapText(GameCanvas.texts[50], screenW - 24 - 24, 0);
                int textY = screenH / 2;

                for (int n = 0; n < lines.length; ++n) {
                    ClipUtil.drawText(0, lines[n], screenW / 2, textY, 17);
                    textY += ClipUtil.fontHeight(0);
                }
            }
        }

        GameCanvas.drawFrame(graphics);
        this.canvas.paintHud(graphics);
        if (this.state == 4) {
            for (i = this.tapCount - 1; i >= 0; --i) {
                this.smallIcon.frameIndex = this.tapDown[i] ? 1 : 0;
                this.smallIcon.paint(graphics, this.tapX[i] + pos_x, this.tapY[i] + pos_y);
            }
        }

        int button_x = 0;
        int button_y = screenH - 42;

        for (i = 0; i < 5; ++i) {
            // Each group has three HUD frames from i * 3: +0 enabled, +1 disabled, +2 when the
            // level has no such karts or input is locked.
            int frame = i * 3;
            if (this.arrowAvailable[i] && this.inputLockTimer == 0) {
                if (!this.arrowEnabled[i]) {
                    ++frame;
                }
            } else {
                frame += 2;
            }

            this.canvas.hudPanel.setFrameSub(frame, 0);
            this.canvas.hudPanel.paint(graphics, button_x, button_y);
            button_x += 72 + (screenW - 360) / 4;
        }

        // Example: 125 seconds gives "2:05".
        int minutes = this.timeLeft / 60;
        int seconds = this.timeLeft % 60;
        this.timeBuffer.setLength(0);
        this.timeBuffer.append(minutes).append(':');
        if (seconds < 10) {
            this.timeBuffer.append('0');
        }

        this.timeBuffer.append(seconds);
        ClipUtil.drawText(0, this.timeBuffer.toString(), screenW / 2, screenH - 3, 33);

        // When the current checkpoint is off screen the pointer is pinned to the edge and its
        // frame encodes the side: 2 left, 3 right, 0 above, 1 below, 5 above-left, 4 above-right,
        // 6 below-left, 7 below-right. On screen the direction stays -1 and nothing is drawn.
        if (!GameCanvas.inputBlocked && this.state != 1 && this.state != 2 && !this.levelComplete) {
            // Arrow pointing at the next checkpoint when it is off screen
            int offset_x = -this.camera.cameraX;
            int offset_y = -this.camera.cameraY;
            int arrow_x = ((Entity) this.path[this.currentPathIndex]).getPaintX() + offset_x;
            int arrow_y = ((Entity) this.path[this.currentPathIndex]).getPaintY() + offset_y;
            int direction = -1;
            if (arrow_x < 31) {
                arrow_x = 31;
                direction = 2;
            } else if (arrow_x >= screenW - 31) {
                arrow_x = screenW - 31 - 1;
                direction = 3;
            }

            if (arrow_y < 25) {
                arrow_y = 25;
                if (direction == 2) {
                    direction = 5;
                } else if (direction == 3) {
                    direction = 4;
                } else {
                    direction = 0;
                }
            } else if (arrow_y >= screenH - 124 - 21) {
                arrow_y = screenH - 124 - 21 - 1;
                if (direction == 2) {
                    direction = 6;
                } else if (direction == 3) {
                    direction = 7;
                } else {
                    direction = 1;
                }
            }

            if (direction != -1) {
                // The same direction keeps animating; a new one restarts at its frame.
                if (this.cursorSprite.frameIndex == direction) {
                    this.cursorSprite.commit();
                } else {
                    this.cursorSprite.setFrame(direction);
                }

                this.cursorSprite.paint(graphics, arrow_x, arrow_y);
            }
        }

        // Markers use icon frame 1 over the button centre, 20 pixels above the row, or over the
        // clock for -1.
        if (this.state == 4) {
            this.smallIcon.frameIndex = 1;

            for (i = this.markerCount - 1; i >= 0; --i) {
                int marker;
                int marker_x;
                int marker_y;
                if ((marker = this.markers[i]) == -1) {
                    marker_x = screenW / 2;
                    marker_y = screenH - 3 - ClipUtil.fontHeight(0);
                } else {
                    marker_x = 0 + marker * (72 + (screenW - 360) / 4) + 36;
                    marker_y = screenH - 42 - 20;
                }

                this.smallIcon.paint(graphics, marker_x, marker_y);
            }
        }

        // Preview and tutorial states blink image 10 in state 1, otherwise image 8.
        if (!GameCanvas.inputBlocked && (this.state == 4 || this.state == 2 || this.state == 8 || this.state == 1)) {
            if (this.hudBlink < 8) {
                ++this.hudBlink;
            } else {
                this.hudBlink = 0;
            }

            if (this.hudBlink >= 4) {
                graphics.drawImage(GameCanvas.images[this.state == 1 ? 10 : 8], 27, 22, 20);
            }
        }

    }

    /**
     * With loopCount -1 this is background music and a repeated request is ignored. Other calls
     * with an id below 3 clear currentMusic, and ids 3 and up are never played.
     */
    public static final void setMusic(int musicId, int loopCount) {
        if (loopCount == -1) {
            if (currentMusic == musicId) {
                return;
            }
            currentMusic = musicId;
        } else if (musicId < 3) {
            currentMusic = -1;
        }

        if (!GameCanvas.soundEnabled) {
            return;
        }

        if (musicId < 3) {
            SoundPlayer.play(musicId, loopCount);
        }
    }

    /**
     * Forgets the last background request so the next setMusic with -1 plays even the same id.
     */
    public static final void resetMusic() {
        currentMusic = -1;
    }

    /**
     * Stops playback and forgets the background id, so resumeMusic has nothing to restart.
     */
    public static final void stopMusic() {
        SoundPlayer.stop();
        currentMusic = -1;
    }

    /**
     * Stops playback but keeps currentMusic, so resumeMusic can restart the same background.
     */
    public static final void stopSound() {
        SoundPlayer.stop();
    }

    /**
     * currentMusic is cleared before the call so setMusic does not treat the request as a repeat.
     */
    public static final void resumeMusic() {
        if (currentMusic != -1) {
            int musicId = currentMusic;
            currentMusic = -1;
            setMusic(musicId, -1);
        }
    }

}
