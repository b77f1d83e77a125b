/*
 * Near-infrared detection listener: it records on the processor whether a face was found and
 * clears its busy flag. It ignores alignment and errors.
 */
package app.face.core

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face

internal class NirFaceDetectCallback(val processor: FaceFrameProcessor) : FaceDetectionListener {


    override fun onFaceDetected(face: Face?, originalBitmap: Bitmap?,numFace:Int) {
        processor.skipDetection = face != null
        processor.busy=false
    }

    override fun onFaceAligned(face: Face?, alignedBitmap: Bitmap?) {  }

    override fun onError(error: String?) {  }
}
