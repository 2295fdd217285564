/*
 * Checks TrackCurve on a hand-built table of x, y pairs in 10-bit fixed point: interpolation
 * between points, and projection of points above and below the curve.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrackCurveTest {

    @Test
    public void interpolatesAndProjects() {
        TrackCurve c = new TrackCurve(false);
        // Points (0,100), (100,100), (200,50): 150 is halfway down the second segment, giving 75;
        // a point 4 below the flat part moves to y 100 with direction (1024, 0).
        c.table = new int[] {0, 100 << 10, 100 << 10, 100 << 10, 200 << 10, 50 << 10};
        c.count = 3;
        assertEquals(100 << 10, c.interpolate(50 << 10));
        assertEquals(75 << 10, c.interpolate(150 << 10));
        Point above = new Point(), dir = new Point();
        above.set(50 << 10, 90 << 10);
        assertEquals(0, c.project(above, above, null, 1024));
        assertEquals(90 << 10, above.y);
        Point below = new Point();
        below.set(50 << 10, 104 << 10);
        assertTrue(c.project(below, below, dir, 1024) < 0);
        assertEquals(100 << 10, below.y);
        assertEquals(0, dir.y);
        assertEquals(1024, dir.x);
        c.table = new int[] {0, 0, 16, 0, 100 << 10, 0}; // a first segment shorter than a pixel
        below.set(8, 4 << 10);
        assertTrue(c.project(below, below, null, 1024) < 0);
    }
}
