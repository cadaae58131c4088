/*
 * Runs the supplied location-fetch suspend function once, adding nothing else.
 */
package com.velbelix.veltario.shared.ui.attendance

suspend fun fetchAttendanceLocation(fetchLocation: suspend () -> Unit) {
    fetchLocation()
}
