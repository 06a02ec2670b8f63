/*
 * Stand-in for the Elnero desktop app's Version, which this module gets from its host.
 * Only the members that the module calls.
 */
package com.paterva.elnero.util;

public class Version {

    private static final Version CURRENT = new Version("1.0.0");
    private final String number;

    private Version(String number) {
        this.number = number;
    }

    public static Version getCurrent() {
        return CURRENT;
    }

    /**
     * This stand-in is never a dev build, so only the release properties file is read.
     */
    public boolean isDevBuild() {
        return false;
    }

    /**
     * The version number, marked as beta when {@code beta} is true. The other flags are taken as
     * the callers pass them and change nothing here.
     */
    public String toString(boolean a, boolean b, boolean c, boolean beta, boolean e) {
        return beta ? number + " Beta" : number;
    }
}
