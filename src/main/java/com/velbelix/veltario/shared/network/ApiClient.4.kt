package com.velbelix.veltario.shared.network

// Leave and timesheet approval calls. Each goes through executeWithFallback and
// returns an empty list or a failed response when the call throws.
internal object ApiClient {
    private var currentUser: UserInfo? = null

    suspend fun getEmployeeLeaves(): List<LeaveApplication> = try {
        // With no signed-in user, the caller gets an empty list, the same as having no leaves.
        val id = currentUser?.id ?: throw IllegalStateException("No user signed in")
        executeWithFallback { api.getEmployeeLeaves(id) }
    } catch (e: Exception) {
        emptyList()
    }
    suspend fun getPendingApprovals(): List<LeaveApplication> = try {
        // Uses the numeric id first, then employee_id parsed as an integer. If employee_id is not
        // numeric, this counts as no user and the list comes back empty.
        val managerId = currentUser?.id ?: currentUser?.employee_id?.toIntOrNull()
            ?: throw IllegalStateException("No user signed in")
        executeWithFallback { api.getPendingApprovals(managerId) }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * When the call for all pending approvals throws, this falls back to the signed-in manager's
     * own approvals. That fallback never throws: it returns an empty list on failure.
     */
    suspend fun getAllPendingApprovals(): List<LeaveApplication> = try {
        executeWithFallback { api.getAllPendingApprovals() }
    } catch (e: Exception) {
        getPendingApprovals()
    }

    suspend fun cancelLeave(applicationId: Int, remarks: String?): GenericApiResponse = try {
        val actorId = currentUser?.id ?: throw IllegalStateException("No user signed in")
        executeWithFallback {
            api.cancelLeave(applicationId, actorId, remarks)
        }
    } catch (e: Exception) {
        // The failure message is the exception text, so a missing user reports "No user signed
        // in".
        GenericApiResponse(false, message = e.message)
    }

    suspend fun actionLeaveApproval(applicationId: Int, action: String, remarks: String = ""): GenericApiResponse = try {
        val actorId = currentUser?.id ?: throw IllegalStateException("No user signed in")
        executeWithFallback {
            api.actionLeaveApproval(applicationId, ActionRequest(action, actorId, remarks))
        }
    } catch (e: Exception) {
        GenericApiResponse(false, message = e.message)
    }

    suspend fun updateLeaveStatus(leaveId: Int, status: String, remarks: String? = null): Boolean {
        // Any status other than "approved" (case-insensitive) maps to REJECT, including blank or
        // unknown values.
        val action = if (status.equals("approved", ignoreCase = true)) "APPROVE" else "REJECT"
        val res = actionLeaveApproval(leaveId, action, remarks ?: "")
        return res.success
    }
    suspend fun getPendingTimesheets(): List<TimesheetApprovalItem> = try {
        val managerId = currentUser?.id ?: currentUser?.employee_id?.toIntOrNull()
            ?: throw IllegalStateException("No user signed in")
        executeWithFallback { api.getPendingTimesheets(managerId) }
    } catch (e: Exception) {
        emptyList()
    }
    suspend fun getAllPendingTimesheets(): List<TimesheetApprovalItem> = try {
        executeWithFallback { api.getAllPendingTimesheets() }
    } catch (e: Exception) {
        getPendingTimesheets()
    }
}
