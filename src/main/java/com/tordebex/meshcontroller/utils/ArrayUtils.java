/*
 * Turns any Java array, primitive or reference, into an Object[] and prints it as a
 * brace-delimited list. Primitive arrays are boxed element by element into a new array of the
 * matching wrapper type. toString builds on that conversion and falls back to the value's own
 * toString when the argument is not an array.
 */
package com.tordebex.meshcontroller.utils;

public class ArrayUtils {

    /**
     * Returns null for null input or a non-array. A reference-type array is returned as the same
     * instance, not copied. For example, int[]{1,2} becomes a new Integer[]{1,2}.
     */
    public static Object[] arrayToObjects(Object arr) {
        Object[] objects = null;
        if (arr != null) {
            // An exact class comparison picks the primitive element type, and the wrapper-typed
            // result array receives autoboxed elements.
            if (boolean[].class == arr.getClass()) {
                boolean[] array = (boolean[])arr;
                int len = array.length;
                objects = new Boolean[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else if (byte[].class == arr.getClass()) {
                byte[] array = (byte[])arr;
                int len = array.length;
                objects = new Byte[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else if (char[].class == arr.getClass()) {
                char[] array = (char[])arr;
                int len = array.length;
                objects = new Character[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else if (short[].class == arr.getClass()) {
                short[] array = (short[])arr;
                int len = array.length;
                objects = new Short[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else if (int[].class == arr.getClass()) {
                int[] array = (int[])arr;
                int len = array.length;
                objects = new Integer[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else if (float[].class == arr.getClass()) {
                float[] array = (float[])arr;
                int len = array.length;
                objects = new Float[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else if (long[].class == arr.getClass()) {
                long[] array = (long[])arr;
                int len = array.length;
                objects = new Long[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else if (double[].class == arr.getClass()) {
                double[] array = (double[])arr;
                int len = array.length;
                objects = new Double[len];
                for (int i = 0; i < len; i++) {
                    objects[i] = array[i];
                }
            } else {
                // Covers every reference array, including nested ones such as int[][]; a non-array
                // object fails the cast, and the method then yields null.
                try {
                    objects = (Object[])arr;
                } catch (ClassCastException e) {}
            }
        }
        return objects;
    }

    /**
     * Never returns null: null input gives "{arr = null}", an empty array gives "{}", and a
     * non-array gives its own toString, while array elements are each appended followed by a
     * comma.
     */
    public static String toString(Object arr) {
        final String result;
        if (arr == null) {
            result = "{arr = null}";
        } else {
            Object[] array = arrayToObjects(arr);
            if (array == null) {
                result = arr.toString();
            } else {
                int len = array.length;
                if (len > 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append('{');
                    for (Object obj : array) {
                        builder.append(obj).append(',');
                    }
                    builder.append('}');
                    result = builder.toString();
                } else {
                    result = "{}";
                }
            }
        }
        return result;
    }
}
