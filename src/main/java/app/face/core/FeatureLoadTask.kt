package app.face.core

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

internal class FeatureLoadTask(
    private val manager: FaceSearchFeatureManger,
    private val tag: String
) {
    suspend fun run() {
        // Removes only stored faces with this tag; other tags stay.
        manager.faceDao.deleteByTag(tag)
    }
}
