import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Enemies in play: the player's FIRE hurts and kills a walker (the kill runs endActor: debris),
 * a walker's contact hurts the player (a touch of the feet alone too), and on every stage with
 * enemies each enemy type of the stage rows spawns and is updated without an exception, never
 * sinking into the tiles or below the map. Stage 0 has a type-2 walker at column 12.
 */
public class CombatTest {

    private static boolean alive(AiController s, Actor a) throws Exception {
        return Arrays.asList(GameHarness.world(s).actors[5]).contains(a);
    }

    /** Stands the invulnerable player 14 px left of the enemy, facing it, and presses FIRE. */
    private static void punch(AiController s, Actor p, Actor e) throws Exception {
        GameHarness.freeze();
        p.setPosition(e.x - 14 << 8, 272 << 8);
        p.facing = 2;
        p.vars[4] = 1000;
        GameHarness.thaw();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(8);
    }

    @Test
    public void fireHurtsAWalkerAndTheLastHitKillsIt() throws Exception {
        AiController s = GameHarness.play(0, 1, 0);
        Actor p = GameHarness.place(s, 150, 272, 0);
        GameHarness.frames(3);
        Actor e = GameHarness.find(s, 5, 2, -1);
        punch(s, p, e);
        assertTrue(e.vars[0] < 9);
        assertTrue(alive(s, e));
        GameHarness.freeze();
        e.vars[0] = 1;
        GameHarness.thaw();
        for (int i = 0; i < 4 && alive(s, e); i++) {
            punch(s, p, e);
        }
        assertFalse(alive(s, e));
        assertTrue(GameHarness.find(s, 9, 14, -1) != null);
    }

    /** The player, who can be hurt, dy px above the walker's feet with the stun count; waits for a hurt. */
    private static Actor touchTheWalker(int dy, int stun) throws Exception {
        AiController s = GameHarness.play(0, 1, 0);
        Actor p = GameHarness.place(s, 150, 272, 0);
        GameHarness.frames(3);
        Actor e = GameHarness.find(s, 5, 2, -1);
        GameHarness.freeze();
        p.setPosition(e.x << 8, e.y - dy << 8);
        p.vars[2] = stun;
        p.vars[4] = 0;
        GameHarness.thaw();
        for (int i = 0; i < 30 && p.vars[0] == 20; i++) {
            GameHarness.frames(1);
        }
        return p;
    }

    @Test
    public void aWalkersTouchHurtsThePlayer() throws Exception {
        Actor p = touchTheWalker(0, 0);
        assertEquals(17, p.vars[0]);
        assertEquals(10, p.state);
    }

    /** Body and hurt box are one: a touch of the feet alone hurts and knocks back, it does not stun for good. */
    @Test
    public void aTouchAtTheEdgeOfTheBodyHurtsAndThePlayerMovesAgain() throws Exception {
        // The feet 1 px into the walker's head, the player's stun running out this frame.
        Actor p = touchTheWalker(23, 1);
        assertEquals(17, p.vars[0]);
        assertEquals(10, p.state);
        for (int i = 0; i < 60 && p.y != 272; i++) {
            GameHarness.frames(1);
        }
        assertEquals(272, p.y);
    }

    /** Stage 3 has a type-23 spawner at column 38; its flyer comes out of its box 3, 16 px up. */
    @Test
    public void aSpawnerReleasesAFlyerFromItsHand() throws Exception {
        AiController s = GameHarness.play(3, 3, 0);
        Actor p = GameHarness.place(s, 560, 272, 0);
        Actor e = null;
        for (int i = 0; i < 60 && e == null; i++) {
            GameHarness.frames(1);
            e = GameHarness.find(s, 5, 23, -1);
        }
        GameHarness.freeze();
        e.timer = 0;
        GameHarness.thaw();
        Actor f = null;
        for (int i = 0; i < 30 && f == null; i++) {
            GameHarness.frames(1);
            p.vars[4] = 1000;
            Actor[] list = GameHarness.world(s).actors[5];
            for (int n = 0; n < list.length; n++) {
                f = list[n].type == 11 && list[n].state == 30 ? list[n] : f;
            }
        }
        assertEquals(e.x, f.x);
        assertEquals(e.y - 16, f.y);
    }

    @Test
    public void everyStagesEnemiesRunWithoutFaults() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            int[] stages = {0, 1, 2, 3, 5, 6, 7, 8};
            for (int n = 0; n < stages.length; n++) {
                AiController s = GameHarness.play(stages[n], Math.max(stages[n], 1), 0);
                Level w = GameHarness.world(s);
                short[][] rows = (short[][]) GameHarness.get(Level.class, w, "spawns");
                Map<Integer, String> seen = new HashMap<Integer, String>();
                for (int r = 0; r < rows.length; r++) {
                    if (w.templates[rows[r][0]].layer != 5) {
                        continue;
                    }
                    seen.put(Integer.valueOf(rows[r][0]), "");
                    Actor p = GameHarness.place(s, rows[r][1] * 16 - 40, 272, 0);
                    for (int f = 0; f < 40; f++) {
                        if (GameHarness.on(s, "showingText")) {
                            GameHarness.press(GameHarness.FIRE);
                        }
                        GameHarness.frames(1);
                        p.vars[4] = 1000;
                        Actor[] list = w.actors[5];
                        for (int i = 0; i < list.length; i++) {
                            Actor a = list[i];
                            String where = "stage " + stages[n] + " type " + a.type + " at " + a.x + "," + a.y;
                            assertFalse(where, w.checkTile(a, 0, 1, false));
                            assertTrue(where, a.y <= w.mapHeight);
                            Integer t = Integer.valueOf(a.type);
                            String now = a.state + " " + a.timer + " " + a.x + " " + a.y + " " + a.frame;
                            if (seen.containsKey(t) && !now.equals(seen.get(t))) {
                                seen.put(t, seen.get(t).equals("") ? now : "moved");
                            }
                        }
                    }
                }
                for (Map.Entry<Integer, String> t : seen.entrySet()) {
                    assertEquals("stage " + stages[n] + " type " + t.getKey(), "moved", t.getValue());
                }
            }
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().indexOf("Exception") >= 0);
    }
}
