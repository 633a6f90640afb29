/*
 * Checks FileChannelHelper by writing values through the channel of a new temporary file, moving
 * back to position 0 and reading them in the same order. Each test opens its own file before it
 * runs and closes it afterwards. The cases cover sequential writes of single primitives and
 * arrays, writes at given byte offsets, fixed-length strings, serialized objects, compressed
 * arrays and array wrappers. The reads must match the writes exactly, because the channel position
 * is the only state shared between calls.
 */
package com.lanteno.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.common.utils.array.ShortArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChannelHelperTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards.
     */
    @TempDir
    File folder;

    private RandomAccessFile file;
    private FileChannel channel;

    @BeforeEach
    void open() throws IOException {
        file = new RandomAccessFile(new File(folder, "data.bin"), "rw");
        channel = file.getChannel();
    }

    @AfterEach
    void close() throws IOException {
        // Closing the RandomAccessFile also closes the channel taken from it.
        file.close();
    }

    @Test
    void primitivesAndArraysAreReadBackInOrder() throws IOException {
        FileChannelHelper.writeBoolean(channel, true);
        FileChannelHelper.writeBoolean(channel, false);
        FileChannelHelper.writeInt(channel, -7);
        FileChannelHelper.writeLong(channel, 1L << 40);
        FileChannelHelper.writeDouble(channel, 2.5);
        FileChannelHelper.writeByteArray(channel, new byte[]{1, -2});
        FileChannelHelper.writeFloatArray(channel, new float[]{1.5f, -0.25f});
        FileChannelHelper.writeLongArray(channel, new long[]{3, 4});
        FileChannelHelper.writeIntArray(channel, new int[]{5, 6});
        FileChannelHelper.writeShortArray(channel, new short[]{7, 8});
        FileChannelHelper.writeDoubleArray(channel, new double[]{9.5});
        FileChannelHelper.writeEndOfFile(channel);
        // The writes left the position at the end of the data, so the reads start again from byte
        // 0.
        channel.position(0);

        assertTrue(FileChannelHelper.readBoolean(channel));
        assertFalse(FileChannelHelper.readBoolean(channel));
        assertEquals(-7, FileChannelHelper.readInt(channel));
        assertEquals(1L << 40, FileChannelHelper.readLong(channel));
        assertEquals(2.5, FileChannelHelper.readDouble(channel));
        // The byte array is read back one byte at a time, so writeByteArray writes no length
        // before its elements. The float array is likewise read as two separate floats.
        assertEquals(1, FileChannelHelper.readByte(channel));
        assertEquals(-2, FileChannelHelper.readByte(channel));
        assertEquals(1.5f, FileChannelHelper.readFloat(channel));
        assertEquals(-0.25f, FileChannelHelper.readFloat(channel));
        // Plain arrays need their element count supplied on reading, because none is stored.
        assertArrayEquals(new long[]{3, 4}, FileChannelHelper.readLongArray(channel, 2));
        assertArrayEquals(new int[]{5, 6}, FileChannelHelper.readIntArray(channel, 2));
        assertArrayEquals(new short[]{7, 8}, FileChannelHelper.readShortArray(channel, 2));
        assertArrayEquals(new double[]{9.5}, FileChannelHelper.readDoubleArray(channel, 1));
        // The next two bytes after the last array read as -1 and -1: the marker left by
        // writeEndOfFile.
        assertArrayEquals(new byte[]{-1, -1}, FileChannelHelper.readByteArray(channel, 2));
    }

    @Test
    void valuesWrittenAtAPositionLandThere() throws IOException {
        // Six zero ints fill bytes 0 to 23 first, so that every later write at a position lands
        // inside existing data.
        FileChannelHelper.writeIntArray(channel, new int[6]);
        // Offsets are in bytes. The int 11 goes at 0, the ints 12 and 13 at 4 and 8, the float at
        // 12, and the two shorts at 16 and 18.
        FileChannelHelper.writeIntAt(channel, 11, 0);
        FileChannelHelper.writeIntArrayAt(channel, new int[]{12, 13}, 4);
        FileChannelHelper.writeFloatArrayAt(channel, new float[]{1.5f}, 12);
        FileChannelHelper.writeShortArrayAt(channel, new short[]{14, 15}, 16);
        channel.position(0);

        assertArrayEquals(new int[]{11, 12, 13}, FileChannelHelper.readIntArray(channel, 3));
        assertEquals(1.5f, FileChannelHelper.readFloat(channel));
        assertArrayEquals(new short[]{14, 15}, FileChannelHelper.readShortArray(channel, 2));
        // Bytes 20 to 23 were never overwritten and still hold the zero from the first fill.
        assertEquals(0, FileChannelHelper.readInt(channel));
    }

    @Test
    void stringsObjectsCompressedAndWrappedArrays() throws IOException {
        // A string is stored in a fixed number of bytes. "abc" in 5 reads back as "abc", while
        // "abcdefgh" is cut to "abcde".
        FileChannelHelper.writeString(channel, "abc", 5);
        FileChannelHelper.writeString(channel, "abcdefgh", 5);
        FileChannelHelper.writeString(channel, "xy", 2);
        FileChannelHelper.writeSerializable(channel, (java.io.Serializable) List.of("s", 1));
        FileChannelHelper.writeCompressedByteArray(channel, new byte[]{1, 1, 1, 2});
        FileChannelHelper.writeCompressedIntArray(channel, new int[]{100, 100, 7});
        FileChannelHelper.writeCompressedFloatArray(channel, new float[]{0.5f, 0.5f});
        FileChannelHelper.writeCompressedDoubleArray(channel, new double[]{1e300, -1});
        FileChannelHelper.writeArray(channel, new ShortArray(new short[]{1, 2}));
        FileChannelHelper.writeArray(channel, new FloatArray(new float[]{3.5f}));
        FileChannelHelper.writeArray(channel, new IntArray(new int[]{4}));
        channel.position(0);

        assertEquals("abc", FileChannelHelper.readString(channel, 5));
        assertEquals("abcde", FileChannelHelper.readString(channel, 5));
        // A fixed-length string can be read back as a one-element array of strings of that length.
        assertArrayEquals(new String[]{"xy"}, FileChannelHelper.readStringArray(channel, 1, 2));
        // No length is passed here: readSerializable finds the end of the object by itself.
        assertEquals(List.of("s", 1), FileChannelHelper.readSerializable(channel));
        // Compressed arrays carry their own length, so their reads take no count. The test mixes
        // repeated and distinct values, and extreme doubles such as 1e300.
        assertArrayEquals(new byte[]{1, 1, 1, 2}, FileChannelHelper.readCompressedByteArray(channel));
        assertArrayEquals(new int[]{100, 100, 7}, FileChannelHelper.readCompressedIntArray(channel));
        assertArrayEquals(new float[]{0.5f, 0.5f}, FileChannelHelper.readCompressedFloatArray(channel));
        assertArrayEquals(new double[]{1e300, -1}, FileChannelHelper.readCompressedDoubleArray(channel));
        // writeArray writes the wrapped elements the way the plain writers do, without a prefix,
        // so they read back with the plain readers. The one-element IntArray even reads back as a
        // single int.
        assertArrayEquals(new short[]{1, 2}, FileChannelHelper.readShortArray(channel, 2));
        assertArrayEquals(new float[]{3.5f}, FileChannelHelper.readFloatArray(channel, 1));
        assertEquals(4, FileChannelHelper.readInt(channel));
    }
}
