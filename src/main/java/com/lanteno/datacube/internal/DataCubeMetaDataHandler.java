/*
 * Declares how a persisted cube's header is written and read, along with the MetaData and
 * MatrixSheetInfo holders that readMetaData fills. writeHeader takes the chunk size apart from the
 * cube, and MetaData keeps it. ChunkedMatrixDataHandler builds each sheet at rowCount by colCount
 * from the sheetInfo entries, in list order.
 */
package com.lanteno.datacube.internal;

import com.google.common.collect.Maps;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.LineDataType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Writes and reads the header of a persisted cube: its name, size, line types, chunk size, sheets
 * and attributes.
 */
public interface DataCubeMetaDataHandler {

    void writeHeader(File targetFile, DataCube dataCube, int chunkSize) throws IOException;

    MetaData readMetaData(File targetFile) throws IOException;

    class MetaData {
        public final String dataCubeName;
        public final int rowCount;
        public final int colCount;
        public final LineDataType rowType;
        public final LineDataType colType;
        /**
         * Rows per chunk file. ChunkedMatrixDataHandler picks a row's file by row / chunkSize.
         */
        public final int chunkSize;
        public final int matrixCount;
        /**
         * The reference is final but the map is not, so attributes are filled in after
         * construction.
         */
        public final SortedMap<String, Serializable> attributes = Maps.newTreeMap();
        /**
         * A sheet's position in this list is the sheet index used in chunk file names, so it must
         * match the order in which the sheets were written.
         */
        public final List<MatrixSheetInfo> sheetInfo = new ArrayList<>();

        public MetaData(String dataCubeName, int rowCount, int colCount, LineDataType rowType, LineDataType colType,
                        int chunkSize, int matrixCount) {
            this.dataCubeName = dataCubeName;
            this.rowCount = rowCount;
            this.colCount = colCount;
            this.rowType = rowType;
            this.colType = colType;
            this.chunkSize = chunkSize;
            this.matrixCount = matrixCount;
        }
    }

    class MatrixSheetInfo {
        public final String name;
        /**
         * Given to Matrix.factory and used to find the byte size of each stored value.
         */
        public final Class type;

        public MatrixSheetInfo(String name, Class type) {
            this.name = name;
            this.type = type;
        }
    }
}
