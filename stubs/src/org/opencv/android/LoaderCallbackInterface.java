package org.opencv.android;

/**
 * Stand-in for OpenCV 3.2's loader callback interface (org.opencv.android), which no served
 * package has: the status codes that OpenCVLoader reports to it.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    /** OpenCV could not be initialised, e.g. the OpenCV Manager app is not installed. */
    int INIT_FAILED = 0xff;

    /**
     * Lacks onPackageInstall, which OpenCV's interface also declares.
     */
    void onManagerConnected(int status);
}
