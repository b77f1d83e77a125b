/*
 * Room insertion adapter that writes SearchEmbedding values into the match_many_log table, one row
 * per insert, replacing any row that conflicts on a key. bind fills the five placeholders in the
 * column order of createQuery.
 */
package app.face.core;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.ByteBuffer;

public final class MatchLogInsertAdapter extends EntityInsertionAdapter<SearchEmbedding> {
    public MatchLogInsertAdapter(final RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "INSERT OR REPLACE INTO `match_many_log` (`faceID`,`tag`,`group`,`embedding`,`updateTime`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement,
                           SearchEmbedding value) {
        // Each null string binds SQL NULL rather than an empty string.
        if (value.faceID == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, value.faceID);
        }
        if (value.tag == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, value.tag);
        }
        if (value.group == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, value.group);
        }
        // embedding is stored as a 768-byte blob of floats
        final float[] embedding = value.embedding;
        final byte[] tmp;
        if (embedding == null) {
            tmp = null;
        } else {
            // The 768 bytes hold 192 floats in ByteBuffer's default big-endian order. A shorter
            // embedding leaves zero bytes at the end, and more than 192 floats makes put throw
            // BufferOverflowException.
            ByteBuffer buffer = ByteBuffer.allocate(768);
            buffer.asFloatBuffer().put(embedding);
            tmp = buffer.array();
        }
        if (tmp == null) {
            statement.bindNull(4);
        } else {
            statement.bindBlob(4, tmp);
        }
        statement.bindLong(5, value.updateTime);
    }
}
