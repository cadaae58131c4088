/*
 * Locks and submits the current timesheet week through ApiClient, then clears the saving flag,
 * closes the lock dialog, and either reloads the matrix or shows an error.
 */
package com.velbelix.veltario.shared.ui.tasksheet

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.TimesheetMatrixData
import kotlinx.coroutines.CoroutineScope

suspend fun lockWeekAndSubmit(
    timesheetData: MutableState<TimesheetMatrixData?>,
    isSaving: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    showLockDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    weekOffset: MutableState<Int>
) {
    // If the matrix is missing, empty strings are sent for both dates.
    val result = ApiClient.lockTimesheetWeek(timesheetData.value?.startDate ?: "", timesheetData.value?.endDate ?: "")
    isSaving.value = false
    if (result.success) {
        successMessage.value = "Timesheet week locked and submitted successfully!"
        showLockDialog.value = false
        // Only on success is loadData called with the same state holders; on failure the existing
        // matrix is left as it is.
        loadData(coroutineScope, isLoading, errorMessage, weekOffset, timesheetData)
    } else {
        errorMessage.value = result.error ?: "Failed to lock week"
        showLockDialog.value = false
    }
}
