import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The packs: a folder of numbered entries read through ArrayUtil. */
public class PackTest {
    @Test
    public void listPackHasItsEntriesAndTheSkillTextsAsLastEntry() throws Exception {
        // ArrayUtil takes the system font, which needs the running device.
        GameHarness.start();
        GameHarness.freeze();
        try {
            ArrayUtil.openPack("/list.pak");
            assertEquals(34, ArrayUtil.entries.length);
            // The skill panel reads the last entry: a head line, then one line for each of the
            // 13 skills.
            String[] lines = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 1), '\n');
            assertEquals(14, lines.length);
            assertEquals("Chip: third combo hit.", lines[1]);
            ArrayUtil.closePack();
        } finally {
            GameHarness.thaw();
        }
    }
}
