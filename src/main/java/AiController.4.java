/**
 * Per-type behaviour for actors in world. setPosition takes fixed-point values (pixel << 8) while
 * x and y are pixels; direction (horizontal) and angle (vertical, positive downward) speeds use
 * the same fixed-point scale.
 */
public final class AiController implements Renderable {

    // ================= Player / world refs =================
    private Actor player;
    public Level world;

    // ================= Text / messages =================
    public String[] messages = new String[0];

    // ================= Simple runtime flags =================
    public byte direction2 = 1;
    public byte maxSpeed = 5;

    // ================= Spawn / event tables =================
    private byte[][][] spawnTable;
    /**
     * Ten queues, each starting empty.
     */
    public static int[][][] eventQueue = new int[10][0][2];
    public static int[][] mapData;

    // ================= View / HUD =================
    private int stage = 0;

    public GameFont font;

    public boolean paused = false;

    public Camera camera;

    // ================= Misc =================
    public boolean blinking = false;

    public boolean countdownActive = false;

    public boolean active = false;

    public boolean endingMode = false;

    public boolean blocked2 = false;

    public boolean alarmActive = false;

    public byte direction3;

    /**
     * Used by updateJump to slow horizontal speed on each floor hit.
     */
    private static final int fallSpeed = -RandomUtil.ratio(3, 600);

    public byte columnCount = 4;

    /**
     * Takes columnCount's initial value of 4. Later changes to columnCount do not carry over.
     */
    public byte mode = columnCount;

    public int centerX = 0;

    public int baseY = 0;

    public int listX = 0;

    public int bonus = 0;

    public int bitmask = 0;

    public boolean autoFire = false;

    public int blinkCounter = 0;

    public int lastTick = 0;

    public int bonus2 = 0;

    public int angle = 0;

    public int direction;

    private int animStep = 0;

    public static byte[] bytesCache;

    public static byte[][][] digitShapes;

// === functions ===
    private void updateState2(Actor actor) {
        // Tile-range patroller. States: 0 sets up, 1 waits for the player, 2 patrols, 3 and 4 are
        // short holds after a touch or a pass, and 5 waits until the player stops overlapping.
        switch (actor.state) {
            case 0: {
                // The shift binds after the subtractions, so the whole pixel offset becomes fixed
                // point. This centres frame box 0 on the tile by pulling back half a tile on each
                // axis.
                actor.setPosition(actor.x - actor.frame.boxX(0)
                        - (world.tileWidth >> 1) << 8,
                        actor.y - actor.frame.boxY(0)
                                - (world.tileHeight >> 1) << 8);
                // vars[2] and vars[3] hold the home tile column and row that the state 2 patrol
                // range is measured from.
                actor.vars[2] = actor.x / world.tileWidth;
                actor.vars[3] = actor.y / world.tileHeight;
                // Variants above 5 start by waiting for the player in state 1; the rest patrol at
                // once.
                actor.state = actor.variant > 5 ? (byte) 1 : (byte) 2;
                break;
            }
            case 1: {
                boolean touching = false;
                boolean passed = false;
                if (Actor.overlaps(actor, 3, player, 4, false)) {
                    touching = true;
                } else {
                    // "Passed" means the player lies beyond this actor in the direction it is set
                    // to travel: by bottom edge vertically, or by opposite edges horizontally.
                    if ((actor.angle > 0 && getBottom(actor, 0) < getBottom(player, 0)) || (actor.angle < 0 && getBottom(actor, 0) > getBottom(player, 0))) {
                        passed = true;
                    }
                    if ((actor.direction > 0 && getRight(actor, 0) < getLeft(player, 0)) || (actor.direction < 0 && getLeft(actor, 0) > getRight(player, 0))) {
                        passed = true;
                    }
                }
                if (touching) {
                    actor.state = 3;
                    actor.timer = 10;
                } else if (passed) {
                    actor.state = 4;
                    actor.timer = 10;
                }
                break;
            }
            case 2: {
                actor.vars[1] = actor.y;
                if (actor.direction != 0) {
                    int sign = actor.direction > 0 ? 1 : -1;
                    // Example: with tileWidth 16, vars[2] = 3, variant 2 and moving right, (x + 8)
                    // / 16 must reach 6, so it turns at x = 88.
                    int offset = sign * (world.tileWidth >> 1);
                    // turn around once the actor has left its patrol range (in tiles)
                    if (Math.abs((actor.x + offset) / world.tileWidth - actor.vars[2]) > actor.variant) {
                        actor.vars[2] = actor.x / world.tileWidth;
                        actor.direction = -actor.direction;
                        // Wide-range variants stop at each end and wait in state 5 until the
                        // player no longer overlaps them.
                        if (actor.variant > 5) {
                            actor.state = 5;
                        }
                    }
                }
                if (actor.angle != 0) {
                    int sign = actor.angle > 0 ? 1 : -1;
                    int offset = sign * (world.tileHeight >> 1);
                    if (Math.abs((actor.y + offset) / world.tileHeight - actor.vars[3]) > actor.variant) {
                        actor.vars[3] = actor.y / world.tileHeight;
                        actor.angle = -actor.angle;
                        if (actor.variant > 5) {
                            actor.state = 5;
                        }
                    }
                }
                moveAt(actor, null, false, actor.direction, actor.angle);
                break;
            }
            case 3: {
                // With the post-decrement, the check passes on the 12th call after timer is set to
                // 10. Values 10 down to 0 fail and -1 passes.
                if (actor.timer-- < 0) {
                    if (Actor.overlaps(actor, 3, player, 4, false)) {
                        actor.state = 2;
                        break;
                    }
                    actor.state = 1;
                    break;
                } else {
                    break;
                }
            }
            case 4: {
                if (actor.timer-- < 0) {
                    if (actor.angle != 0) {
                        if ((actor.angle > 0 && getBottom(actor, 0) < getBottom(player, 0)) || (actor.angle < 0 && getBottom(actor, 0) > getBottom(player, 0))) {
                            actor.state = 2;
                        } else {
                            actor.state = 1;
                        }
                    }
                    // The horizontal test runs after the vertical one and overrides its result
                    // whenever the actor has a horizontal speed.
                    if (actor.direction != 0) {
                        if ((actor.direction > 0 && getRight(actor, 0) < getLeft(player, 0)) || (actor.direction < 0 && getLeft(actor, 0) > getRight(player, 0))) {
                            actor.state = 2;
                            break;
                        }
                        actor.state = 1;
                    }
                }
                break;
            }
            case 5: {
                if (!Actor.overlaps(actor, 3, player, 4, false)) {
                    actor.state = 1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Rides every overlapping layer 0 actor except type 32, but only while the frame's flags[4] is
     * 1.
     */
    private void interactWithNeighbors(final Actor actor) {
        if (actor.frame.flags[4] != 1) {
            return;
        }
        final byte[] hits = world.findOverlapping(actor, 4, world.layers[0], 1, false, false);
        for (int i = hits.length - 1; i >= 0; --i) {
            if (world.layers[0][hits[i]].type != 32) {
                attachRider(actor, world.layers[0][hits[i]]);
            }
        }
    }

    // Adds the rider to the front of the carrier's rider list unless it is already there.
    private static void attachRider(final Actor rider, final Actor carrier) {
        for (int i = carrier.riders.length - 1; i >= 0; --i) {
            if (carrier.riders[i] == rider) {
                return;
            }
        }
        carrier.riders = Actor.resize(carrier.riders, 0, 1);
        carrier.riders[0] = rider;
    }

    private static void detachRider(final int index, final Actor carrier) {
        carrier.riders = Actor.resize(carrier.riders, index, -1);
    }

    private int moveWithFollowers(final Actor actor, final int[] collisions, final boolean option) {
        int result = 0;
        // (1 << type) & 0x400000 is non-zero only when the low five bits of type equal 22, since
        // Java masks int shift counts to five bits. Type 22 is also what collideWith treats as a
        // platform, and only such a carrier with a non-empty rider list moves riders.
        final boolean carriesRiders = (1 << actor.type & 0x400000) != 0x0 && actor.riders != null && actor.riders.length > 0;
        if (carriesRiders) {
            // Walks backward so that removing entry i only shifts entries already visited. A rider
            // is dropped once its flags[4] is no longer 1 or it stops touching the carrier.
            for (int i = actor.riders.length - 1; i >= 0; --i) {
                Actor rider;
                if ((rider = actor.riders[i]).frame.flags[4] != 1 || !Level.touching(rider, 4, actor, 0, false)) {
                    detachRider(i, actor);
                }
            }
        }
        int startX = actor.fixedX;
        int startY = actor.fixedY;
        // When the carrier moves up it has not moved yet when the riders move, so they get its
        // requested speed instead of its real displacement.
        int deltaX = actor.direction;
        int deltaY = actor.angle;
        // when moving down the carrier moves first, when moving up the riders do
        if (actor.angle >= 0) {
            result = this.world.moveActor(actor, collisions, option);
            // Riders follow the distance the carrier actually covered, so a carrier stopped by a
            // wall does not drag them further.
            deltaX = actor.fixedX - startX;
            deltaY = actor.fixedY - startY;
        }
        if (carriesRiders) {
            for (int j = actor.riders.length - 1; j >= 0; --j) {
                moveAt(actor.riders[j], collisions, option, deltaX, deltaY);
            }
        }
        if (actor.angle < 0) {
            result = this.world.moveActor(actor, collisions, option);
        }
        return result;
    }

    /**
     * Moves the actor at the given speed without changing its own speed: direction and angle are
     * swapped in for the call and restored after it. Riders it carries move along too.
     */
    private int moveAt(final Actor actor, final int[] collisions, final boolean option, final int speedX, final int speedY) {
        final int savedX = actor.direction;
        final int savedY = actor.angle;
        actor.direction = speedX;
        actor.angle = speedY;
        final int result = moveWithFollowers(actor, collisions, option);
        actor.direction = savedX;
        actor.angle = savedY;
        return result;
    }

    /**
     * Lands the actor on overlapping type 22 platforms and attaches it as their rider.
     */
    private void collideWith(final Actor actor, final int nextState) {
        final byte[] hits = this.world.findOverlapping(actor, 0, this.world.layers[0], 0, false, false);
        for (int i = hits.length - 1; i >= 0; --i) {
            Actor platform;
            if ((platform = this.world.layers[0][hits[i]]).type == 22) {
                // A shared bit in flags[0] snaps the actor's feet onto the platform top every
                // tick, unless the platform is moving down.
                final boolean sameLayer = (actor.frame.flags[0] & platform.frame.flags[0]) != 0x0;
                final int feet = actor.frame.boxY(0) + actor.frame.boxHeight(0);
                final int top = platform.frame.boxY(0);
                boolean onTop;
                if (sameLayer) {
                    onTop = true;
                    if (platform.angle <= 0) {
                        actor.setPosition(actor.fixedX, platform.fixedY + (top - feet << 8));
                    }
                } else if (actor.vars[21] + feet <= platform.vars[1] + top && actor.y + feet >= platform.y + top) {
                    onTop = true;
                    if ((actor.frame.flags[0] & platform.frame.flags[0]) == 0x0) {
                        this.world.moveActorBy(actor, null, false, 0, platform.y + top - (actor.y + feet) << 8);
                    }
                } else {
                    onTop = false;
                }
                // Only an exact rest on the top fires nextState and attaches the rider. A negative
                // nextState just attaches.
                if (onTop && actor.y + feet == platform.y + top) {
                    if (nextState >= 0) {
                        switch (actor.type) {
                            case 0: {
                                applyAction(actor, nextState, 0);
                                break;
                            }
                            case 17: {
                                actor.state = (byte) nextState;
                                break;
                            }
                        }
                    }
                    attachRider(actor, platform);
                }
            }
        }
    }

    private static void settleFrame(final Actor actor) {
        actor.updateAnimation();
    }

    private static void settleAnim(final Actor actor) {
        actor.updateAnimation();
    }

    private void updateBobbing(final Actor actor) {
        switch (actor.state) {
            case 0: {
                ++actor.timer;
                // vars[1] is replaced by the new y each tick, so the sine term is added to the
                // last position rather than to a fixed centre. vars[2] scales the phase and
                // vars[3] the amplitude.
                int newY = actor.vars[1] + RandomUtil.sin((actor.timer << 8) * actor.vars[2]) * actor.vars[3];
                actor.setPosition(actor.fixedX, newY);
                actor.vars[1] = newY;
                // Variants 9 and up with vars[6] == 0 blink on alternate frames from tick 50 and
                // are removed at tick 100.
                if (actor.variant >= 9 && actor.vars[6] == 0 && actor.timer >= 50) {
                    if (actor.timer >= 100) {
                        this.world.removeActor(2, actor);
                        break;
                    }
                    if (ArrayUtil.frameCounter % 2 == 0) {
                        actor.blinking = false;
                        break;
                    }
                    actor.blinking = true;
                    break;
                }
                break;
            }
            case 1: {
                updateJump(actor, false, false);
                if (actor.timer <= 0) {
                    // After the last bounce the bob starts 5 pixels above the landing point,
                    // written 5 << 8 in fixed point.
                    actor.vars[1] = actor.fixedY - (5 << 8);
                    actor.vars[2] = 50;
                    actor.vars[3] = 1;
                    actor.state = 0;
                    break;
                }
                break;
            }
            case 2: {
                --actor.timer;
                if (actor.timer > 0) {
                    // While timer stays positive the actor is held on the player's frame box 3.
                    actor.setPosition(this.player.x + this.player.frame.boxX(3) << 8, this.player.y + this.player.frame.boxY(3) << 8);
                    break;
                }
                if (actor.variant < 8) {
                    if (stage == 0 && actor.variant == 0) {
                        showMessage('5');
                    } else {
                        animStep = 0;
                        GameData.playSound(51);
                    }
                }
                this.world.removeActor(2, actor);
                break;
            }
        }
        settleFrame(actor);
    }

    private static boolean inRange(final int value, final int from, final int to) {
        return value >= from && value < to;
    }

    private void spawnProjectiles(final Actor actor) {
        // Row 0 of the table holds the spawn chance range {low, high} and the item count. The
        // upper bound is rewritten on every call from the player's vars[19].
        this.spawnTable[0][0][1] = this.player.vars[19] == 1 ? (byte) 80 : (byte) 40;
        if (!inRange(ArrayUtil.random(0, 100), this.spawnTable[0][0][0], this.spawnTable[0][0][1])) {
            return;
        }
        this.spawnTable[0][1][0] = (byte) (this.player.vars[19] == 1 ? 0 : 94);
        final byte count = this.spawnTable[0][0][2];
        if (count == 0) {
            return;
        }
        // A count of 1 divides by 1 instead of 0. Example: count 3 gives 69120 / 2 = 34560.
        final int spread = RandomUtil.divide(69120, (count == 1) ? 1 : (count - 1));
        for (int i = 0; i < count; ++i) {
            final int roll = ArrayUtil.random(0, 100);
            // Each item takes the first row whose [low, high) range holds its roll, and uses that
            // row's [2] as its variant.
            for (int j = 1; j < this.spawnTable[0].length; ++j) {
                if (inRange(roll, this.spawnTable[0][j][0], this.spawnTable[0][j][1])) {
                    final Actor item = this.world.pools[17].obtain();
                    item.variant = this.spawnTable[0][j][2];
                    item.state = 1;
                    item.setPosition(actor.fixedX, actor.fixedY - (10 << 8));
                    item.setAnimation(toDirectionIndex(item.variant), 0);
                    // The heading comes from the matched row j, not the item index i, so items
                    // from the same row share a direction apart from their random speeds.
                    final int heading = RandomUtil.multiply(spread, j);
                    item.direction = RandomUtil.multiply(RandomUtil.cos(heading), ArrayUtil.random(6 << 8, 10 << 8));
                    item.angle = -RandomUtil.multiply(RandomUtil.sin(heading), ArrayUtil.random(6 << 8, 10 << 8));
                    item.vars[4] = item.direction;
                    item.vars[5] = item.angle;
                    // timer counts the floor bounces left in updateJump.
                    item.timer = 2;
                    // An item whose start spot is blocked is not added, so fewer than count items
                    // can appear.
                    if (!this.world.isBlocked(item, 0, 1, false)) {
                        this.world.addActor(2, item);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Variants 0 to 7 share index 0, 8 to 15 map to 1 to 8, and any other variant maps to 9.
     */
    private static byte toDirectionIndex(final int variant) {
        byte index = 0;
        switch (variant) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                index = 0;
                break;
            }
            case 8: {
                index = 1;
                break;
            }
            case 9: {
                index = 2;
                break;
            }
            case 10: {
                index = 3;
                break;
            }
            case 11: {
                index = 4;
                break;
            }
            case 12: {
                index = 5;
                break;
            }
            case 13: {
                index = 6;
                break;
            }
            case 14: {
                index = 7;
                break;
            }
            case 15: {
                index = 8;
                break;
            }
            case 25: {
                index = 9;
                break;
            }
            default: {
                index = 9;
                break;
            }
        }
        return index;
    }

    private void fadeOut(final Actor actor) {
        --actor.timer;
        actor.blinking = true;
        // The actor is removed once timer reaches 0, and settleAnim still runs on that tick.
        if (actor.timer <= 0) {
            this.world.removeActor(9, actor);
        }
        settleAnim(actor);
    }

    private void checkBlocked(final Actor actor) {
        // Mask 0x10300000 has bits 20, 21 and 28 set. While the player's animation is one of
        // those, this actor's animation is frozen. A long shift uses only the low six bits of
        // animation.
        if (((1L << this.player.animation) & 0x10300000L) != 0x0L) {
            return;
        }
        settleAnim(actor);
    }

    private void updateJump(final Actor actor, final boolean keepMoving, final boolean animate) {
        int hit;
        // Gravity adds 448 to the vertical speed every tick, 1.75 pixels in fixed point.
        actor.angle += 448;
        if (actor.timer > 0) {
            if (((hit = this.world.moveActor(actor, null, false)) & 0x1) != 0x0) {
                --actor.timer;
                // Each floor hit also slows the horizontal speed by fallSpeed.
                actor.direction = decelerate(actor.direction, fallSpeed);
                // The bounce is three quarters of the previous bounce stored in vars[1], not of
                // the impact speed. Example: vars[1] = -2048 gives -1536, then -1152.
                actor.angle = -Math.abs(actor.vars[1] * 3 >> 2);
                actor.vars[1] = actor.angle;
            }
        } else if (keepMoving) {
            actor.move();
        }
        if (animate) {
            // Cycles four frames from vars[2], forward while moving right or standing and backward
            // while moving left.
            final int firstFrame = actor.vars[2];
            if (actor.direction >= 0) {
                actor.stepFrameForward(firstFrame, firstFrame + 3);
            } else {
                moveDownTo(actor, firstFrame, firstFrame + 3);
            }
        }
        // Removed as soon as it leaves the camera view.
        if (this.camera.isOutside(actor)) {
            this.world.removeActor(9, actor);
        }
    }

    /**
     * Steps the frame back until it reaches first, then wraps to last. Does nothing when first is
     * not below last.
     */
    private static void moveDownTo(final Actor actor, final int first, final int last) {
        if (first >= last) {
            return;
        }
        if (actor.frame >= 0 && actor.frame > first) {
            actor.stepFrameBack();
            return;
        }
        actor.setAnimation(actor.animation, last);
    }

    private void checkHits(final Actor actor, final boolean checkWalls) {
        boolean hit = false;
        // 71 is 0x1 | 0x6 | 0x40, the same floor, side and 0x40 hit bits that updateDrop tests one
        // by one.
        if (checkWalls && ArrayUtil.hasAny(this.world.moveActor(actor, null, false), 71)) {
            hit = true;
            // The effect sits on the right edge of box 0 when facing is 2, otherwise on the left
            // edge.
            spawnEffect(actor.x + actor.frame.boxX(0) + ((actor.facing == 2) ? (actor.frame.boxWidth(0) - 1) : 0), actor.y, actor.facing, 5, 2);
        }
        if (-1 != attackTarget(actor, 3, 5, 0, 5, 2)) {
            hit = true;
        }
        if (this.world.touchesAny(actor, 0, this.world.layers[4], 0, false)) {
            spawnEffect(actor.x, actor.y, actor.facing, 5, 2);
            hit = true;
        }
        if (hit) {
            this.world.removeActor(6, actor);
        }
    }

    private void updateDrop(final Actor actor) {
        switch (actor.state) {
            case 0: {
                actor.state = 1;
                // Five bounces are allowed; the sixth drives timer negative and the drop explodes.
                actor.timer = 5;
                break;
            }
            case 1: {
                actor.angle += 448;
                final int hit = this.world.moveActorChecked(actor, null, false, true, true);
                // Only one bounce is handled per tick, in the order floor, sides, 0x40.
                if ((hit & 0x1) != 0x0) {
                    // Shifting by 0 leaves the value unchanged; only the sign flips.
                    actor.angle = -actor.angle << 0;
                    actor.setAnimation(0, 1);
                    --actor.timer;
                    break;
                }
                if ((hit & 0x6) != 0x0) {
                    // A side hit reverses the horizontal speed and halves it.
                    actor.direction = -actor.direction >> 1;
                    actor.setAnimation(0, 2);
                    --actor.timer;
                    break;
                }
                if ((hit & 0x40) != 0x0) {
                    actor.setAnimation(0, 1);
                    actor.angle = -actor.angle << 0;
                    --actor.timer;
                    break;
                }
                actor.setAnimation(0, 0);
                break;
            }
        }
        boolean explode = false;
        if (actor.timer < 0) {
            spawnEffect(actor.x, actor.y, actor.facing, 13, 5);
            explode = true;
        }
        if (-1 != attackTarget(actor, 3, 5, 4, 13, 5)) {
            explode = true;
        }
        if (this.world.touchesAny(actor, 0, this.world.layers[4], 0, false)) {
            spawnEffect(actor.x, actor.y, actor.facing, 13, 5);
            explode = true;
        }
        if (explode) {
            this.world.removeActor(6, actor);
        }
    }

    private void updateShake(final Actor actor) {
        switch (actor.state) {
            case 0: {
                actor.state = 1;
                break;
            }
            case 1: {
                if (ArrayUtil.frameCounter % 4 == 0) {
                    spawnEffect(actor.x + actor.frame.boxX(3), actor.y, actor.facing, 29, 7);
                    break;
                }
                break;
            }
            case 2: {
                if (actor.timer-- < 0) {
                    for (int i = 0; i < 4; ++i) {
                        spawnEffect(actor.x + ArrayUtil.random(-30, 30), actor.y + ArrayUtil.random(-30, 30), actor.facing, 13, 5);
                    }
                    this.world.removeActor(6, actor);
                    break;
                }
                actor.move();
                break;
            }
        }
        // Hit checks are skipped during the final countdown in state 2.
        if (actor.state != 2) {
            boolean hit = false;
            if (-1 != attackTarget(actor, 3, 5, 1, 13, 5)) {
                hit = true;
            }
            if (ArrayUtil.hasAny(this.world.moveActor(actor, null, false), 71)) {
                hit = true;
                spawnEffect(actor.x + actor.frame.boxX(0) + ((actor.facing == 2) ? (actor.frame.boxWidth(0) - 1) : 0), actor.y, actor.facing, 13, 5);
            }
            if (this.world.touchesAny(actor, 0, this.world.layers[4], 0, false)) {
                spawnEffect(actor.x, actor.y, actor.facing, 13, 5);
                hit = true;
            }
            if (hit) {
                this.world.removeActor(6, actor);
            }
        }
    }

    private void updateIdle(final Actor actor) {
        switch (actor.state) {
            case 0: {
                actor.state = 1;
                break;
            }
        }
        boolean hit = false;
        if (ArrayUtil.hasAny(this.world.moveActor(actor, null, false), 71)) {
            hit = true;
            spawnEffect(actor.x + actor.frame.boxX(0) + ((actor.facing == 2) ? (actor.frame.boxWidth(0) - 1) : 0), actor.y, actor.facing, 5, 2);
        }
        if (-1 != attackTarget(actor, 3, 5, 2, 5, 2)) {
            hit = true;
        }
        if (this.world.touchesAny(actor, 0, this.world.layers[4], 0, false)) {
            spawnEffect(actor.x, actor.y, actor.facing, 5, 2);
            hit = true;
        }
        if (hit) {
            this.world.removeActor(6, actor);
        }
    }

    private void updateBounce(final Actor actor) {
        // vars[2] is a start delay. Nothing runs until it runs out, not even the hit check.
        if (actor.vars[2]-- > 0) {
            return;
        }
        switch (actor.state) {
            case 0: {
                // Launches at 16 pixels per tick toward the owner's facing. Each tick then takes 2
                // pixels off, so the speed reaches zero on the eighth tick.
                actor.direction = (((actor.owner.facing == 2) ? 1 : -1) * 16 << 8);
                actor.state = 1;
                break;
            }
            case 1: {
                // If the owner leaves state 16 during the outward flight, the actor flies on in
                // state 2 until it leaves the camera view.
                if (actor.owner.state != 16) {
                    actor.state = 2;
                    return;
                }
                if (this.world.touchesAny(actor, 0, this.world.layers[4], 0, false)) {
                    spawnEffect(actor.x, actor.y, actor.facing, 5, 2);
                }
                final int previousSpeed = actor.direction;
                actor.direction += ((actor.direction > 0) ? -1 : 1) * 2 << 8;
                actor.move();
                // speed changed sign: the outward flight is over
                if ((previousSpeed > 0 && actor.direction <= 0) || (previousSpeed < 0 && actor.direction >= 0)) {
                    actor.timer = 10;
                    actor.direction = 0;
                    actor.state = 4;
                    break;
                }
                break;
            }
            case 2: {
                actor.move();
                if (this.camera.isOutside(actor)) {
                    this.world.removeActor(6, actor);
                    break;
                }
                break;
            }
            case 3: {
                // Heads back to the owner's frame box 3. Once there, it is removed and the owner
                // moves to state 17.
                if (moveTowardTarget(actor, actor.owner, actor.owner.frame.boxX(3), actor.owner.frame.boxY(3), 0, 0)[0] == 1) {
                    this.world.removeActor(6, actor);
                    trySetState(actor.owner, 17);
                    break;
                }
                break;
            }
            case 4: {
                if (actor.timer-- < 0) {
                    actor.state = 3;
                    break;
                }
                break;
            }
        }
        // Runs in every state once the start delay is over.
        attackTarget(actor, 3, 5, 3, -1, 2);
        actor.updateAnimation();
    }

    private void updateAttack(final Actor actor, final int param) {
        // vars[2] is a delay shared by all states: while it is positive, the tick only counts it
        // down.
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 3: {
                handleState3(actor, 23);
                break;
            }
            case 6:
            case 7:
            case 8: {
                handleStates6To8(actor, 6, 7);
                break;
            }
            case 9: {
                handleState9(actor, 14, 6);
                break;
            }
            case 10: {
                handleStates10To11(actor, 26);
                break;
            }
            case 11: {
                handleStates10To11(actor, 12);
                break;
            }
            case 23: {
                handleState23(actor, 26);
                break;
            }
            case 26: {
                handleState26(actor);
                if (actor.state == 27) {
                    // Clears any delay so state 27 runs on the next tick.
                    actor.vars[2] = 0;
                    break;
                }
                break;
            }
            case 27: {
                handleState27(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                handleStates10To11(actor, 12);
                break;
            }
        }
    }

    private void updateAttackTwo(final Actor actor, final int param) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        final byte previousState = actor.state;
        switch (actor.state) {
            case 2: {
                fireAndWait(actor, param, 4, 6, 2, 4, 2);
                break;
            }
            case 3: {
                handleState3(actor, 32);
                break;
            }
            case 4: {
                handleState4(actor, 22);
                break;
            }
            case 6:
            case 7:
            case 8: {
                handleStates6To8(actor, 6, 7);
                break;
            }
            case 9: {
                handleState9(actor, 14, 6);
                break;
            }
            case 10: {
                handleStates10To11(actor, 4);
                break;
            }
            case 11: {
                handleStates10To11(actor, 12);
                break;
            }
            case 12: {
                handleState12(actor, 4);
                break;
            }
            case 15: {
                handleState15(actor, 10);
                break;
            }
            case 22: {
                handleState4(actor, 22);
                tryGrab(actor, this.world.layers[3], 23);
                break;
            }
            case 23: {
                handleState23Flagged(actor, 2, true);
                break;
            }
            case 27: {
                handleState27(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                handleStates10To11(actor, 12);
                break;
            }
            case 32: {
                handleState32(actor, 4);
                break;
            }
        }
        // remember where a chase started
        if (previousState != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 31)) {
            // vars[13] and vars[14] keep the fixed-point start position. vars[15] and vars[16] are
            // reset to 20 and 10 each time.
            actor.vars[13] = actor.fixedX;
            actor.vars[14] = actor.fixedY;
            actor.vars[15] = 20;
            actor.vars[16] = 10;
        }
    }

    private void updateMoveA(final Actor actor, final int param) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 2: {
                fireAndWait(actor, param, 27, -1, 0, 18, actor.animations[3].length - 1);
                actor.vars[6] = 2;
                break;
            }
            case 3: {
                handleState3(actor, 2);
                break;
            }
            case 14: {
                handleState14(actor);
                break;
            }
            case 18: {
                handleState18(actor);
                break;
            }
            case 27: {
                handleState27(actor, 1);
                break;
            }
        }
    }

    private void updateMoveB(final Actor actor, final int param) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 2: {
                fireAndWait(actor, param, 4, -1, 0, 23, actor.animations[0].length - 1);
                break;
            }
            case 3: {
                handleState3(actor, 23);
                break;
            }
            case 14: {
                handleState14(actor);
                break;
            }
            case 17: {
                handleState17(actor, 2);
                break;
            }
            case 23: {
                handleState32(actor, 2);
                break;
            }
            case 27: {
                handleState27(actor, 1);
                break;
            }
        }
    }

    private void updateMoveC(final Actor actor, final int param) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 0: {
                handleState0(actor, 23, 1);
                break;
            }
            case 1: {
                handleState1(actor, 0);
                tryGrab(actor, this.world.layers[3], 23);
                break;
            }
            case 6:
            case 7:
            case 8: {
                handleStates6To8(actor, 6, 7);
                break;
            }
            case 9: {
                handleState9(actor, 14, 6);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                // falls through to case 10
            }
            case 10: {
                handleStates10To11(actor, 12);
                break;
            }
            case 11: {
                handleStates10To11(actor, 12);
                break;
            }
            case 12: {
                handleState12(actor, 22);
                break;
            }
            case 23: {
                // Gravity is added before the state 23 handler runs.
                actor.angle += 448;
                handleState23(actor, 26);
                break;
            }
            case 26: {
                handleState26(actor);
                if (actor.state == 27) {
                    actor.vars[2] = 0;
                    break;
                }
                break;
            }
            case 27: {
                handleState27(actor, 0);
                break;
            }
        }
    }
// === /functions ===
}
