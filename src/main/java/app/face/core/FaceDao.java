package app.face.core;

import androidx.room.Dao;

import java.util.List;

/**
 * Room DAO of table match_many_log; FaceDaoImpl is its hand-written implementation.
 */
@Dao
public interface FaceDao extends Marker {

    void deleteByFaceId(String faceId);

    void deleteAll();

    List<SearchEmbedding> getAll();
}
