/*
 * Pulls single fields out of JSON response bodies via untyped Gson maps, where JSON numbers arrive
 * as Double.
 */
package eu.jalnotro.smart_radio_telescope.network

import com.google.gson.Gson

internal object Responses {

    private val gson = Gson()

    private fun obj(body: String): Map<*, *>? =
        runCatching { gson.fromJson(body, Map::class.java) as Map<*, *>? }.getOrNull()

    fun pointedAt(body: String): Pair<Double, Double>? {
        val m = obj(body) ?: return null
        // An integer such as 90 still parses as 90.0, so it passes this cast.
        val az = m["az"] as? Double ?: return null
        val el = m["el"] as? Double ?: return null
        return az to el
    }

    /**
     * Missing, malformed or non-boolean fields count as false, so an unreadable body gives
     * JogLimits(false, false).
     */
    fun jogLimits(body: String): JogLimits {
        val m = obj(body)
        val az = m?.get("az_at_limit") as? Boolean ?: false
        val el = m?.get("el_at_limit") as? Boolean ?: false
        return JogLimits(az = az, el = el)
    }
}
