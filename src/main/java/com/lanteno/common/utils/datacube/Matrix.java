/*
 * Defines a generic two-dimensional matrix whose concrete subclasses keep their values in arrays
 * of one element type, and offers static factories that pick a subclass from a class, an array or
 * a single column. Generic operations are built from the abstract cell and slice accessors: trim,
 * shuffle and clone all create a new matrix through factory and copy values with getItem, setItem
 * or the row and column slices. Matrices can be stored as GZIP-compressed Java serialization in
 * memory or in a file. Matrices can be read back through a stream that accepts only a narrow set
 * of classes.
 */
package com.lanteno.common.utils.datacube;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonIgnoreProperties({"type", "primitiveType", "rowCount", "columnCount", "empty", "primitiveMatrix"})
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS, 
        include = JsonTypeInfo.As.PROPERTY, 
        property = "@class")
@JsonSubTypes({
  @JsonSubTypes.Type(name = "Float", value = MatrixFloat.class), 
  @JsonSubTypes.Type(name = "Double", value = MatrixDouble.class), 
  @JsonSubTypes.Type(name = "Boolean", value = MatrixBoolean.class), 
  @JsonSubTypes.Type(name = "Int", value = MatrixInt.class) 
}) 
public abstract class Matrix<T>  implements Serializable, Cloneable{

	static final long serialVersionUID = 1L;
	
	
	// The subclass is chosen by element type, and boxed and primitive classes map to the same
	// subclass, so Float.class and float.class both give a MatrixFloat; any other class ends in
	// IllegalArgumentException.
	public static Matrix factory(Class type, int rowCount, int columnCount){

		if (type.equals(Float.class) || type.equals(float.class)) {
			return new MatrixFloat(rowCount, columnCount);
		} else if (type.equals(Double.class) || type.equals(double.class)) {
			return new MatrixDouble(rowCount, columnCount);
		} else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
			return new MatrixBoolean(rowCount, columnCount);
		} else if (type.equals(Integer.class) || type.equals(int.class)) {
			return new MatrixInt(rowCount, columnCount);
		}  else if (type.equals(Byte.class) || type.equals(byte.class)) {
			return new MatrixByte(rowCount, columnCount);
		} else if (type.equals(String.class)) {
			return new MatrixString(rowCount, columnCount);
		}
		
		throw new IllegalArgumentException("The matrix type " + type.toString() + " is not supported");
	}	
	
	// Only cell [0][0] decides the subclass, so the cast that follows needs the array's runtime
	// type to match, for example Float[][] and not Object[][] holding Floats, or it throws
	// ClassCastException. An empty outer array fails on the index, and a null first cell falls
	// through to the message line, which then throws NullPointerException.
	public static Matrix factory(Object[][] matrix){

		if (matrix[0][0] instanceof Float) {
			return new MatrixFloat((Float[][]) matrix);
		} else if (matrix[0][0] instanceof Double) {
			return new MatrixDouble((Double[][])matrix);
		} else if (matrix[0][0] instanceof Boolean) {
			return new MatrixBoolean((Boolean[][])matrix);
		} else if (matrix[0][0] instanceof Integer) {
			return new MatrixInt((Integer[][])matrix);
		} else if (matrix[0][0] instanceof String) {
			return new MatrixString((String[][])matrix);
		}
		
		throw new IllegalArgumentException("The matrix type " + matrix[0][0].getClass() + " is not supported");
	}	
	
	public static Matrix factory(float[][] matrix){
		return new MatrixFloat(matrix);
	}	
	
	public static Matrix factory(double[][] matrix){
		return new MatrixDouble(matrix);
	}
	
	public static Matrix factory(boolean[][] matrix){
		return new MatrixBoolean(matrix);
	}
	
	public static Matrix factory(int[][] matrix){
		return new MatrixInt(matrix);
	}
	
	public static Matrix factory(String[][] matrix){
		return new MatrixString(matrix);
	}
	
	// Only a first element of type Double is handled, and the work goes to
	// MatrixDouble.factoryRows; every other element type throws.
	public static Matrix factoryRows(Object[] rows){

		if (rows[0] instanceof Double) {
			return MatrixDouble.factoryRows((Double[])rows);
		} 
		
		throw new IllegalArgumentException("Not implemented yet");
	}
	
	public static Matrix factoryRows(double[] rows){
		return MatrixDouble.factoryRows(rows);
	}

	public abstract void transpose();
	
	public abstract void premuteRows(int[] premutations) throws IllegalArgumentException;  
	
	// Subclasses implement this; in the two shown here, a matrix with no rows is left unchanged
	// because there is no row to take the column count from.
	public abstract void addEmptyRows(int rowCount);	
	
	protected Matrix() {}
	
	// The sizes are not stored here; each subclass allocates its own backing array in its own
	// constructor.
	public Matrix(int rowCount, int columnCount) {
		
	}
	
	public abstract T getItem(int row, int column);
	
	public abstract void setItem(int row, int column, T item);
	
	public abstract T[] getRowSlice(int row);
	
	public abstract T[] getColumnSlice(int column);
	
	public abstract T[][] getMatrix();
	
	public abstract Class getType();
	
	public abstract Class getPrimitiveType();
	
	// Writes slice.length cells starting at column 0, so a shorter slice leaves the remaining
	// cells of that row unchanged.
	public void setRowSliceAt(int row, T[] slice){
		for (int c=0; c<slice.length; c++) {
			this.setItem(row, c, slice[c]);
		}
	}
	
	public void setColumnSliceAt(int col, T[] slice){
		for (int r=0; r<slice.length; r++) {
			this.setItem(r, col, slice[r]);
		}
	}
	
	// Builds a new matrix of the same primitive type, sized rowIndexes.length by
	// columnIndexes.length, and fills it in index order. For example, rowIndexes {2,0} with
	// columnIndexes {1} give a 2x1 result whose cells are this[2][1] and this[0][1]. Repeated
	// indexes copy the same source row or column more than once.
	public Matrix<T> trim(int[] rowIndexes, int[] columnIndexes) {
		
		Matrix<T> trimmedMatrix = Matrix.factory(this.getPrimitiveType(), rowIndexes.length, columnIndexes.length);      
		
	        //Trim attributes
	        int tempRow=0;
	        for(int r:rowIndexes) {
	            
	        		int tempCol=0;
	            for(int c:columnIndexes){
	                
	            		T matrixValue = this.getItem(r, c);
	                trimmedMatrix.setItem(tempRow, tempCol, matrixValue);
	                
	                tempCol++;
	            }
	
	            tempRow++;
	        }
	        
	        return trimmedMatrix;
	}
	
	// Keeps every column and copies the listed rows in the given order; result row k comes from
	// source row rowIndeces[k].
	public Matrix<T> trimByRowIndeces(int[] rowIndeces) {
        
		Matrix<T> trimmedMatrix = Matrix.factory(this.getPrimitiveType(), rowIndeces.length, this.getColumnCount());      
        
        //Trim attributes
        int tempRow=0;
        for(int r:rowIndeces) {
            
            for(int c=0; c< this.getColumnCount(); c++){
                
            		T matrixValue = this.getItem(r, c);
                trimmedMatrix.setItem(tempRow, c, matrixValue);

            }

            tempRow++;
        }
        
        return trimmedMatrix;
	}
	
	// Keeps every row and copies the listed columns in the given order; result column k comes from
	// source column columnIndeces[k].
	public Matrix<T> trimByColIndeces(int[] columnIndeces) {
        
		Matrix<T> trimmedMatrix = Matrix.factory(this.getPrimitiveType(), this.getRowCount(), columnIndeces.length);      
        
        //Trim attributes
        for(int r=0; r< this.getRowCount(); r++) {
   
        	int tempCol=0;
            for(int c:columnIndeces){
                
            	T matrixValue = this.getItem(r, c);
                trimmedMatrix.setItem(r, tempCol, matrixValue);
                
                tempCol++;
            }
        }
        
        return trimmedMatrix;
	}
		
	public abstract int getRowCount();

	public abstract int getColumnCount();

	// True when either dimension is zero, so a 3x0 matrix counts as empty.
	public boolean isEmpty() {
		return (getRowCount() == 0) || (getColumnCount() == 0);
	}
	
	// Reads from a clone, so rows overwritten earlier in the loop do not feed later ones; row i
	// becomes the old row newOrder[i]. For example, newOrder {2,0,1} turns rows A,B,C into C,A,B.
	public void shuffleRows(int[] newOrder) {

		try {
			Matrix<T> matrixClone = this.clone();

			for (int i = 0; i < getRowCount(); i++) {
				int nextRowIndex = newOrder[i];
				setRowSliceAt(i, matrixClone.getRowSlice(nextRowIndex));
			}
		} catch (Exception e) {
			// Any failure, including an index in newOrder outside the row range, surfaces as a
			// RuntimeException with this fixed message.
			throw new RuntimeException("Cannot shuffle matrix rows");
		}
	}
	
	// Works like shuffleRows but on columns: column i becomes the old column newOrder[i], read
	// from a clone of the matrix.
	public void shuffleColumns(int[] newOrder) {

		try {
			Matrix<T> matrixClone = this.clone();

			for (int i = 0; i < getColumnCount(); i++) {
				int nextColumnIndex = newOrder[i];
				setColumnSliceAt(i, matrixClone.getColumnSlice(nextColumnIndex));
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot shuffle matrix columns");
		}
	}
	
	
	// Writes this object with Java serialization through GZIP into an in-memory buffer and returns
	// that buffer; deserialize(ByteArrayOutputStream) reverses it.
	public ByteArrayOutputStream serialize(){
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		ObjectOutputStream out = null;
		GZIPOutputStream gz = null;

		try {
			out = new ObjectOutputStream(gz = new GZIPOutputStream(bos));
			out.writeObject(this);
			out.flush();
		} catch (IOException ioEx){
			throw new RuntimeException(ioEx);
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so gz.close() on the next line can
			// still write the GZIP trailer into bos, and the returned buffer then holds a complete
			// compressed stream.
			try{ bos.close(); } catch (IOException e){}
			if (gz != null) try{ gz.close(); } catch (IOException e){}
			if (out != null) try{ out.close(); } catch (IOException e){}
		}
		
		return bos;
	}
	
	// Writes the same GZIP-compressed serialized form as the in-memory variant, but to the given
	// file; IO errors come back wrapped in RuntimeException.
	public void serialize(File file){
		
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		GZIPOutputStream gz = null;

		try {
			gz = new GZIPOutputStream(fos = new FileOutputStream(file));
			out = new ObjectOutputStream(gz);
			out.writeObject(this);
			out.flush();
		} catch (IOException ioEx){
			throw new RuntimeException(ioEx);
		} finally {
			if (out != null) try{ out.close(); } catch (IOException e){}
			if (gz != null) try{ gz.close(); } catch (IOException e){}
			if (fos != null) try{ fos.close(); } catch (IOException e){}
		}
	}
	
	// Decompresses the buffer's bytes and reads one matrix through the class-filtering stream from
	// matrixInputStream; any failure, including a rejected class, is rethrown as RuntimeException.
	public static <T> Matrix<T> deserialize(ByteArrayOutputStream stream){
		
		Matrix<T> matrix = null;
		ByteArrayInputStream bis = null;
		ObjectInputStream in = null;
		GZIPInputStream gz = null;
		
		try {
			in = matrixInputStream(gz = new GZIPInputStream(bis = new ByteArrayInputStream(stream.toByteArray())));
			matrix = (Matrix)in.readObject();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (bis != null) try{ bis.close(); } catch (IOException e){}
			if (gz != null) try{ gz.close(); } catch (IOException e){}
			if (in != null) try{ in.close(); } catch (IOException e){}
		}
		
		return matrix;
	}
	
	public static <T> Matrix<T> deserialize(InputStream stream){
	
		Matrix<T> matrix = null;
		
		// A stream that is already an ObjectInputStream is read directly, with no GZIP layer and
		// no class filter, and it is left open for the caller.
		if (stream instanceof ObjectInputStream) {
			try {
				matrix = (Matrix)((ObjectInputStream) stream).readObject();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} 
		} else {
			
			ObjectInputStream in = null;
			GZIPInputStream gz = null;
			// Other streams are treated as GZIP data and read through the filtered stream; closing
			// gz and in here also closes the caller's stream underneath them.
			try {
				in = matrixInputStream(gz = new GZIPInputStream(stream));
				matrix = (Matrix)in.readObject();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				if (gz != null) try{ gz.close(); } catch (IOException e){}
				if (in != null) try{ in.close(); } catch (IOException e){}
			}
		} 
		
		return matrix;
	}
	
	// Returns an ObjectInputStream that accepts only String, Matrix and its subclasses, and arrays
	// whose innermost component is primitive or String. For example, double[][] and MatrixDouble
	// pass, while Integer or Boolean[][] cause InvalidClassException, which stops the read.
	private static ObjectInputStream matrixInputStream(InputStream source) throws IOException {
		return new ObjectInputStream(source) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> type = super.resolveClass(desc);
				Class<?> component = type;
				// Strips every array level so that, for example, boolean[][] is checked as
				// boolean.
				while (component.isArray()) {
					component = component.getComponentType();
				}
				boolean allowed = type.isArray()
						? (component.isPrimitive() || component == String.class)
						: (type == String.class || Matrix.class.isAssignableFrom(type));
				if (!allowed) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in matrix data");
				}
				return type;
			}
		};
	}
	
	// Opens the file and delegates to deserialize(InputStream), which takes the GZIP and
	// class-filter path because a FileInputStream is not an ObjectInputStream.
	public static <T> Matrix<T> deserialize(File file){
		
		Matrix<T> matrix;
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			matrix = deserialize(fis);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (fis != null) try{ fis.close(); } catch (IOException e){}
		}
		
		return matrix;
	}
	
	@Override
	public Matrix<T> clone() throws CloneNotSupportedException{
		
		// The result of super.clone() is discarded; the copy is a new matrix from factory filled
		// row by row from boxed row slices, so it shares no arrays with this one.
		super.clone();
		
		Matrix<T> clone = Matrix.factory(this.getType(), this.getRowCount(), this.getColumnCount());
		for (int i=0; i<this.getRowCount(); i++){
			clone.setRowSliceAt(i, this.getRowSlice(i));
		}
		
		return clone;
	} 
	
}
