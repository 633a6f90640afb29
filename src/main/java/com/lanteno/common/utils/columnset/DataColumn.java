/*
 * Holds one annotation column: its name, its index, a primitive list of values, and settings on
 * how the values are stored, namely type length, attributes, and embeddable and enum details.
 * Apart from one method, the members are plain accessors. The data list is handed out and taken in
 * as is. copyWith is the only way a column is duplicated: it swaps in new data and gives the copy
 * its own attribute map.
 */
package com.lanteno.common.utils.columnset;

import com.lanteno.datacube.internal.util.PrimitiveLists;

import java.io.Serializable;
import java.util.SortedMap;
import java.util.TreeMap;

import org.joda.primitives.list.PrimitiveList;

/**
 * One annotation column of a {@link DataContainer}: a name and one value per id of the container.
 */
public class DataColumn implements Cloneable {

    /**
     * The two-argument constructor sets this to 0.
     */
    private final int index;
    private final String name;
    private PrimitiveList data;
    /**
     * Stays null until set, since it is an Integer and not an int.
     */
    private Integer dataTypeLength;
    /**
     * A TreeMap keeps attribute names in sorted order.
     */
    private SortedMap<String, Serializable> attributes = new TreeMap<>();

    private boolean embeddable;
    private Class embeddableClass;
    private String embeddableFieldName;
    private boolean enumerable;
    private Class enumClass;
    private String enumerableFieldName;
    private boolean ordinalEnum;

    public DataColumn(String name, PrimitiveList data) {
        this(0, name, data);
    }

    public DataColumn(int index, String name, PrimitiveList data) {
        this.index = index;
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int size() {
        // A column without data reports size 0 rather than failing.
        return data == null ? 0 : data.size();
    }

    public PrimitiveList getData() {
        return data;
    }

    public void setData(PrimitiveList data) {
        this.data = data;
    }

    /**
     * The value class of the data list, or null when the column holds no data.
     */
    public Class getDataClass() {
        return data == null ? null : PrimitiveLists.getDataClassForPrimitiveListClass(data.getClass());
    }

    public Integer getDataTypeLength() {
        return dataTypeLength;
    }

    public void setDataTypeLength(Integer dataTypeLength) {
        this.dataTypeLength = dataTypeLength;
    }

    public SortedMap<String, Serializable> getAttributes() {
        // Returns the live map, so changes made through it change this column.
        return attributes;
    }

    public void setAttribute(String name, Serializable value) {
        // Setting a name that is already present replaces its value.
        attributes.put(name, value);
    }

    public boolean isEmbeddable() {
        return embeddable;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    public Class getEmbeddableClass() {
        return embeddableClass;
    }

    public void setEmbeddableClass(Class embeddableClass) {
        this.embeddableClass = embeddableClass;
    }

    public String getEmbeddableFieldName() {
        return embeddableFieldName;
    }

    public void setEmbeddableFieldName(String embeddableFieldName) {
        this.embeddableFieldName = embeddableFieldName;
    }

    public boolean isEnumerable() {
        return enumerable;
    }

    public void setEnumerable(boolean enumerable) {
        this.enumerable = enumerable;
    }

    public void setEnumClass(Class enumClass) {
        this.enumClass = enumClass;
    }

    public String getEnumerableFieldName() {
        return enumerableFieldName;
    }

    public void setEnumerableFieldName(String enumerableFieldName) {
        this.enumerableFieldName = enumerableFieldName;
    }

    public void setOrdinalEnum(boolean ordinalEnum) {
        this.ordinalEnum = ordinalEnum;
    }

    /**
     * A copy of this column with its own attributes, holding the given data.
     */
    DataColumn copyWith(PrimitiveList newData) {
        try {
            // super.clone copies every field, so name, index, type length and the embeddable and
            // enum settings carry over unchanged.
            DataColumn copy = (DataColumn) super.clone();
            copy.data = newData;
            // The copy gets its own map, so setAttribute on one column leaves the other alone. The
            // attribute values themselves are shared.
            copy.attributes = new TreeMap<>(attributes);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable. The exception is wrapped so
            // callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
