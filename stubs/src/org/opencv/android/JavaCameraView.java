package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for OpenCV 3.2's JavaCameraView (org.opencv.android): the camera is a device, so this
 * one plays the image files of the folder named by the system property "camera.frames", in name
 * order, on a worker thread as a camera does. Each image is its own gray Mat, scaled down to the
 * max frame size. After the last one it logs "no more frames" and waits to be disabled. Both
 * camera indices play the same folder.
 */
public class JavaCameraView extends CameraBridgeViewBase {
    private static final String TAG = "JavaCameraView";
    public static final String FRAMES_PROPERTY = "camera.frames";

    private Thread mWorker;
    private volatile boolean mStopWorker;
    private boolean mStarted;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void connectCamera(int maxWidth, int maxHeight) {
        String folder = System.getProperty(FRAMES_PROPERTY);
        File[] files = folder == null ? null : new File(folder).listFiles();
        File[] frames = files == null ? new File[0] : files;
        Arrays.sort(frames);
        Log.i(TAG, "camera " + mCameraIndex + " plays " + frames.length + " files of " + folder);
        mStopWorker = false;
        mStarted = false;
        mWorker = new Thread(() -> play(frames, maxWidth, maxHeight), "CameraWorker");
        mWorker.start();
    }

    private void play(File[] frames, int maxWidth, int maxHeight) {
        for (File file : frames) {
            if (mStopWorker) return;
            Mat gray = Imgcodecs.imread(file.getPath(), Imgcodecs.IMREAD_GRAYSCALE);
            if (gray.empty()) continue;
            double scale = Math.min(1.0, Math.min(maxWidth / (double) gray.cols(), maxHeight / (double) gray.rows()));
            if (scale < 1.0) {
                Imgproc.resize(gray, gray, new Size(Math.round(gray.cols() * scale), Math.round(gray.rows() * scale)), 0, 0, Imgproc.INTER_AREA);
            }
            // The listener hears of the start only with the first decoded frame, so an empty
            // folder never starts or stops it; OpenCV's view reports the start when it connects.
            if (!mStarted) {
                mStarted = true;
                mListener.onCameraViewStarted(gray.cols(), gray.rows());
            }
            // A null listener throws here and the returned Mat is dropped; OpenCV's view would
            // draw it.
            mListener.onCameraFrame(() -> gray);
        }
        Log.i(TAG, "no more frames");
    }

    @Override
    protected void disconnectCamera() {
        mStopWorker = true;
        try {
            mWorker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mStarted) {
            mListener.onCameraViewStopped();
            Log.i(TAG, "camera " + mCameraIndex + " stopped");
        }
    }
}
