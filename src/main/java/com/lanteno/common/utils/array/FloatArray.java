/*
 * Wraps a float array, held as given rather than copied, as an ArrayInterface.
 */
package com.lanteno.common.utils.array;

public class FloatArray implements ArrayInterface {

    private final float[] array;

    public FloatArray(float[] array) {
        this.array = array;
    }

    public float[] getArray() {
        return array;
    }
}
