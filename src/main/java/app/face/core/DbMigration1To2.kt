package app.face.core

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Empty body: Room only bumps the stored version from 1 to 2.
 */
class DbMigration1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // No schema changes between versions 1 and 2.
    }
}
