/*
 * Gives read-only numeric access to an int, float or double matrix, returning each cell as a
 * Number plus the row and column counts.
 */
package com.lanteno.common.utils.datacube;

public class MatrixWrapper{


  private final Matrix matrix;

  public MatrixWrapper(Matrix matrix) {
    // Only the three numeric matrix types pass this check; a MatrixString or null throws
    // IllegalArgumentException.
    if (matrix instanceof MatrixInt ||
      matrix instanceof MatrixFloat ||
      matrix instanceof MatrixDouble)
      this.matrix = matrix;
    else
      throw new IllegalArgumentException("Matrix type is not Number");
  }

  /**
   * Chosen when the argument's declared type is MatrixInt, so no check is needed.
   */
  public MatrixWrapper(MatrixInt matrix) {
    this.matrix = matrix;
  }

  public MatrixWrapper(MatrixFloat matrix) {
    this.matrix = matrix;
  }

  public MatrixWrapper(MatrixDouble matrix) {
    this.matrix = matrix;
  }

  public Number getValue(int row, int col) {
    return (Number) matrix.getItem(row, col);
  }

  public int getRowCount() {
    return matrix.getRowCount();
  }

  public int getColumnCount() {
    return matrix.getColumnCount();
  }

}
