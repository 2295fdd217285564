package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The game loop: a thread running one frame (update, then render) every 60 ms (a tick: the game shows times as ticks*60 ms), and timers.
 */
public abstract class GameBase extends Factory implements Runnable {

    private static final int FRAME_MS = 60;

    public boolean visible;
    public int frameCount;
    public int framesPerSecond;
    public int frameTime;

    private Thread thread;
    private boolean exiting;
    private long[] deadlines = new long[8];

    /**
     * Starts the loop thread.
     */
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        Thread me = Thread.currentThread();
        long second = System.currentTimeMillis();
        int frames = 0;
        // The loop ends once destroy clears thread, or once start has made a new thread.
        while (thread == me) {
            long begin = System.currentTimeMillis();
            // The frame runs under the game's lock, the same one resume takes, so queued events
            // and show/hide never run in the middle of a frame.
            synchronized (this) {
                if (thread != me) {
                    break; // destroyed while this frame waited for the lock
                }
                try {
                    Object canvas = Display.getDisplay(midlet).getCurrent();
                    if (canvas instanceof CanvasHost) {
                        ((CanvasHost) canvas).dispatch();
                    }
                    if (visible) {
                        frameCount++;
                        update();
                        afterUpdate();
                        render();
                        frames++;
                    }
                    if (exiting) {
                        // The frame that asked to exit has already been rendered when the real
                        // stop runs.
                        super.stop(); // once the pass that asked for it has flushed its frame
                    }
                } catch (Throwable e) {
                    // Any failure in a frame is printed, and the loop goes on with the next frame.
                    e.printStackTrace();
                }
            }
            long now = System.currentTimeMillis();
            frameTime = (int) (now - begin);
            if (now - second >= 1000) {
                framesPerSecond = frames;
                frames = 0;
                second = now;
            }
            try {
                // The thread sleeps for what is left of the 60 ms, but at least 5 ms. A 50 ms
                // frame sleeps 10 ms; a 70 ms frame sleeps 5 ms.
                Thread.sleep(Math.max(5, FRAME_MS - frameTime));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void update() {
    }

    protected void afterUpdate() {
    }

    protected abstract void render();

    /**
     * Timer id runs out in ms milliseconds.
     */
    public final void schedule(int id, int ms) {
        // Ids 0..7. Unscheduled timers have deadline 0, so they read as already done.
        deadlines[id] = System.currentTimeMillis() + ms;
    }

    public final boolean isTimerDone(int id) {
        return System.currentTimeMillis() >= deadlines[id];
    }

    public void handleAction(int action) {
    }

    /**
     * Code 0 is "no condition".
     */
    public boolean checkCondition(int action) {
        // Only the low 10 bits are the code.
        return (action & 0x3FF) == 0;
    }

    public void onResume() {
    }

    /**
     * Start or return to the foreground (the MIDlet and showNotify).
     */
    public final synchronized void resume() {
        if (thread == null) {
            return; // not started yet, or destroyed
        }
        visible = true;
        onResume();
        onShow(true);
    }

    public void pause() {
        // Acts only on the visible-to-hidden change, so a repeated pause does nothing.
        if (visible) {
            visible = false;
            onInterrupt();
            onShow(false);
        }
    }

    public void destroy() {
        thread = null;
    }

    /** Exits after this pass of the loop: the menus ask for it in the middle of a frame (from render). */
    public void stop() {
        exiting = true;
    }

    public void onShow(boolean shown) {
    }

    public void onInterrupt() {
    }

    public void setControlMode(int mode) {
    }

    public void setHudMode(int mode) {
    }

    /**
     * Vibrates n * 100 ms.
     */
    public final void vibrate(int n) {
        Display.getDisplay(midlet).vibrate(n * 100);
    }
}
