/*
 * Turns voice commands into spoken replies and timesheet actions in VeltaRio. getTasksForToday and
 * logTimesheet follow the same path: set the busy flag, check authentication through ApiClient,
 * load the timesheet matrix, build a message, speak it, and open the Tasks tab with that same
 * message. Failures other than cancellation become spoken messages that are returned instead of
 * thrown, and a finally block clears the busy flag. All speech goes through one lazily built
 * TextToSpeechService held by this object. processNaturalVoiceCommand hands text to the
 * conversation engine and touches neither the busy flag nor error handling.
 */
package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.MainTab
import com.velbelix.veltario.formatEpochMillisToYmd
import com.velbelix.veltario.getCurrentEpochMillis
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.TimesheetSaveEntry
import com.velbelix.veltario.shared.network.TimesheetTaskRow
import kotlinx.coroutines.CancellationException

object VoiceAssistantEngine {
    /**
     * Built on the first speak or stopSpeaking call and then reused by every command. Kotlin's
     * default lazy is synchronized, so concurrent first calls still get one instance.
     */
    private val tts by lazy { TextToSpeechService() }

    /**
     * Speaks the given text aloud.
     */
    fun speak(text: String, onComplete: (() -> Unit)? = null) {
        tts.speak(text, onComplete)
    }

    /**
     * If nothing has been spoken yet, this call creates the service just to stop it.
     */
    fun stopSpeaking() = tts.stop()

    /**
     * Retrieves tasks directly from VeltaRio and reads them out loud.
     */
    suspend fun getTasksForToday(): String {
        // The finally block resets this on every exit path, including the unauthenticated early
        // return and rethrown cancellation.
        VoiceNavigationState.setProcessingVoice(true)
        try {
            val isAuth = ApiClient.ensureAuthenticated()
            if (!isAuth) {
                val unauthMsg = "Please log into VeltaRio with Remember Me enabled so I can load your tasks."
                speak(unauthMsg)
                VoiceNavigationState.navigateTo(MainTab.Tasks, unauthMsg)
                return unauthMsg
            }

            val res = ApiClient.getTimesheetMatrix(0)
            val matrix = res.data?.matrix ?: emptyList()
            
            // Rows' days maps are looked up with this formatted string, so it must use the same
            // form as their keys.
            val todayDate = formatEpochMillisToYmd(getCurrentEpochMillis())
            
            // This is a three-step fallback. First come rows with allocated or logged hours today.
            // If there are none, rows whose status is In Progress or To Do, ignoring case. Failing
            // that, the whole matrix. For example, 8 rows with nothing booked today and 3 in
            // progress give 3 tasks. The list is empty only when the matrix is.
            val todayTasks = matrix.filter { row ->
                val day = row.days[todayDate]
                day != null && (day.allocated > 0.0 || day.logged > 0.0)
            }.ifEmpty {
                matrix.filter { it.status.equals("In Progress", ignoreCase = true) || it.status.equals("To Do", ignoreCase = true) }
            }.ifEmpty {
                matrix
            }
            
            val message = if (todayTasks.isNotEmpty()) {
                // The count covers every matching task, but only the first five titles are read
                // out. With 7 tasks the reply is "You have 7 tasks for today: Task 1: …, Task 5:
                // …".
                val rawTitles = todayTasks.take(5).mapIndexed { index, t -> 
                    "Task ${index + 1}: ${t.title.trim()}"
                }.joinToString(", ")
                "You have ${todayTasks.size} tasks for today: $rawTitles."
            } else {
                "You have no tasks scheduled for today in VeltaRio."
            }
            speak(message)
            VoiceNavigationState.navigateTo(MainTab.Tasks, message)
            return message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val errMsg = "Could not fetch tasks: ${e.message ?: "Network error"}"
            speak(errMsg)
            VoiceNavigationState.navigateTo(MainTab.Tasks, errMsg)
            return errMsg
        } finally {
            VoiceNavigationState.setProcessingVoice(false)
        }
    }

    /**
     * Logs hours to a specific task in VeltaRio timesheet and reads confirmation out loud.
     */
    suspend fun logTimesheet(hours: Double, taskQuery: String?): String {
        VoiceNavigationState.setProcessingVoice(true)
        try {
            val isAuth = ApiClient.ensureAuthenticated()
            if (!isAuth) {
                val unauthMsg = "Please log into VeltaRio with Remember Me enabled so I can log your timesheet."
                speak(unauthMsg)
                VoiceNavigationState.navigateTo(MainTab.Tasks, unauthMsg)
                return unauthMsg
            }

            val res = ApiClient.getTimesheetMatrix(0)
            val matrix = res.data?.matrix ?: emptyList()
            val available = res.data?.availableTasks ?: emptyList()
            val todayDate = formatEpochMillisToYmd(getCurrentEpochMillis())
            
            var matchedRow: TimesheetTaskRow? = null
            var matchedTaskId = ""
            var matchedProjectId = 0
            var matchedTitle = ""
            
            // A null or blank query skips all three searches and goes straight to the first-row
            // fallback.
            val cleanQuery = taskQuery?.trim()?.lowercase() ?: ""
            
            // Each step is a case-insensitive substring match, and the first hit in list order
            // wins. For example, "api" picks the first row titled "API docs" before any
            // project-name match.
            if (cleanQuery.isNotBlank()) {
                // 1. Look in the matrix by title
                val match = matrix.find { it.title.lowercase().contains(cleanQuery) }
                if (match != null) {
                    matchedRow = match
                    matchedTaskId = match.taskIdString
                    matchedProjectId = match.project_id ?: 0
                    matchedTitle = match.title
                } else {
                    // 2. Look in project code or name
                    val projectMatch = matrix.find { it.project_name?.lowercase()?.contains(cleanQuery) == true || it.project_code?.lowercase()?.contains(cleanQuery) == true }
                    if (projectMatch != null) {
                        matchedRow = projectMatch
                        matchedTaskId = projectMatch.taskIdString
                        matchedProjectId = projectMatch.project_id ?: 0
                        matchedTitle = projectMatch.title
                    } else {
                        // 3. Look in available tasks
                        val availTask = available.find { it.title.lowercase().contains(cleanQuery) }
                        if (availTask != null) {
                            // No matchedRow is set for an available task, so its entry is saved
                            // with zero allocation.
                            matchedTaskId = availTask.idString
                            matchedProjectId = availTask.project_id ?: 0
                            matchedTitle = availTask.title
                        }
                    }
                }
            }
            
            // Fallback to first task in matrix
            if (matchedTaskId.isBlank() && matrix.isNotEmpty()) {
                // This runs whenever the search found nothing, so unmatched hours go to the first
                // matrix row rather than being refused.
                matchedRow = matrix[0]
                matchedTaskId = matrix[0].taskIdString
                matchedProjectId = matrix[0].project_id ?: 0
                matchedTitle = matrix[0].title
            }

            // This is blank only when no search step matched and the matrix is empty.
            if (matchedTaskId.isNotBlank()) {
                // Only a matrix row contributes its current allocation; an available task has none
                val currentAllocated = matchedRow?.days?.get(todayDate)?.allocated ?: 0.0
                // Builds one entry for today. It carries the spoken hours as logged, sends the
                // row's current allocation back as it is, and sets status In Progress.
                val entry = TimesheetSaveEntry(
                    work_date = todayDate,
                    task_id = matchedTaskId,
                    project_id = matchedProjectId,
                    logged = hours,
                    allocated = currentAllocated,
                    reason = "Logged via Voice Assistant",
                    task_status_update = "In Progress"
                )
                val saveRes = ApiClient.saveTimesheet(listOf(entry))
                // Hours are interpolated as a Double, so 2 hours is spoken as "Logged 2.0 hours".
                val msg = if (saveRes.success) {
                    "Logged $hours hours for $matchedTitle in VeltaRio."
                } else {
                    "Failed to update timesheet: ${saveRes.error ?: "Unable to save"}"
                }
                speak(msg)
                VoiceNavigationState.navigateTo(MainTab.Tasks, msg)
                return msg
            } else {
                // This is reached only when the matrix is empty and no available task matched.
                val fallbackMsg = "No matching task found to log hours. Opening your task sheet."
                speak(fallbackMsg)
                VoiceNavigationState.navigateTo(MainTab.Tasks, fallbackMsg)
                return fallbackMsg
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val errMsg = "Error logging timesheet: ${e.message ?: "Network error"}"
            speak(errMsg)
            VoiceNavigationState.navigateTo(MainTab.Tasks, errMsg)
            return errMsg
        } finally {
            VoiceNavigationState.setProcessingVoice(false)
        }
    }

    /**
     * Voice command that opens the Tasks screen for the named task.
     */
    suspend fun addTask(taskName: String): String {
        // Makes no API call; it only speaks and navigates, with the busy flag set around that.
        VoiceNavigationState.setProcessingVoice(true)
        try {
            val msg = "Opening task sheet for $taskName."
            speak(msg)
            VoiceNavigationState.navigateTo(MainTab.Tasks, msg)
            return msg
        } finally {
            VoiceNavigationState.setProcessingVoice(false)
        }
    }

    /**
     * Passes the spoken text to the conversation engine, speaks its reply
     * and opens the Tasks screen with it.
     */
    suspend fun processNaturalVoiceCommand(spokenText: String): String {
        // Nothing here catches errors, so an exception from processUserInput reaches the caller,
        // and the speech and navigation are skipped.
        val reply = VeltaRioAssistantConversationEngine.processUserInput(spokenText)
        speak(reply.textToSpeak)
        VoiceNavigationState.navigateTo(MainTab.Tasks, reply.textToSpeak)
        return reply.textToSpeak
    }
}
