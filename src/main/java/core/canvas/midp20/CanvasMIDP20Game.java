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

    protected void keyPressed(int keyCode) {
        key(keyCode, true);
    }

    protected void keyRepeated(int keyCode) {
        key(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, false);
    }

    /**
     * Soft keys go to handleKey; table 198 actions with code 7 are sent as 7 (held) on press and 8 on release,
     * other actions on press only.
     */
    private void key(int keyCode, boolean down) {
        GameScreen g = game;
        if (g == null) {
            return;
        }
        synchronized (g) {
            if (down) {
                g.handleKey(keyCode, -6, 0x20000);
                g.handleKey(keyCode, -7, 0x40000);
                g.handleKey(keyCode, -8, 0x100000);
            }
            int a = g.getGameActionKey(keyCode);
            int code = a & 0x3FF;
            if (code == 7 || code == 8) {
                g.handleAction((a & ~0x3FF) | (down ? 7 : 8));
            } else if (down && a != 0) {
                g.handleAction(a);
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        if (game != null) {
            game.sizeChanged(w, h);
        }
    }

    protected void showNotify() {
        if (game != null) {
            game.resume();
        }
    }

    protected void hideNotify() {
        if (game != null) {
            synchronized (game) {
                game.pause();
            }
        }
    }
}
