/*
 * Submits an attendance regularization for one employee and date, then parses the reply into a
 * GenericApiResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

/**
 * Targets the endpoint: 'hrm/attendance/regularize'.
 */
suspend fun submitAttendanceRegularization(
    date: String,
    inTime: String?,
    outTime: String?,
    type: String,
    reason: String,
    employeeId: Int
): GenericApiResponse {
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/attendance/regularize")) {
        // The camelCase parameters map onto the snake_case fields of RegularizationSubmitRequest,
        // and a null inTime or outTime is passed through unchanged.
        setBody(
            RegularizationSubmitRequest(
                date = date,
                in_time = inTime,
                out_time = outTime,
                regularization_type = type,
                reason = reason,
                employee_id = employeeId
            )
        )
    }
    val raw = response.bodyAsText()
    // Reply keys that GenericApiResponse does not declare are skipped instead of failing the
    // decode.
    val jsonParser = Json { ignoreUnknownKeys = true }
    return jsonParser.decodeFromString(GenericApiResponse.serializer(), raw)
}
