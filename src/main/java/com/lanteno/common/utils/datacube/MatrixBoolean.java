/*
 * Holds a boolean matrix as a rectangular boolean[][] and implements the Matrix accessors by
 * boxing values on the way out and unboxing on the way in. Row and column counts are read from the
 * array itself, with the column count taken from row 0. Transpose, row permutation and adding rows
 * each replace the array reference, while getPrimitiveMatrix and getPrimitiveRowSlice hand out the
 * live backing arrays.
 */
package com.lanteno.common.utils.datacube;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MatrixBoolean extends Matrix<Boolean> implements Serializable{

	static final long serialVersionUID = 1L;
	
	/**
	 * Backing store in row-major order; every row is expected to have the length of row 0, because
	 * getColumnCount reads only that row.
	 */
	protected boolean[][] matrix;

	public MatrixBoolean(int rowCount, int columnCount) {
		super(rowCount, columnCount);
		
		matrix = new boolean[rowCount][columnCount];
	}
	
	/**
	 * Keeps the given array itself as the backing store without copying, so later changes made
	 * through either reference are seen by both.
	 */
	@JsonCreator
	public MatrixBoolean(@JsonProperty("matrix") boolean[][] matrix) {
		this.matrix = matrix;
	}
	
	/**
	 * Unboxes row by row with ArrayUtils.toPrimitive; an empty outer array fails at matrix[0], and
	 * a null cell fails during unboxing.
	 */
	public MatrixBoolean(Boolean[][] matrix) {
	
		this.matrix = new boolean[matrix.length][matrix[0].length];
		for (int i=0; i<matrix.length; i++){
			this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
		}
	}

	@Override
	public Boolean getItem(int row, int column) {
		return matrix[row][column];
	}

	@Override
	public void setItem(int row, int column, Boolean value) {
		// Unboxing a null value here throws NullPointerException.
		matrix[row][column] = value;
	}

	/**
	 * Returns a new boxed copy of the row, so changing the result does not change the matrix.
	 */
	@Override
	public Boolean[] getRowSlice(int row) {
		
		int columnCount = this.getColumnCount();
		Boolean[] result = new Boolean[this.getColumnCount()];
		boolean[] columns = matrix[row];
		
		for (int column=0; column<columnCount; column++) {
			result[column] = columns[column];
		}
		
		return result;
	}
	

	@Override
	public Boolean[] getColumnSlice(int column) {
		int rowCount = this.getRowCount();
		Boolean[] result = new Boolean[rowCount];
		
		for (int row=0; row<rowCount; row++) {
			result[row] = matrix[row][column];
		}
		
		return result;
	}
	
	@Override
	public Boolean[][] getMatrix() {

		int rowCount = this.getRowCount();
		int columnCount = this.getColumnCount();
		Boolean[][] result = new Boolean[rowCount][columnCount];
		
		for (int row=0; row<rowCount; row++) {
			for (int column=0; column<columnCount; column++) {
				result[row][column] = matrix[row][column];	
			}
		}
		
		return result;
	}
	
	/**
	 * Appends rowCount rows of false values with the current column count; existing row arrays are
	 * reused rather than copied, and a matrix with zero rows is left unchanged.
	 */
	@Override
	public void addEmptyRows(int rowCount){
		int rows = matrix.length;
		if (rows > 0) {
			int cols = matrix[0].length;
			int newSize = rows + rowCount;
			
			boolean[][] newMatrix = new boolean[newSize][]; 
			for (int i = 0; i < rows; i++) {
				newMatrix[i] = matrix[i];
			}
			
			for (int i = 0; i < rowCount; i++) {
				newMatrix[rows + i] = new boolean[cols];
			}
			
			this.matrix = newMatrix;
		}
	}

	@Override
	public Class getType() {
		return Boolean.class;
	}

	@Override
	public Class getPrimitiveType() {
		return Boolean.TYPE;
	}

	/**
	 * Returns the backing array itself, so writes to it change this matrix.
	 */
	public boolean[][] getPrimitiveMatrix() {
		return matrix;
	}

	/**
	 * Returns the live row array, unlike getRowSlice, which returns a boxed copy.
	 */
	public boolean[] getPrimitiveRowSlice(int row) {
		return matrix[row];
	}
	
	public boolean[] getPrimitiveColumnSlice(int column) {
		int rowCount = this.getRowCount();
		boolean[] result = new boolean[rowCount];
		
		for (int row=0; row<rowCount; row++) {
			result[row] = matrix[row][column];
		}
		
		return result;
	}

	/**
	 * Builds a colCount by rowCount array, so a 2x3 matrix becomes 3x2 with new[j][i] = old[i][j];
	 * with no rows nothing changes.
	 */
	@Override
	public void transpose() {

		int rowCount = matrix.length;
		
		if (rowCount > 0) {
			int colCount = matrix[0].length;

			boolean[][] newMatrix = new boolean[colCount][rowCount];

			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					newMatrix[j][i] = matrix[i][j];
				}
			}

			this.matrix = newMatrix;
		}
	}

	@Override
	public int getRowCount() {
		return this.matrix.length;
	}

	/**
	 * Reads the width of row 0 only; with zero rows the width is reported as 0.
	 */
	@Override
	public int getColumnCount() {
		
		if (this.matrix.length > 0) {
			return this.matrix[0].length;
		}
		
		return 0;
	}
	
	/**
	 * Row i of the result becomes old row premutations[i]. Only the row references move, so a
	 * repeated index makes two rows share one array and a write to one then shows in both.
	 */
	@Override
	public void premuteRows(int[] premutations) throws IllegalArgumentException {
		if (premutations.length != getRowCount()){
			throw new IllegalArgumentException("Premutation vector length " + premutations.length +  " != row count " + getRowCount());
		}
		
		boolean[][] newMatrix = new boolean[matrix.length][]; 
		for (int i=0; i<getRowCount(); i++){
			newMatrix[i] = matrix[premutations[i]];
		}
		
		this.matrix = newMatrix;
	}
	
}
