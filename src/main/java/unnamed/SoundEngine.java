/*
 * Operations a sound backend offers: load a table, play, rewind or stop channels by index, mute,
 * and advance per tick.
 */
package unnamed;

public interface SoundEngine
{
  void load(int sound);
  void release();
  void reloadChannels();
  void play(int channel);
  void rewind(int channel);
  void stop();
  void stop(int channel);
  void setMute(boolean mute);
  void silence();
  void tick();
}
