/*
 * The tests run in name order and share one running game, each starting on the screen the one
 * before left: a ends in the main menu, b on the result screen with a record that c replays and e
 * rides against, and ea quits the ride e started. Waits poll the game's frameCount and screen
 * state, and every call into the game holds its monitor so that the call does not interleave with
 * other code synchronized on the game, such as its loop.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the real GameMIDlet headless and plays it as a user does: keys go in the way the canvas hands them on
 * (action 7/8 with the key mask, the soft keys through handleKey), the game's own loop runs the frames.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * The Game that Factory.instance holds once the MIDlet has started, shared by every test.
     */
    private static Game game;

    @BeforeClass
    public static void start() {
        Emu.start("unnamed.GameMIDlet");
        game = (Game) Factory.instance;
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        // Ends the game's loop and sound so that the next test class can start a game of its own.
        Emu.stop();
    }

    private static void act(int action) {
        synchronized (game) {
            game.handleAction(action);
        }
    }

    /**
     * Polls every 20 ms and fails with "waiting for ..." once the deadline passes; a condition
     * already true returns at once, even after the deadline.
     */
    private static void until(String what, BooleanSupplier done, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    private static void frames(int n) throws InterruptedException {
        // Counts from the current frame, so the wait covers n frames that the game's loop has
        // actually run.
        int f = game.frameCount + n;
        until(n + " frames", () -> game.frameCount >= f, 10);
    }

    /** A key pressed and released (DOWN 0x2004, FIRE 0x410, ...). */
    private static void press(int mask) throws InterruptedException {
        // Action 7 is a press and 8 a release, with the key mask above bit 10: DOWN gives 0x2004
        // << 10 | 7 = 0x801007. Each goes in a frame of its own.
        act(mask << 10 | 7);
        frames(2);
        act(mask << 10 | 8);
        frames(2);
    }

    private static void rightSoftKey() throws InterruptedException {
        synchronized (game) {
            // -7 is the right soft key.
            game.handleKey(-7, -7, 0x40000);
        }
        frames(4); // handleKey takes one key in 4 frames
    }

    @Test
    public void a_startsThroughTheSplashesToTheMainMenuAndOptions() throws InterruptedException {
        // Selected index 4 is the sound question, 6 the main menu (with state 8) and 9 the
        // options.
        until("the sound question", () -> game.getSelectedIndex() == 4, 20);
        press(0x410); // Yes
        until("the main menu", () -> game.getSelectedIndex() == 6 && game.state == 8, 20);
        // Answering Yes leaves sound setting 4 at 1.
        assertEquals(1, game.getSetting(4));
        press(0x2004); // down to Options
        press(0x410);
        until("options", () -> game.getSelectedIndex() == 9, 5);
        press(0x410); // sound off
        until("sound off", () -> game.getSetting(4) == 0, 5);
        rightSoftKey();
        until("back in the main menu", () -> game.getSelectedIndex() == 6, 5);
        press(0x410);
        until("options again", () -> game.getSelectedIndex() == 9, 5);
        press(0x410); // and on again: the row's text gets shorter
        until("sound on", () -> game.getSetting(4) == 1, 5);
        assertEquals("Sound: On", Engine.getText(200));
        Image drawn = Image.createImage(game.canvasWidth, game.canvasHeight);
        Image laidOut = Image.createImage(game.canvasWidth, game.canvasHeight);
        // Drawing, laying out again and drawing once more under one lock keeps the loop from
        // changing the screen in between, so equal pixels show that the shorter text was already
        // laid out when first drawn.
        synchronized (game) {
            draw(drawn);
            game.handleAction(23); // lays the screen out afresh
            draw(laidOut);
        }
        assertArrayEquals(pixels(laidOut), pixels(drawn));
        rightSoftKey();
        until("back in the main menu", () -> game.getSelectedIndex() == 6, 5);
    }

    private static void draw(Image img) {
        game.onDraw(RenderTest.renderer(img));
    }

    private static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        // Fills p row by row, with the image width as the scan length.
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    @Test
    public void b_ridesALevelToTheFinishAndKeepsTheRecord() throws Exception {
        act(ShapeUtil.pack(28, 4)); // a training level: its text, then the level menu
        // The first 26 leaves the level's text for the level menu (13); the second starts the ride
        // (state 9).
        act(26);
        until("the level menu", () -> game.getSelectedIndex() == 13, 5);
        act(26);
        until("riding", () -> game.state == 9, 5);
        VehicleBase rider = game.player;
        // hold UP on the ground; in the air let go (a key held there is a trick tap) and lean to land level
        until("the result screen", () -> {
            int[] wheels = rider.mesh.getContacts();
            boolean air = wheels[3] == 0 && wheels[4] == 0;
            int tilt = rider.mesh.getUp().x;
            act(0x81 << 10 | (air ? 8 : 7));
            act(0x208 << 10 | (air && tilt > 120 ? 7 : 8));
            act(0x802 << 10 | (air && tilt < -120 ? 7 : 8));
            return game.getSelectedIndex() == 15;
        }, 90);
        // State 3 is the rider's finished state.
        assertEquals(3, rider.getState());
        assertTrue(game.medal > 0);
        DataInputStream in = DataStore.openStore(2);
        // Store 2 opens with an unsigned short, then 350 ints in rows of 7, so level 4's row
        // starts at 28, with the medal at +1 and the time at +3.
        in.readUnsignedShort();
        int[] stats = new int[350];
        DataStore.readInts(in, stats);
        assertEquals(game.medal, stats[4 * 7 + 1]);
        assertEquals(rider.getTime(), stats[4 * 7 + 3]);
        assertEquals(1, DataStore.getValue(173, 7, 4)); // runs finished
        // Zeroing the count in memory and starting a session shows that the 1 seen afterwards was
        // read back from the store.
        DataStore.setValue(173, 7, 4, 0);
        synchronized (game) {
            game.startSession(); // what a restart reads back
        }
        assertEquals(1, DataStore.getValue(173, 7, 4));
        // Kept for c_, whose replay must end on the same time.
        last = rider.getTime();
    }

    private static int last;

    @Test
    public void c_watchesTheLastRunAgainToTheSameTime() throws Exception {
        // Action 29 starts the replay (state 10), which returns to the main menu (state 8) at its
        // end.
        act(29);
        until("the replay", () -> game.state == 10, 5);
        VehicleBase replay = game.player;
        until("the replay's end", () -> game.state == 8, 90);
        assertEquals(3, replay.getState());
        assertEquals(last, replay.getTime());
    }

    @Test
    public void d_pauseSilencesTheMusicAndResumeRestartsIt() throws Exception {
        // Sound keeps its players in the private channels array; channel 0 is the music.
        java.lang.reflect.Field f = sound.mmapi.Sound.class.getDeclaredField("channels");
        f.setAccessible(true);
        until("the music", () -> ((SoundPlayer[]) get(f))[0].playing, 5);
        synchronized (game) {
            game.pause(); // pauseApp / hideNotify: the pause menu opens
        }
        // Pausing clears the music's playing flag at once, before any wait.
        assertFalse(((SoundPlayer[]) get(f))[0].playing);
        Emu.settleSound();
        synchronized (game) {
            game.resume();
        }
        until("the pause menu", () -> game.getSelectedIndex() == 16, 5);
        // Action 34 leaves the pause menu and goes on riding.
        act(34);
        until("the music again", () -> ((SoundPlayer[]) get(f))[0].playing, 5);
        SoundPlayer music = ((SoundPlayer[]) get(f))[0];
        long t = music.player.getMediaTime();
        Thread.sleep(300);
        // A media time that moves in 300 ms shows that the player really runs, not just that the
        // flag is set.
        assertTrue(music.player.getMediaTime() != t);
    }

    @Test
    public void e_theGhostOfTheBestRunRidesAlongWhileItsOptionIsOn() throws Exception {
        act(ShapeUtil.pack(28, 4));
        act(26);
        until("the level menu", () -> game.getSelectedIndex() == 13, 5);
        act(26);
        until("riding", () -> game.state == 9, 5);
        // The ghost exists only because b_ stored a finished run for this level.
        assertNotNull(game.opponent); // b_ set a record: its run is the ghost
        frames(2);
        assertTrue(game.opponent.isVisible());
        // Sends action 24 with 2 above bit 10, 2072 in all.
        act(24 | 2 << 10); // the options' ghost toggle
        frames(2);
        assertFalse(game.opponent.isVisible());
    }

    @Test
    public void ea_aRideQuitAfterAFinishedOneShowsTryAgainWithoutTheEarlierResult() throws Exception {
        // The right soft key during a ride pauses it; this pause menu is index 17.
        rightSoftKey(); // pause
        until("the pause menu", () -> game.getSelectedIndex() == 17, 5);
        act(51); // Quit
        until("the result screen", () -> game.getSelectedIndex() == 15, 5);
        // Condition 23 and text 158 stay clear, so b_'s earlier result is not shown again.
        assertFalse(game.checkCondition(23));
        assertEquals("", Engine.getText(158));
    }

    @Test
    public void f_exitsFromTheMainMenuWithoutAnError() throws Exception {
        act(39); // the result screen's Main menu
        until("the main menu", () -> game.getSelectedIndex() == 6 && game.state == 8, 5);
        // System.err is caught in a buffer during the exit and put back in finally, so a failing
        // wait still restores the console.
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            synchronized (game) {
                game.handleKey(-7, -7, 0x40000); // Exit
            }
            // The exit counts as done when the sound engine is gone; the extra 300 ms lets threads
            // still ending print their errors.
            until("the exit", () -> game.soundEngine == null, 5);
            Thread.sleep(300);
        } finally {
            System.setErr(console);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }

    /**
     * Reads the field from the current sound engine, turning the checked exception into an
     * AssertionError so that the BooleanSupplier lambdas can call it.
     */
    private static Object get(java.lang.reflect.Field f) {
        try {
            return f.get(game.soundEngine);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
