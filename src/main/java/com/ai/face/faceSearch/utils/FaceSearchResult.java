/*
 * Holds one face search match: the face's box in the frame, its name and score, and a tag and
 * group, all readable and replaceable through plain getters and setters.
 */
package com.ai.face.faceSearch.utils;

import android.graphics.Rect;

import androidx.annotation.Keep;

/**
 * Keeps the class and its members from being stripped or renamed during code shrinking, so the
 * field names stay stable for reflection-based readers.
 */
@Keep
public class FaceSearchResult {
    /**
     * Transient, so the face box is left out of serialized output while name, score, tag and group
     * are kept.
     */
    private transient Rect rect;
    private String faceName;
    private float faceScore;
    private String tag;
    private String group;

    public FaceSearchResult(Rect rect, String faceName, float faceScore, String tag, String group) {
        this.rect = rect;
        this.faceName = faceName;
        this.faceScore = faceScore;
        this.tag = tag;
        this.group = group;
    }

    public String getTag() {
        return tag;
    }

    public String getGroup() {
        return group;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public float getFaceScore() {
        return faceScore;
    }

    public void setFaceScore(float faceScore) {
        this.faceScore = faceScore;
    }

    /**
     * Prints only name and score; rect, tag and group are omitted from the text.
     */
    @Override
    public String toString() {
        return "FaceSearchResult{" +
                "faceName='" + faceName + '\'' +
                ", faceScore=" + faceScore +
                '}';
    }
}
