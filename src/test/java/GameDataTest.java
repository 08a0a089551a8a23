/*
 * Drives the running game through GameHarness key presses and frame waits to check three things:
 * the left soft key's menu, the right soft key's skill panel, and the saved stage and stats after
 * a restart. Each test starts its own game with play on a freshly written save, so none depends on
 * another's leftovers. State 4 is play, 51 the skill panel, and 3 the state right after a fresh
 * start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameData: the in-game menu, the skill panel on the right soft key, the record store across a restart. */
public class GameDataTest {
    @Test
    public void menuHoldsTheGameAndResumeReturnsToPlay() throws Exception {
        AiController game = GameHarness.play(1, 1, 0);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(2, GameData.dialogType);
        // The x before the held RIGHT; it must not change while the menu is open, which shows the
        // menu holds the game.
        int x = GameHarness.player(game).x;
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertEquals(x, GameHarness.player(game).x);
        // FIRE takes the menu's first item, which resumes the same screen.
        GameHarness.press(GameHarness.FIRE);
        assertNull(GameData.activeDialog);
        assertSame(game, GameHarness.screen());
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertEquals(4, GameData.state);
        assertTrue(GameHarness.player(game).x > x);
    }

    @Test
    public void menuQuitStartsTheGameAfreshOnTheSave() throws Exception {
        AiController game = GameHarness.play(1, 1, 0);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // DOWN moves to the second item, which FIRE takes as quit; the new screen loads stage 1
        // from the save play wrote.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertNotSame(game, GameHarness.screen());
        assertNull(GameData.activeDialog);
        assertEquals(3, GameData.state);
        assertEquals(1, GameHarness.get(GameHarness.screen(), "stage"));
    }

    @Test
    public void rightSoftKeyOpensAndClosesTheSkillPanel() throws Exception {
        GameHarness.play(1, 1, 0);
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
        AiController game = GameHarness.play(1, 1, 0);
        GameHarness.freeze();
        Actor p = GameHarness.player(game);
        p.vars[0] = 7;
        Level world = (Level) GameHarness.get(game, "world");
        // setPosition takes 8.8 fixed point, so x is shifted by 8 while fixedY already is; past
        // the map's right edge the stage is left.
        p.setPosition(world.mapWidth + 8 << 8, p.fixedY);
        GameHarness.thaw();
        for (int i = 0; i < 20 && !Integer.valueOf(2).equals(GameHarness.get(game, "stage")); i++) {
            GameHarness.frames(1);
        }
        // Only the record store can bring the saved stage and HP back.
        GameHarness.freeze();
        // Slots 24 and 17 hold the stage and HP, as play writes them; these changes are not saved,
        // so they stay in memory only.
        GameData.setInt(24, 0);
        GameData.setInt(17, 20);
        GameHarness.thaw();
        AiController again = GameHarness.restart();
        assertEquals(2, GameHarness.get(again, "stage"));
        assertEquals(3, GameData.state);
        // HP 7 coming back shows leaving the stage saved the player's HP along with the stage.
        assertEquals(7, GameHarness.player(again).vars[0]);
    }
}
