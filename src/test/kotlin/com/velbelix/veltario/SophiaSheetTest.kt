/*
 * Opens the Sophia assistant sheet from the More page and checks its replies against a fresh
 * ErpStubServer for each test. Setup resets the app, points it at that server, allows speech,
 * signs in and launches. It then waits for each screen's text before the next tap, so no click
 * lands on a screen that is not drawn yet. The first test covers a typed question, a chip and a
 * spoken question. The second stops the server before asking, so the sheet shows the connection
 * error.
 */
package com.velbelix.veltario

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velbelix.veltario.AppTestSupport.waitForText
import erpstub.ErpStubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** H4: Sophia's sheet from Main's More page, against the stand-in's assistant. */
@RunWith(RobolectricTestRunner::class)
class SophiaSheetTest {
    @get:Rule val compose = AppTestSupport.composeRule()
    /**
     * JUnit builds a new test instance per test, so each test gets its own server.
     */
    private val server = ErpStubServer()

    @Before fun setUp() {
        AppTestSupport.resetApp()
        AppTestSupport.useServer(server)
        AppTestSupport.allowSpeech()
        AppTestSupport.signedIn("S78626", "Velta@123")
        AppTestSupport.launch()
        // The home screen must have loaded before More can be tapped.
        compose.waitForText("Leave balance")
        compose.onNode(hasContentDescription("More")).performClick()
        compose.waitForText("Ask Sophia")
        compose.onNode(hasText("Ask Sophia")).performClick()
        compose.waitForText("Type your question")
    }

    @After fun tearDown() = server.stop()

    private fun ask(question: String) {
        // onNode needs exactly one match, so the sheet must hold a single editable text field.
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNode(hasContentDescription("Send")).performClick()
    }

    /**
     * The exact text the assistant is expected to answer a question with; it is compared in full
     * on screen and in speech.
     */
    private fun reply(question: String) = "Arjun, you asked: \"$question\". I can only repeat it back for now."

    /** A typed question, a chip and a spoken question: each reply is shown and spoken. */
    @Test fun sheetAnswersTypedAndSpokenQuestions() {
        ask("How many leaves do I have?")
        compose.waitForText(reply("How many leaves do I have?"))
        // Polls for up to 10 seconds until the last spoken line is this reply.
        compose.waitUntil(10_000) { AppTestSupport.spoken().lastOrNull() == reply("How many leaves do I have?") }
        compose.onNode(hasText("Attendance")).performClick()
        compose.waitForText(reply("Attendance"))

        compose.onNode(hasContentDescription("Switch to Voice")).performClick()
        compose.onNode(hasText("Speak")).performClick()
        // The sheet must be listening before hear delivers words, or the words have no recognizer
        // to reach.
        compose.waitForText("Listening...", substring = true)
        AppTestSupport.hear("what is on my plate")
        compose.waitForText(reply("what is on my plate"))
        compose.waitUntil(10_000) { AppTestSupport.spoken().lastOrNull() == reply("what is on my plate") }
    }

    /** With the server gone, the sheet shows the failure instead of a reply. */
    @Test fun serverFailureShowsItsError() {
        server.stop()
        ask("Anyone there?")
        // Matched as a substring because the message goes on after this prefix.
        compose.waitForText("Failed to reach servers", substring = true)
    }
}
