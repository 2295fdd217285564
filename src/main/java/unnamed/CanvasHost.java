package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The canvas the game draws to and takes its keys from.
 */
public interface CanvasHost {

    void attach(GameScreen game);

    Graphics getGraphics();
}
