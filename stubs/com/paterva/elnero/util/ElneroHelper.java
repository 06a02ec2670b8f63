/*
 * Stand-in for the Elnero desktop app's ElneroHelper: the operating system, as the running JVM
 * reports it.
 */
package com.paterva.elnero.util;

public class ElneroHelper {

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }
}
