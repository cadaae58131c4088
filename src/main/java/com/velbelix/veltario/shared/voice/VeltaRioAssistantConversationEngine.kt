/*
 * Runs a voice assistant's dialogue as a state machine kept inside one object. processUserInput
 * takes user utterances: it strips a spoken wake prefix, checks exit words and keyword intents,
 * and then dispatches on currentStage. The stages cover listing today's tasks, choosing a task,
 * entering hours, giving a reason when hours exceed the allocation, acting on pending leave and
 * timesheet approvals, and two sub-flows. One sub-flow builds a task from the fetched catalog; the
 * other records typed details for an unlisted project. The conversation state lives in private
 * vars that persist between calls, so each reply depends on earlier turns until reset clears them.
 * Server work goes through ApiClient, and the reply functions return an AssistantReply carrying
 * speech, display text, the stage and suggestion chips.
 */
package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.formatEpochMillisToYmd
import com.velbelix.veltario.getCurrentEpochMillis
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AvailableTaskItem
import com.velbelix.veltario.shared.network.TimesheetSaveEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * A Kotlin object has a single instance, so the fields below describe one ongoing conversation
 * shared by whatever code calls into it.
 */
object VeltaRioAssistantConversationEngine {

    /**
     * Selects the branch of the when in processUserInput. Handlers assign the next stage before
     * building their reply, and most replies copy it into their stage field so the caller can see
     * where the dialogue stands.
     */
    private var currentStage: ConversationStage = ConversationStage.IDLE
    /**
     * The numbered task options the user picks from by saying "Task N". startConversation fills it
     * with index = position + 1, and the add-task flow appends with size + 1, so the indexes stay
     * 1..n in order. matchTaskOption, the chips and the spoken lists all read from it.
     */
    private var cachedTasks: List<AssistantTaskOption> = emptyList()
    /**
     * Assigned only in startConversation, from the matrix response's availableTasks. reset does
     * not touch it, so it keeps the last fetched catalog across conversations. startAddTaskFlow
     * and the stage and deliverable filters read it.
     */
    private var availableTasksCatalog: List<AvailableTaskItem> = emptyList()
    /**
     * Filled by fetchAndPresentApprovals, with indexes counted from 1 across leaves and then
     * timesheets. handleApprovalAction removes an entry by index after acting on it, so gaps can
     * appear: after item 2 of [1, 2, 3] is handled, the list holds 1 and 3.
     */
    private var cachedApprovals: List<AssistantApprovalOption> = emptyList()
    /**
     * Holds hours that exceeded the allocation while the user is asked for a reason. The
     * AWAITING_EXCEED_REASON branch saves this amount once a reason matches, because that later
     * input contains the reason and not the hours.
     */
    private var pendingHoursToLog: Double = 0.0
    /**
     * The task that the next hours amount is logged against. It is set by a task match, by adding
     * a deliverable in the add-task flow, or by a direct "log N hours" command.
     */
    private var selectedTask: AssistantTaskOption? = null

    // ─────────────────────────────────────────────────────────────────────
    // Unlisted / add-task state
    // ─────────────────────────────────────────────────────────────────────
    private var availableProjectNames: List<String> = emptyList()
    /**
     * The project display name chosen in ADD_TASK_SELECT_PROJECT. "Internal Tasks" stands for
     * project_code "INTERNAL" and "General" for a null code, which is how startAddTaskFlow builds
     * the names. It is compared against catalog items later and labels the manually added task.
     */
    private var selectedProjectName: String = ""
    /**
     * The stage names offered for the selected project. matchFromList resolves a spoken number
     * against positions in this list, so it must keep the order it was shown in.
     */
    private var availableStagesForSelectedProject: List<String> = emptyList()
    private var selectedStageName: String = ""
    /**
     * Catalog items, or generated generic items, for the chosen project and stage.
     * matchDeliverable indexes into this list.
     */
    private var availableDeliverablesForSelectedStage: List<AvailableTaskItem> = emptyList()
    /**
     * This field and the four after it are filled in order by the unlisted sub-flow: code, block,
     * department, stage, deliverable. The hours step joins them into one pipe-separated task id.
     */
    private var unlistedProjectCode: String = ""
    private var unlistedBlockName: String = ""
    private var unlistedDepartment: String = ""
    private var unlistedStage: String = ""
    private var unlistedDeliverable: String = ""

    // Standard option lists
    val standardDepartments = listOf(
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

    /**
     * Used as the stage options when the catalog has no stages for a project, and as the choices
     * in the unlisted flow, where matchFromList tries to map speech onto one of them.
     */
    val standardStages = listOf(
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
     * When the catalog has nothing for a chosen project and stage, these titles become generic
     * deliverables. They are also the suggestions in the unlisted flow.
     */
    val standardDeliverables = listOf(
        "General Layout & Drawing",
        "Men & Material Movement Layout",
        "P&ID / Process Flow Diagram",
        "Design Calculations & Sizing",
        "Equipment Specification & Data Sheet",
        "Bill of Quantities (BOQ)",
        "Vendor Document Review",
        "Site Coordination & Technical Support",
        "Project Meeting & Client Clarification",
        "General Deliverable Work"
    )

    /**
     * Holds the same three strings that matchExceedReason returns as the reason text.
     */
    val standardExceedReasons = listOf(
        "Rework",
        "Underestimation",
        "Worked on another activity"
    )

    /**
     * Returns the dialogue to IDLE and empties the cached tasks, the approvals and the unlisted
     * details. startInitialGreeting and startConversation call it first, so each starts without
     * selections from a previous run.
     */
    fun reset() {
        currentStage = ConversationStage.IDLE
        cachedTasks = emptyList()
        cachedApprovals = emptyList()
        selectedTask = null
        pendingHoursToLog = 0.0

        availableProjectNames = emptyList()
        selectedProjectName = ""
        availableStagesForSelectedProject = emptyList()
        selectedStageName = ""
        availableDeliverablesForSelectedStage = emptyList()
        unlistedProjectCode = ""
        unlistedBlockName = ""
        unlistedDepartment = ""
        unlistedStage = ""
        unlistedDeliverable = ""
    }

    /** Start the conversation */
    fun startInitialGreeting(): AssistantReply {
        // Clearing here means any half-finished flow is dropped. Leaving the stage IDLE sends the
        // next utterance through the IDLE keyword routing.
        reset()
        val spoken = "Hi! I'm listening. Ask me to list tasks, check approvals, or log hours."
        val display = """
            🎙️ VeltaRio Voice Assistant
            
            How can I help you today?
            • "List my tasks"
            • "Check approvals"
            • "Log 2 hours on Task 1"
            • "Unlisted Project"
        """.trimIndent()

        // Each chip contains a keyword that processUserInput routes. "Check approvals" contains
        // "approval", "Unlisted Project" contains "unlisted", "Log hours" contains "log", and
        // "List my tasks" contains "task", which starts startConversation from IDLE.
        return AssistantReply(
            textToSpeak = spoken,
            displayMessage = display,
            stage = ConversationStage.IDLE,
            quickChips = listOf("List my tasks", "Check approvals", "Log hours", "Unlisted Project"),
        )
    }

    /** Fetch today's tasks and present them numbered */
    suspend fun startConversation(): AssistantReply {
        // The reset also runs when tryParseDirectLogCommand calls this to load tasks, so the stage
        // and the selected task are cleared before the list is rebuilt.
        reset()
        // Without authentication no request is made and the reply goes back to IDLE with a sign-in
        // prompt.
        val authenticated = ApiClient.ensureAuthenticated()
        if (!authenticated) {
            val msg = "Please sign into VeltaRio with Remember Me enabled so I can load your workspace."
            return AssistantReply(textToSpeak = msg, displayMessage = msg, stage = ConversationStage.IDLE, shouldKeepListening = true)
        }

        return try {
            // Only the matrix for weekOffset 0 is requested. Today's column is then picked out of
            // each row's days map by date key.
            val response = ApiClient.getTimesheetMatrix(weekOffset = 0)
            val matrix = response.data?.matrix ?: emptyList()
            availableTasksCatalog = response.data?.availableTasks ?: emptyList()
            // This string is the key into row.days, so it must use the same date format as the
            // matrix response.
            val todayDate = formatEpochMillisToYmd(getCurrentEpochMillis())

            // Rows are chosen in a cascade. First come rows with today's allocated or logged hours
            // above zero. If there are none, rows whose status is "In Progress" or "To Do",
            // ignoring case, are used. That result is cut to 5, and if it is still empty the first
            // 5 matrix rows are used. Example: 8 rows, none scheduled today, 3 in progress gives
            // those 3. The result is empty only when the matrix is empty.
            val todayRows = matrix.filter { row ->
                val day = row.days[todayDate]
                day != null && (day.allocated > 0 || day.logged > 0)
            }.ifEmpty {
                matrix.filter { it.status.equals("In Progress", ignoreCase = true) || it.status.equals("To Do", ignoreCase = true) }
            }.take(5).ifEmpty { matrix.take(5) }

            // Reached only with an empty matrix. The stage becomes AWAITING_HOURS_LOG_CONFIRMATION
            // anyway. The "No, thanks" chip becomes "no thanks" once its comma is removed, which
            // matches an exit command.
            if (todayRows.isEmpty()) {
                val noTasksMsg = "You have no tasks scheduled for today. Would you like to add a task or log on an unlisted project?"
                currentStage = ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION
                return AssistantReply(
                    textToSpeak = noTasksMsg,
                    displayMessage = noTasksMsg,
                    stage = currentStage,
                    tasks = emptyList(),
                    quickChips = listOf("Add Task", "Unlisted Project", "No, thanks")
                )
            }

            // Positions become 1-based indexes to match the "Task N" chips. projectName falls back
            // from project_name to project_code to "General", and projectId becomes 0 when
            // missing. Hours come from today's day entry and are 0.0 for rows picked by the status
            // or first-five fallbacks that have no entry for today.
            cachedTasks = todayRows.mapIndexed { index, row ->
                val dayEntry = row.days[todayDate]
                AssistantTaskOption(
                    index = index + 1,
                    taskId = row.taskIdString,
                    title = row.title.trim(),
                    projectName = row.project_name ?: row.project_code ?: "General",
                    projectId = row.project_id ?: 0,
                    allocatedHours = dayEntry?.allocated ?: 0.0,
                    currentLogged = dayEntry?.logged ?: 0.0
                )
            }

            // String.format follows the default locale, so "%.1f" of 2.0 gives "2.0", or "2,0"
            // where the comma is the decimal separator. Tasks with no allocation are spoken
            // without any hours text.
            val spokenTasks = cachedTasks.joinToString(", ") {
                val allocText = if (it.allocatedHours > 0) " with ${String.format("%.1f", it.allocatedHours)} hours allocated" else ""
                "Number ${it.index}: ${it.title}$allocText"
            }

            val displayTasks = cachedTasks.joinToString("\n") {
                val allocText = if (it.allocatedHours > 0) " [Allocated: ${String.format("%.1f", it.allocatedHours)}h]" else " [No allocation]"
                "${it.index}. ${it.title} (${it.projectName})$allocText"
            }

            // The count and the list are built from cachedTasks, which holds at most five entries
            // at this point because of the take(5) above.
            val spoken = "You have ${cachedTasks.size} tasks for today. $spokenTasks. Would you like to log hours for any of these?"
            val display = "You have ${cachedTasks.size} tasks for today:\n\n$displayTasks\n\nWould you like to log hours?"

            // The next input is handled by the confirmation branch: a yes moves to task selection,
            // and a task match skips straight to asking for hours.
            currentStage = ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION

            return AssistantReply(
                textToSpeak = spoken,
                displayMessage = display,
                stage = currentStage,
                tasks = cachedTasks,
                quickChips = buildList {
                    // The chip texts match the routing in processUserInput. "Yes, log hours"
                    // contains "yes" and has no number, so the direct-log regex ignores it.
                    // "Repeat tasks", "Add Task" and "Unlisted Project" hit global keyword checks.
                    // "No, thanks" is an exit command.
                    add("Yes, log hours")
                    cachedTasks.forEach { add("Task ${it.index}") }
                    add("Repeat tasks")
                    add("Add Task")
                    add("Unlisted Project")
                    add("No, thanks")
                },
            )
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into an
            // error reply. The Throwable catch below then handles other failures.
            throw e
        } catch (e: Throwable) {
            // Any other failure becomes a spoken message, and the stage returns to IDLE so the
            // user can try a command again.
            val msg = "Could not load tasks: ${e.message ?: "Network error"}"
            AssistantReply(textToSpeak = msg, displayMessage = msg, stage = ConversationStage.IDLE, shouldKeepListening = true)
        }
    }

    /**
     * Routes the user's input through global intents and then the current conversation stage.
     */
    suspend fun processUserInput(rawInput: String): AssistantReply {
        // Lowercasing once here lets the keyword checks below compare against lowercase literals.
        // rawInput keeps its original form for the steps that need it.
        val lowerInput = rawInput.trim().lowercase()

        // Strip prefixes like "ok erp ", "hi erp ", "one erp " dynamically from the start of the sentence
        val prefixRegex = Regex("^(?:hi|hey|hello|ok|okay)?\\s*(?:one\\s*)?erp[,\\s]*")
        // Every keyword check and matcher from here on uses this stripped text. The unlisted
        // sub-flow and the AI fallback receive rawInput instead.
        val userInputNoPrefix = prefixRegex.replace(lowerInput, "").trim()

        // Check for immediate exit commands
        val exitCommands = listOf("that's all", "cancel", "no", "done", "exit", "nope", "stop", "no thanks", "nothing")
        // The text must equal an exit word after commas are removed, so "no, thanks" matches and
        // "no, task 2" does not. This runs before any stage logic, so these words end the
        // conversation from any stage.
        if (exitCommands.contains(userInputNoPrefix.replace(",", ""))) {
            currentStage = ConversationStage.IDLE
            return AssistantReply(
                textToSpeak = "All set! Have a great day.",
                displayMessage = "All set! Have a great day.",
                stage = ConversationStage.IDLE,
                shouldKeepListening = false,
                shouldFinishConversation = true
            )
        }

        // Global intent command checks
        if (currentStage == ConversationStage.AWAITING_APPROVAL_ACTION && 
            (userInputNoPrefix.contains("approve") || userInputNoPrefix.contains("reject") || userInputNoPrefix.contains("decline") || userInputNoPrefix.contains("all") || userInputNoPrefix.contains("1") || userInputNoPrefix.contains("2") || userInputNoPrefix.contains("3"))) {
            // In the approval stage, text with an action word, "all", or a digit 1, 2 or 3 goes to
            // handleApprovalAction before the global intents. For example, "2" approves item 2
            // without meeting the repeat or log checks below.
            return handleApprovalAction(userInputNoPrefix)
        }

        // Check for approvals request intent
        if (userInputNoPrefix.contains("approval") || userInputNoPrefix.contains("pending request") || userInputNoPrefix.contains("leaves to approve") || userInputNoPrefix.contains("timesheet to approve")) {
            // Matching is by substring and is not tied to a stage, so mentioning approvals during
            // any flow refetches the list and replaces the current stage.
            return fetchAndPresentApprovals()
        }

        // Check for repeat tasks request
        if (userInputNoPrefix.contains("repeat") || userInputNoPrefix.contains("say again") || userInputNoPrefix.contains("tell again") || userInputNoPrefix.contains("what are they") || userInputNoPrefix.contains("what were they")) {
            // Like the other global checks, this interrupts any stage. The task selection stage
            // uses it to reread the list without leaving the flow.
            return repeatTasks()
        }

        // Check for allocated hours inquiry
        if (userInputNoPrefix.contains("allocated") || userInputNoPrefix.contains("allocation")) {
            // Reports the allocations from cachedTasks without fetching again, and moves the stage
            // to confirmation when tasks are cached.
            return tellAllocatedHours()
        }

        // Add task request check
        if (userInputNoPrefix.contains("add task") || userInputNoPrefix.contains("new task") || userInputNoPrefix.contains("add activity") || userInputNoPrefix.contains("new activity")) {
            // These phrases start the add-task sub-flow, which needs availableTasksCatalog from an
            // earlier task fetch to offer real projects.
            return startAddTaskFlow()
        }

        // Unlisted / Other project inquiry check
        if (userInputNoPrefix.contains("unlisted") || userInputNoPrefix.contains("other project")) {
            // Reaching "unlisted" here means the ADD_TASK_SELECT_PROJECT branch only ever sees
            // "other" for this purpose.
            return startUnlistedProjectFlow()
        }

        // Check for direct log command if user is in IDLE stage or waiting for confirmation to log
        if (currentStage == ConversationStage.IDLE || currentStage == ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION) {
            // This returns null when the text has no "log/record/update/add N hours" pattern or no
            // task can be found, and then stage handling continues. "add task" was already taken
            // above, so only a phrase such as "add 2 hours" reaches here.
            val directLogReply = tryParseDirectLogCommand(userInputNoPrefix)
            if (directLogReply != null) {
                return directLogReply
            }
        }

        // Every branch ends in a return, which the function's non-Unit return type requires.
        when (currentStage) {
            ConversationStage.IDLE -> {
                // Match intent keywords
                if (userInputNoPrefix.contains("approval") || userInputNoPrefix.contains("approve")) {
                    return fetchAndPresentApprovals()
                } else if (userInputNoPrefix.contains("attendance") || userInputNoPrefix.contains("punch") || userInputNoPrefix.contains("clock in") || userInputNoPrefix.contains("check in") || userInputNoPrefix.contains("check out")) {
                    return fetchAndPresentAttendance()
                } else if (userInputNoPrefix.contains("leave") || userInputNoPrefix.contains("balance") || userInputNoPrefix.contains("vacation")) {
                    return fetchAndPresentLeaves()
                } else if (userInputNoPrefix.contains("task") || userInputNoPrefix.contains("list") || userInputNoPrefix.contains("today") || userInputNoPrefix.contains("what") || userInputNoPrefix.contains("schedule") || userInputNoPrefix.contains("work") || userInputNoPrefix.contains("log")) {
                    return startConversation()
                }
                // Text that matches no keyword goes to the AI query with the original rawInput,
                // and that path falls back to listing tasks.
                return queryOpenWebUiOrFallback(rawInput)
            }

            ConversationStage.AWAITING_APPROVAL_ACTION -> {
                // The "List my tasks" chip offered with the approvals lists the tasks.
                if (userInputNoPrefix.contains("task")) return startConversation()
                // Input without a recognisable item reaches handleApprovalAction's final prompt,
                // which asks which approval is meant.
                return handleApprovalAction(userInputNoPrefix)
            }

            ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION -> {
                // The list entries must equal the whole input, so "ok" alone counts but "ok fine"
                // does not. "yes" and "sure" also count anywhere in a sentence.
                val affirmatives = listOf("yes", "yeah", "yep", "sure", "ok", "okay")
                if (affirmatives.contains(userInputNoPrefix) || userInputNoPrefix.contains("yes") || userInputNoPrefix.contains("sure") || userInputNoPrefix.contains("log hour")) {
                    currentStage = ConversationStage.AWAITING_TASK_SELECTION
                    val spoken = "Which task? You can say Task 1, 2, or 3, or say repeat to hear them again."
                    // The chips list the real task indexes. The spoken hint names 1, 2 and 3
                    // regardless of how many tasks are cached.
                    val taskChips = cachedTasks.map { "Task ${it.index}" } + listOf("Repeat tasks", "Add Task", "Unlisted Project", "Cancel")
                    return AssistantReply(
                        textToSpeak = spoken,
                        displayMessage = "Which task would you like to log?\nSay Task 1, 2, or 3, or say 'Repeat'.",
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = taskChips,
                        shouldKeepListening = true
                    )
                } else {
                    // Naming a task here skips the selection stage. For example, "task 2" moves
                    // directly to asking for hours.
                    val matchedTask = matchTaskOption(userInputNoPrefix)
                    if (matchedTask != null) {
                        selectedTask = matchedTask
                        currentStage = ConversationStage.AWAITING_HOURS_AMOUNT
                        // The spoken form rounds to one decimal, while the display uses
                        // Double.toString, so 2.5 is read as "2.5 hours" and shown as "2.5h".
                        val allocText = if (matchedTask.allocatedHours > 0.0) " Allocated is " + "%.1f".format(matchedTask.allocatedHours) + " hours." else ""
                        val spoken = "Got it, Task ${matchedTask.index}: ${matchedTask.title}.$allocText How many hours did you work?"
                        return AssistantReply(
                            textToSpeak = spoken,
                            displayMessage = "Selected: Task ${matchedTask.index} - ${matchedTask.title}\nAllocated: ${if (matchedTask.allocatedHours > 0.0) matchedTask.allocatedHours.toString() + "h" else "None"}\n\nHow many hours did you work?",
                            stage = currentStage,
                            tasks = cachedTasks,
                            quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                            shouldKeepListening = true
                        )
                    }
                    // The stage is unchanged, so the next utterance is checked against the
                    // confirmation rules again.
                    val repeatMsg = "Would you like to log hours? Please say Yes, or say Task 1, 2, or 3. Or say Cancel."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = listOf("Yes", "Task 1", "Task 2", "Repeat", "Add Task", "Cancel"),
                        shouldKeepListening = true
                    )
                }
            }

            ConversationStage.AWAITING_TASK_SELECTION -> {
                // Task matching works by number first, then title substring, then shared title
                // words. The first task in list order wins among title matches.
                val matchedTask = matchTaskOption(userInputNoPrefix)
                if (matchedTask != null) {
                    selectedTask = matchedTask
                    currentStage = ConversationStage.AWAITING_HOURS_AMOUNT
                    val allocText = if (matchedTask.allocatedHours > 0.0) " Allocated is " + "%.1f".format(matchedTask.allocatedHours) + " hours." else ""
                    val spoken = "Got it, Task ${matchedTask.index}: ${matchedTask.title}.$allocText How many hours did you work on this?"
                    return AssistantReply(
                        textToSpeak = spoken,
                        displayMessage = "Selected: Task ${matchedTask.index} - ${matchedTask.title}\nAllocated: ${if (matchedTask.allocatedHours > 0.0) matchedTask.allocatedHours.toString() + "h" else "None"}\n\nHow many hours did you work?",
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                        shouldKeepListening = true
                    )
                } else {
                    val repeatMsg = "I didn't catch the task. Please say Task 1, 2, or 3. Or say repeat."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = listOf("Task 1", "Task 2", "Task 3", "Repeat tasks", "Cancel"),
                        shouldKeepListening = true
                    )
                }
            }

            ConversationStage.AWAITING_HOURS_AMOUNT -> {
                // Parsed values outside (0, 24] come back null and lead to the reprompt.
                // selectedTask is checked as well, because this stage can be reached without one
                // only through the recursive re-dispatch.
                val hours = parseHours(userInputNoPrefix)
                val task = selectedTask
                if (hours != null && task != null) {
                    // Check if hours exceed allocated
                    if (task.allocatedHours > 0.0 && hours > task.allocatedHours) {
                        // Exceeds allocation!
                        pendingHoursToLog = hours
                        currentStage = ConversationStage.AWAITING_EXCEED_REASON
                        val diff = hours - task.allocatedHours
                        val spoken = "You worked ${"%.1f".format(hours)} hours which exceeds your allocation of ${"%.1f".format(task.allocatedHours)} hours by ${"%.1f".format(diff)} hours. Please choose the reason: 1. Rework, 2. Underestimation, or 3. Worked on another activity."
                        return AssistantReply(
                            textToSpeak = spoken,
                            displayMessage = "⚠️ Hours Exceeded Allocation!\nWorked: ${hours}h • Allocated: ${task.allocatedHours}h (+${"%.1f".format(diff)}h)\n\nPlease choose reason:\n1. Rework\n2. Underestimation\n3. Worked on another activity",
                            stage = currentStage,
                            tasks = cachedTasks,
                            quickChips = listOf("1. Rework", "2. Underestimation", "3. Worked on another activity", "Cancel"),
                            shouldKeepListening = true
                        )
                    } else {
                        // Safe to save directly
                        return saveTimesheetEntry(task, hours, "Logged via VeltaRio Voice Assistant")
                    }
                } else {
                    // The stage stays AWAITING_HOURS_AMOUNT with the same selectedTask, so the
                    // next valid number is logged against it.
                    val repeatMsg = "How many hours? You can say 1 hour, 2.5 hours, 4 hours, etc."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours"),
                        shouldKeepListening = true
                    )
                }
            }

            ConversationStage.AWAITING_EXCEED_REASON -> {
                // The reason is resolved from numbers or keywords. The hours come from
                // pendingHoursToLog, not from this input.
                val reason = matchExceedReason(userInputNoPrefix)
                val task = selectedTask
                if (reason != null && task != null) {
                    // The reason string is passed as the save's reason. Because it differs from
                    // the default text, saveTimesheetEntry reads it back in the confirmation.
                    return saveTimesheetEntry(task, pendingHoursToLog, reason)
                } else {
                    val repeatMsg = "Please select a valid reason: 1. Rework, 2. Underestimation, or 3. Worked on another activity."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = listOf("1. Rework", "2. Underestimation", "3. Worked on another activity", "Cancel"),
                        shouldKeepListening = true
                    )
                }
            }

            // Add Task Sub-Flow
            ConversationStage.ADD_TASK_SELECT_PROJECT -> {
                // "other" switches to the unlisted setup at this step, since "unlisted" is already
                // handled globally.
                if (userInputNoPrefix.contains("other") || userInputNoPrefix.contains("unlisted")) {
                    return startUnlistedProjectFlow()
                }
                // The projects can be picked by spoken number, by name substring, or by a shared
                // word of three or more characters.
                val matchedProj = matchFromList(userInputNoPrefix, availableProjectNames)
                if (matchedProj != null) {
                    selectedProjectName = matchedProj
                    
                    // Filter stages linked to this project from availableTasksCatalog
                    val taskForProject = availableTasksCatalog.filter { (it.project_code ?: "General") == matchedProj || (if (it.project_code == "INTERNAL") "Internal Tasks" else it.project_code) == matchedProj }
                    // distinct keeps the first-seen order of non-null stages. If none exist,
                    // standardStages is used so the user still has choices.
                    val distinctStages = taskForProject.mapNotNull { it.stage }.distinct().ifEmpty { standardStages }
                    availableStagesForSelectedProject = distinctStages
                    
                    currentStage = ConversationStage.ADD_TASK_SELECT_STAGE
                    // The speech names every stage with its number, unlike the project and
                    // deliverable prompts, which cut the list to five.
                    val spoken = "Selected project $matchedProj. Which building block or stage? ${distinctStages.mapIndexed { i, s -> "Number ${i + 1}: $s" }.joinToString(", ")}."
                    return AssistantReply(
                        textToSpeak = spoken,
                        displayMessage = "Project: $matchedProj\n\nSelect Building Block / Stage:\n" + distinctStages.mapIndexed { i, s -> "${i+1}. $s" }.joinToString("\n"),
                        stage = currentStage,
                        quickChips = distinctStages.mapIndexed { i, s -> "${i+1}. $s" } + listOf("Cancel"),
                        shouldKeepListening = true
                    )
                } else {
                    val repeatMsg = "Please choose a project name from the list, or say Other Project."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        quickChips = availableProjectNames.take(5) + listOf("Other Project", "Cancel"),
                        shouldKeepListening = true
                    )
                }
            }

            ConversationStage.ADD_TASK_SELECT_STAGE -> {
                // Numbers refer to positions in availableStagesForSelectedProject, so "2" is the
                // second stage as shown.
                val matchedStage = matchFromList(userInputNoPrefix, availableStagesForSelectedProject)
                if (matchedStage != null) {
                    selectedStageName = matchedStage
                    
                    // Filter deliverables for this project and stage
                    val deliverablesFor = availableTasksCatalog.filter { 
                        val projCode = it.project_code ?: "General"
                        val match = projCode == selectedProjectName || (if (projCode == "INTERNAL") "Internal Tasks" else projCode) == selectedProjectName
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
                    
                    // The full list is stored, while the prompts below show the first five, so a
                    // sixth item can still be chosen by number or by title.
                    availableDeliverablesForSelectedStage = deliverablesFor
                    currentStage = ConversationStage.ADD_TASK_SELECT_DELIVERABLE
                    
                    // This speech, the display and the chips all use take(5), so the numbers the
                    // user hears line up with positions in the stored list.
                    val spoken = "Selected stage $matchedStage. Which deliverable or task? ${deliverablesFor.take(5).mapIndexed { i, d -> "Number ${i + 1}: ${d.title}" }.joinToString(", ")}."
                    return AssistantReply(
                        textToSpeak = spoken,
                        displayMessage = "Stage: $matchedStage\n\nSelect Deliverable / Task:\n" + deliverablesFor.take(5).mapIndexed { i, d -> "${i+1}. ${d.title}" }.joinToString("\n"),
                        stage = currentStage,
                        quickChips = deliverablesFor.take(5).mapIndexed { i, d -> "${i+1}. ${d.title}" } + listOf("Cancel"),
                        shouldKeepListening = true
                    )
                } else {
                    val repeatMsg = "Please select a valid stage from the list."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        quickChips = availableStagesForSelectedProject.mapIndexed { i, s -> "${i+1}. $s" } + listOf("Cancel"),
                        shouldKeepListening = true
                    )
                }
            }

            ConversationStage.ADD_TASK_SELECT_DELIVERABLE -> {
                // A number picks by position. Otherwise title substrings in either direction and
                // then title words longer than three characters are tried.
                val matchedDeliv = matchDeliverable(userInputNoPrefix, availableDeliverablesForSelectedStage)
                if (matchedDeliv != null) {
                    // Create new manual task option and append it to cachedTasks
                    val newIdx = cachedTasks.size + 1
                    // The allocation is 0.0, so the exceed check in AWAITING_HOURS_AMOUNT is
                    // skipped and any hours save directly. For generated generic items, the task
                    // id is the GENERIC string.
                    val manualTask = AssistantTaskOption(
                        index = newIdx,
                        taskId = matchedDeliv.idString,
                        title = matchedDeliv.title,
                        projectName = selectedProjectName,
                        projectId = matchedDeliv.project_id ?: 0,
                        allocatedHours = 0.0
                    )
                    // A new list is assigned rather than mutated in place, so a list already
                    // handed out in an earlier reply is unchanged.
                    cachedTasks = cachedTasks + manualTask
                    
                    selectedTask = manualTask
                    // The flow then joins the normal hours stage, with selectedTask pointing at
                    // the added task.
                    currentStage = ConversationStage.AWAITING_HOURS_AMOUNT
                    
                    val spoken = "Added ${manualTask.title} under $selectedProjectName. How many hours did you work on this?"
                    return AssistantReply(
                        textToSpeak = spoken,
                        displayMessage = "Task Added:\n${manualTask.title} ($selectedProjectName)\n\nHow many hours did you work?",
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                        shouldKeepListening = true
                    )
                } else {
                    val repeatMsg = "Please choose a deliverable from the list."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        quickChips = availableDeliverablesForSelectedStage.take(5).mapIndexed { i, d -> "${i+1}. ${d.title}" } + listOf("Cancel"),
                        shouldKeepListening = true
                    )
                }
            }

            // Unlisted Project Sub-flow
            ConversationStage.UNLISTED_PROJECT_ASK_CODE -> {
                // Blank text, for example a bare wake phrase stripped to nothing, cancels the
                // setup back to IDLE.
                if (userInputNoPrefix.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                // The raw text is normalised rather than the lowercased copy, although
                // normalizeProjectCode uppercases its result anyway.
                unlistedProjectCode = normalizeProjectCode(rawInput)
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_BLOCK
                // The chips offered here are passed through normalizeBlockName in the next stage,
                // the same as typed or spoken text.
                val spoken = "Project code $unlistedProjectCode recorded. What is the Building Block name? For example, B01 - Utility Block or Admin Block."
                return AssistantReply(
                    textToSpeak = spoken,
                    displayMessage = "Project Code: $unlistedProjectCode\n\nWhat is the Building Block name? (e.g. B01 - Utility Block)",
                    stage = currentStage,
                    quickChips = listOf("B01 - Utility Block", "B01 - Admin Block", "B02 - Warehouse", "Cancel"),
                    shouldKeepListening = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_BLOCK -> {
                if (userInputNoPrefix.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                // Turns spoken forms such as "b dash 7 utility" into "B07 - Utility Block" before
                // storing them.
                unlistedBlockName = normalizeBlockName(rawInput)
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_DEPT
                // The speech names the first four departments, while the display lists the whole
                // set.
                val spoken = "Block $unlistedBlockName saved. Which department? Such as ${standardDepartments.take(4).joinToString(", ")}."
                return AssistantReply(
                    textToSpeak = spoken,
                    displayMessage = "Block: $unlistedBlockName\n\nSelect Department:\n" + standardDepartments.joinToString("\n"),
                    stage = currentStage,
                    quickChips = standardDepartments.take(6) + listOf("Cancel"),
                    shouldKeepListening = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_DEPT -> {
                // If no standard department matches, the trimmed raw text is accepted as typed.
                // For example, "hvac" becomes "HVAC", while "Fire Fighting" is kept as entered.
                val matchedDept = matchFromList(userInputNoPrefix, standardDepartments) ?: rawInput.trim()
                // Only an empty result cancels here, so any non-blank answer moves the setup
                // forward.
                if (matchedDept.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedDepartment = matchedDept
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_STAGE
                val spoken = "Department $unlistedDepartment noted. Which engineering stage? Such as Concept Design, Basic Engineering, or Detailed Engineering."
                return AssistantReply(
                    textToSpeak = spoken,
                    displayMessage = "Department: $unlistedDepartment\n\nSelect Stage:\n" + standardStages.joinToString("\n"),
                    stage = currentStage,
                    quickChips = standardStages.take(5) + listOf("Cancel"),
                    shouldKeepListening = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_STAGE -> {
                // This works like the department step: a match against standardStages, or the
                // trimmed free text. "detailed" becomes "Detailed Engineering" by substring.
                val matchedStage = matchFromList(userInputNoPrefix, standardStages) ?: rawInput.trim()
                if (matchedStage.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedStage = matchedStage
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_DELIVERABLE
                val spoken = "Stage $unlistedStage noted. What is the deliverable? Such as General Layout & Drawing, Design Calculations, or Bill of Quantities."
                return AssistantReply(
                    textToSpeak = spoken,
                    displayMessage = "Stage: $unlistedStage\n\nSelect Deliverable:\n" + standardDeliverables.joinToString("\n"),
                    stage = currentStage,
                    quickChips = standardDeliverables.take(5) + listOf("Cancel"),
                    shouldKeepListening = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_DELIVERABLE -> {
                // This is the same match-or-free-text rule against standardDeliverables. "boq"
                // becomes "Bill of Quantities (BOQ)" because the lowercase item contains it.
                val matchedDeliv = matchFromList(userInputNoPrefix, standardDeliverables) ?: rawInput.trim()
                if (matchedDeliv.isBlank() || userInputNoPrefix == "cancel") return cancelToIdle()
                
                unlistedDeliverable = matchedDeliv
                currentStage = ConversationStage.UNLISTED_PROJECT_ASK_HOURS
                val spoken = "Deliverable $unlistedDeliverable saved. How many hours did you work on this?"
                return AssistantReply(
                    textToSpeak = spoken,
                    displayMessage = "Unlisted Project Summary:\n• Code: $unlistedProjectCode\n• Block: $unlistedBlockName\n• Dept: $unlistedDepartment\n• Stage: $unlistedStage\n• Deliverable: $unlistedDeliverable\n\nHow many hours did you work?",
                    stage = currentStage,
                    quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours", "Cancel"),
                    shouldKeepListening = true
                )
            }

            ConversationStage.UNLISTED_PROJECT_ASK_HOURS -> {
                // The same hours parser as the task path applies, so only values from above 0 up
                // to 24 are accepted.
                val hours = parseHours(userInputNoPrefix)
                if (hours != null) {
                    // Save to backend as unlisted entry!
                    val todayIso = formatEpochMillisToYmd(getCurrentEpochMillis())
                    
                    // Virtual task id built from the unlisted project details
                    val customTaskIdString = "OTHER_PROJ|$unlistedProjectCode|$unlistedBlockName|$unlistedStage|$unlistedDeliverable"
                    
                    // The arguments are positional: date, task id, project id 0, logged hours,
                    // allocated 0.0, reason and status. This is the same order that
                    // saveTimesheetEntry names as work_date, task_id, project_id, logged,
                    // allocated, reason and task_status_update.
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
                    
                    // No try surrounds this call, so an exception from it reaches the caller of
                    // processUserInput instead of becoming a reply.
                    val result = ApiClient.saveTimesheet(saveEntries)
                    if (result.success) {
                        // After success the unlisted details stay in their fields until reset or
                        // the next setup overwrites them.
                        currentStage = ConversationStage.AWAITING_FURTHER_ACTION
                        val taskDisplay = "$unlistedBlockName • $unlistedDeliverable"
                        val spoken = "Logged ${"%.1f".format(hours)} hours for $taskDisplay under project $unlistedProjectCode. Would you like to log anything else, or are you done?"
                        return AssistantReply(
                            textToSpeak = spoken,
                            displayMessage = "✅ Logged ${"%.1f".format(hours)} hrs for $taskDisplay ($unlistedProjectCode)!\n\nWould you like to log anything else or are you done?",
                            stage = currentStage,
                            tasks = cachedTasks,
                            quickChips = listOf("Log another task", "Add Task", "Done"),
                            shouldKeepListening = true
                        )
                    } else {
                        // The stage stays UNLISTED_PROJECT_ASK_HOURS. A "Retry" chip has no
                        // number, so it leads to the hours reprompt and the saved details are
                        // reused with the next amount.
                        val errMsg = "Could not save unlisted project entry: ${result.error ?: "API error"}"
                        return AssistantReply(
                            textToSpeak = errMsg,
                            displayMessage = errMsg,
                            stage = currentStage,
                            quickChips = listOf("Retry", "Cancel"),
                            shouldKeepListening = true
                        )
                    }
                } else {
                    val repeatMsg = "How many hours? Say 1 hour, 2 hours, 4 hours, etc."
                    return AssistantReply(
                        textToSpeak = repeatMsg,
                        displayMessage = repeatMsg,
                        stage = currentStage,
                        quickChips = listOf("1 hour", "2 hours", "4 hours", "8 hours"),
                        shouldKeepListening = true
                    )
                }
            }

            ConversationStage.AWAITING_FURTHER_ACTION -> {
                // This uses substring matching, so any sentence containing "log", "yes", "more" or
                // "another" continues. The chips naming a task or the remaining approvals act on
                // them. Everything else, including unrecognised input, ends the conversation.
                if (userInputNoPrefix.contains("another") || userInputNoPrefix.contains("more") || userInputNoPrefix.contains("yes") || userInputNoPrefix.contains("log")) {
                    currentStage = ConversationStage.AWAITING_TASK_SELECTION
                    val spoken = "Which task? You can say Task 1, 2, or 3, or say Add Task."
                    val taskChips = cachedTasks.map { "Task ${it.index}" } + listOf("Add Task", "Unlisted Project", "Done")
                    return AssistantReply(
                        textToSpeak = spoken,
                        displayMessage = "Which task would you like to log next?",
                        stage = currentStage,
                        tasks = cachedTasks,
                        quickChips = taskChips,
                        shouldKeepListening = true
                    )
                } else if (userInputNoPrefix.contains("task") || userInputNoPrefix.contains("remaining")) {
                    // The stage is changed so that re-running processUserInput reaches the right
                    // branch. "Approve remaining" goes to the approval stage and then to
                    // approve-all. "Task 2" goes to task selection. Text such as "List tasks" that
                    // matches no task goes to IDLE and lists tasks. The recursion ends because
                    // none of those stages re-dispatch.
                    currentStage = if (userInputNoPrefix.contains("remaining")) ConversationStage.AWAITING_APPROVAL_ACTION
                        else if (matchTaskOption(userInputNoPrefix) != null) ConversationStage.AWAITING_TASK_SELECTION else ConversationStage.IDLE
                    return processUserInput(rawInput)
                } else {
                    currentStage = ConversationStage.IDLE
                    return AssistantReply(
                        textToSpeak = "All set! Have a productive day.",
                        displayMessage = "All set! Have a productive day.",
                        stage = ConversationStage.IDLE,
                        shouldKeepListening = false,
                        shouldFinishConversation = true
                    )
                }
            }
        }
    }

    /**
     * Saves the timesheet entry for today and builds the reply offering the next steps.
     */
    private suspend fun saveTimesheetEntry(task: AssistantTaskOption, hours: Double, reason: String): AssistantReply {
        // The entry is dated today from the device clock, whatever day the matrix row came from.
        val currentDate = formatEpochMillisToYmd(getCurrentEpochMillis())
        // The task's allocation travels with the logged hours. The fixed status "In Progress" is
        // sent with every save made here.
        val entry = TimesheetSaveEntry(
            work_date = currentDate,
            task_id = task.taskId,
            project_id = task.projectId,
            logged = hours,
            allocated = task.allocatedHours,
            reason = reason,
            task_status_update = "In Progress"
        )

        // No try wraps this call either, so exceptions propagate to the caller. A returned failure
        // is reported through result.success and result.error.
        val result = ApiClient.saveTimesheet(listOf(entry))
        return if (result.success) {
            currentStage = ConversationStage.AWAITING_FURTHER_ACTION
            // The default reason text produces no readback, so only a chosen exceed reason is
            // spoken and shown.
            val reasonStr = if (reason.isNotBlank() && reason != "Logged via VeltaRio Voice Assistant") {
                " Reason recorded: $reason."
            } else ""

            val speechText = "Logged ${String.format("%.1f", hours)} hours for Task ${task.index}, ${task.title}.$reasonStr Would you like to log another task, or are you done?"
            val displayText = "✅ Logged ${String.format("%.1f", hours)} hrs for ${task.title}!\n" +
                    "${if (reasonStr.isNotBlank()) "Reason: $reason\n" else ""}\n" +
                    "Would you like to log another task or are you done?"

            // The task just logged is left out of the chips. For example, after logging Task 2 of
            // three, the chips are "Log another task", "Task 1", "Task 3", "Add Task" and "Done".
            val quickReplies = mutableListOf("Log another task")
            for (t in cachedTasks.filter { it.index != task.index }) {
                quickReplies.add("Task ${t.index}")
            }
            quickReplies.add("Add Task")
            quickReplies.add("Done")

            AssistantReply(
                textToSpeak = speechText,
                displayMessage = displayText,
                stage = currentStage,
                tasks = cachedTasks,
                quickChips = quickReplies,
                shouldKeepListening = true
            )
        } else {
            // currentStage is unchanged on failure. In AWAITING_EXCEED_REASON, pendingHoursToLog
            // is kept, and the "Retry" chip matches no reason or hours, so the user is asked again
            // and can resend.
            val speechText = "Could not save timesheet: ${result.error ?: "API error"}. Would you like to try again?"
            AssistantReply(
                textToSpeak = speechText,
                displayMessage = speechText,
                stage = currentStage,
                tasks = cachedTasks,
                quickChips = listOf("Retry", "Cancel"),
                shouldKeepListening = true
            )
        }
    }

    /**
     * Starts the Add Task flow by listing the projects found in the available tasks catalog.
     */
    private fun startAddTaskFlow(): AssistantReply {
        // A set merges duplicate project codes. "INTERNAL" is shown as "Internal Tasks" and a null
        // code as "General", the same names the later filters compare against.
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
        // The names are sorted in natural String order, which is case-sensitive. Numbers the user
        // says refer to this sorted order.
        val projectList = projects.toList().sorted()
        availableProjectNames = projectList

        currentStage = ConversationStage.ADD_TASK_SELECT_PROJECT
        
        // The speech and chips offer the first five projects, while the display lists every one. A
        // sixth project can still be chosen by name or by saying 6.
        val projectOptionsSpeech = projectList.take(5).mapIndexed { idx, name ->
            "Number ${idx + 1}: $name"
        }.joinToString(", ")

        val projectOptionsDisplay = projectList.mapIndexed { idx, name ->
            "${idx + 1}. $name"
        }.joinToString("\n")

        val speechText = "Here are the available projects: $projectOptionsSpeech, or say Other Project for an unlisted project. Which one would you like?"
        val displayText = "Select Project:\n\n$projectOptionsDisplay\n• Other Project (Unlisted)"

        val chips = projectList.take(5).mapIndexed { i, p -> "${i + 1}. $p" }.toMutableList()
        chips.add("Other Project")
        chips.add("Cancel")

        return AssistantReply(
            textToSpeak = speechText,
            displayMessage = displayText,
            stage = currentStage,
            quickChips = chips,
            shouldKeepListening = true
        )
    }

    /**
     * The unlisted fields are not cleared here. Each one is overwritten as its question is
     * answered.
     */
    private fun startUnlistedProjectFlow(): AssistantReply {
        currentStage = ConversationStage.UNLISTED_PROJECT_ASK_CODE
        // The spoken example and the chips are fed through normalizeProjectCode like any answer.
        // "INTERNAL" stays "INTERNAL".
        val speechText = "Let's set up an unlisted project. What is the Project No. or Code? For example, PRJ-2026-088."
        val displayText = "📦 Unlisted / Other Project Setup\n\nWhat is the Project No. or Code? (e.g. PRJ-2026-088)"

        return AssistantReply(
            textToSpeak = speechText,
            displayMessage = displayText,
            stage = currentStage,
            quickChips = listOf("PRJ-2026-088", "INTERNAL", "Cancel"),
            shouldKeepListening = true
        )
    }

    /**
     * Leaves are added first and timesheets after, with one counter across both. Two leaves and
     * one timesheet get indexes 1, 2 and 3.
     */
    suspend fun fetchAndPresentApprovals(): AssistantReply {
        val isAuth = ApiClient.ensureAuthenticated()
        if (!isAuth) {
            val msg = "Please sign into VeltaRio so I can access your approvals."
            return AssistantReply(msg, msg, ConversationStage.IDLE, shouldKeepListening = false)
        }

        return try {
            val combinedList = mutableListOf<AssistantApprovalOption>()
            var index = 1

            // 1. Fetch Pending Leaves
            val pendingLeaves = ApiClient.getAllPendingApprovals()
            pendingLeaves.forEach { leave ->
                val empName = leave.employee_name ?: "${leave.first_name ?: ""} ${leave.last_name ?: ""}".trim().ifEmpty { "Employee" }
                val leaveTypeName = leave.leave_type_name ?: "Leave"
                // The day count falls back from net_leave_days to total_days to 1.0. Only exactly
                // 1.0 reads "1 day"; otherwise Double.toString is used, so 2 days reads "2.0
                // days".
                val days = leave.net_leave_days ?: (leave.total_days?.toDouble() ?: 1.0)
                val daysDisplay = if (days == 1.0) "1 day" else "$days days"
                // start_date is called as a non-null String here. The range text is added only
                // when it is not blank.
                val dateRange = if (!leave.start_date.isBlank()) " from ${leave.start_date} to ${leave.end_date}" else ""
                
                combinedList.add(
                    AssistantApprovalOption(
                        index = index++,
                        id = leave.id ?: 0,
                        type = "Leave",
                        employeeName = empName,
                        summary = "$empName: $leaveTypeName ($daysDisplay)",
                        details = "$leaveTypeName for $daysDisplay$dateRange. Reason: ${leave.reason ?: "Personal"}"
                    )
                )
            }

            // 2. Fetch Pending Timesheets
            val pendingTimesheets = ApiClient.getAllPendingTimesheets()
            pendingTimesheets.forEach { ts ->
                val empName = "${ts.first_name ?: ""} ${ts.last_name ?: ""}".trim().ifEmpty { "Team Member" }
                // The weekly total is used when positive. Otherwise the single entry's
                // hours_worked is used.
                val hours = if (ts.total_weekly_hours > 0.0) ts.total_weekly_hours else ts.hours_worked
                val projectLabel = ts.project_name ?: ts.project_code ?: "Engineering"

                combinedList.add(
                    AssistantApprovalOption(
                        index = index++,
                        id = ts.id,
                        type = "Timesheet",
                        employeeName = empName,
                        summary = "$empName: Timesheet (${hours} hrs - $projectLabel)",
                        details = "Timesheet for $projectLabel totaling $hours hours on ${ts.work_date}."
                    )
                )
            }

            // Fall back to the dashboard approvals when nothing else is pending
            if (combinedList.isEmpty()) {
                // The dashboard list is consulted only when both pending lists are empty. Its type
                // strings are copied as they come, and handleApprovalAction compares them with
                // "Leave" and "Timesheet".
                val dashResp = ApiClient.getDashboardData()
                val rawApprovals = dashResp.data?.approvals ?: emptyList()
                rawApprovals.forEach { a ->
                    combinedList.add(
                        AssistantApprovalOption(
                            index = index++,
                            id = a.id,
                            type = a.type,
                            employeeName = a.title,
                            summary = "${a.title}: ${a.subtitle}",
                            details = "${a.type} request - ${a.subtitle}"
                        )
                    )
                }
            }

            // The cache is replaced as a whole, so numbers from an earlier listing refer to the
            // new list from now on.
            cachedApprovals = combinedList

            // With nothing pending, the stage returns to IDLE so the next utterance gets normal
            // keyword routing.
            if (cachedApprovals.isEmpty()) {
                val msg = "You have no pending approvals right now. Everything is up to date!"
                val displayMsg = "✅ No Pending Approvals\n\nAll employee requests are up to date."
                currentStage = ConversationStage.IDLE
                AssistantReply(msg, displayMsg, currentStage, quickChips = listOf("List my tasks", "Log hours", "Done"), shouldKeepListening = true)
            } else {
                // The speech reads the first four requests and the display shows them all. The
                // chips below offer "Approve N" for the first three.
                val itemsSpoken = cachedApprovals.take(4).mapIndexed { i, opt ->
                    "Number ${i + 1}: ${opt.type} request from ${opt.employeeName}"
                }.joinToString(". ")

                val itemsDisplay = cachedApprovals.mapIndexed { i, opt ->
                    "${i + 1}. [${opt.type}] ${opt.summary}"
                }.joinToString("\n")

                val msg = "You have ${cachedApprovals.size} pending approvals. $itemsSpoken. Would you like to approve or reject any? Say Approve 1, Reject 1, or Approve all."
                val displayMsg = "📋 Pending Approvals (${cachedApprovals.size}):\n\n$itemsDisplay\n\nSay 'Approve 1', 'Reject 1', or 'Approve all'."
                // Setting this stage lets a bare "2" or "approve all" reach handleApprovalAction
                // through the early check in processUserInput.
                currentStage = ConversationStage.AWAITING_APPROVAL_ACTION

                val replies = mutableListOf<String>()
                cachedApprovals.take(3).forEach { opt ->
                    replies.add("Approve ${opt.index}")
                }
                replies.add("Approve all")
                replies.add("List my tasks")
                replies.add("Done")

                AssistantReply(msg, displayMsg, currentStage, quickChips = replies, shouldKeepListening = true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The stage is left as it was, so a failed refresh in the middle of the approval flow
            // keeps it active.
            val errMsg = "Could not check approvals: ${e.message ?: "Network error"}"
            AssistantReply(errMsg, errMsg, currentStage, quickChips = listOf("Retry", "Cancel"), shouldKeepListening = true)
        }
    }

    // Reads a spoken reply and approves or rejects pending leave and timesheet requests.
    private suspend fun handleApprovalAction(text: String): AssistantReply {
        // The text is lowercased and trimmed again because the early approval-stage check in
        // processUserInput passes text to this method as well.
        val clean = text.lowercase().trim()
        
        // This is checked before any single-item match, and matching is by substring, so any reply
        // containing "all" or "remaining" plus an approve word approves every cached request.
        if ((clean.contains("all") || clean.contains("remaining")) && (clean.contains("approve") || clean.contains("yes") || clean.contains("accept"))) {
            // This counts successful calls only. Entries whose type is neither Leave nor Timesheet
            // are skipped, and the cache is emptied afterwards, failures included. Three cached
            // items with one failed call read "Approved 2".
            var approvedCount = 0
            for (app in cachedApprovals) {
                if (app.type.equals("Leave", ignoreCase = true)) {
                    val res = ApiClient.actionLeaveApproval(app.id, "APPROVE", "Approved via Voice Assistant")
                    if (res.success) approvedCount++
                } else if (app.type.equals("Timesheet", ignoreCase = true)) {
                    val res = ApiClient.actionTimesheetApproval(app.id, "APPROVE", "Approved via Voice Assistant")
                    if (res.success) approvedCount++
                }
            }
            cachedApprovals = emptyList()
            // The next reply's chips go through AWAITING_FURTHER_ACTION: "Log hours" contains
            // "log" and opens task selection, while "List my tasks" re-dispatches from IDLE and
            // lists tasks.
            currentStage = ConversationStage.AWAITING_FURTHER_ACTION
            val spoken = "Approved $approvedCount pending requests. Would you like to check anything else, or are you done?"
            val display = "✅ Approved all $approvedCount pending requests!\n\nWould you like to do anything else?"
            val list = listOf("List my tasks", "Log hours", "Done")
            return AssistantReply(spoken, display, currentStage, quickChips = list, shouldKeepListening = true)
        }
        
        // A reject with no matching item falls through to the approve matching below. That
        // matching uses the same text and also finds nothing, so the final prompt asks which
        // approval.
        if (clean.contains("reject") || clean.contains("decline") || clean.contains("deny")) {
            val target = matchApprovalOption(clean)
            if (target != null) {
                // Types other than Leave go to the timesheet call, which includes dashboard
                // fallback types.
                val ok = if (target.type.equals("Leave", ignoreCase = true)) {
                    ApiClient.actionLeaveApproval(target.id, "REJECT", "Rejected via Voice Assistant").success
                } else {
                    ApiClient.actionTimesheetApproval(target.id, "REJECT", "Rejected via Voice Assistant").success
                }
                // The item is removed by index whatever the call returned, so its number is no
                // longer offered.
                cachedApprovals = cachedApprovals.filter { it.index != target.index }
                currentStage = ConversationStage.AWAITING_FURTHER_ACTION
                val spoken = if (ok) "Rejected ${target.type} request for ${target.employeeName}." else "Could not reject request."
                val display = "❌ Rejected ${target.type} for ${target.employeeName}.\n\nWould you like to do anything else?"
                val spokenWithFollowUp = spoken + " Would you like to do anything else?"
                val list = listOf("Check approvals", "List tasks", "Done")
                return AssistantReply(spokenWithFollowUp, display, currentStage, quickChips = list, shouldKeepListening = true)
            }
        }
        
        // No approve word is needed here. In the approval stage, "2" on its own approves item 2,
        // and "approve sam" approves the request whose employee name contains "sam".
        val target = matchApprovalOption(clean)
        if (target != null) {
            val ok = if (target.type.equals("Leave", ignoreCase = true)) {
                ApiClient.actionLeaveApproval(target.id, "APPROVE", "Approved via Voice Assistant").success
            } else {
                ApiClient.actionTimesheetApproval(target.id, "APPROVE", "Approved via Voice Assistant").success
            }
            cachedApprovals = cachedApprovals.filter { it.index != target.index }
            currentStage = ConversationStage.AWAITING_FURTHER_ACTION
            val spoken = if (ok) "Approved ${target.type} request for ${target.employeeName}." else "Could not approve request."
            val display = "✅ Approved ${target.type} for ${target.employeeName}!\n\nWould you like to do anything else?"
            val spokenWithFollowUp = spoken + " Would you like to do anything else?"
            // "Approve remaining" is offered while entries are left. In AWAITING_FURTHER_ACTION it
            // moves to the approval stage and re-dispatches, where "remaining" plus "approve"
            // triggers approve-all.
            val list = if (cachedApprovals.isNotEmpty()) listOf("Approve remaining", "List tasks", "Done") else listOf("List tasks", "Log hours", "Done")
            return AssistantReply(spokenWithFollowUp, display, currentStage, quickChips = list, shouldKeepListening = true)
        }
        
        // The chips list the indexes that are still cached, which can have gaps after earlier
        // removals.
        val prompt = "Which approval? Say Approve 1, Reject 1, or say Approve all."
        val options = cachedApprovals.map { "Approve ${it.index}" } + listOf("Approve all", "Cancel")
        return AssistantReply(prompt, prompt, currentStage, quickChips = options, shouldKeepListening = true)
    }

    /**
     * This reads from cachedTasks without fetching. When nothing is cached, the "Fetch Tasks" chip
     * contains "task" and loads the list when spoken in IDLE.
     */
    private fun tellAllocatedHours(): AssistantReply {
        if (cachedTasks.isEmpty()) {
            return AssistantReply(
                textToSpeak = "You have no tasks loaded right now.",
                displayMessage = "No tasks loaded.",
                stage = currentStage,
                quickChips = listOf("Fetch Tasks", "Cancel"),
                shouldKeepListening = true
            )
        }
        val listSpoken = cachedTasks.joinToString(". ") { task ->
            val hoursText = if (task.allocatedHours > 0) "${String.format("%.1f", task.allocatedHours)} hours allocated" else "no hours allocated"
            "Task ${task.index}: ${task.title} has $hoursText"
        }
        val listText = cachedTasks.joinToString("\n") { task ->
            val hoursText = if (task.allocatedHours > 0) "${task.allocatedHours} hrs" else "None"
            "${task.index}. ${task.title}: $hoursText allocated"
        }
        val spoken = "$listSpoken. Would you like to log hours for any task?"
        val display = "Task Allocations Today:\n\n$listText\n\nWould you like to log hours?"
        // Moving to confirmation lets the following "yes" or "Task N" continue into logging.
        currentStage = ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION
        val suggestions = mutableListOf("Yes, log hours").apply {
            cachedTasks.forEach { add("Task ${it.index}") }
            add("Done")
        }
        // The arguments are positional: speech, display, stage, tasks and chips.
        return AssistantReply(spoken, display, currentStage, cachedTasks, suggestions, shouldKeepListening = true)
    }

    /**
     * Unlike tellAllocatedHours, this jumps straight to task selection, so the next answer is read
     * as a task choice.
     */
    private fun repeatTasks(): AssistantReply {
        if (cachedTasks.isEmpty()) {
            return AssistantReply(
                textToSpeak = "No tasks currently loaded. Would you like me to fetch today's tasks?",
                displayMessage = "No tasks loaded. Fetch today's tasks?",
                stage = currentStage,
                quickChips = listOf("Fetch tasks", "Cancel"),
                shouldKeepListening = true
            )
        }
        // Allocated hours are spoken to one decimal. The display below shows the raw Double.
        val listSpoken = cachedTasks.joinToString(". ") { task ->
            val hours = if (task.allocatedHours > 0) " (${String.format("%.1f", task.allocatedHours)} hours allocated)" else ""
            "Task ${task.index}: ${task.title}$hours"
        }
        val spoken = "Here are your tasks. $listSpoken. Which task number would you like to log?"
        val listText = cachedTasks.joinToString("\n") { task ->
            val hoursPart = if (task.allocatedHours > 0) " [Allocated: ${task.allocatedHours}h]" else ""
            "${task.index}. ${task.title}$hoursPart (${task.projectName})"
        }
        val display = "Your tasks today:\n\n$listText\n\nWhich task would you like to log?"
        
        currentStage = ConversationStage.AWAITING_TASK_SELECTION
        val suggestions = mutableListOf<String>().apply {
            cachedTasks.forEach { add("Task ${it.index}") }
            add("Add Task")
            add("Unlisted Project")
            add("Done")
        }

        return AssistantReply(
            textToSpeak = spoken,
            displayMessage = display,
            stage = currentStage,
            tasks = cachedTasks,
            quickChips = suggestions,
            shouldKeepListening = true
        )
    }

    private fun matchApprovalOption(clean: String): AssistantApprovalOption? {
        // parseIndex is bounded by the list size, not by the largest index. If a number is found,
        // the result depends on it alone: when no remaining entry carries that index, null is
        // returned without trying names.
        val idx = parseIndex(clean, cachedApprovals.size)
        if (idx != null) return cachedApprovals.find { it.index == idx }

        cachedApprovals.forEach { apr ->
            val empName = apr.employeeName.lowercase()
            // The name is matched as a substring in either direction, then by any name word longer
            // than two characters, for example "approve priya" against "Priya Nair". The first
            // entry in list order that matches wins.
            if (clean.contains(empName) || empName.contains(clean)) return apr
            if (empName.split(Regex("\\s+")).filter { it.length > 2 }.any { clean.contains(it) }) return apr
        }
        // With a type word only, the first cached request of that type is taken.
        if (clean.contains("timesheet")) {
            return cachedApprovals.find { it.type.equals("Timesheet", ignoreCase = true) }
        }
        if (clean.contains("leave")) {
            return cachedApprovals.find { it.type.equals("Leave", ignoreCase = true) }
        }
        // Nothing matched: no approval, so the caller asks which one.
        return null
    }
    
    /**
     * The branches are tried in order and the first hit wins. "2" or "second" gives
     * Underestimation, and the chip "3. Worked on another activity" reaches the third branch
     * through "another".
     */
    private fun matchExceedReason(text: String): String? {
        val clean = text.lowercase().trim()
        return when {
            clean.contains("rework") || clean == "1" || clean.contains("one") || clean.contains("first") -> "Rework"
            clean.contains("underestimate") || clean.contains("underestimation") || clean == "2" || clean.contains("two") || clean.contains("second") -> "Underestimation"
            clean.contains("another") || clean.contains("other activity") || clean == "3" || clean.contains("three") || clean.contains("third") -> "Worked on another activity"
            else -> null
        }
    }

    /**
     * Public and pure: it depends on its argument alone. "Project 77 a" becomes "PRJ 77 a", then
     * "PRJ-77-a", then "PRJ-77-A", and "1234 56" becomes "PRJ-1234-56". Blank input returns an
     * empty string.
     */
    fun normalizeProjectCode(rawInput: String): String {
        val trimmed = rawInput.trim()
        if (trimmed.isBlank()) return ""
        
        var result = trimmed
        result = result.replace(Regex("(?i)\\bproject\\b"), "PRJ")
        // This handles spelled-out letters from speech, so "p r j 12" becomes "PRJ 12" before the
        // separators are replaced.
        result = result.replace(Regex("(?i)\\bp\\s*r\\s*j\\b"), "PRJ")
        
        // Replace spaces, underscores, and consecutive hyphens with a single hyphen
        result = result.replace(Regex("[\\s_]+"), "-")
        // This collapses hyphen runs, including ones typed next to spaces. "A - B" becomes "A---B"
        // and then "A-B".
        result = result.replace(Regex("-+"), "-")
        // Uppercasing comes after the replacements. Trimming hyphens removes those produced by
        // leading or trailing spaces or underscores.
        result = result.uppercase().trim('-')
        
        // Auto-prepend 'PRJ-' if the string matches the code format: 4 digits, hyphen, then 2-4 digits
        if (result.matches(Regex("^\\d{4}-\\d{2,4}$"))) {
            // This runs last, so a code that already carried PRJ never gets a second prefix.
            result = "PRJ-$result"
        }
        return result
    }

    /**
     * Public and pure like normalizeProjectCode. Spoken "dash", "hyphen" or "minus" and the
     * characters - _ / become spaces before a code and a name are pulled apart and joined as "CODE
     * - Name".
     */
    fun normalizeBlockName(rawInput: String): String {
        val trimmed = rawInput.trim()
        if (trimmed.isBlank()) return ""

        var clean = trimmed.replace(Regex("(?i)\\b(?:dash|hyphen|minus)\\b"), " ")
        clean = clean.replace(Regex("[\\-_/]+"), " ")
        clean = clean.replace(Regex("\\s+"), " ").trim()

        // Step 1: Extract and remove prefix Block Codes (e.g. B07, b07, block 07, b-07, B1, b1)
        var blockCode: String? = null
        // An optional "block" or "b" is followed by up to three digits after one optional leading
        // zero, padded to two. "b 7" becomes "B07", "block 012" becomes "B12", and "b123" stays
        // "B123".
        val codeRegex = Regex("(?i)\\b(?:block\\s*|b\\s*)0?([0-9]{1,3})\\b")
        codeRegex.find(clean)?.let { match ->
            val num = match.groupValues[1].padStart(2, '0')
            blockCode = "B$num"
            // The code's text is removed, so only the name words remain for the lookup below.
            clean = clean.removeRange(match.range).trim()
        } ?: run {
            // General fallback to extract raw alphanumeric prefixes (e.g. "E02" -> "E02")
            val generalCodeRegex = Regex("(?i)\\b([a-z]{1,2})\\s*0?([0-9]{1,3})\\b")
            generalCodeRegex.find(clean)?.let { match ->
                val prefix = match.groupValues[1].uppercase()
                val num = match.groupValues[2].padStart(2, '0')
                blockCode = "$prefix$num"
                clean = clean.removeRange(match.range).trim()
            }
        }

        // Clean up remaining punctuation or trailing symbols
        var namePart = clean.replace(Regex("^[\\s\\-_:,]+|[\\s\\-_:,]+$"), "").trim()
        
        // Step 2: Compare remaining Name Part against well-known standard ERP classifications
        val knownBlocks = mapOf(
            "utility" to "Utility Block",
            "utilities" to "Utility Block",
            "utility block" to "Utility Block",
            "admin" to "Admin Block",
            "administration" to "Admin Block",
            "admin block" to "Admin Block",
            "process" to "Process Block",
            "process block" to "Process Block",
            "production" to "Production Block",
            "production block" to "Production Block",
            "warehouse" to "Warehouse",
            "qa qc" to "QA/QC Block",
            "qa" to "QA/QC Block",
            "qc" to "QA/QC Block",
            "qa qc block" to "QA/QC Block",
            "canteen" to "Canteen Block",
            "canteen block" to "Canteen Block",
            "security" to "Security Block",
            "security block" to "Security Block",
            "substation" to "Substation Block",
            "substation block" to "Substation Block",
            "etp" to "ETP / STP Block",
            "stp" to "ETP / STP Block",
            "tank farm" to "Tank Farm",
            "boiler" to "Boiler House",
            "chiller" to "Chiller Plant"
        )

        val namePartLower = namePart.lowercase().trim()
        // A miss title-cases each word, so "pump house" becomes "Pump House".
        val formattedName = if (knownBlocks.containsKey(namePartLower)) {
            knownBlocks[namePartLower]!!
        } else {
            // Title-case every word otherwise
            namePart.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ") { word ->
                word.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }
        }

        // If formatted name doesn't already contain "Block" and matches single word classes like "Utility", append "Block"
        val finalName = if (formattedName.isNotBlank() && !formattedName.contains("Block", ignoreCase = true) && 
                           !formattedName.contains("Plant", ignoreCase = true) &&
                           !formattedName.contains("House", ignoreCase = true) && 
                           !formattedName.contains("Farm", ignoreCase = true) &&
                           !formattedName.contains("Warehouse", ignoreCase = true) &&
                           !formattedName.contains("Building", ignoreCase = true)) {
            // These single words gain " Block" when the name has no Block, Plant, House, Farm,
            // Warehouse or Building in it. "storage" becomes "Storage Block", while "Pump House"
            // stays unchanged.
            val commonSingles = listOf("Utility", "Admin", "Process", "Production", "Manufacturing", "Storage", "Maintenance", "Service")
            if (commonSingles.any { it.equals(formattedName, ignoreCase = true) }) {
                "$formattedName Block"
            } else {
                formattedName
            }
        } else {
            formattedName
        }

        // Step 3: Reassemble final format
        return if (blockCode != null && finalName.isNotBlank()) {
            "$blockCode - $finalName"
        } else if (blockCode == null && finalName.isNotBlank()) {
            // With no code, the name alone is returned: "utility" gives "Utility Block".
            finalName
        } else if (blockCode != null) {
            // With a code but no name, the code is returned, so "b 3" gives "B03".
            blockCode!!
        } else {
            // When neither part survives, for example "---", the trimmed input is returned as
            // given.
            trimmed
        }
    }

    // --- Matching Helpers ---

    private fun matchFromList(text: String, items: List<String>): String? {
        // Three tiers are tried in order: a spoken number, then whole-string containment in either
        // direction, then any shared word of three or more characters. Against standardStages, "2"
        // gives "Basic Engineering" and "detailed" gives "Detailed Engineering". "engineering
        // support" reaches the word tier and returns "Basic Engineering", the first listed item
        // sharing a word.
        val clean = text.lowercase().trim()
        
        // 1. Index matching
        val idx = parseIndex(clean, items.size)
        // parseIndex already limits the number to 1..items.size, so the index here is a valid
        // position.
        if (idx != null && idx in 1..items.size) {
            return items[idx - 1]
        }

        // 2. Direct lowercase match, contains, or reverse contains
        for (item in items) {
            val lowerItem = item.lowercase()
            if (clean == lowerItem || clean.contains(lowerItem) || lowerItem.contains(clean)) {
                return item
            }
        }

        // 3. Word-based match
        val cleanWords = clean.split(Regex("[^a-zA-Z0-9]+")).filter { it.length >= 3 }
        for (item in items) {
            val itemWords = item.lowercase().split(Regex("[^a-zA-Z0-9]+")).filter { it.length >= 3 }
            if (cleanWords.any { itemWords.contains(it) }) {
                return item
            }
        }

        return null
    }

    /**
     * Unlike matchFromList, the word tier splits on whitespace and needs words longer than three
     * characters. "calculations" picks "Design Calculations & Sizing".
     */
    private fun matchDeliverable(text: String, deliverables: List<AvailableTaskItem>): AvailableTaskItem? {
        val clean = text.lowercase().trim()

        // 1. Index matching
        val idx = parseIndex(clean, deliverables.size)
        if (idx != null && idx in 1..deliverables.size) {
            return deliverables[idx - 1]
        }

        // 2. Contains matching
        for (d in deliverables) {
            val lowerTitle = d.title.lowercase()
            // When several titles match, the first deliverable in list order is returned.
            if (clean.contains(lowerTitle) || lowerTitle.contains(clean)) {
                return d
            }
        }

        // 3. Word matching
        for (d in deliverables) {
            val words = d.title.lowercase().split(Regex("\\s+")).filter { it.length > 3 }
            if (words.any { clean.contains(it) }) {
                return d
            }
        }

        return null
    }

    private fun matchTaskOption(text: String): AssistantTaskOption? {
        // A number is looked up by task index rather than by position. The indexes run 1..n, so a
        // number in range finds its task. Every title contains the empty string, so empty text
        // matches the first task at the contains step.
        val clean = text.trim().lowercase()

        // 1. Direct index match
        val parsedIdx = parseIndex(clean, cachedTasks.size)
        if (parsedIdx != null) {
            val found = cachedTasks.find { it.index == parsedIdx }
            if (found != null) return found
        }

        // 2. Contains match
        for (task in cachedTasks) {
            val lowerTitle = task.title.lowercase()
            // Containment is checked both ways, so a fragment of a title such as "layout" matches,
            // and so does a sentence holding the full title.
            if (clean.contains(lowerTitle) || lowerTitle.contains(clean)) {
                return task
            }
        }

        // 3. Word match
        for (task in cachedTasks) {
            val words = task.title.lowercase().split(Regex("\\s+")).filter { it.length > 3 }
            if (words.any { clean.contains(it) }) {
                return task
            }
        }

        return null
    }

    /**
     * Returns the first number in 1..maxIndex found in the text, or null.
     */
    private fun parseIndex(text: String, maxIndex: Int): Int? {
        val numberMap = mapOf(
            "1" to 1, "one" to 1, "first" to 1,
            "2" to 2, "two" to 2, "second" to 2,
            "3" to 3, "three" to 3, "third" to 3,
            "4" to 4, "four" to 4, "fourth" to 4,
            "5" to 5, "five" to 5, "fifth" to 5,
            "6" to 6, "six" to 6, "sixth" to 6,
            "7" to 7, "seven" to 7, "seventh" to 7,
            "8" to 8, "eight" to 8, "eighth" to 8,
            "9" to 9, "nine" to 9, "ninth" to 9,
            "10" to 10, "ten" to 10, "tenth" to 10
        )

        // Scan text for any number words or digits
        val regex = Regex("(?:task|number|no|option)?\\s*(\\d+|one|two|three|four|five|six|seven|eight|nine|ten|first|second|third|fourth|fifth)")
        val match = regex.find(text)
        if (match != null) {
            val token = match.groupValues[1]
            val idx = numberMap[token] ?: token.toIntOrNull()
            // A first hit out of range does not end the search. "task 12 or 3" with five options
            // skips 12 and the token scan returns 3.
            if (idx != null && idx in 1..maxIndex) return idx
        }

        // Fallback to direct tokens
        val tokens = text.split(Regex("\\s+"))
        for (t in tokens) {
            val idx = numberMap[t] ?: t.toIntOrNull()
            if (idx != null && idx in 1..maxIndex) return idx
        }

        return null
    }

    /**
     * Returns the number of hours described by the text, or null when none can be read.
     */
    private fun parseHours(text: String): Double? {
        val clean = text.lowercase().trim()
        
        // Handle fractions
        // "two and a half hours" contains "half hour", so the halves are tried first.
        if (clean.contains("one and a half") || clean.contains("one and half") || clean.contains("1 and a half")) return 1.5
        if (clean.contains("two and a half") || clean.contains("two and half") || clean.contains("2 and a half")) return 2.5
        // "half" and "0.5" count only as the whole input. Longer text such as "0.5 hours" reaches
        // the regex, which also returns 0.5.
        if (clean.contains("half an hour") || clean.contains("half hour") || clean == "half" || clean == "0.5") return 0.5
        
        // Regex for numbers (e.g. "5", "5.5", "5 hours")
        val regex = Regex("(\\d+(?:\\.\\d+)?)\\s*(?:hours?|hrs?)?")
        // The first number in the text is used and must lie in (0, 24]. "2.5 hours" gives 2.5. "0"
        // and "30" fail the range and fall through to the word scan.
        val match = regex.find(clean)
        if (match != null) {
            val v = match.groupValues[1].toDoubleOrNull()
            if (v != null && v > 0.0 && v <= 24.0) return v
        }

        // Word digits
        val words = mapOf(
            "one" to 1.0, "two" to 2.0, "three" to 3.0, "four" to 4.0, "five" to 5.0,
            "six" to 6.0, "seven" to 7.0, "eight" to 8.0, "nine" to 9.0, "ten" to 10.0
        )
        // mapOf keeps insertion order and the match is by substring, so the first word found in
        // that order wins. "four hours" gives 4.0.
        for ((word, value) in words) {
            if (clean.contains(word)) return value
        }

        return null
    }

    // --- Logic Handlers ---

    private suspend fun tryParseDirectLogCommand(text: String): AssistantReply? {
        // This needs a verb, a number and an hour unit, with an optional "on/for/to/in" target.
        // "log 2 hours on task 1" gives hours 2 and query "task 1", while "log hours" without a
        // number does not match.
        val logRegex = Regex("(?:log|record|update|add)\\s+(\\d+(?:\\.\\d+)?)\\s*(?:hours?|hrs?)(?:\\s+(?:on|for|to|in)\\s+(.+))?")
        val match = logRegex.find(text) ?: return null
        // The greeting offers "Log 2 hours on Task 1" before any task is loaded.
        if (cachedTasks.isEmpty()) startConversation()

        // If the tasks had to be loaded, startConversation's reply was dropped above, but its
        // effects remain: the cached tasks and the confirmation stage, or IDLE if loading failed.
        val hours = match.groupValues[1].toDoubleOrNull() ?: return null
        val taskQuery = match.groupValues.getOrNull(2)?.trim() ?: ""
        
        val targetTask = if (taskQuery.isNotBlank()) matchTaskOption(taskQuery) else null
        // Without a target, or when the target matches nothing, the first cached task is used.
        // "log 3 hours" logs against Task 1.
        val finalTask = targetTask ?: cachedTasks.firstOrNull()

        if (finalTask != null) {
            val allocated = finalTask.allocatedHours
            // This is the same exceed rule as in AWAITING_HOURS_AMOUNT: with an allocation of 2.0,
            // "log 3 hours" asks for a reason for the extra 1.0.
            if (allocated > 0.0 && hours > allocated) {
                selectedTask = finalTask
                pendingHoursToLog = hours
                currentStage = ConversationStage.AWAITING_EXCEED_REASON
                val diff = hours - allocated
                val spokenMsg = "You worked ${"%.1f".format(hours)} hours which exceeds your allocation of ${"%.1f".format(allocated)} hours by ${"%.1f".format(diff)} hours. Please choose the reason: 1. Rework, 2. Underestimation, or 3. Worked on another activity."
                val displayMsg = "⚠️ Hours Exceeded Allocation!\nWorked: ${hours}h • Allocated: ${allocated}h (+${"%.1f".format(diff)}h)\n\nPlease choose reason:\n1. Rework\n2. Underestimation\n3. Worked on another activity"
                val options = listOf(
                    "1. Rework",
                    "2. Underestimation",
                    "3. Worked on another activity",
                    "Cancel"
                )
                
                return AssistantReply(
                    textToSpeak = spokenMsg,
                    displayMessage = displayMsg,
                    stage = currentStage,
                    tasks = cachedTasks,
                    quickChips = options,
                    shouldKeepListening = true
                )
            }
            return saveTimesheetEntry(finalTask, hours, "Logged via VeltaRio Voice Assistant")
        }
        // A null here means no tasks could be loaded, so processUserInput carries on with the
        // stage-based handling.
        return null
    }

    private fun cancelToIdle(): AssistantReply {
        // The unlisted details are left in place. The next setup overwrites them step by step.
        currentStage = ConversationStage.IDLE
        return AssistantReply("Cancelled.", "Cancelled.", ConversationStage.IDLE)
    }

    // -------------------------------------------------------------------------
    // Backend Data Synchronizers
    // -------------------------------------------------------------------------

    suspend fun fetchAndPresentAttendance(): AssistantReply {
        // Not signed in returns a message without a network request.
        if (!ApiClient.ensureAuthenticated()) {
            val text = "Please sign into VeltaRio so I can check your attendance."
            return AssistantReply(text, text, ConversationStage.IDLE, shouldKeepListening = false)
        }

        return try {
            val response = ApiClient.getDashboardData()
            val att = response.data?.attendance_overview
            // A blank firstPunch falls back to clockInTime, and then to "--:--". lastPunch follows
            // the same rule with clockOutTime.
            val firstPunch = att?.firstPunch?.takeIf { it.isNotBlank() } ?: att?.clockInTime ?: "--:--"
            val lastPunch = att?.lastPunch?.takeIf { it.isNotBlank() } ?: att?.clockOutTime ?: "--:--"
            val isClockedIn = att?.is_clocked_in ?: false

            val spokenText: String
            val displayText: String
            val quickActions: List<String>

            // The isNotBlank check covers a blank clockInTime chosen by the fallback, which would
            // otherwise pass the "--:--" comparison.
            if (firstPunch != "--:--" && firstPunch.isNotBlank()) {
                // The clocked-in flag picks between "on duty" and the last punch-out time. It
                // defaults to false when the overview is missing.
                spokenText = if (isClockedIn) {
                    "You punched in today at $firstPunch and are currently on duty. What else can I help with?"
                } else {
                    "You punched in today at $firstPunch and last punched out at $lastPunch. What else can I help with?"
                }
                displayText = "📋 Attendance Today:\n" +
                    "• First Punch: ⏱️ $firstPunch\n" +
                    "• Last Punch: ⏱️ $lastPunch\n" +
                    "• Status: ${if (isClockedIn) "🟢 In Office" else "⚪ Shift Completed"}"
                quickActions = listOf("List my tasks", "Check leaves", "Log hours")
            } else {
                spokenText = "You have not punched in yet today. Would you like to punch in or check your tasks?"
                displayText = "📋 Attendance Today:\n• Status: Not Punched In\n• Punch In: --:--\n• Punch Out: --:--"
                quickActions = listOf("List my tasks", "Check leaves", "Log hours")
            }

            return AssistantReply(
                textToSpeak = spokenText,
                displayMessage = displayText,
                stage = ConversationStage.IDLE,
                quickChips = quickActions,
                shouldKeepListening = true,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val text = "Could not retrieve attendance: ${e.message ?: "Network error"}"
            return AssistantReply(text, text, ConversationStage.IDLE, shouldKeepListening = true)
        }
    }

    suspend fun fetchAndPresentLeaves(): AssistantReply {
        if (!ApiClient.ensureAuthenticated()) {
            val text = "Please sign into VeltaRio so I can check your leave balances."
            return AssistantReply(text, text, ConversationStage.IDLE, shouldKeepListening = false)
        }

        return try {
            val dashboard = ApiClient.getDashboardData()
            // The summary is requested even when the dashboard supplies both figures, because its
            // values are needed only inside the fallbacks below.
            val leaves = ApiClient.getLeaveSummary(2026)

            // The dashboard totals are preferred. Otherwise the available balances are summed, and
            // the quota is the sum of opening plus accrued. For example, balances of (10 + 2, 6
            // available) and (5 + 0, 5 available) give 11.0 available out of 17.0.
            val totalAvailable = dashboard.data?.leaves_summary?.available ?: run {
                leaves.balances.values.sumOf { it.available }
            }
            val totalQuota = dashboard.data?.leaves_summary?.total ?: run {
                leaves.balances.values.sumOf { it.opening + it.accrued }
            }

            val spokenText = "You have ${"%.1f".format(totalAvailable)} days of leave available out of your ${"%.1f".format(totalQuota)} day annual quota. Would you like to check tasks or attendance?"
            val displayText = "🏖️ Leave Quota (2026):\n" +
                "• Available Balance: 🟢 ${"%.1f".format(totalAvailable)} days\n" +
                "• Total Quota: 📌 ${"%.1f".format(totalQuota)} days\n\n" +
                "Say 'Apply Leave' or tap below."

            return AssistantReply(
                textToSpeak = spokenText,
                displayMessage = displayText,
                stage = ConversationStage.IDLE,
                quickChips = listOf("List my tasks", "Check attendance", "Log hours"),
                shouldKeepListening = true,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val text = "Could not retrieve leave balances: ${e.message ?: "Network error"}"
            return AssistantReply(text, text, ConversationStage.IDLE, shouldKeepListening = true)
        }
    }

    suspend fun queryOpenWebUiOrFallback(rawInput: String): AssistantReply {
        return try {
            // withTimeoutOrNull returns null when the 4000 ms limit passes, so a slow answer is
            // treated the same as no answer.
            val response = withTimeoutOrNull(4000L) {
                requestResponseText(rawInput)
            }
            if (response.isNullOrBlank()) {
                // A blank or missing answer falls back to loading today's tasks, so unrecognised
                // IDLE input ends with the task list.
                startConversation()
            } else {
                AssistantReply(
                    textToSpeak = response,
                    displayMessage = response,
                    stage = ConversationStage.IDLE,
                    quickChips = listOf("List my tasks", "Check attendance", "Log hours"),
                    shouldKeepListening = true,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure also falls back to the task list, while cancellation from outside
            // is rethrown just above.
            startConversation()
        }
    }

    /** The AI's answer to the user's words: ApiClient.queryAI, null when it fails. */
    private suspend fun requestResponseText(rawInput: String): String? = ApiClient.queryAI(rawInput)
}
