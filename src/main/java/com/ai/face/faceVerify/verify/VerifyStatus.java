/*
 * Defines the integer status codes used by face verification as static constants in two nested
 * holder classes rather than Java enums. ALIVE_DETECT_TYPE_ENUM holds positive codes for motion
 * types, landmark checks, colour flash results, head pose and occlusion. VERIFY_DETECT_TIPS_ENUM
 * holds negative codes for prompts such as no face, face size, pause and infrared problems.
 * Because the two sets never share a value, one int can carry a code from either set without
 * ambiguity.
 */
package com.ai.face.faceVerify.verify;

/**
 * 状态枚举值定义
 */
public class VerifyStatus {

    /**
     * Codes 1 to 5 are the motion types accepted by
     * FaceProcessBuilder.Builder.setMotionLivenessTypes, and they form its default list; the
     * higher codes are grouped by tens for each kind of result.
     */
    public static class ALIVE_DETECT_TYPE_ENUM {
        /**
         * 张嘴检测 1
         */
        public static final int OPEN_MOUSE = 1;
        /**
         * 微笑检测 2
         */
        public static final int SMILE = 2;
        /**
         * 眨眼检测 3
         */
        public static final int BLINK = 3;
        /**
         * 摇头检测 4
         */
        public static final int SHAKE_HEAD = 4;
        /**
         * 点头检测 5
         */
        public static final int NOD_HEAD = 5;
        /**
         * 初始化 LIVE_detector 失败 10
         */
        public static final int INIT_ALIVE_ERROR = 10;

        /**
         * 没有鼻子     11
         */
        public static final int NO_NOSE = 11;

        /**
         * 没有眼睛和眉毛     12
         */
        public static final int NO_EYE = 12;

        /**
         * 没有嘴     13
         */
        public static final int NO_MOUSE = 13;

        /**
         * 没有脸颊 （没有脸颊可能是戴口罩和其它物体遮住一定区域了）   14
         */
        public static final int NO_CHEEK = 14;

        /**
         * 包含所有关键点 （虽然有些关键点是被手机遮住了但是还是以用这个关键字表示） 15
         */
        public static final int LAND_MARK_ALL = 15;

        /**
         * 动作完成  20
         */
        public static final int MOTION_LIVE_SUCCESS = 20;

        /**
         * 动作超时，终止检测 21
         */
        public static final int MOTION_LIVE_TIMEOUT = 21;

        /**
         * 闪光成功   22
         */
        public static final int COLOR_FLASH_LIVE_SUCCESS = 22;

        /**
         * 闪光失败   23
         */
        public static final int COLOR_FLASH_LIVE_FAILED = 23;

        /**
         * 闪光改进提示 ,灯光高亮    24
         */
        public static final int COLOR_FLASH_LIGHT_HIGH = 24;

        /**
         * 闪光开始提示   25
         */
        public static final int COLOR_FLASH_START = 25;

        /**
         * 头像居中     30
         */
        public static final int HEAD_CENTER = 30;

        /**
         * 头向左     31
         */
        public static final int HEAD_LEFT = 31;

        /**
         * 头向右     32
         */
        public static final int HEAD_RIGHT = 32;

        /**
         * 头向上     33
         */
        public static final int HEAD_UP = 33;

        /**
         * 头向下     34
         */
        public static final int HEAD_DOWN = 34;


        /**
         *  头歪      35
         */
        public static final int TILT_HEAD = 35;

        /**
         *  请睁开眼睛      36
         */
        public static final int CLOSE_EYE = 36;

        /**
         *  FACE_UNSTABLE 人脸不稳定，或者亮度不够  转动镜头角度，防止逆光等 37
         */
        public static final int FACE_UNSTABLE = 37;

        /**
         * 戴眼镜遮挡 40
         */
        public static final int OBJ_GLASS = 40;

        /**
         * 戴口罩遮挡 41
         */
        public static final int OBJ_MASK = 41;

        /**
         * 摘口罩 42
         */
        public static final int OBJ_MASK_NO = 42;


    }


    /**
     * Every value here is negative, so these prompts cannot be confused with the positive
     * ALIVE_DETECT_TYPE_ENUM codes.
     */
    public static class VERIFY_DETECT_TIPS_ENUM {
        @Deprecated
        public static final int ACTION_FAILED = -1;
        @Deprecated
        public static final int ACTION_TIME_OUT = -2;
        public static final int ACTION_NO_FACE = -3;
        public static final int ACTION_PROCESS = -4;
        public static final int COLOR_FLASH_NEED_CLOSER_CAMERA = -5;
        @Deprecated
        public static final int ACTION_NO_BASE_IMG = -6;
        /**
         * Kept distinct from ACTION_NO_FACE, so a caller can tell a repeated absence of a face
         * from a single frame without one.
         */
        public static final int NO_FACE_REPEATEDLY = -7;
        /**
         * FACE_TOO_LARGE, FACE_TOO_SMALL and FACE_SIZE_FIT are consecutive codes describing the
         * face size.
         */
        public static final int FACE_TOO_LARGE = -8;
        public static final int FACE_TOO_SMALL = -9;
        public static final int FACE_SIZE_FIT = -10;
        /**
         * Sent by FaceVerifyUtils.pauseProcess through onProcessTips before the processor is
         * marked halted.
         */
        public static final int PAUSE_VERIFY = -11;
        public static final int FACE_TOO_MANY = -12;
        public static final int FIRST_FACE = -13;
        //======== IR dual camera RGB-IR提示===
        public static final int IR_IMAGE_NULL = -30;
        /**
         * The infrared codes start at -30, leaving a gap after FIRST_FACE at -13.
         */
        public static final int IR_LIVE_FAILED = -31;
    }
}
