package com.velbelix.veltario

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velbelix.veltario.AppTestSupport.waitForText
import com.velbelix.veltario.shared.voice.VeltaRioAssistantConversationEngine as Engine
import com.velbelix.veltario.shared.voice.VoiceAssistantEngine
import com.velbelix.veltario.shared.voice.VoiceNavigationState
import com.velbelix.veltario.voice.VoicePromptActivity
import erpstub.ErpStubServer
import erpstub.TimesheetLog
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceAssistantTest {
    @get:Rule val compose = AppTestSupport.composeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    // Each test acts on its own server, so approvals and logged hours stay out of other tests.
    private val server = ErpStubServer()

    @Before fun setUp() {
        AppTestSupport.resetApp()
        AppTestSupport.useServer(server)
        AppTestSupport.allowSpeech()
    }

    @After fun tearDown() {
        server.stop()
        // A broadcast's tab request would otherwise open the next test's Main on Tasks.
        VoiceNavigationState.pendingNavigation.value = null
    }

    private fun logged(taskId: Int) = server.state.timesheetLogs.singleOrNull { it.employeeId == 101 && it.taskId == taskId && it.workDate == LocalDate.now() }

    /** The assist gesture: MainActivity hands the ASSIST intent on, and the voice prompt opens. */
    private fun openVoicePrompt() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_ASSIST))
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(VoicePromptActivity::class.java.name, prompt.component?.className)
        ActivityScenario.launch<VoicePromptActivity>(prompt)
        compose.waitForText("How can I help you today?", substring = true)
    }

    /** Waits for the microphone to listen again, then hears [words]. */
    private fun say(words: String) {
        compose.waitForText("Listening to you...")
        AppTestSupport.hear(words)
    }

    /** H1: asked for today's tasks, the assistant shows and speaks the server's; a direct log saves hours. */
    @Test fun voicePromptListsTasksAndLogsHours() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        openVoicePrompt()
        say("what are my tasks")
        compose.waitForText("1. Leave calendar screen (VeltaRio Mobile App)", substring = true)
        assertTrue(AppTestSupport.spoken().last().startsWith("You have 3 tasks for today. Number 1: Leave calendar screen"))
        say("log 2 hours on code review")
        compose.waitForText("✅ Logged 2.0 hrs for Code review and QA support!", substring = true)
        assertEquals(2.0, logged(502)!!.logged, 0.0)
    }

    /** H1: approving by voice approves the named item only; an unknown name approves nothing. */
    @Test fun approvingByVoiceApprovesTheNamedItem() {
        AppTestSupport.signedIn("S10452", "Manager@123")
        openVoicePrompt()
        say("check approvals")
        compose.waitForText("📋 Pending Approvals (2)", substring = true)
        say("approve Ravi")
        compose.waitForText("Which approval? Say Approve 1, Reject 1, or say Approve all.")
        say("approve Priya")
        compose.waitForText("✅ Approved Timesheet for Priya Nair!", substring = true)
        assertEquals("approved_l1", server.state.timesheetSubmissions.single { it.id == 3001 }.status)
        assertEquals("PENDING", server.state.leaves.single { it.id == 1003 }.status)
    }

    /** H5: a question the assistant has no intent for is answered by the AI at the configured address. */
    @Test fun unknownQuestionReachesTheAi() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        openVoicePrompt()
        say("Who won the cricket match?")
        compose.waitForText("You said: \"Who won the cricket match?\". This is a stand-in answer.")
    }

    /** H2: a log_timesheet link logs the hours, speaks and shows the result, and opens the Tasks tab. */
    @Test fun deepLinkLogsHours() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("veltario://voice?action=log_timesheet&hours=3&task_name=Team%20meetings")).setClass(app, MainActivity::class.java))
        compose.waitForText("Return to Overview")
        assertEquals(3.0, logged(503)!!.logged, 0.0)
        assertEquals("Logged 3.0 hours for Team meetings in VeltaRio.", ShadowToast.getTextOfLatestToast())
        assertEquals("Logged 3.0 hours for Team meetings in VeltaRio.", AppTestSupport.spoken().last())
    }

    /** H2: hours for a task the sheet doesn't hold go to its first row, which keeps today's allocation. */
    @Test fun unmatchedTaskLogsOnTheFirstRowKeepingItsAllocation() = runBlocking {
        AppTestSupport.signedIn("S78626", "Velta@123")
        server.state.timesheetLogs += TimesheetLog(server.state.nextId(), 101, 501, LocalDate.now(), 0, 0.0, allocated = 3.0)
        VoiceAssistantEngine.logTimesheet(1.0, "gardening")
        assertEquals(1.0 to 3.0, logged(501)!!.let { it.logged to it.allocated })
    }

    /** H1: closed while a reply is on its way, the assistant says nothing more and opens no microphone. */
    @Test fun closingWhileThinkingEndsTheConversation() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        val prompt = ActivityScenario.launch<VoicePromptActivity>(Intent(app, VoicePromptActivity::class.java))
        say("what are my tasks")
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The reply may still arrive while the prompt is closing, and be spoken.
        prompt.close()
        val spokenAtClose = AppTestSupport.spoken().size
        // Time for the server's reply, and for the speech watchdog after it.
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(50) }
        assertEquals(spokenAtClose, AppTestSupport.spoken().size)
        assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    /** H3: a LOG_TIMESHEET broadcast logs the hours and posts a notification. */
    @Test fun broadcastLogsHoursAndNotifies() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        app.sendBroadcast(Intent("com.velbelix.veltario.action.LOG_TIMESHEET").setPackage(app.packageName)
            .putExtra("hours", 1.5).putExtra("task_name", "Documentation"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        repeat(200) { if (notifications.allNotifications.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        val extras = notifications.allNotifications.single().extras
        assertEquals("VeltaRio Timesheet Updated", extras.getString("android.title"))
        assertEquals("Logged 1.5 hours for Documentation in VeltaRio.", extras.getString("android.text"))
        assertEquals(1.5, logged(602)!!.logged, 0.0)
    }

    /** H3: the start asks for notifications and the calendar; once allowed, a GET_TASKS broadcast puts the week's tasks on the calendar. */
    @Test fun grantedCalendarGetsTheTasks() {
        AppTestSupport.signedIn("S78626", "Velta@123")
        val calendar = Robolectric.setupContentProvider(TestCalendar::class.java, CalendarContract.AUTHORITY)
        val scenario = AppTestSupport.launch()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            AppTestSupport.grantRequested(scenario))
        app.sendBroadcast(Intent("com.velbelix.veltario.action.GET_TASKS").setPackage(app.packageName))
        val tasks = runBlocking { com.velbelix.veltario.shared.network.ApiClient.getTimesheetMatrix(0) }.data!!.matrix.map { it.title }
        repeat(200) { if (calendar.titles.size < tasks.size) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        assertEquals(tasks, calendar.titles.toList())
    }

    /** The engine's parsing: hours and task numbers in digits or words, project codes and block names. */
    @Test fun conversationParsesHoursIndexesAndCodes() = runBlocking {
        AppTestSupport.signedIn("S78626", "Velta@123")
        Engine.startInitialGreeting()
        // The greeting's own example, before any task is listed.
        assertTrue(Engine.processUserInput("Log 2 hours on Task 1").textToSpeak.startsWith("Logged 2.0 hours for Task 1, Leave calendar screen."))
        assertEquals(2.0, logged(501)!!.logged, 0.0)
        // The "Task 2" chip offered after a save, with the number and the hours in words.
        assertTrue(Engine.processUserInput("task two").textToSpeak.startsWith("Got it, Task 2: Code review and QA support."))
        Engine.processUserInput("one and a half hours")
        assertEquals(1.5, logged(502)!!.logged, 0.0)
        assertTrue(Engine.processUserInput("No, thanks").shouldFinishConversation)
        assertEquals("PRJ-2026-088", Engine.normalizeProjectCode("project 2026 088"))
        assertEquals("PRJ-2026-88", Engine.normalizeProjectCode("2026_88"))
        assertEquals("B07 - Utility Block", Engine.normalizeBlockName("b dash 7 utility"))
    }
}

/** The device's calendar: one visible calendar, and the titles of the events put on it. */
class TestCalendar : android.content.ContentProvider() {
    val titles = java.util.concurrent.CopyOnWriteArrayList<String>()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        android.database.MatrixCursor(arrayOf("_id")).apply {
            if (uri == CalendarContract.Calendars.CONTENT_URI) addRow(arrayOf(1)) else titles.filter { it == args?.get(1) }.forEach { addRow(arrayOf(0)) }
        }
    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri {
        titles += values!!.getAsString(CalendarContract.Events.TITLE)
        return android.content.ContentUris.withAppendedId(uri, titles.size.toLong())
    }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
}
