/*
 * Searches every stored face for the highest similarity to a given feature string, with no
 * threshold applied.
 */
package app.face.core

import android.content.Context
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.searchByFeature.FeatureSearchResult
import com.ai.face.faceSearch.searchByFeature.IFeatureSearch

class FeatureSearchImpl(val context: Context) : IFeatureSearch {
    override fun search(faceFeature: String): FeatureSearchResult {
        val dao = DatabaseHolder.getDatabase(context).faceDao()
        val list = dao.getAll()
        var maxScore = 0f
        var maxUserId = ""
        // An empty library or an undecodable feature yields score 0, an empty id and false.
        if (list.isEmpty()) {
            return FeatureSearchResult(maxScore, maxUserId, false)
        }
        val faceEngine = FaceAISDKEngine.getInstance(context)
        val srcEmbed = try {
            faceEngine.faceFeature2Array(faceFeature)
        } catch (e: Exception) {
            e.printStackTrace()
            return FeatureSearchResult(maxScore, maxUserId, false)
        }
        // A malformed string decodes to an empty array rather than throwing.
        if (srcEmbed.isEmpty()) return FeatureSearchResult(maxScore, maxUserId, false)
        for (p in list) {
            val score = faceEngine.evaluateSimilarityByEmbedding(srcEmbed, p.embedding)
            // The strict comparison keeps the earlier face on ties. Scores at or below 0 never
            // select a face, so true can come back with an empty id.
            if (score > maxScore) {
                maxUserId = p.faceID
                maxScore = score
            }
        }
        return FeatureSearchResult(maxScore, maxUserId, true)
    }
}
