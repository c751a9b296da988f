package eu.jalnotro.smart_radio_telescope.data

/**
 * Reachability + display logic for curated sky sources — pure, unit-testable; the Sources panel is a
 * thin view over these.
 *
 * A target is *reachable* when it climbs to the elevation floor ([EL_FLOOR_DEG]) at this location.
 * A source that never rises high enough carries the reason why it cannot be reached.
 */
object Sources {

    /** The elevation floor (degrees). */
    const val EL_FLOOR_DEG = 10.0

    /**
     * A source's reachability verdict: [reachable], its [maxElDeg] (peak elevation reached in the next
     * sidereal day), and an optional human [reason] shown when it is not reachable (null when it is).
     */
    data class Verdict(val reachable: Boolean, val maxElDeg: Double, val reason: String?)

    /**
     * Maximum elevation (deg) [source] reaches at this location over the next sidereal day, via
     * [Visibility.visibilityWindow].
     */
    fun culminationDeg(
        source: SkyMap.RadioSource, latDeg: Double, lonDeg: Double,
        nowMs: Long = System.currentTimeMillis(),
    ): Double = Visibility.visibilityWindow(
        { t -> StarCatalog.radecToAzel(source.ra_deg, source.dec_deg, latDeg, lonDeg, t / 1000).second },
        nowMs,
        EL_FLOOR_DEG,
        Visibility.SIDEREAL_DAY_MS,
    ).maxElDeg

    /** Whether [source] is reachable here (its culmination clears [EL_FLOOR_DEG]) plus a display reason. */
    fun reachability(
        source: SkyMap.RadioSource, latDeg: Double, lonDeg: Double,
        nowMs: Long = System.currentTimeMillis(),
    ): Verdict {
        val maxEl = culminationDeg(source, latDeg, lonDeg, nowMs)
        // The floor is inclusive: a culmination of exactly 10.0° counts as reachable.
        if (maxEl >= EL_FLOOR_DEG) return Verdict(true, maxEl, null)
        // A peak at or below 0° means the source stays below the horizon for the whole sidereal
        // day. For example, a peak of 7.34° reads "never higher than 7.3°, below the 10° limit".
        val reason = if (maxEl <= 0.0) "never rises at this site"
        else "never higher than %.1f°, below the %.0f° limit".format(java.util.Locale.ROOT, maxEl, EL_FLOOR_DEG)
        return Verdict(false, maxEl, reason)
    }

    /** The label for a source: its unreachability reason, or the peak elevation it reaches. */
    fun optionLabel(verdict: Verdict): String =
        verdict.reason ?: "reaches %.0f°".format(java.util.Locale.ROOT, verdict.maxElDeg)

    /**
     * The badge text for the live tracking state — pure so it is unit-testable and free of NaN/Infinity:
     * `—` (no feed), `not tracking`, `not tracking (<reason>)`, or `tracking <name> at az .. el ..`
     * (the position is included only when it is finite, else the bare name; null name → `RA/Dec`).
     */
    fun trackingText(tracking: eu.jalnotro.smart_radio_telescope.model.TrackingStatus?): String = when {
        tracking == null -> "—"
        tracking.active -> {
            val az = tracking.az
            val el = tracking.el
            // abs(x) <= Double.MAX_VALUE is false for NaN and both infinities, so this accepts
            // only finite az and el.
            val pos = if (az != null && el != null && kotlin.math.abs(az) <= Double.MAX_VALUE && kotlin.math.abs(el) <= Double.MAX_VALUE)
                " at az %.1f° el %.1f°".format(java.util.Locale.ROOT, az, el) else ""
            "tracking ${tracking.name ?: "RA/Dec"}$pos"
        }
        // An inactive status with a stop reason shows the reason. Otherwise the plain label is
        // used.
        tracking.stoppedReason != null -> "not tracking (${tracking.stoppedReason})"
        else -> "not tracking"
    }
}
