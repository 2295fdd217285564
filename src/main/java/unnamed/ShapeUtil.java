package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Action words (code | arg << 10), condition words, and the non-system-font text path.
 */
public final class ShapeUtil {

    public static int pack(int action, int param) {
        return param << 10 | action;
    }

    public static int getAction(int word) {
        return word & 0x3FF;
    }

    public static int getParam(int word) {
        return word >> 10;
    }

    /**
     * Statistic of a condition word: bits 10-14.
     */
    public static int getStatId(int cond) {
        return (cond >> 10) & 31;
    }

    /**
     * Required value of a condition word: bits 15 and up.
     */
    public static int getStatValue(int cond) {
        return cond >> 15;
    }

    public static void drawString(BaseRenderer r, int font, int txt, int x, int y, int align) {
        drawSubstring(r, font, txt, (short) 0, (short) Engine.getString(txt).length(), x, y, align);
    }

    /**
     * Fonts are system fonts: draws with the renderer's Graphics in the font's colour.
     */
    public static void drawSubstring(BaseRenderer r, int font, int txt, short start, short len, int x, int y, int align) {
        Graphics g = r.graphics;
        if ((align & Graphics.VCENTER) != 0) {
            y -= g.getFont().getHeight() >> 1;
            align = (align & ~Graphics.VCENTER) | Graphics.TOP;
        }
        g.setColor(Engine.getFontColor(font));
        g.drawSubstring(Engine.getString(txt), start, len, x, y, align);
        g.setColor(r.getColor());
    }
}
