/*
 * Holds one directory path, creates it only when external storage is mounted, and builds File
 * objects inside it without touching disk.
 */
package com.ai.face.base.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileStorage {
    public File dir;

    public FileStorage(String dirName) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // dirName is used as the full path. When storage is not mounted, dir stays null and
            // createTempFile then yields a path relative to the working directory.
            dir = new File(dirName);
            if (!dir.exists()) {
                boolean result = dir.mkdirs();
                if (!result) {
                    // A failed mkdirs is only logged, and dir keeps the path anyway.
                    Log.e("FaceAISDK", "创建目录失败");
                }
            }
        }
    }

    /**
     * 获取目录下指定名称的文件
     */
    public final File createTempFile(String fileName) {
        return new File(dir, fileName);// dir 参数指定文件所在文件夹
    }
}
