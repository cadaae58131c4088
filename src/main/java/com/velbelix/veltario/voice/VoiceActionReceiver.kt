/*
 * Handles incoming broadcasts on an IO coroutine that goAsync keeps alive until the work ends.
 * Each run first checks authentication through ApiClient, then picks a VoiceAssistantEngine call
 * from the intent action and shows the result as a notification. Task queries also push timesheet
 * matrix rows to VeltaRioCalendarSyncEngine, and each handled action ends with a stats refresh on
 * VeltaRioRemoteVoiceService. Every notification shares one channel and one id, so each replaces
 * the one before.
 */
package com.velbelix.veltario.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velbelix.veltario.R
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.voice.VoiceAssistantEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VoiceActionReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        
        // Use goAsync to keep the receiver alive in background coroutines safely
        val pendingResult = goAsync()
        
        // The scope is not tied to any lifecycle, so the finally block calling
        // pendingResult.finish is what releases the broadcast on every path.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Ensure the API session is authenticated before doing anything
                val isAuth = ApiClient.ensureAuthenticated()
                // A failed check speaks and notifies, then return@launch skips action handling and
                // the stats refresh; finally still runs.
                if (!isAuth) {
                    val msg = "Please sign into VeltaRio with Remember Me so I can access your workspace remotely."
                    VoiceAssistantEngine.speak(msg)
                    showNotification(context, "VeltaRio Voice Assistant", "Please sign into VeltaRio with Remember Me.")
                    return@launch
                }

                // A null action becomes an empty string, which matches none of the named branches
                // and falls to else, so today's tasks are shown.
                val action = intent.action ?: ""
                when {
                    action == "android.intent.action.BOOT_COMPLETED" -> {
                        // Nothing to do after boot beyond the authentication check
                        return@launch
                    }
                    // Branches are tested in order and use substring matching, so an action
                    // containing both GET_TASKS and ADD_TASK takes this branch. The boot check
                    // comes first, so boot never shows tasks.
                    action.contains("GET_TASKS", ignoreCase = true) || action == Intent.ACTION_VOICE_COMMAND -> {
                        val tasks = VoiceAssistantEngine.getTasksForToday()
                        showNotification(context, "VeltaRio Tasks Today", tasks)
                        // Also synchronize tasks onto the native calendar
                        syncCalendarInBackground(context)
                    }
                    action.contains("LOG_TIMESHEET", ignoreCase = true) -> {
                        // A missing hours extra defaults to 1.0, while a missing task_name is
                        // passed on as null.
                        val hours = intent.getDoubleExtra("hours", 1.0)
                        val taskName = intent.getStringExtra("task_name")
                        val response = VoiceAssistantEngine.logTimesheet(hours, taskName)
                        showNotification(context, "VeltaRio Timesheet Updated", response)
                    }
                    action.contains("ADD_TASK", ignoreCase = true) -> {
                        val taskName = intent.getStringExtra("task_name") ?: "New Task"
                        val response = VoiceAssistantEngine.addTask(taskName)
                        showNotification(context, "VeltaRio Task Added", response)
                    }
                    else -> {
                        val tasks = VoiceAssistantEngine.getTasksForToday()
                        showNotification(context, "VeltaRio Tasks", tasks)
                    }
                }

                // Refresh the stats after handling the action
                VeltaRioRemoteVoiceService.refreshStats(context)

            } catch (e: Throwable) {
                // Failures are only printed; no notification is shown, and the stats refresh is
                // skipped.
                e.printStackTrace()
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Maps each matrix row to a title and description pair. Null data or matrix gives an empty
     * list, and any exception is swallowed, so the caller still reaches the stats refresh.
     */
    private suspend fun syncCalendarInBackground(context: Context) {
        try {
            val res = ApiClient.getTimesheetMatrix(0)
            val tasks = res.data?.matrix?.map { row ->
                Pair(row.title, "Project: ${row.project_name ?: ""} (${row.project_code ?: ""}) • Status: ${row.status}")
            } ?: emptyList()
            VeltaRioCalendarSyncEngine.syncTasks(context, tasks)
        } catch (e: Throwable) {
            // Ignore exceptions in background sync to prevent crashes
        }
    }

    private fun showNotification(context: Context, title: String, content: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "veltario_voice_alerts"
        // Channels exist only from API 26; re-creating an existing channel keeps the user's
        // importance setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "VeltaRio Voice Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Remote voice assistant task alerts"
            }
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // With the fixed id, a later alert replaces the visible one instead of stacking.
        notificationManager.notify(7701, builder.build())
    }
}
