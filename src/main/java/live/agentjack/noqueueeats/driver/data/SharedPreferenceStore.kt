package live.agentjack.noqueueeats.driver.data

import android.content.Context

/**
 * KeyValueStore over one SharedPreferences file, shared by the view model and the location service.
 */
class SharedPreferenceStore(context: Context) : KeyValueStore {
    private val preferences = context.getSharedPreferences("driver_store", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    override fun getStringSet(key: String): Set<String> = preferences.getStringSet(key, null)?.toSet().orEmpty()

    override fun putStringSet(key: String, value: Set<String>) {
        preferences.edit().putStringSet(key, value).apply()
    }

    override fun clear() {
        preferences.edit().clear().apply()
    }
}
