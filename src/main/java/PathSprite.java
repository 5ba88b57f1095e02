/**
 * Row 0 of pathData is each step's wait, row 1 its x offset, and row 2 its y offset. All
 * rows are indexed by pathIndex, and the path length comes from row 0.
 */
public class PathSprite extends Actor {
    /**
     * Example: a field width of 960 gives 27.
     */
    private static final short baseShotSpeed = (short) (Main.fieldWidth / 35);
    /**
     * Same formula as baseShotSpeed; used for the aimed shots of kind 8.
     */
    private static final short baseAimedShotSpeed = (short) (Main.fieldWidth / 35);

    private int[][] pathData;
    /**
     * Index of the current step; once it reaches the path length the sprite stops its x movement
     * while stepY still applies.
     */
    private byte pathIndex;
    /**
     * Time the current step began, used to measure how much of its wait remains.
     */
    private int stepStartTime;
    /**
     * Milliseconds between shots; 0 or less turns firing off.
     */
    public short fireInterval;
    public int lastFireTime;
    /**
     * Absolute x the current step moves toward: the x at step start plus the step's x offset.
     */
    private short targetPos;
    /**
     * y change applied on every update, taken from the current step.
     */
    private byte stepY;
    /**
     * For kind 7, picks the offset of the next shot; update sets it to -1 after each kind 7 shot.
     */
    public byte fireSide;
    public byte dropKind;
    /**
     * Time a pause began, or 0 or less when not paused; more than 1500 ms after it update sets
     * health to 0.
     */
    public int pauseStart;
    /**
     * Delay before the next shot after resetTimer.
     */
    public short fireDelay;

    public PathSprite(Main game) {
        super(game);
    }

    /**
     * Returns the current step's y offset, or 0 with no path or after the last step; fire uses it
     * to speed up shots.
     */
    public final int getPathStepY() {
        if (pathData != null && pathIndex < pathData[0].length) {
            return pathData[2][pathIndex];
        }
        return 0;
    }

    /**
     * Restarts at step 0 but sets no target; advancePath must be called before update uses the new
     * path.
     */
    public final void setPath(int[][] data) {
        this.pathData = data;
        this.pathIndex = 0;
    }

    /**
     * Starts the current step from the present position and time; past the last step it changes
     * nothing.
     */
    public final void advancePath() {
        if (pathIndex < pathData[0].length) {
            stepStartTime = game.clock.getElapsed();
            targetPos = (short) (Main.high(position) + pathData[1][pathIndex]);
            stepY = (byte) pathData[2][pathIndex];
        }
    }

    /**
     * Each call moves the sprite by one dx and stepY: when the step's wait has run out finishStep
     * closes it, otherwise chooseMove spreads the remaining distance over the remaining time.
     */
    public final void update(int now) {
        if (pauseStart > 0 && now - pauseStart > 1500) {
            health = 0;
        }

        int x = Main.high(position);
        int y = Main.low(position);
        int dx = 0;

        if (pathIndex >= pathData[0].length) {
            dx = 0;
        } else {
            int delta = remainingWait(now - stepStartTime);
            if (delta <= 0) {
                dx = finishStep(x);
            } else {
                dx = chooseMove(x, delta);
            }
        }

        // While paused the path is ignored: the sprite repeats its last x move, or if it did not
        // move alternates 5 to each side by phase with a y change of -2.
        if (pauseStart > 0) {
            int stuck = x - Main.high(lastPosition);
            if (stuck != 0) {
                dx = stuck;
            } else {
                dx = phase % 2 == 0 ? 5 : -5;
                stepY = -2;
            }
        }

        // Fires every fireInterval ms; fireInterval 0 or below never fires.
        if (fireInterval > 0 && now - lastFireTime > fireInterval) {
            fire();
            lastFireTime = now;
            if (kind == 7) {
                fireSide = -1;
            }
        }

        // Position is packed with x in the high half and y in the low half.
        moveActorTo(this, Main.pack(x + dx, y + stepY));
        updateFacing(dx);
    }

    public final void resetTimer() {
        // The next shot comes fireDelay ms after now, because fire needs now - lastFireTime >
        // fireInterval.
        lastFireTime = game.clock.getElapsed() - fireInterval + fireDelay;
    }

    /**
     * With fireInterval 2000 this is true when 1521 to 1999 ms have passed since the last shot.
     */
    public final boolean isAboutToFire(int now) {
        int delta = now - lastFireTime;
        return delta > fireInterval - 480 && delta < fireInterval;
    }

    /**
     * The test reduces to reaching the target on a step with a nonzero x offset, which starts the
     * next step early; on a zero-offset step computeStep returns 0 and the sprite waits out the
     * time.
     */
    private final int chooseMove(int x, int delta) {
        int diff = targetPos - x;
        if (diff == 0 && (diff != 0 || pathData[1][pathIndex] != 0)) {
            return startNextStep(x);
        } else {
            return computeStep(x, delta);
        }
    }

    /**
     * Moves to the next step and returns its first move, spread over that step's full wait.
     */
    private final int startNextStep(int x) {
        stepPath();
        return computeStep(x, remainingWait(0));
    }

    /**
     * When time runs out short of the target, the whole remaining distance is covered in this one
     * move.
     */
    private final int finishStep(int x) {
        int result;
        int diff = targetPos - x;
        if (diff != 0) {
            result = diff;
            stepPath();
        } else {
            result = startNextStep(x);
        }
        return result;
    }

    /**
     * While paused the index still advances but no new target is set.
     */
    private final void stepPath() {
        pathIndex++;
        if (pauseStart <= 0) {
            advancePath();
        }
    }

    /**
     * Remaining wait of the current step, snapped so short remainders are not split: 40 becomes 60
     * and 20 becomes 0.
     */
    private int remainingWait(int elapsed) {
        if (pathIndex >= pathData[0].length) {
            return 0;
        }
        int wait = pathData[0][pathIndex] - elapsed;
        if (wait < 60) {
            wait = wait < 30 ? 0 : 60;
        }
        return wait;
    }

    /**
     * Splits the remaining distance into interval/60 moves: 100 over 300 gives 20 per update, and
     * an interval under 60 returns the whole distance at once.
     */
    private int computeStep(int x, int interval) {
        if (pathIndex >= pathData[0].length) {
            return 0;
        }
        int diff = targetPos - x;
        int div = interval / 60;
        return div == 0 ? diff : diff / div;
    }

    /**
     * Kinds 9 and 8 fire a pair of shots from two offsets and add 2 to their counters, kind 7
     * fires one shot, and other kinds only play the sound.
     */
    public final void fire() {
        game.playSound(17);

        switch (kind) {
            case 9:
                game.enemyShotCount += 2;
                spawnShots(shotSpeed(baseShotSpeed, getPathStepY()), (byte) 12, angle);
                break;
            case 8:
                short aimAngle = (short) Main.angleOf(Main.subFixed(game.player.position, position));
                // Aim angles strictly between 90 and 200 become 200, those strictly between 0 and
                // 90 become 340, and all others are kept.
                if (aimAngle > 90 && aimAngle < 200) {
                    aimAngle = 200;
                } else if (aimAngle > 0 && aimAngle < 90) {
                    aimAngle = 340;
                }
                game.aimedShotCount += 2;
                spawnShots(shotSpeed(baseAimedShotSpeed, getPathStepY()), (byte) 14, aimAngle);
                break;
            case 7:
                long pos;
                // fireSide 0, fireSide 1 and any other value each choose a different offset.
                if (fireSide == 0) {
                    pos = computeOffset(true, false, 270);
                } else if (fireSide == 1) {
                    pos = computeOffset(false, false, 270);
                } else {
                    pos = computeOffset(false, true, 270);
                }
                game.enemyShotCount++;
                game.createChildItem(this, pos, angle, shotSpeed(baseShotSpeed, getPathStepY()), (byte) 12, false);
                break;
        }
    }

    private short shotSpeed(int baseSpeed, int pathStepY) {
        // Example: baseSpeed 9 with pathStepY -6 gives 12.
        return (short) (baseSpeed + Main.abs(pathStepY) / 2);
    }

    private void spawnShots(short speed, byte type, short angle) {
        game.createChildItem(this, computeOffset(true, false, 270), angle, speed, type, false);
        game.createChildItem(this, computeOffset(false, true, 270), angle, speed, type, false);
    }

    /**
     * Variant 2 for no x move, 1 for a negative move and 3 for a positive one.
     */
    public final void updateFacing(int dx) {
        if (dx == 0) {
            variant = 2;
        } else if (dx < 0) {
            variant = 1;
        } else {
            variant = 3;
        }
    }

}
