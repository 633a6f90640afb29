package com.lanteno.datacube.impl;

import java.io.Serializable;

/**
 * A string stored with a fixed length, given by its column's data type length.
 */
public class LongText implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LongText(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
