/*
 * Wraps GregorianCalendar with field getters and adders, setters for the time of day and for
 * midnight, getters for the end of the week and month, and a relative display string. The
 * period-end getters copy the current instant into a new object before adjusting it, so the
 * receiver keeps its value. getEmailStyleString compares the instant with today's midnight and the
 * start of the week, then formats it through DateUtility. Companion factories build instances at
 * the current time, at local midnight, or from an epoch value read in UTC.
 */
package com.briderio.utility

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class DateTime : GregorianCalendar() {

    /**
     * Keeps the current date and replaces the time of day, clearing the milliseconds.
     */
    fun setTime(hour: Int, min: Int, second: Int) {
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), hour, min, second)
        set(Calendar.MILLISECOND, 0)
    }

    fun setMidnight() {
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }

    fun getYear(): Int {
        return get(Calendar.YEAR)
    }

    fun getMonth(): Int {
        return get(Calendar.MONTH)
    }

    fun getDay(): Int {
        return get(Calendar.DAY_OF_MONTH)
    }

    fun getHour(): Int {
        return get(Calendar.HOUR_OF_DAY)
    }

    fun getMinute(): Int {
        return get(Calendar.MINUTE)
    }

    fun getSecond(): Int {
        return get(Calendar.SECOND)
    }


    fun addYears(value: Int) {
        add(Calendar.YEAR, value)
    }

    fun addMonths(value: Int) {
        add(Calendar.MONTH, value)
    }

    fun addDays(value: Int) {
        add(Calendar.DAY_OF_MONTH, value)
    }

    fun addHours(value: Int) {
        add(Calendar.HOUR_OF_DAY, value)
    }

    fun addMinutes(value: Int) {
        add(Calendar.MINUTE, value)
    }

    fun addSeconds(value: Int) {
        add(Calendar.SECOND, value)
    }

    fun getDayOfWeek(): Int {
        return get(Calendar.DAY_OF_WEEK)
    }

    fun resetSeconds() {
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Calendar stores the month zero-based, hence the +1, and Locale.US keeps the digits ASCII.
     */
    override fun toString(): String {
        //1999/08/31 23:22:00
        return String.format(Locale.US, "%d/%02d/%02d %02d:%02d:%02d", getYear(), getMonth() + 1, getDay(), getHour(), getMinute(), getSecond())
    }

    val endOfWeek: DateTime
        get() {
            // Steps back to the first day of the week: with a Sunday start (1) on a Wednesday (4),
            // (4 + 7 - 1) % 7 = 3 days back; adding six days and then DAY_TIME - 1 seconds lands
            // on the last day at 23:59:59.
            val startDay = firstDayOfWeek
            val d = DateTime.today()
            d.setTime(this.getTime())
            d.setMidnight()
            d.add(Calendar.DATE, -((d.get(Calendar.DAY_OF_WEEK) + 7 - startDay) % 7))
            val t = DateTime.today()
            t.setTime(d.getTime())
            t.addDays(6)
            t.addSeconds(DAY_TIME - 1)
            return t
        }

    val endOfMonth: DateTime
        get() {
            // Moves to the 1st, adds a month, goes back one day and adds 86399 seconds, so the
            // 10th of a 30-day month becomes the 30th at 23:59:59. Starting from the 1st stops the
            // month addition from clamping a 31st.
            val t = DateTime()
            t.timeInMillis = this.timeInMillis
            t.setMidnight()
            t.set(Calendar.DAY_OF_MONTH, 1)
            t.add(Calendar.MONTH, 1)
            t.add(Calendar.DAY_OF_YEAR, -1)
            t.add(Calendar.SECOND, DAY_TIME - 1)
            return t
        }


    fun getEmailStyleString(context: Context): String {
        val date = timeInMillis

        val todayStart = DateTime.today()
        val todayEnd = DateTime.today()
        todayEnd.addDays(1)
        val weekStart = DateTime.today()
        // DAY_OF_WEEK counts Sunday as 1, so this week starts on Sunday; from a Wednesday (4) it
        // goes back 3 days.
        val diff = today().getDayOfWeek() - 1
        weekStart.addDays(-diff)

        // Today shows only the time, and earlier days this week show the short weekday name plus
        // the time. Anything else, future days included, shows the short date.
        if (date >= todayStart.timeInMillis && date < todayEnd.timeInMillis) {
            //Today
            return DateUtility.formatTime(context, getTime())
        } else if (date >= weekStart.timeInMillis && date < todayStart.timeInMillis) {
            //This Week
            val dayFormat = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Before API 24 only the single deprecated locale field exists, and later versions
                // use the first entry of the locale list.
                @Suppress("DEPRECATION")
                SimpleDateFormat("E", context.resources.configuration.locale)
            } else {
                SimpleDateFormat("E", context.resources.configuration.locales[0])
            }

            return dayFormat.format(getTime()) + " " + DateUtility.formatTime(context, getTime())
        } else {
            return DateUtility.formatShortDate(context, getTime())
        }
    }

    companion object {
        /**
         * GregorianCalendar is Serializable, so this fixes the version of the serialized form.
         */
        private const val serialVersionUID = -2438925660175802437L
        /**
         * The number of seconds in a day, 86400.
         */
        private const val DAY_TIME = 24 * 60 * 60

        /**
         * Returns the current date at local midnight.
         */
        fun today(): DateTime {
            val t = DateTime()
            t[Calendar.HOUR_OF_DAY] = 0
            t[Calendar.MINUTE] = 0
            t[Calendar.SECOND] = 0
            t[Calendar.MILLISECOND] = 0
            return t
        }

        fun now(): DateTime {
            return DateTime()
        }

        /**
         * Takes seconds since the epoch, scales them to milliseconds, and reports the fields in
         * UTC instead of the device's time zone.
         */
        fun fromUinxTime(timeS: Long): DateTime {
            val dt = DateTime()
            dt.timeZone = TimeZone.getTimeZone("UTC")
            dt.timeInMillis = timeS * 1000L
            return dt
        }

        fun fromTimeMs(timeMs: Long): DateTime {
            val dt = DateTime()
            dt.timeZone = TimeZone.getTimeZone("UTC")
            dt.timeInMillis = timeMs
            return dt
        }
    }
}
