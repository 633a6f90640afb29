/*
 * Stores an int array of view indexes as a file holding its length, then its values, then an
 * end-of-file marker, and loads it back. A null array means nothing is written, and a missing file
 * reads back as sorting data with a null array, so that case round-trips.
 */
package com.lanteno.datacube.internal.impl;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.datacube.internal.DataCubeSortingDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

public class DefaultDataCubeSortingDataHandler implements DataCubeSortingDataHandler {
    private static final Logger LOGGER = Logger.getLogger(DefaultMetaDataHandler.class);

    @Override
    public void writeSortingData(File targetFile, SortingData sortingData) throws IOException {
        // Returns before opening the file, so no file is created or changed.
        if (sortingData.viewIndexes == null) {
            LOGGER.warn("No sorting data will be written");
            return;
        }

        try (FileChannel channel = new FileOutputStream(targetFile).getChannel()) {
            FileChannelHelper.writeInt(channel, sortingData.viewIndexes.length);
            FileChannelHelper.writeIntArray(channel, sortingData.viewIndexes);
            FileChannelHelper.writeEndOfFile(channel);
        }
    }

    @Override
    public SortingData readSortingData(File targetFile) throws IOException {
        if (!targetFile.exists()) {
            return new SortingData(null);
        }

        try (FileChannel channel = new FileInputStream(targetFile).getChannel()) {
            // The stored length tells how many ints to read back.
            int viewIndexesLength = FileChannelHelper.readInt(channel);
            int[] viewIndexes = FileChannelHelper.readIntArray(channel, viewIndexesLength);
            return new SortingData(viewIndexes);
        }
    }
}
