/*
 * Builds and drives a set of audio channels from one sound table. load makes one SoundPlayer per
 * table row, and createPlayer turns a row's resource bytes into a prefetched MMAPI Player. tick
 * advances each playing channel's fade and recounts how many channels are sounding. play starts a
 * channel at once when that count is zero; otherwise it fades every channel out and queues the
 * request, which tick replays when its one-tick countdown expires. stop, stop(int) and setMute
 * clear or cancel that queue, and release closes every player and drops the channel array.
 */
package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.DataStore;
import unnamed.MathUtil;
import unnamed.SoundEngine;
import unnamed.SoundPlayer;

public class Sound
  implements SoundEngine
{
  /**
   * Maps the format code in column 3 of a sound row to the MIME type given to
   * Manager.createPlayer; indexes not assigned below hold null.
   */
  private static String[] mimeTypes;
  private int soundId;
  private SoundPlayer[] channels;
  private SoundPlayer pendingChannel;
  /**
   * Number of channels found playing during the latest tick; play reads it to choose between
   * starting now and queueing.
   */
  private int activeCount;
  private boolean muted;
  private int volume;
  /**
   * Ticks left before the queued channel is played; -1 together with a queuedIndex of -1 means
   * nothing is queued.
   */
  private int queueTicks;
  private int queuedIndex;

  static
  {
    mimeTypes = new String[13];
    mimeTypes[0] = "audio/midi";
    mimeTypes[1] = "audio/x-mid";
    mimeTypes[2] = "audio/sp-midi";
    mimeTypes[4] = "audio/amr";
    mimeTypes[3] = "audio/x-wav";
    mimeTypes[9] = "audio/mpeg";
    mimeTypes[10] = "audio/x-caf";
    mimeTypes[11] = "audio/x-vag";
    mimeTypes[12] = "audio/ogg";
  }

  public Sound()
  {
    // The volume of 100 is handed to a channel each time play starts it; soundId -1 keeps tick
    // idle until load runs.
    this.volume = 100;
    this.queueTicks = -1;
    this.soundId = -1;
    this.queuedIndex = -1;
  }

  public final void load(int id)
  {
    this.soundId = id;
    // The table's row count fixes the channel count, and each SoundPlayer gets this engine, the
    // table id and its own row.
    int count = DataStore.getRowCount(this.soundId);
    this.channels = new SoundPlayer[count];
    for (int i = 0; i < count; ++i)
    {
      this.channels[i] = new SoundPlayer();
      this.channels[i].load(this, this.soundId, i);
    }
  }

  public final void release()
  {
    if (this.channels == null)
      return;
    int len = this.channels.length;
    for (int i = 0; i < len; ++i)
    {
      SoundPlayer ch = this.channels[i];
      if (ch.player != null)
      {
        // Each player is stopped and then polled every 50 ms until it leaves STARTED before it is
        // deallocated and closed; exceptions at every step are swallowed so the loop reaches all
        // channels.
        try { ch.player.stop(); } catch (Exception e) {}
        while (ch.player.getState() == Player.STARTED)
          try { Thread.sleep(50L); } catch (Exception e2) {}
        try { ch.player.deallocate(); } catch (Exception e3) {}
        if (!ch.looping) try { ch.player.removePlayerListener(ch); } catch (Exception e4) {}
        try { ch.player.close(); } catch (Exception e5) {}
        ch.player = null;
      }
      ch.volumeLevel = 0;
      ch.appliedVolume = -1;
      ch.fadeStep = 0;
      ch.fadeLevel = 0;
      ch.playing = false;
      ch.paused = false;
      this.channels[i] = null;
    }
    this.channels = null;
  }

  public final Player createPlayer(int index)
  {
    Player player = null;
    // Column 3 picks the MIME type and column 0 names the resource whose bytes feed the player; if
    // Manager.createPlayer throws, the method returns null.
    int format = DataStore.getCell(this.soundId, index, 3);
    int resource = DataStore.getCell(this.soundId, index, 0);
    byte[] data = DataStore.getBytes(resource);
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    try { player = Manager.createPlayer(stream, mimeTypes[format]); } catch (Exception e) {}
    if (player == null)
      return null;
    // A failed realize only requests garbage collection, and prefetch is still tried with its
    // failure ignored, so a non-null result may not be prefetched.
    realize(player);
    try { player.prefetch(); } catch (Exception e2) {}
    return player;
  }

  public final void reloadChannels()
  {
    // Rebuilds each channel in the array that load created, so that array must have at least as
    // many slots as the current row count.
    int count = DataStore.getRowCount(this.soundId);
    for (int j = 0; j < count; ++j)
    {
      this.channels[j] = new SoundPlayer();
      this.channels[j].load(this, this.soundId, j);
    }
  }

  /**
   * Returns true only if realize completes; on MediaException it asks for garbage collection and
   * returns false, while other exceptions propagate.
   */
  private static boolean realize(Player player)
  {
    boolean realized = false;
    try
    {
      player.realize();
      realized = true;
    }
    catch (MediaException e)
    {
      System.gc();
    }
    return realized;
  }

  public final void play(int index)
  {
    // A muted engine drops the request without queueing it.
    if (this.muted)
      return;
    SoundPlayer p = null;
    p = this.channels[index];
    // When the last tick counted no channel sounding, the channel gets the engine volume and
    // starts at once.
    if (this.activeCount <= 0)
    {
      p.setVolume(this.volume);
      p.play();
      return;
    }
    // other channels are sounding: stop them and play this one on the next tick
    if (!p.playing)
    {
      // For example, a request for channel 2 while channel 0 sounds fades all channels, sets
      // queueTicks 1 and queuedIndex 2, and the next tick calls play(2) again; a request for a
      // channel that is already playing is ignored.
      this.stop();
      this.queueTicks = 1;
      this.queuedIndex = index;
    }
  }

  private void clearQueue()
  {
    this.queuedIndex = -1;
    this.queueTicks = -1;
  }

  public final void rewind(int index)
  {
    this.channels[index].startPlayback();
  }

  public final void stop()
  {
    SoundPlayer p = null;
    int len = 0;
    if (this.channels != null)
    {
      len = this.channels.length;
      // Playing channels are unpaused and start a fade-out rather than stopping at once; tick
      // stops each when its fade level reaches 0, and the queue is cleared even when no channels
      // exist.
      for (int i = 0; i < len; ++i)
      {
        p = this.channels[i];
        if (p.playing)
        {
          p.paused = false;
          p.startFadeOut(-1);
        }
      }
    }
    this.clearQueue();
  }

  public final void stop(int index)
  {
    // Out-of-range indexes and an unloaded engine are ignored; a queued request for this channel
    // is cancelled so tick will not restart it.
    if (this.channels != null && index >= 0 && index < this.channels.length)
    {
      SoundPlayer p = this.channels[index];
      if (p.playing)
        p.startFadeOut(-1);
      if (p == null)
        this.pendingChannel = null;
      if (this.queuedIndex == index)
        this.clearQueue();
    }
  }

  public final void setMute(boolean mute)
  {
    // Only the switch into mute fades channels and clears the queue; unmuting restarts nothing.
    if (mute && !this.muted)
      this.stop();
    this.muted = mute;
  }

  public final void silence()
  {
    if (this.channels != null)
    {
      int length = this.channels.length;
      // Stops every channel directly, with no fade, and leaves any queued request in place.
      for (int i = 0; i < length; ++i)
        this.channels[i].stop();
      this.pendingChannel = null;
    }
  }

  public final void tick()
  {
    if (this.soundId >= 0)
    {
      int len = 0;
      SoundPlayer p = null;
      len = this.channels.length;
      // The count restarts at zero each tick, and channels still fading out count as active, so a
      // play issued during a fade is queued.
      this.activeCount = 0;
      for (int i = 0; i < len; ++i)
      {
        p = this.channels[i];
        if (p.playing)
        {
          if ((p.playing) && (p.fadeStep != 0))
          {
            // The level moves by fadeStep within 0..1024; at 1000 with a step of +64 it clamps to
            // 1024, which clears the step, while reaching 0 also stops the channel, and the volume
            // is reapplied after every step.
            p.fadeLevel = MathUtil.clamp(p.fadeLevel + p.fadeStep, 0, 1024);
            if (p.fadeLevel <= 0 || p.fadeLevel >= 1024)
            {
              p.fadeStep = 0;
              if (p.fadeLevel <= 0)
                p.stop();
            }
            p.applyVolume();
          }
          ++this.activeCount;
        }
        else if (p == null)
          this.pendingChannel = null;
      }
      // The queue is cleared before play runs, so a replayed request that still finds channels
      // sounding queues itself again for the next tick.
      if (this.queuedIndex >= 0 && --this.queueTicks == 0)
      {
        int idx = this.queuedIndex;
        this.clearQueue();
        this.play(idx);
      }
    }
  }
}
