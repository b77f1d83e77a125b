package app.face.core

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face

internal class NirFaceDetectCallback(val detectState: FaceFrameProcessor) : FaceDetectionListener {


    override fun onFaceDetected(face: Face?, mat: Bitmap?,previewType:Int) {
        // skipDetection is true exactly when a face was found. busy is cleared either way.
        detectState.skipDetection = face != null
        detectState.busy=false
    }

    override fun onFaceAligned(face: Face?, mat: Bitmap?) {  }

    override fun onError(error: String?) {  }
}
