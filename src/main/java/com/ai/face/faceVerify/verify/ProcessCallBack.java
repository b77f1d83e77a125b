/*
 * Receives verification results, status codes, countdowns and liveness events from the
 * verification flow. Only onProcessTips is abstract; every other callback has an empty default, so
 * a subclass overrides just the events it needs.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

/**
 * 人脸检测返回信息
 */
public abstract class ProcessCallBack {
    public void onVerifyMatched(boolean matched, float similarity ,float livenessScore , Bitmap bitmap) {

    }

    /**
     * Receives int status codes such as the VERIFY_DETECT_TIPS_ENUM values; pauseProcess sends
     * PAUSE_VERIFY here.
     */
    public abstract void onProcessTips(int tips);

    public void onTimeCountDown(float timeSecond) {

    }

    public void onColorFlash(int color) {
    }

    public void onFailed(int code, String msg) {
    }

    public void onLivenessDetected(float livenessScore , Bitmap frameBitmap) {
    }
}
