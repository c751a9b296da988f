package eu.jalnotro.smart_radio_telescope.skyview

import kotlin.math.max
import kotlin.math.min

/**
 * The selected scan rectangle in mount-axis coordinates. The scan params are derived from
 * this rect, so the sweep and the grid cover the same area.
 */
data class ScanRegion(
    val azMin: Double,
    val azMax: Double,
    val elMin: Double,
    val elMax: Double,
) {
    /**
     * Spans are non-negative only when min <= max. fromCorners ensures this, but the plain
     * constructor does not.
     */
    val azSpan: Double get() = azMax - azMin
    val elSpan: Double get() = elMax - elMin
    /**
     * A single tap or a perfectly straight drag leaves one axis with zero span and no area.
     */
    val hasArea: Boolean get() = azSpan > 0.0 && elSpan > 0.0

    /** Sweep the wider axis; ties go to azimuth. */
    fun defaultSweep(): SweepAxis = if (azSpan >= elSpan) SweepAxis.AZ else SweepAxis.EL

    /**
     * Scan params for this region with [sweep] as the fast axis: s0/s1 span the sweep axis,
     * t0/t1 the other axis.
     */
    fun toScanParams(sweep: SweepAxis, pattern: String, speed: Double, rows: Int): ScanParams =
        if (sweep == SweepAxis.AZ) {
            // s0/s1 always hold the sweep axis and t0/t1 the other axis, so the EL branch swaps
            // which axis fills each pair.
            ScanParams("AZ", pattern, azMin, azMax, elMin, elMax, speed, rows)
        } else {
            ScanParams("EL", pattern, elMin, elMax, azMin, azMax, speed, rows)
        }

    companion object {
        /** Normalized rect from two drag corners (each an az/el pair) — min/max per axis. */
        fun fromCorners(
            a: Pair<Double, Double>,
            b: Pair<Double, Double>,
        ): ScanRegion = ScanRegion(
            azMin = min(a.first, b.first),
            azMax = max(a.first, b.first),
            elMin = min(a.second, b.second),
            elMax = max(a.second, b.second),
        )
    }
}
