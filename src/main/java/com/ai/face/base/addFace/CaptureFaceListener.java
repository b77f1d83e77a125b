/*
 * Handles the detector and aligner callbacks for one captured frame during face enrollment,
 * reading and writing the shared state of its CaptureFaceDispose owner. onFaceDetected scores
 * silent liveness on the frame and keeps the best score until it settles. onFaceAligned checks
 * face size, head angles and box stability, and emits a tip code for each rejection. It reports
 * completion once the face has stayed steady and well posed for about a second. Each rejection in
 * onFaceAligned restarts the stability timer and clears the owner's processing flag so the next
 * frame can be handled.
 */
package com.ai.face.base.addFace;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import com.face.libyuv.LibYuv;
import com.google.mlkit.vision.face.Face;
import com.silent.engine.SilentFaceBox;

import app.face.core.FaceDetectionListener;

public final class CaptureFaceListener implements FaceDetectionListener {
    /**
     * Holds the flags, timestamps and callback that both callbacks read and write.
     */
    public final CaptureFaceDispose owner;
    /**
     * This frame's size sets the liveness input and the maximum face width, and the frame is
     * passed back as the third argument of onCompleted.
     */
    public final Bitmap frame;

    public CaptureFaceListener(CaptureFaceDispose owner, Bitmap bitmap) {
        this.owner = owner;
        this.frame = bitmap;
    }

    @Override
    public final void onFaceDetected(Face face, Bitmap bitmap, int faceCount) {
        // A missing face or bitmap emits tip -7, but only when a callback is set. It then restarts
        // the stability timer and tracker and frees the owner for the next frame.
        if (face == null || bitmap == null) {
            AddFaceCallBack addFaceCallBack = this.owner.callBack;
            if (addFaceCallBack != null) {
                addFaceCallBack.onProcessTips(-7);
            }
            CaptureFaceDispose captureFaceDispose = this.owner;
            captureFaceDispose.stableStartTime = 0L;
            captureFaceDispose.stabilityTracker.release();
            this.owner.processing = false;
            return;
        }
        // Silent liveness is only scored until a result has been settled
        if (this.owner.liveDone) {
            return;
        }
        CaptureFaceDispose dispose = this.owner;
        Bitmap frameBitmap = this.frame;
        int width = frameBitmap.getWidth();
        int height = frameBitmap.getHeight();
        Rect boundingBox = face.getBoundingBox();
        // detecting blocks re-entry while a frame is being scored. The finally block clears it even
        // when scoring throws.
        if (dispose.engineReady && !dispose.detecting && !dispose.liveDone) {
            dispose.detecting = true;
            try {
                // The box goes to the engine as left, top, right, bottom in frame pixel
                // coordinates, with 0 as the last argument.
                SilentFaceBox silentFaceBox = new SilentFaceBox(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom, 0.0f);
                // The frame bitmap is converted to NV21 at its full width and height before
                // scoring.
                float live = dispose.liveEngine.detectLiveWithVoting(LibYuv.bitmapToNv21(frameBitmap, width, height), width, height, 0, silentFaceBox);
                // Only the highest score seen so far is kept, so one good frame outweighs later
                // weaker ones.
                if (live > dispose.maxSilentLiveValue) {
                    dispose.maxSilentLiveValue = live;
                }
                // Settle once the score is high enough or one second has passed since the face was first aligned
                if (dispose.maxSilentLiveValue > 0.8d) {
                    dispose.liveDone = true;
                    // Settling rounds the best score to two decimals: 0.8473 × 100 = 84.73, which
                    // rounds to 85 and gives 0.85.
                    dispose.maxSilentLiveValue = Math.round(dispose.maxSilentLiveValue * 100.0f) / 100.0f;
                } else if (dispose.firstAlignTime != 0L && System.currentTimeMillis() - dispose.firstAlignTime > 1000) {
                    dispose.liveDone = true;
                    dispose.maxSilentLiveValue = Math.round(dispose.maxSilentLiveValue * 100.0f) / 100.0f;
                }
                dispose.detecting = false;
            } catch (Exception e) {
                // A scoring exception drops the frame with no score and no tip.
                return;
            } finally {
                dispose.detecting = false;
            }
        }
    }

    @Override
    public final void onFaceAligned(Face face, Bitmap bitmap) {
        CaptureFaceDispose captureFaceDispose = this.owner;
        // Faces narrower than 122 pixels emit tip -9, at most once per 500 ms via lastTipTime, and
        // reset stability.
        if (face.getBoundingBox().width() < 122) {
            if (System.currentTimeMillis() - captureFaceDispose.lastTipTime > 500) {
                captureFaceDispose.callBack.onProcessTips(-9);
                captureFaceDispose.lastTipTime = System.currentTimeMillis();
            }
            captureFaceDispose.stableStartTime = 0L;
            captureFaceDispose.stabilityTracker.release();
            captureFaceDispose.processing = false;
            return;
        }
        // The upper width limit uses integer math. For a 640-pixel frame, 640*4/5 = 512, so faces
        // from 122 to 512 pixels wide continue, and wider ones fall through to tip -8 at the end.
        if (face.getBoundingBox().width() <= (this.frame.getWidth() * 4) / 5) {
            // Tip -10 goes with every accepted-size frame, at most once per 300 ms.
            if (System.currentTimeMillis() - captureFaceDispose.lastTipTime > 300) {
                captureFaceDispose.callBack.onProcessTips(-10);
                captureFaceDispose.lastTipTime = System.currentTimeMillis();
            }
            // firstAlignTime is set once, at the first accepted-size frame, and starts the
            // one-second liveness fallback in onFaceDetected.
            if (captureFaceDispose.firstAlignTime == 0) {
                captureFaceDispose.firstAlignTime = System.currentTimeMillis();
            }
            Bitmap frameBitmap = this.frame;
            int mode = captureFaceDispose.performanceMode;
            // Allowed head angles in degrees for each performance mode
            float minYaw = -7.0f;
            float maxYaw = 7.0f;
            float maxPitch = 7.0f;
            float minPitch = -7.0f;
            float minRoll = -17.0f;
            float maxRoll = 17.0f;
            // Any mode other than FAST, EASY or NO_LIMIT keeps the default limits of ±7 yaw, ±7
            // pitch and ±17 roll.
            if (mode == CaptureFaceDispose.PERFORMANCE_MODE_FAST) {
                minYaw = -9.0f;
                maxYaw = 9.0f;
                maxPitch = 9.0f;
                minPitch = -9.0f;
                minRoll = -20.0f;
                maxRoll = 20.0f;
            } else if (mode == CaptureFaceDispose.PERFORMANCE_MODE_EASY) {
                minYaw = -15.0f;
                maxYaw = 15.0f;
                maxPitch = 19.0f;
                minPitch = -19.0f;
                minRoll = -23.0f;
                maxRoll = 23.0f;
            } else if (mode == CaptureFaceDispose.PERFORMANCE_MODE_NO_LIMIT) {
                minYaw = -30.0f;
                maxYaw = 30.0f;
                maxPitch = 30.0f;
                minPitch = -30.0f;
                minRoll = -33.0f;
                maxRoll = 33.0f;
            }
            // In ML Kit angles Y is yaw, Z roll and X pitch. Each out-of-range angle emits its own
            // tip: 31/32 for yaw, 35 for either roll side, 34/33 for pitch. It then restarts
            // stability and sets nextDisposeTime 333 ms ahead.
            if (face.getHeadEulerAngleY() < minYaw) {
                captureFaceDispose.callBack.onProcessTips(31);
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.stabilityTracker.release();
                captureFaceDispose.nextDisposeTime = System.currentTimeMillis() + 333;
                captureFaceDispose.processing = false;
                return;
            }
            if (face.getHeadEulerAngleY() > maxYaw) {
                captureFaceDispose.callBack.onProcessTips(32);
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.stabilityTracker.release();
                captureFaceDispose.nextDisposeTime = System.currentTimeMillis() + 333;
                captureFaceDispose.processing = false;
                return;
            }
            if (face.getHeadEulerAngleZ() < minRoll) {
                captureFaceDispose.callBack.onProcessTips(35);
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.stabilityTracker.release();
                captureFaceDispose.nextDisposeTime = System.currentTimeMillis() + 333;
                captureFaceDispose.processing = false;
                return;
            }
            if (face.getHeadEulerAngleZ() > maxRoll) {
                captureFaceDispose.callBack.onProcessTips(35);
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.stabilityTracker.release();
                captureFaceDispose.nextDisposeTime = System.currentTimeMillis() + 333;
                captureFaceDispose.processing = false;
                return;
            }
            if (face.getHeadEulerAngleX() < minPitch) {
                captureFaceDispose.callBack.onProcessTips(34);
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.stabilityTracker.release();
                captureFaceDispose.nextDisposeTime = System.currentTimeMillis() + 333;
                captureFaceDispose.processing = false;
                return;
            }
            if (face.getHeadEulerAngleX() > maxPitch) {
                captureFaceDispose.callBack.onProcessTips(33);
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.stabilityTracker.release();
                captureFaceDispose.nextDisposeTime = System.currentTimeMillis() + 333;
                captureFaceDispose.processing = false;
                return;
            }
            Rect boundingBox = face.getBoundingBox();
            // The tracker gets the box and a monotonic timestamp. A result of 3 emits tip 37, 1
            // only restarts the timer, and any other value counts toward stability. Unlike the
            // angle failures, these paths keep the tracker's history.
            int motionState = captureFaceDispose.stabilityTracker.track(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom, SystemClock.elapsedRealtime());
            if (motionState == 3) {
                captureFaceDispose.callBack.onProcessTips(37);
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.processing = false;
                return;
            }
            // Tip 30 is sent for every frame that passes the angle checks and is not in state 3.
            captureFaceDispose.callBack.onProcessTips(30);
            if (motionState == 1) {
                captureFaceDispose.stableStartTime = 0L;
                captureFaceDispose.processing = false;
                return;
            }
            // Stable time uses elapsedRealtime, so wall-clock changes cannot shorten or stretch
            // the one-second hold.
            if (captureFaceDispose.stableStartTime == 0) {
                captureFaceDispose.stableStartTime = SystemClock.elapsedRealtime();
            }
            // The face has to stay stable for about a second before capture completes
            if (SystemClock.elapsedRealtime() - captureFaceDispose.stableStartTime <= 999) {
                captureFaceDispose.processing = false;
                return;
            }
            captureFaceDispose.stableStartTime = 0L;
            // Completion reports the best liveness score so far, which may not yet be settled,
            // with the detector bitmap and the original frame. finished is set only when both
            // bitmap and callback exist.
            if (bitmap != null && captureFaceDispose.callBack != null) {
                captureFaceDispose.finished = true;
                captureFaceDispose.callBack.onCompleted(bitmap, captureFaceDispose.maxSilentLiveValue, frameBitmap);
            }
            captureFaceDispose.processing = false;
            return;
        }
        // This point is reached only when the face is wider than four fifths of the frame. It
        // emits tip -8 at most every 500 ms and resets stability.
        if (System.currentTimeMillis() - captureFaceDispose.lastTipTime > 500) {
            captureFaceDispose.callBack.onProcessTips(-8);
            captureFaceDispose.lastTipTime = System.currentTimeMillis();
        }
        captureFaceDispose.stableStartTime = 0L;
        captureFaceDispose.stabilityTracker.release();
        captureFaceDispose.processing = false;
    }

    @Override
    public final void onError(String error) {
        // Errors emit no tip; they only reset stability and free the owner.
        CaptureFaceDispose captureFaceDispose = this.owner;
        captureFaceDispose.stableStartTime = 0L;
        captureFaceDispose.stabilityTracker.release();
        this.owner.processing = false;
    }
}
