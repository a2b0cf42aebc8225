/*
 * Schedules and cancels the alarms that wake the device and fire MeshServerBroadcastReceiver or
 * MeshClientBroadcastReceiver. Any role other than "server" selects the client receiver. Each
 * receiver gets one pending intent with request code 0, so setting an alarm for a role replaces
 * that role's earlier alarm. cancelAlarms clears both roles; TeacherMeshSettingsViewModel calls it
 * before setting a new alarm.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class MeshScheduler {
    /**
     * The context is held weakly, so the scheduler does not keep it alive; each method reads it
     * afresh.
     */
    private final WeakReference<Context> context;
    private final AlarmManager alarmManager;

    public MeshScheduler(final Context context) {
        this.context = new WeakReference<>(context);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public MeshScheduler() {
        // Falls back to the ApplicationContext instance supplied by Fi.
        this(Fi.get(ApplicationContext.class));
    }

    public void setOneTimeAlarm(final String role, final long time) {
        Intent intent = new Intent(context.get(),
                "server".equals(role) ? MeshServerBroadcastReceiver.class : MeshClientBroadcastReceiver.class);
        intent.putExtra("oneTimeOnly", true);
        intent.putExtra("repeating", false);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.get(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device to deliver
        // the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    public void setRepeatingAlarm(final String role, final long time, final long period) {
        Class broadcastReceiverClass = null;
        // Unlike the other methods, this calls equals on role itself, so a null role throws here
        // instead of choosing the client.
        if (role.equals("server")) {
            broadcastReceiverClass = MeshServerBroadcastReceiver.class;
        } else {
            broadcastReceiverClass = MeshClientBroadcastReceiver.class;
        }
        Intent intent = new Intent(context.get(), broadcastReceiverClass);
        intent.putExtra("oneTimeOnly", false);
        intent.putExtra("repeating", true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.get(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, period, pendingIntent);
    }

    public void cancelAlarm(final String role) {
        Intent intent = new Intent(context.get(),
                "server".equals(role) ? MeshServerBroadcastReceiver.class : MeshClientBroadcastReceiver.class);
        // Pending intents are matched without their extras, so this extra-less intent finds the
        // alarm set by either setter for this role.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.get(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    public void cancelAlarms() {
        cancelAlarm("server");
        cancelAlarm("client");
    }
}
