/*
 * Requests the notifications endpoint through ApiClient and returns a NotificationsResponse both
 * when the call succeeds and when the server answers with an HTTP error.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun getNotifications(): NotificationsResponse {
    val response: HttpResponse = ApiClient.client.get(ApiClient.getUrl("notifications"))
    val statusCode = response.status
    // Any status but 200, even another 2xx, yields success false with the numeric code, e.g. error
    // "HTTP 404", and the body is not read.
    if (statusCode != HttpStatusCode.OK) {
        return NotificationsResponse(
            success = false,
            error = "HTTP ${statusCode.value}"
        )
    }
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString<NotificationsResponse>(response.bodyAsText())
}
