package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import sound.mmapi.Sound;

public class SoundTest {

    @Test
    public void playsWavRowsThroughMmapi() throws Exception {
        Emu.boot();
        Sound s = new Sound();
        s.load(203);
        // The test reads the private channels array by that field name, so renaming the field
        // breaks this test.
        java.lang.reflect.Field f = Sound.class.getDeclaredField("channels");
        f.setAccessible(true);
        SoundPlayer[] ch = (SoundPlayer[]) f.get(s);
        assertEquals(4, ch.length);
        s.play(0);
        assertTrue(ch[0].looping && ch[0].playing);
        Thread.sleep(300); // MicroEmulator's getState() is always 0: the clip position shows it plays
        assertTrue(ch[0].player.getMediaTime() > 0);
        assertEquals(60, ch[0].volumeLevel); // 100 * column 4 / 100
        // Two ticks past the ten-tick fade-in; 1024 is the level it holds afterwards.
        for (int i = 0; i < 12; i++) {
            s.tick(); // fade-in of 10 ticks
        }
        assertEquals(1024, ch[0].fadeLevel);
        s.setMute(true); // stops with the fade-out
        for (int i = 0; i < 12; i++) {
            s.tick();
        }
        assertFalse(ch[0].playing);
        // While muted, play starts no channel.
        s.play(1);
        assertFalse(ch[1].playing);
        s.release();
        Emu.settleSound();
        DataStore.setValue(203, 3, 3, 4); // an AMR row, which MicroEmulator cannot play: no player, no crash
        // The finally puts the row back so later tests see the original table.
        try {
            s.load(203);
            assertNull(((SoundPlayer[]) f.get(s))[3].player);
            s.release();
            Emu.settleSound();
        } finally {
            DataStore.setValue(203, 3, 3, 3);
        }
    }
}
