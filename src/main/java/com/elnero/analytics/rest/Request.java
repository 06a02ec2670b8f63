/*
 * Top-level body posted to the analytics endpoint: the API key plus an events array built from
 * already serialized event JSON strings.
 */
package com.elnero.analytics.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnero.analytics.AmplitudeProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Request {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    @JsonProperty("api_key")
    private String apiKey;

    @JsonProperty("events")
    @JsonRawValue
    private List<String> events = new ArrayList<>();
    
    
    public static Request build(Collection<String> events) {
        Request request = new Request();
        // The API key is read when the request is built, so each send uses the value configured at
        // that moment.
        request.apiKey = AmplitudeProperties.getInstance().getAPIKey();
        request.events.addAll(events);
        return request;
    }
    
    public String toJson() throws JsonProcessingException {
        return MAPPER.writeValueAsString(this);
    }}
