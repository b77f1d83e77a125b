// Stand-in for the ML Kit face-detection API (com.google.mlkit:face-detection is not available
// here); the detector computes its results from the pixels. See FaceAnalyzer for the rules.
package com.google.mlkit.vision.face;

/** Entry point: hands out detectors. */
public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient() {
        return new FaceDetector(new FaceDetectorOptions.Builder().build());
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
