import javax.microedition.lcdui.Graphics;

/**
 * The world of one stage: the tile map with its collision bits, the actor layers, the actor
 * templates and the spawn rows. It moves actors against the tiles, the closed gates and the
 * moving platforms, answers tile and box probes, hands out the spawn rows near the view and draws
 * the map and the actors through the camera.
 *
 * Data: the text pack /stages.pak. Entries 0 to 10 are the stages, entry 11 the templates.
 * A stage entry is "columns rows", then one line of characters per tile row ('.' empty,
 * '#' solid, '=' platform that holds only from above, '^' hurts), then one spawn row per line:
 * "type tileX tileY dir param". A template line is "type layer depth velX velY range height :
 * five boxes of kind x y width height : the frame count of each animation".
 * Lines starting with '#' (in the templates) and empty lines are skipped.
 */
public class Level {

    /** Tile bits: 1 solid, 2 platform that holds only an actor coming from above, 4 hurts. */
    private static final int SOLID = 1;
    private static final int PLATFORM = 2;
    private static final int HURT = 4;

    /** Entry of the templates in /stages.pak, after the eleven stages. */
    private static final int TEMPLATES = 11;

    /**
     * The ten layers: 0 gates, hazards and platforms; 2 items and events; 3 the player; 4 the
     * player's orb; 5 enemies; 6 enemy shots; 8 afterimages; 9 effects. Each array is exactly as
     * long as its actor count.
     */
    public Actor[][] actors = new Actor[10][0];

    /** One template per actor type, null for the types never used. Copied to make actors. */
    public Actor[] templates;

    public int tileWidth = 16;
    public int tileHeight = 16;

    /** Map size in pixels. */
    public int mapWidth;
    public int mapHeight;

    /** The camera of the current stage, made by createCamera. */
    public Camera view;

    /** tiles[row][column] holds the tile bits. */
    private byte[][] tiles;

    /** The spawn rows of the stage, and the window that spawnsAt uses, in tiles. */
    private short[][] spawns;
    private int windowWidth;
    private int windowHeight;

    public Level() {
        String[] lines = ArrayUtil.split(ArrayUtil.readPak("/stages.pak", TEMPLATES), '\n');
        templates = new Actor[34];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            int a = lines[i].indexOf(':');
            int b = lines[i].indexOf(':', a + 1);
            int[] head = numbers(lines[i].substring(0, a));
            int[] boxes = numbers(lines[i].substring(a + 1, b));
            int[] counts = numbers(lines[i].substring(b + 1));

            // One frame record serves every frame of the type: duration 1, no image, and the
            // five boxes as drawn facing right.
            short[] record = new short[Actor.FRAME_SIZE];
            record[0] = 1;
            record[1] = -1;
            for (int k = 0; k < 25; k++) {
                record[4 + k] = (short) boxes[k];
            }
            short[][][] animations = new short[counts.length][][];
            for (int n = 0; n < counts.length; n++) {
                animations[n] = new short[counts[n]][];
                for (int f = 0; f < counts[n]; f++) {
                    animations[n][f] = record;
                }
            }

            Actor t = new Actor();
            t.type = head[0];
            t.layer = head[1];
            t.depth = head[2];
            t.velX = head[3];
            t.velY = head[4];
            t.range = head[5];
            t.height = head[6];
            t.animations = animations;
            t.setAnimation(0, 0);
            templates[t.type] = t;
        }
    }

    /**
     * Loads the stage's map and returns its spawn rows {type, tileX, tileY, dir, param}. Every
     * layer is emptied first. The callers always pass first 0 and last 100, which take every row.
     */
    public short[][] loadSpawns(int stage, int first, int last) {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor[0];
        }
        String[] lines = ArrayUtil.split(ArrayUtil.readPak("/stages.pak", stage), '\n');
        int[] size = numbers(lines[0]);
        tiles = new byte[size[1]][size[0]];
        for (int r = 0; r < size[1]; r++) {
            for (int c = 0; c < size[0]; c++) {
                switch (lines[1 + r].charAt(c)) {
                    case '#':
                        tiles[r][c] = SOLID;
                        break;
                    case '=':
                        tiles[r][c] = PLATFORM;
                        break;
                    case '^':
                        tiles[r][c] = HURT;
                        break;
                }
            }
        }
        mapWidth = size[0] * tileWidth;
        mapHeight = size[1] * tileHeight;

        short[][] rows = new short[lines.length][];
        int count = 0;
        for (int i = 1 + size[1]; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }
            int[] v = numbers(lines[i]);
            rows[count++] = new short[] {(short) v[0], (short) v[1], (short) v[2], (short) v[3], (short) v[4]};
        }
        spawns = new short[count][];
        System.arraycopy(rows, 0, spawns, 0, count);
        return spawns;
    }

    /** Keeps the spawn rows and the window size (in tiles) that spawnsAt uses. */
    public void initPool(short[][] rows, int width, int height) {
        spawns = rows;
        windowWidth = width;
        windowHeight = height;
    }

    /** The spawn rows at most halfWidth columns and halfHeight rows from the tile (x, y). */
    public short[][] spawnsInView(int x, int y, int halfWidth, int halfHeight) {
        int count = 0;
        for (int i = 0; i < spawns.length; i++) {
            if (Math.abs(spawns[i][1] - x) <= halfWidth && Math.abs(spawns[i][2] - y) <= halfHeight) {
                count++;
            }
        }
        short[][] rows = new short[count][];
        count = 0;
        for (int i = 0; i < spawns.length; i++) {
            if (Math.abs(spawns[i][1] - x) <= halfWidth && Math.abs(spawns[i][2] - y) <= halfHeight) {
                rows[count++] = spawns[i];
            }
        }
        return rows;
    }

    /** The spawn rows inside the initPool window centred on the tile (x, y). */
    public short[][] spawnsAt(int x, int y) {
        return spawnsInView(x, y, windowWidth >> 1, windowHeight >> 1);
    }

    /** A camera that knows the map size; it is also kept as view. */
    public Camera createCamera() {
        view = new Camera(mapWidth, mapHeight);
        return view;
    }

    /** Appends the actor to the layer. */
    public void addActor(int layer, Actor actor) {
        actors[layer] = Actor.resize(actors[layer], actors[layer].length, 1);
        actors[layer][actors[layer].length - 1] = actor;
    }

    /** Removes the actor from the layer; nothing happens when it is not there. */
    public void removeActor(int layer, Actor actor) {
        for (int i = actors[layer].length - 1; i >= 0; i--) {
            if (actors[layer][i] == actor) {
                removeActorAt(layer, i);
                return;
            }
        }
    }

    /** Removes entry index of the layer; the later entries move down by one. */
    public void removeActorAt(int layer, int index) {
        actors[layer] = Actor.resize(actors[layer], index, -1);
    }

    /** Moves the actor by its velocity against the tiles; see the five-argument form. */
    public int moveActor(Actor actor, Object unused, boolean flying) {
        return moveActor(actor, unused, flying, false, false);
    }

    /** Moves the actor by its velocity against the tiles; keepX keeps velX after a wall hit. */
    public int moveActor(Actor actor, Object unused, boolean flying, boolean keepX) {
        return moveActor(actor, unused, flying, keepX, false);
    }

    /**
     * Moves the actor by velX, velY (pixels << 8) against the tiles, with its box 0, first
     * across and then up or down. Returns the hit bits: 1 landed, 2 wall on the left, 4 wall on
     * the right, 64 ceiling. The blocked part of the velocity becomes 0 unless keepX / keepY.
     * A flying actor passes through platforms. The second argument is null at every call.
     */
    public int moveActor(Actor actor, Object unused, boolean flying, boolean keepX, boolean keepY) {
        int hit = moveActorBy(actor, unused, flying, actor.velX, actor.velY);
        if (!keepX && (hit & 6) != 0) {
            actor.velX = 0;
        }
        if (!keepY && (hit & 65) != 0) {
            actor.velY = 0;
        }
        return hit;
    }

    /**
     * Moves the actor by dx, dy (pixels << 8) against the tiles and returns the hit bits as
     * moveActor does. The velocity is left alone.
     */
    public int moveActorBy(Actor actor, Object unused, boolean flying, int dx, int dy) {
        int bx = actor.sprite.boxX(0);
        int by = actor.sprite.boxY(0);
        int bw = actor.sprite.boxWidth(0);
        int bh = actor.sprite.boxHeight(0);
        int fx = actor.fixedX + dx;
        int fy = actor.fixedY + dy;
        int hit = 0;
        if (bw > 0 && bh > 0) {
            fy = actor.fixedY;
            // Across: only the columns the box enters are tested.
            int top = (fy >> 8) + by;
            int row0 = row(top);
            int row1 = row(top + bh - 1);
            if (dx > 0) {
                int right = (actor.fixedX >> 8) + bx + bw;
                int last = column((fx >> 8) + bx + bw - 1);
                for (int c = column(right - 1) + 1; c <= last; c++) {
                    if (any(c, c, row0, row1, SOLID)) {
                        fx = c * tileWidth - bx - bw << 8;
                        hit |= 4;
                        break;
                    }
                }
            } else if (dx < 0) {
                int left = (actor.fixedX >> 8) + bx;
                int last = column((fx >> 8) + bx);
                for (int c = column(left) - 1; c >= last; c--) {
                    if (any(c, c, row0, row1, SOLID)) {
                        fx = (c + 1) * tileWidth - bx << 8;
                        hit |= 2;
                        break;
                    }
                }
            }
            // A closed gate (type 20 in state 0) is a wall with its box 4, narrower than the box 0
            // it tests the player with, so the player still touches it.
            for (int i = 0; i < actors[0].length; i++) {
                Actor g = actors[0][i];
                int gx = g.x + g.sprite.boxX(4);
                int gy = g.y + g.sprite.boxY(4);
                if (g.type == 20 && g.state == 0 && top < gy + g.sprite.boxHeight(4) && gy < top + bh) {
                    if (dx > 0 && (actor.fixedX >> 8) + bx + bw <= gx && (fx >> 8) + bx + bw > gx) {
                        fx = gx - bx - bw << 8;
                        hit |= 4;
                    } else if (dx < 0 && (actor.fixedX >> 8) + bx >= gx + g.sprite.boxWidth(4)
                            && (fx >> 8) + bx < gx + g.sprite.boxWidth(4)) {
                        fx = gx + g.sprite.boxWidth(4) - bx << 8;
                        hit |= 2;
                    }
                }
            }
            // Up or down, at the new column range: only the rows the box enters are tested.
            fy = actor.fixedY + dy;
            int left = (fx >> 8) + bx;
            int col0 = column(left);
            int col1 = column(left + bw - 1);
            if (dy > 0) {
                int bottom = (actor.fixedY >> 8) + by + bh;
                int last = row((fy >> 8) + by + bh - 1);
                for (int r = row(bottom - 1) + 1; r <= last; r++) {
                    if (any(col0, col1, r, r, flying ? SOLID : SOLID | PLATFORM)) {
                        fy = r * tileHeight - by - bh << 8;
                        hit |= 1;
                        break;
                    }
                }
                // The top of box 0 of a moving platform (type 22) holds as a '=' tile does.
                for (int i = 0; i < actors[0].length && !flying; i++) {
                    Actor p = actors[0][i];
                    int px = p.x + p.sprite.boxX(0);
                    int py = p.y + p.sprite.boxY(0);
                    if (p.type == 22 && bottom <= py && (fy >> 8) + by + bh > py
                            && left < px + p.sprite.boxWidth(0) && px < left + bw) {
                        fy = py - by - bh << 8;
                        hit |= 1;
                    }
                }
            } else if (dy < 0) {
                int top2 = (actor.fixedY >> 8) + by;
                int last = row((fy >> 8) + by);
                for (int r = row(top2) - 1; r >= last; r--) {
                    if (any(col0, col1, r, r, SOLID)) {
                        fy = (r + 1) * tileHeight - by << 8;
                        hit |= 64;
                        break;
                    }
                }
            }
        }
        actor.setPosition(fx, fy);
        return hit;
    }

    /** True when box `box` of the actor overlaps a tile with one of the bits of mask. */
    public boolean checkTile(Actor actor, int box, int mask, boolean unused) {
        int w = actor.sprite.boxWidth(box);
        int h = actor.sprite.boxHeight(box);
        if (w <= 0 || h <= 0) {
            return false;
        }
        int left = actor.x + actor.sprite.boxX(box);
        int top = actor.y + actor.sprite.boxY(box);
        return any(column(left), column(left + w - 1), row(top), row(top + h - 1), mask);
    }

    /**
     * The indices, ascending, of the other actors in list whose box boxB overlaps box boxA of
     * actor (an actor never touches itself, so a thrown enemy hits the others in its layer).
     */
    public byte[] findContacts(Actor actor, int boxA, Actor[] list, int boxB, boolean unused, boolean unused2) {
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != actor && Actor.overlaps(actor, boxA, list[i], boxB, false)) {
                count++;
            }
        }
        byte[] found = new byte[count];
        count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != actor && Actor.overlaps(actor, boxA, list[i], boxB, false)) {
                found[count++] = (byte) i;
            }
        }
        return found;
    }

    /** True when box boxB of some actor in list overlaps box boxA of actor. */
    public boolean touchesAny(Actor actor, int boxA, Actor[] list, int boxB, boolean unused) {
        for (int i = list.length - 1; i >= 0; i--) {
            if (Actor.overlaps(actor, boxA, list[i], boxB, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the tiles as plain rectangles by kind, then the visible actors, lower depth first and
     * in layer order within one depth, through the view. Empty tiles are not drawn. Leaves the
     * clip on the view.
     */
    public void draw(Graphics g) {
        int ox = view.x - view.worldX;
        int oy = view.y - view.worldY;
        g.setClip(view.x, view.y, view.width, view.height);
        int col1 = Math.min(column(view.worldX + view.width - 1), mapWidth / tileWidth - 1);
        int row1 = Math.min(row(view.worldY + view.height - 1), mapHeight / tileHeight - 1);
        for (int r = Math.max(row(view.worldY), 0); r <= row1; r++) {
            for (int c = Math.max(column(view.worldX), 0); c <= col1; c++) {
                switch (tiles[r][c]) {
                    case SOLID:
                        g.setColor(0x707070);
                        break;
                    case PLATFORM:
                        g.setColor(0xA07840);
                        break;
                    case HURT:
                        g.setColor(0xC02020);
                        break;
                    default:
                        continue;
                }
                g.fillRect(c * tileWidth + ox, r * tileHeight + oy, tileWidth, tileHeight);
            }
        }

        int low = 0;
        int high = 0;
        for (int i = 0; i < actors.length; i++) {
            for (int n = 0; n < actors[i].length; n++) {
                low = Math.min(low, actors[i][n].depth);
                high = Math.max(high, actors[i][n].depth);
            }
        }
        for (int d = low; d <= high; d++) {
            for (int i = 0; i < actors.length; i++) {
                for (int n = 0; n < actors[i].length; n++) {
                    if (actors[i][n].depth == d) {
                        actors[i][n].draw(g, ox, oy);
                    }
                }
            }
        }
    }

    /** Lets go of the stage: the actors, the map, the spawn rows and the camera. */
    public void release() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor[0];
        }
        tiles = null;
        spawns = null;
        view = null;
    }

    /** Tile bits of any cell in the column and row ranges; cells off the map are empty. */
    private boolean any(int col0, int col1, int row0, int row1, int mask) {
        for (int r = Math.max(row0, 0); r <= row1 && r < tiles.length; r++) {
            for (int c = Math.max(col0, 0); c <= col1 && c < tiles[r].length; c++) {
                if ((tiles[r][c] & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The column of pixel x, rounding down also left of the map. */
    private int column(int x) {
        return x >= 0 ? x / tileWidth : (x + 1) / tileWidth - 1;
    }

    /** The row of pixel y, rounding down also above the map. */
    private int row(int y) {
        return y >= 0 ? y / tileHeight : (y + 1) / tileHeight - 1;
    }

    /** The whole numbers in the text, separated by spaces. */
    private static int[] numbers(String text) {
        int[] found = new int[text.length()];
        int count = 0;
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean digit = i < text.length() && text.charAt(i) > ' ';
            if (digit && start < 0) {
                start = i;
            } else if (!digit && start >= 0) {
                found[count++] = Integer.parseInt(text.substring(start, i));
                start = -1;
            }
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }
}
