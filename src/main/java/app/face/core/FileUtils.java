/*
 * Returns a path's content as one string: a file's lines or a directory's entry names, each joined
 * without separators. It returns "notExist" when the path is absent and "" when anything throws.
 */
package app.face.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public abstract class FileUtils {
    public static String readFileOrListing(String path) {
        String result;
        try {
            File file = new File(path);
            if (!file.exists()) {
                result = "notExist";
            } else {
                if (file.isDirectory()) {
                    StringBuilder files = new StringBuilder();
                    File[] listFile = file.listFiles();
                    // listFiles returns null when the directory cannot be read; the exception that
                    // follows is caught and yields "".
                    for (int i = 0; i < listFile.length; i++) {
                        files.append(listFile[i].getName());
                    }
                    result = files.toString();
                } else {
                    StringBuilder text = new StringBuilder();

                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so lines "a" and "b" come back as "ab".
                        text.append(line);
                    }
                    br.close();
                    result = text.toString();
                }
            }
        } catch (Throwable ignored) {
            result = "";
        }
        return result;
    }
}
