/*
 * Runs a prepared Room query against a DAO's database and maps each result row to a
 * SearchEmbedding. call resolves the five columns by name, then reads each row's text fields,
 * decodes the embedding blob into floats and reads the update time. It closes the cursor and
 * releases the query when it finishes, whether or not an exception is thrown.
 */
package app.face.core;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SearchEmbeddingQuery implements Callable<List<SearchEmbedding>> {
  public final RoomSQLiteQuery query;

  public final FaceDaoImpl dao;

  public SearchEmbeddingQuery(FaceDaoImpl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final List<SearchEmbedding> call() {
    // With maybeCopy false the rows are read straight from the live cursor, and with no
    // cancellation signal the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(dao.database, query, false, null);
    try {
      // Throws if the result lacks any of the five named columns, so the query must select them
      // all.
      final int _cursorIndexOfFaceID = CursorUtil.getColumnIndexOrThrow(_cursor, "faceID");
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
      final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      // getCount sizes the list to the row count up front.
      final List<SearchEmbedding> _result = new ArrayList<SearchEmbedding>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SearchEmbedding _item;
        final String _tmpFaceID;
        // SQL NULL values stay null in the entity rather than becoming empty strings.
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
        final float[] _tmpEmbedding;
        final byte[] _tmp;
        if (_cursor.isNull(_cursorIndexOfEmbedding)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
        }
        if (_tmp == null) {
          _tmpEmbedding = null;
        } else {
          // ByteBuffer.wrap uses its default big-endian order here; each 4 bytes become one float,
          // so a 512-byte blob gives 128 values.
          FloatBuffer fb=ByteBuffer.wrap(_tmp).asFloatBuffer();
          float[] array = new float[fb.limit()];
          fb.get(array);
          _tmpEmbedding = array;
        }
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item = new SearchEmbedding(_tmpFaceID,_tmpEmbedding,_tmpUpdateTime,_tmpTag,_tmpGroup);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing and releasing run even when a column lookup throws; release returns the query to
      // Room's pool, so this object should not be run again.
      _cursor.close();
      query.release();
    }
  }
}
