/*
 * Saves a float array to, and loads it from, a file in the app's private files directory using
 * Java's DataOutput format.
 */
package com.ai.face.base.baseImage;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@Deprecated
public class FaceEmbedding {
    // Stored as the element count followed by the float values
    public static void saveEmbedding(Context context, String fileName, float[] embedding) {
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream fos = new FileOutputStream(file);
             DataOutputStream dos = new DataOutputStream(fos)) {
            // A null array is stored as count 0 and loads back as an empty array. A 128-value
            // array takes 4 + 128*4 = 516 bytes.
            if (embedding == null) {
                dos.writeInt(0);
                return;
            }
            dos.writeInt(embedding.length);
            for (float f : embedding) {
                dos.writeFloat(f);
            }
        } catch (IOException e) {
            // Write failures are swallowed, so the caller gets no signal.
            e.getMessage();
        }
    }

    public static float[] loadEmbedding(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file, a zero count and a read failure (including a truncated file hitting end
        // of stream) all return an empty array rather than null.
        if (!file.exists()) {
            return new float[0];
        }
        try (FileInputStream fis = new FileInputStream(file);
             DataInputStream dis = new DataInputStream(fis)) {
            int size = dis.readInt();
            if (size == 0) {
                return new float[0];
            }
            float[] embedding = new float[size];
            for (int i = 0; i < size; i++) {
                embedding[i] = dis.readFloat();
            }
            return embedding;
        } catch (IOException e) {
            e.getMessage();
        }
        return new float[0];
    }
}
