package unnamed;

/** A 2-D integer point/vector (world values are 10-bit fixed point), with a LIFO pool of temporaries. */
public final class Point {

    public int x, y;

    private static Point[] pool = new Point[16];
    private static int depth;

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Point p) {
        x = p.x;
        y = p.y;
    }

    public final void add(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void shift(int n) {
        x >>= n;
        y >>= n;
    }

    /** Quarter turn in place: (x,y) -> (-y,x). */
    public final void perp() {
        int t = x;
        x = -y;
        y = t;
    }

    public final int length() {
        return (int) Math.sqrt((long) x * x + (long) y * y);
    }

    /** Normalises to length 1024; (0,0) stays. */
    public final void unit() {
        int l = length();
        if (l != 0) {
            // For example, (3,4) has length 5 and becomes (614, 819).
            x = (int) (((long) x << 10) / l);
            y = (int) (((long) y << 10) / l);
        }
    }

    /** Changes the length by d, keeping the direction; never below 0. */
    public final void lengthen(int d) {
        int l = length();
        if (l == 0) {
            return;
        }
        int n = l + d < 0 ? 0 : l + d;
        x = (int) ((long) x * n / l);
        y = (int) ((long) y * n / l);
    }

    /** Signed angle from this direction to o, 1024 a turn, in [-512,512). */
    public final int angleTo(Point o) {
        int a = MathUtil.angle(o.x, o.y) - MathUtil.angle(x, y);
        // Wraps the difference: 500 - (-500) = 1000 becomes -24.
        return ((a + 512) & 1023) - 512;
    }

    /** this = a + (b-a)*f/1024. */
    public final void lerp(Point a, Point b, int f) {
        x = a.x + (int) (((long) (b.x - a.x) * f) >> 10);
        y = a.y + (int) (((long) (b.y - a.y) * f) >> 10);
    }

    /**
     * LIFO: each obtain needs one release, in reverse order, and a point must not be kept past its
     * release, since the next obtain hands it out again.
     */
    public static Point obtain() {
        if (depth == pool.length) {
            // When full the pool doubles. Points already handed out stay where they are.
            Point[] p = new Point[depth * 2];
            System.arraycopy(pool, 0, p, 0, depth);
            pool = p;
        }
        if (pool[depth] == null) {
            pool[depth] = new Point();
        }
        return pool[depth++];
    }

    public static void release() {
        depth--;
    }

    public static void recycle() {
        depth--;
    }
}
