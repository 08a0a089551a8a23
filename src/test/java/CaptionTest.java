import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Chapter captions: FIRE pages a chapter's text in the box, and after its last page the chapter's
 * script code runs. On stage 0 the entrance shows chapter '0' (two pages); the chip lying ahead,
 * picked up while that caption is still on its second page, shows chapter '5' (two pages, code
 * 'c' = the skill panel, state 51).
 */
public class CaptionTest {

    private static AiController s;

    private static Object get(String name) throws Exception {
        return GameHarness.get(s, name);
    }

    /** The first line in the caption box. */
    private static String box() throws Exception {
        String[] lines = (String[]) GameHarness.get(get("descBox"), "lines");
        return lines.length > 0 ? lines[0] : "";
    }

    /** Presses FIRE as a player does (held over two frames) until the caption is on page or closed. */
    private static void pageTo(int page) throws Exception {
        for (int i = 0; i < 10 && GameHarness.on(s, "showingText")
                && ((Integer) get("pageIndex")).intValue() != page; i++) {
            GameHarness.frames(20);
            GameHarness.hold(GameHarness.FIRE, 3);
        }
    }

    @Test
    public void fireTurnsThePagesThenTheChapterCodeRuns() throws Exception {
        GameHarness.start();
        GameHarness.freeze();
        for (int i = 0; i < 32; i++) {
            GameData.setInt(i, 0);
        }
        GameData.setInt(17, 20);
        GameData.setInt(18, 20);
        GameData.setInt(25, 1);
        GameData.save(1);
        GameHarness.thaw();
        s = GameHarness.restart();
        for (int i = 0; i < 100 && !"^0".equals(get("chapterKey")); i++) {
            GameHarness.frames(1);
        }
        GameHarness.frames(2);
        assertEquals("Here is the first area.", box());

        pageTo(1);
        assertEquals("^0", get("chapterKey"));
        assertEquals("Find the key for the gate.", box());

        for (int i = 0; i < 60 && !"^5".equals(get("chapterKey")); i++) {
            GameHarness.hold(GameHarness.RIGHT, 1);
        }
        GameHarness.frames(2);
        assertEquals("A skill chip!", box());
        pageTo(1);
        assertEquals("Open the panel to see it.", box());
        pageTo(2);
        GameHarness.frames(6);
        assertFalse(((Boolean) get("showingText")).booleanValue());
        assertEquals(51, GameData.state);
    }
}
