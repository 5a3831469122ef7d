/*
 * Exercises the data layer directly: DriverApiClient against a MockWebServer with queued
 * responses, plus LocationUploadQueue and PersistentCookieJar over a SharedPreferenceStore.
 * Responses are served in the order they are enqueued, and takeRequest returns the recorded calls
 * in that same order. Each client() call builds a fresh client over the shared store, so anything
 * that carries over between clients has to have been persisted in that store.
 */
package live.agentjack.noqueueeats.driver.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import live.agentjack.noqueueeats.driver.json
import live.agentjack.noqueueeats.driver.location.LocationUploadQueue
import live.agentjack.noqueueeats.driver.workQueueJson
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The store is cleared so cookies and queued fixes from an earlier test cannot affect this
     * one.
     */
    private val store = SharedPreferenceStore(ApplicationProvider.getApplicationContext()).apply { clear() }
    /**
     * Building a new client per call is what lets the cookie test show that the session lives in
     * the store, not in one client.
     */
    private fun client() = DriverApiClient.createForTesting(server.url("/").toString(), store)

    @After
    fun stop() = server.close()

    @Test
    fun signInCookieIsKeptAndSentByANewClientOverTheSameStore() = runBlocking {
        // The three responses answer the workspace-email lookup, the sign-in and the notifications
        // call, in that order.
        server.enqueue(json("""{"email": "driver+noqueueeats@example.com"}"""))
        server.enqueue(json("{}", 200, "Set-Cookie", "session=abc; Path=/; HttpOnly"))
        server.enqueue(json("""{"notifications": []}"""))
        client().signIn("thandi@example.com", "secret")
        assertEquals("/api/auth/workspace-email", server.takeRequest().target)
        val signIn = JSONObject(server.takeRequest().body!!.utf8())
        // Sign-in must post the email returned by the workspace lookup, not the address typed by
        // the driver.
        assertEquals("driver+noqueueeats@example.com", signIn.getString("email"))

        client().notifications()
        val next = server.takeRequest()
        assertEquals("/api/mobile/driver/notifications", next.target)
        // Only name=value is sent back; the Path and HttpOnly attributes stay on the stored
        // cookie.
        assertEquals("session=abc", next.headers["Cookie"])
        assertEquals("noqueueeats", next.headers["x-agent-jack-tenant"])
    }

    @Test
    fun workQueueParsesIdsNestedOrdersAndDefaultsAnAbsentPayoutOverview() = runBlocking {
        server.enqueue(json(workQueueJson("a-1")))
        val queue = client().workQueue()
        val assignment = queue.driver.activeAssignments.single()
        assertEquals("a-1", assignment.id)
        assertEquals("NQ-a-1", assignment.orderNumber)
        assertEquals(-26.1, assignment.pickupLatitude!!, 0.0)
        // assignmentJson gives no delivery coordinates, so the parsed latitude is null rather than
        // zero.
        assertNull(assignment.deliveryLatitude)
        assertEquals(14, assignment.estimatedDurationMinutes)
        assertEquals("actor-1", queue.actor.id)
        assertEquals("driver-1", queue.driver.id)
        assertEquals("app-1", queue.latestApplication!!.id)
        assertEquals("old-1", queue.recentAssignments.single().id)
        assertEquals(DriverPayoutBank("001", "First Bank"), queue.payoutBanks.single())
        assertNull(queue.driver.payoutAccount.bankCode)
        // workQueueJson leaves payoutOverview out by default, so these values are the parser's
        // defaults.
        assertEquals("100.00", queue.driver.payoutOverview.minimumGross)
        assertEquals("THURSDAY", queue.driver.payoutOverview.payoutDay)
    }

    @Test
    fun aFailingCallThrowsTheStatusCodeAndErrorText() {
        server.enqueue(json("""{"error": "Assignment is not yours.", "code": "FORBIDDEN"}""", 403))
        val error = assertThrows(DriverApiException::class.java) {
            runBlocking { client().transitionAssignment("a-1", "ACCEPTED") }
        }
        assertEquals(403, error.statusCode)
        assertEquals("FORBIDDEN", error.code)
        assertEquals("Assignment is not yours.", error.message)

        // A non-JSON error page must still surface as DriverApiException carrying the HTTP status.
        server.enqueue(MockResponse(502, Headers.headersOf("Content-Type", "text/html"), "<html>Bad gateway</html>"))
        val gateway = assertThrows(DriverApiException::class.java) { runBlocking { client().workQueue() } }
        assertEquals(502, gateway.statusCode)
    }

    @Test
    fun anInsecureApkUrlIsRefused() {
        val manifest = JSONObject("""{"versionCode": 5, "versionName": "1.2.0", "apkUrl": "http://x/app.apk", "sha256": "AB"}""")
        // An http apkUrl is refused with an IOException before any download starts.
        assertThrows(java.io.IOException::class.java) { client().parseAppUpdate(manifest) }
    }

    @Test
    fun locationQueueReplacesKnownIdsKeepsTheNewest250AndReadsAbsentFieldsAsNull() {
        val queue = LocationUploadQueue(store)
        fun fix(id: String, lat: Double) = DriverLocationPayload(id, "a-1", lat, 28.0, null, 90.0, null, "2026-01-01T00:00:00Z")
        queue.enqueue(fix("first", 1.0))
        queue.enqueue(fix("second", 2.0))
        // Re-enqueuing "first" drops its old entry and appends the new one, giving the order
        // second then first with latitude 3.0.
        queue.enqueue(fix("first", 3.0))
        assertEquals(listOf("second" to 2.0, "first" to 3.0), queue.pending().map { it.clientLocationId to it.latitude })
        assertNull(queue.pending()[0].accuracyM)
        assertEquals(90.0, queue.pending()[0].heading!!, 0.0)

        (1..260).forEach { queue.enqueue(fix("fix-$it", 0.0)) }
        // 2 entries plus 260 new ones make 262; keeping the newest 250 drops 12: second, first and
        // fix-1 to fix-10, so fix-11 is first.
        assertEquals(250, queue.pending().size)
        assertEquals("fix-11", queue.pending().first().clientLocationId)
    }

    @Test
    fun cookieJarReplacesTheSameNameDomainAndPathAndClearKeepsOtherKeys() {
        val url = "https://tenant.example/api".toHttpUrl()
        val jar = PersistentCookieJar(store)
        store.putString("contact_email", "thandi@example.com")
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=old; Path=/")!!, Cookie.parse(url, "theme=dark; Path=/")!!))
        // A cookie with the same name, domain and path replaces the stored one, while theme is
        // left as it was.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=new; Path=/")!!))
        assertEquals(setOf("session=new", "theme=dark"), jar.loadForRequest(url).map { "${it.name}=${it.value}" }.toSet())

        jar.clear()
        assertTrue(jar.loadForRequest(url).isEmpty())
        // clear removes only cookies; other keys in the shared store, such as contact_email,
        // survive it.
        assertEquals("thandi@example.com", store.getString("contact_email"))
    }

    @Test
    fun cookieJarKeepsEachHostsCookiesForThatHost() {
        val tenant = "https://tenant.example/api".toHttpUrl()
        val downloads = "https://downloads.example/update.json".toHttpUrl()
        val jar = PersistentCookieJar(store)
        jar.saveFromResponse(tenant, listOf(Cookie.parse(tenant, "session=abc; Domain=tenant.example; Path=/")!!, Cookie.parse(tenant, "theme=dark; Path=/")!!))
        jar.saveFromResponse(downloads, listOf(Cookie.parse(downloads, "edge=1; Path=/")!!))
        // Both the Domain cookie and the host-only cookie set by tenant.example come back for it,
        // and the downloads host gets only its own cookie.
        assertEquals(setOf("session=abc", "theme=dark"), jar.loadForRequest(tenant).map { "${it.name}=${it.value}" }.toSet())
        assertEquals(listOf("edge=1"), jar.loadForRequest(downloads).map { "${it.name}=${it.value}" })
    }
}
