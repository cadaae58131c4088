/*
 * Sends the login credentials and turns the server's reply into a LoginResponse, saving session
 * state when the login succeeds. Statuses of 500 and above throw. Other statuses that are not OK
 * are decoded as a LoginResponse if possible, and otherwise become a failure response. An OK reply
 * that reports success and carries a token stores the token and user in ApiClient, and stores the
 * user name and kiosk settings in AuthPreferences.
 */
package com.velbelix.veltario.shared.network

import com.velbelix.veltario.shared.storage.AuthPreferences
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun loginRequest(identifier: String, password: String): LoginResponse {
    // The device UID is read from AuthPreferences each time the request is built.
    val response = ApiClient.client.post(ApiClient.getUrl("auth/login")) {
        setBody(
            LoginRequest(
                identifier = identifier, 
                password = password,
                device_uid = AuthPreferences.kioskDeviceUid
            )
        )
    }

    if (response.status != HttpStatusCode.OK) {
        // For example, a 503 throws here, while a 401 goes on to try decoding the body.
        if (response.status.value >= 500) {
            throw Exception("Server HTTP " + response.status.value)
        }
        // Client errors may still carry a LoginResponse body; fall back to a generic failure
        val errText = response.bodyAsText()
        return try {
            Json { ignoreUnknownKeys = true }.decodeFromString<LoginResponse>(errText)
        } catch (e: Exception) {
            LoginResponse(success = false, message = "HTTP " + response.status.value)
        }
    }

    val body = response.bodyAsText()
    return Json { ignoreUnknownKeys = true }.decodeFromString<LoginResponse>(body).also {
        // State is only written when success is true and a token is present; otherwise the decoded
        // response is returned with nothing stored.
        if (it.success && it.token != null) {
            ApiClient.jwtToken = it.token
            ApiClient.currentUser = it.user
            AuthPreferences.userName = it.user?.name ?: ""
            
            // Handle Kiosk Mode
            if (it.user?.is_kiosk == true || it.user?.role_name == "KIOSK_DEVICE") {
                AuthPreferences.isKioskMode = true
                AuthPreferences.kioskName = it.user?.kiosk_name ?: "Main Office Kiosk"
                AuthPreferences.kioskBranchId = it.user?.branch_id ?: 1
                AuthPreferences.kioskBranchName = it.user?.branch_name ?: "Head Office"
                AuthPreferences.kioskAdminPin = it.user?.admin_pin ?: "1234"
            } else {
                // The flag is set to false explicitly, so a kiosk flag saved by an earlier login
                // does not carry over.
                AuthPreferences.isKioskMode = false
            }
        }
    }
}
