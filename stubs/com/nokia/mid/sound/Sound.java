// Stand-in for the phone's Nokia UI API, which no registry serves: the tone player, a device.
// It plays no sound.
package com.nokia.mid.sound;

/**
 * Every body is empty: the tone data and type are dropped, and play and stop do nothing.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
