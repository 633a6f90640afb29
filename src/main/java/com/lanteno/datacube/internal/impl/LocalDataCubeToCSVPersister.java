/*
 * Exports a DataCube as delimited text into outDir. Each raw sheet goes to a file named after its
 * sheet key plus ".csv", and the column and row annotation containers go to SampleAnnotations.csv
 * and GeneAnnotations.csv. Every persist overload first writes the sheets through persistMatrices,
 * optionally framing them with annotation labels, then writes both annotation files through
 * persistDataContainer. These lay values out as Object[][] grids and hand them to persistToCSV,
 * which transposes when configured, formats each cell with prepareValue and quotes where needed.
 * persistAsSingleFile instead streams one comma-separated file of row annotations followed by the
 * chosen sheets, and write failures surface as RuntimeException.
 */
package com.lanteno.datacube.internal.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lanteno.common.utils.columnset.DataColumn;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.common.utils.datacube.DataCube;
import com.lanteno.common.utils.datacube.Matrix;
import com.lanteno.datacube.internal.DataCubePersister;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NotImplementedException;
import org.joda.primitives.list.PrimitiveList;

public class LocalDataCubeToCSVPersister implements DataCubePersister {
    /**
     * Shared formatter for numeric cells in prepareValue: US symbols, no grouping and at most six
     * fraction digits, so 1234.5678901 prints as 1234.56789 and 1000000 as 1000000.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.US);
    /**
     * Line terminator of persistToCSV output and one of the characters that force a cell to be
     * quoted; persistAsSingleFile uses BufferedWriter.newLine instead, which follows the platform
     * separator.
     */
    private static final String NEW_LINE = "\n";
    /**
     * Names of the annotation files written beside the sheet files: column info goes to
     * COLUMNS_INFO_CSV and row info to ROWS_INFO_CSV.
     */
    public static final String COLUMNS_INFO_CSV = "SampleAnnotations.csv";
    public static final String ROWS_INFO_CSV = "GeneAnnotations.csv";

    static {
        NUMBER_FORMAT.setMaximumFractionDigits(6);
        NUMBER_FORMAT.setGroupingUsed(false);
    }

    /**
     * Directory receiving every file of the persist overloads; files are created directly in it,
     * and FileWriter overwrites any file of the same name.
     */
    private final File outDir;
    /**
     * Separator used by persistToCSV only; persistAsSingleFile always writes commas.
     */
    private final Delimiter delimiter;
    /**
     * When set, each annotation line gets a second header cell with the simple class name of the
     * column data, and the values start one cell later.
     */
    private final boolean saveAnnotationType;
    /**
     * When set, persistToCSV transposes every grid before writing, so sheet files and annotation
     * files alike are flipped; annotation files then hold one annotation per column instead of one
     * per line.
     */
    private final boolean transpose;

    /**
     * Constructors given fewer arguments fall back to the comma delimiter, no type row and no
     * transposing.
     */
    public LocalDataCubeToCSVPersister(File outDir) {
        this.outDir = outDir;
        this.delimiter = Delimiter.COMA;
        this.saveAnnotationType = false;
        this.transpose = false;
    }

    public LocalDataCubeToCSVPersister(File outDir, boolean saveAnnotationType) {
        this.outDir = outDir;
        this.saveAnnotationType = saveAnnotationType;
        this.delimiter = Delimiter.COMA;
        this.transpose = false;
    }

    public LocalDataCubeToCSVPersister(File outDir, Delimiter delimiter) {
        this.outDir = outDir;
        this.delimiter = delimiter;
        this.saveAnnotationType = false;
        this.transpose = false;
    }

    public LocalDataCubeToCSVPersister(File outDir, Delimiter delimiter, boolean saveAnnotationType) {
        this.outDir = outDir;
        this.delimiter = delimiter;
        this.saveAnnotationType = saveAnnotationType;
        this.transpose = false;
    }

    public LocalDataCubeToCSVPersister(File outDir, Delimiter delimiter, boolean saveAnnotationType, boolean transpose) {
        this.outDir = outDir;
        this.delimiter = delimiter;
        this.saveAnnotationType = saveAnnotationType;
        this.transpose = transpose;
    }

    @Override
    public void persist(DataCube dataCube) {
        // Empty name sets mean no filtering, so every annotation column of both containers is
        // written.
        persist(dataCube, Sets.newHashSet(), Sets.newHashSet());
    }

    /**
     * Sheets are written bare, without row or column labels. The column-info file is filtered by
     * columnAnnotationColumnNames and the row-info file by rowAnnotationColumnNames; an empty set
     * writes all columns.
     */
    public void persist(DataCube dataCube, Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames) {
        try {
            persistMatrices(dataCube.getRawSheets(), outDir);
            persistDataContainer(dataCube.getColumnsInfo(), columnAnnotationColumnNames, new File(outDir, COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), rowAnnotationColumnNames, new File(outDir, ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new RuntimeException("Export to csv failed", e);
        }
    }

    /**
     * Each sheet is framed by the given annotation columns, rows as leading label cells and
     * columns as leading header lines, while both annotation files are written unfiltered.
     */
    public void persist(DataCube dataCube, List<DataColumn> rows, List<DataColumn> columns) {
        try {
            persistMatrices(dataCube.getRawSheets(), rows, columns, outDir);
            persistDataContainer(dataCube.getColumnsInfo(), Sets.newHashSet(), new File(outDir, COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), Sets.newHashSet(), new File(outDir, ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new RuntimeException("Export to csv failed", e);
        }
    }

    public void persist(DataCube dataCube, List<DataColumn> rows, List<DataColumn> columns, Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames) {
        try {
            persistMatrices(dataCube.getRawSheets(), rows, columns, outDir);
            persistDataContainer(dataCube.getColumnsInfo(), columnAnnotationColumnNames, new File(outDir, COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), rowAnnotationColumnNames, new File(outDir, ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new RuntimeException("Export to csv failed", e);
        }
    }

    /**
     * rowID and columnID each name one annotation column that labels the sheets; the wrapper lists
     * filter the annotation files and may transform their data before it is written.
     */
    public void persist(DataCube dataCube, List<AnnotationWrapper> rows, List<AnnotationWrapper> columns, String rowID, String columnID) {
        List<DataColumn> localRows = Lists.newArrayList();
        localRows.add(dataCube.getRowsInfo().getColumn(rowID));
        List<DataColumn> localColumns = Lists.newArrayList();
        localColumns.add(dataCube.getColumnsInfo().getColumn(columnID));
        try {
            persistMatrices(dataCube.getRawSheets(), localRows, localColumns, outDir);
            persistDataContainer(dataCube.getColumnsInfo(), columns, new File(outDir, COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), rows, new File(outDir, ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new RuntimeException("Export to csv failed", e);
        }
    }

    public void persistAsSingleFile(DataCube dataCube, File targetFile, List<String> sheetsToExport, String columnAsHeader) {
        // A null or empty selection exports every sheet, in the order getSheetNames returns them.
        if (sheetsToExport == null || sheetsToExport.isEmpty()) {
            sheetsToExport = new ArrayList<>(dataCube.getSheetNames());
        }

        FileWriter fstream = null;
        try {
            fstream = new FileWriter(targetFile);
            BufferedWriter out = new BufferedWriter(fstream);

            DataContainer rowsInfo = dataCube.getRowsInfo();
            DataContainer columnsInfo = dataCube.getColumnsInfo();
            // write first row with all row annotation names.
            List<DataColumn> dataColumns = rowsInfo.getDataColumns();

            // The header line starts with one cell per row annotation name; every cell here and
            // below is quoted and followed by a comma, so each line ends with a trailing comma.
            for (DataColumn dataColumn : dataColumns) {
                String columnName = dataColumn.getName();
                out.write(wrapWithQuotes(columnName) + Delimiter.COMA.getLabel());
            }

            // write whole first row: row annotations + sample columns.
            for (String sheetName : sheetsToExport) {
                // write sheet name
                for (int i = 0; i < columnsInfo.getRowCount(); i++) {
                    // For a columnAsHeader value S1 and sheet raw this gives "S1 (""raw"")", the
                    // inner quotes doubled.
                    String columnHeader = wrapWithQuotes(new StringBuilder(columnsInfo.getValueAt(i, columnAsHeader).toString())
                            .append(" (").append(wrapWithQuotes(sheetName)).append(")").toString());
                    columnHeader += Delimiter.COMA.getLabel();
                    out.write(columnHeader);
                }
            }

            // Line i takes row i of the row annotations and row i of each selected sheet, so
            // annotation and sheet values of the same row index land on the same line.
            int rows = dataCube.getRowCount();
            // write other rows
            for (int i = 0; i < rows; i++) {
                // The line break comes before each data line, so the header stays the first line
                // and the file has no trailing line break.
                out.newLine();
                // row annotations
                for (int j = 0; j < rowsInfo.getColumnCount(); j++) {
                    // Cells here are turned to text with toString and quoted unconditionally,
                    // without the number formatting of prepareValue.
                    out.write(wrapWithQuotes(rowsInfo.getValueAt(i, j).toString()) + Delimiter.COMA.getLabel());
                }
                // row values
                for (String sheetName : sheetsToExport) {

                    Matrix sheet = dataCube.getSheet(sheetName);
                    for (int j = 0; j < sheet.getColumnCount(); j++) {
                        out.write(wrapWithQuotes(String.valueOf(sheet.getItem(i, j))) + Delimiter.COMA.getLabel());
                    }
                }
            }

            // Closing the buffered writer also closes fstream; the closeQuietly in finally covers
            // the path where a write threw before these lines.
            out.flush();
            out.close();
            fstream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any write failure surfaces as an unchecked exception, as in persist.
            throw new RuntimeException("Export to csv failed");
        } finally {
            IOUtils.closeQuietly(fstream);
        }

    }

    /**
     * Quotes a value CSV-style, doubling any inner quote: a"b becomes "a""b".
     */
    private static String wrapWithQuotes(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    @Override
    public DataCube readAll() {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube read(SortedSet<Long> rowIds, SortedSet<Long> columnIds) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube readTrimmedByIndexes(@Nullable List<Integer> rowIndexes, @Nullable List<Integer> columnIndexes, boolean readMatrices) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public int[] readSortedIndexes() {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube read(int startRowIndex, int endRowIndex) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube readTrimmed(SortedSet<Long> rowIds, SortedSet<Long> columnIds) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube readAll(Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames, boolean readMatrices) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube read(SortedSet<Long> rowIds, SortedSet<Long> columnIds, Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames, boolean readMatrices) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube read(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube readTrimmed(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube read(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds, boolean readMatrices) {
        throw new NotImplementedException("Method not implemented yet");
    }

    @Override
    public DataCube readTrimmed(@Nullable List<Long> rowIds, @Nullable List<Long> columnIds, boolean readMatrices) {
        throw new NotImplementedException("Method not implemented yet");
    }

    /**
     * Writes each sheet as is, one file per key in the map's insertion order; the file name is the
     * key plus .csv.
     */
    private void persistMatrices(LinkedHashMap<String, Matrix> matrices, File outDir) throws IOException {
        for (String key : matrices.keySet()) {
            File outFile = new File(outDir, key + ".csv");
            Object[][] values = matrices.get(key).getMatrix();
            persistToCSV(values, outFile);
        }
    }

    private void persistMatrices(LinkedHashMap<String, Matrix> matrices, List<DataColumn> rows, List<DataColumn> columns, File outDir) throws IOException {
        for (String key : matrices.keySet()) {
            File outFile = new File(outDir, key + ".csv");
            Matrix matrix = matrices.get(key);
            Object[][] matrixValues = matrix.getMatrix();

            int columnCount = matrix.getColumnCount();
            int rowCount = matrix.getRowCount();
            Object[][] resultValues = new Object[rowCount + columns.size()][columnCount + rows.size()];

            for (int i = 0; i < columns.size(); i++) {
                DataColumn dataColumn = columns.get(i);
                Object[] data = new Object[dataColumn.size()];
                data = dataColumn.getData().toArray(data);
                // Column annotation i fills header line i after the label cells; its length must
                // not exceed the sheet column count or arraycopy throws.
                System.arraycopy(data, 0, resultValues[i], rows.size(), data.length);
            }

            for (int i = 0; i < rows.size(); i++) {
                DataColumn dataColumn = rows.get(i);
                PrimitiveList data = dataColumn.getData();
                for (int j = 0; j < dataColumn.size(); j++) {
                    // Row annotation i becomes label column i, value j going to grid line j below
                    // the header lines.
                    resultValues[j + columns.size()][i] = data.get(j);
                }
            }

            // Sheet rows fill the lower-right block, shifted down by the header lines and right by
            // the label columns.
            for (int i = 0; i < rowCount; i++) {
                System.arraycopy(matrixValues[i], 0, resultValues[i + columns.size()], rows.size(), columnCount);
            }

            persistToCSV(resultValues, outFile);
        }

    }

    /**
     * Turns bare names into wrappers and delegates; the output order still follows the container's
     * column order, not the set's iteration order.
     */
    private void persistDataContainer(DataContainer dataContainer, Set<String> annotationNames, File outFile) throws IOException {
        List<AnnotationWrapper> annotations = new LinkedList<>();
        for (String annotationName : annotationNames) {
            annotations.add(new AnnotationWrapper(annotationName));
        }
        persistDataContainer(dataContainer, annotations, outFile);
    }

    /**
     * Builds one inner array per written annotation column: its name, the type name if
     * saveAnnotationType, then one cell per container row. Since persistToCSV writes inner arrays
     * as lines, each annotation becomes a line unless transpose is set. A column is kept when no
     * wrappers are given or when a wrapper's name equals the column name.
     */
    private void persistDataContainer(DataContainer dataContainer, List<AnnotationWrapper> annotations, File outFile) throws IOException {
        Object[][] values;
        // Cells per annotation: data rows plus one header cell, or two with the type row; 5 rows
        // with saveAnnotationType give 7.
        int rowCount = saveAnnotationType ? dataContainer.getRowCount() + 2 : dataContainer.getRowCount() + 1;
        boolean checkAnnotationNames;
        if (annotations == null || annotations.isEmpty()) {
            values = new Object[dataContainer.getColumnCount()][rowCount];
            checkAnnotationNames = false;
        } else {
            // Filtered output is sized by the wrapper count; a wrapper naming no container column
            // leaves a trailing array all null, written as a line of empty cells.
            values = new Object[annotations.size()][rowCount];
            checkAnnotationNames = true;
        }

        int index = 0;
        // Starts true and is never changed when not filtering, so every column passes; when
        // filtering, the wrapper loop leaves it true only if some wrapper matched this column.
        boolean containsAnnotation = true;
        for (int i = 0; i < dataContainer.getColumnCount(); i++) {
            DataColumn dataColumn = dataContainer.getColumn(i);
            if (checkAnnotationNames) {
                for (AnnotationWrapper wrapper : annotations) {
                    if (wrapper.getAnnotationName().equals(dataColumn.getName())) {
                        containsAnnotation = true;
                        if (wrapper.getTransformer() != null) {
                            // setData replaces the data inside the cube's own container, so the
                            // transformed values remain there after the export.
                            dataColumn.setData(wrapper.getTransformer().transform(dataColumn.getData()));
                        }
                        break;
                    } else {
                        containsAnnotation = false;
                    }
                }
            }
            if (containsAnnotation) {
                // Name and type cells are written only while handling row 0, so a container with
                // no rows leaves its header cells empty too.
                for (int j = 0; j < dataContainer.getRowCount(); j++) {
                    // Unfiltered columns keep their container index; filtered ones are packed by
                    // index in container order.
                    if (annotations == null || annotations.isEmpty()) {
                        addValue(values, dataColumn, i, j);
                    } else {
                        addValue(values, dataColumn, index, j);
                    }

                }
                index++;
            }
        }
        persistToCSV(values, outFile);
    }

    /**
     * Values are shifted down by one header cell, or by two when the type is saved. The header
     * cells are filled while handling row 0.
     */
    private void addValue(Object[][] values, DataColumn dataColumn, int columnIndex, int rowIndex) {
        if (rowIndex == 0) {
            values[columnIndex][rowIndex] = dataColumn.getName();
        }
        if (rowIndex == 0 && saveAnnotationType) {
            // A column with no data class gets an empty type cell.
            values[columnIndex][1] = dataColumn.getDataClass() == null ? null : dataColumn.getDataClass().getSimpleName();
        }
        if (dataColumn.getData() == null) {
            return; // a column of no data leaves its value cells empty
        }
        if (saveAnnotationType) {
            values[columnIndex][rowIndex + 2] = dataColumn.getData().get(rowIndex);
        } else {
            values[columnIndex][rowIndex + 1] = dataColumn.getData().get(rowIndex);
        }
    }

    /**
     * Overwrites outFile and writes each inner array as one line. Every value, including the last,
     * is followed by the delimiter. A value holding the delimiter, a quote or a line break is quoted.
     */
    private void persistToCSV(Object[][] values, File outFile) throws IOException {
        // Transposing happens before writing, so each original inner array becomes a column of the
        // file.
        if (transpose) {
            values = transposeMatrix(values);
        }
        BufferedWriter out = null;
        try {
            FileWriter fileWriter = new FileWriter(outFile);
            out = new BufferedWriter(fileWriter);
            for (Object[] valueArray : values) {
                for (Object value : valueArray) {
                    String prepared = prepareValue(value);
                    // Quoting is triggered by the configured delimiter, a double quote or \n; any
                    // other text is written bare.
                    boolean quote = prepared.contains(delimiter.getLabel()) || prepared.contains("\"") || prepared.contains(NEW_LINE);
                    out.write(quote ? wrapWithQuotes(prepared) : prepared);
                    out.write(delimiter.getLabel());
                }
                out.write(NEW_LINE);
            }
        } finally {
            // Closing the BufferedWriter also closes the FileWriter beneath it.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Renders one cell: null and NaN become empty, every number is widened to double and printed
     * through NUMBER_FORMAT, strings are trimmed or normalized as below, and any other object uses
     * toString. Integer 42 gives 42 and 0.1234567 gives 0.123457.
     */
    public String prepareValue(Object value) {

        if (value == null) {
            return "";
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            double number = ((Number) value).doubleValue();
            value = Double.isNaN(number) ? "" : NUMBER_FORMAT.format(number);
        } else if (value.getClass() == String.class) {
            try {
                // A string with a comma that, spaces aside, is a number written in the
                // default-locale format is re-emitted in US form. Under a US default, "1,234.5"
                // becomes 1234.5. Any other text, such as "1,5" or "12 Main St, Springfield" under
                // a US default, falls back to the trimmed string.
                if (value.toString().contains(",")) {
                    String stripped = value.toString().replace(" ", "");
                    // Parsing uses the JVM default locale, unlike the fixed US output format.
                    NumberFormat format = NumberFormat.getNumberInstance();
                    double number = format.parse(stripped).doubleValue();
                    // Lifting the fraction limit keeps the round-trip check below from rounding
                    // away digits the input had.
                    format.setMaximumFractionDigits(Integer.MAX_VALUE);
                    // The parsed number must print back exactly as the stripped input: parse stops
                    // at the first character it cannot read, so under a US default "1,234abc" is
                    // rejected here, as is "1,234.50" since it reformats as 1,234.5.
                    if (!format.format(number).equals(stripped)) {
                        throw new ParseException(stripped, 0);
                    }
                    value = Double.isNaN(number) ? "" : NUMBER_FORMAT.format(number);
                } else {
                    value = ((String) value).trim();
                }
            } catch (ParseException ignore) {
                value = ((String) value).trim();
            }
        }
        return value.toString();
    }

    private Object[][] transposeMatrix(Object[][] matrix) {
        // The result is sized from the first inner array, so all inner arrays must be that long
        // and the outer array must not be empty; a 3x7 grid becomes 7x3.
        Object[][] temp = new Object[matrix[0].length][matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++) {
                temp[j][i] = matrix[i][j];
            }
        }
        return temp;
    }

}
