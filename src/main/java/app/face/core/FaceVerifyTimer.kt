/*
 * Turns the similarity gathered by FaceVerifyProcess into a timed verdict. The first call stamps
 * compareStartTime. Later calls report a match once maxSimilarity passes the threshold and a
 * failure once compareDurationTime elapses. Otherwise they show a progress tip after 999 ms.
 */
package app.face.core

import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyProcess
import com.ai.face.faceVerify.verify.VerifyStatus

class FaceVerifyTimer(builder: FaceProcessBuilder) : FaceVerifyProcess(builder) {

    /**
     * Decides the verify outcome; halted makes onVerifyMatched fire at most once.
     */
    override fun runLiveness() {
        if (compareStartTime == 0L) {
            compareStartTime = System.currentTimeMillis()
        }

        if (callback == null) return
        // Because elapsed time must be above 0, a match in the same millisecond as the first call
        // waits for a later call.
        if (maxSimilarity > builder.threshold && System.currentTimeMillis() - compareStartTime > 0) {
            if (!halted) {
                halted = true
                callback!!.onVerifyMatched(true, maxSimilarity, silentLivenessScore, lastBitmap)
            }
        } else if (System.currentTimeMillis() - compareStartTime > builder.compareDurationTime) {
            if (!halted) {
                halted = true
                callback!!.onVerifyMatched(false, maxSimilarity, silentLivenessScore, lastBitmap)
            }
        } else if (System.currentTimeMillis() - compareStartTime > 999) {
            callback!!.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.ACTION_PROCESS)
        }
    }
}
