/*
 * Stand-in for the Elnero desktop app's licence manager. It always refuses: its licence mode is
 * never an online-activated Elnero ID, and it never changes.
 */
package com.paterva.elnero.licensing;

import com.paterva.elnero.licensing.mode.A;

import javax.swing.event.ChangeListener;

public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();
    private final A mode = new A();

    private LicenseManager() {
    }

    /**
     * The one instance.
     */
    public static LicenseManager A() {
        return INSTANCE;
    }

    /**
     * Takes a listener for licence changes. The licence here never changes, so it is never called.
     */
    public void A(ChangeListener listener) {
    }

    /**
     * The current licence mode.
     */
    public A A(boolean refresh) {
        return mode;
    }
}
