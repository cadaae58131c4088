/*
 * Signs in with credentials passed by the caller, trimming both, and reports the result through
 * the given state holders.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient

internal suspend fun loginScreenBiometricLogin(
    targetUser: String,
    targetPass: String,
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    val res = ApiClient.login(targetUser.trim(), targetPass.trim())
    // Loading is cleared before the branch, so both success and failure end with it off.
    isLoading.value = false
    if (res.success) {
        onLoginSuccess()
    } else {
        errorMsg.value = res.error ?: "Biometric login failed. Please verify credentials."
    }
}
