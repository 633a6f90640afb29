package com.lanteno.datacube.internal;

import com.lanteno.common.utils.columnset.DataContainer;

import java.io.File;
import java.io.IOException;

/**
 * Writes and reads the ids of a row or column container.
 */
public interface DataCubeGridHandler {

    void writeGrid(File gridFile, DataContainer itemsInfo) throws IOException;

    DataContainer readGrid(File gridFile) throws IOException;
}
