package live.agentjack.noqueueeats.driver.data

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

/**
 * A missing key and a JSON null both read as null.
 */
internal fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else getString(name)

internal fun JSONObject.optNullableDouble(name: String): Double? = if (isNull(name)) null else getDouble(name)

internal fun JSONObject.optIntOrNull(name: String): Int? = if (isNull(name)) null else getInt(name)
