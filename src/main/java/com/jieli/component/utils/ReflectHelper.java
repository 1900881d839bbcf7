package com.jieli.component.utils;

import java.lang.reflect.Field;

/**
 * Field access by name through reflection.
 */
public class ReflectHelper {

    /**
     * Sets the named field, private ones included, declared on the target's class or a super
     * class; returns false when there is no such field or it cannot be set.
     */
    public static boolean setFieldValueByName(Object target, String fieldName, Object value) {
        if (target == null || fieldName == null) return false;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return true;
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
