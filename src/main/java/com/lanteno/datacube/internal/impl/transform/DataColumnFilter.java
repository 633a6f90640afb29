package com.lanteno.datacube.internal.impl.transform;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import org.joda.primitives.list.PrimitiveList;

/**
 * Defines a rule for data columns filtering.
 */
public interface DataColumnFilter <T extends AnnotationEntity> {

    /**
     * Returns whether the data column named columnName, holding dataList, is accepted.
     */
    boolean accept(PrimitiveList dataList, String columnName, T annEntity);

}
