/*
 * Checks each job of the game end to end. Every test reaches a known screen through toMenu or
 * startFight, sends keys as the phone would and then reads the canvas's public fields. Tests run
 * in name order, so j01 sees the fresh launch with its logo. Tests after an exit, such as j10,
 * rely on toMenu relaunching the MIDlet. Sounds are checked through the stub Sound objects.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// One test for each job of the game, run in the emulator from the MIDlet's start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Emulator {
    /**
     * State 0 means playing in the stub; indexes 0 to 5 pick SoundManager's six sounds, and 0 is
     * the one j02 expects after a menu move.
     */
    static boolean playing(int sound) {
        return new com.nokia.mid.sound.Sound[] {SoundManager.sound0, SoundManager.sound1, SoundManager.sound2,
            SoundManager.sound3, SoundManager.sound4, SoundManager.sound5}[sound].getState() == 0;
    }

    static boolean anyPlaying() {
        for (int i = 0; i < 6; i++) if (playing(i)) return true;
        return false;
    }

    @Test
    public void j01StartShowsLogoIntroTitleAndMenu() {
        long start = System.currentTimeMillis();
        FightCanvas c = launch();
        assertTrue(waitFor(() -> c.screen == c.screenLogo && c.currentImage != null, 5000));
        assertTrue(waitFor(() -> c.screen == c.screenIntro && c.currentImage != null, 5000));
        // Logo and intro together took at least 20 frames of 60 ms, 1200 ms, from launch.
        assertTrue("the logo stays 20 frames", System.currentTimeMillis() - start >= 20 * 60);
        assertEquals(176, c.currentImage.getWidth());
        assertTrue(waitFor(() -> c.screen == c.screenMenu && c.currentImage != null, 5000));
        assertEquals("menu frame", 103, c.currentImage.getWidth());
        assertEquals(8, c.menuSize);
    }

    @Test
    public void j02MenuNavigationWrapsAndClicks() {
        FightCanvas c = toMenu();
        press(UP);
        // Up from row 0 wraps to the last of the 8 rows, and menuStep keeps the direction of the
        // last move.
        assertEquals(7, c.menuIndex);
        assertEquals(-1, c.menuStep);
        assertTrue(playing(0));
        press(DOWN);
        press(DOWN);
        // Rows 7, 0, 1 after the wrap.
        assertEquals(1, c.menuIndex);
        assertEquals(1, c.menuStep);
        assertTrue(waitFor(() -> c.stateTimer == 7, 2000));
    }

    @Test
    public void j03NewGameFightsTheComputer() {
        FightCanvas c = toMenu();
        press(FIRE);
        assertEquals(c.screenSelect, c.screen);
        assertEquals(1, c.gameMode);
        press(FIRE);
        assertTrue(waitFor(() -> c.screen == c.screenStageName, 2000));
        assertTrue(waitFor(() -> c.screen == c.screenVersus, 5000));
        // The flow runs select, stage name and versus, then battle in phase 0 before fighting in
        // phase 1; the enemy's state [2] leaving 0 shows the computer moving.
        assertTrue(waitFor(() -> c.screen == c.screenBattle && c.roundPhase == 0, 6000));
        assertTrue(waitFor(() -> c.roundPhase == 1, 4000));
        assertNotEquals(c.playerIndex, c.enemyIndex);
        assertTrue("the computer acts", waitFor(() -> enemy(c)[2] != 0, 5000));
    }

    @Test
    public void j04PracticeOpponentNeverActs() {
        FightCanvas c = startFight(1);
        assertEquals(2, c.gameMode);
        // Here the test passes when waitFor returns false for the whole 2.5 s.
        assertFalse(waitFor(() -> enemy(c)[2] != 0, 2500));
    }

    @Test
    public void j05AutoDemoDrivesBothFighters() {
        FightCanvas c = startFight(2);
        assertEquals(3, c.gameMode);
        assertTrue(waitFor(() -> player(c)[2] != 0, 5000));
        assertTrue(waitFor(() -> enemy(c)[2] != 0, 5000));
    }

    @Test
    public void j06HelpPagesWrapAndGoBackToTheIntro() {
        FightCanvas c = toMenu();
        for (int i = 0; i < 3; i++) press(DOWN);
        press(FIRE);
        assertEquals(c.screenHelp, c.screen);
        assertEquals(0, c.helpPage);
        press(UP);
        // Eight help pages wrap like the menu; soft right leaves to the intro, not straight to the
        // menu.
        assertEquals(7, c.helpPage);
        press(DOWN);
        press(DOWN);
        assertEquals(1, c.helpPage);
        press(SOFT_RIGHT);
        assertEquals(c.screenIntro, c.screen);
    }

    @Test
    public void j07DifficultyCyclesWithTheArrows() {
        FightCanvas c = toMenu();
        for (int i = 0; i < 4; i++) press(DOWN);
        press(RIGHT);
        // Difficulty cycles through 0 to 2: right goes 1, 2, 0 and left goes 0, 2, 1.
        assertEquals(2, c.difficulty);
        press(RIGHT);
        assertEquals(0, c.difficulty);
        press(LEFT);
        assertEquals(2, c.difficulty);
        press(LEFT);
        assertEquals(1, c.difficulty);
    }

    @Test
    public void j08SoundOffSilencesTheClicks() {
        FightCanvas c = toMenu();
        for (int i = 0; i < 5; i++) press(DOWN);
        // The stub sounds stay playing until stopped, so earlier clicks are cleared before silence
        // is checked.
        c.soundPlayer.stopAll();
        press(RIGHT);
        assertTrue(c.soundOff);
        press(DOWN);
        // With sound off these moves would click, and no sound may start.
        press(UP);
        assertFalse(anyPlaying());
        press(LEFT);
        assertFalse(c.soundOff);
        assertTrue(playing(0));
    }

    @Test
    public void j09AboutGoesBackToTheIntro() {
        FightCanvas c = toMenu();
        // Two ups from row 0 land on row 6, About; the single up in j10 reaches row 7, Exit.
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(c.screenCredits, c.screen);
        press(SOFT_RIGHT);
        assertEquals(c.screenIntro, c.screen);
    }

    @Test
    public void j10ExitDestroysTheMidlet() {
        toMenu();
        press(UP);
        assertFalse(destroyed());
        press(FIRE);
        assertTrue(destroyed());
    }

    @Test
    public void j11CharacterSelectWrapsAndPicksAnotherOpponent() {
        FightCanvas c = toMenu();
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals(c.screenIntro, c.screen);
        // The intro hands over to the menu by itself.
        assertTrue(waitFor(() -> c.screen == c.screenMenu, 3000));
        press(FIRE);
        press(UP);
        // Six fighters, 0 to 5: up and left step back, down and right step forward, all wrapping.
        assertEquals(5, c.playerIndex);
        press(DOWN);
        assertEquals(0, c.playerIndex);
        press(RIGHT);
        assertEquals(1, c.playerIndex);
        press(LEFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, c.playerIndex);
        press(FIRE);
        assertEquals(c.screenStageName, c.screen);
        assertNotEquals(3, c.enemyIndex);
        assertEquals(c.enemyIndex, c.stageOpponents[0]);
    }

    @Test
    public void j12FightKeysMoveJumpAttackAndCombo() {
        // Practice keeps the opponent still. [0] is x and [2] the action: 1 back, 2 forward, 3
        // jump, 4 punch, 5 kick, 6 special.
        FightCanvas c = startFight(1);
        int x = player(c)[0];
        assertTrue("4 walks back", pressSees('4', () -> player(c)[2] == 1));
        assertTrue(player(c)[0] < x);
        assertTrue("right arrow walks forward", pressSees(RIGHT, () -> player(c)[2] == 2));
        assertTrue("3 punches", pressSees('3', () -> player(c)[2] == 4));
        assertTrue(waitFor(() -> player(c)[2] == 0, 2000));
        assertTrue("6 kicks", pressSees('6', () -> player(c)[2] == 5));
        assertTrue(waitFor(() -> player(c)[2] == 0, 2000));
        assertTrue("up jumps", pressSees(UP, () -> player(c)[2] == 3));
        // [23] becomes 1 when 5 is pressed in the air.
        assertTrue("5 steers mid-air", pressSees('5', () -> player(c)[23] == 1));
        assertTrue(waitFor(() -> player(c)[2] == 0, 2000));
        press('9');
        assertTrue("9 3 special", pressSees('3', () -> player(c)[2] == 6));
        assertTrue(waitFor(() -> player(c)[2] == 0, 2000));
        // 30 energy pays for the super; RulesTest shows that 29 falls short.
        player(c)[12] = 30;
        c.keyPressed('9');
        sleep(300);
        c.keyReleased('9');
        assertTrue("9 9 6 super", pressSees('6', () -> player(c)[7] == 1 && player(c)[12] == 0));
    }

    @Test
    public void j13CombatHitsDamagesAndKnocksOut() {
        FightCanvas c = startFight(1);
        c.keyPressed('5');
        assertTrue("walked into reach",
            waitFor(() -> player(c)[0] + player(c)[4] >= enemy(c)[0] - enemy(c)[4], 5000));
        c.keyReleased('5');
        assertTrue(waitFor(() -> player(c)[2] == 0, 2000));
        assertTrue(pressSees('3', () -> enemy(c)[2] == 10));
        // A punch takes 2 of 100 health and gives the fighter it hits 1 energy; state 10 is being
        // hit, and the clock started at 99.
        assertEquals(98, enemy(c)[11]);
        assertEquals(1, enemy(c)[12]);
        assertTrue(c.timeLeft > 90 && c.timeLeft <= 99);
        enemy(c)[11] = 0;
        // Health 0 brings a knock-out, state 12, with frames slowed to 200 ms; phase 2 restores 80
        // ms, and the winner gets [24] 1 and [25] 1 win.
        assertTrue("KO in slow motion", waitFor(() -> enemy(c)[2] == 12 && c.frameDelay == 200, 2000));
        assertTrue(waitFor(() -> c.roundPhase == 2 && c.frameDelay == 80, 5000));
        assertTrue(waitFor(() -> player(c)[25] == 1, 1000));
        assertEquals(1, player(c)[24]);
    }

    @Test
    public void j14TwoWinsMoveToTheNextStage() {
        FightCanvas c = startFight(1);
        short first = c.enemyIndex;
        enemy(c)[11] = 0;
        // Setting health to 0 forces each knock-out without fighting.
        assertTrue(waitFor(() -> c.roundCount == 2 && c.roundPhase == 1, 15000));
        assertEquals(1, player(c)[25]);
        enemy(c)[11] = 0;
        assertTrue(waitFor(() -> c.stage == 1 && c.screen == c.screenStageName, 15000));
        // Two wins move to stage 1 against a new opponent, who is neither the last one nor the
        // player.
        assertNotEquals(first, c.enemyIndex);
        assertNotEquals(c.playerIndex, c.enemyIndex);
        assertTrue(waitFor(() -> c.screen == c.screenBattle && c.roundCount == 1, 15000));
    }

    @Test
    public void j15PauseStopsTheClock() {
        FightCanvas c = startFight(1);
        press(SOFT_RIGHT);
        assertEquals(c.screenPaused, c.screen);
        long roundStart = c.roundStartMs;
        sleep(1500);
        press(SOFT_RIGHT);
        assertEquals(c.screenBattle, c.screen);
        // The pause's length is added to roundStartMs, so the clock lost no time while paused.
        assertTrue(c.roundStartMs - roundStart >= 1500);
        assertTrue(waitFor(() -> c.timeLeft >= 98, 500));
    }

    @Test
    public void j16PauseMenuResumesReturnsAndExits() {
        FightCanvas c = startFight(0);
        press(SOFT_LEFT);
        assertEquals(c.screenPauseMenu, c.screen);
        press(FIRE);
        assertEquals(c.screenBattle, c.screen);
        press(SOFT_LEFT);
        // Row 1 returns to the intro; later, up wraps to the last row, Exit.
        press(DOWN);
        press(FIRE);
        assertEquals(c.screenIntro, c.screen);
        startFight(0);
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        assertTrue(destroyed());
    }

    @Test
    public void j17HiddenCanvasPausesTheFight() {
        FightCanvas c = startFight(1);
        Display display = Display.getDisplay(FighterMIDlet.instance);
        // Showing a Form takes the canvas off the display, and the game answers by pausing.
        display.setCurrent(new Form("call"));
        assertTrue(waitFor(() -> c.screen == c.screenPaused, 2000));
        display.setCurrent(c);
        // Lets the canvas come back on screen before the key is sent.
        sleep(200);
        press(SOFT_RIGHT);
        assertEquals(c.screenBattle, c.screen);
    }

    @Test
    public void j18GameClearGoesToTheIntroOrExits() {
        for (int key : new int[] {FIRE, SOFT_RIGHT}) {
            FightCanvas c = startFight(1);
            // Stage 4 is the last of five; with one win already, one more knock-out clears the
            // game.
            c.stage = 4;
            player(c)[25] = 1;
            enemy(c)[11] = 0;
            assertTrue(waitFor(() -> c.screen == c.screenGameClear, 15000));
            press(key);
            if (key == FIRE) assertEquals(c.screenIntro, c.screen);
            else assertTrue(destroyed());
        }
    }
}
