/*
 * Holds the result of a photo capture: the image as an optional base64 string and bitmap, plus an
 * optional file name, raw text and extracted contact fields, all nullable.
 */
package com.velbelix.veltario.shared.camera

import androidx.compose.ui.graphics.ImageBitmap

data class CapturedPhotoResult(
    val base64: String?,
    val imageBitmap: ImageBitmap?,
    val fileName: String? = null,
    val rawText: String? = null,
    val extractedContactName: String? = null,
    val extractedCompany: String? = null,
    val extractedDesignation: String? = null,
    val extractedPhone: String? = null,
    val extractedEmail: String? = null,
    val extractedCity: String? = null,
    val extractedWebsite: String? = null,
    val extractedDivision: String? = null
)
