package com.velbelix.veltario

import android.Manifest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.velbelix.veltario.AppTestSupport.exists
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.face.FaceMatcher
import erpstub.ErpStubServer
import erpstub.FaceProfile
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    @get:Rule val compose = AppTestSupport.composeRule()
    // Each test acts on its own server, so its changes stay out of the other tests.
    private val server = ErpStubServer()
    private val state get() = server.state

    @Before fun setUp() {
        AppTestSupport.resetApp()
        AppTestSupport.useServer(server)
    }

    @After fun tearDown() = server.stop()

    /** The kiosk account's screen, the camera not yet allowed; closed afterwards, which stops the camera. */
    private fun kiosk(block: (ActivityScenario<MainActivity>) -> Unit) {
        AppTestSupport.signedIn("KIOSK-HQ-01", "Kiosk@123")
        AppTestSupport.launch().use {
            // The user answers the start's request first; the kiosk asks for the camera after it.
            AppTestSupport.grantRequested(it)
            compose.waitForText("Head Office Lobby Kiosk")
            block(it)
        }
    }

    private fun enterPin(pin: String) {
        compose.onNode(hasContentDescription("Admin Settings")).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        compose.onNodeWithText("Unlock").performClick()
    }

    /** G1, G2: the scanner asks for the camera; once allowed, the admin registers Priya's face, and back at the scanner her face punches her in. */
    @Test fun registeredFacePunchesTheEmployeeIn() = kiosk { scenario ->
        compose.waitForIdle()
        assertEquals(listOf(Manifest.permission.CAMERA), AppTestSupport.grantRequested(scenario))
        enterPin("4321")
        compose.onNodeWithText("Register Employee Face").performClick()
        compose.waitForText("Face captured")
        compose.waitForText("Arjun Mehta")
        compose.onNode(hasSetTextAction()).performTextInput("Priya")
        compose.waitUntil(20_000) { !compose.exists("Arjun Mehta") }
        compose.onNodeWithText("Priya Nair").performClick()
        compose.onNodeWithText("Register Face for Priya Nair").performScrollTo().performClick()
        compose.waitForText("Face registered for Priya Nair")
        // The kiosk loads the new face after showing the message.
        compose.waitUntil(20_000) { FaceMatcher.getProfileCount() == state.faceProfiles.size }
        compose.onNodeWithText("Back to Scanner").performScrollTo().performClick()
        compose.waitForText(", Priya", substring = true)
        compose.waitForText("${state.faceProfiles.size} faces registered", substring = true)
        val punch = state.todaysPunches(103).last()
        assertEquals("In" to "Kiosk", punch.type to punch.source)
    }

    /** The stand-in camera's frame thread, alive while use cases are bound. */
    private fun cameraOn() = Thread.getAllStackTraces().keys.any { it.name == "camera-frames" }

    /** G2, G4: a wrong PIN keeps the admin menu shut; the right one opens it, and leaving kiosk mode returns to Login and lets the camera go. */
    @Test fun adminPinGuardsTheMenuAndExitReturnsToLogin() = kiosk { scenario ->
        compose.waitForIdle()
        AppTestSupport.grantRequested(scenario)
        compose.waitForIdle()
        compose.waitUntil(20_000) { cameraOn() }
        enterPin("0000")
        compose.waitForText("Incorrect PIN")
        assertFalse(compose.exists("Switch to Personal App"))
        compose.onNodeWithText("Unlock").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("4321")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Switch to Personal App").performClick()
        compose.waitForText("Sign In")
        assertFalse(AuthPreferences.isKioskMode)
        // The activity lives on; the scanner that left it unbinds the camera.
        compose.waitUntil(5_000) { !cameraOn() }
    }

    /** G3: the setup saves a new name, branch and PIN on the server and on the kiosk. */
    @Test fun settingsSaveNameBranchAndPin() = kiosk {
        enterPin("4321")
        compose.onNodeWithText("Kiosk & Office Setup").performClick()
        compose.waitForText("Kiosk Configuration")
        compose.onNode(hasSetTextAction() and hasText("Head Office Lobby Kiosk")).performTextReplacement("Gate 2 Kiosk")
        compose.waitForText("Mumbai Branch")
        compose.onNodeWithText("Mumbai Branch").performClick()
        compose.onNodeWithText("Change Kiosk Admin PIN").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Current PIN *")).performTextInput("4321")
        compose.onNode(hasSetTextAction() and hasText("New PIN *")).performTextInput("9999")
        compose.onNodeWithText("Save Setup").performScrollTo().performClick()
        compose.waitForText("Mumbai Branch •", substring = true)
        compose.waitForText("Gate 2 Kiosk")
        val device = state.kioskDevices.getValue(AuthPreferences.kioskDeviceUid)
        assertEquals(listOf("Gate 2 Kiosk", 2, "9999"), listOf(device.name, device.branchId, device.pin))
        assertEquals("9999", AuthPreferences.kioskAdminPin)
    }

    /** G4: syncing loads the faces registered on the server since the kiosk opened. */
    @Test fun syncUpdatesTheProfileCount() = kiosk {
        val before = state.faceProfiles.size
        compose.waitForText("$before faces registered", substring = true)
        // An embedding of another length, which this kiosk's faces never match.
        state.faceProfiles += FaceProfile(state.nextId(), 104, listOf(1f, 0f, 0f), null, "other", "Other", LocalDateTime.now())
        enterPin("4321")
        compose.onNodeWithText("Sync Faces from Server").performClick()
        compose.waitForText("${before + 1} faces registered", substring = true)
    }
}
