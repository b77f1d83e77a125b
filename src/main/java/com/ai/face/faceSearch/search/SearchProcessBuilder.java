/*
 * Holds an immutable set of face search settings: the callback, lifecycle owner, similarity
 * threshold, timing, search type, camera facing, mirroring and liveness flags. Callers set values
 * on the nested mutable Builder through chained setters or its public fields, then call create,
 * which copies every field into a new instance. Builder defaults apply to anything left unset. No
 * setter checks its input, so values reach consumers exactly as given.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;
import android.hardware.Camera;

import androidx.lifecycle.LifecycleOwner;

public final class SearchProcessBuilder {
    public final Context context;
    public final float threshold;
    public final SearchProcessCallBack callBack;
    public final LifecycleOwner owner;
    public final long searchIntervalTime;
    public final long searchTimeOut;
    public final SearchType searchType;
    public final boolean imageFlipped;
    /**
     * A camera facing id; the default is Camera.CameraInfo.CAMERA_FACING_FRONT, and setCameraType
     * accepts any int.
     */
    public final int cameraType;
    public final boolean mirror;
    public final boolean needFaceLiveness;
    public final boolean needNIRLiveness;
    public final boolean callBackAllMatch;

    /**
     * Copies each Builder field once. Later edits to the Builder do not change this instance, but
     * Context, callback and owner are shared references, not copies.
     */
    public SearchProcessBuilder(Builder builder) {
        this.context = builder.context;
        this.callBack = builder.callBack;
        this.threshold = builder.threshold;
        this.owner = builder.owner;
        this.searchIntervalTime = builder.searchIntervalTime;
        this.searchTimeOut = builder.searchTimeOut;
        this.searchType = builder.searchType;
        this.cameraType = builder.cameraType;
        this.imageFlipped = builder.imageFlipped;
        this.mirror = builder.mirror;
        this.needFaceLiveness = builder.needFaceLiveness;
        this.needNIRLiveness = builder.needNIRLiveness;
        this.callBackAllMatch = builder.callBackAllMatch;
    }

    public final long getSearchIntervalTime() {
        return searchIntervalTime;
    }

    public final long getSearchTimeOut() {
        return searchTimeOut;
    }

    public final boolean getNeedFaceLiveness() {
        return needFaceLiveness;
    }

    public final boolean isNeedNIRLiveness() {
        return needNIRLiveness;
    }

    public final SearchType getSearchType() {
        return searchType;
    }

    public final int getCameraType() {
        return cameraType;
    }

    /**
     * Still returned for callers that read the flag, though it is marked deprecated along with its
     * setter.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public final boolean isImageFlipped() {
        return imageFlipped;
    }

    public final boolean isMirror() {
        return mirror;
    }

    public final boolean isCallBackAllMatch() {
        return callBackAllMatch;
    }

    public final LifecycleOwner getOwner() {
        return owner;
    }

    public final Context getContext() {
        return context;
    }

    public final float getThreshold() {
        return threshold;
    }

    public final SearchProcessCallBack getCallBack() {
        return callBack;
    }

    public enum SearchType {
        N_SEARCH_1,
        N_SEARCH_M,
        SINGLE_IMAGE
    }

    /**
     * Every field except context is public and mutable, so it can be assigned directly instead of
     * through the setters; each setter returns this to allow chaining.
     */
    public static class Builder {
        public final Context context;
        /**
         * Default similarity threshold; setThreshold stores any float, including values outside 0
         * to 1.
         */
        public float threshold = 0.85f;
        public SearchProcessCallBack callBack;
        public LifecycleOwner owner;
        public boolean imageFlipped;
        public boolean mirror;
        public boolean callBackAllMatch;
        public boolean needFaceLiveness = false;
        public boolean needNIRLiveness = false;
        /**
         * Default interval and timeout values used when the matching setters are never called.
         */
        public long searchIntervalTime = 2000;
        public long searchTimeOut = 3000;
        public int cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
        public SearchType searchType = SearchType.N_SEARCH_1;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 参数不再使用，会被忽略
         *
         * @param tag 人脸标签
         */
        public final Builder setFaceTag(String tag) {
            // The argument is discarded; returning this only keeps existing call chains compiling
            // and working.
            return this;
        }

        /**
         * 参数不再使用，会被忽略
         *
         * @param groupID 组id
         */
        public final Builder setFaceGroup(String groupID) {
            // Like setFaceTag, this ignores its argument and changes no state.
            return this;
        }

        /**
         * 设置搜索间隔
         *
         * @param intervalTime 搜索间隔时间
         */
        public final Builder setSearchIntervalTime(long intervalTime) {
            // Zero or negative intervals are stored unchanged.
            this.searchIntervalTime = intervalTime;
            return this;
        }

        /**
         * 设置搜索超时时间
         *
         * @param searchTimeOut 搜索超时时间
         */
        public final Builder setSearchTimeOut(long searchTimeOut) {
            this.searchTimeOut = searchTimeOut;
            return this;
        }

        /**
         * 设置近红外活体
         *
         * @param needNIRLiveness 是否检测近红外活体
         */
        public final Builder setNeedNIRLiveness(boolean needNIRLiveness) {
            this.needNIRLiveness = needNIRLiveness;
            return this;
        }

        /**
         * 设置是否需要光学活体检测
         *
         * @param needFaceLiveness 是否检测光学活体
         */
        public final Builder setNeedFaceLiveness(boolean needFaceLiveness) {
            this.needFaceLiveness = needFaceLiveness;
            return this;
        }

        /**
         * 设置镜像
         *
         * @param mirror 是否镜像
         */
        public final Builder setMirror(boolean mirror) {
            this.mirror = mirror;
            return this;
        }

        /**
         * 设置搜索类型
         *
         * @param searchType 搜索类型
         */
        public final Builder setSearchType(SearchType searchType) {
            this.searchType = searchType;
            return this;
        }

        /**
         * 设置摄像头类型
         *
         * @param cameraType 0为后置，1为前置
         */
        public final Builder setCameraType(int cameraType) {
            // Android defines CAMERA_FACING_BACK as 0 and CAMERA_FACING_FRONT as 1; other values
            // are stored without a check.
            this.cameraType = cameraType;
            return this;
        }

        /**
         * 设置是否所有匹配结果回调
         */
        public final Builder setCallBackAllMatch(boolean callBackAllMatch){
            this.callBackAllMatch = callBackAllMatch;
            return this;
        }

        @Deprecated
        public final Builder setImageFlipped(Boolean flipped) {
            // The parameter is a boxed Boolean, so passing null throws a NullPointerException when
            // it is unboxed into the primitive field.
            this.imageFlipped = flipped;
            return this;
        }

        public final Builder setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        public final Builder setProcessCallBack(SearchProcessCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public final Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * Each call returns an independent snapshot, so one Builder can produce several
         * configurations; callBack and owner are null if they were never set.
         */
        public final SearchProcessBuilder create() {
            return new SearchProcessBuilder(this);
        }
    }
}
