/*
 * Wraps a plain ArrayList so that ordinary objects can fill joda's PrimitiveList role. Guava's
 * ForwardingList routes the standard List calls to the wrapped list through delegate(). The
 * PrimitiveList extras defined here act on that same list directly, so both paths always see one
 * shared state.
 */
package org.joda.primitives.list.impl;

import com.google.common.collect.ForwardingList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.primitives.list.PrimitiveList;

/**
 * A list of objects that can stand where joda's primitive lists are expected.
 */
public class ArrayObjectList<E> extends ForwardingList<E> implements PrimitiveList<E>, Cloneable {

    private ArrayList<E> list;

    public ArrayObjectList() {
        list = new ArrayList<>();
    }

    public ArrayObjectList(int capacity) {
        list = new ArrayList<>(capacity);
    }

    @Override
    protected List<E> delegate() {
        return list;
    }

    @Override
    public E first() {
        // An empty list gives null instead of throwing, so a caller cannot tell it apart from a
        // list whose first item is null.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public E last() {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Override
    public boolean removeRange(int fromIndexInclusive, int toIndexExclusive) {
        // Clearing the subList view removes the range in place. ArrayList throws
        // IndexOutOfBoundsException for bounds outside 0..size and IllegalArgumentException when
        // from is greater than to.
        list.subList(fromIndexInclusive, toIndexExclusive).clear();
        // Reports a change only for a non-empty range: (2, 5) removes three items and returns
        // true, while (3, 3) removes nothing and returns false.
        return fromIndexInclusive < toIndexExclusive;
    }

    @Override
    public boolean containsAny(Collection<?> collection) {
        // Calls contains once for each given item, so the work is the size of the collection times
        // the size of the list; an empty collection gives false.
        for (Object item : collection) {
            if (list.contains(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void optimize() {
        list.trimToSize();
    }

    @Override
    public boolean isModifiable() {
        return true;
    }

    /**
     * A list of the same class holding the same items.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            // super.clone() copies the list field by reference, so the copy gets a fresh ArrayList
            // with the same items; otherwise a change to either object would show in both. The
            // items themselves are shared, not cloned.
            ArrayObjectList<E> copy = (ArrayObjectList<E>) super.clone();
            copy.list = new ArrayList<>(list);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
