/*
 * Drives the game in MicroEmulator for the tests. launch starts FighterMIDlet on a daemon thread
 * and waits for its static instance to change, and every other helper then reads and writes that
 * instance's canvas fields directly. press and pressSees call keyPressed and keyReleased with real
 * sleeps, so the game loop runs between them. bench instead builds a second canvas with its loop
 * stopped, which moves on only when a test calls paint.
 */
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Runs FighterMIDlet in MicroEmulator's headless runner and presses keys on its canvas as the phone does.
class Emulator {
    /**
     * Key codes for the arrows, fire and soft keys; digit keys are passed as their characters,
     * such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    // Starts a new FighterMIDlet and returns its canvas as soon as the MIDlet exists.
    static FightCanvas launch() {
        // Comparing with the previous instance stops a MIDlet from an earlier test from passing as
        // the new start.
        final FighterMIDlet old = FighterMIDlet.instance;
        // The abandoned game's loop would go on fighting and playing sounds unseen.
        if (old != null) old.gameCanvas.stopped = true;
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "FighterMIDlet"}));
        // Daemon, so the emulator never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        assertTrue("MIDlet started", waitFor(() -> FighterMIDlet.instance != old, 20000));
        return canvas();
    }

    static FightCanvas canvas() {
        return FighterMIDlet.instance.gameCanvas;
    }

    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != FighterMIDlet.instance;
    }

    // Brings the running game back to the main menu through its own keys, starting it anew after an exit.
    static FightCanvas toMenu() {
        if (FighterMIDlet.instance == null || destroyed()) launch();
        FightCanvas c = canvas();
        long end = System.currentTimeMillis() + 30000;
        // One 30 s limit covers the whole walk; each pass either waits out a wipe or sends the key
        // that leaves the current screen.
        while (c.screen != c.screenMenu || c.transitioning) {
            assertTrue("back on the menu", System.currentTimeMillis() < end);
            if (c.transitioning || !c.inputEnabled) {
                sleep(20);
            } else if (c.screen == c.screenHelp || c.screen == c.screenCredits || c.screen == c.screenSelect || c.screen == c.screenPaused) {
                press(SOFT_RIGHT);
            } else if (c.screen == c.screenBattle) {
                press(SOFT_LEFT);
            } else if (c.screen == c.screenPauseMenu) {
                // Row 1 returns to the intro, and the intro reaches the menu by itself.
                c.menuIndex = 1;
                press(FIRE);
            } else if (c.screen == c.screenGameClear) {
                press(FIRE);
            } else {
                sleep(20);
            }
        }
        sleep(100);
        // Resets the settings that j02, j07 and j08 start from: top row, sound on, difficulty 1.
        c.menuIndex = 0;
        c.soundOff = false;
        c.difficulty = 1;
        return c;
    }

    // Holds a key for 150 ms, once no wipe or asset load would drop it.
    static void press(int key) {
        final FightCanvas c = canvas();
        // The wait's result is ignored; the key is sent anyway, and the caller's assert shows the
        // failure.
        waitFor(() -> !c.transitioning && c.inputEnabled, 10000);
        c.keyPressed(key);
        sleep(150);
        c.keyReleased(key);
        sleep(100);
    }

    // Holds a key for 150 ms and tells whether the condition held at some point within 1 s.
    static boolean pressSees(int key, Condition condition) {
        FightCanvas c = canvas();
        long start = System.currentTimeMillis();
        boolean held = true, seen = false;
        c.keyPressed(key);
        // Polling during the hold catches short states, such as a punch that would be over before
        // press returned; the loop ends once the state was seen and the key is up, or at 1 s.
        while (System.currentTimeMillis() - start < 1000 && !(seen && !held)) {
            seen |= condition.holds();
            if (held && System.currentTimeMillis() - start >= 150) {
                c.keyReleased(key);
                held = false;
            }
            sleep(2);
        }
        if (held) c.keyReleased(key);
        return seen;
    }

    // Chooses a menu row, confirms the first fighter and waits for the fight to begin.
    static FightCanvas startFight(int row) {
        FightCanvas c = toMenu();
        // Rows 0, 1 and 2 start New Game, practice and the auto demo, which are gameMode 1, 2 and
        // 3.
        for (int i = 0; i < row; i++) press(DOWN);
        press(FIRE);
        assertEquals("character select: " + state(c), c.screenSelect, c.screen);
        press(FIRE);
        assertTrue("fight started: " + state(c), waitFor(() -> c.screen == c.screenBattle && c.roundPhase == 1, 20000));
        return c;
    }

    static String state(FightCanvas c) {
        return "screen " + c.screen + " phase " + c.roundPhase + " wipe " + c.transitioning + " timer " + c.stateTimer
            + " mode " + c.gameMode + " input " + c.inputEnabled + " pending " + c.keyPending + " key " + c.lastKey;
    }

    static int[] player(FightCanvas c) {
        return c.characterStates[c.playerIndex];
    }

    static int[] enemy(FightCanvas c) {
        return c.characterStates[c.enemyIndex];
    }

    // A second canvas whose loop is stopped, with a match loaded, to call the game's rules one at a time.
    static FightCanvas bench(int player, int enemy) throws InterruptedException {
        if (FighterMIDlet.instance == null || destroyed()) launch();
        FightCanvas c = new FightCanvas(FighterMIDlet.instance);
        c.stopped = true;
        // Waits for the static game thread to end, so no loop runs alongside the test's direct
        // calls.
        FightCanvas.gameThread.join();
        c.playerIndex = (short) player;
        c.enemyIndex = (short) enemy;
        c.loadAssets();
        c.screen = c.screenBattle;
        c.roundPhase = 1;
        // Paints one frame off-screen; this is the same call the rules tests repeat to advance the
        // game.
        c.paint(Image.createImage(176, 208).getGraphics());
        return c;
    }

    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Returns false instead of failing, so a caller can also assert that something never
            // happened in time.
            if (System.currentTimeMillis() > end) return false;
            sleep(5);
        }
        return true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Unchecked, so lambdas and tests need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
