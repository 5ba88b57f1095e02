import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


public class Main extends MIDlet implements PlayerListener, Runnable {

  /**
   * The canvas created in initScreen with this MIDlet; startApp makes it the current Displayable,
   * and repaint requests go through it (refreshScreen, repaintScreen).
   */
  public GameCanvas          screen;
  public Display             display;

  /**
   * Set to the constructed Main in initVariables, the second constructor step.
   */
  public static Main         instance;

  public Graphics            graphics;      // Currently active graphics context for drawing.

  /**
   * pushClipState sets both to the size of the pushed box and popClipState restores the enclosing
   * box's size, so helpers such as fillScreen, drawText and drawPanel always work inside the
   * current box.
   */
  public int width;          // Width of the current drawing surface.
  public int viewHeight;          // Height of the current drawing surface.

  /**
   * Holds the base pair (240, 320) and then six ints per pushed box: x, y, relX, relY, w, h. With
   * 72 ints there is room for (72 - 2) / 6 = 11 nested boxes.
   */
  private int[]              clipStack    = new int[72]; // Stack for clipping state persistence.
  /**
   * Index of the next free int in clipStack; resetClip sets it to 2 and each push adds 6.
   */
  private int                stackTop;   // Stack pointer.
  /**
   * Sum of the relX (and relY) values of all boxes on the stack, so applyClipAt can turn an
   * absolute packed rectangle into coordinates relative to the current translated origin.
   */
  private int                offsetX;      // Current X translation offset.
  private int                offsetY;      // Current Y translation offset.

  private long[]             savedClips   = new long[10];

  private String pendingText      = "";

  /**
   * shouldPlay checks soundEnabled first, then musicOn for tracks whose flag bit 0 is set
   * (isMusic), and sfxOn for all other tracks.
   */
  private boolean soundEnabled = true;
  private boolean musicOn  = true;
  private boolean sfxOn  = true;

  // Per-track flags read from the audio table; bit 1 marks a track that is remembered and restarted.
  private final byte[] trackFlags    = new byte[18];
  /**
   * MIDI bytes per track id, filled by loadAudioTable. Several ids can point at one array when the
   * table gives a shared id, and playTrack compares these references to tell that two music ids
   * are the same tune.
   */
  private final Object[] trackData    = new Object[18];

  private final int[] cellValues = new int[18];

  /**
   * Id of the track last asked for, or -1. It can be set while activeTrack is null, when
   * shouldPlay refused the track, so refreshPlayback can start it later.
   */
  private int currentTrack  = -1;
  /**
   * The Player for currentTrack, or null when nothing was started; stopPending stops, unregisters
   * and closes it.
   */
  private Object activeTrack;

  /**
   * A persistent track that was stopped by a pause or asked for while paused; resumeTrack plays it
   * and resets this to -1.
   */
  private int queuedTrack = -1;

  // Set once the audio table has been read.
  private boolean audioLoaded;

  /**
   * True from stopCurrentTrack until resumeTrack; while set, playTrack starts nothing and only
   * queues persistent tracks.
   */
  private boolean ignoreTrack;
  private int pendingTrack = -1;

  private Object currentPlayer = null;

  /**
   * Strings by key, filled by loadStringTable from the language's string table; entries the table
   * does not name stay null.
   */
  private final String[] labels   = new String[69];

  private final int[] trackIds = new int[69];

  /**
   * Resource path of the string table, built in buildPath from the language code.
   */
  private String currentPath;
  // sin(0..90 degrees) * 65536, read by sinScaled.
  public static final int[] sineTable = { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064,
      19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729,
      35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703,
      49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903,
      59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540,
      64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536 };
  /**
   * The single generator behind randomInt and every other random choice in the game.
   */
  private static Random random = new Random();

  /**
   * Shared scratch space: loadResourceSize, readEntryLength, readImage, loadRecord, saveRecord and
   * the save helpers all read or write here. Data in it is only good until the next such call,
   * which is why loadLevelData copies the wave data out.
   */
  public final byte[] buffer       = new byte[12700];
  private byte[] cachedBytes;

  /**
   * Frame records by id, stored by setFrame with byte 6 set to the frame count; drawFrameInternal
   * reads their layout.
   */
  private byte[][] frameData = new byte[38][];

  /**
   * The image of each frame record: a single Image, an Object[] of images, or null.
   */
  private Object[] frameObjects = new Object[38];

  /**
   * Tick value drawFrame uses for animated records when no explicit tick is passed.
   */
  private int counter;

  /**
   * Font records from the font resource, one byte array per font id. Byte 3 is read as the font
   * flag (a non-zero value makes every text method draw and measure nothing) and bytes 2 to 4 as a
   * colour.
   */
  private static byte[][] chunks = new byte[4][];

  /**
   * One Font per font id whose flag byte is 0, created in createFonts.
   */
  private static Font[] fontCache = new Font[4];

  private int lastAction = -1;

  /**
   * One bit per game action (Canvas action codes) that is down. Releases are gathered separately
   * and only removed in clearEvents after the frame, so a tap shorter than a frame is still seen
   * once.
   */
  private long heldActions;
  private long releasedActions;
  /**
   * Raw key codes 0..63 set here and codes -1..-63 in heldNegativeKeys (bit = -key); the released
   * sets are cleared from them in clearEvents.
   */
  private long heldKeys;
  private long heldNegativeKeys;
  private long releasedKeys;
  private long releasedNegativeKeys;

  /**
   * Last pressed key code; onKeyUp resets it to 0 on any release.
   */
  private int heldKey;

  private long keyPressTime;
  private long keyReleaseTime;

  public int[] counts = new int[6];
  public int[] slotTimers = new int[6];
  public int adTimer = 0;

  public int selectedItem = -1;

  /**
   * Tables read by loadMenuTables, each a flat row-major int array; tableColumns holds each
   * table's row width.
   */
  private static int[][] menuTables;
  private static int[] tableColumns;

  private Actor menuState;

  private boolean active;

  /**
   * Game clock in milliseconds: pauseGame stops it through suspendGame, resumeGame starts it, and
   * actors, effects and timers compare against getElapsed.
   */
  public Stopwatch clock = new Stopwatch(MenuController.getClock());

  private static final int[] emptyIntList = {};
  /**
   * Monitor the loading thread waits on in chooseLanguage until selectLanguage notifies it.
   */
  private static final String languageLock = new String();
  /**
   * Number of entries in the language list; languageIndex is the highlighted row and languageCode
   * the chosen code (null until chosen).
   */
  private int languageCount;
  private String languageCode;
  private int languageIndex;
  private boolean choosingLanguage;
  /**
   * Seven text Cells made in setupSlots; column 8 of menu table 0 picks the one a menu state shows
   * (currentSlot).
   */
  private final Cell[] objectSlots = new Cell[7];
  private static final byte[] startMarker = toBytes("");
  private static final byte[] emptyData = toBytes("");
  private static final byte[] iendBytes = toBytes("");
  private static final byte[] endChunk = toBytes("IEND");
  private static final byte[] emptyBytes = toBytes("");
  private static final byte[] nameBytes = new byte[772];
  private static int sequence;

  /**
   * List selection in option states 25 and 37 (getScrollOffset and setScrollOffset).
   */
  public int optionIndex;
  /**
   * Selection in the level list (state 26) and the rank of the level being played: currentLevel is
   * levelAt(levelRank) + 1.
   */
  public int levelRank;
  /**
   * Worker threads by slot: 0 runs runLoop, 1 loadGame, 2 onReady (runTask). A thread runs the
   * task of the slot that holds it, and a slot set to null tells its loop to stop.
   */
  private Thread[] workerThreads = new Thread[3];
  private Image[] imageCache;

  /**
   * Index of the splash image being shown; drawSplash sets splashDone once it passes the last one.
   */
  public int splashIndex;
  private int depth;
  private volatile boolean running;

  private int[] pairs = new int[2];
  private int pendingSlot;

  public boolean dirty;

  /**
   * 0 before the first startApp, 1 running, 2 paused. startApp sets 2 first so unpauseGame's
   * paused branch does the start-up.
   */
  private int runState = 0;
  public boolean hasStarted = false;
  private int tick = 0;

  /**
   * One flag per option slot, in the order of optionIds (options 1, 2, 3).
   */
  private boolean[] optionFlags;
  private byte[] levelBytes;
  public final Main app = this;
  public static final byte[] startColors;
  public static final byte[] endColors;
  public static final byte[] dotStartColors;
  public static final byte[] dotEndColors;
  public static final byte[] altStartColors;
  public static final byte[] altEndColors;
  public static final byte tileSize;
  public static final short cellSize;
  public static final short fieldHeight;
  public static final short fieldWidth;
  public static final short fieldTop;
  public static final short fieldBottom;
  public static final short halfWidth;
  public static final short halfMargin;
  public byte defaultStep = 4;
  public int scoreValue;
  public Image backgroundImage;
  public Image overlayImage;
  public short[][] tileGrid;
  public int gridOffsetX;
  public int gridOffsetY;
  public static int[] sharedValues;
  public short posX;
  public short posY;
  public short speed;
  public boolean moving;
  public byte direction;
  public byte stepCount = 16;
  public byte frameIndex;
  public byte phase;
  public int[][] tableValues;
  public byte mode;
  public boolean visible;
  public static final short lockShotSpeed;
  public byte subMode;
  public int aimedShotCount;
  public int targetY;
  public Actor mainActor;
  public byte[] mapBytes;
  public short mapWidth;
  public static int[] trackedTileIds;
  public static byte[] solidTileIds;
  public static int[] solidTileColors;
  public static int[] enemyTileIds;
  public static int[] enemyTileColors;
  private static byte[] sparkColors;
  public static final short bottomMargin;
  public static final short rowOffsetY;
  public byte[] stateBytes;
  public int[] scoreTable;
  public int cameraX;
  public int cameraY;
  public int cameraSpeed;
  public byte animFrame;
  public short animTimer;
  public byte animState;
  public Image[] sprites;
  private int scrollX;
  public int selectedIndex = -1;
  public char[] nameChars = new char[7];
  public char[] inputChars = new char[7];
  private static final short playerStepX;
  private static final short playerStepY;
  public static final short playerShotSpeed;
  public static final byte[][] frameSequences;
  public static final short playerStartY;
  public byte levelIndex;
  public int companionShotTime;
  private boolean timerRunning;
  public int bonus;
  public Actor targetActor;
  public byte difficulty = 2;
  public byte stage = 0;
  public byte round;
  public boolean paused = false;
  public byte hintIndex;
  public int combo;
  public static final short threeEighthsWidth;
  public static final short halfCellHeight;
  public static final short midCellHeight;
  public static final short quarterCellHeight;
  public Actor heldActor;
  public int heldTime;
  public short boundLeft;
  public short boundTop;
  public short boundRight;
  public short boundBottom;
  public int moveCount;
  public boolean effectActive;
  public boolean gameOver = false;
  public static final short enemySpeed;
  public int highScore;
  public int timeLimit = 3000;
  public int points;
  public static final short pickupSpeed;
  public int queuedPoints;
  public boolean bonusActive;
  public byte bonusType;
  public byte bonusLevel;
  public short bonusTimer;
  private boolean bonusShown;
  public boolean showHelp;
  public short[][] pathPoints;
  public short[][] pathTargets;
  public PathSprite effect;
  public byte effectType;
  public byte effectStep;
  public byte effectFrame;
  public static final short SPAWN_DISTANCE;
  public boolean restartPending = false;
  public boolean[] slotFlags = new boolean[6];
  public int menuY;
  public int menuX;
  public boolean menuOpen;
  public boolean dialogOpen;
  public int dialogId;
  public boolean tutorialShown;
  public boolean endReached;
  public boolean blink;
  public short blinkTimer;
  public short enemyShotCount;
  public short fadeStep;
  public boolean fading = false;
  public static int[] highScores;
  public static String[] highScoreNames;
  public static String[] defaultNames;
  public char[] editChars = new char[7];
  public int editCursor = -1;
  private static final String[] keyLetters;
  private int keyState;
  private int keyPressed;
  private int keyReleased;
  public String statusText = "";
  private int statusTimer;
  private boolean statusVisible;
  private int repeatKey;
  private int repeatTimer;
  public byte[] saveData;
  public int saveLength;
  public byte saveVersion;
  public int saveSlot;
  public byte volumeLevel = 1;
  public byte[] settings;
  public byte frameDelay = 20;
  public long lastFrameTime;
  public boolean frameSkip;
  private static final int[] bitPatterns;
  public boolean confirmPending;
  public String promptTitle;
  public String promptText;
  public Image bufferImage;
  public Graphics bufferGraphics;
  public Image splashImage;
  public int splashTimer;
  public boolean splashDone;
  public int loadProgress;
  public boolean loadFailed;
  private boolean initialized;

  static {
    // Initialize static assets and global constants.
    nameBytes[0] = 80;
    nameBytes[1] = 76;
    nameBytes[2] = 84;
    nameBytes[3] = 69;
    sequence = 1;
    startColors = new byte[] { -1, 0, 0 };
    endColors = new byte[] { 0, -56, 0 };
    dotStartColors = new byte[] { -1, 64, 0 };
    dotEndColors = new byte[] { 0, -65, -1 };
    altStartColors = new byte[] { 0, 0, 64 };
    altEndColors = new byte[] { 64, 64, -128 };
    // World units are quarter pixels (quarterDiff divides by 4): tileSize 64 is a 16-pixel tile,
    // cellSize 6400, fieldHeight 1200 the 300-pixel play field drawn in drawWorld, and fieldWidth
    // 960 its 240 pixels.
    tileSize = (byte)timesFour(16);
    cellSize = (short)(tileSize * 100);
    fieldHeight = (short)timesFour(300);
    fieldWidth = (short)timesFour(240);
    // fieldTop = 1200 * 13 / 16 = 975 and fieldBottom = 225 split the height around the scroll
    // line: offsetPoint puts edge 0 at scrollY + 975 (screen y -243, the field top) and edge 2 at
    // scrollY - 225 (screen y 57, the bottom).
    fieldTop = (short)(fieldHeight * 13 / 16);
    fieldBottom = (short)(fieldHeight - fieldTop);
    // halfWidth and halfMargin are both 600: offsetPoint edges 1 and 3 lie at world x ±600, screen
    // x ±150, 30 px outside the 240-px width; bottomMargin is -600.
    halfWidth = (short)(fieldHeight / 2);
    halfMargin = (short)(fieldHeight - halfWidth);
    // 960 / 40 = 24 units per step for the two turret shots fired after a lock (updateTurret).
    lockShotSpeed = (short)(fieldWidth / 40);
    solidTileIds = new byte[] { 95, 96, 97, 98, 99 };
    solidTileColors = new int[] { 3355443, 4473924, 5592405, 4473924, 2236962 };
    enemyTileIds = new int[] { 92, 93, 94 };
    enemyTileColors = new int[] { 6710886, 7829367, 8947848 };
    trackedTileIds = new int[] { 153, 157 };
    sparkColors = new byte[] { 17, 17, 17 };
    bottomMargin = (short)(-halfWidth);
    // rowOffsetY is 1004: map objects spawned at scrollY + 1004 start at screen y -251, 8 px above
    // the field top at -243.
    rowOffsetY = (short)timesFour(251);
    // playerStepX is 60 units (15 px) per move, playerStepY 960 / 14 = 68, and playerShotSpeed 96.
    playerStepX = (short)(fieldWidth / 16);
    playerStepY = (short)(fieldWidth / 14);
    playerShotSpeed = (short)(fieldWidth / 10);

    // Variant frames for animateShip's hit animation: row 0 for the first 75 ms after a hit, row 1
    // until 300 ms.
    frameSequences = new byte[][] { { 0, 4, 0, 4 }, { 1, 3, 1, 3 } };
    // playerStartY 240 puts the ship at screen y -60. threeEighthsWidth is 360, halfCellHeight 975
    // * 8 / 16 = 487, midCellHeight 365 and quarterCellHeight 243 (integer division).
    playerStartY = (short)(fieldHeight / 5);
    threeEighthsWidth = (short)(fieldWidth * 3 / 8);
    halfCellHeight = (short)(fieldTop * 8 / 16);
    midCellHeight = (short)(fieldTop * 6 / 16);
    quarterCellHeight = (short)(fieldTop * 4 / 16);
    // enemySpeed 1200 / 40 = 30 and pickupSpeed 960 / 30 = 32.
    enemySpeed = (short)(fieldHeight / 40);
    pickupSpeed = (short)(fieldWidth / 30);

    // 1200 units: update launches a queued wave once its y is less than this far above scrollY.
    SPAWN_DISTANCE = (short)(fieldHeight * 1 / 1);

    // Default table, best first; resetHighScores copies the default names and formats these scores
    // into highScoreTexts before any saved record overrides them.
    highScores = new int[] { 20000, 15000, 10000, 7500, 5000, 2500, 1000, 500 };
    highScoreTexts = new String[highScores.length];
    highScoreNames = new String[] { "", "", "", "", "", "", "", "" };
    defaultNames = new String[] { "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX",
        "XXXXXXXXX", "XXXXXXXXX" };
    keyLetters = new String[] { "0", "1", "", "", "", "", "", "", "", "" };
    bitPatterns = new int[] { 30583, 43690, 65535 };
  }

  /**
   * The order matters: initScreen makes the display and canvas first, loadImages sizes the picture
   * array, initEffects seeds the bolt lines, initSounds reads the audio table, and initMenus reads
   * the menu tables before handing the canvas to MenuController.
   */
  public Main() {
    initScreen();
    initVariables();
    loadImages();
    initEffects();
    initSounds();
    initMenus();
    try {
      Manager.createPlayer(app.getClass().getResourceAsStream("/1.mid"), "audio/midi");
    }
    catch (Exception ex) {
    }
  }

  // Constructor steps.
  public final void initVariables() {
    instance = this;
  }

  /**
   * Sizes the level-picture array once: six level pictures plus the stage picture and the
   * completed picture, eight slots.
   */
  public final void loadImages() {
    ensureImages();
  }

  /**
   * Seeds the two moving lines (bodyData) that drawBolts draws in the play field.
   */
  public final void initEffects() {
    initBolts();
  }

  /**
   * Reads the audio table once; playTrack finds no data for any id until this has run.
   */
  public final void initSounds() {
    loadAudio();
  }

  // The menu tables must be read before MenuController starts in state 14.
  public final void initMenus() {
    loadMenuTables();
    loadSplash();
  }

  // The main loop, and the loading worker until loading has begun.
  public final void startWorkerThreads() {
    startMainLoop();
    if (!isReady() && workerThreads[1] == null) {
      startLoading();
    }
  }

  // The splash (or the language menu) until it is done, then the menus.
  public final void paintContent(Graphics g, int w, int h) {
    if (!splashDone) {
      setGraphics(g);
      paintSplash();
      clearGraphics();
      return;
    }
    paintGame(g, w, h);
  }

  // Defaults that a saved record may then override: the high-score table.
  public final void resetHighScores() {
    // formatInt pads each score to the seven digits of digitChars, e.g. 500 becomes "0000500".
    for (int i = 0; i < highScores.length; i++) {
      highScoreNames[i] = defaultNames[i];
      formatInt(digitChars, highScores[i]);
      highScoreTexts[i] = new String(digitChars);
    }
  }

  // The player's shield: while positive, hits are absorbed (one each) and shots (isShot) reflected.
  public int shieldLevel;

  /**
   * currentLevel runs from 1 to 6, so this holds on levels 4, 5 and 6.
   */
  public final boolean isDoubled() {
    return currentLevel() > 3;
  }

  // An enemy escaped below the screen: on level 3 it drains the energy (applyEscapePenalty).
  public final void onEnemyEscaped() {
    applyEscapePenalty();
  }

  /**
   * Packed rectangles (packRect layout) for the seven text boxes, in slot order and equal to the
   * areas setupSlots gives the Cells; column 8 of table 0 indexes them.
   */
  private static final long[] slotRects = { 1407782920519713L, 1688935774945560L, 1688935774945560L, 2814921580216580L,
      1126479742632101L, 1126479742632101L, 1126479742632101L };

  // A text state: the state's Cell, its list items if it has any, the soft keys.
  public final void drawCellScreen() {
    fillArea(15728940L, 0);
    drawSoftkeyBar(true, false, true);
    // The box comes from slotRects with the same index as currentSlot, so drawCellBox paints the
    // state's Cell inside its configured area.
    drawCellBox(slotRects[tableValue(0, MenuController.getState(), 8)], false);
    if (MenuController.getItemCount() > 0) {
      drawList(false);
    }
  }

  // A list state: its title above the list, the soft keys below.
  public final void drawListScreen() {
    fillArea(15728940L, 0);
    // The main menu (19, 20) shows the title picture behind its list
    if (titleImage != null && (MenuController.getState() == 19 || MenuController.getState() == 20)) {
      graphics.drawImage(titleImage, 120, 40, Graphics.HCENTER | Graphics.TOP);
    }
    // The title sits in its own packed rectangle, drawn with font 1 and left/top anchors.
    drawTextIn(1125934279688210L, 1, getSlotTitle(), Graphics.LEFT | topAnchor());
    drawList(false);
    drawSoftkeyBar(true, false, true);
  }

  // The level intro: the level's name and picture, the state's text below.
  public final void drawLevelCard() {
    // selectedLevel is a rank in the list of unlocked levels; getLevelName and levelAt each turn
    // it into a level id.
    drawCard(null, getLevelName(selectedLevel()), true, levelAt(selectedLevel()));
    drawSoftkeyBar(true, false, true);
  }

  // The play field around the origin (120, 243): the scrolling map (levels with an overlay) or the
  // star fields, every actor by kind at its screen position, the stun ring and pickup brackets,
  // then the HUD.
  public final void drawWorld() {
    int now = clock.getElapsed();
    fillScreen(0);
    // scrollBackdrop draws the new map strip into the off-screen buffer, so it runs before the
    // translation that only affects the screen.
    if (hasOverlayLevel) {
      scrollBackdrop();
    }
    // After this translation world x 0 is the centre column and the scroll line lies 243 px down:
    // screen y = -(worldY - scrollY) / 4, so the 300-px field spans y -243 to 57.
    graphics.translate(120, 243);
    if (hasOverlayLevel) {
      drawBackdrop();
    }
    drawHistoryPoint(0);
    drawHistoryPoint(1);
    if (cloudLayers != null) {
      drawStars(now, cloudLayers, 0x333366, 2, 20, true);
    }
    if (starLayers != null) {
      drawStars(now, starLayers, 0x666699, 1, 40, false);
    }
    drawBolts();
    // For the first 333 ms after deathTime, and only in play state 13, the whole 240 x 300 field
    // is covered by the flash colour.
    if (deathTime != -1 && now - deathTime <= 333 && MenuController.getState() == 13) {
      graphics.setColor(0xffffff);
      graphics.fillRect(-120, -243, 240, 300);
    }
    // The list is kept in category order, so actors of higher categories are drawn later and end
    // up on top.
    for (Actor actor = getFirstActor(); actor != null; actor = actor.findActiveNext()) {
      int x = quarterDiff(high(actor.position), 0);
      int y = negQuarterDiff(low(actor.position), scrollY);
      int frame = frameForKind(actor.kind);
      // Kind chooses the drawing: 26 burst, 23 event trail, 19 decoy ring at its last position
      // (Integer.MIN_VALUE tells drawRing to use lastPosition), 10/11 glow, 12/21 shadow, and
      // otherwise the frame record from frameForKind, none when it is -1.
      if (actor.kind == 26) {
        drawEntity(x, y, actor.lifetime, actor.birthTime, actor.target);
      } else if (actor.kind == 23) {
        drawTrail(x, y, actor.lifetime, actor.birthTime);
      } else if (actor.kind == 19) {
        drawGlow(actor, Integer.MIN_VALUE, 0, actor.getAge(), 2);
      } else if (actor.kind == 10 || actor.kind == 11) {
        drawGlow(actor, x, y, now, 2);
      } else if (actor.kind == 12 || actor.kind == 21) {
        drawShadow(actor, x, y, now, 2);
      } else if (frame >= 0) {
        drawSprite(actor, x, y, Actor.usesVariantFrame(actor.kind) ? actor.variant : actor.getAnimationFrame(), frame);
      }
      if (isBlinking(actor.kind)) {
        drawRadarDot(x, y, actor, now);
      }
    }
    drawCompass();
    // The ring radii grow 15 and 30 px per second after stunTime, e.g. 500 ms later inner 7 and
    // outer 15; drawStunWave only draws during the first second.
    drawStunWave(now, (now - stunTime) * 15 / 1000, (now - stunTime) * 30 / 1000);
    drawTargetBrackets(now);
    // The HUD is drawn in absolute packed rectangles, so the translation is undone first.
    graphics.translate(-120, -243);
    formatCounters();
    drawScore();
    drawStatus(lifeCount);
    drawBars(true);
    if (levelComplete) {
      drawTextIn(packRect(0, 140, 240, 20), 2, getString(9), Graphics.HCENTER | topAnchor());
    }
  }

  public final void exitApp() {
    // destroyApp saves and calls quit unless the menu state is 14; notifyDestroyed follows in both
    // cases.
    getSelf().destroyApp(true);
    notifyDestroyed();
  }

  public final void initScreen() {
    // The canvas is built with this MIDlet, and display comes from Display.getDisplay for startApp
    // to show it.
    Main main = getSelf();
    display = Display.getDisplay(this);
    screen = new GameCanvas(main);
  }

  public final Main getSelf() {
    return this;
  }

  public final void setGraphics(Graphics graphics) {

    this.graphics = graphics;
    // Each new graphics context starts with an empty clip stack of 240 x 320 and zero offsets.
    resetClip();
  }

  public final void clearGraphics() {

    // Drops the context after a splash paint, so drawing helpers cannot use it outside that paint.
    graphics = null;
  }

  public final long currentClip() {

    // The top entry is the last six ints: x and y sit at -6 and -5, w and h at -2 and -1. With
    // only the base pair on the stack the whole 240 x 320 screen is returned.
    int stackPtr = stackTop;
    if (stackPtr < 6)
      return packRect(0, 0, 240, 320);
    else
      return packRect(clipStack[stackPtr - 6], clipStack[stackPtr - 5], clipStack[stackPtr - 2], clipStack[stackPtr - 1]);
  }

  public final void applyClip(long rect) {

    // Pushes the rectangle as a new box without an extra shift; every applyClip needs a matching
    // popClipState.
    applyClipAt(rect, 0, 0);
  }

  public final void applyClipAt(long rect, int dx, int dy) {

    // The rectangle is absolute; subtracting offsetX/offsetY makes it relative to the current
    // origin. dx and dy move the translation but are not added to the offsets, so a rectangle
    // nested inside is placed relative to the unshifted box and still moves with the shift.
    int packedH = (int)rect & 0xFFFF;
    int packedW = (int)(rect >> 16) & 0xFFFF;
    int packedY = unpackY(rect) - offsetY;
    int packedX = unpackX(rect) - offsetX;
    pushClipState(packedX + dx, packedY + dy, packedW, packedH, packedX, packedY);
  }

  public final void popClipState() {

    // Reads the top entry in reverse push order: skips its w and h, then takes relY, relX, y and
    // x. The entry below still holds the enclosing box's w and h, which become width and
    // viewHeight again (240 and 320 at the base). Pops must mirror pushes one for one.
    stackTop -= 2;
    int relY = clipStack[--stackTop];
    int relX = clipStack[--stackTop];
    int y = clipStack[--stackTop];
    int x = clipStack[--stackTop];
    viewHeight = clipStack[stackTop - 1];
    width = clipStack[stackTop - 2];
    graphics.translate(-x, -y);
    graphics.setClip(0, 0, width, viewHeight);
    offsetX -= relX;
    offsetY -= relY;
  }

  public final void fillScreen(int color) {

    // Covers the current box from its own origin, since the translation already moved (0, 0) to
    // the box corner.
    graphics.setColor(color);
    graphics.fillRect(0, 0, width, viewHeight);
  }

  public final int drawText(int fontId, String str, int flags) {

    // The anchor picks a point inside the current box: HCENTER in a 240-wide box gives x 120,
    // BASELINE adds the font's baseline height. Returns the drawn width, 0 for null text.
    if (str == null)
      return 0;
    int drawX = 0;
    int drawY = 0;
    Main main = getSelf();
    if ((flags & Graphics.RIGHT) != 0)
      drawX += width;
    else if ((flags & Graphics.HCENTER) != 0)
      drawX += width / 2;
    if ((flags & Graphics.BOTTOM) != 0)
      drawY += viewHeight;
    else if ((flags & Graphics.VCENTER) != 0)
      drawY += viewHeight / 2;
    else if ((flags & Graphics.BASELINE) != 0)
      drawY += main.baseline(fontId);
    return main.drawTextAt(fontId, str, drawX, drawY, flags);
  }

  private final void pushClipState(int x, int y, int w, int h, int relX, int relY) {

    // setClip replaces the previous clip rather than intersecting it, so a nested box can draw
    // outside its parent; the translation is cumulative and undone by popClipState.
    clipStack[stackTop++] = x;
    clipStack[stackTop++] = y;
    clipStack[stackTop++] = relX;
    clipStack[stackTop++] = relY;
    clipStack[stackTop++] = w;
    width = w;
    clipStack[stackTop++] = h;
    viewHeight = h;
    graphics.translate(x, y);
    graphics.setClip(0, 0, w, h);
    offsetX += relX;
    offsetY += relY;
  }

  // Packs a rectangle into 16-bit fields: x, y, width, height from high to low.
  public static final long packRect(int x, int y, int w, int h) {

    // x and y fill the top two 16-bit fields; w << 16 | h is built as an int, so the fields stay
    // apart only for non-negative values with w below 32768. Example: packRect(0, 140, 240, 20)
    // has fields 0, 140, 240, 20 from high to low.
    return (long)x << 48 | (long)y << 32 | w << 16 | h;
  }

  public static final int unpackX(long rect) {

    // Each field comes back masked to 16 bits, so a negative coordinate packed by packRect reads
    // back as 65536 plus that value.
    return (int)(rect >> 48) & 0xFFFF;
  }

  public static final int unpackY(long rect) {

    return (int)(rect >> 32) & 0xFFFF;
  }

  public static final int unpackW(long rect) {

    return (int)(rect >> 16) & 0xFFFF;
  }

  public static final int unpackH(long rect) {

    return (int)rect & 0xFFFF;
  }

  private final void resetClip() {

    // Index 0 and 1 hold the full-screen size; popClipState reads them as the enclosing size when
    // the last box is popped.
    stackTop = 0;
    offsetX = 0;
    offsetY = 0;
    clipStack[stackTop++] = 240;
    width = 240;
    clipStack[stackTop++] = 320;
    viewHeight = 320;
  }

  public final void loadAudioTable() {

    // Table layout: a track count byte, then per track a presence flag; a present track has a
    // looping flag, a class byte, and a shared-id byte. Shared id -1 means an unsigned short
    // length and the MIDI bytes follow; any other value reuses that earlier track's array.
    DataInputStream dis = null;
    try {
      InputStream res = app.getClass().getResourceAsStream("/audio");
      if (res == null)
        return;
      dis = new DataInputStream(res);
      int trackCount = dis.readUnsignedByte();
      for (int i = 0; i < trackCount; i++) {
        // Absent tracks keep null data and flag 0, and playTrack returns at once for them.
        if (dis.readBoolean()) {
          boolean looping = dis.readBoolean();
          int trackClass = dis.readUnsignedByte();
          trackFlags[i] = (byte)(trackClass | (looping ? 2 : 0));
          byte sharedId = dis.readByte();
          if (sharedId == -1) {
            int size = dis.readUnsignedShort();
            // A track that already has data keeps it and the bytes are skipped, so reading the
            // table again does not replace arrays that shared ids point at.
            if (trackData[i] == null)
              trackData[i] = readTrackBytes(i, dis, size);
            else
              dis.skipBytes(size);
          }
          else
            trackData[i] = trackData[sharedId];
        }
      }
      dis.close();
    }
    catch (Throwable e) {
    }
    // Reached after a read error as well, so a half-read table still counts as loaded; only a
    // missing resource returns before this.
    audioLoaded = true;
  }

  public final void stopCurrentTrack() {

    // Before the table is read and with nothing playing there is nothing to stop, so only the
    // paused flag is raised.
    if (!audioLoaded && currentTrack == -1) {
      ignoreTrack = true;
      return;
    }
    int lastSoundId = currentTrack;
    Object currentPlayer = activeTrack;
    stopPending();
    onTrackEnd(lastSoundId, currentPlayer);
    // stopPending clears queuedTrack, so the persistent track is remembered only after it, for
    // resumeTrack to restart.
    if (lastSoundId != -1 && isPersistent(lastSoundId))
      queuedTrack = lastSoundId;
    ignoreTrack = true;
  }

  public final void resumeTrack() {

    if (!audioLoaded) {
      ignoreTrack = false;
      return;
    }
    // A resume without an earlier stop stops the current track first, which also queues it when it
    // is persistent.
    if (!ignoreTrack) {
      stopCurrentTrack();
    }
    onResumeAudio();
    // The flag must be cleared before playTrack, which would otherwise just queue the track again.
    ignoreTrack = false;
    if (queuedTrack != -1) {
      playTrack(queuedTrack);
    }
    queuedTrack = -1;
  }

  public final void refreshPlayback() {

    // Called when a setting changes or the device becomes available. An allowed persistent track
    // restarts from the start; a track that is no longer allowed has its player closed but keeps
    // currentTrack, so a later call can start it again. Allowed non-persistent tracks are left
    // alone.
    if (currentTrack == -1)
      return;
    if (shouldPlay(currentTrack)) {
      if (isPersistent(currentTrack)) {
        int soundId = currentTrack;
        stopPending();
        playTrack(soundId);
      }
    }
    else if (activeTrack != null) {
      stopPlayer(activeTrack);
      removeListener(activeTrack);
      ((Player)activeTrack).close();
      activeTrack = null;
    }
  }

  public final void stopPending() {

    // Leaves no player open and no track queued or current.
    if (activeTrack != null) {
      stopPlayer(activeTrack);
      removeListener(activeTrack);
      ((Player)activeTrack).close();
      activeTrack = null;
    }
    queuedTrack = -1;
    currentTrack = -1;
  }

  public final void playTrack(int soundId) {

    // Ids with no data in the table are ignored.
    if (getTrackData(soundId) == null) {
      return;
    }
    if (isMusic(soundId)) {
      if (isPlaying(soundId)) {
        return;
      }
      // Another music id with the same data array that is still playing only takes over the id, so
      // the tune goes on without a restart.
      if (currentTrack != -1 && trackData[soundId] == trackData[currentTrack] && isPlaying(currentTrack)
          && isMusic(currentTrack)) {
        currentTrack = soundId;
        return;
      }
    }
    // Any other request stops what plays, so at most one player exists.
    stopPending();
    if (ignoreTrack) {
      if (isPersistent(soundId)) {
        queuedTrack = soundId;
      }
      return;
    }
    // currentTrack is set even when shouldPlay refuses, so refreshPlayback can start the track
    // once it is allowed.
    currentTrack = soundId;
    if (!shouldPlay(soundId)) {
      return;
    }
    activeTrack = startTrack(soundId);
  }

  private final boolean isPlaying(int soundId) {

    // A persistent track counts as playing while its player exists; other tracks only while the
    // player is in the STARTED state.
    if (currentTrack == soundId && activeTrack != null) {
      if (isPersistent(soundId)) {
        return true;
      }
      if (isPlayerStarted(activeTrack)) {
        return true;
      }
    }
    return false;
  }

  public final Object getTrackData(int soundId) {

    return trackData[soundId];
  }

  public final boolean isMusic(int soundId) {

    // Bit 0 of the track flags marks music; bit 1 (isPersistent) comes from the looping flag of
    // the table.
    return (trackFlags[soundId] & 1) == 1;
  }

  public final boolean isPersistent(int soundId) {

    return (trackFlags[soundId] & 2) != 0;
  }

  public boolean shouldPlay(int soundId) {

    // soundEnabled overrides both settings; music and other tracks then follow their own setting.
    if (!soundEnabled) {
      return false;
    }
    if (isMusic(soundId)) {
      return this.musicOn;
    }
    return this.sfxOn;
  }

  public final void setMusicEnabled(boolean value) {

    // Only a real change touches playback, through refreshPlayback.
    if (value != this.musicOn) {
      this.musicOn = value;
      refreshPlayback();
    }
  }

  public final void setSfxEnabled(boolean value) {

    if (value != this.sfxOn) {
      this.sfxOn = value;
      refreshPlayback();
    }
  }

  public final void loadAudio() {

    loadAudioTable();
  }

  public final Object readTrackBytes(int soundId, DataInputStream input, int length) {

    // Returns null when the read fails, which makes the track count as missing in playTrack.
    try {
      byte[] data = new byte[length];
      readFully(input, data, 0, length);
      return data;
    }
    catch (Throwable e) {
      return null;
    }
  }

  public final Object startTrack(int soundId) {

    // A failed start is ignored but the player is still returned, so stopPending can close it
    // later.
    Player player = createMidiPlayer(soundId);
    if (player != null) {
      try {
        player.start();
      }
      catch (Throwable e) {
      }
    }
    return player;
  }

  public final void stopPlayer(Object player) {

    Player p = (Player)player;
    try {
      // Stop errors are ignored; the caller goes on to unregister and close the player.
      p.stop();
    }
    catch (Throwable e) {
    }
  }

  public final void removeListener(Object player) {

    ((Player)player).removePlayerListener(this);
  }

  public final void onTrackEnd(int soundId, Object player) {

  }

  public final void onResumeAudio() {

  }

  public final boolean isPlayerStarted(Object player) {

    // Player.STARTED is the state of a player that is playing.
    return (((Player)player).getState() == Player.STARTED);
  }

  public final void playerUpdate(Player player, String event, Object data) {

    // A device that becomes available again gets the current settings reapplied, restarting an
    // allowed persistent track.
    if ("deviceAvailable".equals(event)) {
      refreshPlayback();
    }
  }

  private final Player createMidiPlayer(int soundId) {

    Player player = null;
    try {
      byte[] data = (byte[])getTrackData(soundId);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      // The data is the track's byte array from the table; persistent tracks loop forever (loop
      // count -1), others play once.
      player = Manager.createPlayer(bais, "audio/midi");
      bais.close();
      setLooping(player, isPersistent(soundId));
      player.addPlayerListener(this);
      // Media time and controls need a realized player
      player.realize();
      player.setMediaTime(0L);
      Control control = ((Controllable)player).getControl("VolumeControl");
      if (control != null) {
        ((VolumeControl)control).setLevel(100);
      }
    }
    catch (Throwable e) {
    }
    return player;
  }

  private final void setLooping(Player player, boolean looping) {

    // -1 is the MMAPI value for endless looping.
    player.setLoopCount(looping ? -1 : 1);
  }

  public final String getString(int stringId) {

    // For every id other than 42 the table entry is returned as loaded, null when the string table
    // had no entry for it.
    String text = this.labels[stringId];
    if (42 == stringId) {
      StringBuffer romanized = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == "".charAt(0)) {
          romanized.append(text.substring(0, i + 1));
          romanized.append("");
          romanized.append(text.substring(i + 1, text.length()));
          break;
        }
      }
      String str = romanized.toString();
      StringBuffer romanized2 = new StringBuffer();
      for (int i = 0; i < str.length(); i++) {
        if (str.charAt(i) == "".charAt(0)) {
          romanized2.append(str.substring(0, i));
          romanized2.append("");
          romanized2.append(str.substring(i + 1, str.length()));
          break;
        }
        if (str.charAt(i) == "$".charAt(0)) {
          romanized2.append(str.substring(0, i));
          romanized2.append("");
          romanized2.append(str.substring(i + 1, str.length()));
          break;
        }
      }
      return romanized2.toString();
    }
    return text;
  }

  public final String getLabel(int menuIndex) {

    // Menu labels begin at key 17; an index outside the table gives "", while a key the table did
    // not fill gives null.
    try {
      return this.labels[17 + menuIndex];
    }
    catch (Exception e) {
      return "";
    }
  }

  public final void buildPath(int[] menuIndices) {

    // The path is '/' plus getResourceName, so languageCode must be chosen first (loadGame calls
    // this after chooseLanguage).
    currentPath = new StringBuffer().append('/').append(getResourceName()).toString();
    loadStringTable(menuIndices);
  }

    public int recallCounter;
    public int state;

    private final void loadStringTable(int[] count) {
        try {
            // Layout: three header bytes, an unsigned-short entry count, then per entry a key, a
            // skipped length and the UTF string. An IOException ends the read and keeps the
            // entries already stored.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(currentPath));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int entries = stream.readUnsignedShort();
            for (int i = 0; i < entries; i++) {
                int key = stream.readUnsignedShort();
                stream.readUnsignedShort();
                // readUTF consumes its own 2-byte length prefix, so the entry's length is skipped.
                // A key of 69 or more lies outside labels.
                labels[key] = stream.readUTF();
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    public final int collectBreaks(char[] chars, int length, int width, short[] starts, int fontIndex, int linesPerPage, boolean skipBars) {
        // starts receives the first index of each line and the count is returned. The character at
        // each break index begins no line, since the next line starts one past it. Example:
        // "ab|cd" gives starts 0 and 3, two lines.
        int count = 0;
        int next;
        for (int pos = 0; pos < length; pos = next + 1) {
            starts[count++] = (short) pos;
            next = findLineBreak(chars, length, pos, width, fontIndex);
            if (skipBars && count % linesPerPage == 1) {
                // Skips empty '|' breaks on the first line of a page
                for (; next == pos && chars[pos] == '|'; pos++, next = findLineBreak(chars, length, pos, width, fontIndex)) {
                }
                starts[count - 1] = (short) pos;
            }
        }
        return count;
    }

    public final int findLineBreak(char[] chars, int length, int sx, int width, int fontIndex) {
        // Returns the index of the break character, or chars.length when the rest fits. Width is
        // summed with charAdvance; '|' forces a break, '_' is a zero-width break point that only
        // counts when a hyphen would still fit, and a space or '-' is a break point unless ':',
        // '?' or '!' follows.
        int breakPos = -1;
        int lineWidth = 0;
        int hyphenWidth = charAdvance(fontIndex, '-');

        for (int i = sx; i < length; i++) {
            char ch = chars[i];
            // A '?' as the first character of a line is skipped: it is neither measured nor a
            // break.
            if (i > sx || ch != '?') {
                if (ch == '|') {
                    return i;
                } else if (ch == '_') {
                    if (lineWidth + hyphenWidth <= width) {
                        breakPos = i;
                    }
                } else {
                    if (ch == ' ' || ch == '-') {
                        if (i < length - 1) {
                            char next = chars[i + 1];
                            if (next != ':' && next != '?' && next != '!') {
                                breakPos = i;
                            }
                        } else {
                            breakPos = i;
                        }
                    }
                    lineWidth += charAdvance(fontIndex, ch);
                }

                // Once the width is reached the last break point is used; with none since sx the
                // line is cut just before the current character. Example: width 20, 6 px per
                // character, "ab cd": the space at 2 is a break point and 'c' brings the sum to
                // 24, so 2 is returned.
                if (lineWidth >= width) {
                    if (breakPos < sx) {
                        return max(i - 1, sx);
                    }
                    return breakPos;
                }
            }
        }

        return chars.length;
    }

    public static final int toFixed(int v) {
        // Shifts into the 12-bit fraction that fixedDiv also uses, e.g. 3 becomes 12288.
        return v << 12;
    }

    public static final int randomInt(int bound) {
        // The magnitude of a random int modulo bound, e.g. randomInt(4) gives 0 to 3 for every
        // value nextInt returns except Integer.MIN_VALUE; a bound of 0 throws ArithmeticException.
        return abs(random.nextInt()) % bound;
    }

    public static final int directionX(int mask) {
        // Uses the getDirectionMask bits (1 up, 2 right, 4 down, 8 left): right gives +1 and left
        // -1, and directionY gives +1 for down and -1 for up.
        return ((mask & 2) == 0 ? 0 : 1) + ((mask & 8) == 0 ? 0 : -1);
    }

    public static final int directionY(int mask) {
        return ((mask & 4) == 0 ? 0 : 1) + ((mask & 1) == 0 ? 0 : -1);
    }

    public static final int abs(int i) {
        return i < 0 ? -i : i;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    // Integer square root, computed two bits at a time.
    public static final int isqrt(int v) {
        int root = 0;
        int remainder = 0;
        int place = 0;

        // Sixteen passes take two input bits each from the top, treating v as unsigned; remainder
        // keeps what the root does not cover. Example: isqrt(10) = 3, isqrt(16) = 4.
        while (place < 16) {
            root <<= 1;
            remainder <<= 2;
            remainder += v >>> 30;
            v <<= 2;

            int testDiv = (root << 1) + 1;

            if (testDiv <= remainder) {
                remainder -= testDiv;
                root++;
            }
            place++;
        }

        return root;
    }

    public static final int cosScaled(int degrees, int amplitude) {
        // cos(a) = sin(a + 90), so the same table and quadrant logic serve both.
        return sinScaled(degrees + 90, amplitude);
    }
    public static final int sinScaled(int degrees, int amplitude) {
        // The angle is brought into 0..359 first: -30 % 360 is -30, plus 360 gives 330.
        degrees = degrees % 360;

        long sinBase = 0;

        if (degrees < 0) {
            degrees = 360 + degrees;
        }

        int quadrant = degrees / 90;

        // Symmetry maps each quadrant to the 0..90 table: 120 reads entry 60, 210 gives minus
        // entry 30, 330 gives minus entry 30.
        switch (quadrant) {
            case 0 -> sinBase = sineTable[degrees];
            case 1 -> sinBase = sineTable[180 - degrees];
            case 2 -> sinBase = -1 * sineTable[degrees - 180];
            case 3 -> sinBase = -1 * sineTable[360 - degrees];
        }

        // The product is formed as a long so amplitude times 65536 cannot overflow, then shifted
        // down with rounding toward minus infinity. Example: sinScaled(30, 100) = 32768 * 100 >>
        // 16 = 50.
        return (int) ((sinBase * amplitude) >> 16);
    }

    /**
     * Restricts {@code value} to the inclusive range {@code [min, max]}.
     */
    public static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static final boolean isWithinRadius(int ax, int ay, int bx, int by, int radius) {
        // Squares are taken in long so coordinates of any int size cannot overflow; a point
        // exactly on the radius counts as inside.
        long dx = ax - bx;
        long dy = ay - by;
        long r = radius;

        long distSq = dx * dx + dy * dy;
        long radSq = r * r;

        return distSq <= radSq;
    }

    /**
     * Copies the low byte of each char in {@code value}.
     *
     * @param value the string to convert
     * @return byte array of length {@code value.length()}
     */
    public static final byte[] toBytes(String value) {
        byte[] buf = new byte[value.length()];
        for (int n = 0; n < value.length(); n++) {
            buf[n] = (byte) (value.charAt(n) & 0xFF);
        }
        return buf;
    }

    public static final void replaceMarkers(StringBuffer sb, int number, String replacement) {
        // The loop stops one short of the end because a marker needs two characters.
        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) == '$') {
                char next = sb.charAt(i + 1);

                // Numbers 0 to 9 match "$0" to "$9" and 10 to 15 match "$A" to "$F", e.g. number
                // 11 replaces "$B".
                boolean isDigit = (next >= '0' && next <= '9' && next == 48 + number);
                boolean isHex = (next >= 'A' && next <= 'F' && next == 65 + (number - 10));

                if (isDigit || isHex) {
                    sb.delete(i, i + 2);
                    sb.insert(i, replacement);
                    // The loop's step then lands on the first character after the replacement
                    i += replacement.length() - 1;
                }
            }
        }
    }

    /**
     * Fields are counted from 0, e.g. ("a,b,c", 1, ',') gives "b". This returns null when the
     * field does not exist.
     */
    public static final String splitField(String line, int field, char separator) {
        // Empty fields count, e.g. ("a,,b", 1, ',') gives "". Running past the last field returns
        // null.
        int len = line.length();
        int start = 0;

        while (start <= len) {
            int end = line.indexOf(separator, start);
            if (end == -1) end = len;

            if (field == 0) {
                return line.substring(start, end);
            }

            field--;
            start = end + 1;
        }

        return null;
    }
    public static final int pingPong(int t, int period, int range) {
        // t % period is scaled to 0..179 degrees; the first half rises by sin toward range / 2,
        // the second by range minus sin, so the value eases from 0 to range over one period.
        // Example: period 1000, range 10: t 250 gives 3, t 750 gives 7.
        int angle = 180 * (t % period) / period;
        return angle < 90 ? sinScaled(angle, range / 2) : range - sinScaled(angle, range / 2);
    }

    public static final int formatInt(char[] out, int n) {
        // Fills the whole array right to left with zero-padded digits and returns the significant
        // digit count, at least 1. Example: 7 chars and 1234 give "0001234" and 4. Higher digits
        // than the array holds are lost; n is expected to be non-negative.
        int digits = 0;
        for (int i = out.length - 1; i >= 0; i--) {
            if (n > 0) digits++;
            out[i] = (char) ('0' + n % 10);
            n /= 10;
        }
        return max(1, digits);
    }

    // Two ints packed into one long: high word and low word.
    public static long pack(int high, int low) {
        // The low word is masked to 32 bits so a negative low value does not fill the high word
        // with sign bits: pack(-1, -2) reads back as -1 and -2.
        return ((long) high << 32) | (low & 0xFFFFFFFFL);
    }

    public static int high(long v) {
        return (int) (v >> 32);
    }

    public static int low(long v) {
        return (int) (v);
    }

    public static long addFixed(long a, long b) {
        // Each half is added on its own and wraps on its own; nothing carries between x and y.
        return pack(high(a) + high(b), low(a) + low(b));
    }

    public static long subFixed(long a, long b) {
        return pack(high(a) - high(b), low(a) - low(b));
    }

    public static final boolean isNear(long a, long b, int radius) {
        // Compares two packed points by their x (high) and y (low) halves.
        return isWithinRadius(high(a), low(a), high(b), low(b), radius);
    }

    public static final int angleOf(long v) {
        // Degrees with 0 along +x and 90 along +y. Points on an axis are answered first, which
        // also keeps fixedDiv from dividing by zero; (0, 0) gives 270.
        int x = high(v);
        int y = low(v);
        if (x == 0) {
            return y > 0 ? 90 : 270;
        }
        if (y == 0) {
            return x > 0 ? 0 : 180;
        }

        int ax = abs(x), ay = abs(y);

        // Each octant feeds atanDegrees the ratio of the smaller to the larger magnitude, so the
        // ratio never exceeds 1.0. Example: (100, 100) takes the ax <= ay branch,
        // atanDegrees(4096) is 45, and 90 - 45 gives 45.
        return x > 0
                ? y > 0
                ? ax > ay ? atanDegrees(fixedDiv(ay, ax)) : 90 - atanDegrees(fixedDiv(ax, ay))
                : ax > ay ? 360 - atanDegrees(fixedDiv(ay, ax)) : 270 + atanDegrees(fixedDiv(ax, ay))
                : y > 0
                ? ax > ay ? 180 - atanDegrees(fixedDiv(ay, ax)) : 90 + atanDegrees(fixedDiv(ax, ay))
                : ax > ay ? 180 + atanDegrees(fixedDiv(ay, ax)) : 270 - atanDegrees(fixedDiv(ax, ay));
    }

    public final Image readImage(DataInputStream is) throws IOException {
        // The image bytes go through the shared buffer, so one image may not exceed 12700 bytes.
        int i = is.readUnsignedShort();
        getSelf().readFully(is, this.buffer, 0, i);

        return createImage(this.buffer, i);
    }


    public final int readBlock(DataInputStream stream, int len) throws IOException {
        return readFully(stream, this.buffer, 0, len);
    }

    public final int readFully(DataInputStream stream, byte[] buffer, int pos, int len) throws IOException {
        // Returns the byte count read, fewer than len only when the stream ends; a read that
        // returns 0 or -1 ends the loop without being counted.
        int total = 0;
        int read = 0;

        do {
            total += read;
            read = stream.read(buffer, pos + total, len - total);
        } while (total < len && read > 0);

        return total;
    }

    public final int loadResourceSize(String url) {
        // Reads the whole resource into buffer (at most 12700 bytes) and returns how many bytes
        // were read; 0 after an IOException.
        int result = 0;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(url));
            result = readBlock(dis, this.buffer.length);
            dis.close();
        } catch (IOException e) {
        }
        return result;
    }


    public final int readEntryLength(String path, int i) {
        // The resource is a chain of entries, each an unsigned-short length and its bytes, ended
        // by length 0. Entry i is read into buffer without its length prefix and its length
        // returned; when fewer entries exist, 0 is returned. Example: i = 2 skips entries 0 and 1.
        DataInputStream stream = null;
        int entryLength = 0;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            int len = stream.readUnsignedShort();
            entryLength = len;
            int k = 0;
            while (len > 0) {
                if (k == i) {
                    readBlock(stream, len);
                    break;
                }
                stream.skipBytes(len);
                len = stream.readUnsignedShort();
                entryLength = len;
                k++;
            }

            stream.close();
        } catch (IOException ioex) {
        }

        return entryLength;
    }


    public final void loadSpriteSheet(String path, int[] out) {
        try {
            // A name without a leading '/' is resolved relative to this class's package, the
            // default one, so "outfits" names the same resource as "/outfits".
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            readSheet(dis, out);
            dis.close();
        } catch (IOException e) {
        }
    }

    private final void readSheet(DataInputStream dis, int[] out) throws IOException {
        // Layout: three header bytes, the palette block, the image block, then an unsigned-short
        // frame count and the frame records.
        dis.readUnsignedByte();
        dis.readUnsignedByte();
        dis.readUnsignedByte();
        byte[][] palettes = readPalettes(dis);
        Object[] images = readImages(dis, palettes, out);
        int frameCount = dis.readUnsignedShort();

        for (int i = 0; i < frameCount; i++) {
            readFrame(dis, palettes, images);
        }
    }

    private final void readFrame(DataInputStream dis, byte[][] palettes, Object[] images) throws IOException {
        // Each record is an id, a length-prefixed byte block, and an image-list length: 0 for
        // none, 1 for a single image stored directly, more for an array.
        int id = dis.readUnsignedShort();
        int len = dis.readUnsignedShort();
        byte[] frameData = new byte[len];
        readFully(dis, frameData, 0, len);
        Object imageList = null;
        // A single image is kept as the image itself, so selectImage returns it for any frame
        // index.
        int listLen = dis.readUnsignedByte();
        if (listLen == 1) {
            imageList = images[dis.readUnsignedShort()];
        } else if (listLen > 0) {
            imageList = new Object[listLen];
            for (int j = 0; j < listLen; j++) {
                ((Object[]) imageList)[j] = images[dis.readUnsignedShort()];
            }
        }

        getSelf().setFrame(id, imageList, frameData);
    }

    private byte[][] readPalettes(DataInputStream dis) throws IOException {
        // Each palette holds size RGB triples, 3 bytes per colour.
        int numPal = dis.readUnsignedShort();
        byte[][] palettes = new byte[numPal][];
        for (int i = 0; i < numPal; i++) {
            int size = dis.readUnsignedShort();
            byte[] pal = new byte[size * 3];
            readFully(dis, pal, 0, (size * 3));
            palettes[i] = pal;
        }
        return palettes;
    }

    private Object[] readImages(DataInputStream dis, byte[][] palettes, int[] out) throws IOException {
        // out, when given, receives the image count in [0] and the number decoded so far in [1],
        // letting another thread show loading progress (imageProgress).
        int n = dis.readUnsignedShort();
        if (out != null) {
            out[0] = n;
            out[1] = 0;
        }

        Object[] images = new Object[n];
        for (int i = 0; i < images.length; i++) {
            dis.readUnsignedByte();
            Image img = readImage(dis);
            images[i] = img;
            if (out != null) out[1]++;
        }
        // Cleared once all images are decoded.
        cachedBytes = null;
        return images;
    }

    public static final int imageWidth(Object image) {
        return ((Image) image).getWidth();
    }

    public static final int imageHeight(Object image) {
        return ((Image) image).getHeight();
    }

    public final void renderPlaceholder(Graphics g, int ix, int x, int y, int w, int h, int ticks) {
    }

    public final void loadOutfits(int[] out) {
        // The sheet's images load into imageProgress; loadGame calls this during loading.
        loadSpriteSheet("outfits", out);
    }

    public final void setFrame(int ix, Object imageOrArray, byte[] record) {
        // The frame count is computed here from the record and images and stored in byte 6, so
        // every record needs at least 7 bytes.
        record[6] = (byte) countFrames(record, imageOrArray);
        this.frameData[ix] = record;
        this.frameObjects[ix] = imageOrArray;
    }

    public final void drawFrame(Graphics g, int ix, int x, int y) {
        // Animated records advance with counter here; drawFrameAt takes an explicit tick.
        drawFrameAt(g, ix, x, y, this.counter);
    }

    public final void drawFrameAt(Graphics g, int ix, int x, int y, int ticks) {
        drawFrameInternal(g, ix, this.frameData[ix], this.frameObjects[ix], x, y, ticks);
    }
    public final void drawFrameAligned(Graphics g, int ix, int x, int y, int w, int h, int ticks) {
        byte anchor = this.frameData[ix][0];
        // Anchor bits use the MIDP Graphics values.
        // This moves the point inside a w x h box, e.g. HCENTER with w = 40 adds 20.
        if ((anchor & Graphics.RIGHT) > 0) {
            x += w;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x += w / 2;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y += h;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            y += h / 2;
        }
        drawFrameInternal(g, ix, this.frameData[ix], this.frameObjects[ix], x, y, ticks);
    }

    // Frame record: [0] anchor, [1] timing, [2..3] offset, [4..5] cell size, [6] frame count,
    // then optionally 4 bytes per frame (image index, transform, dx, dy).
    private final void drawFrameInternal(Graphics g, int ix, byte[] record, Object imageOrArray, int cx, int cy, int ticks) {
        int x = cx + record[2];
        int y = cy + record[3];
        int w = record[4] & 0xff;
        int h = record[5] & 0xff;
        byte anchor = record[0];
        int len = record[6] & 0xff;
        byte transform = 0;
        byte timing = record[1];
        // The timing byte's low 7 bits are ticks per frame and its top bit multiplies them by 10:
        // 0x85 means 50 ticks, so tick 120 shows frame 120 / 50 = 2 (modulo the count). Timing 0
        // always shows frame 0.
        int rawSpeed = (timing & 128) != 0 ? (timing & 127) * 10 : timing & 127;
        int fi = rawSpeed > 0 ? ticks / rawSpeed % len : 0;

        // Records longer than 7 bytes hold 4 bytes per frame: image index, transform, dx, dy; the
        // chosen frame's offsets add to the position and its image index replaces fi.
        if (record.length != 7) {
            int j = (7 + fi * 4);
            transform = record[1 + j];
            x += record[2 + j];
            y += record[3 + j];
            fi = record[0 + j];
        }

        // A cell width of 0 means each frame is a whole image from the list; otherwise frames are
        // cells of one sheet image.
        if (w == 0) {
            Object img = selectImage(imageOrArray, fi);
            drawImage(g, img, x, y, anchor, transform);
        } else {
            // The anchor is undone here so that drawSheetCell receives the cell's top-left corner.
            // The offsets in bytes 2..3 are signed, while the sizes are unsigned.
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= w;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= w / 2;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= h;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= h / 2;
            }
            // An odd transform value swaps the cell's width and height before drawing.
            if (transform % 2 == 1) {
                int tmp = w;
                w = h;
                h = tmp;
            }

            Object img = selectImage(imageOrArray, 0);
            if (img == null) {
                renderPlaceholder(g, ix, x, y, w, h, ticks);
            } else {
                drawSheetCell(g, x, y, w, h, img, fi, transform);
            }
        }
    }

    public final int getFrameCount(int ix) {
        // Byte 6 is the count that setFrame stored.
        return this.frameData[ix][6] & 0xff;
    }

    public final int getFrameWidth(int ix) {
        // A record with cell width 0 uses the width of its first image; getFrameHeight does the
        // same for height.
        int width = this.frameData[ix][4] & 0xff;
        if (width == 0) {
            width = imageWidth(getFrameObject(ix, 0));
        }
        return width;
    }

    public final int getFrameHeight(int ix) {
        int height = this.frameData[ix][5] & 0xff;
        if (height == 0) {
            height = imageHeight(getFrameObject(ix, 0));
        }
        return height;
    }

    public final Object getFrameObject(int ix, int fi) {
        return selectImage(this.frameObjects[ix], fi);
    }

    private final Object selectImage(Object imageOrArray, int fi) {
        // Arrays are indexed by frame; a single image serves every frame index.
        if (imageOrArray != null && imageOrArray instanceof Object[]) {
            return ((Object[]) imageOrArray)[fi];
        }
        return imageOrArray;
    }

    private final int countFrames(byte[] record, Object imageOrArray) {
        // Long records count 4 bytes per frame after the 7-byte head. Otherwise: no image gives 1,
        // an array its length, a whole image 1, and a sheet its number of cells, e.g. 64 x 32
        // pixels with 16 x 16 cells gives 4 * 2 = 8.
        int len = record.length;
        if (len != 7) return (len - 7) / 4;
        if (imageOrArray == null) return 1;
        if (imageOrArray instanceof Object[])
            return ((Object[]) imageOrArray).length;
        int fw = record[4] & 0xff;
        int fh = record[5] & 0xff;
        if (fw == 0) return 1;

        Object img = selectImage(imageOrArray, 0);
        return (imageWidth(img) / fw) * (imageHeight(img) / fh);
    }

    public final void initFonts() {
        // createFonts reads the chunks that loadFontData fills, so the order is fixed.
        loadFontData();
        createFonts();
    }

    public final Font defaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    public final int drawTextAt(int i, String text, int x, int y, int anchor) {
        return drawStringAt(i, this.graphics, text, x, y, anchor);
    }

    public final int drawChars(int i, Graphics g, Object text, int beginIndex, int len, int x, int y, int anchor) {
        // A font whose flag byte is non-zero draws nothing and reports width 0.
        return getFontFlags(i) == 0 ? drawTextInternal(i, g, text, beginIndex, len, x, y, anchor) : 0;
    }

    public final int drawStringAt(int i, Graphics g, String str, int x, int y, int anchor) {
        return drawChars(i, g, str, 0, str.length(), x, y, anchor);
    }


    public final int charAdvance(int i, char ch) {
        // Width of one character; 0 for a flagged font, which lets findLineBreak pass text in that
        // font without measuring it.
        return getFontFlags(i) == 0 ? charWidth(i, ch) : 0;

    }

    public final int textWidth(int i, Object str) {
        // Accepts a String or a char[] and measures all of it.
        if (str instanceof String) {
            return measureWidth(i, str, 0, ((String) str).length());
        }
        return measureWidth(i, str, 0, ((char[]) str).length);
    }

    public final int measureWidth(int i, Object str, int offset, int count) {
        // String text is measured with the font's cached Font, char[] text with the small system
        // font.
        if (getFontFlags(i) == 0) {
            if (count == 0) {
                return 0;
            }
            byte spacing = chunks[i][3];
            int v;

            if (str instanceof String) {
                v = fontCache[i].substringWidth((String) str, offset, count) + (count * chunks[i][3]);
            } else {
                v = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charsWidth((char[]) str, offset, count) + (count * chunks[i][3]);
            }

            return v + (spacing * (count - 1));
        }
        return 0;
    }

    public final int baseline(int i) {
        // Used by drawText's BASELINE anchor to place text in its box.
        return getFontFlags(i) == 0 ? fontCache[i].getBaselinePosition() + chunks[i][3] : 0;
    }

    public final int fontHeight(int i) {
        return getFontFlags(i) == 0 ? fontCache[i].getHeight() : 0;
    }

    private final int drawTextInternal(int i, Graphics g, Object text, int beginIndex, int len, int x, int y,
                                       int anchor) {
        if (len == 0) {
            return 0;
        }
        byte[] fontData = chunks[i];
        // The colour comes from bytes 2 to 4 of the font record, then setColor(255, 255, 255)
        // replaces it before drawing.
        g.setColor((255 & fontData[2]) << 16 | (255 & fontData[3]) << 8 | (fontData[4] & 255));
        Font ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(ft);
        // A vertical-center anchor is turned into a top anchor shifted by half the font height
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
            y -= fontHeight(i) / 2;
        }
        y += fontData[3];
        boolean isString = text instanceof String;
        int spacing = 0;
        // spacing is 0, so the plain drawSubstring/drawChars path below draws the text.
        g.setColor(255, 255, 255);
        if (spacing != 0) {
            int origX = x;
            for (; len > 0; len--) {
                char ch = isString ? ((String) text).charAt(beginIndex) : ((char[]) text)[beginIndex];
                g.drawChar(ch, x, y, anchor);
                x += ft.charWidth(ch) + spacing;
                beginIndex++;
            }
            return x - origX - spacing;
        }
        // Returns the drawn width as the small system font measures it.
        if (isString) {
            String s = (String) text;
            g.drawSubstring(s, beginIndex, len, x, y, anchor);
            return ft.substringWidth(s, beginIndex, len);
        }
        char[] chars = (char[]) text;
        g.drawChars(chars, beginIndex, len, x, y, anchor);
        return ft.charsWidth(chars, beginIndex, len);
    }

    private final int charWidth(int i, char ch) {
        return fontCache[i].charWidth(ch);
    }

    public final int getFontFlags(int i) {
        return chunks[i][3];
    }

    private final Font createFont(int i) {
        // Every font id gets the small plain system font; the argument does not change the result.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private final void loadFontData() {
        // After three header bytes come a chunk count and, per chunk, an unsigned-short size and
        // its bytes; chunks holds four, so the count may not exceed 4.
        loadResourceSize("/fnt");
        int pos = 0 + 1 + 1 + 1;
        byte len = this.buffer[pos++];
        for (int i = 0; i < len; i++) {
            int size = (this.buffer[pos++] & 0xff) << 8 | this.buffer[pos++] & 0xff;
            chunks[i] = new byte[size];
            System.arraycopy(this.buffer, pos, chunks[i], 0, size);
            pos += size;
        }
    }

    private final void createFonts() {
        // Fonts with a non-zero flag byte get no Font, and every text method checks that byte
        // before using fontCache.
        for (int i = 0; i < 4; i++) {
            if (getFontFlags(i) == 0) {
                fontCache[i] = createFont(chunks[i][5]);
            }
        }
    }

    public final int getDirectionMask() {
        // Only one direction is reported, tested in the order up, down, left, right: up and left
        // together give 1.
        return isActionDown(Canvas.UP) ? 1 : isActionDown(Canvas.DOWN) ? 4 : isActionDown(Canvas.LEFT) ? 8 : isActionDown(Canvas.RIGHT) ? 2 : 0;
    }

    // Non-negative bits are read from heldKeys, negative ones from heldNegativeKeys.
    public final boolean isKeyDown(int bit) {
        // A negative bit -k tests bit k of heldNegativeKeys, so bit 0 of heldNegativeKeys cannot be reached. A
        // mask built from bit 63 is negative and fails the > 0 test, so the usable bits are 0..62
        // and -1..-62.
        return bit >= 0 ? (this.heldKeys & (1L << bit)) > 0L : (this.heldNegativeKeys & (1L << (-bit))) > 0L;
    }

    /**
     * Value being typed after '*' (trackNumberKey), -1 when no code is being typed;
     * cheatCodeSequenceIndex follows the fixed key sequence in onKeyDown.
     */
    private int cheatCode = -1;
    public int cheatCodeSequenceIndex = -1;
    /**
     * Head of the actor list, which moveInList keeps sorted by category.
     */
    private Actor firstActor;
    private boolean actorsChanged;
    private Image[] splashImages;
    private int splashShownAt;
    /**
     * Written by the loading thread once the language is chosen and read by the painting thread,
     * hence volatile.
     */
    private volatile boolean loaded;
    /**
     * Image count and decoded count of the sprite sheet, filled by readImages.
     */
    private int[] imageProgress = new int[2];
    /**
     * Loading progress: 1 after the sprite sheet is read, 2 when loading has finished.
     */
    private int loadStage;
    public byte mapFlag = 0;
    public short offsetRow;
    private int pendingValue;
    public long gameStart;
    public int rewardCount;
    public boolean finished;

    public final boolean isActionDown( int flag )
    {
        // flag is a Canvas game action code such as UP or FIRE.
        return ( heldActions & 1L << flag ) > 0L;
    }
    
    public final void clearHeldActions()
    {
        // Clearing all actions makes a held key count once for list moves (scrollTo) until it is
        // pressed again.
        heldActions = 0L;
    }
    
    public final void clearHeld()
    {
        heldKeys = 0L;
        heldNegativeKeys = 0L;
    }
    
    public final int getHeldKey()
    {
        return heldKey;
    }
    
    public final long getKeyPressTime()
    {
        return keyPressTime;
    }
    
    public final void clearEvents()
    {
        // Runs after each frame's update (paintGame): a key released during the frame was still
        // seen as held in it and is dropped now.
        heldActions &= ~releasedActions;
        releasedActions = 0L;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0L;
        heldNegativeKeys &= ~releasedNegativeKeys;
        releasedNegativeKeys = 0L;
    }
    
   /**
    * Steps an index within [0, count) by the current direction;
    * wraps around when ring is set, otherwise clamps at the ends.
    */
    public final int scrollTo( int current, int count, boolean ring )
    {
        // Only UP and DOWN move; both clear the held actions so one press moves one step. Example:
        // count 3 with ring set, current 0 and UP gives 2; without ring it stays 0.
        switch ( getDirectionMask() )
        {
        case 1:
            {
                if ( --current < 0 )
                    current = ring ? count - 1 : 0;
                // Without this clear the same held action would move the selection again on every
                // frame.
                clearHeldActions();
                break;
            }
        case 4:
            {
                current++;
                if ( current > count - 1 )
                    current = ring ? 0 : count - 1;
                clearHeldActions();
                break;
            }
        default:
            break;
        }
        return current;
    }
    
    
    // Secret cheat key sequence: * # 0 1 0
    public final synchronized void onKeyDown( int key )
    {
        switch ( cheatCodeSequenceIndex )
        {
        case -1:
            {
                if ( key == Canvas.KEY_STAR )
                {
                    cheatCodeSequenceIndex = 0;
                }
                break;
            }
    
        case 0:
            {
                if ( key == Canvas.KEY_POUND )
                {
                    cheatCodeSequenceIndex = 1;
                    break;
                }
                // Wrong order, start over
                cheatCodeSequenceIndex = -1;
                break;
            }
            
        case 1:
            {
                if ( key == Canvas.KEY_NUM0 )
                {
                    cheatCodeSequenceIndex = 2;
                    break;
                }
                cheatCodeSequenceIndex = -1;
                break;
            }
    
        case 2:
            {
                if ( key == Canvas.KEY_NUM1 )
                {
                    cheatCodeSequenceIndex = 3;
                    break;
                }
                cheatCodeSequenceIndex = -1;
                break;
            }
    
        case 3:
            {
                // Final step: 0
                if ( key == Canvas.KEY_NUM0 )
                {
                    cheatCodeSequenceIndex = 4;
                    allUnlocked = true;
                    unlockAll();
                    break;
                }
                cheatCodeSequenceIndex = -1;
                break;
            }

        default:
            break;
        }

        // Key 0 stops here, after the sequence check and before any recording.
        if ( key == 0 ) return;
        // While the pause bar shows (system pause), a key resumes the game
        if ( isPaused() )
        {
            beginGame();
            return;
        }

        final Main main = getSelf();
        // The raw code is stored before any handling, so held-key checks (isKeyDown) see it even
        // when a handler below consumes the key.
        if ( main.isEnabled() )
        {
            // Store the last key and the time at which it was pressed
            heldKey = key;
            keyPressTime = MenuController.currentTime();
            // Save the raw key value in the bitfield registers
            if ( key >= 0 && key <= 63 )
            {
                heldKeys |= 1L << key;
            }
            else if ( key < 0 && key >= -63 )
            {
                heldNegativeKeys |= 1L << -key;
            }
        }

        // Soft keys and the open dialog are handled first and stop further processing.
        if ( handleSystemKey( key ) )
        {
            return;
        }

        // Before loading finishes, keys drive the language menu
        if ( ( !main.isReady() && main.handleNavKey( key ) ) ||
            !main.isEnabled() )
        {
            return;
        }
        
        // Save the mapped game action in the action register
        final int action = gameActionOf( key );
        // The bit is set even for keys the menus then consume, and onKeyUp later adds the release.
        if ( action != 0 )
        {
            heldActions |= 1 << action;
        }
        
        // Every key also feeds the numeric code entry, whatever else handles it.
        trackNumberKey( key );

        if ( handleMenuKey( key ) )
        {
            return;
        }
        // A key the menu list and MenuController both leave unhandled is passed on as action 27.
        if ( action == 0 || !MenuController.handleKey( action ) )
        {
            MenuController.runAction( 27 );
        }
    }

    public final synchronized void onKeyUp( int key )
    {
        // Any release clears the last pressed key, even when another key is still down.
        heldKey = 0;
        if ( key == 0 ) return;

        // Store the time at which the key was released
        keyReleaseTime = MenuController.currentTime();
        // Save the raw key value in the bitfield registers
        if ( key >= 0 && key <= 63 )
        {
            releasedKeys |= 1L << key;
        }
        else if ( key < 0 && key >= -63 )
        {
            releasedNegativeKeys |= 1L << -key;
        }

        // Save the mapped game action in the release register
        int action = gameActionOf( key );
        // The released action is not removed yet: clearEvents does it after the frame.
        if ( action != 0 )
        {
            releasedActions |= 1L << action;
        }
    }

   /**
    * Moves the menu selection or runs the selected item
    * when the menu has items.
    */
    private final boolean handleMenuKey( int key )
    {
        // A list scroll takes the key first; FIRE then runs the selected item. Returns false when
        // the state has no items or the key did neither.
        if ( MenuController.getItemCount() == 0 )
        {
            return false;
        }

        int oldSelection = MenuController.getSelection();
        // Selection wraps around (ring mode).
        int newSelection = scrollTo( MenuController.getSelection(), MenuController.getItemCount(), true );
        if ( newSelection != oldSelection )
        {
            MenuController.setSelection( newSelection );
            return true;
        }

        if ( isActionDown( Canvas.FIRE ) )
        {
            MenuController.runSelectedItem();
            return true;
        }

        return false;
    }

    public final int gameActionOf( int key )
    {
        // Key 0 counts as FIRE; soft keys -6 and -7 have no game action, and the canvas maps every
        // other key.
        if ( key == 0 ) return Canvas.FIRE;
        // Soft keys carry no game action
        if ( key == -6 ) return 0;
        if ( key == -7 ) return 0;
        return this.screen.getGameAction( key );
    }

    // '*' starts a hex number, digits extend it, '#' commits it
    public final void trackNumberKey( int key )
    {
        // '*' starts a code, each digit key shifts it by 4 bits and adds the digit, and '#' hands
        // it to applyCheat. Example: * 7 8 2 2 # gives 0x7822 = 30754, which completes the level
        // in play state 13.
        if ( key == Canvas.KEY_STAR )
        {
            cheatCode = 0;
        }
        else if ( key == Canvas.KEY_POUND )
        {
            getSelf().applyCheat( cheatCode );
            cheatCode = -1;
        }
        else if ( key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 )
        {
            // Digits pressed with no code started shift the -1 left, so the value stays negative
            // and matches no code.
            cheatCode <<= 4;
            cheatCode |= ( key - Canvas.KEY_NUM0 );
        }
    }

// // // // // // // // // // // // // // // // // // // // Data handling //

    public final void loadRecord()
    {
        RecordStore store = null;
        try
        {
            // A store that does not exist makes openRecordStore throw, and the catch below then
            // calls resetSave.
            store = RecordStore.openRecordStore( "gamedata", false );
            if ( store == null )
            {
                resetSave();
                return;
            }
            if ( store.getNumRecords() == 0 )
            {
                store.closeRecordStore();
                resetSave();
                return;
            }
            // Record 1 is read into the shared buffer and parsed there by loadState.
            store.getRecord( 1, buffer, 0 );
            loadState( buffer, 0 );
            store.closeRecordStore();
        }
        catch ( Exception exception )
        {
            // A store that opened is closed again
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception e1 )
            {
            }
            resetSave();
        }
    }

    public final void saveRecord()
    {
        try
        {
            // The state is written into the shared buffer and then stored as record 1, added on
            // the first save and replaced after that. Failures are ignored.
            int len = writeState( buffer, 0 );
            RecordStore store = RecordStore.openRecordStore( "gamedata", true );
            if ( store.getNumRecords() == 0 )
            {
                store.addRecord( buffer, 0, len );
            }
            else
            {
                store.setRecord( 1, buffer, 0, len );
            }
            store.closeRecordStore();
        }
        catch ( Exception ignored )
        {
        }
    }

    public static final int tableRowCount( int table )
    {
        // Row count = cell count / columns, e.g. 40 cells with 10 columns gives 4 rows.
        return menuTables[ table ].length / tableColumns[ table ];
    }

    public static final int tableValue( int table, int row, int col )
    {
        // Row-major index: with 10 columns, row 3 column 8 is cell 38.
        return menuTables[ table ][ tableColumns[ table ] * row + col ];
    }
    
    public final void loadMenuTables()
    {
        // The whole menu resource is read into buffer first; three header bytes, then a signed
        // table count.
        loadResourceSize( "/menus" );
        int pos = 3; // skip 3 bytes
        byte numTables = buffer[ pos++ ];
        menuTables = new int[ numTables ][];
        tableColumns = new int[ numTables ];
        for ( int tableIndex = 0; tableIndex < numTables; tableIndex++ )
        {
            // Number of columns, then the byte width of each column
            byte columnCount = buffer[ pos++ ];
            byte[] columnWidths = new byte[ columnCount ];
            for ( int column = 0; column < columnCount; column++ )
            {
                columnWidths[ column ] = buffer[ pos++ ];
            }
            // Rows are an unsigned byte, so up to 255 per table.
            int rowCount = buffer[ pos++ ] & 0xff;
            int[] table = new int[ rowCount * columnCount ];
            int cellIndex = 0;
            for ( int row = 0; row < rowCount; row++ )
            {
                for ( int col = 0; col < columnCount; col++ )
                {
                    int curValue = 0;
                    for ( int byteIndex = 0; byteIndex < columnWidths[ col ]; byteIndex++ )
                    {
                        // Values are big-endian; the first byte keeps its sign, e.g. a 2-byte cell
                        // 0xFF 0x10 gives -256 + 16 = -240.
                        int shifted = curValue << 8;
                        int next = buffer[ pos++ ];
                        // Only the leading byte keeps its sign
                        if ( byteIndex > 0 )
                        {
                            next &= 0xff;
                        }
                        curValue = shifted | next;
                    }
                    table[ cellIndex++ ] = curValue;
                }
            }
            menuTables[ tableIndex ] = table;
            tableColumns[ tableIndex ] = columnCount;
        }
    }

    public final Actor getFirstActor()
    {
        return firstActor;
    }

    public final void updateActors()
    {
        // A pass ends early when actorsChanged is set during an update.
        actorsChanged = false;
        for ( Actor actor = this.firstActor; actor != null; actor = actor.findActiveNext() )
        {
            actor.update();
            if ( actorsChanged )
            {
                return;
            }
        }
    }

    public final void removeAllActors()
    {
        // Ends only when each remove takes the head out of the list (unlinkActor moves firstActor
        // on).
        while ( firstActor != null )
        {
            firstActor.remove();
        }
    }

    public final void addActor( Actor actor )
    {
        // The actor is linked in category order from the head before it is activated.
        onActorAdded( actor );
        moveInList( actor, null, firstActor );
        actor.activate();
    }

    public final void removeActor( Actor actor )
    {
        onActorRemoved( actor );
        unlinkActor( actor );
        actor.deactivate();
    }

    // Inserts the actor into the list, kept sorted by priority
    public final void moveInList( Actor actor, Actor previous, Actor next )
    {
        // The walk goes forward past lower categories, then back past higher ones, and the actor
        // goes in between. A new actor lands before existing actors of equal category: categories
        // 1, 2, 2, 3 plus a new 2 give 1, new 2, 2, 2, 3.
        int priority = actor.getCategory();
        for ( ; next != null && next.getCategory() < priority; next = next.findActiveNext() )
        {
            previous = next;
        }
        // The backward walk covers a start point that lies too far along the list.
        for ( ; previous != null && previous.getCategory() > priority; previous = previous.findActivePrev() )
        {
            next = previous;
        }
        Actor.linkNodes( previous, actor );
        Actor.linkNodes( actor, next );
        if ( previous == null )
        {
            this.firstActor = actor;
        }
    }

    public final void unlinkActor( Actor actor )
    {
        // The head moves on before the neighbours are relinked, so removing the first actor keeps
        // firstActor valid.
        if ( actor == firstActor )
        {
            firstActor = actor.findActiveNext();
        }
        Actor.linkNodes( actor.findActivePrev(), actor.findActiveNext() );
    }

    public final int currentTick()
    {
        return clock.getElapsed();
    }

    public final void onActorAdded( Actor actor ) {}

    public final void onActorRemoved( Actor actor ) {}

    public final void reposition( Actor actor, long time ) {}

    // Fixed-point division with 12 fractional bits
    public static int fixedDiv( int value, int divisor )
    {
        // The value is widened to long before the shift, so large values do not overflow:
        // fixedDiv(1, 2) is 2048 (0.5 with 12 fractional bits). Divisor 0 throws.
        return ( int )( ( ( long )value << 12 ) / divisor );
    }

    // tan(i degrees) << 16 for i = 0..45, ascending: the arctangent table of atanDegrees
    // (entries one degree apart, hence its tolerance of 572, half the first step)
    private static final int[] tanTable = buildTanTable();

    private static int[] buildTanTable()
    {
        // Forty-six entries, for 0 to 45 degrees.
        int[] table = new int[ 46 ];
        for ( int i = 0; i < table.length; i++ )
        {
            table[ i ] = ( int )( Math.tan( Math.toRadians( i ) ) * 65536.0 );
        }
        return table;
    }

    // Binary search in the sorted table for an entry close to value << 4
    public static final int atanDegrees( int value )
    {
        // The 12-bit ratio from fixedDiv becomes the table's 16-bit scale (<< 4). Example: ratio
        // 1.0 is 4096, the target 65536, and the search ends at 45. Values above 1.0 would fall
        // past the table, which angleOf avoids.
        int target = value << 4;
        int low = 0;
        int high = tanTable.length - 1;
        int middle = ( low + high ) / 2;
        do
        {
            int entry = tanTable[ middle ];
            // Entries within 572 of the target end the search at once.
            if ( abs( entry - target ) < 572 )
            {
                return middle;
            }
            if ( entry > target )
            {
                high = middle - 1;
            }
            else
            {
                low = middle + 1;
            }
            middle = ( low + high ) / 2;
        }
        while ( low < high );
        return middle;
    }

    public static final void drawImage( Graphics graphics, Object o, int x, int y, int anchor, int transform )
    {
        Image image = ( Image )o;
        // Transform 0 uses plain drawImage; any other transform draws the whole image through
        // drawRegion.
        if ( transform == 0 )
        {
            graphics.drawImage( image, x, y, anchor );
        }
        else
        {
            graphics.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor );
        }
    }

    public final Image loadImage( String path )
    {
        try
        {
            // A missing resource makes createImage throw IOException, which becomes null here, and
            // callers check for null.
            return Image.createImage( path );
        }
        catch ( IOException e1 )
        {
            return null;
        }
    }

    public static final Image createImage( byte[] data, int length )
    {
        return Image.createImage( data, 0, length );
    }

    public static final void drawSheetCell( Graphics graphics, int x, int y, int width, int height, Object o, int frame, int transform )
    {
        Image image = ( Image )o;
        // Cells are numbered row-major: a 64-wide image with 16-wide cells has 4 columns, so frame
        // 6 is column 2, row 1, region (32, 16).
        int columns = image.getWidth() / width;
        graphics.drawRegion( image, frame % columns * width, frame / columns * height, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT );
    }

    public final void runLoop()
    {
        try
        {
            // The loop runs while slot 0 still holds this thread; stopMainLoop clears the slot and
            // the loop ends after the current tick.
            while ( !isWorkerStopped( 0 ) )
            {
                long currentTimeMillis = System.currentTimeMillis();
                getSelf().tick();
                int spent = ( int )( System.currentTimeMillis() - currentTimeMillis );
                try
                {
                    // Aims at one tick per 60 ms but sleeps at least 10 ms: a 15 ms tick sleeps
                    // 45, a 70 ms tick sleeps 10.
                    Thread.sleep( max( 10, 60 - spent ) );
                }
                catch ( InterruptedException e1 )
                {
                }
            }
        }
        catch ( Exception ignored )
        {
        }
    }

    public final void prepare() {}

    public final void startMainLoop()
    {
        // Runs runLoop on a new thread through slot 0.
        startWorker( 0 );
    }

    public final void stopMainLoop()
    {
        // Clearing the slot stops runLoop after its current pass; cancelMainLoop does the same.
        clearWorkerSlot( 0 );
    }

    public final void cancelMainLoop()
    {
        clearWorkerSlot( 0 );
    }

    public final void paintGame( Graphics graphics, int width, int height )
    {
        // While the pause dialog is shown the menus are drawn but not advanced, and key events
        // stay pending until it closes.
        if ( !getSelf().isDialogShown() )
        {
            MenuController.update();
            MenuController.updateMenu();
            getSelf().clearEvents();
        }
        // The clip is reset to the full area before MenuController paints.
        graphics.setClip( 0, 0, width, height );
        MenuController.paint( graphics );
    }

    public final void refreshScreen()
    {
        screen.repaintScreen();
    }

    public final void release() {}

    public final boolean handleSystemKey( int key )
    {
        // Returns true when the key is used here. While the dialog shows every key is swallowed
        // and only -6 closes it. While a language is being chosen, -6 is swallowed and other keys
        // go on to the language menu.
        Main main = getSelf();
        if ( main.isDialogShown() )
        {
            if ( key == -6 )
            {
                main.closeDialog();
            }
            return true;
        }
        if ( main.isChoosingLanguage() )
        {
            if ( key == -6 )
            {
                return true;
            }
            return false;
        }
        if ( !main.isEnabled() )
        {
            return false;
        }
        // Key -6 runs command 0, keys -7 and -11 command 1, key 0 command 3; any other key is not
        // handled here.
        if ( key == -6 )
        {
            MenuController.runCommand( 0 );
        }
        else if ( key != -7 && key != -11 )
        {
            if ( key != 0 )
            {
                return false;
            }
            MenuController.runCommand( 3 );
        }
        else
        {
            MenuController.runCommand( 1 );
        }
        return true;
    }

    public final void onLanguageMenuChanged() {}

    public final void flush() {}

    public final String getLanguageCode()
    {
        return languageCode;
    }

    // The string table of the current language
    public final String getResourceName()
    {
        return "strings" + getLanguageCode();
    }

    public final int getLanguageIndex()
    {
        return languageIndex;
    }

    public final void chooseLanguage()
    {
        countLanguages();
        languageCode = getLocaleCode();
        // A locale that no language matches takes the one language there is, or asks
        if ( languageCode == null && languageCount == 1 )
        {
            languageCode = "";
        }
        if ( languageCode == null )
        {
            // Show the language menu and wait for a choice
            choosingLanguage = true;
            onLanguageMenuChanged();
            screen.repaintScreen();
            // The loading thread blocks here until selectLanguage stores a code and notifies.
            synchronized ( languageLock )
            {
                // Waiting starts again while no code is set, so an interrupt or a wakeup without a
                // choice does not end it.
                do
                {
                    try
                    {
                        languageLock.wait();
                    }
                    catch ( InterruptedException e1 )
                    {
                    }
                }
                while ( languageCode == null );
            }
            choosingLanguage = false;
            onLanguageMenuChanged();
        }
    }

    public final void paintLanguageMenu( Graphics graphics, int width, int height )
    {
        graphics.setClip( 0, 0, width, height );
        graphics.setColor( 16777215 );
        graphics.fillRect( 0, 0, width, height );
        if ( !choosingLanguage )
        {
            return;
        }
        Font font = defaultFont();
        // Each row is the font height plus 2, capped so all rows fit in 320 px (one row when the
        // count is 0).
        int rowHeight = min( font.getHeight() + 2, 320 / ( languageCount == 0 ? 1 : languageCount ) );
        graphics.setFont( font );
        int start = 0;
        // The rows are centred as a block; the selected row is filled and its text drawn in the
        // fill's opposite colour.
        int y = height / 2 - languageCount * rowHeight / 2;
        for ( int row = 0; row < languageCount; row++ )
        {
            if ( languageIndex == row )
            {
                graphics.setColor( 4473924 );
                graphics.fillRect( 0, y, width, rowHeight );
                graphics.setColor( 16777215 );
            }
            else
            {
                graphics.setColor( 4473924 );
            }
            // Row names are taken from a comma-separated list, one field per row, in order.
            int indexOf = "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano".indexOf( ',', start );
            if ( indexOf == -1 )
            {
                indexOf = "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano".length();
            }
            graphics.drawSubstring( "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano", start, indexOf - start, width / 2,
                    y + 1, Graphics.HCENTER | Graphics.TOP );
            y += rowHeight;
            start = indexOf + 1;
        }
        graphics.setColor( 4473924 );
        graphics.drawString( splitField( "\u9009\u62e9,W\u92d2len,Selecc.,S\u9598ect.,Selez.", languageIndex, ',' ), 2, 318, Graphics.BOTTOM | Graphics.LEFT );
    }

    public final boolean handleNavKey( int key )
    {
        // DOWN and UP move through the list with wrap-around, FIRE or RIGHT confirms, and any
        // other key is not handled here.
        int action = gameActionOf( key );
        if ( action == Canvas.DOWN )
        {
            nextLanguage();
        }
        else if ( action == Canvas.UP )
        {
            previousLanguage();
        }
        else
        {
            if ( action != Canvas.FIRE && action != Canvas.RIGHT )
            {
                return false;
            }
            selectLanguage();
        }
        return true;
    }

    private final void nextLanguage()
    {
        // Wraps from the last entry to the first; previousLanguage wraps the other way.
        languageIndex++;
        if ( languageIndex >= languageCount )
        {
            languageIndex = 0;
        }
        screen.repaintScreen();
        onLanguageMenuChanged();
    }

    private final void previousLanguage()
    {
        languageIndex--;
        if ( languageIndex < 0 )
        {
            languageIndex = languageCount - 1;
        }
        screen.repaintScreen();
        onLanguageMenuChanged();
    }

    public boolean isChoosingLanguage()
    {
        return choosingLanguage;
    }

    public final void selectLanguage()
    {
        languageCode = splitField( "", languageIndex, ',' );
        // Java requires the lock for notifyAll, and the waiting loading thread then rechecks
        // languageCode.
        synchronized ( languageLock )
        {
            languageLock.notifyAll();
        }
    }

    // Language part of the device locale, if it is supported
    private String getLocaleCode()
    {
        String property = System.getProperty( "microedition.locale" );
        if ( property != null && !property.equals( "" ) )
        {
            // Takes the language part of the platform locale, cut at the first '-' or else the
            // first '_', e.g. "de-DE" becomes "de".
            int indexOf = property.indexOf( '-' );
            if ( indexOf == -1 )
            {
                indexOf = property.indexOf( '_' );
            }
            if ( indexOf != -1 )
            {
                property = property.substring( 0, indexOf );
            }
            if ( !property.equals( "" ) && "".indexOf( property ) != -1 )
            {
                if ( property.equals( "" ) )
                {
                    property = "";
                }
                return property;
            }
        }
        return null;
    }

    private void countLanguages()
    {
        languageCount = 1;
        for ( int indexOf = "".indexOf( ',', 0 ); indexOf != -1; indexOf = ""
                .indexOf( ',', indexOf + 1 ) )
        {
            languageCount++;
        }
    }

    public final void drawLine( Graphics graphics, int x1, int y1, int x2, int y2 )
    {
        graphics.drawLine( x1, y1, x2, y2 );
    }

    public final synchronized Cell getStateSlot()
    {
        // Sets the Cell's label to the state title before returning it; synchronized with the
        // other synchronized methods of this object.
        Cell cell = currentSlot();
        cell.setLabel( getSlotTitle() );
        return cell;
    }

    public final Cell currentSlot()
    {
        // Column 8 of table 0 for the current state picks one of the seven Cells.
        return objectSlots[ tableValue( 0, MenuController.getState(), 8 ) ];
    }

    private final String getSlotTitle()
    {
        // Column 9 of table 0: 0 asks getMenuTitle for a computed title, n > 0 names string 42 + n
        // - 1, e.g. 3 gives string 44.
        int title = tableValue( 0, MenuController.getState(), 9 );
        return title == 0 ? getMenuTitle() : getString( 42 + title - 1 );
    }

    public final void setObjectSlot( Cell cell, int slot, long config, int font, int spacing )
    {
        configureSlot( cell, config, font, spacing );
        objectSlots[ slot ] = cell;
    }

    public final void configureSlot( Cell cell, long config, int font, int spacing )
    {
        // The packed area, font and spacing are handed to the Cell.
        cell.configure( config, font, spacing );
    }
    
    public final void setupSlots()
    {
        Main main = getSelf();
        // Slot 0 uses font 1 and the others font 2, all with spacing 3; the packed areas match
        // slotRects in drawCellScreen.
        main.setObjectSlot( new Cell( main ), 0, 1407782920519713L, 1, 3 );
        main.setObjectSlot( new Cell( main ), 1, 1688935774945560L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 2, 1688935774945560L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 3, 2814921580216580L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 4, 1126479742632101L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 5, 1126479742632101L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 6, 1126479742632101L, 2, 3 );
    }

    public final String getMenuTitle()
    {
        // States without a computed title return null.
        switch ( MenuController.getState() )
        {
        case 12:
        {
            return getStateTitle12();
        }
        case 16:
        {
            return getStateTitle16();
        }
        case 22:
        {
            return getStateTitle22();
        }
        case 24:
        {
            return getStateTitle24();
        }
        case 29:
        {
            return getStateTitle29();
        }
        case 36:
        {
            return getStateTitle36();
        }
        case 47:
        {
            return getStateTitle47();
        }

        default:
            return null;
        }
    }

    public final int getScrollOffset()
    {
        // This method and setScrollOffset, getListSize, getValueAt and getLabelAt share one
        // mapping: states 25 and 37 list options, 26 lists levels, and every other state lists
        // MenuController's items.
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return optionIndex;
        }

        case 26:
        {
            return levelRank;
        }

        case 37:
        {
            return optionIndex;
        }
        
        default:
            return MenuController.getSelection();
        }
    }

    public final void setScrollOffset( int offset )
    {
        // Writes the selection to the field that getScrollOffset reads for the same state.
        final int state = MenuController.getState();
        switch ( state )
        {
        case 25:
        {
            optionIndex = offset;
            break;
        }
        
        case 26:
        {
            levelRank = offset;
            break;
        }
        
        case 37:
        {
            optionIndex = offset;
            break;
        }

        default:
            MenuController.setSelection( offset );
        }
    }

    public final int getListSize()
    {
        // Options: optionCount; levels: the unlocked count; otherwise the menu's item count.
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return optionCount();
        }
        case 26:
        {
            return getLevelCount();
        }
        case 37:
        {
            return optionCount();
        }

        default:
            return MenuController.getItemCount();
        }
    }

    public final int getValueAt( int index )
    {
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return optionValue( index );
        }

        case 26:
        {
            return getLevelValue( index );
        }

        case 37:
        {
            return optionValue( index );
        }
        
        default:
            return getItemValue( index );
        }
    }

    public final String getLabelAt( int index )
    {
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return getOptionLabel( index );
        }
        case 26:
        {
            return getLevelName( index );
        }
        case 37:
        {
            return getOptionLabel( index );
        }

        default:
            return MenuController.getItemLabel( index );
        }
    }

    public final void runTask( int slot )
    {
        // Slots follow workerThreads: 0 main loop, 1 loading, 2 onReady.
        switch ( slot )
        {
        case 0:
        {
            runLoop();
            break;
        }
        
        case 1:
        {
            loadGame();
            break;
        }
       
        case 2:
        {
            onReady();
            break;
        }

        default:
            break;
        }
    }

    public final void run()
    {
        int slot;
        // The thread looks up its own slot; a thread whose slot was cleared or replaced before it
        // started ends without running anything.
        synchronized ( workerThreads )
        {
            slot = findWorkerIndex();
            if ( slot == -1 )
            {
                return;
            }
        }
        try
        {
            runTask( slot );
        }
        catch ( Exception ignored )
        {
        }
        synchronized ( workerThreads )
        {
            // Only a slot still holding this thread is cleared, so a replacement started meanwhile
            // is not stopped.
            if ( !isWorkerStopped( slot ) )
            {
                clearWorkerSlot( slot );
            }
        }
    }

    // True once the slot no longer holds the calling thread
    public final boolean isWorkerStopped( int slot ) 
    {
        boolean stopped;
        synchronized ( workerThreads )
        {
            stopped = workerThreads[ slot ] != Thread.currentThread();
        }
        return stopped; 
    }

    public final void clearWorkerSlot( int slot ) 
    {
        synchronized ( workerThreads )
        {
            workerThreads[ slot ] = null;
        }
    }

    public final void startWorker( int slot )
    {
        startThread( slot, 1 );
    }

    public final void startThread( int slot, int priority )
    {
        // The slot is filled before start, so run always finds the thread in its slot. Priority 1
        // is the lowest thread priority.
        Thread thread = new Thread( this );
        thread.setPriority( priority );
        synchronized ( workerThreads )
        {
            workerThreads[ slot ] = thread;
        }
        thread.start();
    }

    private final int findWorkerIndex()
    {
        // Compares by identity; -1 when no slot holds the thread.
        Thread thread = Thread.currentThread();
        for ( int i = 0; i < workerThreads.length; i++ )
        {
            if ( workerThreads[ i ] == thread )
            {
                return i;
            }
        }
        return -1;
    }

    public final void startLoading()
    {
        // Runs loadGame on slot 1.
        startWorker( 1 );
    }

    public final void paintSplash()
    {
        // Until the language is chosen (loaded) the language menu is shown instead of the splash.
        if ( !loaded )
        {
            paintLanguageMenu( graphics, 240, 320 );
            return;
        }
        drawSplash();
        if ( splashDone )
        {
            graphics.setColor( 6710886 );
            graphics.drawString( "", 120, 160, Graphics.HCENTER | Graphics.BASELINE );
        }
        // The shown caller, paintFrame, is synchronized on this object, so the monitor that
        // notifyAll needs is held.
        notifyAll();
    }

    public final void loadGame()
    {
        try
        {
            try
            {
                // A 500 ms pause before loading starts.
                Thread.sleep( 500L );
            }
            catch ( InterruptedException e1 )
            {
            }
            Main main = getSelf();
            // Blocks until a language is chosen when the locale does not decide it.
            chooseLanguage();
            // From here on paintSplash shows the splash images instead of the language menu.
            loaded = true;
            int loadStart = MenuController.currentTime();
            loadAssets();
            // The sprite sheet reports its progress through imageProgress.
            loadOutfits( imageProgress );
            loadStage = 1;
            setupSlots();
            main.resetHighScores();
            initAfterLoad();
            // The saved record is read after the defaults (high scores, options) so its values
            // replace them.
            loadRecord();
            // Needs the language code from chooseLanguage to name the string table.
            buildPath( null );
            main.finishLoading();
            // Keep the splash screen up for at least 4.5 seconds
            long remaining = 4500 - MenuController.currentTime() + loadStart;
            // Sleeps only when at least 100 ms remain: loading that took 1200 ms leaves 3300 ms.
            if ( remaining >= 100L )
            {
                try
                {
                    Thread.sleep( remaining );
                }
                catch ( InterruptedException e1 )
                {
                }
            }
            // Holding this object's monitor keeps action 28 from running during a synchronized
            // paint or key handler.
            synchronized ( this )
            {
                MenuController.runAction( 28 );
            }
        }
        catch ( Exception ignored )
        {
        }
    }

    public final void loadSplash()
    {
        // Three splash images, the first from "/splash.png" and the others with the index
        // appended; missing ones stay null.
        splashImages = new Image[ 3 ];
        splashImages[ 0 ] = loadImage( "/splash.png" );
        for ( int i = 1; i < splashImages.length; i++ )
        {
            splashImages[ i ] = loadImage( "/splash.png" + ( i + 1 ) );
        }
        // MenuController starts only after the menu tables and splash images are in place.
        MenuController.initialize( getSelf(), screen );
    }

    public final boolean isEnabled()
    {
        // Always true, so keys are always recorded and handled.
        return true;
    }

    public final boolean isReady()
    {
        return loaded;
    }

    // Shows each splash image once, for at least 1.5 seconds
    private final void drawSplash()
    {
        // Each image is drawn once and then dropped, later frames only wait out the time, and
        // after the last image splashDone is set.
        if ( splashIndex < splashImages.length )
        {
            int now = MenuController.currentTime();
            if ( splashImages[ splashIndex ] != null )
            {
                clearScreen();
                graphics.drawImage( splashImages[ splashIndex ], 120, 160, Graphics.HCENTER | Graphics.VCENTER );
                // The reference is cleared after one draw, freeing the image.
                splashImages[ splashIndex ] = null;
                splashShownAt = now;
            }
            else
            {
                // A redraw request from MenuController clears the screen while waiting.
                if ( MenuController.isPendingUpdate() )
                {
                    clearScreen();
                }
                if ( now - splashShownAt > 1500 )
                {
                    splashIndex++;
                }
            }
        }
        else
        {
            splashDone = true;
            clearScreen();
        }
    }

    private final void clearScreen()
    {
        // Covers the full 240 x 320 screen regardless of the current box.
        graphics.setClip( 0, 0, 240, 320 );
        graphics.setColor( 16777215 );
        graphics.fillRect( 0, 0, 240, 320 );
    }

    // Main-loop body (about every 60 ms): a repaint drives the frame, paintGame runs the menu tick
    public final void tick()
    {
        refreshScreen();
    }

    // The modal dialog is the system pause bar (pauseGame opens it, unpauseGame closes it): the menus
    // hold while it shows
    public final boolean isDialogShown()
    {
        return dialogOpen;
    }

    public final void closeDialog()
    {
        dialogOpen = false;
        // The repaint shows the screen without the pause bar.
        refreshScreen();
    }

    // Loading step after the language is chosen; the sprite sheet, tables and strings load in their own steps
    public final void loadAssets()
    {
        initFonts();
    }

    // Runs once after resetHighScores and before the saved record is read: default options
    public final void initAfterLoad()
    {
        ensureOptionFlags();
        enableDefaultOptions();
    }

    // Last loading step: everything is in place
    public final void finishLoading()
    {
        // loadStage goes from 1, set after the sprite sheet, to 2.
        loadStage = 2;
        refreshScreen();
    }

    // A plain menu item has no check box, like a level in the level list
    public final int getItemValue( int index )
    {
        return getLevelValue( index );
    }

    // Dynamic state titles, from the string ids 56.. that nothing else uses
    public final String getStateTitle12()
    {
        return getString( 56 );
    }

    public final String getStateTitle16()
    {
        return getString( 57 );
    }

    public final String getStateTitle22()
    {
        return getString( 58 );
    }

    public final String getStateTitle24()
    {
        return getString( 59 );
    }

    public final String getStateTitle29()
    {
        return getString( 60 );
    }

    public final String getStateTitle36()
    {
        return getString( 61 );
    }

    public final String getStateTitle47()
    {
        return getString( 62 );
    }

	private long lastTime;
	/**
	 * Option id per slot, built once in ensureOptionIds as 1, 2, 3.
	 */
	private byte[] optionIds;
	/**
	 * Arrow pictures loaded on first use in drawDownArrow and drawUpArrow.
	 */
	public Image upArrow;
	public Image downArrow;
	public Image titleImage;
	/**
	 * Game time of the last shot by the player, for the fire intervals in fire.
	 */
	public int lastFireTime;
	/**
	 * Pictures by slot: six level pictures, then the stage picture (length - 2) and the completed
	 * picture (length - 1).
	 */
	public Image[] images;
	public int targetIndex;
	/**
	 * The turret that holds the lock, or null; only one turret locks at a time.
	 */
	public Actor currentTarget;
	public short[][] animFrames;

	public void destroyApp(boolean unconditional)
	{
		// In menu state 14 the app ends without saving; in every other state the record is saved
		// first.
		MenuController.resetClock();
		if (MenuController.getState() == 14)
		{
			return;
		}
		saveRecord();
		quit();
	}

	public void startApp()
	{
		// Runs only the first time; runState 2 makes unpauseGame take its start-up branch. Later
		// resumes come from a key press through beginGame.
		if (runState == 0)
		{
			runState = 2;
			unpauseGame();
			display.setCurrent(screen);
		}
	}

	public void pauseApp()
	{
		// The platform pause goes through the same path as an in-game pause.
		pauseGame();
	}

	public final void releaseResources()
	{
		// Stops music and vibration, then drops the pictures.
		stopAll();
		getSelf().unloadData();
	}

	public void onReady() {}

	public final synchronized void onSuspend() {}

	public final synchronized void onPause()
	{
		pauseGame();
	}

	public final boolean isPaused()
	{
		// True only in runState 2, while the pause bar shows.
		return runState == 2;
	}

	public final void beginGame()
	{
		unpauseGame();
	}

	private final void unpauseGame()
	{
		// Keys held across the pause are forgotten, so the first frame after it sees no stale
		// input.
		clearHeld();
		clearHeldActions();

		// Only a paused app resumes: close the dialog, mark running, restart the clocks, threads,
		// audio and game, then redraw.
		if (runState == 2)
		{
			closeDialog();
			runState = 1;
			MenuController.startClock();
			// Starts the main loop, and the loading thread if loading has not begun.
			startWorkerThreads();
			// Plays a persistent track stopped by the pause.
			resumeTrack();
			resumeGame();
			MenuController.requestRedraw(true);
			screen.repaintScreen();
		}
	}

	private final void pauseGame()
	{
		// Only a running app pauses; the dialog flag makes paintGame hold the menus.
		if (runState == 1)
		{
			dialogOpen = true;
			runState = 2;
			// An interruption during play asks on return whether to go on (state 29)
			if (MenuController.getState() == 13)
			{
				quitRequested = true;
			}
			clearHeld();
			clearHeldActions();
			// Stops the game clock, so game time does not run during the pause.
			suspendGame();
			// Remembers a persistent track for resumeTrack.
			stopCurrentTrack();
			MenuController.requestRedraw(true);
			screen.repaintScreen();
			MenuController.pauseClock();
			// Clears slot 0, so runLoop ends and no ticks run while paused.
			stopMainLoop();
			collectGarbage();
		}
	}

	public final synchronized void paintFrame(Graphics g, int x, int y)
	{
		// Synchronized, so painting does not overlap synchronized key handlers or action 28 in
		// loadGame; the pause bar goes over the content.
		paintContent(g, x, y);
		if (runState == 2)
		{
			drawPauseBar(g);
		}
	}

	private final void drawPauseBar(Graphics g)
	{
		// max(44, 106) is 106, so the bar covers the bottom 106 px.
		int barHeight = max(44, 106);
		g.setColor(0x000000);
		g.fillRect(0, 320 - barHeight, 240, barHeight);
		g.setColor(0xcccccc);
		drawLine(g, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
		g.setFont(defaultFont());
		// The title and the bottom-left label are field languageIndex of comma-separated lists,
		// one field per language.
		String str = splitField("暂停,Pausiert,En pausa,Pause,In pausa", getLanguageIndex(), ',');
		g.drawString(str, 120, 320 - barHeight + 6, Graphics.HCENTER | Graphics.TOP);
		g.drawString(splitField("返回,Weiter,Seguir,Reprendre,Riprendi", getLanguageIndex(), ','), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
	}

	public final boolean isOptionOn(int option)
	{
		// Options without a slot read as off; optionIds holds 1, 2 and 3, so option 0 has no slot.
		int slot = optionSlot(option);
		if (slot == -1)
		{
			return false;
		}
		return optionFlags[slot];
	}

	public final void toggleOption(int option)
	{
		// Option 1 also switches music playback, option 0 sound effects.
		int slot = optionSlot(option);
		optionFlags[slot] = !optionFlags[slot];
		if (option == 1)
		{
			setMusicEnabled(optionFlags[slot]);
		}
		else if (option == 0)
		{
			setSfxEnabled(optionFlags[slot]);
		}
	}

	public final String getOptionLabel(int i)
	{
		// Option 1 shows string 2, option 2 string 0, option 3 string 4.
		switch (optionAt(i))
		{
			case 0:
				return getString(1);
			case 1:
				return getString(2);
			case 2:
				return getString(0);
			case 3:
				return getString(4);
			default:
				return "<invalid option>";
		}
	}

	public final int readOptions(byte[] bs, int i)
	{
		// One byte per slot, 1 meaning on; the music setting takes effect at once. Returns the
		// index after the last byte.
		ensureOptionFlags();
		for (int k = 0; k < optionFlags.length; k++)
		{
			optionFlags[k] = bs[i++] == 1;
			int option = optionAt(k);
			if (option == 1)
			{
				setMusicEnabled(optionFlags[k]);
			}
			else if (option == 0)
			{
				setSfxEnabled(optionFlags[k]);
			}
		}
		return i;
	}

	public final int writeOptions(byte[] bs, int i)
	{
		// Mirrors readOptions: one byte per slot, 1 or 0.
		for (int k = 0; k < optionFlags.length; k++)
		{
			bs[i++] = optionFlags[k] ? (byte) 1 : (byte) 0;
		}
		return i;
	}

	private void ensureOptionIds()
	{
		// Built once; optionCount gives three slots, for options 1, 2 and 3.
		if (optionIds == null)
		{
			optionIds = new byte[optionCount()];
			int i = 0;
			optionIds[i] = 1;
			i++;
			optionIds[i] = 2;
			i++;
			optionIds[i] = 3;
		}
	}

	public final boolean alwaysTrue()
	{
		return true;
	}

	// Toggles the selected option; music and sound effects exclude each other
	public final void cycleOption()
	{
		// The selected row is a slot index, turned into an option id first.
		int option = optionAt(getScrollOffset());
		toggleOption(option);
		if (option == 1)
		{
			if (isOptionOn(0))
			{
				toggleOption(0);
			}
		}
		else if (option == 0 && isOptionOn(1))
		{
			toggleOption(1);
		}
		onOptionChanged();
		MenuController.requestRedraw(true);
	}

	public int optionCount()
	{
		// Three options.
		int i = 2;
		i++;
		return i;
	}

	public int optionValue(int i)
	{
		// 1 for on, 0 for off; drawListFrame uses the value as the tick of the check-box frame.
		return isOptionOn(optionAt(i)) ? 1 : 0;
	}

	public void ensureOptionFlags()
	{
		if (optionFlags == null)
		{
			optionFlags = new boolean[optionCount()];
		}
	}

	public final void enableDefaultOptions()
	{
		// Defaults: options 1 (music) and 2 on, option 3 off. Option 2 lets updatePlayer fire
		// automatically, and option 3 doubles scores and makes enemies size 8 instead of 10.
		optionFlags[optionSlot(1)] = true;
		setMusicEnabled(true);
		optionFlags[optionSlot(2)] = true;
	}

	private final int optionSlot(int option)
	{
		ensureOptionIds();
		// -1 when the option has no slot.
		for (int i = 0; i < optionIds.length; i++)
		{
			if (optionIds[i] == option)
			{
				return i;
			}
		}
		return -1;
	}

	private final int optionAt(int i)
	{
		ensureOptionIds();
		return optionIds[i];
	}

	// Moves a packed point by the given distance in the given direction (degrees)
	public static final long addPolar(long point, int angle, int distance)
	{
		// x uses sin(angle + 90), the cosine, so angle 0 moves along +x and 90 along +y:
		// addPolar(pack(0, 0), 90, 100) gives (0, 100).
		return pack((int) (point >> 32) + sinScaled(angle + 90, distance), (int) (point & 0xffffffffL) + sinScaled(angle, distance));
	}

	// Signed shortest turn from one angle to another, in degrees
	public static final int angleDiff(int from, int to)
	{
		// Angles are expected in 0..359. Example: 350 to 10 gives +20, 10 to 350 gives -20, equal
		// angles give 0.
		int forward;
		if (to > from)
		{
			forward = to - from;
		}
		else
		{
			forward = to + 360 - from;
		}
		int backward = 360 - forward;
		if (forward < backward)
		{
			return forward;
		}
		return -backward;
	}

	public static final int pulseColor(int color, int time, int period)
	{
		// Each channel is scaled by sin of (time / period) % 180 in thousandths: black at
		// multiples of 180, full colour at 90, e.g. time 270 with period 3.
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0xff00) >> 8;
		int blue = color & 0xff;
		int factor = sinScaled(time / period % 180, 1000);
		return red * factor / 1000 << 16 | green * factor / 1000 << 8 | blue * factor / 1000;
	}

	public static final void writeInt(int value, byte[] bs, int offset)
	{
		// Big-endian: the top byte goes first.
		bs[offset] = (byte) ((value & ~0xffffff) >>> 24);
		bs[offset + 1] = (byte) ((value & 0xff0000) >>> 16);
		bs[offset + 2] = (byte) ((value & 0xff00) >>> 8);
		bs[offset + 3] = (byte) (value & 0xff);
	}

	public static final int readInt(byte[] bs, int offset)
	{
		// The first byte keeps its sign and gives the sign of the result; << 24 >>> 24 turns the
		// other bytes into 0..255.
		byte byte0 = bs[offset];
		int byte1 = bs[offset + 1];
		int byte2 = bs[offset + 2];
		int byte3 = bs[offset + 3];
		if (byte1 < 0)
		{
			byte1 = byte1 << 24 >>> 24;
		}
		if (byte2 < 0)
		{
			byte2 = byte2 << 24 >>> 24;
		}
		if (byte3 < 0)
		{
			byte3 = byte3 << 24 >>> 24;
		}
		return byte0 << 24 | byte1 << 16 | byte2 << 8 | byte3;
	}

	public static final byte writeString(byte[] bs, int offset, String s)
	{
		// One signed length byte precedes the platform-encoded bytes, so a string must encode to
		// at most 127 bytes to read back. Returns the bytes used, length + 1.
		byte[] bytes = s.getBytes();
		bs[offset] = (byte) bytes.length;
		offset++;
		System.arraycopy(bytes, 0, bs, offset, bytes.length);
		return (byte) (bytes.length + 1);
	}

	public static final String readString(byte[] bs, int offset)
	{
		// Uses the platform encoding, as writeString does.
		byte length = bs[offset];
		offset++;
		return new String(bs, offset, length);
	}

	public static final short readShort(byte[] bs, int offset)
	{
		// Big-endian; the result is cut back to a signed short.
		int highByte = bs[offset];
		int lowByte = bs[offset + 1];
		if (highByte < 0)
		{
			highByte = highByte << 24 >>> 24;
		}
		if (lowByte < 0)
		{
			lowByte = lowByte << 24 >>> 24;
		}
		return (short) (highByte << 8 | lowByte);
	}

	public final int indexOfByte(byte[] bs, int value)
	{
		// Bytes are -128..127, so a value outside that range never matches.
		for (int i = 0; i < bs.length; i++)
		{
			if (bs[i] == value)
			{
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(int[] is, int value)
	{
		for (int i = 0; i < is.length; i++)
		{
			if (is[i] == value)
			{
				return i;
			}
		}
		return -1;
	}

	public final void removeActorsOfType(int type)
	{
		// Each matching actor gets onRemoved; its health is not changed here.
		for (Actor actor = getFirstActor(); actor != null; actor = actor.findActiveNext())
		{
			if (actor.kind == type)
			{
				actor.onRemoved();
			}
		}
	}

	public final int countActorsOfType(int type)
	{
		int count = 0;
		for (Actor actor = getFirstActor(); actor != null; actor = actor.findActiveNext())
		{
			if (actor.kind == type)
			{
				count++;
			}
		}
		return count;
	}

	public final long offsetPoint(int direction, int x, int y)
	{
		// Edge 0 is the top (y + 975, screen y -243), 1 the right (x + 600, screen x 150), 2 the
		// bottom (y - 225, screen y 57), 3 the left (x - 600); other values leave the point as
		// given.
		int px = x;
		int py = y;
		switch (direction)
		{
			case 0:
				py += fieldTop;
				break;
			case 1:
				px += halfWidth;
				break;
			case 2:
				py -= fieldBottom;
				break;
			case 3:
				px -= halfMargin;
				break;
			default:
				break;
		}
		return pack(px, py);
	}

	public static final int quarterDiff(int value, int origin)
	{
		// World to screen pixels: the difference is divided by 4 with an arithmetic shift,
		// rounding down, e.g. -5 gives -2.
		return value - origin >> 2;
	}

	public static final int negQuarterDiff(int value, int origin)
	{
		// For y: world y grows upward and screen y downward, so the quarter difference is negated.
		return -(value - origin >> 2);
	}

	public static final int fromGrid(int value, int origin)
	{
		// Screen pixels back to world units, the inverse of quarterDiff: fromGrid(-80, 0) is -320.
		return (value << 2) + origin;
	}

	public static final int timesFour(int value)
	{
		return value << 2;
	}

	public static final int scaleDown(int value)
	{
		return value >> 2;
	}

	public final void loadTitleImage()
	{
		// Loaded once; a failure leaves titleImage null and drawListScreen then skips the picture.
		if (app.titleImage == null)
		{
			try
			{
				app.titleImage = Image.createImage("/title.png");
			}
			catch (Exception e)
			{
				System.out.println("Image.null");
			}
		}
	}

	public final void onUpdate() {}

	public final void loadLevelImage(int i)
	{
		// initImages replaces the whole array, so only the picture set here is kept.
		app.initImages();
		setImage(i, app.imagePath(i));
	}

	public final void loadStageImage()
	{
		app.initImages();
		// Slot length - 2 holds the stage picture; the array is renewed first, as in
		// loadLevelImage.
		setImage(app.images.length - 2, "/7.png");
	}

	public final void loadCompletedImage()
	{
		app.initImages();
		setImage(app.images.length - 1, "/completed");
	}

	public final void onPrepare() {}

	private final void setImage(int i, String path)
	{
		app.images[i] = loadImage(path);
	}

	public static final int frameForKind(byte type)
	{
		// Actor kind to frame record id; -1 for kinds drawn another way in drawWorld (glows,
		// shadows) or not at all.
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return 4;
			case 6:
				return 32;
			case 7:
				return 31;
			case 8:
				return 34;
			case 9:
				return 33;
			case 10:
			case 11:
			case 12:
				return -1;
			case 13:
			case 14:
				return 26;
			case 15:
				return 30;
			case 16:
				return 24;
			case 17:
				return 0;
			case 18:
				return 5;
			case 19:
				return 10;
			case 20:
				return 1;
			case 21:
				return 2;
			case 22:
				return 3;
			case 24:
				return 25;
			default:
				return -1;
		}
	}

	public final Actor newChildActor(Actor owner, byte type, boolean flag)
	{
		// Kinds 12 and 14 get flags 8, all other kinds flags 1.
		Actor actor = new Actor(app);
		actor.reset();
		actor.target = owner;
		actor.setKind(type);
		switch (type)
		{
			case 10:
				actor.flags = 1;
				break;
			case 12:
				actor.flags = 8;
				break;
			case 14:
				actor.flags = 8;
				break;
			default:
				actor.flags = 1;
				break;
		}
		return actor;
	}

	public final Actor createChildItem(Actor source, long offset, short angle, short speed, byte type, boolean flag)
	{
		// The item starts at the owner's position plus offset, with 4 as amount and 500 as
		// lifetime; enemy shot kinds also get flag 2.
		Actor actor = newChildActor(source, type, flag);
		actor.setup((byte) (actor.flags | 8), speed, angle, false, addFixed(source.position, offset));
		actor.amount = 4;
		actor.lifetime = 500;
		if (Actor.isAimedShot(type)) {}
		if (Actor.isEnemyShot(type))
		{
			actor.flags |= 2;
		}
		actor.lifetime = 500;
		actor.angle = angle;
		actor.spawn();
		return actor;
	}

	public final Actor newActor(byte type)
	{
		Actor actor = new Actor(app);
		actor.reset();
		actor.setKind(type);
		return actor;
	}

	public final Actor createCountedItem(byte type)
	{
		Actor actor = new Actor(app);
		actor.setKind(type);
		actor.reset();
		// For kinds 26 and 23, an actor that is already active after reset lowers
		// Actor.pendingCount by one.
		if ((actor.kind == 26 || actor.kind == 23) && actor.active)
		{
			Actor.pendingCount--;
		}
		return actor;
	}

	public final PathSprite createSprite(byte type)
	{
		// New path sprites start with variant 2.
		PathSprite sprite = new PathSprite(app);
		sprite.reset();
		sprite.setKind(type);
		sprite.variant = 2;
		return sprite;
	}

	public final Actor createDrop(byte type)
	{
		Actor actor = new Actor(app);
		// Drops take size -128.
		actor.setKindAndSize(type, (byte) -128);
		return actor;
	}

	public final Actor createEnemy()
	{
		Actor actor = new Actor(app);
		// Kind 18 with size 8 when option 3 is on, else 10.
		actor.setKindAndSize((byte) 18, isOptionOn(3) ? (byte) 8 : (byte) 10);
		actor.reset();
		return actor;
	}

	public final Actor createPickup()
	{
		Actor actor = new Actor(app);
		actor.setKind((byte) 15);
		return actor;
	}

	public final PathSprite createWaveSprite(byte type, byte dropKind, long position, int fireInterval, short fireDelay)
	{
		PathSprite sprite = createSprite(type);
		// Waves get speed 0 and heading 270; kinds 8 and 9 take one hit, other kinds two, and all
		// live 4000 ms.
		sprite.setup((byte) (sprite.flags | 2 | 8), (short) 0, (short) 270, false, position);
		sprite.dropKind = dropKind;
		if (type == 9)
		{
			sprite.health = 1;
		}
		else if (type == 8)
		{
			sprite.health = 1;
		}
		else
		{
			sprite.health = 2;
		}
		sprite.fireSide = 0;
		sprite.pauseStart = -1;
		sprite.lifetime = 4000;
		sprite.fireInterval = (short) fireInterval;
		sprite.fireDelay = fireDelay;
		return sprite;
	}

	public final void drawCircle(int x, int y, int color, int size, boolean pulse)
	{
		int d;
		// A pulsing circle is at least 3 px wide; the outline is 1 px larger, in 11184810 on a
		// fill of 0 and in 0 otherwise.
		if (pulse)
		{
			d = max(3, size * 16 / 16);
		}
		else
		{
			d = size;
		}
		graphics.setColor(color);
		graphics.fillArc(x - d / 2, y - d / 2, d, d, 0, 360);
		d++;
		if (color == 0)
		{
			graphics.setColor(11184810);
		}
		else
		{
			graphics.setColor(0);
		}
		graphics.drawArc(x - d / 2, y - d / 2, d, d, 0, 360);
	}

	public final void fillArea(long rect, int color)
	{
		// Push, fill, pop: the fill covers exactly the given packed rectangle.
		applyClip(rect);
		fillScreen(color);
		popClipState();
	}

	public final void drawTextIn(long rect, int fontId, String s, int anchor)
	{
		applyClip(rect);
		drawText(fontId, s, anchor);
		popClipState();
	}

	// Draws a two-segment bolt between two points, bent at a random point near the middle
	public final void drawLightning(int x1, int y1, int x2, int y2, int spread, int color1, int color2)
	{
		long mid = addPolar(pack((x1 + x2) / 2, (y1 + y2) / 2), randomInt(360), spread);
		int midX = high(mid);
		int midY = low(mid);
		// The bolt takes one of the two colours at random on each draw.
		int color = randomInt(2) == 0 ? color1 : color2;
		graphics.setColor(color);
		graphics.drawLine(x2, y2, midX, midY);
		graphics.drawLine(midX, midY, x1, y1);
	}

	public final void drawBorderGradient()
	{
		graphics.setColor(2236962);
		int prev = 0;
		// Draws the top and bottom rows in 3-px segments, raising red by 1 and blue by 2 each
		// step: a 240-px box takes 80 steps, blue ending 160 above its start.
		for (int x = 0; x < width; x += 3)
		{
			graphics.drawLine(prev, 0, x, 0);
			graphics.drawLine(prev, viewHeight - 1, x, viewHeight - 1);
			int blueComponent = graphics.getBlueComponent();
			int redComponent = graphics.getRedComponent();
			graphics.setColor(redComponent + 1, graphics.getGreenComponent(), blueComponent + 2);
			prev = x;
		}
		graphics.drawLine(width - 3, 0, width - 1, 0);
		graphics.drawLine(width - 3, viewHeight - 1, width - 1, viewHeight - 1);
	}

	public final void drawSoftkeyBar(boolean drawBackground, boolean plain, boolean drawLabels)
	{
		// The outer box and, when labels are drawn, an inner box are pushed and popped in pairs,
		// so the stack ends as it began.
		applyClip(1288505917461L);
		if (drawBackground)
		{
			if (plain)
			{
				applyClip(1288505917467L);
				fillScreen(0);
				popClipState();
			}
			else
			{
				graphics.setColor(0);
				graphics.drawLine(0, 0, width, 0);
				graphics.setColor(7820680);
				graphics.drawLine(0, 1, width, 1);
				graphics.setColor(4465237);
				graphics.fillRect(0, 2, width, viewHeight - 2);
			}
		}
		// Labels are the commands 0 (left) and 1 (right) from MenuController, drawn with font 2.
		if (drawLabels)
		{
			applyClip(1127197002039316L);
			graphics.setColor(16764057);
			String left = MenuController.getCommandLabel(0);
			String right = MenuController.getCommandLabel(1);
			drawText(2, left, Graphics.LEFT | topAnchor());
			drawText(2, right, Graphics.RIGHT | topAnchor());
			popClipState();
		}
		popClipState();
	}

	public final void drawCellBox(long rect, boolean flag)
	{
		// highlight stays false, so the Cell is painted without highlight.
		boolean highlight = false;
		Cell cell = currentSlot();
		applyClip(rect);
		// A fixed Cell only gets its background cleared when a redraw is requested or it is dirty,
		// so its text is not erased on every frame.
		if (cell.isFixed())
		{
			if (MenuController.needsRedraw() || cell.isDirty())
			{
				fillScreen(0);
			}
		}
		else
		{
			fillScreen(0);
		}
		cell.paint(graphics, highlight);
		popClipState();
		// Scroll arrows only in states 22 and 29. In 29 a down arrow shows before the last page
		// and an up arrow on the last of several pages; e.g. 3 pages, scroll 0 shows down, scroll
		// 2 shows up.
		switch (MenuController.getState())
		{
			case 22:
				if (!cell.isFixed() && cell.getScroll() == cell.getPageCount() - 5)
				{
					drawDownArrow();
				}
				for (int i = 2; i < 5; i++)
				{
					if (!cell.isFixed() && cell.getScroll() == cell.getPageCount() - i)
					{
						drawDownArrow();
						drawUpArrow();
					}
				}
				if (!cell.isFixed() && cell.getScroll() == cell.getPageCount() - 1)
				{
					drawUpArrow();
				}
				break;
			case 29:
				if (!cell.isFixed() && cell.getScroll() < cell.getPageCount() - 1)
				{
					drawDownArrow();
				}
				if (!cell.isFixed() && cell.getScroll() == cell.getPageCount() - 1 && cell.getPageCount() > 1)
				{
					drawUpArrow();
				}
				break;
			default:
				break;
		}
	}

	public final void drawDownArrow()
	{
		// Loaded on first use and then drawn from the field; the up arrow works the same way.
		if (downArrow == null)
		{
			downArrow = loadImage("/down.png");
			graphics.drawImage(downArrow, 116, 295, Graphics.TOP | Graphics.LEFT);
			System.out.println("mc>>>>>>>>>img");
		}
		else
		{
			graphics.drawImage(downArrow, 116, 295, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawUpArrow()
	{
		if (upArrow == null)
		{
			upArrow = loadImage("/up.png");
			graphics.drawImage(upArrow, 105, 295, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			graphics.drawImage(upArrow, 105, 295, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawCurtainOpen()
	{
		// The band grows from 0 to the full stripe height during the first half of the transition:
		// with stripe height h and a 1000 ms total, 250 ms gives h / 2.
		int elapsed = MenuController.elapsed();
		long stripe = 15728648L;
		int total = elapsed + MenuController.remaining();
		int stripeHeight = unpackH(stripe);
		drawBlinds(min(stripeHeight * elapsed / (total / 2), stripeHeight), stripe, 15728941L);
	}

	public final void drawCurtainClose()
	{
		int remaining = MenuController.remaining();
		long stripe = 15728648L;
		int total = MenuController.elapsed() + remaining;
		int stripeHeight = unpackH(stripe);
		drawBlinds(min(stripeHeight * remaining / (total / 2), stripeHeight), stripe, 15728941L);
	}

	private final void drawBlinds(int bandHeight, long stripe, long area)
	{
		// One band starts every stripe height down the area; bandHeight is how much of each stripe
		// is covered.
		applyClip(area);
		int areaHeight = unpackH(area);
		int stripeHeight = unpackH(stripe);
		this.graphics.setColor(0);
		for (int y = 0; y < areaHeight; y += stripeHeight)
		{
			this.graphics.fillRect(0, y, width, bandHeight);
		}
		popClipState();
	}

	public final void drawWipe(long rect, int offset, boolean reverse)
	{
		// Nothing is drawn until offset ms of the transition have passed.
		int elapsed = MenuController.elapsed();
		if (elapsed >= offset)
		{
			int progress = elapsed - offset;
			int remaining = MenuController.remaining();
			int total = progress + remaining;
			applyClip(rect);
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int left;
			int visibleWidth;
			// Non-reverse shrinks the visible strip from full width to nothing at the centre;
			// reverse grows it from the centre. With width 240 and progress equal to remaining,
			// both give left 60 and width 120.
			if (reverse)
			{
				left = width * remaining / total / 2;
				visibleWidth = width * progress / total;
			}
			else
			{
				left = width * progress / total / 2;
				visibleWidth = width * remaining / total;
			}
			graphics.setClip(left, clipY, visibleWidth, clipHeight);
			drawPanel();
			// The box's clip is restored before popping, since setClip above replaced it.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			popClipState();
		}
	}

	public final void drawTitledPanel(long rect, long titleRect, String title)
	{
		// The panel fills the rectangle, then the title is drawn in its own rectangle with font 1,
		// centred.
		applyClip(rect);
		drawPanel();
		popClipState();
		drawTextIn(titleRect, 1, title, Graphics.HCENTER | topAnchor());
	}

	public final int topAnchor()
	{
		return Graphics.TOP;
	}

	private final void drawPanel()
	{
		// A 1-px outline in 0, a highlight line below its top edge, and the fill inside.
		graphics.setColor(0);
		graphics.drawLine(0, 0, width, 0);
		graphics.drawLine(0, viewHeight - 1, width, viewHeight - 1);
		graphics.drawLine(0, 0, 0, viewHeight - 1);
		graphics.drawLine(width - 1, 0, width - 1, viewHeight - 1);
		graphics.setColor(7820680);
		graphics.drawLine(1, 1, width - 2, 1);
		graphics.setColor(4465237);
		graphics.fillRect(1, 2, width - 2, viewHeight - 3);
	}

	public final void initBolts()
	{
		// Two moving lines, each [x, y, heading, step, length] in translated screen pixels.
		if (bodyData == null)
		{
			bodyData = new short[2][5];
		}
		for (int i = 0; i < bodyData.length; i++)
		{
			initBolt(i);
		}
	}

	private final void initBolt(int i)
	{
		// The line starts at a random edge point from offsetPoint, converted to screen pixels, and
		// heads toward a random point.
		long start = app.offsetPoint(randomInt(4), 0, scrollY);
		short x = (short) quarterDiff(high(start), 0);
		short y = (short) negQuarterDiff(low(start), scrollY);
		short angle = (short) angleOf(pack(randomInt(240) - 120 - x, randomInt(300) - 57 - y));
		bodyData[i][0] = x;
		bodyData[i][1] = y;
		bodyData[i][2] = angle;
		// Step and length are set together: factor 1 gives step 80 and length 3, factor 4 step 20
		// and length 12.
		int factor = randomInt(4) + 1;
		bodyData[i][3] = (short) (80 / factor);
		bodyData[i][4] = (short) (3 * factor);
	}

	public final void drawBolts()
	{
		drawBolt(0, 56576);
		drawBolt(1, 14483456);
	}

	private void drawBolt(int i, int color)
	{
		graphics.setColor(color);
		short x = bodyData[i][0];
		short y = bodyData[i][1];
		short angle = bodyData[i][2];
		short length = bodyData[i][4];
		// Drawn from the stored point along the heading for the stored length.
		long end = addPolar(pack(x, y), angle, length);
		graphics.drawLine(high(end), low(end), x, y);
	}

	// Ends the MIDlet; the last step of destroyApp
	public final void quit()
	{
		notifyDestroyed();
	}

	public final void collectGarbage()
	{
		// Asks the VM to collect garbage after a pause.
		System.gc();
	}

	// Drops the loaded pictures; the load*Image methods load them again when they are needed
	public final void unloadData()
	{
		images = null;
		titleImage = null;
	}

	// Levels 0 to 5 use /1.png to /6.png; /7.png, the stage picture, follows them
	public final String imagePath(int i)
	{
		return "/" + (i + 1) + ".png";
	}

	/**
	 * Rows of the two lines used by initBolt, updateBodies and drawBolt.
	 */
	public short[][] bodyData;
	/**
	 * Game time of the last seeker volley check; steerTowards allows one every 750 ms.
	 */
	public int lastSeekerFireTime;
	public static int[] seekerTarget;
	/**
	 * Bar lengths drawn in the last frame; drawBar compares the new length with them to flash a
	 * sharp drop.
	 */
	public short energyBar;
	public short ammoBar;
	public short healthBar;
	/**
	 * Whether the energy bar is drawn; set by the levels with a companion or an energy count (3,
	 * 4, 5, 6).
	 */
	public boolean energyEnabled;
	public byte energy;
	public byte energyMax;
	/**
	 * Two recorded points written alternately by recordPoint and drawn by drawHistoryPoint.
	 */
	public int[][] recordedPoints;
	/**
	 * Set after the player's first manual shot; autoFire stays off until then.
	 */
	public boolean hasFired;
	/**
	 * Time of the last turret volley; cooldown is the minimum gap before the next lock.
	 */
	public int lastVolleyTime;
	public short cooldown;
	/**
	 * Map cells, 11 per row, each stored as tile id - 128.
	 */
	public byte[] levelData;
	/**
	 * Row in the 320-row backdrop buffer where the newest strip was drawn; 0..319.
	 */
	public int backdropOffset;
	public int lastStep;
	/**
	 * Rows still to draw as noise before map rows resume (scrollBackdrop).
	 */
	public short blankRows;
	public short selectionX;
	public short playerShotCount;
	private boolean stateFlag;
	
	/**
	 * Moves every body along its heading; bodies leaving the bounds get a new trajectory.
	 */
	public final void updateBodies() {
		for (int i = 0; i < this.bodyData.length; ++i) {
			final short x = this.bodyData[i][0];
			final short y = this.bodyData[i][1];
			final short angle = this.bodyData[i][2];
			final short step = this.bodyData[i][3];
			long polarPos = addPolar(pack(x, y), angle, step);
			int nx = high(polarPos);
			int ny = low(polarPos);
			
			// The margin is the line's length, so a line is replaced only once it is fully outside
			// the field.
			if (this.inBounds(nx, ny, this.bodyData[i][4])) {
				this.bodyData[i][0] = (short) nx;
				this.bodyData[i][1] = (short) ny;
			} else {
				this.initBolt(i);
			}
		}
	}

	/**
	 * Spawn Enemy Wave 
	 */
	public final void spawnWave() {
		// The default target sits at (0, fieldTop / 2) = (0, 487) relative to the scroll line.
		if (this.seekerTarget == null) {
			this.seekerTarget = (new int[] {
				0, fieldTop / 2
			});
		}
		
		// Settings
		int angleStep = 24;
		int count = 15;
		// Spawn: a ring of shots 24 degrees apart, from a random heading
		short heading = (short) randomInt(360);
		for (int i = 0; i < count; ++i) {
			// Each shot enters at its own random edge, while the headings step 24 degrees, 15 * 24
			// covering the full circle.
			int edge = app.randomInt(4);
			long starting = app.offsetPoint(edge, 0, this.scrollY);
			
			// Spawn
			this.fireShot(heading, starting);
			
			// Next
			heading = (short) (heading + angleStep);
		}

		// Each recallSprite call lowers recallCounter by one and stops at 5, so one wave allows at most
		// ten recalls.
		this.recallCounter = 15;
	}

	private void fireShot(short direction, long source) {
		// Kind 22 moves at speed 10 with flags 4 and lifetime -1.
		Actor seeker = newActor((byte) 22);
		seeker.setup((byte) 4, (short) 10, direction, true, source);
		seeker.lifetime = -1;
		seeker.spawn();
	}

	/**
	 * Compass Rendering
	 */
	public final void drawCompass() {
		final int time = this.clock.getElapsed();
		// The frame moves on an ellipse with radii 80 and 100 centred at (0, -100), one degree
		// every 350 ms of game time.
		final int sx = cosScaled(time / 350 + 180 + 240, 80);
		final int sy = sinScaled(time / 350 + 180 + 240, 100) - 100;
		drawFrame(graphics, 1, sx, sy);
	}

	/**
	 * Seeker AI: turns the actor towards the target point and fires now and then.
	 * @param actor the seeking actor
	 */
	public final void steerTowards(Actor actor) {
		int currentTime = clock.getElapsed();

		// The target point is seekerTarget offset by scrollY, so seekerTarget must already be set
		// (spawnWave does this) before this runs.
		int tx = seekerTarget[0] - high(actor.position);
		int ty = seekerTarget[1] + scrollY - low(actor.position);

		// After 10 s alive, each call has a 1 in 30 chance of a random heading; otherwise the
		// heading turns 1/20 of the way, e.g. a 100-degree difference turns 5 degrees.
		if ((currentTime - actor.birthTime) > 10 * 1000 && randomInt(30) == 0) {
			actor.angle = (short) randomInt(360);
		} else {
			// angleOf of the offset to the target gives the wanted heading.
			final int desired = angleOf(pack(tx, ty));
			int diff = angleDiff(actor.angle, desired);
			actor.angle = (short) ((360 + actor.angle + diff / 20) % 360);
		}

		// At most one chance per 750 ms, and that chance fires only half the time.
		if ((currentTime - this.lastSeekerFireTime) > 750) {
			if (this.randomInt(2) == 0) {
				this.fireAt(actor);
			}

			this.lastSeekerFireTime = currentTime;
		}
	}

	private final void fireAt(Actor from) {
		Actor shot = this.createCountedItem((byte) 21);
		short angle = (short) this.randomInt(360);
		// Headings 181 to 359 point downward (90 is up) and get speed 4, the others 11; each shot
		// lives 1000 ms.
		short speed = (short) ((angle > 180 && angle < 360) ? 4
				: 11);
		shot.setup((byte) 1, speed, angle, false, from.position);
		shot.lifetime = 1000;
		shot.spawn();
	}

	/**
	 * Recall Spawned Projectiles
	 */
	public final void recallSprite() {
		if (this.recallCounter == 5) {
			return;
		}
		
		// The first seeker in list order fires a shot and gets health 0.
		Actor actor = this.getFirstActor();
		
		while (actor != null) {
			if (actor.kind == 22) {
				this.fireAt(actor);
				actor.health = 0;
				this.recallCounter--;
				break;
			}
			
			actor = actor.findActiveNext();
		}
	}


	public final void spawnEffect(Actor target) {
		if (target.kind != 18) {
			// Kind 18 never plays sound 13.
			this.app.playSound(13);
		}
		
		// Target kind 17 bursts last 3000 ms, all other kinds 1500.
		Actor burst = this.app.createCountedItem((byte) 26);
		
		if (target.kind == 17) {
			burst.angle = target.angle;
			burst.speed = target.speed;
		} else if (Actor.isMovable(target.kind)) {
			// The heading and speed come from the last movement step: speed is the length of
			// that step.
			long diff = subFixed(target.position, target.lastPosition);
			burst.angle = (short) angleOf(diff);
			int dx = high(diff);
			int dy = low(diff);
			burst.speed = (short) isqrt(dx * dx + dy * dy);
		} else {
			burst.angle = 0;
			burst.speed = 0;
		}
		
		burst.position = target.position;
		burst.flags = 0;
		burst.target = target;
		
		++Actor.pendingCount;
		
		// The raised pendingCount thins other effects (drawRing, drawEntity, drawStars) until the
		// count is lowered again.
		if (target.kind == 17) {
			burst.lifetime = 3000;
		} else {
			burst.lifetime = 1500;
		}
		
		burst.spawn();
	}

	public final void trySpawnDecoy(Actor target) {
		// Nothing when more than 2 effects are pending or more than 20 actors are active.
		if (Actor.pendingCount > 2 || Actor.activeCount > 20) {
			return;
		}

		if (this.randomInt(4) > 0) { // 25% chance
			return;
		}
		
		Actor decoy = this.app.createCountedItem((byte) 19);
		decoy.speed = 15;
		decoy.position = target.position;
		decoy.angle = (short) this.randomInt(360);
		decoy.flags = 9;
		
		// More pending effects make shorter decoys: 2 pending gives 1000 ms.
		if (Actor.pendingCount > 1) {
			decoy.lifetime = (short) (2000 / Actor.pendingCount);
		} else {
			decoy.lifetime = 2000;
		}
		
		decoy.spawn();
	}

	/**
	 * Draw Shadow Layer
	 * @param actor - Object
	 * @param x - X Point
	 * @param y - Y Point
	 */
	public final void drawShadow(Actor actor, int x, int y, int time, int scale) {
		// A shadow gets at most one spoke, with its own colour pair and a weaker inner red.
		this.drawRing(actor, x, y, time, scale, altStartColors, altEndColors,
				(byte) 0x66, 1);
	}

	/**
	 * Entity Glow Layer
	 * @param actor - Object
	 * @param x - X Point
	 * @param y - Y Point
	 */
	public final void drawGlow(Actor actor, int x, int y, int time, int scale) {
		// A glow allows up to four spokes.
		this.drawRing(actor, x, y, time, scale, startColors, endColors, (byte) -1, 4);
	}
	
	/**
	 * Ring Glow Layer
	 * @param actor - Object
	 * @param screenX - X Point, or Integer.MIN_VALUE to use the object's last position
	 * @param screenY - Y Point
	 * @param spokeBase - Start Colors
	 * @param spokeFade - End Colors
	 */
	private final void drawRing(Actor actor, int screenX, int screenY, int time, int scale, byte[] spokeBase,
			byte[] spokeFade, byte innerRed, int maxSpokes) {
		// period is used as a modulus, so a kind 19 actor must not reach this with lifetime 0.
		int period = actor.kind == 19 ? actor.lifetime
				: 2000;
		
		int drawX, drawY;
		// A real position comes from drawWorld; Integer.MIN_VALUE makes the ring use the actor's
		// last position, converted to screen pixels as drawWorld does.
		if (screenX != Integer.MIN_VALUE) {
			drawX = screenX;
			drawY = screenY;
		} else {
			// last position
			int x = (int) (actor.lastPosition >> 32);
			int y = (int) (actor.lastPosition & 0xffffffff);
			// camera
			int cx = 0;
			int zx = x - cx;
			int zy = y - this.scrollY;
			drawX = zx >> 2;
			drawY = -(zy >> 2);
		}
		
		// Spoke count drops as effects pile up but never below 1, e.g. maxSpokes 4 with pendingCount 2
		// gives 2.
		int spokes = max(1, maxSpokes - Actor.pendingCount);

		// Three copies, each a third of period further along in phase and one pixel further along the
		// diagonal.
		int age = time % period;
		this.drawArcs(this.graphics, scale, drawX - 1, drawY - 1, age, period, 0, spokes,
				actor.birthTime, spokeBase, spokeFade, innerRed, dotStartColors, dotEndColors);
		age = (age + period / 3) % period;
		this.drawArcs(this.graphics, scale, drawX, drawY, age, period, 0, spokes,
				actor.birthTime, spokeBase, spokeFade, innerRed, dotStartColors, dotEndColors);
		age = (age + period / 3) % period;
		this.drawArcs(this.graphics, scale, drawX + 1, drawY + 1, age, period, 0, spokes,
				actor.birthTime, spokeBase, spokeFade, innerRed, dotStartColors, dotEndColors);
	}

	/**
	 * Draw Trails
	 * @param x - X Point
	 * @param y - Y Point
	 * @param maxAge - duration
	 * @param startTime - start time
	 */
	public final void drawTrail(int x, int y, int maxAge, int startTime) {
		int age = this.clock.getElapsed() - startTime;
		drawArcs(this.graphics, 3, x, y, age, maxAge, 0, 1, startTime,
				Main.startColors, endColors, (byte) -1, dotStartColors,
				dotEndColors);
	}

	/**
	 * Draw Visuals for Items
	 * @param x - X Point
	 * @param y - Y Point
	 * @param maxAge - duration
	 * @param startTime - start time
	 * @param source - the item
	 */
	public final void drawEntity(int x, int y, int maxAge, int startTime, Actor source) {
		final int age = this.clock.getElapsed() - startTime;
		
		// Item icon during the first moments
		if (source instanceof Actor && age < 200) {
			final byte kind = source.kind;
			
			// Kinds with a variant frame show their variant; others their animation frame.
			int frameTicks = Actor.usesVariantFrame(kind) ? source.variant : source.getAnimationFrame();
			
			final int id = this.frameForKind(kind);

			if (this.getFrameObject(id, 0) != null) {
				this.drawFrameAt(this.graphics, id, x, y, frameTicks);
			}
		}
		
		final int kind = source.kind;
		final int scale = (kind == 17 || kind == 16) ? 7 : (kind == 18 ? 3
				: 7);
		final int dotCount = (kind == 17 || kind == 16) ? 11 : (max(0, 11 - Actor.pendingCount));
		final int spokeCount = (kind == 17 || kind == 16) ? 6 : (max(3, 6 - Actor.pendingCount));

		drawArcs(this.graphics, scale, x, y, age, maxAge, dotCount, spokeCount, startTime,
				Main.startColors, endColors, (byte) -1, dotStartColors,
				dotEndColors);
	}
	
	/**
	 * Draws the spoke bursts and trailing dots of an effect.
	 * @param g target graphics
	 * @param scale scale
	 * @param x X Point
	 * @param y Y Point
	 * @param age time since start
	 * @param maxAge total duration
	 * @param dotCount number of dots
	 * @param spokeCount number of spokes
	 * @param phaseOffset phase offset
	 * @param spokeBase spoke base colors
	 * @param spokeFade spoke fade colors
	 * @param innerRed spoke inner color factor
	 * @param dotBase dot base colors
	 * @param dotFade dot fade colors
	 */
	public final void drawArcs(Graphics g, int scale, int x, int y, int age,
			int maxAge, int dotCount, int spokeCount, int phaseOffset, byte[] spokeBase,
			byte[] spokeFade, byte innerRed, byte[] dotBase, byte[] dotFade) {
		// Nothing before the start or in the last 150 ms.
		if (age < 0) {
			return;
		}
		if (maxAge - age < 150) {
			return;
		}


		// Three spoke waves, e.g. for maxAge 2000: spokeCount spokes during 0..1500, spokeCount-3 during 250..916
		// and spokeCount-4 during 500..1500.
		final int firstLength = maxAge * 3 / 4;
		if (age < firstLength) {
			this.drawSpokes(g, x, y, scale, age, firstLength, spokeCount, 45 + phaseOffset,
					spokeBase, spokeFade, innerRed);
		}
		
		final int secondCount = spokeCount - 3;
		if (secondCount > 0) {
			final int secondStart = maxAge / 8;
			final int secondLength = maxAge / 3;
			if (age > secondStart && age < secondStart + secondLength) {
				this.drawSpokes(g, x, y, scale, age - secondStart, secondLength,
						secondCount, 130 + phaseOffset * 2, spokeBase, spokeFade, innerRed);
			}
		}

		final int thirdCount = spokeCount - 4;
		if (thirdCount > 0) {
			final int thirdStart = maxAge / 4;
			final int thirdLength = maxAge / 2;
			if (age > thirdStart && age < thirdStart + thirdLength) {
				this.drawSpokes(g, x, y, scale, age - thirdStart, thirdLength,
						thirdCount, 90 + phaseOffset * 3, spokeBase, spokeFade, innerRed);
			}
		}

		// dotCount 0 draws no dots, as drawTrail and drawRing use.
		if (dotCount > 0) {
			this.drawDots(g, x, y, scale, age, maxAge, dotCount, 45 + phaseOffset,
					dotBase, dotFade);
		}
	}

	private final void drawSpokes(Graphics g, int x, int y, int scale,
			int age, int maxAge, int count, int phaseOffset, byte[] base, byte[] fade,
			byte innerRed) {
		// The step between spokes' phases is 145 to 194 degrees, taken from the phase offset.
		int phaseStep = 145 + (phaseOffset % 50);
		// Spokes reach out linearly to 3 * scale px at maxAge.
		int reach = age * 3 * scale / maxAge;

		int remaining = maxAge - age;
		// Each channel runs from base+fade at the start down to base at the end. + binds tighter than <<,
		// so every sum is shifted as a whole.
		final int outerColor = (base[0] & 0xff) + remaining * (fade[0] & 0xff) / maxAge << 16
				| (base[1] & 0xff) + remaining * (fade[1] & 0xff) / maxAge << 8
				| (base[2] & 0xff) + remaining * (fade[2] & 0xff) / maxAge;
		// The inner colour is innerRed scaled by the remaining time, in the red channel only.
		final int innerColor = remaining * (innerRed & 0xff) / maxAge << 0x10;
		
		final int size1 = 5 * scale;
		// The blob radius eases up to half of 5 * scale by mid-life, then back down: scale 2 peaks
		// at 5 px.
		final int size2 = age < maxAge / 2 ? pingPong(age, maxAge, size1) : size1
				- pingPong(age, maxAge, size1);
		final int diameter = 2 * size2;

		// With few pending effects the colours are set once per pass; with more, per spoke,
		// drawing each spoke's two circles together.
		if (Actor.pendingCount < 3) {
			g.setColor(outerColor);
			for (int i = 0; i < count; ++i) {
				final int radius = Main.cosScaled(phaseOffset + phaseStep * i, reach);
				final int angle = 360 * i / count;
				g.fillArc(x + cosScaled(angle, radius) - size2, y - sinScaled(angle, radius) - size2,
						diameter, diameter, 0, 360);
			}
			g.setColor(innerColor);
			for (int i = 0; i < count; ++i) {
				final int radius = Main.cosScaled(phaseOffset + phaseStep * i, reach);
				final int angle = 360 * i / count;
				final int px = x + cosScaled(angle, radius);
				final int py = y - sinScaled(angle, radius);
				int size3 = size2 * age / maxAge;
				g.fillArc(px - size3, py - size3, size3 * 2, size3 * 2, 0, 360);
			}
		} else {
			for (int i = 0; i < count; ++i) {
				final int radius = Main.cosScaled(phaseOffset + phaseStep * i, reach);
				final int angle = 360 * i / count;
				final int px = x + cosScaled(angle, radius);
				final int py = y - sinScaled(angle, radius);
				g.setColor(outerColor);
				g.fillArc(px - size2, py - size2, diameter, diameter, 0, 360);
				int size3 = size2 * age / maxAge;
				g.setColor(innerColor);
				g.fillArc(px - size3, py - size3, size3 * 2, size3 * 2, 0, 360);
			}
		}
	}

	private final void drawDots(Graphics g, int x, int y, int scale,
			int age, int maxAge, int count, int phaseOffset, byte[] base, byte[] fade) {
		// The phase step is 105 to 144 degrees.
		int phaseStep = 105 + (phaseOffset % 40);
		// Dots spread out to 16 * scale px at maxAge.
		int reach = age * (2 * 8 * scale) / maxAge;
		int remaining = maxAge - age;
		final int argb = (base[0] & 0xff) + remaining * (fade[0] & 0xff) / maxAge << 16
				| (base[1] & 0xff) + remaining * (fade[1] & 0xff) / maxAge << 8
				| (base[2] & 0xff) + remaining * (fade[2] & 0xff) / maxAge;
		// The number of dots shrinks during the second half
		final int visibleCount = age <= maxAge / 2 ? count
				: count - (age - maxAge / 2) * count / (maxAge / 2);
		g.setColor(argb);
		
		for (int i = 0; i < visibleCount; ++i) {
			final int radius = Main.sinScaled(phaseOffset + phaseStep * i, reach);
			final int angle = 360 * i / count;
			final int px = x + cosScaled(angle, radius);
			final int py = y - sinScaled(angle, radius);
		
			// Shape follows scale: above 8 small circles, above 2 2x2 squares, else single pixels.
			if (scale > 8) {
				g.fillArc(px - 2, py - 2, 2 * 2, 2 * 2, 0, 360);
			} else if (scale > 2) {
				g.fillRect(px, py, 2, 2);
			} else {
				g.drawLine(px, py, px, py);
			}
		}
	}
	
	/**
	 * Battery Function
	 * @param n - Amount to Consume
	 */
	public void consumeEnergy(int n) {
		// Only in play state 13 and only while positive; the last step can take energy below 0,
		// e.g. 2 - 3 = -1.
		if (this.energy > 0) {
			if (MenuController.getState() == 13) {
				this.energy -= n;
			}
		}
	}

	/**
	 * Status Bars rendering
	 * @param b
	 */
	public final void drawBars(boolean b) {
		// Health is measured against 32 and bombs against bombMax; each returned length is kept
		// for the next frame's comparison.
		this.healthBar = this.drawBar(this.app.player.health, (byte) 32,
				12667662448721923L, 12667662448721923L, (0xffcc00), healthBar,
				b, true);
		this.ammoBar = this.drawBar(this.bombCount, this.bombMax,
				12667705398394883L, 12667705398394883L, (0xff00cc), ammoBar,
				b, true);
		
		// Level 4 uses a different bar colour from the other energy levels.
		if (this.energyEnabled) {
			this.energyBar = this.drawBar(this.energy, this.energyMax,
					11534339L, 11534339L, this.app.app.currentLevel() == 4 ? (0xff0044) : (0x00ff99), energyBar,
					true, true);
		}
	}

	/**
	 * Draw Health/Ammo/Battery
	 * @param current
	 * @param total
	 * @param fillIndicator - clip area of the bar
	 * @param moveIndicator - background frame
	 * @param color - Bar Color
	 * @param lastLength - Last Amount
	 * @param horizontal - horizontal bar
	 * @return the filled length
	 */
	public final short drawBar(byte current, byte total, long fillIndicator,
			long moveIndicator, int color, short lastLength, boolean b, boolean horizontal) {
		// The fill box is pushed only to read its size, then popped.
		this.applyClip(fillIndicator);

		final int axisLength = (horizontal) ? this.width : viewHeight;

		this.popClipState();

		// A drop of more than 1/25 of the bar counts as a loss, e.g. 4 px on a 100-px bar.
		int lossThreshold = axisLength / 25;
		
		// Proportional length: 16 of 32 on a 100-px bar gives 50.
		final int length = current * axisLength / total;
		
		final short wLoss = (short) length;

		// Draw Background
		this.fillArea(moveIndicator, 0);
		
		// Draw Bars
		this.applyClip(fillIndicator);
		
		// Bars Background
		this.fillScreen(0x444455);
		int cX = this.graphics.getClipX();
		int cY = this.graphics.getClipY();
		int cW = this.graphics.getClipWidth();
		int cH = this.graphics.getClipHeight();
		
		// Horizontal bars fill from the left, vertical ones from the bottom up.
		if (horizontal) {
			this.graphics.setClip(0, 0, wLoss, viewHeight);
		} else {
			this.graphics.setClip(0, viewHeight - wLoss, width, wLoss);
		}
		
		// A loss beyond the threshold since the last frame turns the bar 0xff0000 for this frame.
		if (lastLength - length > lossThreshold) {
			color = 0xff0000;
		}
		this.fillScreen(color);
		
		// Bars Frame
		this.graphics.setClip(cX, cY, cW, cH);
		// Frame record 9 is drawn over the bar with the box's clip restored.
		this.drawFrameAt(this.graphics, 9, 0, 0, 0);
		this.popClipState();
		return wLoss;
	}
	
	/**
	 * Draw HUD
	 * @param lives - Lives
	 */
	public final void drawStatus(int lives) {
		// The status area is filled before the lives are drawn over it.
		this.applyClip(1288505917461L);
		if (this.app.loaded) {
			this.fillScreen(0x000000);
		} else {
			this.fillScreen(0x000000);	
		}
		this.popClipState();
		this.drawLives(lives);
	}

	/**
	 * Draw Player Lives Information
	 * @param n - Lives
	 */
	public void drawLives(int n) {
		// Two slots 12 px apart: frame 23 for each life, frame 8 for each empty slot, e.g. 1 life
		// gives 23 then 8.
		this.fillArea(1288505917490L, 0);
		this.applyClip(564238459338772L);
		int x = 0;
		int spacing = 11 + 1;
		for (int i = 0, j = n; i < j; ++i) {
			this.drawFrame(this.graphics, 23, x, 0);
			x += spacing;
		}
		for (int i = n, j = 2; i < j; ++i) {
			this.drawFrame(this.graphics, 8, x, 0);
			x += spacing;
		}
		this.popClipState();
	}

	/**
	 * Queue an event item with the default flags and duration
	 * @param position - position
	 */
	public final void queueEvent(long position, byte amount) {
		this.addEvent(position, amount, (byte) 8, (short) 3000);
	}

	/**
	 * Set new Item
	 * @param position - position
	 * @param amount - amount, nothing is spawned when zero
	 * @param extraFlags - extra flags
	 * @param duration
	 */
	public final void addEvent(long position, byte amount, byte extraFlags,
			short duration) {
		// Zero amounts and more than 2 pending effects spawn nothing; a spawned item raises
		// pendingCount.
		if (amount != 0 && Actor.pendingCount <= 2) {
			final Actor item = this.createCountedItem((byte) 23);
			final byte flags = (byte) (item.flags | extraFlags);
			item.setup(flags, (short) 0, (short) 0, false, position);
			item.lifetime = duration;
			item.amount = amount;
			item.spawn();
			++Actor.pendingCount;
		}
	}

	/**
	 * Record a point in the two-entry ring buffer
	 * @param x
	 * @param y
	 */
	public final void recordPoint(int x, int y) {
		// The array is made on first use; clearLevel sets it back to null.
		if (this.recordedPoints == null) {
			this.recordedPoints = new int[2][2];
		}
		this.recordedPoints[this.pointIndex][0] = x;
		this.recordedPoints[this.pointIndex][1] = y;
		// pointIndex alternates 0 and 1 and points at the entry to overwrite next.
		this.pointIndex = (byte) ((this.pointIndex + 1) % this.recordedPoints.length);
	}

	/**
	 * Draw a recorded point
	 * @param i - entry index
	 */
	public final void drawHistoryPoint(int i) {
		if (this.recordedPoints == null) {
			return;
		}
		final int x = this.recordedPoints[i][0];
		final int y = this.recordedPoints[i][1];
		if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
			return;
		}
		
		int rayX = quarterDiff(x, 0);
		int rayY = negQuarterDiff(y, this.scrollY);
		// A bolt from the recorded point to 48 px right of it, in one of two colours.
		this.app.drawLightning(rayX, rayY, rayX + 48, rayY, 6, (0x00ff00), 0);
	}

	/**
	 * Fire automatically once the player has fired by hand
	 * @param nowMs
	 * @param dirX
	 * @param dx
	 */
	public final void autoFire(int nowMs, int dirX, int dx) {
		if (this.hasFired) {
			// Shots lead with the ship only when its direction matches the last one.
			this.app.fire(nowMs, dirX == this.app.lastDirX ? dx : 0, this.app.weaponLevel);
		}
	}

	/**
	 * Set up the slot values
	 * @param tiles
	 * @param savedHealth - previous values, or null for defaults
	 * @return number of available slots
	 */
	public final byte initSlots(byte[] tiles, byte[] savedHealth) {
		this.remainingTargets = 0;

		// The slot count is the number of tracked tiles (153 and 157) in the map. Without saved
		// values every slot starts at 14; with them, only the positive values count as remaining.
		final byte n = this.countAvailable(tiles);

		this.turretHealth = new byte[n];
		if (savedHealth == null) {
			this.remainingTargets = n;
			for (int i = this.turretHealth.length - 1; i >= 0; --i) {
				this.turretHealth[i] = 14;
			}
		} else {
			System.arraycopy(savedHealth, 0, this.turretHealth, 0,
					savedHealth.length);
			this.remainingTargets = this.countPositive(this.turretHealth);
		}
		return n;
	}

	/**
	 * Count Positive Values
	 * @param coll
	 * @return
	 */
	public final byte countPositive(byte[] coll) {
		byte count = 0;
		for (int i = coll.length - 1; i >= 0; --i) {
			if (coll[i] > 0) {
				++count;
			}
		}
		return count;
	}

	public final byte countAvailable(byte[] tiles) {
		byte count = 0;
		for (int i = 0; i < tiles.length; ++i) {
			// Map bytes are stored as tile id - 128, e.g. byte 25 is tile 153.
			final int index = tiles[i] - -128;
			if (this.app.indexOf(trackedTileIds, index) != -1) {
				++count;
			}
		}
		return count;
	}

	private final Actor createTurret(byte slotIndex) {
		final Actor turret = new Actor(this.app);
		// amount holds the slot index and health holds the slot value; releaseTurret writes health
		// back by that index.
		turret.amount = slotIndex; // Slot#
		turret.setKind((byte) 6);
		turret.setup((byte) (turret.flags | 4 | 8), (short) 0,
				(short) 0, true, 0L);
		turret.lifetime = 1 * 1000;
		return turret;
	}

	public final Actor spawnAt(byte slotIndex, int x, int y) {
		final Actor turret = createTurret(slotIndex);
		turret.position = pack(x, y);
		turret.health = this.turretHealth[slotIndex]; // Value
		// A saved value of 0 marks the turret as used, and drawSprite then shows frame 7.
		if (turret.health == 0) {
			turret.used = true;
		}
		turret.spawn();
		return turret;
	}

	/**
	 * Store the sprite's value back into its slot and release it
	 * @param turret
	 */
	public final void releaseTurret(Actor turret) {
		// The health is written back through the slot index kept in amount, so a checkpoint copy
		// keeps it.
		this.app.turretHealth[turret.amount] = turret.health;
		--this.remainingTargets;
		// On level 4 the energy bar shows the turrets left.
		if (this.app.currentLevel() == 4) {
			this.energy = this.remainingTargets;
		}
		if (this.randomInt(3) == 0) {
			this.app.dropRandomItem(turret.position, (byte) 4);
		}
		if (this.currentTarget == turret) {
			this.currentTarget = null;
		}
		if (this.randomInt(3) == 0) {
			this.queueEvent(turret.position, (byte) (1 + this.randomInt(2)));
		}
	}

	/**
	 * Turn towards the given position and fire a pair of shots after locking on
	 * @param turret
	 * @param targetPos
	 */
	public final void updateTurret(Actor turret, long targetPos) {
		if (turret.used) {
			return;
		}
		final long offset = subFixed(targetPos, turret.position);
		final int desiredAngle = Main.angleOf(offset);
		final int currentAngle = turret.angle;
		final int diff = Main.angleDiff(currentAngle, desiredAngle);
		// The turret turns half the difference each call.
		turret.angle = (short) ((360 + currentAngle + diff / 2) % 360);
		final int currentTime = this.clock.getElapsed();
		// A lock needs no other current target, the cooldown elapsed since the last volley
		// (lastVolleyTime) and a 1 in 3 roll. lockTime holds the lock time.
		if (this.currentTarget == null && currentTime - this.lastVolleyTime > this.cooldown && randomInt(3) == 0) {
			this.currentTarget = turret;
			this.lockTime = currentTime;
		} else if (this.currentTarget == turret) {
			// 800 ms after locking, two kind-14 shots leave at ±2 degrees of the aim, e.g. aim 0
			// gives 2 and 358.
			if (currentTime - this.lockTime > 800) {
				final int angle = desiredAngle;
				this.app.aimedShotCount += 2;
				createChildItem(turret, turret.computeOffset(true, false, angle),
						(short) ((angle + 2) % 360), Main.lockShotSpeed,
						(byte) 14, false);
				createChildItem(turret, turret.computeOffset(false, true, angle),
						(short) ((angle + 358) % 360), Main.lockShotSpeed,
						(byte) 14, false);
				this.lastVolleyTime = currentTime;
				this.currentTarget = null;
				// -1 keeps the lockTime > 0 check in drawSprite false until the next lock.
				this.lockTime = -1;
			}
		}
	}

	/**
	 * Animate Sprite Depending on Value
	 * @param actor
	 * @param x
	 * @param y
	 */
	public final void drawSprite(Actor actor, int x, int y, int ticks,
			int sheet) {
		if (actor.used) {
			// A used turret shows frame 7, offset 7 px up and left.
			this.drawFrameAt(this.graphics, 7, x - 7, y - 7, 0);
			return;
		}
		this.drawFrameAt(this.graphics, sheet, x, y, ticks);
		// The locked turret gets a pulsing box of its frame's size.
		if (this.lockTime > 0 && actor == this.currentTarget) {
			drawPulseRect(x, y, getFrameWidth(sheet), getFrameHeight(sheet));
		}
	}

	/**
	 * Clear the back buffer and reset the scroll state
	 * @param index
	 */
	public final void resetScene(byte index) {
		final Graphics g = this.app.backBuffer();
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		// Clears the whole back buffer to black with scattered dots and squares, then resets the
		// strip and spawn counters for map pass index.
		this.drawNoise(g, 0, 0, 0, 240, 320, 8, 8, (0x666699));
		this.drawNoise(g, 0, 0, 1, 240, 320, 8, 8, (0xaaaadd));
		this.backdropOffset = 0;
		this.nextCell = 0;
		this.spawnCounter = 0;
		this.lastStep = 0;
		this.mapIndex = index;
	}

	/**
	 * Setup Level
	 * @param bytes
	 */
	public final void setLevelData(byte[] bytes) {
		this.levelData = bytes;
		this.hazardCells = new int[0];
	}

	/**
	 * Draw Background
	 */
	private final void drawBackdrop() {
		graphics.setColor(0x000000);
		// The buffer is a ring of 320 rows; one copy above and one 320 px below cover the wrap.
		final int y = -259 + scaleDown(this.scrollY) % 16;
		// Two copies 320 px apart cover the wrap while backdropOffset runs through 0..319.
		graphics.drawImage(this.app.backdropImage(), -120, y - this.backdropOffset,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.app.backdropImage(), -120, y + (320 - this.backdropOffset),
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Advance to Next Background Frame
	 */
	public final void scrollBackdrop() {
		// scaleDown(scrollY) is the scroll in pixels; a strip is due every 16 px.
		final int t = scaleDown(this.scrollY);
		// Steps once per 16 units of scaleDown(scrollY); lastStep stops a repeat while the value stays
		// on the same multiple.
		if (t % 16 != 0 || this.lastStep == t) {
			return;
		}
		this.lastStep = t;
		// Moves backdropOffset back 16 with wrap, e.g. 0 becomes 304. Only the strip at the new offset is
		// redrawn.
		this.backdropOffset = (320 + this.backdropOffset - 16) % 320;
		final int s = this.backdropOffset;
		final Graphics g = this.app.backBuffer();
		// Noise rows come first (blankRows), then map rows.
		if (this.blankRows > 0) {
			drawNoiseRow(g, s);
		} else {
			drawMapRow(g, s);
		}
	}

	/**
	 * Off-screen 240x320 buffer of the scrolling backdrop, created on first use.
	 * @return the graphics of the buffer
	 */
	public final Graphics backBuffer() {
		// 240 x 320 and made once; both backdrop methods draw into it.
		if (this.bufferImage == null) {
			this.bufferImage = Image.createImage(240, 320);
			this.bufferGraphics = this.bufferImage.getGraphics();
		}
		return this.bufferGraphics;
	}

	/**
	 * Image of the backdrop buffer that resetScene and scrollBackdrop draw into
	 * @return the buffer image
	 */
	public final Image backdropImage() {
		this.backBuffer();
		return this.bufferImage;
	}

    private int currentIndex;
    private long nextTime;
    public byte currentDifficulty;
    /**
     * Map cell indexes drawn with a hazard; addHazards grows the array.
     */
    public int[] hazardCells;
    /**
     * Index in levelData of the next cell drawMapRow draws.
     */
    public int nextCell;
    public byte mapIndex;
    /**
     * Slot index for the next turret spawned in this map pass.
     */
    public byte spawnCounter;
    private int bestScore;
    private int score;
    /**
     * Score and best as seven zero-padded digits, filled by formatCounters.
     */
    public char[] bestChars = new char[7];
    /**
     * Horizontal direction of the last move (-1, 0, 1); fire passes the movement into shots only
     * when it is unchanged.
     */
    public byte lastDirX;
    /**
     * Which side fires next when shots alternate (fireAlternate).
     */
    private boolean fireRightNext;
    /**
     * Lives; startLevel takes one when retryPending is set.
     */
    public byte lifeCount = 2;
    /**
     * Game time a weapon burst began, -1 when none.
     */
    public int burstStartTime;
    /**
     * Game time of the companion's last retarget.
     */
    public int retargetTime;
    public short companionLastDx;
    /**
     * Companion movement state: its horizontal target, its bob height above the player, and
     * whether the bob rises.
     */
    public short companionTargetX;
    public short companionBobY;
    public short retargetInterval;
    public boolean companionCanFire;
    public boolean companionBobRising = false;
    // Set when the map data ran out and the map starts over (drawMapRow).
    public boolean mapChanged;
    // Tile enemies spawn from the map only while this is 0.
    public int spawnBlock;

    // Draws one row of 11 map cells and advances to the next map when the data runs out.
    private final void drawMapRow(Graphics graphics, int y) {
        // Cells start at x 32 and step 16 px, so 11 cells span 176 px.
        int x = 32;
        for (int col = 0; col < 11; col++) {
            int tileId = levelData[nextCell] + 128;
            drawTile(graphics, x, y, nextCell, tileId);
            x += 16;
            nextCell++;
        }
        // Past the data's end the map either stops or begins a new pass.
        if (nextCell > levelData.length - 1) {
            // Level 6 stops scrolling at the end of the map, which checkLevel6 needs to finish;
            // other levels start another pass after 18 noise rows.
            if (app.currentLevel() == 6) {
                scrollSpeed = 0;
            } else {
                mapIndex++;
                nextCell = 0;
                spawnCounter = 0;
                blankRows = 18;
                app.setMapIndex(mapIndex);
                app.mapChanged = true;
                app.startMap();
            }
        }
    }

    // Sets the number of the current pass over the map data.
    public final void setMapIndex(byte index) {
        mapIndex = index;
    }

    // Starts the map data afresh for the next pass, as the level set-up does (setLevelData): no hazard cells yet.
    public final void startMap() {
        setLevelData(levelData);
    }

    private final void drawNoiseRow(Graphics graphics, int y) {
        // Each noise row fills one 16-px strip and counts blankRows down by one.
        graphics.setColor(0);
        graphics.fillRect(0, y, 240, 16);
        drawNoise(graphics, 0, y, 0, 240, 16, 3, 5, 6710937);
        drawNoise(graphics, 0, y, 1, 240, 16, 3, 5, 11184861);
        blankRows--;
    }

    private final void drawTile(Graphics graphics, int x, int y, int cellIndex, int tileId) {
        // Solid tiles are plain colour (tile 99 adds sparkle), enemy tiles spawn a turret, tracked
        // tiles on level 6 record a point, and other tiles come from the sprite sheets.
        int solidIndex = indexOfByte(solidTileIds, tileId);
        if (solidIndex != -1) {
            fillCell(graphics, solidTileColors[solidIndex], x, y);
            if (tileId == 99) {
                drawNoise(graphics, x, y, 1, 15, 15, 0, 1, randomInt(2) == 0 ? 11184861 : 6710937);
            }
        } else {
            int enemyIndex = indexOf(enemyTileIds, tileId);
            if (enemyIndex != -1) {
                fillCell(graphics, enemyTileColors[enemyIndex], x, y);
                spawnTileEnemy(graphics, x, y, tileId);
            } else if (indexOf(trackedTileIds, tileId) != -1) {
                if (app.currentLevel() == 6) {
                    recordPoint(fromGrid(x + 16 - 120, 0), scrollY + rowOffsetY);
                }
                drawPlainTile(graphics, x, y, tileId);
            } else {
                drawPlainTile(graphics, x, y, tileId);
            }
        }
        // Hazard cells draw over any tile.
        if (indexOf(hazardCells, cellIndex) != -1) {
            drawHazard(graphics, x, y);
        }
    }

    private final boolean canHoldHazard(byte tile) {
        // Tiles 201 and 202 and the listed ranges cannot hold a hazard.
        if (tile != (byte) 201 && tile != (byte) 202) {
            if (tile >= 19 && tile <= 24) {
                return false;
            }
            if (tile >= 28 && tile <= 31) {
                return false;
            }
            if (tile >= 35 && tile <= 40) {
                return false;
            }
            if (tile >= 58 && tile <= 63) {
                return false;
            }
            if (tile >= 92 && tile <= 99) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Marks the given number of extra random cells as hazards, skipping tiles that cannot hold one.
    public final void addHazards(int count) {
        int length = hazardCells.length;
        int[] cells = new int[hazardCells.length + count];
        System.arraycopy(hazardCells, 0, cells, 0, hazardCells.length);
        // Each extra hazard starts at a random cell and probes onward, wrapping, for a cell that
        // can hold one; a search that finds none leaves that entry at 0.
        for (int n = 0; n < count; n++) {
            int cell = randomInt(levelData.length);
            for (int tries = 0; tries < levelData.length; tries++) {
                if (canHoldHazard((byte) (levelData[cell] + 128))) {
                    cells[length] = cell;
                    length++;
                    break;
                }
                cell = (cell + 1) % levelData.length;
            }
        }
        hazardCells = cells;
    }

    private final void drawPlainTile(Graphics graphics, int x, int y, int tileId) {
        int sheet;
        // The hundreds digit picks sheet 27, 28 or 29, and (id - 1) % 100 the frame: tile 153 is
        // sheet 28, frame 52.
        switch (tileId / 100) {
            case 1:
                sheet = 28;
                break;
            case 2:
                sheet = 29;
                break;
            default:
                sheet = 27;
                break;
        }
        drawFrameAt(graphics, sheet, x, y, (tileId - 1) % 100);
    }

    private final void spawnTileEnemy(Graphics graphics, int x, int y, int tileId) {
        // Only while spawnBlock is 0; the turret appears at the tile's centre column, on the row
        // that enters the field.
        if (app.spawnBlock == 0) {
            Actor enemy = spawnAt(spawnCounter, fromGrid(x + 8 - 120, 0), scrollY + rowOffsetY);
            spawnCounter++;
            // A turret spawned as used has a 1 in 3 chance of an event item.
            if (enemy.health == 0 && randomInt(3) == 0) {
                app.queueEvent(enemy.position, (byte) 1);
            }
        }
    }

    private final void drawHazard(Graphics graphics, int x, int y) {
        // Sparks and a random frame of record 7 each time the cell is drawn.
        drawArcs(graphics, 3, x + 8, y + 4, 1000, 3000, 30, 0, randomInt(1000), startColors, endColors, (byte) -1, sparkColors, sparkColors);
        drawFrameAt(graphics, 7, x, y, randomInt(8));
        // A 1 in 3 chance of an event whose amount grows with lost energy: energyMax 20 and energy
        // 10 give 10 * 3 / 20 = 1, plus 0 or 1.
        if (randomInt(3) == 0) {
            int lost = energyMax - energy;
            queueEvent(pack(fromGrid(x + 8 - 120, 0), scrollY + rowOffsetY), (byte) (lost * 3 / energyMax + randomInt(2)));
        }
    }

    private final void fillCell(Graphics graphics, int color, int x, int y) {
        graphics.setColor(color);
        graphics.fillRect(x, y, 16, 16);
    }

    private final void drawNoise(Graphics graphics, int x, int y, int size, int w, int h, int minCount, int extra, int color) {
        // At least minCount marks, up to extra; size 0 draws single pixels, other sizes square
        // outlines.
        int count = max(minCount, randomInt(extra + 1));
        graphics.setColor(color);
        for (int n = 0; n < count; n++) {
            int px = x + randomInt(w);
            int py = y + randomInt(h);
            if (size == 0) {
                graphics.drawLine(px, py, px, py);
            } else {
                graphics.drawRect(px, py, size, size);
            }
        }
    }

    public final void showBackdrop() {
        drawBackdrop();
    }

    public final void initImages() {
        // Always replaces the array, dropping pictures already loaded.
        images = new Image[app.countLevelSlots() + 2];
    }

    public final void ensureImages() {
        // Keeps an existing array.
        if (images == null) {
            images = new Image[app.countLevelSlots() + 2];
        }
    }

    public final void drawCard(String title, String subtitle, boolean showText, int imageIndex) {
        // The picture is drawn only when it is loaded; drawResultCard's index -1 occurs only when
        // images is null, which this check covers.
        fillArea(15728940L, 0);
        if (title != null)
            drawTextIn(1125917099819019L, 2, title, Graphics.LEFT | topAnchor());
        drawTextIn(1125934279688210L, 1, subtitle, Graphics.LEFT | topAnchor());
        applyClip(128864747620L);
        // The picture is centred in its box and the border gradient drawn over it.
        if (app.images != null && app.images[imageIndex] != null)
            graphics.drawImage(app.images[imageIndex], unpackW(128864747620L) / 2, unpackH(128864747620L) / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawBorderGradient();
        popClipState();
        if (showText)
            drawCellBox(1126479742632101L, false);
    }

    public int getLevelCount() {
        // 6 when allUnlocked is set, else the unlocked count.
        return app.unlockedCount();
    }

    public int getLevelValue(int index) {
        // 2 means no check box in drawListFrame.
        return 2;
    }

    public String getLevelName(int index) {
        // index is a rank; levelAt gives the level id, and the names are strings 50 + id, e.g. id
        // 3 is string 53.
        return getString(50 + app.levelAt(index));
    }

    // Draws the selected list entry together with its neighbours.
    public final void drawList(boolean clear) {
        if (clear) {
            fillArea(983563239461L, 0);
        }
        applyClip(992153174049L);
        int selected = getScrollOffset();
        int count = getListSize();
        int radius = 1;
        // Rows 0, 1, 2 show the entries before, at and after the selection; entries outside the
        // list leave their row empty.
        int index = selected - radius;
        int row = 0;
        while (index <= selected + radius) {
            if (index >= 0 && index <= count - 1) {
                drawListItem(index, row, selected);
            }
            index++;
            row++;
        }
        drawListFrame(selected);
        popClipState();
    }

    public final void drawListItem(int index, int row, int selected) {
        // Rows step down by the rectangle's height through the extra shift of applyClipAt.
        applyClipAt(13793223053344786L, 0, row * unpackH(13793223053344786L));
        String label = getLabelAt(index);
        drawText(2, label, Graphics.LEFT | topAnchor());
        if (index != selected) {
            // Hatch over entries that are not selected.
            int labelWidth = textWidth(2, label);
            graphics.setColor(0);
            for (int y = 2; y < viewHeight; y += 2) {
                graphics.drawLine(0, y, labelWidth, y);
            }
            for (int x = 1; x < labelWidth; x += 2) {
                graphics.drawLine(x, 0, x, viewHeight);
            }
        }
        popClipState();
    }

    private final void drawListFrame(int selected) {
        applyClip(1052282716164L);
        // The gap around the selected label is its width plus 2 px, starting at x 47.
        int right = 47 + textWidth(2, getLabelAt(selected)) + 2;
        int y = viewHeight - 1;
        int inset = 1;
        // Going up one row widens the gap by 1 px, giving a slanted frame edge.
        while (y >= 0) {
            graphics.setColor(y == 0 ? 7820680 : 4465237);
            int leftEdge = 47 - inset;
            int rightEdge = right + inset;
            graphics.drawLine(0, y, leftEdge - 1, y);
            graphics.drawLine(rightEdge + 1, y, width - 1, y);
            graphics.setColor(7820680);
            graphics.drawLine(leftEdge, y, leftEdge, y);
            graphics.drawLine(rightEdge, y, rightEdge, y);
            y--;
            inset++;
        }
        // Values other than 2 draw frame record 6 aligned in its box, with the value as its tick.
        int state = getValueAt(selected);
        if (state != 2) {
            applyClip(6756434529026061L);
            drawFrameAligned(graphics, 6, 0, 0, width, viewHeight, state);
            popClipState();
        }
        popClipState();
    }

    public final void redraw() {
        formatCounters();
    }

    public final void drawBlankScreen() {
        fillArea(15728960L, 0);
    }

    public final void drawResultCard() {
        drawSoftkeyBar(true, false, true);
        // The completed picture is the last slot.
        int imageIndex = images != null ? images.length - 1 : -1;
        drawCard(null, getString(9), false, imageIndex);
        drawScoreAndBest(1126544167010326L, 1126604296552470L, false);
    }

    public final void formatCounters() {
        // Both into seven zero-padded digits.
        formatInt(bestChars, bestScore);
        formatInt(scoreChars, score);
    }

    public final void drawScoreAndBest(long scoreRect, long bestRect, boolean centered) {
        String scoreLabel = getString(11);
        String bestLabel = getString(12);
        int w = unpackW(scoreRect);
        // The digits start past the wider label plus 1/15 of the box width, e.g. 16 px in a 240-px
        // box.
        int labelWidth = max(textWidth(1, scoreLabel), textWidth(1, bestLabel)) + w / 15;
        int totalW = labelWidth + textWidth(1, "0000000");
        // centered places the label and digits block in the middle of the box.
        int startX = centered ? (w - totalW) / 2 : 0;
        applyClip(scoreRect);
        drawTextAt(2, scoreLabel, startX, 0, Graphics.LEFT | topAnchor());
        drawChars(2, graphics, scoreChars, 0, 7, startX + labelWidth, 0, Graphics.LEFT | topAnchor());
        popClipState();
        applyClip(bestRect);
        drawTextAt(2, bestLabel, startX, 0, Graphics.LEFT | topAnchor());
        drawChars(2, graphics, bestChars, 0, 7, startX + labelWidth, 0, Graphics.LEFT | topAnchor());
        popClipState();
    }

    public final void drawScore() {
        // The score area is cleared before the digits are drawn.
        fillArea(56296369731665920L, 0);
        applyClip(47850746046054427L);
        drawChars(2, graphics, scoreChars, 0, 7, 0, 0, Graphics.LEFT | topAnchor());
        popClipState();
    }

    public final boolean addScore(int amount) {
        // Points are amount times ten, doubled by option 3, and only count in play state 13:
        // addScore(250) gives 2500, or 5000 with option 3.
        int n = amount * 10;
        if (MenuController.getState() != 13)
            return false;
        if (isOptionOn(3)) n *= 2;
        score += n;
        // Clamped to 0..9999999, which fits the seven digits of scoreChars.
        if (score > 9999999)
            score = 9999999;
        else if (score < 0)
            score = 0;
        // The first time in a game the score passes the best: the notice (state 36) and a save
        if (score > bestScore && !recordBroken) {
            recordBroken = newRecord = saveRequested = true;
        }
        updateBest();
        return true;
    }

    public final void handleBonus(byte bonusType) {
        // Bonus kinds map to fixed amounts; other kinds give nothing.
        switch (bonusType) {
            case 6:
                addScore(3 * 20);
                return;
            case 7:
                addScore(3 * 10);
                return;
            case 8:
                addScore(2 * 20);
                return;
            case 9:
                addScore(2 * 10);
                return;
            case 15:
                addScore(5 * 10);
                return;
            case 18:
                addScore(10);
                return;
            default:
                return;
        }
    }

    public final void updateBest() {
        // Raises the best to the score, never lowers it.
        if (score > bestScore) {
            bestScore = score;
        }
    }

    public final void setScore(int value) {
        score = value;
    }

    public final int getScore() {
        return score;
    }

    public final void setBest(int value) {
        bestScore = value;
    }

    public final int getBest() {
        return bestScore;
    }

    public final void spawnSprite(long position, short angle, byte type) {
        Actor u = createCountedItem(type);
        // Flags 10, speed 20, lifetime 10.
        u.setup((byte) 10, (short) 20, angle, false, position);
        u.lifetime = 10;
        u.spawn();
    }

    public final void drawPulseRect(int x, int y, int w, int h) {
        // The shade follows sin of the elapsed ms taken as degrees; the box is drawn 1 px inside a
        // w x h frame centred on (x, y).
        int shade = sinScaled(clock.getElapsed(), 128);
        graphics.setColor(shade + 128 << 16 | shade + 128 << 8 | 0x80);
        graphics.fillRect(x - w / 2 + 1, y - h / 2 + 1, w - 2, h - 2);
    }

    public final void createPlayer() {
        // The player is kind 17 with size 12, heading 90 (up), moving at the scroll speed, with
        // health 32 (the bar's full length) at (0, 240), 60 px above the scroll line.
        player = new Actor(app);
        player.setKindAndSize((byte) 17, (byte) 12);
        player.setup((byte) (player.flags | 2), scrollSpeed, (short) 90, false, 0L);
        player.health = 32;
        // The start position is set after setup.
        player.position = pack(0, playerStartY);
        player.spawn();
        lifeCount = 2;
        app.playerShotCount = 0;
    }

    public final void resetPlayer() {
        // Clears shot and shockwave timers; the ship goes back to the start with full health.
        lastDirX = 0;
        lastFireTime = 0;
        lastShockwaveTime = 0;
        if (player != null) {
            player.position = pack(0, playerStartY);
            player.health = 32;
            player.used = false;
            // Variant 2 is the level frame of the 0..4 lean range, and stage -1 means no hit
            // animation.
            player.variant = 2;
            player.birthTime = clock.getElapsed();
            player.phase = (byte) randomInt(127);
            player.lastHitTime = 0;
            player.stage = -1;
            player.lastPosition = 0L;
            app.playerShotCount = 0;
        }
    }

    public final void updatePlayer(Actor s, int nowMs) {
        // On level 6 in state 41 with the companion off screen, the player drifts to the centre: x
        // shrinks by 10% per call, e.g. 400 to 360, and y rises 30.
        if (app.currentLevel() == 6 && MenuController.getState() == 41 && !app.isOnScreen(app.companion)) {
            // Pull the player towards the centre line.
            int oldX = high(s.position);
            int oldY = low(s.position);
            // The new x is 90% of the old one.
            int newX = 180 * oldX / 200;
            s.position = pack(newX, oldY + 30);
            animateShip(s, nowMs, newX - oldX, lastDirX);
            int dx = newX - oldX;
            lastDirX = (byte) (dx > 0 ? 1 : dx < 0 ? -1 : 0);
            return;
        }
        // A ship that is not available ignores input.
        if (!s.isAvailable()) return;
        int joystick = getDirectionMask();
        int joyDrx = directionX(joystick);
        int joyDry = directionY(joystick);
        animateShip(s, nowMs, joyDrx, lastDirX);
        // A held direction moves 60 units (15 px) sideways.
        int dx = joyDrx * playerStepX;
        // Vertically the ship keeps pace with the scroll; up adds playerStepY and down takes it
        // off.
        int dy = ((joyDry == 0) ?
                scrollSpeed : (scrollSpeed - joyDry * playerStepY));
        int newX = high(s.position) + dx;
        int newY = low(s.position) + dy;
        // Keep the player inside the play field.
        int screenX = quarterDiff(newX, 0);
        int screenY = negQuarterDiff(newY, scrollY);
        // The ship stays within 102 px of the centre column.
        if (screenX > 102) {
            newX = timesFour(102);
            dx = 0;
        } else if (screenX < -102) {
            newX = timesFour(-102);
            dx = 0;
        }
        // Vertically within 208 px above and 28 px below the scroll line.
        if (screenY < -208) {
            newY = scrollY + timesFour(208);
        } else if (screenY > 28) {
            newY = scrollY + timesFour(-28);
        }
        // A blocked ship keeps its position; otherwise the old one becomes lastPosition.
        if (!s.isBlocked(s.position)) {
            s.lastPosition = s.position;
            s.position = pack(newX, newY);
        }
        // During the 500 ms burst, type 3 fires on every call with no interval.
        if (burstStartTime != -1) {
            int sinceBurst = nowMs - burstStartTime;
            if (sinceBurst > 500) {
                burstStartTime = -1;
            } else {
                fire(nowMs, joyDrx == lastDirX ? dx : 0, 3);
            }
        } else {
            // Option 2 repeats fire once the player has fired by hand.
            if (isOptionOn(2)) app.autoFire(nowMs, joyDrx, dx);
            if (isFiring()) {
                fire(nowMs, joyDrx == lastDirX ? dx : 0, weaponLevel);
                app.hasFired = true;
            }
            if (isActionDown(Canvas.GAME_A) && app.bombCount > 0) {
                useShockwave();
            }
        }

        // Stored after firing, so the next call can compare its direction.
        lastDirX = (byte) joyDrx;
    }

    private boolean isFiring() {
        // Fire is the FIRE action or the 5 or # key held.
        return isActionDown(Canvas.FIRE)
                || isKeyDown(Canvas.KEY_NUM5)
                || isKeyDown(Canvas.KEY_POUND);
    }

    public final void startBurst() {
        // updatePlayer fires every call for the next 500 ms.
        burstStartTime = clock.getElapsed();
    }

    // type 0 and 3 fire one side at a time, 1 and 2 fire both sides with different cooldowns.
    public final void fire(int nowMs, int dx, int type) {
        // Type 0 alternates sides every 450 ms, type 1 fires both sides every 450 ms, type 2 both
        // every 260 ms, and type 3 alternates on every call.
        int elapsed = nowMs - lastFireTime;
        // Shots leave from the ship's side offset (times four) and 20 px (80 units) ahead.
        int spread = timesFour(player.getSideOffset());
        int gapFront = timesFour(20);
        if (type == 0) {
            if (elapsed > 150 * 3) {
                fireAlternate(dx, spread, gapFront);
                lastFireTime = nowMs;
            }
        } else if (type == 1) {
            fireIfReady(nowMs, dx, spread, gapFront, elapsed, 150 * 3);
        } else if (type == 2) {
            fireIfReady(nowMs, dx, spread, gapFront, elapsed, 130 * 2);
        } else if (type == 3) {
            fireAlternate(dx, spread, gapFront);
        }
    }

    private final void fireIfReady(int nowMs, int dx, int spread, int gapFront, int elapsed, int interval) {
        // Both sides fire at once once the interval has passed.
        if (elapsed > interval) {
            app.playSound(12);
            fireRight(dx, spread, gapFront);
            fireLeft(dx, spread, gapFront);
            lastFireTime = nowMs;
        }
    }

    private final void fireAlternate(int dx, int spread, int gapFront) {
        app.playSound(12);
        // Fires one side and flips the side for next time.
        if (fireRightNext) {
            fireRight(dx, spread, gapFront);
        } else {
            fireLeft(dx, spread, gapFront);
        }
    }

    private final void fireLeft(int dx, int spread, int gapFront) {
        // Kind 10 at the ship's heading; fireRight fires on the other side.
        createChildItem(player, pack(-spread + dx, gapFront), player.angle, playerShotSpeed, (byte) 10, true);
        fireRightNext = true;
    }

    private final void fireRight(int dx, int spread, int gapFront) {
        createChildItem(player, pack(spread + dx, gapFront), player.angle, playerShotSpeed, (byte) 10, true);
        fireRightNext = false;
    }

    public static final void animateShip(Actor s, int nowMs, int dx, int lastDx) {
        // A hit animation (stage not -1) shows sequence row 0 for 75 ms, then row 1 until 300 ms,
        // then ends.
        if (s.stage != -1) {
            int passTime = nowMs - s.lastHitTime;
            if (passTime < 75) {
                s.variant = frameSequences[0][s.stage];
                s.stage = (byte) ((s.stage + 1) % frameSequences[0].length);
            } else if (passTime < 300) {
                s.variant = frameSequences[1][s.stage];
                s.stage = (byte) ((s.stage + 1) % 4);
            } else {
                s.stage = -1;
            }
        } else {
            boolean canStep;
            // Reversing direction snaps to the level frame 2.
            if (dx > 0 && lastDx < 0 || dx < 0 && lastDx > 0) {
                s.variant = 2;
            } else if (dx == 0) {
                canStep = s.variant != 2;
                if (canStep) {
                    if (nowMs - s.lastHitTime > 100) {
                        int step = dx != 0 ? clamp(dx, -1, 1) : (s.variant > 2) ? -1 : 1;
                        s.variant = (byte) clamp(s.variant + step, 0, 5 - 1);
                        s.lastHitTime = nowMs;
                    }
                }
            } else {
                // While moving the frame steps toward the movement side, one step per 100 ms,
                // clamped to 0..4: from 2 moving right it goes to 3, then 4.
                canStep = !((s.variant == 0) || (s.variant == 5 - 1));
                if (canStep) {
                    if (nowMs - s.lastHitTime > 100) {
                        int step = dx != 0 ? clamp(dx, -1, 1) : (s.variant > 2) ? -1 : 1;
                        s.variant = (byte) clamp(s.variant + step, 0, 5 - 1);
                        s.lastHitTime = nowMs;
                    }
                }
            }
        }
    }

    public final void createCompanion() {
        // The companion is kind 16 with health 40; the energy bar shows its health against 40.
        int level = app.currentLevel();
        companionShotTime = 0;
        companionCanFire = false;
        retargetInterval = 4000;
        companionTargetX = 0;
        companionBobRising = true;
        companionBobY = midCellHeight;
        companion = new Actor(app);
        companion.setKindAndSize((byte) 16, (byte) 12);
        int px = high(player.position);
        // On level 5 it starts 500 units (125 px) to one side of the player.
        if (level == 5) {
            px += randomInt(2) == 0 ? -500 : 500;
        }
        int py = low(player.position) + midCellHeight;
        companion.setup((byte) (companion.flags | 2), scrollSpeed, (short) 90, false, pack(px, py));
        companion.health = 40;
        companion.stage = -1;
        companion.spawn();
        // Energy mirrors the companion's health from here on.
        app.energyEnabled = true;
        app.energyMax = companion.health;
        app.energy = companion.health;
    }

    public final void updateCompanion(Actor s) {
        // When the scroll has stopped, the companion moves at speed 20 in state 41 and stands
        // still otherwise.
        if (scrollSpeed == 0) {
            if (MenuController.getState() == 41) {
                s.speed = 20;
            } else {
                s.speed = 0;
            }
        }
        final int level = app.currentLevel();
        // Moves with the scroll before its own steering below.
        s.advance();
        final int time = clock.getElapsed();
        // Pick a new horizontal target from time to time.
        if (time - retargetTime > retargetInterval) {
            if (level == 6) {
                companionTargetX = 0;
            } else {
                companionTargetX = (short) (randomInt(threeEighthsWidth) - threeEighthsWidth / 2);
            }
            retargetTime = time;
        }

        final int x = high(s.position);
        int dx = 0;
        // At most 15 units per call toward the target.
        if (x > companionTargetX) {
            dx = max(-15, companionTargetX - x);
        } else if (x < companionTargetX) {
            dx = min(15, companionTargetX - x);
        }
        // Bob up and down between midCellHeight and halfCellHeight.
        short oldBob = companionBobY;
        // On level 6 with slow scroll the bob eases 10% toward quarterCellHeight, e.g. 365 becomes
        // 352; otherwise it moves 4 units per call (level 6: up 1, down 2) between midCellHeight
        // and halfCellHeight.
        if (level == 6 && app.scrollSpeed < 3) {
            companionBobY = (short) ((180 * companionBobY + 20 * quarterCellHeight) / 200);
        } else if (companionBobRising) {
            companionBobY = (short) (oldBob + (level == 6 ? 1 : 4));
            if (companionBobY > halfCellHeight) {
                companionBobY = (short) (oldBob - (level == 6 ? 2 : 4));
                companionBobRising = false;
            }
        } else {
            companionBobY = (short) (oldBob - (level == 6 ? 2 : 4));
            if (companionBobY < midCellHeight) {
                companionBobY = (short) (oldBob + (level == 6 ? 1 : 4));
                companionBobRising = true;
            }
        }
        // Only the change of the bob height is applied to the position.
        long pos = pack(high(s.position) + dx, low(s.position) + companionBobY - oldBob);
        s.moveActorTo(s, pos);
        animateShip(s, clock.getElapsed(), dx, companionLastDx);
        companionLastDx = (short) dx;
        tryCompanionFire(s, dx, time);
    }

    public final void tryCompanionFire(Actor s, int dx, int time) {
        int sinceShot = time - companionShotTime;
        // When allowed, at most once per 1.5 s and with a 7 in 10 chance, the companion fires two
        // kind-10 shots 30 px ahead.
        if (companionCanFire && sinceShot > 1500 && randomInt(10) > 2) {
            int spread = timesFour(s.getSideOffset());
            int leftX = -spread + dx;
            int gapFront = timesFour(30);
            createChildItem(s, pack(leftX, gapFront), s.angle, playerShotSpeed, (byte) 10, true);
            createChildItem(s, pack(spread + dx, gapFront), s.angle, playerShotSpeed, (byte) 10, true);
            app.playerShotCount += 2;
            companionShotTime = time;
        }
    }

    public final void adjustRetargetInterval(int ms) {
        // Clamped to 300..4000 ms: enemies shorten it (-1000 per spawn, -2000 per hit) and the
        // shockwave lengthens it by 4000.
        retargetInterval = (short) clamp(retargetInterval + ms, 300, 4000);
    }

    private long pauseTime;
    /**
     * Units per update: 4 is one pixel of scroll per update.
     */
    public byte scrollSpeed = 4;
    /**
     * World y of the scroll line; screen positions are measured from it.
     */
    public int scrollY;
    public byte remainingTargets;
    public int lastShockwaveTime;
    public Actor player;
    /**
     * Fire type 0..3 passed to fire: 0 alternates, 1 and 2 fire both sides, 3 is the burst type.
     */
    public byte weaponLevel;
    public byte spreadLevel;
    public Actor companion;
    public boolean enemyAlert;
    public int lastEnemySpawn;
    /**
     * Gap between enemy spawns, down by 100 per spawn to a floor of 1000 ms.
     */
    public int enemySpawnInterval = 3000;
    /**
     * Game time of the last stun, -1 when none.
     */
    public int stunTime;
    public int pickupCycleStart;
    public boolean pickupDue;
    public byte maxPickups;
    public byte pickupCount;
    public short pickupInterval;
    private boolean pickupWarned;
    public boolean trackPlayer;
    /**
     * First sprite of the next wave group, null when none is left.
     */
    public PathSprite nextWave;
    public int lastCheckTime;
    /**
     * Game time a level's end condition began, 0 until then.
     */
    public int endTime;
    public boolean quitRequested;
    public boolean newRecord;
    /**
     * Set once the score passes the best in this game, so the record notice and save happen once.
     */
    public boolean recordBroken;
    public boolean saveRequested;
    private int pending;
    private int keyCode;

    public final Actor spawnEnemy(long position) {
        // At most four enemies of kind 18 at once.
        if (countActorsOfType(18) >= 4) {
            return null;
        }
        lastEnemySpawn = clock.getElapsed();
        Actor enemy = createEnemy();
        if (enemy == null) {
            return null;
        }
        int initialAngle = 0;
        // The lane picks a heading range for enemy.angle and, with Long.MIN_VALUE, the entry edge
        // through offsetPoint; setup itself receives heading 0.
        int lane = randomInt(4);
        switch (lane) {
            case 0:
                enemy.angle = (short) (randomInt(50) + 220);
                break;
            case 1:
                enemy.angle = (short) (randomInt(50) + 130);
                break;
            case 2:
                enemy.angle = (short) (randomInt(50) + 40);
                break;
            case 3:
                enemy.angle = (short) (randomInt(50) - 25);
                break;
            default:
                break;
        }
        // Long.MIN_VALUE means: place the enemy at the chosen lane
        enemy.setup((byte) (enemy.flags | 2), enemySpeed, (short) initialAngle, true, position == Long.MIN_VALUE ? offsetPoint(lane, 0, scrollY) : position);
        enemy.health = 1;
        enemy.spawn();
        // Each spawn shortens the gap until 1000 ms.
        if (enemySpawnInterval > 1000) {
            enemySpawnInterval -= 100;
        }
        adjustRetargetInterval(-1000);
        if (app.currentLevel() != 6) {
            enemyAlert = true;
        }
        return enemy;
    }

    public final void steerEnemy(Actor enemy) {
        // Without a companion, latched enemies get health 0 and the others stand still.
        if (companion == null) {
            if (enemy.target != null) {
                enemy.health = 0;
            }
            return;
        }
        if (enemy.target != null) {
            int now = clock.getElapsed();
            // A latched enemy first hits 3000 ms after capture, then at most every 2000 ms,
            // costing 2 damage and shortening the companion's retarget interval by 2000 ms each time.
            if (now - enemy.attachTime > 3000 && now - enemy.lastHitTime > 2000) {
                enemy.target.takeDamage(enemy, 2, false);
                enemy.lastHitTime = now;
                adjustRetargetInterval(-2000);
            }
            return;
        }
        // A stunned enemy moves its speed and heading half way toward the scroll speed and 90 on
        // each call.
        if (enemy.stunned) {
            enemy.speed = (short) ((enemy.speed + scrollSpeed) / 2);
            enemy.angle = (short) ((enemy.angle + 90) / 2);
        }
        // even-indexed enemies chase the player, odd ones the companion
        int chasePlayer = enemy.phase % 2 == 0 ? 1 : 0;
        long offset = subFixed(chasePlayer != 0 ? player.position : companion.position, enemy.position);
        int dx = high(offset);
        int dy = low(offset);
        int distance = isqrt(dx * dx + dy * dy);
        // After 3 s alive, an enemy within the chased ship's radius latches on: it stops and keeps
        // its offset.
        if (enemy.getAge() > 3000 && distance < (chasePlayer != 0 ? player.radius : companion.radius)) {
            enemy.speed = 0;
            enemy.followOffset = offset;
            enemy.target = chasePlayer != 0 ? player : companion;
            enemy.attachTime = clock.getElapsed();
        } else {
            int angle = angleOf(offset);
            int turn = angleDiff(enemy.angle, angle);
            // Otherwise it turns 1/6 of the difference per call.
            enemy.angle = (short) ((360 + enemy.angle + turn / 6) % 360);
        }
    }

    public final boolean tryStunNearby() {
        // The stun time is set only when at least one enemy was stunned, which starts the stun
        // ring.
        boolean stunnedAny = stunNearby();
        if (stunnedAny) {
            stunTime = clock.getElapsed();
        }
        return stunnedAny;
    }

    public final boolean stunNearby() {
        boolean stunnedAny = false;
        // Distances are measured in screen pixels; enemies within 120 px are stunned.
        int playerX = quarterDiff(high(player.position), 0);
        int playerY = negQuarterDiff(low(player.position), scrollY);
        for (Actor entity = getFirstActor(); entity != null; entity = entity.findActiveNext()) {
            if (entity.kind == 18 && entity.active) {
                int entityX = quarterDiff(high(entity.position), 0);
                int entityY = negQuarterDiff(low(entity.position), scrollY);
                int dx = playerX - entityX;
                int dy = playerY - entityY;
                if (isqrt(dx * dx + dy * dy) < 120) {
                    entity.stunned = true;
                    stunnedAny = true;
                }
            }
        }
        return stunnedAny;
    }

    public final void removeStunned() {
        // Called one second after a stun (update); stunned enemies die and the stun time is
        // cleared.
        for (Actor entity = getFirstActor(); entity != null; entity = entity.findActiveNext()) {
            if (entity.kind == 18 && entity.active && entity.stunned) {
                entity.health = 0;
            }
        }
        stunTime = -1;
    }

    public final Actor findEnemy() {
        for (Actor entity = getFirstActor(); entity != null; entity = entity.findActiveNext()) {
            if (entity.kind == 18) {
                return entity;
            }
        }
        return null;
    }

    public final void drawStunWave(int now, int inner, int outer) {
        // The ring is drawn for one second after the stun, centred 5 px below the player.
        if (now - stunTime < 1000) {
            drawStunRing(inner, outer, quarterDiff(high(player.position), 0), negQuarterDiff(low(player.position), scrollY) + 5, 10, 16777215, 39423);
        }
    }

    public final void resetPickupCycle(int now) {
        // Half the cycles end with a pickup (pickupDue), and the warning resets.
        pickupCycleStart = now;
        pickupDue = randomInt(2) == 0;
        pickupWarned = false;
    }

    public final Actor spawnPickup(int lane) {
        // No pickup once maxPickups is reached.
        if (pickupCount >= maxPickups) {
            return null;
        }
        Actor pickup = createPickup();
        if (pickup == null) {
            return null;
        }
        // Only an actor not yet active counts toward the pickup total.
        if (!pickup.active) {
            pickupCount++;
        }
        pickup.setup((byte) (pickup.flags | 4 | 0x10), pickupSpeed, (short) randomInt(360), true, offsetPoint(lane, 0, scrollY));
        pickup.setKindAndSize((byte) 15, (byte) 11);
        pickup.lifetime = 10500;
        pickup.health = 1;
        pickup.spawn();
        return pickup;
    }

    public final void updatePickups() {
        int now = clock.getElapsed();
        // The warning sound plays once when a pickup is due and less than 1.5 s remain: with
        // interval 4500, at 3000 ms into the cycle.
        int remaining = pickupInterval - (now - pickupCycleStart);
        if (!pickupWarned && pickupDue && remaining < 1500) {
            app.playSound(15);
            pickupWarned = true;
        }
        if (now - pickupCycleStart < pickupInterval) {
            return;
        }
        // Pickups spawn only in play state 13, at edge 1, 2 or 3 chosen at random.
        if (pickupDue && pickupCount < maxPickups && MenuController.getState() == 13) {
            int lane = randomInt(3);
            if (lane == 0) {
                spawnPickup(1);
            } else if (lane == 1) {
                spawnPickup(2);
            } else {
                spawnPickup(3);
            }
        }
        resetPickupCycle(now);
    }

    public final void steerTowardShip(Actor entity) {
        // Turns 1/5 of the difference per call toward the player or the companion (trackPlayer).
        if (entity.health == 0) {
            return;
        }
        Actor ship = trackPlayer ? player : companion;
        if (ship != null) {
            int angle = angleOf(subFixed(ship.position, entity.position));
            if (angle != entity.angle) {
                int turn = angleDiff(entity.angle, angle);
                entity.angle = (short) ((360 + entity.angle + turn / 5) % 360);
            }
        }
    }

    public final void drawTargetBrackets(int now) {
        // Brackets show while pickups exist, or during the 1.5 s warning of a due pickup in play
        // state 13.
        if (maxPickups <= 0) {
            return;
        }
        if (pickupCount == 0) {
            int remaining = pickupInterval - (now - pickupCycleStart);
            if (!pickupDue || remaining <= 0 || remaining > 1500 || MenuController.getState() != 13) {
                return;
            }
        }
        Actor ship = trackPlayer ? player : companion;
        // Brackets sit halfSize + 5 px from the ship's centre, top-left and bottom-right.
        int margin = ship.halfSize + 5;
        int centerX = quarterDiff(high(ship.position), 0);
        int centerY = negQuarterDiff(low(ship.position), scrollY);
        int left = centerX - margin;
        int right = centerX + margin;
        int top = centerY - margin;
        int bottom = centerY + margin;
        int length = max(4, 8);
        // dark outline first, then the blinking bracket on top
        graphics.setColor(0);
        graphics.fillRect(left - length + 2 - 1, top - 1, length + 2, 4);
        graphics.fillRect(left - 1, top + 2 - length - 1, 4, length - 2 + 2);
        graphics.fillRect(right - 2, bottom - 2 - 1, 4, length + 2);
        graphics.fillRect(right - length + length, bottom - 2 - 1, length - 2 + 2, 4);
        graphics.setColor(pulseColor(16776960, clock.getElapsed(), 3));
        graphics.fillRect(left - length + 2, top, length, 2);
        graphics.fillRect(left, top + 2 - length, 2, length - 2);
        graphics.fillRect(right - 2 + 1, bottom - 2, 2, length);
        graphics.fillRect(right - length + 1 + length, bottom - 2, length - 2, 2);
    }

    public final void drawStars(int time, short[][] starField, int color, int size, int speedDivisor, boolean boxes) {
        // Stars drift down by time / speedDivisor pixels, e.g. divisor 40 gives 25 px per second.
        graphics.setColor(color);
        short[] xs = starField[0];
        short[] ys = starField[1];
        int shift = time / speedDivisor;
        // More pending effects skip more stars: 1 pending draws every second star.
        int step = Actor.pendingCount + 1;
        for (int index = xs.length - 1; index >= 0; index -= step) {
            short x = xs[index];
            // y wraps every 300 px and is shifted into the field's range.
            int y = (ys[index] + shift) % 300 - 243;
            if (boxes) {
                graphics.drawRect(x, y, size, size);
            } else {
                graphics.drawLine(x, y, x, y + size);
            }
        }
    }

    public static final void initStars(short[][] starField) {
        // A quarter of the stars each go to the right and left halves of two heights.
        int index = 0;
        short[] xs = starField[0];
        short[] ys = starField[1];
        for (; index < xs.length / 4; index++) {
            xs[index] = (short) (randomInt(240) / 2);
            ys[index] = (short) (randomInt(300) / 2 - 243);
        }
        for (; index < xs.length / 2; index++) {
            xs[index] = (short) (-randomInt(240) / 2);
            ys[index] = (short) (randomInt(300) / 2 - 243);
        }
        for (; index < xs.length * 3 / 4; index++) {
            xs[index] = (short) (randomInt(240) / 2);
            ys[index] = (short) (randomInt(300) / 2 - 243 - 150);
        }
        for (; index < xs.length; index++) {
            xs[index] = (short) (-randomInt(240) / 2);
            ys[index] = (short) (randomInt(300) / 2 - 243 - 150);
        }
    }

    public final int typeColor(int type) {
        // Radar colours for item kinds 0..5; other kinds get 16777215.
        switch (type) {
            case 0:
                return 65280;
            case 1:
                return 65535;
            case 2:
                return 16711680;
            case 3:
                return 16711884;
            case 4:
                return 16763904;
            case 5:
                return 0;
            default:
                return 16777215;
        }
    }

    public final void drawRadarDot(int x, int y, Actor entity, int time) {
        // A 5x5 square from 2 px above and left of the point, in the item's colour pulsing with
        // time.
        graphics.setColor(pulseColor(typeColor(entity.kind), time, 3));
        isBlinking(entity.kind);
        graphics.fillRect(x - 5 + 3, y - 5 + 3, 5, 5);
    }

    public final boolean collect(Actor ship, Actor item) {
        // Items are taken only in states 13 and 33; false leaves the item in place.
        int state = MenuController.getState();
        if (state != 13 && state != 33) {
            return false;
        }
        // The companion (kind 16) cannot take items 0, 1 and 3.
        switch (item.kind) {
            case 0:
                if (ship.kind == 16) {
                    return false;
                }
                upgradeWeapon();
                if (spreadLevel < 2) {
                    spreadLevel++;
                }
                break;
            case 1:
                if (ship.kind == 16) {
                    return false;
                }
                if (weaponLevel < 3) {
                    weaponLevel = 3;
                }
                break;
            case 2:
                app.applyShield(false, ship);
                break;
            case 3:
                if (ship.kind == 16) {
                    return false;
                }
                if (app.bombCount < 16) {
                    app.bombCount = (byte) min(app.bombCount + 12, 16);
                }
                break;
            case 4:
                // Item 4 heals 12, up to 32 for the player and 40 for the companion.
                if (ship.kind == 17) {
                    if (ship.health < 32) {
                        ship.health = (byte) min(ship.health + 12, 32);
                    }
                    break;
                }
                if (ship.health < 40) {
                    ship.health = (byte) min(ship.health + 12, 40);
                }
                break;
            case 5:
                spawnSprite(item.position, (short) 90, (byte) 24);
                break;
            default:
                break;
        }
        // Item 5 scores 250 (2500 points), the others 5 (50 points).
        app.playSound(14);
        if (item.kind == 5) {
            addScore(250);
        } else {
            addScore(5);
        }
        item.remove();
        return true;
    }

    public final void dropItem(long position, byte item) {
        // -1 means no item.
        if (item == -1) {
            return;
        }
        Actor drop = createDrop(item);
        drop.setup((byte) 9, (short) 2, (short) 270, false, position);
        drop.health = 1;
        drop.lifetime = 10000;
        drop.spawn();
    }

    public final void dropRandomItem(long position, byte fallback) {
        // Fourteen outcomes: 0 to 4 drop fixed items, 5 drops item 3 only on levels 5 and 6, 6
        // drops the fallback, and 7 to 13 drop nothing, so half of the rolls give no item.
        switch (randomInt(14)) {
            case 0:
                dropItem(position, (byte) 1);
                break;
            case 1:
                dropItem(position, (byte) 2);
                break;
            case 2:
                dropItem(position, (byte) 5);
                break;
            case 3:
                dropItem(position, (byte) 4);
                break;
            case 4:
                dropItem(position, (byte) 0);
                break;
            case 5:
                {
                    // On other levels this outcome drops nothing.
                    int level = app.currentLevel();
                    if (level != 5 && level != 6) {
                        break;
                    }
                    dropItem(position, (byte) 3);
                    break;
                }
            case 6:
                dropItem(position, fallback);
                break;
            default:
                break;
        }
    }

    public static final byte itemForCode(int code) {
        // Item codes from the wave data to item kinds; 0 and unknown codes give -1 (no drop).
        switch (code) {
            case 0:
                return -1;
            case 1:
                return 4;
            case 2:
                return 3;
            case 3:
                return 0;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 5;
            default:
                return -1;
        }
    }

    public final boolean launchWave() {
        // No waves once a level's end has begun.
        if (app.endTime > 0) {
            return false;
        }
        if (nextWave == null) {
            return false;
        }
        nextWave.spawn();
        nextWave.advancePath();
        nextWave.resetTimer();
        // All remaining members of the group enter together with the first.
        while (wavesLeftInGroup > 0) {
            PathSprite member = readWave();
            member.spawn();
            member.advancePath();
            member.resetTimer();
        }
        // The first sprite of the next group is read and waits for update to launch it.
        nextWave = readWave();
        return true;
    }

    public final PathSprite readWave() {
        // Group bookkeeping: with no groups left, the last group's members are read down; at the
        // end of a group the next group's count is read.
        if (groupsRemaining == 0) {
            if (wavesLeftInGroup == 0) {
                return null;
            }
            wavesLeftInGroup--;
        } else if (wavesLeftInGroup == 0) {
            groupsRemaining--;
            wavesLeftInGroup = (byte) app.readShortValue();
            wavesLeftInGroup--;
        } else {
            wavesLeftInGroup--;
        }
        // Each wave record: kind, item code, x, y, flags, fire interval, fire delay, point count,
        // then three bytes per path point.
        byte kind = app.readBuffer[app.readPos++];
        byte itemCode = app.readBuffer[app.readPos++];
        // x bytes are scaled by 10 * 240 / 176: 88 becomes 1200.
        int x = app.readBuffer[app.readPos++] * 10 * 240 / 176;
        int y = app.readShortValue() * 16 / 16;
        byte flags = app.readBuffer[app.readPos++];
        // Intervals, delays and point times are bytes in tenths of a second, e.g. 15 gives 1500
        // ms.
        int fireInterval = app.readBuffer[app.readPos++] * 100 * 60 / 60;
        short fireDelay = (short) (app.readBuffer[app.readPos++] * 100 * 60 / 60);
        long start = pack(x, y);
        PathSprite wave = createWaveSprite(waveKind(kind), itemForCode(itemCode), start, fireInterval, fireDelay);
        // Path rows are time, x and y for each point; y bytes are scaled by 300 / 190.
        byte pointCount = app.readBuffer[app.readPos++];
        int[][] path = new int[3][pointCount];
        for (int point = 0; point < pointCount; point++) {
            path[0][point] = app.readBuffer[app.readPos++] * 100 * 60 / 60;
            path[1][point] = app.readBuffer[app.readPos++] * 10 * 240 / 176;
            path[2][point] = app.readBuffer[app.readPos++] * 300 / 190;
        }
        wave.setPath(path);
        // Flags above 3 drop the record just read and return the next one instead.
        if (flags > 3) {
            wave = readWave();
        }
        return wave;
    }

    private final byte waveKind(byte kind) {
        // Wave kinds 0, 1, 2 become sprite kinds 9, 7, 8; others -1.
        switch (kind) {
            case 0:
                return 9;
            case 1:
                return 7;
            case 2:
                return 8;
            default:
                return -1;
        }
    }

    public final int readWord(byte[] bytes, int offset) {
        return readInt(bytes, offset);
    }

    public final int readHalf(byte[] bytes, int offset) {
        return readShort(bytes, offset);
    }

    public final void stopAll() {
        // Stops music tracks (stopMusic) and vibration.
        stopMusic();
        stopVibration();
    }

    public final void playSound(int sound) {
        // Errors are swallowed, e.g. an id outside the track table, so a sound never breaks game
        // logic.
        try {
            playTrack(sound);
        } catch (Exception ignored) {}
    }

    public final void stopSound() {
        try {
            stopPending();
        } catch (Exception ignored) {}
    }

    public final boolean isQuitRequested() {
        return quitRequested;
    }

    public final void startEffect() {
        int slotIndex = currentSlotIndex();
        Cell slot = currentSlot();
        int now = MenuController.currentTime();
        // Only slots 0, 1 and 4 start turning their pages; other slots stay still.
        switch (slotIndex) {
            case 0:
                slot.start(60, now);
                break;
            case 1:
                slot.start(120, now);
                break;
            case 4:
                slot.start(15, now);
                break;
            default:
                break;
        }
    }

    public final void update() {
        // hasStarted marks that a game step has run.
        hasStarted = true;
        clock.updateElapsed();
        int now = clock.getElapsed();
        int level = app.currentLevel();
        // State 13 is play: quitting, the record notice and level-end checks happen only there.
        if (MenuController.getState() == 13) {
            if (isQuitRequested()) {
                MenuController.setState(29);
                return;
            }
            if (app.newRecord) {
                MenuController.setState(36);
                app.newRecord = false;
            }
            // Level-end checks run at most once every 2.3 s.
            if (now - lastCheckTime > 2300) {
                checkLevelEnd(now, level);
                lastCheckTime = now;
            }
        }
        // The scroll line moves scrollSpeed units per update.
        scrollY += scrollSpeed;
        // launch queued waves once the scroll position reaches them
        while (player.isAvailable()) {
            Actor wave = app.nextWave;
            // Waves whose y is less than SPAWN_DISTANCE above the scroll line launch, several in
            // one update if due.
            if (wave == null || (int) (wave.position & 0xffffffffL) - scrollY >= SPAWN_DISTANCE || !launchWave()) {
                break;
            }
        }
        // Contacts are resolved in these moves (Actor.isBlocked).
        updateActors();
        updateBodies();
        // After a death, enemies and pickups are destroyed from 333 ms to 1 s, after the flash.
        if (deathTime != -1) {
            int sinceFlash = now - deathTime;
            if (sinceFlash > 1000) {
                deathTime = -1;
            } else if (sinceFlash > 333) {
                destroyEnemiesAndPickups();
            }
        }
        // Stunned enemies are removed one second after the stun.
        if (stunTime != -1 && now - app.stunTime > 1000) {
            removeStunned();
        }
        // Level-specific steps: pickups on levels 2 and 6 (while scrolling), and the level 3, 4
        // and 5 rules.
        switch (level) {
            case 2:
                updatePickups();
                break;
            case 3:
                updateLevel3(now);
                break;
            case 4:
                updateLevel4(now);
                break;
            case 5:
                updateLevel5(now);
                break;
            case 6:
                if (scrollSpeed != 0) {
                    updatePickups();
                }
                break;
            default:
                break;
        }
        // A requested save is written once, here in the update.
        if (app.saveRequested) {
            app.saveRequested = false;
            app.saveRecord();
        }
    }

    public void useShockwave() {
        // Needs 1.5 s since the last shockwave and at least one enemy in range; costs 3 bombs,
        // down to 0.
        if (clock.getElapsed() - lastShockwaveTime > 1500 && app.tryStunNearby()) {
            app.playSound(16);
            app.bombCount = (byte) max(app.bombCount - 3, 0);
            lastShockwaveTime = clock.getElapsed();
            app.adjustRetargetInterval(4000);
        }
    }

    private void updateLevel5(int now) {
        // Enemies keep coming while the companion exists and waves remain.
        if (now - lastEnemySpawn > enemySpawnInterval && companion != null && app.nextWave != null) {
            spawnEnemy(Long.MIN_VALUE);
        }
    }

    private void updateLevel4(int now) {
        // Once all turrets are gone, the end begins: enemies, turrets and events are cleared.
        if (endTime == 0 && remainingTargets == 0) {
            destroyEnemiesAndPickups();
            removeActorsOfType(6);
            removeActorsOfType(23);
            endTime = now;
        }
        updatePickups();
        // After the last wave, two pickups follow on 100-ms cycles; a cycle start 7 s ahead delays
        // the first.
        if (app.nextWave == null && maxPickups == 0 && findActivePath() == null) {
            maxPickups = 2;
            pickupInterval = 100;
            pickupCycleStart = clock.getElapsed() + 7000;
        }
    }

    private void updateLevel3(int now) {
        // Running out of energy kills the player and begins the end.
        if (endTime == 0 && app.energy <= 0) {
            player.health = 0;
            destroyEnemiesAndPickups();
            removeActorsOfType(23);
            endTime = now;
        }
    }

    private void checkLevelEnd(int now, int level) {
        // A dead player goes to state 33 without lives left, else to 31.
        if (MenuController.getState() != 13) {
            return;
        }
        if (player.health == 0) {
            if (app.lifeCount == 0) {
                MenuController.setState(33);
            } else {
                MenuController.setState(31);
            }
            return;
        }
        switch (level) {
            case 1:
                if (isLevelCleared()) {
                    completeLevel();
                }
                break;
            case 2:
                checkLevel2();
                break;
            case 3:
                checkLevel3(now);
                break;
            case 4:
                checkLevel4(now);
                break;
            case 5:
                checkLevel5();
                break;
            case 6:
                checkLevel6();
                break;
            default:
                System.err.println(new StringBuffer().append("Invalid level selection: ").append(level).toString());
                break;
        }
    }

    private void checkLevel6() {
        // Level 6 ends once the map has stopped, turrets are gone and energy is left; no energy
        // goes to state 31.
        if (energy > 0 && scrollSpeed == 0 && remainingTargets <= 0) {
            completeLevel();
        } else if (energy <= 0) {
            MenuController.setState(31);
        }
    }

    private void checkLevel5() {
        // Cleared with no enemy left completes the level; no energy goes to 31.
        if (isLevelCleared() && findEnemy() == null) {
            completeLevel();
        } else if (app.energy <= 0) {
            MenuController.setState(31);
        }
    }

    private void checkLevel4(int now) {
        if (endDelayPassed(now)) {
            completeLevel();
        }
    }

    private void checkLevel2() {
        // Level 2 also needs every pickup taken.
        if (isLevelCleared() && pickupCount == 0) {
            completeLevel();
        }
    }

    private void checkLevel3(int now) {
        // Cleared with energy and no end begun completes the level; 2 s after an end it goes to
        // state 31.
        if (isLevelCleared() && energy > 0 && endTime == 0) {
            completeLevel();
        } else if (endDelayPassed(now)) {
            MenuController.setState(31);
        }
    }

    private boolean isLevelCleared() {
        // No queued wave and no path sprite still available.
        return app.nextWave == null && findActivePath() == null;
    }

    private boolean endDelayPassed(int now) {
        // endTime 0 means no end began.
        return endTime > 0 && now - endTime > 2000;
    }

    public final void onIdle() {}

    public final void completeLevel() {
        // Adds 250 (2500 points) and enters state 32.
        addScore(250);
        MenuController.setState(32);
    }

    public final void resetGame() {
        // Resets score, player, actors, effects, waves, Cell labels, stars, timers, input and
        // level, then preselects the last available level.
        resetScore();
        resetPlayer();
        resetEntities();
        app.resetEffects();
        resetWaves();
        for (int index = 0; index < slotCount(); index++) {
            clearSlotLabel(index);
        }
        resetStars();
        resetTimers();
        resetInput();
        app.resetLevel();
        selectLastAvailable();
    }

    public final void playMenuSound() {
        playSound(1);
    }

    public final void unlockNextLevel() {
        // The next level after the one played is unlocked and saved before the completion screen.
        int next = nextLevelSlot(levelAt(levelRank));
        if (next != -1) {
            unlockedLevels[next] = true;
        }
        if (!godMode) {
            weaponLevel = 0;
        }
        app.saveRecord();
        app.showLevelComplete();
    }

    public final void selectNextLevel() {
        // Below level 5, the selection moves on to the next level; spread always
        // resets, weapon unless godMode is set.
        if (levelAt(levelRank) < 5) {
            int next = nextLevelSlot(levelAt(levelRank));
            if (next != -1) {
                levelRank = rankOf(next);
            }
        }
        if (!godMode) {
            weaponLevel = 0;
        }
        spreadLevel = 0;
    }

    public final int firstUnlocked() {
        // The lowest unlocked level id, -1 when none is unlocked.
        for (int index = 0; index < unlockedLevels.length; index++) {
            if (unlockedLevels[index]) {
                return index;
            }
        }
        return -1;
    }

    public final int lastAvailable() {
        // The highest unlocked level id among 0..5, -1 when none is.
        int last = -1;
        for (int level = 0; level < 6; level++) {
            if (unlockedLevels[level]) {
                last = level;
            }
        }
        return last;
    }

    public final int levelAt(int rank) {
        int level;
        // Walks the level ids, taking one off rank per step, and stops at an unlocked level once
        // rank is used up: with levels 0 to 2 unlocked, rank 2 gives 2.
        for (level = 0; !unlockedLevels[level] || rank > 0; level = nextLevelSlot(level), rank--) {}
        return level;
    }

    public final int rankOf(int level) {
        // Counts unlocked levels up to and including the given one: with 0 to 2 unlocked, level 2
        // gives rank 2.
        int rank = -1;
        for (int candidate = 0; candidate < 6; candidate++) {
            if (unlockedLevels[candidate]) {
                rank++;
            }
            if (level == candidate) {
                break;
            }
        }
        return rank;
    }

    public final int currentLevel() {
        // 1-based: rank 0 at level id 0 gives level 1.
        return levelAt(levelRank) + 1;
    }

    public final void drawStunRing(int inner, int outer, int x, int y, int rings, int color1, int color2) {
        // rings circles from the inner to the outer radius around (x, y), alternating the two colours
        for (int ring = 0; ring < rings; ring++) {
            // Radii spread evenly: inner 0, outer 30 with 10 rings gives 0, 3, 6 ... 27.
            int radius = inner + (outer - inner) * ring / rings;
            graphics.setColor(ring % 2 == 0 ? color1 : color2);
            graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
        }
    }

    public final boolean isBlinking(byte kind) {
        // Item kinds 0 to 5 are the ones whose radar dot pulses (drawRadarDot, typeColor).
        return kind >= 0 && kind <= 5;
    }

    // The state's text box (table 0 column 8): 0 the one-line box, 1 the full-screen text, 4 the text
    // under a picture; the boxes no state uses leave startEffect idle.
    public final int currentSlotIndex() {
        return tableValue(0, MenuController.getState(), 8);
    }

    public final void stopVibration() {
        // A duration of 0 stops the vibrator (MIDP 2.0 Display.vibrate).
        display.vibrate(0);
    }

    public final void applyShield(boolean add, Actor ship) {
        // Item 2: the shield. While shieldLevel is positive the player's hits are absorbed, one per
        // hit (Actor.applyHit); add stacks 3 more, otherwise the shield is set to 3.
        if (add) {
            shieldLevel += 3;
        } else {
            shieldLevel = 3;
        }
    }

    public final void upgradeWeapon() {
        // Item 0 raises the weapon one step up to 2 and fires a 500 ms burst (startBurst); item 1
        // jumps straight to 3 (collect).
        startBurst();
        if (weaponLevel < 2) {
            weaponLevel++;
        }
    }

    // State 32 runs unlockNextLevel on entry; drawWorld then shows the level-complete line until
    // the next level starts.
    public final void showLevelComplete() {
        levelComplete = true;
        MenuController.requestRedraw(true);
    }

    public final void resetScore() {
        setScore(0);
    }

    public final void resetEntities() {
        // The companion goes with the actors; the player object is kept.
        removeAllActors();
        companion = null;
    }

    public final void resetEffects() {
        // -1 means no flash and no stun ring pending (update, drawStunWave).
        deathTime = -1;
        stunTime = -1;
    }

    public final void resetWaves() {
        // No wave queued and no groups left.
        nextWave = null;
        groupsRemaining = 0;
        wavesLeftInGroup = 0;
    }

    public final int slotCount() {
        return objectSlots.length;
    }

    public final void clearSlotLabel(int index) {
        objectSlots[index].setLabel("");
    }

    public final void resetStars() {
        // Rebuilt and seeded by the next level start.
        starLayers = null;
        cloudLayers = null;
    }

    public final void resetTimers() {
        // Spawn gap back to 3000 ms and no end begun.
        lastShockwaveTime = 0;
        lastEnemySpawn = 0;
        enemySpawnInterval = 3000;
        lastCheckTime = 0;
        endTime = 0;
    }

    public final void resetInput() {
        clearHeld();
    }

    public final void resetLevel() {
        // Scroll back to 0 at 4 units per update.
        remainingTargets = 0;
        maxPickups = 0;
        pickupCount = 0;
        pickupWarned = false;
        quitRequested = false;
        newRecord = false;
        saveRequested = false;
        scrollY = 0;
        scrollSpeed = 4;
    }

    public final void selectLastAvailable() {
        // Preselect the last available level in the level list (state 26 index).
        levelRank = rankOf(lastAvailable());
    }

    /**
     * Entry of /levels whose wave data is loaded.
     */
    public int levelId;
    public int scrollOffset;
    /**
     * Bombs for the shockwave, at most bombMax (16 unless a code raises it).
     */
    public byte bombCount;
    public byte bombMax = 16;
    public byte pointIndex;
    public int lockTime;
    public byte[] turretHealth;
    public char[] scoreChars = new char[7];
    public int killCount;
    public boolean godMode = false;
    /**
     * Two rows (x, y) of 8 stars and 5 clouds, made in startLevel.
     */
    public short[][] starLayers;
    public short[][] cloudLayers;
    public byte groupTotal;
    /**
     * Wave group counts: total, left to start, and sprites left in the group being read.
     */
    public byte groupsRemaining;
    public byte wavesLeftInGroup;
    public boolean retryPending = false;
    /**
     * One flag per level id 0..5, saved in the record.
     */
    public boolean[] unlockedLevels = new boolean[6];
    public int bonusCounter;
    /**
     * Game time of the last death, -1 when none.
     */
    public int deathTime;
    public boolean lastDeathFlag;
    public boolean deathWasPlayer;
    public boolean checkpointReached;
    public boolean resetPending;
    public boolean allUnlocked = false;
    /**
     * Score strings for the table, seven digits each.
     */
    public static String[] highScoreTexts;
    /**
     * Scratch digits for formatInt.
     */
    public char[] digitChars = new char[7];
    /**
     * Row of the entry just inserted; 8 when the score placed below all rows.
     */
    public int newEntryIndex = -1;
    /**
     * Multi-tap state for name entry: the last digit key, the letter index in its group, and the
     * time of the last key.
     */
    private int lastDigitKey;
    private int letterIndex;
    private int lastKeyTime;
    public String enteredName = "";
    private boolean cursorBlinking;
    private int blinkStart;
    private int lastKeyTick;
    /**
     * Cursor into the wave data, advanced by readWave and readShortValue.
     */
    public byte[] readBuffer;
    public int readPos;
    /**
     * Checkpoint state: groups done, scroll position, map pass, turret values, energy maximum and
     * player position.
     */
    public byte savedGroupsDone;
    public int savedScroll;
    public byte savedMapIndex = 1;
    public byte[] savedTurretHealth;
    public byte savedEnergyMax = 20;
    public long savedPosition;
    public boolean hasCheckpoint;
    // True when the level has a map overlay entry
    public boolean hasOverlayLevel;
    // Per-level counters, reset in startLevel
    public int killStreak;
    public int levelStartTime;
    public boolean levelComplete;

    private final int nextLevelSlot(int slot) {
        // The next slot up to 5 for which isLevelSlot holds, else -1: every id 0..5 is a slot, so
        // 5 gives -1.
        do {
            slot++;
        } while (!isLevelSlot(slot) && slot < 6);
        if (isLevelSlot(slot)) {
            return slot;
        }
        return -1;
    }

    private final boolean isLevelSlot(int slot) {
        // Ids 0 to 5 are level slots.
        int number = slot + 1;
        if (number == 1) {
            return true;
        }
        if (number == 2) {
            return true;
        }
        if (number == 3) {
            return true;
        }
        if (number == 4) {
            return true;
        }
        if (number == 5) {
            return true;
        }
        if (number == 6) {
            return true;
        }
        return false;
    }

    public final void onPlayerLost() {
        // Bombs are lost, the shield too unless god mode; with lives left the retry takes a life
        // at the next startLevel.
        bombCount = 0;
        if (!godMode) {
            shieldLevel = 0;
        }
        if (lifeCount > 0) {
            retryPending = true;
        }
    }

    public final void retryLevel() {
        // Effects stop before the loss is applied; the session restarts without a checkpoint.
        resetEffects();
        onPlayerLost();
        resetSession();
        app.clearCheckpoint();
    }

    public final void showEnding() {
        resetEffects();
        // Track 6 with a full redraw of the next screen.
        playScreenMusic(6);
        requestFullRedraw();
    }

    public final void startNewGame() {
        // A new game: lives 2, first level, no checkpoint, and recordBroken cleared so a new best
        // shows its notice again.
        onPrepare();
        if (player == null) {
            createPlayer();
        } else {
            resetPlayer();
        }
        if (!godMode) {
            shieldLevel = 0;
        }
        bombCount = 0;
        lifeCount = 2;
        spreadLevel = 0;
        burstStartTime = -1;
        setSelectedLevel(0);
        app.clearCheckpoint();
        recordBroken = false;
    }

    public final void onEnterMenu() {}

    public final void onLeaveMenu() {}

    public final void stopAudio() {
        stopMusic();
    }

    public final void onBeforeRender() {}

    public final void stopMusic() {
        // Only music stops; a sound effect keeps playing.
        if (currentTrack != -1 && isMusic(currentTrack)) {
            stopPending();
        }
    }

    public final void requestReset() {
        // The scroll reset waits for the next suspendGame.
        resetPending = true;
    }

    public final void resumeClock() {
        clock.start();
    }

    public final void suspendGame() {
        // Pauses the game clock; a pending reset then puts the scroll back to 0.
        clock.pause();
        tryRefresh();
        if (resetPending) {
            setScrollY(0);
            resetPending = false;
        }
    }

    public final void resumeGame() {
        // Music stops first so that track 3 starts again from the beginning.
        stopMusic();
        clock.start();
        enterGameScreen();
    }

    public final void resetSession() {
        // The clock restarts at 0 and the level state is cleared.
        clock.reset();
        clearLevel();
    }

    public final void ensureOptionEnabled() {
        // Turns option 3 on if it is off.
        if (!isOptionOn(3)) {
            toggleOption(3);
        }
    }

    public final void onOptionChanged() {}

    public final boolean isOptionEnabled() {
        return isOptionOn(3);
    }

    public final boolean hasMultipleUnlocked() {
        return unlockedCount() > 1;
    }

    public final boolean isLastLevel() {
        // levelSlot returns the id unchanged, so level 5 is the last one.
        return nextLevelSlot(levelSlot(levelId)) == -1;
    }

    // Numeric cheat codes; most of them only work in game state 13
    public final void applyCheat(int code) {
        // The codes are the hex values of the digits typed after '*' (trackNumberKey), e.g. 30754
        // = 0x7822 typed as * 7 8 2 2 #.
        int state = MenuController.getState();
        if (state == 13 && code == 30754) {
            completeLevel();
        } else if (state == 13 && code == 12869) {
            retryLevel();
            MenuController.setState(33);
        } else if (code == 34387) {
            unlockAll();
        } else if (state == 13 && code == 16934) {
            unlockAll();
            app.saveRecord();
            resetSession();
            levelId = levelIdFor(selectedLevel());
            startLevel();
            MenuController.setState(35);
        } else if (state == 13 && code == 25719) {
            raiseWeaponLevel(3);
        } else if (state == 13 && code == 21589) {
            lifeCount = 0;
            player.health = 0;
        } else if (code == 29763) {
            if (godMode) {
                godMode = false;
                shieldLevel = 0;
            } else {
                godMode = true;
                shieldLevel = 3;
            }
        } else if (code == 25161) {
            if (companion != null) {
                companion.health = 127;
            }
            energy = 127;
            energyMax = 127;
        } else if (code == 29234) {
            bombCount = 127;
            bombMax = 127;
            energy = 127;
            energyMax = 127;
        } else if (code == 33335) {
            godMode = true;
            shieldLevel = 3;
            if (companion != null) {
                companion.health = 127;
            }
            bombCount = 127;
            bombMax = 127;
            energy = 127;
            energyMax = 127;
        } else if (code == 29287) {
            addScore(5000);
        }
    }

    public final int countLevelSlots() {
        // Six level slots; initImages adds two picture slots to this count.
        int count = 0;
        count++;
        count++;
        count++;
        count++;
        count++;
        count++;
        return count;
    }

    public final int unlockedCount() {
        // allUnlocked forces 6.
        int count = 0;
        for (int i = 0; i < unlockedLevels.length; i++) {
            if (unlockedLevels[i]) {
                count++;
            }
        }
        if (allUnlocked) {
            count = 6;
        }
        return count;
    }

    public final void unlockAll() {
        // Every slot 0..5 is unlocked.
        for (int i = 0; i < 6; i++) {
            if (isLevelSlot(i)) {
                unlockedLevels[i] = true;
            }
        }
    }

    public final void enterGameScreen() {
        // Repaints, then starts track 3.
        tryRefresh();
        playScreenMusic(3);
    }

    public final void destroyEnemiesAndPickups() {
        // Wave enemies, kind 18 enemies and pickups (kind 15) get health 0.
        for (Actor actor = getFirstActor(); actor != null; actor = actor.findActiveNext()) {
            byte kind = actor.kind;
            if (Actor.isWaveEnemy(kind) || kind == 18 || kind == 15) {
                actor.health = 0;
            }
        }
    }

    public final void recordDeath(boolean flag, Actor actor) {
        // Starts the flash in drawWorld and the clean-up in update.
        deathTime = clock.getElapsed();
        this.lastDeathFlag = flag;
        deathWasPlayer = actor == player;
    }

    public final void applyEscapePenalty() {
        // Only on level 3: an escaped enemy costs 3 energy and adds 3 hazards.
        if (app.currentLevel() == 3) {
            consumeEnergy(3);
            app.addHazards(3);
        }
    }

    private final void clearLevel() {
        // Actors, counters, the companion and level arrays are cleared; the level data is read
        // again in startLevel.
        removeAllActors();
        lastCheckTime = 0;
        lastShockwaveTime = 0;
        playerShotCount = 0;
        enemyShotCount = 0;
        aimedShotCount = 0;
        companion = null;
        scrollY = 0;
        resetPlayer();
        resetPickupCycle(pickupInterval);
        lastEnemySpawn = 0;
        recordedPoints = null;
        turretHealth = null;
        levelData = null;
        hazardCells = null;
        starLayers = null;
        cloudLayers = null;
    }

    public final PathSprite findActivePath() {
        // The first path sprite in list order that is still available.
        for (Actor actor = getFirstActor(); actor != null; actor = actor.findActiveNext()) {
            if (actor instanceof PathSprite && actor.isAvailable()) {
                return (PathSprite) actor;
            }
        }
        return null;
    }

    public final boolean isOnScreen(Actor actor) {
        if (actor == null) {
            return false;
        }
        // Uses the ship's half size as the margin; null is never on screen.
        return inBounds(quarterDiff(high(actor.position), 0), negQuarterDiff(low(actor.position), scrollY), actor.halfSize);
    }

    public static final boolean inBounds(int x, int y, int margin) {
        // The translated field is x -120..120 and y -243..57, widened by margin on every side.
        if (y >= -243 - margin && y <= 57 + margin && x <= 120 + margin && x >= -120 - margin) {
            return true;
        }
        return false;
    }

    public final void resetEntryHighlight() {
        // Clears the highlight row and asks for a full redraw.
        clearHeld();
        newEntryIndex = -1;
        redrawScoreTable();
    }

    public final void onInputCancelled() {
        clearHeld();
    }

    public final void insertEntry(String name, int score) {
        int sep = name.indexOf(57);
        if (sep > 0) {
            name = name.substring(0, sep);
        }
        // An entry with the same name and score is not added twice.
        if (containsEntry(name, score)) {
            return;
        }
        int insert;
        // The new row is the first whose score is lower; rows below shift down and the last drops
        // out. Example: defaults ending 1000, 500 with a new 700 put it at row 7 and drop 500. A
        // score below all rows changes nothing.
        for (insert = 0; insert < highScores.length && highScores[insert] >= score; insert++) {}
        newEntryIndex = insert;
        int scoreToInsert = score;
        formatInt(digitChars, score);
        String scoreText = new String(digitChars);
        String nameToInsert = name;
        // Shift the lower entries down by one
        for (int i = insert; i < highScores.length; i++) {
            int tmpScore = highScores[i];
            highScores[i] = scoreToInsert;
            scoreToInsert = tmpScore;
            String tmpText = highScoreTexts[i];
            highScoreTexts[i] = scoreText;
            scoreText = tmpText;
            String tmpName = highScoreNames[i];
            highScoreNames[i] = nameToInsert;
            nameToInsert = tmpName;
        }
    }

    public final boolean containsEntry(String name, int score) {
        // Matches on both score and name.
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] == score && highScoreNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final void showNameEntry() {
        // Draws the name entry, then flushes.
        drawNameEntry();
        app.flush();
    }

    public final void showScoreTable() {
        drawScoreTable();
        app.flush();
    }

    public final void drawNameEntry() {
        // The header redraws only when MenuController has an update pending.
        loadStageImage();
        if (MenuController.isPendingUpdate()) {
            render(getString(13), false);
        }
        app.drawNameField(1);
        app.drawSoftkeyBar(true, false, true);
    }

    public final void onKeyPressed() {
        int key = getHeldKey();
        // Keys other than 0 and -7 go to text entry.
        if (key != 0 && key != -7) {
            app.handleTextKey();
        }
    }

    public final void onScoresShown() {
        drawScoreTable();
    }

    public final void refreshScoreTable() {
        drawScoreTable();
    }

    public final void drawScoreTable() {
        loadStageImage();
        // Header string 14 with the table.
        render(getString(14), true);
        app.drawSoftkeyBar(true, false, true);
    }

    // The long arguments are packed screen regions
    public final void render(String header, boolean includeList) {
        onBeforeRender();
        fillArea(15728940L, 0);
        drawTextIn(1125934279032850L, 1, header, Graphics.LEFT | topAnchor());
        applyClip(111684878416L);
        if (app.images != null && graphics != null) {
            // Slot length - 2 holds the stage picture from loadStageImage.
            Image frame = app.images[images.length - 2];
            if (frame != null) {
                graphics.drawImage(frame, unpackW(111684878416L) / 2, unpackH(111684878416L) / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        app.drawBorderGradient();
        popClipState();
        if (includeList) {
            drawEntryList();
        }
    }

    public final boolean qualifiesForHighScore() {
        // True when some row has a strictly lower score; equalling the lowest row does not
        // qualify.
        int score = getScore();
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < score) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasName() {
        return !app.isNameBlank();
    }

    public final boolean canSubmitName() {
        // Needs at least one character.
        return !app.isNameBlank() && app.enteredName.length() >= 1;
    }

    public final void submitScore() {
        // Inserts the entered name with the current score.
        insertEntry(app.enteredName, getScore());
    }

    public final void drawEntryList() {
        // Rows are the font height plus 1; names start 11 px past the width of the first score
        // text.
        int rowHeight = fontHeight(2) + 1;
        fillArea(844923161411687L, 0);
        int nameX = textWidth(2, highScoreTexts[0]) + 11;
        applyClip(1407881704767686L);
        int rowY = 1;
        for (int i = 0; i < highScores.length; i++) {
            drawTextAt(2, highScoreTexts[i], 0, rowY, Graphics.LEFT | topAnchor());
            drawTextAt(2, highScoreNames[i], nameX, rowY, Graphics.LEFT | topAnchor());
            rowY += rowHeight;
        }
        popClipState();
        if (newEntryIndex != -1) {}
    }

    public final void redrawNameEntry() {
        drawNameEntry();
    }

    public final void redrawScoreTable() {
        MenuController.requestRedraw(true);
    }

    public final boolean acceptsInput() {
        return true;
    }

    public final void drawNameField(int font) {
        // The cursor sits 2 px past the name and is one sixth of the box width high.
        fillArea(1126544158490646L, 4465237);
        applyClip(1689502701846548L);
        int nameWidth = enteredName.equals("") ? 0 : drawText(font, enteredName, Graphics.LEFT | topAnchor());
        // The cursor starts blinking 800 ms after the last key press
        if (!cursorBlinking && MenuController.currentTime() - lastKeyTime >= 800) {
            cursorBlinking = true;
            startBlink();
        }
        if (cursorBlinking && isBlinkOn()) {
            applyClip(1126544158490646L);
            graphics.setColor(16777215);
            int cursorHeight = width / 6;
            graphics.fillRect(nameWidth + 2, (viewHeight - cursorHeight) / 2, 2, cursorHeight);
            popClipState();
        }
        popClipState();
    }

    public final void onBackspace() {
        deleteChar();
        MenuController.requestRedraw(false);
    }

    public final boolean isNameBlank() {
        return enteredName.equals("");
    }

    public final void deleteChar() {
        // Sets the last key time 800 ms back, so the cursor blinks at once and the next digit
        // starts a new letter.
        if (enteredName.length() > 0) {
            lastDigitKey = -1;
            lastKeyTime = (int) (MenuController.currentTime() - 800L);
            enteredName = enteredName.substring(0, enteredName.length() - 1);
            MenuController.onResume();
        }
    }

    // Multi-tap entry: pressing the same digit again within 800 ms cycles its letters
    public final void handleTextKey() {
        int tick = MenuController.currentTime();
        // A second call in the same millisecond is ignored.
        if (tick == lastKeyTick) {
            return;
        }
        keyCode = getHeldKey();
        lastKeyTick = tick;
        int digit = keyCode - Canvas.KEY_NUM0;
        if (digit >= 0 && digit <= 9) {
            if (keyLetters[digit].length() == 0) return;
            // The same digit within 800 ms replaces the last letter with the next one of its
            // group, wrapping.
            if (enteredName.length() > 0 && digit == lastDigitKey && tick - lastKeyTime < 800) {
                letterIndex++;
                if (letterIndex >= keyLetters[lastDigitKey].length()) {
                    letterIndex = 0;
                }
                enteredName = new StringBuffer().append(enteredName.substring(0, enteredName.length() - 1)).append(keyLetters[lastDigitKey].charAt(letterIndex))
                        .toString();
            } else {
                // A digit that adds no letter to a full name has no letter to cycle
                lastDigitKey = enteredName.length() < 9 ? digit : -1;
                letterIndex = 0;
                if (enteredName.length() < 9) {
                    enteredName = new StringBuffer().append(enteredName).append(keyLetters[lastDigitKey].charAt(letterIndex)).toString();
                }
            }
            lastKeyTime = tick;
            clearHeld();
            refreshScreen();
            cursorBlinking = false;
            MenuController.onResume();
        } else {
            // Key -8 or LEFT deletes the last character.
            if (keyCode == -8 || app.screen.getGameAction(keyCode) == Canvas.LEFT) {
                deleteChar();
                clearHeld();
                refreshScreen();
            }
            lastDigitKey = -1;
            // Any other key ends letter cycling.
            lastKeyTime = (int) (MenuController.currentTime() - 800L);
        }
    }

    private final void startBlink() {
        blinkStart = MenuController.currentTime();
    }

    private final boolean isBlinkOn() {
        // 300 ms on, 300 ms off.
        return (MenuController.currentTime() - blinkStart) / 300 % 2 == 0;
    }

    public final void loadSave() {
        RecordStore store = null;
        try {
            // Same layout and error handling as loadRecord, with the "savegame" store.
            store = RecordStore.openRecordStore("savegame", false);
            if (store == null) {
                resetSave();
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                resetSave();
                return;
            }
            store.getRecord(1, buffer, 0);
            loadState(buffer, 0);
            store.closeRecordStore();
        } catch (Exception e1) {
            // A store that opened is closed again
            try {
                store.closeRecordStore();
            } catch (Exception e2) {}
            resetSave();
        }
    }

    public final void writeSave() {
        try {
            // Same as saveRecord, with the "savegame" store.
            int length = writeState(buffer, 0);
            RecordStore store = RecordStore.openRecordStore("savegame", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, length);
            } else {
                store.setRecord(1, buffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e1) {}
    }

    // Layout: unlock flags, 3 option flags and a spare byte, best value, names, scores
    public final int loadState(byte[] data, int offset) {
        // At offset 0: unlock flags in bytes 0..5, option flags 6..8, a spare byte at 9, the best
        // score in 10..13, names from 14.
        for (int i = 0; i < app.unlockedLevels.length; i++) {
            unlockedLevels[i] = data[offset++] == 1;
        }
        // The best score sits four bytes past the unlock flags, after the three option flags and
        // the spare byte.
        int bestPos = offset + 4;
        app.readOptions(data, offset);
        setBest(readInt(data, bestPos));
        int pos = bestPos + 4;
        for (int i = 0; i < highScoreNames.length; i++) {
            // Each name is a length byte plus its bytes.
            byte length = data[pos];
            highScoreNames[i] = readString(data, pos);
            pos = pos + length + 1;
        }
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = readInt(data, pos);
            formatInt(digitChars, highScores[i]);
            highScoreTexts[i] = new String(digitChars);
            pos += 4;
        }
        return pos;
    }

    public final int writeState(byte[] data, int offset) {
        for (int i = 0; i < app.unlockedLevels.length; i++) {
            data[offset++] = app.unlockedLevels[i] ? (byte) 1 : (byte) 0;
        }
        // The spare byte after the option flags is left unwritten.
        int bestPos = offset + 4;
        app.writeOptions(data, offset);
        writeInt(getBest(), data, bestPos);
        int pos = bestPos + 4;
        for (int i = 0; i < highScoreNames.length; i++) {
            pos += writeString(data, pos, highScoreNames[i]);
        }
        for (int i = 0; i < highScores.length; i++) {
            writeInt(highScores[i], data, pos);
            pos += 4;
        }
        return pos;
    }

    public final void resetSave() {
        // No record: best 0 and only level 0 unlocked.
        setBest(0);
        unlockedLevels[0] = true;
    }

    public final void saveCheckpoint() {
        // A group whose first wave is still waiting has not been launched
        savedGroupsDone = (byte) (groupTotal - groupsRemaining - (nextWave != null ? 1 : 0));
        // Example: 10 groups, 6 left and a first wave still waiting gives 3 done.
        savedScroll = scrollY;
        savedMapIndex = mapIndex;
        if (turretHealth == null) {
            savedTurretHealth = null;
        } else {
            savedTurretHealth = new byte[turretHealth.length];
            System.arraycopy(turretHealth, 0, savedTurretHealth, 0, turretHealth.length);
        }
        savedEnergyMax = energyMax;
        savedPosition = player.position;
        hasCheckpoint = true;
    }

    public final void clearCheckpoint() {
        app.savedGroupsDone = 0;
        app.savedScroll = 0;
        app.savedMapIndex = 1;
        app.savedTurretHealth = null;
        app.savedEnergyMax = 20;
        app.savedPosition = pack(0, playerStartY);
        app.hasCheckpoint = false;
    }

    public final void startLevel() {
        System.gc();
        stopMusic();
        enterGameScreen();
        retargetTime = 0;
        bonusCounter = 0;
        app.killStreak = 0;
        app.endTime = 0;
        Actor.pendingCount = 0;
        deathTime = -1;
        stunTime = -1;
        scrollY = savedScroll;
        killCount = 0;
        lastShockwaveTime = 0;
        hasFired = false;
        burstStartTime = -1;
        lockTime = -1;
        lastVolleyTime = -1;
        cooldown = 3000;
        currentTarget = null;
        pickupInterval = 4500;
        trackPlayer = true;
        resetPickupCycle(pickupInterval);
        scrollOffset = 0;
        mapIndex = savedMapIndex;
        checkpointReached = hasCheckpoint;
        scrollSpeed = 4;
        pickupCount = 0;
        app.levelStartTime = clock.getElapsed();
        app.levelComplete = false;
        spawnPlayer();
        player.position = savedPosition;
        if (!player.active) {
            player.setPosition(player.position);
        }
        if (retryPending) {
            if (lifeCount > 0) {
                lifeCount--;
            }
            retryPending = false;
        }
        app.blankRows = 18;
        if (cloudLayers == null) {
            cloudLayers = new short[2][5];
        }
        initStars(cloudLayers);
        switch (app.currentLevel()) {
            case 1:
                resetScroll();
                setupLevelOne();
                break;
            case 2:
                resetScroll();
                setupLevelTwo();
                break;
            case 3:
                setupLevelThree();
                break;
            case 4:
                setupLevelFour();
                break;
            case 5:
                resetScroll();
                setupLevelFive();
                break;
            case 6:
                setupLevelSix();
                break;
            default:
                System.err.println(new StringBuffer().append("Invalid level selection: ").append(app.currentLevel()).toString());
                break;
        }
    }

    private void setupLevelSix() {
        loadLevelData(levelId, overlayForLevelSix());
        recordedPoints = null;
        pointIndex = 0;
        lastEnemySpawn = 0;
        enemySpawnInterval = 3000;
        createCompanion();
        maxPickups = 1;
        int rows = app.levelData.length / 11 + 2;
        app.blankRows = (short) (cellSize / tileSize - rows);
        initStarLayers();
        app.resetScene(savedMapIndex);
        initSlots(levelData, null);
        cooldown = 500;
    }

    private void setupLevelFive() {
        loadLevelData(levelId, -1);
        maxPickups = 0;
        lastEnemySpawn = 0;
        enemySpawnInterval = 3000;
        createCompanion();
        initStarLayers();
        spawnWave();
    }

    private void setupLevelFour() {
        loadLevelData(levelId, overlayForLevelFour());
        maxPickups = 0;
        app.resetScene(savedMapIndex);
        byte placedTurrets = initSlots(levelData, savedTurretHealth);
        app.energyEnabled = true;
        // The bar shows the turrets left out of all placed (fewer left after a checkpoint)
        app.energy = remainingTargets;
        app.energyMax = placedTurrets;
    }

    private final int overlayForLevelThree() {
        return countLevelSlots();
    }

    private final int overlayForLevelFour() {
        int entry = countLevelSlots();
        entry++;
        return entry;
    }

    private final int overlayForLevelSix() {
        int entry = countLevelSlots();
        entry++;
        entry++;
        return entry;
    }

    private void setupLevelThree() {
        loadLevelData(levelId, overlayForLevelThree());
        maxPickups = 0;
        app.resetScene(savedMapIndex);
        app.energyEnabled = true;
        app.energy = 20;
        app.energyMax = savedEnergyMax;
    }

    private void setupLevelTwo() {
        loadLevelData(levelId, -1);
        maxPickups = 1;
        app.energyEnabled = false;
        initStarLayers();
        spawnWave();
    }

    private final void setupLevelOne() {
        loadLevelData(levelId, -1);
        maxPickups = 0;
        app.energyEnabled = false;
        initStarLayers();
        spawnWave();
    }

    private void initStarLayers() {
        if (starLayers == null) {
            starLayers = new short[2][8];
        }
        initStars(starLayers);
    }

    // An overlay of -1 means the level has no extra data entry
    private final void loadLevelData(int level, int overlay) {
        if (overlay != -1) {
            readEntryLength("/levels", overlay);
            readBuffer = buffer;
            readPos = 0;
            short length = readShortValue();
            byte[] extra = new byte[length];
            for (int k = 0; k < length; k++) {
                extra[k] = readBuffer[readPos++];
            }
            app.setLevelData(extra);
            app.hasOverlayLevel = true;
        } else {
            app.hasOverlayLevel = false;
        }
        readEntryLength("/levels", level);
        // The waves read their own copy: saveRecord (a new best, the options) reuses buffer in play
        readBuffer = new byte[buffer.length];
        System.arraycopy(buffer, 0, readBuffer, 0, buffer.length);
        readPos = 0;
        readShortValue();
        groupTotal = (byte) readShortValue();
        groupsRemaining = groupTotal;
        startNextGroup();
        if (savedGroupsDone > 0) {
            skipGroups(savedGroupsDone);
        }
    }

    // Skips the given number of wave groups when resuming from a checkpoint
    private final void skipGroups(int count) {
        if (count == 0) {
            return;
        }
        int remaining = this.groupsRemaining;
        while (count > 0) {
            nextWave = readWave();
            if (nextWave == null) {
                return;
            }
            if (remaining > this.groupsRemaining) {
                count--;
                remaining--;
            }
        }
    }

    private final void startNextGroup() {
        if (groupsRemaining > 0) {
            groupsRemaining--;
            wavesLeftInGroup = (byte) readShortValue();
            if (wavesLeftInGroup > 0) {
                nextWave = readWave();
            }
        }
    }

    public final short readShortValue() {
        short value = readShort(readBuffer, readPos);
        readPos += 2;
        return value;
    }

    // Starts the music track of a screen: 3 = the game screen, 6 = the ending
    public final void playScreenMusic(int track) {
        playTrack(track);
    }

    // The ending starts with a full redraw of the next screen
    public final void requestFullRedraw() {
        MenuController.requestRedraw(true);
    }

    // Repaints the screen (on entering the game screen and on pause)
    public final void tryRefresh() {
        refreshScreen();
    }

    // Sets the scroll position
    public final void setScrollY(int value) {
        scrollY = value;
    }

    // A new game starts at rank 0 of the level list
    public final void setSelectedLevel(int rank) {
        levelRank = rank;
    }

    // Levels 1, 2 and 5 have no map: clear the backdrop and its scroll state, keeping the map index
    public final void resetScroll() {
        resetScene(mapIndex);
    }

    // Puts the player back into the actor list after removeAllActors (clearLevel)
    public final void spawnPlayer() {
        if (player == null) {
            createPlayer();
        }
        player.spawn();
    }

    // Rank of the level chosen in the level list (state 26)
    public final int selectedLevel() {
        return levelRank;
    }

    // Level id (0..5, the /levels entry) of a rank in the list of available levels
    public final int levelIdFor(int rank) {
        return levelAt(rank);
    }

    // Level ids and level slots both count 0..5
    public final int levelSlot(int id) {
        return id;
    }

    // Raises the weapon level to at least the given level, as item 1 does
    public final void raiseWeaponLevel(int level) {
        if (weaponLevel < level) {
            weaponLevel = (byte) level;
        }
    }
}
