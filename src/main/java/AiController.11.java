import javax.microedition.lcdui.Graphics;

/**
 * Draws the current screen and runs the cutscenes. The cutscene steps share the phase and
 * stageTimer fields, so only one scene should run at a time.
 */
public final class AiController implements Renderable {
    
    private NPC player;
    public String[] messages = new String[0];
    
    private int flags = 0;
    public byte maxHealth = 10;
    public byte direction2 = 1;
    public byte maxSpeed = 5;
    public static int[][][] eventQueue = new int[10][0][2];
    private int stage = 0;
    private int cursorIndex = 0;
    public Font bgImages;
    private int countdown = 0;
    public boolean paused = false;
    public Camera camera;
    private Font digitFont;
    private Transition descBox;
    private int blocked = 0;
    public boolean showingText = false;
    public boolean blinking = false;
    public boolean countdownActive = false;
    public boolean active = false;
    public boolean endingMode = false;
    public boolean blocked2 = false;
    public boolean alarmActive = false;
    private boolean bannerShown = false;
    private int actionMode = 6;
    public byte mode = defaultMode;
    public int listX = 0;
    public int listY = 0;
    public int lastTick = 0;
    public int rand;
    private int lastGold;
    private int phase = 0;
    /**
     * Colors are packed ints; -16777216 is 0xFF000000.
     */
    private int backgroundColor = -16777216;
    private int animStep = 0;
    private int stageTimer = 0;
    private boolean acceptInput = true;
    public Level world;
    private int bandHeight = 8;
    private static final int bandMax;
    private int glowWidth = 0;
    /**
     * These offsets are added to world coordinates wherever this class draws arcs and the glow bar
     * directly.
     */
    private static int offsetX;
    private static int offsetY;
    
    // Draws the shop screen, or the current game state's screen followed by any running cutscene.
    public final void paint(Graphics graphics) {
        AiController _this = this;
        if (GameData.shopOpen) {
            if (_this.animStep > 0) {
                if (!_this.acceptInput) {
                    _this.world.draw(graphics);
                }
                _this.drawFrame(graphics, 0);
                _this.drawArrows(graphics, 4);
                _this.drawCells(graphics, 6);
                _this.drawTextPanel(graphics, 8, 17);
            }
            // Soft keys and the hint appear only after the opening animation passes step 12.
            if (_this.animStep > 12) {
                GameData.drawSoftKeys(graphics, true, true, 6);
                if (shopState(4) == 0) {
                    ArrayUtil.drawText(graphics, String.valueOf(new StringBuffer().append("\u5de6").append("\u952e\u8d2d\u4e70\u5168\u90e8\u82af\u7247").toString()), -1, -14540254, 0, GameData.screenHeight - 30, GameData.screenWidth, 30, 0, 3);
                }
            }
            _this.drawStatusIcons(graphics);
        } else {
            // This returns from paint itself, so popups and scrolling text are not drawn either
            // until a camera exists.
            if (_this.camera == null) {
                return;
            }
            // Cleared every frame; the alarm bands below draw only if it is still false when
            // reached.
            _this.bannerShown = false;
            switch(GameData.state) {
                case 1:
                    ArrayUtil.fillRect(graphics, _this.camera.x, _this.camera.y, _this.camera.width, _this.camera.height, -15658735);
                    if (_this.animStep > 1) {
                        _this.drawTextPanel(graphics, 2, 3);
                    }
                    ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, 32, -16777216);
                    ArrayUtil.fillRect(graphics, 0, 0 + GameData.screenHeight - 32, GameData.screenWidth, 32, -16777216);
                    ArrayUtil.drawText(graphics, _this.messages[2], -65536, -16711681, 0, 0, GameData.screenWidth, GameData.screenHeight, 170, 24);
                    break;
                case 2:
                case 3:
                case 4:
                    if (!_this.camera.hideBackground) {
                        ArrayUtil.fillRect(graphics, _this.camera.x, _this.camera.y, _this.camera.fullWidth, _this.camera.fullHeight, _this.backgroundColor);
                    }
                    _this.world.draw(graphics);
                    if (!_this.blinking) {
                        graphics.setClip(_this.camera.clipX, _this.camera.clipY, _this.camera.width, _this.camera.height);
                        _this.drawEffects(graphics);
                        GameData.drawHud(graphics);
                    }
                    // The state 3 panel grows with animStep: 2 gives (1,1), 3 gives (1,2), 4 gives
                    // (1,3), and 5 or more gives (2,4).
                    if (GameData.state == 3) {
                        int i = 0;
                        int j = 0;
                        if (_this.animStep == 2) {
                            i = 1;
                            j = 1;
                        } else if (_this.animStep == 3) {
                            i = 1;
                            j = 2;
                        } else if (_this.animStep == 4) {
                            i = 1;
                            j = 3;
                        } else if (_this.animStep >= 5) {
                            i = 2;
                            j = 4;
                        }
                        if (_this.animStep >= 2) {
                            _this.drawAlignedPanel(graphics, i, j, _this.camera.x + (_this.camera.width >> 1), _this.camera.y + _this.camera.height / 3, 3, false);
                        }
                        if (_this.animStep >= 4) {
                            // Stage label is group:number. Stages 0 to 4 show 1:1 to 1:5, and
                            // later stages show 2: and stage - 4, so stage 7 shows 2:3.
                            ArrayUtil.drawNumber(graphics, _this.digitFont, '0', 1, String.valueOf(new StringBuffer().append(_this.stage <= 4 ? 1 : 2).append(":").append((_this.stage <= 4 ? _this.stage : _this.stage - 5) + 1).toString()), _this.camera.x, _this.camera.y + _this.camera.height / 3 - 8, _this.camera.width, 16, 3);
                        }
                    }
                    if (GameData.state != 3) {
                        GameData.drawSoftKeys(graphics, true, true, 6);
                    }
                    break;
                case 5:
                    if (_this.animStep > 0) {
                        _this.drawFrame(graphics, 0);
                    }
                    break;
                case 7:
                    ArrayUtil.fillRect(graphics, _this.camera.x, _this.camera.y, _this.camera.width, _this.camera.height, -16777216);
                    ArrayUtil.drawText(graphics, String.valueOf("王五专用选关页面:"), -1, -14540254, 0, 0, GameData.screenWidth, GameData.screenHeight - 40, 495, 3);
                    ArrayUtil.drawText(graphics, String.valueOf(new StringBuffer().append("< ").append(_this.cursorIndex).append(" >").toString()), -1, -14540254, 0, 0, GameData.screenWidth, GameData.screenHeight, 495, 3);
                    break;
                case 8:
                case 10:
                    ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, GameData.screenHeight, -13082502);
                    ArrayUtil.drawBorder(graphics, 1, 1, GameData.screenWidth - 2, GameData.screenHeight - 2, 1, -1);
                    _this.drawInfoScreen(graphics);
                    GameData.drawSoftKeys(graphics, true, true, 6);
                    break;
                default:
                    break;
            }
            // Overlays are drawn after the state's own screen so they appear on top, in this fixed
            // order.
            if (_this.blinking) {
                _this.paintPhase(graphics);
            }
            if (_this.countdownActive) {
                _this.drawTimer(graphics);
            }
            if (_this.active) {
                _this.drawBonusScene(graphics);
            }
            if (_this.endingMode) {
                _this.drawIntroScene(graphics);
            }
            if (_this.blocked2) {
                _this.drawEndingScene(graphics);
            }
            if (_this.alarmActive && !_this.bannerShown) {
                ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, bandMax, -16777216);
                ArrayUtil.fillRect(graphics, 0, 0 + GameData.screenHeight - bandMax, GameData.screenWidth, bandMax, -16777216);
                // While a caption is showing, the banner text is blank so the caption at the
                // bottom is not overlapped.
                ArrayUtil.drawText(graphics, _this.showingText ? "" : _this.messages[2], -65536, -16711681, 0, 0, GameData.screenWidth, GameData.screenHeight, 170, 24);
            }
            if (_this.showingText) {
                _this.drawCaption(graphics, 1, 100);
            }
            // The mask 6 has bits 1 and 2, so the test is zero only when state is neither 1 nor 2.
            // For example, state 4 gives 16 & 6 = 0 and the icons draw. They are also skipped
            // while any of the four cutscene flags is set.
            if (((1 << GameData.state) & 6) == 0 && !_this.alarmActive && !_this.blocked2 && !_this.endingMode && !_this.active) {
                _this.drawStatusIcons(graphics);
            }
        }
        if (GameData.popup != null) {
            GameData.drawPopup(graphics);
        }
        // Scrolling text is skipped in states 2, 8, 10 and 51.
        if (GameData.state != 8 && GameData.state != 10 && GameData.state != 51 && GameData.state != 2) {
            _this.drawScrollingText(graphics);
        }
    }
    
    private void drawIntroScene(Graphics graphics) {
        AiController _this = this;
        // Layer 2 is scanned from the end, so the highest-index match wins. If nothing matches, a
        // blank NPC is used so the phases below can read its fields without a null check.
        NPC npc = new NPC();
        for (int i = _this.world.actors[2].length - 1; i >= 0; i--) {
            if (_this.world.actors[2][i].kind == 17 && _this.world.actors[2][i].variant == 25) {
                npc = _this.world.actors[2][i];
                npc.scripted = true;
                break;
            }
        }
        // Phases 6 and 14 have no step that advances them. The scene holds there until other code
        // in this class moves phase on to 7 or 15, since phase is private.
        switch(_this.phase) {
            case 0:
                _this.stageTimer++;
                if (_this.stageTimer > 4) {
                    _this.stageTimer = 10;
                    _this.phase = 1;
                } else {
                    // Doubles the band each frame up to bandMax. Starting from 8 with stageTimer
                    // at 0, this runs five times, through 16, 32, 64, 128 and 256, each capped at
                    // bandMax, before the timer passes 4.
                    _this.bandHeight = _this.bandHeight * 2 > bandMax ? bandMax : _this.bandHeight * 2;
                }
                _this.camera.setPosition(0, 0 + _this.bandHeight);
                // The view shrinks by one band top and bottom, so its height is screenHeight - 2 *
                // bandHeight.
                _this.camera.setSize(GameData.screenWidth, GameData.screenHeight - (_this.bandHeight << 1));
                _this.camera.moveTo(_this.player.x, _this.player.y, 50, 50);
                break;
            case 1:
                _this.camera.moveTo(_this.player.x, _this.player.y, 25, 25);
                // Countdowns in this class test stageTimer before decrementing it, so a timer set
                // to N runs N + 2 frames. From 10 it checks 10 down to 0 (11 frames) and moves on
                // when it sees -1 on the 12th.
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 10;
                    _this.phase = 2;
                }
                break;
            case 2:
                // Aims at the centre of the NPC's tile: tileX * tileWidth + tileWidth / 2, so tile
                // 5 with 16-pixel tiles gives 88.
                _this.camera.moveTo(npc.tileX * _this.world.tileWidth + (_this.world.tileWidth >> 1), npc.tileY * _this.world.tileHeight + (_this.world.tileHeight >> 1), 15, 15);
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 15;
                    _this.phase = 3;
                }
                break;
            case 3:
                _this.camera.moveTo(npc.tileX * _this.world.tileWidth + (_this.world.tileWidth >> 1), npc.tileY * _this.world.tileHeight + (_this.world.tileHeight >> 1), 15, 15);
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 10;
                    _this.phase = 4;
                }
                break;
            case 4:
                _this.camera.moveTo(npc.tileX * _this.world.tileWidth + (_this.world.tileWidth >> 1), npc.tileY * _this.world.tileHeight + (_this.world.tileHeight >> 1), 15, 15);
                // Dividing by tileWidth gives the player's tile column. blocked stays 1 while that
                // column is more than 2 tiles left of the NPC.
                if (_this.player.x / _this.world.tileWidth < npc.tileX - 2) {
                    _this.blocked = 1;
                } else {
                    _this.stageTimer = 5;
                    _this.blocked = 0;
                    _this.phase = 5;
                }
                break;
            case 5:
                _this.camera.moveTo(npc.tileX * _this.world.tileWidth + (_this.world.tileWidth >> 1), npc.tileY * _this.world.tileHeight + (_this.world.tileHeight >> 1), 15, 15);
                if (_this.stageTimer-- < 0) {
                    _this.phase = 6;
                    _this.showMessage('<');
                }
                break;
            case 7:
                if (_this.player.x / _this.world.tileWidth < npc.tileX - 2) {
                    _this.blocked = 1;
                } else {
                    _this.stageTimer = 5;
                    _this.blocked = 0;
                    _this.phase = 8;
                    _this.player.setAnimation(33, 13);
                }
                break;
            case 8:
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 5;
                    _this.phase = 9;
                }
                break;
            case 9:
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 6;
                    _this.phase = 10;
                } else {
                    _this.player.animate(13, 14);
                }
                break;
            case 10:
                _this.player.setAnimation(33, 13);
                _this.camera.hideBackground = false;
                // The background alternates between black and white every frame as the timer
                // counts down.
                _this.backgroundColor = _this.stageTimer % 2 == 0 ? -16777216 : -1;
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 0;
                    _this.phase = 11;
                    _this.startAction(_this.player, 10, 0);
                    _this.player.speedX = -10240;
                }
                break;
            case 11:
                _this.backgroundColor = -65536;
                // Two rings grow each frame: the first with radius term stageTimer * 30, the
                // second (stageTimer - 1) * 50, clamped at 0. At stageTimer 3 that is 90 and 100.
                ArrayUtil.fillArc(graphics, AiController.offsetX + npc.x, AiController.offsetY + npc.y, _this.stageTimer * 30, _this.stageTimer * 30, 0, 360, -1431655766);
                ArrayUtil.fillArc(graphics, AiController.offsetX + npc.x, AiController.offsetY + npc.y, (_this.stageTimer - 1 < 0 ? 0 : _this.stageTimer - 1) * 50, (_this.stageTimer - 1 < 0 ? 0 : _this.stageTimer - 1) * 50, 0, 360, -1);
                // Post-increment again, so starting from 0 the rings grow for seven frames before
                // phase 12.
                if (_this.stageTimer++ > 5) {
                    _this.camera.hideBackground = true;
                    _this.phase = 12;
                }
                break;
            case 12:
                npc.scripted = false;
                _this.init(npc, 0, 69120, 0, 3840);
                _this.flags |= 16384;
                // After removal the search at the top of this method no longer finds this actor on
                // later frames.
                _this.world.removeActor(2, npc);
                _this.phase = 13;
                _this.stageTimer = 10;
                break;
            case 13:
                npc.scripted = false;
                _this.camera.shake[0] = 1200;
                _this.camera.shake[1] = 1200;
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 10;
                    _this.phase = 14;
                    _this.showMessage('=');
                }
                // The camera leads the player by a fifth of the view width: ahead when facing is
                // 2, behind otherwise. A 240-wide view gives 48 pixels of lead.
                _this.camera.moveTo(_this.player.x + (_this.player.facing == 2 ? 1 : -1) * (_this.camera.width / 5) + _this.camera.shake[2], _this.player.y + _this.camera.shake[3], 25, 25);
                _this.spawnSparks(1);
                break;
            case 14:
                npc.scripted = false;
                _this.camera.moveTo(_this.player.x + (_this.player.facing == 2 ? 1 : -1) * (_this.camera.width / 5) + _this.camera.shake[2], _this.player.y + _this.camera.shake[3], 25, 25);
                _this.spawnSparks(1);
                break;
            case 15:
                npc.scripted = false;
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 4;
                    _this.phase = 16;
                    npc.scripted = false;
                    _this.camera.setPosition(0, 32);
                    _this.camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
                    _this.camera.moveTo(_this.player.x + (_this.player.facing == 2 ? 1 : -1) * (_this.camera.width / 5) + _this.camera.shake[2], _this.player.y + _this.camera.shake[3], 99, 99);
                    _this.lastGold = _this.player.stats[0];
                    _this.rand = -1;
                }
                _this.spawnSparks(1);
                break;
            // Hands off to the countdown overlay. Phase goes back to 0 because drawTimer reads the
            // same phase field and uses 0 as its one-frame setup step.
            case 16:
                _this.endingMode = false;
                _this.countdownActive = true;
                _this.phase = 0;
                _this.actionMode = 6;
                _this.countdown = 1200;
                _this.camera.shake[1] = 1200;
                _this.camera.shake[0] = 1200;
                break;
            default:
                break;
        }
        // Bands are drawn after each phase's camera and arc work so they always sit on top of the
        // scene.
        ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, _this.bandHeight, -16777216);
        ArrayUtil.fillRect(graphics, 0, 0 + GameData.screenHeight - _this.bandHeight, GameData.screenWidth, _this.bandHeight, -16777216);
    }
    
    /**
     * Spawns count effects at random points inside the current view rectangle.
     */
    private void spawnSparks(int count) {
        AiController _this = this;
        if (count < 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            _this.spawnEffect(ArrayUtil.randomInt(_this.camera.centerX() - (_this.camera.width >> 1), _this.camera.centerX() + (_this.camera.width >> 1)), ArrayUtil.randomInt(_this.camera.centerY() - (_this.camera.height >> 1), _this.camera.centerY() + (_this.camera.height >> 1)), _this.player.facing, 13, 5);
        }
    }
    
    private void drawBonusScene(Graphics graphics) {
        AiController _this = this;
        NPC npc = new NPC();
        for (int i = _this.world.actors[2].length - 1; i >= 0; i--) {
            if (_this.world.actors[2][i].kind == 17 && _this.world.actors[2][i].variant == 8) {
                npc = _this.world.actors[2][i];
                break;
            }
        }
        switch(_this.phase) {
            case 0:
                _this.stageTimer++;
                if (_this.stageTimer > 4) {
                    _this.stageTimer = 10;
                    _this.phase = 1;
                    _this.camera.setPosition(0, 0 + bandMax);
                    _this.camera.setSize(GameData.screenWidth, GameData.screenHeight - (bandMax << 1));
                    for (int i = _this.world.actors[5].length - 1; i >= 0; i--) {
                        NPC actor = _this.world.actors[5][i];
                        // One effect per layer 5 actor, running from the top of the view down to
                        // 20 below the actor.
                        _this.addEffect(new int[]{6, 7, actor.x, _this.camera.worldY, actor.x, actor.y + 20});
                        _this.linkNode(actor, (byte) 6, -1);
                    }
                } else {
                    _this.bandHeight = _this.bandHeight * 2 > bandMax ? bandMax : _this.bandHeight * 2;
                }
                _this.camera.moveTo(_this.player.x, _this.player.y, 25, 25);
                break;
            case 1:
                _this.camera.moveTo(_this.player.x, _this.player.y, 25, 25);
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 20;
                    _this.phase = 2;
                }
                break;
            case 2:
                _this.camera.moveTo(npc.x, npc.y, 10, 10);
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 1;
                    _this.phase = 3;
                    _this.addEffect(new int[]{6, 7, npc.x, _this.camera.worldY, npc.x, npc.y + 8 + 3 * _this.world.blockSize});
                }
                break;
            case 3:
                _this.camera.moveTo(npc.x, npc.y, 10, 10);
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 10;
                    _this.phase = 4;
                }
                break;
            case 4:
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 0;
                    _this.phase = 5;
                }
                _this.glowWidth = 2;
                break;
            case 5:
                // The glow widens by 2 per frame, reaching 22 on the last counting frame. It
                // settles at 20 when stageTimer is reset to 10 below.
                if (_this.stageTimer++ > 10) {
                    _this.stageTimer = 10;
                    _this.phase = 6;
                }
                _this.glowWidth = _this.stageTimer * 2;
                break;
            case 6:
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 10;
                    _this.phase = 7;
                }
                break;
            case 7:
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 10;
                    _this.phase = 8;
                    npc.stats[1] = npc.accelY;
                    npc.stats[2] = 50;
                    npc.stats[3] = 1;
                    npc.state = 0;
                } else {
                    // The glow is quartered each frame while the timer runs, for example 20, 5, 1,
                    // 0.
                    _this.glowWidth = _this.glowWidth > 0 ? _this.glowWidth >> 2 : 0;
                }
                npc.scripted = true;
                break;
            case 8:
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 10;
                    _this.phase = 9;
                }
                _this.camera.moveTo(npc.x, npc.y, 25, 25);
                break;
            case 9:
                if (_this.stageTimer-- < 0) {
                    _this.phase = 10;
                    _this.camera.setPosition(0, 32);
                    _this.camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
                    _this.camera.moveTo(_this.player.x + (_this.player.facing == 2 ? 1 : -1) * (_this.camera.width / 5) + _this.camera.shake[2], _this.player.y + _this.camera.shake[3], 99, 99);
                } else {
                    _this.camera.moveTo(_this.player.x + (_this.player.facing == 2 ? 1 : -1) * (_this.camera.width / 5) + _this.camera.shake[2], _this.player.y + _this.camera.shake[3], 25, 25);
                }
                break;
            case 10:
                // The letterbox halves every frame while the scene winds down.
                _this.bandHeight = (_this.bandHeight >> 1) < 0 ? 0 : _this.bandHeight >> 1;
                _this.lastGold = _this.player.stats[0];
                _this.player.stats[0] = 20;
                _this.player.stats[18] = _this.maxHealth;
                _this.rand = -1;
                if (_this.stageTimer-- < 0) {
                    _this.active = false;
                    _this.actionMode = 6;
                }
                break;
            default:
                break;
        }
        // A white bar 150 pixels tall, centred on the NPC's x, whose bottom edge sits 3 *
        // blockSize below the NPC's y.
        if (_this.glowWidth > 0) {
            ArrayUtil.fillRect(graphics, AiController.offsetX + npc.x - (_this.glowWidth >> 1), AiController.offsetY + npc.y + 3 * _this.world.blockSize - 150, _this.glowWidth, 150, -1);
        }
        ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, _this.bandHeight, -16777216);
        ArrayUtil.fillRect(graphics, 0, 0 + GameData.screenHeight - _this.bandHeight, GameData.screenWidth, _this.bandHeight, -16777216);
    }
    
    private void drawTimer(Graphics graphics) {
        AiController _this = this;
        switch(_this.phase) {
            case 0:
                // The setup frame draws nothing; the panel and number appear from the next frame.
                _this.stageTimer = 4;
                _this.phase = 1;
                return;
            default:
                _this.drawAlignedPanel(graphics, 1, 5, _this.camera.x + (_this.camera.width >> 1), _this.camera.y + 5, 17, false);
                // Shows countdown scaled by 100 / 15, so a countdown of 1200 reads 8000 and 15
                // reads 100. Negative values are clamped to 0.
                ArrayUtil.drawNumber(graphics, _this.digitFont, '0', 1, ArrayUtil.formatNumber(Math.max(0, _this.countdown * 100 / 15)), _this.camera.x, _this.camera.y + 5, _this.camera.width, 16, 3);
                return;
        }
    }
    
    private void drawEndingScene(Graphics graphics) {
        AiController _this = this;
        int drawParticles = 1;
        int windFrom = 0;
        int windTo = 0;
        int spawnInterval = 5;
        boolean showText = false;
        boolean flashing = false;
        switch(_this.phase) {
            case 0:
                _this.camera.shake[1] = 0;
                _this.camera.shake[0] = 0;
                _this.camera.hideBackground = false;
                _this.backgroundColor = -15658735;
                _this.startAction(_this.player, 33, 0);
                _this.player.accelX = 0;
                _this.player.accelY = 0;
                turnAround(_this.player, 1);
                // Shift binds looser than minus and plus, so this passes (worldX - 60) << 8 and
                // (worldY + height / 2) << 8. The player starts 60 pixels left of the view's left
                // edge, level with its vertical centre.
                _this.player.placeAt(_this.camera.worldX - 60 << 8, _this.camera.worldY + (_this.camera.height >> 1) << 8);
                _this.bandHeight = bandMax;
                _this.camera.setPosition(0, 0 + _this.bandHeight);
                _this.camera.setSize(GameData.screenWidth, GameData.screenHeight - (_this.bandHeight << 1));
                _this.phase = 1;
                // Each layer is emptied from the last index down, so removing by index never
                // shifts an entry that has not been visited yet.
                for (int i = _this.world.actors[5].length - 1; i >= 0; i--) {
                    _this.world.removeActorAt(5, i);
                }
                for (int i = _this.world.actors[9].length - 1; i >= 0; i--) {
                    _this.world.removeActorAt(9, i);
                }
                for (int i = _this.world.actors[6].length - 1; i >= 0; i--) {
                    _this.world.removeActorAt(6, i);
                }
                for (int i = _this.world.actors[2].length - 1; i >= 0; i--) {
                    _this.world.removeActorAt(2, i);
                }
                for (int i = _this.world.actors[0].length - 1; i >= 0; i--) {
                    _this.world.removeActorAt(0, i);
                }
                break;
            case 1:
                _this.camera.moveTo(_this.camera.centerX(), _this.player.y, 75, 75);
                windFrom = -30;
                windTo = -20;
                spawnInterval = 5;
                if (_this.stageTimer++ > 10) {
                    _this.phase = 2;
                    _this.startAction(_this.player, 33, 10);
                    _this.player.scripted = true;
                    _this.player.speedX = 1280;
                    _this.player.speedY = 0;
                }
                break;
            case 2:
                windFrom = -30;
                windTo = -20;
                spawnInterval = 5;
                _this.player.animate(10, 12);
                if (_this.player.x > _this.camera.worldX + (_this.camera.width >> 1)) {
                    _this.phase = 3;
                    _this.player.speedX = 2;
                    _this.startAction(_this.player, 33, 10);
                    _this.stageTimer = 0;
                }
                break;
            case 3:
                windFrom = -30;
                windTo = -20;
                spawnInterval = 5;
                _this.player.animate(10, 12);
                if (_this.stageTimer < 50) {
                    for (int i = 0; i < 1; i++) {
                        // Sparks spawn in a strip that widens by one pixel per frame, from 20
                        // pixels in to 20 + stageTimer. From frame 50 on the scene switches to
                        // flashing instead.
                        _this.spawnEffect(ArrayUtil.randomInt(_this.camera.worldX + 20, _this.camera.worldX + _this.stageTimer + 20), ArrayUtil.randomInt(_this.camera.centerY() - 30, _this.camera.centerY() + 30), _this.player.facing, 13, 5);
                    }
                } else {
                    flashing = true;
                }
                // Layer 9 actors are pushed left and stepped here, since this scene drives them
                // directly.
                for (int i = _this.world.actors[9].length - 1; i >= 0; i--) {
                    NPC actor = _this.world.actors[9][i];
                    actor.speedX = -1024;
                    actor.update();
                }
                if (_this.stageTimer++ > 60) {
                    _this.phase = 4;
                    _this.player.setAnimation(33, 0);
                    _this.stageTimer = 0;
                }
                break;
            case 4:
                flashing = true;
                spawnInterval = 10;
                windFrom = -10;
                windTo = 0;
                _this.player.animate(0, 1);
                if (_this.stageTimer++ > 20) {
                    _this.stageTimer = 0;
                    _this.phase = 5;
                    _this.player.setAnimation(33, 2);
                }
                break;
            case 5:
                flashing = true;
                spawnInterval = 15;
                windFrom = 0;
                windTo = 5;
                _this.player.animate(2, 9);
                if (_this.stageTimer++ > 10) {
                    turnAround(_this.player, -1);
                    _this.stageTimer = 0;
                    _this.phase = 6;
                }
                break;
            case 6:
                flashing = true;
                spawnInterval = 15;
                windFrom = 0;
                windTo = 5;
                _this.player.animate(2, 9);
                if (_this.stageTimer++ > 10) {
                    _this.showMessage('>');
                    _this.phase = 7;
                }
                break;
            case 7:
                spawnInterval = 15;
                windFrom = 0;
                windTo = 5;
                _this.player.animate(2, 9);
                break;
            case 8:
                spawnInterval = 30;
                windFrom = 5;
                windTo = 8;
                _this.player.animate(0, 1);
                if (_this.stageTimer++ > 30) {
                    _this.stageTimer = 4;
                    _this.phase = 9;
                    _this.player.speedX = 0;
                    _this.player.speedY = 0;
                }
                break;
            case 9:
                _this.bandHeight += 24;
                if (_this.stageTimer-- < 0) {
                    _this.stageTimer = 0;
                    _this.phase = 10;
                    // Half the screen height plus one makes the top and bottom bands meet, so the
                    // screen is fully covered before the text box appears.
                    _this.bandHeight = (GameData.screenHeight >> 1) + 1;
                }
                break;
            case 10:
                _this.bandHeight = (GameData.screenHeight >> 1) + 1;
                drawParticles = 0;
                _this.descBox = new Transition(2, GameData.screenWidth - 32, GameData.screenHeight - 32, -1, -16777216, 0, 0);
                _this.descBox.setText(GameData.endingText);
                _this.descBox.style = 3;
                _this.listX = 16;
                _this.listY = 16;
                _this.phase = 11;
                break;
            case 11:
                showText = true;
                // When the text box reports it has finished, its offset is pinned at the maximum
                // and the game moves to state 2.
                if (_this.descBox.update()) {
                    _this.descBox.offset = _this.descBox.maxOffset;
                    showText = false;
                    GameData.changeState(2);
                }
                break;
            default:
                break;
        }
        _this.player.update();
        int flashFrame;
        if (flashing) {
            // Once every 10 frames the background flashes white. Frames 1 to 6 of each ten draw
            // two bursts sized by stageTimer % 10 and stageTimer % 5.
            if ((flashFrame = _this.stageTimer % 10) == 0) {
                _this.backgroundColor = -1;
            } else {
                _this.backgroundColor = -15658735;
                if (flashFrame <= 6) {
                    // Flash bursts: two growing circles, jittered vertically, at the left side of the view.
                    ArrayUtil.fillArc(graphics, AiController.offsetX + _this.camera.worldX - 56, AiController.offsetY + _this.camera.worldY + (_this.camera.height >> 1) + ArrayUtil.randomInt(-20, 20), _this.stageTimer % 10 * 74, _this.stageTimer % 10 * 74, 0, 360, -1);
                    ArrayUtil.fillArc(graphics, AiController.offsetX + _this.camera.worldX - 70, AiController.offsetY + _this.camera.worldY + (_this.camera.height >> 1) + ArrayUtil.randomInt(-20, 20), _this.stageTimer % 5 * 100, _this.stageTimer % 5 * 100, 0, 360, -5592406);
                }
            }
        }
        if (drawParticles != 0) {
            // Every spawnInterval frames, 30 particles spawn one to two view widths right of the
            // view's left edge. Their x speed lies between -10 + windFrom and -10 + windTo, for
            // example -40 to -30 in phases 1 to 3.
            if (ArrayUtil.frameCount % spawnInterval == 0) {
                for (int i = 0; i < 30; i++) {
                    _this.addEffect(new int[]{5, 100, _this.camera.worldX + ArrayUtil.randomInt(_this.camera.width, _this.camera.width << 1), _this.camera.worldY + ArrayUtil.randomInt(0, _this.camera.height), ArrayUtil.randomInt(-10 + windFrom, -10 + windTo), 0});
                }
            }
            _this.drawEffects(graphics);
        }
        // The bands are drawn after the particles so they cover them. The text box comes last so
        // it sits on top of the bands.
        ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, _this.bandHeight, -16777216);
        ArrayUtil.fillRect(graphics, 0, 0 + GameData.screenHeight - _this.bandHeight, GameData.screenWidth, _this.bandHeight, -16777216);
        if (showText) {
            _this.descBox.draw(graphics, _this.listX, _this.listY);
        }
    }

    private void tickJump(NPC actor) {
        updateJump(actor, true, true);
    }
}
