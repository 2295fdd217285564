/*
 * Runs a game's screen flow and its race loop. setState walks numbered states: start-up layouts
 * and timers first (1 to 7), then menus (8), then racing under player control (9) or a non-player
 * run (10), pause (13), abandon (11) and run end (12). handleAction and checkCondition take packed
 * codes, with the selector in the low 10 bits and a parameter above them. update turns vehicle
 * time steps into whole ticks that move the vehicles, score finished runs into medals, progress
 * points and statistics, and check achievements. levelStats, replay arrays and unlock masks are
 * loaded by loadProgress/loadRecords and written back by saveProgress/saveRecords, while paintGame
 * draws the race HUD from line-segment glyphs, rolling digits and tiled progress bars.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public abstract class GameScreen2 extends ViewBase {
    /**
     * Set when state 7 is entered; checkAchievement stores the whole seconds elapsed since then as
     * an achievement's achieved marker.
     */
    private long lastTickMillis;
    /**
     * Seven ints per level for 50 levels: slot 1 holds the medal (0 to 3), slot 3 the best result
     * (0 means none), and slots 2, 4 and 5 are counters bumped through incrementLevelStat.
     */
    private int[] levelStats;
    /**
     * saveData holds the record-run replay per level and is read from and written to store 2;
     * levelData holds the most recent recording per level for this session only.
     */
    private byte[][] saveData, levelData;
    /**
     * Set by startLevel from its mode (1 or 2 sets running, 3 sets replaying); either flag makes
     * isNormalPlay false, which turns off scoring, saving and recording.
     */
    private boolean running, replaying;
    /**
     * Current state-machine value; setState ignores a request equal to it, so re-entering a state
     * never repeats that state's setup.
     */
    public int state;
    /**
     * Set by action 40 to the state in force at that moment; update then treats states 1, 3, 6 and
     * 7 as done without waiting for their timers.
     */
    private int skippedState;
    public int auxCount;
    public int auxFlags;
    public VehicleBase[] vehicles;
    public VehicleBase opponent;
    public VehicleBase player;
    public TrackCurve track;
    public int auxIndex = -1;
    public int startMarker, finishMarker;
    /**
     * Set once the player's run has been scored by advanceVehicle, so finishRun runs at most once
     * per run; it also hides the progress-bar HUD once the run is scored.
     */
    private boolean resultRecorded;
    /**
     * Guards the finish block in update so the recording is stored only once per run.
     */
    private boolean finishHandled;
    /**
     * checkAchievement tests one achievement row per call, cycling through indices 0 to 23; after
     * an unlock the cooldown makes the next 90 calls only count down.
     */
    private int achievementCooldown, achievementIndex;
    /**
     * A training level is one whose group column (column 2 of table 191) is 0; such levels grant
     * no progress points and unlock items through trainingUnlockMask.
     */
    private boolean trainingLevel;
    /**
     * The union of the level's three item masks while a training level runs; isItemUnlocked ORs it
     * with unlockedItems, so those items count as owned only for that level.
     */
    private int trainingUnlockMask;
    /**
     * tickStep is the player's per-frame time step in 1024ths of a tick, tickAccumulator keeps the
     * fraction left between frames, and tickCount counts ticks run.
     */
    private int tickStep, tickAccumulator, tickCount;
    public int auxWidth, auxHeight;
    /**
     * pendingTicks is the number of whole ticks to run this frame; followUpText is the text id
     * from level column 12, where a negative value means no follow-up screen.
     */
    private int pendingTicks, currentLevel, followUpText;
    public int medal;
    private boolean newRecord, hasRecord;
    /**
     * unlockedItems and unlockedVehicles keep one bit per item or vehicle index; progressPoints is
     * the running point total compared against the reward thresholds in table 192.
     */
    private int medalGain, unlockedItems, unlockedVehicles, progressPoints;
    /**
     * Reward rows built by addProgress; the result screen (15) moves them into its list and then
     * clears this field, so each row is attached only once.
     */
    private Vector rewardWidgets;
    private boolean hasNextReward;
    /**
     * selectedGroup is -1 when no level group is chosen; returnScreen is a row index into the
     * group table, or -1 when no row matched.
     */
    private int selectedLevel, selectedLevelType, selectedGroup = -1, returnScreen;
    /**
     * demoLevel is -1 outside attract-mode demos; isNormalPlay returns false while it is 0 or
     * above.
     */
    public int levelType, demoLevel = -1;
    private int chosenVehicle, highlightedVehicle, viewWidth, viewHeight;
    public int viewCenterX, viewCenterY;
    /**
     * Entries 0 to 2 are the three bottom HUD buttons and entries 3 to 6 the four item beads;
     * layoutHud fills them and paintGame and drawItemIcon read them.
     */
    private Rect[] hudRects;
    private int[] hudFlags, hudKeys;
    private boolean reopenLevelScreen;
    public Rect viewRect;
    /**
     * stateBeforePause lets action 34 restore the state left by action 33; controlMode -1 means no
     * mode has been set yet.
     */
    private int stateBeforePause = -1, controlMode = -1, saveFileCount = 4;
    /**
     * One text id per reward row that addProgress builds in a single gain; rows are indexed by
     * position, so there are four slots.
     */
    private int[] rewardTextIds = {
            30, 31, 32, 33,
    };
    private static final int[] categoryTitleIds = {34, 35, 36};
    private static final int[] itemGroupTitleIds = {308, 304, 305};
    private static final int[] itemNameIds = {310, 311, 312, 313};
    private StringBuffer debugText = new StringBuffer();
    /**
     * A 3x3 grid of pixel offsets: point p sits at column p % 3 and row p / 3, filled by
     * drawDigits for the current glyph size and read by drawGlyph.
     */
    private int[] glyphX = new int[9];
    private int[] glyphY = new int[9];
    private int shake;
    private static int[] vehicleImages = {13, 14, 15, 16};
    private int[] triangleOrder = new int[3];
    private Point[] trianglePoints = new Point[3];
    /**
     * Sizes use 10 fractional bits, so 6144 is a 6-pixel glyph; rollProgress runs from 0 to 1024
     * during the score roll animation, and 1024 means the roll is finished.
     */
    private int digitSize = 1536 * 4, smallDigitSize = 1024 * 4, shownScore = 0, shownBonus = 0, rollProgress = 1024;
    /**
     * Nine-character digit buffers: toDigits fills them right-aligned and paintGame moves the
     * digits to the front; oldDigits and newDigits swap roles whenever the score changes.
     */
    private char[] oldDigits = new char[9], newDigits = "000000000".toCharArray(), bonusDigits = new char[9];
    private int oldDigitCount = 0, newDigitCount = 3, bonusDigitCount = 0;
    /**
     * Popup colours, indexed by popup size clamped to the range 0 to 3.
     */
    private int[] popupColors = {-1, -256, -16724746, -65281};
    /**
     * Pairs of grid-point indices loaded in startSession; each pair is one line of a glyph.
     */
    private byte[] glyphSegments;
    /**
     * barY is the HUD bar's top edge, set by layoutHud; pendingRewardSteps is how many points are
     * still needed for the next reward and is shown as step icons on the level intro screen.
     */
    private int barY, pendingRewardSteps;

    /**
     * Called by update with 1024 when no race ticks run and before the ticks, then with the
     * leftover fraction (0 to 1023) after them, so subclasses can place the world between two
     * ticks.
     */
    protected abstract void updateWorld(int delta);

    /**
     * Two vehicle slots and 50 per-level recording slots are allocated here; levelStats and
     * saveData are created later by loadRecords.
     */
    public GameScreen2() {
        markDirty(208);
        soundId = 177;
        eventHandle = 201;
        cheatIndex = 150;
        recordId = 0;
        vehicles = new VehicleBase[2];
        levelData = new byte[50][];
        viewRect = new Rect();
    }

    /**
     * Copies the viewport into viewRect and scales the HUD digits from a 240-pixel reference. For
     * 480x640 the scale is (480 << 10) / 240 = 2048, so digitSize becomes 12288 (12 px) and
     * smallDigitSize 8192; neither may drop below 4096 (4 px).
     */
    public void onResize(int w, int h)
    {
        super.onResize(w, h);
        viewRect.copyFrom(super.viewport);
        viewWidth = viewRect.getWidth();
        viewHeight = viewRect.getHeight();
        viewCenterX = viewRect.getCenterX();
        viewCenterY = viewRect.getCenterY();
        DataStore.loadImage(12);
        layoutHud();
        int scale = (Math.min(w, h) << 10) / 240;
        digitSize = scale * 1536 * 4 >> 10;
        smallDigitSize = scale * 1024 * 4 >> 10;
        digitSize = Math.max(1024 * 4, digitSize);
        smallDigitSize = Math.max(1024 * 4, smallDigitSize);
        updateScrollbar();
    }

    /**
     * Does nothing until image group 147 is loaded; startSession calls it again after loading that
     * group. The rectangles are allocated once and then repositioned on every resize.
     */
    private void layoutHud()
    {
        if(DataStore.isLoaded(147))
        {
            if(hudRects == null)
            {
                hudRects = new Rect[12];
                hudFlags = new int[12];
                hudKeys = new int[12];
                for(int i = 0; i < 12; i++)
                {
                    hudRects[i] = new Rect();
                }
            }
            int thumbW = DataStore.getImageWidth(2);
            int thumbH = DataStore.getImageHeight(2);
            int textH = DataStore.getImageHeight(5);
            Rect r = viewRect;
            // Buttons sit so that their bottom edge is at 988/1024 of the view height; textY
            // centres the bar image vertically on the button row.
            int itemY = r.top + (r.getHeight() * 988 >> 10) - thumbH;
            int textY = itemY + (thumbH - textH >> 1);
            barY = textY;
            int leftButtonX = r.left + (r.getWidth() * 200 >> 10);
            int middleButtonX = r.getCenterX() - thumbW / 2 - 1;
            // Mirrors the left button about the middle one. For a 240-wide view with 20-pixel
            // thumbs: left = 46, middle = 109, right = 172, so both gaps are 43 px. paintGame
            // repeats this arithmetic for its bars, so the two must change together.
            int rightButtonX = middleButtonX + thumbW + 1 + (middleButtonX - leftButtonX - thumbW - 3) + 2;
            hudRects[0].set(leftButtonX, itemY, thumbW, thumbH);
            hudRects[1].set(middleButtonX, itemY, thumbW, thumbH);
            hudRects[2].set(rightButtonX, itemY, thumbW, thumbH);
            hudKeys[0] = 1040;
            hudKeys[1] = 129;
            hudKeys[2] = 8196;
            hudFlags[0] = 1;
            hudFlags[1] = 1;
            hudFlags[2] = 1;
            int cx = r.getCenterX();
            int cy = r.top + (r.getHeight() - thumbH) / 2;
            int minDim = Math.min(r.getWidth(), r.getHeight()) / 4;
            // The vertical bead offset is the room below the centre line minus two thumb heights,
            // capped at a quarter of the smaller view side, so the lower bead clears the button
            // row.
            int splitGap = r.bottom - thumbH * 2 - cy;
            if(splitGap > minDim) {
                splitGap = minDim;
            }
            int beadW = DataStore.getImageWidth(6);
            int beadH = DataStore.getImageHeight(6);
            Rect b3 = hudRects[3];
            b3.set(0, 0, beadW, beadH);
            b3.setCenter(cx - minDim, cy);
            Rect b4 = hudRects[4];
            b4.set(0, 0, beadW, beadH);
            b4.setCenter(cx + minDim, cy);
            Rect b5 = hudRects[5];
            b5.set(0, 0, beadW, beadH);
            b5.setCenter(cx, cy - splitGap);
            Rect b6 = hudRects[6];
            b6.set(0, 0, beadW, beadH);
            b6.setCenter(cx, cy + splitGap);
            int centerY = r.getCenterY();

            // pull the four direction beads halfway towards the view centre
            int[] beadIndices = {3, 4, 5, 6};
            for (int k = 0; k < beadIndices.length; k++)  {
                int bead = beadIndices[k];
                int beadX = hudRects[bead].getCenterX();
                int beadY = hudRects[bead].getCenterY();

                int diffX = (cx - beadX) / 2;
                int diffY = (centerY - beadY) / 2;
                hudRects[bead].move(diffX, diffY);
            }
        }
    }

    public final void onStart() {
        super.onStart();
        initStorageNames();
    }

    /**
     * Builds the four store names from titles[0], once only: index 0 gets "_opt", indices 1 and 3
     * the bare name, and index 2 "_his". For a base name "race" this gives race_opt, race,
     * race_his, race. The literal "NULL" or a null title gives an empty base.
     */
    protected final void initStorageNames()
    {
        if (DataStore.getStoreNames() == null)
        {
            String[] files = new String[saveFileCount];
            String baseName = titles[0];
            if ("NULL".equals(baseName) || baseName == null)
            {
                baseName = "";
            }

            files[0] = baseName + "_opt";
            files[1] = baseName;
            files[2] = baseName + "_his";
            files[3] = baseName;
            DataStore.setStoreNames(files);
        }
    }
    /**
     * Reads the link setting before setState(1), which chains straight on to state 2 and its first
     * timed layout.
     */
    protected final void onLoad()
    {
        super.onLoad();
        LinkConfig.url = LinkConfig.load(instance.midlet);
        setState(1);
    }

    /**
     * Only after the start-up states (state above 7) does becoming visible reset the control mode:
     * mode 1 if the selected screen returns to screen 6, otherwise mode 0.
     */
    public final void onShow(boolean shown) {
        super.onShow(shown);
        if(state > 7 && shown) {
            if (returnScreens[selectedIndex] == 6) {
                setControlMode(1);
                return;
            }
            setControlMode(0);
        }
    }

    /**
     * The loop repeats only for state 12, which ends by moving to 8; every other branch returns
     * after one pass. Requests for states 7 and below are dropped while the selected screen has
     * flag 4.
     */
    private void setState(int i) {
        while(true) {
            if(i <= 7 && selectedIndex >= 0 && hasFlag(selectedIndex, 4)) {
                return;
            }
            if(i != state) {
                state = i;
                switch(state)
                {
                    // State 1 has no setup of its own and moves on to 2 at once, which loads
                    // layout 0 with timer 0 at 2500.
                    case 1:
                        setState(2);
                        return;
                    case 2:
                        loadLayout(0);
                        schedule(0, 2500);
                        return;
                    case 6:
                        loadLayout(1);
                        schedule(0, 2500);
                        return;
                    case 7:
                        loadLayout(2);
                        // Starting the clock here means achievement timestamps count from the end
                        // of the start-up sequence.
                        lastTickMillis = System.currentTimeMillis();
                        schedule(1, 6000);
                        return;
                    case 4:
                        setSavedFocus(3, -1 - lastValue);
                        loadLayout(3);
                        return;
                    case 5:
                        loadLayout(4);
                        return;
                    case 10:
                        setHudMode(2);
                        setControlMode(1);
                        return;
                    case 9:
                        setHudMode(1);
                        setControlMode(2);
                        return;
                    case 11:
                        if(soundEngine != null) {
                            soundEngine.silence();
                        }
                        return;
                    case 8:
                    default:
                        break;
                    // End of a run. Normal play saves everything and shows the result screen 15,
                    // making 33 the selected screen with the current one as its return target and
                    // clearing root. Other modes save only progress, then either reopen the level
                    // screen or restart the same level.
                    case 12:
                        if(isNormalPlay()) {
                            saveProgress();
                            saveRecords();
                            if(33 != selectedIndex) {
                                returnScreens[33] = (byte) selectedIndex;
                                super.saveFocus();
                                selectedIndex = 33;
                                if(root != null) {
                                    root = null;
                                }
                            }
                            showScreen(15);
                        } else {
                            saveProgress();
                            if(reopenLevelScreen) {
                                showScreen(33);
                            } else {
                                prepareLevel(currentLevel);
                                startLevel(0, currentLevel);
                                loadLayout(13);
                            }
                        }
                        // settle in state 8 on the next pass
                        i = 8;
                        continue;
                }
            }
            return;
        }
    }

    /**
     * The parameter sits in the bits above the 10-bit action, as in the codes built by
     * onListCreated (row << 10 | 0x36) and finishRun (0x38 | gain << 10). Unlisted actions fall
     * through to the base class.
     */
    public final void handleAction(int i) {
        int param = ShapeUtil.getParam(i);
        switch(ShapeUtil.getAction(i))
        {
            default:
                super.handleAction(i);
                break;
            // Delegates first, then moves state 5 on to 6 so the start-up sequence advances.
            case 15:
                super.handleAction(i);
                if(state == 5)
                    setState(6);
                break;
            // From state 4 the saved focus is stored and the sequence moves to 5; in any other
            // state the code is forwarded as action 19.
            case 16:
                super.handleAction(i);
                setSavedFocus(3, getLastValue());
                if(state == 4)
                    setState(5);
                else
                    handleAction(19);
                break;
            case 60:
                showScreen(-1);
                break;
            // Pushes screen 25. If the screen below was 13, the race starts in player-control
            // state 9; otherwise screen 13 is pushed on top.
            case 26:
            {
                int topScreen = getSelectedIndex();
                showScreen(25);
                if(topScreen == 13)
                {
                    setState(9);
                    break;
                }
                showScreen(13);
                break;
            }
            case 27:
                showScreen(13);
                break;
            // The parameter is a level index: prepareLevel fills the intro texts, then the level
            // starts in normal mode (0). Training levels open screen 29 and others screen 13.
            case 28:
                prepareLevel(param);
                startLevel(0, selectedLevel);
                if(trainingLevel)
                    showScreen(29);
                else
                    showScreen(13);
                break;
            // Starts the selected level in a non-normal mode picked from the code value, so
            // isNormalPlay is false, and enters state 10. When issued from screen 33 that screen
            // is popped first and reopened after the run.
            case 29:
            case 30:
            case 31:
            {
                reopenLevelScreen = false;
                if(getSelectedIndex() == 33)
                {
                    reopenLevelScreen = true;
                    goBack();
                }
                int mode = 0;
                if(i == 29)
                    mode = 1;
                if(i == 31)
                    mode = 2;
                if(i == 30)
                    mode = 3;
                startLevel(mode, selectedLevel);
                showScreen(25);
                setState(10);
                addStat(14, 1);
                break;
            }
            // Moves on to the next unlocked level. When its group differs from the current one,
            // the group table row whose column 3 equals the packed action (44, group) becomes the
            // return target for screen 18, and then the move is re-dispatched as action 28.
            case 32:
            {
                int next = nextLevel(currentLevel);
                int group;
                if((group = DataStore.getValue(191, next, 2)) != selectedGroup)
                {
                    selectedGroup = group;
                    int groupTable = DataStore.getEntry(dataHandle, 0);
                    int rows = DataStore.getHeight(groupTable);
                    int groupAction = ShapeUtil.pack(44, group);
                    int index = -1;
                    for(int row = 0; row < rows; row++)
                    {
                        if(groupAction == DataStore.getValue(groupTable, row, 3))
                        {
                            index = row;
                            break;
                        }
                    }
                    returnScreen = index;
                    setReturnScreen(returnScreen, 18);
                }
                handleAction(ShapeUtil.pack(28, next));
                break;
            }
            // Pause: state 13 is entered, and the state left behind is kept so action 34 can
            // restore it.
            case 33:
                showScreen(16);
                stateBeforePause = state;
                setState(13);
                break;
            // Resume. If no control mode was ever set, it uses 1 unless the screen below is 15 or
            // 33, where it uses 2. The sound channels are reloaded before playback restarts.
            case 34:
            {
                int rootScreen = getPreviousIndex();
                if(controlMode == -1) {
                    if(rootScreen != 15 && rootScreen != 33) {
                        controlMode = 1;
                    } else {
                        controlMode = 2;
                    }
                }
                soundEngine.reloadChannels();
                playSound(0);
                setControlMode(controlMode);
                goBack();
                if(stateBeforePause != -1) {
                    setState(stateBeforePause);
                    stateBeforePause = -1;
                }
                break;
            }
            // Abandon: clears input, shows screen 17 with 25 as its return screen, enters state 11
            // and forwards action 23.
            case 35:
                resetInput();
                showScreen(17);
                setReturnScreen(17, 25);
                setState(11);
                handleAction(23);
                break;
            // A run that has already been scored in normal play goes through action 35; otherwise
            // only state 11 and screen 17 are set.
            case 36:
                if (isNormalPlay() && resultRecorded) {
                    handleAction(35);
                    break;
                }
                setState(11);
                showScreen(17);
                break;
            // Normal play goes to player control (9) and other modes to state 10. When setting 4
            // is on, the device vibrates with pattern 2 or 1 to match.
            case 37:
            {
                int nextState = ((isNormalPlay()) ? 9 : 10);
                super.handleAction(19);
                if(getSetting(4) != 0) {
                    if(nextState == 9) {
                        vibrate(2);
                    } else {
                        vibrate(1);
                    }
                }
                setState(nextState);
                break;
            }
            // Restart. Coming from screen 17 counts a restart in stat 8 and in level slot 4 and
            // stops sound; the level is then set up again in normal mode.
            case 38:
                if(getSelectedIndex() == 17)
                {
                    addStat(8, 1);
                    incrementLevelStat(4, 1);
                    if(soundEngine != null)
                        soundEngine.stop();
                }
                goBack();
                prepareLevel(currentLevel);
                startLevel(0, currentLevel);
                setState(8);
                showScreen(25);
                showScreen(13);
                break;
            case 53:
                break;
            // Returns to the main menu layout in state 8.
            case 39:
                setState(8);
                loadLayout(6);
                break;
            // Records the current state as skipped only when condition 5 holds; update compares
            // against this to cut the timed start-up states short.
            case 40:
                if(checkCondition(5))
                {
                    skippedState = state;
                }
                break;
            case 52:
                goBack();
                break;
            case 51:
                goBack();
                setState(12);
                break;
            case 41:
                showScreen(26);
                break;
            // A demo is started only if none is running; the HUD and control switch to the demo
            // settings.
            case 42:
                if(demoLevel < 0)
                    startDemo();
                setHudMode(2);
                setControlMode(1);
                break;
            // The parameter is a group index: its name (table 111, column 0) becomes text 44 and
            // the demo is drawn from the levels of that group.
            case 44:
                selectedGroup = param;
                returnScreen = getSelectedIndex();
                Engine.setText(44, Engine.getText(DataStore.getValue(111, selectedGroup, 0)));
                startDemo();
                setHudMode(2);
                setControlMode(1);
                break;
            case 45:
                setState(8);
                loadLayout(returnScreen);
                startDemo();
                setHudMode(2);
                setControlMode(1);
                break;
            // Focuses the vehicle stored in setting 0, or vehicle 0 when that one is locked.
            case 46:
            {
                int vehicle = getSetting(0);
                if(!isVehicleUnlocked(vehicle))
                    vehicle = 0;
                setSavedFocus(12, vehicle);
                break;
            }
            // Fills five pips per stat row for the highlighted vehicle, scaled between the lowest
            // and highest value among the four vehicles. Example: min 10, max 30, value 20 gives 1
            // + 4*10/20 = 3 lit pips and 2 dim. Column 3 is combined with column 4 as sqrt(c3 *
            // c4).
            case 47:
                highlightedVehicle = param;
                if(getSelectedIndex() == 12)
                {
                    Widget statList = getRoot().find(58);
                    int statColumns[] = {
                            4, 3, 5
                    };
                    for(int k = 0; k < 3; k++)
                    {
                        Widget statRow = statList.getChild(k);
                        int column = statColumns[k];
                        int maxValue = Integer.MIN_VALUE;
                        int minValue = Integer.MAX_VALUE;
                        int value = 0;
                        for(int vehicle = 0; vehicle < 4; vehicle++)
                        {
                            int stat = DataStore.getValue(188, vehicle, column);
                            if(column == 3)
                                stat = MathUtil.sqrt(stat * DataStore.getValue(188, vehicle, 4));
                            if(stat > maxValue)
                                maxValue = stat;
                            if(stat < minValue)
                                minValue = stat;
                            if(vehicle == highlightedVehicle)
                                value = stat;
                        }

                        int filled = 1 + (4 * (value - minValue)) / (maxValue - minValue);
                        Widget pips = statRow.find(61);
                        int pip;
                        for(pip = 0; pip < filled; pip++)
                            pips.getChild(pip).setFrame(DataStore.getFrame(1, 0));

                        for(; pip < 5; pip++)
                            pips.getChild(pip).setFrame(DataStore.getFrame(1, 1));

                    }

                    handleAction(23);
                }
                break;
            case 48:
                handleAction(ShapeUtil.pack(49, param));
                break;
            // Confirms the highlighted vehicle, stores it in record 0 and starts the level. Levels
            // without follow-up text go straight to the race through action 26.
            case 49:
            {
                chosenVehicle = highlightedVehicle;
                setRecordValue(0, chosenVehicle);
                startLevel(0, selectedLevel);
                boolean hasFollowUp = followUpText >= 0;
                if(hasFollowUp)
                    showScreen(29);
                if(!hasFollowUp)
                    handleAction(ShapeUtil.pack(26, selectedLevel));
                break;
            }
            // Deletes both save stores and reloads them, so progress falls back to the defaults
            // set in loadProgress.
            case 50:
                DataStore.deleteStore(1);
                DataStore.deleteStore(2);
                setRecordValue(0, 0);
                loadProgress();
                loadRecords();
                goBack();
                break;
            // Points come from finishRun as medal gains; training levels never add any.
            case 56:
                if(!trainingLevel) {
                    addProgress(param);
                }
                break;
            case 57:
            {
                String vs[] = new String[6];
                vs[0] = Engine.getText(-1);
                vs[1] = Engine.getText(-1);
                vs[2] = Engine.getText(-1);
                vs[3] = Engine.getText(-1);
                vs[4] = Engine.getText(-1);
                vs[5] = Engine.getText(-1);
                Engine.getText(-1).toLowerCase();
                break;
            }
            // Blur handler for an achievement row (row << 10 | 0x37): removes its expanded details
            // panel if present.
            case 55:
            {
                int row = ShapeUtil.getParam(i);
                Widget list = root.find(35);
                Widget item = list.getItem(row);
                Widget details = item.find(20);
                if(details != null) {
                    item.remove(details);
                }
                break;
            }
            // Focus handler for an achievement row (row << 10 | 0x36): adds a details panel once.
            // It shows the row's description when column 6 is 1 or column 5 is nonzero, and text
            // 263 otherwise.
            case 54:
            {
                int row = ShapeUtil.getParam(i);
                Widget list = root.find(35);
                Widget item = list.getItem(row);
                Widget details = item.find(20);
                if(details == null) {
                    int done = DataStore.getValue(194, row, 6) != 1 ? 0 : 1;
                    boolean revealed = (done | (DataStore.getValue(194, row, 5) != 0 ? 1 : 0)) != 0;
                    int descriptionText = DataStore.getValue(194, row, 1);
                    if(!revealed) {
                        descriptionText = 263;
                    }
                    Widget panel = new Widget();
                    panel.inflate(151, 20);
                    panel.setLayout(0);
                    panel.setAlignment(20);
                    Widget marker = new Widget();
                    marker.inflate(151, 26);
                    marker.setAlignment(4);
                    marker.setSize(Engine.getFontHeight(4), 1);
                    marker.setMargin(24);
                    marker.setColor(-7117306);
                    marker.setHighlighted(true);
                    Widget description = new Widget();
                    description.inflate(151, 16);
                    description.setAlignment(4);
                    description.setMargin(4);
                    description.setColor(-11911904);
                    description.setHighlighted(true);
                    description.setText(descriptionText);
                    panel.add(marker);
                    panel.add(description);
                    item.add(panel);
                    handleAction(23);
                }
                break;
            }
            // A null link or the values "nolink" or "none" lead to screen 8; any other value leads
            // to screen 7, whose action 59 opens it.
            case 58:
                boolean hasLink = true;
                if(LinkConfig.url == null || LinkConfig.url.equals("nolink") || LinkConfig.url.equals("none"))
                {
                    hasLink = false;
                }
                if(hasLink) {
                    showScreen(7);
                } else {
                    showScreen(8);
                }
                break;
            // Opens the link and stops the application; any exception from the launcher is
            // swallowed and the app keeps running.
            case 59:
            {
                try
                {
                    UrlLauncher.open(getApplication(), LinkConfig.url);
                    stop();
                }
                catch(Exception exception) { }
                break;
            }
        }
    }
    /**
     * Remembered so that action 34 can restore the same mode after a pause.
     */
    public final void setControlMode(int i) {
        controlMode = i;
        super.setControlMode(i);
    }

    /**
     * Adds points, never going below 0. When the total rises it builds one reward row per
     * threshold crossed. Example: 5 points plus 4 with thresholds 6, 9 and 12 gives target 9, a
     * row for 6 with 1 step icon and a row for 9 with 3, stopping at 12.
     */
    private void addProgress(int i) {
        rewardWidgets = null;
        int target = progressPoints + i;
        if(target < 0) {
            target = 0;
        }
        // Only gains build reward rows; a loss simply lowers the total.
        if(target > progressPoints)
        {
            int rewardIndex = nextRewardIndex();
            if(rewardIndex >= 0)
            {
                int row = 0;
                int threshold = rewardThreshold(rewardIndex);
                int reached = progressPoints;
                // At most 49 reward rows exist, so the index stops at 49 even if the target passes
                // every threshold.
                do {
                    if(threshold > target || rewardIndex >= 49) {
                        break;
                    }
                    if(rewardWidgets == null) {
                        rewardWidgets = new Vector();
                    }
                    String s = "";
                    int textType = -1;
                    // A reward may name a level, a vehicle and an item; later columns overwrite
                    // the label, so an item wins over a vehicle and a vehicle over a level. Level
                    // rewards set no bit, because isLevelUnlocked compares progressPoints with the
                    // threshold directly.
                    int level = DataStore.getValue(192, rewardIndex, 0);
                    if(level > 0)
                    {
                        int group = DataStore.getValue(191, level, 2);
                        int number = DataStore.getValue(191, level, 3);
                        // Level 21 is labelled with number 6 whatever its table value;
                        // prepareLevel applies the same rule.
                        if(level == 21) {
                            number = 6;
                        }
                        s = (new StringBuffer()).append(Engine.getText(DataStore.getValue(111, group, 0))).append("-").append(number).toString();
                        textType = 5;
                    }
                    int vehicle = DataStore.getValue(192, rewardIndex, 1);
                    if(vehicle > 0)
                    {
                        unlockedVehicles |= 1 << vehicle;
                        int nameText = DataStore.getValue(188, vehicle, 0);
                        s = Engine.getText(nameText);
                        textType = 6;
                    }
                    int item = DataStore.getValue(192, rewardIndex, 2);
                    if(item > 0)
                    {
                        unlockedItems |= 1 << item;
                        int nameText = DataStore.getValue(172, item, 0);
                        s = Engine.getText(nameText);
                        textType = 7;
                    }
                    Widget rewardRow = new Widget();
                    rewardRow.inflateTemplate(151, 152, 10);
                    Widget title = rewardRow.find(52);
                    title.setText(rewardTextIds[row]);
                    Engine.setParam(textType, s);
                    Engine.setTextRef(rewardTextIds[row], textType);
                    // One step icon per point between the previous threshold (or the old total)
                    // and this one.
                    int steps = threshold - reached;
                    reached += steps;
                    Widget stepList = rewardRow.find(73);
                    for(int step = 0; step < steps; step++)
                    {
                        Widget stepIcon = new Widget();
                        stepIcon.inflate(151, 54);
                        stepList.add(stepIcon);
                    }

                    rewardWidgets.addElement(rewardRow);
                    row++;
                    if(++rewardIndex >= 49) {
                        break;
                    }
                    threshold = rewardThreshold(rewardIndex);
                } while(true);
            }
        }
        progressPoints = target;
        addStat(1, progressPoints);
    }

    /**
     * Returns the first reward whose threshold is above the current points, or -1 when all 49 have
     * been reached.
     */
    private int nextRewardIndex() {
        int i = -1;
        for(int j = 0; j < 49; j++)
        {
            int threshold = rewardThreshold(j);
            if(threshold <= progressPoints) {
                continue;
            }
            i = j;
            break;
        }

        return i;
    }

    private static int rewardThreshold(int i) {
        return DataStore.getValue(192, i, 3);
    }

    /**
     * Adds generated content to a screen after the base class builds it, choosing by screen index
     * i or by the root widget's id; the wide-screen button widening at the end applies to every
     * screen.
     */
    protected final void onScreenCreated(Widget z, int i)
    {
        super.onScreenCreated(z, i);
        if(i == 6)
        {
            Widget f = z.find(8);
            f.setSize(0, Engine.getFontHeight(0));
        } else
        if(z.getId() == 8)
        {
            // Level intro screen. The record line is removed when there is no best result, and
            // step icons up to the next reward are followed by a goal icon. For level type 3 each
            // of the three goal rows gets its required item icons.
            Widget header = z.find(6);
            Widget stepList = z.findDescendant(44);
            if(!hasRecord)
            {
                stepList.removeAt(2);
            }
            for(int step = 0; step < pendingRewardSteps; step++)
            {
                Widget stepIcon = new Widget();
                stepIcon.inflate(151, 54);
                stepList.add(stepIcon);
            }

            Widget goalIcon = new Widget();
            goalIcon.inflate(151, 52);
            stepList.add(goalIcon);
            if(selectedLevelType == 3)
            {
                Widget goalRows = z.findRelative(48, -1);
                for(int row = 0; row < 3; row++)
                {
                    Widget goalRow = goalRows.getChild(row);
                    Widget placeholder = goalRow.find(52);
                    Widget items = createItemRow(row, -1);
                    goalRow.setItem(placeholder.getIndex(), items);
                }

            }
            Widget footer;
            // Centres the goals between header and footer. Example: footer top 300, header bottom
            // 60 and goals 180 tall give a gap of 60, so the spacer is 28 px high.
            if((footer = z.find(22)) != null)
            {
                z.layout(layoutRect, this);
                Widget goals = z.find(48);
                int gap;
                if((gap = footer.getBounds().top - header.getBounds().bottom - goals.getBounds().getHeight()) > 0)
                {
                    Widget spacer = z.find(57);
                    spacer.setSize(viewWidth, (gap >> 1) - 2);
                }
            }
        } else
        if(i == 15)
        {
            // Result screen. With a medal, it shows one icon per point gained plus any reward rows
            // and a continue button, then clears rewardWidgets; without one, the missed-goal text
            // is shown instead.
            Widget title = z.find(67);
            if(checkCondition(23))
            {
                if(medalGain > 0)
                {
                    Widget gainList = z.find(63);
                    for(int step = 0; step < medalGain; step++)
                    {
                        Widget stepIcon = new Widget();
                        stepIcon.inflate(151, 54);
                        gainList.add(stepIcon);
                    }

                    if(rewardWidgets != null)
                    {
                        Widget rewardList = z.find(65);
                        for(int k = 0; k < rewardWidgets.size(); k++)
                            rewardList.add((Widget)rewardWidgets.elementAt(k));

                        Widget buttons;
                        if((buttons = z.find(66)) != null)
                        {
                            Widget button = new Widget();
                            button.inflate(151, 44);
                            buttons.add(button);
                        }
                    }
                    rewardWidgets = null;
                }
                title.setText(159);
                Widget panel = z.find(68);
                panel.setColor(-1072947132);
                panel.setHighlighted(true);
            } else
            {
                Widget panel = z.find(68);
                title.setText(160);
                panel.setColor(-1057030144);
                Widget hint = new Widget();
                hint.inflate(151, 70);
                hint.setText(91);
                Widget content = panel.find(71);
                // For item-collection levels the row lists only the required gold items that were
                // not collected, using the player's missing mask.
                if(levelType == 3)
                {
                    Widget missing = createItemRow(0, missingItemsMask(player));
                    missing.setAlignment(3);
                    content.add(missing);
                    content.setLayout(2);
                    content.setAlignment(3);
                    content.setMargin(0);
                    hint.setAlignment(6);
                    hint.setTextAlignment(6);
                    hint.setMargin(0);
                    hint.setPadding(10, 0);
                }
                content.add(hint);
                panel.setHighlighted(true);
            }
        } else
        if(i == 12)
        {
            // Vehicle screen: three empty stat rows with icons; action 47 fills their pips as the
            // highlight moves.
            Widget statList = z.find(58);
            int statIcons[] = {
                    331, 332, 333
            };
            for(int k = 0; k < 3; k++)
            {
                Widget statRow = new Widget();
                statRow.inflateTemplate(151, 152, 6);
                statList.add(statRow);
                statRow.setIcon(statIcons[k]);
            }

        } else
        if(i == 31)
        {
            // Item list. Before each unlocked item, a header is added for every category whose
            // first index (category * 4) is at or below the item and that has not been shown yet.
            // Example: if item 5 is the first unlocked, headers 0 and 1 both come before it.
            Widget list = z;
            int shownCategories = 0;
            int rowIndex = 0;
            for(int item = 0; item < 12; item++)
            {
                if(!isItemUnlocked(item)) {
                    continue;
                }
                for(int category = 0; category < 3; category++)
                {
                    if(item < (category << 2) || (shownCategories & 1 << category) != 0) {
                        continue;
                    }
                    Widget header = new Widget();
                    header.inflate(151, 36);
                    header.setAlignment(3);
                    header.setLayout(2);
                    Widget headerText = new Widget();
                    headerText.inflate(151, 30);
                    headerText.setText(categoryTitleIds[category]);
                    headerText.setAlignment(3);
                    headerText.setTextAlignment(3);
                    header.add(headerText);
                    rowIndex = attachWidget(list, header, rowIndex);
                    shownCategories |= 1 << category;
                }

                // item >> 2 picks the group title and item & 3 the name within the group; frame
                // item of image 10 is its icon.
                Widget row = new Widget();
                row.inflate(151, 36);
                row.setLayout(2);
                row.setSelectable(true);
                Widget marker = new Widget();
                marker.inflate(151, 26);
                row.add(marker);
                Widget groupText = new Widget();
                groupText.inflate(151, 30);
                groupText.setText(itemGroupTitleIds[item >> 2]);
                row.add(groupText);
                Widget nameText = new Widget();
                nameText.inflate(151, 30);
                nameText.setAlignment(6);
                nameText.setText(itemNameIds[item & 3]);
                row.add(nameText);
                Widget icon = new Widget();
                icon.inflate(151, 27);
                icon.setFrame(DataStore.getFrame(10, item));
                row.add(icon);
                Widget texts = new Widget();
                texts.inflate(151, 20);
                texts.setLayout(4);
                texts.setAlignment(20);
                Widget titleText = new Widget();
                titleText.inflate(151, 30);
                titleText.setStyle(4);
                titleText.setText(DataStore.getValue(172, item, 0));
                texts.add(titleText);
                Widget descriptionText = new Widget();
                descriptionText.inflate(151, 30);
                descriptionText.setStyle(4);
                descriptionText.setText(DataStore.getValue(172, item, 1));
                texts.add(descriptionText);
                row.add(texts);
                rowIndex = attachWidget(list, row, rowIndex);
            }

        } else
        if(i == 29)
        {
            Widget title = z.find(6);
            title.setText(309);
            Widget body = z.find(15);
            body.setText(followUpText);
        }
        // Wide means width/height in 1024ths above 1540, roughly 1.5:1. Example: 320x200 gives
        // 1638, so the buttons of screen 13 are widened to 240 px.
        boolean wide = (viewWidth << 10) / viewHeight > 1540;
        if(wide && z.getId() == 13)
        {
            int buttonWidth = (viewWidth * 3) / 4;
            Widget buttons[] = new Widget[10];
            int count = z.collect(15, buttons, 0);
            for(int k = 0; k < count; k++)
                buttons[k].setSize(buttonWidth, 0);

        }
    }

    /**
     * Fills data-driven lists. Table 173 gives statistics with formatted values, table 194 gives
     * achievements with their status text, and table 191 decorates existing level entries with
     * medal frames and type labels.
     */
    protected final void onListCreated(Widget widget, int table) {
        if(table == 173)
        {
            Widget list = widget;
            int layout = DataStore.getEntry(dataHandle, 3);
            int template = DataStore.getEntry(dataHandle, 4);
            int rows = DataStore.getHeight(table);
            int rowIndex = 0;
            for(int row = 0; row < rows; row++)
            {
                int nameText = DataStore.getValue(table, row, 0);
                int value = DataStore.getValue(table, row, 4);
                int valueText = DataStore.getValue(table, row, 3);
                int format = DataStore.getValue(table, row, 2);
                int flags;
                // Rows with bit 0 set in column 5 are hidden from the statistics list.
                if(((flags = DataStore.getValue(table, row, 5)) & 1) != 0) {
                    continue;
                }
                // Format 6 scales the stored value by 1380/1024 before formatting it as a distance
                // (1024 becomes 1380); format 7 is a time and 8 a grouped number.
                switch(format)
                {
                    default:
                        Engine.setText(valueText, String.valueOf(value));
                        break;
                    case 6:
                        Engine.setText(valueText, Engine.formatDistance((value * 1380) >> 10));
                        break;
                    case 7:
                        Engine.setText(valueText, Engine.formatTime(value));
                        break;
                    case 8:
                        Engine.setText(valueText, Engine.formatNumber(value));
                        break;
                }
                Widget entry = new Widget();
                entry.inflateTemplate(layout, template, 34);
                Widget nameCell = entry.getChild(0);
                Widget valueCell = entry.getChild(1);
                nameCell.setPadding(8, 0);
                valueCell.setPadding(8, 0);
                nameCell.setText(nameText);
                valueCell.setText(valueText);
                rowIndex = attachWidget(list, entry, rowIndex);
            }

        } else
        if(table == 194)
        {
            Widget list = widget;
            int layout = DataStore.getEntry(dataHandle, 3);
            int template = DataStore.getEntry(dataHandle, 4);
            int rows = DataStore.getHeight(table);
            int rowIndex = 0;
            for(int row = 0; row < rows; row++)
            {
                int nameText = DataStore.getValue(table, row, 0);
                int statusText = DataStore.getValue(table, row, 2);
                int hasProgress = DataStore.getValue(table, row, 3);
                int achieved = DataStore.getValue(table, row, 5);
                Widget entry = new Widget();
                entry.inflateTemplate(layout, template, 34);
                entry.setSelectable(true);
                entry.setFocusAction(row << 10 | 0x36);
                entry.setBlurAction(row << 10 | 0x37);
                Widget nameCell = entry.getChild(0);
                Widget statusCell = entry.getChild(1);
                // The status reads "achieved" (text 154) when column 5 is set, or text 161 when
                // the row has no progress. Otherwise, for condition type 16, it shows the
                // statistic's current value against the required one.
                if(achieved != 0)
                {
                    Engine.setText(statusText, Engine.getText(154));
                } else
                if(hasProgress == 0)
                {
                    Engine.setText(statusText, Engine.getText(161));
                } else
                {
                    int condition = DataStore.getValue(table, row, 4);
                    if((condition & 0x3ff) == 16)
                    {
                        Engine.setText(statusText, Engine.formatText(DataStore.getValue(173, ShapeUtil.getStatId(condition), 4), ShapeUtil.getStatValue(condition)));
                    }
                }
                nameCell.setPadding(8, 0);
                statusCell.setPadding(8, 0);
                nameCell.setText(nameText);
                statusCell.setText(statusText);
                rowIndex = attachWidget(list, entry, rowIndex);
            }

        } else
        if(table == 191)
        {
            // Only entries whose tag action is 28 are levels; the level index is the tag's
            // parameter bits.
            Widget levelList = widget.find(22);
            int count = levelList.getChildCount();
            for(int j = 0; j < count; j++)
            {
                Widget entry = levelList.getChild(j);
                int tag = entry.getTag();
                int action = tag & 0x3ff;
                if(action == 28)
                {
                    int level = tag >> 10;
                    int frame = DataStore.getFrame(0, 4);
                    // Locked levels keep frame 4 of sheet 0; unlocked ones use the frame that
                    // table 148 lists for their medal.
                    if(isLevelUnlocked(level))
                        frame = DataStore.getValue(148, getMedal(level), 1);
                    Widget stars = entry.getPart(0);
                    if(stars != null)
                    {
                        Widget holder = entry.findByKey(stars.getKey());
                        holder.setLayout(2);
                        stars.setFrame(frame);
                    }
                    Widget typeLabel = entry.getPart(1);
                    if(typeLabel.getTextId() < 0)
                    {
                        typeLabel.setText(getLevelTypeText(level));
                    }
                }
            }

        }
    }

    /**
     * Adjusts screens after layout: screen 31 centres the item list, screens 13 and 14 equalise
     * button widths, and screen 15 centres the result row.
     */
    protected final void onScreenLaidOut(int i) {
        if(i == 31)
        {
            Widget z = root;
            Widget f = z.find(35);
            f.resetLayout();
            f.setAlignment(3);
            int listWidth = f.getBounds().getWidth();
            int j;
            // Splits the free width: a tenth goes to each marker and half the rest pads each name.
            // Example: layout 240, list 200 gives j = 40, markers 4 px wide and name padding 18.
            int k = (j = layoutRect.getWidth() - listWidth) / 10;
            j -= k;
            int l = f.getChildCount();
            for(int i2 = 0; i2 < l; i2++)
            {
                Widget row = f.getChild(i2);
                row.setMargin(4);
                // Category headers have fewer than four children and are left as they are.
                if(row.getChildCount() <= 3) {
                    continue;
                }
                Widget marker = row.getChild(0);
                marker.setSize(k, 1);
                Widget nameText = row.getChild(3);
                nameText.setPadding(j >> 1, 0);
            }

            z.layout(z.getBounds(), this);
            return;
        }
        if(i == 13 || i == 14)
        {
            // Up to three widgets of id 50 get the widest one's width plus 4 px.
            Widget z1 = root;
            Widget az[] = new Widget[3];
            int j = z1.collect(50, az, 0);
            int j1 = 0;
            for(int k1 = 0; k1 < j; k1++)
            {
                int l1;
                if((l1 = az[k1].getBounds().getWidth()) > j1)
                    j1 = l1;
            }

            j1 += 4;
            for(int i2 = 0; i2 < j; i2++)
                az[i2].setSize(j1, 0);

            handleAction(23);
            return;
        }
        if(i == 15)
        {
            Widget z2 = root;
            z2.layout(z2.getBounds(), this);
            Widget f1;
            if((f1 = z2.find(79)) != null)
            {
                f1.setSize(canvasWidth, f1.getBounds().getHeight());
                Widget f2;
                if((f2 = z2.find(76)) != null)
                {
                    int l1 = 0;
                    Widget f3 = f2.find(77);
                    f3.layout(f3.getBounds(), this);
                    l1 += f3.getBounds().getWidth();
                    Widget f4 = f2.find(80);
                    f4.layout(f4.getBounds(), this);
                    l1 += f4.getBounds().getWidth();
                    Widget f5 = z2.find(78);
                    f5.layout(f5.getBounds(), this);
                    l1 += Engine.getTextWidth(158, f5.getStyle());
                    // The spacer takes half of the width the two parts and the result text (text
                    // 158) leave free, so the group is centred on the canvas.
                    int i2 = (canvasWidth - l1) >> 1;
                    Widget spacer = f2.find(26);
                    spacer.setSize(i2, spacer.getBounds().getHeight());
                    spacer.layout(spacer.getBounds(), this);
                }
                z2.layout(z2.getBounds(), this);
            }
            return;
        }
    }

    /**
     * Level entries (types 24, 28 and 29) use star style 3 when disabled, 1 when enabled and 2
     * when focused, and open their item container to viewWidth/24 only while focused. Type-36 rows
     * get a highlight colour unless they are the list itself (ids 35 and 36).
     */
    private void updateHighlight(Widget wit, boolean is) {
        switch(wit.getType())
        {
            default:
                break;

            case 24:
            case 28:
            case 29:
                Widget level_star = wit.getChild(0);
                Widget items_container = wit.find(26);

                if (!wit.isEnabled()) {
                    level_star.setStyle(3);
                } else {
                    level_star.setStyle(1);
                }

                if (is) {
                    if (level_star.getStyle() == 1) {
                        level_star.setStyle(2);
                    }
                    wit.setHighlighted(true);
                    items_container.setSize(viewWidth / 24, 0);
                } else {
                    if (level_star.getStyle() == 2) {
                        level_star.setStyle(1);
                    }

                    wit.setHighlighted(false);
                    items_container.setSize(0, 0);
                }
                handleAction(23);
                return;

            case 36:
                if (wit.getId() != 36 && wit.getId() != 35) {
                    wit.setColor(-1334006);
                    wit.setHighlighted(is);
                    wit.setSelectable(true);
                }
                break;
        }
    }
    /**
     * Every new widget starts in the unfocused look, so entries created after layout match those
     * already there.
     */
    public final void onWidgetAdded(Widget wit) {
        super.onWidgetAdded(wit);
        updateHighlight(wit, false);
    }
    public final void unfocus(Widget wit) {
        super.unfocus(wit);
        updateHighlight(wit, false);
    }
    public final void setFocus(Widget wit) {
        super.setFocus(wit);
        updateHighlight(wit, true);
    }

    /**
     * Republishes the version and the three fixed score texts on every refresh; in abandon state
     * 11 the current level's texts are rebuilt.
     */
    public final void refresh() {
        super.refresh();
        Engine.setParam(0, midlet.getAppProperty("MIDlet-Version"));
        Engine.setText(301, "7000");
        Engine.setText(302, "15000");
        Engine.setText(303, "25000");

        if(state == 11)
        {
            if(isNormalPlay())
                Engine.setTextRef(156, getLevelTypeText(currentLevel));
            prepareLevel(currentLevel);
        }
        VehicleBase.updateTexts();
    }

    /**
     * Rates a run. A forcedMedal of 0 or above is used as is and skips the rating and result text.
     * The medal is stored only if it beats the old one, and the difference in medal points from
     * table 148 goes out as action 56 unless this is a training level.
     */
    private void finishRun(int forcedMedal, VehicleBase vehiclebase)
    {
        int byScore = 0;
        int byTime = 0;
        medal = 0;
        if(forcedMedal >= 0)
            medal = forcedMedal;
        else
        {
            int bronze = DataStore.getValue(191, currentLevel, 6);
            int silver = DataStore.getValue(191, currentLevel, 5);
            int gold = DataStore.getValue(191, currentLevel, 4);
            // Columns 4, 5 and 6 are the gold, silver and bronze thresholds. Types 0 and 1 are
            // timed, so lower is better; the others compare score, with higher better.
            switch(levelType)
            {
                case 0:
                case 1:
                {
                    byTime = 1;
                    int time = vehiclebase.getTime();
                    // Example: gold 60, silver 75, bronze 90 and a time of 70 give silver (2); a
                    // time equal to a threshold still earns that medal.
                    medal = time <= gold ? 3 : time <= silver ? 2 : time <= bronze ? 1 : 0;
                    break;
                }
                case 2:
                    byScore = 1;
                    medal = rateByScore(vehiclebase, bronze, silver, gold);
                    break;
                // Item levels need both the score threshold and every item in the matching mask:
                // column 8 for gold, 9 for silver and 10 for bronze.
                case 3:
                {
                    byScore = 1;
                    int bronzeItems = DataStore.getValue(191, currentLevel, 10);
                    int silverItems = DataStore.getValue(191, currentLevel, 9);
                    medal = meetsGoal(vehiclebase, gold, DataStore.getValue(191, currentLevel, 8)) ? 3 : meetsGoal(vehiclebase, silver, silverItems) ? 2 : meetsGoal(vehiclebase, bronze, bronzeItems) ? 1 : 0;
                    break;
                }
                case 4:
                    byScore = 1;
                    medal = rateByScore(vehiclebase, bronze, silver, gold);
                    break;
                case 5:
                    byScore = 1;
                    medal = rateByScore(vehiclebase, bronze, silver, gold);
                    break;
                default:
                    break;
            }
            newRecord = false;
            StringBuffer resultText = new StringBuffer();
            if(byScore != 0)
            {
                int score = vehiclebase.getScore();
                // Score runs compare with sign 1 (higher wins) and timed runs with sign -1 (lower
                // wins); the result text gets a record prefix when a new best is set.
                checkRecord(score, 1, resultText);
                resultText.append(score);
            } else
            if(byTime != 0)
            {
                int time = vehiclebase.getTime();
                checkRecord(time, -1, resultText);
                resultText.append(formatResult(0, time));
            }
            Engine.setText(158, resultText.toString());
        }
        int base = currentLevel * 7;
        int oldMedal = levelStats[base + 1];
        int newMedal = medal;
        medalGain = 0;
        // Example: old silver (2) and new gold (3) give medalGain = points(3) - points(2).
        if(newMedal > oldMedal)
        {
            if(!trainingLevel)
            {
                int oldPoints = DataStore.getValue(148, oldMedal, 2);
                medalGain = DataStore.getValue(148, newMedal, 2) - oldPoints;
                handleAction(0x38 | medalGain << 10);
            }
            levelStats[base + 1] = medal;
        }
        updateStatistics(medal);
    }

    /**
     * Counts the run by type and medal, recomputes the completion percentages (stats 2, 3, 4 and
     * 0) and sweeps all 24 achievements before and after the percentage update.
     */
    private void updateStatistics(int earnedMedal)
    {
        switch(levelType)
        {
            case 0:
            case 1:
                addStat(10, 1);
                break;
            case 4:
                addStat(11, 1);
                break;
            case 5:
                addStat(12, 1);
                break;
            default:
                addStat(9, 1);
                break;
        }
        addStat(7, 1);
        if(earnedMedal == 0)
            addStat(15, 1);
        else
        if(earnedMedal == 1)
            addStat(16, 1);
        else
        if(earnedMedal == 2)
            addStat(17, 1);
        else
        if(earnedMedal == 3)
            addStat(18, 1);
        if(newRecord)
            addStat(13, 1);
        // Sums the medal slot over all 50 levels; the maximum is 150 (three per level). Example:
        // 45 medal points give 45 * 100 / 150 = 30%.
        int medals = 0;
        int j = 0;
        for(int k = 0; k < 50; k++)
        {
            medals += levelStats[j + 1];
            j += 7;
        }

        addStat(2, (medals * 100) / 150);
        // Each sweep calls checkAchievement once per index; after an unlock the 90-call cooldown
        // turns the rest of the calls into countdown steps only.
        for(int l = 0; l < 24; l++)
        {
            achievementIndex = l;
            checkAchievement();
        }

        int achieved = 0;
        for(int j1 = 0; j1 < 24; j1++)
            if(DataStore.getValue(194, j1, 5) != 0)
                achieved++;

        // Divides by 23 but counts 24 rows, so the result is capped at 100.
        addStat(3, Math.min(100, (achieved * 100) / 23));
        int firstOpen = -1;
        for(int k = 0; k < 49; k++)
        {
            if(rewardThreshold(k) > progressPoints)
            {
                firstOpen = k;
                break;
            }
        }
        // The index of the first reward not yet reached equals the number already earned (49 when
        // all are reached), assuming ascending thresholds.
        int rewards = firstOpen;
        if(firstOpen < 0)
            rewards = 49;
        addStat(4, (rewards * 100) / 49);
        // 222 = 49 rewards + 23 achievements + 150 medal points, the same totals used by the three
        // percentages above.
        addStat(0, ((rewards + achieved + medals) * 100) / 222);
        for(int l2 = 0; l2 < 24; l2++)
        {
            achievementIndex = l2;
            checkAchievement();
        }

        achievementIndex = 0;
    }

    /**
     * A stored best of 0 counts as no record. Example for a time (sign -1): best 80 and result 70
     * give -80 < -70, so 70 is stored in slot 3 and newRecord is set.
     */
    private void checkRecord(int result, int sign, StringBuffer resultText)
    {
        int best;
        if((best = getBestResult(currentLevel)) == 0 || best * sign < result * sign)
        {
            levelStats[3 + currentLevel * 7] = result;
            newRecord = true;
        }
        if(newRecord)
        {
            resultText.append(Engine.getText(90));
            resultText.append(" ");
        }
    }

    /**
     * Thresholds are inclusive, checked from gold down; a score below bronze gives 0.
     */
    private static int rateByScore(VehicleBase vehiclebase, int bronze, int silver, int gold)
    {
        int score;
        if((score = vehiclebase.getScore()) >= gold)
            return 3;
        if(score >= silver)
            return 2;
        return bronze <= score ? 1 : 0;
    }

    /**
     * Sets a bit for every item the vehicle holds and returns the complement. Bits above 11 are
     * always set, so callers AND the result with a required mask. Example: items 0 and 2 held
     * gives ~5.
     */
    private static int missingItemsMask(VehicleBase vehiclebase)
    {
        int collected = 0;
        int counts[] = vehiclebase.getItemCounts();
        for(int j = 0; j < 12; j++)
            if(counts[j] > 0)
                collected |= 1 << j;

        return ~collected;
    }

    /**
     * Every required item must be held (no required bit missing) and the score must reach the
     * threshold.
     */
    private boolean meetsGoal(VehicleBase vehiclebase, int minScore, int requiredItems)
    {
        if((missingItemsMask(vehiclebase) & requiredItems) != 0)
            return false;
        return vehiclebase.getScore() >= minScore;
    }

    /**
     * An item counts only when its own bit is set in either mask; action bit 1 unlocks every item.
     */
    public final boolean isItemUnlocked(int i) {
        int mask = 1 << i;
        return ((unlockedItems | trainingUnlockMask) & mask) == mask || isActionBitSet(1);
    }

    /**
     * Drains all five boost keys so one press gives at most one boost, even if several keys were
     * pressed in the same frame.
     */
    private void clearBoostKeys() {
        consumeKey(129);
        consumeKey(520);
        consumeKey(8196);
        consumeKey(2050);
        consumeKey(1040);
    }
    /**
     * Advances the timed start-up states, then, unless a result screen is showing, runs the race.
     * Boost keys are read, whole ticks are run from the accumulated time step, and finishes,
     * events and achievements are handled per tick.
     */
    protected final void update()
    {
        // States 3, 6 and 7 wait for their timer or for a skip via skippedState; state 3 then
        // loads the session and goes to 4 or 5 depending on condition 6.
        switch(state)
        {
            case 1:
                if(skippedState == state)
                    setState(2);
                break;
            case 2:
                if (!checkCondition(5)) {
                    handleAction(9);
                } else {
                    setState(3);
                }
                break;
            case 3:
                if(isTimerDone(0) || skippedState == state)
                {
                    startSession();
                    if(checkCondition(6))
                    {
                        setState(4);
                    } else
                    {
                        setSavedFocus(3, lastValue);
                        setState(5);
                    }
                }
                break;
            case 6:
                if(isTimerDone(0) || skippedState == state)
                    setState(7);
                break;
            case 7:
                if(isTimerDone(1) || skippedState == state)
                    showMainMenu();
                break;

            default:
                break;
        }
        int gameState = selectedIndex;
        if(gameState == 6)
        {
            if(0 >= 1024)
            {
                DataStore.loadImage(125);
                DataStore.loadImage(54);
                DataStore.loadImage(12);
            }
        }
        // Clears selectedGroup first so this runs once per selection; startDemo then sees -1 and
        // picks from the full range 0 to 49.
        if((gameState == 6 || gameState == 18) && selectedGroup >= 0)
        {
            selectedGroup = -1;
            startDemo();
        }
        // No world update runs while a result screen is shown; outside the race states and demos
        // the world still gets a whole-step update.
        if(!isResultScreen(root))
        {
            if(state != 9 && state != 10 && demoLevel < 0) {
                updateWorld(1024);
            } else
            {
                // The second vehicle's visibility follows settings[2] and is only changed when it
                // differs.
                VehicleBase secondVehicle;
                if((secondVehicle = vehicles[1]) != null)
                {
                    boolean visible;
                    if((visible = settings[2] != 0) != secondVehicle.isVisible()) {
                        secondVehicle.setVisible(visible);
                    }
                }

                // Keys are checked in a fixed order: 1040 gives 1024, 129 gives 64, 8196 gives
                // 128, and only in special mode 520 gives 256 and 2050 gives 512. The first three
                // are the codes of the three HUD buttons (hudKeys).
                if(state == 9)
                {
                    VehicleBase controlled = player;
                    int boost = 0;
                    if(controlled.isControllable())
                    {
                        if(consumeKey(1040))
                        {
                            boost = 1024;
                            clearBoostKeys();
                        } else if(consumeKey(129))
                        {
                            boost = 64;
                            clearBoostKeys();
                        } else if(consumeKey(8196))
                        {
                            boost = 128;
                            clearBoostKeys();
                        } else if(controlled.isSpecialMode())
                        {
                            if(consumeKey(520))
                                boost = 256;
                            else if(consumeKey(2050))
                                boost = 512;
                        }
                    }
                    controlled.addTap(boost);
                }
                // Accumulates the step in 1024ths. Example with a step of 1536: the first frame
                // gives 1 tick and keeps 512, the next reaches 2048 and gives 2 ticks with 0 kept.
                tickStep = player.getTimeStep();
                tickAccumulator += tickStep;
                if(tickAccumulator >= 1024)
                {
                    pendingTicks = tickAccumulator >> 10;
                    tickAccumulator &= 0x3ff;
                    tickStep = MathUtil.clamp(tickStep, 7987, 7987);
                }
                updateWorld(1024);
                // The loop leaves pendingTicks at -1, so a frame whose total stays below 1024 runs
                // no ticks.
                while(--pendingTicks >= 0)
                {
                    tickCount++;
                    VehicleBase vehicle = player;
                    // A player who has not just crossed the finish gets the held keys as input
                    // bits 2, 4, 16 and 32; the opponent is only checked for the finish line.
                    if(state == 9) {
                        if(!advanceVehicle(vehicle))
                        {
                            if((prevKeys & 0x81) != 0)
                                vehicle.pressKeys(2);
                            if(isLeftHeld())
                                vehicle.pressKeys(4);
                            if(isFireHeld())
                                vehicle.pressKeys(16);
                            if(isRightHeld())
                                vehicle.pressKeys(32);
                        }
                        VehicleBase second;
                        if((second = opponent) != null)
                            advanceVehicle(second);
                    } else if(state == 10)
                    {
                        advanceVehicle(vehicle);
                    } else if(demoLevel >= 0)
                    {
                        // Demo runs restart with another level when the vehicle is stuck, wrecked
                        // or past the finish marker.
                        if(vehicle.isStuck()) {
                            startDemo();
                        } else if(vehicle.isWrecked()) {
                            startDemo();
                        } else
                        {
                            if(vehicle.distanceTo(finishMarker) < 0) {
                                startDemo();
                            }
                        }
                    }
                    // Every vehicle steps along the track once per tick, after input and finish
                    // checks.
                    int len = vehicles.length;
                    for(int it = 0; it < len; it++)
                    {
                        VehicleBase vec;
                        if((vec = vehicles[it]) != null)
                            vec.update(track);
                    }

                    VehicleBase current = player;
                    // When the player reaches finished state 3 in normal play, the run is scored
                    // if needed and the recording becomes the last replay; a new record also makes
                    // it the saved replay.
                    if(!finishHandled && current.getState() == 3 && isNormalPlay())
                    {
                        if(!finishHandled)
                        {
                            VehicleBase finished;
                            if((finished = player).getState() != 3)
                                finished.forceFinish();
                            if(!resultRecorded)
                                finishRun(-1, finished);
                            if(finished.hasRecording())
                            {
                                finished.setRecording(false);
                                byte recording[] = finished.getRecording();
                                levelData[currentLevel] = recording;
                                if(newRecord)
                                    saveData[currentLevel] = recording;
                            }
                        }
                        finishHandled = true;
                    }
                    // Event 16 starts a full screen shake (255) and counts in stat 6 and level
                    // slot 5; event 8 records jump height, length and flips.
                    if(state == 9)
                    {
                        if(current.hasEvent(16))
                        {
                            shake = 255;
                            addStat(6, 1);
                            incrementLevelStat(5, 1);
                        }
                        if(current.hasEvent(8))
                        {
                            addStat(21, current.getJumpHeight(true));
                            addStat(19, current.getJumpLength(true));
                            addStat(20, current.getFlipCount());
                        }
                        if(current.getState() == 2)
                            addStat(22, current.getCrashSpeed());
                        if(current.hasPendingTrick())
                            current.clearTrick();
                        // Tricks 0 to 3, 4 to 7 and 8 or above each have their own counter (stats
                        // 25, 26 and 27) besides the total in stat 5.
                        int trick;
                        if((trick = current.takeDoneTrick()) >= 0)
                        {
                            addStat(5, 1);
                            if(trick < 4)
                                addStat(25, 1);
                            else
                            if(trick < 8)
                                addStat(26, 1);
                            else
                                addStat(27, 1);
                        }
                    }

                    // One achievement is checked per tick; state 10 always checks index 19.
                    switch(state)
                    {
                        case 9:
                        case 10:
                            if(state == 9)
                                checkAchievement();
                            if(state == 10)
                            {
                                achievementIndex = 19;
                                checkAchievement();
                            }
                            // States 3 and 4 end the run; setState(12) leaves state 8, so any
                            // ticks still pending in this frame only move the vehicles.
                            if(current.getState() != 3 && current.getState() != 4)
                                continue;
                            setState(12);
                            continue;
                        default:
                            continue;
                    }
                }

                // The leftover fraction lets the world draw between two ticks.
                updateWorld(tickAccumulator);
            }
        }
        // When action bit 0 is set, text 323 shows frames per second followed by the frame time in
        // brackets.
        if(isActionBitSet(0))
        {
            int px = super.framesPerSecond;
            int py = super.frameTime;
            debugText.setLength(0);
            debugText.append(px);
            debugText.append('(');
            debugText.append(py);
            debugText.append(')');
            Engine.setText(323, debugText.toString());
        }
        if(isActionBitSet(5))
            Engine.setText(-1, String.valueOf(Runtime.getRuntime().freeMemory()));
        super.update();
    }

    /**
     * Handles an interruption: in menus on or coming from screen 5 it abandons via action 35. In
     * the race states it interrupts the run via action 36, and in menus other than pause screen 16
     * it pauses via action 33.
     */
    public final synchronized void onInterrupt() {
        if(state == 8)
        {
            if(selectedIndex == 5)
            {
                handleAction(35);
                return;
            }
            if(previousIndex == 5)
            {
                handleAction(35);
                return;
            }
        }
        if (state != 9 && state != 10)
        {
            if (state == 8 && selectedIndex != 16)
            {
                resetInput();
                handleAction(33);
            }
            return;
        }
        resetInput();
        handleAction(36);
    }

    /**
     * Table 194 rows are seven ints wide: column 4 is a condition code evaluated through
     * checkCondition and column 5 the achieved marker (0 means not achieved).
     */
    private void checkAchievement() {
        if(achievementCooldown <= 0)
        {
            int achievements[] = DataStore.getTable(194);
            int base_idx = achievementIndex * 7;
            if(achievements[base_idx + 5] == 0 && checkCondition(achievements[base_idx + 4]))
            {
                achievementCooldown = 90;
                // Stores whole seconds since state 7 was entered; the unlocked achievement's icon
                // is pushed to widget 74 when the current screen has one.
                int sec_diff = (int) ((System.currentTimeMillis() - lastTickMillis) / 1000L);
                DataStore.setValue(194, achievementIndex, 5, sec_diff);
                int iconId = DataStore.getValue(194, achievementIndex, 0);
                Widget src = root.find(74);
                if(src != null)
                {
                    src.setIcon(iconId);
                    src.setLayout(4);
                }
            }
            // The index advances even on cooldown-free calls that unlock nothing, so each call
            // looks at the next of the 24 rows.
            achievementIndex++;
            if(achievementIndex >= 24)
                achievementIndex = 0;
            return;
        } else
        {
            achievementCooldown--;
            return;
        }
    }

    /**
     * Forwards action 22 and then writes both stores before the base class tears down.
     */
    public void destroy()
    {
        handleAction(22);
        saveProgress();
        saveRecords();
        super.destroy();
    }

    /**
     * Finds the lowest and highest level of the selected group that has demo data (column 11 at 0
     * or above). With no group or no match the bounds stay crossed and the whole range 0 to 49 is
     * used.
     */
    private void startDemo()
    {
        running = replaying = false;
        int i = 0x7fffffff;
        int j = 0x80000000;
        if(selectedGroup >= 0)
        {
            for(int k = 0; k < 50; k++)
            {
                int group = DataStore.getValue(191, k, 2);
                int demo;
                if((demo = DataStore.getValue(191, k, 11)) >= 0 && group == selectedGroup)
                {
                    if(k < i)
                        i = k;
                    if(k > j)
                        j = k;
                }
            }

        }
        if(i <= j)
            startDemoInRange(i, j);
        else
            startDemoInRange(0, 49);
    }

    /**
     * Starts at a random level from MathUtil.random(i, j + 1) and scans upward, wrapping once back
     * to i, for a level with data. It returns -1 when a full wrap finds none.
     */
    private int findDemoLevel(int i, int j)
    {
        int k = -1;
        int l = MathUtil.random(i, j + 1);
        boolean flag = false;
        do
        {
            if(k >= 0)
                break;
            if(getLevelData(l) != null)
                k = l;
            else
            if(++l > j)
            {
                if(flag)
                    break;
                l = i;
                flag = true;
            }
        } while(true);
        return k;
    }

    /**
     * Falls back to all 50 levels when the range has no demo data, then sets the level up in
     * replay mode 3.
     */
    private void startDemoInRange(int i, int j) {
        demoLevel = findDemoLevel(i, j);
        if(demoLevel < 0)
            demoLevel = findDemoLevel(0, 49);
        setupLevel(demoLevel, 3, -1, -1);
        applyLevelVehicle(demoLevel);
    }

    /**
     * Codes 9, 10, 13, 14 and 15 test session flags and replay availability; the rest split into a
     * selector (low 10 bits) and a value (i >> 10). Example: 7 << 10 | 19 asks whether level 7 is
     * unlocked.
     */
    public final boolean checkCondition(int i) {
        switch(i & 0x3ff)
        {
            case 9:
                return running;
            case 10:
                return replaying;
            case 13:
                return levelData[currentLevel] != null;
            case 14:
                return saveData[currentLevel] != null;
            case 15:
                return getLevelData(currentLevel) != null;
            default:
            {
                int value = i >> 10;
                switch(i & 0x3ff)
                {
                    case 8:
                        return state > 3;
                    case 11:
                        // When the previous screen is 3 and matches, the condition also requires
                        // that the game is not in abandon state 11.
                        if(previousIndex == 3)
                        {
                            if(previousIndex == value)
                                return state != 11;
                        }
                        return previousIndex == value;
                    case 12:
                        return achievementCooldown > 0;
                    // The statistic id and required value come packed in the code; true once
                    // stored column 4 of table 173 reaches the requirement.
                    case 16:
                    {
                        int statId = ShapeUtil.getStatId(i);
                        int required = ShapeUtil.getStatValue(i);
                        return DataStore.getValue(173, statId, 4) >= required;
                    }
                    case 17:
                        return hasRecord;
                    case 18:
                        return isGroupUnlocked(value);
                    case 19:
                        return isLevelUnlocked(value);
                    case 20:
                    {
                        int count = 0;
                        for(int l = 0; l < 4; l++)
                            if(isVehicleUnlocked(l))
                                count++;

                        // Vehicle choice is offered only outside training and when more than one
                        // vehicle is unlocked.
                        return !trainingLevel && count > 1;
                    }
                    case 21:
                        return isVehicleUnlocked(value);
                    case 22:
                        return nextLevel(currentLevel) >= 0;
                    case 23:
                        return medal != 0;
                    case 24:
                        return medal == 0;
                    case 25:
                        return rewardWidgets != null;
                    case 26:
                        return hasNextReward;
                    case 27:
                        return medal == value;
                    case 28:
                        return getMedal(value) > 0;
                    case 29:
                        return newRecord;
                    // True for any link other than null or "none".
                    case 30:
                        return LinkConfig.url != null && (LinkConfig.url == null || !LinkConfig.url.equals("none"));
                    default:
                        return super.checkCondition(i);
                }
            }
        }
    }

    public final byte[] getSavedReplay(int i)
    {
        return saveData[i];
    }

    public final byte[] getLastReplay(int i) {
        return levelData[i];
    }

    /**
     * Column 11 is the level's demo data id; a negative id means the level has no demo and null is
     * returned.
     */
    public static byte[] getLevelData(int i)
    {
        int j;
        if((j = DataStore.getValue(191, i, 11)) >= 0)
            return DataStore.loadData(j);
        else
            return null;
    }

    private int getMedal(int i)
    {
        return levelStats[1 + i * 7];
    }

    /**
     * Returns -1 past the last level (49) or when the next level is locked.
     */
    private int nextLevel(int i) {
        if(++i < 50 && isLevelUnlocked(i))
            return i;
        else
            return -1;
    }

    /**
     * Column 14 names the reward that unlocks the level (negative means always open). The level
     * opens once progressPoints reaches that reward's threshold, or when action bit 1 is set.
     */
    private boolean isLevelUnlocked(int i)
    {
        int j;
        if((j = DataStore.getValue(191, i, 14)) < 0)
            return true;
        boolean flag = progressPoints >= DataStore.getValue(192, j, 3);
        boolean flag1 = isActionBitSet(1);
        if(!flag && !flag1)
            return false;
        return true;
    }

    /**
     * Column 1 of table 173 picks the mode: 3 keeps the maximum, 4 overwrites, and anything else
     * adds. The sum is done in a long and capped at Integer.MAX_VALUE, so 2147483600 + 100 stores
     * 2147483647.
     */
    private static void addStat(int i, int j) {
        int k = DataStore.getValue(173, i, 1);
        long l = DataStore.getValue(173, i, 4);
        switch(k)
        {
            default:
                l += j;
                break;

            case 3:
                if(j > l)
                    l = j;
                break;

            case 4:
                l = j;
                break;
        }
        if(l > 0x7fffffffL)
            l = 0x7fffffffL;
        DataStore.setValue(173, i, 4, (int)l);
    }

    /**
     * Mode 0 is normal play: it records the current level, counts a start in slot 2, passes the
     * two option settings on and starts the player's recording. Modes 1 to 3 set the level up
     * without options.
     */
    private void startLevel(int i, int j) {
        demoLevel = -1;
        running = (i == 2 || i == 1);
        replaying = i == 3;
        if(isNormalPlay())
        {
            currentLevel = j;
            levelType = DataStore.getValue(191, currentLevel, 0);
            Engine.setTextRef(156, getLevelTypeText(currentLevel));
            incrementLevelStat(2, 1);
        }
        if(!isNormalPlay()) {
            setupLevel(j, i, -1, -1);
        } else {
            int option0 = settings[0];
            int option1 = settings[1];
            // Training levels (group 0) always run with option 0 off.
            if(DataStore.getValue(191, j, 2) == 0)
                option0 = 0;
            setupLevel(j, i, option0, option1);
            player.startRecording(currentLevel);
        }
        applyLevelVehicle(j);
    }

    /**
     * Level type 4 uses character 2 and type 5 character 4, while every other type uses -1. Level
     * 6 also gets flags 32 << 6 (2048) on both vehicles.
     */
    private void applyLevelVehicle(int i) {
        int value = DataStore.getValue(191, i, 0);
        int character = -1;
        if (value == 4) {
            character = 2;
        } else if(value == 5) {
            character = 4;
        }
        player.setCharacter(character);
        if(opponent != null)
            opponent.setCharacter(character);
        if (i == 6) {
            player.addFlags(32 << 6);
            if(opponent != null)
                opponent.addFlags(32 << 6);
        }
    }

    /**
     * Resets the per-run flags and cooldown. In normal play it also clears the medal, record flag
     * and result text and builds the training item mask, then reads the start and finish markers
     * from the track's marker table, -1 when the level has none.
     */
    public void setupLevel(int i, int j, int k, int l) {
        achievementCooldown = trainingUnlockMask = 0;
        resultRecorded = finishHandled = false;
        replaying = j == 3;
        if(isNormalPlay())
        {
            medal = 0;
            newRecord = false;
            Engine.setText(158, "");
            int unlockedGroups = 0;
            for(int group = 0; group < 6; group++)
                if(isGroupUnlocked(group))
                    unlockedGroups |= 1 << group;

            trainingLevel = DataStore.getValue(191, i, 2) == 0;
            if(trainingLevel)
            {
                trainingUnlockMask |= DataStore.getValue(191, i, 10);
                trainingUnlockMask |= DataStore.getValue(191, i, 9);
                trainingUnlockMask |= DataStore.getValue(191, i, 8);
                Engine.setTextRef(142, DataStore.getValue(191, i, 12));
                Engine.setTextRef(143, DataStore.getValue(191, i, 13));
            }
        }
        // The marker table is found through the track row (table 179, column 7) and the level's
        // marker row through level column 7.
        int trackId = DataStore.getValue(191, i, 1);
        int markerRow = DataStore.getValue(191, i, 7);
        int markerTable = DataStore.getValue(179, trackId, 7);
        if(markerRow >= 0)
        {
            startMarker = DataStore.getValue(markerTable, markerRow, 0);
            finishMarker = DataStore.getValue(markerTable, markerRow, 1);
        } else
        {
            startMarker = -1;
            finishMarker = -1;
        }
    }

    /**
     * A group counts as unlocked when any of its levels passes condition 19 for that level index.
     */
    private boolean isGroupUnlocked(int i)
    {
        for(int j = 0; j < 50; j++)
        {
            if(i != DataStore.getValue(191, j, 2))
                continue;
            if(checkCondition(j << 10 | 0x13))
                return true;
        }

        return false;
    }

    /**
     * Adds one to slot i of the current level's seven-int block.
     */
    private void incrementLevelStat(int i, int j) {
        int k = currentLevel * 7 + i;
        levelStats[k]++;
    }

    /**
     * Prepares the intro texts for a level without starting it: type label, goal texts 91 to 93
     * (bronze to gold), best result and next reward. Example: 7 points with the next threshold at
     * 10 gives 3 pending step icons.
     */
    private void prepareLevel(int level) {
        this.selectedLevel = level;
        selectedLevelType = DataStore.getValue(191, level, 0);
        trainingLevel = DataStore.getValue(191, level, 2) == 0;
        if(trainingLevel)
            Engine.setTextRef(334, DataStore.getValue(191, level, 15));
        followUpText = DataStore.getValue(191, level, 12);
        Engine.setText(28, Engine.getText(getLevelTypeText(level)));
        int bronze = DataStore.getValue(191, level, 6);
        int silver = DataStore.getValue(191, level, 5);
        int gold = DataStore.getValue(191, level, 4);
        setGoalText(91, selectedLevelType, bronze);
        setGoalText(92, selectedLevelType, silver);
        setGoalText(93, selectedLevelType, gold);
        // The best result is shown only when above 0, matching the 0-means-none rule of
        // checkRecord.
        int best = getBestResult(level);
        hasRecord = best > 0;
        if(hasRecord) {
            Engine.setParam(9, formatResult(selectedLevelType, best));
        }
        pendingRewardSteps = 0;
        hasNextReward = false;
        int rewardIndex;
        // Training levels show no next reward; the later reward columns override the label as in
        // addProgress.
        if(!trainingLevel && (rewardIndex = nextRewardIndex()) >= 0)
        {
            pendingRewardSteps = rewardThreshold(rewardIndex) - progressPoints;
            int textType = -1;
            String bonus_name = "";
            hasNextReward = true;
            int rewardLevel;
            if((rewardLevel = DataStore.getValue(192, rewardIndex, 0)) > 0)
            {
                int group = DataStore.getValue(191, rewardLevel, 2);
                int number = DataStore.getValue(191, rewardLevel, 3);
                if(rewardLevel == 21)
                    number = 6;
                textType = 2;
                bonus_name = (new StringBuffer()).append(Engine.getText(DataStore.getValue(111, group, 0))).append("-").append(number).toString();
            }
            int vehicle;
            if((vehicle = DataStore.getValue(192, rewardIndex, 1)) > 0)
            {
                int nameText = DataStore.getValue(188, vehicle, 0);
                textType = 3;
                bonus_name = Engine.getText(nameText);
            }
            int item;
            if((item = DataStore.getValue(192, rewardIndex, 2)) > 0)
            {
                int nameText = DataStore.getValue(172, item, 0);
                textType = 4;
                bonus_name = Engine.getText(nameText);
            }
            Engine.setParam(textType, bonus_name);
            Engine.setTextRef(29, textType);
        }
    }

    /**
     * Row 0 reads column 10 (bronze items), row 1 column 9 and row 2 column 8 (gold). The mask j
     * filters them: -1 shows every required item, a missing mask only the uncollected ones.
     */
    private Widget createItemRow(int i, int j)
    {
        int required = DataStore.getValue(191, currentLevel, 10 - i);
        int l = required & j;
        Widget f = new Widget();
        f.inflate(151, 50);
        for(int i1 = 0; i1 < 12; i1++)
            if((l >> i1 & 1) != 0)
            {
                Widget itemIcon = new Widget();
                itemIcon.inflate(151, 55);
                itemIcon.setFrame(DataStore.getFrame(10, i1));
                f.add(itemIcon);
            }

        return f;
    }

    /**
     * Maps level types 0 to 5 to their label texts; an unknown type gives -1.
     */
    private static int getLevelTypeText(int i)
    {
        switch(DataStore.getValue(191, i, 0)) {
            case 0:
                return 39;
            case 1:
                return 38;
            case 2:
                return 40;
            case 3:
                return 41;
            case 4:
                return 42;
            case 5:
                return 43;
            default:
                return -1;
        }
    }

    /**
     * A vehicle that is not wrecked and has a negative distance to the finish marker is finished
     * and, if it is the player in normal play, scored once. It returns true so the caller skips
     * key input for that tick.
     */
    private boolean advanceVehicle(VehicleBase vehiclebase)
    {
        if(!vehiclebase.isWrecked() && vehiclebase.distanceTo(finishMarker) < 0)
        {
            vehiclebase.finish();
            if(isNormalPlay() && !resultRecorded && vehiclebase == player)
            {
                finishRun(-1, vehiclebase);
                resultRecorded = true;
            }
            vehiclebase.updateFinished(track);
            return true;
        }
        return false;
    }

    /**
     * Slot 3 of the level's block; 0 means no result yet.
     */
    private int getBestResult(int i) {
        return levelStats[i * 7 + 3];
    }

    /**
     * Timed values are multiplied by 60 before formatting (j * 1024 * 60 >> 10 equals j * 60);
     * others are printed as plain integers.
     */
    private String formatResult(int i, int j)
    {
        if(isTimedType(i))
            return Engine.formatTime((j * 1024 * 60) >> 10);
        else
            return String.valueOf(j);
    }

    /**
     * A goal of 0 gives empty text. For timed goals the last character of the formatted time is
     * replaced with 0.
     */
    private void setGoalText(int i, int j, int k)
    {
        if(k == 0)
        {
            Engine.setText(i, "");
            return;
        }
        String s = formatResult(j, k);
        if(isTimedType(j))
            s = (new StringBuffer()).append(s.substring(0, s.length() - 1)).append("0").toString();
        Engine.setText(i, s);
    }

    /**
     * True when the vehicle's bit is set or action bit 1 is set.
     */
    private boolean isVehicleUnlocked(int i) {
        return !((unlockedVehicles & 1 << i) == 0 ? !isActionBitSet(1) : false);
    }
    /**
     * Must run after start-up: loads progress and records, starts the sound, seeds the random
     * generator from the clock and loads image group 147 before layoutHud, which skips its work
     * until that group is present.
     */
    public void startSession() {
        loadProgress();
        loadRecords();
        soundEngine.load(203);
        playSound(0);
        resetScreens();
        MathUtil.setSeed((int) System.currentTimeMillis());
        DataStore.loadGroup(147);
        glyphSegments = DataStore.loadData(9);
        layoutHud();
    }

    /**
     * On a fresh settings block, records 0 and 1 start at 0 and records 2 and 4 at 1.
     */
    public final void ensureSettings(boolean flag) {
        super.ensureSettings(flag);
        if(flag)
        {
            setRecordValue(0, 0);
            setRecordValue(1, 0);
            setRecordValue(2, 1);
            setRecordValue(4, 1);
        }
    }

    /**
     * Reads store 2 in the layout written by saveRecords: a short, 350 stat ints, a replay count,
     * then per replay a tag int, a level byte, a length and the bytes. A read failure keeps
     * whatever was read before it.
     */
    private void loadRecords() {
        byte replays[][];
        levelStats = new int[50 * 7];
        saveData = new byte[50][];

        DataInputStream is;
        if((is = DataStore.openStore(2)) != null)
            try
            {
                // The leading short and each replay's tag int are read and discarded.
                is.readUnsignedShort();
                DataStore.readInts(is, levelStats);
                replays = saveData;
                int count = is.readUnsignedShort();
                if(replays == null)
                    replays = new byte[50][];
                for(int j1 = 0; j1 < count; j1++)
                {
                    is.readInt();
                    int level = is.readUnsignedByte();
                    byte replay[] = new byte[is.readInt()];
                    DataStore.readBytes(is, replay);
                    replays[level] = replay;
                }

            }
            catch(Exception exception) { }
            finally
            {
                DataStore.closeInput(is);
            }

    }

    /**
     * Starts from defaults: vehicle 0 plus items 0, 1, 4 and 8 (bits 1, 2, 0x10 and 0x100). Stored
     * masks are ORed in, so the default unlocks always stay.
     */
    private void loadProgress() {
        unlockedVehicles = 1;
        unlockedItems = 0;
        unlockedItems |= 1;
        unlockedItems |= 2;
        unlockedItems |= 0x10;
        unlockedItems |= 0x100;
        progressPoints = 0;
        DataInputStream is;

        if((is = DataStore.openStore(1)) != null) {
            try
            {
                unlockedItems = unlockedItems | is.readInt();
                unlockedVehicles = unlockedVehicles | is.readInt();
                progressPoints = progressPoints | is.readInt();
                int i = is.readUnsignedShort();
                // Stats are applied only when exactly 28 were saved and achievements only when
                // exactly 24; other counts are skipped by byte length. Example: 20 stats skips 80
                // bytes.
                if(i != 28) {
                    DataStore.skip(is, i << 2);
                } else {
                    for(int j1 = 0; j1 < i; j1++)
                        DataStore.setValue(173, j1, 4, is.readInt());
                }
                int k1 = is.readUnsignedShort();
                if(k1 != 24) {
                    DataStore.skip(is, k1);
                } else {
                    for(int l2 = 0; l2 < k1; l2++)
                        DataStore.setValue(194, l2, 5, is.readByte());
                }
            } catch(Exception exception) { }
            finally
            {
                DataStore.closeInput(is);
            }
        } else
        {
            // With no store, all 28 statistics and 24 achievement markers are reset to 0.
            for(int j = 0; j < 28; j++)
                DataStore.setValue(173, j, 4, 0);

            for(int k = 0; k < 24; k++)
                DataStore.setValue(194, k, 5, 0);
        }
    }
    /**
     * Enters the menu state before loading the main layout.
     */
    public void showMainMenu() {
        setState(8);
        loadLayout(6);
        updateScrollbar();
    }

    /**
     * Sets one value of table 151 (row 26, column 18) from the view width, 20 at a width of 480;
     * it does nothing until that table is loaded.
     */
    private void updateScrollbar() {
        if(DataStore.isLoaded(151))
            DataStore.setValue(151, 26, 18, viewWidth * 20 / 480);
    }
    /**
     * Writes the layout loadProgress reads: three masks and the points, then 28 stats and 24
     * achievement bytes, each block preceded by its count. The stream grows past its initial 140
     * bytes, since the payload is 152.
     */
    private void saveProgress() {
        if(DataStore.isStorageAvailable())
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(140);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                dataoutputstream.writeInt(unlockedItems);
                dataoutputstream.writeInt(unlockedVehicles);
                dataoutputstream.writeInt(progressPoints);
                dataoutputstream.writeShort(28);
                for(int i = 0; i < 28; i++)
                    dataoutputstream.writeInt(DataStore.getValue(173, i, 4));

                dataoutputstream.writeShort(24);
                for(int j = 0; j < 24; j++)
                    dataoutputstream.writeByte(DataStore.getValue(194, j, 5));

            } catch(Exception exception) { }
            finally
            {
                DataStore.closeOutput(dataoutputstream);
            }
            saveBytes(1, bytearrayoutputstream.toByteArray());
        }
    }

    /**
     * Writes the layout loadRecords reads. The size is only a starting capacity: 2 header bytes, 4
     * per stat int, and 9 bytes of tag, level and length per saved replay on top of its data.
     */
    private void saveRecords() {
        if(DataStore.isStorageAvailable() && levelStats != null) {
            int i = 1 + (levelStats.length << 2);
            i++;
            for(int j = 0; j < 50; j++)
                if(saveData[j] != null)
                    i += saveData[j].length + 5 + 4;

            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(i);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                dataoutputstream.writeShort(50);
                int length = levelStats.length;
                for(int i1 = 0; i1 < length; i1++)
                    dataoutputstream.writeInt(levelStats[i1]);

                int count = 0;
                for(int j1 = 0; j1 < 50; j1++)
                    if(saveData[j1] != null)
                        count++;

                dataoutputstream.writeShort(count);
                for(int j1 = 0; j1 < 50; j1++)
                    if(saveData[j1] != null)
                    {
                        // A fixed tag int written before each replay; loadRecords reads it and
                        // discards it.
                        dataoutputstream.writeInt(1313822035);
                        dataoutputstream.writeByte(j1);
                        dataoutputstream.writeInt(saveData[j1].length);
                        dataoutputstream.write(saveData[j1]);
                    }

            }
                catch(Exception exception) {}
                finally
                {
                    DataStore.closeOutput(dataoutputstream);
                }

                saveBytes(2, bytearrayoutputstream.toByteArray());
        }
    }

    /**
     * Normal play means no time run, no replay and no demo.
     */
    public final boolean isNormalPlay() {
        return !(running || replaying || demoLevel >= 0);
    }

    /**
     * Draws count i glyphs of width j and height k (both in 1024ths) at (l, i1). Anchor bits: 1
     * centres horizontally, 8 aligns right, 2 centres vertically, 0x20 aligns bottom; 17 has bit 1
     * set. A count of 0 only fills the glyph grid.
     */
    private void drawDigits(Renderer graphics, char ac[], int i, int j, int k, int l, int i1, int j1)
    {
        // Grid columns fall at 0, half width and full width (l1 * j >> 11), and rows likewise from
        // k.
        for(int l1 = 0; l1 < 3; l1++)
        {
            int column = (l1 * j) >> 11;
            glyphX[l1] = column;
            glyphX[l1 + 3] = column;
            glyphX[l1 + 6] = column;
        }

        for(int i2 = 0; i2 < 3; i2++)
        {
            int row = (i2 * k) >> 11;
            glyphY[i2 * 3] = row;
            glyphY[i2 * 3 + 1] = row;
            glyphY[i2 * 3 + 2] = row;
        }

        // Glyphs advance by 1.5 widths. Example: three 6-pixel glyphs take 3*9 - 3 = 24 px, so
        // centring shifts the start left by 12 px.
        int j2 = j * 1536 >> 10;
        int k2 = l << 10;
        int l2 = i1 << 10;
        if((j1 & 1) != 0)
            k2 -= ((i * j * 1536 >> 10) - (j2 - j)) >> 1;
        else
        if((j1 & 8) != 0)
            k2 -= (i * j * 1536 >> 10) - (j2 - j);
        if((j1 & 2) != 0)
            l2 -= k >> 1;
        else
        if((j1 & 0x20) != 0)
            l2 -= k + 1;
        // x is kept in 1024ths so fractional advances do not add up to rounding drift.
        for(int index = 0; index < i; index++)
        {
            drawGlyph(graphics, ac[index], k2 >> 10, l2 >> 10);
            k2 += j2;
        }
    }

    private void drawGlyph(Renderer graphics, char c, int i, int j) {
        // k..l is the range of point index pairs in the segment table
        int k = 0;
        int l = 0;
        switch(c)
        {
        case '+':
            k = 242;
            l = 245;
            break;
        case ',':
        case '-':
            k = 246;
            l = 247;
            break;
        case '.':
            k = 240;
            l = 241;
            break;
        case '0':
            k = 102;
            l = 109;
            break;
        case '1':
            k = 64;
            l = 69;
            break;
        case '2':
            k = 190;
            l = 199;
            break;
        case '3':
            k = 200;
            l = 207;
            break;
        case '4':
            k = 208;
            l = 213;
            break;
        case '5':
            k = 138;
            l = 147;
            break;
        case '6':
            k = 214;
            l = 223;
            break;
        case '7':
            k = 224;
            l = 227;
            break;
        case '8':
            k = 8;
            l = 17;
            break;
        case '9':
            k = 228;
            l = 235;
            break;
        case ':':
            k = 236;
            l = 239;
            break;
        case 'A':
        case 'a':
            k = 0;
            l = 7;
            break;
        case 'B':
        case 'b':
            k = 8;
            l = 17;
            break;
        case 'C':
        case 'c':
            k = 18;
            l = 23;
            break;
        case 'D':
        case 'd':
            k = 24;
            l = 33;
            break;
        case 'E':
        case 'e':
            k = 34;
            l = 41;
            break;
        case 'F':
        case 'f':
            k = 42;
            l = 47;
            break;
        case 'G':
        case 'g':
            k = 48;
            l = 57;
            break;
        case 'H':
        case 'h':
            k = 58;
            l = 63;
            break;
        case 'I':
        case 'i':
            k = 64;
            l = 69;
            break;
        case 'J':
        case 'j':
            k = 70;
            l = 75;
            break;
        case 'K':
        case 'k':
            k = 76;
            l = 83;
            break;
        case 'L':
        case 'l':
            k = 84;
            l = 87;
            break;
        case 'M':
        case 'm':
            k = 88;
            l = 95;
            break;
        case 'N':
        case 'n':
            k = 96;
            l = 101;
            break;
        case 'O':
        case 'o':
            k = 102;
            l = 109;
            break;
        case 'P':
        case 'p':
            k = 110;
            l = 117;
            break;
        case 'Q':
        case 'q':
            k = 118;
            l = 127;
            break;
        case 'R':
        case 'r':
            k = 128;
            l = 137;
            break;
        case 'S':
        case 's':
            k = 138;
            l = 147;
            break;
        case 'T':
        case 't':
            k = 148;
            l = 151;
            break;
        case 'U':
        case 'u':
            k = 152;
            l = 157;
            break;
        case 'V':
        case 'v':
            k = 158;
            l = 165;
            break;
        case 'W':
        case 'w':
            k = 166;
            l = 173;
            break;
        case 'X':
        case 'x':
            k = 174;
            l = 177;
            break;
        case 'Y':
        case 'y':
            k = 178;
            l = 183;
            break;
        case 'Z':
        case 'z':
            k = 184;
            l = 189;
            break;
        default:
            break;
        }
        // Each pair of bytes is a start and an end point index into the grid filled by drawDigits.
        while(k < l)
        {
            byte from = glyphSegments[k++];
            byte to = glyphSegments[k++];

            graphics.drawLine(glyphX[from] + i, glyphY[from] + j, glyphX[to] + i, glyphY[to] + j);
        }

    }

    /**
     * Draws only in normal play and only in player-control state 9: crash shake, then time or
     * rolling score, bonus and popups, and while unscored the progress bars, buttons, lives and
     * item icons.
     */
    public final void paintGame(final Renderer graphics)
    {
        if(isNormalPlay())
        {
            graphics.beginFrame();
            if(state == 9)
            {
                VehicleBase plr_vec = player;
                if(plr_vec.getState() == 2)
                {
                    // Shake starts at 255, giving an offset of up to 5*255 >> 8 = 4 px, and drops
                    // by 8 per frame while crashed (state 2); any other state resets it.
                    if(shake > 0)
                    {
                        int amplitude = (5 * shake) >> 8;
                        graphics.translate(MathUtil.random(-amplitude, amplitude), MathUtil.random(-amplitude, amplitude));
                        shake -= 8;
                    }
                } else
                {
                    shake = 0;
                }

                VehicleBase drive = player;
                if(isTimedType(levelType))
                {
                    String timeText = Engine.formatTime((drive.getTime() * 1024 * 60) >> 10);
                    char digit[] = timeText.toCharArray();
                    int siz = digit.length;
                    graphics.setColor(-1);
                    drawDigits(graphics, digit, siz, digitSize, digitSize, viewCenterX, 5, 17);
                } else {
                    int score;
                    // When the score changes the buffers swap, and the new digits are moved to the
                    // front of their buffer.
                    if ((score = drive.getScore()) != shownScore) {
                        shownScore = score;
                        rollProgress = 0;
                        char c[] = oldDigits;
                        oldDigits = newDigits;
                        oldDigitCount = newDigitCount;
                        newDigits = c;
                        newDigitCount = toDigits(score, newDigits);
                        System.arraycopy(newDigits, 9 - newDigitCount, newDigits, 0, newDigitCount);
                        // Digit counts are matched for the roll. Example: 95 to 105 shifts the old
                        // digits right by one and blanks the first column, so the columns roll
                        // blank to 1, 9 to 0 and 5 to 5. When the count shrinks, every old column
                        // is blanked.
                        if(oldDigitCount != newDigitCount)
                        {
                            int grow;
                            if((grow = newDigitCount - oldDigitCount) > 0)
                            {
                                System.arraycopy(oldDigits, 9 - oldDigitCount, oldDigits, grow, oldDigitCount);
                                for(int j3 = 0; j3 < grow; j3++)
                                    oldDigits[j3] = '\u00ff';

                            } else
                            {
                                for(int k3 = 0; k3 < newDigitCount; k3++)
                                    oldDigits[k3] = '\u00ff';

                            }
                        }
                    }
                    graphics.setColor(-1);
                    if(rollProgress >= 1024)
                    {
                        drawDigits(graphics, newDigits, newDigitCount, digitSize, digitSize, viewCenterX, 5, 17);
                    } else
                    {
                        // roll the old digits out and the new ones in
                        drawDigits(graphics, newDigits, 0, digitSize, digitSize, 0, 0, 0);
                        // Same centring as drawDigits, so the rolling digits land exactly where
                        // the settled number will be drawn.
                        int left = (viewCenterX << 10) - (((newDigitCount * digitSize * 1536) >> 10) - (digitSize >> 1) >> 1);
                        int step = (digitSize * 1536) >> 10;
                        int digitHeight = step >> 10;
                        graphics.pushClip();
                        graphics.setClip(left >> 10, 5, (newDigitCount * step) >> 10, digitSize >> 10);

                        // Columns are staggered by 1024/count. Example with three digits (stagger
                        // 341): the rightmost column moves while progress runs 0 to 342, the
                        // middle 342 to 683 and the left 683 to 1024.
                        int stagger = 1024 / newDigitCount;
                        for(int dig_index = 0; dig_index < newDigitCount; dig_index++)
                        {
                            int x_cord = left + dig_index * step >> 10;
                            // The offset falls from digitHeight to 0 as its window passes. The old
                            // glyph is drawn above the new one, one digit height apart, and the
                            // clip hides whatever lies outside the digit band.
                            int y_cord = MathUtil.clamp(digitHeight * (1024 - rollProgress - dig_index * stagger) / 341, 0, digitHeight) + (5 - digitHeight);
                            drawGlyph(graphics, oldDigits[dig_index], x_cord, y_cord);
                            drawGlyph(graphics, newDigits[dig_index], x_cord, y_cord + digitHeight);
                        }
                        graphics.popClip();
                        // With a step of 128 the roll takes eight frames; the settled number is
                        // drawn once progress reaches 1024.
                        rollProgress += 128;
                    }
                    graphics.setColor(-1);
                    int bonus;
                    // The bonus line sits 4 px under the score, and popups go below it from a
                    // three-slot ring starting at getPopupStart.
                    if((bonus = drive.getBonus()) > 0)
                    {
                        if(bonus != shownBonus)
                        {
                            shownBonus = bonus;
                            bonusDigitCount = toDigits(bonus, bonusDigits);
                            System.arraycopy(bonusDigits, 9 - bonusDigitCount, bonusDigits, 0, bonusDigitCount);
                        }
                        int text_y = 5 + ((digitSize >> 10) + 4);
                        graphics.setColor(-16724746);
                        drawDigits(graphics, bonusDigits, bonusDigitCount, smallDigitSize, smallDigitSize, viewCenterX, text_y, 17);
                        int popupY = text_y + ((smallDigitSize >> 10) + 4);
                        int popupCount = drive.getPopupCount();
                        int popupStart = drive.getPopupStart();
                        char valTexts[][] = drive.getPopupTexts();
                        int sizes[] = drive.getPopupSizes();
                        for(int j6 = 0; j6 < popupCount; j6++)
                        {
                            int k6 = (popupStart + j6) % 3;
                            char drw_text[] = valTexts[k6];
                            int size;
                            int font;
                            // Popup size -1 uses the score size, 0 one pixel less, and n scales by
                            // (3 + 2n)/3; for example, size 1 is 5/3 of the score size.
                            if((size = sizes[k6]) == -1)
                                font = digitSize;
                            else
                            if(size == 0)
                                font = digitSize - 1024;
                            else
                                font = (digitSize * (3 + size * 2)) / 3;
                            graphics.setColor(popupColors[size < 0 ? 0 : size > 3 ? 3 : size]);
                            drawDigits(graphics, drw_text, drw_text.length, font, font, viewCenterX, popupY, 17);
                        }
                        drive.updatePopups();
                    }
                }
                // The bar HUD hides once the run is scored, and appears only while the player's
                // HUD flag bit 0 is set.
                if(!resultRecorded)
                {
                    graphics.setColor(-1);
                    if((plr_vec.getHudFlags() & 1) != 0)
                    {
                        Rect r = viewRect;
                        graphics.pushClip();
                        graphics.setColor(-1);
                        int progress = player.getProgress();
                        int pending = player.getPendingProgress();
                        int barW = DataStore.getImageWidth(2);
                        int firstStart = r.left + ((r.getWidth() * 200) >> 10);
                        int firstBar = firstStart + barW + 1;
                        int secondStart = r.getCenterX() - barW / 2 - 1;
                        int secondBar = secondStart + barW + 1;
                        int barLength = secondStart - firstStart - barW - 2;
                        int firstEnd = firstBar + barLength;
                        int secondEnd = secondBar + barLength;
                        // Progress runs from 0 to 2048 across two bars of 1024 each. Example:
                        // progress 1536 with 256 pending gives a full first bar, and a second bar
                        // half done and a quarter pending.
                        int firstDone = MathUtil.clamp(progress, 0, 1024);
                        int secondDone = MathUtil.clamp(progress, 1024, 2048) - 1024;
                        int firstPending = MathUtil.clamp(progress + pending, firstDone, 1024) - firstDone;
                        int doneLength = firstDone * barLength >> 10;
                        drawBar(graphics, 5, 2, firstBar, barY, doneLength);
                        int x = firstBar + doneLength;
                        if(firstPending > 0)
                        {
                            int pendingLength = firstPending * barLength >> 10;
                            drawBar(graphics, 5, 1, x, barY, pendingLength);
                            x += pendingLength;
                        }
                        drawBar(graphics, 5, 0, x, barY, firstEnd - x);
                        // Bar positions repeat layoutHud's button arithmetic: the first bar fills
                        // the gap between the left and middle buttons, and the second starts just
                        // after the middle one with the same length.
                        int secondPending = MathUtil.clamp(progress + pending, secondDone, 2048) - secondDone - 1024;
                        doneLength = secondDone * barLength >> 10;
                        drawBar(graphics, 5, 2, secondBar, barY, doneLength);
                        x = secondBar + doneLength;
                        if(secondPending > 0)
                        {
                            int pendingLength = secondPending * barLength >> 10;
                            drawBar(graphics, 5, 1, x, barY, pendingLength);
                            x += pendingLength;
                        }
                        drawBar(graphics, 5, 0, x, barY, secondEnd - x);
                        // Each button sprite takes the frame from getBarState for its 1024-unit
                        // threshold.
                        Rect r2 = hudRects[0];
                        graphics.drawSpriteAligned(2, r2.getCenterX(), r2.getCenterY(), getBarState(0), 3);
                        r2 = hudRects[1];
                        graphics.drawSpriteAligned(3, r2.getCenterX(), r2.getCenterY(), getBarState(1), 3);
                        r2 = hudRects[2];
                        graphics.drawSpriteAligned(4, r2.getCenterX(), r2.getCenterY(), getBarState(2), 3);
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        graphics.popClip();
                        VehicleBase bk = player;
                        // Life icons are spaced 4 px apart around viewCenterX. Example: 3 lives at
                        // width 10 give a total of 38 and a first position of centre - 14; frames
                        // come from a three-slot ring starting at lifeStart.
                        if(bk.lives > 0)
                        {
                            int ht = DataStore.getImageWidth(9);
                            int cy = barY - 5 - ht;
                            int total = bk.lives * ht + (bk.lives - 1 << 2);
                            int lx = viewCenterX - (total - ht >> 1);
                            for(int j4 = 0; j4 < bk.lives; j4++)
                            {
                                graphics.drawSpriteFrame(9, lx + j4 * (ht + 4) - 1, cy, bk.lifeFrames[(bk.lifeStart + j4) % 3]);
                            }
                        }
                        // In mode 1 the four item beads show the items of the current page (page *
                        // 4 onward).
                        if(player.getMode() == 1) {
                            graphics.pushClip();
                            drawItemIcon(graphics, player.itemPage << 2, 3);
                            drawItemIcon(graphics, (player.itemPage << 2) + 1, 4);
                            drawItemIcon(graphics, (player.itemPage << 2) + 2, 5);
                            drawItemIcon(graphics, (player.itemPage << 2) + 3, 6);
                            graphics.popClip();
                        }
                    }
                }
            }
            graphics.endFrame();
        }
    }

    /**
     * In start-up states the viewport is flooded with a solid colour. Result screens get a black
     * fill, image 37 and a translucent band between header and soft keys; other screens show image
     * 37 only inside their header and soft-key bar.
     */
    protected final void paintBackground(Renderer graphics, Widget wit, int i)
    {
        if(state > 7)
        {
            if(state == 8) { }
        } else
        {
            int previousColor = graphics.setColor(i == 0 ? -1 : -9408411);
            graphics.fillRect(viewport.left, viewport.top, viewport.getWidth(), viewport.getHeight());
            graphics.setColor(previousColor);
        }
        if(isResultScreen(wit))
        {
            Rect rect = wit.getBounds();
            int j = rect.left;
            int k = rect.top;
            int l = rect.getWidth();
            int i1 = rect.getHeight();
            graphics.setColor(-16777216);
            graphics.fillRect(j, k, l, i1);
            graphics.setColor(-1);
            graphics.drawImage(37, layoutRect.getCenterX(), layoutRect.getCenterY(), 3);
            Widget header = wit.findRelative(6, 1);
            Widget softKeyBar = wit.find(10);
            int start_y = k;
            int end_y = k + i1;
            if(header != null)
            {
                start_y = header.getBounds().bottom;
            }
            if(softKeyBar != null)
            {
                end_y = softKeyBar.getBounds().top;
            }
            // The band spans from the header's bottom (or the widget top) to the soft-key bar's
            // top (or the widget bottom).
            int h = end_y - start_y;
            int w = l;
            graphics.setColor(-1620021147);
            graphics.fillRect(j, start_y, w, h);
        } else
        {
            Widget header;
            if((header = wit.findRelative(6, 1)) != null)
            {
                Rect bounds = header.getBounds();
                int btX = bounds.left;
                int btY = bounds.top;
                int btW = bounds.getWidth();
                int btH = bounds.getHeight();
                graphics.setColor(-1);
                graphics.pushClip();
                if(graphics.intersectClip(btX, btY, btW, btH))
                {
                    graphics.drawImage(37, layoutRect.getCenterX(), layoutRect.getCenterY(), 3);
                }
                graphics.popClip();
            }
            Widget softKeyBar;
            if((softKeyBar = wit.find(10)) != null)
            {
                Rect tabRect = softKeyBar.getBounds();
                int tabX = tabRect.left;
                int tabY = tabRect.top;
                int tabW = tabRect.getWidth();
                int tabH = tabRect.getHeight();
                graphics.setColor(-1);
                graphics.pushClip();
                if(graphics.intersectClip(tabX, tabY, tabW, tabH))
                {
                    graphics.drawImage(37, layoutRect.getCenterX(), layoutRect.getCenterY(), 3);
                }
                graphics.popClip();
            }
        }
        graphics.setColor(-1);
        // The vehicle screen draws the highlighted vehicle at three quarters of the centre x and
        // two fifths of the height, with its shadow (image 122) near its lower edge.
        if(i == 12)
        {
            int image = vehicleImages[highlightedVehicle];
            int iconH = DataStore.getHeight(image);
            int iconX = layoutRect.getCenterX() * 3 / 4 - DataStore.getWidth(image) / 2;
            int iconY = layoutRect.top + ((layoutRect.getHeight() << 1) / 5 - iconH / 2);
            // shadow first, then the vehicle on top
            graphics.drawAnchored(122, iconX, iconY + iconH - iconH / 6);
            graphics.drawAnchored(image, iconX, iconY);
        }

        if(i == 6) {
            graphics.drawAnchored(123, layoutRect.left, layoutRect.top);
    }
   }

    /**
     * Screens 5, 7, 11, 13 and 15 are result screens: their background gets the full fill, and
     * update skips the race while one is the root.
     */
    private static boolean isResultScreen(Widget wit)
    {
        if(wit == null)
            return false;
        int tag;
        return (tag = wit.getId()) == 5 || tag == 7 || tag == 11 || tag == 13 || tag == 15;
    }

    /**
     * Fills a triangle whose points are in 1024ths, one horizontal line per pixel row. The
     * vertices are ordered by y first; spans run down to the middle vertex, then on to the bottom.
     */
    public final void fillTriangle(Renderer graphics, Point f, Point f1, Point f2)
    {
        trianglePoints[0] = f;
        trianglePoints[1] = f1;
        trianglePoints[2] = f2;
        int ai[] = triangleOrder;
        // The top index comes from the first comparison chain, and the bottom index from the
        // second.
        if(f.y < f1.y)
        {
            if(f.y < f2.y)
                ai[0] = 0;
            else
                ai[0] = 2;
        } else
        if(f1.y < f2.y)
            ai[0] = 1;
        else
            ai[0] = 2;
        if(f.y > f1.y)
        {
            if(f.y > f2.y)
                ai[2] = 0;
            else
                ai[2] = 2;
        } else
        if(f1.y > f2.y)
            ai[2] = 1;
        else
            ai[2] = 2;
        // The three indices sum to 3, so the middle is what is left over. When all y are equal
        // both chains pick index 2, the middle comes out as -1 and nothing is drawn.
        ai[1] = 3 - (ai[0] + ai[2]);
        if(ai[1] < 0)
            return;
        Point top = trianglePoints[ai[0]];
        Point middle = trianglePoints[ai[1]];
        Point bottom = trianglePoints[ai[2]];
        int topX = top.x;
        int topY = top.y;
        int middleX = middle.x;
        int middleY = middle.y;
        int bottomX = bottom.x;
        int bottomY = bottom.y;
        // Rows are rounded up (ceil of y / 1024); a triangle with no row below its top row draws
        // nothing.
        int firstRow = topY + 1024 - 1 >> 10;
        int middleRow = middleY + 1024 - 1 >> 10;
        int lastRow = bottomY + 1024 - 1 >> 10;
        if(firstRow >= middleRow && firstRow >= lastRow)
            return;
        // Per-row x steps in 1024ths for the top-middle and top-bottom edges; equal rows use a
        // step of 0 to avoid dividing by zero.
        int l = middleRow == firstRow ? 0 : (middleX - topX) / (middleRow - firstRow);
        int i = lastRow == firstRow ? 0 : (bottomX - topX) / (lastRow - firstRow);
        if(l == 0 && i == 0 && middleX == topX)
            return;
        int j1 = topX;
        int k1 = topX;
        // A flat top starts the spans at the middle and top x and skips the upper half.
        if(middleRow == firstRow)
        {
            j1 = middleX;
            k1 = topX;
        } else
        {
            for(int row = firstRow; row < middleRow; row++)
            {
                graphics.drawLine(j1 >> 10, row, k1 >> 10, row);
                j1 += l;
                k1 += i;
            }

        }
        // The lower half reuses bottomX to hold the middle-to-bottom step, while the long edge
        // keeps its step.
        if(lastRow != middleRow)
        {
            bottomX -= middleX;
            bottomX /= lastRow - middleRow;
            for(int row = middleRow; row < lastRow; row++)
            {
                graphics.drawLine(j1 >> 10, row, k1 >> 10, row);
                j1 += bottomX;
                k1 += i;
            }

        }
    }
    /**
     * Outlines the triangle by converting each point from 1024ths to pixels and joining them.
     */
    public static void drawTriangle(Renderer graphics, Point f, Point f1, Point f2)
    {
        int i = f.x >> 10;
        int j = f.y >> 10;
        int k = f1.x >> 10;
        int l = f1.y >> 10;
        int i1 = f2.x >> 10;
        int j1 = f2.y >> 10;
        graphics.drawLine(i, j, k, l);
        graphics.drawLine(k, l, i1, j1);
        graphics.drawLine(i1, j1, i, j);
    }

    protected final void drawWidget(Renderer graphics, Widget wit) {
        }

    /**
     * Unlocked items show frame i of image 7 when charges remain, or of image 6 when empty; locked
     * items show frame 0 of image 8 in bead rectangle j.
     */
    private void drawItemIcon(Renderer graphics, int i, int j)
    {
        int image;
        int frame;
        if(isItemUnlocked(i))
        {
            image = player.itemCharges[i] <= 0 ? 6 : 7;
            frame = i;
        } else
        {
            image = 8;
            frame = 0;
        }
        Rect rect = hudRects[j];
        graphics.drawSpriteFrame(image, rect.left, rect.top, frame);
    }
    /**
     * Button i lights (2) once progress reaches i * 1024 and shows as pending (1) when pending
     * progress does. Button 0 therefore always lights while the bar is active, and outside that
     * every button returns 0.
     */
    private int getBarState(int i)
    {
        if(player.hasProgressBar() && !player.isSpecialMode())
        {
            int j = i << 10;
            if(player.getProgress() >= j)
                return 2;
            if(player.getPendingProgress() >= j)
                return 1;
        }
        return 0;
    }
    /**
     * Tiles frame j of image 5 from x for length i1 under a clip, so the last tile is cut at the
     * bar end; a length of 0 or less draws no tiles.
     */
    private static void drawBar(Renderer graphics, int i, int j, int k, int l, int i1)
    {
        int j1 = DataStore.getImageWidth(5);
        int k1 = DataStore.getImageHeight(5);
        graphics.pushClip();
        if(graphics.intersectClip(k, l, i1, k1))
        {
            int l1;
            int i2 = (l1 = k) + i1;
            while(l1 < i2) 
            {
                graphics.drawSpriteFrame(5, l1, l, j);
                l1 += j1;
            }
        }
        graphics.popClip();
    }
    /**
     * Level types 0 and 1 are timed runs; every other type is scored by points.
     */
    public static boolean isTimedType(int i) {
        switch(i)
        {
            case 0:
            case 1:
                return true;
        }
        return false;
    }
    /**
     * Writes digits right-aligned into nine slots and returns how many were written. Example: 305
     * fills slots 6 to 8 with '3', '0', '5' and returns 3, while 0 writes a single '0'.
     */
    private static int toDigits(int i, char ac[])
    {
        int j = 1;
        for(int k = 8; k >= 0; k--)
        {
            ac[k] = (char)(48 + i % 10);
            if((i /= 10) > 0)
            {
                j++;
                continue;
            }
            break;
        }

        return j;
    }
    /**
     * In the race states a pending 0x140000 input interrupts the run as action 36 before
     * rendering.
     */
    public final void onRender() {
        if((state == 9 || state == 10) && consumePending(0x140000))
            handleAction(36);
        super.onRender();
    }

    protected final void afterUpdate() {
        super.afterUpdate();
    }

    public static GameScreen2 getInstance()
    {
        return (GameScreen2) Factory.lookup("");
    }

    /**
     * Maps a button type to the id of the ancestor that holds it, falling back to the widget
     * itself when there is no match or none is found.
     */
    protected final Widget findContainer(Widget wit, Widget btn) {
        Widget parent = wit;
        switch(btn.getType())
        {
            case 6:
            case 9:
                parent = wit.findRelative(5, -1);
                break;

            case 27:
            case 28:
                parent = wit.findRelative(22, -1);
                break;

            case 24:
            case 29:
                parent = wit.findRelative(22, -1);
                break;

            case 15:
            case 42:
                parent = wit.findRelative(12, -1);
                break;

            case 49:
            case 51:
            case 56:
                parent = wit.findRelative(48, -1);
                break;

            case 67:
            case 68:
            case 79:
                parent = wit.findRelative(66, -1);
                break;

            case 69:
            case 70:
            case 71:
                parent = wit.findRelative(68, -1);
                break;

            case 77:
            case 78:
                parent = wit.findRelative(76, -1);
                break;

            case 76:
                parent = wit.findRelative(79, -1);
                break;

            case 36:
                parent = wit.findRelative(35, -1);
                break;
        }
        if(parent == null) {
            parent = wit;
        }
        return parent;
    }

    /**
     * Screen 12 uses soft-key bar 11; every other screen uses bar 10.
     */
    protected final Widget findSoftKeyBar(Widget wit) {
        if (wit.getId() == 12) {
           return wit.findRelative(11, -1);
        }
        return wit.findRelative(10, -1);
    }

    /**
     * Position 1 uses style 14; every other position uses 13.
     */
    protected final int softKeyStyle(int position)
    {
        switch(position)
        {
            case 1: return 14;
            default: return 13;
        }
    }
}
