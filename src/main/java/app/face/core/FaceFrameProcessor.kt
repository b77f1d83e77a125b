/*
 * Feeds camera frames into face detection for search and lets only one frame be processed at a
 * time. prepareBitmap converts the image into the reusable bitmap and calls processBitmaps.
 * processBitmaps sets busy and chooses RGB or NIR detection. busy stays set until the detection
 * work clears it. reset releases the engines and cancels the coroutines started in scope.
 */
package app.face.core

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.math.min

/**
 * Face live frame processor specific to the search implementation.
 */
internal class FaceFrameProcessor(val processBuilder2: SearchProcessBuilder) :
    BaseFaceSearchProcessor(processBuilder2) {

    var livenessScore: Float = 0.123f
    var skipDetection = false
    private val job = SupervisorJob()
    /**
     * With a SupervisorJob, one failing child coroutine does not cancel its siblings.
     */
    val scope = CoroutineScope(Dispatchers.Default + job)

    var lastTipTime = 0L
    var lastFaceCount = 0
    var noMatchStartTime = 0L
    var nextSearchTime = 0L

    var lastScore = 0.0F
    var lastResultName = ""

    val pendingResults = ArrayList<FaceSearchResult>(1)

    val faceCache = ArrayList<FaceSearchResult>()

    override fun prepareBitmap(imageProxy: ImageProxy, margin: Int) {
        // While busy, the frame is dropped and the proxy is closed so the camera can deliver the
        // next image.
        if (busy) {
            imageProxy.close()
            return
        }

        super.prepareBitmap(imageProxy, margin)
        DataConvertUtils.imageProxy2Bitmap(imageProxy, reusableBitmap)
        processBitmaps(reusableBitmap, null)
    }

    /**
     * Manage the processing of frame products.
     *
     * @param rgbBitmap The bitmap of the frame in the visible light spectrum.
     * @param nirBitmap The bitmap of the frame in the near-infrared spectrum.
     */
    override fun processBitmaps(rgbBitmap: Bitmap, nirBitmap: Bitmap?) {
        if (busy) {
            return
        }

        busy = true

        // RGB detection runs when there is no NIR frame, NIR liveness is off, or skipDetection is
        // set; otherwise the NIR frame is detected.
        if (nirBitmap == null || !processBuilder.needNIRLiveness || skipDetection) {
            // The shorter side is used, so a 640x480 frame gives 480.
            val size = min(rgbBitmap.width, rgbBitmap.height)
            reusableBitmap = rgbBitmap
            faceAligner.detect(false, rgbBitmap, RgbFaceDetectCallback(this@FaceFrameProcessor, size))
        } else faceAligner.detect(
            false,
            nirBitmap,
            NirFaceDetectCallback(this@FaceFrameProcessor)
        )
    }

    override fun reset() {
        // busy is left true so no frame starts while the engines are being released.
        busy = true
        faceEngine.release()
        faceAligner.release()
        liveEngine?.destroy()
        lastScore = 0.0f
        lastResultName = ""
        // cancelChildren keeps the job itself active, so scope can still launch work afterwards.
        job.cancelChildren()
    }

}
