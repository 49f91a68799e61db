/*
 * Wraps one SQLite database whose schema comes from a list of Mx_DataTable descriptions, each
 * addressed by its index in that list. onCreate builds every table and runs its optional seed
 * statement, and onUpgrade drops and rebuilds all of them. Read methods return cursors or turn
 * them into lists of maps from column name to string value. insert builds one INSERT statement per
 * row from the table's column and type arrays.
 */
package org.selmevia.mobile.thematrix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.internal.StringMap;

import java.util.ArrayList;
import java.util.List;

public class Mx_DataOpenHelper extends SQLiteOpenHelper {
    private List<Mx_DataTable> tables;
    public Mx_DataOpenHelper(Context context) {
        // tables stays null here, so onCreate and the index-based methods depend on the other
        // constructor.
        super(context,"NO_IMP",/*cursor factory*/ null,1);}

    public Mx_DataOpenHelper(Context context, String sub, String base, int version , List<Mx_DataTable> tables ) {
        // The file name is base and sub joined with no separator, e.g. base "mx" and sub "_main"
        // give "mx_main".
        super(context,base+sub,/*cursor factory*/ null,version);
        this.tables = tables;
    }
    @Override
    public  void onCreate(SQLiteDatabase db){
        for(Mx_DataTable table : tables){
            db.execSQL(table.getCreateQuery());
            if(table.getInitQuery() != null && !table.getInitQuery().equals("")){
                db.execSQL(table.getInitQuery());
            }
        }
    }
    @Override
    public  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Every version change drops all listed tables, losing their rows, before onCreate
        // rebuilds them.
        for(Mx_DataTable table : tables){
            db.execSQL(table.getDropQuery());
        }
        onCreate(db);
    }

    public Cursor getAll(int table) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + tables.get(table).getName();
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }
    public Cursor getWhere(int table , String condition, String[] params) {
        SQLiteDatabase db = getReadableDatabase();
        // condition is appended verbatim after a space, e.g. "WHERE id = ?" with params {"3"}; the
        // caller must close the returned cursor.
        String sql = "SELECT * FROM " + tables.get(table).getName() + " " + condition;
        Cursor cursor = db.rawQuery(sql, params);
        return cursor;
    }

    /**
     * Consumes the cursor from its current position to the end without closing it; every column is
     * read with getString, so SQL NULL becomes a null map value.
     */
    public List<StringMap<String>> cursorToStringMapList(Cursor cursor){
        List<StringMap<String>> stringMapList = new ArrayList<>();

        while (cursor.moveToNext()) {
            StringMap<String> row = new StringMap<>();

            for (int j = 0; j < cursor.getColumnCount(); j++) {
                String value = cursor.getString(j);
                row.put(cursor.getColumnName(j), value);
            }

            stringMapList.add(row);
        }
        return stringMapList;
    }
    public List<StringMap<String>> getAllAsStringMapList(int table) {
        Cursor cursor = getAll(table);
        List<StringMap<String>> list = cursorToStringMapList(cursor);
        cursor.close();
        return list;
    }
    public List<StringMap<String>> getWhereAsStringMapList(int table, String condition, String[] params) {
        Cursor cursor = getWhere(table , condition, params);
        List<StringMap<String>> list = cursorToStringMapList(cursor);
        cursor.close();
        return list;
    }
    public void truncateAll(int table){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + tables.get(table).getName());
        // After the rows are emptied, the table is dropped and recreated; its seed query is not
        // run again.
        db.execSQL(tables.get(table).getDropQuery());
        db.execSQL(tables.get(table).getCreateQuery());
        db.close();
    }
    public void deleteAll(int table){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + tables.get(table).getName());
        db.close();
    }
    /**
     * Returns an open cursor that the caller must close; the database is not closed here.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs){
        SQLiteDatabase db = getWritableDatabase();
        return db.rawQuery(sql , selectionArgs);
    }
    /**
     * Each row gets its own INSERT that lists only the columns whose value is non-null, with
     * columns and dataTypes matched by index. Values must be Strings: TEXT values are bound to ?,
     * and INTEGER values are parsed and written inline, so a non-numeric string throws
     * NumberFormatException. Example: columns {id, name}, types {INTEGER, TEXT} and row {id="7",
     * name="Ann"} build INSERT INTO `t` (`id`,`name`) VALUES  (7,?) with bind args ["Ann"].
     */
    public void insert(int table, List<StringMap<Object>> fullSet){
        SQLiteDatabase db = getWritableDatabase();
        Mx_DataTable tableObj = tables.get(table);
        String initInsertQuery = "INSERT INTO `" + tableObj.getName() + "` (";
        for(StringMap<Object> row : fullSet){
            String columnQuery = "";
            String valueQuery =" (";
            // text values are bound as arguments instead of being quoted into the SQL
            List<Object> bindArgs = new ArrayList<>();
            int columnIndex = 0;
            for(String column : tableObj.getColumns()){
                Object val = row.get(column);
                if(val != null){
                    columnQuery += "`" + column + "`,";
                    String type = tableObj.getDataTypes()[columnIndex];
                    switch (type){
                        case "TEXT":
                            String value = (String)val;
                            valueQuery += "?,";
                            bindArgs.add(value);
                            break;
                        case "INTEGER":
                            String strint = (String)val;
                            int intval = Integer.parseInt(strint);
                            valueQuery += intval + ",";
                            break;
                    }
                }
                columnIndex++;
            }
            // Both substrings drop the trailing comma left by the loop.
            columnQuery = columnQuery.substring(0 , columnQuery.length() -1 ) + ") VALUES ";
            valueQuery = valueQuery.substring(0 , valueQuery.length() -1 ) + ")";
            String query = initInsertQuery + columnQuery + valueQuery;
            db.execSQL(query, bindArgs.toArray());
        }
        db.close();
    }
}
