/*
 * Integer codes for notification states and a separate notify code; values repeat across the two
 * groups, so they are not interchangeable.
 */
package de.dortevo.university.mobile.languageapplication.notification;

public final class Notification {
    private Notification() {

    }

    public static final int NOTIFICATION_EMPTY = 0;
    public static final int NOTIFICATION_WIFI_REQUIRED = 1;
    public static final int NOTIFICATION_NO_CONNECTION_AVAILABLE = 2;
    public static final int NOTIFICATION_NO_SPACE_LEFT_ON_DEVICE = 3;

    public static final int NOTIFY_APPROVE_MOBILE = 1;
}
