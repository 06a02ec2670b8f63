/*
 * Stand-in for the Elnero desktop app's ElneroUrl: the environment flags that dev builds read.
 * None of the test environments is chosen.
 */
package com.paterva.elnero.util;

public class ElneroUrl {

    public static final boolean ELNERO_ID_LICENSE_DEV_ENV_TESTING = false;
    public static final boolean ELNERO_ID_LICENSE_QA_ENV_TESTING = false;
    public static final boolean ELNERO_ID_LICENSE_Staging_ENV_TESTING = false;
}
