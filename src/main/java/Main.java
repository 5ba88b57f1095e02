import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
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

public class Main extends MIDlet implements PlayerListener, Runnable {

  public GameCanvas          screen;
  public Display             display;

  public static Main         instance;

  public Graphics            graphics;      // Currently active graphics context for drawing.

  public int frameCount2;          // Width of the current drawing surface.
  public int viewHeight;          // Height of the current drawing surface.

  private int[]              clipStack    = new int[72]; // Stack for clipping state persistence.
  private int                stackTop;   // Stack pointer.
  private int                offsetX;      // Current X translation offset.
  private int                flags;      // Current Y translation offset.

  private long[]             savedClips   = new long[10];

  private String pendingText      = "";

  private boolean running2 = true;
  private boolean active3  = true;
  private boolean enabled  = true;

  // Per-track flags read from the audio table; bit 1 marks a track that is remembered and restarted.
  private final byte[] flags2    = new byte[18];
  private final Object[] objects    = new Object[18];

  private final int[] cellValues = new int[18];

  private int currentTrack  = -1;
  private Object activeTrack;

  private int queuedTrack = -1;

  // Set once the audio table has been read.
  private boolean loadedFlag;

  private boolean ignoreTrack;
  private int pendingTrack = -1;

  private Object currentPlayer = null;

  private final String[] labels   = new String[69];

  private final int[] trackIds = new int[69];

  private String currentPath;
  public static final int[] emptyIntArray = {};
  private static Random random = new Random();

  public final byte[] buffer       = new byte[12700];
  private byte[] cachedBytes;

  private byte[][] frameData = new byte[38][];

  private Object[] frameObjects = new Object[38];

  private int counter;

  private static byte[][] chunks = new byte[4][];

  private static Font[] fontCache = new Font[4];

  private int lastAction = -1;

  private long deadline;
  private long elapsedTime;
  private long flagBits;
  private long lastTick;
  private long elapsed;
  private long frameTime;

  private int hudIndex;

  private long startTime;
  private long deadline2;

  public int[] counts = new int[6];
  public int[] slotTimers = new int[6];
  public int adTimer = 0;

  public int selectedItem = -1;

  private static int[][] palette;
  private static int[] emptyInts;

  private Actor menuState;

  private boolean active;

  public Stopwatch clock = new Stopwatch(MenuController.getClock());

  private static final int[] emptyIntList = {};
  private static final String emptyString = new String();
  private int currentFont;
  private String currentLabel;
  private int menuIndex;
  private boolean localeLoading;
  private final Cell[] objectSlots = new Cell[7];
  private static final byte[] startMarker = toBytes("");
  private static final byte[] emptyData = toBytes("");
  private static final byte[] iendBytes = toBytes("");
  private static final byte[] endChunk = toBytes("IEND");
  private static final byte[] emptyBytes = toBytes("");
  private static final byte[] nameBytes = new byte[772];
  private static int sequence;

  public int cursorX;
  public int cursorY;
  private Thread[] workerThreads = new Thread[3];
  private Image[] imageCache;

  public int tileCount;
  private int depth;
  private volatile boolean running;

  private int[] pairs = new int[2];
  private int pendingSlot;

  public boolean dirty;

  private int spawnIndex = 0;
  public boolean hasStarted = false;
  private int tick = 0;

  private boolean[] flagArray;
  private byte[] levelBytes;
  public final Main app = this;
  public static final byte[] startColors;
  public static final byte[] emptyBytes4;
  public static final byte[] dataSeg;
  public static final byte[] emptyBytes6;
  public static final byte[] altStartColors;
  public static final byte[] altEndColors;
  public static final byte baseByte;
  public static final short cellSize;
  public static final short screenWidth;
  public static final short screenHeight;
  public static final short cellHeight;
  public static final short marginX;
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
  public static final short cellSize2;
  public byte subMode;
  public int targetX;
  public int targetY;
  public Actor mainActor;
  public byte[] mapBytes;
  public short mapWidth;
  public static int[] specialIds;
  public static byte[] frameIds;
  public static int[] emptyPoints;
  public static int[] iconIds;
  public static int[] grayColors;
  private static byte[] defaultBytes;
  public static final short bottomMargin;
  public static final short rightMargin;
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
  private int scrollY;
  public int selectedIndex = -1;
  public char[] nameChars = new char[7];
  public char[] inputChars = new char[7];
  private static final short rowHeight;
  private static final short lineHeight;
  public static final short itemHeight;
  public static final byte[][] emptyBytes2;
  public static final short fifthWidth;
  public byte levelIndex;
  public int timer;
  private boolean timerRunning;
  public int bonus;
  public Actor targetActor;
  public byte difficulty = 2;
  public byte stage = 0;
  public byte round;
  public boolean paused = false;
  public byte hintIndex;
  public int combo;
  public static final short threeEighthsHeight;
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
  public static final short smallGapX;
  public int highScore;
  public int timeLimit = 3000;
  public int points;
  public static final short smallGapY;
  public int queuedPoints;
  public boolean bonusActive;
  public byte bonusType;
  public byte bonusLevel;
  public short bonusTimer;
  private boolean bonusShown;
  public boolean showHelp;
  public short[][] pathPoints;
  public short[][] pathTargets;
  public Effect effect;
  public byte effectType;
  public byte effectStep;
  public byte effectFrame;
  public static final short centerX;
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
  public short fadeLevel;
  public short fadeStep;
  public boolean fading = false;
  public static int[] scoreThresholds;
  public static String[] highScoreNames;
  public static String[] defaultNames;
  public char[] editChars = new char[7];
  public int editCursor = -1;
  private static final String[] digitLabels;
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
    emptyBytes4 = new byte[] {};
    dataSeg = new byte[] {};
    emptyBytes6 = new byte[] {};
    altStartColors = new byte[] {};
    altEndColors = new byte[] {};
    baseByte = (byte)timesFour(16);
    cellSize = (short)(baseByte * 100);
    screenWidth = (short)timesFour(300);
    screenHeight = (short)timesFour(240);
    cellHeight = (short)(screenWidth * 13 / 16);
    marginX = (short)(screenWidth - cellHeight);
    halfWidth = (short)(screenWidth / 2);
    halfMargin = (short)(screenWidth - halfWidth);
    cellSize2 = (short)(screenHeight / 40);
    frameIds = new byte[] { 95, 96, 97, 98, 99 };
    emptyPoints = new int[] {};
    iconIds = new int[] { 92, 93, 94 };
    grayColors = new int[] { 6710886, 7829367, 8947848 };
    specialIds = new int[] { 153, 157 };
    defaultBytes = new byte[] { 17, 17, 17 };
    bottomMargin = (short)(-halfWidth);
    rightMargin = (short)timesFour(251);
    rowHeight = (short)(screenHeight / 16);
    lineHeight = (short)(screenHeight / 14);
    itemHeight = (short)(screenHeight / 10);

    emptyBytes2 = new byte[][] {};
    fifthWidth = (short)(screenWidth / 5);
    threeEighthsHeight = (short)(screenHeight * 3 / 8);
    halfCellHeight = (short)(cellHeight * 8 / 16);
    midCellHeight = (short)(cellHeight * 6 / 16);
    quarterCellHeight = (short)(cellHeight * 4 / 16);
    smallGapX = (short)(screenWidth / 40);
    smallGapY = (short)(screenHeight / 30);

    centerX = (short)(screenWidth * 1 / 1);

    scoreThresholds = new int[] {};
    highScoreNames = new String[] { "", "", "", "", "", "", "", "" };
    defaultNames = new String[] { "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX", "XXXXXXXXX",
        "XXXXXXXXX", "XXXXXXXXX" };
    digitLabels = new String[] { "0", "1", "", "", "", "", "", "", "", "" };
    bitPatterns = new int[] { 30583, 43690, 65535 };
  }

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

  public final void exitApp() {
    resetPlayer().destroyApp(true);
    notifyDestroyed();
  }

  public final void initScreen() {
    Main main = resetPlayer();
    display = Display.getDisplay(this);
    screen = new GameCanvas(main);
  }

  public final Main resetPlayer() {
    return this;
  }

  public final void setGraphics(Graphics graphics) {

    this.graphics = graphics;
    resetClip();
  }

  public final void clearGraphics() {

    graphics = null;
  }

  public final long currentClip() {

    int stackPtr = stackTop;
    if (stackPtr < 6)
      return packRect(0, 0, 240, 320);
    else
      return packRect(clipStack[stackPtr - 6], clipStack[stackPtr - 5], clipStack[stackPtr - 2], clipStack[stackPtr - 1]);
  }

  public final void applyClip(long rect) {

    applyClipAt(rect, 0, 0);
  }

  public final void applyClipAt(long rect, int dx, int dy) {

    int packedH = (int)rect & 0xFFFF;
    int packedW = (int)(rect >> 16) & 0xFFFF;
    int packedY = ((int)(rect >> 32) & 0xFFFF) - flags;
    int packedX = ((int)(rect >> 48) & 0xFFFF) - offsetX;
    pushClipState(packedX + dx, packedY + dy, packedW, packedH, packedX, packedY);
  }

  public final void popClipState() {

    stackTop -= 2;
    int flag = clipStack[--stackTop];
    int r = clipStack[--stackTop];
    int b = clipStack[--stackTop];
    int l = clipStack[--stackTop];
    viewHeight = clipStack[stackTop - 1];
    frameCount2 = clipStack[stackTop - 2];
    graphics.translate(-l, -b);
    graphics.setClip(0, 0, frameCount2, viewHeight);
    offsetX -= r;
    flags -= flag;
  }

  public final void fillScreen(int color) {

    graphics.setColor(color);
    graphics.fillRect(0, 0, frameCount2, viewHeight);
  }

  public final int drawText(int fontId, String str, int flags) {

    if (str == null)
      return 0;
    int nwOffsetX = 0;
    int nwOffsetY = 0;
    int drawX = 0;
    int drawY = 0;
    Main obj = resetPlayer();
    if ((flags & 8) != 0)
      drawX += frameCount2;
    else if ((flags & 1) != 0)
      drawX += frameCount2 / 2;
    if ((flags & 32) != 0)
      drawY += viewHeight;
    else if ((flags & 2) != 0)
      drawY += viewHeight / 2;
    else if ((flags & 64) != 0)
      drawY += obj.baseline(fontId);
    if (MenuController.getState() == 22)
      nwOffsetX = 1;
    return obj.drawTextAt(fontId, str, drawX, nwOffsetX != 0 ? drawY : drawY, flags);
  }

  private final void pushClipState(int x, int y, int w, int h, int relX, int relY) {

    clipStack[stackTop++] = x;
    clipStack[stackTop++] = y;
    clipStack[stackTop++] = relX;
    clipStack[stackTop++] = relY;
    clipStack[stackTop++] = w;
    frameCount2 = w;
    clipStack[stackTop++] = h;
    viewHeight = h;
    graphics.translate(x, y);
    graphics.setClip(0, 0, w, h);
    offsetX += relX;
    flags += relY;
  }

  // Packs a rectangle into 16-bit fields: x, y, width, height from high to low.
  public static final long packRect(int x, int y, int w, int h) {

    return (long)x << 48 | (long)y << 32 | w << 16 | h;
  }

  public static final int unpackX(long rect) {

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

    stackTop = 0;
    offsetX = 0;
    flags = 0;
    clipStack[stackTop++] = 240;
    frameCount2 = 240;
    clipStack[stackTop++] = 320;
    viewHeight = 320;
  }

  public final void loadAudioTable() {

    DataInputStream dis = null;
    try {
      InputStream res = app.getClass().getResourceAsStream("/audio");
      if (res == null)
        return;
      dis = new DataInputStream(res);
      int sfxCount = dis.readUnsignedByte();
      for (int i = 0; i < sfxCount; i++) {
        if (dis.readBoolean()) {
          boolean looping = dis.readBoolean();
          int volume = dis.readUnsignedByte();
          flags2[i] = (byte)(volume | (looping ? 2 : 0));
          byte sharedId = dis.readByte();
          if (sharedId == -1) {
            int size = dis.readUnsignedShort();
            if (objects[i] == null)
              objects[i] = readTrackBytes(i, dis, size);
            else
              dis.skipBytes(size);
          }
          else
            objects[i] = objects[sharedId];
        }
      }
      dis.close();
    }
    catch (Throwable e) {
    }
    loadedFlag = true;
  }

  public final void stopCurrentTrack() {

    if (!loadedFlag && currentTrack == -1) {
      ignoreTrack = true;
      return;
    }
    int lastSoundId = currentTrack;
    Object currentPlayer = activeTrack;
    stopPending();
    onTrackEnd(lastSoundId, currentPlayer);
    if (lastSoundId != -1 && isPersistent(lastSoundId))
      queuedTrack = lastSoundId;
    ignoreTrack = true;
  }

  public final void resumeTrack() {

    if (!loadedFlag) {
      ignoreTrack = false;
      return;
    }
    if (!ignoreTrack) {
      stopCurrentTrack();
    }
    onPause2();
    ignoreTrack = false;
    if (queuedTrack != -1) {
      playTrack(queuedTrack);
    }
    queuedTrack = -1;
  }

  public final void refreshPlayback() {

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
      activeTrack = null;
    }
  }

  public final void stopPending() {

    if (activeTrack != null) {
      stopPlayer(activeTrack);
      removeListener(activeTrack);
      activeTrack = null;
    }
    queuedTrack = -1;
    currentTrack = -1;
  }

  public final void playTrack(int soundId) {

    if (getTrackData(soundId) == null) {
      return;
    }
    if (isLooping(soundId)) {
      if (isPlaying(soundId)) {
        return;
      }
      if (currentTrack != -1 && objects[soundId] == objects[currentTrack] && isPlaying(currentTrack)
          && isLooping(currentTrack)) {
        currentTrack = soundId;
        return;
      }
    }
    stopPending();
    if (ignoreTrack) {
      if (isPersistent(soundId)) {
        queuedTrack = soundId;
      }
      return;
    }
    currentTrack = soundId;
    if (!shouldPlay(soundId)) {
      return;
    }
    activeTrack = startTrack(soundId);
  }

  private final boolean isPlaying(int soundId) {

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

    return objects[soundId];
  }

  public final boolean isLooping(int soundId) {

    return (flags2[soundId] & 1) == 1;
  }

  public final boolean isPersistent(int soundId) {

    return (flags2[soundId] & 2) != 0;
  }

  public boolean shouldPlay(int soundId) {

    if (!running2) {
      return false;
    }
    if (isLooping(soundId)) {
      return this.active3;
    }
    return this.enabled;
  }

  public final void setMusicEnabled(boolean value) {

    if (value != this.active3) {
      this.active3 = value;
      refreshPlayback();
    }
  }

  public final void setSfxEnabled(boolean value) {

    if (value != this.enabled) {
      this.enabled = value;
      refreshPlayback();
    }
  }

  public final void loadAudio() {

    loadAudioTable();
  }

  public final Object readTrackBytes(int soundId, DataInputStream input, int length) {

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

    Player player = createPlayer(soundId);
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

  public final void onPause2() {

  }

  public final boolean isPlayerStarted(Object player) {

    return (((Player)player).getState() == 400);
  }

  public final void playerUpdate(Player player, String event, Object data) {

    if ("deviceAvailable".equals(event)) {
      refreshPlayback();
    }
  }

  private final Player createPlayer(int soundId) {

    Player player = null;
    try {
      byte[] data = (byte[])getTrackData(soundId);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      player = Manager.createPlayer(bais, "audio/midi");
      bais.close();
      setLooping(player, isPersistent(soundId));
      player.addPlayerListener(this);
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

    player.setLoopCount(looping ? -1 : 1);
  }

  public final String getString(int stringId) {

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

    try {
      return this.labels[17 + menuIndex];
    }
    catch (Exception e) {
      return "";
    }
  }

  public final void buildPath(int[] menuIndices) {

    currentPath = new StringBuffer().append('/').append(getResourceName()).toString();
    loadStringTable(menuIndices);
  }
}
