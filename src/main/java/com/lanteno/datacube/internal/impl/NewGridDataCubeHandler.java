/*
 * Reads and writes grid files exactly like SingleGridDataCubeHandler, but has readGrid fill an
 * empty IdentityDataContainer with the stored IDs.
 */
package com.lanteno.datacube.internal.impl;

import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.columnset.IdentityDataContainer;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

public class NewGridDataCubeHandler extends SingleGridDataCubeHandler {

    private final Class<? extends AnnotationEntity> entityClass;

    public NewGridDataCubeHandler(Class<? extends AnnotationEntity> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    protected DataContainer createDataContainer() {
        return createTypedDataContainer(entityClass);
    }

    /**
     * clazz only binds T; the container is created without it.
     */
    private <T extends AnnotationEntity> DataContainer<T> createTypedDataContainer(Class<T> clazz) {
        return new IdentityDataContainer<>();
    }

}
