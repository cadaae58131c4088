/*
 * Asks the server to mark every notification as read and decodes the reply as a
 * GenericApiResponse, ignoring unknown JSON keys.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun markAllNotificationsRead(): GenericApiResponse {
    val response = ApiClient.client.post(ApiClient.getUrl("notifications/mark-all-read")) {
        }
    val body = response.bodyAsText()
    // The status code is never checked, so a body that is not valid JSON makes decoding throw.
    return Json { ignoreUnknownKeys = true }.decodeFromString<GenericApiResponse>(body)
}
