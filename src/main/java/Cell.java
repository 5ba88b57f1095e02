import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A paged text box of the menus. The text is broken into lines that fit the box's width ('|' forces
 * a break) and the lines into pages that fit its height. UP and DOWN turn the pages; start makes
 * the pages turn by themselves every period ticks.
 */
public final class Cell {
  private final Main game;
  private int width;
  private int height;
  private int font;
  private int spacing;
  private char[] text = new char[0];
  private short[] starts = new short[1];
  private int lineCount;
  private int linesPerPage = 1;
  private int scroll;
  private boolean dirty = true;
  private int period;
  private int ticks;
  private boolean upHeld;
  private boolean downHeld;

  public Cell(Main game) {
    this.game = game;
  }

  public final void configure(long rect, int font, int spacing) {
    this.width = Main.unpackW(rect);
    this.height = Main.unpackH(rect);
    this.font = font;
    this.spacing = spacing;
    layout();
  }

  // The same text keeps its page; a new text starts on the first page.
  public final void setLabel(String label) {
    String old = new String(text);
    if (label == null || old.equals(label)) {
      return;
    }
    text = label.toCharArray();
    scroll = 0;
    period = 0;
    layout();
  }

  private final void layout() {
    linesPerPage = Math.max(1, height / Math.max(1, game.fontHeight(font) + spacing));
    starts = new short[text.length + 1];
    lineCount = text.length == 0 ? 0 : game.collectBreaks(text, text.length, width, starts, font, linesPerPage, true);
    dirty = true;
  }

  public final void paint(Graphics g, boolean highlight) {
    int first = scroll * linesPerPage;
    for (int i = first; i < lineCount && i < first + linesPerPage; i++) {
      int end = Math.min(text.length, game.findLineBreak(text, text.length, starts[i], width, font));
      game.drawChars(font, g, text, starts[i], Math.max(0, end - starts[i]), 0, (i - first) * (game.fontHeight(font) + spacing), Graphics.TOP | Graphics.LEFT);
    }
    dirty = false;
  }

  public final boolean isFixed() {
    return getPageCount() <= 1;
  }

  public final boolean isDirty() {
    return dirty;
  }

  public final int getScroll() {
    return scroll;
  }

  public final int getPageCount() {
    return (lineCount + linesPerPage - 1) / linesPerPage;
  }

  public final void tick() {
    boolean up = game.isActionDown(Canvas.UP);
    boolean down = game.isActionDown(Canvas.DOWN);
    int page = scroll;
    if (up && !upHeld && page > 0) {
      page--;
    }
    if (down && !downHeld && page < getPageCount() - 1) {
      page++;
    }
    upHeld = up;
    downHeld = down;
    if (period > 0 && ++ticks % period == 0) {
      page = (page + 1) % Math.max(1, getPageCount());
    }
    if (page != scroll) {
      scroll = page;
      dirty = true;
      MenuController.requestRedraw(false);
    }
  }

  // Turns a page every period ticks from now, the last page wrapping to the first; startEffect starts
  // it when a text state is entered. The count needs no start time.
  public final void start(int period, int time) {
    this.period = period;
    this.ticks = 0;
  }
}
