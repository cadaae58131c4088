/*
 * Drives the in-app update flow and reads InAppUpdateController's updateStatus and isModalVisible
 * directly to check its state. Each test resets the app and picks a host before signing in and
 * launching, because the update check runs at launch. Tests either tap the modal's buttons by
 * their text or call controller methods on the UI thread. The cases are a download that ends in an
 * install intent, a forced update that cannot be dismissed, and a failed download followed by a
 * cancelled one.
 */
package com.velbelix.veltario

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velbelix.veltario.AppTestSupport.exists
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.network.AppUpdateData
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.update.InAppUpdateController
import com.velbelix.veltario.shared.update.UpdateStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = AppTestSupport.composeRule()

    @Before fun setUp() = AppTestSupport.resetApp()

    /** B7: a newer build opens the modal; it downloads to disk and hands the package to the installer. */
    @Test fun newerBuildDownloadsAndOpensInstaller() {
        // Set before launch so the startup update check asks this host, which offers build 270.
        AuthPreferences.selectedHost = AppTestSupport.newerBuildHost
        AppTestSupport.signedIn("S78626", "Velta@123")
        val scenario = AppTestSupport.launch()
        compose.waitForText("Update available: v2.7.0 (Build 270)")
        compose.onNodeWithText("Download Update").performClick()
        compose.waitForText("Install")
        // The cast fails unless the status is Downloaded, so this line also checks the state.
        val file = File((InAppUpdateController.updateStatus.value as UpdateStatus.Downloaded).filePath)
        // The whole package must be on disk: 65536 bytes.
        assertEquals(65536L, file.length())
        compose.onNodeWithText("Install").performClick()
        scenario.onActivity { activity ->
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
        }
    }

    /** B7: a forced build offers no "Later", and Back leaves the modal up. */
    @Test fun forcedUpdateCannotBeDismissed() {
        // The minimum required code equals the offered build 270, so the update is forced.
        AuthPreferences.selectedHost = AppTestSupport.newerBuildServer(minRequiredVersionCode = 270)
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        compose.waitForText("Update available: v2.7.0 (Build 270)")
        assertFalse(compose.exists("Later"))
        // Dialog callbacks must run on the UI thread; this is a Back press on the modal.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        compose.waitForIdle()
        assertTrue(InAppUpdateController.isModalVisible.value)
        assertTrue(compose.exists("Download Update"))
    }

    /** A package the server doesn't have ends in Error with Retry; a cancelled download is Available again. */
    @Test fun failedDownloadShowsErrorAndCancelReverts() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        compose.waitForText("Leave balance")
        // The download path is one the server does not serve, so the download fails.
        val missing = AppUpdateData(has_update = true, latest_version = "9.9.9", latest_version_code = 999, download_url = "/downloads/none.apk")
        // Shows the modal for this data directly, with no server check first.
        compose.runOnUiThread { InAppUpdateController.startUpdateFlow(missing) }
        compose.onNodeWithText("Download Update").performClick()
        compose.waitForText("Failed to download in-app package. Please retry.")
        compose.onNodeWithText("Retry").assertExists()
        // Starting and then cancelling inside one UI-thread block means the cancel comes before
        // the download can finish.
        compose.runOnUiThread {
            InAppUpdateController.startDownload(missing)
            InAppUpdateController.cancelDownload()
        }
        // Equality of the wrapped data shows the status went back to Available for the same
        // update.
        assertEquals(UpdateStatus.Available(missing), InAppUpdateController.updateStatus.value)
    }
}
