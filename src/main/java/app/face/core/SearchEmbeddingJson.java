/*
 * Converts face embeddings to and from compact text and reads them from JSON. encodeEmbedding and
 * decodeEmbedding map a float array to URL-safe Base64 of its little-endian bytes and back.
 * parseList reads a JSON array of objects, and parseRecord turns each object into a
 * SearchEmbedding, taking the embedding from a faceFeature string through decodeEmbedding.
 */
package app.face.core;

import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Objects;

public abstract class SearchEmbeddingJson
{

	public static String encodeEmbedding(@Nullable float[] embedding)
	{
		if (embedding == null) return null;
		// Four bytes per float: 128 floats need 512 bytes, which encode to 683 characters with no
		// padding.
		ByteBuffer byteBuffer = ByteBuffer.allocate(embedding.length * (Float.SIZE / Byte.SIZE));
		// store in little endian format
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		for (float featureValue : embedding)
		{
			byteBuffer.putFloat(featureValue);
		}
		return Base64.encodeToString(byteBuffer.array(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}

	public static float[] decodeEmbedding(String base64Str)
	{
		if (base64Str == null) return null;
		try
		{
			// The decode flags match the encoder's; text that is not valid Base64 throws and ends
			// in an empty array.
			ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(base64Str, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
			// decode as little endian
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// The float view takes the little-endian order set just above and counts whole floats
			// only, so 513 bytes still yield 128 values.
			FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
			float[] floatFeaturesVector = new float[floatBuffer.remaining()];
			floatBuffer.get(floatFeaturesVector);
			return floatFeaturesVector;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// An empty array, not null, signals a decode failure; parseRecord treats it like a missing
		// embedding.
		return new float[0];
	}

	@NonNull
	public static ArrayList<SearchEmbedding> parseList(String json)
	{
		ArrayList<SearchEmbedding> list = new ArrayList<>();
		// Null or empty input returns an empty list without parsing.
		if (json != null && !json.isEmpty())
		{
			JsonReader jsonReader = null;
			try
			{
				jsonReader = new JsonReader(new StringReader(json));
				// Lenient mode accepts some malformed JSON, such as unquoted names.
				jsonReader.setLenient(true);
				jsonReader.beginArray();
				while (jsonReader.hasNext())
				{
					SearchEmbedding record = parseRecord(jsonReader);
					// Objects lacking a faceID or a usable embedding are skipped rather than
					// ending the parse.
					if (record != null) list.add(record);
				}
				jsonReader.endArray();
			}
			catch (Exception e)
			{
				// On a parse error, the records read before it are still returned.
				Log.e("parseSearchEmbeddings", Objects.requireNonNull(e.getMessage()));
			}
			finally
			{
				if (jsonReader != null)
				{
					try
					{
						jsonReader.close();
					}
					catch (IOException e)
					{
						Log.e("parseSearchEmbeddings", Objects.requireNonNull(e.getMessage()));
					}
				}
			}
		}
		return list;
	}

	public static SearchEmbedding parseRecord(JsonReader reader) throws IOException
	{
		String faceID = null;
		// Defaults apply when a key is absent: tag and group become "default" and updateTime the
		// current time.
		String tag = "default";
		String group = "default";
		long updateTime = System.currentTimeMillis();
		float[] embedding = null;
		reader.beginObject();
		while (reader.hasNext())
		{
			String name = reader.nextName();
			switch (name)
			{
				case "faceID":
					faceID = reader.nextString();
					break;
				case "tag":
					tag = reader.nextString();
					break;
				case "group":
					group = reader.nextString();
					break;
				case "updateTime":
					updateTime = reader.nextLong();
					break;
				case "faceFeature":
					embedding = SearchEmbeddingJson.decodeEmbedding(reader.nextString());
					break;
				default:
					// Unknown keys have their values skipped so the reader stays aligned with the
					// next name.
					reader.skipValue();
					break;
			}
		}
		// The object is fully consumed before validation, so the reader sits at the next array
		// element even when null is returned.
		reader.endObject();
		if (faceID == null || embedding == null || embedding.length <= 0)
			return null;
		return new SearchEmbedding(faceID, embedding, updateTime, tag, group);
	}
}
