/**
 * Game entities whose byte kind selects their behaviour through switches and kind predicates. They
 * sit in a doubly linked list that Main owns and keeps sorted by category. update runs act, which
 * resolves a death once, moves shots, steps wave enemies, follows a target or stays put, then
 * fires timedUpdate for timed actors after more than 75 ticks. Moves go through moveActorTo, whose
 * isBlocked scan filters pairs with the static targetMatrix, tests distance with inRange and lets
 * interact pick damage, capture, repel, attack or collection. Static activeCount and pendingCount
 * are shared by all actors and cap spawnChildAt.
 */
public class Actor {
  /**
   * Set by activate and cleared by deactivate; the neighbour searches skip inactive nodes, and
   * setPosition only re-sorts an active actor.
   */
  public boolean active;
  public boolean timed;
  public Main game;
  private Actor prev;
  /**
   * Raw list links whose neighbours may be inactive, so traversal goes through findActivePrev and
   * findActiveNext.
   */
  private Actor next;
  /**
   * Tick of the last timedUpdate fire, or of the last update for an untimed actor.
   */
  private int lastTime;
  /**
   * Shared by every actor: raised in activate and lowered in deactivate; above 25 it stops
   * spawnChildAt.
   */
  public static int activeCount;
  /**
   * Width and height come from one packed constant through Main.unpackW and Main.unpackH, then
   * Main.toFixed.
   */
  public static final int screenWidthFixed = Main.toFixed(Main.unpackW(15728940L));
  public static final int screenHeightFixed = Main.toFixed(Main.unpackH(15728940L));
  /**
   * Two 32-bit halves packed in one long; projectPosition steps the upper and lower halves
   * separately, and act compares Main.low of it with scrollY.
   */
  public long position;
  /**
   * Indexed in getSideOffset by the distance of variant from 2: variant 2 reads index 0, variants
   * 1 and 3 read index 1, and variants 0 and 4 read index 2.
   */
  public static final byte[] sideOffsetsA = new byte[] { 6, 5, 3 };
  public static final byte[] sideOffsetsB = new byte[] { 8, 6, 4 };
  public static final byte[] sideOffsetsC = new byte[] { 10, 8, 4 };
  // Indexed [kind of one actor][kind of the other]; true when the pair can interact.
  public static boolean[][] targetMatrix;
  public byte kind;
  public short angle = 0;
  public short speed = 0;
  public byte health;
  public byte flags;
  public byte halfSize;
  /**
   * Set together with halfSize in setKindAndSize as Main.timesFour of it; collision distances read
   * it through getEffectiveRadius.
   */
  public byte radius;
  public byte phase;
  /**
   * -1 never expires; otherwise checkExpired compares it with the clock time since birthTime.
   */
  public int lifetime;
  public int birthTime;
  /**
   * Set by resolveDeath so that a dead actor is resolved only once; reset clears it.
   */
  public boolean used;
  public long lastPosition;
  /**
   * Raised when a kind 7 sprite first pauses in takeDamage and lowered in onRemoved; above 4 it
   * stops spawnChildAt.
   */
  public static byte pendingCount;
  /**
   * Parent position minus spawn position, fixed in spawnChildAt; advance subtracts it from the
   * target's position on each step.
   */
  public long followOffset;
  /**
   * Followed by advance while it has health; interact ignores a kind 18 that has one, and applyHit
   * points a shielded player at itself.
   */
  public Actor target;
  /**
   * -1 after reset; spawnChildAt sets it to the clock time at which the child was made.
   */
  public int attachTime;
  /**
   * Damage that a shot deals on a hit in interact and tryCapture.
   */
  public byte amount;
  public int lastHitTime;
  /**
   * For kinds where usesVariantFrame holds, picks the animation frame, the side offset and a
   * smaller collision radius.
   */
  public byte variant;
  /**
   * markHit acts only while this is -1, recording lastHitTime and moving it to 0; reset leaves it
   * as it is.
   */
  public byte stage;
  public boolean stunned;

  public final void setNext(Actor next) {
    this.next = next;
  }

  public final void setPrev(Actor prev) {
    this.prev = prev;
  }

  /**
   * Walks back recursively past inactive nodes, one call per skipped node, and returns null at the
   * list's head.
   */
  public final Actor findActivePrev() {
    if (this.prev == null) return null;
    if (this.prev.active) return this.prev;
    return this.prev.findActivePrev();
  }

  public final Actor findActiveNext() {
    if (this.next == null) return null;
    if (this.next.active) return this.next;
    return this.next.findActiveNext();
  }

  public final void remove() {
    this.game.removeActor(this.self());
  }

  /**
   * Setting lastTime here stops a timed actor firing timedUpdate on its first update.
   * activeCount feeds the cap in spawnChildAt.
   */
  public final void activate() {
    this.active = true;
    this.lastTime = this.currentTime();
    this.onEnter();
    this.onChanged();
    activeCount++;
  }

  /**
   * Only prev is cleared here; next keeps its old node.
   */
  public final void deactivate() {
    this.active = false;
    this.prev = null;
    this.onExit();
    activeCount--;
  }

  /**
   * Runs act first, then fires timedUpdate only for timed actors once more than getMaxDelay
   * ticks have passed since the last fire. Untimed actors keep lastTime current, so switching
   * timed on later does not fire at once.
   */
  public final void update() {
    this.act();
    int now = this.currentTime();
    if (!this.timed) {
      this.lastTime = now;
      return;
    }
    int maxDelay = this.getMaxDelay();
    if (now - this.lastTime > maxDelay) {
      this.timedUpdate();
      this.lastTime = now;
    }
  }

  public final Actor self() {
    return this;
  }

  public final int currentTime() {
    return this.game.currentTick();
  }

  /**
   * Keeps the list ascending by category. The actor moves only when its next active neighbour has
   * a lower category or its previous one a higher category. For example, category 6 followed by
   * category 4 is unlinked and handed to moveInList with both old neighbours.
   */
  public final void reorderInList() {
    Actor before = this.findActivePrev();
    Actor after = this.findActiveNext();
    int category = this.getCategory();
    if (!(after != null && after.getCategory() < category || before != null && before.getCategory() > category)) return;
    this.game.unlinkActor(this.self());
    this.game.moveInList(this.self(), before, after);
  }

  /**
   * Either side may be null, which leaves that end unlinked.
   */
  public static final void linkNodes(Actor first, Actor second) {
    if (first != null) {
      first.setNext(second);
    }
    if (second != null) {
      second.setPrev(first);
    }
  }

  /**
   * Sets the position first, then hands the actor to Main.addActor; spawn uses this to bring in an
   * inactive actor.
   */
  public final void moveTo(long aPosition) {
    this.setPosition(aPosition);
    this.game.addActor(this.self());
  }

  /**
   * An unchanged position returns at once, and an inactive actor only stores it. An active one is
   * re-sorted and reported to Main.reposition with its old position.
   */
  public final void setPosition(long pos) {
    if (this.position == pos) return;
    long oldPos = this.position;
    this.position = pos;
    if (!this.active) {
      return;
    }
    this.reorderInList();
    this.game.reposition(this.self(), oldPos);
    this.onChanged();
  }

  public final void onChanged() {
  }

  /**
   * The pair is near when within the sum of both effective radii plus range, measured from pos
   * rather than from this actor's position; an inactive other is never in range.
   */
  public final boolean inRange(Actor other, long pos, int range) {
    if (!other.active) {
      return false;
    }
    return Main.isNear(other.position, pos, this.getEffectiveRadius() + other.getEffectiveRadius() + range);
  }

  public Actor(Main aGame) {
    super();
    this.game = aGame;
    this.timed = false;
  }

  /**
   * Leaves kind, size, lifetime and health as they are; setKindAndSize and reset set those.
   */
  public final void setup(byte aFlags, short aSpeed, short aDirection, boolean aTimed, long aPosition) {
    this.flags = aFlags;
    this.speed = aSpeed;
    this.angle = aDirection;
    this.timed = aTimed;
    this.position = aPosition;
  }

  /**
   * A size of -128 means derive it from the frame: half the smaller side plus one, so a 20 by 14
   * frame gives 8. A kind with no frame index (-1) keeps halfSize 0.
   */
  public final void setKindAndSize(byte k, byte p) {
    this.kind = k;
    byte resolved = 0;
    if (p == -128) {
      int index = Main.frameForKind(k);
      if (index != -1) {
        resolved = (byte)(Main.min(this.game.getFrameWidth(index) / 2, this.game.getFrameHeight(index) / 2) + 1);
      }
    } else {
      resolved = p;
    }
    this.halfSize = resolved;
    this.radius = (byte)Main.timesFour(resolved);
  }

  public final void setKind(byte k) {
    this.setKindAndSize(k, (byte)-128);
  }

  /**
   * Kinds outside 0 to 26 give -1, which is below every listed category, so reorderInList sorts
   * them first.
   */
  public final byte mapKindToCategory(byte kindValue) {
    switch (kindValue) {
      case 0: case 1: case 2: case 3: case 4: case 5: case 7: case 8: case 9: {
        return 6;
      }
      case 6: {
        return 4;
      }
      case 10: case 11: case 12: case 13: case 14: {
        return 7;
      }
      case 15: {
        return 8;
      }
      case 16: {
        return 9;
      }
      case 17: {
        return 10;
      }
      case 18: {
        return 11;
      }
      case 19: {
        return 14;
      }
      case 20: {
        return 1;
      }
      case 21: {
        return 2;
      }
      case 22: {
        return 3;
      }
      case 23: {
        return 5;
      }
      case 24: {
        return 15;
      }
      case 25: {
        return 12;
      }
      case 26: {
        return 13;
      }
    }
    return -1;
  }

  /**
   * Health goes back to 1. Setting pauseStart to -1 on a PathSprite lets the next takeDamage pause
   * a kind 7 again. Kind, flags, lifetime and variant are kept.
   */
  public final void reset() {
    this.angle = 0;
    this.speed = 0;
    this.health = 1;
    this.birthTime = 0;
    this.phase = 0;
    this.used = false;
    this.followOffset = 0L;
    this.target = null;
    this.attachTime = -1;
    this.stunned = false;
    this.lastHitTime = 0;
    if (this instanceof PathSprite) {
      ((PathSprite)this).pauseStart = -1;
    }
  }

  /**
   * Stamps birthTime for checkExpired and getAge; an actor that is already active is not added
   * again.
   */
  public final void spawn() {
    this.birthTime = this.currentTime();
    this.phase = (byte)Main.randomInt(127);
    if (!this.active) {
      this.moveTo(this.position);
    }
  }

  /**
   * Removes the actor from Main first, then undoes one counter for its kind. A paused PathSprite
   * (pauseStart above 0) lowers pendingCount before any kind check, and so do kinds 26 and 23.
   * Kind 15 on level 6 sets pickupDue at random; on other levels it restarts the pickup cycle at
   * the current clock time.
   */
  public final void onRemoved() {
    this.remove();
    if (this instanceof PathSprite && ((PathSprite)this).pauseStart > 0) {
      --pendingCount;
      return;
    }
    if (this.kind == 26 || this.kind == 23) {
      --pendingCount;
      return;
    }
    if (this.kind == 15) {
      if (this.game.currentLevel() == 6) {
        this.game.pickupDue = Main.randomInt(2) == 0;
      } else {
        this.game.resetPickupCycle(this.game.clock.getElapsed());
      }
      --this.game.pickupCount;
      return;
    }
    if (this.kind == 16) {
      this.game.companion = null;
      return;
    }
    if (this.kind == 6) {
      if (this == this.game.currentTarget) {
        this.game.currentTarget = null;
      }
      return;
    }
    if (this.kind == 10) {
      --this.game.playerShotCount;
      return;
    }
    if (this.kind == 14) {
      --this.game.aimedShotCount;
      return;
    }
    if (this.kind == 12) {
      --this.game.enemyShotCount;
      return;
    }
  }

  /**
   * Only actors that pass this run the isBlocked scan in moveActorTo.
   */
  public final boolean canCollide() {
    return this.kind == 17 || Actor.isShot(this.kind) || Actor.isWaveEnemy(this.kind) || Actor.isItem(this.kind) || this.kind == 15 || this.kind == 6 || this.kind == 16 || this.kind == 18 || this.kind == 19;
  }

  /**
   * Integer arithmetic: radius 10 gives 15 for kind 17 under a shield, 5 for variants 0 and 4, and 7
   * for variants 1 and 3.
   */
  public final int getEffectiveRadius() {
    if (this.kind == 17 && this.game.shieldLevel > 0) {
      return this.radius * 3 / 2;
    }
    if (Actor.usesVariantFrame(this.kind)) {
      switch (this.variant) {
        case 0: 
        case 4: {
          return this.radius / 2;
        }
        case 1: 
        case 3: {
          return this.radius * 3 / 4;
        }
      }
    }
    return this.radius;
  }

  /**
   * Interactions happen only in menu states 13 and 33, and never when either side has zero health.
   */
  public boolean tryInteract(Actor other) {
    int state = MenuController.getState();
    if (state != 13 && state != 33) {
      return false;
    }
    if (this.health == 0 || other.health == 0) {
      return false;
    }
    return this.interact(other);
  }

  /**
   * Runs on the moving actor with the actor it touched; true keeps the mover in place for this
   * step. A player shot that hits an offensive kind damages it and is removed. An enemy shot asks
   * the other actor to capture it. A wave enemy or kind 15 attacks anything except a player shot,
   * and takes a player shot's damage without blocking. An item goes to Main.collect when touched
   * by kind 17 or 16.
   */
  private final boolean interact(Actor other) {
    byte otherKind = other.kind;
    if (Actor.isPlayerShot(this.kind)) {
      if (Actor.isOffensive(otherKind)) {
        if (otherKind == 18 && other.target != null) {
          return false;
        }
        other.takeDamage(this, this.amount, true);
        return true;
      }
    } else if (Actor.isEnemyShot(this.kind)) {
      return other.tryCapture(this);
    }
    if (Actor.isWaveEnemy(this.kind) || this.kind == 15) {
      // Two kind 15 actors pass through each other.
      if (otherKind == 15 && this.kind == 15) {
        return false;
      }
      if (!Actor.isPlayerShot(otherKind)) {
        return other.tryAttack(this);
      }
      this.takeDamage(other, other.amount, true);
      return false;
    }
    if (Actor.isItem(this.kind)) {
      if (otherKind == 17 || otherKind == 16) {
        return this.game.collect(other, this);
      }
    } else {
      if (this.kind == 19) {
        other.takeDamage(this, 10, true);
        return true;
      }
      if (this.kind == 16) {
        return other.tryRepel(this);
      }
    }
    return false;
  }

  /**
   * Only kinds 17 and 16 absorb an enemy shot: 17 takes the shot's amount and 16 takes 1, and the
   * shot is removed either way.
   */
  public final boolean tryCapture(Actor other) {
    if (this.kind == 17) {
      this.takeDamage(other, other.amount, true);
      return true;
    }
    if (this.kind == 16) {
      this.takeDamage(other, 1, true);
      return true;
    }
    return false;
  }

  /**
   * Kind 17 pays chargeHit and then kills the blocker under option 3 or deals it 30, blocking the
   * move; a wave enemy deals 1 and does not block.
   */
  private final boolean tryRepel(Actor blocker) {
    if (this.kind == 17) {
      this.chargeHit(blocker);
      if (this.game.isOptionOn(3)) {
        blocker.health = 0;
      } else {
        blocker.takeDamage(this, 30, false);
      }
      return true;
    }
    if (Actor.isWaveEnemy(this.kind)) {
      blocker.takeDamage(this, 1, false);
      return false;
    }
    return false;
  }

  /**
   * Enemy shots (isEnemyShot), 18 and 6 return false here and leave both actors unharmed.
   */
  private final boolean tryAttack(Actor attacker) {
    if (this.kind == 17) {
      this.chargeHit(attacker);
      attacker.health = 0;
      this.spawnChildAt(attacker.position, this, (byte)25, (short)500);
    } else {
      if (this.kind == 16) {
        this.game.tryCompanionFire(this.game.companion, 0, this.game.clock.getElapsed());
        this.takeDamage(attacker, attacker.kind == 15 ? 13 : 1, false);
        attacker.health = 0;
        return true;
      }
      if (Actor.isEnemyShot(this.kind) || this.kind == 18 || this.kind == 6) {
        return false;
      }
      // Only kind 15 ramming a wave enemy scores 100; both actors then die.
      if (Actor.isWaveEnemy(this.kind) && attacker.kind == 15) {
        this.game.addScore(100);
      }
      this.health = 0;
      attacker.health = 0;
      this.spawnChildAt(attacker.position, this, (byte)25, (short)500);
    }
    return true;
  }

  /**
   * A positive shieldLevel absorbs the hit instead of damage. Otherwise damage is 20 from kind 15
   * and 24 from others, doubled to 40 or 48 when isDoubled holds.
   */
  private final void chargeHit(Actor attacker) {
    if (this.game.shieldLevel > 0) {
      this.dropShield();
    } else if (this.game.isOptionOn(3)) {
      this.health = 0;
    } else {
      int damage;
      if (attacker.kind == 15) {
        damage = 20;
      } else {
        damage = 24;
      }
      if (this.game.isDoubled()) {
        damage *= 2;
      }
      this.takeDamage(attacker, damage, false);
    }
  }

  /**
   * shieldLevel is left as it is in god mode.
   */
  private final void dropShield() {
    if (!this.game.godMode) {
      this.game.shieldLevel = 0;
    }
  }

  /**
   * Called from update only for timed actors; kinds without a case do nothing.
   */
  public final void timedUpdate() {
    switch (this.kind) {
      case 15: {
        this.game.steerTowardShip(this);
        break;
      }
      case 6: {
        this.game.updateTurret(this, this.game.player.position);
        break;
      }
      case 22: {
        this.game.steerTowards(this);
        break;
      }
      case 18: {
        this.game.steerEnemy(this);
        break;
      }
    }
  }

  public final void onEnter() {
  }

  public final void onExit() {
  }

  /**
   * A dead actor resolves only once: resolveDeath sets used, so isAvailable is false on later
   * calls.
   */
  public final void act() {
    // Only the first matching branch runs. Shots move only while unexpired, and an expired wave
    // enemy with Main.low of its position below scrollY counts as escaped. Kinds 6, 23 and 25
    // reach the last check and never advance; they only age out through checkExpired.
    int now = this.game.clock.getElapsed();
    if (this.health == 0 && this.isAvailable()) {
      this.resolveDeath(now);
      return;
    }
    if (this.kind == 17) {
      this.game.updatePlayer(this, now);
      return;
    }
    if (Actor.isShot(this.kind)) {
      if (!this.checkExpired()) {
        this.moveActorTo(this, this.projectPosition(this));
      }
      return;
    }
    if (Actor.isWaveEnemy(this.kind)) {
      PathSprite sprite = (PathSprite)this;
      if (!this.checkExpired()) {
        sprite.update(now);
        return;
      }
      if (Main.low(this.position) < this.game.scrollY) {
        this.game.onEnemyEscaped();
      }
      return;
    }
    if (this.kind == 18) {
      this.advance();
      return;
    }
    if (this.kind == 16) {
      this.game.updateCompanion(this);
      return;
    }
    if (this.checkExpired() || !Actor.isMovable(this.kind)) {
      return;
    }
    this.advance();
  }

  public int getCategory() {
    return this.mapKindToCategory(this.kind);
  }

  public final int getMaxDelay() {
    return 75;
  }

  /**
   * Filled once from the static initialiser, so canTarget reads a table instead of calling
   * canInteract for each pair.
   */
  private static final void initTable() {
    targetMatrix = new boolean[20][20];
    byte first = 0;
    while (first <= 19) {
      byte second = 0;
      while (second <= 19) {
        Actor.targetMatrix[first][second] = Actor.canInteract(first, second);
        ++second;
      }
      ++first;
    }
  }

  /**
   * Row aKind is the moving actor in canReach, so the table is not symmetric: a player shot
   * reaches kind 18, but kind 18 does not reach player shots.
   */
  private static final boolean canInteract(byte aKind, byte bKind) {
    if (aKind == 17) {
      return Actor.isEnemyShot(bKind) || Actor.isWaveEnemy(bKind) || Actor.isItem(bKind) || bKind == 15 || bKind == 16 || bKind == 18 || bKind == 19;
    }
    if (Actor.isPlayerShot(aKind)) {
      return Actor.isOffensive(bKind);
    }
    if (Actor.isEnemyShot(aKind)) {
      return bKind == 17 || bKind == 16;
    }
    if (Actor.isWaveEnemy(aKind)) {
      return Actor.isWaveEnemy(bKind) || bKind == 17 || bKind == 16 || Actor.isPlayerShot(bKind) || bKind == 15 || bKind == 19;
    }
    if (aKind == 6) {
      return Actor.isPlayerShot(bKind) || bKind == 19;
    }
    if (aKind == 16) {
      return bKind == 17 || Actor.isWaveEnemy(bKind) || Actor.isEnemyShot(bKind) || Actor.isItem(bKind) || bKind == 18 || bKind == 15 || bKind == 19;
    }
    if (Actor.isItem(aKind)) {
      return bKind == 17 || bKind == 16;
    }
    if (aKind == 18) {
      return bKind == 17 || bKind == 16;
    }
    if (aKind == 19) {
      return Actor.isWaveEnemy(bKind) || bKind == 17 || bKind == 16 || bKind == 6 || bKind == 15;
    }
    if (aKind == 15) {
      return bKind == 17 || bKind == 16 || Actor.isWaveEnemy(bKind);
    }
    return false;
  }

  /**
   * Reads targetMatrix[other][own]; canReach calls other.canTarget(this), so the mover's kind
   * picks the row. Kinds above 19 never match.
   */
  public final boolean canTarget(Actor other) {
    byte otherKind = other.kind;
    byte ownKind = this.kind;
    if (otherKind > 19 || ownKind > 19) {
      return false;
    }
    return targetMatrix[otherKind][ownKind];
  }

  /**
   * Scans from Main.getFirstActor through active successors and stops at the first pair whose
   * interaction returns true. Each pair in reach before that one has still interacted during the
   * scan.
   */
  public final boolean isBlocked(long pos) {
    Actor other = this.game.getFirstActor();
    while (other != null) {
      if (other != this && this.canReach(other, pos)) {
        return true;
      }
      other = other.findActiveNext();
    }
    return false;
  }

  public final boolean canReach(Actor other, long pos) {
    if (!other.canTarget(this)) {
      return false;
    }
    boolean reach = this.inRange(other, pos, 0);
    if (reach) {
      return this.tryInteract(other);
    }
    return reach;
  }

  /**
   * Steps along angle by the scaled range, then sideways by the scaled side offset: at angle plus 90
   * when fromRight holds, otherwise at angle plus 270 when fromLeft holds. fromRight wins over fromLeft;
   * with both false there is no sideways step.
   */
  public final long computeOffset(boolean fromRight, boolean fromLeft, int angle) {
    int direction;
    // The forward and sideways distances are scaled through Main.timesFour in the same way as
    // radius.
    long result = Main.addPolar(0L, angle, Main.timesFour(this.getRange()));
    int scale = Main.timesFour(this.getSideOffset());
    if (fromRight) {
      // For example, angle 300 gives (300 + 90) % 360 = 30.
      direction = (angle + 90) % 360;
    } else if (fromLeft) {
      direction = (angle + 270) % 360;
    } else {
      direction = -1;
    }
    if (direction != -1) {
      result = Main.addPolar(result, direction, scale);
    }
    return result;
  }

  /**
   * Kinds without a case get range 0.
   */
  public final int getRange() {
    switch (this.kind) {
      case 17: {
        return 20;
      }
      case 16: {
        return 30;
      }
      case 7: {
        return 4;
      }
      case 8: 
      case 9: {
        return 14;
      }
      case 6: {
        return 11;
      }
    }
    return 0;
  }

  /**
   * For example, kind 8 at variant 0 reads sideOffsetsB[2], which is 4, and kind 7 at variant 2
   * reads sideOffsetsC[0], which is 10.
   */
  public final int getSideOffset() {
    switch (this.kind) {
      case 17: 
      case 16: {
        return sideOffsetsA[Math.abs(2 - this.variant)];
      }
      case 8: 
      case 9: {
        return sideOffsetsB[Math.abs(2 - this.variant)];
      }
      case 7: {
        return sideOffsetsC[Math.abs(2 - this.variant)];
      }
      case 6: {
        return 3;
      }
    }
    return 0;
  }

  /**
   * used is set before removal; kind 6 is handed back through releaseTurret instead of onRemoved.
   */
  private final void resolveDeath(int now) {
    if (Actor.isWaveEnemy(this.kind)) {
      // Drops, effects and decoys come only from a wave enemy that is on screen; recallSprite runs
      // either way.
      if (this.game.isOnScreen(this)) {
        this.game.dropItem(this.position, ((PathSprite)this).dropKind);
        this.game.spawnEffect(this);
        this.game.trySpawnDecoy(this);
      }
      this.game.recallSprite();
    } else if (this.kind == 17) {
      this.game.addScore(-100);
      this.game.recordDeath(false, this);
      this.game.spawnEffect(this);
      // With lives left, the shield is dropped and weapon level cleared.
      if (this.game.lifeCount > 0) {
        this.dropShield();
        this.game.weaponLevel = 0;
      }
    } else if (this.kind == 6) {
      this.game.spawnEffect(this);
    } else if (this.kind == 15) {
      this.game.spawnEffect(this);
      // Kind 15 dying on level 6 while the companion is on screen spawns three enemies at its
      // position.
      if (this.game.isOnScreen(this.game.companion) && this.game.currentLevel() == 6) {
        for (int i = 0; i < 3; ++i) {
          this.game.spawnEnemy(this.position);
        }
      }
      this.game.dropRandomItem(this.position, (byte)4);
    } else if (this.kind == 18) {
      this.game.spawnEffect(this);
      this.game.adjustRetargetInterval(1000);
      this.game.dropRandomItem(this.position, (byte)3);
    } else if (this.kind == 16) {
      this.game.recordDeath(false, this);
      this.game.spawnEffect(this);
      // The companion's death also zeroes energy, shield and weapon level and kills the player.
      this.game.energy = 0;
      this.game.shieldLevel = 0;
      this.game.player.health = 0;
      this.game.weaponLevel = 0;
    }
    this.used = true;
    this.game.handleBonus(this.kind);
    if (this.kind == 6) {
      this.game.releaseTurret(this);
    } else {
      this.onRemoved();
    }
  }

  // Steps along the actor's angle by its speed, on the upper and lower halves of the packed position.
  public final long projectPosition(Actor self) {
    return Main.pack((int)(self.position >> 32) + Main.sinScaled(self.angle + 90, self.speed), (int)(self.position & 0xffffffffL) + Main.sinScaled(self.angle, self.speed));
  }

  /**
   * The block check uses the current position, not the new one; a blocked mover keeps both
   * position and lastPosition.
   */
  public final void moveActorTo(Actor mover, long aPosition) {
    if (mover.canCollide() && mover.isBlocked(mover.position)) {
      return;
    }
    mover.lastPosition = mover.position;
    mover.position = aPosition;
  }

  /**
   * Follows a living target at the fixed offset followOffset set in spawnChildAt; with no target, or a
   * dead one, it steps straight.
   */
  public final void advance() {
    long next;
    if (this.target != null && this.target.health > 0) {
      next = Main.subFixed(this.target.position, this.followOffset);
    } else {
      next = this.projectPosition(this);
    }
    this.moveActorTo(this, next);
  }

  /**
   * Keeps the actor while Main.inBounds accepts its offsets from 0 and from scrollY within
   * halfSize; otherwise it is removed and true is returned.
   */
  private final boolean removeIfOffScreen() {
    if (Main.inBounds(Main.quarterDiff(Main.high(this.position), 0), Main.negQuarterDiff(Main.low(this.position), this.game.scrollY), this.halfSize)) {
      return false;
    }
    this.onRemoved();
    return true;
  }

  /**
   * A lifetime of -1 never expires; otherwise expiry needs strictly more than lifetime elapsed,
   * e.g. born at 1000 with lifetime 500 it is still alive at 1500. Flag 8 defers to removeIfOffScreen,
   * and flag 0x10 adds an effect before removal.
   */
  private final boolean checkExpired() {
    int now = this.game.clock.getElapsed();
    if (this.lifetime == -1 || now - this.birthTime <= this.lifetime) {
      return false;
    }
    if ((this.flags & 8) != 0) {
      return this.removeIfOffScreen();
    }
    if ((this.flags & 0x10) != 0) {
      this.game.spawnEffect(this);
    }
    this.onRemoved();
    return true;
  }

  /**
   * attacker and damage are not read; only a hit while stage is -1 records a time.
   */
  public void markHit(Actor attacker, int damage) {
    switch (this.stage) {
      case -1: {
        this.lastHitTime = this.game.clock.getElapsed();
        this.stage = 0;
        break;
      }
    }
  }

  /**
   * Option 3 doubles damage to kinds 17 and 16. Kind 17 goes through applyHit; the others take
   * damage only while isOnScreen holds. A surviving target spawns a kind 25 child for 500 at the
   * attacker, except on the first hit to kind 7, which pauses it and counts it in pendingCount
   * instead.
   */
  public final void takeDamage(Actor attacker, int damage, boolean consume) {
    int effective = damage;
    if (this.game.isOptionOn(3) && (this.kind == 17 || this.kind == 16)) {
      effective *= 2;
    }
    boolean justPaused = false;
    // Kind 17 is hit even off screen. Any other kind off screen loses no health and keeps the
    // attacking shot, yet may still spawn a child below.
    if (this.kind == 17) {
      this.applyHit(attacker, effective, consume);
    } else if (this.game.isOnScreen(this)) {
      // Kind 16 loses no health in god mode.
      if (!this.game.godMode || this.kind != 16) {
        this.health = (byte)Main.max(0, this.health - effective);
      }
      if (this.kind == 7) {
        PathSprite sprite = (PathSprite)this;
        if (sprite.pauseStart < 0) {
          sprite.pauseStart = this.game.clock.getElapsed();
          ++pendingCount;
          justPaused = true;
        }
      } else if (this.kind == 16) {
        this.game.energy = this.health;
      }
      if (consume) {
        attacker.onRemoved();
      }
    }
    if (this.health > 0 && !justPaused) {
      this.spawnChildAt(attacker.position, this, (byte)25, (short)500);
    }
  }

  /**
   * A positive shieldLevel shields: it drops by one unless in god mode, an attacking shot (isShot) is
   * turned into kind 13 or 11, and its angle is reversed, e.g. 300 becomes 120.
   */
  private final void applyHit(Actor attacker, int damage, boolean consume) {
    Actor self = this;
    if (self.game.shieldLevel > 0) {
      if (!self.game.godMode) {
        self.game.shieldLevel--;
      }
      if (Actor.isShot(attacker.kind)) {
        if (attacker.kind == 14) {
          attacker.kind = 13;
        } else {
          attacker.kind = 11;
        }
        self.target = self;
      }
      attacker.angle = (short)((attacker.angle + 180) % 360);
    } else {
      self.health = (byte)Main.max(0, self.health - damage);
      // Any unshielded hit sets finished, even one that leaves health above 0.
      self.game.finished = true;
      if (self.health > 0) {
        self.markHit(attacker, 10);
      }
      if (consume) {
        attacker.onRemoved();
      }
    }
  }

  /**
   * No child is made above 4 pending or 25 active actors. The child keeps its offset from parent
   * in followOffset and follows it through advance.
   */
  public final void spawnChildAt(long aPosition, Actor parent, byte type, short life) {
    if (pendingCount > 4 || activeCount > 25) {
      return;
    }
    // The child copies the parent's speed and angle. With flags 0, checkExpired removes it without
    // the off-screen check or effect once more than life has passed.
    Actor child = this.game.createCountedItem(type);
    child.speed = parent.speed;
    child.angle = parent.angle;
    child.position = aPosition;
    child.lifetime = life;
    child.flags = 0;
    child.followOffset = Main.subFixed(parent.position, aPosition);
    child.target = parent;
    child.attachTime = this.game.clock.getElapsed();
    child.spawn();
  }

  /**
   * Variant kinds return -1 once used. Flags are tested in the order 1, 2, 4. Flag 4 maps angle
   * onto the frame count, so angle 270 with 8 frames gives 6. Otherwise -1 means no frame.
   */
  public int getAnimationFrame() {
    if (Actor.usesVariantFrame(this.kind)) {
      if (!this.isAvailable()) {
        return -1;
      }
      return this.variant;
    }
    if ((this.flags & 1) != 0) {
      return this.game.clock.getElapsed() - this.birthTime;
    }
    if ((this.flags & 2) != 0) {
      return 0;
    }
    if ((this.flags & 4) != 0) {
      int count = this.game.getFrameCount(Main.frameForKind(this.kind));
      if (count == 1) {
        return 0;
      }
      return this.angle * count / 360;
    }
    return -1;
  }

  public final int getAge() {
    return this.currentTime() - this.birthTime;
  }

  public final boolean isAvailable() {
    return !this.used;
  }

  public static final boolean usesVariantFrame(byte kindValue) {
    return kindValue == 17 || kindValue == 16 || Actor.isWaveEnemy(kindValue);
  }

  public static final boolean isMovable(byte kindValue) {
    return kindValue != 6 && kindValue != 23 && kindValue != 25;
  }

  public static final boolean isEnemyShot(byte kindValue) {
    return kindValue == 12 || kindValue == 14;
  }

  public static final boolean isAimedShot(byte kindValue) {
    return kindValue == 13 || kindValue == 14;
  }

  public static final boolean isPlainShot(byte kindValue) {
    return kindValue == 10 || kindValue == 12 || kindValue == 11;
  }

  public static final boolean isPlayerShot(byte kindValue) {
    return kindValue == 10 || kindValue == 13 || kindValue == 11;
  }

  /**
   * The union of isPlayerShot and isEnemyShot. Kind 13 is a player shot and 14 an enemy shot, and
   * both are aimed; applyHit turns 14 into 13 and other shots into 11, so a reflected shot becomes
   * a player shot.
   */
  public static final boolean isShot(byte kindValue) {
    return kindValue == 10 || kindValue == 11 || kindValue == 12 || kindValue == 14 || kindValue == 13;
  }

  public static final boolean isOffensive(byte kindValue) {
    return Actor.isWaveEnemy(kindValue) || kindValue == 15 || kindValue == 18 || kindValue == 6;
  }

  /**
   * act and resolveDeath cast these kinds to PathSprite.
   */
  public static final boolean isWaveEnemy(byte kindValue) {
    return kindValue == 9 || kindValue == 8 || kindValue == 7;
  }

  public static final boolean isItem(byte kindValue) {
    return kindValue == 4 || kindValue == 2 || kindValue == 3 || kindValue == 5 || kindValue == 1 || kindValue == 0;
  }

  static {
    // Builds targetMatrix at class load, before any canTarget call.
    Actor.initTable();
  }
}
