package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the statements of the result operations. Values are bound as parameters; table, column
 * names, the onconflict word and the condition are written into the SQL as given.
 */
public class MSqlBuilder {

    /**
     * The column = value pairs of an update's "set".
     */
    public static class UpdateSet {
        public final List<String> columnNames = new ArrayList<>();
        public final List<String> values = new ArrayList<>();

        public void addSet(String columnName, String value) {
            columnNames.add(columnName);
            values.add(value);
        }
    }

    /**
     * INSERT [OR conflict] INTO table (names) VALUES (?, ...)
     */
    public static MStatement insertStatement(SQLiteDatabase database, String tableName, List<String> names,
                                             List<String> values, String conflict) {
        String insert = TextUtils.isEmpty(conflict) ? "INSERT" : "INSERT OR " + conflict;
        return valuesStatement(database, insert, tableName, names, values);
    }

    /**
     * REPLACE INTO table (names) VALUES (?, ...)
     */
    public static MStatement replaceStatement(SQLiteDatabase database, String tableName, List<String> names,
                                              List<String> values) {
        return valuesStatement(database, "REPLACE", tableName, names, values);
    }

    private static MStatement valuesStatement(SQLiteDatabase database, String verb, String tableName,
                                              List<String> names, List<String> values) {
        StringBuilder sql = new StringBuilder(verb).append(" INTO ").append(tableName).append(" (")
                .append(TextUtils.join(",", names)).append(") VALUES (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        MStatement statement = MStatement.compileStatement(database, sql.append(")").toString());
        statement.bindAll(values);
        return statement;
    }

    /**
     * UPDATE [OR conflict] table SET name = ?, ... [WHERE condition]
     */
    public static MStatement updateStatement(SQLiteDatabase database, String tableName, List<String> columnNames,
                                             List<String> values, String condition, String conflict) {
        StringBuilder sql = new StringBuilder(TextUtils.isEmpty(conflict) ? "UPDATE " : "UPDATE OR " + conflict + " ")
                .append(tableName).append(" SET ");
        for (int i = 0; i < columnNames.size(); i++) {
            sql.append(i == 0 ? "" : ",").append(columnNames.get(i)).append("=?");
        }
        MStatement statement = MStatement.compileStatement(database, sql.append(where(condition)).toString());
        statement.bindAll(values);
        return statement;
    }

    /**
     * DELETE FROM table [WHERE condition], or "" without a table.
     */
    public static String delete(String tableName, String condition) {
        if (TextUtils.isEmpty(tableName)) {
            return "";
        }
        return "DELETE FROM " + tableName + where(condition);
    }

    private static String where(String condition) {
        return TextUtils.isEmpty(condition) ? "" : " WHERE " + condition;
    }
}
