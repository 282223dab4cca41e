package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OpenCV 3.2's OpenCVLoader (org.opencv.android), which no served package has.
 * initDebug loads the bundled opencv_java3 library; initAsync would ask the OpenCV Manager app,
 * which is absent here, so it reports failure.
 */
public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";
    public static final String OPENCV_VERSION_3_2_0 = "3.2.0";

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "cannot load opencv_java3: " + e.getMessage());
            return false;
        }
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        Log.e(TAG, "OpenCV Manager " + version + " is not installed");
        // The callback runs here, before initAsync returns; OpenCV's loader calls back later from
        // its service connection.
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
