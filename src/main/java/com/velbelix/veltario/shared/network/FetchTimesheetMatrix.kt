/*
 * Fetches the timesheet matrix for the given week offset and decodes the body into a
 * TimesheetMatrixResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun getTimesheetMatrix(weekOffset: Int): TimesheetMatrixResponse {
    val client = ApiClient.client
    val url = ApiClient.getUrl("projects/my-timesheet/data")

    val response = client.get(url) {
        parameter("weekOffset", weekOffset)
    }

    // The body is decoded whatever the status code, so a body that does not match the response
    // type makes decoding throw.
    val body = response.bodyAsText()
    val json = Json { ignoreUnknownKeys = true }

    return json.decodeFromString<TimesheetMatrixResponse>(body)
}
