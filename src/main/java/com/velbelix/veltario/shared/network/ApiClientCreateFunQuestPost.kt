/*
 * Builds a fun quest post from the given content, type, optional kudos target and media, sends it
 * to the posts endpoint, and decodes the reply into a GenericApiResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun createFunQuestPost(
    content: String,
    type: String,
    kudosTo: Int?,
    mediaUrl: String?,
    mediaData: String?
): GenericApiResponse {
    val req = FunQuestPostRequest(content, type, kudosTo, mediaUrl, mediaData)
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/funquest/posts")) {
        setBody(req)
    }
    val text = response.bodyAsText()
    // A new lenient Json is built on each call, so unknown reply fields are skipped rather than
    // failing decoding.
    val lenient = Json { ignoreUnknownKeys = true }
    return lenient.decodeFromString<GenericApiResponse>(text)
}
