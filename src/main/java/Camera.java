/**
 * Camera: the view of the map. It has a screen rectangle (x, y, width, height) and shows the
 * world from (worldX, worldY), kept inside the map (mapWidth x mapHeight pixels).
 * Created by Level.createCamera() as new Camera(mapWidth, mapHeight); world = screen - worldX + x.
 */
public class Camera {
    /** Screen top-left of the view. */
    public int x;
    public int y;
    public int width;
    public int height;
    /** World top-left of the view. */
    public int worldX;
    public int worldY;
    /** Map size in pixels, for clamping. */
    public int mapWidth;
    public int mapHeight;
    /** [0] vertical shake ticks, [1] horizontal shake ticks, [2], [3] extra x/y of the follow point. */
    public int[] shake = new int[4];
    public int[] bounds;
    /**
     * moveTo with speeds follows only while active and following. locked asks to take the
     * target again: the next follow call turns following back on (set when the player vanishes
     * at death, so the view follows the respawned player).
     */
    public boolean active = true;
    public boolean following = true;
    public boolean locked;
    public boolean hideBackground;

    public Camera(int mapWidth, int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    /** Sets the screen top-left of the view. */
    public void setPosition(int sx, int sy) {
        x = sx;
        y = sy;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Sets the world top-left, kept inside the map. */
    public void moveTo(int wx, int wy) {
        worldX = Math.max(0, Math.min(wx, mapWidth - width));
        worldY = Math.max(0, Math.min(wy, mapHeight - height));
    }

    /**
     * Moves the view centre toward the world point (cx, cy), covering sx / sy percent of the
     * distance in this call (99 is almost a snap).
     */
    public void moveTo(int cx, int cy, int sx, int sy) {
        if (locked) {
            following = true;
            locked = false;
        }
        if (!active || !following) {
            return;
        }
        int dx = cx - (width >> 1) - worldX;
        int dy = cy - (height >> 1) - worldY;
        moveTo(worldX + dx * sx / 100, worldY + dy * sy / 100);
    }

    /** World x of the view centre (pixels). */
    public int centerX() {
        return worldX + (width >> 1);
    }

    /** World y of the view centre (pixels). */
    public int centerY() {
        return worldY + (height >> 1);
    }

    public int toScreenX(int wx) {
        return wx - worldX + x;
    }

    public int toScreenY(int wy) {
        return wy - worldY + y;
    }

    /** True when box 0 of the actor lies wholly outside the view. */
    public boolean isOffScreen(Actor a) {
        int left = a.x + a.sprite.boxX(0);
        int top = a.y + a.sprite.boxY(0);
        return left + a.sprite.boxWidth(0) < worldX || left > worldX + width
                || top + a.sprite.boxHeight(0) < worldY || top > worldY + height;
    }
}
