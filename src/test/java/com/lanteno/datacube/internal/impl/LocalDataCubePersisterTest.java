package com.lanteno.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteno.TestCubes;
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.LineDataType;
import com.lanteno.datacube.impl.LongText;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDataCubePersisterTest {

    @TempDir
    File folder;

    @Test
    void persistedCubeIsReadBackSortedWithEveryValueAtItsId() {
        new LocalDataCubePersister(folder).persist(TestCubes.unsorted());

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
