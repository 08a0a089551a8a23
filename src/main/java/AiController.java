import javax.microedition.lcdui.Graphics;

/**
 * Game world controller: builds a level from its spawn data, places the
 * player and the camera, spawns the actors around the viewport and drives
 * the per-frame update of every actor layer, the chapter dialogs and the
 * SMS billing screens.
 * <p>
 * Per-type behaviour for actors in world. setPosition takes fixed-point values (pixel << 8) while
 * x and y are pixels; direction (horizontal) and angle (vertical, positive downward) speeds use
 * the same fixed-point scale.
 * <p>
 * Drives the controlled actor one frame at a time. updateUnit is a state machine keyed on
 * actor.state, with side effects on the shared world, camera and player.
 * <p>
 * Spawns sprites for a stage, draws tiled panels, frames, captions and arrows,
 * and steps the intro animation.
 * <p>
 * Runs the game screen; among other things it draws the status bar and the
 * skill panel and plays the cutscene.
 * <p>
 * Draws the current screen and runs the cutscenes. The cutscene steps share the phase and
 * stageTimer fields, so only one scene should run at a time.
 */
public final class AiController implements Renderable {

	/**
	 * The player's actor.
	 */
    private Actor player;
    /** 累计帧计数器 */
    public int frameCount = 0;
    public int flags = 0;
    public Level world;
    public String[] messages = new String[0];
    /**
     * Per actor type, rows of {state, animation, velX, velY, timer, vars[3]}; -1 in any of the
     * last four leaves that field as it is.
     */
    private int[][][] actionTable;
    private int[] costTable;
    private int[] valueTable;
    /**
     * Rows are selected by player vars[24], and columns 0 to 7 are read as costs, so each row
     * needs at least 8 entries.
     */
    private int[][] modeTable;
    private int[][] healthTable;
    private int selection = 0;
    public byte maxHealth = 10;
    public byte healthTenth = 1;
    public byte healthHalf = 5;
    public byte healthFull = 10;
    // Each row: item id, then the pickup kind (high 16 bits) combined with its amount (low 16 bits).
    private int[][] itemMasks;
    private byte[][][] rangeTable;
    /**
     * This field is static and is reassigned by every call to initTables.
     */
    public static int[][] mapData;
    private byte inputState;
    private byte inputDelay;
    private byte inputRepeat;
    private byte inputCount;
    private int stageTime = 0;
    public Font allImages;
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
    private Font iconImages;
    private Font secondFrames;
    private Font firstFrames;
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
    public byte entrySide;
    private int selectedStage = 0;
    private int menuCursor = 0;
	/**
	 * Bit 2 lets directional input through (see dir below). Values 6 and 2 allow it, 0 blocks it.
	 * Walk/idle transitions test the mask 6.
	 */
    private int actionMode = 6;
    private byte[][] keySequences;
    private byte[][] motionPaths;
    private boolean exitScored = false;
    private int score = 0;
    private boolean stageLoaded = false;
    private Font overlayImages;
    private Font panelImages;
    private Font menuImages;
    private Font effectImages;
    public int centerX = 0;
    public int baseY = 0;
    public int listX = 0;
    public int listY = 0;
    private Font hudImages;
    public boolean autoMode = false;
    public int rowTargetX = 0;
    private int[] bitMasks;
    private int targetX;
    private int targetY;
    private int targetState;
    public int areaLeft = 0;
    public int areaTop = 0;
    public int areaRight = 0;
    public int areaBottom = 0;
    private Font bannerImages;
	/**
	 * Bits 2, 4, 8, 16 and 32 mark status bar parts for drawStatusIcons; -1 marks all.
	 */
    public int redrawBars;
	/**
	 * Index of the selected skill.
	 */
    private int lastAction;
	/**
	 * The phase of the cinematic.
	 */
    private int phase = 0;
	/**
	 * The index into the spawn point list.
	 */
    private byte spawnIndex = 0;
	/**
	 * The cinematic positions, containing {x1, y1, x2, y2}: enemies
	 * spawn around x2, y2 and the player moves toward x1, y1.
	 */
    private int[][] spawnPoints = {{48, 53, 240, 53}, {144, 106, 336, 106}, {96, 159, 288, 159}};
	/**
	 * Opaque black as an ARGB int. The flash sequences alternate it with -1, which is opaque
	 * white.
	 */
    /**
     * Colors are packed ints; -16777216 is 0xFF000000.
     */
    private int backgroundColor = -16777216;
    private int actionIndex = 0;
    private int actionTick = 0;
    /**
     * True while opening; set false once closing is requested, so advance then steps backward.
     */
	/**
	 * While set, the skill panel keeps opening; otherwise it closes.
	 */
    private boolean acceptInput = true;
    private int bandHeight = 8;
    private static final int BAR_HEIGHT;
    private int glowWidth = 0;
    public static byte[] starPointOrder;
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
    public int comboCount = 0;
    private int stage = 0;
    /**
     * Ten slots that each start as an empty array. The field is static, so all instances share it.
     */
    /**
     * Ten queues, each starting empty.
     */
    // Per stage, the origin positions of items that have already been picked up.
    public static int[][][] eventQueue = new int[10][0][2];
    private Font panelTiles;
    private Font cornerImages;
    private Font arrowImages;
    private Font frameImages;
    private int[][] respawnPoints = new int[0][3];  // 刷怪点坐标 [x, y, dir]
    private int[] spawnPos;  // 本关的出生坐标 (x, y, dir)

    // =========================================================================
    // Game Flow Flags  (游戏流程状态标志)
    // =========================================================================
    public boolean showingText = false;   // 文本对话框显示

    public boolean blinking = false;
    public boolean countdownActive = false; // 倒计时模式
    public boolean active = false;
    public boolean endingMode = false;
    public boolean finalScene = false;
    public boolean alarmActive = false;
    private boolean bannerShown = false;
    public boolean newGame = false;

    private int countdown = 0;
	/**
	 * The value of vars[0] that the status bar showed last.
	 */
    private int shownHealth;
	/**
	 * How long a given cinematic stage should last.
	 */
	/** frame counter of the current phase */
    private int stageTimer = 0;


    // =========================================================================
    // Configuration Constants  (不可变常量)
    // =========================================================================
    private static final int MAX_KEY_LEN = 3;
    private String[] pageLines = new String[0];   // 文本对话框页

    private int cursorIndex = 0;
    private int achievedFlags = 0;
    private int scriptedWalk = 0;
    private int pageIndex = 0;

    private int levelCount = 10;


    // =========================================================================
    // Chapter Text  (章节文本)
    // =========================================================================
    private String chapterKey = "";
    private char chapterChar;
    private char leadChar;
    private char followChar;
    private String firstLine;
    public int panelX = 0;
    public int panelY = 0;
    public int hudValue = 0;
    public int hudX = 0;
    public int hudY = 0;
    public int hudFrame = 0;
    /**
     * Counts up while the box opens and down while it closes; the draw methods take every size
     * from it.
     */
	/**
	 * Opening step of the skill panel; it counts up while the panel opens
	 * and down while it closes.
	 */
    private int animStep = 0;
    private byte viewTilesX;
    private byte viewTilesY;
    private byte marginX;
    private byte marginY;

    // =========================================================================
    // Text lines loaded from the pack
    // =========================================================================
    private String[] textLines;
    private int bestStage = 0;
    private int hitCount = 0;
    private int extra = 0;
    private Transition descBox;        // 描述框
    private Transition dialog;
    public byte columnCount = (byte) 4;
    /**
     * This is initialized from startLives, which is declared above it and therefore already holds
     * 4.
     */
   /**
    * Field initializers run in declaration order, so mode takes 4 from columnCount. Declaring mode
    * first would leave it at 0.
    */
    public byte mode = columnCount;
	private int[] levelScores;
	private int playTicks = 0;
	public int combo = 0;
	public int kills = 0;
	public int coins = 0;
	public int elapsed = 0;
	public int rowCells = 0;
	public int blinkCounter = 0;

    /**
     * Used by updateJump to slow horizontal speed on each floor hit.
     */
    private static final int fallSpeed = -RandomUtil.ratio(3, 600);

    public int rowX = 0;

    public boolean autoFire = false;

    public int cellWidth = 0;

    public int cellGap = 0;
   public int contentWidth = 0;
    public int counter;
	private boolean autoAim = false;
    public int timer = 0;
    private String[] descTexts = new String[0];
    private Font panelArrows;

	/**
	 * The number of skills to show at once.
	 */
	private int visibleCount;

	/**
	 * The first visible skill of the scrolling row.
	 */
	private int firstVisible;

	/**
	 * Defines a font for skill icons.
	 */
	private Font cellIcons;
    /**
     * These offsets are added to world coordinates wherever this class draws arcs and the glow bar
     * directly.
     */
	/** x offset added to effect coordinates */
    private static int offsetX;
	/** y offset added to effect coordinates */
    private static int offsetY;
	/** active effects: [0] type, [1] remaining frames, then type-specific values */
	private static int[][] effectQueue;

    static {
        BAR_HEIGHT = 48;
        starPointOrder = new byte[]{0, 1, 2, 3, 4, 0, 2, 4, 1, 3};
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
        ArrayUtil.openPack("/playing.pak");
        allImages = new Font();
        // The last pack entry is left out here because it is read as text below. A pack with a
        // single entry yields no images.
        for (int i = 0; i < ArrayUtil.entries.length - 1; i++) {
            allImages.add(ArrayUtil.loadImage(i));
        }
        // the last entry of the pack holds the text lines
        messages = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 1), '\n');
        // The pack is closed only after the text entry has been read, and no pack access may
        // follow.
        ArrayUtil.closePack();
        iconImages = new Font();
        // These picks index allImages directly, so the pack must supply at least 44 images.
        iconImages.add(allImages.images[40]);
        iconImages.add(allImages.images[41]);
        iconImages.add(allImages.images[43]);
        iconImages.add(allImages.images[34]);
        iconImages.add(allImages.images[37]);
        iconImages.add(allImages.images[39]);
        iconImages.add(allImages.images[32]);
        firstFrames = new Font();
        secondFrames = new Font();
        // Indices 0 to 13 go to firstFrames and 13 to 26 go to secondFrames. Each list holds 14
        // frames, and image 13 ends up in both.
        for (int i = 0; i <= 13; i++) {
            firstFrames.add(allImages.images[i + 0]);
            secondFrames.add(allImages.images[i + 13]);
        }
        actionIndex = 0;
        int mode;
        // mode is 4 in autoMode. Otherwise it is 1 while bestStage is 0 and 3 after that.
        // Nothing here yields 2, so the camera block runs only for mode 1.
        if ((mode = autoMode ? 4 : bestStage == 0 ? 1 : 3) == 1 || mode == 2) {
            // The view is inset by BAR_HEIGHT at the top and bottom. With BAR_HEIGHT 48 it starts
            // at y = 48 and is the screen height minus 96 tall.
            camera.setPosition(0, BAR_HEIGHT);
            camera.setSize(GameData.screenWidth, GameData.screenHeight - (BAR_HEIGHT << 1));
            camera.active = false;
        }
        GameData.setState(mode);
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
        new StringBuffer().append("\u751f\u547d=").append(actor.vars[0]).toString();
        actor.setPosition(actor.vars[22], actor.vars[23]);
        shownHealth = actor.vars[0];
        redrawBars = -1;
        // This replaces any existing children array with five empty slots.
        actor.children = new Actor[5];
    }

    // health depends on whether the stage lies in the second half of all stages
    private void setHealth(Actor actor, int index, int stage) {
        // With levelCount 10 the shift gives 5, so stages 0 to 4 read row 0 of healthTable and
        // stages 5 upward read row 1. vars[8] must be written first, because the next line uses
        // it as the row index.
        actor.vars[8] = stage >= levelCount >> 1 ? 1 : 0;
        // Both stats start at the same table value. For index 11 that is 8 in the first half of
        // the stages and 10 in the second.
        actor.vars[1] = actor.vars[0] = healthTable[actor.vars[8]][index];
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
                actor.vars[0] = 0;
                actor.vars[1] = 0;
                actor.vars[2] = 0;
                return;
            case 2:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 0, stage);
                    actor.vars[5] = 10;
                    actor.vars[9] = -1;
                    actor.vars[18] = 100;
                    actor.vars[19] = actor.tileX;
                    setStateFromTable(actor, 0);
                    // The sign follows the facing set above, and the magnitude is kept. Facing 2
                    // gives a positive velocityX, and any other facing gives a negative one.
                    actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
                    return;
                }
            case 7:
                actor.children = new Actor[5];
                setHealth(actor, 6, stage);
                actor.vars[9] = -1;
                actor.vars[5] = 20;
                actor.vars[18] = 100;
                return;
            case 9:
                actor.children = new Actor[5];
                actor.state = 19;
                if (actor.state == 19) {
                    actor.velX = (actor.facing == 2 ? 1 : -1) * Math.abs(actor.velX);
                }
                setHealth(actor, 11, stage);
                actor.vars[5] = 10;
                actor.vars[9] = -1;
                actor.vars[18] = 100;
                actor.vars[19] = actor.tileX;
                return;
            case 10:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 5, stage);
                    actor.vars[5] = 20;
                    // Stats 13 and 14 keep the position the actor had at setup.
                    actor.vars[13] = actor.fixedX;
                    actor.vars[14] = actor.fixedY;
                    actor.vars[15] = 20;
                    actor.vars[16] = 10;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 22);
                    actor.vars[18] = 100;
                    actor.vars[19] = actor.tileX;
                    return;
                }
            case 11:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 2, stage);
                    actor.vars[5] = 5;
                    actor.vars[13] = actor.fixedX;
                    actor.vars[14] = actor.fixedY;
                    actor.vars[15] = 20;
                    actor.vars[16] = 10;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 22);
                    actor.vars[18] = 100;
                    actor.vars[19] = actor.tileX;
                    return;
                }
            case 12:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 1, stage);
                    actor.vars[5] = 10;
                    actor.vars[9] = -1;
                    actor.vars[18] = 100;
                    actor.vars[19] = actor.tileX;
                    setStateFromTable(actor, 0);
                    return;
                }
            case 15:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 3, stage);
                    actor.vars[5] = 30;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 2);
                    actor.vars[18] = 100;
                    return;
                }
            case 16:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 4, stage);
                    actor.vars[5] = 20;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 2);
                    actor.vars[18] = 100;
                    return;
                }
            case 17:
                actor.setAnimation(toDirectionIndex(actor.eventId), 0);
                actor.vars[1] = actor.fixedY - 1280;
                actor.vars[2] = 50;
                actor.vars[3] = 1;
                return;
            case 18:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 9, stage);
                    actor.vars[5] = 5;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 10);
                    actor.vars[18] = 100;
                    actor.vars[19] = actor.tileX;
                    return;
                }
            case 19:
                {
                    actor.children = new Actor[5];
                    setHealth(actor, 10, stage);
                    actor.vars[5] = 10;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 26);
                    actor.vars[18] = 100;
                    return;
                }
            case 20:
                // && binds tighter than ||. Bit 0 is set for any stage before bestStage. For
                // bestStage itself it is set only when param bit 1 is set or hitCount is 1.
                // This method only sets the bit and never clears it.
                if (stage < bestStage || stage == bestStage && ((actor.eventId & 2) != 0 || hitCount == 1)) {
                    actor.eventId |= 1;
                }
                if ((actor.eventId & 1) != 0) {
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
                    switch (actor.eventId) {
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
                    actor.vars[2] = actor.tileX;
                    actor.vars[3] = actor.tileY;
                    actor.vars[4] = 100;
                    Actor moveTarget;
                    int velocity;
                    // dir 0 to 3 give (velocityX, velocityY) of (0, 512), (512, 0), (0, -512) and
                    // (-512, 0). Any other dir returns with both velocities left as they were.
                    switch (dir) {
                        case 0:
                            actor.velX = 0;
                            moveTarget = actor;
                            velocity = 512;
                            break;
                        case 1:
                            actor.velX = 512;
                            moveTarget = actor;
                            velocity = 0;
                            break;
                        case 2:
                            actor.velX = 0;
                            moveTarget = actor;
                            velocity = -512;
                            break;
                        case 3:
                            actor.velX = -512;
                            moveTarget = actor;
                            velocity = 0;
                            break;
                        default:
                            return;
                    }
                    moveTarget.velY = velocity;
                    return;
                }
            case 23:
                {
                    actor.children = new Actor[5];
                    actor.vars[0] = 10;
                    actor.vars[1] = 10;
                    actor.vars[5] = 20;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 0);
                    actor.vars[18] = 100;
                    return;
                }
            case 28:
                {
                    actor.children = new Actor[5];
                    actor.vars[0] = 10;
                    actor.vars[1] = 10;
                    actor.vars[5] = 20;
                    actor.vars[9] = -1;
                    setStateFromTable(actor, 0);
                    actor.vars[18] = 100;
                    return;
                }
            case 30:
                {
                    byte param = actor.eventId;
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
                switch (actor.eventId) {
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

    /**
     * 生成一个 Actor：同坐标已有实体时跳过，否则从模板克隆并设置坐标与类型，
     * 按物品/门的规则过滤后加入场景。
     */
    private void addSpawnNode(short[] spawn) {
        Actor actor;
        // 1. 查重已有实体
        Actor[] entities = world.actors[(actor = world.templates[(spawn[0])]).layer];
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
                ((actor2.tileY + 1) * world.tileHeight - (actor2.sprite.boxY(0) + actor2.sprite.boxHeight(0))) << 8);

        // 4. 拷贝初始值
        actor2.eventId = (byte) spawn[4];

        if (actor2.type == 17) {
            int itemId;
            // Item kinds below 8 or from 20 up need an itemMasks row. Kinds with no row are not
            // spawned, and kinds whose flag is already in flags are not spawned either, except
            // kind 25.
            if (actor2.eventId < 8 || actor2.eventId >= 20) {
                itemId = -1;
                actor2.vars[6] = 1;
                for (int n = itemMasks.length - 1; n >= 0; n--) {
                    if (itemMasks[n][0] == actor2.eventId) {
                        itemId = itemMasks[n][1];
                        break;
                    }
                }
                if (itemId == -1) {
                    return;
                }
                // 已收集的物品
                if (ArrayUtil.hasFlag(flags, itemId & 0xffff)) {
                    if (actor2.eventId != 25) {
                        return;
                    }
                    // Kind 25 is admitted only while paused is false and then sets it. So after
                    // each resetLevel, which clears paused, at most one kind 25 item spawns.
                    if (paused) {
                        return;
                    }
                    paused = true;
                } else if (actor2.eventId == 25) {
                    if (paused) {
                        return;
                    }
                    paused = true;
                }
            } else if (actor2.eventId == 8) {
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
                    actor2.state = 3;
                } else if (stage == 8) {
                    actor2.visible = allFlagsSet();
                    actor2.state = 0;
                } else {
                    actor2.visible = true;
                    actor2.state = 0;
                }
            } else if (actor2.eventId > 8) {
                // Kinds 9 to 19 are skipped when their tile is listed in eventQueue for this
                // stage. eventQueue has 10 rows, one per stage index.
                for (int n = 0; n < eventQueue[stage].length; n++) {
                    if (actor2.tileX == eventQueue[stage][n][0]
                            && actor2.tileY == eventQueue[stage][n][1]) {
                        return;
                    }
                }
                actor2.vars[6] = 1;
            }
        } else if (actor2.type == 33 && ArrayUtil.hasFlag(achievedFlags, 1 << actor2.eventId)) {
            // For type 33, kind is a bit index into achievedFlags. Java masks the shift count to 5
            // bits.
            return;
        }

        setupActor(actor2, spawn[3]);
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
        // The start X sentinel is 1000 when entering with entrySide 0, which scans for the
        // smallest type-20 tile X, and 0 otherwise, which scans for the largest. res[2] is the
        // facing given to turnAround.
        int[] res = entrySide == 0 ? new int[] { 1000, 0, 1 }
                : new int[] { 0, 0, -1 };
        for (int n = spawns.length - 1; n >= 0; n--) {
            if (20 == spawns[n][0]) {
                if (entrySide == 0) {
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
        res[0] = entrySide == 0 ? 0 : world.mapWidth;
        res[0] <<= 8;
        res[1] = (res[1] - 1) * (world.tileHeight) << 8;
        return res;
    }

    private int[][] buildPathPoints(short[][] spawns) {
        int[][] res = new int[0][3];
        for (int n = spawns.length - 1; n >= 0; n--) {
            // 类型 9 的生成点作为刷怪点
            if (9 == spawns[n][0]) {
                // Rows are inserted at the front while the scan runs backwards, so the result
                // keeps the spawn order. Each row is [x, y, dir], with y one tile higher and both
                // coordinates in pixels shifted by 8.
                res = ArrayUtil.resize(res, 0, 1);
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
            loadHelpText();
        }
        if (GameData.state != 8) {
            resetTextScroll();
        }

        clearEffects();
        textLines = null;
        camera = null;
        player = null;
        panelTiles = null;
        cornerImages = null;

        // The pack stays open only while these images and the text entry third from the end are
        // read, then it is closed.
        ArrayUtil.openPack("/list.pak");
        panelTiles = new Font();
        cornerImages = new Font();
        for (int imageIndex = 2; imageIndex <= 6; imageIndex++) {
            panelTiles.add(ArrayUtil.loadImage(imageIndex));
        }
        panelTiles.add(ArrayUtil.loadImage(25));
        panelTiles.add(ArrayUtil.loadImage(26));
        panelTiles.add(ArrayUtil.loadImage(27));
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
            GameData.setInt(0, flags);
        }

        flags = (newGame ? 510 : flags);
        levelCount = 10;
        // Stage 10 is chosen only on a warm-up reset with no new game and no best stage.
        stage = (!newGame && bestStage <= 0) && warmUp ? 10 : stage;

        // 加载数据
        short[][] spawns = world.loadSpawns(stage, 0, 100);

        // 设置出生点和刷怪点
        exitScored = false;
        spawnPos = computeSpawnPosition(spawns);
        if (stage == 4) {
            respawnPoints = buildPathPoints(spawns);
        }

        initTables();

        camera = world.createCamera();   // 获取 Camera

        // The top 32 pixels are left out of the camera, so its height is the screen height minus
        // 32.
        camera.setPosition(0, 32);
        camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
        camera.moveTo(spawnPos[0] >> 8, spawnPos[1] >> 8, 99, 99);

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
        addSpawnNodes(world.spawnsInView(camera.centerX() / world.tileWidth, camera.centerY() / world.tileHeight, stage == 4 ? world.mapWidth / (world.tileWidth) : (int) viewTilesX, stage == 4 ? world.mapHeight / (world.tileHeight) : (int) viewTilesY));

        // Stage 4 pulls in spawns for the whole map and then empties layer 5. That layer is
        // refilled later only by the timed spawner in update.
        if (stage == 4) {
            for (int n = world.actors[5].length - 1; n >= 0; n--) {
                world.removeActorAt(5, n);
            }
        } else if (stage == 9) {
            // Only the first kind 25 item found in layer 2 is made visible.
            for (int n = world.actors[2].length - 1; n >= 0; n--) {
                if (world.actors[2][n].type == 17
                        && world.actors[2][n].eventId == 25) {
                    world.actors[2][n].visible = true;
                    break;
                }
            }
        }

        player = world.templates[0].copy();

        initActor(player);
        player.setPosition(spawnPos[0], spawnPos[1]);
        turnAround(player, spawnPos[2]);
        // When not warming up, the player falls at velocity 256 until moveActor reports bit 0. The
        // loop has no other exit.
        if (!warmUp) {
            player.velX = 0;
            player.velY = 256;
            player.children = new Actor[5];

            while ((world.moveActor(player, null, false) & 1) == 0) {
            }
        }

        camera.moveTo(player.x, player.y, 99, 99);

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
        viewCenterX = (camera.worldX + (camera.width >> 1))
                / world.tileWidth;
        viewCenterY = (camera.worldY + (camera.height >> 1))
                / world.tileHeight;
    }

    private void updateGame() {
        frameCount++;

        // While a dialog is open, no other update runs. Result -2 closes it and result 1 changes
        // to screen 2.
        if ((GameData.activeDialog) != null) {
            GameData.resetInput(false);
            redrawBars = GameData.dialogType != 2 && GameData.dialogType != 1 ? -1 : 0;

            switch (GameData.runDialog()) {
                case -2:
                    GameData.closeDialog();
                    GameData.resetInput(false);
                    return;
                case 1:
                    GameData.setState(2);
                    break;
            }
            return;
        }

        if (GameData.paused) {
            redrawBars = -1;
            if (!(alarmActive || blinking || active || endingMode || finalScene || GameData.state == 1)) {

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
                    updateSkillPanel(8);
                    return;
                }
            } else {
                GameData.resetInput(false);
                bannerShown = true;
                return;
            }

            GameData.resetInput(false);
            redrawBars = ArrayUtil.setFlag(redrawBars, true, 32);
            return;
        } else if (GameData.suspendFlag != 0) {
            shownHealth = player.vars[0];
            redrawBars = -1;
        }

        if (countdownActive) {
            if (countdown < 0) {
                countdownActive = false;
                if (stage == 4) {
                    showMessage(';');
                } else if (stage == 9) {
                    applyAction(player, 28, 0);
                    player.timer = (short) 110;
                    player.vars[19] = 1;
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
            GameData.redraw();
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
                        panelTiles = null;
                        cornerImages = null;

                        world.release();
                        GameData.setState(2);
                        arrowImages = null;

                        blinking = false;
                        return;
                    }
            }
            GameData.redraw();
        }
        if (showingText) {
            updateChapterText();
        }
        if (endingMode) {
            GameData.redraw();
        }
        if (finalScene) {
            GameData.redraw();
        }
        if (alarmActive) {
            if (!bannerShown) {
                animStep++;
                runPhases();
                GameData.redraw();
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
                // Entrance timeline: steps 1 to 8 and 11 to 15 push scriptedWalk toward entrySide,
                // steps 9 and 10 clear it, step 28 shows the opening message and enters state 4,
                // and other steps leave it unchanged.
                if (animStep == 0) {
                } else if (animStep < 9) {
                    if (entrySide == 0) {
                        scriptedWalk = 1;
                    } else {
                        scriptedWalk = -1;
                    }
                } else if (animStep < 10) {
                    scriptedWalk = 0;
                } else if (animStep == 10) {
                    if (entrySide == 0) {
                    }
                    scriptedWalk = 0;
                } else if (animStep < 15) {
                    if (entrySide == 0) {
                        scriptedWalk = 1;
                    } else {
                        scriptedWalk = -1;
                    }
                } else if (animStep == 15) {
                    if (entrySide == 0) {
                        scriptedWalk = 1;
                    } else {
                        scriptedWalk = -1;
                    }
                } else if (animStep != 28) {

                } else {
                    scriptedWalk = 0;
                    if (stage == 0) {
                        if (entrySide == 0) {
                            showMessage(extra == 0
                                    ? '0' : 'C');
                        }
                    } else if (stage == 5) {
                        if (entrySide == 0) {
                            showMessage('1');
                        }
                    } else if (stage == 9) {
                        showMessage('2');
                    }
                    GameData.setState(4);
                }

                GameData.redraw();
                break;
            case 5:
                if ((GameData.isKeyDown(-1))) {
                    GameData.openMenu(0, 0, 100);
                    frameImages = null;
                    return;
                }
                // The end image loads on the first frame of state 5, and any key leaves for the
                // menu.
                if (animStep == 0) {
                    ArrayUtil.openPack("/list.pak");
                    frameImages = new Font();
                    frameImages.add(ArrayUtil.loadImage(24));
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
                    // Moving to a higher stage enters with entrySide 0, which spawns the player
                    // at X 0. A lower stage spawns at the far edge.
                    entrySide = cursorIndex > stage ? (byte) 0 : (byte) 1;
                    stage = cursorIndex;
                    if (cursorIndex > (bestStage)) {
                    }
                    bestStage = bestStage;
                    saveState();
                    GameData.save(1);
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
                        redrawBars = ArrayUtil.setFlag(redrawBars, true, 32);
                        GameData.setState(4);
                    }
                } else if (smsResult == 2) {
                    // 失败
                    GameData.setState(4);
                    // A failed send moves the player back one tile width.
                    player.setPosition((player.x - (world.tileWidth)) << 8,
                            player.y << 8);
                    applyAction(player, 0, 0);
                    redrawBars = 32;
                }
                GameData.resetInput(false);
                return;
            case 10:
                // 提交计费
                int billingResult = pollSmsResult();
                GameData.redraw();
                switch (billingResult) {
                    case 1:
                        flags |= 510;
                        configureKeys(4, 1);
                        GameData.setInt(0, flags);
                        GameData.save(1);
                    // Case 1 falls through on purpose. Success stores the flags and the slot, then
                    // both results return to state 51.
                    case 2:
                        redrawBars = ArrayUtil.setFlag(redrawBars, true, 32);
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
        if ((alarmActive || blinking || active || endingMode || finalScene) != true) {
            if (GameData.isKeyDown(131072) || GameData.isSoftKeyHit(GameData.rightSoftKey)) {
                animStep = 0;
                GameData.setState(51);
                return;
            } else if (GameData.isKeyDown(65536) || GameData.isSoftKeyHit(GameData.leftSoftKey)) {
                shownHealth = player.vars[0];
                redrawBars = -1;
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
	        if (!finalScene && !blinking) {
	            // 视窗中心所在格变化时，取视窗下的生成点
	            updateViewCenter();
	            int curMapX = (camera.worldX + (camera.width
	                    >> 1))
	                    / world.tileWidth;
	            int curMapY = (camera.worldY + (camera.height
	                    >> 1))
	                    / world.tileHeight;
	            if (curMapX != lastTileX || curMapY != lastTileY) {
	                lastTileX = curMapX;
	                lastTileY = curMapY;
	                addSpawnNodes(world.spawnsAt(camera.centerX() / world.tileWidth, camera.centerY() / world.tileHeight));
	            }
	        }
        } else if (ArrayUtil.frameCount % 50 == 0) {
            // Every 50 ticks, while layer 5 holds fewer than 6 actors and the countdown runs, one
            // actor is added per path point. A pass can therefore push layer 5 past 6.
            if (world.actors[5].length < 6 && countdown > 0) {
                Actor tree;
                for (int n = 0; n < respawnPoints.length; ++n) {
                    (tree = world.templates[9].copy()).setPosition(respawnPoints[n][0], respawnPoints[n][1]);
                    setHealth(tree, 11, stage);
                    tree.vars[5] = 5;
                    tree.vars[9] = -1;
                    tree.vars[18] = 100;
                    tree.vars[19] = tree.tileX;
                    tree.eventId = (byte) 15;
                    tree.children = new Actor[5];
                    tree.visible = true;
                    setStateFromTable(tree, 20);
                    world.addActor(5, tree);
                }
            }
        }
        setOrigin(world.view.x -
                world.view.worldX,
                world.view.y -
                        world.view.worldY);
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
                pageLines = (ArrayUtil.resize(pageLines, pageLines.length, 0x1));
                pageLines[pageLines.length - 0x1] = textLines[textLoop];
            }

            centerX = GameData.screenWidth >> 1;
            baseY = GameData.screenHeight;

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
        GameData.redraw();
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
                player.velX = -256;
                player.velY = -768;
                player.startAction(33, 2);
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
        for (int i = world.actors[3].length - 1; i >= 0; --i) {
            updateUnit(world.actors[3][i]);
        }
    }

    private void updateHazards() {
        for (int i = world.actors[4].length - 1; i >= 0; --i) {
            runBehavior(world.actors[4][i]);
        }
    }

    private void updatePickups() {
        for (int n = world.actors[0].length - 1;
             n >= 0;
             n--) {
            Actor pickup;
            switch ((pickup = world.actors[0][n]).type) {

                case 20:
                	updateState(pickup);
                	break;
                case 21:

                	settleFrame(pickup);

                	break;
                case 22:
                	updateMovingPlatform(pickup);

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
        for (int i = world.actors[2].length - 1;
             i >= 0;
             i--) {
            Actor actor;
            switch ((actor =
                    world.actors[2][i]).type) {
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
        for (int nodeIndex = world.actors[8].length - 1; nodeIndex >= 0; --nodeIndex) {
            tickNode(world.actors[8][nodeIndex]);
        }
    }

	private void updateEntity(final int index) {
		Actor actor;
		// states in which contact with the enemy does not hurt, unless a strong enemy is stunned
		if ((actor = this.world.actors[5][index]).state != 6 && actor.state != 7 && actor.state != 8 && actor.state != 3 && actor.state != 12 && actor.state != 27 && actor.state != 26
				&& actor.state != 9 && actor.state != 29 && actor.state != 28 && actor.state != 11 && actor.state != 32 && actor.state != 13 && actor.state != 15
				&& actor.state != 10 && actor.state != 14 && actor.state != 25 && actor.type != 23 && actor.type != 28 || (actor.state == 14 && actor.vars[5] > 10)) {
			this.attackTarget(actor, 3, 5, 5, 5, 2);
		}
		if (this.world.checkTile(actor, 2, 4, false)) {
			this.applyCost(actor, (byte) 6, 1);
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
				this.updateCharger(actor, index);
				return;
			}
			case 16: {
				this.updateLobTurret(actor, index);
				return;
			}
			case 15: {
				this.updateTurret(actor, index);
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
				this.updateSplitFlyer(actor, index);
				return;
			}
			case 12: {
				this.updateKamikaze(actor, index);
				return;
			}
			case 7: {
				this.updateThrower(actor, index);
				return;
			}
			case 11: {
				this.updateTetherFlyer(actor, index);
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
		if ((0x10300000L & 1L << this.player.state) != 0x0L) {
			return;
		}
		if (this.showingText) {
			return;
		}
		if (GameData.state == 3) {
			return;
		}
		for (int i = this.world.actors[5].length - 1; i >= 0; --i) {
			final Actor actor = this.world.actors[5][i];
			this.updateEntity(i);
			// vars[18] counts down only while offscreen, so a spawn starting at 100 can be hidden
			// after 101 offscreen frames. Actors with vars[9] other than -1, and all actors on
			// stage 4, are never hidden this way.
			if (this.camera.isOffScreen(actor)) {
				--actor.vars[18];
			}
			this.hideIfOffscreen(actor, 5, (actor.vars[18] < 0 || this.isBelowBottom(actor)) && actor.vars[9] == -1 && this.stage != 4);
		}
	}

	private boolean isBelowBottom(final Actor actor) {
		return actor.y + actor.height > this.world.mapHeight;
	}

	private void updateCamera() {
		int shakeX = 0;
		int shakeY = 0;
		// camera.shake[0] and camera.shake[1] are shake frame counts that keep falling below zero once
		// spent.
		if (this.camera.shake[0]-- > 0) {
			shakeY = ArrayUtil.random(-4, 6);
		}
		if (this.camera.shake[1]-- > 0) {
			shakeX = ArrayUtil.random(-6, 6);
		}
		this.camera.moveTo(this.camera.worldX + shakeX, this.camera.worldY + shakeY);
		if (!this.active && !this.endingMode && !this.finalScene && !this.alarmActive) {
			// Aims a fifth of the view width ahead in the facing direction, for example 48 for a
			// 240-wide camera, plus the camera.shake[2] and camera.shake[3] offsets. The shake above applies
			// even when following is locked.
			this.camera.moveTo(this.player.x + ((this.player.facing == 2) ? 1 : -1) * (this.camera.width / 5) + this.camera.shake[2], this.player.y + this.camera.shake[3], 25, 25);
		}
	}

	private void updateItems() {
		for (int i = this.world.actors[9].length - 1; i >= 0; --i) {
			final Actor actor = this.world.actors[9][i];
			if (actor.type == 14) {
				this.tickJump(actor);
			} else if (actor.type == 30) {
				this.checkBlocked(actor);
			} else {
				this.fadeOut(actor);
			}
		}
	}

	private void updateEnemies() {
		if ((0x10300000L & 1L << this.player.state) != 0x0L) {
			return;
		}
		// Unlike updateCharacters, these actors keep moving during text while a scripted scene
		// runs.
		if (this.showingText && !this.alarmActive) {
			return;
		}
		if (GameData.state == 3) {
			return;
		}
		for (int i = this.world.actors[6].length - 1; i >= 0; --i) {
			final Actor actor = this.world.actors[6][i];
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
			if (this.camera.isOffScreen(actor) && actor.vars[5]-- < 0) {
				this.world.removeActor(6, actor);
			}
		}
	}

	private void tryGrab(final Actor actor, final Actor[] targets, final int state) {
		// Grabs only when box 3 is kind 4. vars[6] keeps the requested state, and if state 18 does
		// not apply, the actor turns toward the player first.
		if (actor.sprite.kinds[3] != 4) {
			return;
		}
		if (this.world.touchesAny(actor, 3, targets, 0, false)) {
			actor.vars[6] = state;
			if (!this.setStateFromTable(actor, 18)) {
				turnAround(actor, (this.player.fixedX > actor.fixedX) ? 1 : -1);
			}
			this.setStateFromTable(actor, state);
		}
	}

	private static int getTravelRight(final Actor actor) {
		if (actor.sprite.kinds[3] != 5) {
			return -1;
		}
		// Box-3 offset plus half its width, halved before abs. Offset 4 with width 10 gives 9, and
		// with width -5 gives 4 + 3 = 7. The result is -1 when box 3 is not kind 5.
		return actor.sprite.boxX(3) + Math.abs(actor.sprite.boxWidth(3) >> 1);
	}

	private static int getTravelBottom(final Actor actor) {
		if (actor.sprite.kinds[3] != 5) {
			return -1;
		}
		return actor.sprite.boxY(3) + Math.abs(actor.sprite.boxHeight(3) >> 1);
	}

	private static boolean turnAround(final Actor actor, final int n) {
		// Flips only when n points against the facing, meaning facing 2 with n < 0 or facing 6
		// with n > 0. Zero never flips. Returns whether a flip happened.
		if (n == 0 || (actor.facing != 2 || n >= 0) && (actor.facing != 6 || n <= 0)) {
			return false;
		}
		actor.turn(2);
		return true;
	}

	private boolean finishAnimation(final Actor actor, final int direction, final int n) {
		// Applies the action only on the last frame of the current animation, and returns true
		// when it did.
		if (actor.frame == actor.animations[actor.state].length - 1) {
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
			actor.turn(2);
		}
		actor.setAnimation(0, 0);
		actor.timer = (short) a;
		this.world.addActor(9, actor);
	}

	private void launchPlayer(final int kind) {
		final int side = this.player.facing == 2 ? 1 : -1;
		final int index;
		if ((index = this.findAggroEnemyIndex()) != -1) {
			final Actor actor = this.world.actors[5][index];
			this.actionMode = 0;
			if (actor.state == 14) {
				// tries the states in order until one of them applies
				if (actor.vars[5] < 20) {
					if (this.setStateFromTable(actor, 15) || this.setStateFromTable(actor, 17) || !this.setStateFromTable(actor, 2)) {}
				} else if (this.setStateFromTable(actor, 17) || !this.setStateFromTable(actor, 2)) {}
			} else {
				this.setStateFromTable(actor, 10);
				actor.vars[13] = actor.fixedX;
				actor.vars[14] = actor.fixedY;
			}
			actor.vars[9] = -1;
		}
		// While holding (action 25 touching layer 1 with box 3), the player is not knocked back:
		// velocity is zeroed and vars[4] and vars[7] get 30.
		final boolean holding = this.player.state == 25 && this.world.checkTile(this.player, 3, 1, false);
		if (!holding) {
			this.applyAction(this.player, 10, 0);
			this.camera.shake[3] = 0;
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
		if ((array = this.world.findContacts(attacker, hitbox, this.world.actors[layer], 0, false, false)).length <= 0) {
			return targetIndex;
		}
		// Overlaps are walked from the end, so the returned index is the last one hit in that
		// order, or -1 when nothing was hit.
		for (int i = array.length - 1; i >= 0; --i) {
			Actor target;
			// Targets with vars[0] below zero, or with vars[2] or vars[4] still counting, are
			// skipped. The stun set below therefore keeps the same pair from hitting again next
			// frame.
			if ((target = this.world.actors[layer][array[i]]).vars[0] < 0 || target.vars[2] > 0 || target.vars[4] > 0) {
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
			target.children[0] = attacker;
			switch (layer) {
				case 3: {
					if (Actor.overlaps(attacker, hitbox, target, 2, false)) {
						if (target.sprite.kinds[2] == 4) {
							this.launchPlayer(3);
							this.applyCost(target, (byte) damage, effect);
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
						if (target.sprite.kinds[2] != 4 && (this.player.x >= target.x || target.facing != 2 || target.sprite.kinds[2] != 9) && (this.player.x <= target.x || target.facing != 6 || target.sprite.kinds[2] != 9)) {
							this.spawnEffect(contactPoint[0], contactPoint[1], attacker.facing, 31, 3);
							if (attacker.type == 0) {
								switch (attacker.state) {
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
										this.world.moveActor(attacker, null, false);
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
							if (this.applyCost(target, (byte) damage, effect)) {
								this.updateEntity(array[i]);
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
								switch (attacker.state) {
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
					this.updateEntity(array[i]);
					break;
				}
			}
		}
		return targetIndex;
	}

	private static short[] getContactPoint(final Actor actor, final int n, final Actor actor2, final int n2) {
		final short[] array = new short[2];
		final int left1 = actor.x + actor.sprite.boxX(n);
		final int right1 = left1 + actor.sprite.boxWidth(n);
		final int left2 = actor2.x + actor2.sprite.boxX(n2);
		final int right2 = left2 + actor2.sprite.boxWidth(n2);
		final int top1 = actor.y + actor.sprite.boxY(n);
		final int bottom1 = top1 + actor.sprite.boxHeight(n);
		final int top2 = actor2.y + actor2.sprite.boxY(n2);
		final int bottom2 = top2 + actor2.sprite.boxHeight(n2);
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
							this.redrawBars |= 0x10;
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
				if (actor.isAnimationFinished() && actor.timer-- < 0) {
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
					if (actor.isAnimationFinished()) {
						actor.setAnimation(2, 0);
						actor.state = 3;
					}
				}
				return;
			}
			case 3: {
				if (Actor.overlaps(actor, 0, this.player, 2, false) && !this.blinking) {
					if (actor.x > 100) {
						final byte collected = this.pollKey(3);
						// On stage 0, fewer than two collected items reset game data and show
						// screen 0 instead of clearing the stage.
						if (this.stage == 0 && collected < 2) {
							GameData.resetInput(false);
							GameData.state = 8;
							this.sendSms(0);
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
		GameData.setInt(26, this.entrySide);
		// Percentage of levels passed: a bestStage of 3 out of 10 levels stores 30.
		GameData.setInt(27, this.bestStage * 100 / this.levelCount);
		// ArrayUtil.counter is folded into slot 28 and then reset, so each save adds only what was
		// counted since the last one.
		GameData.setInt(28, this.playTicks + ArrayUtil.counter);
		GameData.setInt(29, this.hitCount);
		GameData.setInt(30, this.achievedFlags);
		GameData.setInt(31, this.extra);
		ArrayUtil.counter = 0;
	}
	
	private void loadState() {
		this.flags = GameData.getInt(0);
		this.achievedFlags = GameData.getInt(30);
		this.stage = GameData.getInt(24);
		this.entrySide = (byte) GameData.getInt(26);
		this.bestStage = GameData.getInt(25);
		this.playTicks = GameData.getInt(28);
		this.hitCount = GameData.getInt(29);
		this.extra = GameData.getInt(31);
		this.levelScores = null;
		// Always ten scores, whatever levelCount holds.
		for (int length = (this.levelScores = new int[10]).length, i = 0; i < length; ++i) {
			this.levelScores[i] = GameData.getScore(i);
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
				this.updateHurt(actor);
				break;
			}
			case 2: {
				final Actor spawn;
				(spawn = this.world.templates[12].copy()).setPosition(actor.x + actor.sprite.boxX(3) << 8, actor.y + actor.sprite.boxY(3) << 8);
				this.setHealth(spawn, 1, this.stage);
				spawn.vars[5] = 5;
				spawn.vars[9] = -1;
				spawn.vars[18] = 100;
				spawn.children = new Actor[5];
				// The parity of ArrayUtil.counter picks the side the spawn faces.
				turnAround(spawn, (ArrayUtil.counter % 2 == 0) ? 1 : -1);
				this.setStateFromTable(spawn, 26);
				this.world.addActor(5, spawn);
				this.setStateFromTable(actor, 0);
				actor.setAnimation(1, 0);
				break;
			}
			case 27: {
				this.endActor(actor, 1);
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
				if (actor.state == 23 && this.world.actors[5].length > 5) {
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
				this.updateHurt(actor);
				return;
			}
			case 2: {
				final Actor spawn;
				(spawn = this.world.templates[11].copy()).setPosition(actor.x + getTravelRight(actor) << 8, actor.y + getTravelBottom(actor) << 8);
				this.setHealth(spawn, 2, this.stage);
				spawn.vars[5] = 5;
				spawn.vars[9] = -1;
				spawn.vars[18] = 100;
				spawn.children = new Actor[5];
				spawn.flags = 4;
				this.setStateFromTable(spawn, 30);
				this.world.addActor(5, spawn);
				actor.state = 24;
				actor.setAnimation(3, 0);
				return;
			}
			case 17: {
				this.countdownThen(actor, 0);
				return;
			}
			case 27: {
				this.endActor(actor, 1);
				this.countdownThen(actor, 0);
				return;
			}
		}
		return;
	}

	private static int getBottom(final Actor actor, final int i) {
		return actor.y + actor.sprite.boxY(i) + actor.sprite.boxHeight(i);
	}

	private static int getLeft(final Actor actor, final int i) {
		return actor.x + actor.sprite.boxX(i);
	}

	private static int getRight(final Actor actor, final int i) {
		return actor.x + actor.sprite.boxX(i) + actor.sprite.boxWidth(i);
	}

// === functions ===
    private void updateMovingPlatform(Actor actor) {
        // Tile-range patroller. States: 0 sets up, 1 waits for the player, 2 patrols, 3 and 4 are
        // short holds after a touch or a pass, and 5 waits until the player stops overlapping.
        switch (actor.state) {
            case 0: {
                // The shift binds after the subtractions, so the whole pixel offset becomes fixed
                // point. This centres frame box 0 on the tile by pulling back half a tile on each
                // axis.
                actor.setPosition(actor.x - actor.sprite.boxX(0)
                        - (world.tileWidth >> 1) << 8,
                        actor.y - actor.sprite.boxY(0)
                                - (world.tileHeight >> 1) << 8);
                // vars[2] and vars[3] hold the home tile column and row that the state 2 patrol
                // range is measured from.
                actor.vars[2] = actor.x / world.tileWidth;
                actor.vars[3] = actor.y / world.tileHeight;
                // Variants above 5 start by waiting for the player in state 1; the rest patrol at
                // once.
                actor.state = actor.eventId > 5 ? (byte) 1 : (byte) 2;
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
                    if ((actor.velY > 0 && getBottom(actor, 0) < getBottom(player, 0)) || (actor.velY < 0 && getBottom(actor, 0) > getBottom(player, 0))) {
                        passed = true;
                    }
                    if ((actor.velX > 0 && getRight(actor, 0) < getLeft(player, 0)) || (actor.velX < 0 && getLeft(actor, 0) > getRight(player, 0))) {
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
                if (actor.velX != 0) {
                    int sign = actor.velX > 0 ? 1 : -1;
                    // Example: with tileWidth 16, vars[2] = 3, variant 2 and moving right, (x + 8)
                    // / 16 must reach 6, so it turns at x = 88.
                    int offset = sign * (world.tileWidth >> 1);
                    // turn around once the actor has left its patrol range (in tiles)
                    if (Math.abs((actor.x + offset) / world.tileWidth - actor.vars[2]) > actor.eventId) {
                        actor.vars[2] = actor.x / world.tileWidth;
                        actor.velX = -actor.velX;
                        // Wide-range variants stop at each end and wait in state 5 until the
                        // player no longer overlaps them.
                        if (actor.eventId > 5) {
                            actor.state = 5;
                        }
                    }
                }
                if (actor.velY != 0) {
                    int sign = actor.velY > 0 ? 1 : -1;
                    int offset = sign * (world.tileHeight >> 1);
                    if (Math.abs((actor.y + offset) / world.tileHeight - actor.vars[3]) > actor.eventId) {
                        actor.vars[3] = actor.y / world.tileHeight;
                        actor.velY = -actor.velY;
                        if (actor.eventId > 5) {
                            actor.state = 5;
                        }
                    }
                }
                moveAt(actor, null, false, actor.velX, actor.velY);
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
                    if (actor.velY != 0) {
                        if ((actor.velY > 0 && getBottom(actor, 0) < getBottom(player, 0)) || (actor.velY < 0 && getBottom(actor, 0) > getBottom(player, 0))) {
                            actor.state = 2;
                        } else {
                            actor.state = 1;
                        }
                    }
                    // The horizontal test runs after the vertical one and overrides its result
                    // whenever the actor has a horizontal speed.
                    if (actor.velX != 0) {
                        if ((actor.velX > 0 && getRight(actor, 0) < getLeft(player, 0)) || (actor.velX < 0 && getLeft(actor, 0) > getRight(player, 0))) {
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
        if (actor.sprite.kinds[4] != 1) {
            return;
        }
        final byte[] hits = world.findContacts(actor, 4, world.actors[0], 1, false, false);
        for (int i = hits.length - 1; i >= 0; --i) {
            if (world.actors[0][hits[i]].type != 32) {
                attachRider(actor, world.actors[0][hits[i]]);
            }
        }
    }

    // Adds the rider to the front of the carrier's rider list unless it is already there.
    private static void attachRider(final Actor rider, final Actor carrier) {
        for (int i = carrier.children.length - 1; i >= 0; --i) {
            if (carrier.children[i] == rider) {
                return;
            }
        }
        carrier.children = Actor.resize(carrier.children, 0, 1);
        carrier.children[0] = rider;
    }

    private static void detachRider(final int index, final Actor carrier) {
        carrier.children = Actor.resize(carrier.children, index, -1);
    }

    private int moveWithFollowers(final Actor actor, final int[] collisions, final boolean option) {
        int result = 0;
        // (1 << type) & 0x400000 is non-zero only when the low five bits of type equal 22, since
        // Java masks int shift counts to five bits. Type 22 is also what collideWith treats as a
        // platform, and only such a carrier with a non-empty rider list moves riders.
        final boolean carriesRiders = (1 << actor.type & 0x400000) != 0x0 && actor.children != null && actor.children.length > 0;
        if (carriesRiders) {
            // Walks backward so that removing entry i only shifts entries already visited. A rider
            // is dropped once its flags[4] is no longer 1 or it stops touching the carrier.
            for (int i = actor.children.length - 1; i >= 0; --i) {
                Actor rider;
                if ((rider = actor.children[i]).sprite.kinds[4] != 1 || !Actor.overlaps(rider, 4, actor, 0, false)) {
                    detachRider(i, actor);
                }
            }
        }
        int startX = actor.fixedX;
        int startY = actor.fixedY;
        // When the carrier moves up it has not moved yet when the riders move, so they get its
        // requested speed instead of its real displacement.
        int deltaX = actor.velX;
        int deltaY = actor.velY;
        // when moving down the carrier moves first, when moving up the riders do
        if (actor.velY >= 0) {
            result = this.world.moveActor(actor, collisions, option);
            // Riders follow the distance the carrier actually covered, so a carrier stopped by a
            // wall does not drag them further.
            deltaX = actor.fixedX - startX;
            deltaY = actor.fixedY - startY;
        }
        if (carriesRiders) {
            for (int j = actor.children.length - 1; j >= 0; --j) {
                moveAt(actor.children[j], collisions, option, deltaX, deltaY);
            }
        }
        if (actor.velY < 0) {
            result = this.world.moveActor(actor, collisions, option);
        }
        return result;
    }

    /**
     * Moves the actor at the given speed without changing its own speed: direction and angle are
     * swapped in for the call and restored after it. Riders it carries move along too.
     */
    private int moveAt(final Actor actor, final int[] collisions, final boolean option, final int speedX, final int speedY) {
        final int savedX = actor.velX;
        final int savedY = actor.velY;
        actor.velX = speedX;
        actor.velY = speedY;
        final int result = moveWithFollowers(actor, collisions, option);
        actor.velX = savedX;
        actor.velY = savedY;
        return result;
    }

    /**
     * Lands the actor on overlapping type 22 platforms and attaches it as their rider.
     */
    private void collideWith(final Actor actor, final int nextState) {
        final byte[] hits = this.world.findContacts(actor, 0, this.world.actors[0], 0, false, false);
        for (int i = hits.length - 1; i >= 0; --i) {
            Actor platform;
            if ((platform = this.world.actors[0][hits[i]]).type == 22) {
                // A shared bit in flags[0] snaps the actor's feet onto the platform top every
                // tick, unless the platform is moving down.
                final boolean sameLayer = (actor.sprite.kinds[0] & platform.sprite.kinds[0]) != 0x0;
                final int feet = actor.sprite.boxY(0) + actor.sprite.boxHeight(0);
                final int top = platform.sprite.boxY(0);
                boolean onTop;
                if (sameLayer) {
                    onTop = true;
                    if (platform.velY <= 0) {
                        actor.setPosition(actor.fixedX, platform.fixedY + (top - feet << 8));
                    }
                } else if (actor.vars[21] + feet <= platform.vars[1] + top && actor.y + feet >= platform.y + top) {
                    onTop = true;
                    if ((actor.sprite.kinds[0] & platform.sprite.kinds[0]) == 0x0) {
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
        actor.animate();
    }

    private static void settleAnim(final Actor actor) {
        actor.animate();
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
                if (actor.eventId >= 9 && actor.vars[6] == 0 && actor.timer >= 50) {
                    if (actor.timer >= 100) {
                        this.world.removeActor(2, actor);
                        break;
                    }
                    if (ArrayUtil.frameCount % 2 == 0) {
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
                    actor.setPosition(this.player.x + this.player.sprite.boxX(3) << 8, this.player.y + this.player.sprite.boxY(3) << 8);
                    break;
                }
                if (actor.eventId < 8) {
                    if (stage == 0 && actor.eventId == 0) {
                        showMessage('5');
                    } else {
                        animStep = 0;
                        GameData.setState(51);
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
        this.rangeTable[0][0][1] = this.player.vars[19] == 1 ? (byte) 80 : (byte) 40;
        if (!inRange(ArrayUtil.random(0, 100), this.rangeTable[0][0][0], this.rangeTable[0][0][1])) {
            return;
        }
        this.rangeTable[0][1][0] = (byte) (this.player.vars[19] == 1 ? 0 : 94);
        final byte count = this.rangeTable[0][0][2];
        if (count == 0) {
            return;
        }
        // A count of 1 divides by 1 instead of 0. Example: count 3 gives 69120 / 2 = 34560.
        final int spread = RandomUtil.divide(69120, (count == 1) ? 1 : (count - 1));
        for (int i = 0; i < count; ++i) {
            final int roll = ArrayUtil.random(0, 100);
            // Each item takes the first row whose [low, high) range holds its roll, and uses that
            // row's [2] as its variant.
            for (int j = 1; j < this.rangeTable[0].length; ++j) {
                if (inRange(roll, this.rangeTable[0][j][0], this.rangeTable[0][j][1])) {
                    final Actor item = this.world.templates[17].copy();
                    item.eventId = this.rangeTable[0][j][2];
                    item.state = 1;
                    item.setPosition(actor.fixedX, actor.fixedY - (10 << 8));
                    item.setAnimation(toDirectionIndex(item.eventId), 0);
                    // The heading comes from the matched row j, not the item index i, so items
                    // from the same row share a direction apart from their random speeds.
                    final int heading = RandomUtil.multiply(spread, j);
                    item.velX = RandomUtil.multiply(RandomUtil.cos(heading), ArrayUtil.random(6 << 8, 10 << 8));
                    item.velY = -RandomUtil.multiply(RandomUtil.sin(heading), ArrayUtil.random(6 << 8, 10 << 8));
                    item.vars[4] = item.velX;
                    item.vars[5] = item.velY;
                    // timer counts the floor bounces left in updateJump.
                    item.timer = 2;
                    // An item whose start spot is blocked is not added, so fewer than count items
                    // can appear.
                    if (!this.world.checkTile(item, 0, 1, false)) {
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
        actor.velY += 448;
        if (actor.timer > 0) {
            if (((hit = this.world.moveActor(actor, null, false)) & 0x1) != 0x0) {
                --actor.timer;
                // Each floor hit also slows the horizontal speed by fallSpeed.
                actor.velX = decelerate(actor.velX, fallSpeed);
                // The bounce is three quarters of the previous bounce stored in vars[1], not of
                // the impact speed. Example: vars[1] = -2048 gives -1536, then -1152.
                actor.velY = -Math.abs(actor.vars[1] * 3 >> 2);
                actor.vars[1] = actor.velY;
            }
        } else if (keepMoving) {
            actor.applyVelocity();
        }
        if (animate) {
            // Cycles four frames from vars[2], forward while moving right or standing and backward
            // while moving left.
            final int firstFrame = actor.vars[2];
            if (actor.velX >= 0) {
                actor.animate(firstFrame, firstFrame + 3);
            } else {
                moveDownTo(actor, firstFrame, firstFrame + 3);
            }
        }
        // Removed as soon as it leaves the camera view.
        if (this.camera.isOffScreen(actor)) {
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
        if (checkWalls && ArrayUtil.hasFlag(this.world.moveActor(actor, null, false), 71)) {
            hit = true;
            // The effect sits on the right edge of box 0 when facing is 2, otherwise on the left
            // edge.
            spawnEffect(actor.x + actor.sprite.boxX(0) + ((actor.facing == 2) ? (actor.sprite.boxWidth(0) - 1) : 0), actor.y, actor.facing, 5, 2);
        }
        if (-1 != attackTarget(actor, 3, 5, 0, 5, 2)) {
            hit = true;
        }
        if (this.world.touchesAny(actor, 0, this.world.actors[4], 0, false)) {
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
                actor.velY += 448;
                final int hit = this.world.moveActor(actor, null, false, true, true);
                // Only one bounce is handled per tick, in the order floor, sides, 0x40.
                if ((hit & 0x1) != 0x0) {
                    // Shifting by 0 leaves the value unchanged; only the sign flips.
                    actor.velY = -actor.velY << 0;
                    actor.setAnimation(0, 1);
                    --actor.timer;
                    break;
                }
                if ((hit & 0x6) != 0x0) {
                    // A side hit reverses the horizontal speed and halves it.
                    actor.velX = -actor.velX >> 1;
                    actor.setAnimation(0, 2);
                    --actor.timer;
                    break;
                }
                if ((hit & 0x40) != 0x0) {
                    actor.setAnimation(0, 1);
                    actor.velY = -actor.velY << 0;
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
        if (this.world.touchesAny(actor, 0, this.world.actors[4], 0, false)) {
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
                if (ArrayUtil.frameCount % 4 == 0) {
                    spawnEffect(actor.x + actor.sprite.boxX(3), actor.y, actor.facing, 29, 7);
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
                actor.applyVelocity();
                break;
            }
        }
        // Hit checks are skipped during the final countdown in state 2.
        if (actor.state != 2) {
            boolean hit = false;
            if (-1 != attackTarget(actor, 3, 5, 1, 13, 5)) {
                hit = true;
            }
            if (ArrayUtil.hasFlag(this.world.moveActor(actor, null, false), 71)) {
                hit = true;
                spawnEffect(actor.x + actor.sprite.boxX(0) + ((actor.facing == 2) ? (actor.sprite.boxWidth(0) - 1) : 0), actor.y, actor.facing, 13, 5);
            }
            if (this.world.touchesAny(actor, 0, this.world.actors[4], 0, false)) {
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
        if (ArrayUtil.hasFlag(this.world.moveActor(actor, null, false), 71)) {
            hit = true;
            spawnEffect(actor.x + actor.sprite.boxX(0) + ((actor.facing == 2) ? (actor.sprite.boxWidth(0) - 1) : 0), actor.y, actor.facing, 5, 2);
        }
        if (-1 != attackTarget(actor, 3, 5, 2, 5, 2)) {
            hit = true;
        }
        if (this.world.touchesAny(actor, 0, this.world.actors[4], 0, false)) {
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
                actor.velX = (((actor.owner.facing == 2) ? 1 : -1) * 16 << 8);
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
                if (this.world.touchesAny(actor, 0, this.world.actors[4], 0, false)) {
                    spawnEffect(actor.x, actor.y, actor.facing, 5, 2);
                }
                final int previousSpeed = actor.velX;
                actor.velX += ((actor.velX > 0) ? -1 : 1) * 2 << 8;
                actor.applyVelocity();
                // speed changed sign: the outward flight is over
                if ((previousSpeed > 0 && actor.velX <= 0) || (previousSpeed < 0 && actor.velX >= 0)) {
                    actor.timer = 10;
                    actor.velX = 0;
                    actor.state = 4;
                    break;
                }
                break;
            }
            case 2: {
                actor.applyVelocity();
                if (this.camera.isOffScreen(actor)) {
                    this.world.removeActor(6, actor);
                    break;
                }
                break;
            }
            case 3: {
                // Heads back to the owner's frame box 3. Once there, it is removed and the owner
                // moves to state 17.
                if (moveTowardTarget(actor, actor.owner, actor.owner.sprite.boxX(3), actor.owner.sprite.boxY(3), 0, 0)[0] == 1) {
                    this.world.removeActor(6, actor);
                    setStateFromTable(actor.owner, 17);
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
        actor.animate();
    }

    private void updateCharger(final Actor actor, final int param) {
        // vars[2] is a delay shared by all states: while it is positive, the tick only counts it
        // down.
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 3: {
                recoverFromHit(actor, 23);
                break;
            }
            case 6:
            case 7:
            case 8: {
                trackPlayer(actor, 6, 7);
                break;
            }
            case 9: {
                followPath(actor, 14, 6);
                break;
            }
            case 10: {
                updateWalk(actor, 26);
                break;
            }
            case 11: {
                updateWalk(actor, 12);
                break;
            }
            case 23: {
                ifReadyThenSetState(actor, 26);
                break;
            }
            case 26: {
                updateGlide(actor);
                if (actor.state == 27) {
                    // Clears any delay so state 27 runs on the next tick.
                    actor.vars[2] = 0;
                    break;
                }
                break;
            }
            case 27: {
                endActor(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                updateWalk(actor, 12);
                break;
            }
        }
    }

    private void updateSplitFlyer(final Actor actor, final int param) {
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
                recoverFromHit(actor, 32);
                break;
            }
            case 4: {
                chaseTarget(actor, 22);
                break;
            }
            case 6:
            case 7:
            case 8: {
                trackPlayer(actor, 6, 7);
                break;
            }
            case 9: {
                followPath(actor, 14, 6);
                break;
            }
            case 10: {
                updateWalk(actor, 4);
                break;
            }
            case 11: {
                updateWalk(actor, 12);
                break;
            }
            case 12: {
                updateTimedFall(actor, 4);
                break;
            }
            case 15: {
                decrementTimer(actor, 10);
                break;
            }
            case 22: {
                chaseTarget(actor, 22);
                tryGrab(actor, this.world.actors[3], 23);
                break;
            }
            case 23: {
                waitAndMaybeSettle(actor, 2, true);
                break;
            }
            case 27: {
                endActor(actor, 1);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                updateWalk(actor, 12);
                break;
            }
            case 32: {
                waitThenSetState(actor, 4);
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

    private void updateLobTurret(final Actor actor, final int param) {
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
                recoverFromHit(actor, 2);
                break;
            }
            case 14: {
                updateHurt(actor);
                break;
            }
            case 18: {
                updateWait(actor);
                break;
            }
            case 27: {
                endActor(actor, 1);
                break;
            }
        }
    }

    private void updateTurret(final Actor actor, final int param) {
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
                recoverFromHit(actor, 23);
                break;
            }
            case 14: {
                updateHurt(actor);
                break;
            }
            case 17: {
                countdownThen(actor, 2);
                break;
            }
            case 23: {
                waitThenSetState(actor, 2);
                break;
            }
            case 27: {
                endActor(actor, 1);
                break;
            }
        }
    }

    private void updateKamikaze(final Actor actor, final int param) {
        if (actor.vars[2] > 0) {
            actor.vars[2]--;
            return;
        }
        switch (actor.state) {
            case 0: {
                chaseOnGround(actor, 23, 1);
                break;
            }
            case 1: {
                walkWithGravity(actor, 0);
                tryGrab(actor, this.world.actors[3], 23);
                break;
            }
            case 6:
            case 7:
            case 8: {
                trackPlayer(actor, 6, 7);
                break;
            }
            case 9: {
                followPath(actor, 14, 6);
                break;
            }
            case 28: {
                actor.vars[9] = -1;
                // falls through to case 10
            }
            case 10: {
                updateWalk(actor, 12);
                break;
            }
            case 11: {
                updateWalk(actor, 12);
                break;
            }
            case 12: {
                updateTimedFall(actor, 22);
                break;
            }
            case 23: {
                // Gravity is added before the state 23 handler runs.
                actor.velY += 448;
                ifReadyThenSetState(actor, 26);
                break;
            }
            case 26: {
                updateGlide(actor);
                if (actor.state == 27) {
                    actor.vars[2] = 0;
                    break;
                }
                break;
            }
            case 27: {
                endActor(actor, 0);
                break;
            }
        }
    }

   private void updateTetherFlyer(Actor actor, int tick) {
      // vars[2] is a delay that skips the whole update while it is positive, counting down by
      // one per tick. A value of 3 skips three ticks.
      if(actor.vars[2] > 0) {
         --actor.vars[2];
      } else {
         byte previousState = actor.state;
         switch(actor.state) {
         case 1:
            this.chaseTarget(actor, 22);
            // chaseTarget may move the actor to state 22. From state 1 that is replaced at once by
            // state 2, so state 1 never ends in 22.
            if(actor.state == 22) {
               actor.turn(2);
            }

            this.tryGrab(actor, this.world.actors[3], 2);
            break;
         case 2:
            this.fireAndWait(actor, tick, 24, -1, 0, 4, 3);
            break;
         case 3:
            this.recoverFromHit(actor, 32);
            if(actor.state == 32) {
               actor.vars[19] = actor.tileX;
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
            this.tryGrab(actor, this.world.actors[3], 2);
            break;
         case 23:
            this.ifReadyThenSetState(actor, 2);
            break;
         case 25:
            this.dashToPlayer(actor);
            break;
         case 27:
            this.endActor(actor, 1);
            break;
         case 28:
            actor.vars[9] = -1;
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
         // records the current position as an anchor in vars[13]/[14] and resets
         // vars[15]/[16]. It also aligns velX with facing, where facing 2 gives positive.
         if(previousState != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.vars[13] = actor.fixedX;
            actor.vars[14] = actor.fixedY;
            actor.vars[15] = 20;
            actor.vars[16] = 10;
            actor.velX = (actor.facing == 2?1:-1) * Math.abs(actor.velX);
         }

      }
   }

   /**
    * Most cases set vars[5] before delegating because recoverFromHit switches on it. For
    * example, 5 means decelerate horizontally and 20 means count down.
    */
   private void updateBoss(Actor actor, int tick) {
      if(actor.vars[2] > 0) {
         --actor.vars[2];
      } else {
         byte previousState = actor.state;
         switch(actor.state) {
         case 1:
            this.chaseTarget(actor, 22);
            if(actor.state == 22) {
               actor.turn(2);
            }

            this.tryGrab(actor, this.world.actors[3], 2);
            break;
         case 2:
            actor.vars[5] = 5;
            this.fireAndWait(actor, tick, 25, 6, 2, 24, actor.animations[2].length - 1);
            break;
         case 3:
            actor.vars[5] = 5;
            this.recoverFromHit(actor, 32);
            break;
         case 4:
            actor.vars[5] = 20;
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
            actor.vars[5] = 5;
            this.updateWalk(actor, 12);
            break;
         case 11:
            this.updateWalk(actor, 12);
            break;
         case 12:
            actor.vars[5] = 5;
            this.updateTimedFall(actor, 4);
            break;
         case 14:
            actor.vars[5] = 20;
            this.updateHurt(actor);
            break;
         case 15:
            actor.vars[5] = 5;
            this.decrementTimer(actor, 10);
            break;
         case 17:
            actor.vars[5] = 20;
            this.countdownThen(actor, 4);
            break;
         case 22:
            actor.vars[5] = 20;
            this.chaseTarget(actor, 1);
            this.tryGrab(actor, this.world.actors[3], 23);
            break;
         case 23:
            actor.vars[5] = 5;
            this.updateFacing(actor, 2);
            break;
         case 24:
            actor.vars[5] = 5;
            this.ifReadyThenSetState(actor, 4);
            break;
         case 27:
            this.endActor(actor, 1);
            break;
         case 28:
            actor.vars[9] = -1;
            this.updateWalk(actor, 12);
            break;
         case 32:
            actor.vars[5] = 5;
            this.waitThenSetState(actor, 4);
         }

         // Same entry hook as in updateTetherFlyer, but with 25 and 12 in vars[15] and vars[16].
         if(previousState != actor.state && (actor.state == 4 || actor.state == 22 || actor.state == 1 || actor.state == 31)) {
            actor.vars[13] = actor.fixedX;
            actor.vars[14] = actor.fixedY;
            actor.vars[15] = 25;
            actor.vars[16] = 12;
            actor.velX = (actor.facing == 2?1:-1) * Math.abs(actor.velX);
         }

      }
   }

   private void updateLeaper(Actor actor, int tick) {
      if(actor.vars[2] > 0) {
         --actor.vars[2];
      } else {
         int moveFlags = 0;
         // States 19 to 21 move before the switch so that glideStep in state 20 can see this
         // tick's moveFlags. The column samples half the anim x-offset ahead in the direction of
         // travel. With posX 100, offset 20, positive velX and tileSize 16, that gives (100 + 10)
         // / 16 = 6.
         if(actor.state == 19 || actor.state == 20 || actor.state == 21) {
            moveFlags = this.world.moveActor(actor, (Actor)null, false);
            int column = (actor.x + (actor.sprite.boxX(3) >> 1) * (actor.velX >= 0?1:-1)) / this.world.tileWidth;
            if(Math.abs(column - actor.vars[19]) >= actor.range || (moveFlags & 6) != 0) {
               // The new home column is set one tile back against the direction of travel.
               actor.vars[19] = column + (actor.velX > 0?-1:1);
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
               actor.animate(0, 0);
            } else {
               actor.animate(3, 3);
            }

            // Above 10 the method returns before the switch. At exactly 10 the state becomes 2,
            // and below 0 the table switches to 19. A counter of 12 therefore needs two ticks to
            // reach state 2.
            --actor.timer;
            if(actor.timer > 10) {
               return;
            }

            if(actor.timer == 10) {
               actor.turn(2);
            } else if(actor.timer < 0) {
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
            this.recoverFromHit(actor, 32);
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
            this.riseToApex(actor);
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
            actor.vars[9] = -1;
            this.updateWalk(actor, 12);
            break;
         case 32:
            this.waitThenSetState(actor, 20);
         }

      }
   }

   private void updateThrower(Actor actor, int tick) {
      if(actor.vars[2] > 0) {
         --actor.vars[2];
      } else {
         switch(actor.state) {
         case 0:
            this.chaseOnGround(actor, 23, 1);
            break;
         case 1:
            this.walkWithGravity(actor, 0);
            this.tryGrab(actor, this.world.actors[3], 23);
            break;
         case 2:
            this.fireAndWait(actor, tick, 8, -1, 0, 16, 3);
            if(actor.timer <= 0) {
               actor.vars[6] = 2;
               this.setStateFromTable(actor, 16);
            }
            break;
         case 3:
            this.recoverFromHit(actor, 32);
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
            if(actor.timer-- < 0) {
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

   private void updateWalker(Actor actor, int tick) {
      if(actor.vars[2] > 0) {
         --actor.vars[2];
      } else {
         switch(actor.state) {
         case 0:
            this.chaseOnGround(actor, 23, 1);
            break;
         case 1:
            this.walkWithGravity(actor, 0);
            this.tryGrab(actor, this.world.actors[3], 23);
            break;
         case 2:
            this.fireAndWait(actor, tick, 4, 6, 2, 4, 0);
            // The helpers in states 2, 4 and 23 do not apply gravity, so this stage adds it and
            // moves the actor afterwards.
            actor.velY += 448;
            this.world.moveActor(actor, (Actor)null, false);
            break;
         case 3:
            this.recoverFromHit(actor, 32);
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
            this.fallThenSetState(actor, 1);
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
            actor.vars[10] = 0;
            // A split happens only when vars[8] is 1. The left piece copies home and range from
            // the parent; the right piece does not.
            if(actor.vars[8] == 1) {
               Actor leftPiece = this.world.templates[18].copy();
               leftPiece.setPosition(actor.fixedX, actor.fixedY);
               this.setHealth(leftPiece, 9, this.stage);
               leftPiece.vars[5] = 5;
               leftPiece.vars[9] = -1;
               leftPiece.tileX = actor.tileX;
               leftPiece.tileY = actor.tileY;
               leftPiece.vars[18] = 100;
               leftPiece.vars[19] = leftPiece.tileX;
               leftPiece.range = actor.range;
               leftPiece.children = new Actor[5];
               // setStateFromTable runs before velX is assigned, so the fixed speeds of -2560 and
               // 2560 (10 pixels per tick) win over whatever the state sets.
               this.setStateFromTable(leftPiece, 10);
               leftPiece.velX = -2560;
               // The left piece is added only when isOccupied reports false. The right piece is
               // always added.
               if(!this.world.checkTile(actor, 3, 1, false)) {
                  this.world.addActor(5, leftPiece);
               }

               Actor rightPiece = this.world.templates[19].copy();
               rightPiece.setPosition(actor.fixedX, actor.fixedY);
               this.setHealth(rightPiece, 10, this.stage);
               rightPiece.vars[5] = 5;
               rightPiece.vars[9] = -1;
               rightPiece.vars[18] = 100;
               rightPiece.children = new Actor[5];
               // The right piece is turned to face the player before its state is chosen.
               turnAround(rightPiece, rightPiece.x < this.player.x?1:-1);
               this.setStateFromTable(rightPiece, 10);
               rightPiece.velX = 2560;
               this.world.addActor(5, rightPiece);
            }

            this.endActor(actor, 1);
            break;
         case 28:
            actor.vars[9] = -1;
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
               actor.turn(2);
            }
         }

      }
   }

   private void fireShot(Actor source, int poolIndex) {
      Actor shot = this.world.templates[poolIndex].copy();
      // The addition binds before the shift, so this is (posX + offset) << 8.
      shot.setPosition(source.x + source.sprite.boxX(3) << 8, source.y + source.sprite.boxY(3) << 8);
      shot.facing = source.facing;
      switch(shot.type) {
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
         shot.turn(2);
      }

      shot.owner = source;
      shot.vars[3] = source.x;
      shot.vars[4] = source.y;
      shot.vars[5] = 20;
      this.world.addActor(6, shot);
   }

   private void fallThenSetState(Actor actor, int nextState) {
      actor.velY += 448;
      this.world.moveActor(actor, (Actor)null, false);
      if(actor.timer-- < 0) {
         this.setStateFromTable(actor, nextState);
      }

   }

   private void updateTimedFall(Actor actor, int nextState) {
      actor.velY += 448;
      actor.velX = decelerate(actor.velX, fallSpeed);
      this.world.moveActor(actor, (Actor)null, false);
      --actor.timer;
      if(actor.timer < 0) {
         actor.vars[13] = actor.fixedX;
         this.setStateFromTable(actor, nextState);
      }

   }

   private void updateFall(Actor actor, int nextState) {
      actor.velX = decelerate(actor.velX, fallSpeed);
      int moveFlags = this.world.moveActor(actor, (Actor)null, false);
      if(-1 != this.attackTarget(actor, 5, 5, 7, 13, 5)) {
         actor.vars[12] += 100;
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
         if(actor.vars[0] > 0) {
            this.setStateFromTable(actor, nextState);
            // When the actor survives with health left, vars[14] is set 10 pixels (2560) above
            // the current fixed y.
            actor.vars[14] = actor.fixedY - 2560;
         }
      }

      if(-1 != this.attackTarget(actor, 5, 5, 11, 13, 5)) {
         actor.vars[12] += 100;
         this.applyCost(actor, actor.state == 11?(byte)9:(byte)11, 1);
      }

      actor.animate();
   }

   /**
    * Kind 0 pays from costTable; every other kind takes damage from valueTable. An index
    * outside the table returns false and changes nothing. The method returns true only when the
    * hit ends the actor.
    */
   private boolean applyCost(Actor actor, byte costIndex, int hitMode) {
      if(actor.type == 0) {
         if(costIndex < 0 || costIndex >= this.costTable.length) {
            return false;
         }

         this.shownHealth = actor.vars[0];
         // Flag 8192 lowers the cost by 1, never below 0. shownHealth keeps the value from before the
         // subtraction.
         int cost = this.costTable[costIndex] + ((this.flags & 8192) != 0?-1:0);
         if(cost < 0) {
            cost = 0;
         }

         if(cost != 0) {
            this.addEffect(new int[]{4, 15, cost, this.player.x, this.player.y, 0, -1});
         }

         actor.vars[0] -= cost;
         this.redrawBars |= 4;
         // Kind 0 survives at exactly 0, while other kinds end at 0 or below.
         if(actor.vars[0] < 0) {
            this.applyAction(actor, 28, 0);
            int enemyIndex = this.findAggroEnemyIndex();
            if(enemyIndex != -1) {
               Actor enemy = this.world.actors[5][enemyIndex];
               enemy.vars[9] = -1;
               this.setStateFromTable(enemy, 10);
            }

            return true;
         }
      } else {
         if(costIndex < 0 || costIndex >= this.valueTable.length) {
            return false;
         }

         // Flags 512 and 2048 each add 1 to the damage. A table value of 2 with both flags set
         // deals 4.
         int damage = this.valueTable[costIndex] + ((this.flags & 512) != 0?1:0) + ((this.flags & 2048) != 0?1:0);
         if(damage < 0) {
            damage = 0;
         }

         actor.vars[0] -= damage;
         if(damage != 0) {
            this.addEffect(new int[]{4, 15, damage, actor.x, actor.y, 0, -1});
         }

         // In states 10 and 15, any hit ends every kind except 18 and 19, regardless of remaining
         // health.
         if((actor.state == 15 || actor.state == 10) && actor.type != 18 && actor.type != 19) {
            actor.vars[0] = -1;
            if(actor.state == 15) {
               actor.vars[8] = 0;
            }
         }

         if(actor.vars[0] <= 0) {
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
      // Each motionPaths row holds x,y pairs read at vars[12] and vars[12]+1, so rows need even
      // length. Adding 100 to vars[12] pushes it past the end, which hands the actor to the
      // moveTowardTarget branch on the next tick.
      if(actor.vars[12] < this.motionPaths[actor.vars[11]].length) {
         int offsetX = this.player.sprite.boxX(3);
         int offsetY = this.player.sprite.boxY(3);
         // The waypoint x is mirrored by player facing: facing 2 adds the offset and any other
         // facing subtracts it.
         int targetX = (this.player.facing == 2?1:-1) * this.motionPaths[actor.vars[11]][actor.vars[12]] + offsetX + this.player.x - this.getTravelRight(actor) << 8;
         int targetY = this.motionPaths[actor.vars[11]][actor.vars[12] + 1] + this.player.y + offsetY - this.getTravelBottom(actor) << 8;
         // Velocity is the whole remaining gap, so one moveActor call reaches the waypoint unless
         // the move is blocked.
         actor.velX = targetX - actor.fixedX;
         actor.velY = targetY - actor.fixedY;
         actor.vars[12] += 2;
         int moveFlags = this.world.moveActor(actor, (Actor)null, true);
         if(-1 != this.attackTarget(actor, 5, 5, 7, 13, 5)) {
            actor.vars[12] += 100;
            this.applyCost(actor, (byte)7, 1);
         } else if(actor.type == 11 && this.distance(this.player.fixedX, this.player.fixedY, actor.fixedX, actor.fixedY) >= 12800) {
            if(this.setStateFromTable(actor, 25)) {
               actor.vars[13] = actor.fixedX;
               actor.vars[14] = actor.fixedY;
               this.applyAction(this.player, 12, 0);
               int dx = actor.x + this.getTravelRight(actor) - (this.player.x + this.player.sprite.boxX(3));
               int dy = actor.y + this.getTravelBottom(actor) - (this.player.y + this.player.sprite.boxY(3));
               int absX = Math.abs(dx << 8);
               int absY = Math.abs(dy << 8);
               this.player.vars[12] = RandomUtil.sqrt(RandomUtil.multiply(absX, absX) + RandomUtil.multiply(absY, absY));
               this.player.vars[14] = actor.x + this.getTravelRight(actor) << 8;
               this.player.vars[15] = actor.y + this.getTravelBottom(actor) << 8;
               this.player.vars[16] = 0;
               this.player.vars[13] = RandomUtil.angle((this.player.x + this.player.sprite.boxX(3) << 8) - this.player.vars[14], (this.player.y + this.player.sprite.boxY(3) << 8) - this.player.vars[15]);
               this.player.vars[11] = 0;
            }

            // This returns even when setStateFromTable fails, so actor.animate() is skipped for a
            // kind 11 actor that is 50 pixels (12800 = 50 << 8) or more away.
            return;
         }

         // Flags are checked in priority order: mask 6 first, then bit 1, then bit 64. Only one
         // branch runs per tick.
         if((moveFlags & 6) != 0) {
            this.camera.shake[1] = 4;
            actor.vars[12] += 100;
            this.applyCost(actor, (byte)7, 1);
         } else if((moveFlags & 1) != 0) {
            this.camera.shake[0] = 4;
            actor.vars[12] += 100;
            this.applyCost(actor, (byte)7, 1);
         } else if((moveFlags & 64) != 0) {
            actor.vars[12] += 100;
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

               int dx = actor.x + this.getTravelRight(actor) - (this.player.x + this.player.sprite.boxX(3));
               int dy = actor.y + this.getTravelBottom(actor) - (this.player.y + this.player.sprite.boxY(3));
               int absX = Math.abs(dx << 8);
               int absY = Math.abs(dy << 8);
               this.player.vars[12] = RandomUtil.sqrt(RandomUtil.multiply(absX, absX) + RandomUtil.multiply(absY, absY));
               this.player.vars[14] = actor.x + this.getTravelRight(actor) << 8;
               this.player.vars[15] = actor.y + this.getTravelBottom(actor) << 8;
               this.player.vars[16] = 0;
               this.player.vars[13] = RandomUtil.angle((this.player.x + this.player.sprite.boxX(3) << 8) - this.player.vars[14], (this.player.y + this.player.sprite.boxY(3) << 8) - this.player.vars[15]);
               // vars[25] receives a copy of the angle only in this branch. The other branch
               // leaves it untouched.
               this.player.vars[25] = this.player.vars[13];
               this.player.vars[11] = 0;
               return;
            }
         }
      } else {
         int[] result;
         // Element 0 of the result is 1 on arrival. The path index is then reset and vars[9]
         // becomes 1.
         if((result = this.moveTowardTarget(actor, this.player, this.player.sprite.boxX(3), this.player.sprite.boxY(3), this.getTravelRight(actor), this.getTravelBottom(actor)))[0] == 1) {
            actor.vars[9] = 1;
            actor.vars[12] = 0;
            this.setStateFromTable(actor, endState);
         }

         this.addEffect(new int[]{2, 1, actor.x + this.getTravelRight(actor), actor.y + this.getTravelBottom(actor), this.player.x + this.player.sprite.boxX(3), this.player.y + this.player.sprite.boxY(3)});
      }

      actor.animate();
   }

   private void decrementTimer(Actor actor, int nextState) {
      if(actor.timer-- < 0) {
         this.setStateFromTable(actor, nextState);
      }

      actor.animate();
   }

   private void updateHurt(Actor actor) {
      this.addEffect(new int[]{2, 1, actor.x + this.getTravelRight(actor), actor.y + this.getTravelBottom(actor), this.player.x + this.player.sprite.boxX(3), this.player.y + this.player.sprite.boxY(3)});
   }

   private void trackPlayer(Actor actor, int idleState, int activeState) {
      if(this.player.state == 0) {
         // Player stage 0 selects idleState. Stages 1, 2, 3, 25 and 27 select activeState, and any
         // other stage keeps the current state.
         this.setStateFromTable(actor, idleState);
      } else if(this.player.state == 1 || this.player.state == 2 || this.player.state == 27 || this.player.state == 25 || this.player.state == 3) {
         this.setStateFromTable(actor, activeState);
      }

      // When the actor faces the same way as the player, the current state is saved in vars[6]
      // for updateWait to restore. If state 18 is not available, the actor falls back to
      // setState(2).
      if(this.player.facing == actor.facing) {
         actor.vars[6] = actor.state;
         if(!this.setStateFromTable(actor, 18)) {
            actor.turn(2);
         }
      }

      int offsetX = 0;
      int offsetY = 0;
      // In player stage 27 the actor pins to the player's raw position without the anim offset.
      if(this.player.state == 27) {
         offsetX = 0;
         offsetY = 0;
      } else {
         offsetX = this.player.sprite.boxX(3);
         offsetY = this.player.sprite.boxY(3);
      }

      actor.setPosition(this.player.x + offsetX - this.getTravelRight(actor) << 8, this.player.y + offsetY - this.getTravelBottom(actor) << 8);
      actor.animate();
   }

   /**
    * vars[5] values other than 5, 10, 20 and 30 leave the actor in place, so it never leaves
    * this state.
    */
   private void recoverFromHit(Actor actor, int nextState) {
      // vars[5] selects how the actor comes to rest
      switch(actor.vars[5]) {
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
         if(actor.timer-- < 0) {
            this.setStateFromTable(actor, nextState);
            if(actor.children[0] != null) {
               // children[0] is consulted once and then cleared.
               if(actor.facing == actor.children[0].facing) {
                  this.setStateFromTable(actor, 18);
               }

               actor.children[0] = null;
            }
         }
         break;
      default:
         break;
      }
   }

   private void updateWait(Actor actor) {
      if(actor.isAnimationFinished()) {
         // This restores the state saved in vars[6] once the animation finishes.
         this.setStateFromTable(actor, actor.vars[6]);
         actor.turn(2);
      }

   }

   private void waitForTimer(Actor actor, int nextState) {
      if(actor.vars[3] > 0) {
         --actor.vars[3];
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

      actor.animate();
   }

   /**
    * The player's action is restored only if vars[9] is not -1, which state 28 sets before
    * walking. A reason of -1 skips the ring and effect. Removal comes last because the spawns read
    * the actor's position and facing.
    */
   private void endActor(Actor actor, int reason) {
      actor.vars[10] = 0;
      if(actor.vars[9] != -1) {
         this.actionMode = 6;
         this.applyAction(this.player, 0, 0);
      }

      if(reason != -1) {
         this.spawnRing(actor, 0, 69120, 0, 3840);
         this.spawnEffect(actor.x, actor.y, actor.facing, 13, 5);
      }

      // Projectiles are spawned everywhere except stage 4 and kinds 12 and 19.
      if(this.stage != 4 && actor.type != 19 && actor.type != 12) {
         this.spawnProjectiles(actor);
      }

      this.world.removeActor(5, actor);
   }

    // Spawns a fan of projectiles from pool 14 at the actor, each with a slightly randomized speed.
    private void spawnRing(Actor actor, int frame, int distance, int angleOffset, int speed) {
        // Each sprite uses four entries in the frame data, so the entry count divided by four
        // gives the number of projectiles.
        int spriteCount = world.templates[14].animations[frame].length >> 2;
        if (spriteCount == 0) return;
        // Spreads the fan over spriteCount - 1 gaps: the first projectile flies at angleOffset and
        // the last at angleOffset + distance. With five sprites each gap is distance / 4; a single
        // sprite divides by 1 instead of 0.
        int angleStep = RandomUtil.divide(distance, (spriteCount == 1) ? 1 : (spriteCount - 1));
        for (int i = 0; i < spriteCount; ++i) {
            Actor projectile = world.templates[14].copy();
            // 5 * 1024 is 20 at the <<8 scale, so projectiles start that far above the actor.
            projectile.setPosition(actor.fixedX, actor.fixedY - 5 * 1024);
            if (actor.facing == 6) {
                projectile.turn(2);
            }
            projectile.setAnimation(frame, i << 2);
            projectile.vars[2] = i << 2;
            int angle = RandomUtil.multiply(angleStep, i) + angleOffset;
            projectile.velX = RandomUtil.multiply(RandomUtil.cos(angle), ArrayUtil.random(speed - 1024, speed + 1024));
            // Negated so that a positive sine sends the projectile up. Each axis draws its own
            // speed within 1024 of the given one.
            projectile.velY = -RandomUtil.multiply(RandomUtil.sin(angle), ArrayUtil.random(speed - 1024, speed + 1024));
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
            if (actor.frame == fireFrame) {
                --actor.timer;
                if (effectId != -1) {
                    spawnEffect(actor.x + actor.sprite.boxX(3), actor.y + actor.sprite.boxY(3), actor.facing, effectId, (short) effectParam);
                }
                fireShot(actor, frameIndex);
            }
            actor.animate();
        } else {
            actor.vars[6] = 2;
            setStateFromTable(actor, nextState);
        }
    }

    private void knockBack(Actor actor, int targetIndex, int effectId, int effectParam, int nextState) {
        if (actor.isAnimationFinished()) {
            spawnEffect(actor.x + 35 * (actor.facing == 2 ? 1 : -1), actor.y - 10, actor.facing, effectId, (short) effectParam);
            fireShot(actor, 4);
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
        world.moveActor(actor, null, false, true);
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
        world.moveActor(actor, null, false);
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
                switch (ArrayUtil.random(0, 4)) {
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
                actor.timer = (short) (2 + ArrayUtil.random(0, 4));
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
        int directionResult = world.moveActor(actor, null, false);
        // When the move reports none of the bits in 57, switch to state 10 and skip the range
        // check.
        if (!ArrayUtil.hasFlag(directionResult, 57)) {
            setStateFromTable(actor, 10);
            return;
        }
        // Turn back once the actor has walked its range in tiles or hit a wall
        if (Math.abs((actor.x - 8) / world.tileWidth - actor.vars[19]) >= actor.range || (directionResult & 6) != 0) {
            // The new anchor column lies one tile behind the direction of travel: with tileSize 16
            // and x 88 moving right, (88 - 8) / 16 = 5, so the anchor becomes 4.
            actor.vars[19] = (actor.x - 8) / world.tileWidth + (actor.velX > 0 ? -1 : 1);
            setStateFromTable(actor, floorState);
        }
        if (ArrayUtil.hasFlag(directionResult, 57)) {
            tryGrab(actor, world.actors[3], targetState);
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

    private void riseToApex(Actor actor) {
        actor.animate(1, 1);
        actor.velY += 448;
        // Switches to state 20 once gravity has used up the upward speed.
        if (actor.velY >= 0) {
            setStateFromTable(actor, 20);
        }
    }

    private void glideStep(Actor actor, int directionResult) {
        actor.animate(0, 0);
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
        int goalY = actor.vars[14] + RandomUtil.sin((actor.timer << 8) * actor.vars[15]) * actor.vars[16];
        actor.velX = goalX - startX;
        actor.velY = goalY - startY;
        int directionResult = world.moveActor(actor, null, true);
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
        } else if (Math.abs((actor.x - 8) / world.tileWidth - actor.vars[19]) >= actor.range || (directionResult & 6) != 0) {
            actor.vars[19] = (actor.x - 8) / world.tileWidth + (actor.velX > 0 ? -1 : 1);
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
        int goalY = actor.vars[14] + RandomUtil.sin((actor.timer << 8) * actor.vars[15]) * actor.vars[16];
        actor.velX = goalX - startX;
        actor.velY = goalY - startY;
        world.moveActor(actor, null, true);
        // The shift binds after the addition, so this is (x + travel) << 8, a whole-pixel position
        // turned into the <<8 fixed scale; the same holds wherever a sum is followed by << 8 in
        // this class.
        player.vars[14] = actor.x + getTravelRight(actor) << 8;
        player.vars[15] = actor.y + getTravelBottom(actor) << 8;
        addEffect(new int[]{2, 1, actor.x + getTravelRight(actor), actor.y + getTravelBottom(actor), player.x + player.sprite.boxX(3), player.y + player.sprite.boxY(3)});
        actor.animate();
    }

    // Looks up the row for targetState in the actor type's transition table; -1 entries keep the current value.
    private boolean setStateFromTable(Actor actor, int targetState) {
        int actorId = actor.type;
        for (int i = 0; i < actionTable[actorId].length; ++i) {
            if (actionTable[actorId][i][0] == targetState) {
                actor.state = (byte) targetState;
                actor.setAnimation((byte) actionTable[actorId][i][1], 0);
                if (actionTable[actorId][i][2] != -1) {
                    // The table stores a magnitude; facing 2 keeps it positive, any other facing
                    // makes it negative.
                    actor.velX = actionTable[actorId][i][2] * (actor.facing == 2 ? 1 : -1);
                }
                if (actionTable[actorId][i][3] != -1) {
                    actor.velY = actionTable[actorId][i][3];
                }
                if (actionTable[actorId][i][4] != -1) {
                    actor.timer = (short) actionTable[actorId][i][4];
                }
                if (actionTable[actorId][i][5] != -1) {
                    actor.vars[3] = actionTable[actorId][i][5];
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
        for (int i = world.actors[5].length - 1; i >= 0; --i) {
            Actor enemy = world.actors[5][i];
            if (enemy.vars[9] != -1) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int findTargetedEnemyIndex() {
        int index = -1;
        for (int i = world.actors[5].length - 1; i >= 0; --i) {
            Actor enemy = world.actors[5][i];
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
            if ((k = attackTarget(actor, 5, 6, 3, 3, 3)) != -1 && actor.vars[0] == 0 && (flags & 16) != 0 && world.actors[5][k].vars[0] >= 0) {
                actor.timer = 3;
                actor.state = 7;
                world.actors[5][k].vars[10] = 1;
            } else if (actor.vars[1] < motionPaths[actor.vars[0]].length) {
                actor.setPosition(((player.facing == 2? 1: -1) * motionPaths[actor.vars[0]][actor.vars[1]] + actor.vars[3] << 8), (motionPaths[actor.vars[0]][actor.vars[1] + 1] + actor.vars[4] << 8));
                actor.vars[1] += 2;
            } else {
                actor.state = 1;
            }
        } else if (actor.state == 1) {
            int[] result = moveTowardTarget(actor, player, player.sprite.boxX(3), player.sprite.boxY(3), 0, 0);
            if (result[0] == 1) {
                actor.state = 2;
                actor.setAnimation(1, 0);
                actor.timer = (short) (player.state == 0 ? 3 : 1);
                actor.setPosition(player.x + player.sprite.boxX(3) + (player.sprite.boxWidth(3) >> 1) << 8, player.y + player.sprite.boxY(3) + (player.sprite.boxHeight(3) >> 1) << 8);
            }
            actor.animate();
        }  else if (actor.state == 2) {
            followPlayer = true;
        } else if (actor.state == 3) {
            boolean found = false;
            for (int i = world.actors[5].length - 1; i >= 0; --i) {
                Actor enemy = world.actors[5][i];
                // 30720 is 120 at the <<8 scale. Only enemies on the side the player faces count.
                if (!camera.isOffScreen(enemy) && distance(player.fixedX, player.fixedY, enemy.fixedX, enemy.fixedY) <= 30720 && (player.facing == 2 && enemy.x >= player.x || player.facing == 6 && enemy.x < player.x)) {
                    if (enemy.y < player.y + player.sprite.boxY(1)) {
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
                    world.actors[5][targetedEnemy].vars[10] = 0;
                }
                world.actors[5][nearbyEnemy].vars[10] = 1;
                if (actor.vars[0] == 0) {
                    actor.timer = 3;
                    actor.state = 7;
                }
            } else if (targetedEnemy != -1) {
                int[] result = moveTowardTarget(actor, world.actors[5][targetedEnemy], 0, 0, 0, 0);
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
                Actor enemy = world.actors[5][targetedEnemy];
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
                actor.visible = false;
                actor.state = 1;
            }
        } else if (actor.state == 6) {
            attackTarget(actor, 5, 2, 5, -2, 3);
            if (actor.timer-- > 0) {
                Actor[] allEnemies = new Actor[0];
                for (int i = world.actors[5].length - 1; i >= 0; --i) {
                    Actor enemy = world.actors[5][i];
                    if (!camera.isOffScreen(enemy)) {
                        allEnemies = Actor.resize(allEnemies, allEnemies.length, 1);
                        allEnemies[allEnemies.length - 1] = enemy;
                    }
                }
                int offsetX;
                int offsetY;
                if (allEnemies.length > 0) {
                    int index = ArrayUtil.random(0, allEnemies.length - 1);
                    Actor target = allEnemies[index];
                    offsetX = ArrayUtil.random(-((target.sprite.boxWidth(0) >> 1)), target.sprite.boxWidth(0) >> 1) << 8;
                    offsetY = ArrayUtil.random(-((target.sprite.boxHeight(0) >> 1)), target.sprite.boxHeight(0) >> 1) << 8;
                    actor.setPosition(target.fixedX + offsetX, target.fixedY + offsetY);
                } else if (allEnemies.length == 0) {
                    offsetX = camera.worldX + ArrayUtil.random(0, camera.width) << 8;
                    offsetY = camera.worldY + ArrayUtil.random(0, camera.height) << 8;
                    actor.setPosition(offsetX, offsetY);
                }
            } else {
                actor.state = 1;
            }
        } else if (actor.state == 7) {
            // Returning here also skips the trail effect.
            if (player.vars[0] < 0) {
                world.removeActor(4, actor);
                return;
            }
            int targetedEnemy = findTargetedEnemyIndex();
            if (targetedEnemy != -1) {
                Actor enemy = world.actors[5][targetedEnemy];
                if (actor.timer-- >= 0) {
                    int offsetX = enemy.sprite.boxWidth(0) >> 1;
                    int offsetY = enemy.sprite.boxHeight(0) >> 1;
                    int randX = ArrayUtil.random(-offsetX, offsetX) << 8;
                    int randY = ArrayUtil.random(-offsetY, offsetY) << 8;
                    actor.setPosition(enemy.fixedX + randX, enemy.fixedY + randY);
                    boolean playerButton = (player.facing == 2 && GameData.isKeyDown(16400)) || (player.facing == 6 && GameData.isKeyDown(32832));
                    boolean enemySpecial = false;
                    // Enemy types 23 and 28 (bits of 0x10800000) are never taken over by this
                    // input.
                    if ((1 << enemy.type & 0x10800000) != 0) {
                        enemySpecial = true;
                    }
                    // The take-over needs the player's vars[18] to reach column 3 of the
                    // modeTable row chosen by vars[24], and then spends that cost.
                    if (playerButton && !enemySpecial && player.vars[18] >= modeTable[player.vars[24]][3]) {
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
                int offsetX = player.sprite.boxWidth(0) >> 1;
                int offsetY = player.sprite.boxHeight(0) >> 1;
                int randX = ArrayUtil.random(-offsetX, offsetX) << 8;
                int randY = ArrayUtil.random(-offsetY, offsetY) << 8;
                actor.setPosition(player.fixedX + randX, player.fixedY + randY);
            } else {
                world.removeActor(4, actor);
            }
        } else if (actor.state == 9) {
            if (GameData.isKeyPressed(262176) || (player.facing == 2 && GameData.isKeyPressed(32832)) || (player.facing == 6 && GameData.isKeyPressed(16400))) {
                world.removeActor(4, actor);
                applyAction(player, 9, 0);
                player.vars[17] = 0;
            } else if (GameData.isKeyPressed(4100) || (player.facing == 2 && GameData.isKeyPressed(8)) || (player.facing == 6 && GameData.isKeyPressed(2))) {
                world.removeActor(4, actor);
                applyAction(player, 31, 0);
                player.vars[17] = 5;
            } else if (GameData.isKeyPressed(8448)) {
                actor.visible = false;
                applyAction(player, 32, 0);
                player.vars[17] = 6;
            } else {
                if (player.facing == 2 && GameData.isKeyPressed(16400) || player.facing == 6 && GameData.isKeyPressed(32832)) {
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
            if (player.state != 0) {
                actor.timer = 0;
            }
            actor.setPosition(player.x + player.sprite.boxX(3) << 8, player.y + player.sprite.boxY(3) << 8);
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
        byte[] indices = world.findContacts(target, 0, world.actors[group], 2, false, false);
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
        byte[] indices = world.findContacts(target, i, world.actors[group], maxDistance, false, false);
        for (int j = indices.length - 1; j >= 0; --j) {
            if ((1 << world.actors[group][indices[j]].type & mask) != 0) {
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
        int speed = ArrayUtil.clamp(dist / 3, 2048, 3840);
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
            directionResult = world.moveActorBy(actor, null, false, speed * deltaX / dist, speed * deltaY / dist);
        } else {
            actor.moveBy(speed * deltaX / dist, speed * deltaY / dist);
        }
        return new int[]{0, directionResult};
    }

    private static int distance(int x1, int y1, int x2, int y2) {
        return RandomUtil.sqrt(RandomUtil.multiply(x1 - x2, x1 - x2) + RandomUtil.multiply(y1 - y2, y1 - y2));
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

	/**
	 * Order per frame: health regen, countdown timers, the vars[2] freeze, input sampling, the
	 * per-action step, the attack checks, the input-driven transitions, then the contact events. A
	 * positive vars[2] returns before anything from input sampling onward.
	 */
	private void updateUnit(Actor actor) {
		ArrayUtil.setSlot(this.directionCode(GameData.playerSlot, actor.facing), 3);

		// health regeneration
		if (actor.vars[18] < maxHealth)
			if ((flags & 0x100) != 0) {
				// With flag 0x100, regen adds 20 every second frame. Otherwise it adds 8 every
				// fourth frame once comboCount is over 45. The result is capped at maxHealth (10
				// by default), so one tick fills it. Each tick sets bit 0x8 of redrawBars.
				if (ArrayUtil.frameCount % 2 == 0) {
					int health = actor.vars[18] += 20;
					player.vars[18] = health > maxHealth ? (int) maxHealth : health;
					redrawBars |= 0x8;
				}
			} else if (comboCount > 45 && ArrayUtil.frameCount % 4 == 0) {
				int health = actor.vars[18] += 8;
				player.vars[18] = health > maxHealth ? (int) maxHealth : health;
				redrawBars |= 0x8;
			}
		// vars[4] and vars[7] count down to zero and never go negative.
		if (actor.vars[4] > 0) {
			actor.vars[4]--;
		}
		if (actor.vars[7] > 0) {
			// blink after being hit
			actor.vars[7]--;
			// Hidden on odd counts and shown on even ones, so the blink ends with the actor
			// visible at 0.
			actor.visible = actor.vars[7] % 2 == 0;
		}
		if (actor.vars[2] > 0) {
			actor.vars[2]--;
			return;
		}
		// Gives -1, +1, or 0 when both keys or neither are held.
		final int left = (GameData.isKeyDown(16402) ? -1 : 0)
				+ (GameData.isKeyDown(32840) ? 1 : 0);
		final int dir = (actionMode & 2) != 0 ? left : 0;
		// Records y before this frame's movement.
		actor.vars[21] = actor.y;

		// For the listed attack actions, pushed being true suppresses advancing the animation this
		// frame.
		boolean pushed = false;
		switch (actor.state) {
		case 4:
		case 6:
		case 7:
		case 8:
		case 18:
		case 19:
		case 23:
		case 24:
		case 29:
			pushed = finishAnimation(actor, 0, 0);
			break;
		case 16:
		case 17:
			pushed = finishAnimation(actor, 3, 0);
			break;
		default:
			break;
		}

		// Matches actions 0, 1 and 25. The int shift uses only the low 5 bits, so action 32 also
		// tests as bit 0 here. actionMode becomes 6 with no group-4 actors, else 0. An aggro enemy
		// overrides this: 0 if its kind is 9, otherwise 6.
		if (((1 << actor.state) & 0x2000003L) != 0L) {
			actionMode = (world.actors[4].length <= 0) ? 6 : 0;
			final int enemyIndex = this.findAggroEnemyIndex();
			if (enemyIndex != -1) {
				actionMode = (world.actors[5][enemyIndex].state == 9) ? 0 : 6;
			}
		}
		switch (actor.state) {
		case 0:
			comboCount++;
			if (!pushed)
				actor.animate();
			if ((actionMode & 6) != 0 && (dir != 0 || scriptedWalk != 0)) {
				applyAction(actor, 1, 0);
			}
			// A nonzero scriptedWalk overrides player input.
			stepPlayer(actor, scriptedWalk != 0 ? scriptedWalk : dir);
			break;
		case 1:
			actor.animate();
			if (dir == 0 && scriptedWalk == 0) {
				applyAction(actor, 0, 0);
			}
			stepPlayer(actor, scriptedWalk != 0 ? scriptedWalk : dir);
			break;
		case 2:
			// Holds frame 2 after the first frames. Switches to action 3 once vy is no longer
			// negative.
			if ((actor.frame > 1)) {
				actor.animate(2, 2);
			} else {
				actor.playAnimation();
			}
			if ((actor.velY >= 0)) {
				applyAction(actor, 3, 0);
			}
			stepAirborne(actor, dir);
			break;
		case 3:
			stepAirborne(actor, dir);
			break;
		case 4:
			if (!pushed)
				actor.animate();
			stepPlayer(actor, dir);
			break;
		case 5:
			if ((actor.frame > 1)) {
				actor.animate(2, Integer.MAX_VALUE);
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
				final Actor enemy = world.actors[5][enemyIndex];
				if (enemy.state == 9) {
					// A kind-9 enemy returns the actor to action 0 once its index vars[12]
					// reaches the end of motionPaths row vars[11].
					if (enemy.vars[12] >= motionPaths[enemy.vars[11]].length) {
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
					spawnSprites(actor, player.vars[17], (byte) 0, true, 0);
				} else if (hasFlag4 && hasFlag16 && !hasFlag128) {
					spawnSprites(actor, player.vars[17], (byte) 0, true, 0);
				} else if (hasFlag4 && hasFlag16 && hasFlag128) {
					spawnSprites(actor, player.vars[17], (byte) 3, true, 0);
				}
			} else if (actor.frame > 2) {
				if (world.actors[4].length > 0) {
					if (world.actors[4][0].state == 1) {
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
			actor.velY += 448;
			if (ArrayUtil.hasFlag(world.moveActor(actor, null, false), 57)) {
				if (dir == 0) {
					actor.velX = 0;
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
			actor.velY += 448;
			final int enemyIndex = this.findAggroEnemyIndex();
			if (actor.velY >= 0) {
				applyAction(actor, 17, 0);
				if (enemyIndex != -1) {
					final Actor enemy = world.actors[5][enemyIndex];
					enemy.vars[9] = -1;
					setStateFromTable(enemy, 11);
				}
			} else if (enemyIndex != -1) {
				setStateFromTable(world.actors[5][enemyIndex], 6);
			}
			stepAirborne(actor, dir);
			break;
		}
		case 12: {
			int offsetX = 0;
			int offsetY = 0;
			final Actor enemy = world.actors[5][findAggroEnemyIndex()];
			// pull the swing radius toward its target length
			int t = (enemy.state == 14) ? 12800 : 1280;
			if (Math.abs(actor.vars[12] - t) < 1280) {
				actor.vars[12] = t;
			} else {
				actor.vars[12] = actor.vars[12] + ((actor.vars[12] > t) ? -1 : 1) * 1280;
			}
			final int releaseAngle = actor.vars[25];
			final int swingAngle = actor.vars[13];
			// Releases when the angle vars[13] is within 512 of -vars[25] on the side given by
			// facing, or while key 262176 is held.
			if ((swingAngle >= -releaseAngle - 512) && actor.facing == 2 || (swingAngle <= -releaseAngle + 512) && actor.facing == 6
					|| GameData.isKeyDown(262176)) {
				actionMode = 6;
				// Falls back to state 10 when state 15 is not applied.
				if (!setStateFromTable(enemy, 15)) {
					setStateFromTable(enemy, 10);
				}
				enemy.vars[9] = -1;
				enemy.vars[9] = -1;
				// Launch sign comes from the current vx, or from facing when vx is 0.
				actor.velX = distanceFor((actor.velX != 0) ? (actor.velX > 0 ? 1 : -1)
						: (((actor.facing == 2 ? 1 : -1))));
				autoAim = true;
				applyAction(actor, 2, 0);
				return;
			}
			// pendulum motion around the anchor point
			final int speed = actor.vars[11];
			final int swing = actor.vars[13];
			// Pendulum step: angular speed grows by 448*cos(angle), then the angle moves by
			// speed/radius shifted left by 6. Position is the anchor (vars[14], vars[15]) plus
			// radius*(cos, sin), minus the box-3 offset.
			actor.vars[11] = speed + RandomUtil.multiply(448, RandomUtil.cos(swing));
			int offset = (RandomUtil.divide(actor.vars[11], actor.vars[12]) << 6);
			actor.vars[13] = swing - offset;

			int a = actor.vars[14] + RandomUtil.multiply(actor.vars[12], RandomUtil.cos(actor.vars[13]))
					- (actor.sprite.boxX(3) << 8);
			int b = actor.vars[15] + RandomUtil.multiply(actor.vars[12], RandomUtil.sin(actor.vars[13]))
					- (actor.sprite.boxY(3) << 8);
			// Expressed as a velocity so world.move resolves collisions.
			actor.velX = a - actor.fixedX;
			actor.velY = b - actor.fixedY;
			final int hit;
			// On bit 1 the radius is re-measured from the actual distance to the anchor and the
			// speed is kept. On the other bits of 0x47 the speed is zeroed and the angle is
			// recomputed from the player's real position.
			if (((hit = world.moveActor(actor, null, false)) & 0x47) != 0) {
				if ((hit & 1) != 0) {
					a = actor.vars[14] - (actor.x + actor.sprite.boxX(3) << 8);
					b = actor.vars[15] - (actor.y + actor.sprite.boxY(3) << 8);
					actor.vars[12] = RandomUtil.sqrt(RandomUtil.multiply(a, a) + RandomUtil.multiply(b, b));
					break;
				}
				actor.vars[11] = 0;
				player.vars[13] = RandomUtil.angle((player.x + player.sprite.boxX(3) << 8) - player.vars[14],
						(player.y + player.sprite.boxY(3) << 8) - player.vars[15]);
			}
			break;
		}
		case 13:
			// Reels in 5120 per frame toward the anchor while the radius is at least 10240. Below
			// that it releases into action 2.
			if (actor.vars[12] >= 10240) {
				actor.vars[12] -= 5120;
				actor.velX = -RandomUtil.multiply(5120, RandomUtil.cos(actor.vars[13]));
				actor.velY = -RandomUtil.multiply(5120, RandomUtil.sin(actor.vars[13]));
			} else {
				actionMode = 6;
				final Actor enemy2 = world.actors[5][findAggroEnemyIndex()];
				setStateFromTable(enemy2, 10);
				enemy2.vars[9] = -1;
				actor.velX = distanceFor(actor.velX > 0 ? 1 : -1);
				applyAction(actor, 2, 0);
			}
			actor.applyVelocity();
			break;
		case 14: {
			final Actor enemy = world.actors[5][this.findAggroEnemyIndex()];
			int[] result = moveTowardTarget(actor, enemy,
					enemy.sprite.boxX(3), enemy.sprite.boxY(3), 0, 0);
			if (result[0] != 0) {
				System.out.println("\u649e\u5230\u76ee\u6807\u654c\u4eba\u4e86!");
			}
			// Continues until moveTowardTarget reports a contact in result[0] or any bit of 0x46 in
			// result[1].
			if ((result[1] & 0x46) == 0 && result[0] == 0) {
				break;
			}
			launchPlayer(3);
			applyCost(actor, (byte) 0, 0);
			setStateFromTable(enemy, 2);
			actionMode = 6;
			enemy.vars[9] = -1;
			System.out.println("\u649e\u5230\u5899\u4e86!");
			break;
		}
		case 15: {
			actor.playAnimation();
			final int enemyIndex = findAggroEnemyIndex();
			if (enemyIndex != -1) {
				final Actor enemy = world.actors[5][enemyIndex];
				if (enemy.state == 9) {
					if (enemy.vars[12] >= motionPaths[enemy.vars[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				spawnSprites(actor, player.vars[17], (byte) 0, true, 0);
			}
			stepAirborne(actor, dir);
			break;
		}
		case 16:
			if (!pushed)
				actor.playAnimation();
			if (findAggroEnemyIndex() == -1 && actor.frame == 1) {
				spawnSprites(actor, player.vars[17], (byte) 0, true, 0);
			}
			stepAirborne(actor, dir);
			break;
		case 17:
			if (!pushed)
				actor.playAnimation();
			stepAirborne(actor, dir);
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
			// Only on frame 6 with vars[17] equal to 3. This draws two effects spanning one box
			// width ahead and spends 2.
			if (player.vars[17] == 3 && actor.frame == 6) {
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
				spawnSprites(actor, player.vars[17], (byte) 1, false, 0);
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
				actor.vars[4] = 0;
			}
			if (actor.timer == 1) {
				addEffect(new int[] { 3, 3, actor.x + actor.sprite.boxX(3), actor.y + actor.sprite.boxY(3) });
			}
			if (actor.timer == 2) {
				spawnSprites(actor, player.vars[17], (byte) 6, false, 16);
			}
			break;
		}
		case 23: {
			final int farX = actor.x + actor.sprite.boxX(3)
					+ (actor.sprite.boxWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1)
					* actor.sprite.boxHeight(3);
			final int farY = actor.y + actor.sprite.boxY(3) + (actor.sprite.boxHeight(3) >> 1);
			if (!pushed)
				actor.playAnimation();
			if (actor.frame == 5)
				actor.velX = (actor.facing == 2 ? 1 : -1) * 2048;
			final int nearX = actor.x + actor.sprite.boxX(3)
					+ (actor.sprite.boxWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1)
					* (actor.sprite.boxHeight(3) >> 1);
			final int nearY = actor.y + actor.sprite.boxY(3) + (actor.sprite.boxHeight(3) >> 1);
			addEffect(new int[] { 1, colors.length,
					farX, farY, nearX, nearY });
			addEffect(new int[] { 1, colors.length,
					farX + ArrayUtil.random(-2, 2), farY + ArrayUtil.random(-2, 2),
					nearX + ArrayUtil.random(-2, 2), nearY + ArrayUtil.random(-2, 2) });
			break;
		}
		case 24:
			if (!pushed)
				actor.playAnimation();
			stepPlayer(actor, dir);
			break;
		case 25:
			comboCount++;
			if ((actionMode & 6) != 0 && (GameData.isKeyDown(49232) || scriptedWalk != 0)
					&& !world.checkTile(actor, 3, 1, false)) {
				camera.shake[3] = 0;
				applyAction(actor, 1, 0);
			}
			stepPlayer(actor, dir);
			break;
		case 26: {
			actor.playAnimation();
			final int enemyIndex = this.findAggroEnemyIndex();
			if (enemyIndex != -1) {
				final Actor enemy = world.actors[5][enemyIndex];
				if (enemy.state == 9) {
					if (enemy.vars[12] >= motionPaths[enemy.vars[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				spawnSprites(actor, player.vars[17], (byte) 0, true, 0);
			} else if (actor.frame > 1 && world.actors[4].length > 0 && world.actors[4][0].state == 1) {
				applyAction(actor, 3, 0);
			}
			stepAirborne(actor, dir);
			break;
		}
		case 27:
			actor.animate();
			if (GameData.isKeyPressed(16400) && actor.facing == 2
					|| GameData.isKeyPressed(32832) && actor.facing == 6) {
				actor.timer = 0;
			}
			if (actor.timer-- <= 0) {
				actor.vars[4] = 10;
				applyAction(actor, 0, 0);
				actor.velX = distanceFor(actor.velX > 0 ? 1 : -1);
			} else {
				spendCost(6);
			}
			stepPlayer(actor, dir);
			break;
		case 28:
			// death sequence: flash, explode, then respawn or game over
			actor.timer++;
			// Timeline by timer: 1-4 flash, 15 spawns, 55-74 show debris every 2 frames with a
			// ring every 4, 90 bursts and hides, and 110 onward settles vars[19].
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
				spawnSprites(actor, player.vars[17], (byte) 8, false, 38);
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
				// While vars[19] stays at least 1 the actor respawns; otherwise action 30
				// follows.
				actor.vars[19]--;
				actor.vars[20]++;
				redrawBars |= 2;
				applyAction(player, 29, 0);
				if (actor.vars[19] >= 1) {
					actor.vars[0] = player.vars[1];
					actor.vars[18] = 10;
					actor.visible = true;
					// In stages 4 and 9 it respawns 5 tiles from spawnPos, on the + side when
					// entrySide is 0. With tileSize 16 that is 80 px, or 20480 in fixed point.
					if (stage != 4 && stage != 9) {
						player.setPosition(player.vars[22], player.vars[23]);
					} else {
						turnAround(actor, 1);
						actor.setPosition(spawnPos[0] + ((entrySide == 0 ? 1 : -1) * 5 * world.tileWidth << 8),
								spawnPos[1]);
						actor.velX = 0;
						actor.velY = 256;
						// drop until the actor lands on the floor
						while ((world.moveActor(actor, null, false) & 1) == 0) {
						}
					}
					shownHealth = player.vars[0];
					// Sets every bit.
					redrawBars |= 0xffffffff;
					// Gives 30 frames through the countdown at the top.
					actor.vars[4] = 30;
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
				addEffect(new int[] { 6, 7, player.x, camera.worldY, player.x, player.y + 15 });
			}
			break;
		case 31: {
			actor.playAnimation();
			final int enemyIndex = this.findAggroEnemyIndex();
			if (enemyIndex != -1) {
				final Actor enemy = world.actors[5][enemyIndex];
				if (enemy.state == 9) {
					if (enemy.vars[12] >= motionPaths[enemy.vars[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				spawnSprites(actor, player.vars[17], (byte) 0, true, 0);
			} else if (actor.frame > 1 && world.actors[4].length > 0 && world.actors[4][0].state == 1) {
				applyAction(actor, 0, 0);
			}
			stepPlayer(actor, dir);
			break;
		}
		case 32: {
			actor.playAnimation();
			System.out.println(new StringBuffer().append("pro.fram=").append(actor.frame).toString());
			final int enemyIndex = this.findAggroEnemyIndex();
			if (enemyIndex != -1) {
				final Actor enemy = world.actors[5][enemyIndex];
				if (enemy.state == 9) {
					if (enemy.vars[12] >= motionPaths[enemy.vars[11]].length) {
						applyAction(actor, 3, 0);
					}
				} else {
					actionMode = 6;
				}
			} else if (actor.frame == 1) {
				System.out.println("\u5148\u51fa\u4e2a\u7403");
				final Actor ball = world.actors[4][0];
				ball.vars[0] = 6;
				ball.vars[1] = 0;
				ball.visible = true;
				ball.vars[3] = player.x + player.sprite.boxX(3);
				ball.vars[4] = player.y + player.sprite.boxY(3);
				ball.state = 0;
				ball.setAnimation(0, 0);
				ball.facing = actor.facing;
			} else if (actor.frame > 1) {
				System.out.println("\u7b49\u7403\u56de\u6765");
				if (world.actors[4].length > 0 && world.actors[4][0].state == 1) {
					applyAction(actor, 0, 0);
				}
			}
			stepPlayer(actor, dir);
			break;
		}
		default:
			break;
		}

		switch (actor.state) {
		case 6:
			// Touching a group-5 actor stops horizontal motion before the shared stepPlayer call
			// below.
			if (world.findContacts(actor, 3, world.actors[5], 0, false, false).length > 0) {
				actor.velX = 0;
			}
			if (actor.frame == 2 && -1 != attackTarget(actor, 5, 5, 0, -1, 5)) {
			}
			break;
		case 7:
			if (world.findContacts(actor, 3, world.actors[5], 0, false, false).length > 0) {
				actor.velX = 0;
			}
			if (actor.frame == 2 && -1 != attackTarget(actor, 5, 5, 1, -1, 5)) {
			}
			break;
		case 19:
			// On a hit, vx is reversed and applied once immediately.
			if (actor.frame >= 6 && -1 != attackTarget(actor, 5, 1, 4, -2, 3)) {
				actor.velX = -actor.velX;
				actor.applyVelocity();
			}
			break;
		case 23:
			if (world.findContacts(actor, 3, world.actors[5], 0, false, false).length > 0) {
				actor.velX = 0;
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
				switch (actor.state) {
				case 0:
				case 1:
				case 25: {
					if (player.state == 25 && world.checkTile(player, 3, 1, false)) {
						break;
					}
					camera.shake[3] = 0;
					final int enemyIndex = findAggroEnemyIndex();
					if (enemyIndex == -1) {
						boolean melee = false;
						// check enemies in the vicinity
						for (int i = world.actors[5].length - 1; i >= 0; i--) {
							final Actor enemy = world.actors[5][i];
							if (!camera.isOffScreen(enemy)
									&& distance(player.fixedX, player.fixedY, enemy.fixedX, enemy.fixedY) <= 8960
									&& ((player.facing == 2 && enemy.x >= player.x) || (player.facing == 6 && enemy.x < player.x))
									&& enemy.y < player.y + player.sprite.boxY(1)) {
								melee = true;
								break;
							}
						}
						if (!melee) {
							// melee ends false only when a flag in 0x94 is set and vars[18] meets
							// threshold column 1. In that case action 0 spawns type 9 instead of
							// starting melee action 6.
							melee = ((flags & 0x94) != 0 && player.vars[18] >= modeTable[player.vars[24]][1]) ? false : true;
						}
						if (melee) {
							applyAction(actor, 6, 0);
							break;
						}
						applyAction(actor, 0, 0);
						spawnSprites(actor, player.vars[17], (byte) 9, true, 16);
						break;
					}
					if (world.actors[4].length <= 0) {
						final Actor enemy = world.actors[5][enemyIndex];
						applyAction(actor, 24, 0);
						enemy.vars[9] = -1;
						setStateFromTable(enemy, 28);
					}
					break;
				}
				case 5:
					actor.vars[4] = 30;
					applyAction(actor, 27, 0);
					break;
				// actionMode is set from the resulting action, so it changes only if tryMove
				// actually switched.
				case 6:
					tryMove(actor, dir, 3, 7);
					if (actor.state == 7) {
						actionMode = 2;
					}
					break;
				case 7:
					if ((flags & 2) != 0
							&& player.vars[18] >= modeTable[player.vars[24]][0]) {
						tryMove(actor, dir, 3, 23);
					}
					if (actor.state == 23) {
						actionMode = 2;
					}
					break;
				case 23:
					if (findAggroEnemyIndex() == -1
							&& player.vars[18] >= modeTable[player.vars[24]][1]) {
						if ((flags & 4) != 0) {
							tryMove(actor, dir, 8, 9);
							player.vars[17] = 0;
							break;
						}
						final int farX = actor.x
								+ actor.sprite.boxX(3)
								+ (actor.sprite.boxWidth(3) >> 1)
								+ (actor.facing == 2 ? 1 : -1) * actor.sprite.boxHeight(3);
						final int farY = actor.y + actor.sprite.boxY(3)
								+ (actor.sprite.boxHeight(3) >> 1);
						if (actor.frame >= 8) {
							final byte[] contacts = world.findContacts(actor, 3,
									world.actors[5], 2, false, false);
							// Only the first qualifying enemy, scanning from the end, is grabbed.
							// vars[2]=8 then freezes the actor for 8 frames.
							for (int i = contacts.length - 1; i >= 0; i--) {
								final Actor enemy = world.actors[5][contacts[i]];
								if (enemy.vars[5] < 20
										&& enemy.vars[0] > 0) {
									enemy.vars[9] = 1;
									enemy.vars[12] = 0;
									setStateFromTable(enemy, 6);
									actor.vars[2] = 8;
									spawnEffect(farX, farY,
											actor.facing, 3, 2);
									break;
								}
							}
						}
						tryMove(actor, dir, 8, 0);

						final int nearX = actor.x
								+ actor.sprite.boxX(3)
								+ (actor.sprite.boxWidth(3) >> 1)
								+ (actor.facing == 2 ? 1 : -1) * (actor.sprite.boxHeight(3) >> 1);
						final int nearY = actor.y + actor.sprite.boxY(3)
								+ (actor.sprite.boxHeight(3) >> 1);
						addEffect(new int[] { 1,
								colors.length, farX, farY,
								nearX, nearY });
						addEffect(new int[] { 1,
								colors.length, farX + ArrayUtil.random(-2, 2),
								farY + ArrayUtil.random(-2, 2), nearX + ArrayUtil.random(-2, 2),
								nearY + ArrayUtil.random(-2, 2) });
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Removing from the end keeps the indices still to visit valid.
			for (int i = world.actors[4].length - 1; i >= 0; i--) {
				world.removeActorAt(4, i);
			}
			// Mask 0x30700000 excludes actions 20, 21, 22, 28 and 29, so this does not retrigger
			// mid-sequence.
			if ((flags & 0x20) != 0 && ((1 << actor.state) & 0x30700000) == 0
					&& (player.vars[0] > 0 || player.vars[18] >= modeTable[player.vars[24]][4])) {
				int enemyIndex = findAggroEnemyIndex();
				if (enemyIndex != -1) {
					Actor enemy = world.actors[5][enemyIndex];
					enemy.vars[9] = -1;
					setStateFromTable(enemy, 10);
				}
				applyAction(actor, 20, 0);
				camera.locked = false;
			}
		}

		// Actions 6, 7 and 23 move here, after the contact checks above may have zeroed vx.
		if (((1 << actor.state) & 0x8000c0L) != 0L) {
			stepPlayer(actor, dir);
		}

		byte[] contacts;
		// Touching group-2 actors dispatches their events and sets vars[4] to 4.
		if ((contacts = world.findContacts(actor, 0, world.actors[2], 2, false, false)).length > 0) {
			dispatchEvents(contacts);
			actor.vars[4] = 4;
		}
	}

    /**
     * Ids are walked from last to first. The walk stops at the first actor whose handler reports
     * it consumed, so at most one pickup or event fires per call.
     */
    private void dispatchEvents(byte[] ids) {
        for(int i = ids.length - 1; i >= 0; --i) {
            Actor actor;
            switch((actor = this.world.actors[2][ids[i]]).type) {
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
        if (!actor.visible || actor.state == 2) {
            return false;
        } else {
            itemId = actor.eventId;
            entry = -1;

            int value;
            // Rows are scanned from the end, so when an item id appears twice, the later row wins.
            for(value = this.itemMasks.length - 1; value >= 0; --value) {
                if (this.itemMasks[value][0] == itemId) {
                    entry = this.itemMasks[value][1];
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
                        this.shownHealth = this.player.vars[0];
                        value = this.player.vars[0] + entry;
                        // vars[0] is capped at 20. 18 plus 5 gives 20.
                        this.player.vars[0] = value > 20 ? 20 : value;
                        this.redrawBars |= 4;
                        if (entry != 0) {
                            this.addEffect(new int[]{4, 15, entry, this.player.x, this.player.y, 0, 1});
                        }

                        // The pickup origin is pushed to the front of this stage's list.
                        // eventQueue has 10 slots, so stage must stay below 10.
                        if (actor.vars[6] == 1) {
                            int[] position = new int[]{actor.tileX, actor.tileY};
                            eventQueue[this.stage] = ArrayUtil.resize(eventQueue[this.stage], 0, 1);
                            eventQueue[this.stage][0] = position;
                        }
                        break;
                    case 131072:
                        value = this.player.vars[18] + entry;
                        // Capped at maxHealth. The cast is needed because maxHealth is a byte.
                        this.player.vars[18] = value > this.maxHealth ? (int)this.maxHealth : value;
                        this.redrawBars |= 8;
                        if (entry != 0) {
                            this.addEffect(new int[]{4, 15, entry, this.player.x, this.player.y, 1, 1});
                        }

                        if (actor.vars[6] == 1) {
                            int[] position = new int[]{actor.tileX, actor.tileY};
                            eventQueue[this.stage] = ArrayUtil.resize(eventQueue[this.stage], 0, 1);
                            eventQueue[this.stage][0] = position;
                        }
                        break;
                    case 262144:
                        this.player.vars[19] += entry;
                        (new StringBuffer()).append("捡了一条命! ").append(this.player.vars[19]).toString();
                        this.redrawBars |= 2;
                        if (actor.vars[6] == 1) {
                            int[] position = new int[]{actor.tileX, actor.tileY};
                            eventQueue[this.stage] = ArrayUtil.resize(eventQueue[this.stage], 0, 1);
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

                            this.redrawBars |= 16;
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
                actor.timer = 3;
                actor.state = 2;
                return true;
            }
        }
    }

    /**
     * animStep and the page are reset before switching to the new text key, also when it replaces
     * a caption still showing (a pickup during a caption).
     */
    private void showMessage(char key) {
        this.animStep = 0;
        this.pageIndex = 0;
        this.chapterKey = wrapCaret(key);
        this.showingText = true;
    }

    private boolean stepAirborne(final Actor en, final int dir) {
        final byte previousAction = en.state;
        int keyChoice = -1;
        if ((this.actionMode & 4) != 0) {
            // Queued key actions are considered only while actor group 4 is empty.
            if (this.world.actors[4].length <= 0) {
                if ((this.flags & 64) != 0 && (ArrayUtil.anySet(this.keySequences[1]) || ArrayUtil.anySet(this.keySequences[2]))) {
                    keyChoice = 1;
                } else if (ArrayUtil.anySet(this.keySequences[7])) {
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
                        if ((this.flags & 64) != 0 && this.player.vars[18] >= this.modeTable[this.player.vars[24]][5]) {
                            this.applyAction(en, 5, 0);
                            this.spendCost(5);
                        }
                        break;
                    case 7:
                        this.autoFire = true;
                }

                return true;
            } else {
                if(GameData.isKeyPressed(1024)) {
                    if(this.autoFire && this.applyAction(en, 2, 0)) {
                        this.autoAim = GameData.isKeyDown(10);
                    }
                }

                Actor bullet;
                int tempDelta;
                if(GameData.isKeyPressed(262176) && this.player.vars[18] >= this.modeTable[this.player.vars[24]][1]) {
                    if((tempDelta = this.findAggroEnemyIndex()) != -1) {
                        bullet = this.world.actors[5][tempDelta];
                        this.applyAction(en, 6, 0);
                        this.setStateFromTable(bullet, 28);
                    } else if((this.flags & 4) != 0) {
                        this.applyAction(en, 26, 0);
                        this.player.vars[17] = 0;
                    }
                }

                if(GameData.isKeyPressed(8448)) {
                    if(this.player.vars[18] >= this.modeTable[this.player.vars[24]][1]) {
                        if((tempDelta = this.findAggroEnemyIndex()) != -1) {
                            this.player.vars[10] = keyChoice;
                            this.applyAction(en, 11, 0);
                        } else if((this.flags & 4) != 0) {
                            this.applyAction(en, 16, 0);
                            this.player.vars[17] = 3;
                        }
                    }
                } else if(GameData.isKeyPressed(4110) && (this.flags & 4) != 0 && this.player.vars[18] >= this.modeTable[this.player.vars[24]][1]) {
                    this.applyAction(en, 15, 0);
                    if((tempDelta = this.findAggroEnemyIndex()) != -1) {
                        (bullet = this.world.actors[5][tempDelta]).vars[11] = 4;
                        bullet.turn(2);
                        this.setStateFromTable(bullet, 9);
                    } else {
                        this.player.vars[17] = 4;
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
            en.velX = this.distanceFor(dir);
        }

        // The threshold is 1024 plus a random 0 to 500 each tick. Base speed 1024 never passes it,
        // while hasted speeds of 1536 or 2048 always do.
        if (Math.abs(en.velX) > Math.abs(1024 + ArrayUtil.random(0, 500))) {
            this.spawnBullet(en, 3);
        }

        // Gravity adds 448 per tick. The flag below is true once vy reaches 4096 or more. After a
        // jump at -4096 that takes 19 ticks of free fall.
        en.velY += 448;
        boolean grounded = (en.velY >> 8) > 15;
        if (ArrayUtil.hasFlag(this.world.moveActor(en, null, false, this.autoAim), 57)) {
            if (dir == 0) {
                // A hard landing with no aggro enemy becomes action 25, which zeroes velocity.
                // Camera param 3 is set to 32 only for that action.
                int skill = (grounded && this.findAggroEnemyIndex() == -1) ? 25 : 4;
                this.applyAction(en, skill, 0);
            } else {
                this.applyAction(en, 1, 0);
            }

            this.camera.shake[3] = en.state == 25 ? 32 : 0;
            this.autoAim = false;
            this.interactWithNeighbors(en);
        } else {
            this.collideWith(en, dir == 0 ? 4 : 1);
            if (this.isBelowBottom(en)) {
                // Falling below the bottom puts the player back at the respawn point stored in
                // vars[22] and vars[23] by stepPlayer.
                this.applyCost(en, (byte) 10, -1);
                this.player.setPosition(this.player.vars[22], this.player.vars[23]);
                // OR with -1 sets every bit of redrawBars.
                this.redrawBars |= -1;
                if(en.vars[0] > 0) {
                    this.applyAction(this.player, 29, 0);
                }

                // Hazard checks gated on vars[4] <= 0 are skipped while this count stays
                // positive.
                en.vars[4] = 30;
            }
        }

        if (en.vars[4] <= 0) {
            if (this.world.checkTile(en, 2, 4, false)) {
                this.launchPlayer(1);
                this.applyCost(en, (byte) 9, -1);
                en.vars[2] = 5;
            }

            if (-1 != this.findIndexWithMask(en, 0, 0, 2097152, 2)) {
                this.launchPlayer(0);
                this.applyCost(en, (byte) 8, -1);
                en.vars[2] = 5;
            }
        }

        return previousAction != en.state;
    }

    /**
     * Nothing changes until the current action has run at least minTime ticks.
     */
    private boolean tryMove(Actor en, int dir, int minTime, int action) {
        byte previousAction = en.state;
        if (en.actionTime >= minTime) {
            turnAround(en, dir);
            en.velX = this.speedFor(dir);
            this.applyAction(en, action, 0);
        }

        if (previousAction != en.state) {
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
        byte previousAction = actor.state;  // 当前动作编号
        int choice = -1;
        // Actions must stay below 64 for this long mask to hold a distinct bit per action.
        long actionBit = 1L << previousAction;  // 动作位掩码
        if ((this.actionMode & 4) != 0) {
            // Key actions are blocked while probe 3,1 hits a tile.
            if (!this.world.checkTile(actor, 3, 1, false)) {
                if (this.world.actors[4].length <= 0) {
                    if (ArrayUtil.anySet(this.keySequences[3])) {
                        choice = 3;
                    } else if (ArrayUtil.anySet(this.keySequences[0])) {
                        choice = 0;
                    } else if (ArrayUtil.anySet(this.keySequences[1])) {
                        // Keys 1 and 2 both map to choice 1, and only with flag 64. Otherwise the
                        // chain stops at -1.
                        choice = (this.flags & 64) != 0 ? 1 : -1;
                    } else if (ArrayUtil.anySet(this.keySequences[2])) {
                        choice = (this.flags & 64) != 0 ? 1 : -1;
                    } else if (ArrayUtil.anySet(this.keySequences[4])) {
                        choice = 4;
                    } else if (ArrayUtil.anySet(this.keySequences[7])) {
                        choice = 7;
                    }
                }
            } else {
                choice = -1;
            }

            if (choice >= 0) {
                // The choice is recorded in vars[17] before its action runs.
                this.player.vars[17] = choice;
                switch (choice) {
                    case 0:
                        if ((this.flags & 148) != 0 && this.player.vars[18] >= this.modeTable[this.player.vars[24]][1]) {
                            this.applyAction(actor, 9, 0);
                            int index;
                            if ((index = this.findAggroEnemyIndex()) != -1) {
                                Actor target = this.world.actors[5][index];
                                target.vars[11] = choice;
                                this.setStateFromTable(target, 9);
                                this.spendCost(1);
                            }
                        }
                        break;
                    case 1:
                        if ((this.flags & 64) != 0 && this.player.vars[18] >= this.modeTable[this.player.vars[24]][5]) {
                            this.applyAction(actor, 5, 0);
                            this.spendCost(5);
                        }
                        break;
                    case 3:
                        if ((this.flags & 8) != 0 && this.player.vars[18] >= this.modeTable[this.player.vars[24]][2] && this.findAggroEnemyIndex() == -1) {
                            this.applyAction(actor, 19, 0);
                        }
                        break;
                    case 4: {
                        boolean blocked = false;
                        if (this.world.checkTile(actor, 4, 2, false)) {
                            blocked = true;
                        }

                        if (this.world.findContacts(actor, 4, this.world.actors[0], 0, false, false).length > 0) {
                            blocked = true;
                        }

                        // Pushes 10 px down (through a '=' ledge or a platform under the feet)
                        // only when probe 4,1 finds no solid tile there.
                        if (blocked && !this.world.checkTile(actor, 4, 1, false)) {
                            this.player.moveBy(0, 2560);
                        }
                        break;
                    }
                    case 5:
                        if ((this.flags & 148) != 0) {
                            if (this.player.vars[18] >= this.modeTable[this.player.vars[24]][1]) {
                                int index;
                                if ((index = this.findAggroEnemyIndex()) != -1) {
                                    this.applyAction(actor, 31, 0);
                                    Actor target = this.world.actors[5][index];
                                    target.vars[11] = 5;
                                    this.setStateFromTable(target, 9);
                                    this.spendCost(1);
                                    break;
                                }

                                this.autoAim = true;
                                actor.velX = this.distanceFor(actor.facing == 2 ? 1 : -1);
                                this.applyAction(actor, 2, 0);
                            }
                            break;
                        }

                        this.autoAim = true;
                        actor.velX = this.distanceFor(actor.facing == 2 ? 1 : -1);
                        this.applyAction(actor, 2, 0);
                        break;
                    case 6: {
                        int index;
                        if ((this.flags & 148) != 0 && this.player.vars[18] >= this.modeTable[this.player.vars[24]][1] && (index = this.findAggroEnemyIndex()) != -1) {
                            this.applyAction(actor, 32, 0);
                            Actor target = this.world.actors[5][index];
                            target.vars[11] = 6;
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
                    this.camera.shake[3] = 32;
                    this.applyAction(actor, 25, 0);
                }

                if (GameData.isKeyPressed(4110)) {
                    if (actor.state != 25) {
                        this.autoAim = GameData.isKeyPressed(10);
                        this.applyAction(actor, 2, 0);
                        actor.velX = this.distanceFor(dir);
                    } else if (!this.world.checkTile(actor, 3, 1, false)) {
                        this.camera.shake[3] = 0;
                        this.applyAction(actor, 0, 0);
                    }

                    if (turnAround(actor, dir)) {
                        actor.velX = dir * Math.abs(actor.velX);
                    }

                    return true;
                }
            }
        }

        if ((this.actionMode & 2) != 0) {
            if (turnAround(actor, dir)) {
                actor.velX = dir * Math.abs(actor.velX);
            }
        }

        // Mask 0x800002e is actions 1, 2, 3, 5 and 27. In any other action the horizontal speed is
        // clamped to fallSpeed.
        if ((actionBit & 0x800002eL) == 0L) {
            actor.velX = this.decelerate(actor.velX, fallSpeed);
        }

        actor.velY += 448;
        boolean aboveGround = true;
        int savedX = actor.fixedX;
        int savedY = actor.fixedY;
        if (actor.vars[4] <= 0 && -1 != this.findIndexWithMask(actor, 4, 0, 4194304, 0)) {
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

        if (actor.vars[4] <= 0) {
            if (this.world.checkTile(actor, 2, 4, false)) {
                this.launchPlayer(1);
                this.applyCost(actor, (byte) 9, -1);
                aboveGround = false;
                actor.vars[2] = 5;
            }

            if (-1 != this.findIndexWithMask(actor, 0, 0, 2097152, 2)) {
                this.launchPlayer(0);
                this.applyCost(actor, (byte) 8, -1);
                aboveGround = false;
                actor.vars[2] = 5;
            }

            if (-1 != this.findNearbyIndex(actor, 5)) {
                aboveGround = false;
            }

            if ((actionBit & 0x8000024L) != 0L) {
                aboveGround = false;
            }

            if (this.world.touchesAny(actor, 4, this.world.actors[0], 0, false)) {
                aboveGround = false;
            }
        } else {
            aboveGround = false;
        }

        // The respawn point is the position from before moveActor. It is stored only when every
        // check above left aboveGround true: landed, no hazard, no grace ticks, no overlap.
        if (aboveGround) {
            actor.vars[22] = savedX;
            actor.vars[23] = savedY;
        }

        this.collideWith(actor, dir == 0 ? 4 : 1);

        if (previousAction != actor.state) {  // 判断动作编号是否有变化
            return true;
        }

        return false;
    }

    private boolean advanceLevel(Actor actor) {
        this.cursorIndex = this.stage;
        // Leaving by the left edge goes back one stage. On stage 0 the actor is pinned to x 0, but
        // only while moving left.
        if (actor.x < 0) {
            if (this.stage > 0) {
                this.stage--;
                entrySide = 1;
                this.saveState();
                GameData.save(1);
                this.resetLevel(false);
            } else if (actor.velX < 0) {
                actor.setPosition(0, actor.fixedY);
            }
        } else if (actor.x > this.world.mapWidth) {
            // The first call past the right edge only records the stage score and sets exitScored.
            // The stage change happens on a later call.
            if (!this.exitScored) {
                (new StringBuffer()).append("id_当前关卡号 = ").append(this.stage).append("/date_去过最远关卡 = ").append(this.bestStage).append("/scores[id_当前关卡号] = ").append(this.levelScores[this.stage]).toString();
                // The score of 10 is awarded once per stage, and only on the furthest stage
                // reached or the last one.
                if ((this.stage == this.bestStage || this.stage == this.levelCount - 1) && this.levelScores[this.stage] == 0) {
                    this.levelScores[this.stage] = 10;
                    GameData.setScore(this.stage, this.levelScores[this.stage]);
                    GameData.save(0);
                    (new ScoreRecord(0, this.stage, 10)).record();
                }

                this.exitScored = true;
            } else if (this.stage < this.levelCount - 1) {
                // hitCount resets only when leaving the furthest stage reached.
                if (this.stage == this.bestStage) {
                    this.hitCount = 0;
                }

                this.stage++;
                entrySide = 0;
                this.bestStage = this.stage > this.bestStage ? this.stage : this.bestStage;
                this.saveState();
                GameData.save(1);
                this.resetLevel(false);
            } else if (this.stage == this.levelCount - 1) {
                this.countdownActive = false;
                this.stageTimer = 0;
                this.phase = 0;
                this.finalScene = true;
                entrySide = 0;
                ++this.bestStage;
                if (this.bestStage == 5) {
                    this.player.vars[18] = this.maxHealth;
                    this.player.vars[0] = 20;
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
        // Indexes outside 0 to 7 do nothing, not even setting the redrawBars bit.
        if (index >= 0 && index <= 7) {
            int cost = this.modeTable[this.player.vars[24]][index];
            if (this.player.vars[18] < cost) {
                this.shownHealth = this.player.vars[0];
                // Half the shortfall comes out of vars[0], truncated. Cost 9 with 4 left drains
                // vars[18] to 0 and takes 2 from vars[0]. A shortfall of 1 costs nothing extra.
                int shortfall = (cost - this.player.vars[18]) / 2;
                this.player.vars[18] = 0;
                this.player.vars[0] -= shortfall;
                if (this.player.vars[0] < 0) {
                    this.player.vars[0] = 0;
                }

                this.redrawBars |= 4;
            } else {
                this.player.vars[18] -= cost;
            }

            // The warning shows once per run of achievedFlags bit 512, and only for a positive
            // cost while no text is on screen.
            if (!this.showingText && this.player.vars[18] <= 0 && (this.achievedFlags & 512) == 0 && cost > 0) {
                this.showMessage('K');
                this.achievedFlags |= 512;
            }

            this.redrawBars |= 8;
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
                actor.velY = 0;
                break;
            default:
                break;
            case 1:
                actor.velX = this.speedFor(dir);
                break;
            case 2:
                actor.velY = -4096;
                break;
            case 4:
                this.autoAim = false;
                break;
            case 5:
                this.actionMode = 0;
                this.autoAim = true;
                actor.timer = 15;
                actor.velX = dir * 2560;
                break;
            case 6:
            case 7:
            case 9:
                this.actionMode = 0;
                actor.velX = dir * 1024;
                break;
            case 10:
                actor.vars[4] = 30;
                actor.vars[7] = 30;
                break;
            case 11:
                actor.velY = -3072;
                break;
            case 15:
            case 16:
            case 18:
                this.actionMode = 0;
                break;
            case 17:
                actor.velX = dir * -768;
                actor.velY = -1536;
                break;
            case 19:
                actor.velX = 0;
                this.actionMode = 0;
                break;
            case 20:
                // With the maximum count, hazard checks gated on vars[4] stay skipped
                // indefinitely.
                actor.vars[4] = Integer.MAX_VALUE;
                this.camera.following = false;
                actor.velX = 0;
                actor.timer = 16;
                this.actionMode = 0;
                break;
            case 21:
                this.camera.following = false;
                actor.velX = 0;
                actor.timer = 5;
                this.actionMode = 0;
                break;
            case 22:
                this.camera.following = true;
                actor.velX = 0;
                actor.timer = 0;
                this.actionMode = 0;
                break;
            case 23:
                this.actionMode = 0;
                break;
            case 25:
            case 29:
                actor.velX = 0;
                actor.velY = 0;
                break;
            case 26:
            case 27:
                this.actionMode = 0;
                break;
            case 28:
                actor.timer = 0;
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
            int effectX = actor.x + actor.sprite.boxX(3) + (actor.sprite.boxWidth(3) >> 1) + (actor.facing == 2 ? 1 : -1) * actor.sprite.boxHeight(3);
            int effectY = actor.y + actor.sprite.boxY(3) + (actor.sprite.boxHeight(3) >> 1);
            this.addEffect(new int[]{3, 3, effectX, effectY});
        }

        return true;
    }
    private void spawnSprites(Actor actor, int idx, byte variant, boolean reversed, int timer) {
        // Only one batch may exist: nothing is spawned while layer 4 still holds any actor.
        if(world.actors[4].length > 0) return;
        
        int originX = 0;
        int originY = 0;
        originX += actor.x + actor.sprite.boxX(3);
        originY += actor.y + actor.sprite.boxY(3);
        Actor spawned = null;
        int[][] positions = null;
        if(player.state == 20) {
            // Positions are fixed point with 8 fractional bits, e.g. originX 100 becomes 25600;
            // this kind places three copies 88 pixels right of, left of and above the origin, and
            // spends no cost.
            positions = new int[][]{
                {
                    (originX + 88) << 8,
                    originY << 8
                },
                {
                    (originX - 88) << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    (originY - 88) << 8
                }
            };
        } else if(player.state == 22) {
            // Three copies stacked on the origin, charged 4.
            positions = new int[][]{
                {
                    originX << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    originY << 8
                }
            };
            this.spendCost(4);
        } else if(player.state == 28) {
            // Two copies on the origin, with no cost spent.
            positions = new int[][]{
                {
                    originX << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    originY << 8
                }
            };
        } else {
            // Any other kind gets a single copy and is charged 1.
            positions = new int[][]{
                {
                    originX << 8,
                    originY << 8
                }
            };
            this.spendCost(1);
        }

        // Positions are used from the last down, so positions[0] is obtained and added last.
        for(int k = positions.length - 1; k >= 0; --k) {
            (spawned = world.templates[1].copy()).setPosition(positions[k][0], positions[k][1]);
            spawned.vars[0] = idx;
            spawned.vars[1] = 0;
            spawned.visible = reversed;
            spawned.timer = (short)timer;
            // The origin is kept here in whole pixels, unlike the shifted position.
            spawned.vars[3] = originX;
            spawned.vars[4] = originY;
            spawned.state = variant;
            spawned.animate(0, 0);
            spawned.facing = actor.facing;
            world.addActor(4, spawned);
        }
    }
    /**
     * xLength counts rows and yLength counts columns of 16-pixel cells; sizes below 1 are clamped
     * to 1, so at least one tile is always drawn.
     */
    private static void drawTiles(Graphics graphics, Font pak, int xLength, int yLength, int xc, int yc) {
        int rows;
        if((rows = xLength) < 1) {
            rows = 1;
        }

        int cols;
        if((cols = yLength) < 1) {
            cols = 1;
        }

        // Each cell holds the image index in the high 16 bits and the draw transform in the low 16 bits
        int[][] tiles = new int[rows][cols];
        if(cols == 1 && rows > 1) {
            for(int row = 0; row < rows; ++row) {
                // For example 327686 is 5 << 16 | 6: image 5 drawn with transform 6.
                tiles[row][0] = 327686;
            }

            tiles[0][0] = 393222;
            tiles[rows - 1][0] = 393221;
        } else if(rows == 1 && cols > 1) {
            for(int col = 0; col < cols; ++col) {
                tiles[0][col] = 327680;
            }

            tiles[0][0] = 393216;
            tiles[0][cols - 1] = 393218;
        } else if(rows == 1 && cols == 1) {
            tiles[0][0] = 458752;
        } else if(rows > 1 && cols > 1) {
            int i;
            for(i = 0; i < rows; ++i) {
                for(int col = 0; col < cols; ++col) {
                    tiles[i][col] = 262144;
                }
            }

            // Corners, then edges, then the second and second-last side rows, then the middle
            // pieces are written in this order; later writes replace earlier ones, so reordering
            // changes which piece wins. With rows 4, both inner side rows take the rows >= 4
            // pieces.
            tiles[0][0] = 0;
            tiles[0][cols - 1] = 2;
            tiles[rows - 1][0] = 1;
            tiles[rows - 1][cols - 1] = 3;
            if(rows > 2) {
                for(i = 1; i < rows - 1; ++i) {
                    tiles[i][0] = 65542;
                    tiles[i][cols - 1] = 65541;
                }
            }

            if(cols > 2) {
                for(i = 1; i < cols - 1; ++i) {
                    tiles[0][i] = 65536;
                    tiles[rows - 1][i] = 65537;
                }
            }

            if(rows >= 4) {
                tiles[1][0] = 131078;
                tiles[1][cols - 1] = 131079;
                tiles[rows - 2][0] = 131076;
                tiles[rows - 2][cols - 1] = 131077;
            }

            if(cols >= 6) {
                // Odd widths use three middle pieces, e.g. cols 7 gives columns 2, 3 and 4; even
                // widths use two, e.g. cols 6 gives columns 2 and 3.
                i = cols >> 1;
                if(cols % 2 == 0) {
                    tiles[0][i - 1] = 131072;
                    tiles[0][i] = 131074;
                    tiles[rows - 1][i - 1] = 131073;
                    tiles[rows - 1][i] = 131075;
                } else {
                    tiles[0][i - 1] = 131072;
                    tiles[0][i + 1] = 131074;
                    tiles[0][i] = 196608;
                    tiles[rows - 1][i] = 196609;
                    tiles[rows - 1][i - 1] = 131073;
                    tiles[rows - 1][i + 1] = 131075;
                }
            }
        }

        // Cells are painted from the bottom-right back to the top-left, so where images overlap,
        // upper and left cells end up on top.
        for(int row = rows - 1; row >= 0; --row) {
            for(int col = cols - 1; col >= 0; --col) {
                int imageIndex = (tiles[row][col] & -65536) >> 16;
                int transform = tiles[row][col] & '\uffff';
                ArrayUtil.drawImage(graphics, pak.images[imageIndex], xc + col * 16, yc + row * 16, transform);
            }
        }

    }
    private void drawPanel(Graphics graphics, int xLength, int yLength, int xc, int yc, boolean noColor) {
        int rows;
        if((rows = xLength) < 1) {
            rows = 1;
        }

        int cols;
        if((cols = yLength) < 1) {
            cols = 1;
        }

        // With noColor false the panel is a flat filled rectangle with a one-pixel outline; only
        // noColor true draws the tiled frame from panelTiles.
        if(!noColor) {
            ArrayUtil.fillRect(graphics, xc, yc, cols * 16, rows * 16, -15916489);
            ArrayUtil.drawRect(graphics, xc, yc, cols * 16, rows * 16, 1, -7602433);
        } else {
            // Each cell holds the image index in the high 16 bits and the draw transform in the low 16 bits
            int[][] tiles = new int[rows][cols];
            if(cols == 1 && rows > 1) {
                for(int row = 0; row < rows; ++row) {
                    tiles[row][0] = 327686;
                }

                tiles[0][0] = 393222;
                tiles[rows - 1][0] = 393221;
            } else if(rows == 1 && cols > 1) {
                for(int col = 0; col < cols; ++col) {
                    tiles[0][col] = 327680;
                }

                tiles[0][0] = 393216;
                tiles[0][cols - 1] = 393218;
            } else if(rows == 1 && cols == 1) {
                tiles[0][0] = 458752;
            } else if(rows > 1 && cols > 1) {
                int i;
                for(i = 0; i < rows; ++i) {
                    for(int col = 0; col < cols; ++col) {
                        tiles[i][col] = 262144;
                    }
                }

                tiles[0][0] = 0;
                tiles[0][cols - 1] = 2;
                tiles[rows - 1][0] = 1;
                tiles[rows - 1][cols - 1] = 3;
                if(rows > 2) {
                    for(i = 1; i < rows - 1; ++i) {
                        tiles[i][0] = 65542;
                        tiles[i][cols - 1] = 65541;
                    }
                }

                if(cols > 2) {
                    for(i = 1; i < cols - 1; ++i) {
                        tiles[0][i] = 65536;
                        tiles[rows - 1][i] = 65537;
                    }
                }

                if(rows >= 4) {
                    tiles[1][0] = 131078;
                    tiles[1][cols - 1] = 131079;
                    tiles[rows - 2][0] = 131076;
                    tiles[rows - 2][cols - 1] = 131077;
                }

                if(cols >= 6) {
                    i = cols >> 1;
                    if(cols % 2 == 0) {
                        tiles[0][i - 1] = 131072;
                        tiles[0][i] = 131074;
                        tiles[rows - 1][i - 1] = 131073;
                        tiles[rows - 1][i] = 131075;
                    } else {
                        tiles[0][i - 1] = 131072;
                        tiles[0][i + 1] = 131074;
                        tiles[0][i] = 196608;
                        tiles[rows - 1][i] = 196609;
                        tiles[rows - 1][i - 1] = 131073;
                        tiles[rows - 1][i + 1] = 131075;
                    }
                }
            }

            for(int row = rows - 1; row >= 0; --row) {
                for(int col = cols - 1; col >= 0; --col) {
                    int imageIndex = (tiles[row][col] & -65536) >> 16;
                    int transform = tiles[row][col] & '\uffff';

                    // A failed draw, including one made before panelTiles is loaded, only skips that
                    // cell; the rest of the panel still draws.
                    try {
                        ArrayUtil.drawImage(graphics, panelTiles.images[imageIndex], xc + col * 16, yc + row * 16, transform);
                    } catch (Exception e) {
                        e.printStackTrace();
                        new StringBuffer().append("imgID=").append(imageIndex).toString();
                    }
                }
            }

        }
    }
    /**
     * align uses the Graphics anchor bits: 4, 1 and 8 put the left edge, centre or right edge at
     * xc; 16, 2 and 32 do the same vertically at yc. With no bit for an axis, that coordinate is
     * 0, not xc or yc.
     */
    private void drawAlignedPanel(Graphics graphics, int xLength, int yLength, int xc, int yc, int align, boolean noColor) {
        int left = 0;
        int top = 0;
        if((align & 4) != 0) {
            left = xc;
        } else if((align & 1) != 0) {
            // Width is yLength * 16; e.g. yLength 5 centred on xc 120 starts at 80.
            left = xc - (yLength << 4 >> 1);
        } else if((align & 8) != 0) {
            left = xc - (yLength << 4);
        }

        if((align & 16) != 0) {
            top = yc;
        } else if((align & 2) != 0) {
            top = yc - (xLength << 4 >> 1);
        } else if((align & 32) != 0) {
            top = yc - (xLength << 4);
        }

        this.drawPanel(graphics, xLength, yLength, left, top, noColor);
    }
    public static void drawAlignedTiles(Graphics graphics, Font pak, int xLength, int yLength, int xc, int yc, int align) {
        int left = 0;
        int top = 0;
        if((align & 4) != 0) {
            left = xc;
        } else if((align & 1) != 0) {
            left = xc - (yLength << 4 >> 1);
        } else if((align & 8) != 0) {
            left = xc - (yLength << 4);
        }

        if((align & 16) != 0) {
            top = yc;
        } else if((align & 2) != 0) {
            top = yc - (xLength << 4 >> 1);
        } else if((align & 32) != 0) {
            top = yc - (xLength << 4);
        }

        drawTiles(graphics, pak, xLength, yLength, left, top);
    }
    private void drawFrame(Graphics graphics, int start) {
        int cameraX = camera.x;
        int cameraY = camera.y;
        int frameWidth = camera.width;
        int frameHeight = camera.height;
        int tileWidth = frameImages.images[3].getWidth();
        int tileHeight = frameImages.images[3].getHeight();
        int topHeight = frameImages.images[1].getHeight();
        int sideLength = 0;
        // The sides grow over the animation: none before start + 2, then 20 and 70 pixels, then
        // the full height down to the bottom cap.
        if(this.animStep == start + 2) {
            sideLength = 20;
        } else if(this.animStep == start + 3) {
            sideLength = 70;
        } else if(this.animStep > start + 3) {
            sideLength = frameHeight - frameImages.images[0].getHeight() - topHeight;
        }

        // The extra row and column cover the remainder of the integer division, so the background
        // tile reaches the frame edges.
        int tileRows = (frameImages.images[1].getHeight() + sideLength + frameImages.images[0].getHeight()) / tileHeight + 1;
        int tileCols = frameWidth / tileWidth + 1;
        if(this.animStep >= start + 2) {
            for(int row = 0; row < tileRows; ++row) {
                for(int col = 0; col < tileCols; ++col) {
                    ArrayUtil.drawImage(graphics, frameImages.images[3], cameraX + col * tileWidth, cameraY + row * tileHeight, 0);
                }
            }
        }

        ArrayUtil.drawImage(graphics, frameImages.images[1], cameraX, cameraY, 0);
        ArrayUtil.drawImage(graphics, frameImages.images[1], cameraX + frameWidth - frameImages.images[1].getWidth(), cameraY, 2);
        int offset;
        if(this.animStep >= start + 2) {
            // One side image is drawn per pixel row, so this loop runs sideLength times per side.
            for(offset = topHeight; offset < topHeight + sideLength; ++offset) {
                ArrayUtil.drawImage(graphics, frameImages.images[2], cameraX, cameraY + offset, 0);
                ArrayUtil.drawImage(graphics, frameImages.images[2], cameraX + frameWidth - frameImages.images[2].getWidth(), cameraY + offset, 2);
            }

            ArrayUtil.drawImage(graphics, frameImages.images[0], cameraX, cameraY + topHeight + sideLength, 0);
            ArrayUtil.drawImage(graphics, frameImages.images[0], cameraX + frameWidth - frameImages.images[0].getWidth(), cameraY + topHeight + sideLength, 2);
        }

    }
    private void drawTextPanel(Graphics graphics, int start, int align) {
        int rows = 0;
        int cols = 0;
        // The panel grows from 2 by 2 through 2 by 3, then 2 and 3 rows at full width, to full
        // size; text is drawn only after start + 3.
        if(this.animStep == start + 0) {
            rows = 2;
            cols = 2;
        } else if(this.animStep == start + 1) {
            rows = 2;
            cols = 3;
        } else if(this.animStep == start + 2) {
            rows = 2;
            // The panel is one tile wider than the text box: a 224-wide box gives 15 columns, 240
            // pixels, leaving 8 pixels on each side when both are centred.
            cols = this.descBox.width / 16 + 1;
        } else if(this.animStep == start + 3) {
            rows = 3;
            cols = this.descBox.width / 16 + 1;
        } else if(this.animStep > start + 3) {
            rows = this.descBox.height / 16 + 1;
            cols = this.descBox.width / 16 + 1;
        }

        if(this.animStep >= start + 0) {
            int panelX = this.centerX;
            int panelY = this.baseY;
            this.drawAlignedPanel(graphics, rows, cols, panelX, panelY, align, true);
        }

        if(this.animStep > start + 3) {
            this.descBox.draw(graphics, this.listX, this.listY);
        }

    }
    private void drawCaption(Graphics graphics, int start, int end) {
        int rows = 0;
        int cols = 0;
        if(this.animStep == start + 0) {
            rows = 1;
            cols = 2;
            // The box cursor is reset to -1 on the first step of each caption.
            this.descBox.cursor = -1;
        } else if(this.animStep == start + 1) {
            rows = 1;
            cols = 4;
        } else if(this.animStep == start + 2) {
            rows = 1;
            cols = this.camera.width / 16;
        } else if(this.animStep == start + 2) {
            rows = 2;
            cols = this.camera.width / 16;
        } else if(this.animStep > start + 2 && this.animStep < end) {
            rows = 2;
            cols = this.camera.width / 16;
        } else if(this.animStep == end) {
            rows = 1;
            cols = 6;
        } else if(this.animStep == end + 1) {
            rows = 1;
            cols = 3;
        } else if(this.animStep == end + 2) {
            rows = 1;
            cols = 1;
        }

        if(this.animStep > start + 3 && this.animStep < end) {
            // leadChar 80 selects corner image 1, 66 or any other value image 0, and 65 draws no
            // corner.
            int cornerIndex = 0;
            if(this.leadChar == 80) {
                cornerIndex = 1;
            } else if(this.leadChar == 66) {
                cornerIndex = 0;
            } else if(this.leadChar == 65) {
                cornerIndex = 2;
            }

            if(cornerIndex != 2) {
                int cornerX = 0;
                int transform = 0;
                // followChar 82 mirrors the corner to the right edge; any other value keeps it at
                // the left.
                if(this.followChar == 76) {
                    cornerX = 0;
                    transform = 0;
                } else if(this.followChar == 82) {
                    cornerX = GameData.screenWidth - this.cornerImages.images[cornerIndex].getWidth();
                    transform = 2;
                }

                // The corner's bottom sits 30 pixels above the bottom of the screen.
                int cornerY = GameData.screenHeight - this.cornerImages.images[cornerIndex].getHeight() - 32 + 2;
                ArrayUtil.drawImage(graphics, this.cornerImages.images[cornerIndex], cornerX, cornerY, transform);
            }
        }

        int panelX;
        if(this.animStep >= start + 0 && this.animStep < end + 2) {
            panelX = this.centerX;
            int panelY = this.baseY;
            // 33 anchors the caption's bottom edge at baseY, centred on centerX; it narrows to 6
            // and 3 columns at end and end + 1 and is not drawn from end + 2.
            this.drawAlignedPanel(graphics, rows, cols, panelX, panelY, 33, true);
        }

        if(this.animStep > start + 3 && this.animStep < end) {
            this.descBox.draw(graphics, this.listX, this.listY);
        }

    }
    private void drawArrows(Graphics graphics, int start) {
        int midX = this.camera.x + (this.camera.width >> 1);
        int arrowY = this.baseY - 28;
        int spread = 0;
        if(this.animStep == start + 1) {
            spread = 28;
        } else if(this.animStep == start + 2) {
            spread = 56;
        } else if(this.animStep == start + 3) {
            spread = 112;
        } else if(this.animStep >= start + 4) {
            // After the opening steps each arrow sits half the text box width plus 8 pixels from
            // the camera centre.
            spread = (this.descBox.width >> 1) + 8;
        }

        if(this.animStep >= start + 1) {
            // Highlight the arrow whose direction key is held
            int steer = (GameData.isKeyDown(16402)?-1:0) + (GameData.isKeyDown(32840)?1:0);
            if(steer < 0) {
                ArrayUtil.drawImage(graphics, this.panelArrows.images[1], midX - spread, arrowY, 2);
            } else {
                ArrayUtil.drawImage(graphics, this.panelArrows.images[0], midX - spread, arrowY, 2);
            }

            if(steer > 0) {
                // The right arrow starts 14 pixels left of the spread point; the left arrow is
                // mirrored at it.
                ArrayUtil.drawImage(graphics, this.panelArrows.images[1], midX + spread - 14, arrowY, 0);
            } else {
                ArrayUtil.drawImage(graphics, this.panelArrows.images[0], midX + spread - 14, arrowY, 0);
            }
        }

    }
    private void advance() {
        int value = 0;
        if(this.acceptInput) {
            ++this.animStep;
        } else {
            --this.animStep;
            // Stepping back below 2 ends the sequence: the box is dropped, state 4 is entered and
            // the background changes from opaque black to 0xFF111111.
            if(this.animStep < 2) {
                this.descBox = null;
                this.animStep = 0;
                GameData.setState(4);
                this.alarmActive = true;
                this.phase = 0;
                this.backgroundColor = -15658735;
                return;
            }
        }

        if(this.animStep == 1) {
            ArrayUtil.openPack("/list.pak");
            this.panelTiles = new Font();

            // panelTiles ends up with eight images, indices 0 to 7, which covers every image index
            // the panel layout packs into its cells; the highest is 7.
            for(value = 2; value <= 6; ++value) {
                this.panelTiles.add(ArrayUtil.loadImage(value));
            }

            this.panelTiles.add(ArrayUtil.loadImage(25));
            this.panelTiles.add(ArrayUtil.loadImage(26));
            this.panelTiles.add(ArrayUtil.loadImage(27));
            // The texts come from the second-to-last pack entry, one per line; descTexts[0] is
            // shown first, so that entry must hold at least one line.
            this.descTexts = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 2), '\n');
            ArrayUtil.closePack();
            // value is reused here as the box width: 16 pixels of margin are removed and the rest
            // rounded down to whole 16-pixel tiles, e.g. a 240-wide camera gives 224.
            value = (this.camera.width - 16) / 16 * 16;
            int boxHeight = (this.camera.height - 16) / 16 * 16;
            this.centerX = this.camera.x + (this.camera.width >> 1);
            this.baseY = this.camera.y + (this.camera.height >> 1);
            this.descBox = new Transition(2, value, boxHeight, -1, -16777216, 0, 0);
            this.descBox.setText(this.descTexts[0]);
            this.listX = this.centerX - (this.descBox.width >> 1);
            this.listY = this.baseY - (this.descBox.height >> 1);
            this.acceptInput = true;
        } else {
            // A tap in a 20-pixel strip across the right half of the top edge starts closing, as
            // does key 1 or the text finishing.
            if(GameData.isPointerIn(GameData.screenWidth >> 1, 0, GameData.screenWidth >> 1, 20)) {
                value = 1;
            }

            if(GameData.isKeyPressed(1) || this.descBox.isFinished()) {
                value = 1;
            }

            if(value == 0) {
                return;
            }

            // Clamping to 5 caps the closing animation: each later call steps back one, so at most
            // four more calls bring the step below 2 and tear the box down.
            this.animStep = this.animStep > 5?5:this.animStep;
            this.acceptInput = false;
        }

    }
	
	/**
	 * Opens, updates and closes the skill panel, one step per call.
	 */
	private void updateSkillPanel(int delay)
	{
		// Taken before any input so that a real change of selection can be detected below.
		final int previous = lastAction;
		
		firstVisible = clampScroll(bitMasks.length, lastAction, visibleCount);
		
		//	First step: load the images and texts and lay the panel out.
		
		if (animStep == 0)
		{
			ArrayUtil.openPack("/list.pak");
			
			frameImages = new Font();
			cellIcons = new Font();
			panelArrows = new Font();
			panelTiles = new Font();
			
			// Font indices follow add order: cellIcons.images[k] for k up to 10 is pack image 12 +
			// k, and 28 to 30 become 11 to 13, as drawCells expects.
			frameImages.add(ArrayUtil.loadImage(9));
			frameImages.add(ArrayUtil.loadImage(10));
			frameImages.add(ArrayUtil.loadImage(11));
			frameImages.add(ArrayUtil.loadImage(24));
			
			for (int i = 12; i <= 22; ++i)
			{
				cellIcons.add(ArrayUtil.loadImage(i));
			}
			
			cellIcons.add(ArrayUtil.loadImage(28));
			cellIcons.add(ArrayUtil.loadImage(29));
			cellIcons.add(ArrayUtil.loadImage(30));
			
			panelArrows.add(ArrayUtil.loadImage(7));
			panelArrows.add(ArrayUtil.loadImage(8));
			
			for (int i = 2; i <= 6; ++i)
			{
				panelTiles.add(ArrayUtil.loadImage(i));
			}
			
			panelTiles.add(ArrayUtil.loadImage(25));
			panelTiles.add(ArrayUtil.loadImage(26));
			panelTiles.add(ArrayUtil.loadImage(27));
			
			//	The last entry of the pack holds the skill texts, one per line.
			
			descTexts = ArrayUtil.split(ArrayUtil.readEntry(ArrayUtil.entries.length - 1), '\n');
			
			// Every load and readEntry above must come before the pack is closed.
			ArrayUtil.closePack();
			
			// Keeps 16 pixels free on each side and rounds down to a multiple of 16; width 240
			// gives 208.
			final int boxWidth = (camera.width - 32) / 16 * 16;
			// Parsed as ((height - 16) >> 1), then rounded down to 16; height 208 gives 96.
			final int halfHeight = (camera.height - 16 >> 1) / 16 * 16;
			// Views 128 or shorter get a fixed 32.
			final int boxHeight = camera.height <= 128 ? 32 : halfHeight;
			
			centerX = camera.x + (camera.width >> 1);
			baseY = camera.y + 43;
			
			visibleCount = 3;
			
			descBox = new Transition(2, boxWidth, boxHeight, -1, -16777216, 0, 0);
			
			// Line i + 1 of descTexts describes skill i; line 0 is only spliced into the first
			// message.
			if ((bitMasks[lastAction] & flags) != 0)
			{
				descBox.setText(descTexts[lastAction + 1]);
				descBox.anchor = 20;
			}
			else
			{
				// Indices up to 7 get the first message, higher ones the second.
				descBox.setText(lastAction <= 7
					? "\u6280\u80fd\u82af\u7247\uff0c" + descTexts[0]
						+ "\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70."
					: "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
				descBox.anchor = 1;
			}
			
			listX = centerX - (descBox.width >> 1);
			listY = baseY + 8;
			
			rowCells = visibleCount;
			cellWidth = cellIcons.images[0].getWidth();
			contentWidth = descBox.width / rowCells * rowCells - 12;
			// Gap between cells; with a 208-wide box and 40-wide slots, contentWidth is 207 - 12 =
			// 195 and cellGap is (195 - 120) / 2 = 37. rowCells must be at least 2.
			cellGap = (contentWidth - rowCells * cellWidth) / (rowCells - 1);
			
			// Closing starts only once acceptInput is cleared; until then animStep keeps growing
			// each call.
			acceptInput = true;
		}
		else if (animStep >= delay + 1)
		{
			//	With autoFire set, key 1024 steps through the skill bits.
			
			if (autoFire && GameData.isKeyPressed(1024))
			{
				blinkCounter++;
				
				if (blinkCounter > 8)
				{
					blinkCounter = 0;
					// Keeps only the top eight bits, clearing every skill bit below bit 24.
					flags = -16777216;
				}
				else
				{
					// Presses 1 to 8 add bits 2 to 256 one at a time; the 9th resets.
					flags = flags | 1 << blinkCounter;
				}
			}
			
			descBox.update();
			
			int move = (GameData.isKeyPressed(16402) ? -1 : 0) + (GameData.isKeyPressed(32840) ? 1 : 0);
			
			//	Touch areas on both sides of the row.
			
			if (GameData.isPointerIn(0, baseY - 33 + 12 - 8, 30, 16))
			{
				move = -1;
			}
			else if (GameData.isPointerIn(GameData.screenWidth - 30, baseY - 33 + 12 - 8, 30, 16))
			{
				move = 1;
			}
			
			// Selection stops at both ends and never wraps.
			if (move < 0)
			{
				lastAction--;
				
				if (lastAction < 0)
				{
					lastAction = 0;
				}
			}
			else if (move > 0)
			{
				lastAction++;
				
				if (lastAction >= bitMasks.length)
				{
					lastAction = bitMasks.length - 1;
				}
			}
			
			// Text changes only when the selection really moved, so pushing against an end does
			// nothing.
			if (move != 0 && previous != lastAction)
			{
				firstVisible = clampScroll(bitMasks.length, lastAction, visibleCount);
				
				if ((bitMasks[lastAction] & flags) != 0)
				{
					descBox.setText(descTexts[lastAction + 1]);
					descBox.anchor = 20;
				}
				else
				{
					descBox.setText(lastAction <= 7
						? "\u6280\u80fd\u82af\u7247\uff0c" + descTexts[0]
							+ "\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70."
						: "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
					descBox.anchor = 1;
				}
			}
			
			//	Scroll the row toward the selected skill.
			
			rowTargetX = camera.x + (camera.width - contentWidth >> 1) - firstVisible * (cellWidth + cellGap);
			
			if (rowX != rowTargetX)
			{
				final int sign = rowTargetX - rowX > 0 ? 1 : -1;
				final int gap = Math.abs(rowTargetX - rowX);
				// A third of the gap, kept between 5 and 30; a gap of 60 moves 20 and a gap of 4
				// snaps, since step 5 >= 4.
				final int step = ArrayUtil.clamp(gap / 3, 5, 30);
				
				if (step >= gap)
				{
					rowX = rowTargetX;
				}
				else
				{
					rowX = rowX + step * sign;
				}
			}
		}
		
		if (acceptInput)
		{
			animStep++;
			return;
		}
		
		// While closing, the row logic above still runs until animStep drops to delay.
		animStep--;
		
		//	Fully closed: release the panel.
		
		if (animStep < 1)
		{
			// panelArrows and panelTiles are kept; with animStep back at 0, the next call reloads
			// everything.
			descBox = null;
			frameImages = null;
			cellIcons = null;
			
			GameData.setActive(false);
			GameData.setState(4);
		}
	}
	
	/**	 	 
	 * Returns an offset for the scrolling panel so that the panel
	 * is correctly scrolled.  This will take into account the skill
	 * which is currently selected and also takes into account the left
	 * edge and right edge of the skill panel.
	 * 	 
	 */
	private static int clampScroll(int total, int index, int visible)
	{
		int begin = 0;
		
		// With total 10 and visible 3: indices 0 and 1 give 0, 2 to 7 give index - 1, and 8 and 9
		// give 7.
		if (index < visible - 1)
		{
			begin = 0;
		}
		else
		{
			if (index > total - visible)
			{
				begin = total;
				begin -= visible;
			}
			else
			{
				begin = index;				
				begin -= visible >> 1;
			}
		}
		
		return begin;
	}
	
	/**	 	 
	 * Draws the skill panel: a single empty slot while it opens, then
	 * the scrolling row of skill slots.
	 * 	 
	 */
	private void drawCells(Graphics graphics, int delay)
	{
		int y = baseY - 33;
		
		//	Draw a single skill panel in the middle of the screen.  This
		//	cell will expand into a list.
		
		if (animStep == delay + 1)
		{			
			//	Draw an empty slot.
			
			ArrayUtil.drawImage(
				graphics,
				cellIcons.images[0],
				camera.x + (camera.width - cellWidth >> 1),
				y,
				2
			);
		}
		
		//	Draw a scroller window.
		
		else if (animStep >= delay + 2)
		{
			//	Determine the range of the list.
			
			final int begin = (firstVisible - 1) < 0 ? 0 : (firstVisible - 1);
			// One extra cell on each side fills the edges while the row slides; the clip hides the
			// rest.
			final int finish = (firstVisible + rowCells + 1) > bitMasks.length ? bitMasks.length : (firstVisible + rowCells + 1);
			
			//	Clip the drawing area to a certain height.
			
			graphics.setClip(listX, listY - 50, descBox.width, 60);
			
			//	Here, we draw visible skills.
			
			for (int i = begin; i < finish; ++i)
			{
				//	Draw the background slot for a given item.
				
				ArrayUtil.drawImage(
					graphics,
					cellIcons.images[0],
					rowX + i * (cellWidth + cellGap),
					y,
					2
				);
				
				//	Draw the corresponding icon for a given skill.  If the
				//	skill is not available, we'll draw this little "X".
				
				int index = 0;
				int transform = 0;	            
				
				// Each skill flag is one bit: 2 to 256 map to icons 1 to 8, 512 and 2048 share 11,
				// 1024 and 4096 share 12, 8192 maps to 13; any other value keeps the empty slot
				// image 0.
				if ((bitMasks[i] & flags) != 0)
				{    	
					switch (bitMasks[i])
					{
					case 2:
					{
						index = 1;
					}
					break;
					
					case 4:
					{
						index = 2;
					}
					break;
					
					case 8:
					{
						index = 3;
					}
					break;
					
					case 16:
					{
						index = 4;
					}
					break;
					
					case 32:
					{
						index = 5;
					}
					break;
					
					case 64:
					{
						index = 6;
					}
					break;
					
					case 128:
					{
						index = 7;
					}
					break;
					
					case 256:
					{
						index = 8;
					}
					break;
					
					case 512:
					{
						index = 11;
					}
					break;
					
					case 1024:
					{
						index = 12;
					}
					break;
					
					case 2048:
					{
						index = 11;
						
						transform = 2;
					}
					break;
					
					case 4096:
					{
						index = 12;
						
						transform = 2;
					}
					break;
					
					case 8192:
					{
						index = 13;
					}
					break;
					}
					
				}
				
				//	Draw the additional X icon if it's necessary.
				
				else
				{
					index = 10;
				}
				
				ArrayUtil.drawImage(
					graphics,
					cellIcons.images[index],
					2 + rowX + i * (cellWidth + cellGap) + 1,
					y + 3,
					transform
				);
				
				//	If the current skill is the selected skill, draw a
				//	little flashy effect.
				
				if (i == lastAction)
				{
					//	Determine the offset of a cell position.
					
					final int offset = ArrayUtil.frameCount % 3 + 4;
					
					//	Determine the size of a flashy effect cell.
					
					final int cellSize = cellIcons.images[9].getWidth();
					
					//	Top left.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						rowX + i * (cellWidth + cellGap) - offset,
						y - offset,
						0
					);
					
					//	Bottom left.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						rowX + i * (cellWidth + cellGap) - offset,
						y + cellWidth + (offset - cellSize),
						1
					);
					
					//	Top right.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						rowX + i * (cellWidth + cellGap) + cellWidth + (offset - cellSize),
						y - offset,
						2
					);
					
					//	Bottom right.
					
					ArrayUtil.drawImage(
						graphics,
						cellIcons.images[9],
						rowX + i * (cellWidth + cellGap) + cellWidth + (offset - cellSize),
						y + cellWidth + (offset - cellSize),
						3
					);
				}
				
			}
			
			//	Reset the clip region back to normal.
			
			graphics.setClip(camera.x, camera.y, camera.width, camera.height);			
		}		
	}
	
	/**	 	 
	 * Draws the status bar background with its empty bars.
	 */
	private void drawFrame(Graphics graphics, Font font)
	{
		final int width = GameData.screenWidth;
		
		int x = 0;
		int y = 0;	
		
		int tileX = 0;
		int tileY = 0;
		int tileW = 0;
		int tileH = 0;
		
		//	Draw the background.
		
		tileW = font.images[42].getWidth();
		tileH = tileW;
		
		// Two rows of square tiles; width / tileW drops a partial tile, so 240 with 16-pixel tiles
		// draws 15 per row.
		for (int j = 0; j < 2; ++j)
		{
			for (int i = 0; i < width / tileW; ++i)
			{
				ArrayUtil.drawImage(
					graphics,
					font.images[42],
					x + i * tileW + tileX,
					y + j * tileH + tileY,
					0
				);
			}
		}
		
		x += font.images[28].getWidth();
		
		int border = 0;
		
		// Places the bottom strip so it ends 32 pixels below the top, the status bar height.
		int bottomStrip = y + 32 - font.images[29].getHeight();
		int topStrip = y;
		
		border = width - font.images[31].getWidth();
		
		// Both strips are drawn one pixel column at a time between the corners.
		for (int i = x; i < border; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[30],
				i,
				topStrip,
				0
			);
			
			ArrayUtil.drawImage(
				graphics,
				font.images[29],
				i,
				bottomStrip,
				0
			);
		}
		
		//	Draw corners.
		
		x = 0;
		
		ArrayUtil.drawImage(
			graphics,
			font.images[28],
			x,
			y,
			0
		);
		
		ArrayUtil.drawImage(
			graphics,
			font.images[31],
			x + width - font.images[31].getWidth(),
			y,
			0
		);
		
		x += 10;
		y += 3;
		
		//	Draw the first icon.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[32],
			x,
			y,
			0
		);	
		
		//	Determine the number of cells we'll fill for the first bar.
		
		int count = 20 * player.vars[0];
		count /= 20;		
		
		x = 69;
		
		//	Draw the first bar's left cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[33],
			x,
			y + 1,
			0
		);		
		
		x += font.images[33].getWidth();
		
		//	Draw the first bar's background.
		
		for (int i = 0; i < 40; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[34],
				x + i,
				y + 1,
				0
			);
		}
		
		//	Draw each filled cell of the first bar.
		
		for (int i = 0; i < count; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[40],
				x + i * 2,
				y + 3,
				0
			);
		}		
		
		x += 40;
		
		//	Draw the first bar's end cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[35],
			x,
			y + 1,
			0
		);
		
		//	Draw the icon at the right edge.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[39],
			width - font.images[39].getWidth() - 8,
			y + 1,
			0
		);		
		
		x = 68;
		y = 17;
		
		//	Draw the second bar's left cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[36],
			x,
			y,
			0
		);
		
		x += font.images[36].getWidth();
		
		int cellCount = 10;
		
		//	Draw the second bar's empty cells.
		
		for (int i = 0; i < cellCount; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[37],
				x + i * font.images[37].getWidth(),
				y + 1,
				0
			);
		}
		
		//	Determine the number of filled cells of the second bar.
		
		int filledCells = player.vars[18];
		// Multiplying before dividing keeps precision: vars[18] 3 with maxHealth 7 gives 30 / 7 =
		// 4 cells. maxHealth must not be 0.
		filledCells *= cellCount;
		filledCells /= maxHealth;
		
		for (int i = 0; i < filledCells; ++i)
		{
			ArrayUtil.drawImage(
				graphics,
				font.images[41],
				x + i * 3 + 1,
				y + 3,
				0
			);
		}
		
		//	Draw the second bar's end cap.
		
		ArrayUtil.drawImage(
			graphics,
			font.images[38],
			x + cellCount * font.images[37].getWidth(),
			y + 1,
			0
		);
	}
	
	/**	 	 
	 * Redraws the status bar parts whose bits are set in redrawBars,
	 * clearing each bit.
	 */
	private void drawStatusIcons(Graphics graphics)
	{
		int x = 0;
		int y = 0;
		
		//	If a change bit was set, redraw the background.
		
		if (ArrayUtil.hasFlag(redrawBars, 32))
		{
			// The frame is checked first so the parts below draw over it; each bit is cleared as
			// its part is drawn.
			redrawBars = ArrayUtil.setFlag(redrawBars, false, 32);
			
			drawFrame(graphics, allImages);
		}
		
		int cellID = 0;
		
		//	If the first bar changed.
		
		if (ArrayUtil.hasFlag(redrawBars, 4))
		{
			redrawBars = ArrayUtil.setFlag(redrawBars, false, 4);
			
			int eCount = 20 * shownHealth;
			eCount /= 20;
			
			int nCount = 20 * player.vars[0];
			nCount /= 20;
			
			if (eCount < 0)
			{
				eCount = 0;
			}
			
			if (nCount < 0)
			{
				nCount = 0;
			}
			else if (nCount == 0)
			{
				nCount = 1;
			}
			
			//	Redraw the cells between the old and the new value.
			
			if (eCount != nCount)
			{
				// Only cells between the old and new counts are redrawn: image 0 at y 6 when
				// growing, image 3 at y 4 when shrinking, at x 85 + 2i.
				int from = eCount < nCount ? eCount : nCount;
				int to = eCount < nCount ? nCount : eCount;
				
				for (int i = from; i < to; ++i)
				{
					cellID = eCount < nCount ? 0 : 3;
					
					x = 95 - 10 + i * 2;
					
					y = 6;
					y = eCount < nCount ? y : 4;
					
					ArrayUtil.drawImage(
						graphics,
						iconImages.images[cellID],
						x,
						y,
						0
					);
				}
			}
			
		}
		
		//	If the second bar changed.
		
		if (ArrayUtil.hasFlag(redrawBars, 8))
		{
			redrawBars = ArrayUtil.setFlag(redrawBars, false, 8);
			
			int mx = player.vars[18];
			mx *= 10;
			mx /= maxHealth;
			
			//	Draw the empty cells.
			
			for (int i = 0; i < 10; ++i)
			{
				ArrayUtil.drawImage(
					graphics,
					iconImages.images[4],
					81 + i * 3,
					20 - 2,
					0
				);
			}
			
			//	Draw the filled cells.
			
			int cells = 0;
			int from = cells < mx ? cells : mx;
			int to = cells < mx ? mx : cells;
			
			for (int i = from; i < to; ++i)
			{
				cellID = (cells < mx) ? 1 : 4;
				
				x = 81 + i * 3;
				x = (cells < mx) ? x + 1 : x;
				
				y = 20 - 2;
				y = (cells < mx) ? y + 2 : y;
				
				ArrayUtil.drawImage(
					graphics,
					iconImages.images[cellID],
					x,
					y,
					0
				);
			}
			
			//	Draw the remainder.
			
			for (int i = mx + 1; i < 10; ++i)
			{
				ArrayUtil.drawImage(
					graphics,
					iconImages.images[4],
					81 + i * 3,
					20 - 2,
					0
				);
			}
				
		}
		
		//	If the icon at the right edge changed.
		
		if (ArrayUtil.hasFlag(redrawBars, 16))
		{
			redrawBars = ArrayUtil.setFlag(redrawBars, false, 16);
			
			int status = flags;
			
			//	The icon depends on flag 32768.
			
			if (ArrayUtil.hasFlag(status, 32768))
			{
				ArrayUtil.drawImage(
					graphics,
					iconImages.images[2],
					camera.width - 32 + 8 + 1,
					9,
					0
				);
			}
			else
			{
				ArrayUtil.drawImage(
					graphics,
					iconImages.images[5],
					0 + camera.width - 24 - 8,
					3,
					0
				);
			}			
		}
		
		//	Draw the icon and the value of vars[19].
		
		if (ArrayUtil.hasFlag(redrawBars, 2))
		{
			redrawBars = ArrayUtil.setFlag(redrawBars, false, 2);
			
			ArrayUtil.drawImage(
				graphics,
				iconImages.images[6],
				10,
				3,
				0
			);
			
			ArrayUtil.drawNumber(
				graphics,
				firstFrames,
				'0',
				1,
				String.valueOf(player.vars[19]),
				53,
				5 + 3
			);
		}
		
	}
	
	/**
	 * Runs the cinematic, one phase step per call.  Key 1 or a touch on
	 * the right half of the top edge skips it.
	 */
	private void runPhases()
	{
		int cameraRotateFrameDelay = 20;
		int rangeLow = -5;
		int rangeHigh = 5;
		
		// Checked on every call, even while a message is shown, and jumps straight to cleanup.
		if (GameData.isKeyPressed(1) || GameData.isPointerIn(GameData.screenWidth >> 1, 0, GameData.screenWidth >> 1, 20))
		{
			phase = 13;
		}
		
		switch (phase)
		{
		case 0:
		{
			applyAction(player, 33, 0);
			
			//	Put the player to the left side of the view.
			
			player.setPosition(
				(0) << 8,
				(camera.worldY + (camera.height >> 1)) << 8
			);
			
			//	Move them to the right.
			
			player.velX = (256 << 3);
			
			phase = 1;
			
			GameData.setState(4);
			
			// The view is split into fifths across and quarters down; width 240 and height 212
			// give midX 48 and midY 53, the same offsets as the initial table.
			final int midX = camera.width / 5;
			final int midY = camera.height / 4;
			
			//	Initialize the spawn point positions from the view.
			
			spawnPoints = new int[][]
			{
				{
					camera.worldX + midX * 1,
					camera.worldY + midY * 1,
					camera.worldX + midX * 1 + midX * 4,
					camera.worldY + midY * 1,
				},
				
				{
					camera.worldX + midX * 3,
					camera.worldY + midY * 2,
					camera.worldX + midX * 3 + midX * 4,
					camera.worldY + midY * 2,
				},

				{
					camera.worldX + midX * 2,
					camera.worldY + midY * 3,
					camera.worldX + midX * 2 + midX * 4,
					camera.worldY + midY * 3,
				},
			};			
		}
		break;
		
		//	Wait until the player passes three quarters of the view.
		
		case 1:
		{
			if (player.x >= camera.worldX + (camera.width / 4) * 3)
			{
				phase = 2;
			}
		}
		break;			
		
		//	Slow the character down.
		
		case 2:
		{
			// From 2048 the speed goes negative after 8 ticks, so the player turns and drifts back
			// toward the middle.
			player.velX -= 256;
			
			//	Once the character is back at the middle, stop and show a message.
			
			if (player.x <= camera.worldX + (camera.width >> 1))
			{
				player.velX = 0;				
				
				phase = 3;
				
				showMessage('6');
			}
		}
		break;
		
		//	Wait until the message is closed.
		
		case 3:
		{
			if (!showingText)
			{
				//	Start walking to the right.
				
				player.velX = (256 << 3);
				
				phase = 4;
			}
		}
		break;
		
		//	Wait until the character is past the right edge of the view.
		
		case 4:
		{
			if (player.x > camera.worldX + camera.width + 40)
			{
				//	Make the character walk to the left.
				
				player.velX = -2560;
				
				phase = 5;
			}
		}
		break;
		
		//	Wait until the player is at a certain position.
		
		case 5:
		{
			if (player.x < camera.worldX + (camera.width / 4) * 1)
			{
				//	Stop walking.
				
				player.velX = (0);
				
				stageTimer = 50;
				
				phase = 6;
			}
			
			rangeLow = -10;
			rangeHigh = 0;
		}
		break;
		
		//	Wait, then show a message.
		
		case 6:
		{
			// Post-decrement: a timer of 50 fails the test for values 50 down to 0 and passes on
			// the 52nd call.
			if (stageTimer-- < 0)
			{
				phase = 7;
				
				showMessage('7');
			}
			
			rangeLow = -30;
			rangeHigh = -20;
			cameraRotateFrameDelay = 5;
		}
		break;
		
		//	Wait until the message is closed.
		
		case 7:
		{
			if (!showingText)
			{
				stageTimer = 30;
				
				phase = 8;
			}
			
			rangeLow = -30;
			rangeHigh = -20;
			cameraRotateFrameDelay = 5;
		}
		break;
		
		//	Wait, then show a message.
		
		case 8:
		{
			if (stageTimer-- < 0)
			{
				phase = 9;
				
				showMessage('8');
			}
			
			cameraRotateFrameDelay = 10;
			rangeLow = -10;
			rangeHigh = 0;
		}
		break;
		
		//	Wait until the message is closed.
		
		case 9:
		{
			if (!showingText)
			{
				phase = 10;
				
				//	Enemies are spawned during the next phase until this runs out.
				
				stageTimer = 80;
			}			
		}
		break;
		
		//	Spawn enemies that the player can hit.
		
		case 10:
		{
			//	Time is up: show a message and go on.
			
			if (stageTimer-- < 0)
			{
				showMessage('9');
				
				phase = 11;
				
				break;
			}			
			
			if (world.actors[6].length == 0)
			{
				// The bound is drawn again on every pass, so the wave size is not a single draw of
				// random(1, 3).
				for (int i = 0; i < ArrayUtil.random(1, 3); ++i)
				{
					//	Get a reference to the newly spawned actor.
					
					final Actor actor = world.templates[25].copy();
					
					//	Move the character to the spawn position.
					
					actor.setPosition(
						(spawnPoints[spawnIndex][2]) << 8,
						(ArrayUtil.random(
							spawnPoints[spawnIndex][3] - 20,
							spawnPoints[spawnIndex][3] + 20
						)) << 8
					);
					
					// Every enemy is spawned at x2 in the current lane, within 20 pixels of y2,
					// heading left at 8 pixels.
					actor.floating = true;
					
					actor.velX = -(256 << 3);
					
					//	Make the enemy go left.
					
					turnAround(actor, -1);				
					
					actor.lane = spawnIndex;
					
					// Four fifths of the view is the gap from x2 to x1, and 2048 is 8 pixels in
					// 8-bit fixed point; width 240 gives 192 / 8 = 24.
					actor.timer = (short)(((camera.width / 5) * 4) / 8);
					
					player.timer = actor.timer;
					
					actor.state = 2;
					
					actor.vars[5] = 20;
					
					world.addActor(6, actor);
				}
				
				//	Move on to the next spawn point.
				
				spawnIndex++;
				
				//	Wrap around if necessary.
				
				if (spawnIndex >= spawnPoints.length)
				{
					spawnIndex = 0;
				}			
			}
			
			//	Track the first enemy in the array.
			
			else
			{
				//	Get the first enemy in the enemy list.
				
				final Actor actor = world.actors[6][0];
				
				//	Only move while the enemy's counter is at least a third
				//	of the player's.
				
				if (actor.timer < (player.timer / 3))
				{
					break;
				}
				
				// spawnIndex has already moved on, so the player heads for x1, y1 of the next
				// wave's lane.
				final int px = spawnPoints[spawnIndex][0] << 8;
				final int py = spawnPoints[spawnIndex][1] << 8;
				
				//	Move the player towards the next spot.
				
				int speed = distance(player.fixedX, player.fixedY, px, py);
				final int max = 2048;
				final int min = (256 << 2);
				// A third of the remaining distance, kept between 4 and 8 pixels in 8-bit fixed
				// point; 6000 away gives 2000, 1500 away gives 1024.
				final int delta = ArrayUtil.clamp(speed / 3, min, max);
				
				// Stops once the target is within one step; a speed of 0 also stops here before
				// the division below.
				if (delta >= speed)
				{
					break;
				}
				
				final int dx = px - player.fixedX;
				final int dy = py - player.fixedY;
				
				// Reaching here means speed > delta >= 1024, so the divisor is never zero and each
				// step covers delta along the line to the target without overshooting it.
				player.moveBy((delta * dx) / speed, (delta * dy) / speed);
			}
		}
		break;
		
		//	Keep spawning until the message is closed.
		
		case 11:
		{
			if (!showingText)
			{
				player.velX = 1536;
				player.velY = 256 << 1;
				
				phase = 12;
				
				break;
			}
			
			// Same wave logic as the previous phase, so enemies keep coming until the message
			// closes.
			if (world.actors[6].length == 0)
			{
				for (int i = 0; i < ArrayUtil.random(1, 3); ++i)
				{
					//	Get a reference to the newly spawned actor.
					
					final Actor actor = world.templates[25].copy();
					
					//	Move the character to the spawn position.
					
					actor.setPosition(
						spawnPoints[spawnIndex][2] << 8,
						(ArrayUtil.random(
							spawnPoints[spawnIndex][3] - 20,
							spawnPoints[spawnIndex][3] + 20
						)) << 8
					);
					
					actor.floating = true;
					
					actor.velX = -(256 << 3);
					
					//	Make the enemy go left.
					
					turnAround(actor, -1);				
					
					actor.lane = spawnIndex;
					
					actor.timer = (short)(((camera.width / 5) * 4) / 8);
					
					player.timer = actor.timer;
					
					actor.state = 2;
					
					actor.vars[5] = 20;
					
					world.addActor(6, actor);
				}
				
				//	Move on to the next spawn point.
				
				spawnIndex++;
				
				//	Wrap around if necessary.
				
				if (spawnIndex >= spawnPoints.length)
				{
					spawnIndex = 0;
				}			
			}
			
			//	Track the first enemy in the array.
			
			else
			{
				//	Get the first enemy in the enemy list.
				
				final Actor actor = world.actors[6][0];
				
				//	Only move while the enemy's counter is at least a third
				//	of the player's.
				
				if (actor.timer < (player.timer / 3))
				{
					break;
				}
				
				final int px = spawnPoints[spawnIndex][0] << 8;
				final int py = spawnPoints[spawnIndex][1] << 8;
				
				//	Move the player towards the next spot.
				
				int speed = distance(player.fixedX, player.fixedY, px, py);
				final int max = 2048;
				final int min = (256 << 2);
				final int delta = ArrayUtil.clamp(speed / 3, min, max);
				
				if (delta >= speed)
				{
					break;
				}
				
				final int dx = px - player.fixedX;
				final int dy = py - player.fixedY;
				
				player.moveBy((delta * dx) / speed, (delta * dy) / speed);
			}			
		}
		break;
		
		//	Wait until the character has dropped below a certain height.
		
		case 12:
		{
			if (player.y > 130)
			{
				phase = 13;
			}
		}
		break;
		
		//	Finish the cinematic.
		
		case 13:
		{
			//	Remove all the remaining enemies.
			
			for (int i = world.actors[6].length - 1; i >= 0; --i)
			{
				world.removeActorAt(6, i);
			}
			
			//	Remove all particle effects.
			
			clearEffects();			
			
			alarmActive = false;			
			
			//	Reset the animation states.
			
			animStep = 0;
			
			//	Mark every status bar part for redrawing.
			
			shownHealth = player.vars[0];
			// Syncing shownHealth first means the first bar redraws against the current value; -1
			// sets every part bit.
			redrawBars = -1;			
			
			// The 32 pixels left out are the status bar height that drawFrame fills.
			camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
			camera.active = true;			
			
			stage = 0;
			
			entrySide = 0;			
			
			resetLevel(false);
			
			// Skips the frame range and effect step below after cleanup.
			return;
		}
		
		default:
		break;
		}
		
		//	Pick the player's frame range for the current phase.

		int phases = 1 << phase;
		
		//	Phases 3, 9, 10 and 11 use frames 2 to 9.
		
		if ((phases & (0x800 | 0x400 | 0x200 | 8)) != 0)
		{
			// The animation is reset only when the current frame lies outside the range, so a
			// frame already inside it is left alone.
			if ((player.frame < 2)
				|| player.frame > 9)
			{	
				player.setAnimation(
					player.animation,
					2
				);
			}
			
			player.animate(2, 9);
		}
		
		//	Phases 6, 7 and 12 use frames 10 to 12.

		else if ((phases & (0x1000 | 0x80 | 0x40)) != 0)
		{
			if ((player.frame < 10) || player.frame > 12)
			{	
				player.setAnimation(
					player.animation,
					10
				);				
			}
			
			player.animate(10, 12);			
		}

		//	Phases 1, 2, 4, 5 and 8 use frames 0 and 1.

		else if ((phases & (0x100 | 32 | 16 | 4 | 2)) != 0)
		{
			if ((player.frame < 0)
				|| player.frame > 1)
			{	
				player.setAnimation(
					player.animation,
					0
				);
			}
			
			player.animate(0, 1);			
		}
		
		//	In every phase but the first, update the player and spawn debris.
		
		if ((phases & 1) == 0)
		{
			player.applyVelocity();	
			
			camera.moveTo(0, 0, 99, 99);
			
			//	Sometimes, spawn some effects.
			
			if (ArrayUtil.frameCount % cameraRotateFrameDelay == 0)
			{
				// Thirty effects every cameraRotateFrameDelay frames; the fifth value spans -15 to
				// -5 by default and -40 to -30 in phases 6 and 7.
				for (int i = 0; i < 30; ++i)
				{
					addEffect
					(
						new int[] 
						{
							5,
							100,
							ArrayUtil.random(
								camera.width,
								camera.width << 1
							),
							ArrayUtil.random(
								camera.worldY,
								camera.worldY + camera.height
							),
							ArrayUtil.random(
								-10 + rangeLow,
								-10 + rangeHigh
							),
							0
						}
					);
				}
			}
		}
	}
    
    // Draws the shop screen, or the current game state's screen followed by any running cutscene.
    public final void paint(Graphics graphics) {
        if (GameData.paused) {
            if (this.animStep > 0) {
                if (!this.acceptInput) {
                    this.world.draw(graphics);
                }
                this.drawFrame(graphics, 0);
                this.drawArrows(graphics, 4);
                this.drawCells(graphics, 6);
                this.drawTextPanel(graphics, 8, 17);
            }
            // Soft keys and the hint appear only after the opening animation passes step 12.
            if (this.animStep > 12) {
                GameData.drawSoftKeys(graphics, true, true, 6);
                if (pollKey(4) == 0) {
                    ArrayUtil.drawText(graphics, String.valueOf(new StringBuffer().append("\u5de6").append("\u952e\u8d2d\u4e70\u5168\u90e8\u82af\u7247").toString()), -1, -14540254, 0, GameData.screenHeight - 30, GameData.screenWidth, 30, 0, 3);
                }
            }
            this.drawStatusIcons(graphics);
        } else {
            // This returns from paint itself, so popups and scrolling text are not drawn either
            // until a camera exists.
            if (this.camera == null) {
                return;
            }
            // Cleared every frame; the alarm bands below draw only if it is still false when
            // reached.
            this.bannerShown = false;
            switch(GameData.state) {
                case 1:
                    ArrayUtil.fillRect(graphics, this.camera.x, this.camera.y, this.camera.width, this.camera.height, -15658735);
                    if (this.animStep > 1) {
                        this.drawTextPanel(graphics, 2, 3);
                    }
                    ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, 32, -16777216);
                    ArrayUtil.fillRect(graphics, 0, GameData.screenHeight - 32, GameData.screenWidth, 32, -16777216);
                    ArrayUtil.drawText(graphics, this.messages[2], -65536, -16711681, 0, 0, GameData.screenWidth, GameData.screenHeight, 170, 24);
                    break;
                case 2:
                case 3:
                case 4:
                    if (!this.camera.hideBackground) {
                        ArrayUtil.fillRect(graphics, this.camera.x, this.camera.y, this.camera.width, this.camera.height, this.backgroundColor);
                    }
                    this.world.draw(graphics);
                    if (!this.blinking) {
                        graphics.setClip(this.camera.x, this.camera.y, this.camera.width, this.camera.height);
                        this.drawEffects(graphics);
                        GameData.drawHud(graphics);
                    }
                    // The state 3 panel grows with animStep: 2 gives (1,1), 3 gives (1,2), 4 gives
                    // (1,3), and 5 or more gives (2,4).
                    if (GameData.state == 3) {
                        int i = 0;
                        int j = 0;
                        if (this.animStep == 2) {
                            i = 1;
                            j = 1;
                        } else if (this.animStep == 3) {
                            i = 1;
                            j = 2;
                        } else if (this.animStep == 4) {
                            i = 1;
                            j = 3;
                        } else if (this.animStep >= 5) {
                            i = 2;
                            j = 4;
                        }
                        if (this.animStep >= 2) {
                            this.drawAlignedPanel(graphics, i, j, this.camera.x + (this.camera.width >> 1), this.camera.y + this.camera.height / 3, 3, false);
                        }
                        if (this.animStep >= 4) {
                            // Stage label is group:number. Stages 0 to 4 show 1:1 to 1:5, and
                            // later stages show 2: and stage - 4, so stage 7 shows 2:3.
                            ArrayUtil.drawNumber(graphics, this.firstFrames, '0', 1, String.valueOf(new StringBuffer().append(this.stage <= 4 ? 1 : 2).append(":").append((this.stage <= 4 ? this.stage : this.stage - 5) + 1).toString()), this.camera.x, this.camera.y + this.camera.height / 3 - 8, this.camera.width, 16, 3);
                        }
                    }
                    if (GameData.state != 3) {
                        GameData.drawSoftKeys(graphics, true, true, 6);
                    }
                    break;
                case 5:
                    if (this.animStep > 0) {
                        this.drawFrame(graphics, 0);
                    }
                    break;
                case 7:
                    ArrayUtil.fillRect(graphics, this.camera.x, this.camera.y, this.camera.width, this.camera.height, -16777216);
                    ArrayUtil.drawText(graphics, String.valueOf("王五专用选关页面:"), -1, -14540254, 0, 0, GameData.screenWidth, GameData.screenHeight - 40, 495, 3);
                    ArrayUtil.drawText(graphics, String.valueOf(new StringBuffer().append("< ").append(this.cursorIndex).append(" >").toString()), -1, -14540254, 0, 0, GameData.screenWidth, GameData.screenHeight, 495, 3);
                    break;
                case 8:
                case 10:
                    ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, GameData.screenHeight, -13082502);
                    ArrayUtil.drawRect(graphics, 1, 1, GameData.screenWidth - 2, GameData.screenHeight - 2, 1, -1);
                    this.drawDialog(graphics);
                    GameData.drawSoftKeys(graphics, true, true, 6);
                    break;
                default:
                    break;
            }
            // Overlays are drawn after the state's own screen so they appear on top, in this fixed
            // order.
            if (this.blinking) {
                this.paintPhase(graphics);
            }
            if (this.countdownActive) {
                this.drawTimer(graphics);
            }
            if (this.active) {
                this.drawBonusScene(graphics);
            }
            if (this.endingMode) {
                this.drawIntroScene(graphics);
            }
            if (this.finalScene) {
                this.drawEndingScene(graphics);
            }
            if (this.alarmActive && !this.bannerShown) {
                ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, BAR_HEIGHT, -16777216);
                ArrayUtil.fillRect(graphics, 0, GameData.screenHeight - BAR_HEIGHT, GameData.screenWidth, BAR_HEIGHT, -16777216);
                // While a caption is showing, the banner text is blank so the caption at the
                // bottom is not overlapped.
                ArrayUtil.drawText(graphics, this.showingText ? "" : this.messages[2], -65536, -16711681, 0, 0, GameData.screenWidth, GameData.screenHeight, 170, 24);
            }
            if (this.showingText) {
                this.drawCaption(graphics, 1, 100);
            }
            // The mask 6 has bits 1 and 2, so the test is zero only when state is neither 1 nor 2.
            // For example, state 4 gives 16 & 6 = 0 and the icons draw. They are also skipped
            // while any of the four cutscene flags is set.
            if (((1 << GameData.state) & 6) == 0 && !this.alarmActive && !this.finalScene && !this.endingMode && !this.active) {
                this.drawStatusIcons(graphics);
            }
        }
        if (GameData.activeDialog != null) {
            GameData.drawPopup(graphics);
        }
        // Scrolling text is skipped in states 2, 8, 10 and 51.
        if (GameData.state != 8 && GameData.state != 10 && GameData.state != 51 && GameData.state != 2) {
            this.drawScrollingText(graphics);
        }
    }
    
    private void drawIntroScene(Graphics graphics) {
        // Layer 2 is scanned from the end, so the highest-index match wins. If nothing matches, a
        // blank Actor is used so the phases below can read its fields without a null check.
        Actor npc = new Actor();
        for (int i = this.world.actors[2].length - 1; i >= 0; i--) {
            if (this.world.actors[2][i].type == 17 && this.world.actors[2][i].eventId == 25) {
                npc = this.world.actors[2][i];
                npc.visible = true;
                break;
            }
        }
        // Phases 6 and 14 have no step that advances them. The scene holds there until other code
        // in this class moves phase on to 7 or 15, since phase is private.
        switch(this.phase) {
            case 0:
                this.stageTimer++;
                if (this.stageTimer > 4) {
                    this.stageTimer = 10;
                    this.phase = 1;
                } else {
                    // Doubles the band each frame up to BAR_HEIGHT. Starting from 8 with stageTimer
                    // at 0, this runs five times, through 16, 32, 64, 128 and 256, each capped at
                    // BAR_HEIGHT, before the timer passes 4.
                    this.bandHeight = this.bandHeight * 2 > BAR_HEIGHT ? BAR_HEIGHT : this.bandHeight * 2;
                }
                this.camera.setPosition(0, this.bandHeight);
                // The view shrinks by one band top and bottom, so its height is screenHeight - 2 *
                // bandHeight.
                this.camera.setSize(GameData.screenWidth, GameData.screenHeight - (this.bandHeight << 1));
                this.camera.moveTo(this.player.x, this.player.y, 50, 50);
                break;
            case 1:
                this.camera.moveTo(this.player.x, this.player.y, 25, 25);
                // Countdowns in this class test stageTimer before decrementing it, so a timer set
                // to N runs N + 2 frames. From 10 it checks 10 down to 0 (11 frames) and moves on
                // when it sees -1 on the 12th.
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 10;
                    this.phase = 2;
                }
                break;
            case 2:
                // Aims at the centre of the Actor's tile: tileX * tileWidth + tileWidth / 2, so tile
                // 5 with 16-pixel tiles gives 88.
                this.camera.moveTo(npc.tileX * this.world.tileWidth + (this.world.tileWidth >> 1), npc.tileY * this.world.tileHeight + (this.world.tileHeight >> 1), 15, 15);
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 15;
                    this.phase = 3;
                }
                break;
            case 3:
                this.camera.moveTo(npc.tileX * this.world.tileWidth + (this.world.tileWidth >> 1), npc.tileY * this.world.tileHeight + (this.world.tileHeight >> 1), 15, 15);
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 10;
                    this.phase = 4;
                }
                break;
            case 4:
                this.camera.moveTo(npc.tileX * this.world.tileWidth + (this.world.tileWidth >> 1), npc.tileY * this.world.tileHeight + (this.world.tileHeight >> 1), 15, 15);
                // Dividing by tileWidth gives the player's tile column. scriptedWalk stays 1 while that
                // column is more than 2 tiles left of the Actor.
                if (this.player.x / this.world.tileWidth < npc.tileX - 2) {
                    this.scriptedWalk = 1;
                } else {
                    this.stageTimer = 5;
                    this.scriptedWalk = 0;
                    this.phase = 5;
                }
                break;
            case 5:
                this.camera.moveTo(npc.tileX * this.world.tileWidth + (this.world.tileWidth >> 1), npc.tileY * this.world.tileHeight + (this.world.tileHeight >> 1), 15, 15);
                if (this.stageTimer-- < 0) {
                    this.phase = 6;
                    this.showMessage('<');
                }
                break;
            case 7:
                if (this.player.x / this.world.tileWidth < npc.tileX - 2) {
                    this.scriptedWalk = 1;
                } else {
                    this.stageTimer = 5;
                    this.scriptedWalk = 0;
                    this.phase = 8;
                    this.player.setAnimation(33, 13);
                }
                break;
            case 8:
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 5;
                    this.phase = 9;
                }
                break;
            case 9:
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 6;
                    this.phase = 10;
                } else {
                    this.player.animate(13, 14);
                }
                break;
            case 10:
                this.player.setAnimation(33, 13);
                this.camera.hideBackground = false;
                // The background alternates between black and white every frame as the timer
                // counts down.
                this.backgroundColor = this.stageTimer % 2 == 0 ? -16777216 : -1;
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 0;
                    this.phase = 11;
                    this.applyAction(this.player, 10, 0);
                    this.player.velX = -10240;
                }
                break;
            case 11:
                this.backgroundColor = -65536;
                // Two rings grow each frame: the first with radius term stageTimer * 30, the
                // second (stageTimer - 1) * 50, clamped at 0. At stageTimer 3 that is 90 and 100.
                ArrayUtil.fillArc(graphics, AiController.offsetX + npc.x, AiController.offsetY + npc.y, this.stageTimer * 30, this.stageTimer * 30, 0, 360, -1431655766);
                ArrayUtil.fillArc(graphics, AiController.offsetX + npc.x, AiController.offsetY + npc.y, (this.stageTimer - 1 < 0 ? 0 : this.stageTimer - 1) * 50, (this.stageTimer - 1 < 0 ? 0 : this.stageTimer - 1) * 50, 0, 360, -1);
                // Post-increment again, so starting from 0 the rings grow for seven frames before
                // phase 12.
                if (this.stageTimer++ > 5) {
                    this.camera.hideBackground = true;
                    this.phase = 12;
                }
                break;
            case 12:
                npc.visible = false;
                this.spawnRing(npc, 0, 69120, 0, 3840);
                this.flags |= 16384;
                // After removal the search at the top of this method no longer finds this actor on
                // later frames.
                this.world.removeActor(2, npc);
                this.phase = 13;
                this.stageTimer = 10;
                break;
            case 13:
                npc.visible = false;
                this.camera.shake[0] = 1200;
                this.camera.shake[1] = 1200;
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 10;
                    this.phase = 14;
                    this.showMessage('=');
                }
                // The camera leads the player by a fifth of the view width: ahead when facing is
                // 2, behind otherwise. A 240-wide view gives 48 pixels of lead.
                this.camera.moveTo(this.player.x + (this.player.facing == 2 ? 1 : -1) * (this.camera.width / 5) + this.camera.shake[2], this.player.y + this.camera.shake[3], 25, 25);
                this.spawnSparks(1);
                break;
            case 14:
                npc.visible = false;
                this.camera.moveTo(this.player.x + (this.player.facing == 2 ? 1 : -1) * (this.camera.width / 5) + this.camera.shake[2], this.player.y + this.camera.shake[3], 25, 25);
                this.spawnSparks(1);
                break;
            case 15:
                npc.visible = false;
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 4;
                    this.phase = 16;
                    npc.visible = false;
                    this.camera.setPosition(0, 32);
                    this.camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
                    this.camera.moveTo(this.player.x + (this.player.facing == 2 ? 1 : -1) * (this.camera.width / 5) + this.camera.shake[2], this.player.y + this.camera.shake[3], 99, 99);
                    this.shownHealth = this.player.vars[0];
                    this.redrawBars = -1;
                }
                this.spawnSparks(1);
                break;
            // Hands off to the countdown overlay. Phase goes back to 0 because drawTimer reads the
            // same phase field and uses 0 as its one-frame setup step.
            case 16:
                this.endingMode = false;
                this.countdownActive = true;
                this.phase = 0;
                this.actionMode = 6;
                this.countdown = 1200;
                this.camera.shake[1] = 1200;
                this.camera.shake[0] = 1200;
                break;
            default:
                break;
        }
        // Bands are drawn after each phase's camera and arc work so they always sit on top of the
        // scene.
        ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, this.bandHeight, -16777216);
        ArrayUtil.fillRect(graphics, 0, GameData.screenHeight - this.bandHeight, GameData.screenWidth, this.bandHeight, -16777216);
    }
    
    /**
     * Spawns count effects at random points inside the current view rectangle.
     */
    private void spawnSparks(int count) {
        if (count < 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            this.spawnEffect(ArrayUtil.random(this.camera.centerX() - (this.camera.width >> 1), this.camera.centerX() + (this.camera.width >> 1)), ArrayUtil.random(this.camera.centerY() - (this.camera.height >> 1), this.camera.centerY() + (this.camera.height >> 1)), this.player.facing, 13, 5);
        }
    }
    
    private void drawBonusScene(Graphics graphics) {
        Actor npc = new Actor();
        for (int i = this.world.actors[2].length - 1; i >= 0; i--) {
            if (this.world.actors[2][i].type == 17 && this.world.actors[2][i].eventId == 8) {
                npc = this.world.actors[2][i];
                break;
            }
        }
        switch(this.phase) {
            case 0:
                this.stageTimer++;
                if (this.stageTimer > 4) {
                    this.stageTimer = 10;
                    this.phase = 1;
                    this.camera.setPosition(0, BAR_HEIGHT);
                    this.camera.setSize(GameData.screenWidth, GameData.screenHeight - (BAR_HEIGHT << 1));
                    for (int i = this.world.actors[5].length - 1; i >= 0; i--) {
                        Actor actor = this.world.actors[5][i];
                        // One effect per layer 5 actor, running from the top of the view down to
                        // 20 below the actor.
                        this.addEffect(new int[]{6, 7, actor.x, this.camera.worldY, actor.x, actor.y + 20});
                        this.applyCost(actor, (byte) 6, -1);
                    }
                } else {
                    this.bandHeight = this.bandHeight * 2 > BAR_HEIGHT ? BAR_HEIGHT : this.bandHeight * 2;
                }
                this.camera.moveTo(this.player.x, this.player.y, 25, 25);
                break;
            case 1:
                this.camera.moveTo(this.player.x, this.player.y, 25, 25);
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 20;
                    this.phase = 2;
                }
                break;
            case 2:
                this.camera.moveTo(npc.x, npc.y, 10, 10);
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 1;
                    this.phase = 3;
                    this.addEffect(new int[]{6, 7, npc.x, this.camera.worldY, npc.x, npc.y + 8 + 3 * this.world.tileHeight});
                }
                break;
            case 3:
                this.camera.moveTo(npc.x, npc.y, 10, 10);
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 10;
                    this.phase = 4;
                }
                break;
            case 4:
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 0;
                    this.phase = 5;
                }
                this.glowWidth = 2;
                break;
            case 5:
                // The glow widens by 2 per frame, reaching 22 on the last counting frame. It
                // settles at 20 when stageTimer is reset to 10 below.
                if (this.stageTimer++ > 10) {
                    this.stageTimer = 10;
                    this.phase = 6;
                }
                this.glowWidth = this.stageTimer * 2;
                break;
            case 6:
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 10;
                    this.phase = 7;
                }
                break;
            case 7:
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 10;
                    this.phase = 8;
                    npc.vars[1] = npc.fixedY;
                    npc.vars[2] = 50;
                    npc.vars[3] = 1;
                    npc.state = 0;
                } else {
                    // The glow is quartered each frame while the timer runs, for example 20, 5, 1,
                    // 0.
                    this.glowWidth = this.glowWidth > 0 ? this.glowWidth >> 2 : 0;
                }
                npc.visible = true;
                break;
            case 8:
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 10;
                    this.phase = 9;
                }
                this.camera.moveTo(npc.x, npc.y, 25, 25);
                break;
            case 9:
                if (this.stageTimer-- < 0) {
                    this.phase = 10;
                    this.camera.setPosition(0, 32);
                    this.camera.setSize(GameData.screenWidth, GameData.screenHeight - 32);
                    this.camera.moveTo(this.player.x + (this.player.facing == 2 ? 1 : -1) * (this.camera.width / 5) + this.camera.shake[2], this.player.y + this.camera.shake[3], 99, 99);
                } else {
                    this.camera.moveTo(this.player.x + (this.player.facing == 2 ? 1 : -1) * (this.camera.width / 5) + this.camera.shake[2], this.player.y + this.camera.shake[3], 25, 25);
                }
                break;
            case 10:
                // The letterbox halves every frame while the scene winds down.
                this.bandHeight = (this.bandHeight >> 1) < 0 ? 0 : this.bandHeight >> 1;
                this.shownHealth = this.player.vars[0];
                this.player.vars[0] = 20;
                this.player.vars[18] = this.maxHealth;
                this.redrawBars = -1;
                if (this.stageTimer-- < 0) {
                    this.active = false;
                    this.actionMode = 6;
                }
                break;
            default:
                break;
        }
        // A white bar 150 pixels tall, centred on the Actor's x, whose bottom edge sits 3 *
        // blockSize below the Actor's y.
        if (this.glowWidth > 0) {
            ArrayUtil.fillRect(graphics, AiController.offsetX + npc.x - (this.glowWidth >> 1), AiController.offsetY + npc.y + 3 * this.world.tileHeight - 150, this.glowWidth, 150, -1);
        }
        ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, this.bandHeight, -16777216);
        ArrayUtil.fillRect(graphics, 0, GameData.screenHeight - this.bandHeight, GameData.screenWidth, this.bandHeight, -16777216);
    }
    
    private void drawTimer(Graphics graphics) {
        switch(this.phase) {
            case 0:
                // The setup frame draws nothing; the panel and number appear from the next frame.
                this.stageTimer = 4;
                this.phase = 1;
                return;
            default:
                this.drawAlignedPanel(graphics, 1, 5, this.camera.x + (this.camera.width >> 1), this.camera.y + 5, 17, false);
                // Shows countdown scaled by 100 / 15, so a countdown of 1200 reads 8000 and 15
                // reads 100. Negative values are clamped to 0.
                ArrayUtil.drawNumber(graphics, this.firstFrames, '0', 1, ArrayUtil.formatNumber(Math.max(0, this.countdown * 100 / 15)), this.camera.x, this.camera.y + 5, this.camera.width, 16, 3);
                return;
        }
    }
    
    private void drawEndingScene(Graphics graphics) {
        int drawParticles = 1;
        int windFrom = 0;
        int windTo = 0;
        int spawnInterval = 5;
        boolean showText = false;
        boolean flashing = false;
        switch(this.phase) {
            case 0:
                this.camera.shake[1] = 0;
                this.camera.shake[0] = 0;
                this.camera.hideBackground = false;
                this.backgroundColor = -15658735;
                this.applyAction(this.player, 33, 0);
                this.player.fixedX = 0;
                this.player.fixedY = 0;
                turnAround(this.player, 1);
                // Shift binds looser than minus and plus, so this passes (worldX - 60) << 8 and
                // (worldY + height / 2) << 8. The player starts 60 pixels left of the view's left
                // edge, level with its vertical centre.
                this.player.setPosition(this.camera.worldX - 60 << 8, this.camera.worldY + (this.camera.height >> 1) << 8);
                this.bandHeight = BAR_HEIGHT;
                this.camera.setPosition(0, this.bandHeight);
                this.camera.setSize(GameData.screenWidth, GameData.screenHeight - (this.bandHeight << 1));
                this.phase = 1;
                // Each layer is emptied from the last index down, so removing by index never
                // shifts an entry that has not been visited yet.
                for (int i = this.world.actors[5].length - 1; i >= 0; i--) {
                    this.world.removeActorAt(5, i);
                }
                for (int i = this.world.actors[9].length - 1; i >= 0; i--) {
                    this.world.removeActorAt(9, i);
                }
                for (int i = this.world.actors[6].length - 1; i >= 0; i--) {
                    this.world.removeActorAt(6, i);
                }
                for (int i = this.world.actors[2].length - 1; i >= 0; i--) {
                    this.world.removeActorAt(2, i);
                }
                for (int i = this.world.actors[0].length - 1; i >= 0; i--) {
                    this.world.removeActorAt(0, i);
                }
                break;
            case 1:
                this.camera.moveTo(this.camera.centerX(), this.player.y, 75, 75);
                windFrom = -30;
                windTo = -20;
                spawnInterval = 5;
                if (this.stageTimer++ > 10) {
                    this.phase = 2;
                    this.applyAction(this.player, 33, 10);
                    this.player.visible = true;
                    this.player.velX = 1280;
                    this.player.velY = 0;
                }
                break;
            case 2:
                windFrom = -30;
                windTo = -20;
                spawnInterval = 5;
                this.player.animate(10, 12);
                if (this.player.x > this.camera.worldX + (this.camera.width >> 1)) {
                    this.phase = 3;
                    this.player.velX = 2;
                    this.applyAction(this.player, 33, 10);
                    this.stageTimer = 0;
                }
                break;
            case 3:
                windFrom = -30;
                windTo = -20;
                spawnInterval = 5;
                this.player.animate(10, 12);
                if (this.stageTimer < 50) {
                    for (int i = 0; i < 1; i++) {
                        // Sparks spawn in a strip that widens by one pixel per frame, from 20
                        // pixels in to 20 + stageTimer. From frame 50 on the scene switches to
                        // flashing instead.
                        this.spawnEffect(ArrayUtil.random(this.camera.worldX + 20, this.camera.worldX + this.stageTimer + 20), ArrayUtil.random(this.camera.centerY() - 30, this.camera.centerY() + 30), this.player.facing, 13, 5);
                    }
                } else {
                    flashing = true;
                }
                // Layer 9 actors are pushed left and stepped here, since this scene drives them
                // directly.
                for (int i = this.world.actors[9].length - 1; i >= 0; i--) {
                    Actor actor = this.world.actors[9][i];
                    actor.velX = -1024;
                    actor.applyVelocity();
                }
                if (this.stageTimer++ > 60) {
                    this.phase = 4;
                    this.player.setAnimation(33, 0);
                    this.stageTimer = 0;
                }
                break;
            case 4:
                flashing = true;
                spawnInterval = 10;
                windFrom = -10;
                windTo = 0;
                this.player.animate(0, 1);
                if (this.stageTimer++ > 20) {
                    this.stageTimer = 0;
                    this.phase = 5;
                    this.player.setAnimation(33, 2);
                }
                break;
            case 5:
                flashing = true;
                spawnInterval = 15;
                windFrom = 0;
                windTo = 5;
                this.player.animate(2, 9);
                if (this.stageTimer++ > 10) {
                    turnAround(this.player, -1);
                    this.stageTimer = 0;
                    this.phase = 6;
                }
                break;
            case 6:
                flashing = true;
                spawnInterval = 15;
                windFrom = 0;
                windTo = 5;
                this.player.animate(2, 9);
                if (this.stageTimer++ > 10) {
                    this.showMessage('>');
                    this.phase = 7;
                }
                break;
            case 7:
                spawnInterval = 15;
                windFrom = 0;
                windTo = 5;
                this.player.animate(2, 9);
                break;
            case 8:
                spawnInterval = 30;
                windFrom = 5;
                windTo = 8;
                this.player.animate(0, 1);
                if (this.stageTimer++ > 30) {
                    this.stageTimer = 4;
                    this.phase = 9;
                    this.player.velX = 0;
                    this.player.velY = 0;
                }
                break;
            case 9:
                this.bandHeight += 24;
                if (this.stageTimer-- < 0) {
                    this.stageTimer = 0;
                    this.phase = 10;
                    // Half the screen height plus one makes the top and bottom bands meet, so the
                    // screen is fully covered before the text box appears.
                    this.bandHeight = (GameData.screenHeight >> 1) + 1;
                }
                break;
            case 10:
                this.bandHeight = (GameData.screenHeight >> 1) + 1;
                drawParticles = 0;
                this.descBox = new Transition(2, GameData.screenWidth - 32, GameData.screenHeight - 32, -1, -16777216, 0, 0);
                this.descBox.setText(GameData.endingText);
                this.descBox.style = 3;
                this.listX = 16;
                this.listY = 16;
                this.phase = 11;
                break;
            case 11:
                showText = true;
                // When the text box reports it has finished, its offset is pinned at the maximum
                // and the game moves to state 2.
                if (this.descBox.update()) {
                    this.descBox.offset = this.descBox.maxOffset;
                    showText = false;
                    GameData.setState(2);
                }
                break;
            default:
                break;
        }
        this.player.applyVelocity();
        int flashFrame;
        if (flashing) {
            // Once every 10 frames the background flashes white. Frames 1 to 6 of each ten draw
            // two bursts sized by stageTimer % 10 and stageTimer % 5.
            if ((flashFrame = this.stageTimer % 10) == 0) {
                this.backgroundColor = -1;
            } else {
                this.backgroundColor = -15658735;
                if (flashFrame <= 6) {
                    // Flash bursts: two growing circles, jittered vertically, at the left side of the view.
                    ArrayUtil.fillArc(graphics, AiController.offsetX + this.camera.worldX - 56, AiController.offsetY + this.camera.worldY + (this.camera.height >> 1) + ArrayUtil.random(-20, 20), this.stageTimer % 10 * 74, this.stageTimer % 10 * 74, 0, 360, -1);
                    ArrayUtil.fillArc(graphics, AiController.offsetX + this.camera.worldX - 70, AiController.offsetY + this.camera.worldY + (this.camera.height >> 1) + ArrayUtil.random(-20, 20), this.stageTimer % 5 * 100, this.stageTimer % 5 * 100, 0, 360, -5592406);
                }
            }
        }
        if (drawParticles != 0) {
            // Every spawnInterval frames, 30 particles spawn one to two view widths right of the
            // view's left edge. Their x speed lies between -10 + windFrom and -10 + windTo, for
            // example -40 to -30 in phases 1 to 3.
            if (ArrayUtil.frameCount % spawnInterval == 0) {
                for (int i = 0; i < 30; i++) {
                    this.addEffect(new int[]{5, 100, this.camera.worldX + ArrayUtil.random(this.camera.width, this.camera.width << 1), this.camera.worldY + ArrayUtil.random(0, this.camera.height), ArrayUtil.random(-10 + windFrom, -10 + windTo), 0});
                }
            }
            this.drawEffects(graphics);
        }
        // The bands are drawn after the particles so they cover them. The text box comes last so
        // it sits on top of the bands.
        ArrayUtil.fillRect(graphics, 0, 0, GameData.screenWidth, this.bandHeight, -16777216);
        ArrayUtil.fillRect(graphics, 0, GameData.screenHeight - this.bandHeight, GameData.screenWidth, this.bandHeight, -16777216);
        if (showText) {
            this.descBox.draw(graphics, this.listX, this.listY);
        }
    }

    private void tickJump(Actor actor) {
        updateJump(actor, true, true);
    }
	
	private void paintPhase(Graphics g) {	
		int drawTargetSize= -1;
		boolean streaks =false;
		boolean showText =false;
		int arrowGap= -1;
		switch (phase) {
			case 1:
				if(stageTimer<5 ) drawTargetSize =30;
				else if(stageTimer ==5 ) drawTargetSize =25;
				else if(stageTimer ==6 ) drawTargetSize =18;
				else if(stageTimer <15 ) drawTargetSize =8;
				else if(stageTimer ==15 ) drawTargetSize =20;
				else if(stageTimer ==16 ) drawTargetSize =80;
				else if(stageTimer ==17 ) drawTargetSize =320;
				else if(stageTimer ==18 ){ 
					stageTimer =0;
					phase =4; 
					camera.following = false;
					backgroundColor = 0xff111111;
					drawTargetSize =-1; 
					
					camera.setPosition(0, GameData.screenHeight >>2);
					camera.setSize(GameData.screenWidth, GameData.screenHeight >>1);
					for(int k=world.actors[5].length -1; k>= 0; k--)
						world.removeActorAt(5, k);
					for(int k=world.actors[9].length -1; k>= 0; k--)
						world.removeActorAt(9, k);
					for(int k=world.actors[6].length -1; k>= 0; k--)
						world.removeActorAt(6, k);
					for(int k=world.actors[2].length -1; k>= 0; k--)
						world.removeActorAt(2, k);
					for(int k=world.actors[0].length -1; k>= 0; k--)
						world.removeActorAt(0, k);
				}
				stageTimer++;
			break;
			/* arrows slide in */
			case 2:
				streaks = stage ==9;
				if(stageTimer==0){ 
					arrowGap =0;
				}else if(stageTimer==1){ 
					arrowGap =16;
				}else if(stageTimer==2){ 
					arrowGap =40;
				}else if(stageTimer ==3){
					arrowGap =camera.width >>1;
				}else if(stageTimer <=60){
					arrowGap =camera.width >>1;
				}else if(stageTimer >60){
					// Leaves before the increment, so phase 3 starts at 0.
					stageTimer =0;
					phase =3;
					break;
				}
				stageTimer ++;
			break;
			/* arrows stay, text blinks */
			case 3:
				streaks = stage ==9;
				arrowGap =camera.width >>1;
				showText = true;
				stageTimer++;
			break;
			/* wait 50 frames, then back to phase 2 */
			case 4:
				streaks = true;
				if(stageTimer ==10) ;
				else if(stageTimer ==11){
				} else if(stageTimer ==12);
				else if(stageTimer ==13) ;
				else if(stageTimer ==14);
				else if(stageTimer ==15);
				else if(stageTimer <50);
				else {
					// The increment below also runs here, so phase 2 starts at 1 and skips the
					// zero arrow gap.
					stageTimer =0;
					phase =2;
				}
				stageTimer++;
			break;
		}
		ArrayUtil.fillRect(g, 0,0,GameData.screenWidth, GameData.screenHeight,0xff000000);
		if(streaks){
			// Every 20 frames, 30 streaks with 100 frames of life are spawned one to two screen
			// widths right of the view's left edge, at random heights in the view.
			if(ArrayUtil.frameCount % 20== 0)
				for(int k=0;k<30;k++)
					addEffect(new int[]{5, 100,
							camera.worldX +ArrayUtil.random(camera.width,camera.width<<1), camera.worldY +ArrayUtil.random(0,camera.height),
							ArrayUtil.random(-10,-10),0});
			drawEffects(g);
		}
		if(drawTargetSize>=0){
			int k = offsetX + (camera.centerX() );
			int i = offsetY + (camera.centerY() );
			ArrayUtil.fillArc(g, k, i ,drawTargetSize ,drawTargetSize, 0,360,-1);
		}
		if(arrowGap>=0){
			ArrayUtil.drawImage(g, arrowImages.images[0], camera.x +arrowGap-
					arrowImages.images[0].getWidth(), camera.y +(camera.height -arrowImages.images[0].getHeight() >>1), 0);
			ArrayUtil.drawImage(g, arrowImages.images[1], camera.x +camera.width -arrowGap,
					camera.y +(camera.height -arrowImages.images[0].getHeight() >>1), 0);
		}
		// Blinks the text, shown on 2 of every 4 frames.
		if(showText && stageTimer%4>1 && firstLine!=null)
			ArrayUtil.drawText(g, firstLine,
					-1,(0x000000ff)|0xff<<24,
					camera.x, camera.y, camera.width, camera.height, 256, 33);
	}

	private static void setOrigin(int x, int y){
		offsetX= x;
		offsetY = y;
	}
	private static void clearEffects() {
		effectQueue = new int[0][];
	}
	private static void addEffect(int[] effect){
		int i =effectQueue.length;
		effectQueue = ArrayUtil.resize(effectQueue, i, 1);
		effectQueue[i] = effect;
	}
	private void drawEffects(Graphics g){
		for(int i=effectQueue.length-1;i>=0;i--){
			int[] temp = effectQueue[i];
			// Effects are walked from the end so that removing one by index does not skip the
			// next. One is dropped only once its frame count reaches 0 and the game is not frozen.
			if(!GameData.frozen && temp[1]<=0){
				effectQueue = ArrayUtil.resize(effectQueue, i, -1);
				continue;
			}
			switch(temp[0]){
				case 0:
					// Needs a frame count from 1 to colors.length, so the colour index stays in
					// range.
					ArrayUtil.drawLine(g, offsetX +temp[2], offsetY +temp[3],offsetX +temp[4], offsetY +temp[5], colors[temp[1]-1]);
				break;
				case 1:
					for(int n=1;n>=0;n--)
						ArrayUtil.drawZigzag(g, offsetX +temp[2], offsetY +temp[3],
								offsetX +temp[4], offsetY +temp[5],
								7, 12, 5, colors[colors.length -temp[1]]);
				break;
				case 2:
					for(int n=1;n>=0;n--)
						ArrayUtil.drawZigzag(g, offsetX +temp[2], offsetY +temp[3],offsetX +temp[4], offsetY +temp[5], 7, 12, 3, colors[0]);
				break;
				case 3: {
					int k = offsetX +temp[2];
					int y = offsetY +temp[3];
					// Needs a frame count from 1 to 4, giving shapes 3 down to 0.
					int shape = 4 -temp[1];
					byte[][] d =  starShapes[shape];
					for(int n=0;n<starPointOrder.length;n++){
						ArrayUtil.drawZigzag(g, k+ d[starPointOrder[n]][0], y +d[starPointOrder[n]][1],
								k+ d[starPointOrder[(n+1)%10]%5][0], y +d[starPointOrder[(n+1)%10]%5][1],
								3, 5,3, 0x0FFFFFFF);
					}
				break;
				}
				case 4: {
					String sign=(temp[6]>0)?";":(temp[6]<0?":":"");
					int t= camera.toScreenX(temp[3]);
					// Moves the number up 3 units on every frame it is drawn.
					int s= camera.toScreenY(temp[4]-=3);
					ArrayUtil.drawNumber(g, temp[5]==0?firstFrames:secondFrames, '0',1, sign+temp[2], t,  s);
				break;
				}
				case 5:
					temp[2] += temp[4];
					temp[3] += temp[5];
					// A streak draws a trail of its own x speed only when faster than -15, and is
					// grey when slower than -5.
					ArrayUtil.drawLine(g, offsetX +temp[2], offsetY +temp[3], offsetX +temp[2]+(temp[4]<-15? temp[4]:0), offsetY +temp[3], temp[4]>-5?-10066330:-1);
					
					// Removed once it passes the camera edge in its direction of travel.
					if(temp[4]<0 && temp[2] < camera.worldX || temp[4]>0 && temp[2] >camera.worldX +camera.width
						|| temp[5]<0 && temp[3] < camera.worldY || temp[5]>0 && temp[3] >camera.worldY +camera.height)
						effectQueue = ArrayUtil.resize(effectQueue, i, -1);
				break;
				case 6:
					for(int n=2;n>=0;n--)
						ArrayUtil.drawZigzag(g, offsetX +temp[2]+(n*3), offsetY +temp[3],offsetX +temp[4]+(n*3), offsetY +temp[5], 7, 12, 10, 0x0FFFFFFF);
				break;
			}

			temp[1]--;
		}
	}
	/** prepares the SMS command and the dialog text for the given message number */
	private final void sendSms(int smsNO) {
		new SmsInfo(ArrayUtil.app);
		String[] serviceNOandText = SmsInfo.entry(2);
		smsCommand =serviceNOandText[0];
		smsExpected =serviceNOandText[1];
		
		String[] txt = ArrayUtil.split(ArrayUtil.readPak("/s.pak", 0), '\n');
		("txt.len="+txt.length+"/smsNO="+smsExpected).toString();
		smsCommand =smsCommand+" "
				+ txt[2]+" "+ txt[5]
	    		+" "+ SmsInfo.productCode()+" "+ SmsInfo.channelCode()
	    		+" "+ SmsInfo.versionCode()
	    		+" "+ SmsInfo.userCode()+" "+ SmsInfo.extraCode()
	    		+" ";
		// Leaves a 24-pixel margin on every side.
		dialog = new Transition(0, GameData.screenWidth
               -24 -24,
				GameData.screenHeight
               -24 -24, 0xffffffff,0,0,2);
		switch(smsNO){
			case 0:
			    smsCommand = smsCommand+ txt[3]+
						((stage <10)?" 0":" ")+stage;
			    byte sent;
			    // Reads the stored number of messages already sent. With 1 sent, the text shows 1
			    // sent and 1 still to send.
			    if((sent= pollKey(3))>0 && sent<2){
				 dialog.setText("\u60a8\u5df2\u53d1\u9001"+sent
						+"\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001"+(2-sent)
						+"\u6761\u77ed\u4fe1\uff0c\u7ee7\u7eed\u53d1\u9001\uff1f");
			    } else if(sent==0)
				 dialog.setText(txt[0]);
		    break;
			case 1:
				 smsCommand = smsCommand+ txt[4]
		            +" 01";
				dialog.setText(txt[1]);
			break;
		}
		smsCommand = smsCommand+ " "+ txt[5];
		("smsCommand="+smsCommand).toString();
		for(int i=txt.length-1; i>=0; i--)
			txt[i] = null;
	}
	private final int pollSmsResult(){
		// When sending fails, this falls through, so the keys are cleared and 0 is returned.
		if(dialog.isReady() && GameData.isKeyPressed(0x00010000)){
			if(ArrayUtil.sendMessage(smsCommand,
				smsExpected)==1)
				return 1;
		} else if(GameData.isKeyPressed(0x00020000))
			return 2;
	 	GameData.resetInput(false);

		return 0;
	}
	private final void drawDialog(Graphics g){
		GameData.clearScreen(g, 0x00000000);
		dialog.paint(g, 0,0, 
				GameData.screenWidth, GameData.screenHeight,
				Graphics.VCENTER |Graphics.HCENTER);
	}
	private final void loadHelpText(){
		helpText = ArrayUtil.toText(ArrayUtil.readPak("/s.pak", 3));
		helpTextWidth = ArrayUtil.textWidth(helpText);
	}
	private final void resetTextScroll(){
		textScroll = 0;
	}
	private final void drawScrollingText(Graphics g){
		// Starts at the right edge and moves 1 pixel left per frame. It stops after screenWidth
		// plus the text width, once the text has fully left the screen.
		if(textScroll < GameData.screenWidth + helpTextWidth){
		ArrayUtil.drawString(g, helpText, GameData.screenWidth -textScroll, GameData.screenHeight -
			ArrayUtil.fontHeight, -1, 0, 0);
			textScroll++;
		}

	}
	private static byte pollKey(int gameKey){
		// Leaves store 0 open. configureKeys writes to it without opening it and then closes it.
		GameData.openStore(0);
		return GameData.readByte(gameKey);
	}
	private static void configureKeys(int keyCode, int aggressionFreq){
		GameData.writeByte(
			keyCode,
			aggressionFreq);
		GameData.closeStore(0);
	}
}
