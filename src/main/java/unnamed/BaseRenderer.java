/*
 * Draws images, sprite frames, strings and shapes through a MIDP Graphics while mirroring its clip
 * in clipRect and its translation in origin, so callers can read them back and restore them
 * without querying the Graphics. bind must run before any drawing so the mirrors start from the
 * Graphics' own clip and translation. After that, each clip or origin change goes through this
 * class and updates the mirror and the Graphics together. Clips and origins are saved and restored
 * with fixed stacks of eight entries. Each string is drawn with the device font or through
 * ShapeUtil, chosen per font id by Engine.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base {@link Renderer} drawing to a {@link Graphics} object, with clip and origin stacks.
 */
public abstract class BaseRenderer implements Renderer {

    /**
     * The {@link Graphics} object to be rendered to.
     */
    public Graphics graphics;

    /**
     * Current translation of the origin.
     */
    private Point origin;

    /**
     * Current clipping rectangular area
     */
    public Rect clipRect;

    /**
     * Last color given to setColor, starting at -1; text drawing swaps to the font's color and
     * then restores this one.
     */
    private int color;
    private int fontId;
    private Point[] originStack;
    /**
     * Each depth counts the used slots of its stack; a pop with no matching push drives it below
     * zero and indexes out of the array.
     */
    private int originDepth;
    private Rect[] clipStack;
    private int clipDepth;

    /**
     * Static, so the two layers are shared by every renderer instance and are created by whichever
     * instance asks first.
     */
    public static Renderer[] layers = new Renderer[2];

    public BaseRenderer() {

        clipRect = new Rect();
        origin = new Point();
        color = -1;
        // Both stacks get eight ready-made entries, so a push copies into an existing object and
        // allocates nothing; a ninth push without a pop runs past the array and throws.
        clipStack = new Rect[8];
        Rect[] clipStackCopy = clipStack;

        int count = 0;

        while (count < 8) {
            clipStackCopy[count] = new Rect();
            ++count;
        }

        // Setup origin stack.
        originStack = new Point[8];
        Point[] positionStackCopy = originStack;

        count = 0;

        while (count < 8) {
            positionStackCopy[count] = new Point();
            ++count;
        }
    }

    /**
     * Prepares for rendering to the specified {@link Graphics}.
     */
    public final void bind(Graphics g) {

        this.graphics = g;

        // Copies the clip and translation the Graphics already carries, so the mirrors match it
        // before anything is drawn.
        clipRect.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        origin.set(g.getTranslateX(), g.getTranslateY());
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getFontId() {
        return fontId;
    }

    public final void setClip(int x, int y, int w, int h) {

        clipRect.set(x, y, w, h);
        graphics.setClip(x, y, w, h);
    }

    /**
     * Precondition: pushClip must have been called, because the new clip is the saved clip on top
     * of the stack intersected with the rectangle, not the current clip; repeated calls therefore
     * don't narrow cumulatively. For example, a saved clip of 0,0,100,100 intersected with
     * 80,80,40,40 leaves 80,80,20,20. Returns false when nothing remains visible, so callers can
     * skip drawing.
     */
    public final boolean intersectClip(int x, int y, int w, int h) {

        clipRect.copyFrom(clipStack[clipDepth - 1]);
        clipRect.intersect(x, y, w, h);

        graphics.setClip(clipRect.x, clipRect.y, clipRect.getWidth(), clipRect.getHeight());

        return (!clipRect.isEmpty());
    }

    /**
     * Saves the current origin.
     */
    public final void pushOrigin() {
        originStack[originDepth++].copyFrom(origin);
    }

    /**
     * Restores the origin stored by the most recent {@link #pushOrigin()}.
     */
    public final void popOrigin() {
        final Point p = originStack[--originDepth];
        setOrigin(p.x, p.y);
    }

    /**
     * saves the current clip rect
     */
    public final void pushClip() {
        // Saves without changing the clip; it is meant to be paired with intersectClip and then
        // popClip.
        clipStack[clipDepth++].copyFrom(clipRect);
    }

    /**
     * Pops the current clip area and moves to the previous one (i.e. the one stored by most recent call to pushClip
     */
    public final void popClip() {
        // Restoring also reapplies the clip to the Graphics, which would otherwise keep the
        // narrower one.
        clipRect.copyFrom(clipStack[--clipDepth]);

        graphics.setClip(clipRect.x, clipRect.y, clipRect.getWidth(), clipRect.getHeight());
    }

    /**
     * TOP | LEFT
     */
    public final void drawAnchored(int imageId, int x, int y) {
        drawImage(imageId, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawString(int txt, int x, int y, int align) {

        if (Engine.isSystemFont(fontId)) {

            int h = y;
            int g = align;

            // MIDP text anchors can't use VCENTER, so it is replaced by TOP with y raised by half
            // the font height; with font height 14 and y 50, the text is drawn from top 43.
            if ((g & Graphics.VCENTER) != 0) {
                h -= (graphics.getFont().getHeight() >> 1);
                g &= (~Graphics.VCENTER);
                g |= Graphics.TOP;
            }

            int color = this.color;

            String z = Engine.getString(txt);

            // set and restore the font color
            int fontColor = Engine.getFontColor(fontId);

            // The text is drawn in the font's color and the renderer color is then put back, so
            // later shapes keep it; when the two colors match, the swap is skipped.
            if (color != fontColor) {
                graphics.setColor(fontColor);
                graphics.drawString(z, x, h, g);
                graphics.setColor(color);
            } else {
                graphics.drawString(z, x, h, g);
            }

        } else {

            // For fonts that Engine does not report as system fonts, ShapeUtil draws the text with
            // the align unchanged.
            ShapeUtil.drawString(this, fontId, txt, x, y, align);
        }
    }

    public final void drawStrings(int txt, short[] text, int x, int y, int align) {

        if (text == null) {
            drawString(txt, x, y, align);
            return;
        }

        // text[0] is the line count, followed by one start and length pair per line, both indexing
        // into the string.
        final int length = text[0];
        int tx = y;
        int groupStart = 1;
        final int height = Engine.getLineHeight(fontId);

        // BOTTOM | BASELINE
        if ((align & 0x60) != 0) {
            // Moves the first line up so the whole block honours the align: with 3 lines of height
            // 12, BOTTOM moves it 24 up so the last line lands on y, and VCENTER moves it 12 up.
            tx -= (length - 1) * height;
        } else if ((align & Graphics.VCENTER) != 0) {
            tx -= ((length - 1) * height) / 2;
        }

        for (int i = 0; i < length; ++i) {

            final short start = text[groupStart + 0];
            final short len = text[groupStart + 1];

            // Lines of length 0 are not drawn but still advance by one line height.
            if (len > 0) {
                drawString(txt, start, len, x, tx, align);
            }

            tx += height;
            groupStart += 2;
        }
    }

    /**
     * Works like drawString, but draws only len characters from start; drawStrings calls it once
     * per line.
     */
    private void drawString(int txt, short start, short len, int x, int y, int align) {

        if (Engine.isSystemFont(fontId)) {

            int h = y;
            int g = align;

            if ((g & Graphics.VCENTER) != 0) {
                h -= (graphics.getFont().getHeight() >> 1);
                g &= (~Graphics.VCENTER);
                g |= Graphics.TOP;
            }

            String z = Engine.getString(txt);
            int color = this.color;

            // set and restore the font color
            int fontColor = Engine.getFontColor(fontId);

            if (color != fontColor) {
                graphics.setColor(fontColor);
                graphics.drawSubstring(z, start, len, x, h, g);
                graphics.setColor(color);
            } else {
                graphics.drawSubstring(z, start, len, x, h, g);
            }

        } else {
            ShapeUtil.drawSubstring(this, fontId, txt, start, len, x, y, align);
        }
    }

    /**
     * Returns the old color so a caller can restore it afterwards.
     */
    public final int setColor(int color) {

        final int previous = this.color;
        this.color = color;

        graphics.setColor(color);
        return previous;
    }

    public final int getColor() {
        return color;
    }

    public final void setFontId(int index) {

        this.fontId = index;

        // The id is recorded even when Engine returns no Font; the Graphics then keeps its current
        // font.
        Font f = Engine.getFont(index);
        if (f != null) {
            graphics.setFont(f);
        }
    }

    public final void setOrigin(int x, int y) {
        // Converts the absolute origin into a relative move so the origin, the clip and the
        // Graphics shift together; going from origin (5,5) to (0,0) translates by (-5,-5).
        translate(x - this.origin.x, y - this.origin.y);
    }

    public final void translate(int x, int y) {

        origin.add(x, y);
        // The clip moves opposite to the origin so clipRect stays in the new coordinates, as
        // Graphics reports its clip relative to the translated origin.
        clipRect.move(-x, -y);

        graphics.translate(x, y);
    }

    public final Point getOrigin() {
        return origin;
    }

    public final void drawSpriteFrame(int spriteId, int x, int y, int frameIndex) {

        // Each sprite takes seven shorts: image id, one slot not read here, anchor offset x and y,
        // frame width and height, and the number of columns in the sheet.
        short[] layoutTable = DataStore.getSpriteLayouts();
        final int LAYOUT_FRAME_SIZE = 7; // * sizeof(short)

        // look up location from frame num
        int index = spriteId * LAYOUT_FRAME_SIZE;

        int imageId = layoutTable[index + 0];

        // x and y offsets
        int fx = layoutTable[index + 2];
        int fy = layoutTable[index + 3];

        // frame size
        int width = layoutTable[index + 4];
        int height = layoutTable[index + 5];

        int numCols = layoutTable[index + 6];

        // Frames run row by row with numCols per row, or down a single column when numCols is 1;
        // with numCols 4 and width 16, frame 6 is cropped from x 32 in row 1.
        drawRegion(imageId, x - fx, y - fy,      // destination
                (numCols == 1) ? 0 : (frameIndex % numCols) * width, (numCols == 1) ? (frameIndex * height) : (frameIndex / numCols) * height,
                width, height);
    }

    public final void drawSpriteAligned(int spriteId, int x, int y, int frameIndex, int align) {

        short[] layoutTable = DataStore.getSpriteLayouts();
        final int LAYOUT_FRAME_SIZE = 7; // * sizeof(short)

        int index = spriteId * LAYOUT_FRAME_SIZE;

        int w = layoutTable[index + 4];
        int h = layoutTable[index + 5];

        // Aligns against the frame size only; drawSpriteFrame still subtracts the layout's anchor
        // offset. With width 20, HCENTER moves x left by 10.
        if ((align & Graphics.HCENTER) != 0) {
            x -= (w >> 1);
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= w;
        }

        if ((align & Graphics.VCENTER) != 0) {
            y -= (h >> 1);
        } else if ((align & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        drawSpriteFrame(spriteId, x, y, frameIndex);
    }

    /**
     * Code 209 is {@link #layers}[0], code 210 is {@link #layers}[1]; layers are created on first use.
     */
    public final Renderer getLayer(int code) {
        // Only codes 209 and 210 map into the two-slot array; any other code indexes outside it
        // and throws.
        final int index = code - 209;
        Renderer layer = layers[index];
        if (layer == null) {
            layer = createLayer(code);
            layers[index] = layer;
        }
        return layer;
    }

    protected abstract Renderer createLayer(int code);

    /**
     * Does nothing here; subclasses may override it.
     */
    public void endFrame() {
        // Template method
    }
}
