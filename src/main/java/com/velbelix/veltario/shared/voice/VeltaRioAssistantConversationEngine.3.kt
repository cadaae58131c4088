package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.formatEpochMillisToYmd
import com.velbelix.veltario.getCurrentEpochMillis
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AvailableTaskItem
import com.velbelix.veltario.shared.network.TimesheetSaveEntry

object VeltaRioAssistantConversationEngine {
    private var currentStage: ConversationStage = ConversationStage.IDLE
    private var cachedTasks: List<AssistantTaskOption> = emptyList()
    private var availableTasksCatalog: List<AvailableTaskItem> = emptyList()
    private var availableProjectNames: List<String> = emptyList()

    /**
     * Saves the timesheet entry for today and builds the reply offering the next steps.
     */
    private suspend fun saveTimesheetEntry(task: AssistantTaskOption, hours: Double, reason: String): AssistantReply {
        // The entry is always dated today, from the current clock.
        val currentDate = formatEpochMillisToYmd(getCurrentEpochMillis())
        val entry = TimesheetSaveEntry(
            date = currentDate,
            task = task.taskId,
            project = task.projectId,
            hours = hours,
            proposedAllocatedHours = task.allocatedHours,
            tasksCompleted = reason,
            status = "In Progress"
        )

        val result = ApiClient.saveTimesheet(listOf(entry))
        return if (result.success) {
            currentStage = ConversationStage.AWAITING_FURTHER_ACTION
            // The default note counts as no reason, so neither the speech nor the "Reason:" line
            // repeats it. Blank reasons are dropped the same way.
            val reasonStr = if (reason.isNotBlank() && reason != "Logged via VeltaRio Voice Assistant") {
                " Reason recorded: $reason."
            } else ""

            // "%.1f" keeps one decimal, e.g. 8 becomes "8.0" and 7.5 stays "7.5". The separator
            // follows the default locale.
            val speechText = "Logged ${String.format("%.1f", hours)} hours for Task ${task.index}, ${task.title}.$reasonStr Would you like to log another task, or are you done?"
            val displayText = "✅ Logged ${String.format("%.1f", hours)} hrs for ${task.title}!\n" +
                    "${if (reasonStr.isNotBlank()) "Reason: $reason\n" else ""}\n" +
                    "Would you like to log another task or are you done?"

            val quickReplies = mutableListOf("Log another task")
            // The task just logged is left out, so the chips only offer the other cached tasks.
            for (t in cachedTasks.filter { it.index != task.index }) {
                quickReplies.add("Task ${t.index}")
            }
            quickReplies.add("Add Task")
            quickReplies.add("Done")

            AssistantReply(
                speechText = speechText,
                displayText = displayText,
                stage = currentStage,
                tasks = cachedTasks,
                quickReplies = quickReplies,
                expectReply = true
            )
        } else {
            // The stage is not changed on failure, so a "Retry" reply is handled in the same stage
            // as before the save.
            val speechText = "Could not save timesheet: ${result.error ?: "API error"}. Would you like to try again?"
            AssistantReply(
                speechText = speechText,
                displayText = speechText,
                stage = currentStage,
                tasks = cachedTasks,
                quickReplies = listOf("Retry", "Cancel"),
                expectReply = true
            )
        }
    }

    /**
     * Starts the Add Task flow by listing the projects found in the available tasks catalog.
     */
    private fun startAddTaskFlow(): AssistantReply {
        // A set, so tasks sharing a project code give one entry. A null code counts as "General",
        // and "INTERNAL" is shown as "Internal Tasks".
        val projects = mutableSetOf<String>()
        for (task in availableTasksCatalog) {
            val code = task.project_code ?: "General"
            val displayProject = if (code == "INTERNAL") "Internal Tasks" else code
            projects.add(displayProject)
        }
        // Ensure sensible defaults if empty
        if (projects.isEmpty()) {
            projects.add("Internal Tasks")
            projects.add("General Engineering")
        }
        val projectList = projects.toList().sorted()
        // The full sorted list is kept so a spoken or tapped number maps back by index. Speech and
        // chips show only the first five, while the display text numbers every project.
        availableProjectNames = projectList

        currentStage = ConversationStage.ADD_TASK_SELECT_PROJECT
        
        val projectoptionsSpeech = projectList.take(5).mapIndexed { idx, name ->
            "Number ${idx + 1}: $name"
        }.joinToString(", ")

        val projectoptionsDisplay = projectList.mapIndexed { idx, name ->
            "${idx + 1}. $name"
        }.joinToString("\n")

        val speechText = "Here are the available projects: $projectoptionsSpeech, or say Other Project for an unlisted project. Which one would you like?"
        val displayText = "Select Project:\n\n$projectoptionsDisplay\n• Other Project (Unlisted)"

        val chips = projectList.take(5).mapIndexed { i, p -> "${i + 1}. $p" }.toMutableList()
        chips.add("Other Project")
        chips.add("Cancel")

        return AssistantReply(
            speechText = speechText,
            displayText = displayText,
            stage = currentStage,
            quickReplies = chips,
            expectReply = true
        )
    }

    private fun startUnlistedProjectFlow(): AssistantReply {
        currentStage = ConversationStage.UNLISTED_PROJECT_ASK_CODE
        val speechText = "Let's set up an unlisted project. What is the Project No. or Code? For example, PRJ-2026-088."
        val displayText = "📦 Unlisted / Other Project Setup\n\nWhat is the Project No. or Code? (e.g. PRJ-2026-088)"

        return AssistantReply(
            speechText = speechText,
            displayText = displayText,
            stage = currentStage,
            quickReplies = listOf("PRJ-2026-088", "INTERNAL", "Cancel"),
            expectReply = true
        )
    }

}
