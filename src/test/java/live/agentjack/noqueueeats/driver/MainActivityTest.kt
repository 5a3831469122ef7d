/*
 * Drives MainActivity end to end under Robolectric against a local TestServer whose routes answer
 * the app's sign-in, work-queue, notification and update calls. A test may override routes before
 * calling launch, which resets stored preferences and the shared view-model factory and then
 * starts the activity. The await and click helpers step through Compose nodes by their text.
 * Outgoing intents, services and downloads are read back from Robolectric shadows, and the After
 * hook closes both the scenario and the server.
 */
package live.agentjack.noqueueeats.driver

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import live.agentjack.noqueueeats.driver.data.SharedPreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val apk = "new driver app".toByteArray()
    private val server = TestServer().apply {
        // The manifest's sha256 is the lowercase hex digest of the apk bytes, so completing a
        // download with exactly those bytes passes the check and any other bytes fail it.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // versionCode 5 here is what makes the app's download land in driver-app-5.apk, the file
        // the update test writes into.
        routes["GET /downloads/driver-app/update.json"] = json(
            """{"versionCode": 5, "versionName": "1.2.0", "apkUrl": "https://downloads.example/d.apk", "sha256": "$sha256"}""",
        )
        routes["POST /api/auth/workspace-email"] = json("""{"email": "driver-1@noqueueeats.example"}""")
        // The Set-Cookie header gives the signed-in client a session cookie to send on later
        // calls.
        routes["POST /api/auth/sign-in/email"] = json("{}", 200, "Set-Cookie", "session=abc; Path=/")
        routes["GET /api/mobile/driver/work-queue"] = json(workQueueJson("a-1"))
        routes["GET /api/mobile/driver/notifications"] = json("""{"notifications": []}""")
    }
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(signedIn: Boolean = true) {
        // Clearing first keeps one test's stored values from leaking into the next; signedIn only
        // picks whether a contact email or null is stored before launch.
        SharedPreferenceStore(app).apply { clear() }.putString("contact_email", if (signedIn) "thandi@example.com" else null)
        // The factory behind viewModels() keeps the first Application it saw; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits up to 10 seconds for at least one node with this text and fails the test on timeout.
     */
    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The scroll brings nodes inside scrollable content on screen before the click; the lookup
     * fails if no node or more than one node has this text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @After
    fun stop() {
        scenario.close()
        server.close()
    }

    @Test
    fun theStartShowsTheSignInScreen() {
        launch(signedIn = false)
        await("Forgot password")
        compose.onNodeWithText("Email").assertExists()
        compose.onNodeWithText("Password").assertExists()
    }

    @Test
    fun signingInReachesTheDeliveriesTabAndNavigatesToTheVendor() {
        launch(signedIn = false)
        await("Email")
        compose.onNodeWithText("Email").performTextInput("thandi@example.com")
        compose.onNodeWithText("Password").performTextInput("secret")
        click("Sign in")
        await("Order NQ-a-1")
        compose.onNodeWithText("Deliveries").assertExists()
        click("Navigate to vendor")
        // The geo URI is built from pickupLatitude -26.1 and pickupLongitude 28.0 in
        // assignmentJson.
        assertEquals(Uri.parse("geo:-26.1,28.0?q=-26.1,28.0"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun theApplicationGateRefusesAMissingDocumentAndSubmitsACompleteOne() {
        // Only legalVerificationStatus holds the quoted "VERIFIED", so this turns an approved
        // driver into one who still has to apply; no ids means no active assignments.
        server.routes["GET /api/mobile/driver/work-queue"] = json(workQueueJson().replace("\"VERIFIED\"", "\"NOT_SUBMITTED\""))
        server.routes["POST /api/mobile/driver/application"] = json("{}")
        launch()
        await("Submit application")
        listOf("License code", "License expiry", "Vehicle make", "Vehicle model", "Vehicle color", "Vehicle registration",
            "License disk expiry", "Vehicle type", "Vehicle plate").forEach {
            compose.onNodeWithText(it).performScrollTo().performTextInput("x")
        }
        click("Submit application")
        // A first submit with every text field filled but no documents chosen must be refused with
        // this message.
        await("Choose the license document.")

        listOf("License document", "License disk document", "Identity selfie").forEach { label ->
            click(label)
            val file = File(app.cacheDir, "$label.jpg").apply { writeText(label) }
            // Each document button starts a picker for a result; the test takes that intent and
            // answers it with RESULT_OK and a file Uri, as a real picker would.
            scenario.onActivity {
                val pick = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
        }
        click("Submit application")
        await("Application submitted for review.")
        // Each picked file holds its own label as text, so the labels appearing in the multipart
        // body show the chosen files were uploaded.
        val upload = server.requests.last { it.url.encodedPath == "/api/mobile/driver/application" }.body!!.utf8()
        listOf("License document", "Identity selfie").forEach { assertTrue(it, it in upload) }
        // Matches the multipart part named legalConsent: its headers, the blank line, then the
        // value true; [^-]* keeps the match from running past the next boundary.
        assertTrue(Regex("name=\"legalConsent\"[^-]*\r\n\r\ntrue\r\n").containsMatchIn(upload))
    }

    @Test
    fun aDownloadedUpdateWithTheRightChecksumOpensTheInstallPromptAndAWrongOneIsReported() {
        launch()
        await("Account")
        click("Account")
        click("Download update")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val file = File(app.getExternalFilesDir("updates"), "driver-app-5.apk")
        fun complete(bytes: ByteArray) {
            // Takes the highest request id from 9 down to 0 that the shadow DownloadManager holds,
            // which is the newest enqueued download; no request at all throws
            // NoSuchElementException.
            val id = (9L downTo 0L).first { downloads.getRequest(it) != null }
            file.writeBytes(bytes)
            // Writing the file first and then broadcasting completion mimics DownloadManager
            // finishing, so the app verifies whatever bytes are on disk.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            compose.waitForIdle()
        }
        complete(apk)
        // The matching checksum must lead to an install prompt for the apk MIME type, served by a
        // content Uri rather than a file Uri.
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)

        click("Download update")
        // A second download completed with different bytes must be rejected with the checksum
        // message.
        complete("tampered".toByteArray())
        await("The downloaded update failed its checksum check.")
    }

    @Test
    fun trackingStartsOnAnAcceptedDeliveryAndStopGpsStopsIt() {
        // Changing the assignment status to ACCEPTED is what offers the Start GPS action.
        server.routes["GET /api/mobile/driver/work-queue"] = json(workQueueJson("a-1").replace("\"ASSIGNED\"", "\"ACCEPTED\""))
        // Granting fine location up front lets tracking start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        await("Start GPS")
        click("Start GPS")
        await("Tracking is on.")
        // The tracking service must be started with the active assignment's id as its extra.
        assertEquals("a-1", shadowOf(app).nextStartedService.getStringExtra("assignment_id"))
        click("Stop GPS")
        await("Tracking stopped.")
        assertEquals("live.agentjack.noqueueeats.driver.STOP_TRACKING", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun theHistoryTabListsPastDeliveriesAndTheAccountTabOpensTheDriverWebsite() {
        launch()
        await("History")
        click("History")
        // NQ-0999 comes from recentAssignments in workQueueJson, not from the active ones.
        await("Order NQ-0999")
        click("Account")
        click("Open driver website")
        assertEquals(Uri.parse("https://tenant.example/driver"), shadowOf(app).nextStartedActivity.data)
    }
}
