package com.velteno.liboffers.utils;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers for releasing what the Android Annotations generated classes hold on to.
 */
public class AnnotationUtils {

    /**
     * Only static helpers; never instantiated.
     */
    private AnnotationUtils() {
    }

    /**
     * Nulls the generated class's static fields that hold its instance (e.g. instance_), so the next
     * getInstance_ builds a new one, and the annotated object's @Bean fields. @Bean is not kept at
     * runtime, so a bean field is one whose value is of a generated class, i.e. one with a static
     * getInstance_(Context).
     *
     * @param annotated      The annotated object, usually the generated instance itself.
     * @param generatedClass The generated subclass (the annotated class name followed by "_").
     */
    public static void releaseStaticPropertiesForAnnotatedObject(Object annotated, Class<?> generatedClass) {
        try {
            for (Field field : generatedClass.getDeclaredFields()) {
                // The type check also matches fields declared as a superclass of the generated
                // class, including Object. Final fields cannot be set and are skipped.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().isAssignableFrom(generatedClass)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }

            // With no annotated object, only the static fields are cleared.
            if (annotated == null) {
                return;
            }
            // The walk climbs the superclasses because the generated subclass inherits the
            // annotated class's fields.
            for (Class<?> c = annotated.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(annotated);
                    // Only non-null values of a generated class are cleared; every other reference
                    // is left as it is.
                    if (value != null && isGeneratedBean(value.getClass())) {
                        field.set(annotated, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            OffersLog.e(UuidUtils.LOG_TAG, "Unable to release annotated properties - " + e.getLocalizedMessage());
        }
    }

    private static boolean isGeneratedBean(Class<?> c) {
        try {
            // getDeclaredMethod ignores inherited methods, so a subclass of a generated class does
            // not count as one.
            return Modifier.isStatic(c.getDeclaredMethod("getInstance_", Context.class).getModifiers());
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
