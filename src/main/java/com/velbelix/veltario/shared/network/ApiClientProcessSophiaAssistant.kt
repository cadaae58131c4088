/*
 * Sends the user's raw input, together with persona, active screen and modality, to the assistant
 * processing endpoint, and decodes the JSON reply into a SophiaProcessResponse. Replies other than
 * OK are decoded from their error body where possible.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun processSophiaAssistant(rawInput: String, persona: String, activeScreen: String, modality: String): SophiaProcessResponse {
    val response = ApiClient.client.post(ApiClient.getUrl("assistant/process")) {
        // With no signed-in user, employee_id is sent as 1.
        setBody(SophiaProcessRequest(
            raw_input = rawInput,
            employee_id = ApiClient.currentUser?.id ?: 1,
            persona = persona,
            active_screen = activeScreen,
            modality = modality
        ))
    }
    
    if (response.status != HttpStatusCode.OK) {
        val errText = response.bodyAsText()
        // Fall back to a generic failure when the error body is not a valid response
        return try {
            Json { ignoreUnknownKeys = true }.decodeFromString<SophiaProcessResponse>(errText)
        } catch (e: Exception) {
            // For example, a 500 reply with a non-JSON body yields success false and error "HTTP
            // 500".
            SophiaProcessResponse(success = false, error = "HTTP ${response.status.value}")
        }
    }
    
    val responseBody = response.bodyAsText()
    // On an OK reply the body is decoded without a fallback, so a malformed body throws out of
    // this function.
    return Json { ignoreUnknownKeys = true }.decodeFromString<SophiaProcessResponse>(responseBody)
}
