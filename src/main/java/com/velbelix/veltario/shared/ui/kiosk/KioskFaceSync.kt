/*
 * Fetches all face profiles and loads them into FaceMatcher, updating the shown profile count only
 * when the fetch succeeds.
 */
package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.face.FaceMatcher
import com.velbelix.veltario.shared.network.ApiClient

/**
 * Syncs the face profiles from the server.
 */
suspend fun kioskFaceSync(
    activeProfilesCountState: MutableState<Int>,
    isSyncingFacesState: MutableState<Boolean>,
    showAdminMenuDialogState: MutableState<Boolean>
) {
    val res = ApiClient.syncFaceProfiles()
    if (res.success) {
        FaceMatcher.updateProfiles(res.data)
        activeProfilesCountState.value = res.data.size
    }
    // Reached on failure too, which leaves the previous profiles and count in place.
    isSyncingFacesState.value = false
    showAdminMenuDialogState.value = false
}
