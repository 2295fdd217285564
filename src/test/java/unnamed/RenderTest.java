/*
 * Draws into in-memory MIDP images through a MIDP20Graphics bound to each image's Graphics, then
 * reads pixels back and compares them with source images from DataStore or with the untouched
 * fill. Covers sprite frames, centred images, rotated frames, alpha fills, a two-band tiled
 * scroller and GameBase timers.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import core.graphics.MIDP20Graphics;

/** MIDP drawing (sprites, turned frames, images, blending), the tile scroller, and the loop's timers. */
public class RenderTest {

    @BeforeClass
    public static void boot() {
        Emu.boot();
    }

    /**
     * A solid fill gives a known background, so a pixel still equal to it was not drawn.
     */
    private static Image canvas(int w, int h, int color) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return img;
    }

    static MIDP20Graphics renderer(Image img) {
        MIDP20Graphics r = new MIDP20Graphics();
        r.bind(img.getGraphics());
        return r;
    }

    /**
     * Reads one pixel and masks off alpha, so 0xFF00FF00 compares as 0x00FF00.
     */
    private static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void drawsSpriteFramesAndImages() {
        Image img = canvas(64, 64, 0);
        MIDP20Graphics r = renderer(img);
        r.drawSpriteFrame(6, 0, 0, 5); // sprite 6: image 26, 24x24 frames, 4 per row: frame 5 at (24, 24)
        r.drawSpriteAligned(9, 50, 50, 2, 3); // sprite 9: image 29, 12x12, frame 2 at (24, 0), centred
        Image sheet = DataStore.getImage(26);
        // Frame 5 starts at (24, 24) in the sheet, so sheet pixel (30, 30) lands at canvas (6, 6);
        // the next line checks that frame 0 differs there, so drawing the wrong frame fails.
        assertEquals(rgb(sheet, 30, 30), rgb(img, 6, 6));
        assertTrue(rgb(sheet, 30, 30) != rgb(sheet, 6, 6));
        assertEquals(0, rgb(img, 25, 25));
        assertEquals(rgb(DataStore.getImage(29), 30, 6), rgb(img, 45, 45));
        assertEquals(0, rgb(img, 43, 43));

        // Centred at (20, 40), the 8x8 image covers x 16..23 and y 36..43: (17, 37) is inside and
        // (25, 40) outside.
        r.drawImage(12, 20, 40, Graphics.HCENTER | Graphics.VCENTER); // 8x8 grey
        assertEquals(rgb(DataStore.getImage(12), 0, 0), rgb(img, 17, 37));
        assertEquals(0, rgb(img, 25, 40));
    }

    @Test
    public void turnsFrames() {
        Image img = canvas(90, 40, 0x0000FF);
        MIDP20Graphics r = renderer(img);
        // Shifts every later draw 10 right, so the square asked for at x 10 is centred at 20 and
        // spans 8..31 each way.
        r.translate(10, 0);
        r.drawFrame(8, 10, 20, 3, 0);    // 24x24 square, upright
        r.drawFrame(8, 50, 20, 3, 128);  // an eighth of a turn: a diamond
        int c = rgb(DataStore.getImage(28), 0, 0);
        assertEquals(c, rgb(img, 20, 20));
        assertEquals(c, rgb(img, 9, 9));     // corner of the square
        assertEquals(0x0000FF, rgb(img, 20, 5));    // above the square: left as it was
        assertEquals(c, rgb(img, 60, 20));
        // The diamond's tips lie about 17 (12 times root 2) from its centre: (60, 5) is 15 up and
        // inside, while (49, 9) is 11 across and 11 up, 22 in all, so outside.
        assertEquals(c, rgb(img, 60, 5));    // top tip of the diamond
        assertEquals(0x0000FF, rgb(img, 49, 9));    // where the square's corner was
    }

    @Test
    public void blendsTranslucentFills() {
        Image img = canvas(10, 10, 0);
        MIDP20Graphics r = renderer(img);
        // Alpha 0x80 over black leaves about half of 0xFF red, near 0x80, and the range allows for
        // rounding; the opaque blue fill replaces pixels outright.
        r.setColor(0x80FF0000);
        r.fillRect(0, 0, 5, 10);
        r.setColor(0xFF0000FF);
        r.fillRect(5, 0, 5, 10);
        int red = rgb(img, 2, 2) >> 16;
        assertTrue("half red: " + red, red > 0x70 && red < 0x90);
        assertEquals(0x0000FF, rgb(img, 7, 7));
    }

    @Test
    public void scrollsTiledBackgroundThroughLayer() {
        Image img = canvas(100, 80, 0);
        MIDP20Graphics r = renderer(img);
        TiledPainter sky = new TiledPainter();
        sky.tileImageA = 25; // 24x8, three colours
        sky.tileImageB = 21; // 16x8, two colours
        sky.tileStepX = 24;
        sky.tileStepY = 16;
        sky.fillColor = 0xFF00FF00;
        sky.bandHeight = 8;
        sky.offsetA = 8;
        sky.extent = 40; // near band at world y 40..48, far band 32..40, ground fill below
        TileScroller scroller = new TileScroller(0, 209);
        scroller.setLayer(0, sky);
        scroller.setViewport(r, 0, 0, 100, 80);
        Image near = DataStore.getImage(25), far = DataStore.getImage(21);
        int[] targets = {-10, 30, 200, 13, -150};
        for (int i = 0; i < targets.length; i++) {
            scroller.setTarget(targets[i], 0);
            r.setClip(0, 0, 100, 80);
            scroller.render(r);
            for (int x = 0; x < 100; x += 9) {
                // 480 is a multiple of both tile widths, 24 and 16, so adding it makes negative
                // positions positive without changing u % 24 or u % 16; target -150 at x 0 gives u
                // 330, column 18 of the near tiles and 10 of the far.
                int u = (targets[i] + x + 480) % 480;
                // Row 44 is row 4 of the near band at 40..48; row 34 is row 2 of the far band at
                // 32..40.
                assertEquals("band x=" + x, rgb(near, u % 24, 4), rgb(img, x, 44));
                assertEquals("far band x=" + x, rgb(far, u % 16, 2), rgb(img, x, 34));
                assertEquals("ground x=" + x, 0x00FF00, rgb(img, x, 70));
            }
        }
        assertNotNull(BaseRenderer.layers[0]);
    }

    @Test
    public void timersRunOut() throws InterruptedException {
        GameBase game = new GameBase() {
            protected void render() {
            }
        };
        game.schedule(0, 150);
        game.schedule(1, 10000);
        assertFalse(game.isTimerDone(0));
        // 250 ms outlasts the 150 ms of timer 0 but not the 10 s of timer 1.
        Thread.sleep(250);
        assertTrue(game.isTimerDone(0));
        assertFalse(game.isTimerDone(1));
    }
}
