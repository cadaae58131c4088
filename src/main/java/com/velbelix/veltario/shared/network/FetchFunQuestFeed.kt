/*
 * Requests the fun quest feed from the shared ApiClient with a GET and decodes the body into a
 * FunQuestFeedResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getFunQuestFeed(): FunQuestFeedResponse {
    val url = ApiClient.getUrl("hrm/funquest/feed")
    val response = ApiClient.client.get(url)
    // Any status other than 200, even 204, returns a local failure such as error "HTTP 500", and
    // the body is never read.
    if (response.status != HttpStatusCode.OK) {
        return FunQuestFeedResponse(success = false, error = "HTTP ${response.status.value}")
    }
    val body = response.bodyAsText()
    return Json { ignoreUnknownKeys = true }.decodeFromString<FunQuestFeedResponse>(body)
}
