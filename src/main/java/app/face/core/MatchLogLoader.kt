package app.face.core

import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.createCancellationSignal

internal class MatchLogLoader(private val session: BaseFaceSearchProcessor) {
    suspend fun load() {
        //读取 match_many_log 表中的全部记录
        val dao = session.faceDao as FaceDaoImpl
        // The query has no bind arguments, hence 0.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM match_many_log", 0)
        val signal = createCancellationSignal()
        // false means no transaction. The signal lets coroutine cancellation stop the query. The
        // cast throws if faceDao is another implementation.
        session.faceLibList = CoroutinesRoom.execute(dao.database, false, signal, SearchEmbeddingQuery(dao, query))
    }
}
