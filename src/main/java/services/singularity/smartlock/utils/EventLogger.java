/*
 * Wraps Firebase Analytics so the app can log named events and tag the user with properties. The
 * constructor gets the instance through the activity's application context. It then copies the
 * user details from PreferenceStore and sets FAVersion to V1, so these properties exist before any
 * event is logged.
 */
package services.singularity.smartlock.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import services.singularity.smartlock.view.BaseLockActivity;

public class EventLogger{
    private FirebaseAnalytics analytics;

    public EventLogger(BaseLockActivity current, PreferenceStore prefs) {
        this.analytics = FirebaseAnalytics.getInstance(current.getApplicationContext());
        AppUtils.logDebug("Firebase Analytics initialized..!");
        this.setUserProperties(prefs);
        this.setAppVersion("V1");
    }

    public void logEvent(String name) {
        // A null bundle logs the event with no parameters.
        this.analytics.logEvent(name, null);
    }

    public void logEvent(String name, Bundle bundle) {
        this.analytics.logEvent(name, bundle);
    }

    public void setLocationIds(int orgId, int propId, int roomId, int lockId) {
        // The ids are turned into strings because analytics user properties take string values.
        this.setUserProperty("orgId", orgId + "");
        this.setUserProperty("propertyId", propId + "");
        this.setUserProperty("roomId", roomId + "");
        this.setUserProperty("lockId", lockId + "");
    }

    public void setUniqueId(String uuid) {
        this.setUserProperty("uniqueId", uuid);
    }

    public void setUserProperties(PreferenceStore preferenceStore) {
        this.analytics.setUserProperty("mobileNo", preferenceStore.getMobileNo());
        this.analytics.setUserProperty("firstName", preferenceStore.getFirstName());
        this.analytics.setUserProperty("lastName", preferenceStore.getLastName());
        this.analytics.setUserProperty("userId", preferenceStore.getUserId() + "");
        // This writes the same uniqueId property as setUniqueId, so whichever call runs last wins.
        this.analytics.setUserProperty("uniqueId", preferenceStore.getUniqueId());
    }

    public void setUserProperty(String name, String value) {
        this.analytics.setUserProperty(name, value);
    }

    public void setAppVersion(String version) {
        this.setUserProperty("FAVersion", version);
    }
}
