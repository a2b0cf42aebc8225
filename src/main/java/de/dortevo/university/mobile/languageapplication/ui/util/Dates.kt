/*
 * Date helpers for formatting, shifting by calendar units, finding week, month and quarter bounds,
 * and building relative "time ago" text. The shifting and bound helpers copy the date into a fresh
 * Calendar in the default time zone and locale, then return calendar.time, so the receiver is not
 * changed. Only dateToString formats in UTC, and getAllDaysOfCurrentMonth works through java.time.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.content.Context

import de.dortevo.university.mobile.languageapplication.R

import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A null date gives an empty string. With extended set, the pattern becomes "dd-MM-yyyy" +
 * separator + "HH:mm:ss".
 */
fun dateToString(
    date: Date?,
    extended: Boolean = false,
    preciseSeparator: String = " "
): String =
    if (date != null) {
        SimpleDateFormat(
            buildString {
                append("dd-MM-yyyy")
                if (extended) {
                    append(preciseSeparator)
                    append("HH:mm:ss")
                }
            },
            Locale.getDefault()
        ).apply {
            // Because formatting is in UTC, the shown day can differ from toStringTime for the
            // same Date, since that function uses the device's zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)
    } else
        ""

/**
 * A negative value moves backwards. type can be any Calendar field constant, and date defaults to
 * the current moment.
 */
fun advanceWith(value: Int, type: Int = Calendar.DAY_OF_MONTH, date: Date = Date()): Date {
    val calendar = Calendar.getInstance()
    calendar.time = date

    calendar.add(type, value)
    return calendar.time
}

fun Date.getStartDateOfWeek(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Moving to firstDayOfWeek stays within the current week, whose first day depends on the
    // locale; the time is then reset to midnight.
    calendar[Calendar.DAY_OF_WEEK] = calendar.firstDayOfWeek
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return calendar.time
}

fun Date.getEndDateOfWeek(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar[Calendar.DAY_OF_WEEK] = calendar.firstDayOfWeek
    calendar[Calendar.HOUR_OF_DAY] = 23
    calendar[Calendar.MINUTE] = 59
    calendar[Calendar.SECOND] = 59
    calendar[Calendar.MILLISECOND] = 999
    // The time is set to 23:59:59.999 on the first day, then 6 days are added, giving the last
    // millisecond of the week's seventh day.
    calendar.add(Calendar.DAY_OF_MONTH, 6)
    return calendar.time
}

fun Date.isBetween(startDate: Date, endDate: Date): Boolean {
    // Both ends are exclusive, so a date equal to startDate or endDate returns false.
    return this.after(startDate) && this.before(endDate)
}

fun Date.getPreviousWeek(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.WEEK_OF_YEAR, -1)
    return calendar.time
}

fun Date.getNextWeek(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.WEEK_OF_YEAR, 1)
    return calendar.time
}

fun Date.getStartOfMonth(): Date {
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = this

    // Only the day changes; the time of day is kept.
    inputCalendar.set(Calendar.DAY_OF_MONTH, 1)

    return inputCalendar.time
}

fun Date.getEndOfMonth(): Date {
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = this

    inputCalendar.set(
        Calendar.DAY_OF_MONTH,
        inputCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    )

    return inputCalendar.time
}

fun Date.getDayOfMonth(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar[Calendar.DAY_OF_MONTH]
}

fun Date.getAllDaysOfCurrentMonth(): List<Int> {
    // Convert this date to a local date
    val currentDate = toInstant()
        .atZone(TimeZone.getDefault().toZoneId())
        .toLocalDate()

    // Get the first day of the month
    var firstDayOfMonth = currentDate.withDayOfMonth(1)

    // Get the last day of the month
    val lastDayOfMonth = currentDate.withDayOfMonth(currentDate.lengthOfMonth())

    // Create a date formatter to format each day number
    val formatter = DateTimeFormatter.ofPattern("d")

    // Collect the days in a list
    val daysOfMonth = mutableListOf<Int>()

    // Loop through each day from first to last and add the day number to the list
    while (firstDayOfMonth.isBefore(lastDayOfMonth.plusDays(1))) {
        // Formatting with pattern "d" and parsing the text back yields the day number, so the list
        // runs 1 to the month length, for example 30 entries for April.
        daysOfMonth.add(firstDayOfMonth.format(formatter).toInt())
        firstDayOfMonth = firstDayOfMonth.plusDays(1)
    }

    return daysOfMonth

}

fun Date.getStartOfQuarter(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    val month = calendar.get(Calendar.MONTH)
    // Integer division snaps to the quarter's first month, for example index 7 (August) becomes
    // 7/3*3 = 6 (July). The time of day is kept.
    val quarterStartMonth = month / 3 * 3
    calendar.set(Calendar.MONTH, quarterStartMonth)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    return calendar.time
}

fun Date.getEndOfQuarter(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Get the month of this date
    val month = calendar.get(Calendar.MONTH)
    // Example: index 10 (November) becomes 9 + 2 = 11 (December).
    val quarterEndMonth = month / 3 * 3 + 2 // Adjust to get the last month of the quarter
    // The day is set to 1 before the month changes, so a day such as 31 cannot roll over into the
    // next month when the target month is shorter.
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    calendar.set(Calendar.MONTH, quarterEndMonth)

    // Set to the last day of the last month of the quarter
    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
    return calendar.time
}

fun Date.getNextMonth(): Date {
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = this
    // Calendar.add clamps the day, so January 31 plus one month becomes the last day of February.
    inputCalendar.add(Calendar.MONTH, 1)

    return inputCalendar.time
}

fun Date.getPreviousMonth(): Date {
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = this
    inputCalendar.add(Calendar.MONTH, -1)

    return inputCalendar.time
}

fun Date.getNextQuarter(): Date {
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = this
    // This shifts by exactly three months with the same clamping; it does not snap to the start of
    // a quarter.
    inputCalendar.add(Calendar.MONTH, 3)

    return inputCalendar.time
}

fun Date.getPreviousQuarter(): Date {
    val inputCalendar = Calendar.getInstance()
    inputCalendar.time = this
    inputCalendar.add(Calendar.MONTH, -3)

    return inputCalendar.time
}

/**
 * extended gives only the time and the default gives only the date, both in the device's zone.
 */
fun Date.toStringTime(extended: Boolean = false): String =
    SimpleDateFormat(
        buildString {
            if (extended)
                append("HH:mm:ss")
            else
                append("dd-MM-yyyy")
        },
        Locale.getDefault()
    ).format(this)

fun Date.getTimeAgo(context: Context): String {
    val currentDate = Date()

    // diff is in whole seconds. A future date gives a negative diff and falls into the "just now"
    // branch.
    val diff = (currentDate.time - this.time) / 1000
    val minutes = diff / 60
    val hours = minutes / 60
    val days = hours / 24
    // A month is taken as 30 days and a year as 12 such months, for example 400 days gives 13
    // months, which is 1 year.
    val months = days / 30
    val years = months / 12

    return when {
        diff < 60 -> context.getString(R.string.time_ago_just_now)
        // The branches are tested in order, and the first unit under its limit wins; for example
        // 90 minutes gives hours = 1, so the "hour ago" text is chosen.
        minutes == 1L -> String.format(context.getString(R.string.time_ago_minute_ago), 1)
        minutes < 60 -> String.format(context.getString(R.string.time_ago_minutes_ago), minutes)
        hours == 1L -> String.format(context.getString(R.string.time_ago_hour_ago), 1)
        hours < 24 -> String.format(context.getString(R.string.time_ago_hours_ago), hours)
        days == 1L -> String.format(context.getString(R.string.time_ago_day_ago), 1)
        days < 30 -> String.format(context.getString(R.string.time_ago_days_ago), days)
        months == 1L -> String.format(context.getString(R.string.time_ago_month_ago), 1)
        months < 12 -> String.format(context.getString(R.string.time_ago_months_ago), months)
        years == 1L -> String.format(context.getString(R.string.time_ago_year_ago), 1)
        else -> String.format(context.getString(R.string.time_ago_years_ago), years)
    }
}
