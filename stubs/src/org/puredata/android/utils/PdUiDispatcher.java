package org.puredata.android.utils;

import android.util.Log;

/**
 * Stand-in for libpd's PdUiDispatcher (org.puredata.android.utils), which is not served: PdBase
 * hands it what the patch prints. Apps override print to show it their own way.
 */
public class PdUiDispatcher {
    public void print(String s) {
        Log.i("PdUiDispatcher", s);
    }
}
