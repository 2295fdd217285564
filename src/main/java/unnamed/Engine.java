/*
 * Holds the texts shown on screen by numeric id, and formats numbers, times and fonts for display.
 * applyChoice reads the chosen language file into a fresh array of 800 slots. Run-time overrides
 * (setText) and references (setTextRef) sit on top of it. getText resolves a reference first, then
 * an override, then the language text, and finally fills in the {n} parameters. Fonts are built
 * lazily from rows of a DataStore table and cached until prepare switches to another table.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Texts of the current language (res/text_<code>.txt, "id=text" lines, "{n}" = parameter n), run-time overrides
 * and references, number formats and the font table (149: face, style, size, colour ARGB).
 */
public final class Engine {

    /**
     * Text ids run from 0 to 799; getText returns "" for any id outside that range, and the
     * setters ignore it.
     */
    private static final int TEXTS = 800;
    private static String[] codes;
    private static String[] texts = new String[TEXTS];
    private static final String[] overrides = new String[TEXTS];
    /**
     * -2 means no reference; any other value redirects getText to that id.
     */
    private static final int[] refs = new int[TEXTS];
    private static final String[] params = new String[16];
    private static Font[] fonts;
    private static int fontTable = 149;

    static {
        for (int i = 0; i < TEXTS; i++) {
            refs[i] = -2;
        }
    }

    // ---- languages ----

    /** Language codes from res/lang.txt. */
    public static String[] getChoices() {
        if (codes == null) {
            // Blank lines and lines starting with '#' are dropped and the rest are moved to the
            // front of the same array. This runs once, and the result is cached.
            String[] lines = lines("lang.txt");
            int n = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > 0 && lines[i].charAt(0) != '#') {
                    lines[n++] = lines[i];
                }
            }
            codes = new String[n];
            System.arraycopy(lines, 0, codes, 0, n);
        }
        return codes;
    }

    /** Loads the texts of language i. */
    public static void applyChoice(int i) {
        String[] c = getChoices();
        if (c.length == 0) {
            return;
        }
        // An out-of-range index is clamped; index 5 with 3 languages loads the last one.
        String[] lines = lines("text_" + c[MathUtil.clamp(i, 0, c.length - 1)] + ".txt");
        String[] t = new String[TEXTS];
        for (int k = 0; k < lines.length; k++) {
            String l = lines[k];
            int eq = l.indexOf('=');
            // A line needs at least one char before '=', and lines starting with '#' are skipped.
            if (eq <= 0 || l.charAt(0) == '#') {
                continue;
            }
            try {
                // A non-numeric id, or an id of 800 or more, throws, and that line is skipped. The
                // two chars backslash-n become a real newline.
                int id = Integer.parseInt(l.substring(0, eq).trim());
                t[id] = replace(l.substring(eq + 1), "\\n", "\n");
            } catch (Exception e) {
            }
        }
        // The new array replaces the old one whole, so ids missing from the new file show as
        // empty. Overrides, references and params are left untouched.
        texts = t;
    }

    /** The language-change event of the language menu: show that language. */
    public static void post(int event, int choice, int id) {
        // Uses only choice; event and id are not read. An invalid choice is ignored.
        if (choice >= 0 && choice < getChoices().length) {
            applyChoice(choice);
        }
    }

    private static String[] lines(String name) {
        byte[] b = DataStore.readAll(name);
        if (b == null) {
            return new String[0];
        }
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (Exception e) {
            s = new String(b);
        }
        java.util.Vector v = new java.util.Vector();
        for (int pos = 0; pos < s.length(); ) {
            int end = s.indexOf('\n', pos);
            if (end < 0) {
                end = s.length();
            }
            String l = s.substring(pos, end);
            // Strips a trailing '\r'. A file ending in a newline yields no empty last line,
            // because the loop stops when pos reaches the length.
            v.addElement(l.endsWith("\r") ? l.substring(0, l.length() - 1) : l);
            pos = end + 1;
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    private static String replace(String s, String what, String by) {
        // Searches again from the start after each replacement, until no match is left.
        for (int i; (i = s.indexOf(what)) >= 0; ) {
            s = s.substring(0, i) + by + s.substring(i + what.length());
        }
        return s;
    }

    // ---- texts ----

    public static String getText(int id) {
        if (id < 0 || id >= TEXTS) {
            return "";
        }
        if (refs[id] != -2) {
            // A text that references itself is empty. A reference to -1 is also empty, since that
            // id is out of range. Chains are followed recursively.
            return refs[id] == id ? "" : getText(refs[id]);
        }
        String s = overrides[id] != null ? overrides[id] : texts[id];
        if (s == null) {
            return "";
        }
        // Params are applied in order 0..15, stopping once no '{' is left, and unset params leave
        // their placeholder; "Lap {0}" with param 0 = "3" gives "Lap 3".
        for (int n = 0; n < params.length && s.indexOf('{') >= 0; n++) {
            if (params[n] != null) {
                s = replace(s, "{" + n + "}", params[n]);
            }
        }
        return s;
    }

    public static String getString(int id) {
        return getText(id);
    }

    /** Overrides text id with a run-time string. */
    public static void setText(int id, String s) {
        if (id >= 0 && id < TEXTS) {
            overrides[id] = s;
            // Clears any reference so the override becomes visible.
            refs[id] = -2;
        }
    }

    /** Text id shows text other (other -1: empty). */
    public static void setTextRef(int id, int other) {
        if (id >= 0 && id < TEXTS) {
            refs[id] = other;
        }
    }

    /** Fills "{n}" in every text. */
    public static void setParam(int n, String s) {
        if (n >= 0 && n < params.length) {
            params[n] = s;
        }
    }

    /** A settings-event row shows its state text (e.g. On/Off) in item target. */
    public static void setItemState(int target, int state) {
        setTextRef(target, state);
    }

    // ---- formats ----

    /** Milliseconds as "m:ss.d". */
    public static String formatTime(int ms) {
        // d counts tenths of a second; 83450 ms gives d 834, s 23 and "1:23.4". Minutes do not
        // wrap at 60.
        int d = ms / 100;
        int s = d / 10 % 60;
        return d / 600 + (s < 10 ? ":0" : ":") + s + "." + d % 10;
    }

    /** Metres with the unit text 700. */
    public static String formatDistance(int metres) {
        return formatNumber(metres) + getText(700);
    }

    /** Digits grouped by thousands: 12,345. */
    public static String formatNumber(int v) {
        String s = String.valueOf(Math.abs(v));
        StringBuffer b = new StringBuffer(v < 0 ? "-" : "");
        for (int i = 0; i < s.length(); i++) {
            // A comma goes before each digit that has a multiple of 3 digits left after it;
            // -1234567 gives "-1,234,567".
            if (i > 0 && (s.length() - i) % 3 == 0) {
                b.append(',');
            }
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** Progress "value/required". */
    public static String formatText(int value, int required) {
        return value + "/" + required;
    }

    // ---- fonts ----

    public static void prepare(int table) {
        fontTable = table;
        fonts = null;
    }

    public static Font getFont(int f) {
        if (fonts == null) {
            // Sized once from the font table's row count (at least 1); a new size needs prepare
            // first.
            fonts = new Font[Math.max(1, DataStore.getRowCount(fontTable))];
        }
        // An out-of-range index uses font 0.
        if (f < 0 || f >= fonts.length) {
            f = 0;
        }
        if (fonts[f] == null) {
            int face = DataStore.getValue(fontTable, f, 0), style = DataStore.getValue(fontTable, f, 1);
            int size = DataStore.getValue(fontTable, f, 2);
            // An absent row reads face -1, which gives the default font.
            fonts[f] = face < 0 ? Font.getDefaultFont() : Font.getFont(face, style, size);
        }
        return fonts[f];
    }

    public static boolean isSystemFont(int f) {
        return true;
    }

    public static int getFontColor(int f) {
        // -1 when the row is absent.
        return DataStore.getValue(fontTable, f, 3);
    }

    public static int getFontHeight(int f) {
        return getFont(f).getHeight();
    }

    public static int getLineHeight(int f) {
        return getFont(f).getHeight();
    }

    public static int getTextWidth(int id, int f) {
        return getFont(f).stringWidth(getText(id));
    }
}
