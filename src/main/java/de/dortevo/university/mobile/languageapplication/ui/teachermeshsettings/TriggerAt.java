/*
 * Represents a daily time of day. It computes the next occurrence of that time, the time left
 * until then split into days, hours and minutes, and the one-day repeat period used for the alarm.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TriggerAt {
    public static class RemainingTime {
        public final long days;
        public final long hours;
        public final long minutes;

        public RemainingTime(final long days, final long hours, final long minutes) {
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
        }
    }

    public final int hour;
    public final int minute;

    public TriggerAt(final int hour, final int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public RemainingTime getTimeTillNextRun() {
        Date now = new Date();
        // Example: 26h 5m 40s remaining gives 1 day, 2 hours and 5 minutes; the seconds are
        // dropped.
        long remaining = getNextDate(now).getTime() - now.getTime();

        long days = TimeUnit.MILLISECONDS.toDays(remaining);
        remaining -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(remaining);
        remaining -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);

        return new RemainingTime(days, hours, minutes);
    }

    public long getRepeatDuration() {
        // One day is 86,400,000 milliseconds.
        return TimeUnit.DAYS.toMillis(1);
    }

    public Date getNextDate(final Date now) {
        // Takes today's date from the device clock in the default time zone; now is used only in
        // the comparison.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already past moves to tomorrow. Example: at 14:30 a trigger of 08:00 gives 08:00
        // the next day, while a difference of exactly zero stays today.
        if ((calendar.getTime().getTime() - now.getTime()) < 0) {
            calendar.add(Calendar.DATE, 1);
        }

        return calendar.getTime();
    }
}
