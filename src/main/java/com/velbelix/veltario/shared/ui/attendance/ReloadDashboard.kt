/*
 * Reloads the dashboard by passing the currently selected month's value to the given loader.
 */
package com.velbelix.veltario.shared.ui.attendance

import androidx.compose.runtime.MutableState

suspend fun reloadDashboard(loadDashboard: suspend (String) -> Unit, selectedMonth: MutableState<String>) {
    loadDashboard(selectedMonth.value)
}
