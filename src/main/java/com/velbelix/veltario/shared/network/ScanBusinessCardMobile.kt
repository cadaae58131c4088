/*
 * Posts a scanned business card's contact fields and optional card image to the mobile scan-card
 * endpoint, then decodes the reply text into a GenericApiResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun scanBusinessCardMobile(
    contactName: String, companyName: String, mobile: String, email: String,
    division: String, designation: String, expoName: String, notes: String, intent: String,
    cardImageBase64: String?
): GenericApiResponse {
    val request = mapOf(
        "contact_person" to contactName,
        "company_name"   to companyName,
        "mobile"         to mobile,
        "email"          to email,
        "division"       to division,
        "designation"    to designation,
        "expo_name"      to expoName,
        "notes"          to notes,
        "intent"         to intent,
        "card_image"     to (cardImageBase64 ?: "")
    )

    val response = ApiClient.client.post(ApiClient.getUrl("mobile/scan-card")) {
        setBody(request)
    }
    val rawText = response.bodyAsText()
    // Ignoring unknown keys lets the reply carry fields GenericApiResponse does not declare, but a
    // malformed body still makes decoding throw.
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString(GenericApiResponse.serializer(), rawText)
}
