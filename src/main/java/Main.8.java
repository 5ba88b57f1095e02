import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static Main instance;
    public Graphics graphics;
    public int screenWidth;
    private int frameCount;
    private boolean firstRun = true;
    private final byte[] scratchBytes = new byte[18];
    private int pendingIndex = -1;
    private int lastSelection = -1;
    private String statusText;
    private static Random random = new Random();
    // Shared buffer for the save record and for level data
    public final byte[] dataBuffer = new byte[12700];
    private int selectedItem = -1;
    private long startTime;
    private long pauseTime;
    private long elapsedTime;
    public int[] levelValues = new int[6];
    public Clock clock = new Clock(Engine.clockSource());
    private final Cell[] cells = new Cell[7];
    private static final byte[] emptyData = toBytes("");
    public int levelId;
    public int screenHeight;
    private int delayCounter;
    private volatile boolean running;
    public final Main self = this;
    public static final byte[] tileTable;
    public static final byte tileSize;
    public static final short mapHeight;
    public static final short worldWidth;
    public byte powerLevel = 4;
    public int scrollY;
    public Image backgroundImage;
    public Image overlayImage;
    public int scrollOffset;
    public static int[] distance;
    public short specialCount;
    public byte bombCount;
    public byte bombMax = 16;
    public byte energyMax;
    public byte energy;
    public int[][] waveData;
    public byte waveIndex;
    public boolean bossActive;
    public byte startEnergy;
    public int lockedTarget;
    public int pendingEvent;
    public Actor focusedActor;
    public byte[] inventory;
    public short spawnDelay;
    public static int[] cosTable;
    private static byte[] fontWidths;
    public static final short screenTop;
    public static final short screenBottom;
    public byte[] levelObjects;
    public int[] pathPoints;
    public byte weaponType;
    public Image[] images;
    private int menuIndex;
    public char[] scoreChars = new char[7];
    private static final short viewTop;
    private static final short viewBottom;
    public static final short groundLevel;
    public static final byte[][] actorTables;
    public static final short startY;
    public int killCount;
    public int comboCount;
    public Actor player;
    public byte continuesLeft = 2;
    public byte armorLevel;
    public boolean godMode = false;
    public byte stageProgress;
    public int activeBossIndex;
    public static final short levelCount;
    public Actor companion;
    public int scoreBonus;
    public short timeLimit;
    public int enemyCounter;
    public int spawnInterval = 3000;
    public int lastHitTime;
    public byte levelMode;
    public byte hitFlash;
    public short timeBudget;
    private boolean soundEnabled;
    public boolean showHud;
    public short[][] starLayers;
    public short[][] cloudLayers;
    public PathSprite currentWave;
    public byte waveTotal;
    public byte wavesRemaining;
    public byte waveSize;
    public boolean retryPending = false;
    public boolean[] unlockedLevels = new boolean[6];
    public int bonusCounter;
    public int deathTime;
    public boolean lastDeathFlag;
    public boolean deathWasPlayer;
    public int bossTimer;
    public boolean checkpointReached;
    public boolean resetPending;
    public short medalCount;
    public short medalValue;
    public short medalStreak;
    public boolean allUnlocked = false;
    public static int[] highScores;
    public static String[] highScoreTexts;
    public static String[] highScoreNames;
    public char[] digitChars = new char[7];
    public int newEntryIndex = -1;
    // Letters reachable from each numeric key in multi-tap entry
    private static final String[] keyLetters;
    private int lastDigitKey;
    private int letterIndex;
    private int lastKeyTime;
    public String enteredName = "";
    private int keyCode;
    private boolean cursorBlinking;
    private int blinkStart;
    private int lastKeyTick;
    public byte[] readBuffer;
    public int readPos;
    public byte savedWavesDone;
    public int savedScroll;
    public byte savedWeapon = 1;
    public byte[] savedInventory;
    public byte savedEnergyMax = 20;
    public long savedPosition;
    public boolean hasCheckpoint;

    private final int nextLevelSlot(int slot) {
        do {
            slot++;
        } while (!isLevelSlot(slot) && slot < 6);
        if (isLevelSlot(slot)) {
            return slot;
        }
        return -1;
    }

    private final boolean isLevelSlot(int slot) {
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
        bombCount = 0;
        if (!godMode) {
            armorLevel = 0;
        }
        if (continuesLeft > 0) {
            retryPending = true;
        }
    }

    public final void retryLevel() {
        clearEffects();
        onPlayerLost();
        resetLevelState();
        self.clearCheckpoint();
    }

    public final void showEnding() {
        clearEffects();
        switchScreen(6);
        beginTransition();
    }

    public final void startNewGame() {
        onPrepare();
        if (player == null) {
            createPlayer();
        } else {
            resetPlayer();
        }
        if (!godMode) {
            armorLevel = 0;
        }
        bombCount = 0;
        continuesLeft = 2;
        stageProgress = 0;
        activeBossIndex = -1;
        setStage(0);
        self.clearCheckpoint();
    }

    public final void onEnterMenu() {}

    public final void onLeaveMenu() {}

    public final void stopAudio() {
        stopMusic();
    }

    public final void onBeforeRender() {}

    public final void stopMusic() {}

    public final void requestReset() {
        resetPending = true;
    }

    public final void resumeClock() {
        clock.start();
    }

    public final void pauseGame() {
        clock.pause();
        tryRefresh();
        if (resetPending) {
            setAngle(0);
            resetPending = false;
        }
    }

    public final void resumeGame() {
        stopMusic();
        clock.start();
        enterGameScreen();
    }

    public final void resetSession() {
        clock.reset();
        clearLevel();
    }

    public final void ensureOptionEnabled() {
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
        return nextLevelSlot(levelSlot(levelId)) == -1;
    }

    // Numeric cheat codes; most of them only work in game state 13
    public final void applyCheat(int code) {
        int state = Engine.getState();
        if (state == 13 && code == 30754) {
            completeLevel();
        } else if (state == 13 && code == 12869) {
            retryLevel();
            Engine.setState(33);
        } else if (code == 34387) {
            unlockAll();
        } else if (state == 13 && code == 16934) {
            unlockAll();
            self.writeSave();
            resetSession();
            levelId = levelIdFor(selectedLevel());
            loadLevel();
            Engine.setState(35);
        } else if (state == 13 && code == 25719) {
            grantPowerUp(3);
        } else if (state == 13 && code == 21589) {
            continuesLeft = 0;
            player.health = 0;
        } else if (code == 29763) {
            if (godMode) {
                godMode = false;
                armorLevel = 0;
            } else {
                godMode = true;
                armorLevel = 3;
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
            armorLevel = 3;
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
        for (int i = 0; i < 6; i++) {
            if (isLevelSlot(i)) {
                unlockedLevels[i] = true;
            }
        }
    }

    public final void enterGameScreen() {
        tryRefresh();
        switchScreen(3);
    }

    public final void clearProjectiles() {
        for (Actor actor = firstActor(); actor != null; actor = actor.findActiveNext()) {
            byte kind = actor.kind;
            if (Actor.isProjectile(kind) || kind == 18 || kind == 15) {
                actor.health = 0;
            }
        }
    }

    public final void recordDeath(boolean flag, Actor actor) {
        deathTime = clock.getElapsed();
        this.lastDeathFlag = flag;
        deathWasPlayer = actor == player;
    }

    public final void applyLevelThreeBonus() {
        if (self.currentLevel() == 3) {
            consumeEnergy(3);
            self.addSlots(3);
        }
    }

    private final void clearLevel() {
        clearActors();
        medalCount = 0;
        medalValue = 0;
        medalStreak = 0;
        companion = null;
        scrollY = 0;
        resetPlayer();
        scheduleNext(timeBudget);
        enemyCounter = 0;
        waveData = null;
        inventory = null;
        levelObjects = null;
        pathPoints = null;
        starLayers = null;
        cloudLayers = null;
    }

    public final PathSprite findActivePath() {
        for (Actor actor = firstActor(); actor != null; actor = actor.findActiveNext()) {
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
        return inBounds(quarterDiff(unpackX(actor.position), 0), negQuarterDiff(unpackY(actor.position), scrollY), actor.radius);
    }

    public static final boolean inBounds(int x, int y, int margin) {
        if (y >= -243 - margin && y <= 57 + margin && x <= 120 + margin && x >= -120 - margin) {
            return true;
        }
        return false;
    }

    public final void resetEntryHighlight() {
        clearKeys();
        newEntryIndex = -1;
        redrawScores();
    }

    public final void onInputCancelled() {
        clearKeys();
    }

    public final void insertEntry(String name, int score) {
        int sep = name.indexOf(57);
        if (sep > 0) {
            name = name.substring(0, sep);
        }
        if (containsEntry(name, score)) {
            return;
        }
        int insert;
        for (insert = 0; insert < highScores.length && highScores[insert] >= score; insert++) {}
        newEntryIndex = insert;
        int scoreToInsert = score;
        formatScore(digitChars, score);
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
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] == score && highScoreNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final void showNameEntry() {
        drawNameEntry();
        self.flushScreen();
    }

    public final void showScoreTable() {
        drawScoreTable();
        self.flushScreen();
    }

    public final void drawNameEntry() {
        loadMainImages();
        if (Engine.isPendingUpdate()) {
            render(getString(13), false);
        }
        self.drawNameField(1);
        self.drawMenuOptions(true, false, true);
    }

    public final void onKeyPressed() {
        int key = currentKey();
        if (key != 0 && key != -7) {
            self.handleTextKey();
        }
    }

    public final void onScoresShown() {
        drawScoreTable();
    }

    public final void refreshScoreTable() {
        drawScoreTable();
    }

    public final void drawScoreTable() {
        loadMainImages();
        render(getString(14), true);
        self.drawMenuOptions(true, false, true);
    }

    // The long arguments are packed screen regions
    public final void render(String header, boolean includeList) {
        fillRegion(15728940L, 0);
        drawTextInRegion(1125934279032850L, 1, header, 4 | textAnchor());
        applyRegion(111684878416L);
        if (self.images != null && graphics != null) {
            Image frame = self.images[images.length - 2];
            if (frame != null) {
                graphics.drawImage(frame, rectWidth(111684878416L) / 2, rectHeight(111684878416L) / 2, 3);
            }
        }
        self.drawSoftkeys();
        resetClip();
        if (includeList) {
            drawEntryList();
        }
    }

    public final boolean qualifiesForHighScore() {
        int score = currentScore();
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < score) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasName() {
        return !self.isNameBlank();
    }

    public final boolean canSubmitName() {
        return !self.isNameBlank() && self.enteredName.length() >= 1;
    }

    public final void submitScore() {
        insertEntry(self.enteredName, currentScore());
    }

    public final void drawEntryList() {
        int rowHeight = fontHeight(2) + 1;
        fillRegion(844923161411687L, 0);
        int nameX = textWidth(2, highScoreTexts[0]) + 11;
        applyRegion(1407881704767686L);
        int rowY = 1;
        for (int i = 0; i < highScores.length; i++) {
            drawTextAt(2, highScoreTexts[i], 0, rowY, 4 | textAnchor());
            drawTextAt(2, highScoreNames[i], nameX, rowY, 4 | textAnchor());
            rowY += rowHeight;
        }
        resetClip();
        if (newEntryIndex != -1) {}
    }

    public final void redrawNameEntry() {
        drawNameEntry();
    }

    public final void redrawScoreTable() {
        drawScoreTable();
    }

    public final boolean acceptsInput() {
        return true;
    }

    public final void drawNameField(int font) {
        fillRegion(1126544158490646L, 4465237);
        applyRegion(1689502701846548L);
        int nameWidth = enteredName.equals("") ? 0 : drawText(font, enteredName, 4 | textAnchor());
        // The cursor starts blinking 800 ms after the last key press
        if (!cursorBlinking && Engine.currentTime() - lastKeyTime >= 800) {
            cursorBlinking = true;
            startBlink();
        }
        if (cursorBlinking && isBlinkOn()) {
            applyRegion(1126544158490646L);
            graphics.setColor(16777215);
            int cursorHeight = screenWidth / 6;
            resetClip();
        }
        resetClip();
    }

    public final void onBackspace() {
        deleteChar();
        Engine.requestRedraw(false);
    }

    public final boolean isNameBlank() {
        return enteredName.equals("");
    }

    public final void deleteChar() {
        if (enteredName.length() > 0) {
            lastDigitKey = -1;
            lastKeyTime = (int) (now() - 800L);
            enteredName = enteredName.substring(0, enteredName.length() - 1);
            Engine.onResume();
        }
    }

    // Multi-tap entry: pressing the same digit again within 800 ms cycles its letters
    public final void handleTextKey() {
        int tick = (int) now();
        if (tick == lastKeyTick) {
            return;
        }
        keyCode = currentKey();
        lastKeyTick = tick;
        int digit = keyCode - 48;
        if (digit >= 0 && digit <= 9) {
            if (enteredName.length() > 0 && digit == lastDigitKey && tick - lastKeyTime < 800) {
                letterIndex++;
                if (letterIndex >= keyLetters[lastDigitKey].length()) {
                    letterIndex = 0;
                }
                enteredName = new StringBuffer().append(enteredName.substring(0, enteredName.length() - 1)).append(keyLetters[lastDigitKey].charAt(letterIndex))
                        .toString();
            } else {
                lastDigitKey = digit;
                letterIndex = 0;
                if (enteredName.length() < 9) {
                    enteredName = new StringBuffer().append(enteredName).append(keyLetters[lastDigitKey].charAt(letterIndex)).toString();
                }
            }
            lastKeyTime = tick;
            clearKeys();
            requestRepaint();
            cursorBlinking = false;
            Engine.onResume();
        } else {
            if (keyCode == -8 || ((Canvas) self.canvas).getGameAction(keyCode) == 2) {
                deleteChar();
                clearKeys();
                requestRepaint();
            }
            lastDigitKey = -1;
            lastKeyTime = (int) (now() - 800L);
        }
    }

    private final void startBlink() {
        blinkStart = Engine.currentTime();
    }

    private final boolean isBlinkOn() {
        return (Engine.currentTime() - blinkStart) / 300 % 2 == 0;
    }

    public final void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("savegame", false);
            if (store == null) {
                resetSave();
                return;
            }
            if (store.getNumRecords() == 0) {
                resetSave();
                return;
            }
            store.getRecord(1, dataBuffer, 0);
            loadState(dataBuffer, 0);
            store.closeRecordStore();
        } catch (Exception e1) {
            resetSave();
        }
    }

    public final void writeSave() {
        try {
            int length = writeState(dataBuffer, 0);
            RecordStore store = RecordStore.openRecordStore("savegame", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(dataBuffer, 0, length);
            } else {
                store.setRecord(1, dataBuffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e1) {}
    }

    // Layout: unlock flags, 4 skipped bytes, best value, names, scores
    public final int loadState(byte[] data, int offset) {
        for (int i = 0; i < self.unlockedLevels.length; i++) {
            unlockedLevels[i] = data[offset++] == 1;
        }
        int bestPos = offset + 4;
        setBest(readInt(data, bestPos));
        int pos = bestPos + 4;
        for (int i = 0; i < highScoreNames.length; i++) {
            byte length = data[pos];
            highScoreNames[i] = readString(data, pos);
            pos = pos + length + 1;
        }
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = readInt(data, pos);
            formatScore(digitChars, highScores[i]);
            highScoreTexts[i] = new String(digitChars);
            pos += 4;
        }
        return pos;
    }

    public final int writeState(byte[] data, int offset) {
        for (int i = 0; i < self.unlockedLevels.length; i++) {
            data[offset++] = self.unlockedLevels[i] ? (byte) 1 : (byte) 0;
        }
        int bestPos = offset + 4;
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
        setBest(0);
        unlockedLevels[0] = true;
    }

    public final void saveCheckpoint() {
        savedWavesDone = (byte) (waveTotal - wavesRemaining);
        savedScroll = scrollY;
        savedWeapon = weaponType;
        if (inventory == null) {
            savedInventory = null;
        } else {
            savedInventory = new byte[inventory.length];
            System.arraycopy(inventory, 0, savedInventory, 0, inventory.length);
        }
        savedEnergyMax = energyMax;
        savedPosition = player.position;
        hasCheckpoint = true;
    }

    public final void clearCheckpoint() {
        self.savedWavesDone = 0;
        self.savedScroll = 0;
        self.savedWeapon = 1;
        self.savedInventory = null;
        self.savedEnergyMax = 20;
        self.savedPosition = packPosition(0, startY);
        self.hasCheckpoint = false;
    }

    public final void startLevel() {
        System.gc();
        stopMusic();
        enterGameScreen();
        scoreBonus = 0;
        bonusCounter = 0;
        self.killStreak = 0;
        self.bossTimer = 0;
        Actor.spawnCounter = 0;
        deathTime = -1;
        lastHitTime = -1;
        scrollY = savedScroll;
        killCount = 0;
        comboCount = 0;
        bossActive = false;
        activeBossIndex = -1;
        lockedTarget = -1;
        pendingEvent = -1;
        spawnDelay = 3000;
        focusedActor = null;
        timeBudget = 4500;
        showHud = true;
        scheduleNext(timeBudget);
        scrollOffset = 0;
        weaponType = savedWeapon;
        checkpointReached = hasCheckpoint;
        powerLevel = 4;
        hitFlash = 0;
        self.levelStartTime = clock.getElapsed();
        self.levelComplete = false;
        spawnPlayer();
        player.position = savedPosition;
        if (!player.attached) {
            player.setPosition(player.position);
        }
        if (retryPending) {
            if (continuesLeft > 0) {
                continuesLeft--;
            }
            retryPending = false;
        }
        self.cameraRow = 18;
        if (cloudLayers == null) {
            cloudLayers = new short[2][5];
        }
        initStars(cloudLayers);
        switch (self.currentLevel()) {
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
                System.err.println(new StringBuffer().append("Invalid level selection: ").append(self.currentLevel()).toString());
                break;
        }
    }

    private void setupLevelSix() {
        loadLevelData(levelId, overlayForLevelSix());
        waveData = null;
        waveIndex = 0;
        enemyCounter = 0;
        spawnInterval = 3000;
        createEnemy();
        levelMode = 1;
        int rows = self.levelObjects.length / 11 + 2;
        self.cameraRow = (short) (mapHeight / tileSize - rows);
        initStarLayers();
        self.equipWeapon(savedWeapon);
        placeObjects(levelObjects, null);
        spawnDelay = 500;
    }

    private void setupLevelFive() {
        loadLevelData(levelId, -1);
        levelMode = 0;
        enemyCounter = 0;
        spawnInterval = 3000;
        createEnemy();
        initStarLayers();
        spawnWave();
    }

    private void setupLevelFour() {
        loadLevelData(levelId, overlayForLevelFour());
        levelMode = 0;
        self.equipWeapon(savedWeapon);
        byte placedEnergy = placeObjects(levelObjects, savedInventory);
        self.energyEnabled = true;
        self.energy = placedEnergy;
        self.energyMax = startEnergy;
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
        levelMode = 0;
        self.equipWeapon(savedWeapon);
        self.energyEnabled = true;
        self.energy = 20;
        self.energyMax = savedEnergyMax;
    }

    private void setupLevelTwo() {
        loadLevelData(levelId, -1);
        levelMode = 1;
        self.energyEnabled = false;
        initStarLayers();
        spawnWave();
    }

    private final void setupLevelOne() {
        loadLevelData(levelId, -1);
        levelMode = 0;
        self.energyEnabled = false;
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
            loadEntry("/levels", overlay);
            readBuffer = dataBuffer;
            readPos = 0;
            short length = readShortValue();
            byte[] extra = new byte[length];
            for (int k = 0; k < length; k++) {
                extra[k] = readBuffer[readPos++];
            }
            self.setLevelData(extra);
            self.hasOverlayLevel = true;
        } else {
            self.hasOverlayLevel = false;
        }
        loadEntry("/levels", level);
        readBuffer = dataBuffer;
        readPos = 0;
        readShortValue();
        waveTotal = (byte) readShortValue();
        wavesRemaining = waveTotal;
        advanceLevel();
        if (savedWavesDone > 0) {
            advanceWaves(savedWavesDone);
        }
    }

    // Skips the given number of waves when resuming from a checkpoint
    private final void advanceWaves(int count) {
        if (count == 0) {
            return;
        }
        int remaining = this.wavesRemaining;
        while (count > 0) {
            currentWave = readNextWave();
            if (currentWave == null) {
                return;
            }
            if (remaining > this.wavesRemaining) {
                count--;
                remaining--;
            }
        }
    }

    private final void advanceLevel() {
        if (wavesRemaining > 0) {
            wavesRemaining--;
            waveSize = (byte) readShortValue();
            if (waveSize > 0) {
                currentWave = readNextWave();
            }
        }
    }

    public final short readShortValue() {
        short value = readShort(readBuffer, readPos);
        readPos += 2;
        return value;
    }
}
