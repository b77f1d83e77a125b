/*
 * Reports LOCAL_FACE_DATABASE_EMPTY through the owning processor's callback as a process tip.
 */
package app.face.core

import com.ai.face.faceSearch.search.SearchProcessTipsCode

class ProcessFailureTipTask(private val owner: SingleImageSearchProcessor) {
    fun run() {
        owner.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.LOCAL_FACE_DATABASE_EMPTY)
    }
}
