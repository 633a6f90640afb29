package org.joda.primitives.list.impl;

/**
 * Values of an enum column, as the ordinals of the constants of enumClass.
 */
public class ArrayEnumObjectList extends ArrayObjectList<Integer> {

    private final Class enumClass;

    public ArrayEnumObjectList(Class enumClass) {
        this.enumClass = enumClass;
    }
}
