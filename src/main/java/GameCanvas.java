import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
  private final Main game;
  private long lastKeyTime = 0L;
  public static String title = "";

  public GameCanvas(Main aGame) {
    super();
    this.game = aGame;
    this.setFullScreenMode(true);
  }

  public final void paint(Graphics g) {
    this.keepScreenLit();
    this.game.paintFrame(g, 240, 320);
  }

  public final void showNotify() {
    this.game.onSuspend();
  }

  public final void hideNotify() {
    this.game.onPause();
  }

  public final void keyPressed(int keyCode) {
    this.lastKeyTime = MenuController.currentTime();
    this.game.onKeyDown(keyCode);
  }

  public final void keyReleased(int keyCode) {
    this.game.onKeyUp(keyCode);
  }

  public final void repaintScreen() {
    this.repaint();
  }

  /**
   * Skips while a key was pressed in the last 5 seconds, or when the last key press is more than a
   * minute old. Resetting lastKeyTime limits the light call to once every 5 seconds.
   */
  private final void keepScreenLit() {
    long now = MenuController.currentTime();
    if (now - this.lastKeyTime < 5000L) {
      return;
    }
    long last = this.game.getKeyPressTime();
    if (last > 0L && now - last >= 60000L) {
      return;
    }
    DeviceControl.setLights(0, 100);
    this.lastKeyTime = now;
  }
}
