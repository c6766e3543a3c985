/*
 * Collects the values of static fields of one exact type from a class by reflection.
 */
package com.bravelin.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

public class ReflectionHelper {
    /**
     * Adds to target the values of every static field of holder whose type is valueType.
     */
    public static <T> void loadStaticFieldValues(Class<?> holder, Class<T> valueType, Collection<T> target) throws IllegalAccessException {
        // getDeclaredFields covers the holder's own fields only, not inherited ones.
        for (Field field : holder.getDeclaredFields()) {
            // The type must equal valueType exactly, so subtypes and primitive fields for a boxed
            // type are skipped.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != valueType) continue;
            field.setAccessible(true);
            // A static field read with a null receiver; a null value is added as null.
            target.add(valueType.cast(field.get(null)));
        }
    }
}
