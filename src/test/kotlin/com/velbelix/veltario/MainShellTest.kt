/*
 * Robolectric UI tests of the signed-in main shell: Home's dashboard and tab cards, the version
 * check and history, the announcement dialog, and the config sync that picks the launcher alias.
 * Each test starts from AppTestSupport.resetApp, then sets stored values such as the host or
 * session, and only then launches MainActivity, so the start reads them. Expected texts are
 * checked with waitForText, and figures are taken from AppTestSupport.server's state or from app
 * storage, so the screen and the server are compared directly.
 */
package com.velbelix.veltario

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.velbelix.veltario.AppTestSupport.exists
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.dynamic.DynamicConfigManager
import com.velbelix.veltario.shared.storage.AppStorage
import com.velbelix.veltario.shared.storage.AuthPreferences
import erpstub.leaveBalances
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @get:Rule val compose = AppTestSupport.composeRule()

    @Before fun setUp() = AppTestSupport.resetApp()

    /** B1, B2: Home shows the server's figures for the signed-in user and the modules the role may open; its cards open the tabs. */
    @Test fun homeShowsDashboardAndOpensTabs() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        // The expected figures are summed over all of employee 101's leave types for this year. If
        // two types have available 5 and 3, and opening plus accrued of 8 and 4, the text must
        // read "8 of 12 days available".
        val balances = AppTestSupport.server.state.leaveBalances(101, LocalDate.now().year)
        // Because this wait must succeed first, the exists checks below run against a dashboard
        // that has already loaded.
        compose.waitForText("${balances.sumOf { it.available }} of ${balances.sumOf { it.opening + it.accrued }} days available")
        assertTrue(compose.exists("Arjun Mehta"))
        assertTrue(compose.exists("2 tasks in progress today"))
        // An employee's role holds neither approvals nor sales (a manager's Approvals: LeaveApprovalsTest).
        assertFalse(compose.exists("Approvals") || compose.exists("Sales Visits"))
        // The Go card may sit below the visible part of Home, so it is scrolled into view before
        // the click.
        compose.onNodeWithText("Go").performScrollTo().performClick()
        compose.waitForText("Return to Overview")
        compose.onNodeWithText("Return to Overview").performClick()
        compose.waitForText("Leave balance")
    }

    /** B3: the version check reports the installed build as current, and history tags it CURRENT. */
    @Test fun versionCheckAndHistoryOnCurrentBuild() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        compose.waitForText("Leave balance")
        // The Version entry is an icon with no text, so it is found by its content description.
        compose.onNode(hasContentDescription("Version")).performClick()
        compose.waitForText("You're running the latest build: v2.6.2 (Build 262)", substring = true)
        assertFalse(compose.exists("Update Now"))
        compose.onNodeWithText("Version History").performClick()
        compose.waitForText("v2.6.0 (Build 260)")
        assertTrue(compose.exists("v2.6.2 (Build 262)"))
        // Exactly one row may carry the CURRENT tag. A count of 0 or 2 fails, even though both
        // builds are listed.
        assertEquals(1, compose.onAllNodes(androidx.compose.ui.test.hasText("CURRENT")).fetchSemanticsNodes().size)
    }

    /** B3: with a newer build on the server, the check offers it. */
    @Test fun versionCheckFindsNewerBuild() {
        // The host is chosen before sign-in and launch, so the version check made at start asks
        // the server that offers a newer build.
        AuthPreferences.selectedHost = AppTestSupport.newerBuildHost
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        compose.waitForText("Update available: v2.7.0 (Build 270)")
        compose.onNodeWithText("Later").performClick()
        // After Later, this waits for the prompt and its Download Update button to close before
        // the Version screen is opened.
        compose.waitUntil(5_000) { !compose.exists("Download Update") }
        compose.onNode(hasContentDescription("Version")).performClick()
        compose.waitForText("New Build Available: v2.7.0 (Build 270)", substring = true)
        compose.waitForText("Update Now")
    }

    /** B4: a new announcement shows until acknowledged, then not again. */
    @Test fun announcementShowsOnce() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        val first = AppTestSupport.launch()
        compose.waitForText("Year-end closing")
        compose.onNodeWithText("Acknowledge").performClick()
        compose.waitForIdle()
        assertFalse(compose.exists("Year-end closing"))
        // Acknowledging stores the announcement's id, here 1, as the last one seen. The relaunch
        // below compares against this stored id.
        assertEquals(1, AuthPreferences.lastSeenAnnouncementId)
        // The first scenario is closed, so the next launch is a fresh start that reads the stored
        // id instead of reusing the old screen.
        first.close()
        AppTestSupport.launch()
        compose.waitForText("Leave balance")
        assertFalse(compose.exists("Year-end closing"))
    }

    /** B6: the config sync caches the server's config and applies the launcher alias. */
    @Test fun configSyncCachesAndAppliesIcon() {
        // No session is stored, so this checks that the config sync runs at launch even before
        // anyone signs in.
        AppTestSupport.launch()
        // The sync's results are written when the stored alias key becomes non-empty, so the
        // checks below wait for that first.
        compose.waitUntil(20_000) { AppStorage.getString("dynamic_active_icon_alias").isNotEmpty() }
        assertEquals(5, DynamicConfigManager.dynamicConfig.value.pointers.size)
        assertTrue(AppStorage.getString("cached_mobile_dynamic_config_json").contains("Year-end closing"))
        val pm = ApplicationProvider.getApplicationContext<android.content.Context>().packageManager
        val alias = ComponentName("com.velbelix.veltario", "com.velbelix.veltario.MainActivityFestival")
        // The festival alias ends up disabled, which shows the server's config chose a different
        // launcher alias.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias))
    }
}
