/*
 * Exercises DriverViewModel under Robolectric against TestServer, whose routes, keyed by method
 * and path, are set before the view model field is initialized, because it calls the server as
 * soon as it is built. Most actions run through act, which waits for the work to finish; the test
 * then reads the recorded request bodies, the state and SharedPreferenceStore, and sometimes
 * builds a second view model to see what the store kept.
 */
package live.agentjack.noqueueeats.driver.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import live.agentjack.noqueueeats.driver.TestServer
import live.agentjack.noqueueeats.driver.awaitUntil
import live.agentjack.noqueueeats.driver.data.DriverPayoutBank
import live.agentjack.noqueueeats.driver.data.SharedPreferenceStore
import live.agentjack.noqueueeats.driver.json
import live.agentjack.noqueueeats.driver.workQueueJson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = SharedPreferenceStore(app).apply { clear() }
    /**
     * Every call the view model makes succeeds by default; a test swaps one route to make a call
     * fail.
     */
    private val server = TestServer().apply {
        routes["GET /downloads/driver-app/update.json"] = json(update(4))
        routes["POST /api/auth/workspace-email"] = json("""{"email": "driver-1@noqueueeats.example"}""")
        // The sign-in answer sets a session cookie; the sign-out test expects the store's
        // auth_cookies set to be empty afterwards.
        routes["POST /api/auth/sign-in/email"] = json("{}", 200, "Set-Cookie", "session=abc; Path=/")
        routes["GET /api/mobile/driver/work-queue"] = json(workQueueJson("a-1"))
        // One notification with readAt null, so signing in gives an unread count of 1.
        routes["GET /api/mobile/driver/notifications"] =
            json("""{"notifications": [{"id": "n-1", "title": "Paid", "body": "R 80", "readAt": null, "createdAt": "2026-12-01"}]}""")
        listOf("sign-up", "forgot-password", "verification-email/resend", "availability", "payout-account", "assignments/a-1/transition", "assignments/a-2/transition")
            .forEach { routes["POST /api/mobile/driver/$it"] = json("{}") }
        routes["PATCH /api/mobile/driver/notifications"] = json("{}")
    }
    private val viewModel = DriverViewModel(app)
    private val state get() = viewModel.state.value

    /**
     * versionCode n gives versionName 1.n; the update test expects 4 to count as current and 5 as
     * newer.
     */
    private fun update(versionCode: Int, packageName: String = "live.agentjack.noqueueeats.driver") =
        """{"versionCode": $versionCode, "versionName": "1.$versionCode", "packageName": "$packageName",
            "apkUrl": "https://downloads.example/driver.apk", "sha256": "AB12"}"""

    /**
     * Returns only once neither loading nor checkingForUpdates is true, so asserts after it see
     * the finished result.
     */
    private fun act(action: () -> Unit) {
        action()
        awaitUntil { !state.loading && !state.checkingForUpdates }
    }

    private fun signIn() = act { viewModel.signIn(" thandi@example.com ", "secret") }

    @After
    fun stop() = server.close()

    @Test
    fun signInAsksForTheWorkspaceEmailSignsInAndLoadsTheQueue() {
        signIn()
        // Sign-in takes two calls: the typed address, trimmed, is sent as contactEmail, and the
        // workspace address the server returns is what signs in.
        assertEquals("thandi@example.com", server.body("POST", "/api/auth/workspace-email").getString("contactEmail"))
        assertEquals("driver-1@noqueueeats.example", server.body("POST", "/api/auth/sign-in/email").getString("email"))
        assertEquals("Signed in.", state.message)
        assertEquals("a-1", state.assignments.single().id)
        assertEquals(1, state.unreadNotificationCount)
        // A fresh view model over the same app is signed in too, so the session outlives this
        // instance through the store.
        assertTrue(DriverViewModel(app).state.value.signedIn)
    }

    @Test
    fun aRefusedPasswordShowsTheServersError() {
        server.routes["POST /api/auth/sign-in/email"] = json("""{"error": "Invalid email or password.", "code": "INVALID"}""", 400)
        signIn()
        assertEquals("Invalid email or password.", state.error)
        assertFalse(state.signedIn)
    }

    @Test
    fun accountCreationPasswordResetAndVerificationPostAndSaySo() {
        act { viewModel.signUp(" Sam ", " sam@example.com ", " 0821234567 ", "pass word ") }
        val signUp = server.body("POST", "/api/mobile/driver/sign-up")
        // Name, email and phone are trimmed but the password keeps its trailing space.
        assertEquals(listOf("Sam", "sam@example.com", "0821234567", "pass word "), listOf("name", "email", "phone", "password").map(signUp::getString))
        assertEquals("Account created. Check your email, then sign in.", state.message)

        act { viewModel.requestPasswordReset(" sam@example.com") }
        assertEquals("sam@example.com", server.body("POST", "/api/mobile/driver/forgot-password").getString("email"))
        assertEquals("Check your email for a password reset link.", state.message)

        act { viewModel.resendVerificationEmail() }
        assertEquals(1, server.requests.count { it.url.encodedPath == "/api/mobile/driver/verification-email/resend" })
        assertEquals("Verification email sent.", state.message)
    }

    @Test
    fun availabilityPostsAvailableOrOffline() {
        signIn()
        act { viewModel.setAvailability(true) }
        assertEquals("AVAILABLE", server.body("POST", "/api/mobile/driver/availability").getString("status"))
        assertEquals("You are available.", state.message)
        act { viewModel.setAvailability(false) }
        assertEquals("OFFLINE", server.body("POST", "/api/mobile/driver/availability").getString("status"))
        assertEquals("You are offline.", state.message)
    }

    @Test
    fun aDeliveryTransitionPostsItsBodyAndATerminalOneStopsTracking() {
        signIn()
        viewModel.markTrackingStarted("a-1")
        // PICKED_UP keeps a-1 active, and REJECTED on a-2, which is not the tracked one, changes
        // neither the active id nor the signal.
        act { viewModel.transition("a-1", "PICKED_UP") }
        assertEquals("a-1", state.activeAssignmentId)
        val signal = state.stopTrackingSignal
        act { viewModel.transition("a-2", "REJECTED") }
        assertEquals("a-1", state.activeAssignmentId)
        assertEquals(signal, state.stopTrackingSignal)

        // DELIVERED on the tracked assignment clears it in state and store and raises
        // stopTrackingSignal by exactly one; the PIN travels as deliveryConfirmationCode.
        act { viewModel.transition("a-1", "DELIVERED", deliveryPin = "4821") }
        val body = server.body("POST", "/api/mobile/driver/assignments/a-1/transition")
        assertEquals("DELIVERED", body.getString("nextStatus"))
        assertEquals("4821", body.getString("deliveryConfirmationCode"))
        assertEquals("Delivery updated.", state.message)
        assertNull(state.activeAssignmentId)
        assertEquals(signal + 1, state.stopTrackingSignal)
        assertNull(store.getString("active_assignment_id"))
    }

    @Test
    fun thePayoutAccountIsPostedAsCodeAndNameWithTrimmedFields() {
        signIn()
        // Bank 001 / First Bank is sent as the single string 001 | First Bank; name and number are
        // trimmed.
        act { viewModel.configurePayoutAccount(DriverPayoutBank("001", "First Bank"), " T Mokoena ", " 62001234567 ") }
        val body = server.body("POST", "/api/mobile/driver/payout-account")
        assertEquals("001 | First Bank", body.getString("bank"))
        assertEquals("T Mokoena", body.getString("accountName"))
        assertEquals("62001234567", body.getString("accountNumber"))
        assertEquals("Bank payout account configured.", state.message)
    }

    @Test
    fun notificationsAreMarkedReadAndAnEmptyListMakesNoCall() {
        signIn()
        // An empty list sends nothing: after idling the main looper no PATCH has been recorded.
        viewModel.markNotificationsRead(emptyList())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.requests.none { it.method == "PATCH" })

        viewModel.markNotificationsRead(listOf("n-1"))
        // Waits on the unread count instead of act; the PATCH body lists the ids under
        // notificationIds.
        awaitUntil { state.unreadNotificationCount == 0 }
        assertEquals("n-1", server.body("PATCH", "/api/mobile/driver/notifications").getJSONArray("notificationIds")[0])
    }

    @Test
    fun aSessionThatExpiresEndsTheSessionAndSaysSo() {
        signIn()
        // A 401 on refresh signs out, clears contact_email and shows the expiry error; a new view
        // model also starts signed out.
        server.routes["GET /api/mobile/driver/work-queue"] = json("""{"error": "Unauthorized"}""", 401)
        act { viewModel.refresh() }
        assertFalse(state.signedIn)
        assertEquals("Your session expired. Sign in again.", state.error)
        assertNull(store.getString("contact_email"))
        assertFalse(DriverViewModel(app).state.value.signedIn)
    }

    @Test
    fun theUpdateCheckSaysUpToDateOffersANewerVersionAndRefusesAnotherPackage() {
        // The view model checks for updates as it is created, so the test first waits for that
        // result before checking again.
        awaitUntil { state.updateInfo != null }
        act { viewModel.checkForUpdates() }
        assertEquals("Driver app is up to date.", state.message)
        assertFalse(state.updateAvailable)

        server.routes["GET /downloads/driver-app/update.json"] = json(update(5))
        act { viewModel.checkForUpdates() }
        assertTrue(state.updateAvailable)
        assertFalse(state.updateRequired)

        server.routes["GET /downloads/driver-app/update.json"] = json(update(6, "com.example.other"))
        act { viewModel.checkForUpdates() }
        // A manifest for another package is refused with updateError, and updateInfo keeps version
        // 5 from the previous check.
        assertEquals("The update manifest is for a different app.", state.updateError)
        assertEquals(5, state.updateInfo!!.versionCode)
    }

    @Test
    fun pollingNotifiesOfNewAssignmentsOnlyAfterTheFirstLoadsBaseline() {
        // Granted so notifications can be posted; the first load after sign-in only sets the
        // baseline, so a-1 raises nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        signIn()
        assertTrue(notifications.allNotifications.isEmpty())

        server.routes["GET /api/mobile/driver/work-queue"] = json(workQueueJson("a-1", "a-2"))
        // Runs ten seconds of the main looper's delayed work, letting a scheduled work-queue poll
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitUntil { state.assignments.size == 2 }
        val notification = notifications.allNotifications.single()
        assertEquals("driver_assignments", notification.channelId)
        // Only the new assignment, a-2, is notified, on the driver_assignments channel, with text
        // built from its work-queue entry.
        assertEquals("NQ-a-2 from Burger Hut", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aFirstAssignmentAfterSigningInWithNoneIsNotified() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An empty first queue still counts as the baseline, so the first assignment after it is
        // notified.
        server.routes["GET /api/mobile/driver/work-queue"] = json(workQueueJson())
        signIn()
        server.routes["GET /api/mobile/driver/work-queue"] = json(workQueueJson("a-1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        awaitUntil { state.assignments.size == 1 }
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun signOutClearsTheStoreAndStopsTracking() {
        signIn()
        viewModel.markTrackingStarted("a-1")
        val signal = state.stopTrackingSignal
        // Sign-out is checked without waiting: state and store are already cleared and the stop
        // signal raised by one when the call returns.
        viewModel.signOut()
        assertFalse(state.signedIn)
        assertEquals(signal + 1, state.stopTrackingSignal)
        assertNull(store.getString("contact_email"))
        assertNull(store.getString("active_assignment_id"))
        assertTrue(store.getStringSet("auth_cookies").isEmpty())
    }
}
