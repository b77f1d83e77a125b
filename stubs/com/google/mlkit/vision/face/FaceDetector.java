// Stand-in for the ML Kit face-detection API (com.google.mlkit:face-detection is not available
// here); the detector computes its results from the pixels. See FaceAnalyzer for the rules.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.List;

/**
 * Runs FaceAnalyzer on the image's bitmap. The work is done synchronously inside process(); the
 * returned Task is already complete, and its listeners run on the main thread as usual for Tasks.
 */
public class FaceDetector implements Closeable {
    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Succeeds with the faces (empty list if none); fails on any error or after close(). */
    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("detector closed"));
        try {
            return Tasks.forResult(detect(image));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private List<Face> detect(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            throw new IllegalArgumentException("stand-in face detector only reads bitmap images");
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int rot = Math.floorMod(image.getRotationDegrees(), 360);
        if (rot == 0) return FaceAnalyzer.detect(px, w, h, options);
        if (rot % 90 != 0) throw new IllegalArgumentException("rotation " + rot);
        // Turn the pixels clockwise by rot so coordinates refer to the upright image, as ML Kit's do.
        int uw = rot == 180 ? w : h, uh = rot == 180 ? h : w;
        int[] up = new int[w * h];
        for (int v = 0; v < uh; v++) {
            for (int u = 0; u < uw; u++) {
                int x = rot == 90 ? v : rot == 180 ? w - 1 - u : w - 1 - v;
                int y = rot == 90 ? h - 1 - u : rot == 180 ? h - 1 - v : u;
                up[v * uw + u] = px[y * w + x];
            }
        }
        return FaceAnalyzer.detect(up, uw, uh, options);
    }
}
