/*
 * Checks the module's start-up: Installer.restored registers a DefaultAnalyticsClient in the
 * global Lookup that AnalyticsClient.getDefault returns, and that client reports itself inactive
 * both with analytics switched on and after it is switched off.
 */
package com.elnero.analytics;

import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.options.AnalyticsOptions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

class AnalyticsClientTest {

    // The option persists in the user's preferences, so each test puts it back.
    private final boolean enabledBefore = AnalyticsOptions.getDefault().isAnalyticsEnabled();

    @AfterEach
    void restoreOption() {
        AnalyticsOptions.getDefault().setAnalyticsEnabled(enabledBefore);
    }

    @Test
    void restoredInitializesTheDefaultClientWhichTheLicenceKeepsInactive() {
        AnalyticsOptions.getDefault().setAnalyticsEnabled(true);
        new Installer().restored();

        DefaultAnalyticsClient initialized = Lookup.getDefault().lookup(DefaultAnalyticsClient.class);
        assertSame(initialized, AnalyticsClient.getDefault());
        // The client is inactive although the option was set to true just before restored ran.
        assertFalse(initialized.isActive());
    }

    @Test
    void disablingAnalyticsIsStoredAndTheClientStaysInactive() {
        new Installer().restored();
        AnalyticsOptions.getDefault().setAnalyticsEnabled(false);

        assertFalse(AnalyticsOptions.getDefault().isAnalyticsEnabled());
        assertFalse(((DefaultAnalyticsClient) AnalyticsClient.getDefault()).isActive());
    }
}
