import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas the game runs in. It holds everything the game reaches statically: the
 * screen size, the game state, the keys and pointer of the current frame, the pause and shop flag,
 * the small in-game menu, the soft-key labels and the saved data in the record store. Its thread
 * runs the game at about 15 frames a second.
 */
public class GameData extends Canvas implements Runnable {
    /** Touch ids of the two soft-key labels, for isSoftKeyHit. */
    public static final int leftSoftKey = 0;
    public static final int rightSoftKey = 1;

    public static int screenWidth;
    public static int screenHeight;
    public static int state = 0;
    /** True while the shop / skill panel runs; the game frame is held meanwhile. */
    public static boolean paused = false;
    /** Set when the canvas is shown again after being hidden; cleared after the next frame. */
    public static int suspendFlag = 0;
    /** True while the canvas is hidden; the game frame does not run meanwhile. */
    public static boolean frozen = false;
    /** The single bit of the key pressed this frame, 0 if none. */
    public static int playerSlot = 0;
    public static String endingText = "The End";
    /** The items of the open menu, null while no menu is open. */
    public static String[] activeDialog = null;
    public static int dialogType = -1;

    private static final int FRAME_TIME = 1000 / 15;
    private static final String[] MENU_ITEMS = {"Resume", "Quit"};
    /** Size of the touch area of a soft-key label in the bottom corners. */
    private static final int SOFT_KEY_WIDTH = 48;
    private static final int SOFT_KEY_HEIGHT = 24;

    private static GameData canvas;
    private static Renderable screen;
    private static Image buffer;
    private static javax.microedition.lcdui.Font labelFont;

    // Key bits as the events come in, and as latched for the current frame.
    private static int keysHeld;
    private static int keysNew;
    private static int lastKey;
    private static int keysDown;
    private static int keysPressed;
    private static int menuKeys;
    private static boolean pointerNew;
    private static int pointerNewX;
    private static int pointerNewY;
    private static boolean pointerDown;
    private static int pointerX;
    private static int pointerY;

    private static int menuIndex;
    private static int menuWidth;

    // Store 0: ten stage scores and the byte keys. Store 1: the 32 int slots of the saved game.
    private static int[] scores = new int[10];
    private static byte[] bytes = new byte[5];
    private static int[] ints = new int[32];

    public GameData() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        canvas = this;
        new Thread(this).start();
    }

    public void run() {
        start();
        while (true) {
            long frameStart = System.currentTimeMillis();
            // A frame holds the class lock, so frozen (set by hideNotify) stands still through it.
            synchronized (GameData.class) {
                if (!frozen) {
                    latchInput();
                    screen.update();
                    suspendFlag = 0;
                    // State 2 leaves the game; it starts afresh as at launch.
                    if (state == 2) {
                        start();
                    }
                    ArrayUtil.frameCount++;
                    ArrayUtil.counter++;
                    Graphics g = buffer.getGraphics();
                    g.setClip(0, 0, screenWidth, screenHeight);
                    screen.paint(g);
                    repaint();
                }
            }
            serviceRepaints();
            long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Reads the saved data and builds a new game on it. */
    private static void start() {
        closeDialog();
        load(0);
        load(1);
        screen = new AiController();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        buffer = Image.createImage(w, h);
    }

    protected void hideNotify() {
        synchronized (GameData.class) {
            frozen = true;
        }
    }

    protected void showNotify() {
        synchronized (GameData.class) {
            frozen = false;
            suspendFlag = 1;
        }
    }

    public static void redraw() {
        canvas.repaint();
    }

    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Called after the play view is drawn inside the camera clip: opens the clip again for the status bar. */
    public static void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Loads the font of the soft-key labels and the menu. */
    public static void loadResources(int set) {
        labelFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL);
    }

    // ---------------------------------------------------------------- states

    /** Enters a state; keys held into the new state do not act in it. */
    public static void setState(int s) {
        state = s;
        resetInput(false);
    }

    /** Turns the shop / skill panel on or off. */
    public static void setActive(boolean on) {
        paused = on;
    }

    // ---------------------------------------------------------------- keys

    // Key bits: 0-9 the number keys, 1024 '*', 2048 '#', 4096 UP, 8192 DOWN, 16384 LEFT,
    // 32768 RIGHT, 65536 left soft key, 131072 right soft key, 262144 FIRE.
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1024;
        }
        if (keyCode == KEY_POUND) {
            return 2048;
        }
        if (keyCode == -6) {
            return 65536;
        }
        if (keyCode == -7) {
            return 131072;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 4096;
            case DOWN:
                return 8192;
            case LEFT:
                return 16384;
            case RIGHT:
                return 32768;
            case FIRE:
                return 262144;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (GameData.class) {
            keysHeld |= bit;
            keysNew |= bit;
            lastKey = bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (GameData.class) {
            keysHeld &= ~bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (GameData.class) {
            pointerNew = true;
            pointerNewX = x;
            pointerNewY = y;
        }
    }

    /**
     * Takes the key and pointer events since the last frame as this frame's input. A key pressed
     * and released between two frames still counts as held for this frame.
     */
    private static synchronized void latchInput() {
        keysDown = keysHeld | keysNew;
        keysPressed = keysNew;
        menuKeys = keysNew;
        playerSlot = keysNew != 0 ? lastKey : 0;
        keysNew = 0;
        pointerDown = pointerNew;
        pointerX = pointerNewX;
        pointerY = pointerNewY;
        pointerNew = false;
    }

    /** True while a key of the mask is held; -1 means any key. */
    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /** True if a key of the mask was pressed this frame. */
    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** Forgets the game's input of this frame and the keys held so far. The callers always pass false. */
    public static synchronized void resetInput(boolean unused) {
        keysHeld = 0;
        keysDown = 0;
        keysPressed = 0;
        playerSlot = 0;
        pointerDown = false;
    }

    /** True if the pointer was pressed this frame inside the rectangle. */
    public static boolean isPointerIn(int x, int y, int w, int h) {
        return pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /** True if the label of the soft key (leftSoftKey or rightSoftKey) was touched this frame. */
    public static boolean isSoftKeyHit(int key) {
        return isPointerIn(key == leftSoftKey ? 0 : screenWidth - SOFT_KEY_WIDTH, screenHeight - SOFT_KEY_HEIGHT,
                SOFT_KEY_WIDTH, SOFT_KEY_HEIGHT);
    }

    /** Draws the soft-key labels in the bottom corners, margin pixels in from the edges. */
    public static void drawSoftKeys(Graphics g, boolean left, boolean right, int margin) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(labelFont);
        g.setColor(0xFFFFFF);
        if (left) {
            g.drawString(state == 51 ? "Buy" : state == 8 || state == 10 ? "OK" : "Menu",
                    margin, screenHeight - margin, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right) {
            g.drawString(state == 4 ? "Skills" : "Back",
                    screenWidth - margin, screenHeight - margin, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // ---------------------------------------------------------------- menu

    /** Opens the menu of the given type with item first selected, width pixels wide. */
    public static void openMenu(int type, int first, int width) {
        activeDialog = MENU_ITEMS;
        dialogType = type;
        menuIndex = first;
        menuWidth = width;
        menuKeys = 0;
    }

    /**
     * Runs the menu for one frame on the keys pressed this frame: UP/DOWN move, FIRE or the left
     * soft key choose, the right soft key goes back. Returns -2 to close and resume, 1 to quit, 0
     * while the menu stays open.
     */
    public static int runDialog() {
        int keys = menuKeys;
        menuKeys = 0;
        if ((keys & (4096 | 4)) != 0 && menuIndex > 0) {
            menuIndex--;
        } else if ((keys & (8192 | 256)) != 0 && menuIndex < activeDialog.length - 1) {
            menuIndex++;
        } else if ((keys & 131072) != 0) {
            return -2;
        } else if ((keys & (262144 | 32 | 65536)) != 0) {
            return menuIndex == 0 ? -2 : 1;
        }
        return 0;
    }

    public static void closeDialog() {
        activeDialog = null;
        dialogType = -1;
    }

    /** Draws the open menu in the middle of the screen. */
    public static void drawPopup(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(labelFont);
        int lineHeight = g.getFont().getHeight() + 4;
        int h = activeDialog.length * lineHeight + 8;
        int x = (screenWidth - menuWidth) >> 1;
        int y = (screenHeight - h) >> 1;
        g.setColor(0x000000);
        g.fillRect(x, y, menuWidth, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, menuWidth - 1, h - 1);
        for (int i = 0; i < activeDialog.length; i++) {
            g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(activeDialog[i], screenWidth >> 1, y + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---------------------------------------------------------------- record store

    public static int getInt(int slot) {
        return ints[slot];
    }

    public static void setInt(int slot, int value) {
        ints[slot] = value;
    }

    public static int getScore(int stage) {
        return scores[stage];
    }

    public static void setScore(int stage, int score) {
        scores[stage] = score;
    }

    public static void openStore(int store) {
        load(store);
    }

    public static byte readByte(int key) {
        return bytes[key];
    }

    public static void writeByte(int key, int value) {
        bytes[key] = (byte) value;
    }

    public static void closeStore(int store) {
        save(store);
    }

    /**
     * Reads a store from the record store. Without a record it holds the values of a new game:
     * no scores and keys, and for the saved game 20 HP (slots 17, 18), 10 energy (slot 14) and
     * 4 lives (slot 6).
     */
    private static void load(int store) {
        if (store == 0) {
            scores = new int[10];
            bytes = new byte[5];
        } else {
            ints = new int[32];
            ints[6] = 4;
            ints[14] = 10;
            ints[17] = 20;
            ints[18] = 20;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("data" + store, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                if (store == 0) {
                    for (int i = 0; i < scores.length; i++) {
                        scores[i] = in.readInt();
                    }
                    in.readFully(bytes);
                } else {
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = in.readInt();
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Writes a store to the record store: 0 the scores and keys, 1 the saved game. */
    public static void save(int store) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            if (store == 0) {
                for (int i = 0; i < scores.length; i++) {
                    out.writeInt(scores[i]);
                }
                out.write(bytes);
            } else {
                for (int i = 0; i < ints.length; i++) {
                    out.writeInt(ints[i]);
                }
            }
            byte[] data = bout.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("data" + store, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
