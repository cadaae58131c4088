/*
 * Tests of sales visits and business-card scanning, run as the sales account whose role opens
 * Sales Visits. The UI tests go from Home into the Sales Visits tab and fill forms by their field
 * labels. The card test draws a card with AWT, turns it into an Android Bitmap, and answers both
 * the camera permission and the image-capture intent through Robolectric shadows, then waits for
 * OCR to fill the lead form. Two tests skip the UI: one calls ApiClient.logSalesVisit and checks
 * the server's lists, and one calls CameraCaptureBridge.parseCardDetails on plain text. Native
 * graphics mode lets BitmapFactory decode real PNG bytes.
 */
package com.velbelix.veltario

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velbelix.veltario.AppTestSupport.waitForText
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import javax.imageio.ImageIO
import com.velbelix.veltario.shared.camera.CameraCaptureBridge
import com.velbelix.veltario.shared.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SalesVisitTest {
    @get:Rule val compose = AppTestSupport.composeRule()

    @Before fun setUp() {
        // The app is reset before the session is stored, so the reset cannot wipe the sign-in.
        AppTestSupport.resetApp()
        // The sales executive, whose role holds mobile.sales.
        AppTestSupport.signedIn("S65231", "Velta@123")
    }

    /**
     * A field is matched by its label together with its edit action, then scrolled into view, and
     * its whole text is replaced, so calling this twice on one field leaves only the last value.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /**
     * This waits for Home's leave figure before opening the tab, then waits for the Log Visit
     * form, so callers can start typing right away.
     */
    private fun openVisits() {
        compose.waitForText("Leave balance")
        compose.onNodeWithText("Sales Visits").performScrollTo().performClick()
        compose.waitForText("Log Visit")
    }

    /** F1: a visit for a new company logged through the form appears in the register. */
    @Test fun loggedVisitAppearsInList() {
        AppTestSupport.launch()
        openVisits()
        type("Or new company", "Brightline Filters Pvt Ltd")
        type("Purpose", "Demo of HEPA units")
        compose.onNodeWithText("Save Visit").performScrollTo().performClick()
        compose.waitForText("Visit logged")
        compose.waitForText("Demo of HEPA units", substring = true)
    }

    /** F2: the camera, once allowed, photographs a card; OCR reads it into the lead form, and the saved lead joins the leads list. */
    @Test fun scannedCardFillsFormAndSavesLead() {
        val scenario = AppTestSupport.launch()
        // This first answer covers the request made at start. The camera request only comes later,
        // from the scanner.
        AppTestSupport.grantRequested(scenario)
        openVisits()
        compose.onNodeWithText("Expo Card Scanner").performClick()
        compose.onNodeWithText("Camera").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(listOf(Manifest.permission.CAMERA), AppTestSupport.grantRequested(scenario))
        scenario.onActivity { activity ->
            val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
            // Without an output URI, an image-capture result carries its thumbnail Bitmap in the
            // "data" extra, and that is the form the card is sent back in.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", card()))
        }
        // OCR on the drawn card can take long, so the wait is stretched to 60 seconds.
        compose.waitForText("Purewater Cleanroom Solutions Pvt Ltd", timeoutMs = 60_000)
        // More than one node may carry the name, for example the form field and its label, and
        // onNode would fail on several matches, so all nodes are fetched and only checked for
        // being non-empty.
        assertTrue(compose.onAllNodes(hasText("Ravi Kumar")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodes(hasText("+91 98765 43210")).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Save Lead").performScrollTo().performClick()
        compose.waitForText("Lead saved successfully!")
        compose.waitForText("Ravi Kumar")
    }

    /** The visit body: an existing client goes by id; a typed company is created as a new client. */
    @Test fun visitBodyLinksExistingClientOrCreatesNew() = runBlocking {
        // clients is the server's live list, so the size taken before the calls can be compared
        // with the size after them.
        val clients = AppTestSupport.server.state.salesClients
        val existing = clients.first()
        val before = clients.size
        // With an id, the visit links to that client and no client is added. The last visit's
        // clientId must equal the existing client's id.
        assertTrue(ApiClient.logSalesVisit(clientId = existing.id, visitDate = LocalDate.now().toString(), purpose = "Review").success)
        assertEquals(before, clients.size)
        assertEquals(existing.id, AppTestSupport.server.state.salesVisits.last().clientId)
        // With only a name, the server appends a new client with that company name to the end of
        // its list.
        assertTrue(ApiClient.logSalesVisit(clientName = "Northwind Labs", visitDate = LocalDate.now().toString(), purpose = "Intro").success)
        assertEquals("Northwind Labs", clients.last().companyName)
    }

    /** Card text rules: division by keyword majority (a tie gives none), the name before the designation, a 10-digit phone. */
    @Test fun cardTextRules() {
        val card = CameraCaptureBridge.parseCardDetails("Asha Rao\nQuality Head\nSterile Pharma Laboratories\nTel 12345\n+91 98200 45678")
        assertEquals("Asha Rao", card.name)
        assertEquals("Quality Head", card.designation)
        assertEquals("PHARMA", card.division)
        assertEquals("+91 98200 45678", card.phone)
        // A single company line like this is expected to give no division at all.
        assertEquals(null, CameraCaptureBridge.parseCardDetails("Solar Pharma Co").division)
        // Blank input must give a card equal to the default ParsedCard(), with no field filled.
        assertEquals(CameraCaptureBridge.ParsedCard(), CameraCaptureBridge.parseCardDetails(" "))
    }

    /** A printed business card, as the camera would return it. */
    private fun card(): android.graphics.Bitmap {
        // The card is 1000 by 480, drawn as black 38-point text on white. The five baselines fall
        // at 70, 150, 230, 310 and 390, all inside the height.
        val image = BufferedImage(1000, 480, BufferedImage.TYPE_INT_RGB)
        with(image.createGraphics()) {
            color = Color.WHITE; fillRect(0, 0, 1000, 480)
            color = Color.BLACK; font = Font("DejaVu Sans", Font.PLAIN, 38)
            listOf("Ravi Kumar", "Sales Manager", "Purewater Cleanroom Solutions Pvt Ltd", "+91 98765 43210", "ravi.kumar@purewater.example")
                .forEachIndexed { i, line -> drawString(line, 40, 70 + i * 80) }
            dispose()
        }
        // The AWT image is encoded to PNG and decoded by BitmapFactory, which turns it into the
        // Android Bitmap that the capture result needs.
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }
}
