/*
 * Starts analytics when the module is restored: looks up the client and calls initialize.
 */
package com.elnero.analytics;

import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;

public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        final DefaultAnalyticsClient client = Lookup.getDefault().lookup(DefaultAnalyticsClient.class);
        client.initialize();
    }
}
