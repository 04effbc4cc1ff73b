// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/**
 * Reflection by SRG name. The stand-ins carry their SRG names at run time, so a name is looked up
 * as it is given.
 */
public class ObfuscationReflectionHelper {
    /** The declared field of the class, made accessible; a missing field throws an IllegalArgumentException. */
    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // Forge throws its UnableToFindFieldException here; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("no field " + fieldName + " in " + clazz.getName(), e);
        }
    }

    /** The value of a declared field of the instance (a static field when the instance is null). */
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        try {
            return (T) findField(classToAccess, fieldName).get(instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
