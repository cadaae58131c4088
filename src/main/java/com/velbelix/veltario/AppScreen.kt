/*
 * Names the five screens the app can be on: Splash, Login, ForgotPassword, Main and Kiosk.
 */
package com.velbelix.veltario

enum class AppScreen { Splash, Login, ForgotPassword, Main, Kiosk }
