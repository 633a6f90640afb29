/*
 * Maps element types to joda primitive list classes in both directions. It can create an empty
 * list for a data class, or a list of a given size filled with defaults for a class name. It can
 * also give back the data class that goes with a list class. Supported types are int, byte, long,
 * float, double and their boxes, boolean, String and LongText, with each primitive and its box
 * leading to the same list class. Anything else throws IllegalArgumentException.
 */
package com.lanteno.datacube.internal.util;

import com.lanteno.datacube.impl.LongText;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDateObjectList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayEnumObjectList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayLongTextList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class PrimitiveLists {

    /**
     * Matches on the Class object itself, so int.class and Integer.class both give an empty
     * ArrayIntList.
     */
    public static PrimitiveList createPrimitiveListOfType(Class<?> dataClass) {
        if (int.class.equals(dataClass) || Integer.class.equals(dataClass)) {
            return new ArrayIntList();
        } else if (byte.class.equals(dataClass) || Byte.class.equals(dataClass)) {
            return new ArrayByteList();
        } else if (long.class.equals(dataClass) || Long.class.equals(dataClass)) {
            return new ArrayLongList();
        } else if (float.class.equals(dataClass) || Float.class.equals(dataClass)) {
            return new ArrayFloatList();
        } else if (double.class.equals(dataClass) || Double.class.equals(dataClass)) {
            return new ArrayDoubleList();
        } else if (boolean.class.equals(dataClass) || Boolean.class.equals(dataClass)) {
            return new ArrayBooleanList();
        } else if (String.class.equals(dataClass)) {
            // Strings are held in a generic ArrayObjectList rather than a primitive list.
            return new ArrayObjectList<String>();
        } else if (LongText.class.equals(dataClass)) {
            return new ArrayLongTextList();
        } else {
            throw new IllegalArgumentException("Cannot write row of type. Unsupported type: " + dataClass);
        }
    }

    /**
     * Matches only bare names as returned by Class.getName, such as "int" or "java.lang.Integer";
     * a name carrying the ArrayPersistenceUtils length suffix is not stripped here and throws.
     * Each list gets capacity size and is then filled with size defaults: 0 for numbers, false for
     * booleans, "" for String and a LongText of "". A size of 0 gives an empty list.
     */
    public static PrimitiveList prefilledListOfType(String className, int size) {
        if (int.class.getName().equals(className) ||
                Integer.class.getName().equals(className)) {
            ArrayIntList result = new ArrayIntList(size);
            for (int i = 0; i < size; i++) {
                result.add(0);
            }
            return result;
        } else if (byte.class.getName().equals(className) ||
                Byte.class.getName().equals(className)) {
            ArrayByteList result = new ArrayByteList(size);
            // A byte local selects the byte add overload, since the literal 0 on its own is an
            // int.
            byte zero = 0;
            for (int i = 0; i < size; i++) {
                result.add(zero);
            }
            return result;
        } else if (long.class.getName().equals(className) ||
                Long.class.getName().equals(className)) {
            ArrayLongList result = new ArrayLongList(size);
            for (int i = 0; i < size; i++) {
                result.add((long) 0);
            }
            return result;
        } else if (float.class.getName().equals(className) ||
                Float.class.getName().equals(className)) {
            ArrayFloatList result = new ArrayFloatList(size);
            for (int i = 0; i < size; i++) {
                result.add(0f);
            }
            return result;
        } else if (double.class.getName().equals(className) ||
                Double.class.getName().equals(className)) {
            ArrayDoubleList result = new ArrayDoubleList(size);
            for (int i = 0; i < size; i++) {
                result.add(0d);
            }
            return result;
        } else if (String.class.getName().equals(className)) {
            ArrayObjectList result = new ArrayObjectList(size);
            for (int i = 0; i < size; i++) {
                result.add("");
            }
            return result;
        } else if (boolean.class.getName().equals(className) ||
                Boolean.class.getName().equals(className)) {
            ArrayBooleanList result = new ArrayBooleanList(size);
            for (int i = 0; i < size; i++) {
                result.add(false);
            }
            return result;
        } else if (LongText.class.getName().equals(className)) {
            ArrayLongTextList result = new ArrayLongTextList(size);
            for (int i = 0; i < size; i++) {
                // Each slot gets its own LongText instance.
                result.add(new LongText(""));
            }
            return result;
        } else {
            throw new IllegalArgumentException("Unsupported primitive array type: " + className);
        }
    }

    /**
     * Compares by exact class, so a subclass of a listed list class is not matched and throws
     * IllegalArgumentException. Covers the list classes that createPrimitiveListOfType builds,
     * taking ArrayObjectList as String.
     */
    public static Class<?> getDataClassForPrimitiveListClass(Class<? extends PrimitiveList> listClass) {
        if (sameClasses(listClass, ArrayIntList.class)) {
            return Integer.class;
        } else if (sameClasses(listClass, ArrayByteList.class)) {
            return Byte.class;
        } else if (sameClasses(listClass, ArrayLongList.class)) {
            return Long.class;
        } else if (sameClasses(listClass, ArrayFloatList.class)) {
            return Float.class;
        } else if (sameClasses(listClass, ArrayDoubleList.class)) {
            return Double.class;
        } else if (sameClasses(listClass, ArrayBooleanList.class)) {
            return Boolean.class;
        } else if (sameClasses(listClass, ArrayLongTextList.class)) {
            return LongText.class;
        } else if (sameClasses(listClass, ArrayObjectList.class)) {
            return String.class;
        } else if (sameClasses(listClass, ArrayDateObjectList.class)) {
            // ArrayDateObjectList maps to Long and ArrayEnumObjectList maps to Integer, though
            // this class has no factory for either.
            return Long.class;
        } else if (sameClasses(listClass, ArrayEnumObjectList.class)) {
            return Integer.class;
        } else {
            throw new IllegalArgumentException("Cannot get data class for primitive list. Unsupported type: " + listClass);
        }
    }

    /**
     * Uses plain equals, so a null first argument throws NullPointerException.
     */
    private static boolean sameClasses(Class<?> first, Class<?> second) {
        return first.equals(second);
    }
}
