// Stand-in for the silent-liveness library's face box: the face rectangle (pixel coordinates of
// the frame, right/bottom exclusive) and a detector confidence, as handed to SilentLiveEngine.
package com.silent.engine;

public final class SilentFaceBox {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final float confidence;

    public SilentFaceBox(int left, int top, int right, int bottom, float confidence) {
        this((float) left, (float) top, (float) right, (float) bottom, confidence);
    }

    public SilentFaceBox(float left, float top, float right, float bottom, float confidence) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.confidence = confidence;
    }
}
