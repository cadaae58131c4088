/*
 * Defines a serializable record for one configurable action: display text, icon and badge colors,
 * action type and target, optional permission and grade limits, a hero-card flag and sort
 * position.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DynamicActionDto(
    val action_key: String = "",
    val title: String = "",
    val subtitle: String = "",
    val icon_name: String = "task_alt",
    val icon_bg_color: String = "#E0F2FE",
    val icon_tint_color: String = "#0369A1",
    val badge_text: String? = null,
    val badge_bg_color: String = "#EF4444",
    val action_type: String = "navigate_tab",
    val action_target: String = "Home",
    val required_permission: String? = null,
    val min_grade: String? = null,
    val is_hero_card: Boolean = false,
    val sort_order: Int = 0
)
