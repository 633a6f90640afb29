/*
 * Reads and writes fixed-width primitives, primitive arrays, fixed-length strings,
 * Snappy-compressed arrays and Java-serialized objects on a FileChannel at its current position,
 * with a few methods writing at an explicit offset instead. Each call copies the data through a
 * freshly allocated byte buffer in its default big-endian order and hands that buffer to
 * cleanupBuffer once done. Arrays carry no length of their own, so the reader must pass the same
 * count that was written, in the same order. Compressed arrays and serialized objects are stored
 * as an int byte count followed by that many bytes, and the matching read methods consume that
 * prefix first.
 */
package com.lanteno.common.io;

import com.lanteno.common.utils.array.ArrayInterface;
import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.common.utils.array.ShortArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;
import org.xerial.snappy.Snappy;

/**
 * Stateless helper; the only static field is the logger, so calls share nothing but the channel's
 * position.
 */
public class FileChannelHelper {
    private static final Logger LOGGER = Logger.getLogger(FileChannelHelper.class);

    /**
     * A boolean takes four bytes as an int, 1 for true and 0 for false, so it pairs with
     * readBoolean and not with readByte.
     */
    public static void writeBoolean(FileChannel fileChannel, boolean value) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(4);
        int b = 0;
        if (value) b = 1;
        // Writing through the int view leaves the byte buffer's own position at 0 and its limit at
        // 4, so the write below sends all four bytes without a flip.
        bb.asIntBuffer().put(b);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    /**
     * Any non-zero int counts as true, so a stored value of 2 or -1 also reads back as true.
     */
    public static boolean readBoolean(FileChannel fileChannel) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(4);
        fileChannel.read(bb);
        // The read moved the position to the end of the filled bytes; rewinding makes the view
        // start at byte 0.
        bb.rewind();
        int value = bb.asIntBuffer().get();
        cleanupBuffer(bb);
        return (value != 0);
    }

    /**
     * Stored as four big-endian bytes, matching readInt and the length prefixes written by the
     * compressed and serializable methods.
     */
    public static void writeInt(FileChannel fileChannel, int value) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.asIntBuffer().put(value);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    public static void writeLong(FileChannel fileChannel, long value) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(8);
        bb.asLongBuffer().put(value);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    public static void writeDouble(FileChannel fileChannel, double value) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(8);
        bb.asDoubleBuffer().put(value);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    /**
     * Positional write: the bytes go at offset pos and the channel's current position is left
     * unchanged, so this can patch a header after later data has been written.
     */
    public static void writeIntAt(FileChannel fileChannel, int value, long pos) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.asIntBuffer().put(value);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
    }


    /**
     * Reads one byte directly from the buffer, with no view involved.
     */
    public static byte readByte(FileChannel fileChannel) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(1);
        fileChannel.read(bb);
        bb.rewind();
        byte value = bb.get();
        cleanupBuffer(bb);
        return value;
    }

    public static int readInt(FileChannel fileChannel) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(4);
        fileChannel.read(bb);
        bb.rewind();
        int value = bb.asIntBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    public static long readLong(FileChannel fileChannel) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(8);
        fileChannel.read(bb);
        bb.rewind();
        long value = bb.asLongBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    public static float readFloat(FileChannel fileChannel) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(4);
        fileChannel.read(bb);
        bb.rewind();
        float value = bb.asFloatBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    public static double readDouble(FileChannel fileChannel) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(8);
        fileChannel.read(bb);
        bb.rewind();
        double value = bb.asDoubleBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    /**
     * Writes 8 bytes per element and returns the element count, not the byte count. The byte size
     * is computed with an int shift, so 268435456 elements give 2^31, which wraps to a negative
     * capacity and makes allocateDirect throw IllegalArgumentException.
     */
    public static int writeLongArray(FileChannel fileChannel, long[] longArray) throws IOException {
        final int packetCount = longArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        bb.asLongBuffer().put(longArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    /**
     * packetCount must equal the number of longs written earlier; for example 3 reads 24 bytes and
     * yields a three-element array.
     */
    public static long[] readLongArray(FileChannel fileChannel, int packetCount) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        fileChannel.read(bb);
        bb.rewind();
        long[] longArray = new long[packetCount];
        bb.asLongBuffer().get(longArray);
        cleanupBuffer(bb);
        return longArray;
    }

    /**
     * Same layout as writeLongArray but 4 bytes per element, so the byte size overflows from
     * 536870912 elements on.
     */
    public static int writeIntArray(FileChannel fileChannel, int[] intArray) throws IOException {
        final int packetCount = intArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asIntBuffer().put(intArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static int[] readIntArray(FileChannel fileChannel, int packetCount) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        fileChannel.read(bb);
        bb.rewind();
        int[] intArray = new int[packetCount];
        bb.asIntBuffer().get(intArray);
        cleanupBuffer(bb);
        return intArray;
    }

    /**
     * Like writeIntArray, but it writes at offset pos without moving the channel position.
     */
    public static int writeIntArrayAt(FileChannel fileChannel, int[] intArray, long pos) throws IOException {
        final int packetCount = intArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asIntBuffer().put(intArray);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
        return packetCount;
    }

    /**
     * Layout is an int holding the compressed size, then the compressed bytes; the return value is
     * that compressed size, not the input length.
     */
    public static int writeCompressedByteArray(FileChannel fileChannel, byte[] byteArray) throws IOException {
        byte[] comressedArray = Snappy.compress(byteArray);
        writeInt(fileChannel, comressedArray.length);
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    /**
     * Reads the size prefix, then exactly that many bytes, and lets Snappy restore the original
     * array.
     */
    public static byte[] readCompressedByteArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompress(comressedArray);
    }

    /**
     * Same prefix-plus-bytes layout as writeCompressedByteArray; Snappy compresses the int data
     * directly, so only readCompressedIntArray can decode it.
     */
    public static int writeCompressedIntArray(FileChannel fileChannel, int[] intArray) throws IOException {
        byte[] comressedArray = Snappy.compress(intArray);
        writeInt(fileChannel, comressedArray.length);
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    public static int[] readCompressedIntArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompressIntArray(comressedArray);
    }

    /**
     * Float counterpart of writeCompressedIntArray; read back with readCompressedFloatArray.
     */
    public static int writeCompressedFloatArray(FileChannel fileChannel, float[] floatArray) throws IOException {
        byte[] comressedArray = Snappy.compress(floatArray);
        writeInt(fileChannel, comressedArray.length);
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    public static float[] readCompressedFloatArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompressFloatArray(comressedArray);
    }

    /**
     * Double counterpart of writeCompressedIntArray; read back with readCompressedDoubleArray.
     */
    public static int writeCompressedDoubleArray(FileChannel fileChannel, double[] doubleArray) throws IOException {
        byte[] comressedArray = Snappy.compress(doubleArray);
        writeInt(fileChannel, comressedArray.length);
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    public static double[] readCompressedDoubleArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompressDoubleArray(comressedArray);
    }


    /**
     * Four bytes per float in big-endian order; returns the element count.
     */
    public static int writeFloatArray(FileChannel fileChannel, float[] floatArray) throws IOException {
        final int packetCount = floatArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asFloatBuffer().put(floatArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    /**
     * Positional variant of writeFloatArray; the channel position is left unchanged.
     */
    public static int writeFloatArrayAt(FileChannel fileChannel, float[] floatArray, long pos) throws IOException {
        final int packetCount = floatArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asFloatBuffer().put(floatArray);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static float[] readFloatArray(FileChannel fileChannel, int packetCount) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        fileChannel.read(bb);
        bb.rewind();
        float[] floatArray = new float[packetCount];
        bb.asFloatBuffer().get(floatArray);
        cleanupBuffer(bb);
        return floatArray;
    }

    /**
     * Two bytes per element, so 1000 shorts take 2000 bytes; returns the element count.
     */
    public static int writeShortArray(FileChannel fileChannel, short[] shortArray) throws IOException {
        final int packetCount = shortArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 1);
        bb.asShortBuffer().put(shortArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static int writeShortArrayAt(FileChannel fileChannel, short[] shortArray, long pos) throws IOException {
        final int packetCount = shortArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 1);
        bb.asShortBuffer().put(shortArray);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
        return packetCount;
    }

    /**
     * Returns the number of bytes written, which callers also store as a length prefix.
     */
    public static int writeByteArray(FileChannel fileChannel, byte[] byteArray) throws IOException {
        final int packetCount = byteArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount);
        bb.put(byteArray);
        // Unlike the view-based writers, bb.put advanced the position to the end, so it must
        // return to 0 or the write would send nothing.
        bb.rewind();
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static short[] readShortArray(FileChannel fileChannel, int packetCount) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 1);
        fileChannel.read(bb);
        bb.rewind();
        short[] shortArray = new short[packetCount];
        bb.asShortBuffer().get(shortArray);
        cleanupBuffer(bb);
        return shortArray;
    }

    /**
     * Reads packetCount bytes into a new array; the compressed and serializable readers use this
     * after reading the length prefix.
     */
    public static byte[] readByteArray(FileChannel fileChannel, int packetCount) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount);
        fileChannel.read(bb);
        bb.rewind();
        byte[] byteArray = new byte[packetCount];
        bb.get(byteArray);
        cleanupBuffer(bb);
        return byteArray;
    }

    public static int writeDoubleArray(FileChannel fileChannel, double[] doubleArray) throws IOException {
        final int packetCount = doubleArray.length;
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        bb.asDoubleBuffer().put(doubleArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static double[] readDoubleArray(FileChannel fileChannel, int packetCount) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        fileChannel.read(bb);
        bb.rewind();
        double[] doubleArray = new double[packetCount];
        bb.asDoubleBuffer().get(doubleArray);
        cleanupBuffer(bb);
        return doubleArray;
    }

    /**
     * Reads packetCount records of length chars each, one after another, so every string must have
     * been written with the same maxLength.
     */
    public static String[] readStringArray(FileChannel fileChannel, int packetCount, int length) throws IOException {
        String[] stringArray = new String[packetCount];
        for (int i = 0; i < packetCount; i++) {
            stringArray[i] = readString(fileChannel, length);
        }
        return stringArray;
    }

    /**
     * Writes two 0xFF bytes as an end marker; unlike the other writers it uses a heap buffer.
     */
    public static void writeEndOfFile(FileChannel fileChannel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put((byte) 0xFF);
        bb.put((byte) 0xFF);
        // flip sets the limit to the two bytes put and the position back to 0, so exactly two
        // bytes are written.
        bb.flip();

        fileChannel.write(bb);
        bb.clear();
        cleanupBuffer(bb);
    }

    /**
     * Only ShortArray, FloatArray and IntArray are written; any other ArrayInterface writes
     * nothing. No type tag or count is stored, so the reader must know both.
     */
    public static void writeArray(FileChannel fileChannel, ArrayInterface chunkIntnesities) throws IOException {
        if (chunkIntnesities instanceof ShortArray) {
            writeShortArray(fileChannel, ((ShortArray) chunkIntnesities).getArray());
        } else if (chunkIntnesities instanceof FloatArray) {
            writeFloatArray(fileChannel, ((FloatArray) chunkIntnesities).getArray());
        } else if (chunkIntnesities instanceof IntArray) {
            writeIntArray(fileChannel, ((IntArray) chunkIntnesities).getArray());
        }
    }

    /**
     * Every string takes exactly maxLength chars: longer input is cut and shorter input is padded
     * with spaces, so writeString("abc", 5) stores "abc  " as 10 bytes.
     */
    public static void writeString(FileChannel channel, String str, int maxLength) throws IOException {
        final String preparedString;
        if (str.length() > maxLength) {
            preparedString = str.substring(0, maxLength);
        } else {
            StringBuilder stringBuilder = new StringBuilder(str);
            while (stringBuilder.length() < maxLength) {
                stringBuilder.append(" ");
            }
            preparedString = stringBuilder.toString();
        }
        // Two bytes per char, since the char view stores UTF-16 code units.
        final ByteBuffer bb = ByteBuffer.allocateDirect(maxLength << 1);
        bb.asCharBuffer().put(preparedString);
        channel.write(bb);
        cleanupBuffer(bb);
    }

    /**
     * length must match the maxLength used when writing. The trailing trim drops the padding
     * spaces, but it also drops leading or trailing whitespace the original string had.
     */
    public static String readString(FileChannel channel, int length) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocateDirect(length << 1);
        channel.read(bb);
        bb.rewind();
        char[] charArray = new char[length];
        bb.asCharBuffer().get(charArray);
        cleanupBuffer(bb);
        String rawString = new String(charArray);
        return rawString.trim();
    }

    /**
     * Stores the serialized form as an int byte count followed by those bytes, so readSerializable
     * can size its read.
     */
    public static void writeSerializable(FileChannel channel, Serializable serializable) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = new ObjectOutputStream(stream);
        outputStream.writeObject(serializable);
        byte[] bytes = stream.toByteArray();
        int size = bytes.length;
        writeInt(channel, size);
        writeByteArray(channel, bytes);
    }

    /**
     * Returns null and logs a warning when the stored class is not on the classpath; I/O and
     * stream format errors still propagate as IOException.
     */
    public static Serializable readSerializable(FileChannel channel) throws IOException {
        int objectSize = readInt(channel);
        byte[] bytes = readByteArray(channel, objectSize);
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectStream = new ObjectInputStream(stream);
        try {
            Object object = objectStream.readObject();
            return (Serializable) object;
        } catch (ClassNotFoundException e) {
            LOGGER.warn("Cannot deserialize object", e);
            return null;
        }
    }

    /**
     * Every read and write method here passes its buffer to this method only after its last use of
     * that buffer.
     */
    private static void cleanupBuffer(ByteBuffer bb) {
        DirectMemoryCleaner.destroyBuffer(bb);
        //noinspection UnusedAssignment
        bb = null;
    }
}
