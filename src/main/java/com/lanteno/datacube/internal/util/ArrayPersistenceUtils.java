/*
 * Writes rows of column values to a FileChannel and reads them back, choosing the encoding by
 * element type: int, byte, long, float, double and their boxes, boolean, String and LongText.
 * Writing takes a Class plus an optional length. The reading and sizing methods take a type name
 * that may carry a length after DATA_LENGTH_CONCATENATOR, which getClassNameAndLength splits off.
 * Values are encoded through FileChannelHelper, so a reader must use the same type, length and
 * order as the writer for the channel position to line up with the written values.
 */
package com.lanteno.datacube.internal.util;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.datacube.impl.LongText;

import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.annotation.Nullable;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayLongTextList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class ArrayPersistenceUtils {

    /**
     * Character length used for every String value and for LongText values that have no explicit
     * length; determineSizeInBytes counts it as 200 bytes.
     */
    public static final int DEFAULT_STRING_LENGTH = 100;
    /**
     * Separates a class name from a length inside a type name, e.g.
     * "com.lanteno.datacube.impl.LongText_l:500".
     */
    public static final String DATA_LENGTH_CONCATENATOR = "_l:";

    /**
     * Dispatches on rowType to a per-type writer, with the primitive and boxed class of each
     * numeric type going to the same writer. dataTypeLength is used only for LongText, where null
     * means DEFAULT_STRING_LENGTH. Any other type throws IllegalArgumentException before anything
     * is written.
     */
    public static void writeRowOfType(FileChannel currentChunkChannel, Object[] rowSlice, Class rowType,
                                      @Nullable Integer dataTypeLength) throws IOException {
        if(int.class.equals(rowType) || Integer.class.equals(rowType)){
            writeIntRow(currentChunkChannel, rowSlice);
        }else if(byte.class.equals(rowType) || Byte.class.equals(rowType)){
            writeByteRow(currentChunkChannel, rowSlice);
        }else if(long.class.equals(rowType) || Long.class.equals(rowType)){
            writeLongRow(currentChunkChannel, rowSlice);
        }else if(float.class.equals(rowType) || Float.class.equals(rowType)){
            writeFloatRow(currentChunkChannel, rowSlice);
        }else if(double.class.equals(rowType) || Double.class.equals(rowType)){
            writeDoubleRow(currentChunkChannel, rowSlice);
        }else if(boolean.class.equals(rowType) || Boolean.class.equals(rowType)){
            writeBooleanRow(currentChunkChannel, rowSlice);
        }else if(String.class.equals(rowType)){
            // String rows always use DEFAULT_STRING_LENGTH whatever dataTypeLength is, matching
            // the readers, which read Strings at that same length.
            writeStringRow(currentChunkChannel, rowSlice);
        }else if(LongText.class.equals(rowType)){
            writeLongTextRow(currentChunkChannel, rowSlice, dataTypeLength);
        }else{
            throw new IllegalArgumentException("Cannot write row of type. Unsupported type: " + rowType);
        }
    }

    /**
     * Each numeric writer unboxes every element into a primitive array and writes it in one call.
     * A null element throws NullPointerException and an element of another type throws
     * ClassCastException, both before the channel is touched.
     */
    private static void writeLongRow(FileChannel channel, Object[] rowSlice) throws IOException {
        long[] convertedArray = new long[rowSlice.length];
        for (int i = 0; i < rowSlice.length; i++) {
            convertedArray[i] = (Long) rowSlice[i];
        }
        FileChannelHelper.writeLongArray(channel, convertedArray);
    }

    /**
     * Writes one string per element, in order, each at DEFAULT_STRING_LENGTH.
     */
    private static void writeStringRow(FileChannel channel, Object[] rowSlice) throws IOException {
        for (Object item : rowSlice) {
            FileChannelHelper.writeString(channel, (String)item, DEFAULT_STRING_LENGTH);
        }
    }

    /**
     * Writes each LongText value at the given length, or at DEFAULT_STRING_LENGTH when null;
     * readers recover that length only from a type name carrying the length suffix.
     */
    private static void writeLongTextRow(FileChannel channel, Object[] rowSlice, @Nullable Integer stringLength) throws IOException {
        for (Object item : rowSlice) {
            FileChannelHelper.writeString(channel, ((LongText)item).getValue(), stringLength == null ? DEFAULT_STRING_LENGTH : stringLength);
        }
    }

    private static void writeBooleanRow(FileChannel channel, Object[] rowSlice) throws IOException {
        byte[] convertedArray = new byte[rowSlice.length];
        for (int i = 0; i < rowSlice.length; i++) {
            // Each boolean becomes one byte, 1 for true and 0 for false; the readers treat only 1
            // as true.
            convertedArray[i] = (Boolean) rowSlice[i] ? (byte)1 : (byte)0;
        }
        FileChannelHelper.writeByteArray(channel, convertedArray);
    }

    private static void writeDoubleRow(FileChannel channel, Object[] rowSlice) throws IOException {
        double[] convertedArray = new double[rowSlice.length];
        for (int i = 0; i < rowSlice.length; i++) {
            convertedArray[i] = (Double) rowSlice[i];
        }
        FileChannelHelper.writeDoubleArray(channel, convertedArray);
    }

    private static void writeFloatRow(FileChannel channel, Object[] rowSlice) throws IOException {
        float[] convertedArray = new float[rowSlice.length];
        for (int i = 0; i < rowSlice.length; i++) {
            convertedArray[i] = (Float) rowSlice[i];
        }
        FileChannelHelper.writeFloatArray(channel, convertedArray);
    }

    private static void writeIntRow(FileChannel channel, Object[] rowSlice) throws IOException {
        int[] convertedArray = new int[rowSlice.length];
        for (int i = 0; i < rowSlice.length; i++) {
            convertedArray[i] = (Integer) rowSlice[i];
        }
        FileChannelHelper.writeIntArray(channel, convertedArray);
    }

    private static void writeByteRow(FileChannel channel, Object[] rowSlice) throws IOException {
        byte[] convertedArray = new byte[rowSlice.length];
        for (int i = 0; i < rowSlice.length; i++) {
            convertedArray[i] = (Byte) rowSlice[i];
        }
        FileChannelHelper.writeByteArray(channel, convertedArray);
    }

    /**
     * Returns number of bytes used to represent value of specified type.
     * @param type type to check size of
     * @return bytes number to represent value of specified type
     */
    public static int determineSizeInBytes(Class type) {
        // Class.getName never carries a length suffix, so through this overload a LongText is
        // always sized at DEFAULT_STRING_LENGTH, giving 200.
        return determineSizeInBytes(type.getName());
    }

    public static int determineSizeInBytes(String typeName) {
        // The length suffix is stripped first so the comparisons below see a bare class name.
        ClassNameAndDataTypeLength classNameAndDataTypeLength = getClassNameAndLength(typeName);
        typeName = classNameAndDataTypeLength.className;
        if(int.class.getName().equals(typeName) || Integer.class.getName().equals(typeName)){
            // Widths come from the SIZE constants divided by 8 bits: 4 for int, 1 for byte, 8 for
            // long, 4 for float and 8 for double.
            return Integer.SIZE / Byte.SIZE;
        }else if(byte.class.getName().equals(typeName) || Byte.class.getName().equals(typeName)){
            return Byte.SIZE / Byte.SIZE;
        }else if(long.class.getName().equals(typeName) || Long.class.getName().equals(typeName)){
            return Long.SIZE / Byte.SIZE;
        }else if(float.class.getName().equals(typeName) || Float.class.getName().equals(typeName)){
            return Float.SIZE / Byte.SIZE;
        }else if(double.class.getName().equals(typeName) || Double.class.getName().equals(typeName)){
            return Double.SIZE / Byte.SIZE;
        }else if(boolean.class.getName().equals(typeName) || Boolean.class.getName().equals(typeName)){
            return 1;//booleans are stored as one byte each
        }else if(String.class.getName().equals(typeName)){
            // Twice the character length, so 100 characters give 200.
            return DEFAULT_STRING_LENGTH * 2;
        }else if(LongText.class.getName().equals(typeName)){
            // Example: "com.lanteno.datacube.impl.LongText_l:500" gives 500 * 2 = 1000; without
            // the suffix the result is 200.
            int length = classNameAndDataTypeLength.dataTypeLength == null ? DEFAULT_STRING_LENGTH :
                    classNameAndDataTypeLength.dataTypeLength;
            return length * 2;
        }else{
            throw new IllegalArgumentException("Unsupported type: " + typeName);
        }
    }

    /**
     * Reads Object from file while traversing forward the channel. Object type checked using passed class - type argument.
     * Returns object of appropriate type.
     * @param channel fileChannel to read from
     * @param type type of the data
     * @return read element of specified type
     * @throws IOException if IO goes wrong
     */
    public static Object readObjectOfType(FileChannel channel, Class type) throws IOException {
        // As with the Class overload of determineSizeInBytes, no length suffix reaches the parser,
        // so a LongText is read at DEFAULT_STRING_LENGTH.
        return readObjectOfType(channel, type.getName());
    }

    /**
     * Reads one value and advances the channel past it. Numbers come back boxed, booleans as
     * Boolean and Strings at DEFAULT_STRING_LENGTH. A LongText is read at the suffix length, or at
     * DEFAULT_STRING_LENGTH when there is none. An unknown type throws IllegalArgumentException.
     */
    public static Object readObjectOfType(FileChannel channel, String typeName) throws IOException {
        ClassNameAndDataTypeLength classNameAndLength = getClassNameAndLength(typeName);
        typeName = classNameAndLength.className;
        if(int.class.getName().equals(typeName) || Integer.class.getName().equals(typeName)){
            return FileChannelHelper.readInt(channel);
        }else if(byte.class.getName().equals(typeName) || Byte.class.getName().equals(typeName)){
            return FileChannelHelper.readByte(channel);
        }else if(long.class.getName().equals(typeName) || Long.class.getName().equals(typeName)){
            return FileChannelHelper.readLong(channel);
        }else if(float.class.getName().equals(typeName) || Float.class.getName().equals(typeName)){
            return FileChannelHelper.readFloat(channel);
        }else if(double.class.getName().equals(typeName) || Double.class.getName().equals(typeName)){
            return FileChannelHelper.readDouble(channel);
        }else if(boolean.class.getName().equals(typeName) || Boolean.class.getName().equals(typeName)){
            // Any byte other than 1, including 0, reads as false.
            return FileChannelHelper.readByte(channel) == 1;
        }else if(String.class.getName().equals(typeName)){
            return FileChannelHelper.readString(channel, DEFAULT_STRING_LENGTH);
        }else if(LongText.class.getName().equals(typeName)){
            int dataTypeLength = classNameAndLength.dataTypeLength == null ?
                    DEFAULT_STRING_LENGTH : classNameAndLength.dataTypeLength;
            return new LongText(FileChannelHelper.readString(channel, dataTypeLength));
        }else{
            throw new IllegalArgumentException("Unsupported type: " + typeName);
        }
    }

    /**
     * Reads Array from file while traversing forward the channel. Object type  defined by passed class - type argument.
     * @param fileChannel fileChannel to read from
     * @param type type of the data
     * @param dataColumnSize number of elements to read
     * @return read {@link org.joda.primitives.list.PrimitiveList} of specified type
     * @throws IOException when IO goes wrong
     */
    public static PrimitiveList readPrimitiveListOfType(FileChannel fileChannel, String type, int dataColumnSize) throws IOException {
        // Reads dataColumnSize values of one type as a block. Numeric types and booleans are read
        // as a single array, while String and LongText are read one value at a time in a loop.
        ClassNameAndDataTypeLength classNameAndLength = getClassNameAndLength(type);
        type = classNameAndLength.className;
        if(int.class.getName().equals(type) ||
                Integer.class.getName().equals(type)){
            int[] arr = FileChannelHelper.readIntArray(fileChannel,dataColumnSize);
            return new ArrayIntList(arr);
        }else if(byte.class.getName().equals(type) ||
                Byte.class.getName().equals(type)){
            byte[] arr = FileChannelHelper.readByteArray(fileChannel, dataColumnSize);
            return new ArrayByteList(arr);
        }else if(long.class.getName().equals(type) ||
                Long.class.getName().equals(type)){
            long[] arr = FileChannelHelper.readLongArray(fileChannel, dataColumnSize);
            return new ArrayLongList(arr);
        }else if(float.class.getName().equals(type) ||
                Float.class.getName().equals(type)){
            float[] arr = FileChannelHelper.readFloatArray(fileChannel, dataColumnSize);
            return new ArrayFloatList(arr);
        }else if(double.class.getName().equals(type) ||
                Double.class.getName().equals(type)){
            double[] arr = FileChannelHelper.readDoubleArray(fileChannel, dataColumnSize);
            return new ArrayDoubleList(arr);
        }else if(String.class.getName().equals(type)){
            // Strings go into a generic ArrayObjectList sized up front to dataColumnSize.
            ArrayObjectList result = new ArrayObjectList(dataColumnSize);
            for (int i = 0; i < dataColumnSize; i++) {
                String value = FileChannelHelper.readString(fileChannel, DEFAULT_STRING_LENGTH);
                result.add(value);
            }
            return result;
        }else if(boolean.class.getName().equals(type) ||
                Boolean.class.getName().equals(type)){
            // Each stored byte maps to true only when it equals 1.
            byte[] rowData = FileChannelHelper.readByteArray(fileChannel, dataColumnSize);
            boolean[] booleans = new boolean[rowData.length];
            for (int i = 0; i < rowData.length; i++) {
                byte boolValue = rowData[i];
                booleans[i] = boolValue == 1;
            }
            return new ArrayBooleanList(booleans);
        }else if(LongText.class.getName().equals(type)){
            ArrayLongTextList result = new ArrayLongTextList(dataColumnSize);
            for (int i = 0; i < dataColumnSize; i++) {
                // The length is the same on every pass; a missing suffix falls back to
                // DEFAULT_STRING_LENGTH.
                int dataTypeLength = classNameAndLength.dataTypeLength == null ?
                        DEFAULT_STRING_LENGTH : classNameAndLength.dataTypeLength;
                LongText value = new LongText(FileChannelHelper.readString(fileChannel, dataTypeLength));
                result.add(value);
            }
            return result;
        } else {
            throw new IllegalArgumentException("Error reading primitive list from file. Unsupported type: " + type);
        }
    }

    /**
     * Splits on DATA_LENGTH_CONCATENATOR and keeps the first two parts. "java.lang.String" gives
     * that name with a null length, and "...LongText_l:500" gives the bare name with 500. A
     * trailing separator with nothing after it also gives a null length. A non-numeric suffix
     * throws NumberFormatException.
     */
    public static ClassNameAndDataTypeLength getClassNameAndLength(String className){
        String[] classNameAndLengthArr = className.split(DATA_LENGTH_CONCATENATOR);
        return new ClassNameAndDataTypeLength(classNameAndLengthArr[0],
                classNameAndLengthArr.length > 1 ? Integer.valueOf(classNameAndLengthArr[1]) : null);
    }

    /**
     * Pairs the bare class name with the optional length, which is null when the type name had no
     * suffix.
     */
    public static class ClassNameAndDataTypeLength{
        public final String className;
        public final Integer dataTypeLength;

        public ClassNameAndDataTypeLength(String className, @Nullable Integer dataTypeLength) {
            this.className = className;
            this.dataTypeLength = dataTypeLength;
        }
    }

}
