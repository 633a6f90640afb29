package com.lanteno.datacube.internal.impl.transform;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

/**
 * Customizes the column info of a transform; supplied by the caller.
 */
public interface DataColumnInfoCustomizer<ColType extends AnnotationEntity> {
}
