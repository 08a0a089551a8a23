public final class AiController implements Renderable {

    private Actor player;
    public Level world;
    public String[] messages = new String[0];
    /**
     * Per actor type, rows of {state, animation, velX, velY, timer, vars[3]}; -1 in any of the
     * last four leaves that field as it is.
     */
    private int[][][] transitions;
    private int[][] thresholds;
    private int flags = 0;
    public byte direction2 = 1;
    public byte maxSpeed = 5;
    public boolean paused = false;
    public Camera camera;
    public boolean endingMode = false;
    public boolean blocked2 = false;
    public boolean alarmActive = false;
    private byte[][] patrolPath;
    public byte mode = defaultMode;
    public int centerX = 0;
    public int baseY = 0;
    public int listX = 0;
    public int listY = 0;
    public int bitmask = 0;
    public boolean autoFire = false;
    public int blinkCounter = 0;
    public int lastTick = 0;
    public int bonus2 = 0;
    public int contentWidth = 0;
    public int angle = 0;
    public int counter;
    public static byte[] bytesCache;
    private static int[] colors;

    // Spawns a fan of projectiles from pool 14 at the actor, each with a slightly randomized speed.
    private void spawnRing(Actor actor, int frame, int distance, int angleOffset, int speed) {
        // Each sprite uses four entries in the frame data, so the entry count divided by four
        // gives the number of projectiles.
        int spriteCount = world.pools[14].frames[frame].length >> 2;
        if (spriteCount == 0) return;
        // Spreads the fan over spriteCount - 1 gaps: the first projectile flies at angleOffset and
        // the last at angleOffset + distance. With five sprites each gap is distance / 4.
        int angleStep = FixedMath.divide(distance, spriteCount - 1);
        for (int i = 0; i < spriteCount; ++i) {
            Actor projectile = world.pools[14].obtain();
            // 5 * 1024 is 20 at the <<8 scale, so projectiles start that far above the actor.
            projectile.setPosition(actor.fixedX, actor.fixedY - 5 * 1024);
            if (actor.facing == 6) {
                projectile.turn(2);
            }
            projectile.setAnimation(frame, i << 2);
            projectile.vars[2] = i << 2;
            int angle = FixedMath.multiply(angleStep, i) + angleOffset;
            projectile.velX = FixedMath.multiply(FixedMath.cos(angle), Utils.randomRange(speed - 1024, speed + 1024));
            // Negated so that a positive sine sends the projectile up. Each axis draws its own
            // speed within 1024 of the given one.
            projectile.velY = -FixedMath.multiply(FixedMath.sin(angle), Utils.randomRange(speed - 1024, speed + 1024));
            // The launch velocity is kept in vars[0] and vars[1].
            projectile.vars[0] = projectile.velX;
            projectile.vars[1] = projectile.velY;
            projectile.timer = 2;
            world.addActor(9, projectile);
        }
    }

    private void updateFacing(Actor actor, int state) {
        // The state changes only once the current animation has ended; vars[5] of 5 also turns the
        // actor toward the player.
        if (!actor.isAnimationFinished()) return;
        setStateFromTable(actor, state);
        if (5 == actor.vars[5]) {
            int dir = actor.x > player.x ? -1 : 1;
            turnAround(actor, dir);
        }
    }

    private void fireAndWait(Actor actor, int targetIndex, int frameIndex, int effectId, int effectParam, int nextState, int fireFrame) {
        if (actor.timer > 0) {
            // One shot per pass through fireFrame, then the animation jumps to frameIndex; timer
            // counts the shots left.
            if (actor.animFrame == fireFrame) {
                --actor.timer;
                if (effectId != -1) {
                    spawnShot(actor.x + actor.bounds.offsetX(3), actor.y + actor.bounds.offsetY(3), actor.facing, effectId, (short) effectParam);
                }
                setAnimFrame(actor, frameIndex);
            }
            actor.animate();
        } else {
            actor.vars[6] = 2;
            setStateFromTable(actor, nextState);
        }
    }

    private void knockBack(Actor actor, int targetIndex, int effectId, int effectParam, int nextState) {
        if (actor.isAnimationFinished()) {
            spawnShot(actor.x + 35 * (actor.facing == 2 ? 1 : -1), actor.y - 10, actor.facing, effectId, (short) effectParam);
            setAnimFrame(actor, 4);
            // The post-decrement runs one more burst before moving on: a timer of 0 still fires
            // once more.
            if (actor.timer-- < 0) {
                setStateFromTable(actor, nextState);
            } else {
                actor.animate();
            }
        }
        // Keeps the speed but points it away from the player.
        actor.velX = (player.x <= actor.x? 1 : -1) * Math.abs(actor.velX);
        actor.velY += 448;
        world.moveAndCollideFacing(actor, null, false, true);
    }

    private void walkWithGravity(Actor actor, int targetState) {
        actor.velY += 448;
        if (actor.vars[3] > 0) {
            --actor.vars[3];
        } else {
            actor.vars[6] = targetState;
            // Without a row for state 18, the actor turns and goes straight to targetState.
            if (!setStateFromTable(actor, 18)) {
                actor.turn(2);
                setStateFromTable(actor, targetState);
            }
            // The row may keep the old velX, so its sign is set again to match the facing after
            // the turn.
            if (actor.state == targetState) {
                actor.velX = Math.abs(actor.velX) * (actor.facing == 2 ? 1 : -1);
            }
        }
        world.moveAndCollide(actor, null, false);
        actor.animate();
    }

    private void countdownThen(Actor actor, int targetState) {
        // Compares with <= 0, so a timer of 2 changes state on the third call, one call sooner
        // than the < 0 checks elsewhere.
        if (actor.timer-- <= 0) {
            setStateFromTable(actor, targetState);
        }
    }

    private void wander(Actor actor) {
        actor.animate();
        if (actor.timer-- < 0) {
            // vars[3] counts the direction changes left; once it is negative the last direction is
            // kept.
            --actor.vars[3];
            if (actor.vars[3] >= 0) {
                // A roll that matches no case leaves vars[17] as it was.
                switch (Utils.randomRange(0, 4)) {
                    case 0: {
                        actor.vars[17] = 1;
                        break;
                    }
                    case 1: {
                        actor.vars[17] = 3;
                        break;
                    }
                    case 2: {
                        actor.vars[17] = 5;
                        break;
                    }
                    case 3: {
                        actor.vars[17] = 7;
                    }
                }
            }
            if (actor.vars[3] > 0) {
                actor.timer = (short) (2 + Utils.randomRange(0, 4));
            }
            // vars[17] holds one of four diagonal directions
            switch (actor.vars[17]) {
                case 1: {
                    actor.velX = Math.abs(actor.velX);
                    // Both axes take |velX|, so diagonal moves have equal horizontal and vertical
                    // speed.
                    actor.velY = -Math.abs(actor.velX);
                    break;
                }
                case 3: {
                    actor.velX = Math.abs(actor.velX);
                    actor.velY = Math.abs(actor.velX);
                    break;
                }
                case 5: {
                    actor.velX = -Math.abs(actor.velX);
                    actor.velY = Math.abs(actor.velX);
                    break;
                }
                case 7: {
                    actor.velX = -Math.abs(actor.velX);
                    actor.velY = -Math.abs(actor.velX);
                    break;
                }
                default: {
                    actor.velX = -Math.abs(actor.velX);
                    actor.velY = -Math.abs(actor.velX);
                }
            }
        }
        turnAround(actor, actor.velX > 0 ? 1 : -1);
        actor.applyVelocity();
    }

    private void chaseOnGround(Actor actor, int targetState, int floorState) {
        actor.velY += 448;
        int directionResult = world.moveAndCollide(actor, null, false);
        // When the move reports none of the bits in 57, switch to state 10 and skip the range
        // check.
        if (!Utils.testFlags(directionResult, 57)) {
            setStateFromTable(actor, 10);
            return;
        }
        // Turn back once the actor has walked its range in tiles or hit a wall
        if (Math.abs((actor.x - 8) / world.tileSize - actor.vars[19]) >= actor.range || (directionResult & 6) != 0) {
            // The new anchor column lies one tile behind the direction of travel: with tileSize 16
            // and x 88 moving right, (88 - 8) / 16 = 5, so the anchor becomes 4.
            actor.vars[19] = (actor.x - 8) / world.tileSize + (actor.velX > 0 ? -1 : 1);
            setStateFromTable(actor, floorState);
        }
        if (Utils.testFlags(directionResult, 57)) {
            tryGrab(actor, world.groups[3], targetState);
        }
        actor.animate();
    }

    private void waitThenSetState(Actor actor, int targetState) {
        if (actor.timer-- < 0) {
            setStateFromTable(actor, targetState);
        }
        actor.animate();
    }

    private void waitAndMaybeSettle(Actor actor, int i, boolean b) {
        if (actor.timer-- < 0) {
            setStateFromTable(actor, i);
        }
        if (b) {
            actor.animate();
        }
    }

    private void ifReadyThenSetState(Actor actor, int targetState) {
        if (actor.isAnimationFinished()) {
            setStateFromTable(actor, targetState);
        }
    }

    private void riseUntilLanding(Actor actor) {
        actor.setFrameRange(1, 1);
        actor.velY += 448;
        // Switches to state 20 once gravity has used up the upward speed.
        if (actor.velY >= 0) {
            setStateFromTable(actor, 20);
        }
    }

    private void glideStep(Actor actor, int directionResult) {
        actor.setFrameRange(0, 0);
        actor.velY += 448;
        if ((directionResult & 1) != 0) {
            setStateFromTable(actor, 21);
        }
    }

    private void triggerOnReady(Actor actor) {
        if (actor.isAnimationFinished()) {
            setStateFromTable(actor, 19);
        }
    }

    private void chaseTarget(Actor actor, int landingState) {
        ++actor.timer;
        // vars[13] is the ideal x in fixed point; velocity is taken as the gap to the ideal point,
        // so a blocked move does not pile up drift.
        actor.vars[13] += actor.velX;
        int startX = actor.fixedX;
        int startY = actor.fixedY;
        int goalX = actor.vars[13];
        // Wave motion around the base line kept in vars[14]
        int goalY = actor.vars[14] + FixedMath.sin((actor.timer << 8) * actor.vars[15]) * actor.vars[16];
        actor.velX = goalX - startX;
        actor.velY = goalY - startY;
        int directionResult = world.moveAndCollide(actor, null, true);
        // Bit 1 raises the wave's base line by 512 and bit 64 lowers it, so the wave slides away
        // from what it touched.
        if ((directionResult & 1) != 0) {
            actor.vars[14] -= 512;
        } else if ((directionResult & 64) != 0) {
            actor.vars[14] += 512;
        }
        if (actor.velX == 0) {
            // While stalled horizontally, the actor turns back every vars[3] ticks or on a side
            // hit.
            if (actor.timer % actor.vars[3] == 0 || (directionResult & 6) != 0) {
                actor.turn(2);
                setStateFromTable(actor, landingState);
            }
        } else if (Math.abs((actor.x - 8) / world.tileSize - actor.vars[19]) >= actor.range || (directionResult & 6) != 0) {
            actor.vars[19] = (actor.x - 8) / world.tileSize + (actor.velX > 0 ? -1 : 1);
            actor.turn(2);
            setStateFromTable(actor, landingState);
        }
        actor.animate();
    }

    private void dashToPlayer(Actor actor) {
        ++actor.timer;
        // Advances the ideal x by 512, 2 at the <<8 scale, per tick in the facing direction.
        actor.vars[13] += (actor.facing == 2 ? 1 : -1) * 512;
        int startX = actor.fixedX;
        int startY = actor.fixedY;
        int goalX = actor.vars[13];
        int goalY = actor.vars[14] + FixedMath.sin((actor.timer << 8) * actor.vars[15]) * actor.vars[16];
        actor.velX = goalX - startX;
        actor.velY = goalY - startY;
        world.moveAndCollide(actor, null, true);
        // The shift binds after the addition, so this is (x + travel) << 8, a whole-pixel position
        // turned into the <<8 fixed scale; the same holds wherever a sum is followed by << 8 in
        // this class.
        player.vars[14] = actor.x + getTravelRight(actor) << 8;
        player.vars[15] = actor.y + getTravelBottom(actor) << 8;
        addEffect(new int[]{2, 1, actor.x + getTravelRight(actor), actor.y + getTravelBottom(actor), player.x + player.bounds.offsetX(3), player.y + player.bounds.offsetY(3)});
        actor.animate();
    }

    // Looks up the row for targetState in the actor type's transition table; -1 entries keep the current value.
    private boolean setStateFromTable(Actor actor, int targetState) {
        int actorId = actor.type;
        for (int i = 0; i < transitions[actorId].length; ++i) {
            if (transitions[actorId][i][0] == targetState) {
                actor.state = (byte) targetState;
                actor.setAnimation((byte) transitions[actorId][i][1], 0);
                if (transitions[actorId][i][2] != -1) {
                    // The table stores a magnitude; facing 2 keeps it positive, any other facing
                    // makes it negative.
                    actor.velX = transitions[actorId][i][2] * (actor.facing == 2 ? 1 : -1);
                }
                if (transitions[actorId][i][3] != -1) {
                    actor.velY = transitions[actorId][i][3];
                }
                if (transitions[actorId][i][4] != -1) {
                    actor.timer = (short) transitions[actorId][i][4];
                }
                if (transitions[actorId][i][5] != -1) {
                    actor.vars[3] = transitions[actorId][i][5];
                }
                // State 2 always starts with timer 1, whatever the row says.
                if (targetState == 2) {
                    actor.timer = 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the end, so the highest matching index wins; -1 when no enemy matches.
     */
    private int findAggroEnemyIndex() {
        int index = -1;
        for (int i = world.groups[5].length - 1; i >= 0; --i) {
            Actor enemy = world.groups[5][i];
            if (enemy.vars[9] != -1) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int findTargetedEnemyIndex() {
        int index = -1;
        for (int i = world.groups[5].length - 1; i >= 0; --i) {
            Actor enemy = world.groups[5][i];
            if (enemy.vars[10] != 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    // Helper state machine; actor.state selects the current step.
    private void runBehavior(Actor actor) {
        // While vars[2] is positive the helper is frozen, and the trail effect at the end is
        // skipped too.
        if (actor.vars[2] > 0) {
            --actor.vars[2];
            return;
        }
        // Position before this tick, used by the trail effect added at the end.
        int oldX = actor.x;
        int oldY = actor.y;
        boolean followPlayer = false;
        if (actor.state == 0) {
            actor.animate();
            int k;
            // attackTarget is evaluated first, so it runs on every state 0 tick even when the
            // other conditions fail.
            if ((k = attackTarget(actor, 5, 6, 3, 3, 3)) != -1 && actor.vars[0] == 0 && (flags & 16) != 0 && world.groups[5][k].vars[0] >= 0) {
                actor.timer = 3;
                actor.state = 7;
                world.groups[5][k].vars[10] = 1;
            } else if (actor.vars[1] < patrolPath[actor.vars[0]].length) {
                actor.setPosition(((player.facing == 2? 1: -1) * patrolPath[actor.vars[0]][actor.vars[1]] + actor.vars[3] << 8), (patrolPath[actor.vars[0]][actor.vars[1] + 1] + actor.vars[4] << 8));
                actor.vars[1] += 2;
            } else {
                actor.state = 1;
            }
        } else if (actor.state == 1) {
            int[] result = moveTowardTarget(actor, player, player.bounds.offsetX(3), player.bounds.offsetY(3), 0, 0);
            if (result[0] == 1) {
                actor.state = 2;
                actor.setAnimation(1, 0);
                actor.timer = (short) (player.status == 0 ? 3 : 1);
                actor.setPosition(player.x + player.bounds.offsetX(3) + (player.bounds.width(3) >> 1) << 8, player.y + player.bounds.offsetY(3) + (player.bounds.height(3) >> 1) << 8);
            }
            actor.animate();
        }  else if (actor.state == 2) {
            followPlayer = true;
        } else if (actor.state == 3) {
            boolean found = false;
            for (int i = world.groups[5].length - 1; i >= 0; --i) {
                Actor enemy = world.groups[5][i];
                // 30720 is 120 at the <<8 scale. Only enemies on the side the player faces count.
                if (!camera.isHidden(enemy) && distance(player.fixedX, player.fixedY, enemy.fixedX, enemy.fixedY) <= 30720 && (player.facing == 2 && enemy.x >= player.x || player.facing == 6 && enemy.x < player.x)) {
                    if (enemy.y < player.y + player.bounds.offsetY(1)) {
                        found = true;
                        enemy.vars[10] = 1;
                    }
                    // Stops at the first enemy in range, even when it fails the height check, so
                    // later enemies are never looked at.
                    break;
                }
            }
            if (!found) {
                actor.state = 0;
            } else if (actor.vars[0] == 0) {
                actor.state = 4;
            }
        } else if (actor.state == 4) {
            int nearbyEnemy = findNearbyIndex(actor, 5);
            int targetedEnemy = findTargetedEnemyIndex();
            boolean reached = false;
            if (nearbyEnemy != -1) {
                // Moves the mark so the nearby enemy becomes the only one with vars[10] set.
                if (-1 != targetedEnemy) {
                    world.groups[5][targetedEnemy].vars[10] = 0;
                }
                world.groups[5][nearbyEnemy].vars[10] = 1;
                if (actor.vars[0] == 0) {
                    actor.timer = 3;
                    actor.state = 7;
                }
            } else if (targetedEnemy != -1) {
                int[] result = moveTowardTarget(actor, world.groups[5][targetedEnemy], 0, 0, 0, 0);
                if (result[0] == 1) {
                    if (actor.vars[0] == 0) {
                        actor.timer = 3;
                        actor.state = 7;
                    }
                    reached = true;
                }
            } else {
                actor.state = 1;
            }
            // No animation step on the tick the helper reaches its target.
            if (!reached) {
                actor.animate();
            }
        } else if (actor.state == 5) {
            int targetedEnemy = findTargetedEnemyIndex();
            if (targetedEnemy != -1) {
                Actor enemy = world.groups[5][targetedEnemy];
                enemy.vars[12] = 100;
                enemy.vars[9] = 1;
                if (5 == enemy.vars[5] || 10 == enemy.vars[5]) {
                    if (enemy.x > player.x && enemy.facing == 6 || enemy.x <= player.x && enemy.facing == 2) {
                        enemy.turn(2);
                    }
                    setStateFromTable(enemy, 9);
                    enemy.setPosition(enemy.x - getTravelRight(enemy) << 8, enemy.y - getTravelBottom(enemy) << 8);
                } else if (20 == enemy.vars[5]) {
                    if (enemy.x > player.x && enemy.facing == 2 || enemy.x <= player.x && enemy.facing == 6) {
                        enemy.turn(2);
                    }
                    setStateFromTable(enemy, 14);
                    applyAction(player, 14, 0);
                } else if (30 == enemy.vars[5]) {
                    setStateFromTable(enemy, 14);
                    applyAction(player, 14, 0);
                }
                enemy.vars[10] = 0;
                actor.active = false;
                actor.state = 1;
            }
        } else if (actor.state == 6) {
            attackTarget(actor, 5, 2, 5, -2, 3);
            if (actor.timer-- > 0) {
                Actor[] allEnemies = new Actor[0];
                for (int i = world.groups[5].length - 1; i >= 0; --i) {
                    Actor enemy = world.groups[5][i];
                    if (!camera.isHidden(enemy)) {
                        allEnemies = Actor.grow(allEnemies, allEnemies.length, 1);
                        allEnemies[allEnemies.length - 1] = enemy;
                    }
                }
                int offsetX;
                int offsetY;
                if (allEnemies.length > 0) {
                    int index = Utils.randomRange(0, allEnemies.length - 1);
                    Actor target = allEnemies[index];
                    offsetX = Utils.randomRange(-((target.bounds.width(0) >> 1)), target.bounds.width(0) >> 1) << 8;
                    offsetY = Utils.randomRange(-((target.bounds.height(0) >> 1)), target.bounds.height(0) >> 1) << 8;
                    actor.setPosition(target.fixedX + offsetX, target.fixedY + offsetY);
                } else if (allEnemies.length == 0) {
                    offsetX = camera.left + Utils.randomRange(0, camera.width) << 8;
                    offsetY = camera.top + Utils.randomRange(0, camera.height) << 8;
                    actor.setPosition(offsetX, offsetY);
                }
            } else {
                actor.state = 1;
            }
        } else if (actor.state == 7) {
            // Returning here also skips the trail effect.
            if (player.vars[0] < 0) {
                world.removeActor(6, actor);
                return;
            }
            int targetedEnemy = findTargetedEnemyIndex();
            if (targetedEnemy != -1) {
                Actor enemy = world.groups[5][targetedEnemy];
                if (actor.timer-- >= 0) {
                    int offsetX = enemy.bounds.width(0) >> 1;
                    int offsetY = enemy.bounds.height(0) >> 1;
                    int randX = Utils.randomRange(-offsetX, offsetX) << 8;
                    int randY = Utils.randomRange(-offsetY, offsetY) << 8;
                    actor.setPosition(enemy.fixedX + randX, enemy.fixedY + randY);
                    boolean playerButton = (player.facing == 2 && Keys.isHeld(16400)) || (player.facing == 6 && Keys.isHeld(32832));
                    boolean enemySpecial = false;
                    // Enemy types 23 and 28 (bits of 0x10800000) are never taken over by this
                    // input.
                    if ((1 << enemy.type & 0x10800000) != 0) {
                        enemySpecial = true;
                    }
                    // The take-over needs the player's vars[18] to reach column 3 of the
                    // thresholds row chosen by vars[24], and then spends that cost.
                    if (playerButton && !enemySpecial && player.vars[18] >= thresholds[player.vars[24]][3]) {
                        applyAction(player, 0, 0);
                        actor.state = 5;
                        spendCost(3);
                    }
                    attackTarget(actor, 5, 2, 3, -1, 3);
                    if (enemy.vars[0] <= 0) {
                        actor.state = 1;
                    }
                } else {
                    applyAction(player, 0, 0);
                    enemy.vars[10] = 0;
                    actor.state = 1;
                }
            } else {
                actor.state = 1;
            }
        } else if (actor.state == 8) {
            if (actor.timer-- > 0) {
                int offsetX = player.bounds.width(0) >> 1;
                int offsetY = player.bounds.height(0) >> 1;
                int randX = Utils.randomRange(-offsetX, offsetX) << 8;
                int randY = Utils.randomRange(-offsetY, offsetY) << 8;
                actor.setPosition(player.fixedX + randX, player.fixedY + randY);
            } else {
                world.removeActor(4, actor);
            }
        } else if (actor.state == 9) {
            if (Keys.isPressed(262176) || (player.facing == 2 && Keys.isPressed(32832)) || (player.facing == 6 && Keys.isPressed(16400))) {
                world.removeActor(4, actor);
                applyAction(player, 9, 0);
                player.vars[17] = 0;
            } else if (Keys.isPressed(4100) || (player.facing == 2 && Keys.isPressed(8)) || (player.facing == 6 && Keys.isPressed(2))) {
                world.removeActor(4, actor);
                applyAction(player, 31, 0);
                player.vars[17] = 5;
            } else if (Keys.isPressed(8448)) {
                actor.active = false;
                applyAction(player, 32, 0);
                player.vars[17] = 6;
            } else {
                if (player.facing == 2 && Keys.isPressed(16400) || player.facing == 6 && Keys.isPressed(32832)) {
                    world.removeActor(4, actor);
                }
                if (actor.timer <= 5) {
                    applyAction(player, 9, 0);
                    player.vars[17] = 0;
                }
                followPlayer = true;
            }
        }
        // Stick to the player until the timer runs out
        if (followPlayer) {
            // A non-zero player status ends following now: timer 0 becomes -1 below and the helper
            // is removed this tick.
            if (player.status != 0) {
                actor.timer = 0;
            }
            actor.setPosition(player.x + player.bounds.offsetX(3) << 8, player.y + player.bounds.offsetY(3) << 8);
            --actor.timer;
            if (actor.timer <= 0) {
                world.removeActor(4, actor);
            }
            actor.animate();
        }
        // Draws a trail from the position at the start of the tick to the current one.
        addEffect(new int[] {1, colors.length, oldX, oldY, actor.x, actor.y});
    }

    private int findNearbyIndex(Actor target, int group) {
        byte index = -1;
        byte[] indices = world.findNearby(target, 0, world.groups[group], 2, false, false);
        if (indices.length > 0) {
            index = indices[0];
        }
        return index;
    }

    /**
     * Matches when bit (type) is set in mask, scanning findNearby's result from the end; mask 1 <<
     * 3 matches type 3 only.
     */
    private int findIndexWithMask(Actor target, int i, int group, int mask, int maxDistance) {
        byte index = -1;
        byte[] indices = world.findNearby(target, i, world.groups[group], maxDistance, false, false);
        for (int j = indices.length - 1; j >= 0; --j) {
            if ((1 << world.groups[group][indices[j]].type & mask) != 0) {
                index = indices[j];
                break;
            }
        }
        return index;
    }

    // Returns {1, -1} once the target point is within one step, else {0, collision flags}.
    private int[] moveTowardTarget(Actor actor, Actor target, int offsetX, int offsetY, int centerX, int centerY) {
        int targetX = offsetX + target.x - centerX << 8;
        int targetY = offsetY + target.y - centerY << 8;
        int dist = distance(actor.fixedX, actor.fixedY, targetX, targetY);
        int speed = Utils.clamp(dist / 3, 2048, 3840);
        // Also covers a distance of zero, so the divisions by dist below never see zero. Speed is
        // a third of the gap, clamped to 2048..3840: a gap of 30000 gives 3840, a gap of 4000
        // gives 2048, and any gap up to 2048 counts as arrived.
        if (speed >= dist) {
            return new int[]{1, -1};
        }
        int deltaX = targetX - actor.fixedX;
        int deltaY = targetY - actor.fixedY;
        int directionResult = 0;
        if (actor.type == 0) {
            // Scales the offset to a vector of length speed; only type 0 collides with the level,
            // other types move freely.
            directionResult = world.moveAndCollideBy(actor, null, false, speed * deltaX / dist, speed * deltaY / dist);
        } else {
            actor.moveBy(speed * deltaX / dist, speed * deltaY / dist);
        }
        return new int[]{0, directionResult};
    }

    private static int distance(int x1, int y1, int x2, int y2) {
        return FixedMath.sqrt(FixedMath.multiply(x1 - x2, x1 - x2) + FixedMath.multiply(y1 - y2, y1 - y2));
    }

    /**
     * Maps one mask bit to a direction code; paired masks give the same code, codes 3/4, 6/8 and
     * 7/9 swap when direction is not 2, and an unknown mask gives 0.
     */
    private static byte directionCode(int mask, int direction) {
        boolean toRight = direction == 2;
        int dir = 0;
        switch (mask) {
            case 4096:
            case 4: {
                dir = 1;
                break;
            }
            case 8192:
            case 256: {
                dir = 2;
                break;
            }
            case 16384:
            case 16: {
                return (byte) (toRight ? 4 : 3);
            }
            case 32768:
            case 64: {
                return (byte) (toRight ? 3 : 4);
            }
            case 512: {
                dir = (toRight ? 7 : 9);
                break;
            }
            case 128: {
                return (byte) (toRight ? 9 : 7);
            }
            case 2: {
                return (byte) (toRight ? 8 : 6);
            }
            case 262144:
            case 32: {
                dir = 5;
                break;
            }
            case 8: {
                return (byte) (toRight ? 6 : 8);
            }
        }
        return (byte) dir;
    }

    /**
     * mode works as a budget here: a cost above it is refused and leaves mode unchanged; mode 5
     * with cost 3 leaves 2.
     */
    private boolean consumeBudget(int cost) {
        if (cost > mode) {
            return false;
        }
        mode -= cost;
        return true;
    }
}
