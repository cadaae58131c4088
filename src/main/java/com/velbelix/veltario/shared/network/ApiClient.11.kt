package com.velbelix.veltario.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ApiClient {
    // Backend base URL; when null or blank, backend calls fail and return their fallback values.
    private val BACKEND_URL: String? = null

    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                prettyPrint = true
                // Nulls or unknown enum values for fields that have defaults fall back to those
                // defaults instead of failing decoding.
                coerceInputValues = true
            })
        }
        install(Auth) {
            bearer {
                loadTokens {
                    // With no session token, an empty access token is loaded, and no refresh token
                    // is ever available.
                    BearerTokens(
                        accessToken = SessionManager.getAuthToken() ?: "",
                        refreshToken = ""
                    )
                }
            }
        }
        defaultRequest {
            // With no base URL set, nothing is applied here, so each call checks for a blank URL
            // itself before building its path.
            BACKEND_URL?.let { url(it) }
        }
    }

    suspend fun getDynamicConfig(platform: String = "android", channel: String = getAPP_BUILD_CHANNEL()): DynamicConfigResponse {
        return try {
            executeWithFallback {
                val response: DynamicConfigResponse = client.get {
                    url {
                        // Throwing inside the URL builder aborts the request before it is sent,
                        // and the outer catch turns it into this method's fallback value.
                        if (BACKEND_URL.isNullOrBlank()) {
                            throw Exception("Mock mode enabled - no backend URL")
                        }
                        appendPathSegments("api", "v1", "config", "dynamic", "leaves")
                        parameters.append("client", platform)
                        parameters.append("channel", channel)
                    }
                }.body()
                response
            }
        } catch (e: Exception) {
            println("ApiClient: getDynamicConfig error: ${e.message}")
            DynamicConfigResponse(false, error = e.message)
        }
    }

    suspend fun getSalesPointers(division: String? = null, channel: String = getAPP_BUILD_CHANNEL()): List<DynamicPointerDto> {
        return try {
            executeWithFallback {
                val response: SalesPointersResponse = client.get {
                    url {
                        if (BACKEND_URL.isNullOrBlank()) {
                            throw Exception("Mock mode enabled - no backend URL")
                        }
                        appendPathSegments("api", "v1", "sales", "access")
                        parameters.append("channel", channel)
                        division?.let { parameters.append("division", it) }
                    }
                }.body()
                // A missing data block or list gives the same empty list as a failed call.
                response.data?.salesPointers ?: emptyList()
            }
        } catch (e: Exception) {
            println("ApiClient: getSalesPointers error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Sends the query to the local chat completions endpoint and returns the trimmed
     * content of the first choice's message, or null on any failure.
     */
    suspend fun queryAI(userQuery: String): String? {
        return try {
            // Sanitize query to ensure valid JSON format
            val sanitizedQuery = userQuery
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ")

            val requestBody = "{\"model\":\"qwen2.5:1.5b\",\"messages\":[{\"role\":\"user\",\"content\":\"$sanitizedQuery\"}],\"stream\":false}"

            // Query the chat completions endpoint using client
            val response: HttpResponse = client.post("http://192.168.0.25:7000/api/chat/completions") {
                header("Authorization", "Bearer YOUR_API_KEY")
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
            // Only exactly 200 is treated as success, so any other status, including other 2xx
            // codes, returns null.
            if (response.status == HttpStatusCode.OK) {
                val responseBodyText = response.bodyAsText()
                val jsonConfig = Json { ignoreUnknownKeys = true }
                val jsonElement = jsonConfig.parseToJsonElement(responseBodyText)
                val choices = jsonElement.jsonObject["choices"]?.jsonArray
                val firstMessage = choices?.firstOrNull()?.jsonObject?.get("message")?.jsonObject
                // If the choices array, the first choice's message or its content is missing, the
                // result is null. A non-object or non-primitive value throws, and the catch also
                // maps that to null.
                firstMessage?.get("content")?.jsonPrimitive?.content?.trim()
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun processSophiaAssistant(
        rawInput: String,
        persona: String = "TEAMMATE",
        activeScreen: String = "HOME",
        modality: String = "VOICE"
    ): SophiaProcessResponse {
        return try {
            executeWithFallback {
                val response: SophiaProcessResponse = client.post {
                    url {
                        if (BACKEND_URL.isNullOrBlank()) {
                            throw Exception("Mock mode enabled - no backend URL")
                        }
                        appendPathSegments("api", "v1", "nexus", "assistant", "process")
                    }
                    contentType(ContentType.Application.Json)
                    setBody(SophiaProcessRequestDto(
                        raw_text = rawInput,
                        persona = persona,
                        active_screen = activeScreen,
                        modality = modality,
                        actor_id = SessionManager.getActorId() ?: "EMP-1001"
                    ))
                }.body()
                response
            }
        } catch (e: Exception) {
            println("ApiClient: processSophiaAssistant error: ${e.message}")
            // When the exception has no message, a generic text is used so the error field is
            // never null.
            SophiaProcessResponse(false, error = e.message ?: "Assistant request failed")
        }
    }

}
