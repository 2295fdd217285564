/*
 * Drawing contract used by screens and models: bind a Graphics, then draw images, sprite frames,
 * text and shapes under clip and origin state, which is saved and restored by push and pop calls
 * in pairs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderer {

    void bind(Graphics g);

    void pushClip();

    /**
     * Returns false when the narrowed clip is empty, so the caller can skip drawing.
     */
    boolean intersectClip(int x, int y, int w, int h);

    void popClip();

    void drawAnchored(int imageId, int x, int y);

    void drawImage(int imageId, int x, int y, int anchor);

    void drawFrame(int spriteId, int x, int y, int align, int angle);

    void drawRegion(int imageId, int x, int y, int cropX, int cropY, int cropWidth, int cropHeight);

    void drawSpriteFrame(int spriteId, int x, int y, int frameIndex);

    void drawSpriteAligned(int spriteId, int x, int y, int frameIndex, int align);

    int setColor(int color);

    int getColor();

    void setFontId(int index);

    int getFontId();

    void drawLine(int x1, int y1, int x2, int y2);

    void drawRect(int x, int y, int w, int h);

    void fillRect(int x, int y, int w, int h);

    void setClip(int x, int y, int w, int h);

    void pushOrigin();

    void popOrigin();

    void setOrigin(int x, int y);

    void translate(int x, int y);

    Point getOrigin();

    void drawString(int txt, int x, int y, int align);

    void drawStrings(int txt, short[] text, int x, int y, int align);

    int allocateLayer(int handle, int code, int w, int h);

    Renderer getLayer(int code);

    void beginFrame();

    /**
     * Called after a batch of drawing, as PolygonMesh does after its entries.
     */
    void endFrame();
}
