/*
 * Writes a data cube into a target folder as separate files and reads it back, either whole or as
 * a subset of rows, columns, annotation columns and sheets. persist sorts the cube if needed,
 * makes sure the chunks subfolder exists, then writes the header, the column and row grids, the
 * row and column annotations, the matrix chunks and the sorting data, in that order. Every read
 * method first checks that the required files exist and then reads the metadata, whose stored
 * chunk size configures the matrix handler. It then reads both grids and appends the annotation
 * columns to them, builds the cube through the overridable createDataCube hooks, and adds sheets,
 * attributes, data types and view indexes. The metadata, sorting and grid handlers are created
 * lazily and cached in fields, and one annotation handler serves both rows and columns. I/O
 * failures are rethrown as RuntimeException, and missing files as IllegalArgumentException.
 */
package com.lanteno.datacube.internal.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.Matrix;
import com.lanteno.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.datacube.internal.DataCubeGridHandler;
import com.lanteno.datacube.internal.DataCubeMatrixHandler;
import com.lanteno.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.datacube.internal.DataCubePersister;
import com.lanteno.datacube.internal.DataCubeSortingDataHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;

/**
 * Default implementation of the {@link DataCubePersister}.
 *
 */
public class LocalDataCubePersister implements DataCubePersister {
    private static final Logger LOGGER = Logger.getLogger(LocalDataCubePersister.class);

    /**
     * Chunk size used only by persist; it is also written into the header, so readers build their
     * matrix handler from the stored value and not from this constant, and changing it does not
     * affect cubes already on disk.
     */
    public static final int DEFAULT_MATRIX_CHUNK_SIZE = 5_000;
    /**
     * Fixed names of the entries inside targetFolder; persist and every read method resolve the
     * same names, so renaming any of them makes previously written cubes unreadable.
     */
    public static final String COLUMN_GRID_FILENAME = "columnGrid.bin";
    public static final String ROW_GRID_FILENAME = "rowGrid.bin";
    public static final String CHUNKS_SUBFOLDER_NAME = "chunks";
    public static final String SORTING_FILENAME = "sorting.bin";
    public static final String METADATA_FILENAME = "metadata.bin";
    public static final String ROW_ANNOTATIONS_FILENAME = "rowAnnotations.bin";
    public static final String COL_ANNOTATIONS_FILENAME = "colAnnotations.bin";

    /**
     * Root folder of one cube; the constructor does not touch it, and each method resolves its
     * file paths against it on every call.
     */
    private final File targetFolder;
    /**
     * Protected and created on first use by getMetaDataHandler when still null, so a subclass can
     * assign its own handler before the first persist or read.
     */
    protected DataCubeMetaDataHandler metaDataHandler;
    /**
     * Filled lazily by getSortingDataHandler in the same way as the metadata handler, so a
     * subclass may assign it beforehand.
     */
    protected DataCubeSortingDataHandler dataCubeSortingDataHandler;
    /**
     * Created lazily by getGridHandler; the row and column getters both return this one instance.
     */
    private DataCubeGridHandler gridHandler;

    //annotations are stored in the same way at the rows and columns
    private final DataCubeAnnotationHandler annotationHandler = new DefaultAnnotationHandler();

    /**
     * No check is made here; the folder need not exist yet, because persist creates it through
     * mkdirs on the chunks subfolder.
     */
    public LocalDataCubePersister(File targetFolder) {
        this.targetFolder = targetFolder;
    }

    /**
     * Persist the given data cube
     *
     * @param dataCube the data cube to be persisted.
     */
    @Override
    public void persist(DataCube dataCube) {
        // The cube's toString output is appended as well, so the cost of building this message is
        // paid even when debug logging is off.
        LOGGER.debug("Persisting data cube '" + dataCube.getName() + "'. Instance: " + dataCube);

        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);

        // mkdirs also creates targetFolder when it is missing; if creation fails the method throws
        // before any file is written.
        if (!chunksFolder.exists() && !chunksFolder.mkdirs()) {
            throw new IllegalStateException("Error persisting data cube: cannot create folder for chunks: " + chunksFolder.getAbsolutePath());
        }

        // The same value goes to the matrix handler and into the header, so a later read can
        // rebuild a handler with a matching chunk layout.
        int chunkSize = DEFAULT_MATRIX_CHUNK_SIZE;
        DataCubeMatrixHandler matrixHandler = getMatrixHandler(chunkSize);

        // Sorting happens before anything is written, so the grids, chunks and view indexes all
        // come from the same, sorted cube; handleSorting may return a different instance, hence
        // the reassignment.
        dataCube = handleSorting(dataCube);

        try {
            LOGGER.debug("Writing header...");
            // Header first, then grids, annotations, matrix chunks and sorting data; only the
            // data-only columns of each grid container go to the annotation files, and readers add
            // them back to the grids with addColumn.
            getMetaDataHandler().writeHeader(metaDataFile, dataCube, chunkSize);
            LOGGER.debug("Header written.");
            LOGGER.debug("Writing column grid...");
            getGridHandlerForColumns().writeGrid(columnGridFile, dataCube.getColumnsInfo());
            LOGGER.debug("Column grid written.");
            LOGGER.debug("Writing row grid...");
            getGridHandlerForRows().writeGrid(rowGridFile, dataCube.getRowsInfo());
            LOGGER.debug("Row grid written.");
            LOGGER.debug("Writing row annotations...");
            getAnnotationsHandlerForRows().writeAnnotations(rowAnnotationsFile, dataCube.getRowsInfo().getDataOnlyColumns());
            LOGGER.debug("Row annotations written.");
            LOGGER.debug("Writing column annotations...");
            getAnnotationsHandlerForColumns().writeAnnotations(columnAnnotationsFile, dataCube.getColumnsInfo().getDataOnlyColumns());
            LOGGER.debug("column annotations written.");
            LOGGER.debug("Writing matrix data...");
            matrixHandler.writeMatrixData(chunksFolder, dataCube.getRawSheets());
            LOGGER.debug("Matrix data written.");
            LOGGER.debug("Writing sorting data...");
            getSortingDataHandler().writeSortingData(sortingDataFile, new DataCubeSortingDataHandler.SortingData(dataCube.getViewIndexes()));
            LOGGER.debug("Sorting data written.");
        } catch (IOException e) {
            throw new RuntimeException("Error persisting data cube", e);
        }
    }

    /**
     * Reads and returns the data cube. This creates a full instance and all data is read from the target folder.
     *
     * @return new instance of the data cube, which does not depend on any resources.
     * @throws RuntimeException if unable to read the data or cube file probably contains invalid data.
     */
    @Override
    public DataCube readAll() {
        // Full read: every annotation column, every sheet in full and the stored view indexes.
        LOGGER.debug("Reading the whole data cube from: " + targetFolder.getAbsolutePath());

        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);

        // Throws IllegalArgumentException before any read if one of the checked files or the
        // chunks folder is absent.
        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile, rowAnnotationsFile, columnAnnotationsFile, chunksFolder);

        try {
            // Metadata is read first because its chunkSize configures the matrix handler used
            // below and it carries the cube name, attributes and data types.
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler().readMetaData(metaDataFile);

            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);

            // Annotations are read without any filter and appended as columns to the row grid
            // container, so the cube's rows info holds both grid and annotation columns.
            List<DataColumn> rowAnnotations = annotationHandler.readAnnotations(rowAnnotationsFile);
            for (DataColumn rowAnnotation : rowAnnotations) {
                rowsInfo.addColumn(rowAnnotation);
            }

            List<DataColumn> colAnnotations = annotationHandler.readAnnotations(columnAnnotationsFile);
            for (DataColumn colAnnotation : colAnnotations) {
                columnsInfo.addColumn(colAnnotation);
            }

            int chunkSize = metaData.chunkSize;
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(chunkSize);

            // Unfiltered matrix read; the returned map holds one matrix per sheet name, and each
            // is added to the cube under that name below.
            Map<String, Matrix> dataSheets = matrixHandler.readMatrixData(chunksFolder, metaData);

            // Uses the three-argument factory; subclasses that override it change the cube type
            // for this path as well.
            DataCube dataCube = createDataCube(metaData.dataCubeName, rowsInfo, columnsInfo);

            setDataCubeAttributes(metaData.attributes, dataCube);
            dataCube.setRowsDataType(metaData.rowType);
            dataCube.setColumnsDataType(metaData.colType);
            for (String sheetName : dataSheets.keySet()) {
                dataCube.addSheet(sheetName, dataSheets.get(sheetName));
            }
            // View indexes are applied last, after sheets and attributes are in place.
            DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
            dataCube.setViewIndexes(sortingData.viewIndexes);
            return dataCube;
        } catch (IOException e) {
            throw new RuntimeException("Error reading data cube from: " + targetFolder.getAbsolutePath(), e);
        }
    }


    /**
     * Converts the sorted sets to lists in ascending order, keeps null as null meaning all rows or
     * columns, and ends in read(List, List, true).
     */
    @Override
    public DataCube read(@Nullable SortedSet<Long> rowIds, @Nullable SortedSet<Long> columnIds) {
        return read(rowIds == null ? null : Lists.newArrayList(rowIds), columnIds == null ? null : Lists.newArrayList(columnIds));
    }


    /**
     * Like readAll, but only the named annotation columns are read, and matrices are skipped when
     * readMatrices is false; in that case the cube has no sheets but still receives attributes,
     * data types and view indexes.
     */
    @Override
    public DataCube readAll(Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames,
                            boolean readMatrices) {
        LOGGER.debug("Reading the whole data cube from: " + targetFolder.getAbsolutePath());

        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);

        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile, rowAnnotationsFile, columnAnnotationsFile, chunksFolder);

        try {
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler().readMetaData(metaDataFile);
            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);
            List<DataColumn> rowAnnotations = annotationHandler.readAnnotations(rowAnnotationsFile, rowAnnotationColumnNames);
            for (DataColumn rowAnnotation : rowAnnotations) {
                rowsInfo.addColumn(rowAnnotation);
            }
            List<DataColumn> colAnnotations = annotationHandler.readAnnotations(columnAnnotationsFile, columnAnnotationColumnNames);
            for (DataColumn colAnnotation : colAnnotations) {
                columnsInfo.addColumn(colAnnotation);
            }

            int chunkSize = metaData.chunkSize;
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(chunkSize);
            // The name sets are passed to the factory hook so a subclass can record which
            // annotation columns were loaded.
            DataCube dataCube = createDataCube(metaData.dataCubeName, rowsInfo, columnsInfo, rowAnnotationColumnNames, columnAnnotationColumnNames);
            setDataCubeAttributes(metaData.attributes, dataCube);
            dataCube.setRowsDataType(metaData.rowType);
            dataCube.setColumnsDataType(metaData.colType);

            if (readMatrices) {
                Map<String, Matrix> dataSheets = matrixHandler.readMatrixData(chunksFolder, metaData);
                for (String sheetName : dataSheets.keySet()) {
                    dataCube.addSheet(sheetName, dataSheets.get(sheetName));
                }
            }
            DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
            dataCube.setViewIndexes(sortingData.viewIndexes);

            return dataCube;
        } catch (IOException e) {
            throw new RuntimeException("Error reading data cube from: " + targetFolder.getAbsolutePath(), e);
        }


    }

    /**
     * Reads selected rows and columns by ID, with the annotation columns limited by name; a null
     * ID set means every row or column.
     */
    @Override
    public DataCube read(@Nullable SortedSet<Long> rowIds, @Nullable SortedSet<Long> columnIds,
                         Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames,
                         boolean readMatrices) {
        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n. " +
                "Requested row IDs: " + (rowIds == null ? "all rows" : Arrays.toString(rowIds.toArray())) + "; requested column IDs: "
                + (columnIds == null ? "all columns" : Arrays.toString(columnIds.toArray())));

        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);

        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile, rowAnnotationsFile, columnAnnotationsFile, chunksFolder);

        try {
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler().readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(metaData.chunkSize);

            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);

            // The flags are taken before the nulls are replaced below, because from then on both
            // sets are non-null and only these flags still tell whether a full matrix read is
            // possible.
            boolean toReadAllRows = rowIds == null;
            boolean toReadAllCols = columnIds == null;

            if (rowIds == null) {
                // A null selection becomes every ID in the grid, in ascending order; the TreeSet
                // also merges duplicate IDs.
                rowIds = Sets.newTreeSet(rowsInfo.getIdColumn());
            }

            if (columnIds == null) {
                columnIds = Sets.newTreeSet(columnsInfo.getIdColumn());
            }

            // Annotations are filtered both by the row IDs, located through the grid's ID column,
            // and by the requested column names.
            List<DataColumn> rowAnnotations = annotationHandler.readAnnotations(rowAnnotationsFile, rowsInfo.getIdColumn(), rowIds, rowAnnotationColumnNames);
            for (DataColumn dataColumn : rowAnnotations) {
                rowsInfo.addColumn(dataColumn);
            }
            List<DataColumn> colAnnotations = annotationHandler.readAnnotations(columnAnnotationsFile, columnsInfo.getIdColumn(), columnIds, columnAnnotationColumnNames);
            for (DataColumn dataColumn : colAnnotations) {
                columnsInfo.addColumn(dataColumn);
            }
            DataCube dataCube = createDataCube(metaData.dataCubeName, rowsInfo, columnsInfo, Lists.newArrayList(rowIds), Lists.newArrayList(columnIds), rowAnnotationColumnNames, columnAnnotationColumnNames);
            setDataCubeAttributes(metaData.attributes, dataCube);
            dataCube.setRowsDataType(metaData.rowType);
            dataCube.setColumnsDataType(metaData.colType);

            if (readMatrices) {
                Map<String, Matrix> dataSheets;
                // The full matrix read is chosen only when both selections were null; for example,
                // rowIds null with columnIds {3, 7} still takes the selective branch, with every
                // row ID and columns 3 and 7.
                if (toReadAllCols && toReadAllRows) {
                    dataSheets = matrixHandler.readMatrixData(chunksFolder, metaData);
                } else {
                    dataSheets = matrixHandler.readMatrixData(chunksFolder, metaData, rowsInfo.getIdColumn(), columnsInfo.getIdColumn(), rowIds, columnIds);
                }

                for (String sheetName : dataSheets.keySet()) {
                    dataCube.addSheet(sheetName, dataSheets.get(sheetName));
                }
            }
            DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
            dataCube.setViewIndexes(sortingData.viewIndexes);

            return dataCube;
        } catch (IOException e) {
            throw new RuntimeException("Error reading data cube from: " + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Selects rows by position in the row grid, with the end index excluded; positions at or past
     * the grid size are skipped, so read(8, 15) on a grid of 10 rows yields the rows at positions
     * 8 and 9.
     */
    @Override
    public DataCube read(int startRowIndex, int endRowIndex) {

        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n. Rows:[ " + startRowIndex + ",]" + endRowIndex);

        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);

        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile, rowAnnotationsFile, columnAnnotationsFile, chunksFolder);

        try {
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler().readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(metaData.chunkSize);

            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);

            PrimitiveList<Long> rowIdColumn = rowsInfo.getIdColumn();
            // The selected positions are turned into row IDs kept in a TreeSet, so they end up in
            // ascending ID order rather than position order.
            SortedSet<Long> rowIds = Sets.newTreeSet();
            for (int i = startRowIndex; i < endRowIndex; i++) {
                if (rowIdColumn.size() > i) {
                    rowIds.add(rowIdColumn.get(i));
                }
            }

            PrimitiveList<Long> colIdColumn = columnsInfo.getIdColumn();
            // Every column is kept; only the rows are restricted.
            SortedSet<Long> columnIds = Sets.newTreeSet(colIdColumn);

            List<DataColumn> rowAnnotations = annotationHandler.readAnnotations(rowAnnotationsFile, rowIdColumn, rowIds);
            // Annotation columns are added here by appending to the list returned by
            // getDataOnlyColumns, not through addColumn as in the other read paths.
            rowsInfo.getDataOnlyColumns().addAll(rowAnnotations);

            List<DataColumn> colAnnotations = annotationHandler.readAnnotations(columnAnnotationsFile, colIdColumn, columnIds);
            columnsInfo.getDataOnlyColumns().addAll(colAnnotations);

            // Matrix data is always read selectively here, even when the range covers every row.
            Map<String, Matrix> dataSheets = matrixHandler.readMatrixData(chunksFolder, metaData, rowIdColumn, colIdColumn, rowIds, columnIds);

            DataCube dataCube = createDataCube(metaData.dataCubeName, rowsInfo, columnsInfo, Lists.newArrayList(rowIds), Lists.newArrayList(columnIds));
            setDataCubeAttributes(metaData.attributes, dataCube);
            dataCube.setRowsDataType(metaData.rowType);
            dataCube.setColumnsDataType(metaData.colType);
            for (String sheetName : dataSheets.keySet()) {
                dataCube.addSheet(sheetName, dataSheets.get(sheetName));
            }
            DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
            dataCube.setViewIndexes(sortingData.viewIndexes);


            return dataCube;
        } catch (IOException e) {
            throw new RuntimeException("Error reading data cube from: " + targetFolder.getAbsolutePath(), e);
        }
    }


    /**
     * Converts the sets to ascending lists, keeping null as null, and delegates to
     * readTrimmed(List, List), which also reads matrices.
     */
    @Override
    public DataCube readTrimmed(SortedSet<Long> rowIds, SortedSet<Long> columnIds) {
        return readTrimmed(rowIds == null ? null : Lists.newArrayList(rowIds), columnIds == null ? null : Lists.newArrayList(columnIds));
    }

    /**
     * Same as the three-argument overload with matrix data included.
     */
    @Override
    public DataCube read(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds) {
        return read(rowIds, columnIds, true);
    }

    /**
     * Reads by ID lists; the caller's list order and any duplicates are passed on unchanged,
     * unlike the SortedSet overloads.
     */
    @Override
    public DataCube read(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds, boolean readMatrices) {
        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n. " +
                "Requested row IDs: " + (rowIds == null ? "all rows" : Arrays.toString(rowIds.toArray())) + "; requested column IDs: "
                + (columnIds == null ? "all columns" : Arrays.toString(columnIds.toArray())));

        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);

        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile, rowAnnotationsFile, columnAnnotationsFile, chunksFolder);

        try {
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler().readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(metaData.chunkSize);

            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);

            if (rowIds == null) {
                // A null selection becomes every ID in grid order; that order is not sorted here.
                rowIds = Lists.newArrayList(rowsInfo.getIdColumn());
            }

            if (columnIds == null) {
                columnIds = Lists.newArrayList(columnsInfo.getIdColumn());
            }

            // The shared tail reads the filtered annotations, builds the cube and optionally loads
            // the sheets for exactly these IDs.
            return createDataCubeWithAnnotations(rowIds,
                    columnIds,
                    readMatrices,
                    rowAnnotationsFile,
                    columnAnnotationsFile,
                    chunksFolder,
                    sortingDataFile,
                    metaData,
                    matrixHandler,
                    columnsInfo,
                    rowsInfo);
        } catch (IOException e) {
            throw new RuntimeException("Error reading data cube from: " + targetFolder.getAbsolutePath(), e);
        }

    }

    /**
     * Translates positions in the row and column grids into IDs and then follows the same path as
     * read by ID lists; for example, rowIndexes [2, 0] become [ID at position 2, ID at position
     * 0], in that order.
     */
    private DataCube readByIndexes(@Nullable List<Integer> rowIndexes, @Nullable List<Integer> columnIndexes, boolean readMatrices) {
        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n. " +
                "Requested row Indexes: " + (rowIndexes == null ? "all rows" : Arrays.toString(rowIndexes.toArray())) + "; requested column Indexes: "
                + (columnIndexes == null ? "all columns" : Arrays.toString(columnIndexes.toArray())));

        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);

        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile, rowAnnotationsFile, columnAnnotationsFile, chunksFolder);

        try {
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler().readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(metaData.chunkSize);

            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);


            if (rowIndexes == null) {
                // A null selection expands to every position 0..n-1, where n is the number of
                // entries in that grid.
                rowIndexes = Lists.newLinkedList();
                for (int i = 0; i < rowsInfo.getRowCount(); i++) {
                    rowIndexes.add(i);
                }
            }
            if (columnIndexes == null) {
                columnIndexes = Lists.newLinkedList();
                // The column grid holds one entry per cube column, so its getRowCount gives the
                // number of columns.
                for (int i = 0; i < columnsInfo.getRowCount(); i++) {
                    columnIndexes.add(i);
                }
            }

            List<Long> rowIds = Lists.newLinkedList();
            PrimitiveList<Long> rowIdColumn = rowsInfo.getIdColumn();
            for (int rowIndex : rowIndexes) {
                rowIds.add(rowIdColumn.get(rowIndex));
            }

            List<Long> columnIds = Lists.newLinkedList();
            PrimitiveList<Long> columnIdColumn = columnsInfo.getIdColumn();
            for (int columnIndex : columnIndexes) {
                columnIds.add(columnIdColumn.get(columnIndex));
            }
            return createDataCubeWithAnnotations(rowIds,
                    columnIds,
                    readMatrices,
                    rowAnnotationsFile,
                    columnAnnotationsFile,
                    chunksFolder,
                    sortingDataFile,
                    metaData,
                    matrixHandler,
                    columnsInfo,
                    rowsInfo);
        } catch (IOException e) {
            throw new RuntimeException("Error reading data cube from: " + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Common final stage of the ID-list and index reads; annotations are attached to the grid
     * containers before the cube is created, so the cube sees them from the start.
     */
    private DataCube createDataCubeWithAnnotations(List<Long> rowIds,
                                                   List<Long> columnIds,
                                                   boolean readMatrices,
                                                   File rowAnnotationsFile,
                                                   File columnAnnotationsFile,
                                                   File chunksFolder,
                                                   File sortingDataFile,
                                                   DataCubeMetaDataHandler.MetaData metaData,
                                                   DataCubeMatrixHandler matrixHandler,
                                                   DataContainer columnsInfo,
                                                   DataContainer rowsInfo) throws IOException {
        // Only annotation values belonging to the requested IDs are read, located through the
        // grid's ID column.
        List<DataColumn> rowAnnotations = annotationHandler.readAnnotations(rowAnnotationsFile, rowsInfo.getIdColumn(), rowIds);
        for (DataColumn dataColumn : rowAnnotations) {
            rowsInfo.addColumn(dataColumn);
        }
        List<DataColumn> colAnnotations = annotationHandler.readAnnotations(columnAnnotationsFile, columnsInfo.getIdColumn(), columnIds);
        for (DataColumn dataColumn : colAnnotations) {
            columnsInfo.addColumn(dataColumn);
        }
        DataCube dataCube = createDataCube(metaData.dataCubeName, rowsInfo, columnsInfo, rowIds, columnIds);
        if (readMatrices) {
            // This selective matrix read is used even when the lists cover every ID, because the
            // caller passes full lists rather than null.
            Map<String, Matrix> dataSheets = matrixHandler.readMatrixData(chunksFolder, metaData, rowsInfo.getIdColumn(), columnsInfo.getIdColumn(), rowIds, columnIds);
            for (String sheetName : dataSheets.keySet()) {
                dataCube.addSheet(sheetName, dataSheets.get(sheetName));
            }
        }
        // Attributes and data types are set after the sheets here, while the other read paths set
        // them before adding sheets.
        setDataCubeAttributes(metaData.attributes, dataCube);
        dataCube.setRowsDataType(metaData.rowType);
        dataCube.setColumnsDataType(metaData.colType);
        DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
        dataCube.setViewIndexes(sortingData.viewIndexes);
        return dataCube;
    }

    /**
     * The trim receives the caller's original lists, so a null selection reaches trim as null, not
     * as the expanded full list that read builds internally.
     */
    @Override
    public DataCube readTrimmed(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds, boolean readMatrices) {
        DataCube dataCube = read(rowIds, columnIds, readMatrices);
        return dataCube.trim(rowIds, columnIds);
    }

    /**
     * Selection is by grid position: readByIndexes turns the positions into IDs for loading, and
     * trimByIndexes then applies the same positions to the loaded cube.
     */
    @Override
    public DataCube readTrimmedByIndexes(@Nullable List<Integer> rowIndexes, @Nullable List<Integer> columnIndexes, boolean readMatrices) {
        // The original index lists, possibly null, are passed to trimByIndexes; the full 0..n-1
        // lists built for null stay inside readByIndexes.
        DataCube dataCube = readByIndexes(rowIndexes, columnIndexes, readMatrices);
        return dataCube.trimByIndexes(rowIndexes, columnIndexes);
    }

    @Override
    public DataCube readTrimmed(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds) {
        return readTrimmed(rowIds, columnIds, true);
    }

    /**
     * Reads only the sorting file, without the existence check the other reads perform, so the
     * view indexes can be fetched without loading grids, annotations or matrices.
     */
    @Override
    public int[] readSortedIndexes() {
        try {
            File sortingDataFile = new File(targetFolder, SORTING_FILENAME);
            DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
            return sortingData.viewIndexes;
        } catch (IOException e) {
            throw new RuntimeException("Error reading sorted indexes from: " + targetFolder.getAbsolutePath(), e);
        }
    }


    /**
     * Builds a fresh handler on each call; persist passes the default chunk size and readers pass
     * the stored one, and subclasses override this to change how chunks are stored.
     */
    protected DataCubeMatrixHandler getMatrixHandler(int chunkSize) {
        return new ChunkedMatrixDataHandler(chunkSize);
    }

    /**
     * Both annotation getters return the same instance; the read paths use the annotationHandler
     * field directly, so overriding these getters affects only persist.
     */
    protected DataCubeAnnotationHandler getAnnotationsHandlerForRows() {
        return annotationHandler;
    }

    protected DataCubeAnnotationHandler getAnnotationsHandlerForColumns() {
        return annotationHandler;
    }

    /**
     * Returns the cube unchanged when it reports itself sorted, otherwise whatever sort() returns,
     * which persist then writes in place of the original.
     */
    protected DataCube handleSorting(DataCube dataCube) {
        if (!dataCube.isSorted()) {
            return dataCube.sort();
        }
        return dataCube;
    }

    /**
     * Base factory that every overload below ends in; subclasses override it to supply a different
     * cube built from the same name and grid containers.
     */
    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo) {
        DataCube dataCube = new DataCube(cubeName);
        dataCube.setRowsInfo(rowsInfo);
        dataCube.setColumnsInfo(columnsInfo);
        return dataCube;
    }

    /**
     * Ignores the ID lists and delegates; this is a hook for subclasses that need to know which
     * IDs were requested.
     */
    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo, List<Long> rowsIds, List<Long> columnsIds) {
        return createDataCube(cubeName, rowsInfo, columnsInfo);
    }

    /**
     * Ignores the annotation column names and delegates; a hook for the name-filtered readAll.
     */
    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo,
                                      Set<String> rowColumnNames, Set<String> colColumnNames) {
        return createDataCube(cubeName, rowsInfo, columnsInfo);
    }

    /**
     * Ignores the IDs and names and delegates; a hook for the filtered read by sorted ID sets.
     */
    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo,
                                      List<Long> rowsIds, List<Long> columnsIds, Set<String> rowColumnNames, Set<String> colColumnNames) {
        return createDataCube(cubeName, rowsInfo, columnsInfo);
    }

    /**
     * Rows and columns share one grid handler because both grids are written and read in the same
     * format.
     */
    protected DataCubeGridHandler getGridHandlerForRows() {
        return getGridHandler();
    }

    protected DataCubeGridHandler getGridHandlerForColumns() {
        return getGridHandler();
    }

    /**
     * Created on first call unless a subclass has already assigned the field; later calls return
     * the same instance.
     */
    protected DataCubeMetaDataHandler getMetaDataHandler() {
        if (metaDataHandler == null) {
            metaDataHandler = new DefaultMetaDataHandler();
        }
        return metaDataHandler;
    }

    /**
     * Same lazy creation as the metadata handler, also shared by persist and every read path.
     */
    protected DataCubeSortingDataHandler getSortingDataHandler() {
        if (dataCubeSortingDataHandler == null) {
            dataCubeSortingDataHandler = new DefaultDataCubeSortingDataHandler();
        }
        return dataCubeSortingDataHandler;
    }

    /**
     * A null or empty map leaves the cube untouched; otherwise each entry is set by name, in the
     * sorted key order of the map.
     */
    private void setDataCubeAttributes(SortedMap<String, Serializable> attributes, DataCube dataCube) {
        if (attributes != null && attributes.size() > 0) {
            for (String attributeName : attributes.keySet()) {
                Serializable serializable = attributes.get(attributeName);
                dataCube.setAttribute(attributeName, serializable);
            }
        }
    }

    /**
     * Lazily creates the single grid handler behind getGridHandlerForRows and
     * getGridHandlerForColumns.
     */
    private DataCubeGridHandler getGridHandler() {
        if (gridHandler == null) {
            gridHandler = new SingleGridDataCubeHandler();
        }
        return gridHandler;
    }

    /**
     * Checks in a fixed order and throws IllegalArgumentException for the first missing entry; the
     * sorting file is not among those checked.
     */
    private static void checkDataCubeFilesExist(File metaDataFile, File columnGridFile, File rowGridFile,
                                                File rowAnnotationsFile, File columnAnnotationsFile, File chunksFolder) {

        if (!metaDataFile.exists()) {
            throw new IllegalArgumentException("Cannot find metadata file: " + metaDataFile.getAbsolutePath());
        }
        if (!columnGridFile.exists()) {
            throw new IllegalArgumentException("Cannot find column info: " + columnGridFile.getAbsolutePath());
        }
        if (!rowGridFile.exists()) {
            throw new IllegalArgumentException("Cannot find row grid: " + rowGridFile.getAbsolutePath());
        }
        if (!rowAnnotationsFile.exists()) {
            throw new IllegalArgumentException("Cannot find row annotations file: " + rowAnnotationsFile.getAbsolutePath());
        }
        if (!columnAnnotationsFile.exists()) {
            throw new IllegalArgumentException("Cannot find column annotations file: " + columnAnnotationsFile.getAbsolutePath());
        }
        if (!chunksFolder.exists()) {
            throw new IllegalArgumentException("Cannot chunks folder: " + chunksFolder.getAbsolutePath());
        }
    }

}
