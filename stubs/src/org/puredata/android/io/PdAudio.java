package org.puredata.android.io;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for libpd's PdAudio (org.puredata.android.io): there is no audio device here, so
 * initialising, starting, stopping and releasing audio only keep state.
 */
public final class PdAudio {
    private static boolean initialised;
    private static boolean running;

    private PdAudio() {
    }

    public static synchronized void initAudio(int sampleRate, int inChannels, int outChannels,
                                              int ticksPerBuffer, boolean restart) throws IOException {
        // The arguments are ignored and no IOException is ever thrown; libpd's initAudio opens
        // audio with them and can throw.
        initialised = true;
    }

    public static synchronized void startAudio(Context context) {
        running = initialised;
    }

    public static synchronized void stopAudio() {
        running = false;
    }

    public static synchronized void release() {
        running = initialised = false;
    }

    public static synchronized boolean isRunning() {
        return running;
    }
}
