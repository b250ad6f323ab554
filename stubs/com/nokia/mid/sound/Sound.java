package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's Sound, the phone's sound device, which no registry
 * serves. It keeps the play state and makes no audio: getState is 0 while playing, 1 when stopped.
 */
public class Sound
{
    private int state = 1;

    public Sound(byte data[], int type)
    {
        init(data, type);
    }

    public void init(byte data[], int type)
    {
        state = 1;
    }

    public void setGain(int gain)
    {
    }

    public void play(int loops)
    {
        state = 0;
    }

    public void stop()
    {
        state = 1;
    }

    public int getState()
    {
        return state;
    }
}
