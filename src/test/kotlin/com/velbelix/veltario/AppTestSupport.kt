package com.velbelix.veltario

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AppStorage
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.update.InAppUpdateController
import com.velbelix.veltario.shared.voice.VoiceAssistantEngine
import erpstub.ErpState
import erpstub.ErpStubServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.test.StandardTestDispatcher

/** The stand-in ERP server for this test JVM, and the app pointed at it as a user would set it. */
object AppTestSupport {
    val server = ErpStubServer()
    val port: Int by lazy { server.start() }
    val host: String get() = "127.0.0.1:$port"

    /** A second server whose seed also lists a newer build than the installed one. */
    val newerBuildHost: String by lazy { newerBuildServer(minRequiredVersionCode = 240) }

    /** A server whose seed also lists build 270, released in the seed's week, which a build below [minRequiredVersionCode] must install. */
    fun newerBuildServer(minRequiredVersionCode: Int): String {
        val seed = kotlinx.serialization.json.Json.parseToJsonElement(File("stubs/server/seed.json").readText()).jsonObject
        val newer = buildJsonObject {
            put("platform", "android"); put("channel", "production"); put("version", "2.7.0"); put("version_code", 270)
            put("min_required_version_code", minRequiredVersionCode); put("release_title", "Faster sync"); put("release_notes", "Quicker timesheet sync.")
            put("release_date", "${ErpState.SEED_WEEK.plusDays(6)}"); put("is_critical", 0); put("package_type", "apk")
        }
        val file = File.createTempFile("seed", ".json")
        file.writeText(JsonObject(seed + ("app_versions" to JsonArray(seed.getValue("app_versions").jsonArray + newer))).toString())
        return "127.0.0.1:${ErpStubServer(file.path).start()}"
    }

    /** Fresh storage, the stand-in server as the known and selected host, no session. */
    fun resetApp() {
        androidApplicationContext = ApplicationProvider.getApplicationContext()
        // The host's part: what the manifest's providers do at start on a device.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        org.robolectric.Robolectric.setupContentProvider(
            org.jetbrains.compose.resources.AndroidContextProvider::class.java,
            "com.velbelix.veltario.resources.AndroidContextProvider"
        )
        AppStorage.clear()
        ApiClient.logout()
        InAppUpdateController.isModalVisible.value = false
        InAppUpdateController.isBannerVisible.value = false
        pointAt(host)
    }

    /** The device: microphone allowed, a speech recognizer installed. */
    fun allowSpeech() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val recognizer = android.content.ComponentName("speech", "Recognizer")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE))
        }
    }

    /** Hears [words] on the recognizer the app started last. */
    fun hear(words: String) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            android.os.Bundle().apply { putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
    }

    /** What the assistant's TextToSpeech said; it is made once per JVM, so maybe in an earlier test. */
    fun spoken(): List<String> {
        val lazy = VoiceAssistantEngine::class.java.getDeclaredField("tts\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        val tts = lazy.value!!.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(lazy.value) as android.speech.tts.TextToSpeech
        return shadowOf(tts).spokenTextList
    }

    /** Points the app at [own], a server of the test's own, so its changes stay out of other tests. */
    fun useServer(own: ErpStubServer) = pointAt("127.0.0.1:${own.start()}")

    /** The known hosts, the AI address and the selected host, all at [target]. */
    private fun pointAt(target: String) {
        System.setProperty("veltario.hosts", target)
        System.setProperty("veltario.ai.url", "http://$target/api/chat/completions")
        AuthPreferences.selectedHost = target
    }

    /** The user grants the activity's last permission request, as the system's dialog answers it; returns what it asked for. */
    fun grantRequested(scenario: ActivityScenario<MainActivity>): List<String> {
        var asked = emptyList<String>()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            asked = request.requestedPermissions.toList()
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            val answer = android.content.Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { android.content.pm.PackageManager.PERMISSION_GRANTED })
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, answer)
        }
        return asked
    }

    /** The screen coroutines of the current test's rule. */
    private var effects = StandardTestDispatcher()

    /**
     * Whenever the test waits for idle, does what a device's main loop would: runs the screen coroutines already due,
     * and applies pending state writes. Compose posts the latter to the main looper, which Robolectric empties between
     * tests; a post so dropped leaves Compose's main dispatcher waiting for it, and no later write is applied.
     */
    private val dueEffects = object : androidx.test.espresso.IdlingResource {
        override fun getName() = "due screen coroutines"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent(); Snapshot.sendApplyNotifications() }
        override fun registerIdleTransitionCallback(callback: androidx.test.espresso.IdlingResource.ResourceCallback?) {}
    }.also { androidx.test.espresso.IdlingRegistry.getInstance().register(it) }

    /**
     * The UI tests' rule: screen coroutines (LaunchedEffect, rememberCoroutineScope) run on the test's main thread,
     * as on a device, not on the thread that ended their request. The test clock runs them as it advances, and each
     * wait for idle runs those already due ([dueEffects]: performScrollTo launches its scroll, then waits for it).
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule(): ComposeTestRule {
        effects = StandardTestDispatcher()
        return createEmptyComposeRule(effectContext = effects)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Signs in through the API as the given seed user, so the app starts on Main. */
    fun signedIn(identifier: String, password: String) {
        check(kotlinx.coroutines.runBlocking { ApiClient.login(identifier, password) }.success)
    }

    /** From Home: More, then Logout. */
    fun ComposeTestRule.logoutFromMain() {
        waitForText("Leave balance")
        onNode(androidx.compose.ui.test.hasContentDescription("More")).performClick()
        waitForText("Logout")
        onNode(hasText("Logout")).performClick()
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 40_000) {
        try {
            waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" not shown; screen: " + onAllNodes(hasText("", substring = true), useUnmergedTree = true)
                .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text) }, e)
        }
    }

    fun SemanticsNodeInteractionsProvider.exists(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /** Draws the activity's window into target/NAME.png (needs @GraphicsMode(NATIVE)). */
    fun snapshot(scenario: ActivityScenario<MainActivity>, name: String) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(android.graphics.Canvas(bitmap))
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
