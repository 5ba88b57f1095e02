/**
 * Measures elapsed time, with pauses left out, in milliseconds from the system clock, or in a
 * parent stopwatch's elapsed units when one is given. State 0 is reset, 1 running and 2 paused;
 * start begins, or resumes by adding the paused span to pausedTotal. getElapsed returns a cached
 * value that only updateElapsed refreshes while running, so a child sees its parent's time move
 * only as the parent is updated.
 */
public final class Stopwatch {
  private int elapsed;
  private long pausedTotal;
  private long pauseStart;
  private long startTime;
  private int state = 0;
  private Stopwatch parent;

  public Stopwatch(Stopwatch parent) {
    super();
    this.parent = parent;
  }

  public final int getElapsed() {
    return this.elapsed;
  }

  public final void start() {
    long now = this.now();
    switch (this.state) {
      case 0: {
        this.startTime = now;
        break;
      }
      case 2: {
        this.pausedTotal += now - this.pauseStart;
        break;
      }
    }
    this.state = 1;
    this.updateElapsed();
  }

  /**
   * Only a running stopwatch pauses: a second pause keeps the first pause's moment, and a reset one
   * stays reset.
   */
  public final void pause() {
    if (this.state != 1) {
      return;
    }
    this.updateElapsed();
    this.pauseStart = this.now();
    this.state = 2;
  }

  public final void reset() {
    this.elapsed = 0;
    this.pauseStart = 0L;
    this.startTime = 0L;
    this.pausedTotal = 0L;
    this.state = 0;
  }

  public final void updateElapsed() {
    if (this.state == 1) {
      this.elapsed = (int)(this.now() - this.startTime - this.pausedTotal);
    }
  }

  private final long now() {
    if (this.parent == null) {
      return System.currentTimeMillis();
    }
    return this.parent.getElapsed();
  }
}
