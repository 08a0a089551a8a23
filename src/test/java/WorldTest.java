/*
 * Drives the running game through GameHarness: each test loads a stage with play, places the
 * player, feeds keys frame by frame, then checks actor fields and the screen's named fields.
 * Direct edits to actor vars or screen fields sit between freeze and thaw. moveActor is also
 * called directly on the stage's Level with a copied template. Positions given to setPosition are
 * shifted left by 8, while x and y read back as whole pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The world: moving against the tiles, walking and jumping by keys, riding a platform, picking up
 * an item, the exit gate with and without the key and the stage change at the right edge. Stage 1
 * has a wall at columns 34-36, a '=' ledge at row 13, columns 10-15, a platform over the gap at
 * columns 24-26, the key at column 52 and the exit gate at column 55 (needs flags 4 and 1024),
 * event 2 at column 20 and a hazard at column 37. Stage 3 has HP +20 at column 10, energy +10 at
 * column 26 and a pit at columns 30-33; stage 5 an extra life at column 8.
 */
public class WorldTest {

    /** Places the player, who can be hurt, then holds the key up to 30 frames until the action (-1: all 30). */
    private static boolean walkUntil(AiController s, int x, int key, int action) throws Exception {
        Actor p = GameHarness.place(s, x, 272, GameHarness.flags(s));
        GameHarness.freeze();
        p.vars[4] = 0;
        GameHarness.thaw();
        // The loop stops on the first frame the action appears; -1 never matches, so that call
        // always runs the full 30 frames.
        for (int i = 0; i < 30 && p.state != action; i++) {
            GameHarness.hold(key, 1);
        }
        return p.state == action;
    }

    @Test
    public void moveActorReturnsTheHitBitsAndStopsTheBlockedVelocity() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        GameHarness.freeze();
        Level w = GameHarness.world(s);
        Actor a = w.templates[0].copy();
        a.setPosition(100 << 8, 260 << 8);
        // 4096 is 16 px a frame in the shifted units: 260 + 16 = 276 passes the floor, so the
        // actor is set back to 272 and bit 1 is returned.
        a.velY = 4096;
        assertEquals(1, w.moveActor(a, null, false));
        assertEquals(272, a.y);
        assertEquals(0, a.velY);
        a.setPosition(530 << 8, 272 << 8);
        a.velX = 4096;
        // 530 + 16 would pass the wall; the actor stops at 538 and the blocked side gives bit 4.
        assertEquals(4, w.moveActor(a, null, false));
        assertEquals(538, a.x);
        assertEquals(0, a.velX);
        a.setPosition(606 << 8, 272 << 8);
        a.velX = -4096;
        // The fourth argument keeps velX at -4096 even though the move is blocked: 606 - 16 = 590,
        // stopped at 598 with bit 2.
        assertEquals(2, w.moveActor(a, null, false, true));
        assertEquals(598, a.x);
        assertEquals(-4096, a.velX);
        a.setPosition(100 << 8, 50 << 8);
        a.velX = 0;
        a.velY = -4096;
        // Moving up from 50 to 34 hits the ceiling; the actor stays at 44 and the result is 64.
        assertEquals(64, w.moveActor(a, null, false));
        assertEquals(44, a.y);
        // The '=' ledge lets an actor through from below and holds it from above.
        a.setPosition(200 << 8, 240 << 8);
        a.velY = -4096;
        // 240 - 16 = 224 crosses the ledge from below with no hit bits.
        assertEquals(0, w.moveActor(a, null, false));
        a.setPosition(200 << 8, 200 << 8);
        a.velY = 4096;
        // 200 + 16 = 216 goes past the ledge top, so the actor lands at 208 with bit 1.
        assertEquals(1, w.moveActor(a, null, false));
        assertEquals(208, a.y);
        GameHarness.thaw();
    }

    @Test
    public void playerWalksIntoAWallAndJumpsOntoALedge() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = GameHarness.place(s, 500, 272, 0);
        // Fifteen frames is more than enough to reach the wall; the player stops at 538, the same
        // point as the direct moveActor check.
        GameHarness.hold(GameHarness.RIGHT, 15);
        assertEquals(538, p.x);
        GameHarness.place(s, 240, 272, 0);
        GameHarness.press(GameHarness.UP);
        // 25 frames cover the whole jump, so the player is standing (action 0) on the ledge at 208
        // when checked.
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
        // Dropped 30 px above the platform; after 45 frames equal y and an unchanged 16 px offset
        // mean the player moved with it.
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
        // Bit 0x8000 of the screen flags records the held key, and the key actor is gone
        // afterwards.
        assertTrue((GameHarness.flags(s) & 0x8000) != 0);
        assertEquals(null, GameHarness.find(s, 2, 17, 8));
    }

    @Test
    public void closedGateStopsThePlayerUntilTheKeyOpensIt() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = GameHarness.place(s, 820, 272, 4 | 1024);
        GameHarness.hold(GameHarness.RIGHT, 25);
        Actor gate = GameHarness.find(s, 0, 20, -1);
        // Without bit 0x8000 the gate stays in state 0 and blocks the player at 880, on the same
        // stage.
        assertEquals(880, p.x);
        assertEquals(0, gate.state);
        assertEquals(1, GameHarness.get(s, "stage"));
        GameHarness.freeze();
        GameHarness.set(s, "flags", Integer.valueOf(0x8000 | 4 | 1024));
        GameHarness.thaw();
        GameHarness.frames(2);
        assertTrue(gate.state != 0);
        // Opening the gate uses up the key bit.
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
        // The new stage places the player near its left side.
        assertTrue(GameHarness.player(s).x < 100);
    }

    @Test
    public void anEventShowsItsChapterOnceAndStaysGoneAfterASavedStageChange() throws Exception {
        AiController s = GameHarness.play(1, 2, 0);
        walkUntil(s, 280, GameHarness.RIGHT, -1);
        assertEquals("^@", GameHarness.get(s, "chapterKey"));
        assertEquals(4, GameHarness.get(s, "achievedFlags"));
        assertEquals(null, GameHarness.find(s, 2, 33, 2));
        GameHarness.pageAway(s);
        GameHarness.place(s, 860, 272, 0);
        GameHarness.hold(GameHarness.RIGHT, 30);
        // Leaving the stage stores achievedFlags in slot 30, so the event stays done after the
        // restart below.
        assertEquals(4, GameData.getInt(30));
        s = GameHarness.restart();
        // After restart the loop waits up to 100 frames for state 4 before placing the player.
        for (int i = 0; i < 100 && GameData.state != 4; i++) {
            GameHarness.frames(1);
        }
        GameHarness.place(s, 5, 272, 0);
        // Walking out of the left edge from x 5 returns to stage 1.
        GameHarness.hold(GameHarness.LEFT, 15);
        assertEquals(1, GameHarness.get(s, "stage"));
        GameHarness.place(s, 250, 272, 0);
        GameHarness.frames(5);
        assertTrue(GameHarness.find(s, 2, 17, 1) != null);
        assertEquals(null, GameHarness.find(s, 2, 33, 2));
    }

    @Test
    public void pickupsRaiseHpEnergyAndLivesToTheirCapsAndStayPicked() throws Exception {
        AiController s = GameHarness.play(3, 3, 0);
        Actor p = GameHarness.place(s, 144, 272, 0);
        GameHarness.freeze();
        p.vars[0] = 5;
        p.vars[18] = 3;
        GameHarness.thaw();
        GameHarness.hold(GameHarness.RIGHT, 10);
        // HP starts at 5 and the +20 item stops at the cap of 20, not 25.
        assertEquals(20, p.vars[0]);
        GameHarness.place(s, 400, 272, 0);
        GameHarness.frames(15);
        GameHarness.hold(GameHarness.RIGHT, 10);
        // Energy 3 plus 10 is capped at 10.
        assertEquals(10, p.vars[18]);
        // Out of the view and back: the picked HP item does not come again.
        GameHarness.place(s, 700, 272, 0);
        // Going to 700 and back makes the item area leave the view and return, which would respawn
        // an item that was not recorded as picked.
        GameHarness.frames(20);
        GameHarness.place(s, 150, 272, 0);
        GameHarness.frames(20);
        assertEquals(null, GameHarness.find(s, 2, 17, 11));

        s = GameHarness.play(5, 5, 0);
        p = GameHarness.place(s, 110, 272, 0);
        GameHarness.hold(GameHarness.RIGHT, 10);
        // vars[19] counts lives; the extra life brings it to 5.
        assertEquals(5, p.vars[19]);
    }

    @Test
    public void aHazardKnocksBackForTwoAlsoInTheAirAndAPitReturnsToTheEdgeForFive() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = GameHarness.player(s);
        assertTrue(walkUntil(s, 640, GameHarness.LEFT, 10));
        // A hazard hit costs 2 HP: 20 becomes 18.
        assertEquals(18, p.vars[0]);
        GameHarness.frames(10);
        assertTrue(p.x > 620);
        // Falling onto it hurts before the landing.
        GameHarness.frames(30);
        GameHarness.place(s, 600, 258, 0);
        GameHarness.freeze();
        p.vars[4] = 0;
        // Setting state 3 at y 258 puts the player in the air just above the hazard.
        p.state = 3;
        GameHarness.thaw();
        GameHarness.frames(2);
        assertEquals(10, p.state);
        assertEquals(16, p.vars[0]);
        // The second hit takes HP from 18 to 16 while y is still above the floor at 272.
        assertTrue(p.y < 272);

        s = GameHarness.play(3, 3, 0);
        p = GameHarness.player(s);
        assertTrue(walkUntil(s, 440, GameHarness.RIGHT, 29));
        assertEquals(15, p.vars[0]);
        // A pit costs 5 HP (20 to 15) and puts the player back on the floor at its edge, between
        // 460 and 480.
        assertTrue(p.x >= 460 && p.x <= 480 && p.y == 272);
    }

    @Test
    public void downCrouchesAndDownDownDropsThroughALedge() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = GameHarness.place(s, 100, 272, 0);
        GameHarness.hold(GameHarness.DOWN, 3);
        // Holding DOWN for 3 frames gives action 25, the crouch.
        assertEquals(25, p.state);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, p.state);
        GameHarness.place(s, 170, 208, 0);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.DOWN);
        // Two DOWN presses while on the ledge at 208 drop the player through it to the floor at
        // 272 within 15 frames.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.frames(15);
        assertEquals(272, p.y);
    }

    @Test
    public void hidingTheCanvasFreezesTheGameAndShowingItResumes() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = GameHarness.place(s, 100, 272, 0);
        javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(
                org.microemu.MIDletBridge.getMIDletAccess().midlet);
        javax.microedition.lcdui.Displayable canvas = d.getCurrent();
        d.setCurrent(new javax.microedition.lcdui.Form("call"));
        // The first sleep lets the hidden canvas take effect; frameCount must then stay the same
        // over the next 500 ms.
        Thread.sleep(300);
        int frame = ArrayUtil.frameCount;
        Thread.sleep(500);
        assertTrue(GameData.frozen);
        assertEquals(frame, ArrayUtil.frameCount);
        d.setCurrent(canvas);
        // Showing the canvas again resumes frames, so ten frames of RIGHT move the player past
        // 120.
        GameHarness.hold(GameHarness.RIGHT, 10);
        assertTrue(p.x > 120);
    }
}
