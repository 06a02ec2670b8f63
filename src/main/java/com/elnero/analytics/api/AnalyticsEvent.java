/*
 * Holds one analytics event: a type, its creation time in epoch milliseconds, a random trace id,
 * and a property map. Each event starts with a "source" entry, and the varargs constructor adds
 * the given properties in order. A later duplicate key overwrites an earlier one, including
 * "source". getProperties returns the map itself, so changes made by callers become part of the
 * event. Property is a key/value pair created through of.
 */
package com.elnero.analytics.api;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AnalyticsEvent {
    private final String type;
    private final long timestamp;
    private final UUID traceId;
    private final Map<String, Object> properties;

    public AnalyticsEvent(String type) {
        this.type = type;
        this.timestamp = Instant.now().toEpochMilli();
        this.traceId = UUID.randomUUID();
        this.properties = new HashMap<>();
        this.properties.put("source","graph-desktop");
    }

    public AnalyticsEvent(String type, Property... properties) {
        this(type);

        // properties is null when a caller passes an explicit null array, in which case only the
        // default entry remains.
        if(properties != null) {
            for (Property p : properties) {
                this.properties.put(p.key, p.value);
            }
        }
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getTraceId() {
        return traceId;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public static class Property {
        private final String key;
        private final Object value;

        private Property(String key, Object value) {
            this.key = key;
            this.value  = value;
        }

        public static Property of(String key, Object value) {
            return new Property(key, value);
        }
    }
}
