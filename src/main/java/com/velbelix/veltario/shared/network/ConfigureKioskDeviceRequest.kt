/*
 * Builds a kiosk configuration body from the device id, name, current PIN and optional branch and
 * new PIN, posts it and decodes the reply.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json

/**
 * Arguments go to KioskConfigureRequest by position, so their order must match its constructor; a
 * branch id of 7 is sent as "7" and null stays null.
 */
suspend fun configureKioskDeviceRequest(
    deviceUid: String,
    kioskName: String,
    currentPin: String,
    branchId: Int? = null,
    newPin: String? = null
): GenericApiResponse {
    // A blank new PIN is sent as absent
    val requestBody = KioskConfigureRequest(
        deviceUid,
        kioskName,
        currentPin,
        branchId?.toString(),
        newPin?.takeIf { it.isNotBlank() }
    )
    
    val client = ApiClient.client
    val urlString = ApiClient.getUrl("hrm/kiosk/configure-device")
    
    val response = client.request(urlString) {
        setBody(requestBody)
        method = HttpMethod.Post
    }
    
    return Json { ignoreUnknownKeys = true }.decodeFromString<GenericApiResponse>(response.bodyAsText())
}
