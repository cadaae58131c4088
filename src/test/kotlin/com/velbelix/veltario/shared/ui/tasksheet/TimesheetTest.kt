package com.velbelix.veltario.shared.ui.tasksheet

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velbelix.veltario.AppTestSupport
import com.velbelix.veltario.AppTestSupport.exists
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.TimesheetSaveEntry
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E1-E3 through Home's tasks "Go" as Arjun Mehta (101), whose manager is Neha Kapoor (102). The seed's week is the current one. */
@RunWith(RobolectricTestRunner::class)
class TimesheetTest {
    @get:Rule val compose = AppTestSupport.composeRule()

    @Before fun setUp() = AppTestSupport.resetApp()

    /** The Monday of the current week, the week the tab opens on. */
    private val monday = LocalDate.now().with(DayOfWeek.MONDAY)

    /** The day the tests log hours on: today, or at a weekend (nothing allocated) the week's Friday. */
    private val logDay = LocalDate.now().let { if (it.dayOfWeek >= DayOfWeek.SATURDAY) monday.plusDays(4) else it }

    private fun week(start: LocalDate) = "$start to ${start.plusDays(6)}"

    /** A day's chip, e.g. "Wed 9". */
    private fun chip(day: LocalDate) = day.format(DateTimeFormatter.ofPattern("EEE d", Locale.US))

    private fun openTasks() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        compose.waitForText("Leave balance")
        compose.onNodeWithText("Go").performScrollTo().performClick()
        compose.waitForText(week(monday))
        compose.waitForText("Leave calendar screen")
    }

    private fun logHours(row: Int, hours: String) {
        if (logDay != LocalDate.now()) compose.onNodeWithText(chip(logDay)).performScrollTo().performClick()
        compose.onAllNodesWithText("Log")[row].performScrollTo().performClick()
        compose.waitForText("Hours worked")
        compose.onNode(hasSetTextAction() and hasText("Hours worked")).performTextReplacement(hours)
    }

    private fun serverLog(taskId: Int) = synchronized(AppTestSupport.server.state) {
        AppTestSupport.server.state.timesheetLogs.single { it.employeeId == 101 && it.taskId == taskId && it.workDate == logDay }
    }

    /** E1: the server's tasks for a day and the week, navigation to the seeded week, and Sync. */
    @Test fun weekShowsServerTasksAndMovesBetweenWeeks() {
        openTasks()
        assertTrue(compose.exists("Code review and QA support") && compose.exists("Team meetings"))
        compose.onNodeWithText("Previous").performClick()
        compose.waitForText(week(monday.minusWeeks(1)))
        compose.onNodeWithText(chip(monday.minusDays(5))).performScrollTo().performClick()
        compose.waitForText("Logged: 3.5h")
        compose.onNodeWithText("Week").performScrollTo().performClick()
        compose.waitForText("Week Total: 19.5h logged / 20.0h alloc")
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.waitForText(week(monday.plusWeeks(1)))
        // Another device logs hours; Sync brings them in.
        check(runBlocking { ApiClient.saveTimesheet(listOf(TimesheetSaveEntry(monday.plusWeeks(1).toString(), "503", 0, 1.5, 1.0))) }.success)
        compose.onNodeWithText("Sync").performClick()
        compose.waitForText("Timesheet synchronized & up to date!")
        compose.waitForText("Week Total: 1.5h logged / 5.0h alloc")
    }

    /** E2: hours within the allocation are saved for today and the row shows them. */
    @Test fun savingHoursChangesServerAndRow() {
        openTasks()
        logHours(0, "3.5")
        assertFalse(compose.exists("Reason for extra hours"))
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Task updated successfully!")
        compose.waitForText("Logged: 3.5h")
        assertEquals(3.5, serverLog(501).logged, 0.0)
    }

    /** E2: hours over the allocation go with the typed reason, and the chosen status with them. */
    @Test fun hoursOverAllocationGoWithReason() {
        openTasks()
        logHours(1, "5")
        compose.onNode(hasSetTextAction() and hasText("Reason for extra hours")).performTextReplacement("Release hotfix")
        compose.onNodeWithText("Under Review").performScrollTo().performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Reason: Release hotfix")
        val log = serverLog(502)
        assertEquals(5.0, log.logged, 0.0)
        assertEquals("Release hotfix", log.reason)
        assertEquals("Under Review", log.statusUpdate)
        assertTrue(compose.exists("Under Review"))
    }

    /** E3: locking a week submits it to the manager's queue and leaves the week read-only. */
    @Test fun lockAndSubmitMakesWeekReadOnly() {
        openTasks()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.waitForText(week(monday.plusWeeks(2)))
        compose.onNodeWithText("Lock & Submit").performClick()
        compose.onNodeWithText("Submit").performClick()
        compose.waitForText("Timesheet week locked and submitted successfully!")
        compose.waitForText("Week locked and submitted")
        assertFalse(compose.exists("Log"))
        val pending = synchronized(AppTestSupport.server.state) {
            AppTestSupport.server.state.timesheetSubmissions.filter { it.approverId == 102 && it.status == "pending_l1" }
        }
        assertTrue(pending.any { it.employeeId == 101 && it.startDate == monday.plusWeeks(2) })
    }
}
