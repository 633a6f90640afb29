/*
 * Grid of strings in a String[row][column] array, offering the same accessors as the numeric
 * matrices. getType and getPrimitiveType both return String.class. The sized constructor and
 * addEmptyRows leave new cells null, and reshaping replaces the outer array.
 */
package com.lanteno.common.utils.datacube;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MatrixString extends Matrix<String> implements Serializable {

	static final long serialVersionUID = 1L; 

	/**
	 * Cells may hold null, both from allocation and from setItem.
	 */
	protected String[][] matrix;

	public MatrixString(int rowCount, int columnCount) {
		super(rowCount, columnCount);
		// Every cell starts as null.
		matrix = new String[rowCount][columnCount];
	}

	@JsonCreator
	public MatrixString(@JsonProperty("matrix") String[][] matrix) {
		// Adopts the given array; jagged rows are not checked.
		this.matrix = matrix;
	}

	@Override
	public String getItem(int row, int column) {
		return matrix[row][column];
	}

	@Override
	public void setItem(int row, int column, String value) {
		matrix[row][column] = value;
	}

	@Override
	public String[] getRowSlice(int row) {
		int columnCount = getColumnCount();
		// Copies the references of row 0's width into a new array; the strings themselves are
		// shared.
		String[] result = new String[columnCount];
		String[] columns = matrix[row];
		for (int column = 0; column < columnCount; column++) {
			result[column] = columns[column];
		}
		return result;
	}

	@Override
	public String[] getColumnSlice(int column) {
		int rowCount = getRowCount();
		String[] result = new String[rowCount];
		for (int row = 0; row < rowCount; row++) {
			result[row] = matrix[row][column];
		}
		return result;
	}

	@Override
	public String[][] getMatrix() {
		int rowCount = getRowCount();
		int columnCount = getColumnCount();
		String[][] result = new String[rowCount][columnCount];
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
			// Rows appended here are as wide as row 0 and filled with null; count 1 on a 2×4
			// matrix gives 3×4.
			int cols = matrix[0].length;
			int newSize = rows + count;
			String[][] newMatrix = new String[newSize][];
			for (int i = 0; i < rows; i++) {
				newMatrix[i] = matrix[i];
			}
			for (int i = 0; i < count; i++) {
				newMatrix[rows + i] = new String[cols];
			}
			this.matrix = newMatrix;
		}
	}

    @Override
    public Class getType() { return String.class; }

    /**
     * Same class as getType, since strings have no primitive form.
     */
    @Override
    public Class getPrimitiveType() { return String.class; }

	public String[][] getPrimitiveMatrix() {
		return matrix;
	}

	public String[] getPrimitiveRowSlice(int row) {
		// The live row: assigning into it updates the matrix.
		return matrix[row];
	}

	public String[] getPrimitiveColumnSlice(int column) {
		int rowCount = getRowCount();
		String[] result = new String[rowCount];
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
				// A 1×3 matrix becomes 3×1.
				String[][] newMatrix = new String[colCount][rowCount];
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
		// Row count must equal the vector's length, e.g. 4 indices for 4 rows, or
		// IllegalArgumentException is thrown.
		if(premutations.length != getRowCount()) {
			throw new IllegalArgumentException("Premutation vector length " + premutations.length + " != row count " + getRowCount());
		}
		String[][] newMatrix = new String[matrix.length][];
		for(int i=0; i< getRowCount(); i++) {
			// Old rows are moved by reference, so a repeated index leaves two rows sharing one
			// array.
			newMatrix[i] = matrix[premutations[i]];
		}
		this.matrix = newMatrix;
	}
}
