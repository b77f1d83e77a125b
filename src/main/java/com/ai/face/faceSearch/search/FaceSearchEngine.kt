package com.ai.face.faceSearch.search

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageProxy
import app.face.core.BaseFaceSearchProcessor
import app.face.core.EngineProcessTipsAltTask
import app.face.core.EngineProcessTipsTask
import app.face.core.FeatureSearchImpl
import app.face.core.ProcessStartTipTask
import com.ai.face.faceSearch.searchByFeature.IFeatureSearch
import com.ai.face.lib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 *
 * 人脸搜索引擎，单例
 *
 */
class FaceSearchEngine private constructor() {

    /**
     * 当前的人脸搜索流程，未初始化时为 null
     */
    internal var faceSearchProcess: BaseFaceSearchProcessor? = null

    internal var searchProcessBuilder: SearchProcessBuilder? = null
    private var featureSearcher: FeatureSearchImpl? = null

    /**
     * 获取人脸特征搜索接口 [IFeatureSearch] 的实现
     */
    fun getFeatureSearcher(context: Context): IFeatureSearch {
        // Built once from the application context, so no Activity is retained; the context passed
        // to later calls is ignored.
        if (null == featureSearcher) {
            synchronized(this) {
                if (null == featureSearcher) {
                    featureSearcher = FeatureSearchImpl(context.applicationContext)
                }
            }
        }
        return featureSearcher!!
    }

    /**
     * SDK内部 CameraX方式采集帧数据处理
     *
     * @param imageProxy CameraX ImageAnalysis.Analyzer 回调的帧数据
     * @param margin 边距
     */
    fun runSearchWithImageProxy(imageProxy: ImageProxy, margin: Int) {
        runSearch(imageProxy, margin)
    }

    /**
     * SDK内部 CameraX方式采集帧数据处理
     *
     * @param imageProxy CameraX回调的帧数据
     * @param margin 边距
     */
    @Deprecated("use runSearchWithImageProxy")
    fun runSearch(imageProxy: ImageProxy, margin: Int) {
        // Before initSearchParams, or after stopSearchProcess, the frame is dropped and only a tip
        // task is posted to the main thread.
        // Read once, so stopSearchProcess on another thread cannot clear it between check and use.
        val process = faceSearchProcess
        if (null == process) {// 搜索流程尚未初始化
            MainScope().launch { EngineProcessTipsTask(this@FaceSearchEngine).run() }
            return
        }

        // 交给搜索流程处理
        process.prepareBitmap(imageProxy, margin)
    }

    /**
     * 使用当前帧 RGB 图像进行人脸搜索
     *
     * @param rgbBitmap 当前帧彩色RGB图像
     */
    fun runSearchWithBitmap(rgbBitmap: Bitmap) {
        // Without a search process the bitmap is ignored and only a tip task runs on the main
        // thread.
        val process = faceSearchProcess
        if (null == process) {// 搜索流程尚未初始化
            MainScope().launch { ProcessStartTipTask(this@FaceSearchEngine).run() }
            return
        }

        // 交给搜索流程处理
        process.processBitmaps(rgbBitmap, null)
    }

    /**
     * 使用 RGB 和 IR 图像进行人脸搜索
     *
     * @param irBitmap 相机当前帧红外IR图像
     * @param rgbBitmap 相机当前帧彩色RGB图像
     */
    fun runSearchWithIR(irBitmap: Bitmap, rgbBitmap: Bitmap) {
        // Same guard as the other entry points, but with its own tip task.
        val process = faceSearchProcess
        if (null == process) {// 搜索流程尚未初始化
            MainScope().launch { EngineProcessTipsAltTask(this@FaceSearchEngine).run() }
            return
        }

        // 交给搜索流程处理
        process.processBitmaps(rgbBitmap, irBitmap)
    }

    /**
     * 停止运行和释放人脸比对引擎
     */
    fun stopSearchProcess() {
        if (faceSearchProcess != null) {
            // Reset runs before the reference is cleared, so the old process is released rather
            // than only dropped.
            faceSearchProcess!!.reset()
            faceSearchProcess = null
        }
        searchProcessBuilder = null
    }

    /**
     * 初始化搜索流程
     * 各个设置详见 SearchProcessBuilder
     *
     * @param searchProcessBuilder 比对流程配置参数
     */
    fun initSearchParams(searchProcessBuilder: SearchProcessBuilder) {
        this.searchProcessBuilder = searchProcessBuilder
        //参数校验
        val context = searchProcessBuilder.context
        if (null != context) {
            // Other context types only get a toast and a log line; initialisation carries on.
            if (context !is Activity && context !is Application) {
                Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show()
                Log.e("FaceAISDK", "Context Type should be Activity Context")
            }

            // Allowed ranges, all inclusive: threshold 0.8 to 0.9, searchTimeOut 3000 to 6000,
            // searchIntervalTime 0 to 5000. Out-of-range values only show a toast and are kept as
            // given.
            if (!(0.8f <= searchProcessBuilder.threshold && searchProcessBuilder.threshold <= 0.9f)) {
                Toast.makeText(context, R.string.search_threshold_scope_tips, Toast.LENGTH_SHORT).show()
            }

            if (!(3000 <= searchProcessBuilder.searchTimeOut && searchProcessBuilder.searchTimeOut < 6001)) {
                Toast.makeText(context, "searchTimeOut should in[3000,6000]", Toast.LENGTH_SHORT).show()
            }

            if (!(0 <= searchProcessBuilder.searchIntervalTime && searchProcessBuilder.searchIntervalTime < 5001)) {
                Toast.makeText(context, R.string.search_interval_time_scope_tips, Toast.LENGTH_SHORT).show()
            }

        } else {
            // Thrown after the builder is stored; no init coroutine is started.
            throw Exception("Context is null")
        }
        CoroutineScope(Dispatchers.Default).launch { SearchProcessInitializer(this@FaceSearchEngine, searchProcessBuilder).run() }
    }

    companion object {
        @Volatile
        private var instance: FaceSearchEngine? = null

        /**
         * 获取人脸比对引擎实例
         *
         * @return 人脸比对引擎实例
         */
        @JvmStatic
        fun getInstance(): FaceSearchEngine {
            // Double-checked locking on the class; instance is @Volatile so other threads see it
            // fully built.
            if (null == instance) {
                synchronized(FaceSearchEngine::class.java) {
                    if (null == instance) {
                        instance = FaceSearchEngine()
                    }
                }
            }
            return instance!!
        }
    }

}
