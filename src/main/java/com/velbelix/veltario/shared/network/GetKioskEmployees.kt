/*
 * Looks up kiosk employees through the shared API client, optionally filtered by a search term,
 * and returns a KioskEmployeesResponse. If the status is not OK, the body is not decoded; the call
 * returns an unsuccessful response carrying the status code.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.Json

suspend fun getKioskEmployees(search: String): KioskEmployeesResponse {
    // Blank search omits the query entirely; otherwise surrounding whitespace is trimmed and the
    // text encoded.
    val query = if (search.isNotBlank()) "?search=${search.trim().encodeURLParameter()}" else ""
    val httpResponse = ApiClient.client.get(ApiClient.getUrl("hrm/kiosk/employees$query"))
    if (httpResponse.status != HttpStatusCode.OK) {
        // For example, a 404 reply yields success = false with error "HTTP 404".
        return KioskEmployeesResponse(success = false, error = "HTTP ${httpResponse.status.value}")
    }
    val body = httpResponse.bodyAsText()
    // Unknown JSON keys are skipped, so extra server fields don't break decoding.
    return Json { ignoreUnknownKeys = true }.decodeFromString(KioskEmployeesResponse.serializer(), body)
}
