/*
 * Robolectric tests of the face library: FaceSearchFeatureManger storing rows, the feature
 * searcher over them, and Image2FaceFeature turning bitmaps, Base64 images and image files into
 * features and rows. The engine, library and converter are singletons sharing one database, so
 * emptyLibrary deletes every row before each test. Several library writes take effect later, and
 * waitFor polls the main looper until their result is visible.
 */
package com.ai.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.os.Looper
import android.util.Base64
import app.face.core.DatabaseHolder
import app.face.core.FaceAligner
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.FaceSearchFeature
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.Image2FaceFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceLibraryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val engine = FaceAISDKEngine.getInstance(ctx)
    private val library = FaceSearchFeatureManger.getInstance(ctx)
    private val images = Image2FaceFeature.getInstance(ctx)
    private val alice = engine.croppedBitmap2Feature(crop(TestFaces.ALICE))
    private val bob = engine.croppedBitmap2Feature(crop(TestFaces.BOB))

    private fun crop(look: TestFaces.Look) = Bitmap.createBitmap(TestFaces.face(look), 220, 110, 200, 260)

    /**
     * Polls for up to 5 s, idling the main looper each round. On timeout, check throws
     * IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Before
    fun emptyLibrary() = DatabaseHolder.getDatabase(ctx).faceDao().deleteAll()

    @Test
    fun libraryStoresQueriesAndDeletesFeatures() {
        // The row is queried right after insertFaceFeature with no wait, so this insert takes
        // effect at once.
        library.insertFaceFeature("alice", alice, 1234L, "staff", "g1")
        val stored = library.queryFaceFeatureByID("alice")!!
        assertEquals(listOf("alice", alice, "staff", "g1", 1234L),
            listOf(stored.faceID, stored.faceFeature, stored.tag, stored.group, stored.updateTime))
        assertNull(library.queryFaceFeatureByID("nobody"))

        // Three entries: a valid one, one without faceID and one whose feature is "!". Only the
        // first is counted, and its row appears later.
        val json = """[{"faceID":"bob","faceFeature":"$bob","tag":"t"},{"faceFeature":"$bob"},{"faceID":"x","faceFeature":"!"}]"""
        assertEquals(1, library.insertFeatures(json))
        waitFor("json insert") { library.getFaceSearchLibCount() == 2 }
        // A group missing from the JSON is stored as "default".
        assertEquals("default", library.queryFaceFeatureByID("bob")!!.group)

        // Four entries: valid, null, no faceID, and empty feature. Again only the first is
        // accepted.
        val entries = listOf(FaceSearchFeature().apply { faceID = "carol"; faceFeature = bob }, null,
            FaceSearchFeature().apply { faceFeature = bob }, FaceSearchFeature().apply { faceID = "dan"; faceFeature = "" })
        assertEquals(1, library.insertFeatures(entries))
        waitFor("list insert") { library.getFaceSearchLibCount() == 3 }
        val carol = library.queryAllFaceFaceFeature().single { it.faceID == "carol" }
        // A missing tag and group both become "default", and a missing updateTime is set to a
        // positive value.
        assertEquals(listOf("default", "default", true), listOf(carol.tag, carol.group, carol.updateTime > 0))

        library.deleteFaceFaceFeature("alice")
        waitFor("delete") { library.queryFaceFeatureByID("alice") == null }
        // bob and carol remain.
        assertEquals(2, library.getFaceSearchLibCount())
        library.clearAllFaceFaceFeature()
        waitFor("clear") { library.getFaceSearchLibCount() == 0 }
    }

    @Test
    fun searchByFeatureFindsTheBestStoredFace() {
        val searcher = FaceSearchEngine.getInstance().getFeatureSearcher(ctx)
        // An empty library gives no successful search.
        assertFalse(searcher.search(alice).isSuccess)

        library.insertFaceFeature("bob", bob, 1L, null, null)
        library.insertFaceFeature("alice", alice, 1L, null, null)
        val probe = engine.croppedBitmap2Feature(crop(TestFaces.ALICE))
        val result = searcher.search(probe)
        assertTrue(result.isSuccess)
        assertEquals("alice", result.faceID)
        // The probe comes from the same crop as the stored alice feature, so the best score is 1
        // within 0.001.
        assertEquals(1f, result.maxSimilarity, 0.001f)
        // A string that isn't a valid feature fails instead of matching.
        assertFalse(searcher.search("%%%").isSuccess)
    }

    /**
     * Records what the converter reported, and each test checks whichever fields were set.
     */
    private class Outcome : Image2FaceFeature.Callback {
        var bitmap: Bitmap? = null
        var feature: String? = null
        var failure: String? = null
        override fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String) {
            this.bitmap = bitmap; feature = faceFeature
        }
        override fun onFailed(msg: String) {
            failure = msg
        }
    }

    private fun extract(bitmap: Bitmap) = Outcome().also {
        images.getFaceFeatureByBitmap(bitmap, "id", it)
        // One idle of the main looper runs anything the call posted before the outcome is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun featuresFromImages() {
        val face112 = Bitmap.createScaledBitmap(crop(TestFaces.ALICE), 112, 112, true)
        // A 112×112 input gives exactly the feature croppedBitmap2Feature computes from that
        // bitmap.
        assertEquals(engine.croppedBitmap2Feature(face112), extract(face112).feature)
        val png = ByteArrayOutputStream().also { face112.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val base64 = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)
        // The outcome is read without idling, so the Base64 path must call back before it returns.
        // The data URL prefix is accepted.
        val fromBase64 = Outcome().also { images.getFaceFeatureByBase64(base64, "id", it) }
        assertEquals(112, fromBase64.bitmap!!.width)
        assertEquals(192, engine.faceFeature2Array(fromBase64.feature!!).size)
        // A 224×224 face also yields a 192-float feature.
        assertEquals(192, engine.faceFeature2Array(extract(Bitmap.createScaledBitmap(face112, 224, 224, true)).feature!!).size)

        val photo = extract(TestFaces.face())
        assertEquals(224, photo.bitmap!!.width)
        // Aligned upright: the dark eyes sit on the template's eye points.
        val ref = FaceAligner.REFERENCE_POINTS_224
        // i takes 0 and 2, testing the first two template points as (x, y) pairs. A pixel whose
        // brightest channel is under 80 counts as dark.
        for (i in 0..2 step 2) assertTrue(photo.bitmap!!.getPixel(ref[i].toInt(), ref[i + 1].toInt()).let { maxOf(Color.red(it), Color.green(it), Color.blue(it)) } < 80)
        assertEquals(engine.croppedBitmap2Feature(photo.bitmap!!), photo.feature)
    }

    @Test
    fun imagesWithoutAFaceFail() {
        assertTrue(extract(TestFaces.blank()).failure!!.startsWith("No face"))
        assertTrue(Outcome().also { images.getFaceFeatureByBase64("%%%", "id", it) }.failure != null)
        val noMouth = TestFaces.face()
        // Paints over the mouth in skin colour, so the failure message is no longer the "No face"
        // one but the alignment one.
        Canvas(noMouth).drawRect(240f, 280f, 400f, 330f, Paint().apply { color = TestFaces.ALICE.skin })
        assertEquals("Face alignment failed", extract(noMouth).failure)
    }

    @Test
    fun imageFilesAndTheirRows() {
        // 400×600 becomes 480×720 (×1.2) and 1080×1920 becomes 540×960 (×0.5). An RGB_565 input
        // comes back as ARGB_8888.
        assertEquals(listOf(480, 720), images.processExtreme(Bitmap.createBitmap(400, 600, Bitmap.Config.RGB_565)).let { listOf(it.width, it.height) })
        assertEquals(listOf(540, 960), images.processExtreme(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)).let { listOf(it.width, it.height) })
        assertEquals(Bitmap.Config.ARGB_8888, images.processExtreme(Bitmap.createBitmap(600, 800, Bitmap.Config.RGB_565)).config)

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val dir = File(ctx.filesDir, "faceImages")
        for (id in listOf("alice", "bob")) {
            // Each file is named by a row's faceID. Deleting the file "alice" must later remove
            // the row "alice" too.
            engine.saveCroppedFaceImage(crop(TestFaces.ALICE), dir.path, id)
            library.insertFaceFeature(id, alice, 1L, null, null)
        }
        assertTrue(images.deleteFaceImage(File(dir, "alice").path))
        waitFor("row of the deleted image") { library.queryFaceFeatureByID("alice") == null }
        assertFalse(File(dir, "alice").exists())
        // A second delete of the same path returns false, since the file is already gone.
        assertFalse(images.deleteFaceImage(File(dir, "alice").path))
        assertEquals(1, library.getFaceSearchLibCount())

        // Clearing removes the directory at once and, later, every remaining row.
        assertTrue(images.clearFaceImages(dir.path))
        waitFor("rows of the cleared images") { library.getFaceSearchLibCount() == 0 }
        assertFalse(dir.exists())
    }
}
