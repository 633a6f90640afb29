/*
 * Tests the persister that writes a cube into one zip archive: the archive holds the metadata
 * entry at its root and chunk entries under the chunks subfolder. The cube reads back whole,
 * trimmed, or as annotations only. The second test checks that a cube with no sheets also survives
 * the round trip.
 */
package com.lanteno.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.TestCubes;
import com.lanteno.common.utils.datacube.DataCube;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipDataCubePersisterTest {

    @Test
    void cubeIsPersistedToOneArchiveAndReadBackWholeAndInPart(@TempDir File folder) throws Exception {
        File archive = new File(folder, "cube.zip");
        ZipDataCubePersister persister = new ZipDataCubePersister(archive);
        persister.persist(TestCubes.unsorted());

        try (ZipFile zip = new ZipFile(archive)) {
            assertTrue(zip.getEntry(LocalDataCubePersister.METADATA_FILENAME) != null);
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().startsWith(LocalDataCubePersister.CHUNKS_SUBFOLDER_NAME + "/")));
        }

        DataCube all = persister.readAll();
        assertEquals("cube", all.getName());
        assertEquals(List.of(10L, 20L, 30L), all.getRowsInfo().getIdColumn());
        assertEquals(30.2, all.getSheet("values").getItem(2, 1));
        assertEquals(120, all.getSheet("counts").getItem(1, 0));
        assertEquals("twenty", all.getRowsInfo().getValueAt(1, "note").toString());
        assertEquals(Map.of("group", 7), all.getColumnsInfo().getColumn("sample").getAttributes());

        // Asks for row 30 only, with columns 100 and 200; cell (0, 0) is row 30, column 100,
        // holding 30.1.
        DataCube part = persister.readTrimmed(List.of(30L), List.of(100L, 200L));
        assertEquals(List.of(30L), part.getRowsInfo().getIdColumn());
        assertEquals(30.1, part.getSheet("values").getItem(0, 0));
        assertEquals(List.of(3.0), part.getRowsInfo().getColumn("score").getData());

        // No row annotation names, only sample on columns, and no sheets.
        DataCube columns = persister.readAll(Set.of(), Set.of("sample"), false);
        assertTrue(columns.isEmpty());
        assertEquals(List.of("A", "B"), columns.getColumnsInfo().getColumn("sample").getData());
    }

    @Test
    void cubeWithoutSheetsIsReadBackFromTheArchive(@TempDir File folder) throws Exception {
        ZipDataCubePersister full = new ZipDataCubePersister(new File(folder, "full.zip"));
        full.persist(TestCubes.unsorted());
        // Reading with sheets off gives a cube holding only ids and the named annotations, which
        // is then persisted on its own.
        DataCube annotations = full.readAll(Set.of("score", "note"), Set.of("sample"), false);

        ZipDataCubePersister persister = new ZipDataCubePersister(new File(folder, "annotations.zip"));
        persister.persist(annotations);
        DataCube read = persister.readAll();

        // Sheets stay absent after the round trip, while ids and annotation values survive.
        assertTrue(read.isEmpty());
        assertEquals(List.of(10L, 20L, 30L), read.getRowsInfo().getIdColumn());
        assertEquals("twenty", read.getRowsInfo().getValueAt(1, "note").toString());
        assertEquals(List.of("A", "B"), read.getColumnsInfo().getColumn("sample").getData());
    }
}
