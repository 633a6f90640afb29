/*
 * Wraps a short array, held as given rather than copied, as an ArrayInterface.
 */
package com.lanteno.common.utils.array;

public class ShortArray implements ArrayInterface {

    private final short[] array;

    public ShortArray(short[] array) {
        this.array = array;
    }

    public short[] getArray() {
        return array;
    }
}
