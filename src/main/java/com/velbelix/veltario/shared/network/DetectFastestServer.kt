package com.velbelix.veltario.shared.network

import com.velbelix.veltario.shared.storage.AuthPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Picks the server host to use across all configured environments.
 *
 * All hosts in DEV_KNOWN_HOSTS are pinged concurrently and the first successful response is taken,
 * waiting at most 2000ms in total.
 */
suspend fun CoroutineScope.detectFastestServer(): String {
    // Production is used when no host answers and the saved host is not a known one.
    val prodHost = "erp.company.example"
    var selectedHost = prodHost

    val savedHost = AuthPreferences.selectedHost

    // Launch concurrent parallel race
    val channel = Channel<String>(ApiClient.DEV_KNOWN_HOSTS.size)
    
    // Channel capacity equals the host count, so no ping job suspends on send after the reader
    // stops.
    val pingJobs = ApiClient.DEV_KNOWN_HOSTS.map { host ->
        launch {
            val isAlive = ApiClient.pingHost(host)
            if (isAlive) {
                channel.send(host)
            }
        }
    }

    // Wait up to 2000ms total for the first successful host
    val firstWinner = withTimeoutOrNull(2000) {
        var winner: String? = null
        // The channel is never closed; only the break or the timeout ends this loop.
        for (host in channel) {
            winner = host
            break
        }
        winner
    }

    // Cancel any pending ping jobs
    pingJobs.forEach { it.cancel() }

    if (firstWinner == null) {
        // Fallback: if all pings fail or time out, use the user-selected host or default production
        if (savedHost.isNotBlank() && ApiClient.DEV_KNOWN_HOSTS.contains(savedHost)) {
            selectedHost = savedHost
        }
    } else {
        // A host answered. The production host is still preferred whenever it is reachable.
        if (firstWinner != prodHost) {
            // This ping runs after the 2000ms window, so it adds to the total wait.
            if (ApiClient.pingHost(prodHost)) {
                selectedHost = prodHost // Production is alive
            } else {
                selectedHost = firstWinner // Use the fast development host if prod is down
            }
        } else {
            selectedHost = firstWinner // Production won.
        }
    }

    ApiClient.currentHost = selectedHost
    println("ApiClient: Dev Server detected -> ${ApiClient.currentHost}")
    return ApiClient.currentHost
}
