/*
 * Plays one sound source through an MMAPI Player and reads its settings from DataStore by sound
 * group and source index. The volume is the source-scaled level times a fade level counted in
 * 1/1024 steps, where 1024 is full. It is pushed to the player's VolumeControl only while playing
 * and only when it changes. A fade is set up by giving fadeStep a positive or negative amount per
 * step. One-shot players also listen for end of media so they can mark themselves stopped.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import sound.mmapi.Sound;

/**
 * Wraps a {@link Player} for a single sound and handles looping and volume.
 */
public final class SoundPlayer implements PlayerListener {
    private int sourceIndex;
    private int soundGroup;
    public Player player;
    /**
     * range 0 to 100 (0=silence, 100=full volume)
     */
    public int volumeLevel;
    /**
     * Last level sent to VolumeControl; -1 makes the first level always go through.
     */
    public int appliedVolume = -1;
    public int fadeStep;
    public int fadeLevel;
    private int flags;
    public boolean looping;
    public boolean paused;
    public boolean playing;

    /**
     * Attaches this object to a sound source from the specified sound group.
     */
    public final void load(Sound sound, int soundGroup, int sourceIndex) {
        SoundPlayer self = this;
        this.soundGroup = soundGroup;
        self.sourceIndex = sourceIndex;
        self.flags = DataStore.getValue(soundGroup, sourceIndex, 6);
        self.player = sound.createPlayer(sourceIndex);
        DataStore.getValue(soundGroup, sourceIndex, 5);
        // Bit 2 of field 6 selects looping; only one-shot sounds register this object as a
        // listener.
        self.looping = (self.flags & 2) != 0;
        if (!self.looping && self.player != null) {
            self.player.addPlayerListener(self);
        }
    }

    public final void setVolume(int volume) {
        SoundPlayer self = this;
        // Field 4 scales the request as a percentage: a request of 50 with field 80 gives 40, then
        // clamped to 0 to 100.
        int v = (volume * DataStore.getValue(self.soundGroup, self.sourceIndex, 4)) / 100;
        self.volumeLevel = MathUtil.clamp(v, 0, 100);
        self.applyVolume();
    }

    public void applyVolume() {
        SoundPlayer self = this;
        if (!self.playing) {
            return;
        }
        // A level of 80 at fade 512 gives 40.
        int volume = (self.volumeLevel * self.fadeLevel >> 10) * 100 / 100;
        if (volume != self.appliedVolume) {
            try {
                VolumeControl vc = (VolumeControl) ((Controllable) self.player).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            } catch (Exception e) {
            }
            self.appliedVolume = volume;
        }
    }

    public final void play() {
        SoundPlayer self = this;
        // When already playing, only a fade-in is restarted, without rewinding.
        if (self.playing) {
            self.startFadeIn();
            return;
        }
        self.startPlayback();
    }

    public final void startPlayback() {
        SoundPlayer self = this;
        if (self.player == null) {
            return;
        }
        try {
            // Stops and rewinds so a replay always starts from the beginning, ignoring a failed
            // rewind; a loop count of -1 repeats forever.
            self.stop();
            self.startFadeIn();
            try {
                self.player.setMediaTime(0);
            } catch (Exception e) {
            }
            if (self.looping) {
                self.player.setLoopCount(-1);
            } else {
                self.player.setLoopCount(1);
            }
            self.player.start();
            // playing is set only after start succeeds, so a failure leaves it false from stop,
            // and no volume is applied.
            self.playing = true;
            self.applyVolume();
        } catch (Exception e) {
        }
    }

    private void startFadeIn() {
        SoundPlayer self = this;
        // Runs only from silence or during a fade-out, and the level rises from its current value.
        // Field 1 gives the ticks: 4 ticks give a step of 256, while 0 or 1 jump straight to full.
        if ((self.fadeLevel == 0) || (self.fadeStep < 0)) {
            int fadeTicks = DataStore.getValue(self.soundGroup, self.sourceIndex, 1);
            if (fadeTicks > 1) {
                self.fadeStep = 1024 / fadeTicks;
            } else {
                self.fadeLevel = 1024;
                self.fadeStep = 0;
            }
        }
    }

    public final void startFadeOut(int direction) {
        SoundPlayer self = this;
        // Already fading out: the current fade is kept. Field 2 gives the ticks: 8 ticks give a
        // step of -128, while 0 or less stops at once.
        if (self.fadeStep < 0) {
            return;
        }
        int fadeTicks = DataStore.getValue(self.soundGroup, self.sourceIndex, 2);
        if (fadeTicks > 0) {
            self.fadeStep = -(1024 / fadeTicks);
        } else {
            self.stop();
        }
    }

    /**
     * Stops the sound immediately.
     */
    public final void stop() {
        SoundPlayer self = this;
        if (self.player != null) {
            try {
                self.player.stop();
            } catch (Exception e) {
            }
        }
        self.playing = false;
        self.paused = false;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        SoundPlayer self = this;
        if (!self.looping && player == self.player && !self.looping && event.equals(PlayerListener.END_OF_MEDIA)) {
            // Resetting the fade to 0 with a negative step lets the next play start a fresh
            // fade-in.
            self.fadeLevel = 0;
            self.fadeStep = -1;
            self.playing = false;
        }
    }
}
