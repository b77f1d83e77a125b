/*
 * Holds the SQL text for inserting a name and tag into `analysis_android`, replacing any
 * conflicting row, for Room's insertion adapter on the given database. Binding entities is not
 * supported.
 */
package app.face.core;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AnalysisAndroidInsertAdapter extends EntityInsertionAdapter {
    public AnalysisAndroidInsertAdapter(RoomDatabase database) {
        super(database);
    }

    public final String createQuery() {
        return "INSERT OR REPLACE INTO `analysis_android` (`name`,`tag`) VALUES (?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        // No entity type can be bound by this adapter; every call fails.
        throw new ClassCastException();
    }
}
