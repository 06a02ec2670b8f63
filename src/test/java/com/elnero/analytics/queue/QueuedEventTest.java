/*
 * Checks the Amplitude JSON that QueuedEvent.build writes for an AnalyticsEvent: event fields,
 * fixed app and device fields, and user properties.
 */
package com.elnero.analytics.queue;

import com.elnero.analytics.api.AnalyticsEvent;
import com.elnero.analytics.api.AnalyticsEvent.Property;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QueuedEventTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void buildWritesTheEventAsAmplitudeJson() throws Exception {
        AnalyticsEvent event = new AnalyticsEvent("graph-opened", Property.of("entities", 3));
        QueuedEvent queued = QueuedEvent.build(event);
        JsonNode json = MAPPER.readTree(queued.getEventJson());
        // A second event, built only to show that device_id is the same across events.
        JsonNode other = MAPPER.readTree(QueuedEvent.build(new AnalyticsEvent("other")).getEventJson());

        assertEquals(event.getTraceId(), queued.getId());
        assertEquals("graph-opened", json.get("event_type").asText());
        assertEquals(event.getTimestamp(), json.get("time").asLong());
        // A source property is added beside the event's own properties, which keep their names and
        // values.
        assertEquals("graph-desktop", json.get("event_properties").get("source").asText());
        assertEquals(3, json.get("event_properties").get("entities").asInt());
        // The trace id is both the queued event's id and its insert_id, the field Amplitude uses
        // to drop duplicate uploads.
        assertEquals(event.getTraceId().toString(), json.get("insert_id").asText());
        assertFalse(json.get("device_id").asText().isEmpty());
        assertEquals(json.get("device_id"), other.get("device_id"));
        assertTrue(json.get("session_id").asLong() > 0);
        assertEquals("Desktop", json.get("platform").asText());
        assertEquals(System.getProperty("os.name"), json.get("os_name").asText());
        assertFalse(json.get("app_version").asText().isEmpty());
        assertTrue(json.get("user_properties").has("pricingPlan"));
        assertTrue(json.get("user_properties").has("Beta Participant"));
        // Jackson's has() is true even for a field set to null, so this shows user_id is left out
        // entirely.
        assertFalse(json.has("user_id"));
    }
}
