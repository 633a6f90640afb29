/*
 * Wraps an int array, held as given rather than copied, as an ArrayInterface.
 */
package com.lanteno.common.utils.array;

public class IntArray implements ArrayInterface {

    private final int[] array;

    public IntArray(int[] array) {
        this.array = array;
    }

    public int[] getArray() {
        return array;
    }
}
