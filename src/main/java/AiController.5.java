public final class AiController implements Renderable {
   private Actor player;
   public Level world;
   public String[] messages = new String[0];
   private int[] reductionTable;
   private int[] costTable;
   private int flags = 0;
   public byte direction2 = 1;
   public byte maxSpeed = 5;
   private int stage = 0;
   public boolean paused = false;
   public Camera camera;
   public boolean countdownActive = false;
   public boolean active = false;
   public boolean endingMode = false;
   public boolean blocked2 = false;
   public boolean alarmActive = false;
   public byte direction3;
   private int actionMode = 6;
   private byte[][] patrolPath;
   private static final int fallSpeed = -RandomUtil.ratio(3, 600);
   public byte columnCount = 4;
   /**
    * Field initializers run in declaration order, so mode takes 4 from columnCount. Declaring mode
    * first would leave it at 0.
    */
   public byte mode = this.columnCount;
   public int centerX = 0;
   public int baseY = 0;
   public int listX = 0;
   public int listY = 0;
   public int bonus = 0;
   public int bitmask = 0;
   public boolean autoFire = false;
   public int blinkCounter = 0;
   public int lastTick = 0;
   public int bonus2 = 0;
   public int contentWidth = 0;
   public int angle = 0;
   public int direction;
   private int lastGold;
   public static byte[] bytesCache;
   public static byte[][][] digitShapes;

   private void updateStateOne(Actor actor, int tick) {
      // timers[2] is a delay that skips the whole update while it is positive, counting down by
      // one per tick. A value of 3 skips three ticks.
      if(actor.timers[2] > 0) {
         --actor.timers[2];
      } else {
         byte previousState = actor.state;
         switch(actor.state) {
         case 1:
            this.chaseTarget(actor, 22);
            // chaseTarget may move the actor to state 22. From state 1 that is replaced at once by
            // state 2, so state 1 never ends in 22.
            if(actor.state == 22) {
               actor.setState(2);
            }

            this.attachTo(actor, this.world.actors[3], 2);
            break;
         case 2:
            this.fireAndWait(actor, tick, 24, -1, 0, 4, 3);
            break;
         case 3:
            this.riseUntilLanding(actor, 32);
            if(actor.state == 32) {
               actor.timers[19] = actor.homeX;
            }
            break;
         case 4:
            this.chaseTarget(actor, 22);
            break;
         case 5:
         case 13:
         case 14:
         case 16:
         case 17:
         case 18:
         case 20:
         case 21:
         case 24:
         case 26:
         case 29:
         default:
            break;
         case 6:
         case 7:
         case 8:
            this.trackPlayer(actor, 6, 7);
            break;
         case 9:
            this.followPath(actor, 14, 6);
            break;
         case 10:
            this.updateWalk(actor, 12);
            break;
         case 11:
            this.updateWalk(actor, 12);
            break;
         case 12:
            this.updateTimedFall(actor, 4);
            break;
         case 15:
            this.decrementTimer(actor, 10);
            break;
         case 22:
            this.chaseTarget(actor, 1);
            this.attachTo(actor, this.world.actors[3], 2);
            break;
         case 23:
            this.updateLanding(actor, 2);
            break;
         case 25:
            this.dashToPlayer(actor);
            break;
         case 27:
            this.endActor(actor, 1);
            break;
         case 28:
            actor.timers[9] = -1;
            this.updateWalk(actor, 12);
            break;
         case 30:
            this.waitThenSetState(actor, 31);
            break;
         case 31:
            this.wander(actor);
            if(-1 != this.findNearbyIndex(actor, 3)) {
               this.setStateFromTable(actor, 10);
            }
            break;
         case 32:
            this.waitThenSetState(actor, 4);
         }

         // This runs only when the state changed during this tick and landed on 4, 22, 1 or 31. It
         // records the current position as an anchor in timers[13]/[14] and resets
         // timers[15]/[16]. It also aligns velX with facing, where facing 2 gives positive.
         if(previousState != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.timers[13] = actor.fixedX;
            actor.timers[14] = actor.fixedY;
            actor.timers[15] = 20;
            actor.timers[16] = 10;
            actor.velX = (actor.facing == 2?1:-1) * Math.abs(actor.velX);
         }

      }
   }

   /**
    * Most cases set timers[5] before delegating because riseUntilLanding switches on it. For
    * example, 5 means decelerate horizontally and 20 means count down.
    */
   private void updateStateTwo(Actor actor, int tick) {
      if(actor.timers[2] > 0) {
         --actor.timers[2];
      } else {
         byte previousState = actor.state;
         switch(actor.state) {
         case 1:
            this.chaseTarget(actor, 22);
            if(actor.state == 22) {
               actor.setState(2);
            }

            this.attachTo(actor, this.world.actors[3], 2);
            break;
         case 2:
            actor.timers[5] = 5;
            this.fireAndWait(actor, tick, 25, 6, 2, 24, actor.frames[2].length - 1);
            break;
         case 3:
            actor.timers[5] = 5;
            this.riseUntilLanding(actor, 32);
            break;
         case 4:
            actor.timers[5] = 20;
            this.chaseTarget(actor, 22);
            break;
         case 5:
         case 13:
         case 16:
         case 18:
         case 19:
         case 20:
         case 21:
         case 25:
         case 26:
         case 29:
         case 30:
         case 31:
         default:
            break;
         case 6:
         case 7:
         case 8:
            this.trackPlayer(actor, 6, 7);
            break;
         case 9:
            this.followPath(actor, 14, 6);
            break;
         case 10:
            actor.timers[5] = 5;
            this.updateWalk(actor, 12);
            break;
         case 11:
            this.updateWalk(actor, 12);
            break;
         case 12:
            actor.timers[5] = 5;
            this.updateTimedFall(actor, 4);
            break;
         case 14:
            actor.timers[5] = 20;
            this.updateHurt(actor);
            break;
         case 15:
            actor.timers[5] = 5;
            this.decrementTimer(actor, 10);
            break;
         case 17:
            actor.timers[5] = 20;
            this.countdownThen(actor, 4);
            break;
         case 22:
            actor.timers[5] = 20;
            this.chaseTarget(actor, 1);
            this.attachTo(actor, this.world.actors[3], 23);
            break;
         case 23:
            actor.timers[5] = 5;
            this.updateFacing(actor, 2);
            break;
         case 24:
            actor.timers[5] = 5;
            this.updateLanding(actor, 4);
            break;
         case 27:
            this.endActor(actor, 1);
            break;
         case 28:
            actor.timers[9] = -1;
            this.updateWalk(actor, 12);
            break;
         case 32:
            actor.timers[5] = 5;
            this.waitThenSetState(actor, 4);
         }

         // Same entry hook as in updateStateOne, but with 25 and 12 in timers[15] and timers[16].
         if(previousState != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.timers[13] = actor.fixedX;
            actor.timers[14] = actor.fixedY;
            actor.timers[15] = 25;
            actor.timers[16] = 12;
            actor.velX = (actor.facing == 2?1:-1) * Math.abs(actor.velX);
         }

      }
   }

   private void updateAir(Actor actor, int tick) {
      if(actor.timers[2] > 0) {
         --actor.timers[2];
      } else {
         int moveFlags = 0;
         // States 19 to 21 move before the switch so that glideStep in state 20 can see this
         // tick's moveFlags. The column samples half the anim x-offset ahead in the direction of
         // travel. With posX 100, offset 20, positive velX and tileSize 16, that gives (100 + 10)
         // / 16 = 6.
         if(actor.state == 19 || actor.state == 20 || actor.state == 21) {
            moveFlags = this.world.moveActor(actor, (Actor)null, false);
            int column = (actor.posX + (actor.anim.offsetX(3) >> 1) * (actor.velX >= 0?1:-1)) / this.world.tileSize;
            if(Math.abs(column - actor.timers[19]) >= actor.range || (moveFlags & 6) != 0) {
               // The new home column is set one tile back against the direction of travel.
               actor.timers[19] = column + (actor.velX > 0?-1:1);
               this.setStateFromTable(actor, 1);
            }
         }

         switch(actor.state) {
         case 1:
            // The gravity step is 448 per tick. Positions are shifted left by 8, so this is 1.75
            // pixels per tick.
            actor.velY += 448;
            int landFlags = this.world.moveActor(actor, (Actor)null, false);
            if((landFlags & 57) == 0) {
               actor.setVelocity(0, 0);
            } else {
               actor.setVelocity(3, 3);
            }

            // Above 10 the method returns before the switch. At exactly 10 the state becomes 2,
            // and below 0 the table switches to 19. A counter of 12 therefore needs two ticks to
            // reach state 2.
            --actor.counter;
            if(actor.counter > 10) {
               return;
            }

            if(actor.counter == 10) {
               actor.setState(2);
            } else if(actor.counter < 0) {
               this.setStateFromTable(actor, 19);
               actor.velX = (actor.facing == 2?1:-1) * Math.abs(actor.velX);
            }
            break;
         case 2:
         case 4:
         case 5:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 29:
         case 30:
         case 31:
         default:
            break;
         case 3:
            this.riseUntilLanding(actor, 32);
            break;
         case 6:
         case 7:
         case 8:
            this.trackPlayer(actor, 6, 7);
            break;
         case 9:
            this.followPath(actor, 14, 6);
            break;
         case 10:
         case 11:
            this.updateWalk(actor, 12);
            break;
         case 12:
            this.updateTimedFall(actor, 19);
            break;
         case 19:
            this.patrolStep(actor);
            if(actor.state == 20) {
               actor.velX = (actor.facing == 2?1:-1) * Math.abs(actor.velX);
            }
            break;
         case 20:
            this.glideStep(actor, moveFlags);
            break;
         case 21:
            this.triggerOnReady(actor);
            if(actor.state == 19) {
               actor.velX = (actor.facing == 2?1:-1) * Math.abs(actor.velX);
            }
            break;
         case 27:
            this.endActor(actor, 1);
            break;
         case 28:
            actor.timers[9] = -1;
            this.updateWalk(actor, 12);
            break;
         case 32:
            this.waitThenSetState(actor, 20);
         }

      }
   }

   private void updateStateThree(Actor actor, int tick) {
      if(actor.timers[2] > 0) {
         --actor.timers[2];
      } else {
         switch(actor.state) {
         case 0:
            this.chaseOnGround(actor, 23, 1);
            break;
         case 1:
            this.resetFacing(actor, 0);
            this.attachTo(actor, this.world.actors[3], 23);
            break;
         case 2:
            this.fireAndWait(actor, tick, 8, -1, 0, 16, 3);
            if(actor.counter <= 0) {
               actor.timers[6] = 2;
               this.setStateFromTable(actor, 16);
            }
            break;
         case 3:
            this.riseUntilLanding(actor, 32);
            break;
         case 4:
            this.waitForTimer(actor, 0);
            break;
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 15:
         case 19:
         case 20:
         case 21:
         case 22:
         case 24:
         case 25:
         case 26:
         case 28:
         case 29:
         case 30:
         case 31:
         default:
            break;
         case 14:
            this.updateHurt(actor);
            break;
         case 16:
            // Post-decrement compares the old value, so the state changes only once the old value
            // is negative. A counter of 2 checks 2, 1, 0 and then -1, so it switches on the fourth
            // call.
            if(actor.counter-- < 0) {
               this.setStateFromTable(actor, 17);
            }
            break;
         case 17:
            this.countdownThen(actor, 4);
            break;
         case 18:
            this.updateWait(actor);
            break;
         case 23:
            this.waitAndMaybeSettle(actor, 2, false);
            break;
         case 27:
            this.endActor(actor, 1);
            break;
         case 32:
            this.waitThenSetState(actor, 4);
         }

      }
   }

   private void updateStateFour(Actor actor, int tick) {
      if(actor.timers[2] > 0) {
         --actor.timers[2];
      } else {
         switch(actor.state) {
         case 0:
            this.chaseOnGround(actor, 23, 1);
            break;
         case 1:
            this.resetFacing(actor, 0);
            this.attachTo(actor, this.world.actors[3], 23);
            break;
         case 2:
            this.fireAndWait(actor, tick, 4, 6, 2, 4, 0);
            // The helpers in states 2, 4 and 23 do not apply gravity, so this stage adds it and
            // moves the actor afterwards.
            actor.velY += 448;
            this.world.moveActor(actor, (Actor)null, false);
            break;
         case 3:
            this.riseUntilLanding(actor, 32);
            break;
         case 4:
            this.waitAndMaybeSettle(actor, 0, false);
            actor.velY += 448;
            this.world.moveActor(actor, (Actor)null, false);
            break;
         case 5:
            this.knockBack(actor, tick, 6, 2, 4);
            break;
         case 6:
         case 7:
         case 8:
            this.trackPlayer(actor, 6, 7);
            break;
         case 9:
            this.followPath(actor, 14, 6);
            break;
         case 10:
         case 11:
            this.updateWalk(actor, 12);
            break;
         case 12:
            this.updateTimedFall(actor, 13);
            break;
         case 13:
            this.advanceCounter(actor, 1);
            break;
         case 14:
            this.updateHurt(actor);
            break;
         case 15:
            this.decrementTimer(actor, 10);
            break;
         case 23:
            this.waitAndMaybeSettle(actor, 2, false);
            actor.velY += 448;
            this.world.moveActor(actor, (Actor)null, false);
            break;
         case 27:
            actor.timers[10] = 0;
            // A split happens only when timers[8] is 1. The left piece copies home and range from
            // the parent; the right piece does not.
            if(actor.timers[8] == 1) {
               Actor leftPiece = this.world.pool[18].acquire();
               leftPiece.setPosition(actor.fixedX, actor.fixedY);
               this.setAnimation(leftPiece, 9, this.stage);
               leftPiece.timers[5] = 5;
               leftPiece.timers[9] = -1;
               leftPiece.homeX = actor.homeX;
               leftPiece.homeY = actor.homeY;
               leftPiece.timers[18] = 100;
               leftPiece.timers[19] = leftPiece.homeX;
               leftPiece.range = actor.range;
               leftPiece.followers = new Actor[5];
               // setStateFromTable runs before velX is assigned, so the fixed speeds of -2560 and
               // 2560 (10 pixels per tick) win over whatever the state sets.
               this.setStateFromTable(leftPiece, 10);
               leftPiece.velX = -2560;
               // The left piece is added only when isOccupied reports false. The right piece is
               // always added.
               if(!this.world.isOccupied(actor, 3, 1, false)) {
                  this.world.addActor(5, leftPiece);
               }

               Actor rightPiece = this.world.pool[19].acquire();
               rightPiece.setPosition(actor.fixedX, actor.fixedY);
               this.setAnimation(rightPiece, 10, this.stage);
               rightPiece.timers[5] = 5;
               rightPiece.timers[9] = -1;
               rightPiece.timers[18] = 100;
               rightPiece.followers = new Actor[5];
               // The right piece is turned to face the player before its state is chosen.
               turnAround(rightPiece, rightPiece.posX < this.player.posX?1:-1);
               this.setStateFromTable(rightPiece, 10);
               rightPiece.velX = 2560;
               this.world.addActor(5, rightPiece);
            }

            this.endActor(actor, 1);
            break;
         case 28:
            actor.timers[9] = -1;
            this.updateWalk(actor, 12);
            break;
         case 29:
            this.updateFall(actor, 32);
            break;
         case 32:
            this.waitThenSetState(actor, 1);
            // If the table sends the actor to state 1 while it faces the same way as the player,
            // it goes to state 2 instead.
            if(actor.state == 1 && actor.facing == this.player.facing) {
               actor.setState(2);
            }
         }

      }
   }

   private void updateAim(Actor source, int poolIndex) {
      Actor shot = this.world.pool[poolIndex].acquire();
      // The addition binds before the shift, so this is (posX + offset) << 8.
      shot.setPosition(source.posX + source.anim.offsetX(3) << 8, source.posY + source.anim.offsetY(3) << 8);
      shot.facing = source.facing;
      switch(shot.kind) {
      case 27:
         shot.velX = (shot.facing == 2?1:-1) * 1024;
         shot.velY = -3072;
         break;
      default:
         shot.velX = (source.facing == 2?1:-1) * 1280;
         shot.velY = 0;
      }

      // Shots whose facing is 6 start in state 2.
      if(shot.facing == 6) {
         shot.setState(2);
      }

      shot.owner = source;
      shot.timers[3] = source.posX;
      shot.timers[4] = source.posY;
      shot.timers[5] = 20;
      this.world.addActor(6, shot);
   }

   private void advanceCounter(Actor actor, int nextState) {
      actor.velY += 448;
      this.world.moveActor(actor, (Actor)null, false);
      if(actor.counter-- < 0) {
         this.setStateFromTable(actor, nextState);
      }

   }

   private void updateTimedFall(Actor actor, int nextState) {
      actor.velY += 448;
      actor.velX = decelerate(actor.velX, fallSpeed);
      this.world.moveActor(actor, (Actor)null, false);
      --actor.counter;
      if(actor.counter < 0) {
         actor.timers[13] = actor.fixedX;
         this.setStateFromTable(actor, nextState);
      }

   }

   private void updateFall(Actor actor, int nextState) {
      actor.velX = decelerate(actor.velX, fallSpeed);
      int moveFlags = this.world.moveActor(actor, (Actor)null, false);
      if(-1 != this.attackTarget(actor, 5, 5, 7, 13, 5)) {
         actor.timers[12] += 100;
         this.applyCost(actor, (byte)7, -1);
         this.setStateFromTable(actor, nextState);
      }

      // Any of the three conditions ends the fall, and each one calls setStateFromTable, so one
      // tick may call it up to three times.
      if(ArrayUtil.hasFlag(moveFlags, 6)) {
         this.setStateFromTable(actor, nextState);
      }

      if(actor.velX == 0) {
         this.setStateFromTable(actor, nextState);
      }

   }

   private void updateWalk(Actor actor, int nextState) {
      actor.velY += 448;
      // In this method facing 2 gives negative velX, the reverse of the sign rule used in the
      // state updates.
      actor.velX = (actor.facing == 2?-1:1) * Math.abs(actor.velX);
      int moveFlags = this.world.moveActor(actor, (Actor)null, false);
      if(ArrayUtil.hasFlag(moveFlags, 7)) {
         // Camera shake is 0 in state 28 and 4 otherwise.
         this.camera.shake[0] = actor.state == 28?0:4;
         this.applyCost(actor, (byte)8, 1);
         if(actor.timers[0] > 0) {
            this.setStateFromTable(actor, nextState);
            // When the actor survives with health left, timers[14] is set 10 pixels (2560) above
            // the current fixed y.
            actor.timers[14] = actor.fixedY - 2560;
         }
      }

      if(-1 != this.attackTarget(actor, 5, 5, 11, 13, 5)) {
         actor.timers[12] += 100;
         this.applyCost(actor, actor.state == 11?(byte)9:(byte)11, 1);
      }

      actor.move();
   }

   /**
    * Kind 0 pays from costTable; every other kind takes damage from reductionTable. An index
    * outside the table returns false and changes nothing. The method returns true only when the
    * hit ends the actor.
    */
   private boolean applyCost(Actor actor, byte costIndex, int hitMode) {
      if(actor.kind == 0) {
         if(costIndex < 0 || costIndex >= this.costTable.length) {
            return false;
         }

         this.lastGold = actor.timers[0];
         // Flag 8192 lowers the cost by 1, never below 0. lastGold keeps the value from before the
         // subtraction.
         int cost = this.costTable[costIndex] + ((this.flags & 8192) != 0?-1:0);
         if(cost < 0) {
            cost = 0;
         }

         if(cost != 0) {
            this.addEffect(new int[]{4, 15, cost, this.player.posX, this.player.posY, 0, -1});
         }

         actor.timers[0] -= cost;
         this.direction |= 4;
         // Kind 0 survives at exactly 0, while other kinds end at 0 or below (line 672).
         if(actor.timers[0] < 0) {
            this.applyAction(actor, 28, 0);
            int enemyIndex = this.findAggroEnemyIndex();
            if(enemyIndex != -1) {
               Actor enemy = this.world.actors[5][enemyIndex];
               enemy.timers[9] = -1;
               this.setStateFromTable(enemy, 10);
            }

            return true;
         }
      } else {
         if(costIndex < 0 || costIndex >= this.reductionTable.length) {
            return false;
         }

         // Flags 512 and 2048 each add 1 to the damage. A table value of 2 with both flags set
         // deals 4.
         int damage = this.reductionTable[costIndex] + ((this.flags & 512) != 0?1:0) + ((this.flags & 2048) != 0?1:0);
         if(damage < 0) {
            damage = 0;
         }

         actor.timers[0] -= damage;
         if(damage != 0) {
            this.addEffect(new int[]{4, 15, damage, actor.posX, actor.posY, 0, -1});
         }

         // In states 10 and 15, any hit ends every kind except 18 and 19, regardless of remaining
         // health.
         if((actor.state == 15 || actor.state == 10) && actor.kind != 18 && actor.kind != 19) {
            actor.timers[0] = -1;
            if(actor.state == 15) {
               actor.timers[8] = 0;
            }
         }

         if(actor.timers[0] <= 0) {
            if(this.setStateFromTable(actor, 27)) {
               return true;
            }
         } else if(hitMode != -1 && hitMode != -2) {
            this.spawnRing(actor, 0, 46080, 0, 3840);
         }
      }

      return false;
   }

   private void followPath(Actor actor, int hitState, int endState) {
      // Each patrolPath row holds x,y pairs read at timers[12] and timers[12]+1, so rows need even
      // length. Adding 100 to timers[12] pushes it past the end, which hands the actor to the
      // moveTowardTarget branch on the next tick.
      if(actor.timers[12] < this.patrolPath[actor.timers[11]].length) {
         int offsetX = this.player.anim.offsetX(3);
         int offsetY = this.player.anim.offsetY(3);
         // The waypoint x is mirrored by player facing: facing 2 adds the offset and any other
         // facing subtracts it.
         int targetX = (this.player.facing == 2?1:-1) * this.patrolPath[actor.timers[11]][actor.timers[12]] + offsetX + this.player.posX - this.getTravelRight(actor) << 8;
         int targetY = this.patrolPath[actor.timers[11]][actor.timers[12] + 1] + this.player.posY + offsetY - this.getTravelBottom(actor) << 8;
         // Velocity is the whole remaining gap, so one moveActor call reaches the waypoint unless
         // the move is blocked.
         actor.velX = targetX - actor.fixedX;
         actor.velY = targetY - actor.fixedY;
         actor.timers[12] += 2;
         int moveFlags = this.world.moveActor(actor, (Actor)null, true);
         if(-1 != this.attackTarget(actor, 5, 5, 7, 13, 5)) {
            actor.timers[12] += 100;
            this.applyCost(actor, (byte)7, 1);
         } else if(actor.kind == 11 && this.distance(this.player.fixedX, this.player.fixedY, actor.fixedX, actor.fixedY) >= 12800) {
            if(this.setStateFromTable(actor, 25)) {
               actor.timers[13] = actor.fixedX;
               actor.timers[14] = actor.fixedY;
               this.applyAction(this.player, 12, 0);
               int dx = actor.posX + this.getTravelRight(actor) - (this.player.posX + this.player.anim.offsetX(3));
               int dy = actor.posY + this.getTravelBottom(actor) - (this.player.posY + this.player.anim.offsetY(3));
               int absX = Math.abs(dx << 8);
               int absY = Math.abs(dy << 8);
               this.player.timers[12] = RandomUtil.sqrt(RandomUtil.multiply(absX, absX) + RandomUtil.multiply(absY, absY));
               this.player.timers[14] = actor.posX + this.getTravelRight(actor) << 8;
               this.player.timers[15] = actor.posY + this.getTravelBottom(actor) << 8;
               this.player.timers[16] = 0;
               this.player.timers[13] = RandomUtil.angle((this.player.posX + this.player.anim.offsetX(3) << 8) - this.player.timers[14], (this.player.posY + this.player.anim.offsetY(3) << 8) - this.player.timers[15]);
               this.player.timers[11] = 0;
            }

            // This returns even when setStateFromTable fails, so actor.move() is skipped for a
            // kind 11 actor that is 50 pixels (12800 = 50 << 8) or more away.
            return;
         }

         // Flags are checked in priority order: mask 6 first, then bit 1, then bit 64. Only one
         // branch runs per tick.
         if((moveFlags & 6) != 0) {
            this.camera.shake[1] = 4;
            actor.timers[12] += 100;
            this.applyCost(actor, (byte)7, 1);
         } else if((moveFlags & 1) != 0) {
            this.camera.shake[0] = 4;
            actor.timers[12] += 100;
            this.applyCost(actor, (byte)7, 1);
         } else if((moveFlags & 64) != 0) {
            actor.timers[12] += 100;
            if(this.distance(this.player.fixedX, this.player.fixedY, actor.fixedX, actor.fixedY) < 12800) {
               this.camera.shake[0] = 4;
               this.applyCost(actor, (byte)7, 1);
               return;
            }

            if(this.setStateFromTable(actor, hitState)) {
               this.applyAction(this.player, 12, 0);
               actor.velX = 0;
               actor.velY = -256;

               // step upward until the 0x40 contact flag is reported
               while((this.world.moveActor(actor, (Actor)null, false) & 64) == 0) {
                  ;
               }

               int dx = actor.posX + this.getTravelRight(actor) - (this.player.posX + this.player.anim.offsetX(3));
               int dy = actor.posY + this.getTravelBottom(actor) - (this.player.posY + this.player.anim.offsetY(3));
               int absX = Math.abs(dx << 8);
               int absY = Math.abs(dy << 8);
               this.player.timers[12] = RandomUtil.sqrt(RandomUtil.multiply(absX, absX) + RandomUtil.multiply(absY, absY));
               this.player.timers[14] = actor.posX + this.getTravelRight(actor) << 8;
               this.player.timers[15] = actor.posY + this.getTravelBottom(actor) << 8;
               this.player.timers[16] = 0;
               this.player.timers[13] = RandomUtil.angle((this.player.posX + this.player.anim.offsetX(3) << 8) - this.player.timers[14], (this.player.posY + this.player.anim.offsetY(3) << 8) - this.player.timers[15]);
               // timers[25] receives a copy of the angle only in this branch. The branch at 697
               // leaves it untouched.
               this.player.timers[25] = this.player.timers[13];
               this.player.timers[11] = 0;
               return;
            }
         }
      } else {
         int[] result;
         // Element 0 of the result is 1 on arrival. The path index is then reset and timers[9]
         // becomes 1.
         if((result = this.moveTowardTarget(actor, this.player, this.player.anim.offsetX(3), this.player.anim.offsetY(3), this.getTravelRight(actor), this.getTravelBottom(actor)))[0] == 1) {
            actor.timers[9] = 1;
            actor.timers[12] = 0;
            this.setStateFromTable(actor, endState);
         }

         this.addEffect(new int[]{2, 1, actor.posX + this.getTravelRight(actor), actor.posY + this.getTravelBottom(actor), this.player.posX + this.player.anim.offsetX(3), this.player.posY + this.player.anim.offsetY(3)});
      }

      actor.move();
   }

   private void decrementTimer(Actor actor, int nextState) {
      if(actor.counter-- < 0) {
         this.setStateFromTable(actor, nextState);
      }

      actor.move();
   }

   private void updateHurt(Actor actor) {
      this.addEffect(new int[]{2, 1, actor.posX + this.getTravelRight(actor), actor.posY + this.getTravelBottom(actor), this.player.posX + this.player.anim.offsetX(3), this.player.posY + this.player.anim.offsetY(3)});
   }

   private void trackPlayer(Actor actor, int idleState, int activeState) {
      if(this.player.stage == 0) {
         // Player stage 0 selects idleState. Stages 1, 2, 3, 25 and 27 select activeState, and any
         // other stage keeps the current state.
         this.setStateFromTable(actor, idleState);
      } else if(this.player.stage == 1 || this.player.stage == 2 || this.player.stage == 27 || this.player.stage == 25 || this.player.stage == 3) {
         this.setStateFromTable(actor, activeState);
      }

      // When the actor faces the same way as the player, the current state is saved in timers[6]
      // for updateWait to restore. If state 18 is not available, the actor falls back to
      // setState(2).
      if(this.player.facing == actor.facing) {
         actor.timers[6] = actor.state;
         if(!this.setStateFromTable(actor, 18)) {
            actor.setState(2);
         }
      }

      int offsetX = 0;
      int offsetY = 0;
      // In player stage 27 the actor pins to the player's raw position without the anim offset.
      if(this.player.stage == 27) {
         offsetX = 0;
         offsetY = 0;
      } else {
         offsetX = this.player.anim.offsetX(3);
         offsetY = this.player.anim.offsetY(3);
      }

      actor.setPosition(this.player.posX + offsetX - this.getTravelRight(actor) << 8, this.player.posY + offsetY - this.getTravelBottom(actor) << 8);
      actor.move();
   }

   /**
    * timers[5] values other than 5, 10, 20 and 30 leave the actor in place, so it never leaves
    * this state.
    */
   private void riseUntilLanding(Actor actor, int nextState) {
      // timers[5] selects how the actor comes to rest
      switch(actor.timers[5]) {
      case 5:
         actor.velX = decelerate(actor.velX, fallSpeed);
         if(actor.velX == 0) {
            this.setStateFromTable(actor, nextState);
         }

         this.world.moveActor(actor, (Actor)null, false);
         break;
      case 10:
         actor.velY += 448;
         if(ArrayUtil.hasFlag(this.world.moveActor(actor, (Actor)null, false), 57)) {
            this.setStateFromTable(actor, nextState);
         }
         break;
      case 20:
      case 30:
         if(actor.counter-- < 0) {
            this.setStateFromTable(actor, nextState);
            if(actor.followers[0] != null) {
               // followers[0] is consulted once and then cleared.
               if(actor.facing == actor.followers[0].facing) {
                  this.setStateFromTable(actor, 18);
               }

               actor.followers[0] = null;
            }
         }
         break;
      default:
         break;
      }
   }

   private void updateWait(Actor actor) {
      if(actor.isFinished()) {
         // This restores the state saved at line 791 once the animation finishes.
         this.setStateFromTable(actor, actor.timers[6]);
         actor.setState(2);
      }

   }

   private void waitForTimer(Actor actor, int nextState) {
      if(actor.timers[3] > 0) {
         --actor.timers[3];
      } else {
         this.setStateFromTable(actor, nextState);
      }

   }

   private void updateGlide(Actor actor) {
      actor.velY += 448;
      actor.velX = 1280 * (actor.facing == 2?1:-1);
      int moveFlags;
      if(((moveFlags = this.world.moveActor(actor, (Actor)null, false)) & 6) != 0) {
         // With facing 0, the next tick's velX is negative, because only facing 2 moves positive
         // here.
         actor.facing = 0;
         this.applyCost(actor, (byte)6, 1);
      }

      if(-1 != this.attackTarget(actor, 3, 5, 7, 5, 2)) {
         this.applyCost(actor, (byte)6, 1);
      }

      // The actor is removed when off-screen, yet move() is still called on it below.
      if(this.camera.isOffScreen(actor)) {
         this.world.removeActor(5, actor);
      }

      actor.move();
   }

   /**
    * The player's action is restored only if timers[9] is not -1, which state 28 sets before
    * walking. A reason of -1 skips the ring and effect. Removal comes last because the spawns read
    * the actor's position and facing.
    */
   private void endActor(Actor actor, int reason) {
      actor.timers[10] = 0;
      if(actor.timers[9] != -1) {
         this.actionMode = 6;
         this.applyAction(this.player, 0, 0);
      }

      if(reason != -1) {
         this.spawnRing(actor, 0, 69120, 0, 3840);
         this.spawnEffect(actor.posX, actor.posY, actor.facing, 13, 5);
      }

      // Projectiles are spawned everywhere except stage 4 and kinds 12 and 19.
      if(this.stage != 4 && actor.kind != 19 && actor.kind != 12) {
         this.spawnProjectiles(actor);
      }

      this.world.removeActor(5, actor);
   }
}
