/*
 * Holds the values of a LongText column in a growable object list, which can be presized to a
 * capacity.
 */
package org.joda.primitives.list.impl;

import com.lanteno.datacube.impl.LongText;

/**
 * Values of a LongText column.
 */
public class ArrayLongTextList extends ArrayObjectList<LongText> {

    public ArrayLongTextList() {
    }

    public ArrayLongTextList(int capacity) {
        super(capacity);
    }
}
