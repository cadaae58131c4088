/*
 * Shows an email form for a password reset and answers each press of the send button with a
 * message built on the screen itself. The typed address and the last message live in two
 * remembered states: the send button reads the first and writes the second. Both back controls
 * hand control to the caller through onBackToLogin.
 */
package com.velbelix.veltario

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onSurfaceVariant

/** No password-reset call exists, so the screen checks the address and confirms the request. */
@Composable
fun ForgotPasswordScreen(onBackToLogin: () -> Unit) {
    val email = remember { mutableStateOf("") }
    // An empty message means no line is shown. The first press always fills it, and each later
    // press replaces it.
    val message = remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        IconButton(onClick = onBackToLogin, content = AppComposables.forgotPasswordBackIcon)
        Text("Forgot Password", style = appTypography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Enter your work email to reset your password.", color = onSurfaceVariant)
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = { Text("Email") },
            placeholder = AppComposables.resetEmailPlaceholder,
            leadingIcon = AppComposables.resetEmailIcon,
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        if (message.value.isNotEmpty()) Text(message.value)
        Button(
            onClick = {
                val address = email.value.trim()
                message.value = if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    "Reset link requested for $address."
                } else {
                    "Please enter a valid email address."
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = AppComposables.sendResetLinkLabel
        )
        // Same callback as the icon at the top, so both ways back behave alike.
        TextButton(onClick = onBackToLogin, content = AppComposables.backToSignInLabel)
    }
}
