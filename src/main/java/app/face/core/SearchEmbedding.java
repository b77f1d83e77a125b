/*
 * Room entity for table match_many_log: one face embedding per faceID, with a tag, a group and an
 * update time, indexed by group then tag.
 */
package app.face.core;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "match_many_log",indices = { @Index(value = {"group", "tag"},name = "idx_search_embedding_group_tag")})
public final class SearchEmbedding
{
	// The caller supplies faceID and it is not generated, so inserting an existing ID conflicts
	// with the stored row.
	@PrimaryKey(autoGenerate = false)
	@NonNull
	public final String faceID;

	// The whole float array is kept in a single BLOB column.
	@ColumnInfo(typeAffinity = ColumnInfo.BLOB)
	public final float[] embedding;

	@ColumnInfo(defaultValue = "0")
	public final long updateTime;

	public final String tag;
	@ColumnInfo(name = "group")
	public final String group;


	public SearchEmbedding(String faceID, float[] embedding, long updateTime, String tag, String group)
	{
		this.faceID = faceID;
		this.embedding = embedding;
		this.updateTime = updateTime;
		this.tag = tag;
		this.group = group;
	}

	// Leaves out the embedding array.
	@Override
	public String toString()
	{
		return "SearchEmbedding{" +
				"faceID='" + faceID + '\'' +
				", tag='" + tag + '\'' +
				", group='" + group + '\'' +
				", updateTime=" + updateTime +
				'}';
	}
}
