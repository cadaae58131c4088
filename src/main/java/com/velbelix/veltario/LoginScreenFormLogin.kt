/*
 * Signs in with the trimmed email and password state, then on success keeps or clears saved
 * credentials according to rememberMe before calling onLoginSuccess.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AuthPreferences

internal suspend fun loginScreenFormLogin(
    onLoginSuccess: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    rememberMe: MutableState<Boolean>,
    biometricEnabled: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    val res = ApiClient.login(email.value.trim(), password.value.trim())
    isLoading.value = false
    if (res.success) {
        // With rememberMe on, the stored email and password are trimmed the same way as the ones
        // the server accepted, and the biometric toggle is saved with them.
        if (rememberMe.value) {
            AuthPreferences.saveSession(
                email.value.trim(),
                password.value.trim(),
                true,
                biometricEnabled.value
            )
        } else {
            // A successful login with rememberMe off removes any credentials saved earlier.
            AuthPreferences.clearSavedCredentials()
        }
        onLoginSuccess()
    } else {
        errorMsg.value = res.error ?: "Authentication failed. Please check credentials."
    }
}
