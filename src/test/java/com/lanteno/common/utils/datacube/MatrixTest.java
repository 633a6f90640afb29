/*
 * Tests the matrix types: the factory's choice of a concrete class for each element type, the
 * shared slicing, trimming, shuffling, permuting, growing and transposing operations across six
 * element types, the numeric wrapper, and round trips through Java serialization and Jackson JSON.
 * Fixtures come from filled, a 2 x 3 matrix whose cell (r, c) holds value(r * 3 + c). Each
 * expected slice is therefore written as a list of those indexes, which values turns into typed
 * elements.
 */
package com.lanteno.common.utils.datacube;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatrixTest {

    /**
     * Element types the per-type test loops over; each assertion passes the type name as its
     * message, so a failure names the type.
     */
    private static final List<Class> TYPES = List.of(float.class, double.class, boolean.class, int.class, byte.class, String.class);

    /**
     * Maps an index to an element of the given type. Numbers are cast and strings become "v" plus
     * the index. Booleans are true for 0, 2 and 3, so row 0 reads true, false, true and row 1
     * reads true, false, false.
     */
    private static Object value(Class type, int n) {
        if (type == float.class) return (float) n;
        if (type == double.class) return (double) n;
        if (type == boolean.class) return n == 0 || n == 2 || n == 3;
        if (type == int.class) return n;
        if (type == byte.class) return (byte) n;
        return "v" + n;
    }

    /**
     * 2 x 3, cell (r, c) holding value(r * 3 + c).
     */
    private static Matrix filled(Class type) {
        Matrix matrix = Matrix.factory(type, 2, 3);
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 3; c++) {
                matrix.setItem(r, c, value(type, r * 3 + c));
            }
        }
        return matrix;
    }

    /**
     * Turns indexes into the expected typed array; for example, values(int.class, 2, 5) gives {2,
     * 5}, the content of column 2.
     */
    private static Object[] values(Class type, int... n) {
        Object[] result = new Object[n.length];
        for (int i = 0; i < n.length; i++) {
            result[i] = value(type, n[i]);
        }
        return result;
    }

    @Test
    void factoryGivesEachSupportedTypeAndRefusesOthers() {
        // Both wrapper and primitive class objects are accepted, while long has no matrix type and
        // is refused.
        assertInstanceOf(MatrixFloat.class, Matrix.factory(Float.class, 1, 1));
        assertInstanceOf(MatrixDouble.class, Matrix.factory(double.class, 1, 1));
        assertInstanceOf(MatrixBoolean.class, Matrix.factory(Boolean.class, 1, 1));
        assertInstanceOf(MatrixInt.class, Matrix.factory(int.class, 1, 1));
        assertInstanceOf(MatrixByte.class, Matrix.factory(Byte.class, 1, 1));
        assertInstanceOf(MatrixString.class, Matrix.factory(String.class, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> Matrix.factory(long.class, 1, 1));
    }

    @Test
    void everyTypeSlicesTrimsShufflesPermutesGrowsAndTransposes() throws CloneNotSupportedException {
        for (Class type : TYPES) {
            Matrix matrix = filled(type);
            assertArrayEquals(values(type, 3, 4, 5), matrix.getRowSlice(1), type.getName());
            assertArrayEquals(values(type, 2, 5), matrix.getColumnSlice(2), type.getName());

            // Rows {1, 0} and column {2} keep column 2 with its rows reversed: first cell (1, 2)
            // holding 5, then cell (0, 2) holding 2.
            Matrix trimmed = matrix.trim(new int[]{1, 0}, new int[]{2});
            assertArrayEquals(values(type, 5, 2), trimmed.getColumnSlice(0), type.getName());
            assertArrayEquals(values(type, 3, 4, 5), matrix.trimByRowIndeces(new int[]{1}).getRowSlice(0), type.getName());
            assertArrayEquals(values(type, 1, 0), matrix.trimByColIndeces(new int[]{1, 0}).getRowSlice(0), type.getName());

            // Shuffles change the matrix in place, so they run on a clone, and the later check on
            // matrix shows the clone shares no cells with it. Row order {1, 0} brings 3, 4, 5 to
            // the top, then column order {2, 0, 1} rearranges that row to 5, 3, 4.
            Matrix shuffled = matrix.clone();
            shuffled.shuffleRows(new int[]{1, 0});
            shuffled.shuffleColumns(new int[]{2, 0, 1});
            assertArrayEquals(values(type, 5, 3, 4), shuffled.getRowSlice(0), type.getName());
            assertArrayEquals(values(type, 0, 1, 2), matrix.getRowSlice(0), type.getName());

            Matrix permuted = matrix.clone();
            permuted.premuteRows(new int[]{1, 0});
            assertArrayEquals(values(type, 0, 1, 2), permuted.getRowSlice(1), type.getName());
            // An index list with a repeated entry and more entries than there are rows is refused.
            assertThrows(IllegalArgumentException.class, () -> permuted.premuteRows(new int[]{0, 1, 0}), type.getName());

            Matrix grown = matrix.clone();
            // Two rows are appended after the existing ones, each as wide as the matrix, and the
            // old rows keep their values.
            grown.addEmptyRows(2);
            assertEquals(4, grown.getRowCount(), type.getName());
            assertEquals(3, grown.getRowSlice(3).length, type.getName());
            assertArrayEquals(values(type, 3, 4, 5), grown.getRowSlice(1), type.getName());

            Matrix transposed = matrix.clone();
            // Transposing the 2 x 3 matrix gives 3 rows; row 2 is the former column 2, holding 2
            // and 5.
            transposed.transpose();
            assertEquals(3, transposed.getRowCount(), type.getName());
            assertArrayEquals(values(type, 2, 5), transposed.getRowSlice(2), type.getName());
        }
    }

    @Test
    void wrapperReadsNumbersAndRefusesOtherMatrices() {
        // Cell (1, 2) holds 1 * 3 + 2 = 5, while a matrix of strings is refused as soon as the
        // wrapper is built.
        assertEquals(5, new MatrixWrapper(filled(int.class)).getValue(1, 2));
        assertThrows(IllegalArgumentException.class, () -> new MatrixWrapper(filled(String.class)));
    }

    @Test
    void serializedMatrixIsReadBackFromBytesAndFile(@TempDir File folder) {
        Matrix<Double> matrix = filled(double.class);
        assertArrayEquals(matrix.getMatrix(), Matrix.deserialize(matrix.serialize()).getMatrix());

        File file = new File(folder, "matrix.gz");
        filled(String.class).serialize(file);
        Matrix<String> read = Matrix.deserialize(file);
        assertInstanceOf(MatrixString.class, read);
        assertEquals("v4", read.getItem(1, 1));
    }

    @Test
    void streamHoldingAnotherClassIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            // The Date is written through gzip compression and an object stream. The refusal
            // therefore comes from the class inside, reported as an InvalidClassException wrapped
            // in a RuntimeException.
            out.writeObject(new Date());
        }
        RuntimeException refused = assertThrows(RuntimeException.class, () -> Matrix.deserialize(bytes));
        assertInstanceOf(InvalidClassException.class, refused.getCause());
    }

    @Test
    void jsonIsReadBackAsTheSameClass() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        for (Class type : List.of(double.class, int.class)) {
            Matrix matrix = filled(type);
            // A matrix written from its concrete class and read back through Matrix.class returns
            // as that same class, so the JSON carries enough to choose the subclass.
            Matrix read = mapper.readValue(mapper.writeValueAsString(matrix), Matrix.class);
            assertEquals(matrix.getClass(), read.getClass());
            assertArrayEquals(matrix.getMatrix(), read.getMatrix());
        }
    }
}
