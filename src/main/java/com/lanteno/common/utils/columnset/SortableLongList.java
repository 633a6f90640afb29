package com.lanteno.common.utils.columnset;

import java.util.Arrays;
import java.util.Comparator;

import org.joda.primitives.list.impl.ArrayLongList;

/**
 * The id column of a {@link DataContainer}.
 */
public class SortableLongList extends ArrayLongList {

    /**
     * Returns the order that sorts the ids ascending, without changing the list: position i of the
     * sorted list takes old position result[i].
     */
    public int[] sort() {
        Integer[] order = new Integer[size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingLong(this::getLong));
        return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
    }
}
