package core.canvas.midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.CanvasHost;
import unnamed.GameScreen;

/**
 * The MIDP 2.0 canvas: hands keys, size changes and show/hide to the game.
 */
public class CanvasMIDP20Game extends GameCanvas implements CanvasHost {

    private GameScreen game;

    public CanvasMIDP20Game() {
        super(false);
        setFullScreenMode(true);
    }

    public void attach(GameScreen game) {
        this.game = game;
        game.sizeChanged(getWidth(), getHeight());
    }

    public Graphics getGraphics() {
        return super.getGraphics();
    }

    // Events from MicroEmulator's event thread wait here for the game loop: taking the game's lock on that thread
    // would deadlock with flushGraphics, which waits for the same thread. A key code k is queued as k<<2|down.
    private final int[] events = new int[64];
    private int eventCount;

    protected void keyPressed(int keyCode) {
        // A key code k is queued as k<<2 with bit 0 set for down; bit 1 stays clear, so no key
        // event can equal the show (2) or hide (3) events.
        post(keyCode << 2 | 1);
    }

    protected void keyRepeated(int keyCode) {
        post(keyCode << 2 | 1);
    }

    protected void keyReleased(int keyCode) {
        post(keyCode << 2);
    }

    private synchronized void post(int event) {
        // With 64 events already waiting, new ones are dropped until the next dispatch empties the
        // queue.
        if (eventCount < events.length) {
            events[eventCount++] = event;
        }
    }

    public synchronized void dispatch() {
        for (int i = 0; i < eventCount; i++) {
            int e = events[i];
            if (e == 2) {
                game.resume();
            } else if (e == 3) {
                game.pause();
            } else {
                // The arithmetic shift brings back negative key codes such as the soft keys.
                key(e >> 2, (e & 1) != 0);
            }
        }
        // The queue is emptied under the same lock that post takes, so no event can be lost
        // between the loop and the reset.
        eventCount = 0;
    }

    /**
     * Soft keys go to handleKey; table 198 actions with code 7 are sent as 7 (held) on press and 8 on release,
     * other actions on press only.
     */
    private void key(int keyCode, boolean down) {
        GameScreen g = game;
        if (down) {
            g.handleKey(keyCode, -6, 0x20000);
            g.handleKey(keyCode, -7, 0x40000);
            g.handleKey(keyCode, -8, 0x100000);
        }
        int action = g.getGameActionKey(keyCode);
        int code = action & 0x3FF;
        if (code == 7 || code == 8) {
            // The bits above the 10-bit code are kept, and the code becomes 7 for down or 8 for
            // up.
            g.handleAction((action & ~0x3FF) | (down ? 7 : 8));
        } else if (down && action != 0) {
            g.handleAction(action);
        }
    }

    protected void sizeChanged(int w, int h) {
        // Size changes can come before attach; attach sends the current size itself.
        if (game != null) {
            game.sizeChanged(w, h);
        }
    }

    protected void showNotify() {
        post(2);
    }

    protected void hideNotify() {
        post(3);
    }
}
