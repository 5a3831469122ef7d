package live.agentjack.noqueueeats.driver.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class PersistentCookieJar(
    private val store: KeyValueStore,
) : CookieJar {
    private companion object {
        const val COOKIE_KEY = "auth_cookies"
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // New cookies replace stored ones with the same name, domain and path.
        val cookiesToAdd = cookies.associateBy(::cookieKey)
        val retainedCookies = loadCookies().filterNot { cookiesToAdd.containsKey(cookieKey(it)) }
        store.putStringSet(COOKIE_KEY, (retainedCookies + cookies).map { "${it.domain}|$it" }.toSet())
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        loadCookies().filter { it.matches(url) }

    fun clear() {
        // Writes an empty set instead of calling store.clear(), so other keys in the store
        // survive.
        store.putStringSet(COOKIE_KEY, emptySet())
    }

    /**
     * Each entry is "domain|cookie", parsed against its own domain so that host-only cookies stay
     * bound to their host. Unparseable entries and expired cookies are dropped.
     */
    private fun loadCookies(): List<Cookie> =
        store.getStringSet(COOKIE_KEY).mapNotNull { entry ->
            "https://${entry.substringBefore('|')}/".toHttpUrlOrNull()?.let { Cookie.parse(it, entry.substringAfter('|')) }
        }.filter { it.expiresAt > System.currentTimeMillis() }

    /**
     * For example, "sid|example.com|/".
     */
    private fun cookieKey(cookie: Cookie): String = "${cookie.name}|${cookie.domain}|${cookie.path}"
}
