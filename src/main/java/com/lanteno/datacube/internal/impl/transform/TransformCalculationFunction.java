/*
 * Computes a T value for index i from named Matrix partitions.
 */
package com.lanteno.datacube.internal.impl.transform;

import com.lanteno.common.utils.datacube.Matrix;

import java.util.Map;

public interface TransformCalculationFunction<T> {

    T calculate(int i, Map<String, Matrix> partitionsMap);

}
