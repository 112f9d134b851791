/*
 * Formats Dates for display with the device's locale settings through Android's DateFormat.
 * formatFullDate and formatMonthYear build a pattern by walking the user's preferred order of day,
 * month and year, while the other methods use the platform's long, medium, short and time formats.
 * formatFullDateTime joins the full date with formatTime.
 */
package com.briderio.utility

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object DateUtility {

    /**
     * Format a date to be like "Monday, Jan 19 2014"
     */
    @JvmOverloads
    fun formatFullDate(context: Context, date: Date, shortWeekname: Boolean = false): String {
        // For an order of M, d, y the pattern becomes "EEEE, MMM d yyyy " with a trailing space,
        // which the loop below removes.
        val order = DateFormat.getDateFormatOrder(context)
        val formatString = StringBuilder()
        if (shortWeekname)
            formatString.append("EEE")
        else
            formatString.append("EEEE")
        formatString.append(", ")
        for (dateElement in order) {
            when (dateElement) {
                'D', 'd' -> {
                    formatString.append('d'); formatString.append(' ')
                }

                'M', 'm' -> {
                    // Only the first statement after the for is repeated, which gives MMM followed
                    // by a single space.
                    for (i in 0..2) formatString.append('M'); formatString.append(' ')
                }

                'Y', 'y' -> {
                    for (i in 0..3) formatString.append('y'); formatString.append(' ')
                }
            }
        }
        val result = DateFormat.format(formatString.toString(), date.time).toString()
        var start = 0
        var end = result.length - 1
        var trimingStop = false
        // Trim characters <= ' ' from both ends
        while (start <= end) {
            val char = if (!trimingStop) result[start] else result[end]
            val isSpace = char <= ' '
            if (!trimingStop) {
                if (!isSpace) trimingStop = true else start++
            } else {
                if (!isSpace) break else end--
            }
        }
        return result.subSequence(start, end + 1).toString()
    }

    /**
     * Format a date to string representing full date-time, with the short
     * weekday name and the short time representation using device locale
     */
    fun formatFullDateTime(context: Context, date: Date): String {
        val dateStr = formatFullDate(context, date, true)
        // Two spaces separate the date from the time.
        return dateStr + "  " + formatTime(context, date)
    }

    /**
     * Format date time to be "January 19 2014"
     */
    fun formatLongDate(context: Context, date: Date): String {
        val dl = DateFormat.getLongDateFormat(context)
        return dl.format(date)
    }

    /**
     * Format date time to be "Jan 19 2014"
     */
    fun formatMediumDate(context: Context, date: Date): String {
        val dl = DateFormat.getMediumDateFormat(context)
        return dl.format(date)
    }

    /**
     * Format date time to be "19/01/2014"
     */
    fun formatShortDate(context: Context, date: Date): String {
        val dl = DateFormat.getDateFormat(context)
        return dl.format(date)
    }

    /**
     * Format time to be short version, "8:30 AM" or "23:59" if needed
     */
    fun formatTime(context: Context, date: Date): String {
        val dl = DateFormat.getTimeFormat(context)
        return dl.format(date)
    }

    /**
     * Format date to be "January 2014"
     */
    fun formatMonthYear(context: Context, date: Date): String {
        // Day entries are skipped, so an order of d, M, y gives "MMMM yyyy" after trimming.
        val order = DateFormat.getDateFormatOrder(context)
        val formatString = StringBuilder()
        for (dateElement in order) {
            when (dateElement) {
                'M', 'm' -> {
                    for (i in 0..3) formatString.append('M'); formatString.append(' ')
                }

                'Y', 'y' -> {
                    for (i in 0..3) formatString.append('y'); formatString.append(' ')
                }
            }
        }
        return DateFormat.format(formatString.toString().trim(), date.time).toString()
    }

    fun is24HourFormat(context: Context): Boolean {
        // Follows the device's 12- or 24-hour setting.
        return DateFormat.is24HourFormat(context)
    }

}
