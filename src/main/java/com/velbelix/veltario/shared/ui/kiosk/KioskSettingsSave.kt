/*
 * Reads the settings form and sends the kiosk name, branch and optional new PIN to the server,
 * storing them in AuthPreferences only once the server accepts them. All form values are captured
 * before the network call, and the saving flag is cleared afterwards whatever the result.
 */
package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AuthPreferences

/**
 * Run when the kiosk settings are saved.
 */
suspend fun kioskSettingsSave(
    onConfigUpdated: () -> Unit,
    kioskNameState: MutableState<String>,
    selectedBranchIdState: MutableState<Int>,
    isChangingPinState: MutableState<Boolean>,
    newPinState: MutableState<String>,
    currentPinState: MutableState<String>,
    isSavingState: MutableState<Boolean>,
    selectedBranchNameState: MutableState<String>,
    isErrorState: MutableState<Boolean>,
    statusMessageState: MutableState<String>
) {
    val defaultName = "Main Office Kiosk"
    val deviceUid = AuthPreferences.kioskDeviceUid
    // A blank or whitespace-only name falls back to the default, so "  " becomes "Main Office
    // Kiosk".
    val name = kioskNameState.value.trim().ifBlank { defaultName }
    val branchId = selectedBranchIdState.value
    // null means keep the current PIN, because a new one is sent only when the toggle is on and
    // the field is non-blank.
    val newPin = if (isChangingPinState.value && newPinState.value.isNotBlank()) newPinState.value.trim() else null
    // If no current PIN is typed, the stored admin PIN authorises the change.
    val adminPin = currentPinState.value.trim().ifBlank { AuthPreferences.kioskAdminPin }
    val branchName = selectedBranchNameState.value

    val res = ApiClient.configureKioskDevice(
        deviceUid = deviceUid,
        kioskName = name,
        branchId = branchId,
        newPin = newPin,
        adminPin = adminPin
    )
    
    isSavingState.value = false
    if (res.success) {
        // The values the server accepted, not fields edited while the save was in flight.
        AuthPreferences.kioskName = name
        AuthPreferences.kioskBranchId = branchId
        AuthPreferences.kioskBranchName = branchName
        if (newPin != null) {
            AuthPreferences.kioskAdminPin = newPin
        }
        isErrorState.value = false
        statusMessageState.value = "Configuration saved successfully!"
        // Called only after the stored settings have been updated.
        onConfigUpdated()
    } else {
        isErrorState.value = true
        statusMessageState.value = res.error ?: "Failed to save configuration."
    }
}
