/*
 * Float counterpart of the double grid, keeping values as float[row][column] and boxing them to
 * Float for the generic accessors. Size queries read the array directly, and reshaping methods
 * replace the outer array rather than editing it in place.
 */
package com.lanteno.common.utils.datacube;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MatrixFloat extends Matrix<Float> implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Indexed [row][column]; getColumnCount reports the length of row 0, or 0 when there are no
	 * rows.
	 */
	protected float[][] matrix;

	public MatrixFloat(int rowCount, int columnCount) {
		super(rowCount, columnCount);
		matrix = new float[rowCount][columnCount];
	}

	@JsonCreator
	public MatrixFloat(@JsonProperty("matrix") float[][] matrix) {
		// Stores the given array without copying it.
		this.matrix = matrix;
	}

	public MatrixFloat(Float[][] matrix) {
		// matrix[0] must exist; the provisional rows are overwritten by ArrayUtils.toPrimitive
		// copies.
		this.matrix = new float[matrix.length][matrix[0].length];
		for (int i = 0; i < matrix.length; i++) {
			this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
		}
	}

	@Override
	public Float getItem(int row, int column) {
		return matrix[row][column];
	}

	@Override
	public void setItem(int row, int column, Float value) {
		// Unboxes, so passing null throws NullPointerException.
		matrix[row][column] = value;
	}

	@Override
	public Float[] getRowSlice(int row) {
		// The width is taken from row 0, and a new boxed array is returned, so edits to it do not
		// reach the matrix.
		int columnCount = getColumnCount();
		Float[] result = new Float[columnCount];
		float[] columns = matrix[row];
		for (int column = 0; column < columnCount; column++) {
			result[column] = columns[column];
		}
		return result;
	}

	@Override
	public Float[] getColumnSlice(int column) {
		int rowCount = getRowCount();
		Float[] result = new Float[rowCount];
		for (int row = 0; row < rowCount; row++) {
			result[row] = matrix[row][column];
		}
		return result;
	}

	@Override
	public Float[][] getMatrix() {
		int rowCount = getRowCount();
		int columnCount = getColumnCount();
		Float[][] result = new Float[rowCount][columnCount];
		for (int row = 0; row < rowCount; row++) {
			for (int column = 0; column < columnCount; column++) {
				result[row][column] = matrix[row][column];
			}
		}
		return result;
	}

	@Override
	public void addEmptyRows(int count) {
		int rows = matrix.length;
		if (rows > 0) {
			// New rows are zero-filled, as wide as row 0, and appended after the existing row
			// arrays, which are kept as they are; an empty matrix is left untouched.
			int cols = matrix[0].length;
			int newSize = rows + count;
			float[][] newMatrix = new float[newSize][];
			for (int i = 0; i < rows; i++) {
				newMatrix[i] = matrix[i];
			}
			for (int i = 0; i < count; i++) {
				newMatrix[rows + i] = new float[cols];
			}
			this.matrix = newMatrix;
		}
	}

    @Override
    public Class getType() { return Float.class; }

    @Override
    public Class getPrimitiveType() { return float.class; }

	public float[][] getPrimitiveMatrix() {
		return matrix;
	}

	public float[] getPrimitiveRowSlice(int row) {
		// The row itself, not a copy; writes to it change the matrix.
		return matrix[row];
	}

	public float[] getPrimitiveColumnSlice(int column) {
		int rowCount = getRowCount();
		float[] result = new float[rowCount];
		// Unlike the row slice, this builds a new array, since a column is not stored
		// contiguously.
		for (int row = 0; row < rowCount; row++) {
			result[row] = matrix[row][column];
		}
		return result;
	}

	@Override
		public void transpose() {
			int rowCount = matrix.length;
			// A matrix with no rows stays as it is; otherwise a 3×1 column becomes a 1×3 row.
			if (rowCount > 0) {
				int colCount = matrix[0].length;
				float[][] newMatrix = new float[colCount][rowCount];
				for (int i=0; i < rowCount; i++) {
					for (int j=0; j < colCount; j++) {
						newMatrix[j][i] = matrix[i][j];
					}
				}
				this.matrix = newMatrix;
			}
		}

	@Override
	public int getRowCount() {
		return matrix.length;
	}

	@Override
	public int getColumnCount() {
		if(matrix.length > 0) {
			return matrix[0].length;
		}
		else {
			return 0;
		}
	}

	@Override
	public void premuteRows(int[] premutations) throws IllegalArgumentException {
		// Fails fast when the index vector is shorter or longer than the row count; e.g. length 2
		// against 3 rows throws IllegalArgumentException.
		if(premutations.length != matrix.length) {
			throw new IllegalArgumentException("Premutation vector length " + premutations.length + " != row count " + getRowCount());
		}
		// New outer array whose slots point at the old rows, so the reordering copies no elements.
		float[][] newMatrix = new float[matrix.length][];
		for(int i=0; i< getRowCount(); i++) {
			newMatrix[i] = matrix[premutations[i]];
		}
		this.matrix = newMatrix;
	}
}
