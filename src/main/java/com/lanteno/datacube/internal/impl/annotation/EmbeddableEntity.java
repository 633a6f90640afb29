/*
 * Runtime field annotation naming a table, its id column and its primary-id column.
 */
package com.lanteno.datacube.internal.impl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EmbeddableEntity {
    String table();

    String idColumn();

    String primaryIdColumn();
}
