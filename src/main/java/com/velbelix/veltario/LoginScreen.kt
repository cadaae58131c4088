/*
 * Sign-in form. The typed credentials, the remember and fingerprint choices and a server host are
 * held in remembered states, which are handed with the success callback to helper functions
 * launched in the screen's coroutine scope. Field defaults come from AuthPreferences and ApiClient
 * once, when the screen first composes. A fingerprint button appears only when the stored settings
 * allow it, and it signs in with stored values rather than typed ones. The server row lets the
 * user set a host by hand or start detection, and both are given the state behind the shown server
 * line.
 */
package com.velbelix.veltario

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.primary
import kotlinx.coroutines.launch

/**
 * Both callbacks belong to the caller. This screen never calls onLoginSuccess itself; it only
 * passes it on to the login helpers it launches.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onForgotPasswordClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember reads these preferences once, so later changes to AuthPreferences do not refill the
    // fields while this screen stays composed.
    val email = remember { mutableStateOf(AuthPreferences.identifier) }
    val password = remember { mutableStateOf(AuthPreferences.password) }
    val isLoading = remember { mutableStateOf(false) }
    val rememberMe = remember { mutableStateOf(AuthPreferences.isRememberUser) }
    val biometricEnabled = remember { mutableStateOf(AuthPreferences.isBiometricEnabled) }
    val errorMsg = remember { mutableStateOf("") }
    val isPingingServer = remember { mutableStateOf(false) }
    // Starts from the current host. After that, only the two server helpers below are handed this
    // state.
    val activeServer = remember { mutableStateOf(ApiClient.currentHost) }
    val hostInput = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Surface(shape = RoundedCornerShape(50), color = primary, content = AppComposables.serverBadge)
        Text("Sign in to VeltaRio", style = appTypography.headlineMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = { Text("Employee ID or Email") },
            placeholder = AppComposables.identifierPlaceholder,
            leadingIcon = AppComposables.identifierIcon,
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("Password") },
            placeholder = AppComposables.passwordPlaceholder,
            leadingIcon = AppComposables.passwordIcon,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // The checkboxes only change local state here. The form login helper receives them
        // together with the typed values.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = rememberMe.value, onCheckedChange = { rememberMe.value = it })
            Text("Remember me")
            Checkbox(checked = biometricEnabled.value, onCheckedChange = { biometricEnabled.value = it })
            Text("Fingerprint sign-in")
        }
        if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = androidx.compose.ui.graphics.Color(0xFFDC2626))
        // isLoading is set before the launch, so the button is disabled at once and cannot start a
        // second login. The helpers get the state holders themselves, not copies of their values.
        Button(
            onClick = {
                errorMsg.value = ""
                isLoading.value = true
                scope.launch { loginScreenFormLogin(onLoginSuccess, email, password, isLoading, rememberMe, biometricEnabled, errorMsg) }
            },
            enabled = !isLoading.value, modifier = Modifier.fillMaxWidth()
        ) { Text(if (isLoading.value) "Signing In..." else "Sign In") }
        // Reads the stored preferences, not the checkbox above, so ticking Fingerprint sign-in
        // alone does not show this button. A blank stored identifier also hides it.
        if (AuthPreferences.isBiometricEnabled && AuthPreferences.identifier.isNotBlank()) {
            // The prompt uses the main executor, so the success callback runs on the main thread,
            // where the states are written. The Cancel button does nothing beyond closing the
            // prompt, and only success is handled.
            OutlinedButton(
                onClick = {
                    val executor = context.mainExecutor
                    BiometricPrompt.Builder(context)
                        .setTitle("Sign in to VeltaRio")
                        .setNegativeButton("Cancel", executor) { _, _ -> }
                        .build()
                        .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                                errorMsg.value = ""
                                isLoading.value = true
                                scope.launch {
                                    // The stored identifier and password are passed, not the typed
                                    // fields.
                                    loginScreenBiometricLogin(AuthPreferences.identifier, AuthPreferences.password, onLoginSuccess, isLoading, errorMsg)
                                }
                            }
                        })
                },
                enabled = !isLoading.value, modifier = Modifier.fillMaxWidth(),
                content = AppComposables.fingerprintSignInLabel
            )
        }
        TextButton(onClick = onForgotPasswordClick, content = AppComposables.forgotPasswordLabel)
        Text("Server: ${activeServer.value}", color = onSurfaceVariant, style = appTypography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = hostInput.value, onValueChange = { hostInput.value = it },
                label = { Text("Server host") }, singleLine = true, modifier = Modifier.weight(1f)
            )
            // Blank input is ignored and the rest is trimmed, so "  host  " is set as "host".
            TextButton(onClick = { if (hostInput.value.isNotBlank()) loginScreenSetServerHost(hostInput.value.trim(), activeServer) }) { Text("Use") }
            // Disabled while isPingingServer is true, so this button runs only one detection at a
            // time.
            TextButton(
                onClick = { scope.launch { loginScreenDetectServer(isPingingServer, activeServer) } },
                enabled = !isPingingServer.value
            ) { Text(if (isPingingServer.value) "Detecting..." else "Detect") }
        }
    }
}
