package com.velbelix.veltario

import androidx.compose.runtime.Composable
import com.velbelix.veltario.shared.theme.VeltaRioTheme

/** The app's root: the screen flow of AppComposables inside the app theme. */
@Composable
fun App() {
    VeltaRioTheme {
        AppComposables.screenFlow()
    }
}
