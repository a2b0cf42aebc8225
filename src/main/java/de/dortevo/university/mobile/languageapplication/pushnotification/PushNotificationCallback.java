/*
 * The single hook an action calls once its work is done.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification;

public interface PushNotificationCallback {
    void executed();
}
