package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Nothing reads a comment's fields yet, so none are declared and their keys are ignored.
 */
@Serializable
class FunQuestComment
