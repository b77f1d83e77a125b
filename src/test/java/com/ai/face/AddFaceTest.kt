/*
 * Robolectric tests that drive AddFaceDispose, CaptureFaceDispose and BaseImageDispose with drawn
 * frames. They check the tip codes and completion callbacks each disposer reports. Every test
 * pushes frames through feed, which alternates real sleeps with advancing the main looper's clock
 * so the disposers' timed work can run. The callbacks append into the shared tips and results
 * lists, which a test clears between phases.
 */
package com.ai.face

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.ai.face.base.addFace.AddFaceCallBack
import com.ai.face.base.addFace.AddFaceDispose
import com.ai.face.base.addFace.CaptureFaceDispose
import com.ai.face.base.baseImage.BaseImageCallBack
import com.ai.face.base.baseImage.BaseImageDispose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddFaceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Holds tip codes in arrival order from every callback in the class. results holds one list
     * per onCompleted call, with two or three elements depending on the overload.
     */
    private val tips = mutableListOf<Int>()
    private val results = mutableListOf<List<Any?>>()

    private val addCallBack = object : AddFaceCallBack() {
        override fun onProcessTips(code: Int) { tips += code }
        override fun onCompleted(bitmap: Bitmap, quality: Float) { results += listOf(bitmap, quality) }
        override fun onCompleted(bitmap: Bitmap, quality: Float, originalBitmap: Bitmap) { results += listOf(bitmap, quality, originalBitmap) }
    }

    /**
     * Hands frames to dispose as a camera would, until done() or the timeout. The looper clock
     * (SystemClock) is moved on with the wall clock, as on a device.
     */
    private fun feed(dispose: (Bitmap) -> Unit, frame: (Int) -> Bitmap, timeoutMs: Long = 5000, done: () -> Boolean) {
        // Frames are numbered from 0 and the index goes to frame, so a test can vary the picture
        // per frame. On timeout the loop just stops without failing, and the caller's assertions
        // decide the outcome.
        val end = System.currentTimeMillis() + timeoutMs
        var i = 0
        while (!done() && System.currentTimeMillis() < end) {
            dispose(frame(i++))
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** A low-contrast face: the liveness stand-in scores it near 0.6, a plain drawn face near 1. */
    private val flat = TestFaces.face(TestFaces.Look(Color.rgb(180, 140, 120), Color.rgb(140, 150, 130), eyeRadius = 0.03f, mouthWidth = 0.2f))

    @Test
    fun addFaceCompletesOnceWithLivenessQualityAndAgainAfterRetry() {
        val frame = TestFaces.face()
        val dispose = AddFaceDispose(ctx, AddFaceDispose.PERFORMANCE_MODE_EASY, true, addCallBack)
        // The first frame scored is flat; liveness goes on scoring the frames after it.
        feed(dispose::dispose, { if (tips.isEmpty()) flat else frame }) { results.isNotEmpty() }
        // Feeds 300 ms more of good frames after the first completion, with done always false.
        // This only checks that no further callback arrives, so results must stay at two.
        feed(dispose::dispose, { frame }, timeoutMs = 300) { false }

        assertEquals(2, results.size)
        val (aligned, quality) = results[0]
        assertEquals(224, (aligned as Bitmap).width)
        assertTrue("quality $quality", quality as Float > 0.75f)
        // The second callback carries the same aligned bitmap and quality, plus the frame they
        // came from.
        assertEquals(listOf(aligned, quality, frame), results[1])
        assertTrue(tips.containsAll(listOf(-10, 30)))

        // retry re-arms the disposer, and one more completion adds another pair, bringing results
        // to four.
        dispose.retry()
        feed(dispose::dispose, { frame }) { results.size == 4 }
        assertEquals(4, results.size)
        dispose.release()
    }

    @Test
    fun addFaceTipsForNoFaceSmallFaceAndTurnedHead() {
        val dispose = AddFaceDispose(ctx, AddFaceDispose.PERFORMANCE_MODE_EASY, false, addCallBack)
        // feed stops at the first tip, so these list checks fix which tip comes first. A blank
        // frame gives -7, and a 100 px face in a 400×400 frame gives -9.
        feed(dispose::dispose, { TestFaces.blank() }) { tips.isNotEmpty() }
        assertEquals(listOf(-7), tips)

        tips.clear()
        val small = TestFaces.frame(TestFaces.Spec(cx = 200f, cy = 200f, width = 100f), width = 400, height = 400)
        feed(dispose::dispose, { small }) { tips.isNotEmpty() }
        assertEquals(listOf(-9), tips)

        tips.clear()
        // tips isn't cleared between the two yaw directions. The final check needs both 31 and 32,
        // no 30 and no completion.
        feed(dispose::dispose, { TestFaces.face(yaw = 0.2f) }) { 32 in tips }
        feed(dispose::dispose, { TestFaces.face(yaw = -0.2f) }) { 31 in tips }
        assertTrue(tips.toString(), tips.containsAll(listOf(31, 32)) && 30 !in tips && results.isEmpty())
    }

    @Test
    fun captureFaceTipsMovingFaceThenCompletesWhenStill() {
        val dispose = CaptureFaceDispose(ctx, CaptureFaceDispose.PERFORMANCE_MODE_EASY, false, addCallBack)
        // The face centre cycles through x = 260, 300 and 340 as i % 3 goes 0, 1, 2, so it moves
        // 40 px every frame until tip 37 appears.
        feed(dispose::dispose, { i -> TestFaces.frame(TestFaces.Spec(cx = 260f + 40f * (i % 3))) }) { 37 in tips }
        assertTrue(tips.toString(), 37 in tips)

        val still = TestFaces.face()
        feed(dispose::dispose, { still }) { results.isNotEmpty() }
        assertEquals(1, results.size)
        assertEquals(224, (results[0][0] as Bitmap).width)
        // assertSame requires the third element to be the exact still instance passed in.
        assertSame(still, results[0][2])
        dispose.release()
    }

    @Test
    fun baseImageCompletesThroughBaseImageListener() {
        val done = mutableListOf<List<Any?>>()
        val callBack = object : BaseImageCallBack() {
            override fun onProcessTips(tips: Int) { this@AddFaceTest.tips += tips }
            override fun onCompleted(alignedFace: Bitmap, blurLevel: Float, silentLiveValue: Float) { done += listOf(alignedFace, blurLevel, silentLiveValue) }
            override fun onCompleted(alignedFace: Bitmap, silentLiveValue: Float) { done += listOf(alignedFace, silentLiveValue) }
        }
        val dispose = BaseImageDispose(ctx, BaseImageDispose.PERFORMANCE_MODE_EASY, callBack)
        val frame = TestFaces.face()
        // As in the first test, only frames fed before any tip arrives are flat.
        feed(dispose::dispose, { if (tips.isEmpty()) flat else frame }) { done.isNotEmpty() }

        assertEquals(2, done.size)
        // The three-argument overload fires first, and its middle value is blurLevel, here named
        // brightness. The two-argument overload follows with the same face and liveness.
        val (aligned, brightness, liveness) = done[0]
        assertEquals(224, (aligned as Bitmap).width)
        assertTrue("liveness $liveness", liveness as Float > 0.75f && liveness <= 1f)
        assertTrue("brightness $brightness", brightness as Float > 1f)
        assertEquals(listOf(aligned, liveness), done[1])
        assertTrue(tips.containsAll(listOf(-10, 30)))
        dispose.release()
    }
}
