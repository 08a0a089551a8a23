public final class AiController implements Renderable {
    private Actor player;
    public int comboCount = 0;
    public Level world;
    public String[] messages = new String[0];
    /**
     * Rows are selected by player stats[24], and columns 0 to 7 are read as costs, so each row
     * needs at least 8 entries.
     */
    private int[][] thresholds;
    private int flags = 0;
    public byte maxHealth = 10;
    public byte direction2 = 1;
    public byte maxSpeed = 5;
    // Each row: item id, then the pickup kind (high 16 bits) combined with its amount (low 16 bits).
    private int[][] itemTable;
    // Per stage, the origin positions of items that have already been picked up.
    public static int[][][] eventQueue = new int[10][0][2];
    private int stage = 0;
    private int cursorIndex = 0;
    private int[] levelScores;
    public boolean paused = false;
    public Camera camera;
    private String chapterKey = "";
    public boolean showingText = false;
    public boolean countdownActive = false;
    public boolean active = false;
    public boolean endingMode = false;
    public boolean blocked2 = false;
    public byte direction3;
    private int bestStage = 0;
    private int hitCount = 0;
    private int actionMode = 6;
    private byte[][] actionKeys;
    /**
     * Static, so one negative value is drawn from RandomUtil.range(3, 600) per class load and
     * shared by every instance.
     */
    private static final int fallSpeed = -RandomUtil.range(3, 600);
    private boolean autoAim = false;
    public byte columnCount = 4;
    /**
     * Field initialisers run in declaration order, so columnCount must stay declared above this
     * line for mode to start at 4.
     */
    public byte mode = columnCount;
    private int achievedFlags = 0;
    private int levelCount = 10;
    private boolean hasAnchor = false;
    public int counter = 0;
    public boolean autoFire = false;
    public int selection = 0;
    private int lastAction;
    public int score = 0;
    public int bonus = 0;
    public int timer = 0;
    public int direction;
    private int lastGold;
    private int phase = 0;
    private int animStep = 0;
    private int stageTimer = 0;
    public static byte[] levelBytes;
    public static byte[][][] levelLayers;

    /**
     * Ids are walked from last to first. The walk stops at the first actor whose handler reports
     * it consumed, so at most one pickup or event fires per call.
     */
    private void dispatchEvents(byte[] ids) {
        for(int i = ids.length - 1; i >= 0; --i) {
            Actor actor;
            switch((actor = this.world.actors[2][ids[i]]).kind) {
                case 17:
                    if (this.collectItem(actor)) {
                        return;
                    }
                    break;
                case 33:
                    if (this.triggerEvent(actor)) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Handled events set bit 1 << eventId in achievedFlags and remove the actor. Event 5 sets no
     * bit and shows its text only while some required flag is missing. Unknown ids return false so
     * dispatch keeps looking.
     */
    private boolean triggerEvent(Actor actor) {
        switch(actor.eventId) {
            case 1:
                this.showMessage('?');
                this.achievedFlags |= 1 << actor.eventId;
                this.world.removeActor(2, actor);
                break;
            case 2:
                this.showMessage('@');
                this.achievedFlags |= 1 << actor.eventId;
                this.world.removeActor(2, actor);
                break;
            case 3:
                this.showMessage('A');
                this.achievedFlags |= 1 << actor.eventId;
                this.world.removeActor(2, actor);
                break;
            case 4:
                this.showMessage('D');
                this.achievedFlags |= 1 << actor.eventId;
                this.world.removeActor(2, actor);
                break;
            case 5:
                if (!this.allFlagsSet()) {
                    this.showMessage('F');
                }

                this.world.removeActor(2, actor);
                break;
            case 6:
                this.showMessage('H');
                this.achievedFlags |= 1 << actor.eventId;
                this.world.removeActor(2, actor);
                break;
            case 7:
                this.showMessage('I');
                this.achievedFlags |= 1 << actor.eventId;
                this.world.removeActor(2, actor);
                break;
            case 8:
                this.showMessage('J');
                this.achievedFlags |= 1 << actor.eventId;
                this.world.removeActor(2, actor);
                break;
            default:
                (new StringBuffer()).append("遇上不明事件！").append(actor.eventId).toString();
                return false;
        }

        return true;
    }

    private boolean collectItem(Actor actor) {
        byte itemId;
        int entry;
        if (!actor.enabled || actor.state == 2) {
            return false;
        } else {
            itemId = actor.eventId;
            entry = -1;

            int value;
            // Rows are scanned from the end, so when an item id appears twice, the later row wins.
            for(value = this.itemTable.length - 1; value >= 0; --value) {
                if (this.itemTable[value][0] == itemId) {
                    entry = this.itemTable[value][1];
                    break;
                }
            }

            // A row whose packed value is itself -1 cannot be told apart from a missing id. It is
            // treated as no pickup.
            if (entry == -1) {
                return false;
            } else {
                // Split the packed row value: 131077 (0x20005) gives kind 131072 and amount 5.
                // Kind and amount must each fit in 16 bits.
                value = entry & -65536;
                entry &= '\uffff';
                switch(value) {
                    case 65536:
                        this.lastGold = this.player.stats[0];
                        value = this.player.stats[0] + entry;
                        // stats[0] is capped at 20. 18 plus 5 gives 20.
                        this.player.stats[0] = value > 20 ? 20 : value;
                        this.direction |= 4;
                        if (entry != 0) {
                            this.addEffect(new int[]{4, 15, entry, this.player.left, this.player.top, 0, 1});
                        }

                        // The pickup origin is pushed to the front of this stage's list.
                        // eventQueue has 10 slots, so stage must stay below 10.
                        if (actor.stats[6] == 1) {
                            int[] position = new int[]{actor.originX, actor.originY};
                            eventQueue[this.stage] = ArrayUtil.insert(eventQueue[this.stage], 0, 1);
                            eventQueue[this.stage][0] = position;
                        }
                        break;
                    case 131072:
                        value = this.player.stats[18] + entry;
                        // Capped at maxHealth. The cast is needed because maxHealth is a byte.
                        this.player.stats[18] = value > this.maxHealth ? (int)this.maxHealth : value;
                        this.direction |= 8;
                        if (entry != 0) {
                            this.addEffect(new int[]{4, 15, entry, this.player.left, this.player.top, 1, 1});
                        }

                        if (actor.stats[6] == 1) {
                            int[] position = new int[]{actor.originX, actor.originY};
                            eventQueue[this.stage] = ArrayUtil.insert(eventQueue[this.stage], 0, 1);
                            eventQueue[this.stage][0] = position;
                        }
                        break;
                    case 262144:
                        this.player.stats[19] += entry;
                        (new StringBuffer()).append("捡了一条命! ").append(this.player.stats[19]).toString();
                        this.direction |= 2;
                        if (actor.stats[6] == 1) {
                            int[] position = new int[]{actor.originX, actor.originY};
                            eventQueue[this.stage] = ArrayUtil.insert(eventQueue[this.stage], 0, 1);
                            eventQueue[this.stage][0] = position;
                        }
                        break;
                    case 524288:
                        // This entry is a flag bit itself. The text appears only on stage 0.
                        if (entry == 32768) {
                            this.flags |= entry;
                            if (this.stage == 0) {
                                this.showMessage('3');
                            }

                            this.direction |= 16;
                        } else {
                            // Mask 148 is flag bits 4, 16 and 128. Each such pickup grants the
                            // next missing bit in that order and rewrites eventId to 1, 3 or 6.
                            // Once all three are held, eventId stays unchanged and no bit is
                            // added.
                            if ((entry & 148) != 0) {
                                if ((this.flags & 4) == 0) {
                                    this.flags |= 4;
                                    actor.eventId = 1;
                                } else if ((this.flags & 16) == 0) {
                                    this.flags |= 16;
                                    actor.eventId = 3;
                                } else if ((this.flags & 128) == 0) {
                                    this.flags |= 128;
                                    actor.eventId = 6;
                                }

                                this.lastAction = actor.eventId;
                                // This break skips the OR below, so the entry's own bits are never
                                // added for these pickups.
                                break;
                            }

                            this.flags |= entry;
                            this.lastAction = actor.eventId;
                        }
                        break;
                    case 1048576:
                        this.flags |= entry;
                        this.showMessage(this.allFlagsSet() ? 'G' : 'E');
                        // Subtracting 12 from the event id gives lastAction.
                        this.lastAction = actor.eventId - 12;
                        break;
                }

                // Every matched row ends here, even for a kind no case handles. The state 2 set
                // below makes the check at the top reject a second pickup.
                actor.animation = 3;
                actor.state = 2;
                return true;
            }
        }
    }

    /**
     * animStep is reset before switching to the new text key.
     */
    private void showMessage(char key) {
        this.animStep = 0;
        this.chapterKey = wrapCaret(key);
        this.showingText = true;
    }

    private boolean stepAirborne(final Actor en, final int dir) {
        final byte previousAction = en.action;
        int keyChoice = -1;
        if ((this.actionMode & 4) != 0) {
            // Queued key actions are considered only while actor group 4 is empty.
            if (this.world.actors[4].length <= 0) {
                if ((this.flags & 64) != 0 && (ArrayUtil.anySet(this.actionKeys[1]) || ArrayUtil.anySet(this.actionKeys[2]))) {
                    keyChoice = 1;
                } else if (ArrayUtil.anySet(this.actionKeys[7])) {
                    keyChoice = 7;
                }
            }

            if (keyChoice >= 0) {
                // When the budget is refused, nothing else runs this tick: no turning, movement or
                // hazard checks.
                if (!this.consumeBudget(1)) {
                    return false;
                }

                switch(keyChoice) {
                    case 1:
                        if ((this.flags & 64) != 0 && this.player.stats[18] >= this.thresholds[this.player.stats[24]][5]) {
                            this.applyAction(en, 5, 0);
                            this.spendCost(6);
                        }
                        break;
                    case 7:
                        this.autoFire = true;
                }

                return true;
            } else {
                if(GameData.isKeyPressed(1024)) {
                    if(this.autoFire && this.applyAction(en, 2, 0)) {
                        this.autoAim = GameData.isKeyHeld(10);
                    }
                }

                Actor bullet;
                int tempDelta;
                if(GameData.isKeyPressed(262176) && this.player.stats[18] >= this.thresholds[this.player.stats[24]][1]) {
                    if((tempDelta = this.findAggroEnemyIndex()) != -1) {
                        bullet = this.world.actors[5][tempDelta];
                        this.applyAction(en, 6, 0);
                        this.setStateFromTable(bullet, 28);
                    } else if((this.flags & 4) != 0) {
                        this.applyAction(en, 26, 0);
                        this.player.stats[17] = 0;
                    }
                }

                if(GameData.isKeyPressed(8448)) {
                    if(this.player.stats[18] >= this.thresholds[this.player.stats[24]][1]) {
                        if((tempDelta = this.findAggroEnemyIndex()) != -1) {
                            this.player.stats[10] = keyChoice;
                            this.applyAction(en, 11, 0);
                        } else if((this.flags & 4) != 0) {
                            this.applyAction(en, 16, 0);
                            this.player.stats[17] = 3;
                        }
                    }
                } else if(GameData.isKeyPressed(4110) && (this.flags & 4) != 0 && this.player.stats[18] >= this.thresholds[this.player.stats[24]][1]) {
                    this.applyAction(en, 15, 0);
                    if((tempDelta = this.findAggroEnemyIndex()) != -1) {
                        (bullet = this.world.actors[5][tempDelta]).stats[11] = 4;
                        bullet.setMode(2);
                        this.setStateFromTable(bullet, 9);
                    } else {
                        this.player.stats[17] = 4;
                    }
                }
            }
        }

        if ((this.actionMode & 2) != 0) {
            if (turnAround(en, dir)) {
                this.autoAim = false;
            }
        }

        if (!this.autoAim) {
            en.vx = this.distanceFor(dir);
        }

        // The threshold is 1024 plus a random 0 to 500 each tick. Base speed 1024 never passes it,
        // while hasted speeds of 1536 or 2048 always do.
        if (Math.abs(en.vx) > Math.abs(1024 + RandomUtil.range(0, 500))) {
            this.spawnBullet(en, 3);
        }

        // Gravity adds 448 per tick. The flag below is true once vy reaches 4096 or more. After a
        // jump at -4096 that takes 19 ticks of free fall.
        en.vy += 448;
        boolean grounded = (en.vy >> 8) > 15;
        if (ArrayUtil.hasFlag(this.world.moveActor(en, null, false, this.autoAim), 57)) {
            if (dir == 0) {
                // A hard landing with no aggro enemy becomes action 25, which zeroes velocity.
                // Camera param 3 is set to 32 only for that action.
                int skill = (grounded && this.findAggroEnemyIndex() == -1) ? 25 : 4;
                this.applyAction(en, skill, 0);
            } else {
                this.applyAction(en, 1, 0);
            }

            this.camera.params[3] = en.action == 25 ? 32 : 0;
            this.autoAim = false;
            this.interactWithNeighbors(en);
        } else {
            this.collideWith(en, dir == 0 ? 4 : 1);
            if (this.isBelowBottom(en)) {
                // Falling below the bottom puts the player back at the respawn point stored in
                // stats[22] and stats[23] by stepPlayer.
                this.setState(en, (byte) 10, -1);
                this.player.setPosition(this.player.stats[22], this.player.stats[23]);
                // OR with -1 sets every bit of direction.
                this.direction |= -1;
                if(en.stats[0] > 0) {
                    this.applyAction(this.player, 29, 0);
                }

                // Hazard checks gated on stats[4] <= 0 are skipped while this count stays
                // positive.
                en.stats[4] = 30;
            }
        }

        if (en.stats[4] <= 0) {
            if (this.world.checkTile(en, 2, 4, false)) {
                this.launchPlayer(1);
                this.setState(en, (byte) 9, -1);
                en.stats[2] = 5;
            }

            if (-1 != this.findIndexWithMask(en, 3, 5, 2097152, 2)) {
                this.launchPlayer(0);
                this.setState(en, (byte) 8, -1);
                en.stats[2] = 5;
            }
        }

        return previousAction != en.action;
    }

    /**
     * Nothing changes until the current action has run at least minTime ticks.
     */
    private boolean tryMove(Actor en, int dir, int minTime, int action) {
        byte previousAction = en.action;
        if (en.actionTime >= minTime) {
            turnAround(en, dir);
            en.vx = this.speedFor(dir);
            this.applyAction(en, action, 0);
        }

        if (previousAction != en.action) {
            return true;
        }
        return false;
    }


    /**
     * Base speed 1024, plus 512 for each of flags 1024 and 4096. dir -1 with both flags gives
     * -2048.
     */
    private int speedFor(int dir) {
        int base = 1024;
        int haste = ((this.flags & 1024) != 0 ? 512 : 0) + ((this.flags & 4096) != 0 ? 512 : 0);
        return dir * (base + haste);
    }

    private int distanceFor(int dir) {
        int base = 1024;
        int haste = ((this.flags & 1024) != 0 ? 512 : 0) + ((this.flags & 4096) != 0 ? 512 : 0);
        return dir * (base + haste);
    }

    private boolean stepPlayer(Actor actor, int dir) {
        byte previousAction = actor.action;  // 当前动作编号
        int choice = -1;
        // Actions must stay below 64 for this long mask to hold a distinct bit per action.
        long actionBit = 1L << previousAction;  // 动作位掩码
        if ((this.actionMode & 4) != 0) {
            // Key actions are blocked while probe 3,1 hits a tile.
            if (!this.world.checkTile(actor, 3, 1, false)) {
                if (this.world.actors[4].length <= 0) {
                    if (ArrayUtil.anySet(this.actionKeys[3])) {
                        choice = 3;
                    } else if (ArrayUtil.anySet(this.actionKeys[0])) {
                        choice = 0;
                    } else if (ArrayUtil.anySet(this.actionKeys[1])) {
                        // Keys 1 and 2 both map to choice 1, and only with flag 64. Otherwise the
                        // chain stops at -1.
                        choice = (this.flags & 64) != 0 ? 1 : -1;
                    } else if (ArrayUtil.anySet(this.actionKeys[2])) {
                        choice = (this.flags & 64) != 0 ? 1 : -1;
                    } else if (ArrayUtil.anySet(this.actionKeys[4])) {
                        choice = 4;
                    } else if (ArrayUtil.anySet(this.actionKeys[7])) {
                        choice = 7;
                    }
                }
            } else {
                choice = -1;
            }

            if (choice >= 0) {
                // The choice is recorded in stats[17] before its action runs.
                this.player.stats[17] = choice;
                switch (choice) {
                    case 0:
                        if ((this.flags & 148) != 0 && this.player.stats[18] >= this.thresholds[this.player.stats[24]][1]) {
                            this.applyAction(actor, 9, 0);
                            int index;
                            if ((index = this.findAggroEnemyIndex()) != -1) {
                                Actor target = this.world.actors[5][index];
                                target.stats[11] = choice;
                                this.setStateFromTable(target, 9);
                                this.spendCost(1);
                            }
                        }
                        break;
                    case 1:
                        if ((this.flags & 64) != 0 && this.player.stats[18] >= this.thresholds[this.player.stats[24]][5]) {
                            this.applyAction(actor, 5, 0);
                            this.spendCost(5);
                        }
                        break;
                    case 3:
                        if ((this.flags & 8) != 0 && this.player.stats[18] >= this.thresholds[this.player.stats[24]][2] && this.findAggroEnemyIndex() == -1) {
                            this.applyAction(actor, 19, 0);
                        }
                        break;
                    case 4: {
                        boolean blocked = false;
                        if (this.world.checkTile(actor, 4, 2, false)) {
                            blocked = true;
                        }

                        if (this.world.findOverlaps(actor, 4, this.world.actors[0], 0, false, false).length > 0) {
                            blocked = true;
                        }

                        // Pushes upward only when something blocks ahead and probe 4,1 is clear.
                        if (blocked && !this.world.checkTile(actor, 4, 1, false)) {
                            this.player.push(0, 2560);
                        }
                        break;
                    }
                    case 5:
                        if ((this.flags & 148) != 0) {
                            if (this.player.stats[18] >= this.thresholds[this.player.stats[24]][1]) {
                                int index;
                                if ((index = this.findAggroEnemyIndex()) != -1) {
                                    this.applyAction(actor, 31, 0);
                                    Actor target = this.world.actors[5][index];
                                    target.stats[11] = 5;
                                    this.setStateFromTable(target, 9);
                                    this.spendCost(1);
                                    break;
                                }

                                this.autoAim = true;
                                actor.vx = this.distanceFor(actor.facing == 2 ? 1 : -1);
                                this.applyAction(actor, 2, 0);
                            }
                            break;
                        }

                        this.autoAim = true;
                        actor.vx = this.distanceFor(actor.facing == 2 ? 1 : -1);
                        this.applyAction(actor, 2, 0);
                        break;
                    case 6: {
                        int index;
                        if ((this.flags & 148) != 0 && this.player.stats[18] >= this.thresholds[this.player.stats[24]][1] && (index = this.findAggroEnemyIndex()) != -1) {
                            this.applyAction(actor, 32, 0);
                            Actor target = this.world.actors[5][index];
                            target.stats[11] = 6;
                            this.setStateFromTable(target, 9);
                            this.spendCost(1);
                        }
                        break;
                    }
                    case 7:
                        this.autoFire = true;
                        this.levelCount = 10;
                        break;
                    default:
                        break;
                }

                return true;
            } else {
                if (this.findAggroEnemyIndex() == -1 && GameData.isKeyPressed(8448)) {
                    this.camera.params[3] = 32;
                    this.applyAction(actor, 25, 0);
                }

                if (GameData.isKeyPressed(4110)) {
                    if (actor.action != 25) {
                        this.autoAim = GameData.isKeyPressed(10);
                        this.applyAction(actor, 2, 0);
                        actor.vx = this.distanceFor(dir);
                    } else if (!this.world.checkTile(actor, 3, 1, false)) {
                        this.camera.params[3] = 0;
                        this.applyAction(actor, 0, 0);
                    }

                    if (turnAround(actor, dir)) {
                        actor.vx = dir * Math.abs(actor.vx);
                    }

                    return true;
                }
            }
        }

        if ((this.actionMode & 2) != 0) {
            if (turnAround(actor, dir)) {
                actor.vx = dir * Math.abs(actor.vx);
            }
        }

        // Mask 0x800002e is actions 1, 2, 3, 5 and 27. In any other action the horizontal speed is
        // clamped to fallSpeed.
        if ((actionBit & 0x800002eL) == 0L) {
            actor.vx = this.clampSpeed(actor.vx, fallSpeed);
        }

        actor.vy += 448;
        boolean aboveGround = true;
        int savedX = actor.posX;
        int savedY = actor.posY;
        if (actor.stats[4] <= 0 && -1 != this.findIndexWithMask(actor, 4, 0, 4194304, 0)) {
            aboveGround = false;
        }

        int colType = this.world.moveActor(actor, null, false, true);
        if (!ArrayUtil.hasFlag(colType, 57)) {
            // Mask 0x8000024 is actions 2, 5 and 27. Outside them, leaving the ground switches to
            // action 3 and lowers mode by 3. Mode is a byte and is not bounded here.
            if ((actionBit & 0x8000024L) == 0L) {
                this.applyAction(actor, 3, 0);
                this.mode -= 3;
            }

            aboveGround = false;
        }

        if (actor.stats[4] <= 0) {
            if (this.world.checkTile(actor, 2, 4, false)) {
                this.launchPlayer(1);
                this.setState(actor, (byte) 9, -1);
                aboveGround = false;
                actor.stats[2] = 5;
            }

            if (-1 != this.findIndexWithMask(actor, 0, 0, 2097152, 2)) {
                this.launchPlayer(0);
                this.setState(actor, (byte) 8, -1);
                aboveGround = false;
                actor.stats[2] = 5;
            }

            if (-1 != this.findNearbyIndex(actor, 5)) {
                aboveGround = false;
            }

            if ((actionBit & 0x8000024L) != 0L) {
                aboveGround = false;
            }

            if (this.world.overlapsAny(actor, 4, this.world.actors[0], 0, false)) {
                aboveGround = false;
            }
        } else {
            aboveGround = false;
        }

        // The respawn point is the position from before moveActor. It is stored only when every
        // check above left aboveGround true: landed, no hazard, no grace ticks, no overlap.
        if (aboveGround) {
            actor.stats[22] = savedX;
            actor.stats[23] = savedY;
        }

        this.collideWith(actor, dir == 0 ? 4 : 1);

        if (previousAction != actor.action) {  // 判断动作编号是否有变化
            return true;
        }

        return false;
    }

    private boolean advanceLevel(Actor actor) {
        this.cursorIndex = this.stage;
        // Leaving by the left edge goes back one stage. On stage 0 the actor is pinned to x 0, but
        // only while moving left.
        if (actor.left < 0) {
            if (this.stage > 0) {
                this.stage--;
                direction3 = 1;
                this.saveState();
                GameData.save(1);
                this.resetLevel(false);
            } else if (actor.vx < 0) {
                actor.setPosition(0, actor.posY);
            }
        } else if (actor.left > this.world.width - 0) {
            // The first call past the right edge only records the stage score and sets hasAnchor.
            // The stage change happens on a later call.
            if (!this.hasAnchor) {
                (new StringBuffer()).append("id_当前关卡号 = ").append(this.stage).append("/date_去过最远关卡 = ").append(this.bestStage).append("/scores[id_当前关卡号] = ").append(this.levelScores[this.stage]).toString();
                // The score of 10 is awarded once per stage, and only on the furthest stage
                // reached or the last one.
                if ((this.stage == this.bestStage || this.stage == this.levelCount - 1) && this.levelScores[this.stage] == 0) {
                    this.levelScores[this.stage] = 10;
                    GameData.setScore(0 + this.stage, this.levelScores[this.stage]);
                    GameData.save(0);
                    (new ScoreRecord(0, this.stage, 10)).record();
                }

                this.hasAnchor = true;
            } else if (this.stage < this.levelCount - 1) {
                // hitCount resets only when leaving the furthest stage reached.
                if (this.stage == this.bestStage) {
                    this.hitCount = 0;
                }

                this.stage++;
                direction3 = 0;
                this.bestStage = this.stage > this.bestStage ? this.stage : this.bestStage;
                this.saveState();
                GameData.save(1);
                this.resetLevel(false);
            } else if (this.stage == this.levelCount - 1) {
                this.countdownActive = false;
                this.stageTimer = 0;
                this.phase = 0;
                this.blocked2 = true;
                direction3 = 0;
                ++this.bestStage;
                if (this.bestStage == 5) {
                    this.player.stats[18] = this.maxHealth;
                    this.player.stats[0] = 20;
                }

                this.saveState();
                GameData.save(1);
            }
        }

        if (this.cursorIndex != this.stage) {
            return true;
        }

        return false;
    }

    private void spendCost(int index) {
        // Indexes outside 0 to 7 do nothing, not even setting the direction bit.
        if (index >= 0 && index <= 7) {
            int cost = this.thresholds[this.player.stats[24]][index];
            if (this.player.stats[18] < cost) {
                this.lastGold = this.player.stats[0];
                // Half the shortfall comes out of stats[0], truncated. Cost 9 with 4 left drains
                // stats[18] to 0 and takes 2 from stats[0]. A shortfall of 1 costs nothing extra.
                int shortfall = (cost - this.player.stats[18]) / 2;
                this.player.stats[18] = 0;
                this.player.stats[0] -= shortfall;
                if (this.player.stats[0] < 0) {
                    this.player.stats[0] = 0;
                }

                this.direction |= 4;
            } else {
                this.player.stats[18] -= cost;
            }

            // The warning shows once per run of achievedFlags bit 512, and only for a positive
            // cost while no text is on screen.
            if (!this.showingText && this.player.stats[18] <= 0 && (this.achievedFlags & 512) == 0 && cost > 0) {
                this.showMessage('K');
                this.achievedFlags |= 512;
            }

            this.direction |= 8;
        }

    }

    /**
     * Always returns true, so callers testing the result always take the branch.
     */
    private boolean applyAction(Actor actor, int action, int keep) {
        int dir = actor.facing == 2 ? 1 : -1;
        // Mask 33554433 is actions 0 and 25. Any other action resets the combo count.
        if ((1L << action & 33554433L) == 0L) {
            this.comboCount = 0;
        }

        switch(action) {
            case 0:
                actor.vy = 0;
                break;
            default:
                break;
            case 1:
                actor.vx = this.speedFor(dir);
                break;
            case 2:
                actor.vy = -4096;
                break;
            case 4:
                this.autoAim = false;
                break;
            case 5:
                this.actionMode = 0;
                this.autoAim = true;
                actor.animation = 15;
                actor.vx = dir * 2560;
                break;
            case 6:
            case 7:
            case 9:
                this.actionMode = 0;
                actor.vx = dir * 1024;
                break;
            case 10:
                actor.stats[4] = 30;
                actor.stats[7] = 30;
                break;
            case 11:
                actor.vy = -3072;
                break;
            case 15:
            case 16:
            case 18:
                this.actionMode = 0;
                break;
            case 17:
                actor.vx = dir * -768;
                actor.vy = -1536;
                break;
            case 19:
                actor.vx = 0;
                this.actionMode = 0;
                break;
            case 20:
                // With the maximum count, hazard checks gated on stats[4] stay skipped
                // indefinitely.
                actor.stats[4] = Integer.MAX_VALUE;
                this.camera.following = false;
                actor.vx = 0;
                actor.animation = 16;
                this.actionMode = 0;
                break;
            case 21:
                this.camera.following = false;
                actor.vx = 0;
                actor.animation = 5;
                this.actionMode = 0;
                break;
            case 22:
                this.camera.following = true;
                actor.vx = 0;
                actor.animation = 0;
                this.actionMode = 0;
                break;
            case 23:
                this.actionMode = 0;
                break;
            case 25:
            case 29:
                actor.vx = 0;
                actor.vy = 0;
                break;
            case 26:
            case 27:
                this.actionMode = 0;
                break;
            case 28:
                actor.animation = 0;
                this.camera.following = false;
                break;
            case 31:
            case 32:
                this.actionMode = 0;
        }

        long actionBit;
        // Mask 5139 is actions 0, 1, 4, 10 and 12. These restore mode to columnCount.
        if (((actionBit = 1L << action) & 5139L) != 0L) {
            this.mode = this.columnCount;
        }

        actor.startAction(action, keep);
        // Mask 0x880080 is actions 7, 19 and 23. The effect is placed at the centre of frame box
        // 3, pushed forward by that box's height in the facing direction.
        if ((actionBit & 0x880080L) != 0L) {
            int effectX = actor.left + actor.frames.boxX(3) + (actor.frames.boxWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * actor.frames.boxHeight(3);
            int effectY = actor.top + actor.frames.boxY(3) + (actor.frames.boxHeight(3) >> 1);
            this.addEffect(new int[]{3, 3, effectX, effectY});
        }

        return true;
    }
}
