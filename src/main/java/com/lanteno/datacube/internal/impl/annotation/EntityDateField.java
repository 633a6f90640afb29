/*
 * Runtime field annotation for date fields; when no type is given, it defaults to DATE.
 */
package com.lanteno.datacube.internal.impl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityDateField {
    DateFieldType type() default DateFieldType.DATE;
}
