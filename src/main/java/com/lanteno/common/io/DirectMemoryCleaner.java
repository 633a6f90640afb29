package com.lanteno.common.io;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Frees the memory of direct buffers at once instead of waiting for the garbage collector.
 */
public class DirectMemoryCleaner {

    private static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A heap buffer is left to the garbage collector.
     */
    public static void destroyBuffer(ByteBuffer buffer) {
        if (buffer != null && buffer.isDirect()) {
            UNSAFE.invokeCleaner(buffer);
        }
    }
}
