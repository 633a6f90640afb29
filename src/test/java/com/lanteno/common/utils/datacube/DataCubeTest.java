/*
 * Checks DataCube's structural operations on the cube from TestCubes.unsorted(). These are adding
 * and removing sheets and attributes, transposing, trimming by id or by position, sorting by id or
 * by a given order, and deep cloning. Cell checks rely on values made of the row id plus the
 * column id divided by 1000. Their expected numbers therefore show which pair of ids a cell must
 * belong to after each operation. The helpers read id and annotation columns as lists so they can
 * be compared with List.of directly.
 */
package com.lanteno.common.utils.datacube;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.TestCubes;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DataCubeTest {

    private static List<?> rowIds(DataCube cube) {
        return cube.getRowsInfo().getIdColumn();
    }

    private static List<?> columnIds(DataCube cube) {
        return cube.getColumnsInfo().getIdColumn();
    }

    private static List<?> rowValues(DataCube cube, String column) {
        return cube.getRowsInfo().getColumn(column).getData();
    }

    @Test
    void sheetsOfOtherDimensionsAreRefusedAndAttributesAreKeptSorted() {
        DataCube cube = TestCubes.unsorted();

        // Every sheet must have the 3x2 shape of the cube, so a 3x3 one is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cube.addSheet("wide", Matrix.factory(int.class, 3, 3)));
        cube.addSheet("flags", Matrix.factory(boolean.class, 3, 2));
        // Sheet names keep insertion order, with the primary sheet first.
        assertEquals(List.of("values", "counts", "flags"), List.copyOf(cube.getSheetNames()));
        assertTrue(cube.removeSheet("flags"));
        // removeSheet reports whether the name was there, so a second removal gives false.
        assertFalse(cube.removeSheet("flags"));

        cube.setAttribute("b", 2);
        cube.setAttribute("a", 1);
        // Attribute keys come back sorted, not in the order they were set.
        assertEquals(List.of("a", "b", "origin"), List.copyOf(cube.getAttributes().keySet()));
        cube.removeAttribute("b");
        assertEquals(List.of("a", "origin"), List.copyOf(cube.getAttributes().keySet()));
    }

    @Test
    void transposeSwapsSheetsContainersAndDataTypes() {
        DataCube transposed = TestCubes.unsorted().transpose();

        assertEquals(List.of(200L, 100L), rowIds(transposed));
        assertEquals(List.of(30L, 10L, 20L), columnIds(transposed));
        assertEquals(2, transposed.getRowCount());
        // Cell (1, 0) after transposing is the old (0, 1): row id 30 with column id 100, which is
        // 30.1.
        assertEquals(30.1, transposed.getSheet("values").getItem(1, 0));
        // Counts cell (0, 1) pairs column id 200 with row id 10, which is 210.
        assertEquals(210, transposed.getSheet("counts").getItem(0, 1));
        assertEquals(LineDataType.SAMPLE, transposed.getRowsDataType());
        assertEquals(LineDataType.GENE, transposed.getColumnsDataType());
        assertEquals("lab", transposed.getAttributes().get("origin"));
    }

    @Test
    void trimByIdsKeepsTheAskedOrderAndTheOtherSideWhole() {
        DataCube cube = TestCubes.unsorted();

        // Rows come back in the order asked for (20, 30), not in the cube's order. Cell (1, 0) is
        // row 30 with column 100, which is 30.1.
        DataCube trimmed = cube.trim(List.of(20L, 30L), List.of(100L));
        assertEquals(List.of(20L, 30L), rowIds(trimmed));
        assertEquals(List.of(100L), columnIds(trimmed));
        assertEquals(30.1, trimmed.getSheet("values").getItem(1, 0));
        assertEquals(List.of(2.0, 3.0), rowValues(trimmed, "score"));
        assertEquals(List.of("A"), trimmed.getColumnsInfo().getColumn("sample").getData());

        // Trimming one side keeps the other whole and in its old order. Counts cell (0, 0) is 10 +
        // 200 = 210.
        DataCube rows = cube.trimByRowIds(List.of(10L));
        assertEquals(List.of(10L), rowIds(rows));
        assertEquals(List.of(200L, 100L), columnIds(rows));
        assertEquals(210, rows.getSheet("counts").getItem(0, 0));

        DataCube columns = cube.trimByColIds(List.of(100L));
        assertEquals(List.of(30L, 10L, 20L), rowIds(columns));
        // Cell (2, 0) is row 20 with column 100, which is 20.1.
        assertEquals(20.1, columns.getSheet("values").getItem(2, 0));
        assertEquals(List.of("A"), columns.getColumnsInfo().getColumn("sample").getData());
    }

    @Test
    void trimByPositionsKeepsMatchingAnnotationsAndRemapsViewIndexes() {
        DataCube cube = TestCubes.unsorted();
        // The view lists row positions, here ids 20, 10, 30.
        cube.setViewIndexes(new int[]{2, 1, 0});

        // Row positions 2 and 0 with column position 1 give ids 20, 30 and 100, in that order.
        DataCube trimmed = cube.trimByIndexes(List.of(2, 0), List.of(1));
        assertEquals(List.of(20L, 30L), rowIds(trimmed));
        assertEquals(30.1, trimmed.getSheet("values").getItem(1, 0));

        // A set that iterates 2, 0: the rows come back ascending and the view keeps its old order, 20 before 30.
        DataCube rows = cube.trimByRowIndexes(new LinkedHashSet<>(List.of(2, 0)));
        assertEquals(List.of(30L, 20L), rowIds(rows));
        assertEquals(List.of(3.0, 2.0), rowValues(rows, "score"));
        // The old view 2, 1, 0 loses position 1 and becomes 2, 0. Renumbered to the new positions
        // (old 0 is now 0, old 2 is now 1), it becomes 1, 0.
        assertEquals(List.of(1, 0), List.of(rows.getViewIndexes()[0], rows.getViewIndexes()[1]));
        assertEquals(2, rows.getViewIndexes().length);
        assertEquals(20L, rowIds(rows).get(rows.getViewIndexes()[0]));
        // A view of fewer rows than are kept still lists its own rows alone: id 20, now at 1.
        cube.setViewIndexes(new int[]{2});
        // Set.of has no defined iteration order, yet the result must be the same.
        assertArrayEquals(new int[]{1}, cube.trimByRowIndexes(Set.of(1, 2)).getViewIndexes());

        // The ids and their annotations stay with their matrix columns: 200 ("B") first.
        DataCube columns = cube.trimByColIndexes(Set.of(0, 1));
        assertEquals(List.of(200L, 100L), columnIds(columns));
        assertEquals(List.of("B", "A"), columns.getColumnsInfo().getColumn("sample").getData());
        // Cell (0, 0) is still row 30 with column 200, which is 30.2.
        assertEquals(30.2, columns.getSheet("values").getItem(0, 0));
    }

    @Test
    void sortByIdsMovesEveryCellAndAnnotationWithItsId() {
        DataCube cube = TestCubes.unsorted();
        // The row ids 30, 10, 20 start out of order.
        assertFalse(cube.isSorted());

        DataCube sorted = cube.sort();

        assertTrue(sorted.isSorted());
        assertEquals(List.of(10L, 20L, 30L), rowIds(sorted));
        assertEquals(List.of(100L, 200L), columnIds(sorted));
        assertEquals(List.of(1.0, 2.0, 3.0), rowValues(sorted, "score"));
        assertEquals("ten", sorted.getRowsInfo().getValueAt(0, "note").toString());
        assertEquals(List.of("A", "B"), sorted.getColumnsInfo().getColumn("sample").getData());
        // Cell (0, 1) is row 10 with column 200, which is 10.2. Counts cell (2, 0) is 30 + 100 =
        // 130.
        assertEquals(10.2, sorted.getSheet("values").getItem(0, 1));
        assertEquals(130, sorted.getSheet("counts").getItem(2, 0));
        // sort returns a new cube and leaves the original in its old order.
        assertEquals(List.of(30L, 10L, 20L), rowIds(cube));
    }

    @Test
    void sortByGivenOrderAppliesItToSheetsAndContainer() {
        DataCube cube = TestCubes.unsorted();

        // The array lists old row positions in their new order: 2, 0, 1 gives ids 20, 30, 10. Cell
        // (0, 0) is then 20.2.
        DataCube rows = cube.sort(new int[]{2, 0, 1});
        assertEquals(List.of(20L, 30L, 10L), rowIds(rows));
        assertEquals(List.of(2.0, 3.0, 1.0), rowValues(rows, "score"));
        assertEquals(20.2, rows.getSheet("values").getItem(0, 0));
        assertEquals(rowIds(rows), rowIds(cube.sortRows(new int[]{2, 0, 1})));

        // The order 1, 0 puts column 100 first. Counts cell (0, 1) is row 30 with column 200,
        // which is 230.
        DataCube columns = cube.sortColumns(new int[]{1, 0});
        assertEquals(List.of(100L, 200L), columnIds(columns));
        assertEquals(List.of("A", "B"), columns.getColumnsInfo().getColumn("sample").getData());
        assertEquals(230, columns.getSheet("counts").getItem(0, 1));
    }

    @Test
    void cloneIsDeep() throws CloneNotSupportedException {
        DataCube cube = TestCubes.unsorted();

        DataCube clone = cube.clone();
        // The clone's sheet cell, annotation value, annotation attribute and id are all changed.
        // The asserts that follow check that none of these changes reaches the original.
        clone.getSheet("values").setItem(0, 0, -1.0);
        clone.getRowsInfo().getColumn("score").getData().set(0, -1.0);
        clone.getRowsInfo().getColumn("score").setAttribute("unit", "g");
        clone.getRowsInfo().getIdColumn().set(0, 99L);

        assertEquals(30.2, cube.getSheet("values").getItem(0, 0));
        assertEquals(3.0, rowValues(cube, "score").get(0));
        assertEquals("mg", cube.getRowsInfo().getColumn("score").getAttributes().get("unit"));
        assertEquals(30L, rowIds(cube).get(0));
        // Plain properties such as the name carry over to the clone.
        assertEquals("cube", clone.getName());
    }
}
