/*
 * A process-wide singleton wraps a TensorFlow Lite interpreter that ModelLoader provides. It turns
 * face crops into 192-float embeddings and scores two embeddings from their squared distance onto
 * a 0..1 scale. Embeddings move to and from strings through SearchEmbeddingJson. Face images are
 * saved as JPEG files. A single direct input buffer is shared by all callers and is used only
 * under the instance lock. release closes the interpreter and clears the singleton, so the next
 * getInstance builds a new engine.
 */
package com.ai.face.core.engine

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.face.core.ModelLoader
import app.face.core.SearchEmbeddingJson
import com.ai.face.base.utils.FileStorage
import com.face.libyuv.LibYuv
import org.tensorflow.lite.Interpreter
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * 封装了 TensorFlow Lite 模型的人脸识别器
 *
 */
class FaceAISDKEngine private constructor(context: Context) {
    private lateinit var interpreter: Interpreter

    /**
     * Holds one 112 x 112 RGB image as 32-bit floats: 112 * 112 * 3 * 4 = 150528 bytes in native
     * byte order. It is allocated once and reused by every model run.
     */
    private val input = ByteBuffer.allocateDirect(
        INPUT_PIC_SIZE * INPUT_PIC_SIZE * 3 * 4
    ).order(ByteOrder.nativeOrder())

    @Synchronized
    fun release() {
        // After this the old object still exists but its interpreter is closed; callers must fetch
        // the engine again through getInstance.
        interpreter.close()
        instance = null
    }

    /**
     * 计算相似度
     */
    fun evaluateFaceSimiByBitmap(croppedBitmap1: Bitmap, croppedBitmap2: Bitmap): Float {
        // Each crop runs through the model separately, and both runs finish before the pause
        // below.
        val embedding1 = croppedBitmap2Embedding(croppedBitmap1)
        val embedding2 = croppedBitmap2Embedding(croppedBitmap2)
        //#主动睡500毫秒==冷却压频
        Thread.sleep(500)

        return evaluateSimilarityByEmbedding(embedding1, embedding2)
    }


    /**
     * The features are decoded from strings, so no model run happens here, yet the same pause
     * still applies.
     */
    fun evaluateFaceSimiByFeature(faceFeature1: String, faceFeature2: String): Float {
        val embedding1 = faceFeature2Array(faceFeature1)
        val embedding2 = faceFeature2Array(faceFeature2)
        //#主动睡500毫秒==冷却压频
        Thread.sleep(500)
        return evaluateSimilarityByEmbedding(embedding1, embedding2)
    }

    /**
     * Squared Euclidean distance over the shorter length; extra trailing values in the longer
     * array are ignored.
     */
    fun evaluateSimilarityByEmbedding(e1: FloatArray, e2: FloatArray): Float {
        var sum = 0f
        // 安全长度校验
        val minLen = min(e1.size, e2.size)
        var i = 0

        // 循环展开 (Loop Unrolling x4)
        // 减少 CPU 每一轮循环中的“条件跳转”和“指针移动”指令次数。
        val unrollLimit = minLen - 3
        // A block of four starts only while i + 3 is in range. For length 192 the blocks cover
        // everything. For length 6 one block covers 0..3 and the tail loop handles 4 and 5. Below
        // length 4 only the tail loop runs.
        while (i < unrollLimit) {
            val d0 = e1[i] - e2[i]
            val d1 = e1[i + 1] - e2[i + 1]
            val d2 = e1[i + 2] - e2[i + 2]
            val d3 = e1[i + 3] - e2[i + 3]

            // 连续累加以利用cpu计算管道(Pipeline)
            sum += (d0 * d0) + (d1 * d1) + (d2 * d2) + (d3 * d3)

            //  提前退出 (Early Exit)
            // 如果当前累加的距离 sum 已经 >= 4.0，说明肯定不匹配了，直接返回 0.0 即可。
            if (sum >= 4.0f) {
                // Same result as the check after the tail loop, only sooner, since the sum can
                // only grow.
                return 0.0f
            }

            i += 4
        }

        // 处理剩余零头
        while (i < minLen) {
            val d = e1[i] - e2[i]
            sum += d * d
            i++
        }

        // 3. 非线性映射 (NonLinear Mapping)
        // 先判断阈值，如果超出范围直接返回 0
        if (sum >= 4.0f) return 0.0f

        // sum <= 0.01 时视觉上极难区分，再小就没必要评估了直接给个1.0
        if (sum <= 0.01f) return 1.0f

        // Maps distance 0..4 linearly onto 1..0. Sum 1.0 gives 0.75. Sum 0.8856 gives 0.7786,
        // which rounds to 0.779 (778.6 + 0.5 = 779.1, truncated to 779).
        val raw = 1.0f - (sum * 0.25f)

        // 保留三位小数，加 0.5 是为了四舍五入 e.g. 0.7784 -> (0.7784 * 1000 + 0.5) = 778.9 --> 778
        return ((raw * 1000f + 0.5f).toInt()) / 1000f
    }


    // 内存复用与零拷贝
    fun croppedBitmap2Embedding(bitmap: Bitmap): FloatArray {
        var targetBitmap = bitmap
        // A bitmap already 112 x 112 is used as is; any other size is scaled, and that copy is not
        // recycled here.
        if (targetBitmap.width != INPUT_PIC_SIZE || targetBitmap.height != INPUT_PIC_SIZE) {
            // filter=true 开启双线性插值
            targetBitmap = Bitmap.createScaledBitmap(targetBitmap, INPUT_PIC_SIZE, INPUT_PIC_SIZE, true)
        }

        // 192维向量
        val embeddings = Array(1) { FloatArray(192) }

        // The shared input buffer is filled and read under one lock.
        synchronized(this) {
            // Resets the position so each conversion writes from the start of the buffer.
            input.rewind()
            LibYuv.bitmapToFloatBuffer(targetBitmap, input, targetBitmap.width,targetBitmap.height)
            // A failed run is logged and rethrown, so no all-zero embedding passes for a face.
            try { interpreter.run(input, embeddings) } catch (e: Exception) {
                Log.e("FaceAIEngine", "TFLite run failed: $e")
                throw e
            }
        }
        // Only the single row of the [1][192] output is returned; it is a new array on every call.
        return embeddings[0]
    }

    /**
     * faceFeature2Array turns this string back into an array.
     */
    fun croppedBitmap2Feature(croppedBitmap: Bitmap): String {
        return SearchEmbeddingJson.encodeEmbedding(croppedBitmap2Embedding(croppedBitmap))
    }

    /**
     * for update sdk
     */
    @Deprecated(message = "for update sdk")
    fun faceArray2Feature(array: FloatArray): String {
        return SearchEmbeddingJson.encodeEmbedding(array)
    }

    fun faceFeature2Array(base64: String): FloatArray {
        return SearchEmbeddingJson.decodeEmbedding(base64)
    }

    fun saveCroppedFaceImage(croppedBitmap: Bitmap, pathName: String, fileName: String) {
        val fileStorage = FileStorage(pathName)
        val file = File(fileStorage.dir, fileName)

        try {
            // 1. 写入文件
            file.outputStream().use { out ->
                // 如果大小不一致，使用双线性插值进行缩放
                val targetBitmap: Bitmap = if (croppedBitmap.width != INPUT_PIC_SIZE || croppedBitmap.height != INPUT_PIC_SIZE) {
                    // A 224 x 224 bitmap is written unscaled, as is a 112 x 112 one; every other
                    // size is scaled to 112 x 112.
                    if (croppedBitmap.width != 224 || croppedBitmap.height != 224) {
                        Bitmap.createScaledBitmap(croppedBitmap, INPUT_PIC_SIZE, INPUT_PIC_SIZE, true)
                    }else{
                        croppedBitmap
                    }
                } else {
                    croppedBitmap
                }

                val bufferedOut = BufferedOutputStream(out, 8192)
                // 90 表示 JPEG 压缩质量 (0-100)
                targetBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOut)
                // Pushes the last buffered bytes out before use closes the file stream.
                bufferedOut.flush()
                // Only a bitmap created here is recycled, so the caller's bitmap stays usable.
                if (targetBitmap !== croppedBitmap) {
                    targetBitmap.recycle()
                }
            }
        } catch (e: IOException) {
            // An IOException is only logged, so the caller is not told that the file was not
            // written.
            Log.e("FaceAIEngine", "Save Error: $e")
        }
    }
    /**
     * 保存原始图片
     * 长边超过 720 时等比缩放，以 JPEG 格式保存
     */
    fun saveOriginFaceImage(bitmap: Bitmap, pathName: String, fileName: String) {
        val fileStorage = FileStorage(pathName)
        val file = File(fileStorage.dir, fileName)

        try {
            file.outputStream().use { out ->
                val targetBitmap: Bitmap = if (bitmap.width <= 720 && bitmap.height <= 720) {
                    bitmap
                } else {
                    // The longer side becomes 720 and the other keeps the ratio: 1280 x 960 gives
                    // ratio 0.5625, so the result is 720 x 540.
                    val scaleRatio = 720f / maxOf(bitmap.width, bitmap.height)
                    val newWidth = (bitmap.width * scaleRatio).toInt()
                    val newHeight = (bitmap.height * scaleRatio).toInt()

                    Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                }
                val bufferedOut = BufferedOutputStream(out, 8192)
                targetBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOut)
                bufferedOut.flush()
                // The scaled copy is recycled, while the caller's bitmap is left alone.
                if (targetBitmap !== bitmap) {
                    targetBitmap.recycle()
                }
            }
        } catch (e: IOException) {
            Log.e("FaceAIEngine", "Save Error: $e")
        }
    }

    init {
        try {
            // 初始化模型加载器
            val loader = ModelLoader(context)
            // Failure is logged and rethrown, so getInstance keeps no engine without a model.
            interpreter = loader.loadModel()
        } catch (e: Exception) {
            Log.e("FaceAIEngine", "FaceAISDKEngine Init Failed: $e")
            throw e
        }
    }


    companion object {

        /**
         * Side of the square model input; the embedding path scales to it, and the crop-saving
         * path does too except for 224 x 224 crops.
         */
        const val INPUT_PIC_SIZE: Int = 112

        const val VERSION_CODE: Int = 20260323

        @Volatile
        private var instance: FaceAISDKEngine? = null

        @JvmStatic
        fun getInstance(context: Context): FaceAISDKEngine {
            // 双重检查锁定 (DCL)
            return instance ?: synchronized(this) {
                // The second check under the lock keeps two threads from each building an engine.
                // Passing the application context keeps the static instance from holding an
                // Activity.
                instance ?: FaceAISDKEngine(context.applicationContext).also { instance = it }
            }
        }
    }
}
