package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OpenCV 3.2's BaseLoaderCallback (org.opencv.android), which no served package has.
 * Subclasses handle SUCCESS; any other status is logged and ends the activity that asked.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        // Ends the activity at once, without the dialog that OpenCV's own callback shows first.
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV initialisation failed, status " + status);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
