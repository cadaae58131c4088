/*
 * Posts an action on one leave application and returns the decoded reply, or any exception, as a
 * Result.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun actionLeaveApproval(applicationId: Int, action: String, actorId: Int, remarks: String): Result<GenericApiResponse> {
    return try {
        val response: HttpResponse = ApiClient.client.post(ApiClient.getUrl("hrm/leaves/$applicationId/action")) {
            // All values are strings, so this is a Map<String, String>: actorId is sent as its
            // decimal text, and action is uppercased, e.g. "approve" becomes "APPROVE".
            setBody(mapOf(
                "action" to action.uppercase(),
                "actor_id" to actorId.toString(),
                "remarks" to remarks
            ))
        }
        val body = response.bodyAsText()
        Result.success(Json { ignoreUnknownKeys = true }.decodeFromString<GenericApiResponse>(body))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
