/*
 * Fetches one game's leaderboard by putting the game name into the query string, sending a GET
 * through the shared ApiClient and decoding the body into a QuestLeaderboardResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.Json

suspend fun getGameLeaderboard(game: String): QuestLeaderboardResponse {
    // Whitespace around game is trimmed before it is encoded into the query string.
    val url = ApiClient.getUrl("hrm/funquest/game-leaderboards?game=${game.trim().encodeURLParameter()}")
    val response = ApiClient.client.get(url)
    if (response.status != HttpStatusCode.OK) {
        return QuestLeaderboardResponse(
            success = false,
            error = "HTTP ${response.status.value}",
        )
    }
    val body = response.bodyAsText()
    // Unknown JSON keys are skipped, but malformed JSON or a missing required field throws rather
    // than returning success = false.
    return Json { ignoreUnknownKeys = true }.decodeFromString<QuestLeaderboardResponse>(body)
}
