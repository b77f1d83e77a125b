/*
 * Abstract Room DAO type that declares no queries of its own.
 */
package app.face.core;

import androidx.room.Dao;

@Dao
public abstract class AbstractMatchLogDao
{
}
