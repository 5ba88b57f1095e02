import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
	
	public static Main instance;

	public Graphics graphics;
	public int frameCount2;
	public int height;

	private int flags = 0;
	private boolean firstRun = true;
	private final int[] slotValues = new int[18];
	
	private int pendingTrack = -1;
	private String currentPath; 
	
	private static Random random = new Random();
	private int counter;
	private long elapsedTime;
	private long startTime;
	private long deadline;

	public int[] values = new int[6];
	public Clock clock = new Clock(MenuController.timeBase());
	private int tickCount;
	private final Unit[] units = new Unit[7];
	private static int sharedCounter;
	private Image[] images;
	
	public final Main app = this;
	
	public static final byte[] startColors;
	public static final byte[] emptyBytes4;
	public static final byte[] dataSeg;
	public static final byte[] emptyBytes6;
	public static final byte[] altStartColors;
	public static final byte[] altEndColors;
	public static final short cellHeight;
	
	public byte difficulty = 4;
	public int angle;
	public short[][] bodyData;
	public int lastSpawnTime;
	public int scale;
	public static int[] bucketTimes;
	public short energyBar;
	public short ammoBar;
	public short healthBar;
	public boolean checked;
	public byte ammoMax;
	public byte ammoCapacity = 16;
	public byte energy;
	public byte energyMax;
	public int[][] cellGrid;
	public byte fadeLevel;
	public boolean busy;
	public static final short cellSize2;
	public byte activeCount;
	public int selectedLevel;
	public int columns;
	public Actor currentTarget;
	public byte[] pathBytes;
	public short cooldown;
	public static int[] colorIdx;
	public byte[] levelData;
	public int[] objectList;
	public int anchorX;
	public int pulse;
	public int lastStep;
	public byte difficulty2;
	public short scrollSpeed;
	public byte hitCount;
	public int attempts;
	public Actor currentTile;
	public short cameraX;
	public short selectionX;
	public short[][] animFrames;
	public short gap;
	private static final String[] texts;
	private boolean stateFlag;
	
	/**
	 * Moves every body along its heading; bodies leaving the bounds get a new trajectory.
	 */
	public final void updateBodies() {
		for (int i = 0; i < this.bodyData.length; ++i) {
			final short x = this.bodyData[i][0];
			final short y = this.bodyData[i][1];
			final short angle = this.bodyData[i][2];
			final short radius = this.bodyData[i][3];
			long polarPos = addPolar(pack(x, y), angle, radius);
			int nx = high(polarPos);
			int ny = low(polarPos);
			
			// A body that would leave the bounds keeps its old position this step and only gets a
			// new trajectory.
			if (this.isInBounds(nx, ny, this.bodyData[i][4])) {
				this.bodyData[i][0] = (short) nx;
				this.bodyData[i][1] = (short) ny;
			} else {
				this.computeTrajectory(i);
			}
		}
	}

	/**
	 * Spawn Enemy Wave 
	 */
	public final void spawnWave() {
		if (this.bucketTimes == null) {
			// Filled lazily on the first wave; steerTowards reads both entries as its target
			// point.
			this.bucketTimes = (new int[] {
				0, cellHeight / 2
			});
		}
		
		// Settings
		int offset = 24;
		int count = 15;
		// Spawn
		for (int i = 0; i < count; ++i) {
			int perp = app.randomInt(4);
			long starting = app.offsetByDirection(perp, 0, this.angle);
			short flight = (short) randomInt(360);
			
			// Spawn
			this.fireShot(flight, starting);
			
			// Next
			flight = (short) (flight + offset);
		}

		// Each recallSprite call lowers scale by one and stops at 5, so one wave allows at most
		// ten recalls.
		this.scale = 15;
	}

	private void fireShot(short direction, long source) {
		Actor improper = createSimpleItem((byte) 22);
		improper.setup((byte) 4, (short) 10, direction, true, source);
		improper.lifetime = -1;
		improper.spawn();
	}

	/**
	 * Compass Rendering
	 */
	public final void drawCompass() {
		final int time = this.clock.getElapsed();
		final int sx = (int) cosScaled(time / 350 + 180 + 240, 80);
		final int sy = (int) sinScaled(time / 350 + 180 + 240, 100) - 100;
		drawFrame(graphics, 1, sx, sy);
	}

	/**
	 * Seeker AI: turns the actor towards the target point and fires now and then.
	 * @param actor the seeking actor
	 */
	public final void steerTowards(Actor actor) {
		int currentTime = clock.getElapsed();

		// The target point is bucketTimes offset by angle, so bucketTimes must already be set
		// (spawnWave does this) before this runs.
		int tx = bucketTimes[0] - high(actor.position);
		int ty = bucketTimes[1] + angle - low(actor.position);

		// After 10 s alive, each call has a 1 in 30 chance to pick a random heading instead of
		// steering.
		if ((currentTime - actor.birthTime) > 10 * 1000 && randomInt(30) == 0) {
			actor.angle = (short) randomInt(360);
		} else {
			final int desired = angleOf(pack(tx, ty));
			int diff = angleDiff(actor.angle, desired);
			// Turns by a twentieth of the remaining difference per call. Adding 360 keeps the
			// value positive before the modulo, e.g. angle 10, diff -100: (360 + 10 - 5) % 360 =
			// 5.
			actor.angle = (short) ((360 + actor.angle + diff / 20) % 360);
		}

		// The timer restarts every 750 ms even when the coin flip skips the shot, so firing
		// averages one shot per 1.5 s.
		if ((currentTime - this.lastSpawnTime) > 750) {
			if (this.randomInt(2) == 0) {
				this.fireAt(actor);
			}

			this.lastSpawnTime = currentTime;
		}
	}

	private final void fireAt(Actor from) {
		Actor la = this.createCountedItem((byte) 21);
		short angle = (short) this.randomInt(360);
		// Headings 181 to 359 get speed 4; all others get 11.
		short speed = (short) ((angle > 180 && angle < 360) ? 4
				: 11);
		la.setup((byte) 1, speed, angle, false, from.position);
		la.lifetime = 1000;
		la.spawn();
	}

	/**
	 * Recall Spawned Projectiles
	 */
	public final void recallSprite() {
		// At most one wave shot (kind 22) is recalled per call. It is replaced by a kind 21 shot
		// from its position and removed by zeroing its health.
		if (this.scale == 5) {
			return;
		}
		
		Actor actor = this.firstActive();
		
		while (actor != null) {
			if (actor.kind == 22) {
				this.fireAt(actor);
				actor.health = 0;
				this.scale--;
				break;
			}
			
			actor = actor.findActiveNext();
		}
	}


	public final void spawnEffect(Actor target) {
		if (target.kind != 18) {
			// Kind 18 never requests state 13.
			this.app.trySetState(13);
		}
		
		Actor ea = this.app.createCountedItem((byte) 26);
		
		if (target.kind == 17) {
			ea.angle = target.angle;
			ea.spread = target.spread;
		} else if (Actor.isNotNeutral(target.kind)) {
			// The heading and spread come from the last movement step: spread is the length of
			// that step.
			long diff = subFixed(target.position, target.lastPosition);
			ea.angle = (short) angleOf(diff);
			int dx = high(diff);
			int dy = low(diff);
			ea.spread = (short) isqrt(dx * dx + dy * dy);
		} else {
			ea.angle = 0;
			ea.spread = 0;
		}
		
		ea.position = target.position;
		ea.flags = 0;
		ea.target = target;
		
		// The effect counts toward pendingCount, which thins out later effects and caps decoys and
		// events.
		++Actor.pendingCount;
		
		if (target.kind == 17) {
			ea.lifetime = (short) 3000;
		} else {
			ea.lifetime = 1500;
		}
		
		ea.spawn();
	}

	public final void trySpawnDecoy(Actor target) {
		// Decoys stop while more than two effects are pending or more than 20 actors are active.
		if (Actor.pendingCount > 2 || Actor.activeCount > 20) {
			return;
		}

		if (this.randomInt(4) > 0) { // 25% chance
			return;
		}
		
		Actor im = this.app.createCountedItem((byte) 19);
		im.spread = 15;
		im.position = target.position;
		im.angle = (short) this.randomInt(360);
		im.flags = 9;
		
		if (Actor.pendingCount > 1) {
			// Lifetime shrinks with load, e.g. pendingCount 2 gives 1000 ms.
			im.lifetime = (short) (2000 / Actor.pendingCount);
		} else {
			im.lifetime = (short) 2000;
		}
		
		im.spawn();
	}

	/**
	 * Draw Shadow Layer
	 * @param la - Object
	 * @param a - X Point
	 * @param b - Y Point
	 */
	public final void drawShadow(Actor la, int a, int b, int c, int d) {
		this.drawRing(la, a, b, c, d, altStartColors, altEndColors,
				(byte) 0x66, 1);
	}

	/**
	 * Entity Glow Layer
	 * @param la - Object
	 * @param a - X Point
	 * @param b - Y Point
	 */
	public final void drawGlow(Actor la, int a, int b, int c, int d) {
		this.drawRing(la, a, b, c, d, startColors, emptyBytes4, (byte) -1, 4);
	}
	
	/**
	 * Ring Glow Layer
	 * @param la - Object
	 * @param a - X Point, or Integer.MIN_VALUE to use the object's last position
	 * @param b - Y Point
	 * @param e - Start Colors
	 * @param f - End Colors
	 */
	private final void drawRing(Actor la, int a, int b, int c, int d, byte[] e,
			byte[] f, byte g, int h) {
		// r is used as a modulus, so a kind 19 actor must not reach this with lifetime 0.
		int r = la.kind == 19 ? (int) (la.lifetime)
				: 2000;
		
		int c_0, c_1;
		if (a != Integer.MIN_VALUE) {
			c_0 = a;
			c_1 = b;
		} else {
			// last position
			int x = (int) (la.lastPosition >> 32);
			int y = (int) (la.lastPosition & 0xffffffff);
			// camera
			int cx = 0;
			int zx = x - cx;
			int zy = y - this.angle;
			// World to screen: divide by 4 and flip y so larger world y draws higher.
			c_0 = zx >> 2;
			c_1 = -(zy >> 2);
		}
		
		// Spoke count drops as effects pile up but never below 1, e.g. h 4 with pendingCount 2
		// gives 2.
		int s = max(1, h - Actor.pendingCount);

		// Three copies, each a third of r further along in phase and one pixel further along the
		// diagonal.
		int i1 = c % r;
		this.drawArcs(this.graphics, d, c_0 - 1, c_1 - 1, i1, r, 0, s,
				la.birthTime, e, f, g, dataSeg, emptyBytes6);
		i1 = (i1 + r / 3) % r;
		this.drawArcs(this.graphics, d, c_0, c_1, i1, r, 0, s,
				la.birthTime, e, f, g, dataSeg, emptyBytes6);
		i1 = (i1 + r / 3) % r;
		this.drawArcs(this.graphics, d, c_0 + 1, c_1 + 1, i1, r, 0, s,
				la.birthTime, e, f, g, dataSeg, emptyBytes6);
	}

	/**
	 * Draw Trails
	 * @param a - X Point
	 * @param b - Y Point
	 * @param c - duration
	 * @param d - start time
	 */
	public final void drawTrail(int a, int b, int c, int d) {
		int maxAge = c;
		int age = this.clock.getElapsed() - d;
		drawArcs(this.graphics, 3, a, b, age, maxAge, 0, 1, d,
				Main.startColors, emptyBytes4, (byte) -1, dataSeg,
				emptyBytes6);
	}

	/**
	 * Draw Visuals for Items
	 * @param a - X Point
	 * @param b - Y Point
	 * @param c - duration
	 * @param d - start time
	 * @param la - the item
	 */
	public final void drawEntity(int a, int b, int c, int d, Actor la) {
		final int maxAge = c;
		final int age = this.clock.getElapsed() - d;
		
		// Item icon during the first moments
		if (la instanceof Actor && age < 200) {
			final byte kind = la.kind;
			
			// Special kinds show their variant as the frame; others show their remaining time.
			int iconID = Actor.isSpecialKind(kind) ? (int) (la.variant) : la.getTimeLeft();
			
			final int id = this.mapItemType(kind);

			if (this.getFrameObject(id, 0) != null) {
				this.drawFrameAt(this.graphics, id, a, b, iconID);
			}
		}
		
		final int kind = la.kind;
		// Kinds 16 and 17 always get full detail. Others lose dots and spokes as pendingCount
		// rises, keeping at least 3 spokes.
		final int s = (kind == 17 || kind == 16) ? 7 : (kind == 18 ? 3
				: 7);
		final int sResiduals = (kind == 17 || kind == 16) ? 11 : (max(0, 11 - Actor.pendingCount));
		final int sDrops = (kind == 17 || kind == 16) ? 6 : (max(3, 6 - Actor.pendingCount));

		drawArcs(this.graphics, s, a, b, age, maxAge, sResiduals, sDrops, d,
				Main.startColors, emptyBytes4, (byte) -1, dataSeg,
				emptyBytes6);
	}
	
	/**
	 * Draws the spoke bursts and trailing dots of an effect.
	 * @param g target graphics
	 * @param s scale
	 * @param a X Point
	 * @param b Y Point
	 * @param age time since start
	 * @param maxAge total duration
	 * @param sResiduals number of dots
	 * @param n number of spokes
	 * @param d phase offset
	 * @param startColors spoke base colors
	 * @param endColors spoke fade colors
	 * @param alpha spoke inner color factor
	 * @param e dot base colors
	 * @param f dot fade colors
	 */
	public final void drawArcs(Graphics g, int s, int a, int b, int age,
			int maxAge, int sResiduals, int n, int d, byte[] startColors,
			byte[] endColors, byte alpha, byte[] e, byte[] f) {
		// Draws nothing before the start or during the last 150 ms. Past this point maxAge is at
		// least 150, so the divisions below never divide by zero.
		if (age < 0) {
			return;
		}
		if (maxAge - age < 150) {
			return;
		}

		final int arcDeep = n;

		// Three spoke waves, e.g. for maxAge 2000: n spokes during 0..1500, n-3 during 250..916
		// and n-4 during 500..1500.
		final int firstLength = maxAge * 3 / 4;
		if (age < firstLength) {
			this.drawSpokes(g, a, b, s, age, firstLength, arcDeep, 45 + d,
					startColors, endColors, alpha);
		}
		
		final int secondCount = n - 3;
		if (secondCount > 0) {
			final int secondStart = maxAge / 8;
			final int secondLength = maxAge / 3;
			if (age > secondStart && age < secondStart + secondLength) {
				this.drawSpokes(g, a, b, s, age - secondStart, secondLength,
						secondCount, 130 + d * 2, startColors, endColors, alpha);
			}
		}

		final int thirdCount = n - 4;
		if (thirdCount > 0) {
			final int thirdStart = maxAge / 4;
			final int thirdLength = maxAge / 2;
			if (age > thirdStart && age < thirdStart + thirdLength) {
				this.drawSpokes(g, a, b, s, age - thirdStart, thirdLength,
						thirdCount, 90 + d * 3, startColors, endColors, alpha);
			}
		}

		if (sResiduals > 0) {
			this.drawDots(g, a, b, s, age, maxAge, sResiduals, 45 + d,
					e, f);
		}
	}

	private final void drawSpokes(Graphics g, int a, int b, int s,
			int age, int maxAge, int arcDeep, int d, byte[] e, byte[] f,
			byte alpha) {
		int i2 = 145 + (d % 50);
		int i1 = age * 3 * s / maxAge;

		int i0 = maxAge - age;
		// Each channel runs from e+f at the start down to e at the end. + binds tighter than <<,
		// so every sum is shifted as a whole.
		final int argb1 = (e[0] & 0xff) + i0 * (f[0] & 0xff) / maxAge << 16
				| (e[1] & 0xff) + i0 * (f[1] & 0xff) / maxAge << 8
				| (e[2] & 0xff) + i0 * (f[2] & 0xff) / maxAge;
		// The inner disc color lives only in the red channel, fading as the effect ages.
		final int alpha_color = i0 * alpha / maxAge << 0x10;
		
		final int size1 = 5 * s;
		final int size2 = age < maxAge / 2 ? pingPong(age, maxAge, size1) : size1
				- pingPong(age, maxAge, size1);
		final int diameter = 2 * size2;

		// With few effects pending, all outer discs are drawn before any inner disc, so no
		// neighbour covers an inner disc. Under load, discs are interleaved per spoke.
		if (Actor.pendingCount < 3) {
			g.setColor(argb1);
			for (int i = 0; i < arcDeep; ++i) {
				final int i5 = Main.cosScaled(d + i2 * i, i1);
				final int j1 = 360 * i / arcDeep;
				g.fillArc(a + cosScaled(j1, i5) - size2, b - sinScaled(j1, i5) - size2,
						diameter, diameter, 0, 360);
			}
			g.setColor(alpha_color);
			for (int i = 0; i < arcDeep; ++i) {
				final int i5 = Main.cosScaled(d + i2 * i, i1);
				final int j1 = 360 * i / arcDeep;
				final int j2 = a + cosScaled(j1, i5);
				final int j3 = b - sinScaled(j1, i5);
				int size3 = size2 * age / maxAge;
				g.fillArc(j2 - size3, j3 - size3, size3 * 2, size3 * 2, 0, 360);
			}
		} else {
			for (int i = 0; i < arcDeep; ++i) {
				final int i5 = Main.cosScaled(d + i2 * i, i1);
				final int j1 = 360 * i / arcDeep;
				final int j2 = a + cosScaled(j1, i5);
				final int j3 = b - sinScaled(j1, i5);
				g.setColor(argb1);
				g.fillArc(j2 - size2, j3 - size2, diameter, diameter, 0, 360);
				int size3 = size2 * age / maxAge;
				g.setColor(alpha_color);
				g.fillArc(j2 - size3, j3 - size3, size3 * 2, size3 * 2, 0, 360);
			}
		}
	}

	private final void drawDots(Graphics g, int a, int b, int s,
			int age, int maxAge, int arcDeep, int d, byte[] e, byte[] f) {
		int i1 = 105 + (d % 40);
		int i0 = age * (2 * 8 * s) / maxAge;
		int i2 = maxAge - age;
		final int argb = (e[0] & 0xff) + i2 * (f[0] & 0xff) / maxAge << 16
				| (e[1] & 0xff) + i2 * (f[1] & 0xff) / maxAge << 8
				| (e[2] & 0xff) + i2 * (f[2] & 0xff) / maxAge;
		// The number of dots shrinks during the second half
		final int i5 = age <= maxAge / 2 ? arcDeep
				: arcDeep - (age - maxAge / 2) * arcDeep / (maxAge / 2);
		g.setColor(argb);
		
		for (int i = 0; i < i5; ++i) {
			final int j1 = Main.sinScaled(d + i1 * i, i0);
			final int j2 = 360 * i / arcDeep;
			final int j3 = a + cosScaled(j2, j1);
			final int j4 = b - sinScaled(j2, j1);
		
			// Dot shape depends on scale: a 4 px circle above 8, a 2x2 square from 3 to 8,
			// otherwise a single pixel.
			if (s > 8) {
				g.fillArc(j3 - 2, j4 - 2, 2 * 2, 2 * 2, 0, 360);
			} else if (s > 2) {
				g.fillRect(j3, j4, 2, 2);
			} else {
				g.drawLine(j3, j4, j3, j4);
			}
		}
	}
	
	/**
	 * Battery Function
	 * @param n - Amount to Consume
	 */
	public void consumeEnergy(int n) {
		// Drains only in state 13 and only while energy is positive. A single call may take it
		// below zero.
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
		this.healthBar = this.drawBar(this.app.homeBase.health, (byte) 32,
				12667662448721923L, 12667662448721923L, (0xffcc00), healthBar,
				b, true);
		this.ammoBar = this.drawBar(this.ammoMax, this.ammoCapacity,
				12667705398394883L, 12667705398394883L, (0xff00cc), ammoBar,
				b, true);
		
		// The energy bar is always horizontal and changes color on level 4.
		if (this.checked) {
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
	 * @param lastWLoss - Last Amount
	 * @param b2 - horizontal bar
	 * @return the filled length
	 */
	public final short drawBar(byte current, byte total, long fillIndicator,
			long moveIndicator, int color, short lastWLoss, boolean b, boolean b2) {
		this.applyClip(fillIndicator);

		// The axis length is read while the fill clip is applied.
		final int axisLength = (b2) ? this.frameCount2 : height;

		this.popClipState();

		int p20Length = axisLength / 25;
		
		final int cWidth = axisLength;
		// total must be nonzero. For example ammo 8 of 16 on a 200 px axis fills 100 px.
		final int nWLoss = (int) (current * cWidth / total);
		
		final short wLoss = (short) nWLoss;

		// Draw Background
		this.drawIndexedFrame(moveIndicator, 0);
		
		// Draw Bars
		this.applyClip(fillIndicator);
		
		// Bars Background
		this.fillScreen(0x444455);
		// The fill clip is saved so it can be restored for the frame after the bar is narrowed.
		int cX = this.graphics.getClipX();
		int cY = this.graphics.getClipY();
		int cW = this.graphics.getClipWidth();
		int cH = this.graphics.getClipHeight();
		
		// Horizontal bars fill from the left; vertical bars fill from the bottom.
		if (b2) {
			this.graphics.setClip(0, 0, wLoss, height);
		} else {
			this.graphics.setClip(0, height - wLoss, frameCount2, wLoss);
		}
		
		if (wLoss - nWLoss > p20Length) {
			color = 0xff0000;
		}
		this.fillScreen(color);
		
		// Bars Frame
		this.graphics.setClip(cX, cY, cW, cH);
		this.drawFrameAt(this.graphics, 9, 0, 0, 0);
		this.popClipState();
		return wLoss;
	}
	
	/**
	 * Draw HUD
	 * @param x - Lives
	 */
	public final void drawStatus(int x) {
		this.applyClip(1288505917461L);
		if (this.app.isLoaded) {
			this.fillScreen(0x000000);
		} else {
			this.fillScreen(0x000000);	
		}
		this.popClipState();
		this.drawLives(x);
	}

	/**
	 * Draw Player Lives Information
	 * @param n - Lives
	 */
	public void drawLives(int n) {
		this.drawIndexedFrame(1288505917490L, 0);
		this.applyClip(564238459338772L);
		int x = 0;
		int give = 11 + 1;
		// Full icons for the lives held, then empty icons up to two, 12 px apart.
		for (int i = 0, j = n; i < j; ++i) {
			this.drawFrame(this.graphics, 23, x, 0);
			x += give;
		}
		for (int i = n, j = 2; i < j; ++i) {
			this.drawFrame(this.graphics, 8, x, 0);
			x += give;
		}
		this.popClipState();
	}

	/**
	 * Queue an event item with the default flags and duration
	 * @param event - position
	 */
	public final void queueEvent(long event, byte b) {
		this.addEvent(event, (byte) b, (byte) 8, (short) 3000);
	}

	/**
	 * Set new Item
	 * @param event - position
	 * @param b - amount, nothing is spawned when zero
	 * @param interest - extra flags
	 * @param duration
	 */
	public final void addEvent(long event, byte b, byte interest,
			short duration) {
		// Nothing spawns for amount 0 or while more than two effects are pending.
		if (b != 0 && Actor.pendingCount <= 2) {
			final Actor la = this.createCountedItem((byte) 23);
			final byte flags = (byte) (la.flags | interest);
			la.setup(flags, (short) 0, (short) 0, false, event);
			la.lifetime = duration;
			la.amount = b;
			la.spawn();
			++Actor.pendingCount;
		}
	}

	/**
	 * Record a point in the two-entry ring buffer
	 * @param x
	 * @param y
	 */
	public final void recordPoint(int x, int y) {
		if (this.cellGrid == null) {
			// A fresh grid holds zeros, so unwritten entries are drawn. Only an entry with both
			// coordinates equal to Integer.MIN_VALUE is skipped.
			this.cellGrid = new int[2][2];
		}
		this.cellGrid[this.fadeLevel][0] = x;
		this.cellGrid[this.fadeLevel][1] = y;
		// fadeLevel alternates 0 and 1 and points at the entry to overwrite next.
		this.fadeLevel = (byte) ((this.fadeLevel + 1) % this.cellGrid.length);
	}

	/**
	 * Draw a recorded point
	 * @param i - entry index
	 */
	public final void drawHistoryPoint(int i) {
		if (this.cellGrid == null) {
			return;
		}
		// i must be 0 or 1.
		final int x = this.cellGrid[i][0];
		final int y = this.cellGrid[i][1];
		if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
			return;
		}
		
		int rayX = quarterDiff(x, 0);
		int rayY = negQuarterDiff(y, this.angle);
		this.app.drawBeam(rayX, rayY, rayX + 48, rayY, 6, (0x00ff00), 0);
	}

	/**
	 * Draw Marker
	 * @param x
	 * @param y
	 * @param v
	 */
	public final void drawMarker(int x, int y, int v) {
		if (this.busy) {
			this.app.fire(x, y == this.app.frame ? v : 0, this.app.combo2);
		}
	}

	/**
	 * Set up the slot values
	 * @param allowedItems
	 * @param alreadySatisfiedItems - previous values, or null for defaults
	 * @return number of available slots
	 */
	public final byte initSlots(byte[] allowedItems, byte[] alreadySatisfiedItems) {
		this.activeCount = 0;

		final byte n = this.countAvailable(allowedItems);

		this.pathBytes = new byte[n];
		if (alreadySatisfiedItems == null) {
			this.activeCount = n;
			// Defaults give every slot the value 14 and count all of them active.
			for (int i = this.pathBytes.length - 1; i >= 0; --i) {
				this.pathBytes[i] = 14;
			}
		} else {
			// The previous values must not be longer than n, or arraycopy throws.
			System.arraycopy(alreadySatisfiedItems, 0, this.pathBytes, 0,
					alreadySatisfiedItems.length);
			this.activeCount = this.countPositive(this.pathBytes);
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

	public final byte countAvailable(byte[] needed) {
		byte count = 0;
		for (int i = 0; i < needed.length; ++i) {
			// Maps the byte range -128..127 onto 0..255 before the lookup.
			final int index = needed[i] - -128;
			if (this.app.indexOfInt(colorIdx, index) != -1) {
				++count;
			}
		}
		return count;
	}

	private final Actor createSprite(byte slotIndex) {
		final Actor la = new Actor(this.app);
		// amount holds the slot index and health holds the slot value; releaseSprite writes health
		// back by that index.
		la.amount = slotIndex; // Slot#
		la.setKind((byte) 6);
		la.setup((byte) (la.flags | 4 | 8), (short) 0,
				(short) 0, true, 0L);
		la.lifetime = 1 * 1000;
		return la;
	}

	public final Actor spawnAt(byte slotIndex, int x, int y) {
		final Actor la = createSprite(slotIndex);
		la.position = pack(x, y);
		la.health = this.pathBytes[slotIndex]; // Value
		// A slot with value 0 is marked used at once, so it neither turns nor draws its animation.
		if (la.health == 0) {
			la.used = true;
		}
		la.spawn();
		return la;
	}

	/**
	 * Store the sprite's value back into its slot and release it
	 * @param la
	 */
	public final void releaseSprite(Actor la) {
		this.app.pathBytes[la.amount] = la.health;
		--this.activeCount;
		// On level 4, energy mirrors the number of active slots.
		if (this.app.currentLevel() == 4) {
			this.energy = (byte) this.activeCount;
		}
		// The drop and the event are separate 1 in 3 rolls.
		if (this.randomInt(3) == 0) {
			this.app.spawnRandom(la.position, (byte) 4);
		}
		if (this.currentTarget == la) {
			this.currentTarget = null;
		}
		if (this.randomInt(3) == 0) {
			this.queueEvent(la.position, (byte) (1 + this.randomInt(2)));
		}
	}

	/**
	 * Turn towards the given position and fire a pair of shots after locking on
	 * @param target
	 * @param targetPos
	 */
	public final void updateTarget(Actor target, long targetPos) {
		if (target.used) {
			return;
		}
		final long diff2 = subFixed(targetPos, target.position);
		final int desiredAngle = Main.angleOf(diff2);
		final int currentAngle = target.angle;
		final int diff = Main.angleDiff(currentAngle, desiredAngle);
		// Turns by half the remaining difference per call, wrapped into 0..359.
		target.angle = (short) ((360 + currentAngle + diff / 2) % 360);
		final int currentTime = this.clock.getElapsed();
		// A lock needs no other current target, the cooldown elapsed since the last volley
		// (columns) and a 1 in 3 roll. selectedLevel holds the lock time.
		if (this.currentTarget == null && currentTime - this.columns > this.cooldown && randomInt(3) == 0) {
			this.currentTarget = target;
			this.selectedLevel = currentTime;
		} else if (this.currentTarget == target) {
			// 800 ms after locking, two shots fire at +2 and -2 degrees; +358 is -2 wrapped into
			// 0..359.
			if (currentTime - this.selectedLevel > 800) {
				final int angle = desiredAngle;
				this.app.targetX += 2;
				createChildItem(target, target.computeOffset(true, false, angle),
						(short) ((angle + 2) % 360), Main.cellSize2,
						(byte) 14, false);
				createChildItem(target, target.computeOffset(false, true, angle),
						(short) ((angle + 358) % 360), Main.cellSize2,
						(byte) 14, false);
				this.columns = currentTime;
				this.currentTarget = null;
				// -1 keeps the selectedLevel > 0 check in drawSprite false until the next lock.
				this.selectedLevel = -1;
			}
		}
	}

	/**
	 * Animate Sprite Depending on Value
	 * @param target
	 * @param x
	 * @param y
	 */
	public final void drawSprite(Actor target, int x, int y, int animFrames,
			int animSlot) {
		if (target.used) {
			this.drawFrameAt(this.graphics, 7, x - 7, y - 7, 0);
			return;
		}
		this.drawFrameAt(this.graphics, animSlot, x, y, animFrames);
		if (this.selectedLevel > 0 && target == this.currentTarget) {
		}
	}

	/**
	 * Clear the back buffer and reset the scroll state
	 * @param n
	 */
	public final void resetScene(byte n) {
		final Graphics g = this.app.backBuffer();
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		this.drawSparkles(g, 0, 0, 0, 240, 320, 8, 8, (0x666699));
		this.drawSparkles(g, 0, 0, 1, 240, 320, 8, 8, (0xaaaadd));
		this.pulse = 0;
		this.anchorX = 0;
		this.hitCount = 0;
		this.lastStep = 0;
		this.difficulty2 = n;
	}

	/**
	 * Setup Level
	 * @param bytes
	 */
	public final void setLevelData(byte[] bytes) {
		this.levelData = bytes;
		this.objectList = new int[0];
	}

	/**
	 * Draw Background
	 */
	private final void drawBackdrop() {
		graphics.setColor(0x000000);
		final int y = -259 + divFour(this.angle) % 16;
		// Two copies 320 px apart cover the wrap while pulse runs through 0..319.
		graphics.drawImage(this.app.backdropImage(), -120, y - this.pulse,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.app.backdropImage(), -120, y + (320 - this.pulse),
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Advance to Next Background Frame
	 */
	public final void scrollBackdrop() {
		final int t = divFour(this.angle);
		// Steps once per 16 units of divFour(angle); lastStep stops a repeat while the value stays
		// on the same multiple.
		if (t % 16 != 0 || this.lastStep == t) {
			return;
		}
		this.lastStep = t;
		// Moves pulse back 16 with wrap, e.g. 0 becomes 304. Only the strip at the new pulse is
		// redrawn.
		this.pulse = (320 + this.pulse - 16) % 320;
		final int s = this.pulse;
		final Graphics g = this.app.backBuffer();
		if (this.scrollSpeed > 0) {
			drawStrip(g, s);
		} else {
			drawRow(g, s);
		}
	}
}
