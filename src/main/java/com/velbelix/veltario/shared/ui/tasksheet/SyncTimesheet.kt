/*
 * Fetches the timesheet matrix for the current week offset and, on a successful result with data,
 * replaces the stored matrix and sets a success message.
 */
package com.velbelix.veltario.shared.ui.tasksheet

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.TimesheetMatrixData

suspend fun syncTimesheet(
    isSaving: MutableState<Boolean>,
    weekOffset: MutableState<Int>,
    timesheetData: MutableState<TimesheetMatrixData?>,
    successMessage: MutableState<String?>
) {
    isSaving.value = true
    val result = ApiClient.getTimesheetMatrix(weekOffset.value)
    // A failed or data-less result changes nothing and sets no error.
    if (result.success && result.data != null) {
        timesheetData.value = result.data
        successMessage.value = "Timesheet synchronized & up to date!"
    }
    isSaving.value = false
}
