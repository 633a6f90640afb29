/*
 * Tests the folder persister: a cube written by persist is read back by a fresh persister over the
 * same folder, so each read depends only on the files. The cube from TestCubes.unsorted comes back
 * with rows sorted by id as 10, 20, 30 and columns as 100, 200. Cells can be told apart by value;
 * for example, row 20, column 100 of "values" holds 20.1. Reads come in two kinds: read keeps
 * every row and column and leaves lines not asked for at zero or empty text. readTrimmed and
 * readTrimmedByIndexes return only the asked lines, in the asked order.
 */
package com.lanteno.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.TestCubes;
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.columnset.IdentityDataContainer;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.LineDataType;
import com.lanteno.datacube.impl.LongText;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDataCubePersisterTest {

    /**
     * JUnit gives each test a fresh empty folder, so persisted files never carry over between
     * tests.
     */
    @TempDir
    File folder;

    @Test
    void persistedCubeIsReadBackSortedWithEveryValueAtItsId() {
        DataCube cube = TestCubes.unsorted();
        // A column whose data is null must come back with null data, as checked further down.
        cube.getRowsInfo().addColumn(new DataColumn("empty", null));
        new LocalDataCubePersister(folder).persist(cube);

        // A new persister over the same folder is used, so nothing held by the writing instance
        // can help the read.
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
        // The long text column keeps its LongText class and its declared length of 300.
        assertEquals(LongText.class, note.getDataClass());
        assertEquals(300, note.getDataTypeLength());
        assertEquals("ten", note.getData().get(0).toString());
        assertEquals("thirty", read.getRowsInfo().getValueAt(2, "note").toString());
        assertEquals(List.of("A", "B"), read.getColumnsInfo().getColumn("sample").getData());
        assertNull(read.getRowsInfo().getColumn("empty").getData());
        assertEquals("lab", read.getAttributes().get("origin"));
        assertEquals(LineDataType.GENE, read.getRowsDataType());
        assertEquals(LineDataType.SAMPLE, read.getColumnsDataType());
        // No view indexes were persisted, so none are read.
        assertNull(read.getViewIndexes());
    }

    /**
     * The test cube, with a column holding no data, persisted with view indexes 2, 0, 1: rows 10,
     * 20, 30 and columns 100, 200.
     */
    private LocalDataCubePersister persisted() {
        DataCube cube = TestCubes.unsorted();
        cube.getRowsInfo().addColumn(new DataColumn("empty", null));
        cube.setViewIndexes(new int[]{2, 0, 1});
        new LocalDataCubePersister(folder).persist(cube);
        return new LocalDataCubePersister(folder);
    }

    private static List<?> values(DataCube cube, String column) {
        return cube.getRowsInfo().getColumn(column).getData();
    }

    @Test
    void readsByIdsGiveFullSizeCubesHoldingTheAskedValues() {
        LocalDataCubePersister persister = persisted();

        // Only cell (20, 200) is asked for, yet all three rows and both columns come back. Other
        // cells hold 0.0 in the double sheet and 0 in the int sheet; row annotations not asked for
        // hold 0.0 and column annotations hold empty text.
        DataCube bySets = persister.read(new TreeSet<>(Set.of(20L)), new TreeSet<>(Set.of(200L)));
        assertEquals(List.of(10L, 20L, 30L), bySets.getRowsInfo().getIdColumn());
        assertEquals(20.2, bySets.getSheet("values").getItem(1, 1));
        assertEquals(0.0, bySets.getSheet("values").getItem(1, 0));
        assertEquals(0, bySets.getSheet("counts").getItem(0, 1));
        assertEquals(List.of(0.0, 2.0, 0.0), values(bySets, "score"));
        assertEquals("twenty", bySets.getRowsInfo().getValueAt(1, "note").toString());
        assertEquals(List.of("", "B"), bySets.getColumnsInfo().getColumn("sample").getData());

        // Null column ids mean every column, so row 30 gets both its values while row 10 stays at
        // zero.
        DataCube byLists = persister.read(List.of(30L), null);
        assertEquals(30.1, byLists.getSheet("values").getItem(2, 0));
        assertEquals(230, byLists.getSheet("counts").getItem(2, 1));
        assertEquals(0.0, byLists.getSheet("values").getItem(0, 0));

        // With false, no sheet is read and the cube stays empty, while annotations are still
        // filled for the asked ids.
        DataCube withoutMatrices = persister.read(List.of(30L), List.of(100L), false);
        assertTrue(withoutMatrices.isEmpty());
        assertEquals(List.of(0.0, 0.0, 3.0), values(withoutMatrices, "score"));

        // Reads sorted positions 1 and 2, which are ids 20 and 30, across both columns. Row 10
        // stays at zero, and the persisted view indexes come back.
        DataCube range = persister.read(1, 3);
        assertEquals(20.1, range.getSheet("values").getItem(1, 0));
        assertEquals(30.2, range.getSheet("values").getItem(2, 1));
        assertEquals(0.0, range.getSheet("values").getItem(0, 1));
        assertEquals(List.of(0.0, 2.0, 3.0), values(range, "score"));
        assertArrayEquals(new int[]{2, 0, 1}, range.getViewIndexes());
    }

    @Test
    void trimmedReadsGiveExactlyTheAskedLinesInTheAskedOrder() {
        LocalDataCubePersister persister = persisted();

        // Rows come back as asked, 30 before 10, with only column 200; for example, the counts
        // cell for row 10 and column 200 is 210.
        DataCube trimmed = persister.readTrimmed(List.of(30L, 10L), List.of(200L));
        assertEquals(List.of(30L, 10L), trimmed.getRowsInfo().getIdColumn());
        assertEquals(List.of(200L), trimmed.getColumnsInfo().getIdColumn());
        assertEquals(30.2, trimmed.getSheet("values").getItem(0, 0));
        assertEquals(210, trimmed.getSheet("counts").getItem(1, 0));
        assertEquals(List.of(3.0, 1.0), values(trimmed, "score"));
        assertEquals(List.of("B"), trimmed.getColumnsInfo().getColumn("sample").getData());

        // Null for both arguments means every row and column, and the cast picks the list
        // overload.
        DataCube all = persister.readTrimmed((List<Long>) null, null);
        assertEquals(3, all.getRowCount());
        assertEquals(20.1, all.getSheet("values").getItem(1, 0));

        DataCube bySets = persister.readTrimmed(new TreeSet<>(Set.of(20L)), null);
        assertEquals(List.of(20L), bySets.getRowsInfo().getIdColumn());
        assertEquals(220, bySets.getSheet("counts").getItem(0, 1));

        DataCube withoutMatrices = persister.readTrimmed(List.of(20L), null, false);
        assertTrue(withoutMatrices.isEmpty());
        assertEquals(List.of(2.0), values(withoutMatrices, "score"));

        // Indexes point into the sorted order: rows 2 and 0 are ids 30 and 10, and column 1 is id
        // 200, so cell (1, 0) holds 10.2.
        DataCube byIndexes = persister.readTrimmedByIndexes(List.of(2, 0), List.of(1), true);
        assertEquals(List.of(30L, 10L), byIndexes.getRowsInfo().getIdColumn());
        assertEquals(10.2, byIndexes.getSheet("values").getItem(1, 0));
        assertEquals("ten", byIndexes.getRowsInfo().getValueAt(1, "note").toString());
    }

    @Test
    void chosenAnnotationColumnsAreReadWithTheirOwnAttributes() {
        LocalDataCubePersister persister = persisted();

        // Only the named annotation columns are read, note on rows and sample on columns, each
        // with the attributes it was persisted with.
        DataCube chosen = persister.readAll(Set.of("note"), Set.of("sample"), false);
        assertTrue(chosen.isEmpty());
        DataColumn note = (DataColumn) chosen.getRowsInfo().getDataOnlyColumns().get(0);
        assertEquals(1, chosen.getRowsInfo().getDataOnlyColumns().size());
        assertEquals("note", note.getName());
        assertEquals(Map.of("kind", "text"), note.getAttributes());
        assertEquals(Map.of("group", 7), chosen.getColumnsInfo().getColumn("sample").getAttributes());

        // Combines both selections: row 10 only, every column, only the note annotation, and
        // sheets included. Row 10 therefore has its values, while row 20 stays at zero.
        DataCube part = persister.read(new TreeSet<>(Set.of(10L)), null, Set.of("note"), null, true);
        assertEquals(1, part.getRowsInfo().getDataOnlyColumns().size());
        assertEquals(Map.of("kind", "text"), part.getRowsInfo().getColumn("note").getAttributes());
        assertEquals("ten", part.getRowsInfo().getValueAt(0, "note").toString());
        assertEquals(10.2, part.getSheet("values").getItem(0, 1));
        assertEquals(0.0, part.getSheet("values").getItem(1, 1));
    }

    @Test
    void gridsViewIndexesAndAMissingFile() throws Exception {
        LocalDataCubePersister persister = persisted();
        // The view indexes set in persisted() are read back on their own.
        assertArrayEquals(new int[]{2, 0, 1}, persister.readSortedIndexes());

        // The row grid file can be read directly and yields an identity container holding the
        // sorted row ids.
        DataContainer grid = new NewGridDataCubeHandler(AnnotationEntity.class)
                .readGrid(new File(folder, LocalDataCubePersister.ROW_GRID_FILENAME));
        assertInstanceOf(IdentityDataContainer.class, grid);
        assertEquals(List.of(10L, 20L, 30L), grid.getIdColumn());

        // Reading leaves no file open.
        long open = openFiles();
        persister.readAll();
        persister.readSortedIndexes();
        assertEquals(open, openFiles());

        // Without the metadata file, the folder no longer reads as a cube and readAll refuses it.
        assertTrue(new File(folder, LocalDataCubePersister.METADATA_FILENAME).delete());
        assertThrows(IllegalArgumentException.class, persister::readAll);
    }

    /**
     * Counts this process's open file descriptors by listing /proc/self/fd, a path found on Linux.
     */
    private static long openFiles() throws IOException {
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.count();
        }
    }
}
