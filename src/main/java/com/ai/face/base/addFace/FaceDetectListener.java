/*
 * Receives the FaceAligner results for one frame given to AddFaceDispose.dispose and turns them
 * into tips, a liveness score and the final enrollment result, all written back into the owning
 * dispose object. onFaceDetected scores liveness with the silent-live engine and keeps the best
 * score. onFaceAligned checks face size and head angles, then waits for about one second of
 * passing frames before calling both onCompleted overloads. Every return path of onFaceAligned
 * clears dispose.processing, which lets the next frame in.
 */
package com.ai.face.base.addFace;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.face.libyuv.LibYuv;
import com.google.mlkit.vision.face.Face;
import com.silent.engine.SilentFaceBox;

import app.face.core.FaceDetectionListener;

public final class FaceDetectListener implements FaceDetectionListener {

    /**
     * The frame given to dispose, reported as the original image; in onFaceAligned a parameter of
     * the same name shadows it and becomes the face image.
     */
    public final Bitmap bitmap;
    public final AddFaceDispose dispose;

    public FaceDetectListener(AddFaceDispose dispose, Bitmap bitmap) {
        this.dispose = dispose;
        this.bitmap = bitmap;
    }

    @Override
    public final void onFaceAligned(Face face, Bitmap bitmap) {
        // Faces narrower than 122 px give tip -9, at most once per 500 ms via lastTipTime, but
        // processing is cleared every time.
        if (face.getBoundingBox().width() < 122) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callBack.onProcessTips(-9);
                dispose.lastTipTime = System.currentTimeMillis();
            }
            dispose.processing = false;
            return;
        }
        // Too wide means more than four fifths of the frame width in integer maths: a 720 px frame
        // gives 576, so a 577 px face yields tip -8.
        if (face.getBoundingBox().width() > this.bitmap.getWidth() * 4 / 5) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callBack.onProcessTips(-8);
                dispose.lastTipTime = System.currentTimeMillis();
            }
            dispose.processing = false;
            return;
        }
        // A fitting size gives tip -10 at most every 300 ms, and firstAlignTime records the first
        // such frame, which starts the 2 s liveness window.
        if (System.currentTimeMillis() - dispose.lastTipTime > 300) {
            dispose.callBack.onProcessTips(-10);
            dispose.lastTipTime = System.currentTimeMillis();
        }
        if (dispose.firstAlignTime == 0L) {
            dispose.firstAlignTime = System.currentTimeMillis();
        }
        // The defaults (±7 on Y and X, ±17 on Z) apply to ACCURATE and to any mode value not
        // matched below.
        float headEulerAngleYMax = 7F;
        float headEulerAngleYMin = -7F;
        float headEulerAngleXMax = 7F;
        float headEulerAngleXMin = -7F;
        float headEulerAngleZMin = -17F;
        float headEulerAngleZMax = 17F;
        if (dispose.performanceMode == AddFaceDispose.PERFORMANCE_MODE_FAST) {
            headEulerAngleYMax = 9F;
            headEulerAngleYMin = -9F;
            headEulerAngleXMax = 9F;
            headEulerAngleXMin = -9F;
            headEulerAngleZMax = 20F;
            headEulerAngleZMin = -20F;
        } else if (dispose.performanceMode == AddFaceDispose.PERFORMANCE_MODE_EASY) {
            headEulerAngleYMax = 15F;
            headEulerAngleYMin = -15F;
            headEulerAngleXMax = 19F;
            headEulerAngleXMin = -19F;
            headEulerAngleZMax = 23F;
            headEulerAngleZMin = -23F;
        } else if (dispose.performanceMode == AddFaceDispose.PERFORMANCE_MODE_NO_LIMIT) {
            headEulerAngleYMax = 30F;
            headEulerAngleYMin = -30F;
            headEulerAngleXMax = 30F;
            headEulerAngleXMin = -30F;
            headEulerAngleZMax = 33F;
            headEulerAngleZMin = -33F;
        }
        // Each failed angle sends its tip unthrottled, restarts the stillness timer and skips
        // frames for 333 ms. Y low gives 31 and Y high 32, X low 34 and X high 33, and Z either
        // way 35; for example, Y = 16 in EASY mode gives 32.
        if (face.getHeadEulerAngleY() < headEulerAngleYMin) {
            dispose.callBack.onProcessTips(31);
            dispose.stableStartTime = 0L;
            dispose.nextDisposeTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleY() > headEulerAngleYMax) {
            dispose.callBack.onProcessTips(32);
            dispose.stableStartTime = 0L;
            dispose.nextDisposeTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleZ() < headEulerAngleZMin) {
            dispose.callBack.onProcessTips(35);
            dispose.stableStartTime = 0L;
            dispose.nextDisposeTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleZ() > headEulerAngleZMax) {
            dispose.callBack.onProcessTips(35);
            dispose.stableStartTime = 0L;
            dispose.nextDisposeTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleX() < headEulerAngleXMin) {
            dispose.callBack.onProcessTips(34);
            dispose.stableStartTime = 0L;
            dispose.nextDisposeTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleX() > headEulerAngleXMax) {
            dispose.callBack.onProcessTips(33);
            dispose.stableStartTime = 0L;
            dispose.nextDisposeTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        // 角度合格，保持不动超过约1秒后输出结果
        dispose.callBack.onProcessTips(30);
        // The stillness timer starts on the first passing frame and is reset only by an angle
        // failure; size failures leave it running.
        if (dispose.stableStartTime == 0L) {
            dispose.stableStartTime = System.currentTimeMillis();
        }
        // After more than 999 ms, finished stops further frames, and both overloads get whatever
        // score has been reached, 0.01 if none.
        if (System.currentTimeMillis() - dispose.stableStartTime > 999) {
            dispose.stableStartTime = 0L;
            // With a null callBack or aligned bitmap nothing completes, and the timer restarts on
            // the next passing frame.
            if (bitmap != null && dispose.callBack != null) {
                dispose.finished = true;
                dispose.callBack.onCompleted(bitmap, dispose.maxSilentLiveValue);
                dispose.callBack.onCompleted(bitmap, dispose.maxSilentLiveValue, this.bitmap);
            }
            dispose.processing = false;
            return;
        }
        dispose.processing = false;
    }

    @Override
    public final void onFaceDetected(Face face, Bitmap originalBitmap, int faceCount) {
        // No face or no frame gives tip -7.
        if (face == null || originalBitmap == null) {
            if (dispose.callBack != null) {
                dispose.callBack.onProcessTips(-7);
            }
            dispose.processing = false;
            return;
        }
        // Once liveness is settled, this method does nothing more for the frame.
        if (dispose.liveDone) {
            return;
        }
        {
            // 静默活体检测
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final Rect bbox = face.getBoundingBox();
            // detecting stops a second frame from scoring while one is running; the box is the
            // face bounds in frame pixels, and the frame is converted to NV21 at its own size.
            if (dispose.engineReady && !dispose.detecting && !dispose.liveDone) {
                dispose.detecting = true;
                try {
                    final SilentFaceBox faceBox = new SilentFaceBox(
                            bbox.left,
                            bbox.top,
                            bbox.right,
                            bbox.bottom,
                            0f
                    );
                    float live = dispose.liveEngine.detectLiveWithVoting(
                            LibYuv.bitmapToNv21(this.bitmap, width, height),
                            width, height,
                            0,
                            faceBox
                    );
                    // Only the highest score across frames is kept.
                    if (live > dispose.maxSilentLiveValue) {
                        dispose.maxSilentLiveValue = live;
                    }
                    // Scoring stops once the best score exceeds 0.8, or 2 s after firstAlignTime
                    // (not before a face has been aligned). The score is rounded to two decimals,
                    // e.g. 0.8567 becomes 0.86.
                    if (dispose.maxSilentLiveValue > 0.8) {
                        dispose.liveDone = true;
                        dispose.maxSilentLiveValue =
                                (float) (Math.round(dispose.maxSilentLiveValue * 100)) / 100F;
                    } else {
                        if (dispose.firstAlignTime != 0L && System.currentTimeMillis() - dispose.firstAlignTime > 2000) {
                            dispose.liveDone = true;
                            dispose.maxSilentLiveValue =
                                    (float) (Math.round(dispose.maxSilentLiveValue * 100)) / 100F;
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    // A scoring exception is swallowed, and clearing detecting here lets the next
                    // frame try again.
                    dispose.detecting = false;
                }
            }
        }
    }

    /**
     * Aligner errors give no tip and leave the dispose state unchanged.
     */
    @Override
    public final void onError(String error) {
    }

}
