/*
 * Lazily builds one shared Room database from the application context and caches it in
 * DatabaseManger.instance for every later caller.
 */
package app.face.core

import android.content.Context
import androidx.room.Room
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.DbConfig

object DatabaseHolder {
    // Double-checked lazy singleton; main-thread queries are allowed.
    fun getDatabase(context: Context): DatabaseManger {
        // The unlocked check skips locking once built; rechecking under the lock stops two racing
        // threads from each building one.
        if (DatabaseManger.instance == null) {
            synchronized(DatabaseManger::class.java) {
                if (DatabaseManger.instance == null) {
                    DatabaseManger.instance = Room.databaseBuilder(
                        context.applicationContext,
                        DatabaseManger::class.java,
                        DbConfig.DATABASE_NAME
                    ).allowMainThreadQueries().build()
                }
            }
        }
        return DatabaseManger.instance
            ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
    }
}
