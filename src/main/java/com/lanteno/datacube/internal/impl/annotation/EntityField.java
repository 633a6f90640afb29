/*
 * Runtime field annotation that maps a field to a table column; tableAlias defaults to empty, and
 * the id and primary flags default to false.
 */
package com.lanteno.datacube.internal.impl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityField {
    String table();

    String tableAlias() default "";

    String column();

    boolean id() default false;

    boolean primary() default false;
}
