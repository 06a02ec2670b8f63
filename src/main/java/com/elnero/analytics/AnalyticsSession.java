/*
 * Tracks a user-activity session id in static state shared by all callers. init registers a global
 * AWT listener for key and mouse events, and reset removes it. Each event other than mouse enter
 * or exit records the current time, and a gap of more than 30 minutes since the previous event
 * clears the session id. getSessionId then starts a new session lazily, using the current time in
 * milliseconds as its id.
 */
package com.elnero.analytics;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

public class AnalyticsSession {

    private static final Logger LOG = Logger.getLogger(AnalyticsSession.class.getName());
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final int SESSION_DURATION_MILLIS = 30 * 60 * 1000; // 30 minutes
    /**
     * -1 means no current session; any negative value makes getSessionId create one.
     */
    private static long sessionId = -1;
    private static long lastActiveEvent;
    private static final AWTEventListener awtListener = (AWTEvent event) -> {
        // Intercept native Mouse and Key events to handle user activity.
        // These events are occurring very frequently, so we do not want to generate log statements here.
        boolean eventToOmit = event.getID() == MouseEvent.MOUSE_ENTERED || event.getID() == MouseEvent.MOUSE_EXITED;
        if (!eventToOmit) {
            long eventTime = System.currentTimeMillis();
            // For example, with the last event at 0 ms, an event at 1,800,001 ms exceeds the limit
            // and clears the id, while one at 1,800,000 ms does not.
            if (eventTime - lastActiveEvent > SESSION_DURATION_MILLIS) {
                sessionId = -1;
            }
            lastActiveEvent = eventTime;
        }
    };

    public static void init() {
        Toolkit.getDefaultToolkit().addAWTEventListener(awtListener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    public static long getSessionId() {
        if (sessionId < 0) {
            LOG.info("New analytics session started");
            // The id is the session's start time, so ids from later sessions are larger.
            sessionId = System.currentTimeMillis();
        }
        return sessionId;
    }

    public static void reset() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(awtListener);
    }
}
