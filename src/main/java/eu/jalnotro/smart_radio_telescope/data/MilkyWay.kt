package eu.jalnotro.smart_radio_telescope.data

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Procedural Milky Way model in galactic coordinates, converted to equatorial
 * (RA/Dec) vertices. Brightness is evaluated once per patch centre (see
 * [brightness]); the band's per-column thickness is modulated by a Gaussian in
 * longitude so it is thicker toward the galactic center and thinner elsewhere.
 */
object MilkyWay {
    const val L_STEPS = 72        // longitude steps  (72 → ~5°/quad near the plane)
    const val B_STEPS = 32        // latitude steps   (32 rows; denser at the plane)

    // J2000 galactic-pole coordinates
    private const val RA_NGP = 192.85948
    private const val DEC_NGP = 27.12825
    private const val L_NCP = 122.93192

    // Row-major vertex list: index → (ra_deg, dec_deg)
    val vertices: List<Pair<Double, Double>>

    /**
     * Renderable patches (four vertex indices + brightness at the patch centre).
     * Patches whose brightness falls below 0.02 are omitted by the builder.
     */
    data class Patch(val v0: Int, val v1: Int, val v2: Int, val v3: Int, val brightness: Float)
    val patches: List<Patch>

    /**
     * Runs once, on first access to MilkyWay, and vertices must exist before patches index into
     * them.
     */
    init {
        // Each row's base latitude offset comes from [rowOffset], which packs rows tighter
        // near the plane; each column scales that offset by its own longitude's thickness.
        val verts = mutableListOf<Pair<Double, Double>>()
        // Both loops are inclusive, giving (B_STEPS+1) × (L_STEPS+1) vertices. Column L_STEPS (l =
        // 360) repeats column 0's position, so the last quad needs no index wraparound.
        for (b in 0..B_STEPS) {
            val rowBase = rowOffset(b)
            for (l in 0..L_STEPS) {
                val lDeg = (l.toDouble() * 360.0) / L_STEPS
                verts += galacticToEquatorial(lDeg, rowBase * thicknessDeg(lDeg))
            }
        }
        vertices = verts

        // Skipped patches leave gaps in patches only. Every vertex is kept, so indices stay valid.
        val patchList = mutableListOf<Patch>()
        // Must equal the vertex row width above, because the index is b × cols + l.
        val cols = L_STEPS + 1
        for (b in 0 until B_STEPS) {
            // The centre latitude is the midpoint of the two row offsets scaled by the centre
            // column's thickness, not an average of corner latitudes.
            val rowCenterBase = (rowOffset(b) + rowOffset(b + 1)) / 2.0
            for (l in 0 until L_STEPS) {
                val lCenter = (l.toDouble() + 0.5) * 360.0 / L_STEPS
                val center = rowCenterBase * thicknessDeg(lCenter)
                val brightness = brightness(lCenter, center)
                if (brightness < 0.02) continue   // skip invisible patches — see Patch doc
                // Corners go (b,l), (b,l+1), (b+1,l+1), (b+1,l) around the quad.
                patchList += Patch(b * cols + l, b * cols + l + 1, (b + 1) * cols + l + 1, (b + 1) * cols + l, brightness.toFloat())
            }
        }
        patches = patchList
    }

    /** Convert galactic (l, b) to equatorial (ra, dec) in degrees (J2000). */
    fun galacticToEquatorial(lDeg: Double, bDeg: Double): Pair<Double, Double> {
        val b = Math.toRadians(bDeg)
        val decNgp = Math.toRadians(DEC_NGP)
        val lMinusLNcp = Math.toRadians(L_NCP - lDeg)

        val sinDec = sin(decNgp) * sin(b) + cos(decNgp) * cos(b) * cos(lMinusLNcp)
        val dec = asin(sinDec)

        val y = cos(b) * sin(lMinusLNcp)
        val x = cos(decNgp) * sin(b) - sin(decNgp) * cos(b) * cos(lMinusLNcp)
        // Kotlin % keeps the dividend's sign, so adding 360 and taking % again forces the result
        // into [0, 360).
        val ra = ((Math.toDegrees(atan2(y, x)) + RA_NGP) % 360.0 + 360.0) % 360.0

        return ra to Math.toDegrees(dec)
    }

    // ── Brightness model ─────────────────────────────────────────────────────
    // brightness ≈ verticalProfile × longitudeProfile × dustModulation (clamped to 0..1)
    //
    //  • vertical      — bright Gaussian along the plane (b = 0)
    //  • longitude     — Galactic-Center bulge + ridge near l ≈ 80°
    //  • dust lane     — dark structure near l ≈ 35°, just below the plane

    /** Smooth bump centred on zero with standard deviation [sigma] (all degrees). */
    private fun gauss(x: Double, sigma: Double): Double = exp(-(x * x) / (2.0 * sigma * sigma))

    /** Longitude wrapped to the range [-180, 180). */
    private fun wrap180(deg: Double): Double {
        // For example, wrap180(350) = -10 and wrap180(180) = -180.
        return ((deg + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
    }

    /** Base latitude offset of a grid row, mapped so rows are denser near the plane. */
    private fun rowOffset(row: Int): Double {
        // v runs from -1 to 1, and the middle row (v = 0) lies on the plane. The 0.97 keeps the ln
        // argument above zero: at |v| = 1 the offset is about 2.96, so with 4–10° thickness the
        // edges reach roughly ±12° to ±30°.
        val v = (row.toDouble() / B_STEPS) * 2.0 - 1.0
        return sign(v) * sqrt(-ln(1.0 - abs(v) * 0.97) / 0.4)
    }

    /**
     * Per-column (per-longitude) thickness of the band, in degrees: a Gaussian in
     * [wrap180] longitude, thickest at the galactic center.
     */
    private fun thicknessDeg(lDeg: Double): Double {
        val lWrapped = wrap180(lDeg)
        val profile = gauss(lWrapped, sigma = 45.0)   // ~0 at anticenter, 1 at galactic center
        // At l = 0 this is 10°; at l = 180 the Gaussian is about exp(-8), giving about 4°.
        return 4.0 + 6.0 * profile                    // ~4° thin at anticenter → ~10° thick at center
    }

    fun brightness(lDeg: Double, bDeg: Double): Double {
        val lWrapped = wrap180(lDeg)

        // 1. Vertical profile along galactic latitude, column-dependent thickness.
        val vertical = gauss(bDeg, thicknessDeg(lDeg))

        // 2. Longitude profile
        //    - bulge centered toward the Galactic Center (l ≈ 0 / 360)
        //    - modest ridge around l ≈ 80
        val bulge = gauss(lWrapped, sigma = 60.0)
        val ridge = gauss(wrap180(lDeg - 80.0), sigma = 25.0)
        // At l = 0 this is about 1.0, so the product can exceed 1 before the final clamp.
        val longitude = 0.45 + 0.55 * bulge + 0.25 * ridge

        // 3. Dust lane just below the plane near l ≈ 35 pulls brightness down.
        val dustLane = gauss(wrap180(lDeg - 35.0), sigma = 35.0)
        // Darkening is deepest at l = 35 and b = -1.5, where this factor falls to 0.55.
        val dust = 1.0 - 0.45 * dustLane * gauss(bDeg + 1.5, sigma = 2.5)

        return (vertical * longitude * dust).coerceIn(0.0, 1.0)
    }
}
