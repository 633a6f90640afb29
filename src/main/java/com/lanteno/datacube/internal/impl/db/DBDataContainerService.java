/*
 * Loads lists of annotation entities of a caller-given class T, bounded by AnnotationEntity, for a
 * primitive list of primary ids and a list of data columns. The four overloads take the same three
 * leading arguments and add, one by one or together, a list of long id values and a set of column
 * names to extract.
 */
package com.lanteno.datacube.internal.impl.db;

import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.util.List;
import java.util.Set;

import org.joda.primitives.list.PrimitiveList;

public interface DBDataContainerService {
    /**
     * Base form: primary ids, the data columns, and the entity class whose instances fill the
     * returned list.
     */
    public <T extends AnnotationEntity> List<T> getEntities(PrimitiveList primaryIds,
                                                             List<DataColumn> columnNames,
                                                             Class<T> entityClass);

    /**
     * Adds a list of long id values to the base arguments.
     */
    public <T extends AnnotationEntity> List<T> getEntities(PrimitiveList primaryIds,
                                                             List<DataColumn> columnNames,
                                                             Class<T> entityClass,
                                                             List<Long> idValues);

    /**
     * Adds a set of column names to extract to the base arguments.
     */
    public <T extends AnnotationEntity> List<T> getEntities(PrimitiveList primaryIds,
                                                             List<DataColumn> columnNames,
                                                             Class<T> entityClass,
                                                             Set<String> extractedColumns);

    /**
     * Takes both extras: the id values come before the extracted column names.
     */
    public <T extends AnnotationEntity> List<T> getEntities(PrimitiveList primaryIds,
                                                             List<DataColumn> columnNames,
                                                             Class<T> entityClass,
                                                             List<Long> idValues,
                                                             Set<String> extractedColumns);
}
