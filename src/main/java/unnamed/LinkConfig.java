package unnamed;

import javax.microedition.midlet.MIDlet;

/** The "more games" link, from the jad property Link-URL. */
public final class LinkConfig {

    public static String url;

    /** The Link-URL property, or null when absent. */
    public static String load(MIDlet midlet) {
        String s = midlet == null ? null : midlet.getAppProperty("Link-URL");
        return s == null ? null : s.trim();
    }
}
