/*
 * Turns a Bitmap or Base64 image into a face feature string and delivers it through Callback. It
 * also resizes images and deletes stored face image files along with their database rows.
 * getFaceFeatureByBase64 decodes with base64ToBitmap and hands the result to
 * getFaceFeatureByBitmap. That method either sends a 112 or 224 square straight to the engine, or
 * runs FaceAligner detection and extracts the feature inside the listener callbacks. The delete
 * methods remove files synchronously but clear database rows in a coroutine on Dispatchers.IO, so
 * a true result does not mean the rows are gone yet.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import app.face.core.FaceAligner
import app.face.core.DatabaseHolder
import app.face.core.FaceDao
import app.face.core.FaceDetectionListener
import app.face.core.SearchEmbeddingJson
import com.ai.face.core.engine.FaceAISDKEngine
import com.google.mlkit.vision.face.Face
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Image2FaceFeature private constructor(context: Context) {

    /**
     * The application context is held so the process-wide singleton does not keep an Activity
     * alive.
     */
    private val appContext = context.applicationContext

    // 快速画笔：开启位图双线性过滤，提升画质
    val FAST_PAINT = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Each access fetches the DAO again from DatabaseHolder instead of caching it.
     */
    internal val faceDao: FaceDao
        get() = DatabaseHolder.getDatabase(appContext).faceDao()

    companion object {
        @Volatile
        private var instance: Image2FaceFeature? = null

        @JvmStatic
        fun getInstance(context: Context): Image2FaceFeature {
            // Double-checked locking; the context is only used on the first call, and later calls
            // ignore their argument.
            return instance ?: synchronized(this) {
                instance ?: Image2FaceFeature(context).also { instance = it }
            }
        }
    }

    /**
     * Uses one uniform scale, so the aspect ratio is kept; taking the larger ratio lets one side
     * overshoot its target. Example: 400x600 gives max(1.2, 1.067) = 1.2, so 480x720; 1080x1920
     * gives max(0.5, 0.375) = 0.5, so 540x960.
     */
    fun processExtreme(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val scale = when {
            w < 480 || h < 640 -> maxOf(480f / w, 640f / h)
            w > 720 || h > 1280 -> maxOf(540f / w, 720f / h)
            else -> 1.0f
        }
        // Scales within 1% of 1.0 skip the redraw, but a mutable ARGB_8888 copy is still returned,
        // so the result is never the src object.
        if (abs(scale - 1f) > 0.01f) {
            val dw = (w * scale).roundToInt()
            val dh = (h * scale).roundToInt()
            // 使用新尺寸创建精准的画布
            val outBitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outBitmap)
            val matrix = Matrix().apply { setScale(scale, scale) }
            canvas.drawBitmap(src, matrix, FAST_PAINT)
            return outBitmap
        }
        // 确保图片格式统一为 ARGB_8888
        return src.copy(Bitmap.Config.ARGB_8888, true)
    }

    fun deleteFaceImage(pathName: String): Boolean {
        val file = File(pathName)
        // The database row is keyed by the file name, not the full path, and is deleted only if
        // the file delete succeeded.
        if (file.exists() && file.delete()) {
            val name = file.name
            // 在 IO 线程中同步删除数据库中对应的人脸记录
            CoroutineScope(Dispatchers.IO).launch {
                faceDao.deleteByFaceId(name)
            }
            return true
        }
        return false
    }

    fun clearFaceImages(path: String): Boolean {
        // 在 IO 线程中清空数据库中的人脸记录
        CoroutineScope(Dispatchers.IO).launch {
            // Rows are cleared even when the path does not exist, in which case the method still
            // returns false.
            faceDao.deleteAll()
        }

        val file = File(path)
        if (file.exists()) {
            deleteRecursively(file)
            return true
        }
        return false
    }

    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            // Children are deleted before their directory, because a non-empty directory cannot be
            // deleted; individual delete results are ignored.
            file.listFiles()?.forEach { deleteRecursively(it) }
        }
        if (file.exists()) file.delete()
    }

    fun base64ToBitmap(base64Data: String): Bitmap? {
        return try {
            if (TextUtils.isEmpty(base64Data)) return null
            var pureBase64Encoded = base64Data
            // Strips a data-URI prefix; 7 is the length of "base64,". Malformed Base64 throws and
            // is logged, returning null, and undecodable image bytes also yield null.
            val index = pureBase64Encoded.indexOf("base64,")
            if (index != -1) {
                pureBase64Encoded = pureBase64Encoded.substring(index + 7)
            }
            if (TextUtils.isEmpty(pureBase64Encoded)) return null
            val decodedBytes = Base64.decode(pureBase64Encoded, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            Log.e("Image2FaceFeature", "Base64 decode failed: " + e.message)
            e.printStackTrace()
            null
        }
    }

    /**
     * 基于 Base64 提取人脸特征（内部会转 Bitmap 后走 Bitmap 流程）
     */
    @Deprecated("Use Face SDK Camera Add Face Feature instead")
    fun getFaceFeatureByBase64(base64: String, faceID: String, callBack: Callback) {
        // 1) Base64 -> Bitmap
        val bitmap = base64ToBitmap(base64)
        // Fails early, so the Bitmap path never receives null.
        if (bitmap == null) {
            callBack.onFailed("图片 Base64 解析失败，请检查数据格式")
            return
        }
        // 2) 复用 Bitmap 流程（含 112x112 快路、对齐、提特征）
        getFaceFeatureByBitmap(bitmap, faceID, callBack)
    }

    /**
     * 基于 Bitmap 提取人脸特征（已内置 112x112 快路与常规对齐路径）
     */
    @Deprecated("Use Face SDK Camera Add Face Feature instead")
    fun getFaceFeatureByBitmap(originBitmap: Bitmap, faceID: String, callBack: Callback) {
        val TARGET_SIZE = 112
        // 0) 快路：已是 112x112 或 224x224 喂模型
        val isFast = originBitmap.width == TARGET_SIZE && originBitmap.height == TARGET_SIZE
        val isHalf = originBitmap.width == TARGET_SIZE * 2 && originBitmap.height ==TARGET_SIZE * 2
        // A 224x224 input is filtered down to 112x112 before extraction; success still reports the
        // original bitmap, not the 112 copy.
        if (isFast || isHalf) {
            val targetBitmap = if (isHalf) {
                Bitmap.createScaledBitmap(originBitmap, TARGET_SIZE, TARGET_SIZE, true)
            } else {
                originBitmap
            }
            val feature = FaceAISDKEngine.getInstance(appContext).croppedBitmap2Feature(targetBitmap)
            // Only the scaled copy is recycled, because originBitmap belongs to the caller.
            if (targetBitmap != originBitmap) {
                targetBitmap.recycle() // 只有创建了新Bitmap才需要回收
            }
            if (TextUtils.isEmpty(feature)) {
                Log.e("Image2FaceFeature", "Feature extraction failed (null)")
                callBack.onFailed("Feature extraction failed")
                return
            }
            callBack.onSuccess(originBitmap, faceID, feature)
            return
        }

        // 1) 常规路：对齐->提特征
        val faceAligner: FaceAligner = FaceAligner.getInstance(2)
        faceAligner.detect(false, originBitmap, object : FaceDetectionListener {
            override fun onFaceDetectedMany(list: List<Face?>?, bitmap: Bitmap?) {}
            // A missing face or bitmap reports failure here; extraction itself happens only in
            // onFaceAligned.
            override fun onFaceDetected(face: Face?, bitmap: Bitmap?, faceNum: Int) {
                if (face == null || bitmap == null) {
                    callBack.onFailed("No face detected or face too small")
                }
            }

            // The aligned crop is turned into an embedding and encoded by SearchEmbeddingJson,
            // unlike the fast path, which takes its string directly from croppedBitmap2Feature; an
            // empty encoding counts as failure.
            override fun onFaceAligned(face: Face?, faceBitmap: Bitmap?) {
                if (face == null || faceBitmap == null){
                    callBack.onFailed("Face alignment failed")
                    return
                }

                val engine = FaceAISDKEngine.getInstance(appContext)
                val embedDs = engine.croppedBitmap2Embedding(faceBitmap)
                val faceFeature = SearchEmbeddingJson.encodeEmbedding(embedDs)
                if (TextUtils.isEmpty(faceFeature)) {
                    callBack.onFailed("Feature extraction failed")
                } else {
                    callBack.onSuccess(faceBitmap, faceID, faceFeature)
                }
            }

            override fun onError(e: String?) {
                // A null error message is passed on as an empty string.
                callBack.onFailed(e.orEmpty())
            }
        })
    }

    /**
     * The results of getFaceFeatureByBitmap arrive through these methods, possibly from the
     * aligner's callbacks rather than synchronously.
     */
    interface Callback {
        /**
         * @param bitmap 最终用于提取特征的人脸位图
         * @param faceFeature 人脸特征的 Base64 字符串
         */
        fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String)
        fun onFailed(msg: String)
    }
}
