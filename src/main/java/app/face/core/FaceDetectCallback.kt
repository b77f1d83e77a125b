/*
 * Receives face detector results for one frame and either ends the frame or hands its faces to a
 * background task. With no faces it reports the tip and an empty list and clears busy itself.
 * Otherwise it launches FaceDetectionTask on the processor's scope with the capture timestamp and
 * frame.
 */
package app.face.core

import android.graphics.Bitmap
import com.ai.face.faceSearch.search.SearchProcessTipsCode
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.launch

class FaceDetectCallback(
    val processor: FaceSearchProcessor,
    val timestamp: Long,
    val frameBitmap: Bitmap
) : FaceDetectionListener {
    override fun onFaceDetectedMany(faces: MutableList<Face>?, fullBitmap: Bitmap) {
        if (faces.isNullOrEmpty()) {
            processor.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.NO_LIVE_FACE)
            processor.processBuilder.callBack.onFaceDetected(ArrayList())
            processor.busy = false
        } else {
            processor.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.SEARCHING)
            processor.scope.launch {
                FaceDetectionTask(faces, processor, fullBitmap, timestamp, frameBitmap).run()
            }
        }
    }

    override fun onFaceDetected(
        face: Face?,
        originalBitmap: Bitmap?,
        numFace: Int
    ) {
    }

    override fun onFaceAligned(face: Face?, alignedBitmap: Bitmap?) {

    }

    override fun onError(error: String?) {
        // Clearing busy lets prepareBitmap and processBitmaps accept the next frame again.
        processor.busy = false
    }
}
