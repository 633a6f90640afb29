package com.lanteno.common.utils.columnset;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.util.ArrayList;

/**
 * A container whose lines are known by their ids alone; it starts with no ids and no columns.
 */
public class IdentityDataContainer<T extends AnnotationEntity> extends DataContainer<T> {

    public IdentityDataContainer() {
        super(new ArrayList<DataColumn>());
    }
}
