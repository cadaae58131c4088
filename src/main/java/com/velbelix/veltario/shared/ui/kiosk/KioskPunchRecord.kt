/*
 * Logs an automatic punch on the server for the employee whose face matched, passing the match
 * confidence and the kiosk's stored device, name and branch.
 */
package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.face.FaceMatchResult
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.KioskFaceProfile
import com.velbelix.veltario.shared.network.KioskPunchResponse
import com.velbelix.veltario.shared.storage.AuthPreferences

/**
 * Run upon a successful face match.
 */
suspend fun kioskPunchRecord(
    matchedProfile: KioskFaceProfile,
    match: FaceMatchResult,
    lastPunchResultState: MutableState<KioskPunchResponse>
) {
    // Log the punch!
    val punchRes = ApiClient.logKioskPunch(
        employeeId = matchedProfile.employee_id,
        deviceUid = AuthPreferences.kioskDeviceUid,
        deviceName = AuthPreferences.kioskName,
        branchId = AuthPreferences.kioskBranchId,
        punchType = "Auto",
        matchConfidence = match.confidence
    )
    // A failed punch leaves the previous result in place, so the screen keeps showing the last
    // successful punch and no error state is set.
    if (punchRes.success) {
        lastPunchResultState.value = punchRes
    }
}
