package com.zalrevio.core.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    private static final String FILE_SCHEME = "file://";

    /**
     * Drops a file:// prefix; a path that is still relative is resolved against the external
     * storage directory. An empty path stays empty.
     */
    public static String getAbsolutePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (path.startsWith(FILE_SCHEME)) {
            path = path.substring(FILE_SCHEME.length());
        }
        if (path.startsWith(File.separator)) {
            return path;
        }
        return new File(Environment.getExternalStorageDirectory(), path).getAbsolutePath();
    }

    public static boolean isExistFile(String path) {
        return new File(path).isFile();
    }
}
