/*
 * On the first startApp, creates the game by reflection, sets its MIDlet and registers it as
 * Factory.instance before init and start; every startApp then resumes it. pause and destroy run
 * while holding the game's lock.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game ("unnamed.Game") and runs its loop.
 */
public class GameMIDlet extends MIDlet {

    private GameScreen game;

    protected void startApp() {
        if (game == null) {
            game = (GameScreen) Factory.create("unnamed.Game");
            game.midlet = this;
            Factory.instance = game;
            game.init();
            game.start();
        }
        game.resume();
    }

    protected void pauseApp() {
        synchronized (game) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            synchronized (game) {
                game.destroy();
            }
        }
    }
}
