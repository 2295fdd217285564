package unnamed;

/**
 * A body of points joined by edges. Simulating, it is a set of Verlet points
 * (10-bit fixed point, integer only) held by the edges and pushed out of the
 * track; otherwise its rest pose is carried by {@link #follow} and bent by the
 * running animation (a row of table 171).
 * Row kind of the model table: 0 points table (x y radius, pixels), 1 edges
 * table (6 ints an edge, see edgeTable), 2 gravity, 3 relaxation passes,
 * 4 entries (3 bytes each: sprite slot, point, edge), 5 ground friction 0..1024.
 */
public abstract class Model {

    /** Called for every entry drawn. */
    public interface Listener {
        void onEntry(Model model, int entry, Point p, Point dir);
    }

    /** The track every simulating model collides with, set before each tick. */
    public static TrackCurve ground;

    /** 6 ints an edge: point a, point b, rest length (0: from the rest pose), stiffness 0..1024, flags, spare. */
    public int[] edgeTable;
    public boolean visible = true;
    public Listener listener;

    private final int table, kind, n;
    private final int[] x, y, ox, oy, rx, ry, rad, offX, offY, contacts;
    private final int[] params = new int[1];
    private final Point pos = new Point(), prevPos = new Point(), up = new Point(),
            centre = new Point(), axis = new Point();
    private boolean active = true, simulating, following;
    private int anim = -1, animTime, animSpeed = 1024, event = -1;

    protected Model(int table, int kind, int group) {
        this.table = table;
        this.kind = kind;
        int pts = get(0), edges = get(1);
        n = DataStore.getCount(pts);
        x = new int[n]; y = new int[n]; ox = new int[n]; oy = new int[n];
        rx = new int[n]; ry = new int[n]; rad = new int[n]; offX = new int[n]; offY = new int[n];
        // At least 5 entries, so indexes 0..4 stay valid for bodies with fewer points.
        contacts = new int[n < 5 ? 5 : n];
        for (int i = 0; i < n; i++) {
            // Points start equal to their old and rest positions, so the body starts at rest.
            x[i] = ox[i] = rx[i] = DataStore.getValue(pts, i, 0) << 10;
            y[i] = oy[i] = ry[i] = DataStore.getValue(pts, i, 1) << 10;
            rad[i] = DataStore.getValue(pts, i, 2) << 10;
        }
        int m = DataStore.getCount(edges);
        edgeTable = new int[m * 6];
        for (int e = 0; e < m * 6; e++) {
            edgeTable[e] = DataStore.getValue(edges, e / 6, e % 6);
        }
        for (int e = 0; e < m * 6; e += 6) {
            int a = edgeTable[e], b = edgeTable[e + 1];
            if (edgeTable[e + 2] <= 0) {
                // Rest length from the rest pose. Otherwise the table value is in pixels and is
                // shifted to fixed point.
                edgeTable[e + 2] = len(rx[b] - rx[a], ry[b] - ry[a]);
            } else {
                edgeTable[e + 2] <<= 10;
            }
            if (edgeTable[e + 3] <= 0) {
                // Stiffness 0 or less counts as fully stiff.
                edgeTable[e + 3] = 1024;
            }
        }
        // y grows downward, so up is negative y.
        up.set(0, -1024);
        axis.set(0, -1024);
        derive();
        // A first tick then shows no motion.
        prevPos.copyFrom(pos);
    }

    public final int get(int col) {
        return DataStore.getValue(table, kind, col);
    }

    public abstract void drawEntries(Renderer renderer, Rect box, int from, int to);

    private static int len(int dx, int dy) {
        // The squared sum is shifted down 10 bits because sqrt shifts it back up. For example,
        // (3<<10, 4<<10) gives 5<<10. Long keeps the squares from overflowing.
        return MathUtil.sqrt(((long) dx * dx + (long) dy * dy) >> 10);
    }

    /** One tick: integrate, relax and collide when simulating, else take the followed pose; advance the animation. */
    public void update() {
        prevPos.copyFrom(pos);
        if (!active) {
            return;
        }
        if (simulating) {
            int g = get(2);
            for (int i = 0; i < n; i++) {
                int vx = x[i] - ox[i], vy = y[i] - oy[i];
                ox[i] = x[i];
                oy[i] = y[i];
                // Verlet step: the velocity is damped by 1/256 each tick, and gravity is added to
                // y.
                x[i] += vx - (vx >> 8);
                y[i] += vy - (vy >> 8) + g;
            }
            long touched = 0;
            // get(3) relaxation passes; a point counts as touching if any pass moved it.
            for (int k = get(3); --k >= 0; ) {
                constrain();
                touched |= collide();
            }
            int f = get(5);
            for (int i = 0; i < n; i++) {
                if ((touched >> i & 1) != 0) {
                    contacts[i]++;
                    // Moving the old position toward the current one takes f/1024 of the velocity
                    // away.
                    if (rad[i] == 0) {
                        // sliding friction for all but the wheels
                        ox[i] += (int) ((long) (x[i] - ox[i]) * f >> 10);
                        oy[i] += (int) ((long) (y[i] - oy[i]) * f >> 10);
                    }
                } else {
                    contacts[i] = 0;
                }
            }
        } else if (following) {
            pose();
        }
        if (anim >= 0) {
            int d = DataStore.getValue(171, anim, 0);
            // Row column 0 is the cycle length in ticks at speed 1024; d=16 advances 64 a tick. A
            // length of 0 or less counts as 1.
            animTime += animSpeed / (d > 0 ? d : 1);
            if (animTime >= 1024) {
                event = anim;
                // Looping rows keep the overshoot; others stop and report the end once.
                if (DataStore.getValue(171, anim, 1) > 0) {
                    animTime -= 1024;
                } else {
                    anim = -1;
                    animTime = 0;
                }
            }
        }
        derive();
    }

    private void constrain() {
        int[] t = edgeTable;
        for (int e = 0; e < t.length; e += 6) {
            int a = t[e], b = t[e + 1];
            int dx = x[b] - x[a], dy = y[b] - y[a];
            int l = len(dx, dy);
            if (l > 0) {
                // Stretch times stiffness. Each end then moves half of it along the edge.
                long c = (long) (l - t[e + 2]) * t[e + 3] >> 10;
                int mx = (int) (dx * c / (2L * l)), my = (int) (dy * c / (2L * l));
                x[a] += mx; y[a] += my;
                x[b] -= mx; y[b] -= my;
            }
        }
    }

    /** Pushes the points (their lowest point, radius below) out of the ground; returns a bit per touching point. */
    private long collide() {
        long t = 0;
        if (ground == null) {
            return 0;
        }
        Point p = Point.obtain(), o = Point.obtain();
        for (int i = 0; i < n; i++) {
            // The point tested is the bottom of the circle, radius below the centre.
            p.set(x[i], y[i] + rad[i]);
            o.set(ox[i], oy[i] + rad[i]);
            ground.project(p, o, null, 1024);
            if (p.x != x[i] || p.y != y[i] + rad[i]) {
                x[i] = p.x;
                y[i] = p.y - rad[i];
                t |= 1L << i;
            }
        }
        Point.release();
        Point.release();
        return t;
    }

    /** Rest pose plus animation offsets, turned to axis (the up vector) and moved to centre. */
    private void pose() {
        for (int i = 0; i < n; i++) {
            offX[i] = offY[i] = 0;
        }
        if (anim >= 0) {
            // Weight e rises 0 to 1024 and back over the cycle: time 256 gives 512, and time 512
            // gives 1024.
            int e = animTime < 512 ? animTime << 1 : (1024 - animTime) << 1;
            // Triples from column 6 (joint, dx, dy) end at a negative joint. A joint of 32 or more
            // moves with the inverse weight.
            for (int c = 6, j; (j = DataStore.getValue(171, anim, c)) >= 0; c += 3) {
                int f = j >= 32 ? 1024 - e : e;
                j &= 31;
                if (j < n) {
                    offX[j] += DataStore.getValue(171, anim, c + 1) * f;
                    offY[j] += DataStore.getValue(171, anim, c + 2) * f;
                }
            }
        }
        long ux = axis.x, uy = axis.y;
        for (int i = 0; i < n; i++) {
            long ax = rx[i] + offX[i], ay = ry[i] + offY[i];
            // The old positions keep the previous pose, so switching to simulation keeps the
            // followed motion as velocity.
            ox[i] = x[i];
            oy[i] = y[i];
            // Turns by axis. For axis (0,-1024) this is the identity: x = centre.x + ax and y =
            // centre.y + ay.
            x[i] = centre.x + (int) ((-ax * uy - ay * ux) >> 10);
            y[i] = centre.y + (int) ((ax * ux - ay * uy) >> 10);
        }
    }

    /** Position = mean of the points; up = unit up vector square to points 3 -> 4 (the wheels). */
    private void derive() {
        long sx = 0, sy = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i];
            sy += y[i];
        }
        pos.set((int) (sx / n), (int) (sy / n));
        if (n > 4 && (x[4] != x[3] || y[4] != y[3])) {
            // Perpendicular to 3 to 4. With 3 at (0,0) and 4 at (1024,0), up is (0,-1024).
            up.set(y[4] - y[3], x[3] - x[4]);
            up.unit();
        }
    }

    /** Puts the rest pose at world x (fixed point), turned to the slope there and standing on track t, at rest. */
    public final void place(int px, TrackCurve t) {
        // The slope is taken over ±20 px; the axis is the chord's normal, 40 px tall. A flat track
        // gives straight up.
        axis.set(t.interpolate(px + 20480) - t.interpolate(px - 20480), -40960);
        axis.unit();
        centre.set(px, 0);
        anim = -1;
        pose();
        int lift = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            // lift is the deepest overlap with the track; the body is raised by it plus a quarter
            // pixel.
            int d = y[i] + rad[i] - t.interpolate(x[i]);
            if (d > lift) {
                lift = d;
            }
        }
        for (int i = 0; i < n; i++) {
            // Old positions equal current ones, so the placed body has no velocity.
            oy[i] = y[i] -= lift + 256;
            ox[i] = x[i];
            contacts[i] = 0;
        }
        derive();
        prevPos.copyFrom(pos);
    }

    /** Kinematic attachment: the pose is carried to centre and turned to the up vector axis. */
    public final void follow(Point c, Point up) {
        centre.copyFrom(c);
        axis.copyFrom(up);
        following = true;
    }

    /** Ragdoll from the current pose: the previous pose stays as the old positions (keeps the velocity). */
    public final void beginFall() {
        anim = -1;
        animTime = 0;
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = 0;
        }
    }

    /** One extra relaxation and collision pass. */
    public final void stepFall() {
        if (active && simulating) {
            constrain();
            collide();
        }
    }

    public final void applyImpulse(int j, Point v) {
        if (j < n) {
            // Moving the old position back adds v to the point's velocity.
            ox[j] -= v.x;
            oy[j] -= v.y;
        }
    }

    public final void putPoint(int i, Point p) {
        x[i] = ox[i] = p.x;
        y[i] = oy[i] = p.y;
    }

    public final void getPoint(int i, Point out) {
        out.set(x[i], y[i]);
    }

    public final void getJoint(int j, Point out) {
        out.set(x[j], y[j]);
    }

    public final void getDirection(int e, Point out) {
        int a = edgeTable[e * 6], b = edgeTable[e * 6 + 1];
        out.set(x[b] - x[a], y[b] - y[a]);
    }

    public final void getPosition(Point out) {
        out.copyFrom(pos);
    }

    public final Point getPosition() {
        return pos;
    }

    public final Point getPreviousPosition() {
        return prevPos;
    }

    public final void storePosition(Point out) {
        out.copyFrom(pos);
    }

    /** The unit up vector of the body. */
    public final Point getUp() {
        return up;
    }

    /** Point 0, the frame centre the rider is carried by. */
    public final void getCenter(Point out) {
        out.set(x[0], y[0]);
    }

    /** Bounds in world pixels, with a margin for the line ends. */
    public final void getBounds(Rect out) {
        int l = Integer.MAX_VALUE, t = l, r = Integer.MIN_VALUE, b = r;
        for (int i = 0; i < n; i++) {
            l = Math.min(l, x[i] >> 10);
            r = Math.max(r, x[i] >> 10);
            t = Math.min(t, y[i] >> 10);
            b = Math.max(b, y[i] >> 10);
        }
        // 8 px margin on each side.
        out.set(l - 8, t - 8, r - l + 16, b - t + 16);
    }

    /** Mean velocity of the points, fixed point per tick. */
    public final void getVelocity(Point out) {
        long sx = 0, sy = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i] - ox[i];
            sy += y[i] - oy[i];
        }
        out.set((int) (sx / n), (int) (sy / n));
    }

    public final void setVelocity(Point v) {
        Point c = Point.obtain();
        getVelocity(c);
        for (int i = 0; i < n; i++) {
            // Shifting every old position by the same amount sets the mean velocity to v and keeps
            // the relative motion.
            ox[i] -= v.x - c.x;
            oy[i] -= v.y - c.y;
        }
        Point.release();
    }

    public final int getSpeed() {
        Point v = Point.obtain();
        getVelocity(v);
        int s = len(v.x, v.y);
        Point.release();
        return s;
    }

    /** Ticks each point has been touching the ground (0 when it is not). */
    public final int[] getContacts() {
        return contacts;
    }

    public final int[] getParams(int block) {
        // The same one-int array for every block.
        return params;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean a) {
        active = a;
    }

    public final void setSimulating(boolean s) {
        simulating = s;
    }

    public final void setVisible(boolean v) {
        visible = v;
    }

    /** Starts animation id (a row of 171) at the nominal speed unless it is already running. */
    public final void setAnimation(int id) {
        if (id != anim) {
            anim = id;
            animTime = 0;
            animSpeed = 1024;
        }
    }

    public final void setAnimationSpeed(int s) {
        animSpeed = s;
    }

    public final int getAnimation() {
        return anim;
    }

    /** Progress of the running animation, 0..1024. */
    public final int getAnimationTime() {
        return animTime;
    }

    /** The animation that has just completed, once; -1 if none. */
    public final int pollFinishedAnimation() {
        int e = event;
        event = -1;
        return e;
    }
}
