package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderer {

    void bind(Graphics g);

    void pushClip();

    boolean intersectClip(int x, int y, int w, int h);

    void popClip();

    void drawAnchored(int txt, int x, int y);

    void drawText(int txt, int x, int y, int align);

    void drawFrame(int spriteId, int x, int y, int align, int angle);

    void drawAnimated(int srcX, int x, int y, int cropX, int cropY, int cropWidth, int cropHeight);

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

    int hitTest(int x0, int y0, int x1, int y1);

    Renderer getLayer(int code);

    void beginFrame();

    void endFrame();
}
