/*
 * Marks an entity class whose instances each report a long primary id.
 */
package com.lanteno.datacube.internal.impl.annotation;

public interface AnnotationEntity {

    public long getPrimaryId();
}
