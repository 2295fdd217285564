/*
 * Drives VehicleController over track 260, read into a fixed-point TrackCurve, by setting keys and
 * calling update once a tick. Then it checks position, contacts, events, state, time and score
 * through riding, air lean and landing, a crash with and without lives, finishing, and replay of a
 * recorded run.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rides a VehicleController over track 260 the way GameScreen2 does: keys, then update(track) once a tick. */
public class VehicleTest {

    /**
     * Each stored value is shifted left 10 into fixed point; the list holds x, y pairs, so count
     * is half its length.
     */
    private static TrackCurve track() {
        int[] l = DataStore.getInts(260);
        TrackCurve t = new TrackCurve(false);
        t.count = l.length / 2;
        t.table = new int[l.length];
        for (int i = 0; i < l.length; i++) {
            t.table[i] = l[i] << 10;
        }
        return t;
    }

    private final TrackCurve t = track();

    private VehicleController bike(int type) {
        VehicleController v = new VehicleController(0, type, 0);
        v.spawn(120, t);
        return v;
    }

    /** n ticks holding keys (plus extra from tick from on); returns the events seen (8 landed, 16 crash). */
    private int ride(VehicleBase v, int n, int keys, int from, int extra) {
        int seen = 0;
        for (int i = 0; i < n; i++) {
            v.pressKeys(i >= from ? keys | extra : keys);
            v.update(t);
            // Events are OR'd, so one seen on any tick is still reported at the end.
            seen |= (v.hasEvent(8) ? 8 : 0) | (v.hasEvent(16) ? 16 : 0);
        }
        return seen;
    }

    private static int x(VehicleBase v) {
        return v.mesh.getPosition().x >> 10;
    }

    @Test
    public void ridesForwardOnTheThrottleAndStaysOnTheGround() {
        VehicleController v = bike(0);
        ride(v, 20, 0, 0, 0);
        // With no keys for 20 ticks the bike stays within 2 of its spawn x 120.
        assertEquals(120, x(v), 2);
        ride(v, 250, 2, 0, 0);
        assertTrue(x(v) > 1000 && x(v) < 1750);
        ride(v, 20, 2, 0, 0);   // flat ground at 1400..1750: both wheels down, frame up
        int[] c = v.mesh.getContacts();
        assertTrue(c[3] > 0 && c[4] > 0);
        assertEquals(0, v.mesh.getUp().x, 8);
        assertEquals(0, v.getState());
        // Time equals the 290 ticks ridden: 20 + 250 + 20.
        assertEquals(290, v.getTime());
    }

    @Test
    public void leansInTheAirAndLands() {
        VehicleController v = bike(0);
        int minUp = 0, seen = 0;
        for (int i = 0; i < 420; i++) {
            // From tick 300, while airborne, keys 6 replace 2; minUp records the lowest up.x
            // reached.
            seen |= ride(v, 1, i >= 300 && v.isFlying() ? 6 : 2, 0, 0);
            minUp = Math.min(minUp, v.mesh.getUp().x);
        }
        assertTrue("leant back", minUp < -300);
        // The landed event was seen and the crash event never was.
        assertEquals(8, seen);
        assertTrue(v.getJumpLength(true) > 100);
        assertEquals(0, v.getState());
    }

    @Test
    public void crashesHeadFirstThenRespawnsOrIsOut() {
        // lean forward held from the ramp on: the rider's head meets the ground
        VehicleController w = bike(0);
        for (int i = 0; i < 400 && !w.hasEvent(16); i++) {
            w.pressKeys(i >= 250 ? 34 : 2);
            w.update(t);
        }
        int crashX = x(w);
        assertEquals(2, w.getState());
        assertTrue(w.isWrecked() && w.getCrashSpeed() > 0);
        // After 70 idle ticks the bike is back in state 0 with lives at 2, within 60 of where it
        // crashed.
        ride(w, 70, 0, 0, 0);   // the wait, then a respawn where it crashed
        assertEquals(0, w.getState());
        assertEquals(2, w.lives);
        assertEquals(crashX, x(w), 60);
        w.lives = 0;            // no life left: out
        ride(w, 20, 0, 0, 0);
        // With lives at 0, a forced crash ends in state 4 rather than a respawn.
        w.crash();
        ride(w, 70, 0, 0, 0);
        assertEquals(4, w.getState());
    }

    @Test
    public void crossesTheFinishAndStops() {
        VehicleController v = bike(1);
        assertTrue(v.distanceTo(-1) > 0);
        int i = 0;
        // Holds keys 2 until distanceTo(3750) turns negative, capped at 900 ticks.
        while (v.distanceTo(3750) >= 0 && i++ < 900) {
            ride(v, 1, 2, 0, 0);
        }
        int time = v.getTime();
        // Then calls finish, updateFinished and update each tick until state 3, at most 200 times;
        // time must stay what it was at the line.
        for (int k = 0; k < 200 && v.getState() != 3; k++) {
            v.finish();
            v.updateFinished(t);
            v.update(t);
        }
        assertEquals(3, v.getState());
        assertEquals(time, v.getTime());
        assertTrue(v.distanceTo(3750) < 0);
    }

    @Test
    public void aRecordedRunWithATrickReplaysTheSame() {
        VehicleController v = bike(2);
        v.startRecording(0);
        int air = 0;
        for (int i = 0; i < 420; i++) {
            // air++ == 0 makes the trick tap happen only on the first airborne tick past x 1890.
            if (x(v) > 1890 && v.isFlying() && air++ == 0) {
                v.addTap(64);   // trick 0 of item page 0: a fresh press, UP is not held for the pedal in the air
            }
            int[] c = v.mesh.getContacts();
            // Keys 2 only while contact 3 or 4 is nonzero, none while both are zero.
            ride(v, 1, c[3] == 0 && c[4] == 0 ? 0 : 2, 0, 0);
            // Three taps of 1024 step the item page to 1, 2 and back to 0, checked midway at tick
            // 215.
            if (i == 200 || i == 210 || i == 220) {
                v.addTap(1024); // turns the item page: 1, 2, back to 0
            }
            if (i == 215) {
                assertEquals(2, v.itemPage);
            }
        }
        assertEquals(1, v.getItemCounts()[0]);
        assertEquals(0, v.itemCharges[0]);
        assertTrue(v.getScore() > 0);
        v.setRecording(false);
        byte[] run = v.getRecording();
        VehicleController r = new VehicleController();
        // Loading the recording before spawn makes the replay uncontrollable; with no keys, 420
        // ticks must reproduce the exact fixed-point position, time and score.
        r.loadState(run, 0);
        r.spawn(120, t);
        assertFalse(r.isControllable());
        ride(r, 420, 0, 0, 0);
        assertEquals(v.mesh.getPosition().x, r.mesh.getPosition().x);
        assertEquals(v.mesh.getPosition().y, r.mesh.getPosition().y);
        assertEquals(v.getTime(), r.getTime());
        assertEquals(v.getScore(), r.getScore());
    }
}
