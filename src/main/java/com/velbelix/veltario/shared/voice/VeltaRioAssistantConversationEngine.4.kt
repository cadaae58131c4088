package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.shared.network.ApiClient

/**
 * Conversation engine of the voice assistant. It keeps the current conversation stage
 * and the cached approvals, and fetches pending approvals to build the assistant reply
 * that presents them.
 */
object VeltaRioAssistantConversationEngine {

    private var currentStage: ConversationStage = ConversationStage.IDLE
    private var cachedApprovals: List<AssistantApprovalOption> = emptyList()

    suspend fun fetchAndPresentApprovals(): AssistantReply {
        val isAuth = ApiClient.ensureAuthenticated()
        if (!isAuth) {
            val msg = "Please sign into VeltaRio so I can access your approvals."
            return AssistantReply(msg, msg, ConversationStage.IDLE, expectsFollowUp = false, replyRequiresConfirmation = true)
        }

        return try {
            val combinedList = mutableListOf<AssistantApprovalOption>()
            // A single counter runs across leaves, timesheets and dashboard items. Indexes are
            // therefore 1..n in list order, and "Approve 1" refers to the first entry.
            var index = 1

            // 1. Fetch Pending Leaves
            val pendingLeaves = ApiClient.getAllPendingApprovals()
            pendingLeaves.forEach { leave ->
                val empName = leave.employee_name ?: "${leave.first_name ?: ""} ${leave.last_name ?: ""}".trim().ifEmpty { "Employee" }
                val leaveTypeName = leave.leave_type_name ?: "Leave"
                // Prefers net_leave_days, then total_days, then 1.0. Doubles print with a decimal:
                // 2 days shows as "2.0 days" and 0.5 as "0.5 days".
                val days = leave.net_leave_days ?: (leave.total_days?.toDouble() ?: 1.0)
                val daysDisplay = if (days == 1.0) "1 day" else "$days days"
                val dateRange = if (!leave.start_date.isBlank()) " from ${leave.start_date} to ${leave.end_date}" else ""
                
                combinedList.add(
                    AssistantApprovalOption(
                        index = index++,
                        id = leave.id ?: 0,
                        type = "Leave",
                        employeeName = empName,
                        summary = "$empName: $leaveTypeName ($daysDisplay)",
                        spokenDetail = "$leaveTypeName for $daysDisplay$dateRange. Reason: ${leave.reason ?: "Personal"}"
                    )
                )
            }

            // 2. Fetch Pending Timesheets
            val pendingTimesheets = ApiClient.getAllPendingTimesheets()
            pendingTimesheets.forEach { ts ->
                val empName = "${ts.first_name ?: ""} ${ts.last_name ?: ""}".trim().ifEmpty { "Team Member" }
                // A positive weekly total wins. Otherwise the single entry's hours_worked is
                // shown.
                val hours = if (ts.total_weekly_hours > 0.0) ts.total_weekly_hours else ts.hours_worked
                val projectLabel = ts.project_name ?: ts.project_code ?: "Engineering"

                combinedList.add(
                    AssistantApprovalOption(
                        index = index++,
                        id = ts.id,
                        type = "Timesheet",
                        employeeName = empName,
                        summary = "$empName: Timesheet (${hours} hrs - $projectLabel)",
                        spokenDetail = "Timesheet for $projectLabel totaling $hours hours on ${ts.work_date}."
                    )
                )
            }

            // Fall back to the dashboard approvals when nothing else is pending
            if (combinedList.isEmpty()) {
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
                            spokenDetail = "${a.type} request - ${a.subtitle}"
                        )
                    )
                }
            }

            // Replaced on every successful fetch, even with an empty list. The catch path and the
            // sign-in path leave the previous cache and stage untouched.
            cachedApprovals = combinedList

            if (cachedApprovals.isEmpty()) {
                val msg = "You have no pending approvals right now. Everything is up to date!"
                val displayMsg = "✅ No Pending Approvals\n\nAll employee requests are up to date."
                currentStage = ConversationStage.IDLE
                AssistantReply(msg, displayMsg, currentStage, suggestedReplies = listOf("List my tasks", "Log hours", "Done"), expectsFollowUp = true)
            } else {
                // Only the first four are spoken to keep speech short. The display text lists all
                // of them. i + 1 equals opt.index because indexes are contiguous.
                val itemsSpoken = cachedApprovals.take(4).mapIndexed { i, opt ->
                    "Number ${i + 1}: ${opt.type} request from ${opt.employeeName}"
                }.joinToString(". ")

                val itemsDisplay = cachedApprovals.mapIndexed { i, opt ->
                    "${i + 1}. [${opt.type}] ${opt.summary}"
                }.joinToString("\n")

                val msg = "You have ${cachedApprovals.size} pending approvals. $itemsSpoken. Would you like to approve or reject any? Say Approve 1, Reject 1, or Approve all."
                val displayMsg = "📋 Pending Approvals (${cachedApprovals.size}):\n\n$itemsDisplay\n\nSay 'Approve 1', 'Reject 1', or 'Approve all'."
                currentStage = ConversationStage.AWAITING_APPROVAL_ACTION

                val replies = mutableListOf<String>()
                // Quick replies offer individual approval only for the first three items.
                cachedApprovals.take(3).forEach { opt ->
                    replies.add("Approve ${opt.index}")
                }
                replies.add("Approve all")
                replies.add("List my tasks")
                replies.add("Done")

                AssistantReply(msg, displayMsg, currentStage, suggestedReplies = replies, expectsFollowUp = true)
            }
        } catch (e: Throwable) {
            val errMsg = "Could not check approvals: ${e.message ?: "Network error"}"
            AssistantReply(errMsg, errMsg, currentStage, suggestedReplies = listOf("Retry", "Cancel"), expectsFollowUp = true)
        }
    }
}
