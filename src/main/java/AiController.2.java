/**
 * Game world controller: builds a level from its spawn data, places the
 * player and the camera, spawns the actors around the viewport and drives
 * the per-frame update of every actor layer, the chapter dialogs and the
 * SMS billing screens.
 */
public final class AiController implements Renderable {

    // =========================================================================
    // Player / Stage State  (玩家、场景及计数器状态)
    // =========================================================================
    private Actor player;
    /** 累计帧计数器 */
    public int frameCount = 0;
    public int comboCount = 0;
    public Level world;
    private int stage = 0;

    // =========================================================================
    // Stage Data  (关卡地图数据)
    // =========================================================================
    private int[][] itemTable;          // 物品类型 -> 标志位
    public static int[][] mapData;
    public static int[][][] eventQueue = new int[10][0][2];

    // =========================================================================
    // Rendering Resources  (渲染资源：素材包)
    // =========================================================================
    public Font bgImages;
    private Font mainPack;
    private Font cornerImages;
    private Font arrowImages;
    private Font endPack;
    private int[][] spawnPoints2 = new int[0][3];  // 刷怪点坐标 [x, y, dir]
    private int[] spawnPos;  // 本关的出生坐标 (x, y, dir)

    // =========================================================================
    // Game Flow Flags  (游戏流程状态标志)
    // =========================================================================
    public boolean showingText = false;   // 文本对话框显示
    public boolean paused = false;

    public boolean blinking = false;
    public boolean countdownActive = false; // 倒计时模式
    public boolean active = false;
    public boolean endingMode = false;
    public boolean blocked2 = false;
    public boolean alarmActive = false;
    private boolean bannerShown = false;
    private boolean hasAnchor = false;
    public boolean newGame = false;

    private int countdown = 0;
    private int lastTileX = 0;
    private int lastTileY = 0;
    public int direction;
    private int lastGold;
    private int stageTimer = 0;

    // =========================================================================
    // Difficulty / Settings  (难度设置)
    // =========================================================================
    public byte direction2 = (byte) 1;


    // =========================================================================
    // Configuration Constants  (不可变常量)
    // =========================================================================
    private static final int MAX_KEY_LEN = 3;

    // =========================================================================
    // Message / Text System  (对话/提示系统)
    // =========================================================================
    public String[] messages = new String[0];
    private String[] pageLines = new String[0];   // 文本对话框页

    private int cursorIndex = 0;

    // =========================================================================
    // Event System  (事件系统)
    // =========================================================================
    private int flags = 0;
    private int achievedFlags = 0;
    private int blocked = 0;
    private int pageIndex = 0;

    private int levelCount = 10;


    // =========================================================================
    // Chapter Text  (章节文本)
    // =========================================================================
    private String chapterKey = "";
    private char chapterChar;
    private char leadChar;
    private char followChar;

    // =========================================================================
    // Text Rendering  (文字渲染相关)
    // =========================================================================
    public byte maxSpeed = (byte) 5;
    private String firstLine;
    public int centerX = 0;
    public int baseY = 0;
    public int listX = 0;
    public int listY = 0;
    public int panelX = 0;
    public int panelY = 0;
    public int hudValue = 0;
    public int hudX = 0;
    public int hudY = 0;
    public int hudFrame = 0;

    private boolean acceptInput = true;
    private int animStep = 0;

    private int phase = 0;   // 当前阶段

    // =========================================================================
    // Camera / Viewport  (摄像机和视窗)
    // =========================================================================
    public Camera camera;
    private int viewCenterX;
    private int viewCenterY;
    private byte viewTilesX;
    private byte viewTilesY;
    private byte marginX;
    private byte marginY;

    // =========================================================================
    // Text lines loaded from the pack
    // =========================================================================
    private String[] textLines;

    // =========================================================================
    // 游戏状态
    // =========================================================================
    public byte direction3;        // 进场方向
    private int bestStage = 0;
    private int hitCount = 0;
    private int extra = 0;
    private Transition descBox;        // 描述框
    private Transition dialog;

    private int actionMode = 6;
    public byte columnCount = (byte) 4;
    public byte mode = columnCount;

    /**
     * 生成一个 Actor：同坐标已有实体时跳过，否则从模板克隆并设置坐标与类型，
     * 按物品/门的规则过滤后加入场景。
     */
    private void addSpawnNode(short[] spawn) {
        Actor actor;
        // 1. 查重已有实体
        Actor[] entities = world.layers[(actor = world.templates[(spawn[0])]).layer];
        for (int n = entities.length - 1; n >= 0; n--) {
            if (entities[n].tileX == spawn[1] && entities[n].tileY == spawn[2]) {
                return;
            }
        }

        // 2. 以模板为基础克隆出新的 Actor
        Actor actor2 = actor.copy();

        int tileWidth;
        // 3. 初始化坐标
        actor2.tileX = spawn[1];
        actor2.tileY = spawn[2];
        tileWidth = world.tileWidth;
        // Positions are stored shifted left by 8. X is the tile's centre, and Y puts the bottom of
        // sprite frame 0 on the bottom edge of the tile row. For example, tileWidth 16 and tileX 3
        // give (48 + 8) << 8 = 14336.
        actor2.setPosition((actor2.tileX * tileWidth + (tileWidth >> 1)) << 8,
                ((actor2.tileY + 1) * world.tileHeight - (actor2.sprite.frameTop(0) + actor2.sprite.frameHeight(0))) << 8);

        // 4. 拷贝初始值
        actor2.kind = (byte) spawn[4];

        if (actor2.type == 17) {
            int itemId;
            // Item kinds below 8 or from 20 up need an itemTable row. Kinds with no row are not
            // spawned, and kinds whose flag is already in flags are not spawned either, except
            // kind 25.
            if (actor2.kind < 8 || actor2.kind >= 20) {
                itemId = -1;
                actor2.attrs[6] = 1;
                for (int n = itemTable.length - 1; n >= 0; n--) {
                    if (itemTable[n][0] == actor2.kind) {
                        itemId = itemTable[n][1];
                        break;
                    }
                }
                if (itemId == -1) {
                    return;
                }
                // 已收集的物品
                if (ArrayUtil.hasFlag(flags, itemId & 0xffff)) {
                    if (actor2.kind != 25) {
                        return;
                    }
                    // Kind 25 is admitted only while paused is false and then sets it. So after
                    // each resetLevel, which clears paused, at most one kind 25 item spawns.
                    if (paused) {
                        return;
                    }
                    paused = true;
                } else if (actor2.kind == 25) {
                    if (paused) {
                        return;
                    }
                    paused = true;
                }
            } else if (actor2.kind == 8) {
                // Kind 8 appears only while bit 0x8000 of flags is clear, the current stage equals
                // bestStage and hitCount is not 1. Stage 4 makes it hidden with status 3, and
                // stage 8 shows it only when allFlagsSet holds.
                if (ArrayUtil.hasFlag(flags, 0x8000)) {
                    return;
                }
                if (stage != (bestStage
                        )) {
                    return;
                }
                if (hitCount == 1) {
                    return;
                }
                actor2.visible = stage != 4;

                if (stage == 4) {
                    actor2.visible = false;
                    actor2.status = 3;
                } else if (stage == 8) {
                    actor2.visible = allFlagsSet();
                    actor2.status = 0;
                } else {
                    actor2.visible = true;
                    actor2.status = 0;
                }
            } else if (actor2.kind > 8) {
                // Kinds 9 to 19 are skipped when their tile is listed in eventQueue for this
                // stage. eventQueue has 10 rows, one per stage index.
                for (int n = 0; n < eventQueue[stage].length; n++) {
                    if (actor2.tileX == eventQueue[stage][n][0]
                            && actor2.tileY == eventQueue[stage][n][1]) {
                        return;
                    }
                }
                actor2.attrs[6] = 1;
            }
        } else if (actor2.type == 33 && ArrayUtil.hasFlag(achievedFlags, 1 << actor2.kind)) {
            // For type 33, kind is a bit index into achievedFlags. Java masks the shift count to 5
            // bits.
            return;
        }

        initActor(actor2, spawn[3]);
        world.addActor(actor2.layer, actor2); //加入实例
    }

    private boolean allFlagsSet() {
        // & binds tighter than ^, so this is zero only when bits 9 through 13 of flags are all
        // set. For example, 0x3e00 gives 0, which is true, and 0x1e00 gives 0x2000, which is
        // false.
        if ((flags & 0x3e00 ^ 0x3e00) == 0) {
            return true;
        }
        return false;
    }

    private void addSpawnNodes(short[][] spawns) {
        for (int n = spawns.length - 1; n >= 0; n--) {
            addSpawnNode(spawns[n]);
        }
    }

    private int[] computeSpawnPosition(short[][] spawns) {
        // The start X sentinel is 1000 when entering with direction3 0, which scans for the
        // smallest type-20 tile X, and 0 otherwise, which scans for the largest. res[2] is the
        // facing given to turnAround.
        int[] res = direction3 == 0 ? new int[] { 1000, 0, 1 }
                : new int[] { 0, 0, -1 };
        for (int n = spawns.length - 1; n >= 0; n--) {
            if (20 == (spawns[n][0])) {
                if (direction3 == 0) {
                    if (spawns[n][1] <= res[0]) {
                        res[0] = spawns[n][1];
                        res[1] = spawns[n][2];
                    }
                } else if (spawns[n][1] >= res[0]) {
                    res[0] = spawns[n][1];
                    res[1] = spawns[n][2];
                }
            }
        }
        // Only the Y of the chosen type-20 spawn is kept. X is then forced to 0 or mapWidth. For
        // example, tileY 5 with tileHeight 16 gives (4 * 16) << 8 = 16384. With no type-20 spawn,
        // Y is one tile above 0.
        res[0] = direction3 == 0 ? 0 : world.mapWidth;
        res[0] <<= 8;
        res[1] = (res[1] - 1) * (world.tileHeight) << 8;
        return res;
    }

    private int[][] buildPathPoints(short[][] spawns) {
        int[][] res = new int[0][3];
        for (int n = spawns.length - 1; n >= 0; n--) {
            // 类型 9 的生成点作为刷怪点
            if (9 == (spawns[n][0])) {
                // Rows are inserted at the front while the scan runs backwards, so the result
                // keeps the spawn order. Each row is [x, y, dir], with y one tile higher and both
                // coordinates in pixels shifted by 8.
                res = ArrayUtil.insertRows(res, 0, 1);
                res[0] = new int[] { spawns[n][1], spawns[n][2] - 1, spawns[n][3] };

                res[0][0] *= world.tileWidth;
                res[0][1] *= world.tileHeight;
                res[0][0] <<= 8;
                res[0][1] <<= 8;

                new StringBuffer().append("px=").append(res[0][0] >> 8).append("py=")
                        .append(res[0][1] >> 8).append("pd=").append(res[0][2]).toString();
            }
        }
        return res;
    }

    private void resetLevel(boolean warmUp) {
        // State reset
        paused = false;

        if (GameData.state != 8) {
            resetTextScroll();
        }
        if (GameData.state != 8) {
            resetTextScroll();
        }

        clearEffects();
        textLines = null;
        camera = null;
        player = null;
        mainPack = null;
        cornerImages = null;

        // The pack stays open only while these images and the text entry third from the end are
        // read, then it is closed.
        ArrayUtil.openPack("/list.pak");
        mainPack = new Font();
        cornerImages = new Font();
        for (int package_i = 2; package_i <= 6; package_i++) {
            mainPack.add(ArrayUtil.loadImage(package_i));
        }
        mainPack.add(ArrayUtil.loadImage(25));
        mainPack.add(ArrayUtil.loadImage(26));
        mainPack.add(ArrayUtil.loadImage(27));
        cornerImages.add(ArrayUtil.loadImage(0));
        cornerImages.add(ArrayUtil.loadImage(1));

        textLines = new String[0];
        textLines = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 3), '\n');
        ArrayUtil.closePack();

        GameData.loadResources(1);

        //载入数据
        loadState();

        // A nonzero key 4 sets bits 1 to 8 of flags (510) and stores them before the stage data
        // loads. A new game forces the same value below.
        if ((pollKey(4)) != 0) {
            flags |= 510;
            GameData.setRecord(0, flags);
        }

        flags = (newGame ? 510 : flags);
        levelCount = 10;
        // Stage 10 is chosen only on a warm-up reset with no new game and no best stage.
        stage = (!newGame && bestStage <= 0) && warmUp ? 10 : stage;

        // 加载数据
        short[][] spawns = world.loadSpawns(stage, 0, 100);

        // 设置出生点和刷怪点
        hasAnchor = false;
        spawnPos = computeSpawnPosition(spawns);
        if (stage == 4) {
            spawnPoints2 = buildPathPoints(spawns);
        }

        setupStage();

        camera = world.createCamera();   // 获取 Camera

        // The top 32 pixels are left out of the camera, so its height is the screen height minus
        // 32.
        camera.setOffset(0, 32);
        camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
        camera.follow(spawnPos[0] >> 8, spawnPos[1] >> 8, 99, 99);

        camera.bounds = new int[4];

        updateViewCenter();

        // This is half the camera span in tiles plus 4, and the margin adds 2 more. For example,
        // width 240 and tileWidth 16 give 120 / 16 + 4 = 11, margin 13, and a pool 23 tiles wide.
        viewTilesX = (byte) ((camera.width >> 1) / (world.tileWidth) + 4);
        viewTilesY = (byte) ((camera.height >> 1) / (world.tileHeight) + 4);

        marginX = (byte) (viewTilesX + 2);
        marginY = (byte) (viewTilesY + 2);

        // 初始化 actor pool
        world.initPool(spawns, (viewTilesX << 1) + 1, (viewTilesY << 1) + 1);

        // 添加 viewpoint 下的节点
        addSpawnNodes(world.spawnsInView(camera.focusX(), camera.focusY(), stage == 4 ? world.mapWidth / (world.tileWidth) : (int) viewTilesX, stage == 4 ? world.mapHeight / (world.tileHeight) : (int) viewTilesY));

        // Stage 4 pulls in spawns for the whole map and then empties layer 5. That layer is
        // refilled later only by the timed spawner in update.
        if (stage == 4) {
            for (int n = world.layers[5].length - 1; n >= 0; n--) {
                world.removeAt(5, n);
            }
        } else if (stage == 9) {
            // Only the first kind 25 item found in layer 2 is made visible.
            for (int n = world.layers[2].length - 1; n >= 0; n--) {
                if (world.layers[2][n].type == 17
                        && world.layers[2][n].kind == 25) {
                    world.layers[2][n].visible = true;
                    break;
                }
            }
        }

        player = (world.templates[(0)]).copy();

        setupPlayer(player);
        player.setPosition(spawnPos[0], spawnPos[1]);
        turnAround(player, spawnPos[2]);
        // When not warming up, the player falls at velocity 256 until moveActor reports bit 0. The
        // loop has no other exit.
        if (!warmUp) {
            player.velocityX = 0;
            player.velocityY = 256;
            player.linked = new Actor[5];

            while ((world.moveActor(player, null, false) & 1) == 0) {
            }
        }

        camera.follow(player.x, player.y, 99, 99);

        // The player sits in layer 3, so updateMovingNodes updates it with the other layer-3
        // actors.
        world.addActor(3, player);

        animStep = 0;
        phase = 0;
        stageTimer = 0;
        // State 3 plays the entrance animation and hands over to state 4. A new game starts in
        // state 4 directly.
        GameData.setState(newGame ? 4 : 3);
        ArrayUtil.cleanup();
    }

    /**
     * This returns '^' followed by the given character, the same two-character form the chapter
     * reader compares with the start of a header line.
     */
    private static String wrapCaret(char markKnown) {
        return new StringBuffer().append("").append((char) 94).append(
                markKnown).toString();
    }

    private void updateViewCenter() {
        viewCenterX = (camera.x + (camera.width >> 1))
                / world.tileWidth;
        viewCenterY = (camera.y + (camera.height >> 1))
                / world.tileHeight;
    }

    public final void update() {
        frameCount++;

        // While a dialog is open, no other update runs. Result -2 closes it and result 1 changes
        // to screen 2.
        if ((GameData.activeDialog) != null) {
            GameData.resetInput(false);
            direction = GameData.dialogType != 2 && GameData.dialogType != 1 ? -1 : 0;

            switch (GameData.runDialog()) {
                case -2:
                    GameData.closeDialog();
                    GameData.resetInput(false);
                    return;
                case 1:
                    GameData.changeScreen(2);
                    break;
            }
            return;
        }

        if (GameData.paused) {
            direction = -1;
            if (!(alarmActive || blinking || active || endingMode || blocked2 || GameData.state == 1)) {

                if (GameData.state == 51) {
                    if (GameData.isKeyDown(65536) || GameData.isSoftKeyHit(GameData.leftSoftKey)) {
                        // 未解锁且没有记录时进入计费界面
                        byte keyCount = pollKey(4);
                        int nextState;
                        // Billing is sent only when flags is not exactly 510 and key 4 has no
                        // count. Otherwise the state stays 51.
                        if (flags != (510) && keyCount < 1) {
                            sendSms(1);
                            GameData.paused = false;
                            nextState = 10;
                        } else {
                            nextState = 51;
                        }
                        GameData.setState(nextState);
                    } else if (GameData.isKeyDown(131072) || GameData.isSoftKeyHit(GameData.rightSoftKey)) {
                        // animStep is capped at 12 here.
                        animStep = animStep > 12 ? 12 : animStep;
                        acceptInput = false;
                    }
                    updateFrame(8);
                    return;
                }
            } else {
                GameData.resetInput(false);
                bannerShown = true;
                return;
            }

            GameData.resetInput(false);
            direction = ArrayUtil.setFlag(direction, true, 32);
            return;
        } else if (GameData.suspendFlag != 0) {
            lastGold = (player.attrs[0]);
            direction = -1;
        }

        if (countdownActive) {
            if (countdown < 0) {
                countdownActive = false;
                if (stage == 4) {
                    showMessage(';');
                } else if (stage == 9) {
                    applyAction(player, 28, 0);
                    player.timer = (short) 110;
                    player.attrs[19] = 1;
                }
            } else if (stage == 9) {
                // Counting down from 1200, the level is 1 until 800, 2 until 400, 3 until 4 and
                // then 4. Blinking forces 4.
                int sparkLevel = countdown < 4 ? 4 : countdown < 400 ? 3 : countdown < 800 ? 2 : 1;
                if (blinking) {
                    sparkLevel = 4;
                }
                spawnSparks(sparkLevel);
            }
            // The countdown only runs while the player's state is not 20, 21, 22 or 28, which are
            // the bits of 0x10700000. Java takes 1 << state modulo 32.
            if ((1 << player.state & 0x10700000) == 0) {
                countdown--;
            }
        }

        if (active) {
            actionMode = 0;
            animStep++;
            GameData.repaint();
        }
        if (blinking) {
            switch (phase) {
                case 0:
                    ArrayUtil.openPack("/playing.pak");
                    arrowImages = new Font();
                    arrowImages.add(ArrayUtil.loadImage(26));
                    arrowImages.add(ArrayUtil.loadImage(27));

                    textLines = new String[0];
                    textLines = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 1), '\n');
                    ArrayUtil.closePack();
                    firstLine = textLines[0];
                    textLines = null;
                    stageTimer = 0;
                    if (stage == 9) {
                        phase = 1;
                    } else {
                        phase = 2;
                    }
                    break;
                case 3:
                    // This exits after stageTimer passes 360 or on any key, releasing the world
                    // and its images before the screen changes.
                    if (stageTimer > 360 || GameData.isKeyDown(-1)) {
                        textLines = null;
                        camera = null;
                        player = null;
                        mainPack = null;
                        cornerImages = null;

                        world.release();
                        GameData.changeScreen(2);
                        arrowImages = null;

                        blinking = false;
                        return;
                    }
            }
            GameData.repaint();
        }
        if (showingText) {
            updateChapterText();
        }
        if (endingMode) {
            GameData.repaint();
        }
        if (blocked2) {
            GameData.repaint();
        }
        if (alarmActive) {
            if (!bannerShown) {
                animStep++;
                runPhases();
                GameData.repaint();
            }
        }

        // States 2, 3 and 4 break out of this switch to the gameplay update below. Every other
        // state returns before it.
        switch (GameData.state) {
            case 1:
                advance();
                return;
            case 2:
            case 4:
                break;
            case 3:
                // 入场动画
                animStep++;
                // Entrance timeline: steps 1 to 8 and 11 to 15 push blocked toward direction3,
                // steps 9 and 10 clear it, step 28 shows the opening message and enters state 4,
                // and other steps leave it unchanged.
                if (animStep == 0) {
                } else if (animStep < 9) {
                    if (direction3 == 0) {
                        blocked = 1;
                    } else {
                        blocked = -1;
                    }
                } else if (animStep < 10) {
                    blocked = 0;
                } else if (animStep == 10) {
                    if (direction3 == 0) {
                    }
                    blocked = 0;
                } else if (animStep < 15) {
                    if (direction3 == 0) {
                        blocked = 1;
                    } else {
                        blocked = -1;
                    }
                } else if (animStep == 15) {
                    if (direction3 == 0) {
                        blocked = 1;
                    } else {
                        blocked = -1;
                    }
                } else if (animStep != 28) {

                } else {
                    blocked = 0;
                    if (stage == 0) {
                        if (direction3 == 0) {
                            showMessage(extra == 0
                                    ? '0' : 'C');
                        }
                    } else if (stage == 5) {
                        if (direction3 == 0) {
                            showMessage('1');
                        }
                    } else if (stage == 9) {
                        showMessage('2');
                    }
                    GameData.setState(4);
                }

                GameData.repaint();
                break;
            case 5:
                if ((GameData.isKeyDown(-1))) {
                    GameData.openMenu(0, 0, 100);
                    endPack = null;
                    return;
                }
                // The end image loads on the first frame of state 5, and any key leaves for the
                // menu.
                if (animStep == 0) {
                    ArrayUtil.openPack("/list.pak");
                    endPack = new Font();
                    endPack.add(ArrayUtil.loadImage(24));
                    ArrayUtil.closePack();
                }

                animStep++;
                return;
            case 6:
                return;

            case 7:
                // 关卡选择
                if (GameData.isKeyDown(16400)) {
                    // The cursor is held between 0 and levelCount - 1.
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                        return;
                    }
                } else if (GameData.isKeyDown(32832)) {
                    if (++cursorIndex >= levelCount) {
                        cursorIndex = levelCount - 1;
                        return;
                    }
                } else if (GameData.isKeyDown(262176)) {
                    // Picking the current stage resumes play without reloading.
                    if (cursorIndex == stage) {
                        GameData.setState(4);
                        return;
                    }
                    hitCount = cursorIndex > (bestStage) ? 0 : hitCount;
                    // Moving to a higher stage enters with direction3 0, which spawns the player
                    // at X 0. A lower stage spawns at the far edge.
                    direction3 = cursorIndex > stage ? (byte) 0 : (byte) 1;
                    stage = cursorIndex;
                    if (cursorIndex > (bestStage)) {
                    }
                    bestStage = bestStage;
                    saveState();
                    GameData.saveSlot(1);
                    resetLevel(false);
                    return;
                }
                return;
            case 8:
                int smsResult;

                if ((smsResult = pollSmsResult()) == 1) {
                    // 成功返回
                    int sentCount = pollKey(3);

                    // The sent count is kept in key 3, and the prompt repeats until 2 messages are
                    // sent.
                    sentCount++;

                    configureKeys(3, sentCount);

                    new StringBuffer().append("总共需发送").append(2).append("次，目前已发送").append(sentCount).append("次").toString();

                    if (sentCount < 2) {
                        dialog.setText(new StringBuffer().append("您已发送").append(sentCount).append("条短信，还需发送")
                                .append(2 - sentCount).append("条短信，继续发送？").toString());
                    } else {
                        direction = ArrayUtil.setFlag(direction, true, 32);
                        GameData.setState(4);
                    }
                } else if (smsResult == 2) {
                    // 失败
                    GameData.setState(4);
                    // A failed send moves the player back one tile width.
                    player.setPosition((player.x - (world.tileWidth)) << 8,
                            player.y << 8);
                    applyAction(player, 0, 0);
                    direction = 32;
                }
                GameData.resetInput(false);
                return;
            case 10:
                // 提交计费
                int billingResult = pollSmsResult();
                GameData.repaint();
                switch (billingResult) {
                    case 1:
                        flags |= 510;
                        configureKeys(4, 1);
                        GameData.setRecord(0, flags);
                        GameData.saveSlot(1);
                    // Case 1 falls through on purpose. Success stores the flags and the slot, then
                    // both results return to state 51.
                    case 2:
                        direction = ArrayUtil.setFlag(direction, true, 32);
                        GameData.setState(51);
                        break;
                    case 3:
                    default:
                        return;
                }
                return;
            default:
                return;
        }

        // When advanceLevel reports true, this frame skips input and all layer updates.
        if (advanceLevel(player)) {
            return;
        }
        if ((alarmActive || blinking || active || endingMode || blocked2) != true) {
            if (GameData.isKeyDown(131072) || GameData.isSoftKeyHit(GameData.rightSoftKey)) {
                animStep = 0;
                GameData.setState(51);
                return;
            } else if (GameData.isKeyDown(65536) || GameData.isSoftKeyHit(GameData.leftSoftKey)) {
                lastGold = (player.attrs[0]);
                direction = -1;
                GameData.openMenu(2, 0, 100);
                GameData.runDialog();
                return;
            }
        }

        // Layers update in a fixed order: items, effects, doors, hazards, moving actors, enemies,
        // characters and pickups.
        updateCamera();

        updateItems();

        updateEffects();

        updateDoorNodes();

        updateHazards();

        updateMovingNodes();

        updateEnemies();

        updateCharacters();

        updatePickups();

        // 刷怪逻辑
        if (stage != 4) {
	        // New spawns are fetched only when the tile under the view centre changes, not every
	        // frame.
	        if (!blocked2 && !blinking) {
	            // 视窗中心所在格变化时，取视窗下的生成点
	            updateViewCenter();
	            int curMapX = (camera.x + (camera.width
	                    >> 1))
	                    / world.tileWidth;
	            int curMapY = (camera.y + (camera.height
	                    >> 1))
	                    / world.tileHeight;
	            if (curMapX != lastTileX || curMapY != lastTileY) {
	                lastTileX = curMapX;
	                lastTileY = curMapY;
	                addSpawnNodes(world.spawnsAt(camera.focusX(), camera.focusY()));
	            }
	        }
        } else if (ArrayUtil.ticks % 50 == 0) {
            // Every 50 ticks, while layer 5 holds fewer than 6 actors and the countdown runs, one
            // actor is added per path point. A pass can therefore push layer 5 past 6.
            if (world.layers[5].length < 6 && countdown > 0) {
                Actor tree;
                for (int n = 0; n < spawnPoints2.length; ++n) {
                    (tree = (world.templates[(9)]).copy()).setPosition(spawnPoints2[n][0], spawnPoints2[n][1]);
                    initActorWithMode(tree, 11, stage);
                    tree.attrs[5] = 5;
                    tree.attrs[9] = -1;
                    tree.attrs[18] = 100;
                    tree.attrs[19] = (tree.tileX);
                    tree.kind = (byte) (15);
                    tree.linked = new Actor[5];
                    tree.visible = true;
                    setStateFromTable(tree, 20);
                    world.addActor(5, tree);
                }
            }
        }
        setOrigin(world.view.targetX -
                world.view.x,
                world.view.targetY -
                        world.view.y);
    }

    /**
     * 章节对话播放：第 1 帧读取与 chapterKey 匹配的章节文本并建立对话框，
     * 之后按键翻页，翻完后执行章节首行第三个字符对应的脚本指令。
     */
    private void updateChapterText() {
        animStep++;

        // On frame 1, the header line whose first two characters equal chapterKey gives the script
        // code in its third character. The following lines become pages.
        if (animStep == 1) {
            // 读取该章节所有文字，清空文本行数据
            pageLines = new String[0];
            int state = 0;
            for (int textLoop = 0; textLoop < textLines.length; ++textLoop) {
                // Lines shorter than 3 characters are ignored everywhere, including blank
                // separators.
                if (textLines[textLoop].length() < MAX_KEY_LEN) {
                    continue;
                }
                if (state == 0) {
                    // 比较章节匹配
                    if (textLines[textLoop].length() >= 0x2
                            && chapterKey.equals(textLines[textLoop].substring(0x0, 0x2))) {
                        chapterChar = textLines[textLoop].charAt(0x2);
                        state = 1; // 章节已读取
                    }
                    continue;
                }

                // 遇到以 '^' 开头的下一章节行即停止
                if ('^' == textLines[textLoop].substring(0x0, 0x1).charAt(0x0)) {
                    // The next line starting with '^' ends the chapter.
                    break;
                }
                pageLines = (ArrayUtil.insertStrings(pageLines, pageLines.length, 0x1));
                pageLines[pageLines.length - 0x1] = textLines[textLoop];
            }

            centerX = 0 + (GameData.screenWidth >> 1);
            baseY = 0 + GameData.screenHeight;

            ArrayUtil.setFont(8);
            final int dialogWidth = camera.width - 0x8;
            final int dialogHeight = ArrayUtil.fontHeight + 0x2;

            descBox = new Transition(1, dialogWidth, dialogHeight, -1, -16777216, 0, 0);

            // There must be at least one page. Each page gives its first two characters as
            // leadChar and followChar and shows the rest.
            leadChar = pageLines[pageIndex].charAt(0);
            followChar = pageLines[pageIndex].charAt(1);

            descBox.setText(pageLines[pageIndex].substring(2, pageLines[pageIndex].length()));

            listX = centerX - (descBox.width >> 1);
            // The box is centred horizontally and vertically inside the bottom 32 pixels of the
            // screen.
            listY = baseY - 32
                    + ((32 - descBox.height)
                    >> 1);

            descBox.keys = new int[]{0x40020, 0x40020, 0x40020, 0x40020};
        } else if (animStep <= 1 || animStep >= 100) {
            // Steps 100 to 103 only repaint. Step 104 clears the pages and runs the chapter's
            // script code.
            if (animStep >= 104) {
                // 退出文字模式
                pageLines = null;
                pageIndex = 0;
                showingText = false;
                new StringBuffer().append("chapter = [").append(chapterKey).append("]").toString();
                handleScriptCode(chapterChar, true);
                return;
            }
        } else {
            // While paging, animStep is held between 60 and 80 so it never reaches the exit range
            // by itself.
            if (animStep > 80) {
                animStep = 60;
            }
            if (descBox.isFinished()) {
                if (GameData.isKeyDown(262176)) {
                    pageIndex++;
                    if (pageIndex > pageLines.length - 1) {
                        // Jumping to 100 starts the exit frames, and the script runs at 104.
                        animStep = 100;
                    } else {
                        leadChar = pageLines[pageIndex].charAt(0);
                        followChar = pageLines[pageIndex].charAt(1);
                        descBox.setText(pageLines[pageIndex].substring(2, pageLines[pageIndex].length()));
                    }
                }
            }
        }
        GameData.repaint();
    }

    /**
     * 执行章节脚本指令：指令号为字符减去 '0'。
     *
     * @param code   指令字符
     * @param noMark 为 true 时执行指令，否则只重置动画计数
     */
    private void handleScriptCode(char code, boolean noMark) {
        // The code is the character minus '0'. For example, '4' gives 4 and ';' gives 11.
        byte chapterCode = (byte) (code - 0x30);

        if (noMark) {
            animStep = 0;
            // Codes below 20, including negative ones from characters before '0', become game
            // states. 'E' (21) starts a 1200-frame countdown, 'F' to 'J' (22 to 26) set phases and
            // modes, and 'c' (51) is state 51. Other codes only reset animStep.
            if (chapterCode < 20) {
                GameData.setState(chapterCode);
                return;
            } else if (chapterCode == 21) {
                countdownActive = true;
                phase = 0;
                countdown = 1200;
                return;
            } else if (chapterCode == 22) {
                phase = 0;
                stageTimer = 0;
                active = true;
                actionMode = 0;
                return;
            } else if (chapterCode == 23) {
                phase = 0;
                stageTimer = 0;
                endingMode = true;
                actionMode = 0;
                return;
            } else if (chapterCode == 24) {
                phase = 7;
                return;
            } else if (chapterCode == 25) {
                phase = 15;
                return;
            } else if (chapterCode == 26) {
                phase = 8;
                stageTimer = 0;
                player.velocityX = -256;
                player.velocityY = -768;
                player.setAction(33, 2);
                return;
            } else if (chapterCode == 51) {
                GameData.setState(51);
                return;
            }
        } else {
            animStep = 0;
        }
    }

    private void updateMovingNodes() {
        // Lists are walked from the end, since actors may be removed during the pass.
        for (int i = world.layers[3].length - 1; i >= 0; --i) {
            updateUnit(world.layers[3][i]);
        }
    }

    private void updateHazards() {
        for (int i = world.layers[4].length - 1; i >= 0; --i) {
            runBehavior(world.layers[4][i]);
        }
    }

    private void updatePickups() {
        for (int n = world.layers[0].length - 1;
             n >= 0;
             n--) {
            Actor pickup;
            switch ((pickup = world.layers[0][n]).type) {

                case 20:
                	updateState(pickup);
                	break;
                case 21:

                	settleFrame(pickup);

                	break;
                case 22:
                	updateState2(pickup);

                	break;
                case 32:
                	settleAnim(pickup);

                	break;
            }
            // Outside stage 4, a pickup is removed only when both its stored tile and its current
            // position are outside the margin box.
            if (stage != 4) {
                // 移除屏幕外的物品
                hideIfOffscreen(pickup, 0, !
                        ArrayUtil.inRect(pickup.tileX, pickup.tileY,
                                viewCenterX - marginX,
                                viewCenterY - marginY,
                                viewCenterX + marginX,
                                viewCenterY + marginY));
            }
        }
    }

    /**
     * Removes the actor from the given layer when cond holds and its current position, in tiles,
     * lies outside the view centre plus or minus the margins.
     */
    private void hideIfOffscreen(Actor actor, int index, boolean cond) {
        int startX = viewCenterX - marginX;
        int startY = viewCenterY - marginY;
        int endX = viewCenterX + marginX;
        int endY = viewCenterY + marginY;

        if (!ArrayUtil.inRect(actor.x / (world.tileWidth), actor.y / (world.tileHeight), startX, startY, endX, endY)
                && cond) {
            world.removeActor(index, actor);
        }
    }

    private void updateDoorNodes() {
        for (int i = world.layers[2].length - 1;
             i >= 0;
             i--) {
            Actor actor;
            switch ((actor =
                    world.layers[2][i]).type) {
                case 17:

                	updateBobbing(actor);

                	break;
            }
            hideIfOffscreen(actor, 2, true);
        }
    }

    /**
     * The copy starts hidden, one depth lower, with a timer of twice the given value, and lives in
     * the effect layer 8.
     */
    private void spawnBullet(Actor actor, int i) {
        Actor bullet;
        (bullet = actor.copy()).timer = (short) (i
                << 1);
        bullet.visible = false;
        bullet.depth--;
        world.addActor(8, bullet);
    }

    private void tickNode(Actor node) {
        // Visibility flips on each tick. For example, timer 6 gives three visible frames before
        // removal on the seventh tick.
        if (node.timer > 0) {
            node.visible = !
                    node.visible;
            node.timer--;
            return;
        }
        world.removeActor(8, node);
    }

    private void updateEffects() {
        // Effects are walked backwards because tickNode may remove the current node.
        for (int nodeIndex = world.layers[8].length - 1; nodeIndex >= 0; --nodeIndex) {
            tickNode(world.layers[8][nodeIndex]);
        }
    }

}
