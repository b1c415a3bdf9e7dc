/*
 * Runs a two-fighter arcade game on a fixed 176×208 full-screen canvas. A thread in run() handles
 * the pending key, then runs combo matching, AI, collisions and the round clock, then repaints and
 * sleeps out the rest of each frameDelay. paint() draws the current screen, and during a battle it
 * also advances each fighter's animation, movement and projectile hitboxes through updateFighter,
 * so fight state changes in both places. All fight data sits in characterStates, one int row per
 * character, which input, AI, collision and drawing code all read and write. loadAssets must run
 * before a battle to build these tables, and resetGame returns everything to the intro.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extending FullCanvas takes the whole display with no command bar, so both soft keys reach
 * keyPressed as plain key codes -6 and -7. Implementing Runnable lets this canvas be the body of
 * the game thread started in the constructor.
 */
public class FightCanvas extends FullCanvas implements Runnable {
    /**
     * Owning MIDlet, set by the constructor and used here only to call exitApp from the menus.
     */
    protected static FighterMIDlet midlet = null;
    /**
     * Thread that runs run(); startThread creates and starts it once from the constructor.
     */
    protected static Thread gameThread = null;
    /**
     * run() keeps looping while this is false; resetGame writes false again and no shown code sets
     * it true.
     */
    protected boolean stopped = false;
    /**
     * Target frame length in milliseconds; 80 gives about 12.5 frames a second. checkRoundEnd
     * raises it to 200 to slow a knock-out animation, and updateFighter restores 80 once that
     * animation has played out.
     */
    protected short frameDelay = 80;
    protected Random random = new Random();
    /**
     * Created in the constructor. Every call to it is guarded by soundOff and preceded by stopAll.
     */
    protected SoundManager soundPlayer = null;
    protected final short startIndex = 0;
    /**
     * 0x2000 is the value of DirectGraphics.FLIP_HORIZONTAL, so one number serves both as the
     * left-facing flag in state slot 6 and as the transform that drawImage uses to mirror the
     * sprite.
     */
    protected final short flipLeftFlag = 0x2000;
    /**
     * Number of stages in a run: nextRound moves to the game-clear screen once stage reaches 5.
     */
    protected final short roundLimit = 5;
    /**
     * Current stage, 0 to 4. Its remainder by 3 picks the arena art (packs 6 to 8) and the layer
     * tables in drawBattle, and it indexes stageOpponents and the stage-name list.
     */
    protected short stage = 0;
    /**
     * Rounds started in the current stage: loadAssets sets 0 and the nextRound it calls makes it
     * 1. decideAction widens its reach and lowers its aggression as this grows.
     */
    protected short roundCount = 0;
    /**
     * 0, 1 or 2 as chosen on menu row 4. decideAction adds it to aggression and uses it to widen
     * the random spread of attack choices.
     */
    protected byte difficulty = 1;
    /**
     * Milliseconds per second, used to turn elapsed round time into whole seconds and as the age
     * limit for buffered keys.
     */
    protected final long secondMillis = 1000;
    /**
     * Nokia extension of the current Graphics, refreshed on every paint. It supplies ARGB fills
     * and mirrored image drawing.
     */
    protected DirectGraphics directGraphics = null;
    protected Graphics graphics = null;
    /**
     * Layer images of the current arena. loadAssets replaces the array with the 11, 12 or 13
     * images of pack 6, 7 or 8, and drawBattle loops over its actual length.
     */
    protected Image[] backgroundImages = new Image[12];
    /**
     * Used as a multiplier: the wipe has 3*5+1 = 16 steps and drawSparks draws 3*4-3 = 9 streaks.
     */
    protected final short frameCount = 3;
    /**
     * Fixed screen size that all layout in this class assumes; no method reads the real display
     * size.
     */
    protected final short canvasWidth = 176;
    protected final short canvasHeight = 208;
    protected final short menuWidth = 176;
    /**
     * Height of the arena band drawn from arenaTop, so the arena covers screen rows 47 to 174.
     */
    protected final short bandHeight = 128;
    /**
     * Layout unit of 4 px, multiplied into many offsets and sizes below.
     */
    protected final short unitSize = 4;
    /**
     * Screen x of world x 0. Fighters are drawn at world x + scrollX. clampToArena keeps it
     * between -528 and 0, which lets the 176 px view slide across the 704 px world.
     */
    protected short scrollX = -88;
    /**
     * Screen y where the arena band starts; the HUD uses the rows above it.
     */
    protected final short arenaTop = 47;
    /**
     * World width 2*4*88 = 704 px, four screen widths. It is the right-hand limit for fighter
     * positions.
     */
    protected final short worldWidth = 2 * unitSize * 88;
    /**
     * Selected row. Both the 8-row main menu and the 3-row pause menu use it, so the pause menu
     * opens on whichever of rows 0 to 2 started the fight.
     */
    protected short menuIndex = 0;
    /**
     * Direction of the last main-menu move, +1 down or -1 up, which drawMainMenu uses to slide the
     * rows the right way.
     */
    protected short menuStep = 1;
    protected final short itemSpacing = 14;
    /**
     * Number of main-menu rows; drawMainMenu and handleInput wrap indices with it.
     */
    protected byte menuSize = 8;
    /**
     * MIDP face 0, style 1 and size 8 are system, bold and small.
     */
    protected Font font = Font.getFont(0, 1, 8);
    /**
     * While true, paint draws drawWipe over the screen and handleInput ignores keys; drawWipe
     * clears it after its last step.
     */
    protected boolean transitioning = false;
    protected boolean pending = false;
    /**
     * Toggled on menu row 5. Every sound call checks it first.
     */
    protected boolean soundOff = false;
    /**
     * Screen ids stored in screen: 1 logo, 2 intro, 3 main menu, 4 help, 5 credits, 6 character
     * select, 7 versus, 8 stage name, 9 battle, 10 pause menu, 11 paused, 12 game clear.
     */
    protected final short screenLogo = 1;
    protected final short screenIntro = 2;
    protected final short screenMenu = 3;
    protected final short screenHelp = 4;
    protected final short screenCredits = 5;
    protected final short screenSelect = 6;
    protected final short screenVersus = 7;
    protected final short screenStageName = 8;
    protected final short screenBattle = 9;
    protected final short stageOne = 1;
    protected final short stageTwo = 2;
    protected final short stageThree = 3;
    protected final short screenPauseMenu = 10;
    protected final short screenPaused = 11;
    protected final short screenGameClear = 12;
    /**
     * Starts on the logo screen.
     */
    protected short screen = screenLogo;
    /**
     * 1 is versus the computer, 2 is practice and 3 is a demo where decideAction drives both
     * fighters. run() has no AI case for 2, so in practice the enemy never starts an action of its
     * own.
     */
    protected short gameMode = 1;
    /**
     * 0 is the start countdown, 1 is active fighting (the only phase in which run() advances fight
     * logic) and 2 is the round result display.
     */
    protected short roundPhase = 0;
    /**
     * Raw key codes compared against lastKey. During the fight keyPressed first maps some of them
     * onto digit codes.
     */
    protected final short keyUp = -1;
    protected final short keyDown = -2;
    protected final short keyLeft = -3;
    protected final short keyRight = -4;
    protected final short keyFire = -5;
    protected final short keySoftLeft = -6;
    protected final short keyBack = -7;
    protected final short key0 = '0';
    protected final short key1 = '1';
    protected final short key2 = '2';
    protected final short key3 = '3';
    protected final short key4 = '4';
    protected final short key5 = '5';
    protected final short key6 = '6';
    protected final short key9 = '9';
    /**
     * Most recent key code after keyPressed's fight remapping. handleInput and recordInput read
     * it.
     */
    protected short lastKey = 0;
    /**
     * Set by keyPressed and read by run() to decide whether handleInput runs this frame. Menu
     * screens clear it at once; fight keys keep it until keyReleased.
     */
    protected boolean keyPending = false;
    /**
     * Result of the last element compare in checkCombo. When a check leaves it false, checkCombo
     * also drops buffered keys older than a second.
     */
    protected boolean comboMatched = false;
    /**
     * Cleared while resetGame and loadAssets rebuild their arrays, so keyPressed drops keys during
     * that time.
     */
    protected boolean inputEnabled = true;
    /**
     * Time at which the current loop pass began, used to size the sleep at its end.
     */
    protected long frameStart = 0;
    protected byte characterCount = 6;
    /**
     * Sprite images per character, up to 21 slots. loadAssets fills only the rows of the two
     * fighters; each row's length is that character's pack size (14 to 18).
     */
    protected Image[][] characterFrames = new Image[characterCount][21];
    /**
     * One int row per character; in a fight only playerIndex and enemyIndex rows are used. Slots:
     * 0 world x (left edge facing right, right edge facing left), 1 feet y, 2 action state, 3
     * frame, 4 and 5 image width and height, 6 facing flag, 7 super active, 8 super step, 9 x
     * before the super, 10 blink counter 1..4, 11 health, 12 energy, 13 attack start ms or 500000,
     * 14..18 hitbox flag and rectangle, 19 damage-dealt flag, 20 effect type, 21 trailing damage,
     * 22 effect-draw flag, 23 jump steering, 24 round result, 25 rounds won.
     */
    protected int[][] characterStates = new int[characterCount][26];
    /**
     * Character picked on the select screen, 0 to 5, in the order of the names lists.
     */
    protected short playerIndex = 0;
    /**
     * Opponent for the current stage, chosen by chooseOpponent so that it differs from
     * playerIndex.
     */
    protected short enemyIndex = 5;
    /**
     * Up to three recent fight key codes stored as decimal strings, oldest first. The same
     * position in inputTimes holds the press time in ms, so the two vectors must always be changed
     * together.
     */
    protected Vector inputKeys;
    protected Vector inputTimes;
    /**
     * Full health. Bars scale health by 74/100 px.
     */
    protected final short maxHealth = 100;
    /**
     * Full energy, drawn as three segments of 10. A super needs exactly 30, and the long special
     * needs 10.
     */
    protected final short maxEnergy = 30;
    /**
     * Feet line of a fighter on the ground. Drawing uses it as the bottom anchor, and states 0, 3,
     * 11 and 12 snap back to it.
     */
    protected short groundY = 159;
    /**
     * Indexed [character][action state][frame], each entry an image index into characterFrames.
     * loadAnimationTables fills the two fighters' rows.
     */
    byte[][][] animationFrames = new byte[characterCount][][];
    /**
     * Indexed [character][action state][frame] as a {dx, dy} move applied once per frame by
     * updateFighter.
     */
    byte[][][][] animationOffsets = new byte[characterCount][][][];
    long lastTick = 0;
    /**
     * Frame counter shared by whichever screen or overlay is active: logo, intro, menu slide,
     * wipe, versus, countdown and result. Each hand-over resets it to 0.
     */
    short stateTimer = 0;
    /**
     * Seconds left in the round, 99 minus the elapsed whole seconds. run() computes it while
     * fighting and drawHud shows it.
     */
    int timeLeft = 0;
    /**
     * Help page 0 to 7. Up and down wrap through the eight pages.
     */
    byte helpPage = 0;
    /**
     * Opponent index used at each stage, so chooseOpponent can avoid facing the same character
     * twice. resetGame fills it with -1.
     */
    byte[] stageOpponents = new byte[5];
    /**
     * Time when the fight phase began. Resuming from a pause shifts it forward by the paused span,
     * and slot 13 attack times are measured from it.
     */
    long roundStartMs = 0;
    /**
     * Moment a pause began, used to shift roundStartMs on resume.
     */
    long pauseStartMs = 0;
    short comboCount = 0;
    /**
     * Single large image for the logo, intro or menu. It is set to null between screens so that
     * only one such image stays referenced.
     */
    Image currentImage = null;
    /**
     * Images for digits 0 to 9, indexed by digit value; loadAssets fills them from pack 12.
     */
    Image[] digitImages = new Image[10];
    /**
     * Select-screen portraits hold the first image of each character pack. loadAssets replaces the
     * array with the six images of pack 11, which the HUD and versus screen use.
     */
    Image[] selectIconImages = new Image[characterCount];
    /**
     * Pack 15 images, loaded by loadAssets; drawBurst uses entry 7 as its hit spark.
     */
    Image[] effectImages = new Image[8];
    /**
     * Pack 16 images loaded once in the constructor. resetGame and loadAssets leave them in place
     * because the select screen and HUD keep using them.
     */
    Image[] hudImages = new Image[5];

    /**
     * Loads the HUD pack before starting the loop, so it is ready before the first screen that
     * needs it.
     */
    public FightCanvas(FighterMIDlet app) {
        FightCanvas.midlet = app;
        // The sound helper gets the MIDlet.
        soundPlayer = new SoundManager(app);
        hudImages = loadImages(16, (byte) 1);
        // Starting the thread comes last, after the fields the loop reads have been set.
        startThread();
    }

    /**
     * Called by the LCDUI runtime when the canvas is no longer shown. Only a running battle needs
     * handling, because only it has a clock.
     */
    public void hideNotify() {
// Pause the fight when the canvas is hidden during a battle.
        if (screen == screenBattle) {
            // Going to the paused screen and not the pause menu means only the back key resumes.
            screen = screenPaused;
            // The saved start lets the resume path add the hidden time to roundStartMs, so the
            // 99-second clock does not count it.
            pauseStartMs = currentTimeMillis();
        }
    }

// Main loop: handles input, runs the fight logic and repaints at a fixed frame rate.
    public void run() {
        // An exception thrown anywhere in a pass leaves the while loop; the handler logs it and
        // calls resetGame.
        try {
            while (!stopped) {
                // Taken before any work, so that the sleep below makes the whole pass, including
                // paint, last about frameDelay.
                frameStart = currentTimeMillis();
// Cycle the 1..4 blink counter of both fighters.
                characterStates[playerIndex][10] = characterStates[playerIndex][10] < 4 ?
                    characterStates[playerIndex][10] + 1 :
                    1;
                // Slot 10 runs 1, 2, 3, 4, 1 and so on, starting from 0 after loadAssets.
                // drawHud's energy segments take their blink colour from the player's counter
                // being 1, one frame in four.
                characterStates[enemyIndex][10] = characterStates[enemyIndex][10] < 4 ?
                    characterStates[enemyIndex][10] + 1 :
                    1;
// Action processing.

                if (keyPending) handleInput();
                // handleInput runs only while keyPending is set. Most screens clear it on the
                // first read. In the fight, fight keys leave it set until keyReleased, so a held
                // key is recorded again every frame.
                switch (screen) {
                    // Only the battle screen has per-frame logic here. Other screens advance their
                    // own timers inside their draw methods.
                    case screenBattle:
                        // The countdown (phase 0) and result display (phase 2) are run by
                        // drawRoundState in paint, so no combos, AI or clock run here during them.
                        if (roundPhase == 1) {
                            // Combos are matched before the AI and collision steps, so a move
                            // started from this frame's keys already takes part in this frame's
                            // collision check.
                            checkCombo();
                            // Mode 1 runs AI for the enemy only, mode 3 for both fighters; mode 2
                            // has no case.
                            switch (gameMode) {
                                case 1:
                                    decideAction(enemyIndex);
                                    break;
                                case 3:
                                    decideAction(enemyIndex);
                                    decideAction(playerIndex);
                                    break;
                            }
                            // Example: 12,500 ms since roundStartMs gives 12 whole seconds, so
                            // timeLeft is 87. The value reaches 0 after 99 s, which checkRoundEnd
                            // treats as time-out.
                            timeLeft = (int) (99 - (currentTimeMillis() - roundStartMs) / secondMillis);
                            // Collisions use the hitboxes that updateFighter wrote during the
                            // previous paint, since this step comes before this frame's repaint.
                            resolveCollisions();
                            // Checked after collisions, so a hit that drops health to 0 starts the
                            // knock-out in the same frame.
                            checkRoundEnd();
                        }
                        break;
                }
                // Requests a paint of the whole canvas.
                this.repaint();
                // Blocks until the requested paint has run, so the fighter updates done inside
                // paint are finished before the frame time is measured.
                serviceRepaints();
                // Example: a pass that took 30 ms with frameDelay 80 sleeps 50 ms. A pass longer
                // than the delay does not sleep at all.
                long now = currentTimeMillis();
// Sleep for the rest of the frame time.
                if (now - frameStart < frameDelay)
                    Thread.sleep(frameDelay - (now - frameStart));
            }
        } catch (Exception e) {
            // Reaching this handler ends the game loop.
            System.out.println("The error is run()");
            e.printStackTrace();
            // Game state returns to the intro screen.
            resetGame();
        }
    }

// Screen display, based on the current game screen.
    public void paint(Graphics graphics) {
        try {
            // The draw helpers take no Graphics argument; they use this field, so it must be set
            // before any of them runs.
            this.graphics = graphics; // Saves the Graphics parameter in an attribute.

            // Set on every paint because a Graphics handed to paint may not keep the font set on
            // an earlier one.
            graphics.setFont(font);
// Use DirectGraphics' ARGB color and flipping features.
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            // One branch per screen id. Ids outside 1 to 12 draw nothing.
            switch (screen) {
                case screenLogo:
                    showLogo();
                    break;
                case screenIntro:
                    showIntro();
                    break;
                case screenMenu:
                    drawMainMenu();
                    break;
                case screenHelp:
                    drawHelpPages();
                    break;
                case screenCredits:
                    drawCredits();
                    break;
                case screenSelect:
                    drawCharacterSelect();
                    break;
                case screenVersus:
                    drawVersus();
                    break;
                case screenStageName:
                    drawStageName();
                    // The stage name stays up while the wipe plays. Once drawWipe clears
                    // transitioning, the fight assets load here during a paint and the versus
                    // screen follows on the next frame.
                    if (!transitioning) {
                        loadAssets();
                        screen = screenVersus;
                    }
                    break;
                case screenBattle:
                    // The background is drawn first. drawBattle also settles scrollX for this
                    // frame through clampToArena.
                    drawBattle();
                    // Besides drawing, updateFighter moves and animates the fighter, so each
                    // battle paint advances both fighters by one frame. The enemy is drawn first
                    // so the player appears on top.
                    updateFighter(enemyIndex);
                    updateFighter(playerIndex);
                    // Slot 20 is set by resolveCollisions when a hit or block happens.
                    // drawFighterEffects draws it once and clears it.
                    if (characterStates[enemyIndex][20] != 0) {
                        drawFighterEffects(enemyIndex);
                    }
                    if (characterStates[playerIndex][20] != 0) {
                        drawFighterEffects(playerIndex);
                    }
                    // HUD and the countdown or result overlay come last so they cover the
                    // fighters.
                    drawHud();
                    drawRoundState();
                    break;
                case screenPauseMenu:
                    drawPauseMenu();
                    break;
                case screenPaused:
                    drawPaused();
                    break;
                case screenGameClear:
                    drawGameClear();
                    break;
            }
            // The wipe covers whatever screen was just drawn, so the new screen shows through a
            // window that grows from the centre.
            if (transitioning) {
                drawWipe();
            }
        } catch (Exception e) {
            System.out.println("paint() have error!");
            e.printStackTrace();
        }
    }

// Fill the whole canvas with a solid background color and reset the clip to it.
    protected void fillBackground(int color) {
        graphics.setColor(color);
        // The clip is reset here because earlier drawing may have left a narrower one.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    }

// Logo screen.
    protected void showLogo() {
        // The logo is drawn only on the first call. Calls 1 to 19 draw nothing new, and at call
        // 20, about 1.6 s at 80 ms a frame, the intro takes over.
        if (stateTimer == 0) {
            fillBackground(0xffffff);
            // Plain image resource. currentImage keeps it referenced until the intro starts.
            currentImage = loadImage("/logo.png");

            graphics.drawImage(currentImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (stateTimer == 20) {
            // The timer reset lets showIntro index its table from 0.
            screen = screenIntro;
            currentImage = null;
            stateTimer = 0;
        }
        stateTimer++;
    }

// Introduction screen.
    protected void showIntro() {
        // Intro image position per frame. Eight steps move it 32 px left each, from x 96 to -128,
        // then it drops in from y -16 with a small bounce; one entry is used per frame, so the
        // intro lasts 15 frames.
        int[][] offsets = new int[][]{
            {96, 0}, {64, 0}, {32, 0}, {0, 0}, {-32, 0}, {-64, 0}, {-96, 0}, {-128, 0},
            {0, -16}, {0, -8}, {0, 0}, {0, -8}, {0, 0}, {0, -4}, {0, 0}
        };
        if (currentImage == null) {
            // Loaded lazily, so that after resetGame (which clears currentImage) the intro reloads
            // its own image.
            currentImage = loadFrame(9);
        }

        // The screen is cleared each frame so the sliding image leaves no trail.
        fillBackground(0x000000);
        graphics.drawImage(currentImage,
            offsets[stateTimer][0], offsets[stateTimer][1],
            Graphics.TOP | Graphics.LEFT);
        // Incremented after drawing, so the last entry used is the one at index length-1.
        stateTimer++;
        // After the last entry the overlay from pack 14 is drawn once at the top right. The
        // reference is then dropped and the menu, which loads its own frame, follows.
        if (stateTimer == offsets.length) {
            stateTimer = 0;
            currentImage = loadFrame(14);
            graphics.drawImage(currentImage, canvasWidth - 2, unitSize / 2,
                Graphics.TOP | Graphics.RIGHT);
            currentImage = null;
            // Collection is asked for right after large images are let go, before the next screen
            // loads its own.
            System.gc();
            Thread.yield();
            screen = screenMenu;
        }
    }

// Game-complete screen.
    protected void drawGameClear() {
        fillBackground(0x000000);
        // The 0x66 alpha makes these bars translucent white over the black fill.
        directGraphics.setARGBColor(0x66FFFFFF);
        graphics.fillRect(0, unitSize * 3 / 2, canvasWidth, unitSize * 6);
        graphics.fillRect(0, unitSize * 9, canvasWidth, 154);
        graphics.setColor(0xff0000);
        graphics.drawString("游戏通关！", canvasWidth / 2, 24,
            Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0x00ff00);
        graphics.drawString("      感谢您使用示例", 34, 67,
            Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("软件工作室出品的游", 34, 87,
            Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("戏，谢谢您的大力支", 34, 107,
            Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("持！", 34, 127,
            Graphics.LEFT | Graphics.BOTTOM);
        // Left label "menu" and right label "exit", matching handleInput: fire or left soft key
        // resets the game, back exits.
        drawSoftKeys(3, 4, 0x000000);
    }

// Main menu screen.
    protected void drawMainMenu() {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // Rows in menu order: 0 new game, 1 practice, 2 demo, 3 help, 4 difficulty, 5 sound, 6
        // about, 7 exit. handleInput acts on the same indices.
        String[] labels = {"新  游  戏", "练习模式", "自动演练", "帮        助", "难度：",
            "音效：", "关        于", "退出游戏"};
        // A 103×32 box placed at x (176-103)/2 = 36 and y 184-32 = 152, above the soft-key row.
        int boxW = 103;
        int boxH = 32;
        short menuX = (short) ((canvasWidth - boxW) / 2);
        short menuY = (short) (184 - boxH);
        final int frames = 7;
        // 14 px row spacing over 7 frames gives a 2 px slide per frame.
        short stepPx = (short) (itemSpacing / frames);

        // Entries 4 and 5 show the current difficulty (0..2) and sound
        // setting. handleInput changes them with left and right while that row is selected.
        labels[4] = difficulty == 0
            ? "难度：易"
            : difficulty == 1
            ? "难度：中"
            : "难度：难";
        // The sound row is relabelled on every paint, so the text follows the flag at once.
        labels[5] = soundOff
            ? "音效：关"
            : "音效：开";
        graphics.setFont(font);
        // Pack 10 frame image, loaded on first paint after currentImage was cleared.
        if (currentImage == null) currentImage = loadFrame(10);
        graphics.setColor(0);
        // Black backing for the three text rows.
        graphics.fillRect(menuX, menuY, boxW, boxH);
        // Clip to the box inside a 2 px border, so rows sliding in or out are cut off at its edge.
        graphics.setClip(menuX + unitSize / 2, menuY + unitSize / 2,
            boxW - unitSize, boxH - unitSize);
        // Row 0 shows the entry before the selection, wrapping: with menuIndex 0 the top row is
        // entry 7.
        int topIndex = menuIndex - 1 < 0 ? menuSize - 1
            : menuIndex - 1;
        // Slide offset in px. After a down press (menuStep 1) it starts at -14 and rises by 2 each
        // frame to 0 at frame 7. The rows therefore start one row lower than their final place and
        // scroll up into it; an up press mirrors this.
        int offset = -menuStep * itemSpacing + menuStep * stateTimer * stepPx;

// Three rows scroll vertically; the middle row is the selected item.
        for (int row = 0; row < 3; row++) {
            // The middle row, the selected entry, is white and the rows above and below are grey.
            graphics.setColor(row == 1 ? 0xffffff : 0x999999);
            // Indices past 7 wrap to the start. Example: menuIndex 7 gives topIndex 6 and rows 6,
            // 7, 0.
            graphics.drawString(
                row + topIndex > menuSize - 1
                    ? labels[row + topIndex - menuSize]
                    : labels[row + topIndex],
                menuX + boxW / 2 + unitSize / 4, menuY + boxH / 2 + (16 - 37) + row * itemSpacing
                    - offset,
                Graphics.HCENTER | Graphics.TOP);
        }
        // The clip is reset before the frame image so that the image is not cut by the text clip.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // The frame image is drawn after the text, so it overlays the box's edges.
        graphics.drawImage(currentImage, menuX, menuY,
            Graphics.TOP | Graphics.LEFT);
        // The slide stops after 7 frames; handleInput restarts it by setting stateTimer to 0.
        if (stateTimer < frames) stateTimer++;
    }

// Full-screen wipe transition (screen iris).
    protected void drawWipe() {
        // 16 steps. Each step widens the opening by 176/16 = 11 px and heightens it by 208/16 = 13
        // px, so at step 16 the window covers the whole screen.
        int steps = frameCount * 5 + 1;
        int cellW = canvasWidth / steps;
        int cellH = canvasHeight / steps;

        // Black bands hide everything outside a centred window of stateTimer*11 by stateTimer*13
        // px. Example at step 8: bands of (208-104)/2 = 52 px top and bottom and (176-88)/2 = 44
        // px at the sides.
        graphics.setColor(0);
// Top band.
        graphics.fillRect(0, 0, canvasWidth, (canvasHeight - stateTimer * cellH) / 2);
// Left band.
        graphics.fillRect(0, 0, (canvasWidth - stateTimer * cellW) / 2, canvasHeight);
// Bottom band.
        graphics.fillRect(0, (canvasHeight + stateTimer * cellH) / 2, canvasWidth,
            (canvasHeight - stateTimer * cellH) / 2 + 1);
// Right band.
        graphics.fillRect((canvasWidth + stateTimer * cellW) / 2, 0,
            (canvasWidth - stateTimer * cellW) / 2 + 1, canvasHeight);
        // Red edge lines frame the opening. A line whose band has shrunk to 0 is moved to -1 so it
        // falls just off the screen.
        graphics.setColor(0xff0000);
// Top border.
        graphics.drawLine(0, (canvasHeight - stateTimer * cellH) / 2 == 0
            ?
            -1
            : (canvasHeight - stateTimer * cellH) / 2, canvasWidth - (canvasWidth - stateTimer * cellW) / 2,
            (canvasHeight - stateTimer * cellH) / 2 == 0
                ?
                -1
                : (canvasHeight - stateTimer * cellH) / 2);
// Bottom border.
        graphics.drawLine((canvasWidth - stateTimer * cellW) / 2, (canvasHeight + stateTimer * cellH) / 2,
            canvasWidth, (canvasHeight + stateTimer * cellH) / 2);
// Left border.
        graphics.drawLine((canvasWidth - stateTimer * cellW) / 2 == 0
            ?
            -1
            : (canvasWidth - stateTimer * cellW) / 2, (canvasHeight - stateTimer * cellH) / 2,
            (canvasWidth - stateTimer * cellW) / 2 == 0
                ?
                -1
                : (canvasWidth - stateTimer * cellW) / 2,
            canvasHeight);
// Right border.
        graphics.drawLine((canvasWidth + stateTimer * cellW) / 2, 0, (canvasWidth + stateTimer * cellW) / 2,
            (canvasHeight + stateTimer * cellH) / 2);
        // The wipe keeps its own count in the shared stateTimer. Screens that also count with it
        // during a wipe see it advance twice per paint.
        stateTimer++;
        // Ends after step 16 has drawn, that is, 17 frames in all.
        if (stateTimer > steps) {
            // Clearing the flag lets handleInput accept keys again and lets the stage-name branch
            // in paint go on to load the fight.
            transitioning = false;
            stateTimer = 0;
            // Drops the memory of the screen that was covered.
            System.gc();
            Thread.yield();
        }
    }

// Character selection screen.
    protected void drawCharacterSelect() {
        // Lazy load: first image only of each character pack (all == 0). The array is emptied
        // again when the selection is confirmed.
        if (selectIconImages[0] == null) {
            for (short i = 0; i < characterCount; i++) {
                selectIconImages[i] = loadImages(i, (byte) 0)[0];
            }
        }
        // Full repaint each frame because the selected cell and the title jitter at random.
        fillBackground(0xCC9900);
        // Coloured streaks behind the grid, new at random each frame.
        drawSparks();
// Draws the 3x2 grid of selectable characters; the selected one shakes.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 2; col++) {
                // Three rows by two columns give index row*2+col, 0 to 5, in the same order as the
                // names. The selected cell is moved by a random 0 or 1 px each frame to make it
                // shake.
                int x = 62 + (row * 2 + col == playerIndex ? randomInt(2) : 0);
                int y = 69 + (row * 2 + col == playerIndex ? randomInt(2) : 0);
                graphics.setColor(0xffffff);
                // A 22×22 white cell with a grey line along its right and bottom edges for a
                // raised look.
                graphics.fillRect(x - 1 + col * 32, y - 1 + row * 32, 22, 22);
                graphics.setColor(0x444444);
                graphics.drawLine(x - 1 + col * 32, y - 1 + row * 32 + 21,
                    x - 1 + col * 32 + 21, y - 1 + row * 32 + 21);
                graphics.drawLine(x - 1 + col * 32 + 21, y - 1 + row * 32,
                    x - 1 + col * 32 + 21, y - 1 + row * 32 + 21);
                // The selected character's cell is red and the others light grey.
                graphics.setColor(row * 2 + col == playerIndex
                    ? 0xff0000
                    : 0xcccccc);
                graphics.fillRect(x + col * 32, y + row * 32, 20, 20);
                // Clips to 16×16 so that only the top centre of the sprite appears as a portrait.
                graphics.setClip(x + 2 + col * 32, y + 2 + row * 32, 16, 16);
                graphics.drawImage(selectIconImages[row * 2 + col],
                    x + 2 + col * 32 + 8, y + 2 + row * 32,
                    Graphics.HCENTER | Graphics.TOP);
                // The clip is reset before the next cell and the overlays.
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
            }

        // Names in character index order, shared with the versus and result screens.
        String[] names = {"兔", "虎", "牛", "鸡", "猪", "蛇"};
        graphics.setColor(0xffffff);
// Draws the player icon label.
        graphics.drawString("选择玩家角色：" + names[playerIndex], canvasWidth / 2 + randomInt(2),
            34 + randomInt(2), Graphics.HCENTER | Graphics.TOP);
        // Pack 16 images 3 and 4 decorate the top-left and bottom-right corners.
        graphics.drawImage(hudImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudImages[4], canvasWidth, canvasHeight,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

// Versus screen.
    protected void drawVersus() {
        // Everything except the quote band is drawn on the first frame only; later frames draw
        // over it without clearing.
        if (stateTimer == 0) {
            // 24×24 portrait boxes, one each side of centre.
            int boxW = unitSize * 6, boxH = unitSize * 6;

            fillBackground(0x000000);
// Draws the left character's portrait.
            graphics.setColor(0x525288);
            // Clips to the box so that only the top of the first sprite frame shows as a
            // head-and-shoulders view.
            graphics.setClip(42 - boxW / 2, 104 - boxH - 2,
                boxW + 4, boxH + 4);
            graphics.drawImage(characterFrames[playerIndex][0],
                44, 104 - boxH,
                Graphics.HCENTER | Graphics.TOP);
            graphics.drawRect(42 - boxW / 2, 104 - boxH - 2,
                boxW + 3, boxH + 3);
// Draws the right character's portrait, mirrored.
            graphics.setColor(0x525288);
            graphics.setClip(132 - boxW / 2 - 2,
                104 - boxH - 2, boxW + 4, boxH + 4);
            // The opponent is mirrored with flipLeftFlag so the two portraits face each other.
            directGraphics.drawImage(characterFrames[enemyIndex][0],
                133,
                104 - boxH + 1,
                Graphics.HCENTER | Graphics.TOP, flipLeftFlag);
            graphics.drawRect(132 - boxW / 2 - 2,
                104 - boxH - 2, boxW + 3, boxH + 3);
            // The clip is restored before the centre text and names.
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0xff0000);

            graphics.drawString("对", canvasWidth / 2, 83,
                Graphics.HCENTER | Graphics.TOP);

            String[] names = {"兔", "虎", "牛", "鸡", "猪", "蛇"};
            graphics.setColor(0xff0000);

            graphics.drawString(names[playerIndex], 44,
                104 + boxH / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(names[enemyIndex], 132, 104
                    + boxH / 2,
                Graphics.HCENTER | Graphics.TOP);
        } else if (stateTimer >= 17) {
            // One pair of lines per opponent index, shown as a speech line in turn.
            String[][] lines = {
                {"俗话说：姜还是老", "的辣！"},
                {"让你知道谁才是真", "正的王者……"},
                {"    请——看招！", "    请——看招！"},
                {"为什么总是让美女", "碰到野兽?嘻嘻！"},
                {"哈哈！战斗让我热", "血沸腾！来吧！"},
                {"别让我哦，我还是", "很厉害的，哈哈！"}
            };

            // Translucent red band at the bottom. It is drawn again every frame from 17 on, so the
            // second line replaces the first.
            directGraphics.setARGBColor(0xCCDA2A2A);
            graphics.fillRect(0, 180, canvasWidth,
                6 * unitSize);
            graphics.setColor(0xffff00);
            // (stateTimer-16)/17 picks the line: frames 17 to 32 give 0 and frames 33 to 47 give
            // 1.
            graphics.drawString(lines[enemyIndex][(stateTimer - 16) / 17],
                8, 184,
                Graphics.LEFT | Graphics.TOP);
            // The opponent's HUD portrait, mirrored, sits at the right end of the quote band.
            directGraphics.drawImage(selectIconImages[enemyIndex], canvasWidth - 2,
                182,
                Graphics.TOP | Graphics.RIGHT, flipLeftFlag);
        }
        // 2*3*4*2 = 48 frames, about 3.8 s at 80 ms, then the fight screen starts with the
        // countdown phase.
        if (++stateTimer >= 2 * 3 * unitSize * 2) {
            stateTimer = 0;
            screen = screenBattle;
        }
    }

// Stage-name screen.
    protected void drawStageName() {
        // One name per stage 0 to 4. The last two match stages 3 and 4, which reuse arena art 0
        // and 1.
        String[] names = {"乡    村", "剧    院", "坟    场", "乡    村", "剧    院"};

        fillBackground(0xffffff);
        graphics.setColor(0xff00ff);
        // Drawn centred on the screen, while the wipe runs on top of it.
        graphics.drawString(names[stage], canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER
            | Graphics.BOTTOM);
    }

// Credits screen.
    protected void drawCredits() {
        fillBackground(0x000000);
        // Shifts the origin by (24, 40), so the coordinates below are relative to it.
        graphics.translate(24, 40);
        graphics.setColor(0xffff00);
        graphics.drawString("示例发行商代理发行", unitSize, unitSize,
            Graphics.LEFT | Graphics.TOP);
        graphics.drawString("http://www.publisher.example", unitSize, 39,
            Graphics.LEFT | Graphics.TOP);
        graphics.drawString("000-00000000", unitSize, 74,
            Graphics.LEFT | Graphics.TOP);
        graphics.drawString("support@publisher.example", unitSize, 89,
            Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xffffff);
        graphics.drawString("发行商网站：", 30, unitSize * 6, Graphics.LEFT
            | Graphics.TOP);
        graphics.drawString("客服电话与Email:", 30, 59, Graphics.LEFT
            | Graphics.TOP);
        // Undoes whatever translation is in effect, returning the origin to (0, 0) for the soft
        // keys.
        graphics.translate(-graphics.getTranslateX(),
            -graphics.getTranslateY());
        // Blank left label and "back" on the right; handleInput returns from this screen only on
        // the back key.
        drawSoftKeys(0, 2, 0x000000);
    }

// Help screen.
    protected void drawHelpPages() {
        // Page 0 lists the basic moves, pages 1 to 6 the specials of each character in index
        // order, and page 7 the support contact.
        String[][] pages = {
            {"        动作", "前进:5    后退:4", "直跳:1    防御:4", "前跳:1>5", "后跳:1>4",
                "出拳:3        出腿:6"},
            {"          兔", "岩碎齿:短9>3", "威吓颜:短9>6", "星流乱舞:长9>3[1格气]",
                "超必杀:长9>6[3格气]"},
            {"          虎", "咒缚符:短9>3", "裂光拳:短9>6", "闪光裂脚:长9>3[1格气]",
                "超必杀:长9>6[3格气]"},
            {"          牛", "火焰弹:短9>3", "龙焰闪:短9>6", "蓝色切割:长9>3[1格气]",
                "超必杀:长9>6[3格气]"},
            {"          鸡", "火之鸟:短9>3", "彩虹缎带:短9>6", "闪光弹:长9>3[1格气]",
                "超必杀:长9>6[3格气]"},
            {"          猪", "激翔弹:短9>3", "蓝龙拳:短9>6", "雷电连踢:长9>3[1格气]",
                "超必杀:长9>6[3格气]"},
            {"          蛇", "长鞭攻击:短9>3", "雷爆弹:短9>6", "体突攻击:长9>3[1格气]",
                "超必杀:长9>6[3格气]"},
            {"客服电话:", "000-00000000", "客服EMAIL", "support@publisher.example",}
        };

        fillBackground(0x000000);
        graphics.setColor(0x666666);
        // Grey panel under the text from y 20 down 170 px.
        graphics.fillRect(0, unitSize * 5, canvasWidth, 170);
        graphics.setColor(0x00ff00);
// Draws the help text.
        for (short line = 0; line < pages[helpPage].length; line++) {
            // Lines start at x 36 and y 51, 18 px apart.
            graphics.drawString(pages[helpPage][line], 9 * unitSize, 51 + line * 18,
                Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(0xffffff);
        // Hint that up and down turn the pages.
        graphics.drawString("上页/下页", canvasWidth / 2, 206,
            Graphics.BOTTOM | Graphics.HCENTER);
        // Right label "back"; only that key leaves the help screen.
        drawSoftKeys(0, 2, 0x000000);
    }

// Draws the soft-key labels.
    protected void drawSoftKeys(int leftIndex, int rightIndex, int bgColor) {
        // Index 0 is blank; 1 to 5 are OK, back, menu, exit and pause. Callers pass indices into
        // this list.
        String[] labels = {"", "确定", "返回", "菜单", "退出", "暂停"};

        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(bgColor);
        // 28×16 boxes in the two bottom corners clear the area behind the labels in the given
        // colour.
        graphics.fillRect(0, 192, 7 * unitSize, 4 * unitSize);
        graphics.fillRect(37 * unitSize, 192, 7 * unitSize, 4 * unitSize);
        graphics.setColor(0xffffff);
        // Labels are bottom-anchored at y 206, 2 px from each side.
        graphics.drawString(labels[leftIndex], 2, 206, Graphics.LEFT
            | Graphics.BOTTOM);
        graphics.drawString(labels[rightIndex], canvasWidth - 2, 206,
            Graphics.RIGHT | Graphics.BOTTOM);
    }

// Fight screen background.
    protected void drawBattle() {
        // Sprite origins per [arena][layer][sprite], with x measured from the layer's scrolled
        // origin and y from arenaTop. The layer count per arena, 11, 12 and 13, matches the images
        // in packs 6, 7 and 8.
        short[][][][] spritePos = {
            {
                {{-16, 28}, {16, 28}, {48, 28}, {80, 28}, {112, 28}, {144, 28}},
                {{43, 7}, {147, 1}, {92, 18}},
                {{55, 6}, {108, 18}},
                {{0, 58}, {16, 58}, {48, 58}, {80, 58}, {112, 58}, {144, 58}},
                {{39, 24}, {112, 33}},
                {{39, 56}, {112, 65}},
                {{65, 35}, {146, 41}, {26, 45}, {99, 54}},
                {{78, 37}, {159, 43}, {55, 47}, {128, 56}},
                {{20, 66}, {93, 74}},
                {{60, 59}},
                {{-16, 96}, {16, 96}, {48, 96}, {80, 96}, {112, 96}, {144, 96}},
            },
            {
                {{8, 0}, {8, 32}, {8, 64}},
                {{152, 0}, {152, 32}, {152, 64}},
                {{0, 0}, {0, 32}, {0, 64}},
                {{168, 0}, {168, 32}, {168, 64}},
                {{24, 0}, {56, 0}, {88, 0}, {120, 0}},
                {{24, 32}, {56, 32}, {88, 32}, {120, 32}},
                {{40, 16}, {72, 16}, {104, 16}},
                {{136, 16}},
                {{24, 16}},
                {{37, 32}, {137, 32}},
                {{13, 75}, {152, 76}},
                {{0, 91}, {32, 91}, {64, 91}, {96, 91}, {128, 91}, {144, 91}},
            },
            {
                {{118, 37}},
                {{128, 56}},
                {{81, 59}},
                {{-16, 74}, {16, 74}, {48, 74}, {80, 74}, {112, 74}, {144, 74}},
                {{32, 19}},
                {{64, 25}},
                {{21, 24}},
                {{44, 59}},
                {{33, 73}},
                {{29, 63}, {112, 60}},
                {{101, 58}, {63, 68}, {124, 60}, {157, 68}, {35, 117}},
                {{18, 63}, {84, 66}, {137, 63}, {5, 117}},
                {{119, 81}},
            },
        };
        // Width of each layer's image per arena, used only to test whether a sprite's right edge
        // is on screen.
        short[][] spriteWidths = {
            {32, 21, 15, 32, 16, 16, 13, 11, 15, 14, 32},
            {16, 16, 8, 8, 32, 32, 32, 16, 16, 2, 11, 32},
            {22, 4, 6, 32, 32, 14, 13, 11, 31, 10, 14, 14, 23}
        };
        // Per arena, layers below the first value are far (scroll at 1/6), layers above the second
        // are near (full scroll), and the rest are middle (1/3). Example for arena 0, {1, 3}:
        // layer 0 is far, layers 1 to 3 middle, layers 4 to 10 near.
        short[][] layerSplit = {{1, 3}, {11, 11}, {3, 3}};
        short[][] stopLayers = {{10 + 10}, {10 + 10}, {10 + 10}};
        // Base colours painted as horizontal bands before any sprites: three for arena 0, one for
        // arena 1 and two for arena 2.
        int[][] layerColors = {
            {0x33CCFF, 0x66ccff, 0x99ccff},
            {0xff9966},
            {0x33, 0xffffff}
        };
        // Band i covers arena rows bounds[i] to bounds[i+1]. Example for arena 2: 0 to 74 in 0x33,
        // then 74 to 128 in white.
        int[][] layerBounds = {{0, 12, 24, 128}, {0, 128}, {0, 74, 128}};

        // Positions and scrollX are settled before drawing, so the background and both fighters
        // use the same scroll this frame.
        clampToArena(playerIndex);
        clampToArena(enemyIndex);
        fillBackground(0xCC9900);

// During a super move the arena is blacked out and covered with sparks.
        if (characterStates[playerIndex][7] == 1 || characterStates[enemyIndex][7] == 1) {
            // Only the background is skipped. paint still draws the fighters on top of the black
            // band.
            graphics.setColor(0x000000);
            graphics.fillRect(0, arenaTop, canvasWidth, bandHeight);
            // Random colour streaks fill the black arena while a super runs.
            drawSparks();
            // Skips the parallax layers for this frame.
            return;
        }
// A knocked-out fighter makes the arena flash white on even frames.
        if (characterStates[playerIndex][2] == 12
            && modulo(characterStates[playerIndex][3], 2) == 0
            || characterStates[enemyIndex][2] == 12
            && modulo(characterStates[enemyIndex][3], 2) == 0) {
            // Slot 3 counts frames, so the arena alternates white and normal while a fighter is in
            // the knock-out state 12.
            graphics.setColor(0xffffff);
            graphics.fillRect(0, arenaTop, canvasWidth, bandHeight);
            return;
        }
        // Stages 3 and 4 reuse the art of stages 0 and 1.
        int stageIndex = modulo(stage, 3);
// Draws the background base color bands.
        graphics.setClip(0, arenaTop, canvasWidth, bandHeight);
        for (short band = 0; band < layerColors[stageIndex].length; band++) {
            graphics.setColor(layerColors[stageIndex][band]);
            // Each band spans from bounds[band] to bounds[band+1], which is why each bounds row
            // has one more entry than the colours row.
            graphics.fillRect(0, arenaTop + layerBounds[stageIndex][band], canvasWidth,
                layerBounds[stageIndex][band + 1] - layerBounds[stageIndex][band]);
        }
// Draws the parallax layer sprites.
        graphics.setClip(0, arenaTop, canvasWidth, bandHeight);

        // Layers are drawn in index order, so higher layers cover lower ones.
        for (short layer = 0; layer < backgroundImages.length; layer++) {
            if (layer < layerSplit[stageIndex][0]) { // 远
                for (short sprite = 0; sprite < spritePos[stageIndex][layer].length; sprite++) {
                    // Far layers scroll by scrollX/6, which runs from 0 to -88. Two copies 176 px
                    // apart tile the span that can come into view.
                    for (short copy = 0; copy < 2; copy++) {
                        // A sprite is drawn when its left or its right edge lies inside the
                        // screen, which skips fully off-screen copies. Example: scrollX -264 gives
                        // a far offset of -44, so a sprite at 16 in copy 0 lands at x -28.
                        if (scrollX / 6 + copy * canvasWidth + spritePos[stageIndex][layer][sprite][0]
                            < canvasWidth && scrollX / 6 + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] > 0
                            || scrollX / 6 + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] + spriteWidths[stageIndex][layer]
                            < canvasWidth && scrollX / 6 + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] + spriteWidths[stageIndex][layer]
                            > 0) {
                            graphics.drawImage(backgroundImages[layer],
                                scrollX / 6 + copy * canvasWidth + spritePos[stageIndex][layer][sprite][0],
                                arenaTop + spritePos[stageIndex][layer][sprite][1],
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            } else if (layer > layerSplit[stageIndex][1]) { //近
                for (short sprite = 0; sprite < spritePos[stageIndex][layer].length; sprite++) {
                    // Near layers move with scrollX itself, from 0 to -528. Four copies of 176 px
                    // cover the 704 px world.
                    for (short copy = 0; copy < 4; copy++) {
                        for (short k = 0; k < stopLayers[stageIndex].length; k++) {
                            if (layer == stopLayers[stageIndex][k]
                                && characterStates[playerIndex][10] == 1
                                && randomInt(4) == 1) {
                                return;
                            }
                        }
                        // The same edge test as for far layers, using the full scroll.
                        if (scrollX + copy * canvasWidth + spritePos[stageIndex][layer][sprite][0]
                            < canvasWidth && scrollX + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] > 0
                            || scrollX + copy * canvasWidth + spritePos[stageIndex][layer][sprite][0]
                            + spriteWidths[stageIndex][layer] < canvasWidth && scrollX
                            + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] + spriteWidths[stageIndex][layer]
                            > 0) {
                            graphics.drawImage(backgroundImages[layer],
                                scrollX + copy * canvasWidth + spritePos[stageIndex][layer][sprite][0],
                                arenaTop + spritePos[stageIndex][layer][sprite][1],
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            } else { // 中远
                for (short sprite = 0; sprite < spritePos[stageIndex][layer].length; sprite++) {
                    // Middle layers scroll by scrollX/3, from 0 to -176. Two copies cover the
                    // span.
                    for (short copy = 0; copy < 2; copy++) {
                        if (scrollX / 3 + copy * canvasWidth + spritePos[stageIndex][layer][sprite][0]
                            < canvasWidth && scrollX / 3 + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] > 0
                            || scrollX / 3 + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] + spriteWidths[stageIndex][layer]
                            < canvasWidth && scrollX / 3 + copy * canvasWidth
                            + spritePos[stageIndex][layer][sprite][0] + spriteWidths[stageIndex][layer]
                            > 0) {
                            graphics.drawImage(backgroundImages[layer],
                                scrollX / 3 + copy * canvasWidth + spritePos[stageIndex][layer][sprite][0],
                                arenaTop + spritePos[stageIndex][layer][sprite][1],
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

// Arena scrolling and left/right bound clamping.
    protected void clampToArena(short index) {
// When the player walks out of view, scroll the whole view.
        if (index == playerIndex && characterStates[index][0] + scrollX < 0)
            scrollX += 4;
        // The player alone drags the view 4 px when its anchor x leaves the screen, which catches
        // large moves the 2 px edge scrolling below would not keep up with.
        if (index == playerIndex && characterStates[index][0] + scrollX > canvasWidth)
            scrollX -= 4;
// Scroll the background when a character touches the view's left/right edge, within the arena limits.
        if ((characterStates[index][6] == 0
            ? characterStates[index][0] + characterStates[index][4]
            + scrollX
            : characterStates[index][0] + scrollX) > canvasWidth) {
            // At the right end of the world: scrollX of -526 or less is pinned to -528 (704 minus
            // the 176 px view) and the fighter's right edge is pinned to 704. Otherwise the view
            // shifts 2 px per frame toward the fighter.
            if (scrollX <= -526) {
                scrollX = -528;
                characterStates[index][0] =
                    characterStates[index][6] == 0
                        ? worldWidth - characterStates[index][4]
                        : worldWidth;
            } else scrollX -= 2;
        } else if ((characterStates[index][6] == 0
            ? scrollX + characterStates[index][0]
            : scrollX - characterStates[index][4]
            + characterStates[index][0]) <= 0) {
            // At the left end: scrollX is pinned to 0 and the fighter's left edge to world x 0.
            // Otherwise the view shifts 2 px back.
            if (scrollX >= 0) {
                scrollX = 0;
                characterStates[index][0] =
                    characterStates[index][6] == 0
                        ? 0
                        : characterStates[index][4];
            } else scrollX += 2;
        }
// Keep the character inside the arena.
        if (characterStates[index][6] == 0) {
            // Facing right, x is the left edge, so it is kept between 0 and 704 minus width.
            if (characterStates[index][0] <= 0) characterStates[index][0] = 0;
            else if (characterStates[index][0]
                >= worldWidth - characterStates[index][4])
                characterStates[index][0] =
                    worldWidth - characterStates[index][4];
            // Facing right caps the scroll at 0; the facing-left branch below floors it at -528.
            if (scrollX >= 0) scrollX = 0;
        } else {
            // Facing left, x is the right edge, so it is kept between the width and 704.
            if (characterStates[index][0] <= characterStates[index][4])
                characterStates[index][0] = characterStates[index][4];
            else if (characterStates[index][0] >= worldWidth)
                characterStates[index][0] = worldWidth;
            if (scrollX <= -528)
                scrollX = -528;
        }
    }

// Advances a fighter's animation and movement, then draws the fighter and its attack effects.
    protected void updateFighter(short index) {
// Horizontal step per frame while jumping forward or backward.
        short[][] stepSizes = {
            {6, 6, 8, 8, 9, 8, 8, 6, 6},
            {5, 5, 7, 7, 9, 7, 7, 5, 5},
            {5, 5, 7, 7, 9, 7, 7, 5, 5},
            {5, 5, 7, 7, 9, 7, 7, 5, 5},
            {5, 5, 7, 7, 9, 7, 7, 5, 5},
            {5, 5, 7, 7, 9, 7, 7, 5, 5},
        };
        // Offsets for attack states are written for a right-facing fighter; dir flips their x for
        // a left-facing one.
        int dir = characterStates[index][6] == 0
            ? 1
            : -1; // Draw direction (1: facing right, -1: facing left).

        // Slot 3 can reach the animation length because the frame is advanced at the end of the
        // previous call. This is where a finished animation is handled.
        if (characterStates[index][3] >=
            animationFrames[index][characterStates[index][2]].length) {
            // Knock-out: the result phase starts, the frame rate returns to normal, and the
            // fighter stays on the last frame.
            if (characterStates[index][2] == 12) {
                roundPhase = 2;
                frameDelay = 80;
                // Frame held at last index so later calls keep drawing the lying pose.
                characterStates[index][3] =
                    animationFrames[index][characterStates[index][2]].length - 1;
            } else {
                // The step's dx is copied into standing frame 0. A fighter that walks for one
                // frame and returns to standing therefore keeps moving 4 or 5 px on the next
                // frame, while any other state leaves standing frame 0 with no motion.
                if (characterStates[index][2] == 1)
                    animationOffsets[index][0][0][0] =
                        animationOffsets[index][1][0][0];
                else if (characterStates[index][2] == 2)
                    animationOffsets[index][0][0][0] =
                        animationOffsets[index][2][0][0];
                else animationOffsets[index][0][0][0] = 0;
// Back to standing.
                characterStates[index][3] = 0;
                characterStates[index][2] = 0;
                // 500000 ms marks "not attacking"; it loses every earlier-attack comparison in
                // resolveCollisions against a real start time.
                characterStates[index][13] = 500000;
                characterStates[index][23] = 0;
                // The hitbox is cleared so that a finished projectile no longer collides.
                setHitbox(index, 0, 0, 0, 0, 0);
            }
        }
// Update character's width and height.
        characterStates[index][4] =
            characterFrames[index]
                [animationFrames[index][characterStates[index][2]][characterStates[index][3]]].getWidth();
        // Width and height come from the image about to be drawn, so collisions and clamping use
        // this frame's sprite size.
        characterStates[index][5] =
            characterFrames[index]
                [animationFrames[index][characterStates[index][2]][characterStates[index][3]]].getHeight();
// Update character coordinates based on the animation.
        if (characterStates[index][2] >= 4)
            characterStates[index][0] +=
                animationOffsets[index][characterStates[index][2]][characterStates[index][3]][0]
                    * dir;
        else if (characterStates[index][2] == 3) {
            // Slot 23 steers a jump: 1 adds the step, 2 subtracts it, and 0 or 3 leaves x alone.
            // Example for character 0: frame 4 of the jump moves 9 px.
            switch (characterStates[index][23]) {
                case 1:
                    characterStates[index][0] +=
                        stepSizes[index][characterStates[index][3]];
                    break;
                case 2:
                    characterStates[index][0] -=
                        stepSizes[index][characterStates[index][3]];
            }
        } else
            characterStates[index][0] +=
                animationOffsets[index][characterStates[index][2]][characterStates[index][3]][0];
        // Facing right, x is kept between 0 and 704 minus the opponent's width. Facing left, x is
        // kept at least the sum of both widths.
        if (characterStates[index][6] == 0)
            characterStates[index][0] =
                characterStates[index][0] <= 0
                    ? 0
                    : characterStates[index][0]
                    >= worldWidth
                    - characterStates[opponentOf(index)][4]
                    ? worldWidth
                    - characterStates[opponentOf(index)][4]
                    : characterStates[index][0];
        else
            characterStates[index][0] =
                characterStates[index][0] <= characterStates[index][4]
                    + characterStates[opponentOf(index)][4]
                    ? characterStates[index][4]
                    + characterStates[opponentOf(index)][4]
                    : characterStates[index][0];
        // The y offset applies in every state. Jump offsets -20, -12, -8, -8, 0, 12, 16, 20 add up
        // to 0, so a full jump ends where it began.
        characterStates[index][1] +=
            animationOffsets[index][characterStates[index][2]][characterStates[index][3]][1];
// Snap back to the ground at the end of a jump or fall.
        if (characterStates[index][2] == 3
            && characterStates[index][3]
            == animationFrames[index][characterStates[index][2]].length - 1) {
            // Snaps to the ground on the last jump frame, so a jump cut short by steering or
            // rounding still ends on groundY.
            characterStates[index][1] = groundY;
        }
        // The first five y offsets of state 11 (-12, -8, -4, 12, 12) and of state 12 (-24, -16,
        // -8, 24, 24) each add up to 0, so frame 5 is where the fighter lands. Snapping there also
        // overrides frame 5's own offset.
        if (characterStates[index][2] == 11
            && characterStates[index][3]
            == animationFrames[index][characterStates[index][2]].length
            - 8) {
            characterStates[index][1] = groundY;
        }
        if (characterStates[index][2] == 12
            && characterStates[index][3]
            == animationFrames[index][characterStates[index][2]].length
            - 8) {
            characterStates[index][1] = groundY;
        }
        // A standing fighter is held on the ground every frame.
        if (characterStates[index][2] == 0) characterStates[index][1] = groundY;
// Check whether the two characters have switched sides.
        if (characterStates[index][2] <= 3
            && characterStates[opponentOf(index)][2] <= 3
            && (characterStates[index][6] == 0
            ? characterStates[index][0] + characterStates[index][4] / 2
            : characterStates[index][0] - characterStates[index][4]
            / 2) > (characterStates[opponentOf(index)][6] == 0
            ? characterStates[opponentOf(index)][0]
            + characterStates[opponentOf(index)][4] / 2
            : characterStates[opponentOf(index)][0]
            - characterStates[opponentOf(index)][4]
            / 2)
            && characterStates[index][6] == 0) {
            // The swap runs only for the fighter that faces right and whose centre has passed the
            // opponent's centre, and only while both are in states 0 to 3. Turning changes x from
            // left edge to right edge, so x grows by the width and the sprite stays in place.
            // Example: width 30 at x 300 becomes x 330 facing left.
            characterStates[index][6] = flipLeftFlag; // Turn to face left.
            characterStates[index][0] += characterStates[index][4]; // Re-adjust position.
            characterStates[opponentOf(index)][6] = 0; // Turn to face right.
            // The opponent turns the other way and its anchor moves from right edge to left edge.
            characterStates[opponentOf(index)][0] -= characterStates[opponentOf(index)][4];
            // dir is recomputed so the shadow, projectiles and super positioning below use the new
            // facing.
            dir = characterStates[index][6] == 0
                ? 1
                : -1; // Re-specify draw direction.
        }
// Draw the character's ground shadow.
        graphics.setColor(0x666666);
        // An 18×8 grey ellipse centred under the body: screen x plus half the width toward the
        // front, minus 9.
        graphics.fillArc(
            characterStates[index][0] + scrollX + dir * characterStates[index][4] / 2
                - 9,
            groundY - unitSize, 18, 8, 0, 360);
// Draw the character.
        graphics.setClip(0, arenaTop, canvasWidth, 176);
        // Anchored at the feet, on the left edge when facing right and the right edge when facing
        // left, and mirrored through the slot 6 transform, so both facings overlap the same world
        // span.
        directGraphics.drawImage(
            characterFrames[index][animationFrames[index][characterStates[index][2]][characterStates[index][3]]],
            characterStates[index][0] + scrollX, characterStates[index][1],
            (characterStates[index][6] == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM,
            characterStates[index][6]);
// Draw the special-move projectiles and set their hitboxes.
        if (characterStates[index][22] == 1) {
            // Projectile art depends on the character index and the action state. Each active
            // frame draws the image and writes its rectangle, in screen coordinates that include
            // scrollX, to slots 14 to 18 for resolveCollisions. Early frames draw a coloured
            // charging disc instead.
            switch (index) {
// 兔
                case 0:
                    // Character 0 specials: state 6 throws a rising projectile, state 7 a straight
                    // one with two alternating images, and state 8 a trail of three copies.
                    switch (characterStates[index][2]) {
                        case 6:
                            // For frames 2 to 5 the image moves 14 px forward and 8 px up per
                            // frame from the front edge. Example at frame 5: 28 px past the front
                            // edge and 16 px higher than at frame 3.
                            if (characterStates[index][3] > 1) {
                                if (characterStates[index][3] < 6) {
                                    directGraphics.drawImage(characterFrames[index][14],
                                        characterStates[index][0] + scrollX + dir
                                            * (characterStates[index][4] + 14
                                            * (characterStates[index][3]
                                            - 3)),
                                        characterStates[index][1]
                                            - characterFrames[index][14].getHeight()
                                            - 8 * (characterStates[index][3] - 3),
                                        (characterStates[index][6] == 0
                                            ? Graphics.LEFT
                                            : Graphics.RIGHT) | Graphics.BOTTOM,
                                        characterStates[index][6]);
                                    // The hitbox's left edge is the draw x when facing right;
                                    // facing left, the image's width is subtracted because it is
                                    // right-anchored. Its top is the drawn bottom minus the image
                                    // height.
                                    setHitbox(index, 1, characterStates[index][6] == 0
                                        ? characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 14
                                        * (characterStates[index][3]
                                        - 3))
                                        : characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 14
                                        * (characterStates[index][3]
                                        - 3)) - characterFrames[index][14].getWidth(),
                                        characterStates[index][1]
                                            - characterFrames[index][14].getHeight()
                                            - 8 * (characterStates[index][3] - 3)
                                            - characterFrames[index][14].getHeight(),
                                        characterFrames[index][14].getWidth(),
                                        characterFrames[index][14].getHeight());
                                }
                            } else {
                                // Frames 0 and 1 draw a disc: size 0 gives a 20 px disc and size 2
                                // a 40 px one.
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, 2 * characterStates[index][3],
                                    0xFFFF3399, 0);
                            }
                            break;
                        case 7:
                            if (characterStates[index][3] > 0) {
                                // Images 15 and 16 alternate by frame parity and step 10 px
                                // forward per frame from frame 1.
                                directGraphics.drawImage(characterFrames[index][15
                                        + modulo(characterStates[index][3],
                                    2)],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 10
                                        * (characterStates[index][3]
                                        - 1)),
                                    characterStates[index][1] - 18,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 10
                                    * (characterStates[index][3]
                                    - 1))
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 10
                                    * (characterStates[index][3]
                                    - 1))
                                    - characterFrames[index][15
                                    + modulo(characterStates[index][3],
                                    2)].getWidth(),
                                    characterStates[index][1] - 18
                                        - characterFrames[index][15
                                        + modulo(characterStates[index][3], 2)].getHeight(),
                                    characterFrames[index][15
                                        + modulo(characterStates[index][3], 2)].getWidth(),
                                    characterFrames[index][15
                                        + modulo(characterStates[index][3], 2)].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, 2 * (characterStates[index][3] + 1),
                                    0xFFFF3399, 0);
                            }
                            break;
                        case 8:
                            // Frames 1 to 7 draw up to three copies of image 17, 24 px apart, each
                            // a frame behind the one before.
                            if (characterStates[index][3] > 0) {
                                if (characterStates[index][3] < 8) {
                                    // A copy's step above 3 is replaced by 100, which puts it 2400
                                    // px away, far outside the view, so only copies in steps 0 to
                                    // 3 show.
                                    directGraphics.drawImage(characterFrames[index][17],
                                        characterStates[index][0] + scrollX + dir
                                            * (characterStates[index][4] + 24
                                            * (characterStates[index][3] - 1
                                            <= 3
                                            ?
                                            characterStates[index][3] - 1
                                            : 100)),
                                        characterStates[index][1] - 16,
                                        (characterStates[index][6] == 0
                                            ? Graphics.LEFT
                                            : Graphics.RIGHT) | Graphics.BOTTOM,
                                        characterStates[index][6]);
                                    // The second copy trails one step behind and starts from frame
                                    // 2.
                                    if (characterStates[index][3] > 1)
                                        directGraphics.drawImage(characterFrames[index][17],
                                            characterStates[index][0] + scrollX + dir
                                                * (characterStates[index][4] + 24
                                                * (characterStates[index][3] - 2
                                                <= 3
                                                ?
                                                characterStates[index][3] - 2
                                                : 100)),
                                            characterStates[index][1]
                                                - 16,
                                            (characterStates[index][6] == 0
                                                ? Graphics.LEFT
                                                : Graphics.RIGHT)
                                                | Graphics.BOTTOM,
                                            characterStates[index][6]);
                                    // The third copy trails two steps and starts from frame 3.
                                    if (characterStates[index][3] > 2)
                                        directGraphics.drawImage(characterFrames[index][17],
                                            characterStates[index][0] + scrollX + dir
                                                * (characterStates[index][4] + 24
                                                * (characterStates[index][3] - 3
                                                <= 3
                                                ?
                                                characterStates[index][3] - 3
                                                : 100)),
                                            characterStates[index][1]
                                                - 16,
                                            (characterStates[index][6] == 0
                                                ? Graphics.LEFT
                                                : Graphics.RIGHT)
                                                | Graphics.BOTTOM,
                                            characterStates[index][6]);

                                    // Facing right, the hitbox follows the lead copy with its step
                                    // capped at 3; it covers one image.
                                    setHitbox(index, 1, characterStates[index][6] == 0
                                        ? characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 24
                                        * (characterStates[index][3]
                                        - 1
                                        <= 3
                                        ?
                                        characterStates[index][3] - 1
                                        :
                                        3))
                                        : characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 24
                                        * (characterStates[index][3]
                                        - 1)) - characterFrames[index][17].getWidth(),
                                        characterStates[index][1] - 16
                                            - characterFrames[index][17].getHeight(),
                                        characterFrames[index][17].getWidth(),
                                        characterFrames[index][17].getHeight());
                                }
                            } else {
                                // Frame 0 shows the charging disc, with size 2*(0+1) = 2, the 40
                                // px disc.
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, 2 * (characterStates[index][3] + 1),
                                    0xFFFF3399, 0);
                            }
                            break;
                    }
                    break;
// 虎
                case 1:
                    // Character 1 has projectiles only for states 6 and 7.
                    switch (characterStates[index][2]) {
                        case 6:
                            // From frame 2 image 14 travels 14 px forward per frame along the
                            // ground line.
                            if (characterStates[index][3] > 1) {
                                directGraphics.drawImage(characterFrames[index][14],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 14
                                        * (characterStates[index][3]
                                        - 3)),
                                    characterStates[index][1] - characterFrames[index][14].getHeight(),
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                // Its top is the feet line minus twice the image height, because
                                // the image's bottom sits one height above the feet.
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3] - 3))
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3] - 3))
                                    - characterFrames[index][14].getWidth(), characterStates[index][1]
                                    - 2 * characterFrames[index][14].getHeight(),
                                    characterFrames[index][14].getWidth(),
                                    characterFrames[index][14].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, 2 * characterStates[index][3],
                                    0xFFFF9933, 0);
                            }
                            break;
                        case 7:
                            if (characterStates[index][3] > 0) {
                                // Images 12 and 13 alternate, fixed 5 px inside the front edge
                                // rather than travelling.
                                directGraphics.drawImage(characterFrames[index][12
                                        + modulo(characterStates[index][3],
                                    2)],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4]
                                        - 5),
                                    characterStates[index][1] - 5,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 5)
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 5) - characterFrames[index][12
                                    + modulo(characterStates[index][3], 2)].getWidth(),
                                    characterStates[index][1] - 5
                                        - characterFrames[index][12
                                        + modulo(characterStates[index][3], 2)].getHeight(),
                                    characterFrames[index][12
                                        + modulo(characterStates[index][3], 2)].getWidth(),
                                    characterFrames[index][12
                                        + modulo(characterStates[index][3], 2)].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, 2 * characterStates[index][3],
                                    0xFFFF9933, 0);
                            }
                            break;
                    }
                    break;
// 牛
                case 2:
                    // Character 2: state 6 first throws image 15 forward, then from frame 5 raises
                    // a column of image 10; state 7 sends image 13 forward.
                    switch (characterStates[index][2]) {
                        case 6:
                            // For frames 2 to 4 the image moves 8 px forward and 5 px down per
                            // frame.
                            if (characterStates[index][3] > 1 && characterStates[index][3] < 5) {
                                directGraphics.drawImage(characterFrames[index][15],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 8
                                        * (characterStates[index][3] - 2)),
                                    characterStates[index][1] - characterFrames[index][15].getHeight()
                                        + (characterStates[index][3] - 2) * 5,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1,
                                    characterStates[index][6] == 0
                                        ? characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 8
                                        * (characterStates[index][3] - 2))
                                        : characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 8
                                        * (characterStates[index][3] - 2))
                                        - characterFrames[index][15].getWidth(),
                                    characterStates[index][1]
                                        - characterFrames[index][15].getHeight() + (characterStates[index][3]
                                        - 2) * 5
                                        -
                                        characterFrames[index][15].getHeight(),
                                    characterFrames[index][15].getWidth(),
                                    characterFrames[index][15].getHeight());
                            } else if (characterStates[index][3] >= 5) {
                                // From frame 5 three copies of image 10 stack upward in a column 4
                                // px beyond the front edge.
                                for (int part = 0; part < 3; part++)
                                    directGraphics.drawImage(characterFrames[index][10],
                                        characterStates[index][0] + scrollX + dir
                                            * (characterStates[index][4] + 4),
                                        characterStates[index][1] - characterFrames[index][10].getHeight()
                                            * part,
                                        (characterStates[index][6] == 0
                                            ? Graphics.LEFT
                                            : Graphics.RIGHT) | Graphics.BOTTOM,
                                        characterStates[index][6]);
                                // The hitbox spans the whole stacked column, three image heights
                                // tall.
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 4)
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 4)
                                    - characterFrames[index][10].getWidth(),
                                    characterStates[index][1] - characterFrames[index][10].getHeight()
                                        * 3, characterFrames[index][10]
                                    .getWidth(),
                                    characterFrames[index][10].getHeight() * 3);
                            } else {
                                // This disc uses the frame number itself as size, so frame 0 gives
                                // a 20 px disc and frame 1 a 40 px one.
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16,
                                    characterStates[index][3],
                                    0xFF9999cc, 0);
                            }
                            break;
                        case 7:
                            if (characterStates[index][3] > 1) {
                                // From frame 2 image 13 moves 14 px forward per frame, 18 px above
                                // the feet.
                                directGraphics.drawImage(characterFrames[index][13],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 14
                                        * (characterStates[index][3] - 3)),
                                    characterStates[index][1] - 18,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3] - 3))
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3] - 3))
                                    - characterFrames[index][13].getWidth(), characterStates[index][1]
                                    - 18
                                    -
                                    characterFrames[index][13].getHeight(),
                                    characterFrames[index][13].getWidth(),
                                    characterFrames[index][13].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, 2 * characterStates[index][3],
                                    0xFF9999cc, 0);
                            }
                    }
                    break;
// 鸡
                case 3:
                    // Character 3 has three projectile states: two travelling ones and one fixed
                    // near the body.
                    switch (characterStates[index][2]) {
                        case 6:
                            if (characterStates[index][3] > 1) {
                                // Images 1 and 2 alternate by frame parity while moving 14 px
                                // forward per frame.
                                directGraphics.drawImage(characterFrames[index][1
                                        + modulo(characterStates[index][3],
                                    2)],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 14
                                        * (characterStates[index][3]
                                        - 3)),
                                    characterStates[index][1] - 6,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3]
                                    - 3))
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3]
                                    - 3))
                                    -
                                    characterFrames[index][1
                                        + modulo(characterStates[index][3], 2)].getWidth(),
                                    characterStates[index][1] - 6
                                        - characterFrames[index][1
                                        + modulo(characterStates[index][3], 2)].getHeight(),
                                    characterFrames[index][1 + modulo(characterStates[index][3], 2)]
                                        .getWidth(),
                                    characterFrames[index][1 + modulo(characterStates[index][3],
                                                2)].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16,
                                    2 * characterStates[index][3],
                                    0xFF669933, 0);
                            }
                            break;
                        case 7:
                            if (characterStates[index][3] > 1) {
                                // Image 14 stays fixed 12 px back from the front edge.
                                directGraphics.drawImage(characterFrames[index][14],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] - 12),
                                    characterStates[index][1] - 18,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 12)
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 12)
                                    - characterFrames[index][14].getWidth(), characterStates[index][1]
                                    - 18
                                    -
                                    characterFrames[index][14].getHeight(),
                                    characterFrames[index][14].getWidth(),
                                    characterFrames[index][14].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16,
                                    2 * characterStates[index][3],
                                    0xFF669933, 0);
                            }
                            break;
                        case 8:
                            if (characterStates[index][3] > 1) {
                                // Image 16 moves 14 px forward per frame, 6 px above the feet.
                                directGraphics.drawImage(characterFrames[index][16],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 14
                                        * (characterStates[index][3]
                                        - 3)),
                                    characterStates[index][1] - 6,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3]
                                    - 3))
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3]
                                    - 3))
                                    -
                                    characterFrames[index][16].getWidth(),
                                    characterStates[index][1] - 6
                                        - characterFrames[index][16].getHeight(),
                                    characterFrames[index][16].getWidth(),
                                    characterFrames[index][16].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16,
                                    2 * characterStates[index][3],
                                    0xFF669933, 0);
                            }
                            break;
                    }
                    break;
// 猪
                case 4:
                    // Character 4: state 6 throws image 13, state 7 turns the body itself into the
                    // hitbox, and state 8 shows alternating images 11 and 12.
                    switch (characterStates[index][2]) {
                        case 6:
                            if (characterStates[index][3] > 1) {
                                directGraphics.drawImage(characterFrames[index][13],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] + 14
                                        * (characterStates[index][3]
                                        - 3)),
                                    characterStates[index][1] - 12,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3]
                                    - 3))
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] + 14
                                    * (characterStates[index][3]
                                    - 3))
                                    - characterFrames[index][13].getWidth(), characterStates[index][1]
                                    - 12
                                    -
                                    characterFrames[index][13].getHeight(),
                                    characterFrames[index][13].getWidth(),
                                    characterFrames[index][13].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16,
                                    2 * characterStates[index][3],
                                    0xFF999999, 0);
                            }
                            break;
                        case 7:
// The body itself is the hitbox for frames 1 to 3.
                            if (characterStates[index][3] > 0 && characterStates[index][3] < 4) {
                                // Facing left, the body's left edge is x minus width, because x is
                                // the right edge.
                                setHitbox(index, 1,
                                    characterStates[index][6] ==
                                        0 ? characterStates[index][0] + scrollX : characterStates[index][0] + scrollX - characterStates[index][4],
                                    characterStates[index][1] - characterStates[index][5],
                                    characterStates[index][4],
                                    characterStates[index][5]);
                            }
                            break;
                        case 8:
                            if (characterStates[index][3] > 0) {
                                // Images 11 and 12 alternate 5 px inside the front edge from frame
                                // 1.
                                directGraphics.drawImage(characterFrames[index][11
                                        + modulo(characterStates[index][3],
                                    2)],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4]
                                        - 5),
                                    characterStates[index][1] - 5,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 5)
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 5) - characterFrames[index][11
                                    + modulo(characterStates[index][3], 2)].getWidth(),
                                    characterStates[index][1] - 5
                                        - characterFrames[index][11
                                        + modulo(characterStates[index][3], 2)].getHeight(),
                                    characterFrames[index][11
                                        + modulo(characterStates[index][3], 2)].getWidth(),
                                    characterFrames[index][11
                                        + modulo(characterStates[index][3], 2)].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, 2
                                    * (characterStates[index][3] + 1),
                                    0xFF999999, 0);
                            }
                            break;
                    }
                    break;
// 蛇
                case 5:
                    // Character 5: state 6 places image 13 just inside the front edge, and state 7
                    // raises a column of image 9 from frame 3.
                    switch (characterStates[index][2]) {
                        case 6:
                            if (characterStates[index][3] > 1) {
                                directGraphics.drawImage(characterFrames[index][13],
                                    characterStates[index][0] + scrollX + dir
                                        * (characterStates[index][4] - 3),
                                    characterStates[index][1] - 18,
                                    (characterStates[index][6] == 0
                                        ? Graphics.LEFT
                                        : Graphics.RIGHT) | Graphics.BOTTOM,
                                    characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 3)
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4] - 3)
                                    -
                                    characterFrames[index][13].getWidth(),
                                    characterStates[index][1] - 18
                                        -
                                        characterFrames[index][13].getHeight(),
                                    characterFrames[index][13].getWidth(),
                                    characterFrames[index][13].getHeight());
                            } else {
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16,
                                    2 * characterStates[index][3],
                                    0xFF00CCCC, 0);
                            }
                            break;
                        case 7:
                            if (characterStates[index][3] > 2) {
                                // Three copies of image 9 stack upward 14 px inside the front
                                // edge.
                                for (int part = 0; part < 3; part++)
                                    directGraphics.drawImage(characterFrames[index][9],
                                        characterStates[index][0] + scrollX + dir
                                            * (characterStates[index][4]
                                            - 14),
                                        characterStates[index][1] - characterFrames[index][9].getHeight()
                                            * part,
                                        (characterStates[index][6] == 0
                                            ? Graphics.LEFT
                                            : Graphics.RIGHT) | Graphics.BOTTOM,
                                        characterStates[index][6]);
                                setHitbox(index, 1, characterStates[index][6] == 0
                                    ? characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4]
                                    - 14)
                                    : characterStates[index][0] + scrollX + dir
                                    * (characterStates[index][4]
                                    - 14)
                                    -
                                    characterFrames[index][9].getWidth(),
                                    characterStates[index][1] - characterFrames[index][9].getHeight()
                                        * 3, characterFrames[index][9]
                                    .getWidth(),
                                    characterFrames[index][9].getHeight() * 3);
                            } else {
                                // Charging disc with size frame+1, so frame 0 already gives the 40
                                // px disc.
                                drawBurst(graphics,
                                    characterStates[index][0] + scrollX + dir * 10,
                                    characterStates[index][1] - 16, characterStates[index][3]
                                    +
                                    1,
                                    0xFF00CCCC, 0);
                            }
                            break;
                    }
                    break;
            }
        }
// Sound cues while falling after a hit or landing from a jump.
        if (characterStates[index][2] > 10
            && (characterStates[index][3] == 5
            || characterStates[index][3] == 9)
            && !soundOff) {
            // States 11 and 12 play this cue on frames 5 and 9. Every sound call first stops
            // whatever is playing.
            soundPlayer.stopAll();
            soundPlayer.playSound5();
        }
        // Frame 8 is the last frame of the nine-frame jump, the landing.
        if (characterStates[index][2] == 3 && characterStates[index][3] == 8 && !soundOff) {
            soundPlayer.stopAll();
            soundPlayer.playSound5();
        }
        // The frame advances after drawing. drawFighterEffects, which runs later in the same
        // paint, uses frame minus 1 to find the image just shown. The value may now equal the
        // animation length, which the next call or the super block below handles.
        characterStates[index][3]++;
// Super move: the fighter chains a fixed sequence of attacks next to the opponent.
        if (characterStates[index][7] == 1) {
            // The action state for each of the 8 steps of a character's super. Step 0 is the
            // standing state the super starts from, so seven attacks follow.
            short[][] superSequence = {
                {0, 6, 5, 5, 4, 4, 7, 8},
                {0, 5, 5, 4, 6, 4, 7, 8},
                {0, 5, 5, 4, 6, 7, 4, 8},
                {0, 6, 5, 4, 6, 7, 4, 5},
                {0, 7, 5, 5, 6, 7, 5, 4},
                {0, 4, 4, 6, 6, 6, 7, 4},
            };
            // Each frame the fighter is placed one and a half opponent widths behind the
            // opponent's anchor. Example: width 30 gives 60-15 = 45 px, so facing right x becomes
            // opponent x - 45.
            characterStates[index][0] =
                characterStates[opponentOf(index)][0] - dir
                    * (characterStates[opponentOf(index)][4] * 2
                    - characterStates[opponentOf(index)][4] / 2);
            // Finishing a step's animation moves to the next step here, before the frame check at
            // the top of the next call could return the fighter to standing.
            if (characterStates[index][3]
                == animationFrames[index][characterStates[index][2]].length) {
                characterStates[index][3] = 0;
                // Clearing the damage flag lets each attack in the sequence deal damage once; the
                // draw flag re-enables its projectile.
                characterStates[index][19] = 0;
                characterStates[index][22] = 1;
// Next step of the sequence.
                characterStates[index][8]++;
// When the sequence ends, restore the fighter and knock the opponent down.
                if (characterStates[index][8] == superSequence[index].length) {
                    characterStates[index][7] = 0;
                    characterStates[index][8] = 0;
                    characterStates[index][2] = 0;
                    // The fighter returns to the position saved in slot 9 when the super began.
                    characterStates[index][0] = characterStates[index][9];
                    characterStates[index][19] = 0;
                    // Ending the super knocks the opponent into state 11 from its first frame.
                    characterStates[opponentOf(index)][2] = 11;
                    characterStates[opponentOf(index)][3] = 0;
                } else characterStates[index][2] = superSequence[index][characterStates
                    [index]
                    [8]];
            }
        }
    }

// Draw hit effects.
    protected void drawFighterEffects(short index) {
// Per character and frame image: hit point x offset, y offset, width, height.
        short[][][] effectTable = {
            {
                {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
                {19, 5, 8, 8}, {11, 0, 6, 13}, {15, 0, 7, 13}, {0, 0, 0, 0}, {18, 7, 8, 6},
                {16, 7, 7, 6}, {22, 0, 7, 9}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 17, 17},
                {0, 0, 11, 11}, {0, 0, 10, 9}, {0, 0, 19, 8},
            },
            {
                {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {25, 7, 11, 9},
                {0, 0, 0, 0}, {0, 0, 0, 0}, {24, 4, 11, 8}, {27, 5, 11, 8}, {0, 0, 0, 0},
                {16, 0, 9, 28}, {22, 2, 10, 10}, {0, 0, 24, 26}, {0, 0, 15, 27}, {0, 0, 32, 14},
                {0, 0, 0, 0},
            },
            {
                {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
                {0, 0, 0, 0}, {28, 3, 10, 5}, {28, 3, 11, 9}, {20, 0, 13, 29}, {0, 0, 0, 0},
                {0, 0, 26, 24}, {25, 7, 10, 6}, {21, 0, 10, 31}, {0, 0, 28, 9}, {0, 0, 0, 0},
                {0, 0, 5, 5},
            },
            {
                {0, 0, 0, 0}, {0, 0, 32, 31}, {0, 0, 32, 23}, {0, 0, 0, 0}, {0, 0, 0, 0},
                {0, 0, 0, 0}, {18, 2, 7, 9}, {0, 0, 0, 0}, {12, 0, 9, 19}, {20, 5, 8, 5},
                {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 19, 23},
                {0, 0, 0, 0}, {0, 0, 3, 3},
            },
            {
                {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {22, 8, 10, 7},
                {0, 0, 0, 0}, {20, 4, 9, 5}, {0, 0, 0, 0}, {22, 2, 9, 7}, {20, 4, 15, 15},
                {10, 0, 12, 24}, {0, 0, 20, 25}, {0, 0, 25, 24}, {0, 0, 25, 17}, {0, 0, 0, 0},
            },
            {
                {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
                {19, 9, 9, 5}, {13, 0, 10, 27}, {26, 7, 14, 5}, {0, 0, 0, 0}, {19, 71, 26, 24},
                {0, 0, 0, 0}, {19, 0, 7, 26}, {18, 0, 13, 14}, {0, 0, 50, 6},
            },
        };
        // Effect offsets are stored for a right-facing fighter; dir mirrors them.
        int dir = characterStates[index][6] == 0
            ? 1
            : -1;
        // updateFighter has already advanced slot 3, so the image just drawn is the previous
        // frame. The index is held at 0 when slot 3 is 0.
        int frameIdx = characterStates[index][3] - 1 < 0
            ? 0
            : characterStates[index][3] - 1;
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // A projectile hit is drawn at the centre of the stored hitbox, which is already in screen
        // coordinates. The hitbox and draw flag are then cleared, so the projectile stops
        // colliding and is no longer drawn for the rest of the move.
        if (characterStates[index][14] == 1) {
// The effect is drawn at the centre of the projectile hitbox.
            if (characterStates[index][20] == 1)
                drawBurst(graphics,
                    characterStates[index][15] + characterStates[index][17] / 2,
                    characterStates[index][16] + characterStates[index][18] / 2, 1,
                    0xFFFAF2AE, 1);
            else if (characterStates[index][20] == 2)
                drawBlockEffect(characterStates[index][15] + characterStates[index][17] / 2,
                    characterStates[index][16] + characterStates[index][18] / 2,
                    0xFFFAF2AE);
            characterStates[index][14] = 0;
            characterStates[index][22] = 0;
        } else if (effectTable[index][
            animationFrames[index]
                [characterStates[index][2]][frameIdx]][3]
            != 0) {
            // A body hit is placed from effectTable for the image just drawn, and only if that
            // entry has a height. Example: character 0 image 5 is {19, 5, 8, 8}; facing right at
            // screen x 100, feet 159 and height 40, the spark lands at x 100+19+8 = 127 and y
            // 159-40+5+4 = 128.
            if (characterStates[index][20] == 1) {
                drawBurst(graphics,
                    scrollX + characterStates[index][0]
                        + dir * effectTable[index][animationFrames
                        [index][characterStates[index][2]]
                        [frameIdx]][0] + dir * effectTable[index]
                        [animationFrames[index]
                        [characterStates[index][2]][frameIdx]][2],
                    characterStates[index][1] - characterStates[index][5]
                        + effectTable[index]
                        [animationFrames[index][characterStates[index][2]]
                        [frameIdx]][1]
                        + effectTable[index][animationFrames[index]
                        [characterStates[index][2]]
                        [frameIdx]][3] / 2, 1,
                    0xffffffff, 1);
            } else if (characterStates[index][20] == 2)
                drawBlockEffect(scrollX + characterStates[index][0]
                        + dir * effectTable[index]
                        [animationFrames[index][characterStates[index][2]]
                        [frameIdx]][0] + dir * effectTable[index][animationFrames
                        [index][characterStates[index][2]]
                        [frameIdx]][2],
                    characterStates[index][1] - characterStates[index][5]
                        + effectTable[index]
                        [animationFrames[index][characterStates[index][2]]
                        [frameIdx]][1]
                        + effectTable[index][animationFrames[index]
                        [characterStates[index][2]][frameIdx]][3] / 2,
                    0x66666666);
        }
        // The effect type is cleared so each hit or block is drawn once.
        characterStates[index][20] = 0;
    }

// Effect: a colored disc (mode 0) or the hit spark image with its sound (other modes).
    protected void drawBurst(Graphics graphics, int x, int y, int size,
                             int color, int mode) {
        // Mode 0 is the coloured charging disc; any other mode is the hit spark.
        if (mode == 0) {
            graphics.setColor(color);
            // Radius steps k = min(size+1, 2), giving a disc k*20 px wide centred on (x, y).
            // Example: size 0 gives a 20 px disc and size 1 or more a 40 px one.
            graphics.fillArc(x - (size + 1 > 2
                ?
                2
                : size + 1) * (2 * unitSize + unitSize / 2), y
                    - (size + 1 > 2 ? 2 : size + 1) * (2 * unitSize + unitSize / 2),
                (size + 1 > 2 ? 2 : size + 1) * (4 * unitSize + unitSize),
                (size + 1 > 2 ? 2 : size + 1) * (4 * unitSize + unitSize), 0,
                360);
        }
        else {
            // Each hit spark plays the hit sound once.
            if (!soundOff) {
                soundPlayer.stopAll();
                soundPlayer.playSound1();
            }
            // Spark image centred on the point.
            graphics.drawImage(effectImages[7], x, y,
                Graphics.VCENTER | Graphics.HCENTER);
        }
    }

// Random colored streaks across the arena.
    protected void drawSparks() {
        // Each of the 9 streaks takes one of these six colours at random.
        int[] colors = {0xff0000, 0xffff00, 0xff00ff, 0x00ff00, 0x00ffff, 0x0000ff};
        int x, lineY, lineW, lineH;

        for (short spark = 0; spark < frameCount * unitSize - 3; spark++) {
            graphics.setColor(colors[randomInt(6)]);
            // x from -3 to 4, so streaks start just around the left edge.
            x = 4 - randomInt(2 * 4);
            lineY = randomInt(128);
            // 168 to 183 px wide, spanning about the whole screen.
            lineW = 168 + randomInt(2 * 8);
            // 1 or 2 px high, at a random row within the 128 px arena.
            lineH = 1 + randomInt(2);
            graphics.fillRect(x, lineY + arenaTop, lineW, lineH);
        }
    }

// Effect: translucent oval with the block sound.
    protected void drawBlockEffect(int x, int y, int color) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        directGraphics.setARGBColor(color);
        // A 12×18 oval whose top left is at (x-6, y-8). The ARGB colour set above lets it be
        // translucent.
        graphics.fillArc(x - 3 * 2, y - 4 * 2, 3 * 4, 18,
            0, 360);
        if (!soundOff) {
            soundPlayer.stopAll();
            soundPlayer.playSound4();
        }
    }

// Health bars, energy bars, portraits, round wins and timer of the battle screen.
    protected void drawHud() {
        // Health and energy bars are all 77×7 px, with 74 px of fill inside a 1 px border.
        int barW = 77, barH = 7;
        int leftX = 0, leftY = 32;
        int rightBarW = 77, rightBarH = 7;
        // The right bars start at x 176-77-1 = 98.
        int rightX = canvasWidth - rightBarW - 1, rightY = 32;
        int bottomBarW = 77, bottomBarH = 7;
        // Energy bars sit at y 208-7-18 = 183, above the soft keys.
        int bottomLeftX = 0, bottomY = canvasHeight - bottomBarH - 18;
        int bottomRightW = 77, bottomRightH = 7;
        int bottomRightX = canvasWidth - bottomRightW - 1,
            bottomRightY =
                canvasHeight - bottomRightH - 18;

        graphics.setClip(0, 0, canvasWidth, canvasHeight);
// The trailing damage bar shrinks by one each frame.
        characterStates[playerIndex][21] = --characterStates[playerIndex][21]
            <= 0
            ? 0
            : characterStates[playerIndex][21];
        // Pre-decrement, then clamp at 0. A trail of 6 shows as 5, 4, … on later frames and then
        // stays at 0.
        characterStates[enemyIndex][21] = --characterStates[enemyIndex][21] <=
            0
            ? 0
            : characterStates[enemyIndex][21];

// Health bar backgrounds.
        graphics.setColor(0xffffff);
        graphics.fillRect(leftX + 1, leftY + 1, barW - 1, barH - 1);
        graphics.fillRect(rightX + 1, rightY + 1, rightBarW - 1, rightBarH - 1);

// Trailing damage.
        graphics.setColor(0xff0000);
        // The red bar covers health plus trailing damage, and the yellow bar drawn next covers
        // health only, so recent damage shows as a shrinking red tail. Example: health 60 and
        // trail 6 draw 48 px red under 44 px yellow.
        graphics.fillRect(leftX + 2, leftY + 2,
            (characterStates[playerIndex][11] + characterStates[playerIndex][21])
                * (barW - 3) / maxHealth, barH - 3);
        // The enemy's bar fills from the right end: x is 174 minus the fill width.
        graphics.fillRect(rightX - 1 + rightBarW - (characterStates[enemyIndex][11]
                + characterStates[enemyIndex][21]) * (rightBarW - 3)
                / maxHealth,
            rightY + 2, (characterStates[enemyIndex][11] + characterStates[enemyIndex][21])
                * (rightBarW - 3) / maxHealth, rightBarH - 3);
// Remaining health.
        graphics.setColor(0xffff00);
        // Yellow remaining health over the red trail.
        graphics.fillRect(leftX + 2, leftY + 2,
            characterStates[playerIndex][11] * (barW - 3) / maxHealth, barH - 3);
        graphics.fillRect(rightX - 1 + rightBarW - characterStates[enemyIndex][11]
                * (rightBarW - 3)
                / maxHealth, rightY + 2,
            characterStates[enemyIndex][11] * (barW - 3) / maxHealth, rightBarH - 3);
// Health bar borders.
        graphics.setColor(0x999999);
        graphics.drawRoundRect(leftX, leftY, barW, barH, 2, 2);
        graphics.drawRoundRect(rightX, rightY, rightBarW, rightBarH, 2, 2);

// Energy bar backgrounds.
        graphics.setColor(0xffffff);
        graphics.fillRect(bottomLeftX + 1, bottomY + 1, bottomBarW - 1, bottomBarH - 1);
        graphics.fillRect(bottomRightX + 1, bottomRightY + 1, bottomRightW - 1,
            bottomRightH - 1);

// Current energy.
        graphics.setColor(0x441BDC);
        // Fill is energy*74/30 px. Example: 15 energy draws 37 px.
        graphics.fillRect(bottomLeftX + 2, bottomY + 2,
            characterStates[playerIndex][12] * (bottomBarW - 3) / maxEnergy,
            bottomBarH - 3);
        // The enemy's energy fills from the right edge inward.
        graphics.fillRect(bottomRightX + bottomRightW - characterStates[enemyIndex][12]
                * (bottomRightW - 3)
                / maxEnergy - 1,
            bottomRightY + 2, characterStates[enemyIndex][12] * (bottomRightW - 3)
                / maxEnergy,
            bottomRightH - 3);
// Full energy segments, blinking.
        graphics.setColor(characterStates[playerIndex][10] == 1
            ? 0x441BDC
            : 0x66FFCC);
        // One 24 px segment per full 10 energy, 25 px apart, so 30 energy fills all three. The
        // blink colour follows only the player's counter and serves both sides.
        for (int seg = 0; seg < characterStates[playerIndex][12] / 10; seg++) {
            graphics.fillRect(bottomLeftX + 2 + seg * ((bottomBarW - 3) / 3 + 1), bottomY + 2,
                (bottomBarW - 3) / 3, bottomBarH - 3);
        }

        // The enemy's segments are laid from the right end inward.
        for (int seg = 0; seg < characterStates[enemyIndex][12] / 10; seg++) {
            graphics.fillRect(
                bottomRightX +
                    bottomRightW
                    - seg * ((bottomRightW - 3) / 3 + 1)
                    - ((bottomRightW - 3) / 3 + 1), bottomRightY + 2,
                (bottomRightW - 3) / 3, bottomRightH - 3);
        }

// Draw white separators.
        graphics.setColor(0xffffff);
        // White dividers at 24 and 49 px mark the three 10-point sections.
        graphics.drawLine(bottomLeftX + 2 + (bottomBarW - 3) * 1 / 3, bottomY + 2,
            bottomLeftX + 2 + (bottomBarW - 3) * 1 / 3, bottomY + 2 + bottomBarH - 3);
        graphics.drawLine(bottomLeftX + 2 + (bottomBarW - 3) * 2 / 3, bottomY + 2,
            bottomLeftX + 2 + (bottomBarW - 3) * 2 / 3, bottomY + 2 + bottomBarH - 3);
        graphics.drawLine(bottomRightX + 2 + (bottomRightW - 3) * 1 / 3, bottomRightY + 2,
            bottomRightX + 2 + (bottomRightW - 3) * 1 / 3,
            bottomRightY + 2 + bottomRightH - 3);
        graphics.drawLine(bottomRightX + 2 + (bottomRightW - 3) * 2 / 3, bottomRightY + 2,
            bottomRightX + 2 + (bottomRightW - 3) * 2 / 3,
            bottomRightY + 2 + bottomRightH - 3);
        graphics.setColor(0x999999);
        graphics.drawRoundRect(bottomLeftX, bottomY, bottomBarW, bottomBarH, 2, 2);
        graphics.drawRoundRect(bottomRightX, bottomRightY, bottomRightW, bottomRightH, 2, 2);
        // Pack 16 image 2 is drawn over the bottom bar area.
        graphics.drawImage(hudImages[2], 0, bottomY - 4, Graphics.TOP
            | Graphics.LEFT);

// Draw the health panel and portraits.
        graphics.drawImage(hudImages[0], 0, leftY - unitSize * 8,
            Graphics.TOP | Graphics.LEFT);
        // Player portrait at the top left at y (32-18)/2 = 7. The enemy's portrait is mirrored and
        // right-anchored at x 173.
        directGraphics.drawImage(selectIconImages[playerIndex], 3,
            (leftY - 18) / 2, Graphics.TOP | Graphics.LEFT, 0);
        directGraphics.drawImage(selectIconImages[enemyIndex],
            173, (rightY - 18) / 2,
            Graphics.TOP | Graphics.RIGHT, flipLeftFlag);
// Round wins.
        graphics.setColor(0xff0000);
        // Red 6 px squares, 9 px apart, one per round won. The player's run right from x 30 and
        // the enemy's left from x 141.
        for (int seg = 0; seg < characterStates[playerIndex][25]; seg++) {
            graphics.fillRect(
                leftX + 8 + 22 + seg * 9,
                (leftY + 24) / 2 - 6, 6, 6);
        }
        for (int seg = 0; seg < characterStates[enemyIndex][25]; seg++) {
            graphics.fillRect(
                141 - seg * 9,
                (rightY + 24) / 2 - 6, 6, 6);
        }
// Draw the round timer.
        drawNumber(timeLeft,
            (timeLeft < 100
                ?
                canvasWidth / 2
                : canvasWidth / 2 + 4),
            leftY - 6);
        // Left label "menu" and right label "pause", matching the battle keys in handleInput.
        drawSoftKeys(3, 5, 0xCC9900);
    }

// Pause menu.
    protected void drawPauseMenu() {
        // Row order matches handleInput: 0 resume, 1 back to the menu, 2 exit.
        String[] items = {"返回游戏", "返回菜单", "退出游戏"};

        // Translucent white panel over the frozen fight screen, which is not redrawn underneath.
        directGraphics.setARGBColor(0x66FFFFFF);
        graphics.fillRect(24, 59, 127, 103);
        graphics.setColor(0xff0000);
        graphics.drawRect(24, 59, 127, 103);
        graphics.setColor(0xffff00);
// Draw the options.
        for (short item = 0; item < items.length; item++) {
            graphics.drawString(items[item], canvasWidth / 2, 81 + item * 22, Graphics.HCENTER
                | Graphics.TOP);
        }
// Highlight the selected item.
        graphics.setColor(0xff0000);
        // The selected row is drawn again in red over its yellow copy.
        graphics.drawString(items[menuIndex], canvasWidth / 2, 81 + menuIndex * 22, Graphics.HCENTER
            | Graphics.TOP);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // Left label "OK" and right label "back".
        drawSoftKeys(1, 2, 0xCC9900);
    }

// Paused screen.
    protected void drawPaused() {
        // Same panel as the pause menu, with only a message and a hint to resume with the right
        // soft key.
        directGraphics.setARGBColor(0x66FFFFFF);
        graphics.fillRect(24, 59, 127, 103);
        graphics.setColor(0xff0000);
        graphics.drawRect(24, 59, 127, 103);
        graphics.drawString("暂停……", canvasWidth / 2, 79, Graphics.HCENTER
            | Graphics.TOP);
        graphics.drawString("右软键继续", canvasWidth / 2, 127, Graphics.HCENTER
            | Graphics.TOP);
        // Only the right "back" label; handleInput resumes on that key alone.
        drawSoftKeys(0, 2, 0xCC9900);
    }

// Draws a number with digit images, right to left from x.
    protected void drawNumber(int value, int x, int y) {
        // Counts digits drawn so each next digit goes 7 px further left.
        int digitIndex = 0;
        // Draws the lowest digit first at x and nothing for 0 or a negative value. Example: 87
        // draws 7 at x, then 8 at x-7.
        while (value > 0) {
            // Both branches give value % 10 for non-negative input.
            graphics.drawImage(digitImages[value >= 10
                    ? modulo(value, 10)
                    : value],
                x - digitIndex * 7, y, 0);
            // Drops the digit just drawn.
            value /= 10;
            digitIndex++;
        }
    }

// Round state.
    protected void drawRoundState() {
        int boxW, boxH;

        // Phase 1 has no overlay; phases 0 and 2 run their own timers here.
        switch (roundPhase) {
// Round start countdown.
            case 0:
                // The clip matches the panel so nothing spills outside it.
                graphics.setClip(24, 59, 128, 104);
                directGraphics.setARGBColor(0x66FFFFFF);
                graphics.fillRect(24, 59, 127, 103);
                graphics.setColor(0xff0000);
                graphics.drawRect(24, 59, 127, 103);
                graphics.drawString("倒计时……", canvasWidth / 2, 105,
                    Graphics.HCENTER | Graphics.BOTTOM);
                // Counts down 3 for frames 0 to 7, 2 for 8 to 15 and 1 for 16 to 23.
                graphics.drawString((3 - stateTimer / 8) + "",
                    canvasWidth / 2, 119, Graphics.HCENTER
                        | Graphics.BOTTOM);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                // After 24 frames (about 1.9 s) fighting starts and the round clock begins.
                if (++stateTimer >= 24) {
                    roundPhase = 1;
                    roundStartMs = currentTimeMillis();
                    stateTimer = 0;
                }
                break;
// Round result display.
            case 2:
                String[] names = {"兔", "虎", "牛", "鸡", "猪", "蛇"};
                boxW = 32;
                boxH = 32;
                // Timeline of phase 2: frames 0 to 23 show round win or loss, frames 24 to 36 the
                // match result if someone now has two wins, then black until frame 48, when
                // nextRound runs.
                if (stateTimer < 24) {
                    // Round wins are counted at frame 1 only, so each result is added exactly
                    // once.
                    if (stateTimer == 1) {
                        if (characterStates[playerIndex][24] == 2)
                            characterStates[enemyIndex][25]++;
                        else if (characterStates[playerIndex][24] ==
                            1)
                            characterStates[playerIndex][25]++;
                    }
                    graphics.setClip(24, 59, 128, 104);
                    directGraphics.setARGBColor(0x66FFFFFF);
                    graphics.fillRect(24, 59, 127, 103);
                    graphics.setColor(0xff0000);
                    graphics.drawRect(24, 59, 127, 103);
                    graphics.setColor(0xff0000);
                    // Text follows the player's slot 24 result: "round won" for 1, "round lost"
                    // otherwise.
                    graphics.drawString(
                        characterStates[playerIndex][24] == 1
                            ? "本场胜利"
                            : "本场失败", canvasWidth / 2, 98,
                        Graphics.HCENTER | Graphics.BOTTOM);
                } else if (stateTimer > 36) {
                    fillBackground(0x000000);
                } else {
// The match result is shown only when someone has won two rounds.
                    if ((characterStates[playerIndex][25] == 2)
                        ||
                        characterStates[enemyIndex][25] == 2) {
                        // A match result screen showing the winner's first sprite frame framed at
                        // the top and both names marked win or loss.
                        fillBackground(0x960202);
                        graphics.setColor(0xffffff);
                        graphics.drawRect((canvasWidth - boxW) / 2 - 2, 16, boxW + 3, boxH + 3);
                        graphics.setColor(0xffff00);
                        graphics.fillRect((canvasWidth - boxW) / 2, 18, boxW, boxH);
                        graphics.setClip((canvasWidth - boxW) / 2 + 1, 16 + 3, boxW - 2,
                            boxH - 2);
                        // The winner is the player when slot 24 is 1, otherwise the enemy.
                        graphics.drawImage(
                            characterFrames[characterStates[playerIndex]
                                [24] == 1
                                ? playerIndex
                                : enemyIndex][0],
                            (canvasWidth - boxW) / 2 + boxW / 2,
                            18, Graphics.HCENTER
                                | Graphics.TOP);
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        graphics.setColor(0xffff00);
                        graphics.drawString(
                            characterStates[playerIndex][24] == 1
                                ? names[playerIndex] + ":胜利        " +
                                names[enemyIndex] + ":失败"

                                : names[playerIndex] + ":失败        " +
                                names[enemyIndex] + ":胜利"
                            , canvasWidth / 2, 111, Graphics.HCENTER
                                | Graphics.TOP);
                    } else stateTimer = 37;
                }
                // At frame 48, about 3.8 s, the next round or stage is set up. A non-deciding
                // round jumps to 37 and reaches 48 sooner.
                if (++stateTimer == 48) nextRound();
        }
    }

    protected void setMagentaColor() {
        graphics.setColor(0xff00ff);
    }

// Set the character's attack hitbox.
    protected void setHitbox(int index, int active, int x, int y, int w, int h) {
        characterStates[index][14] = active; // Hitbox active.
        characterStates[index][15] = x; // Attack area origin x.
        characterStates[index][16] = y; // Attack area origin y.
        characterStates[index][17] = w; // Attack area width.
        characterStates[index][18] = h; // Attack area height.
    }

// Apply damage and energy gains for a successful attack by index.
    protected void applyHitDamage(short index) {
// Damage per attack state 4..9 for each character.
        byte[][] damage = {
            {4, 8, 12, 15, 20, 30},
            {6, 8, 12, 15, 20, 32},
            {5, 9, 12, 15, 20, 32},
            {5, 10, 15, 20, 20, 30},
            {4, 8, 15, 18, 15, 28},
            {5, 9, 18, 22, 18, 32}
        };
        // Only action states 4 to 9 have damage values; any other state deals nothing.
        if (characterStates[index][2] - 4 < 0
            || characterStates[index][2] - 4 >= damage[index].length) return;
// Apply damage only once per attack.
        if (characterStates[index][19] == 0) {
            // The flag is set before damage is applied, so further overlaps during the same attack
            // add nothing until slot 19 is cleared again.
            characterStates[index][19] = 1;
// Health decrease.
            characterStates[opponentOf(index)][11] -= damage[index][characterStates[index][2] - 4] / 2;
            // Health never goes below 0.
            characterStates[opponentOf(index)][11] = characterStates[opponentOf(index)][11] <= 0
                ? 0
                : characterStates[opponentOf(index)][11];
// Trailing damage bar.
            characterStates[opponentOf(index)][21] +=
                characterStates[opponentOf(index)][11] <= 0 ? 0 : damage[index][characterStates[index][2] - 4] / 2;
// Energy increase for both fighters.
            characterStates[index][12] += damage[index][characterStates[index][2] - 4] / 8;
            // The attacker gains damage/8 energy, capped at 30. Example: character 0 in state 6
            // (damage 12) takes 6 health and gains 1 energy.
            characterStates[index][12] = characterStates[index][12] >= maxEnergy ? maxEnergy : characterStates[index][12];
            // The defender gains twice as much energy, damage/4 (3 in the example), also capped at
            // 30.
            characterStates[opponentOf(index)][12] += damage[index][characterStates[index][2] - 4] / 4;
            characterStates[opponentOf(index)][12] = characterStates[opponentOf(index)][12] >= maxEnergy
                ? maxEnergy
                : characterStates[opponentOf(index)][12];
        }
    }

// Check round end conditions: time out or a fighter's health is empty.
    protected void checkRoundEnd() {
        // Time-out decides by health alone; the player needs strictly more, so a tie goes to the
        // enemy.
        if (timeLeft <= 0) {
            if (characterStates[playerIndex][11] > characterStates[enemyIndex][11]) {
// Round victory.
                characterStates[playerIndex][24] = 1;
// Defeat.
                characterStates[enemyIndex][24] = 2;
            } else {
// Defeat.
                characterStates[playerIndex][24] = 2;
// Round victory.
                characterStates[enemyIndex][24] = 1;
            }
            // At time-out the result phase starts at once, without a knock-out animation.
            roundPhase = 2;
            stateTimer = 0;
        } else if (characterStates[playerIndex][11] <= 0) {
            // At 0 health the results are set now, but phase 2 starts only when updateFighter
            // finishes the knock-out animation.
            characterStates[playerIndex][24] = 2;
            characterStates[enemyIndex][24] = 1;
            // The guard starts the knock-out once; the same check runs again every frame until
            // phase 2.
            if (characterStates[playerIndex][2] != 12) {
                setFighterState(playerIndex, 12, 0, 0, 0, 0, 0);
                // Frames slow to 200 ms so the knock-out plays slower; updateFighter restores 80
                // ms when it ends.
                frameDelay = 200;
                stateTimer = 0;
                // Any super in progress is cancelled so it cannot keep moving or hitting the
                // fallen fighter.
                characterStates[enemyIndex][7] = 0;
                characterStates[playerIndex][7] = 0;
            }
        } else if (characterStates[enemyIndex][11] <= 0) {
// Round victory.
            characterStates[playerIndex][24] = 1;
// Defeat.
            characterStates[enemyIndex][24] = 2;
            if (characterStates[enemyIndex][2] != 12) {
                setFighterState(enemyIndex, 12, 0, 0, 0, 0, 0);
                frameDelay = 200;
                stateTimer = 0;
                characterStates[enemyIndex][7] = 0;
                characterStates[playerIndex][7] = 0;
            }
        }
    }

// Chooses the next opponent.
    protected void chooseOpponent() {
        short i, j;

        // Draws until the pick differs from the player.
        enemyIndex = (short) randomInt(characterCount);
        while (enemyIndex == playerIndex) {
            enemyIndex = (short) randomInt(characterCount);
        }
        // Recorded under the current stage so later stages can check against it.
        stageOpponents[stage] = (byte) enemyIndex;
// Avoid repeating a character later in the tournament.
        for (i = 0; i <= stage; i++) {
            // Compares each stage entry up to the current one with all earlier entries and with
            // playerIndex. A clash rerolls that entry, also making it the current enemy, and the
            // scan restarts from entry 1.
            for (j = 0; j < i; j++) {
                if (stageOpponents[i] == stageOpponents[j]
                    || stageOpponents[i] == playerIndex) {
                    enemyIndex = (short) randomInt(characterCount);
                    stageOpponents[i] = (byte) enemyIndex;
                    // With the loop's increment the scan resumes at i = 1, the first entry that
                    // has earlier ones to compare with.
                    i = 0;
                }
            }
        }
    }

// Stores a key press; during a fight the navigation keys are mapped to number keys.
    public void keyPressed(int keyCode) {
        // Keys are dropped while resetGame or loadAssets rebuild the tables.
        if (!inputEnabled) return;
        if (screen == screenBattle) {
            // During the fight, the '2' key and Up become '9' and '1', and Left and Right become
            // '4' and '5'. Arrows and digits therefore feed the same combo table.
            keyCode = keyCode == key2 ? key9 : keyCode;
            // Up becomes '1' and matches the jump combo.
            keyCode = keyCode == keyUp ? key1 : keyCode;
            // Left and Right become '4' and '5', the step and block combos.
            keyCode = keyCode == keyLeft ? key4 : keyCode;
            keyCode = keyCode == keyRight ? key5 : keyCode;
        }
        // Stored as a short; every key constant here fits.
        lastKey = (short) keyCode;
        // run() calls handleInput on the next loop pass.
        keyPending = true;
    }

// Clear the pending key when a key is released.
    public void keyReleased(int keyCode) {
        // Any release ends the per-frame repeat of a held fight key.
        keyPending = false;
        // Clearing steering stops a jump from drifting once the direction key is let go.
        characterStates[playerIndex][23] = 0;
    }

// Handle keyboard events.
    protected void handleInput() {
        // Keys are ignored during the wipe; keyPending stays set, so the key is handled once the
        // wipe ends unless it is released first.
        if (transitioning) return;
        switch (screen) {
// Main menu screen.
            case screenMenu:
                // Menu keys act once per press.
                keyPending = false;
                switch (lastKey) {
                    // The left soft key falls through to act like fire.
                    case keySoftLeft:

                    case keyFire:
                        // Rows 0 to 2 open character select in modes 1, 2 and 3 behind a wipe.
                        // Rows 4 and 5 do nothing on fire and change only with left and right.
                        switch (menuIndex) {
                            case 0:
                                screen = screenSelect;
                                gameMode = 1;
                                transitioning = true;
                                stateTimer = 0;
                                break;
                            case 1:
                                screen = screenSelect;
                                gameMode = 2;
                                transitioning = true;
                                stateTimer = 0;
                                break;
                            case 2:
                                screen = screenSelect;
                                gameMode = 3;
                                transitioning = true;
                                stateTimer = 0;
                                break;
                            case 3:
                                screen = screenHelp;
                                break;
                            case 6:
                                screen = screenCredits;
                                break;
                            case 7:
                                // Exit is handled by the MIDlet.
                                midlet.exitApp();
                                break;
                        }
                        // The confirm sound plays for every fire press, whichever row it is on.
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
// Release the menu image.
                        currentImage = null;
                        // The menu frame was released just above; the next screen or a later menu
                        // paint reloads what it needs.
                        System.gc();
                        Thread.yield();
                        break;
                    case keyUp:
                        // Up wraps from row 0 to row 7.
                        menuIndex = menuIndex <= 0
                            ? (short) (menuSize - 1)
                            : (short) (menuIndex - 1);
                        // A negative step makes the rows slide down into place.
                        menuStep = -1;
                        // Restarting the counter replays drawMainMenu's 7-frame slide.
                        stateTimer = 0;
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
                    case keyDown:
                        menuIndex = menuIndex >= menuSize - 1
                            ? 0
                            : (short) (menuIndex + 1);
                        menuStep = 1;
                        stateTimer = 0;
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
                    case keyRight:
                        // Right cycles difficulty 0, 1, 2, 0.
                        if (menuIndex == 4) {
                            difficulty =
                                difficulty >= 2
                                    ? 0
                                    : (byte) (difficulty + 1);
                        }
                        else if (menuIndex == 5) soundOff = !soundOff;
                        // The flag is checked after the toggle, so switching sound on plays the
                        // click and switching it off is silent.
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
                    // Left cycles difficulty 2, 1, 0, 2 and also toggles sound on row 5.
                    case keyLeft:
                        if (menuIndex == 4) {
                            difficulty =
                                difficulty <= 0
                                    ? 2
                                    :
                                    (byte) (difficulty
                                        - 1);
                        }
                        else if (menuIndex == 5) soundOff = !soundOff;
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
                }
                break;
// Help screen.
            case screenHelp:
                // Back resets to the intro; up and down page through help.
                keyPending = false;
                switch (lastKey) {
                    case keyBack:
                        resetGame();
                        break;
                    case keyDown:
                        // Down wraps from page 7 to 0 and up from 0 to 7.
                        helpPage =
                            helpPage >= 7
                                ? 0
                                : (byte) (helpPage + 1);
                        break;
                    case keyUp:
                        helpPage =
                            helpPage <= 0
                                ? 7
                                : (byte) (helpPage - 1);
                        break;
                }
                break;
// Credits screen.
            case screenCredits:
                keyPending = false;
                // Only the back key leaves the credits.
                if (lastKey == keyBack) resetGame();
                break;
// Character selection screen.
            case screenSelect:
                keyPending = false;
                switch (lastKey) {
                    case keyBack:
                        resetGame();
                        break;
                    case keySoftLeft:
                    case keyFire:
                        // The opponent is chosen before the stage-name screen and loadAssets,
                        // which load its frames.
                        chooseOpponent();
                        currentImage = null;
                        stateTimer = 0;
                        // Select icons are released here. loadAssets then fills selectIconImages
                        // with the HUD portraits of pack 11.
                        for (short i = 0; i < selectIconImages.length; i++)
                            selectIconImages[i] = null;
                        System.gc();
                        Thread.yield();
                        // The stage name plays behind a wipe. paint loads the fight assets when
                        // the wipe ends.
                        screen = screenStageName;
                        transitioning = true;
                        break;
                    case keyRight:
                    case keyDown:
                        // The frames of the character being left are released when moving the
                        // cursor.
                        for (short i = 0; i < characterFrames[playerIndex].length; i++)
                            characterFrames[playerIndex][i] = null;
                        // Right or down wraps from character 5 to 0, left or up from 0 to 5.
                        playerIndex = playerIndex >= characterCount - 1
                            ? 0
                            : (short) (playerIndex + 1);
                        stateTimer = 0;
                        break;
                    case keyLeft:
                    case keyUp:
                        for (short i = 0; i < characterFrames[playerIndex].length; i++)
                            characterFrames[playerIndex][i] = null;
                        playerIndex =
                            playerIndex <= 0
                                ? (short) (characterCount - 1)
                                : (short) (playerIndex
                                - 1);
                        stateTimer = 0;
                        break;
                }
                // The click plays for any key on this screen, including back.
                if (!soundOff) {
                    soundPlayer.stopAll();
                    soundPlayer.playSound0();
                }
                break;
// Fight screen.
            case screenBattle:
                // Pause keys clear keyPending. Fight keys leave it set so a held key is recorded
                // again each frame until release.
                switch (lastKey) {
// Pause.
                    case keyBack:
                        keyPending = false;
                        // Saved for the resume path, which adds the paused time to roundStartMs.
                        pauseStartMs = currentTimeMillis();
                        screen = screenPaused;
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
// Pause menu.
                    case keySoftLeft:
                        // The left soft key opens the pause menu with the fight frozen.
                        keyPending = false;
                        pauseStartMs = currentTimeMillis();
                        screen = screenPauseMenu;
                        break;
                    default:
// Fight keys.
                        recordInput();
                        break;
                }
                break;
// Pause menu.
            case screenPauseMenu:
                keyPending = false;
                switch (lastKey) {
                    case keyBack:
                        // Example: a 5000 ms pause moves roundStartMs 5000 ms later, so timeLeft
                        // picks up where it stopped.
                        roundStartMs += currentTimeMillis() - pauseStartMs;
                        screen = screenBattle;
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
                    case keySoftLeft:
                    case keyFire:
                        // Row 0 resumes like back, row 1 resets to the intro and row 2 exits.
                        switch (menuIndex) {
                            case 0:
                                roundStartMs += currentTimeMillis() - pauseStartMs;
                                screen = screenBattle;
                                break;
                            case 1:
                                resetGame();
                                break;
                            case 2:
                                midlet.exitApp();
                                break;
                        }
                        break;
                    case keyDown:
                        // The three rows wrap 0 to 2.
                        menuIndex =
                            menuIndex >= 2
                                ? (short) 0
                                :
                                (short) (menuIndex + 1);
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
                    case keyUp:
                        menuIndex =
                            menuIndex <= 0
                                ? (short) 2
                                : (short) (menuIndex - 1);
                        if (!soundOff) {
                            soundPlayer.stopAll();
                            soundPlayer.playSound0();
                        }
                        break;
                }
                break;
// Paused.
            case screenPaused:
                keyPending = false;
                // Only back resumes from the paused screen.
                if (lastKey == keyBack) {
                    roundStartMs += currentTimeMillis() - pauseStartMs;
                    screen = screenBattle;
                }
                break;
// Game-complete screen.
            case screenGameClear:
                keyPending = false;
                // Back exits the game; fire or the left soft key restarts from the intro.
                switch (lastKey) {
                    case keyBack:
                        midlet.exitApp();
                        break;
                    case keySoftLeft:
                    case keyFire:
                        resetGame();
                }
                break;
        }
    }

// Record fight key presses.
    protected void recordInput() {
// While jumping, 4 and 5 steer the jump backward or forward.
        if (characterStates[playerIndex][2] == 3)
            switch (lastKey) {
                // While jumping, these keys steer instead of entering the combo buffer.
                case key4:
                    // 2 moves the jump left and 1 moves it right, whichever way the player faces.
                    characterStates[playerIndex][23] = 2;
                    break;
                case key5:
                    characterStates[playerIndex][23] = 1;
                    break;
            }
        else {
            // Keys and times are stored as strings and parsed again in checkCombo.
            inputKeys.addElement(intToString(lastKey));
            inputTimes.addElement(longToString(currentTimeMillis()));
        }
// Keep only the last three keys.
        if (inputKeys.size() > 3) {
            // Oldest first, so this drops the earliest key and its time together.
            inputKeys.removeElementAt(0);
            inputTimes.removeElementAt(0);
        }
    }

// Computer-controlled fighter: picks an action from its health, the opponent's state and the distance.
    protected void decideAction(short index) {
        // Distance slack added to the body widths: 14 px in round 1, growing 2 px per round.
        short range = (short) (12 + roundCount * 2);
        short action = 0;
        // 1-in-aggression draws pick the active options. Example: round 1 at difficulty 1 gives 5
        // (a 20% chance per draw); round 3 at difficulty 0 gives 2, so aggression/2 is 1 and a
        // draw against it never succeeds.
        short aggression = (short) (5 - roundCount + difficulty);
        // Random range for attack picks: 1, 3 or 5 by difficulty.
        short spread = (short) (1 + 2 * difficulty);
        // Health buckets: under 40 uses cases 0 and 1, 40 to 79 cases 2 and 3, and 80 to 100 cases
        // 4 and 5.
        switch (characterStates[index][11] / 20) {
            case 0:
            case 1:
                // Each health bucket reacts to the opponent's action state.
                switch (characterStates[opponentOf(index)][2]) {
                    case 0:
                        // Near means the anchors are at most both widths plus range apart.
                        // Example: widths 30 and 30 with range 14 give 74 px.
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // A chain of draws: 1 in 2·aggression for actions 3 and up, else 1 in
                            // aggression for an attack from 4 up, else 1 in aggression for a step
                            // (action 1 facing right, 2 facing left), else stand. Example:
                            // aggression 5 and spread 3 give a 10% chance of actions 3 to 5.
                            action = randomInt(aggression * 2) == 1 ? (short) (3 + randomInt(spread))
                                : randomInt(aggression) == 1 ? (short) (4 + randomInt(spread * 2))
                                : randomInt(aggression) == 1 ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2)
                                : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            // Far means both widths plus 8×range (172 px in the example above).
                            // One draw in aggression steps forward; otherwise the fighter stands.
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1) : (short) 0;
                        } else {
                            // Mid range: usually step toward the opponent, with a 1-in-aggression
                            // chance to stand still.
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 1:
                        // Against a stepping opponent: attack when near, otherwise usually step,
                        // with the direction depending on facing and on whether the opponent is in
                        // state 2.
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (4 + randomInt(spread * 2)) : (short) 0;
                        } else if (characterStates[index][6] == 0) {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 1 : (short) 2);
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 2:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (4 + randomInt(spread * 2)) : (short) 0;
                        } else if (characterStates[index][6] == 0) {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 2 : (short) 1);
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 1 : (short) 2);
                        }
                        break;
                    case 3:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // Against a jumping opponent: when near, a rare special from 6 up.
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread)) : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1)
                                : randomInt(aggression) == 1 ? (short) 6 : (short) 0;
                        } else {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2)
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 4:
                    case 5:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // Against a punch or kick at close range: sometimes a special from 6
                            // up, otherwise step (action 1 facing right, 2 facing left).
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread + 1))
                                : (characterStates[index][6] == 0 ? (short) 1 : (short) 2);
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            // Against a punch or kick from far: sometimes the long special (action
                            // 8 or above), otherwise step.
                            action = randomInt(aggression) == 1 ? (short) (8 + randomInt(spread))
                                : (characterStates[index][6] == 0 ? (short) 1 : (short) 2);
                        } else {
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread * 2))
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 6:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (7 + randomInt(spread * 2))
                                : randomInt(aggression / 2) == 1 ? (short) 3 : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) (8 + randomInt(spread)) : (short) 0;
                        } else {
                            // Mid range against state 6: a coin flip between jumping and blocking
                            // (action 9).
                            action = randomInt(2) == 1 ? (short) 3 : (short) 9;
                        }
                        break;
                    case 7:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (7 + randomInt(spread * 2))
                                : randomInt(aggression / 2) == 1 ? (short) 3 : (short) 9;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) (8 + randomInt(spread)) : (short) 0;
                        } else {
                            action = randomInt(2) == 1 ? (short) 3 : (short) 9;
                        }
                        break;
                    case 8:
                        // Against state 8: usually block, with one chance in 3·aggression for
                        // action 10, a super attempt.
                        action = randomInt(3 * aggression) == 1 ? (short) 10 : (short) 9;
                        break;
                    case 9:
                    case 10:
                    case 11:
                        // While the opponent is being hit or knocked down: a coin flip between
                        // stepping and standing.
                        action = randomInt(2) == 1
                            ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2) : (short) 0;
                        break;
                }
                break;
            case 2:
            case 3:
                switch (characterStates[opponentOf(index)][2]) {
                    case 0:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // The middle health bucket favours specials from 6 up over plain
                            // attacks at close range.
                            action = randomInt(aggression * 2) == 1 ? (short) (3 + randomInt(spread))
                                : randomInt(aggression) == 1 ? (short) (6 + randomInt(spread + 1))
                                : randomInt(aggression) == 1 ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2)
                                : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1)
                                : randomInt(aggression) == 1 ? (short) 6 : (short) 0;
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 1:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (4 + randomInt(spread)) : (short) 0;
                        } else if (characterStates[index][6] == 0) {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 1 : (short) 2);
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 2:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (4 + randomInt(spread)) : (short) 0;
                        } else if (characterStates[index][6] == 0) {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 2 : (short) 1);
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 1 : (short) 2);
                        }
                        break;
                    case 3:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // Near a jumping opponent: one draw in aggression, then another inside
                            // it, choosing between a special and a step.
                            action = randomInt(aggression) == 1
                                ? (randomInt(aggression) == 1 ? (short) (6 + randomInt(spread))
                                : (characterStates[index][6] == 0 ? (short) 1 : (short) 2))
                                : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2) : (short) 0;
                        } else {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2)
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 4:
                    case 5:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // Close against a punch or kick: a special, else a jump, else a step.
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread))
                                : randomInt(aggression) == 1 ? (short) 3
                                : (characterStates[index][6] == 0 ? (short) 1 : (short) 2);
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) 6
                                : randomInt(aggression) == 1 ? (short) 9
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        } else {
                            // Mid range: a special, else one chance in 4·aggression of action 11
                            // (a super attempt), else block.
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread + 1))
                                : randomInt(4 * aggression) == 1 ? (short) 11 : (short) 9;
                        }
                        break;
                    case 6:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // Close to state 6: a special, or otherwise a jump when facing right
                            // and standing when facing left.
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread * 2))
                                : (characterStates[index][6] == 0 ? (short) 3 : (short) 0);
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) 9
                                : randomInt(aggression) == 1 ? (short) 3 : (short) 0;
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 3 : (short) 9;
                        }
                        break;
                    case 7:
                    case 8:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread + 1))
                                : (characterStates[index][6] == 0 ? (short) 3 : (short) 9);
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) 9
                                : randomInt(aggression) == 1 ? (short) 3 : (short) 0;
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 3 : (short) 9;
                        }
                        break;
                    case 9:
                        // Against a block: a rare step, otherwise the projectile special, state 6.
                        action = randomInt(aggression) == 1
                            ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1) : (short) 6;
                        break;
                    case 10:
                    case 11:
                        action = randomInt(aggression) == 1
                            ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2) : (short) 0;
                        break;
                }
                break;
            case 4:
            case 5:
                switch (characterStates[opponentOf(index)][2]) {
                    case 0:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // High health near a standing opponent: actions 3 up, then 5 up, and a
                            // step uses action 2 facing right.
                            action = randomInt(aggression * 2) == 1 ? (short) (3 + randomInt(spread))
                                : randomInt(aggression) == 1 ? (short) (5 + randomInt(spread))
                                : randomInt(aggression) == 1 ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1)
                                : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1) : (short) 0;
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 1:
                    case 2:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // Against a stepping opponent at close range: a jump first, then an
                            // attack, then a step.
                            action = randomInt(aggression * 2) == 1 ? (short) 3
                                : randomInt(aggression) == 1 ? (short) (4 + randomInt(spread))
                                : randomInt(aggression) == 1 ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1)
                                : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][2] == 2 ? (short) 2 : (short) 1);
                        } else {
                            // Mid range: a random special from 5 upward, or stand.
                            action = randomInt(aggression) == 1 ? (short) (randomInt(spread) + 5) : (short) 0;
                        }
                        break;
                    case 3:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread)) : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 2 : (short) 1)
                                : randomInt(aggression) == 1 ? (short) 6 : (short) 0;
                        } else {
                            action = randomInt(aggression) == 1
                                ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2)
                                : (characterStates[index][6] == 0 ? (short) 2 : (short) 1);
                        }
                        break;
                    case 4:
                    case 5:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            // Close against a punch or kick: aggression/2 draws attacks more
                            // often. With aggression 6 that is one in 3.
                            action = randomInt(aggression / 2) == 1 ? (short) (4 + randomInt(2 * spread))
                                : randomInt(aggression) == 1 ? (short) (6 + randomInt(spread)) : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            // The step direction here follows the opponent's facing, not the
                            // fighter's own.
                            action = randomInt(aggression) == 1 ? (short) 0
                                : (characterStates[opponentOf(index)][6] == 0 ? (short) 2 : (short) 1);
                        } else {
                            action = randomInt(aggression) == 1 ? (short) 6
                                : (characterStates[opponentOf(index)][6] == 0 ? (short) 1 : (short) 2);
                        }
                        break;
                    case 6:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (7 + randomInt(spread))
                                : randomInt(aggression) == 1 ? (short) 3 : (short) 0;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) (8 + randomInt(spread)) : (short) 0;
                        } else {
                            // Mid range against state 6: 50% jump, then 25% state 6, else block.
                            action = randomInt(2) == 1 ? (short) 3
                                : randomInt(2) == 1 ? (short) 6 : (short) 9;
                        }
                        break;
                    case 7:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread + 1))
                                : randomInt(aggression) == 1 ? (short) 3 : (short) 9;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) (8 + randomInt(spread)) : (short) 0;
                        } else {
                            // Against state 7 at mid range: 50% jump, else state 6 with a
                            // one-in-spread chance, else block.
                            action = randomInt(2) == 1 ? (short) 3
                                : randomInt(spread) == 1 ? (short) 6 : (short) 9;
                        }
                        break;
                    case 8:
                        if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            <= characterStates[opponentOf(index)][4] + characterStates[index][4] + range) {
                            action = randomInt(aggression) == 1 ? (short) (6 + randomInt(spread + 1))
                                : randomInt(aggression) == 1 ? (short) 3 : (short) 9;
                        } else if (abs(characterStates[opponentOf(index)][0] - characterStates[index][0])
                            >= characterStates[opponentOf(index)][4] + characterStates[index][4] + 8 * range) {
                            action = randomInt(aggression) == 1 ? (short) (8 + randomInt(spread)) : (short) 9;
                        } else {
                            action = randomInt(2) == 1 ? (short) 3
                                : randomInt(spread) == 1 ? (short) 6 : (short) 9;
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        // During the opponent's hit or knock-down states: a coin flip between
                        // stepping and standing.
                        action = randomInt(2) == 1
                            ? (characterStates[index][6] == 0 ? (short) 1 : (short) 2) : (short) 0;
                        break;
                }
                break;
        }
// Cornered at an arena edge: fight or jump out.
        if (characterStates[index][11] > 0 && abs(
            characterStates[opponentOf(index)][0] - characterStates[index][0])
            <= characterStates[
            opponentOf(index)][4]
            + characterStates[index][4] + range) {
            // Cornered while alive and within reach: overrides the choice with an attack or jump.
            switch (characterStates[index][6]) {
                case 0:
                    // Facing right with screen x 10 or less means the back is at the left screen
                    // edge.
                    if (characterStates[index][0] + scrollX <= 10) {
                        // One in 3 for specials 6 or 7, else one in 3 for a jump, otherwise a
                        // punch or kick.
                        action =
                            randomInt(3) == 1
                                ? (short) (6 + randomInt(2))
                                : randomInt(3) == 1 ? (short) (3)
                                : (short) (4 + randomInt(2));
                    }
                    break;
                case flipLeftFlag:
                    // Facing left with world x 694 or more puts the back within 10 px of the 704
                    // px world end.
                    if (characterStates[index][0] >= 694) {
                        action =
                            randomInt(3) == 1
                                ? (short) (6 + randomInt(2))
                                : randomInt(3) == 1 ? (short) (3)
                                : (short) (4 + randomInt(2));
                    }
                    break;
            }
        }
// Too far apart: walk towards the opponent.
        if (abs(characterStates[opponentOf(index)][0]
            - characterStates[index][0]) >= canvasWidth) {
            // More than a screen width apart overrides everything with a step toward the opponent.
            action =
                characterStates[index][6] == 0
                    ? (short) 2
                    : (short) 1;
        }
// Nothing to do while the opponent performs a super move.
        if (characterStates[opponentOf(index)][7] == 1) return;
        // A jump draws steering 1, 2 or 3 once. 3 has no case in updateFighter, so it means
        // straight up.
        if (action == 3) {
            characterStates[index][23] = characterStates[index][23] == 0
                ? 1 + randomInt(3)
                : characterStates[index][23];
        }
// Only a standing character can start a new action.
        if (characterStates[index][2] == 0) {
            // Action 10 and above starts a super only at exactly 30 energy, which empties the bar.
            // Otherwise it becomes state 7. Slot 9 saves the fighter's own x, as for the player.
            if (action >= 10) {
                // Below full energy a super attempt falls back to state 7. At exactly 30 the
                // fighter saves its x in slot 9 and its energy is emptied.
                if (characterStates[index][12] == maxEnergy) { // Full energy: start the super move.
                    characterStates[index][7] = 1;
                    characterStates[index][8] = 0;
                    characterStates[index][9] =
                        characterStates[index][0];
                    // The damage flag is set here, so step 0 (standing) cannot deal damage; later
                    // steps clear it.
                    characterStates[index][19] = 1;
                    characterStates[index][12] = characterStates[index][12] - maxEnergy;
                } else characterStates[index][2] = 7;
            } else if (action == 8) {
                // The long special costs 10 energy; without it the fighter does state 6 instead.
                if (characterStates[index][12] >= 10) {
                    characterStates[index][2] = 8;
                    characterStates[index][12] = characterStates[index][12] - 10;
                } else characterStates[index][2] = 6;
            } else if (action == 1) {
                // Facing right, action 1 steps left, or steps right when the opponent is attacking
                // (states 4 to 9). Facing left it always steps left.
                characterStates[index][2] =
                    characterStates[index][6] == 0
                        ? characterStates[opponentOf(index)][2] > 3 && characterStates[opponentOf(index)][2] < 10
                        ?
                        2
                        : 1
                        :
                        1;
            } else if (action == 2) {
                // The mirror of action 1: facing left, step right unless the opponent is
                // attacking, in which case step left.
                characterStates[index][2] =
                    characterStates[index][6] == flipLeftFlag
                        ? characterStates[opponentOf(index)][2] > 3 && characterStates[opponentOf(index)][2] < 10
                        ?
                        1
                        : 2
                        :
                        2;
            } else {
                // Actions 0, 3, 4 to 7 and 9 become the state directly.
                characterStates[index][2] = action;
                if (action > 3 && action < 10) {
                    // The attack start is stored in ms since the fight began, for
                    // resolveCollisions' earlier-attack rule.
                    characterStates[index][13] = (int) (currentTimeMillis() - roundStartMs); // Attack start time.
                    // The attack sound covers states 4 to 8; block (9) is silent.
                    if (!soundOff && action > 3 && action < 9) {
                        soundPlayer.playSound2();
                    }
                } else characterStates[index][13] = 500000;
            }
            // Every new action starts at frame 0 with its effect drawing on and no damage dealt
            // yet.
            characterStates[index][3] = 0;
            characterStates[index][22] = 1;
            characterStates[index][19] = 0;
        }
    }

// Collision detection between bodies and projectile hitboxes; the earlier attack wins.
    protected void resolveCollisions() {
        // Cases are chosen by each fighter's slot 14: 0 means only the body counts, 1 means an
        // active projectile hitbox. Bodies are rectangles at screen x = scrollX + left edge and
        // top = feet y minus height.
        switch (characterStates[playerIndex][14]) {
// Player has no projectile.
            case 0:
                // Player body against enemy body or enemy projectile.
                switch (characterStates[enemyIndex][14]) {
// Body against body.
                    case 0:
                        // Only overlapping bodies are resolved. Slot 13 decides who attacked
                        // first, and 500000 marks a fighter that is not attacking.
                        if (rectsOverlap(
                            (short) (scrollX
                                + (characterStates[playerIndex][6] == 0
                                ? characterStates[playerIndex][0]
                                : characterStates[playerIndex][0] - characterStates[playerIndex][4])),
                            (short) (characterStates[playerIndex][1] - characterStates[playerIndex][5]),
                            (short) characterStates[playerIndex][4],
                            (short) characterStates[playerIndex][5],
                            (short) (scrollX
                                + (characterStates[enemyIndex][6] == 0
                                ? characterStates[enemyIndex][0]
                                : characterStates[enemyIndex][0] - characterStates[enemyIndex][4])),
                            (short) (characterStates[enemyIndex][1] - characterStates[enemyIndex][5]),
                            (short) characterStates[enemyIndex][4], (short) characterStates[enemyIndex][5])
                        ) {
// Player attacked first.
                            if (characterStates[playerIndex][13] < characterStates[enemyIndex][13]) {
                                // Player struck first with a punch, kick or special (states 4 to
                                // 8).
                                if (characterStates[playerIndex][2] >= 4 && characterStates[playerIndex][2]
                                    < 9) {
                                    if (characterStates[enemyIndex][2] < 9) {
                                        // Unless the enemy is blocking, the higher-numbered state
                                        // wins the exchange; otherwise both are hit.
                                        if (characterStates[playerIndex][2] >= characterStates[enemyIndex][2]) {
                                            applyHitDamage(playerIndex);
                                            // Example: the player punched at 2300 ms while the
                                            // enemy stood at 500000. The player strikes first,
                                            // deals damage, and the enemy goes to state 10 on the
                                            // ground or 11 in the air. Specials of state 6 and up
                                            // always send the victim to 11.
                                            setFighterState(enemyIndex,
                                                characterStates[playerIndex][2] < 6
                                                    ? characterStates[enemyIndex][1] < groundY ? 11 : 10
                                                    : 11, 0, 0, characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                            // The attacker keeps its state and frame and gets
                                            // effect 1, so drawFighterEffects draws the spark at
                                            // its hit point.
                                            setFighterState(playerIndex, characterStates[playerIndex][2],
                                                characterStates[playerIndex][3], 0, characterStates[playerIndex][7] == 1 ? 1 : 0,
                                                1, 0);
                                        } else {
                                            // A trade: both take damage and both go to state 10 or
                                            // 11.
                                            applyHitDamage(playerIndex);
                                            applyHitDamage(enemyIndex);
                                            setFighterState(enemyIndex,
                                                characterStates[enemyIndex][1] < groundY ? 11 : 10, 0, 0,
                                                characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                                            setFighterState(playerIndex,
                                                characterStates[playerIndex][1] < groundY ? 11 : 10, 0, 0,
                                                characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                                        }
                                    } else if (characterStates[enemyIndex][2] == 9) {
// Blocked: the blocker is pushed back.
                                        setFighterState(playerIndex, 0, 0, 0, 0, 2, 0);
                                        // A blocked attacker returns to standing with the block
                                        // effect. The blocker slides 5 px back, plus the 3 px push
                                        // from setFighterState, 8 px in all.
                                        characterStates[enemyIndex][0] += (characterStates[enemyIndex][6] == 0
                                            ? -5
                                            : 5);
                                    }
                                } else if (characterStates[playerIndex][2] == 9) {
                                    // The player was blocking and its block was timed first: the
                                    // enemy is reset to standing with the block effect.
                                    setFighterState(enemyIndex, 0, 0, 0, 0, 2, 0);
                                    characterStates[playerIndex][0] +=
                                        (characterStates[playerIndex][6] == 0 ? -5 : 5);
                                } else if (characterStates[playerIndex][2] >= 0 && characterStates[playerIndex][2]
                                    < 4) {
                                    // The player was not attacking but the enemy was: the enemy's
                                    // hit lands if its state is at least the player's.
                                    if (characterStates[enemyIndex][2] >= 4 && characterStates[enemyIndex][2]
                                        < 9) {
                                        if (characterStates[enemyIndex][2] >= characterStates[playerIndex][2]) {
                                            applyHitDamage(enemyIndex);
                                            setFighterState(playerIndex,
                                                characterStates[enemyIndex][2] < 6
                                                    ? characterStates[playerIndex][1] < groundY ? 11 : 10
                                                    : 11, 0, 0, characterStates[enemyIndex][7] == 1 ? 1 : 0, 0, 0);
                                            setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                                characterStates[enemyIndex][3], 0, characterStates[enemyIndex][7] == 1 ? 1 : 0,
                                                1, 0);
                                        } else {
                                            applyHitDamage(playerIndex);
                                            applyHitDamage(enemyIndex);
                                            setFighterState(enemyIndex,
                                                characterStates[enemyIndex][1] < groundY ? 11 : 10, 0, 1,
                                                characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                                            setFighterState(playerIndex,
                                                characterStates[playerIndex][1] < groundY ? 11 : 10, 0, 1,
                                                characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                                        }
                                    }
                                }
                            }
// Enemy attacked first.
                            else if (characterStates[enemyIndex][13] < characterStates[playerIndex][13]) {
                                // The mirror case: the enemy struck first.
                                if (characterStates[enemyIndex][2] >= 4 && characterStates[enemyIndex][2]
                                    < 9) {
                                    if (characterStates[playerIndex][2] < 9) {
                                        if (characterStates[enemyIndex][2] >= characterStates[playerIndex][2]) {
                                            applyHitDamage(enemyIndex);
                                            setFighterState(playerIndex,
                                                characterStates[enemyIndex][2] < 6
                                                    ? characterStates[playerIndex][1] < groundY ? 11 : 10
                                                    : 11, 0, 0, characterStates[enemyIndex][7] == 1 ? 1 : 0, 0, 0);
                                            setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                                characterStates[enemyIndex][3], 0, characterStates[enemyIndex][7] == 1 ? 1 : 0,
                                                1, 0);
                                        } else {
                                            applyHitDamage(playerIndex);
                                            applyHitDamage(enemyIndex);
                                            setFighterState(enemyIndex,
                                                characterStates[enemyIndex][1] < groundY ? 11 : 10, 0, 0,
                                                characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                                            setFighterState(playerIndex,
                                                characterStates[playerIndex][1] < groundY ? 11 : 10, 0, 0,
                                                characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                                        }
                                    } else if (characterStates[playerIndex][2] == 9) {
                                        setFighterState(enemyIndex, 0, 0, 0, 0, 2, 0);
                                        characterStates[playerIndex][0] +=
                                            (characterStates[playerIndex][6] == 0 ? -5 : 5);
                                    }
                                } else if (characterStates[enemyIndex][2] == 9) {
                                    setFighterState(playerIndex, 0, 0, 0, 0, 2, 0);
                                    characterStates[enemyIndex][0] +=
                                        (characterStates[enemyIndex][6] == 0 ? -5 : 5);
                                } else if (characterStates[enemyIndex][2] >= 0 && characterStates[enemyIndex][2]
                                    < 4) {
                                    // The enemy was earlier but not attacking while the player
                                    // attacks: the player's hit lands.
                                    if (characterStates[playerIndex][2] >= 4 && characterStates[playerIndex][2]
                                        < 9) {
                                        applyHitDamage(playerIndex);
                                        setFighterState(enemyIndex,
                                            characterStates[playerIndex][2] < 6
                                                ? characterStates[enemyIndex][1] < groundY ? 11 : 10
                                                : 11, 0, 0, characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                        setFighterState(playerIndex, characterStates[playerIndex][2],
                                            characterStates[playerIndex][3], 0, characterStates[playerIndex][7] == 1 ? 1 : 0,
                                            1, 0);
                                    }
                                }
                            } else if (characterStates[enemyIndex][13] == characterStates[playerIndex][13]) {
                                // Equal start times, for example both not attacking at 500000, or
                                // both still 0 from loadAssets before any attack.
                                if (characterStates[playerIndex][2] >= 4 && characterStates[playerIndex][2]
                                    < 9) {
                                    // Only the player attacks, so only the player hits.
                                    if (characterStates[enemyIndex][2] < 4) {
                                        applyHitDamage(playerIndex);
                                        setFighterState(enemyIndex,
                                            characterStates[playerIndex][2] < 6
                                                ? characterStates[enemyIndex][1] < groundY ? 11 : 10
                                                : 11, 0, 0, characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                        setFighterState(playerIndex, characterStates[playerIndex][2],
                                            characterStates[playerIndex][3], 0, characterStates[playerIndex][7] == 1 ? 1 : 0,
                                            1, 0);
                                    }
                                    else if (characterStates[enemyIndex][2] >= 4 && characterStates[enemyIndex][2]
                                        < 9) {
                                        // Both attack at the same moment: both take damage.
                                        applyHitDamage(playerIndex);
                                        applyHitDamage(enemyIndex);
                                        setFighterState(enemyIndex,
                                            characterStates[enemyIndex][1] < groundY ? 11 : 10, 0, 0,
                                            characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                                        setFighterState(playerIndex,
                                            characterStates[playerIndex][1] < groundY ? 11 : 10, 0, 0,
                                            characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                                    }
                                } else if (characterStates[playerIndex][2] < 4) {
                                    if (characterStates[enemyIndex][2] < 4) {
// Neither attacks: push both apart.
                                        characterStates[enemyIndex][0] +=
                                            (characterStates[enemyIndex][6] == 0 ? -5 : 5);
                                        // Neither attacks: each slides 5 px back so they never
                                        // stay overlapped.
                                        characterStates[playerIndex][0] +=
                                            (characterStates[playerIndex][6] == 0 ? -5 : 5);
                                    }
                                    else if (characterStates[enemyIndex][2] >= 4 && characterStates[enemyIndex][2]
                                        < 9) {
                                        applyHitDamage(enemyIndex);
                                        setFighterState(playerIndex,
                                            characterStates[enemyIndex][2] < 6
                                                ? characterStates[playerIndex][1] < groundY ? 11 : 10
                                                : 11, 0, 0, characterStates[enemyIndex][7] == 1 ? 1 : 0, 0, 0);
                                        setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                            characterStates[enemyIndex][3], 0, characterStates[enemyIndex][7] == 1 ? 1 : 0, 1,
                                            0);
                                    }
                                }
                            }
                        }
                        break;
// Enemy projectile.
                    case 1:
                        // The player's body against the enemy's projectile rectangle.
                        if (rectsOverlap(
                            (short) (scrollX
                                + (characterStates[playerIndex][6] == 0
                                ? characterStates[playerIndex][0]
                                : characterStates[playerIndex][0] - characterStates[playerIndex][4])),
                            (short) (characterStates[playerIndex][1] - characterStates[playerIndex][5]),
                            (short) characterStates[playerIndex][4],
                            (short) characterStates[playerIndex][5],
                            (short) characterStates[enemyIndex][15],
                            (short) characterStates[enemyIndex][16], (short) characterStates[enemyIndex][17],
                            (short) characterStates[enemyIndex][18])) {
// The projectile hits the player's body.
                            if (characterStates[playerIndex][13] <= characterStates[enemyIndex][13]) {
                                // Player attacking or idle (not blocking): the projectile hits.
                                // The enemy keeps its hitbox flag and gets effect 1, so the spark
                                // is drawn at the projectile and the projectile is then removed.
                                if (characterStates[playerIndex][2] > 3 && characterStates[playerIndex][2]
                                    < 9) {
                                    applyHitDamage(enemyIndex);
                                    setFighterState(playerIndex, 11, 0, 0,
                                        characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                    setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                        characterStates[enemyIndex][3], 1, characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                                }
                                else if (characterStates[playerIndex][2] == 9) {
                                    // A blocking player stops the projectile: effect 2 at the
                                    // projectile and a 5 px slide back.
                                    setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                        characterStates[enemyIndex][3], 1, characterStates[enemyIndex][7] == 1 ? 1 : 0, 2, 0);
                                    characterStates[playerIndex][0] +=
                                        (characterStates[playerIndex][6] == 0 ? -5 : 5);
                                } else if (characterStates[playerIndex][2] >= 0 && characterStates[playerIndex][2]
                                    < 4) {
                                    applyHitDamage(enemyIndex);
                                    setFighterState(playerIndex, 11, 0, 0,
                                        characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                    setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                        characterStates[enemyIndex][3], 1, characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                                }
                            }
                            else if (characterStates[playerIndex][13] > characterStates[enemyIndex][13]) {
                                // The player's own attack started later: any state below 9 is hit.
                                if (characterStates[playerIndex][2] < 9) {
                                    applyHitDamage(enemyIndex);
                                    setFighterState(playerIndex, 11, 0, 0,
                                        characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                    setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                        characterStates[enemyIndex][3], 1, characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                                }
                                else if (characterStates[playerIndex][2] == 9) {
                                    // The hitbox flag is passed as 0 here, so the block effect is
                                    // placed from effectTable instead of at the projectile.
                                    setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                        characterStates[enemyIndex][3], 0, characterStates[enemyIndex][7] == 1 ? 1 : 0, 2, 0);
                                    characterStates[playerIndex][0] +=
                                        (characterStates[playerIndex][6] == 0 ? -5 : 5);
                                }
                            }
                        }
// The bodies touch.
                        else if (rectsOverlap(
                            (short) (scrollX
                                + (characterStates[playerIndex][6] == 0
                                ? characterStates[playerIndex][0]
                                : characterStates[playerIndex][0] - characterStates[playerIndex][4])),
                            (short) (characterStates[playerIndex][1] - characterStates[playerIndex][5]),
                            (short) characterStates[playerIndex][4],
                            (short) characterStates[playerIndex][5],
                            (short) (scrollX
                                + (characterStates[enemyIndex][6] == 0
                                ? characterStates[enemyIndex][0]
                                : characterStates[enemyIndex][0] - characterStates[enemyIndex][4])),
                            (short) (characterStates[enemyIndex][1] - characterStates[enemyIndex][5]),
                            (short) characterStates[enemyIndex][4], (short) characterStates[enemyIndex][5])) {
                            // Bodies touching while the enemy's attack is a projectile: only a
                            // player attack can land here; otherwise both slide apart.
                            if (characterStates[playerIndex][2] > 3 && characterStates[playerIndex][2]
                                < 9) {
                                applyHitDamage(playerIndex);
                                setFighterState(enemyIndex, 11, 0, 0,
                                    characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                setFighterState(playerIndex, characterStates[playerIndex][2],
                                    characterStates[playerIndex][3], 1, characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                            }
                            else if (characterStates[playerIndex][2] != 9 && characterStates[playerIndex][2]
                                >= 0 && characterStates[playerIndex][2] < 4) {
                                characterStates[enemyIndex][0] +=
                                    (characterStates[enemyIndex][6] == 0 ? -5 : 5);
                                characterStates[playerIndex][0] +=
                                    (characterStates[playerIndex][6] == 0 ? -5 : 5);
                            }
                        }
                        break;
                }
                break;
// Player projectile.
            case 1:
                // Player projectile against enemy body, or against an enemy projectile.
                switch (characterStates[enemyIndex][14]) {
                    case 0:
                        // The player's projectile rectangle against the enemy's body.
                        if (rectsOverlap(
                            (short) characterStates[playerIndex][15],
                            (short) characterStates[playerIndex][16],
                            (short) characterStates[playerIndex][17],
                            (short) characterStates[playerIndex][18],
                            (short) (scrollX
                                + (characterStates[enemyIndex][6] == 0
                                ? characterStates[enemyIndex][0]
                                : characterStates[enemyIndex][0] - characterStates[enemyIndex][4])),
                            (short) (characterStates[enemyIndex][1] - characterStates[enemyIndex][5]),
                            (short) characterStates[enemyIndex][4], (short) characterStates[enemyIndex][5])) {
// The projectile hits the enemy's body.
                            if (characterStates[enemyIndex][13] <= characterStates[playerIndex][13]) {
                                // Anything but a block is hit and sent to state 11.
                                if (characterStates[enemyIndex][2] < 9) {
                                    applyHitDamage(playerIndex);
                                    setFighterState(enemyIndex, 11, 0, 0,
                                        characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                    setFighterState(playerIndex, characterStates[playerIndex][2],
                                        characterStates[playerIndex][3], 1, characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                                }
                                else if (characterStates[enemyIndex][2] == 9) {
                                    setFighterState(playerIndex, characterStates[playerIndex][2],
                                        characterStates[playerIndex][3], 1, characterStates[playerIndex][7] == 1 ? 1 : 0, 2, 0);
                                    characterStates[enemyIndex][0] +=
                                        (characterStates[enemyIndex][6] == 0 ? -5 : 5);
                                }
                            }
                            else if (characterStates[playerIndex][13] < characterStates[enemyIndex][13]) {
                                if (characterStates[enemyIndex][2] < 9) {
                                    applyHitDamage(playerIndex);
                                    setFighterState(enemyIndex, 11, 0, 0,
                                        characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                                    setFighterState(playerIndex, characterStates[playerIndex][2],
                                        characterStates[playerIndex][3], 1, characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                                }
                                else if (characterStates[enemyIndex][2] == 9) {
                                    setFighterState(playerIndex, characterStates[playerIndex][2],
                                        characterStates[playerIndex][3], 1, characterStates[playerIndex][7] == 1 ? 1 : 0, 2, 0);
                                    characterStates[enemyIndex][0] +=
                                        (characterStates[enemyIndex][6] == 0 ? -5 : 5);
                                }
                            }
                        }
// The bodies touch.
                        else if (rectsOverlap(
                            (short) (scrollX
                                + (characterStates[playerIndex][6] == 0
                                ? characterStates[playerIndex][0]
                                : characterStates[playerIndex][0] - characterStates[playerIndex][4])),
                            (short) (characterStates[playerIndex][1] - characterStates[playerIndex][5]),
                            (short) characterStates[playerIndex][4],
                            (short) characterStates[playerIndex][5],
                            (short) (scrollX
                                + (characterStates[enemyIndex][6] == 0
                                ? characterStates[enemyIndex][0]
                                : characterStates[enemyIndex][0] - characterStates[enemyIndex][4])),
                            (short) (characterStates[enemyIndex][1] - characterStates[enemyIndex][5]),
                            (short) characterStates[enemyIndex][4], (short) characterStates[enemyIndex][5])) {
                            // Bodies touching while the player's attack is the projectile: only an
                            // enemy attack lands here; otherwise the player slides back.
                            if (characterStates[enemyIndex][2] > 3 && characterStates[enemyIndex][2] < 9) {
                                applyHitDamage(enemyIndex);
                                setFighterState(playerIndex, 11, 0, 0,
                                    characterStates[enemyIndex][7] == 1 ? 1 : 0, 0, 0);
                                setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                    characterStates[enemyIndex][3], 1, characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                            }
                            else if (characterStates[enemyIndex][2] != 9 && characterStates[enemyIndex][2]
                                >= 0 && characterStates[enemyIndex][2] < 4) {
                                characterStates[playerIndex][0] +=
                                    (characterStates[playerIndex][6] == 0 ? -5 : 5);
                            }
                        }
                        break;
// Both fighters have projectiles.
                    case 1:
                        // Two projectiles touching cancel: both get effect 1 and both fighters
                        // slide 5 px back, besides the setFighterState pushes.
                        if (rectsOverlap((short) characterStates[playerIndex][15],
                            (short) characterStates[playerIndex][16],
                            (short) characterStates[playerIndex][17],
                            (short) characterStates[playerIndex][18],
                            (short) characterStates[enemyIndex][15],
                            (short) characterStates[enemyIndex][16],
                            (short) characterStates[enemyIndex][17],
                            (short) characterStates[enemyIndex][18])) {
// Projectiles cancel each other and both fighters are pushed back.
                            setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                characterStates[enemyIndex][3], 1, 0, 1, 0);
                            // Both projectiles keep their hitbox flag, so drawFighterEffects draws
                            // each spark at its projectile and then clears it.
                            setFighterState(playerIndex, characterStates[playerIndex][2],
                                characterStates[playerIndex][3], 1, 0, 1, 0);
                            characterStates[enemyIndex][0] +=
                                (characterStates[enemyIndex][6] == 0 ? -5 : 5);
                            characterStates[playerIndex][0] +=
                                (characterStates[playerIndex][6] == 0 ? -5 : 5);
                        }
// Player projectile hits the enemy's body.
                        else if (rectsOverlap((short) characterStates[playerIndex][15],
                            (short) characterStates[playerIndex][16],
                            (short) characterStates[playerIndex][17],
                            (short) characterStates[playerIndex][18],
                            (short) (scrollX
                                +
                                (characterStates[enemyIndex][6] == 0
                                    ? characterStates[enemyIndex][0]
                                    :
                                    characterStates[enemyIndex][0] - characterStates[enemyIndex][4])),
                            (short) (characterStates[enemyIndex][1] - characterStates[enemyIndex][5]),
                            (short) characterStates[enemyIndex][4], (short) characterStates[enemyIndex][5])) {
                            // Projectiles that miss each other can still hit bodies. The player's
                            // is checked first, so if both would land in one frame only the
                            // player's counts.
                            applyHitDamage(playerIndex);
                            setFighterState(enemyIndex, 11, 0, 0,
                                characterStates[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                            setFighterState(playerIndex, characterStates[playerIndex][2],
                                characterStates[playerIndex][3], 1, characterStates[playerIndex][7] == 1 ? 1 : 0, 1, 0);
                        }
// Enemy projectile hits the player's body.
                        else if (rectsOverlap((short) (scrollX
                                + (characterStates[playerIndex][6] == 0
                                ? characterStates[playerIndex][0]
                                :
                                characterStates[playerIndex][0] - characterStates[playerIndex][4])),
                            (short) (characterStates[playerIndex][1] - characterStates[playerIndex][5]),
                            (short) characterStates[playerIndex][4],
                            (short) characterStates[playerIndex][5],
                            (short) characterStates[enemyIndex][15],
                            (short) characterStates[enemyIndex][16], (short) characterStates[enemyIndex][17],
                            (short) characterStates[enemyIndex][18])) {
                            // The enemy's projectile lands only when the player's missed.
                            applyHitDamage(enemyIndex);
                            setFighterState(playerIndex, 11, 0, 0,
                                characterStates[enemyIndex][7] == 1 ? 1 : 0, 0, 0);
                            setFighterState(enemyIndex, characterStates[enemyIndex][2],
                                characterStates[enemyIndex][3], 1, characterStates[enemyIndex][7] == 1 ? 1 : 0, 1, 0);
                        } else if (rectsOverlap((short) (scrollX
                                + (characterStates[playerIndex][6] == 0
                                ? characterStates[playerIndex][0]
                                :
                                characterStates[playerIndex][0] - characterStates[playerIndex][4])),
                            (short) (characterStates[playerIndex][1] - characterStates[playerIndex][5]),
                            (short) characterStates[playerIndex][4],
                            (short) characterStates[playerIndex][5],
                            (short) (scrollX
                                + (characterStates[enemyIndex][6] == 0
                                ? characterStates[enemyIndex][0]
                                : characterStates[enemyIndex][0] - characterStates[enemyIndex][4])),
                            (short) (characterStates[enemyIndex][1] - characterStates[enemyIndex][5]),
                            (short) characterStates[enemyIndex][4],
                            (short) characterStates[enemyIndex][5])) {
                            // Projectiles missed but bodies touch: both slide apart.
                            characterStates[enemyIndex][0] +=
                                (characterStates[enemyIndex][6] == 0 ? -5 : 5);
                            characterStates[playerIndex][0] +=
                                (characterStates[playerIndex][6] == 0 ? -5 : 5);
                        }
                        break;
                }
                break;
        }
    }

// Set character action state and push both fighters apart.
    protected void setFighterState(short index, int state, int frame, int hitboxActive,
                                   int damageDealt, int effect, int drawFlag) {
        // Overwrites state, frame, hitbox flag, damage flag, effect type and draw flag in one
        // call, so callers pass the current state and frame to keep an animation running.
        characterStates[index][2] = state; // Action state.
        characterStates[index][3] = frame; // Animation frame.
        characterStates[index][14] = hitboxActive; // Hitbox active.
        characterStates[index][19] = damageDealt; // Damage already dealt.
        characterStates[index][20] = effect; // Hit effect type.
        characterStates[index][22] = drawFlag; // Draw special-move effect.
        // Every call pushes both fighters 3 px toward their own backs, so a collision that makes
        // two calls moves each fighter 6 px.
        characterStates[index][0] += (characterStates[index][6] == 0 ? -3 : 3);
        characterStates[opponentOf(index)][0] +=
            (characterStates[opponentOf(index)][6] == 0 ? -3 : 3);
    }

// Rectangle collision test.
    protected boolean rectsOverlap(short x1, short y1, short w1, short h1, short x2,
                                   short y2, short w2, short h2) {
        // Edges that touch count as overlap. Example: (10, 0, 20, 20) and (30, 5, 4, 4) overlap
        // because 10+20 >= 30.
        return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2
            && y1 <= y2 + h2;
    }

// Create a new thread and start it.
    protected void startThread() {
        // The thread runs this canvas's run() method.
        gameThread = new Thread(this);
        gameThread.start();
    }

// Reset all game state and return to the intro.
    protected void resetGame() {
        // Keys are dropped while arrays are rebuilt.
        inputEnabled = false;
        stopped = false;
        frameDelay = 80;
        groundY = 159;
        stage = 0;
        roundCount = 0;
        for (short i = 0; i < backgroundImages.length; i++)
            backgroundImages[i] = null;
        // Dropping each element and then allocating a new array releases the old images as early
        // as possible.
        backgroundImages = new Image[12];
        scrollX = -88;
        menuIndex = 0;
        menuStep = 1;
        menuSize = 8;
        transitioning = false;
        pending = false;
        // A reset returns to the intro, not the logo.
        screen = screenIntro;
        gameMode = 1;
        roundPhase = 0;
        lastKey = 0;
        keyPending = false;
        comboMatched = false;
        frameStart = 0;
        for (short i = 0; i < characterFrames.length; i++)
            characterFrames[i] = null;
        characterFrames = new Image[characterCount][21];
        for (short i = 0; i < characterStates.length; i++)
            characterStates[i] = null;
        // Fresh zeroed state rows for every character.
        characterStates = new int[characterCount][26];
        playerIndex = 0;
        enemyIndex = 5;
        for (short i = 0; i < animationFrames.length; i++)
            animationFrames[i] = null;
        animationFrames = new byte[characterCount][][];
        for (short i = 0; i < animationOffsets.length; i++)
            animationOffsets[i] = null;
        animationOffsets = new byte[characterCount][][][];
        lastTick = 0;
        stateTimer = 0;
        timeLeft = 0;
        helpPage = 0;
        for (short i = 0; i < stageOpponents.length; i++)
            stageOpponents[i] = -1;
        roundStartMs = 0;
        pauseStartMs = 0;
        comboCount = 0;
        currentImage = null;
        for (short i = 0; i < digitImages.length; i++) digitImages[i] = null;
        digitImages = new Image[10];
        for (short i = 0; i < effectImages.length; i++) effectImages[i] = null;
        effectImages = new Image[8];
        for (short i = 0; i < selectIconImages.length; i++)
            selectIconImages[i] = null;
        selectIconImages = new Image[characterCount];
        // Keys are accepted again once every field is reset.
        inputEnabled = true;
    }

// Load the fight resources and start the first round.
    protected void loadAssets() {
        // Keys stay off until the fight tables are complete.
        inputEnabled = false;
        for (short i = 0; i < backgroundImages.length; i++)
            backgroundImages[i] = null;
        for (short i = 0; i < characterFrames.length; i++)
            characterFrames[i] = null;
        // Old state rows are cleared before new ones are allocated; no fight logic runs during
        // loading because the screen is not yet the battle.
        for (short i = 0; i < characterStates.length; i++)
            characterStates[i] = null;
        for (short i = 0; i < animationFrames.length; i++)
            animationFrames[i] = null;
        for (short i = 0; i < animationOffsets.length; i++)
            animationOffsets[i] = null;
        for (short i = 0; i < selectIconImages.length; i++)
            selectIconImages[i] = null;
        for (short i = 0; i < digitImages.length; i++) digitImages[i] = null;
        for (short i = 0; i < effectImages.length; i++) effectImages[i] = null;
        currentImage = null;
        characterFrames = new Image[characterCount][21];
        // Only the two fighters' frame packs are loaded; the other four rows stay null.
        characterFrames[enemyIndex] = loadImages(enemyIndex, (byte) 1);
        characterFrames[playerIndex] = loadImages(playerIndex, (byte) 1);

        backgroundImages = new Image[12];
        // Arena pack 6, 7 or 8 for stage % 3. Its length sets how many layers drawBattle draws.
        backgroundImages = loadImages(6 + modulo(stage, 3), (byte) 1);
        selectIconImages = new Image[characterCount];
        // Six HUD portraits, replacing the select-screen icons.
        selectIconImages = loadImages(11, (byte) 1);
        digitImages = loadImages(12, (byte) 1);
        effectImages = loadImages(15, (byte) 1);

        animationFrames = new byte[characterCount][][];
        animationOffsets = new byte[characterCount][][][];
        // Must follow the allocations above, because it writes into the new arrays at the
        // fighters' indices.
        loadAnimationTables();
        characterStates = new int[characterCount][26];
        // Every slot of every row is set to 0, including round wins (slot 25) and attack times
        // (slot 13).
        for (short i = 0; i < characterCount; i++)
            for (short j = 0; j < characterStates[i].length; j++)
                characterStates[i][j] = 0;

        // Empty key buffers for checkCombo; they are rebuilt at each stage.
        inputKeys = new Vector(5);
        inputTimes = new Vector(5);
        roundCount = 0;
        stateTimer = 0;
        keyPending = false;
        // Places both fighters and starts round 1. Both win counts are 0 here, so no stage change
        // happens.
        nextRound();
        inputEnabled = true;
    }

// Set up the next round, or move on to the next stage when the match is decided.
    protected void nextRound() {
        stateTimer = 0;
        roundPhase = 0;
        timeLeft = 0;
        // Counted before positions are set. The AI reads it for its range and aggression.
        roundCount++;
        // -264 centres the 176 px view in the 704 px world, since (704-176)/2 = 264.
        scrollX = -264;

        // World x 276 puts the player's left edge at screen x 12.
        characterStates[playerIndex][0] = 276; // Starting position.
        characterStates[playerIndex][1] = groundY;
        characterStates[playerIndex][2] = 0; // Standing.
        characterStates[playerIndex][3] = 0; // First animation frame.
        characterStates[playerIndex][6] = 0; // Facing right.
        characterStates[playerIndex][11] = maxHealth;
        characterStates[playerIndex][24] = 0;

        // World x 428 is the enemy's right edge, at screen x 164.
        characterStates[enemyIndex][0] = 428; // Starting position.
        characterStates[enemyIndex][1] = groundY;
        characterStates[enemyIndex][2] = 0; // Standing.
        characterStates[enemyIndex][3] = 0; // First animation frame.
        characterStates[enemyIndex][6] = flipLeftFlag; // Facing left.
        characterStates[enemyIndex][11] = maxHealth;
        characterStates[enemyIndex][24] = 0;

        // Two round wins end the match. The player's win advances the stage; the enemy's ends the
        // run.
        if (characterStates[playerIndex][25] >= 2) {
            stage++;
            // After five stages the game-clear screen follows.
            if (stage >= roundLimit) screen = screenGameClear;
            else {
                // A new opponent, then the stage name behind a wipe; paint calls loadAssets when
                // the wipe ends, rebuilding the state rows.
                chooseOpponent();
                screen = screenStageName;
                transitioning = true;
            }
        } else if (characterStates[enemyIndex][25] >= 2) resetGame();
    }

// Animation frames and per-frame movement of the selected characters.
    protected void loadAnimationTables() {
        // Image index per frame for each [character][state]. States: 0 stand, 1 and 2 step left
        // and right, 3 jump (9 frames), 4 punch, 5 kick, 6 to 8 specials, 9 block, 10 hit on the
        // ground, 11 knocked back, 12 knocked out.
        byte[][][] states = {
            {
                {0, 1, 0},
                {2},
                {2},
                {0, 12, 12, 12, 12, 12, 12, 12, 12},
                {5, 5, 5},
                {11, 11, 11},
                {0, 0, 6, 6, 6, 6, 6, 6},
                {0, 7, 7, 7, 7, 7, 7, 7},
                {0, 9, 10, 9, 10, 9, 10, 9, 10},
                {8, 8, 8},
                {4, 4, 4},
                {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13},
                {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13},
            }, // 兔
            {
                {0, 1, 0},
                {2},
                {2},
                {0, 3, 3, 3, 3, 3, 3, 3, 3},
                {7, 7, 7},
                {4, 4, 4},
                {0, 0, 8, 8, 8, 8, 8, 8},
                {0, 9, 9, 9, 9, 9, 9, 9},
                {0, 10, 11, 10, 11, 10, 11},
                {6, 6, 6},
                {5, 5, 5},
                {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15},
                {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15},
            }, // 虎
            {
                {0, 1, 0},
                {2},
                {2},
                {0, 9, 9, 9, 9, 9, 9, 9, 9},
                {6, 6, 6},
                {11, 11, 11},
                {0, 3, 3, 12, 12, 12, 12},
                {7, 7, 8, 8, 8, 8, 0},
                {0, 8, 8, 8, 8, 8, 8},
                {5, 5, 5},
                {3, 3, 3},
                {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14},
                {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14},
            }, // 牛
            {
                {0, 3, 0},
                {7},
                {7},
                {0, 5, 5, 5, 5, 5, 5, 5, 5},
                {9, 9, 9},
                {6, 6, 6},
                {0, 12, 12, 13, 13, 13, 13, 13},
                {11, 11, 4, 4, 4, 4, 4, 4},
                {0, 5, 8, 8, 8, 8, 8},
                {11, 11, 11},
                {10, 10, 10},
                {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15},
                {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15},
            }, // 鸡
            {
                {0, 1, 0},
                {2},
                {2},
                {0, 3, 3, 3, 3, 3, 3, 3, 3},
                {6, 6, 6},
                {4, 4, 4},
                {0, 0, 8, 8, 8, 8, 8, 8},
                {0, 10, 10, 10, 3, 3, 3, 0},
                {0, 9, 9, 9, 9, 9, 9, 9},
                {7, 7, 7},
                {5, 5, 5},
                {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14},
                {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14},
            }, // 猪
            {
                {0, 1, 0},
                {2},
                {2},
                {0, 3, 3, 3, 3, 3, 3, 3, 3},
                {5, 5, 5},
                {12, 12, 12},
                {0, 0, 7, 7, 7, 7, 7},
                {0, 0, 6, 6, 6, 6, 6, 6},
                {0, 11, 11, 11, 11, 11, 11, 11},
                {8, 8, 8},
                {4, 4, 4},
                {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
            }, // 蛇
        };

        // {dx, dy} per frame matching the table above. Attack dx is written for a right-facing
        // fighter; jump and knock-back dy values add up to 0 so the fighter lands back on groundY.
        byte[][][][] offsets = {
            {
                {{0, 0}, {0, 0}, {0, 0}},
                {{-4, 0}},
                {{4, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {0, 0}, {-6, 0}},
                {{6, 0}, {0, 0}, {-6, 0}},
                {{6, -12}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {6, 12}},
                {{6, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, -12}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 12}},
                {{-4, 0}, {2, 0}, {-2, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4},
                    {0, -2}, {0, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8},
                    {0, 8}, {0, -4}, {0, 4}, {0, 0}, {0, 0}, {0, 0}},
            },
            {
                {{0, 0}, {0, 0}, {0, 0}},
                {{-4, 0}},
                {{4, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {0, 0}, {-6, 0}},
                {{6, 0}, {0, 0}, {-6, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{6, 0}, {6, 0}, {12, 0}, {18, 0}, {12, 0}, {6, 0}, {3, 0}},
                {{-4, 0}, {2, 0}, {-2, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4},
                    {0, -2}, {0, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8},
                    {0, 8}, {0, -4}, {0, 4}, {0, 0}, {0, 0}, {0, 0}},
            },
            {
                {{0, 0}, {0, 0}, {0, 0}},
                {{-5, 0}},
                {{5, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{2, 0}, {-2, 0}, {0, 0}},
                {{2, 0}, {-2, 0}, {0, 0}},
                {{4, 0}, {0, 0}, {-4, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{4, 0}, {8, 0}, {8, 0}, {12, 0}, {12, 0}, {8, 0}, {4, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4},
                    {0, -2}, {0, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8},
                    {0, 8}, {0, -4}, {0, 4}, {0, 0}, {0, 0}, {0, 0}},
            },
            {
                {{0, 0}, {0, 0}, {0, 0}},
                {{-4, 0}},
                {{4, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{2, 0}, {-2, 0}, {0, 0}},
                {{2, 0}, {-2, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                    {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, -8}, {0, -12}, {0, -16}, {0, 0}, {0, 16}, {0, 12}, {0, 8}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4},
                    {0, -2}, {0, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8},
                    {0, 8}, {0, -4}, {0, 4}, {0, 0}, {0, 0}, {0, 0}},
            },
            {
                {{0, 0}, {0, 0}, {0, 0}},
                {{-4, 0}},
                {{4, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {0, 0}, {-6, 0}},
                {{6, 0}, {0, 0}, {-6, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{6, 0}, {12, -12}, {12, -18}, {0, -6}, {0, 6}, {0, 18}, {0, 12}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-4, 0}, {2, 0}, {-2, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4},
                    {0, -2}, {0, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8},
                    {0, 8}, {0, -4}, {0, 4}, {0, 0}, {0, 0}, {0, 0}},
            },
            {
                {{0, 0}, {0, 0}, {0, 0}},
                {{-4, 0}},
                {{4, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {-6, 0}, {0, 0}},
                {{2, 0}, {-2, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{4, 0}, {4, 0}, {8, 0}, {12, 0}, {12, 0}, {6, 0}, {6, 0}, {0, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4},
                    {0, -2}, {0, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0,
                    -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0}, {0, 0}, {0, 0}},
            },
        };

        // Only the two fighters get tables. The arrays are new on every call, so the stand-frame
        // dx written by updateFighter does not carry over to the next load.
        animationFrames[playerIndex] = states[playerIndex];
        animationFrames[enemyIndex] = states[enemyIndex];
        animationOffsets[playerIndex] = offsets[playerIndex];
        animationOffsets[enemyIndex] = offsets[enemyIndex];
    }

// Matches the key buffer against the player's key combos.
    protected void checkCombo() {
        // Player input starts nothing while the enemy's super is running.
        if (characterStates[enemyIndex][7] == 1) return;
        // Combos are the same for all characters, in order: 4, 5, 1, 3, 6, 9 3, 9 6, 9 9 3, 9 9 6.
        // Combo n (1-based) sets state n, except that 1, 2, 8 and 9 are handled below. A held key
        // is recorded every frame, so holding 9 across two frames gives 9 9 3, the long version.
        final short[][][] combos = {
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3},
                {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3},
                {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3},
                {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3},
                {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3},
                {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3},
                {key9, key9, key6}},
        };

        // Tries the last combo first and works down to combo 1.
        for (short len = (short) combos[playerIndex].length; len
            >= 1; len--) {
            // Starting positions run through the buffer, but a failed compare breaks out, so only
            // a match at position 0 counts.
            for (short start = 0; start <= inputKeys.size()
                - combos[playerIndex][len - 1].length; start++) {
                // Element-by-element compare. Example: buffer 9, 3 fails 9 6 at its second key,
                // then matches 9 3 as combo 6.
                for (short k = 0; k < combos[playerIndex][len - 1].length; k++)
                    if (combos[playerIndex][len - 1][k]
                        == parseInt((String) inputKeys.elementAt(start + k))) {
                        comboMatched = true;
                    } else {
                        comboMatched = false;
                        break;
                    }
// Only a combo at the start of the buffer counts.
                if (!comboMatched) break;
                // Only a standing player starts a move; the buffer is still emptied below either
                // way.
                if (characterStates[playerIndex][2] == 0) {
                    // Combo 9 (9 9 6) is the super at exactly 30 energy, otherwise state 7.
                    if (len == combos[playerIndex].length) {
// Super move with full energy, otherwise a normal special.
                        if (characterStates[playerIndex][12] == maxEnergy) {
                            characterStates[playerIndex][7] = 1;
                            characterStates[playerIndex][8] = 0;
                            characterStates[playerIndex][9] =
                                characterStates[playerIndex][0];
                            characterStates[playerIndex][19] = 1;
                            // Energy is emptied and the damage flag is set, so standing step 0
                            // deals nothing.
                            characterStates[playerIndex][12] = 0;
                        } else
                            characterStates[playerIndex][2] = 7;
                    } else {
                        // Combo 8 (9 9 3) is state 8 for 10 energy, otherwise state 6.
                        if (len == 8) {
                            if (characterStates[playerIndex][12] >= 10) {
                                characterStates[playerIndex][2] = 8;
                                characterStates[playerIndex][12] =
                                    characterStates[playerIndex][12]
                                        - 10;
                            } else characterStates[playerIndex][2] = 6;
                        }
                        else if (len == 1) {
                            // Key 4: block (state 9) when facing right while the enemy is in any
                            // state above 2, otherwise step left.
                            characterStates[playerIndex][2] = characterStates[playerIndex][6] == 0
                                ?
                                characterStates[
                                    enemyIndex][2]
                                    > 2 ? 9 : 1
                                : 1;
                        }
                        else if (len == 2) {
                            // Key 5: block when facing left while the enemy is in a state above 2,
                            // otherwise step right.
                            characterStates[playerIndex][2] = characterStates[playerIndex][6] == flipLeftFlag
                                ?
                                characterStates[
                                    enemyIndex][2]
                                    > 2 ?
                                    9 : 2
                                : 2;
                        } else {
                            // Combos 3 to 7 map straight to states 3 to 7.
                            if (characterStates[enemyIndex][7] != 1)
                                characterStates[playerIndex][2] = len;
                        }
                        // Attacks from combos 4 to 8 record their start time; the jump gets
                        // 500000, as if not attacking.
                        if (len > 3 && len < 10) {
                            characterStates[playerIndex][13] =
                                (int) (currentTimeMillis()
                                    - roundStartMs);
                        } else
                            characterStates[playerIndex][13] = 500000;
                        // The attack sound plays for combos 4 to 8.
                        if (!soundOff) {
                            if (len > 3 && len < 9) soundPlayer.playSound2();
                        }
                    }
                    // Any started move begins at frame 0 with its effect on and no damage dealt.
                    characterStates[playerIndex][3] = 0;
                    characterStates[playerIndex][22] = 1;
                    characterStates[playerIndex][19] = 0;
                }
                // A matched combo is consumed whole, so its keys cannot match again next frame.
                inputKeys.removeAllElements();
                inputTimes.removeAllElements();
            }
        }
// Without a match, keys older than one second are dropped.
        if (!comboMatched) {
            // Without a match, keys older than 1000 ms are dropped. Example: a lone 9 pressed and
            // released is gone after a second.
            for (short i = 0; i < inputTimes.size(); i++)
                if (currentTimeMillis() - parseLong((String) inputTimes.elementAt(i))
                    > secondMillis) {
                    inputKeys.removeElementAt(i);
                    inputTimes.removeElementAt(i);
                    // Steps back so that the element shifted into position i is checked too.
                    i--;
                }
        }

    }

// Returns the index of the other fighter.
    protected short opponentOf(short index) {
        // Any index other than playerIndex gives playerIndex.
        return index == playerIndex ? enemyIndex : playerIndex;
    }

// Get the current time in milliseconds.
    protected long currentTimeMillis() {
        // Wall-clock milliseconds, used for frame pacing, round time and key ages.
        return System.currentTimeMillis();
    }

    protected int abs(int value) {
        return value < 0 ? -value : value;
    }

    protected int modulo(int value, int divisor) {
        // Remainder with the sign of value, the same as %. Example: modulo(7, 2) is 1 and
        // modulo(-3, 2) is -1.
        return value - (value / divisor) * divisor;
    }

    protected String intToString(int value) {
        // Key codes go into the buffer as decimal text.
        return Integer.toString(value);
    }

    protected String longToString(long value) {
        return Long.toString(value);
    }

    protected int parseInt(String text) {
        // Turns buffered key text back into a code for comparison.
        return Integer.parseInt(text);
    }

    protected long parseLong(String text) {
        return Long.parseLong(text);
    }

// Non-negative random value below bound.
    protected int randomInt(int bound) {
        // Clearing the sign bit gives a value from 0 to bound-1. Example: randomInt(2) returns 0
        // or 1, and randomInt(1) always 0.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

// Loads a plain image resource.
    protected Image loadImage(String path) {
        try {
            // Returns null if the image cannot be created.
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("The error code is 11.\n " + e.toString());
            return null;
        }
    }

// Loads the images packed in resource "/index.png"; every byte is stored shifted by 5.
// With all == 0 only the first image is decoded.
    protected Image[] loadImages(int index, byte all) {
        // Bytes to read from pack index, 0 to 16.
        int[] sizes = {7224, 7600, 7150, 6947, 6260, 6257, 3715, 3461, 4655, 5227, 679, 2801, 2072, 902, 204,
            1592, 2301};
        // Byte length of each image inside a pack, in order. Their count is the number of images,
        // and sizes[index] must be at least their sum.
        int[][] frameSizes = {
            {452, 447, 431, 431, 480, 459, 410, 436, 435, 480, 462, 461, 452, 392, 238, 230, 270, 258},
            {529, 521, 494, 520, 513, 524, 493, 514, 548, 468, 495, 508, 364, 324, 358, 427},
            {485, 479, 451, 494, 499, 470, 514, 519, 506, 471, 437, 487, 549, 226, 365, 198},
            {427, 514, 479, 423, 407, 421, 402, 419, 420, 449, 446, 425, 437, 416, 326, 332, 204},
            {434, 431, 416, 413, 462, 419, 461, 424, 473, 454, 481, 331, 335, 353, 373},
            {453, 449, 440, 477, 455, 471, 459, 567, 455, 449, 398, 504, 480, 200},
            {655, 235, 214, 495, 334, 285, 310, 273, 227, 200, 487},
            {241, 245, 231, 234, 261, 474, 353, 280, 285, 150, 330, 377},
            {319, 168, 225, 784, 655, 358, 335, 250, 304, 279, 295, 335, 348},
            {5227},
            {679},
            {473, 451, 453, 468, 463, 493},
            {208, 204, 211, 209, 208, 209, 208, 207, 202, 206},
            {902},
            {204},
            {153, 153, 153, 153, 153, 153, 153, 521},
            {443, 201, 418, 477, 492},
        };

        int count;
        // all == 0 loads only the first image, as the select screen does for portraits.
        if (all == 0)
            count = 1;
        else
            count = frameSizes[index].length;
        Image[] images = new Image[count];
        InputStream resourceAsStream;
        int offset = 0;
        // The whole pack is read into memory first, then cut into images.
        byte[] data = new byte[sizes[index]];
        try {
            // Pack n is the resource named "/n.png".
            resourceAsStream = getClass().getResourceAsStream(
                "/" + index + ".png");
            // Each byte has 5 subtracted as it is read.
            for (int k = 0; k < sizes[index]; k++)
                data[k] = (byte) (resourceAsStream.read() - 5);
            for (int k = 0; k < count; k++) {
                // Each image comes from the next slice of the buffer, at a running offset.
                images[k] = Image.createImage(data, offset, frameSizes[index][k]);
                offset += frameSizes[index][k];
            }
            resourceAsStream.close();
            resourceAsStream = null;
            data = null;
            // The stream and buffer are released before the heap is collected.
            System.gc();
            Thread.yield();
        } catch (Exception e) {
            // On failure the array comes back with null entries where images were not made.
            System.out.println("createImage1:" + index + ".png");
            e.printStackTrace();
        }
        return images;
    }

// Loads only the first image packed in resource "/index.png".
    protected Image loadFrame(int index) {
        // Stays null if the pack cannot be read.
        Image image = null;
        InputStream resourceAsStream;
        int[] sizes = {7224, 7600, 7150, 6947, 6260, 6257, 3715, 3461, 4655, 5227, 679, 2801, 2072, 902, 204,
            1592, 2301};
        int[][] frameSizes = {
            {452, 447, 431, 431, 480, 459, 410, 436, 435, 480, 462, 461, 452, 392, 238, 230, 270, 258},
            {529, 521, 494, 520, 513, 524, 493, 514, 548, 468, 495, 508, 364, 324, 358, 427},
            {485, 479, 451, 494, 499, 470, 514, 519, 506, 471, 437, 487, 549, 226, 365, 198},
            {427, 514, 479, 423, 407, 421, 402, 419, 420, 449, 446, 425, 437, 416, 326, 332, 204},
            {434, 431, 416, 413, 462, 419, 461, 424, 473, 454, 481, 331, 335, 353, 373},
            {453, 449, 440, 477, 455, 471, 459, 567, 455, 449, 398, 504, 480, 200},
            {655, 235, 214, 495, 334, 285, 310, 273, 227, 200, 487},
            {241, 245, 231, 234, 261, 474, 353, 280, 285, 150, 330, 377},
            {319, 168, 225, 784, 655, 358, 335, 250, 304, 279, 295, 335, 348},
            {5227},
            {679},
            {473, 451, 453, 468, 463, 493},
            {208, 204, 211, 209, 208, 209, 208, 207, 202, 206},
            {902},
            {204},
            {153, 153, 153, 153, 153, 153, 153, 521},
            {443, 201, 418, 477, 492},
        };

        int offset = 0;
        // The whole pack is read even though only its first image is used.
        byte[] data = new byte[sizes[index]];
        try {
            resourceAsStream = getClass().getResourceAsStream(
                "/" + index + ".png");
            for (int k = 0; k < sizes[index]; k++) data[k] = (byte) (resourceAsStream.read() - 5);
            // The image is made from the first slice only, starting at offset 0.
            image = Image.createImage(data, offset, frameSizes[index][0]);
            resourceAsStream.close();
            resourceAsStream = null;
            data = null;
            System.gc();
            Thread.yield();
        } catch (Exception e) {
            System.out.println("createImage2:" + index + ".png");
            e.printStackTrace();
        }
        return image;
    }
}
