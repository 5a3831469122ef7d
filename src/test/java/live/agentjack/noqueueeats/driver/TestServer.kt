package live.agentjack.noqueueeats.driver

import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import live.agentjack.noqueueeats.driver.stubs.startLocal
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * A scripted https://tenant.example (and downloads.example) on this machine: each "METHOD /path" answers
 * as set in [routes]; every request is kept in [requests].
 */
class TestServer : Dispatcher() {
    val routes = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply { dispatcher = this@TestServer; startLocal() }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        return routes["${request.method} ${request.url.encodedPath}"] ?: json("""{"error": "No route."}""", 404)
    }

    fun body(method: String, path: String): JSONObject =
        JSONObject(requests.last { it.method == method && it.url.encodedPath == path }.body!!.utf8())

    override fun close() = server.close()
}

/** Runs the main looper until [condition] holds, while the app's IO work goes on in its own threads. */
fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out." }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
