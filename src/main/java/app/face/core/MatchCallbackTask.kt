/*
 * Reports a finished single-image search. It logs the library size and elapsed time, passes the
 * results to onFaceMatched, then runs the config check.
 */
package app.face.core

import android.graphics.Bitmap
import com.ai.face.faceSearch.search.SearchConfigManager
import com.ai.face.faceSearch.utils.FaceSearchResult

fun matchCallbackTask(
    startTime: Long,
    session: SingleImageSearchProcessor,
    fram: MutableList<Pair<FaceSearchResult, Bitmap>>,
    frameBitmap: Bitmap
) {
    val totalTime: Long = System.currentTimeMillis() - startTime
    // Builds a log line such as "Faces:120, Time:35ms".
    val sb = StringBuilder()
    sb.append("Faces:").append(session.faceLibList.size)
    sb.append(", Time:").append(totalTime)
    sb.append("ms")
    session.processBuilder4.callBack.onLog(sb.toString())
    session.processBuilder4.callBack.onFaceMatched(fram.map { it.first }, frameBitmap, 0f)
    // The config check and dispatch run only when the list holds at least one face.
    if (fram.isNotEmpty()) {
        SearchConfigManager.getInstance(session.processBuilder4.context)
        SearchConfigManager.checkAndDispatch(
            session.processBuilder4.context,
            session.processBuilder4
        )
    }
}
