/*
 * Contract for a sound backend: playback by id, pause and resume, volume, mute, fades, release and
 * sound table selection.
 */
package unnamed;

public interface SoundPlayer 
{
    public void setVolume(int volume);
    
    public void pauseAll();

    public void play(int soundId);

    public void stop();

    public void setMute(boolean mute);

    public void resumeAll();

    public void release();

    public void tickFade();

    public void setSoundTable(int table);
    
}
