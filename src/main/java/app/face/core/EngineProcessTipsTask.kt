/*
 * Reports the engine-initialising tip through the process builder's callback; a null builder or
 * callback skips the call.
 */
package app.face.core

import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.SearchProcessTipsCode

internal class EngineProcessTipsTask(
    private val engine: FaceSearchEngine
) {
    suspend fun run() {
        engine.searchProcessBuilder?.callBack?.onProcessTips(SearchProcessTipsCode.ENGINE_INITING)
    }
}
