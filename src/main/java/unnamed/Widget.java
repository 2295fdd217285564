package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu widget: a tree built from rows of the style table (151) and the templates (152), laid out in a Rect and
 * drawn through Renderer. id = the 151 row it was made from. Style table columns: 0 type, 1 layout (0/2 row,
 * 1/4 column), 2 alignment, 3 anchor (0 = in the flow), 4/5 padding x/y, 6 margin between children, 7 style (font),
 * 8 colour (filled when highlighted), 9 highlighted, 10 flags (40 = focusable), 11 grow (1 takes the free space,
 * 2 also scrolls), 12 text alignment, 13 frame, 14 group, 18/19 fixed width/height (0 = natural).
 */
public final class Widget {

    /**
     * A barColor of -1 draws no scroll bar.
     */
    private static int disabledStyle = 3, barColor = -1;

    private int id = -1, type, layout, align, anchor, padX, padY, margin, style, color, flags, grow, textAlign, group;
    private int width, height, text = -1, frame = -1, image = -1, action, focusAction, blurAction, condition;
    /**
     * index is the focus index (-1 none) and selected the list position. mw and mh are the
     * measured size, and flowW the inner width the flow was measured in.
     */
    private int index = -1, selected, scrollY, mw, mh, flowW;
    private boolean highlighted, enabled = true;
    /**
     * Holds {count, start, length, ...} from wrap; null when the widget shows no text.
     */
    private short[] lines;
    private String measured; // the text that lines break
    private Widget parent;
    private Widget[] children = new Widget[0];
    private int count;
    private final Rect bounds = new Rect();

    /** Global look: the style of disabled text and the colour of the scroll bar (208 [6], [7]). */
    public static void configure(int disabled, int bar) {
        disabledStyle = disabled;
        barColor = bar;
    }

    // ---- building ----

    public void inflate(int table, int row) {
        id = row;
        type = DataStore.getValue(table, row, 0);
        layout = DataStore.getValue(table, row, 1);
        align = DataStore.getValue(table, row, 2);
        anchor = DataStore.getValue(table, row, 3);
        padX = DataStore.getValue(table, row, 4);
        padY = DataStore.getValue(table, row, 5);
        margin = DataStore.getValue(table, row, 6);
        style = DataStore.getValue(table, row, 7);
        color = DataStore.getValue(table, row, 8);
        highlighted = DataStore.getValue(table, row, 9) == 1;
        flags = DataStore.getValue(table, row, 10);
        grow = DataStore.getValue(table, row, 11);
        textAlign = DataStore.getValue(table, row, 12);
        frame = DataStore.getValue(table, row, 13);
        group = DataStore.getValue(table, row, 14);
        width = DataStore.getValue(table, row, 18);
        height = DataStore.getValue(table, row, 19);
    }

    /** Template row of 152: the 151 row of the root, then the template rows of its children; no row: plain 151 row. */
    public void inflateTemplate(int table, int templates, int row) {
        // Column 0 is the root's 151 row. A negative value means row itself is a plain 151 row
        // with no children.
        int root = DataStore.getValue(templates, row, 0);
        inflate(table, root >= 0 ? root : row);
        // Children come from column 1 on, up to the first negative. Each is again a template row,
        // so templates nest.
        for (int c = 1; root >= 0; c++) {
            int child = DataStore.getValue(templates, row, c);
            if (child < 0) {
                break;
            }
            Widget w = new Widget();
            w.inflateTemplate(table, templates, child);
            add(w);
        }
    }

    public void init(int table, int templates, int row) {
        inflateTemplate(table, templates, row);
    }

    public void setup(int table, int row) {
        inflate(table, row);
    }

    public void add(Widget w) {
        if (w == null) {
            return;
        }
        // The array grows four slots at a time.
        if (count == children.length) {
            Widget[] a = new Widget[count + 4];
            System.arraycopy(children, 0, a, 0, count);
            children = a;
        }
        children[count++] = w;
        w.parent = this;
    }

    public void removeAt(int i) {
        if (i >= 0 && i < count) {
            children[i].parent = null;
            // Later children move up one place and the freed last slot is cleared.
            System.arraycopy(children, i + 1, children, i, --count - i);
            children[count] = null;
        }
    }

    public void remove(Widget w) {
        for (int i = 0; i < count; i++) {
            if (children[i] == w) {
                removeAt(i);
                return;
            }
        }
    }

    public Widget getChild(int i) {
        return i >= 0 && i < count ? children[i] : null;
    }

    public int getChildCount() {
        return count;
    }

    public Widget getItem(int i) {
        return getChild(i);
    }

    /** Puts w in place of child i. */
    public void setItem(int i, Widget w) {
        // w must not be null; the old child loses its parent.
        if (i >= 0 && i < count) {
            children[i].parent = null;
            children[i] = w;
            w.parent = this;
        }
    }

    // ---- searching (depth first, self first) ----

    /** The widget with this id; failing that, the first whose flags hold every bit of key (40 = focusable). */
    public Widget find(int key) {
        Widget w = search(0, key, -1);
        // Key 0 skips the flag search: every widget holds all bits of 0, so that search would
        // return this.
        return w != null ? w : key != 0 ? search(1, key, -1) : null;
    }

    /**
     * Depth-first search of self and descendants down to depth levels (depth < 0: all) for the widget whose id
     * (by 0), flags (by 1: holding every bit of key) or focus index (by 2) matches key.
     */
    private Widget search(int by, int key, int depth) {
        if (by == 0 ? id == key : by == 1 ? (flags & key) == key : index == key) {
            return this;
        }
        // Depth 0 stops at self. A negative depth never reaches 0, so it searches the whole tree.
        for (int i = 0; i < count && depth != 0; i++) {
            Widget w = children[i].search(by, key, depth - 1);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** The widget with this id among self and descendants down to depth levels (depth < 0: all). */
    public Widget findRelative(int key, int depth) {
        return search(0, key, depth);
    }

    public Widget findDescendant(int key) {
        // Works like find by id but never matches this widget.
        for (int i = 0; i < count; i++) {
            Widget w = children[i].search(0, key, -1);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    public Widget findByKey(int key) {
        return find(key);
    }

    public Widget findByIndex(int i) {
        return search(2, i, -1);
    }

    /** The container of focus group g (0: the whole tree). */
    public Widget findGroup(int g) {
        // Through find, a group number with no such id can still match by flags.
        Widget w = g > 0 ? find(g) : null;
        return w != null ? w : this;
    }

    /** Puts the widgets whose id or type is key into out from n on; returns the new count. */
    public int collect(int key, Widget[] out, int n) {
        // Matches past the end of out are dropped and not counted.
        if ((id == key || type == key) && n < out.length) {
            out[n++] = this;
        }
        for (int i = 0; i < count; i++) {
            n = children[i].collect(key, out, n);
        }
        return n;
    }

    /** Part n = the n-th leaf below this widget. */
    public Widget getPart(int n) {
        int[] left = {n};
        // A leaf has no parts of its own. left is an array so the count survives the recursion:
        // for children A (leaf) and B (leaves B1, B2), parts 0, 1, 2 are A, B1, B2.
        return count == 0 ? null : part(left);
    }

    private Widget part(int[] left) {
        if (count == 0) {
            return left[0]-- == 0 ? this : null;
        }
        for (int i = 0; i < count; i++) {
            Widget w = children[i].part(left);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** Next enabled widget after from (in tree order) whose flags meet mask; wraps round if wrap. */
    public Widget findNext(Widget from, int mask, boolean wrap) {
        return step(from, mask, wrap, 1);
    }

    public Widget findPrevious(Widget from, int mask, boolean wrap) {
        return step(from, mask, wrap, -1);
    }

    private Widget step(Widget from, int mask, boolean wrap, int dir) {
        // Only the first 64 matches take part; focusables counts them all, hence the clamp.
        Widget[] all = new Widget[64];
        int n = focusables(mask, all, 0);
        n = Math.min(n, all.length);
        // When from is not in the list, forward starts at the first and backward at the last.
        int at = dir < 0 ? n : -1;
        for (int i = 0; i < n; i++) {
            if (all[i] == from) {
                at = i;
            }
        }
        // At most n steps are taken, so from itself is tried last; disabled widgets are passed
        // over.
        for (int k = 1; k <= n; k++) {
            int i = at + dir * k;
            if (i < 0 || i >= n) {
                // Without wrap, the end of the list gives null even when an enabled widget lies
                // behind from.
                if (!wrap) {
                    return null;
                }
                i = (i + n) % n;
            }
            if (all[i].enabled) {
                return all[i];
            }
        }
        return null;
    }

    private int focusables(int mask, Widget[] out, int n) {
        // Any bit of mask is enough here, unlike find, which needs all of them.
        if ((flags & mask) != 0) {
            if (n < out.length) {
                out[n] = this;
            }
            n++;
        }
        for (int i = 0; i < count; i++) {
            n = children[i].focusables(mask, out, n);
        }
        return n;
    }

    // ---- properties ----

    public int getId() { return id; }
    public int getType() { return type; }
    public int getKey() { return id; }
    /** The tag of a list item is its select action (28:level in the level lists). */
    public int getTag() { return action; }
    public int getTextId() { return text; }
    public int getStyle() { return style; }
    public void setStyle(int s) { style = s; }
    public int getGroup() { return group; }
    public int getIndex() { return index; }
    public void setIndex(int i) { index = i; }
    public Rect getBounds() { return bounds; }
    public boolean isEnabled() { return enabled; }
    /**
     * Either bit of 40 makes a widget focusable.
     */
    public boolean isFocusable() { return (flags & 40) != 0; }
    public boolean isRestorable() { return isFocusable() && index >= 0; }
    public void setFlags(int f) { flags = f; }
    public void setSelectable(boolean b) { flags = b ? flags | 40 : flags & ~40; }
    public void setCondition(int c) { condition = c; }
    public void setAction(int a) { action = a; }
    public int getSelectAction() { return action; }
    public void setFocusAction(int a) { focusAction = a; }
    public int getFocusAction() { return focusAction; }
    public void setBlurAction(int a) { blurAction = a; }
    public int getBlurAction() { return blurAction; }
    public void setText(int t) { text = t; }
    public void setLabel(int t) { text = t; }
    public void setImage(int i) { image = i; }
    /** Frame code = sprite << 10 | frame. */
    public void setFrame(int f) { frame = f; }
    public void setColor(int c) { color = c; }
    public void setHighlighted(boolean b) { highlighted = b; }
    public void setLayout(int l) { layout = l; }
    public void setAlignment(int a) { align = a; }
    public void setAnchor(int a) { anchor = a; }
    public void setTextAlignment(int a) { textAlign = a; }
    public void setMargin(int m) { margin = m; }
    public void setPadding(int p) { padX = padY = p; }
    public void setPadding(int x, int y) { padX = x; padY = y; }
    /** Fixed size; 0 = natural. */
    public void setSize(int w, int h) { width = w; height = h; }

    /** Shows text t on the first leaf (the label of a compound widget). */
    public void setIcon(int t) {
        if (t < 0) {
            return;
        }
        Widget w = this;
        // Goes down through the first child of each level to the leaf.
        while (w.count > 0) {
            w = w.children[0];
        }
        w.text = t;
    }

    /** Enables each widget from its condition; true when that or a text changed (a relayout is needed). */
    public boolean update(ViewBase view) {
        // Condition 0 is always on.
        boolean on = condition == 0 || view.checkCondition(condition);
        // A text widget whose current text no longer equals the measured one needs a new layout.
        boolean changed = on != enabled || lines != null && !Engine.getText(text).equals(measured);
        enabled = on;
        for (int i = 0; i < count; i++) {
            // |= does not short-circuit, so every child is updated.
            changed |= children[i].update(view);
        }
        return changed;
    }

    // ---- the scrolling list ----

    private Widget items() {
        Widget w = this;
        // A chain of single children leads down to the list itself.
        while (w.count == 1) {
            w = w.children[0];
        }
        return w;
    }

    public Widget getSelected() {
        return items().getChild(selected);
    }

    public void scrollUp() {
        selected = Math.max(0, selected - 1);
        ensureVisible(getSelected());
    }

    public void scrollDown() {
        // An empty list keeps selected at 0. getSelected is then null, and ensureVisible ignores
        // null.
        selected = Math.max(0, Math.min(items().count - 1, selected + 1));
        ensureVisible(getSelected());
    }

    /** Scrolls this widget's content so that w (one of its descendants) is inside it. */
    public void ensureVisible(Widget w) {
        Widget p = w;
        // Only a descendant is scrolled to; null or a widget outside the subtree does nothing.
        while (p != null && p != this) {
            p = p.parent;
        }
        if (p == null || w == this) {
            return;
        }
        int dy = 0;
        // An item below the inner bottom scrolls down by its overhang: bottom 200, padY 4 and item
        // bottom 230 give 34.
        if (w.bounds.bottom > bounds.bottom - padY) {
            dy = w.bounds.bottom - bounds.bottom + padY;
        }
        // The top check runs second, so an item taller than the view shows its top.
        if (w.bounds.top - dy < bounds.top + padY) {
            dy = w.bounds.top - bounds.top - padY;
        }
        if (dy != 0) {
            scrollY += dy;
            for (int i = 0; i < count; i++) {
                // Anchored children are bars and stay put.
                if (children[i].anchor <= 0) {
                    children[i].shift(-dy);
                }
            }
        }
    }

    private void shift(int dy) {
        bounds.move(0, dy);
        for (int i = 0; i < count; i++) {
            children[i].shift(dy);
        }
    }

    public boolean isScrolling() { return false; }
    public boolean isAnimating() { return false; }

    // ---- layout ----

    private boolean hidden() {
        // A widget that is disabled and not focusable takes no space and draws nothing; a disabled
        // focusable one still shows.
        return !enabled && !isFocusable();
    }

    private boolean vertical() {
        // Layout 1 or 4 is a column; 0 or 2 is a row.
        return (layout & 5) != 0;
    }

    /** Lays this widget out to fill r. */
    public void layout(Rect r, ViewBase view) {
        measure(r.getWidth());
        place(r.left, r.top, r.getWidth(), r.getHeight());
    }

    /** Shrinks the bounds to the natural size and forgets the scroll position. */
    public void resetLayout() {
        scrollY = 0;
        measure(bounds.getWidth());
        place(bounds.left, bounds.top, mw, mh);
    }

    private void measure(int maxW) {
        // The inner width is the fixed width if set, otherwise the offered one, less the padding.
        int iw = (width > 0 ? width : maxW) - 2 * padX, w = 0, h = 0, n = 0;
        // lines is rebuilt below only for text widgets.
        lines = null;
        if (hidden()) {
            mw = mh = 0;
            return;
        }
        if (text >= 0) {
            String s = measured = Engine.getText(text);
            Font f = font(style);
            lines = wrap(s, f, iw);
            for (int i = 0; i < lines[0]; i++) {
                w = Math.max(w, f.substringWidth(s, lines[1 + 2 * i], lines[2 + 2 * i]));
            }
            h = lines[0] * Engine.getLineHeight(style);
        } else if (frame >= 0) {
            w = DataStore.getImageWidth(frame >> 10);
            h = DataStore.getImageHeight(frame >> 10);
        } else if (image >= 0) {
            w = DataStore.getWidth(image);
            h = DataStore.getHeight(image);
        }
        boolean v = vertical();
        // In a row, the widget's own content starts the first line. In a column, it sits above the
        // children.
        int lw = v ? 0 : w, lh = v ? 0 : h;
        flowW = iw;
        h = v ? h : 0;
        for (int i = 0; i < count; i++) {
            Widget c = children[i];
            // Anchored and column children get the full inner width; a row child gets what is left
            // of its line.
            c.measure(v || c.anchor > 0 ? iw : iw - lw - (n > 0 ? margin : 0));
            if (c.anchor > 0) {
                w = Math.max(w, c.mw);
                // Anchored children widen the widget. In a column they add their height too, since
                // place takes that height away again.
                h = v ? h + c.mh : Math.max(h, c.mh);
            } else if (v) {
                h += c.mh + (n++ > 0 ? margin : 0);
                w = Math.max(w, c.mw);
            } else {
                if (n > 0 && breaks(lw, iw)) {
                    // a row too full for the next child goes on in a new line
                    h += lh + margin;
                    lw = lh = n = 0;
                    // The child is re-measured at the full width of the new line.
                    c.measure(iw);
                }
                lw += c.mw + (n++ > 0 ? margin : 0);
                lh = Math.max(lh, c.mh);
                w = Math.max(w, lw);
            }
        }
        h += lh;
        // A fixed size overrides the measured one.
        mw = width > 0 ? width : w + 2 * padX;
        mh = height > 0 ? height : h + 2 * padY;
    }

    private void place(int x, int y, int w, int h) {
        bounds.set(x, y, w, h);
        int ix = x + padX, iy = y + padY, iw = w - 2 * padX, ih = h - 2 * padY, total = 0, n = 0;
        boolean v = vertical();
        Widget filler = null;
        for (int i = 0; i < count; i++) {
            Widget c = children[i];
            if (c.anchor > 0) {
                // anchored: out of the flow, placed at its anchor; a bar at the top/bottom takes its height away
                int cw = (c.anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0 ? iw : c.mw;
                int ch = (c.anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) == 0 ? ih : c.mh;
                c.place(ix + offset(c.anchor, Graphics.HCENTER, Graphics.RIGHT, iw - cw),
                        iy + offset(c.anchor, Graphics.VCENTER, Graphics.BOTTOM, ih - ch), cw, ch);
                if (v && (c.anchor & (Graphics.TOP | Graphics.BOTTOM)) != 0) {
                    ih -= ch;
                    // A top bar pushes the flow below it.
                    iy += (c.anchor & Graphics.TOP) != 0 ? ch : 0;
                }
            } else {
                total += (v ? c.mh : c.mw) + (n++ > 0 ? margin : 0);
                // The first growing child takes all the free space; later growing ones only fill
                // across.
                if (c.grow > 0 && filler == null) {
                    filler = c;
                }
            }
        }
        iy -= scrollY; // the flow scrolls, the anchored bars stay
        // Wrapped rows place children at natural size; align, grow and the filler do not apply.
        if (!v && wraps(flowW)) {
            // several lines: each child after the other, left to right, top to bottom
            int lx = 0, lh = 0, m = 0;
            for (int i = 0; i < count; i++) {
                Widget c = children[i];
                if (c.anchor <= 0) {
                    if (m > 0 && breaks(lx, flowW)) {
                        iy += lh + margin;
                        lx = lh = m = 0;
                    }
                    lx += m++ > 0 ? margin : 0;
                    c.place(ix + lx, iy, c.mw, c.mh);
                    lx += c.mw;
                    lh = Math.max(lh, c.mh);
                }
            }
            return;
        }
        int free = (v ? ih : iw) - total;
        int pos = v ? iy : ix;
        // Align places the flow only when nothing grows. A shortfall starts at the near edge.
        if (free > 0 && filler == null) {
            pos += v ? offset(align, Graphics.VCENTER, Graphics.BOTTOM, free)
                    : offset(align, Graphics.HCENTER, Graphics.RIGHT, free);
        }
        for (int i = 0; i < count; i++) {
            Widget c = children[i];
            if (c.anchor > 0) {
                continue;
            }
            // With too little room the filler shrinks, but never below 0.
            int size = Math.max(0, (v ? c.mh : c.mw) + (c == filler ? free : 0));
            if (v) {
                // Growing children span the cross axis; others are clamped to it and placed by
                // their own align.
                int cw = c.grow > 0 ? iw : Math.min(c.mw, iw);
                c.place(ix + offset(c.align, Graphics.HCENTER, Graphics.RIGHT, iw - cw), pos, cw, size);
            } else {
                int ch = c.grow > 0 ? ih : Math.min(c.mh, ih);
                c.place(pos, iy + offset(c.align, Graphics.VCENTER, Graphics.BOTTOM, ih - ch), size, ch);
            }
            pos += size + margin;
        }
    }

    private boolean wraps(int iw) {
        for (int i = 0, used = 0, m = 0; i < count; i++) {
            Widget c = children[i];
            if (c.anchor <= 0) {
                if (m > 0 && breaks(used, iw)) {
                    return true;
                }
                used += c.mw + (m++ > 0 ? margin : 0);
            }
        }
        return false;
    }

    private boolean breaks(int used, int iw) {
        // A line breaks when less than a third of the width is left after used and a margin,
        // whatever the next child's size: width 240, margin 4 and used 160 leave 76, which is
        // under 80.
        return iw - used - margin < iw / 3;
    }

    /** Offset of an item in free space from the anchor bits: centre bit, far-end bit. */
    private static int offset(int a, int centre, int far, int free) {
        return (a & centre) != 0 ? free / 2 : (a & far) != 0 ? free : 0;
    }

    private static Font font(int style) {
        Font f = Engine.getFont(style);
        // Falls back to the device's default font.
        return f != null ? f : Font.getDefaultFont();
    }

    /** Breaks s into lines no wider than maxW at blanks and '\n': {count, start0, length0, start1, ...}. */
    static short[] wrap(String s, Font f, int maxW) {
        int len = s.length(), n = 0, i = 0;
        // There are at most len + 1 lines, so 2 * len + 3 shorts always fit.
        short[] out = new short[2 * len + 3];
        // i <= len gives an empty string one empty line, and a final '\n' an empty last line.
        while (i <= len) {
            int j = i, space = -1, w = 0;
            while (j < len && s.charAt(j) != '\n') {
                w += f.charWidth(s.charAt(j));
                // j > i keeps at least one character per line, even when one glyph is wider than
                // maxW.
                if (w > maxW && j > i) {
                    break;
                }
                if (s.charAt(j) == ' ') {
                    space = j;
                }
                j++;
            }
            // At '\n' or the end of the text the line ends here, and the newline is skipped.
            int end = j, next = j + 1;
            if (j < len && s.charAt(j) != '\n') {
                // Breaks at the last blank after the line start and drops it; with no blank,
                // breaks hard before the overflowing character.
                end = space > i ? space : j;
                next = space > i ? space + 1 : j;
            }
            out[1 + 2 * n] = (short) i;
            out[2 + 2 * n++] = (short) (end - i);
            i = next;
        }
        out[0] = (short) n;
        return out;
    }

    // ---- drawing ----

    public void draw(Renderer r) {
        paint(r, true);
    }

    private void paint(Renderer r, boolean on) {
        if (hidden()) {
            return;
        }
        on &= enabled;
        Rect b = bounds;
        // Colours 0 and -1 mean no fill.
        if (highlighted && color != 0 && color != -1) {
            r.setColor(color);
            r.fillRect(b.left, b.top, b.getWidth(), b.getHeight());
        }
        if (lines != null) {
            int s = on ? style : disabledStyle;
            r.setFontId(s);
            // Centred text is anchored at the middle of the inner width.
            int x = b.left + padX + offset(textAlign, Graphics.HCENTER, Graphics.RIGHT, b.getWidth() - 2 * padX);
            int y = b.top + offset(textAlign, Graphics.VCENTER, Graphics.BOTTOM,
                    b.getHeight() - lines[0] * Engine.getLineHeight(s));
            r.drawStrings(text, lines, x, y, Graphics.TOP | ((textAlign & Graphics.HCENTER) != 0 ? Graphics.HCENTER
                    : (textAlign & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT));
        } else if (frame >= 0) {
            int sprite = frame >> 10;
            r.drawSpriteFrame(sprite, b.getCenterX() - DataStore.getImageWidth(sprite) / 2,
                    b.getCenterY() - DataStore.getImageHeight(sprite) / 2, frame & 1023);
        } else if (image >= 0) {
            r.drawAnchored(image, b.getCenterX() - DataStore.getWidth(image) / 2,
                    b.getCenterY() - DataStore.getHeight(image) / 2);
        }
        // Grow 2 clips the children to the bounds and shows a scroll bar.
        boolean clip = grow == 2;
        if (clip) {
            r.pushClip();
            // When nothing of the widget is on screen, children and bar are skipped and the clip
            // is restored.
            if (!r.intersectClip(b.left, b.top, b.getWidth(), b.getHeight())) {
                r.popClip();
                return;
            }
        }
        for (int i = 0; i < count; i++) {
            children[i].paint(r, on);
        }
        if (clip) {
            r.popClip();
            if (count > 0 && barColor != -1) {
                // scroll bar: where the visible part lies in the content
                int content = children[count - 1].bounds.bottom + scrollY - b.top, hh = b.getHeight();
                if (content > hh) {
                    r.setColor(barColor);
                    // Thumb position and length scale by view / content: view 100, content 400 and
                    // scrollY 150 give a 25-pixel thumb, 37 pixels down.
                    r.fillRect(b.right - 2, b.top + scrollY * hh / content, 2, hh * hh / content);
                }
            }
        }
    }
}
