/*
 * Static factory methods that build Android API objects by passing their arguments straight to the
 * platform constructors: a notification channel, a remote action, and builders for
 * picture-in-picture parameters, audio focus requests and Wi-Fi network suggestions. The private
 * constructor keeps the class from being instantiated.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.net.wifi.WifiNetworkSuggestion;

public final class ApiModelHelper {
    private ApiModelHelper() {
    }
    public static void noOpFirst() { }
    public static void noOpSecond() { }

    public static NotificationChannel createNotificationChannel(String id,
                                                                CharSequence name,
                                                                int importance) {
        // The importance value is expected to be one of the NotificationManager IMPORTANCE_
        // levels; the platform constructor receives it unchanged.
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction createRemoteAction(Icon icon,
                                                  CharSequence title,
                                                  CharSequence contentDescription,
                                                  PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int gain) {
        // The gain is the focus type, such as AudioManager.AUDIOFOCUS_GAIN, and the platform
        // builder receives it unchanged.
        return new AudioFocusRequest.Builder(gain);
    }

    public static WifiNetworkSuggestion.Builder createWifiNetworkSuggestionBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }
}
