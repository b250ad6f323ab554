package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's Sound, the phone's sound device, which no registry
 * serves. It keeps the play state and makes no audio.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte data[], int type)
    {
        init(data, type);
    }

    public void init(byte data[], int type)
    {
        state = SOUND_STOPPED;
    }

    public void setGain(int gain)
    {
    }

    public void play(int loops)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
