import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{
	public GameCanvas screen;
	public Display display;
	public static Main instance;
	public Graphics graphics;
	public int width;
	public int height;
	private int flags;
	private boolean running = true;
	private boolean musicOn = true;
	private boolean sfxOn = true;
	private final int[] counters = new int[18];
	private final String[] strings = new String[69];
	private String statusText;
	private static Random random = new Random();
	public final byte[] buffer = new byte[12700];
	private static byte[][] chunks = new byte[4][];
	private long elapsedTime;
	private long lastTime;
	public int[] counts = new int[6];
	public int selectedItem = -1;
	private static int[][] lookupTable;
	private final Cell[] objectSlots = new Cell[7];
	private static final byte[] emptyData = toBytes("");
	private static final byte[] iendTag = toBytes("IEND");
	private static int index;
	private int depth;
	private int level;
	// 0 = not started, 1 = running, 2 = paused
	private int spawnIndex = 0;
	private int tick = 0;
	private boolean[] flagArray;
	private byte[] optionIds;
	public final Main app = this;
	public static final byte[] headerData;
	public static final byte[] footerData;
	public static final short stepDown;
	public static final short stepUp;
	public static final short stepRight;
	public static final short stepLeft;
	public byte frame = 4;
	public int fieldHeight;
	public Image upArrow;
	public Image downArrow;
	public short[][] bolts;
	public int delay;
	public static final short capacity;
	public Actor currentTile;
	public static int[] offsetTable;
	public static int[] valueTable;
	public int anchorX;
	public Image[] images;
	public byte mode;
	public int targetIndex;
	public int attempts;
	public Actor currentTarget;
	public short cameraX;
	public short[][] animFrames;
	public PathSprite currentWave;
	public boolean[] keyFlags = new boolean[6];
	public char[] charBuffer = new char[7];

	public void destroyApp(boolean unconditional)
	{
		MenuController.shutdown();
		saveSettings();
		if (MenuController.getState() == 14)
		{
			return;
		}
		saveGame();
		quit();
	}

	public void startApp()
	{
		if (spawnIndex == 0)
		{
			spawnIndex = 2;
			startGame();
			display.setCurrent(screen);
		}
	}

	public void pauseApp()
	{
		pauseGame();
	}

	public final void releaseResources()
	{
		stopSounds();
		getSelf().unloadData();
	}

	public void onReady() {}

	public final synchronized void onSuspend() {}

	public final synchronized void onPause()
	{
		pauseGame();
	}

	public final boolean isRunning()
	{
		return spawnIndex == 2;
	}

	public final void beginGame()
	{
		startGame();
	}

	private final void startGame()
	{
		clearKeys();
		resetTiming();

		if (spawnIndex == 2)
		{
			spawnIndex = 1;
			MenuController.tickClock();
			startTimer();
			resumeTrack();
			resumeGame();
			MenuController.requestRedraw(true);
			screen.repaintScreen();
		}
	}

	private final void pauseGame()
	{
		if (spawnIndex == 1)
		{
			spawnIndex = 2;
			clearKeys();
			resetTiming();
			suspendGame();
			stopCurrentTrack();
			MenuController.requestRedraw(true);
			screen.repaintScreen();
			MenuController.moveDown();
			stopTimer();
			collectGarbage();
		}
	}

	public final synchronized void paintFrame(Graphics g, int x, int y)
	{
		paintContent(g, x, y);
		if (spawnIndex == 2)
		{
			drawPauseBar(g);
		}
	}

	private final void drawPauseBar(Graphics g)
	{
		int v0 = max(44, 106);
		g.setColor(0x000000);
		g.fillRect(0, 320 - v0, 240, v0);
		g.setColor(0xcccccc);
		drawLine(g, 1, 320 - v0 + 2, 238, 320 - v0 + 2);
		g.setFont(getFont());
		String str = splitField("暂停,Pausiert,En pausa,Pause,In pausa", getLanguage(), ',');
		g.drawString(str, 120, 320 - v0 + 6, Graphics.HCENTER | Graphics.TOP);
		g.drawString(splitField("返回,Weiter,Seguir,Reprendre,Riprendi", getLanguage(), ','), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
	}

	public final boolean isOptionOn(int option)
	{
		int slot = optionSlot(option);
		if (slot == -1)
		{
			return false;
		}
		return flagArray[slot];
	}

	public final void toggleOption(int option)
	{
		int slot = optionSlot(option);
		flagArray[slot] = !flagArray[slot];
		if (option == 1)
		{
			setMusicEnabled(flagArray[slot]);
		}
		else if (option == 0)
		{
			setSoundEnabled(flagArray[slot]);
		}
	}

	public final String getOptionLabel(int i)
	{
		switch (optionAt(i))
		{
			case 0:
				return getText(1);
			case 1:
				return getText(2);
			case 2:
				return getText(0);
			case 3:
				return getText(4);
			default:
				return "<invalid option>";
		}
	}

	public final int readOptions(byte[] bs, int i)
	{
		ensureOptionFlags();
		for (int k = 0; k < flagArray.length; k++)
		{
			flagArray[k] = bs[i++] == 1;
			int option = optionAt(k);
			if (option == 1)
			{
				setMusicEnabled(flagArray[k]);
			}
			else if (option == 0)
			{
				setSoundEnabled(flagArray[k]);
			}
		}
		return i;
	}

	public final int writeOptions(byte[] bs, int i)
	{
		for (int k = 0; k < flagArray.length; k++)
		{
			bs[i++] = flagArray[k] ? (byte) 1 : (byte) 0;
		}
		return i;
	}

	private void ensureOptionIds()
	{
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
	public final void toggleSelectedOption()
	{
		int option = optionAt(getSelectedIndex());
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
		MenuController.requestRedraw(true);
	}

	public int optionCount()
	{
		int i = 2;
		i++;
		return i;
	}

	public int optionValue(int i)
	{
		return isOptionOn(optionAt(i)) ? 1 : 0;
	}

	public void ensureOptionFlags()
	{
		if (flagArray == null)
		{
			flagArray = new boolean[optionCount()];
		}
	}

	public final void enableDefaultOptions()
	{
		flagArray[optionSlot(1)] = true;
		setMusicEnabled(true);
		flagArray[optionSlot(2)] = true;
	}

	private final int optionSlot(int option)
	{
		ensureOptionIds();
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
	public static final long movePoint(long point, int angle, int distance)
	{
		return packPoint((int) (point >> 32) + sin(angle + 90, distance), (int) (point & 0xffffffffL) + sin(angle, distance));
	}

	// Signed shortest turn from one angle to another, in degrees
	public static final int angleDiff(int from, int to)
	{
		int i2 = 0;
		int i3 = 0;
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
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0xff00) >> 8;
		int blue = color & 0xff;
		int factor = sin(time / period % 180, 1000);
		return red * factor / 1000 << 16 | green * factor / 1000 << 8 | blue * factor / 1000;
	}

	public static final void writeInt(int value, byte[] bs, int offset)
	{
		bs[offset] = (byte) ((value & ~0xffffff) >>> 24);
		bs[offset + 1] = (byte) ((value & 0xff0000) >>> 16);
		bs[offset + 2] = (byte) ((value & 0xff00) >>> 8);
		bs[offset + 3] = (byte) (value & 0xff);
	}

	public static final int readInt(byte[] bs, int offset)
	{
		byte b1 = bs[offset];
		int i1 = bs[offset + 1];
		int i2 = bs[offset + 2];
		int i3 = bs[offset + 3];
		if (i1 < 0)
		{
			i1 = i1 << 24 >>> 24;
		}
		if (i2 < 0)
		{
			i2 = i2 << 24 >>> 24;
		}
		if (i3 < 0)
		{
			i3 = i3 << 24 >>> 24;
		}
		return b1 << 24 | i1 << 16 | i2 << 8 | i3;
	}

	public static final byte writeString(byte[] bs, int offset, String s)
	{
		byte[] bytes = s.getBytes();
		bs[offset] = (byte) bytes.length;
		offset++;
		System.arraycopy(bytes, 0, bs, offset, bytes.length);
		return (byte) (bytes.length + 1);
	}

	public static final String readString(byte[] bs, int offset)
	{
		byte length = bs[offset];
		offset++;
		return new String(bs, offset, length);
	}

	public static final short readShort(byte[] bs, int offset)
	{
		int i1 = bs[offset];
		int i2 = bs[offset + 1];
		if (i1 < 0)
		{
			i1 = i1 << 24 >>> 24;
		}
		if (i2 < 0)
		{
			i2 = i2 << 24 >>> 24;
		}
		return (short) (i1 << 8 | i2);
	}

	public final int indexOfByte(byte[] bs, int value)
	{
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
		for (Actor actor = firstActor(); actor != null; actor = actor.next())
		{
			if (actor.type == type)
			{
				actor.kill();
			}
		}
	}

	public final int countActorsOfType(int type)
	{
		int count = 0;
		for (Actor actor = firstActor(); actor != null; actor = actor.next())
		{
			if (actor.type == type)
			{
				count++;
			}
		}
		return count;
	}

	public final long offsetPoint(int direction, int x, int y)
	{
		int px = x;
		int py = y;
		switch (direction)
		{
			case 0:
				py += stepDown;
				break;
			case 1:
				px += stepRight;
				break;
			case 2:
				py -= stepUp;
				break;
			case 3:
				px -= stepLeft;
				break;
			default:
				break;
		}
		return packPoint(px, py);
	}

	public static final int toGridX(int value, int origin)
	{
		return value - origin >> 2;
	}

	public static final int toGridY(int value, int origin)
	{
		return -(value - origin >> 2);
	}

	public static final int fromGrid(int value, int origin)
	{
		return (value << 2) + origin;
	}

	public static final int scaleUp(int value)
	{
		return value << 2;
	}

	public static final int scaleDown(int value)
	{
		return value >> 2;
	}

	public final void loadTitleImage()
	{
		if (app.frameImage == null)
		{
			try
			{
				app.frameImage = Image.createImage("/title.png");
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
		app.initImages();
		setImage(i, app.imagePath(i));
	}

	public final void loadStageImage()
	{
		app.initImages();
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

	public static final int animationFor(byte type)
	{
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

	public final Actor spawn(Actor owner, byte type, boolean flag)
	{
		Actor actor = new Actor(app);
		actor.reset();
		actor.owner = owner;
		actor.setType(type);
		switch (type)
		{
			case 10:
				actor.layer = 1;
				break;
			case 12:
				actor.layer = 8;
				break;
			case 14:
				actor.layer = 8;
				break;
			default:
				actor.layer = 1;
				break;
		}
		return actor;
	}

	public final Actor spawnProjectile(Actor source, long offset, short heading, short angleOffset, byte type, boolean flag)
	{
		Actor actor = spawn(source, type, flag);
		actor.setup((byte) (actor.flags | 8), (short) (source.angle + angleOffset), heading, false, translate(source.position, offset));
		actor.speed = 4;
		actor.lifetime = 500;
		if (Actor.isGuided(type)) {}
		if (Actor.isPiercing(type))
		{
			actor.flags |= 2;
		}
		actor.lifetime = 500;
		actor.heading = heading;
		actor.start();
		return actor;
	}

	public final Actor newActor(byte type)
	{
		Actor actor = new Actor(app);
		actor.reset();
		actor.setType(type);
		return actor;
	}

	public final Actor createActor(byte type)
	{
		Actor actor = new Actor(app);
		actor.setType(type);
		actor.reset();
		if ((actor.type == 26 || actor.type == 23) && actor.counted)
		{
			Actor.liveCount--;
		}
		return actor;
	}

	public final PathSprite createSprite(byte type)
	{
		PathSprite sprite = new PathSprite(app);
		sprite.reset();
		sprite.setType(type);
		sprite.pathMode = 2;
		sprite.pathIndex = 0;
		return sprite;
	}

	public final Actor createMarker(byte type)
	{
		int i = -128;
		Actor actor = new Actor(app);
		actor.setTypeVariant(type, (byte) i);
		return actor;
	}

	public final Actor createPlayerActor()
	{
		Actor actor = new Actor(app);
		actor.setTypeVariant((byte) 18, isOptionOn(3) ? (byte) 8 : (byte) 10);
		actor.reset();
		return actor;
	}

	public final Actor createEffect()
	{
		Actor actor = new Actor(app);
		actor.setType((byte) 15);
		return actor;
	}

	public final PathSprite createWaveSprite(byte type, byte kind, long position, int i, short value)
	{
		PathSprite sprite = createSprite(type);
		sprite.setup((byte) (sprite.flags | 2 | 8), (short) 0, (short) 270, false, position);
		sprite.kind = kind;
		if (type == 9)
		{
			sprite.hits = 1;
		}
		else if (type == 8)
		{
			sprite.hits = 1;
		}
		else
		{
			sprite.hits = 2;
		}
		sprite.step = 0;
		sprite.target = -1;
		sprite.lifetime = 4000;
		sprite.type = (short) i;
		sprite.value = value;
		return sprite;
	}

	public final void drawCircle(int x, int y, int color, int size, boolean pulse)
	{
		int d;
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
		beginClip(rect);
		fillClip(color);
		endClip();
	}

	public final void drawTextIn(long rect, int i, String s, int anchor)
	{
		beginClip(rect);
		drawText(i, s, anchor);
		endClip();
	}

	// Draws a two-segment bolt between two points, bent at a random point near the middle
	public final void drawLightning(int x1, int y1, int x2, int y2, int spread, int color1, int color2)
	{
		long mid = movePoint(packPoint((x1 + x2) / 2, (y1 + y2) / 2), nextRandom(360), spread);
		int midX = unpackX(mid);
		int midY = unpackY(mid);
		int color = nextRandom(2) == 0 ? color1 : color2;
		graphics.setColor(color);
		graphics.drawLine(x2, y2, midX, midY);
		graphics.drawLine(midX, midY, x1, y1);
	}

	public final void drawBorderGradient()
	{
		graphics.setColor(2236962);
		int prev = 0;
		for (int x = 0; x < width; x += 3)
		{
			graphics.drawLine(prev, 0, x, 0);
			graphics.drawLine(prev, height - 1, x, height - 1);
			int blueComponent = graphics.getBlueComponent();
			int redComponent = graphics.getRedComponent();
			graphics.setColor(redComponent + 1, graphics.getGreenComponent(), blueComponent + 2);
			prev = x;
		}
		graphics.drawLine(width - 3, 0, width - 1, 0);
		graphics.drawLine(width - 3, height - 1, width - 1, height - 1);
	}

	public final void drawSoftkeyBar(boolean drawBackground, boolean plain, boolean drawLabels)
	{
		beginClip(1288505917461L);
		if (drawBackground)
		{
			if (plain)
			{
				beginClip(1288505917467L);
				fillClip(0);
				endClip();
			}
			else
			{
				graphics.setColor(0);
				graphics.drawLine(0, 0, width, 0);
				graphics.setColor(7820680);
				graphics.drawLine(0, 1, width, 1);
				graphics.setColor(4465237);
				graphics.fillRect(0, 2, width, height - 2);
			}
		}
		if (drawLabels)
		{
			beginClip(1127197002039316L);
			graphics.setColor(16764057);
			String left = MenuController.getSoftkeyLabel(0);
			String right = MenuController.getSoftkeyLabel(1);
			drawText(2, left, 4 | topAnchor());
			drawText(2, right, 8 | topAnchor());
			endClip();
		}
		endClip();
	}

	public final void drawMenu(long rect, boolean flag)
	{
		boolean highlight = false;
		Cell cell = getCell();
		beginClip(rect);
		if (cell.isFixed())
		{
			if (MenuController.needsRedraw() || cell.isDirty())
			{
				fillClip(0);
			}
		}
		else
		{
			fillClip(0);
		}
		cell.paint(graphics, highlight);
		endClip();
		switch (MenuController.currentScreen)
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
		if (downArrow == null)
		{
			downArrow = loadImage("/down.png");
			graphics.drawImage(downArrow, 116, 295, 20);
			System.out.println("mc>>>>>>>>>img");
		}
		else
		{
			graphics.drawImage(downArrow, 121, 295, 20);
		}
	}

	public final void drawUpArrow()
	{
		if (upArrow == null)
		{
			upArrow = loadImage("/up.png");
			graphics.drawImage(upArrow, 105, 295, 20);
		}
		else
		{
			graphics.drawImage(upArrow, 105, 295, 20);
		}
	}

	public final void drawCurtainOpen()
	{
		int elapsed = MenuController.getElapsed();
		long stripe = 15728648L;
		int total = elapsed + MenuController.getRemaining();
		int stripeHeight = rectHeight(stripe);
		drawBlinds(min(stripeHeight * elapsed / (total / 2), stripeHeight), stripe, 15728941L);
	}

	public final void drawCurtainClose()
	{
		int remaining = MenuController.getRemaining();
		long stripe = 15728648L;
		int total = MenuController.getElapsed() + remaining;
		int stripeHeight = rectHeight(stripe);
		drawBlinds(min(stripeHeight * remaining / (total / 2), stripeHeight), stripe, 15728941L);
	}

	private final void drawBlinds(int bandHeight, long stripe, long area)
	{
		beginClip(area);
		int areaHeight = rectHeight(area);
		int stripeHeight = rectHeight(stripe);
		this.graphics.setColor(0);
		for (int y = 0; y < areaHeight; y += stripeHeight)
		{
			this.graphics.fillRect(0, y, width, bandHeight);
		}
		endClip();
	}

	public final void drawWipe(long rect, int offset, boolean reverse)
	{
		int elapsed = MenuController.getElapsed();
		if (elapsed >= offset)
		{
			int progress = elapsed - offset;
			int remaining = MenuController.getRemaining();
			int total = progress + remaining;
			beginClip(rect);
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int left;
			int visibleWidth;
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
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			endClip();
		}
	}

	public final void drawTitledPanel(long rect, long titleRect, String title)
	{
		beginClip(rect);
		drawPanel();
		endClip();
		drawTextIn(titleRect, 1, title, 1 | topAnchor());
	}

	public final int topAnchor()
	{
		return 16;
	}

	private final void drawPanel()
	{
		graphics.setColor(0);
		graphics.drawLine(0, 0, width, 0);
		graphics.drawLine(0, height - 1, width, height - 1);
		graphics.drawLine(0, 0, 0, height - 1);
		graphics.drawLine(width - 1, 0, width - 1, height - 1);
		graphics.setColor(7820680);
		graphics.drawLine(1, 1, width - 2, 1);
		graphics.setColor(4465237);
		graphics.fillRect(1, 2, width - 2, height - 3);
	}

	public final void initBolts()
	{
		if (bolts == null)
		{
			bolts = new short[2][5];
		}
		for (int i = 0; i < bolts.length; i++)
		{
			initBolt(i);
		}
	}

	private final void initBolt(int i)
	{
		long start = app.offsetPoint(nextRandom(4), 0, fieldHeight);
		short x = (short) toGridX(unpackX(start), 0);
		short y = (short) toGridY(unpackY(start), fieldHeight);
		short angle = (short) angleOf(packPoint(nextRandom(240) - 120 - x, nextRandom(300) - 57 - y));
		bolts[i][0] = x;
		bolts[i][1] = y;
		bolts[i][2] = angle;
		int factor = nextRandom(4) + 1;
		bolts[i][3] = (short) (80 / factor);
		bolts[i][4] = (short) (3 * factor);
	}

	public final void drawBolts()
	{
		drawBolt(0, 56576);
		drawBolt(1, 14483456);
	}

	private void drawBolt(int i, int color)
	{
		graphics.setColor(color);
		short x = bolts[i][0];
		short y = bolts[i][1];
		short angle = bolts[i][2];
		short length = bolts[i][4];
		long end = movePoint(packPoint(x, y), angle, length);
		graphics.drawLine(unpackX(end), unpackY(end), x, y);
	}
}
