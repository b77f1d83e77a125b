/*
 * Reports ENGINE_INITING to the engine's builder callback; does nothing when the builder or
 * callback is null.
 */
package app.face.core

import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.SearchProcessTipsCode

class ProcessStartTipTask(private val engine: FaceSearchEngine) {
    fun run() {
        engine.searchProcessBuilder?.callBack?.onProcessTips(SearchProcessTipsCode.ENGINE_INITING)
    }
}
