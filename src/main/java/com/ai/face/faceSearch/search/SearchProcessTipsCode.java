/*
 * Holds the integer codes delivered through SearchProcessCallBack.onProcessTips: zero and negative
 * values for engine start-up, empty-database, no-match, camera and angle states, and positive
 * values for search progress and face checks.
 */
package com.ai.face.faceSearch.search;

/**
 * 记录搜索过程中回调的信息码
 */
public abstract class SearchProcessTipsCode {
    public static final int ENGINE_INITING = 0;
    /**
     * The deprecated aliases share values with ENGINE_INITING and LOCAL_FACE_DATABASE_EMPTY, so a
     * switch cannot list both names of a pair as separate case labels.
     */
    @Deprecated
    public static final int EMGINE_INITING = 0;
    public static final int LOCAL_FACE_DATABASE_EMPTY = -1;
    @Deprecated
    public static final int FACE_DIR_EMPTY = -1;
    public static final int NO_MATCHED = -2;
    public static final int UN_SUPPORT_CAMERA = -3;
    public static final int FACE_ANGLE_NOT_FIT = -4;
    public static final int SEARCH_PREPARED = 1;
    public static final int SEARCHING = 2;
    public static final int NO_LIVE_FACE = 3;
    public static final int MASK_DETECTION = 4;
    public static final int THRESHOLD_ERROR = 5;
    public static final int FACE_TOO_SMALL = 6;
    public static final int TOO_MUCH_FACE = 7;
    public static final int IR_LIVE_ERROR = 8;
    public static final int FACE_TOO_LARGE = 9;
    public static final int FACE_SIZE_FIT = 10;
}
