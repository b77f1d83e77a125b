package com.ai.face

import android.graphics.Bitmap
import android.os.Looper
import app.face.core.FaceAligner
import app.face.core.FaceDetectionListener
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.google.mlkit.vision.face.Face
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FaceVerifyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val utils = FaceVerifyUtils()
    init { com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(ctx) } // TEMP

    class Calls : ProcessCallBack() {
        val tips = CopyOnWriteArrayList<Int>()
        val flashes = CopyOnWriteArrayList<Int>()
        var matched: Boolean? = null
        var similarity = 0f
        var liveness = -1f
        var livenessOnly: Float? = null
        override fun onProcessTips(tips: Int) { this.tips += tips }
        override fun onColorFlash(color: Int) { flashes += color }
        override fun onVerifyMatched(matched: Boolean, similarity: Float, livenessScore: Float, bitmap: Bitmap?) {
            this.matched = matched; this.similarity = similarity; liveness = livenessScore
        }
        override fun onLivenessDetected(livenessScore: Float, frameBitmap: Bitmap?) { livenessOnly = livenessScore }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The feature a caller keeps for a face: aligned by the detector, embedded by the engine. */
    private fun feature(bitmap: Bitmap): String {
        var aligned: Bitmap? = null
        FaceAligner.getInstance(1).detect(false, bitmap, object : FaceDetectionListener {
            override fun onFaceDetected(face: Face?, originalBitmap: Bitmap?, numFace: Int) {}
            override fun onFaceAligned(face: Face?, alignedBitmap: Bitmap?) { aligned = alignedBitmap }
            override fun onError(error: String?) {}
        })
        idle()
        return FaceAISDKEngine.getInstance(ctx).croppedBitmap2Feature(aligned!!)
    }

    private fun start(type: FaceLivenessType, base: Bitmap? = TestFaces.face(), setup: FaceProcessBuilder.Builder.() -> Unit = {}): Calls {
        val calls = Calls()
        val builder = FaceProcessBuilder.Builder(ctx).setLivenessType(type).setProcessCallBack(calls)
        if (base != null) builder.setFaceFeature(feature(base))
        builder.setup()
        utils.setDetectorParams(builder.create())
        return calls
    }

    /** Feeds frames (frame number given) until cond holds or ms pass. */
    private fun feed(ms: Long = 8000, frame: (Int) -> Unit, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        var i = 0
        while (System.currentTimeMillis() < end) {
            frame(i++)
            idle()
            if (cond()) return true
            Thread.sleep(30)
        }
        return false
    }

    @After
    fun tearDown() = utils.destroyProcess()

    @Test
    fun explore() {
        val calls = start(FaceLivenessType.SILENT_LIVE)
        val f = TestFaces.face()
        feed(frame = { utils.goVerifyWithBitmap(f) }) { calls.matched != null }
        println("tips=${calls.tips} matched=${calls.matched} sim=${calls.similarity} live=${calls.liveness}")
        val e = FaceAISDKEngine.getInstance(ctx)
        val a = feature(TestFaces.face()); val b = feature(TestFaces.face(TestFaces.BOB))
        println("simSame=${e.evaluateFaceSimiByFeature(a, feature(TestFaces.face()))} simDiff=${e.evaluateFaceSimiByFeature(a, b)}")
    }
}
