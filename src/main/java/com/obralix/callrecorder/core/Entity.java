/*
 * Builds an object of a given class from the cursor's current row by reflection. Each declared
 * instance field is matched to the column with the same name and read with the cursor getter for
 * the field's type.
 */
package com.obralix.callrecorder.core;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * A row object whose fields are filled from the cursor columns of the same names.
 */
public abstract class Entity {

    public static <T> T create(Cursor cursor, Class<T> cls) {
        return create(cursor, cls, new String[0]);
    }

    public static <T> T create(Cursor cursor, Class<T> cls, String... ignoreField) {
        List<String> ignored = Arrays.asList(ignoreField);
        try {
            // Needs an accessible no-argument constructor; otherwise the reflection exception is
            // rethrown wrapped in a RuntimeException.
            T obj = cls.newInstance();
            // getDeclaredFields covers only fields declared in cls itself, not inherited ones.
            for (Field field : cls.getDeclaredFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(IgnoreMapping.class)
                        || ignored.contains(name)) {
                    continue;
                }
                int index = cursor.getColumnIndex(name);
                // A field with no matching column keeps its default value instead of failing.
                if (index < 0) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(obj, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(obj, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(obj, cursor.getLong(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(obj, cursor.getDouble(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(obj, cursor.getFloat(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    // Booleans are stored as integers, so any non-zero value is true. Field types
                    // not listed here are left unset.
                    field.set(obj, cursor.getInt(index) != 0);
                }
            }
            return obj;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
