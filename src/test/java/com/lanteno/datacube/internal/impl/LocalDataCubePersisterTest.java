package com.lanteno.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.columnset.IdentityDataContainer;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.LineDataType;
import com.lanteno.common.utils.datacube.Matrix;
import com.lanteno.datacube.impl.LongText;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongTextList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDataCubePersisterTest {

    @TempDir
    File folder;

    /**
     * Rows 30, 10, 20 and columns 200, 100: cell (row id r, column id c) holds r + c / 1000.
     */
    static DataCube unsortedCube() {
        long[] rowIds = {30, 10, 20};
        long[] colIds = {200, 100};
        Matrix values = Matrix.factory(double.class, 3, 2);
        Matrix counts = Matrix.factory(int.class, 3, 2);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 2; c++) {
                values.setItem(r, c, rowIds[r] + colIds[c] / 1000.0);
                counts.setItem(r, c, (int) (rowIds[r] + colIds[c]));
            }
        }
        DataContainer rows = new IdentityDataContainer();
        rows.getIdColumn().addAll(new long[]{30, 10, 20});
        DataColumn score = new DataColumn("score", new ArrayDoubleList(new double[]{3.0, 1.0, 2.0}));
        score.setAttribute("unit", "mg");
        rows.addColumn(score);
        ArrayLongTextList notes = new ArrayLongTextList();
        notes.addAll(Arrays.asList(new LongText("thirty"), new LongText("ten"), new LongText("twenty")));
        DataColumn note = new DataColumn("note", notes);
        note.setDataTypeLength(300);
        rows.addColumn(note);
        DataContainer columns = new IdentityDataContainer();
        columns.getIdColumn().addAll(new long[]{200, 100});
        ArrayObjectList<String> names = new ArrayObjectList<>();
        names.addAll(Arrays.asList("B", "A"));
        columns.addColumn(new DataColumn("sample", names));

        DataCube cube = new DataCube(values, "values", rows, columns);
        cube.addSheet("counts", counts);
        cube.setName("cube");
        cube.setAttribute("origin", "lab");
        cube.setRowsDataType(LineDataType.GENE);
        cube.setColumnsDataType(LineDataType.SAMPLE);
        return cube;
    }

    @Test
    void persistedCubeIsReadBackSortedWithEveryValueAtItsId() {
        new LocalDataCubePersister(folder).persist(unsortedCube());

        DataCube read = new LocalDataCubePersister(folder).readAll();

        assertEquals("cube", read.getName());
        assertEquals(List.of(10L, 20L, 30L), read.getRowsInfo().getIdColumn());
        assertEquals(List.of(100L, 200L), read.getColumnsInfo().getIdColumn());
        assertEquals(List.of("values", "counts"), List.copyOf(read.getSheetNames()));
        assertEquals(20.1, read.getSheet("values").getItem(1, 0));
        assertEquals(30.2, read.getSheet("values").getItem(2, 1));
        assertEquals(220, read.getSheet("counts").getItem(1, 1));
        assertEquals(List.of(1.0, 2.0, 3.0), read.getRowsInfo().getColumn("score").getData());
        assertEquals("mg", read.getRowsInfo().getColumn("score").getAttributes().get("unit"));
        DataColumn note = read.getRowsInfo().getColumn("note");
        assertEquals(LongText.class, note.getDataClass());
        assertEquals(300, note.getDataTypeLength());
        assertEquals("ten", note.getData().get(0).toString());
        assertEquals("thirty", read.getRowsInfo().getValueAt(2, "note").toString());
        assertEquals(List.of("A", "B"), read.getColumnsInfo().getColumn("sample").getData());
        assertEquals("lab", read.getAttributes().get("origin"));
        assertEquals(LineDataType.GENE, read.getRowsDataType());
        assertEquals(LineDataType.SAMPLE, read.getColumnsDataType());
        assertNull(read.getViewIndexes());
    }
}
