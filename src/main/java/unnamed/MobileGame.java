/*
 * Holds the game's shared state as public fields, from the screen layout and resource file table
 * to fixed lookup tables, touch and gesture tracking, and the counters of a saved game. The
 * Assets, EffectManager, GameSettings, GameCanvas and MidiPlayer references start null. init
 * fetches the Assets, EffectManager, GameSettings and GameCanvas singletons, so it must run before
 * those four references are used. loadResources fills the resource name and size tables and then
 * calls layoutScreen. layoutScreen derives the centred game area and the viewport table from
 * screenWidth and screenHeight, so those two fields must hold the real screen size before it runs.
 */
package unnamed;

public class MobileGame {

	/**
	 * Read by the sprites initializer below, which runs after it because fields initialize in
	 * declaration order. Changing it later does not resize sprites.
	 */
	public int slotCount = 100;

	// Offset that centres the 323x306 game area on the screen
	public int offsetX;
	public int offsetY;

	// Game area bounds
	public int boxRight;  // offsetX + 306 + 17
	public int boxBottom; // offsetY + 306 + 1
	public int boxWidth;
	public int boxHeight;

	public int barHeight;

	public int panelWidth;
	public int panelX;

	public int[] layoutPoints = new int[24];

	// Base URL and icon paths
	public static String baseUrl = "http://wap.example/games/";
	public static final String[] iconPaths = {"/pmb.png", "/tgl.png"};
	public static final int[] bgColors = {0xFFE406, 0};

	// Four colour palettes
	public int[][] palettes = {
		{-1, 0xFFFFFF, 0xC77F0B, 0x999966, 0x888855},
		{-1, 0xFFFFFF, 0xC77F0B, 0x999966, 0x888855},
		{-1, 0xFFFFFF, -1, 0x999966, 0x888855},
		{-1, 0xFFFFFF, -1, 0x999966, 0x888855},
	};

	public boolean ready = false;
	public boolean loopRunning = false;
	public int currentState = -1;
	public int keyState = 0;
	public InputEvent canvasSurface = new InputEvent();
	public GameCanvas canvas = null;
	public Draw[] sprites = new Draw[slotCount];
	public boolean visible = true;
	public boolean running = true;
	public int frameCount = 0;
	public long splashTime = 300L;
	public ImageLoader screen = null;
	public int splashIndex = 0;
	public boolean loaded = false;
	public boolean dirty = false;
	public boolean hasGameState = false;
	public boolean needsRedraw = false;
	public boolean active = true;
	public int stage = 0;
	public boolean archiveLoaded = false;
	public String pathPrefix = "";

	// Resource file names and sizes
	public String[] resourceNames = new String[9];
	public int[] resourceSizes = new int[9];
	public byte[][] resourceData = new byte[3][];

	public byte[] sineTable;
	public byte[] cosineTable;

	/**
	 * The two charsets match position for position and differ only in letter case, so an index
	 * found in one selects the same symbol in the other.
	 */
	public static final StringBuffer lowerCharset = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
	public static final StringBuffer upperCharset = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
	public int cursorX = 0;
	public int cursorY = 0;

	public int charsetRows = 0;

	public int boardX = 0;
	public int boardY = 0;

	public int lastTick = 0;

	public int lives = 0;
	public int score = 0;
	public int level = 0;
	public int combo = 0;
	public int elapsed = 0;

	public StringBuffer configString = new StringBuffer("#P0580800V00");
	public int checkpoint = 0;
	public int retries = 0;
	public boolean musicOn = true;
	public boolean sfxOn = false;

	public Level levelData;
	public int[] viewport = new int[12];
	public Draw[][] spriteGrid;
	public int[][] spawnTable;
	public Draw[] fonts;

	/**
	 * Each row holds five ints, and in every row column 3 is 0 and column 4 is 1.
	 */
	public int[][] moveTable = {
		{2, 1, 2, 0, 1},
		{4, 1, 4, 0, 1},{4, 15, 0, 0, 1},{1, 1, 2, 0, 1},{0, 99, 0, 0, 1},
		{0, 8, 99, 0, 1},{1, 8, 98, 0, 1},{3, 9, 0, 0, 1},{1, 2, 0, 0, 1},
		{2, 14, 0, 0, 1},{0, 19, 0, 0, 1},{1, 13, 0, 0, 1},{0, 12, 1, 0, 1},
		{1, 21, 0, 0, 1},{0, 31, 0, 0, 1},{0, 22, 0, 0, 1},{2, 1, 3, 0, 1},
		{0, 25, 0, 0, 1},{3, 22, 0, 0, 1},
		{2, 1, 5, 0, 1},{0, 99, 0, 0, 1},{0, 18, 0, 0, 1},{1, 1, 2, 0, 1},
		{0, 98, 0, 0, 1},{1, 98, 99, 0, 1},{1, 20, 0, 0, 1},
		{0, -1, 0, 0, 1},{0, 31, 3, 0, 1},{0, 16, 1, 0, 1},{2, 16, 2, 0, 1},
		{0, 36, 3, 0, 1},{3, 36, 4, 0, 1},
	};

	// 16 values per entry
	public int[][] itemTable = {
		{0, -1, -1, -1, -2, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
		{1, -1, -1, -1, -1, 3, 8, 2, 0, -1, -1, 0, 0, 128, 0, 0},
		{2, -1, -1, -1, -7, 3, 1, 4, 0, -1, -1, 0, 1, 128, 0, 0},
		{3, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
		{4, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
		{5, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
		{6, -1, -3, -1, -2, 0, 1, 2, 4, -1, 19, 0, 1, 128, 0, 1},
		{17, -1, -1, -12, -13, 0, 1, 2, 4, -1, 0, 0, 0, 128, 0, 1},
		{10, -1, -1, -1, -1, 0, 25, 0, 4, -1, 17, 0, 0, 128, 0, 1},
		{0, -1, -1, -1, -4, 1, 0, 0, 0, -1, 7, 1, 0, 208, 1, 1},
		{5, -1, -1, -1, -2, 0, 1, 5, 0, -1, 19, 1, 0, 128, 0, 1},
		{11, -1, -1, -1, -1, 3, 1, 2, 4, -1, -1, 0, 0, 128, 0, 0},
		{12, -1, -1, -1, -1, 3, 14, 0, 0, -1, -1, 0, 0, 128, 0, 0},
		{13, -1, -1, -1, -1, 3, 1, 12, 4, -1, -1, 0, 0, 128, 0, 0},
		{14, -1, -1, -12, -13, 3, 12, 1, 4, -1, -1, 0, 0, 128, 1, 0},
		{16, -1, -1, -12, -13, 3, 31, 0, 4, -1, -1, 0, 0, 128, 0, 0},
		{19, -1, -1, -1, -1, 1, 22, 0, 4, -1, 15, 0, 0, 128, 0, 1},
		{54, -1, -1, -1, -4, 1, 0, 0, 0, -1, 7, 1, 0, 128, 1, 1},
		{19, -1, -1, -1, -2, 3, 1, 3, 0, -1, -1, 0, 1, 128, 0, 0},
		{55, -1, -5, 160, -6, 2, 22, 0, 0, -1, 18, 2, 0, 128, 0, 2},
		{23, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
		{24, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0},
		{-1, -8, -9, -12, -13, 3, 0, 0, 0, 24, 23, 0, 0, 128, 0, 0},
		{-1, -1, -1, -12, -13, 3, -1, 0, 4, -1, 26, 0, 0, 128, 0, 1},
		{25, -1, -1, -12, -13, 3, 31, 3, 0, -1, -1, 0, 0, 128, 0, 0},
		{135, -1, -1, -12, -13, 3, 0, 0, 0, -1, -1, 0, 0, 128, 0, 0},
		{-1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 29, 0, 0, 128, 3, 1},
		{136, -1, -1, -12, -2, 0, 0, 0, 0, 30, 31, 1, 0, 128, 0, 1},
	};

	public int[] optionFlags = {0,1,1,0,1,1,1,0,0,0,0,1};

	/**
	 * Rows differ in length, from three to five ints, so a reader must use each row's own length.
	 */
	public int[][] animTable = {
		{0,8,7},{1,8,7},{0,20,20},{0,21,21},{0,22,22},{0,35,36,37},
		{0,3473408,3473409,3473410,3473411},{0,3473408,3473409,3473410,3473411},
		{0,3473408,3473409,3473410,3473411},{0,3473408,3473409,3473410,3473411},
		{0,3473408,3473409,3473410,3473411},{0,3473408,3473409,3473410,3473411},
		{0,3473408,3473409,3473410,3473411},{0,3473408,3473409,3473410,3473411},
		{0,3473408,3473409,3473410,3473411},{1,66,67,68},{0,101,103},
	};
	/**
	 * Sized once from animTable.length at construction, giving one single-int cell for each of its
	 * 17 rows.
	 */
	public int[][] animState = new int[animTable.length][1];

	/**
	 * Three identical rows of 36 ints each.
	 */
	public int[][] pairTable = {
		{0,0, 1,4, 2,6, 3,20, 4,5, 5,7, 6,12, 7,9, 8,8, 11,11,12,12,13,10,14,15,15,14,18,16,20,17,22,18,25,19},
		{0,0, 1,4, 2,6, 3,20, 4,5, 5,7, 6,12, 7,9, 8,8, 11,11,12,12,13,10,14,15,15,14,18,16,20,17,22,18,25,19},
		{0,0, 1,4, 2,6, 3,20, 4,5, 5,7, 6,12, 7,9, 8,8, 11,11,12,12,13,10,14,15,15,14,18,16,20,17,22,18,25,19},
	};

	public Assets assets = null;
	public EffectManager effectManager = null;
	public GameSettings settings = null;
	public MidiPlayer midi = null;
	public int depth = 0;
	public boolean dirtyFlag = false;
	/**
	 * One entry per channel, matching channelCount. Volume starts at 1000 and pan at 0 for all
	 * three channels.
	 */
	public int[] channelVolume = {1000, 1000, 1000};
	public int[] channelPan = {0, 0, 0};
	public int totalScore;
	public int pendingCount = 0;
	public int nextId;

	public int[] channelState = new int[3];
	public int[] channelTimers = new int[3];

	public final int channelCount = 3;
	public int cameraX = 0;
	public int cameraY = 0;

	public StringBuffer[][] labelText = new StringBuffer[1][];
	public StringBuffer[] labels = null;
	public int selectedIndex = 0;

	/**
	 * Allocated as a zero-filled 9 by 9 grid with 18 ints per cell.
	 */
	public int[][][] cellGrid = new int[9][9][18];

	// Screen dimensions
	public int screenWidth = 360;
	public int screenHeight = 640;

	public boolean initialized = false;
	public ImageLoader nextScreen;
	public InputEvent nextScreenSurface = new InputEvent();
	public long startTime = 0;
	public int lastPage = -1;
	public StringBuffer altConfig = new StringBuffer("#P0380800V00");
	public int menuIndex = -1;
	public int selectedItem = -1;
	public int hoverIndex = -1;
	public int lastHover = -1;
	public int focusIndex = -1;
	public int prevFocus = -1;
	public int targetIndex = -1;
	public String message = "";
	public boolean stateChanged = false;
	/**
	 * -999999 is the not-yet-set value shared by the touch positions, marks, gesture position and
	 * timestamps below.
	 */
	public int pressX = -999999;
	public int pressY = -999999;
	public int pointerX = -999999;
	public int pointerY = -999999;
	public int originX = -999999;
	public int originY = -999999;
	public int dragDistanceX;
	public int dragDistanceY;
	public long pressTime = -999999;
	public boolean needsSave = false;
	public int[] history = new int[10];
	public int historyIndex = 0;
	public int markA = -999999;
	public int markB = -999999;
	public int markC = -999999;
	public int markD = -999999;
	public final int cellWidth = 17;
	public final int cellHeight = 34;
	public final int maxTime = 1000;
	public long deadline = -999999;
	/**
	 * Takes stateNone's value at construction, so reassigning stateNone later does not change it.
	 */
	public int stateNone = 0;
	public int stateRun = 1;
	public int stateCurrent = stateNone;
	public int gestureNone = 0;
	public int gestureTap = 1;
	public int gestureLongPress = 2;
	public int gestureHold = 3;
	/**
	 * Copied from gestureNone at construction, so it starts at 0.
	 */
	public int gesture = gestureNone;
	public int gestureX = -999999;
	public int gestureY = -999999;
	/**
	 * The tap range of 30 to 200 and the long-press range of 400 to 2000 do not overlap, leaving a
	 * gap between 200 and 400. holdTime shares the 400 bound.
	 */
	public long tapMinTime = 30;
	public long tapMaxTime = 200;
	public long longPressMinTime = 400;
	public long longPressMaxTime = 2000;
	public long holdTime = 400;
	public int mapIndex = 0;
	/**
	 * Equal to activeId's starting value of -1.
	 */
	public final int emptyId = -1;
	public final int minId = 0;
	public final int maxId = 1;
	public int activeId = -1;
	public final int itemCount = 11;
	public int activeIndex;
	public int activeCount;
	public int activeX;
	public int activeY;
	public int activeTimer;

	/**
	 * Twice as many entries as the 11 rows of buttons, while buttonSizes keeps two ints per
	 * button.
	 */
	public ImageLoader[] buttonImages = new ImageLoader[22];
	public int[][] buttonSizes = new int[11][2];
	/**
	 * Each of the 11 rows holds ten ints. Column 0 equals the row's index and column 3 holds a
	 * single-bit value, with rows 6 and 7 sharing 262144. Only row 10 has a 1 in the last column.
	 */
	public int[][] buttons = {
		{0,0,0,1,0,0,0,0,0,0},{1,0,0,2,0,0,0,0,0,0},{2,0,0,4,0,0,0,0,0,0},
		{3,0,0,8,0,0,0,0,0,0},{4,0,0,65536,0,0,0,0,0,0},{5,0,0,131072,0,0,0,0,0,0},
		{6,0,0,262144,0,0,0,0,0,0},{7,0,0,262144,0,0,0,0,0,0},{8,0,0,32,0,0,0,0,0,0},
		{9,0,0,128,0,0,0,0,0,0},{10,0,0,2048,0,0,0,0,0,1},
	};
	/**
	 * Each layout lists row indices into buttons, all below 11.
	 */
	public int[][] buttonLayouts = {{7,10},{0,1,2,3,7,8,9,10}};

	// Exit code, button spacing, board steps and the saved game state
	public int exitCode;
	public int buttonSpacing, stepY, stepZ, dirX, buttonSize;
	public int boardWidth2, boardHeight2;
	public int gameMode;
	public int coins;
	public int cursorCol, cursorRow, offsetX2, offsetY2, cursorDirX, cursorDirY;
	public int comboCount, selectedGem, freezeTimer, strikeCount, bonusTimer;
	public int scoreAccum, scoreAccum2, pieceCount, maxFuel, fuel, bonusThreshold, lives2;
	public int shuffleMask;
	public boolean dirty2, checkPending, stateFlag, pendingMove, autoDrop;
	/**
	 * 24 single records and these 15 make the 39 records of the game-state store.
	 */
	public int[] pieceCounts = new int[15];
	/**
	 * Column 2 is filled from animTable rows 6 to 14 when a profile loads.
	 */
	public int[][] pieceLimits = new int[9][3];

	public MobileGame() {
	}

	public void init() {
		assets = Assets.getInstance();
		effectManager = EffectManager.getInstance();
		settings = GameSettings.getInstance();
		canvas = GameCanvas.getInstance();

		stage = 0;
		stateChanged = true;
		// Each of the three channels starts in state 2.
		for (int i = 0; i < channelState.length; i++) {
			channelState[i] = 2;
		}
		Draw.init(6);
		// Set last, so ready becomes true only after the singletons and channel states are in
		// place.
		ready = true;
	}

	// --- Screen layout: centres the game area and fills the viewport table ---
	public void layoutScreen() {
		// Uses integer division. With the default 360 by 640 screen, offsetX = (360 - 323) / 2 =
		// 18 and offsetY = (640 - 306) / 2 = 167. A screen narrower than 323 gives a negative
		// offset.
		offsetX = (screenWidth - 323) / 2;
		offsetY = (screenHeight - 306) / 2;

		barHeight = 78;

		// With those offsets, boxRight = 18 + 306 + 17 = 341 and boxBottom = 306 + 167 + 1 = 474.
		// boxWidth therefore always comes out as 323 and boxHeight as 307, whatever the screen
		// size.
		boxRight = offsetX + 306 + 17;
		boxBottom = 306 + offsetY + 1;
		boxWidth = boxRight - offsetX;
		boxHeight = boxBottom - offsetY;

		panelWidth = 74;
		// Derived from screenHeight: for 640, panelX = 640 - (78 + 80) = 482.
		panelX = screenHeight - (barHeight + 80);

		viewport[0] = panelX;
		viewport[1] = barHeight;
		// Each divides before multiplying. For a height of 640, viewport[2] = 160, viewport[3] =
		// 42 with the remainder dropped, and viewport[4] = 213 * 2 = 426. viewport[5] = 482 + 74 =
		// 556, and indexes 6 to 9 are left untouched.
		viewport[2] = screenHeight / 4;
		viewport[3] = screenHeight / 15;
		viewport[4] = screenHeight / 3 * 2;
		viewport[5] = panelX + panelWidth;
		viewport[10] = screenWidth;
		viewport[11] = screenHeight;
		Draw.setViewport(0, 0, 0, screenWidth, screenHeight);
		// Viewport 2 starts one screen height above the top and is two screens tall, for example y
		// from -640 with a height of 1280.
		Draw.setViewport(2, 0, -screenHeight, screenWidth, screenHeight + screenHeight);
		Draw.setViewport(1, 0, 0, screenWidth, screenHeight);
	}

	// --- Resource file table ---
	public void loadResources() {
		// Resource archive paths
		resourceNames[0] = "/res0.dat";
		resourceNames[1] = "/res1.dat";
		resourceNames[2] = "/res2.dat";
		resourceNames[3] = "/res3.dat";
		resourceNames[4] = "/res4.dat";
		resourceNames[5] = "/res5.dat";
		resourceNames[6] = "/res6.dat";
		resourceNames[7] = "/res7.dat";
		resourceNames[8] = "/res8.dat";

		// Resource sizes
		resourceSizes[0] = 0;
		resourceSizes[1] = 0;
		resourceSizes[2] = 0;
		resourceSizes[3] = 0;
		resourceSizes[4] = 0;
		resourceSizes[5] = 0;
		resourceSizes[6] = 0;
		resourceSizes[7] = 0;
		resourceSizes[8] = 0;

		// The layout is rebuilt here, so screenWidth and screenHeight must be final before
		// loadResources runs.
		layoutScreen();
	}
}
