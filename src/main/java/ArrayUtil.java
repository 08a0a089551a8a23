import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers of the game: pack resources, drawing with ARGB colours, system-font and
 * image-font text, random numbers, bit flags, array resizing, the global tick counter and
 * sending one SMS.
 */
public final class ArrayUtil {
    /** Global tick counter; the main loop adds 1 each frame. */
    public static int frameCount;
    /** Tick count folded into save slot 28 and reset on each save. */
    public static int counter;
    /** The running MIDlet, set by GameMIDlet. */
    public static MIDlet app;

    /** One element per entry of the open pack (the entry's bytes). */
    public static byte[][] entries;

    /** Height of the current system font. */
    public static int fontHeight;
    private static javax.microedition.lcdui.Font font;

    /** The last four command codes recorded by setSlot, newest last. */
    public static int[] slots = new int[4];

    private static final Random rnd = new Random();

    static {
        setFont(javax.microedition.lcdui.Font.SIZE_SMALL);
    }

    private ArrayUtil() {
    }

    // ---- packs: a pack is a resource folder with entries named 0, 1, 2 ...

    /** Reads every entry of the pack at path into entries. */
    public static void openPack(String path) {
        Vector list = new Vector();
        byte[] data;
        while ((data = readResource(path + "/" + list.size())) != null) {
            list.addElement(data);
        }
        entries = new byte[list.size()][];
        list.copyInto(entries);
    }

    public static void closePack() {
        entries = null;
    }

    public static void cleanup() {
        System.gc();
    }

    /** Bytes of entry index of the open pack. */
    public static byte[] readEntry(int index) {
        return entries[index];
    }

    /** Image (PNG) from entry index of the open pack. */
    public static Image loadImage(int index) {
        return Image.createImage(entries[index], 0, entries[index].length);
    }

    /** Bytes of one entry of the pack at path; the open pack is not touched. */
    public static byte[] readPak(String path, int index) {
        return readResource(path + "/" + index);
    }

    /** The bytes as UTF-8 text. */
    public static String toText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The bytes as UTF-8 text cut at each sep. Empty lines are kept; a sep at the very end
     * ends the last line and does not start another.
     */
    public static String[] split(byte[] data, char sep) {
        String text = toText(data);
        Vector list = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(sep, start)) >= 0) {
            list.addElement(text.substring(start, end));
            start = end + 1;
        }
        if (start < text.length()) {
            list.addElement(text.substring(start));
        }
        String[] lines = new String[list.size()];
        list.copyInto(lines);
        return lines;
    }

    /** All bytes of a resource, or null when there is none. */
    private static byte[] readResource(String name) {
        InputStream in = ArrayUtil.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // ---- drawing; colours are ARGB ints, MIDP ignores the alpha byte

    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        g.setColor(argb);
        g.fillRect(x, y, w, h);
    }

    /** Outline lineWidth pixels thick inside the w x h box. */
    public static void drawRect(Graphics g, int x, int y, int w, int h, int lineWidth, int argb) {
        g.setColor(argb);
        for (int i = 0; i < lineWidth; i++) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
        g.setColor(argb);
        g.drawLine(x1, y1, x2, y2);
    }

    /** Filled arc of size w x h centred on (cx, cy). */
    public static void fillArc(Graphics g, int cx, int cy, int w, int h, int startAngle, int arcAngle, int argb) {
        g.setColor(argb);
        g.fillArc(cx - w / 2, cy - h / 2, w, h, startAngle, arcAngle);
    }

    /**
     * Lightning line from (x1, y1) to (x2, y2): steps of minStep to maxStep pixels along the
     * line, each joint moved by up to jitter pixels. New random joints on every call.
     */
    public static void drawZigzag(Graphics g, int x1, int y1, int x2, int y2, int minStep, int maxStep, int jitter, int argb) {
        g.setColor(argb);
        int dx = x2 - x1;
        int dy = y2 - y1;
        int length = (int) Math.sqrt(dx * dx + dy * dy);
        int x = x1;
        int y = y1;
        int done = 0;
        while (true) {
            done += random(minStep, maxStep);
            if (done >= length) {
                g.drawLine(x, y, x2, y2);
                return;
            }
            int nx = x1 + dx * done / length + random(-jitter, jitter);
            int ny = y1 + dy * done / length + random(-jitter, jitter);
            g.drawLine(x, y, nx, ny);
            x = nx;
            y = ny;
        }
    }

    /**
     * Draws img with its top-left corner at (x, y). transform is a
     * javax.microedition.lcdui.game.Sprite TRANS_* value (0 none, 1 flipped vertically,
     * 2 mirrored, 3 turned 180 degrees, 5 and 6 turned 90 degrees, ...).
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Selects the system font of the given size (javax.microedition.lcdui.Font.SIZE_*). */
    public static void setFont(int size) {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * System-font text placed in the box (x, y, w, h) by anchor (Graphics anchor bits; 0 is
     * TOP | LEFT). outlineMask is a 3 x 3 neighbour mask: bit i draws s in outlineArgb moved by
     * (i % 3 - 1, i / 3 - 1) before s is drawn in argb, so 495 is a full outline, 170 the four
     * sides and 256 a shadow at (+1, +1).
     */
    public static void drawText(Graphics g, String s, int argb, int outlineArgb, int x, int y, int w, int h, int outlineMask, int anchor) {
        int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int down = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        int tx = x;
        if (across == Graphics.HCENTER) {
            tx = x + w / 2;
        } else if (across == Graphics.RIGHT) {
            tx = x + w;
        } else {
            across = Graphics.LEFT;
        }
        int ty = y;
        if (down == Graphics.VCENTER) {
            ty = y + (h - fontHeight) / 2;
        } else if (down == Graphics.BOTTOM) {
            ty = y + h;
        }
        drawOutlined(g, s, argb, outlineArgb, tx, ty, outlineMask,
                across | (down == Graphics.BOTTOM ? Graphics.BOTTOM : Graphics.TOP));
    }

    /** System-font text with its top-left corner at (x, y); a null text draws nothing. */
    public static void drawString(Graphics g, String s, int x, int y, int argb, int outlineArgb, int outlineMask) {
        if (s == null) {
            return;
        }
        drawOutlined(g, s, argb, outlineArgb, x, y, outlineMask, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawOutlined(Graphics g, String s, int argb, int outlineArgb, int x, int y, int outlineMask, int anchor) {
        g.setFont(font);
        g.setColor(outlineArgb);
        for (int i = 0; i < 9; i++) {
            if ((outlineMask & (1 << i)) != 0) {
                g.drawString(s, x + i % 3 - 1, y + i / 3 - 1, anchor);
            }
        }
        g.setColor(argb);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text in the game's image font: each char c is imageFont.images[c - base], drawn left to right
     * from (x, y) with spacing pixels between images.
     */
    public static void drawNumber(Graphics g, Font imageFont, char base, int spacing, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            Image img = imageFont.images[s.charAt(i) - base];
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            x += img.getWidth() + spacing;
        }
    }

    /** Image-font text placed in the box (x, y, w, h) by anchor, as in drawText. */
    public static void drawNumber(Graphics g, Font imageFont, char base, int spacing, String s, int x, int y, int w, int h, int anchor) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < s.length(); i++) {
            Image img = imageFont.images[s.charAt(i) - base];
            width += img.getWidth() + (i > 0 ? spacing : 0);
            height = Math.max(height, img.getHeight());
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += (w - width) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w - width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - height) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }
        drawNumber(g, imageFont, base, spacing, s, x, y);
    }

    public static String formatNumber(int n) {
        return String.valueOf(n);
    }

    // ---- numbers

    /** True when (x, y) lies in the rectangle with corners (left, top) and (right, bottom). */
    public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Random int from lo to hi, both included. */
    public static int random(int lo, int hi) {
        return lo + rnd.nextInt(hi - lo + 1);
    }

    // ---- flags

    /** True when any bit of mask is set in value. */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    /** value with the bits of mask set (on) or cleared. */
    public static int setFlag(int value, boolean on, int mask) {
        return on ? value | mask : value & ~mask;
    }

    /** value with the bits of mask replaced by field shifted left by shift. */
    public static int setBitField(int value, int field, int mask, int shift) {
        return (value & ~mask) | ((field << shift) & mask);
    }

    /** True when the newest command codes in slots are the sequence a; slots are then cleared. */
    public static boolean anySet(byte[] a) {
        for (int i = 0; i < a.length; i++) {
            if (slots[slots.length - a.length + i] != a[i]) {
                return false;
            }
        }
        slots = new int[4];
        return true;
    }

    /** Records a command code at index, the older ones moving down; 0 (no key) is not recorded. */
    public static void setSlot(int value, int index) {
        if (value != 0) {
            System.arraycopy(slots, 1, slots, 0, index);
            slots[index] = value;
        }
    }

    // ---- arrays

    /**
     * A copy of a with count empty rows inserted at index, or with -count rows removed from
     * index when count is negative.
     */
    public static int[][] resize(int[][] a, int index, int count) {
        int[][] b = new int[a.length + count][];
        System.arraycopy(a, 0, b, 0, index);
        int from = count > 0 ? index : index - count;
        System.arraycopy(a, from, b, from + count, a.length - from);
        return b;
    }

    /** The same as resize(int[][], int, int) for String arrays. */
    public static String[] resize(String[] a, int index, int count) {
        String[] b = new String[a.length + count];
        System.arraycopy(a, 0, b, 0, index);
        int from = count > 0 ? index : index - count;
        System.arraycopy(a, from, b, from + count, a.length - from);
        return b;
    }

    // ---- SMS

    /** Sends text as one SMS to number. Returns 1 when it was sent, 0 when not. */
    public static int sendMessage(String text, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return 1;
        } catch (IOException e) {
            return 0;
        } catch (SecurityException e) {
            return 0;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
