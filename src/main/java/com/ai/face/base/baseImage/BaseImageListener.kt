/*
 * Runs a liveness-and-pose check on the bitmap passed at construction, keeping all progress in the
 * shared BaseImageDispose. onFaceAligned checks face size and head angles, starts the liveness
 * clock on the first frame of acceptable size, and fires onCompleted once the pose has held for
 * over 888 ms. onFaceDetected runs the silent liveness engine on the same bitmap and keeps the
 * highest score. The detecting and processing flags gate re-entry, and done stops further scoring.
 * startTime links the two callbacks, so the 2000 ms liveness timeout counts only from
 * onFaceAligned's first accepted frame.
 */
package com.ai.face.base.baseImage

import android.graphics.Bitmap
import android.graphics.Rect
import app.face.core.FaceBitmapUtils
import app.face.core.FaceDetectionListener
import com.face.libyuv.LibYuv
import com.google.mlkit.vision.face.Face
import com.silent.engine.SilentFaceBox
import kotlin.math.roundToInt

class BaseImageListener(val dispose: BaseImageDispose, val bitmap: Bitmap) : FaceDetectionListener {
    /**
     * Scores liveness on the constructor's bitmap, not on originalBitmap, passing face's bounding
     * box against that bitmap's width and height.
     */
    override fun onFaceDetected(
        face: Face?,
        originalBitmap: Bitmap?,
        numFace: Int
    ) {
        // 首先做空值安全检查
        if (face != null && originalBitmap != null) {
            val mWidth: Int = bitmap.getWidth()
            val mHeight = bitmap.getHeight()
            val mFaceRect: Rect = face.getBoundingBox()
            // Returns without scoring while the engine isn't ready, a score is in progress, or a
            // verdict is already reached.
            if (!dispose.engineReady || dispose.detecting || this.dispose.done) {
                return
            }
            // Set before the native calls so a concurrent callback hits the guard; finally clears
            // it even when conversion or scoring throws.
            dispose.detecting = true


            try {
                val faceBox =
                    SilentFaceBox(
                        mFaceRect.left,
                        mFaceRect.top,
                        mFaceRect.right,
                        mFaceRect.bottom,
                        0f
                    )
                val nv21 = LibYuv.bitmapToNv21(
                    bitmap,
                    mWidth,
                    mHeight
                )
                val score = dispose.engine.detectLive(
                    nv21,
                    mWidth,
                    mHeight,
                    0,
                    faceBox
                )
                // === 核心逻辑：仅收集当前图的活体分 ===
                if (score > dispose.maxSilentLiveValue) {
                    // Only the best score across frames is kept, so one strong frame decides.
                    dispose.maxSilentLiveValue = score
                }
                // === 最终判定逻辑（增加超时强制兜底） ===
                val isScoreReady = dispose.maxSilentLiveValue > 0.8
                //这里加上超时判读
                if (isScoreReady){
                    // Above 0.8, scoring ends at once and the stored value is rounded to two
                    // decimals, e.g. 0.8367 → 83.67 → 84 → 0.84.
                    dispose.done=true
                    dispose.maxSilentLiveValue = (dispose.maxSilentLiveValue*100).roundToInt() / 100f
                }else{
                    // The 2000 ms window opens with the first aligned frame, not before it.
                    if (dispose.startTime != 0L && System.currentTimeMillis() - dispose.startTime > 2000) {
                        // After 2000 ms without such a frame, scoring stops anyway and keeps
                        // whatever best score it has.
                        dispose.done=true
                        dispose.maxSilentLiveValue = (dispose.maxSilentLiveValue*100).roundToInt() / 100f
                    }
                }
                dispose.detecting = false
            } catch (e: Exception) {
                // 忽略异常
            } finally {
                // 重置检测标志
                dispose.detecting = false
            }
        } else {
            // 处理 null 值的情况
            dispose.callback?.onProcessTips(-7)
            // A null face or bitmap emits tip -7 and releases processing for the next frame.
            dispose.processing = false
        }
    }
    /**
     * Every return path clears dispose.processing, so the caller may hand over another frame after
     * each call.
     */
    override fun onFaceAligned(face: Face, alignedBitmap: Bitmap?) {
        // A missing landmark leaves no aligned face; the frame is dropped.
        if (alignedBitmap == null) {
            dispose.processing = false
            return
        }
        // Faces under 122 px wide get tip -9, throttled to once per 500 ms through lastTipTime.
        if (face.boundingBox.width() < 122) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback.onProcessTips(-9) //人脸太小了
                dispose.lastTipTime = System.currentTimeMillis()
            }
            dispose.processing = false
            return
        }

        // The upper bound is four fifths of the bitmap width in integer maths: a 720 px bitmap
        // rejects faces wider than 576 px.
        if (face.boundingBox.width() > bitmap.width*4/5) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback.onProcessTips(-8) //人脸太大了
                dispose.lastTipTime = System.currentTimeMillis()
            }
            dispose.processing = false
            return
        }
        // Tip -10 shares lastTipTime with the size tips, so it also delays them.
        if (System.currentTimeMillis() - dispose.lastTipTime > 300) {
            dispose.callback.onProcessTips(-10)
            dispose.lastTipTime = System.currentTimeMillis()
        }
        // Set only once, so onFaceDetected's timeout starts at the first frame that passes the
        // size checks.
        if (dispose.startTime == 0L) dispose.startTime = System.currentTimeMillis()
        // 明亮度
        dispose.brightness = FaceBitmapUtils.calculateBrightness(alignedBitmap, alignedBitmap.width, alignedBitmap.height)

        // These defaults hold when performanceMode matches none of the cases below; e.g. yaw -8
        // fails ±7 but passes PERFORMANCE_MODE_FAST's ±9.
        var minYaw = -7f
        var maxYaw = 7f
        var maxPitch = 7f
        var minPitch = -7f
        var minRoll = -17.0f
        var maxRoll = 17.0f

        when (dispose.performanceMode) {
            BaseImageDispose.PERFORMANCE_MODE_FAST -> {
                minYaw = -9f
                maxYaw = 9f
                maxPitch = 9f
                minPitch = -9f
                minRoll = -20f
                maxRoll = 20f
            }
            BaseImageDispose.PERFORMANCE_MODE_EASY -> {
                minYaw = -15f
                maxYaw = 15f
                maxPitch = 19f
                minPitch = -19f
                minRoll = -23f
                maxRoll = 23f
            }
            BaseImageDispose.PERFORMANCE_MODE_NO_LIMIT -> {
                minYaw = -30f
                maxYaw = 30f
                maxPitch = 30f
                minPitch = -30f
                minRoll = -33f
                maxRoll = 33f
            }
        }

        // Yaw, then roll, then pitch are checked, and only the first failure is reported; each
        // failure resets the hold timer and pushes cooldownUntil 333 ms ahead.
        if (face.headEulerAngleY < minYaw) {
            dispose.callback.onProcessTips(32) //左转头
            dispose.stableSince = 0L
            dispose.cooldownUntil = System.currentTimeMillis() + 333
            dispose.processing = false
            return
        }

        if (face.headEulerAngleY > maxYaw) {
            dispose.callback.onProcessTips(31) //右转头
            dispose.stableSince = 0L
            dispose.cooldownUntil = System.currentTimeMillis() + 333
            dispose.processing = false
            return
        }
        if (face.headEulerAngleZ < minRoll) {
            dispose.callback.onProcessTips(35) //请扶正头部
            dispose.stableSince = 0L
            dispose.cooldownUntil = System.currentTimeMillis() + 333
            dispose.processing = false
            return
        }

        if (face.headEulerAngleZ > maxRoll) {
            dispose.callback.onProcessTips(35) //请扶正头部
            dispose.stableSince = 0L
            dispose.cooldownUntil = System.currentTimeMillis() + 333
            dispose.processing = false
            return
        }

        if (face.headEulerAngleX < minPitch) {
            dispose.callback.onProcessTips(34) //请抬头
            dispose.stableSince = 0L
            dispose.cooldownUntil = System.currentTimeMillis() + 333
            dispose.processing = false
            return
        }

        if (face.headEulerAngleX > maxPitch) {
            dispose.callback.onProcessTips(33) //低头
            dispose.stableSince = 0L
            dispose.cooldownUntil = System.currentTimeMillis() + 333
            dispose.processing = false
            return
        }

        // Tip 30 goes out on every in-range frame, unthrottled.
        dispose.callback.onProcessTips(30) //保持不动
        if (dispose.stableSince == 0L) {
            dispose.stableSince = System.currentTimeMillis()
        }

        // Completion needs more than 888 ms of consecutive in-range frames; clearing stableSince
        // makes the next frame start a new hold.
        if (System.currentTimeMillis() - dispose.stableSince > 888) { //验证人脸每个质量检查都通过
            dispose.stableSince = 0L

            if (dispose.callback != null) {
                // The score passed is whatever maximum is held now; it is rounded only if liveness
                // scoring has already finished.
                dispose.completed=true
                // Both onCompleted overloads fire, in this order, with the same frame and score;
                // the first also gets the brightness as its blur level.
                dispose.callback.onCompleted(alignedBitmap, dispose.brightness, dispose.maxSilentLiveValue)
                dispose.callback.onCompleted(alignedBitmap, dispose.maxSilentLiveValue)
            }

            dispose.processing = false
            return
        }
        dispose.processing = false
    }

    /**
     * Errors are ignored and leave dispose's flags untouched.
     */
    override fun onError(error: String?) {
       }
}
