package org.joda.primitives.list.impl;

/**
 * Values of a date column, as epoch milliseconds.
 */
public class ArrayDateObjectList extends ArrayObjectList<Long> {
}
