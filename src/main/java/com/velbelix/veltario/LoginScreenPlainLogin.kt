/*
 * Signs in with the given credentials exactly as passed, with no trimming, and on success saves
 * them as a session with both flags true.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AuthPreferences

internal suspend fun loginScreenPlainLogin(
    targetUser: String,
    targetPass: String,
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    val res = ApiClient.login(targetUser, targetPass)
    isLoading.value = false
    if (res.success) {
        // The session is saved before onLoginSuccess runs, so it already exists when the caller
        // moves on.
        AuthPreferences.saveSession(targetUser, targetPass, true, true)
        onLoginSuccess()
    } else {
        errorMsg.value = res.error ?: "Biometric login failed. Please verify credentials."
    }
}
