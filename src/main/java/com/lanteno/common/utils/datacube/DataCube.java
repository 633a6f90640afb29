/*
 * Holds one or more equally sized named matrices (sheets) that share a row metadata container and
 * a column metadata container, plus a name, row and column line data types, sorted string
 * attributes and an optional array of view row indexes. Row and column counts come from the first
 * sheet, or from the containers' id columns when there are no sheets, and addSheet, setRowsInfo
 * and setColumnsInfo check new parts against those counts. Trim, transpose and sort operations
 * return a new cube and leave this one unchanged; trimByRowIndexes and trimByColIndexes can
 * instead return this cube itself. In the trims, sheets are built first and metadata is set
 * afterwards, so its size check runs against the new dimensions. Ids held in the containers are
 * turned into matrix positions through getIndexForId.
 */
package com.lanteno.common.utils.datacube;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanteno.common.utils.columnset.DataContainer;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.primitives.list.PrimitiveList;

@JsonIgnoreProperties({"empty", "columnCount", "rowCount", "sheetNames", "sheetMatrix", "singleSheet"})
@JsonTypeInfo(
		use = JsonTypeInfo.Id.CLASS
		, include = JsonTypeInfo.As.PROPERTY
		, property = "@class")
public class DataCube<RowType extends AnnotationEntity, ColType extends AnnotationEntity> implements Serializable, Cloneable, Comparable<DataCube> {

	private static final long serialVersionUID = 1L;
	
	public static final String DEFAULT_SHEET_NAME = "DefaultSheet";
	
	// Sheets in insertion order; the first one defines the cube's row and column counts. JSON
	// reads and writes it as a String-to-Matrix map.
	@JsonDeserialize(as=HashMap.class, keyAs=String.class, contentAs=Matrix.class)
	@JsonSerialize(as=HashMap.class, keyAs=String.class, contentAs=Matrix.class)
	protected final LinkedHashMap<String, Matrix> dataSheets;
	
	// Row metadata kept in step with sheet rows by position; its id column supplies the row ids
	// used by the id-based trims.
	protected DataContainer<RowType> rowsInfo;
	
	// Column metadata whose row count must equal the cube's column count, as setColumnsInfo
	// checks; its id column supplies the column ids.
	protected DataContainer<ColType> columnsInfo;
	
	protected String name = "Default";

	protected LineDataType rowsDataType;
	
	protected LineDataType columnsDataType;
	
	// Kept sorted by key; trims, transpose and clone copy the entries across with putAll, so the
	// values themselves are shared.
	protected SortedMap<String, Serializable> attributes = Maps.newTreeMap();

    // Optional list of row positions into the sheets; setViewIndexes stores the given array
    // itself, so cubes built from this one can share the same array.
    protected int[] viewIndexes = null;

	public DataCube() {
		dataSheets = new LinkedHashMap<String, Matrix>();
	}
	
	public DataCube(String name) {
		this();
		setName(name);
	}
		
	public DataCube(Matrix matrix) {
		this(matrix, (DataContainer<RowType>)null, (DataContainer<ColType>)null);
	}

    public DataCube(String name, Matrix matrix) {
        this(matrix, (DataContainer<RowType>)null, (DataContainer<ColType>)null);
        setName(name);
    }
	
	public DataCube(Matrix matrix, String sheetName) {
		this(matrix, sheetName, (DataContainer<RowType>)null, (DataContainer<ColType>)null);
	}
	
	public DataCube(Matrix matrix, DataContainer<RowType> rowsInfo, DataContainer<ColType> columnsInfo) {
		this(matrix, DEFAULT_SHEET_NAME, rowsInfo, columnsInfo);
	}

    public DataCube(String name, Matrix matrix, DataContainer<RowType> rowsInfo, DataContainer<ColType> columnsInfo) {
        this(matrix, DEFAULT_SHEET_NAME, rowsInfo, columnsInfo);
        setName(name);
    }

	public DataCube(Matrix matrix, String sheetName, DataContainer<RowType> rowsInfo, DataContainer<ColType> columnsInfo) {
		this();
		this.rowsInfo = rowsInfo;
		this.columnsInfo = columnsInfo;
		addSheet(sheetName, matrix);
	}

	public DataCube(Class type, int rowCount, int columnCount) {
		this(type, (String)null, rowCount, columnCount);
	}
	
	public DataCube(Class[] types, int rowCount, int columnCount) {
		this(types, (String[])null, rowCount, columnCount);
	}
	
	public DataCube(Class type, String sheetName, int rowCount, int columnCount) {
		this(type, sheetName, rowCount, columnCount, null, null);
	}
	
	public DataCube(Class[] types, String[] sheetNames, int rowCount, int columnCount) {
		this(types, sheetNames, rowCount, columnCount, null, null);
	}
	
	public DataCube(Class type, String sheetName, int rowCount, int columnCount, DataContainer<RowType> rowsInfo, DataContainer<ColType> columnsInfo) {
		this(new Class[] {type}, new String[] {sheetName}, rowCount, columnCount, rowsInfo, columnsInfo);
	}

	// Builds one sheet per type, all with the same size; without names they become "Sheet 0",
	// "Sheet 1" and so on. Sheets are put straight into the map, and the metadata is set only
	// afterwards so its size is checked against them.
	public DataCube(Class[] types, String[] sheetNames, int rowCount, int columnCount, DataContainer<RowType> rowsInfo, DataContainer<ColType> columnsInfo) {
		this();
		for (int i = 0; i < types.length; i++) {
			String sheetName = sheetNames == null ? "Sheet " + i : sheetNames[i];
			Matrix sheet = Matrix.factory(types[i], rowCount, columnCount);
			dataSheets.put(sheetName, sheet);
		}
		setRowsInfo(rowsInfo);
		setColumnsInfo(columnsInfo);
	}
	
	// Returns an immutable copy, so changes must go through setAttribute and removeAttribute; both
	// of those reject null keys, and setAttribute also rejects null values.
	public SortedMap<String, Serializable> getAttributes() {
		return ImmutableSortedMap.copyOf(attributes);
	}
	
	public void setAttribute(String name, Serializable value) {
		Preconditions.checkNotNull(name);
		Preconditions.checkNotNull(value);
		attributes.put(name, value);
	}
	
	public void removeAttribute(String name) {
		Preconditions.checkNotNull(name);
		attributes.remove(name);
	}
	
	
	
	public DataContainer<RowType> getRowsInfo() {
		return rowsInfo;
	}
	
	public DataContainer<ColType> getColumnsInfo() {
		return columnsInfo;
	}
	
	public void setRowsInfo(DataContainer<RowType> rowsInfo) {
		// Only a non-empty container is checked, and only once sheets exist; for example, a 5-row
		// container on a 4-row cube throws, while an empty container is accepted on a cube of any
		// size.
		if (rowsInfo != null && rowsInfo.getRowCount() != 0 && !dataSheets.isEmpty() && getRowCount() != rowsInfo.getRowCount())
			throw new IllegalArgumentException("Invalid rowsInfo size");
		this.rowsInfo = rowsInfo;
	}
	
	public void setColumnsInfo(DataContainer<ColType> columnsInfo) {
        // A cube with zero columns accepts columnsInfo of any size.
        boolean dataMatrixIsNotEmpty = getColumnCount() != 0;
		// The cube's column count is compared with the container's row count, because the
		// container holds one row per cube column.
		if (columnsInfo != null && columnsInfo.getColumnCount() != 0 && !dataSheets.isEmpty()
                && getColumnCount() != columnsInfo.getRowCount() && dataMatrixIsNotEmpty)
			throw new IllegalArgumentException("Invalid columnsInfo size");
		this.columnsInfo = columnsInfo;
	}
	
	// Live map; sheets put here directly skip the dimension check in addSheet.
	public LinkedHashMap<String, Matrix> getRawSheets() {
		return dataSheets;
	}
	
	// Live key view in insertion order, so removing from it removes the sheet.
	public Set<String> getSheetNames() {
		return dataSheets.keySet();
	}
	
	public Collection<Matrix> getSheetMatrix() {
		return dataSheets.values();
	}
	
	public <T> Matrix<T> getSheet(String sheetName) {
		return dataSheets.get(sheetName);
	}
		
	// First sheet in insertion order, or null when there are none; the cast is unchecked.
	public <T> Matrix<T> getSingleSheet() {
		Collection<Matrix> matrix = getSheetMatrix();
		return matrix.isEmpty() ? null : (Matrix<T>)matrix.iterator().next();
	}

	public void addSheet(String sheetName, Matrix sheet) {
		// The first sheet can have any size; each later sheet must match it, for example a 3x4
		// sheet added to a 3x5 cube throws. An existing name is replaced, but only after the same
		// check.
		if (!dataSheets.isEmpty() && (sheet.getRowCount() != getRowCount() || sheet.getColumnCount() != getColumnCount()))
			throw new IllegalArgumentException("Invalid matrix dimensions");
		dataSheets.put(sheetName, sheet);
	}
	
	public boolean removeSheet(String sheetName) {
		return dataSheets.remove(sheetName) != null;
	}
	
	public boolean isEmpty() {
		return dataSheets.isEmpty();
	}
	
	// Falls back to the row id column size when there are no sheets, and to 0 when rowsInfo is
	// also null.
	public int getRowCount() {
		if (!dataSheets.isEmpty()) {
			return dataSheets.values().iterator().next().getRowCount();
		}
		return rowsInfo != null ? rowsInfo.getIdColumn().size() : 0;
	}

	// Same rule as getRowCount, using the column container's id column.
	public int getColumnCount() {
		if (!dataSheets.isEmpty()) {
			return dataSheets.values().iterator().next().getColumnCount();
		}
		return columnsInfo != null ? columnsInfo.getIdColumn().size() : 0;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LineDataType getRowsDataType() {
		return rowsDataType;
	}

	public void setRowsDataType(LineDataType rowsDataType) {
		this.rowsDataType = rowsDataType;
	}

	public LineDataType getColumnsDataType() {
		return columnsDataType;
	}

	public void setColumnsDataType(LineDataType columnsDataType) {
		this.columnsDataType = columnsDataType;
	}	
	
	// Swaps the metadata and data types and transposes a clone of each sheet; the cloned
	// containers are set before any sheet is added, so no size check applies, and both containers
	// must be non-null for cloneDataContainer.
	public DataCube transpose() {
		DataContainer rowInfo = cloneDataContainer(getColumnsInfo());
		DataContainer colInfo = cloneDataContainer(getRowsInfo());
		DataCube dataCube = new DataCube(getName());
		dataCube.setRowsInfo(rowInfo);
		dataCube.setColumnsInfo(colInfo);
		for (String matrixName : dataSheets.keySet()) {
			Matrix matrix = dataSheets.get(matrixName);
			dataCube.addSheet(matrixName, transposeMatrix(matrix));
		}
		dataCube.setColumnsDataType(getRowsDataType());
		dataCube.setRowsDataType(getColumnsDataType());
		dataCube.attributes.putAll(attributes);
		return dataCube;
	}

	// Turns the checked clone failure into an unchecked exception so callers such as transpose
	// need no throws clause.
	private <T extends AnnotationEntity> DataContainer<T> cloneDataContainer(DataContainer<T> dataContainer){
		try {
			return dataContainer.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot clone data container");
		}
	}

	// Transposes a copy so the source sheet is left untouched.
	private <T> Matrix<T> transposeMatrix(Matrix<T> matrix){
		try {
			Matrix<T> clone = matrix.clone();
			clone.transpose();
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException("Cannot clone matrix");
		}
	}


	@Deprecated
	public DataCube<RowType, ColType> trim(SortedSet<Long> rowIds, SortedSet<Long> columnIds) {
		return  trim(Lists.newArrayList(rowIds), Lists.newArrayList(columnIds));
	}

    // Keeps the given column ids in the given order; null keeps every column. Rows are left as
    // they are, so the rows container is cloned whole while the columns container is trimmed by
    // id.
    public DataCube<RowType, ColType> trimByColIds(List<Long> columnIds) {
        if (columnIds == null) {
            columnIds = Lists.newArrayList(columnsInfo.getIdColumn());
        }
        DataCube<RowType, ColType> trimmedCube = new DataCube<RowType, ColType>(getName());
        trimmedCube.setRowsDataType(rowsDataType);
        trimmedCube.setColumnsDataType(columnsDataType);
        trimmedCube.setViewIndexes(viewIndexes);

        // Lists.transform gives a lazy view, so getIndexForId runs each time the list is read,
        // which here is once per sheet.
        List<Integer> colIndexes = Lists.transform(new ArrayList<>(columnIds), new Function<Long, Integer>() {
            @Override
            public Integer apply(Long id) {
                return DataCube.this.columnsInfo.getIndexForId(id);
            }
        });

        for (String sheetName : dataSheets.keySet()) {
            Integer[] colIndexesArray = colIndexes.toArray(new Integer[colIndexes.size()]);
            Matrix trimmedMatrix = dataSheets.get(sheetName).trimByColIndeces(ArrayUtils.toPrimitive(colIndexesArray));
            trimmedCube.addSheet(sheetName, trimmedMatrix);
        }
        try {
            // Set after the sheets are added, so the size check compares it with the trimmed
            // sheets.
            trimmedCube.setRowsInfo(rowsInfo.clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        trimmedCube.setColumnsInfo(columnsInfo.trim(columnIds));

        trimmedCube.attributes.putAll(attributes);
        return trimmedCube;
    }


    // Mirror of trimByColIds for rows: the sheets and rowsInfo are trimmed by id, and columnsInfo
    // is cloned unchanged.
    public DataCube<RowType, ColType> trimByRowIds(List<Long> rowIds) {
        if (rowIds == null) {
            rowIds = Lists.newArrayList(rowsInfo.getIdColumn());
        }
        DataCube<RowType, ColType> trimmedCube = new DataCube<RowType, ColType>(getName());
        trimmedCube.setRowsDataType(rowsDataType);
        trimmedCube.setColumnsDataType(columnsDataType);
        trimmedCube.setViewIndexes(viewIndexes);

        List<Integer> rowIndexes = Lists.transform(new ArrayList<>(rowIds), new Function<Long, Integer>() {
            @Override
            public Integer apply(Long id) {
                return DataCube.this.rowsInfo.getIndexForId(id);
            }
        });

        for (String sheetName : dataSheets.keySet()) {
            Integer[] rowIndexesArray = rowIndexes.toArray(new Integer[rowIndexes.size()]);
            Matrix trimmedMatrix = dataSheets.get(sheetName).trimByRowIndeces(ArrayUtils.toPrimitive(rowIndexesArray));
            trimmedCube.addSheet(sheetName, trimmedMatrix);
        }

        trimmedCube.setRowsInfo(rowsInfo.trim(rowIds));

        try {
            trimmedCube.setColumnsInfo(columnsInfo.clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        trimmedCube.attributes.putAll(attributes);
        return trimmedCube;
    }

    // Keeps the given row positions in ascending order whatever the set's order; null keeps every
    // row. viewIndexes is remapped to the new positions rather than copied.
    public DataCube<RowType, ColType> trimByRowIndexes(Set<Integer> rowIndexes) {
        List<Integer> rowIndexList;
        if (rowIndexes == null) {
            int rowCount = this.getRowCount();
            rowIndexList = new ArrayList<Integer>(rowCount);
            for (int index = 0; index < rowCount; index++) {
                rowIndexList.add(index);
            }
        } else{
            int maxIndex = Integer.MIN_VALUE;
            int minIndex = Integer.MAX_VALUE;
            // A set holding as many indexes as there are rows, with minimum 0 and maximum count-1,
            // must hold every index; for 3 rows, {0,1,2} gives 0 and 2+1 == 3, so this same
            // instance is returned.
            if(rowIndexes.size() == rowsInfo.getIdColumn().size()){
                for(Integer rowIndex : rowIndexes){
                    if(rowIndex < minIndex){
                        minIndex = rowIndex;
                    }
                    if(rowIndex > maxIndex){
                        maxIndex = rowIndex;
                    }
                }
                if(minIndex == 0 && maxIndex + 1 == rowsInfo.getIdColumn().size()){
                    return this;
                }
            }
            // Sorting is needed both for the output row order and for the binary searches further
            // down.
            rowIndexList = Lists.newArrayList(rowIndexes);
            Collections.sort(rowIndexList);
        }
        DataCube<RowType, ColType> trimmedCube = new DataCube<RowType, ColType>(getName());
        trimmedCube.setRowsDataType(rowsDataType);
        trimmedCube.setColumnsDataType(columnsDataType);

        Integer[] rowIndexIndexesArray = rowIndexList.toArray(new Integer[rowIndexList.size()]);
        int[] rowIndexesInPrimtiveArr = ArrayUtils.toPrimitive(rowIndexIndexesArray);
        for (String sheetName : dataSheets.keySet()) {
            Matrix trimmedMatrix = dataSheets.get(sheetName).trimByRowIndeces(rowIndexesInPrimtiveArr);
            trimmedCube.addSheet(sheetName, trimmedMatrix);
        }

        try {
            trimmedCube.setColumnsInfo(columnsInfo.clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // Set after the sheets, so its size is checked against the trimmed row count.
        trimmedCube.setRowsInfo(rowsInfo.trimByIndices(rowIndexIndexesArray));




        // Worked example: kept rows [1,3,4] and viewIndexes [4,0,3]; 0 was dropped, leaving [4,3],
        // and binary search in [1,3,4] gives new view indexes [2,1].
        int[] oldIndexesInTrimmedList = new int[rowIndexList.size()];
        int newIndexCounter = 0;
        if(viewIndexes != null) {
            // keep only the view indexes that survive the trim
            for (int i = 0; i < viewIndexes.length; i++) {
                int oldIndex = viewIndexes[i];
                if (Arrays.binarySearch(rowIndexesInPrimtiveArr, oldIndex) >= 0) {
                    oldIndexesInTrimmedList[newIndexCounter] = oldIndex;
                    newIndexCounter++;
                }
            }
            // a view may list fewer rows than are kept
            oldIndexesInTrimmedList = Arrays.copyOf(oldIndexesInTrimmedList, newIndexCounter);

            // map each kept old index to its position among the kept rows, which stay ascending
            int[] newViewIndexes = new int[oldIndexesInTrimmedList.length];
            for(int i = 0; i < oldIndexesInTrimmedList.length; i++){
                newViewIndexes[i] = Arrays.binarySearch(rowIndexesInPrimtiveArr, oldIndexesInTrimmedList[i]);
            }

            trimmedCube.setViewIndexes(newViewIndexes);
        }
        trimmedCube.attributes.putAll(attributes);
        return trimmedCube;
    }

    // Column counterpart of trimByRowIndexes: the given positions are kept in ascending order,
    // null keeps every column, and the view indexes are passed on unchanged because rows are not
    // affected.
    public DataCube<RowType, ColType> trimByColIndexes(Set<Integer> colIndexes) {
        List<Integer> colIndexList;
        if (colIndexes == null) {
            int colCount = this.getColumnCount();
            colIndexList = new ArrayList<Integer>(colCount);
            for (int index = 0; index < colCount; index++) {
                colIndexList.add(index);
            }
        } else {
            // Possible early return when the set's size equals the number of column ids.
            if(colIndexes.size() == columnsInfo.getIdColumn().size()){
                int maxIndex = Integer.MIN_VALUE;
                int minIndex = Integer.MAX_VALUE;
                for(Integer colIndex : colIndexes){
                    if(colIndex < minIndex){
                        minIndex = colIndex;
                    }
                    if(colIndex > maxIndex){
                        maxIndex = colIndex;
                    }
                    if(minIndex == 0 && maxIndex == columnsInfo.getIdColumn().size()){
                        return this;
                    }
                }
            }
            // Sorting fixes the column order of the result, whatever order the set iterates in.
            colIndexList = Lists.newArrayList(colIndexes);
            Collections.sort(colIndexList);
        }
        DataCube<RowType, ColType> trimmedCube = new DataCube<RowType, ColType>(getName());
        trimmedCube.setRowsDataType(rowsDataType);
        trimmedCube.setColumnsDataType(columnsDataType);
        trimmedCube.setViewIndexes(viewIndexes);

        for (String sheetName : dataSheets.keySet()) {
            Integer[] colIndexesArray = colIndexList.toArray(new Integer[colIndexList.size()]);
            Matrix trimmedMatrix = dataSheets.get(sheetName).trimByColIndeces(ArrayUtils.toPrimitive(colIndexesArray));
            trimmedCube.addSheet(sheetName, trimmedMatrix);
        }
        try {
            trimmedCube.setRowsInfo(rowsInfo.clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // The columns container is trimmed by id, so the kept positions are first turned into ids
        // through its id column.
        List<Long> columnIds = transformListOfIndexesIntoListOfIds(colIndexList, columnsInfo);
        trimmedCube.setColumnsInfo(columnsInfo.trim(columnIds));

        trimmedCube.attributes.putAll(attributes);
        return trimmedCube;
    }


    
    
	// Keeps rows and columns by id, in the order of the given lists; null for either list keeps
	// all of that dimension.
	public DataCube<RowType, ColType> trim(List<Long> rowIds, List<Long> columnIds) {
        if(rowIds == null){
            rowIds = Lists.newArrayList(rowsInfo.getIdColumn());
        }
        if(columnIds == null){
            columnIds = Lists.newArrayList(columnsInfo.getIdColumn());
        }


        List<Integer> rowIndexes = Lists.transform(new ArrayList<>(rowIds), new Function<Long, Integer>() {
            @Override
            public Integer apply(Long id) {
                return DataCube.this.rowsInfo.getIndexForId(id);
            }
        });
        List<Integer> colIndexes = Lists.transform(new ArrayList<>(columnIds), new Function<Long, Integer>() {
            @Override
            public Integer apply(Long id) {
                return DataCube.this.columnsInfo.getIndexForId(id);
            }
        });

        return getTrimmedDataCube(rowIndexes, colIndexes, rowIds, columnIds);
	}

    // Keeps rows and columns by position, in the order given; null means every position, counted
    // from each container's row count. The positions are turned into ids so the containers can be
    // trimmed by id.
    public DataCube<RowType, ColType> trimByIndexes(List<Integer> rowIndexes, List<Integer> colIndexes) {
        if (rowIndexes == null) {
            rowIndexes = Lists.newLinkedList();
            int i = 0;
            while (i < rowsInfo.getRowCount()) {
                rowIndexes.add(i);
                i++;
            }
        }
        if (colIndexes == null) {
            colIndexes = Lists.newLinkedList();
            int i = 0;
            while (i < columnsInfo.getRowCount()) {
                colIndexes.add(i);
                i++;
            }
        }

        // Each index must be valid in the id column, since get is called for it without a range
        // check.
        List<Long> rowIds = Lists.newLinkedList();
        PrimitiveList<Long> rowIdColumn = rowsInfo.getIdColumn();
        for (int rowIndex : rowIndexes) {
            rowIds.add(rowIdColumn.get(rowIndex));
        }

        List<Long> columnIds = Lists.newLinkedList();
        PrimitiveList<Long> columnIdColumn = columnsInfo.getIdColumn();
        for (int columnIndex : colIndexes) {
            columnIds.add(columnIdColumn.get(columnIndex));
        }
        return getTrimmedDataCube(rowIndexes, colIndexes, rowIds, columnIds);
    }

    // Shared end step of trim and trimByIndexes; the index lists and id lists must describe the
    // same rows and columns in the same order, or the sheets and metadata drift apart.
    private DataCube<RowType, ColType> getTrimmedDataCube(List<Integer> rowIndexes, List<Integer> colIndexes, List<Long> rowIds, List<Long> columnIds){
        DataCube<RowType, ColType> trimmedCube = new DataCube<RowType, ColType>(getName());
        trimmedCube.setRowsDataType(rowsDataType);
        trimmedCube.setColumnsDataType(columnsDataType);
        trimmedCube.setViewIndexes(viewIndexes);
        // The index arrays are rebuilt for every sheet, which with the lazy lists from trim also
        // repeats the id lookups.
        for (String sheetName : dataSheets.keySet()) {
            Integer[] rowIndexesArray = rowIndexes.toArray(new Integer[rowIndexes.size()]);
            Integer[] colIndexesArray = colIndexes.toArray(new Integer[colIndexes.size()]);
            Matrix trimmedMatrix = dataSheets.get(sheetName).trim(ArrayUtils.toPrimitive(rowIndexesArray), ArrayUtils.toPrimitive(colIndexesArray));
            trimmedCube.addSheet(sheetName, trimmedMatrix);
        }
        // Set after all sheets are added, so a container whose size differs from the trimmed
        // sheets throws here.
        trimmedCube.setRowsInfo(rowsInfo.trim(rowIds));
        trimmedCube.setColumnsInfo(columnsInfo.trim(columnIds));
        trimmedCube.attributes.putAll(attributes);
        return trimmedCube;
    }

    // Requires both containers to be non-null.
    public boolean isSorted(){
		return getRowsInfo().isSorted() && getColumnsInfo().isSorted();
	}
	
	// Works on a clone and reorders rows, then columns, by ascending id. The permutation from
	// sorting each id column is applied both to its container and to every sheet, so data and
	// metadata stay aligned. A dimension whose container has no id column or is already sorted is
	// left as is.
	public DataCube<RowType, ColType> sort() {
		try {
			DataCube<RowType, ColType> dataCubeClone = clone();

			DataContainer<RowType> rowsContainer = dataCubeClone.getRowsInfo();
			if (rowsContainer.hasIdColumn() && !rowsContainer.isSorted()) {
				int[] sortOrder = rowsContainer.getIdColumn().sort();
				rowsContainer.sort(sortOrder);

				for (String sheetName: dataCubeClone.getSheetNames()) {
					dataCubeClone.getSheet(sheetName).shuffleRows(sortOrder);
				}
			}

			DataContainer<ColType> columnsContainer = dataCubeClone.getColumnsInfo();
			if (columnsContainer.hasIdColumn() && !columnsContainer.isSorted()) {
				int[] sortOrder = columnsContainer.getIdColumn().sort();		
				columnsContainer.sort(sortOrder);

				for (String sheetName: dataCubeClone.getSheetNames()) {
					dataCubeClone.getSheet(sheetName).shuffleColumns(sortOrder);
				}
			}
			return dataCubeClone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalArgumentException("Can't create copy of data cube.");
		}
	}

    // Reorders rows by an explicit permutation: row i of each new sheet is old row newOrder[i], so
    // newOrder [2,0,1] moves old row 2 to the top. newOrder needs at least as many entries as
    // there are rows.
    public DataCube sort(int[] newOrder) {
		DataCube dataCubeClone;
		try {
			dataCubeClone = clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Can't create copy of datacube.");
		}
		DataContainer rowsInfo = dataCubeClone.getRowsInfo();

        for (String matrixName : getRawSheets().keySet()) {
            Matrix<Object> matrix = getSheet(matrixName);
            // Builds a fresh matrix of the same primitive type and size instead of reordering in
            // place, since reading and writing the same rows would overwrite rows not yet copied.
            Matrix sortedMatrix = Matrix.factory(matrix.getPrimitiveType(),matrix.getRowCount(), matrix.getColumnCount());
            for (int i = 0; i < matrix.getRowCount(); i++) {
				// Reads from this cube's sheet and writes into the clone's map, so the original
				// stays unchanged.
				Object[] rowSlice = matrix.getRowSlice(newOrder[i]);
                sortedMatrix.setRowSliceAt(i, rowSlice);
			}
			dataCubeClone.getRawSheets().put(matrixName, sortedMatrix);
        }

		rowsInfo.sort(newOrder);
		return dataCubeClone;
    }

	public DataCube sortRows(int[] newOrder){
		return sort(newOrder);
	}

	// Column counterpart of sort(int[]): column i of each new sheet is old column newOrder[i], and
	// the clone's columns container is reordered with the same array.
	public DataCube sortColumns(int[] newOrder) {
		DataCube dataCubeClone;
		try {
			dataCubeClone = clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Can't create copy of datacube.");
		}
		DataContainer columnsInfo = dataCubeClone.getColumnsInfo();

		for (String matrixName : getRawSheets().keySet()) {
			Matrix<Object> matrix = getSheet(matrixName);
			Matrix sortedMatrix = Matrix.factory(matrix.getPrimitiveType(),matrix.getRowCount(), matrix.getColumnCount());
			for (int i = 0; i < matrix.getColumnCount(); i++) {
				Object[] columnSlice = matrix.getColumnSlice(newOrder[i]);
				sortedMatrix.setColumnSliceAt(i, columnSlice);
			}
			dataCubeClone.getRawSheets().put(matrixName, sortedMatrix);
		}

		columnsInfo.sort(newOrder);
		return dataCubeClone;
	}

	// Builds the copy by hand: the containers and every sheet are cloned, while the view index
	// array and attribute values are shared. Any exception along the way is turned into an
	// InternalError.
	@Override
	public DataCube<RowType, ColType> clone() throws CloneNotSupportedException {
		super.clone();
		DataCube clone;
		try {
			clone = new DataCube();
			if (rowsInfo != null) {
				clone.rowsInfo = rowsInfo.clone();
				clone.setRowsDataType(getRowsDataType());
			}
			if (columnsInfo != null) {
				clone.columnsInfo = columnsInfo.clone();
				clone.setColumnsDataType(getColumnsDataType());
                clone.setViewIndexes(viewIndexes);
			}
			Set<Map.Entry<String, Matrix>> mapEntry = dataSheets.entrySet();
			for (Map.Entry<String, Matrix> entry : mapEntry) {
				clone.dataSheets.put(entry.getKey(), entry.getValue().clone());
			}
			clone.setName(name);
            clone.attributes.putAll(attributes);
			return clone;
		} catch (Exception e) {
			throw new InternalError();
		}
	}
	
	// Orders cubes by name only, so two cubes with the same name compare as equal whatever their
	// data.
	@Override
	public int compareTo(DataCube dataCube) {
		return this.name.compareTo(dataCube.getName());
	}

    // Looks up the id at each index in the container's id column, keeping the order of the list.
    private List<Long> transformListOfIndexesIntoListOfIds(List<Integer> indexes, DataContainer dataContainer){
        ArrayList<Long> result = new ArrayList<Long>();
        PrimitiveList<Long> idColumn = dataContainer.getIdColumn();
        for(Integer index : indexes){
            result.add(idColumn.get(index));
        }
        return result;
    }

    public int[] getViewIndexes() {
        return viewIndexes;
    }

    // Stores the array itself rather than a copy, so later changes to the caller's array show up
    // here.
    public void setViewIndexes(int[] viewIndexes) {
        this.viewIndexes = viewIndexes;
    }
}
