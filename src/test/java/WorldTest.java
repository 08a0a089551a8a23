import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The world: moving against the tiles, walking and jumping by keys, riding a platform, picking up
 * an item, the exit gate with and without the key and the stage change at the right edge. Stage 1
 * has a wall at columns 34-36, a '=' ledge at row 13, columns 10-15, a platform over the gap at
 * columns 24-26, the key at column 52 and the exit gate at column 55 (needs flags 4 and 1024).
 */
public class WorldTest {

    /** Starts the saved game on the stage (reached before: best stage) and waits for play. */
    private static AiController load(int stage, int best) throws Exception {
        GameHarness.start();
        GameHarness.freeze();
        for (int i = 0; i < 32; i++) {
            GameData.setInt(i, 0);
        }
        GameData.setInt(6, 4);
        GameData.setInt(14, 10);
        GameData.setInt(17, 20);
        GameData.setInt(18, 20);
        GameData.setInt(24, stage);
        GameData.setInt(25, best);
        GameData.save(1);
        GameHarness.thaw();
        AiController s = GameHarness.restart();
        for (int i = 0; i < 100 && GameData.state != 4; i++) {
            GameHarness.frames(1);
        }
        assertEquals(4, GameData.state);
        return s;
    }

    /** Puts the standing player at (x, y), out of the enemies' reach, with the given flags. */
    private static Actor place(AiController s, int x, int y, int flags) throws Exception {
        GameHarness.freeze();
        Actor p = player(s);
        p.setPosition(x << 8, y << 8);
        p.velX = 0;
        p.velY = 0;
        p.vars[4] = 1000;
        GameHarness.set(s, "flags", Integer.valueOf(flags));
        GameHarness.thaw();
        return p;
    }

    private static Actor player(AiController s) throws Exception {
        return (Actor) GameHarness.get(s, "player");
    }

    private static Level world(AiController s) throws Exception {
        return (Level) GameHarness.get(s, "world");
    }

    private static int flags(AiController s) throws Exception {
        return ((Integer) GameHarness.get(s, "flags")).intValue();
    }

    /** The first actor of the type (and of the param, unless param is -1) in the layer. */
    private static Actor find(AiController s, int layer, int type, int param) throws Exception {
        Actor[] list = world(s).actors[layer];
        for (int i = 0; i < list.length; i++) {
            if (list[i].type == type && (param < 0 || list[i].eventId == param)) {
                return list[i];
            }
        }
        return null;
    }

    @Test
    public void moveActorReturnsTheHitBitsAndStopsTheBlockedVelocity() throws Exception {
        AiController s = load(1, 1);
        GameHarness.freeze();
        Level w = world(s);
        Actor a = w.templates[0].copy();
        a.setPosition(100 << 8, 260 << 8);
        a.velY = 4096;
        assertEquals(1, w.moveActor(a, null, false));
        assertEquals(272, a.y);
        assertEquals(0, a.velY);
        a.setPosition(530 << 8, 272 << 8);
        a.velX = 4096;
        assertEquals(4, w.moveActor(a, null, false));
        assertEquals(538, a.x);
        assertEquals(0, a.velX);
        a.setPosition(606 << 8, 272 << 8);
        a.velX = -4096;
        assertEquals(2, w.moveActor(a, null, false, true));
        assertEquals(598, a.x);
        assertEquals(-4096, a.velX);
        a.setPosition(100 << 8, 50 << 8);
        a.velX = 0;
        a.velY = -4096;
        assertEquals(64, w.moveActor(a, null, false));
        assertEquals(44, a.y);
        // The '=' ledge lets an actor through from below and holds it from above.
        a.setPosition(200 << 8, 240 << 8);
        a.velY = -4096;
        assertEquals(0, w.moveActor(a, null, false));
        a.setPosition(200 << 8, 200 << 8);
        a.velY = 4096;
        assertEquals(1, w.moveActor(a, null, false));
        assertEquals(208, a.y);
        GameHarness.thaw();
    }

    @Test
    public void playerWalksIntoAWallAndJumpsOntoALedge() throws Exception {
        AiController s = load(1, 1);
        Actor p = place(s, 500, 272, 0);
        GameHarness.hold(GameHarness.RIGHT, 15);
        assertEquals(538, p.x);
        place(s, 240, 272, 0);
        GameHarness.press(GameHarness.UP);
        GameHarness.frames(25);
        assertEquals(208, p.y);
        assertEquals(0, p.state);
    }

    @Test
    public void playerRidesTheMovingPlatform() throws Exception {
        AiController s = load(1, 1);
        place(s, 380, 272, 0);
        GameHarness.frames(5);
        Actor platform = find(s, 0, 22, -1);
        Actor p = place(s, platform.x + 16, platform.y - 30, 0);
        GameHarness.frames(45);
        assertEquals(platform.y, p.y);
        assertEquals(platform.x + 16, p.x);
    }

    @Test
    public void walkingOverTheKeyPicksItUp() throws Exception {
        AiController s = load(1, 1);
        place(s, 760, 272, 0);
        GameHarness.frames(8);
        assertTrue(find(s, 2, 17, 8) != null);
        GameHarness.hold(GameHarness.RIGHT, 25);
        GameHarness.frames(5);
        assertTrue((flags(s) & 0x8000) != 0);
        assertEquals(null, find(s, 2, 17, 8));
    }

    @Test
    public void closedGateStopsThePlayerUntilTheKeyOpensIt() throws Exception {
        AiController s = load(1, 1);
        Actor p = place(s, 820, 272, 4 | 1024);
        GameHarness.hold(GameHarness.RIGHT, 25);
        Actor gate = find(s, 0, 20, -1);
        assertEquals(880, p.x);
        assertEquals(0, gate.state);
        assertEquals(1, GameHarness.get(s, "stage"));
        GameHarness.freeze();
        GameHarness.set(s, "flags", Integer.valueOf(0x8000 | 4 | 1024));
        GameHarness.thaw();
        GameHarness.frames(2);
        assertTrue(gate.state != 0);
        assertEquals(0, flags(s) & 0x8000);
        GameHarness.hold(GameHarness.RIGHT, 3);
        assertTrue(p.x > 880);
    }

    @Test
    public void walkingOutOfTheRightEdgeLoadsTheNextStage() throws Exception {
        AiController s = load(2, 3);
        place(s, 860, 272, 0);
        GameHarness.hold(GameHarness.RIGHT, 15);
        assertEquals(3, GameHarness.get(s, "stage"));
        assertTrue(player(s).x < 100);
    }
}
