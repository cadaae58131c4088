/*
 * Fetches the kiosk face profiles with a GET and decodes them, or returns a failed response
 * carrying the status code when the reply is not 200.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

internal suspend fun syncFaceProfiles(): KioskSyncFacesResponse {
    val response = ApiClient.client.get(ApiClient.getUrl("hrm/kiosk/sync-faces"))
    return if (response.status == HttpStatusCode.OK) {
        val body = response.bodyAsText()
        Json { ignoreUnknownKeys = true }.decodeFromString(KioskSyncFacesResponse.serializer(), body)
    } else {
        // For example, a 404 reply yields success = false with message "HTTP 404", and its body is
        // never read.
        KioskSyncFacesResponse(success = false, message = "HTTP ${response.status.value}")
    }
}
