/*
 * Fetches sales leads with one GET and returns the data list from the decoded response.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun fetchSalesExpoLeads(): List<SalesVisit> {
    val client = ApiClient.client
    val response = client.get(ApiClient.getUrl("sales/leads"))
    // A non-200 status returns an empty list, the same result a caller gets from a reply with no
    // leads.
    if (response.status != HttpStatusCode.OK) return emptyList()
    val body = response.bodyAsText()
    val resp = Json { ignoreUnknownKeys = true }
        .decodeFromString(SalesLeadsResponse.serializer(), body)
    return resp.data
}
