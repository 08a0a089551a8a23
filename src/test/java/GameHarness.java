import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the real MIDlet once inside MicroEmulator, headless, with the record store
 * in memory, and drives it by key presses through the canvas. The game loop keeps running on its
 * own thread; a test freezes it (as hideNotify does) while it sets up a scene.
 */
public final class GameHarness {
    public static final int FIRE = -5;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private static DisplayAccess display;

    /** What ended the game loop's thread, if anything did. */
    private static Throwable fault;

    private GameHarness() {
    }

    /** Starts the emulator and the MIDlet once for the whole test run. */
    public static synchronized void start() throws Exception {
        if (display != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                fault = e;
                e.printStackTrace();
            }
        });
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                        "--appclassloader", "system", "--propertiesjad", "src/main/resources/game.jad", "GameMIDlet"});
            }
        };
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        while (screen() == null || MIDletBridge.getMIDletAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Deletes every record store, so the next start is a first start (call it frozen). */
    public static void clearSave() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            javax.microedition.rms.RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** The running AiController. */
    public static AiController screen() throws Exception {
        return (AiController) get(GameData.class, null, "screen");
    }

    /** Presses and releases a key (a MIDP key code) and lets the game see it. */
    public static void press(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        frames(1);
        display.keyReleased(keyCode);
        frames(1);
    }

    /** Holds a key down for a number of frames. */
    public static void hold(int keyCode, int frames) throws Exception {
        display.keyPressed(keyCode);
        frames(frames);
        display.keyReleased(keyCode);
    }

    /** Waits until the game loop has run the given number of frames. */
    public static void frames(int n) throws Exception {
        int target = ArrayUtil.frameCount + n;
        long end = System.currentTimeMillis() + 1000L * n + 5000;
        while (ArrayUtil.frameCount < target) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game loop stopped" + loopTrace(), fault);
            }
            Thread.sleep(5);
        }
    }

    /** Where the game loop's thread stands, if it still runs. */
    private static String loopTrace() {
        java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            StackTraceElement[] st = (StackTraceElement[]) it.next();
            String trace = java.util.Arrays.toString(st);
            if (trace.indexOf("GameData.run") >= 0) {
                return ": it stands at " + trace;
            }
        }
        return ": its thread has ended";
    }

    /** Stops the game loop between two frames (a frame holds the class lock, as hideNotify takes it). */
    public static void freeze() {
        synchronized (GameData.class) {
            GameData.frozen = true;
        }
    }

    public static void thaw() {
        GameData.frozen = false;
    }

    /** Leaves the game (state 2): the loop starts afresh on the saved data, as at launch. */
    public static AiController restart() throws Exception {
        AiController old = screen();
        long end = System.currentTimeMillis() + 20000;
        // Set again (between two frames) until it takes: a frame may set another state over it.
        for (int i = 0; screen() == old; i++) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not restart" + loopTrace(), fault);
            }
            if (i % 50 == 0) {
                freeze();
                if (screen() == old) {
                    GameData.state = 2;
                }
                thaw();
            }
            Thread.sleep(10);
        }
        frames(1);
        return screen();
    }

    /**
     * Starts the game afresh on a save at the stage (reached before: best stage) with the skill
     * flags, four lives, full HP and energy, and waits for play; FIRE pages away a stage caption.
     */
    public static AiController play(int stage, int best, int flags) throws Exception {
        start();
        freeze();
        for (int i = 0; i < 32; i++) {
            GameData.setInt(i, 0);
        }
        GameData.setInt(0, flags);
        GameData.setInt(6, 4);
        GameData.setInt(14, 10);
        GameData.setInt(17, 20);
        GameData.setInt(18, 20);
        GameData.setInt(24, stage);
        GameData.setInt(25, best);
        GameData.save(1);
        thaw();
        AiController s = restart();
        for (int i = 0; i < 100 && (GameData.state != 4 || on(s, "showingText")); i++) {
            if (GameData.state == 4) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        if (GameData.state != 4) {
            throw new IllegalStateException("the stage did not start: state " + GameData.state);
        }
        return s;
    }

    /** True when the boolean field of the game is set. */
    public static boolean on(AiController s, String name) throws Exception {
        return get(s, name).equals(Boolean.TRUE);
    }

    /** Pages the caption showing with FIRE until it closes. */
    public static void pageAway(AiController s) throws Exception {
        for (int i = 0; i < 20 && on(s, "showingText"); i++) {
            frames(15);
            hold(FIRE, 3);
        }
    }

    /** Puts the standing player at (x, y), out of the enemies' reach, with the given flags. */
    public static Actor place(AiController s, int x, int y, int flags) throws Exception {
        freeze();
        Actor p = player(s);
        p.setPosition(x << 8, y << 8);
        p.velX = 0;
        p.velY = 0;
        p.vars[4] = 1000;
        set(s, "flags", Integer.valueOf(flags));
        thaw();
        return p;
    }

    public static Actor player(AiController s) throws Exception {
        return (Actor) get(s, "player");
    }

    public static Level world(AiController s) throws Exception {
        return (Level) get(s, "world");
    }

    public static int flags(AiController s) throws Exception {
        return ((Integer) get(s, "flags")).intValue();
    }

    /** The first actor of the type (and of the param, unless param is -1) in the layer. */
    public static Actor find(AiController s, int layer, int type, int param) throws Exception {
        Actor[] list = world(s).actors[layer];
        for (int i = 0; i < list.length; i++) {
            if (list[i].type == type && (param < 0 || list[i].eventId == param)) {
                return list[i];
            }
        }
        return null;
    }

    /** Reads a field, private ones included, of an object (or a class for a static field). */
    public static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static Object get(Object o, String name) throws Exception {
        return get(o.getClass(), o, name);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
