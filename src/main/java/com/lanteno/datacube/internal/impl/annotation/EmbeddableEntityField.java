/*
 * Runtime field annotation that names a single column for the annotated field.
 */
package com.lanteno.datacube.internal.impl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EmbeddableEntityField {
    String column();
}
