package com.elnero.analytics;

import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;

public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        // The lookup result must be a DefaultAnalyticsClient or the cast fails.
        final DefaultAnalyticsClient client = (DefaultAnalyticsClient) Lookup.getDefault().lookup(DefaultAnalyticsClient.class);
        client.initialize();
    }
}
