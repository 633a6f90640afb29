/*
 * Stores and restores only the ID column of a DataContainer in a grid file. writeGrid writes an
 * int count, then that many longs, then an end-of-file marker via FileChannelHelper; readGrid
 * reads the count and longs back into a new container from createDataContainer. writeGrid requires
 * sorted IDs and passes unsorted input to handlerUnsorted, and subclasses change the read result
 * by overriding createDataContainer.
 */
package com.lanteno.datacube.internal.impl;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.columnset.IdentityBasicDataTable;
import com.lanteno.datacube.internal.DataCubeGridHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.joda.primitives.list.PrimitiveList;

public class SingleGridDataCubeHandler implements DataCubeGridHandler {

    @Override
    public void writeGrid(File gridFile, DataContainer itemsInfo) throws IOException {
        // The return value of handlerUnsorted is not used; the IDs written afterwards are always
        // taken from itemsInfo.
        if (!itemsInfo.isSorted()) {
            handlerUnsorted(itemsInfo);
        }
        PrimitiveList<Long> idColumn = itemsInfo.getIdColumn();

        // FileOutputStream truncates an existing file, and closing the channel closes the stream
        // too.
        try (FileChannel channel = new FileOutputStream(gridFile).getChannel()) {
            //Write ids count first
            FileChannelHelper.writeInt(channel, idColumn.size());

            //Write ids
            long[] unboxedIds = new long[idColumn.size()];
            for (int i = 0; i < unboxedIds.length; i++) {
                unboxedIds[i] = idColumn.get(i);
            }
            FileChannelHelper.writeLongArray(channel, unboxedIds);
            FileChannelHelper.writeEndOfFile(channel);
        }
    }

    /**
     * This method allows one to implement any strategy for handling unsorted IDs.
     * Default implementation throws {@link IllegalArgumentException}
     *
     * @param dataContainer - data container which is unsorted
     * @return data container
     */
    protected DataContainer handlerUnsorted(DataContainer dataContainer){
        throw new IllegalArgumentException("IDs are not sorted. Please sort the rows before persisting.");
    }

    @Override
    public DataContainer readGrid(File gridFile) throws IOException {
        long[] ids;
        try (FileChannel channel = new FileInputStream(gridFile).getChannel()) {
            // The end-of-file marker after the IDs is not read here.
            int idsSize = FileChannelHelper.readInt(channel);
            ids = FileChannelHelper.readLongArray(channel, idsSize);
        }
        List<Long> wrappedIds = new ArrayList<Long>(ids.length);
        for (long id : ids) {
            wrappedIds.add(id);
        }
        // Only the IDs are appended, to the new container's ID column.
        DataContainer dataContainer = createDataContainer();
        dataContainer.getIdColumn().addAll(wrappedIds);
        return dataContainer;
    }

    protected DataContainer createDataContainer() {
        return new IdentityBasicDataTable(new ArrayList());
    }
}
