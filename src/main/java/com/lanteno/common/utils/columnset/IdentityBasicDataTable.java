package com.lanteno.common.utils.columnset;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.util.List;

/**
 * A container of ids and the given annotation columns; it starts with no ids.
 */
public class IdentityBasicDataTable extends DataContainer<AnnotationEntity> {

    public IdentityBasicDataTable(List<DataColumn> columns) {
        super(columns);
    }
}
