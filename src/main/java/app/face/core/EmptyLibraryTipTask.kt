/*
 * Reports the empty local face library to the search callback as a processing tip.
 */
package app.face.core

import com.ai.face.faceSearch.search.SearchProcessTipsCode

fun emptyLibraryTipTask(faceSearchProcessor: FaceSearchProcessor) {
    faceSearchProcessor.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.LOCAL_FACE_DATABASE_EMPTY)
}
