package com.lanteno.datacube.internal;

import com.lanteno.common.utils.datacube.Matrix;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads the sheets of a cube in its chunks folder.
 */
public interface DataCubeMatrixHandler {

    void writeMatrixData(File chunksFolder, Map<String, Matrix> sheets) throws IOException;

    Map<String, Matrix> readMatrixData(File chunksFolder, DataCubeMetaDataHandler.MetaData metaData) throws IOException;

    /**
     * The grids are the cube's full, sorted id lists. The sheets keep their full size, and only the
     * cells of the given row and column ids are read; the others keep the type's default.
     */
    Map<String, Matrix> readMatrixData(File chunksFolder, DataCubeMetaDataHandler.MetaData metaData,
                                       List<Long> rowGrid, List<Long> columnGrid,
                                       Collection<Long> rowIds, Collection<Long> columnIds) throws IOException;
}
