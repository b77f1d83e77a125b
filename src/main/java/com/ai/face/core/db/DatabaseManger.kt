package com.ai.face.core.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.face.core.AbstractMatchLogDao
import app.face.core.BaseDbEntry
import app.face.core.Converters
import app.face.core.FaceDao
import app.face.core.SearchEmbedding

@Database(
    entities = [SearchEmbedding::class, AbstractMatchLogDao::class, BaseDbEntry::class],
    version = 1,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class DatabaseManger : RoomDatabase() {

    abstract fun faceDao(): FaceDao

    companion object {
        @Volatile
        var instance: DatabaseManger? = null


        /**
         * The fast path reads the volatile field without locking. The check is repeated and the
         * build run under the lock.
         */
        fun getDataBase(context: Context): DatabaseManger {
            val tempInstance = instance
            if (tempInstance != null) {
                return tempInstance
            }

            synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                this.instance?.let { return it }
                // 使用 Config 常量作为数据库名称
                val dbName = DbConfig.DATABASE_NAME

                // The application context keeps this process-wide instance from holding an
                // Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    DatabaseManger::class.java,
                    dbName
                )
                    .fallbackToDestructiveMigration()
                    .build()

                this.instance = instance
                return instance
            }
        }
    }
}
