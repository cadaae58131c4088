/*
 * Holds one decoded bundle of remote app configuration, which groups the channel, platform, icon
 * choice, splash, theme, content lists, server time and version into nested serializable DTOs.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DynamicConfigData(
    val channel: String = "production",
    val platform: String = "android",
    val active_icon_alias: String = "MainActivityDefault",
    val custom_icon_url: String = "",
    val splash: SplashConfigDto = SplashConfigDto(),
    val theme: ThemeConfigDto = ThemeConfigDto(),
    val categories: List<DynamicCategoryDto> = emptyList(),
    val quick_actions: List<DynamicActionDto> = emptyList(),
    val banners: List<DynamicBannerDto> = emptyList(),
    val pointers: List<DynamicPointerDto> = emptyList(),
    val server_time: String = "",
    val version: String = "2.6.2"
)
