package com.elnero.analytics.queue;

import com.elnero.analytics.AmplitudeProperties;
import com.elnero.analytics.api.AnalyticsEvent;
import com.elnero.analytics.rest.AmplitudeRequestException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.AmplitudeServer;

class AnalyticsQueueTest {

    // A period long enough that only the runs a test starts itself send anything.
    private static final int NO_SCHEDULED_RUN = 3600;

    private AmplitudeServer amplitude;
    /** What the listener got: a list of sent events, or an exception. */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final AnalyticsQueue.Listener listener = new AnalyticsQueue.Listener() {
        @Override
        public void onSent(List<QueuedEvent> events) {
            results.add(events);
        }

        @Override
        public void onError(List<QueuedEvent> events, AmplitudeRequestException ex) {
            results.add(ex);
        }
    };

    @BeforeEach
    void startAmplitude() throws Exception {
        amplitude = AmplitudeServer.start();
    }

    @AfterEach
    void stopAmplitude() {
        amplitude.stop();
    }

    private Object nextResult() throws InterruptedException {
        return results.poll(20, TimeUnit.SECONDS);
    }

    private static QueuedEvent rawEvent(String json) {
        return new QueuedEvent(UUID.randomUUID(), System.currentTimeMillis(), json);
    }

    @Test
    void queuedEventsReachAmplitudeInOnePostWithTheApiKey() throws Exception {
        AnalyticsQueue queue = new AnalyticsQueue("test", 1, listener);
        queue.queue(List.of(QueuedEvent.build(new AnalyticsEvent("first")), QueuedEvent.build(new AnalyticsEvent("second"))));

        assertEquals(2, ((List<?>) nextResult()).size());
        assertEquals(1, amplitude.requests().size());
        JsonNode request = amplitude.requests().get(0);
        assertEquals(AmplitudeProperties.getInstance().getAPIKey(), request.get("api_key").asText());
        Set<String> types = Set.of(request.get("events").get(0).get("event_type").asText(),
                request.get("events").get(1).get("event_type").asText());
        assertEquals(Set.of("first", "second"), types);
    }

    @Test
    void aBatchHoldsAtMost1000EventsAndStaysUnderTheSizeLimit() throws Exception {
        AnalyticsQueue queue = new AnalyticsQueue("test", NO_SCHEDULED_RUN, listener);
        for (int i = 0; i < 1001; i++) {
            queue.getEventQueue().add(rawEvent("{\"event_type\":\"small\"}"));
        }
        queue.createTask().run();
        assertEquals(1000, ((List<?>) nextResult()).size());
        queue.createTask().run();
        assertEquals(1, ((List<?>) nextResult()).size());

        String big = "{\"event_type\":\"big\",\"pad\":\"" + "x".repeat(100_000) + "\"}";
        for (int i = 0; i < 10; i++) {
            queue.getEventQueue().add(rawEvent(big));
        }
        queue.createTask().run();
        List<?> batch = (List<?>) nextResult();
        assertEquals(9, batch.size());
        assertTrue(9 * big.length() < queue.getSizeLimit());
        queue.createTask().run();
        assertEquals(1, ((List<?>) nextResult()).size());
        assertEquals(List.of(1000, 1, 9, 1), amplitude.requests().stream()
                .map(request -> request.get("events").size()).collect(Collectors.toList()));
    }

    @Test
    void failedSendsAreRetryableOnlyWhenAmplitudeCannotBeReached() throws Exception {
        AnalyticsQueue queue = new AnalyticsQueue("test", NO_SCHEDULED_RUN, listener);
        queue.getEventQueue().add(QueuedEvent.build(new AnalyticsEvent(null)));
        queue.createTask().run();
        AmplitudeRequestException rejected = (AmplitudeRequestException) nextResult();
        assertFalse(rejected.canRetry());
        assertTrue(rejected.getMessage().contains("event_type"));

        amplitude.stop();
        queue.getEventQueue().add(QueuedEvent.build(new AnalyticsEvent("unsent")));
        queue.createTask().run();
        assertTrue(((AmplitudeRequestException) nextResult()).canRetry());
    }
}
