/*
 * Sends a request to create a chess match, optionally for a guest user, and decodes the reply text
 * into a CreateMatchResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun createChessMatch(guestUserId: Int?): CreateMatchResponse {
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/funquest/match/create")) {
        setBody(CreateMatchRequest("chess", guestUserId))
    }
    val text = response.bodyAsText()
    // Unknown keys in the reply are ignored, so extra server fields do not fail decoding.
    val lenientJson = Json { ignoreUnknownKeys = true }
    return lenientJson.decodeFromString<CreateMatchResponse>(text)
}
