// Stand-in for the ML Kit face-detection API (com.google.mlkit:face-detection is not available
// here); the detector computes its results from the pixels. See FaceAnalyzer for the rules.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.Collections;
import java.util.List;

/** A polyline in image pixels. Lip contours run left to right with an odd number of points. */
public class FaceContour {
    public static final int FACE = 1;
    public static final int UPPER_LIP_TOP = 9;
    public static final int UPPER_LIP_BOTTOM = 10;
    public static final int LOWER_LIP_TOP = 11;
    public static final int LOWER_LIP_BOTTOM = 12;

    private final int type;
    private final List<PointF> points;

    FaceContour(int type, List<PointF> points) {
        this.type = type;
        this.points = Collections.unmodifiableList(points);
    }

    public int getFaceContourType() { return type; }
    public List<PointF> getPoints() { return points; }

    @Override
    public String toString() { return "FaceContour{type=" + type + ", points=" + points + "}"; }
}
