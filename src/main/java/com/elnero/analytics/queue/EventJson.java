/*
 * Builds the JSON body for one analytics event by combining the AnalyticsEvent's trace id, type,
 * timestamp and properties with device, session, OS, app version, user id and license data.
 * Jackson maps each field to the key named in its @JsonProperty. QueuedEvent.build calls build and
 * serializes the result to a string.
 */
package com.elnero.analytics.queue;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnero.analytics.AnalyticsSession;
import com.elnero.analytics.DeviceIDProvider;
import com.elnero.analytics.api.AnalyticsEvent;
import com.paterva.elnero.licensing.LicenseManager;
import com.paterva.elnero.licensing.UserInfo;
import com.paterva.elnero.licensing.json.ElneroIdProductRestrictions;
import com.paterva.elnero.licensing.mode.A;
import com.paterva.elnero.util.ElneroHelper;
import com.paterva.elnero.util.Version;

import java.util.Map;
import java.util.UUID;

/**
 * Null reference fields are left out of the JSON. sessionId and time are primitive longs, so they
 * are always written, as 0 if never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EventJson {

    @JsonProperty("insert_id")
    private UUID insertId;

    @JsonProperty("device_id")
    private UUID deviceId;

    @JsonProperty("session_id")
    private long sessionId;

    @JsonProperty("platform")
    private String platform;

    @JsonProperty("os_name")
    private String osName;

    @JsonProperty("os_version")
    private String osVersion;

    @JsonProperty("app_version")
    private String appVersion;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("user_properties")
    private UserProperties userProperties;        

    @JsonProperty("event_type")
    private String eventType;

    @JsonProperty("time")
    private long time;

    @JsonProperty("event_properties")
    private Map<String, Object> eventProperties;

    static EventJson build(AnalyticsEvent ae) {
        // The license mode is read once here and shared by UserInfo, the beta flag in the app
        // version and UserProperties, so all three reflect the same license state.
        A licenseMode = LicenseManager.A().A(false);
        UserInfo userInfo = new UserInfo(licenseMode);

        EventJson event = new EventJson();
        // insertId reuses the event's trace id, which is also the id that QueuedEvent.build
        // stores.
        event.insertId = ae.getTraceId();
        event.deviceId = DeviceIDProvider.getDeviceID();
        event.sessionId = AnalyticsSession.getSessionId();
        event.platform = "Desktop";
        event.osName = ElneroHelper.getOSName();
        event.osVersion = ElneroHelper.getOSVersion();
        // The boolean arguments are positional toString flags; only the fourth varies, following
        // the beta state of the same license mode.
        event.appVersion = Version.getCurrent().toString(
                false,
                true,
                true,
                ElneroIdProductRestrictions.isInBeta(licenseMode),
                false
        );
        event.userId = userInfo.getUserId();
        event.userProperties = UserProperties.build(licenseMode);
        event.eventType = ae.getType();
        event.time = ae.getTimestamp();
        event.eventProperties = ae.getProperties();
        return event;
    }
}
