package io.sqlc;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DbTools {

    /**
     * Opens the SQLite file at path, creating it and its folder when missing.
     */
    public static SQLiteDatabase getDatabase(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public static void close(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }
}
