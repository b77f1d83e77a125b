/*
 * Applies one search outcome to the frame processor's shared state. A similarity above the
 * threshold is reported with the best name, along with the sorted cached matches if requested, and
 * the next search is pushed back by searchIntervalTime. A lower similarity runs a no-match timer,
 * which sends NO_MATCHED once searchTimeOut is exceeded.
 */
package app.face.core

import com.ai.face.faceSearch.search.SearchConfigManager
import com.ai.face.faceSearch.search.SearchProcessTipsCode

internal class SearchTickAction(
    private val similarity: Float,
    private val frameProcessor: FaceFrameProcessor,
    private val bestMatch: SearchEmbedding?,
) {
    fun tick() {
        val opt = frameProcessor.processBuilder2

        /*
        更新识别结果
         */
        if (similarity > opt.threshold) {
            frameProcessor.noMatchStartTime = 0


            //将相似度大于lastScore的结果更新到lastScore
            if (similarity > frameProcessor.lastScore) {
                frameProcessor.lastScore = similarity
                frameProcessor.lastResultName = bestMatch?.faceID ?: ""
            }

            //返回最大相似度
            opt.callBack.onMostSimilar(
                frameProcessor.lastResultName,
                frameProcessor.lastScore,
                frameProcessor.reusableBitmap,
                frameProcessor.livenessScore
            )
            // Both values are cleared right after the report, so each report starts again from
            // zero.
            frameProcessor.lastScore = 0f
            frameProcessor.lastResultName = ""

            //返回所有相似度结果
            if (opt.callBackAllMatch) {
                if (frameProcessor.faceCache.size > 1) {
                    frameProcessor.faceCache.sortWith(SimilarityComparator())
                }
                opt.callBack.onFaceMatched(
                    frameProcessor.faceCache,
                    frameProcessor.reusableBitmap,
                    frameProcessor.livenessScore
                )
                // Clearing the cache means each callback receives only the matches gathered since
                // the previous one.
                frameProcessor.faceCache.clear()
            }

            //清除没有用的人脸数据缓存
            SearchConfigManager.getInstance(opt.context)

            SearchConfigManager.checkAndDispatch(opt.context,opt)

            frameProcessor.nextSearchTime  =
                (System.currentTimeMillis() + opt.searchIntervalTime)
        } else {
            // Example with searchTimeOut 3000: the first miss stores the time and later misses
            // within 3000 ms do nothing. The first miss after that sends NO_MATCHED and resets the
            // timer to 0, so the next miss starts a new period.
            if (frameProcessor.noMatchStartTime == 0L) {
                frameProcessor.noMatchStartTime = System.currentTimeMillis()
            } else {
                if ((System.currentTimeMillis() - frameProcessor.noMatchStartTime) > opt.searchTimeOut) {
                    frameProcessor.noMatchStartTime = 0
                    opt.callBack.onProcessTips(SearchProcessTipsCode.NO_MATCHED)
                }
            }
        }

    }
}
