/*
 * Runtime field annotation for enum fields; the ordinal flag defaults to true when it is not set.
 */
package com.lanteno.datacube.internal.impl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityEnum {
    boolean ordinal() default true;
}
