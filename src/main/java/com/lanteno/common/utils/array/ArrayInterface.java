package com.lanteno.common.utils.array;

/**
 * A primitive array that FileChannelHelper.writeArray can write.
 */
public interface ArrayInterface {
}
