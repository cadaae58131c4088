/*
 * Loads the leave types from the API and decodes the wrapper response, ignoring unknown JSON keys.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun getLeaveTypes(): List<LeaveType> {
    val httpResponse = ApiClient.client.get(ApiClient.getUrl("hrm/leave-types"))
    val body = httpResponse.bodyAsText()
    val response = Json { ignoreUnknownKeys = true }.decodeFromString(LeaveTypeResponse.serializer(), body)
    // Only the data list is returned, and the wrapper's other fields are dropped.
    return response.data
}
