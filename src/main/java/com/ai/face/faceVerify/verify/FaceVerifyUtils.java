/*
 * Drives one-to-one face verification by handing frames to a FaceVerifyTimer kept in
 * verifyProcessor. setDetectorParams must run first: it checks the model, warns about or corrects
 * out-of-range settings on the FaceProcessBuilder, and then creates the processor. Until then,
 * each goVerify method logs an error and returns. Each goVerify entry point turns its input into a
 * Bitmap and calls processFrame. pauseProcess and retryVerify change the processor's state between
 * frames, and destroyProcess releases the engines it holds. The two similarity methods do not use
 * verifyProcessor.
 */
package com.ai.face.faceVerify.verify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.core.engine.FaceAISDKEngine;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;
import com.silent.engine.SilentLiveEngine;

import app.face.core.AppSignatureUtil;
import app.face.core.FaceAiLoader;
import app.face.core.FaceVerifyTimer;

/**
 * 一比一人脸验证工具类
 */
public class FaceVerifyUtils {
    public FaceVerifyTimer verifyProcessor;

    /**
     * 开始进行人脸验证动作。
     */
    public final void goVerifyWithBitmap(android.graphics.Bitmap bitmap) {
        // verifyProcessor is assigned only in setDetectorParams, so a frame sent before setup is
        // logged and dropped.
        if (verifyProcessor == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // Exceptions from processing are caught and logged, so a failing frame does not propagate
        // to the caller.
        try {
            verifyProcessor.processFrame(null, bitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString() );
        }
    }

    /**
     * 开始进行人脸验证动作。
     * @param nv21Bytes NV21数据格式的byte数组
     */
    public final void goVerifyWithNV21Bytes(byte[] nv21Bytes, int width, int height, int rotationDegrees) {

        if (verifyProcessor == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        // Converts the NV21 bytes using the given rotation and also stores the result as
        // holderBitmap. goVerifyWithImageProxy reuses holderBitmap whenever it is set.
        Bitmap bitmap = DataConvertUtils.NV21Data2Bitmap(nv21Bytes, width, height, rotationDegrees);
        verifyProcessor.holderBitmap = bitmap;
        try {
            verifyProcessor.processFrame(null, bitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }


    /**
     * 使用CameraX的ImageProxy来回调图片，效果预览效果一样的
     */
    public final void goVerifyWithImageProxy(ImageProxy imageProxy) {

        if (verifyProcessor == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        if (imageProxy != null && (imageProxy.getHeight() > 1280 || imageProxy.getWidth() > 1280)) {
            // 尺寸过大时不做额外处理
        }

        // The ARGB buffer is allocated once and sized from the first frame. For rotation 90 or
        // 270, width and height are swapped, so a 640x480 frame rotated 90 gives a 480x640 bitmap.
        // Later frames are written into this same bitmap.
        if (verifyProcessor.holderBitmap == null) {
            int rotation = imageProxy.getImageInfo().getRotationDegrees();
            int width = imageProxy.getWidth();
            int height = imageProxy.getHeight();

            if(rotation == 90 || rotation == 270){
                width = imageProxy.getHeight();
                height = imageProxy.getWidth();
            }

            verifyProcessor.holderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // Overwrites holderBitmap with the current frame's pixels before it is processed.
        DataConvertUtils.imageProxy2Bitmap(imageProxy, verifyProcessor.holderBitmap);
        try {
            verifyProcessor.processFrame(null, verifyProcessor.holderBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }


    /**
     * RGB-IR双模摄像头的才调用goVerifyWithIR（）
     */
    public final void goVerifyWithIR(android.graphics.Bitmap colorBitmap, android.graphics.Bitmap irBitmap) {

        if (verifyProcessor == null) {
            Log.e("AI", "没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        if (colorBitmap.getHeight() > 1280 || colorBitmap.getWidth() > 1280) {
            // 尺寸过大时不做额外处理
        }

        if (irBitmap.getHeight() > 1280 || irBitmap.getWidth() > 1280) {
            // 尺寸过大时不做额外处理
        }

        if(irBitmap.getWidth() != colorBitmap.getWidth() || irBitmap.getHeight() != colorBitmap.getHeight()){
            // 尺寸不一致时不做额外处理
        }

        try {
            // The IR frame goes in the first argument and the colour frame in the second; the
            // other entry points pass null for the IR slot.
            verifyProcessor.processFrame(irBitmap, colorBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }
    /**
     * 暂停检测
     */
    public final void pauseProcess() {
        // When the processor is already both stopped and halted, nothing is reported.
        // Otherwise PAUSE_VERIFY goes to the callback before halted is set.
        if(verifyProcessor!=null){
            if(verifyProcessor.stopped && verifyProcessor.halted){
            }else {
                ProcessCallBack processCallBack = verifyProcessor.callback;
                if (processCallBack != null) {
                    processCallBack.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.PAUSE_VERIFY);
                }
                verifyProcessor.halted = true;
            }
        }
    }

    public final void setDetectorParams(FaceProcessBuilder builder) {
        // The model check runs before any setting is examined.
        FaceAIModelInterface.checkModel(builder.getLicense());

        // A context that is neither an Activity nor an Application only produces a log entry and a
        // toast; setup continues.
        if(!(builder.getContext() instanceof  Activity)
                && !(builder.getContext() instanceof  Application)
        ){
            Log.e("FaceAISDK","Context Type should be Activity/Application Context" );
            Toast.makeText(builder.getContext(), R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }

        // An out-of-range threshold only triggers a toast and is kept as given, so 0.95 is warned
        // about but stays 0.95.
        if (builder.getThreshold() > 0.90f || builder.getThreshold() < 0.75f) {
            Toast.makeText(builder.getContext(), R.string.threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (builder.getSilentLivenessThreshold() > 0.9f|| builder.getSilentLivenessThreshold() < 0.66f) {
            Toast.makeText(builder.getContext(), R.string.silent_threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // A step size outside 0..2 is written back as 1, so 3 becomes 1.
        if (builder.getLivenessStepSize() > 2 || builder.getLivenessStepSize() < 0) {
            builder.setLivenessStepSize(1);
            Toast.makeText(builder.getContext(), R.string.liveness_step_size, Toast.LENGTH_SHORT).show();
        }


        // A compare duration outside 3000..6000 ms is replaced by 5000, so 2000 becomes 5000.
        if (builder.getCompareDurationTime() > 6000 || builder.getCompareDurationTime() < 3000) {
            builder.setCompareDurationTime(5000);
            Toast.makeText(builder.getContext(), R.string.compare_time_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // Timeouts above 22 or below 3 produce a toast but are not changed.
        if (builder.getMotionLivenessTimeOut() > 22) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_SHORT).show();

        }

        if (builder.getMotionLivenessTimeOut() < 3) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_LONG).show();
        }

        // A list with fewer than three motion types is replaced by the full set, so {1,3} becomes
        // {1,2,3,4,5}.
        if (builder.getMotionLivenessTypes().length < 3) {
            int[] livenessTypes = {1,2,3,4,5};
            builder.setMotionLivenessTypes(livenessTypes);
            Toast.makeText(builder.getContext(), R.string.liveness_type_size_error, Toast.LENGTH_LONG).show();
        }

        // The processor is built after the corrections above, so it receives the adjusted values.
        verifyProcessor =  new FaceVerifyTimer(builder);
    }

    //继续进行验证检测
    public final void retryVerify() {
        // Delegates to the processor's reset; setDetectorParams must have run first, because
        // verifyProcessor is only assigned there.
        verifyProcessor.reset();
    }

    /**
     * Runs the same loader initialisation and restriction check that evaluateFaceSimiByFeature
     * performs before comparing features.
     */
    public final void checkModelLoad(Context context){
        FaceAiLoader.getInstance(context,true);
        FaceAiLoader.enforceRestrictions(context, null);
    }

    public final void printInfo(Context context){
        AppSignatureUtil.logAppSignature(context);
    }

    /**
     * 释放资源。 最后使用完毕的时候请调用我
     */
    public final void destroyProcess() {
        // Releases the face engine, the silent liveness engine, the frame processor and the light
        // sensor monitor, in that order. The engines and the monitor are skipped when null.
        if (verifyProcessor != null) {
            FaceAISDKEngine engine = verifyProcessor.engine;
            if (engine != null) {
                engine.release();
            }

            SilentLiveEngine silentLiveEngine = verifyProcessor.silentLiveEngine;
            if (silentLiveEngine != null) {
                silentLiveEngine.destroy();
            }

            verifyProcessor.processor.release();

            if (verifyProcessor.lightSensorMonitor != null) {
                verifyProcessor.lightSensorMonitor.stop();
            }
        }
    }

    /**
     * 检测两个人脸的相似度
     */
    public final float evaluateFaceSimiByBitmap(Context context,Bitmap bitmap1, Bitmap bitmap2) {
        // The shared engine is obtained before the null check; if either bitmap is missing, 0.0f
        // is returned in place of a score.
        FaceAISDKEngine engine = FaceAISDKEngine.Companion.getInstance(context);
        if (bitmap1 == null || bitmap2 == null) {
            Log.e("evaluateFaceSimi", "bitmap1==null||bitmap2==null");
            return 0.0f;
        }
        return engine.evaluateFaceSimiByBitmap(bitmap1,bitmap2);
    }


    /**
     * 检测俩个人脸特征的相似度
     */
    public final float evaluateFaceSimiByFeature(Context context,String FaceFeature1, String FaceFeature2) {

        FaceAiLoader.getInstance(context,true);
        FaceAiLoader.enforceRestrictions(context, null);

        FaceAISDKEngine engine = FaceAISDKEngine.Companion.getInstance(context);

        // A null or empty feature string returns 0.0f, after the loader checks have already run.
        if (TextUtils.isEmpty(FaceFeature1) || TextUtils.isEmpty(FaceFeature2)) {
            Log.e("evaluateFaceSimi", "faceFeature1==null||faceFeature2==null");
            return 0.0f;
        }
        return engine.evaluateFaceSimiByFeature(FaceFeature1,FaceFeature2);
    }


    public enum BitmapType {
        IR,RGB
    }
}
