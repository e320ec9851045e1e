package com.tortavik.lens.helpers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DateHelper {
    /**
     * Timestamp of a log line, e.g. "2024-05-01 13:45:10".
     */
    fun getTodayServerFormat(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /**
     * Day folder of the log bucket, e.g. "2024-05-01".
     */
    fun getTodayS3Format(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun getDateString(calendar: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)

    fun getTimeString(calendar: Calendar): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(calendar.time)

    /**
     * Offset of the device time zone from UTC now, in minutes (e.g. 120 for UTC+2).
     */
    fun getTimeZoneOffset(): Int =
        TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()).toInt()

    fun getFutureDateInMillis(days: Int): Long =
        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days.toLong())
}
