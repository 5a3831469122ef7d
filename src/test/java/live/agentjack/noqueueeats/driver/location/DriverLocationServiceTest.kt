/*
 * Drives DriverLocationService through Robolectric: each test starts it for assignment a-1, feeds
 * GPS fixes through the shadow LocationManager, then checks what TestServer recorded, what
 * LocationUploadQueue still holds and the stored active assignment. The shared store is cleared as
 * each test instance is built, and the GPS provider is enabled before any service starts.
 */
package live.agentjack.noqueueeats.driver.location

import android.Manifest
import android.app.Application
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import live.agentjack.noqueueeats.driver.TestServer
import live.agentjack.noqueueeats.driver.awaitUntil
import live.agentjack.noqueueeats.driver.data.SharedPreferenceStore
import live.agentjack.noqueueeats.driver.json
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DriverLocationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = SharedPreferenceStore(app).apply { clear() }
    private val queue = LocationUploadQueue(store)
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Route keys join method and path as PATH does; by default an upload gets 200 with an empty
     * object.
     */
    private val server = TestServer().apply { routes[PATH] = json("{}") }

    init {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * The permission is granted before create(), so the service has it when it starts; with
     * permission = false it is never granted.
     */
    private fun start(permission: Boolean = true) = Robolectric
        .buildService(DriverLocationService::class.java, DriverLocationService.startIntent(app, "a-1"))
        .also { if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) }
        .create().startCommand(0, 1).get()

    /**
     * Longitude stays at 28.0, so fixes differ only in latitude, which is how uploaded() tells
     * them apart.
     */
    private fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 28.0
        time = System.currentTimeMillis()
    }

    // A fix may be sent more than once (the server keeps it once per clientLocationId): these are the latitudes sent.
    private fun uploaded() = server.requests.filter { "POST ${it.url.encodedPath}" == PATH }
        .map { JSONObject(it.body!!.utf8()).getDouble("latitude") }.toSet()

    @After
    fun stop() = server.close()

    @Test
    fun aStartGoesForegroundWithTheTrackingNotification() {
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Delivery tracking is on", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("a-1", store.getString("active_assignment_id"))
    }

    @Test
    fun aFirstFixIsUploadedButOneFiveSecondsLaterAndTenMetresAwayIsNot() {
        start()
        locations.simulateLocation(fix(-26.1))
        awaitUntil { uploaded().isNotEmpty() && queue.pending().isEmpty() }

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // -26.1 to -26.10009 is 0.00009 degrees, about 10 m at roughly 111 km per degree, so five
        // seconds and ten metres must not count as a new fix.
        locations.simulateLocation(fix(-26.10009))
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the main looper and then sleeping gives any upload on another thread time to
        // happen before its absence is asserted.
        Thread.sleep(200)
        assertTrue(queue.pending().isEmpty())
        assertEquals(setOf(-26.1), uploaded())
    }

    @Test
    fun aFailedUploadStaysQueued() {
        server.routes[PATH] = json("""{"error": "Down"}""", 503)
        start()
        locations.simulateLocation(fix(-26.1))
        awaitUntil { uploaded().isNotEmpty() }
        // The pause lets the 503 be handled before the queue is counted; the fix is sent yet stays
        // pending.
        Thread.sleep(200)
        assertEquals(1, queue.pending().size)
    }

    @Test
    fun theStopActionClearsTheStoredAssignment() {
        start()
        // A second service instance handles the stop intent, so the cleared assignment is read
        // from the shared store.
        Robolectric.buildService(DriverLocationService::class.java, DriverLocationService.stopIntent(app)).create().startCommand(0, 2)
        assertNull(store.getString("active_assignment_id"))
    }

    @Test
    fun withoutALocationPermissionItStopsButKeepsTheAssignment() {
        val service = start(permission = false)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("a-1", store.getString("active_assignment_id"))
    }

    private companion object {
        const val PATH = "POST /api/mobile/driver/assignments/a-1/locations"
    }
}
