package unnamed;

import java.util.Random;

/** Integer maths helpers. */
public final class MathUtil {

    private static final Random rnd = new Random();

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Uniform in [a, b); a when the range is empty. */
    public static int random(int a, int b) {
        return b > a ? a + rnd.nextInt(b - a) : a;
    }

    public static void setSeed(long seed) {
        rnd.setSeed(seed);
    }

    /** 10-bit fixed-point root: floor(sqrt(a * 1024)). */
    public static int sqrt(long a) {
        // Fixed point: a = 4<<10 gives n = 4<<20 and a result of 2048, that is 2.0.
        if (a <= 0) {
            return 0;
        }
        long n = a << 10;
        long r = (long) Math.sqrt(n);
        // The double root may be off by one either way; these loops make r the exact floor.
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }

    /** atan2(y, x) in 1024ths of a turn, in [-512, 512] (CLDC has no atan2: rational approximation). */
    public static int angle(int x, int y) {
        double ax = Math.abs((double) x), ay = Math.abs((double) y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        double z = ax >= ay ? ay / ax : ax / ay;
        // Maps the ratio to an eighth of a turn: z=1 gives 128, z=0 gives 0.
        double a = z * (128 + 44.5 * (1 - z));
        if (ay > ax) {
            a = 256 - a;
        }
        if (x < 0) {
            a = 512 - a;
        }
        // Rounds to the nearest step, halves going up.
        return (int) Math.floor((y < 0 ? -a : a) + 0.5);
    }
}
