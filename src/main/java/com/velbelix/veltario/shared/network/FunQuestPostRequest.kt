/*
 * Serializable post payload in which every field except content has a default, and property names
 * serve directly as JSON keys.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class FunQuestPostRequest(
  val content: String,
  val type: String = "text",
  val kudos_to: Int? = null,
  val media_url: String? = null,
  val media_data: String? = null
)
