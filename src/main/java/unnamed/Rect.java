/*
 * Every mutator goes through set, which keeps x and y equal to left and top. obtain and release
 * work as a stack: each obtain must be matched by one release in reverse order, and a returned
 * Rect keeps its old values, so the caller must set it first.
 */
package unnamed;

/** A rectangle: right/bottom exclusive; x == left and y == top always. LIFO pool of temporaries. */
public final class Rect {

    public int left, top, right, bottom, x, y;

    private static Rect[] pool = new Rect[8];
    private static int depth;

    public final void set(int x, int y, int w, int h) {
        this.left = this.x = x;
        this.top = this.y = y;
        right = x + w;
        bottom = y + h;
    }

    public final void copyFrom(Rect r) {
        set(r.left, r.top, r.right - r.left, r.bottom - r.top);
    }

    /**
     * When there is no overlap, width or height becomes zero or negative, and isEmpty reports
     * that.
     */
    public final void intersect(int x, int y, int w, int h) {
        int l = Math.max(left, x), t = Math.max(top, y);
        int r = Math.min(right, x + w), b = Math.min(bottom, y + h);
        set(l, t, r - l, b - t);
    }

    public final boolean intersects(Rect r) {
        return Math.max(left, r.left) < Math.min(right, r.right) && Math.max(top, r.top) < Math.min(bottom, r.bottom);
    }

    public final boolean isEmpty() {
        return right <= left || bottom <= top;
    }

    public final void move(int dx, int dy) {
        set(left + dx, top + dy, right - left, bottom - top);
    }

    public final void offset(Point p) {
        move(p.x, p.y);
    }

    public final int getWidth() {
        return right - left;
    }

    public final int getHeight() {
        return bottom - top;
    }

    public final int getCenterX() {
        // The shift rounds down; left 0 and right 5 give 2.
        return (left + right) >> 1;
    }

    public final int getCenterY() {
        return (top + bottom) >> 1;
    }

    public final void setCenter(int cx, int cy) {
        int w = right - left, h = bottom - top;
        set(cx - (w >> 1), cy - (h >> 1), w, h);
    }

    public static Rect obtain() {
        // The pool doubles when full; a ninth nested obtain grows it from 8 to 16, keeping the
        // existing Rects.
        if (depth == pool.length) {
            Rect[] p = new Rect[depth * 2];
            System.arraycopy(pool, 0, p, 0, depth);
            pool = p;
        }
        if (pool[depth] == null) {
            pool[depth] = new Rect();
        }
        return pool[depth++];
    }

    public static void release() {
        depth--;
    }
}
