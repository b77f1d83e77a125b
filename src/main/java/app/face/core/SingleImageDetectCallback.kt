/*
 * Routes the face detector's result for one still image. With no faces it reports NO_LIVE_FACE and
 * an empty list, then clears busy. Otherwise it reports SEARCHING and runs faceDetectTask on the
 * owner's background scope. An error also clears busy so the processor can take the next image.
 * The single-face and aligned callbacks do nothing.
 */
package app.face.core

import android.graphics.Bitmap
import com.ai.face.faceSearch.search.SearchProcessTipsCode
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.launch

class SingleImageDetectCallback(
    private val owner: SingleImageSearchProcessor,
    private val startTime: Long,
    private val rgbBitmap: Bitmap
) : FaceDetectionListener {

    override fun onFaceDetected(face: Face?, originalBitmap: Bitmap?, numFace: Int) {
    }
    override fun onFaceDetectedMany(listFaces: List<Face>?, fullBitmap: Bitmap) {
        if (listFaces.isNullOrEmpty()) {
            owner.processBuilder4.callBack.onProcessTips(SearchProcessTipsCode.NO_LIVE_FACE)
            owner.processBuilder4.callBack.onFaceDetected(ArrayList())
            owner.busy = false
            return
        }

        owner.processBuilder4.callBack.onProcessTips(SearchProcessTipsCode.SEARCHING)

        // busy stays true here while the launched task runs on Dispatchers.Default.
        owner.scope.launch {
            faceDetectTask(
                listFaces,
                owner,
                fullBitmap,
                startTime,
                rgbBitmap
            )
        }
    }

    override fun onFaceAligned(face: Face?, alignedBitmap: Bitmap?) {
    }
    override fun onError(error: String?) {
        owner.busy = false
    }
}
