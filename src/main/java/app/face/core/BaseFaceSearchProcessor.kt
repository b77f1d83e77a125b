/*
 * Base for face-search processors. Construction takes the application context and a shared engine
 * instance, then launches a search-init coroutine on the main dispatcher that is handed this
 * processor. Subclasses implement processBitmaps, which takes each RGB frame and an optional NIR
 * frame, and reset. They can call prepareBitmap to get one frame-sized bitmap that is reused
 * across frames.
 */
package app.face.core

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.core.graphics.createBitmap
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.SearchInitCoroutine
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.silent.engine.SilentLiveEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseFaceSearchProcessor(val processBuilder: SearchProcessBuilder) {
    val appContext: Context
    val faceEngine: FaceAISDKEngine
    var featureBuffer = FloatArray(192)
    val faceAligner = FaceAligner.getInstance(3)
    lateinit var faceLibList: List<SearchEmbedding>
    lateinit var reusableBitmap: Bitmap
    /**
     * Volatile so a write made on one thread is seen by other threads that read it.
     */
    @Volatile
    var busy: Boolean = false
    var faceDao: FaceDao? = null
    var liveEngine: SilentLiveEngine? = null
    var ready = false

    init {
        appContext = processBuilder.context.applicationContext
        faceEngine = FaceAISDKEngine.getInstance(processBuilder.context)
        CoroutineScope(Dispatchers.Main).launch {
            SearchInitCoroutine(this@BaseFaceSearchProcessor).start()
        }
    }

    open fun prepareBitmap(imageProxy: ImageProxy, margin: Int) {
        // The bitmap is allocated only on the first call, and later frames reuse it, so a later
        // change in frame size is not picked up.
        if (!::reusableBitmap.isInitialized) {
            val imgWidth = imageProxy.width
            val imgHeight = imageProxy.height
            val rotationDegrees = imageProxy.imageInfo.rotationDegrees
            var iw = imgWidth
            var ih = imgHeight
            // A 90 or 270 degree rotation swaps the axes, so a 640x480 frame gives a 480x640
            // bitmap.
            if (rotationDegrees == 90 || rotationDegrees == 270) {
                iw = imageProxy.height
                ih = imageProxy.width
            }
            // 创建一个可复用的Bitmap对象
            reusableBitmap = createBitmap(iw, ih)
        }

    }

    abstract fun processBitmaps(rgbBitmap: Bitmap, nirBitmap: Bitmap?)

    abstract fun reset()

}
