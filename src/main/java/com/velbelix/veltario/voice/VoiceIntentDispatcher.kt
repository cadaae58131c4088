/*
 * Routes incoming Android intents to voice features. Assistant-style actions open the voice prompt
 * screen. Links with the veltario scheme are dispatched by their action query parameter or host to
 * task, timesheet or tab navigation handlers. Both paths set
 * VoiceNavigationState.voiceLaunchRequested before acting. Engine calls are launched on a
 * main-thread coroutine scope held by the object, so handleIntent returns before they finish.
 */
package com.velbelix.veltario.voice

import android.content.Intent
import android.net.Uri
import com.velbelix.veltario.MainTab
import com.velbelix.veltario.shared.currentActivity
import com.velbelix.veltario.shared.voice.VoiceAssistantEngine
import com.velbelix.veltario.shared.voice.VoiceNavigationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object VoiceIntentDispatcher {
    /**
     * The scope lives as long as the object and is never cancelled here; launched engine calls run
     * on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Intents that match neither the three voice actions nor a veltario-scheme link are ignored
     * and leave the launch flag untouched.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // Voice actions end at the return below, so their data URI is never read.
        if (intent.action == Intent.ACTION_VOICE_COMMAND || intent.action == "com.google.android.gms.actions.CREATE_NOTE" || intent.action == Intent.ACTION_ASSIST) {
            VoiceNavigationState.voiceLaunchRequested = true
            try {
                // Bring up the voice prompt on top of the current activity
                val voiceIntent = Intent(currentActivity, VoicePromptActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                currentActivity?.startActivity(voiceIntent)
            } catch (e: Throwable) {
                scope.launch {
                    VoiceAssistantEngine.getTasksForToday()
                }
            }
            return
        }

        val uri: Uri? = intent.data
        if (uri != null && uri.scheme == "veltario") {
            VoiceNavigationState.voiceLaunchRequested = true

            val host = uri.host
            val action = uri.getQueryParameter("action")

            // Branches are tried in order and the first match wins, so action=get_tasks with host
            // timesheet goes to the task prompt.
            when {
                action == "get_tasks" || host == "tasks" -> {
                    try {
                        val voiceIntent = Intent(currentActivity, VoicePromptActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        currentActivity?.startActivity(voiceIntent)
                    } catch (e: Throwable) {
                        scope.launch {
                            VoiceAssistantEngine.getTasksForToday()
                        }
                    }
                }
                action == "log_timesheet" || host == "timesheet" -> {
                    val hoursStr = uri.getQueryParameter("hours")
                    val taskName = uri.getQueryParameter("task_name") ?: uri.getQueryParameter("name")
                    // Missing or unparseable hours fall back to one, so hours=2.5 logs 2.5 and
                    // hours=abc logs 1.0. The task name may stay null.
                    val hours = hoursStr?.toDoubleOrNull() ?: 1.0
                    scope.launch {
                        VoiceAssistantEngine.logTimesheet(hours, taskName)
                    }
                }
                action == "add_task" -> {
                    val taskName = uri.getQueryParameter("task_name") ?: "New Task"
                    scope.launch {
                        VoiceAssistantEngine.addTask(taskName)
                    }
                }
                action == "open_feature" -> {
                    val feature = uri.getQueryParameter("feature")
                    // Matching ignores case, so feature=Punch opens Tracker. An absent or unknown
                    // feature opens Tasks, and the message then names the tab.
                    val targetTab = when (feature?.lowercase()) {
                        "punch", "tracker" -> MainTab.Tracker
                        "approvals" -> MainTab.Approvals
                        "leaves" -> MainTab.Leaves
                        else -> MainTab.Tasks
                    }
                    VoiceNavigationState.navigateTo(targetTab, "Opened ${feature ?: targetTab.name}")
                }
                else -> {
                    // Any other veltario link, including one with neither a known action nor a
                    // known host, opens Tasks.
                    VoiceNavigationState.navigateTo(MainTab.Tasks)
                }
            }
        }
    }
}
