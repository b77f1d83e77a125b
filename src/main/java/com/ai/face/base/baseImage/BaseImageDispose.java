/*
 * Holds the state for a deprecated base-image check that aligns a face bitmap and scores silent
 * liveness. The constructor builds and initialises the liveness engine and the face loader.
 * dispose checks processing, completed and cooldownUntil before passing each bitmap to the
 * FaceAligner with a BaseImageListener bound to this object and that bitmap. retry resets the
 * per-attempt state, and release frees the aligner and the engine.
 */
package com.ai.face.base.baseImage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.ai.face.lib.R;
import com.silent.engine.SilentLiveEngine;

import app.face.core.FaceAiLoader;
import app.face.core.FaceAligner;

@Deprecated
public class BaseImageDispose {
    @Keep
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    @Keep
    public static final int PERFORMANCE_MODE_EASY = 0;
    @Keep
    public static final int PERFORMANCE_MODE_FAST = 1;
    @Deprecated
    @Keep
    public static final int PERFORMANCE_MODE_NO_LIMIT = -1;
    public float brightness = 0.0f;
    public long cooldownUntil = 0;
    public BaseImageCallBack callback;
    public volatile boolean completed = false;
    public boolean engineReady = false;
    public SilentLiveEngine engine = null;
    public volatile boolean detecting = false;
    public volatile boolean done = false;
    public long lastTipTime = 0;
    /**
     * Starting floor for the best liveness score; retry restores the same 0.01.
     */
    protected float maxSilentLiveValue = 0.01f;
    public boolean processing = false;
    public final int performanceMode;
    public long startTime = 0;
    public long stableSince = 0;
    public final FaceAligner faceAligner = FaceAligner.getInstance(2);

    /**
     * Builds an instance in EASY mode with no callback and no engine, so engineReady stays false.
     */
    public BaseImageDispose() {
        this.performanceMode = PERFORMANCE_MODE_EASY;
    }

    public BaseImageDispose(Context context, int performanceMode, BaseImageCallBack baseImageCallBack) {
        this.callback = baseImageCallBack;
        this.performanceMode = performanceMode;
        // Any failure here, including a null context, is only logged. engine may stay null and
        // engineReady false, and release still works.
        try {
            if (context == null) {
                throw new Exception("Context is null");
            }
            // Other context types only get a Toast warning, and setup continues.
            if (!(context instanceof Activity) && !(context instanceof Application)) {
                Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
            }
            this.engine = new SilentLiveEngine(context.getAssets());
            this.engineReady = this.engine.init();
            FaceAiLoader.getInstance(context, true);
            FaceAiLoader.enforceRestrictions(context, null);
        } catch (Exception exp) {
            Log.e("BaseImageDispose", exp.toString());
        }
    }

    /**
     * Clears the result flags and startTime but leaves cooldownUntil and lastTipTime unchanged.
     */
    public final void retry() {
        this.completed = false;
        this.done = false;
        this.detecting = false;
        this.maxSilentLiveValue = 0.01f;
        this.processing = false;
        this.stableSince = 0;
        this.startTime = 0;
    }

    public final void dispose(Bitmap alignedFace) {
        // Frames are dropped while one is in flight, after completion, or before cooldownUntil.
        // processing is set before detect, so a second call made meanwhile is ignored.
        if (this.processing || this.completed || System.currentTimeMillis() < this.cooldownUntil) {
            return;
        }
        this.processing = true;
        this.faceAligner.detect(false, alignedFace, new BaseImageListener(this, alignedFace));
    }

    public final void release() {
        this.faceAligner.release();
        SilentLiveEngine silentLiveEngine = this.engine;
        // engine is null when construction failed before it was created.
        if (silentLiveEngine != null) {
            silentLiveEngine.destroy();
        }
    }
}
