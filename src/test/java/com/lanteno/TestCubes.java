/*
 * Builds a small DataCube whose ids are deliberately out of order, as the starting point for the
 * cube tests. It has a 3x2 "values" sheet of doubles and a "counts" sheet of ints. Row and column
 * containers carry annotation columns with their own attributes. The cube also gets a name, a cube
 * attribute and line data types. Each call builds a new cube, so a test may change its copy
 * freely.
 */
package com.lanteno;

import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.columnset.IdentityDataContainer;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.LineDataType;
import com.lanteno.common.utils.datacube.Matrix;
import com.lanteno.datacube.impl.LongText;

import java.util.Arrays;

import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayLongTextList;
import org.joda.primitives.list.impl.ArrayObjectList;

/**
 * The cube the tests start from.
 */
public class TestCubes {

    /**
     * Rows 30, 10, 20 and columns 200, 100: cell (row id r, column id c) holds r + c / 1000.
     */
    public static DataCube unsorted() {
        long[] rowIds = {30, 10, 20};
        long[] colIds = {200, 100};
        Matrix values = Matrix.factory(double.class, 3, 2);
        Matrix counts = Matrix.factory(int.class, 3, 2);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 2; c++) {
                // The integer part is the row id and the thousandths are the column id. For
                // example, row 30 and column 200 give 30 + 0.2 = 30.2, and row 10 and column 100
                // give 10.1. A cell that moved with the wrong id therefore shows at once.
                values.setItem(r, c, rowIds[r] + colIds[c] / 1000.0);
                // The counts are the sum of both ids: 30 + 200 = 230 and 10 + 200 = 210.
                counts.setItem(r, c, (int) (rowIds[r] + colIds[c]));
            }
        }
        DataContainer rows = new IdentityDataContainer();
        // The ids are listed in the same order as rowIds, so matrix row i belongs to the i-th id.
        rows.getIdColumn().addAll(new long[]{30, 10, 20});
        // Each score is its row id divided by ten (3.0 for 30, 1.0 for 10, 2.0 for 20), so it
        // shows whether annotations move with their ids.
        DataColumn score = new DataColumn("score", new ArrayDoubleList(new double[]{3.0, 1.0, 2.0}));
        score.setAttribute("unit", "mg");
        rows.addColumn(score);
        ArrayLongTextList notes = new ArrayLongTextList();
        notes.addAll(Arrays.asList(new LongText("thirty"), new LongText("ten"), new LongText("twenty")));
        DataColumn note = new DataColumn("note", notes);
        note.setDataTypeLength(300);
        note.setAttribute("kind", "text");
        rows.addColumn(note);
        DataContainer columns = new IdentityDataContainer();
        columns.getIdColumn().addAll(new long[]{200, 100});
        ArrayObjectList<String> names = new ArrayObjectList<>();
        // The names pair with column ids in order: B for 200 and A for 100. Sorting by id should
        // therefore also give A, B.
        names.addAll(Arrays.asList("B", "A"));
        DataColumn sample = new DataColumn("sample", names);
        sample.setAttribute("group", 7);
        columns.addColumn(sample);

        DataCube cube = new DataCube(values, "values", rows, columns);
        cube.addSheet("counts", counts);
        cube.setName("cube");
        cube.setAttribute("origin", "lab");
        cube.setRowsDataType(LineDataType.GENE);
        cube.setColumnsDataType(LineDataType.SAMPLE);
        return cube;
    }
}
