/**
 * Row 0 of pathData is each step's wait, row 1 its x offset, and row 2 its y offset and frame. All
 * rows are indexed by pathIndex, and the path length comes from row 0.
 */
public class PathSprite extends Actor {
    /**
     * Example: a screen height of 320 gives 9.
     */
    private static final short walkFrame = (short) (Main.fieldWidth / 35);
    private static final short jumpFrame = (short) (Main.fieldWidth / 35);

    private int[][] pathData;
    private byte pathIndex;
    private int nextTick;
    public short moveMode;
    public int lastMoveTime;
    private short targetPos;
    private byte targetOffset;
    public byte facing;
    public byte stance;
    public int pauseStart;
    public short phase2;

    public PathSprite(Main game) {
        super(game);
    }

    public final int getCurrentFrame() {
        if (pathData != null && pathIndex < pathData[0].length) {
            return pathData[2][pathIndex];
        }
        return 0;
    }

    /**
     * The first target is set only when advancePath is called.
     */
    public final void setPath(int[][] data) {
        this.pathData = data;
        this.pathIndex = 0;
    }

    public final void advancePath() {
        if (pathIndex < pathData[0].length) {
            nextTick = game.clock.getElapsed();
            // The target is relative to x at the time of this call, not to the path's start.
            targetPos = (short) (Main.high(super.position) + pathData[1][pathIndex]);
            targetOffset = (byte) pathData[2][pathIndex];
        }
    }

    public final void update(int now) {
        // Paused longer than 1500 ms sets health to 0.
        if (pauseStart > 0 && now - pauseStart > 1500) {
            health = 0;
        }

        int x = Main.high(super.position);
        int y = Main.low(super.position);
        int dx = 0;

        if (pathIndex >= pathData[0].length) {
            dx = 0;
        } else {
            int delta = clampTurn(now - nextTick);
            if (delta <= 0) {
                dx = moveTurn(x);
            } else {
                dx = chooseMove(x, delta);
            }
        }

        // While paused, dx repeats the last move; with no move it jitters ±5 by phase parity.
        if (pauseStart > 0) {
            int stuck = x - Main.high(lastPosition);
            if (stuck != 0) {
                dx = stuck;
            } else {
                dx = phase % 2 == 0 ? 5 : -5;
                targetOffset = -2;
            }
        }

        // Fires every moveMode ms; moveMode 0 or below never fires.
        if (moveMode > 0 && now - lastMoveTime > moveMode) {
            fire();
            lastMoveTime = now;
            if (super.kind == 7) {
                facing = -1;
            }
        }

        moveActorTo(this, Main.pack(x + dx, y + targetOffset));
        updateFacing(dx);
    }

    public final void resetTimer() {
        // The next shot comes phase2 ms after now, because fire needs now - lastMoveTime >
        // moveMode.
        lastMoveTime = game.clock.getElapsed() - moveMode + phase2;
    }

    public final boolean isInWindow(int now) {
        int delta = now - lastMoveTime;
        // True during the last 480 ms before a shot is due.
        return delta > moveMode - 480 && delta < moveMode;
    }

    private final int chooseMove(int x, int delta) {
        int result;
        int diff = targetPos - x;
        // Reduces to: at the target and this step's x offset is nonzero.
        if (diff == 0 && (diff != 0 || pathData[1][pathIndex] != 0)) {
            result = resolveAction(x);
        } else {
            result = computeStep(x, delta);
        }
        return result;
    }

    private final int resolveAction(int x) {
        stepPath();
        return computeStep(x, clampTurn(0));
    }

    private final int moveTurn(int x) {
        int result;
        int diff = targetPos - x;
        if (diff != 0) {
            result = diff;
            stepPath();
        } else {
            result = resolveAction(x);
        }
        return result;
    }

    private final void stepPath() {
        pathIndex++;
        if (pauseStart <= 0) {
            advancePath();
        }
    }

    private int clampTurn(int elapsed) {
        if (pathIndex >= pathData[0].length) {
            return 0;
        }
        int wait = pathData[0][pathIndex] - elapsed;
        // Waits under 30 become 0 and waits of 30..59 become 60; for example 45 becomes 60.
        if (wait < 60) {
            wait = wait < 30 ? 0 : 60;
        }
        return wait;
    }

    private int computeStep(int x, int interval) {
        if (pathIndex >= pathData[0].length) {
            return 0;
        }
        int diff = targetPos - x;
        int div = interval / 60;
        // Spreads the remaining distance over 60 ms ticks; for example diff 30 with interval 180
        // gives 10 per tick.
        return div == 0 ? diff : diff / div;
    }

    public final void fire() {
        game.playSound(17);
        Main.timesFour(getSpreadAngle());

        switch (super.kind) {
            case 9:
                game.velocity += 2;
                spawnShots(centerX(walkFrame, getCurrentFrame()), (byte) 12, super.angle);
                break;
            case 8:
                short aimAngle = (short) Main.angleOf(Main.subFixed(game.player.position, super.position));
                // Only 0, 90 and angles of 200 or more pass unchanged; for example 120 becomes
                // 200.
                if (aimAngle > 90 && aimAngle < 200) {
                    aimAngle = 200;
                } else if (aimAngle > 0 && aimAngle < 90) {
                    aimAngle = 340;
                }
                game.targetX += 2;
                spawnShots(centerX(jumpFrame, getCurrentFrame()), (byte) 14, aimAngle);
                break;
            case 7:
                long pos;
                if (facing == 0) {
                    pos = computeOffset(true, false, 270);
                } else if (facing == 1) {
                    pos = computeOffset(false, false, 270);
                } else {
                    pos = computeOffset(false, true, 270);
                }
                game.velocity++;
                game.createChildItem(this, pos, super.angle, centerX(walkFrame, getCurrentFrame()), (byte) 12, false);
                break;
        }
    }

    private short centerX(int bitmap, int frame) {
        // Example: bitmap 9 with frame -6 gives 12.
        return (short) (bitmap + Main.abs(frame) / 2);
    }

    private void spawnShots(short yOffset, byte type, short angle) {
        game.createChildItem(this, computeOffset(true, false, 270), angle, yOffset, type, false);
        game.createChildItem(this, computeOffset(false, true, 270), angle, yOffset, type, false);
    }

    public final void updateFacing(int dx) {
        game.clock.getElapsed();
        // Negative dx gives variant 1 and positive dx gives variant 3.
        if (dx == 0) {
            super.variant = 2;
        } else if (dx < 0) {
            super.variant = 1;
        } else {
            super.variant = 3;
        }
    }

}
