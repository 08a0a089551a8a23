import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the MIDlet shows the canvas and the game runs frame by frame. */
public class StartTest {
    @Test
    public void firstStartShowsThePrologueThenTheOpeningStage() throws Exception {
        GameHarness.start();
        GameHarness.freeze();
        // a first start: no saved game
        GameHarness.clearSave();
        GameData.state = 2;
        GameHarness.thaw();
        GameHarness.frames(2);
        assertEquals(1, GameData.state);
        for (int i = 0; i < 5 && GameData.state == 1; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(5);
        }
        assertEquals(4, GameData.state);
        assertEquals(10, GameHarness.get(GameHarness.screen(), "stage"));
        assertTrue(GameData.screenWidth == 240 && GameData.screenHeight == 320);
    }
}
