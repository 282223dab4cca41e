#include <jni.h>

#include <algorithm>
#include <cmath>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/video/tracking.hpp>

/**
 * Optical flow per region of interest for MainActivity.doFlow.
 *
 * matAddrGr1 and matAddrGr2 are cv::Mat* of the current and the previous gray frame. cPositions
 * holds cSize ROI centres (x, y in frame pixels); each ROI is pWidth x pHeight, clipped to the
 * frame. type 0 is dense Farneback flow from the previous to the current frame.
 *
 * For cursor i the result holds, at [i * flowSize, (i + 1) * flowSize): mean dx (+ right),
 * mean dy (+ down), mean magnitude, then the share of the summed magnitude in each of
 * flowSize - 3 equal direction sectors, starting at 0 rad of atan2(dy, dx) in image axes.
 */
extern "C" JNIEXPORT jfloatArray JNICALL
Java_com_example_cagan_myapplication_MainActivity_doFlow(JNIEnv *env, jobject /* this */,
                                                         jlong matAddrGr1, jlong matAddrGr2,
                                                         jint cSize, jint flowSize,
                                                         jfloatArray cPositions, jint pWidth,
                                                         jint pHeight, jint /* type */) {
    std::vector<float> result(cSize * flowSize, 0.0f);
    jfloatArray out = env->NewFloatArray(cSize * flowSize);
    if (cSize <= 0) return out;

    const cv::Mat &current = *reinterpret_cast<cv::Mat *>(matAddrGr1);
    const cv::Mat &previous = *reinterpret_cast<cv::Mat *>(matAddrGr2);
    cv::Mat flow;
    cv::calcOpticalFlowFarneback(previous, current, flow, 0.5, 3, 15, 3, 5, 1.2, 0);

    std::vector<float> positions(cSize * 2);
    env->GetFloatArrayRegion(cPositions, 0, cSize * 2, positions.data());

    const int sectors = flowSize - 3;
    const cv::Rect frame(0, 0, flow.cols, flow.rows);
    for (int i = 0; i < cSize; i++) {
        cv::Rect roi(cvRound(positions[2 * i] - pWidth / 2.0f),
                     cvRound(positions[2 * i + 1] - pHeight / 2.0f), pWidth, pHeight);
        roi &= frame;
        if (roi.area() == 0) continue;

        float *values = &result[i * flowSize];
        std::vector<double> sectorSum(std::max(sectors, 0), 0.0);
        double sumX = 0, sumY = 0, sumMag = 0;
        for (int y = roi.y; y < roi.y + roi.height; y++) {
            const cv::Point2f *row = flow.ptr<cv::Point2f>(y);
            for (int x = roi.x; x < roi.x + roi.width; x++) {
                const float dx = row[x].x, dy = row[x].y;
                const double mag = std::sqrt(dx * dx + dy * dy);
                sumX += dx;
                sumY += dy;
                sumMag += mag;
                if (sectors > 0) {
                    double angle = std::atan2(dy, dx);
                    if (angle < 0) angle += 2 * CV_PI;
                    int sector = static_cast<int>(angle / (2 * CV_PI) * sectors);
                    sectorSum[std::min(sector, sectors - 1)] += mag;
                }
            }
        }
        const double count = roi.area();
        values[0] = static_cast<float>(sumX / count);
        values[1] = static_cast<float>(sumY / count);
        values[2] = static_cast<float>(sumMag / count);
        for (int s = 0; s < sectors && sumMag > 0; s++) {
            values[3 + s] = static_cast<float>(sectorSum[s] / sumMag);
        }
    }
    env->SetFloatArrayRegion(out, 0, cSize * flowSize, result.data());
    return out;
}
