package com.velbelix.veltario.shared.network

import com.velbelix.veltario.shared.storage.AuthPreferences
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object ApiClient {
    const val PROD_HOST = "api.company.example"
    const val DEV_PRIMARY_HOST = "api.company.example"
    const val DEV_SECONDARY_HOST = "api.company.example"
    const val DEV_TERTIARY_HOST = "api.company.example"

    const val PRIMARY_HOST: String = DEV_PRIMARY_HOST
    const val SECONDARY_HOST: String = DEV_SECONDARY_HOST
    const val TERTIARY_HOST: String = DEV_TERTIARY_HOST

    val DEV_KNOWN_HOSTS: List<String> = listOf(
        DEV_PRIMARY_HOST
    )

    val KNOWN_HOSTS: List<String> = DEV_KNOWN_HOSTS

    var currentHost: String
        get() = DEV_PRIMARY_HOST
        set(value) {
            AuthPreferences.selectedHost = DEV_PRIMARY_HOST
        }

    var currentUser: UserInfo? = null
    var isClockedInSession = false
    
    fun setHost(host: String) {
        currentHost = DEV_PRIMARY_HOST
    }


    fun switchServer(): String = DEV_PRIMARY_HOST

    val protocol: String get() = if (currentHost.contains("company.example")) "https" else "http"
    fun getUrl(endpoint: String) = "$protocol://$currentHost/api/v1/${endpoint.trimStart('/')}"
    
    // BASE_URL is dynamic — built from currentHost
    val baseUrl: String get() = "$protocol://$currentHost/api/v1"
    val downloadUrl: String get() = "$protocol://$currentHost/downloads/VeltaRio.apk"

    fun getMediaFullUrl(path: String?): String {
        if (path.isNullOrBlank()) return ""
        // If it's already a full URL, return it
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        
        var cleanPath = path.trimStart('/')
        
        // Remove common prefixes if they exist to prevent duplication
        if (cleanPath.startsWith("VeltaRio/public/")) {
            cleanPath = cleanPath.substringAfter("VeltaRio/public/")
        } else if (cleanPath.startsWith("public/")) {
            cleanPath = cleanPath.substringAfter("public/")
        }
        
        // cleanPath already starts without a leading slash (we trimed it above)
        // If it was originally a path starting with a slash, it's now relative
        // Ensure we have exactly one slash between protocol host and path
        
        return "$protocol://$currentHost/$cleanPath"
    }

    // ── Public settings endpoints ──────────────────────────────────────────

    suspend fun getActiveAnnouncements(placement: String = "mobile"): List<AnnouncementDto> {
        return try {
            val res = client.get(getUrl("announcements/active?placement=$placement")) {
                timeout { requestTimeoutMillis = 6_000 }
            }
            if (res.status == HttpStatusCode.OK) {
                val json = Json { ignoreUnknownKeys = true }
                val parsed = json.decodeFromString<AnnouncementResponse>(res.bodyAsText())
                if (parsed.success) parsed.data else emptyList()
            } else emptyList()
        } catch (_: Throwable) {
            emptyList() // fail silently
        }
    }

    val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = true
                isLenient = true
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 3_500
            socketTimeoutMillis = 15_000
        }
        defaultRequest {
            contentType(ContentType.Application.Json)
            jwtToken?.let {
                header(HttpHeaders.Authorization, "Bearer $it")
            }
        }
    }

    var jwtToken: String?
        get() = AuthPreferences.token ?: null
        set(v) { AuthPreferences.token = v }

    // Remember Me settings
    var rememberedIdentifier: String
        get() = AuthPreferences.identifier
        set(v) { AuthPreferences.identifier = v }

    var rememberedPassword: String
        get() = AuthPreferences.password
        set(v) { AuthPreferences.password = v }

    var isRememberMeChecked: Boolean
        get() = AuthPreferences.isRememberUser
        set(v) { AuthPreferences.isRememberUser = v }

}
