/*
 * Receives events from a face search process. Only onProcessTips is abstract, and every other
 * callback has an empty default body, so a subclass overrides just the events it handles. Match,
 * most-similar and detection results arrive as FaceSearchResult lists or a name with similarity
 * values.
 */
package com.ai.face.faceSearch.search;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.List;

public abstract class SearchProcessCallBack {
    /**
     * 回调搜索过程的提示码，见 SearchProcessTipsCode
     */
    public abstract void onProcessTips(int code);

    /**
     * 日志回调
     */
    public void onLog(String tips) {
    }

    /**
     * 识别成功的回调，回调了检测框、人脸名字以及对应的数值
     *
     * @param faceBeans 匹配到的人脸结果列表
     */
    public void onFaceMatched(List<FaceSearchResult> faceBeans, Bitmap rawBitmap, float searchSim) {

    }

    /**
     * 识别失败之后回调相似度最高的结果
     *
     * @param msg        人脸名字
     */
    public void onMostSimilar(String msg, float searchSim, Bitmap rawBitmap, float livenessCode) {

    }

    /**
     * 单次检测到的人脸（搜索前的检测人脸回调），实际上就是检测到人脸之后返回给上层去展示矩形框
     *
     * @param rects 人脸矩形框列表
     */
    public void onFaceDetected(List<FaceSearchResult> rects) {

    }
}
