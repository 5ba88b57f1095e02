import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static Main instance;
    public Graphics graphics;
    public int status;
    private int[] buffer = new int[72];
    private int cursor;
    private boolean enabled = true;
    private final int[] slots = new int[18];
    private boolean paused;
    private boolean running;
    private int selected = -1;
    private String text;
    private static byte[][] resources = new byte[4][];
    private long startTime;
    private long lastTime;
    private long elapsed;
    private long pauseTime;
    public int[] levelScores = new int[6];
    public int bonus = 0;
    public GameClock clock = new GameClock(Engine.getTimeSource());
    private boolean loaded;
    private final Effect[] effects = new Effect[7];
    private static final byte[] PNG_END_CHUNK = toBytes("IEND");
    private static int seed;
    public int selectedLevel;
    private int delay;
    private int retries;
    public boolean started = false;
    private int phase = 0;
    private byte[] data;
    public final Main self = this;
    public static final short PLAYER_KIND;
    public static final short BULLET_KIND;
    public static final short SHIELD_KIND;
    public byte scrollSpeed = 4;
    public int scrollY;
    public short[][] stars;
    public static int[] palette;
    public byte shieldLevel;
    public byte escortHealth;
    public byte difficulty;
    public int[][] grid;
    public static final short EXPLOSION_KIND;
    public byte remainingTargets;
    public Entity selectedEntity;
    public static byte[] levelData;
    public static final short MINE_KIND;
    public int[] highScores;
    public int score;
    public char[] nameChars = new char[7];
    public char[] codeChars = new char[7];
    private static final short BOSS_KIND;
    public int timer;
    private boolean soundOn;
    public int lastShockwaveTime;
    public Entity player;
    public byte weaponLevel;
    public boolean keepWeapon = false;
    public byte spreadLevel;
    public static final short DRONE_KIND;
    public Entity companion;
    public boolean enemyAlert;
    public static final short ENEMY_KIND;
    public int lastEnemySpawn;
    /**
     * Milliseconds between level 5 enemy spawns; shrinks with each spawn.
     */
    public int enemySpawnInterval = 3000;
    public int stunTime;
    public static final short PICKUP_KIND;
    public int pickupCycleStart;
    public boolean pickupDue;
    public byte maxPickups;
    public byte pickupCount;
    public short pickupInterval;
    private boolean pickupWarned;
    public boolean trackPlayer;
    public Wave nextWave;
    public byte waveGroups;
    public byte waveMembers;
    public static final short SPAWN_DISTANCE;
    public boolean[] unlocked = new boolean[6];
    public int lastCheckTime;
    public int flashStart;
    /**
     * 0 means the level is not ending; otherwise the time the end began.
     */
    public int endTime;
    public boolean quitRequested;
    public boolean visible;
    public short bonusValue;
    public static String[] strings;
    private int pending;
    private int keyCode;

    public final Entity spawnEnemy(long position) {
        // At most 4 enemies of type 18 exist at once.
        if (countOfType(18) >= 4) {
            return null;
        }
        // The spawn time is stamped before allocation, so a failed allocation still waits a full
        // interval before the next try.
        lastEnemySpawn = clock.now();
        Entity enemy = allocEnemy();
        if (enemy == null) {
            return null;
        }
        int initialAngle = 0;
        int lane = random(4);
        switch (lane) {
            case 0:
                enemy.heading = (short) (random(50) + 220);
                break;
            case 1:
                enemy.heading = (short) (random(50) + 130);
                break;
            case 2:
                enemy.heading = (short) (random(50) + 40);
                break;
            case 3:
                // Lane 3 yields headings from -25 to 24; other lanes stay within 40 to 269.
                enemy.heading = (short) (random(50) - 25);
                break;
            default:
                break;
        }
        // Long.MIN_VALUE means: place the enemy at the chosen lane
        enemy.init((byte) (enemy.flags | 2), ENEMY_KIND, (short) initialAngle, true, position == Long.MIN_VALUE ? lanePosition(lane, 0, scrollY) : position);
        enemy.health = 1;
        enemy.activate();
        // Each spawn shortens the gap by 100 ms down to a floor of 1000, so from 3000 the floor is
        // reached after 20 spawns.
        if (enemySpawnInterval > 1000) {
            enemySpawnInterval -= 100;
        }
        adjustBonus(-1000);
        if (self.currentLevel() != 6) {
            enemyAlert = true;
        }
        return enemy;
    }

    public final void steerEnemy(Entity enemy) {
        // With no companion, latched enemies are killed instead of left holding on.
        if (companion == null) {
            if (enemy.target != null) {
                enemy.health = 0;
            }
            return;
        }
        if (enemy.target != null) {
            int now = clock.now();
            // A latched enemy first hits 3000 ms after capture, then at most every 2000 ms,
            // costing 2 damage and 2000 bonus each time.
            if (now - enemy.captureTime > 3000 && now - enemy.lastHitTime > 2000) {
                enemy.target.damage(enemy, 2, false);
                enemy.lastHitTime = now;
                adjustBonus(-2000);
            }
            return;
        }
        if (enemy.stunned) {
            // Both values are averaged without wrapping, so each call halves the gap to scroll
            // speed and to heading 90, e.g. 10 becomes 50, then 70.
            enemy.speed = (short) ((enemy.speed + scrollSpeed) / 2);
            enemy.heading = (short) ((enemy.heading + 90) / 2);
        }
        // even-indexed enemies chase the player, odd ones the companion
        int chasePlayer = enemy.index % 2 == 0 ? 1 : 0;
        long offset = delta(chasePlayer != 0 ? player.position : companion.position, enemy.position);
        int dx = getX(offset);
        int dy = getY(offset);
        int distance = sqrt(dx * dx + dy * dy);
        // Only enemies older than 3000 ms can latch, and only inside the target's radius; a
        // latched enemy stops and keeps its offset from the target.
        if (enemy.age() > 3000 && distance < (chasePlayer != 0 ? player.radius : companion.radius)) {
            enemy.speed = 0;
            enemy.offset = offset;
            enemy.target = chasePlayer != 0 ? player : companion;
            enemy.captureTime = clock.now();
        } else {
            int angle = angleOf(offset);
            int turn = angleDiff(enemy.heading, angle);
            // Turns a sixth of the gap per call. Integer division means a gap under 6 degrees
            // gives no turn, and adding 360 keeps the result non-negative for headings as low as
            // lane 3's -25.
            enemy.heading = (short) ((360 + enemy.heading + turn / 6) % 360);
        }
    }

    public final boolean tryStunNearby() {
        boolean stunnedAny = stunNearby();
        if (stunnedAny) {
            // stunTime is set only on success, so a miss starts no ring and no removal.
            stunTime = clock.now();
        }
        return stunnedAny;
    }

    public final boolean stunNearby() {
        boolean stunnedAny = false;
        int playerX = toScreenX(getX(player.position), 0);
        int playerY = toScreenY(getY(player.position), scrollY);
        for (Entity entity = firstEntity(); entity != null; entity = entity.next()) {
            if (entity.type == 18 && entity.active) {
                int entityX = toScreenX(getX(entity.position), 0);
                int entityY = toScreenY(getY(entity.position), scrollY);
                int dx = playerX - entityX;
                int dy = playerY - entityY;
                // Distance is measured in screen coordinates; only active type-18 entities within
                // 120 are stunned.
                if (sqrt(dx * dx + dy * dy) < 120) {
                    entity.stunned = true;
                    stunnedAny = true;
                }
            }
        }
        return stunnedAny;
    }

    public final void removeStunned() {
        for (Entity entity = firstEntity(); entity != null; entity = entity.next()) {
            if (entity.type == 18 && entity.active && entity.stunned) {
                entity.health = 0;
            }
        }
        stunTime = -1;
    }

    public final Entity findEnemy() {
        for (Entity entity = firstEntity(); entity != null; entity = entity.next()) {
            if (entity.type == 18) {
                return entity;
            }
        }
        return null;
    }

    public final void drawStunWave(int now, int inner, int outer) {
        if (now - stunTime < 1000) {
            drawRing(inner, outer, toScreenX(getX(player.position), 0), toScreenY(getY(player.position), scrollY) + 5, 10, 16777215, 39423);
        }
    }

    public final void resetPickupCycle(int now) {
        pickupCycleStart = now;
        // Each cycle has an even chance of producing a pickup.
        pickupDue = random(2) == 0;
        pickupWarned = false;
    }

    public final Entity spawnPickup(int lane) {
        if (pickupCount >= maxPickups) {
            return null;
        }
        Entity pickup = allocPickup();
        if (pickup == null) {
            return null;
        }
        // The count rises only when the returned slot was not already active, so reusing a live
        // pickup is not counted twice.
        if (!pickup.active) {
            pickupCount++;
        }
        pickup.init((byte) (pickup.flags | 4 | 0x10), PICKUP_KIND, (short) random(360), true, lanePosition(lane, 0, scrollY));
        pickup.setSize((byte) 15, (byte) 11);
        pickup.lifetime = 10500;
        pickup.health = 1;
        pickup.activate();
        return pickup;
    }

    public final void updatePickups() {
        int now = clock.now();
        int remaining = pickupInterval - (now - pickupCycleStart);
        // The warning plays once per cycle, when a due pickup is less than 1500 ms away.
        if (!pickupWarned && pickupDue && remaining < 1500) {
            self.playSound(15);
            pickupWarned = true;
        }
        if (now - pickupCycleStart < pickupInterval) {
            return;
        }
        // A due pickup spawns only in state 13 and below the cap, in lane 1, 2 or 3; the cycle
        // restarts either way.
        if (pickupDue && pickupCount < maxPickups && Engine.getState() == 13) {
            int lane = random(3);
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

    public final void steerTowardShip(Entity entity) {
        if (entity.health == 0) {
            return;
        }
        Entity ship = trackPlayer ? player : companion;
        if (ship != null) {
            int angle = angleOf(delta(ship.position, entity.position));
            if (angle != entity.heading) {
                int turn = angleDiff(entity.heading, angle);
                // Turns a fifth of the gap per call; a gap under 5 degrees gives no turn.
                entity.heading = (short) ((360 + entity.heading + turn / 5) % 360);
            }
        }
    }

    public final void drawTargetBrackets(int now) {
        if (maxPickups <= 0) {
            return;
        }
        // With no pickups out, brackets show only during the 1500 ms warning before a due pickup.
        if (pickupCount == 0) {
            int remaining = pickupInterval - (now - pickupCycleStart);
            if (!pickupDue || remaining <= 0 || remaining > 1500 || Engine.getState() != 13) {
                return;
            }
        }
        Entity ship = trackPlayer ? player : companion;
        int margin = ship.halfSize + 5;
        int centerX = toScreenX(getX(ship.position), 0);
        int centerY = toScreenY(getY(ship.position), scrollY);
        int left = centerX - margin;
        int right = centerX + margin;
        int top = centerY - margin;
        int bottom = centerY + margin;
        // Always 8.
        int length = max(4, 8);
        // dark outline first, then the blinking bracket on top
        graphics.setColor(0);
        graphics.fillRect(left - length + 2 - 1, top - 1, length + 2, 4);
        graphics.fillRect(left - 1, top + 2 - length - 1, 4, length - 2 + 2);
        graphics.fillRect(right - 2, bottom - 2 - 1, 4, length + 2);
        graphics.fillRect(right - length + length, bottom - 2 - 1, length - 2 + 2, 4);
        graphics.setColor(blinkColor(16776960, clock.now(), 3));
        graphics.fillRect(left - length + 2, top, length, 2);
        graphics.fillRect(left, top + 2 - length, 2, length - 2);
        graphics.fillRect(right - 2 + 1, bottom - 2, 2, length);
        graphics.fillRect(right - length + 1 + length, bottom - 2, length - 2, 2);
    }

    public final void drawStars(int time, short[][] starField, int color, int size, int speedDivisor, boolean boxes) {
        graphics.setColor(color);
        short[] xs = starField[0];
        short[] ys = starField[1];
        int shift = time / speedDivisor;
        // Higher detail levels skip stars: level 0 draws all, level 1 every second one.
        int step = Entity.detailLevel + 1;
        for (int index = xs.length - 1; index >= 0; index -= step) {
            short x = xs[index];
            // Star y wraps every 300 units of shift, so the field repeats once time advances by
            // 300 times speedDivisor.
            int y = (ys[index] + shift) % 300 - 243;
            if (boxes) {
                graphics.drawRect(x, y, size, size);
            } else {
                graphics.drawLine(x, y, x, y + size);
            }
        }
    }

    public static final void initStars(short[][] starField) {
        int index = 0;
        short[] xs = starField[0];
        short[] ys = starField[1];
        // Four quarters: x from 0 to 119 or -119 to 0, and y from -243 to -94, or 150 higher up
        // for the second pair.
        for (; index < xs.length / 4; index++) {
            xs[index] = (short) (random(240) / 2);
            ys[index] = (short) (random(300) / 2 - 243);
        }
        for (; index < xs.length / 2; index++) {
            xs[index] = (short) (-random(240) / 2);
            ys[index] = (short) (random(300) / 2 - 243);
        }
        for (; index < xs.length * 3 / 4; index++) {
            xs[index] = (short) (random(240) / 2);
            ys[index] = (short) (random(300) / 2 - 243 - 150);
        }
        for (; index < xs.length; index++) {
            xs[index] = (short) (-random(240) / 2);
            ys[index] = (short) (random(300) / 2 - 243 - 150);
        }
    }

    public final int typeColor(int type) {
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

    public final void drawRadarDot(int x, int y, Entity entity, int time) {
        graphics.setColor(blinkColor(typeColor(entity.type), time, 3));
        isBlinking(entity.type);
        graphics.fillRect(x - 5 + 3, y - 5 + 3, 5, 5);
    }

    public final boolean collect(Entity ship, Entity item) {
        int state = Engine.getState();
        // Items are collected only in states 13 and 33; a false return leaves the item in place.
        if (state != 13 && state != 33) {
            return false;
        }
        switch (item.type) {
            case 0:
                // Type 16 ships cannot take items 0, 1 or 3.
                if (ship.type == 16) {
                    return false;
                }
                upgradeWeapon();
                if (spreadLevel < 2) {
                    spreadLevel++;
                }
                break;
            case 1:
                if (ship.type == 16) {
                    return false;
                }
                if (weaponLevel < 3) {
                    weaponLevel = 3;
                }
                break;
            case 2:
                self.applyPowerUp(false, ship);
                break;
            case 3:
                if (ship.type == 16) {
                    return false;
                }
                if (self.shieldLevel < 16) {
                    // Adds 12, capped at 16: 10 becomes 16.
                    self.shieldLevel = (byte) min(self.shieldLevel + 12, 16);
                }
                break;
            case 4:
                if (ship.type == 17) {
                    // Type 17 ships cap health at 32, all others at 40; 35 becomes 40.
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
                spawnEffect(item.position, (short) 90, (byte) 24);
                break;
            default:
                break;
        }
        self.playSound(14);
        // Item 5 scores 250, every other item 5.
        if (item.type == 5) {
            addScore(250);
        } else {
            addScore(5);
        }
        item.remove();
        return true;
    }

    public final void dropItem(long position, byte item) {
        // -1 means no drop; itemForCode maps code 0 and unknown codes to it.
        if (item == -1) {
            return;
        }
        Entity drop = allocItem(item);
        drop.init((byte) 9, (short) 2, (short) 270, false, position);
        drop.health = 1;
        drop.lifetime = 10000;
        drop.activate();
    }

    public final void dropRandomItem(long position, byte fallback) {
        int index = 0;
        // Only 7 of the 14 outcomes drop anything, and case 5 only on levels 5 and 6, so at least
        // half of all calls drop nothing.
        switch (random(14)) {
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
                    int level = self.currentLevel();
                    if (level != 5 && level != 6) {
                        break;
                    }
                    dropItem(position, (byte) 3);
                    break;
                }
            case 6:
                // The fallback may be -1, which drops nothing.
                dropItem(position, fallback);
                break;
            default:
                break;
        }
    }

    public static final byte itemForCode(int code) {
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
        // Once an end time is set, no more waves launch.
        if (self.endTime > 0) {
            return false;
        }
        if (nextWave == null) {
            return false;
        }
        nextWave.activate();
        nextWave.spawnMembers();
        nextWave.release();
        // Launches the rest of the current group before reading ahead to the next wave.
        while (waveMembers > 0) {
            Wave member = readWave();
            member.activate();
            member.spawnMembers();
            member.release();
        }
        nextWave = readWave();
        return true;
    }

    public final Wave readWave() {
        // When the current group runs out, the next group's member count is read from the stream;
        // this call's record takes one of those members at once.
        if (waveGroups == 0) {
            if (waveMembers == 0) {
                return null;
            }
            waveMembers--;
        } else if (waveMembers == 0) {
            waveGroups--;
            waveMembers = (byte) self.readWaveByte();
            waveMembers--;
        } else {
            waveMembers--;
        }
        Object result = null;
        byte kind = self.waveData[self.wavePos++];
        byte itemCode = self.waveData[self.wavePos++];
        // Wave records are signed bytes, so stored values above 127 read as negative. X is scaled
        // by 240/176, e.g. 11 becomes 150; the *60/60 on the timing fields cancels, leaving tenths
        // of a second turned into milliseconds.
        int x = self.waveData[self.wavePos++] * 10 * 240 / 176;
        int y = self.readWaveByte() * 16 / 16;
        byte flags = self.waveData[self.wavePos++];
        int speed = self.waveData[self.wavePos++] * 100 * 60 / 60;
        short pause = (short) (self.waveData[self.wavePos++] * 100 * 60 / 60);
        long start = pack(x, y);
        Wave wave = createWave(waveKind(kind), itemForCode(itemCode), start, speed, pause);
        byte pointCount = self.waveData[self.wavePos++];
        int[][] path = new int[3][pointCount];
        for (int point = 0; point < pointCount; point++) {
            path[0][point] = self.waveData[self.wavePos++] * 100 * 60 / 60;
            path[1][point] = self.waveData[self.wavePos++] * 10 * 240 / 176;
            // Path entries are triples of time, x and y; y scales by 300/190, e.g. 19 becomes 30.
            path[2][point] = self.waveData[self.wavePos++] * 300 / 190;
        }
        wave.setPath(path);
        // A record with flags above 3 is still fully read, so the stream stays aligned, but it is
        // dropped and the next record returned in its place.
        if (flags > 3) {
            wave = readWave();
        }
        return wave;
    }

    private final byte waveKind(byte kind) {
        switch (kind) {
            // Maps stored kinds 0, 1 and 2 to 9, 7 and 8; any other value gives -1.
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
        return getInt(bytes, offset);
    }

    public final int readHalf(byte[] bytes, int offset) {
        return getShort(bytes, offset);
    }

    public final void stopAll() {
        stopMusic();
        stopVibration();
    }

    public final void playSound(int sound) {
        try {
            // Sound failures are swallowed so they cannot interrupt the game.
            startSound(sound);
        } catch (Exception ignored) {}
    }

    public final void stopSound() {
        try {
            haltSound();
        } catch (Exception ignored) {}
    }

    public final boolean isQuitRequested() {
        return quitRequested;
    }

    public final void startEffect() {
        int quality = getQuality();
        Effect effect = currentEffect();
        int frame = Engine.getFrame();
        // Only qualities 0, 1 and 4 start the effect; other values leave it idle.
        switch (quality) {
            case 0:
                effect.start(60, frame);
                break;
            case 1:
                effect.start(120, frame);
                break;
            case 4:
                effect.start(15, frame);
                break;
            default:
                break;
        }
    }

    public final void update() {
        started = true;
        // Ticking first makes every time read in this frame agree.
        clock.tick();
        int now = clock.now();
        int level = self.currentLevel();
        if (Engine.getState() == 13) {
            // A quit request returns before scrolling, so nothing moves on that frame.
            if (isQuitRequested()) {
                Engine.setState(29);
                return;
            }
            if (self.newRecord) {
                Engine.setState(36);
                self.newRecord = false;
            }
            // Level-end checks run at most once every 2300 ms, so completion and defeat states lag
            // by up to that much.
            if (now - lastCheckTime > 2300) {
                checkLevelEnd(now, level);
                lastCheckTime = now;
            }
        }
        scrollY += scrollSpeed;
        // launch queued waves once the scroll position reaches them
        while (player.isAlive()) {
            Entity wave = self.nextWave;
            // The low 32 bits of a packed position hold y. Waves launch only while the player
            // lives, once that y comes within SPAWN_DISTANCE of the scroll position; a refused
            // launch ends the loop.
            if (wave == null || (int) (wave.position & 0xffffffffL) - scrollY >= SPAWN_DISTANCE || !launchWave()) {
                break;
            }
        }
        updateEntities();
        if (flashStart != -1) {
            int sinceFlash = now - flashStart;
            if (sinceFlash > 1000) {
                flashStart = -1;
            } else if (sinceFlash > 333) {
                clearEnemies();
            }
        }
        // Stunned enemies die 1000 ms after the stun, the same span the ring is drawn for; -1
        // means no stun pending.
        if (stunTime != -1 && now - self.stunTime > 1000) {
            removeStunned();
        }
        updateCollisions();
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
                // Level 6 runs the pickup cycle only while still scrolling.
                if (scrollSpeed != 0) {
                    updatePickups();
                }
                break;
            default:
                break;
        }
        if (self.saveRequested) {
            self.save();
        }
    }

    public void useShockwave() {
        // The 1500 ms cooldown, the 3 shield cost (floored at 0) and the bonus apply only when
        // something was actually stunned.
        if (clock.now() - lastShockwaveTime > 1500 && self.tryStunNearby()) {
            self.playSound(16);
            self.shieldLevel = (byte) max(self.shieldLevel - 3, 0);
            lastShockwaveTime = clock.now();
            self.adjustBonus(4000);
        }
    }

    private void updateLevel5(int now) {
        if (now - lastEnemySpawn > enemySpawnInterval && companion != null && self.nextWave != null) {
            spawnEnemy(Long.MIN_VALUE);
        }
    }

    private void updateLevel4(int now) {
        // Runs once per level: endTime stays nonzero after this, and checkLevel4 completes the
        // level 2000 ms later.
        if (endTime == 0 && remainingTargets == 0) {
            clearEnemies();
            removeType(6);
            removeType(23);
            endTime = now;
        }
        updatePickups();
        if (self.nextWave == null && maxPickups == 0 && findBoss() == null) {
            // Once waves and boss are gone, allows 2 pickups; the cycle start is set 7000 ms
            // ahead, so the first spawn comes about 7100 ms later.
            maxPickups = 2;
            pickupInterval = 100;
            pickupCycleStart = clock.now() + 7000;
        }
    }

    private void updateLevel3(int now) {
        if (endTime == 0 && self.escortHealth <= 0) {
            // Losing the escort also kills the player, and the level fails 2000 ms later through
            // checkLevel3.
            player.health = 0;
            clearEnemies();
            removeType(23);
            endTime = now;
        }
    }

    private void checkLevelEnd(int now, int level) {
        if (Engine.getState() != 13) {
            return;
        }
        if (player.health == 0) {
            // A dead player goes to state 33 with no continues left, else to 31.
            if (self.continues == 0) {
                Engine.setState(33);
            } else {
                Engine.setState(31);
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
        // Level 6 completes only when scrolling has stopped and no targets remain with the escort
        // alive.
        if (escortHealth > 0 && scrollSpeed == 0 && remainingTargets <= 0) {
            completeLevel();
        } else if (escortHealth <= 0) {
            Engine.setState(31);
        }
    }

    private void checkLevel5() {
        if (isLevelCleared() && findEnemy() == null) {
            completeLevel();
        } else if (self.escortHealth <= 0) {
            Engine.setState(31);
        }
    }

    private void checkLevel4(int now) {
        if (endDelayPassed(now)) {
            completeLevel();
        }
    }

    private void checkLevel2() {
        // Level 2 also waits for all pickups to be gone.
        if (isLevelCleared() && pickupCount == 0) {
            completeLevel();
        }
    }

    private void checkLevel3(int now) {
        // Completes only if the escort was never lost, since losing it sets endTime.
        if (isLevelCleared() && escortHealth > 0 && endTime == 0) {
            completeLevel();
        } else if (endDelayPassed(now)) {
            Engine.setState(31);
        }
    }

    private boolean isLevelCleared() {
        return self.nextWave == null && findBoss() == null;
    }

    private boolean endDelayPassed(int now) {
        return endTime > 0 && now - endTime > 2000;
    }

    public final void onIdle() {}

    public final void completeLevel() {
        addScore(250);
        Engine.setState(32);
    }

    public final void resetGame() {
        resetScore();
        resetPlayer();
        resetEntities();
        self.resetEffects();
        resetWaves();
        for (int index = 0; index < effectCount(); index++) {
            resetEffect(index);
        }
        resetStars();
        resetTimers();
        resetInput();
        self.resetLevel();
        initLevel();
    }

    public final void playMenuSound() {
        playSound(1);
    }

    public final void unlockNextLevel() {
        int next = nextLevel(levelAt(selectedLevel));
        if (next != -1) {
            unlocked[next] = true;
        }
        if (!keepWeapon) {
            weaponLevel = 0;
        }
        self.saveProgress();
        self.showLevelComplete();
    }

    public final void restartLevel() {
        // Below level 5, restarting moves the selection on to the next level; spread always
        // resets, weapon unless keepWeapon is set.
        if (levelAt(selectedLevel) < 5) {
            int next = nextLevel(levelAt(selectedLevel));
            if (next != -1) {
                selectedLevel = rankOf(next);
            }
        }
        if (!keepWeapon) {
            weaponLevel = 0;
        }
        spreadLevel = 0;
    }

    public final int firstUnlocked() {
        for (int index = 0; index < unlocked.length; index++) {
            if (unlocked[index]) {
                return index;
            }
        }
        return -1;
    }

    public final int lastAvailable() {
        int last = -1;
        for (int level = 0; level < 6; level++) {
            if (isLevelAvailable(level)) {
                last = level;
            }
        }
        return last;
    }

    public final int levelAt(int rank) {
        int level;
        // Rank drops on every step, including steps over unavailable levels, and the walk stops at
        // the first available level once rank reaches 0.
        for (level = 0; !isLevelAvailable(level) || rank > 0; level = nextLevel(level), rank--) {}
        return level;
    }

    public final int rankOf(int level) {
        // Counts available levels up to and including the given one, minus 1: with only 0 and 2
        // available, rankOf(2) is 1 and rankOf(1) is 0.
        int rank = -1;
        for (int candidate = 0; candidate < 6; candidate++) {
            if (isLevelAvailable(candidate)) {
                rank++;
            }
            if (level == candidate) {
                break;
            }
        }
        return rank;
    }

    public final int currentLevel() {
        // Levels are numbered from 1 here; levelAt counts from 0.
        return levelAt(selectedLevel) + 1;
    }
}
