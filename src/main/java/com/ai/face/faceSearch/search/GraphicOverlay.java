/*
 * Draws a green box and a red name-and-score label over a camera preview for each face search
 * result. setCameraInfo stores the preview size and mirror flag, then posts updateTransformation;
 * onLayout reruns it when the view's bounds change. updateTransformation derives one uniform scale
 * plus centering offsets, and onDraw maps each result rectangle through an optional horizontal
 * flip, that scale and those offsets. drawRect swaps in a new result list and schedules a redraw,
 * while clearRect empties the current list in place.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {
    public final Paint strokePaint;
    public final Paint textPaint;
    /**
     * drawRect stores the caller's list reference rather than a copy, so clearRect also empties
     * the list the caller handed in.
     */
    public List<FaceSearchResult> faceResults = new ArrayList<>();
    public boolean mirror = true;
    public int previewWidth;
    public int previewHeight;

    /**
     * Set only by updateTransformation; they stay at identity values until both the preview size
     * and the view size are non-zero.
     */
    public float scale = 1.0f;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    /**
     * Chooses which preview dimension onDraw mirrors against, because a portrait view treats the
     * preview's width and height as swapped.
     */
    public boolean isPortrait = true;

    public GraphicOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        strokePaint = new Paint();
        strokePaint.setColor(Color.GREEN);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.0f);

        textPaint = new Paint();
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(36f);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public final void setCameraInfo(int width, int height, boolean mirror) {
        this.previewWidth = width;
        this.previewHeight = height;
        this.mirror = mirror;
        // Posting runs the calculation after pending layout, when getWidth and getHeight are more
        // likely to be non-zero; if they are still zero, onLayout recomputes once the size
        // changes.
        post(this::updateTransformation);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateTransformation();
        }
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // drawRect may assign null, so both null and an empty list skip drawing.
        if (faceResults == null || faceResults.isEmpty()) return;

        for (FaceSearchResult result : faceResults) {
            Rect rect = result.getRect();
            if (rect == null) continue;

            float displayLeft = rect.left;
            float displayRight = rect.right;
            // The flip reflects x about the rotated preview width. With a portrait previewHeight
            // of 480, left 100 and right 200 become 380 and 280.
            if (mirror) {
                if (isPortrait) {
                    displayLeft = previewHeight - rect.left;
                    displayRight = previewHeight - rect.right;
                } else {
                    displayLeft = previewWidth - rect.left;
                    displayRight = previewWidth - rect.right;
                }
            }

            float left   = displayLeft * scale + offsetX;
            float top    = rect.top * scale + offsetY;
            float right  = displayRight * scale + offsetX;
            float bottom = rect.bottom * scale + offsetY;
            // Mirroring leaves left greater than right, so min and max restore a well-formed
            // rectangle before drawing.
            RectF rectF = new RectF(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));

            strokePaint.setColor(Color.GREEN);
            canvas.drawRect(rectF, strokePaint);
            if (!TextUtils.isEmpty(result.getFaceName())) {
                // Replaces the ".jpg" text in the name with a space, then draws "name,score" 10 px
                // above the box, clamping x to at least 0 and the baseline to at least 50 so the
                // label stays on screen.
                String name = result.getFaceName().replace(".jpg", " ");
                canvas.drawText(name + "," + result.getFaceScore(), Math.max(rectF.left, 0), Math.max(rectF.top - 10, 50), textPaint);
            }
        }
    }

    public final void drawRect(List<FaceSearchResult> faceResults) {
        this.faceResults = faceResults;
        this.postInvalidate();
    }

    public final void clearRect() {
        if (faceResults != null) faceResults.clear();
        this.postInvalidate();
    }

    public final void updateTransformation() {
        // Any zero size would make the scale infinite or undefined, so the previous scale and
        // offsets are kept until all four sizes are known.
        if (previewWidth == 0 || previewHeight == 0 || getWidth() == 0 || getHeight() == 0) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // A taller-than-wide view swaps the preview dimensions, which treats the camera frame as
        // rotated by 90 degrees.
        isPortrait = viewHeight > viewWidth;
        float cameraWidth = isPortrait ? previewHeight : previewWidth;
        float cameraHeight = isPortrait ? previewWidth : previewHeight;

        float scaleX = viewWidth / cameraWidth;
        float scaleY = viewHeight / cameraHeight;

        // Taking the smaller ratio fits the whole frame inside the view. For a 1080x1920 view and
        // a 640x480 preview, the portrait sizes are 480x640, scaleX is 2.25 and scaleY is 3.0, so
        // the scale is 2.25. The frame becomes 1080x1440, giving offsetX 0 and offsetY 240.
        scale = Math.min(scaleX, scaleY);

        float scaledCameraWidth = cameraWidth * scale;
        float scaledCameraHeight = cameraHeight * scale;

        offsetX = (viewWidth - scaledCameraWidth) / 2f;
        offsetY = (viewHeight - scaledCameraHeight) / 2f;
    }
}
