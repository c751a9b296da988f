package eu.jalnotro.smart_radio_telescope.data

import android.content.Context
import com.google.gson.Gson

/**
 * Bundled catalog of trackable radio targets (assets/radio_objects.json): Sun, Moon (resolved
 * from the ephemeris on every call) and a small fixed set of radio sources given by RA/Dec.
 */
object Catalog {

    private const val ASSET = "radio_objects.json"

    /** One selectable target. Solar-system bodies carry [body] and no coordinates. */
    data class RadioObject(
        val id: String = "",
        val name: String = "",
        val kind: String = "",
        val ra_deg: Double? = null,
        val dec_deg: Double? = null,
        val body: String? = null,
        val distance: String = "",
        val size: String = "",
        val flux: String? = null,
        val text: String = "",
    ) {
        /**
         * A body entry counts as positioned without RA/Dec, because trackTarget computes its
         * coordinates at call time.
         */
        fun hasPosition(): Boolean = body != null || (ra_deg != null && dec_deg != null)
    }

    /**
     * Every field has a default, so fields missing from the JSON keep these values when Gson
     * builds the object.
     */
    private data class CatalogFile(
        val version: Int = 0,
        val note: String? = null,
        val objects: List<RadioObject>? = null,
    )

    /** Load the bundled catalog; an unreadable or malformed asset yields an empty list. */
    fun load(context: Context): List<RadioObject> = try {
        val json = context.assets.open(ASSET).bufferedReader().use { it.readText() }
        parse(json)
    } catch (e: Exception) {
        emptyList()
    }

    /** Parse the catalog JSON, dropping malformed entries (an empty name, or no position). */
    internal fun parse(json: String): List<RadioObject> {
        // Gson returns null for empty input, and a file without "objects" leaves the list null.
        // Both become an empty catalog.
        val file = Gson().fromJson(json, CatalogFile::class.java)
        return (file?.objects ?: emptyList())
            .filter { it.name.isNotEmpty() && it.hasPosition() }
    }

    /**
     * The (RA, Dec) in degrees, J2000, for [obj] at [nowMs].
     *
     * Fixed sky objects return their catalog (RA, Dec). For solar-system bodies the position is
     * recomputed from the ephemeris: the body's horizontal direction is rotated back to the
     * equator of date and precessed to J2000, so calling this repeatedly follows the Sun/Moon.
     */
    fun trackTarget(obj: RadioObject, latDeg: Double, lonDeg: Double, nowMs: Long = System.currentTimeMillis()): Pair<Double, Double> {
        // Entries from parse always carry both coordinates here. The 0.0 fallbacks only matter for
        // objects built elsewhere.
        if (obj.body == null) return (obj.ra_deg ?: 0.0) to (obj.dec_deg ?: 0.0)
        val jd = Astro.julianDate(nowMs)
        // Any body other than "sun" is computed as the Moon.
        val eq = if (obj.body == "sun") Astro.sunEquatorial(jd) else Astro.moonEquatorial(jd)
        val (az, el) = Astro.bodyAltAz(eq, latDeg, lonDeg, nowMs)
        val lst = Astro.lstDeg(jd, lonDeg)
        // Rotating the alt/az direction back through local sidereal time gives the equator-of-date
        // vector that the precession step expects.
        val ofDate = Astro.matVec(Astro.horizonToEquatorial(latDeg, lst), Astro.altAzToVector(el, az))
        val v2000 = Astro.matVec(Astro.precessionToJ2000(jd), ofDate)
        return Astro.vectorToLonLat(v2000)
    }
}
