/*
 * Stand-in for the Elnero desktop app's NormalException: logs an expected exception without
 * reporting it to the user.
 */
package com.paterva.elnero.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NormalException {

    private static final Logger LOG = Logger.getLogger(NormalException.class.getName());

    public static void logStackTrace(Throwable t) {
        LOG.log(Level.INFO, t.getMessage(), t);
    }
}
