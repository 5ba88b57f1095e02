/*
 * Runs a table-driven screen state machine for a game: each of the 51 states has a row in the
 * game's table 0 giving its on-enter, per-tick, deferred and on-leave actions, its timeout, back
 * command and extra data, plus a bitmask of the commands it offers. Entering a state collects
 * those commands into four command slots and an item list. Key presses, item choices and timeouts
 * then go through runAction, which checks a command's condition, dispatches its numbered action
 * and follows its result to another state, a submenu row, the selected item or a quit. updateMenu
 * must be called every tick to fire timeouts and state hooks, and paint draws the current state
 * only when something marked it dirty. initialize must run first, since every other path reaches
 * the game through the reference it stores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuController {

    /**
     * Bit i of a state's mask offers command i in that state; index 0 is never filled, so state 0
     * offers nothing.
     */
    private static long[] stateMasks = new long[51];

    /**
     * Selected item index per state, kept across visits so returning to a state restores its
     * selection; only collectCommands clamps it.
     */
    private static int[] stateSelections = new int[51];
    
    private static Main game;
    /**
     * Shared time base: currentTime, elapsed, remaining and the state deadline all read this
     * stopwatch.
     */
    private static final Stopwatch clock = new Stopwatch(null);
    public static int state = 0;
    
    /**
     * Command number held by each of the four command slots, or -1 when the slot is empty.
     */
    private static int[] commandSlots = new int[4];
    
    /**
     * Command numbers of the current state's list items, in mask-bit order; only the first
     * itemCount entries are valid.
     */
    private static int[] menuItems = new int[16];
    
    private static int itemCount;
    
    /**
     * Time at which the current state's deadline was set, so elapsed() measures time since the
     * state was entered.
     */
    private static int baseTime;
    
    /**
     * Absolute time after which updateMenu runs command 26; Integer.MAX_VALUE means no timeout.
     */
    private static int deadline = Integer.MAX_VALUE;
    
    /**
     * dirty asks paint to draw at all; pendingRedraw also records that data changed, and paint
     * copies it into wasRedrawn for the length of one draw so isPendingUpdate can report it.
     */
    private static boolean dirty;
    
    private static boolean pendingRedraw;
    
    private static boolean wasRedrawn;
    
    /**
     * Cell ticked by updateMenu while a state whose data kind is 1 is active; cleared when the
     * state is left.
     */
    private static Cell stateSlot;
    
    /**
     * Length and position of the scrolled list for states whose data kind is 2; both are 0 in
     * other states, which turns off the scroll step in runAction.
     */
    private static int scrollCount;
    
    private static int scrollOffset;
    
    /**
     * transitionDone marks that the deferred on-enter action (column 0) has run; shown marks that
     * the state has been painted, which gates that action.
     */
    private static boolean transitionDone;
    
    private static boolean shown;
    
    /**
     * Set while enterState swaps states so onResume does not rebuild commands midway.
     */
    private static boolean busy = false;

    public static final int currentTime() {
        return clock.getElapsed();
    }

    
    public static final int elapsed() {
        return currentTime() - baseTime;
    }
    
    public static final int remaining() {
        // Goes negative once the deadline has passed; with no timeout it stays close to
        // Integer.MAX_VALUE.
        return deadline - currentTime();
    }
    
    
    public static final int getState() {
        return state;
    }

    public static final Stopwatch getClock() {
        return clock;
    }

    
    /**
     * Returns null for an empty slot and an empty string if the lookup throws, such as for an
     * index outside 0..3.
     */
    public static final String getCommandLabel(int index) {
        try {
            int slot = commandSlots[index];
            if(slot == -1) {
                return null;
            }
            return game.getLabel(slot);
        } catch (Exception ex) {
            System.out.println("getCommandLabel " + ex);
        }
        return "";
    }

    
    public static final void runCommand(final int index) {
        // An empty slot does nothing; otherwise the command goes through the full runAction path,
        // condition check included.
        int slot = commandSlots[index];
        if (slot == -1) {
            return;
        }
        runAction(slot);
    }
    
    
    public static final int getItemCount() {
        return itemCount;
    }

    
    public static final int getSelection() {
        return stateSelections[state];
    }

    public static final void setSelection(int value) {
        // Only the selection changed, so the redraw is requested without the data flag.
        stateSelections[state] = value;
        requestRedraw(false);
    }
    
    public static final String getItemLabel(int index) {
        return game.getLabel(menuItems[index]);
    }
    
    // Flags a state change (and optionally a data change) so the UI repaints.
    public static final void requestRedraw(boolean data) {
        dirty = true;
        // The data flag is sticky: once set it stays until paint consumes it, even if later calls
        // pass false.
        pendingRedraw = pendingRedraw || data;
    }

    
    public static final boolean needsRedraw() {
        // Column 2 of the state row marks states that repaint every frame.
        boolean scrolling = game.tableValue(0, state, 2) != 0;
        return dirty || scrolling || game.isPaused();
    }

    public static final boolean isPendingUpdate() {
        // True only during a paint that was triggered with the data flag, since paint sets
        // wasRedrawn before drawing and clears it after, or whenever the game is paused.
        return wasRedrawn || game.isPaused();
    }

    public static final void startClock() {
        clock.start();
    }

    
    public static final void pauseClock() {
        if(!game.isReady()) {
            return;
        }
        clock.pause();
    }

    
    public static final void resetClock() {
        if(!game.isReady()) {
            return;
        }
        clock.reset();
    }

    private static final void openMainMenu() {
        enterState(14);
    }

    
    public static final void setState(int next) {
        enterState(next);
    }

    /**
     * Order matters: leaveState must run while state still holds the old number so it reads the
     * old row's hooks, and enterMenuState then reads the new row. The data flag is raised only
     * when the state really changed, so re-entering the same state repaints without it.
     */
    private static final void enterState(int next) {
        int prev = state;
        busy = true;
        leaveState();
        state = next;
        enterMenuState();
        busy = false;
        game.refreshScreen();
        requestRedraw(prev != next);
    }

    
    private static final boolean handleBack() {
        // Back runs the command from column 3 of the state table, if the state has one.
        int slotAction = game.tableValue(0, state, 3);
        if(slotAction != -1) {
            runAction(slotAction);
            // Returning true tells handleKey the key was consumed.
            game.playMenuSound();
            return true;
        }
        return false;
    }

    
    /**
     * FIRE first tries the state's back command. State-specific handling runs only when the state
     * has none.
     */
    public static final boolean handleKey(int action) {
        if(action == Canvas.FIRE && handleBack()) {
            return true;
        }
        switch(state) {
            case 14:
                // State 14 records splash index 3 but still reports the key as unhandled.
                game.splashIndex = 3;
                break;

            case 12:
                // In these states FIRE, reaching here only when no back command exists, runs
                // whatever command sits in slot 0 through action 33.
                switch(action) {
        case Canvas.FIRE: dispatchAction(33); return true;
        default: return false;
    }

            case 29:
                switch(action) {
        case Canvas.FIRE: dispatchAction(33); return true;
        default: return false;
    }

            case 47:
                switch(action) {
        case Canvas.FIRE: dispatchAction(33); return true;
        default: return false;
    }
            
        }
        return false;
    }

    
    /**
     * Any command first advances a scrolled list through game.scrollTo and repaints if the offset
     * moved; this happens before the command's condition is checked. A failed condition then stops
     * the command with no action and no result.
     */
    public static final void runAction(int cmd) {
        if(!game.isReady()) {
            return;
        }
        
        if (scrollCount > 0) {
            int oldScroll = scrollOffset;
            scrollOffset = game.scrollTo(scrollOffset, scrollCount, true);
            if (scrollOffset != oldScroll) {
                requestRedraw(false);
                game.setScrollOffset(scrollOffset);
            }
        }
        int prevState = state;
        // A command with no table-3 row for this state yields condition 0, action 0 and result 0,
        // so it only does the scroll step.
        int condition = getSlotCondition(cmd);
        if (condition != 0 && !checkCondition(condition)) {
            return;
        }
        // Run the command's action; its result is only followed if the action left the state unchanged.
        int action = getSlotAction(cmd);
        if(action != 0) {
            dispatchAction(action);
        }
        // If the action itself moved to another state, the command's result is skipped so it
        // cannot override that move.
        if(prevState == state) {
            applyResult(getSlotValue(cmd));
        }
    }
    

    /**
     * Action 0 and numbers outside 1..40 do nothing.
     */
    private static final void dispatchAction(int action) {
        switch(action) {
        case 1: game.startNewGame(); break;
        case 2: game.resetSession(); game.levelId = game.levelIdFor(game.selectedLevel()); game.startLevel(); break;
        case 3: game.retryLevel(); break;
        case 4: game.unlockNextLevel(); break;
        case 5: game.selectNextLevel(); break;
        case 6: game.submitScore(); game.saveRecord(); break;
        case 7: game.getStateSlot(); game.onEnterMenu(); break;
        case 8: game.clearHeld(); game.clearEvents(); break;
        case 9: game.cycleOption(); break;
        case 10: game.resetGame(); game.stopAudio(); break;
        case 11: game.showEnding(); break;
        case 12: game.completeLevel(); break;
        case 13: game.redraw(); break;
        case 14: game.resumeGame(); break;
        case 15: game.suspendGame(); break;
        case 16: game.onBackspace(); break;
        case 17: game.onKeyPressed(); break;
        case 18: game.resetEntryHighlight(); break;
        case 19: game.onInputCancelled(); break;
        case 20: game.resetHighScores(); break;
        case 21: game.loadLevelImage(game.levelAt(game.selectedLevel())); break;
        case 22: game.update(); break;
        case 23: game.loadStageImage(); game.loadCompletedImage(); break;
        case 24: game.saveRecord(); break;
        case 25: game.stopAll(); break;
        case 26: game.playMenuSound(); break;
        case 27: game.destroyEnemiesAndPickups(); break;
        case 28: game.clearCheckpoint(); break;
        case 29: game.setScrollOffset(game.scrollTo(game.getScrollOffset(), game.getListSize(), true)); break;
        case 30: game.useShockwave(); break;
        case 31: game.unlockAll(); break;
        case 32: game.ensureOptionEnabled(); break;
        // Runs the command in slot 0 as if it were chosen, which re-enters runAction.
        case 33: runCommand(0); break;
        case 34: game.saveCheckpoint(); break;
        case 35: game.clearCheckpoint(); break;
        case 36: game.loadTitleImage(); break;
        case 37: game.beginGame(); break;
        case 38: game.quitRequested = false; break;
        case 39: game.releaseResources(); game.cancelMainLoop(); break;
        case 40: game.resumeClock(); break;
    }

    }

    
    public static final void runSelectedItem() {
        if(!game.isReady()) {
            return;
        }
        int index = stateSelections[state];
        // An empty list or a selection clamped to -1 has no item to run
        if(index < 0 || index >= itemCount) {
            return;
        }
        runAction(menuItems[index]);
    }

    
    // Results of 51 and above index rows of the submenu table (table 2).
    private static final void applyResult(int result) {
        // 0 and -3 leave the state unchanged here.
        if(result == 0) {
            return;
        }
        if(result == -3) {
            return;
        }
        if(result == -2) {
            // select current menu item
            runSelectedItem();
        } else if(result == -1) {
            // quit -> state 0
            returnToStart();
        } else if(result >= 51) {
            // submenu entry: check condition, pick action/nextState by result
            runSubmenu(result);
        } else {
            // Remaining values are used directly as the next state number, so 7 enters state 7.
            enterState(result);
        }
    }
    
    // Quit resets to state 0 and clears the commands before exiting.
    private static final void returnToStart() {
        // State is set directly rather than through enterState, so the current state's on-leave
        // action does not run.
        state = 0;
        clearCommands();
        game.exitApp();
    }
    

    
    /**
     * A result of 53 reads row 2 of table 2: a true column 0 condition picks columns 3 and 1, a
     * false one columns 4 and 2, giving the action to dispatch and the next result. That result
     * goes back to applyResult, so a row can chain into another submenu row, a state or a special
     * code, and here the result is applied even if the action changed state.
     */
    private static final void runSubmenu(int result) {
        int row = result - 51;
        // Condition 0 has no case in checkCondition, so a row with condition 0 always takes the
        // false columns.
        boolean ok = checkCondition(game.tableValue(2, row, 0));
        dispatchAction(game.tableValue(2, row, ok ? 3 : 4));
        int child = game.tableValue(2, row, ok ? 1 : 2);
        applyResult(child);
    }

    
    // Evaluates a numbered condition; unknown numbers are false.
    private static final boolean checkCondition(int condition) {
        switch(condition) {
        case 1: return game.qualifiesForHighScore();
        case 2: return game.canSubmitName();
        case 3: return game.hasMultipleUnlocked();
        case 4: return game.alwaysTrue();
        case 5: return game.isLastLevel();
        case 6: return game.hasName();
        case 7: return game.isOptionEnabled();
        case 8: return game.acceptsInput();
        case 9: return game.lifeCount > 0;
        case 10: return game.isQuitRequested();
        case 11: return game.isReady();
        case 12: return game.hasCheckpoint;
        default: return false;
        }

    }

    /**
     * Draws nothing until ready or while nothing needs a redraw. The flags are consumed before
     * drawing, so a redraw requested during drawing survives for the next paint.
     */
    public static final void paint(Graphics g) {
        if(!game.isReady()) {
            return;
        }
        if(!needsRedraw()) {
            return;
        }
        dirty = false;
        wasRedrawn = pendingRedraw;
        pendingRedraw = false;
        // The graphics context is handed to the game only for this draw and released by
        // clearGraphics afterwards.
        game.setGraphics(g);
        // State 0 has no case: nothing is drawn in it.
        switch(state) {
    case 1: game.drawCurtainOpen(); break;
    case 2: game.drawCurtainClose(); break;
    case 3: game.drawCurtainClose(); break;
    // Several states share one drawing routine; the wipe states differ only in the boolean passed.
    case 4: game.drawWipe(15728960L, 0, true); break;
    case 5: game.showNameEntry(); break;
    case 6: game.showScoreTable(); break;
    case 7: game.drawResultCard(); break;
    case 8: game.showNameEntry(); break;
    case 9: game.showScoreTable(); break;
    case 10: game.showScoreTable(); break;
    case 11: game.drawCellScreen(); break;
    case 12: game.drawCellScreen(); break;
    case 13: game.drawWorld(); break;
    case 14: game.drawBlankScreen(); break;
    case 15: game.drawWipe(15728960L, 0, false); break;
    case 16: game.drawLevelCard(); break;
    case 17: game.drawCurtainOpen(); break;
    case 18: game.drawCurtainClose(); break;
    case 19: game.drawListScreen(); break;
    case 20: game.drawListScreen(); break;
    case 21: game.drawCurtainOpen(); break;
    case 22: game.drawCellScreen(); break;
    case 23: game.drawCurtainClose(); break;
    case 24: game.drawCellScreen(); break;
    case 25: game.drawListScreen(); break;
    case 26: game.drawListScreen(); break;
    case 27: game.drawCurtainOpen(); break;
    case 28: game.drawCurtainClose(); break;
    case 29: game.drawCellScreen(); break;
    case 30: game.drawWipe(15728960L, 0, false); break;
    case 31: game.drawWorld(); break;
    case 32: game.drawWorld(); break;
    case 33: game.drawWorld(); break;
    case 34: game.drawWipe(15728960L, 0, false); break;
    case 35: game.drawListScreen(); break;
    case 36: game.drawCellScreen(); break;
    case 37: game.drawListScreen(); break;
    case 38: game.drawCurtainOpen(); break;
    case 39: game.drawCurtainClose(); break;
    case 40: game.drawWipe(15728960L, 0, false); break;
    case 41: game.drawWorld(); break;
    case 42: game.drawCurtainOpen(); break;
    case 43: game.drawCurtainClose(); break;
    case 44: game.drawWipe(15728960L, 0, false); break;
    case 45: game.drawBlankScreen(); break;
    case 46: game.drawCurtainOpen(); break;
    case 47: game.drawCellScreen(); break;
    case 48: game.drawCurtainOpen(); break;
    case 49: game.drawCurtainClose(); break;
    case 50: game.drawWipe(15728960L, 0, false); break;
}
        game.clearGraphics();
        wasRedrawn = false;
        // Marks the state painted, which lets updateMenu run the deferred on-enter action.
        shown = true;
    }

    
    public static final void update() {
        clock.updateElapsed();
    }
    /**
     * Called once per tick. When the deadline has passed it runs command 26 and skips the hooks
     * for that tick; entered at 1000 with a timeout of 3000, the first tick after 4000 runs it.
     */
    public static final void updateMenu() {
        if(currentTime() > deadline) {
            runAction(26);
            return;
        }
        // per-tick state hook
        {
            // Column 6 holds the action run every tick; 0 does nothing.
            dispatchAction(game.tableValue(0, state, 6));
        }
        // deferred on-enter action, run once the state has painted
        {
            int a = game.tableValue(0, state, 0);
            // Runs at most once per state visit, and only after paint has set shown; leaveState
            // runs it instead if the state is left first.
            if(shown && !transitionDone && a != 0) {
                transitionDone = true;
                dispatchAction(a);
            }
        }
        if (stateSlot != null) {
            stateSlot.tick();
        }
    }
    

    
    // Rebuild the command vector and repaint for the current state.
    public static final void onResume() {
        // Skipped while enterState is mid-transition, since that path collects commands itself.
        if(busy) {
            return;
        }
        // Clearing first is needed because collectCommands only adds; without it stale items would
        // stay and itemCount would keep growing.
        clearCommands();
        collectCommands();
        game.refreshScreen();
        requestRedraw(true);
    }
    

    
    /**
     * Runs once state holds the new number. Column 5 is the on-enter action, run at once; column 4
     * selects extra data, where 1 attaches the game's state slot cell and starts an effect and 2
     * captures the list size and offset. Commands are collected after that action so its effect on
     * conditions is seen, and the deadline is set last.
     */
    private static final void enterMenuState() {
        transitionDone = false;
        shown = false;
        dispatchAction(game.tableValue(0, state, 5));
        int data = game.tableValue(0, state, 4);
        if (data == 1) {
            stateSlot = game.getStateSlot();
            game.startEffect();
        } else if (data == 2) {
            scrollCount = game.getListSize();
            scrollOffset = game.getScrollOffset();
            // Pulls a remembered offset back into the list: with 5 entries an offset of 7 becomes
            // 4.
            if (scrollOffset >= scrollCount) {
                scrollOffset = scrollCount - 1;
            }
        }
        collectCommands();
        updateDeadline();
    }

    
    /**
     * Leaves no per-state data behind, so the next state starts with empty slots and no scroll or
     * cell.
     */
    private static final void leaveState() {
        int a = game.tableValue(0, state, 0);
        // The deferred on-enter action still runs if the state is left before it did.
        if(!transitionDone && a != 0) {
            dispatchAction(a);
            transitionDone = true;
        }
        // Column 7 is the on-leave action.
        dispatchAction(game.tableValue(0, state, 7));
        stateSlot = null;
        scrollCount = 0;
        scrollOffset = 0;
        clearCommands();
    }

    
    /**
     * Linear scan of table 3 for the row whose column 0 is the current state and column 1 is cmd;
     * the first match wins, and -1 means the state has no entry for that command.
     */
    private static final int findCommandSlot(int cmd) {
        int rowCount = game.tableRowCount(3);
        for(int i = 0; i < rowCount; i++) {
            if(game.tableValue(3, i, 0) == state) {
                if(game.tableValue(3, i, 1) == cmd) {
                    return i;
                }
            }
        }
        return -1;
    }
    

    /**
     * A missing row reads as result 0, which applyResult ignores.
     */
    private static final int getSlotValue(int cmd) {
        int slot = findCommandSlot(cmd);
        if(slot == -1) {
            return 0;
        }
        return game.tableValue(3, slot, 2);
    }

    
    /**
     * A missing row reads as action 0, which dispatchAction ignores.
     */
    private static final int getSlotAction(int cmd) {
        int slot = findCommandSlot(cmd);
        if(slot == -1) {
            return 0;
        }
        return game.tableValue(3, slot, 3);
    }

    
    /**
     * A missing row reads as condition 0, which callers treat as no condition.
     */
    private static final int getSlotCondition(int cmd) {
        int slot = findCommandSlot(cmd);
        if(slot == -1) {
            return 0;
        }
        return game.tableValue(3, slot, 4);
    }
    
    /**
     * Stores the game reference, fills the per-state masks and ends by entering state 14.
     */
    public static void initialize(Main main, GameCanvas canvas) {
        game = main;
        clearCommands();
        stateMasks[1] = 16777216;
        stateMasks[2] = 0;
        stateMasks[3] = 16777216;
        stateMasks[4] = 16777216;
        stateMasks[5] = 20971522;
        stateMasks[6] = 16777218;
        stateMasks[7] = 16777346;
        stateMasks[8] = 20971522;
        stateMasks[9] = 16777218;
        stateMasks[10] = 16777344;
        stateMasks[11] = 16777344;
        stateMasks[12] = 18874380;
        stateMasks[13] = 17039360;
        stateMasks[14] = 0;
        stateMasks[15] = 16777216;
        stateMasks[16] = 16777217;
        stateMasks[17] = 16777216;
        stateMasks[18] = 16777216;
        stateMasks[19] = 16896256;
        stateMasks[20] = 16904464;
        stateMasks[21] = 16777216;
        stateMasks[22] = 16777344;
        stateMasks[23] = 16777216;
        stateMasks[24] = 16777344;
        stateMasks[25] = 16908416;
        stateMasks[26] = 17825920;
        stateMasks[27] = 16777216;
        stateMasks[28] = 16777216;
        stateMasks[29] = 19923040;
        stateMasks[30] = 16777216;
        stateMasks[31] = 16777216;
        stateMasks[32] = 16777216;
        stateMasks[33] = 16777216;
        stateMasks[34] = 16777216;
        stateMasks[35] = 16837264;
        stateMasks[36] = 16777344;
        stateMasks[37] = 16908416;
        stateMasks[38] = 16777216;
        stateMasks[39] = 16777216;
        stateMasks[40] = 16777216;
        stateMasks[41] = 16777216;
        stateMasks[42] = 16777216;
        stateMasks[43] = 16777216;
        stateMasks[44] = 16777216;
        stateMasks[45] = 16777216;
        stateMasks[46] = 16777216;
        stateMasks[47] = 18874370;
        stateMasks[48] = 16777216;
        stateMasks[49] = 16777216;
        stateMasks[50] = 16777216;
        openMainMenu();
    }

    
    /**
     * Walks the mask from its lowest bit with slot counting the bit position, so mask 5 offers
     * commands 0 and 2. A command is added only if it has no condition for this state or its
     * condition holds, and the loop ends once no set bits remain.
     */
    private static final void collectCommands() {
        int slot = 0;
        for(long mask = stateMasks[state]; mask != 0; mask = mask >> 1) {
            if(mask % 2 != 0) {
                int condition = getSlotCondition(slot);
                if(condition == 0 || checkCondition(condition)) {
                    addCommand(slot);
                }
            }
            slot++;
        }
        int selection = stateSelections[state];
        // Pulls a saved selection back to the last item when the list shrank: with 3 items a
        // selection of 5 becomes 2, and with no items it becomes -1, which runSelectedItem then
        // ignores.
        if(selection > 0 && selection > itemCount - 1) {
            stateSelections[state] = itemCount - 1;
        }
    }

     /**
      * Column 0 of table 1 says where a command goes: 2 appends it to the item list, and any other
      * value is a slot index it overwrites, so a later command for the same slot replaces an
      * earlier one.
      */
     public static final void addCommand(int cmd) {
        int slot = game.tableValue(1, cmd, 0);
        if(slot == 2) {
            menuItems[itemCount++] = cmd;
        } else {
            commandSlots[slot] = cmd;
        }
    }
    /**
     * The timeout uses command 26's condition: when that fails, baseTime still moves but the
     * existing deadline is kept.
     */
    private static final void updateDeadline() {
        clock.updateElapsed();
        baseTime = currentTime();
        int condition = getSlotCondition(26);
        if(condition == 0 || checkCondition(condition)) {
            int timeout = game.tableValue(0, state, 1);
            // baseTime 1000 with timeout 3000 gives deadline 4000; a timeout of 0 or less turns
            // the deadline off.
            if(timeout > 0) {
                deadline = baseTime + timeout;
            } else {
                deadline = Integer.MAX_VALUE;
            }
        }
    }
    

    /**
     * Resets the item count and marks all four command slots empty with -1; menuItems keeps its
     * old entries, which the count of 0 hides.
     */
    private static final void clearCommands() {
        itemCount = 0;
        int i = 0;
    try {
        for(; i < commandSlots.length; i++) {
            commandSlots[i] = -1;
        }
    } catch (Exception exception) {
        System.out.println("aa " + exception);
    }

    }
}
