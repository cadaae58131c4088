package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * One leave balance row. Every field is optional; missing fields decode to
 * neutral defaults.
 */
@Serializable
data class LeaveBalanceItem(
    val code: String? = null,
    val name: String? = null,
    val category: String? = null,
    val opening: Double = 0.0,
    val accrued: Double = 0.0,
    val availed: Double = 0.0,
    val pending: Double = 0.0,
    val closing: Double = 0.0,
    val available: Double = 0.0,
    val is_paid: Boolean = true,
)
