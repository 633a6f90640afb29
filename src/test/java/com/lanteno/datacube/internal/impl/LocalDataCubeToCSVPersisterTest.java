/*
 * Tests CSV export: persist writes one file per sheet, named after the sheet, plus a rows-info
 * file and a columns-info file holding one annotation per line, ID first. Rows and columns keep
 * the cube's own order, 30, 10, 20 and 200, 100, and every line ends with the delimiter. The tests
 * cover quoting, the delimiter, an added type field, transposing, framing matrices with annotation
 * values, choosing and transforming annotation columns, a single-file form, and how single values
 * are prepared.
 */
package com.lanteno.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.TestCubes;
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.datacube.DataCube;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.primitives.list.impl.ArrayDoubleList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDataCubeToCSVPersisterTest {

    @TempDir
    File folder;

    private String read(String name) throws IOException {
        return Files.readString(new File(folder, name).toPath());
    }

    @Test
    void persistWritesOneFilePerSheetAndAnnotationLines() throws IOException {
        new LocalDataCubeToCSVPersister(folder).persist(TestCubes.unsorted());

        assertEquals("30.2,30.1,\n10.2,10.1,\n20.2,20.1,\n", read("values.csv"));
        assertEquals("230,130,\n210,110,\n220,120,\n", read("counts.csv"));
        // Annotation numbers are written without a fraction, so score 3.0 appears as 3.
        assertEquals("ID,30,10,20,\nscore,3,1,2,\nnote,thirty,ten,twenty,\n", read(LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        assertEquals("ID,200,100,\nsample,B,A,\n", read(LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));

        File missing = new File(folder, "missing");
        // A target folder that does not exist makes persist fail with a RuntimeException.
        assertThrows(RuntimeException.class, () -> new LocalDataCubeToCSVPersister(missing).persist(TestCubes.unsorted()));
    }

    @Test
    void textHoldingTheDelimiterIsQuotedAndAColumnOfNoDataIsLeftEmpty() throws IOException {
        DataCube cube = TestCubes.unsorted();
        cube.getColumnsInfo().getColumn("sample").getData().set(0, "B, \"b\"");
        cube.getRowsInfo().addColumn(new DataColumn("empty", null));

        new LocalDataCubeToCSVPersister(folder, true).persist(cube);
        // The flag adds a type field after each name. A value holding the delimiter and quotes is
        // quoted, with its inner quotes doubled.
        assertEquals("ID,Long,200,100,\nsample,String,\"B, \"\"b\"\"\",A,\n", read(LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
        // A column with no data still gets its line: the name, then empty fields for the type and
        // for all three rows.
        assertTrue(read(LocalDataCubeToCSVPersister.ROWS_INFO_CSV).endsWith("\nempty,,,,,\n"));
    }

    @Test
    void delimiterAnnotationTypesAndTranspose() throws IOException {
        // Types are written as simple class names, and the tab delimiter applies to the sheet
        // files as well.
        new LocalDataCubeToCSVPersister(folder, Delimiter.TAB, true).persist(TestCubes.unsorted());
        assertEquals("ID\tLong\t30\t10\t20\t\nscore\tDouble\t3\t1\t2\t\nnote\tLongText\tthirty\tten\ttwenty\t\n",
                read(LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        assertEquals("230\t130\t\n210\t110\t\n220\t120\t\n", read("counts.csv"));

        // The last flag transposes the output: each sheet line holds one column's values, and
        // columns info gets one line per column id.
        new LocalDataCubeToCSVPersister(folder, Delimiter.SEMICOLON, false, true).persist(TestCubes.unsorted());
        assertEquals("30.2;10.2;20.2;\n30.1;10.1;20.1;\n", read("values.csv"));
        assertEquals("ID;sample;\n200;B;\n100;A;\n", read(LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
    }

    @Test
    void matricesAreFramedByTheGivenAnnotationColumns() throws IOException {
        DataCube cube = TestCubes.unsorted();
        List<DataColumn> rows = List.of(cube.getRowsInfo().getColumn("score"));
        List<DataColumn> columns = List.of(cube.getColumnsInfo().getColumn("sample"));

        // Matrices get a header line of sample values behind an empty corner field, and each row
        // starts with its score. The info files are written as before.
        new LocalDataCubeToCSVPersister(folder).persist(cube, rows, columns);
        assertEquals(",B,A,\n3,230,130,\n1,210,110,\n2,220,120,\n", read("counts.csv"));
        assertEquals("ID,200,100,\nsample,B,A,\n", read(LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));

        // The name sets choose which annotation columns reach the info files, and the ID line is
        // left out.
        new LocalDataCubeToCSVPersister(folder).persist(cube, rows, columns, Set.of("note"), Set.of("sample"));
        assertEquals("note,thirty,ten,twenty,\n", read(LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        assertEquals("sample,B,A,\n", read(LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
    }

    @Test
    void wrappersChooseAndTransformAnnotationColumns() throws IOException {
        // Transforms the score column by doubling each value into a new list.
        AnnotationWrapper doubled = new AnnotationWrapper("score", data -> {
            ArrayDoubleList result = new ArrayDoubleList();
            for (Object value : data) {
                result.add((Double) value * 2);
            }
            return result;
        });

        // The last two arguments choose which annotation labels the matrix rows and which labels
        // the matrix columns.
        new LocalDataCubeToCSVPersister(folder).persist(TestCubes.unsorted(),
                List.of(new AnnotationWrapper("note"), doubled), List.of(new AnnotationWrapper("sample")),
                DataContainer.ID_COLUMN_NAME, "sample");

        // The info file keeps the cube's column order, score before note, rather than the order of
        // the wrapper list. Score is doubled, so 3 becomes 6.
        assertEquals("score,6,2,4,\nnote,thirty,ten,twenty,\n", read(LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        assertEquals("sample,B,A,\n", read(LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
        assertEquals(",B,A,\n30,30.2,30.1,\n10,10.2,10.1,\n20,20.2,20.1,\n", read("values.csv"));
    }

    @Test
    void singleFileHoldsAHeaderAndOneLinePerRow() throws IOException {
        File target = new File(folder, "single.csv");
        LocalDataCubeToCSVPersister persister = new LocalDataCubeToCSVPersister(folder);

        // Every field is quoted, and matrix headers are the column's sample value plus the sheet
        // name in doubled quotes. Doubles print with a fraction, such as 3.0, and no newline
        // follows the last line.
        persister.persistAsSingleFile(TestCubes.unsorted(), target, List.of("counts"), "sample");
        assertEquals("\"ID\",\"score\",\"note\",\"B (\"\"counts\"\")\",\"A (\"\"counts\"\")\","
                + "\n\"30\",\"3.0\",\"thirty\",\"230\",\"130\","
                + "\n\"10\",\"1.0\",\"ten\",\"210\",\"110\","
                + "\n\"20\",\"2.0\",\"twenty\",\"220\",\"120\",", Files.readString(target.toPath()));

        // A null sheet list writes every sheet, values before counts, giving four matrix fields
        // per row.
        persister.persistAsSingleFile(TestCubes.unsorted(), target, null, DataContainer.ID_COLUMN_NAME);
        List<String> lines = Files.readAllLines(target.toPath());
        assertEquals(4, lines.size());
        assertEquals("\"30\",\"3.0\",\"thirty\",\"30.2\",\"30.1\",\"230\",\"130\",", lines.get(1));
    }

    @Test
    void prepareValueFormatsNumbersAndRereadsNumbersWithCommas() {
        // prepareValue follows the default locale, so the test fixes it to US and restores it in
        // finally.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            LocalDataCubeToCSVPersister persister = new LocalDataCubeToCSVPersister(folder);
            // Null and NaN become empty, and doubles are written rounded to six decimal places.
            assertEquals("", persister.prepareValue(null));
            assertEquals("", persister.prepareValue(Double.NaN));
            assertEquals("1234567.123457", persister.prepareValue(1234567.1234567));
            // A number written with a grouping comma and spaces is reread and written plainly,
            // while other text is only trimmed.
            assertEquals("1234.5", persister.prepareValue("1, 234.5"));
            assertEquals("a,b", persister.prepareValue(" a,b "));
            // Only a whole number in the locale's form is rewritten.
            assertEquals("a, b", persister.prepareValue("a, b"));
            assertEquals("12 Main St, Springfield", persister.prepareValue("12 Main St, Springfield"));
            assertEquals("1,5", persister.prepareValue("1,5"));
            assertEquals("text", persister.prepareValue(" text "));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
