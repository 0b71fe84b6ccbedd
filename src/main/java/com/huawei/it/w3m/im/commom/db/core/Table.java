/*
 * Maps an entity class to one SQLite table by reflection and builds the SQL for it. The
 * constructor scans the class's public fields once: the field marked Id becomes primaryKey, and
 * fields marked Column become entries of cols. Each build method returns a SqlInfo whose args line
 * up, in order, with its ? placeholders. Column order follows the iteration order of cols, and the
 * column list and the args are read from cols in the same pass. getEntityFromCursor goes the other
 * way, creating an instance and filling it from a row, with values passed through text in both
 * directions.
 */
package com.huawei.it.w3m.im.commom.db.core;

import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.w3.mobile.core.utility.LogTools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Table {

    /**
     * The only Java types a Column field may have; parseTable rejects any other, and
     * getDatabaseType and setValue handle just these five.
     */
    private static final List<Class<?>> supportClass = new ArrayList<>();
    static {
        supportClass.add(String.class);
        supportClass.add(int.class);
        supportClass.add(boolean.class);
        supportClass.add(Integer.class);
        supportClass.add(long.class);
    }

    public PrimaryKey primaryKey;

    /**
     * Keyed by Java field name, not column name; the primary key is kept apart and never appears
     * here.
     */
    public Map<String, NormalKey> cols = new HashMap<>();
    
    public final String tableName;
    
    public final Class<?> c;
    
    public Table(Class<?> pC, String pTableName) {
        this.c = pC;
        this.tableName = pTableName;
        this.parseTable(c);
    }

    /**
     * Returns null unless obj's class is exactly c, so a subclass does not match. The primary key
     * column is left out so the autoincrement key assigns it. Example with columns name and age: "
     * insert into T(name,age) values (?,?)" with args like ["Bob", "30"].
     */
    public SqlInfo buildInsertSqlInfo(Object obj) {
        SqlInfo info = null;
        if (null != obj && obj.getClass() == c) {
            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            List<String> argsList = new ArrayList<>();
            columns.append(" insert into ").append(tableName).append("(");
            values.append(" values (");
            for (Entry<String, NormalKey> ee : cols.entrySet()) {
                NormalKey key = ee.getValue();
                columns.append(key.columnName).append(",");
                values.append("?,");
                this.addArgs(obj, key, argsList);
            }
            // Drops the comma written after the last column and after the last ?.
            columns.deleteCharAt(columns.length() - 1);
            values.deleteCharAt(values.length() - 1);
            columns.append(")");
            values.append(")");

            info = new SqlInfo();
            info.sql = columns.append(values).toString();
            info.args = argsList.toArray();
        }
        return info;
    }

    /**
     * Builds one multi-row insert for the whole list; only the first element's class is checked
     * against c, and a null or empty list gives null.
     */
    public SqlInfo buildInsertSqlInfo(List<?> list) {
        SqlInfo info = null;
        if (null != list && !list.isEmpty()) {
            if (c != list.get(0).getClass()) {
                LogTools.d("imdb", " buildInsertSqlInfo exception class type is error ");
            } else {
                StringBuilder columns = new StringBuilder();
                columns.append(" insert into ").append(tableName).append("(");
                // The column list and the per-row placeholders come from separate walks of cols;
                // the map is not changed in between, so both see the same order.
                for (Entry<String, NormalKey> ee : cols.entrySet()) {
                    NormalKey key = ee.getValue();
                    columns.append(key.columnName).append(",");;
                }
                columns.deleteCharAt(columns.length() - 1);
                columns.append(")");
                StringBuilder values = new StringBuilder();
                List<String> argsList = new ArrayList<>();
                values.append(" values ");
                // Example: two objects and two columns give " values (?,?),(?,?)" with four args,
                // row by row.
                for (Object obj : list) {
                    values.append("(");
                    for (Entry<String, NormalKey> ee : cols.entrySet()) {
                        NormalKey key = ee.getValue();
                        values.append("?,");
                        this.addArgs(obj, key, argsList);
                    }
                    values.deleteCharAt(values.length() - 1);
                    values.append("),");
                }
                // Removes the comma after the last row's closing parenthesis.
                values.deleteCharAt(values.length() - 1);
                info = new SqlInfo();
                info.sql = columns.append(values).toString();
                info.args = argsList.toArray();
            }
        }
        return info;
    }

    /**
     * Deletes by primary key only. It returns null when there is no key, when the key value is
     * zero or negative, or when reading it as an Integer throws, as a null or non-Integer value
     * does. Example: id 7 gives "delete from T where id = ?" with ["7"].
     */
    public SqlInfo buildDeleteSql(Object obj) {
        if (null == primaryKey) {
            return null;
        }
        int primaryValue;
        try {
            primaryValue = (Integer) primaryKey.field.get(obj);
            if (primaryValue <= 0) {
                return null;
            }
        } catch (Exception e) {
            LogTools.d("imdb", " buildDeleteSql exception " + e.toString());
            return null;
        }
        String whereClause = primaryKey.columnName + " = ?";
        String deleteSql = getDeleteSql() + " where " + whereClause;
        return new SqlInfo(deleteSql, new String[] {Integer.toString(primaryValue)});
    }

    /**
     * Sets every mapped column from obj, nulls included. With an empty where it matches on the
     * primary key and returns null under the same conditions as buildDeleteSql; otherwise the
     * caller's clause and args are used.
     */
    public SqlInfo buildUpdateSql(Object obj, String where, Object[] args) {
        StringBuilder sb = new StringBuilder("update ");
        SqlInfo info = null;
        List<Object> list = new ArrayList<>();
        sb.append(tableName).append(" set ");
        for (Entry<String, NormalKey> ee : cols.entrySet()) {
            NormalKey key = ee.getValue();
            String value = this.getValue(obj, key);
            // Column values go first in the list because their ? marks come first in the
            // statement.
            list.add(value);
            sb.append(key.columnName).append(" = ").append("?").append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        if (TextUtils.isEmpty(where)) {
            if (null == primaryKey) {
                return null;
            }
            sb.append(" where ").append(primaryKey.columnName).append(" = ?");
            int primaryValue;
            try {
                primaryValue = (Integer) primaryKey.field.get(obj);
            } catch(Exception e) {
                return info;
                }
            if (primaryValue <= 0) {
                return null;
            }
            // Added last to match the final ? of the where clause. Example: column name and id 3
            // give "update T set name = ? where id = ?" with [name, 3].
            list.add(primaryValue);
        } else {
            sb.append(" where ").append(where);
            if (null != args && args.length > 0) {
                for (Object arg : args) {
                    // The caller's args follow the column values, so placeholders in where are
                    // bound after the SET placeholders.
                    list.add(arg);
                }
            }
        }
        return new SqlInfo(sb.toString(), list.toArray());
    }

    /**
     * Builds a "select 1" probe for a row with obj's primary key. It returns null when obj, the
     * key or its value is null, or when the field cannot be read.
     */
    public SqlInfo buildExistSql(Object obj) {
        if (null != obj && null != primaryKey) {
            String sql = "select 1 from " + tableName + " where " + primaryKey.columnName + " = ?";
            Object value;
            try {
                value = primaryKey.field.get(obj);
            } catch(Exception e) {
                LogTools.d("imdb", " buildExistSql exception " + e.toString());
                return null;
                }
            if (null != value) {
                return new SqlInfo(sql, new String[] {value.toString()});
            }
        }
        return null;
    }

    public String getDeleteSql() {
        return "delete from " + tableName;
    }

    public String getQuerySql() {
        return "select * from " + tableName;
    }

    /**
     * Needs a no-argument constructor on c. The key is read with getInt and written with setInt,
     * so it must be an int field; other columns are read as text and converted by setValue. On an
     * exception it logs and returns the instance as filled so far, or null if creation failed.
     */
    public Object getEntityFromCursor(Cursor cursor) {
        if (null == cursor) {
            return null;
        }
        if (null == c) {
            return null;
        }
        Object obj = null;
        try {
            obj = c.newInstance();
            if (null != primaryKey) {
                int idValue = cursor.getInt(cursor.getColumnIndex(primaryKey.columnName));
                primaryKey.field.setInt(obj, idValue);
            }
            for (Entry<String, NormalKey> ee : cols.entrySet()) {
                NormalKey key = ee.getValue();
                String value = cursor.getString(cursor.getColumnIndex(key.columnName));
                this.setValue(obj, key, value);
            }
        } catch (Exception e) {
            LogTools.i("imdb", " getEntityFromCursor error " + e.toString());
        }
        return obj;
    }

    /**
     * The constraint text is appended right after the last column's comma, so it must be a bare
     * table constraint such as "unique(name)". Example without one: "create table if not exists T
     * (id integer primary key autoincrement,name text )".
     */
    public String getCreateTableSql(String constraint) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(tableName);
        sb.append(" (");

        if (null != primaryKey) {
            sb.append(primaryKey.columnName).append(" integer primary key autoincrement,");
        }

        String columnType;
        for (Entry<String, NormalKey> e : cols.entrySet()) {
            NormalKey key = e.getValue();
            sb.append(key.columnName);
            columnType = getDatabaseType(key.type);
            sb.append(" ").append(columnType).append(",");
        }

        // With no constraint the trailing comma must go, or the statement would end in ", )".
        if (TextUtils.isEmpty(constraint)) {
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.append(constraint);
        }
        sb.append(" )");
        return sb.toString();
    }

    /**
     * Appends obj's value for key as text: booleans become "1" or "0", a null field adds null, and
     * other values use toString.
     */
    private void addArgs(Object obj, NormalKey key, List<String> args) {
        try {
            Object objValue = key.field.get(obj);
            if (null == objValue) {
                args.add(null);
            } else {
                if (key.type == boolean.class) {
                    boolean vv = ((Boolean)objValue).booleanValue();
                    if (vv) {
                        args.add("1");
                    } else {
                        args.add("0");
                    }
                } else {
                    args.add(objValue.toString()) ;
                }
            }
        } catch (IllegalAccessException e) {
            LogTools.d("imdb", " build insert sql exception ");
        }
    }

    /**
     * Same text conversion as addArgs, but returned; a read error is logged and gives null.
     */
    private String getValue(Object obj, NormalKey key) {
        String value = null;
        try {
            Object objValue = key.field.get(obj);
            if (null != objValue) {
                if (boolean.class == key.type) {
                    boolean vv = ((Boolean)objValue).booleanValue();
                    value = vv ? "1" : "0";
                } else {
                    value = objValue.toString();
                }
            }
        } catch (Exception e) {
            LogTools.d("imdb", " getValue error " + e.toString());
        }
        return value;
    }

    /**
     * Converts column text back to the field's type, and a null column leaves the field at its
     * default. Parse failures and unsupported types throw inside the try and are only logged,
     * leaving the field unchanged.
     */
    private void setValue(Object obj, NormalKey key, String value) {
        if (null == value) {
            return;
        }
        Class<?> type = key.type;
        Field targetField = key.field;
        try {
            if (type == String.class) {
                targetField.set(obj, value);
            } else if (type == boolean.class) {
                // Only "0" reads as false; any other text, such as "1" or "true", reads as true.
                if ("0".equals(value)) {
                    targetField.set(obj, false);
                } else {
                    targetField.set(obj, true);
                }
            } else if (type == int.class) {
                targetField.setInt(obj, Integer.parseInt(value));
            } else if (type == Integer.class) {
                targetField.set(obj, Integer.parseInt(value));
            } else if (type == long.class) {
                targetField.set(obj, Long.parseLong(value));
            } else {
                throw new IllegalStateException(" setValue not support type : " + c.getName());
            }
        } catch (Exception e) {
            LogTools.d("imdb", " set value error " + e.toString());
        }
    }

    /**
     * SQL column type for a supported Java type; int, Integer and long all map to integer.
     */
    private String getDatabaseType(Class<?> type) {
        if (type == String.class) {
            return "text";
        }
        if (type == int.class || type == Integer.class || type == long.class) {
            return "integer";
        }
        if (type == boolean.class) {
            return "boolean";
        }
        throw new IllegalStateException(" getDatabaseType not support type : " + type.getName());
    }

    /**
     * Reads public fields, inherited ones included, through getFields. A field with Id becomes
     * primaryKey, named by its Column value if present and otherwise by the field name; if several
     * carry Id, each later one replaces the earlier. A field with Column but not Id must have a
     * supported type, or the constructor throws.
     */
    private void parseTable(Class<?> clzz) {
        if (null == clzz) {
            throw new IllegalArgumentException(" table class null ");
        }
        Field[] fields = clzz.getFields();
        if (null == fields) {
            throw new IllegalStateException(" fields is null ");
        }
        Column column;
        for (Field field : fields) {
            Id id = field.getAnnotation(Id.class);
            if (null != id) {
                column = field.getAnnotation(Column.class);
                primaryKey = new PrimaryKey();
                primaryKey.field = field;
                primaryKey.fieldName = field.getName();
                if (null != column) {
                    primaryKey.columnName = column.column();
                } else {
                    primaryKey.columnName = field.getName();
                }
                // Skips the Column handling, so the key field is never also added to cols.
                continue;
            }
            column = field.getAnnotation(Column.class);
            if (null != column) {
                String fieldName = field.getName();
                NormalKey normalKey = new NormalKey();
                normalKey.columnName = column.column();
                normalKey.field = field;
                normalKey.type = field.getType();
                if (supportClass.contains(normalKey.type)) {
                    this.cols.put(fieldName, normalKey);
                } else {
                    throw new IllegalStateException(" parseTable type : " + normalKey.type.getName() + " is not support ...... ");
                }
            }
        }
        LogTools.d("imdb", " table " + clzz.getName() + " register successful. ");
    }

}
