/*
 * Returns a random UUID for this installation, stored in the module's preferences: the first call
 * creates and saves one, and later calls parse the stored string.
 */
package com.elnero.analytics;

import java.util.UUID;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

public class DeviceIDProvider {

    private static final String PREF_DEVICE_ID = "elnero.analytics.deviceId";
    
    public static UUID getDeviceID(){
        Preferences preferences = NbPreferences.forModule(DeviceIDProvider.class);
        String deviceIdString = preferences.get(PREF_DEVICE_ID, null);
        UUID deviceId;
        if (deviceIdString == null) {
            deviceId = UUID.randomUUID();
            preferences.put(PREF_DEVICE_ID, deviceId.toString());
        } else {
            // UUID.fromString throws IllegalArgumentException if the stored value is not in UUID
            // form.
            deviceId = UUID.fromString(deviceIdString);
        }
        
        return deviceId;
    }
}
