/*
 * Stand-in for the Elnero desktop app's licence mode. It is never an online-activated Elnero ID.
 */
package com.paterva.elnero.licensing.mode;

import com.paterva.elnero.licensing.json.ElneroIdProductRestrictions;

public class A {

    private final ElneroIdProductRestrictions restrictions = new ElneroIdProductRestrictions();

    /**
     * Whether the licence is an Elnero ID: never here.
     */
    public boolean U() {
        return false;
    }

    /**
     * Whether the licence was activated offline: not here, as there is no activation at all.
     */
    public boolean S() {
        return false;
    }

    /**
     * The product restrictions of this licence.
     */
    public ElneroIdProductRestrictions X() {
        return restrictions;
    }
}
