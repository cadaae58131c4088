/*
 * Sends one POST acknowledging a notification and returns the decoded server reply, or any thrown
 * exception, as a Result.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun acknowledgeNotification(id: Int): Result<GenericApiResponse> {
    return try {
        val response: HttpResponse = ApiClient.client.post(ApiClient.getUrl("notifications/$id/acknowledge")) {
            // The id goes both in the URL path and in the serialized request body.
            setBody(NotificationAcknowledgeRequest(id))
        }
        val body = response.bodyAsText()
        Result.success(Json { ignoreUnknownKeys = true }.decodeFromString<GenericApiResponse>(body))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
