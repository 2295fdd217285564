package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The canvas the game draws to and takes its keys from.
 */
public interface CanvasHost {

    void attach(GameScreen game);

    Graphics getGraphics();

    /**
     * Hands the key and show/hide events queued since the last call to the game; the loop calls it holding the game.
     */
    void dispatch();
}
