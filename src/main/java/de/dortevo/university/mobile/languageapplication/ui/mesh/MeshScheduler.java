/*
 * Sets, repeats and cancels the wake-up alarms that trigger the mesh receivers, choosing the
 * server or client receiver from a type string. Every alarm of one type uses the same broadcast
 * PendingIntent with request code 0. Because PendingIntent matching ignores extras, a new alarm of
 * a type replaces the previous one, and cancelAlarm removes it whatever extras it carried.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class MeshScheduler
{
    private final AlarmManager alarmManager;
    /**
     * Held weakly and dereferenced on every call, so the context must still be alive when a method
     * runs.
     */
    private final WeakReference<Context> context;

    public MeshScheduler(Context context)
    {
        this.context = new WeakReference<>(context);
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    public MeshScheduler()
    {
        this(Fi.get(ApplicationContext.class));
    }

    public void setOneTimeAlarm(String type, long triggerAtMillis)
    {
        // Any type other than the exact string "server" selects the client receiver.
        Class<? extends MeshBroadcastReceiver> alarmReceiverClazz = type.equals("server") ? MeshServerBroadcastReceiver.class : MeshClientBroadcastReceiver.class;

        Intent intent = new Intent(this.context.get(), alarmReceiverClazz);
        intent.putExtra("oneTimeOnly", true);
        intent.putExtra("repeating", false);
        // With no flags, an existing matching PendingIntent is returned as it is, keeping the
        // extras it was first created with.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context.get(), 0, intent, 0);

        // RTC_WAKEUP treats triggerAtMillis as wall-clock epoch time and wakes the device to
        // deliver the broadcast.
        this.alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    public void setRepeatingAlarm(String type, long triggerAtMillis, long intervalAtMillis)
    {
        Class<? extends MeshBroadcastReceiver> alarmReceiverClazz = type.equals("server") ? MeshServerBroadcastReceiver.class : MeshClientBroadcastReceiver.class;

        Intent intent = new Intent(this.context.get(), alarmReceiverClazz);
        intent.putExtra("oneTimeOnly", false);
        intent.putExtra("repeating", true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context.get(), 0, intent, 0);

        // Fires first at triggerAtMillis, then again every intervalAtMillis until cancelled.
        this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalAtMillis, pendingIntent);
    }

    public void cancelAlarm(String type)
    {
        Class<? extends MeshBroadcastReceiver> alarmReceiverClazz = type.equals("server") ? MeshServerBroadcastReceiver.class : MeshClientBroadcastReceiver.class;

        Intent intent = new Intent(this.context.get(), alarmReceiverClazz);
        // Built without extras, yet it still matches the scheduled alarm, because extras play no
        // part in the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context.get(), 0, intent, 0);

        this.alarmManager.cancel(pendingIntent);
    }

    public void cancelAlarms()
    {
        this.cancelAlarm("server");
        this.cancelAlarm("client");
    }
}
