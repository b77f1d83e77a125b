/*
 * Wraps one tip send in a suspend call; it runs on the caller's dispatcher, without switching to
 * the main thread.
 */
package app.face.core

import com.ai.face.faceSearch.search.SearchProcessTipsCode

class ThresholdErrorTipCoroutine(private val owner: FaceSearchProcessor) {
    /**
     * Only sends tip 5 through processBuilder's callback.
     */
    suspend operator fun invoke() {
        owner.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.THRESHOLD_ERROR)
    }
}
