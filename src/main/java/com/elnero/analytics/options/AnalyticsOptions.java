/*
 * Wraps the module's preferences node as one shared instance holding the analytics-enabled flag,
 * which reads as true when unset. setAnalyticsEnabled writes the flag. Listeners added here hear
 * about changes to this node, which DefaultAnalyticsClient uses to recompute whether it is active.
 */
package com.elnero.analytics.options;

import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

public final class AnalyticsOptions {

    private static final AnalyticsOptions INSTANCE = new AnalyticsOptions();
    private static final String PREF_ANALYTICS_ENABLED = "AnalyticsOptions.AnalyticsEnabled";

    /**
     * The node is keyed by this class's module, so every caller reads and writes the same stored
     * flag.
     */
    private final Preferences prefs = NbPreferences.forModule(this.getClass());

    public static AnalyticsOptions getDefault() {
        return INSTANCE;
    }

    public boolean isAnalyticsEnabled() {
        // Defaults to true, so analytics is on until the user turns it off.
        return prefs.getBoolean(PREF_ANALYTICS_ENABLED, true);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        prefs.putBoolean(PREF_ANALYTICS_ENABLED, enabled);
    }

    public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
        prefs.addPreferenceChangeListener(pcl);
    }

    public void removePreferenceChangeListener(PreferenceChangeListener pcl) {
        prefs.removePreferenceChangeListener(pcl);
    }

}
