package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.formatEpochMillisToYmd
import com.velbelix.veltario.getCurrentEpochMillis
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AvailableTaskItem
import com.velbelix.veltario.shared.network.TimesheetSaveEntry
import kotlinx.serialization.json.JsonPrimitive

/**
 * All conversation state lives in this single object, so only one conversation runs per process.
 * Every call reads currentStage and may move it to a new stage.
 */
object VeltaRioAssistantConversationEngine {

    private var currentStage: ConversationStage = ConversationStage.IDLE
    /**
     * The order of this list fixes the spoken "Task N" numbers. Manually added tasks are appended,
     * so existing numbers never shift.
     */
    private var cachedTasks: List<AssistantTaskOption> = emptyList()
    /**
     * This is only meaningful in AWAITING_EXCEED_REASON. The next turn carries just the reason, so
     * the hours from the previous turn are kept here.
     */
    private var pendingHoursToLog: Double = 0.0
    /**
     * This stays null until a task is matched. The hours stages reprompt instead of saving while
     * it is null.
     */
    private var selectedTask: AssistantTaskOption? = null

    // Add Task sub-flow state
    private var availableTasksCatalog: List<AvailableTaskItem> = emptyList()
    /**
     * These are filled in order: the project, then the stages for that project, then the
     * deliverables for that stage. Each list is only valid for the selections made before it.
     */
    private var availableProjectNames: List<String> = emptyList()
    private var selectedProjectName: String = ""
    private var availableStagesForSelectedProject: List<String> = emptyList()
    private var selectedStageName: String = ""
    private var availableDeliverablesForSelectedStage: List<AvailableTaskItem> = emptyList()

    // Unlisted / Other Project sub-flow state
    private var unlistedProjectCode: String = ""
    /**
     * These are collected one per turn in the unlisted flow and combined into the virtual task id
     * when hours are saved.
     */
    private var unlistedBlockName: String = ""
    private var unlistedDepartment: String = ""
    private var unlistedStage: String = ""
    private var unlistedDeliverable: String = ""

    // Static engineering departments
    private val standardDepartments = listOf(
        "Civil & Structural",
        "Architectural",
        "HVAC",
        "Electrical & ELVS",
        "Process Technology",
        "Piping",
        "Clean Utilities",
        "Instrumentation & Controls",
        "General Engineering"
    )

    // Static Engineering Stages
    private val standardStages = listOf(
        "Concept Design",
        "Basic Engineering",
        "Detailed Engineering",
        "Procurement Support",
        "Construction Support",
        "Commissioning",
        "As-Built",
        "Project Management",
        "General Engineering"
    )

    /**
     * Routes the user's input through global intents and then the current conversation stage.
     */
    suspend fun processUserInput(rawInput: String): AssistantReply {
        // The lowercased, trimmed form is used for all matching. rawInput is kept for the fallback
        // query and for free-text answers where casing matters.
        val lowerInput = rawInput.trim().lowercase()

        // Strip prefixes like "ok erp ", "hi erp ", "one erp " dynamically from the start of the sentence
        val prefixRegex = Regex("^(?:hi|hey|hello|ok|okay)?\\s*(?:one\\s*)?erp[,\\s]*")
        val userInputNoPrefix = prefixRegex.replace(lowerInput, "").trim()

        // Check for immediate exit commands
        val exitCommands = listOf("that's all", "cancel", "no", "done", "exit", "nope", "stop", "no thanks", "nothing")
        // This is an exact whole-phrase match, so "no" ends the conversation but "no, task 2" does
        // not. Because it runs before any stage handling, "cancel" or "no" ends every flow,
        // including a yes/no question.
        if (exitCommands.contains(userInputNoPrefix)) {
            currentStage = ConversationStage.IDLE
            return AssistantReply(
                spokenReply = "All set! Have a great day.",
                displayReply = "All set! Have a great day.",
                currentStage = ConversationStage.IDLE,
                isAskingQuestion = false,
                isFarewell = true
            )
        }

        // Global intent command checks
        if (currentStage == ConversationStage.AWAITING_APPROVAL_ACTION && 
            (userInputNoPrefix.contains("approve") || userInputNoPrefix.contains("reject") || userInputNoPrefix.contains("decline") || userInputNoPrefix.contains("all") || userInputNoPrefix.contains("1") || userInputNoPrefix.contains("2") || userInputNoPrefix.contains("3"))) {
            return handleApprovalAction(userInputNoPrefix)
        }

        // Check for approvals request intent
        if (userInputNoPrefix.contains("approval") || userInputNoPrefix.contains("pending request") || userInputNoPrefix.contains("leaves to approve") || userInputNoPrefix.contains("timesheet to approve")) {
            return fetchAndPresentApprovals()
        }

        // Check for repeat tasks request
        if (userInputNoPrefix.contains("repeat") || userInputNoPrefix.contains("say again") || userInputNoPrefix.contains("tell again") || userInputNoPrefix.contains("what are they") || userInputNoPrefix.contains("what were they")) {
            return repeatTasks()
        }

        // Check for allocated hours inquiry
        if (userInputNoPrefix.contains("allocated") || userInputNoPrefix.contains("allocation")) {
            return tellAllocatedHours()
        }

        // Add task request check
        if (userInputNoPrefix.contains("add task") || userInputNoPrefix.contains("new task") || userInputNoPrefix.contains("add activity") || userInputNoPrefix.contains("new activity")) {
            return startAddTaskFlow()
        }

        // Unlisted / Other project inquiry check
        if (userInputNoPrefix.contains("unlisted") || userInputNoPrefix.contains("other project")) {
            return startUnlistedProjectFlow()
        }

        // Check for direct log command if user is in IDLE stage or waiting for confirmation to log
        if (currentStage == ConversationStage.IDLE || currentStage == ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION) {
            val directLogReply = tryParseDirectLogCommand(userInputNoPrefix)
            if (directLogReply != null) {
                return directLogReply
            }
        }

        when (currentStage) {
            ConversationStage.IDLE -> {
                // Match intent keywords
                if (userInputNoPrefix.contains("approval") || userInputNoPrefix.contains("approve")) {
                    return fetchAndPresentApprovals()
                } else if (userInputNoPrefix.contains("attendance") || userInputNoPrefix.contains("punch") || userInputNoPrefix.contains("clock in") || userInputNoPrefix.contains("check in") || userInputNoPrefix.contains("check out")) {
                    return fetchAndPresentAttendance()
                } else if (userInputNoPrefix.contains("leave") || userInputNoPrefix.contains("balance") || userInputNoPrefix.contains("vacation")) {
                    return fetchAndPresentLeaves()
                } else if (userInputNoPrefix.contains("task") || userInputNoPrefix.contains("list") || userInputNoPrefix.contains("today") || userInputNoPrefix.contains("what") || userInputNoPrefix.contains("schedule") || userInputNoPrefix.contains("work")) {
                    return startConversation()
                }
                // The unmodified rawInput is passed, keeping the original casing and any wake-word
                // prefix.
                return queryOpenWebUiOrFallback(rawInput)
            }

            ConversationStage.AWAITING_APPROVAL_ACTION -> {
                return handleApprovalAction(userInputNoPrefix)
            }

            ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION -> {
                val affirmatives = listOf("yes", "yeah", "yep", "sure", "ok", "okay")
                // The short affirmatives must match exactly, so "ok" alone means yes. "yes",
                // "sure" and "log hour" are accepted anywhere in the sentence.
                if (affirmatives.contains(userInputNoPrefix) || userInputNoPrefix.contains("yes") || userInputNoPrefix.contains("sure") || userInputNoPrefix.contains("log hour")) {
                    currentStage = ConversationStage.AWAITING_TASK_SELECTION
                    val spoken = "Which task? You can say Task 1, 2, or 3, or say repeat to hear them again."
                    // One chip is made per cached task, so the chips follow the real task count
                    // even though the spoken prompt always says 1, 2, or 3.
                    val taskChips = cachedTasks.map { "Task ${it.index}" } + listOf("Repeat tasks", "Add Task", "Unlisted Project", "Cancel")
                    return AssistantReply(
                        spokenReply = spoken,
                        displayReply = "Which task would you like to log?\nSay Task 1, 2, or 3, or say 'Repeat'.",
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = taskChips,
                        isAskingQuestion = true
                    )
                } else {
                    // Naming a task directly skips the yes step and goes straight to asking for
                    // hours.
                    val matchedTask = matchTaskOption(userInputNoPrefix)
                    if (matchedTask != null) {
                        selectedTask = matchedTask
                        currentStage = ConversationStage.AWAITING_HOURS_AMOUNT
                        // An allocation of 0 means none. It is left out of speech and shown as
                        // "None". For example, 2.5 is spoken as " Allocated is 2.5 hours."
                        val allocText = if (matchedTask.allocatedHours > 0.0) " Allocated is " + "%.1f".format(matchedTask.allocatedHours) + " hours." else ""
                        val spoken = "Got it, Task ${matchedTask.index}: ${matchedTask.title}.$allocText How many hours did you work?"
                        return AssistantReply(
                            spokenReply = spoken,
                            displayReply = "Selected: Task ${matchedTask.index} - ${matchedTask.title}\nAllocated: ${if (matchedTask.allocatedHours > 0.0) matchedTask.allocatedHours.toString() + "h" else "None"}\n\nHow many hours did you work?",
                            currentStage = currentStage,
                            displayedTasks = cachedTasks,
                            quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                            isAskingQuestion = true
                        )
                    }
                    // When nothing matches, the stage is unchanged and the question is asked
                    // again.
                    val repeatMsg = "Would you like to log hours? Please say Yes, or say Task 1, 2, or 3. Or say Cancel."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = listOf("Yes", "Task 1", "Task 2", "Repeat", "Add Task", "Cancel"),
                        isAskingQuestion = true
                    )
                }
            }

            ConversationStage.AWAITING_TASK_SELECTION -> {
                val matchedTask = matchTaskOption(userInputNoPrefix)
                if (matchedTask != null) {
                    selectedTask = matchedTask
                    currentStage = ConversationStage.AWAITING_HOURS_AMOUNT
                    val allocText = if (matchedTask.allocatedHours > 0.0) " Allocated is " + "%.1f".format(matchedTask.allocatedHours) + " hours." else ""
                    val spoken = "Got it, Task ${matchedTask.index}: ${matchedTask.title}.$allocText How many hours did you work on this?"
                    return AssistantReply(
                        spokenReply = spoken,
                        displayReply = "Selected: Task ${matchedTask.index} - ${matchedTask.title}\nAllocated: ${if (matchedTask.allocatedHours > 0.0) matchedTask.allocatedHours.toString() + "h" else "None"}\n\nHow many hours did you work?",
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                        isAskingQuestion = true
                    )
                } else {
                    val repeatMsg = "I didn't catch the task. Please say Task 1, 2, or 3. Or say repeat."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = listOf("Task 1", "Task 2", "Task 3", "Repeat tasks", "Cancel"),
                        isAskingQuestion = true
                    )
                }
            }

            ConversationStage.AWAITING_HOURS_AMOUNT -> {
                val hours = parseHours(userInputNoPrefix)
                val task = selectedTask
                // This needs both a parsed amount and a selected task. Otherwise the stage stays
                // the same and the user is asked again.
                if (hours != null && task != null) {
                    // Check if hours exceed allocated
                    if (task.allocatedHours > 0.0 && hours > task.allocatedHours) {
                        // Exceeds allocation!
                        pendingHoursToLog = hours
                        currentStage = ConversationStage.AWAITING_EXCEED_REASON
                        val diff = hours - task.allocatedHours
                        val spoken = "You worked ${"%.1f".format(hours)} hours which exceeds your allocation of ${"%.1f".format(task.allocatedHours)} hours by ${"%.1f".format(diff)} hours. Please choose the reason: 1. Rework, 2. Underestimation, or 3. Worked on another activity."
                        return AssistantReply(
                            spokenReply = spoken,
                            displayReply = "⚠️ Hours Exceeded Allocation!\nWorked: ${hours}h • Allocated: ${task.allocatedHours}h (+${"%.1f".format(diff)}h)\n\nPlease choose reason:\n1. Rework\n2. Underestimation\n3. Worked on another activity",
                            currentStage = currentStage,
                            displayedTasks = cachedTasks,
                            quickChips = listOf("1. Rework", "2. Underestimation", "3. Worked on another activity", "Cancel"),
                            isAskingQuestion = true
                        )
                    } else {
                        // Safe to save directly
                        return saveTimesheetEntry(task, hours, "Logged via VeltaRio Voice Assistant")
                    }
                } else {
                    val repeatMsg = "How many hours? You can say 1 hour, 2.5 hours, 4 hours, etc."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours"),
                        isAskingQuestion = true
                    )
                }
            }

            ConversationStage.AWAITING_EXCEED_REASON -> {
                val reason = matchExceedReason(userInputNoPrefix)
                val task = selectedTask
                if (reason != null && task != null) {
                    // The hours come from the previous turn, stored in pendingHoursToLog, not from
                    // this input.
                    return saveTimesheetEntry(task, pendingHoursToLog, reason)
                } else {
                    val repeatMsg = "Please select a valid reason: 1. Rework, 2. Underestimation, or 3. Worked on another activity."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = listOf("1. Rework", "2. Underestimation", "3. Worked on another activity", "Cancel"),
                        isAskingQuestion = true
                    )
                }
            }

            // Add Task Sub-Flow
            ConversationStage.ADD_TASK_SELECT_PROJECT -> {
                // This is tested before the project list, so any input containing "other" goes to
                // the unlisted flow. A project name containing "other" cannot be picked here.
                if (userInputNoPrefix.contains("other") || userInputNoPrefix.contains("unlisted")) {
                    return startUnlistedProjectFlow()
                }
                val matchedProj = matchFromList(userInputNoPrefix, availableProjectNames)
                if (matchedProj != null) {
                    selectedProjectName = matchedProj
                    
                    // Filter stages linked to this project from availableTasksCatalog
                    val taskForProject = availableTasksCatalog.filter { (it.project_code ?: "General") == matchedProj || (if (it.project_code == "INTERNAL") "Internal Tasks" else it.project_code) == matchedProj }
                    // When the project's items carry no stage, the fixed standardStages list is
                    // offered instead, so this list is never empty.
                    val distinctStages = taskForProject.mapNotNull { it.stage }.distinct().ifEmpty { standardStages }
                    availableStagesForSelectedProject = distinctStages
                    
                    currentStage = ConversationStage.ADD_TASK_SELECT_STAGE
                    val spoken = "Selected project $matchedProj. Which building block or stage? ${distinctStages.mapIndexed { i, s -> "Number ${i + 1}: $s" }.joinToString(", ")}."
                    return AssistantReply(
                        spokenReply = spoken,
                        displayReply = "Project: $matchedProj\n\nSelect Building Block / Stage:\n" + distinctStages.mapIndexed { i, s -> "${i+1}. $s" }.joinToString("\n"),
                        currentStage = currentStage,
                        quickChips = distinctStages.mapIndexed { i, s -> "${i+1}. $s" } + listOf("Cancel"),
                        isAskingQuestion = true
                    )
                } else {
                    val repeatMsg = "Please choose a project name from the list, or say Other Project."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        quickChips = availableProjectNames.take(5) + listOf("Other Project", "Cancel"),
                        isAskingQuestion = true
                    )
                }
            }

            ConversationStage.ADD_TASK_SELECT_STAGE -> {
                val matchedStage = matchFromList(userInputNoPrefix, availableStagesForSelectedProject)
                if (matchedStage != null) {
                    selectedStageName = matchedStage
                    
                    // Filter deliverables for this project and stage
                    val deliverablesFor = availableTasksCatalog.filter { 
                        val projCode = it.project_code ?: "General"
                        val match = projCode == selectedProjectName || (if (projCode == "INTERNAL") "Internal Tasks" else projCode) == selectedProjectName
                        // Items without a stage are compared as "", so they never match a named
                        // stage.
                        match && (it.stage ?: "") == matchedStage
                    }.ifEmpty {
                        // Generate generic deliverables when the catalog has none for this stage
                        standardDeliverables.map { deliv ->
                            AvailableTaskItem(
                                id = JsonPrimitive("GENERIC|$deliv|0|$matchedStage|$selectedProjectName"),
                                title = deliv,
                                project_code = selectedProjectName,
                                stage = matchedStage
                            )
                        }
                    }
                    
                    availableDeliverablesForSelectedStage = deliverablesFor
                    currentStage = ConversationStage.ADD_TASK_SELECT_DELIVERABLE
                    
                    // Only the first five deliverables are read out and shown as chips. Matching
                    // on the next turn uses the full list.
                    val spoken = "Selected stage $matchedStage. Which deliverable or task? ${deliverablesFor.take(5).mapIndexed { i, d -> "Number ${i + 1}: ${d.title}" }.joinToString(", ")}."
                    return AssistantReply(
                        spokenReply = spoken,
                        displayReply = "Stage: $matchedStage\n\nSelect Deliverable / Task:\n" + deliverablesFor.take(5).mapIndexed { i, d -> "${i+1}. ${d.title}" }.joinToString("\n"),
                        currentStage = currentStage,
                        quickChips = deliverablesFor.take(5).mapIndexed { i, d -> "${i+1}. ${d.title}" } + listOf("Cancel"),
                        isAskingQuestion = true
                    )
                } else {
                    val repeatMsg = "Please select a valid stage from the list."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        quickChips = availableStagesForSelectedProject.mapIndexed { i, s -> "${i+1}. $s" } + listOf("Cancel"),
                        isAskingQuestion = true
                    )
                }
            }

            ConversationStage.ADD_TASK_SELECT_DELIVERABLE -> {
                val matchedDeliv = matchDeliverable(userInputNoPrefix, availableDeliverablesForSelectedStage)
                if (matchedDeliv != null) {
                    // Create new manual task option and append it to cachedTasks
                    val newIdx = cachedTasks.size + 1
                    // The allocation is 0.0, so the exceeded-hours check never applies to manually
                    // added tasks.
                    val manualTask = AssistantTaskOption(
                        index = newIdx,
                        id = matchedDeliv.idString,
                        title = matchedDeliv.title,
                        projectCode = selectedProjectName,
                        projectId = matchedDeliv.project_id ?: 0,
                        quantity = 0.0,
                        allocatedHours = 0.0
                    )
                    // A new list is assigned rather than the existing one being changed, so lists
                    // already handed out in earlier replies stay as they were.
                    cachedTasks = cachedTasks + manualTask
                    
                    selectedTask = manualTask
                    currentStage = ConversationStage.AWAITING_HOURS_AMOUNT
                    
                    val spoken = "Added ${manualTask.title} under $selectedProjectName. How many hours did you work on this?"
                    return AssistantReply(
                        spokenReply = spoken,
                        displayReply = "Task Added:\n${manualTask.title} ($selectedProjectName)\n\nHow many hours did you work?",
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                        isAskingQuestion = true
                    )
                } else {
                    val repeatMsg = "Please choose a deliverable from the list."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        quickChips = availableDeliverablesForSelectedStage.take(5).mapIndexed { i, d -> "${i+1}. ${d.title}" } + listOf("Cancel"),
                        isAskingQuestion = true
                    )
                }
            }

            // Unlisted Project Sub-flow
            ConversationStage.UNLISTED_PROJECT_ASK_CODE -> {
                // rawInput is normalised so that the code keeps its original casing. Note that the
                // wake-word prefix has not been stripped from rawInput.
                if (userInputNoPrefix.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedProjectCode = normalizeProjectCode(rawInput)
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_BLOCK
                val spoken = "Project code $unlistedProjectCode recorded. What is the Building Block name? For example, B01 - Utility Block or Admin Block."
                return AssistantReply(
                    spokenReply = spoken,
                    displayReply = "Project Code: $unlistedProjectCode\n\nWhat is the Building Block name? (e.g. B01 - Utility Block)",
                    currentStage = currentStage,
                    quickChips = listOf("B01 - Utility Block", "B01 - Admin Block", "B02 - Warehouse", "Cancel"),
                    isAskingQuestion = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_BLOCK -> {
                if (userInputNoPrefix.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedBlockName = normalizeBlockName(rawInput)
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_DEPT
                val spoken = "Block $unlistedBlockName saved. Which department? Such as ${standardDepartments.take(4).joinToString(", ")}."
                return AssistantReply(
                    spokenReply = spoken,
                    displayReply = "Block: $unlistedBlockName\n\nSelect Department:\n" + standardDepartments.joinToString("\n"),
                    currentStage = currentStage,
                    quickChips = standardDepartments.take(6) + listOf("Cancel"),
                    isAskingQuestion = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_DEPT -> {
                // If no standard department matches, the trimmed raw answer is accepted as typed.
                // Any non-blank reply advances the flow.
                val matchedDept = matchFromList(userInputNoPrefix, standardDepartments) ?: rawInput.trim()
                if (matchedDept.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedDepartment = matchedDept
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_STAGE
                val spoken = "Department $unlistedDepartment noted. Which engineering stage? Such as Concept Design, Basic Engineering, or Detailed Engineering."
                return AssistantReply(
                    spokenReply = spoken,
                    displayReply = "Department: $unlistedDepartment\n\nSelect Stage:\n" + standardStages.joinToString("\n"),
                    currentStage = currentStage,
                    quickChips = standardStages.take(5) + listOf("Cancel"),
                    isAskingQuestion = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_STAGE -> {
                // Free text is accepted here in the same way when no standard stage matches.
                val matchedStage = matchFromList(userInputNoPrefix, standardStages) ?: rawInput.trim()
                if (matchedStage.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedStage = matchedStage
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_DELIVERABLE
                val spoken = "Stage $unlistedStage noted. What is the deliverable? Such as General Layout & Drawing, Design Calculations, or Bill of Quantities."
                return AssistantReply(
                    spokenReply = spoken,
                    displayReply = "Stage: $unlistedStage\n\nSelect Deliverable:\n" + standardDeliverables.joinToString("\n"),
                    currentStage = currentStage,
                    quickChips = standardDeliverables.take(5) + listOf("Cancel"),
                    isAskingQuestion = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_DELIVERABLE -> {
                // Free text is accepted here in the same way when no standard deliverable matches.
                val matchedDeliv = matchFromList(userInputNoPrefix, standardDeliverables) ?: rawInput.trim()
                if (matchedDeliv.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedDeliverable = matchedDeliv
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_HOURS
                val spoken = "Deliverable $unlistedDeliverable saved. How many hours did you work on this?"
                return AssistantReply(
                    spokenReply = spoken,
                    displayReply = "Unlisted Project Summary:\n• Code: $unlistedProjectCode\n• Block: $unlistedBlockName\n• Dept: $unlistedDepartment\n• Stage: $unlistedStage\n• Deliverable: $unlistedDeliverable\n\nHow many hours did you work?",
                    currentStage = currentStage,
                    quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                    isAskingQuestion = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_HOURS -> {
                val hours = parseHours(userInputNoPrefix)
                if (hours != null) {
                    // Save to backend as unlisted entry!
                    val todayIso = formatEpochMillisToYmd(getCurrentEpochMillis())
                    
                    // Virtual task id built from the unlisted project details
                    val customTaskIdString = "OTHER_PROJ|$unlistedProjectCode|$unlistedBlockName|$unlistedStage|$unlistedDeliverable"
                    
                    val saveEntries = listOf(
                        TimesheetSaveEntry(
                            todayIso,
                            customTaskIdString,
                            0,
                            hours,
                            0.0,
                            "Logged via VeltaRio Voice Assistant (Unlisted Project)",
                            "In Progress"
                        )
                    )
                    
                    val result = ApiClient.saveTimesheet(saveEntries)
                    // On failure the stage does not change, so the next hours answer resubmits
                    // with the same collected details.
                    if (result.success) {
                        currentStage = ConversationStage.AWAITING_FURTHER_ACTION
                        val taskDisplay = "$unlistedBlockName • $unlistedDeliverable"
                        val spoken = "Logged ${"%.1f".format(hours)} hours for $taskDisplay under project $unlistedProjectCode. Would you like to log anything else, or are you done?"
                        return AssistantReply(
                            spokenReply = spoken,
                            displayReply = "✅ Logged ${"%.1f".format(hours)} hrs for $taskDisplay ($unlistedProjectCode)!\n\nWould you like to log anything else or are you done?",
                            currentStage = currentStage,
                            displayedTasks = cachedTasks,
                            quickChips = listOf("Log another task", "Add Task", "Done"),
                            isAskingQuestion = true
                        )
                    } else {
                        val errMsg = "Could not save unlisted project entry: ${result.error ?: "API error"}"
                        return AssistantReply(
                            spokenReply = errMsg,
                            displayReply = errMsg,
                            currentStage = currentStage,
                            quickChips = listOf("Retry", "Cancel"),
                            isAskingQuestion = true
                        )
                    }
                } else {
                    val repeatMsg = "How many hours? Say 1 hour, 2 hours, 4 hours, etc."
                    return AssistantReply(
                        spokenReply = repeatMsg,
                        displayReply = repeatMsg,
                        currentStage = currentStage,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours"),
                        isAskingQuestion = true
                    )
                }
            }

            ConversationStage.AWAITING_FURTHER_ACTION -> {
                // This uses substring matching, so any sentence containing "log", "yes", "more" or
                // "another" continues. Everything else, including unrecognised input, ends the
                // conversation.
                if (userInputNoPrefix.contains("another") || userInputNoPrefix.contains("more") || userInputNoPrefix.contains("yes") || userInputNoPrefix.contains("log")) {
                    currentStage = ConversationStage.AWAITING_TASK_SELECTION
                    val spoken = "Which task? You can say Task 1, 2, or 3, or say Add Task."
                    val taskChips = cachedTasks.map { "Task ${it.index}" } + listOf("Add Task", "Unlisted Project", "Done")
                    return AssistantReply(
                        spokenReply = spoken,
                        displayReply = "Which task would you like to log next?",
                        currentStage = currentStage,
                        displayedTasks = cachedTasks,
                        quickChips = taskChips,
                        isAskingQuestion = true
                    )
                } else {
                    currentStage = ConversationStage.IDLE
                    return AssistantReply(
                        spokenReply = "All set! Have a productive day.",
                        displayReply = "All set! Have a productive day.",
                        currentStage = ConversationStage.IDLE,
                        isAskingQuestion = false,
                        isFarewell = true
                    )
                }
            }
        }
    }
}
