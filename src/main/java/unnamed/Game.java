/*
 * Builds a level from the data tables, moves the camera after the player each tick and draws the
 * world. setupLevel fills the fixed-point track, the background painter and the vehicles array,
 * then calls updateWorld once so the camera starts on the player. updateWorld sets the camera that
 * onDraw and drawTrack read. onDraw draws the scrolled background, then the track and vehicles in
 * world pixels, then the HUD and the menus.
 */
package unnamed;

/**
 * The concrete game: builds the track and the vehicles of a level, moves the
 * camera after the player and draws the world under the HUD and the menus.
 */
public final class Game extends GameScreen2 {
    /**
     * Its target is half the camera position (see updateWorld), so the background moves at half
     * the speed of the track.
     */
    private TileScroller scroller = new TileScroller(0, 209);
    private TiledPainter background = new TiledPainter();
    private int cameraX, cameraY;

    public Game() {
        scroller.setLayer(0, background);
    }

    public void onResize(int w, int h) {
        super.onResize(w, h);
        // The scroller's viewport follows the view rectangle that the superclass sets on resize.
        scroller.setViewport(renderer, viewRect.left, viewRect.top, viewRect.getWidth(), viewRect.getHeight());
    }

    /**
     * Builds the level: the track of row 179, the player (a replay in modes
     * 1..3) and, in normal play, the ghost of a saved run.
     */
    public void setupLevel(int level, int mode, int vehicle, int rider) {
        super.setupLevel(level, mode, vehicle, rider);
        int trackRow = DataStore.getValue(191, level, 1);
        int[] line = DataStore.getInts(DataStore.getValue(179, trackRow, 0));
        track = new TrackCurve(false);
        track.count = line.length / 2;
        track.table = new int[line.length];
        for (int i = 0; i < line.length; i++) {
            // Track points are pixel x, y pairs, so count is half the array; the shift by 10 makes
            // them 10-bit fixed point, the unit the vehicles and findSegment use.
            track.table[i] = line[i] << 10;
        }
        background.tileImageA = DataStore.getValue(179, trackRow, 1);
        background.tileImageB = DataStore.getValue(179, trackRow, 2);
        background.fillColor = DataStore.getValue(179, trackRow, 3);
        background.bandHeight = DataStore.getValue(179, trackRow, 4);
        background.offsetA = DataStore.getValue(179, trackRow, 5);
        background.extent = DataStore.getValue(179, trackRow, 6);
        background.tileStepX = DataStore.getWidth(background.tileImageA);
        background.tileStepY = DataStore.getWidth(background.tileImageB);
        scroller.invalidate();
        if (mode == 0) {
            player = new VehicleController(0, vehicle < 0 ? 0 : vehicle, rider < 0 ? 0 : rider);
        } else {
            // Mode 1 replays the last run, mode 2 the saved run, and any other mode the level's
            // built-in run.
            player = replay(mode == 1 ? getLastReplay(level) : mode == 2 ? getSavedReplay(level) : getLevelData(level), 0);
        }
        opponent = null;
        if (mode == 0) {
            byte[] ghost = getSavedReplay(level);
            // The ghost is the saved run, or the level's built-in run when none is saved.
            opponent = replay(ghost != null ? ghost : getLevelData(level), 1);
        }
        player.spawn(startMarker, track);
        if (opponent != null) {
            opponent.spawn(startMarker, track);
        }
        vehicles[0] = player;
        vehicles[1] = opponent;
        // A full-weight update puts the camera on the player before the first frame.
        updateWorld(1024);
    }

    private static VehicleBase replay(byte[] run, int ghost) {
        if (run == null) {
            return null;
        }
        VehicleController v = new VehicleController();
        v.loadState(run, ghost);
        return v;
    }

    protected void updateWorld(int delta) {
        Clock.setFraction(delta);
        if (player == null) {
            return;
        }
        Point p = Point.obtain();
        player.getRiderPosition(p);
        // The rider sits a third of the way across the view and three fifths of the way down. For
        // example, a 240x320 view with the rider at pixel x 1000 gives cameraX 920 and a
        // background target x of 460.
        cameraX = (p.x >> 10) - viewRect.getWidth() / 3;
        cameraY = (p.y >> 10) - viewRect.getHeight() * 3 / 5;
        Point.release();
        scroller.setTarget(cameraX >> 1, cameraY >> 1);
    }

    /**
     * Draws the world (background, ground, vehicles), then the HUD, then the
     * menus.
     */
    public void onDraw(Renderer r) {
        if (track != null && player != null) {
            scroller.render(r);
            r.pushOrigin();
            // From here on, drawing is in world pixels: world x cameraX lands at viewRect.left.
            r.translate(viewRect.left - cameraX, viewRect.top - cameraY);
            drawTrack(r);
            for (int i = 0; i < vehicles.length; i++) {
                if (vehicles[i] != null) {
                    vehicles[i].draw(r, viewRect);
                }
            }
            r.popOrigin();
        } else {
            r.setColor(0xFF000000);
            r.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        paintGame(r);
        super.onDraw(r);
    }

    private void drawTrack(Renderer r) {
        int[] t = track.table;
        int last = track.count - 1;
        // Only the segments under the view are drawn, plus one on each side; the long cast keeps
        // the fixed-point shift from overflowing.
        int from = Math.max(0, track.findSegment((long) cameraX << 10) - 1);
        int to = Math.min(last, track.findSegment((long) (cameraX + viewRect.getWidth()) << 10) + 1);
        // One pixel below the view, in fixed point: the ground is filled from the track line down
        // to here.
        int bottom = (cameraY + viewRect.getHeight() + 1) << 10;
        Point a = Point.obtain(), b = Point.obtain(), c = Point.obtain(), d = Point.obtain();
        for (int i = from; i < to; i++) {
            a.set(t[i << 1], t[(i << 1) + 1]);
            b.set(t[(i << 1) + 2], t[(i << 1) + 3]);
            c.set(b.x, bottom);
            d.set(a.x, bottom);
            r.setColor(0xFF5A3A1E);
            // The area under segment a-b is filled as two triangles.
            fillTriangle(r, a, b, d);
            fillTriangle(r, b, c, d);
            r.setColor(0xFF8CD24A);
            r.drawLine(a.x >> 10, a.y >> 10, b.x >> 10, b.y >> 10);
            // The edge is drawn twice, one pixel apart, to make a two-pixel line.
            r.drawLine(a.x >> 10, (a.y >> 10) + 1, b.x >> 10, (b.y >> 10) + 1);
        }
        // One release for each of the four obtains above.
        Point.release();
        Point.release();
        Point.release();
        Point.release();
    }
}
