package unnamed;

/**
 * A painter of world tiles into the tile buffer of a {@link TileScroller}.
 */
public interface Layer {

    void setTileSize(int w, int h, int d);

    /**
     * Paints the width x height pixels at world (worldX, worldY) into image at (x, y).
     */
    void paint(Renderer image, int x, int y, int worldX, int worldY, int width, int height);
}
