package core.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseRenderer;
import unnamed.DataStore;
import unnamed.Renderer;

/**
 * The MIDP 2.0 renderer: images and sprites from {@link DataStore}, the off-screen layers 209/210.
 */
public class MIDP20Graphics extends BaseRenderer {

    /** Images of the off-screen layers 209 and 210. */
    private static Image[] layerImages = new Image[2];

    /** The last translucent fill and its colour. */
    private static Image fill;
    private static int fillColor;

    private int frameDepth;

    private static Image image(int id) {
        // Ids 209 and 210 are the off-screen layers, at slots 0 and 1; every other id is looked up
        // in DataStore.
        return id == 209 || id == 210 ? layerImages[id - 209] : DataStore.getImage(id);
    }

    /**
     * Draws image id with a MIDP anchor.
     */
    public void drawImage(int id, int x, int y, int anchor) {
        Image img = image(id);
        if (img != null) {
            graphics.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Draws the region (cropX, cropY, cropW, cropH) of image id at (x, y).
     */
    public void drawRegion(int id, int x, int y, int cropX, int cropY, int cropW, int cropH) {
        Image img = image(id);
        if (img != null) {
            graphics.drawRegion(img, cropX, cropY, cropW, cropH, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws frame 0 of a sprite turned by angle (1024 a turn, y down) about its centre; align places the
     * turned box at (x, y).
     */
    public void drawFrame(int sprite, int x, int y, int align, int angle) {
        short[] l = DataStore.getSpriteLayouts();
        // Each sprite has 7 shorts: slot 0 is the image id, and slots 4 and 5 are the frame's
        // width and height.
        int i = sprite * 7, w = l[i + 4], h = l[i + 5];
        Image img = image(l[i]);
        if (img == null) {
            return;
        }
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        double a = (angle & 1023) * Math.PI / 512;
        int c = (int) (Math.cos(a) * 1024), s = (int) (Math.sin(a) * 1024);
        // The target square is the diagonal plus 1, so the box fits at any angle. For example,
        // w=30 and h=40 give d=51.
        int d = (int) Math.sqrt(w * w + h * h) + 1;
        int[] dst = new int[d * d];
        // for each target pixel, the source pixel turned back (coordinates doubled about the centre)
        for (int v = 0, k = 0; v < d; v++) {
            int ty = 2 * v - d + 1;
            for (int u = 0; u < d; u++, k++) {
                int tx = 2 * u - d + 1;
                // Coordinates are doubled so the centre of the square, even or odd, maps onto the
                // centre of the source. Multiplying by the 1024-scaled cos/sin and shifting right
                // by 10 turns the point back.
                int px = (((tx * c + ty * s) >> 10) + w - 1) >> 1;
                int py = (((ty * c - tx * s) >> 10) + h - 1) >> 1;
                if (px >= 0 && px < w && py >= 0 && py < h) {
                    dst[k] = src[py * w + px];
                }
            }
        }
        if ((align & Graphics.HCENTER) != 0) {
            x -= d >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= d;
        }
        if ((align & Graphics.VCENTER) != 0) {
            y -= d >> 1;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y -= d;
        }
        graphics.drawImage(Image.createRGBImage(dst, d, d, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Fills with the current ARGB colour, blended where its alpha is below 255 (alpha 0 counts as opaque).
     */
    public void fillRect(int x, int y, int w, int h) {
        int color = getColor(), alpha = color >>> 24;
        // Alpha 0 is drawn opaque, so plain RGB colours with no alpha byte still fill.
        if (alpha == 0xFF || alpha == 0) {
            graphics.fillRect(x, y, w, h);
        } else if (w > 0 && h > 0) {
            // drawRGB does not blend on MicroEmulator: draw an ARGB image
            if (fill == null || fillColor != color || fill.getWidth() < w || fill.getHeight() < h) {
                int fw = Math.max(w, fill == null ? 0 : fill.getWidth());
                int fh = Math.max(h, fill == null ? 0 : fill.getHeight());
                int[] argb = new int[fw * fh];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = color;
                }
                fill = Image.createRGBImage(argb, fw, fh, true);
                fillColor = color;
            }
            // Only the w x h corner of the cache is drawn.
            graphics.drawRegion(fill, 0, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Allocates the w x h image of layer `handle` (or of `code` on first use) and returns the layer's code.
     */
    public int allocateLayer(int handle, int code, int w, int h) {
        // A handle of 209 or more names an existing layer. The code used to index must be 209 or
        // 210.
        if (handle >= 209) {
            code = handle;
        }
        int k = code - 209;
        layerImages[k] = Image.createImage(w, h);
        // The renderer already made for this layer is rebound, because its Graphics still draws
        // into the image just replaced.
        if (layers[k] != null) {
            layers[k].bind(layerImages[k].getGraphics());
        }
        return code;
    }

    protected Renderer createLayer(int code) {
        MIDP20Graphics r = new MIDP20Graphics();
        r.bind(layerImages[code - 209].getGraphics());
        return r;
    }

    /**
     * Saves the origin; the paired endFrame restores it (an unpaired endFrame does nothing).
     */
    public void beginFrame() {
        pushOrigin();
        frameDepth++;
    }

    public void endFrame() {
        // Keeps the origin stack balanced when endFrame comes without a beginFrame.
        if (frameDepth > 0) {
            frameDepth--;
            popOrigin();
        }
    }
}
