package com.velbelix.veltario

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.velbelix.veltario.AppTestSupport.exists
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.network.ApiClient
import erpstub.Regularization
import erpstub.dayAttendance
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    @get:Rule val compose = AppTestSupport.composeRule()
    /**
     * Being a getter, this reads server.state anew on every use.
     */
    private val state get() = AppTestSupport.server.state

    @Before fun setUp() = AppTestSupport.resetApp()

    /** The Monday of the current week: the seed's Monday, on which Arjun clocked in and not out. */
    private val monday = LocalDate.now().with(DayOfWeek.MONDAY)

    /**
     * Signing in before launch makes the app open on Home. The scenario is returned so a test can
     * close it before signing in as another user.
     */
    private fun openTracker(identifier: String, password: String) = AppTestSupport.run {
        signedIn(identifier, password)
        launch().also {
            compose.waitForText("Leave balance")
            compose.onNodeWithText("Attendance").performClick()
            compose.waitForText("Request Regularization")
        }
    }

    /**
     * Scrolls first, because the target may sit below the visible part of the scrolling screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** C1: clock in then out with the device location; both times show on the Tracker and on Home. Rohan has no seeded punch this week. */
    @Test fun clockInAndOutShowsBothTimes() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Grants fine location and plants a GPS fix, so Clock In has a last known location to
        // send.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.52; longitude = 73.85 })
        openTracker("S65231", "Velta@123")
        click("Clock In")
        compose.waitForText("Clocked in")
        click("Clock Out")
        compose.waitForText("Clocked out")
        // Takes the first two punches the server recorded today for 104, the in punch and then the
        // out punch.
        val (punchIn, punchOut) = state.todaysPunches(104)
        assertEquals(18.52, punchIn.latitude!!, 0.0)
        val seconds = DateTimeFormatter.ofPattern("HH:mm:ss")
        // The Tracker row shows times with seconds, for example 09:05:30.
        compose.waitForText("In ${punchIn.at.format(seconds)}  Out ${punchOut.at.format(seconds)}", substring = true)
        compose.onNodeWithText("Return to Overview").performClick()
        val clock = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
        // Home shows the same punches in US 12-hour form, so 09:05:30 appears as 09:05 AM.
        compose.waitForText("In ${punchIn.at.format(clock)}  •  Out ${punchOut.at.format(clock)}")
    }

    /** C1 branches: without a location the punch goes out bare; a server refusal is shown. */
    @Test fun punchWithoutLocationAndRefused() {
        openTracker("S78990", "Velta@123")
        click("Clock In")
        compose.waitForText("Clocked in")
        // This test grants no location, so the recorded punch carries no latitude.
        assertNull(state.todaysPunches(103).single().latitude)
        // With the signed-in user's id set to 999, the next punch names an id that the server
        // answers with HTTP 404.
        ApiClient.currentUser = ApiClient.currentUser!!.copy(id = 999)
        click("Clock Out")
        compose.waitForText("HTTP 404")
        assertEquals(1, state.todaysPunches(103).size)
    }

    /** C2: the Tracker shows the month the server computed, and switches months. */
    @Test fun dashboardShowsServerMonth() {
        openTracker("S78626", "Velta@123")
        val month = YearMonth.now()
        // Checks the current month, then taps < and checks the month before. The expected counts
        // come from the server's own per-day results for 101.
        for (m in listOf(month, month.minusMonths(1))) {
            compose.waitForText(m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)))
            val days = (1..m.lengthOfMonth()).map { state.dayAttendance(101, m.atDay(it)) }
            compose.waitForText("Absent: ${days.count { it.status == "Absent" }}")
            // Each status is matched in label form: "ABSENT" with 3 days must appear as "Absent:
            // 3".
            days.groupingBy { it.status }.eachCount().forEach { (status, count) ->
                assertTrue(status, compose.exists("${status.lowercase().replaceFirstChar { it.uppercase() }}: $count"))
            }
            // Only days that have punches are expected as rows, written as the date, two spaces
            // and the status.
            days.filter { it.punches.isNotEmpty() }.forEach { assertTrue(compose.exists("${it.date}  ${it.status}")) }
            click("<")
        }
    }

    /** C3: an employee's request (refused first for a bad time) is approved by the manager and the day changes. */
    @Test fun regularizationApprovedByManager() {
        val employee = openTracker("S78626", "Velta@123")
        click("Request Regularization")
        // "9.40" is not in HH:mm form, so the first Submit is refused with the server's validation
        // message.
        listOf("Date (YYYY-MM-DD)" to "$monday", "In time (HH:mm)" to "9.40", "Out time (HH:mm)" to "18:30", "Reason" to "Forgot to punch out")
            .forEach { (label, value) -> compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value) }
        compose.onNodeWithText("Submit").performClick()
        compose.waitForText("in_time must be a time HH:mm")
        // Replacement rather than input, so the field ends up holding 09:40 and not the old text
        // with 09:40 appended.
        compose.onNode(hasSetTextAction() and hasText("In time (HH:mm)")).performTextReplacement("09:40")
        compose.onNodeWithText("Submit").performClick()
        compose.waitForText("Regularization request for $monday sent to Neha Kapoor")
        compose.waitForText("Awaiting Neha Kapoor", substring = true)
        // Closes the employee's activity before the manager's activity is launched.
        employee.close()

        openTracker("S10452", "Manager@123")
        compose.waitForText("Arjun Mehta (S78626)  $monday")
        click("Approve")
        compose.waitForText("approved successfully!", substring = true)
        val day = state.dayAttendance(101, monday)
        // Approval marks the day Present and stores the requested out time with seconds.
        assertEquals("Present" to "18:30:00", day.status to day.checkOut)
    }

    /** C3: a failed reject keeps the prompt and its remark; the retry rejects. */
    @Test fun rejectKeepsPromptOpenOnFailure() {
        // A pending request inserted straight into server state, dated the Wednesday before
        // monday.
        val request = Regularization(state.nextId(), 103, monday.minusDays(5), null, null, "Missed Punch", "Left early", 102, LocalDateTime.now())
        state.regularizations += request
        openTracker("S10452", "Manager@123")
        click("Reject")
        compose.onNode(hasSetTextAction() and hasText("Remarks")).performTextInput("Not on site")
        // The status changes after the prompt has opened, so the server refuses the reject while
        // the prompt and its typed remark stay on screen.
        request.status = "Approved"
        compose.onNodeWithText("Confirm Reject").performClick()
        compose.waitForText("Regularization ${request.id} is already approved")
        assertTrue(compose.exists("Reject Request #${request.id}") && compose.exists("Not on site"))
        // With the status back to Pending, retrying from the same open prompt succeeds, and the
        // prompt closes.
        request.status = "Pending"
        compose.onNodeWithText("Confirm Reject").performClick()
        compose.waitForText("Request #${request.id} has been rejected.")
        assertTrue(!compose.exists("Reject Request #${request.id}"))
        assertEquals("Rejected" to "Not on site", request.status to request.managerRemarks)
    }
}
