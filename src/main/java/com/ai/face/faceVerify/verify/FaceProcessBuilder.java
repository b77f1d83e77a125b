/*
 * Collects the settings for face verification and liveness detection into one object. A
 * FaceProcessBuilder.Builder starts from fixed defaults and chainable setters change them.
 * create() copies every Builder field into a new FaceProcessBuilder. Most copied fields are final.
 * The step size, compare duration and motion type list stay mutable because setDetectorParams in
 * FaceVerifyUtils may overwrite them with corrected values before the processor is built.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

/**
 * 用builder模式初始化配置信息， detector检测参数
 */
public final class FaceProcessBuilder {

    /**
     * The context is checked by setDetectorParams and used for its warning toasts, which expect an
     * Activity or Application.
     */
    public final Context context;

    public final MotionLivenessMode livenessDetectionMode;

    public final int motionLivenessTimeOut;
    /**
     * Not final, because setDetectorParams resets an out-of-range value to 1.
     */
    public int livenessStepSize;
    public final ProcessCallBack processCallBack;
    public final boolean stopVerifyNoFaceRealTime;

    public final FaceLivenessType livenessType;

    public final String faceFeature;
    public final boolean livenessOnly;
    public final float threshold;
    /**
     * Not final, because setDetectorParams replaces a value outside 3000..6000 with 5000.
     */
    public int compareDurationTime;
    public final float silentLivenessThreshold;
    /**
     * Not final, because setDetectorParams replaces a list with fewer than three entries by
     * {1,2,3,4,5}.
     */
    public int[] motionLivenessTypes;
    public final int cameraType;

    public final int[] getMotionLivenessTypes() {
        return motionLivenessTypes;
    }

    public final void setMotionLivenessTypes(int[] motionLivenessTypes) {
        this.motionLivenessTypes = motionLivenessTypes;
    }

    public final int getCameraType() {
        return cameraType;
    }

    public final boolean isStopVerifyNoFaceRealTime() {
        return stopVerifyNoFaceRealTime;
    }

    public final FaceLivenessType getLivenessType() {
        return livenessType;
    }

    public final MotionLivenessMode getLivenessDetectionMode() {
        return livenessDetectionMode;
    }

    public final  Context getContext() {
        return context;
    }

    public final int getMotionLivenessTimeOut() {
        return motionLivenessTimeOut;
    }

    public final ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }


    public final float getThreshold() {
        return threshold;
    }

    public final float getSilentLivenessThreshold() {
        return silentLivenessThreshold;
    }


    public final String getFaceFeature() {
        return faceFeature;
    }

    public final boolean isLivenessOnly() {
        return livenessOnly;
    }

    public final int getCompareDurationTime() {
        return compareDurationTime;
    }

    public final int getLivenessStepSize() {
        return livenessStepSize;
    }

    public final void setLivenessStepSize(int livenessStepSize) {
        this.livenessStepSize = livenessStepSize;
    }

    public final void setCompareDurationTime(int compareDurationTime) {
        this.compareDurationTime = compareDurationTime;
    }

    /**
     * Returns a constant string that setDetectorParams passes to the model check before anything
     * else runs.
     */
    public final String getLicense() {
        return "FaceAISDK";
    }

    /**
     * Copies each Builder field once. Later changes to the Builder do not reach this object,
     * except through the shared motion type array, which is assigned rather than copied.
     */
    public FaceProcessBuilder(Builder builder) {
        this.cameraType =  builder.cameraType;
        this.context = builder.context;
        this.livenessDetectionMode = builder.livenessDetectionMode;
        this.faceFeature = builder.faceFeature;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.motionLivenessTimeOut = builder.motionLivenessTimeOut;
        this.livenessStepSize = builder.motionLivenessStepSize;
        this.silentLivenessThreshold = builder.silentLivenessThreshold;
        this.livenessType = builder.livenessType;
        this.livenessOnly = builder.livenessOnly;
        this.stopVerifyNoFaceRealTime = builder.stopVerifyNoFaceRealTime;
        this.compareDurationTime = builder.compareDurationTime;
        this.motionLivenessTypes = builder.motionLivenessTypes;
    }

    /**
     * Its fields are public, so they can also be assigned directly; the setters return this for
     * chaining.
     */
    public static class Builder {
        public final Context context;
        public MotionLivenessMode livenessDetectionMode = MotionLivenessMode.ACCURACY;
        public String faceFeature;
        public ProcessCallBack processCallBack;
        /**
         * Default 0.85 lies inside the 0.75..0.90 range that setDetectorParams accepts without a
         * warning.
         */
        public float threshold = 0.85f;
        /**
         * Default 8 lies inside the 3..22 range that setDetectorParams accepts without a warning.
         */
        public int motionLivenessTimeOut = 8;
        public int motionLivenessStepSize = 1;
        public FaceLivenessType livenessType;
        public boolean livenessOnly = false;
        /**
         * Default 3000 sits on the lower bound of the accepted 3000..6000 range, so it is kept as
         * is.
         */
        public int compareDurationTime = 3000;
        /**
         * Default 0.88 lies inside the 0.66..0.9 range accepted without a warning.
         */
        public float silentLivenessThreshold = 0.88f;
        public int cameraType = 1;
        public boolean stopVerifyNoFaceRealTime = false;
        /**
         * Defaults to all five motion codes, which match OPEN_MOUSE through NOD_HEAD in
         * VerifyStatus.ALIVE_DETECT_TYPE_ENUM.
         */
        public int[] motionLivenessTypes = {1,2,3,4,5};

        public Builder(Context context) {
            this.context = context;
        }


        /**
         * 通过动作顺序检测类型、次数、眨眼。 摇头。点头。
         * 传输类型组合，使用逗号隔开 ，共计有：1,2,3,4,5
         * @param motionLivenessTypesStr ：
         * 1：张拍嘴
         * 2：微笑
         * 3：眨眼
         * 4：摇头
         * 5：点头
         */
        public final Builder setMotionLivenessTypes(String motionLivenessTypesStr) {
            // A null or blank string leaves the current list unchanged, so the default {1,2,3,4,5}
            // survives.
            if (motionLivenessTypesStr == null || motionLivenessTypesStr.trim().isEmpty()) {
                return this;
            }
            // Splits on commas and trims each token, so "1, 3,5" becomes {1,3,5}. A non-numeric or
            // empty token, as in "1,,3", makes Integer.parseInt throw NumberFormatException, and
            // the old list is then kept.
            String[] split = motionLivenessTypesStr.trim().split(",");
            int[] array = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                array[i] = Integer.parseInt(split[i].trim());
            }
            this.motionLivenessTypes = array;
            return this;
        }
        public final Builder setCompareDurationTime(int compareDurationTime) {
            this.compareDurationTime = compareDurationTime;
            return this;
        }

        /**
         * 用于视频流模式，检测到没有人脸时停止后续验证操作
         */
        public final Builder setStopVerifyNoFaceRealTime(boolean stopVerifyNoFaceRealTime) {
            this.stopVerifyNoFaceRealTime = stopVerifyNoFaceRealTime;
            return this;
        }

        public final Builder setCameraType(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        @Deprecated
        public final Builder setSilentLivenessThreshold(float silentLivenessThreshold) {
            this.silentLivenessThreshold = silentLivenessThreshold;
            return this;
        }

        public final Builder setLivenessOnly(boolean livenessOnly) {
            this.livenessOnly = livenessOnly;
            return this;
        }

        public final Builder setLivenessType(FaceLivenessType livenessType) {
            this.livenessType = livenessType;
            return this;
        }

        @Deprecated
        public final Builder setLivenessDetectionMode(MotionLivenessMode livenessDetectionMode) {
            this.livenessDetectionMode = livenessDetectionMode;
            return this;
        }

        public final Builder setMotionLivenessStepSize(int motionLivenessStepSize) {
            this.motionLivenessStepSize = motionLivenessStepSize;
            return this;
        }

        public final Builder setMotionLivenessTimeOut(int motionLivenessTimeOut) {
            this.motionLivenessTimeOut = motionLivenessTimeOut;
            return this;
        }

        public final Builder setProcessCallBack(ProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }
        
        public final Builder setFaceFeature(@NonNull String faceFeature) {
            this.faceFeature = faceFeature;
            return this;
        }

        public final Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * Each call builds a new, independent FaceProcessBuilder from the current Builder values.
         */
        public final FaceProcessBuilder create(){
            return new FaceProcessBuilder(this);
        }
    }

}
