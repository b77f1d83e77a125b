/*
 * Drives FaceVerifyUtils through each liveness type under Robolectric by drawing synthetic faces,
 * feeding them in as frames and checking what reaches a recording callback. Each test calls start,
 * which builds a FaceProcessBuilder and passes it to the shared utils instance. The builder
 * carries a reference feature made by the aligner and the engine. feed then pushes frames, idles
 * the main looper so posted callbacks run, and polls a condition until it holds or time runs out.
 * Results are read from the Calls record: tip codes in arrival order, flashed colours, the match
 * result, similarity and liveness scores. tearDown destroys the process after every test.
 */
package com.ai.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import app.face.core.FaceAligner
import app.face.core.FaceDetectionListener
import com.ai.face.TestFaces.Spec
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.lib.R
import com.google.mlkit.vision.face.Face
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tests that run a second round call start again on the same utils with a fresh Calls, and then
 * check only the new record.
 */
@RunWith(RobolectricTestRunner::class)
class FaceVerifyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val utils = FaceVerifyUtils()
    /**
     * A second TestFaces.face() call draws a bitmap identical to this one, which
     * evaluateSimilarity uses as another image of the same person.
     */
    private val alice = TestFaces.face()
    /**
     * Drawn with the BOB look: other colours, larger eyes and a wider mouth.
     */
    private val bob = TestFaces.face(TestFaces.BOB)

    /**
     * Records every callback in arrival order. The lists are copy-on-write so the test thread can
     * filter them while callbacks append.
     */
    class Calls : ProcessCallBack() {
        val tips = CopyOnWriteArrayList<Int>()
        val flashes = CopyOnWriteArrayList<Int>()
        // Stays null until onVerifyMatched runs; most tests poll for a non-null value to know that
        // a round is decided.
        var matched: Boolean? = null
        var similarity = 0f
        // -1, null and -1 below mark a score or countdown that was never reported.
        var liveness = -1f
        var livenessOnly: Float? = null
        var countDown = -1f
        override fun onTimeCountDown(timeSecond: Float) { countDown = timeSecond }
        override fun onProcessTips(tips: Int) { this.tips += tips }
        override fun onColorFlash(color: Int) { flashes += color }
        override fun onVerifyMatched(matched: Boolean, similarity: Float, livenessScore: Float, bitmap: Bitmap?) {
            this.matched = matched; this.similarity = similarity; liveness = livenessScore
        }
        override fun onLivenessDetected(livenessScore: Float, frameBitmap: Bitmap?) { livenessOnly = livenessScore }
    }

    /**
     * Runs everything queued on the paused main looper, so callbacks posted there reach Calls
     * before the test checks them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The feature a caller keeps for a face: aligned by the detector, embedded by the engine. */
    private fun feature(bitmap: Bitmap): String {
        // Stays null when no face is aligned; the !! below then throws and fails the test at once.
        var aligned: Bitmap? = null
        FaceAligner.getInstance(1).detect(false, bitmap, object : FaceDetectionListener {
            override fun onFaceDetected(face: Face?, originalBitmap: Bitmap?, numFace: Int) {}
            override fun onFaceAligned(face: Face?, alignedBitmap: Bitmap?) { aligned = alignedBitmap }
            override fun onError(error: String?) {}
        })
        // The aligner reports through the listener; idling lets that report land before the
        // feature is computed.
        idle()
        return FaceAISDKEngine.getInstance(ctx).croppedBitmap2Feature(aligned!!)
    }

    /**
     * With base null the builder gets no reference feature, as the liveness-only test needs. setup
     * runs last on the builder, just before create.
     */
    private fun start(type: FaceLivenessType, base: Bitmap? = alice, setup: FaceProcessBuilder.Builder.() -> Unit = {}): Calls {
        val calls = Calls()
        val builder = FaceProcessBuilder.Builder(ctx).setLivenessType(type).setProcessCallBack(calls)
        if (base != null) builder.setFaceFeature(feature(base))
        builder.setup()
        utils.setDetectorParams(builder.create())
        return calls
    }

    /** Feeds frames (numbered from 0) until cond holds or ms pass; returns whether it held. */
    private fun feed(ms: Long = 8000, frame: (Int) -> Unit, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        var i = 0
        while (System.currentTimeMillis() < end) {
            frame(i++)
            // Idles after each frame so that its callbacks are recorded before cond is checked.
            idle()
            if (cond()) return true
            Thread.sleep(30)
        }
        return false
    }

    /**
     * Cycles through the frames by index. With two frames, even indices give the first and odd
     * indices the second, so the motion tests alternate a neutral pose and an action pose.
     */
    private fun bitmaps(vararg frames: Bitmap): (Int) -> Unit = { utils.goVerifyWithBitmap(frames[it % frames.size]) }

    @After
    fun tearDown() = utils.destroyProcess()

    /**
     * The same drawing must score above 0.95 and the other look below 0.8. An empty feature or a
     * null bitmap must give exactly 0.
     */
    @Test
    fun evaluateSimilarity() {
        val a = feature(alice)
        assertTrue(utils.evaluateFaceSimiByFeature(ctx, a, feature(TestFaces.face())) > 0.95f)
        assertTrue(utils.evaluateFaceSimiByFeature(ctx, a, feature(bob)) < 0.8f)
        assertEquals(0f, utils.evaluateFaceSimiByFeature(ctx, a, ""), 0f)
        assertTrue(utils.evaluateFaceSimiByBitmap(ctx, alice, TestFaces.face()) > 0.95f)
        assertTrue(utils.evaluateFaceSimiByBitmap(ctx, alice, bob) < 0.8f)
        assertEquals(0f, utils.evaluateFaceSimiByBitmap(ctx, alice, null), 0f)
    }

    /**
     * Out-of-range values are expected to be reset in place: step size 3 to 1, duration 8000 to
     * 5000. The two-entry type list is expected to become all five actions, with a toast naming
     * the size error.
     */
    @Test
    fun setDetectorParams_correctsOutOfRangeSettings() {
        val builder = FaceProcessBuilder.Builder(ctx).setLivenessType(FaceLivenessType.NONE).setProcessCallBack(Calls())
            .setMotionLivenessStepSize(3).setCompareDurationTime(8000).setMotionLivenessTypes("4,5").create()
        utils.setDetectorParams(builder)
        assertEquals(1 to 5000, builder.livenessStepSize to builder.compareDurationTime)
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5), builder.motionLivenessTypes)
        assertEquals(ctx.getString(R.string.liveness_type_size_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noLiveness_matchesSameFace_rejectsOther() {
        var calls = start(FaceLivenessType.NONE)
        // A frame that could not be read is dropped, and the next ones are verified.
        utils.goVerifyWithBitmap(null)
        assertTrue(feed(frame = bitmaps(alice)) { calls.matched != null })
        assertEquals(true, calls.matched)
        assertTrue(calls.similarity > 0.85f)
        assertTrue(-10 in calls.tips)

        // A fresh round shown bob must end unmatched, with -4 among the tips.
        calls = start(FaceLivenessType.NONE)
        assertTrue(feed(frame = bitmaps(bob)) { calls.matched != null })
        assertEquals(false, calls.matched)
        assertTrue(calls.similarity < 0.85f)
        assertTrue(-4 in calls.tips)
    }

    /**
     * JpegYuvImage is installed so the NV21 path can encode frames under Robolectric. 640x480 is
     * the default size of a TestFaces frame.
     */
    @Test
    @Config(shadows = [JpegYuvImage::class])
    fun nv21AndImageProxyFrames() {
        var calls = start(FaceLivenessType.NONE)
        val nv21 = TestFaces.nv21(alice)
        assertTrue(feed(frame = { utils.goVerifyWithNV21Bytes(nv21, 640, 480, 0) }) { calls.matched != null })
        assertEquals(true, calls.matched)

        calls = start(FaceLivenessType.NONE)
        // A new proxy is built for every frame.
        assertTrue(feed(frame = { utils.goVerifyWithImageProxy(TestFaces.imageProxy(alice)) }) { calls.matched != null })
        assertEquals(true, calls.matched)
        assertTrue(calls.similarity > 0.85f)
    }

    @Test
    fun sizeAndCountTips() {
        // Another person's face, so that no match ends the process; size tips come at most once a second.
        val calls = start(FaceLivenessType.NONE)
        val bob = TestFaces.BOB
        // In order: a 140-wide face, two faces side by side, and a 500-wide face. The filtered
        // codes must then read -9, -10, -12, -8.
        for (frame in listOf(TestFaces.face(bob, width = 140f), TestFaces.frame(Spec(cx = 160f, look = bob), Spec(cx = 480f, width = 160f, look = bob)), TestFaces.face(bob, width = 500f))) {
            utils.goVerifyWithBitmap(frame); idle()
            // A full second between frames keeps each size tip from being suppressed by the
            // once-a-second limit.
            Thread.sleep(1000)
        }
        assertEquals(listOf(-9, -10, -12, -8), calls.tips.filter { it in listOf(-8, -9, -10, -12) })
    }

    @Test
    fun silentLiveness() {
        val calls = start(FaceLivenessType.SILENT_LIVE)
        assertTrue(feed(frame = bitmaps(alice)) { calls.matched != null })
        assertEquals(true, calls.matched)
        // The liveness score must be above 0.5 and at most 1.
        assertTrue(calls.liveness > 0.5f && calls.liveness <= 1f)
    }

    @Test
    fun livenessOnly_reportsLivenessWithoutComparing() {
        // No reference feature, so only onLivenessDetected may fire and matched must stay null.
        val calls = start(FaceLivenessType.SILENT_LIVE, base = null) { setLivenessOnly(true) }
        assertTrue(feed(frame = bitmaps(alice)) { calls.livenessOnly != null })
        assertTrue(calls.livenessOnly!! > 0.5f)
        assertNull(calls.matched)
    }

    /** Frames that complete each motion action, by action code. */
    private val actionFrames = mapOf(
        1 to arrayOf(alice, TestFaces.face(mouthOpen = true)),
        2 to arrayOf(alice, TestFaces.face(smile = true)),
        3 to arrayOf(alice, TestFaces.face(eyesClosed = true)),
        4 to arrayOf(TestFaces.face(yaw = -0.12f), TestFaces.face(yaw = 0.12f)),
        5 to arrayOf(TestFaces.face(pitch = -0.1f), TestFaces.face(pitch = 0.1f)),
    )

    /**
     * Actions 1 to 5 are the poses in actionFrames: mouth open, smile, eyes closed, yaw both ways,
     * pitch both ways. Listing one code three times makes every step that action. A round counts
     * as done once tip 20 appears, and the first positive tip must be the action's own code.
     */
    @Test
    fun motion_eachAction() {
        for ((action, frames) in actionFrames) {
            val calls = start(FaceLivenessType.MOTION) { setMotionLivenessTypes("$action,$action,$action") }
            assertTrue("action $action", feed(frame = bitmaps(*frames)) { 20 in calls.tips })
            assertEquals(action, calls.tips.first { it > 0 })
        }
    }

    @Test
    fun motion_thenVerify_andTimeout() {
        // Two actions in a row, then the comparison.
        var calls = start(FaceLivenessType.MOTION) { setMotionLivenessTypes("2,2,2").setMotionLivenessStepSize(2) }
        assertTrue(feed(frame = bitmaps(*actionFrames.getValue(2))) { calls.matched != null })
        // Step size 2 gives two action tips before 20, and only then the comparison decides the
        // match.
        assertEquals(listOf(2, 2, 20), calls.tips.filter { it > 0 })
        assertEquals(true, calls.matched)

        // Timeout 1 with a still face must report -2 and then 21, with the countdown last at 1.
        calls = start(FaceLivenessType.MOTION) { setMotionLivenessTypes("2,2,2").setMotionLivenessTimeOut(1) }
        assertTrue(feed(frame = bitmaps(alice)) { 21 in calls.tips })
        assertEquals(listOf(-2, 21), calls.tips.filter { it == -2 || it == 21 })
        assertEquals(1f, calls.countDown)
        // Tip counts taken before and after another 500 ms of frames must be equal, showing that
        // the timed-out round ignores input.
        val count = calls.tips.size
        feed(500, bitmaps(alice)) { false }
        assertEquals(count, calls.tips.size)
    }

    /**
     * Resolved on each access: the shadow of the app's SensorManager.
     */
    private val sensors get() = shadowOf(ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)

    /**
     * Each colour test calls this before start.
     */
    private fun addLightSensor() = sensors.addSensor(light)

    /**
     * Delivers one lux reading to every listener registered on the light sensor.
     */
    private fun sendLux(lux: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(lux)).build())

    /** A wide face lit by the screen colour: its own channel a little brighter. */
    private fun lit(color: Int): Bitmap {
        // Raises the flashed colour's channel of the skin by 12, so ALICE's red goes from 224 to
        // 236. Any other colour, white included, adds nothing, so lit(Color.WHITE) gives a face
        // that does not follow the flashes.
        val add = when (color) { Color.RED -> 0x0C0000; Color.GREEN -> 0x000C00; Color.BLUE -> 0x00000C; else -> 0 }
        val look = TestFaces.ALICE
        // Width 320 instead of the default 200.
        return TestFaces.face(TestFaces.Look(look.skin + add, look.background), width = 320f)
    }

    @Test
    fun colorFlash_passes() {
        addLightSensor()
        val calls = start(FaceLivenessType.COLOR_FLASH)
        sendLux(600f)
        // Each frame answers the colour most recently flashed. Tip 25 must come before 22, the
        // round must match, and all three colours must have been shown.
        assertTrue(feed(12000, { utils.goVerifyWithBitmap(lit(calls.flashes.last())) }) { calls.matched != null })
        val order = calls.tips.filter { it == 25 || it == 22 }
        assertEquals(listOf(25, 22), order)
        assertEquals(true, calls.matched)
        assertTrue(listOf(Color.RED, Color.GREEN, Color.BLUE).all { it in calls.flashes })

        // Retried, the round listens through one light sensor listener; a face that takes on no colour fails.
        calls.matched = null
        calls.tips.clear()
        utils.retryVerify()
        // After a retry exactly one listener must be registered.
        assertEquals(1, sensors.listeners.size)
        sendLux(600f)
        val flat = lit(Color.WHITE)
        // Stops on 22, 23 or 24. The flat face must produce 25 and then 24, with no match.
        assertTrue(feed(12000, { utils.goVerifyWithBitmap(flat) }) { 22 in calls.tips || 23 in calls.tips || 24 in calls.tips })
        assertEquals(listOf(25, 24), calls.tips.filter { it in listOf(25, 22, 23, 24) })
        assertNull(calls.matched)
    }

    @Test
    fun colorFlashMotion_wrongColoursFail() {
        addLightSensor()
        val calls = start(FaceLivenessType.COLOR_FLASH_MOTION) { setMotionLivenessTypes("2,2,2") }
        sendLux(600f)
        val smile = arrayOf(TestFaces.face(width = 320f), TestFaces.face(width = 320f, smile = true))
        // After the smile, each colour is answered by the next one's light.
        val wrong = mapOf(Color.RED to Color.GREEN, Color.GREEN to Color.BLUE, Color.BLUE to Color.RED)
        assertTrue(feed(12000, {
            // Until tip 20 appears, the frames alternate a neutral and a smiling wide face. After
            // it, each frame is lit by the mapped wrong colour. The fallback -1 equals
            // Color.WHITE, which lit leaves unchanged.
            utils.goVerifyWithBitmap(if (20 !in calls.tips) smile[it % 2] else lit(wrong[calls.flashes.last()] ?: -1))
        }) { 24 in calls.tips || 22 in calls.tips })
        // The expected order is the smile action 2, action done 20, then 25 and failure 24.
        assertEquals(listOf(2, 20, 25, 24), calls.tips.filter { it in listOf(2, 20, 25, 22, 23, 24) })
        assertNull(calls.matched)
    }

    @Test
    fun ir_checksTheIrFrame() {
        var calls = start(FaceLivenessType.IR)
        // The second argument is the IR frame. The same face in both frames must match.
        assertTrue(feed(frame = { utils.goVerifyWithIR(alice, alice) }) { calls.matched != null })
        assertEquals(true, calls.matched)

        calls = start(FaceLivenessType.IR)
        val blank = TestFaces.blank()
        // A blank IR frame must give -31 and no match.
        assertTrue(feed(frame = { utils.goVerifyWithIR(alice, blank) }) { -31 in calls.tips })
        assertNull(calls.matched)

        calls = start(FaceLivenessType.IR)
        // Plain frames with no IR frame must give -30.
        assertTrue(feed(frame = bitmaps(alice)) { -30 in calls.tips })
    }

    @Test
    fun irMotion() {
        val calls = start(FaceLivenessType.IR_MOTION) { setMotionLivenessTypes("3,3,3") }
        val frames = actionFrames.getValue(3)
        // Eyes open and closed alternate, with the same bitmap passed as both frames. The tips
        // must be 3 and then 20 before the match.
        assertTrue(feed(frame = { utils.goVerifyWithIR(frames[it % 2], frames[it % 2]) }) { calls.matched != null })
        assertEquals(listOf(3, 20), calls.tips.filter { it > 0 })
        assertEquals(true, calls.matched)
    }

    @Test
    fun noFace() {
        var calls = start(FaceLivenessType.NONE)
        val blank = TestFaces.blank()
        // Blank frames alone must only ever give -3.
        feed(300, bitmaps(blank)) { false }
        assertTrue(calls.tips.isNotEmpty() && calls.tips.all { it == -3 })
        // After a face was seen, the second missed frame ends the process with -7.
        calls = start(FaceLivenessType.NONE)
        // alice, then three blanks, cycled: one -3 and then -7.
        feed(500, bitmaps(alice, blank, blank, blank)) { false }
        assertEquals(listOf(-3, -7), calls.tips.filter { it == -3 || it == -7 })
        // In real-time mode every missed frame counts.
        calls = start(FaceLivenessType.NONE) { setStopVerifyNoFaceRealTime(true) }
        feed(300, bitmaps(blank)) { false }
        assertEquals(listOf(-3, -7), calls.tips)
    }

    @Test
    fun pauseRetryDestroy() {
        val calls = start(FaceLivenessType.NONE)
        // Pausing must report -11 at once, and frames fed while paused must not decide a match.
        utils.pauseProcess()
        assertEquals(listOf(-11), calls.tips)
        feed(300, bitmaps(alice)) { false }
        assertNull(calls.matched)
        // A retry resumes the round, and the same face then matches.
        utils.retryVerify()
        assertTrue(feed(frame = bitmaps(alice)) { calls.matched != null })
        // A retried round decides on the face it is shown, not on the last round's match.
        calls.matched = null
        utils.retryVerify()
        assertTrue(feed(frame = bitmaps(bob)) { calls.matched != null })
        assertEquals(false, calls.matched)
        // Destroyed, the process detects nothing more.
        val after = start(FaceLivenessType.NONE)
        // Destroyed right after start, so this record must stay empty. tearDown destroys it again.
        utils.destroyProcess()
        feed(300, bitmaps(alice)) { false }
        assertTrue(after.tips.isEmpty() && after.matched == null)
    }
}
