import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The SMS billing screens, reached as a player does: "buy all chips" in the skill panel (state 10)
 * and the activation gate at stage 0's exit (state 8). The stand-in sends nothing unless a test
 * sets org.microemu.cldc.sms.Connection.paid.
 */
public class SmsTest {

    /** Starts the game once; a screen left at the gate by a failed test would turn state 2 back into 8. */
    private static void start() throws Exception {
        GameHarness.start();
        if (GameData.state == 8) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
    }

    /** Stage 0 in play with the given flags, no SMS sent (store keys 3 and 4 are 0). */
    private static AiController play(int flags) throws Exception {
        start();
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

    /** Holds RIGHT until the player is at x or beyond, paging captions and closing the skill panel. */
    private static void walkTo(AiController s, int x) throws Exception {
        for (int i = 0; i < 400 && GameHarness.player(s).x < x && GameData.state != 8; i++) {
            if (GameData.state == 51) {
                GameHarness.frames(20);
                GameHarness.press(GameHarness.RIGHT_SOFT);
                GameHarness.frames(30);
            } else if (GameHarness.on(s, "showingText")) {
                GameHarness.pageAway(s);
            } else {
                GameHarness.hold(GameHarness.RIGHT, 1);
            }
        }
    }

    /**
     * Walks to x and jumps right with '3', again while the player lands before to. The shooter on
     * the ledge sends a shot along the top of the jump every 29 frames: the jump waits until none
     * is 40 to 120 px ahead.
     */
    private static void jump(AiController s, int x, int to) throws Exception {
        Actor p = GameHarness.player(s);
        for (int i = 0; i < 5 && (i == 0 || p.x < to); i++) {
            walkTo(s, x);
            for (int n = 0; n < 40; n++) {
                Actor[] shots = GameHarness.world(s).actors[6];
                boolean ahead = false;
                for (int k = 0; k < shots.length; k++) {
                    ahead |= shots[k].x - p.x > 40 && shots[k].x - p.x < 120;
                }
                if (!ahead) {
                    break;
                }
                GameHarness.frames(1);
            }
            GameHarness.press('3');
            GameHarness.frames(22);
        }
    }

    /**
     * Crosses stage 0 from its start by keys to the exit gate: the pit, the spikes, the hazard and
     * the ledge (the fragment), the wall, the key; the chip lies on the way. Then the activation
     * screen shows.
     */
    private static AiController gate() throws Exception {
        start();
        // A new game (no save, so no SMS sent): FIRE closes the prologue and '0' skips the opening.
        GameHarness.freeze();
        GameHarness.clearSave();
        GameHarness.thaw();
        GameHarness.restart();
        for (int i = 0; i < 5 && GameData.state == 1; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(5);
        }
        GameHarness.frames(30);
        GameHarness.press('0');
        AiController s = GameHarness.screen();
        for (int i = 0; i < 400 && (GameData.state != 4 || !Integer.valueOf(0).equals(GameHarness.get(s, "stage"))); i++) {
            GameHarness.frames(1);
        }
        Actor p = GameHarness.player(s);
        jump(s, 306, 372);
        jump(s, 452, 518);
        jump(s, p.x, 570);
        for (int i = 0; i < 3 && p.y == 272; i++) {
            GameHarness.press(GameHarness.UP);
            GameHarness.frames(22);
        }
        jump(s, 690, 736);
        walkTo(s, 900);
        assertEquals(8, GameData.state);
        assertEquals(2 | 512, GameHarness.flags(s));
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
    public void gateUnpaidCountsNothingBackPushesThePlayerBackPaidNeedsTwoMessages() throws Exception {
        AiController s = gate();
        Actor p = GameHarness.player(s);
        int x = p.x;
        send(s);
        assertEquals(8, GameData.state);
        assertEquals(0, key(3));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(4, GameData.state);
        assertTrue(p.x < x);
        walkTo(s, 900);
        assertEquals(8, GameData.state);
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
