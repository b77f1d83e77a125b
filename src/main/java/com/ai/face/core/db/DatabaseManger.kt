package com.ai.face.core.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.face.core.AbstractMatchLogDao
import app.face.core.BaseDbEntry
import app.face.core.Converters
import app.face.core.Marker
import app.face.core.SearchEmbedding

@Database(
    entities = [SearchEmbedding::class, AbstractMatchLogDao::class, BaseDbEntry::class],
    version = 1,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class DatabaseManger : RoomDatabase() {

    abstract fun faceDao(): Marker

    companion object {
        @Volatile
        private var INSTANCE: DatabaseManger? = null


        /**
         * The fast path reads the volatile field without locking. Only the build runs under the
         * lock.
         */
        fun getDataBase(context: Context): DatabaseManger {
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }

            synchronized(this) {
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

                INSTANCE = instance
                return instance
            }
        }
    }
}
