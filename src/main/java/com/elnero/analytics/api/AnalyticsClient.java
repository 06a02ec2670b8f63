package com.elnero.analytics.api;

import org.openide.util.Lookup;

/**
 * This class is the main entry point to send events to
 * Amplitude via regular analytics. Use the method {send}
 * in order to queue an event to be sent and processed.
 * Queued events are processed when a specified period
 * times out.
 *
 */
public interface AnalyticsClient {

    /**
     * Returns whichever implementation the global Lookup registers, or null when none is
     * registered.
     */
    public static AnalyticsClient getDefault() {
        return Lookup.getDefault().lookup(AnalyticsClient.class);
    }

    /**
     * Sends a regular analytics event. The event is queued and
     * processed when it times out.
     * @param event
     */
    void send(AnalyticsEvent event);
}
