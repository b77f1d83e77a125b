/*
 * Room insertion adapter for verify_once_log whose SQL inserts a row of faceID, embedding,
 * updateTime and tag, replacing any row it conflicts with.
 */
package app.face.core;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class VerifyOnceLogInsertAdapter extends EntityInsertionAdapter<VerifyOnceLog>{

  public VerifyOnceLogInsertAdapter( RoomDatabase __db) {
    super( __db);
  }

  @Override
  @NonNull
  public final String createQuery() {
    // The four placeholders bind by position in the column order listed.
    return "INSERT OR REPLACE INTO `verify_once_log` (`faceID`,`embedding`,`updateTime`,`tag`) VALUES (?,?,?,?)";
  }

  @Override
  public final void bind( SupportSQLiteStatement statement,  VerifyOnceLog entity) {
    throw new ClassCastException();
  }
}
