/*
 * Requests quest statistics with one GET and decodes the JSON reply into a QuestUserStatsResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun fetchQuestUserStats(): QuestUserStatsResponse {
    val client = ApiClient.client
    val response = client.get(ApiClient.getUrl("hrm/funquest/my-stats"))
    // Any status but 200, even another 2xx, skips decoding and returns success false with an error
    // like "HTTP 404".
    if (response.status != HttpStatusCode.OK) {
        return QuestUserStatsResponse(success = false, error = "HTTP ${response.status.value}")
    }
    val body = response.bodyAsText()
    // Unknown keys are ignored, but a malformed body throws rather than returning an error
    // response.
    return Json { ignoreUnknownKeys = true }.decodeFromString(QuestUserStatsResponse.serializer(), body)
}
