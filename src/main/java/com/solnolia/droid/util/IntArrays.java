/*
 * Reports success only when the array is non-empty and starts with zero.
 */
package com.solnolia.droid.util;

public final class IntArrays {

    public static boolean isSuccess(int[] arr) {
        return arr.length > 0 && arr[0] == 0;
    }
}
