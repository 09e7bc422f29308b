/*
 * Wraps one SQLiteStatement compiled from an SQL string. compileStatement builds it, bindAll fills
 * its parameters, and one of the three execute methods runs it. Each execute method closes the
 * statement in a finally block, even on failure, so the object cannot run again. type is only a
 * label printed by toString.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * One compiled SQLiteStatement, run once: each execute method closes it.
 */
public class MStatement {
    private final SQLiteStatement statement;
    private int type;

    private MStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public static MStatement compileStatement(SQLiteDatabase database, String sql) {
        return new MStatement(database.compileStatement(sql));
    }

    /**
     * Binds values to the parameters in order, from index 1; a null value binds NULL.
     */
    void bindAll(List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                // bindNull is needed here because SQLiteStatement.bindString throws on a null
                // value.
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, values.get(i));
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void execute() {
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }

    public long executeInsert() {
        try {
            // Returns the new row's id, or -1 if no row was inserted.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    public int executeUpdateDelete() {
        try {
            // Returns the number of rows the statement changed.
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    @Override
    public String toString() {
        return "MStatement{type=" + type + ", " + statement + "}";
    }
}
