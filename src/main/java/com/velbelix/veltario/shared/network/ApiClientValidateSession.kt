/*
 * Checks a bearer token against auth/me; a valid reply stores the token, user and kiosk flag and
 * returns true, while anything else calls logout and returns false.
 */
package com.velbelix.veltario.shared.network

import com.velbelix.veltario.shared.storage.AuthPreferences
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun validateSession(token: String): Boolean {
    val urlString = ApiClient.getUrl("auth/me")
    val response = ApiClient.client.get(urlString) {
        headers {
            append("Authorization", "Bearer $token")
        }
    }
    if (response.status == HttpStatusCode.OK) {
        val text = response.bodyAsText()
        val authResponse = Json { ignoreUnknownKeys = true }.decodeFromString(LoginResponse.serializer(), text)
        val user = authResponse.user
        // An OK status alone is not enough: the body must also report success and include a user.
        if (authResponse.success && user != null) {
            ApiClient.jwtToken = token
            ApiClient.currentUser = user
            AuthPreferences.userName = user.name ?: ""
            // Kiosk mode holds if either the flag is set or the role name is KIOSK_DEVICE.
            AuthPreferences.isKioskMode = user.is_kiosk || user.role_name == "KIOSK_DEVICE"
            return true
        }
        ApiClient.logout()
        return false
    } else {
        ApiClient.logout()
        return false
    }
}
