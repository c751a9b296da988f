package eu.jalnotro.smart_radio_telescope.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object StarCatalog {

    var stars: List<Star> = emptyList()
        private set
    var constellationLines: List<ConstellationLine> = emptyList()
        private set

    private val hrIndex: MutableMap<Int, Star> = LinkedHashMap()

    fun load(context: Context) {
        // Loads once; an empty stars.json leaves stars empty, so every later call reads both
        // assets again.
        if (stars.isNotEmpty()) return
        val gson = Gson()
        stars = gson.fromJson(
            context.assets.open("stars.json").bufferedReader().use { it.readText() },
            object : TypeToken<List<Star>>() {}.type
        )
        constellationLines = gson.fromJson(
            context.assets.open("constellations.json").bufferedReader().use { it.readText() },
            object : TypeToken<List<ConstellationLine>>() {}.type
        )
        // Duplicate hr numbers: the later star wins the index entry.
        stars.forEach { hrIndex[it.hr] = it }
    }

    fun getByHr(hr: Int): Star? = hrIndex[hr]

    fun radecToAzel(raDeg: Double, decDeg: Double, latDeg: Double, lonDeg: Double, unixTs: Long): Pair<Double, Double> {
        // Julian Date for unix time
        val jd = (unixTs / 86400.0) + 2440587.5
        // Days since the J2000.0 epoch; t is the same span in Julian centuries.
        val d = jd - 2451545.0
        val t = d / 36525.0
        // Greenwich mean sidereal time (degrees)
        val gmst = 280.46061837 + 360.98564736629 * d + 0.000387933 * t * t - t * t * t / 38710000.0
        // Kotlin % keeps the dividend's sign, so the second wrap brings negative results, such as
        // from west longitudes, into 0..360.
        val lst = ((gmst + lonDeg) % 360.0 + 360.0) % 360.0
        val ha = (lst - raDeg + 360.0) % 360.0
        val haRad = Math.toRadians(ha)
        val latRad = Math.toRadians(latDeg)
        val decRad = Math.toRadians(decDeg)
        val sinAlt = sin(decRad) * sin(latRad) + cos(decRad) * cos(latRad) * cos(haRad)
        val alt = asin(sinAlt)
        // Azimuth runs from north through east; atan2's -180..180 result is shifted into 0..360.
        val az = (Math.toDegrees(
            atan2(
                -cos(decRad) * sin(haRad),
                sin(decRad) * cos(latRad) - cos(decRad) * sin(latRad) * cos(haRad)
            )
        ) + 360.0) % 360.0
        return az to Math.toDegrees(alt)
    }

    /**
     * Zenith-centred circular projection (sky-map style).
     * Zenith → centre. Horizon → unit-circle edge. az=0 (N) → top,
     * az=90 (E) → right.
     *
     * Returns normalised screen coords (0..1, 0..1) with top-left
     * origin, or null for altitudes below 0 (beyond the horizon).
     */
    fun azelToScreen(azDeg: Double, elDeg: Double): Pair<Float, Float>? {
        if (elDeg < 0.0) return null
        val r = (90.0 - elDeg) / 90.0           // 1 at horizon, 0 at zenith
        val az = Math.toRadians(azDeg)
        // Example: az=90, el=45 gives r=0.5, so (0.75, 0.5), halfway from centre to the right
        // edge.
        val nx = 0.5 + r * sin(az) * 0.5        // N → up, E → right
        val ny = 0.5 - r * cos(az) * 0.5
        return nx.toFloat() to ny.toFloat()
    }

    /**
     * Inverse of [azelToScreen] — map a normalised screen position
     * back to (az, el). Returns null if the position is outside the
     * dome (corners beyond the horizon circle).
     */
    fun screenToAzel(nx: Float, ny: Float): Pair<Double, Double>? {
        val sxc = (nx - 0.5) * 2.0           // +1 → E, -1 → W
        val syc = (0.5 - ny) * 2.0           // +1 → N, -1 → S
        val r = hypot(sxc, syc)
        // A small tolerance keeps points on the horizon ring despite float rounding.
        if (r > 1.000001) return null
        val az = (Math.toDegrees(atan2(sxc, syc)) + 360.0) % 360.0
        val el = 90.0 - r * 90.0
        return az to el
    }

    fun computeScreenPositions(
        latDeg: Double,
        lonDeg: Double,
        unixTs: Long
    ): List<StarScreenPos> =
        stars.map { s ->
            val (az, el) = radecToAzel(s.ra_deg, s.dec_deg, latDeg, lonDeg, unixTs)
            val pos = azelToScreen(az, el)
            // Below-horizon stars get (0, 0), so check visible before drawing.
            StarScreenPos(
                star = s,
                x = pos?.first ?: 0f,
                y = pos?.second ?: 0f,
                visible = pos != null
            )
        }
}
