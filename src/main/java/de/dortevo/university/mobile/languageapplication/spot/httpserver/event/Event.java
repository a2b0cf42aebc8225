package de.dortevo.university.mobile.languageapplication.spot.httpserver.event;

import androidx.annotation.NonNull;

/**
 * Base of the events that the spot http server publishes.
 */
public abstract class Event {
    public final String type;

    public Event(String type) {
        this.type = type;
    }

    @NonNull
    protected abstract String message();

    @NonNull
    @Override
    public String toString() {
        return "[ " + type + " ] " + message();
    }

    /**
     * Tells the share screen's view model the name of the Wi-Fi network last seen.
     */
    public static class SetLastWifiName extends Event {
        public static final String NAME = "setLastWifiName";

        public final String name;

        public SetLastWifiName(final String name) {
            super(NAME);
            this.name = name;
        }

        @NonNull
        @Override
        protected String message() {
            return "Last wifi name: " + name;
        }
    }

    /**
     * Asks the share screen to open the student scan for the given batches.
     */
    public static class OpenStudentScan extends Event {
        public static final String NAME = "openStudentScan";

        public final String batchIds;

        public OpenStudentScan(final String batchIds) {
            super(NAME);
            this.batchIds = batchIds;
        }

        @NonNull
        @Override
        protected String message() {
            return "Open student scan for batches: " + batchIds;
        }
    }
}
