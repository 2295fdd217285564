/*
 * Checks progress rules on the running game: it reuses a Game that another class left running or
 * starts its own, which it alone then stops. The setup answers the sound question until the game
 * reaches state 8. Most tests call reset first so that each starts from empty progress. Private
 * GameScreen2 methods are called by reflection, and actions go through handleAction under the
 * game's lock.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules progress rests on (statistics, achievements, rewards, saves, reset, language), on the running game. */
public class ProgressRulesTest {
    private static Game game;
    private static boolean started;

    @BeforeClass
    public static void start() throws Exception {
        // Only a game started here is stopped in stop(), so that a game another class started is
        // left running.
        if (!(Factory.instance instanceof Game)) {
            Emu.start("unnamed.GameMIDlet");
            started = true;
        }
        game = (Game) Factory.instance;
        for (long end = System.currentTimeMillis() + 20000; game.state < 8; Thread.sleep(20)) {
            if (game.getSelectedIndex() == 4) {
                // Answers Yes on every poll that finds the sound question showing.
                act(ShapeUtil.pack(15, 1)); // sound: yes
            }
            assertTrue("start-up", System.currentTimeMillis() < end);
        }
    }

    /** A game started here ends here (its loop and sound), so that another class can start its own. */
    @AfterClass
    public static void stop() throws InterruptedException {
        if (started) {
            Emu.stop();
        }
    }

    private static void act(int action) {
        synchronized (game) {
            game.handleAction(action);
        }
    }

    /** Reset progress as the user does: its question screen 20, then Yes (action 50). */
    private static void reset() {
        act(ShapeUtil.pack(18, 20));
        act(50);
    }

    /** Progress points a few at a time, as levels give them (one call shows at most 4 rewards). */
    private static void points(int n) {
        for (int i = 0; i < n; i++) {
            act(ShapeUtil.pack(56, 1));
        }
    }

    private static int stat(int id) {
        // Column 4 of table 173 holds the value of statistic id.
        return DataStore.getValue(173, id, 4);
    }

    private static void call(String name, Class type, Object arg) throws Exception {
        // Only two signatures are looked up: none, or two parameters of the same type, passed as
        // the Object[] in arg.
        Method m = GameScreen2.class.getDeclaredMethod(name, type == null ? new Class[0] : new Class[] {type, type});
        m.setAccessible(true);
        synchronized (game) {
            m.invoke(game, type == null ? new Object[0] : (Object[]) arg);
        }
    }

    @Test
    public void statisticsAddSetOrKeepTheMaximum() throws Exception {
        reset();
        act(ShapeUtil.pack(56, 5)); // progress points: mode 4, set
        act(ShapeUtil.pack(56, 3));
        // Points of 5 and then 3 leave statistic 1 at 8.
        assertEquals(8, stat(1));
        int restarts = stat(8); // mode 0, add
        call("addStat", int.class, new Object[] {new Integer(8), new Integer(2)});
        call("addStat", int.class, new Object[] {new Integer(8), new Integer(2)});
        // Measured against the value read first, since other tests also add restarts.
        assertEquals(restarts + 4, stat(8));
        call("addStat", int.class, new Object[] {new Integer(21), new Integer(50)}); // mode 3, highest jump
        call("addStat", int.class, new Object[] {new Integer(21), new Integer(20)});
        // Adding 50 and then 20 keeps 50, the larger.
        assertEquals(50, stat(21));
    }

    @Test
    public void rewardThresholdsUnlockLevelsAsPointsGrow() {
        reset();
        // In table 192, reward row 5 names its level in column 0 and the points it needs in column
        // 3; table 191's column 14 for that level points back to the reward.
        int reward = 5, level = DataStore.getValue(192, reward, 0), need = DataStore.getValue(192, reward, 3);
        assertEquals(reward, DataStore.getValue(191, level, 14));
        points(need - 1);
        // Need - 1 points keep the level locked; one more unlocks it.
        assertFalse(game.checkCondition(ShapeUtil.pack(19, level)));
        act(ShapeUtil.pack(56, 1));
        assertTrue(game.checkCondition(ShapeUtil.pack(19, level)));
    }

    @Test
    public void aStatConditionMarksItsAchievementInTheList() throws Exception {
        reset();
        int row = 0, cond = DataStore.getValue(194, row, 4);
        // The low 10 bits hold the condition kind, 16 here.
        assertEquals(16, cond & 0x3FF);
        assertFalse(game.checkCondition(cond));
        // Setting the statistic to the value the condition names satisfies it.
        DataStore.setValue(173, ShapeUtil.getStatId(cond), 4, ShapeUtil.getStatValue(cond));
        assertTrue(game.checkCondition(cond));
        Thread.sleep(1100); // col 5 holds the seconds since the start
        for (int i = 0; i < 30 && DataStore.getValue(194, row, 5) == 0; i++) {
            // Called up to 30 times, until column 5 records the achievement.
            call("checkAchievement", null, null);
        }
        assertTrue(DataStore.getValue(194, row, 5) != 0);
        act(ShapeUtil.pack(18, 6));
        act(ShapeUtil.pack(18, 11)); // the achievements list
        // The achieved row's column 2 text must read as text 154.
        assertEquals(Engine.getText(154), Engine.getText(DataStore.getValue(194, row, 2)));
        Rect phone = new Rect();
        phone.set(0, 0, 240, 320); // the README's device
        synchronized (game) {
            // Lays the list out for 240 by 320, then checks that the status line of the focused
            // row (child 1 of item 35's row) is one whole line high.
            game.root.layout(phone, game);
            Widget item = game.root.find(35).getItem(row), status = item.getChild(1), description = item.find(20);
            assertEquals(Engine.getLineHeight(status.getStyle()), status.getBounds().getHeight()); // "Achieved" whole
            assertTrue(description.getBounds().top >= status.getBounds().bottom); // the focused row's description:
            assertTrue(description.getBounds().right <= item.getBounds().right); // below, inside the row
        }
    }

    @Test
    public void progressIsReadBackAfterARestartAndResetEmptiesIt() throws Exception {
        reset();
        points(30);
        DataStore.setValue(173, 6, 4, 7);
        // Saves 7 for statistic 6 and the 30 points, then changes both in memory, so the values
        // that startSession brings back can only come from the store.
        call("saveProgress", null, null);
        DataStore.setValue(173, 6, 4, 0);
        act(ShapeUtil.pack(56, -30));
        synchronized (game) {
            game.startSession();
        }
        assertEquals(7, stat(6));
        assertEquals(30, stat(1));
        assertNotNull(DataStore.openStore(1));
        reset();
        // Reset deletes stores 1 and 2 and clears the statistics in memory.
        assertNull(DataStore.openStore(1));
        assertNull(DataStore.openStore(2));
        assertEquals(0, stat(6));
    }

    @Test
    public void theLanguageScreenSwitchesTheTextsAndKeepsTheChoice() {
        act(ShapeUtil.pack(18, 9));
        // Screen 9, then screen 3, opens the language list.
        act(ShapeUtil.pack(18, 3));
        String play = Engine.getText(179);
        act(ShapeUtil.pack(12, 1));
        // Choice 1 is German: text 179 becomes "Spielen" and setting 6 holds 1. Choice 0 brings
        // back the text read first.
        act(16);
        assertEquals("Spielen", Engine.getText(179));
        assertEquals(1, game.getSetting(6));
        act(ShapeUtil.pack(12, 0));
        act(16);
        assertEquals(play, Engine.getText(179));
        String locale = System.getProperty("microedition.locale", "en");
        System.setProperty("microedition.locale", "de-DE"); // a first start (no choice saved) on a German device
        // With no choice saved and a de-DE locale, the test expects -2 from ListSearcher.find. The
        // earlier locale is restored afterwards.
        assertEquals(-2, new ListSearcher().find(game.midlet, Engine.getChoices(), -1, true));
        System.setProperty("microedition.locale", locale);
    }
}
