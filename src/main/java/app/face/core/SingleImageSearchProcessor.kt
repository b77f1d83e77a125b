/*
 * Searches every face in one RGB image against the face library. processBitmaps ignores input
 * while busy, sets busy and starts detection with a SingleImageDetectCallback. matchFaces then
 * embeds each face crop, finds its best library entry and passes the named results to
 * matchCallbackTask on the main thread. reset releases the engines and cancels the scope, and it
 * leaves busy true so no further image is processed.
 */
package app.face.core

import android.graphics.Bitmap
import android.text.TextUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessTipsCode
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class SingleImageSearchProcessor(builder: SearchProcessBuilder) : BaseFaceSearchProcessor(builder) {

    val processBuilder4: SearchProcessBuilder = builder
    /**
     * SupervisorJob stops one failed search coroutine from cancelling the scope for later images.
     * After reset cancels it, new launches are cancelled at once.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    val landmarks = FloatArray(10)

    override fun reset() {
        busy = true
        faceEngine.release()
        faceAligner.release()
        liveEngine?.destroy()
        scope.cancel()
        busy = true
    }

    companion object {
        // Names each detected face after its best library match above the threshold, then reports on the main thread
        suspend fun matchFaces(processor: SingleImageSearchProcessor, faces: ArrayList<Pair<FaceSearchResult, Bitmap>>, startTime: Long, originInputImage: Bitmap) {
            val threshold = processor.processBuilder4.threshold
            // A threshold outside 0.6 to 1, such as 0.5, gets THRESHOLD_ERROR and no result
            // callback.
            if (threshold in 0.6f..1f) {
                for ((item, bitmap ) in faces) {
                    val emb =  processor.faceEngine.croppedBitmap2Embedding(bitmap)
                    // Each crop is recycled right after its embedding, so the bitmaps passed on in
                    // faces are already recycled.
                    if (!bitmap.isRecycled) bitmap.recycle()
                    var bestMatch: String = ""
                    // Starting at the threshold means only scores strictly above it count. A score
                    // over 0.9 ends the scan early. With threshold 0.8 and scores 0.85, 0.92,
                    // 0.95, the loop stops at 0.92.
                    var bestScore = processor.processBuilder4.threshold
                    for (entry in processor.faceLibList) {
                        val similarity = processor.faceEngine.evaluateSimilarityByEmbedding(emb, entry.embedding)
                        if (similarity > bestScore) {
                            bestScore = similarity
                            bestMatch = entry.faceID
                            if (bestScore > 0.9f) {
                                break
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(bestMatch)) {
                        item.faceName = bestMatch
                        item.faceScore = bestScore
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    processor.processBuilder4.callBack.onProcessTips(SearchProcessTipsCode.THRESHOLD_ERROR)
                }
                return
            }
            withContext(Dispatchers.Main) { matchCallbackTask(startTime, processor, faces, originInputImage) }
        }
    }

    override fun processBitmaps(rgbBitmap: Bitmap, nirBitmap: Bitmap?) {
        if (busy) return
        busy = true
        val start = System.currentTimeMillis()
        faceAligner.detect(true, rgbBitmap, SingleImageDetectCallback(this, start, rgbBitmap))
    }

}
