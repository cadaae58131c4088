package com.velbelix.veltario

/** The value with one decimal, e.g. 4.0 or 3.5. */
fun format1dp(value: Double): String = "%.1f".format(value)
