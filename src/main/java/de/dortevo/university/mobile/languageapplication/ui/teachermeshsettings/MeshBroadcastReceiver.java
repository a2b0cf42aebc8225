/*
 * Base receiver for the scheduled mesh alarms. On each broadcast it holds a partial wake lock and
 * checks the battery, and it asks the subclass to open the mesh screen only when the battery
 * allows it. Subclasses supply openActivity, and the battery rule stays here.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import de.dortevo.university.mobile.languageapplication.mesh.lifecycle.LifecycleHandler;

public abstract class MeshBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dortevo:wakeformesh");
        // The timeout is in milliseconds, 4800 for each entry in LifecycleHandler.STATES, and it
        // bounds how long the CPU stays awake.
        wl.acquire(4800 * LifecycleHandler.STATES.size());

        if (checkBatteryLevel(context)) {
            openActivity(context);
        }

        wl.release();
    }

    protected boolean checkBatteryLevel(final Context context) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without subscribing.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level * 100 / (float)scale;

        // Example: level 25 of scale 50 gives 50%, so true. Exactly 30% passes only while charging
        // or full.
        return (batteryPct > 30) || isCharging;
    }


    protected abstract void openActivity(final Context context);
}
