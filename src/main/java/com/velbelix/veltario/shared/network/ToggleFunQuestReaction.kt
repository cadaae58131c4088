/*
 * Posts a post id and reaction type to the funquest reactions path and decodes the reply into a
 * FunQuestReactionResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun toggleFunQuestReaction(
    postId: Int,
    reactionType: String
): FunQuestReactionResponse {
    val req = FunQuestReactionRequest(postId, reactionType)
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/funquest/reactions")) {
        setBody(req)
    }
    val body = response.bodyAsText()
    // The status code is not checked before decoding, and keys the response type lacks are ignored
    // rather than failing.
    return Json { ignoreUnknownKeys = true }.decodeFromString(FunQuestReactionResponse.serializer(), body)
}
