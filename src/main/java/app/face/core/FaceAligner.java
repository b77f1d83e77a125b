/*
 * Detects faces in a bitmap with ML Kit, picks the widest one, and warps it into a square crop
 * whose eyes, nose and mouth corners land on a fixed template. The result of detect arrives
 * asynchronously in onDetectionResult, which calls the listener and, for a single face, runs
 * extractLandmarks and then align, which fits the transform with estimateSimilarity. getInstance
 * keeps one shared instance per mode. Every detection on that instance reuses its landmarks,
 * matrix and matrixValues buffers.
 */
package app.face.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FaceAligner {

    /**
     * Target pixel positions of the image-left eye, image-right eye, nose, image-left and
     * image-right mouth corner, matching the order extractLandmarks writes.
     */
    public static final float[] REFERENCE_POINTS_112 = {
            38.2946f, 51.6963f,
            73.5318f, 51.5014f,
            56.0252f, 71.7366f,
            41.5493f, 92.3655f,
            70.7299f, 92.2041f
    };


    /**
     * Each value is exactly twice its REFERENCE_POINTS_112 counterpart, for example 38.2946
     * becomes 76.5892, so the same face layout fills a 224-pixel square.
     */
    public static final float[] REFERENCE_POINTS_224 = {
            76.5892f, 103.3926f,
            147.0636f, 103.0028f,
            112.0504f, 143.4732f,
            83.0986f, 184.7310f,
            141.4598f, 184.4082f
    };

    /**
     * Orders faces by bounding-box width only, so Collections.max with this comparator picks the
     * widest face as the subject.
     */
    public static final Comparator<Face> WIDTH_COMPARATOR =
            (Face f1, Face f2) -> Integer.compare(
                    f1.getBoundingBox().width(),
                    f2.getBoundingBox().width()
            );


    /**
     * Assigned only under the FaceAligner.class lock in getInstance and release; volatile makes a
     * new assignment visible to other threads.
     */
    public volatile static FaceAligner instance;
    public final FaceDetector detector;
    public final int mode;
    public int size = 112;

    public final float[] landmarks = new float[10];
    public final Matrix matrix = new Matrix();
    public final float[] matrixValues = new float[9];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


    public FaceAligner(int mode) {
        this.mode = mode;
        int performanceMode = FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE,
            landmarkMode = FaceDetectorOptions.LANDMARK_MODE_ALL,
            contourMode = FaceDetectorOptions.CONTOUR_MODE_NONE,
            classificationMode = FaceDetectorOptions.CLASSIFICATION_MODE_NONE;
        // mode 0 is rejected; mode 1 also detects contours and classifications; mode 2 outputs 224px faces
        switch (mode) {
            case 0:
                throw new NullPointerException();
            case 1:
                contourMode = FaceDetectorOptions.CONTOUR_MODE_ALL;
                classificationMode = FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
                break;
            case 2:
                size = 224;
                break;
            default:
        }
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(performanceMode)
                        .setLandmarkMode(landmarkMode)
                        .setContourMode(contourMode)
                        .setClassificationMode(classificationMode)
                        .setMinFaceSize(0.2f)
                        .build();
        detector = FaceDetection.getClient(options);
    }

    /**
     * Returns the cached instance when the mode matches. Otherwise it releases the old instance,
     * closing its detector, and builds a new one, so any caller still holding the old reference
     * has a closed detector.
     */
    public static FaceAligner getInstance(int mode) {
        synchronized (FaceAligner.class) {
            if (instance == null || instance.mode != mode) {
                if (instance != null) {
                    instance.release();
                }
                instance = new FaceAligner(mode);
            }
            return instance;
        }
    }

    public final void detect(boolean returnListOfFace, Bitmap bitmap, FaceDetectionListener listener) {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        // On failure only onError is called, with the exception message, which may be null.
        detector.process(image)
                .addOnSuccessListener(faces -> onDetectionResult(listener, bitmap, returnListOfFace, faces))
                .addOnFailureListener(e -> listener.onError(e.getMessage()));
    }

    private void onDetectionResult(FaceDetectionListener listener, Bitmap bitmap, boolean returnListOfFace, List<Face> faces) {
        // With no face, both the single and the list callbacks fire with nulls and a count of 0,
        // whatever returnListOfFace says.
        if (faces.isEmpty()) {
            listener.onFaceDetected(null, null, 0);
            listener.onFaceDetectedMany(null, bitmap);
            return;
        }

        Face face = Collections.max(faces, WIDTH_COMPARATOR);
        if (returnListOfFace) {
            listener.onFaceDetectedMany(faces, bitmap);
        } else {
            listener.onFaceDetected(face, bitmap, faces.size());
            // If any of the five landmarks is missing, onFaceAligned still fires, but with a null
            // bitmap.
            if (extractLandmarks(face, landmarks)) {
                Bitmap alignedBitmap = align(bitmap, landmarks);
                listener.onFaceAligned(face, alignedBitmap);
            } else {
                listener.onFaceAligned(face, null);
            }
        }
    }

    /**
     * Fills out[0..9] with five x,y pairs in REFERENCE_POINTS order and needs at least 10 slots.
     * When a landmark is absent it returns false without touching out.
     */
    public static boolean extractLandmarks(Face face, float[] out) {
        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark nose = face.getLandmark(FaceLandmark.NOSE_BASE);
        FaceLandmark leftMouth = face.getLandmark(FaceLandmark.MOUTH_LEFT);
        FaceLandmark rightMouth = face.getLandmark(FaceLandmark.MOUTH_RIGHT);

        if (leftEye == null || rightEye == null || nose == null || leftMouth == null || rightMouth == null) {
            return false;
        }

        // Landmarks are named for the subject's sides; the template runs from the image's left.
        PointF l1 = rightEye.getPosition();
        PointF l2 = leftEye.getPosition();
        PointF l3 = nose.getPosition();
        PointF l4 = rightMouth.getPosition();
        PointF l5 = leftMouth.getPosition();

        out[0] = l1.x;
        out[1] = l1.y;
        out[2] = l2.x;
        out[3] = l2.y;
        out[4] = l3.x;
        out[5] = l3.y;
        out[6] = l4.x;
        out[7] = l4.y;
        out[8] = l5.x;
        out[9] = l5.y;

        return true;
    }

    public final Bitmap align(Bitmap src, float[] landmarks) {
        if (mode == 2) {
            estimateSimilarity(landmarks, REFERENCE_POINTS_224, this.matrix);
        } else {
            estimateSimilarity(landmarks, REFERENCE_POINTS_112, this.matrix);
        }
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Other modes leave the uncovered area transparent, since a new ARGB_8888 bitmap starts
        // with all-zero pixels.
        if (mode == 2) {
            canvas.drawColor(Color.LTGRAY);
        }
        canvas.drawBitmap(src, matrix, paint);
        return output;
    }

    /**
     * Fits rotation, uniform scale and translation by least squares so the five src points map
     * onto dst. The result goes into outMatrix as [a -b tx; b a ty; 0 0 1]. Both arrays must hold
     * at least 10 floats.
     */
    public final void estimateSimilarity(float[] src, float[] dst, Matrix outMatrix) {
        float srcX = 0, srcY = 0, dstX = 0, dstY = 0;
        for (int i = 0; i < 10; i += 2) {
            srcX += src[i];
            srcY += src[i + 1];
            dstX += dst[i];
            dstY += dst[i + 1];
        }
        srcX /= 5;
        srcY /= 5;
        dstX /= 5;
        dstY /= 5;

        // After centring, a = Σ(x1x2+y1y2)/Σ(x1²+y1²) is the scale times the cosine of the
        // rotation, and b = Σ(x1y2−y1x2)/Σ(x1²+y1²) is the scale times its sine.
        float num = 0, den = 0, b1 = 0;
        for (int i = 0; i < 10; i += 2) {
            float x1 = src[i] - srcX;
            float y1 = src[i + 1] - srcY;
            float x2 = dst[i] - dstX;
            float y2 = dst[i + 1] - dstY;

            num += x1 * x2 + y1 * y2;
            den += x1 * x1 + y1 * y1;
            b1 += x1 * y2 - y1 * x2;
        }

        // den is near zero only when all five source points coincide. No rotation or scale can be
        // fitted then, so the identity is used.
        if (den < 1e-6f) {
            outMatrix.reset();
            return;
        }

        float a = num / den;
        float b = b1 / den;
        // The translation sends the source centroid onto the template centroid. If src equals dst
        // shifted by (10, 0), then a = 1, b = 0 and tx = −10.
        float tx = dstX - (a * srcX - b * srcY);
        float ty = dstY - (b * srcX + a * srcY);

        matrixValues[0] = a;
        matrixValues[1] = -b;
        matrixValues[2] = tx;
        matrixValues[3] = b;
        matrixValues[4] = a;
        matrixValues[5] = ty;
        matrixValues[6] = 0;
        matrixValues[7] = 0;
        matrixValues[8] = 1;

        outMatrix.setValues(matrixValues);
    }

    /**
     * Closes the detector and logs a failure instead of throwing. It then clears the shared slot
     * only if the slot still points here, so a newer instance stays cached.
     */
    public final void release() {
        if (detector != null) {
            try {
                detector.close();
            } catch (Exception e) {
                Log.e("FaceAIDetector", "release error: " + e.toString());
            }
        }
        synchronized (FaceAligner.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
