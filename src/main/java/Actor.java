import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Actor: one game object (player, helper, enemy, shot, item, door, platform, effect).
 * Holds the position, velocity, AI state slots and the animation with its per-frame boxes.
 * The behaviour lives in AiController; this class only keeps the data and steps the animation.
 *
 * Template data (filled by the Level loader for world.templates[type]; live actors are copy()s):
 *   Actor t = new Actor();   // vars = new int[26], facing 2, visible true, children null
 *   t.type       int    template index (0 = player)
 *   t.layer      int    home layer the copies are added to
 *   t.depth      int    draw order (lower = behind)
 *   t.velX/velY  int    default velocity, pixels << 8 per tick (0 if none)
 *   t.range      int    patrol range in tiles (patrolling types)
 *   t.height     int    pixel height (fall-out test y + height > world.bottom)
 *   t.images     Image[] shared images, frames refer to them by index (null entries allowed)
 *   t.animations short[][][]: animations[a][f] = frame record of FRAME_SIZE (29) shorts:
 *       [0] duration in ticks (>= 1)     [1] image index (-1 = none)
 *       [2],[3] image top-left dx, dy from the origin
 *       [4 + 5*i] kind of box i (i = 0..4), then [5 + 5*i] left, [6 + 5*i] top,
 *       [7 + 5*i] width, [8 + 5*i] height
 *   All offsets are pixels relative to the origin (x, y) as drawn facing right; y grows down.
 *   Facing 5, 6 or 7 (left side of the 8-way compass) mirrors the boxes and the image.
 *
 * Drawing (called by Level.draw): draw(g, offsetX, offsetY) draws the current frame with the
 * origin at screen (x + offsetX, y + offsetY), offsetX = camera.x - camera.worldX.
 * Positions must be changed through setPosition so that x/y and fixedX/fixedY agree.
 */
public class Actor {
    public static final int FRAME_SIZE = 29;
    private static final short[] NO_FRAME = new short[FRAME_SIZE];

    public int type;
    public int layer;
    public byte state;
    public short timer;
    public int actionTime;
    public int x;
    public int y;
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    public int facing = 2;
    public int tileX;
    public int tileY;
    public byte eventId;
    public int range;
    public Actor[] children;
    public Actor owner;
    public int[] vars = new int[26];
    public boolean visible = true;
    public boolean blinking;
    public byte flags;
    public int depth;
    public int height;
    public boolean floating;
    public int lane;
    public boolean initialized;

    public Image[] images;
    public short[][][] animations = new short[0][][];
    public int animation;
    public int frame;
    private int frameTime;
    public final Boxes sprite = new Boxes();

    /** The boxes 0-4 of the current frame, mirrored with the facing. */
    public final class Boxes {
        public int[] kinds = new int[5];

        public int boxX(int i) {
            short[] r = record();
            int left = r[5 + 5 * i];
            return facing > 4 ? -(left + r[7 + 5 * i]) : left;
        }

        public int boxY(int i) {
            return record()[6 + 5 * i];
        }

        public int boxWidth(int i) {
            return record()[7 + 5 * i];
        }

        public int boxHeight(int i) {
            return record()[8 + 5 * i];
        }
    }

    public Actor() {
    }

    private short[] record() {
        if (animation < 0 || animation >= animations.length || frame < 0
                || frame >= animations[animation].length) {
            return NO_FRAME;
        }
        return animations[animation][frame];
    }

    private void sync() {
        short[] r = record();
        for (int i = 0; i < 5; i++) {
            sprite.kinds[i] = r[4 + 5 * i];
        }
    }

    private int lastFrame() {
        return animation < animations.length ? animations[animation].length - 1 : 0;
    }

    /** A new actor with the same data; the arrays it changes (vars, children) are its own. */
    public Actor copy() {
        Actor a = new Actor();
        a.type = type;
        a.layer = layer;
        a.state = state;
        a.timer = timer;
        a.actionTime = actionTime;
        a.x = x;
        a.y = y;
        a.fixedX = fixedX;
        a.fixedY = fixedY;
        a.velX = velX;
        a.velY = velY;
        a.facing = facing;
        a.tileX = tileX;
        a.tileY = tileY;
        a.eventId = eventId;
        a.range = range;
        if (children != null) {
            a.children = new Actor[children.length];
            System.arraycopy(children, 0, a.children, 0, children.length);
        }
        a.owner = owner;
        a.vars = new int[vars.length];
        System.arraycopy(vars, 0, a.vars, 0, vars.length);
        a.visible = visible;
        a.blinking = blinking;
        a.flags = flags;
        a.depth = depth;
        a.height = height;
        a.floating = floating;
        a.lane = lane;
        a.initialized = initialized;
        a.images = images;
        a.animations = animations;
        a.animation = animation;
        a.frame = frame;
        a.frameTime = frameTime;
        a.sync();
        return a;
    }

    /** Sets the position in fixed point (pixels << 8). */
    public void setPosition(int fx, int fy) {
        fixedX = fx;
        fixedY = fy;
        x = fx >> 8;
        y = fy >> 8;
    }

    /** Moves by fixed-point deltas, without collisions. */
    public void moveBy(int dfx, int dfy) {
        setPosition(fixedX + dfx, fixedY + dfy);
    }

    /** Moves by the velocity, without collisions. */
    public void applyVelocity() {
        setPosition(fixedX + velX, fixedY + velY);
    }

    /** Turns by n quarter turns on the 8-way compass; 2 turns around (facing 2 <-> 6). */
    public void turn(int n) {
        facing = facing + (n << 1) & 7;
    }

    /** Selects animation anim at frame frame. */
    public void setAnimation(int anim, int frame) {
        animation = anim;
        this.frame = frame;
        frameTime = 0;
        sync();
    }

    /** Sets the state to action and starts animation action at frame frame. */
    public void startAction(int action, int frame) {
        state = (byte) action;
        actionTime = 0;
        setAnimation(action, frame);
    }

    private void step(int first, int last, boolean loop) {
        actionTime++;
        if (frame < first || frame > last) {
            frame = first;
            frameTime = 0;
        } else if (++frameTime >= record()[0]) {
            frameTime = 0;
            if (frame < last) {
                frame++;
            } else if (loop) {
                frame = first;
            }
        }
        sync();
    }

    /** Advances the animation one tick; after the last frame it starts again. */
    public void animate() {
        step(0, lastFrame(), true);
    }

    /** Advances the animation one tick and holds the last frame. */
    public void playAnimation() {
        step(0, lastFrame(), false);
    }

    /** Advances one tick inside frames first..last (both are clamped to the animation). */
    public void animate(int first, int last) {
        int end = lastFrame();
        step(first < end ? first : end, last < end ? last : end, true);
    }

    /** Goes back one frame. */
    public void stepFrameBack() {
        frame--;
        frameTime = 0;
        sync();
    }

    /** True when the current frame is the last frame of the animation. */
    public boolean isAnimationFinished() {
        return frame >= lastFrame();
    }

    /** Draws the current frame with the origin at (x + offsetX, y + offsetY). */
    public void draw(Graphics g, int offsetX, int offsetY) {
        if (!visible || blinking) {
            return;
        }
        short[] r = record();
        int sx = x + offsetX;
        int sy = y + offsetY;
        Image img = r[1] >= 0 && images != null && r[1] < images.length ? images[r[1]] : null;
        if (img == null) {
            g.setColor(0xFFFFFF);
            g.drawRect(sx + sprite.boxX(0), sy + sprite.boxY(0), sprite.boxWidth(0) - 1,
                    sprite.boxHeight(0) - 1);
        } else if (facing > 4) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    sx - r[2] - img.getWidth(), sy + r[3], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(img, sx + r[2], sy + r[3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** True when box boxA of a and box boxB of b intersect (world pixels). */
    public static boolean overlaps(Actor a, int boxA, Actor b, int boxB, boolean flag) {
        int ax = a.x + a.sprite.boxX(boxA);
        int ay = a.y + a.sprite.boxY(boxA);
        int bx = b.x + b.sprite.boxX(boxB);
        int by = b.y + b.sprite.boxY(boxB);
        return ax < bx + b.sprite.boxWidth(boxB) && bx < ax + a.sprite.boxWidth(boxA)
                && ay < by + b.sprite.boxHeight(boxB) && by < ay + a.sprite.boxHeight(boxA);
    }

    /** A new array: count > 0 inserts count nulls at index, count < 0 removes -count entries there. */
    public static Actor[] resize(Actor[] arr, int index, int count) {
        Actor[] out = new Actor[arr.length + count];
        System.arraycopy(arr, 0, out, 0, index);
        if (count > 0) {
            System.arraycopy(arr, index, out, index + count, arr.length - index);
        } else {
            System.arraycopy(arr, index - count, out, index, arr.length - index + count);
        }
        return out;
    }
}
