/*
 * Lists the kiosk's two sub-screens, attendance and face registration.
 */
package com.velbelix.veltario.shared.ui.kiosk

enum class KioskSubScreen {
    Attendance,
    RegisterFace
}
