/*
 * Drives AnalyticsQueue against a local HTTP server at the configured Amplitude URL, started
 * before and stopped after each test, which records every request body. The listener puts each
 * batch outcome, a list of sent events or the exception, into a blocking queue that the tests read
 * one send at a time. Most tests pass a long period, fill getEventQueue directly and call
 * createTask().run() themselves, so each run's batch can be checked in turn.
 */
package com.elnero.analytics.queue;

import com.elnero.analytics.AmplitudeProperties;
import com.elnero.analytics.api.AnalyticsEvent;
import com.elnero.analytics.rest.AmplitudeRequestException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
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

    /**
     * Waits up to 20 seconds and gives null if no result came, which makes the callers' size()
     * calls throw and so fails the test.
     */
    private Object nextResult() throws InterruptedException {
        return results.poll(20, TimeUnit.SECONDS);
    }

    /**
     * Skips QueuedEvent.build so a test can choose the exact JSON, and with it the size, of each
     * event.
     */
    private static QueuedEvent rawEvent(String json) {
        return new QueuedEvent(UUID.randomUUID(), System.currentTimeMillis(), json);
    }

    /** Queues the events as an application thread does, and returns that started thread. */
    private static Thread queueFromAnotherThread(AnalyticsQueue queue, List<QueuedEvent> events) {
        Thread application = new Thread(() -> {
            try {
                queue.queue(events);
            } catch (JsonProcessingException ex) {
                throw new IllegalStateException(ex);
            }
        });
        application.start();
        return application;
    }

    @Test
    void queuedEventsReachAmplitudeInOnePostWithTheApiKey() throws Exception {
        // A period of 1 lets the queue's own scheduled run send the events, which nextResult then
        // waits for.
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
    void aBatchHoldsAtMost1000EventsAndStaysUnderTheSizeLimitUnlessOneEventReachesIt() throws Exception {
        AnalyticsQueue queue = new AnalyticsQueue("test", NO_SCHEDULED_RUN, listener);
        for (int i = 0; i < 1001; i++) {
            queue.getEventQueue().add(rawEvent("{\"event_type\":\"small\"}"));
        }
        queue.createTask().run();
        // With 1001 small events, the first run stops at the 1000-event cap and the second sends
        // the one left.
        assertEquals(1000, ((List<?>) nextResult()).size());
        queue.createTask().run();
        assertEquals(1, ((List<?>) nextResult()).size());

        String big = "{\"event_type\":\"big\",\"pad\":\"" + "x".repeat(100_000) + "\"}";
        for (int i = 0; i < 10; i++) {
            queue.getEventQueue().add(rawEvent(big));
        }
        queue.createTask().run();
        List<?> batch = (List<?>) nextResult();
        // Each big event is 100,029 characters, so the nine sent make 900,261, under the limit;
        // the tenth stays queued for the next run, which sends it alone.
        assertEquals(9, batch.size());
        assertTrue(9 * big.length() < queue.getSizeLimit());
        queue.createTask().run();
        assertEquals(1, ((List<?>) nextResult()).size());

        // An event that alone reaches the limit still leaves, in a batch of its own.
        queue.getEventQueue().add(rawEvent("{\"event_type\":\"huge\",\"pad\":\"" + "x".repeat(queue.getSizeLimit()) + "\"}"));
        queue.createTask().run();
        assertEquals(1, ((List<?>) nextResult()).size());
        assertTrue(queue.getEventQueue().isEmpty());
        // Each of the five runs made exactly one request, with these batch sizes.
        assertEquals(List.of(1000, 1, 9, 1, 1), amplitude.requests().stream()
                .map(request -> request.get("events").size()).collect(Collectors.toList()));
    }

    @Test
    void eventsQueuedWhileATaskTakesABatchAreEachSentOnce() throws Exception {
        AnalyticsQueue queue = new AnalyticsQueue("test", NO_SCHEDULED_RUN, listener);
        List<QueuedEvent> events = new ArrayList<>();
        for (int i = 0; i < 20000; i++) {
            events.add(rawEvent("{\"event_type\":\"concurrent\"}"));
        }
        // One thread queues 20,000 events while this one keeps running tasks, so tasks take
        // batches while events are still arriving.
        Thread application = queueFromAnotherThread(queue, events);
        Set<Object> sent = new HashSet<>();
        // Runs until the producer is done and the queue is drained; a false from sent.add means an
        // event came back twice, and the final count shows none was lost.
        while (application.isAlive() || !queue.getEventQueue().isEmpty()) {
            queue.createTask().run();
            ((List<?>) nextResult()).forEach(event -> assertTrue(sent.add(event)));
        }
        assertEquals(20000, sent.size());
    }

    @Test
    void anEventQueuedAsTheTaskFindsTheQueueEmptyIsStillSent() throws Exception {
        // No task is run by hand here: the call to queue() must itself lead to both sends.
        AnalyticsQueue queue = new AnalyticsQueue("test", 0, listener);
        List<QueuedEvent> second = List.of(QueuedEvent.build(new AnalyticsEvent("second")));
        Logger queueLog = Logger.getLogger(AnalyticsQueue.class.getName());
        // Runs on the task's thread after it finds the queue empty and before it clears the flag.
        Handler queueAnother = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Fires once, on the task's record for an empty queue: it removes itself, then
                // queues the second event from another thread while the task waits inside this
                // call.
                if (record.getMessage().startsWith("No waiting event")) {
                    queueLog.removeHandler(this);
                    Thread application = queueFromAnotherThread(queue, second);
                    try {
                        // Bounded so the task goes on even if queue() cannot return while the task
                        // is paused here.
                        application.join(500);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        queueLog.addHandler(queueAnother);
        try {
            queue.queue(QueuedEvent.build(new AnalyticsEvent("first")));
            assertEquals(1, ((List<?>) nextResult()).size());
            // The second result shows that the event queued during that window was sent in a batch
            // of its own.
            assertEquals(1, ((List<?>) nextResult()).size());
        } finally {
            queueLog.removeHandler(queueAnother);
        }
    }

    @Test
    void failedSendsAreRetryableOnlyWhenAmplitudeCannotBeReached() throws Exception {
        AnalyticsQueue queue = new AnalyticsQueue("test", NO_SCHEDULED_RUN, listener);
        // The server refuses an event with a null type with status 400, and its error text, which
        // names event_type, shows up in the exception's message.
        queue.getEventQueue().add(QueuedEvent.build(new AnalyticsEvent(null)));
        queue.createTask().run();
        AmplitudeRequestException rejected = (AmplitudeRequestException) nextResult();
        assertFalse(rejected.canRetry());
        assertTrue(rejected.getMessage().contains("event_type"));

        // With the server stopped the post cannot connect, and that failure is retryable, unlike
        // the rejection above.
        amplitude.stop();
        queue.getEventQueue().add(QueuedEvent.build(new AnalyticsEvent("unsent")));
        queue.createTask().run();
        assertTrue(((AmplitudeRequestException) nextResult()).canRetry());
    }
}
