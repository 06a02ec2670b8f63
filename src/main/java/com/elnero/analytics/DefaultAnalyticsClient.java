/*
 * Holds the analytics client, registered in the lookup both as AnalyticsClient and under its own
 * class so Installer can call initialize. send wraps each event in a QueuedEvent and hands it to a
 * sending queue with period 60. If that queue reports a failure that the exception marks as
 * retryable, the failed events move to a retry queue with period 300. Failures reported by the
 * retry queue are only logged. Whether send does anything depends on currentlyActive, which is
 * recomputed at initialize and whenever the license state or the analytics preference changes.
 */
package com.elnero.analytics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.api.AnalyticsEvent;
import com.elnero.analytics.options.AnalyticsOptions;
import com.elnero.analytics.queue.AnalyticsQueue;
import com.elnero.analytics.queue.QueuedEvent;
import com.elnero.analytics.rest.AmplitudeRequestException;
import com.paterva.elnero.licensing.LicenseManager;
import com.paterva.elnero.licensing.mode.A;
import com.paterva.elnero.util.NormalException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;

import javax.swing.event.ChangeEvent;

import org.openide.util.lookup.ServiceProvider;
import org.openide.util.lookup.ServiceProviders;

@ServiceProviders({
    @ServiceProvider(service = AnalyticsClient.class),
    @ServiceProvider(service = DefaultAnalyticsClient.class)
})
public class DefaultAnalyticsClient implements AnalyticsClient {

    private static final Logger LOG = Logger.getLogger(AnalyticsClient.class.getName());
    private static final int SENDING_PERIOD = 60;
    private static final int RETRY_PERIOD = 300;

    // retryQueue is declared below, but this callback reads it only when onError runs, not while
    // the field is being initialized.
    private final AnalyticsQueue queue = new AnalyticsQueue("Sending Queue", SENDING_PERIOD, new AnalyticsQueue.Listener() {
        @Override
        public void onSent(List<QueuedEvent> events) {
            LOG.log(Level.FINE, "Sending queue listener - onSent: {0}", events.size());
        }

        @Override
        public void onError(List<QueuedEvent> events, AmplitudeRequestException exception) {
            LOG.log(Level.FINE, "Sending queue listener - onError: {0}", events.size());

            // Events from non-retryable failures are dropped here.
            if (exception.canRetry()) {
                try {
                    retryQueue.queue(events);
                    LOG.log(Level.INFO, "{0} events set to retry sending", events.size());
                } catch (JsonProcessingException ex) {
                    NormalException.logStackTrace(ex);
                }
            }
        }
    });

    // This listener does not queue events again, so a batch that fails on retry is lost.
    private final AnalyticsQueue retryQueue = new AnalyticsQueue("Retry Queue", RETRY_PERIOD, new AnalyticsQueue.Listener() {
        @Override
        public void onSent(List<QueuedEvent> events) {
            LOG.log(Level.FINE, "Retry queue listener - onSent: {0}", events.size());
        }

        @Override
        public void onError(List<QueuedEvent> events, AmplitudeRequestException exception) {
            LOG.log(Level.FINE, "Retry queue listener - onError: {0}", events.size());
        }
    });

    // Volatile so that send, which may run on any thread, sees the latest value written by the
    // synchronized recomputation.
    private volatile boolean currentlyActive;

    // Registers both change listeners before the first evaluation, then computes the initial state
    // once.
    void initialize() {
        LicenseManager.A().A((ChangeEvent event) -> {
            determineIfAnalyticsActive();
            LOG.log(Level.INFO, "Analytics adjusted to License Mode - currentlyActive : {0}", currentlyActive);
        });
        AnalyticsOptions.getDefault().addPreferenceChangeListener((PreferenceChangeEvent event) -> {
            determineIfAnalyticsActive();
            LOG.log(Level.INFO, "Analytics adjusted to Options - currentlyActive : {0}", currentlyActive);
        });
        determineIfAnalyticsActive();
        LOG.log(Level.INFO, "Analytics initialized - currentlyActive : {0}", currentlyActive);
    }

    // Synchronized because license and preference callbacks may arrive together and must not
    // interleave init and reset. Analytics is active only when the option is enabled,
    // licenseMode.U() is true, and licenseMode.S() is false.
    private synchronized void determineIfAnalyticsActive() {
        if (AnalyticsOptions.getDefault().isAnalyticsEnabled()) {
            LicenseManager licenseManager = LicenseManager.A();
            A licenseMode = licenseManager.A(false);
            boolean elneroIdOnlineActivated = licenseMode.U() && !licenseMode.S();

            if (elneroIdOnlineActivated) {
                //To avoid multiple usage of init
                if (!currentlyActive) {
                    AnalyticsSession.init();
                }
            } else {
                // reset removes the activity listener, so a later activation registers it again
                // through init.
                AnalyticsSession.reset();
            }
            currentlyActive = elneroIdOnlineActivated;
        } else {
            AnalyticsSession.reset();
            currentlyActive = false;
        }
    }

    boolean isActive() {
        return currentlyActive;
    }

    @Override
    public void send(AnalyticsEvent event) {
        // Events sent while inactive are discarded, not held for later.
        if (!currentlyActive) {
            LOG.log(Level.FINE, "Analytics module is not active");
            return;
        }

        try {
            // Building the event can fail with a JsonProcessingException; the event is then logged
            // and skipped.
            final QueuedEvent queuedEvent = QueuedEvent.build(event);
            queue.queue(queuedEvent);
            LOG.log(Level.INFO, "Event set to be sent - type: {0}, trace id: {1}", new Object[]{event.getType(), event.getTraceId().toString()});
        } catch (JsonProcessingException ex) {
            NormalException.logStackTrace(ex);
        }
    }
}
