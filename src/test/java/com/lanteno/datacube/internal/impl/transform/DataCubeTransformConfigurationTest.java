/*
 * Checks the rules DataCubeTransformConfiguration applies as it is filled: unique display names
 * for row columns, at least two matrices in a union, calculation functions in insertion order, and
 * a required customizer.
 */
package com.lanteno.datacube.internal.impl.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanteno.datacube.internal.impl.annotation.AnnotationEntity;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataCubeTransformConfigurationTest {

    @Test
    void columnsAreUniqueUnionsHoldTwoAndFunctionsKeepTheirOrder() {
        DataCubeTransformConfiguration<AnnotationEntity> configuration =
                new DataCubeTransformConfiguration<>(new DataColumnInfoCustomizer<AnnotationEntity>() { });

        // The same key may carry several columns, but a display name used again under any key is
        // rejected.
        configuration.addColumn("gene", "Gene", "the gene");
        configuration.addColumn("gene", "Symbol", "its symbol");
        assertThrows(RuntimeException.class, () -> configuration.addColumn("other", "Gene", "again"));
        assertEquals(List.of("Gene", "Symbol"), configuration.getRowInfoColumns().stream()
                .map(DataCubeTransformConfiguration.RowAnnotationColumnInfo::getColumnName).toList());

        // A union of a single matrix is rejected. Two entries are accepted and returned in order.
        assertThrows(IllegalArgumentException.class, () -> configuration.setMatrixUnion(List.of("raw")));
        configuration.setMatrixUnion(List.of("raw", "norm"));
        assertEquals(List.of("raw", "norm"), configuration.getMatrixUnion());

        TransformCalculationFunction<Double> mean = (i, partitions) -> 1.0;
        TransformCalculationFunction<Double> sum = (i, partitions) -> 2.0;
        // Functions come back in the order they were added ("b" before "a"), not sorted by name.
        configuration.addCalculationFunction("b", mean);
        configuration.addCalculationFunction("a", sum);
        assertEquals(List.of("b", "a"), configuration.getCalculationFunctions().stream()
                .map(DataCubeTransformConfiguration.CalculationFunctionInfo::getFieldName).toList());
        assertSame(sum, configuration.getCalculationFunctions().get(1).getFunction());

        DataColumnFilter filter = (data, name, entity) -> name.startsWith("G");
        configuration.setDataColumnFilter(filter);
        assertSame(filter, configuration.getDataColumnFilter());
        // A null customizer is rejected at construction. The raw type skips generic checking only.
        assertThrows(NullPointerException.class, () -> new DataCubeTransformConfiguration(null));
    }
}
