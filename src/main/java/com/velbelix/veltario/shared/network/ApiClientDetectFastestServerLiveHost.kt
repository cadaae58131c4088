/*
 * Waits for the next host from the channel and gives null once the channel is closed.
 */
package com.velbelix.veltario.shared.network

import kotlinx.coroutines.channels.Channel

internal suspend fun receiveLiveHost(channel: Channel<String>) = channel.receiveCatching().getOrNull()
