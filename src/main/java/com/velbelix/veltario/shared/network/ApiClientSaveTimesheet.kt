/*
 * Posts a batch of timesheet entries to the server and decodes the JSON reply into a
 * GenericApiResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun saveTimesheet(entries: List<TimesheetSaveEntry>): GenericApiResponse {
    val response = ApiClient.client.post(ApiClient.getUrl("projects/my-timesheet/save")) {
        // The list is wrapped in a request object rather than sent bare, so all entries go in one
        // call.
        setBody(TimesheetSaveRequest(entries = entries))
    }
    val rawResponse = response.bodyAsText()
    // Extra reply fields are ignored during decoding.
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString<GenericApiResponse>(rawResponse)
}
