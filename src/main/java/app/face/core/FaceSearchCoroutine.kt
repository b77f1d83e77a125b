/*
 * Matches one face bitmap against the owner's face library and reports the best hit. It shows tips
 * on the main thread and stores the bitmap's embedding in owner.featureBuffer. It then scores each
 * library entry and passes the best score and entry to SearchTickAction on the main thread. When
 * callBackAllMatch is set, every entry above the threshold is also merged into owner.faceCache.
 * busy is cleared in finally, so the owner accepts another frame even after an error.
 */
package app.face.core

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FaceSearchCoroutine(
    private val owner: FaceFrameProcessor,
    private val bitmap: Bitmap
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.Main) { TipsAction(owner).run() }

            val embedding = owner.faceEngine.croppedBitmap2Embedding(bitmap)
            owner.featureBuffer = embedding

            var bestScore = 0f
            // bestMatch starts at the first entry, or null when the library is empty, and
            // bestScore stays 0 unless some entry beats the threshold.
            var bestMatch = owner.faceLibList.firstOrNull()

            for (entry in owner.faceLibList) {
                val score = owner.faceEngine.evaluateSimilarityByEmbedding(owner.featureBuffer, entry.embedding)
                if (score > owner.processBuilder2.threshold) {
                    if (score > bestScore) {
                        bestScore = score
                        bestMatch = entry
                    }
                    if (owner.processBuilder2.callBackAllMatch) {
                        var found = false
                        // Keeps one cache entry per faceID and raises it to the highest score
                        // seen. For example, a cached 0.80 and a new 0.85 leave 0.85.
                        for (cachedResult in owner.faceCache) {
                            if (cachedResult.faceName == entry.faceID) {
                                if (score > cachedResult.faceScore) {
                                    cachedResult.faceScore = score
                                }
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            owner.faceCache.add(
                                FaceSearchResult(
                                    Rect(), entry.faceID, score,
                                    entry.tag, entry.group
                                )
                            )
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) { SearchTickAction(bestScore, owner, bestMatch).tick() }

        } catch (e: Exception) {
            Log.e("FaceSearch", "Search error in Coroutine", e)
        } finally {
            owner.busy = false
        }
    }
}
