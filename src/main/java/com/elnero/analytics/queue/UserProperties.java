/*
 * Carries license-derived values nested under user_properties in each event's JSON, written under
 * the exact keys "pricingPlan" and "Beta Participant".
 */
package com.elnero.analytics.queue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.paterva.elnero.licensing.mode.A;

public class UserProperties {
    @JsonProperty("pricingPlan")
    private String pricingPlan;

    @JsonProperty("Beta Participant")
    private boolean betaParticipant;

    public static UserProperties build(A licenseMode) {
        UserProperties userProperties = new UserProperties();
        userProperties.betaParticipant = licenseMode.X().isInBeta();
        userProperties.pricingPlan = licenseMode.X().getProductPlan().getPricingPlan();

        return userProperties;
    }
}
