/*
 * Clears every stored face feature record through the manager's DAO.
 */
package app.face.core

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

internal class FeatureFlushTask(
    private val manager: FaceSearchFeatureManger
) {
    suspend fun run() {
        manager.faceDao.deleteAll()
    }
}
