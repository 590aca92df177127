package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone player, which is a device: it keeps the sound's data and its
 * playing (0) or stopped (1) state, and sounds nothing.
 */
public class Sound {
    private final byte[] data;
    private final int type;
    private int state = 1;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }
}
