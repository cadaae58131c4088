/*
 * Sends the latest face embedding for the chosen employee to the server, along with the stored
 * admin PIN and device identity, then reports the outcome through the success or error state. On
 * success it refetches every profile into FaceMatcher so the new face can be matched at once.
 */
package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.face.FaceMatcher
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.KioskEmployee
import com.velbelix.veltario.shared.storage.AuthPreferences

/**
 * Run when the admin registers the selected employee's face.
 */
suspend fun adminFaceRegisterSubmit(
    emp: KioskEmployee,
    latestEmbeddingState: MutableState<List<Float>>,
    isRegisteringState: MutableState<Boolean>,
    successMessageState: MutableState<String>,
    errorMessageState: MutableState<String>
) {
    val res = ApiClient.registerFaceProfile(
        employeeId = emp.id,
        embeddingVector = latestEmbeddingState.value,
        adminPin = AuthPreferences.kioskAdminPin,
        deviceUid = AuthPreferences.kioskDeviceUid,
        deviceName = AuthPreferences.kioskName
    )
    // Cleared before either branch, so the registering flag drops whether the call succeeded or
    // failed.
    isRegisteringState.value = false
    if (res.success) {
        successMessageState.value = res.message ?: "Face enrolled successfully!"
        // Sync profiles in memory
        val syncRes = ApiClient.syncFaceProfiles()
        if (syncRes.success) {
            FaceMatcher.updateProfiles(syncRes.data)
        }
    } else {
        errorMessageState.value = res.error ?: "Failed to register face."
    }
}
