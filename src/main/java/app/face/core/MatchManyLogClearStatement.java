/*
 * Room shared statement that deletes every row of match_many_log; it can be acquired and reused
 * across executions.
 */
package app.face.core;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class MatchManyLogClearStatement extends SharedSQLiteStatement {

  public MatchManyLogClearStatement(RoomDatabase __db) {
    super((__db));
  }

  @Override
  public final String createQuery() {
    final String _query = "DELETE FROM match_many_log";
    return _query;
  }
}
