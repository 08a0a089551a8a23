import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameData: the in-game menu, the skill panel on the right soft key, the record store across a restart. */
public class GameDataTest {
    /** Starts the game afresh on a saved game at stage 1 and waits until it is in play. */
    private static AiController play() throws Exception {
        GameHarness.start();
        GameHarness.freeze();
        GameData.setInt(24, 1);
        GameData.setInt(25, 1);
        GameData.save(1);
        GameHarness.thaw();
        AiController game = GameHarness.restart();
        for (int i = 0; i < 60 && GameData.state != 4; i++) {
            GameHarness.frames(1);
        }
        assertEquals(4, GameData.state);
        return game;
    }

    private static Actor player(AiController game) throws Exception {
        return (Actor) GameHarness.get(game, "player");
    }

    /** Leaves no saved game behind: a later start is a first start again. */
    @Test
    public void menuHoldsTheGameAndResumeReturnsToPlay() throws Exception {
        AiController game = play();
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(2, GameData.dialogType);
        int x = player(game).x;
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertEquals(x, player(game).x);
        GameHarness.press(GameHarness.FIRE);
        assertNull(GameData.activeDialog);
        assertSame(game, GameHarness.screen());
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertEquals(4, GameData.state);
        assertTrue(player(game).x > x);
    }

    @Test
    public void menuQuitStartsTheGameAfreshOnTheSave() throws Exception {
        AiController game = play();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertNotSame(game, GameHarness.screen());
        assertNull(GameData.activeDialog);
        assertEquals(3, GameData.state);
        assertEquals(1, GameHarness.get(GameHarness.screen(), "stage"));
    }

    @Test
    public void rightSoftKeyOpensAndClosesTheSkillPanel() throws Exception {
        play();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.frames(15);
        assertEquals(51, GameData.state);
        assertTrue(GameData.paused);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.frames(15);
        assertEquals(4, GameData.state);
        assertFalse(GameData.paused);
    }

    @Test
    public void aRestartResumesTheSavedStageAndStats() throws Exception {
        AiController game = play();
        GameHarness.freeze();
        Actor p = player(game);
        p.vars[0] = 7;
        Level world = (Level) GameHarness.get(game, "world");
        p.setPosition(world.mapWidth + 8 << 8, p.fixedY);
        GameHarness.thaw();
        for (int i = 0; i < 20 && !Integer.valueOf(2).equals(GameHarness.get(game, "stage")); i++) {
            GameHarness.frames(1);
        }
        // Only the record store can bring the saved stage and HP back.
        GameHarness.freeze();
        GameData.setInt(24, 0);
        GameData.setInt(17, 20);
        GameHarness.thaw();
        AiController again = GameHarness.restart();
        assertEquals(2, GameHarness.get(again, "stage"));
        assertEquals(3, GameData.state);
        assertEquals(7, player(again).vars[0]);
    }
}
