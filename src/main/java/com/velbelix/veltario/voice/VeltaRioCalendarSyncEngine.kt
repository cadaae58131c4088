package com.velbelix.veltario.voice

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZoneOffset

/** Puts today's tasks on the device calendar as all-day events. */
object VeltaRioCalendarSyncEngine {
    /**
     * Adds one all-day event today per (title, description) pair to the first visible calendar,
     * skipping titles already there today. Without calendar permission or a calendar it does
     * nothing, and it never throws into the caller.
     */
    fun syncTasks(context: Context, tasks: List<Pair<String, String>>) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
            ) return
            val resolver = context.contentResolver
            val calendarId = resolver.query(
                CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.VISIBLE} = 1", null, null
            )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return
            // All-day events start at midnight UTC.
            val start = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            for ((title, description) in tasks) {
                val exists = resolver.query(
                    CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID),
                    "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DTSTART} = ?",
                    arrayOf(calendarId.toString(), title, start.toString()), null
                )?.use { it.count > 0 } ?: false
                if (exists) continue
                resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, calendarId)
                    put(CalendarContract.Events.TITLE, title)
                    put(CalendarContract.Events.DESCRIPTION, description)
                    put(CalendarContract.Events.DTSTART, start)
                    put(CalendarContract.Events.DTEND, start + 24 * 60 * 60 * 1000L)
                    put(CalendarContract.Events.ALL_DAY, 1)
                    put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
                })
            }
        } catch (e: Throwable) {
            // The tasks stay off the calendar
        }
    }
}
