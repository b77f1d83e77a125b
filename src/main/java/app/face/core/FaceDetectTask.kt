/*
 * Aligns each detected face in a frame and passes the aligned crops to matchFaces, clearing the
 * session's busy flag at the end. Faces whose alignment returns null are dropped. Each kept result
 * starts with an empty name and a zero score.
 */
package app.face.core

import android.graphics.Bitmap
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun faceDetectTask(
    faces: List<Face>,
    session: SingleImageSearchProcessor,
    bitmap: Bitmap,
    startTime: Long,
    frameBitmap: Bitmap
) {
    try {

        val pairs = ArrayList<Pair<FaceSearchResult, Bitmap>>()
        for (face in faces) {
            // extractLandmarks fills session.landmarks, which align then reads, so the order
            // matters.
            FaceAligner.extractLandmarks(face, session.landmarks)
            val alignBitmap = session.faceAligner.align(bitmap, session.landmarks)
            if (alignBitmap != null) {
                val result = FaceSearchResult(face.boundingBox, "", 0.0f, "", "")
                pairs.add(Pair(result, alignBitmap))
            }
        }
        if (!session.ready) {
            // The failure tip is posted on the main thread, but matching still runs afterwards.
            withContext(Dispatchers.Main) {
                ProcessFailureTipTask(session).run()
            }
        }
        if (pairs.isNotEmpty()) {
            SingleImageSearchProcessor.matchFaces(session, pairs, startTime, frameBitmap)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // This runs even after an exception, so a failed frame never blocks later frames.
        session.busy = false
    }
}
