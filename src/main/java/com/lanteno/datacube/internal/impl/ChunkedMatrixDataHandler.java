/*
 * Writes each sheet as chunk files of chunkSize rows, and reads them back either whole or cell by
 * cell. Writes and reads build file names through chunkFile, so a folder must be read with the
 * chunkSize it was written with. The sheet index is a sheet's place in the map's iteration order
 * when writing and in metaData.sheetInfo when reading, and these two orders must agree. The
 * partial read turns ids into positions by binary search in the sorted grids, then seeks straight
 * to each cell.
 */
package com.lanteno.datacube.internal.impl;

import com.lanteno.common.utils.datacube.Matrix;
import com.lanteno.datacube.internal.DataCubeMatrixHandler;
import com.lanteno.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.datacube.internal.util.ArrayPersistenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores every sheet in files of chunkSize rows each, every value at the fixed size of its type,
 * so that a single cell can be read by seeking to its place.
 */
public class ChunkedMatrixDataHandler implements DataCubeMatrixHandler {

    private final int chunkSize;

    public ChunkedMatrixDataHandler(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    @Override
    public void writeMatrixData(File chunksFolder, Map<String, Matrix> sheets) throws IOException {
        int sheetIndex = 0;
        for (Matrix sheet : sheets.values()) {
            // One file per block of chunkSize rows. With 5 rows and chunkSize 2, the files are
            // chunk0 with rows 0 and 1, chunk1 with rows 2 and 3, and chunk2 with row 4.
            for (int firstRow = 0; firstRow < sheet.getRowCount(); firstRow += chunkSize) {
                try (FileChannel channel = new FileOutputStream(chunkFile(chunksFolder, sheetIndex, firstRow)).getChannel()) {
                    // The last chunk may hold fewer rows.
                    for (int row = firstRow; row < Math.min(firstRow + chunkSize, sheet.getRowCount()); row++) {
                        // Rows are written back to back, so row r of a chunk starts at (r %
                        // chunkSize) * colCount values into its file.
                        ArrayPersistenceUtils.writeRowOfType(channel, sheet.getRowSlice(row), sheet.getPrimitiveType(), null);
                    }
                }
            }
            // Counted per map entry, so a sheet with no rows writes no file but still takes an
            // index.
            sheetIndex++;
        }
    }

    @Override
    public Map<String, Matrix> readMatrixData(File chunksFolder, DataCubeMetaDataHandler.MetaData metaData) throws IOException {
        Map<String, Matrix> sheets = new LinkedHashMap<>();
        for (int sheetIndex = 0; sheetIndex < metaData.sheetInfo.size(); sheetIndex++) {
            DataCubeMetaDataHandler.MatrixSheetInfo info = metaData.sheetInfo.get(sheetIndex);
            // The sheet is sized from the header, not from the files.
            Matrix sheet = Matrix.factory(info.type, metaData.rowCount, metaData.colCount);
            for (int firstRow = 0; firstRow < metaData.rowCount; firstRow += chunkSize) {
                try (FileChannel channel = new FileInputStream(chunkFile(chunksFolder, sheetIndex, firstRow)).getChannel()) {
                    for (int row = firstRow; row < Math.min(firstRow + chunkSize, metaData.rowCount); row++) {
                        // Each call reads the next colCount values from the open channel, so rows
                        // must be read in file order.
                        sheet.setRowSliceAt(row, ArrayPersistenceUtils.readPrimitiveListOfType(channel, info.type.getName(), metaData.colCount).toArray());
                    }
                }
            }
            sheets.put(info.name, sheet);
        }
        return sheets;
    }

    @Override
    public Map<String, Matrix> readMatrixData(File chunksFolder, DataCubeMetaDataHandler.MetaData metaData,
                                              List<Long> rowGrid, List<Long> columnGrid,
                                              Collection<Long> rowIds, Collection<Long> columnIds) throws IOException {
        // Ids are resolved first, so an unknown id throws before any file is opened.
        int[] rows = positions(rowGrid, rowIds);
        int[] columns = positions(columnGrid, columnIds);
        Map<String, Matrix> sheets = new LinkedHashMap<>();
        for (int sheetIndex = 0; sheetIndex < metaData.sheetInfo.size(); sheetIndex++) {
            DataCubeMetaDataHandler.MatrixSheetInfo info = metaData.sheetInfo.get(sheetIndex);
            // Full size: any cell not requested keeps the type's default value.
            Matrix sheet = Matrix.factory(info.type, metaData.rowCount, metaData.colCount);
            int valueSize = ArrayPersistenceUtils.determineSizeInBytes(info.type);
            for (int row : rows) {
                // Opens one file per requested row. Passing the row itself lets chunkFile pick the
                // chunk by row / chunkSize.
                try (FileChannel channel = new FileInputStream(chunkFile(chunksFolder, sheetIndex, row)).getChannel()) {
                    for (int column : columns) {
                        // With chunkSize 2, 3 columns and a value size of 8, row 5 column 1 lies
                        // in chunk 2 at (1 * 3 + 1) * 8 = 32. The long cast keeps the product from
                        // overflowing int.
                        channel.position(((long) (row % chunkSize) * metaData.colCount + column) * valueSize);
                        sheet.setItem(row, column, ArrayPersistenceUtils.readObjectOfType(channel, info.type));
                    }
                }
            }
            sheets.put(info.name, sheet);
        }
        return sheets;
    }

    private File chunkFile(File chunksFolder, int sheetIndex, int row) {
        // Sheet 1, row 5, chunkSize 2 gives "sheet1_chunk2.bin".
        return new File(chunksFolder, "sheet" + sheetIndex + "_chunk" + row / chunkSize + ".bin");
    }

    private static int[] positions(List<Long> grid, Collection<Long> ids) {
        int[] positions = new int[ids.size()];
        int i = 0;
        for (Long id : ids) {
            // Needs the grid sorted ascending. A negative result means the id is absent. A
            // duplicate id just yields the same position twice.
            positions[i] = Collections.binarySearch(grid, id);
            if (positions[i] < 0) {
                throw new IllegalArgumentException("Cannot find ID in grid: " + id);
            }
            i++;
        }
        return positions;
    }
}
