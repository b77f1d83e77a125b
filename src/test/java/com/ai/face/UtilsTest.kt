/*
 * Tests the library's helpers under Robolectric: frame conversion, embedding and file storage,
 * screen brightness and its timer, the text-to-speech queue, runtime environment checks, device
 * performance scoring, and the camera fragment's exposure lock driven by broadcasts. Two shadows
 * fill in pieces Robolectric lacks: JpegYuvImage encodes YuvImage JPEGs through a LibYuv decode
 * and Bitmap compression, and NoEglDisplay makes EGL report no display. Tests opt into them
 * through @Config. Each test builds its own inputs and checks pixel colours or shadow state.
 */
package com.ai.face

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.opengl.EGL14
import android.opengl.EGLDisplay
import android.os.Environment
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Range
import android.util.Rational
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.CameraControl
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ai.face.base.FaceCameraActivity
import com.ai.face.base.baseImage.FaceEmbedding
import com.ai.face.base.runtimeEnv.RuntimeEnv
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.base.utils.FileStorage
import com.ai.face.base.utils.MyBrightnessUtil
import com.ai.face.base.utils.TextToSpeechManager
import com.ai.face.base.utils.performance.DevicePerformance
import com.ai.face.base.view.camera.AbsFaceCameraXFragment
import com.face.libyuv.LibYuv
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** YuvImage's JPEG encoder is native code that Robolectric lacks: this one encodes the NV21 pixels. */
@Implements(YuvImage::class)
class JpegYuvImage {
    /**
     * The YuvImage being shadowed, whose width, height and NV21 data feed the encoder.
     */
    @RealObject lateinit var image: YuvImage

    /**
     * Decodes the whole buffer, then crops to rect before compressing; rect must lie inside the
     * image, or createBitmap throws.
     */
    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        LibYuv.NV21ToBitmap(image.yuvData, bitmap, image.width, image.height)
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()).compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}

/** A device without an EGL display. */
@Implements(EGL14::class)
class NoEglDisplay {
    companion object {
        /**
         * Returning EGL_NO_DISPLAY for every id sends getGpuName down its path for a device
         * without EGL.
         */
        @JvmStatic @Implementation
        fun eglGetDisplay(displayId: Int): EGLDisplay = EGL14.EGL_NO_DISPLAY
    }
}

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** 64x48, red top-left quarter on blue. */
    private fun quarters(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).also {
        // The clip confines the second fill to 32x24, so only the top-left quarter turns red.
        Canvas(it).apply { drawColor(Color.BLUE); clipRect(0, 0, 32, 24); drawColor(Color.RED) }
    }

    /**
     * Loose thresholds tolerate the colour error of a round trip through YUV. The !! fails the
     * test on a null bitmap.
     */
    private fun isRed(bitmap: Bitmap?, x: Int, y: Int) = Color.red(bitmap!!.getPixel(x, y)) > 180 && Color.blue(bitmap.getPixel(x, y)) < 80

    @Test
    fun imageProxyToBitmapHonoursRotation() {
        val proxy = TestFaces.imageProxy(quarters(), rotationDegrees = 90)
        // Turned clockwise, the red quarter lies top right of a 48x64 bitmap.
        for (bitmap in listOf(DataConvertUtils.imageProxy2Bitmap(proxy), DataConvertUtils.imageProxy2Bitmap(proxy, 0, false),
                Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).also { DataConvertUtils.imageProxy2Bitmap(proxy, it) })) {
            assertEquals(48 to 64, bitmap.width to bitmap.height)
            // Pixel (40, 8) lies in the top-right quarter; (8, 8) and (40, 56) lie outside it.
            assertTrue(isRed(bitmap, 40, 8) && !isRed(bitmap, 8, 8) && !isRed(bitmap, 40, 56))
        }
        // Reading the planes back must give exactly the NV21 bytes that built the proxy.
        assertArrayEquals(TestFaces.nv21(quarters()), DataConvertUtils.yuv420ThreePlanesToByte(proxy.image!!.planes, 64, 48))
        // For a blank 640x480 frame and argument 20, the expected rect is (20, 100, 460, 540).
        assertEquals(Rect(20, 100, 460, 540), DataConvertUtils.getVerifyFaceRect(TestFaces.imageProxy(TestFaces.blank()), 20))
    }

    @Test
    @Config(shadows = [JpegYuvImage::class])
    fun nv21ToBitmapForms() {
        val nv21 = TestFaces.nv21(quarters())
        val plain = DataConvertUtils.NV21Data2Bitmap(nv21, 64, 48)!!
        assertTrue(isRed(plain, 8, 8) && !isRed(plain, 40, 8))
        // Rotated by 90, the red quarter moves to the top right, the same as the ImageProxy path.
        val turned = DataConvertUtils.NV21Data2Bitmap(nv21, 64, 48, 90)!!
        assertEquals(48 to 64, turned.width to turned.height)
        assertTrue(isRed(turned, 40, 8) && !isRed(turned, 8, 8))
        // Turned, then mirrored: the red quarter comes back to the top left.
        val mirrored = DataConvertUtils.NV21Data2Bitmap(ByteBuffer.allocateDirect(nv21.size).put(nv21), 64, 48, 90, true)!!
        assertEquals(48 to 64, mirrored.width to mirrored.height)
        assertTrue(isRed(mirrored, 8, 8) && !isRed(mirrored, 40, 8))
    }

    @Test
    fun faceEmbeddingAndFileStorage() {
        val embedding = floatArrayOf(0.5f, -1.25f, 3f)
        FaceEmbedding.saveEmbedding(ctx, "alice.emb", embedding)
        // The save and load round trip must be exact.
        assertArrayEquals(embedding, FaceEmbedding.loadEmbedding(ctx, "alice.emb"), 0f)
        // Saving null leaves an empty embedding, and a missing file loads as an empty array.
        FaceEmbedding.saveEmbedding(ctx, "alice.emb", null)
        assertEquals(0, FaceEmbedding.loadEmbedding(ctx, "alice.emb").size)
        assertEquals(0, FaceEmbedding.loadEmbedding(ctx, "missing.emb").size)

        val dir = File(ctx.cacheDir, "faces/crops")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // With storage mounted, the file lands in dir and the directory is created on the way.
        assertEquals(File(dir, "a.jpg"), FileStorage(dir.path).createTempFile("a.jpg"))
        assertTrue(dir.isDirectory)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        // Unmounted, only the bare relative name comes back.
        assertEquals(File("a.jpg"), FileStorage(dir.path).createTempFile("a.jpg"))
    }

    @Test
    fun faceCameraActivityBrightnessSetGetAndDimmingTimer() {
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(FaceCameraActivity::class.java).setup().get()
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is FrameLayout)
        // The value must be readable through the util and also set on the window attributes.
        MyBrightnessUtil.setBrightness(activity, 0.3f)
        assertEquals(0.3f, MyBrightnessUtil.getBrightness(activity))
        assertEquals(0.3f, activity.window.attributes.screenBrightness)

        MyBrightnessUtil.setDarkBrightness(activity, true)
        // Nine seconds in, the activity is still running; one more second passes the timer's end.
        looper.idleFor(Duration.ofSeconds(9))
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofSeconds(1))
        // The timer ends after ~9.9 s; it sends the app home only on some ends, and then wholly.
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(activity.isFinishing, home != null)
        if (home != null) assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun textToSpeechPlaysQueueInOrder() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val tts = TextToSpeechManager(ctx, Locale.US)
        // Lets work posted by the constructor run.
        looper.idleFor(Duration.ofMillis(300))
        // Spoken before init, so it must wait and be played first.
        tts.speak("pending")
        val shadow = shadowOf(tts.tts)
        // Robolectric's engine leaves the init report to the test.
        shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.isTTSReady)
        // The blank " " must not reach the engine.
        tts.speak("one"); tts.speak(" "); tts.speak("two"); tts.speak("three")
        looper.idle()
        assertEquals(listOf("pending", "one", "two", "three"), shadow.spokenTextList)

        tts.stop()
        assertTrue(shadow.isStopped)
        tts.shutdown()
        assertTrue(shadow.isShutdown && !tts.isTTSReady)
        // Shutdown must drop the engine reference and clear the ready flag.
        assertNull(tts.tts)

        // Without the language the engine is replaced on the next speak, and the failed one shut down.
        val missing = TextToSpeechManager(ctx, Locale.GERMANY)
        looper.idleFor(Duration.ofMillis(300))
        val failed = missing.tts
        // Init succeeds, but the locale was never registered as available.
        shadowOf(failed).onInitListener.onInit(TextToSpeech.SUCCESS)
        missing.speak("again")
        assertTrue(shadowOf(failed).isShutdown && missing.tts !== failed)
    }

    @Test
    fun runtimeEnvOnCleanDeviceAndWithRootEmulatorAndHookPackages() {
        // A fresh Robolectric device must pass every check.
        assertFalse(RuntimeEnv.isRoot(ctx))
        assertFalse(RuntimeEnv.isEmulator(ctx))
        assertFalse(RuntimeEnv.isDebug(ctx))
        assertFalse(RuntimeEnv.isXposedExist(ctx))
        assertFalse(RuntimeEnv.isMultipleApp(ctx))
        assertFalse(RuntimeEnv.isWifiProxy(ctx))
        // Setting the proxy properties must make isWifiProxy true; the finally clears them so no
        // later check sees them.
        System.setProperty("http.proxyHost", "10.0.0.1"); System.setProperty("http.proxyPort", "8888")
        try { assertTrue(RuntimeEnv.isWifiProxy(ctx)) } finally { System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort") }

        val pm = shadowOf(ctx.packageManager)
        // A launcher entry from this package must make isRoot true.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.topjohnwu.magisk"; name = "Main" } })
        assertTrue(RuntimeEnv.isRoot(ctx))
        // A hook framework found by any of its codes counts, not only by code 1.
        pm.installPackage(android.content.pm.PackageInfo().apply { packageName = "com.saurik.substrate" })
        assertTrue(RuntimeEnv.isXposedExist(ctx))
        pm.deletePackage("com.saurik.substrate")
        assertFalse(RuntimeEnv.isXposedExist(ctx))
        // Installing these four packages must make isEmulator true, and isXposedExist true again.
        listOf("com.bluestacks.appmart", "com.bluestacks.home", "com.bluestacks.settings", "de.robv.android.xposed.installer")
            .forEach { pm.installPackage(android.content.pm.PackageInfo().apply { packageName = it }) }
        assertTrue(RuntimeEnv.isEmulator(ctx))
        assertTrue(RuntimeEnv.isXposedExist(ctx))
    }

    @Test
    fun devicePerformanceLevelsAndGpuName() {
        // 1 shl 30 bytes is 1 GiB, which getTotalMemory must report as 1024.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1L shl 30 })
        assertEquals(1024L, DevicePerformance.getTotalMemory(ctx))
        assertTrue(DevicePerformance.getCpuCoreCount() >= 1 && DevicePerformance.getMaxCpuFreq() >= 0)
        // 1 GB scores 0, so even the fastest CPU gives MIDDLE at most; the level is cached.
        val level = DevicePerformance.reEvaluatePerformance(ctx)
        assertTrue(level in DevicePerformance.DEVICE_PERFORMANCE_LOW..DevicePerformance.DEVICE_PERFORMANCE_MIDDLE)
        assertEquals(level, DevicePerformance.getDevicePerformance(ctx))
        // Writing HIGH into the cache must change the returned level, so getDevicePerformance
        // reads the cache.
        ctx.getSharedPreferences("device_performance_cache", 0).edit().putInt("perf_level", DevicePerformance.DEVICE_PERFORMANCE_HIGH).commit()
        assertEquals(DevicePerformance.DEVICE_PERFORMANCE_HIGH, DevicePerformance.getDevicePerformance(ctx))

        // Robolectric's EGL gives a context but its GL reports no renderer.
        ShadowBuild.setHardware("qcom")
        assertEquals("", DevicePerformance.getGpuName())
    }

    @Test
    @Config(shadows = [NoEglDisplay::class])
    fun gpuNameFallsBackToBuildWithoutEgl() {
        ShadowBuild.setHardware("qcom")
        // Without EGL, the name must be taken from the hardware name set through ShadowBuild.
        assertEquals("Adreno (inferred)", DevicePerformance.getGpuName())
    }

    /**
     * Supplies the fragment with a prepared control and the front lens.
     */
    class CameraFragment(private val control: CameraControl) : AbsFaceCameraXFragment() {
        override fun getCameraControl() = control
        override fun getCameraLensFacing() = CameraCharacteristics.LENS_FACING_FRONT
    }

    @Test
    fun statusReceiverLocksAndUnlocksExposureThroughFragment() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Front lens, AE and AWB lock available, compensation range -6 to 6 in steps of 1/3.
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true)
            set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true)
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        }
        // Registers the characteristics under camera id "1", the id used for the compat wrapper
        // below.
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("1", chars)
        // CameraX builds its control for a camera from the camera's characteristics.
        val impl = Camera2CameraControlImpl::class.java.getDeclaredConstructor(CameraCharacteristicsCompat::class.java,
            ScheduledExecutorService::class.java, Executor::class.java, CameraControlInternal.ControlUpdateCallback::class.java)
            .apply { isAccessible = true }
            .newInstance(CameraCharacteristicsCompat.toCameraCharacteristicsCompat(chars, "1"),
                CameraXExecutors.mainThreadExecutor(), CameraXExecutors.directExecutor(),
                object : CameraControlInternal.ControlUpdateCallback {
                    // Session and capture updates are ignored; the test reads the requested
                    // options instead.
                    override fun onCameraControlUpdateSessionConfig() {}
                    override fun onCameraControlCaptureRequests(captureConfigs: MutableList<CaptureConfig>) {}
                }) as Camera2CameraControlImpl
        val fragment = CameraFragment(impl)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment before the assertions run.
        activity.supportFragmentManager.beginTransaction().add(fragment, "camera").commitNow()
        // Attaching the fragment must raise the window brightness to full.
        assertEquals(1.0f, activity.window.attributes.screenBrightness)
        // Re-reads the options on every call, so each assertion sees the latest request.
        val options = { Camera2CameraControl.from(impl).captureRequestOptions }
        val status = { type: String -> Intent("com.myapp.action.APP_STATUS_CHANGE").putExtra("extra_status_type", type) }

        // As the colour-flash analyzer does: a local broadcast locks, the next one unlocks.
        val broadcasts = LocalBroadcastManager.getInstance(ctx)
        broadcasts.sendBroadcastSync(status("type_lock"))
        assertEquals(true, options().getCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK))
        assertEquals(true, options().getCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK))
        // -3 steps at 1/3 each is -1 EV.
        assertEquals(-3, options().getCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        broadcasts.sendBroadcastSync(status("type_unlock"))
        assertEquals(false, options().getCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK))
        assertEquals(false, options().getCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK))
        // Unlocking must also reset the compensation to 0.
        assertEquals(0, options().getCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
    }
}
