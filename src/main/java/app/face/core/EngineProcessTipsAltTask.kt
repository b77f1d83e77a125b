/*
 * Sends the engine-initialising tip to the search callback, and does nothing if the builder or
 * callback is null.
 */
package app.face.core

import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.SearchProcessTipsCode

internal class EngineProcessTipsAltTask(
    private val engine: FaceSearchEngine
) {
    suspend fun run() {
        engine.searchProcessBuilder?.callBack?.onProcessTips(SearchProcessTipsCode.ENGINE_INITING)
    }
}
