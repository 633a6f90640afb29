/*
 * Writes a data cube's header to a binary file and reads it back into a MetaData object. The
 * layout is the string field width, cube name, row and column counts, row and column line data
 * type names, and chunk size. Then come the sheet count, every sheet name, every sheet's type
 * name, and last the cube attributes as a count followed by name and serialized value pairs.
 * Reading follows the same order field by field, so writer and reader must change together.
 */
package com.lanteno.datacube.internal.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Primitives;
import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.LineDataType;
import com.lanteno.datacube.internal.DataCubeMetaDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultMetaDataHandler implements DataCubeMetaDataHandler {
    private static final Logger LOGGER = Logger.getLogger(DefaultMetaDataHandler.class);

    /**
     * Width of every fixed string field; written first so the reader uses the stored width rather
     * than this constant.
     */
    public static final int STRING_METADATA_LENGTH = 50;

    @Override
    public void writeHeader(File targetFile, DataCube dataCube, int chunkSize) throws IOException {
        try (FileChannel channel = new FileOutputStream(targetFile).getChannel()) {
            String name = dataCube.getName();
            FileChannelHelper.writeInt(channel, STRING_METADATA_LENGTH);
            FileChannelHelper.writeString(channel, name, STRING_METADATA_LENGTH);
            FileChannelHelper.writeInt(channel, dataCube.getRowCount());
            FileChannelHelper.writeInt(channel, dataCube.getColumnCount());

            // A null line data type is stored as an empty string, which the reader turns back into
            // null.
            String rowsDataTypeName = dataCube.getRowsDataType() == null ? "" : dataCube.getRowsDataType().name();
            String colsDataTypeName = dataCube.getColumnsDataType() == null ? "" : dataCube.getColumnsDataType().name();
            FileChannelHelper.writeString(channel, rowsDataTypeName, STRING_METADATA_LENGTH);
            FileChannelHelper.writeString(channel, colsDataTypeName, STRING_METADATA_LENGTH);
            FileChannelHelper.writeInt(channel, chunkSize);

            // The reader reads exactly this many names and then this many type names.
            FileChannelHelper.writeInt(channel, dataCube.getSheetMatrix().size());
            Set<String> sheetNames = dataCube.getSheetNames();
            for (String sheetName : sheetNames) {
                // A null sheet name is stored as an empty string and reads back as empty, not
                // null.
                String preparedName = sheetName == null ? "" : sheetName;
                FileChannelHelper.writeString(channel, preparedName, STRING_METADATA_LENGTH);
            }
            // Relies on the set giving the same order on both passes, so the i-th type stays
            // paired with the i-th name.
            for (String sheetName : sheetNames) {
                FileChannelHelper.writeString(channel, dataCube.getSheet(sheetName).getPrimitiveType().getName(),
                        STRING_METADATA_LENGTH);
            }
            writeAtTheEnd(channel, dataCube);
            FileChannelHelper.writeEndOfFile(channel);
        }
    }

    /**
     * Writes the attributes in the sorted map's key order; each name takes a fixed string field
     * and each value goes through writeSerializable.
     */
    protected void writeAtTheEnd(FileChannel channel, DataCube dataCube) throws IOException {
        int stringsLength = STRING_METADATA_LENGTH;
        SortedMap<String, Serializable> dataCubeAttributes = dataCube.getAttributes();
        FileChannelHelper.writeInt(channel, dataCubeAttributes.size());
        for (String attributeName : dataCubeAttributes.keySet()) {
            FileChannelHelper.writeString(channel, attributeName, stringsLength);
            Serializable attributeObject = dataCubeAttributes.get(attributeName);
            FileChannelHelper.writeSerializable(channel, attributeObject);
        }
    }

    @Override
    public MetaData readMetaData(File targetFile) throws IOException {
        try (FileChannel channel = new FileInputStream(targetFile).getChannel()) {
            int stringsLength = FileChannelHelper.readInt(channel);
            String dataCubeName = FileChannelHelper.readString(channel, stringsLength);
            int rowCount = FileChannelHelper.readInt(channel);
            int colCount = FileChannelHelper.readInt(channel);

            String rowsDataTypeName = FileChannelHelper.readString(channel, stringsLength);
            String colsDataTypeName = FileChannelHelper.readString(channel, stringsLength);

            // Enum.valueOf throws IllegalArgumentException if a stored non-empty name matches no
            // LineDataType constant.
            LineDataType rowType = StringUtils.isEmpty(rowsDataTypeName) ? null : LineDataType.valueOf(rowsDataTypeName);
            LineDataType colType = StringUtils.isEmpty(colsDataTypeName) ? null : LineDataType.valueOf(colsDataTypeName);

            int chunkSize = FileChannelHelper.readInt(channel);

            int matrixCount = FileChannelHelper.readInt(channel);
            MetaData metaData = new MetaData(dataCubeName, rowCount, colCount, rowType, colType, chunkSize, matrixCount);
            List<String> sheetNames = new ArrayList<String>(matrixCount);
            List<Class> sheetTypes = new ArrayList<Class>(matrixCount);
            for (int i = 0; i < matrixCount; i++) {
                sheetNames.add(FileChannelHelper.readString(channel, stringsLength));
            }
            // Type names resolve only to the primitive types and String; any other name ends the
            // read with a RuntimeException.
            for (int i = 0; i < matrixCount; i++) {
                String matrixDataType = FileChannelHelper.readString(channel, stringsLength);
                Class<?> clazz;
                try {
                    clazz = findPrimitiveClass(matrixDataType);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Error reading header: cannot find a primitive type for matrix", e);
                }
                sheetTypes.add(clazz);
            }
            for (int i = 0; i < matrixCount; i++) {
                metaData.sheetInfo.add(new MatrixSheetInfo(sheetNames.get(i), sheetTypes.get(i)));
            }
            readFromTheEnd(channel, metaData, stringsLength);
            return metaData;
        }
    }

    /**
     * Reads the attribute section right after the sheet types, with no offset table; values that
     * deserialize to null are logged and left out of the attributes.
     */
    protected void readFromTheEnd(FileChannel channel, MetaData metaData, int stringsLength) throws IOException {
        int attributesCount = FileChannelHelper.readInt(channel);
        for (int i = 0; i < attributesCount; i++) {
            String attributeName = FileChannelHelper.readString(channel, stringsLength);
            Serializable attributeObject = FileChannelHelper.readSerializable(channel);
            if(attributeObject == null) {
                LOGGER.warn("Attribute with name: " + attributeName + " could not be deserialized. It will be skipped.");
            } else {
                metaData.attributes.put(attributeName, attributeObject);
            }
        }
    }

    /**
     * Matches the stored name against Class.getName of Guava's primitive types plus String, so
     * "int" yields int.class and "java.lang.String" yields String.class; the candidate set is
     * rebuilt on each call.
     */
    private Class findPrimitiveClass(String matrixDataType) throws ClassNotFoundException {
        Set<Class<?>> primitiveTypes = Primitives.allPrimitiveTypes();
        Set<Class<?>> supportedTypes = ImmutableSet.<Class<?>>builder().addAll(primitiveTypes).add(String.class).build();
        for (Class<?> primitiveType : supportedTypes) {
            if (primitiveType.getName().equals(matrixDataType)) {
                return primitiveType;
            }
        }
        throw new ClassNotFoundException(matrixDataType);
    }

}
