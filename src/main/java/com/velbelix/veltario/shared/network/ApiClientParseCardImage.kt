/*
 * Posts a business card's image and/or text, along with an expo name, to the card-parsing endpoint
 * and decodes the reply as a CardParseResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun parseCardImageRequest(cardImageBase64: String?, cardText: String?, expoName: String): CardParseResponse {
    // Null inputs are sent as empty strings instead of being omitted, so the server always
    // receives all three keys.
    val req = mapOf(
        "card_image" to (cardImageBase64 ?: ""),
        "card_text" to (cardText ?: ""),
        "expo_name" to expoName
    )
    val httpResponse = ApiClient.client.post(ApiClient.getUrl("mobile/parse-card")) {
        setBody(req)
    }
    // The status is not checked before decoding, and unknown keys in the body are ignored.
    val body = httpResponse.bodyAsText()
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString<CardParseResponse>(body)
}
