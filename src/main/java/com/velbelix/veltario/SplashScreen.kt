/*
 * Starts restoring the stored session as soon as the splash is first composed, so the restore runs
 * while the video plays; remember keeps that one Deferred across recompositions. When the player
 * calls back, it waits for the restore and picks the next screen: a failed restore goes to Login,
 * otherwise the kiosk flag chooses Kiosk over Main, so kiosk mode is only reached with a restored
 * session.
 */
package com.velbelix.veltario

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.ui.components.SplashVideoPlayer
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Plays the splash while the stored session is restored, then goes to Login, Main or Kiosk. */
@Composable
fun SplashScreen(onNavigate: (AppScreen) -> Unit) {
    val scope = rememberCoroutineScope()
    val session = remember { scope.async { ApiClient.ensureAuthenticated() } }
    SplashVideoPlayer(modifier = Modifier.fillMaxSize()) {
        scope.launch {
            onNavigate(
                when {
                    !session.await() -> AppScreen.Login
                    AuthPreferences.isKioskMode -> AppScreen.Kiosk
                    else -> AppScreen.Main
                }
            )
        }
    }
}
