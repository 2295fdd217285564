package unnamed;

import javax.microedition.midlet.MIDlet;

/** Opens a URL through the platform (browser). */
public final class UrlLauncher {

    public static void open(MIDlet midlet, String url) throws Exception {
        midlet.platformRequest(url);
    }
}
