/*
 * Manages the face search library stored in a Room database. A lazily created singleton obtains
 * the DAO once, and every method then works through it to store, read, count, delete or clear
 * embeddings. Single inserts, lookups and counts run synchronously on the calling thread, while
 * bulk inserts, deletes and clears are launched on Dispatchers.IO and return before they finish.
 * Callers pass features as encoded strings in FaceSearchFeature, which are stored as
 * SearchEmbedding float arrays; SearchEmbeddingJson converts between the two forms.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import app.face.core.DatabaseHolder
import app.face.core.FaceDao
import app.face.core.FaceDaoImpl
import app.face.core.FeatureDeleteTask
import app.face.core.FeatureFlushTask
import app.face.core.featureSaveTask
import app.face.core.InsertSearchEmbeddingsTask
import app.face.core.SearchEmbedding
import app.face.core.SearchEmbeddingJson
import com.ai.face.core.db.DatabaseManger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.nio.ByteBuffer

/**
 * 人脸特征存储、查询、删除，清空、数量统计
 * 管理人脸搜索库
 */
class FaceSearchFeatureManger private constructor(context: Context){
    /**
     * Set once in init and never reassigned; several methods cast it to FaceDaoImpl to reach its
     * database and adapters directly.
     */
    internal  val faceDao:FaceDao

    init {
        // 访问 DatabaseManger 以确保其已初始化
        DatabaseManger
        // The application context is used, so the singleton never keeps the caller's Activity
        // alive.
        faceDao = DatabaseHolder.getDatabase(context.applicationContext).faceDao()
    }

    /**
     * 单个人脸注册 FaceSearch 人脸库
     *
     * @param faceID      人脸业务ID
     * @param faceFeature 单个人脸特征模板值字符串
     * @param updateTime  特征更新时间 当前毫秒 Long
     * @param tag         标签
     * @param group       分组
     */
    fun insertFaceFeature(faceID: String, faceFeature: String, updateTime: Long, tag: String?, group: String?) {
        // A feature that decodes to null or empty is not stored, as the list overload of
        // insertFeatures skips such entries.
        val decodedData: FloatArray? = SearchEmbeddingJson.decodeEmbedding(faceFeature)
        if (decodedData == null || decodedData.isEmpty()) return
        val feature = SearchEmbedding(faceID, decodedData, updateTime, tag, group)
        // The cast exposes database and matchLogInsertAdapter; it throws ClassCastException if the DAO is any
        // other implementation.
        val faceDaoImpl = faceDao as FaceDaoImpl
        // Room's check fails here if the calling thread is inside a suspending transaction; the
        // insert then runs in a plain blocking transaction.
        faceDaoImpl.database.assertNotSuspendingTransaction()
        faceDaoImpl.database.beginTransaction()
        try {
            faceDaoImpl.matchLogInsertAdapter.insertAndReturnId(feature)
            faceDaoImpl.database.setTransactionSuccessful()
        } finally {
            // endTransaction in finally commits only if setTransactionSuccessful was reached, so
            // an exception from the insert rolls the row back.
            faceDaoImpl.database.endTransaction()
        }
    }

    /**
     * 批量注册人脸特征 N:N
     *
     * @param jsonStrList 批量的人脸特征组装成 json 字符串
     * @return 解析出的人脸特征条数
     */
    fun insertFeatures(jsonStrList: String): Int {
        // The returned count is the number of parsed entries, not of rows written, because saving
        // happens later on another thread.
        val features = SearchEmbeddingJson.parseList(jsonStrList)
        // Fire-and-forget: the caller is never told when saving finishes or whether it fails.
        CoroutineScope(Dispatchers.IO).launch { featureSaveTask(this@FaceSearchFeatureManger, features) }
        return features.size
    }

    /**
     * 批量导入人脸特征
     *
     * @param faceFeatures 注册特征列表
     * @return 有效的特征条数
     */
    fun insertFeatures(faceFeatures: List<FaceSearchFeature?>): Int {
        val features: MutableList<SearchEmbedding?> = ArrayList<SearchEmbedding?>()
        if (faceFeatures.isNotEmpty()) {
            for (faceFeature in faceFeatures) {
                var feature: SearchEmbedding? = null
                // Decoding is attempted only for a non-null entry with a non-null faceID.
                val decodedData: FloatArray? = if (null != faceFeature && null != faceFeature.faceID) SearchEmbeddingJson.decodeEmbedding(faceFeature.faceFeature) else null
                // An entry is kept only when it is non-null, has a faceID and decodes to a
                // non-empty embedding; for example, three entries where one is null and one
                // decodes empty give a return value of 1.
                if (null != faceFeature && null != faceFeature.faceID && null != decodedData && decodedData.isNotEmpty()) {
                    // A missing tag or group is stored as "default".
                    val tag = if (faceFeature.tag != null) faceFeature.tag else "default"
                    val group = if (faceFeature.group != null) faceFeature.group else "default"
                    // An updateTime of zero or below is replaced with the current time in
                    // milliseconds.
                    val updateTime = if (faceFeature.updateTime > 0) faceFeature.updateTime else System.currentTimeMillis()
                    feature = SearchEmbedding(faceFeature.faceID, decodedData, updateTime, tag, group)
                }

                if (null != feature) {
                    features.add(feature)
                }
            }
        }

        // The task is launched even when no entry survived, in which case it receives an empty
        // list.
        CoroutineScope(Dispatchers.IO).launch { InsertSearchEmbeddingsTask(this@FaceSearchFeatureManger, features).run() }
        return features.size
    }

    /**
     * 删除FaceSearch 人脸库 faceID 数据
     *
     * @param faceID 人脸业务ID
     */
    fun deleteFaceFaceFeature(faceID: String) {
        // Returns before the row is removed, so an immediate query may still find it.
        CoroutineScope(Dispatchers.IO).launch { FeatureDeleteTask(this@FaceSearchFeatureManger, faceID).run() }
    }

    /**
     * 清空所有的人脸特征库
     */
    fun clearAllFaceFaceFeature() {
        // Asynchronous like delete; the count can still be non-zero right after this returns.
        CoroutineScope(Dispatchers.IO).launch { FeatureFlushTask(this@FaceSearchFeatureManger).run() }
    }

    /**
     * 查询FaceSearch 人脸库faceID 是否已经存在
     *
     * @param faceID 人脸业务ID
     * @return 存在返回 FaceSearchFeature, 不存在null
     */
    fun queryFaceFeatureByID(faceID: String): FaceSearchFeature? {
        val faceDaoImpl = faceDao as FaceDaoImpl
        // A pooled query with one bind slot; it must be released, which the finally block does.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM match_many_log WHERE faceID = ?", 1)
        query.bindString(1, faceID)
        faceDaoImpl.database.assertNotSuspendingTransaction()
        val cursor = query(faceDaoImpl.database, query, false, null)
        val feature: SearchEmbedding?
        try {
            // Each lookup throws if the column is absent from the result.
            val faceIdIndex = getColumnIndexOrThrow(cursor, "faceID")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val groupIndex = getColumnIndexOrThrow(cursor, "group")
            val embeddingIndex = getColumnIndexOrThrow(cursor, "embedding")
            val updateTimeIndex = getColumnIndexOrThrow(cursor, "updateTime")
            // Only the first matching row is read; any further rows with the same faceID are
            // ignored.
            feature = if (cursor.moveToFirst()) {
                val id = if (cursor.isNull(faceIdIndex)) null else cursor.getString(faceIdIndex)
                val tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                val group = if (cursor.isNull(groupIndex)) null else cursor.getString(groupIndex)
                val bytes = if (cursor.isNull(embeddingIndex)) null else cursor.getBlob(embeddingIndex)
                // 将存储的字节数组还原为 float 特征
                val embedding: FloatArray? = if (bytes == null) {
                    null
                } else {
                    // The bytes are read as 4-byte floats in ByteBuffer's default big-endian
                    // order; a 512-byte blob gives 128 floats, and trailing bytes that do not fill
                    // a whole float are dropped.
                    val buffer = ByteBuffer.wrap(bytes).asFloatBuffer()
                    val floats = FloatArray(buffer.limit())
                    buffer.get(floats)
                    floats
                }
                val updateTime = cursor.getLong(updateTimeIndex)
                SearchEmbedding(id, embedding, updateTime, tag, group)
            } else {
                null
            }
        } finally {
            cursor.close()
            query.release()
        }
        // No row with that faceID, so null is returned.
        if (feature == null) {
            return null
        }
        val faceSearchFeature = FaceSearchFeature()
        faceSearchFeature.faceID = feature.faceID
        faceSearchFeature.tag = feature.tag
        faceSearchFeature.group = feature.group
        faceSearchFeature.updateTime = feature.updateTime
        // The float array is encoded back into the string form that insertFaceFeature accepts.
        faceSearchFeature.faceFeature = SearchEmbeddingJson.encodeEmbedding(feature.embedding)
        return faceSearchFeature
    }

    /**
     * 查询所有的人脸特征
     *
     * @return FaceSearchFeature 所有列表
     */
    fun queryAllFaceFaceFeature(): List<FaceSearchFeature> {
        // Loads every stored row into memory in a single call.
        val features = (faceDao as FaceDaoImpl).getAll()
        val searchFeatures = ArrayList<FaceSearchFeature>()

        if (features.isNotEmpty()) {
            for (feature in features) {
                // Null rows are skipped, so the result may be shorter than the DAO's list.
                if (feature != null) {
                    val faceSearchFeature = FaceSearchFeature()
                    faceSearchFeature.faceID = feature.faceID
                    faceSearchFeature.tag = feature.tag
                    faceSearchFeature.group = feature.group
                    faceSearchFeature.updateTime = feature.updateTime
                    faceSearchFeature.faceFeature = SearchEmbeddingJson.encodeEmbedding(feature.embedding)

                    searchFeatures.add(faceSearchFeature)
                }
            }
        }
        return searchFeatures
    }


    /**
     * 人脸搜索库中数量
     *
     * @return 搜索库人脸特征数
     */
    fun getFaceSearchLibCount(): Int {
        val faceDaoImpl = faceDao as FaceDaoImpl
        val query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM match_many_log", 0)
        faceDaoImpl.database.assertNotSuspendingTransaction()
        val cursor = query(faceDaoImpl.database, query, false, null)
        try {
            // COUNT(*) yields one row; the 0 fallback only covers an empty cursor. The finally
            // block still runs after this return.
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } finally {
            cursor.close()
            query.release()
        }
    }


    companion object {
        @Volatile
        private var instance: FaceSearchFeatureManger? = null

        @JvmStatic
        fun getInstance(context: Context): FaceSearchFeatureManger {
            if (null == instance) {
                synchronized(FaceSearchFeatureManger::class.java) {
                    if (null == instance) {
                        instance = FaceSearchFeatureManger(context)
                    }
                }
            }
            return instance!!
        }

    }
}
