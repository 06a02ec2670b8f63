package com.elnero.analytics.queue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnero.analytics.rest.AmplitudeRequestException;
import com.elnero.analytics.rest.AmplitudeRestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Batches queued events and sends them from one scheduler thread. A send runs `period` seconds
 * after scheduling, and each run schedules the next one while events remain.
 */
public class AnalyticsQueue {
    private static final Logger LOG = Logger.getLogger(AnalyticsQueue.class.getName());
    

    private final String name;
    private final int period;
    private final Queue<QueuedEvent> eventQueue;
    /**
     * Batch cap measured in String.length() of the event JSON, not bytes: 900 * 1024 = 921,600
     * characters.
     */
    private final int sizeLimit = 900 * 1024;
    /**
     * At most 1000 events go into one batch, even if they are small enough to fit more.
     */
    private final int countLimit = 1000;

    private ScheduledExecutorService scheduledExecutor;
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    
    private Listener listener = new Listener() {
        @Override
        public void onSent(List<QueuedEvent> events) {}
        @Override
        public void onError(List<QueuedEvent> events, AmplitudeRequestException ex) {}
    };

    
    /**
     * Constructs a queue that will flush its events every period seconds; uses
     * a NO-OP listener
     *
     * @param name name for logging purposes
     * @param period period (in seconds) for flushing
     */
    public AnalyticsQueue(String name, int period) {
        this.name = name;
        this.period = period;
        // Ordered by QueuedEvent.compareTo, so the event with the oldest timestamp is taken first.
        eventQueue = new PriorityBlockingQueue<>();
        // A single thread means at most one Task runs at a time.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    }
    
    /**
     * Constructs a queue that will use the listener to inform of sent events,
     * and error events
     *
     * @param name name for logging purposes
     * @param period period (in seconds) for flushing
     * @param listener listener to notify of successful and failed sent events
     */
    public AnalyticsQueue(String name, int period, Listener listener) {
        // Chained first so the queue and executor exist before the listener replaces the no-op
        // default.
        this(name, period);

        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        this.listener = listener;
    }
    
    /**
     * Queues a single event
     */
    public void queue(QueuedEvent event) throws JsonProcessingException {
        queue(Collections.singletonList(event));
    }
    
    /**
     * Queues a list of events
     */
    public synchronized void queue(List<QueuedEvent> events) throws JsonProcessingException {
        for(QueuedEvent e : events) {
            eventQueue.add(e);
            LOG.log(Level.INFO, "Event queued in {0} - id: {1}", new Object[]{name, e.getId().toString()});
        }
        //don't reschedule if it's already scheduled
        if(!scheduled.get()) {
            scheduleTask();
        }
    }
    
    /**
     * Clears the flag when nothing is waiting, so the next queue() call starts a new cycle.
     * Otherwise it schedules exactly one delayed run.
     */
    synchronized void scheduleTask() {
        if (eventQueue.isEmpty()) {
            LOG.log(Level.INFO, "No waiting event in {0} queue", name);
            scheduled.set(false);
        } else {
            LOG.log(Level.INFO, "Scheduling task for {0} queue", name);
            scheduledExecutor.schedule(createTask(), period, TimeUnit.SECONDS);
            scheduled.set(true);
        }
    }

    /**
     * Creates a task that pick up to 900K of data to be sent from eventQueue
     * @return analytics task
     */
    Task createTask() {
        return new Task(this);
    }
    
    String getName() {
        return name;
    }
    
    Queue<QueuedEvent> getEventQueue() {
        return eventQueue;
    }
    
    int getSizeLimit() {
        return sizeLimit;
    }
    
    int getCountLimit() {
        return countLimit;
    }

    Listener getListener() {
        return listener;
    }

    static class Task implements Runnable {
        private static final Logger LOG = Logger.getLogger(Task.class.getName());
        private final AnalyticsQueue analyticsQueue;
        Task(AnalyticsQueue analyticsQueue) {
            this.analyticsQueue = analyticsQueue;
        }
        
        @Override
        public void run() {
            final String queueName = analyticsQueue.getName(); 
            LOG.log(Level.INFO, "Running task for {0} queue", queueName);
            List<QueuedEvent> toSend = new ArrayList<>();
            int payloadSize = 0;
            Queue<QueuedEvent> eventQueue = analyticsQueue.getEventQueue();
            while (!eventQueue.isEmpty()
                    && toSend.size() < analyticsQueue.getCountLimit()) {
                QueuedEvent peek = eventQueue.peek();
                // Stops before an event that would bring the total to the limit or above, so a
                // batch stays strictly under sizeLimit. For example, 900,000 characters taken plus
                // a 30,000-character event gives 930,000, which is at least 921,600, so that event
                // waits for the next run. An event that alone reaches the limit goes in a batch of
                // its own, so it cannot block the queue.
                if (!toSend.isEmpty() && payloadSize + peek.getEventJson().length() >= analyticsQueue.getSizeLimit()) {
                    break;
                }
                // Polled only after the size check, so an event that does not fit stays at the
                // head of the queue.
                QueuedEvent polled = eventQueue.poll();
                toSend.add(polled);
                payloadSize += polled.getEventJson().length();
            }

            List<String> eventJsons = toSend.stream()
                    .map(qe -> qe.getEventJson())
                    .collect(Collectors.toList());
            boolean sentSuccessfully = false;
            AmplitudeRequestException exception = null;
            // The batch has already left the queue; on failure it is not put back and only reaches
            // the listener.
            try {
                AmplitudeRestClient.sendEvent(eventJsons);
                sentSuccessfully = true;
            } catch (AmplitudeRequestException ex) {
                //no retry at the moment.
                exception = ex;
            }

            // Rescheduled before the listener is called, so an exception thrown by the listener
            // does not stop later runs.
            analyticsQueue.scheduleTask();
            if (sentSuccessfully) {
                LOG.log(Level.INFO, "{0} events sent successfully, removing from queue {1}", new Object[]{toSend.size(), queueName});
                analyticsQueue.getListener().onSent(toSend);
            } else {
                LOG.log(Level.WARNING, "Error on sending {0} events, removing from queue {1}", new Object[]{toSend.size(), queueName});
                analyticsQueue.getListener().onError(toSend, exception);
            }
        }        
    }
    
    /**
     * Called on the executor thread after each send attempt with the batch that was removed.
     */
    public interface Listener {
        void onSent(List<QueuedEvent> events) ;
        void onError(List<QueuedEvent> events, AmplitudeRequestException ex) ;
    }    
}
