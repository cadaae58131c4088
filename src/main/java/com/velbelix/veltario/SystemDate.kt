package com.velbelix.veltario

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today's weekday, e.g. "Wednesday". */
fun getFormattedSystemDay(): String = SimpleDateFormat("EEEE", Locale.getDefault()).format(Date())

/** Today's short date, e.g. "16 Dec". */
fun getFormattedSystemShortDate(): String = SimpleDateFormat("dd MMM", Locale.getDefault()).format(Date())

/** The current time in epoch milliseconds. */
fun getCurrentEpochMillis(): Long = System.currentTimeMillis()

/** The local date of [millis] as yyyy-MM-dd, e.g. "2026-12-16" (the timesheet's day keys). */
fun formatEpochMillisToYmd(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))
