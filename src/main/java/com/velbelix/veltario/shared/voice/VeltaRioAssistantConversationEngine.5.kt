package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.shared.network.ApiClient

object VeltaRioAssistantConversationEngine {

    private var currentStage = ConversationStage.IDLE

    
    // Stored context items
    private var cachedApprovals = listOf<AssistantApprovalOption>()

    

    // Reads a spoken reply and approves or rejects pending leave and timesheet requests.
    private suspend fun handleApprovalAction(text: String): AssistantReply {
        val clean = text.lowercase().trim()
        
        // This is checked before any single-item match, and matching is by substring, so any reply
        // containing "all" plus an approve word approves every cached request.
        if (clean.contains("all") && (clean.contains("approve") || clean.contains("yes") || clean.contains("accept"))) {
            var approvedCount = 0
            for (app in cachedApprovals) {
                // Only Leave and Timesheet types are sent; other types are skipped and not
                // counted.
                if (app.type.equals("Leave", ignoreCase = true)) {
                    val res = ApiClient.actionLeaveApproval(app.id, "APPROVE", "Approved via Voice Assistant")
                    if (res.success) approvedCount++
                } else if (app.type.equals("Timesheet", ignoreCase = true)) {
                    val res = ApiClient.actionTimesheetApproval(app.id, "APPROVE", "Approved via Voice Assistant")
                    if (res.success) approvedCount++
                }
            }
            // The cache is cleared whatever each call returned, so failed items are not offered
            // again.
            cachedApprovals = emptyList()
            currentStage = ConversationStage.AWAITING_FURTHER_ACTION
            val spoken = "Approved $approvedCount pending requests. Would you like to check anything else, or are you done?"
            val display = "✅ Approved all $approvedCount pending requests!\n\nWould you like to do anything else?"
            val list = listOf("List my tasks", "Log hours", "Done")
            return AssistantReply(spoken, display, currentStage, quickActions = list, requiresMicrophoneResume = true)
        }
        
        // This is checked before the plain match below; otherwise a matched reject reply would be
        // approved. Without a match it falls through to that approve path.
        if (clean.contains("reject") || clean.contains("decline") || clean.contains("deny")) {
            val target = matchApprovalOption(clean)
            if (target != null) {
                // Any type other than Leave goes to the timesheet endpoint.
                val ok = if (target.type.equals("Leave", ignoreCase = true)) {
                    ApiClient.actionLeaveApproval(target.id, "REJECT", "Rejected via Voice Assistant").success
                } else {
                    ApiClient.actionTimesheetApproval(target.id, "REJECT", "Rejected via Voice Assistant").success
                }
                // The item is removed by index whether or not the call succeeded.
                cachedApprovals = cachedApprovals.filter { it.index != target.index }
                currentStage = ConversationStage.AWAITING_FURTHER_ACTION
                val spoken = if (ok) "Rejected ${target.type} request for ${target.employeeName}." else "Could not reject request."
                val display = "❌ Rejected ${target.type} for ${target.employeeName}.\n\nWould you like to do anything else?"
                val s = spoken + " Would you like to do anything else?"
                val list = listOf("Check approvals", "List tasks", "Done")
                return AssistantReply(s, display, currentStage, quickActions = list, requiresMicrophoneResume = true)
            }
        }
        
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
            val s = spoken + " Would you like to do anything else?"
            // "Approve remaining" is offered only while cached items are left.
            val list = if (cachedApprovals.isNotEmpty()) listOf("Approve remaining", "List tasks", "Done") else listOf("List tasks", "Log hours", "Done")
            return AssistantReply(s, display, currentStage, quickActions = list, requiresMicrophoneResume = true)
        }
        
        val rep = "Which approval? Say Approve 1, Reject 1, or say Approve all."
        // With two cached items this gives "Approve 1", "Approve 2", "Approve all", "Cancel".
        val options = cachedApprovals.map { "Approve ${it.index}" } + listOf("Approve all", "Cancel")
        return AssistantReply(rep, rep, currentStage, quickActions = options, requiresMicrophoneResume = true)
    }

}
