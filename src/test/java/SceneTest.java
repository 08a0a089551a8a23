import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Scripted scenes, death and game over. Stage 4: the gate (column 39) without the key shows
 * chapter ':' (code 'E', the countdown), type-9 enemies come from the three type-9 spawn points,
 * and at zero chapter ';' (code 'F') reveals the hidden key (column 20). Stage 9: chapter '2'
 * (code 'G') runs the item scene with chapters '<' ('H') and '=' ('I'), then the countdown; the
 * key (column 52) opens the gate (column 55) and leaving by the right edge starts the ending
 * (chapter '>', code 'J'); when its countdown runs out the game ends on the dark screen with
 * streaks. Stage 1 has spikes at columns 42-44.
 */
public class SceneTest {

    /** Runs frames, paging captions away, until the field holds the value; returns the chapter keys shown. */
    private static String runUntil(AiController s, String name, Object value, int maxFrames) throws Exception {
        String keys = "";
        for (int i = 0; i < maxFrames / 5 && !GameHarness.get(s, name).equals(value) && GameHarness.screen() == s; i++) {
            GameHarness.frames(5);
            if (GameHarness.on(s, "showingText")) {
                keys += ((String) GameHarness.get(s, "chapterKey")).charAt(1);
                GameHarness.pageAway(s);
            }
        }
        return keys;
    }

    /** Stage 9 after the item scene (the entry caption is paged away by play). */
    private static AiController stage9AfterTheItemScene() throws Exception {
        AiController s = GameHarness.play(9, 9, 0);
        assertTrue(GameHarness.on(s, "endingMode"));
        assertEquals("<=", runUntil(s, "countdownActive", Boolean.TRUE, 600));
        return s;
    }

    /** On stage 1, the player with 1 HP and the lives walks into the spikes. */
    private static Actor dieOnTheSpikes(AiController s, int lives) throws Exception {
        Actor p = GameHarness.place(s, 620, 272, 0);
        GameHarness.freeze();
        p.vars[0] = 1;
        p.vars[4] = 0;
        p.vars[19] = lives;
        GameHarness.thaw();
        for (int i = 0; i < 40 && p.state != 28; i++) {
            GameHarness.hold(GameHarness.RIGHT, 1);
        }
        assertEquals(28, p.state);
        return p;
    }

    @Test
    public void stage4CountdownEndsInTheKeyRevealAndTheKeyOpensTheGate() throws Exception {
        AiController s = GameHarness.play(4, 4, 0);
        Actor key = GameHarness.find(s, 2, 17, 8);
        assertFalse(key.visible);
        GameHarness.place(s, 580, 272, 0);
        for (int i = 0; i < 40 && !GameHarness.on(s, "showingText"); i++) {
            GameHarness.hold(GameHarness.RIGHT, 1);
        }
        assertEquals("^:", GameHarness.get(s, "chapterKey"));
        GameHarness.pageAway(s);
        assertTrue(GameHarness.on(s, "countdownActive"));
        GameHarness.frames(55);
        int leapers = 0;
        for (int i = 0; i < GameHarness.world(s).actors[5].length; i++) {
            leapers += GameHarness.world(s).actors[5][i].type == 9 ? 1 : 0;
        }
        assertTrue(leapers >= 3);

        GameHarness.freeze();
        GameHarness.set(s, "countdown", Integer.valueOf(10));
        GameHarness.thaw();
        assertEquals(";", runUntil(s, "active", Boolean.TRUE, 200));
        runUntil(s, "active", Boolean.FALSE, 300);
        assertTrue(key.visible);
        assertEquals(0, GameHarness.world(s).actors[5].length);

        GameHarness.place(s, 300, 272, 0);
        for (int i = 0; i < 10 && (GameHarness.flags(s) & 0x8000) == 0; i++) {
            GameHarness.press(GameHarness.UP);
            GameHarness.hold(GameHarness.RIGHT, 2);
            GameHarness.frames(10);
        }
        GameHarness.place(s, 580, 272, GameHarness.flags(s));
        GameHarness.hold(GameHarness.RIGHT, 40);
        assertEquals(5, GameHarness.get(s, "stage"));
    }

    @Test
    public void stage9ItemSceneTakesTheItemThenStartsTheCountdown() throws Exception {
        AiController s = stage9AfterTheItemScene();
        assertEquals(16384, GameHarness.flags(s) & 16384);
        assertEquals(null, GameHarness.find(s, 2, 17, 25));
        assertFalse(GameHarness.on(s, "endingMode"));
        assertTrue(((Integer) GameHarness.get(s, "countdown")).intValue() > 1100);
    }

    @Test
    public void leavingStage9ByTheRightEdgeRunsTheEndingThenRestarts() throws Exception {
        AiController s = stage9AfterTheItemScene();
        GameHarness.place(s, 770, 272, GameHarness.flags(s));
        for (int i = 0; i < 80 && !GameHarness.on(s, "finalScene"); i++) {
            GameHarness.hold(GameHarness.RIGHT, 1);
        }
        assertFalse(GameHarness.on(s, "countdownActive"));
        assertEquals(">", runUntil(s, "phase", Integer.valueOf(11), 600));
        // The text crawl runs its last frames.
        GameHarness.freeze();
        Transition box = (Transition) GameHarness.get(s, "descBox");
        box.offset = box.maxOffset - 10;
        GameHarness.thaw();
        for (int i = 0; i < 100 && GameHarness.screen() == s; i++) {
            GameHarness.frames(1);
        }
        assertTrue(GameHarness.screen() != s);
        assertEquals(10, GameData.getInt(25));
    }

    @Test
    public void deathWithLivesLeftRespawnsAtTheSafeSpotWithALifeLess() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        Actor p = dieOnTheSpikes(s, 4);
        GameHarness.frames(130);
        assertEquals(3, p.vars[19]);
        assertEquals(20, p.vars[0]);
        assertTrue(p.x >= 600 && p.x < 672);
        // The view follows the respawned player again.
        GameHarness.hold(GameHarness.LEFT, 30);
        Camera c = (Camera) GameHarness.get(s, "camera");
        assertTrue(p.x > c.worldX && p.x < c.worldX + c.width);
    }

    @Test
    public void deathOnTheLastLifeShowsGameOverThenRestarts() throws Exception {
        AiController s = GameHarness.play(1, 1, 0);
        dieOnTheSpikes(s, 1);
        runUntil(s, "phase", Integer.valueOf(3), 400);
        assertTrue(GameHarness.on(s, "blinking"));
        assertEquals(3, GameHarness.get(s, "phase"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(3);
        assertTrue(GameHarness.screen() != s);
    }

    @Test
    public void theStage9CountdownRunningOutEndsTheGameBehindStreaksOnTheDarkScreen() throws Exception {
        AiController s = stage9AfterTheItemScene();
        // Far from the map's left edge, at the key.
        GameHarness.place(s, 832, 272, 0);
        GameHarness.frames(20);
        GameHarness.set(s, "countdown", Integer.valueOf(1));
        runUntil(s, "phase", Integer.valueOf(4), 400);
        GameHarness.frames(35);
        Image image = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        GameHarness.freeze();
        s.paint(image.getGraphics());
        GameHarness.thaw();
        // The view's band (the middle half of the screen), where the streaks fly.
        int[] band = new int[GameData.screenWidth * (GameData.screenHeight >> 1)];
        image.getRGB(band, 0, GameData.screenWidth, 0, GameData.screenHeight >> 2, GameData.screenWidth,
                GameData.screenHeight >> 1);
        int lit = 0;
        for (int i = 0; i < band.length; i++) {
            lit += (band[i] & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue(lit > 0);
        assertEquals(4, GameHarness.get(s, "phase"));
    }
}
