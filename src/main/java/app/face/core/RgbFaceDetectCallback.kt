/*
 * Turns each detector result into callback events, liveness scores and search launches, keeping
 * all per-frame state on the shared session. onFaceDetected reports the face box and a size tip,
 * then scores liveness when needed. onFaceAligned applies the interval and head-angle checks, then
 * starts the search coroutine. The size and angle tips are throttled against the same lastTipTime.
 * Busy is cleared on every exit path except the one that launches the search.
 */
package app.face.core

import android.graphics.Bitmap
import android.util.Log
import com.ai.face.faceSearch.search.SearchProcessTipsCode
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.face.libyuv.LibYuv
import com.google.mlkit.vision.face.Face
import com.silent.engine.SilentFaceBox
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

internal class RgbFaceDetectCallback(
    private val session: FaceFrameProcessor,
    private val baseWidth: Int
) : FaceDetectionListener {

    override fun onFaceDetected(
        face: Face?,
        bitmap: Bitmap?,
        numFace: Int
    ) {
        /*
         未检测到人脸
         */
        if (face == null) {
            // With no face, the score is set below 0.9 and the count to 0, so the next detected
            // face re-runs liveness. An empty list is sent so listeners clear their boxes.
            session.livenessScore = 0.123f
            session.lastFaceCount = 0
            session.skipDetection = false
            session.processBuilder2.callBack.onProcessTips(SearchProcessTipsCode.NO_LIVE_FACE)
            session.pendingResults.clear()
            session.processBuilder2.callBack.onFaceDetected(session.pendingResults)
            session.busy = false
            return
        }
        // The list is reused across frames and holds only the current face's box, with empty
        // strings and a 0 score, because nothing has been searched yet.
        session.pendingResults.clear()
        session.pendingResults.add(
            FaceSearchResult(
                face.boundingBox,
                "",
                0f,
                "",
                ""
            )
        )
        session.processBuilder2.callBack.onFaceDetected(session.pendingResults)

        /*
        人脸框宽度小于 113 返回提示
         */
        if (face.boundingBox.width()
            < 113
        ) {
            // Size tips share the lastTipTime timestamp, so at most one is sent per 999 ms.
            if (System.currentTimeMillis() - session.lastTipTime > 999) {
                session.processBuilder2.callBack.onProcessTips(SearchProcessTipsCode.FACE_TOO_SMALL)
                session.lastTipTime = System.currentTimeMillis()
            }
            /*
            人脸框宽度大于 baseWidth + 7 返回超过范围提示
             */
        } else if (face.boundingBox.width() > baseWidth + 7) {
            // Reached for widths above baseWidth + 7. With baseWidth 400, widths of 408 or more
            // are too large, and 113 through 407 fall to the fit branch.
            if (System.currentTimeMillis() - session.lastTipTime > 999) {
                session.processBuilder2.callBack.onProcessTips(SearchProcessTipsCode.FACE_TOO_LARGE)
                session.lastTipTime = System.currentTimeMillis()
            }
        } else {
            // lastTipTime is not updated here, so tip 10 repeats on every frame once 555 ms have
            // passed.
            if (System.currentTimeMillis() - session.lastTipTime > 555) {

                session.processBuilder2.callBack.onProcessTips(SearchProcessTipsCode.FACE_SIZE_FIT)
            }
        }


        /*
         活体检测
         */
        if (session.processBuilder2.needFaceLiveness) {
            // Liveness is re-run when the score is below 0.9, the face count changed, or
            // nextSearchTime has passed. bitmap!! throws if bitmap is null.
            if (session.livenessScore < 0.9 ||  session.lastFaceCount !=numFace || System.currentTimeMillis() >  session.nextSearchTime) {
                val silentFaceBox = SilentFaceBox(
                    face.boundingBox.left,
                    face.boundingBox.top,
                    face.boundingBox.right,
                    face.boundingBox.bottom,
                    0f
                )
                // detectLive takes NV21 bytes with the frame size, so the bitmap is converted
                // first.
                val nv21 = LibYuv.bitmapToNv21(
                    bitmap!!,
                    bitmap.width,
                    bitmap.height
                )
                session.livenessScore = session.liveEngine!!.detectLive(
                    nv21,
                    bitmap.width,
                    bitmap.height,
                    0,
                    silentFaceBox
                )
                // Rounds to three decimals: 0.87654 becomes 876.54, rounds to 877, and gives
                // 0.877.
                session.livenessScore = (session.livenessScore * 1000).roundToInt() / 1000f
            }
            // The count is stored only after the check above, so that check compares against the
            // previous frame's count.
            if (session.lastFaceCount != numFace) {
                session.skipDetection = false
                session.lastFaceCount = numFace

            }
        } else {
            // Without liveness the score is 0, and that 0 is still passed to the match callbacks.
            session.livenessScore = 0f
        }
    }

    override fun onFaceAligned(face: Face, bitmap: Bitmap?) {
        if (bitmap == null) {
            session.busy = false
            return
        }
        // A successful match sets nextSearchTime, so frames that arrive sooner are dropped and
        // searches stay spaced by searchIntervalTime.
        if (System.currentTimeMillis() < session.nextSearchTime) {
            session.busy = false
            return
        }
        if (session.ready) {
            // Heads turned more than 14 degrees in yaw or pitch are not searched. The no-match
            // timer is reset so that these frames do not count toward the search timeout.
            if ((abs(face.headEulerAngleY) > 14) || (abs(face.headEulerAngleX) > 14)) {
                if (System.currentTimeMillis() - session.lastTipTime > 222) {

                    session.processBuilder2.callBack.onProcessTips(SearchProcessTipsCode.FACE_ANGLE_NOT_FIT)
                    session.lastTipTime = System.currentTimeMillis()
                }

                session.noMatchStartTime = 0L
                session.busy = false
            } else {
                // Unlike the other paths in this method, busy is not cleared here.
                session.scope.launch {
                    FaceSearchCoroutine(session, bitmap)()
                }
            }
        } else {
            session.busy = false
        }
    }

    /**
     * Errors are logged, and busy is cleared just as on the other exits.
     */
    override fun onError(e: String?) {
        session.busy = false
        Log.e("FaceSDKDetector", e.toString())
    }
}
