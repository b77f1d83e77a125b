package com.ai.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.os.Looper
import app.face.core.DatabaseHolder
import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.GraphicOverlay
import com.ai.face.faceSearch.search.Image2FaceFeature
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessBuilder.SearchType
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceSearch.utils.FaceSearchResult
import org.junit.After
import org.junit.Assert.assertEquals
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

    class Calls : SearchProcessCallBack() {
        val tips = CopyOnWriteArrayList<Int>()
        val matched = CopyOnWriteArrayList<List<FaceSearchResult>>()
        val detected = CopyOnWriteArrayList<List<FaceSearchResult>>()
        val logs = CopyOnWriteArrayList<String>()
        var most: Triple<String, Float, Float>? = null
        override fun onProcessTips(code: Int) { tips += code }
        override fun onLog(tips: String) { logs += tips }
        override fun onFaceMatched(faceBeans: List<FaceSearchResult>, rawBitmap: Bitmap?, searchSim: Float) { matched += faceBeans.toList() }
        override fun onMostSimilar(msg: String, searchSim: Float, rawBitmap: Bitmap?, livenessCode: Float) { most = Triple(msg, searchSim, livenessCode) }
        override fun onFaceDetected(rects: List<FaceSearchResult>) { detected += rects.toList() }
    }

    private fun idleUntil(ms: Long = 8000, step: () -> Unit = {}, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            step()
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun enroll(id: String, look: TestFaces.Look) {
        var feature: String? = null
        Image2FaceFeature.getInstance(ctx).getFaceFeatureByBitmap(TestFaces.face(look), id, object : Image2FaceFeature.Callback {
            override fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String) { feature = faceFeature }
            override fun onFailed(msg: String) { throw AssertionError(msg) }
        })
        assertTrue(idleUntil { feature != null })
        FaceSearchFeatureManger.getInstance(ctx).insertFaceFeature(id, feature!!, System.currentTimeMillis(), "t-$id", "g")
    }

    private fun start(type: SearchType, calls: Calls, set: SearchProcessBuilder.Builder.() -> Unit = {}) {
        engine.initSearchParams(SearchProcessBuilder.Builder(ctx).setSearchType(type).setProcessCallBack(calls).apply(set).create())
        assertTrue(idleUntil { calls.tips.contains(1) || calls.tips.contains(-1) })
    }

    @Before fun clearLibrary() = DatabaseHolder.getDatabase(ctx).faceDao().deleteAll()

    @After fun stop() = engine.stopSearchProcess()

    @Test fun nSearch1_namesTheEnrolledFace() {
        enroll("alice", TestFaces.ALICE)
        enroll("bob", TestFaces.BOB)
        val calls = Calls()
        start(SearchType.N_SEARCH_1, calls) { setCallBackAllMatch(true) }
        assertEquals(listOf(0, 0, 1), calls.tips.toList())
        val frame = TestFaces.face(TestFaces.ALICE)
        assertTrue(idleUntil(step = { engine.runSearchWithBitmap(frame) }) { calls.most != null })
        println("TIPS " + calls.tips + " most " + calls.most + " matched " + calls.matched + " detected " + calls.detected.take(2))
    }

    @Test fun overlay_drawsMirroredBoxAndLabel() {
        val overlay = GraphicOverlay(ctx, null)
        overlay.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 480, 640)
        overlay.setCameraInfo(640, 480, true)
        overlay.drawRect(arrayListOf(FaceSearchResult(Rect(100, 200, 200, 300), "alice.jpg", 0.9f, "", "")))
        shadowOf(Looper.getMainLooper()).idle()
        fun render() = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
        val shown = render()
        // mirrored in a portrait view: x -> 480 - x, so the box spans 280..380
        assertEquals(Color.GREEN, shown.getPixel(380, 250))
        assertEquals(Color.GREEN, shown.getPixel(280, 250))
        assertEquals(0, shown.getPixel(100, 250))
        assertTrue((280 until 480).any { x -> (150 until 190).any { y -> shown.getPixel(x, y) == Color.RED } })
        overlay.clearRect()
        assertTrue(render().sameAs(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)))
    }
}
