/*
 * Requests the sales visit form metadata and returns the whole decoded VisitFormMetaResponse,
 * ignoring JSON keys that type does not declare.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun fetchVisitFormMeta(): VisitFormMetaResponse {
    val response = ApiClient.client.get(ApiClient.getUrl("sales/visit-form-meta"))
    return Json { ignoreUnknownKeys = true }.decodeFromString(VisitFormMetaResponse.serializer(), response.bodyAsText())
}
