/*
 * Sends an approve action for one attendance regularization request through ApiClient, then
 * reports the result in a banner state and, on success, reloads the dashboard for the selected
 * month.
 */
package com.velbelix.veltario.shared.ui.attendance

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AttendanceRegularizationDto

suspend fun approveAttendanceRegularization(
    reg: AttendanceRegularizationDto,
    loadDashboard: suspend (String) -> Unit,
    isActioningReg: MutableState<Boolean>,
    regStatusBanner: MutableState<Pair<String, Boolean>?>,
    selectedMonth: MutableState<String>
) {
    isActioningReg.value = true
    val actionRes = ApiClient.actionAttendanceRegularization(reg.id, "approve", "Approved via mobile app")
    if (actionRes.success) {
        // The second element of the banner pair is true on success and false on failure.
        regStatusBanner.value = Pair("Request #${reg.id} approved successfully!", true)
        loadDashboard(selectedMonth.value)
    } else {
        regStatusBanner.value = Pair(actionRes.message ?: "Failed to approve request", false)
    }
    isActioningReg.value = false
}
