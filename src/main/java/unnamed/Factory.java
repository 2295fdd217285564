package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Base of the game object: the running instance, its MIDlet and a class factory.
 */
public abstract class Factory {

    public static Factory instance;

    public MIDlet midlet;

    /**
     * Creates an object of the named class, or null on any failure.
     */
    public static Object create(String cls) {
        try {
            return Class.forName(cls).newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * "" names the running instance.
     */
    public static Factory lookup(String name) {
        return "".equals(name) ? instance : null;
    }

    public MIDlet getApplication() {
        return midlet;
    }

    public abstract void destroy();

    /**
     * Exits the application.
     */
    public void stop() {
        destroy();
        midlet.notifyDestroyed();
    }
}
