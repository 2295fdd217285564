package unnamed;

/**
 * Model whose entries are each drawn as a sprite or as a line between two edge points.
 */
public final class PolygonMesh extends Model {

    public int maxIndex;

    /**
     * Entry data, three bytes per entry.
     */
    private byte[] entryData;

    private int skinId;

    private int color = -1;

    public PolygonMesh(int flags, int row, int modelId, int index) {

        // flags is not used here.
        super(205, row, index);
        readHeader(modelId);
    }

    private void readHeader(int modelId) {

        this.skinId = modelId;

        // Value 4 names the data group that holds the entries; its count becomes maxIndex.
        int surfaceDataOffset = get(4);

        this.maxIndex = DataStore.getCount(surfaceDataOffset);

        // Point to the rest of the data
        this.entryData = DataStore.getBytes(surfaceDataOffset);
    }

    @Override
    public final void drawEntries(Renderer renderer, Rect box, int surfaceStart, int surfaceEnd) {

        if (!visible) {
            return;
        }

        // A null box always draws. Otherwise the mesh draws only if its bounds, moved by the
        // renderer origin, meet the box.
        boolean doRender = box == null;

        if (!doRender) {

            // position box
            Rect boundsAdjusted = Rect.obtain();
            getBounds(boundsAdjusted);
            boundsAdjusted.offset(renderer.getOrigin());

            // do we need to render it
            doRender = box.intersects(boundsAdjusted);
            // Pooled objects are released in the reverse order they were obtained.
            Rect.release(); // boundsAdjusted
        }

        if (!doRender) {
            return;
        }

        Point point = Point.obtain();

        getPosition(point);

        byte[] indexes = entryData;

        // three bytes per entry
        int dataIndex = surfaceStart * 3;

        Point direction = Point.obtain();

        // For each entry
        for (int count2 = surfaceStart; count2 < surfaceEnd; ++count2) {

            int sprite = DataStore.lookup(skinId, indexes[dataIndex + 0]);
            int edge = indexes[dataIndex + 2];

            getPoint(indexes[dataIndex + 1], point);
            getDirection(edge, direction);

            // The listener sees the point before shift(10). drawEdge then uses the shifted point
            // as given.
            if (listener != null) {
                listener.onEntry(this, count2, point, direction);
            }

            point.shift(10);

            drawEdge(renderer, sprite, point, direction, edge);

            dataIndex += 3;
        }

        renderer.endFrame();

        Point.release(); // direction
        Point.release(); // point
    }

    /**
     * Draws a sprite turned along the direction, or a line along the edge when there is no sprite.
     */
    private void drawEdge(Renderer renderer, int sprite, Point a, Point b, int edge) {

        Point end = Point.obtain();
        Point start = Point.obtain();

        int EDGE_INTS = 6;
        int[] data = edgeTable;

        // edgeTable has six ints per edge; the first two are the point indexes of its ends.
        int value = data[edge * EDGE_INTS];
        int value2 = data[edge * EDGE_INTS + 1];

        getPoint(value, start);
        getPoint(value2, end);

        if (sprite >= 0) {

            // angle of the direction
            int angle = MathUtil.angle(b.x, b.y);

            // Negative angles are mapped into 0..1023.
            if (angle < 0) {
                angle += 1024;
            }

            int spriteId = DataStore.getSpriteId(sprite);

            // Edge 0 draws at the entry point; other edges draw at their midpoint. The midpoint is
            // taken before >>10, so start 2048 and end 5120 give 3584, then 3.
            if (edge != 0) {

                // middle of the edge
                start.x = start.x + ((end.x - start.x) / 2);
                start.y = start.y + ((end.y - start.y) / 2);

                start.x >>= 10;
                start.y >>= 10;

                renderer.drawFrame(spriteId, start.x, start.y, 3, angle);
            } else {

                renderer.drawFrame(spriteId, a.x, a.y, 3, angle);
            }
        } else {

            int v1 = start.x >> 10;
            int v2 = start.y >> 10;
            int v3 = end.x >> 10;
            int v4 = end.y >> 10;

            // Lines use the mesh color, -1 unless set, and leave it as the renderer's color.
            renderer.setColor(color);
            renderer.drawLine(v1, v2, v3, v4);
        }

        Point.release(); // start
        Point.release(); // end
    }
}
