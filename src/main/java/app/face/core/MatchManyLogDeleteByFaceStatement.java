/*
 * Room shared statement that deletes the match_many_log rows whose faceID equals its single
 * placeholder, which the caller binds before executing.
 */
package app.face.core;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class MatchManyLogDeleteByFaceStatement extends SharedSQLiteStatement{

  public MatchManyLogDeleteByFaceStatement( RoomDatabase __db) {
    super(__db);
  }

  @Override
  @NonNull
  public final String createQuery() {
    final String _query = "DELETE FROM match_many_log WHERE faceID = ?";
    return _query;
  }
}
