/*
 * Declares the write and read operations of a cube store. The read overloads differ in how lines
 * are chosen: by sorted id sets, by id lists, by a start and end row index, or by positions. Some
 * overloads also limit annotation columns by name or skip the matrices. The readTrimmed forms and
 * read are declared side by side with the same id arguments.
 */
package com.lanteno.datacube.internal;

import com.lanteno.common.utils.datacube.DataCube;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

/**
 * Writes a data cube to a store and reads it back, whole or in part. A null id or index list
 * means every row or column.
 */
public interface DataCubePersister {

    void persist(DataCube dataCube);

    DataCube readAll();

    DataCube readAll(Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames, boolean readMatrices);

    DataCube read(@Nullable SortedSet<Long> rowIds, @Nullable SortedSet<Long> columnIds);

    DataCube read(@Nullable SortedSet<Long> rowIds, @Nullable SortedSet<Long> columnIds,
                  Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames, boolean readMatrices);

    DataCube read(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds);

    DataCube read(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds, boolean readMatrices);

    DataCube read(int startRowIndex, int endRowIndex);

    DataCube readTrimmed(SortedSet<Long> rowIds, SortedSet<Long> columnIds);

    DataCube readTrimmed(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds);

    DataCube readTrimmed(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds, boolean readMatrices);

    DataCube readTrimmedByIndexes(@Nullable List<Integer> rowIndexes, @Nullable List<Integer> columnIndexes, boolean readMatrices);

    int[] readSortedIndexes();
}
