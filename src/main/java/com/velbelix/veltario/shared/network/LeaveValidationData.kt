package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * The validation block of a leave calculation. Nothing reads its fields, so none are declared
 * and its keys are ignored.
 */
@Serializable
class LeaveValidationData
