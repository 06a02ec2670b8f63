/*
 * Stand-in for the Elnero desktop app's StringUtilities.
 */
package com.paterva.elnero.util;

public class StringUtilities {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
