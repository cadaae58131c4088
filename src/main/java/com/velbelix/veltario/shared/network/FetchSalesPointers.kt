package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

/**
 * Fetches the sales pointers for the given channel.
 *
 * The division is sent as a query parameter only when it is not null or blank.
 */
suspend fun fetchSalesPointers(
    channel: String,
    division: String?
): List<DynamicPointerDto> {
    val client = ApiClient.client
    val response = client.get(ApiClient.getUrl("mobile/sales-pointers")) {
        parameter("channel", channel)
        if (!division.isNullOrBlank()) parameter("division", division)
    }
    if (response.status != HttpStatusCode.OK) return emptyList()
    val body = response.bodyAsText()
    // Lenient parsing accepts unquoted strings; coerceInputValues swaps nulls or unknown enum
    // values for declared property defaults.
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    val resp = json.decodeFromString(SalesPointersResponse.serializer(), body)
    // A body with success false returns an empty list, the same as a non-200 status.
    return if (resp.success) resp.data else emptyList()
}
