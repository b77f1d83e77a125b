package com.ai.face.base.addFace;

import android.graphics.Bitmap;

/**
 * onProcessTips must be implemented. Both onCompleted overloads do nothing by default, and both
 * are called on completion, so a subclass overrides only the one it needs.
 */
public abstract class AddFaceCallBack {

    /**
     * 抠图错误及抠图过程消息
     *
     * @param code -7 人脸或图片为空
     *             -8 人脸过大
     *             -9 人脸过小
     *             -10 人脸大小合适
     *             30 保持不动
     *             31~35 头部角度超出范围
     */
    public abstract void onProcessTips(int code);

    /**
     * 抠图输出结果
     *
     * @param bitmap  人脸图片
     * @param quality 静默活体分数
     */
    public void onCompleted(Bitmap bitmap, float quality) {
    }

    /**
     * 抠图输出结果
     *
     * @param bitmap         人脸图片
     * @param quality        静默活体分数
     * @param originalBitmap 原图
     */
    public void onCompleted(Bitmap bitmap, float quality, Bitmap originalBitmap) {
    }

}
