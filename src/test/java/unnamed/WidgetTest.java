/*
 * Builds widget trees under a stub view whose condition 99 alone is false, then checks focus
 * moving past disabled widgets, vertical layout, scrolling a selection into view, text wrapping,
 * and picking a language from a saved index or the locale.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget rules the menus rest on, and the language choice. */
public class WidgetTest {

    /** A screen whose condition 99 is false and every other true. */
    static final ViewBase VIEW = new ViewBase() {
        public boolean checkCondition(int a) { return a != 99; }
        // Stubs: no soft key bar, a child's container is its parent, soft key style always 13.
        protected Widget findSoftKeyBar(Widget root) { return null; }
        protected Widget findContainer(Widget parent, Widget child) { return parent; }
        protected int softKeyStyle(int position) { return 13; }
    };

    @BeforeClass
    public static void boot() {
        Emu.boot();
        Engine.prepare(149);
        Engine.applyChoice(0);
    }

    private static Widget button(Widget parent, int text) {
        Widget w = new Widget();
        w.inflate(151, 37); // menu button: focusable, text
        w.setText(text);
        // Children are appended, so their order follows the order of calls.
        parent.add(w);
        return w;
    }

    @Test
    public void focusMovesOverEnabledWidgetsOnly() {
        Widget root = new Widget();
        root.inflate(151, 35);
        Widget a = button(root, 179), b = button(root, 180), c = button(root, 181);
        b.setCondition(99);
        // Condition 99 disables b, so every search below steps over it.
        root.update(VIEW);
        assertFalse(b.isEnabled());
        assertSame(a, root.find(40)); // no widget has id 40: the first focusable
        assertSame(c, root.findNext(a, 40, true));
        assertSame(a, root.findPrevious(c, 40, true));
        // With wrapping on, previous from the first goes round to the last; with it off, next from
        // the last gives null.
        assertSame(c, root.findPrevious(a, 40, true)); // wraps round
        assertNull(root.findNext(c, 40, false));
        assertSame(c, root.findPrevious(null, 40, false)); // from none: the last
        b.setCondition(0);
        // Enabling b is a change, so update returns true.
        assertTrue(root.update(VIEW)); // a change asks for a relayout
        assertSame(b, root.findNext(a, 40, true));
    }

    @Test
    public void verticalListLaysOutInRect() {
        Widget list = new Widget();
        list.inflate(151, 35); // vertical, centred, margin 2
        Widget a = button(list, 179), b = button(list, 186);
        Rect r = new Rect();
        // Left 10, width 200: both buttons centre on x 110, a margin of 2 separates them, and each
        // is one line of font 1 plus 6 high.
        r.set(10, 20, 200, 100);
        list.layout(r, VIEW);
        Rect ra = a.getBounds(), rb = b.getBounds();
        assertEquals(10, list.getBounds().left);
        assertEquals(200, list.getBounds().getWidth());
        assertEquals(ra.bottom + 2, rb.top);
        assertEquals(110, ra.getCenterX(), 1);
        assertEquals(110, rb.getCenterX(), 1);
        assertTrue(rb.getWidth() > ra.getWidth()); // "Reset progress" is wider than "Play"
        assertEquals(Engine.getLineHeight(1) + 6, ra.getHeight());
    }

    @Test
    public void listScrollsItsSelectionIntoView() {
        Widget scroller = new Widget();
        scroller.inflateTemplate(151, 152, 64); // scrolling list holding list 35
        // The template holds list 35 inside the scroller; ten rows are added to it.
        Widget list = scroller.find(35);
        for (int i = 0; i < 10; i++) {
            Widget w = new Widget();
            w.inflate(151, 30);
            w.setText(179);
            list.add(w);
        }
        Rect r = new Rect();
        r.set(0, 0, 120, 60);
        scroller.layout(r, VIEW);
        Widget first = scroller.getSelected();
        assertSame(list.getChild(0), first);
        // Twelve presses exceed the nine steps to the last row, so the selection stops at row 9
        // without wrapping, and that row is scrolled fully into the 60-high view.
        for (int i = 0; i < 12; i++) {
            scroller.scrollDown();
        }
        Widget last = scroller.getSelected();
        assertSame(list.getChild(9), last);
        assertTrue(last.getBounds().bottom <= 60 && last.getBounds().top >= 0);
        assertTrue(first.getBounds().bottom <= 0); // scrolled out at the top
        for (int i = 0; i < 12; i++) {
            scroller.scrollUp();
        }
        assertSame(first, scroller.getSelected());
        assertTrue(first.getBounds().top >= 0);
    }

    @Test
    public void textWrapsAtBlanksAndNewLines() {
        Font f = Font.getDefaultFont();
        String s = "aaaa bbbb cccc\nd";
        // lines[0] is the line count, then a start and length pair per line; the width fits "aaaa
        // bbbb cc", so the break falls at the blank before "cccc", and the newline starts "d".
        short[] lines = Widget.wrap(s, f, f.stringWidth("aaaa bbbb cc"));
        assertEquals(3, lines[0]);
        assertEquals("aaaa bbbb", s.substring(lines[1], lines[1] + lines[2]));
        assertEquals("cccc", s.substring(lines[3], lines[3] + lines[4]));
        assertEquals("d", s.substring(lines[5], lines[5] + lines[6]));
        short[] word = Widget.wrap("abcdefgh", f, f.stringWidth("abc"));
        assertTrue(word[0] > 1); // a word wider than the line is cut
        // The first cut piece is 3 characters long, the width of "abc".
        assertEquals(3, word[2]);
    }

    @Test
    public void languageIsTheSavedOneElseTheLocaleSuggested() {
        ListSearcher s = new ListSearcher();
        String[] langs = {"de", "en", "fr"};
        // A saved index of 2 is returned as given; with none (-1) a locale match is returned as
        // -(index + 1), so "en" at 1 gives -2, and no match gives -1, pointing at index 0.
        assertEquals(2, s.find(null, langs, 2, true));
        System.setProperty("microedition.locale", "en-GB");
        assertEquals(-2, s.find(null, langs, -1, true));
        System.setProperty("microedition.locale", "xx");
        assertEquals(-1, s.find(null, langs, -1, true)); // none: suggest the first
    }
}
