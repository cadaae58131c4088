/*
 * Fetches quest categories by HTTP GET and decodes the JSON body into a response.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getQuestCategories(): QuestCategoriesResponse {
    val resp = ApiClient.client.get(ApiClient.getUrl("hrm/funquest/categories"))
    // Any status but 200, even 204, skips the body and returns a failure like "HTTP 404".
    if (resp.status != HttpStatusCode.OK) return QuestCategoriesResponse(success = false, error = "HTTP ${resp.status.value}")
    val txt = resp.bodyAsText()
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString(QuestCategoriesResponse.serializer(), txt)
}
