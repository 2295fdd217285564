/*
 * Paints one block of a side-scrolling backdrop into a tile buffer: black above a far band, two
 * horizontally repeating image bands, a solid fill below the near band and grey dots above it. The
 * caller passes the block's buffer position, its world position and its size. Each part is placed
 * by turning world y into buffer y with y + (extent - worldY), so blocks painted separately line
 * up.
 */
package unnamed;

public final class TiledPainter implements Layer {

    public int tileImageA,     // image repeated along the near band
            tileImageB,        // image repeated along the far band
            fillColor,         // color below the near band
            tileStepX,         // horizontal spacing of tileImageA
            bandHeight,        // height of the near band
            tileStepY,         // horizontal spacing of tileImageB
            offsetA,           // distance of the far band above the near band
            extent;            // world y of the near band

    private int tileWidth,
            tileHeight;





    public TiledPainter () {}



    /**
     * The arguments are ignored; the dot grid always uses 32-pixel cells.
     */
    public final void setTileSize(int w, int h, int d) {
        tileWidth  = 32;
        tileHeight = 32;
    }



    public final void paint(Renderer image,
                            int      x,
                            int      y,
                            int      worldX,
                            int      worldY,
                            int      width,
                            int      height) {
        // All drawing below stays inside this block; this push is matched by the pop at the end.
        image.pushClip();
        image.setClip(x, y, width, height);

        int startX,
                startY;

        // black above the far band
        if (worldY < (startX = extent - offsetA)) {
            image.setColor((0xFF << 24));
            image.fillRect(x, y, width,
                    (startX - worldY));
        }

        // startX holds the buffer y of the near band's top and startY the y just below the band,
        // e.g. y=64, extent=300, worldY=256 gives startX=108.
        startX = y + (extent - worldY);
        int bottom = y + height;
        startY = startX         + bandHeight;
        if (bottom > startY) {
            image.setColor(fillColor);
            image.fillRect(x, startY, width,
                    (bottom - startY));
        }

        if (startX < bottom
                &&  startX + bandHeight > y) {
            // shift ties the repeat to world x, e.g. worldX=70 with tileStepX=64 gives 6, so
            // drawing starts 6 pixels left of the block; negative remainders are made
            // non-negative, and the do-while draws until the right edge is covered.
            int shift;
            if ((shift = worldX % tileStepX) < 0) {
                shift += tileStepX;
            }

            int drawX = x - shift;
            do {
                image.drawAnchored(tileImageA, drawX, startX);
            } while ((drawX += tileStepX) < x + width);
        }

        int farY;
        // The far band sits offsetA pixels above the near band and is drawn only while the near
        // band's top lies below the block's top.
        if ((farY = startX - offsetA) < bottom
                &&  startX > y) {
            int shift;
            if ((shift = worldX % tileStepY) < 0) {
                shift += tileStepY;
            }

            int drawX = x - shift;
            do {
                image.drawAnchored(tileImageB, drawX, farY);
            } while ((drawX += tileStepY) < x + width);
        }

        // dots scattered over the area above the near band
        if (worldY < extent) {
            int clipHeight;
            // Dots stop at the near band and never go past the block height.
            if ((clipHeight = extent - worldY) > height) {
                clipHeight = height;
            }

            image.pushClip();
            image  .setClip(x, y, width, clipHeight);

            int[] data    = DataStore.getInts(70);
            int size = DataStore.getSize(70);
            // mask wraps row and column indices into the square table, which reaches every entry
            // only when size is a power of two.
            int mask = size - 1;

            int xMax  = x     + width,
                    yMax  = y     + clipHeight;

            int row = worldY / tileHeight;
            for (int yStart = y; yStart < yMax; yStart += tileHeight) {
                int col = worldX / tileWidth;
                int rowStart = (row & mask) * size;

                for (int xStart = x; xStart < xMax; xStart += tileHeight) {
                    int shade;
                    // A zero entry means no dot; otherwise bits 8-15 and 16-23 place the dot
                    // inside the cell and the low byte is a grey level raised by 0x40 and capped,
                    // e.g. 0xD0 becomes 0xFF.
                    if ((shade = data[(col & mask) + rowStart]) != 0) {
                        int dotX = xStart + ((shade >> 8) & 0xFF & tileWidth - 1);
                        int dotY = yStart + ((shade >> 16) & 0xFF & tileHeight - 1);
                        int grey;
                        if ((grey = (shade & 0xFF) + 0x40) > 0xFF) {
                            grey = 0xFF;
                        }
                        image.setColor(grey | (0xFF000000 | grey << 16 | grey << 8));
                        image.drawLine(dotX, dotY, dotX, dotY);
                    }
                    col++;
                }
                row++;
            }

            image.popClip();
        }

        image.popClip();
    }

}
