/*
 * Persists pending driver location payloads as one JSON array string under a single store key.
 * Each change reads the whole list through pending(), edits it, and writes it back through save(),
 * so entries stay oldest first and at most 250 are kept.
 */
package live.agentjack.noqueueeats.driver.location

import live.agentjack.noqueueeats.driver.data.DriverLocationPayload
import live.agentjack.noqueueeats.driver.data.KeyValueStore
import org.json.JSONArray
import org.json.JSONObject

/** Keeps pending driver location uploads as a JSON array in the key-value store. */
class LocationUploadQueue(private val store: KeyValueStore) {
    /**
     * A repeated clientLocationId replaces its old entry and moves to the end; with 250 pending,
     * adding a new id drops the oldest.
     */
    fun enqueue(payload: DriverLocationPayload) {
        save((pending().filterNot { it.clientLocationId == payload.clientLocationId } + payload).takeLast(MAX_PENDING))
    }
    fun pending(): List<DriverLocationPayload> {
        val raw = store.getString(KEY).orEmpty()
        // Null or blank storage means an empty queue; malformed JSON makes JSONArray throw.
        if (raw.isBlank()) return emptyList()
        val array = JSONArray(raw)
        return array.objects().map {
            DriverLocationPayload(it.getString("clientLocationId"), it.getString("assignmentId"), it.getDouble("latitude"), it.getDouble("longitude"), it.optNullableDouble("accuracyM"), it.optNullableDouble("heading"), it.optNullableDouble("speedKph"), it.getString("recordedAt"))
        }
    }
    fun remove(clientLocationId: String) = save(pending().filterNot { it.clientLocationId == clientLocationId })
    fun clear() = store.putString(KEY, null)
    private fun save(items: List<DriverLocationPayload>) {
        val array = JSONArray()
        items.forEach { payload ->
            array.put(JSONObject().put("clientLocationId", payload.clientLocationId).put("assignmentId", payload.assignmentId).put("latitude", payload.latitude).put("longitude", payload.longitude).put("recordedAt", payload.recordedAtIso).apply {
                // Null optional fields are omitted, and optNullableDouble reads an absent key back
                // as null.
                payload.accuracyM?.let { put("accuracyM", it) }; payload.heading?.let { put("heading", it) }; payload.speedKph?.let { put("speedKph", it) }
            })
        }
        store.putString(KEY, array.toString())
    }
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
    /**
     * isNull is true both for a missing key and for a JSON null value.
     */
    private fun JSONObject.optNullableDouble(name: String): Double? = if (isNull(name)) null else optDouble(name)
    private companion object { const val KEY = "pending_locations"; const val MAX_PENDING = 250 }
}
