/*
 * Passes the results from the face buffer to the session callback as a new ArrayList, leaving the
 * aligned bitmaps out.
 */
package app.face.core

import android.graphics.Bitmap
import com.ai.face.faceSearch.utils.FaceSearchResult

internal class FaceDetectedReportTask(
    private val session: FaceSearchProcessor,
    private val facesBuffer: ArrayList<Pair<FaceSearchResult, Bitmap>>
) {
    suspend fun run() {
        session.processBuilder.callBack.onFaceDetected(ArrayList(facesBuffer.map { it.first }))
    }
}
