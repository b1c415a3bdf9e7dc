/*
 * Tests single rules on the bench canvas, whose loop is stopped. Each test writes fields and
 * characterStates entries, calls one rule and checks the numbers it leaves. Where a rule plays out
 * over frames, the test advances the game by calling paint.
 */
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on, called one at a time on a canvas whose loop is stopped.
public class RulesTest extends Emulator {
    /**
     * Stores each key as its code in text, so '9' becomes "57", timed age ms in the past. Action,
     * super flag and energy are reset first, so one combo's result does not leak into the next.
     */
    static void combo(FightCanvas c, String keys, long age, int energy) {
        player(c)[2] = 0;
        player(c)[7] = 0;
        player(c)[12] = energy;
        c.inputKeys.removeAllElements();
        c.inputTimes.removeAllElements();
        for (int i = 0; i < keys.length(); i++) {
            c.inputKeys.addElement(Integer.toString(keys.charAt(i)));
            c.inputTimes.addElement(Long.toString(System.currentTimeMillis() - age));
        }
        c.checkCombo();
    }

    @Test
    public void comboTableMatchesLongestFirstAtTheStartWithEnergyCosts() throws Exception {
        FightCanvas c = bench(0, 5);
        combo(c, "993", 0, 10);
        // 993 with 10 energy gives state 8 and spends all 10; with 9 it falls back to the plain
        // special, state 6, and keeps the energy.
        assertEquals("energy special", 8, player(c)[2]);
        assertEquals(0, player(c)[12]);
        combo(c, "993", 0, 9);
        assertEquals("plain special without a bar", 6, player(c)[2]);
        assertEquals(9, player(c)[12]);
        combo(c, "996", 0, 30);
        // 996 needs 30 energy to set the super flag [7]; with 29 it gives state 7.
        assertEquals("super", 1, player(c)[7]);
        assertEquals(0, player(c)[12]);
        combo(c, "996", 0, 29);
        assertEquals(7, player(c)[2]);
        assertEquals(0, player(c)[7]);
        combo(c, "693", 0, 0);
        assertEquals("only the start of the buffer counts", 5, player(c)[2]);
        // 693 starts with 6, so only a kick, state 5, is taken, and a match empties the buffer; a
        // lone 9 stays, unless it is 1500 ms old.
        assertEquals(0, c.inputKeys.size());
        combo(c, "9", 0, 0);
        assertEquals(1, c.inputKeys.size());
        combo(c, "9", 1500, 0);
        assertEquals("stale key dropped", 0, c.inputKeys.size());
    }

    @Test
    public void earlierAttackWinsAndBlockPushesBack() throws Exception {
        FightCanvas c = bench(0, 5);
        player(c)[0] = 300;
        enemy(c)[0] = 320;
        player(c)[2] = 4;
        player(c)[13] = 100;
        enemy(c)[2] = 4;
        enemy(c)[13] = 200;
        // Both fighters punch 20 px apart, and [13] is when each attack began; the earlier one,
        // the player's at 100, hits and leaves the enemy in state 10 with 98 health.
        c.resolveCollisions();
        assertEquals(10, enemy(c)[2]);
        assertEquals(98, enemy(c)[11]);
        assertEquals(100, player(c)[11]);

        player(c)[0] = 300;
        player(c)[2] = 9;
        player(c)[13] = 500000;
        enemy(c)[0] = 320;
        enemy(c)[2] = 4;
        enemy(c)[13] = 100;
        enemy(c)[19] = 0;
        // Against the player's state 9 the enemy's punch does no damage: the player is moved 8 px
        // back to 292, and the enemy goes idle with block effect 2.
        c.resolveCollisions();
        assertEquals(100, player(c)[11]);
        assertEquals(292, player(c)[0]);
        assertEquals(0, enemy(c)[2]);
        assertEquals("block effect", 2, enemy(c)[20]);
    }

    @Test
    public void hitDamageCountsOncePerAttackWithHealthFloorAndEnergyCap() throws Exception {
        FightCanvas c = bench(0, 5);
        player(c)[2] = 6;
        c.applyHitDamage(c.playerIndex);
        // The second call adds nothing, because the 6 damage counts once per attack; the attacker
        // gains 1 energy and the defender 3.
        c.applyHitDamage(c.playerIndex);
        assertEquals(94, enemy(c)[11]);
        assertEquals(6, enemy(c)[21]);
        assertEquals(1, player(c)[12]);
        assertEquals(3, enemy(c)[12]);

        player(c)[2] = 9;
        player(c)[19] = 0;
        player(c)[12] = 29;
        enemy(c)[11] = 3;
        enemy(c)[12] = 28;
        // Health stops at 0 from 3, and both energies stop at 30.
        c.applyHitDamage(c.playerIndex);
        assertEquals(0, enemy(c)[11]);
        assertEquals(6, enemy(c)[21]);
        assertEquals(30, player(c)[12]);
        assertEquals(30, enemy(c)[12]);

        player(c)[2] = 10;
        player(c)[19] = 0;
        enemy(c)[11] = 50;
        c.applyHitDamage(c.playerIndex);
        assertEquals("no damage outside attack states", 50, enemy(c)[11]);
    }

    @Test
    public void roundEndsByKnockOutOrTimeOutWithATieLost() throws Exception {
        FightCanvas c = bench(1, 2);
        c.timeLeft = 0;
        player(c)[11] = 50;
        enemy(c)[11] = 50;
        // On a timeout with equal health, [24] is 2 for the player and 1 for the enemy, so a tie
        // is lost; at 51 health the player wins.
        c.checkRoundEnd();
        assertEquals(2, player(c)[24]);
        assertEquals(1, enemy(c)[24]);
        assertEquals(2, c.roundPhase);
        player(c)[11] = 51;
        c.checkRoundEnd();
        assertEquals(1, player(c)[24]);

        c.roundPhase = 1;
        c.timeLeft = 50;
        enemy(c)[11] = 0;
        c.checkRoundEnd();
        assertEquals(12, enemy(c)[2]);
        assertEquals(200, c.frameDelay);
        assertEquals(1, player(c)[24]);
        Image screen = Image.createImage(176, 208);
        for (int frame = 0; frame < 20 && c.roundPhase == 1; frame++) c.paint(screen.getGraphics());
        assertEquals(2, c.roundPhase);
        assertEquals(80, c.frameDelay);
    }

    @Test
    public void matchMovesOnAfterTwoWinsAndEndsAfterFiveStagesOrTwoLosses() throws Exception {
        FightCanvas c = bench(2, 4);
        c.stageOpponents[0] = 4;
        player(c)[25] = 2;
        // Opponent 4 is set for stage 0, so the stage 1 pick can be checked against it.
        c.nextRound();
        assertEquals(1, c.stage);
        assertEquals(c.screenStageName, c.screen);
        assertTrue(c.transitioning);
        assertNotEquals(2, c.enemyIndex);
        assertNotEquals(4, c.enemyIndex);

        c.stage = 4;
        c.nextRound();
        assertEquals(c.screenGameClear, c.screen);

        player(c)[25] = 1;
        enemy(c)[25] = 2;
        // Two enemy wins end the run on the intro, with stage reset to 0.
        c.nextRound();
        assertEquals(c.screenIntro, c.screen);
        assertEquals(0, c.stage);
    }

    @Test
    public void opponentsAreDistinctAndNeverThePlayer() throws Exception {
        FightCanvas c = bench(0, 5);
        for (int run = 0; run < 60; run++) {
            // Ten runs for each fighter; the five picks must be exactly the five other fighters.
            c.playerIndex = (short) (run % 6);
            Set<Integer> seen = new HashSet<Integer>();
            for (short stage = 0; stage < 5; stage++) {
                c.stage = stage;
                c.chooseOpponent();
                assertEquals(c.stageOpponents[stage], c.enemyIndex);
            }
            for (int stage = 0; stage < 5; stage++) seen.add((int) c.stageOpponents[stage]);
            assertEquals(5, seen.size());
            assertTrue(!seen.contains((int) c.playerIndex));
        }
    }

    @Test
    public void resumingFromThePauseMenuShiftsTheRoundClock() throws Exception {
        FightCanvas c = bench(0, 5);
        for (int key : new int[] {SOFT_RIGHT, FIRE}) {
            c.screen = c.screenPauseMenu;
            c.menuIndex = 0;
            c.roundStartMs = 1000;
            // The pause began 4 s ago, so resuming must move roundStartMs from 1000 to about 5000;
            // the 100 ms margin covers the call itself.
            c.pauseStartMs = System.currentTimeMillis() - 4000;
            c.lastKey = (short) key;
            c.handleInput();
            assertEquals(c.screenBattle, c.screen);
            assertTrue(c.roundStartMs >= 5000 && c.roundStartMs < 5100);
        }
    }

    @Test
    public void computerSuperEndsWhereItBegan() throws Exception {
        FightCanvas c = bench(0, 5);
        c.random = new Random() {
            // Only the no-argument nextInt is fixed; other Random methods still draw normally.
            public int nextInt() {
                return 1;
            }
        };
        enemy(c)[0] = 430;
        enemy(c)[11] = 30;
        enemy(c)[12] = 30;
        // With the enemy at 30 energy and the player in state 8, decideAction must start the
        // super.
        player(c)[2] = 8;
        c.decideAction(c.enemyIndex);
        assertEquals(1, enemy(c)[7]);
        player(c)[2] = 0;
        Image screen = Image.createImage(176, 208);
        // The super must end back at x 430 and leave the player in state 11.
        for (int frame = 0; frame < 200 && enemy(c)[7] == 1; frame++) c.paint(screen.getGraphics());
        assertEquals(0, enemy(c)[7]);
        assertEquals(430, enemy(c)[0]);
        assertEquals(11, player(c)[2]);
    }

    @Test
    public void difficultyWidensTheComputersAttacks() throws Exception {
        FightCanvas c = bench(0, 5);
        int[] highest = new int[3];
        // Stepping by 2 tries only difficulties 0 and 2, each over 3000 decisions at 40 px apart
        // with no energy.
        for (byte difficulty = 0; difficulty <= 2; difficulty += 2) {
            c.difficulty = difficulty;
            for (int i = 0; i < 3000; i++) {
                player(c)[0] = 300;
                enemy(c)[0] = 340;
                enemy(c)[2] = 0;
                enemy(c)[12] = 0;
                c.decideAction(c.enemyIndex);
                highest[difficulty] = Math.max(highest[difficulty], enemy(c)[2]);
            }
        }
        // On difficulty 0 the computer picks nothing above a kick, state 5.
        assertEquals(5, highest[0]);
        assertTrue(highest[2] > 5);
    }
}
