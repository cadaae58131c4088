/*
 * Fetches the daily challenge; a non-OK status becomes a locally built failure response instead of
 * a decoded body.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getDailyBrainQuest(): DailyChallengeResponse {
    val client = ApiClient.client
    val url = ApiClient.getUrl("hrm/funquest/daily-challenge")

    val response = client.get(url)

    // Only 200 passes, so even 204 fails here; a 404, for example, gives the error "HTTP 404".
    if (response.status != HttpStatusCode.OK) {
        return DailyChallengeResponse(success = false, error = "HTTP ${response.status.value}")
    }

    val bodyString = response.bodyAsText()

    // Skip fields in the server response that the model does not declare
    val json = Json { ignoreUnknownKeys = true }

    return json.decodeFromString<DailyChallengeResponse>(bodyString)
}
