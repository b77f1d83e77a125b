package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

import app.face.core.FaceDetectionListener;

/**
 * 人脸识别过程中返回的数据
 */
public final class FaceVerifyDetectListener implements FaceDetectionListener {
    public final FaceVerifyProcess verifyProcess;

    public FaceVerifyDetectListener(FaceVerifyProcess faceProcess) {
        verifyProcess = faceProcess;
    }

    @Override
    public final void onFaceDetected(Face wholeFace, Bitmap apiBitmap, int faceCount) {
        //无人脸直接返回
        if(null == wholeFace){
            // A null face reports tip -31. It then sets processing and halted, so
            // processFrame ignores every later frame until reset() clears both flags.
            verifyProcess.callback.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.IR_LIVE_FAILED);
            verifyProcess.processing = true;
            verifyProcess.halted = true;
            return;
        }
    }

    @Override
    public final void onFaceAligned(Face alignedFace, Bitmap croppedBitmap) {

    }

    @Override
    public final void onError(String msg) {
        Log.e("FaceAIDetector", msg);
    }
}
