public final class AiController implements Renderable {
    private Actor player;
    public int frameCount = 0;
    public int flags = 0;
    public Level world;
    public String[] messages = new String[0];
    private int[][][] actionTable;
    private int[] costTable;
    private int[] valueTable;
    private int[][] modeTable;
    private int[][] healthTable;
    private int selection = 0;
    public byte maxHealth = 10;
    public byte healthTenth = 1;
    public byte healthHalf = 5;
    public byte healthFull = 10;
    private int[][] itemMasks;
    private byte[][][] rangeTable;
    /**
     * Ten slots that each start as an empty array. The field is static, so all instances share it.
     */
    public static int[][][] pathTable = new int[10][0][2];
    /**
     * This field is static and is reassigned by every call to initTables.
     */
    public static int[][] mapData;
    private byte inputState;
    private byte inputDelay;
    private byte inputRepeat;
    private byte inputCount;
    private int currentStage = 0;
    private int stageTime = 0;
    public ImageList allImages;
    private int[][] pendingEvents = new int[0][3];
    private int eventCount = 0;
    private int[] slotValues;
    private int[] slotTimes;
    public boolean paused = false;
    private int lastTileX = 0;
    private int lastTileY = 0;
    public Camera camera;
    private int viewCenterX;
    private int viewCenterY;
    private ImageList iconImages;
    private ImageList secondFrames;
    private ImageList firstFrames;
    private Font fontNormal;
    private String[] menuItems = new String[0];
    private String[] menuHints = new String[0];
    private int menuIndex = 0;
    private int menuOffset = 0;
    private char inputChar;
    private String inputText = "";
    private char lastChar;
    private char pendingChar;
    private String statusText;
    public boolean showStatus = false;
    public boolean showMenu = false;
    public boolean showDialog = false;
    public boolean showBanner = false;
    public boolean waitingInput = false;
    public boolean stageCleared = false;
    public boolean gameOver = false;
    private boolean dialogShown = false;
    private String[] dialogLines;
    public byte direction3;
    private int reachedStage = 0;
    private int selectedStage = 0;
    private int stageStatus = 0;
    private int menuCursor = 0;
    private int actionMode = 6;
    private byte[][] keySequences;
    private byte[][] motionPaths;
    private static final int FIXED_OFFSET = -MathUtil.scale(3, 600);
    private boolean hasAnchor = false;
    public byte startLives = 4;
    /**
     * This is initialized from startLives, which is declared above it and therefore already holds
     * 4.
     */
    public byte lives = startLives;
    private int score = 0;
    private int stageCount = 10;
    private boolean stageLoaded = false;
    private ImageList overlayImages;
    private ImageList panelImages;
    private ImageList menuImages;
    private ImageList effectImages;
    public int centerX = 0;
    public int baseY = 0;
    public int listX = 0;
    public int listY = 0;
    private ImageList hudImages;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean autoMode = false;
    public int bonus = 0;
    private int[] bitMasks;
    private int targetX;
    private int targetY;
    private int targetState;
    public int areaLeft = 0;
    public int areaTop = 0;
    public int areaRight = 0;
    public int areaBottom = 0;
    private ImageList bannerImages;
    public int direction;
    private int lastAction;
    private int phase = 0;
    private byte spawnIndex = 0;
    private int[][] spawnPoints = {{48, 53, 240, 53}, {144, 106, 336, 106}, {96, 159, 288, 159}};
    private int backgroundColor = -16777216;
    private int actionIndex = 0;
    private int actionTick = 0;
    private boolean acceptInput = true;
    private int bandHeight = 8;
    private static final int BAR_HEIGHT;
    private int glowWidth = 0;
    public static byte[] bytesCache;
    public static byte[][][] starShapes;
    private static int tickBase;
    private static int tickStep;
    private static int[][] extraPaths;
    private static int[] colors;
    private Font titleFont;
    private String smsCommand;
    private String smsExpected;
    private int textScroll;
    private String helpText;
    private int helpTextWidth;
    private boolean finished;

    static {
        BAR_HEIGHT = 48;
        bytesCache = new byte[]{0, 1, 2, 3, 4, 0, 2, 4, 1, 3};
        // Four outlines of five points each, every one smaller than the one before.
        starShapes = new byte[][][]{{{-10, 0}, {-3, 9}, {8, 6}, {8, -6}, {-3, -9}},
                {{-8, 0}, {-2, 8}, {6, 5}, {6, -5}, {-2, -7}}, {{-5, 0}, {-1, 5}, {4, 3}, {4, -3}, {-1, -5}},
                {{-2, 0}, {-1, 2}, {2, 1}, {2, -1}, {-1, -2}}};
        extraPaths = new int[0][];
        colors = new int[]{-1, -473040, -491520, -60928};
        (new short[1][][])[0] = new short[][]{{5, 0, 5, 10, 15, 20}, new short[0]};
    }

    public AiController() {
        int[] levelScores = {-3, -4, 3, -4, 3, 0, 0, 4, -4, 0};
        finished = false;
        GameData.setActive(false);
        world = new Level();
        resetLevel(true);
        ArrayUtil.open("/playing.pak");
        allImages = new ImageList();
        // The last pack entry is left out here because it is read as text below. A pack with a
        // single entry yields no images.
        for (int i = 0; i < ArrayUtil.entries.length - 1; i++) {
            allImages.add(ArrayUtil.loadImage(i));
        }
        // the last entry of the pack holds the text lines
        messages = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 1), '\n');
        // The pack is closed only after the text entry has been read, and no pack access may
        // follow.
        ArrayUtil.close();
        iconImages = new ImageList();
        // These picks index allImages directly, so the pack must supply at least 44 images.
        iconImages.add(allImages.items[40]);
        iconImages.add(allImages.items[41]);
        iconImages.add(allImages.items[43]);
        iconImages.add(allImages.items[34]);
        iconImages.add(allImages.items[37]);
        iconImages.add(allImages.items[39]);
        iconImages.add(allImages.items[32]);
        firstFrames = new ImageList();
        secondFrames = new ImageList();
        // Indices 0 to 13 go to firstFrames and 13 to 26 go to secondFrames. Each list holds 14
        // frames, and image 13 ends up in both.
        for (int i = 0; i <= 13; i++) {
            firstFrames.add(allImages.items[i + 0]);
            secondFrames.add(allImages.items[i + 13]);
        }
        actionIndex = 0;
        int mode;
        // mode is 4 in autoMode. Otherwise it is 1 while reachedStage is 0 and 3 after that.
        // Nothing here yields 2, so the camera block runs only for mode 1.
        if ((mode = autoMode ? 4 : reachedStage == 0 ? 1 : 3) == 1 || mode == 2) {
            // The view is inset by BAR_HEIGHT at the top and bottom. With BAR_HEIGHT 48 it starts
            // at y = 48 and is the screen height minus 96 tall.
            camera.setPosition(0, 0 + BAR_HEIGHT);
            camera.setSize(GameData.width, GameData.height - (BAR_HEIGHT << 1));
            camera.active = false;
        }
        GameData.setMode(mode);
    }

    public final void update() {
        // The constructor turns GameData off. It is turned back on here once state reaches 51,
        // before the frame is updated.
        if (GameData.state == 51) {
            GameData.setActive(true);
        }
        updateGame();
    }

    private void initTables() {
        bitMasks = new int[13];
        for (int i = 0; i < bitMasks.length; i++) {
            // The shift count is i + 1 because + binds tighter than <<. The masks therefore run
            // from 2 (i = 0) to 8192 (i = 12), and bit 0 is never produced.
            bitMasks[i] = 1 << i + 1;
        }
        rangeTable = new byte[][][]{{{0, 40, 1}, {94, 99, 15}, {0, 29, 9}, {30, 59, 12}, {60, 69, 13}, {70, 79, 10},
                {80, 86, 14}, {87, 93, 11}}};
        // These three must be derived before itemMasks is built, because entries 12 to 14 embed
        // them. With maxHealth 10 they come to 1, 5 and 10. Integer division makes healthTenth 0
        // for any maxHealth below 10.
        healthTenth = (byte) (maxHealth / 10);
        healthHalf = (byte) (maxHealth >> 1);
        healthFull = maxHealth;
        // Each entry pairs an id with a mask. Entries 12 to 14 put the derived health amounts in
        // the low bits under 0x20000, so they follow any change to maxHealth made before this
        // call.
        itemMasks = new int[][]{{0, 524290}, {1, 524292}, {2, 524296}, {3, 524304}, {4, 524320}, {5, 524352}, {6, 524416},
                {7, 524544}, {8, 557056}, {9, 65538}, {10, 65546}, {11, 65556}, {12, 0x20000 | healthTenth},
                {13, 0x20000 | healthHalf}, {14, 0x20000 | healthFull}, {15, 262145}, {20, 1049088}, {21, 1049600},
                {22, 1050624}, {23, 1052672}, {24, 1056768}, {25, 1064960}};
        // Indices 4 and 9 are null, and the last filled rows hold a single value, so readers must
        // check for null and for length.
        mapData = new int[][]{{2, 512}, {4, 1024}, {8, 2048}, {16, 4096}, null, {32, 8192}, {64}, {128}, {256}, null};
        costTable = new int[]{1, 2, 3, 2, 2, 3, 10, 5, 2, 5, 5, 10};
        valueTable = new int[]{1, 3, 2, 3, 5, 1, 10, 10, 10, 3, 5};
        modeTable = new int[][]{{0, 0, 2, 0, 10, 2, 1, 2}, {0, 0, 1, 1, 20, 1, 1, 2}};
        // Row 0 serves the first half of the stages and row 1 the second. The twelve columns are
        // the index argument of setHealth, 0 to 11.
        healthTable = new int[][]{{9, 1, 8, 3, 5, 5, 8, 10, 15, 3, 3, 8}, {18, 1, 9, 5, 30, 20, 30, 25, 25, 15, 15, 10}};
        keySequences = new byte[][]{{3, 5}, {7}, {3, 3}, {2, 3}, {2, 2}, {3, 1}, {3, 2}, {7, 7, 7, 7}};
        motionPaths = new byte[][]{{0, 0, 10, 0, 25, 0, 45, 0, 47, 0}, {0, 0}, {0, 0}, {0, 0, 20, 20, 35, 35, 40, 40},
                {0, 0, 20, -20, 35, -35, 50, -50}, {0, 0, 20, -20, 35, -35, 50, -50}, {0, 0, 20, 20, 35, 35, 40, 40}};
        // Non-null rows sit at indices 2, 7, 9 to 12, 15, 16, 18, 19, 23 and 28, the same numbers
        // as the actor types given health in setupActor. Every other index is null and must not be
        // dereferenced. Each entry holds six ints.
        actionTable = new int[][][]{null, null,
                {{0, 3, 512, -1, -1, 31}, {1, 0, 0, -1, -1, 31}, {23, 0, 0, 0, 10, -1}, {2, 2, 0, 0, 2, -1},
                {3, 1, -1, -1, -1, -1}, {4, 2, -1, -1, 31, -1}, {5, 4, 512, -1, 2, -1}, {6, 5, -1, -1, -1, -1},
                {7, 7, -1, -1, -1, -1}, {8, 6, -1, -1, -1, -1}, {9, 7, -1, -1, -1, -1}, {10, 6, 0, 0, -1, -1},
                {11, 6, 4352, 7680, -1, -1}, {12, 7, -2048, -2048, 20, -1}, {13, 8, -1, -1, 30, -1},
                {14, 9, 0, -256, 30, -1}, {15, 10, -1, -1, 30, -1}, {27, 7, 0, 0, 0, -1}, {28, 7, 5120, -1024, -1, -1},
                {29, 1, 3072, 0, -1, -1}, {32, 1, -1, -1, 10, -1}}, null, null, null,
                null,
                {{0, 0, 0, -1, -1, 10}, {1, 0, 0, -1, -1, 31}, {23, 0, -1, -1, 10, -1}, {2, 2, -1, -1, 0, -1},
                {16, 5, -1, -1, 40, -1}, {4, 4, -1, -1, -1, 10}, {14, 1, 0, 0, 30, -1}, {17, 1, 0, 0, 30, -1},
                {18, 3, -1, -1, 5, -1}, {27, 4, 0, 0, 0, -1}, {3, 4, -1, -1, 3, -1}, {32, 4, -1, -1, 10, -1}},
                null,
                {{19, 0, 512, -1536, -1, -1}, {20, 1, 512, 0, -1, -1}, {21, 2, 0, 0, -1, -1}, {1, 2, 0, -1, 20, -1},
                {9, 3, -1, -1, -1, -1}, {6, 3, -1, -1, -1, -1}, {7, 3, -1, -1, -1, -1}, {8, 4, -1, -1, -1, -1},
                {11, 4, 4352, 7680, -1, -1}, {12, 3, -2048, -2048, 20, -1}, {27, 3, 0, 0, 0, -1},
                {28, 3, 5120, 0, -1, -1}, {3, 2, -1, -1, 3, -1}, {32, 1, -1, -1, 10, -1}, {10, 4, 0, 0, -1, -1}},
                {{22, 0, 512, -1, 0, 31}, {1, 0, 0, -1, 0, 31}, {4, 0, 0, -1, 0, 31}, {23, 1, 0, 0, 0, 0},
                {2, 5, 0, 0, 0, 0}, {24, 2, 0, 0, 0, 0}, {14, 3, 0, 0, 30, -1}, {17, 0, 0, 0, 30, -1},
                {9, 3, -1, -1, -1, -1}, {6, 3, -1, -1, -1, -1}, {7, 3, -1, -1, -1, -1}, {8, 3, -1, -1, -1, -1},
                {11, 3, 4352, 7680, -1, -1}, {12, 3, -2048, -2048, 20, -1}, {15, 3, -1, -1, 30, -1},
                {10, 3, 0, 0, -1, -1}, {28, 3, 5120, 0, -1, -1}, {27, 5, 0, 0, 0, -1}, {3, 5, -1, -1, 3, -1},
                {32, 5, -1, -1, 10, -1}},
                {{22, 0, 512, -1, 0, 31}, {1, 0, 0, -1, 0, 31}, {4, 0, 0, -1, 0, 31}, {23, 1, 0, 0, 0, 0},
                {2, 2, 0, 0, 0, 0}, {9, 4, -1, -1, -1, -1}, {6, 4, -1, -1, -1, -1}, {7, 4, -1, -1, -1, -1},
                {8, 4, -1, -1, -1, -1}, {11, 4, 4352, 7680, -1, -1}, {12, 4, -2048, -2048, 20, -1},
                {10, 4, 0, 0, -1, -1}, {25, 5, 512, -1, -1, -1}, {27, 4, 0, 0, 0, -1}, {28, 4, 5120, 0, -1, -1},
                {30, 6, 0, 0, 10, -1}, {31, 7, 512, 512, 0, 18}, {3, 6, -1, -1, 3, -1}, {32, 6, -1, -1, 10, -1}},
                {{0, 0, 1280, -1, -1, 31}, {1, 3, 0, -1, -1, 31}, {26, 4, 1280, -1, -1, 31}, {23, 1, 0, 0, 0, 0},
                {27, 3, 0, 0, 0, -1}, {9, 1, -1, -1, -1, -1}, {6, 1, -1, -1, -1, -1}, {7, 1, -1, -1, -1, -1},
                {8, 1, -1, -1, -1, -1}, {11, 1, 4352, 7680, -1, -1}, {12, 1, -2048, -2048, 20, -1},
                {10, 1, 0, 0, -1, -1}, {28, 1, 5120, 0, -1, -1}}, null, null,
                {{2, 1, 0, 0, 0, -1}, {14, 0, 0, 0, 30, -1}, {17, 0, 0, 0, 10, -1}, {23, 0, 0, 0, 20, -1},
                {27, 0, 0, 0, 0, -1}, {3, 0, -1, -1, 3, -1}},
                {{0, 0, 0, -1, -1, 31}, {1, 0, 0, -1, -1, 7}, {2, 3, -1, -1, -1, -1}, {4, 0, -1, -1, -1, 31},
                {14, 2, 0, 0, 0, -1}, {18, 1, -1, -1, 5, -1}, {27, 2, 0, 0, 0, -1}, {3, 0, -1, -1, 3, -1}},
                null,
                {{22, 0, 512, -1, 0, 30}, {3, 2, -1, -1, -1, -1}, {4, 0, 512, -1, 0, 60}, {23, 1, -1, -1, 10, -1},
                {2, 1, 0, 0, 2, 0}, {9, 3, -1, -1, -1, -1}, {27, 2, 0, 0, 0, -1}, {6, 3, -1, -1, -1, -1},
                {7, 3, -1, -1, -1, -1}, {8, 3, -1, -1, -1, -1}, {11, 3, 4352, 7680, -1, -1},
                {12, 3, -2048, -2048, 20, -1}, {28, 3, 5120, 0, -1, -1}, {32, 2, -1, -1, 10, -1}, {10, 3, 0, 0, -1, -1}},
                {{23, 0, 0, 0, 0, 0}, {26, 0, 1280, -1, -1, 31}, {27, 0, 0, 0, 0, -1}, {9, 0, -1, -1, -1, -1},
                {6, 0, -1, -1, -1, -1}, {7, 0, -1, -1, -1, -1}, {8, 0, -1, -1, -1, -1}, {11, 0, 4352, 7680, -1, -1},
                {28, 0, 5120, 0, -1, -1}, {3, 0, -1, -1, 3, -1}, {10, 1, 0, 0, -1, -1}}, null, null,
                null,
                {{0, 0, 0, -1, 100, -1}, {23, 1, 0, 0, 0, 0}, {2, 2, 0, 0, 0, 0}, {24, 3, 0, 0, 0, 0},
                {14, 0, 0, 0, 30, -1}, {3, 0, -1, -1, -1, -1}, {27, 1, 0, 0, 0, -1}, {17, 0, 0, 0, 10, -1},
                {32, 0, -1, -1, 10, -1}}, null, null, null, null,
                {{0, 1, 0, -1, 30, -1}, {23, 2, 0, 0, 10, 0}, {2, 1, 0, 0, 0, 0}, {14, 0, 0, 0, 30, -1},
                {3, 0, -1, -1, -1, -1}, {27, 0, 0, 0, 0, -1}, {17, 0, 0, 0, 10, -1}}, null};
    }

    private void initActor(Actor actor) {
        actor.initialized = true;
        applyAction(actor, 0, 0);
        restoreActor(actor);
        new StringBuffer().append("\u751f\u547d=").append(actor.stats[0]).toString();
        actor.resize(actor.stats[22], actor.stats[23]);
        lastAction = actor.stats[0];
        direction = -1;
        // This replaces any existing children array with five empty slots.
        actor.children = new Actor[5];
    }

    // health depends on whether the stage lies in the second half of all stages
    private void setHealth(Actor actor, int index, int stage) {
        // With stageCount 10 the shift gives 5, so stages 0 to 4 read row 0 of healthTable and
        // stages 5 upward read row 1. stats[8] must be written first, because the next line uses
        // it as the row index.
        actor.stats[8] = stage >= stageCount >> 1 ? 1 : 0;
        // Both stats start at the same table value. For index 11 that is 8 in the first half of
        // the stages and 10 in the second.
        actor.stats[1] = actor.stats[0] = healthTable[actor.stats[8]][index];
    }

    private void setupActor(Actor actor, int dir) {
        long typeBit;
        // 0xf00000 covers bits 20 to 23, so types 20 to 23 keep their facing. Every other type
        // faces 2 and is turned only when dir is 3. The shift is done on a long, so types up to 63
        // test distinct bits.
        if (((typeBit = 1L << actor.type) & 0xf00000L) == 0L) {
            actor.facing = 2;
            if (dir == 3) {
                actor.turn(2);
            }
        }
        Actor target;
        byte anim;
        int frame;
        switch (actor.type) {
            case 0:
                initActor(actor);
                return;
            case 1:
                actor.children = new Actor[5];
                actor.stats[0] = 0;
                actor.stats[1] = 0;
                actor.stats[2] = 0;
                return;
            case 2:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 0, currentStage);
                    actor.stats[5] = 10;
                    actor.stats[9] = -1;
                    actor.stats[18] = 100;
                    actor.stats[19] = actor.pixelX;
                    setStateFromTable(actor, 0);
                    // The sign follows the facing set above, and the magnitude is kept. Facing 2
                    // gives a positive velocityX, and any other facing gives a negative one.
                    actor.velocityX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velocityX);
                    return;
                }
            case 7:
                actor.children = new Actor[5];
                setHealth(actor, 6, currentStage);
                actor.stats[9] = -1;
                actor.stats[5] = 20;
                actor.stats[18] = 100;
                return;
            case 9:
                actor.children = new Actor[5];
                actor.state = 19;
                if (actor.state == 19) {
                    actor.velocityX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velocityX);
                }
                setHealth(actor, 11, currentStage);
                actor.stats[5] = 10;
                actor.stats[9] = -1;
                actor.stats[18] = 100;
                actor.stats[19] = actor.pixelX;
                return;
            case 10:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 5, currentStage);
                    actor.stats[5] = 20;
                    // Stats 13 and 14 keep the position the actor had at setup.
                    actor.stats[13] = actor.posX;
                    actor.stats[14] = actor.posY;
                    actor.stats[15] = 20;
                    actor.stats[16] = 10;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 22);
                    actor.stats[18] = 100;
                    actor.stats[19] = actor.pixelX;
                    return;
                }
            case 11:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 2, currentStage);
                    actor.stats[5] = 5;
                    actor.stats[13] = actor.posX;
                    actor.stats[14] = actor.posY;
                    actor.stats[15] = 20;
                    actor.stats[16] = 10;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 22);
                    actor.stats[18] = 100;
                    actor.stats[19] = actor.pixelX;
                    return;
                }
            case 12:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 1, currentStage);
                    actor.stats[5] = 10;
                    actor.stats[9] = -1;
                    actor.stats[18] = 100;
                    actor.stats[19] = actor.pixelX;
                    setStateFromTable(actor, 0);
                    return;
                }
            case 15:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 3, currentStage);
                    actor.stats[5] = 30;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 2);
                    actor.stats[18] = 100;
                    return;
                }
            case 16:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 4, currentStage);
                    actor.stats[5] = 20;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 2);
                    actor.stats[18] = 100;
                    return;
                }
            case 17:
                actor.setVariant(variantOf(actor.param));
                actor.stats[1] = actor.posY - 1280;
                actor.stats[2] = 50;
                actor.stats[3] = 1;
                return;
            case 18:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 9, currentStage);
                    actor.stats[5] = 5;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 10);
                    actor.stats[18] = 100;
                    actor.stats[19] = actor.pixelX;
                    return;
                }
            case 19:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 10, currentStage);
                    actor.stats[5] = 10;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 26);
                    actor.stats[18] = 100;
                    return;
                }
            case 20:
                // && binds tighter than ||. Bit 0 is set for any stage before reachedStage. For
                // reachedStage itself it is set only when param bit 1 is set or stageStatus is 1.
                // This method only sets the bit and never clears it.
                if (currentStage < reachedStage || currentStage == reachedStage && ((actor.param & 2) != 0 || stageStatus == 1)) {
                    actor.param |= 1;
                }
                if ((actor.param & 1) != 0) {
                    // Once bit 0 is set, the actor starts in state 3 with animation 2 instead of
                    // state 0 with animation 0.
                    actor.setAnimation(2, 0);
                    actor.state = 3;
                    return;
                }
                actor.setAnimation(0, 0);
                actor.state = 0;
                return;
            case 21:
                {
                    Actor animTarget;
                    int animIndex;
                    switch (actor.param) {
                        case 0:
                            animTarget = actor;
                            animIndex = 0;
                            break;
                        case 1:
                            animTarget = actor;
                            animIndex = 1;
                            break;
                        case 2:
                            animTarget = actor;
                            animIndex = 2;
                            break;
                        case 3:
                            animTarget = actor;
                            animIndex = 3;
                            break;
                        case 4:
                            animTarget = actor;
                            animIndex = 4;
                            break;
                        case 5:
                            animTarget = actor;
                            animIndex = 5;
                            break;
                        default:
                            return;
                    }
                    // Params 0 to 5 choose the animation with the same number. Any other param
                    // leaves the animation as it was.
                    animTarget.setAnimation(animIndex, 0);
                    return;
                }
            case 22:
                {
                    // This type gets zero child slots, unlike the five-slot arrays that the other
                    // types receive.
                    actor.children = new Actor[0];
                    actor.stats[2] = actor.pixelX;
                    actor.stats[3] = actor.pixelY;
                    actor.stats[4] = 100;
                    Actor moveTarget;
                    int velocity;
                    // dir 0 to 3 give (velocityX, velocityY) of (0, 512), (512, 0), (0, -512) and
                    // (-512, 0). Any other dir returns with both velocities left as they were.
                    switch (dir) {
                        case 0:
                            actor.velocityX = 0;
                            moveTarget = actor;
                            velocity = 512;
                            break;
                        case 1:
                            actor.velocityX = 512;
                            moveTarget = actor;
                            velocity = 0;
                            break;
                        case 2:
                            actor.velocityX = 0;
                            moveTarget = actor;
                            velocity = -512;
                            break;
                        case 3:
                            actor.velocityX = -512;
                            moveTarget = actor;
                            velocity = 0;
                            break;
                        default:
                            return;
                    }
                    moveTarget.velocityY = velocity;
                    return;
                }
            case 23:
                {
                    actor.children = new Actor[5];
                    int[] stats = actor.stats;
                    actor.stats[0] = 10;
                    stats[1] = 10;
                    actor.stats[5] = 20;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 0);
                    actor.stats[18] = 100;
                    return;
                }
            case 28:
                {
                    actor.children = new Actor[5];
                    int[] stats = actor.stats;
                    actor.stats[0] = 10;
                    stats[1] = 10;
                    actor.stats[5] = 20;
                    actor.stats[9] = -1;
                    setStateFromTable(actor, 0);
                    actor.stats[18] = 100;
                    return;
                }
            case 30:
                {
                    byte param = actor.param;
                    target = actor;
                    anim = param;
                    // The starting frame follows the global frameCount, so actors of this type set
                    // up on different frames start out of step. animations[param] must be
                    // non-empty, or the modulo throws ArithmeticException.
                    frame = frameCount % actor.animations[param].length;
                    break;
                }
            case 32:
                return;
            case 33:
                // Param 4 selects animation 1, and params 6 to 8 select animation 2, both starting
                // at frame 0. Other params leave the animation untouched.
                switch (actor.param) {
                    case 4:
                        target = actor;
                        anim = 1;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        target = actor;
                        anim = 2;
                        break;
                    default:
                        return;
                }
                frame = 0;
                break;
            default:
                return;
        }
        // Only the type 30 and type 33 paths break out of the switch; every other path returns.
        // That guarantees target, anim and frame are assigned here.
        target.setAnimation(anim, frame);
    }
}
