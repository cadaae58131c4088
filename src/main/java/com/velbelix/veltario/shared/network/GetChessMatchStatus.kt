/*
 * Fetches the status of one chess match, with the match code placed in the URL path, and decodes
 * the reply into MatchStatusResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun getChessMatchStatus(matchCode: String): MatchStatusResponse {
    val client = ApiClient.client
    val url = ApiClient.getUrl("hrm/funquest/match/$matchCode/status")

    val response = client.get(url)
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString(response.bodyAsText())
}
