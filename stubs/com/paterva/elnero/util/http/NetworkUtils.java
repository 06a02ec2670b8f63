/*
 * Stand-in for the Elnero desktop app's NetworkUtils: tells a failure to reach the host from
 * other failures.
 */
package com.paterva.elnero.util.http;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NetworkUtils {

    /**
     * True when the exception or one of its causes is a failure to reach the host: an unknown
     * host, a socket failure (refused or reset connection, no route), or a time-out. The flag is taken as the
     * callers pass it and changes nothing here.
     */
    public static boolean isTransportFailure(Throwable t, boolean flag) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException
                    || cause instanceof SocketException
                    || cause instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }
}
