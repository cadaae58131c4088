package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Nothing reads the details yet, so no fields are declared and their keys are ignored.
 */
@Serializable
class TimesheetSubmissionDetailsData
