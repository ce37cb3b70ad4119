// Small replacement of xUtils 2 (not served by any registry here): one SQLite database and the entity tables in it.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rules: a table per entity class, named by @Table (trimmed) or by the class name with '.' as '_';
 * the id is the @Id field, else a field named id or _id; an int/long id without @NoAutoIncrement is
 * AUTOINCREMENT and written back on save; the columns are the non-static fields without @Transient of
 * type int, long, float, double, boolean (0/1), String, their boxes, or a type with a registered
 * ColumnConverter (other fields are not stored); getX()/setX() are used where the entity has them.
 * Tables are created on first use.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpdate(DbUtils db, int oldVersion, int newVersion);
    }

    public interface DbWork {
        void run() throws DbException;
    }

    private static final Map<String, DbUtils> instances = new HashMap<>();
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();

    private final SQLiteDatabase database;
    private final Set<String> createdTables = Collections.synchronizedSet(new HashSet<String>());

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** dbName: a file name under the app's database folder, or an absolute path. */
    public static synchronized DbUtils getInstance(Context context, String dbName) {
        File file = dbName.startsWith(File.separator) ? new File(dbName) : context.getDatabasePath(dbName);
        String path = file.getAbsolutePath();
        DbUtils db = instances.get(path);
        if (db == null || !db.database.isOpen()) {
            file.getParentFile().mkdirs();
            db = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
            instances.put(path, db);
        }
        return db;
    }

    /** A new database takes the version; an older one is handed to the listener first. */
    public synchronized void checkVersion(int version, DbUpgradeListener listener) {
        int old = database.getVersion();
        if (old != version) {
            // An older version with a null listener throws here, while xUtils drops every table
            // when no upgrade listener is set.
            if (old != 0) {
                listener.onUpdate(this, old, version);
            }
            database.setVersion(version);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            // the statement may have dropped or altered tables
            createdTables.clear();
        }
    }

    public void runInTransaction(boolean allowTransaction, DbWork work) throws DbException {
        if (!allowTransaction) {
            work.run();
            return;
        }
        database.beginTransaction();
        try {
            work.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void save(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        ContentValues values = table.values(entity, !table.autoIncrement);
        try {
            long rowId = database.insertOrThrow(table.name, table.id.name, values);
            if (table.autoIncrement) {
                table.id.setValue(entity, table.id.field.getType() == long.class || table.id.field.getType() == Long.class
                        ? (Object) rowId : (Object) (int) rowId);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** An entity without its auto id yet is inserted; else its row is replaced. */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        Object id = table.id.getValue(entity);
        if (table.autoIncrement && (id == null || ((Number) id).longValue() == 0)) {
            save(entity);
            return;
        }
        try {
            database.insertWithOnConflict(table.name, table.id.name, table.values(entity, true), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void update(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        try {
            database.update(table.name, table.values(entity, false), table.idWhere(), table.idArgs(table.id.getValue(entity)));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        try {
            database.delete(table.name, table.idWhere(), table.idArgs(table.id.getValue(entity)));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** where null: every row */
    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        TableInfo table = table(entityType);
        try {
            database.execSQL("DELETE FROM \"" + table.name + "\"" + (where == null ? "" : " WHERE " + where));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public <T> T findById(Class<T> entityType, Object id) throws DbException {
        TableInfo table = table(entityType);
        List<T> rows = query(table, "SELECT * FROM \"" + table.name + "\" WHERE " + table.idWhere(), table.idArgs(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> ArrayList<T> findAll(Selector selector, boolean firstOnly) throws DbException {
        TableInfo table = table(selector.getEntityType());
        // A table missing from the database is created here, so this gives an empty list where
        // xUtils returns null without creating it.
        return query(table, selector.toSql(table.name, "*", firstOnly), null);
    }

    public long count(Selector selector) throws DbException {
        TableInfo table = table(selector.getEntityType());
        try (Cursor cursor = database.rawQuery(selector.toSql(table.name, "COUNT(*)", false), null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (SQLException e) {
            // Every SQLException is wrapped in DbException, including one from a malformed WHERE
            // clause in the selector.
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> query(TableInfo table, String sql, String[] args) throws DbException {
        ArrayList<T> rows = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Object entity = table.constructor.newInstance();
                for (ColumnInfo column : table.columns) {
                    int index = cursor.getColumnIndex(column.name);
                    if (index >= 0) {
                        column.read(entity, cursor, index);
                    }
                }
                rows.add((T) entity);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return rows;
    }

    /** The table of the entity type, created in this database if it is not there yet. */
    private TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = tables.get(entityType);
        // TableInfo is cached per class across all databases, and each instance runs CREATE TABLE
        // IF NOT EXISTS only once until execNonQuery clears its set.
        if (table == null) {
            table = new TableInfo(entityType);
            tables.put(entityType, table);
        }
        if (!createdTables.contains(table.name)) {
            try {
                database.execSQL(table.createSql());
            } catch (SQLException e) {
                throw new DbException(e);
            }
            createdTables.add(table.name);
        }
        return table;
    }

    private static final class TableInfo {
        final String name;
        final Constructor<?> constructor;
        final List<ColumnInfo> columns = new ArrayList<>();
        final ColumnInfo id;
        final boolean autoIncrement;

        TableInfo(Class<?> type) throws DbException {
            Table annotation = type.getAnnotation(Table.class);
            name = annotation != null ? annotation.name().trim() : type.getName().replace('.', '_');
            ColumnInfo idColumn = null;
            ColumnInfo namedId = null;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                            || field.getAnnotation(Transient.class) != null || !ColumnInfo.isColumnType(field.getType())) {
                        continue;
                    }
                    ColumnInfo column = new ColumnInfo(field);
                    columns.add(column);
                    if (field.getAnnotation(Id.class) != null) {
                        idColumn = column;
                    } else if (namedId == null && (field.getName().equals("id") || field.getName().equals("_id"))) {
                        namedId = column;
                    }
                }
            }
            id = idColumn != null ? idColumn : namedId;
            if (id == null) {
                throw new DbException("no id column in " + type.getName());
            }
            Class<?> idType = id.field.getType();
            autoIncrement = id.field.getAnnotation(NoAutoIncrement.class) == null
                    && (idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class);
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new DbException(e);
            }
        }

        String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
            sql.append('"').append(id.name).append("\" ").append(id.dbType())
                    .append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            for (ColumnInfo column : columns) {
                if (column != id) {
                    sql.append(", \"").append(column.name).append("\" ").append(column.dbType());
                }
            }
            return sql.append(')').toString();
        }

        ContentValues values(Object entity, boolean withId) throws DbException {
            ContentValues values = new ContentValues();
            for (ColumnInfo column : columns) {
                if (column != id || withId) {
                    Object value = column.columnValue(entity);
                    if (value == null) {
                        values.putNull(column.name);
                    } else if (value instanceof String) {
                        values.put(column.name, (String) value);
                    } else if (value instanceof Float || value instanceof Double) {
                        values.put(column.name, ((Number) value).doubleValue());
                    } else {
                        values.put(column.name, ((Number) value).longValue());
                    }
                }
            }
            return values;
        }

        String idWhere() {
            return "\"" + id.name + "\" = ?";
        }

        String[] idArgs(Object idValue) {
            return new String[]{String.valueOf(id.converter != null ? id.converter.fieldValue2ColumnValue(idValue) : idValue)};
        }
    }

    private static final class ColumnInfo {
        final String name;
        final Field field;
        final ColumnConverter converter;
        final Method getter;
        final Method setter;

        ColumnInfo(Field field) {
            this.field = field;
            this.name = field.getName();
            this.converter = ColumnConverterFactory.getColumnConverter(field.getType());
            field.setAccessible(true);
            String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method get = method(field.getDeclaringClass(), "get" + suffix);
            if (get == null && field.getType() == boolean.class) {
                get = method(field.getDeclaringClass(), "is" + suffix);
            }
            this.getter = get != null && get.getReturnType() == field.getType() ? get : null;
            this.setter = method(field.getDeclaringClass(), "set" + suffix, field.getType());
        }

        static boolean isColumnType(Class<?> type) {
            // String[] counts as a column here, stored as a JSON array text; xUtils has no such
            // built-in type.
            return type.isPrimitive() && type != char.class && type != short.class && type != byte.class
                    || type == Integer.class || type == Long.class || type == Float.class || type == Double.class
                    || type == Boolean.class || type == String.class || type == String[].class
                    || ColumnConverterFactory.getColumnConverter(type) != null;
        }

        private static Method method(Class<?> c, String methodName, Class<?>... params) {
            try {
                return c.getMethod(methodName, params);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        String dbType() {
            if (converter != null) {
                return converter.getColumnDbType().name();
            }
            Class<?> type = field.getType();
            if (type == String.class || type == String[].class) {
                return "TEXT";
            }
            return type == float.class || type == Float.class || type == double.class || type == Double.class ? "REAL" : "INTEGER";
        }

        Object getValue(Object entity) throws DbException {
            try {
                return getter != null ? getter.invoke(entity) : field.get(entity);
            } catch (ReflectiveOperationException e) {
                throw new DbException(e);
            }
        }

        void setValue(Object entity, Object value) throws DbException {
            try {
                if (setter != null) {
                    setter.invoke(entity, value);
                } else {
                    field.set(entity, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new DbException(e);
            }
        }

        /** the value stored for the field: converted, booleans as 0/1 */
        Object columnValue(Object entity) throws DbException {
            Object value = getValue(entity);
            if (converter != null) {
                return converter.fieldValue2ColumnValue(value);
            }
            if (value instanceof String[]) {
                return new JSONArray(Arrays.asList((String[]) value)).toString();
            }
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
        }

        void read(Object entity, Cursor cursor, int index) throws DbException {
            Class<?> type = field.getType();
            if (converter != null) {
                setValue(entity, cursor.isNull(index) ? null : converter.getFieldValue(cursor, index));
            } else if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    setValue(entity, null);
                }
            } else if (type == String.class) {
                setValue(entity, cursor.getString(index));
            } else if (type == String[].class) {
                try {
                    JSONArray items = new JSONArray(cursor.getString(index));
                    String[] texts = new String[items.length()];
                    for (int i = 0; i < texts.length; i++) {
                        texts[i] = items.optString(i);
                    }
                    setValue(entity, texts);
                } catch (JSONException e) {
                    throw new DbException(e);
                }
            } else if (type == int.class || type == Integer.class) {
                setValue(entity, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                setValue(entity, cursor.getLong(index));
            } else if (type == float.class || type == Float.class) {
                setValue(entity, cursor.getFloat(index));
            } else if (type == double.class || type == Double.class) {
                setValue(entity, cursor.getDouble(index));
            } else {
                setValue(entity, cursor.getInt(index) != 0);
            }
        }
    }
}
