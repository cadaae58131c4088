/*
 * Runs a one-off update check through ApiClient and writes the outcome into four Compose states
 * that the caller owns. The message is cleared and the busy flag raised before the request, and
 * the flag drops as soon as it returns, before the result is examined.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState

import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AppUpdateData
import com.velbelix.veltario.shared.network.AppVersionHistoryItem

/** Checks for a newer app build and reports the result through the update message state. */
suspend fun checkAppUpdateManually(
    checkingUpdateManually: MutableState<Boolean>,
    updateCheckMessage: MutableState<String?>,
    latestAvailableUpdate: MutableState<AppUpdateData?>,
    versionHistoryList: MutableState<List<AppVersionHistoryItem>>
) {
    checkingUpdateManually.value = true
    updateCheckMessage.value = null
    val updateRes = ApiClient.checkAppUpdate(ApiClient.APP_VERSION_CODE)
    checkingUpdateManually.value = false
    
    if (updateRes.success) {
        val updateData = updateRes.data
        latestAvailableUpdate.value = updateData
        
        val history = updateData?.history
        // An empty or absent history leaves the previously loaded list in place.
        if (!history.isNullOrEmpty()) {
            versionHistoryList.value = history
        }
        
        if (updateData?.has_update == true) {
            updateCheckMessage.value = "⚡ New Build Available: v${updateData.latest_version} (Build ${updateData.latest_version_code})!\n${updateData.release_notes}"
        } else {
            updateCheckMessage.value = "✅ You're running the latest build: v${ApiClient.APP_VERSION_NAME} (Build ${ApiClient.APP_VERSION_CODE})."
        }
    } else {
        // On failure latestAvailableUpdate is left unchanged, and "Network error" fills in when no
        // error text is given.
        updateCheckMessage.value = "Could not check for updates: ${updateRes.error ?: "Network error"}"
    }
}
