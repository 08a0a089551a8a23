import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's skills, driven by keys on stage 0 next to its walker (type 2, HP 9, light): the
 * melee combo, the orb shot and its latch, the dash attack, the special strike, the super skill,
 * carrying and throwing a grabbed enemy, and the energy they cost and regain; also the air and
 * follow-up orb shots, the pull of a latched enemy (stage 3 flyer, light; stage 0 shooter type 15,
 * heavy), the tether swing and afterimages (layer 8). Player vars: 0 HP,
 * 2 freeze frames, 9 on an enemy = held, 18 energy (costs of modeTable row 0: special 2, dash 2,
 * dash attack 1 a frame, super 10). Orb (layer 4) vars: 0 its motionPaths row, 1 the step.
 */
public class SkillTest {

    private static final int KEY_0 = 48;

    /** Puts the standing player dx px from the walker, facing it, once no orb is out. */
    private static Actor nearWalker(AiController s, int flags, int dx) throws Exception {
        Actor p = GameHarness.place(s, 150, 272, flags);
        for (int i = 0; i < 40 && GameHarness.world(s).actors[4].length > 0; i++) {
            GameHarness.frames(1);
        }
        GameHarness.place(s, walker(s).x + dx, 272, flags);
        return p;
    }

    private static Actor walker(AiController s) throws Exception {
        return GameHarness.find(s, 5, 2, -1);
    }

    /**
     * Presses FIRE once the player is in the action for minTime ticks, i.e. one frame after the
     * earliest moment that chains the next action: the window lasts more than one frame.
     */
    private static void fireAt(Actor p, int action, int minTime) throws Exception {
        for (int i = 0; i < 30 && !(p.state == action && p.vars[2] == 0 && p.actionTime >= minTime); i++) {
            GameHarness.frames(1);
        }
        GameHarness.hold(GameHarness.FIRE, 1);
    }

    /** Waits up to n frames for the player's action; true if it came. */
    private static boolean waitFor(Actor p, int action, int n) throws Exception {
        for (int i = 0; i < n && p.state != action; i++) {
            GameHarness.frames(1);
        }
        return p.state == action;
    }

    /** Waits up to 60 frames until no orb is out and the player stands (action 0). */
    private static void idle(AiController s) throws Exception {
        Actor p = GameHarness.player(s);
        for (int i = 0; i < 60 && (GameHarness.world(s).actors[4].length > 0 || p.state != 0); i++) {
            GameHarness.frames(1);
        }
    }

    /** The first orb's motionPaths row once it has left, or -1 if no orb flies. */
    private static int orbPath(AiController s) throws Exception {
        GameHarness.frames(3);
        Actor[] orbs = GameHarness.world(s).actors[4];
        return orbs.length > 0 && orbs[0].state == 0 ? orbs[0].vars[0] : -1;
    }

    /** Latches an orb shot on the enemy ahead (orb state 7), then holds back for 12 frames. */
    private static void latchAndPull(AiController s, Actor p, Actor e) throws Exception {
        GameHarness.hold(GameHarness.FIRE, 1);
        GameHarness.hold(GameHarness.FIRE, 1);
        for (int i = 0; i < 10 && e.vars[10] == 0; i++) {
            GameHarness.frames(1);
        }
        assertEquals(7, GameHarness.world(s).actors[4][0].state);
        GameHarness.hold(GameHarness.LEFT, 12);
    }

    /** The combo up to the 3rd hit (action 23) on the walker close in front. */
    private static Actor combo(AiController s, int flags) throws Exception {
        Actor p = nearWalker(s, flags, -12);
        Actor e = walker(s);
        GameHarness.hold(GameHarness.FIRE, 1);
        assertEquals(6, p.state);
        fireAt(p, 6, 3);
        assertEquals(7, p.state);
        fireAt(p, 7, 3);
        assertEquals(23, p.state);
        assertTrue(e.vars[0] < 9);
        return p;
    }

    @Test
    public void fireNearAnEnemyStrikesTheThreeHitComboAndTheOrbFinishes() throws Exception {
        AiController s = GameHarness.play(0, 1, 2 | 4);
        Actor p = combo(s, 2 | 4);
        fireAt(p, 23, 8);
        assertEquals(9, p.state);
        GameHarness.frames(3);
        assertEquals(1, GameHarness.world(s).actors[4].length);
    }

    @Test
    public void fireWithNoEnemyCloseShootsAnOrbThatHitsAndLatches() throws Exception {
        AiController s = GameHarness.play(0, 1, 4 | 16);
        Actor p = nearWalker(s, 4 | 16, -45);
        Actor e = walker(s);
        GameHarness.hold(GameHarness.FIRE, 1);
        assertEquals(9, GameHarness.world(s).actors[4][0].state);
        // FIRE again sends it: action 9 shoots a new orb along path 0.
        GameHarness.hold(GameHarness.FIRE, 1);
        assertEquals(9, p.state);
        GameHarness.frames(3);
        Actor orb = GameHarness.world(s).actors[4][0];
        for (int i = 0; i < 15 && orb.state != 7; i++) {
            GameHarness.frames(1);
        }
        assertEquals(7, orb.state);
        assertTrue(e.vars[0] < 9);
        // The latched orb leaves when the player's HP runs out.
        GameHarness.freeze();
        p.vars[0] = -1;
        GameHarness.thaw();
        GameHarness.frames(8);
        assertEquals(0, GameHarness.world(s).actors[4].length);
    }

    @Test
    public void forwardForwardDashesAndFireTurnsItIntoADashAttack() throws Exception {
        AiController s = GameHarness.play(0, 1, 64);
        Actor p = GameHarness.place(s, 60, 272, 64);
        GameHarness.frames(2);
        Actor e = walker(s);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.hold(GameHarness.RIGHT, 1);
        assertEquals(5, p.state);
        assertEquals(8, p.vars[18]);
        GameHarness.hold(GameHarness.FIRE, 1);
        assertEquals(27, p.state);
        GameHarness.frames(2);
        assertTrue(p.vars[18] < 8);
        for (int i = 0; i < 25 && e.vars[0] == 9; i++) {
            GameHarness.frames(1);
        }
        assertTrue(e.vars[0] < 9);
        // In the air the dash costs the same 2.
        GameHarness.place(s, 60, 272, 64);
        idle(s);
        GameHarness.freeze();
        p.vars[18] = 10;
        GameHarness.thaw();
        GameHarness.hold(GameHarness.UP, 2);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.hold(GameHarness.RIGHT, 1);
        assertEquals(5, p.state);
        assertEquals(8, p.vars[18]);
    }

    @Test
    public void downForwardStrikesTheSpecialAndPaysItsEnergy() throws Exception {
        AiController s = GameHarness.play(0, 1, 8);
        Actor p = nearWalker(s, 8, 0);
        Actor e = walker(s);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.hold(GameHarness.RIGHT, 1);
        assertEquals(19, p.state);
        GameHarness.frames(8);
        assertEquals(8, p.vars[18]);
        assertTrue(e.vars[0] < 9);
    }

    @Test
    public void keyZeroRunsTheSuperSkillAndItsOrbsHitTheEnemy() throws Exception {
        AiController s = GameHarness.play(0, 1, 32);
        Actor p = nearWalker(s, 32, -60);
        Actor e = walker(s);
        GameHarness.freeze();
        p.vars[18] = 4;
        GameHarness.thaw();
        GameHarness.hold(KEY_0, 1);
        assertEquals(20, p.state);
        assertTrue(waitFor(p, 22, 30));
        GameHarness.frames(3);
        Actor[] orbs = GameHarness.world(s).actors[4];
        assertEquals(3, orbs.length);
        assertEquals(6, orbs[0].state);
        // 10 energy with 4 held: the shortfall of 6 costs 3 HP.
        assertEquals(0, p.vars[18]);
        assertEquals(17, p.vars[0]);
        assertTrue(waitFor(p, 0, 40));
        assertTrue(e.vars[0] < 9);
    }

    @Test
    public void theThirdHitGrabsTheEnemyThatIsCarriedAndThrown() throws Exception {
        AiController s = GameHarness.play(0, 1, 2);
        Actor p = combo(s, 2);
        Actor e = walker(s);
        for (int i = 0; i < 20 && !(p.frame == 8 && p.vars[2] == 0); i++) {
            GameHarness.frames(1);
        }
        GameHarness.hold(GameHarness.FIRE, 1);
        assertEquals(1, e.vars[9]);
        GameHarness.frames(10);
        GameHarness.hold(GameHarness.LEFT, 6);
        GameHarness.frames(2);
        assertEquals(1, e.vars[9]);
        assertTrue(e.x < p.x);
        int hp = e.vars[0];
        GameHarness.hold(GameHarness.FIRE, 1);
        assertEquals(24, p.state);
        assertEquals(28, e.state);
        GameHarness.frames(10);
        assertTrue(e.x < p.x - 60);
        assertTrue(e.vars[0] < hp);
    }

    @Test
    public void energyComesBackAfterStandingStill() throws Exception {
        AiController s = GameHarness.play(0, 1, 0);
        Actor p = GameHarness.place(s, 60, 272, 0);
        GameHarness.freeze();
        p.vars[18] = 0;
        GameHarness.set(s, "comboCount", Integer.valueOf(0));
        GameHarness.thaw();
        GameHarness.frames(40);
        assertEquals(0, p.vars[18]);
        GameHarness.frames(20);
        assertEquals(10, p.vars[18]);
    }

    @Test
    public void inTheAirFireDownAndUpShootOrbsForwardDownAndUp() throws Exception {
        AiController s = GameHarness.play(0, 1, 4);
        Actor p = GameHarness.player(s);
        int[][] shots = {{GameHarness.FIRE, 26, 0}, {GameHarness.DOWN, 16, 3}, {GameHarness.UP, 15, 4}};
        for (int i = 0; i < shots.length; i++) {
            GameHarness.place(s, 60, 272, 4);
            idle(s);
            GameHarness.hold(GameHarness.UP, 2);
            GameHarness.hold(shots[i][0], 1);
            assertEquals(shots[i][1], p.state);
            assertEquals(shots[i][2], orbPath(s));
        }
    }

    @Test
    public void pullingBackALatchedFlyerHoldsItAndThrowingItFarSwingsThePlayer() throws Exception {
        AiController s = GameHarness.play(3, 3, 4 | 16);
        GameHarness.place(s, 200, 272, 4 | 16);
        idle(s);
        GameHarness.frames(10);
        Actor e = GameHarness.find(s, 5, 11, -1);
        GameHarness.freeze();
        Actor p = GameHarness.player(s);
        p.setPosition(208 << 8, 272 << 8);
        p.facing = 2;
        e.setPosition(250 << 8, 262 << 8);
        e.vars[13] = 250 << 8;
        e.vars[14] = 262 << 8;
        GameHarness.thaw();
        latchAndPull(s, p, e);
        // The light flyer is yanked in: held at the player's hand, hurt by the latch.
        assertEquals(1, e.vars[9]);
        assertTrue(Math.abs(e.x - p.x) < 12);
        assertTrue(e.vars[0] < 8);
        // Forward, FIRE throws it along path 0; 50 px out it turns into the swing anchor.
        GameHarness.frames(8);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.hold(GameHarness.FIRE, 1);
        assertTrue(waitFor(p, 12, 10));
        assertEquals(25, e.state);
        assertTrue(waitFor(p, 2, 30));
        assertEquals(-1, e.vars[9]);
    }

    @Test
    public void pullingBackALatchedHeavyEnemyFliesThePlayerToIt() throws Exception {
        AiController s = GameHarness.play(0, 1, 4 | 16);
        GameHarness.place(s, 560, 272, 4 | 16);
        idle(s);
        GameHarness.frames(10);
        Actor e = GameHarness.find(s, 5, 15, -1);
        GameHarness.freeze();
        e.vars[0] = 20;
        GameHarness.thaw();
        Actor p = GameHarness.place(s, e.x - 45, e.y, 4 | 16);
        int x = p.x;
        latchAndPull(s, p, e);
        // Action 14 flies the player 20+ px to the enemy; the crash hurts it and lets go.
        assertTrue(p.x > x + 20);
        assertTrue(p.vars[0] < 20);
        assertEquals(-1, e.vars[9]);
    }

    @Test
    public void upOrDownWhileTheOrbWaitsShootsItUpOrDown() throws Exception {
        AiController s = GameHarness.play(0, 1, 4);
        Actor p = GameHarness.place(s, 60, 272, 4);
        int[][] moves = {{GameHarness.UP, 31, 5}, {GameHarness.DOWN, 32, 6}};
        for (int i = 0; i < moves.length; i++) {
            idle(s);
            GameHarness.hold(GameHarness.FIRE, 1);
            assertEquals(9, GameHarness.world(s).actors[4][0].state);
            GameHarness.hold(moves[i][0], 1);
            assertEquals(moves[i][1], p.state);
            assertEquals(moves[i][2], orbPath(s));
        }
    }

    @Test
    public void jumpingFastLeavesAfterimages() throws Exception {
        AiController s = GameHarness.play(0, 1, 0);
        GameHarness.place(s, 60, 272, 1024 | 4096);
        idle(s);
        GameHarness.hold(GameHarness.UP, 1);
        GameHarness.hold(GameHarness.RIGHT, 6);
        assertTrue(GameHarness.world(s).actors[8].length > 0);
    }
}
