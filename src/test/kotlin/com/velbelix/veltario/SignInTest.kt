/*
 * Tests of the Login screen and of session handling. The signIn helper fills the identifier and
 * password fields by their labels and presses Sign In. Each test then checks the screen,
 * AuthPreferences or ApiClient. Several tests store a session, token or host in AuthPreferences
 * before launch, so the start reads them. The cases covered are password sign-in, server error
 * messages, the kiosk account, biometric sign-in, host selection and detection, the reset screen,
 * session restore with logout, and silent sign-in with a rejected token.
 */
package com.velbelix.veltario

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velbelix.veltario.AppTestSupport.exists
import com.velbelix.veltario.AppTestSupport.logoutFromMain
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AuthPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {
    @get:Rule val compose = AppTestSupport.composeRule()

    @Before fun setUp() = AppTestSupport.resetApp()

    /**
     * Both fields are replaced rather than appended to, so a second call on the same screen
     * overwrites the first attempt. The "Remember me" click toggles the box, which starts off in
     * these tests.
     */
    private fun signIn(identifier: String, password: String, rememberMe: Boolean = false) {
        compose.waitForText("Sign In")
        compose.onNode(hasSetTextAction() and hasText("Employee ID or Email")).performTextReplacement(identifier)
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(password)
        if (rememberMe) compose.onNodeWithText("Remember me").performClick()
        compose.onNodeWithText("Sign In").performClick()
    }

    /** A1: the start (the README's start command runs this test) shows Login and leaves a picture. */
    @Test fun startShowsLoginScreen() {
        val scenario = AppTestSupport.launch()
        compose.waitForText("Sign In")
        // The snapshot is saved under the name "start" once Login is showing.
        AppTestSupport.snapshot(scenario, "start")
    }

    /** A2: good password signs in, and with Remember me off the new session keeps its token. */
    @Test fun signInWithPasswordKeepsSession() {
        AppTestSupport.launch()
        signIn("S78626", "Velta@123")
        compose.waitForText("Arjun", substring = true)
        // currentUser holds the signed-in account, so its employee_id must match the identifier
        // that was typed.
        assertEquals("S78626", ApiClient.currentUser?.employee_id)
        assertTrue(runBlocking { ApiClient.validateSession() })
        // With Remember me off, the stored password is empty even though the session and token are
        // kept.
        assertEquals("", AuthPreferences.password)
    }

    @Test fun wrongPasswordAndEmptyFieldShowTheServersMessage() {
        AppTestSupport.launch()
        signIn("S78626", "nope")
        compose.waitForText("Invalid credentials")
        // An empty password still goes through the same flow. The message shown is the server's,
        // and no token is stored after either failure.
        signIn("S78626", "")
        compose.waitForText("Identifier and password are required")
        assertNull(AuthPreferences.token)
    }

    @Test fun kioskAccountLandsOnKiosk() {
        AppTestSupport.launch()
        signIn("KIOSK-HQ-01", "Kiosk@123")
        compose.waitForText("Head Office Lobby Kiosk")
        assertTrue(AuthPreferences.isKioskMode)
        // Kiosk sign-in stores the admin PIN 4321 from the server, the PIN the kiosk tests type to
        // unlock the admin menu.
        assertEquals("4321", AuthPreferences.kioskAdminPin)
    }

    /** A3: saved credentials sign in behind the device's biometric prompt. */
    @Test fun fingerprintSignsInWithSavedCredentials() {
        // Remember and biometric are both set before launch, so the start restores the session.
        // That is why a logout is needed to reach Login with the fingerprint button.
        AuthPreferences.saveSession("S10452", "Manager@123", remember = true, biometric = true)
        AppTestSupport.launch()
        compose.logoutFromMain()
        compose.waitForText("Sign In with Fingerprint")
        compose.onNodeWithText("Sign In with Fingerprint").performClick()
        compose.waitForIdle()
        // Robolectric's shadow completes the open prompt with success, which lets the saved
        // credentials be sent.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForText("Neha", substring = true)
    }

    /** A4: a typed host and detection both point the app at the stand-in server. */
    @Test fun serverHostSettingAndDetection() {
        // .invalid names never resolve, so the app starts pointed at a host it cannot reach.
        AuthPreferences.selectedHost = "unreachable.invalid"
        AppTestSupport.launch()
        compose.waitForText("Sign In")
        compose.onNode(hasSetTextAction() and hasText("Server host")).performScrollTo().performTextInput(AppTestSupport.host)
        compose.onNodeWithText("Use").performScrollTo().performClick()
        // Use stores the typed host, and this polls the stored value until it matches.
        compose.waitUntil(10_000) { AuthPreferences.selectedHost == AppTestSupport.host }
        // Going back to the unreachable host before Detect ensures that the host shown afterwards
        // comes from detection, not from the earlier Use.
        compose.onNode(hasSetTextAction() and hasText("Server host")).performTextReplacement("unreachable.invalid")
        compose.onNodeWithText("Use").performScrollTo().performClick()
        compose.waitForText("Server: unreachable.invalid")
        compose.onNodeWithText("Detect").performScrollTo().performClick()
        compose.waitForText("Server: ${AppTestSupport.host}")
    }

    /** A5: the reset screen checks the address, confirms, and goes back. */
    @Test fun forgotPasswordChecksAddressAndReturns() {
        AppTestSupport.launch()
        compose.waitForText("Forgot Password?")
        compose.onNodeWithText("Forgot Password?").performClick()
        compose.waitForText("Send Reset Link")
        // A text with no @ fails the address check, and the screen stays put with its error
        // message.
        compose.onNode(hasSetTextAction()).performTextInput("not-an-address")
        compose.onNodeWithText("Send Reset Link").performClick()
        compose.waitForText("Please enter a valid email address.")
        compose.onNode(hasSetTextAction()).performTextReplacement("arjun.mehta@veltario.example")
        compose.onNodeWithText("Send Reset Link").performClick()
        compose.waitForText("Reset link requested for arjun.mehta@veltario.example.")
        compose.onNodeWithText("Back to Sign In").performClick()
        compose.waitForText("Sign In")
    }

    /** A6: a stored session is restored at start; logout returns to Login and clears it. */
    @Test fun sessionRestoredAtStartAndLogout() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        compose.waitForText("Leave balance")
        // A restored session skips Login entirely.
        assertFalse(compose.exists("Sign In"))
        compose.logoutFromMain()
        compose.waitForText("Sign In")
        assertNull(AuthPreferences.token)
    }

    /** A6: with Remember me, an expired token is replaced by a silent sign-in. */
    @Test fun rememberMeSignsInSilentlyWhenTokenIsStale() {
        AuthPreferences.saveSession("S78626", "Velta@123", remember = true, biometric = false)
        // The server does not accept this token, so the start has to sign in again with the
        // remembered credentials. That produces a different token.
        AuthPreferences.token = "stale-token"
        AppTestSupport.launch()
        compose.waitForText("Leave balance")
        assertTrue(AuthPreferences.token != "stale-token")
    }
}
