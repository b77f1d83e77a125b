/*
 * Finishes a search by logging the library size and the elapsed time, then passes the frame and
 * the results that have a non-empty name and a positive score to the callback. When any pairs were
 * matched, SearchConfigManager then checks and dispatches using the builder.
 */
package app.face.core

import android.graphics.Bitmap
import android.text.TextUtils
import com.ai.face.faceSearch.search.SearchConfigManager
import com.ai.face.faceSearch.utils.FaceSearchResult

internal class FaceMatchReportTask(
    private val startTimeMillis: Long,
    private val processor: FaceSearchProcessor,
    private val matchedPairs: List<Pair<FaceSearchResult, Bitmap>>,
    private val frameBitmap: Bitmap
) {
    suspend fun run() {
        val timeDifference = System.currentTimeMillis() - startTimeMillis
        val builder = processor.processBuilder
        builder.callBack.onLog("Faces:${processor.faceLibList.size}, Time:${timeDifference}ms")
        val facesWithNames =
            matchedPairs.map { it.first }.filter { !TextUtils.isEmpty(it.faceName) && it.faceScore > 0f }
        builder.callBack.onFaceMatched(facesWithNames, frameBitmap, 0.0f)
        if (matchedPairs.isNotEmpty()) {
            SearchConfigManager.getInstance(builder.context)
            SearchConfigManager.checkAndDispatch(builder.context, builder)
        }
    }
}
