package com.velbelix.veltario.shared.ui.leave

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velbelix.veltario.AppTestSupport
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.network.ApiClient
import erpstub.ErpState
import erpstub.leaveBalances
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Leaves and Approvals tabs opened from Home. */
@RunWith(RobolectricTestRunner::class)
class LeaveApprovalsTest {
    @get:Rule val compose = AppTestSupport.composeRule()
    private val state = AppTestSupport.server.state
    private val leaves get() = state.leaves

    /** The Monday of the current week; the seed's leaves follow in the next weeks, its Christmas on the next Friday. */
    private val monday = LocalDate.now().with(DayOfWeek.MONDAY)

    /** Arjun's [code] balance on the server for the year the app's Leaves tab asks about. */
    private fun balance(code: String) =
        state.leaveBalances(101, runBlocking { ApiClient.getLeaveSummary() }.year).first { it.type.code == code }

    /** Puts back the seed's leave applications and timesheet submissions, the state these tests change. */
    private fun reseed() {
        val seed = ErpState.load("stubs/server/seed.json")
        leaves.apply { clear(); addAll(seed.leaves) }
        state.timesheetSubmissions.apply { clear(); addAll(seed.timesheetSubmissions) }
    }

    @Before fun setUp() { AppTestSupport.resetApp(); reseed() }

    @After fun tearDown() = reseed()

    /** Signs in and opens the tab behind Home's [card]. */
    private fun open(identifier: String, password: String, card: String) = ApiClient.logout().let {
        AppTestSupport.signedIn(identifier, password)
        // The announcement, which arrives on its own request, moves the cards down: it is waited for before the tap.
        AppTestSupport.launch().also { compose.waitForText("Leave balance"); compose.waitForText("Acknowledge"); click(card) }
    }

    /** D1: Arjun's Leaves tab with the server's balances. */
    private fun openLeaves() = open("S78626", "Velta@123", "Leave balance").also { compose.waitForText("Privilege Leave: ${balance("PL").available} days available") }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    private fun clickBeside(button: String, text: String) = compose.waitForText(text, substring = true).also {
        compose.onNode(hasText(button) and hasAnySibling(hasText(text, substring = true))).performScrollTo().performClick()
    }

    /** D2, D4: the count leaves out a weekend and a holiday; the manager approves; the balance and history follow. */
    @Test fun employeeAppliesAndManagerApproves() {
        val employee = openLeaves()
        val (start, end) = monday.plusDays(10) to monday.plusDays(14)
        // The chips scroll sideways: the field or button after their row is scrolled to first.
        type("Start date (YYYY-MM-DD)", "$start")
        click("Casual Leave")
        type("End date (YYYY-MM-DD)", "$end")
        type("Reason", "Family visit")
        click("Calculate Days")
        click("Priya Nair")
        compose.waitForText("2.0 leave days: 5 calendar days less 2 weekend and 1 holiday days")
        click("Apply")
        compose.waitForText("Casual Leave for 2 days sent to Neha Kapoor")
        compose.waitForText("Casual Leave $start to $end • 2.0 days • PENDING")
        assertEquals(103, leaves.last().handoverColleagueId)
        employee.close()

        val manager = open("S10452", "Manager@123", "Approvals")
        clickBeside("Approve", "Arjun Mehta: Casual Leave $start to $end")
        compose.waitForText("Leave application ${leaves.last().id} approved")
        assertEquals("APPROVED", leaves.last().status)
        manager.close()

        openLeaves()
        val casual = balance("CL")
        compose.waitForText("Opening ${casual.opening} • Accrued ${casual.accrued} • Availed ${casual.availed} • Pending ${casual.pending}")
        compose.waitForText("Casual Leave $start to $end • 2.0 days • APPROVED")
    }

    /** D2: cancelling a pending application gives its days back. */
    @Test fun cancelPendingLeave() {
        openLeaves()
        val dates = "${monday.plusWeeks(2)} to ${monday.plusDays(17)}"
        clickBeside("Cancel", "Privilege Leave $dates • 4.0 days • PENDING")
        compose.waitForText("Privilege Leave $dates • 4.0 days • CANCELLED")
        compose.waitForText("Privilege Leave: ${balance("PL").available} days available")
        assertEquals("CANCELLED", leaves.first { it.id == 1003 }.status)
    }

    /** D3: the team schedule lists this month's leaves. */
    @Test fun teamScheduleListsTheMonth() {
        openLeaves()
        val month = YearMonth.now()
        compose.waitForText("Team Schedule $month")
        val ofMonth = leaves.filter {
            (it.status == "PENDING" || it.status == "APPROVED") &&
                !it.calculation.start.isAfter(month.atEndOfMonth()) && !it.calculation.end.isBefore(month.atDay(1))
        }
        ofMonth.map { "${state.userById(it.employeeId)!!.name}: ${it.leaveTypeCode} ${it.calculation.start} to ${it.calculation.end} (${it.status})" }
            .ifEmpty { listOf("No team leaves this month.") }.forEach { compose.waitForText(it) }
    }

    /** D4: a week below 80% shows its logs and is approved only after the acknowledgement. */
    @Test fun managerApprovesTimesheetBelow80() {
        open("S10452", "Manager@123", "Approvals")
        compose.waitForText("Below 80% utilization")
        clickBeside("Details", "Priya Nair:")
        compose.waitForText("Priya Nair: ${monday.minusWeeks(1)} to ${monday.minusDays(1)}")
        compose.waitForText("${monday.minusWeeks(1)} VeltaRio Mobile App: ", substring = true)
        compose.onNodeWithText("Close").performClick()
        clickBeside("Approve", "Priya Nair:")
        compose.onNodeWithText("Acknowledge and Approve").performClick()
        compose.waitForText("Timesheet 3001 approved_l1")
        assertEquals("approved_l1", state.timesheetSubmissions.first { it.id == 3001 }.status)
    }

    /** D4: the admin may reject a direct report's leave, but not act on a report's report. */
    @Test fun onlyTheDirectManagerMayAct() {
        open("A00001", "Admin@123", "Approvals")
        clickBeside("Reject", "Rohan Verma: Casual Leave")
        compose.waitForText("Leave application 1008 rejected")
        clickBeside("Approve", "Arjun Mehta: Privilege Leave")
        compose.waitForText("Only Neha Kapoor can act on leave application 1003")
        assertEquals("PENDING", leaves.first { it.id == 1003 }.status)
    }
}
