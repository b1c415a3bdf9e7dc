// Stand-in for the phone's Nokia UI API: keeps the sound's bytes and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;
    private boolean playing = false;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    // Reports playing from play until stop.
    public void play(int loop) {
        // Ignores loop; a real Nokia Sound stops after playing.
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    // 0 means playing.
    public int getState() {
        return playing ? 0 : 1;
    }
}
