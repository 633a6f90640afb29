package com.lanteno.datacube.internal;

import com.lanteno.common.utils.columnset.DataColumn;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Writes and reads the annotation columns of a row or column container. The reads by ids take the
 * container's sorted grid of ids; the column name sets choose the columns to read.
 */
public interface DataCubeAnnotationHandler {

    void writeAnnotations(File targetFile, List<DataColumn> annotationInfo) throws IOException;

    List<DataColumn> readAnnotations(File targetFile) throws IOException;

    List<DataColumn> readAnnotations(File targetFile, Set<String> columnNamesToRead) throws IOException;

    List<DataColumn> readAnnotations(File targetFile, List<Long> grid, SortedSet<Long> itemIds) throws IOException;

    List<DataColumn> readAnnotations(File targetFile, List<Long> grid, List<Long> itemIds) throws IOException;

    List<DataColumn> readAnnotations(File targetFile, List<Long> grid, SortedSet<Long> itemIds, Set<String> columnNamesToRead) throws IOException;
}
