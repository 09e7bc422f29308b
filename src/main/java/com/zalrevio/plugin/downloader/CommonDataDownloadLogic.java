/*
 * Applies a server JSON response of table operations to a SQLite database, streaming it with
 * fastjson's JSONReader instead of building a full tree. Each public entry point opens the
 * database at dbPath, begins one transaction, walks the root object for errCode, errMsg and
 * result, and commits only when no error key appeared. parseResult reads an array of operation
 * objects: inserts run as soon as their rows array is met, while deletes and updates run after
 * their object closes. All statements share the caller's transaction, so a thrown exception or an
 * error key undoes every write, and the finally blocks always end the transaction and close the
 * database.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.L;

import io.sqlc.DbTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDataDownloadLogic {
    /**
     * Keys read from each operation object; table, condition, operation and onconflict are kept as
     * strings, while set is kept as an UpdateSet.
     */
    private static final String KEY_TABLE = "table";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_SETS = "set";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_RESULT = "result";

    private static final String KEY_CONFLICT = "onconflict";

    /**
     * Values of the operation key; replace_insert takes the replace path, which does not use
     * onconflict.
     */
    private static final String OP_UPDATE = "update";
    private static final String OP_DELETE = "delete";
    private static final String OP_INSERT = "insert";
    private static final String OP_REPLACE = "replace_insert";


    public static CommonDataRule parseJson(String dbPath, JSONReader jsonReader) throws MResponseException {
        MResponseException exception = new MResponseException();
        SQLiteDatabase database = DbTools.getDatabase(dbPath);
        CommonDataRule rule = null;
        // A non-exclusive transaction starts in immediate mode, so other connections can still
        // read; every write made by parseResult joins it.
        database.beginTransactionNonExclusive();
        try {
            boolean noError = true;
            jsonReader.startObject();
            //根节点
            while (jsonReader.hasNext()) {
                String key = jsonReader.readString();
                // The error keys match case-insensitively, while result must match exactly.
                if ("errCode".equalsIgnoreCase(key)) {
                    // Parsing continues to the end of the object after an error key, so rows in a
                    // result read alongside it are written and then rolled back.
                    noError = false;
                    String errcode = jsonReader.readString();
                    exception.setErrCode(errcode);
                } else if ("errMsg".equalsIgnoreCase(key)) {
                    noError = false;
                    String errMsg = jsonReader.readString();
                    exception.setErrMsg(errMsg);
                } else if (KEY_RESULT.equals(key)) {
                    //解析result
                    rule = parseResult(jsonReader, database);
                }
            }
            jsonReader.endObject();

            if (!noError) {
                // Throwing skips setTransactionSuccessful, so endTransaction in the finally block
                // rolls back everything written so far.
                throw exception;
            } else {
                database.setTransactionSuccessful();
            }
        } finally {
            // Runs on success, on an error key and on reader exceptions from malformed JSON, so
            // the database is never left open or in a transaction.
            database.endTransaction();
            DbTools.close(database);
        }
        return rule;
    }

    /**
     * Works like parseJson but feeds several responses into one transaction; an error in the third
     * of three readers also rolls back the writes from the first two.
     */
    public static CommonDataRule parseMultipleJson(String dbPath, List<JSONReader> readerList) throws MResponseException {
        MResponseException exception = new MResponseException();
        SQLiteDatabase database = DbTools.getDatabase(dbPath);
        CommonDataRule rule = null;
        database.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < readerList.size(); i++) {
                // The flag resets for each reader, but the exception object is shared, and the
                // loop stops with a throw right after the first reader that has an error key.
                boolean noError = true;
                JSONReader jsonReader = readerList.get(i);
                jsonReader.startObject();
                //根节点
                while (jsonReader.hasNext()) {
                    String key = jsonReader.readString();
                    if ("errCode".equalsIgnoreCase(key)) {
                        noError = false;
                        String errcode = jsonReader.readString();
                        exception.setErrCode(errcode);
                    } else if ("errMsg".equalsIgnoreCase(key)) {
                        noError = false;
                        String errMsg = jsonReader.readString();
                        exception.setErrMsg(errMsg);
                    } else if (KEY_RESULT.equals(key)) {
                        //解析result
                        rule = parseResult(jsonReader, database);
                    }
                }
                jsonReader.endObject();

                if (!noError) {
                    throw exception;
                }
            }
            // Reached only after every reader parsed without an error key.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            DbTools.close(database);
        }

        // If several readers contain a result, the rule from the last one is returned; it stays
        // null if none do.
        return rule;
    }

    private static CommonDataRule parseResult(JSONReader jsonReader, SQLiteDatabase database) {
        CommonDataRule rule = new CommonDataRule();
        long start = System.currentTimeMillis();
        L.d("parseResult", start + "ms");
        jsonReader.startArray();
        //内层
        while (jsonReader.hasNext()) {
            Map<String, Object> datas = new HashMap<>();
            jsonReader.startObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.readString();
                // Inserts run at the moment rows is reached, using keys already stored, so
                // operation, table and onconflict must come before rows in the JSON object.
                if (KEY_ROWS.equals(key)) {
                    String operation = (String) datas.get(KEY_OPERATION);
                    if (OP_INSERT.equals(operation)) {
                        String conflict = (String) datas.get(KEY_CONFLICT);
                        parseInsert(jsonReader, (String) datas.get(KEY_TABLE), database, rule, conflict);
                    } else if (OP_REPLACE.equals(operation)) {
                        parseInsert(jsonReader, (String) datas.get(KEY_TABLE), database, true, rule);
                    }
                } else if (KEY_SETS.equals(key)) {
                    //update时后面跟的set
                    MSqlBuilder.UpdateSet sets = parseSets(jsonReader);
                    // Stored under "set" so parseUpdate can read the column and value lists after
                    // the object closes.
                    datas.put(key, sets);
                } else {
                    String value = jsonReader.readString();
                    datas.put(key, value);
                }
            }
            jsonReader.endObject();
            //执行更新和删除操作
            String operation = (String) datas.get(KEY_OPERATION);
            if (OP_DELETE.equals(operation)) {
                MStatement statement = parseDelete(database, datas);
                if (statement != null) {
                    statement.executeUpdateDelete();
                }
            } else if (OP_UPDATE.equals(operation)) {
                MStatement statement = parseUpdate(database, datas);
                if (statement != null) {
                    statement.executeUpdateDelete();
                }
            }
        }

        jsonReader.endArray();
        long end = System.currentTimeMillis();
        L.d("parseResult", (end - start) + "ms");
        return rule;
    }

    /**
     * Reads a flat object of column to value pairs; {"name":"a","age":"3"} gives columns [name,
     * age] and values [a, 3] in document order.
     */
    public static MSqlBuilder.UpdateSet parseSets(JSONReader jsonReader) {
        MSqlBuilder.UpdateSet sets = new MSqlBuilder.UpdateSet();
        jsonReader.startObject();
        while (jsonReader.hasNext()) {
            String setColumn = jsonReader.readString();
            String setValue = jsonReader.readString();
            sets.addSet(setColumn, setValue);
        }
        jsonReader.endObject();
        return sets;
    }

    private static MStatement parseUpdate(SQLiteDatabase database, Map<String, Object> datas) {
        MStatement statement = null;
        if (datas != null && !datas.isEmpty()) {
            String tableName = (String) datas.get(KEY_TABLE);
            String condition = (String) datas.get(KEY_CONDITION);
            String conflict = (String) datas.get(KEY_CONFLICT);
            MSqlBuilder.UpdateSet set = (MSqlBuilder.UpdateSet) datas.get(KEY_SETS);
            statement = MSqlBuilder.updateStatement(database, tableName, set.columnNames, set.values, condition, conflict);
        }
        return statement;
    }

    private static MStatement parseDelete(SQLiteDatabase database, Map<String, Object> datas) {
        String tableName = (String) datas.get(KEY_TABLE);
        String condition = (String) datas.get(KEY_CONDITION);
        // An empty SQL string means nothing is compiled and null is returned, and the caller then
        // skips execution.
        String delete = MSqlBuilder.delete(tableName, condition);
        MStatement statement = null;
        if (!TextUtils.isEmpty(delete)) {

            statement = MStatement.compileStatement(database, delete);
            // statement type code for delete
            statement.setType(19);
        }
        return statement;
    }

    private static void parseInsert(JSONReader jsonReader, String tableName, SQLiteDatabase database, CommonDataRule rule) {
        parseInsert(jsonReader, tableName, database, false, rule);
    }

    /**
     * Plain insert that passes the onconflict value through to the statement builder.
     */
    private static void parseInsert(JSONReader jsonReader, String tableName, SQLiteDatabase database, CommonDataRule rule, String conflict) {
        parseInsert(jsonReader, tableName, database, false, rule, conflict);
    }

    /**
     * 解析插入数据
     */
    private static void parseInsert(JSONReader jsonReader, String tableName, SQLiteDatabase database, boolean replace, CommonDataRule rule, String conflict) {
        // Each array element is one row; names and values pair up by position, in the order the
        // columns appear in that row.
        jsonReader.startArray();
        while (jsonReader.hasNext()) {
            jsonReader.startObject();
            List<String> names = new ArrayList<>();
            List<String> values = new ArrayList<>();
            while (jsonReader.hasNext()) {
                String columnName = jsonReader.readString();
                String columnValue = jsonReader.readString();
                names.add(columnName);
                values.add(columnValue);
            }
            jsonReader.endObject();
            if (!replace) {
                // One statement is built and executed for each row, inside the transaction opened
                // by the caller.
                MStatement statement = MSqlBuilder.insertStatement(database, tableName, names, values, conflict);
                statement.executeInsert();
            } else {
                // Replace rows are built without the conflict value and run with execute rather
                // than executeInsert.
                MStatement statement = MSqlBuilder.replaceStatement(database, tableName, names, values);
                statement.execute();
            }

        }
        jsonReader.endArray();
    }

    /**
     * 解析插入数据
     */
    private static void parseInsert(JSONReader jsonReader, String tableName, SQLiteDatabase database, boolean replace, CommonDataRule rule) {
        // Delegates with a null conflict, so no onconflict value is passed to the builder.
        parseInsert(jsonReader, tableName, database, replace, rule, null);
    }
}
