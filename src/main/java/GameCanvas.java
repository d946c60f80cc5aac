/*
 * Runs a tile-based puzzle game on a full-screen MIDP canvas: tick() advances a state machine once
 * per call, and paint() draws whatever the current state shows, both working on the same fields.
 * The key handlers only set held-key flags, which the update methods read and often clear to
 * consume a press. During play a level is read from a resource into levelMap, and Bobby moves one
 * pixel per tick across 16-px tiles, with each tile's effect applied halfway through the move.
 * Changed tiles are drawn into a wrapping off-screen buffer that paint copies to the screen.
 * Options, the player name, best level times, a top-10 table and a saved game are kept as five
 * records in one record store, and MIDI music plays through the Mobile Media API.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas, which has no command bar, so the soft keys reach keyPressed as plain key
 * codes, the -6 and -7 checked there.
 */
public final class GameCanvas extends FullCanvas {

	//
	// tile types, tile constants
	//
	private final static byte Tile_Nothing = 0;

	// energy star, finish field
	private final static byte Tile_EnergyStar = 19;
	/**
	 * The exit works only once starsLeft is 0, and drawTile then animates it from finishTile
	 * instead of drawing it from the tileset.
	 */
	private final static byte Tile_FinishField = 44;

	// show the logo, then start loading
	private final static byte GS_STARTINIT = 0;

	// loading screen
	private final static byte GS_INIT = 1;

	// show title screen
	private final static byte GS_SHOWTITLE = 2;

	// show main menu
	private final static byte GS_MAINMENU = 3;

	// run game
	private final static byte GS_PLAYFIELD = 4;

	// game paused
	private final static byte GS_PAUSED = 5;

	// in-game menu
	private final static byte GS_PAUSEMENU = 6;

	// level cleared, show time and steps
	private final static byte GS_LEVELCOMPLETE = 7;
	/**
	 * Table of the stored best time per level, opened from the main menu; the screen shown after
	 * clearing a level is GS_LEVELCOMPLETE.
	 */
	private final static byte GS_LEVELTIMES = 8;

	// new highscore screen
	private final static byte GS_SCOREENTRY = 9;

	// show highscores, show congrats
	private final static byte GS_HIGHSCORES = 10;
	/**
	 * End screen after level 30; its Continue leads to the highscore check.
	 */
	private final static byte GS_CONGRATS = 11;
	/**
	 * Scrollable text page for the main menu's Help and About items.
	 */
	private final static byte GS_TEXTSCREEN = 12;
	/**
	 * Paged tile help with icons, opened only from the pause menu and returning to it.
	 */
	private final static byte GS_HELP = 13;

	// confirm leaving the running game
	private final static byte GS_EXITDIALOG = 14;

	// confirm quitting the application
	private final static byte GS_QUITDIALOG = 15;

	// enter player name
	private final static byte GS_NAMEENTRY = 16;

	/** The MIDlet instance. */
	private Bobby midlet;

	/**
	 * Shown only in GS_STARTINIT; tick() then sets it to null so the memory can be collected.
	 */
	private Image logoImage;

	/**
	 * loadTitleImage, loadEndImage and loadPlayfieldImages swap this image with the playfield
	 * buffer, so the title and the playfield buffer are not held at the same time.
	 */
	private Image titleImage;

	/**
	 * Background of the end screen, loaded by loadEndImage.
	 */
	private Image endImage;

	/**
	 * Tile sheet with eight 16-px tiles per row, so tile n sits at column n % 8 and row n / 8.
	 */
	private Image tileset;

	/**
	 * Strip of four 16-px frames for the open exit, chosen by finishFrame.
	 */
	private Image finishTile;

	/**
	 * Drawn in 32-px steps over the whole screen behind menus and dialogs.
	 */
	private Image blendImage;

	/** Bobby's animation strips, one per direction or state. */
	private Image[] bobbySprites = null;

	/** Level map. */
	private byte[][] levelMap;

	/** Laser beam segments drawn on each tile. */
	private byte[][] pathFlags;

	/**
	 * Canvas size, read once in the constructor; all layout uses these fields rather than asking
	 * the canvas again.
	 */
	private int height;

	private int width;

	/** Current game state. */
	private int state;

	/** State the pause menu returns to. */
	private int previousState;

	/**
	 * Shared source for snowflakes, sparkles and the title screen walk.
	 */
	private Random random;

	/** Level cleared banner. */
	private Image clearedImage;

	/**
	 * Sparkle frames 8 px wide side by side, indexed by sparkleFrame from 0 to 4.
	 */
	private Image twinkleImage;

	/**
	 * One snowflake, drawn at each of the five snowX/snowY positions.
	 */
	private Image flakeImage;

	/**
	 * init sets this true before the record store is created, so a fresh store records sound on;
	 * loadOptions then overwrites it from record 1.
	 */
	private boolean soundOn;

	/** Current player, used by playMusic(). */
	private Player player = null;

	/**
	 * Held-key flags set by keyPressed and cleared by keyReleased. Handlers that act once per
	 * press also clear them, so a held key repeats only where the flag is left set: moving Bobby,
	 * map scrolling and table scrolling.
	 */
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean firePressed;
	/**
	 * Left soft key, meaning select, continue or yes depending on the screen; handleMenuInput also
	 * turns fire into it.
	 */
	private boolean leftSoftPressed;
	/**
	 * Right soft key, meaning back, erase or no depending on the screen.
	 */
	private boolean rightSoftPressed;

	/**
	 * Saved game as read by loadGame from record 5. A savedLevel of 0 means there is no saved
	 * game, and showMainMenu then leaves out Continue.
	 */
	private int savedLevel;
	private int savedTime;
	private int savedSteps;

	/**
	 * Best time per level as an encodeTime value, with the steps and the name of that run; 0 means
	 * no record yet, and the index is level - 1.
	 */
	private int[] bestTimes;
	private int[] bestSteps;
	private char[][] levelNames;

	/**
	 * Top-10 table sorted best first: levels completed, encoded total time, total steps and name
	 * for each rank.
	 */
	private byte[] scoreLevels;
	private int[] scoreTimes;
	private int[] scoreSteps;
	private char[][] scoreNames;

	/**
	 * Largest scroll offsets that keep the view inside the map, set in init and never below 0.
	 */
	private int maxScrollX;
	private int maxScrollY;
	/**
	 * Map pixel position of the view's top left corner.
	 */
	private int scrollX;
	private int scrollY;

	/**
	 * 0 left, 1 right, 2 up, 3 down, 4 idle, 5 death, 6 fade; the value is also the index into
	 * bobbySprites.
	 */
	private int bobbyState;
	/**
	 * Direction kept while state 6 plays the exit fade, so advanceMove can finish the move in
	 * progress.
	 */
	private int savedBobbyState;

	/**
	 * Tile Bobby stands on or is moving onto; it changes when a move starts, before the pixel
	 * position catches up.
	 */
	private int bobbyTileX;
	private int bobbyTileY;

	/**
	 * Bobby's pixel position in map coordinates; during play it is a tile centre whenever he
	 * stands still.
	 */
	private int bobbyX;
	private int bobbyY;

	/**
	 * Pixels still to walk in the current move: 16 when a tile move starts, 0 when Bobby stands.
	 */
	private int moveTicks;

	/**
	 * Steps summed over the levels cleared in this run; steps counts only the current level.
	 */
	private int totalSteps;

	private int steps;

	/**
	 * Keys held of each of the three colours; picking one up adds 1, and passing a lock of that
	 * colour takes 1 away.
	 */
	private int keyCountA;

	private int keyCountB;

	private int keyCountC;

	/**
	 * Ticks without moving; at 160 during play, or 64 on the title screen, Bobby switches to the
	 * idle animation.
	 */
	private int idleTicks;

	/**
	 * While above 0, updatePlayfield only animates tiles and counts down, ignoring input; reaching
	 * 0 runs pendingAction.
	 */
	private int actionDelay;

	/**
	 * -1 means nothing, 0 restarts the level and 1 checks for a highscore, run once when
	 * actionDelay reaches 0.
	 */
	private int pendingAction;

	//
	// level specific
	//
	private int trapX;	// trap to close after leaving it
	private int trapY;
	private int stoneX;	// tile to rotate after leaving it
	private int stoneY;
	private int crystalX;	// crystal Bobby stands on
	private int crystalY;
	private int meltTileX;	// ice block being melted
	private int meltTileY;
	/**
	 * Exit tile position, used by animateTiles to redraw only that tile's buffer cell.
	 */
	private int finishX;
	private int finishY;
	private boolean sliding; // Bobby slides on ice

	private boolean pendingUse;		// tile effect still to apply during this move
	private int currentLevel;
	/**
	 * Stars still to collect. scanLevel only counts up, so startLevel must zero this before
	 * scanning.
	 */
	private int starsLeft;
	/**
	 * Timer, star count and keys; hidden during the death and finish sequences.
	 */
	private boolean showHud;
	/**
	 * In map view the direction keys scroll the view instead of moving Bobby; fire toggles it.
	 */
	private boolean mapView;
	/**
	 * Shows the hint arrow and lets the left soft key open the pause menu; cleared during the
	 * death and finish sequences.
	 */
	private boolean showHint;
	/**
	 * Level caption, cleared by paintPlayfield 2.5 s after timerStart.
	 */
	private boolean showLevelName;
	/**
	 * Set when an exit is reached in this run; only then can the run enter the top-10 table.
	 */
	private boolean gameWon;

	//
	// sparkle
	//
	private int[] crystalPixelX;	// pixel positions of the crystals
	private int[] crystalPixelY;

	/**
	 * Map pixel position of the running sparkle; a sparkleX of -1 means no sparkle is running.
	 */
	private int sparkleX;
	private int sparkleY;
	private int sparkleFrame;	// from 0 to 4
	/**
	 * Counts ticks so that the sparkle frame changes on every second tick.
	 */
	private byte sparkleTimer;
	/**
	 * true while frames count up toward 4, false on the way back down.
	 */
	private boolean sparkleGrowing;

	/**
	 * Number of crystal tiles found by scanLevel, which sizes crystalPixelX and crystalPixelY.
	 */
	private int crystalCount;

	/**
	 * Frame index into the current sprite strip; each frame is 18 px wide, or 22 px in the death
	 * strip.
	 */
	private int bobbyFrame;
	/**
	 * Direction of the idle and fade animations; for the fade, true means fading out at the exit
	 * and false means fading in.
	 */
	private boolean animReverse;

	/**
	 * Toggles on each call, so animateBobby advances frames only on every second tick.
	 */
	private boolean skipAnim;

	/**
	 * Gives animateTiles the same every-second-tick rhythm.
	 */
	private boolean animPhase;

	/**
	 * Exit animation frame, 0 to 3.
	 */
	private int finishFrame;

	/**
	 * elapsedMillis holds the time of finished running periods and timerStart the start of the
	 * current one, so in GS_PLAYFIELD the level time is now - timerStart + elapsedMillis.
	 */
	private long timerStart;
	private long elapsedMillis;

	/**
	 * Times packed by encodeTime as minutes << 16 | seconds << 8 | hundredths; totalTimeMs is the
	 * plain millisecond sum for the run.
	 */
	private int levelTimeCode;
	private int totalTimeMs;
	private int totalTimeCode;
	private byte meltTicks;	// ice melting ticks counter
	/**
	 * Vertical scroll of the last tick, compared in updatePlayfield to change the snowfall speed
	 * while the view moves.
	 */
	private int prevScrollY;

	//
	// snowfall
	//
	private int[] snowX = new int[5];
	private int[] snowY = new int[5];

	//
	// HUD data
	//
	private Image numbersImage;
	/**
	 * Star, map marker and three key icons side by side; drawHud clips out each one.
	 */
	private Image hudImage;

	/**
	 * Shared builder; each drawing method empties it with delete before appending.
	 */
	private StringBuffer textBuffer;

	/**
	 * Tiles are 16x16, and the shift constants must stay the log2 of these sizes, because the code
	 * mixes << tileShiftX with tileWidth.
	 */
	private final int tileWidth = 16;
	private final int tileHeight = 16;
	private final int tileShiftX = 4; // 2^4 = 16
	private final int tileShiftY = 4; // same here

	/**
	 * Map size in tiles, at least 16x16 and at least the screen size, with the 16x16 level centred
	 * in it.
	 */
	private int mapCols;
	private int mapRows;

	/**
	 * View size in pixels and in whole tiles, rounded up.
	 */
	private int viewWidth;
	private int viewHeight;
	private int viewCols;
	private int viewRows;

	/**
	 * Off-screen buffer of cacheCols x cacheRows tiles; map tile (x, y) is always drawn into cell
	 * (x % cacheCols, y % cacheRows).
	 */
	private int bufferWidth;
	private int bufferHeight;
	private int cacheCols;
	private int cacheRows;
	/**
	 * Tile and beam flags last drawn into each buffer cell, -1 when nothing was drawn yet;
	 * updateTileCache redraws a cell only when these differ from the map.
	 */
	private byte[][] cachedTiles;
	private byte[][] cachedFlags;

	/**
	 * Null outside the playfield screens, in which case drawBufferWrapped draws nothing.
	 */
	private Image levelBuffer;
	private Graphics bufferGraphics;
	/**
	 * true keeps one spare tile row and column in the buffer, false keeps three; init passes true.
	 */
	private boolean tightBuffer;

	/**
	 * init raises loadProgress step by step for the loading bar, and updateLoading repaints when
	 * it differs from lastLoadProgress.
	 */
	private int lastLoadProgress;
	private int loadProgress;

	/**
	 * Walk frame of the loading Bobby, 0 to 7; frameFlip halves its speed.
	 */
	private int loadFrame;
	private boolean frameFlip = true;

	/**
	 * Title walk: walkWait counts the ticks before the next walk and is -1 right after a walk
	 * ends; walkTargetX is where the walk goes.
	 */
	private int walkWait;
	private int walkTargetX;

	private Font font;

	/**
	 * Selected item, first visible item, item count and the number of rows that fit on screen,
	 * shared by menus and text pages.
	 */
	private int menuSelection;
	private int menuScroll;
	private int menuSize;
	private int visibleRows;
	/**
	 * Shared by the main and pause menus; handlers compare the text of the chosen item, because
	 * the indices shift when Continue is listed.
	 */
	private String[] menuItems;

	private Image arrowDownImage;
	private Image arrowUpImage;
	private Image arrowLeftImage;
	private Image arrowRightImage;

	/**
	 * Stage of the level-complete screen: 0 shows the results, 1 a new best time, 2 name entry
	 * running or finished.
	 */
	private int endStage;

	/**
	 * Characters entered so far; playerName always holds 6 chars padded with spaces, and that is
	 * what gets saved.
	 */
	private int nameLength;
	/**
	 * Counts 0 to 3; the cursor shows bright for the first two values.
	 */
	private int blinkTick;
	private char[] playerName;

	/**
	 * First visible table row. Each entry takes two rows, so scoreRows is twice the entry count,
	 * 60 or 20.
	 */
	private int scoreScroll;

	private int scoreRows;

	/**
	 * Limits table scrolling to one row every fourth tick while a key is held.
	 */
	private int scoreTick;

	/**
	 * Rank where the new top-10 entry goes, found by checkScoreQualifies.
	 */
	private int insertRank;

	/**
	 * State to return to when name entry ends; that state sees nameEntryStarted and commits the
	 * name.
	 */
	private int returnState;

	//
	// various name entry fields
	//
	private int gridOriginX;
	/**
	 * Character grid layout computed by startNameEntry: 37 cells of cellWidth x lineHeight in
	 * gridCols columns.
	 */
	private int gridOriginY;
	private int cellWidth;
	private int lineHeight;
	private int cursorCol;
	private int cursorRow;
	/**
	 * Cell to redraw without highlight on the next paint, -1 when there is none.
	 */
	private int prevCol;
	private int prevRow;
	private int gridCols;

	private boolean nameEntryStarted;
	/**
	 * Set once per name entry, so the whole grid is drawn only on the first paint; later paints
	 * redraw just the changed cells and the name.
	 */
	private boolean needsRedraw;

	/**
	 * Guards hideNotify and showNotify so the timer is paused or resumed once per change.
	 */
	public boolean visible = false;

	/** Set while the game loop runs. */
	public boolean running = false;

	/** The last tick's answer, set by the game loop: true when its state repaints every frame. */
	public boolean ready = false;

	/**
	 * Built in init because the key names come from the device through getKeyName.
	 */
	private String controlsText;
	private String aboutText;
	private String text;
	private char[] textChars;
	/**
	 * Index in text where each laid-out line ends, stored as Integer.
	 */
	private Vector textLines;
	private int textScroll;
	private int textLineCount;
	/**
	 * true when the highscore table was opened from the main menu; Back then returns there instead
	 * of to the title.
	 */
	private boolean topScoresMode;
	/**
	 * Keeps startTitle from restarting the title music while it is already playing.
	 */
	private boolean titleMusicOn = false;

	/**
	 * Help page shown, 0 to 10.
	 */
	private int helpPage;

	/**
	 * Icons on the current help page: the entries before the first -1, at most 4.
	 */
	private int iconCount;

	/**
	 * For each help page, up to four tile numbers to draw, with -1 filling unused slots; the page
	 * order matches helpTexts.
	 */
	private byte[][] helpIcons;
	private String[] helpTexts;

	/**
	 * Constructor for GameCanvas.
	 *
	 * @param mid
	 *            the MIDlet instance.
	 */
	public GameCanvas(Bobby mid) {
		// Only the logo is loaded here; init loads everything else and reports its progress
		// through loadProgress.
		super();

		// Save the MIDlet instance.
		midlet = mid;

		loadProgress = 0;
		loadFrame = 0;

		// Set screen size.
		width = getWidth();
		height = getHeight();

		// Load logo image.
		try {
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
			showError("BobbyCanvas(): " + e.toString());
		}

		// In this state tick() paints the logo and then moves on to loading.
		state = GS_STARTINIT;
	}

	/**
	 * Tells RepaintTask whether the last tick asked for a repaint.
	 */
	public final boolean isReady() {
		return ready;
	}

	/**
	 * Turns on the display light.
	 */
	public final void lightsOn() {
		try {
			// Sets light 0 to level 100; any exception is ignored.
			DeviceControl.setLights(0, 100);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows an error message.
	 *
	 * @param message
	 *            the message.
	 */
	public final void showError(String message) {
		// The alert text is fixed. The alert stays until it is dismissed, and the display then
		// returns to this canvas.
		Alert alert = new Alert("Program error", "An error has occurred. Please close the game and restart.", null,
				AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		midlet.display.setCurrent(alert, this);
	}

	/**
	 * Initializes the canvas.
	 */
	public final void init() {
		// Each loadProgress value moves the loading bar, so the values only need to rise toward
		// 100.
		try {
			// Get the small proportional font.
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			loadProgress = 4;

			// Initialize sound.
			soundOn = true;

			random = new Random();

			loadProgress = 8;

			//
			// build controls text
			//
			textBuffer = new StringBuffer(0x80);

			// The intro text comes first, then the controls with the device's real key names for
			// each game action.
			textBuffer.append("Bobby Carrot is back with an all new winter mission!\n"
						+ "And this time it seems just impossible to complete. 'Coco Nut' the lovely "
						+ "red squirrel has been kidnapped by an evil snow-princess!\n"
						+ "Help Bobby to pass through 30 freezing cold puzzle levels and save his best friend, "
						+ "who is captured in a magic cage.\n\n"
						+ "To achieve this, Bobby has to collect all energy stars in each level, "
						+ "which will keep the heart and body warm. This is necessary to survive in the "
						+ "cold 'Winterland', and to open the magic cage.\nWill you make it?\n\n");

			textBuffer.append("Controls:\nMove Bobby with the direction keys ");
			textBuffer.append(getKeyName(getKeyCode(Canvas.UP)));
			textBuffer.append(", ");
			textBuffer.append(getKeyName(getKeyCode(Canvas.DOWN)));
			textBuffer.append(", ");
			textBuffer.append(getKeyName(getKeyCode(Canvas.LEFT)));
			textBuffer.append(" and ");
			textBuffer.append(getKeyName(getKeyCode(Canvas.RIGHT)));
			textBuffer.append(".\n");

			textBuffer.append("Press ");
			textBuffer.append(getKeyName(getKeyCode(Canvas.FIRE)));
			textBuffer.append(" to get an overview of the level, before moving.\n"
						+ "If your phone has a control-stick, you can move with both "
						+ "the numeric keys (usually 2, 8, 4, 6 and 5) and the control-stick.");

			controlsText = textBuffer.toString();

			aboutText = "Bobby Carrot 2: Winterland v1.0.0 (c) XYZ\nWeb: www.xyzgames.example, Email: support@xyzgames.example\n\n" +
					"Graphics: www.artstudio.example\nMusic & SFX: Alex Sample\nProgramming: Sam Example";

			// Counts rows of font height plus 2 px that fit between 10-px margins, then takes one
			// row away. Example: height 208 with font height 14 gives 188 / 16 = 11, then 10.
			visibleRows = (height - 2 * 10) / (font.getHeight() + 2);
			visibleRows--;

			loadProgress = 12;

			// Create array for main and sub menu.
			menuItems = new String[12];

			// Seven strips, indexed by bobbyState 0 to 6.
			bobbySprites = new Image[7];

			// Screen size in tiles, rounded up: width 176 gives (176 + 15) >> 4 = 11, which is
			// then raised to 16 below so a whole 16x16 level fits.
			mapCols = (width + tileWidth - 1) >> tileShiftX;
			mapRows = (height + tileHeight - 1) >> tileShiftY;

			if (mapCols < 16) {
				mapCols = 16;
			}

			if (mapRows < 16) {
				mapRows = 16;
			}

			// Allocated once; every level is loaded into these same arrays.
			levelMap = new byte[mapRows][mapCols];
			pathFlags = new byte[mapRows][mapCols];

			playerName = new char[6];

			// 30 levels, 6-character names and 10 highscore ranks, matching the record layouts.
			bestSteps = new int[30];
			bestTimes = new int[30];
			levelNames = new char[30][6];

			scoreLevels = new byte[10];
			scoreSteps = new int[10];
			scoreTimes = new int[10];
			scoreNames = new char[10][6];

			helpIcons = new byte[][] {
					new byte[] { Tile_EnergyStar, -1, -1, -1 },
					new byte[] { Tile_FinishField, -1, -1, -1 },
					new byte[] { 49, 50, 51, 52 },
					new byte[] { 45, 46, 47, 48 },
					new byte[] { 59, -1, -1, -1 },
					new byte[] { 34, 35, -1, -1 },
					new byte[] { 30, 31, -1, -1 },
					new byte[] { 38, -1, -1, -1 },
					new byte[] { 24, 25, 26, 27 },
					new byte[] { 28, 29, -1, -1 },
					new byte[] { 22, 23, -1, -1 } };

			helpTexts = new String[] {
					"Energy star:\nAll energy stars need to be collected to enable the exit field and reach a new level.",
					"Exit field:\nWarp to the next level. Can only be used if all energy stars are collected.",
					"Magic crystal:\nFires a hot laser beam as long as Bobby stays on the object. "
							+ "It is able to melt away ice-blocks. The laser has infinite energy but "
							+ "will be deactivated as soon as Bobby leaves the object.",
					"Mirror:\nReflects laser beam. Mirrors can be rotated 90 degrees by simply walking across.",
					"Ice-block:\nBlocks the path. Can only be destroyed with a hot laser beam.",
					"Key and Lock:\nIn order to pass a locked field, Bobby needs to have a key which fits to the locks colour.",
					"Trap:\nIf you happen to run across a trap, it will be activated. After that you should not pass the field again...",
					"Ice:\nYes - this is slippery. Once Bobby steps on ice he will slip towards the end of the layer.",
					"Rotary stone:\nYou can move across these stones only from specific directions. "
					+ "You will note this by checking the borders of the field. "
					+ "Once leaving the stone, it will turn itself by 90 degrees clock-wise.",
					"Rotary stone:\nYou can move across these stones only from specific directions. "
							+ "You will note this by checking the borders of the field. Once leaving "
							+ "the stone, it will turn itself by 90 degrees clock-wise.",
					"Rotary switches:\nThese red switches turn around all rotary "
							+ "stones within the playfield by one step (90 degrees). At the same time, "
							+ "all other red switches in the playfield will toggle their status, "
							+ "depending on the previous configuration. Running across inactive "
							+ "switches will cause nothing."
			};

			loadProgress = 16;

			// Load bobby images.
			bobbySprites[1 /* Character_Right */] = Image.createImage("/bobby_right.png");

			loadProgress = 20;

			bobbySprites[0 /* Character_Left */] = Image.createImage("/bobby_left.png");

			loadProgress = 24;

			bobbySprites[2 /* Character_Up */] = Image.createImage("/bobby_up.png");

			loadProgress = 28;

			bobbySprites[3 /* Character_Down */] = Image.createImage("/bobby_down.png");

			loadProgress = 32;

			blendImage = Image.createImage("/blend.png");

			loadProgress = 36;

			// Load Bobby idle image.
			bobbySprites[4 /* Character_Idle */] = Image.createImage("/bobby_idle.png");

			loadProgress = 40;

			// Load Bobby death image.
			bobbySprites[5  /* Character_Death */] = Image.createImage("/bobby_death.png");

			loadProgress = 44;

			bobbySprites[6  /* Character_Fade */] = Image.createImage("/bobby_fade.png");

			loadProgress = 48;

			// Load finish tile image.
			finishTile = Image.createImage("/tile_finish.png");

			loadProgress = 68;

			//
			// HUD data
			//
			arrowDownImage = Image.createImage("/arrow_d.png");
			arrowUpImage = Image.createImage("/arrow_u.png");
			arrowLeftImage = Image.createImage("/arrow_l.png");
			arrowRightImage = Image.createImage("/arrow_r.png");

			numbersImage = Image.createImage("/numbers.png");

			// Load sparkle image
			twinkleImage = Image.createImage("/twinkle.png");

			// Load snowflake image
			flakeImage = Image.createImage("/flake.png");

			loadProgress = 72;

			hudImage = Image.createImage("/hud.png");

			loadProgress = 76;

			tileset = Image.createImage("/tileset.png");

			loadProgress = 80;
		} catch (Exception e) {
			// A failed image load skips the rest of the try block, but the steps after the catch
			// still run.
			e.printStackTrace();
			showError("init(): " + e.toString());
		}

		// Initialize snowflakes
		for (int snowCount = 0; snowCount < 5; snowCount++ ) {
			// Scatters the five flakes over the screen.
			snowX[snowCount] = Math.abs(random.nextInt()) % width;
			snowY[snowCount] = Math.abs(random.nextInt()) % height;
		}

		// Must come before the scroll limits below, which use viewWidth and viewHeight. Example:
		// width 176 on a 256-px map gives maxScrollX 80.
		setViewport(width, height, true);

		// set these after fresh viewport set
		maxScrollX = (mapCols << tileShiftX) - viewWidth;
		maxScrollY = (mapRows << tileShiftY) - viewHeight;

		if (maxScrollX < 0) {
			maxScrollX = 0;
		}

		if (maxScrollY < 0) {
			maxScrollY = 0;
		}

		loadProgress = 84;

		// Load record store.
		initRecordStore();

		// Reads record 1, which initRecordStore has just created if the store was new or rebuilt.
		loadOptions();

		loadProgress = 88;

		// Collect free memory.
		System.gc();

		loadProgress = 92;

		// No playfield exists yet and the title is not loaded, so this loads the title image.
		loadTitleImage();

		loadProgress = 96;

		// The bar reaches full; startTitle then resets the title screen Bobby, starts the title
		// music and switches to GS_SHOWTITLE.
		loadProgress = 100;

		// Initialization finished.
		startTitle(true);
	}

	/**
	 * Returns early when the title is already loaded and no playfield buffer exists; otherwise
	 * drops the playfield, end and banner images, runs the garbage collector and loads the title.
	 */
	private final void loadTitleImage() {
		if (levelBuffer == null && titleImage != null) {
			return;
		}

		// Free memory.
		levelBuffer = null;
		bufferGraphics = null;
		endImage = null;
		titleImage = null;
		clearedImage = null;

		// Collect free memory.
		System.gc();

		// Create image for title screen.
		try {
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
			showError("destroyPlayfieldAndCreateTitle(): " + e.toString());
		}
	}

	/**
	 * Same pattern as loadTitleImage, for the end screen background.
	 */
	private final void loadEndImage() {
		if (levelBuffer == null && endImage != null) {
			return;
		}

		// Free memory.
		levelBuffer = null;
		bufferGraphics = null;
		endImage = null;
		titleImage = null;
		clearedImage = null;

		// Collect free memory.
		System.gc();

		// Create image for end screen.
		try {
			endImage = Image.createImage("/end.png");
		} catch (Exception e) {
			showError("destroyPlayfieldAndCreateEnd(): " + e.toString());
		}
	}

	/**
	 * Returns early when already in playfield mode, meaning no title and a buffer present.
	 * Otherwise frees the title, then creates the banner and a fresh tile buffer.
	 */
	private final void loadPlayfieldImages() {
		if (titleImage == null && levelBuffer != null) {
			return;
		}

		// Free memory.
		titleImage = null;

		// Collect free memory.
		System.gc();

		// Create images for score & playfield text.
		try {
			clearedImage = Image.createImage("/cleared.png");

			// createBuffer takes its size from setViewport, which init has already run.
			createBuffer();
		} catch (Exception e) {
			showError("destroyTitleAndCreatePlayfield(): " + e.toString());
		}
	}

	/**
	 * keypress event handler.
	 *
	 * @param keyCode
	 *            the key code.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == 0) {
			return;
		}

		// Get game key code.
		int gameType = getGameAction(keyCode);

		// Press left soft key.
		if (keyCode == -6) {
			// Soft keys return at once, so they never also count as a game action.
			leftSoftPressed = true;

			return;
		}

		// Press right soft key.
		if (keyCode == -7) {
			rightSoftPressed = true;

			return;
		}

		// Check game keys as first order.
		// Press up key.
		if (gameType == Canvas.UP) {
			// Game actions are checked first, so a key the device maps to a direction sets that
			// flag; only other keys reach the digit checks below.
			upPressed = true;
		}
		// Press down key.
		else if (gameType == Canvas.DOWN) {
			downPressed = true;
		}
		// Press left key.
		else if (gameType == Canvas.LEFT) {
			leftPressed = true;
		}
		// Press right key.
		else if (gameType == Canvas.RIGHT) {
			rightPressed = true;
		}
		// Press fire key.
		else if (gameType == Canvas.FIRE) {
			firePressed = true;
		}

		// Check numeric keys as second order.

		// Press 2 key.
		else if (keyCode == 50) {
			// Key codes 50, 56, 52, 54 and 53 are the character codes of '2', '8', '4', '6' and
			// '5'.
			upPressed = true;
		}
		// Press 8 key.
		else if (keyCode == 56) {
			downPressed = true;
		}
		// Press 4 key.
		else if (keyCode == 52) {
			leftPressed = true;
		}
		// Press 6 key.
		else if (keyCode == 54) {
			rightPressed = true;
		}
		// Press 5 key.
		else if (keyCode == 53) {
			firePressed = true;
		}

	}

	/**
	 * keyreleased event handler.
	 *
	 * @param keyCode
	 *            the key code.
	 */
	public final void keyReleased(int keyCode) {
		// Uses the same mapping as keyPressed, so each flag is cleared by releasing a key that
		// sets it.
		if (keyCode == 0) {
			return;
		}

		// Get game key code.
		int gameType = getGameAction(keyCode);

		// Release left soft key.
		if (keyCode == -6) {
			leftSoftPressed = false;

			return;
		}

		// Release right soft key.
		if (keyCode == -7) {
			rightSoftPressed = false;

			return;
		}

		// Check game keys as first order.
		// Release up key.
		if (gameType == Canvas.UP) {
			upPressed = false;
		}
		// Release down key.
		else if (gameType == Canvas.DOWN) {
			downPressed = false;
		}
		// Release left key.
		else if (gameType == Canvas.LEFT) {
			leftPressed = false;
		}
		// Release right key.
		else if (gameType == Canvas.RIGHT) {
			rightPressed = false;
		}
		// Release fire key.
		else if (gameType == Canvas.FIRE) {
			firePressed = false;
		}

		// Check numeric keys as second order.

		// Release 2 key.
		else if (keyCode == 50) {
			upPressed = false;
		}
		// Release 8 key.
		else if (keyCode == 56) {
			downPressed = false;
		}
		// Release 4 key.
		else if (keyCode == 52) {
			leftPressed = false;
		}
		// Release 6 key.
		else if (keyCode == 54) {
			rightPressed = false;
		}
		// Release 5 key.
		else if (keyCode == 53) {
			firePressed = false;
		}
	}

	/**
	 * Paints the screen.
	 *
	 * @param g
	 *            The screen graphics.
	 */
	public final void paint(Graphics g) {
		// Draws only; state changes happen in tick. The draw helpers narrow the clip, so cases
		// that draw more afterwards reset it to the full screen first.
		switch (state) {

		//
		// draw logo
		//
		case GS_STARTINIT:

			if (logoImage != null) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);
				g.drawImage(logoImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}

			break;

		//
		// draw loading screen
		//
		case GS_INIT:

			drawLoading(g);

			break;

		//
		// draw title
		//
		case GS_SHOWTITLE:

			drawTitleFrame(g, true);

			break;

		//
		// draw main menu
		//
		case GS_MAINMENU:

			drawTitleFrame(g, false);
			g.setClip(0, 0, width, height);
			drawMenu(g, false);

			break;

		//
		// run game
		//
		case GS_PLAYFIELD:
		case GS_PAUSED:

			// The paused screen shows the same live frame; paintPlayfield adds only the caption.
			paintPlayfield(g, true);

			break;

		case GS_PAUSEMENU:

			// false draws the level and covers it with the tiled blend image behind the menu.
			paintPlayfield(g, false);
			g.setClip(0, 0, width, height);
			drawMenu(g, false);

			break;

		//
		// show completed times screen and highscores
		//
		case GS_LEVELCOMPLETE:

			drawLevelComplete(g);

			break;

		case GS_LEVELTIMES:

			drawLevelTimes(g);

			break;

		//
		// draw new highscore screen
		//
		case GS_SCOREENTRY:

			drawNewHighscore(g);

			break;

		//
		// draw highscores screen
		//
		case GS_HIGHSCORES:

			drawHighScores(g);

			break;

		//
		// draw congrats screen
		//
		case GS_CONGRATS:

			drawEndScreen(g);

			break;

		case GS_TEXTSCREEN:

			drawTextScreen(g);

			break;

		case GS_HELP:

			drawHelp(g);

			break;

		case GS_EXITDIALOG:

			paintPlayfield(g, false);
			g.setClip(0, 0, width, height);
			drawExitConfirm(g);

			break;

		case GS_QUITDIALOG:

			drawTitleFrame(g, false);
			g.setClip(0, 0, width, height);
			drawExitConfirm(g);

			break;

		case GS_NAMEENTRY:

			drawNameEntry(g);

			break;
		}
	}

	//
	// paint playfield frame
	//
	private final void paintPlayfield(Graphics g, boolean fullRefresh) {
		// draw level from the tile buffer
		drawBufferWrapped(g, scrollX, scrollY);

		// fullRefresh false is used under menus and dialogs: the level is drawn, then covered with
		// blendImage tiles.
		if (fullRefresh) {
			// draw sparkle on a crystal
			if (sparkleX != -1) {
				g.setClip(sparkleX - scrollX, sparkleY - scrollY, 8, 8);

				// twinkleImage holds 8-px frames side by side, and the clip shows frame
				// sparkleFrame.
				g.drawImage(twinkleImage, sparkleX - scrollX - (sparkleFrame << 3), sparkleY - scrollY, Graphics.LEFT | Graphics.TOP);
			}

			// draw bobby
			drawBobby(g, scrollX, scrollY);
			// drawBobby leaves the clip on Bobby's frame, so it is reset before the flakes are
			// drawn.
			g.setClip(0, 0, width, height);

			// draw snowflakes
			for (int snowCount = 0; snowCount < 5; snowCount++) {
				// Flakes use screen coordinates, not map coordinates, so scrolling does not carry
				// them along.
				g.drawImage(flakeImage, snowX[snowCount], snowY[snowCount], Graphics.LEFT | Graphics.TOP);
			}

			//-----------------------------------
			// draw HUD elements
			//-----------------------------------

			if (showHud) {
				drawHud(g);
				g.setClip(0, 0, width, height);
			}
			//-----------------------------------
			// draw level name or "paused" on top of the hud
			//-----------------------------------
			if (state == GS_PAUSED) {
				drawPaused(g);
			} else {
				if (showLevelName) {
					drawLevelName(g);

					// Measured from timerStart, which is also reset when play resumes after the
					// pause menu, so that restarts the 2.5 s.
					if (System.currentTimeMillis() - timerStart > 2500) {
						showLevelName = false;
					}
				}
			}

			//
			// draw arrow
			//
			if (showHint) {
				// Down arrow in the lower left corner, shown while the pause menu can be opened.
				g.drawImage(arrowDownImage, 2, height - 7, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			drawTiledBackground(g);
		}
	}

	//
	// load the current level into the center of the level map
	//
	private final boolean loadLevel() {
		InputStream stream;
		DataInputStream dstream;

		try {
			// Level n is read from "0n.blm" below 10 and from "n.blm" otherwise, so level 7 reads
			// 07.blm and level 12 reads 12.blm; after a 4-byte header come 16 rows of 16 tile
			// bytes.
			stream = getClass().getResourceAsStream((currentLevel < 10 ? "0" : "") + currentLevel + ".blm");
			dstream = new DataInputStream(stream);

			// skip header
			dstream.skip(4);

			int startYBlank = 0;
			int startXTile = 0;

			// The 16x16 level is centred: with mapCols 20, startXTile is 2, so columns 0-1 and
			// 18-19 are cleared. Rows above the level are cleared here and rows below after the
			// loop.
			if (mapRows > 16 || mapCols > 16) {
				startXTile = (mapCols - 16) >> 1;
				int blankRows = (mapRows - 16) >> 1;

				// clear the rows above the level
				for (startYBlank = 0; startYBlank < blankRows; startYBlank++) {
					for (int c = 0; c < mapCols; c++) {
						levelMap[startYBlank][c] = Tile_Nothing;
					}
				}
			}

			for (int r = 0; r < 16; r++) {
				int c = 0;

				while (c < startXTile) {
					levelMap[startYBlank][c] = Tile_Nothing;

					c++;
				}

				// Reads one 16-byte level row straight into the map row at the centred column.
				dstream.readFully(levelMap[startYBlank], startXTile, 16);

				c = startXTile + 16;

				while (c < mapCols) {
					levelMap[startYBlank][c] = Tile_Nothing;

					c++;
				}

				startYBlank++;
			}

			// Clears the rest of the map below the level.
			while (startYBlank < mapRows) {
				for (int c = 0; c < mapCols; c++) {
					levelMap[startYBlank][c] = Tile_Nothing;
				}

				startYBlank++;
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			showError("loadCurrentLevel(): " + e.toString());

			// Returns false on any read error after showing the alert; the beam flags are then
			// left as they were.
			return false;
		}

		// A new level starts with no laser beam.
		clearPathFlags();

		return true;
	}

	// remove all laser beam segments
	private final void clearPathFlags() {
		for (int r = 0; r < mapRows; r++) {
			for (int c = 0; c < mapCols; c++) {
				pathFlags[r][c] = 0;
			}
		}
	}

	//
	// scan level data for start, exit, stars and crystals
	//
	private final void scanLevel() {
		// Tile 21 is the start, and Bobby's pixel position is its centre: tile (5, 3) gives (88,
		// 56). starsLeft is only incremented here, so callers zero it first.
		crystalCount = 0;

		for (int r = 0; r < mapRows; r++) {
			for (int c = 0; c < mapCols; c++) {
				byte tile = levelMap[r][c];

				// start position
				if (tile == 21) {
					bobbyTileX = c;
					bobbyTileY = r;
					bobbyX = (bobbyTileX << tileShiftX) + (tileWidth >> 1);
					bobbyY = (bobbyTileY << tileShiftY) + (tileHeight >> 1);
				} else if (tile == Tile_FinishField) {
					finishX = c;
					finishY = r;
				} else if (tile == Tile_EnergyStar) {
					starsLeft++;
				} else if (tile >= 49 && tile <= 52) {
					crystalCount++;
				}
			}
		}

		// The second pass fills the arrays sized by the first, in the same row-major order.
		int crystalIndex = 0;

		crystalPixelX = null;
		crystalPixelY = null;

		crystalPixelX = new int[crystalCount];
		crystalPixelY = new int[crystalCount];

		// store crystal positions for the sparkle effect
		for (int r = 0; r < mapRows; r++) {
			for (int c = 0; c < mapCols; c++) {
				byte tile = levelMap[r][c];

				if (tile >= 49 && tile <= 52) {
					// Top left pixel of the crystal tile; the sparkle is placed 2 px inside it.
					crystalPixelX[crystalIndex] = c << tileShiftX;
					crystalPixelY[crystalIndex] = r << tileShiftY;
					crystalIndex++;
				}
			}
		}
	}

	/**
	 * Stores value big-endian in four bytes, so 0x01020304 becomes 01 02 03 04 at index to index +
	 * 3.
	 */
	private final void writeInt(byte[] array, int index, int value) {
		int writeShift = 24;

		for (int writeI = 0; writeI < 4; writeI++) {
			array[index + writeI] = (byte) (0xff & (value >>> writeShift));
			writeShift -= 8;
		}
	}

	/**
	 * Inverse of writeInt. Each byte is sign-extended by the shift, and the mask keeps only the 8
	 * bits at its own position: byte 0xFF at shift 8 gives 0xFF00, not 0xFFFFFF00.
	 */
	private final int readInt(byte[] array, int index) {
		int readShift = 24;
		int value = 0;

		for (int readI = 0; readI < 4; readI++) {
			value |= ((0xff << readShift) & (array[index + readI] << readShift));
			readShift -= 8;
		}

		return value;
	}

	/**
	 * Record 5 holds 12 bytes: the level to continue with, the total time in ms and the total
	 * steps. exitCode is added to the level, so saveGame(1) after a cleared level resumes at the
	 * next one.
	 */
	private final void saveGame(int exitCode) {
		RecordStore records = null;

		try {
			byte[] bytes = new byte[12];

			// false means the store must already exist, which initRecordStore makes sure of at
			// startup.
			records = RecordStore.openRecordStore("Bobby2Data", false);

			// write level to continue with
			writeInt(bytes, 0, currentLevel + exitCode);

			// write total time
			writeInt(bytes, 4, totalTimeMs);

			// write current steps
			writeInt(bytes, 8, totalSteps);

			// set new record
			records.setRecord(5, bytes, 0, bytes.length);
		} catch (Exception e) {
			showError("saveGame(): " + e.toString());
		} finally {
			// Closing is tried even after a failure, and errors while closing are ignored.
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	/**
	 * Writes 12 zero bytes, so the next loadGame reads level 0 and the main menu shows no
	 * Continue.
	 */
	private final void removeSaveGame() {
		RecordStore records = null;

		try {
			byte[] bytes = new byte[12];

			records = RecordStore.openRecordStore("Bobby2Data", false);

			// set new record
			records.setRecord(5, bytes, 0, bytes.length);
		} catch (Exception e) {
			showError("removeSaveGame(): " + e.toString());
		} finally {
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	/**
	 * Reads record 5 into the saved* fields; the running game takes these values only when
	 * Continue is chosen.
	 */
	private final void loadGame() {
		RecordStore records = null;

		try {
			records = RecordStore.openRecordStore("Bobby2Data", false);

			byte[] bytes = records.getRecord(5);

			// read level
			savedLevel = readInt(bytes, 0);

			// read time
			savedTime = readInt(bytes, 4);

			// read steps
			savedSteps = readInt(bytes, 8);

			totalTimeCode = encodeTime(totalTimeMs);
		} catch (Exception e) {
			showError("loadGame(): " + e.toString());
		} finally {
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	//
	// load name, level times and highscores
	//
	private final void loadHighScores() {
		// Record 2 is the 6-byte name, record 3 holds 30 entries of 14 bytes (time, steps, name),
		// and record 4 holds 10 entries of 15 bytes (level byte, time, steps, name). Example:
		// level 3's steps start at byte 2 * 14 + 4 = 32 of record 3.
		RecordStore records = null;

		try {
			records = RecordStore.openRecordStore("Bobby2Data", false);

			// load player name
			byte[] nameBytes = records.getRecord(2);

			for (int i = 0; i < 6; i++) {
				// Names are stored one byte per char.
				playerName[i] = (char) nameBytes[i];
			}

			// load levels record
			int level;
			int index = 0;
			byte[] timeData = records.getRecord(3);

			for (level = 0; level < 30; level++) {
				bestTimes[level] = readInt(timeData, index);
				bestSteps[level] = readInt(timeData, index + 4);

				for (int i = 0; i < 6; i++) {
					levelNames[level][i] = (char) timeData[index + 4 + 4 + i];
				}

				index += 4 + 4 + 6;
			}

			// load player record
			int playerIndex = 0;
			byte[] rankData = records.getRecord(4);

			for (int rank = 0; rank < 10; rank++) {
				// read level
				scoreLevels[rank] = rankData[playerIndex];

				// read time
				scoreTimes[rank] = readInt(rankData, playerIndex + 1);

				// read steps
				scoreSteps[rank] = readInt(rankData, playerIndex + 1 + 4);

				for (int i = 0; i < 6; i++) {
					scoreNames[rank][i] = (char) rankData[playerIndex + 1 + 4 + 4 + i];
				}

				playerIndex += 1 + 4 + 4 + 6;
			}
		} catch (Exception e) {
			showError("loadHighScore(): " + e.toString());
		} finally {
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	//
	// save current highscore data to records
	//
	private final void saveHighScores() {
		// Rewrites records 2 to 4 in full, in the layout loadHighScores reads; the (byte) casts
		// keep only the low 8 bits of each char.
		RecordStore records = null;

		try {
			int storeNumber;

			records = RecordStore.openRecordStore("Bobby2Data", false);

			// save current name
			byte[] nameBytes = new byte[6];

			for (storeNumber = 0; storeNumber < 6; storeNumber++) {
				nameBytes[storeNumber] = (byte) playerName[storeNumber];
			}

			records.setRecord(2, nameBytes, 0, 6);

			// save levels times
			int index = 0;
			byte[] levelTimeData = new byte[(4 + 4 + 6) * 30];

			for (int level = 0; level < 30; level++) {
				writeInt(levelTimeData, index, bestTimes[level]);
				writeInt(levelTimeData, index + 4, bestSteps[level]);

				for (int i = 0; i < 6; i++) {
					levelTimeData[index + 4 + 4 + i] = (byte) levelNames[level][i];
				}

				// 14 = 4 + 4 + 6, the size of one level entry.
				index += 14;
			}

			records.setRecord(3, levelTimeData, 0, levelTimeData.length);

			// save player score
			int rankIndex = 0;
			byte[] rankData = new byte[(1 + 4 + 4 + 6) * 10];

			for (int rank = 0; rank < 10; rank++) {
				// save level
				rankData[rankIndex] = scoreLevels[rank];

				// save time
				writeInt(rankData, rankIndex + 1, scoreTimes[rank]);

				// save steps
				writeInt(rankData, rankIndex + 1 + 4, scoreSteps[rank]);

				for (int i = 0; i < 6; i++) {
					rankData[rankIndex + 1 + 4 + 4 + i] = (byte) scoreNames[rank][i];
				}

				rankIndex += 1 + 4 + 4 + 6;
			}

			records.setRecord(4, rankData, 0, rankData.length);
		} catch (Exception e) {
			showError("saveHighScore(): " + e.toString());
		} finally {
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	//
	// save options to records
	//
	private final void saveOptions() {
		// Record 1 holds one byte, 1 for sound on and 0 for off.
		RecordStore records = null;

		try {
			records = RecordStore.openRecordStore("Bobby2Data", false);

			byte[] optionsBytes = new byte[1];

			if (soundOn) {
				optionsBytes[0] = 1;
			} else {
				optionsBytes[0] = 0;
			}

			records.setRecord(1, optionsBytes, 0, optionsBytes.length);
		} catch (Exception e) {
			showError("saveOptions(): " + e.toString());
		} finally {
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	//
	// load options from records
	//
	private final void loadOptions() {
		RecordStore records = null;

		try {
			records = RecordStore.openRecordStore("Bobby2Data", false);

			byte[] optionsBytes = records.getRecord(1);

			// Any value other than 1 means off.
			if (optionsBytes[0] == 1) {
				soundOn = true;
			} else {
				soundOn = false;
			}
		} catch (Exception e) {
			showError("loadOptions(): " + e.toString());
		} finally {
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	/**
	 * Record ids are given out from 1 in the order of addRecord, so the adds below must keep this
	 * order: 1 options, 2 name, 3 level times, 4 highscores, 5 saved game.
	 */
	private final void initRecordStore() {
		RecordStore records = null;

		try {
			records = RecordStore.openRecordStore("Bobby2Data", true);

			// check for record count
			int recordCount = records.getNumRecords();

			// wrong record count
			if (recordCount != 0 && recordCount != 5) {
				// A store with any other number of records is deleted and rebuilt, and its data is
				// lost.
				records.closeRecordStore();

				records = null;
				RecordStore.deleteRecordStore("Bobby2Data");
				records = RecordStore.openRecordStore("Bobby2Data", true);
			}

			if (records.getNumRecords() == 0) {
				// full reset, write new data
				// record_Options = 1 byte
				byte[] optionsBytes = new byte[1];

				if (soundOn) {
					optionsBytes[0] = 1;
				} else {
					optionsBytes[0] = 0;
				}

				records.addRecord(optionsBytes, 0, optionsBytes.length);

				// record_Name = 6 bytes
				byte[] nameBytes = {' ', ' ', ' ', ' ', ' ', ' '};

				records.addRecord(nameBytes, 0, nameBytes.length);

				// record_LevelTimes = 30 * (4 bytes level time + 4 bytes steps + 6 bytes name)
				int entryIndex = 0;
				byte[] levelTimeData = new byte[(4 + 4 + 6) * 30];
				// Time 0 and steps 0 mark an empty entry.
				int timeSteps = 0;

				for (int level = 0; level < 30; level++) {
					writeInt(levelTimeData, entryIndex, timeSteps);
					writeInt(levelTimeData, entryIndex + 4, 0);

					System.arraycopy(nameBytes, 0, levelTimeData, entryIndex + 4 + 4, 6);

					entryIndex += 4 + 4 + 6;
				}

				records.addRecord(levelTimeData, 0, levelTimeData.length);

				// record_PlayerScore = 10 * (1 byte level + 4 bytes time + 4 bytes steps + 6 bytes player name)
				entryIndex = 0;
				byte[] rankData = new byte[(1 + 4 + 4 + 6) * 10];

				for (int rank = 0; rank < 10; rank++) {
					// level
					rankData[entryIndex] = 0;

					// time & steps
					writeInt(rankData, entryIndex + 1, timeSteps);		// time
					writeInt(rankData, entryIndex + 1 + 4, 0);	// steps

					// name
					System.arraycopy(nameBytes, 0, rankData, entryIndex + 1 + 4 + 4, 6);

					entryIndex += 1 + 4 + 4 + 6;
				}

				records.addRecord(rankData, 0, rankData.length);

				// savegame = 12 bytes
				byte[] saveBytes = new byte[12];

				// All zeros means level 0, so there is no saved game.
				records.addRecord(saveBytes, 0, saveBytes.length);
			}
		} catch (Exception e) {
			showError("initRMS(): " + e.toString());
		} finally {
			try {
				if (records != null) {
					records.closeRecordStore();

					records = null;
				}
			} catch (Exception recordException) {
			}
		}
	}

	//
	// start new game
	//
	private final void startNewGame() {
		// Resets the run totals before startLevel; Continue sets them from the saved game instead.
		currentLevel = 1;
		totalTimeMs = 0;
		totalSteps = 0;

		startLevel();
	}

	//
	// start current level
	//
	private final void startLevel() {
		// Used for new levels and restarts alike; the run totals are not touched here.
		steps = 0;
		starsLeft = 0;
		showHud = true;
		mapView = false;

		// The order matters: loadLevel fills levelMap, scanLevel finds the start, exit, stars and
		// crystals, and centerView then uses Bobby's new position.
		loadLevel();
		scanLevel();
		centerView();

		System.gc();

		bobbyState = 6;	// Bobby fade animation
		animReverse = false;
		skipAnim = false;
		bobbyFrame = 9;	// counts down through the fade frames

		moveTicks = 0;
		sliding = false;
		pendingUse = false;
		idleTicks = 0;
		// Bobby and input stay still for 16 ticks before the fade-in starts, because
		// updatePlayfield returns early during the delay.
		actionDelay = 16;
		// No action runs when this delay ends.
		pendingAction = -1;

		keyCountA = 0;
		keyCountB = 0;
		keyCountC = 0;

		// -1 in the x field marks each of these as unset; only the x field is ever checked.
		trapX = -1;
		stoneX = -1;
		crystalX = -1;
		meltTileX = -1;

		sparkleX = -1;
		finishFrame = 0;
		animPhase = false;

		// Forgets every buffer cell, so invalidateRegion redraws the whole view for the new level.
		resetTileCache();
		invalidateRegion(scrollX, scrollY);

		// start level music
		if (soundOn) {
			stopMusic();
			playMusic("/ingame.mid", true);
		}

		// The level timer starts at 0 here, so it includes the start delay and the fade-in.
		elapsedMillis = 0;
		timerStart = System.currentTimeMillis();

		showHint = true;
		showLevelName = true;
	}

	//
	// one game tick while playing
	//
	private final void updatePlayfield() {
		// move snowflakes
		int snowStep = 1;

		// Snow falls 1 px per tick, 0 px while the view scrolls down and 2 px while it scrolls up.
		if (prevScrollY < scrollY) {
			snowStep--;
		} else if (prevScrollY > scrollY) {
			snowStep++;
		}

		for (int snowCount = 0; snowCount < 5; snowCount++) {
			// A flake below the screen restarts at a random x at or just above the top edge.
			if (snowY[snowCount] > height) {
				snowX[snowCount] = Math.abs(random.nextInt()) % width;
				snowY[snowCount] = -Math.abs(random.nextInt()) % 10;
			}

			// nextInt() % 2 is -1, 0 or 1, a random sideways drift.
			snowX[snowCount] += random.nextInt() % 2;
			snowY[snowCount] += snowStep;
		}

		prevScrollY = scrollY;

		//
		// animate sparkle
		//
		if (sparkleX != -1) {
			sparkleTimer++;

			// Sparkle frames run 0 up to 4 and back down, one step every second tick. Going below
			// 0 ends the sparkle by setting sparkleX to -1.
			if (sparkleTimer >= 2) {
				sparkleTimer = 0;

				if (sparkleGrowing) {
					sparkleFrame++;

					if (sparkleFrame > 4) {
						sparkleFrame = 3;
						sparkleGrowing = false;
					}
				} else {
					sparkleFrame--;

					if (sparkleFrame < 0) {
						sparkleX = -1;
					}
				}
			}
		} else if (crystalCount > 0) {
			// About one chance in 80 per tick to start a sparkle; up to three random crystals are
			// tried, and the first whose top left pixel is inside the view is taken.
			if (random.nextInt() % 80 == 0) {
				int sparkleCount = 0;

				do {
					int index = Math.abs(random.nextInt()) % crystalCount;

					if (crystalPixelX[index] >= scrollX && crystalPixelX[index] <= scrollX + viewWidth - 1 && crystalPixelY[index] >= scrollY && crystalPixelY[index] <= scrollY + viewHeight - 1) {
						// The 8x8 sparkle sits 2 px inside the 16x16 crystal tile.
						sparkleX = crystalPixelX[index] + 2;
						sparkleY = crystalPixelY[index] + 2;
						sparkleFrame = 0;
						sparkleTimer = 0;
						sparkleGrowing = true;

						break;
					}

					sparkleCount++;
				} while (sparkleCount < 3);
			}
		}

		//
		// melt the ice block hit by the laser
		//
		if (crystalX != -1 && meltTileX != -1) {
			// This runs only while Bobby stands on a crystal whose beam hits a block. The tile
			// steps up by one every 11 ticks until it reaches 63, the melted block, so a block
			// starting at 59 takes 4 steps, about 44 ticks. Bobby cannot start a move meanwhile,
			// because tryMoveBobby requires meltTileX == -1.
			meltTicks++;

			if (meltTicks > 10) {
				meltTicks = 0;

				byte tile = (byte) (levelMap[meltTileY][meltTileX] + 1);

				// Clamps at 63, the melted block, which canMove lets Bobby walk onto.
				if (tile > 62) {
					tile = 63;
				}

				levelMap[meltTileY][meltTileX] = tile;

				// fully melted, the laser continues
				if (tile == 63) {
					meltTileX = -1;
					// With meltTileX cleared, the beam is traced again from the same crystal and
					// may now run past the melted tile, possibly to the next ice block.
					tracePath();
				}

				if (meltTileX == -1) {
					// The view returns to Bobby once melting ends; if tracePath set meltTileX
					// again, the view stays where it is.
					centerView();
				}

				// Redraws the changed tile, along with anything newly scrolled into view.
				invalidateRegion(scrollX, scrollY);
			}
		}

		//
		// update action delay and process actions
		//
		if (actionDelay > 0) {
			//
			// animate finish field
			//
			animateTiles();

			// Each pending action runs once, on the tick the delay reaches 0.
			actionDelay--;

			if (actionDelay == 0) {
				switch (pendingAction) {
				case 0:
					// Lets the death music finish before the level restarts.
					waitForMusic();
					startLevel();

					break;

				case 1:
					checkScoreQualifies();

					break;
				}
			}

			// No input, movement or scrolling happens during the delay.
			return;
		}

		// Keeps the scroll from before this tick, to find out at the end whether new border tiles
		// must be drawn.
		int prevX = scrollX;
		int prevY = scrollY;

		// left soft key opens the pause menu
		if (showHint && leftSoftPressed) {
			leftSoftPressed = false;
			showPauseMenu();

			return;
		}

		//
		// start a new move when Bobby stands on a tile
		//
		if ( (bobbyState <= 4) && (moveTicks == 0)) {
			// pendingUse makes handleTile run once, halfway into the new tile. Sliding shows frame
			// 1, and walking starts from frame 3.
			if (tryMoveBobby()) {
				pendingUse = true;
				bobbyFrame = (sliding ? 1 : 3);
			} else if (idleTicks == 0) {
				// On the first tick after a move the frame returns to 3; later idle ticks leave it
				// alone.
				bobbyFrame = 3;
			}
		}

		//
		// animate bobby (always execute for death sequence)
		//
		animateBobby();

		//
		// run move
		//
		if (moveTicks != 0) {
			// apply the entered tile's effect halfway through the move
			if (pendingUse && moveTicks == tileWidth/2) {
				pendingUse = false;

				// At moveTicks 8 Bobby is exactly on the tile border, so the tile he left has its
				// trap closed or stone turned while he is already over the next one.
				handleTile();
			}

			idleTicks = 0;

			// One pixel per tick, so a tile move takes 16 ticks.
			advanceMove(false);

			//
			// center view on bobby
			//
			if (meltTileX == -1) {
				// The view follows Bobby pixel by pixel unless it is held on a melting block.
				centerView();
			}
		} else if ((bobbyState < 4) && (++idleTicks >= 160)) {
			// bobby was idle for too long, perform an idle animation
			bobbyState = 4;
			bobbyFrame = 0;
			animReverse = true;
		}

		//
		// map view scrolling and toggling
		//
		if (meltTileX == -1) {
			// The view stays on a melting block: neither centring nor map scrolling runs while
			// meltTileX is set.
			updateViewScroll();
		}

		//
		// animate the exit field
		//
		animateTiles();

		//
		// draw tiles scrolled into view
		//
		if (scrollX != prevX || scrollY != prevY) {
			// Scrolling moves the view only a few pixels, so drawing the border tiles of the view
			// covers what came into view; 999 lifts the tile limit.
			drawDirtyTiles(scrollX, scrollY, 999);
		}
	}

	/**
	 * Does nothing in map view. The result is clamped to the map: with viewWidth 176, maxScrollX
	 * 80 and bobbyX 24, scrollX is 24 - 88 = -64 and becomes 0.
	 */
	private final void centerView() {
		if (!mapView) {
			scrollX = bobbyX - (viewWidth >> 1);
			scrollY = bobbyY - (viewHeight >> 1);

			if (scrollX < 0) {
				scrollX = 0;
			} else if (scrollX > maxScrollX) {
				scrollX = maxScrollX;
			}

			if (scrollY < 0) {
				scrollY = 0;
			} else if (scrollY > maxScrollY) {
				scrollY = maxScrollY;
			}
		}
	}

	/**
	 * numbersImage holds 5-px digit glyphs 0 to 9 side by side; each digit is clipped to 5x8 and
	 * the image is shifted left by digit * 5. Digits are drawn right to left 6 px apart with
	 * leading zeros, and digits past digitCount are dropped: value 7 with digitCount 2 at x 2
	 * draws 7 at x 8 and 0 at x 2.
	 */
	private final void drawDigits(Graphics g, int x, int y, int value, int digitCount) {
		int mult = 10;
		int div = 1;

		int pos = x + 6 * (digitCount - 1);

		for (int i = 0; i < digitCount; i++) {
			g.setClip(pos, y, 5, 8);

			g.drawImage(numbersImage, pos - (value % mult) / div * 5, y, Graphics.LEFT | Graphics.TOP);

			pos -= 6;

			div = mult;
			mult *= 10;
		}
	}

	//
	// draw timer, stars, map marker and keys
	//
	private final void drawHud(Graphics g) {
		int sx;

		// draw the timer
		int ds = 0;

		// While playing, the clock runs live; otherwise it shows the time held by pauseTimer.
		if (state == GS_PLAYFIELD) {
			ds = (int) (System.currentTimeMillis() - timerStart + elapsedMillis);
		} else {
			ds = (int) elapsedMillis;
		}

		// extract minutes and seconds
		int min = ds / 60000;

		// Example: 83456 ms gives 1 minute with 23456 ms left over, which is 23 seconds.
		ds = ds % 60000;

		drawDigits(g, 2, 2, min, 2);

		// draw the seconds
		min = ds / 1000;
		// ds now holds whole seconds, used for the blinking colon.
		ds = min;

		drawDigits(g, 20, 2, min, 2);

		// draw the colon every second
		if (state != GS_PLAYFIELD || (ds % 2 == 0)) {
			// While playing, the colon shows on even seconds; when the clock is stopped it always
			// shows.
			g.setClip(14, 2, 5, 8);

			// the colon is the glyph after the ten digits
			g.drawImage(numbersImage, 14 - 10 * 5, 2, Graphics.LEFT | Graphics.TOP);
		}

		//
		// draw stars
		//
		sx = width - 12 - 2;

		// hudImage layout: a 12-px star at 0, a 15-px map marker at 12, then three 8-px key icons
		// at 27, 35 and 43.
		g.setClip(sx, 2, 12, 11);
		g.drawImage(hudImage, sx, 2, Graphics.LEFT | Graphics.TOP);

		// The star count sits just left of the star icon.
		sx -= 12 + 2;

		// draw remaining stars
		drawDigits(g, sx, 2 + 3, starsLeft, 2);

		//
		// map marker
		//
		if (mapView) {
			// Map marker centred at the top of the screen.
			sx = (width - 15) >> 1;

			g.setClip(sx, 2, 15, 13);

			g.drawImage(hudImage, sx - 12, 2, Graphics.LEFT | Graphics.TOP);
		}

		// Keys are drawn in a row below the star, starting at the right edge.
		sx = width - 8 - 2;

		//
		// key A
		//
		if (keyCountA > 0) {
			g.setClip(sx, 2 + 14, 8, 13);

			g.drawImage(hudImage, sx - (12 + 15), 2 + 14, Graphics.LEFT | Graphics.TOP);

			// Key icons stack leftwards 10 px apart, in the order A, B, C.
			sx -= 8 + 2;
		}

		//
		// key B
		//
		if (keyCountB > 0) {
			g.setClip(sx, 2 + 14, 8, 13);

			g.drawImage(hudImage, sx - ( (12 + 15) + 8), 2 + 14, Graphics.LEFT | Graphics.TOP);

			sx -= 8 + 2;
		}

		//
		// key C
		//
		if (keyCountC > 0) {
			g.setClip(sx, 2 + 14, 8, 13);

			g.drawImage(hudImage, sx - ( (12 + 15) + 8 + 8), 2 + 14, Graphics.LEFT | Graphics.TOP);

			sx -= 8 + 2;
		}
	}

	//
	// pack a time in milliseconds as minutes, seconds and hundredths
	//
	private final int encodeTime(int time) {
		// read minutes, seconds and miliseconds
		int timeMin = time / 60000;
		int timeMs = time % 60000;
		int timeSec = timeMs / 1000;

		timeMs = timeMs % 1000;

		// Example: 83456 ms is 1 min, 23 s and 456 ms, giving 45 hundredths and (1 << 16) | (23 <<
		// 8) | 45. Two codes compare as ints in the same order as the times, because seconds and
		// hundredths each stay below 256.
		return (timeMin << 16) | (timeSec << 8) | (timeMs / 10);
	}

	/**
	 * Walking, idle and fade strips use 18x25 frames placed 9 px left of and 17 px above bobbyX,
	 * bobbyY; frame n starts at n * 18 px, computed as (n << 4) + (n << 1).
	 */
	private final void drawBobby(Graphics g, int scrollX, int scrollY) {
		int sx;
		int sy;

		if (bobbyState != 5) {
			sx = bobbyX - 9 - scrollX;
			sy = bobbyY - 17 - scrollY;

			g.setClip(sx, sy, 18, 25);

			g.drawImage(bobbySprites[bobbyState], sx - ( (bobbyFrame << 4) + (bobbyFrame << 1)), sy, Graphics.LEFT | Graphics.TOP);
		} else {
			// Death frames are 22x27 and sit 2 px further left and up; n * 22 is computed as 16n +
			// 8n - 2n.
			sx = bobbyX - 11 - scrollX;
			sy = bobbyY - 19 - scrollY;

			g.setClip(sx, sy, 22, 27);

			g.drawImage(bobbySprites[bobbyState], sx - ( (bobbyFrame << 4) + (bobbyFrame << 3) - (bobbyFrame << 1)), sy, Graphics.LEFT | Graphics.TOP);
		}
	}

	//
	// apply the effect of the tile Bobby is entering
	//
	private final void handleTile() {
		// bobbyTileX and bobbyTileY already point at the tile being entered, because tryMoveBobby
		// updates them when the move starts.
		byte tile = levelMap[bobbyTileY][bobbyTileX];

		// trapX and stoneX hold the tile Bobby just left. Its trap closes, or its stone or
		// mirror turns, now, when Bobby is halfway onto the next tile and off it. Only one can be
		// pending, since each tile type sets just one of them.
		if (trapX != -1) {
			levelMap[trapY][trapX] = 31;

			invalidateRegion(scrollX, scrollY);

			trapX = -1;
		} else if (stoneX != -1) {
			// false means mirrors turn here too, unlike the rotation triggered by a switch.
			levelMap[stoneY][stoneX] = rotateTile(levelMap[stoneY][stoneX], false);

			invalidateRegion(scrollX, scrollY);

			stoneX = -1;
		}

		// laser goes off when leaving the crystal
		if (crystalX != -1) {
			crystalX = -1;

			clearPathFlags();
			invalidateRegion(scrollX, scrollY);
		}

		//
		// treasures and keys
		//
		if (tile == 22) {
			// An active switch turns every stone and toggles every switch in the map, this one
			// included.
			toggleAllSwitches();
		} else if (tile >= 32 && tile <= 37) {
			collectPickup(tile);
		} else if (tile == Tile_EnergyStar) {
			starsLeft--;
			// Tile 20 replaces the collected star.
			levelMap[bobbyTileY][bobbyTileX] = 20;

			invalidateRegion(scrollX, scrollY);
		} else if (tile == 30) {
			// The trap is armed on entry and becomes 31 when Bobby leaves, during his next move.
			trapX = bobbyTileX;
			trapY = bobbyTileY;
		} else if (tile >= 24 && tile <= 29) {
			stoneX = bobbyTileX;
			stoneY = bobbyTileY;
		} else if (tile >= 49 && tile <= 52) {
			crystalX = bobbyTileX;
			crystalY = bobbyTileY;

			if (soundOn) {
			}

			// Traces the beam from this crystal; hitting an ice block starts melting it, and Bobby
			// cannot start a move until the block has melted.
			tracePath();

			invalidateRegion(scrollX, scrollY);
		} else if (tile >= 45 && tile <= 48) {
			// Mirrors turn when Bobby leaves them, like stones.
			stoneX = bobbyTileX;
			stoneY = bobbyTileY;
		} else if (tile == 31) {
			//
			// closed trap
			//
			showHint = false;
			showHud = false;

			// Stops the clock now, so this failed attempt's time is still added to the run total.
			stopLevelTimer();

			// Ends the move here; pendingAction 0 restarts the level after the death animation and
			// delay.
			moveTicks = 0;
			bobbyState = 5;
			pendingAction = 0;
			bobbyFrame = -1;	// start death sequence

			//
			// start death music
			//
			if (soundOn) {
				playMusic("/death.mid", false);
			}

		} else if (starsLeft == 0 && tile == Tile_FinishField) {
			showHint = false;
			showHud = false;

			stopLevelTimer();

			// A level's steps count toward the run only when the level is cleared.
			totalSteps += steps;
			gameWon = true;
			// State 6 has no direction, so the move is finished in the saved one.
			savedBobbyState = bobbyState;
			bobbyState = 6;
			bobbyFrame = -1;	// start finish sequence
			animReverse = true;

			//
			// start cleared music
			//
			if (soundOn) {
				playMusic("/cleared.mid", false);
			}
		}
	}

	/**
	 * Uses skipItems true, so mirrors stay as they are.
	 */
	private final void toggleAllSwitches() {
		for (int r = 0; r < mapRows; r++) {
			for (int c = 0; c < mapCols; c++) {
				levelMap[r][c] = rotateTile(levelMap[r][c], true);
			}
		}

		invalidateRegion(scrollX, scrollY);
	}

	/**
	 * Returns the tile after one turn: switches 22 and 23 swap, 28 and 29 swap, corner stones
	 * cycle 24 to 27 and back to 24, and mirrors cycle 45 to 48 unless skipItems is set. Any other
	 * tile comes back unchanged.
	 */
	private final byte rotateTile(byte tile, boolean skipItems) {
		byte tile2;

		// toggle red switch
		if (tile == 23) {
			tile2 = 22;
		} else if (tile == 22) {
			tile2 = 23;
		}

		// rotate hor/vert stone
		else if (tile == 28) {
			tile2 = 29;
		} else if (tile == 29) {
			tile2 = 28;
		}

		// rotate corner stone
		else if (tile >= 24 && tile <= 27) {
			tile2 = (byte) (tile + 1);

			if (tile2 > 27) {
				tile2 = 24;
			}
		}

		// rotate mirror
		else if (!skipItems && (tile >= 45 && tile <= 48)) {
			tile2 = (byte) (tile + 1);

			if (tile2 > 48) {
				tile2 = 45;
			}

			if (soundOn) {
			}
		} else {
			tile2 = tile;
		}

		return tile2;
	}

	/**
	 * 32, 34 and 36 add a key of one colour, while 33, 35 and 37 are the matching locks and use a
	 * key up. Either way the tile becomes 18.
	 */
	private final void collectPickup(byte tile) {
		boolean soundCollect = false;

		if (tile == 32) {
			keyCountA++;
		} else if (tile == 34) {
			keyCountB++;
		} else if (tile == 36) {
			keyCountC++;
		} else if (tile == 33) {
			keyCountA--;

			soundCollect = true;
		} else if (tile == 35) {
			keyCountB--;

			soundCollect = true;
		} else if (tile == 37) {
			keyCountC--;

			soundCollect = true;
		}

		if (soundCollect && soundOn) {
		}

		levelMap[bobbyTileY][bobbyTileX] = 18;

		invalidateRegion(scrollX, scrollY);
	}

	//
	// check both next and current tile
	//
	private final boolean canMove(int dx, int dy) {
		boolean next = true;
		boolean current = true;

		byte nextTile = levelMap[bobbyTileY + dy][bobbyTileX + dx];

		// melted ice block
		if (nextTile == 63) {
			return true;
		}

		// wall
		if ((nextTile < 18) || (nextTile >= 59)) {
			// Nothing below 18 or from 59 up can be entered; 59 to 62 are the ice blocks that melt
			// to 63.
			return false;
		}

		byte currentTile = levelMap[bobbyTileY][bobbyTileX];

		//
		// check next block
		//
		if (nextTile == 28) {
			// Entering checks the side Bobby comes from. 28 passes only horizontal moves and 29
			// only vertical ones. Open sides of the corner stones: 24 right and bottom, 25 left
			// and bottom, 26 left and top, 27 right and top. So 24 is entered by moving left or
			// moving up.
			next = (dx != 0);
		} else if (nextTile == 29) {
			next = (dy != 0);
		} else if (nextTile == 24) {
			next = (dx == -1 || dy == -1);
		} else if (nextTile == 25) {
			next = (dx == 1 || dy == -1);
		} else if (nextTile == 26) {
			next = (dx == 1 || dy == 1);
		} else if (nextTile == 27) {
			next = (dx == -1 || dy == 1);
		}

		if (!next) {
			return false;
		}

		//
		// check last block
		//
		if (currentTile == 28) {
			// Leaving uses the same open sides in the other direction, so 24 is left by moving
			// right or moving down.
			current = (dx != 0);
		} else if (currentTile == 29) {
			current = (dy != 0);
		} else if (currentTile == 24) {
			current = (dx == 1 || dy == 1);
		} else if (currentTile == 25) {
			current = (dx == -1 || dy == 1);
		} else if (currentTile == 26) {
			current = (dx == -1 || dy == -1);
		} else if (currentTile == 27) {
			current = (dx == 1 || dy == -1);
		}

		if (!current) {
			return false;
		}

		//
		// locks need a matching key
		//
		if (nextTile == 33) {
			// A lock is passable only with at least one key of its colour; handleTile then uses
			// the key up.
			next = (keyCountA > 0);
		} else if (nextTile == 35) {
			next = (keyCountB > 0);
		}

		if (nextTile == 37) {
			next = (keyCountC > 0);
		}

		if (!next) {
			return false;
		}

		//
		// ice: Bobby slides on
		//
		if (nextTile == 38) {
			// Side effect: stepping onto ice (38) sets sliding, which tryMoveBobby cleared just
			// before. Following moves then slide.
			sliding = true;
		}

		return next;
	}

	// trace the laser beam from the crystal Bobby stands on
	private final void tracePath() {
		// Crystals 49 to 52 map to directions 0 west, 1 north, 2 east and 3 south. Mirrors turn
		// the direction as the beam goes.
		int direction = levelMap[crystalY][crystalX] - 49;

		// remove the previous beam
		clearPathFlags();

		// The crystal's own tile gets no beam; tracing starts at the next tile.
		int px = crystalX;
		int py = crystalY;

		// The loop ends at the map edge, at an ice block, at the back of a mirror, or when a
		// segment repeats.
		while (true) {
			int xd = 0;
			int yd = 0;

			switch (direction) {
			case 0: // 49 Western direction
				xd = -1;

				break;

			case 1: // 50 Northern direction
				yd = -1;

				break;

			case 2: // 51 Eastern direction
				xd = 1;

				break;

			default: // 52 Southern direction
				yd = 1;

				break;
			}

			// check overflow
			px += xd;
			py += yd;

			// The beam crosses every tile other than ice blocks and mirrors, walls included.
			if (px < 0 || px >= mapCols || py < 0 || py >= mapRows) {
				return;
			}

			byte newTile = levelMap[py][px];

			// beam hits an ice block, start melting it
			if (newTile >= 59 && newTile <= 62) {
				// Only the first ice block is marked; updatePlayfield then melts it step by step.
				meltTileX = px;
				meltTileY = py;
				meltTicks = 0;

				// scroll the ice block into view if needed
				int visiblePX = (px << tileShiftX);
				int visiblePY = (py << tileShiftY);

				// If any part of the block is outside the view, the view jumps to centre on it and
				// is redrawn in full with invalidateRegion.
				if (visiblePX < scrollX || visiblePX + tileWidth - 1 > scrollX + viewWidth
						|| visiblePY < scrollY || visiblePY + tileHeight - 1 > scrollY + viewHeight) {
					scrollX = visiblePX - (viewWidth >> 1);
					scrollY = visiblePY - (viewHeight >> 1);

					if (scrollX < 0) {
						scrollX = 0;
					} else if (scrollX > maxScrollX) {
						scrollX = maxScrollX;
					}

					if (scrollY < 0) {
						scrollY = 0;
					} else if (scrollY > maxScrollY) {
						scrollY = maxScrollY;
					}

					// update viewport
					invalidateRegion(scrollX, scrollY);
				}

				return;
			}

			byte beamFlag;

			// mirrors deflect the beam or block it from the back
			if (newTile == 45) {
				// Mirror 45 turns a westward beam south and a northward beam east; a beam going
				// east or south hits its back and stops. Each of the other mirrors likewise turns
				// two directions and stops the other two.
				beamFlag = 16;

				if (direction == 0) {
					direction = 3;
				} else if (direction == 1) {
					direction = 2;
				} else {
					return;
				}
			} else if (newTile == 46) {
				beamFlag = 32;

				if (direction == 2) {
					direction = 3;
				} else if (direction == 1) {
					direction = 0;
				} else {
					return;
				}
			} else if (newTile == 47) {
				beamFlag = 4;

				if (direction == 2) {
					direction = 1;
				} else if (direction == 3) {
					direction = 0;
				} else {
					return;
				}
			} else if (newTile == 48) {
				beamFlag = 8;

				if (direction == 0) {
					direction = 1;
				} else if (direction == 3) {
					direction = 2;
				} else {
					return;
				}
			} else {
				// Straight segments use flag 1 for horizontal and 2 for vertical, and mirrors use
				// 4, 8, 16 and 32; drawTile draws bit i as tile 53 + i.
				beamFlag = (byte) (xd != 0 ? 1 : 2);
			}

			// stop the moment the beam runs in a loop
			if ((pathFlags[py][px] & beamFlag) != 0) {
				// The same segment on the same tile means the beam has looped back on itself, and
				// without this check the loop would never end.
				break;
			}

			pathFlags[py][px] |= beamFlag;
		}
	}

	//
	// scroll in map view, fire toggles map view
	//
	private final void updateViewScroll() {
		// if enabled, scroll by keys
		if (mapView) {
			// Scrolls 4 px per tick in one direction at a time, checking left, right, up, then
			// down. The keys are not consumed, so holding one keeps scrolling.
			int nextScrollX = scrollX;
			int nextScrollY = scrollY;

			int step = 4;

			if (leftPressed) {
				nextScrollX -= step;
			} else if (rightPressed) {
				nextScrollX += step;
			} else if (upPressed) {
				nextScrollY -= step;
			} else if (downPressed) {
				nextScrollY += step;
			}

			if (nextScrollX < 0) {
				nextScrollX = 0;
			} else if (nextScrollX > maxScrollX) {
				nextScrollX = maxScrollX;
			}

			if (nextScrollY < 0) {
				nextScrollY = 0;
			} else if (nextScrollY > maxScrollY) {
				nextScrollY = maxScrollY;
			}

			//
			// prepare field redraw
			//
			if (scrollX != nextScrollX || scrollY != nextScrollY) {
				scrollX = nextScrollX;
				scrollY = nextScrollY;

				invalidateRegion(scrollX, scrollY);
			}
		}

		// Fire is consumed, so each press toggles map view once.
		if (firePressed) {
			firePressed = false;

			mapView = !mapView;

			if (!mapView) {
				// Leaving map view snaps back to Bobby and redraws the whole view.
				centerView();

				invalidateRegion(scrollX, scrollY);
			}
		}
	}

	/**
	 * On success, Bobby's tile is already the target and moveTicks is 16; advanceMove then does
	 * the pixel movement.
	 */
	private final boolean tryMoveBobby() {
		byte tile = levelMap[bobbyTileY][bobbyTileX];

		// Cleared on each call and set again by the ice branch or by canMove. On ice in a walking
		// state, Bobby keeps his direction without input; if that way is blocked he stops, and the
		// keys apply.
		sliding = false;

		// on ice Bobby keeps sliding in his direction
		if ((bobbyState < 4) && (tile == 38)) {
			int moveX = 0;
			int moveY = 0;

			switch (bobbyState) {
			case 0:
				moveX = -1;

				break;

			case 1:
				moveX = 1;

				break;

			case 2:
				moveY = -1;

				break;

			case 3:
				moveY = 1;

				break;
			}

			if (canMove(moveX, moveY)) {
				bobbyTileX += moveX;
				bobbyTileY += moveY;

				sliding = true;
			}
		}

		// sliding
		if (sliding) {
			// Sliding moves are not counted in steps.
			moveTicks = tileWidth;

			return true;
		}

		// no ice block melting and not in map view
		if (meltTileX == -1 && !mapView) {
			// No new moves start while a block melts or while map view is on.
			if (leftPressed) {
				if (canMove(-1, 0)) {
					// steps grows only when the direction differs from Bobby's current state, so a
					// straight run of moves counts once.
					if (bobbyState != 0) {
						steps++;
					}

					bobbyTileX--;
					bobbyState = 0;

					moveTicks = tileWidth;

					return true;
				}
			} else if (rightPressed) {
				if (canMove(1, 0)) {
					if (bobbyState != 1) {
						steps++;
					}

					bobbyTileX++;
					bobbyState = 1;

					moveTicks = tileWidth;

					return true;
				}
			} else if (upPressed) {
				if (canMove(0, -1)) {
					if (bobbyState != 2) {
						steps++;
					}

					bobbyTileY--;
					bobbyState = 2;

					moveTicks = tileWidth;

					return true;
				}
			} else if (downPressed) {
				if (canMove(0, 1)) {
					if (bobbyState != 3) {
						steps++;
					}

					bobbyTileY++;
					bobbyState = 3;

					moveTicks = tileWidth;

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Moves Bobby by one pixel, or two when fast, in the direction of bobbyState, and lowers
	 * moveTicks by the same amount.
	 */
	private final void advanceMove(boolean fast) {
		int direction = bobbyState;
		int pixel = fast ? 2 : 1;

		moveTicks -= pixel;

		// During the exit fade, state 6, the move continues in savedBobbyState's direction.
		if (bobbyState == 6) {
			direction = savedBobbyState;
		}

		switch (direction) {
		case 0:
			bobbyX -= pixel;

			break;

		case 1:
			bobbyX += pixel;

			break;

		case 2:
			bobbyY -= pixel;

			break;

		case 3:
			bobbyY += pixel;

			break;
		}
	}

	//
	// cycle through the available animation frames of the current orientation
	//
	private final void animateBobby() {
		// animate every second tick
		if (!skipAnim) {
			switch (bobbyState) {
			case 0: // left
			case 1: // right
			case 2: // up
			case 3: // down
				if ( (moveTicks != 0) && !sliding) {
					// Eight walk frames, wrapping from 7 to 0; the frame holds while Bobby slides.
					bobbyFrame = (bobbyFrame + 1) & 7;
				}

				break;

			// idle animation
			case 4:
				// From frame 0 the idle frames run 1, 2, 1, 0 and repeat, turning at 2 and at 0.
				if (animReverse) {
					bobbyFrame++;

					if (bobbyFrame >= 3) {
						bobbyFrame = 1;
						animReverse = false;
					}
				} else {
					bobbyFrame--;

					if (bobbyFrame < 0) {
						bobbyFrame = 1;
						animReverse = true;
					}
				}

				break;

			case 5: // death
				// Death runs frames 0 to 7 from -1. After that the frame stays at 7, and the
				// 32-tick delay then runs pendingAction.
				bobbyFrame++;

				if (bobbyFrame >= 8) {
					bobbyFrame = 7;
					actionDelay = 32;
				}

				break;

			case 6: // fade out or in
				if (animReverse) {
					// Exit fade: frames count up from -1, and reaching 9 ends the level.
					bobbyFrame++;

					if (bobbyFrame >= 9) {
						finishLevel();
					}
				} else {
					// Start fade-in: frames count down from 9, and past 0 Bobby stands in state 3,
					// facing down.
					bobbyFrame--;

					if (bobbyFrame < 0) {
						bobbyState = 3;
						bobbyFrame = 3;
					}
				}

				break;
			}

			skipAnim = true;
		} else {
			skipAnim = false;
		}
	}

	/**
	 * Runs on every second tick. The exit is redrawn straight into its buffer cell without
	 * touching cachedTiles, since its tile number stays 44.
	 */
	private final void animateTiles() {
		//
		// animate the open exit field every second tick
		//
		if (!animPhase) {
			if (starsLeft == 0) {
				finishFrame = (finishFrame + 1) & 3;

				// redraw the exit field if it is in the buffer
				int ix = finishX % cacheCols;
				int iy = finishY % cacheRows;

				// If another map tile occupies the exit's buffer cell, the exit is out of view and
				// is skipped.
				byte fieldType = cachedTiles[iy][ix];

				if (fieldType == Tile_FinishField) {
					drawTile(Tile_FinishField, pathFlags[finishY][finishX], ix << tileShiftX, iy << tileShiftY);
				}
			}

			animPhase = true;
		} else {
			animPhase = false;
		}
	}

	/**
	 * Draws into the off-screen buffer, not the screen. Tile n is copied from tileset column n %
	 * 8, row n / 8, so tile 44 comes from (64, 80).
	 */
	private final void drawTile(byte tile, byte beamFlags, int screenX, int screenY) {
		// clip to the tile in the buffer
		bufferGraphics.setClip(screenX, screenY, tileWidth, tileHeight);

		// The open exit uses the finishTile frames instead, frame k at k * 16 px.
		if (tile == Tile_FinishField && starsLeft == 0) {
			int animX = finishFrame << tileShiftX;

			bufferGraphics.drawImage(finishTile, screenX - animX, screenY, Graphics.LEFT | Graphics.TOP);
		} else {
			//
			// draw tile from tile bitmap
			//
			int ty = tile >> 3;
			int tx = tile - (ty << 3);

			bufferGraphics.drawImage(tileset, screenX - (tx << tileShiftX), screenY - (ty << tileShiftY), Graphics.LEFT | Graphics.TOP);
		}

		//
		// draw laser beam segments
		//
		if (beamFlags != 0) {
			byte pathFlag = 1;

			// Six beam bits, each drawn as an overlay tile from 53 to 58.
			for (int pathIndex = 0; pathIndex < 6; pathIndex++) {
				if ((beamFlags & pathFlag) == pathFlag) {
					int tile2 = 53 + pathIndex;
					int ty = tile2 >> 3;
					int tx = tile2 - (ty << 3);

					bufferGraphics.drawImage(tileset, screenX - (tx << tileShiftX), screenY - (ty << tileShiftY), Graphics.LEFT | Graphics.TOP);
				}

				pathFlag <<= 1;
			}
		}
	}

	//
	// set the view size and the size of the tile buffer
	//
	private final void setViewport(int viewW, int viewH, boolean tight) {
		// Example: 176 x 208 gives 11 x 13 view tiles; tight adds one to each, so the buffer is 12
		// x 14 tiles, or 192 x 224 px.
		viewWidth = viewW;
		viewHeight = viewH;
		tightBuffer = tight;

		viewCols = (viewWidth + tileWidth - 1) >> tileShiftX;
		viewRows = (viewHeight + tileHeight - 1) >> tileShiftY;

		int extra = tightBuffer ? 1 : 3;

		cacheCols = viewCols + extra;
		cacheRows = viewRows + extra;
		bufferWidth = cacheCols << tileShiftX;
		bufferHeight = cacheRows << tileShiftY;
	}

	//---------------------------------------------------------------------------
	// Background buffer functions
	//---------------------------------------------------------------------------
	//
	// wrapping tile buffer slightly larger than the view
	//
	private final void createBuffer() {
		// Allocated at the buffer size from setViewport, with every cell marked as not yet drawn.
		levelBuffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = levelBuffer.getGraphics();

		cachedTiles = new byte[cacheRows][cacheCols];
		cachedFlags = new byte[cacheRows][cacheCols];

		// mark all cached tiles as empty
		for (int r = 0; r < cacheRows; r++) {
			for (int c = 0; c < cacheCols; c++) {
				cachedTiles[r][c] = -1;
				cachedFlags[r][c] = 0;
			}
		}
	}

	/**
	 * Same marking as createBuffer, keeping the existing image.
	 */
	private final void resetTileCache() {
		for (int r = 0; r < cacheRows; r++) {
			for (int c = 0; c < cacheCols; c++) {
				cachedTiles[r][c] = -1;
				cachedFlags[r][c] = 0;
			}
		}
	}

	//
	// redraw all changed tiles of the view into the buffer
	//
	private final void invalidateRegion(int scrollX, int scrollY) {
		// Walks the map tiles covering the view, from the scroll position over viewCols + 1
		// columns and viewRows + 1 rows, plus one more on each side when the buffer is not tight.
		// Changed tiles are redrawn into their wrapped cells. Example: scrollX 40 with viewCols 11
		// gives columns 2 to 13; that is 12 columns, the same as cacheCols, so no two of them
		// share a cell.
		int offset = 0;

		if (!tightBuffer) {
			offset = 0x01;
		}

		// tile range covering the view
		int startX = (scrollX >> tileShiftX) - offset;
		int startY = (scrollY >> tileShiftY) - offset;
		int endX = startX + viewCols + offset;
		int endY = startY + viewRows + offset;

		// correct unwanted over-edges
		if (startX < 0) {
			startX = 0;
		}

		if (endX >= mapCols) {
			endX = mapCols - 1;
		}

		if (startY < 0) {
			startY = 0;
		}

		if (endY >= mapRows) {
			endY = mapRows - 1;
		}

		// set index pointers at upper left tile
		int ix2 = startX % cacheCols;
		// ix2 and iy2 follow the map position modulo the buffer size, wrapping to 0 instead of
		// being divided each time.
		int iy2 = startY % cacheRows;
		int ix3;

		int iy;

		for (iy = startY; iy <= endY; iy++) {
			ix3 = ix2;

			for (int ix = startX; ix <= endX; ix++) {
				updateTileCache(ix, iy, ix3, iy2);

				ix3++;

				if (ix3 >= cacheCols) {
					ix3 = 0;
				}
			}

			iy2++;

			if (iy2 >= cacheRows) {
				iy2 = 0;
			}
		}
	}

	//
	// draw the border tiles of the view into the buffer, at most maxTiles tiles
	//
	private final void drawDirtyTiles(int screenX, int screenY, int maxTiles) {
		// Uses the same range as invalidateRegion, but checks only its first and last row and
		// column; a border row or column lying outside the map is skipped rather than clamped.
		// Stops once maxTiles tiles have been drawn.
		int offset = 0;

		if (!tightBuffer) {
			offset = 1;
		}

		int startX = (screenX >> tileShiftX) - offset;
		int startY = (screenY >> tileShiftY) - offset;
		int endX = startX + viewCols + offset;
		int endY = startY + viewRows + offset;

		// correct unwanted over-edges
		int beginX = (startX >= 0 ? startX : 0);
		int stopX = (endX < mapCols ? endX : mapCols - 1);
		int beginY = (startY >= 0 ? startY : 0);
		int stopY = (endY < mapRows ? endY : mapRows - 1);
		int iy2 = beginY % cacheRows;
		int ix2 = beginX % cacheCols;
		int drawnTiles = 0;
		int ix;
		int ix3;

		int iy3 = stopY % cacheRows;

		// top and bottom rows
		for (ix = beginX; ix <= stopX; ix++) {
			if (startY >= 0) {
				drawnTiles += updateTileCache(ix, beginY, ix2, iy2);
			}

			if (drawnTiles >= maxTiles) {
				break;
			}

			if (endY < mapRows) {
				drawnTiles += updateTileCache(ix, stopY, ix2, iy3);
			}

			if (drawnTiles >= maxTiles) {
				break;
			}

			ix2++;

			if (ix2 >= cacheCols) {
				ix2 = 0;
			}
		}

		if (drawnTiles < maxTiles) {
			//
			// left and right columns
			//
			iy2 = (startY >= 0) ? startY : 0;
			iy3 = (endY < mapRows) ? endY : mapRows - 1;

			ix = startX;
			ix2 = ix % cacheCols;

			ix3 = endX;

			int ix4 = ix3 % cacheCols;
			int iy4 = iy2 % cacheRows;

			while (iy2 <= iy3) {
				if (startX >= 0) {
					drawnTiles += updateTileCache(ix, iy2, ix2, iy4);
				}

				if (drawnTiles >= maxTiles) {
					break;
				}

				if (endX < mapCols) {
					drawnTiles += updateTileCache(ix3, iy2, ix4, iy4);
				}

				if (drawnTiles >= maxTiles) {
					break;
				}

				iy2++;

				iy4++;

				if (iy4 >= cacheRows) {
					iy4 = 0;
				}
			}
		}
	}

	//
	// draw the tile into the buffer if it changed, returns the number of drawn tiles
	//
	private final int updateTileCache(int lx, int ly, int rx, int ry) {
		// lx, ly is the map tile and rx, ry its buffer cell. Returns 1 when the cell was redrawn,
		// for drawDirtyTiles' count.
		byte tile = levelMap[ly][lx];
		byte flags = pathFlags[ly][lx];

		if ( (cachedTiles[ry][rx] != tile) || (cachedFlags[ry][rx] != flags)) {
			cachedTiles[ry][rx] = tile;
			cachedFlags[ry][rx] = flags;

			drawTile(tile, flags, rx << tileShiftX, ry << tileShiftY);

			return 1;
		}

		return 0;
	}

	/**
	 * Copies the view out of the wrapping buffer, drawing up to four offset copies so that cells
	 * wrapped to the buffer's start appear after its end. Example: bufferWidth 192, viewWidth 176
	 * and scrollX 150 give vx 150; the first copy covers screen x 0 to 41, and the second, drawn
	 * at x 42, covers the rest.
	 */
	private final void drawBufferWrapped(Graphics g, int scrollX, int scrollY) {
		// nothing to draw before the buffer exists
		if (levelBuffer == null) {
			return;
		}

		boolean wrapHor = false;
		boolean wrapVer = false;

		// offset inside the wrapping buffer
		int vx = scrollX % bufferWidth;
		int vy = scrollY % bufferHeight;

		if (vx + viewWidth > bufferWidth) {
			wrapHor = true;
		}

		if (vy + viewHeight > bufferHeight) {
			wrapVer = true;
		}

		// draw first level buffer
		g.drawImage(levelBuffer, -vx, -vy, Graphics.LEFT | Graphics.TOP);

		// draw periphery
		if (wrapHor) {
			g.drawImage(levelBuffer, bufferWidth - vx, -vy, Graphics.LEFT | Graphics.TOP);
		}

		if (wrapVer) {
			g.drawImage(levelBuffer, -vx, bufferHeight - vy, Graphics.LEFT | Graphics.TOP);
		}

		// edge piece
		if (wrapHor && wrapVer) {
			g.drawImage(levelBuffer, bufferWidth - vx, bufferHeight - vy, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Executes one step of the game loop.
	 */
	public final boolean tick() {
		// Returns whether this state needs a repaint on every tick; states returning false repaint
		// themselves with repaint and serviceRepaints when something changes. Any exception shows
		// the error alert and returns false.
		try {
			switch (state) {

			//
			// state transition to loading
			//
			case GS_STARTINIT:

				//
				// display the logo for 2 seconds on screen
				//
				repaint();
				// serviceRepaints makes the logo visible before the 2-second sleep blocks this
				// thread.
				serviceRepaints();

				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					showError("GS_STARTINIT sleep(): " + e.toString());
				}

				// The logo is shown only once; from here on, GS_INIT repaints the loading bar.
				state = GS_INIT;

				// destroy logo image
				logoImage = null;

				// Collect free memory.
				System.gc();

				// Start the background thread.
				new GameLoopThread(this).start();

				return true;

			case GS_INIT:

				updateLoading();

				return false;

			case GS_SHOWTITLE:

				updateTitle();

				return true;

			case GS_MAINMENU:

				updateMenu();

				return false;

			case GS_PLAYFIELD:

				updatePlayfield();

				return true;

			case GS_PAUSED:

				updatePaused();

				return false;

			case GS_PAUSEMENU:

				updatePauseMenu();

				return false;

			case GS_LEVELCOMPLETE:

				updateLevelComplete();

				return true;

			case GS_LEVELTIMES:

				updateLevelTimes();

				return false;

			case GS_SCOREENTRY:

				updateScoreEntry();

				return true;

			case GS_HIGHSCORES:

				updateHighScores();

				return false;

			case GS_CONGRATS:

				updateCongrats();

				return false;

			case GS_TEXTSCREEN:

				updateTextScreen();

				return false;

			case GS_HELP:

				updateHelp();

				return false;

			case GS_EXITDIALOG:

				updateExitConfirm();

				return false;

			case GS_QUITDIALOG:

				updateExitConfirm();

				return false;

			case GS_NAMEENTRY:

				updateNameEntry();

				// Name entry drops through to return true, so it repaints every tick for the
				// blinking cursor.
				break;

			default:

				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			showError("nextTick(): " + e.toString());

			return false;
		}
	}

	//
	// insert the new highscore once the name was entered
	//
	private final void updateScoreEntry() {
		// The first left soft press opens name entry. When name entry returns here,
		// nameEntryStarted is set, and the entry is inserted at once.
		if (!nameEntryStarted) {
			if (leftSoftPressed) {
				leftSoftPressed = false;

				nameEntryStarted = true;

				startNameEntry();
			}
		} else {
			// move lower entries down
			for (int index = 9; index > insertRank; index--) {
				// Moves ranks insertRank to 8 down one place; the old rank 9 is dropped.
				scoreLevels[index] = scoreLevels[index - 1];
				scoreTimes[index] = scoreTimes[index - 1];
				scoreSteps[index] = scoreSteps[index - 1];

				System.arraycopy(scoreNames[index - 1], 0, scoreNames[index], 0, 6);
			}

			// save final data into it
			scoreLevels[insertRank] = (byte) (currentLevel - 1);
			// The stored level is currentLevel - 1, the count of levels cleared, followed by the
			// run's encoded total time and steps.
			scoreTimes[insertRank] = totalTimeCode;
			scoreSteps[insertRank] = totalSteps;

			System.arraycopy(playerName, 0, scoreNames[insertRank], 0, 6);

			saveHighScores();
			// false makes Back on the table go to the title instead of the main menu.
			showHighScores(false);
		}
	}

	private final void startNameEntry() {
		// Each cell is one capital X wide plus 4 px, gridCols columns fit in the width minus 16
		// px, and the grid plus three more lines is centred vertically. Example: width 176 with a
		// 12-px cell gives 13 columns and 3 grid rows.
		cellWidth = font.charWidth('X') + 4;
		lineHeight = font.getHeight() + 4;

		// center a grid of 37 characters plus the name rows
		gridCols = (width - 16) / cellWidth;
		gridOriginX = (width - gridCols * cellWidth) >> 1;
		gridOriginY = (height - ((37 + gridCols - 1) / gridCols + 3) * lineHeight) >> 1;

		nameLength = 6;

		// The existing name is kept, and entry continues after its last non-space character.
		while (nameLength > 0 && playerName[nameLength - 1] == ' ') {
			nameLength--;
		}

		needsRedraw = true;
		cursorRow = 0;
		cursorCol = 0;
		prevCol = -1;
		// Whichever screen opened name entry gets control back when it ends.
		returnState = state;
		state = GS_NAMEENTRY;
	}

	private final void updateNameEntry() {
		if (leftPressed) {
			leftPressed = false;

			prevCol = cursorCol;
			prevRow = cursorRow;

			// Moving left from the first cell wraps to the last, index 36; with 13 columns that is
			// row 2, column 10.
			cursorCol--;

			if (cursorCol < 0) {
				cursorCol = gridCols - 1;
				cursorRow--;

				if (cursorRow < 0) {
					cursorRow = 36 / gridCols;
					cursorCol = 36 - cursorRow * gridCols;
				}
			}
		} else if (rightPressed) {
			rightPressed = false;

			prevCol = cursorCol;
			prevRow = cursorRow;

			cursorCol++;

			if (cursorCol >= gridCols) {
				cursorCol = 0;
				cursorRow++;
			}

			// Going past index 36 wraps to the first cell.
			if ((cursorRow * gridCols + cursorCol) >= 37) {
				cursorRow = 0;
				cursorCol = 0;
			}
		} else if (downPressed) {
			downPressed = false;

			prevCol = cursorCol;
			prevRow = cursorRow;

			cursorRow++;

			// Moving down off the grid, or into an empty cell of the last row, wraps to row 0 in
			// the same column.
			if ((cursorRow * gridCols + cursorCol) >= 37) {
				cursorRow = 0;
			}
		} else if (upPressed) {
			upPressed = false;

			prevCol = cursorCol;
			prevRow = cursorRow;

			cursorRow--;

			if (cursorRow < 0) {
				// Moving up from row 0 goes to the last row, or one row above it when that column
				// is empty there. Example: 13 columns and column 11 give row 2, index 37, so row
				// 1.
				cursorRow = 36 / gridCols;

				if ((cursorRow * gridCols + cursorCol) >= 37) {
					cursorRow--;
				}
			}
		} else if (firePressed) {
			firePressed = false;

			// set the selected character: A-Z, space, 0-9
			if (nameLength < 6) {
				// Index 0 to 25 is A to Z, 26 is a space and 27 to 36 are the digits 0 to 9; fire
				// adds nothing once 6 characters are entered.
				int index = cursorRow * gridCols + cursorCol;

				if (index < 26) {
					playerName[nameLength] = (char) (65 + index);
				} else if (index == 26) {
					playerName[nameLength] = ' ';
				} else {
					playerName[nameLength] = (char) (48 + (index - 27));
				}

				nameLength++;
			}
		} else if (rightSoftPressed) {
			rightSoftPressed = false;

			// erase last character
			if (nameLength > 0) {
				nameLength--;
				// An erased slot goes back to a space, keeping the 6-char padding that is saved.
				playerName[nameLength] = ' ';
			}
		} else if (leftSoftPressed) {
			leftSoftPressed = false;

			// nameEntryStarted stays set, which tells the state returned to that it should commit
			// the name.
			state = returnState;

			return;
		}

		// The cursor blinks with a period of 4 ticks.
		blinkTick++;

		if (blinkTick >= 4) {
			blinkTick = 0;
		}
	}

	/**
	 * Draws the whole grid only when needsRedraw is set; later frames redraw just the previous and
	 * current cells and the name lines above the grid.
	 */
	private final void drawNameEntry(Graphics g) {
		g.setFont(font);

		if (needsRedraw) {
			needsRedraw = false;

			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(0x529ae1);

			int col = 0;
			int x = gridOriginX;
			int y = gridOriginY + (lineHeight << 1);

			for (int index = 0; index < 37; index++) {
				char c;

				if (index < 26) {
					c = (char) (65 + index);
				} else if (index == 26) {
					c = ' ';
				} else {
					c = (char) (48 + (index - 27));
				}

				g.drawChar(c, x + ((cellWidth - font.charWidth(c)) >> 1), y + 2, Graphics.LEFT | Graphics.TOP);

				if (index < 37) {
					col++;

					if (col >= gridCols) {
						col = 0;
						x = gridOriginX;
						y += lineHeight;
					} else {
						x += cellWidth;
					}
				}
			}

			g.drawString("Press fire to set char", width >> 1, y + lineHeight, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0);
			g.drawString("Continue", 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("Continue", 2, height - 3, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0);
			g.drawString("Erase", width - 4, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0xffffff);
			g.drawString("Erase", width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// redraw the previously selected character unhighlighted
		if (prevCol != -1) {
			g.setColor(0x529ae1);

			int index = prevRow * gridCols + prevCol;
			char c;

			if (index < 26) {
				c = (char) (65 + index);
			} else if (index == 26) {
				// The space cell is shown as '_', drawn in black when deselected so that it
				// disappears on the black background.
				c = '_';

				g.setColor(0);
			} else {
				c = (char) (48 + (index - 27));
			}

			int x = gridOriginX + prevCol * cellWidth;
			int y = gridOriginY + (lineHeight << 1) + prevRow * lineHeight;

			g.drawChar(c, x + ((cellWidth - font.charWidth(c)) >> 1), y + 2, Graphics.LEFT | Graphics.TOP);

			prevCol = -1;
		}

		// blinking cursor character
		if (blinkTick < 2) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x0d5399);
		}

		int index = cursorRow * gridCols + cursorCol;
		char c;

		if (index < 26) {
			c = (char) (65 + index);
		} else if (index == 26) {
			c = '_';
		} else {
			c = (char) (48 + (index - 27));
		}

		int x = gridOriginX + cursorCol * cellWidth;
		int y = gridOriginY + (lineHeight << 1) + cursorRow * lineHeight;

		g.drawChar(c, x + ((cellWidth - font.charWidth(c)) >> 1), y + 2, Graphics.LEFT | Graphics.TOP);

		// the entered name
		g.setColor(0);
		// Clears the two name lines above the grid on every frame.
		g.fillRect(0, gridOriginY, width, lineHeight << 1);

		int nameY = gridOriginY;
		// Centres "Name: " followed by six slots of cellWidth - 2 px each.
		int labelX = (width - font.stringWidth("Name: ") - (cellWidth - 2) * 6) >> 1;
		int nameX = labelX + font.stringWidth("Name: ");

		g.setColor(0x529ae1);
		g.drawString("Name: ", labelX, nameY, Graphics.LEFT | Graphics.TOP);

		int charX = nameX;

		for (int i = 0; i < 6; i++) {
			g.setColor(0x529ae1);
			g.drawChar(playerName[i], charX + ((cellWidth - 2 - font.charWidth(playerName[i])) >> 1), nameY, Graphics.LEFT | Graphics.TOP);

			// Only the underline of the next free slot blinks, because each pass of the loop
			// resets the colour first.
			if (i == nameLength) {
				if (blinkTick < 2) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0x0d5399);
				}
			}

			g.drawLine(charX, nameY + lineHeight - 4, charX + cellWidth - 4, nameY + lineHeight - 4);

			charX += cellWidth - 2;
		}
	}

	/**
	 * Every second call advances the walk frame and repaints; a call also repaints whenever
	 * loadProgress has changed.
	 */
	private final void updateLoading() {
		if (!frameFlip) {
			loadFrame = (loadFrame + 1) & 7;
		}

		if (!frameFlip || loadProgress != lastLoadProgress) {
			lastLoadProgress = loadProgress;

			repaint();
			serviceRepaints();
		}

		frameFlip = !frameFlip;
	}

	//
	// Bobby walks around randomly on the title screen
	//
	private final void updateTitle() {
		// The left soft key opens the main menu. Otherwise Bobby wanders: he fades in, faces down
		// and waits, walks to a random x, then waits again.
		if (leftSoftPressed) {
			leftSoftPressed = false;

			showMainMenu();

			return;
		}

		animateBobby();

		if (bobbyState <= 4) {
			if (moveTicks != 0) {
				advanceMove(false);
			} else if (walkWait <= 0) {
				// Right after a walk, a wait of 0 to 192 ticks in steps of 32 is picked, and Bobby
				// faces down.
				if (walkWait == -1) {
					walkWait = (random.nextInt() % 6 + 1) << 5;

					if (walkWait < 0) {
						walkWait = -walkWait;
					}

					bobbyFrame = 3;
					bobbyState = 3;
				} else {
					// The target x lies between 0 and about width - 12, and the walk's length in
					// pixels becomes moveTicks.
					walkTargetX = ((random.nextInt() % ((width - 20) >> 1)) << 1) + 10;

					if (walkTargetX < 0) {
						walkTargetX = -walkTargetX;
					}

					if (bobbyX < walkTargetX) {
						bobbyState = 1;
						moveTicks = walkTargetX - bobbyX;
					} else {
						bobbyState = 0;
						moveTicks = bobbyX - walkTargetX;
					}

					bobbyFrame = 3;
					walkWait = -1;
					idleTicks = 0;
				}
			} else {
				walkWait--;

				// The idle animation starts after 64 waiting ticks.
				if (bobbyState != 4 && ++idleTicks >= 64) {
					bobbyState = 4;
					bobbyFrame = 0;
					animReverse = true;
				}
			}
		}
	}

	/**
	 * Reads the saved game to decide on Continue. Without it the items Start Game to Exit sit at 0
	 * to 6, 7 items; with it every item shifts down by one, 8 items.
	 */
	private final void showMainMenu() {
		int offset = 0;

		loadGame();

		if (savedLevel != 0) {
			menuItems[0] = "Continue";

			offset = 1;
		}

		menuItems[0 + offset] = "Start Game";
		menuItems[1 + offset] = "Top 10 Highscore";
		menuItems[2 + offset] = "Top level times";
		menuItems[3 + offset] = soundOn ? "Sound: on" : "Sound: off";

		offset++;

		menuItems[3 + offset] = "Help";
		menuItems[4 + offset] = "About";
		menuItems[5 + offset] = "Exit";

		menuScroll = 0;
		menuSelection = 0;
		menuSize = 6 + offset;

		state = GS_MAINMENU;

		repaint();
		serviceRepaints();
	}

	private final void updateMenu() {
		int selected = handleMenuInput();

		if (selected == -1) {
			startTitle(false);
		} else if (selected >= 0) {
			// Items are matched by text because their index depends on whether Continue is listed.
			if (menuItems[selected].equals("Continue")) {
				currentLevel = savedLevel;
				totalTimeMs = savedTime;
				totalSteps = savedSteps;

				stopMusic();

				titleMusicOn = false;
				gameWon = false;

				// Swaps the title for the playfield images, then loads the best times that the
				// level-complete check compares against.
				loadPlayfieldImages();
				loadHighScores();
				startLevel();

				state = GS_PLAYFIELD;
			} else if (menuItems[selected].equals("Start Game")) {
				stopMusic();

				titleMusicOn = false;
				gameWon = false;

				loadPlayfieldImages();
				loadHighScores();
				startNewGame();

				state = GS_PLAYFIELD;
			} else if (menuItems[selected].equals("Top 10 Highscore")) {
				// true makes Back return to the main menu.
				showHighScores(true);
			} else if (menuItems[selected].equals("Top level times")) {
				showLevelTimes();
			} else if (menuItems[selected].startsWith("Sound")) {
				soundOn = !soundOn;

				if (!soundOn) {
					stopMusic();

					titleMusicOn = false;
				} else {
					playMusic("/title.mid", true);

					titleMusicOn = true;
				}

				saveOptions();

				menuItems[selected] = soundOn ? "Sound: on" : "Sound: off";

				repaint();
				serviceRepaints();
			} else if (menuItems[selected].equals("Help")) {
				showText(controlsText);
			} else if (menuItems[selected].equals("About")) {
				showText(aboutText);
			} else if (menuItems[selected].equals("Exit")) {
				state = GS_QUITDIALOG;

				repaint();
				serviceRepaints();

				return;
			}
		}
	}

	//
	// returns the selected item, -1 for back or -2 for no selection
	//
	private final int handleMenuInput() {
		// Up and down wrap around and are consumed, and fire counts as the left soft key. Returns
		// the selection, -1 for the right soft key, or -2 when nothing was chosen.
		int previous = menuSelection;

		if (upPressed) {
			if (menuSelection > 0) {
				menuSelection--;
			} else {
				menuSelection = menuSize - 1;
			}

			upPressed = false;
		} else if (downPressed) {
			if (menuSelection < menuSize - 1) {
				menuSelection++;
			} else {
				menuSelection = 0;
			}

			downPressed = false;
		} else if (leftSoftPressed || rightSoftPressed || firePressed) {
			if (firePressed) {
				firePressed = false;
				leftSoftPressed = true;
			}

			if (leftSoftPressed) {
				leftSoftPressed = false;

				return menuSelection;
			}

			rightSoftPressed = false;

			return -1;
		}

		// Keeps the selection inside the visibleRows window: selecting item 12 with 10 rows sets
		// menuScroll to 3.
		if (menuSelection < menuScroll) {
			menuScroll = menuSelection;
		} else if (menuSelection >= menuScroll + visibleRows) {
			menuScroll = menuSelection - visibleRows + 1;
		}

		if (menuSelection != previous) {
			repaint();
			serviceRepaints();
		}

		return -2;
	}

	/**
	 * Canvas calls this when the canvas is hidden, and the clock stops so the time away is not
	 * counted.
	 */
	public void hideNotify() {
		if (visible) {
			visible = false;

			pauseTimer();
		}
	}

	public void showNotify() {
		if (!visible) {
			visible = true;

			resumeTimer();
		}
	}

	/**
	 * Adds the running period only in GS_PLAYFIELD; in other states the clock has already stopped.
	 */
	public final void pauseTimer() {
		if (state == GS_PLAYFIELD) {
			elapsedMillis += System.currentTimeMillis() - timerStart;
		}
	}

	/**
	 * Only starts a new running period; elapsedMillis keeps the earlier ones.
	 */
	public final void resumeTimer() {
		if (state == GS_PLAYFIELD) {
			timerStart = System.currentTimeMillis();
		}
	}

	/**
	 * Stops the clock. Item 0 reads "Pause" when the menu is opened from play and "Continue" when
	 * opened from the paused state, and previousState remembers which one.
	 */
	private final void showPauseMenu() {
		pauseTimer();

		showHint = false;

		if (state == GS_PLAYFIELD) {
			menuItems[0] = "Pause";
		} else {
			menuItems[0] = "Continue";
		}

		menuItems[1] = "Restart level";
		menuItems[2] = "Help";
		menuItems[3] = soundOn ? "Sound: on" : "Sound: off";

		menuItems[4] = "Exit";

		menuScroll = 0;
		menuSelection = 0;
		menuSize = 5;

		previousState = state;
		state = GS_PAUSEMENU;

		repaint();
		serviceRepaints();
	}

	/**
	 * Shared by the in-game exit dialog and the quit dialog; state tells the two apart.
	 */
	private final void updateExitConfirm() {
		if (leftSoftPressed) {
			leftSoftPressed = false;

			if (state == GS_EXITDIALOG) {
				// let Bobby die and leave the game
				bobbyState = 5;
				bobbyFrame = -1;
				moveTicks = 0;
				// The death sequence plays first, then pendingAction 1 checks for a highscore.
				pendingAction = 1;

				// The time up to the menu is already counted, also when the game was paused.
				timerStart = System.currentTimeMillis();

				showHud = false;

				stopLevelTimer();

				if (soundOn) {
					playMusic("/death.mid", false);
				}

				state = GS_PLAYFIELD;
			} else {
				// Quitting from the main menu ends the application.
				midlet.destroyApp(true);
			}
		} else if (rightSoftPressed) {
			rightSoftPressed = false;

			if (state == GS_EXITDIALOG) {
				state = GS_PAUSEMENU;
			} else {
				state = GS_MAINMENU;
			}

			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Back resumes the previous state, restarting the clock only if that state was play.
	 */
	private final void updatePauseMenu() {
		int selected = handleMenuInput();

		if (selected == -1) {
			showHint = true;

			if (previousState == GS_PLAYFIELD) {
				timerStart = System.currentTimeMillis();
			}

			state = previousState;

			repaint();
			serviceRepaints();
		} else if (selected >= 0) {
			if (!menuItems[selected].equals("Pause") && !menuItems[selected].equals("Continue")) {
				if (menuItems[selected].equals("Restart level")) {
					// Restart plays the death sequence, after which pendingAction 0 restarts the
					// level; the time of the abandoned attempt still counts.
					bobbyState = 5;
					bobbyFrame = -1;
					moveTicks = 0;
					pendingAction = 0;

					// pauseTimer already counted the time up to the menu, so resetting timerStart
					// keeps the time spent in the menu out of stopLevelTimer.
					timerStart = System.currentTimeMillis();

					showHud = false;

					stopLevelTimer();

					if (soundOn) {
						playMusic("/death.mid", false);
					}

					state = GS_PLAYFIELD;
				} else if (menuItems[selected].equals("Help")) {
					// Help returns to this pause menu.
					showHelp();
				} else if (menuItems[selected].startsWith("Sound")) {
					soundOn = !soundOn;

					saveOptions();

					if (soundOn) {
						// Restarts the in-game music from the beginning.
						playMusic("/ingame.mid", true);
					} else {
						stopMusic();
					}

					menuItems[selected] = soundOn ? "Sound: on" : "Sound: off";

					repaint();
					serviceRepaints();
				} else if (menuItems[selected].equals("Exit")) {
					state = GS_EXITDIALOG;

					repaint();
					serviceRepaints();

					return;
				}
			} else {
				showHint = true;

				if (previousState == GS_PLAYFIELD) {
					// "Pause" keeps the clock stopped and shows the paused screen; "Continue"
					// starts the clock again.
					state = GS_PAUSED;

					repaint();
					serviceRepaints();
				} else {
					timerStart = System.currentTimeMillis();

					state = GS_PLAYFIELD;
				}
			}
		}
	}

	//
	// take the level time and add it to the total time
	//
	private final void stopLevelTimer() {
		// Counts the running period from timerStart, so callers coming from a menu reset
		// timerStart first. Adds the level time to totalTimeMs and stores both times encoded.
		int levelTime = (int) (System.currentTimeMillis() - timerStart + elapsedMillis);

		levelTimeCode = encodeTime(levelTime);
		totalTimeMs += levelTime;
		totalTimeCode = encodeTime(totalTimeMs);
	}

	private final void updatePaused() {
		if (leftSoftPressed) {
			leftSoftPressed = false;

			showPauseMenu();
		}
	}

	/**
	 * Stage 0 shows the result. On Continue, a result that does not beat the stored best goes
	 * straight to the next level; otherwise stage 1 announces a new best time, the next Continue
	 * opens name entry, and when name entry returns the best is stored and saved.
	 */
	private final void updateLevelComplete() {
		switch (endStage) {
		case 0:
			if (leftSoftPressed) {
				waitForMusic();

				leftSoftPressed = false;

				// no new best time, go on with the next level
				if (bestTimes[currentLevel - 1] != 0 && bestTimes[currentLevel - 1] <= levelTimeCode
						&& (bestTimes[currentLevel - 1] != levelTimeCode || bestSteps[currentLevel - 1] <= steps)) {
					// Not a new best when a record exists and is faster, or is equally fast with
					// at most as many steps.
					currentLevel++;

					if (currentLevel > 30) {
						// After level 30 the end screen follows instead of a level.
						showEndScreen();

						break;
					}

					startLevel();

					state = GS_PLAYFIELD;

					break;
				}

				endStage = 1;
				blinkTick = 0;
				nameLength = 0;
				nameEntryStarted = false;
			}

			break;

		default:
			if (!nameEntryStarted) {
				if (leftSoftPressed) {
					leftSoftPressed = false;

					nameEntryStarted = true;
					// Stage 2 shows a black screen behind name entry until the result is stored.
					endStage++;

					startNameEntry();
				}

				break;
			}

			waitForMusic();

			leftSoftPressed = false;

			// Replaces the level's best with this run's time, steps and name.
			bestTimes[currentLevel - 1] = levelTimeCode;
			bestSteps[currentLevel - 1] = steps;

			System.arraycopy(playerName, 0, levelNames[currentLevel - 1], 0, 6);

			saveHighScores();

			currentLevel++;

			if (currentLevel > 30) {
				showEndScreen();

				break;
			}

			startLevel();

			state = GS_PLAYFIELD;

			break;
		}
	}

	/**
	 * Frees the playfield images in favour of the end image, which paint shows until Continue.
	 */
	private final void showEndScreen() {
		loadEndImage();

		if (soundOn) {
			playMusic("/end.mid", false);
		}

		state = GS_CONGRATS;

		repaint();
		serviceRepaints();
	}

	/**
	 * Continue leads to the highscore check, then to the title or to name entry.
	 */
	private void updateCongrats() {
		if (leftSoftPressed) {
			leftSoftPressed = false;

			checkScoreQualifies();
		}
	}

	/**
	 * Lays the text out once, so paints only index into the stored line ends.
	 */
	private final void showText(String newText) {
		text = newText;

		layoutText();

		state = GS_TEXTSCREEN;

		repaint();
		serviceRepaints();
	}

	private final void updateTextScreen() {
		if (rightSoftPressed) {
			rightSoftPressed = false;

			// Drops the laid-out text; layoutText creates the vector again next time.
			textChars = null;
			textLines = null;

			showMainMenu();
		}

		scrollText();
	}

	/**
	 * Moves one line per press, between 0 and textLineCount - visibleRows.
	 */
	private final void scrollText() {
		int previous = textScroll;

		if (upPressed) {
			upPressed = false;

			if (textScroll > 0) {
				textScroll--;
			}
		} else if (downPressed) {
			downPressed = false;

			if (textScroll < textLineCount - visibleRows) {
				textScroll++;
			}
		}

		if (textScroll != previous) {
			repaint();
			serviceRepaints();
		}
	}

	private final void drawTextScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		// Same frame colours as the other full-screen pages.
		drawFrame(0, 0, width - 1, height - 1, 130, 186, 243, 13, 83, 153, g);
		drawTextLines(g, 16, visibleRows);

		if (textScroll > 0) {
			g.drawImage(arrowUpImage, width >> 1, 6, Graphics.TOP | Graphics.HCENTER);
		}

		if (textScroll < textLineCount - visibleRows) {
			g.drawImage(arrowDownImage, width >> 1, height - 7, Graphics.BOTTOM | Graphics.HCENTER);
		}

		g.setColor(0xffffff);
		g.drawString("Back", width - 6, height - 6, Graphics.BOTTOM | Graphics.RIGHT);
	}

	//
	// break the text into lines, storing the end index of each line
	//
	private final void layoutText() {
		// Each line is stored as the index just past its last character, which is the separator or
		// cut point where the next line starts. The width limit is the screen width minus 24 px.
		if (textLines == null) {
			System.gc();

			textLines = new Vector(100, 50);
		} else {
			textLines.removeAllElements();
		}

		textChars = text.toCharArray();
		textLineCount = 0;
		textScroll = 0;

		int pos = 0;
		boolean more = true;
		int maxWidth = width - 24;

		if (text.length() <= 0) {
			textLineCount = textLines.size();

			return;
		}

		while (more) {
			boolean cut = false;

			// skip leading spaces
			for (; pos < text.length() && text.charAt(pos) == ' '; pos++) {
			}

			if (pos >= text.length()) {
				return;
			}

			int space = text.indexOf(" ", pos);
			int newline = text.indexOf("\n", pos);
			// Finds the nearest space or newline: min picks the nearer one, max picks the other
			// when one is missing (-1), and with neither the word runs to the end of the text.
			int end = Math.min(space, newline);

			if (end < 0) {
				end = Math.max(space, newline);
			}

			if (end < 0) {
				end = text.length();
			}

			// A word wider than the line is cut one character at a time until it fits; the next
			// line then starts at the cut character, not after a separator.
			if (font.substringWidth(text, pos, end - pos) > maxWidth) {
				// a single word too long for the line, cut it
				cut = true;
				end--;

				for (; font.substringWidth(text, pos, end - pos) > maxWidth; end--) {
				}
			} else if (end < text.length() && text.charAt(end) != '\n') {
				// add words while they fit
				int lastFit = end;

				// Adds whole words while the line is narrower than maxWidth and no newline is
				// reached; lastFit holds the last end that was checked.
				while (font.substringWidth(text, pos, end - pos) < maxWidth && end < text.length() && text.charAt(end) != '\n') {
					lastFit = end;

					int nextSpace = text.indexOf(" ", end + 1);
					int nextNewline = text.indexOf("\n", end + 1);

					end = Math.min(nextSpace, nextNewline);

					if (end < 0) {
						end = Math.max(nextSpace, nextNewline);
					}

					if (end < 0) {
						end = text.length();
					}
				}

				if (font.substringWidth(text, pos, end - pos) > maxWidth) {
					end = lastFit;
				}
			}

			// A newline ends the line at once, so an empty line stores an end equal to its start.
			textLines.addElement(new Integer(end));

			// Steps past the separator; a cut line has none.
			if (!cut) {
				end++;
			}

			pos = end;

			if (end >= text.length()) {
				more = false;
			}
		}

		textLineCount = textLines.size();
	}

	/**
	 * Each line runs from the previous line's end to its own, skipping one leading space or
	 * newline.
	 */
	private final void drawTextLines(Graphics g, int y, int maxLines) {
		int count = 0;
		int line = textScroll;
		int x = 6;
		int fontHeight = font.getHeight();
		int start = 0;

		if (line >= textLineCount) {
			return;
		}

		if (line > 0) {
			start = ((Integer) textLines.elementAt(line - 1)).intValue();
		}

		g.setColor(0xffffff);
		g.setFont(font);

		while (line < textLineCount && count < maxLines) {
			int end = ((Integer) textLines.elementAt(line)).intValue();
			char first = text.charAt(start);

			// skip the separator ending the previous line
			if (first == '\n' || first == ' ') {
				start++;
			}

			if (end > start) {
				g.drawChars(textChars, start, end - start, x, y, Graphics.LEFT | Graphics.TOP);
			}

			y += fontHeight + 2;
			count++;
			line++;
			start = end;
		}
	}

	/**
	 * 30 entries of two rows each, 60 rows in all.
	 */
	private final void showLevelTimes() {
		loadHighScores();

		scoreScroll = 0;
		scoreRows = 30;
		scoreRows <<= 1;
		scoreTick = 0;

		state = GS_LEVELTIMES;

		repaint();
		serviceRepaints();
	}

	private final void updateLevelTimes() {
		if (rightSoftPressed) {
			rightSoftPressed = false;

			showMainMenu();
		}

		scrollScores();
	}

	/**
	 * Keys are not consumed, so holding up or down scrolls one row every fourth tick.
	 */
	private final void scrollScores() {
		if (scoreTick == 0) {
			int previous = scoreScroll;

			if (upPressed) {
				if (scoreScroll > 0) {
					scoreScroll--;
				}
			} else if (downPressed && scoreScroll < scoreRows - visibleRows) {
				scoreScroll++;
			}

			if (scoreScroll != previous) {
				repaint();
				serviceRepaints();
			}
		}

		scoreTick++;

		if (scoreTick >= 4) {
			scoreTick = 0;
		}
	}

	/**
	 * 10 entries of two rows each.
	 */
	private final void showHighScores(boolean fromMenu) {
		topScoresMode = fromMenu;

		loadHighScores();

		scoreScroll = 0;
		scoreRows = 20;
		scoreTick = 0;

		state = GS_HIGHSCORES;

		repaint();
		serviceRepaints();
	}

	private final void updateHighScores() {
		if (rightSoftPressed) {
			rightSoftPressed = false;

			if (topScoresMode) {
				showMainMenu();
			} else {
				startTitle(true);
			}
		}

		scrollScores();
	}

	//
	// append an encoded time as mm:ss or mm:ss:hh
	//
	private final void appendTime(int time, boolean shortFormat) {
		// Unpacks an encodeTime value: (1 << 16) | (23 << 8) | 45 appends 01:23:45, or 01:23 in
		// short format.
		int minutes = time >> 16;

		if (minutes < 10) {
			textBuffer.append('0');
		}

		textBuffer.append(minutes);
		textBuffer.append(":");

		int seconds = (time & 0xffff) >> 8;

		if (seconds < 10) {
			textBuffer.append('0');
		}

		textBuffer.append(seconds);

		if (!shortFormat) {
			textBuffer.append(":");

			int hundredths = time & 0xff;

			if (hundredths < 10) {
				textBuffer.append('0');
			}

			textBuffer.append(hundredths);
		}
	}

	/**
	 * reset true reloads the title image and restarts Bobby's fade-in near the horizontal centre;
	 * false only switches the state, as Back in the main menu does.
	 */
	private final void startTitle(boolean reset) {
		if (reset) {
			loadTitleImage();

			scrollY = 0;
			scrollX = 0;
			// (width >> 2) << 1 is half the width rounded down to an even number, so 176 gives 88.
			bobbyX = walkTargetX = (width >> 2) << 1;
			bobbyY = height - 10;
			walkWait = -1;
			bobbyState = 6;
			animReverse = false;
			skipAnim = false;
			bobbyFrame = 9;
			moveTicks = 0;
			idleTicks = 0;

			// The title music keeps playing when coming back from other menu screens.
			if (soundOn && !titleMusicOn) {
				playMusic("/title.mid", true);

				titleMusicOn = true;
			}
		}

		state = GS_SHOWTITLE;
	}

	/**
	 * Always opens at page 0; icons are counted up to the first -1.
	 */
	private final void showHelp() {
		helpPage = 0;
		text = helpTexts[helpPage];

		layoutText();

		iconCount = 0;

		while (iconCount < 4 && helpIcons[helpPage][iconCount] != -1) {
			iconCount++;
		}

		state = GS_HELP;

		repaint();
		serviceRepaints();
	}

	private final void updateHelp() {
		int previousPage = helpPage;
		int previousScroll = textScroll;

		if (downPressed) {
			downPressed = false;

			// Help shows one text line fewer than the other text pages, because the icons sit
			// above the text.
			if (textScroll < textLineCount - (visibleRows - 1)) {
				textScroll++;
			}
		} else if (upPressed) {
			upPressed = false;

			if (textScroll > 0) {
				textScroll--;
			}
		} else if (rightPressed) {
			rightPressed = false;

			// Pages run from 0 to 10, matching helpTexts and helpIcons.
			if (helpPage < 10) {
				helpPage++;
			}
		} else if (leftPressed) {
			leftPressed = false;

			if (helpPage > 0) {
				helpPage--;
			}
		} else if (rightSoftPressed) {
			rightSoftPressed = false;

			state = GS_PAUSEMENU;

			repaint();
			serviceRepaints();

			return;
		}

		if (previousPage != helpPage) {
			text = helpTexts[helpPage];

			layoutText();

			iconCount = 0;

			while (iconCount < 4 && helpIcons[helpPage][iconCount] != -1) {
				iconCount++;
			}

			repaint();
			serviceRepaints();
		} else if (previousScroll != textScroll) {
			repaint();
			serviceRepaints();
		}
	}

	private final void drawHelp(Graphics g) {
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		drawFrame(0, 0, width - 1, height - 1, 130, 186, 243, 13, 83, 153, g);

		// draw the tiles explained on this page
		int iconsWidth = (iconCount << 4) + (iconCount << 1);
		int x = (width - iconsWidth) >> 1;
		int y = 7;

		for (int i = 0; i < iconCount; i++) {
			byte tile = helpIcons[helpPage][i];

			g.setClip(x, y, tileWidth, tileHeight);

			int ty = tile >> 3;

			g.drawImage(tileset, x - ((tile - (ty << 3)) << tileShiftX), y - (ty << tileShiftY), Graphics.LEFT | Graphics.TOP);

			x += 18;
		}

		g.setClip(0, 0, width, height);

		drawTextLines(g, 30 + 3, visibleRows - 1);

		if (textScroll > 0) {
			g.drawImage(arrowUpImage, width >> 1, 24, Graphics.TOP | Graphics.HCENTER);
		}

		if (textScroll < textLineCount - (visibleRows - 1)) {
			g.drawImage(arrowDownImage, width >> 1, height - 7, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (helpPage > 0) {
			g.drawImage(arrowLeftImage, 6, 15, Graphics.VCENTER | Graphics.LEFT);
		}

		if (helpPage < 10) {
			g.drawImage(arrowRightImage, width - 7, 15, Graphics.VCENTER | Graphics.RIGHT);
		}

		g.setColor(0xffffff);
		g.drawString("Back", width - 6, height - 6, Graphics.BOTTOM | Graphics.RIGHT);
	}

	//
	// wait until the current music has finished
	//
	private final void waitForMusic() {
		// Blocks the calling thread, polling every 25 ms until the player leaves the STARTED
		// state. Does nothing with sound off, and any exception ends the wait.
		if (soundOn) {
			try {
				while (player.getState() == Player.STARTED) {
					Thread.sleep(25);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Called when the exit fade ends. Saves the next level as the continue point, or removes the
	 * save after level 30, then shows the result.
	 */
	private final void finishLevel() {
		textLines = null;

		System.gc();

		if (currentLevel < 30) {
			saveGame(1);
		} else {
			removeSaveGame();
		}

		endStage = 0;

		state = GS_LEVELCOMPLETE;

		// The Continue label stays hidden while waitForMusic holds this tick until the cleared
		// music ends.
		showHint = false;

		repaint();
		serviceRepaints();

		waitForMusic();

		showHint = true;
	}

	/**
	 * Counts the entries at least as good as this run: more levels completed, the same levels in a
	 * lower or equal time, or the same time with at most as many steps. That count is the new
	 * rank, and it qualifies only below 10 and only if an exit was reached in this run.
	 */
	private final void checkScoreQualifies() {
		waitForMusic();

		// find the rank: higher level first, then lower time, then fewer steps
		int rank;

		for (rank = 0; rank < 10 && (byte) (currentLevel - 1) <= scoreLevels[rank]
				&& ((byte) (currentLevel - 1) != scoreLevels[rank] || totalTimeCode >= scoreTimes[rank])
				&& ((byte) (currentLevel - 1) != scoreLevels[rank] || totalTimeCode != scoreTimes[rank] || totalSteps >= scoreSteps[rank]); rank++) {
		}

		if (gameWon && totalTimeMs != 0 && rank < 10) {
			insertRank = rank;
			nameLength = 0;
			blinkTick = 0;
			nameEntryStarted = false;

			state = GS_SCOREENTRY;

			return;
		}

		// A run that does not qualify goes straight back to the title.
		startTitle(true);
	}

	private final void drawHighScores(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		drawScoreTable(g, false);
		drawFrame(0, 0, width - 1, height - 1, 130, 186, 243, 13, 83, 153, g);

		g.setColor(0xffffff);
		g.drawString("Back", width - 6, height - 6, Graphics.BOTTOM | Graphics.RIGHT);
	}

	//
	// draw level times or highscores, two rows per entry
	//
	private final void drawScoreTable(Graphics g, boolean levelTimes) {
		// Table row r shows entry r / 2: even rows show "NN mm:ss:hh NAME" and odd rows the steps,
		// indented. When the full first row does not fit, the name moves to the second row as
		// "S:steps NAME".
		boolean narrow = false;
		boolean empty = false;

		g.setFont(font);

		int fontHeight = font.getHeight();
		int rowWidth = font.stringWidth("88 88:88:88 XXXXXX");

		if (rowWidth > width - 12) {
			narrow = true;
			rowWidth = font.stringWidth("88 88:88:88 XXX");
		}

		int indent = font.stringWidth("88 ");
		int x = (width - rowWidth) / 2;

		if (x < 6) {
			x = 6;
		}

		int rows;

		// Shows at most visibleRows rows, centred vertically.
		if (visibleRows > scoreRows) {
			rows = scoreRows;
		} else {
			rows = visibleRows;
		}

		int y = (height - rows * (fontHeight + 2)) >> 1;

		g.setColor(0x529ae1);

		for (int row = 0; row < rows; row++) {
			int entry = (scoreScroll + row) >> 1;

			textBuffer.delete(0, textBuffer.length());

			if (((scoreScroll + row) & 1) == 0) {
				if (levelTimes) {
					if (bestTimes[entry] == 0) {
						empty = true;
					}

					if (entry + 1 < 10) {
						textBuffer.append('0');
					}

					textBuffer.append(entry + 1);
				} else if (scoreLevels[entry] > 0) {
					if (scoreLevels[entry] < 10) {
						textBuffer.append('0');
					}

					textBuffer.append(scoreLevels[entry]);
				} else {
					empty = true;

					textBuffer.append("00");
				}

				textBuffer.append(" ");

				if (!empty) {
					appendTime(levelTimes ? bestTimes[entry] : scoreTimes[entry], false);
				} else {
					textBuffer.append("00:00:00");
				}

				textBuffer.append(" ");

				if (!empty) {
					if (!narrow) {
						char[] name = levelTimes ? levelNames[entry] : scoreNames[entry];

						textBuffer.append(name);
					}
				} else if (!narrow) {
					textBuffer.append("XYZ   ");
				}

				g.drawString(textBuffer.toString(), x, y + 1, Graphics.LEFT | Graphics.TOP);
			} else {
				if (levelTimes) {
					if (bestTimes[entry] == 0) {
						empty = true;
					}
				} else if (scoreLevels[entry] == 0) {
					empty = true;
				}

				if (!empty) {
					if (!narrow) {
						textBuffer.append("Steps: ");

						int entrySteps = levelTimes ? bestSteps[entry] : scoreSteps[entry];

						textBuffer.append(entrySteps);
					} else {
						textBuffer.append("S:");

						int entrySteps = levelTimes ? bestSteps[entry] : scoreSteps[entry];

						textBuffer.append(entrySteps);
						textBuffer.append(' ');

						char[] name = levelTimes ? levelNames[entry] : scoreNames[entry];

						textBuffer.append(name);
					}
				} else if (!narrow) {
					textBuffer.append("Steps: 0");
				} else {
					textBuffer.append("S:0 XYZ   ");
				}

				g.drawString(textBuffer.toString(), x + indent, y + 1, Graphics.LEFT | Graphics.TOP);
			}

			y += fontHeight + 2;
		}

		if (scoreScroll > 0) {
			g.drawImage(arrowUpImage, width >> 1, 6, Graphics.TOP | Graphics.HCENTER);
		}

		if (scoreScroll + rows < scoreRows) {
			g.drawImage(arrowDownImage, width >> 1, height - 7, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	//
	// draw five nested rectangles shading from the inner to the outer colour and back
	//
	private final void drawFrame(int x1, int y1, int x2, int y2, int red1, int green1, int blue1, int red2, int green2, int blue2,
			Graphics g) {
		// The outer ring takes the second colour, and the colour then moves half the difference
		// toward the first colour twice and back again. For (130,186,243) and (13,83,153) the
		// rings are (13,83,153), (71,134,198), (129,185,243), (71,134,198), (13,83,153).
		int red = red2;
		int redStep = (red1 - red2) / 2;
		int green = green2;
		int greenStep = (green1 - green2) / 2;
		int blue = blue2;
		int blueStep = (blue1 - blue2) / 2;

		for (int i = 0; i < 5; i++) {
			g.setColor(red, green, blue);
			g.drawRect(x1, y1, x2 - x1, y2 - y1);

			if (i < 2) {
				red += redStep;
				green += greenStep;
				blue += blueStep;
			} else {
				red -= redStep;
				green -= greenStep;
				blue -= blueStep;
			}

			x1++;
			y1++;
			x2--;
			y2--;
		}
	}

	private final void drawLevelTimes(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		drawScoreTable(g, true);
		drawFrame(0, 0, width - 1, height - 1, 130, 186, 243, 13, 83, 153, g);

		g.setColor(0xffffff);
		g.drawString("Back", width - 6, height - 6, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Stage 0 shows the level behind a centred block of banner, time and steps; each text is drawn
	 * in black 1 px down and right first, as a shadow.
	 */
	private final void drawLevelComplete(Graphics g) {
		int fontHeight = font.getHeight();

		g.setFont(font);

		switch (endStage) {
		case 0: {
			drawBufferWrapped(g, scrollX, scrollY);

			// Centres four lines of font height plus 4, with the banner's bottom at the first
			// line.
			int y = (height - ((fontHeight + 4) << 2)) >> 1;

			g.drawImage(clearedImage, width >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);

			y += (fontHeight + 4) << 1;

			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("Time: ");

			appendTime(levelTimeCode, false);

			g.setColor(0);
			g.drawString(textBuffer.toString(), (width >> 1) + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString(textBuffer.toString(), width >> 1, y, Graphics.BASELINE | Graphics.HCENTER);

			y += fontHeight + 4;

			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("Steps: ");
			textBuffer.append(steps);

			g.setColor(0);
			g.drawString(textBuffer.toString(), (width >> 1) + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString(textBuffer.toString(), width >> 1, y, Graphics.BASELINE | Graphics.HCENTER);

			if (showHint) {
				g.setFont(font);
				g.setColor(0);
				g.drawString("Continue", 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString("Continue", 2, height - 3, Graphics.BOTTOM | Graphics.LEFT);
			}

			break;
		}

		case 1: {
			int y = (height >> 1) - fontHeight - (fontHeight >> 1);

			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(0x529ae1);
			g.drawString("New Best Time!", width >> 1, y, Graphics.TOP | Graphics.HCENTER);

			y = (height >> 1) + fontHeight - (fontHeight >> 1);

			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("Time: ");

			appendTime(levelTimeCode, false);

			g.drawString(textBuffer.toString(), width >> 1, y, Graphics.TOP | Graphics.HCENTER);

			g.setFont(font);
			g.setColor(0);
			g.drawString("Continue", 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("Continue", 2, height - 3, Graphics.BOTTOM | Graphics.LEFT);

			break;
		}

		default:
			g.setColor(0);
			g.fillRect(0, 0, width, height);

			break;
		}
	}

	private final void drawPaused(Graphics g) {
		g.setFont(font);
		g.setColor(0);
		g.drawString("Paused", (width >> 1) + 1, (height >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("Paused", width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
	}

	private final void drawLevelName(Graphics g) {
		g.setFont(font);
		g.setColor(0);
		g.drawString("Level " + currentLevel, (width >> 1) + 1, (height >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("Level " + currentLevel, width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
	}

	private final void drawMenu(Graphics g, boolean clear) {
		if (clear) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}

		drawMenuItems(g, menuItems);

		g.setColor(0);
		g.drawString("Select", 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString("Select", 2, height - 3, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0);
		g.drawString("Back", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0xffffff);
		g.drawString("Back", width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private final void drawExitConfirm(Graphics g) {
		g.setFont(font);
		g.setColor(0xffffff);

		int fontHeight = font.getHeight();
		int y = (height - (fontHeight << 1)) >> 1;

		g.setColor(0);
		g.drawString("Are you sure you", (width >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(state == GS_EXITDIALOG ? "want to exit?" : "want to quit?", (width >> 1) + 1, y + fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("Are you sure you", width >> 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(state == GS_EXITDIALOG ? "want to exit?" : "want to quit?", width >> 1, y + fontHeight, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0);
		g.drawString("Yes", 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("No", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0xffffff);
		g.drawString("Yes", 2, height - 3, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("No", width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws rows from menuScroll onward. The selected row gets a filled bar with a lighter
	 * top-left edge, a darker bottom-right edge and black text; other rows get white text over a
	 * black shadow.
	 */
	private final void drawMenuItems(Graphics g, String[] items) {
		g.setFont(font);

		int fontHeight = font.getHeight();
		int rows;

		if (visibleRows > menuSize) {
			rows = menuSize;
		} else {
			rows = visibleRows;
		}

		int y = (height - rows * (fontHeight + 2)) >> 1;
		int item = menuScroll;

		for (int row = 0; row < rows; row++) {
			if (menuSelection == item) {
				// highlighted bar
				g.setColor(0x529ae1);
				g.fillRect(1, y - 1, width - 2, fontHeight + 2);
				g.setColor(0x82baf3);
				g.drawLine(1, y - 1, width - 2, y - 1);
				g.drawLine(1, y - 1, 1, y + fontHeight + 1);
				g.setColor(0x0d5399);
				g.drawLine(2, y + fontHeight + 1, width - 2, y + fontHeight + 1);
				g.drawLine(width - 2, y, width - 2, y + fontHeight + 1);
				g.setColor(0);
			} else {
				g.setColor(0);
				g.drawString(items[item], (width >> 1) + 1, y + 2, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
			}

			g.drawString(items[item], width >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);

			item++;
			y += fontHeight + 2;
		}

		if (menuScroll > 0) {
			g.drawImage(arrowUpImage, width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
		}

		// item is now one past the last drawn row, so the down arrow means more items lie below.
		if (item < menuSize) {
			g.drawImage(arrowDownImage, width >> 1, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private final void drawEndScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		if (endImage != null) {
			g.drawImage(endImage, width >> 1, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}

		g.setFont(font);
		g.setColor(0);
		g.drawString("Continue", 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString("Continue", 2, height - 3, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * With Bobby for the title screen; without him the title is covered with the tiled blend
	 * image, for menus and the quit dialog.
	 */
	private final void drawTitleFrame(Graphics g, boolean withBobby) {
		if (titleImage != null) {
			g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		if (withBobby) {
			drawBobby(g, scrollX, scrollY);

			g.setClip(0, 0, width, height);
			g.drawImage(arrowDownImage, 2, height - 7, Graphics.LEFT | Graphics.TOP);
		} else {
			drawTiledBackground(g);
		}
	}

	private final void drawTiledBackground(Graphics g) {
		for (int y = 0; y < height; y += 32) {
			for (int x = 0; x < width; x += 32) {
				g.drawImage(blendImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * The bar grows with loadProgress across width - 18 px, leaving room for the 18-px Bobby frame
	 * drawn at its end. Early in loading the font and sprites can still be null, so both are
	 * checked before use.
	 */
	private final void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		int barWidth = (width - 18) * loadProgress / 100;
		int y = (height - 25) >> 1;

		g.setColor(0x82baf3);
		g.drawLine(0, y + 17, barWidth - 1, y + 17);
		g.setColor(0x529ae1);
		g.fillRect(0, y + 18, barWidth, 6);

		if (font != null) {
			g.setFont(font);
			g.drawString("Loading...", width >> 1, y - 5, Graphics.BASELINE | Graphics.HCENTER);
		}

		g.setColor(0x0d5399);
		g.drawLine(0, y + 24, barWidth - 1, y + 24);

		// Bobby walks at the end of the bar
		if (bobbySprites != null && bobbySprites[1] != null) {
			g.setClip(barWidth, y, 18, 25);
			g.drawImage(bobbySprites[1], barWidth - ((loadFrame << 4) + (loadFrame << 1)), y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Shows the run totals that will be stored with the new highscore.
	 */
	private final void drawNewHighscore(Graphics g) {
		int fontHeight = font.getHeight();

		g.setFont(font);

		int y = (height - (fontHeight + 4) * 3) >> 1;

		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0x529ae1);
		g.drawString("New Highscore!", width >> 1, y, Graphics.TOP | Graphics.HCENTER);

		y += fontHeight + 4;

		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("Time: ");

		appendTime(totalTimeCode, false);

		g.drawString(textBuffer.toString(), width >> 1, y, Graphics.TOP | Graphics.HCENTER);

		y += fontHeight + 4;

		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("Steps: ");
		textBuffer.append(totalSteps);

		g.drawString(textBuffer.toString(), width >> 1, y, Graphics.TOP | Graphics.HCENTER);

		g.setFont(font);
		g.setColor(0);
		g.drawString("Continue", 3, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString("Continue", 2, height - 3, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Stops the previous player first. A loop count of -1 repeats without end, and 1 plays once.
	 * All failures are swallowed, so the game goes on without sound.
	 */
	private final void playMusic(String name, boolean loop) {
		stopMusic();

		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			player.realize();
			player.setLoopCount(loop ? -1 : 1);

			try {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");

				if (control != null) {
					control.setLevel(75);
				}
			} catch (Exception e) {
			}

			player.prefetch();
			player.start();

			try {
				// Short pause after starting; stopMusic waits the same time before closing.
				Thread.sleep(250);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops, releases and closes the player, then drops it. Errors are ignored, and player ends up
	 * null either way.
	 */
	private final void stopMusic() {
		if (player != null) {
			try {
				player.stop();
				player.deallocate();

				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}

				player.close();
			} catch (Exception e) {
			}

			player = null;
		}
	}

}
