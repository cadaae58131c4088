package com.velbelix.veltario

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.storage.AppStorage
import com.velbelix.veltario.shared.storage.AuthPreferences
import erpstub.ErpStubServer
import java.io.File

/** The stand-in ERP server for this test JVM, and the app pointed at it as a user would set it. */
object AppTestSupport {
    val port: Int by lazy { ErpStubServer().start() }
    val host: String get() = "127.0.0.1:$port"

    /** Fresh storage, the stand-in server as the known and selected host, no session. */
    fun resetApp() {
        androidApplicationContext = ApplicationProvider.getApplicationContext()
        System.setProperty("veltario.hosts", host)
        AppStorage.clear()
        ApiClient.logout()
        AuthPreferences.selectedHost = host
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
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
