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

    @Test
    public void moveActorReturnsTheHitBitsAndStopsTheBlockedVelocity() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        GameHarness.freeze();
        Level w = GameHarness.world(s);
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
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = GameHarness.place(s, 500, 272, 0);
        GameHarness.hold(GameHarness.RIGHT, 15);
        assertEquals(538, p.x);
        GameHarness.place(s, 240, 272, 0);
        GameHarness.press(GameHarness.UP);
        GameHarness.frames(25);
        assertEquals(208, p.y);
        assertEquals(0, p.state);
    }

    @Test
    public void playerRidesTheMovingPlatform() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        GameHarness.place(s, 380, 272, 0);
        GameHarness.frames(5);
        Actor platform = GameHarness.find(s, 0, 22, -1);
        Actor p = GameHarness.place(s, platform.x + 16, platform.y - 30, 0);
        GameHarness.frames(45);
        assertEquals(platform.y, p.y);
        assertEquals(platform.x + 16, p.x);
    }

    @Test
    public void walkingOverTheKeyPicksItUp() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        GameHarness.place(s, 760, 272, 0);
        GameHarness.frames(8);
        assertTrue(GameHarness.find(s, 2, 17, 8) != null);
        GameHarness.hold(GameHarness.RIGHT, 25);
        GameHarness.frames(5);
        assertTrue((GameHarness.flags(s) & 0x8000) != 0);
        assertEquals(null, GameHarness.find(s, 2, 17, 8));
    }

    @Test
    public void closedGateStopsThePlayerUntilTheKeyOpensIt() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = GameHarness.place(s, 820, 272, 4 | 1024);
        GameHarness.hold(GameHarness.RIGHT, 25);
        Actor gate = GameHarness.find(s, 0, 20, -1);
        assertEquals(880, p.x);
        assertEquals(0, gate.state);
        assertEquals(1, GameHarness.get(s, "stage"));
        GameHarness.freeze();
        GameHarness.set(s, "flags", Integer.valueOf(0x8000 | 4 | 1024));
        GameHarness.thaw();
        GameHarness.frames(2);
        assertTrue(gate.state != 0);
        assertEquals(0, GameHarness.flags(s) & 0x8000);
        GameHarness.hold(GameHarness.RIGHT, 3);
        assertTrue(p.x > 880);
    }

    @Test
    public void walkingOutOfTheRightEdgeLoadsTheNextStage() throws Exception {
        AiController s = GameHarness.play(2, 3, 0);
        GameHarness.place(s, 860, 272, 0);
        GameHarness.hold(GameHarness.RIGHT, 15);
        assertEquals(3, GameHarness.get(s, "stage"));
        assertTrue(GameHarness.player(s).x < 100);
    }
}
