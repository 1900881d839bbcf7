/*
 * Stand-in for the LitePal internals that store models (LitePal, not served here): the SQL work
 * behind LitePal's calls, on Android's SQLite. A model class's table is made on its first use, from
 * the class's fields (String as text, int as integer: the types the app's model has).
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

    /**
     * Only String and int fields become columns here; LitePal also stores the other primitives,
     * their wrappers, Date and byte[].
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) return "text";
        return type == int.class ? "integer" : null;
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else {
            values.put(column, (String) value);
        }
    }

    private static void read(Cursor cursor, int column, Field field, Object model) throws IllegalAccessException {
        if (field.getType() == String.class) {
            field.set(model, cursor.getString(column));
        } else {
            field.setInt(model, cursor.getInt(column));
        }
    }
}
