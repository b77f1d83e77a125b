// Stand-in for the ML Kit face-detection API (com.google.mlkit:face-detection is not available
// here); the detector computes its results from the pixels. See FaceAnalyzer for the rules.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One detected face. Landmarks, contours and probabilities are only filled in when the matching
 * option mode is ALL (and the feature was found); otherwise they are null or empty.
 */
public class Face {
    final Rect boundingBox;
    float eulerX, eulerY, eulerZ;
    Float smilingProbability, leftEyeOpenProbability, rightEyeOpenProbability;
    final Map<Integer, FaceLandmark> landmarks = new TreeMap<>();
    final List<FaceContour> contours = new ArrayList<>();

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() { return boundingBox; }

    /** Always null: the stand-in does not track faces across frames. */
    public Integer getTrackingId() { return null; }

    /** Pitch in degrees: positive when the features sit higher in the face than normal (head up). */
    public float getHeadEulerAngleX() { return eulerX; }

    /** Yaw in degrees: positive when the features are shifted toward larger image x. */
    public float getHeadEulerAngleY() { return eulerY; }

    /** Roll in degrees: the eye line's angle in image coordinates (y down), i.e. clockwise on screen. */
    public float getHeadEulerAngleZ() { return eulerZ; }

    public Float getSmilingProbability() { return smilingProbability; }
    public Float getLeftEyeOpenProbability() { return leftEyeOpenProbability; }
    public Float getRightEyeOpenProbability() { return rightEyeOpenProbability; }

    public FaceLandmark getLandmark(int type) { return landmarks.get(type); }

    public List<FaceLandmark> getAllLandmarks() {
        return Collections.unmodifiableList(new ArrayList<>(landmarks.values()));
    }

    public FaceContour getContour(int type) {
        for (FaceContour c : contours) {
            if (c.getFaceContourType() == type) return c;
        }
        return null;
    }

    public List<FaceContour> getAllContours() { return Collections.unmodifiableList(contours); }

    @Override
    public String toString() {
        return "Face{box=" + boundingBox + ", x=" + eulerX + ", y=" + eulerY + ", z=" + eulerZ
                + ", smile=" + smilingProbability + ", eyes=" + leftEyeOpenProbability + "/"
                + rightEyeOpenProbability + ", landmarks=" + landmarks.values() + "}";
    }
}
