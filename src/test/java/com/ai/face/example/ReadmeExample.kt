/*
 * Runs the face library end to end on generated pictures: features are taken from two synthetic
 * faces, stored in the face library, then used for a search by feature, a search of one frame
 * holding both faces, and a 1:1 verification. Every library result arrives through a callback that
 * writes a local variable. waitFor keeps pumping the main looper until that variable is set. The
 * features must be inserted before either search runs. Each search or verify session is stopped or
 * destroyed once its result is in.
 */
package com.ai.face.example

import android.graphics.Bitmap
import android.os.Looper
import com.ai.face.TestFaces
import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.Image2FaceFeature
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README example: the library used end to end, as an app would, with Robolectric as the device. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    private val context = RuntimeEnvironment.getApplication()

    /** Lets the main looper and the library's background work run until done() holds. */
    private fun waitFor(step: () -> Unit = {}, done: () -> Boolean) {
        // Polls for at most 15000 ms, about every 20 ms, so a callback that never fires ends the
        // test instead of hanging it.
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            // step runs before the looper is idled, so work it submits can post its callbacks in
            // the same round.
            step()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Throws IllegalStateException with "timed out" if the deadline passed with done() still
        // false.
        check(done()) { "timed out" }
    }

    private fun featureOf(photo: Bitmap, faceID: String): String {
        var feature: String? = null
        Image2FaceFeature.getInstance(context).getFaceFeatureByBitmap(photo, faceID, object : Image2FaceFeature.Callback {
            override fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String) { feature = faceFeature }
            override fun onFailed(msg: String) = error(msg)
        })
        // feature stays null until onSuccess runs, so this blocks until the extraction has
        // reported.
        waitFor { feature != null }
        return feature!!
    }

    @Test
    fun run() {
        // Two different faces, drawn in front of the same wall; their features go into the face library.
        val alice = TestFaces.face(TestFaces.ALICE)
        // Bob is drawn on Alice's background, so the two pictures differ in the face and not in
        // the wall.
        val bob = TestFaces.frame(TestFaces.Spec(look = TestFaces.BOB), background = TestFaces.ALICE.background)
        val aliceFeature = featureOf(alice, "alice")
        val library = FaceSearchFeatureManger.getInstance(context)
        library.insertFaceFeature("alice", aliceFeature, System.currentTimeMillis(), "staff", "default")
        library.insertFaceFeature("bob", featureOf(bob, "bob"), System.currentTimeMillis(), "staff", "default")
        println("library count: ${library.getFaceSearchLibCount()}")

        // Search the library by a feature.
        val best = FaceSearchEngine.getInstance().getFeatureSearcher(context).search(aliceFeature)
        // Prints the similarity with two decimals, for example 0.9876 as 0.99.
        println("feature search: ${best.faceID} %.2f".format(best.maxSimilarity))

        // Search a camera frame holding both faces.
        val frame = TestFaces.frame(TestFaces.Spec(cx = 160f, width = 180f), TestFaces.Spec(cx = 480f, width = 180f, look = TestFaces.BOB))
        var names: List<String>? = null
        val engine = FaceSearchEngine.getInstance()
        engine.initSearchParams(SearchProcessBuilder.Builder(context)
            .setSearchType(SearchProcessBuilder.SearchType.SINGLE_IMAGE)
            .setProcessCallBack(object : SearchProcessCallBack() {
                override fun onProcessTips(code: Int) {}
                override fun onFaceMatched(faceBeans: List<FaceSearchResult>, rawBitmap: Bitmap?, searchSim: Float) {
                    // Sorting by the left edge of each rect puts the face centred at x = 160
                    // before the one at x = 480.
                    names = faceBeans.sortedBy { it.rect.left }.map { it.faceName }
                }
            }).create())
        // The frame is handed to the engine again on every poll until onFaceMatched sets names.
        waitFor({ engine.runSearchWithBitmap(frame) }) { names != null }
        engine.stopSearchProcess()
        println("faces in the frame, left to right: $names")

        // Verify 1:1: alice in front of the camera against her stored feature.
        var result: String? = null
        // Verification takes no liveness steps, so one still picture of Alice is enough input.
        val verify = FaceVerifyUtils()
        verify.setDetectorParams(FaceProcessBuilder.Builder(context)
            .setLivenessType(FaceLivenessType.NONE)
            .setFaceFeature(aliceFeature)
            .setProcessCallBack(object : ProcessCallBack() {
                override fun onProcessTips(tips: Int) {}
                override fun onVerifyMatched(matched: Boolean, similarity: Float, livenessScore: Float, bitmap: Bitmap?) {
                    result = "matched=$matched similarity=%.2f".format(similarity)
                }
            }).create())
        // Alice's picture is resubmitted each round until onVerifyMatched fills result, and then
        // the process is destroyed.
        waitFor({ verify.goVerifyWithBitmap(alice) }) { result != null }
        verify.destroyProcess()
        println("verify alice: $result")
    }
}
