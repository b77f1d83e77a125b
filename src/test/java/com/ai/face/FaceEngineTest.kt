/*
 * Robolectric tests of the shared FaceAISDKEngine. They cover embeddings and their string form,
 * similarity scores, behaviour after release or a failing asset load, and the pixel sizes of saved
 * JPEGs.
 */
package com.ai.face

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import com.ai.face.core.engine.FaceAISDKEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceEngineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val engine = FaceAISDKEngine.getInstance(ctx)

    /**
     * Cuts a 200×260 region starting at (220, 110) from a drawn face frame; this is the crop every
     * embedding check feeds the engine.
     */
    private fun crop(look: TestFaces.Look): Bitmap =
        Bitmap.createBitmap(TestFaces.face(look), 220, 110, 200, 260)

    @Test
    fun embedsComparesAndRoundTripsFeatures() {
        val embedding = engine.croppedBitmap2Embedding(crop(TestFaces.ALICE))
        assertEquals(192, embedding.size)
        val feature = engine.croppedBitmap2Feature(crop(TestFaces.ALICE))
        // With a delta of 0, decoding the feature string must give back exactly the floats the
        // direct embedding call returned.
        assertArrayEquals(embedding, engine.faceFeature2Array(feature), 0f)

        // The same face is drawn at a half-pixel offset and cropped at a different origin. Its
        // similarity to the first crop must stay within 0.01 of 1.
        val redrawn = Bitmap.createBitmap(TestFaces.frame(TestFaces.Spec(cx = 300.5f, cy = 250.5f)), 200, 120, 200, 260)
        val same = engine.evaluateSimilarityByEmbedding(embedding, engine.croppedBitmap2Embedding(redrawn))
        val other = engine.evaluateSimilarityByEmbedding(embedding, engine.croppedBitmap2Embedding(crop(TestFaces.BOB)))
        assertEquals(1f, same, 0.01f)
        assertTrue("different face scored $other", other < 0.85f)
    }

    @Test
    fun failedModelLoadOrRunGivesNoEngineOrEmbedding() {
        engine.release()
        assertThrows(IllegalStateException::class.java) { engine.croppedBitmap2Embedding(crop(TestFaces.ALICE)) }
        val noAssets = object : ContextWrapper(ctx) {
            // Returning itself keeps getInstance on this wrapper, so getAssets throws instead of
            // reaching the real application.
            override fun getApplicationContext() = this
            override fun getAssets(): AssetManager = throw IllegalStateException("no assets")
        }
        assertThrows(IllegalStateException::class.java) { FaceAISDKEngine.getInstance(noAssets) }
        // After release and a failed load, getInstance with the real context must again give a
        // working engine.
        assertEquals(192, FaceAISDKEngine.getInstance(ctx).croppedBitmap2Embedding(crop(TestFaces.ALICE)).size)
    }

    @Test
    fun savesJpegsOfTheDocumentedSizes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val dir = File(ctx.filesDir, "faces").path
        fun saved(name: String): String {
            val bytes = File(dir, name).readBytes()
            // inJustDecodeBounds reads only the header, which yields the MIME type and size
            // without decoding pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            return "${opts.outMimeType} ${opts.outWidth}x${opts.outHeight}"
        }

        engine.saveCroppedFaceImage(TestFaces.face(), dir, "scaled.jpg")
        engine.saveCroppedFaceImage(Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888), dir, "kept.jpg")
        engine.saveOriginFaceImage(TestFaces.face(), dir, "small.jpg")
        engine.saveOriginFaceImage(TestFaces.frame(width = 1920, height = 1080), dir, "large.jpg")

        assertEquals("image/jpeg 112x112", saved("scaled.jpg"))
        assertEquals("image/jpeg 224x224", saved("kept.jpg"))
        assertEquals("image/jpeg 640x480", saved("small.jpg"))
        // 1920×1080 times 720 / 1920 = 0.375 gives 720×405, while the 640×480 frame keeps its
        // size.
        assertEquals("image/jpeg 720x405", saved("large.jpg"))
    }
}
