/*
 * Base for alarm receivers that start a mesh session. It holds a partial wake lock while deciding,
 * checks the battery, and only if that passes asks the subclass to open its activity. Subclasses
 * provide only openActivity, which fixes the role the started screen runs in.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import de.dortevo.university.mobile.languageapplication.mesh.lifecycle.LifecycleHandler;

public abstract class MeshBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PowerManager.WakeLock wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "dortevo:wakeformesh"
        );
        // The timeout is 4800 ms per lifecycle state, e.g. 5 states give a 24000 ms cap; the lock
        // is also released explicitly once the decision is made.
        wakeLock.acquire(LifecycleHandler.STATES.size() * 4800);

        if (checkBatteryLevel(context))
        {
            this.openActivity(context);
        }

        wakeLock.release();
    }

    /**
     * Passing a null receiver to registerReceiver returns the last sticky battery broadcast
     * without registering anything.
     */
    protected boolean checkBatteryLevel(Context context)
    {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Charge as a percentage, e.g. level 45 on scale 100 gives 45.0; the float cast keeps the
        // fraction.
        float currentLevel = (level * 100) / (float)scale;

        boolean hasLevel = currentLevel > 30;

        // Proceeds when above 30 percent, or when charging or full; exactly 30 percent on battery
        // counts as too low.
        return hasLevel || isCharging;
    }

    protected abstract void openActivity(Context context);
}
