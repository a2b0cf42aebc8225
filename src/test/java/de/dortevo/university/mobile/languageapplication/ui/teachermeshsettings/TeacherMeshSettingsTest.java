/*
 * Tests the teacher's mesh-sync schedule in Robolectric. The first test turns on autorun in server
 * mode at 07:30 and saves, then reads the alarm from ShadowAlarmManager. It fires that alarm with
 * a faked sticky battery broadcast, once discharging and once charging. The second test checks
 * that a time picked in the time picker is still applied after the activity is recreated.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher schedules the daily mesh sync; the alarm opens the mesh screen as server when the battery allows. */
public class TeacherMeshSettingsTest extends AppTestCase {
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Level 20 on a scale of 100 means 20 percent. The broadcast is sticky, so a later read of
     * ACTION_BATTERY_CHANGED receives the last values sent.
     */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void dailyAlarmOpensTheMeshServerUnlessTheBatteryIsLow() {
        TeacherMeshSettingsActivity settings = start(TeacherMeshSettingsActivity.class, new Intent(app, TeacherMeshSettingsActivity.class), 2);
        CompoundButton autorun = settings.findViewById(R.id.autorunEnabled);
        autorun.setChecked(true);
        ((Spinner) settings.findViewById(R.id.autorunMode)).setSelection(0); // server
        idle(1);
        // Sets the trigger time through the view model directly, without the time-picker dialog.
        settings.getViewModel().triggerAt(7, 30);
        settings.findViewById(R.id.saveSettings).performClick();
        // Saving finishes the activity; polling waits for that before the scheduled alarm is read.
        assertTrue("saving closes the screen", until(30, settings::isFinishing));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is read back in the local time zone through Calendar, and must be
        // 07:30.
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is a daily repeating RTC_WAKEUP alarm, so it is still scheduled for the second
        // firing below.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        alarms.fireAlarm(alarm);
        idle(1);
        // At 20 percent and discharging, firing the alarm starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        // The same 20 percent while charging lets the alarm go on, so low charge blocks the start
        // only when not charging.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        until(30, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mesh = shadowOf(app).getNextStartedActivity();
        assertEquals(MeshActivity.class.getName(), mesh.getComponent().getClassName());
        // The mesh screen is opened with the role extra "server", matching spinner position 0.
        assertEquals("server", mesh.getStringExtra("role"));
    }

    @Test
    public void aTimePickedAfterThePhoneTurnedIsShown() {
        ActivityController<TeacherMeshSettingsActivity> settings = open(TeacherMeshSettingsActivity.class, new Intent(app, TeacherMeshSettingsActivity.class), 2);
        settings.get().findViewById(R.id.pickTriggerAt).performClick();
        idle(1);
        // Recreates the activity while the picker dialog is open; the later dialog is looked up
        // again, not kept from before.
        settings.recreate(); // the phone turns while the picker is open
        idle(1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        String shown = ((TextView) settings.get().findViewById(R.id.pickTriggerAt)).getText().toString();
        // The button's text must show the picked time even though the activity that opened the
        // picker was replaced.
        assertTrue(shown, shown.startsWith("Starts at 07:30"));
    }
}
