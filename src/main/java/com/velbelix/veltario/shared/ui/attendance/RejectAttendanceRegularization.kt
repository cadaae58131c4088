/*
 * Sends a reject action for one regularization request with the user's remark, then closes the
 * reject prompt, shows a banner and reloads the selected month's dashboard on success.
 */
package com.velbelix.veltario.shared.ui.attendance

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AttendanceRegularizationDto

suspend fun rejectAttendanceRegularization(
    reg: AttendanceRegularizationDto,
    loadDashboard: suspend (String) -> Unit,
    isActioningReg: MutableState<Boolean>,
    rejectRemarks: MutableState<String>,
    showRejectPromptDialog: MutableState<AttendanceRegularizationDto?>,
    regStatusBanner: MutableState<Pair<String, Boolean>?>,
    selectedMonth: MutableState<String>
) {
    isActioningReg.value = true
    // Only surrounding whitespace is removed, so a blank remark is sent as an empty string.
    val remark = rejectRemarks.value.trim()
    val actionRes = ApiClient.actionAttendanceRegularization(reg.id, "reject", remark)
    if (actionRes.success) {
        showRejectPromptDialog.value = null
        regStatusBanner.value = Pair("Request #${reg.id} has been rejected.", true)
        loadDashboard(selectedMonth.value)
    } else {
        // On failure the prompt stays open and the server message, or a fixed text, is shown.
        regStatusBanner.value = Pair(actionRes.message ?: "Failed to reject request", false)
    }
    isActioningReg.value = false
}
