/*
 * Invokes the given suspend refresh function once and returns when it finishes.
 */
package com.velbelix.veltario.shared.ui.attendance

suspend fun refreshAttendance(refreshData: suspend () -> Unit) {
    refreshData()
}
