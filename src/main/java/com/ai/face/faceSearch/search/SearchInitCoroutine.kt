/*
 * Prepares a BaseFaceSearchProcessor step by step: the silent liveness engine for N_SEARCH_1 only,
 * then the face DAO, then the face library loaded by MatchLogLoader on the IO dispatcher. Last, it
 * sets the ready flag and sends a tip to the callback, depending on whether faceLibList is empty.
 * start must be called from a coroutine, and ready is set only at its end.
 */
package com.ai.face.faceSearch.search

import app.face.core.BaseFaceSearchProcessor
import app.face.core.DatabaseHolder
import app.face.core.MatchLogLoader
import com.ai.face.core.db.DatabaseManger
import com.silent.engine.SilentLiveEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchInitCoroutine (private val processor: BaseFaceSearchProcessor) {
    // suspend：启动协程
    suspend fun start() {
        // 初始化：初始化静默活体
        if(processor.processBuilder.searchType == SearchProcessBuilder.SearchType.N_SEARCH_1) {
            processor.liveEngine = SilentLiveEngine(processor.appContext.assets)
            processor.liveEngine?.init()
        }

        //初始化：获取 Room 数据库实例
        processor.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.ENGINE_INITING)
        processor.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.ENGINE_INITING)

        DatabaseManger
        processor.faceDao = DatabaseHolder.getDatabase(processor.appContext).faceDao()
        // start stays suspended until the loader has read the library on the IO dispatcher, so
        // the emptiness check below runs afterwards.
        withContext(Dispatchers.IO) {
            // 在IO线程加载人脸数据 - 开启协程
            MatchLogLoader(processor).load()
        }

        // An empty library leaves ready false, and the callback gets LOCAL_FACE_DATABASE_EMPTY
        // instead of SEARCH_PREPARED.
        if (processor.faceLibList.isEmpty()) {
            processor.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.LOCAL_FACE_DATABASE_EMPTY)
            processor.ready = false
        } else {
            processor.processBuilder.callBack.onProcessTips(SearchProcessTipsCode.SEARCH_PREPARED)
            processor.ready = true
        }


    }
}
