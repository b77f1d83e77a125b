package com.ai.face.faceVerify.verify.liveness;

/**
 * 类型-人脸活体类型
 */
public enum FaceLivenessType {
    /**
     * The only type for which no silent liveness engine is created.
     */
    NONE,           // not need liveness detection,and there is a similarity
    MOTION,         // liveness by action such as blinking
    COLOR_FLASH,    // liveness by Screen Color
    COLOR_FLASH_MOTION, // liveness by color & action
    IR,             // liveness by hardware device
    /**
     * reset() treats this exactly like MOTION and selects random actions.
     */
    IR_MOTION,
    SILENT_LIVE;

}
