/*
 * Writes a list of data columns to one binary file and reads them back. The file holds a header of
 * column count, row count and fixed string width, then each column's type name, each name and each
 * index. After those come the data arrays of the typed columns, back to back, then a table with
 * one offset per column, each pointing at that column's attribute map further on. Reading either
 * walks the file in order, seeking past columns a name filter rejects, or, given a sorted grid of
 * item IDs, computes the byte position of each wanted row directly. Both readers finish by jumping
 * into the offset table to attach attributes to the columns they kept.
 */
package com.lanteno.datacube.internal.impl;

import com.google.common.collect.Lists;
import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.datacube.internal.util.PrimitiveLists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;

public class DefaultAnnotationHandler implements DataCubeAnnotationHandler {
    private static final Logger LOGGER = Logger.getLogger(DefaultAnnotationHandler.class);

    /**
     * Fixed width of every string field this handler writes; the width is also stored in the
     * header, so readers use the width the file was written with.
     */
    public static final int ANNOTATION_HANDLER_STRING_LENGTH = 50;

    /**
     * Stored as the type name of a column whose data class is null; such a column gets no data
     * array, and readers count it as zero bytes wide.
     */
    private static final String NULL_DATA_CLASS_NAME = "__NULL__";

    /**
     * The file's row count is taken from the first column's size, and readers treat every typed
     * column as having that many values; with no columns a row count of 0 is written.
     */
    @Override
    public void writeAnnotations(File targetFile, List<DataColumn> annotationInfo) throws IOException {
        int stringLength = ANNOTATION_HANDLER_STRING_LENGTH;

        // Subclasses may drop columns here; every count and offset written below is based on the
        // filtered list.
        annotationInfo = filterColumns(annotationInfo);

        try (FileChannel channel = new FileOutputStream(targetFile).getChannel()) {
            FileChannelHelper.writeInt(channel, annotationInfo.size());
            if (annotationInfo.size() == 0) {
                FileChannelHelper.writeInt(channel, 0);
            } else {
                FileChannelHelper.writeInt(channel, annotationInfo.iterator().next().size());
            }
            FileChannelHelper.writeInt(channel, stringLength);
            for (DataColumn dataColumn : annotationInfo) {
                Class dataClass = dataColumn.getDataClass();
                // When a data type length is set, it is appended to the class name with the
                // concatenator, so the reader can split it back out through getClassNameAndLength.
                String dataTypeLength = dataColumn.getDataTypeLength() == null ? "" : ArrayPersistenceUtils.DATA_LENGTH_CONCATENATOR + dataColumn.getDataTypeLength();
                String className = dataClass != null ? dataClass.getName() + dataTypeLength : NULL_DATA_CLASS_NAME;
                FileChannelHelper.writeString(channel, className, stringLength);
            }
            for (DataColumn dataColumn : annotationInfo) {
                LOGGER.debug(" *** Data column to write: " + dataColumn.getName());
                FileChannelHelper.writeString(channel, dataColumn.getName(), stringLength);
            }
            for (DataColumn dataColumn : annotationInfo) {
                FileChannelHelper.writeInt(channel, dataColumn.getIndex());
            }
            for (DataColumn dataColumn : annotationInfo) {
                Class dataClass = dataColumn.getDataClass();
                // Untyped columns get no data block, which matches the zero size the readers give
                // the null class name when they skip or seek.
                if(dataClass == null) {
                    continue;
                }

                //noinspection unchecked
                PrimitiveList data = dataColumn.getData();
                // The primitive list is boxed into an Object array for the generic row writer.
                Object[] rawArray = data.toArray(new Object[data.size()]);
                ArrayPersistenceUtils.writeRowOfType(channel, rawArray, dataClass, dataColumn.getDataTypeLength());
            }
            writeAtTheEnd(channel, annotationInfo, stringLength);
            FileChannelHelper.writeEndOfFile(channel);
        }
    }

    /**
     * Writes a table of one 8-byte offset per column, then each column's attribute count and
     * key/value pairs. The table is first filled with zeros, and each slot is back-patched just
     * before its column's attributes are written. For example, with the table at 1000 and three
     * columns, column 0's attributes start at 1024 and slot 1000 receives 1024.
     */
    protected void writeAtTheEnd(FileChannel channel, List<DataColumn> dataColumns, int stringsLength) throws IOException {
        long offsetsPartOffset = channel.position();
        // Reserve some space for offsets
        for (DataColumn ignore : dataColumns) {
            // Just write 0 for now, it will be overwritten
            FileChannelHelper.writeLong(channel, 0);
        }

        // Write attributes for each of the DataColumns
        for (int i = 0; i < dataColumns.size(); i++) {
            long currentPosition = channel.position();
            // Calculate offset to write at
            // Each offset position is a long, so it takes the predetermined space of 8 bytes
            long offsetToWriteOffset = offsetsPartOffset + i * 8;
            // Seek back to fill this column's slot, then return to the end so these attributes
            // follow the previous column's.
            channel.position(offsetToWriteOffset);
            FileChannelHelper.writeLong(channel, currentPosition);
            channel.position(currentPosition);

            SortedMap<String, Serializable> attributes = dataColumns.get(i).getAttributes();
            int attributesSize = attributes.size();

            FileChannelHelper.writeInt(channel, attributesSize);
            // Keys come from a sorted map, so they are written in key order.
            for (String attributeKey : attributes.keySet()) {
                FileChannelHelper.writeString(channel, attributeKey, stringsLength);
                Serializable attributeValue = attributes.get(attributeKey);
                FileChannelHelper.writeSerializable(channel, attributeValue);
            }
        }
    }

    /**
     * Passes no filter, so every column, untyped ones included, is read.
     */
    @Override
    public List<DataColumn> readAnnotations(File target) throws IOException {
        return doReadAnnotations(target, null);
    }

    /**
     * A null set means every column is read; otherwise columns whose names are not in the set are
     * skipped and left out of the result.
     */
    @Override
    public List<DataColumn> readAnnotations(File target, final Set<String> columnNamesToRead) throws IOException {
        return doReadAnnotations(target, new SkipColumn() {
                @Override
                public boolean skip(String columnName) {
                    return columnNamesToRead != null && !columnNamesToRead.contains(columnName);
                }
            });
    }

    /**
     * Reads the file in order. A skipped column is passed over by seeking forward its value size
     * times the row count, with the null class counting as zero bytes. A kept untyped column
     * becomes a column with null data, and a kept typed column is read in full with its data type
     * length restored from the stored class name.
     */
    @SuppressWarnings("unchecked")
    protected List<DataColumn> doReadAnnotations(File targetFile, SkipColumn skipColumn) throws IOException {
        FileInputStream is = new FileInputStream(targetFile);
        List<DataColumn> dataColumns;
        try {
            FileChannel channel = is.getChannel();

            int totalAnnotations = FileChannelHelper.readInt(channel);
            int dataColumnSize = FileChannelHelper.readInt(channel);
            int stringLength = FileChannelHelper.readInt(channel);
            dataColumns = new ArrayList<DataColumn>(totalAnnotations);
            List<String> classNames = new ArrayList<String>(totalAnnotations);
            List<String> columnNames = new ArrayList<String>(totalAnnotations);
            List<Integer> indexes = new ArrayList<Integer>(totalAnnotations);

            for (int i = 0; i < totalAnnotations; i++) {
                classNames.add(FileChannelHelper.readString(channel, stringLength));
            }

            for (int i = 0; i < totalAnnotations; i++) {
                columnNames.add(FileChannelHelper.readString(channel, stringLength));
            }

            LOGGER.debug(" *** Reading data columns: " + columnNames);

            for (int i = 0; i < totalAnnotations; i++) {
                indexes.add(FileChannelHelper.readInt(channel));
            }

            for (int i = 0; i < totalAnnotations; i++) {
                if (skipColumn != null && skipColumn.skip(columnNames.get(i))) {
                    int sizeInBytes = valueSizeInBytes(classNames.get(i));
                    long dataSize = sizeInBytes * dataColumnSize;
                    long currentPosition = channel.position();
                    channel.position(currentPosition + dataSize);
                } else {
                    String className = classNames.get(i);
                    if (className.equals(NULL_DATA_CLASS_NAME)) {
                        dataColumns.add(new DataColumn(indexes.get(i), columnNames.get(i), null));
                    } else {
                        PrimitiveList data = ArrayPersistenceUtils.readPrimitiveListOfType(channel, className, dataColumnSize);

                        ArrayPersistenceUtils.ClassNameAndDataTypeLength classNameAndLength = ArrayPersistenceUtils.getClassNameAndLength(className);

                        DataColumn dc = new DataColumn(indexes.get(i), columnNames.get(i), data);
                        dc.setDataTypeLength(classNameAndLength.dataTypeLength);
                        dataColumns.add(dc);
                    }
                }
            }

            // The channel sits at the start of the offset table only because every column, kept or
            // skipped, moved it forward by exactly its data size.
            long endPosition = channel.position();
            readFromTheEnd(channel, dataColumns, columnNames, stringLength, endPosition);
            channel.close();
        } finally {
            IOUtils.closeQuietly(is);
        }
        return dataColumns;
    }

    /**
     * The sorted set is copied into a list, keeping its ascending order.
     */
    @Override
    public List<DataColumn> readAnnotations(File targetFile, List<Long> grid, SortedSet<Long> itemIds) throws IOException {
        return doReadAnnotations(targetFile, grid, Lists.newArrayList(itemIds), null);
    }


    @Override
    public List<DataColumn> readAnnotations(File targetFile, List<Long> grid, List<Long> itemIds) throws IOException {
        return doReadAnnotations(targetFile, grid, itemIds, null);
    }

    /**
     * Same filter rule as the whole-file read: a null set keeps every column.
     */
    @Override
    public List<DataColumn> readAnnotations(File targetFile, List<Long> grid, SortedSet<Long> itemIds, final Set<String> columnNamesToRead) throws IOException {
        return doReadAnnotations(targetFile, grid, Lists.newArrayList(itemIds), new SkipColumn() {
            @Override
            public boolean skip(String columnName) {
                return columnNamesToRead != null && !columnNamesToRead.contains(columnName);
            }
        });
    }

    /**
     * Reads only the rows of the given item IDs, computing each value's file position instead of
     * reading in order. The grid must be sorted ascending for the binary search, and each ID's
     * position in the grid is its row index. An ID not in the grid raises
     * IllegalArgumentException. Unlike the sequential read, untyped columns are left out of the
     * result, and each returned column has the full row count with only the requested rows filled
     * from the file.
     */
    @SuppressWarnings("unchecked")
    protected List<DataColumn> doReadAnnotations(File targetFile, List<Long> grid, List<Long> itemIds, SkipColumn skipColumn) throws IOException {
        try (FileChannel channel = new FileInputStream(targetFile).getChannel()) {

            int totalAnnotations = FileChannelHelper.readInt(channel);
            int dataColumnSize = FileChannelHelper.readInt(channel);
            int stringLength = FileChannelHelper.readInt(channel);
            List<DataColumn> dataColumns = new ArrayList<DataColumn>(totalAnnotations);
            List<String> classNames = new ArrayList<String>(totalAnnotations);
            List<String> columnNames = new ArrayList<String>(totalAnnotations);
            List<Integer> indexes = new ArrayList<Integer>(totalAnnotations);
            List<Integer> rowIndexesToRead = new ArrayList<Integer>(itemIds.size());
            // Unboxed so Arrays.binarySearch can search the IDs as longs.
            long[] gridPrimitive = ArrayUtils.toPrimitive(grid.toArray(new Long[grid.size()]));
            for (Long id : itemIds) {
                int index = Arrays.binarySearch(gridPrimitive, id);
                if (index < 0) {
                    throw new IllegalArgumentException("Cannot find annotation with ID: " + id);
                }
                rowIndexesToRead.add(index);
            }
            for (int i = 0; i < totalAnnotations; i++) {
                classNames.add(FileChannelHelper.readString(channel, stringLength));
            }
            // Three ints: column count, row count and string width.
            int headerSize = 12;
            // The offset arithmetic counts two bytes per character of a fixed string field.
            int classNameFieldSize = stringLength * 2;
            int columnNameFieldSize = stringLength * 2;
            int indexFieldSize = 4;
            for (int i = 0; i < totalAnnotations; i++) {
                columnNames.add(FileChannelHelper.readString(channel, stringLength));
            }

            for (int i = 0; i < totalAnnotations; i++) {
                indexes.add(FileChannelHelper.readInt(channel));
            }
            // Bytes taken by all type names, column names and indexes; with string width 50 and
            // two columns this is 2 * (100 + 100 + 4) = 408.
            int sizeOfOtherFields = totalAnnotations * (classNameFieldSize + columnNameFieldSize + indexFieldSize);

            for (int dataArrayIndex = 0; dataArrayIndex < totalAnnotations; dataArrayIndex++) {
                if (skipColumn != null && skipColumn.skip(columnNames.get(dataArrayIndex))) {
                    continue;
                }
                String typeOfCurrentDataArray = classNames.get(dataArrayIndex);
                if (typeOfCurrentDataArray.equals(NULL_DATA_CLASS_NAME)) {
                    continue;
                }
                int sizeOfDataType = ArrayPersistenceUtils.determineSizeInBytes(typeOfCurrentDataArray);

                ArrayPersistenceUtils.ClassNameAndDataTypeLength classNameAndLength = ArrayPersistenceUtils.getClassNameAndLength(typeOfCurrentDataArray);

                // Rows not requested keep whatever value the prefilled list starts with.
                PrimitiveList dataArray = PrimitiveLists.prefilledListOfType(classNameAndLength.className, dataColumnSize);
                for (Integer rowIndex : rowIndexesToRead) {
                    long previousArraysSize = determineSkippedArraysSize(dataArrayIndex, classNames, dataColumnSize);
                    // Data blocks of earlier columns + header + name and index fields + row
                    // offset. For example, if the first column holds 10 values of 4 bytes and this
                    // one holds 8-byte values, row 3 is at 40 + 12 + 408 + 24 = 484.
                    long position = previousArraysSize + headerSize + sizeOfOtherFields + (long) rowIndex * sizeOfDataType;
                    if (position < 0) {
                        throw new RuntimeException("Calculated position is incorrect: returns:" + position);
                    }
                    channel.position(position);
                    dataArray.set(rowIndex, ArrayPersistenceUtils.readObjectOfType(channel, typeOfCurrentDataArray));
                }
                DataColumn dataColumn = new DataColumn(indexes.get(dataArrayIndex), columnNames.get(dataArrayIndex), dataArray);
                dataColumn.setDataTypeLength(classNameAndLength.dataTypeLength);
                dataColumns.add(dataColumn);
            }
            // Passing the total column count sums every data block, giving the start of the offset
            // table written after the last column.
            long dataSize = determineSkippedArraysSize(classNames.size(), classNames, dataColumnSize);
            long endOfFilePosition = dataSize + headerSize + sizeOfOtherFields;
            readFromTheEnd(channel, dataColumns, columnNames, stringLength, endOfFilePosition);
            return dataColumns;
        }
    }

    /**
     * Offsets are matched to columns by name through the full list of names in file order, so
     * columns the caller skipped still take their slot; with duplicate names, indexOf picks the
     * first matching slot.
     */
    protected void readFromTheEnd(FileChannel channel, List<DataColumn> dataColumns, List<String> columnNames, int stringLength, long endOfFilePosition) throws IOException {
        channel.position(endOfFilePosition);
        // One offset is stored for every column in the file, read or skipped.
        List<Long> offsets = readOffsets(channel, columnNames.size());

        for (DataColumn dataColumn : dataColumns) {
            long attributesInfoPosition = offsets.get(columnNames.indexOf(dataColumn.getName()));
            readColumnAttributes(attributesInfoPosition, channel, stringLength, dataColumn);
        }
    }

    /**
     * Sums the data block sizes of the columns before the given one, each being value size times
     * row count in long arithmetic; for index 0 it returns 0.
     */
    private long determineSkippedArraysSize(Integer index, List<String> classNames, int dataColumnSize) {
        long toSkip = 0;
        for (int i = 0; i < classNames.size() && i < index; i++) {
            long dataTypeSize = valueSizeInBytes(classNames.get(i));
            if (dataTypeSize < 0) {
                throw new RuntimeException("determineSizeInBytes works incorrect: returns:" + dataTypeSize);
            }
            toSkip += dataTypeSize * (long) dataColumnSize;
        }
        return toSkip;
    }

    /**
     * The bytes of one value of the given class; a column of no data class has no data written.
     */
    private static int valueSizeInBytes(String className) {
        return className.equals(NULL_DATA_CLASS_NAME) ? 0 : ArrayPersistenceUtils.determineSizeInBytes(className);
    }

    private List<Long> readOffsets(FileChannel channel, int count) throws IOException {
        List<Long> offsets = new ArrayList<Long>(count);
        for (int i = 0; i < count; i++) {
            long offset = FileChannelHelper.readLong(channel);
            offsets.add(offset);
        }
        return offsets;
    }

    /**
     * Seeks to the column's attribute block and sets each key/value pair on the column; a value
     * that reads back as null is logged and not set.
     */
    private void readColumnAttributes(long offset, FileChannel channel, int stringLength, DataColumn dataColumn) throws IOException {
        channel.position(offset);
        int attributesSize = FileChannelHelper.readInt(channel);
        for (int j = 0; j < attributesSize; j++) {
            String attributeKey = FileChannelHelper.readString(channel, stringLength);
            Serializable attributeValue = FileChannelHelper.readSerializable(channel);
            if (attributeValue == null) {
                LOGGER.warn("Attribute with name: " + attributeKey + " could not be deserialized. It will be skipped.");
                continue;
            }
            dataColumn.setAttribute(attributeKey, attributeValue);
        }
    }

    /**
     * Hook for subclasses to change which columns are written; by default the list is returned as
     * is.
     */
    protected List<DataColumn> filterColumns(List<DataColumn> columns) {
        return columns;
    }

    /**
     * Returns true for a column that should not be read.
     */
    private interface SkipColumn {
        boolean skip(String columnName);
    }
}
