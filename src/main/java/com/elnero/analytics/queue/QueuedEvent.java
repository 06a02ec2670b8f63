/*
 * Holds one analytics event already serialized to JSON, together with its trace id and timestamp.
 * build turns an AnalyticsEvent into an EventJson and then into a string. compareTo orders events
 * by timestamp, which the PriorityBlockingQueue in AnalyticsQueue uses to pick the order in which
 * events are taken.
 */
package com.elnero.analytics.queue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.analytics.api.AnalyticsEvent;

import java.util.UUID;

public class QueuedEvent implements Comparable<QueuedEvent> {
    /**
     * One mapper is shared by every build call; Jackson's ObjectMapper can be shared for
     * serialization once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    private final UUID id;
    private final long timestamp;
    private final String eventJson;

    /**
     * Constructor for QueuedEvent
     * @param id traceId
     * @param timestamp timestamp in milliseconds from the epoch
     * @param eventJson {@link EventJson} transformed into JSON
     */
    public QueuedEvent(UUID id, long timestamp, String eventJson) {
        this.id = id;
        this.timestamp = timestamp;
        this.eventJson = eventJson;
    }
    
    public static QueuedEvent build(AnalyticsEvent ae) throws JsonProcessingException {
        EventJson eventJson = EventJson.build(ae);
        String eventJsonStr = MAPPER.writeValueAsString(eventJson);
        return new QueuedEvent(ae.getTraceId(), ae.getTimestamp(), eventJsonStr);
    }

    public UUID getId() {
        return id;
    }

    public long getTimestamp() { 
        return timestamp;
    }

    public String getEventJson() {
        return eventJson;
    }

    @Override
    public int compareTo(QueuedEvent e) {
        // Earlier timestamps sort first: an event at 100 compares below one at 200.
        if (getTimestamp() <= e.getTimestamp()) {
            return -1;
        }
        return 1;
    }
    
}
