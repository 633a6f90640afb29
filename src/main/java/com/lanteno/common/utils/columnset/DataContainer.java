package com.lanteno.common.utils.columnset;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayLongList;

/**
 * The row or column descriptions of a data cube: one id per line and a list of annotation columns,
 * each holding one value per id.
 */
public abstract class DataContainer<T extends AnnotationEntity> implements Cloneable {

    /**
     * Name of the id column among {@link #getDataColumns()}.
     */
    public static final String ID_COLUMN_NAME = "ID";

    private SortableLongList idColumn = new SortableLongList();
    private List<DataColumn> columns;

    protected DataContainer(List<DataColumn> columns) {
        this.columns = columns;
    }

    public SortableLongList getIdColumn() {
        return idColumn;
    }

    public boolean hasIdColumn() {
        return !idColumn.isEmpty();
    }

    public int getRowCount() {
        return idColumn.size();
    }

    public boolean isSorted() {
        for (int i = 1; i < idColumn.size(); i++) {
            if (idColumn.getLong(i - 1) > idColumn.getLong(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Position i takes old position newOrder[i], for the ids and for every column's values.
     */
    public void sort(int[] newOrder) {
        idColumn = select(idColumn, newOrder);
        for (DataColumn column : columns) {
            if (column.getData() != null) {
                column.setData(select(column.getData(), newOrder));
            }
        }
    }

    public Integer getIndexForId(Long id) {
        int index = idColumn.indexOf(id);
        return index < 0 ? null : index;
    }

    /**
     * A container of the same kind holding the given ids, in that order, with their values.
     */
    public DataContainer<T> trim(List<Long> ids) {
        int[] indexes = new int[ids.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = getIndexForId(ids.get(i));
        }
        return copy(indexes);
    }

    public DataContainer<T> trimByIndices(Integer[] indexes) {
        return copy(ArrayUtils.toPrimitive(indexes));
    }

    @Override
    public DataContainer<T> clone() throws CloneNotSupportedException {
        int[] all = new int[getRowCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return copy(all);
    }

    /**
     * The annotation columns, without the ids; the list itself, not a copy.
     */
    public List<DataColumn> getDataOnlyColumns() {
        return columns;
    }

    public void addColumn(DataColumn column) {
        columns.add(column);
    }

    /**
     * The ids as a column named {@link #ID_COLUMN_NAME}, followed by the annotation columns.
     */
    public List<DataColumn> getDataColumns() {
        List<DataColumn> dataColumns = new ArrayList<>(columns.size() + 1);
        dataColumns.add(idDataColumn());
        dataColumns.addAll(columns);
        return dataColumns;
    }

    public int getColumnCount() {
        return columns.size() + 1;
    }

    public DataColumn getColumn(int index) {
        return index == 0 ? idDataColumn() : columns.get(index - 1);
    }

    public DataColumn getColumn(String name) {
        if (ID_COLUMN_NAME.equals(name)) {
            return idDataColumn();
        }
        for (DataColumn column : columns) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public Object getValueAt(int row, int column) {
        return column == 0 ? idColumn.get(row) : columns.get(column - 1).getData().get(row);
    }

    public Object getValueAt(int row, String columnName) {
        return ID_COLUMN_NAME.equals(columnName) ? idColumn.get(row) : getColumn(columnName).getData().get(row);
    }

    /**
     * The ids as a column of their own; a copy, as the id list's own class has no data class.
     */
    private DataColumn idDataColumn() {
        return new DataColumn(ID_COLUMN_NAME, new ArrayLongList(idColumn));
    }

    /**
     * A deep copy holding the lines at the given positions, in that order.
     */
    @SuppressWarnings("unchecked")
    private DataContainer<T> copy(int[] indexes) {
        try {
            DataContainer<T> copy = (DataContainer<T>) super.clone();
            copy.idColumn = select(idColumn, indexes);
            copy.columns = new ArrayList<>(columns.size());
            for (DataColumn column : columns) {
                copy.columns.add(column.copyWith(column.getData() == null ? null : select(column.getData(), indexes)));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new list of the same class holding the values at the given positions.
     */
    @SuppressWarnings("unchecked")
    private static <L extends PrimitiveList> L select(L list, int[] indexes) {
        L result = (L) list.clone();
        result.clear();
        for (int index : indexes) {
            result.add(list.get(index));
        }
        return result;
    }
}
