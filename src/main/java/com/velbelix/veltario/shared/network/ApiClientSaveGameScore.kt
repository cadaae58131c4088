/*
 * Sends one game result to the server's save-score endpoint and decodes the JSON reply into a
 * GameScoreSaveResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun saveGameScore(gameCode: String, score: Int, levelReached: Int): GameScoreSaveResponse {
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/funquest/save-score")) {
        // Score and level are turned into strings, so the body is a single map with only String
        // values.
        setBody(mapOf(
            "game_code" to gameCode,
            "score" to score.toString(),
            "level_reached" to levelReached.toString()
        ))
    }
    val rawResponse = response.bodyAsText()
    // Reply fields not declared in the response type are skipped instead of failing the decode.
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString<GameScoreSaveResponse>(rawResponse)
}
