/*
 * Requests the dynamic config for a platform and channel. Only a 200 response is decoded; any
 * other status returns a failed DynamicConfigResponse that holds the status code.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

internal suspend fun fetchDynamicConfig(platform: String, channel: String): DynamicConfigResponse {
        val url = ApiClient.getUrl("mobile/dynamic-config")
        val response = ApiClient.client.get(url) {
            parameter("platform", platform)
            parameter("channel", channel)
        }
        if (response.status == HttpStatusCode.OK) {
            val body = response.bodyAsText()
            // Lenient parsing accepts loosely formatted JSON, and coerceInputValues puts defaults
            // in place of nulls or unknown enum values in fields that have them.
            val json = Json { 
                ignoreUnknownKeys = true 
                isLenient = true
                coerceInputValues = true
            }
            return json.decodeFromString(DynamicConfigResponse.serializer(), body)
        }
        // For example, a 500 status gives the error "HTTP 500".
        return DynamicConfigResponse(success = false, error = "HTTP ${response.status.value}")
    }
