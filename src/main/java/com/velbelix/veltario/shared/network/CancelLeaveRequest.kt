/*
 * Posts a cancellation of one leave application, with the acting user and remarks, and decodes the
 * server's reply into a GenericApiResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json

suspend fun cancelLeaveRequest(
    applicationId: Int,
    actorId: Int,
    remarks: String
): GenericApiResponse {
    val client = ApiClient.client
    val urlString = ApiClient.getUrl("hrm/leaves/$applicationId/cancel")
    
    val response = client.request(urlString) {
        // Both values are sent as strings, so actor 42 goes out as "42".
        setBody(mapOf(
            "actor_id" to actorId.toString(),
            "remarks" to remarks
        ))
        method = HttpMethod.Post
    }
    
    // Reply fields unknown to GenericApiResponse are skipped, while malformed JSON makes decoding
    // throw.
    return Json { ignoreUnknownKeys = true }.decodeFromString<GenericApiResponse>(response.bodyAsText())
}
