package unnamed;

/**
 * Assembles a canvas by tiling independent images. Tile rendering is delegated
 * to Layer instances. This class manages an image that contains invalidated
 * tiles, and updates the invalidated region to keep the canvas fresh.
 */
public final class TileScroller {

    // tile size in pixels
    private static final int  TILE_DIM = 32;

    private Renderer image;    // the tile buffer
    private Layer[] layers;    // the tile painters

    // size of the tile buffer in pixels
    private int     bufferWidth, bufferHeight;

    // the world tile held at the top left corner of the buffer
    private int     firstTileX, firstTileY;

    // offset from the above coordinate to the view port, in pixels
    private int     offsetX, offsetY;

    // size of the tile buffer in tiles
    private int     stepX, stepY;

    // The logical target world position
    private int     worldX, worldY;

    // handle of the tile buffer, -1 until allocated
    private int     tileHandle = -1;


    // visible area on screen
    private Rect viewport = new Rect();

    // passed on when the tile buffer is allocated
    private int tileHandleOrig;



    /**
     * Only one layer slot exists; setLayer always writes slot 0 whatever index it gets.
     */
    public TileScroller(int unusedParam, int tileHandleOrig) {
        new Rect();
        this.layers         = new Layer[1];
        this.tileHandleOrig = tileHandleOrig;
    }



    /**
     * Sets the painter used to render the tiles.
     *
     * @param index
     *            ignored, there is only one layer
     * @param tile
     *            the painter
     */
    public final void setLayer(int index,
                               Layer   tile) {
        layers[0] = tile;
        // bufferHeight is 0 before the first setViewport; setViewport passes the size again
        // whenever it reallocates the buffer.
        tile.setTileSize(TILE_DIM,
                TILE_DIM, bufferHeight);
    }



    /**
     * Sets the on-screen area of the view, reallocating the tile buffer when
     * its size changes, and invalidates all tiles.
     */
    public final void setViewport(Renderer layer,
                                  int x, int y,
                                  int w,
                                  int h) {
        viewport.set(x, y, w, h);

        // One spare tile per axis, because a view scrolled by part of a tile touches one more tile
        // than it spans. For w = 100, ceil(100 / 32) = 4, plus 1 gives 5 tiles, a 160 pixel
        // buffer.
        stepX = ((w + TILE_DIM - 1)   / TILE_DIM) + 1;
        stepY = ((h + TILE_DIM - 1)   / TILE_DIM) + 1;

        w   = stepX * TILE_DIM;
        h  = stepY * TILE_DIM;


        // The buffer is reallocated only when its pixel size changes; the tiles are invalidated on
        // every call.
        if (w != bufferWidth
                || h != bufferHeight) {
            bufferWidth = w; bufferHeight = h;

            // The previous handle, -1 on the first call, is handed back to allocateLayer.
            tileHandle = layer .allocateLayer
                (tileHandle,                    tileHandleOrig,
                        bufferWidth, bufferHeight       );

            image
                    = layer.getLayer(
                    tileHandle);

            final int len = layers.length;

            // h is reused as the loop index; the buffer height is already stored in bufferHeight.
            for (h = 0; h < len; h++) {
                Layer tile;

                if ((tile    = layers[h]) != null) {
                    tile.setTileSize (TILE_DIM,
                            TILE_DIM,   bufferHeight);
                }
            }
        }

        invalidate();
    }



    /**
     * Forces the view to be redrawn from scratch.
     */
    public final void invalidate() {
        // A first tile this far off makes the next render see a jump wider than the buffer and
        // repaint all of it.
        this.firstTileX = Short.MIN_VALUE;
        this.firstTileY   = Short.MIN_VALUE;
    }



    /**
     * Sets the world position, in pixels, of the top left corner of the view
     * port.
     *
     * @param x
     *            x of the visible coordinate
     * @param y
     *            y of the visible coordinate
     */
    public final void setTarget(int x, int y) {
        this.worldX = x; this.worldY = y;
    }



    /**
     * Repaints the tiles that scrolled into view and draws the buffer onto the
     * given canvas.
     *
     * @param image
     *            the target canvas
     */
    public final void render(Renderer image) {

        int x   = this.worldX        ;
        int y   = this.worldY;

        // tile under the top left corner and the pixel offset into it
        int tileX = x / TILE_DIM;
        int tileY = y / TILE_DIM;
        int offX, offY;

        // Java's % keeps the sign of the dividend, so a negative position is folded into the tile
        // to the left. For x = -5, tileX is 0 and offX -5, which become offX 27 and tileX -1.
        if ((offX = x % TILE_DIM) < 0) {
            offX += TILE_DIM;
            tileX--;
        }

        if ((offY = y % TILE_DIM) < 0) {
            offY += TILE_DIM;
            tileY--;
        }

        offsetX = offX;
        offsetY = offY;

        int firstX = this.firstTileX;
        int firstY = this.firstTileY;
        int cols = this.stepX;
        int rows = this.stepY;

        if (tileX != firstX  ||  tileY != firstY) {
            int delta;

            // a jump wider than the buffer repaints all of it
            delta = tileX - firstX;
            if (delta < 0) {
                delta = -delta;
            }
            if (delta > cols) {
                // Placing the first tile one buffer width behind makes the right-scroll loop
                // repaint every column once; y is aligned so no vertical pass runs.
                this.firstTileX = firstX = tileX - cols;
                firstY = tileY;
                this.firstTileY = tileY;
            }

            delta = tileY - firstY;
            if (delta < 0) {
                delta = -delta;
            }
            if (delta > rows) {
                // Likewise for rows: the down-scroll loop repaints every row, and x is aligned so
                // no horizontal pass runs.
                this.firstTileY = firstY = tileY - rows;
                firstX = tileX;
                this.firstTileX = tileX;
            }

            // position of the first tile inside the wrapping buffer
            int wrapX, wrapY;
            // The buffer is a ring: world tile firstX lives in buffer column firstX mod cols, made
            // non-negative as above.
            if ((wrapX = firstX % cols) < 0) {
                wrapX += cols;
            }
            if ((wrapY = firstY % rows) < 0) {
                wrapY += rows;
            }

            // Columns are handled first, over the old row range; the row pass then uses the
            // updated firstTileX and wrapX, so together they cover the whole new view.
            if (firstX < tileX) {
                // scrolled right: paint the columns coming into view
                int count;
                for (int left = tileX - this.firstTileX; left > 0; left -= count) {
                    // A block must not cross the right edge of the buffer, so count is capped at
                    // the columns left before wrapping.
                    int room = stepX - wrapX;
                    count = left < room ? left : room;
                    // The incoming world column is stepX tiles past the first one and takes over
                    // buffer column wrapX, which that first column vacates.
                    int column = this.firstTileX + stepX;
                    int top = stepY - wrapY;
                    paintLayers(wrapX, wrapY, column, this.firstTileY, count, top);
                    // Rows wrap too: the block is painted from wrapY to the bottom, then the
                    // remaining wrapY rows from buffer row 0.
                    if (top < stepY) {
                        paintLayers(wrapX, 0, column, this.firstTileY + top, count, wrapY);
                    }
                    if ((wrapX += count) >= stepX) {
                        wrapX -= stepX;
                    }
                    this.firstTileX += count;
                }
            } else if (firstX > tileX) {
                // scrolled left
                int left = this.firstTileX - tileX;
                while (left > 0) {
                    // Going left, blocks end at buffer column wrapX; at column 0 a single column
                    // is taken, so wrapX wraps to stepX - 1.
                    int room = wrapX == 0 ? 1 : wrapX;
                    int count = left < room ? left : room;
                    if ((wrapX -= count) < 0) {
                        wrapX += stepX;
                    }
                    this.firstTileX -= count;
                    left -= count;
                    int top = stepY - wrapY;
                    paintLayers(wrapX, wrapY, this.firstTileX, this.firstTileY, count, top);
                    if (top < stepY) {
                        paintLayers(wrapX, 0, this.firstTileX, this.firstTileY + top, count, wrapY);
                    }
                }
            }

            if (firstY < tileY) {
                // scrolled down: paint the rows coming into view
                int count;
                for (int left = tileY - this.firstTileY; left > 0; left -= count) {
                    int room = stepY - wrapY;
                    count = left < room ? left : room;
                    int row = this.firstTileY + stepY;
                    int first = stepX - wrapX;
                    paintLayers(wrapX, wrapY, this.firstTileX, row, first, count);
                    if (first < stepX) {
                        paintLayers(0, wrapY, this.firstTileX + first, row, wrapX, count);
                    }
                    if ((wrapY += count) >= stepY) {
                        wrapY -= stepY;
                    }
                    this.firstTileY += count;
                }
            } else if (firstY > tileY) {
                // scrolled up
                int left = this.firstTileY - tileY;
                while (left > 0) {
                    int room = wrapY == 0 ? 1 : wrapY;
                    int count = left < room ? left : room;
                    if ((wrapY -= count) < 0) {
                        wrapY += stepY;
                    }
                    this.firstTileY -= count;
                    left -= count;
                    int first = stepX - wrapX;
                    paintLayers(wrapX, wrapY, this.firstTileX, this.firstTileY, first, count);
                    if (first < stepX) {
                        paintLayers(0, wrapY, this.firstTileX + first, this.firstTileY, wrapX, count);
                    }
                }
            }

        }

        // draw the wrapped buffer in four parts
        int splitX, splitY;
        // splitX and splitY are the buffer column and row holding the top left world tile; drawing
        // the buffer in four parts shows it unwrapped.
        if ((splitX = this.firstTileX % stepX) < 0) {
            splitX += stepX;
        }
        int restX = stepX - splitX;
        if ((splitY = this.firstTileY % stepY) < 0) {
            splitY += stepY;
        }
        int restY = stepY - splitY;

        image.pushClip();


        // Everything below is confined to the viewport; both pushes are popped again, leaving the
        // caller's clip as it was.
        image.intersectClip (viewport .left, viewport .top,
                viewport.getWidth()  , viewport.getHeight()    );

        image.pushClip();
        // The part from (splitX, splitY) goes to the top left of the view, the parts before splitX
        // or splitY to the right of and below it. Parts of zero width or height are skipped in
        // paintTile.
        paintTile(image, splitX, splitY, 0, 0, restX, restY);
        paintTile(image, splitX, 0, 0, restY, restX, splitY);
        paintTile(image, 0, 0, restX, restY, splitX, splitY);
        paintTile(image, 0, splitY, restX, 0, splitX, restY);
        image.popClip();
        image.popClip();

    }


    /**
     * Has every layer paint a block of tiles into the tile buffer: (x1, y1) is
     * the buffer tile, (x2, y2) the world tile and dx, dy the size, in tiles.
     */
    private void    paintLayers
            (int x1,
             int y1,
             int x2,
             int y2,
             int dx,
             int dy) {

        // Shifting by 5 multiplies by 32, converting tiles to pixels; it must change together with
        // TILE_DIM.
        x1        <<=   5;
        y1  <<=   5;
        x2        <<=                5;
        y2 <<=      5;
        dx      <<=    5;
        dy <<=    5;

        int i, len;
        // Every slot of layers must hold a painter by the time tiles are repainted.
        for (i         = 0, len = layers.length;
             i          < len; i++) {
            layers[i].paint(
                    image, x1,   y1,            x2, y2,            dx,     dy);
        }
    }



    /**
     * Draws the w x h tiles of the buffer starting at tile (sx, sy) onto the
     * canvas at tile (x, y) of the view port.
     *
     * @param image
     *            the output canvas
     * @param sx
     *            starting x in the buffer, in tiles
     * @param sy
     *            starting y in the buffer, in tiles
     * @param x
     *            target x, in tiles
     * @param y
     *            target y, in tiles
     * @param w
     *            width in tiles
     * @param h
     *            height in tiles
     */
    private void     paintTile
            (Renderer image,
             int                sx,
             int                     sy,
             int                  x,
             int                  y,
             int                w,
             int                   h) {
        if (w     != 0
                &&  h != 0) {
            int off, off2, clipW, clipH, scx, scy;
            // Buffer tile sx lands on view tile x; subtracting offsetX moves the result by the
            // part of a tile scrolled.
            off = (x << 5) - this.offsetX + viewport.left;
            off2 = (y << 5) - this.offsetY + viewport.top;

            clipW = w << 5;
            clipH = h << 5;

            scx          = sx           << 5;
            scy   = sy  << 5;

            // The buffer is drawn only when the clipped area is reported non-empty; anchoring at
            // off - scx puts buffer pixel scx at off.
            if (image.intersectClip(off, off2, clipW, clipH)) {
                image.drawAnchored(tileHandle, off -  scx, off2 - scy);
            }
            return;
        }
    }

}
