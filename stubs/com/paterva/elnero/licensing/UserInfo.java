/*
 * Stand-in for the Elnero desktop app's user information. Nobody is signed in here.
 */
package com.paterva.elnero.licensing;

import com.paterva.elnero.licensing.mode.A;

public class UserInfo {

    public UserInfo(A mode) {
    }

    /**
     * The signed-in user's id, or null when nobody is signed in, as always here.
     */
    public String getUserId() {
        return null;
    }
}
