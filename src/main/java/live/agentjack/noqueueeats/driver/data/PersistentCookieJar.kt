package live.agentjack.noqueueeats.driver.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PersistentCookieJar(
    private val store: KeyValueStore,
) : CookieJar {
    private companion object {
        const val COOKIE_KEY = "auth_cookies"
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // New cookies replace stored ones with the same name, domain and path.
        val cookiesToAdd = cookies.associateBy(::cookieKey)
        val retainedCookies = loadCookies(url).filterNot { cookiesToAdd.containsKey(cookieKey(it)) }
        store.putStringSet(COOKIE_KEY, (retainedCookies + cookies).map { it.toString() }.toSet())
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        loadCookies(url).filter { it.matches(url) }

    fun clear() {
        // Writes an empty set instead of calling store.clear(), so other keys in the store
        // survive.
        store.putStringSet(COOKIE_KEY, emptySet())
    }

    /**
     * Cookie.parse yields null for unparseable strings or a domain not matching url; those are
     * dropped.
     */
    private fun loadCookies(url: HttpUrl): List<Cookie> =
        store.getStringSet(COOKIE_KEY).mapNotNull { Cookie.parse(url, it) }

    /**
     * For example, "sid|example.com|/".
     */
    private fun cookieKey(cookie: Cookie): String = "${cookie.name}|${cookie.domain}|${cookie.path}"
}
