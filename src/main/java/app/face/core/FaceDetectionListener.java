/*
 * Callbacks that FaceAligner calls after detection; onFaceDetectedMany defaults to a no-op, so
 * only list-mode users need to override it.
 */
package app.face.core;

import android.graphics.Bitmap;

import com.google.mlkit.vision.face.Face;

import java.util.List;

public interface FaceDetectionListener {

    void onFaceDetected(Face face, Bitmap originalBitmap, int numFace);

    void onFaceAligned(Face face, Bitmap alignedBitmap);

    default void onFaceDetectedMany(List<Face> faces, Bitmap originalBitmap) {}

    void onError(String error);

}
