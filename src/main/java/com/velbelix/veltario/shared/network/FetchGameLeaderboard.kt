package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getGameLeaderboard(game: String): QuestLeaderboardResponse {
    // Whitespace around game is trimmed before it goes into the query string.
    val url = ApiClient.getUrl("hrm/funquest/game-leaderboards?game=${game.trim()}")
    val response = ApiClient.client.get(url)
    // Here the status text goes into message, not error, e.g. "HTTP 500".
    if (response.status != HttpStatusCode.OK) {
        return QuestLeaderboardResponse(
            success = false,
            message = "HTTP ${response.status.value}",
        )
    }
    val body = response.bodyAsText()
    return Json { ignoreUnknownKeys = true }.decodeFromString<QuestLeaderboardResponse>(body)
}
