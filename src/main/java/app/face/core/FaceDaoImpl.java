/*
 * Reads and deletes face match records in the `match_many_log` table through a Room database. The
 * constructor ties every statement holder to the same database. Each delete acquires a reusable
 * statement, binds any argument, runs it inside a transaction and then releases it. getAll turns
 * each row into a SearchEmbedding and decodes the embedding blob into floats on the way.
 */
package app.face.core;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ai.face.core.db.DatabaseManger;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public final class FaceDaoImpl implements FaceDao {
    /**
     * The database shared by every statement holder and used for all transactions and queries in
     * this class.
     */
    public final RoomDatabase database;
    public final MatchLogInsertAdapter matchLogInsertAdapter;
    public final MatchManyLogDeleteByFaceStatement deleteByFaceIdStatement;
    public final MatchManyLogClearStatement deleteAllStatement;

    public FaceDaoImpl(final DatabaseManger database) {
        this.database = database;
        this.matchLogInsertAdapter = new MatchLogInsertAdapter(database);
        new VerifyOnceLogInsertAdapter(database);
        new AnalysisAndroidInsertAdapter(database);
        this.deleteByFaceIdStatement = new MatchManyLogDeleteByFaceStatement(database);
        this.deleteAllStatement = new MatchManyLogClearStatement(database);
    }

    @Override
    public void deleteByFaceId(@Nullable final String faceId) {
        // Room guard that raises if this blocking call is made inside a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        // The statement is reused between calls, so it must be released in the finally block even
        // when the delete fails.
        final SupportSQLiteStatement stmt = this.deleteByFaceIdStatement.acquire();
        // SQLite bind parameters are 1-based.
        int _argIndex = 1;
        // A null faceId is bound as SQL NULL rather than rejected.
        if (faceId == null) {
            stmt.bindNull(_argIndex);
        } else {
            stmt.bindString(_argIndex, faceId);
        }

        // setTransactionSuccessful is only reached when the delete did not throw. Otherwise
        // endTransaction rolls the change back.
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByFaceIdStatement.release(stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // Same acquire, transaction and release pattern as deleteByFaceId, with no parameters to
        // bind.
        final SupportSQLiteStatement stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(stmt);
        }
    }

    // Decodes a stored embedding blob into its float values.
    @Nullable
    private static float[] convertByteArrayToFloatArray(@Nullable byte[] byteArray) {
        // A null blob stays null, so a row without an embedding gives a SearchEmbedding with a
        // null array.
        if (byteArray == null)
            return null;
        // ByteBuffer uses big-endian order by default, and every 4 bytes become one float. For
        // example, a 512-byte blob yields 128 floats, and any 1 to 3 leftover bytes are ignored.
        FloatBuffer floatBuffer = ByteBuffer.wrap(byteArray).asFloatBuffer();
        float[] array = new float[floatBuffer.limit()];
        floatBuffer.get(array);
        return array;
    }

    @NonNull
    @Override
    public java.util.ArrayList<SearchEmbedding> getAll() {
        final String _sql = "SELECT * FROM match_many_log";
        // The query has no placeholders, so it is acquired with zero arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        // The cursor is not copied into memory (false), and no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up once by name before the loop, and the lookup throws
            // if a column is missing.
            final int _cursorIndexOfFaceID = CursorUtil.getColumnIndexOrThrow(_cursor, "faceID");
            final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
            final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
            // The list is pre-sized to the row count.
            final ArrayList<SearchEmbedding> _result = new ArrayList<SearchEmbedding>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpFaceID;
                // Nullable text columns become null instead of being read as strings.
                if (_cursor.isNull(_cursorIndexOfFaceID)) {
                    _tmpFaceID = null;
                } else {
                    _tmpFaceID = _cursor.getString(_cursorIndexOfFaceID);
                }
                final String _tmpTag;
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _tmpTag = null;
                } else {
                    _tmpTag = _cursor.getString(_cursorIndexOfTag);
                }
                final String _tmpGroup;
                if (_cursor.isNull(_cursorIndexOfGroup)) {
                    _tmpGroup = null;
                } else {
                    _tmpGroup = _cursor.getString(_cursorIndexOfGroup);
                }
                final byte[] _tmpEmbedding;
                if (_cursor.isNull(_cursorIndexOfEmbedding)) {
                    _tmpEmbedding = null;
                } else {
                    _tmpEmbedding = _cursor.getBlob(_cursorIndexOfEmbedding);
                }
                final float[] _tmpEmbeddingConverted = convertByteArrayToFloatArray(_tmpEmbedding);
                final long _tmpUpdateTime;
                // updateTime is read as a primitive long with no null check.
                _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                final SearchEmbedding _item;
                // The constructor order is faceID, embedding, updateTime, tag, group, which
                // differs from the column order.
                _item = new SearchEmbedding(_tmpFaceID, _tmpEmbeddingConverted,_tmpUpdateTime,_tmpTag,_tmpGroup);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even when a column lookup or a row read
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

}
