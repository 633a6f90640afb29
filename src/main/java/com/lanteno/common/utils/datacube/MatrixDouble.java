/*
 * Holds a grid of doubles in a primitive [row][column] array behind the boxed Matrix<Double>
 * accessors. The boxed getters return fresh copies, while the getPrimitive getters hand out the
 * live arrays. addEmptyRows, transpose and premuteRows each swap in a new outer array, so an array
 * taken earlier from getPrimitiveMatrix no longer tracks the matrix after those calls.
 */
package com.lanteno.common.utils.datacube;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class MatrixDouble extends Matrix<Double>  implements Serializable {

	static final long serialVersionUID = 1L; 

	/**
	 * Backing store; the row and column counts are read from it on each call, with the width taken
	 * from row 0.
	 */
	protected double[][] matrix;

	public MatrixDouble(int rowCount, int columnCount) {
		super(rowCount, columnCount);
		matrix = new double[rowCount][columnCount];
	}

	@JsonCreator
	public MatrixDouble(@JsonProperty("matrix") double[][] matrix) {
		// Keeps the caller's array itself, so the caller's later writes show in this matrix.
		this.matrix = matrix;
	}

	public MatrixDouble(Double[][] matrix) {
		// Needs at least one row, since the width comes from matrix[0]; each row is then replaced
		// by its unboxed copy, which keeps the source row's own length.
		this.matrix = new double[matrix.length][matrix[0].length];
		for (int i = 0; i < matrix.length; i++) {
			this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
		}
	}

	public static MatrixDouble factoryRows(Double[] rows) {
		// Builds a single column: {1.0, 2.0, 3.0} becomes 3 rows by 1 column; a null element
		// throws NullPointerException on unboxing.
		double [][] m = new double[rows.length][1];
		for (int i = 0; i < rows.length; i++) {
			m[i][0] = rows[i];
		}
		return new MatrixDouble(m);
	}

	public static MatrixDouble factoryRows(double[] rows) {
		double [][] m = new double[rows.length][1];
		for (int i = 0; i < rows.length; i++) {
			m[i][0] = rows[i];
		}
		return new MatrixDouble(m);
	}

	@Override
	public Double getItem(int row, int column) {
		return matrix[row][column];
	}

	@Override
	public void setItem(int row, int column, Double value) {
		matrix[row][column] = value;
	}

	@Override
	public Double[] getRowSlice(int row) {
		int columnCount = getColumnCount();
		Double[] result = new Double[columnCount];

		double[] columns = matrix[row];
		for (int column = 0; column < columnCount; column++) {
			result[column] = columns[column];
		}
		return result;
	}

	@Override
	public Double[] getColumnSlice(int column) {
		int rowCount = getRowCount();
		Double[] result = new Double[rowCount];
		for (int row = 0; row < rowCount; row++) {
			result[row] = matrix[row][column];
		}
		return result;
	}

	@Override
	public Double[][] getMatrix() {
		int rowCount = getRowCount();
		int columnCount = getColumnCount();

		Double[][] result = new Double[rowCount][columnCount];
		for (int row = 0; row < rowCount; row++) {
			for (int column = 0; column < columnCount; column++) {
				result[row][column] = matrix[row][column];
			}
		}
		return result;

	}

	@Override
	public void addEmptyRows(int count) {
		// Existing row arrays are reused and the new rows are zero-filled at the width of row 0,
		// so 2×3 plus count 2 gives 4×3 with rows 2 and 3 all zero. With no rows, nothing is
		// added.
		int rows = matrix.length;
		if (rows > 0) {
			int cols = matrix[0].length;
			int newSize = rows + count;
			double[][] newMatrix = new double[newSize][];
			for (int i = 0; i < rows; i++) {
				newMatrix[i] = matrix[i];
			}
			for (int i = 0; i < count; i++) {
				newMatrix[rows + i] = new double[cols];
			}
			this.matrix = newMatrix;
		}
	}

    @Override
    public Class getType() { return Double.class; }

    @Override
    public Class getPrimitiveType() { return double.class; }

	public double[][] getPrimitiveMatrix() {
		// Live array: writes through it change this matrix.
		return matrix;
	}

	public double[] getPrimitiveRowSlice(int row) {
		return matrix[row];
	}

	public double[] getPrimitiveColumnSlice(int column) {
		int rowCount = getRowCount();
		double[] result = new double[rowCount];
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
				// A 2×3 matrix becomes 3×2, with element [i][j] moved to [j][i].
				double[][] newMatrix = new double[colCount][rowCount];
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
	public void premuteRows(int[] premutations) throws IllegalArgumentException{
		if(premutations.length != getRowCount()) {
			throw new IllegalArgumentException("Premutation vector length " + premutations.length + " != row count " + getRowCount());
		}
		// Row i of the result is old row premutations[i], so {2,0,1} on rows A,B,C gives C,A,B.
		// The rows are shared, not copied, so a repeated index makes two rows the same array. An
		// index out of range throws before the field is replaced, which leaves the matrix
		// unchanged.
		double[][] newMatrix = new double[matrix.length][];
		for(int i=0; i< getRowCount(); i++) {
			newMatrix[i] = matrix[premutations[i]];
		}
		this.matrix = newMatrix;
	}

}
