package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.formatEpochMillisToYmd
import com.velbelix.veltario.getCurrentEpochMillis
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AvailableTaskItem

object VeltaRioAssistantConversationEngine {

    /**
     * This object holds the state of a single conversation shared by every caller. Each reply's
     * stage mirrors currentStage.
     */
    private var currentStage: ConversationStage = ConversationStage.IDLE
    private var cachedTasks: List<AssistantTaskOption> = emptyList()
    private var availableTasksCatalog: List<AvailableTaskItem> = emptyList()
    private var cachedApprovals: List<AssistantApprovalOption> = emptyList()
    private var selectedTask: AssistantTaskOption? = null
    private var pendingHoursToLog: Double = 0.0

    // ─────────────────────────────────────────────────────────────────────
    // Unlisted / add-task state
    // ─────────────────────────────────────────────────────────────────────
    private var availableProjectNames: List<String> = emptyList()
    private var selectedProjectName: String = ""
    private var availableStagesForSelectedProject: List<String> = emptyList()
    private var selectedStageName: String = ""
    private var availableDeliverablesForSelectedStage: List<AvailableTaskItem> = emptyList()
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

    val standardExceedReasons = listOf(
        "Rework",
        "Underestimation",
        "Worked on another activity"
    )

    /**
     * This returns to IDLE and clears every selection and unlisted field. availableTasksCatalog is
     * kept; only a successful load in startConversation replaces it.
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

        return AssistantReply(
            spokenMessage = spoken,
            displayMessage = display,
            stage = ConversationStage.IDLE,
            quickReplies = listOf("List my tasks", "Check approvals", "Log hours", "Unlisted Project"),
            isConversational = true
        )
    }

    /** Fetch today's tasks and present them numbered */
    suspend fun startConversation(): AssistantReply {
        // Resetting first stops a task, hours or project picked in an earlier conversation from
        // carrying into this one.
        reset()
        val authenticated = ApiClient.ensureAuthenticated()
        // Without authentication no request is made. The reply stays IDLE and keeps listening.
        if (!authenticated) {
            val msg = "Please sign into VeltaRio with Remember Me enabled so I can load your workspace."
            return AssistantReply(spokenMessage = msg, displayMessage = msg, stage = ConversationStage.IDLE, isConversational = false, shouldContinueListening = true)
        }

        return try {
            val response = ApiClient.getTimesheetMatrix(weekOffset = 0)
            val matrix = response.data?.matrix ?: emptyList()
            availableTasksCatalog = response.data?.availableTasks ?: emptyList()
            // This date string is the key into each row's days map, so its format must match those
            // keys.
            val todayDate = formatEpochMillisToYmd(getCurrentEpochMillis())

            // Rows are picked in three steps. First come rows with hours allocated or logged
            // today. If there are none, rows with status "In Progress" or "To Do" are used. If
            // that is also empty, the first rows of the matrix are used. At most 5 are kept, so 8
            // matching rows show only the first 5.
            val todayRows = matrix.filter { row ->
                val day = row.days[todayDate]
                day != null && (day.allocated > 0 || day.logged > 0)
            }.ifEmpty {
                matrix.filter { it.status.equals("In Progress", ignoreCase = true) || it.status.equals("To Do", ignoreCase = true) }
            }.take(5).ifEmpty { matrix.take(5) }

            if (todayRows.isEmpty()) {
                val noTasksMsg = "You have no tasks scheduled for today. Would you like to add a task or log on an unlisted project?"
                // With no tasks, this is the same stage as the task list, but cachedTasks stays
                // empty. The quick replies offer only adding a task or an unlisted project.
                currentStage = ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION
                return AssistantReply(
                    spokenMessage = noTasksMsg,
                    displayMessage = noTasksMsg,
                    stage = currentStage,
                    availableTasks = emptyList(),
                    isConversational = true,
                    quickReplies = listOf("Add Task", "Unlisted Project", "No, thanks")
                )
            }

            // Indexes start at 1 so they match the spoken "Number N" and the "Task N" quick
            // replies.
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

            val spokenTasks = cachedTasks.joinToString(", ") {
                // Hours are shown to one decimal place, so 2.25 is read as "2.3". Zero allocation
                // omits the phrase in speech but shows "[No allocation]" on screen.
                val allocText = if (it.allocatedHours > 0) " with ${String.format("%.1f", it.allocatedHours)} hours allocated" else ""
                "Number ${it.index}: ${it.title}$allocText"
            }

            val displayTasks = cachedTasks.joinToString("\n") {
                val allocText = if (it.allocatedHours > 0) " [Allocated: ${String.format("%.1f", it.allocatedHours)}h]" else " [No allocation]"
                "${it.index}. ${it.title} (${it.projectName})$allocText"
            }

            val spoken = "You have ${cachedTasks.size} tasks for today. $spokenTasks. Would you like to log hours for any of these?"
            val display = "You have ${cachedTasks.size} tasks for today:\n\n$displayTasks\n\nWould you like to log hours?"

            currentStage = ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION

            return AssistantReply(
                spokenMessage = spoken,
                displayMessage = display,
                stage = currentStage,
                availableTasks = cachedTasks,
                quickReplies = buildList {
                    add("Yes, log hours")
                    cachedTasks.forEach { add("Task ${it.index}") }
                    add("Repeat tasks")
                    add("Add Task")
                    add("Unlisted Project")
                    add("No, thanks")
                },
                isConversational = true
            )
        } catch (e: Throwable) {
            // A failure with no message is reported as "Network error". The stage falls back to
            // IDLE.
            val msg = "Could not load tasks: ${e.message ?: "Network error"}"
            AssistantReply(spokenMessage = msg, displayMessage = msg, stage = ConversationStage.IDLE, isConversational = false, shouldContinueListening = true)
        }
    }

}
