public final class AiController implements Renderable {
	private Actor player;
	public Level world;
	public String[] messages = new String[0];
	private int flags = 0;
	public byte difficulty = 1;
	public byte volume = 5;
	public static int[][] mapData;
	private int stage = 0;
	public Hud hud;
	private int[] levelScores;
	public boolean paused = false;
	public Camera camera;
	public boolean showingText = false;
	public boolean exitBlocked = false;
	public boolean cameraLocked = false;
	public boolean cameraPanning = false;
	public boolean cameraScripted = false;
	public boolean scriptedScene = false;
	public byte direction3;
	private int bestStage = 0;
	private int bonus3 = 0;
	private int hitCount = 0;
	private int extra = 0;
	private int selectedWeapon = 6;
	public byte columns = columnCount;
	private int achievedFlags = 0;
	private int levelCount = 10;
	public int bonus = 0;
	public int combo = 0;
	public int kills = 0;
	public int coins = 0;
	public int elapsed = 0;
	public int lastTick = 0;
	public int blinkCounter = 0;
	public int direction;
	private boolean stageCleared;

	private void updateEntity(final int index) {
		Actor actor;
		// states in which contact with the enemy does not hurt, unless a strong enemy is stunned
		if ((actor = this.world.layers[5][index]).state != 6 && actor.state != 7 && actor.state != 8 && actor.state != 3 && actor.state != 12 && actor.state != 27 && actor.state != 26
				&& actor.state != 9 && actor.state != 29 && actor.state != 28 && actor.state != 11 && actor.state != 32 && actor.state != 13 && actor.state != 15
				&& actor.state != 10 && actor.state != 14 && actor.state != 25 && actor.type != 23 && actor.type != 28 || (actor.state == 14 && actor.vars[5] > 10)) {
			this.attackTarget(actor, 3, 5, 5, 5, 2);
		}
		if (this.world.touches(actor, 2, 4, false)) {
			this.applyDamage(actor, (byte) 6, 1);
		}
		switch (actor.type) {
			default: {
				return;
			}
			case 2: {
				this.updateWalker(actor, index);
				return;
			}
			case 19: {
				this.updateAttack(actor, index);
				return;
			}
			case 16: {
				this.updateMoveA(actor, index);
				return;
			}
			case 15: {
				this.updateMoveB(actor, index);
				return;
			}
			case 23: {
				this.updateFlyer(actor, index);
				return;
			}
			case 28: {
				this.updateShooter(actor, index);
				return;
			}
			case 18: {
				this.updateAttackTwo(actor, index);
				return;
			}
			case 12: {
				this.updateMoveC(actor, index);
				return;
			}
			case 7: {
				this.updateCharger(actor, index);
				return;
			}
			case 11: {
				this.updateThrower(actor, index);
				return;
			}
			case 10:
				try {
					// Exceptions from the boss update are printed and dropped, so the remaining
					// actors still update.
					this.updateBoss(actor, index);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			case 9: {
				this.updateLeaper(actor, index);
				return;
			}
		}
		
	}

	private void updateCharacters() {
		// nothing moves while the player is in one of these actions
		if ((0x10300000L & 1L << this.player.action) != 0x0L) {
			return;
		}
		if (this.showingText) {
			return;
		}
		if (GameData.state == 3) {
			return;
		}
		for (int i = this.world.layers[5].length - 1; i >= 0; --i) {
			final Actor actor = this.world.layers[5][i];
			this.updateEntity(i);
			// vars[18] counts down only while offscreen, so a spawn starting at 100 can be hidden
			// after 101 offscreen frames. Actors with vars[9] other than -1, and all actors on
			// stage 4, are never hidden this way.
			if (this.camera.isOffscreen(actor)) {
				--actor.vars[18];
			}
			this.hideIfOffscreen(actor, 5, (actor.vars[18] < 0 || this.isBelowBottom(actor)) && actor.vars[9] == -1 && this.stage != 4);
		}
	}

	private boolean isBelowBottom(final Actor actor) {
		return actor.y + actor.height > this.world.bottom;
	}

	private void updateCamera() {
		int shakeX = 0;
		int shakeY = 0;
		// effects[0] and effects[1] are shake frame counts that keep falling below zero once
		// spent.
		if (this.camera.effects[0]-- > 0) {
			shakeY = ArrayUtil.random(-4, 6);
		}
		if (this.camera.effects[1]-- > 0) {
			shakeX = ArrayUtil.random(-6, 6);
		}
		this.camera.moveTo(this.camera.x + shakeX, this.camera.y + shakeY);
		if (!this.cameraLocked && !this.cameraPanning && !this.cameraScripted && !this.scriptedScene) {
			// Aims a fifth of the view width ahead in the facing direction, for example 48 for a
			// 240-wide camera, plus the effects[2] and effects[3] offsets. The shake above applies
			// even when following is locked.
			this.camera.follow(this.player.x + ((this.player.facing == 2) ? 1 : -1) * (this.camera.width / 5) + this.camera.effects[2], this.player.y + this.camera.effects[3], 25, 25);
		}
	}

	private void updateItems() {
		for (int i = this.world.layers[9].length - 1; i >= 0; --i) {
			final Actor actor = this.world.layers[9][i];
			if (actor.type == 14) {
				this.renderSprite(actor);
			} else if (actor.type == 30) {
				this.checkBlocked(actor);
			} else {
				this.fadeOut(actor);
			}
		}
	}

	private void updateEnemies() {
		if ((0x10300000L & 1L << this.player.action) != 0x0L) {
			return;
		}
		// Unlike updateCharacters, these actors keep moving during text while a scripted scene
		// runs.
		if (this.showingText && !this.scriptedScene) {
			return;
		}
		if (GameData.state == 3) {
			return;
		}
		for (int i = this.world.layers[6].length - 1; i >= 0; --i) {
			final Actor actor = this.world.layers[6][i];
			switch (actor.type) {
				case 8: {
					this.updateBounce(actor);
					break;
				}
				case 24: {
					this.updateIdle(actor);
					break;
				}
				case 25: {
					this.updateShake(actor);
					break;
				}
				case 27: {
					this.updateDrop(actor);
					break;
				}
				case 4: {
					this.checkHits(actor, true);
					break;
				}
			}
			// Post-decrement: a vars[5] of n removes the actor on its (n + 2)th offscreen frame.
			// Walking from the end keeps the indices still to visit valid after a removal.
			if (this.camera.isOffscreen(actor) && actor.vars[5]-- < 0) {
				this.world.remove(6, actor);
			}
		}
	}

	private void tryGrab(final Actor actor, final Actor[] targets, final int state) {
		// Grabs only when box 3 is kind 4. vars[6] keeps the requested state, and if state 18 does
		// not apply, the actor turns toward the player first.
		if (actor.hitbox.kinds[3] != 4) {
			return;
		}
		if (this.world.intersectsAny(actor, 3, targets, 0, false)) {
			actor.vars[6] = state;
			if (!this.setStateFromTable(actor, 18)) {
				turnAround(actor, (this.player.cellX > actor.cellX) ? 1 : -1);
			}
			this.setStateFromTable(actor, state);
		}
	}

	private static int getTravelRight(final Actor actor) {
		if (actor.hitbox.kinds[3] != 5) {
			return -1;
		}
		// Box-3 offset plus half its width, halved before abs. Offset 4 with width 10 gives 9, and
		// with width -5 gives 4 + 3 = 7. The result is -1 when box 3 is not kind 5.
		return actor.hitbox.offsetX(3) + Math.abs(actor.hitbox.width(3) >> 1);
	}

	private static int getTravelBottom(final Actor actor) {
		if (actor.hitbox.kinds[3] != 5) {
			return -1;
		}
		return actor.hitbox.offsetY(3) + Math.abs(actor.hitbox.height(3) >> 1);
	}

	private static boolean turnAround(final Actor actor, final int n) {
		// Flips only when n points against the facing, meaning facing 2 with n < 0 or facing 6
		// with n > 0. Zero never flips. Returns whether a flip happened.
		if (n == 0 || (actor.facing != 2 || n >= 0) && (actor.facing != 6 || n <= 0)) {
			return false;
		}
		actor.flip(2);
		return true;
	}

	private boolean finishAnimation(final Actor actor, final int direction, final int n) {
		// Applies the action only on the last frame of the current animation, and returns true
		// when it did.
		if (actor.frame == actor.animations[actor.action].length - 1) {
			this.applyAction(actor, direction, n);
			return true;
		}
		return false;
	}

	/**
	 * Moves n by step in n's own direction and returns 0 if the sign would flip, so a negative
	 * step slows. For example, n=5 with step=-2 gives 3, and n=1 with step=-2 gives 0. An n of 0
	 * always returns 0.
	 */
	private static int decelerate(final int n, final int step) {
		final int result = n + ((n > 0) ? 1 : -1) * step;
		if ((n > 0 && result >= 0) || (n < 0 && result <= 0)) {
			return result;
		}
		return 0;
	}

	private void spawnEffect(final int x, final int y, final int direction, final int template, final int a) {
		Actor actor;
		(actor = this.world.templates[template].copy()).setPosition(x << 8, y << 8);
		if (direction == 6) {
			actor.flip(2);
		}
		actor.setAnimation(0, 0);
		actor.timer = (short) a;
		this.world.add(9, actor);
	}

	private void launchPlayer(final int kind) {
		final int side = this.player.facing == 2 ? 1 : -1;
		final int index;
		if ((index = this.findAggroEnemyIndex()) != -1) {
			final Actor actor = this.world.layers[5][index];
			this.selectedWeapon = 0;
			if (actor.state == 14) {
				// tries the states in order until one of them applies
				if (actor.vars[5] < 20) {
					if (this.setStateFromTable(actor, 15) || this.setStateFromTable(actor, 17) || !this.setStateFromTable(actor, 2)) {}
				} else if (this.setStateFromTable(actor, 17) || !this.setStateFromTable(actor, 2)) {}
			} else {
				this.setStateFromTable(actor, 10);
				actor.vars[13] = actor.cellX;
				actor.vars[14] = actor.cellY;
			}
			actor.vars[9] = -1;
		}
		// While holding (action 25 touching layer 1 with box 3), the player is not knocked back:
		// velocity is zeroed and vars[4] and vars[7] get 30.
		final boolean holding = this.player.action == 25 && this.world.touches(this.player, 3, 1, false);
		if (!holding) {
			this.applyAction(this.player, 10, 0);
			this.camera.effects[3] = 0;
		} else {
			this.player.vars[4] = 30;
			this.player.vars[7] = 30;
		}
		if (!holding) {
			// Knockback runs against the facing. Kind 3 gives 256 back and 1024 up. Kinds 0 to 2
			// give 1280 back and 2048 up and clear vars[2]. Any other kind keeps the current
			// velocity.
			switch (kind) {
				case 3: {
					this.player.velX = -side * Math.abs(-256);
					this.player.velY = -1024;
					break;
				}
				case 0: {
					this.player.velX = -side * Math.abs(-256) * 5;
					this.player.velY = -2048;
					this.player.vars[2] = 0;
					break;
				}
				case 1: {
					this.player.velX = -side * Math.abs(-256) * 5;
					this.player.velY = -2048;
					this.player.vars[2] = 0;
					break;
				}
				case 2: {
					this.player.velX = -side * Math.abs(-256) * 5;
					this.player.velY = -2048;
					this.player.vars[2] = 0;
					break;
				}
			}
		} else {
			this.player.velY = 0;
			this.player.velX = 0;
		}
	}

	private int attackTarget(final Actor attacker, final int layer, final int stun, final int damage, final int effect, final int effectParam) {
		byte targetIndex = -1;
		// Types 2, 7, 9, 10, 11, 12, 15, 18 and 25 (the bits of 0x2049E84) strike with box 0, type
		// 20 (bit 0x100000) with box 2, and all others with box 3. The int shift wraps for types
		// of 32 and above.
		final int hitbox = (1 << attacker.type & 0x2049E84) != 0x0 ? 0 : (((1 << attacker.type & 0x100000) != 0x0) ? 2 : 3);
		byte[] array;
		if ((array = this.world.findOverlaps(attacker, hitbox, this.world.layers[layer], 0, false, false)).length <= 0) {
			return targetIndex;
		}
		// Overlaps are walked from the end, so the returned index is the last one hit in that
		// order, or -1 when nothing was hit.
		for (int i = array.length - 1; i >= 0; --i) {
			Actor target;
			// Targets with vars[0] below zero, or with vars[2] or vars[4] still counting, are
			// skipped. The stun set below therefore keeps the same pair from hitting again next
			// frame.
			if ((target = this.world.layers[layer][array[i]]).vars[0] < 0 || target.vars[2] > 0 || target.vars[4] > 0) {
				continue;
			}
			targetIndex = array[i];
			final short[] contactPoint = getContactPoint(attacker, 3, target, 0);
			// The stun is stored before box 2 is tested, so a target touched only by the attack
			// box is still locked out for that many frames.
			target.vars[2] = ((byte) stun);
			// Types 4, 27 and 24 never get the stun countdown themselves.
			if (attacker.type != 4 && attacker.type != 27 && attacker.type != 24) {
				attacker.vars[2] = ((byte) stun);
			}
			target.targets[0] = attacker;
			switch (layer) {
				case 3: {
					if (Actor.overlaps(attacker, hitbox, target, 2, false)) {
						if (target.hitbox.kinds[2] == 4) {
							this.launchPlayer(3);
							this.applyDamage(target, (byte) damage, effect);
							if (effect == -1) {
								this.spawnEffect(contactPoint[0], contactPoint[1], attacker.facing, 3, 2);
							} else if (effect == -2) {
								this.addEffect(new int[] { 3, effectParam, contactPoint[0], contactPoint[1] });
							} else {
								this.spawnEffect(contactPoint[0], contactPoint[1], attacker.facing, effect, effectParam);
							}
						} else {
							target.vars[2] = 0;
							this.spawnEffect(contactPoint[0], contactPoint[1], attacker.facing, 31, 3);
						}
					}
					this.updateUnit(this.player);
					break;
				}
				case 5: {
					if (Actor.overlaps(attacker, hitbox, target, 2, false)) {
						// Kinds other than 4 and 9 always block. Kind 4 is always hit. Kind 9
						// blocks only when the player stands on the side the target faces, so from
						// behind the hit lands.
						if (target.hitbox.kinds[2] != 4 && (this.player.x >= target.x || target.facing != 2 || target.hitbox.kinds[2] != 9) && (this.player.x <= target.x || target.facing != 6 || target.hitbox.kinds[2] != 9)) {
							this.spawnEffect(contactPoint[0], contactPoint[1], attacker.facing, 31, 3);
							if (attacker.type == 0) {
								switch (attacker.action) {
									case 27: {
										if (target.vars[5] >= 20) {
											attacker.velX = 0;
										}
										if (attacker.timer < 4) {
											attacker.vars[4] = 5;
											this.applyAction(attacker, 2, 0);
											attacker.velX = this.distanceFor((attacker.x < target.x) ? -1 : 1);
											break;
										}
										this.setStateFromTable(target, 17);
										if (Actor.overlaps(attacker, 0, target, 0, false)) {
											// (±1 * 1) << 8 gives 256, pushing the attacker away
											// from the way it faces.
											attacker.velX = ((attacker.facing == 2) ? -1 : 1) * 1 << 8;
										}
										this.world.pushOut(attacker, null, false);
										break;
									}
									default: {
										this.setStateFromTable(target, 17);
										break;
									}
								}
							} else {
								this.setStateFromTable(target, 17);
							}
						} else {
							if (effect == -1) {
								this.spawnEffect(contactPoint[0], contactPoint[1], attacker.facing, 3, 2);
							} else if (effect == -2) {
								this.addEffect(new int[] { 3, effectParam, contactPoint[0], contactPoint[1] });
							} else {
								this.spawnEffect(contactPoint[0], contactPoint[1], attacker.facing, effect, effectParam);
							}
							if (this.applyDamage(target, (byte) damage, effect)) {
								this.updateEntity(i);
								return targetIndex;
							}
							this.setStateFromTable(target, 3);
							// Knockback depends on vars[5]. With 20 or 30 the target stands still,
							// with 5 it slides 256 away from the attacker, and with 10 it also
							// rises at -1024.
							switch (target.vars[5]) {
								case 30:
								case 20: {
									target.velX = 0;
									target.velY = 0;
									break;
								}
								case 5: {
									target.velX = ((target.x < attacker.x) ? -1 : 1) * Math.abs(-256);
									target.velY = 0;
									break;
								}
								case 10: {
									target.velX = ((target.x < attacker.x) ? -1 : 1) * Math.abs(-256);
									target.velY = -1024;
									break;
								}
							}
							if (attacker.type == 0) {
								switch (attacker.action) {
									case 27: {
										if (target.vars[5] < 20) {
											this.setStateFromTable(target, 28);
											target.velX = ((attacker.x <= target.x) ? 1 : -1) * 768;
											target.velY = -5120;
											if (!this.setStateFromTable(target, 18)) {
												turnAround(target, (attacker.x <= target.x) ? -1 : 1);
											}
										}
										break;
									}
								}
							}
						}
					}
					this.updateEntity(i);
					break;
				}
			}
		}
		return targetIndex;
	}

	private static short[] getContactPoint(final Actor actor, final int n, final Actor actor2, final int n2) {
		final short[] array = new short[2];
		final int left1 = actor.x + actor.hitbox.offsetX(n);
		final int right1 = left1 + actor.hitbox.width(n);
		final int left2 = actor2.x + actor2.hitbox.offsetX(n2);
		final int right2 = left2 + actor2.hitbox.width(n2);
		final int top1 = actor.y + actor.hitbox.offsetY(n);
		final int bottom1 = top1 + actor.hitbox.height(n);
		final int top2 = actor2.y + actor2.hitbox.offsetY(n2);
		final int bottom2 = top2 + actor2.hitbox.height(n2);
		// This is the midpoint of the overlap of the two boxes; + binds tighter than >>. For
		// example, spans 0..10 and 6..20 give (6 + 10) >> 1 = 8. Boxes that miss yield the middle
		// of the gap.
		array[0] = (short)(Math.max(left1, left2) + Math.min(right1, right2) >> 1);
		array[1] = (short)(Math.max(top1, top2) + Math.min(bottom1, bottom2) >> 1);
		return array;
	}
	
	private void updateState(final Actor actor) {
		switch (actor.state) {
			case 0: {
				if (Actor.overlaps(actor, 0, this.player, 2, false)) {
					if ((this.flags & 0x8000) != 0x0) {
						boolean b = false;
						if (mapData[this.stage] != null) {
							// Each entry must share at least one bit with flags. An entry of 0 or
							// an empty list leaves b false, while a null entry opens the door.
							for (int i = 0; i < mapData[this.stage].length; ++i) {
								if ((this.flags & mapData[this.stage][i]) == 0x0) {
									b = false;
									break;
								}
								b = true;
							}
						} else {
							b = true;
						}
						if (b) {
							actor.setAnimation(2, 0);
							actor.state = 3;
							actor.flags |= 0x1;
							this.hitCount = 1;
							this.flags = ArrayUtil.setBitField(this.flags, 0, 32768, 15);
							this.direction |= 0x10;
						} else if ((actor.flags & 0x4) == 0x0) {
							// The message shows once per approach: bit 0x4 is set here and cleared
							// when the player leaves.
							this.showMessage('B');
							actor.flags |= 0x4;
						}
					} else if ((actor.flags & 0x4) == 0x0) {
						switch (this.stage) {
							default: {
								this.showMessage('4');
								break;
							}
							case 9: {
								break;
							}
							case 4: {
								// On stage 4, bit 0x8 limits ':' to once per object, since only
								// 0x4 is cleared on leaving.
								if ((actor.flags & 0x8) == 0x0) {
									actor.flags |= 0x8;
									this.showMessage(':');
								}
								break;
							}
						}
						actor.flags |= 0x4;
					}
				} else {
					actor.flags = (byte) ArrayUtil.setFlag(actor.flags, false, 4);
				}
				break;
			}
			case 1: {
				// Post-decrement: with a timer of 5 the state changes on the seventh call after
				// the last frame.
				if (actor.reachedLastFrame() && actor.timer-- < 0) {
					actor.setAnimation(1, actor.animations[1].length - 1);
					actor.state = 2;
				}
				// Cases 1 and 2 return before animate(), so their animation is not advanced here.
				return;
			}
			case 2: {
				if (Actor.overlaps(actor, 3, this.player, 0, false)) {
					actor.timer = 5;
					actor.state = 1;
				} else {
					this.attackTarget(actor, 5, 6, 6, 5, 2);
					if (actor.animationFinished()) {
						actor.setAnimation(2, 0);
						actor.state = 3;
					}
				}
				return;
			}
			case 3: {
				if (Actor.overlaps(actor, 0, this.player, 2, false) && !this.exitBlocked) {
					if (actor.x > 100) {
						final byte collected = this.countCollected(3);
						// On stage 0, fewer than two collected items reset game data and show
						// screen 0 instead of clearing the stage.
						if (this.stage == 0 && collected < 2) {
							GameData.reset();
							GameData.state = 8;
							this.showScreen(0);
						} else {
							this.stageCleared = true;
						}
					}
					if (this.stageCleared || actor.x <= 100) {
						actor.setAnimation(1, 0);
						actor.timer = 5;
						actor.state = 1;
					}
				}
				break;
			}
			default: {
				return;
			}
		}
		actor.animate();
	}
	
	private void saveState() {
		// Slot numbers must stay in step with loadState and restoreActor.
		GameData.setInt(0, this.flags);
		GameData.setInt(17, this.player.vars[0]);
		GameData.setInt(18, this.player.vars[1]);
		GameData.setInt(16, this.player.vars[4]);
		GameData.setInt(19, this.player.vars[2]);
		GameData.setInt(23, this.player.vars[6]);
		GameData.setInt(20, this.player.vars[3]);
		GameData.setInt(22, this.player.vars[5]);
		GameData.setInt(21, this.player.vars[7]);
		GameData.setInt(1, this.player.vars[10]);
		GameData.setInt(2, this.player.vars[21]);
		GameData.setInt(3, this.player.vars[22]);
		GameData.setInt(4, this.player.vars[23]);
		GameData.setInt(7, this.player.vars[17]);
		GameData.setInt(10, this.player.vars[13]);
		GameData.setInt(8, this.player.vars[16]);
		GameData.setInt(9, this.player.vars[12]);
		GameData.setInt(11, this.player.vars[14]);
		GameData.setInt(12, this.player.vars[15]);
		GameData.setInt(13, this.player.vars[11]);
		GameData.setInt(15, this.player.vars[20]);
		GameData.setInt(14, this.player.vars[18]);
		GameData.setInt(5, this.player.vars[24]);
		GameData.setInt(6, this.player.vars[19]);
		GameData.setInt(24, this.stage);
		// Stores the higher of stage and bestStage without updating bestStage itself.
		GameData.setInt(25, (this.stage > this.bestStage) ? this.stage : this.bestStage);
		GameData.setInt(26, this.direction3);
		// Percentage of levels passed: a bestStage of 3 out of 10 levels stores 30.
		GameData.setInt(27, (this.bestStage + 1 - 1) * 100 / this.levelCount);
		// ArrayUtil.counter is folded into slot 28 and then reset, so each save adds only what was
		// counted since the last one.
		GameData.setInt(28, this.bonus3 + ArrayUtil.counter);
		GameData.setInt(29, this.hitCount);
		GameData.setInt(30, this.achievedFlags);
		GameData.setInt(31, this.extra);
		ArrayUtil.counter = 0;
	}
	
	private void loadState() {
		this.flags = GameData.getInt(0);
		this.achievedFlags = GameData.getInt(30);
		this.stage = GameData.getInt(24);
		this.direction3 = (byte) GameData.getInt(26);
		this.bestStage = GameData.getInt(25);
		this.bonus3 = GameData.getInt(28);
		this.hitCount = GameData.getInt(29);
		this.extra = GameData.getInt(31);
		this.levelScores = null;
		// Always ten scores, whatever levelCount holds.
		for (int length = (this.levelScores = new int[10]).length, i = 0; i < length; ++i) {
			this.levelScores[i] = GameData.getScore(0 + i);
		}
	}

	private static void restoreActor(final Actor actor) {
		actor.vars[0] = GameData.getInt(17);
		actor.vars[1] = GameData.getInt(18);
		actor.vars[4] = GameData.getInt(16);
		actor.vars[2] = GameData.getInt(19);
		actor.vars[6] = GameData.getInt(23);
		actor.vars[3] = GameData.getInt(20);
		actor.vars[5] = GameData.getInt(22);
		actor.vars[7] = GameData.getInt(21);
		actor.vars[10] = GameData.getInt(1);
		actor.vars[21] = GameData.getInt(2);
		actor.vars[22] = GameData.getInt(3);
		actor.vars[23] = GameData.getInt(4);
		actor.vars[17] = GameData.getInt(7);
		actor.vars[13] = GameData.getInt(10);
		actor.vars[16] = GameData.getInt(8);
		actor.vars[12] = GameData.getInt(9);
		actor.vars[14] = GameData.getInt(11);
		actor.vars[15] = GameData.getInt(12);
		actor.vars[11] = GameData.getInt(13);
		actor.vars[20] = GameData.getInt(15);
		actor.vars[18] = GameData.getInt(14);
		actor.vars[24] = GameData.getInt(5);
		actor.vars[19] = GameData.getInt(6);
	}

	private void updateShooter(final Actor actor, final int n) {
		// While the vars[2] stun is positive, the actor does nothing else this frame.
		if (actor.vars[2] > 0) {
			--actor.vars[2];
			return;
		}
		switch (actor.state) {
			case 23: {
				this.waitThenSetState(actor, 2);
				break;
			}
			case 0: {
				this.waitThenSetState(actor, 23);
				break;
			}
			case 17: {
				this.countdownThen(actor, 0);
				break;
			}
			default: {
				return;
			}
			case 3: {
				this.ifReadyThenSetState(actor, 0);
				break;
			}
			case 14: {
				this.updateDefeated(actor);
				break;
			}
			case 2: {
				final Actor spawn;
				(spawn = this.world.templates[12].copy()).setPosition(actor.x + actor.hitbox.offsetX(3) << 8, actor.y + actor.hitbox.offsetY(3) << 8);
				this.initEnemy(spawn, 1, this.stage);
				spawn.vars[5] = 5;
				spawn.vars[9] = -1;
				spawn.vars[18] = 100;
				spawn.targets = new Actor[5];
				// The parity of ArrayUtil.counter picks the side the spawn faces.
				turnAround(spawn, (ArrayUtil.counter % 2 == 0) ? 1 : -1);
				this.setStateFromTable(spawn, 26);
				this.world.add(5, spawn);
				this.setStateFromTable(actor, 0);
				actor.setAnimation(1, 0);
				break;
			}
			case 27: {
				this.updateKnockback(actor, 1);
				this.countdownThen(actor, 0);
				break;
			}
		}
	}
	
	private void updateFlyer(final Actor actor, final int n) {
		if (actor.vars[2] > 0) {
			--actor.vars[2];
			return;
		}
		switch (actor.state) {
			case 23: {
				this.ifReadyThenSetState(actor, 2);
				break;
			}
			case 0: {
				this.waitThenSetState(actor, 23);
				// With more than five actors on layer 5 the flyer stays in state 0, which caps
				// spawning.
				if (actor.state == 23 && this.world.layers[5].length > 5) {
					this.setStateFromTable(actor, 0);
					return;
				}
				break;
			}
			case 32: {
				this.waitThenSetState(actor, 0);
				return;
			}
			case 24: {
				this.ifReadyThenSetState(actor, 0);
				return;
			}
			case 3: {
				this.ifReadyThenSetState(actor, 32);
				return;
			}
			case 14: {
				this.updateDefeated(actor);
				return;
			}
			case 2: {
				final Actor spawn;
				(spawn = this.world.templates[11].copy()).setPosition(actor.x + getTravelRight(actor) << 8, actor.y + getTravelBottom(actor) << 8);
				this.initEnemy(spawn, 2, this.stage);
				spawn.vars[5] = 5;
				spawn.vars[9] = -1;
				spawn.vars[18] = 100;
				spawn.targets = new Actor[5];
				spawn.flags = 4;
				this.setStateFromTable(spawn, 30);
				this.world.add(5, spawn);
				actor.state = 24;
				actor.setAnimation(3, 0);
				return;
			}
			case 17: {
				this.countdownThen(actor, 0);
				return;
			}
			case 27: {
				this.updateKnockback(actor, 1);
				this.countdownThen(actor, 0);
				return;
			}
		}
		return;
	}

	private static int getBottom(final Actor actor, final int i) {
		return actor.y + actor.hitbox.offsetY(i) + actor.hitbox.height(i);
	}

	private static int getLeft(final Actor actor, final int i) {
		return actor.x + actor.hitbox.offsetX(i);
	}

	private static int getRight(final Actor actor, final int i) {
		return actor.x + actor.hitbox.offsetX(i) + actor.hitbox.width(i);
	}
}
