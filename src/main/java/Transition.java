import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Text box of the chapter captions, the intro and skill texts, the SMS screens and the ending
// text. The text wraps to the box width in the small system font and is revealed a few characters
// per draw. A text longer than the box is shown a page at a time: a press of one of `keys` first
// shows the rest of the page, then turns to the next page, and on the last page marks the box
// finished. Style 3 is a crawl instead: update() moves the whole text up through the box.
public class Transition {

    // Characters revealed per draw.
    private static final int REVEAL_STEP = 2;

    // 0 SMS dialog, 1 one-line caption, 2 text box, 3 crawl (set by the caller after setText).
    public int style;
    public int width;
    public int height;
    // Alignment of the lines in the box: Graphics.HCENTER centres them, anything else is left.
    public int anchor = Graphics.TOP | Graphics.LEFT;
    // GameData key masks that page the box: FIRE or 5, DOWN or 8.
    public int[] keys = {0x40020, 0x2100};
    // Index of the last revealed character of the page; -1 restarts the reveal.
    public int cursor = -1;
    // Pixels scrolled: the top of the current page, or for style 3 how far the crawl has risen.
    public int offset;
    // Offset of the last page, or for style 3 the offset at which the crawl has left the box.
    public int maxOffset;

    private int color;
    private int background;
    private int margin;
    private int lineHeight;
    private javax.microedition.lcdui.Font font;
    private String[] lines = new String[0];
    private boolean finished;

    // color and background are ARGB; a background with alpha 0 is not filled. margin is the
    // inner padding, lineGap the extra pixels between lines.
    public Transition(int style, int width, int height, int color, int background, int margin, int lineGap) {
        this.style = style;
        this.width = width;
        this.height = height;
        this.color = color;
        this.background = background;
        this.margin = margin;
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
        lineHeight = font.getHeight() + lineGap;
    }

    // Replaces the text and starts again at its first page, nothing revealed.
    public void setText(String text) {
        lines = wrap(text, width - 2 * margin);
        offset = 0;
        maxOffset = Math.max(0, (lines.length - pageLines()) * lineHeight);
        cursor = -1;
        finished = false;
    }

    // True once the last page was fully shown and one of the keys was pressed after that.
    public boolean isFinished() {
        return finished;
    }

    // True while the last page is fully shown.
    public boolean isReady() {
        return offset >= maxOffset && cursor >= pageLength() - 1;
    }

    // Style 3 moves the crawl up one pixel. Returns true when the text has reached its end.
    public boolean update() {
        if (style == 3) {
            maxOffset = lines.length * lineHeight + height;
            offset++;
        }
        return offset >= maxOffset;
    }

    // Draws the box with its top-left corner at (x, y), reveals more of the page and reads the
    // page keys.
    public void draw(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        if ((background >>> 24) != 0) {
            g.setColor(background);
            g.fillRect(x, y, width, height);
        }
        g.setFont(font);
        g.setColor(color);
        if (style == 3) {
            for (int i = 0; i < lines.length; i++) {
                drawLine(g, lines[i], lines[i].length(), x, y + height - offset + i * lineHeight);
            }
        } else {
            int perPage = pageLines();
            int first = offset / lineHeight;
            int length = pageLength();
            cursor = Math.min(cursor + REVEAL_STEP, length - 1);
            int top = y + margin + ((height - 2 * margin - perPage * lineHeight) >> 1);
            int shown = cursor + 1;
            for (int i = first; i < lines.length && i < first + perPage && shown > 0; i++) {
                drawLine(g, lines[i], shown, x, top + (i - first) * lineHeight);
                shown -= lines[i].length();
            }
            for (int i = 0; i < keys.length; i++) {
                if (GameData.isKeyPressed(keys[i])) {
                    if (cursor < length - 1) {
                        cursor = length - 1;
                    } else if (offset < maxOffset) {
                        offset += perPage * lineHeight;
                        cursor = -1;
                    } else {
                        finished = true;
                    }
                    break;
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Draws the box placed inside the rectangle (x, y, w, h) by align (HCENTER, VCENTER bits).
    public void paint(Graphics g, int x, int y, int w, int h, int align) {
        if ((align & Graphics.HCENTER) != 0) {
            x += (w - width) >> 1;
        }
        if ((align & Graphics.VCENTER) != 0) {
            y += (h - height) >> 1;
        }
        draw(g, x, y);
    }

    // Draws the first count characters of line; the position follows the whole line so that a
    // centred line does not move while it is revealed.
    private void drawLine(Graphics g, String line, int count, int x, int y) {
        int left = x + margin;
        if ((anchor & Graphics.HCENTER) != 0) {
            left += (width - 2 * margin - font.stringWidth(line)) >> 1;
        }
        g.drawString(count < line.length() ? line.substring(0, count) : line, left, y,
                Graphics.TOP | Graphics.LEFT);
    }

    private int pageLines() {
        return Math.max(1, (height - 2 * margin) / lineHeight);
    }

    // Number of characters on the current page.
    private int pageLength() {
        int first = offset / lineHeight;
        int length = 0;
        for (int i = first; i < lines.length && i < first + pageLines(); i++) {
            length += lines[i].length();
        }
        return length;
    }

    // Splits text at '\n' and then to lines no wider than maxWidth, at a space where a line has one.
    private String[] wrap(String text, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String rest = text.substring(start, end);
            do {
                int n = rest.length();
                while (n > 1 && font.substringWidth(rest, 0, n) > maxWidth) {
                    n--;
                }
                int next = n;
                if (n < rest.length()) {
                    int space = rest.lastIndexOf(' ', n);
                    if (space > 0) {
                        n = space;
                        next = space + 1;
                    }
                }
                out.addElement(rest.substring(0, n));
                rest = rest.substring(next);
            } while (rest.length() > 0);
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
