/*
 * Sends a new FunQuest comment for postId to the HRM API and decodes the JSON reply.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun requestAddFunQuestComment(postId: Int, content: String): FunQuestCommentResponse {
    val req = FunQuestCommentRequest(postId, content)
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/funquest/comments")) {
        setBody(req)
    }
    val body = response.bodyAsText()
    // ignoreUnknownKeys keeps reply fields that FunQuestCommentResponse does not declare from
    // failing the decode.
    return Json { ignoreUnknownKeys = true }.decodeFromString(FunQuestCommentResponse.serializer(), body)
}
