/*
 * Drives camera-frame face search. A frame is converted into a shared bitmap and sent to the
 * aligner's detector with a FaceDetectCallback. The aligned faces come back to matchFaces, which
 * scores them against the library and reports on the main thread. The busy flag admits one frame
 * at a time, since the bitmap and landmark buffer are shared; it is set here before detection and
 * cleared by the callback or the detection task.
 */
package app.face.core

import android.graphics.Bitmap
import android.text.TextUtils
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class FaceSearchProcessor(processBuilder: SearchProcessBuilder) :
    BaseFaceSearchProcessor(processBuilder) {
    /**
     * SupervisorJob keeps one failed search coroutine from cancelling the others.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    val landmarks = FloatArray(10)

    override fun prepareBitmap(imageProxy: ImageProxy, margin: Int) {
        if (this.busy) {
            // Closing the dropped frame hands it back to CameraX so analysis keeps delivering
            // frames.
            imageProxy.close()
            return
        }
        super.prepareBitmap(imageProxy, margin)
        DataConvertUtils.imageProxy2Bitmap(imageProxy, this.reusableBitmap)
        processBitmaps(this.reusableBitmap, null)
    }

    override fun processBitmaps(rgbBitmap: Bitmap, nirBitmap: Bitmap?) {
        if (this.busy) {
            return
        }
        // Set before detect, so frames arriving meanwhile are dropped.
        this.busy = true
        this.faceAligner.detect(
            true,
            rgbBitmap,
            FaceDetectCallback(this, System.currentTimeMillis(), rgbBitmap)
        )
    }


    override fun reset() {
        // busy stays true so no later frame reaches the released engines.
        busy = true
        faceEngine.release()
        faceAligner.release()
        liveEngine?.destroy()
        // After cancel, coroutines launched on this scope do not run, so the processor is not
        // reusable.
        scope.cancel()
        busy = true
    }

    companion object {
        // Only re-scores the faces against the library when the threshold lies within 0.8..0.9
        suspend fun matchFaces(
            processor: FaceSearchProcessor,
            faces: ArrayList<Pair<FaceSearchResult, Bitmap>>,
            startTime: Long,
            frameBitmap: Bitmap
        ) {
            val threshold = processor.processBuilder.threshold
            if (threshold in 0.8f..0.9f) {
                for ((result, faceBitmap) in faces) {
                    val embedding = processor.faceEngine.croppedBitmap2Embedding(faceBitmap)
                    // The crop is recycled once its embedding exists.
                    if (!faceBitmap.isRecycled) {
                        faceBitmap.recycle()
                    }
                    var faceId = ""
                    // Starting at the threshold means only a strictly higher similarity matches.
                    // For example, threshold 0.85 with library scores 0.80, 0.87 and 0.93 picks
                    // 0.87, then 0.93, then stops.
                    var score = processor.processBuilder.threshold
                    for (item in processor.faceLibList) {
                        val similarity =
                            processor.faceEngine.evaluateSimilarityByEmbedding(embedding, item.embedding)
                        if (similarity > score) {
                            faceId = item.faceID
                            score = similarity
                            // a very close match ends the search early
                            if (similarity > 0.9f) {
                                break
                            }
                        }
                    }
                    // Unmatched faces keep the name and score they arrived with.
                    if (!TextUtils.isEmpty(faceId)) {
                        result.faceName = faceId
                        result.faceScore = score
                    }
                }
                withContext(Dispatchers.Main) {
                    FaceMatchReportTask(startTime, processor, faces, frameBitmap).run()
                }
            } else {
                withContext(Dispatchers.Main) {
                    ThresholdErrorTipCoroutine(processor)()
                }
            }
        }
    }
}
