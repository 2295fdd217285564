/*
 * Runs one game screen. init creates the canvas, renderer and view, and each render call then
 * advances the key state, applies any size change, draws through the renderer and flushes the
 * canvas. Key input arrives as bit masks, either throttled by handleKey into pendingKeys or set by
 * actions 7 and 8 into heldKeys and pressedKeys; the is and consume methods read the snapshot in
 * prevKeys. An action int carries its kind in the low 10 bits and an argument above them. This
 * class handles bit set and clear, cheat scripts read from DataStore and key injection, and passes
 * other actions to GameBase. Each sound call is skipped when the sound engine is absent or
 * released.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Encapsulates a full game state as a screen.
 */
public abstract class GameScreen extends GameBase {
    /**
     * Device size last applied; canvasWidth and canvasHeight hold the view size, which is this
     * size with width and height swapped for orientations 1 and 3.
     */
    private int width;
    private int height;
    public int canvasWidth;
    public int canvasHeight;
    /**
     * pressedKeys marks keys to drop from heldKeys at the next frame, heldKeys is the live held
     * set, and prevKeys is the snapshot taken at frame start that the query methods read.
     */
    public int pressedKeys;
    public int heldKeys;
    public int prevKeys;

    /**
     * keys collected by {@link #handleKey}
     */
    public int pendingKeys;

    private Canvas canvas;
    private Graphics graphics;
    public Renderer renderer;
    /**
     * Frame of the last key accepted by handleKey; one value is shared by all keys.
     */
    private int lastRepeat = 0;

    public static  boolean running;
    private  boolean renderEnabled = true;
    /**
     * A pending width of 0 means no change is waiting, so a reported width of 0 is never applied.
     */
    private int pendingWidth;
    private int pendingHeight;
    /**
     * One bit per index 0 to 31: action 3 sets a bit, action 4 clears it, and condition 4 and
     * runCheat test it.
     */
    private int actionBits;
    /**
     * DataStore group holding the cheat scripts; -1 leaves it unset, and cheatData caches its ints
     * once they are loaded.
     */
    public int cheatIndex = -1;
    private int[] cheatData;
    public SoundEngine soundEngine;
    /**
     * Count of action-6 calls that each came within a second of the previous one; lastCheatTime
     * holds the time of the last call.
     */
    private int cheatCounter;
    private long lastCheatTime;


    /**
     * If Factory yields null here, every sound method below does nothing.
     */
    public GameScreen() {
        soundEngine = (SoundEngine) Factory.create("sound.mmapi.Sound");
    }

    /**
     * Releases the sound engine and the canvas before calling
     * <code>super</code>.
     */
    @Override
    public void destroy() {
        // releaseSound nulls the engine, so any later sound call on this screen does nothing.
        releaseSound();
        canvas = null;
        super.destroy();
    }

    public final void releaseSound() {
        if (soundEngine != null) {
            soundEngine.release();
            soundEngine = null;
        }
    }

    /**
     * Returns the current instance as a {@link GameScreen}.
     */
    public static GameScreen getInstance() {
        return (GameScreen) Factory.instance;
    }

    /**
     * Plays the specified sound.
     */
    public void playSound(int index) {
        if (soundEngine != null) {
            soundEngine.play(index);
        }
    }

    public final void startSound(int index) {
        if (soundEngine != null) {
            soundEngine.rewind(index);
        }
    }

    /**
     * Stops the specified sound.
     */
    public final void stopSound(int index) {
        if (soundEngine != null) {
            soundEngine.stop(index);
        }
    }

    public void setSoundEnabled(boolean enabled) {
        if (soundEngine != null) {
            soundEngine.setMute(!enabled);
        }
    }

    public final void updateSound() {
        if (soundEngine != null) {
            soundEngine.silence();
        }
    }

    public final void sizeChanged(int width, int height) {
        // Only recorded here; init or the next render applies it, so the size changes between
        // frames rather than during a draw.
        pendingWidth = width;
        pendingHeight = height;
    }

    /**
     * Handles device orientation changes.
     */
    public final void dispatchAction(int orientation) {

        // Uses the stored device size rather than the current view, so repeated calls don't flip
        // the dimensions back and forth.
        int w = width;
        int h = height;

        switch (orientation) {

            case 0:
            case 2:

                setView(w, h);

                break;

            case 1:
            case 3:

                // switch dimensions
                setView(h, w);

                break;

            default:
                break;
        }
    }

    protected abstract void onStart();

    protected abstract void onRender();

    protected abstract void onDraw(Renderer renderer);

    protected void onResize(int width, int height) {
        // Template method
    }

    protected final void init() {
        // The renderer is created before applyPendingSize so onResize can use it, and onStart runs
        // last, once canvas, renderer and view are set.
        this.canvas = (Canvas) Factory.create("core.canvas.midp20.CanvasMIDP20Game");
        ((CanvasHost)canvas).attach(this);

        Display.getDisplay(midlet).setCurrent(canvas);

        this.renderer = (Renderer) Factory.create("core.graphics.MIDP20Graphics");

        if (graphics != null) {
            this.renderer.bind(this.graphics);
        }

        applyPendingSize();

        onStart();
    }

    private final void setView(int width, int height) {

        // The size is stored even when unchanged, but DataStore and onResize are told only on a
        // real change.
        boolean changed = width != canvasWidth || height != canvasHeight;

        this.canvasWidth = width;
        this.canvasHeight = height;

        if (changed) {

            DataStore.setViewSize(canvasWidth, canvasHeight);
            onResize(width, height);
        }
    }

    public final int getCanvasWidth() {
        return canvasWidth;
    }

    public final int getCanvasHeight() {
        return canvasHeight;
    }

    /**
     * Returns the keys gathered by handleKey and clears them, so each one is seen once.
     */
    public final int takePendingKeys() {
        int keys = pendingKeys;
        pendingKeys = 0;
        return keys;
    }

    public final void resetInput() {
        pendingKeys = pressedKeys = heldKeys = prevKeys = 0;
    }

    /**
     * Clears only the tested bits, and only when one of them is set; pending 0x5 tested with mask
     * 0x1 returns true and leaves 0x4.
     */
    public final boolean consumePending(int keyMask) {

        if ((pendingKeys & keyMask) != 0) {
            pendingKeys &= ~keyMask;
            return true;
        }
        return false;
    }

    /**
     * prevKeys takes the held set before the bits in pressedKeys are removed, so a key injected by
     * actions 7 and 8 together shows up for exactly one frame. Exceptions from drawing and from
     * onRender are swallowed, so flushGraphics still runs.
     */
    protected final void render() {

        if (soundEngine != null) {
            soundEngine.tick();
        }

        // Take a copy of the keypresses
        prevKeys = heldKeys;

        // Unmark the listed keypresses
        heldKeys &= (~pressedKeys);

        // Clear the fresh keypresses
        pressedKeys = 0;

        // apply any pending size change
        applyPendingSize();

        // The Graphics held before this frame; drawing needs it to be non-null, so after a size
        // change drops it, the newly fetched Graphics is only bound this frame and drawing resumes
        // on the next.
        Graphics graphicsCopy = graphics;

        if (super.visible) {

            try {

                if (graphics == null) {
                    graphics = ((CanvasHost) canvas).getGraphics();

                    if (graphics != null) {
                        renderer.bind(graphics);
                    }
                }

                Graphics oldGraphics = graphicsCopy;

                if (renderEnabled && visible && (oldGraphics != null)) {

                    graphics = oldGraphics;

                    renderer.bind(graphics);

                    // set clip region
                    Renderer rendererCopy = renderer;

                    // Each frame starts from a full-view clip and a zero origin, so clip or origin
                    // changes that onDraw leaves in one frame don't carry into the next.
                    try {

                        // set clip to be the view
                        rendererCopy.setClip(0, 0, canvasWidth, canvasHeight);
                        rendererCopy.setOrigin(0, 0);

                    } catch (Exception e) {
                    }

                    onDraw(rendererCopy);
                }
            } catch (Throwable e) {
            }

            // onRender runs on every visible frame, even when drawing was skipped.
            try {
                onRender();
            } catch (Throwable e) {
            }

            GameCanvas canvasCopy = (GameCanvas) canvas;

            // The off-screen buffer goes to the display only while the screen is visible.
            canvasCopy.flushGraphics();
        }
    }

    private final void applyPendingSize() {

        if (pendingWidth != 0) {

            width = pendingWidth;
            height = pendingHeight;

            pendingWidth = 0;
            pendingHeight = 0;
            graphics = null; // the canvas has a new buffer after a size change: fetch its Graphics again

            setView(width, height);
        }
    }

    /**
     * Runs the actions of the specified cheat entry (eight ints per entry).
     */
    private void runCheat(int cheatNumber) {

        // Cheat scripts are loaded once, on first use, and only if cheatIndex names an existing
        // group.
        if ((cheatIndex >= 0) && (cheatData == null) && DataStore.exists(cheatIndex)) {

            DataStore.getCount(cheatIndex);
            cheatData = DataStore.getInts(cheatIndex);
        }

        // Eight ints per cheat: cheat 2 starts at 16, takes its extra action from 21, and takes
        // its on action from 22 or its off action from 23.
        int scriptIndex = cheatNumber << 3;

        int more = cheatData[scriptIndex + 5];

        if ((more & 0x3FF) != 0) {

            handleAction(more);
        }

        // A set bit means the cheat is on, so the action at offset 7 runs; otherwise the one at
        // offset 6 runs. The bit action built for cheat 2 is 3 | (2 << 10) = 2051.
        if (isActionBitSet(cheatNumber)) {

            int disableCheat = cheatData[scriptIndex + 7];

            // clear the cheat's bit unless its own action does
            if (((disableCheat & 0x3FF) != 0) && ((disableCheat & 0x3FF) != 4)) {
                handleAction(4 | ((cheatNumber) << 10));
            }

            handleAction(cheatData[scriptIndex + 7]);

        } else {

            int disableCheat = cheatData[scriptIndex + 6];

            // set the cheat's bit unless its own action does
            if (((disableCheat & 0x3FF) != 0) && ((disableCheat & 0x3FF) != 3)) {
                handleAction(3 | ((cheatNumber) << 10));
            }

            handleAction(cheatData[scriptIndex + 6]);
        }
    }

    public final void handleKey(int key, int keyCode, int keyMask) {

        // Only a key matching keyCode counts, and accepted presses are more than 3 frames apart;
        // after one accepted at frame 10, the next is taken at frame 14.
        if (key == keyCode) {

            int now = frameCount;

            if ((now - lastRepeat) > 3) {
                lastRepeat = now;
                pendingKeys |= keyMask;
            }
        }
    }

    /**
     * Tests two bits of the frame-start snapshot, so either of two keys counts; the other
     * direction and fire checks below work the same way.
     */
    public final boolean isRightHeld() {
        return (prevKeys & 0x802) != 0;
    }

    public final boolean isDownHeld() {
        return (prevKeys & 0x2004) != 0;
    }

    public final boolean isLeftHeld() {
        return (prevKeys & 0x208) != 0;
    }

    public final boolean isFireHeld() {
        return (prevKeys & 0x410) != 0;
    }

    /**
     * Tests the snapshot but clears heldKeys, so the key reads as released next frame unless it is
     * set again; repeated calls in the same frame keep returning true.
     */
    public final boolean consumeKey(int keyMask) {

        boolean hit = (prevKeys & keyMask) != 0;

        if (hit) {
            heldKeys &= ~keyMask;
        }
        return hit;
    }

    public final boolean consumeUp() {

        boolean hit = (prevKeys & 0x81) != 0;

        if (hit) {
            heldKeys &= ~0x81;
        }
        return hit;
    }

    public final boolean consumeDown() {

        boolean hit = isDownHeld();

        if (hit) {

            heldKeys &= ~0x2004;
        }
        return hit;
    }

    public final boolean consumeLeft() {

        boolean hit = isLeftHeld();

        if (hit) {

            heldKeys &= ~0x208;
        }
        return hit;
    }

    public final boolean consumeRight() {

        boolean hit = isRightHeld();

        if (hit) {

            heldKeys &= ~0x802;
        }
        return hit;
    }

    public final boolean consumeFire() {

        boolean hit = isFireHeld();

        if (hit) {
            heldKeys &= ~0x410;
        }
        return hit;
    }

    /**
     * Table rows are three ints: key code, action and state mask. A row matches when its mask has
     * every bit of keyState, so keyState 0 matches any row; the first match wins, and 0 means no
     * match.
     */
    private final int findKeyAction(int actionScriptGroup, int keyCode, int keyState) {

        if (!DataStore.exists(actionScriptGroup)) {
            return 0;
        }

        int gameAction;
        int action = 0;
        int[] data = DataStore.getInts(actionScriptGroup);

        int length = DataStore.getCount(actionScriptGroup);
        int index = 0;

        for (int i = 0; i < length; ++i) {

            if ((data[index + 0] == keyCode) && ((data[index + 2] & keyState) == keyState)) {
                action = data[index + 1];
                break;
            }
            index += 3;
        }

        // no direct match: retry with the code mapped from the game action
        if (action == 0) {

            // With no direct match, the key's MIDP game action picks a fixed code and the table is
            // searched again for it; getGameAction failures are ignored and leave no match.
            gameAction = 0;

            try {

                if (canvas == null) {
                    return 0;
                }
                gameAction = canvas.getGameAction(keyCode);

            } catch (Exception e) {
            }


            int code = 0;

            switch (gameAction) {

                case Canvas.UP:
                    code = 232644061;
                    break;
                case Canvas.LEFT:
                    code = 178956970;
                    break;
                case Canvas.RIGHT:
                    code = 214748364;
                    break;
                case Canvas.DOWN:
                    code = 196852667;
                    break;
                case Canvas.FIRE:
                    code = 250539758;
                    break;
            }

            if (code != 0) {
                action = findKeyAction(actionScriptGroup, code, keyState);
            }
        }

        return action;
    }

    public final int getGameActionKey(int keyCode) {
        // keyState 0 accepts a row whatever its state mask.
        return findKeyAction(198, keyCode, 0);
    }

    public void handleAction(int action) {

        // Arithmetic shift, so args keeps its sign; action 2051 gives index 3 and args 2.
        int args = action >> 10;
        int actionIndex = action & 0x3FF;

        switch (actionIndex) {

            case 4:
                // In Java, 1 << args uses only the low five bits of args, so bits 0 to 31 are
                // reachable.
                actionBits &= (~(1 << args));
                break;

            case 3:
                actionBits |= (1 << args);
                break;

            case 5:
                // run the specific cheat
                runCheat(args);
                break;

            case 6:
                // 21 repeats, each within a second of the last, run cheat 0
                long now = System.currentTimeMillis();
                long time = 1000;

                if ((now - lastCheatTime) < time) {

                    ++cheatCounter;

                    if (cheatCounter >= 21) {

                        // run cheat 0
                        runCheat(0);
                        cheatCounter = 0;
                    }

                } else {
                    cheatCounter = 1;
                }

                lastCheatTime = now;
                break;

            case 7:
                // set key held
                heldKeys |= args;
                break;

            case 8:
                // set key pressed
                pressedKeys |= args;
                break;

            // Indexes not handled here go to GameBase.
            default:
                super.handleAction(action);
        }
    }

    public boolean checkCondition(int action) {

        int args = action >> 10;
        int actionIndex = action & 0x3FF;

        switch (actionIndex) {
            case 4:
                // Condition 4 holds when the action bit named by the argument is set; other
                // conditions go to GameBase.
                return isActionBitSet(args);
        }
        return super.checkCondition(action);
    }

    public final boolean isActionBitSet(int bitNumber) {
        return (actionBits & (1 << bitNumber)) != 0;
    }

    public void pause() {
        // Sound is silenced before GameBase pauses.
        updateSound();
        super.pause();
    }
}
