package unnamed;

/** Render interpolation weight between the previous tick and the current one (0..1024). */
public final class Clock {

    private static int fraction = 1024;

    public static int fraction() {
        return fraction;
    }

    /** Set by the game from updateWorld(delta). */
    public static void setFraction(int f) {
        fraction = f;
    }
}
