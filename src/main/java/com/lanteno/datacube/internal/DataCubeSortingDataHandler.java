/*
 * Declares how a cube's view indexes are written and read. SortingData carries them as one int
 * array.
 */
package com.lanteno.datacube.internal;

import java.io.File;
import java.io.IOException;

/**
 * Writes and reads the view indexes of a cube.
 */
public interface DataCubeSortingDataHandler {

    void writeSortingData(File targetFile, SortingData sortingData) throws IOException;

    SortingData readSortingData(File targetFile) throws IOException;

    class SortingData {
        /**
         * Holds the array as given, not a copy.
         */
        public final int[] viewIndexes;

        public SortingData(int[] viewIndexes) {
            this.viewIndexes = viewIndexes;
        }
    }
}
