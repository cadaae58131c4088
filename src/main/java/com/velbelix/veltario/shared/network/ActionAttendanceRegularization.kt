/*
 * Posts an action on one attendance regularization and returns the decoded server reply, or any
 * exception, as a Result.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun actionAttendanceRegularization(regularizationId: Int, action: String, remarks: String): Result<GenericApiResponse> {
    return try {
        val response: HttpResponse = ApiClient.client.post(ApiClient.getUrl("hrm/attendance/regularization/action")) {
            setBody(RegularizationActionRequest(regularizationId, action, remarks))
        }
        val body = response.bodyAsText()
        // Decoding ignores the HTTP status and skips extra JSON fields; a body that does not match
        // GenericApiResponse throws and becomes a failure.
        Result.success(Json { ignoreUnknownKeys = true }.decodeFromString<GenericApiResponse>(body))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
