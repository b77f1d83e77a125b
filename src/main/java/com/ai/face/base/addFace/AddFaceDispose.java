/*
 * Drives face enrollment from a stream of camera bitmaps: dispose admits one frame at a time and
 * hands it, with a new FaceDetectListener, to the shared FaceAligner. That listener later writes
 * the outcome back into this object's public fields, which are the state both sides share.
 * processing and nextDisposeTime gate new frames, firstAlignTime and stableStartTime time the
 * attempt, and liveDone, detecting and maxSilentLiveValue hold the liveness score. Once finished
 * is set, every frame is dropped until retry clears the state, and release frees the aligner and
 * engine.
 */
package com.ai.face.base.addFace;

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

public class AddFaceDispose {

    /**
     * FaceDetectListener reads these modes to pick head-angle limits: ACCURATE is the strictest,
     * then FAST, then EASY, and NO_LIMIT is the widest.
     */
    @Deprecated
    @Keep
    public static final int PERFORMANCE_MODE_NO_LIMIT = -1;
    @Keep
    public static final int PERFORMANCE_MODE_EASY = 0;
    @Keep
    public static final int PERFORMANCE_MODE_FAST = 1;
    @Keep
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public AddFaceCallBack callBack;
    public long lastTipTime = 0;
    /**
     * Set when a frame goes to the aligner and cleared by the listener. While it is true, new
     * frames are dropped.
     */
    public boolean processing = false;
    public volatile boolean finished = false;
    public long firstAlignTime = 0L;
    public long stableStartTime = 0L;
    public final FaceAligner faceAligner = FaceAligner.getInstance(2);
    public final int performanceMode;
    /**
     * Frames arriving within 666 ms of construction or retry are dropped, and the listener moves
     * this 333 ms ahead after each failed head angle.
     */
    public long nextDisposeTime = System.currentTimeMillis() + 666;
    public boolean engineReady = false;

    public SilentLiveEngine liveEngine;
    public volatile boolean detecting = false;
    public volatile boolean liveDone = false;
    /**
     * Best liveness score so far; the 0.01 floor is what onCompleted reports if scoring never
     * runs.
     */
    protected float maxSilentLiveValue = 0.01F;

    public AddFaceDispose() {
        this.performanceMode = PERFORMANCE_MODE_EASY;
    }

    public AddFaceDispose(Context context,
                          int performanceMode,
                          boolean enableLiveCheck,
                          AddFaceCallBack callBack) {
        this.callBack = callBack;
        this.performanceMode = performanceMode;
        // A null context is logged and swallowed, leaving an object with no engine and engineReady
        // false, so frames are still aligned but never scored.
        try {
            if (context != null) {
                boolean isActivity = context instanceof Activity;
                boolean isApplication = context instanceof Application;
                if (!isActivity && !isApplication) {
                    Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                throw new Exception("Context is null");
            }
            if (enableLiveCheck) {
                liveEngine = new SilentLiveEngine(context.getAssets());
                // engineReady stays false when live check is off or init fails, and the listener
                // then skips scoring.
                engineReady = liveEngine.init();
                FaceAiLoader.getInstance(context, true);
                FaceAiLoader.enforceRestrictions(context, null);
            }
        } catch (Exception e) {
            Log.e("BaseImageDispose", e.toString());
        }
    }

    public final void retry() {
        finished = false;
        liveDone = false;
        detecting = false;
        maxSilentLiveValue = 0.01F;
        processing = false;
        stableStartTime = 0L;
        firstAlignTime = 0L;
        nextDisposeTime = System.currentTimeMillis() + 666;
    }

    /**
     * Each accepted frame gets its own listener holding that frame, so the original can be
     * returned alongside the result.
     */
    public final void dispose(final Bitmap bitmap) {
        if (processing || finished) {
            return;
        }
        if (System.currentTimeMillis() < nextDisposeTime) {
            return;
        }
        processing = true;
        faceAligner.detect(false, bitmap, new FaceDetectListener(this, bitmap));
    }

    public final void release() {
        faceAligner.release();
        if (liveEngine != null) {
            liveEngine.destroy();
        }
    }

}
