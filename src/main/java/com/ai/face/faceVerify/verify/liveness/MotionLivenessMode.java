package com.ai.face.faceVerify.verify.liveness;

/**
 * 活体检测 高精度模式 ACCURACY  或者 快速模式 FAST
 */
public enum MotionLivenessMode {
    /**
     * Declaration order fixes ordinal(): FAST is 0 and ACCURACY is 1.
     */
    FAST,

    ACCURACY;

}
