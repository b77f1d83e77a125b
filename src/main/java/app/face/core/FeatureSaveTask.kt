/*
 * Runs the embedding insert, printing any exception instead of passing it to the caller.
 */
package app.face.core

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

fun featureSaveTask(
    faceFeatureManger: FaceSearchFeatureManger,
    searchEmbeddings: ArrayList<SearchEmbedding>
) {
    try {
        InsertSearchEmbeddingsTask(faceFeatureManger, searchEmbeddings).run()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
