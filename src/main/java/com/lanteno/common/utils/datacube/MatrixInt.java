/*
 * Integer grid kept as int[row][column], with boxed Integer views for the generic Matrix accessors
 * and direct primitive access through the getPrimitive methods. Structural changes (adding rows,
 * transposing, reordering rows) build a new outer array and assign it to the field.
 */
package com.lanteno.common.utils.datacube;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MatrixInt extends Matrix<Integer> implements Serializable {

	static final long serialVersionUID = 1L; 

	/**
	 * Every getter reads this field, so code holding an old reference to it misses later
	 * reshaping.
	 */
	protected int[][] matrix;

	public MatrixInt(int rowCount, int columnCount) {
		super(rowCount, columnCount);
		matrix = new int[rowCount][columnCount];
	}

	@JsonCreator
	public MatrixInt(@JsonProperty("matrix") int[][] matrix) {
		// Uses the caller's array as is, with no copy or shape check.
		this.matrix = matrix;
	}

	public MatrixInt(Integer[][] matrix) {
		// Throws ArrayIndexOutOfBoundsException for an empty outer array, since it reads matrix[0]
		// for the width.
		this.matrix = new int[matrix.length][matrix[0].length];
		for (int i = 0; i < matrix.length; i++) {
			this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
		}
	}

	@Override
	public Integer getItem(int row, int column) {
		return matrix[row][column];
	}

	@Override
	public void setItem(int row, int column, Integer value) {
		// Auto-unboxing throws NullPointerException for a null value.
		matrix[row][column] = value;
	}

	@Override
	public Integer[] getRowSlice(int row) {
		int columnCount = getColumnCount();
		Integer[] result = new Integer[columnCount];

		int[] columns = matrix[row];
		for (int column = 0; column < columnCount; column++) {
			result[column] = columns[column];
		}
		return result;
	}

	@Override
	public Integer[] getColumnSlice(int column) {
		// Boxed copy of one column: for a 3×2 matrix, getColumnSlice(1) yields the three values at
		// [0][1], [1][1] and [2][1].
		int rowCount = getRowCount();
		Integer[] result = new Integer[rowCount];
		for (int row = 0; row < rowCount; row++) {
			result[row] = matrix[row][column];
		}
		return result;
	}

	/**
	 * Every cell is boxed into a new Integer[][], so the result is independent of the backing
	 * array.
	 */
	@Override
	public Integer[][] getMatrix() {
		int rowCount = getRowCount();
		int columnCount = getColumnCount();

		Integer[][] result = new Integer[rowCount][columnCount];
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
			// New rows get the width of row 0 and start at 0; with no rows there is no width, so
			// the call does nothing.
			int cols = matrix[0].length;
			int newSize = rows + count;
			int[][] newMatrix = new int[newSize][];
			for (int i = 0; i < rows; i++) {
				newMatrix[i] = matrix[i];
			}
			for (int i = 0; i < count; i++) {
				newMatrix[rows + i] = new int[cols];
			}
			this.matrix = newMatrix;
		}
	}

    @Override
    public Class getType() { return Integer.class; }

    @Override
    public Class getPrimitiveType() { return int.class; }

	public int[][] getPrimitiveMatrix() {
		return matrix;
	}

	public int[] getPrimitiveRowSlice(int row) {
		// Returns the stored row, so changes made through it are visible in getItem.
		return matrix[row];
	}

	public int[] getPrimitiveColumnSlice(int column) {
		int rowCount = getRowCount();
		int[] result = new int[rowCount];
		for (int row = 0; row < rowCount; row++) {
			result[row] = matrix[row][column];
		}
		return result;
	}

	@Override
		public void transpose() {
			int rowCount = matrix.length;
			if (rowCount > 0) {
				int colCount = matrix[0].length;
				// Swaps the dimensions: rows of the result are the old columns.
				int[][] newMatrix = new int[colCount][rowCount];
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
		// Number of rows, read straight from the outer array.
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
	public void premuteRows(int[] premutations) throws IllegalArgumentException{
		if(premutations.length != getRowCount()) {
			throw new IllegalArgumentException("Premutation vector length " + premutations.length + " != row count " + getRowCount());
		}
		int[][] newMatrix = new int[matrix.length][];
		for(int i=0; i< getRowCount(); i++) {
			// newMatrix[i] takes old row premutations[i]; e.g. {1,0} swaps two rows, and the old
			// row arrays are reused rather than copied.
			newMatrix[i] = matrix[premutations[i]];
		}
		this.matrix = newMatrix;
	}

}
