package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Per-stage latencies (ms) and the trace_id of an assistant reply.
 */
@Serializable
data class SophiaTelemetry(
    val trace_id          : String? = null,
    val latency_perception_ms: Int = 0,
    val latency_reasoning_ms : Int = 0,
    val latency_synthesis_ms : Int = 0,
    val latency_total_ms     : Int = 0,
)
