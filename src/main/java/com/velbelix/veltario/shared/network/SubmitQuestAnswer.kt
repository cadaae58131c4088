/*
 * Posts a QuestSubmitRequest built from the question id, chosen option and seconds taken to the
 * funquest submit-answer path, then decodes the reply text into a QuestSubmitResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun submitQuestAnswer(
    questionId: Int,
    selectedOption: Int,
    timeTakenSec: Int
): QuestSubmitResponse {
    val req = QuestSubmitRequest(questionId, selectedOption, timeTakenSec)
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/funquest/submit-answer")) {
        setBody(req)
    }
    val body = response.bodyAsText()
    // Decoding runs whatever the HTTP status; unknown keys are skipped, but a body that is not
    // JSON of this shape makes decodeFromString throw.
    return Json { ignoreUnknownKeys = true }.decodeFromString(QuestSubmitResponse.serializer(), body)
}
