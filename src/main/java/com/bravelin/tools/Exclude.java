/*
 * A field annotation plus the Gson strategy that honours it. A Gson built with
 * AnnotationExclusionStrategy leaves out every @Exclude field, in whichever direction the strategy
 * is registered for.
 */
package com.bravelin.tools;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that Gson skips when built with AnnotationExclusionStrategy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Exclude {

    /**
     * RUNTIME retention is what lets getAnnotation find the mark while Gson runs; whole classes
     * are never skipped.
     */
    class AnnotationExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
