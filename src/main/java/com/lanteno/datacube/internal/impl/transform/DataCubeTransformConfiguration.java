/*
 * Holds the settings for a data cube transform. The column-info customizer is required and fixed
 * at construction. The data-column filter and the matrix union list are optional. Row annotation
 * columns and named calculation functions are kept as ordered lists. Callers fill it through the
 * add and set methods and read it back, and the list getters return immutable copies, so a copy
 * already returned does not see later additions.
 */
package com.lanteno.datacube.internal.impl.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.util.List;

public class DataCubeTransformConfiguration<ColType extends AnnotationEntity> {

    /**
     * Kept in insertion order; addColumn keeps column names unique, while field names may repeat.
     */
    private final List<RowAnnotationColumnInfo> rowInfoColumns = Lists.newArrayList();
    /**
     * Null until setMatrixUnion is called; getMatrixUnion returns the caller's list itself, not a
     * copy.
     */
    private List<String> matrixUnion;
    private DataColumnFilter dataColumnFilter;
    private final DataColumnInfoCustomizer<ColType> dataColumnInfoCustomizer;

    private final List<CalculationFunctionInfo> calculationFunctions = Lists.newArrayList();

    /**
     * A null customizer throws NullPointerException here, so getDataColumnInfoCustomizer never
     * returns null.
     */
    public DataCubeTransformConfiguration(DataColumnInfoCustomizer<ColType> dataColumnInfoCustomizer) {
        Preconditions.checkNotNull(dataColumnInfoCustomizer);
        this.dataColumnInfoCustomizer = dataColumnInfoCustomizer;
    }

    public DataColumnInfoCustomizer<ColType> getDataColumnInfoCustomizer() {
        return dataColumnInfoCustomizer;
    }

    public List<String> getMatrixUnion() {
        return matrixUnion;
    }

    public void setMatrixUnion(List<String> matrixUnion) {
        Preconditions.checkNotNull(matrixUnion);
        // Example: a list of one name throws IllegalArgumentException, while two or more are
        // accepted; calling again replaces the earlier list.
        Preconditions.checkArgument(matrixUnion.size() > 1);
        this.matrixUnion = matrixUnion;
    }

    /**
     * Each stored entry is checked with an exact, case-sensitive equals on column name; on a clash
     * a RuntimeException is thrown and nothing is added.
     */
    public void addColumn(String fieldName, String columnName, String description) {
        for (RowAnnotationColumnInfo columnInfo : rowInfoColumns) {
            if (columnInfo.columnName.equals(columnName)) {
                throw new RuntimeException("Column with the same name is already added.");
            }
        }

        rowInfoColumns.add(new RowAnnotationColumnInfo(fieldName, columnName, description));
    }

    /**
     * Has no uniqueness check, so one field name can carry several functions; a null name or
     * function throws NullPointerException from CalculationFunctionInfo.
     */
    public void addCalculationFunction(String fieldName, TransformCalculationFunction function) {
        calculationFunctions.add(new CalculationFunctionInfo(fieldName, function));
    }

    public List<CalculationFunctionInfo> getCalculationFunctions() {
        return ImmutableList.copyOf(calculationFunctions);
    }

    public List<RowAnnotationColumnInfo> getRowInfoColumns() {
        return ImmutableList.copyOf(rowInfoColumns);
    }

    public DataColumnFilter getDataColumnFilter() {
        return dataColumnFilter;
    }

    public void setDataColumnFilter(DataColumnFilter dataColumnFilter) {
        this.dataColumnFilter = dataColumnFilter;
    }

    public static class RowAnnotationColumnInfo {
        private final String fieldName;
        private final String columnName;
        private final String description;

        public RowAnnotationColumnInfo(String fieldName, String columnName, String description) {
            this.fieldName = fieldName;
            this.columnName = columnName;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    public static class CalculationFunctionInfo{
        private final String fieldName;
        private final TransformCalculationFunction function;

        public CalculationFunctionInfo(String fieldName, TransformCalculationFunction function) {
            Preconditions.checkNotNull(fieldName);
            Preconditions.checkNotNull(function);
            this.fieldName = fieldName;
            this.function = function;
        }

        public String getFieldName() {
            return fieldName;
        }

        public TransformCalculationFunction getFunction() {
            return function;
        }
    }
}
