import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
        implements PlayerListener, Runnable {
    public static Main instance;
    public Graphics graphics;
    public int width;
    public int height;
    private int stackTop;
    private int offsetX;
    private int flags;
    private boolean running2 = true;
    private boolean loadedFlag;
    private final int[] trackIds = new int[69];
    private String currentPath;
    private static Random random = new Random();
    private int currentIndex;
    private long startTime;
    private long lastTime;
    private long nextTime;
    public int[] counts = new int[6];
    public Clock clock = new Clock(MenuController.getClockBase());
    private static final byte[] iendBytes = toBytes("tRNS\u0000");
    private static final byte[] nameBytes = new byte[772];
    public int gameObjsUsed;
    private volatile boolean running;
    private int spawnIndex = 0;
    private boolean[] flagArray;
    public final Main app = this;
    public static final byte[] startColors;
    public static final byte[] endColors;
    public static final byte baseByte;
    public static final short sizeLimit;
    public static final short sizeStep;
    public byte difficulty = 4;
    public int angle;
    public byte energy;
    public byte energyMax;
    public byte currentDifficulty;
    public short stateValue;
    public static int[] trackedTileIds;
    public static byte[] solidTileIds;
    public static int[] solidTileColors;
    public static int[] enemyTileIds;
    public static int[] enemyTileColors;
    private static byte[] sparkColors;
    public static final short rowOffsetY;
    public byte[] levelData;
    public int[] hazardCells;
    public int rowIndex;
    public byte mapIndex;
    public short scrollSpeed;
    public byte spawnCounter;
    public Image[] images;
    private int lastIndex;
    private int pointer;
    public char[] keyBuffer = new char[7];
    public char[] nameBuffer = new char[7];
    private static final short borderSize3;
    private static final short bonusLimit;
    public static final short stripHeight;
    public static final byte[][] frameSequences;
    public static final short partlyLimit;
    public byte frame;
    public int delay;
    private boolean idleFlag;
    public int attempts;
    public Actor homeBase;
    public byte lifeCount = 2;
    public byte mapFlag = 0;
    public byte combo;
    public int alive;
    public static final short panelWidth;
    public static final short quarterHeight2;
    public static final short eighthWidth;
    public static final short eighthHeight;
    public Actor currentTile;
    public int itemCount;
    public short animIndex;
    public short target;
    public short ytotal;
    public short immuneTime;
    public int timer;
    public boolean hitFlag;
    public boolean hitFlag2 = false;
    public short[][] valueTable;
    public boolean[] keyFlags = new boolean[6];
    public boolean stateFlag;

    // Draws one row of 11 map cells and advances to the next map when the data runs out.
    private final void drawMapRow(Graphics graphics, int y) {
        int x = 32;
        for (int col = 0; col < 11; col++) {
            int tileId = levelData[rowIndex] + 128;
            drawTile(graphics, x, y, rowIndex, tileId);
            x += 16;
            rowIndex++;
        }
        if (rowIndex > levelData.length - 1) {
            if (app.currentLevel() == 6) {
                difficulty = 0;
            } else {
                mapIndex++;
                rowIndex = 0;
                spawnCounter = 0;
                scrollSpeed = 18;
                app.setMapIndex(mapIndex);
                app.mapChanged = true;
                app.startMap();
            }
        }
    }

    private final void drawNoiseRow(Graphics graphics, int y) {
        graphics.setColor(0);
        graphics.fillRect(0, y, 240, 16);
        drawNoise(graphics, 0, y, 0, 240, 16, 3, 5, 6710937);
        drawNoise(graphics, 0, y, 1, 240, 16, 3, 5, 11184861);
        scrollSpeed--;
    }

    private final void drawTile(Graphics graphics, int x, int y, int cellIndex, int tileId) {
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
                    placeMarker(screenToWorld(x + 16 - 120, 0), angle + rowOffsetY);
                }
                drawPlainTile(graphics, x, y, tileId);
            } else {
                drawPlainTile(graphics, x, y, tileId);
            }
        }
        if (indexOf(hazardCells, cellIndex) != -1) {
            drawHazard(graphics, x, y);
        }
    }

    private final boolean canHoldHazard(byte tile) {
        if (tile != 201 && tile != 202) {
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
        drawSprite(graphics, sheet, x, y, (tileId - 1) % 100);
    }

    private final void spawnTileEnemy(Graphics graphics, int x, int y, int tileId) {
        if (app.spawnBlock == 0) {
            Actor enemy = spawnEnemyAt(spawnCounter, screenToWorld(x + 8 - 120, 0), angle + rowOffsetY);
            spawnCounter++;
            if (enemy.health == 0 && randomInt(3) == 0) {
                app.dropBonus(enemy.position, (byte) 1);
            }
        }
    }

    private final void drawHazard(Graphics graphics, int x, int y) {
        emitParticles(graphics, 3, x + 8, y + 4, 1000, 3000, 30, 0, randomInt(1000), startColors, endColors, (byte) -1, sparkColors, sparkColors);
        drawSprite(graphics, 7, x, y, randomInt(8));
        if (randomInt(3) == 0) {
            int lost = energyMax - energy;
            dropBonus(pack(screenToWorld(x + 8 - 120, 0), angle + rowOffsetY), (byte) (lost * 3 / energyMax + randomInt(2)));
        }
    }

    private final void fillCell(Graphics graphics, int color, int x, int y) {
        graphics.setColor(color);
        graphics.fillRect(x, y, 16, 16);
    }

    private final void drawNoise(Graphics graphics, int x, int y, int size, int w, int h, int minCount, int extra, int color) {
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

    public final void reset2() {
        drawBackdrop();
    }

    public final void initImages() {
        images = new Image[app.getBottomMargin() + 2];
    }

    public final void ensureImages() {
        if (images == null) {
            images = new Image[app.getBottomMargin() + 2];
        }
    }

    public final void drawCard(String title, String subtitle, boolean showCheck, int imageIndex) {
        drawIndexedFrame(15728940L, 0);
        if (title != null)
            drawTextFrame(1125917099819019L, 2, title, 4 | textFlags());
        drawTextFrame(1125934279688210L, 1, subtitle, 4 | textFlags());
        applyClip(128864747620L);
        if (app.images != null && app.images[imageIndex] != null)
            graphics.drawImage(app.images[imageIndex], unpackW(128864747620L) / 2, unpackH(128864747620L) / 2, 3);
        drawGradientBorder();
        popClipState();
        if (showCheck)
            drawScrollHint(1126479742632101L, false);
    }

    public int getStage() {
        return app.getBorderSize();
    }

    public int getCount(int index) {
        return 2;
    }

    public String getLabel2(int index) {
        return getString(50 + app.getLabelIndex(index));
    }

    // Draws the selected list entry together with its neighbours.
    public final void drawList(boolean clear) {
        if (clear) {
            drawIndexedFrame(983563239461L, 0);
        }
        applyClip(992153174049L);
        int selected = getSelectedIndex();
        int count = getItemCount();
        int radius = 1;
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
        applyClipOffset(13793223053344786L, 0, row * unpackH(13793223053344786L));
        String label = getItemLabel(index);
        drawTextLine(2, label, 4 | textFlags());
        if (index != selected) {
            // Hatch over entries that are not selected.
            int labelWidth = textWidth(2, label);
            graphics.setColor(0);
            for (int y = 2; y < height; y += 2) {
                graphics.drawLine(0, y, labelWidth, y);
            }
            for (int x = 1; x < labelWidth; x += 2) {
                graphics.drawLine(x, 0, x, height);
            }
        }
        popClipState();
    }

    private final void drawListFrame(int selected) {
        applyClip(1052282716164L);
        int right = 47 + textWidth(2, getItemLabel(selected)) + 2;
        int y = height - 1;
        int inset = 1;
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
        int state = getItemState(selected);
        if (state != 2) {
            applyClip(6756434529026061L);
            drawFramePart(graphics, 6, 0, 0, width, height, state);
            popClipState();
        }
        popClipState();
    }

    public final void redraw() {
        drawCounters();
    }

    public final void drawFooter() {
        drawIndexedFrame(15728960L, 0);
    }

    public final void drawMenu() {
        drawFrame(true, false, true);
        int selIdx = images != null ? images.length - 1 : -1;
        drawCard(null, getString(9), false, selIdx);
        drawTime(1126544167010326L, 1126604296552470L, false);
    }

    public final void drawCounters() {
        formatInt(nameBuffer, lastIndex);
        formatInt(keyBuffer, pointer);
    }

    public final void drawTime(long timeRect, long countdownRect, boolean centered) {
        String labelTime = getString(11);
        String labelLeft = getString(12);
        int w = unpackW(timeRect);
        int labelWidth = max(textWidth(1, labelTime), textWidth(1, labelLeft)) + w / 15;
        int totalW = labelWidth + textWidth(1, "0000000");
        int startX = centered ? (w - totalW) / 2 : 0;
        applyClip(timeRect);
        drawText(2, labelTime, startX, 0, 4 | textFlags());
        drawChars(2, graphics, keyBuffer, 0, 7, startX + labelWidth, 0, 4 | textFlags());
        popClipState();
    }

    public final void drawTitle() {
        drawIndexedFrame(56296369731665920L, 0);
        applyClip(47850746046054427L);
        drawChars(2, graphics, keyBuffer, 0, 7, 0, 0, 4 | textFlags());
        popClipState();
    }

    public final boolean addScore(int i) {
        int n = i * 10;
        if (MenuController.getState() != 13)
            return false;
        if (isOptionOn(3)) n *= 2;
        pointer += n;
        if (pointer > 9999999)
            pointer = 9999999;
        else if (pointer < 0)
            pointer = 0;
        return true;
    }

    public final void handleBonus(byte bonusType) {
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
        if (pointer > lastIndex) {
            lastIndex = pointer;
        }
    }

    public final void setScore(int value) {
        pointer = value;
    }

    public final int getScore() {
        return pointer;
    }

    public final void setBest(int value) {
        lastIndex = value;
    }

    public final int getBest() {
        return lastIndex;
    }

    public final void spawnSprite(long position, short angle2, byte type) {
        Actor u = createCountedItem(type);
        u.setup((byte) 10, (short) 20, angle2, false, position);
        u.lifetime = 10;
        u.spawn();
    }

    public final void drawPulseRect(int x, int y, int w, int h) {
        int shade = sinScaled(clock.getElapsed(), 128);
        graphics.setColor(shade + 128 << 16 | shade + 128 << 8 | 0x80);
        graphics.fillRect(x - w / 2 + 1, y - h / 2 + 1, w - 2, h - 2);
    }

    public final void createPlayer() {
        homeBase = new Actor(app);
        homeBase.setKindAndPower((byte) 17, (byte) 12);
        homeBase.setup((byte) (homeBase.flags | 2), (short) difficulty, (short) 90, false, 0L);
        homeBase.health = 32;
        homeBase.position = pack(0, partlyLimit);
        homeBase.spawn();
        lifeCount = 2;
        app.gap = 0;
    }

    public final void resetPlayer() {
        frame = 0;
        delay = 0;
        attempts = 0;
        if (homeBase != null) {
            homeBase.position = pack(0, partlyLimit);
            homeBase.health = 32;
            homeBase.used = false;
            homeBase.variant = 2;
            homeBase.birthTime = clock.getElapsed();
            homeBase.phase = (byte) randomInt(127);
            homeBase.lastHitTime = 0;
            homeBase.stage = -1;
            homeBase.lastPosition = 0L;
            app.gap = 0;
        }
    }

    public final void updateSprite(Actor s, int nowMs) {
        if (app.currentLevel() == 6 && MenuController.getState() == 41 && !app.isSafeTile(app.currentTile)) {
            // Pull the player towards the centre line.
            int homeX = high(s.position);
            int homeY = low(s.position);
            int homeX1 = 180 * homeX / 200;
            s.position = pack(homeX1, homeY + 30);
            animateShot(s, nowMs, homeX1 - homeX, frame);
            int dx = homeX1 - homeX;
            frame = (byte) (dx > 0 ? 1 : dx < 0 ? -1 : 0);
            return;
        }
        if (!s.isAvailable()) return;
        int joystick = getDirectionMask();
        int joyDrx = directionX(joystick);
        int joyDry = directionY(joystick);
        animateShot(s, nowMs, joyDrx, frame);
        int dx = joyDrx * borderSize3;
        int dy = ((joyDry == 0) ?
                difficulty : (difficulty - joyDry * bonusLimit));
        int homeX1 = high(s.position) + dx;
        int homeY1 = low(s.position) + dy;
        // Keep the player inside the play field.
        int i0 = quarterDiff(homeX1, 0);
        int i1 = negQuarterDiff(homeY1, angle);
        if (i0 > 102) {
            homeX1 = timesFour(102);
            dx = 0;
        } else if (i0 < -102) {
            homeX1 = timesFour(-102);
            dx = 0;
        }
        if (i1 < -208) {
            homeY1 = angle + timesFour(208);
        } else if (i1 > 28) {
            homeY1 = angle + timesFour(-28);
        }
        if (!s.isBlocked(s.position)) {
            s.lastPosition = s.position;
            s.position = pack(homeX1, homeY1);
        }
        if (alive != -1) {
            int xd0 = nowMs - alive;
            if (xd0 > 500) {
                alive = -1;
            } else {
                fire(nowMs, joyDrx == frame ? dx : 0, 3);
            }
        } else {
            if (isOptionOn(2)) app.drawMarker(nowMs, joyDrx, dx);
            if (isFiring()) {
                fire(nowMs, joyDrx == frame ? dx : 0, combo);
                app.hasOverlay = true;
            }
            if (isKeyHeld(9) && app.ammoMax > 0 && nowMs - attempts > 1500 && app.markAligned()) {
                app.trySetState(16);
                app.ammoMax = (byte) max(app.ammoMax - 3, 0);
                attempts = nowMs;
                app.addTime(4000);
            }
        }

        frame = (byte) joyDrx;
    }

    private boolean isFiring() {
        return isKeyHeld(8)
                || isBitSet(53)
                || isBitSet(35);
    }

    public final void markShot() {
        alive = clock.getElapsed();
    }

    // type 0 and 3 fire one side at a time, 1 and 2 fire both sides with different cooldowns.
    public final void fire(int nowMs, int dx, int type) {
        int elapsed = nowMs - delay;
        int spread = timesFour(homeBase.getSpreadAngle());
        int gapFront = timesFour(20);
        if (type == 0) {
            if (elapsed > 150 * 3) {
                fireTriple(dx, spread, gapFront);
                delay = nowMs;
            }
        } else if (type == 1) {
            fireIfReady(nowMs, dx, spread, gapFront, elapsed, 150 * 3);
        } else if (type == 2) {
            fireIfReady(nowMs, dx, spread, gapFront, elapsed, 130 * 2);
        } else if (type == 3) {
            fireTriple(dx, spread, gapFront);
        }
    }

    private final void fireIfReady(int nowMs, int dx, int spread, int gapFront, int elapsed, int interval) {
        if (elapsed > interval) {
            app.trySetState(12);
            fireRight(dx, spread, gapFront);
            fireLeft(dx, spread, gapFront);
            delay = nowMs;
        }
    }

    private final void fireTriple(int dx, int spread, int gapFront) {
        app.trySetState(12);
        if (idleFlag) {
            fireRight(dx, spread, gapFront);
        } else {
            fireLeft(dx, spread, gapFront);
        }
    }

    private final void fireLeft(int dx, int spread, int gapFront) {
        createChildItem(homeBase, pack(-spread + dx, gapFront), homeBase.angle, stripHeight, (byte) 10, true);
        idleFlag = true;
    }

    private final void fireRight(int dx, int spread, int gapFront) {
        createChildItem(homeBase, pack(spread + dx, gapFront), homeBase.angle, stripHeight, (byte) 10, true);
        idleFlag = false;
    }

    public static final void animateShot(Actor s, int nowMs, int dx, int dry) {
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
            boolean dirChanged;
            if (dx > 0 && dry < 0 || dx < 0 && dry > 0) {
                s.variant = 2;
            } else if (dx == 0) {
                dirChanged = s.variant != 2;
                if (dirChanged) {
                    if (nowMs - s.lastHitTime > 100) {
                        int passTime = dx != 0 ? clamp(dx, -1, 1) : (s.variant > 2) ? -1 : 1;
                        s.variant = (byte) clamp(s.variant + passTime, 0, 5 - 1);
                        s.lastHitTime = nowMs;
                    }
                }
            } else {
                dirChanged = !((s.variant == 0) || (s.variant == 5 - 1));
                if (dirChanged) {
                    if (nowMs - s.lastHitTime > 100) {
                        int passTime = dx != 0 ? clamp(dx, -1, 1) : (s.variant > 2) ? -1 : 1;
                        s.variant = (byte) clamp(s.variant + passTime, 0, 5 - 1);
                        s.lastHitTime = nowMs;
                    }
                }
            }
        }
    }

    public final void createEnemy() {
        int level = app.currentLevel();
        timer = 0;
        hitFlag = false;
        immuneTime = 4000;
        target = 0;
        hitFlag2 = true;
        ytotal = eighthWidth;
        currentTile = new Actor(app);
        currentTile.setKindAndPower((byte) 16, (byte) 12);
        int px = high(homeBase.position);
        if (level == 5) {
            px += randomInt(2) == 0 ? -500 : 500;
        }
        int py = low(homeBase.position) + eighthWidth;
        currentTile.setup((byte) (currentTile.flags | 2), (short) difficulty, (short) 90, false, pack(px, py));
        currentTile.health = 40;
        currentTile.stage = -1;
        currentTile.spawn();
        app.checked = true;
        app.energyMax = currentTile.health;
        app.energy = currentTile.health;
    }

    public final void updateEnemy(Actor s) {
        if (difficulty == 0) {
            if (MenuController.getState() == 41) {
                s.spread = 20;
            } else {
                s.spread = 0;
            }
        }
        final int level = app.currentLevel();
        s.advance();
        final int time = clock.getElapsed();
        // Pick a new horizontal target from time to time.
        if (time - itemCount > immuneTime) {
            if (level == 6) {
                target = 0;
            } else {
                target = (short) (randomInt(panelWidth) - panelWidth / 2);
            }
            itemCount = time;
        }

        final int x = high(s.position);
        int dx = 0;
        if (x > target) {
            dx = max(-15, target - x);
        } else if (x < target) {
            dx = min(15, target - x);
        }
        // Bob up and down between eighthWidth and quarterHeight2.
        short nlc = ytotal;
        if (level == 6 && app.scrollSpeed < 3) {
            ytotal = (short) ((180 * ytotal + 20 * eighthHeight) / 200);
        } else if (hitFlag2) {
            ytotal = (short) (nlc + (level == 6 ? 1 : 4));
            if (ytotal > quarterHeight2) {
                ytotal = (short) (nlc - (level == 6 ? 2 : 4));
                hitFlag2 = false;
            }
        } else {
            ytotal = (short) (nlc - (level == 6 ? 2 : 4));
            if (ytotal < eighthWidth) {
                ytotal = (short) (nlc + (level == 6 ? 1 : 4));
                hitFlag2 = true;
            }
        }
        long pos = pack(high(s.position) + dx, low(s.position) + ytotal - nlc);
        s.moveActorTo(s, pos);
        animateShot(s, clock.getElapsed(), dx, animIndex);
        animIndex = (short) dx;
        updateDanger(s, dx, time);
    }

    public final void updateDanger(Actor s, int dx, int time) {
        int xd = time - timer;
        if (hitFlag && xd > 1500 && randomInt(10) > 2) {
            int spread = timesFour(s.getSpreadAngle());
            int i2 = -spread + dx;
            int lpr = timesFour(30);
            createChildItem(s, pack(i2, lpr), s.angle, stripHeight, (byte) 10, true);
            createChildItem(s, pack(spread + dx, lpr), s.angle, stripHeight, (byte) 10, true);
            app.gap += 2;
            timer = time;
        }
    }

    public final void addTime(int ms) {
        immuneTime = (short) clamp(immuneTime + ms, 300, 4000);
    }
}
