/*
 * Holds one banner's text, image, action and background gradient colours, serialized under its
 * snake_case property names.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input missing any key and fills
 * in that default.
 */
@Serializable
data class DynamicBannerDto(
    val title: String = "",
    val subtitle: String = "",
    val badge_text: String = "",
    val image_url: String = "",
    val action_url: String = "",
    val action_type: String = "deeplink",
    val bg_gradient_start: String = "#00332C",
    val bg_gradient_end: String = "#065F46",
    val sort_order: Int = 0
)
