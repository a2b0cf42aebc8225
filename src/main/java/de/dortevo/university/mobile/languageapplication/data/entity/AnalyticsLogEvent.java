/*
 * Immutable pair of an analytics event name and its parameter Bundle, which is stored as passed
 * in, not copied.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import android.os.Bundle;

public class AnalyticsLogEvent {

    public final String event;
    public final Bundle bundle;

    public AnalyticsLogEvent(String event, Bundle bundle) {
        this.event = event;
        this.bundle = bundle;
    }
}
