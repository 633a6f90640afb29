/*
 * Holds a byte matrix as a rectangular byte[][] and implements the Matrix accessors by boxing on
 * read and unboxing on write, with dimensions taken from the array and row 0. Extra static
 * factories build a one-column matrix from a flat array. Transpose, row permutation and row
 * appending replace the array reference, and the getPrimitive methods expose the live backing
 * arrays.
 */
package com.lanteno.common.utils.datacube;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MatrixByte extends Matrix<Byte> implements Serializable{

	static final long serialVersionUID = 1L;
	
	/**
	 * Row-major backing store; the column count is taken from row 0 alone, so rows are expected to
	 * share that length.
	 */
	protected byte[][] matrix;

	public MatrixByte(int rowCount, int columnCount) {
		super(rowCount, columnCount);
		
		matrix = new byte[rowCount][columnCount];
	}
	
	@JsonCreator
	public MatrixByte(@JsonProperty("matrix") byte[][] matrix) {
		this.matrix = matrix;
	}

	/**
	 * Converts each boxed row with ArrayUtils.toPrimitive; an empty outer array fails at
	 * matrix[0], and a null element fails while unboxing.
	 */
	public MatrixByte(Byte[][] matrix) {
	
		this.matrix = new byte[matrix.length][matrix[0].length];
		for (int i=0; i<matrix.length; i++){
			this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
		}
	}
	
	/**
	 * Builds an n-by-1 matrix with one input value per row; for example, {5,7} becomes [[5],[7]],
	 * and a null element throws on unboxing.
	 */
	public static MatrixByte factoryRows(Byte[] rows){
		
		byte[][] m = new byte[rows.length][1];
		for (int i=0; i<rows.length; i++){
			m[i][0] = rows[i];
		}

		return new MatrixByte(m);
	}	
	
	/**
	 * Same n-by-1 layout as the boxed variant, copying primitive bytes so the input array is not
	 * kept.
	 */
	public static MatrixByte factoryRows(byte[] rows){
		
		byte[][] m = new byte[rows.length][1];
		for (int i=0; i<rows.length; i++){
			m[i][0] = rows[i];
		}

		return new MatrixByte(m);
	}	
	
	@Override
	public Byte getItem(int row, int column) {
		return matrix[row][column];
	}

	@Override
	public void setItem(int row, int column, Byte value) {
		// A null value throws NullPointerException when it is unboxed into the byte array.
		matrix[row][column] = value;
	}

	/**
	 * Produces a new boxed copy sized by the row-0 width, so changes to the result do not reach
	 * the matrix.
	 */
	@Override
	public Byte[] getRowSlice(int row) {
		
		int columnCount = this.getColumnCount();
		Byte[] result = new Byte[columnCount];
		byte[] columns = matrix[row];
		
		for (int column=0; column<columnCount; column++) {
			result[column] = columns[column];
		}
		
		return result;
	}
	
	
	@Override
	public Byte[] getColumnSlice(int column) {
		int rowCount = this.getRowCount();
		Byte[] result = new Byte[rowCount];
		
		for (int row=0; row<rowCount; row++) {
			result[row] = matrix[row][column];
		}
		
		return result;
	}
	
	@Override
	public Byte[][] getMatrix() {

		int rowCount = this.getRowCount();
		int columnCount = this.getColumnCount();
		Byte[][] result = new Byte[rowCount][columnCount];
		
		for (int row=0; row<rowCount; row++) {
			for (int column=0; column<columnCount; column++) {
				result[row][column] = matrix[row][column];	
			}
		}
		
		return result;
	}
	
	/**
	 * Grows the matrix by rowCount zero-filled rows of the current width; old row arrays are
	 * carried over by reference, and a matrix with no rows stays unchanged.
	 */
	@Override
	public void addEmptyRows(int rowCount){
		int rows = matrix.length;
		if (rows > 0) {
			int cols = matrix[0].length;
			int newSize = rows + rowCount;
			
			byte[][] newMatrix = new byte[newSize][]; 
			for (int i = 0; i < rows; i++) {
				newMatrix[i] = matrix[i];
			}
			
			for (int i = 0; i < rowCount; i++) {
				newMatrix[rows + i] = new byte[cols];
			}
			
			this.matrix = newMatrix;
		}
	}

	@Override
	public Class getType() {
		return Byte.class;
	}

	@Override
	public Class getPrimitiveType() {
		return Byte.TYPE;
	}

	/**
	 * Exposes the backing array directly; changes to it are changes to this matrix.
	 */
	public byte[][] getPrimitiveMatrix() {
		return matrix;
	}

	/**
	 * Returns the stored row array itself, not a copy.
	 */
	public byte[] getPrimitiveRowSlice(int row) {
		return matrix[row];
	}
	
	/**
	 * Column values are not contiguous in storage, so this gathers them into a new array, one
	 * value per row.
	 */
	public byte[] getPrimitiveColumnSlice(int column) {
		int rowCount = this.getRowCount();
		byte[] result = new byte[rowCount];
		
		for (int row=0; row<rowCount; row++) {
			result[row] = matrix[row][column];
		}
		
		return result;
	}

	/**
	 * For example, a 1x3 row [a,b,c] becomes a 3x1 column; a matrix with no rows is left as it is.
	 */
	@Override
	public void transpose() {

		int rowCount = matrix.length;
		
		if (rowCount > 0) {
			int colCount = matrix[0].length;

			byte[][] newMatrix = new byte[colCount][rowCount];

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
	 * Width comes from row 0, and an empty matrix reports 0 columns.
	 */
	@Override
	public int getColumnCount() {
		
		if (this.matrix.length > 0) {
			return this.matrix[0].length;
		}
		
		return 0;
	}
	
	/**
	 * The length must equal the row count, otherwise IllegalArgumentException is thrown before
	 * anything changes. An index outside the row range throws during the copy, before the matrix
	 * is replaced.
	 */
	@Override
	public void premuteRows(int[] premutations) throws IllegalArgumentException{
		if (premutations.length != getRowCount()){
			throw new IllegalArgumentException("Premutation vector length " + premutations.length +  " != row count " + getRowCount());
		}
		
		byte[][] newMatrix = new byte[matrix.length][]; 
		for (int i=0; i<getRowCount(); i++){
			// Copies the row reference, not its contents, so a duplicate index leaves two rows
			// backed by the same array.
			newMatrix[i] = matrix[premutations[i]];
		}
		
		this.matrix = newMatrix;
	}
	
}
