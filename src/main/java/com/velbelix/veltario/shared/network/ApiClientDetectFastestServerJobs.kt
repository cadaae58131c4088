/*
 * Sends a host to a channel only when pinging that host succeeds.
 */
package com.velbelix.veltario.shared.network

import kotlinx.coroutines.channels.Channel

internal suspend fun pingAndOffer(host: String, channel: Channel<String>) {
    // trySend does not suspend, so the host is dropped if the channel is full or closed.
    if (ApiClient.pingHost(host)) channel.trySend(host)
}
