package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.shared.network.ApiClient
import kotlinx.coroutines.withTimeoutOrNull

// This file shows one part of the VeltaRioAssistantConversationEngine object: the functions
// that read attendance and leave figures for the assistant, and the one that asks the web
// assistant first and falls back to the built-in conversation when that fails.
// Used here, declared in other parts:
//   suspend fun startConversation(): AssistantReply
object VeltaRioAssistantConversationEngine {

    // -------------------------------------------------------------------------
    // Backend Data Synchronizers
    // -------------------------------------------------------------------------

    suspend fun fetchAndPresentAttendance(): AssistantReply {
        if (!ApiClient.ensureAuthenticated()) {
            val text = "Please sign into VeltaRio so I can check your attendance."
            // Only the sign-in prompt stops listening; data and error replies keep the microphone
            // open.
            return AssistantReply(text, text, ConversationStage.IDLE, keepListening = false)
        }

        return try {
            val response = ApiClient.getDashboardData()
            val att = response.data?.attendance_overview
            // A blank firstPunch falls back to clockInTime, and "--:--" marks that neither value
            // is present.
            val firstPunch = att?.firstPunch?.takeIf { it.isNotBlank() } ?: att?.clockInTime ?: "--:--"
            val lastPunch = att?.lastPunch?.takeIf { it.isNotBlank() } ?: att?.clockOutTime ?: "--:--"
            // A missing flag is read as not clocked in, so the status shows "Shift Completed".
            val isClockedIn = att?.is_clocked_in ?: false

            val spokenText: String
            val displayText: String
            val quickActions: List<String>

            // Both "--:--" and a blank string count as not punched in, because clockInTime can
            // still supply a blank value.
            if (firstPunch != "--:--" && firstPunch.isNotBlank()) {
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
                text = spokenText,
                displayText = displayText,
                nextStage = ConversationStage.IDLE,
                quickActions = quickActions,
                keepListening = true,
            )
        } catch (e: Throwable) {
            val text = "Could not retrieve attendance: ${e.message}"
            return AssistantReply(text, text, ConversationStage.IDLE, keepListening = true)
        }
    }

    suspend fun fetchAndPresentLeaves(): AssistantReply {
        if (!ApiClient.ensureAuthenticated()) {
            val text = "Please sign into VeltaRio so I can check your leave balances."
            return AssistantReply(text, text, ConversationStage.IDLE, keepListening = false)
        }

        return try {
            val dashboard = ApiClient.getDashboardData()
            val leaves = ApiClient.getLeaveSummary(2026)

            // The dashboard total wins, and the per-type sum is used only when it is absent. For
            // example, 3.5 and 2.0 available give 5.5.
            val totalAvailable = dashboard.data?.leaves_summary?.available ?: run {
                leaves.balances.values.sumOf { it.available }
            }
            // Each type adds opening and accrued days, so 12 opening plus 1.5 accrued gives 13.5.
            val totalQuota = dashboard.data?.leaves_summary?.total ?: run {
                leaves.balances.values.sumOf { it.opening + it.accrued }
            }

            // "%.1f" keeps one decimal, so 12 becomes "12.0", using the default locale's decimal
            // separator.
            val spokenText = "You have ${"%.1f".format(totalAvailable)} days of leave available out of your ${"%.1f".format(totalQuota)} day annual quota. Would you like to check tasks or attendance?"
            val displayText = "🏖️ Leave Quota (2026):\n" +
                "• Available Balance: 🟢 ${"%.1f".format(totalAvailable)} days\n" +
                "• Total Quota: 📌 ${"%.1f".format(totalQuota)} days\n\n" +
                "Say 'Apply Leave' or tap below."

            return AssistantReply(
                text = spokenText,
                displayText = displayText,
                nextStage = ConversationStage.IDLE,
                quickActions = listOf("List my tasks", "Check attendance", "Log hours"),
                keepListening = true,
            )
        } catch (e: Throwable) {
            val text = "Could not retrieve leave balances: ${e.message}"
            return AssistantReply(text, text, ConversationStage.IDLE, keepListening = true)
        }
    }

    suspend fun queryOpenWebUiOrFallback(rawInput: String): AssistantReply {
        return try {
            // withTimeoutOrNull returns null once 4000 ms pass instead of throwing, so a slow
            // reply takes the same fallback path as an empty one.
            val response = withTimeoutOrNull(4000L) {
                requestResponseText(rawInput)
            }
            // A null or blank reply is never shown; the built-in conversation starts instead.
            if (response.isNullOrBlank()) {
                startConversation()
            } else {
                AssistantReply(
                    text = response,
                    displayText = response,
                    nextStage = ConversationStage.IDLE,
                    quickActions = listOf("List my tasks", "Check attendance", "Log hours"),
                    keepListening = true,
                )
            }
        } catch (e: Throwable) {
            // Any failure from the request also restarts the built-in conversation, so the caller
            // always gets a reply.
            startConversation()
        }
    }

}
