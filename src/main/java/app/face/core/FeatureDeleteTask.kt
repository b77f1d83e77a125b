package app.face.core

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

internal class FeatureDeleteTask(
    private val manager: FaceSearchFeatureManger,
    private val faceId: String
) {
    suspend fun run() {
        // Removes only stored faces with this faceID; the others stay.
        manager.faceDao.deleteByFaceId(faceId)
    }
}
