/*
 * Stand-in for the LitePal internals that store models (LitePal, not served here): the SQL work
 * behind LitePal's calls, on Android's SQLite. A model class's table is made on its first use, from
 * the class's fields (String as text; int, long, boolean as integer; float, double as real).
 * Conditions are a where clause followed by its values, as LitePal takes them.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class DataHandler {
    private DataHandler() {
    }

    /** Inserts each model not stored yet and updates the others, all or none. */
    public static synchronized <T extends LitePalSupport> void saveAll(Collection<T> models) throws IllegalAccessException {
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            for (T model : models) {
                String table = table(db, model.getClass());
                ContentValues values = new ContentValues();
                for (Field field : columns(model.getClass())) put(values, field.getName(), field.get(model));
                if (model.baseObjId <= 0 || db.update(table, values, "id = ?", new String[]{String.valueOf(model.baseObjId)}) == 0) {
                    model.baseObjId = db.insertOrThrow(table, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static synchronized <T> List<T> find(Class<T> modelClass, String... conditions) throws ReflectiveOperationException {
        SQLiteDatabase db = LitePal.getDatabase();
        List<Field> fields = columns(modelClass);
        Constructor<T> constructor = modelClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db.query(table(db, modelClass), null, where(conditions), args(conditions), null, null, null)) {
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field field : fields) read(cursor, cursor.getColumnIndexOrThrow(field.getName()), field, model);
                if (model instanceof LitePalSupport) {
                    ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                }
                result.add(model);
            }
        }
        return result;
    }

    /** Deletes the rows that meet the conditions (all rows without any); returns how many. */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        return db.delete(table(db, modelClass), where(conditions), args(conditions));
    }

    private static String where(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** The class's table name; the table is made first if the database lacks it. */
    private static String table(SQLiteDatabase db, Class<?> modelClass) {
        String table = modelClass.getSimpleName();
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table)
                .append(" (id integer primary key autoincrement");
        for (Field field : columns(modelClass)) {
            sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
        }
        db.execSQL(sql.append(')').toString());
        return table;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || sqlType(field.getType()) == null) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "text";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) return "integer";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "real";
        return null;
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
    }

    private static void read(Cursor cursor, int column, Field field, Object model) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(column)) {
            if (!type.isPrimitive()) field.set(model, null);
        } else if (type == String.class) {
            field.set(model, cursor.getString(column));
        } else if (type == int.class || type == Integer.class) {
            field.set(model, cursor.getInt(column));
        } else if (type == long.class || type == Long.class) {
            field.set(model, cursor.getLong(column));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(model, cursor.getInt(column) != 0);
        } else if (type == float.class || type == Float.class) {
            field.set(model, cursor.getFloat(column));
        } else {
            field.set(model, cursor.getDouble(column));
        }
    }
}
