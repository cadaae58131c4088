/*
 * Sends an attendance regularization request built from the caller's Compose state holders, then
 * writes the outcome back into those same holders. The submitting flag is raised before the call
 * and lowered at the end. On success the dialog is closed, a success banner is set and the
 * dashboard is reloaded for the selected month. On failure only a failure banner is set, and the
 * dialog stays open with its inputs unchanged.
 */
package com.velbelix.veltario.shared.ui.attendance

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.velbelix.veltario.shared.network.ApiClient

// Sends the regularization form; on success closes the dialog and reloads the selected month.
internal suspend fun submitRegularization(
    loadDashboard: suspend (String) -> Unit,
    isSubmittingRegState: MutableState<Boolean>,
    regularizeDateState: MutableState<String>,
    regularizeInTimeState: MutableState<String>,
    regularizeOutTimeState: MutableState<String>,
    regularizeTypeState: MutableState<String>,
    regularizeReasonState: MutableState<String>,
    showRegularizeDialogState: MutableState<Boolean>,
    regStatusBannerState: MutableState<Pair<String, Boolean>?>,
    selectedMonthState: MutableState<String>
) {
    // Property delegates read and write straight through to the caller's MutableState objects, so
    // each assignment below is seen by the UI that owns them.
    var isSubmittingReg by isSubmittingRegState
    val regularizeDate by regularizeDateState
    val regularizeInTime by regularizeInTimeState
    val regularizeOutTime by regularizeOutTimeState
    val regularizeType by regularizeTypeState
    val regularizeReason by regularizeReasonState
    var showRegularizeDialog by showRegularizeDialogState
    var regStatusBanner by regStatusBannerState
    val selectedMonth by selectedMonthState

    isSubmittingReg = true
    val dateStr = regularizeDate.trim()
    // A blank or whitespace-only time becomes null, so either time can be left out; the date and
    // reason are only trimmed, so an empty date is sent as "".
    val inTimeStr = regularizeInTime.trim().ifEmpty { null }
    val outTimeStr = regularizeOutTime.trim().ifEmpty { null }
    val type = regularizeType
    val reason = regularizeReason.trim()

    val res = ApiClient.submitAttendanceRegularization(
        dateStr,
        inTimeStr,
        outTimeStr,
        type,
        reason
    )

    if (res.success) {
        showRegularizeDialog = false
        // The banner is a pair of text and success flag; a server message, when present, replaces
        // the default text.
        regStatusBanner = (res.message ?: "Regularization request submitted!") to true
        loadDashboard(selectedMonth)
    } else {
        regStatusBanner = (res.message ?: "Failed to submit request") to false
    }
    // On success this runs only after loadDashboard returns, so the submitting flag stays true
    // through the reload.
    isSubmittingReg = false
}
