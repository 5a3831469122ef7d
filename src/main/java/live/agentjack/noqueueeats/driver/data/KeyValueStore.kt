/*
 * Stores strings and string sets by key; string lookups may yield null, set lookups cannot.
 */
package live.agentjack.noqueueeats.driver.data

interface KeyValueStore {
    fun getString(key: String): String?

    fun putString(key: String, value: String?)

    fun getStringSet(key: String): Set<String>

    fun putStringSet(key: String, value: Set<String>)

    fun clear()
}
