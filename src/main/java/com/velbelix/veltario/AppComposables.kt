/*
 * Holds the app's top-level screen flow and a set of small composable lambdas used as icons,
 * placeholders and labels on the sign-in, password reset, announcement and version screens.
 * screenFlow keeps the current screen in remembered state, starting at Splash, and each screen
 * moves the app on by calling back into that state. Entering Main or Kiosk triggers an update
 * check, and the result is handed to InAppUpdateController. The controller's visibility and status
 * flows then decide whether the update modal is drawn over the screen, and the update banner is
 * drawn whenever Main or Kiosk is showing. Label lambdas take a RowScope receiver, so they can
 * fill any slot that expects row content.
 */
package com.velbelix.veltario

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onPrimary
import com.velbelix.veltario.shared.theme.onPrimaryContainer
import com.velbelix.veltario.shared.theme.onSurface
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.outline
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.update.AppUpdateModal
import com.velbelix.veltario.shared.update.InAppUpdateFloatingBanner
import com.velbelix.veltario.shared.update.InAppUpdateController

/**
 * Each composable is a val of function type rather than a function, so callers can pass it
 * straight in as a slot argument without wrapping it in a lambda.
 */
object AppComposables {

    /**
     * All navigation state lives in remembered locals here, so it survives recomposition but
     * starts over at Splash if this lambda leaves the composition.
     */
    internal val screenFlow: @Composable () -> Unit = {
        var currentScreen by remember {
            // Splash is always the first screen, and only SplashScreen's callback chooses the
            // screen that follows it.
            mutableStateOf(AppScreen.Splash)
        }

        var appUpdateData by remember {
            // Holds the last update the check found. The modal falls back to it when the
            // controller status carries no update data, and dismissing the modal clears it.
            mutableStateOf<com.velbelix.veltario.shared.network.AppUpdateData?>(null)
        }
        val isModalVisible by InAppUpdateController.isModalVisible.collectAsState()
        val updateStatus by InAppUpdateController.updateStatus.collectAsState()

        LaunchedEffect(Unit) {
            // Keyed on Unit, so the config sync runs once each time this enters the composition
            // and is not restarted by screen changes.
            com.velbelix.veltario.shared.dynamic.DynamicConfigManager.syncConfig()
        }

        LaunchedEffect(currentScreen) {
            // Check for app updates on Main or Kiosk screens
            if (currentScreen == AppScreen.Main || currentScreen == AppScreen.Kiosk) {
                // This effect is keyed on currentScreen, so it restarts on every screen change.
                // Going Main to Login to Main checks again, and leaving a screen cancels the
                // effect's coroutine. The installed version code is what the server compares
                // against.
                val updateRes = com.velbelix.veltario.shared.network.ApiClient.checkAppUpdate(
                    com.velbelix.veltario.shared.network.ApiClient.APP_VERSION_CODE
                )
                // The "== true" treats a null data object or null flag as no update. A failed call
                // or a negative answer leaves appUpdateData untouched, so an update found earlier
                // is still kept.
                if (updateRes.success && updateRes.data?.has_update == true) {
                    // The update is stored locally before the controller is started, so the modal
                    // has fallback data even if the controller's status does not carry any.
                    appUpdateData = updateRes.data
                    InAppUpdateController.startUpdateFlow(updateRes.data)
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Crossfades screens over 600 ms. During the fade, both the old and the new screen are
            // composed, so the outgoing one keeps running briefly.
            AnimatedContent(
                targetState = currentScreen,
                transitionSpec = {
                    fadeIn(animationSpec = tween(600)) togetherWith fadeOut(animationSpec = tween(600))
                },
                label = "screen_transition"
            ) { screen ->
                when (screen) {
                    AppScreen.Splash -> {
                        // The splash picks its own target, so any AppScreen value may follow it,
                        // including Main or Kiosk without going through Login.
                        SplashScreen { targetScreen -> currentScreen = targetScreen }
                    }
                    AppScreen.Login -> {
                        // The kiosk flag is read when login succeeds, not when this screen is
                        // composed, so it must be set before onLoginSuccess is called.
                        LoginScreen(
                            onLoginSuccess = { 
                                if (com.velbelix.veltario.shared.storage.AuthPreferences.isKioskMode) {
                                    currentScreen = AppScreen.Kiosk
                                } else {
                                    currentScreen = AppScreen.Main
                                }
                            },
                            onForgotPasswordClick = { currentScreen = AppScreen.ForgotPassword }
                        )
                    }
                    AppScreen.ForgotPassword -> {
                        // The reset screen can only lead back to Login.
                        ForgotPasswordScreen(
                            onBackToLogin = { currentScreen = AppScreen.Login }
                        )
                    }
                    AppScreen.Main -> {
                        // Logout runs before the screen switch, so Login is shown only after
                        // ApiClient has been told to log out.
                        MainAppScreen(onLogout = {
                            com.velbelix.veltario.shared.network.ApiClient.logout()
                            currentScreen = AppScreen.Login
                        })
                    }
                    AppScreen.Kiosk -> {
                        // The kiosk flag is cleared before returning to Login. Without that, the
                        // next successful login would route straight back into Kiosk.
                        com.velbelix.veltario.shared.ui.kiosk.KioskAttendanceScreen(
                            onExitKiosk = {
                                com.velbelix.veltario.shared.storage.AuthPreferences.isKioskMode = false
                                currentScreen = AppScreen.Login
                            }
                        )
                    }
                }
            }
            
            // Handle Update Modal display
            if (isModalVisible && (currentScreen == AppScreen.Main || currentScreen == AppScreen.Kiosk)) {
                // The modal is shown only on Main or Kiosk, even when the controller reports it as
                // visible, and it is declared after AnimatedContent so it draws above the screen.
                // Each listed status brings its own updateData, and any other status falls back to
                // appUpdateData. For example, while the status is Downloading, the modal still has
                // data after a dismiss has set appUpdateData to null.
                val activeUpdate = when (val s = updateStatus) {
                    is com.velbelix.veltario.shared.update.UpdateStatus.Available -> s.updateData
                    is com.velbelix.veltario.shared.update.UpdateStatus.Downloading -> s.updateData
                    is com.velbelix.veltario.shared.update.UpdateStatus.Downloaded -> s.updateData
                    is com.velbelix.veltario.shared.update.UpdateStatus.Installing -> s.updateData
                    is com.velbelix.veltario.shared.update.UpdateStatus.Error -> s.updateData
                    else -> appUpdateData
                }
                // A null update hides the modal even while isModalVisible is true, for example
                // when the status carries no data and the local copy was cleared.
                if (activeUpdate != null) {
                    // Dismissing sends the flow to the background and drops the local copy. After
                    // that, only a status that carries its own data can bring the modal back.
                    AppUpdateModal(
                        updateData = activeUpdate,
                        onDismiss = {
                            InAppUpdateController.dismissModalToBackground()
                            appUpdateData = null
                        }
                    )
                }
            }
            
            // Floating update banner on Main or Kiosk screens
            if (currentScreen == AppScreen.Main || currentScreen == AppScreen.Kiosk) {
                // Declared last in the Box, so it draws above the screen content. It sits
                // bottom-centre, lifted 72 dp from the bottom edge.
                InAppUpdateFloatingBanner(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 72.dp)
                )
            }
        }
    }

    /**
     * The dot colour and the server text are constants, and nothing here reads which server
     * ApiClient actually talks to.
     */
    internal val serverBadge: @Composable () -> Unit = {
        // Server indicator badge
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before background so the fill is cut to the circle. In the reverse order,
            // the 7 dp square would be painted in full.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF34D399))
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "Production Server • erp.acme.example",
                color = Color(0xFFE6FFFA),
                style = appTypography.labelSmall.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }

    /**
     * Hint text drawn in the theme's outline colour so it reads as a placeholder rather than
     * entered text.
     */
    internal val identifierPlaceholder: @Composable () -> Unit = {
        Text("e.g. S78626 or user@company.example", color = outline)
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val identifierIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Person, contentDescription = null, tint = primary)
    }

    internal val passwordPlaceholder: @Composable () -> Unit = {
        Text("••••••••••••", color = outline)
    }

    /**
     * Decorative like identifierIcon, tinted with the theme primary colour.
     */
    internal val passwordIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Lock, contentDescription = null, tint = primary)
    }


    /**
     * The RowScope receiver lets this be passed directly as row content.
     */
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Forgot Password?",
            color = primary,
            style = appTypography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }

    /**
     * A 22 dp icon and a 10 dp spacer before the text. The icon carries its own description, so
     * accessibility services announce it separately from the text.
     */
    internal val fingerprintSignInLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Fingerprint,
            contentDescription = "Fingerprint Login",
            modifier = Modifier.size(22.dp),
            tint = primary
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "Sign In with Fingerprint",
            color = onSurface,
            style = appTypography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /**
     * This arrow is not auto-mirrored, so it does not flip in right-to-left layouts, unlike the
     * one in subPageBackIcon.
     */
    internal val forgotPasswordBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ArrowBack,
            contentDescription = "Back",
            tint = onSurface
        )
    }

    /**
     * No colour is given, unlike the other placeholders, so this takes whatever text colour the
     * surrounding field supplies.
     */
    internal val resetEmailPlaceholder: @Composable () -> Unit = {
        Text("e.g. user@acme.example")
    }

    /**
     * Decorative email icon in the primary colour.
     */
    internal val resetEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Email, contentDescription = null, tint = primary)
    }


    /**
     * Drawn in onPrimary, so it is readable only when the caller places it on a primary-coloured
     * container.
     */
    internal val sendResetLinkLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Send Reset Link",
            color = onPrimary,
            style = appTypography.bodyMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /**
     * Primary-coloured text, intended for a container that is not primary-coloured.
     */
    internal val backToSignInLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Back to Sign In",
            color = primary,
            style = appTypography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }

    /**
     * Auto-mirrored, so the arrow flips in right-to-left layouts. It is sized at 20 dp.
     */
    internal val subPageBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(20.dp),
            tint = onSurface
        )
    }

    /**
     * Tinted onPrimaryContainer and sized 14 dp, so it matches a primary-container background.
     */
    internal val announcementDismissIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.size(14.dp),
            tint = onPrimaryContainer
        )
    }

    /**
     * Uses a fixed white colour rather than a theme colour, so it depends on the caller's
     * background being dark enough.
     */
    internal val acknowledgeLabel: @Composable RowScope.() -> Unit = {
        Text("Acknowledge", color = Color.White, fontWeight = FontWeight.SemiBold)
    }

    /**
     * An 18 dp close icon in onSurfaceVariant, described as "Close" for accessibility.
     */
    internal val versionCheckCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = "Close", modifier = Modifier.size(18.dp), tint = onSurfaceVariant)
    }

    /**
     * Shows the same APP_VERSION_CODE that the update check sends, so the build on this card is
     * the one the server compares. For example, a version name of 1.4 shows as "v1.4".
     */
    internal val installedVersionCard: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name and the version label stack vertically on the left side of the row.
            Column {
                Text("Installed Version", color = onSurfaceVariant, style = appTypography.labelSmall.copy(fontSize = 11.sp))
                Text(
                    "v${com.velbelix.veltario.shared.network.ApiClient.APP_VERSION_NAME}",
                    color = primary,
                    style = appTypography.titleMedium.copy(fontWeight = FontWeight.Black)
                )
            }
            // The build chip is a primary-coloured rounded surface with white text inside.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = primary,
                modifier = Modifier.padding(2.dp)
            ) {
                Text(
                    "BUILD ${com.velbelix.veltario.shared.network.ApiClient.APP_VERSION_CODE}",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = appTypography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.ExtraBold),
                    color = Color.White
                )
            }
        }
    }

    /**
     * Same chip text and style as the one inside installedVersionCard, so a change to one may need the
     * other.
     */
    internal val historyBuildChip: @Composable () -> Unit = {
        Text(
            "BUILD ${com.velbelix.veltario.shared.network.ApiClient.APP_VERSION_CODE}",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = appTypography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.ExtraBold),
            color = Color.White
        )
    }

    /**
     * Same content as historyCloseLabel. The two are kept as separate vals, so changing one does
     * not change the other.
     */
    internal val versionCheckCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close", style = appTypography.labelSmall)
    }

    /**
     * The icon is decorative, since the text already names the action.
     */
    internal val updateNowLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Download, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Update Now", style = appTypography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }

    /**
     * The text is white at 9 sp and draws no background of its own, so the caller must supply a
     * coloured container.
     */
    internal val currentVersionTag: @Composable () -> Unit = {
        Text(
            "CURRENT",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            style = appTypography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
        )
    }

    /**
     * Plain "Close" text in labelSmall with no colour set, so it inherits the surrounding content
     * colour.
     */
    internal val historyCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close", style = appTypography.labelSmall)
    }

    /**
     * A 16 dp decorative icon and a 6 dp gap before bold text, matching updateNowLabel's layout.
     */
    internal val refreshHistoryLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Refresh History", style = appTypography.labelSmall.copy(fontWeight = FontWeight.Bold))
    }

    /**
     * Auto-mirrored arrow, with an 8 dp gap that is wider than the 6 dp used by the other icon
     * labels.
     */
    internal val returnToOverviewLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text("Return to Overview", fontWeight = FontWeight.Bold)
    }

}
