// Stands in for ML Kit's InputImage (com.google.mlkit:vision-common), which is not served here: a
// camera frame or a bitmap with its rotation, sized upright as the detector sees it.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(val mediaImage: Image?, val bitmap: Bitmap?, val rotationDegrees: Int) {
    val width: Int get() = if (rotationDegrees % 180 == 0) mediaImage!!.width else mediaImage!!.height
    val height: Int get() = if (rotationDegrees % 180 == 0) mediaImage!!.height else mediaImage!!.width

    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = InputImage(image, null, rotationDegrees)

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(null, bitmap, rotationDegrees)
    }
}
