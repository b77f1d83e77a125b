/*
 * Inserts a batch of search embeddings through the face DAO's adapter in one transaction, so the
 * batch commits together or not at all.
 */
package app.face.core

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

class InsertSearchEmbeddingsTask(
    private val manager: FaceSearchFeatureManger,
    private val searchEmbeddings: List<SearchEmbedding?>
) {
    fun run() {
        try {
            val faceDao = manager.faceDao as FaceDaoImpl
            faceDao.database.assertNotSuspendingTransaction()
            faceDao.database.beginTransaction()
            try {
                faceDao.matchLogInsertAdapter.insertAndReturnIdsList(searchEmbeddings)
                // Reached only if all inserts succeed; otherwise endTransaction rolls back.
                faceDao.database.setTransactionSuccessful()
            } finally {
                faceDao.database.endTransaction()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
