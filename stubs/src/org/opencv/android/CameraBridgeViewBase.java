package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV 3.2's CameraBridgeViewBase (org.opencv.android), which no served package
 * has. It keeps the camera settings, starts and stops the camera that a subclass supplies and
 * hands each frame to the listener. Drawing the returned frame is left out.
 */
public abstract class CameraBridgeViewBase extends SurfaceView {
    public static final int GRAY = 2;

    /** Scale of the drawn frame; the app sets it. */
    public float mScale = 0;
    protected int mMaxWidth;
    protected int mMaxHeight;
    protected int mCameraIndex;
    /**
     * Defaults to GRAY here; OpenCV's view defaults to RGBA.
     */
    protected int mPreviewFormat = GRAY;
    protected CvCameraViewListener2 mListener;
    private boolean mEnabled;

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat gray();
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void SetCaptureFormat(int format) {
        mPreviewFormat = format;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    /** The meter is drawn on the shown frame, and drawing is left out. */
    public void enableFpsMeter() {
    }

    public synchronized void enableView() {
        if (!mEnabled) {
            mEnabled = true;
            // Connects at once, whereas OpenCV's view also waits for its surface to exist and for
            // the view to be visible.
            connectCamera(mMaxWidth, mMaxHeight);
        }
    }

    public synchronized void disableView() {
        if (mEnabled) {
            mEnabled = false;
            disconnectCamera();
        }
    }

    /** Starts the camera; its frames, at most maxWidth x maxHeight, go to mListener. */
    protected abstract void connectCamera(int maxWidth, int maxHeight);

    /** Stops the camera and waits until it has delivered its last frame. */
    protected abstract void disconnectCamera();
}
