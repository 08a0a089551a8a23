import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The SMS billing screens, reached as a player does: "buy all chips" in the skill panel (state 10)
 * and the activation gate at stage 0's exit (state 8). The stand-in sends nothing unless a test
 * sets org.microemu.cldc.sms.Connection.paid.
 */
public class SmsTest {

    /** Stage 0 in play with the given flags, no SMS sent (store keys 3 and 4 are 0). */
    private static AiController play(int flags) throws Exception {
        GameHarness.start();
        // A screen left at the gate by a failed test would turn state 2 back into 8.
        if (GameData.state == 8) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        setKey(3, 0);
        setKey(4, 0);
        return GameHarness.play(0, 1, flags);
    }

    private static void setKey(int key, int value) {
        GameData.openStore(0);
        GameData.writeByte(key, value);
        GameData.closeStore(0);
    }

    private static int key(int key) {
        GameData.openStore(0);
        return GameData.readByte(key);
    }

    /** Waits until the billing text is shown in full, then presses OK (left soft key). */
    private static void send(AiController s) throws Exception {
        Transition dialog = (Transition) GameHarness.get(s, "dialog");
        for (int i = 0; i < 100 && !dialog.isReady(); i++) {
            GameHarness.frames(1);
        }
        GameHarness.press(GameHarness.LEFT_SOFT);
    }

    /** Skill panel, then its left soft key: the "buy all chips" screen. */
    private static AiController buyAll() throws Exception {
        AiController s = play(0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(51, GameData.state);
        GameHarness.frames(15);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(10, GameData.state);
        return s;
    }

    /** Walks into stage 0's exit gate with the key and the stage's chips: the activation screen. */
    private static AiController gate() throws Exception {
        AiController s = play(0x8000 | 2 | 512);
        GameHarness.freeze();
        Actor p = GameHarness.player(s);
        p.setPosition(830 << 8, p.y << 8);
        GameHarness.thaw();
        GameHarness.hold(GameHarness.RIGHT, 40);
        for (int i = 0; i < 60 && GameData.state != 8; i++) {
            GameHarness.hold(GameHarness.RIGHT, 1);
        }
        assertEquals(8, GameData.state);
        return s;
    }

    @Test
    public void buyAllUnpaidStaysOnTheScreenAndBackReturnsToThePanel() throws Exception {
        AiController s = buyAll();
        send(s);
        assertEquals(10, GameData.state);
        assertEquals(0, GameHarness.flags(s));
        assertEquals(0, key(4));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(51, GameData.state);
    }

    @Test
    public void buyAllPaidGrantsAllChipsAndStoresKey4() throws Exception {
        AiController s = buyAll();
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            send(s);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        assertEquals(51, GameData.state);
        assertEquals(510, GameHarness.flags(s));
        assertEquals(510, GameData.getInt(0));
        assertEquals(1, key(4));
        setKey(4, 0);
    }

    @Test
    public void gateUnpaidCountsNothingAndBackPushesThePlayerBack() throws Exception {
        AiController s = gate();
        Actor p = GameHarness.player(s);
        int x = p.x;
        send(s);
        assertEquals(8, GameData.state);
        assertEquals(0, key(3));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(4, GameData.state);
        assertTrue(p.x < x);
    }

    @Test
    public void gatePaidNeedsTwoMessagesThenPlayResumes() throws Exception {
        AiController s = gate();
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            send(s);
            assertEquals(8, GameData.state);
            assertEquals(1, key(3));
            send(s);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        assertEquals(4, GameData.state);
        assertEquals(2, key(3));
    }
}
