/*
 * Fetches the quest leaderboard by HTTP GET, returning a failure object on a non-200 status.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getQuestLeaderboard(): QuestLeaderboardResponse {
    val resp = ApiClient.client.get(ApiClient.getUrl("hrm/funquest/leaderboard"))
    if (resp.status != HttpStatusCode.OK) return QuestLeaderboardResponse(success = false, error = "HTTP ${resp.status.value}")
    val txt = resp.bodyAsText()
    // Body fields the response class lacks are skipped rather than failing the decode.
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString(QuestLeaderboardResponse.serializer(), txt)
}
