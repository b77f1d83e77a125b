/*
 * Aligns every detected face in one frame and reports them to the callback on the main thread. It
 * then sends the empty-library tip if the session is not ready, or matches the aligned faces
 * otherwise. Each kept face gets a result with only its bounding box set. Faces the aligner cannot
 * crop are dropped. Exceptions are printed and swallowed, and busy is cleared in all cases.
 */
package app.face.core

import android.graphics.Bitmap
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FaceDetectionTask(
    private val faces: List<Face>,
    private val session: FaceSearchProcessor,
    private val frame: Bitmap,
    private val timestamp: Long,
    private val referenceBitmap: Bitmap
) {
    suspend fun run() {
        try {
            val facesBuffer = ArrayList<Pair<FaceSearchResult, Bitmap>>()
            faces.forEach { face ->
                FaceAligner.extractLandmarks(face, session.landmarks)
                val facePic = session.faceAligner.align(frame, session.landmarks)
                if (facePic != null) {
                    val faceResult =
                        FaceSearchResult(face.boundingBox, "", 0.0f, "", "")
                    facesBuffer.add(Pair(faceResult, facePic))
                }
            }

            withContext(Dispatchers.Main) {
                FaceDetectedReportTask(session, facesBuffer).run()
            }
            // Before the session is ready, the empty-library tip is sent instead of searching.
            if (!session.ready) {
                withContext(Dispatchers.Main) {
                    emptyLibraryTipTask(session)
                }
            } else if (facesBuffer.isNotEmpty()) {
                // Matching runs only with at least one aligned face, so an all-null alignment
                // skips the search.
                FaceSearchProcessor.matchFaces(session, facesBuffer, timestamp, referenceBitmap)
            }
        } catch (error: Exception) {
            error.printStackTrace()
        } finally {
            session.busy = false
        }
    }
}
