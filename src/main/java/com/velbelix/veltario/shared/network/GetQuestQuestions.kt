/*
 * Fetches quest questions by HTTP GET, optionally for one category.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getQuestQuestions(category: String?): QuestQuestionsResponse {
    // A null or blank category sends no filter; otherwise it is trimmed, so " hard " becomes
    // "?category=hard".
    val qs = if (!category.isNullOrBlank()) "?category=${category.trim()}" else ""
    val url = ApiClient.getUrl("hrm/funquest/questions" + qs)
    val resp: HttpResponse = ApiClient.client.get(url)
    // Non-200 statuses return early with the code in error, leaving the body unread.
    if (resp.status != HttpStatusCode.OK) {
        return QuestQuestionsResponse(success = false, error = "HTTP ${resp.status.value}")
    }
    val text = resp.bodyAsText()
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString(QuestQuestionsResponse.serializer(), text)
}
