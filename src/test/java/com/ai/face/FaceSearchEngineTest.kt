/*
 * Robolectric tests of FaceSearchEngine in its three search types, plus the GraphicOverlay that
 * draws results. Each test enrols faces through Image2FaceFeature and the library, starts a search
 * with start, then pushes frames with feed until the recorded callbacks meet a condition. Calls
 * keeps every callback in lists the test reads while frames are still being fed. The library is
 * emptied before each test and the search stopped after it.
 */
package com.ai.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Looper
import android.view.View
import app.face.core.DatabaseHolder
import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.GraphicOverlay
import com.ai.face.faceSearch.search.Image2FaceFeature
import com.ai.face.faceSearch.search.SearchConfigManager
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessBuilder.SearchType
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceSearch.utils.FaceSearchResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FaceSearchEngineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val engine = FaceSearchEngine.getInstance()
    private val calls = Calls()

    /**
     * CopyOnWriteArrayList lets callbacks append while the test thread iterates. faceBeans and
     * rects are copied with toList so each record is a snapshot taken at callback time.
     */
    class Calls : SearchProcessCallBack() {
        val tips = CopyOnWriteArrayList<Int>()
        val matched = CopyOnWriteArrayList<List<FaceSearchResult>>()
        val detected = CopyOnWriteArrayList<List<FaceSearchResult>>()
        val logs = CopyOnWriteArrayList<String>()
        // Only the latest onMostSimilar call is kept, as name, similarity and liveness value.
        var most: Triple<String, Float, Float>? = null
        override fun onProcessTips(code: Int) { tips += code }
        override fun onLog(tips: String) { logs += tips }
        override fun onFaceMatched(faceBeans: List<FaceSearchResult>, rawBitmap: Bitmap?, searchSim: Float) { matched += faceBeans.toList() }
        override fun onMostSimilar(msg: String, searchSim: Float, rawBitmap: Bitmap?, livenessCode: Float) { most = Triple(msg, searchSim, livenessCode) }
        override fun onFaceDetected(rects: List<FaceSearchResult>) { detected += rects.toList() }
    }

    /**
     * Returns false on timeout instead of failing, so a test can also assert that something did
     * not happen within ms, as the IR and stop tests do.
     */
    private fun idleUntil(ms: Long = 15000, step: () -> Unit = {}, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            step()
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Stores a face as a caller does: feature from the picture, then into the library. */
    private fun enroll(id: String, picture: Bitmap) {
        var feature: String? = null
        Image2FaceFeature.getInstance(ctx).getFaceFeatureByBitmap(picture, id, object : Image2FaceFeature.Callback {
            override fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String) { feature = faceFeature }
            // A failed extraction throws from the callback and fails the test.
            override fun onFailed(msg: String) { throw AssertionError(msg) }
        })
        assertTrue(idleUntil { feature != null })
        // The tag is "t-" plus the id, and match results must carry it back.
        FaceSearchFeatureManger.getInstance(ctx).insertFaceFeature(id, feature!!, System.currentTimeMillis(), "t-$id", "g")
    }

    private fun start(type: SearchType, set: SearchProcessBuilder.Builder.() -> Unit = {}) {
        engine.initSearchParams(SearchProcessBuilder.Builder(ctx).setSearchType(type).setProcessCallBack(calls).apply(set).create())
        // Waits for tip 1 or -1. The tests show two 0 tips followed by 1 when faces are enrolled,
        // and by -1 when the library is empty.
        assertTrue(idleUntil { calls.tips.contains(1) || calls.tips.contains(-1) })
    }

    /**
     * The same bitmap is pushed on every poll, so frames keep arriving until cond holds or ms
     * passes.
     */
    private fun feed(frame: Bitmap, ms: Long = 15000, cond: () -> Boolean) =
        idleUntil(ms, { engine.runSearchWithBitmap(frame) }, cond)

    private val bobOnBlue = TestFaces.frame(TestFaces.Spec(look = TestFaces.BOB), background = TestFaces.ALICE.background)
    /**
     * Two smaller faces side by side at x = 160 and 480, the second with Bob's look. Sorting
     * results by rect.left orders them alice, bob.
     */
    private val twoFaces = TestFaces.frame(TestFaces.Spec(cx = 160f, width = 180f), TestFaces.Spec(cx = 480f, width = 180f, look = TestFaces.BOB))

    @Before fun clearLibrary() = DatabaseHolder.getDatabase(ctx).faceDao().deleteAll()

    @After fun stop() = engine.stopSearchProcess()

    @Test fun nSearch1_reportsBestMatchAllMatchesSortedAndLiveness() {
        enroll("alice-smile", TestFaces.face(smile = true))
        enroll("alice", TestFaces.face())
        enroll("bob", TestFaces.face(TestFaces.BOB))
        start(SearchType.N_SEARCH_1) { setCallBackAllMatch(true).setNeedFaceLiveness(true) }
        // This is read before any frame is fed.
        assertEquals(listOf(0, 0, 1), calls.tips.toList())

        assertTrue(feed(TestFaces.face()) { calls.most != null && calls.matched.isNotEmpty() })
        val (name, score, liveness) = calls.most!!
        assertEquals("alice", name)
        assertTrue(score > 0.85f)
        assertTrue(liveness > 0f)
        // With setCallBackAllMatch, both alice entries are listed, highest score first, and bob is
        // not among them.
        assertEquals(listOf("alice", "alice-smile"), calls.matched[0].map { it.faceName })
        assertTrue(calls.matched[0][0].faceScore > calls.matched[0][1].faceScore)
        assertEquals("t-alice", calls.matched[0][0].tag)
        assertTrue(calls.tips.containsAll(listOf(10, 2)))
        assertTrue(Rect(210, 80, 430, 400).contains(calls.detected.last()[0].rect))
        assertNotNull(SearchConfigManager.instance)
    }

    @Test fun nSearch1_tipsForNoFaceTurnedHeadAndSmallFace() {
        enroll("alice", TestFaces.face())
        start(SearchType.N_SEARCH_1)
        // A blank frame gives tip 3 and an empty detection list.
        assertTrue(feed(TestFaces.blank()) { calls.tips.contains(3) })
        assertTrue(calls.detected.last().isEmpty())
        assertTrue(feed(TestFaces.face(yaw = 0.15f)) { calls.tips.contains(-4) })
        // The turned head gives -4 and never reaches tip 2.
        assertFalse(calls.tips.contains(2))
        // A 100 px face in a 480×360 frame gives tip 6.
        assertTrue(feed(TestFaces.frame(TestFaces.Spec(cx = 240f, cy = 180f, width = 100f), width = 480, height = 360)) { calls.tips.contains(6) })
    }

    @Test fun nSearch1_searchesTheRgbFrameOnlyOnceTheIrFrameShowsAFace() {
        enroll("alice", TestFaces.face())
        start(SearchType.N_SEARCH_1) { setNeedNIRLiveness(true) }
        val face = TestFaces.face()
        // For one second, frames whose first argument is blank add no tip beyond the three from
        // start, and idleUntil returns false.
        assertFalse(idleUntil(1000, { engine.runSearchWithIR(TestFaces.blank(), face) }) { calls.tips.size > 3 })
        // Once both frames show the face, the search names alice.
        assertTrue(idleUntil(step = { engine.runSearchWithIR(face, face) }) { calls.most?.first == "alice" })
    }

    @Test fun nSearch1_noMatchPastTimeoutGivesMinus2() {
        enroll("bob", TestFaces.face(TestFaces.BOB))
        start(SearchType.N_SEARCH_1) { setSearchTimeOut(3000) }
        // Only bob is enrolled, so alice never matches. With a 3000 ms timeout, tip -2 must arrive
        // within 10 s, and no most-similar result is reported.
        assertTrue(feed(TestFaces.face(), 10000) { calls.tips.contains(-2) })
        assertEquals(null, calls.most)
    }

    @Test fun emptyLibrary_givesMinus1AndNoMatch() {
        start(SearchType.N_SEARCH_1)
        assertEquals(listOf(0, 0, -1), calls.tips.toList())
        // With nothing enrolled, 1.5 s of frames give no onMostSimilar call.
        assertFalse(feed(TestFaces.face(), 1500) { calls.most != null })
        engine.stopSearchProcess()
        calls.tips.clear()
        start(SearchType.N_SEARCH_M)
        // In N_SEARCH_M, -1 is reported again after start, at least twice in all, and nothing
        // matches.
        assertTrue(feed(twoFaces) { calls.tips.count { it == -1 } > 1 })
        assertTrue(calls.matched.isEmpty())
    }

    @Test fun nSearchM_namesEveryFaceOfARotatedCameraFrame() {
        enroll("alice", TestFaces.face())
        enroll("bob", bobOnBlue)
        start(SearchType.N_SEARCH_M)
        // the camera hands the frame turned a quarter left and says so with rotationDegrees 90
        val sideways = Bitmap.createBitmap(twoFaces, 0, 0, 640, 480, Matrix().apply { postRotate(-90f) }, false)
        assertTrue(idleUntil(step = { engine.runSearchWithImageProxy(TestFaces.imageProxy(sideways, 90), 0) }) { calls.matched.isNotEmpty() })
        val faces = calls.matched[0].sortedBy { it.rect.left }
        assertEquals(listOf("alice", "bob"), faces.map { it.faceName })
        // Each rect is taller than wide, the shape the faces have in the upright frame rather than
        // in the sideways bitmap.
        assertTrue(faces.all { it.faceScore > 0.85f && it.rect.height() > it.rect.width() })
        // The first log line gives the face count and the elapsed milliseconds.
        assertTrue(calls.logs[0].matches(Regex("Faces:2, Time:\\d+ms")))
    }

    @Test fun singleImage_namesEachFaceAndStopDropsLaterFrames() {
        enroll("alice", TestFaces.face())
        enroll("bob", bobOnBlue)
        start(SearchType.SINGLE_IMAGE)
        assertTrue(feed(twoFaces) { calls.matched.isNotEmpty() })
        assertEquals(listOf("alice", "bob"), calls.matched[0].sortedBy { it.rect.left }.map { it.faceName })
        assertTrue(calls.logs[0].startsWith("Faces:2, Time:"))

        engine.stopSearchProcess()
        // Allows 300 ms for work already in flight to finish before the callback total is taken.
        idleUntil(300) { false }
        val seen = calls.tips.size + calls.matched.size + calls.detected.size
        // Frames fed after stopSearchProcess must add no tip, match or detection within 1 s.
        assertFalse(feed(twoFaces, 1000) { calls.tips.size + calls.matched.size + calls.detected.size > seen })
    }

    @Test fun thresholdOutsideTheCheckedRange_givesTip5() {
        enroll("alice", TestFaces.face())
        // Both 0.95 here and 0.5 below give tip 5, and no match is reported.
        start(SearchType.N_SEARCH_M) { setThreshold(0.95f) }
        assertTrue(feed(twoFaces) { calls.tips.contains(5) })
        engine.stopSearchProcess()
        calls.tips.clear()
        start(SearchType.SINGLE_IMAGE) { setThreshold(0.5f) }
        assertTrue(feed(twoFaces) { calls.tips.contains(5) })
        assertTrue(calls.matched.isEmpty())
    }

    @Test fun overlay_drawsMirroredBoxAndLabel() {
        val overlay = GraphicOverlay(ctx, null)
        overlay.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 480, 640)
        // A 640×480 camera frame with mirroring on, shown in a 480×640 view.
        overlay.setCameraInfo(640, 480, true)
        overlay.drawRect(arrayListOf(FaceSearchResult(Rect(100, 200, 200, 300), "alice.jpg", 0.9f, "", "")))
        // Runs anything drawRect posted to the main looper before rendering.
        shadowOf(Looper.getMainLooper()).idle()
        fun render() = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
        val shown = render()
        // mirrored in a portrait view: x -> 480 - x, so the box spans 280..380
        assertEquals(Color.GREEN, shown.getPixel(380, 250))
        assertEquals(Color.GREEN, shown.getPixel(280, 250))
        // The unmirrored position stays transparent.
        assertEquals(0, shown.getPixel(100, 250))
        // Some red label pixel must appear in rows 150 to 189, between x = 280 and the right edge.
        assertTrue((280 until 480).any { x -> (150 until 190).any { y -> shown.getPixel(x, y) == Color.RED } })
        overlay.clearRect()
        // After clearRect the render equals an empty transparent bitmap.
        assertTrue(render().sameAs(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)))
    }
}
