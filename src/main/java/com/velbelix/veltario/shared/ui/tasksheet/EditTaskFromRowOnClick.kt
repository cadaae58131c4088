/*
 * Click handler that, when invoked, marks the captured task row and date as the ones being edited
 * by writing them into two shared states.
 */
package com.velbelix.veltario.shared.ui.tasksheet

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.TimesheetTaskRow

class EditTaskFromRowOnClick(
    private val task: TimesheetTaskRow,
    private val activeDate: String,
    private val editingTask: MutableState<TimesheetTaskRow?>,
    private val editingDate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editingTask.value = task
        editingDate.value = activeDate
    }
}
