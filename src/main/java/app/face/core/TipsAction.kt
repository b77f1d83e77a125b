/*
 * Sends the SEARCHING tip to the configured callback.
 */
package app.face.core

import com.ai.face.faceSearch.search.SearchProcessTipsCode

internal class TipsAction(private val session: FaceFrameProcessor) {
    fun run() {
        session.processBuilder2.callBack.onProcessTips(SearchProcessTipsCode.SEARCHING)
    }
}
