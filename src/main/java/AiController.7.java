/**
 * Drives the controlled actor one frame at a time. updateUnit is a state machine keyed on
 * actor.action, with side effects on the shared world, camera and player.
 */
public final class AiController implements Renderable {
	private Actor player;
	public int comboCount = 0; // combo
	public Level world;

	public String[] messages = new String[0];

	private int[][] thresholds;

	private int flags = 0x0;
	public byte maxHealth = 10;

	public byte direction2 = 1;
	public byte maxSpeed = 5;

	public static int[][][] eventQueue = new int[10][0][2];// event queue

	public static int[][] mapData;
	private int stage = 0;
	private int[] spawnPos;

	public boolean paused = false;

	public Camera camera;
	private int blocked = 0x0;

	public boolean blinking = false;
	public boolean countdownActive = false;

	public boolean endingMode = false;

	public byte direction3;

	/**
	 * Bit 2 lets directional input through (see dir below). Values 6 and 2 allow it, 0 blocks it.
	 * Walk/idle transitions test the mask 6.
	 */
	private int actionMode = 6;

	private byte[][] patrolPath;
	private boolean autoAim = false;
	public byte mode = defaultMode;

	public int bonus = 0x0;
	public int bitmask = 0x0;
	public boolean autoFire = false;

	public int bonus2 = 0x0;
	public int contentWidth = 0;

	public int angle = 0x0;
	public int direction;
	private int lastGold;
	private int phase = 0x0;
	/**
	 * Opaque black as an ARGB int. The flash sequences alternate it with -1, which is opaque
	 * white.
	 */
	private int backgroundColor = -16777216;
	private int animStep = 0x0;
	public static byte[] bytesCache;

	public static byte[][][] digitShapes;

	private static int[] effectColors;

	/**
	 * Order per frame: health regen, countdown timers, the props[2] freeze, input sampling, the
	 * per-action step, the attack checks, the input-driven transitions, then the contact events. A
	 * positive props[2] returns before anything from input sampling onward.
	 */
	private void updateUnit(Actor actor) {
		ArrayUtil.setSlot(this.stepPlayerLike(GameData.playerSlot, actor.facing), 3);

		// health regeneration
		if (actor.props[18] < maxHealth)
			if ((flags & 0x100) != 0) {
				// With flag 0x100, regen adds 20 every second frame. Otherwise it adds 8 every
				// fourth frame once comboCount is over 45. The result is capped at maxHealth (10
				// by default), so one tick fills it. Each tick sets bit 0x8 of direction.
				if (ArrayUtil.frameCount % 2 == 0) {
					int health = actor.props[18] += 20;
					player.props[18] = health > maxHealth ? (int) maxHealth : health;
					direction |= 0x8;
				}
			} else if (comboCount > 45 && ArrayUtil.frameCount % 4 == 0) {
				int health = actor.props[18] += 8;
				player.props[18] = health > maxHealth ? (int) maxHealth : health;
				direction |= 0x8;
			}
		// props[4] and props[7] count down to zero and never go negative.
		if (actor.props[4] > 0) {
			actor.props[4]--;
		}
		if (actor.props[7] > 0) {
			// blink after being hit
			actor.props[7]--;
			// Hidden on odd counts and shown on even ones, so the blink ends with the actor
			// visible at 0.
			actor.visible = actor.props[7] % 2 == 0;
		}
		if (actor.props[2] > 0) {
			actor.props[2]--;
			return;
		}
		// Gives -1, +1, or 0 when both keys or neither are held.
		final int left = (GameData.isKeyDown(16402) ? -1 : 0)
				+ (GameData.isKeyDown(32840) ? 1 : 0);
		final int dir = (actionMode & 2) != 0 ? left : 0;
		// Records y before this frame's movement.
		actor.props[21] = actor.y;

		// For the listed attack actions, pushed being true suppresses advancing the animation this
		// frame.
		boolean pushed = false;
		switch (actor.action) {
		case 4:
		case 6:
		case 7:
		case 8:
		case 18:
		case 19:
		case 23:
		case 24:
		case 29:
			pushed = isClear(actor, 0, 0);
			break;
		case 16:
		case 17:
			pushed = isClear(actor, 3, 0);
			break;
		default:
			break;
		}

		// Matches actions 0, 1 and 25. The int shift uses only the low 5 bits, so action 32 also
		// tests as bit 0 here. actionMode becomes 6 with no group-4 actors, else 0. An aggro enemy
		// overrides this: 0 if its kind is 9, otherwise 6.
		if (((1 << actor.action) & 0x2000003L) != 0L) {
			actionMode = (world.actors[4].length <= 0) ? 6 : 0;
			final int enpro = this.findAggroEnemyIndex();
			if (enpro != -1) {
				actionMode = (world.actors[5][enpro].kind == 9) ? 0 : 6;
			}
		}
		switch (actor.action) {
		case 0:
			comboCount++;
			if (!pushed)
				actor.loopAnimation();
			if ((actionMode & 6) != 0 && (dir != 0 || blocked != 0)) {
				applyAction(actor, 1, 0);
			}
			// A nonzero blocked overrides player input.
			stepPlayer(actor, blocked != 0 ? blocked : dir);
			break;
		case 1:
			actor.loopAnimation();
			if (dir == 0 && blocked == 0) {
				applyAction(actor, 0, 0);
			}
			stepPlayer(actor, blocked != 0 ? blocked : dir);
			break;
		case 2:
			// Holds frame 2 after the first frames. Switches to action 3 once vy is no longer
			// negative.
			if ((actor.frame > 1)) {
				actor.playAnimationRange(2, 2);
			} else {
				actor.playAnimation();
			}
			if ((actor.vy >= 0)) {
				applyAction(actor, 3, 0);
			}
			stepAutoPlay(actor, dir);
			break;
		case 3:
			stepAutoPlay(actor, dir);
			break;
		case 4:
			if (!pushed)
				actor.loopAnimation();
			stepPlayer(actor, dir);
			break;
		case 5:
			if ((actor.frame > 1)) {
				actor.playAnimationRange(2, Integer.MAX_VALUE);
			} else {
				actor.playAnimation();
			}
			// Facing 2 is the +x side (sign +1) and 6 the -x side. Pressing toward the facing side
			// zeroes the timer.
			if (GameData.isKeyPressed(16400) && actor.facing == 2
					|| (GameData.isKeyPressed(32832) && actor.facing == 6)) {
				actor.timer = 0;
			} else if (GameData.isKeyPressed(4110) && consumeBudget(3)) {
				autoAim = true;
				actionMode = 6;
				applyAction(actor, 2, 0);
				// Skips the timer and stepPlayer this frame.
				break;
			}
			// The post-decrement means a timer of T lasts T+1 frames.
			if (actor.timer-- <= 0) {
				autoAim = false;
				applyAction(actor, 0, 0);
			}
			stepPlayer(actor, dir);
			break;
		case 6: {
			if (!pushed)
				actor.playAnimation();
			if (actor.frame == 1) {
				// Effect point is the centre of box 3, shifted (boxHeight-5) toward the facing
				// side. For example, boxX 4, width 10, height 12, facing 2 gives x+4+5+7 = x+16.
				final int r = actor.x +
						actor.sprite.boxX(3) + (actor.sprite.boxWidth(3) >> 1)
						+ (actor.facing == 2 ? 1 : -1)
								* (actor.sprite.boxHeight(3) - 5);
				addEffect(new int[] { 3, 3, r,
						(actor.y + actor.sprite.boxY(3) + (actor.sprite.boxHeight(3) >> 1)) });
			}
			break;
		}
		case 7: {
			if (!pushed)
				actor.playAnimation();
			if (actor.frame == 2) {
				final int r = actor.x +
						actor.sprite.boxX(3) + (actor.sprite.boxWidth(3) >> 1)
						+ (actor.facing == 2 ? 1 : -1)
								* (actor.sprite.boxHeight(3) - 5);
				addEffect(new int[] { 3, 3, r,
						(actor.y + actor.sprite.boxY(3) + (actor.sprite.boxHeight(3) >> 1)) });
			}
			break;
		}
		case 8:
			if (!pushed)
				actor.playAnimation();
			if (findAggroEnemyIndex() == -1 && actor.frame == 1) {
				spawnSprites(actor, 5, (byte) 0, true, 0);
			}
			stepPlayer(actor, dir);
			break;
		case 9: {
			actor.playAnimation();
			final int enemyIndex = this.findAggroEnemyIndex();
			if (enemyIndex != -1) {
				final Actor enemy = (world.actors[5][enemyIndex]);
				if (enemy.kind == 9) {
					// A kind-9 enemy returns the actor to action 0 once its index props[12]
					// reaches the end of patrolPath row props[11].
					if (enemy.props[12] >= patrolPath[enemy.props[11]].length) {
						applyAction(actor, 0, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 2) {
				final boolean hasFlag4 = (flags & 4) != 0;
				final boolean hasFlag16 = (flags & 0x10) != 0;
				final boolean hasFlag128 = (flags & 0x80) != 0;
				if (hasFlag4 && !hasFlag16 && !hasFlag128) {
					spawnSprites(actor, player.props[17], (byte) 0, true, 0);
				} else if (hasFlag4 && hasFlag16 && !hasFlag128) {
					spawnSprites(actor, player.props[17], (byte) 0, true, 0);
				} else if (hasFlag4 && hasFlag16 && hasFlag128) {
					spawnSprites(actor, player.props[17], (byte) 3, true, 0);
				}
			} else if (actor.frame > 2) {
				if (world.actors[4].length > 0) {
					if (world.actors[4][0].kind == 1) {
						applyAction(actor, 0, 0);
					}
				} else {
					applyAction(actor, 0, 0);
				}
			}
			stepPlayer(actor, dir);
			break;
		}
		case 10:
			// Velocities are 8-bit fixed point, so 448 adds 1.75 pixels per frame.
			actor.vy += 448;
			if (ArrayUtil.hasFlags(world.move(actor, null, false), 57)) {
				if (dir == 0) {
					actor.vx = 0;
					applyAction(actor, 4, 0);
				} else {
					applyAction(actor, 1, 0);
				}
				interactWithNeighbors(actor);
			} else {
				collideWith(actor, dir == 0 ? 4 : 1);
			}

			// The timer starts at 89. Case 28 increments it to 90 on its first frame, jumping
			// straight to the final burst and skipping the flashes.
			if (isBelowBottom(actor)) {
				applyAction(actor, 28, 0);
				actor.timer = 0x59;
			}
			break;
		case 11: {
			actor.vy += 448;
			final int p_index = this.findAggroEnemyIndex();
			if (actor.vy >= 0) {
				applyAction(actor, 17, 0);
				if (p_index != -1) {
					final Actor mindball = (world.actors[5][p_index]);
					mindball.props[9] = -1;
					setStateFromTable(mindball, 11);
				}
			} else if (p_index != -1) {
				setStateFromTable(world.actors[5][p_index], 6);
			}
			stepAutoPlay(actor, dir);
			break;
		}
		case 12: {
			int offsetX = 0;
			int offsetY = 0;
			final Actor enemy = (world.actors[5][findAggroEnemyIndex()]);
			// pull the swing radius toward its target length
			int t = (enemy.kind == 14) ? 12800 : 1280;
			if (Math.abs(actor.props[12] - t) < 1280) {
				actor.props[12] = t;
			} else {
				actor.props[12] = actor.props[12] + ((actor.props[12] > t) ? -1 : 1) * 1280;
			}
			final int sailor_m = actor.props[25];
			final int coff = actor.props[13];
			// Releases when the angle props[13] is within 512 of -props[25] on the side given by
			// facing, or while key 262176 is held.
			if ((coff >= -sailor_m - 512) && actor.facing == 2 || (coff <= -sailor_m + 512) && actor.facing == 6
					|| GameData.isKeyDown(262176)) {
				actionMode = 6;
				// Falls back to state 10 when state 15 is not applied.
				if (!setStateFromTable(enemy, 15)) {
					setStateFromTable(enemy, 10);
				}
				enemy.props[9] = -1;
				enemy.props[9] = -1;
				// Launch sign comes from the current vx, or from facing when vx is 0.
				actor.vx = distanceFor((actor.vx != 0) ? (actor.vx > 0 ? 1 : -1)
						: (((actor.facing == 2 ? 1 : -1))));
				autoAim = true;
				applyAction(actor, 2, 0);
				return;
			}
			// pendulum motion around the anchor point
			final int speed = actor.props[11];
			final int swing = actor.props[13];
			// Pendulum step: angular speed grows by 448*cos(angle), then the angle moves by
			// speed/radius shifted left by 6. Position is the anchor (props[14], props[15]) plus
			// radius*(cos, sin), minus the box-3 offset.
			actor.props[11] = speed + RandomUtil.mul(448, RandomUtil.cos(swing));
			int offset = (RandomUtil.div(actor.props[11], actor.props[12]) << 6);
			actor.props[13] = swing - offset;

			int a = actor.props[14] + RandomUtil.mul(actor.props[12], RandomUtil.cos(actor.props[13]))
					- (actor.sprite.boxX(3) << 8);
			int b = actor.props[15] + RandomUtil.mul(actor.props[12], RandomUtil.sin(actor.props[13]))
					- (actor.sprite.boxY(3) << 8);
			// Expressed as a velocity so world.move resolves collisions.
			actor.vx = a - actor.fixedX;
			actor.vy = b - actor.fixedY;
			final int hit;
			// On bit 1 the radius is re-measured from the actual distance to the anchor and the
			// speed is kept. On the other bits of 0x47 the speed is zeroed and the angle is
			// recomputed from the player's real position.
			if (((hit = world.move(actor, null, false)) & 0x47) != 0) {
				if ((hit & 1) != 0) {
					a = actor.props[14] - (actor.x + actor.sprite.boxX(3) << 8);
					b = actor.props[15] - (actor.y + actor.sprite.boxY(3) << 8);
					actor.props[12] = RandomUtil.sqrt(RandomUtil.mul(a, a) + RandomUtil.mul(b, b));
					break;
				}
				actor.props[11] = 0;
				player.props[13] = RandomUtil.angle((player.x + player.sprite.boxX(3) << 8) - player.props[14],
						(player.y + player.sprite.boxY(3) << 8) - player.props[15]);
			}
			break;
		}
		case 13:
			// Reels in 5120 per frame toward the anchor while the radius is at least 10240. Below
			// that it releases into action 2.
			if (actor.props[12] >= 10240) {
				actor.props[12] -= 5120;
				actor.vx = -RandomUtil.mul(5120, RandomUtil.cos(actor.props[13]));
				actor.vy = -RandomUtil.mul(5120, RandomUtil.sin(actor.props[13]));
			} else {
				actionMode = 6;
				final Actor enemy2 = (world.actors[5][findAggroEnemyIndex()]);
				setStateFromTable(enemy2, 10);
				enemy2.props[9] = -1;
				actor.vx = distanceFor(actor.vx > 0 ? 1 : -1);
				applyAction(actor, 2, 0);
			}
			actor.applyVelocity();
			break;
		case 14: {
			final Actor heihei = (world.actors[5][this.findAggroEnemyIndex()]);
			int[] soi = moveTowardTarget(actor, heihei,
					heihei.sprite.boxX(3), heihei.sprite.boxY(3), 0, 0);
			if (soi[0] != 0) {
				System.out.println("\u649e\u5230\u76ee\u6807\u654c\u4eba\u4e86!");
			}
			// Continues until moveTowardTarget reports a contact in soi[0] or any bit of 0x46 in
			// soi[1].
			if ((soi[1] & 0x46) == 0 && soi[0] == 0) {
				break;
			}
			launchPlayer(3);
			recoil(actor, (byte) 0, 0);
			setStateFromTable(heihei, 2);
			actionMode = 6;
			heihei.props[9] = -1;
			System.out.println("\u649e\u5230\u5899\u4e86!");
			break;
		}
		case 15: {
			actor.playAnimation();
			final int p_index2 = findAggroEnemyIndex();
			if (p_index2 != -1) {
				final Actor mindball = (world.actors[5][p_index2]);
				if (mindball.kind == 9) {
					if (mindball.props[12] >= patrolPath[mindball.props[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				spawnSprites(actor, player.props[17], (byte) 0, true, 0);
			}
			stepAutoPlay(actor, dir);
			break;
		}
		case 16:
			if (!pushed)
				actor.playAnimation();
			if (findAggroEnemyIndex() == -1 && actor.frame == 1) {
				spawnSprites(actor, player.props[17], (byte) 0, true, 0);
			}
			stepAutoPlay(actor, dir);
			break;
		case 17:
			if (!pushed)
				actor.playAnimation();
			stepAutoPlay(actor, dir);
			break;
		case 18:
			if (!pushed)
				actor.playAnimation();
			stepPlayer(actor, dir);
			break;
		case 19: {
			if (!pushed)
				actor.playAnimation();
			final int boxX = actor.sprite.boxX(3);
			final int boxY = actor.sprite.boxY(3);
			final int boxWidth = actor.sprite.boxWidth(3);
			final int boxHeight = actor.sprite.boxHeight(3);
			final int r3 = actor.x + boxX + (actor.facing == 2 ? boxHeight - 3 : boxWidth - boxHeight + 3);
			final int t3 = actor.y + boxY + (boxHeight >> 1);
			// Only on frame 6 with props[17] equal to 3. This draws two effects spanning one box
			// width ahead and spends 2.
			if (player.props[17] == 3 && actor.frame == 6) {
				addEffect(new int[] { 0, 2, r3, t3,
						r3 + (actor.facing == 2 ? boxWidth : -boxWidth), t3 });
				addEffect(new int[] { 1, 4, r3, t3,
						r3 + (actor.facing == 2 ? boxWidth : -boxWidth), t3 });
				spendCost(2);
			}
			stepPlayer(actor, dir);
			break;
		}
		case 20:
			actor.timer--;
			// Frames 15 and 14 break early, so the zero check only runs on other frames.
			if (actor.timer == 15) {
				spawnSprites(actor, player.props[17], (byte) 1, false, 0);
				break;
			}
			if (actor.timer == 14) {
				addEffect(new int[] { 3, 4, actor.x + actor.sprite.boxX(3), actor.y + actor.sprite.boxY(3) });
				break;
			}
			if (actor.timer <= 0) {
				applyAction(actor, 21, 0);
			}
			break;
		case 21:
			// Alternates black and white each frame, then moves to action 22.
			if (actor.timer-- <= 0) {
				applyAction(actor, 22, 0);
			}
			if (actor.timer % 2 == 0) {
				backgroundColor = -16777216;
				break;
			}
			backgroundColor = -1;
			break;
		case 22: {
			actor.timer++;
			int counter = 0;
			// Returns to action 0 once the timer passes 2 with no group-4 actors left.
			if (world.actors[4].length <= 0 && actor.timer > 2) {
				actionMode = 6;
				applyAction(actor, 0, 0);
				actor.props[4] = 0;
			}
			if (actor.timer == 1) {
				addEffect(new int[] { 3, 3, actor.x + actor.sprite.boxX(3), actor.y + actor.sprite.boxY(3) });
			}
			if (actor.timer == 2) {
				spawnSprites(actor, player.props[17], (byte) 6, false, 16);
			}
			break;
		}
		case 23: {
			final int middlexuxu = actor.x + actor.sprite.boxX(3)
					+ (actor.sprite.boxWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1)
					* actor.sprite.boxHeight(3);
			final int middleyuyu = (actor.y + actor.sprite.boxY(3) + (actor.sprite.boxHeight(3) >> 1));
			if (!pushed)
				actor.playAnimation();
			if (actor.frame == 5)
				actor.vx = (actor.facing == 2 ? 1 : -1) * 2048;
			final int middlexuxu2 = actor.x + actor.sprite.boxX(3)
					+ (actor.sprite.boxWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1)
					* (actor.sprite.boxHeight(3) >> 1);
			final int middleyuyu2 = actor.y + actor.sprite.boxY(3) + (actor.sprite.boxHeight(3) >> 1);
			addEffect(new int[] { 1, effectColors.length,
					middlexuxu, middleyuyu, middlexuxu2, middleyuyu2 });
			addEffect(new int[] { 1, effectColors.length,
					middlexuxu + ArrayUtil.random(-2, 2), middleyuyu + ArrayUtil.random(-2, 2),
					middlexuxu2 + ArrayUtil.random(-2, 2), middleyuyu2 + ArrayUtil.random(-2, 2) });
			break;
		}
		case 24:
			if (!pushed)
				actor.playAnimation();
			stepPlayer(actor, dir);
			break;
		case 25:
			comboCount++;
			if ((actionMode & 6) != 0 && (GameData.isKeyDown(49232) || blocked != 0)
					&& !world.isBlocked(actor, 3, 1, false)) {
				camera.offsets[3] = 0;
				applyAction(actor, 1, 0);
			}
			stepPlayer(actor, dir);
			break;
		case 26: {
			actor.playAnimation();
			final int enemyIndex = this.findAggroEnemyIndex();
			if (enemyIndex != -1) {
				final Actor enemy = (world.actors[5][enemyIndex]);
				if (enemy.kind == 9) {
					if (enemy.props[12] >= patrolPath[enemy.props[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				spawnSprites(actor, player.props[17], (byte) 0, true, 0);
			} else if (actor.frame > 1 && world.actors[4].length > 0 && world.actors[4][0].kind == 1) {
				applyAction(actor, 3, 0);
			}
			stepAutoPlay(actor, dir);
			break;
		}
		case 27:
			actor.loopAnimation();
			if (GameData.isKeyPressed(16400) && actor.facing == 2
					|| GameData.isKeyPressed(32832) && actor.facing == 6) {
				actor.timer = 0;
			}
			if (actor.timer-- <= 0) {
				actor.props[4] = 10;
				applyAction(actor, 0, 0);
				actor.vx = distanceFor(actor.vx > 0 ? 1 : -1);
			} else {
				spendCost(6);
			}
			stepPlayer(actor, dir);
			break;
		case 28:
			// death sequence: flash, explode, then respawn or game over
			actor.timer++;
			// Timeline by timer: 1-4 flash, 15 spawns, 55-74 show debris every 2 frames with a
			// ring every 4, 90 bursts and hides, and 110 onward settles props[19].
			if (actor.timer < 5) {
				if (actor.timer % 2 == 0) {
					backgroundColor = -16777216;
					break;
				}
				backgroundColor = -1;
				break;
			}
			if (actor.timer < 15) {
				break;
			}
			if (actor.timer == 15) {
				spawnSprites(actor, player.props[17], (byte) 8, false, 38);
				break;
			}
			if (actor.timer < 55) {
				break;
			}
			if (actor.timer < 75) {
				if (actor.timer % 2 == 0) {
					final int x1 = actor.sprite.boxWidth(0) >> 1;
					final int y1 = actor.sprite.boxHeight(0) >> 1;
					spawnEffect(actor.x + ArrayUtil.random(-x1, x1),
							actor.y + ArrayUtil.random(-y1, y1),
							actor.facing, 13, 4);
					if (actor.timer % 4 == 0) {
						spawnRing(actor, 0, ArrayUtil.random(180, 300) << 8, 0, 3840);
					}
				}
				break;
			}
			if (actor.timer < 90) {
				break;
			}
			if (actor.timer == 90) {
				final int x1 = actor.sprite.boxWidth(0) >> 1;
				final int y1 = actor.sprite.boxHeight(0) >> 1;
				for (int i = 0; i < 6; i++) {
					spawnEffect(actor.x + ArrayUtil.random(-x1, x1),
							actor.y + ArrayUtil.random(-y1, y1),
							actor.facing, 13, 4);
				}
				spawnRing(actor, 0, 46080, 0, 3840);
				spawnRing(actor, 0, 46080, 0, 7680);
				actor.visible = false;
				camera.locked = true;
				break;
			}
			if (actor.timer >= 110) {
				// While props[19] stays at least 1 the actor respawns; otherwise action 30
				// follows.
				actor.props[19]--;
				actor.props[20]++;
				direction |= 2;
				applyAction(player, 29, 0);
				if (actor.props[19] >= 1) {
					actor.props[0] = player.props[1];
					actor.props[18] = 10;
					actor.visible = true;
					// In stages 4 and 9 it respawns 5 tiles from spawnPos, on the + side when
					// direction3 is 0. With tileSize 16 that is 80 px, or 20480 in fixed point.
					if (stage != 4 && stage != 9) {
						player.setPosition(player.props[22], player.props[23]);
					} else {
						turnAround(actor, 1);
						actor.setPosition(spawnPos[0] + ((direction3 == 0 ? 1 : -1) * 5 * world.tileSize << 8),
								spawnPos[1]);
						actor.vx = 0;
						actor.vy = 256;
						// drop until the actor lands on the floor
						while ((world.move(actor, null, false) & 1) == 0) {
						}
					}
					lastGold = player.props[0];
					// Sets every bit.
					direction |= 0xffffffff;
					// Gives 30 frames through the countdown at the top.
					actor.props[4] = 30;
					break;
				}
				animStep = 0;
				blinking = true;
				countdownActive = false;
				phase = 0;
				applyAction(player, 30, 0);
			}
			break;
		case 29:
			if (!pushed)
				actor.playAnimation();
			if (actor.frame == 1) {
				addEffect(new int[] { 6, 7, player.x, camera.topY, player.x, player.y + 15 });
			}
			break;
		case 31: {
			actor.playAnimation();
			final int enm11 = this.findAggroEnemyIndex();
			if (enm11 != -1) {
				final Actor enemy = (world.actors[5][enm11]);
				if (enemy.kind == 9) {
					if (enemy.props[12] >= patrolPath[enemy.props[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				spawnSprites(actor, player.props[17], (byte) 0, true, 0);
			} else if (actor.frame > 1 && world.actors[4].length > 0 && world.actors[4][0].kind == 1) {
				applyAction(actor, 0, 0);
			}
			stepPlayer(actor, dir);
			break;
		}
		case 32: {
			actor.playAnimation();
			System.out.println(new StringBuffer().append("pro.fram=").append(actor.frame).toString());
			final int pro_index = this.findAggroEnemyIndex();
			if (pro_index != -1) {
				final Actor mindball = (world.actors[5][pro_index]);
				if (mindball.kind == 9) {
					if (mindball.props[12] >= patrolPath[mindball.props[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				System.out.println("\u5148\u51fa\u4e2a\u7403");
				final Actor ball = world.actors[4][0];
				ball.props[0] = 6;
				ball.props[1] = 0;
				ball.visible = true;
				ball.props[3] = player.x + player.sprite.boxX(3);
				ball.props[4] = player.y + player.sprite.boxY(3);
				ball.kind = 0;
				ball.setAnimation(0, 0);
				ball.facing = actor.facing;
			} else if (actor.frame > 1) {
				System.out.println("\u7b49\u7403\u56de\u6765");
				if (world.actors[4].length > 0 && world.actors[4][0].kind == 1) {
					applyAction(actor, 0, 0);
				}
			}
			stepPlayer(actor, dir);
			break;
		}
		default:
			break;
		}

		switch (actor.action) {
		case 6:
			// Touching a group-5 actor stops horizontal motion before the shared stepPlayer call
			// below.
			if (world.findContacts(actor, 3, world.actors[5], 0, false, false).length > 0) {
				actor.vx = 0;
			}
			if (actor.frame == 2 && -1 != attackTarget(actor, 5, 5, 0, -1, 5)) {
			}
			break;
		case 7:
			if (world.findContacts(actor, 3, world.actors[5], 0, false, false).length > 0) {
				actor.vx = 0;
			}
			if (actor.frame == 2 && -1 != attackTarget(actor, 5, 5, 1, -1, 5)) {
			}
			break;
		case 19:
			// On a hit, vx is reversed and applied once immediately.
			if (actor.frame >= 6 && -1 != attackTarget(actor, 5, 1, 4, -2, 3)) {
				actor.vx = -actor.vx;
				actor.applyVelocity();
			}
			break;
		case 23:
			if (world.findContacts(actor, 3, world.actors[5], 0, false, false).length > 0) {
				actor.vx = 0;
			}
			if (actor.frame == 6) {
				attackTarget(actor, 5, 5, 2, -1, 5);
				spendCost(1);
			}
			break;
		case 27:
			if (-1 != attackTarget(actor, 5, 3, 10, -1, 5)) {
			}
			break;
		default:
			break;
		}

		// Transitions only run while key 1 is up and the pointer is outside the top 32 px strip.
		// Otherwise the else branch runs.
		if (!GameData.isKeyPressed(1) && !GameData.isPointerIn(0, 0, GameData.screenWidth, 32)) {
			if (GameData.isKeyPressed(262176) && world.actors[4].length <= 0) {
				switch (actor.action) {
				case 0:
				case 1:
				case 25: {
					if (player.action == 25 && world.isBlocked(player, 3, 1, false)) {
						break;
					}
					camera.offsets[3] = 0;
					final int r2 = findAggroEnemyIndex();
					if (r2 == -1) {
						boolean flg = false;
						// check enemies in the vicinity
						for (int i = world.actors[5].length - 1; i >= 0; i--) {
							final Actor mob = world.actors[5][i];
							if (!camera.isOffScreen(mob)
									&& distance(player.fixedX, player.fixedY, mob.fixedX, mob.fixedY) <= 8960
									&& ((player.facing == 2 && mob.x >= player.x) || (player.facing == 6 && mob.x < player.x))
									&& mob.y < player.y + player.sprite.boxY(1)) {
								flg = true;
								break;
							}
						}
						if (!flg) {
							// flg ends false only when a flag in 0x94 is set and props[18] meets
							// threshold column 1. In that case action 0 spawns type 9 instead of
							// starting melee action 6.
							flg = ((flags & 0x94) != 0 && player.props[18] >= thresholds[player.props[24]][1]) ? false : true;
						}
						if (flg) {
							applyAction(actor, 6, 0);
							break;
						}
						applyAction(actor, 0, 0);
						spawnSprites(actor, player.props[17], (byte) 9, true, 16);
						break;
					}
					if (world.actors[4].length <= 0) {
						final Actor mobx = world.actors[5][r2];
						applyAction(actor, 24, 0);
						mobx.props[9] = -1;
						setStateFromTable(mobx, 28);
					}
					break;
				}
				case 5:
					actor.props[4] = 30;
					applyAction(actor, 27, 0);
					break;
				// actionMode is set from the resulting action, so it changes only if tryMove
				// actually switched.
				case 6:
					tryMove(actor, dir, 3, 7);
					if (actor.action == 7) {
						actionMode = 2;
					}
					break;
				case 7:
					if ((flags & 2) != 0
							&& player.props[18] >= thresholds[player.props[24]][0]) {
						tryMove(actor, dir, 3, 23);
					}
					if (actor.action == 23) {
						actionMode = 2;
					}
					break;
				case 23:
					if (findAggroEnemyIndex() == -1
							&& player.props[18] >= thresholds[player.props[24]][1]) {
						if ((flags & 4) != 0) {
							tryMove(actor, dir, 8, 9);
							player.props[17] = 0;
							break;
						}
						final int middlexuxu = actor.x
								+ actor.sprite.boxX(3)
								+ (actor.sprite.boxWidth(3) >> 1)
								+ (actor.facing == 2 ? 1 : -1) * actor.sprite.boxHeight(3);
						final int middleyuyu = actor.y + actor.sprite.boxY(3)
								+ (actor.sprite.boxHeight(3) >> 1);
						if (actor.frame >= 8) {
							final byte[] heihei = world.findContacts(actor, 3,
									world.actors[5], 2, false, false);
							// Only the first qualifying enemy, scanning from the end, is grabbed.
							// props[2]=8 then freezes the actor for 8 frames.
							for (int i = heihei.length - 1; i >= 0; i--) {
								final Actor mindball = (world.actors[5][heihei[i]]);
								if (mindball.props[5] < 20
										&& mindball.props[0] > 0) {
									mindball.props[9] = 1;
									mindball.props[12] = 0;
									setStateFromTable(mindball, 6);
									actor.props[2] = 8;
									spawnEffect(middlexuxu, middleyuyu,
											actor.facing, 3, 2);
									break;
								}
							}
						}
						tryMove(actor, dir, 8, 0);

						final int middlexuxu2 = actor.x
								+ actor.sprite.boxX(3)
								+ (actor.sprite.boxWidth(3) >> 1)
								+ (actor.facing == 2 ? 1 : -1) * (actor.sprite.boxHeight(3) >> 1);
						final int middleyuyu2 = actor.y + actor.sprite.boxY(3)
								+ (actor.sprite.boxHeight(3) >> 1);
						addEffect(new int[] { 1,
								effectColors.length, middlexuxu, middleyuyu,
								middlexuxu2, middleyuyu2 });
						addEffect(new int[] { 1,
								effectColors.length, middlexuxu + ArrayUtil.random(-2, 2),
								middleyuyu + ArrayUtil.random(-2, 2), middlexuxu2 + ArrayUtil.random(-2, 2),
								middleyuyu2 + ArrayUtil.random(-2, 2) });
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Removing from the end keeps the indices still to visit valid.
			for (int i = world.actors[4].length - 1; i >= 0; i--) {
				world.removeActor(4, i);
			}
			// Mask 0x30700000 excludes actions 20, 21, 22, 28 and 29, so this does not retrigger
			// mid-sequence.
			if ((flags & 0x20) != 0 && ((1 << actor.action) & 0x30700000) == 0
					&& (player.props[0] > 0 || player.props[18] >= thresholds[player.props[24]][4])) {
				int enemyIndex = findAggroEnemyIndex();
				if (enemyIndex != -1) {
					Actor enemy = (world.actors[5][enemyIndex]);
					enemy.props[9] = -1;
					setStateFromTable(enemy, 10);
				}
				applyAction(actor, 20, 0);
				camera.locked = false;
			}
		}

		// Actions 6, 7 and 23 move here, after the contact checks above may have zeroed vx.
		if (((1 << actor.action) & 0x8000c0L) != 0L) {
			stepPlayer(actor, dir);
		}

		byte[] pica;
		// Touching group-2 actors dispatches their events and sets props[4] to 4.
		if ((pica = world.findContacts(actor, 0, world.actors[2], 2, false, false)).length > 0) {
			dispatchEvents(pica);
			actor.props[4] = 4;
		}
	}

}
