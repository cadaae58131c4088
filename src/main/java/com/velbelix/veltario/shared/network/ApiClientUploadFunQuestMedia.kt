/*
 * Posts base64 media and its file name to the funquest upload endpoint and decodes the reply as an
 * upload response.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun uploadFunQuestMedia(
    mediaBase64: String,
    fileName: String
): FunQuestUploadResponse {
    val urlString = ApiClient.getUrl("hrm/funquest/upload")
    val response = ApiClient.client.post(urlString) {
        setBody(mapOf("media_base64" to mediaBase64, "file_name" to fileName))
    }
    val text = response.bodyAsText()
    // Extra fields in the reply are ignored rather than failing decoding.
    return Json { ignoreUnknownKeys = true }.decodeFromString(FunQuestUploadResponse.serializer(), text)
}
