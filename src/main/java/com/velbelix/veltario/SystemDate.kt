package com.velbelix.veltario

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today's weekday, e.g. "Wednesday". */
fun getFormattedSystemDay(): String = SimpleDateFormat("EEEE", Locale.getDefault()).format(Date())

/** Today's short date, e.g. "16 Dec". */
fun getFormattedSystemShortDate(): String = SimpleDateFormat("dd MMM", Locale.getDefault()).format(Date())
