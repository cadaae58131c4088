package com.velbelix.veltario.shared.network

import com.velbelix.veltario.shared.storage.AuthPreferences
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiClient {
    private var currentUser: UserInfo? = null
    // Known hosts, tried in this order when the current host fails.
    private val DEV_KNOWN_HOSTS = listOf(
        "erp.company.example"
    )
    // Shared HTTP client used for every request.
    private val client = HttpClient { clientConfig() }

    /**
     * Sends a GET to the host's status endpoint.
     * Returns true only when the host answers with HTTP 200 OK.
     */
    suspend fun pingHost(host: String): Boolean {
        val proto = when {
            host.contains("company.example") -> "https"
            else -> "http"
        }
        val path = when {
            host.contains("company.example") -> "api/v1/status"
            else -> "OneERP/public/api/v1/status"
        }
        return try {
            val res = client.get("$proto://$host/$path") {
                timeout {
                    connectTimeoutMillis = 3_000
                    requestTimeoutMillis = 3_500
                    socketTimeoutMillis = 3_500
                }
            }
            res.status == HttpStatusCode.OK
        } catch (e: Exception) { false }
    }

    /**
     * Determines which known host is available, running the checks on the
     * default dispatcher.
     */
    suspend fun detectFastestServer(): String = withContext(Dispatchers.Default) {
        // First known host that answers its status check.
        DEV_KNOWN_HOSTS.firstOrNull { pingHost(it) } ?: DEV_KNOWN_HOSTS.first()
    }

    /**
     * Executes a block with fallback support.
     * If the block fails for the current host, it is retried on each other
     * known host in turn. If all of them fail, the original host is restored
     * and an exception is thrown.
     */
    suspend fun <T> executeWithFallback(block: suspend () -> T): T {
        val initialHost = currentHost
        return try {
            block()
        } catch (e: Exception) {
            var lastException = e
            // Retry the block on each known host except the one that just failed.
            for (fallbackHost in DEV_KNOWN_HOSTS.filter { it != initialHost }) {
                println("ApiClient: Connection to $initialHost failed (${e.message}). Testing failover to $fallbackHost...")
                currentHost = fallbackHost
                try {
                    val result = block()
                    println("ApiClient: Failover to $fallbackHost succeeded")
                    return result
                } catch (fe: Exception) {
                    println("ApiClient: Fallback to $fallbackHost also failed: ${fe.message}")
                    lastException = fe
                }
            }
            // All fallbacks failed. Restore the original host.
            currentHost = initialHost
            throw Exception("Failed to reach servers (${DEV_KNOWN_HOSTS.joinToString(" / ")}): ${e.message ?: lastException.message}")
        }
    }

    /**
     * Logout the current user -> clear token
     */
    fun logout() {
        jwtToken = null
        currentUser = null
        AuthPreferences.token = null
    }

    /**
     * Session validation check.
     * Logs out when no token is stored. If the validation request throws,
     * the session is kept only while a user is already loaded.
     */
    suspend fun validateSession(): Boolean {
        val activeToken = jwtToken ?: AuthPreferences.token
        if (activeToken.isNullOrBlank()) {
            logout()
            return false
        }
        return try {
            executeWithFallback {
                currentUser = validateSessionOn(activeToken)
                true
            }
        } catch (e: Exception) {
            println("ApiClient: validateSession failed: ${e.message}")
            if (currentUser == null) {
                logout()
                false
            } else {
                true
            }
        }
    }

    /**
     * Ensures the user is authenticated by first validating the current session (JWT token).
     * If the token is missing or expired, but "Remember Me" is enabled,
     * it will pull the stored credentials and perform an automatic background login.
     *
     * @return True if the user is successfully authenticated, false otherwise.
     */
    suspend fun ensureAuthenticated(): Boolean {
        // 1. If currentUser is already active, auth is valid
        if (currentUser != null && jwtToken?.isNotBlank() == true) {
            return true
        }

        // 2. Try validating the session / token with API
        val activeToken = jwtToken ?: AuthPreferences.token
        if (!activeToken.isNullOrBlank()) {
            val isValid = validateSession()
            if (isValid && currentUser != null) {
                return true
            }
        }

        // 3. Fallback: "Remember Me" silent sign-in
        val rememberEnabled = AuthPreferences.isRememberUser
        val savedUsername = AuthPreferences.identifier
        val savedPassword = AuthPreferences.password

        if (rememberEnabled && savedUsername.isNotBlank() && savedPassword.isNotBlank()) {
             val id = savedUsername.trim()
             val pwd = savedPassword.trim()
             val loginResponse = login(id, pwd)
             if (loginResponse.success && currentUser != null) {
                 return true
             }
        }

        return false
    }

}
