package com.jieli.component.utils;

import java.lang.reflect.Field;

/**
 * Field access by name through reflection.
 */
public class ReflectHelper {

    /**
     * Sets the named field, private ones included, declared on the target's own class; returns
     * false when there is no such field or it cannot be set.
     */
    public static boolean setFieldValueByName(Object target, String fieldName, Object value) {
        if (target == null || fieldName == null) return false;
        try {
            // getDeclaredField looks only at the runtime class, so fields inherited from a
            // superclass are not found.
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
