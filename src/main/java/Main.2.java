import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static Main instance;
    private static int sequence;
    public int cursorX;
    public int cursorY;
    public int scale;
    public boolean blink;
    private final byte[] buffer18 = new byte[18];
    private final Object[] objects = new Object[18];
    private final int[] cellValues = new int[18];
    private Object activeTrack;
    private final String[] labels = new String[69];
    private final int[] trackIds = new int[69];
    /**
     * This is the shared scratch area for readBlock, readImage and loadFontData. Its contents stay
     * valid only until the next read.
     */
    public final byte[] buffer = new byte[12700];
    private byte[] cachedBytes;
    private byte[][] frameData = new byte[38][];
    private Object[] frameObjects = new Object[38];
    public Graphics graphics;
    public int state;
    private int stage;
    private int counter;
    private static byte[][] chunks = new byte[4][];
    private static Font[] fontCache = new Font[4];
    private long elapsedTime;
    private long flagBits;
    private long lastTick;
    private int hudIndex;
    private long startTime;
    private long deadline2;
    public Stopwatch clock = new Stopwatch(Platform.current());

    private static int[][] palette;

    private int currentFont;
    private String currentLabel;
    private int menuIndex;
    private boolean active2;
    private String currentPath;

    private final void loadStringTable(int[] count) {
        try {
            int size = 0;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(currentPath));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            size += 3;
            // The layout is 3 skipped header bytes, a 2-byte entry count, then key, length and UTF
            // string per entry. currentPath must be set first.
            int entries = stream.readUnsignedShort();
            size += 2;
            for (int i2 = 0; i2 < entries; i2++) {
                int key = stream.readUnsignedShort();
                size += 2;
                int len = stream.readUnsignedShort();
                size += 2;
                // readUTF consumes its own 2-byte length prefix; len only feeds the running size.
                // A key of 69 or more lies outside labels.
                labels[key] = stream.readUTF();
                size += len;
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    private static Random random = new Random();
    public final int collectBreaks(char[] chars, int length, int width, short[] starts, int fontIndex, int linesPerPage, boolean skipBars) {
        int count = 0;
        int next;
        for (int pos = 0; pos < length; pos = next + 1) {
            // starts must hold one slot per line. Adding 1 to next skips the break character
            // itself.
            starts[count++] = (short) pos;
            next = findLineBreak(chars, length, pos, width, fontIndex);
            if (skipBars && count % linesPerPage == 1) {
                // Skips empty '|' breaks on the first line of a page
                for (; next == pos && chars[pos] == '|'; pos++, next = findLineBreak(chars, length, pos, width, fontIndex)) {
                }
            }
        }
        return count;
    }

    public final int findLineBreak(char[] chars, int length, int sx, int width, int fontIndex) {
        int breakPos = -1;
        int lineWidth = 0;
        int hyphenWidth = charAdvance(fontIndex, '-');

        for (int i = sx; i < length; i++) {
            char ch = chars[i];
            // A '?' at the start position is neither measured nor taken as a break; it is handled
            // normally anywhere later in the line.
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
                            // A break is not allowed before ':', '?' or '!', so these marks stay
                            // on the same line as the preceding word.
                            if (next != ':' && next != '?' && next != '!') {
                                breakPos = i;
                            }
                        } else {
                            breakPos = i;
                        }
                    }
                    lineWidth += charAdvance(fontIndex, ch);
                }

                if (lineWidth >= width) {
                    // With no break point since sx, the line is cut just before the character that
                    // reached the width, but never before sx, so every call advances.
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
        // Gives 12 fractional bits, e.g. 3 becomes 12288. Values above 2^19 - 1 overflow.
        return v << 12;
    }

    public static final int randomInt(int bound) {
        // bound must be positive; 0 throws ArithmeticException.
        return abs(random.nextInt()) % bound;
    }

    public static final int directionX(int i6) {
        // Bit 2 gives +1 and bit 8 gives -1; with both set they cancel to 0.
        return ((i6 & 2) == 0 ? 0 : 1) + ((i6 & 8) == 0 ? 0 : -1);
    }

    public static final int directionY(int i2) {
        return ((i2 & 4) == 0 ? 0 : 1) + ((i2 & 1) == 0 ? 0 : -1);
    }

    public static final int abs(int i) {
        return i < 0 ? -i : i;
    }

    public static final int max(int i, int i2) {
        return i > i2 ? i : i2;
    }

    public static final int min(int i, int i2) {
        return i < i2 ? i : i2;
    }

    // Integer square root, computed two bits at a time.
    public static final int isqrt(int v) {
        int root = 0;
        int remainder = 0;
        int place = 0;

        // Sixteen passes consume all 32 bits two at a time, and >>> treats v as unsigned. The
        // result is the floor root, e.g. isqrt(10) == 3.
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
        return sinScaled(degrees + 90, amplitude);
    }
    public static final int sinScaled(int degrees, int amplitude) {
        degrees = degrees % 360;

        long sinBase = 0;

        if (degrees < 0) {
            degrees = 360 + degrees;
        }

        // Every quadrant is folded onto the table range 0..90, e.g. 135 reads index 45 and 300
        // reads index 60 negated. An angle of exactly 90 reads index 90, so the table needs at
        // least 91 entries.
        int quadrant = degrees / 90;

        switch (quadrant) {
            case 0 -> sinBase = emptyIntArray[degrees];
            case 1 -> sinBase = emptyIntArray[180 - degrees];
            case 2 -> sinBase = -1 * emptyIntArray[degrees - 180];
            case 3 -> sinBase = -1 * emptyIntArray[360 - degrees];
        }

        // The product is shifted down by 16 bits, so a table entry of 65536 yields the full
        // amplitude.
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
        long dx = ax - bx;
        long dy = ay - by;
        long r = radius;

        // The squares are taken in long, so large coordinate differences do not overflow. A point
        // exactly on the radius counts as inside.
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
        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) == '$') {
                char next = sb.charAt(i + 1);

                // "$0".."$9" match number 0..9 and "$A".."$F" match 10..15. Every matching marker
                // is replaced, e.g. number 2 turns "$1 of $2" into "$1 of " + replacement.
                boolean isDigit = (next >= '0' && next <= '9' && next == 48 + number);
                boolean isHex = (next >= 'A' && next <= 'F' && next == 65 + (number - 10));

                if (isDigit || isHex) {
                    sb.delete(i, i + 2);
                    sb.insert(i, replacement);
                    i += replacement.length();
                }
            }
        }
    }

    /**
     * Fields are counted from 0, e.g. ("a,b,c", 1, ',') gives "b". This returns null when the
     * field does not exist and for strings shorter than two characters.
     */
    public static final String splitField(String line, int field, char separator) {
        int len = line.length();
        int start = 0;

        while (start < len - 1) {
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
    /**
     * The output eases from 0 at the start of each period to about range at its end, then starts
     * again. The midpoint lands on range / 2 from both branches.
     */
    public static final int pingPong(int t, int period, int range) {
        int angle = 180 * (t % period) / period;
        return angle < 90 ? sinScaled(angle, range / 2) : range - sinScaled(angle, range / 2);
    }

    /**
     * This fills the whole array right-aligned and zero-padded, dropping digits that do not fit.
     * For example, 42 in a 5-char array gives "00042" and returns 2. Zero returns 1.
     */
    public static final int formatInt(char[] out, int n) {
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
        // The low word is masked so that its sign does not spill into the high word.
        return ((long) high << 32) | (low & 0xFFFFFFFFL);
    }

    public static int high(long v) {
        return (int) (v >> 32);
    }

    public static int low(long v) {
        return (int) (v);
    }

    /**
     * Each word is added on its own and wraps within 32 bits, with no carry between them. For
     * example, (1, -1) + (2, 3) gives (3, 2).
     */
    public static long addFixed(long a, long b) {
        return pack(high(a) + high(b), low(a) + low(b));
    }

    public static long subFixed(long a, long b) {
        return pack(high(a) - high(b), low(a) - low(b));
    }

    public static final boolean isNear(long a, long b, int radius) {
        return isWithinRadius(high(a), low(a), high(b), low(b), radius);
    }

    public static final int angleOf(long v) {
        int x = high(v);
        int y = low(v);
        // The axis cases avoid the ratio path. The origin (0, 0) falls here and returns 270.
        if (x == 0) {
            return y > 0 ? 90 : 270;
        }
        if (y == 0) {
            return x > 0 ? 0 : 180;
        }

        int ax = abs(x), ay = abs(y);

        return x > 0
                ? y > 0
                ? ax > ay ? unpackY(subFixed(ay, ax)) : 90 - unpackY(subFixed(ax, ay))
                : ax > ay ? 360 - unpackY(subFixed(ay, ax)) : 270 + unpackY(subFixed(ax, ay))
                : y > 0
                ? ax > ay ? 180 - unpackY(subFixed(ay, ax)) : 90 + unpackY(subFixed(ax, ay))
                : ax > ay ? 180 + unpackY(subFixed(ay, ax)) : 270 - unpackY(subFixed(ax, ay));
    }

    public final Image readImage(DataInputStream is) throws IOException {
        // The 2-byte length must not exceed the 12700-byte buffer. The buffer is overwritten by
        // the next read.
        int i = is.readUnsignedShort();
        getSelf().readFully(is, this.buffer, 0, i);

        return createImage(this.buffer, i);
    }


    public final int readBlock(DataInputStream stream, int len) throws IOException {
        return readFully(stream, this.buffer, 0, len);
    }

    public final int readFully(DataInputStream stream, byte[] buffer, int pos, int len) throws IOException {
        int total = 0;
        int read = 0;

        // The count is added at the top of the next pass, so after the last chunk one more
        // zero-length read returns 0 and ends the loop. A read of -1 at end of stream is never
        // added, so the result can be less than len.
        do {
            total += read;
            read = stream.read(buffer, pos + total, len - total);
        } while (total < len && read > 0);

        return total;
    }

    public final int loadResourceSize(String url) {
        int result = 0;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(url));
            // Resources longer than buffer are cut at 12700 bytes. An IOException returns 0.
            result = readBlock(dis, this.buffer.length);
            dis.close();
        } catch (IOException e) {
        }
        return result;
    }


    public final int readEntryLength(String string, int i) {
        DataInputStream stream = null;
        int ch = 0;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(string));
            int len = stream.readUnsignedShort();
            ch = len;
            int k = 0;
            // Entries are 2-byte length-prefixed and end at a zero length. The result is entry i's
            // length, or 0 if the terminator comes first.
            while (len > 0) {
                if (k == i) {
                    readBlock(stream, len);
                    break;
                }
                stream.skipBytes(len);
                len = stream.readUnsignedShort();
                ch = len;
                k++;
            }

            stream.close();
        } catch (IOException ioex) {
        }

        return ch;
    }


    public final void loadSpriteSheet(String string, int[] out) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(string));
            readSheet(dis, out);
            dis.close();
        } catch (IOException e) {
        }
    }

    private final void readSheet(DataInputStream dis, int[] out) throws IOException {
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
        int id = dis.readUnsignedShort();
        int len = dis.readUnsignedShort();
        byte[] frameData = new byte[len];
        readFully(dis, frameData, 0, len);
        Object imageList = null;
        int listLen = dis.readUnsignedByte();
        // A single image is stored bare rather than in a one-element array; selectImage accepts
        // both forms. A count of 0 leaves the list null.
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

    /**
     * Each palette is a 2-byte entry count followed by 3 bytes per entry.
     */
    private byte[][] readPalettes(DataInputStream dis) throws IOException {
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

    /**
     * When out is given, out[0] receives the image total and out[1] counts the images read so far.
     */
    private Object[] readImages(DataInputStream dis, byte[][] palettes, int[] out) throws IOException {
        int n = dis.readUnsignedShort();
        if (out != null) {
            out[0] = n;
            out[1] = 0;
        }

        Object[] images = new Object[n];
        for (int i = 0; i < images.length; i++) {
            dis.readUnsignedByte();
            Image img = null;
            if (img == null) {
                img = readImage(dis);
            }
            images[i] = img;
            if (out != null) out[1]++;
        }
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
        loadSpriteSheet("outfits", out);
    }

    public final void setFrame(int ix, Object p18, byte[] ptd) {
        // Byte 6 of the record is overwritten with the computed frame count, so every record needs
        // at least 7 bytes.
        ptd[6] = (byte) countFrames(ptd, p18);
        this.frameData[ix] = ptd;
        this.frameObjects[ix] = p18;
    }

    public final void drawFrame(Graphics g, int ix, int x, int y) {
        drawFrameAt(g, ix, x, y, this.counter);
    }

    public final void drawFrameAt(Graphics g, int ix, int x, int y, int ticks) {
        drawFrameInternal(g, ix, this.frameData[ix], this.frameObjects[ix], x, y, ticks);
    }
    public final void drawFrameAligned(Graphics g, int ix, int x, int y, int w, int h, int ticks) {
        byte anchor = this.frameData[ix][0];
        // Anchor bits use the MIDP Graphics values: 8 RIGHT, 1 HCENTER, 0x20 BOTTOM, 2 VCENTER.
        // This moves the point inside a w x h box, e.g. HCENTER with w = 40 adds 20.
        if ((anchor & 8) > 0) {
            x += w;
        } else if ((anchor & 1) > 0) {
            x += w / 2;
        }
        if ((anchor & 0x20) > 0) {
            y += h;
        } else if ((anchor & 2) > 0) {
            y += h / 2;
        }
        drawFrameInternal(g, ix, this.frameData[ix], this.frameObjects[ix], x, y, ticks);
    }

    // Frame record: [0] anchor, [1] timing, [2..3] offset, [4..5] cell size, [6] frame count,
    // then optionally 4 bytes per frame (image index, transform, dx, dy).
    private final void drawFrameInternal(Graphics g, int ix, byte[] ptd, Object p18, int cx, int cy, int ticks) {
        int x = cx + ptd[2];
        int y = cy + ptd[3];
        int w = ptd[4] & 0xff;
        int h = ptd[5] & 0xff;
        byte ref = ptd[0];
        int len = ptd[6] & 0xff;
        byte transform = 0;
        byte timing = ptd[1];
        // With bit 7 set the low seven bits count tens of ticks per frame: 0x85 gives 50 ticks,
        // 0x05 gives 5. A speed of 0 always shows frame 0.
        int rawSpeed = (timing & 128) != 0 ? (timing & 127) * 10 : timing & 127;
        int fi = rawSpeed > 0 ? ticks / rawSpeed % len : 0;

        // Records longer than 7 bytes carry 4 bytes per frame, so entry fi starts at 7 + fi * 4.
        // The entry's first byte then replaces fi as the image or cell index.
        if (ptd.length != 7) {
            int j = (7 + fi * 4);
            transform = ptd[1 + j];
            x += ptd[2 + j];
            y += ptd[3 + j];
            fi = ptd[0 + j];
        }

        if (w == 0) {
            Object img = selectImage(p18, fi);
            drawImageCell(g, img, x, y, ref, transform);
        } else {
            // The anchor is undone here so that drawScaled receives the cell's top-left corner.
            // The offsets in bytes 2..3 are signed, while the sizes are unsigned.
            if ((ref & 8) > 0) {
                x -= w;
            } else if ((ref & 1) > 0) {
                x -= w / 2;
            }
            if ((ref & 0x20) > 0) {
                y -= h;
            } else if ((ref & 2) > 0) {
                y -= h / 2;
            }
            // An odd transform code swaps the drawn width and height.
            if (transform % 2 == 1) {
                int tmp = w;
                w = h;
                h = tmp;
            }

            Object img = selectImage(p18, 0);
            if (img == null) {
                renderPlaceholder(g, ix, x, y, w, h, ticks);
            } else {
                drawScaled(g, x, y, w, h, img, fi, transform);
            }
        }
    }

    public final int getFrameCount(int ix) {
        return this.frameData[ix][6] & 0xff;
    }

    public final int getFrameWidth(int ix) {
        int width = this.frameData[ix][4] & 0xff;
        // A cell width of 0 means the whole first image is used.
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
        if (imageOrArray != null && imageOrArray instanceof Object[]) {
            return ((Object[]) imageOrArray)[fi];
        }
        return imageOrArray;
    }

    private final int countFrames(byte[] arena, Object p18) {
        int len = arena.length;
        // Explicit frame entries win. Otherwise there is one frame per image in a list, or one per
        // grid cell of a sheet. For example, a 64x32 image with 16x16 cells gives 4 * 2 = 8.
        if (len != 7) return (len - 7) / 4;
        if (p18 == null) return 1;
        if (p18 instanceof Object[])
            return ((Object[]) p18).length;
        int fw = arena[4] & 0xff;
        int fh = arena[5] & 0xff;
        if (fw == 0) return 1;

        Object img = selectImage(p18, 0);
        return (imageWidth(img) / fw) * (imageHeight(img) / fh);
    }

    public final void initFonts() {
        // Chunks must be loaded first, because createFonts reads the flags byte from each of the 4
        // chunks.
        loadFontData();
        createFonts();
    }

    public final Font defaultFont() {
        int s = 0;
        // The arguments are Font face and style 0 with size 8, which is Font.SIZE_SMALL.
        return Font.getFont(s, s, 8);
    }
    public final int drawText(int i, String text, int x, int y, int anchor) {
        return drawStringAt(i, this.graphics, text, x, y, anchor);
    }

    public final int drawChars(int i, Graphics g, Object arr, int beginIndex, int len, int x, int y, int anchor) {
        return getFontFlags(i) == 0 ? drawTextInternal(i, g, arr, beginIndex, len, x, y, anchor) : 0;
    }

    public final int drawStringAt(int i, Graphics g, String str, int x, int y, int anchor) {
        return drawChars(i, g, str, 0, str.length(), x, y, anchor);
    }


    public final int charAdvance(int i, char ch) {
        return getFontFlags(i) == 0 ? charWidth2(i, ch) : 0;

    }

    public final int textWidth(int i, Object str) {
        if (str instanceof String) {
            return measureWidth(i, str, 0, ((String) str).length());
        }
        return measureWidth(i, str, 0, ((char[]) str).length);
    }

    public final int measureWidth(int i, Object str, int offset, int count) {
        if (getFontFlags(i) == 0) {
            if (count == 0) {
                return 0;
            }
            // This branch runs only when chunks[i][3] is 0, so the spacing terms add nothing here.
            byte spacing = chunks[i][3];
            int v;

            if (str instanceof String) {
                v = fontCache[i].substringWidth((String) str, offset, count) + (count * chunks[i][3]);
            } else {
                v = Font.getFont(0, 0, 8).charsWidth((char[]) str, offset, count) + (count * chunks[i][3]);
            }

            return v + (spacing * (count - 1));
        }
        return 0;
    }

    public final int baseline(int i) {
        return getFontFlags(i) == 0 ? fontCache[i].getBaselinePosition() + chunks[i][3] : 0;
    }

    public final int fontHeight(int i) {
        return getFontFlags(i) == 0 ? fontCache[i].getHeight() : 0;
    }

    private final int drawTextInternal(int i, Graphics g, Object arr, int beginIndex, int len, int x, int y,
                                       int anchor) {
        if (len == 0) {
            return 0;
        }
        byte[] bArr = chunks[i];
        g.setColor((255 & bArr[2]) << 16 | (255 & bArr[3]) << 8 | (bArr[4] & 255));
        Font ft = Font.getFont(0, 0, 8);
        g.setFont(ft);
        // A vertical-center anchor is turned into a top anchor shifted by half the font height
        if ((anchor & 2) != 0) {
            anchor = (anchor ^ 2) | 16;
            y -= fontHeight(i) / 2;
        }
        y += bArr[3];
        boolean isString = arr instanceof String;
        int spacing = 0;
        g.setColor(255, 255, 255);
        if (spacing != 0) {
            int origX = x;
            for (; len > 0; len--) {
                char ch = isString ? ((String) arr).charAt(beginIndex) : ((char[]) arr)[beginIndex];
                g.drawChar(ch, x, y, anchor);
                x += ft.charWidth(ch) + spacing;
                beginIndex++;
            }
            return x - origX - spacing;
        }
        if (isString) {
            String s = (String) arr;
            g.drawSubstring(s, beginIndex, len, x, y, anchor);
            return ft.substringWidth(s, beginIndex, len);
        }
        char[] chars = (char[]) arr;
        g.drawChars(chars, beginIndex, len, x, y, anchor);
        return ft.charsWidth(chars, beginIndex, len);
    }

    private final int charWidth2(int i, char ch) {
        return fontCache[i].charWidth(ch);
    }

    public final int getFontFlags(int i) {
        return chunks[i][3];
    }

    private final Font createFont(int i) {
        Font font = Font.getFont(0, 0, 8);

        return font;
    }

    private final void loadFontData() {
        loadResourceSize("/fnt");
        // The layout is 3 skipped header bytes, a one-byte chunk count (at most 4, the size of
        // chunks), then a big-endian 2-byte size and data per chunk. The whole resource must fit
        // in buffer.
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
        for (int i = 0; i < 4; i++) {
            if (getFontFlags(i) == 0) {
                fontCache[i] = createFont(chunks[i][5]);
            }
        }
    }

    public final int getDirectionMask() {
        // Only one direction is reported; the first key in this order wins. The returned bits
        // match those read by directionX and directionY.
        return isKeyDown(1) ? 1 : isKeyDown(6) ? 4 : isKeyDown(2) ? 8 : isKeyDown(5) ? 2 : 0;
    }

    // Non-negative bits are read from flagBits, negative ones from lastTick.
    public final boolean isBitSet(int bit) {
        // A negative bit -k tests bit k of lastTick, so bit 0 of lastTick cannot be reached. A
        // mask built from bit 63 is negative and fails the > 0 test, so the usable bits are 0..62
        // and -1..-62.
        return bit >= 0 ? (this.flagBits & (1L << bit)) > 0L : (this.lastTick & (1L << (-bit))) > 0L;
    }

}
