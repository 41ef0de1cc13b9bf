/*
 * Formats dates and call durations for display. getFormattedDateString picks a relative word or a
 * date pattern using the private day checks, and formatCallDuration splits milliseconds into
 * hours, minutes and seconds. All formatting uses the device's default locale and time zone
 * through Calendar and SimpleDateFormat.
 */
package com.teltevik.world.utils

import android.content.Context
import com.teltevik.world.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class DateUtils {
    companion object {
        const val FORMAT_HOURS_MINUTES_12 = "hh:mm a"
        private const val FORMAT_YEAR_MONTH_DAY = "dd. MMM yyyy"
        private const val CALL_DURATION_SHORT_WITHOUT_MINUTES_FORMAT = "%02d:%02ds"
        private const val CALL_DURATION_SHORT_WITH_MINUTES_FORMAT = "%02dm:%02ds"
        private const val CALL_DURATION_FULL_FORMAT = "%02dh:%02dm:%02ds"
        const val FORMAT_MONTH_DAY = "dd. MMM"

        /**
         * The checks run in order, so a date that is today never reaches the year test. A date
         * from earlier this year gives "dd. MMM", and older ones add the year.
         */
        fun getFormattedDateString(context: Context, date: Date): String {
            val dateMils = date.time

            return when {
                isToday(dateMils) -> {
                    context.getString(R.string.today)
                }
                isYesterday(dateMils) -> {
                    context.getString(R.string.yesterday)
                }
                isCurrentYear(dateMils) -> {
                    formatDate(FORMAT_MONTH_DAY, date)
                }
                else -> {
                    formatDate(FORMAT_YEAR_MONTH_DAY, date)
                }
            }
        }


        /**
         * A non-positive millisecond value leaves date at the current time, so 0 or a negative
         * input counts as today.
         */
        private fun isToday(dateInMils: Long): Boolean {
            val date = Calendar.getInstance()
            if (dateInMils > 0) {
                date.timeInMillis = dateInMils
            }
            val today = Calendar.getInstance()

            return today.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) &&
                    today.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    today.get(Calendar.YEAR) == date.get(Calendar.YEAR)

        }

        private fun isYesterday(dateInMils: Long) : Boolean {
            val date = Calendar.getInstance()
            if (dateInMils > 0) {
                date.timeInMillis = dateInMils
            }

            val yesterday = Calendar.getInstance()
            // Subtracting a day of the year rolls over month and year boundaries, so on 1 January
            // yesterday is 31 December of the previous year.
            yesterday.add(Calendar.DAY_OF_YEAR, -1)

            return yesterday.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) &&
                    yesterday.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR)
        }

        private fun isCurrentYear(dateInMils: Long) : Boolean {
            val date = Calendar.getInstance()

            if (dateInMils > 0) {
                date.timeInMillis = dateInMils
            }

            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            return currentYear == date.get(Calendar.YEAR)
        }

        /**
         * Example: 3,725,000 ms is 3725 s, which gives 1 h with 125 s left, then 2 m and 5 s,
         * formatted "01h:02m:05s". 65,000 ms gives "01m:05s" and 5,000 ms gives "00:05s".
         * Sub-second remainders are dropped.
         */
        fun formatCallDuration(callDuration: Long): String {
            val time = TimeUnit.MILLISECONDS.toSeconds(callDuration)
            val hours = TimeUnit.SECONDS.toHours(time)
            val remainSeconds = time - (hours * 60 * 60)
            val minutes = TimeUnit.SECONDS.toMinutes(remainSeconds)
            val seconds = TimeUnit.SECONDS.toSeconds(remainSeconds - (minutes * 60))

            return if (hours > 0) {
                String.format(Locale.getDefault(), CALL_DURATION_FULL_FORMAT, hours, minutes, seconds)
            } else {
                String.format(Locale.getDefault(),
                        if (minutes > 0) CALL_DURATION_SHORT_WITH_MINUTES_FORMAT else CALL_DURATION_SHORT_WITHOUT_MINUTES_FORMAT,
                        minutes, seconds)
            }
        }


        fun formatDate(formatString: String, date: Date): String {
            return SimpleDateFormat(formatString, Locale.getDefault()).format(date)
        }
    }
}
