package com.ai.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ai.face.core.engine.FaceAISDKEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceEngineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val engine = FaceAISDKEngine.getInstance(ctx)

    private fun crop(look: TestFaces.Look): Bitmap =
        Bitmap.createBitmap(TestFaces.face(look), 220, 110, 200, 260)

    @Test
    fun embedsComparesAndRoundTripsFeatures() {
        val embedding = engine.croppedBitmap2Embedding(crop(TestFaces.ALICE))
        assertEquals(192, embedding.size)
        val feature = engine.croppedBitmap2Feature(crop(TestFaces.ALICE))
        assertArrayEquals(embedding, engine.faceFeature2Array(feature), 0f)

        val same = engine.evaluateSimilarityByEmbedding(embedding, engine.croppedBitmap2Embedding(crop(TestFaces.ALICE)))
        val other = engine.evaluateSimilarityByEmbedding(embedding, engine.croppedBitmap2Embedding(crop(TestFaces.BOB)))
        assertEquals(1f, same, 0.001f)
        assertTrue("different face scored $other", other < 0.8f)
    }

    @Test
    fun savesJpegsOfTheDocumentedSizes() {
        val dir = File(ctx.filesDir, "faces").path
        fun saved(name: String) = BitmapFactory.decodeFile(File(dir, name).path).let { it.width to it.height }

        engine.saveCroppedFaceImage(TestFaces.face(), dir, "scaled.jpg")
        engine.saveCroppedFaceImage(Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888), dir, "kept.jpg")
        engine.saveOriginFaceImage(TestFaces.face(), dir, "small.jpg")
        engine.saveOriginFaceImage(TestFaces.frame(width = 1920, height = 1080), dir, "large.jpg")

        assertEquals(112 to 112, saved("scaled.jpg"))
        assertEquals(224 to 224, saved("kept.jpg"))
        assertEquals(640 to 480, saved("small.jpg"))
        assertEquals(720 to 405, saved("large.jpg"))
        val header = File(dir, "large.jpg").readBytes().take(2)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), header)
    }
}
