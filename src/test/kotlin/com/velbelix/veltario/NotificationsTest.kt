/*
 * Tests of the notifications page and of BackgroundNotificationWorker. The page test works through
 * the UI as employee 101 and then confirms each change in the server's state. The worker tests
 * skip WorkManager scheduling: they build the worker and call doWork directly, and they count
 * posted notifications through Robolectric's shadow NotificationManager. The worker reads its
 * token and last-seen id from the app's preferences file, so the tests write and read that file
 * themselves.
 */
package com.velbelix.veltario

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.storage.AuthPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val compose = AppTestSupport.composeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = AppTestSupport.resetApp()

    /** B5: the page lists the server's notifications; acknowledging one and marking all read reach the server. */
    @Test fun notificationsPageAcknowledgesAndMarksAllRead() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        // 99 is above the id of the pending announcement, so its dialog stays closed and does not
        // cover the page.
        AuthPreferences.lastSeenAnnouncementId = 99
        AppTestSupport.launch()
        compose.waitForText("Leave balance")
        compose.onNode(hasContentDescription("Notifications")).performClick()
        compose.waitForText("Missed punch")
        // This is a lambda, so each call reads the server's current list instead of a copy taken
        // now.
        val mine = { AppTestSupport.server.state.notificationsOf(101) }
        compose.onAllNodesWithText("Acknowledge").onFirst().performClick()
        // One click ending with two acknowledged items means the server's data already held one
        // acknowledged notification for this user. The assertion below checks the same count on
        // the server.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Acknowledged").fetchSemanticsNodes().size == 2 }
        assertEquals(2, mine().count { it.isAcknowledged })
        compose.onNodeWithText("Mark all as read").performClick()
        // This polls the server until every one of the user's notifications is marked read, not
        // just the visible ones.
        compose.waitUntil(10_000) { mine().all { it.isRead } }
    }

    /** B8: the app schedules the worker; it posts each new unread item once and remembers the newest id. */
    @Test fun workerPostsNewUnreadNotificationsOnce() {
        AppTestSupport.launch()
        // The unique work exists right after launch, which shows the app enqueues it at start
        // without waiting for a sign-in.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("veltario_notifications").get().isNotEmpty())
        AppTestSupport.signedIn("S10452", "Manager@123")
        // The token is copied under the key the worker reads. commit writes synchronously, so the
        // worker sees it on its first run.
        prefs().edit().putString("auth_jwt_token", AuthPreferences.token).commit()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val posted = manager.allNotifications.size
        assertTrue(posted in 1..3)
        // After the run, the stored last-seen id equals the first unread item in the server's list
        // for employee 102.
        assertEquals(
            AppTestSupport.server.state.notificationsOf(102).first { !it.isRead }.id,
            prefs().getInt("last_seen_notification_id", 0)
        )
        // The second run finds nothing beyond the stored id, so the posted count must stay the
        // same.
        runWorker()
        assertEquals(posted, manager.allNotifications.size)
    }

    /** Without a token the server refuses (401): the worker ends quietly and posts nothing. */
    @Test fun workerWithoutTokenPostsNothing() {
        AppTestSupport.launch()
        // The token is cleared after launch, so the worker's request goes out without one, yet
        // doWork still reports success.
        AuthPreferences.token = null
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    /** The app's preferences file as the worker reads it (AppStorage keeps the first test's instance). */
    private fun prefs() = context.getSharedPreferences("veltario_app_preferences", Context.MODE_PRIVATE)

    /**
     * Each call builds a new worker instance and blocks until doWork returns. State carries over
     * between runs only through the preferences file.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<BackgroundNotificationWorker>(context).build().doWork() }
}
