/*
 * Saves one edited task row for the date under edit, then clears the saving flag and either closes
 * the editor and reloads or reports a validation error.
 */
package com.velbelix.veltario.shared.ui.tasksheet

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.TimesheetMatrixData
import com.velbelix.veltario.shared.network.TimesheetSaveEntry
import com.velbelix.veltario.shared.network.TimesheetTaskRow
import kotlinx.coroutines.CoroutineScope

/**
 * For example, hours 9 and allocated 8 with a blank reason sends a null reason, and so does hours
 * 9 with allocated 0.
 */
suspend fun saveTaskUpdate(
    task: TimesheetTaskRow,
    hours: Double,
    allocated: Double,
    editingDate: MutableState<String?>,
    reasonInput: MutableState<String>,
    selectedStatus: MutableState<String>,
    isSaving: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    editingTask: MutableState<TimesheetTaskRow?>,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    weekOffset: MutableState<Int>,
    timesheetData: MutableState<TimesheetMatrixData?>,
    validationError: MutableState<String?>
) {
    // A reason is only sent when the logged hours exceed a positive allocation
    val entry = TimesheetSaveEntry(
        editingDate.value ?: return,
        task.taskIdString,
        task.project_id ?: 0,
        hours,
        allocated,
        if (hours > allocated && allocated > 0) reasonInput.value.ifBlank { null } else null,
        selectedStatus.value
    )
    // If editingDate is null, the function has already returned while building the entry, so
    // nothing is sent.
    val result = ApiClient.saveTimesheet(listOf(entry))
    isSaving.value = false
    if (result.success) {
        successMessage.value = "Task updated successfully!"
        // Clearing editingTask on success ends the edit; on failure it stays set and the message
        // goes to validationError rather than errorMessage.
        editingTask.value = null
        loadData(coroutineScope, isLoading, errorMessage, weekOffset, timesheetData)
    } else {
        validationError.value = result.error ?: "Failed to save update"
    }
}
