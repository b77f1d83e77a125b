/*
 * Base fragment that keeps the window at full brightness while resumed and puts back the level it
 * recorded at creation when it is destroyed. It also forwards local broadcasts with one action to
 * StatusReceiver for as long as the fragment exists. applyCameraOptions looks up the camera's
 * characteristics and computes an exposure-compensation index aimed at -1 EV. It then cancels
 * CameraX focus and metering and sends the compensation plus whichever AE/AWB locks the device
 * reports, through Camera2 interop; unlockAwbAndAe undoes these values. Subclasses supply the
 * CameraControl and the lens facing. The camera id found is cached until
 * invalidateCameraCharacteristicsCache clears it.
 */
package com.ai.face.base.view.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Bundle
import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.CameraControl
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.face.core.StatusReceiver

abstract class AbsFaceCameraXFragment : Fragment() {

    /**
     * -1f marks "not yet recorded": onCreate records the window's level once, and onDestroy writes
     * it back only when a value other than -1f was recorded.
     */
    private var originalScreenBrightness: Float = -1f
    // 记录计算出的最佳曝光值
    private var exposureCompensation: Int = 0
    // 缓存 Camera ID，避免每次都去遍历硬件
    private var cameraId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (originalScreenBrightness == -1f) {
            val activity = requireActivity()
            originalScreenBrightness = try {
                activity.window.attributes.screenBrightness
            } catch (e: Exception) {
                // If reading the window attributes throws, 0.5f becomes the level restored in
                // onDestroy.
                0.5f
            }
        }
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole fragment lifetime, including while paused.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(statusReceiver, IntentFilter("com.myapp.action.APP_STATUS_CHANGE"))
    }
    override fun onDestroy() {
        super.onDestroy()
        if (originalScreenBrightness != -1f) {
            val activity = requireActivity()
            try {
                val window = activity.window
                val attributes = window.attributes
                attributes.screenBrightness = originalScreenBrightness
                // The window applies the change only when the edited attributes are assigned back.
                window.attributes = attributes
            } catch (e: Exception) { }
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(statusReceiver)
    }
    /**
     * Brightness is forced to the maximum on every resume; nothing here lowers it on pause, so it
     * stays at 1.0f until onDestroy.
     */
    override fun onResume() {
        super.onResume()
        val activity = requireActivity()
        try {
            val window = activity.window
            val attributes = window.attributes
            attributes.screenBrightness = 1.0f
            window.attributes = attributes
        } catch (e: Exception) { }
    }
    abstract fun getCameraControl(): CameraControl
    /**
     * The result is compared with LENS_FACING values in findCameraCharacteristics, so it must be
     * one of the CameraCharacteristics.LENS_FACING_* constants.
     */
    abstract fun getCameraLensFacing(): Int

    /**
     * 外部调用：如果切换了摄像头或需要重新检测，调用此方法清除缓存
     */
    fun invalidateCameraCharacteristicsCache() {
        // Otherwise the cached id is reused by every later lookup, even after the lens facing
        // changes.
        cameraId = null
    }

    /**
     *  检查设备支持情况，设置曝光补偿并锁定自动曝光与白平衡
     */
    fun applyCameraOptions(control: CameraControl) {
        // Does nothing when the fragment is not attached to a context.
        val ctx = context ?: return

        // 1. 获取摄像头特性
        val characteristics = findCameraCharacteristics(ctx)

        if (characteristics == null) {
            Log.e(TAG, "FATAL: Could not find any valid camera on this device.")
            return
        }

        // 2. 检查不同设备的支持情况
        val isAeLockAvailable = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) ?: false
        // A device that does not report these keys is treated as lacking the lock, so that lock is
        // left out of the request below.
        val isAwbLockAvailable = characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE) ?: false

        // 3. 不同设备的曝光补偿计算 (EV Calc)
        exposureCompensation = try {
            val evRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            // A null range, or a [0,0] range, means compensation cannot be adjusted, so the index
            // is 0.
            if (evRange != null) {
                // 安全检查：如果 Range 是 [0,0]，说明调节功能失效，直接设为 0
                if (evRange.lower == 0 && evRange.upper == 0) {
                    0
                } else {
                    // The step is the EV size of one index unit. A missing or zero step falls back
                    // to 1/3 EV, which also keeps the division below from dividing by zero.
                    val stepRational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
                    // 获取步长，如果设备未定义则给个默认值
                    val stepFloat = if (stepRational != null && stepRational.toFloat() != 0f) {
                        stepRational.toFloat()
                    } else {
                        0.3333f // 默认 1/3 stop
                    }

                    // The result is an index in step units, truncated toward zero and then clamped
                    // to the device range. With step 1/3, -1.0 / 0.3333 = -3.0003, which gives -3.
                    // With step 1/2 it is -2. With range [-2,2] and step 1/6, the -6 is clamped to
                    // -2.
                    val targetEV = -1.0f
                    (targetEV / stepFloat)
                        .toInt()
                        .coerceIn(evRange.lower, evRange.upper)
                }
            } else {
                0 // 不支持 EV 调节
            }
        } catch (e: Exception) {
            // Any exception while reading the range or step leaves the compensation at 0.
            0
        }

        // 1. 取消 CameraX 的自动对焦/测光
        try {
            // Cancels any focus and metering action started through CameraX before the locks are
            // set; the returned future's result is not used.
            control.cancelFocusAndMetering().addListener({}, ContextCompat.getMainExecutor(ctx))
        } catch (e: Exception) {
            // 忽略
        }

        // 3. 应用参数
        val builder = CaptureRequestOptions.Builder()
        // The compensation is sent even when it is 0, which replaces any value sent earlier.
        builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation)

        if (isAeLockAvailable) {
            builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
        }
        if (isAwbLockAvailable) {
            builder.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, true)
        }

        // The interop options are added to the bound camera's capture requests; unlockAwbAndAe
        // later overrides the same keys.
        Camera2CameraControl.from(control).addCaptureRequestOptions(builder.build())
    }

    /**
     * 智能查找 Camera Characteristics
     */
    private fun findCameraCharacteristics(context: Context): CameraCharacteristics? {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // 1. 如果已经有缓存的 ID，直接秒开
        if (cameraId != null) {
            // A cached id is returned without checking its facing again; this includes the
            // fallback id stored below.
            return manager.getCameraCharacteristics(cameraId!!)
        }

        try {
            val targetFacing = getCameraLensFacing()

            val cameraIdList = manager.cameraIdList
            // With no cameras at all, null is returned and nothing is cached.
            if (cameraIdList.isEmpty()) return null

            // 2. 第一轮循环：严格匹配 (Front/Back Exact Match)
            for (id in cameraIdList) {
                // The search runs in three passes. First comes a camera whose facing equals
                // getCameraLensFacing, then any external camera, then the first id in the list.
                // The first match wins and is cached.
                val chars = manager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing == targetFacing) {
                    cameraId = id // 缓存结果
                    return chars
                }
            }

            // 3. 第二轮容错策略：尝试外接摄像头 (EXTERNAL)
            for (id in cameraIdList) {
                val chars = manager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                    cameraId = id
                    return chars
                }
            }

            // 4. 如果还是没找到，强行拿列表里的第一个摄像头
            val fallbackId = cameraIdList[0]
            // Reached only when no camera has the wanted facing and none is external.
            Log.e(TAG, "Strict match failed. Forcing use of first available camera: $fallbackId")
            cameraId = fallbackId // 缓存这个强行指定的结果，避免反复遍历
            return manager.getCameraCharacteristics(fallbackId)
        } catch (e: Exception) {
            // The null result makes applyCameraOptions log and stop without changing the camera.
            Log.e(TAG, "Error finding camera", e)
            return null
        }
    }

    // 解锁自动曝光与白平衡，并把曝光补偿恢复为 0
    internal fun unlockAwbAndAe(control: CameraControl) {
        // Writes compensation 0 and both locks false on the same keys that applyCameraOptions set.
        // Unlike applyCameraOptions, this sends the locks without checking whether the device
        // reports them.
        val builder = CaptureRequestOptions.Builder()
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, false)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, false)
        Camera2CameraControl.from(control).addCaptureRequestOptions(builder.build())
    }

    /**
     * Hands each broadcast with the registered action on to StatusReceiver: type_lock applies the
     * exposure options and locks, type_unlock resets compensation to 0 and releases both locks.
     */
    private val statusReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // A new StatusReceiver is built for every broadcast and given this fragment.
            StatusReceiver(this@AbsFaceCameraXFragment).onReceive(context, intent)
        }
    }

    companion object {
        /**
         * Tag used by the Log calls in this class.
         */
        const val TAG = "FaceCameraCompat"
    }
}
