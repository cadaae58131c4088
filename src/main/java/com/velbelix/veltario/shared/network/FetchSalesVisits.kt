/*
 * Requests sales visits with a length parameter of 300 and returns the data list decoded from the
 * response body.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getSalesVisits(): List<SalesVisit> {
    val client = ApiClient.client
    val url = ApiClient.getUrl("sales/visits")
    val response = client.get(url) {
        parameter("length", "300")
    }
    return if (response.status == HttpStatusCode.OK) {
        val body = response.bodyAsText()
        val json = Json { ignoreUnknownKeys = true }
        json.decodeFromString<SalesVisitResponse>(body).data
    } else {
        // Any status other than 200 yields an empty list, so callers see the same result as when
        // there are no visits.
        emptyList()
    }
}
