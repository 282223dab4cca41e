package org.puredata.android.io;

/**
 * Stand-in for libpd's AudioParameters (org.puredata.android.io): there is no audio device here,
 * so the suggested sample rate is the common 44100 Hz.
 */
public final class AudioParameters {
    private AudioParameters() {
    }

    public static int suggestSampleRate() {
        return 44100;
    }
}
