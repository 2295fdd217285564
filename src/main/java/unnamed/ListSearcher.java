package unnamed;

import javax.microedition.midlet.MIDlet;

/** Picks the language: the saved one, else the device locale's among the choices as a suggestion. */
public final class ListSearcher {

    /** current if >= 0; else -(k+1) (suggest) or k for choice k matching the locale (0 when none does). */
    public int find(MIDlet midlet, String[] choices, int current, boolean suggest) {
        if (current >= 0) {
            return current;
        }
        String locale = System.getProperty("microedition.locale");
        int k = 0;
        for (int i = 0; locale != null && choices != null && i < choices.length; i++) {
            if (choices[i].length() >= 2 && locale.length() >= 2
                    && locale.substring(0, 2).equalsIgnoreCase(choices[i].substring(0, 2))) {
                k = i;
                break;
            }
        }
        return suggest ? -(k + 1) : k;
    }
}
